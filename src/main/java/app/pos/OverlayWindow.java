/*
 * Holds the state of the floating overlay shown by PosResidentService: the service context, its
 * window manager, the root view, its layout params and a close callback. It also creates overlay
 * buttons, converts dp to pixels and removes the view. OverlayDragListener and OverlayRunnable
 * read and write its fields directly.
 */
package app.pos;

import android.content.Context;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvalin.pos.PosResidentService;

public final class OverlayWindow {
	/**
	 * The service constructor leaves this null, and removeView sets it back to null.
	 */
	public Object view;
	public final Object context;
	public Object pivotX;
	public Object pivotY;
	public Object layoutParams;
	public final Object callback;
	public final Object windowManager;

	/**
	 * This constructor stores its arguments as untyped values and looks up no window manager, and
	 * a null owner becomes an empty string. The PosResidentService casts in dp and createButton
	 * need an instance built by the service constructor.
	 */
	public OverlayWindow(String owner, Double defaultSource, Double options, Double current, Double localOverrides, Double sourceKey, Double fetchOptions) {
		this.context = owner == null ? "" : owner;
		this.windowManager = defaultSource;
		this.view = options;
		this.pivotX = current;
		this.pivotY = localOverrides;
		this.layoutParams = sourceKey;
		this.callback = fetchOptions;
	}

	/**
	 * view, layoutParams and both pivots start null with this constructor.
	 */
	public OverlayWindow(PosResidentService service, AlertPollTask onClose) {
		this.context = service;
		this.callback = onClose;
		this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
	}

	public Button createButton(String label, Runnable action) {
		Button button = new Button(((PosResidentService) context));
		button.setText(label);
		button.setTextSize(13);
		button.setTextColor(UiStyle.TEXT_PRIMARY);
		button.setMinHeight(dp(48));
		button.setMinimumWidth(dp(64));
		button.setAllCaps(false);
		// A click runs the action through RunnableClick kind 6.
		button.setOnClickListener(new RunnableClick(action, 6));
		return button;
	}

	/** Converts dp to physical pixels. */
	public int dp(int value) {
		return Math.round(value * ((PosResidentService) context).getResources().getDisplayMetrics().density);
	}

	/** Removes the overlay view from the window manager, ignoring failures. */
	public void removeView() {
		LinearLayout root = (LinearLayout) view;
		if (root != null) { try {
			((WindowManager) windowManager)
				.removeView(root);
		}
		catch (RuntimeException ignored) {
		}
		// view is cleared even when removal throws, so a second call does nothing.
		this.view = null; }
	}

}
