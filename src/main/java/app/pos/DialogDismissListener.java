/*
 * Dismiss handler that drops MainActivity's references to a dialog once it closes: kind 0 clears
 * alertDialog, and other kinds clear batchDialog along with batchContent and currentSkuId.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(MainActivity mainActivity, AlertDialog alertDialog, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // The identity check keeps a late dismiss of an older dialog from wiping the field
                // after a newer dialog took its place.
                if (mainActivity.alertDialog == this.dialog) {
                    mainActivity.alertDialog = null;
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                if (mainActivity.batchDialog == this.dialog) {
                    mainActivity.batchDialog = null;
                    mainActivity.batchContent = null;
                    // currentSkuId goes back to an empty string rather than null.
                    mainActivity.currentSkuId = "";
                    return;
                }
                return;
            }
        }
    }
}
