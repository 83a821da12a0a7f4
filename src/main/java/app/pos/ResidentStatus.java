/*
 * Builds an immutable snapshot of the resident order service and derives its display texts once,
 * in the constructor. The constructor stores its arguments, keeping syncState as deliveryInbox,
 * picks title from status, builds subtitle from the order count, joins title and message into
 * summary, and copies detail into note. All fields are final, so any change needs a new snapshot.
 */
package app.pos;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of the resident order service, published through ResidentMode.status. revision rises
 * with every successful alert sync; deliveryInbox is the last alert sync response (which carries
 * its deliveryInbox), or null.
 */
public final class ResidentStatus {
    public final String status;
    public final String message;
    public final String detail;
    public final long lastSyncTime;
    public final long revision;
    public final int pendingPrints;
    public final int reviewPrints;
    public final JSONArray orders;
    public final JSONObject deliveryInbox;
    public final String title;
    public final String subtitle;
    public final String summary;
    public final String note;

    public ResidentStatus(String status, String message, String detail, long lastSyncTime, long revision, int pendingPrints, int reviewPrints, JSONArray orders, JSONObject syncState) {
        this.status = status;
        this.message = message;
        this.detail = detail;
        this.lastSyncTime = lastSyncTime;
        this.revision = revision;
        this.pendingPrints = pendingPrints;
        this.reviewPrints = reviewPrints;
        this.orders = orders;
        this.deliveryInbox = syncState;
        // Switching on a null status throws NullPointerException; any status outside the four
        // cases gets the paused title.
        switch (status) {
            case "starting":
                title = "正在连接接单";
                break;
            case "receiving":
                title = "营业接单中";
                break;
            case "reconnecting":
                title = "接单重连中";
                break;
            case "auth_required":
                title = "接单需重新登录";
                break;
            default:
                title = "接单已暂停";
        }
        // An empty array gives an empty subtitle; 3 orders give "待处理 3 单".
        subtitle = orders.length() > 0 ? "待处理 " + orders.length() + " 单" : "";
        // For status "receiving" and message "ok" this reads "营业接单中：ok".
        summary = title + "：" + message;
        note = detail;
    }
}
