package com.jalvalin.pos;

import app.pos.ActionRunnable;
import app.pos.ActionRunnable2;
import app.pos.ActionTask2;
import app.pos.ActivityTimerTask;
import app.pos.ApiClient;
import app.pos.ConsumerDispatcher;
import app.pos.DateFormats;
import app.pos.DeliveryPlanClickListener;
import app.pos.FontDialogBuilder;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.MainActionRunner;
import app.pos.OrderCache;
import app.pos.PaymentCallback;
import app.pos.PosPeripheralManager;
import app.pos.ProductAnalysisStore;
import app.pos.ProductRow;
import app.pos.ProductRow2;
import app.pos.ReceiptListAdapter;
import app.pos.ReceiptTemplateRequest;
import app.pos.ResidentMode;
import app.pos.ResponseCallback2;
import app.pos.SafeJsonObject;
import app.pos.StockSync;
import app.pos.UiStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Asks for confirmation before arranging delivery. Ignored while another delivery action is in
     * progress, so a second dialog cannot be stacked on a pending one.
     */
    public final void showDeliveryConfirm(JSONObject order, String mode, int leadMinutes) {
        if (deliveryBusy) {
            return;
        }
        String message = "订单 " + order.optString("orderNo") + "\n";
        if ("scheduled".equals(mode)) {
            // The dispatch time is the reserved delivery time minus the lead. For example,
            // reservedAt 12:00 with leadMinutes 60 gives 11:00. The 1000L factor makes the product
            // a long before it is subtracted from epoch milliseconds.
            long dispatchMillis = parseIsoToMillis(order.optString("reservedAt"))
                    - leadMinutes * 60 * 1000L;
            message += "将在 " + DateFormats.formatMinute(Instant.ofEpochMilli(dispatchMillis).toString())
                    + " 自动询价并呼叫闪送骑手。请在此时备好商品；这是派单时间，送达仍受骑手和路况影响。";
        } else if ("self".equals(mode)) {
            message += "由门店自行安排配送，不呼叫闪送骑手。";
        } else {
            message += "现在开始询价并呼叫闪送骑手，请确认商品可以取件。"
                    + "报价超过门店运费上限或提交失败时会停止并提醒。";
        }
        new FontDialogBuilder(this)
                .setTitle("确认配送安排")
                .setMessage(message)
                .setNegativeButton("返回", null)
                .setPositiveButton("确认安排", new DeliveryPlanClickListener(this, order, mode, leadMinutes))
                .show();
    }

    public final void refreshFontLabel() {
        if (fontStatusView == null || fontManager == null) return;
        String fontId = fontManager.selection.fontId;
        String fontName;
        // Unknown or missing font ids are shown as the system font.
        switch (fontId == null ? "" : fontId) {
            case "kingnam-maiyuan" -> fontName = "荆南麦圆";
            case "chill-round" -> fontName = "寒蝉半圆体";
            case "wenkai-gb" -> fontName = "霞鹜文楷 GB";
            default -> fontName = "系统字体";
        }
        fontStatusView.setText(fontManager.loading
                ? "当前配置：" + fontName + " · 字体加载中，暂用系统字体"
                : fontManager.loadFailed
                ? "当前配置：" + fontName + " · 加载失败，暂用系统字体，可重试"
                : "当前字体：" + fontName + " · 已应用");
    }

    public final void scheduleSync() {
        // The rechargeTask check keeps only one task posted. A second call before it clears does
        // nothing. An empty store name also blocks scheduling.
        if (!active || currentEmployee == null || !autoPrint || deviceInfo == null
                || stockSync.storeName.isEmpty() || rechargeTask != null) {
            return;
        }
        rechargeTask = new ActivityTimerTask(this, 6);
        mainHandler.post(rechargeTask);
    }

    public final void startMerchantQrPayment(String provider) {
        if (!hasPaymentCapability(provider, "merchant_qr")) {
            showToast(paymentMethodLabel(provider) + "动态订单码尚未开通");
            return;
        }
        // Capability is checked first, so an unavailable provider still gets its toast while a
        // payment is pending. After that, repeat taps are dropped until the current intent
        // settles.
        if (paymentPending || pendingPaymentIntent != null) {
            return;
        }
        SafeJsonObject request = buildCollectionRequest("");
        if (request == null) {
            return;
        }
        request.putObject("provider", provider);
        request.putObject("flow", "merchant_qr");
        balancePin = "";
        // Set before the request goes out so that a tap arriving before the response is rejected
        // by the check above.
        paymentPending = true;
        showCollectionConfirming("正在生成本单动态收款码…");
        apiClient.request("POST", "/api/pos/payment-intents", request, newRequestCallback(
                new ResponseCallback2(this, request, provider, 1),
                new PaymentCallback(this, request, 2)));
    }

    public final void rebuildShelves(boolean forceRebuild, JSONArray changedProducts) {
        if (receiptAdapter == null || catalog == null) return;
        // A full rebuild happens only when forced or when catalog is a different object from the
        // last one built. An in-place change to the same object falls through to the per-SKU
        // refresh below.
        if (forceRebuild || cartJson != catalog) {
            cartJson = catalog;
            ReceiptListAdapter adapter = receiptAdapter;
            adapter.items.clear();
            adapter.indexById.clear();
            adapter.sectionsByKey.clear();
            // Shelves come from inventoryShelves, falling back to categories, then to an empty
            // list.
            JSONArray shelves = adapter.activity.catalog == null ? null
                    : adapter.activity.catalog.optJSONArray("inventoryShelves");
            if (shelves == null) {
                shelves = adapter.activity.catalog == null ? null : adapter.activity.catalog.optJSONArray("categories");
            }
            if (shelves == null) shelves = new JSONArray();
            HashMap<String, HashSet<String>> sectionProducts = new HashMap<>();
            for (int i = 0; i < shelves.length(); i++) {
                JSONObject shelf = shelves.optJSONObject(i);
                if (shelf == null) continue;
                String shelfId = shelf.optString("id");
                // "all" and "unassigned" are reserved tab keys, so shelves using them, or with no
                // id, are skipped and cannot clash with the built-in tabs.
                if (shelfId.isEmpty() || "all".equals(shelfId) || "unassigned".equals(shelfId)) continue;
                adapter.sectionsByKey.put(shelfId, shelf.optString("name")
                        + (shelf.optBoolean("enabled", true) ? "" : "（停用货架）"));
                JSONArray productIds = shelf.optJSONArray("productIds");
                if (productIds != null) {
                    HashSet<String> ids = new HashSet<>();
                    for (int j = 0; j < productIds.length(); j++) ids.add(productIds.optString(j));
                    sectionProducts.put(shelfId, ids);
                }
            }
            adapter.sectionsByKey.put("unassigned", "未分配货架");
            JSONArray products = adapter.activity.catalog.optJSONArray("inventoryProducts");
            if (products == null) products = adapter.activity.catalog.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product == null || !product.optBoolean("enabled", true)) continue;
                HashSet<String> matchedSections = new HashSet<>();
                HashSet<String> explicitShelfIds = new HashSet<>();
                JSONArray productShelfIds = product.optJSONArray("shelfIds");
                for (int j = 0; productShelfIds != null && j < productShelfIds.length(); j++) {
                    explicitShelfIds.add(productShelfIds.optString(j));
                }
                String primarySection = "unassigned";
                // Shelf membership is decided in this order: the shelf's own productIds list if it
                // has one, otherwise the product's shelfIds, otherwise its categoryId. The primary
                // section is the first match in key order. A product with no match lands in
                // "unassigned".
                for (String sectionKey : (Set<String>) adapter.sectionsByKey.keySet()) {
                    if ("unassigned".equals(sectionKey)) continue;
                    HashSet<String> ids = sectionProducts.get(sectionKey);
                    boolean matched = ids != null ? ids.contains(product.optString("id"))
                            : productShelfIds != null ? explicitShelfIds.contains(sectionKey)
                            : sectionKey.equals(product.optString("categoryId"));
                    if (matched) {
                        matchedSections.add(sectionKey);
                        if ("unassigned".equals(primarySection)) primarySection = sectionKey;
                    }
                }
                if (matchedSections.isEmpty()) matchedSections.add("unassigned");
                JSONArray skus = product.optJSONArray("skus");
                // A product without SKUs still gets one row with a null SKU. That row is not added
                // to indexById, so it cannot be found or refreshed by SKU id.
                if (skus == null || skus.length() == 0) {
                    adapter.items.add(new ProductRow(product, null, primarySection, matchedSections));
                }
                for (int j = 0; skus != null && j < skus.length(); j++) {
                    JSONObject sku = skus.optJSONObject(j);
                    // SKU rows need a non-empty id because that id keys indexById. A repeated id
                    // replaces the earlier index entry, but both rows stay in items.
                    if (sku == null || !sku.optBoolean("enabled", true) || sku.optString("id").isEmpty()) continue;
                    ProductRow entry = new ProductRow(product, sku, primarySection, matchedSections);
                    adapter.items.add(entry);
                    adapter.indexById.put(entry.skuId, entry);
                }
            }
            cartContainer.removeAllViews();
            categoryLabels.clear();
            // If the selected shelf disappeared with the new catalog, the selection falls back to
            // "all" before the tabs are rebuilt.
            if (!"all".equals(selectedCategory) && !receiptAdapter.sectionsByKey.containsKey(selectedCategory)) {
                selectedCategory = "all";
            }
            addTabButton(cartContainer, "all", "全部货架");
            for (Map.Entry<String, String> section
                    : (Set<Map.Entry<String, String>>) receiptAdapter.sectionsByKey.entrySet()) {
                addTabButton(cartContainer, section.getKey(), section.getValue());
            }
            refreshShelves(false);
            return;
        }
        // Only reached when the catalog object is unchanged. Each snapshot's skuId is rebound in
        // place without rebuilding the list.
        if (changedProducts != null) {
            for (int i = 0; i < changedProducts.length(); i++) {
                JSONObject snapshot = changedProducts.optJSONObject(i);
                if (snapshot != null) refreshSkuEntry(snapshot.optString("skuId"));
            }
        }
    }

    public final void scheduleRefresh() {
        if (!active || currentEmployee == null || !autoPrint || deviceInfo == null) {
            return;
        }
        ResidentMode.listeners.add(paymentListener);
        ResidentMode.startIfEnabled(this);
        // Runs on every call, even when the refresh task is already scheduled below.
        applySyncState();
        if (refreshTask != null) {
            return;
        }
        refreshTask = new ActivityTimerTask(this, 4);
        mainHandler.postDelayed(refreshTask, getOrderAlertInterval());
        // Removing any pending pollTask first leaves exactly one instance queued, 15 s from
        // now.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.postDelayed(pollTask, 15000L);
    }

    // True only when the snapshot belongs to the current session, client and cart state.
    public final boolean isSnapshotCurrent(ReceiptTemplateRequest snapshot) {
        // Every field must match. Client and generation are compared by identity, so a replaced
        // client or a new generation invalidates older snapshots even when the other fields are
        // equal. Snapshots with an empty cache key, order id or store name are never current.
        if (isDestroyed() || !syncingTemplate || currentEmployee == null || deviceInfo == null) return false;
        long currentLastCartChange = lastCartChangeAt;
        long currentLastRequestTime = lastRequestAt;
        String currentCacheKey = buildCacheKey();
        String currentOrderId = currentEmployee.optString("id");
        String currentStoreName = stockSync.storeName;
        ApiClient currentClient = apiClient;
        Object currentGeneration = currentClient.generation;
        Object snapshotClient = snapshot.client;
        Object snapshotGeneration = snapshot.clientGeneration;
        String snapshotCacheKey = snapshot.cacheKey;
        String snapshotOrderId = snapshot.orderId;
        String snapshotStoreName = snapshot.storeName;
        return snapshotClient != null
                && snapshotGeneration != null
                && !snapshotCacheKey.isEmpty()
                && !snapshotOrderId.isEmpty()
                && !snapshotStoreName.isEmpty()
                && snapshot.cartChangeAt == currentLastCartChange
                && snapshot.requestAt == currentLastRequestTime
                && snapshotClient == currentClient
                && snapshotGeneration == currentGeneration
                && snapshotCacheKey.equals(currentCacheKey)
                && snapshotOrderId.equals(currentOrderId)
                && snapshotStoreName.equals(currentStoreName);
    }

    public final void updateShelfLifeLabel(String skuId) {
        // Only SKUs with a registered tag button are updated. Unknown ids are ignored.
        Button tagView = (Button) couponCache.get(skuId);
        if (tagView == null) {
            return;
        }
        JSONObject[] lookup = findEnabledSku(skuId);
        if (lookup == null) {
            return;
        }
        tagView.setText(describeShelfLife(skuId, lookup[0].optInt("shelfLifeDays")));
    }

    public final void startCustomerScanPayment(String provider) {
        if (!hasPaymentCapability(provider, "customer_scan")) {
            requestParams = null;
            balancePin = "";
            showToast("扫码支付尚未开通，请联系管理员");
            return;
        }
        // An already built request is reused, so reopening the scan dialog keeps the same
        // collection parameters. A null result from the builder aborts.
        if (paymentParams == null) {
            paymentParams = buildCollectionRequest("");
        }
        if (paymentParams == null) return;
        peripheralManager.showScanDialog(getAmountDue(),
                new ConsumerDispatcher(this, provider, 0),
                new ActionRunnable(this, provider, 1),
                new MainActionRunner(this, 5),
                false);
    }

    public final void refreshSkuEntry(String skuId) {
        ProductRow2 holder = (ProductRow2) stockRows.get(skuId);
        // Holders can be rebound to other items, so a rebind happens only if the holder still
        // shows this same SKU.
        if (holder != null && holder.boundItem != null && skuId.equals(holder.boundItem.skuId)) {
            holder.bind(holder.boundItem);
        }
    }

    public final void restartIdleTask() {
        // Each call pushes the 5 s timer back, so the task fires only after 5 s with no further
        // calls.
        if (cancelTask != null) {
            mainHandler.removeCallbacks(cancelTask);
        }
        cancelTask = new ActivityTimerTask(this, 0);
        mainHandler.postDelayed(cancelTask, 5000L);
    }

    public final LinearLayout buildOrderCard(JSONObject order) {
        LinearLayout card = createColumn(0);
        card.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        // An urgent order gets the warning colour on the border, the status text and the bullet.
        boolean urgent = isUrgent(order);
        card.setBackground(createBadgeDrawable(Color.WHITE, 12,
                1, urgent ? COLOR_ERROR : COLOR_DIVIDER));
        String code = order.optString("pickupCode");
        card.addView(createLabel((code.isEmpty() ? "" : "取餐码 " + code + " · ")
                + order.optString("orderNo"), 17, COLOR_TEXT, true));

        boolean reserved = "reserved".equals(order.optString("timing"));
        TextView time = createLabel(reserved
                ? "预约送达：" + DateFormats.formatMinute(order.optString("reservedAt"))
                : "即时配送单", 14, COLOR_TEXT, true);
        LinearLayout.LayoutParams timeParams = createFullWidthParams();
        setMarginsDp(timeParams, 0, 6, 0, 0);
        card.addView(time, timeParams);

        String status;
        // A failure reason overrides every other status, including an arranged plan.
        if (!order.optString("failureReason").isEmpty()) {
            status = order.optString("failureReason");
        } else if ("scheduled".equals(order.optString("planMode"))) {
            status = "已安排：送达前 " + order.optInt("leadMinutes") + " 分钟 · "
                    + DateFormats.formatMinute(order.optString("dispatchAt")) + " 下发";
        } else if ("self".equals(order.optString("planMode"))) {
            status = "已确认商家自配送";
        } else if (order.optBoolean("needsResponse")) {
            // The remaining minutes round up and are never shown below 1. For example, 61 000 ms
            // gives (61 000 + 59 999) / 60 000 = 2, and 0 or a negative value gives 1.
            long remaining = parseIsoToMillis(order.optString("responseDueAt"))
                    - freshness.effectiveTime(SystemClock.elapsedRealtime());
            status = urgent ? "已超过 10 分钟未安排，请立即选择"
                    : "待安排 · " + Math.max(1L, (remaining + 59999L) / 60000L) + " 分钟后强提醒";
        } else {
            status = deliveryStatusLabel(new JSONObject(Collections.singletonMap("status",
                    order.optString("status"))));
        }
        TextView statusView = createLabel((urgent ? "● " : "") + status, 14,
                urgent ? COLOR_ERROR : COLOR_MUTED, urgent);
        LinearLayout.LayoutParams statusParams = createFullWidthParams();
        setMarginsDp(statusParams, 0, 6, 0, 0);
        card.addView(statusView, statusParams);

        // Orders that are no longer editable get only a note and no action buttons.
        if (!order.optBoolean("editable")) {
            card.addView(createLabel("已提交或正在处理，请以闪送官方结果为准。", 12, COLOR_MUTED, false));
            return card;
        }
        // When the order has no providerReady flag, the activity-wide providerReady state decides.
        boolean delivery = order.optBoolean("providerReady", providerReady);
        Button immediate = createActionButton("立即下发闪送", true,
                new ActionRunnable2(this, order, 1));
        immediate.setTag("pos-delivery-immediate");
        immediate.setEnabled(delivery && !deliveryBusy);
        LinearLayout.LayoutParams immediateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        setMarginsDp(immediateParams, 0, 12, 0, 0);
        card.addView(immediate, immediateParams);

        if (reserved) {
            TextView leadLabel = createLabel("预约派单 · 默认提前 60 分钟，可选以下时间",
                    13, COLOR_TEXT, true);
            LinearLayout.LayoutParams leadLabelParams = createFullWidthParams();
            setMarginsDp(leadLabelParams, 0, 12, 0, 6);
            card.addView(leadLabel, leadLabelParams);
            LinearLayout leadOptions = new LinearLayout(this);
            // Narrow screens stack the lead-time buttons vertically.
            boolean stackLeads = getResources().getDisplayMetrics().widthPixels
                    / getResources().getDisplayMetrics().density < 640f;
            leadOptions.setOrientation(stackLeads ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int lead : new int[] {60, 50, 40}) {
                Button option = createActionButton("提前 " + lead + " 分钟", lead == 60,
                        new ActionTask2(this, order, lead, 1));
                option.setTag("pos-delivery-lead-" + lead);
                // A lead option is enabled only while its dispatch time, reservedAt minus the
                // lead, is still in the future. Once a window has started, only later dispatch or
                // immediate dispatch remains.
                option.setEnabled(delivery && !deliveryBusy && parseIsoToMillis(
                        order.optString("reservedAt")) - lead * 60_000L
                        > freshness.effectiveTime(SystemClock.elapsedRealtime()));
                LinearLayout.LayoutParams params = stackLeads
                        ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(48))
                        : new LinearLayout.LayoutParams(0, dpToPx(48), 1f);
                // Margins separate the buttons along the stacking axis. The first (60-minute)
                // option gets no leading gap.
                setMarginsDp(params, stackLeads ? 0 : (lead == 60 ? 0 : 8),
                        stackLeads ? (lead == 60 ? 0 : 8) : 0, 0, 0);
                leadOptions.addView(option,params);
            }
            card.addView(leadOptions);
            TextView lateHint = createLabel("已进入某个提前时间窗口时，请选更晚的时间或立即下发。",
                    12, COLOR_MUTED, false);
            LinearLayout.LayoutParams lateParams = createFullWidthParams();
            setMarginsDp(lateParams, 0, 6, 0, 0);
            card.addView(lateHint, lateParams);
        }
        if (!delivery) {
            TextView unavailable = createLabel(
                    "闪送正式能力尚未启用，请在商家后台完成配置与启用；可先选商家自配送。",
                    13, COLOR_ERROR, false);
            LinearLayout.LayoutParams unavailableParams = createFullWidthParams();
            setMarginsDp(unavailableParams, 0, 8, 0, 0);
            card.addView(unavailable, unavailableParams);
        }
        Button selfDelivery = createActionButton("确认商家自配送", false,
                new ActionRunnable2(this, order, 2));
        selfDelivery.setTag("pos-delivery-self");
        // Self-delivery does not depend on the courier being ready, only on no delivery action
        // being in progress.
        selfDelivery.setEnabled(!deliveryBusy);
        LinearLayout.LayoutParams selfParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        setMarginsDp(selfParams, 0, 10, 0, 0);
        card.addView(selfDelivery, selfParams);
        return card;
    }

}
