/*
 * Applies an analysis sync response on the activity's behalf and hands off to the next loading
 * step. run drops the result if its request is no longer current. Otherwise it applies the
 * products, sales rows, removed ids and cursors to the ProductAnalysisStore. It then queues an
 * OrderLoadTask with a snapshot of the store on the activity's executor. If applying throws, the
 * store is cleared and an error with a retry is shown instead.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// 应用同步响应，失败时清理并提示错误
public final class SyncResultTask implements Runnable {
    public final MainActivity activity;
    /**
     * forReplenishment, session, requestSeq and cacheKey together identify the request for the
     * currency check and are handed on to OrderLoadTask.
     */
    public final boolean forReplenishment;
    public final long session;
    public final long requestSeq;
    public final String cacheKey;
    public final ProductAnalysisStore store;
    /**
     * The store version captured when the request started, passed so that applyAnalysisResponse
     * can tell which store state the response was fetched for.
     */
    public final long storeVersion;
    public final String startDate;
    public final String endDate;
    public final String purpose;
    public final JSONObject payload;
    public final String cursor;
    public final ArrayList products;
    public final ArrayList salesRows;
    public final ArrayList removedIds;
    public final String tab;
    public final LinkedHashMap settings;

    /**
     * The constructor only captures references; the lists and the map are held as given, not
     * copied.
     */
    public SyncResultTask(MainActivity activity, boolean forReplenishment, long session, long requestSeq, String cacheKey, ProductAnalysisStore store, long storeVersion, String startDate, String endDate, String purpose, JSONObject payload, String cursor, ArrayList products, ArrayList salesRows, ArrayList removedIds, String tab, LinkedHashMap settings) {
        this.activity = activity;
        this.forReplenishment = forReplenishment;
        this.session = session;
        this.requestSeq = requestSeq;
        this.cacheKey = cacheKey;
        this.store = store;
        this.storeVersion = storeVersion;
        this.startDate = startDate;
        this.endDate = endDate;
        this.purpose = purpose;
        this.payload = payload;
        this.cursor = cursor;
        this.products = products;
        this.salesRows = salesRows;
        this.removedIds = removedIds;
        this.tab = tab;
        this.settings = settings;
    }

    @Override
    public final void run() {
        ProductAnalysisStore store = this.store;
        long storeVersion = this.storeVersion;
        String startDate = this.startDate;
        String endDate = this.endDate;
        String purpose = this.purpose;
        JSONObject payload = this.payload;
        String cursor = this.cursor;
        ArrayList products = this.products;
        ArrayList salesRows = this.salesRows;
        ArrayList removedIds = this.removedIds;
        String tab = this.tab;
        LinkedHashMap settings = this.settings;
        MainActivity activity = this.activity;
        // The result is dropped when the request is no longer current for this
        // forReplenishment/session/requestSeq/cacheKey combination.
        if (!activity.isRequestCurrent(this.forReplenishment, this.session, this.requestSeq, this.cacheKey)) return;
        try {
            // Both the locally held purpose, cursor and server time and the payload's values are
            // passed. optString yields "" for missing keys.
            store.applyAnalysisResponse(storeVersion, this.cacheKey, startDate, endDate, purpose, payload.optString("mode"),
                    cursor, payload.optString("cursor"), products, salesRows, removedIds, payload.optString("serverTime"));
        } catch (RuntimeException error) {
            // On a RuntimeException, pending changes are discarded, the error is shown with a
            // DeferredRefresh retry, and no DispatchTask is queued. The error shows the field
            // tab, not the payload's.
            store.clearAnalysis();
            activity.showSyncError(tab, error.getMessage(),
                    new DeferredRefresh(activity, this.forReplenishment, 4));
            return;
        }
        // The snapshot is taken after a successful apply, so OrderLoadTask sees the updated
        // analysis data along with the same settings and payload.
        OrderLoadTask loadTask = new OrderLoadTask(activity, this.forReplenishment, this.session,
                this.requestSeq, this.cacheKey, store.snapshot(), settings, payload, endDate, startDate, tab);
        activity.executor.execute(loadTask);
    }
}
