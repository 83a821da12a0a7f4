/*
 * Click handler for a refund dialog's buttons: action 0 closes the dialog, action 1 submits the
 * refund and any other action refreshes the dialog. Every action is ignored while
 * dialogUpdatesAllowed is false or a refund is processing.
 */
package app.pos;

import android.view.View;

import app.profile.MultiTypeCallback;
import org.json.JSONObject;

public final class RefundDialogClickListener implements View.OnClickListener {
    public final RefundDialog owner;
    public final int action;

    public RefundDialogClickListener(RefundDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                RefundDialog owner = this.owner;
                if (owner.dialogUpdatesAllowed() && !owner.processing) {
                    owner.dialog.dismiss();
                }
                break;
            }
            case 1: {
                RefundDialog owner = this.owner;
                // Submitting also needs a quote, no pending verification and an enabled confirm
                // button.
                if (owner.dialogUpdatesAllowed() && owner.lastQuote != null && !owner.processing
                        && !owner.awaitingVerify && owner.confirmButton.isEnabled()) {
                    JSONObject json = owner.buildRefundBody();
                    try {
                        // The reason 其他 sends the free-text field instead of the label. The
                        // quote's amountCents and quantitySnapshot are sent as expected values; if
                        // either is missing, getInt or getString throws, and the user is asked to
                        // re-quote with nothing sent.
                        json.put("reason", "其他".equals(owner.selectedReason)
                                ? owner.reasonEditText.getText().toString().trim() : owner.selectedReason)
                                .put("expectedAmountCents", owner.lastQuote.getInt("amountCents"))
                                .put("quantitySnapshot", owner.lastQuote.getString("quantitySnapshot"));
                    } catch (Exception e) {
                        owner.statusView.setText("核算结果无效，请重新核算");
                        break;
                    }
                    // processing is set and the dialog made non-cancelable before the request is
                    // sent, so from here on taps and back presses are ignored while
                    // MultiTypeCallback type 7 waits for the reply.
                    owner.processing = true;
                    owner.dialog.setCancelable(false);
                    owner.statusView.setText("正在提交原渠道退款，请稍候…");
                    owner.updateActionState();
                    String path = owner.orderPath("refund");
                    MultiTypeCallback callback = new MultiTypeCallback(7, owner);
                    owner.apiClient.request("POST", path, json, callback);
                }
                break;
            }
            default: {
                RefundDialog owner = this.owner;
                if (owner.dialogUpdatesAllowed() && !owner.processing && !owner.awaitingVerify) {
                    owner.refreshUi();
                }
                break;
            }
        }
    }
}
