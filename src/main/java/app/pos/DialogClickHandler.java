/*
 * One click listener serves three dialogs, picked by mode. Mode 0 chooses a coupon and
 * recalculates, mode 1 starts a merchant QR payment for the tapped type, and any other mode turns
 * resident mode off and refreshes a status view. Each branch casts the payload to its own type, so
 * mode and payload must be paired.
 */
package app.pos;

import android.content.DialogInterface;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;
    public final Object payload;

    /**
     * This constructor fixes the mode at 2, so clicks go to the resident-mode branch.
     */
    public DialogClickHandler(ResidentStatusView holder, MainActivity owner) {
        this.mode = 2;
        this.activity = owner;
        this.payload = holder;
    }

    public DialogClickHandler(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                if (!activity.isBusy()) {
                    // Item 0 means automatic and any other index means manual. The same index
                    // selects the coupon id, so the array order must match the list shown.
                    activity.couponMode = which == 0 ? "auto" : "manual";
                    activity.selectedCouponId = ((String[]) payload)[which];
                    dialog.dismiss();
                    activity.resetAndRecalculate();
                }
                return;
            }
            case 1: {
                String type = ((ArrayList<String>) payload).get(which);
                activity.startMerchantQrPayment(type);
                return;
            }
            default: {
                ResidentStatusView view = (ResidentStatusView) payload;
                ResidentMode.setResidentEnabled(activity, false);
                view.refreshStatus();
                return;
            }
        }
    }
}
