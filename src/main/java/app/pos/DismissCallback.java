/*
 * Dismiss listener that, once its dialog closes, cancels the owner's scan if the owner still holds
 * the dialog this listener was built for. It then runs the given action unless the shared
 * one-element flag is already set.
 */
package app.pos;

import android.content.DialogInterface;

public final class DismissCallback implements DialogInterface.OnDismissListener {

    public final PosPeripheralManager owner;
    public final PaymentQrDialog expectedHolder;
    public final boolean[] handledFlag;
    public final Runnable onDismissAction;

    public DismissCallback(PosPeripheralManager owner, PaymentQrDialog expectedHolder,
                    boolean[] handledFlag, Runnable onDismissAction) {
        this.owner = owner;
        this.expectedHolder = expectedHolder;
        this.handledFlag = handledFlag;
        this.onDismissAction = onDismissAction;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // This is an identity comparison, so a newer dialog already stored in scanDialog is left
        // running.
        if (owner.scanDialog == expectedHolder) {
            owner.cancelScan();
        }
        if (!handledFlag[0]) {
            onDismissAction.run();
        }
    }
}
