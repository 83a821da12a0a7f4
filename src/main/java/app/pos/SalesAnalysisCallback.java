package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/**
 * Checks a sales analysis response against the request that produced it. The data is handed to
 * ProductSyncTask on the background executor only if it matches.
 */
public final class SalesAnalysisCallback implements ResultCallback {
    public final MainActivity activity;
    public final boolean fullRange;
    public final long requestSerial;
    public final long requestTime;
    public final String requestKey;
    public final String purpose;
    public final ProductAnalysisStore progress;
    public final String title;
    public final String expectedEndDate;
    public final String expectedStartDate;
    public final long timestamp;
    public final String scope;

    public SalesAnalysisCallback(MainActivity activity, boolean fullRange, long requestSerial, long requestTime,
            String requestKey, String purpose, ProductAnalysisStore progress, String title, String expectedEndDate,
            String expectedStartDate, long timestamp, String scope) {
        this.activity = activity;
        this.fullRange = fullRange;
        this.requestSerial = requestSerial;
        this.requestTime = requestTime;
        this.requestKey = requestKey;
        this.purpose = purpose;
        this.progress = progress;
        this.title = title;
        this.expectedEndDate = expectedEndDate;
        this.expectedStartDate = expectedStartDate;
        this.timestamp = timestamp;
        this.scope = scope;
    }

    @Override
    public final void onResult(JSONObject object) {
        // Responses for a request that is no longer current are ignored
        if (activity.isRequestCurrent(fullRange, requestSerial, requestTime, requestKey)) {
            try {
                activity.validateSyncResponse(object);
                // Purpose must equal the requested one and algorithmVersion must be exactly 1.
                // rulesVersion must be 64 lowercase hex characters.
                if (!purpose.equals(object.optString("purpose")) || object.optInt("algorithmVersion") != 1
                        || !object.optString("rulesVersion").matches("[a-f0-9]{64}")) {
                    throw new IllegalArgumentException("商品分析用途或算法版本不兼容");
                }
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught here. The progress is finished before any
                // error is shown.
                progress.clear2();
                activity.showSyncError(title, e.getMessage(), new DeferredRefresh(activity, fullRange, 0));
                return;
            }
            String startDate = object.optString("startDate");
            String endDate = object.optString("endDate");
            // The end date must always match. The start date is compared only for a partial range,
            // so a full range accepts the server's start.
            if (MainActivity.isWithinYear(startDate, endDate) && expectedEndDate.equals(endDate)
                    && (fullRange || expectedStartDate.equals(startDate))) {
                ProductSyncTask task = new ProductSyncTask(activity, fullRange, requestSerial, requestTime, requestKey,
                        object, progress, timestamp, startDate, endDate, purpose, scope, title);
                activity.executor.execute(task);
            } else {
                progress.clear2();
                activity.showSyncError(title, "销量同步日期范围无效", new DeferredRefresh(activity, fullRange, 1));
            }
        }
    }
}
