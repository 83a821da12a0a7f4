/*
 * Routes a dialog's dismissal to cleanup on one of three holder types chosen by kind: an
 * AppUpdater for 0, a CouponVerifyPanel for 1, and a RefundDialog for any other kind.
 */
package app.pos;

import android.content.DialogInterface;

public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public DismissDispatcher(int kind, Object target) { this.kind = kind; this.target = target; }
    // Dispatches a dialog dismissal to the target selected by kind.
    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The target is cast to the type its kind implies, so a mismatched pairing throws
        // ClassCastException on dismiss.
        switch (kind) {
            case 0 -> ((AppUpdater) target).dialog = null;
            case 1 -> {
        CouponVerifyPanel panel = (CouponVerifyPanel) target;
        if (panel.codeInput != null) panel.codeInput.setText("");
        panel.currentResult = null;
        panel.pendingOps.clear();
            }
            default -> {
        RefundDialog dialogHolder = (RefundDialog) target;
        // The refund holder bumps requestVersion, cancels any queued pendingRecalc and drops
        // lastQuote, so its quote state is reset on close.
        dialogHolder.requestVersion++;
        if (dialogHolder.pendingRecalc != null) {
            dialogHolder.handler.removeCallbacks(dialogHolder.pendingRecalc);
        }
        dialogHolder.lastQuote = null;
            }
        }
    }
}
