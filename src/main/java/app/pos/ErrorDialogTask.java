/*
 * Runnable that reports a failed sync on the activity. It captures the request's identity
 * (replenishment flag, session, sequence number and cache key) so the error can be checked against
 * the activity's current request when it runs.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class ErrorDialogTask implements Runnable {
    public final MainActivity activity;
    public final boolean forReplenishment;
    public final long session;
    public final long requestSeq;
    public final String cacheKey;
    public final String tab;
    public final RuntimeException error;

    public ErrorDialogTask(MainActivity activity, boolean forReplenishment, long session, long requestSeq, String cacheKey, String tab, RuntimeException error) {
        this.activity = activity;
        this.forReplenishment = forReplenishment;
        this.session = session;
        this.requestSeq = requestSeq;
        this.cacheKey = cacheKey;
        this.tab = tab;
        this.error = error;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean forReplenishment = this.forReplenishment;
        // The error is shown only while the activity still treats this session, sequence and key
        // as current; otherwise it is dropped with no UI. When shown, it goes to the captured tab
        // with a DeferredRefresh in mode 6 attached.
        if (activity.isRequestCurrent(forReplenishment, session, requestSeq, cacheKey)) {
            activity.showSyncError(tab, error.getMessage(), new DeferredRefresh(activity, forReplenishment, 6));
        }
    }
}
