/*
 * Runs one deferred action picked by kind, using a target object, an int and a payload that are
 * fixed at construction. Kind 0 submits a confirmed coupon verification, kind 1 opens the
 * scheduled-delivery confirmation, and kind 2 sends a refund preview request. Any other kind
 * passes the result to a DiagnosticsCallback. Each kind casts target and payload to its own types,
 * so the creator must pair them correctly.
 */
package app.pos;

import app.net.RefundPreviewCallback;
import androidx.profileinstaller.ProfileInstaller;

import com.jalvalin.pos.MainActivity;

import java.io.Serializable;

import org.json.JSONObject;

public final class ActionTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object payload;

    /**
     * The caller chooses kind, so target and payload must match the casts run makes for that kind;
     * a mismatch fails with ClassCastException only when run executes.
     */
    public ActionTask2(Object target, Object payload, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    /**
     * This constructor always uses kind 3: deliver the result to the DiagnosticsCallback.
     */
    public ActionTask2(ProfileInstaller.DiagnosticsCallback target, int taskId, Serializable result) {
        this.kind = 3;
        this.target = target;
        this.arg = taskId;
        this.payload = result;
    }

    @Override
    public final void run() {
        Object o2 = this.payload;
        int i = this.arg;
        Object o = this.target;
        switch (this.kind) {
            case 0: {
                // 确认后提交核销
                CouponVerifyPanel obj = (CouponVerifyPanel) o;
                JSONObject body = CouponVerifyPanel.attemptBody((String) o2);
                // The body is built from the payload string; arg becomes "index" and "confirm" is
                // forced true, because this runs as the callback after the user accepts the
                // confirmation dialog.
                CouponVerifyPanel.putSafe(body, "index", i);
                CouponVerifyPanel.putSafe(body, "confirm", Boolean.TRUE);
                obj.postAction("verify", body);
                break;
            }
            case 1: {
                MainActivity obj2 = (MainActivity) o;
                // The payload is the delivery JSON, and arg is passed through as the third
                // argument alongside the fixed "scheduled" mode.
                obj2.showDeliveryConfirm((JSONObject) o2, "scheduled", i);
                break;
            }
            case 2: {
                // 请求退款预览
                RefundDialog client = (RefundDialog) o;
                String url = client.orderPath("refund-preview");
                // The callback keeps arg and the dialog, so the POST response can be handled
                // against the same RefundDialog that sent it.
                RefundPreviewCallback callback = new RefundPreviewCallback(i, client);
                client.apiClient.request("POST", url, (JSONObject) o2, callback);
                break;
            }
            // Any kind other than 0–2 is treated as a DiagnosticsCallback delivery.
            default: {
                ProfileInstaller.DiagnosticsCallback requester = (ProfileInstaller.DiagnosticsCallback) o;
                requester.onResultReceived(i, (Serializable) o2);
                break;
            }
        }
    }
}
