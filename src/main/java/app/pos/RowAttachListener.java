/*
 * Ties a ProductRow2's map registration to its view being in a window: attaching registers the
 * row, and detaching hides the keyboard if the stock input had focus, then unregisters it.
 */
package app.pos;

import android.view.View;

import com.jalvalin.pos.MainActivity;

public final class RowAttachListener implements View.OnAttachStateChangeListener {
	public final ProductRow2 row;

	public RowAttachListener(ProductRow2 row) {
		this.row = row;
	}

	@Override
	public final void onViewAttachedToWindow(View view) {
		row.register();
	}

	@Override
	public final void onViewDetachedFromWindow(View view) {
		if (row.stockInput.hasFocus()) {
			MainActivity activity = row.activity;
			activity.hideKeyboard();
		}
		row.unregister();
	}
}
