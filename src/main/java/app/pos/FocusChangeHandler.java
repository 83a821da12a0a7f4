/*
 * Links a product row's stock input to inventory sync when focus changes. Gaining focus records
 * the field as the activity's active input and refreshes the row's sync status. Losing focus drops
 * that link and settles the stock entry by publishing or flushing it. It then refreshes the status
 * again and posts action 20 to the main handler. Rows with no bound item are ignored.
 */
package app.pos;

import android.view.View;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

/**
 * 输入框焦点变化时的同步钩子。
 * 内部持有 ProductRow2 holder
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final ProductRow2 holder;

    public FocusChangeHandler(final ProductRow2 holder) {
        this.holder = holder;
    }

    @Override public final void onFocusChange(final View view, final boolean hasFocus) {
        if (this.holder.boundItem == null) {
            return;
        }
        final EditText stockInput = this.holder.stockInput;
        final String skuId = this.holder.boundItem.skuId;
        final MainActivity activity = this.holder.activity;
        if (hasFocus) {
            activity.searchInput = stockInput;
            MainActivity.updateSyncStatus(activity, skuId, activity.inventorySync.lookup(skuId));
        } else {
            // Clears the activity's field only if it still points at this row's input, so a link
            // already set by another row is kept.
            if (activity.searchInput == stockInput) {
                activity.searchInput = null;
            }
            final FieldRegistry inventory = activity.inventorySync;
            final StockEntry stockEntry = inventory.find(skuId);//find没找到才为空
            // A missing or idle entry is left alone; the status refresh below still runs.
            if (stockEntry != null && !FieldRegistry.isIdle(stockEntry)) {
                // The entry is reset to serverVersion and its text reparsed before the outcome is
                // chosen.
                stockEntry.localVersion = stockEntry.serverVersion;
                stockEntry.pendingQuantity = FieldRegistry.parseStock(stockEntry.text);
                // An error or unparsable text stops syncing and only publishes. A consistent entry
                // that needs no retry is also just published. Any other entry is marked syncing
                // and flushed.
                if (stockEntry.errorMessage != null || stockEntry.pendingQuantity == null) {
                    stockEntry.syncing = false;
                    inventory.publish(stockEntry);
                } else if (!stockEntry.needsRetry && FieldRegistry.isConsistent(stockEntry)) {
                    stockEntry.syncing = false;
                    inventory.publish(stockEntry);
                } else {
                    stockEntry.syncing = true;
                    inventory.flush(stockEntry);
                }
            }
            final String skuId2 = this.holder.boundItem.skuId;
            MainActivity.updateSyncStatus(activity, skuId2, activity.inventorySync.lookup(skuId2));
            activity.mainHandler.post(new MainActionRunner(activity, 20));
        }
    }
}
