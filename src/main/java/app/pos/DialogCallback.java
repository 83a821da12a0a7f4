/*
 * Finishes one of two dialog-driven requests, chosen by kind: kind 0 completes member sign-up for
 * the current order, and any other kind completes a save of stock production dates. The same
 * object serves as the success callback (onResult) and the failure listener (onStatus). onStatus
 * ignores kind and always acts as the inventory-save failure path.
 */
package app.pos;

import android.app.AlertDialog;
import android.app.Dialog;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

public final class DialogCallback implements ResultCallback, StatusListener {
    /**
     * Only 0 selects the member branch; every other value takes the inventory branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogCallback(MainActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onResult(JSONObject object) {
        Dialog currentDialog = dialog;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.getClass();
                // If applyMember returns false, the dialog stays open and nothing else changes.
                if (activity.applyMember(object.optJSONObject("member"))) {
                    // On success the countdown stops, the product list is selected and the dialog
                    // closes before the order is recalculated.
                    activity.cancelMemberCountdown();
                    activity.productView = "products";
                    currentDialog.dismiss();
                    activity.showToast("会员注册成功，已登录当前订单");
                    activity.resetAndRecalculate();
                    // An order that is still empty after the reset is re-shown on the active tab.
                    if (activity.cartItems.isEmpty()) {
                        activity.switchTab(activity.activeTab);
                    }
                }
                return;
            }
            default:
                // Clearing the busy flag before closing lets another save start.
                activity.inventorySaving = false;
                currentDialog.dismiss();
                activity.loadInventoryExpiry(true);
                activity.sync(false);
                activity.showToast("存量生产日期已补录，请核对到期日。");
                return;
        }
    }

    @Override
    public void onStatus(String message, int code) {
        MainActivity activity = this.activity;
        activity.inventorySaving = false;
        dialog.dismiss();
        // A 409 conflict also reloads sync and expiry data, so the screen shows the server's
        // current dates.
        if (code == 409) {
            activity.sync(false);
            activity.loadInventoryExpiry(true);
        }
        activity.showToast("生产日期未补录：" + message);
        // The same message goes both to the toast and to the shared error handler.
        activity.handleRequestError(message, code);
    }
}
