package app.pos;

import org.json.JSONObject;

/**
 * One auto-print job of the incoming-receipt store: the stored entry orderId inside items, taken
 * while the store had the given key and version. sent is set once the job has been claimed for
 * printing, finished once its result has been recorded.
 */
public final class PendingItem {
    public final String storeKey;
    public final String orderId;
    public final JSONObject items;
    public final long version;
    public boolean sent;
    public boolean finished;

    public PendingItem(String storeKey, String orderId, JSONObject items, long version) {
        this.storeKey = storeKey;
        this.orderId = orderId;
        this.items = items;
        this.version = version;
    }
}
