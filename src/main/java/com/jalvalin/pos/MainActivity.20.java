package com.jalvalin.pos;

import app.pos.ReceiptLine2;
import app.pos.OrderSyncCallback;
import app.pos.SafeJsonObject;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public final void adjustQuantity(ReceiptLine2 item, int delta) {
        // Cart changes are refused while a collection result is still unconfirmed.
        if (isBusy()) {
            showToast("\u8bf7\u5148\u6838\u5bf9\u5f53\u524d\u6536\u6b3e\u7ed3\u679c");
            return;
        }
        int quantity = item.quantity + delta;
        item.quantity = quantity;
        // A quantity at or below zero removes the item; e.g. 3 plus 4 with stock 5 is clamped to
        // 5.
        if (quantity <= 0) {
            cartItems.remove(item);
        } else {
            // never exceed the available stock
            item.quantity = Math.min(quantity, item.stock);
        }
        refreshCart();
    }

    public final boolean isCouponSelectionValid() {
        if ("auto".equals(couponMode)) {
            return true;
        }
        // With a member and a chosen wallet, that wallet must appear in the quote's
        // availableCoupons; a missing quote or list counts as invalid.
        if (currentMember != null && !selectedCouponId.isEmpty()) {
            JSONObject quote = checkoutQuote;
            JSONArray coupons;
            if (quote == null) {
                coupons = null;
            } else {
                coupons = quote.optJSONArray("availableCoupons");
            }
            if (coupons != null) {
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject coupon = coupons.optJSONObject(i);
                    if (coupon != null && selectedCouponId.equals(coupon.optString("walletId"))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Reuses clientRequestId across retries, so a repeated send carries the same id until that
     * field is cleared; returns null when the recovery record can't be saved.
     */
    public final SafeJsonObject buildCollectionRequest(String pin) {
        if (clientRequestId.isEmpty()) {
            clientRequestId = "pos-collection-" + UUID.randomUUID();
            collectionPending = true;
            SafeJsonObject recovery = new SafeJsonObject();
            recovery.putObject("clientRequestId", clientRequestId);
            recovery.putDouble("amount", getAmountDue());
            SafeJsonObject recharge = requestParams;
            if (recharge != null) {
                recovery.putObject("recharge", recharge);
            }
            // persist the request so an interrupted collection can be recovered
            if (!getSharedPreferences("pos-collection-recovery", 0).edit().putString(recoveryKey(), recovery.toString()).commit()) {
                clientRequestId = "";
                collectionPending = false;
                requestParams = null;
                balancePin = "";
                showToast("\u6536\u6b3e\u8bf7\u6c42\u65e0\u6cd5\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u8bbe\u5907\u5b58\u50a8");
                return null;
            }
        }
        // A member recharge sends only phone, plan and request id, with no quote, totals or PIN.
        if (requestParams != null) {
            SafeJsonObject request = new SafeJsonObject();
            request.putObject("collectionType", "member_recharge");
            request.putObject("memberPhone", requestParams.optString("memberPhone"));
            request.putObject("planId", requestParams.optString("planId"));
            request.putObject("clientRequestId", clientRequestId);
            return request;
        }
        double total = PosHelper.calcPayableAmount(getSubtotal(), discountRate, reductionAmount, targetAmount);
        SafeJsonObject request = buildCheckoutRequest();
        request.putObject("clientRequestId", clientRequestId);
        request.putDouble("quotePayable", checkoutQuote.optDouble("payable"));
        // Rounded to two decimals, e.g. 12.3456 becomes 1234.56, then 1235, then 12.35.
        request.putDouble("quotedCollectionTotal", Math.round(total * 100.0) / 100.0);
        // Falls back to the stored balancePin when no PIN is passed or it is empty.
        request.putObject("balancePin", pin == null || pin.isEmpty() ? balancePin : pin);
        return request;
    }

    public final void setStatus(String text, int color) {
        TextView view = statusText;
        if (view != null) {
            view.setText(text);
            statusText.setTextColor(color);
        }
        // Scrolls even when there is no status view.
        scrollToBottom();
    }
}
