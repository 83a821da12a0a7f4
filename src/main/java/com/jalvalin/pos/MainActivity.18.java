package com.jalvalin.pos;

import app.pos.ChoiceDialogListener;
import app.pos.CouponVerifyPanel;
import app.pos.FontDialogBuilder;
import app.pos.OrderRecord;
import app.pos.FieldRegistry;
import app.pos.OrderCache;
import app.pos.OrderReportCache;
import app.pos.OrderSyncCallback2;
import app.pos.ResponseCallback;
import app.pos.ProductAnalysisStore;
import app.pos.ApiClient;
import app.pos.SortedItems;
import app.pos.SettingsLayout;
import app.pos.SalesAnalysisCallback;
import app.pos.UiStyle;
import app.pos.AnalysisCallback;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public final void requestReplenishment() {
        FieldRegistry li = inventorySync;
        // The replenishment advice is blocked while inventory has unsynced changes. In that case
        // the inventory tab is shown instead.
        if (li == null || !li.hasUnsynced()) {
            loadSkuSales(true, false);
        } else {
            hideKeyboard();
            switchTab("inventory");
            showToast("\u8bf7\u5148\u5b8c\u6210\u5e93\u5b58\u540c\u6b65\uff0c\u518d\u751f\u6210\u8865\u8d27\u5efa\u8bae\u3002");
        }
    }

    public final void showOrderFilterDialog(boolean byStatus) {
        // A LinkedHashSet drops duplicates and keeps first-seen order, so the options follow the
        // order of the orders.
        Set hashSet = new LinkedHashSet();
        if (this.showingHistory) {
            Iterator it = this.historyOrders.iterator();
            while (it.hasNext()) {
                OrderRecord l = (OrderRecord) it.next();
                // An empty channel falls back to source, the same rule as the cached branch below.
                hashSet.add(byStatus ? l.status : (!l.channel.isEmpty() ? l.channel : l.source));
            }
        } else {
            SortedItems cache = this.orderCache.currentItems();
            Set cached;
            if (byStatus) {
                Set statuses = new LinkedHashSet();
                for (OrderRecord ue : (List<OrderRecord>) cache.items) {
                    statuses.add(ue.status);
                }
                cached = Collections.unmodifiableSet(statuses);
            } else {
                Set channels = new LinkedHashSet();
                for (OrderRecord ue : (List<OrderRecord>) cache.items) {
                    String str3 = ue.channel;
                    if (str3.isEmpty()) {
                        str3 = ue.source;
                    }
                    channels.add(str3);
                }
                cached = Collections.unmodifiableSet(channels);
            }
            hashSet.addAll(cached);
        }
        ArrayList arrayList = new ArrayList();
        // "all" sits at index 0 so the display labels and the value list passed to the listener
        // line up index for index.
        arrayList.add("all");
        arrayList.addAll(hashSet);
        CharSequence[] ka = new CharSequence[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            ka[i] = i == 0 ? "\u5168\u90e8" : (byStatus ? orderStatusLabel((String) arrayList.get(i)) : PosHelper.resolvePlatform((String) arrayList.get(i), "").label);
        }
        new FontDialogBuilder(this).setTitle(byStatus ? "\u7b5b\u9009\u8ba2\u5355\u72b6\u6001" : "\u7b5b\u9009\u8ba2\u5355\u6765\u6e90")
                .setItems(ka, new ChoiceDialogListener(1, this, arrayList, byStatus)).setNegativeButton("\u53d6\u6d88", null).show();
    }

    public final String buildCacheKey() {
        // The key combines server address, merchant code and device id. Changing any of them gives
        // a different key, so cached data from another scope is not resumed.
        String str = (this.deviceInfo != null ? this.deviceInfo.optString("merchantCode") + "|" + this.deviceInfo.optString("deviceId") : "");
        return this.apiClient.baseUrl + "|" + str;
    }

    public final void loadReportFeed() {
        // A positive preset re-anchors the range to today in the Shanghai zone. With 0, the custom
        // reportStartDate/reportEndDate is kept.
        if (this.reportPage > 0) {
            LocalDate today = LocalDate.now(OrderReportCache.SHANGHAI_ZONE);
            this.reportEndDate = today.toString();
            this.reportStartDate = today.minusDays((long) (this.reportPage - 1)).toString();
        }
        // If either end is empty, the range falls back to today only.
        if (this.reportStartDate.isEmpty() || this.reportEndDate.isEmpty()) {
            String todayStr = LocalDate.now(OrderReportCache.SHANGHAI_ZONE).toString();
            this.reportStartDate = todayStr;
            this.reportEndDate = todayStr;
        }
        this.contentFrame.removeAllViews();
        this.contentFrame.addView(createLoadingView("\u6b63\u5728\u540c\u6b65\u9500\u552e\u660e\u7ec6\uff0c\u672c\u673a\u8ba1\u7b97\u8d26\u52a1\u4e0e\u56fe\u8868\u2026"));
        // The sequence number is bumped before the request and passed to both callbacks, so each
        // response carries the number of the request that started it.
        long nextRequestSeq = this.reportRequestSeq + 1L;
        this.reportRequestSeq = nextRequestSeq;
        String str = buildCacheKey();
        String str4 = this.reportEndDate;
        // The fetch window is sized by reportMaxDays, not by the displayed range, so it can be wider
        // than reportStartDate..reportEndDate. With reportMaxDays 30, it starts 29 days before reportEndDate and
        // covers 30 days inclusive.
        String slice = LocalDate.parse(str4).minusDays((long) (this.reportMaxDays - 1)).toString();
        OrderReportCache os = this.orderReportCache;
        // Resume from the stored cursor only when the cached scope matches.
        String str5 = "";
        // Scope means the same server/merchant/device key and the same fetch window. Any mismatch
        // restarts the feed with an empty cursor.
        if (os.cacheKey.equals(str) && os.startDate.equals(slice) && os.endDate.equals(str4)) {
            str5 = this.orderReportCache.cursor;
        }
        this.apiClient.get("/api/pos/report-feed?startDate=" + urlEncode(slice) + "&endDate=" + urlEncode(str4) + "&cursor=" + urlEncode(str5),
                newRequestCallback(new OrderSyncCallback2(this, nextRequestSeq, str, slice, str4), new ResponseCallback(this, nextRequestSeq, 0)));
    }

    public final void setDateRange(int days) {
        this.reportPage = days;
        LocalDate today = LocalDate.now(OrderReportCache.SHANGHAI_ZONE);
        this.reportEndDate = today.toString();
        this.reportStartDate = today.minusDays((long) (days - 1)).toString();
        this.reportChannel = "all";
        this.reportSource = "all";
        // reportMaxDays only grows here, so narrowing the preset keeps the wider fetch window, and
        // the cache can still cover the shorter range.
        this.reportMaxDays = Math.max(this.reportMaxDays, days);
        String cacheKey = buildCacheKey();
        String start = this.reportStartDate;
        String end = this.reportEndDate;
        // If the stored report already covers this scope and range, it is rendered without a
        // network request.
        if (this.orderReportCache.covers(cacheKey, start, end)) {
            renderReport();
        } else {
            loadReportFeed();
        }
    }

    public final LinearLayout createLoadingView(String msg) {
        LinearLayout ll = createColumn(17);
        // 17 is Gravity.CENTER, so the spinner and message are centered both ways.
        ll.setGravity(17);
        ProgressBar progress = new ProgressBar(this);
        // The spinner is a fixed 48dp square.
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        ll.addView(progress, layoutParams);
        ll.addView(createLabel(msg, 14, COLOR_MUTED, false));
        return ll;
    }

    public final void loadSkuSales(boolean forReplenishment, boolean force) {
        String purpose = forReplenishment ? "replenishment" : "analysis";
        String type = forReplenishment ? "advice" : "products-report";
        String cacheKey = buildCacheKey();
        ProductAnalysisStore snapshot = forReplenishment ? salesAnalysis : productAnalysis;
        String to = LocalDate.now(OrderReportCache.SHANGHAI_ZONE).toString();
        // With analysisDays 7, fromDate is today minus 6, which is 7 days inclusive.
        String fromDate = LocalDate.parse(to).minusDays((long) (analysisDays - 1)).toString();
        long session = sessionSeq;
        long requestSeq;
        if (forReplenishment) {
            requestSeq = replenishmentRequestSeq + 1L;
            replenishmentRequestSeq = requestSeq;
        } else {
            requestSeq = analysisRequestSeq + 1L;
            analysisRequestSeq = requestSeq;
        }
        long version;
        // The version is read under the store's lock and handed to the success callback together
        // with the cursor used.
        synchronized (snapshot) {
            version = snapshot.version;
        }
        // Resume from the stored cursor only when the cached scope matches and no reload is forced.
        String cursor = "";
        if (!force) {
            // For replenishment, only the end date is compared with today. Cache key, start date
            // and purpose are not checked for that mode.
            boolean cached = forReplenishment
                    ? snapshot.currentScope().endDate.equals(to)
                    : snapshot.matchesScope(cacheKey, fromDate, to, purpose);
            if (cached) {
                synchronized (snapshot) {
                    cursor = (String) snapshot.cursor;
                }
            }
        }
        // Only the result for the chosen mode is cleared, which resets its paging or selection;
        // the other mode's result stays.
        if (forReplenishment) {
            analysisResult = null;
            selectedIndex = 0;
        } else {
            analysisData = null;
            currentPage = 0;
        }
        // The loading view replaces the content only when the matching tab is showing.
        if (type.equals(activeTab)) {
            contentFrame.removeAllViews();
            contentFrame.addView(createLoadingView(forReplenishment ? "\u6b63\u5728\u540c\u6b65\u9500\u91cf\u4e0e\u5e93\u5b58\uff0c\u5e73\u677f\u5c06\u8ba1\u7b97\u8865\u8d27\u5efa\u8bae\u2026" : "\u6b63\u5728\u540c\u6b65\u5546\u54c1\u9500\u91cf\u6458\u8981\u2026"));
        }
        // days is sent only for analysis. purpose and the ISO date are sent unencoded; only the
        // cursor is encoded.
        this.apiClient.get("/api/pos/sku-sales-feed?purpose=" + purpose + "&endDate=" + to + (forReplenishment ? "" : "&days=" + analysisDays) + "&cursor=" + urlEncode(cursor),
                newRequestCallback(new SalesAnalysisCallback(this, forReplenishment, session, requestSeq, cacheKey, purpose, snapshot, type, to, fromDate, version, cursor),
                        new AnalysisCallback(this, forReplenishment, session, requestSeq, cacheKey, snapshot, type)));
    }

    public final void showPurchaseFilterDialog(boolean isSource) {
        ArrayList optionValues = new ArrayList();
        // Index 0 is the "all" option, and its label is set separately in the loop below.
        optionValues.add("all");
        OrderReportCache os = this.orderReportCache;
        optionValues.addAll(isSource ? os.collectSources() : os.collectPaymentMethods());
        CharSequence[] displayValues = new CharSequence[optionValues.size()];
        for (int i = 0; i < optionValues.size(); i++) {
            if (i == 0) {
                displayValues[i] = "\u5168\u90e8";
            } else if (isSource) {
                displayValues[i] = PosHelper.resolvePlatform((String) optionValues.get(i), "").label;
            } else {
                displayValues[i] = paymentMethodLabel((String) optionValues.get(i));
            }
        }
        new FontDialogBuilder(this).setTitle(isSource ? "\u6309\u8ba2\u5355\u6765\u6e90\u7b5b\u9009" : "\u6309\u5305\u542b\u8be5\u652f\u4ed8\u65b9\u5f0f\u7684\u6574\u7b14\u8ba2\u5355\u7b5b\u9009").setItems(displayValues, new ChoiceDialogListener(0, this, optionValues, isSource)).setNegativeButton("\u53d6\u6d88", null).show();
    }

    public final void setMarginsDp(LinearLayout.LayoutParams params, int left, int top, int right, int bottom) {
        params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
    }
}
