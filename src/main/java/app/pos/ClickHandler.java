/*
 * Handles a view click according to the kind code given at construction, casting target to the
 * type that code expects. Kind 0 reloads inventory expiry and runs a sync on the main activity.
 * Kind 1 retries a failed stock edit for the row's bound item. Any other code finishes the scanner
 * activity. A target of the wrong type fails the cast only when the click happens.
 */
package app.pos;

public final class ClickHandler implements android.view.View.OnClickListener {

	public final int kind;

	public final Object target;

	public ClickHandler(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(android.view.View view) {
		switch (kind) {
			case 0: 
				{
					com.jalvalin.pos.MainActivity activity = (com.jalvalin.pos.MainActivity) target;
					activity.loadInventoryExpiry(true);
					activity.sync(false);
					return;
				}
			case 1: 
				{
					app.pos.ProductRow2 adapter = (app.pos.ProductRow2) target;
					if (adapter.boundItem == null)
						return;
					com.jalvalin.pos.MainActivity activity = adapter.activity;
					activity.hideKeyboard();
					app.pos.StockEntryState group = activity.inventorySync.lookup(adapter.boundItem.skuId);
					if (group != null && group.hasPendingChange) {
						FieldRegistry inventorySync = activity.inventorySync;
						app.pos.StockEntry entry = inventorySync.find(adapter.boundItem.skuId);
						// A retry goes ahead only for an entry that exists, has an error message
						// and is not flagged needsRetry.
						if (entry == null || entry.needsRetry || entry.errorMessage == null)
							return;
						entry.localVersion = entry.serverVersion;
						Integer int2 = FieldRegistry.parseStock(entry.text);
						entry.pendingQuantity = int2;
						// If the text does not parse to a stock number, the entry goes to publish.
						// If it does, the error is cleared and the number is dispatched.
						if (int2 == null)
							inventorySync.publish(entry);
						else {
							entry.syncing = false;
							entry.errorMessage = null;
							inventorySync.dispatch(entry, int2);
						}
					}
					return;
				}
			default: 
				{
					((com.jalvalin.pos.ScannerActivity) target).finish();
					return;
				}
		}
	}
}
