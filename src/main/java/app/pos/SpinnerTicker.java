/*
 * Animates the scanner overlay by advancing a shared progress value and re-posting itself on the
 * activity's handler until the activity finishes.
 */
package app.pos;

import com.jalvalin.pos.ScannerActivity;

public final class SpinnerTicker implements Runnable {
    public final ScannerActivity activity;
    public final ScannerOverlayView view;

    public SpinnerTicker(ScannerActivity activity, ScannerOverlayView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        ScannerActivity activity = this.activity;
        // Steps 0.025 and wraps at 1, so one cycle takes 40 ticks, about 1.36 s at 34 ms each.
        float progress = (activity.scanProgress + 0.025F) % 1.0F;
        activity.scanProgress = progress;
        this.view.scanProgress = progress;
        this.view.invalidate();
        if (!activity.isFinishing()) {
            activity.handler.postDelayed(this, 34L);
        }
    }
}
