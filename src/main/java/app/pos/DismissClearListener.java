/*
 * Dismiss listener that drops the activity's references to a closed dialog: kind 0 clears only
 * deliveryDialog, and any other kind also clears headerLayout.
 */
package app.pos;

import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
	public final int kind;
	public final MainActivity activity;

	public DismissClearListener(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		switch (kind) {
			case 0:
				activity.deliveryDialog = null;
				return;
			default:
				MainActivity activity = this.activity;
				activity.deliveryDialog = null;
				activity.headerLayout = null;
				return;
		}
	}
}
