/*
 * Runs the button's action only when the coupon panel allows it: not busy, dialog still valid,
 * scan-ready when requireConfirmed is set, and, for buttons in gatedButtons, no pending
 * operations.
 */
package app.pos;

import android.view.View;
import android.widget.Button;

// 面板空闲且条件满足时才执行按钮动作
public final class GuardedClickListener implements View.OnClickListener {

    public final CouponVerifyPanel owner;
    public final boolean requireConfirmed;
    public final Button button;
    public final Runnable onPass;

    public GuardedClickListener(CouponVerifyPanel owner, boolean requireConfirmed, Button button, Runnable onPass) {
        this.owner = owner;
        this.requireConfirmed = requireConfirmed;
        this.button = button;
        this.onPass = onPass;
    }

    @Override
    public final void onClick(View v) {
        CouponVerifyPanel owner = this.owner;
        // For example, a gated button clicked while one operation is pending is ignored, while an
        // ungated button still proceeds.
        if (!owner.busy && owner.isDialogValid() && (!this.requireConfirmed || owner.scanReady)
                && (!owner.gatedButtons.contains(this.button) || owner.pendingOps.isEmpty())) {
            this.onPass.run();
        }
    }
}
