package com.jalvalin.pos;

import app.pos.ActionRunnable;
import app.pos.ApiClient;
import app.pos.AppUpdater;
import app.pos.CouponVerifyPanel;
import app.pos.InputTextWatcher;
import app.pos.ListScrollListener;
import app.pos.MainAction;
import app.pos.MainActionTask;
import app.pos.MemberLoginDialog;
import app.pos.PaymentCallback2;
import app.pos.PollScheduler;
import app.pos.PosResponseHandler;
import app.pos.PosTaskRunnable;
import app.pos.ReceiptListAdapter;
import app.pos.SafeJsonObject;
import app.pos.SettingsLayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

/**
 * Single activity that hosts device binding, staff login and the tabbed cashier workspace. Its
 * public fields are shared state for the app.pos helpers.
 */
public final class MainActivity extends Activity {

    public final void showStaffPinPad() {
        // Staff login needs a bound device, so without deviceInfo the binding screen is shown
        // instead.
        if (deviceInfo == null) {
            showDeviceBinding();
            return;
        }
        rootLayout.removeAllViews();
        LinearLayout loginLayout = new LinearLayout(this);
        loginLayout.setOrientation(LinearLayout.HORIZONTAL);
        loginLayout.setPadding(dpToPx(56), dpToPx(42), dpToPx(56), dpToPx(42));
        loginLayout.setGravity(Gravity.CENTER);
        loginLayout.addView(buildStoreHeader(), new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout panel = createColumn(1);
        panel.setBackground(createBadgeDrawable(Color.WHITE, 24, 1, COLOR_DIVIDER));
        panel.setPadding(dpToPx(38), dpToPx(30), dpToPx(38), dpToPx(30));
        panel.addView(createLabel("员工登录", 25, COLOR_TEXT, true));
        // Falls back from shopName to merchantName, then to an empty string. An empty string
        // switches to the hint without a shop name.
        String shopName = deviceInfo == null ? "" : deviceInfo.optString("shopName", deviceInfo.optString("merchantName", ""));
        String hint = shopName.isEmpty()
            ? "输入 4 位员工码，输满后自动进入"
            : "商家 " + shopName + " · 输入 4 位员工码后自动进入";
        TextView hintLabel = createLabel(hint, 13, COLOR_MUTED, false);
        LinearLayout.LayoutParams hintLayoutParams = createFullWidthParams();
        setMarginsDp(hintLayoutParams, 0, 7, 0, 16);
        panel.addView(hintLabel, hintLayoutParams);

        // Builds four slots, filled for each digit already in cashierCode. For example, two digits
        // give "●  ●  ○  ○", with no trailing gap after the fourth slot.
        StringBuilder displayText = new StringBuilder();
        for (int index = 0; index < 4; index++) {
            displayText.append(index < cashierCode.length() ? "●" : "○").append(index == 3 ? "" : "  ");
        }
        TextView codeView = createLabel(displayText.toString(), 30, COLOR_GREEN, true);
        codeView.setGravity(Gravity.CENTER);
        codeView.setLetterSpacing(0.25f);
        panel.addView(codeView, new LinearLayout.LayoutParams(-1, dpToPx(48)));

        GridLayout keypad = new GridLayout(this);
        keypad.setColumnCount(3);
        keypad.setRowCount(4);
        // Order matters: with 3 columns this lays out 1-9 in rows, then clear, 0 and backspace on
        // the bottom row.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清除", "0", "退格"};
        for (String key : keys) {
            Button btn = createActionButton(key, false, new ActionRunnable(this, key, 2));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dpToPx(98);
            params.height = dpToPx(58);
            params.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            keypad.addView(btn, params);
        }
        panel.addView(keypad);

        TextView serverLabel = createLabel("安全连接 · " + apiClient.baseUrl.replace("https://", ""), 11, COLOR_MUTED, false);
        serverLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams serverLayoutParams = createFullWidthParams();
        setMarginsDp(serverLayoutParams, 0, 14, 0, 0);
        panel.addView(serverLabel, serverLayoutParams);

        loginLayout.addView(panel, new LinearLayout.LayoutParams(dpToPx(410), -1));
        rootLayout.addView(loginLayout, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void clearViewRefs() {
        // Drops references to views that are being removed, so later updates do not write into
        // detached views.
        amountText = null;
        changeLabel = null;
        hintText = null;
        confirmButton = null;
        progressBar = null;
        footerText = null;
        statusText = null;
        actionButton = null;
        detailLabel = null;
        summaryLabel = null;
        actionButton2 = null;
        retryButton = null;
        modeGroup = null;
        noteLabel = null;
    }

    public final boolean isBusy() {
        // True while any payment, collection, pending payment intent or analysis is in progress.
        return paymentPending || collectionPending || pendingPaymentIntent != null || analysisRunning;
    }

    public final void showDeviceBinding() {
        // Dialogs and collection recovery are cleared before the screen is replaced, so nothing
        // from the previous session keeps running on top of it.
        closeDialogs();
        clearCollectionRecovery();
        rootLayout.removeAllViews();
        LinearLayout bindingLayout = new LinearLayout(this);
        bindingLayout.setOrientation(LinearLayout.HORIZONTAL);
        bindingLayout.setPadding(dpToPx(56), dpToPx(42), dpToPx(56), dpToPx(42));
        bindingLayout.setGravity(Gravity.CENTER);
        bindingLayout.addView(buildStoreHeader(), new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout card = createColumn(1);
        card.setBackground(createBadgeDrawable(Color.WHITE, 24, 1, COLOR_DIVIDER));
        card.setPadding(dpToPx(38), dpToPx(30), dpToPx(38), dpToPx(30));
        card.addView(createLabel("绑定收银设备", 25, COLOR_TEXT, true));
        TextView bindHint = createLabel("在商家后台创建本设备并获取一次性6位设备码。绑定后只需员工登录码，无需输入商家手机号或密码。", 13, COLOR_MUTED, false);
        LinearLayout.LayoutParams bindHintParams = createFullWidthParams();
        setMarginsDp(bindHintParams, 0, 7, 0, 16);
        card.addView(bindHint, bindHintParams);

        EditText codeInput = createInputField("6位设备码", InputType.TYPE_CLASS_NUMBER);
        // Limits entry to six characters to match the six-digit device code.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        LinearLayout.LayoutParams codeInputParams = createFullWidthParams();
        setMarginsDp(codeInputParams, 0, 0, 18, 0);
        card.addView(codeInput, codeInputParams);

        Button bindBtn = createActionButton("绑定此设备", true, new PosTaskRunnable(this, codeInput, 2));
        card.addView(bindBtn, new LinearLayout.LayoutParams(-1, dpToPx(50)));

        TextView serverLabel = createLabel("安全连接 · " + apiClient.baseUrl.replace("https://", ""), 11, COLOR_MUTED, false);
        serverLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams serverLayoutParams = createFullWidthParams();
        setMarginsDp(serverLayoutParams, 0, 14, 0, 0);
        card.addView(serverLabel, serverLayoutParams);

        bindingLayout.addView(card, new LinearLayout.LayoutParams(dpToPx(410), -1));
        rootLayout.addView(bindingLayout, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void dismissPendingDialog() {
        // The timeout callback is removed before dismissing, so it cannot fire for a dialog that
        // is already gone. Both steps tolerate nothing being shown.
        if (cancelTask != null) {
            mainHandler.removeCallbacks(cancelTask);
        }
        cancelTask = null;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public final boolean hasPaymentCapability(String method, String channel) {
        JSONObject capabilities;
        if (catalog == null) {
            capabilities = null;
        } else {
            capabilities = catalog.optJSONObject("capabilities");
        }

        JSONObject paymentCapabilities = capabilities == null ? null : capabilities.optJSONObject("posPayments");
        // Without a catalog, capabilities or posPayments block, every method counts as
        // unsupported.
        if (paymentCapabilities == null) {
            return false;
        }

        // Any channel other than "customer_scan" maps to MerchantQr. For example, method "m" with
        // channel "customer_scan" reads flag "mCustomerScan".
        String capKey = "customer_scan".equals(channel) ? "CustomerScan" : "MerchantQr";
        return paymentCapabilities.optBoolean(method + capKey, false);
    }

    public final void showSyncError(String tab, String message, Runnable retryAction) {
        // A late result for a tab that is no longer active is dropped. It must not overwrite the
        // current tab's content.
        if (contentFrame == null || !tab.equals(activeTab)) {
            return;
        }
        if ("orders".equals(tab)) {
            // The orders list and countdown views are about to be removed, so their references are
            // dropped with them.
            listContainer = null;
            countdownLabel = null;
        }
        contentFrame.removeAllViews();
        LinearLayout errorLayout = createColumn(0);
        errorLayout.addView(createButton(message == null ? "资料同步失败，请重试" : message));
        Button retryButton = createActionButton("重新同步", true, retryAction);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
        setMarginsDp(retryParams, 0, 12, 0, 0);
        errorLayout.addView(retryButton, retryParams);

        // The period buttons let the user reload the report over a different range even after a
        // failed sync.
        if ("products-report".equals(tab)) {
            int[] periodOptions = {7, 28, 90, 365};
            for (int days : periodOptions) {
                Button periodBtn = createActionButton("查看近 " + days + " 天", false, new MainAction(this, days, 1));
                LinearLayout.LayoutParams periodParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
                setMarginsDp(periodParams, 0, 8, 0, 0);
                errorLayout.addView(periodBtn, periodParams);
            }
        }
        contentFrame.addView(errorLayout, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void submitPayment() {
        // A zero total (endTime, which getAmountDue reads as cents) goes straight to payCash with
        // balancePin and skips channel selection. Any channel other than "cash" or "qr" falls
        // through to customer scan in "auto" mode.
        if (splitPayment().endTime == 0L) {
            payCash(balancePin);
        } else if ("cash".equals(paymentMethod)) {
            showCashConfirm();
        } else if ("qr".equals(paymentMethod)) {
            showCollectionCodeChooser();
        } else {
            startCustomerScanPayment("auto");
        }
    }

    public final void switchTab(String tab) {
        if ("inventory".equals(activeTab) && !tab.equals(activeTab)) {
            hideKeyboard();
        }
        // Only a real tab change bumps lastPollAt and clears the response cache and expanded ids.
        // Reselecting the current tab keeps them.
        if (!tab.equals(activeTab)) {
            lastPollAt++;
            responseCache.clear();
            expandedIds.clear();
        }
        // Filter and list containers are reset on every call, even when the tab is unchanged.
        filterBar = null;
        listContainer = null;
        activeTab = tab;
        updateRefreshButton();
        // With no content frame yet, only the tab state is recorded and nothing is drawn.
        if (contentFrame == null) {
            return;
        }
        if (headerTitle != null) {
            headerTitle.setText(getPageTitle());
        }

        for (Map.Entry entry : (Set<Map.Entry>) navButtons.entrySet()) {
            boolean active = ((String) entry.getKey()).equals(tab);
            ((Button) entry.getValue()).setTextColor(active ? COLOR_WARNING : COLOR_MUTED);
            ((Button) entry.getValue()).setCompoundDrawablesWithIntrinsicBounds(
                null,
                createIconDrawable((String) entry.getKey(), active ? COLOR_WARNING : COLOR_MUTED),
                null,
                null
            );
            // A background of 0 is fully transparent, so only the active tab gets a tint.
            int bgColor = active ? Color.rgb(250, 239, 235) : 0;
            ((Button) entry.getValue()).setBackground(createBadgeDrawable(bgColor, 10, 0, 0));
        }

        // An attached sale menu is reused instead of rebuilt.
        if ("sale".equals(tab) && menuContainer != null && menuContainer.getParent() == contentFrame) {
            renderSaleScreen(false);
            return;
        }
        // The inventory view is kept in contentLayout2 across tab switches and is not cleared in
        // the reset below. If it is already attached, returning here keeps its search text,
        // filters and scroll position.
        if ("inventory".equals(tab) && contentLayout2 != null && contentLayout2.getParent() == contentFrame) {
            return;
        }
        // Everything below rebuilds the content from scratch, so the cached views and per-tab
        // state are dropped first.
        contentFrame.removeAllViews();
        boxViews.clear();
        menuContainer = null;
        rootLayout2 = null;
        settings = null;
        token = null;
        deviceId = null;
        clearViewRefs();
        settingsLayout = null;
        contentLayout = null;
        contentScroll = null;
        // settingsTabs is refilled by the settings tab with section buttons keyed by section id.
        settingsTabs.clear();

        switch (tab) {
            case "inventory":
                if (contentLayout2 == null) {
                    contentLayout2 = createColumn(0);
                    // Making the container focusable and requesting focus keeps initial focus off
                    // the search field.
                    contentLayout2.setFocusableInTouchMode(true);
                    LinearLayout toolbar = new LinearLayout(this);
                    toolbar.setOrientation(LinearLayout.HORIZONTAL);
                    toolbar.setGravity(Gravity.CENTER_VERTICAL);
                    toolbar.addView(createLabel("数量离开输入框后保存；新增数量记新批次，按先到期先扣减估算", 13, COLOR_MUTED, false), new LinearLayout.LayoutParams(0, dpToPx(42), 1));
                    toolbar.addView(
                        createSmallButton("保质期与批次", false, new MainActionTask(this, 20)),
                        new LinearLayout.LayoutParams(dpToPx(130), dpToPx(48))
                    );
                    contentLayout2.addView(toolbar);

                    EditText searchInput = createInputField("搜索商品名、规格、条码或商品编码", InputType.TYPE_CLASS_TEXT);
                    searchInput.setSingleLine(true);
                    searchInput.setText(productKeyword);
                    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
                    setMarginsDp(searchParams, 0, 0, 0, 8);
                    contentLayout2.addView(searchInput, searchParams);

                    HorizontalScrollView filterScroll = new HorizontalScrollView(this);
                    filterScroll.setHorizontalScrollBarEnabled(false);
                    cartContainer = new LinearLayout(this);
                    filterScroll.addView(cartContainer);
                    contentLayout2.addView(filterScroll, new LinearLayout.LayoutParams(-1, dpToPx(48)));

                    orderList = new ListView(this);
                    orderList.setDivider(new ColorDrawable(0));
                    orderList.setDividerHeight(dpToPx(6));
                    orderList.setCacheColorHint(0);
                    orderList.setItemsCanFocus(true);
                    orderList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    receiptAdapter = new ReceiptListAdapter(this);
                    orderList.setAdapter(receiptAdapter);
                    orderList.setOnScrollListener(new ListScrollListener(this));
                    contentLayout2.addView(orderList, new LinearLayout.LayoutParams(-1, 0, 1));

                    contentFrame.addView(contentLayout2, new FrameLayout.LayoutParams(-1, -1));
                    contentLayout2.requestFocus();
                    rebuildShelves(true, null);
                    // The watcher is added last, after setText and the first rebuildShelves.
                    // Otherwise the prefilled search text would trigger it during construction.
                    searchInput.addTextChangedListener(new InputTextWatcher(this, 1));
                } else {
                    if (contentLayout2.getParent() != contentFrame) {
                        // A view that still has a parent cannot be added to another ViewGroup, so
                        // it is detached from its old parent first.
                        if (contentLayout2.getParent() instanceof ViewGroup) {
                            ((ViewGroup) contentLayout2.getParent()).removeView(contentLayout2);
                        }
                        contentFrame.removeAllViews();
                        contentFrame.addView(contentLayout2, new FrameLayout.LayoutParams(-1, -1));
                    }
                    // Passes true only when cartJson is no longer the same object as catalog. This
                    // is a reference comparison, not a content comparison.
                    rebuildShelves(cartJson != catalog, null);
                }
                break;
            case "advice":
                requestReplenishment();
                break;
            case "orders":
                loadOrderFeed(false);
                break;
            case "products-report":
                loadSkuSales(false, false);
                break;
            case "report":
                loadReportFeed();
                break;
            case "members":
                renderMemberPanel();
                break;
            case "settings":
                LinearLayout sidebar = createColumn(0);
                sidebar.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));
                String[][] sections = {
                    {"general", "通用与更新"},
                    {"business", "营业常驻"},
                    {"sound", "声音提醒"},
                    {"devices", "打印与设备"},
                    {"appearance", "界面字体"},
                    {"resources", "本机维护"}
                };
                for (String[] section : sections) {
                    Button sectionBtn = createActionButton(section[1], false, new PosTaskRunnable(this, section, 1));
                    // The tag "pos-settings-tab-" plus the section id identifies each section
                    // button.
                    sectionBtn.setTag("pos-settings-tab-" + section[0]);
                    sectionBtn.setTextSize(15);
                    sectionBtn.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(14));
                    sectionBtn.setMinWidth(0);
                    sectionBtn.setMinimumWidth(0);
                    sectionBtn.setMinHeight(dpToPx(56));
                    sectionBtn.setMinimumHeight(dpToPx(56));
                    settingsTabs.put(section[0], sectionBtn);
                    sidebar.addView(sectionBtn);
                }

                contentScroll = new ScrollView(this);
                contentScroll.setTag("pos-settings-detail");
                contentScroll.setFillViewport(true);
                contentLayout = createColumn(0);
                contentLayout.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(16));
                contentScroll.addView(contentLayout);

                settingsLayout = new SettingsLayout(this, sidebar, contentScroll);
                contentFrame.addView(settingsLayout, new LinearLayout.LayoutParams(-1, -1));
                showSettingsSection(settingsSection);
                // Check for updates at most once every 30 seconds
                if (System.currentTimeMillis() - appUpdater.lastCheckAt >= 30000L) {
                    appUpdater.checkForUpdate(false, true);
                }
                break;
            case "attendance":
                contentFrame.removeAllViews();
                LinearLayout attendanceLayout = new LinearLayout(this);
                attendanceLayout.setOrientation(LinearLayout.HORIZONTAL);
                attendanceLayout.setGravity(Gravity.CENTER);

                LinearLayout attendanceCard = createColumn(Gravity.CENTER);
                attendanceCard.setGravity(Gravity.CENTER);
                attendanceCard.setPadding(dpToPx(30), dpToPx(30), dpToPx(30), dpToPx(30));
                attendanceCard.setBackground(createBadgeDrawable(Color.WHITE, 20, 1, COLOR_DIVIDER));
                attendanceCard.addView(
                    createLabel(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()), 58, COLOR_GREEN, true)
                );
                attendanceCard.addView(
                    createLabel(new SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(new Date()), 15, COLOR_MUTED, false)
                );

                Button punchBtn = createActionButton("立即打卡", true, new MainActionTask(this, 17));
                LinearLayout.LayoutParams punchParams = new LinearLayout.LayoutParams(dpToPx(280), dpToPx(56));
                setMarginsDp(punchParams, 0, 22, 0, 0);
                attendanceCard.addView(punchBtn, punchParams);
                attendanceCard.addView(
                    createLabel("登录不会自动计入考勤\n当日最早记录为上班，最晚记录为下班\n凌晨 4 点前的打卡归属前一个工作日", 12, COLOR_MUTED, false)
                );
                attendanceLayout.addView(attendanceCard, new LinearLayout.LayoutParams(dpToPx(520), dpToPx(390)));
                contentFrame.addView(attendanceLayout, new LinearLayout.LayoutParams(-1, -1));
                break;
            // Unknown tab names fall back to the sale panel.
            default:
                renderSaleScreen(false);
        }
    }

    public final double getAmountDue() {
        if (pendingPaymentIntent != null) {
            return pendingPaymentIntent.optDouble("amount");
        }
        // Priority is pendingPaymentIntent, then requestParams, then the computed totals in cents.
        // For example, 1250 gives 12.5. optDouble without a fallback yields NaN when "amount" is
        // absent.
        return requestParams != null ? requestParams.optDouble("amount") : splitPayment().endTime / 100.0;
    }

    public final void pollPaymentStatus() {
        if (pendingPaymentIntent == null || collectionPending) {
            return;
        }
        // collectionPending is set before the request, so repeat calls return early while a status
        // poll is outstanding.
        collectionPending = true;
        // The id is captured now and handed to the callback, because pendingPaymentIntent may be
        // replaced or cleared before the response arrives.
        String expectedId = pendingPaymentIntent.optString("id");
        apiClient.request(
            "POST",
            "/api/pos/payment-intents/" + urlEncode(pendingPaymentIntent.optString("id")) + "/status",
            new SafeJsonObject(),
            newRequestCallback(
                new PaymentCallback2(this, expectedId, 3),
                new PosResponseHandler(this, 4)
            )
        );
    }
}
