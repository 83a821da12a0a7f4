package app.pos;

import com.jalvalin.pos.MainActivity;

/**
 * Deferred error display. It shows the sync error only if its request is still current, so a stale
 * failure cannot cover a newer load.
 */
public final class ErrorDialogTask implements Runnable {
    public final MainActivity activity;
    public final boolean retry;
    public final long timeoutMs;
    public final long requestId;
    public final String tag;
    public final String title;
    public final RuntimeException error;

    public ErrorDialogTask(MainActivity activity, boolean retry, long timeoutMs, long requestId, String tag, String title, RuntimeException error) {
        this.activity = activity;
        this.retry = retry;
        this.timeoutMs = timeoutMs;
        this.requestId = requestId;
        this.tag = tag;
        this.title = title;
        this.error = error;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean retry = this.retry;
        if (activity.isRequestCurrent(retry, timeoutMs, requestId, tag)) {
            activity.showSyncError(title, error.getMessage(), new DeferredRefresh(activity, retry, 6));
        }
    }
}
