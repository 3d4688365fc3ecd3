package ui;

/** Tells the downloads screen, on the main looper, what the download worker did. */
public final class UiStateTask implements Runnable {
    private final UiUpdater updater;
    private final int which;

    public UiStateTask(UiUpdater updater, int which) {
        this.updater = updater;
        this.which = which;
    }

    /**
     * Any value other than 2 does nothing here, so a new kind of report needs its own branch.
     */
    @Override
    public void run() {
        // 2: the download started or stopped
        if (which == 2) {
            updater.onDownloadStateChanged();
        }
    }
}
