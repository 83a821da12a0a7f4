/*
 * Handles a dialog being cancelled by dropping the activity's pending recharge request; the mode
 * fixed at construction decides whether the stored balance PIN is wiped as well.
 */
package app.pos;

import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final MainActivity activity;

    public CancelListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Mode 1 keeps balancePin and only clears the recharge request. Mode 0 and every other
        // value clear both, so an unknown mode gets the full reset.
        switch (mode) {
            case 0: {
                MainActivity a = this.activity;
                a.rechargeRequest = null;
                a.balancePin = "";
                break;
            }
            case 1: {
                activity.rechargeRequest = null;
                break;
            }
            default: {
                MainActivity a = this.activity;
                a.rechargeRequest = null;
                a.balancePin = "";
                break;
            }
        }
    }
}
