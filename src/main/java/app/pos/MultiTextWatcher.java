/*
 * Text watcher whose kind selects behaviour. Kind 0 records a product row's stock edits in
 * afterTextChanged. Kind 1 clears a member login dialog's message area as the user types. Other
 * kinds refresh a refund dialog's action state.
 */
package app.pos;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.FrameLayout;

import com.jalvalin.pos.MainActivity;

public final class MultiTextWatcher implements TextWatcher {
	public final int kind;
	public final Object target;

	public MultiTextWatcher(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	public final void afterTextChanged(Editable editable) {
		switch (kind) {
			case 0:
				ProductRow2 row = (ProductRow2) target;
				// Skipped while bind writes the text itself, so programmatic updates are not taken
				// as user edits, and skipped when no item is bound.
				if (row.binding || row.boundItem == null) return;
				MainActivity activity = row.activity;
				FieldRegistry tracker = activity.inventorySync;
				String input = editable.toString();
				String skuId = row.boundItem.skuId;
				StockEntry entry = tracker.find(skuId);
				if (entry != null) {
					if (input == null) {
						input = "";
					}
					// Unchanged text leaves the entry alone; otherwise the text is stored,
					// serverVersion goes up by one (e.g. 4 to 5), localVersion becomes -1, and any
					// pending quantity and syncing flag are cleared.
					if (!input.equals(entry.text)) {
						entry.text = input;
						entry.serverVersion = entry.serverVersion + 1L;
						entry.localVersion = -1L;
						entry.pendingQuantity = null;
						entry.syncing = false;
					}
				}
				return;
			default:
				return;
		}
	}

	@Override
	public final void onTextChanged(CharSequence input, int i, int i2, int i3) {
		switch (kind) {
			case 0:
				return;
			case 1:
				MemberLoginDialog dialog = (MemberLoginDialog) target;
				// While suppressTextChange is set, the message and extra frame are kept, but the
				// submit buttons are still updated below.
				if (!dialog.suppressTextChange) {
					dialog.messageView.setText("");
					FrameLayout extraFrame = dialog.extraFrame;
					extraFrame.removeAllViews();
					extraFrame.setMinimumHeight(0);
					dialog.updateKeypadVisibility();
				}
				dialog.updateSubmitButtons();
				return;
			default:
				((RefundDialog) target).updateActionState();
				return;
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int oldCount, int newCount) {
		switch (kind) {}
	}
}
