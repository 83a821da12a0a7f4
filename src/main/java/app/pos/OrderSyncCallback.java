/*
 * Handles one response of the orders summary sync. It drops stale responses, checks that the
 * server echoed the requested range, merges rows and removals into the activity's order cache, and
 * refreshes the orders tab if it is showing. The fields hold the request's sequence number, store
 * key, range, cache generation and cursor as they were at send time. silent separates background
 * refreshes, which report failures in the header hint and keep list state, from syncs that show an
 * error dialog and clear detail state.
 */
package app.pos;

import app.pos.data.PosHelper;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderSyncCallback implements ResultCallback {
    public final MainActivity activity;
    public final long requestId;
    public final String storeKey;
    public final String start;
    public final String end;
    public final long generation;
    public final String requestCursor;
    public final boolean silent;

    public OrderSyncCallback(MainActivity activity, long requestId, String storeKey, String start, String end, long generation, String requestCursor, boolean silent) {
        this.activity = activity;
        this.requestId = requestId;
        this.storeKey = storeKey;
        this.start = start;
        this.end = end;
        this.generation = generation;
        this.requestCursor = requestCursor;
        this.silent = silent;
    }

    @Override
    public final void onResult(JSONObject result) {
        MainActivity activity = this.activity;
        long requestId = this.requestId;
        String storeKey = this.storeKey;
        String start = this.start;
        String end = this.end;
        long generation = this.generation;
        String requestCursor = this.requestCursor;
        boolean silent = this.silent;
        // A response is applied only if no newer request has been issued and the store key is
        // unchanged; otherwise it is ignored entirely and feedRequestId is left as is.
        if (requestId == activity.feedSeq && storeKey.equals(activity.buildCacheKey())) {
            activity.feedRequestId = 0L;

            try {
                activity.validateSyncResponse(result);
                // The echoed startDate and endDate must match the request and limit must be 200.
                // Any mismatch throws into the catch below and resets the cache like other
                // failures.
                if (start.equals(result.optString("startDate")) && end.equals(result.optString("endDate")) && 200 == result.optInt("limit")) {
                    OrderCache cache = activity.orderCache;
                    String mode = result.optString("mode");
                    String cursor = result.optString("cursor");
                    ArrayList<OrderRecord> orders = PosHelper.parseOrders(result.optJSONArray("rows"));
                    ArrayList<String> removedIds = new ArrayList<>();
                    JSONArray removedArray = result.optJSONArray("removedIds");

                    // A missing removedIds array yields an empty list rather than a failure.
                    for(int i = 0; removedArray != null && i < removedArray.length(); ++i) {
                        removedIds.add(removedArray.optString(i));
                    }

                    // Passes both the cursor the request was sent with and the new cursor from the
                    // response, plus the generation captured at send time.
                    cache.applySync(generation, storeKey, start, end, mode, requestCursor, cursor, orders, removedIds, result.optString("serverTime"));
                } else {
                    throw new IllegalArgumentException("订单摘要范围不一致");
                }
            } catch (RuntimeException error) {
                // Any RuntimeException resets the whole cache, so no partial sync is kept. Without
                // silent an error dialog with a retry action is shown; otherwise only the title
                // reports the failure.
                activity.orderCache.reset();
                if (!silent) {
                    activity.showSyncError("orders", error.getMessage(), new MainActionRunner(activity, 14));
                    return;
                }

                activity.recentOrdersHint = "订单同步失败：" + error.getMessage() + " · 将自动重试";
                activity.updateOrdersHeader();
                return;
            }

            // Only syncs without silent bump orderDetailGeneration and drop the cached responses and
            // expanded rows.
            if (!silent) {
                ++activity.orderDetailGeneration;
                activity.responseCache.clear();
                activity.expandedIds.clear();
            }

            if ("orders".equals(activity.activeTab)) {
                // A silent sync whose list is already built for the same range updates it in place
                // and skips the re-render when mode is "unchanged"; any other case rebuilds the
                // whole panel.
                if (silent && activity.listContainer != null && start.equals(activity.feedStartDate) && end.equals(activity.feedEndDate)) {
                    if (!"unchanged".equals(result.optString("mode"))) {
                        activity.renderOrders();
                    }

                    activity.recentOrdersHint = "订单已同步 · " + DateFormats.formatMinute(result.optString("serverTime"));
                    activity.updateOrdersHeader();
                } else {
                    activity.renderOrderPanel();
                }
            }
        }
    }
}
