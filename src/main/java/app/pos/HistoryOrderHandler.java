/*
 * Merges one page of history orders from a sync response into the activity's list. Responses for
 * an older request or another shop are ignored. The rest must pass validateSyncResponse and echo
 * the requested dates and query; otherwise the list is cleared and an error with a retry action is
 * shown.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import app.pos.data.PosHelper;

public final class HistoryOrderHandler implements ResultCallback {
    public final MainActivity activity;
    public final long requestId;
    public final String shopId;
    public final String startDate;
    public final String endDate;
    public final String query;

    public HistoryOrderHandler(MainActivity activity, long requestId, String shopId, String startDate, String endDate, String query) {
        this.activity = activity; this.requestId = requestId; this.shopId = shopId; this.startDate = startDate;
        this.endDate = endDate; this.query = query;
    }

    @Override
    public final void onResult(JSONObject r) {
        if (requestId != activity.feedSeq || !shopId.equals(activity.buildCacheKey())) return;
        try {
            activity.validateSyncResponse(r);
            if (!startDate.equals(r.optString("startDate")) || !endDate.equals(r.optString("endDate"))
                    || !query.equals(r.optString("query"))) throw new IllegalArgumentException("历史订单查询范围不一致");
            ArrayList<OrderRecord> rows = PosHelper.parseOrders(r.optJSONArray("rows"));
            // A page may hold at most 50 rows and the list at most 1000 orders in total, and
            // orders already present by orderId are skipped. Example: with 998 held and 5 new
            // rows, 2 are added and 3 dropped, while historyCursor still moves to nextAfter.
            if (rows.size() > 50) throw new IllegalArgumentException("历史订单页面超过数量限制");
            HashSet<String> seen = new HashSet<String>();
            for (OrderRecord order : activity.historyOrders) seen.add(order.orderId);
            for (OrderRecord order : rows) {
                if (!seen.contains(order.orderId) && activity.historyOrders.size() < 1000) {
                    activity.historyOrders.add(order);
                    seen.add(order.orderId);
                }
            }
            activity.historyCursor = r.optString("nextAfter");
            if ("orders".equals(activity.activeTab)) activity.renderOrderPanel();
        } catch (RuntimeException e) {
            // Any runtime failure clears the accumulated list and historyCursor before the error is
            // shown.
            activity.historyOrders.clear();
            activity.historyCursor = "";
            activity.showSyncError("orders", e.getMessage(), new MainActionTask(activity, 2));
        }
    }
}
