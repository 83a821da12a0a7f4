/*
 * Posted after a products report request fails. It shows the sync error under "products-report",
 * with a MainActionTask in mode 21 as the action, but only while the activity still treats this
 * session, request sequence and cache key as current, so failures of superseded requests are
 * dropped.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class ProductsReportTask implements Runnable {
    public final MainActivity activity;
    public final long session;
    public final long requestSeq;
    public final String cacheKey;
    public final RuntimeException failure;

    public ProductsReportTask(MainActivity activity, long session, long requestSeq, String cacheKey, RuntimeException failure) {
        this.activity = activity;
        this.session = session;
        this.requestSeq = requestSeq;
        this.cacheKey = cacheKey;
        this.failure = failure;
    }

    @Override
    public final void run() {
        // Only report the failure if the request is still the current one
        if (this.activity.isRequestCurrent(false, this.session, this.requestSeq, this.cacheKey)) {
            this.activity.showSyncError("products-report", this.failure.getMessage(), new MainActionTask(this.activity, 21));
        }
    }
}
