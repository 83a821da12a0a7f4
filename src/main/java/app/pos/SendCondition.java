/*
 * Supplies a yes-or-no check, chosen by kind. Kind 0 claims a pending entry for sending, and the
 * other kind combines the peripheral manager's auto-print setting with a further BooleanSupplier.
 */
package app.pos;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class SendCondition implements BooleanSupplier {
	public final int kind; public final Object source;
	public final Object item;

	public SendCondition(Object source, Object item, int kind) {
		this.kind = kind;
		this.source = source;
		this.item = item;
	}

	/** Kind 0 moves a pending entry to "sending" under the store lock, reverting it if it cannot be persisted. */
	@Override
	public final boolean getAsBoolean() {
		switch (kind) {
			case 0: {
				ProductAnalysisStore store = (ProductAnalysisStore) source;
				PendingItem item = (PendingItem) this.item;
				synchronized (store) {
					// Holding the store lock across check, change and persist means two callers
					// cannot both move the same entry to sending, and only the caller that gets
					// true sends it.
					if (!store.matches(item)) return false;
					JSONObject saved = item.items.optJSONObject(item.orderId);
					if (saved == null || !"pending".equals(saved.optString("state"))) return false;
					ProductAnalysisStore.putJson(saved, "state", "sending");
					// If saving fails, the in-memory state goes back to pending, so memory matches
					// storage and the entry can be tried again.
					if (!store.persist(item.storeKey, item.items)) {
						ProductAnalysisStore.putJson(saved, "state", "pending"); return false;
					}
					item.sent = true; return true;
				}
			}
			// The second supplier is evaluated only when auto print is enabled.
			default: return ((PosPeripheralManager) source).isAutoPrintEnabled() && ((BooleanSupplier) item).getAsBoolean();
		}
	}

}
