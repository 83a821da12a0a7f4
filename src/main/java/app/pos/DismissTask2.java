/*
 * Runnable for a PaymentQrDialog: kind 0 dismisses it, and other kinds reset its key decoder and
 * mark scanning inactive.
 */
package app.pos;

public final class DismissTask2 implements Runnable {
    public final int kind;
    public final PaymentQrDialog dialog;

    public DismissTask2(PaymentQrDialog paymentQrDialog, int kind) {
        this.kind = kind;
        this.dialog = paymentQrDialog;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                PaymentQrDialog paymentQrDialog = this.dialog;
                // Both steps together leave the dialog not scanning, with its decoder reset.
                paymentQrDialog.keyDecoder.reset();
                paymentQrDialog.scanActive = false;
                return;
        }
    }
}
