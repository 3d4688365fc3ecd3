package ui;

/** The downloads screen as the download worker tells it of its work. */
public interface UiUpdater {
    void onDownloadStateChanged();

    /**
     * Home answers this by moving the queue on and showing it again.
     */
    void onDownloadFinished();
}
