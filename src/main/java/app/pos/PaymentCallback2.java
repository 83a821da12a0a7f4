/*
 * Handles replies to payment-related requests, with kind choosing the branch and requestId checked
 * against current state. In onResult, kind 0 settles a stored cash-recharge request. Kinds 1 and 3
 * act on the pending payment intent, but only when requestId equals that intent's id. Any other
 * kind caches one order reply under requestId and re-renders the orders. In onStatus, kind 2
 * forwards errors for the matching pending intent, and other kinds warn about member benefits when
 * requestId matches the logged-in member's phone.
 */
package app.pos;

import android.content.Context;

import com.jalvalin.pos.MainActivity;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public final class PaymentCallback2 implements ResultCallback, StatusListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * Depending on kind, this is compared with a stored recharge key, the pending intent id or the
     * member phone, or used as a cache key.
     */
    public final String requestId;

    public PaymentCallback2(MainActivity activity, String requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onResult(JSONObject object) {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                // rechargeBusy is cleared on every reply, whatever the status.
                activity.rechargeBusy = false;
                String status = object.optString("status");
                // Only these four final statuses clear the stored request. Any other status,
                // including the empty string optString returns when it is missing, keeps the
                // request and warns against collecting again.
                if (!"success".equals(status) && !"not_found".equals(status) && !"canceled".equals(status) && !"failed".equals(status)) {
                    activity.showToast("原现金充值仍待核对，请勿再次收款");
                } else {
                    // commit writes the removal synchronously, before handlePaymentResult runs.
                    activity.getSharedPreferences("member-recharge-requests", Context.MODE_PRIVATE).edit().remove(requestId).commit();
                    if (!activity.handlePaymentResult(object)) {
                        activity.showToast("原现金充值未入账，请核对实际现金后再选择方案");
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                JSONObject pending = activity.pendingPaymentIntent;
                if (pending != null) {
                    String id = pending.optString("id");
                    // A reply for an older intent is ignored. When handlePaymentResult returns
                    // false, all pending-payment state is cleared, and unlike kind 3 this also
                    // includes paymentParams.
                    if (requestId.equals(id) && !activity.handlePaymentResult(object)) {
                        activity.dismissPendingDialog();
                        activity.pendingPaymentIntent = null;
                        activity.paymentParams = null;
                        activity.paymentPending = false;
                        activity.clearCollectionRecovery();
                        activity.rechargeRequest = null;
                        activity.showToast("支付单已关闭");
                    }
                }
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                // Cleared first, so the next poll can be sent even when this reply is stale.
                activity.statusPollInFlight = false;
                JSONObject pending = activity.pendingPaymentIntent;
                if (pending != null) {
                    String id = pending.optString("id");
                    if (requestId.equals(id) && !activity.handlePaymentResult(object)) {
                        // Expired or canceled closes quietly with a toast. Statuses other than
                        // these four leave the pending state untouched.
                        if ("expired".equals(object.optString("status")) || "canceled".equals(object.optString("status"))) {
                            activity.dismissPendingDialog();
                            activity.pendingPaymentIntent = null;
                            activity.paymentPending = false;
                            activity.clearCollectionRecovery();
                            activity.rechargeRequest = null;
                            activity.showToast("支付单已关闭或过期，请重新发起收款");
                        } else if ("failed".equals(object.optString("status")) || "create_failed".equals(object.optString("status"))) {
                            activity.dismissPendingDialog();
                            activity.pendingPaymentIntent = null;
                            activity.paymentPending = false;
                            activity.clearCollectionRecovery();
                            activity.rechargeRequest = null;
                            // A failure opens a fresh dialog for the current amount due, whose
                            // single button dismisses it.
                            PaymentQrDialog dialog = new PaymentQrDialog(activity, activity.getAmountDue(), activity.paymentSubtitle());
                            dialog.showMessage("本次收款失败", "支付平台未确认成功，请核对后再发起收款", false, false);
                            dialog.setStatusText("本单未完成");
                            dialog.addButton("返回收银台", true, new DismissTask2(dialog, 0));
                            dialog.show();
                        }
                    }
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                HashMap responseCache = activity.responseCache;
                // Both collections are cleared first, so only this order ends up cached and
                // expanded.
                responseCache.clear();
                HashSet expandedIds = activity.expandedIds;
                expandedIds.clear();
                String key = requestId;
                responseCache.put(key, object);
                expandedIds.add(key);
                activity.renderOrders();
                return;
            }
        }
    }

    @Override
    public void onStatus(String message, int code) {
        switch (kind) {
            case 2: {
                MainActivity activity = this.activity;
                JSONObject pending = activity.pendingPaymentIntent;
                if (pending != null) {
                    String id = pending.optString("id");
                    if (requestId.equals(id)) {
                        activity.handleRequestError(message, code);
                    }
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                JSONObject member = activity.currentMember;
                if (member != null) {
                    String phone = member.optString("phone");
                    // The warning appears only if the reply belongs to the member who is still
                    // logged in.
                    if (requestId.equals(phone)) {
                        activity.showToast("会员权益数量暂未刷新，请重新登录核对");
                    }
                }
                return;
            }
        }
    }
}
