/*
 * Moves the floating overlay by the finger's travel since touch-down. Down records the raw pointer
 * position and the window origin. Each move offsets that origin and clamps it to the screen. Up is
 * passed on as a click, so the view's click handling still runs after a drag.
 */
package app.pos;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvalin.pos.PosResidentService;

/** Drags the overlay window while keeping it within the screen. */
public final class OverlayDragListener implements View.OnTouchListener {
	public final OverlayWindow overlay;
	/**
	 * These hold the raw touch point and the window origin saved at ACTION_DOWN, and each move is
	 * measured against them.
	 */
	public float downX; public float downY; public int startX; public int startY;

	public OverlayDragListener(OverlayWindow overlay) {
		this.overlay = overlay;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getRawX(); downY = event.getRawY();
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.layoutParams;
			startX = params.x; startY = params.y; return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			PosResidentService service = ((PosResidentService) overlay.context);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.layoutParams;
			// The x range runs from 0 to the screen width minus the window width, with the limit
			// floored at 0 for a window wider than the screen. For example, a screen width of 1080
			// and a window of 300 allow x from 0 to 780.
			int maximumX = Math.max(0, service.getResources().getDisplayMetrics().widthPixels - params.width);
			params.x = Math.max(0, Math.min(maximumX, startX + (int) (event.getRawX() - downX)));
			// The y limit subtracts the overlay's measured height and a further dp(48) from the
			// screen height.
			int maximumY = Math.max(0, service.getResources().getDisplayMetrics().heightPixels
					- ((LinearLayout) overlay.view).getHeight() - overlay.dp(48));
			params.y = Math.max(0, Math.min(maximumY, startY + (int) (event.getRawY() - downY)));
			LinearLayout overlayView = (LinearLayout) overlay.view;
			// The layout is pushed only while the view is attached, and if the window manager
			// throws, the overlay is removed.
			if (overlayView != null && overlayView.isAttachedToWindow()) try {
				((WindowManager) overlay.windowManager).updateViewLayout((LinearLayout) overlay.view,
						(WindowManager.LayoutParams) overlay.layoutParams);
			} catch (RuntimeException ignored) { overlay.removeView(); }
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) { view.performClick(); return true; }
		// Other actions, such as cancel, are not consumed.
		return false;
	}

}
