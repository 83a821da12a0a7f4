/*
 * Handles the server reply to a stock update for one SKU. It drops the reply if the activity is
 * gone or another employee object is signed in, clears a matching date draft, and, while the store
 * still awaits this task's acknowledgement, writes the returned quantity into the entry and
 * refreshes each view that shows it. The shelf-life label and expiry data reload on every reply
 * that passes the first check.
 */
package app.pos;

import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONObject;

/** Applies a completed stock update if the same employee is still signed in and the entry still awaits it. */
public final class StockUpdateCallback implements ResultCallback {
    public final MainActivity activity;
    public final JSONObject expectedEmployee;
    public final String skuId;
    public final boolean clearPending;
    public final String pendingValue;
    public final int quantity;
    public final StockUpdateTask task;

    public StockUpdateCallback(MainActivity activity, JSONObject expectedEmployee, String skuId, boolean clearPending, String pendingValue, int quantity, StockUpdateTask task) {
        this.activity = activity;
        this.expectedEmployee = expectedEmployee;
        this.skuId = skuId;
        this.clearPending = clearPending;
        this.pendingValue = pendingValue;
        this.quantity = quantity;
        this.task = task;
    }

    @Override
    public final void onResult(JSONObject employee) {
        MainActivity activity = this.activity;
        // Employees are compared by object identity, so even a reloaded record of the same person
        // fails this check.
        if (activity.isDestroyed() || activity.currentEmployee != expectedEmployee) return;
        FieldRegistry bar = activity.inventorySync;
        StockEntryState st = bar.lookup(skuId);
        // The draft is removed only when it still equals the submitted value and the entry's text
        // shows the confirmed quantity, so a draft edited meanwhile survives.
        if (clearPending && pendingValue != null && pendingValue.equals(activity.stockDrafts.get(skuId)) && st != null
                && String.valueOf(quantity).equals(st.text)) activity.stockDrafts.remove(skuId);
        StockUpdateTask task = this.task;
        StockEntry e = task.entry;
        FieldRegistry oc = task.store;
        // A reply for a superseded local version skips this block; only this task's
        // targetLocalVersion updates the entry.
        if (oc.isAwaitingAck(e, task.targetLocalVersion)) {
            // A negative quantity counts as an invalid reply and marks the task failed instead of
            // being stored.
            if (quantity < 0) task.markFailed("服务器返回的库存数量无效，请重试");
            else {
                e.needsRetry = false; e.quantity = quantity; e.errorMessage = null;
                // Text and versions are overwritten only if serverVersion still equals the task's
                // startedAtMs, so local edits made after the request began are kept.
                if (e.serverVersion == task.startedAtMs) { e.text = String.valueOf(quantity); e.localVersion = e.serverVersion; e.pendingQuantity = quantity; }
                // syncing stays true while the entry is inconsistent, and the flush at the end
                // then sends the remaining change.
                if (FieldRegistry.isConsistent(e)) e.syncing = false;
                MainActivity owner = oc.host.activity;
                // The shared stock record gets the new quantity with the current instant and the
                // signed-in employee's name, or an empty name if none.
                owner.stockSync.applyStock("", e.sku, quantity, Instant.now().toString(),
                        owner.currentEmployee == null ? "" : owner.currentEmployee.optString("name"));
                owner.refreshSkuEntry(e.sku);
                TextView label = (TextView) owner.itemViews.get(e.sku);
                if (label != null) label.setText("最后维护：刚刚\n操作人：" + (owner.currentEmployee == null
                        ? "" : owner.currentEmployee.optString("name")));
                // Every cart line for this SKU takes the confirmed stock value.
                for (ReceiptLine2 line : owner.cartItems) if (e.sku.equals(line.skuId))
                    line.stock = quantity;
                if ("sale".equals(owner.activeTab)) owner.renderSaleScreen(true);
                // catalogResyncPending is set before action 20 is posted.
                owner.catalogResyncPending = true;
                owner.mainHandler.post(new MainActionRunner(owner, 20));
                oc.publish(e);
                if (e.syncing) oc.flush(e);
            }
        }
        activity.updateShelfLifeLabel(skuId);
        activity.loadInventoryExpiry(true);
    }
}
