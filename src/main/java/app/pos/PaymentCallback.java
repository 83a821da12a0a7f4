/*
 * Receives the outcome of a cashier payment request for MainActivity and strips sensitive entries
 * from the shared params object before passing the outcome on. onStatus handles failures: it
 * clears paymentPending and forwards the message and status to handlePaymentError. onResult
 * handles successes, and kind decides which keys are removed and what happens when the result is
 * unresolved.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

public final class PaymentCallback implements ResultCallback, StatusListener {
    public final int kind;
    public final MainActivity activity;

    // 实现 ResultCallback / StatusListener：按种类处理收银支付的成功结果与失败回调。
    public final SafeJsonObject params;

    public PaymentCallback(MainActivity activity, SafeJsonObject cleanup, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.params = cleanup;
    }

    @Override
    public void onStatus(String message, int status) {
        SafeJsonObject params = this.params;
        MainActivity activity = this.activity;
        switch (kind) {
            case 1 -> {
                params.remove("balancePin");
                activity.paymentPending = false;
                activity.handlePaymentError(message, status);
            }
            // Kinds 1 and 2 remove only balancePin here, while every other kind also removes
            // authCode.
            case 2 -> {
                params.remove("balancePin");
                activity.paymentPending = false;
                activity.handlePaymentError(message, status);
            }
            default -> {
                params.remove("authCode");
                params.remove("balancePin");
                activity.paymentPending = false;
                activity.handlePaymentError(message, status);
            }
        }
    }

    @Override
    public void onResult(JSONObject result) {
        SafeJsonObject params = this.params;
        MainActivity activity = this.activity;
        switch (kind) {
            // Kind 0 clears paymentPending itself. If handlePaymentResult returns false, it hands
            // off to recoverPendingCollection.
            case 0 -> {
                params.remove("balancePin");
                activity.paymentPending = false;
                if (!activity.handlePaymentResult(result)) {
                    activity.recoverPendingCollection();
                }
            }
            // paymentPending is left unchanged here. An unresolved result keeps its paymentIntent,
            // shows a confirming dialog and restarts status polling.
            default -> {
                params.remove("authCode");
                params.remove("balancePin");
                if (!activity.handlePaymentResult(result)) {
                    activity.pendingPaymentIntent = result.optJSONObject("paymentIntent");
                    activity.showPaymentQrDialog("付款结果确认中", null);
                    activity.restartPaymentStatusPoll();
                }
            }
        }
    }
}
