/*
 * Runs one of three overlay actions chosen by kind: hide the overlay and remember that choice,
 * move it back to the top-left corner, or open the app's order view. All three work through the
 * OverlayWindow's context, layout params and window manager.
 */
package app.pos;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvalin.pos.MainActivity;
import com.jalvalin.pos.PosResidentService;

public final class OverlayRunnable implements Runnable {
	public final int kind;
	public final OverlayWindow overlay;

	public OverlayRunnable(OverlayWindow overlay, int kind) {
		this.kind = kind;
		this.overlay = overlay;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				PosResidentService service = ((PosResidentService) overlay.context);
				// overlayHidden is saved in the pos-resident-mode preferences before the view is
				// removed, and then the onClose callback runs.
				service.getSharedPreferences("pos-resident-mode", Context.MODE_PRIVATE).edit()
						.putBoolean("overlayHidden", true).apply();
				overlay.removeView();
				((AlertPollTask) overlay.callback).run();
				return;
			}
			// Kind 1 resets the position to 12 dp from the left and top edges, and pushes it to
			// the window only while the view is attached.
			case 1: {
				((WindowManager.LayoutParams) overlay.layoutParams).x = overlay.dp(12);
				((WindowManager.LayoutParams) overlay.layoutParams).y = overlay.dp(12);
				LinearLayout view = (LinearLayout) overlay.view;
				if (view != null && view.isAttachedToWindow()) try {
					((WindowManager) overlay.windowManager).updateViewLayout((LinearLayout) overlay.view,
							(WindowManager.LayoutParams) overlay.layoutParams);
				} catch (RuntimeException ignored) { overlay.removeView(); }
				return;
			}
			default: {
				PosResidentService service = ((PosResidentService) overlay.context);
				// The default kind opens MainActivity with residentOrders set. NEW_TASK is
				// required when starting an activity from a service. CLEAR_TOP with SINGLE_TOP
				// delivers the intent to an existing instance on top rather than stacking a new
				// one.
				service.startActivity(new Intent(service, MainActivity.class)
						.putExtra("residentOrders", true)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
				return;
			}
		}
	}
}
