package com.jalvalin.pos;

import app.pos.ActionRunnable;
import app.pos.ActivityTimerTask;
import app.pos.ApiClient;
import app.pos.CatalogCallback;
import app.pos.DateFormats;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.OrderCache;
import app.pos.OrderRecord;
import app.pos.PixelMask;
import app.pos.ProductRow;
import app.pos.ReceiptListAdapter;
import app.pos.RequestCallback;
import app.pos.SortedItems;
import app.pos.TaskRegistry;
import app.pos.StockSync;
import app.pos.SyncWindow;
import app.pos.UiStyle;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Rebuilds every order card, but only when the orders tab is current and the container exists;
     * otherwise it does nothing. Any throwable is rethrown unchecked.
     */
    public final void renderOrders() {
        try {
            if (this.listContainer != null && "orders".equals(this.activeTab)) {
                listContainer.removeAllViews();
                List<OrderRecord> records;
                // Live orders come from the loader snapshot. The history view filters
                // historyOrders instead.
                if (!this.showingHistory) {
                    SortedItems sorted = orderCache.snapshot();
                    String search = this.orderKeyword;
                    String statusFilter = this.orderStatusFilter;
                    String sourceFilter = this.orderSourceFilter;
                    // A null search counts as empty, and an empty search skips the text test.
                    String lower = (search == null ? "" : search).trim().toLowerCase(Locale.ROOT);
                    ArrayList<OrderRecord> filtered = new ArrayList<>();
                    for (OrderRecord order : (List<OrderRecord>) sorted.items) {
                        if (!"all".equals(statusFilter)) {
                            if (!order.status.equals(statusFilter)) {
                                continue;
                            }
                        }
                        if (!"all".equals(sourceFilter)) {
                            // The platform falls back to channel when sourcePlatform is empty. For
                            // example, sourcePlatform "" with channel "pos" is matched as "pos".
                            String platform = !order.sourcePlatform.isEmpty() ? order.sourcePlatform : order.channel;
                            if (!platform.equals(sourceFilter)) {
                                continue;
                            }
                        }
                        if (!lower.isEmpty()) {
                            // The live search also matches the order id. The history search below
                            // checks only orderNo and pickupCode.
                            String searchText = (order.orderNo + " " + order.pickupCode + " " + order.id).toLowerCase(Locale.ROOT);
                            if (!searchText.contains(lower)) {
                                continue;
                            }
                        }
                        filtered.add(order);
                    }

                    // The live list is handed on read-only.
                    records = Collections.unmodifiableList(filtered);
                } else {
                    ArrayList<OrderRecord> filtered = new ArrayList<>();
                    String lower = this.orderKeyword.trim().toLowerCase(Locale.ROOT);
                    for (OrderRecord order : (ArrayList<OrderRecord>) historyOrders) {
                        if (!"all".equals(orderStatusFilter)) {
                            if (!orderStatusFilter.equals(order.status)) {
                                continue;
                            }
                        }
                        String platform = !order.sourcePlatform.isEmpty() ? order.sourcePlatform : order.channel;
                        if (!"all".equals(orderSourceFilter)) {
                            if (!orderSourceFilter.equals(platform)) {
                                continue;
                            }
                        }
                        // An empty search string is contained in every text, so it keeps every
                        // order.
                        if (!(order.orderNo + " " + order.pickupCode).toLowerCase(Locale.ROOT).contains(lower)) {
                            continue;
                        }
                        filtered.add(order);
                    }

                    records = filtered;
                }
                // The placeholder is added only when nothing matched; the loop below then adds no
                // cards.
                if (records.isEmpty()) {
                    listContainer.addView(createButton("\u5f53\u524d\u6458\u8981\u8303\u56f4\u6ca1\u6709\u5339\u914d\u9879\uff0c\u53ef\u540c\u6b65\u6700\u65b0\u6570\u636e\u6216\u67e5\u8be2\u5386\u53f2\u8ba2\u5355\u3002"));
                }
                for (OrderRecord order : records) {
                    // The map keeps the insertion order of these fields in the JSON built from it.
                    Map<String, Object> fields = new LinkedHashMap<>();
                    fields.put("id", order.id);
                    fields.put("orderNo", order.orderNo);
                    fields.put("pickupCode", order.pickupCode);
                    fields.put("placedAt", order.placedAt);
                    fields.put("businessDate", order.businessDate);
                    fields.put("channel", order.channel);
                    fields.put("sourcePlatform", order.sourcePlatform);
                    fields.put("mode", order.mode);
                    fields.put("status", order.status);
                    fields.put("finalPayableCents", order.finalPayableCents);
                    fields.put("refundCents", order.refundCents);
                    fields.put("deliveryStatus", order.deliveryStatus);
                    JSONObject item = new JSONObject(fields);
                    try {
                        // Cents become currency units for display, e.g. 1250 → 12.5.
                        item.put("finalPayable", order.finalPayableCents / 100.0).put("refundAmount", order.refundCents / 100.0);
                    } catch (JSONException ignored) {
                    }
                    LinearLayout card = this.createColumn(0);
                    card.setPadding(this.dpToPx(15), this.dpToPx(12), this.dpToPx(15), this.dpToPx(12));
                    card.setBackground(this.createBadgeDrawable(-1, 17, 1, COLOR_DIVIDER));
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(0);
                    row.setGravity(16);
                    // Delivery orders show their delivery status label. Every other mode gets one
                    // fixed label.
                    String min = "delivery".equals(item.optString("mode")) ? deliveryStatusLabel(new JSONObject(Collections.singletonMap("status", item.optString("deliveryStatus")))).concat(" \u00b7 \u914d\u9001") : "\u5230\u5e97\u81ea\u63d0";
                    item.optString("mode");
                    item.optString("sourcePlatform");
                    item.optString("channel");
                    // dailyOrderNo is preferred over pickupCode, and only its digits are kept. An
                    // empty result drops the prefix in the label below.
                    String seq = PosHelper.digitsOnlyOrEmpty(item.optString("dailyOrderNo", item.optString("pickupCode")));
                    TextView info = this.createLabel((seq.isEmpty() ? "" : "\u53d6\u9910\u7801 " + seq + " \u00b7 ") + item.optString("orderNo") + "\n" + min, 13, COLOR_TEXT, true);
                    // The info and amount columns share the row width 2:1.
                    row.addView(info, new LinearLayout.LayoutParams(0, this.dpToPx(50), 2.0F));
                    TextView money = this.createLabel("\u00a5" + formatMoney(item.optDouble("finalPayable")) + "\n" + orderStatusLabel(item.optString("status")), 14, COLOR_WARNING, true);
                    row.addView(money, new LinearLayout.LayoutParams(0, this.dpToPx(50), 1.0F));
                    String id = item.optString("id");
                    Button toggle = this.createSmallButton(this.expandedIds.contains(id) ? "\u6536\u8d77" : "\u5c55\u5f00", false, new ActionRunnable(this, id, 4));
                    row.addView(toggle);
                    // Refund buttons are hidden for refunded orders and for orders from either of
                    // these two source platforms.
                    boolean isMeituan = "meituan".equals(item.optString("sourcePlatform")) || "meituan_flash".equals(item.optString("sourcePlatform"));
                    if (!"refunded".equals(item.optString("status")) && !isMeituan) {
                        Button partial = this.createSmallButton("\u90e8\u5206\u9000\u6b3e", false, new ActionRunnable(this, id, 5));
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(this.dpToPx(92), this.dpToPx(48));
                        this.setMarginsDp(pp, 7, 0, 0, 0);
                        row.addView(partial, pp);
                        Button full = this.createSmallButton("\u5168\u90e8\u9000\u6b3e", false, new ActionRunnable(this, id, 6));
                        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(this.dpToPx(92), this.dpToPx(48));
                        this.setMarginsDp(fp, 7, 0, 0, 0);
                        row.addView(full, fp);
                    }
                    String source = item.optString("sourcePlatform");
                    String channel = item.optString("channel");
                    PixelMask orderSource = PosHelper.resolvePlatform(source, channel);
                    float density = getResources().getDisplayMetrics().density;
                    LinearLayout sourceRow = new LinearLayout(this);
                    sourceRow.setOrientation(0);
                    sourceRow.setGravity(16);
                    sourceRow.setTag("order-source:".concat(orderSource.code));
                    sourceRow.setContentDescription("\u8ba2\u5355\u6765\u6e90\uff1a".concat(orderSource.title));
                    if (!orderSource.subtitle.isEmpty()) {
                        String assetName = orderSource.pixelHex;
                        Bitmap bitmap;
                        // Source icons are loaded from the assets once and shared afterwards.
                        synchronized (TaskRegistry.class) {
                            HashMap bitmaps = TaskRegistry.cache;
                            if (bitmaps.containsKey(assetName)) {
                                bitmap = (Bitmap) bitmaps.get(assetName);
                            } else {
                                // An assetName of "x" opens "order-sources/x.png". A missing asset
                                // gives no icon and no error.
                                try (InputStream stream = getAssets().open("order-sources/" + assetName + ".png")) {
                                    bitmap = BitmapFactory.decodeStream(stream);
                                    if (bitmap != null) {
                                        bitmaps.put(assetName, bitmap);
                                    }
                                } catch (IOException e) {
                                    bitmap = null;
                                }
                            }
                        }
                        if (bitmap != null) {
                            ImageView icon = new ImageView(this);
                            icon.setImageBitmap(bitmap);
                            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The icon is hidden from accessibility because sourceRow's content
                            // description already carries the source label.
                            icon.setImportantForAccessibility(2);
                            // At density 2.0 the icon is 48 px square with a 14 px gap to the
                            // label.
                            float size = 24.0F * density;
                            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Math.round(size), Math.round(size));
                            iconParams.setMargins(0, 0, Math.round(density * 7.0F), 0);
                            sourceRow.addView(icon, iconParams);
                        }
                    }
                    TextView sourceLabel = new TextView(this);
                    sourceLabel.setText("\u8ba2\u5355\u6765\u6e90\uff1a".concat(orderSource.title));
                    sourceLabel.setTextSize(13.0F);
                    sourceLabel.setTextColor(Color.rgb(50, 48, 45));
                    sourceLabel.setTypeface(Typeface.DEFAULT, 1);
                    FontManager.applyTypeface(sourceLabel);
                    sourceRow.addView(sourceLabel, new LinearLayout.LayoutParams(-2, -2));
                    LinearLayout.LayoutParams hp = createFullWidthParams();
                    this.setMarginsDp(hp, 0, 0, 0, 7);
                    card.addView(sourceRow, hp);
                    card.addView(row);
                    // The schedule button appears only for pending delivery orders from this one
                    // source platform.
                    if ("delivery".equals(item.optString("mode")) && "wechat_miniapp".equals(item.optString("sourcePlatform")) && "pending_delivery".equals(item.optString("status"))) {
                        Button schedule = createActionButton("\u67e5\u770b\u914d\u9001\u5b89\u6392", false, new ActionRunnable(this, id, 7));
                        LinearLayout.LayoutParams scp = createFullWidthParams();
                        this.setMarginsDp(scp, 0, 8, 0, 0);
                        card.addView(schedule, scp);
                    }
                    // Details show only when the order is expanded and its detail is already in
                    // responseCache. An expanded order without cached detail shows nothing extra.
                    if (expandedIds.contains(id)) {
                        JSONObject detail = (JSONObject) responseCache.get(id);
                        if (detail != null) {
                            // Only the first of the two platforms checked above gets these extra
                            // lines.
                            if ("meituan".equals(detail.optString("sourcePlatform"))) {
                                card.addView(createLabel("\u7f8e\u56e2\u5e8f\u53f7\uff1a" + detail.optString("platformDaySeq", "\u672a\u63d0\u4f9b") + " \u00b7 \u539f\u5355\uff1a" + detail.optString("externalOrderId"), 11, COLOR_GREEN, false));
                                card.addView(createLabel(detail.optString("externalPaymentStatus", "\u8d44\u91d1\u72b6\u6001\u8bf7\u5230\u7f8e\u56e2\u6838\u5bf9"), 11, COLOR_GREEN, false));
                                if (!detail.optString("note").isEmpty()) {
                                    card.addView(createLabel("\u5907\u6ce8\uff1a" + detail.optString("note"), 12, COLOR_TEXT, false));
                                }
                                if ("cancelled".equals(detail.optString("status"))) {
                                    card.addView(createLabel("\u539f\u5e73\u53f0\u9000\u6b3e\u5f85\u6838\u5bf9\uff1b\u5df2\u914d\u9001\u5546\u54c1\u5e93\u5b58\u8bf7\u7531\u5546\u5bb6\u6838\u5bf9\u3002", 11, COLOR_GREEN, false));
                                }
                            }
                            card.addView(createLabel("\u4e0b\u5355\uff1a" + DateFormats.formatMinute(detail.optString("placedAt")) + "  \u00b7  \u5df2\u9000\uff1a\u00a5" + formatMoney(detail.optDouble("refundAmount")), 11, COLOR_GREEN, false));
                            JSONArray lines = detail.optJSONArray("items");
                            if (lines != null) {
                                for (int i = 0; i < lines.length(); ++i) {
                                    JSONObject line = lines.optJSONObject(i);
                                    card.addView(createLabel(line.optString("emoji") + "  " + line.optString("productName") + " \u00b7 " + line.optString("skuName") + "     \u00a5" + formatMoney(line.optDouble("unitPrice")) + " \u00d7 " + line.optInt("quantity"), 12, COLOR_TEXT, false));
                                }
                            }
                            // Reprint is offered only when PosHelper.shouldPrintOrder accepts the
                            // detail against the catalog.
                            if (PosHelper.shouldPrintOrder(detail, catalog)) {
                                Button print = createActionButton("\u91cd\u6253\u5c0f\u7968", false, new ActionRunnable(this, id, 8));
                                LinearLayout.LayoutParams prp = createFullWidthParams();
                                this.setMarginsDp(prp, 0, 10, 0, 0);
                                card.addView(print, prp);
                            }
                        }
                    }
                    LinearLayout.LayoutParams mp = createFullWidthParams();
                    this.setMarginsDp(mp, 0, 0, 0, 9);
                    listContainer.addView(card, mp);
                }
            }
        } catch (Throwable t) {
            // Checked exceptions leave as unchecked ones, so callers declare nothing.
            throw rethrowUnchecked(t);
        }
    }

    public final void sync(boolean force) {
        if (currentEmployee != null && deviceInfo != null && !isDestroyed()) {
            // While input is active the sync is only flagged as pending. No generation, sequence
            // or draft changes happen in that case.
            if (hasActiveInput()) {
                syncPending = true;
                return;
            }
            // A non-empty cart is cleared as a draft before every sync that goes ahead.
            if (!cartItems.isEmpty()) {
                clearDraft();
            }
            // Each call raises syncGeneration and passes the new value to both callbacks, so any
            // earlier request still carries a lower generation than the current one.
            long generation = this.syncGeneration + 1L;
            this.syncGeneration = generation;
            // The request time is read before the request goes out, so the callback gets the value
            // from when this sync started.
            long requestTime = this.lastRequestAt;
            this.currentSyncId = generation;
            this.syncing = true;
            updateRefreshButton();
            // The incremented sequence value goes to the catalog callback together with the
            // generation.
            long sequence = this.syncWindow.sequence += 1L;
            String key = buildCacheKey();
            // Without a loaded catalog, the cached snapshot supplies the versions to sync from.
            JSONObject cache = !force && this.catalog == null ? this.actionRequest.find(key) : null;
            // A forced sync sends an empty catalogVersion and inventoryCursor. Otherwise both come
            // from stockSync when a catalog is loaded, or from the cached snapshot when none is
            // loaded, and are empty if there is no snapshot either.
            apiClient.get("/api/pos/sync?catalogVersion=" + urlEncode(!force ? this.catalog != null ? this.stockSync.catalogVersion : cache != null ? cache.optString("catalogVersion") : "" : "") + "&inventoryCursor=" + urlEncode(!force ? this.catalog == null ? cache != null ? cache.optString("inventoryCursor") : "" : this.stockSync.inventoryCursor : ""), this.newRequestCallback(new CatalogCallback(this, generation, key, requestTime, sequence), new RequestCallback(this, generation, key, 1)));
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN, a touch outside the focused search field's screen bounds hides the
        // keyboard. The bounds are half-open: the right and bottom edges count as outside.
        if (ev.getActionMasked() == 0 && this.searchInput != null && this.searchInput.hasFocus()) {
            int[] loc = new int[2];
            this.searchInput.getLocationOnScreen(loc);
            float x = ev.getRawX();
            float y = ev.getRawY();
            // A touch outside the focused input closes the keyboard.
            if (x < (float) loc[0] || x >= (float) (loc[0] + this.searchInput.getWidth()) || y < (float) loc[1] || y >= (float) (loc[1] + this.searchInput.getHeight())) {
                this.hideKeyboard();
            }
        }
        // Each touch-down resets the countdown to 30 and redraws its label. A negative countdown
        // is left as it is, and the label is not redrawn then.
        if (ev.getActionMasked() == 0 && this.countdownSeconds >= 0) {
            this.countdownSeconds = 30;
            this.refreshCountdown();
        }
        // The event is always passed on, whether or not the keyboard was hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rebuilds the visible shelf rows from the current shelf filter and search text. The scroll
     * position is kept unless scrollToTop is set.
     */
    public final void refreshShelves(boolean scrollToTop) {
        if (receiptAdapter == null) {
            return;
        }
        // The position is captured before the rows change so it can be restored afterwards.
        int firstVisiblePosition = orderList.getFirstVisiblePosition();
        View firstChild = orderList.getChildAt(0);
        int topOffset = firstChild == null ? 0 : firstChild.getTop();
        ReceiptListAdapter adapter = receiptAdapter;
        Map<String, List<ProductRow>> grouped = new LinkedHashMap<>();
        LinkedHashMap titles = adapter.sectionsByKey;
        // Groups are created in sectionsByKey order, so sections follow that order rather than the
        // row order.
        for (String shelf : (Set<String>) titles.keySet()) {
            grouped.put(shelf, new ArrayList<>());
        }
        MainActivity activity = adapter.activity;
        // Every token must appear in a row's searchText. "milk tea" gives ["milk", "tea"]. An
        // empty search gives [""], which every row contains.
        String[] tokens = activity.productKeyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (ProductRow row : (ArrayList<ProductRow>) adapter.items) {
            if (!"all".equals(activity.selectedCategory) && !row.filterTags.contains(activity.selectedCategory)) {
                continue;
            }
            boolean match = true;
            for (String token : tokens) {
                if (!row.searchText.contains(token)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                // Under "all", a row goes to its own group. Under a specific shelf, every match
                // goes to that shelf's group.
                grouped.get("all".equals(activity.selectedCategory) ? row.groupKey : activity.selectedCategory).add(row);
            }
        }
        ArrayList rows = adapter.rows;
        rows.clear();
        for (Map.Entry<String, List<ProductRow>> group : grouped.entrySet()) {
            // Empty groups get no header. A group of 3 rows gets a header ending in " · 3 项".
            if (group.getValue().isEmpty()) {
                continue;
            }
            String title = (String) titles.get(group.getKey());
            rows.add(new ProductRow(0, "shelf:" + group.getKey(), title + " · " + group.getValue().size() + " 项"));
            rows.addAll(group.getValue());
        }
        // A single placeholder row stands in when nothing matched.
        if (rows.isEmpty()) {
            rows.add(new ProductRow(3, "empty", "未找到匹配商品，可切换全部货架或修改搜索词"));
        }
        // Every row key not seen before gets the next id.
        HashMap stableIds = adapter.idByKey;
        for (ProductRow row : (ArrayList<ProductRow>) rows) {
            if (!stableIds.containsKey(row.rowKey)) {
                Long rowId = adapter.version += 1L;
                stableIds.put(row.rowKey, rowId);
            }
        }
        adapter.notifyDataSetChanged();
        // Restores the saved position and offset, or the very top when scrollToTop is set.
        orderList.setSelectionFromTop(scrollToTop ? 0 : firstVisiblePosition, scrollToTop ? 0 : topOffset);
    }
}
