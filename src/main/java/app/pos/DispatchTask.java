/*
 * Runnable on an AppUpdater: kind 0 runs its onStateChanged task unless the updater is paused or
 * has none, and other kinds call installUpdate.
 */
package app.pos;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final AppUpdater updater;

    public DispatchTask(AppUpdater appUpdater, int kind) {
        this.kind = kind;
        this.updater = appUpdater;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppUpdater appUpdater = this.updater;
                // A paused updater skips the callback, so state changes posted while paused are
                // dropped, not queued.
                if (!appUpdater.paused) {
                    MainActionTask mainActionTask = appUpdater.onStateChanged;
                    if (mainActionTask != null) {
                        mainActionTask.run();
                        return;
                    }
                    return;
                }
                return;
            default:
                this.updater.installUpdate();
                return;
        }
    }
}
