/*
 * Each instance records one sales analysis request: the session, sequence number and cache key
 * that identify it, the expected date range, and the store version and cursor, which are passed on
 * unchanged. Stale responses are dropped. Any failed check clears the store's analysis and shows
 * an error with a DeferredRefresh. A valid response becomes a ProductSyncTask queued on
 * activity.executor.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/**
 * Checks a sales analysis response against the request that produced it. The data is handed to
 * ProductSyncTask on the background executor only if it matches.
 */
public final class SalesAnalysisCallback implements ResultCallback {
    public final MainActivity activity;
    public final boolean forReplenishment;
    public final long session;
    public final long requestSeq;
    public final String cacheKey;
    public final String purpose;
    public final ProductAnalysisStore store;
    public final String tab;
    public final String expectedEndDate;
    public final String expectedStartDate;
    public final long storeVersion;
    public final String cursor;

    public SalesAnalysisCallback(MainActivity activity, boolean forReplenishment, long session, long requestSeq,
            String cacheKey, String purpose, ProductAnalysisStore store, String tab, String expectedEndDate,
            String expectedStartDate, long storeVersion, String cursor) {
        this.activity = activity;
        this.forReplenishment = forReplenishment;
        this.session = session;
        this.requestSeq = requestSeq;
        this.cacheKey = cacheKey;
        this.purpose = purpose;
        this.store = store;
        this.tab = tab;
        this.expectedEndDate = expectedEndDate;
        this.expectedStartDate = expectedStartDate;
        this.storeVersion = storeVersion;
        this.cursor = cursor;
    }

    @Override
    public final void onResult(JSONObject object) {
        // Responses for a request that is no longer current are ignored
        if (activity.isRequestCurrent(forReplenishment, session, requestSeq, cacheKey)) {
            try {
                activity.validateSyncResponse(object);
                // The response must name the same purpose, use algorithmVersion exactly 1, and
                // carry a rulesVersion of 64 lowercase hex digits; the pattern has no case flag,
                // so uppercase is rejected.
                if (!purpose.equals(object.optString("purpose")) || object.optInt("algorithmVersion") != 1
                        || !object.optString("rulesVersion").matches("[a-f0-9]{64}")) {
                    throw new IllegalArgumentException("商品分析用途或算法版本不兼容");
                }
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught here. The store is finished before any
                // error is shown.
                store.clearAnalysis();
                activity.showSyncError(tab, e.getMessage(), new DeferredRefresh(activity, forReplenishment, 0));
                return;
            }
            String startDate = object.optString("startDate");
            String endDate = object.optString("endDate");
            // Both dates must pass isWithinYear and the end date must equal the requested one. The
            // start date is compared only for non-replenishment requests.
            if (MainActivity.isWithinYear(startDate, endDate) && expectedEndDate.equals(endDate)
                    && (forReplenishment || expectedStartDate.equals(startDate))) {
                ProductSyncTask task = new ProductSyncTask(activity, forReplenishment, session, requestSeq, cacheKey,
                        object, store, storeVersion, startDate, endDate, purpose, cursor, tab);
                activity.executor.execute(task);
            } else {
                store.clearAnalysis();
                // The two DeferredRefresh instances differ only in their last argument: 0 for a
                // rejected response and 1 for a bad date range.
                activity.showSyncError(tab, "销量同步日期范围无效", new DeferredRefresh(activity, forReplenishment, 1));
            }
        }
    }
}
