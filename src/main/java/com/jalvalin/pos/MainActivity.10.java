package com.jalvalin.pos;

import app.pos.ActivityTimerTask;
import core.AlertThrottle;
import app.pos.ReceiptLine2;
import app.pos.CatalogSaveTask;
import app.pos.DeferredAction;
import app.pos.EncryptedPrefs;
import app.pos.FontManager;
import app.pos.MainActionTask;
import app.pos.MapCache;
import app.pos.PollScheduler;
import app.pos.ProductEntry;
import app.pos.SoundChoiceStore;
import app.pos.StockSync;
import app.pos.SwitchMapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public final void updateDeliveryBanner(boolean forceAlert) {
        // Without a banner, the alert throttle is not updated either.
        if (bannerLayout == null) return;
        int overdueCount = 0;
        int needsResponseCount = 0;
        int scheduledCount = 0;
        // pendingOrders must be non-null.
        for (int i = 0; i < pendingOrders.length(); i++) {
            JSONObject order = pendingOrders.optJSONObject(i);
            if (order == null) continue;
            if (isUrgent(order)) overdueCount++;
            if (order.optBoolean("needsResponse")) needsResponseCount++;
            if ("scheduled".equals(order.optString("planMode"))) scheduledCount++;
        }
        boolean visible = deliveryInboxLoaded && pendingOrders.length() > 0;
        bannerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Priority is overdue, then needs response, then scheduled, and the text below follows the
        // same order.
        bannerLayout.setBackgroundColor(overdueCount > 0 ? Color.rgb(255, 229, 229)
                : needsResponseCount > 0 ? Color.rgb(255, 245, 222) : Color.rgb(230, 246, 236));
        bannerText.setTextColor(overdueCount > 0 ? COLOR_ERROR
                : needsResponseCount > 0 ? pendingTextColor : scheduledTextColor);
        bannerText.setText(overdueCount > 0
                ? "● 配送强提醒 · " + overdueCount + " 单超时未安排或派单异常，请立即处理"
                : needsResponseCount > 0
                ? "● 配送单待安排 · " + needsResponseCount + " 单，请选择派单时间或商家自配送"
                : "● 已安排预约配送 · " + scheduledCount + " 单，将按所选时间下发");

        // When nothing is overdue, the throttle resets so the next overdue order alerts at once.
        // When something is overdue without forceAlert, the throttle is left as it is and no alert
        // fires.
        if (forceAlert || overdueCount == 0) {
            long now = SystemClock.elapsedRealtime();
            AlertThrottle throttle = deliveryAlertThrottle;
            if (overdueCount == 0) {
                throttle.lastAlertAt = -1L;
            } else {
                long lastAlertAt = throttle.lastAlertAt;
                // Overdue alerts repeat at most once a minute.
                if (lastAlertAt < 0L || now - lastAlertAt >= 60000L) {
                    // The timestamp is taken even when alerts are disabled, so enabling them later
                    // can wait up to a minute.
                    throttle.lastAlertAt = now;
                    if (deliveryAlertsEnabled) {
                        if (paymentSession != null && soundChoiceStore != null) {
                            paymentSession.play(soundChoiceStore.soundChoice, 3);
                        }
                        // The dialog is shown only with no payment pending, no delivery work busy,
                        // no delivery dialog already open, and window focus. The sound above plays
                        // regardless.
                        if (!paymentPending && !deliveryBusy
                                && (deliveryDialog == null || !deliveryDialog.isShowing())
                                && getWindow().getDecorView().hasWindowFocus()) {
                            showDeliveryDialog();
                        }
                    }
                }
            }
        }
    }

    public final void applyCache(String cacheKey, long cacheVersion, JSONObject response, long requestStartedAt) {
        // Drops stale responses: one whose version no longer matches lastHeartbeat, or whose key
        // no longer matches the current cache key, is ignored and leaves loading untouched.
        if (cacheVersion != lastHeartbeatAt || !cacheKey.equals(buildCacheKey())) return;
        loading = false;
        updateRefreshButton();

        // While an input is active, nothing from this response is applied. isLoading marks the
        // apply as deferred, and loading has already been cleared above.
        if (hasActiveInput()) {
            isLoading = true;
            return;
        }

        String storeName = response.optString("merchantId");
        if (storeName.isEmpty()) {
            handleRequestError("门店同步标识缺失，请重试", 0);
            return;
        }

        // The previous template must be read before a full response replaces catalog below.
        final JSONObject previous = catalog;
        final JSONObject prevStore = previous == null ? null : previous.optJSONObject("store");
        final JSONObject prevFontObj = prevStore == null ? null : prevStore.optJSONObject("receiptTemplate");

        final boolean isFull = "full".equals(response.optString("catalogMode"));
        if (isFull) {
            catalog = response.optJSONObject("catalog");
            stockSync.lastSyncAt++;
        }

        // A delta with no prior catalog, or a full response without a catalog, has nothing to
        // patch, so a full sync is requested.
        if (catalog == null) { sync(true); return; }

        try {
            JSONObject store = response.optJSONObject("store");
            JSONObject nextFontObj = store == null ? null : store.optJSONObject("receiptTemplate");

            // The local receipt template is pinned only when it has version 1, the merchant
            // matches the one recorded by the previous apply (storeName is stored further down),
            // and the local revision is strictly newer. For example, local 7 against incoming 5
            // keeps 7, while equal revisions take the incoming template.
            if (store != null && prevFontObj != null) {
                int prevVersion = prevFontObj.optInt("version", 0);
                if (prevVersion == 1) {
                    String boundRestored = stockSync.storeName;
                    long prevRevision = prevFontObj.optLong("revision", 0L);
                    long nextRevision = nextFontObj == null ? 0L : nextFontObj.optLong("revision", 0L);

                    // Keep the newer local receipt template for the same merchant.
                    boolean skipFontUpdate = boundRestored != null && !boundRestored.isEmpty()
                            && boundRestored.equals(storeName) && prevRevision > nextRevision;

                    if (skipFontUpdate) {
                        // The store is copied through its string form, so the pinned template is
                        // written into the copy and not into the response object.
                        store = new JSONObject(store.toString());
                        JSONObject pinnedFont = new JSONObject(prevFontObj.toString());
                        store.put("receiptTemplate", pinnedFont);
                    }
                }
            }

            // org.json put with a null value removes the key, so a response without store or
            // capabilities clears them from the catalog.
            catalog.put("store", store);
            catalog.put("capabilities", response.optJSONObject("capabilities"));

            String[] payloadKeys = {"activities", "membership", "rechargePlans"};
            // These keys overwrite only when present. If absent, the earlier values are kept.
            for (String payloadKey : payloadKeys) {
                if (response.has(payloadKey)) catalog.put(payloadKey, response.get(payloadKey));
            }

            JSONObject employeePayload = response.optJSONObject("employee");
            // A different employee id forces re-authentication. The return skips the index rebuild
            // and everything after it. currentEmployee must be non-null here.
            if (employeePayload != null) {
                String cachedId = currentEmployee.optString("id");
                String incomingId = employeePayload.optString("id");
                if (!cachedId.equals(incomingId)) {
                    handleAuthRequired();
                    showStaffPinPad();
                    return;
                }
            }
        } catch (JSONException ignored) {
        }

        // The indexes are rebuilt on a full catalog or while autoPrint is still false. autoPrint
        // is set true further down, so a delta arriving after the first applied response keeps the
        // existing indexes.
        if (isFull || !autoPrint) {
            ArrayList<ProductEntry> nextIndexList;
            final StockSync catalogIndex = stockSync;
            JSONObject catalogPayload = catalog;
            catalogIndex.storeId = cacheKey;

            HashMap<String, List<JSONObject>> skuIndex = catalogIndex.ordersByRef;
            skuIndex.clear();
            HashMap<String, List<JSONObject>> productIndex = catalogIndex.ordersByStore;
            productIndex.clear();
            nextIndexList = new ArrayList<ProductEntry>();

            String[] catalogKeys = {"products", "inventoryProducts"};
            for (String catalogKey : catalogKeys) {
                JSONArray items = catalogPayload.optJSONArray(catalogKey);
                for (int itemIndex = 0; items != null && itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex);
                    if (item == null) continue;

                    String productIdValue = item.optString("id");
                    // The id lists collect from both products and inventoryProducts, so an id
                    // found in both lists, or repeated, gets one entry per occurrence.
                    List<JSONObject> productItemsValue = (List<JSONObject>) productIndex.computeIfAbsent(productIdValue, new SwitchMapper(4));
                    productItemsValue.add(item);

                    JSONArray skusValue = item.optJSONArray("skus");
                    for (int skuIndexLoop = 0; skusValue != null && skuIndexLoop < skusValue.length(); skuIndexLoop++) {
                        JSONObject skuValue = skusValue.optJSONObject(skuIndexLoop);
                        if (skuValue == null) continue;

                        String skuIdValue = skuValue.optString("id");
                        List<JSONObject> skuItemsValue = (List<JSONObject>) skuIndex.computeIfAbsent(skuIdValue, new SwitchMapper(5));
                        skuItemsValue.add(skuValue);

                        // Only sale products become search entries. Inventory-only SKUs are
                        // indexed by id but are not searchable.
                        if ("products".equals(catalogKey)) {
                            // For example: "Latte p1 Large 6901234 L01". Missing fields contribute
                            // empty text between the spaces.
                            String keywordsValue = item.optString("name") + " " + productIdValue + " " + skuValue.optString("name") + " " + skuValue.optString("barcode") + " " + skuValue.optString("code");
                            nextIndexList.add(new ProductEntry(
                                    productIdValue,
                                    skuIdValue,
                                    item.optString("categoryId"),
                                    keywordsValue,
                                    item.optBoolean("enabled", true) && skuValue.optBoolean("enabled", true),
                                    skuValue.optInt("stock"),
                                    new JSONObject[]{item, skuValue}
                            ));
                        }
                    }
                }
            }

            String boxListKey = catalogIndex.storeId;
            MapCache boxListValue = catalogIndex.cache;
            boxListValue.clearAll();
            boxListValue.tag = boxListKey == null ? "" : boxListKey;
            for (int i = 0; i < nextIndexList.size(); i++) {
                ProductEntry boxOrder = (ProductEntry) nextIndexList.get(i);
                // The first entry with a given title wins, and empty titles are skipped. Cart
                // items are looked up by skuId against these keys further down.
                if (boxOrder == null || boxOrder.title.isEmpty() || boxListValue.entries.containsKey(boxOrder.title))
                    continue;

                boxListValue.entries.put(boxOrder.title, boxOrder);
                Set<String> boxKeysValue = (Set<String>) boxListValue.bitmaps
                        .computeIfAbsent(boxOrder.subtitle, new SwitchMapper(0));
                boxKeysValue.add(boxOrder.title);

                // Index every character of the search text for quick lookup.
                for (int pos = 0; pos < boxOrder.searchKey.length(); ) {
                    char ch = boxOrder.searchKey.charAt(pos);
                    // Sets make repeated characters in one search key harmless.
                    Set<String> headerKeysValue = (Set<String>) boxListValue.headers.computeIfAbsent(ch, new SwitchMapper(1));
                    headerKeysValue.add(boxOrder.title);
                    pos++;
                }
            }
        }

        // Recorded after the pin check, so the next apply compares against this merchant.
        stockSync.storeName = storeName;
        stockSync.region = response.optString("catalogVersion");
        stockSync.operator = response.optString("inventoryCursor");
        applyFontTheme(catalog.optJSONObject("store"), storeName, requestStartedAt);
        refreshTemplatePanel();

        JSONArray changedInventory = response.optJSONArray("inventory");
        StockSync inventoryStore = stockSync;
        for (int idx = 0; changedInventory != null && idx < changedInventory.length(); idx++) {
            JSONObject row = changedInventory.optJSONObject(idx);
            if (row != null) {
                inventoryStore.applyStock(row.optString("productId"), row.optString("skuId"), row.optInt("stock"), row.optString("lastInventoryAt"), row.optString("lastInventoryBy"));
            }
        }
        // Adds the number of inventory rows received, and adds 0 when the response has none.
        inventoryStore.syncStartedAt += changedInventory == null ? 0L : changedInventory.length();
        if ("delta".equals(response.optString("inventoryMode"))) {
            stockSync.lastInventoryAt++;
        }

        HashSet enabledSkuIds = new HashSet();
        JSONArray inventoryProducts = catalog.optJSONArray("inventoryProducts");
        for (int p = 0; inventoryProducts != null && p < inventoryProducts.length(); p++) {
            JSONObject ip = inventoryProducts.optJSONObject(p);
            if (ip == null || !ip.optBoolean("enabled", true)) continue;
            JSONArray invSkus = ip.optJSONArray("skus");
            for (int j = 0; invSkus != null && j < invSkus.length(); j++) {
                JSONObject sku = invSkus.optJSONObject(j);
                if (sku == null || !sku.optBoolean("enabled", true) || sku.optString("id").isEmpty()) continue;
                enabledSkuIds.add(sku.optString("id"));
                inventorySync.setStock(sku.optString("id"), sku.optInt("stock"));
            }
        }
        LinkedHashMap stockBySku = inventorySync.entries;
        // Iterates a copy of the keys so that removing entries does not break the iteration. Stock
        // is kept only for enabled SKUs of enabled inventory products.
        for (String cachedSkuId : new ArrayList<String>(stockBySku.keySet())) {
            if (!enabledSkuIds.contains(cachedSkuId)) stockBySku.remove(cachedSkuId);
        }
        for (ReceiptLine2 cartEntry : (ArrayList<ReceiptLine2>) cartItems) {
            MapCache nowCache = stockSync.cache;
            ProductEntry entry = (ProductEntry) nowCache.entries.get(cartEntry.skuId);
            // A cart line whose SKU is gone or disabled gets available stock 0.
            cartEntry.availableStock = entry != null && entry.enabled ? entry.count : 0;
        }

        // Captured before autoPrint is set, so isRefresh is false on the first apply.
        boolean isRefresh = autoPrint;
        autoPrint = true;
        mainHandler.post(new MainActionTask(this, 1));

        // These values are captured now so that the background save uses this apply's state even
        // if the fields change later.
        long saveVersion = lastRequestAt;
        final String saveTag = cacheKey;
        final String saveStoreName = storeName;
        final String persistRegion = stockSync.region;
        final String persistOperator = stockSync.operator;

        JSONObject payload = catalog;
        // The slim copy keeps only the listed fields. If building it throws, the partly built
        // slimCatalog is still passed to the save task.
        JSONObject slimCatalog = new JSONObject();
        try {
            for (String catalogKey : new String[]{"products", "inventoryProducts"}) {
                JSONArray slimItems = new JSONArray();
                JSONArray prods = payload.optJSONArray(catalogKey);
                for (int i = 0; prods != null && i < prods.length(); i++) {
                    JSONObject product = prods.optJSONObject(i);
                    if (product == null) continue;
                    JSONObject slimProduct = StockSync.pickFields(product,
                            "id", "name", "type", "categoryId", "shelfIds", "shelfLifeDays",
                            "enabled", "coverImage", "emoji", "color", "barcode", "code",
                            "minPrice", "totalStock", "soldOut");
                    JSONArray slimSkus = new JSONArray();
                    JSONArray skus = product.optJSONArray("skus");
                    for (int j = 0; skus != null && j < skus.length(); j++) {
                        JSONObject sku = skus.optJSONObject(j);
                        if (sku == null) continue;
                        slimSkus.put(StockSync.pickFields(sku,
                                "id", "name", "enabled", "price", "stock",
                                "barcode", "code", "image", "lastInventoryAt", "lastInventoryBy"));
                    }
                    slimProduct.put("skus", slimSkus);
                    JSONArray slimGroups = new JSONArray();
                    JSONArray groups = product.optJSONArray("optionGroups");
                    for (int k = 0; groups != null && k < groups.length(); k++) {
                        JSONObject og = groups.optJSONObject(k);
                        if (og == null) continue;
                        JSONObject slimGroup = StockSync.pickFields(og,
                                "id", "name", "required", "maxSelections");
                        JSONArray slimOpts = new JSONArray();
                        JSONArray opts = og.optJSONArray("options");
                        for (int m = 0; opts != null && m < opts.length(); m++) {
                            JSONObject opt = opts.optJSONObject(m);
                            if (opt != null)
                                slimOpts.put(StockSync.pickFields(opt,
                                        "id", "name", "price", "enabled"));
                        }
                        slimGroup.put("options", slimOpts);
                        slimGroups.put(slimGroup);
                    }
                    slimProduct.put("optionGroups", slimGroups);
                    slimItems.put(slimProduct);
                }
                slimCatalog.put(catalogKey, slimItems);
            }
            slimCatalog.put("categories", StockSync.pickFieldsAll(payload.optJSONArray("categories"),
                    "id", "name", "sort"));
            slimCatalog.put("inventoryShelves", StockSync.pickFieldsAll(payload.optJSONArray("inventoryShelves"),
                    "id", "name", "enabled", "productIds"));
            slimCatalog.put("campaigns", StockSync.pickFieldsAll(payload.optJSONArray("campaigns"),
                    "id", "name", "enabled", "startAt", "endAt", "modes", "memberOnly", "stackable",
                    "scopeType", "type", "threshold", "value", "discount", "nth", "buyQuantity", "getQuantity"));
            slimCatalog.put("rechargePlans", StockSync.pickFieldsAll(payload.optJSONArray("rechargePlans"),
                    "id", "name", "amount", "giftBalance", "giftPoints"));
            slimCatalog.put("miniapp", StockSync.pickFields(payload.optJSONObject("miniapp"),
                    "brandName", "shopName"));
            slimCatalog.put("store", StockSync.pickFields(payload.optJSONObject("store"),
                    "fontTheme"));
        } catch (Exception ignored) { }

        JSONObject slimPayload = slimCatalog;
        networkExecutor.execute(new CatalogSaveTask(this, saveVersion, cacheVersion,
                saveTag, saveStoreName, slimPayload, persistRegion, persistOperator));

        if (!cartItems.isEmpty()) resetAndRecalculate();

        // The first apply, or a missing content frame, builds the whole layout. Later applies only
        // refresh the sale panel, forced when the catalog was full or inventory rows changed.
        if (!isRefresh || contentFrame == null) {
            buildMainLayout();
        } else {
            if ("sale".equals(activeTab)) {
                renderSaleScreen(isFull || (changedInventory != null && changedInventory.length() > 0));
            }
        }
        rebuildShelves(isFull, changedInventory);

        refreshCountdown();
        if (batchDialog != null && batchDialog.isShowing()) renderShelfLifeBatches();
        if (isRefresh && "members".equals(activeTab)) renderMemberPanel();

        if (inventorySync.hasUnsynced()) setStatus("有库存输入尚未同步 · 请核对商品行", COLOR_WARNING);
        else setStatus("● 商品与库存已同步", COLOR_GREEN);
        loadInventoryExpiry(true);
    }

    public final void setSearchFilter(String keyword) {
        syncingTemplate = false;
        // Cancels the pending deferred action before the keyword changes, so it cannot run against
        // the new filter.
        if (deferredAction != null) mainHandler.removeCallbacks(deferredAction);
        deferredAction = null;
        templateMessage = keyword;
        refreshTemplatePanel();
    }
}
