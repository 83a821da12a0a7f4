/*
 * Click handler shared by a refund dialog's buttons. Action 0 selects value as the refund reason
 * and repaints the reason buttons, action 1 lowers the count for value by one, and any other
 * action raises it by one.
 */
package app.pos;

import android.view.View;

public final class FilterClickListener implements View.OnClickListener {
    public final int action;
    public final RefundDialog owner;
    public final String value;

    public FilterClickListener(RefundDialog owner, String value, int action) {
        this.action = action;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                RefundDialog owner = this.owner;
                // A reason change is ignored while the dialog disallows updates, a submission is
                // processing or a verification is awaited. The adjust branches below leave their
                // own checks to adjust.
                if (owner.dialogUpdatesAllowed() && !owner.processing && !owner.awaitingVerify) {
                    owner.selectedReason = value;
                    owner.updateReasonButtons();
                }
                break;
            }
            case 1: {
                owner.adjust(value, -1);
                break;
            }
            default: {
                owner.adjust(value, 1);
                break;
            }
        }
    }
}
