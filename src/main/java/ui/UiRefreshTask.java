package ui;

/** Tells the downloads screen, on the main looper, that the top video has finished. */
public class UiRefreshTask implements Runnable {
    private final UiUpdater updater;

    public UiRefreshTask(UiUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        // Calls the updater given when the task was made, not whichever one is registered now.
        updater.onDownloadFinished();
    }
}
