package com.jalvalin.pos;

import app.pos.ScanTask;
import app.pos.ActivityTimerTask;
import app.pos.ApiClient;
import app.pos.CancelListener;
import app.pos.DialogShowListener3;
import app.pos.DismissTask;
import app.pos.DismissTask2;
import app.pos.DispatchRunnable;
import app.pos.FontDialogBuilder;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.IconButton;
import app.pos.MainActionRunner;
import app.pos.OrderReportCache;
import app.pos.PaymentQrDialog;
import app.pos.PosPeripheralManager;
import app.pos.PosResponseHandler;
import app.pos.ReceiptLine2;
import app.pos.RefundDialog;
import app.pos.CallbackGuard;
import app.pos.RunnableClick;
import app.pos.SafeJsonObject;
import app.pos.SettingsLayout;
import app.pos.StockSync;
import app.pos.UiStyle;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public final void showCollectionConfirming(String title) {
        // The previous pending dialog is dismissed first, so loadingDialog always refers to the
        // one on screen.
        dismissPendingDialog();
        PaymentQrDialog confirmingDialog = new PaymentQrDialog(this, getAmountDue(), paymentSubtitle());
        confirmingDialog.showMessage(title, "请等待支付平台确认到账，请勿重复收款", true, false);
        confirmingDialog.setStatusText("收款结果确认中");
        // Not cancelable, so back-press cannot hide the dialog while the result is unconfirmed.
        confirmingDialog.setCancelable(false);
        loadingDialog = confirmingDialog;
        confirmingDialog.show();
    }

    public final String paymentSubtitle() {
        if (requestParams != null) {
            return "会员充值";
        }
        // A positive balance share means part of the bill comes from member balance. For example,
        // 1250 cents shows as 12.5 before formatMoney.
        long balanceCents = splitPayment().balanceCents;
        return balanceCents > 0 ? "会员余额 ¥" + formatMoney(balanceCents / 100.0) + " · 本次补付" : "商品收款";
    }

    /** 构建收银结算请求体 */
    public final SafeJsonObject buildCheckoutRequest() {
        JSONArray items = new JSONArray();
        for (ReceiptLine2 cartItem : (ArrayList<ReceiptLine2>) cartItems) {
            SafeJsonObject row = new SafeJsonObject();
            row.putObject("skuId", cartItem.code);
            row.putInt("quantity", cartItem.quantity);
            row.putObject("selectedOptions", cartItem.options);
            items.put(row);
        }
        JSONArray couponIds = new JSONArray();
        // Coupon ids are sent only in manual mode with a member. selectedCouponId must be non-null
        // here.
        if (currentMember != null && "manual".equals(couponMode) && !selectedCouponId.isEmpty()) {
            couponIds.put(selectedCouponId);
        }
        SafeJsonObject body = new SafeJsonObject();
        body.putObject("mode", "pickup");
        body.putObject("items", items);
        body.putObject("memberPhone", currentMember == null ? "" : currentMember.optString("phone"));
        body.putBoolean("autoCoupon", "auto".equals(couponMode));
        body.putBoolean("usePoints", false);
        // Balance preference is requested whenever a member is logged in.
        body.putBoolean("balancePreference", currentMember != null);
        body.putObject("couponSelectionMode", couponMode);
        body.putObject("couponIds", couponIds);
        body.putBoolean("useMemberDiscount", useMemberDiscount);
        // Any channel other than "balance" or "cash", including null, is sent as "auto".
        String paymentMethod = "balance".equals(this.paymentMethod) ? "balance" : "cash".equals(this.paymentMethod) ? "cash" : "auto";
        body.putObject("paymentMethod", paymentMethod);
        body.putDouble("discountFold", discountRate);
        body.putDouble("manualDiscount", reductionAmount);
        body.putObject("finalPrice", targetAmount);
        return body;
    }

    public final void showPaymentQrDialog(String clientRequestId, Bitmap qrCodeBitmap) {
        dismissPendingDialog();
        // A null bitmap shows a waiting state with no QR code. It keeps the same query and close
        // actions.
        if (qrCodeBitmap == null) {
            PaymentQrDialog pendingDialog = new PaymentQrDialog(this, getAmountDue(), paymentSubtitle());
            pendingDialog.showMessage("已扫码，等待到账确认", "顾客可能需要输入支付密码，请勿重复扫码", true, false);
            pendingDialog.setStatusText("正在自动查询付款结果");
            pendingDialog.addButton("立即查询收款结果", true, new MainActionRunner(this, 6));
            pendingDialog.addTextLink("关闭支付单", new MainActionRunner(this, 7));
            pendingDialog.setCancelable(false);
            loadingDialog = pendingDialog;
            pendingDialog.show();
            return;
        }
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = createColumn(1);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dpToPx(30), dpToPx(24), dpToPx(30), dpToPx(24));
        TextView title = createLabel(clientRequestId, 21, COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        panel.addView(createLabel("本次收款 ¥".concat(formatMoney(getAmountDue())), 28, COLOR_WARNING, true));
        panel.addView(createLabel(paymentSubtitle(), 12, COLOR_MUTED, false));
        ImageView qrView = new ImageView(this);
        qrView.setImageBitmap(qrCodeBitmap);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(qrView, new LinearLayout.LayoutParams(dpToPx(250), dpToPx(250)));
        panel.addView(createLabel("正在安全查单，请勿重复收款", 12, COLOR_MUTED, false));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(createActionButton("关闭支付单", false, new MainActionRunner(this, 7)),
                new LinearLayout.LayoutParams(0, dpToPx(48), 1));
        Button orderButton = createActionButton("立即查单", true, new MainActionRunner(this, 6));
        LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(0, dpToPx(48), 1);
        setMarginsDp(orderParams, 10, 0, 0, 0);
        actions.addView(orderButton, orderParams);
        LinearLayout.LayoutParams actionsParams = createFullWidthParams();
        setMarginsDp(actionsParams, 0, 14, 0, 0);
        panel.addView(actions, actionsParams);
        loadingDialog.setContentView(panel);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Fonts, background and size are applied only after show(), once the dialog window exists.
        // Each step is guarded against a null window.
        if (loadingDialog.getWindow() != null) {
            FontManager.register(loadingDialog.getWindow().getDecorView());
        }
        if (loadingDialog.getWindow() != null) {
            GradientDrawable background = createBadgeDrawable(0xFFFFFFFF, 22, 0, 0xFFFFFFFF);
            loadingDialog.getWindow().setBackgroundDrawable(background);
            // The fixed 560 by 540 dp size is set after show() so it applies to the shown window.
            loadingDialog.getWindow().setLayout(dpToPx(560), dpToPx(540));
        }
    }

    public final void handlePaymentError(String reason, int statusCode) {
        dismissPendingDialog();
        // The balance PIN is cleared on every error path, so a retry must enter it again.
        balancePin = "";
        // Auth failures skip the state reset below, so any stored collection recovery record is
        // kept.
        if (statusCode == 401 || statusCode == 403) {
            handleRequestError(reason, statusCode);
            return;
        }
        // 网络异常或服务端错误时结果未知，转为查询原单
        if (statusCode == 0 || statusCode >= 500) {
            showToast("收款结果待确认，正在查询原单，请勿重复收款");
            recoverPendingCollection();
            return;
        }
        // Only a definite rejection clears the recovery record and drops the recharge request. The
        // member is then reloaded, or the cart is recalculated when there is no member.
        clearCollectionRecovery();
        requestParams = null;
        if (currentMember != null) {
            loginMember();
        } else {
            resetAndRecalculate();
        }
        handleRequestError(reason, statusCode);
    }

    public final Button createNavButton(String navTab, String iconName, Runnable navAction) {
        Button navButton = new Button(this);
        navButton.setAllCaps(false);
        navButton.setText(navTab);
        navButton.setTextSize(13);
        int navColor = COLOR_MUTED;
        navButton.setTextColor(navColor);
        navButton.setGravity(Gravity.CENTER);
        navButton.setIncludeFontPadding(false);
        navButton.setPadding(0, 0, 0, 0);
        int minInset = 0;
        navButton.setMinWidth(minInset);
        navButton.setMinimumWidth(minInset);
        navButton.setMinHeight(minInset);
        navButton.setMinimumHeight(minInset);
        Drawable iconDrawable = createIconDrawable(iconName, navColor);
        navButton.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
        navButton.setCompoundDrawablePadding(dpToPx(4));
        navButton.setTag("pos-nav-" + iconName);
        // Colour 0 is fully transparent, so only the 10 dp rounded shape applies.
        navButton.setBackground(createBadgeDrawable(0, 10, 0, 0));
        navButton.setOnClickListener(new RunnableClick(navAction, 0));
        return navButton;
    }

    public final void startRefund(JSONObject order, boolean isCandidatePair) {
        try {
            // Any exception while building the refund dialog, for example from bad order data,
            // ends in a toast instead of a crash.
            CallbackGuard refundCallback = newRequestCallback(new PosResponseHandler(this, 5), new PosResponseHandler(this, 10));
            RefundDialog refundDialog = new RefundDialog(this, apiClient, order, isCandidatePair, refundCallback);
            refundAlert = refundDialog.buildAndShowDialog();
        } catch (Exception refundError) {
            showToast("订单退款资料无效，请刷新订单后重试");
        }
    }

    public final String recoveryKey() {
        // The employee id is appended after "|". With no employee the key ends in "|".
        return buildCacheKey() + "|" + (currentEmployee == null ? "" : currentEmployee.optString("id"));
    }

    public final void applyDeliveryInbox(JSONObject response) {
        JSONObject deliveryInbox = response.optJSONObject("deliveryInbox");
        // A response without an inbox is not an error. The list is emptied and the banner is
        // updated as not loaded.
        if (deliveryInbox == null) {
            deliveryInboxLoaded = false;
            pendingOrders = new JSONArray();
            updateDeliveryBanner(false);
            return;
        }
        JSONArray orderRows = deliveryInbox.optJSONArray("rows");
        // The whole inbox is checked before any field is assigned, so a malformed response throws
        // and leaves the previous pendingOrders, providerReady and banner as they were. Protocol
        // version must be 1, and at most 200 rows are accepted.
        if (deliveryInbox.optInt("protocolVersion") != 1 || orderRows == null || orderRows.length() > 200) {
            throw new IllegalArgumentException("配送安排格式无效");
        }
        long serverTimeMillis = parseIsoToMillis(deliveryInbox.optString("serverTime"));
        if (serverTimeMillis <= 0) {
            throw new IllegalArgumentException("配送提醒时间无效");
        }
        for (int rowIndex = 0; rowIndex < orderRows.length(); rowIndex += 1) {
            JSONObject orderRow = orderRows.optJSONObject(rowIndex);
            // Each row needs a non-empty orderId and taskId of at most 200 characters. One bad row
            // rejects the whole inbox.
            if (orderRow == null || orderRow.optString("orderId").isEmpty() || orderRow.optString("orderId").length() > 200
                    || orderRow.optString("taskId").isEmpty() || orderRow.optString("taskId").length() > 200) {
                throw new IllegalArgumentException("配送订单标识无效");
            }
            // These results are discarded. The calls only subject each timestamp field to
            // parseIsoToMillis before the rows are accepted.
            parseIsoToMillis(orderRow.optString("responseDueAt"));
            parseIsoToMillis(orderRow.optString("dispatchAt"));
            parseIsoToMillis(orderRow.optString("reservedAt"));
        }
        deliveryInboxLoaded = true;
        pendingOrders = orderRows;
        providerReady = deliveryInbox.optBoolean("providerReady");
        // elapsedRealtime counts from boot and does not jump when the device wall clock is
        // changed. Pairing it with the server time lets later code measure elapsed time against
        // the server's clock.
        long elapsedTime = SystemClock.elapsedRealtime();
        // 记录服务端时间与本地开机时钟的对应关系
        freshness.offsetMs = serverTimeMillis;
        freshness.startMs = elapsedTime;
        freshness.active = true;
        updateDeliveryBanner(true);
        // The open delivery dialog is refreshed only when its list has been built.
        if (deliveryDialog != null && deliveryDialog.isShowing() && deliveryList != null) {
            renderDeliveryList();
        }
    }

    public final void showMemberRegistration() {
        LinearLayout content = createColumn(0);
        content.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), 0);
        EditText phoneInput = createInputField("11 位手机号", InputType.TYPE_CLASS_PHONE);
        EditText nameInput = createInputField("会员姓名（选填）", InputType.TYPE_CLASS_TEXT);
        content.addView(phoneInput, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
        setMarginsDp(nameParams, 0, 8, 0, 0);
        content.addView(nameInput, nameParams);
        FontDialogBuilder dialogBuilder = new FontDialogBuilder(this);
        dialogBuilder.setTitle("手动注册会员");
        dialogBuilder.setMessage("手机号是会员唯一识别凭证，注册完成后自动登录当前订单。");
        dialogBuilder.setView(content);
        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.setPositiveButton("注册并登录", null);
        AlertDialog alertDialog = dialogBuilder.create();
        // The positive button has no listener of its own. The show listener receives the dialog
        // and both inputs to handle registration.
        alertDialog.setOnShowListener(new DialogShowListener3(1, alertDialog, phoneInput, nameInput, this));
        alertDialog.show();
    }

    /**
     * Returns false only when the status is not "success" or the result carries neither an order
     * nor a recharge order. True means the result was consumed, including duplicates already
     * shown.
     */
    public final boolean handlePaymentResult(JSONObject paymentResult) {
        if (!"success".equals(paymentResult.optString("status"))) {
            return false;
        }
        JSONObject rechargeOrder = paymentResult.optJSONObject("rechargeOrder");
        if (rechargeOrder == null) {
            if (paymentResult.optJSONObject("order") == null) {
                return false;
            }
            // Recovery is cleared before the id checks, so even a success without an order id
            // drops the stored record.
            clearCollectionRecovery();
            JSONObject order = paymentResult.optJSONObject("order");
            if (order == null || order.optString("id").isEmpty()) {
                paymentPending = false;
                showToast("未获得有效订单，请查单确认");
                return true;
            }
            // 同一订单的重复结果不再处理
            if (order.optString("id").equals(activeOrderId)) {
                return true;
            }
            // The id is stored before the cart is reset, so a second delivery of the same result
            // returns early above.
            activeOrderId = order.optString("id");
            paymentPending = false;
            paymentParams = null;
            dismissPendingDialog();

            setStatus("● 数据已连接", COLOR_GREEN);
            String orderNo = order.optString("orderNo");

            clearDraft();
            cartItems.clear();
            checkoutQuote = null;
            reductionAmount = 0.0;
            // 10.0 is the reset value later sent as discountFold.
            discountRate = 10.0;
            targetAmount = null;
            pendingPaymentIntent = null;
            selectedCouponId = "";
            couponMode = "auto";
            useMemberDiscount = true;
            PaymentQrDialog successDialog = new PaymentQrDialog(this, order.optDouble("finalPayable"), "收款结果");
            successDialog.showMessage("收款成功", "本单已完成收款", false, true);
            order.optString("mode");
            order.optString("sourcePlatform");
            order.optString("channel");
            String pickupCode = PosHelper.digitsOnlyOrEmpty(order.optString("dailyOrderNo", order.optString("pickupCode")));
            StringBuilder statusText = new StringBuilder();
            if (!pickupCode.isEmpty()) {
                statusText.append("取餐码 ").append(pickupCode).append(" · ");
            }
            statusText.append("订单 ").append(orderNo);
            successDialog.setStatusText(statusText.toString());
            successDialog.addButton("完成，继续收银", true, new DismissTask2(successDialog, 0));
            if (PosHelper.shouldPrintOrder(order, catalog)) {
                successDialog.addTextLink("打印 / 重打小票", new ScanTask(this, successDialog, order, 0));
            }
            successDialog.show();
            // With a member logged in, any running countdown is cancelled first so only one
            // 30-second countdown ticks. The task is posted at 1000 ms, and payment stays disabled
            // on the sale tab.
            if (currentMember != null) {
                cancelRefreshTask();
                countdownSeconds = 30;
                headerTask = new ActivityTimerTask(this, 1);
                mainHandler.postDelayed(headerTask, 1000);
                if ("sale".equals(activeTab)) {
                    setPaymentEnabled(false);
                }
            }
            loadBootstrap();
            loginMember();
            if (PosHelper.shouldPrintOrder(order, catalog)) {
                PosPeripheralManager bluetoothMgr = peripheralManager;
                SharedPreferences prefsStore = bluetoothMgr.prefs;
                // Auto-printing needs auto_print, which defaults to true, and a non-empty saved
                // printer.
                boolean autoPrintEnabled = prefsStore.getBoolean("auto_print", true);
                boolean hasPrinter = !prefsStore.getString("printer", "").isEmpty();
                if (autoPrintEnabled && hasPrinter) {
                    if (PosHelper.shouldPrintOrder(order, catalog)) {
                        bluetoothMgr.printReceipt(order, catalog, false);
                    }
                }
            }
            return true;
        } else {
            paymentPending = false;
            rechargeBusy = false;
            paymentParams = null;
            dismissPendingDialog();
            pendingPaymentIntent = null;
            clearCollectionRecovery();
            requestParams = null;
            if (rechargeOrder.optString("id").equals(activeRechargeId)) {
                return true;
            }
            activeRechargeId = rechargeOrder.optString("id");
            // The member is replaced only when the response includes one, otherwise the current
            // member object is kept.
            if (paymentResult.optJSONObject("member") != null) {
                currentMember = paymentResult.optJSONObject("member");
            }
            PaymentQrDialog rechargeDialog = new PaymentQrDialog(this, rechargeOrder.optDouble("amount"), "会员充值");
            String rewardStatus = rechargeOrder.optString("rewardsStatus");
            rechargeDialog.showMessage("充值到账成功", "pending".equals(rewardStatus) ? "余额已到账，赠券待后台补发核对" : "余额与充值权益已同步", false, true);
            rechargeDialog.setStatusText("原充值单 " + rechargeOrder.optString("id"));
            rechargeDialog.addButton("完成", true, new DismissTask2(rechargeDialog, 0));
            rechargeDialog.show();
            resetAndRecalculate();
            loadBootstrap();
            return true;
        }
    }

    public final void recoverPendingCollection() {
        // Nothing runs without a logged-in employee. It also returns if a recovery request is
        // already in flight or a payment is still pending.
        if (currentEmployee == null || pendingRefresh || paymentPending || pendingPaymentIntent != null || paymentParams != null) {
            return;
        }
        SharedPreferences recoveryPrefs = getSharedPreferences("pos-collection-recovery", Context.MODE_PRIVATE);
        // Records are keyed per cache key and employee, so another employee never picks up this
        // record.
        String storedRecovery = recoveryPrefs.getString(recoveryKey(), "");
        if (storedRecovery.isEmpty()) {
            return;
        }
        try {
            JSONObject storedState = new JSONObject(storedRecovery);
            clientRequestId = storedState.optString("clientRequestId");
            JSONObject recharge = storedState.optJSONObject("recharge");
            if (recharge != null) {
                // The recharge is rebuilt into requestParams so the dialogs show it as a member
                // recharge again.
                SafeJsonObject poorParams = new SafeJsonObject();
                poorParams.putObject("planId", recharge.optString("planId"));
                poorParams.putObject("memberPhone", recharge.optString("memberPhone"));
                poorParams.putDouble("amount", recharge.optDouble("amount"));
                requestParams = poorParams;
            }
        } catch (JSONException parseException) {
            // An unreadable record marks collection as pending but sends no request and leaves
            // pendingRefresh false.
            showToast("原收款记录需要核对，请联系管理员");
            collectionPending = true;
            return;
        }
        collectionPending = true;
        // This marks the recover request as in flight, so repeated calls return at the guard
        // above.
        pendingRefresh = true;
        apiClient.get("/api/pos/payment-intents/recover?clientRequestId=" + urlEncode(clientRequestId), newRequestCallback(new PosResponseHandler(this, 1), new PosResponseHandler(this, 2)));
    }

    // 仅当请求序号与缓存键均未变化时，响应才仍然有效
    public final boolean isRequestCurrent(boolean isRefund, long requestedSeq, long requestedStart, String requestCacheKey) {
        // Once the activity is destroyed, every pending response counts as stale.
        if (isDestroyed()) {
            return false;
        }
        return requestedSeq == lastRequestAt &&
                requestedStart == (isRefund ? lastActionAt : analysisRequestSeq) &&
                requestCacheKey.equals(buildCacheKey());
    }

    public final void showCashConfirm() {
        PaymentQrDialog cashDialog = new PaymentQrDialog(this, getAmountDue(), paymentSubtitle());
        cashDialog.showMessage("确认现金收款", "实际收到本次现金金额后确认入账", false, false);
        cashDialog.setStatusText("确认前不会扣减余额或完成订单");
        cashDialog.addButton("已收到现金，确认收款", true, new DismissTask(this, cashDialog, 0));
        cashDialog.addTextLink("取消", new DismissTask(this, cashDialog, 1));
        cashDialog.show();
        // The cancel listener is attached after show(), so cancelling by back-press goes through
        // CancelListener.
        cashDialog.setOnCancelListener(new CancelListener(this, 0));
    }

    public final void updateRefreshButton() {
        boolean isRefreshing = loading;
        boolean isLocked = paymentPending;
        boolean isActionLocked = discountEnabled;
        boolean hasPendingTask = pendingPaymentIntent != null;
        // A loading flag whose sync stamp no longer matches lastHeartbeatAt is treated as finished
        // and cleared, even when the button is absent.
        if (isRefreshing && lastSyncAt != lastHeartbeatAt) {
            loading = false;
            isRefreshing = false;
        }
        if (refreshButton == null) {
            return;
        }
        boolean isSaleTab = "sale".equals(activeTab);
        // 0 is View.VISIBLE and 8 is View.GONE. The button shows only on the sale tab.
        refreshButton.setVisibility(isSaleTab ? 0 : 8);
        // Refresh is blocked while loading, during payment, while discount editing is on, or while
        // a payment is pending.
        boolean canRefresh = (!isRefreshing && !isLocked && !isActionLocked && !hasPendingTask);
        refreshButton.setEnabled(canRefresh);
        float alpha = canRefresh ? 1.0f : 0.45f;
        refreshButton.setAlpha(alpha);
        String description = isRefreshing ? "正在刷新商品与库存" : "刷新商品与库存";
        refreshButton.setContentDescription(description);
    }

    public final Button createSmallButton(String label, boolean primary, Runnable action) {
        Button button = createActionButton(label, primary, action);
        button.setTextSize(13);
        int minimumWidth = 0;
        button.setMinWidth(minimumWidth);
        button.setMinimumWidth(minimumWidth);
        return button;
    }

}
