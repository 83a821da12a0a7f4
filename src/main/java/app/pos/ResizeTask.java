/*
 * Runnable that copies a status and progress pair into an AppUpdater and calls its
 * notifyStateChanged, doing nothing while the updater is paused.
 */
package app.pos;

public final class ResizeTask implements Runnable {
    public final AppUpdater updater;
    public final int status;
    public final int progress;

    public ResizeTask(AppUpdater appUpdater, int status, int progress) {
        this.updater = appUpdater;
        this.status = status;
        this.progress = progress;
    }

    @Override
    public final void run() {
        AppUpdater appUpdater = this.updater;
        int status = this.status;
        int progress = this.progress;
        // Both fields are set before the notification, so the callback sees a matching pair.
        if (!appUpdater.paused) {
            appUpdater.status = status;
            appUpdater.progress = progress;
            appUpdater.notifyStateChanged();
        }
    }
}
