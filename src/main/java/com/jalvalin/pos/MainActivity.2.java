package com.jalvalin.pos;

import app.pos.DialogClickHandler;
import app.pos.DialogClickListener;
import app.pos.CancelListener;
import app.pos.DismissClearListener;
import app.pos.DialogDismissListener;
import app.pos.DialogShowListener;
import app.pos.PosResponseHandler;
import app.pos.MainScheduler;
import app.pos.SoundPlayer2;
import app.pos.ActivityActionTask;
import app.pos.MemberLoginDialog;
import app.pos.FieldRegistry;
import app.pos.FreshnessWindow;
import app.pos.FontDialogBuilder;
import app.pos.MainActionRunner;
import app.pos.MainActionTask;
import app.pos.ResidentMode;
import app.pos.FontManager;
import app.pos.UiStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Ignored once the activity is destroyed or the dialog has closed, so a late callback cannot
     * change the member. The phone must be 11 digits starting with 1. If applyMember refuses, the
     * dialog stays open with no error shown.
     */
    public static void onMemberLoggedIn(MainActivity activity, JSONObject object, MemberLoginDialog dialog) {
        if (!activity.isDestroyed() && dialog.isShowing()) {
            if (object != null && object.optString("phone").matches("1\\d{10}")) {
                if (activity.applyMember(object)) {
                    activity.clearDraft();
                    dialog.dismiss();
                    activity.productView = "products";
                    activity.showToast("\u987e\u5ba2\u767b\u5f55\u6210\u529f\uff0c\u672c\u5355\u5df2\u5e94\u7528\u4f1a\u5458\u6743\u76ca");
                    activity.refreshPricing();
                    // On the sale page with items in the cart, the page is not rebuilt here; only
                    // refreshPricing runs.
                    if (activity.cartItems.isEmpty() || !"sale".equals(activity.activeTab)) {
                        activity.switchTab(activity.activeTab);
                    }
                }
            } else {
                dialog.showError("\u987e\u5ba2\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5");
            }
        }
    }

    /**
     * s must not be null. It must be an ISO-8601 instant with Z or an offset, and any parse
     * failure returns the fallback. The output uses the device's default time zone.
     */
    public static String formatDateTime(String s, String fallback) {
        if (s.isEmpty()) {
            return fallback;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date.from(Instant.parse(s)));
        } catch (Exception e) {
            return fallback;
        }
    }

    // True when the second date lies 0 to 364 days after the first.
    public static boolean isWithinYear(String s, String s1) {
        boolean within = false;
        // Unparseable or null input is caught and yields false, not an exception.
        try {
            long between = ChronoUnit.DAYS.between(LocalDate.parse(s), LocalDate.parse(s1));
            if (between >= 0L && between < 365) {
                within = true;
            }
        } catch (RuntimeException e) {}
        return within;
    }

    /**
     * Example: 1999 gives "19.99" and -5 gives "-0.05".
     */
    public static String formatCents(long cents) {
        return String.format(Locale.CHINA, "%.2f", Double.valueOf(cents / 100.0));
    }

    public static LinearLayout.LayoutParams createFullWidthParams() {
        // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    public static String formatMegabytes(long bytes) {
        // Divides by 1024 * 1024, so 1572864 bytes gives "1.5".
        return String.format(Locale.CHINA, "%.1f", Double.valueOf(bytes / 1.048576E06));
    }

    /**
     * The unified "auto" code wins whenever it is enabled. A single channel opens directly without
     * a chooser. With no channel, the session and channel are cleared so no stale collection
     * remains.
     */
    public final void showCollectionCodeChooser() {
        if (hasPaymentCapability("auto", "merchant_qr")) {
            startMerchantQrPayment("auto");
            return;
        }
        ArrayList list = new ArrayList<>();
        ArrayList labels = new ArrayList<>();
        if (hasPaymentCapability("wechat", "merchant_qr")) {
            list.add("wechat");
            labels.add("\u5fae\u4fe1\u6536\u6b3e\u7801 \u00b7 \u4ec5\u5fae\u4fe1\u53ef\u626b");
        }
        if (hasPaymentCapability("alipay", "merchant_qr")) {
            list.add("alipay");
            labels.add("\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801 \u00b7 \u4ec5\u652f\u4ed8\u5b9d\u53ef\u626b");
        }
        if (list.isEmpty()) {
            collectionSession = null;
            collectionChannel = "";
            showToast("\u6536\u6b3e\u7801\u5c1a\u672a\u5f00\u901a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
            return;
        }
        if (list.size() == 1) {
            startMerchantQrPayment((String) list.get(0));
            return;
        }
        new FontDialogBuilder(this).setTitle("\u9009\u62e9\u6536\u6b3e\u7801\uff08\u7edf\u4e00\u7801\u5c1a\u672a\u5f00\u901a\uff09")
                .setItems((CharSequence[]) labels.toArray(new String[0]), new DialogClickHandler(this, list, 1))
                .setNegativeButton("\u53d6\u6d88", new DialogClickListener(this, 8))
                .setOnCancelListener(new CancelListener(this, 2)).show();
    }

    /**
     * With a member, shows benefits and an exit button; without one, shows a login button and a
     * hint.
     */
    public final LinearLayout createMemberBar() {
        LinearLayout layout = createColumn(0);
        layout.setPadding(dpToPx(10), dpToPx(9), dpToPx(10), dpToPx(9));
        layout.setBackground(createBadgeDrawable(Color.rgb(249, 240, 235), 8, 0, COLOR_DIVIDER));
        if (currentMember != null) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(0);
            row.setGravity(16);
            View view = createLabel(currentMember.optString("name") + " \u00b7 " + currentMember.optString("level") + "\n\u4f59\u989d \u00a5"
                    + formatMoney(currentMember.optDouble("balance")) + " \u00b7 " + currentMember.optInt("points")
                    + " \u79ef\u5206\n\u5269\u4f59\u4f18\u60e0\u5238 " + currentMember.optInt("couponCount") + " \u5f20", 12, COLOR_TEXT,
                    true);
            view.setTag("pos-member-benefits");
            // Width 0 with weight 1 lets the benefits text take all space the countdown and button
            // leave.
            row.addView(view, new LinearLayout.LayoutParams(0, -2, 1.0F));
            // A negative countdown hides the countdown label.
            if (countdownSeconds >= 0) {
                View countdownView = createLabel(countdownSeconds + "s", 11, COLOR_ERROR, true);
                countdownView.setTag("member-countdown");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                setMarginsDp(params, 0, 0, 8, 0);
                row.addView(countdownView, params);
            }
            row.addView(createSmallButton("\u9000\u51fa\u4f1a\u5458", false, new ActivityActionTask(this, 0)));
            layout.addView(row);
            return layout;
        }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        row.addView(createActionButton("\u767b\u5f55\u987e\u5ba2", false, new MainActionTask(this, 22)),
                new LinearLayout.LayoutParams(0, dpToPx(48), 1.0F));
        layout.addView(row);
        layout.addView(createLabel("\u767b\u5f55\u4f1a\u5458\u540e\u53ef\u4f7f\u7528\u4f1a\u5458\u6298\u6263\u3001\u9009\u62e9\u4f18\u60e0\u5238\uff0c\u5e76\u6838\u5bf9\u4f59\u989d\u4e0e\u79ef\u5206",
                12, COLOR_MUTED, false));
        return layout;
    }

    /**
     * Refused while a collection is pending, so the member cannot change mid-payment. On success
     * the coupon choice resets to automatic and the quote is marked stale; the caller must refresh
     * it.
     */
    public final boolean applyMember(JSONObject object) {
        if (isBusy()) {
            showToast("\u8bf7\u5148\u6838\u5bf9\u672c\u6b21\u6536\u6b3e\u7ed3\u679c\uff0c\u518d\u5207\u6362\u4f1a\u5458");
            return false;
        }
        currentMember = object;
        selectedCouponId = "";
        couponMode = "auto";
        quoteStale = true;
        return true;
    }

    public final void clearCollectionRecovery() {
        // commit() writes synchronously, so the recovery record is gone before the in-memory
        // fields are reset.
        getSharedPreferences("pos-collection-recovery", 0).edit().remove(recoveryKey()).commit();
        collectionOrderId = "";
        collectionPaid = false;
        collectionChecking = false;
        collectionChannel = "";
    }

    public final LinearLayout createStatCard(String label, String value) {
        LinearLayout layout = createColumn(17);
        layout.setGravity(17);
        layout.setBackground(createBadgeDrawable(Color.rgb(249, 246, 239), 14, 0, COLOR_DIVIDER));
        layout.addView(createLabel(label, 12, COLOR_MUTED, false));
        layout.addView(createLabel(value, 22, COLOR_GREEN, true));
        return layout;
    }

    public final void showOfflineScreen(String message) {
        rootLayout.removeAllViews();
        LinearLayout layout = createColumn(17);
        layout.setGravity(17);
        // -1 is opaque white, drawn on the danger-coloured badge.
        TextView icon = createLabel("!", 36, -1, true);
        icon.setGravity(17);
        int danger = COLOR_ERROR;
        icon.setBackground(createBadgeDrawable(danger, 26, 0, danger));
        int iconWidth = dpToPx(72);
        int iconHeight = dpToPx(72);
        layout.addView(icon, new LinearLayout.LayoutParams(iconWidth, iconHeight));
        TextView title = createLabel("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u6536\u94f6\u670d\u52a1", 24, COLOR_TEXT, true);
        title.setGravity(17);
        LinearLayout.LayoutParams titleParams = createFullWidthParams();
        setMarginsDp(titleParams, 0, 18, 0, 0);
        layout.addView(title, titleParams);
        int muted = COLOR_MUTED;
        TextView detail = createLabel(message, 15, muted, false);
        detail.setGravity(17);
        detail.setMaxWidth(dpToPx(560));
        LinearLayout.LayoutParams detailParams = createFullWidthParams();
        setMarginsDp(detailParams, 0, 10, 0, 20);
        layout.addView(detail, detailParams);
        Button button = createActionButton("\u91cd\u65b0\u8fde\u63a5", true, new MainActionRunner(this, 15));
        int buttonWidth = dpToPx(220);
        int buttonHeight = dpToPx(54);
        layout.addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        TextView note = createLabel("\u4e3a\u907f\u514d\u5e93\u5b58\u548c\u8d26\u52a1\u51b2\u7a81\uff0c\u79bb\u7ebf\u65f6\u7981\u6b62\u6536\u6b3e\uff1b\u5df2\u9009\u5546\u54c1\u4e0d\u4f1a\u4ea7\u751f\u8ba2\u5355\u3002",
                12, muted, false);
        note.setGravity(17);
        LinearLayout.LayoutParams noteParams = createFullWidthParams();
        setMarginsDp(noteParams, 0, 18, 0, 0);
        layout.addView(note, noteParams);
        rootLayout.addView(layout, new LinearLayout.LayoutParams(-1, -1));
    }

    // Session expired: stop order sync, drop cached state and fall back to the login state.
    public final void handleAuthRequired() {
        ResidentMode.stopResident(this, "auth_required", "\u63a5\u5355\u6682\u505c\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
        // Order sync flags and the poll state are reset before anything is torn down. lastSeenId
        // -1 means the next sync starts with no order treated as already seen.
        pendingOrders = new JSONArray();
        orderSyncReady = false;
        orderSyncRunning = false;
        FreshnessWindow pollState = this.freshness;
        pollState.active = false;
        pollState.startMs = 0L;
        pollState.offsetMs = 0L;
        pollState.durationMs = -1L;
        orderAlertPending = false;
        Dialog dialog = newOrderDialog;
        if (dialog != null) {
            dialog.dismiss();
            // Cleared after dismissing so later checks do not find a dead dialog.
            newOrderDialog = null;
        }
        stopOrderAlert();
        orderSyncStatus = "\u6765\u5355\u540c\u6b65\uff1a\u672a\u767b\u5f55";
        orderSyncAt = 0L;
        stopOrderSync();
        updateResidentService(true);
        cartItems.clear();
        currentMember = null;
        checkoutQuote = null;
        clearDraft();
        // The old feed is closed before a fresh one replaces it, so two feeds are never live at
        // once.
        FieldRegistry feed = inventorySync;
        if (feed != null) {
            feed.close();
        }
        productCache.clear();
        stockCache.clear();
        stockBadgeViews.clear();
        inventorySync = new FieldRegistry(new PosResponseHandler(this, 16), new MainScheduler(this));
        showStaffPinPad();
        // The stored session and the client token are cleared only after the login state has been
        // rendered.
        encryptedPrefs.prefs.edit().remove("session").apply();
        apiClient.setToken("");
        currentEmployee = null;
    }

    public final void showDeliveryDialog() {
        // Delivery arrangement needs a completed order sync first.
        if (!orderSyncReady) {
            showToast("\u8bf7\u5148\u540c\u6b65\u6765\u5355\uff0c\u786e\u8ba4\u914d\u5957\u670d\u52a1\u5df2\u652f\u6301\u914d\u9001\u5b89\u6392");
            return;
        }
        Dialog existing = this.deliveryDialog;
        // A second call while the dialog is showing does nothing, so its content is not rebuilt
        // under the user.
        if (existing != null && existing.isShowing()) {
            return;
        }
        deliveryList = createColumn(0);
        deliveryList.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(12));
        ScrollView view = new ScrollView(this);
        view.addView(deliveryList);
        this.deliveryDialog = new FontDialogBuilder(this).setTitle("\u914d\u9001\u8ba2\u5355 \u00b7 \u8bf7\u9009\u62e9\u5b89\u6392").setView(view)
                .setNegativeButton("\u7a0d\u540e\u5904\u7406", null).create();
        this.deliveryDialog.setOnDismissListener(new DismissClearListener(this, 1));
        // Rendered before show() so the list is present at first layout.
        renderDeliveryList();
        this.deliveryDialog.show();
        // Sized after show(), when the window exists. Each side is capped by the screen minus a
        // margin. Example at density 2 on a 1280 px wide screen: min(1520, 1280 - 80) = 1200 px.
        if (this.deliveryDialog.getWindow() != null) {
            this.deliveryDialog.getWindow()
                    .setLayout(Math.min(dpToPx(760), getResources().getDisplayMetrics().widthPixels - dpToPx(40)),
                    Math.min(dpToPx(660), getResources().getDisplayMetrics().heightPixels - dpToPx(60)));
        }
    }

    public final void hideKeyboard() {
        View view = searchInput;
        if (view != null && view.hasFocus()) {
            // Focus moves to the holder first so it does not jump to another input. clearFocus
            // runs only if the field still holds focus.
            View holder = focusHolder;
            if (holder != null) {
                holder.requestFocus();
            }
            if (view.hasFocus()) {
                view.clearFocus();
            }
            InputMethodManager inputManager = getSystemService(InputMethodManager.class);
            if (inputManager != null) {
                // Uses the search field's window token, which stays valid after focus has moved.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    // Only 15s and 30s are accepted; anything else falls back to 5s.
    public final long getOrderAlertInterval() {
        // Values are milliseconds; an unset key also ends up at 5000.
        long interval = getSharedPreferences("pos-resource-policy", 0).getLong("orderAlertInterval", 5000L);
        return interval == 15000L || interval == 30000L ? interval : 5000L;
    }

    public final void showBatchDialog(String skuId) {
        Dialog existing = this.batchDialog;
        if (existing != null && existing.isShowing()) {
            // The same SKU's dialog already showing is kept. A different SKU's dialog is dismissed
            // and replaced.
            if (skuId.equals(currentSkuId)) {
                return;
            }
            this.batchDialog.dismiss();
        }
        currentSkuId = skuId;
        batchContent = createColumn(0);
        batchContent.setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(16));
        ScrollView view = new ScrollView(this);
        view.addView(batchContent);
        // A null result, i.e. an unknown SKU, falls back to a generic title. Otherwise index 0 is
        // the product and index 1 is the SKU.
        JSONObject[] objects = findEnabledSku(skuId);
        String title = objects == null ? "\u4fdd\u8d28\u671f\u6279\u6b21\u4e0e\u6d88\u8017"
                : objects[0].optString("name") + " \u00b7 " + objects[1].optString("name")
                + " \u00b7 \u6709\u6548\u671f";
        AlertDialog dialog = new FontDialogBuilder(this).setTitle(title).setView(view).setNegativeButton("\u5173\u95ed", null)
                .setNeutralButton("\u5237\u65b0", null).create();
        // Stored before the listeners and renderShelfLifeBatches run, since they work on this field
        // and batchContent.
        this.batchDialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 1));
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 1));
        renderShelfLifeBatches();
        dialog.show();
        // Loading starts after show(), so the dialog appears first and fills in when the load
        // returns.
        loadInventoryExpiry(true);
    }

    public final void logoutMember() {
        // Refused while a collection is pending, for the same reason as applyMember.
        if (isBusy()) {
            showToast("\u8bf7\u5148\u6838\u5bf9\u672c\u6b21\u6536\u6b3e\u7ed3\u679c\uff0c\u518d\u9000\u51fa\u4f1a\u5458");
            return;
        }
        selectedCouponId = "";
        couponMode = "auto";
        quoteStale = true;
        // The quote is reset while the member is still set, and the checkout is refreshed only
        // after the member is cleared.
        clearDraft();
        currentMember = null;
        refreshPricing();
        // With items in the cart, refreshPricing alone updates the screen.
        if (cartItems.isEmpty()) {
            switchTab(activeTab);
        }
    }

    public final RadioButton createRadioButton(String text) {
        RadioButton button = new RadioButton(this);
        // A generated unique id lets a RadioGroup track which button is checked.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(14.0F);
        button.setTextColor(COLOR_TEXT);
        // A 48 dp minimum keeps the touch target large enough to tap.
        button.setMinHeight(dpToPx(48));
        button.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        button.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 12, 1, COLOR_DIVIDER));
        FontManager.applyTypeface(button);
        UiStyle.setRoundedRipple(button, 12);
        return button;
    }

    public final void showLoadingScreen(String message) {
        rootLayout.removeAllViews();
        LinearLayout layout = createColumn(17);
        layout.setGravity(17);
        ProgressBar bar = new ProgressBar(this);
        int barWidth = dpToPx(56);
        int barHeight = dpToPx(56);
        layout.addView(bar, new LinearLayout.LayoutParams(barWidth, barHeight));
        TextView title = createLabel(message, 18, COLOR_TEXT, true);
        title.setGravity(17);
        LinearLayout.LayoutParams titleParams = createFullWidthParams();
        setMarginsDp(titleParams, 0, 18, 0, 0);
        layout.addView(title, titleParams);
        TextView note = createLabel("\u672c\u5730\u539f\u751f\u754c\u9762 \u00b7 \u4ec5\u901a\u8fc7\u52a0\u5bc6\u63a5\u53e3\u540c\u6b65\u6570\u636e",
                13, COLOR_MUTED, false);
        note.setGravity(17);
        LinearLayout.LayoutParams noteParams = createFullWidthParams();
        setMarginsDp(noteParams, 0, 8, 0, 0);
        layout.addView(note, noteParams);
        rootLayout.addView(layout, new LinearLayout.LayoutParams(-1, -1));
    }

    // The device was unbound from the merchant: stop order taking and drop the binding.
    public final void handleDeviceUnbound() {
        ResidentMode.stopResident(this, "auth_required", "\u8bbe\u5907\u5df2\u89e3\u7ed1\uff0c\u63a5\u5355\u5df2\u505c\u6b62");
        SoundPlayer2 player = this.paymentSession;
        if (player != null) {
            player.stopWithMessage("");
        }
        stopOrderSync();
        updateResidentService(true);
        encryptedPrefs.prefs.edit().remove("merchant_binding").apply();
        apiClient.setStoreId("");
        deviceInfo = null;
        showDeviceBinding();
    }

    public final String getPageTitle() {
        String page = activeTab;
        // activeTab must not be null: this call throws before the switch is reached.
        page.getClass();
        String title;
        switch (page) {
            case "inventory":
                title = "SKU \u5b9e\u65f6\u5e93\u5b58";
                break;
            case "advice":
                title = "\u667a\u80fd\u8865\u8d27\u5efa\u8bae";
                break;
            case "products-report":
                title = "\u5546\u54c1\u7ecf\u8425\u5206\u6790";
                break;
            case "orders":
                title = "\u5168\u90e8\u8ba2\u5355";
                break;
            case "report":
                title = "\u4eca\u65e5\u8d26\u52a1";
                break;
            case "members":
                title = "\u4f1a\u5458\u670d\u52a1";
                break;
            case "settings":
                title = "\u6536\u94f6\u8bbe\u7f6e";
                break;
            case "attendance":
                title = "\u5458\u5de5\u6253\u5361";
                break;
            default:
                // Any page not listed, including the sale page, gets the store name title.
                title = getStoreName().concat(" \u00b7 \u95e8\u5e97\u6536\u94f6");
                break;
        }
        return title;
    }
}
