/*
 * Handles a failed order sync for one request and does nothing unless requestId still equals the
 * activity's feedSeq. Mode 0 shows a history error with a deferred refresh. Other modes either
 * show a retry hint or clear the order caches and show an error.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class OrderSyncErrorHandler implements StatusListener {
    public final MainActivity activity;
    public final long requestId;
    public final boolean retry;
    public final int mode;

    public OrderSyncErrorHandler(MainActivity activity, long requestId, boolean retry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.retry = retry;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Mode 0 clears historyOrders and historyCursor on a 401/403. Every other mode takes the
        // default branch.
        switch (mode) {
            // default is written first, but Java still matches mode 0 to case 0; the break below
            // keeps the default branch from falling into it.
            default:
                if (requestId != activity.feedSeq) return;
                activity.feedRequestId = 0;
                // A retryable failure other than 401 or 403 only updates the header hint and keeps
                // the cached orders.
                if (retry && code != 401 && code != 403) {
                    activity.recentOrdersHint = "订单同步失败：" + message + " · 将自动重试";
                    activity.updateOrdersHeader();
                } else {
                    activity.orderCache.reset();
                    activity.responseCache.clear();
                    activity.expandedIds.clear();
                    activity.showSyncError("orders", code == 404
                            ? "当前服务版本尚未支持订单增量同步，需要配套服务版本。" : message,
                            new MainActionRunner(activity, 14));
                    activity.handleRequestError(message, code);
                }   break;
            case 0:
                if (requestId != activity.feedSeq) return;
                if (code == 401 || code == 403) {
                    activity.historyOrders.clear();
                    activity.historyCursor = "";
                }
                activity.showSyncError("orders", message, new DeferredRefresh(activity, retry, 5));
                activity.handleRequestError(message, code);
                break;
        }
    }
}
