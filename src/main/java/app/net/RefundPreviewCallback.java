/*
 * Fills the refund dialog from a refund-preview reply, or shows its failure, sharing the dialog's
 * views, lastQuote and requestVersion with the dialog. onResult writes the amount, the refund cap,
 * one row per payment and coupon, and the server's message. onError blanks the amount and shows
 * the message in the danger color. Both end with updateActionState, so the dialog's buttons follow
 * the new state.
 */
package app.net;

import app.pos.JsonCallback;
import app.pos.RefundDialog;
import app.pos.UiStyle;

import com.jalvalin.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply to POST /api/pos/orders/{id}/refund-preview for one selection of the refund dialog. Only
 * the reply for the latest selection (version) is shown; it becomes the quote that 确定 sends back
 * (amountCents, quantitySnapshot).
 */
public final class RefundPreviewCallback implements JsonCallback {
    /**
     * The dialog's requestVersion when this preview was asked for; a later selection raises it and
     * makes this reply stale.
     */
    public final int version;
    public final RefundDialog dialog;

    public RefundPreviewCallback(int version, RefundDialog dialog) {
        this.version = version;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(JSONObject result) {
        RefundDialog dialog = this.dialog;
        // The check comes before lastQuote is set, so a stale reply cannot replace the quote that
        // 确定 sends.
        if (version != dialog.requestVersion || !dialog.dialogUpdatesAllowed()) return;
        dialog.lastQuote = result;
        // Cents become yuan before formatting, e.g. amountCents 1250 gives 12.5; a missing field
        // reads as 0.
        dialog.refundAmountView.setText("-¥" + RefundDialog.formatMoney(result.optLong("amountCents") / 100.0));
        dialog.maxRefundView.setText("最多可退 ¥" + RefundDialog.formatMoney(result.optLong("maxRefundCents") / 100.0));
        // Old rows are removed first, so each reply replaces the previous selection's rows instead
        // of adding to them.
        dialog.paymentsLayout.removeAllViews();
        JSONArray payments = result.optJSONArray("payments");
        // A missing array leaves the section empty, and entries that are not objects are skipped.
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject payment = payments.optJSONObject(i);
            if (payment == null) continue;
            dialog.addWithTopMargin(dialog.paymentsLayout, dialog.textView(MainActivity.paymentMethodLabel(payment.optString("method"))
                    + "  ¥" + RefundDialog.formatMoney(payment.optLong("amountCents") / 100.0), 15, UiStyle.TEXT_PRIMARY, false), 4);
        }
        dialog.couponsLayout.removeAllViews();
        JSONArray coupons = result.optJSONArray("coupons");
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            JSONObject coupon = coupons.optJSONObject(i);
            if (coupon == null) continue;
            dialog.addWithTopMargin(dialog.couponsLayout, dialog.textView(coupon.optString("name")
                    + (coupon.optBoolean("returned") ? "  ·  返还" : "  ·  不返还"), 14, UiStyle.TEXT_PRIMARY, false), 12);
        }
        dialog.statusView.setTextColor(UiStyle.TEXT_SECONDARY);
        dialog.statusView.setText(result.optString("message"));
        dialog.updateActionState();
    }

    @Override
    public final void onError(String message, int code) {
        RefundDialog dialog = this.dialog;
        if (version != dialog.requestVersion || !dialog.dialogUpdatesAllowed()) return;
        // lastQuote is left as it was; only the shown amount becomes a dash.
        dialog.refundAmountView.setText("—");
        dialog.statusView.setTextColor(UiStyle.DANGER);
        dialog.statusView.setText(message);
        dialog.updateActionState();
        // Only auth failures reach the outer callback, as for the refund itself.
        if (code == 401 || code == 403) dialog.callback.onError(message, code);
    }
}
