/*
 * Dialog click handler whose kind selects one of three actions. Kinds 0 and 1 take the clicked
 * entry from a string-list payload and store it on the MainActivity target. isPrimary picks which
 * of two fields receives it, and the report or order panel is then re-rendered. Any other kind
 * runs a Runnable payload on a CouponVerifyPanel, but only if that panel's checks still pass when
 * the click happens.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class ChoiceDialogListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final boolean isPrimary;
    public final Object payload;

    public ChoiceDialogListener(int kind, Object target, Object payload, boolean isPrimary) {
        this.kind = kind;
        this.target = target;
        this.isPrimary = isPrimary;
        this.payload = payload;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        String value;
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // which is the clicked item's position, so it indexes the payload list directly.
                value = ((java.util.ArrayList<String>) payload).get(which);
                if (isPrimary) {
                    activity.reportSource = value;
                } else {
                    activity.reportChannel = value;
                }
                activity.renderReport();
                break;
            case 1:
                activity = (MainActivity) target;
                value = ((java.util.ArrayList<String>) payload).get(which);
                if (isPrimary) {
                    activity.orderStatusFilter = value;
                } else {
                    activity.orderSourceFilter = value;
                }
                activity.renderOrderPanel();
                break;
            default:
                CouponVerifyPanel panel = (CouponVerifyPanel) target;
                // The checks are repeated here because busy, pendingOps, readOnly and scanReady
                // can change while the confirm dialog is open. Only primary actions also need
                // read-only off and scanning ready.
                if (panel.isDialogValid() && !panel.busy && panel.pendingOps.isEmpty()
                        && (!isPrimary || (!panel.readOnly && panel.scanReady))) {
                    Runnable action = (Runnable) payload;
                    action.run();
                }
                break;
        }
    }
}
