/*
 * Runnable that closes the payment QR dialog. In mode 0 it then pays in cash with the stored
 * balance PIN. Any other mode abandons the recharge by clearing the request and the PIN.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class DismissTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final PaymentQrDialog dialog;

    public DismissTask(MainActivity activity, PaymentQrDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        PaymentQrDialog dlg = this.dialog;
        MainActivity a = this.activity;
        switch (mode) {
            case 0: {
                dlg.dismiss();
                // balancePin is read when the task runs, not when it is built, so a value set in
                // between is the one used.
                a.payCash(a.balancePin);
                break;
            }
            default: {
                dlg.dismiss();
                a.rechargeRequest = null;
                a.balancePin = "";
                break;
            }
        }
    }
}
