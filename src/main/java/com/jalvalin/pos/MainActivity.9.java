package com.jalvalin.pos;

import app.pos.DailyBarChartView;
import app.pos.DeferredAction;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.InputTextWatcher;
import app.pos.ItemSpec;
import app.pos.MainAction;
import app.pos.MainActionRunner;
import app.pos.MainActionTask;
import app.pos.ProductAnalysisStore;
import app.pos.ProductRow;
import app.pos.ReceiptListAdapter;
import app.pos.SortComparator;
import app.pos.SwitchMapper;
import app.pos.DateFormats;
import app.pos.UiStyle;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Rebuilds the whole order tab. showingHistory switches between history-query mode and the
     * auto-refreshed recent list, and changes the header, status line and paging controls.
     */
    public final void renderOrderPanel() {
        contentFrame.removeAllViews();
        ViewGroup group = createColumn(0);
        LinearLayout listHeader = new LinearLayout(this);
        listHeader.setOrientation(0);
        listHeader.setGravity(16);
        String queryRange = this.showingHistory
                ? historyStart + " 至 " + historyEnd + " · 历史查询"
                : feedStartDate + " 至 " + feedEndDate + " · 最新 200 笔以内";
        listHeader.addView(createLabel(queryRange, 13, COLOR_MUTED, false),
                new LinearLayout.LayoutParams(0, dpToPx(42), 1.0F));
        Button syncBtn = createActionButton("同步近期", false, new MainActionRunner(this, 14));
        LinearLayout.LayoutParams syncParams = new LinearLayout.LayoutParams(dpToPx(110), dpToPx(48));
        listHeader.addView(syncBtn, syncParams);
        Button historyBtn = createActionButton("查历史订单", false, new MainActionRunner(this, 27));
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(dpToPx(130), dpToPx(48));
        setMarginsDp(historyParams, 8, 0, 0, 0);
        listHeader.addView(historyBtn, historyParams);
        group.addView(listHeader);
        ViewGroup filterHeader = new LinearLayout(this);
        TextView searchField = createInputField("在已同步摘要中查找订单号、流水号", 1);
        searchField.setSingleLine(true);
        searchField.setText(orderKeyword);
        filterHeader.addView(searchField, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0F));
        Button statusFilterBtn = createSmallButton("状态：".concat("all".equals(orderStatusFilter) ? "全部" : orderStatusLabel(orderStatusFilter)),
                false, new MainActionRunner(this, 28));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dpToPx(145), dpToPx(48));
        setMarginsDp(statusParams, 8, 0, 0, 0);
        filterHeader.addView(statusFilterBtn, statusParams);
        Button platformFilterBtn = createSmallButton("来源：".concat(!"all".equals(orderSourceFilter) ? PosHelper.resolvePlatform(orderSourceFilter, "").label : "全部"),
                false, new MainActionRunner(this, 29));
        LinearLayout.LayoutParams platformFilterParams = new LinearLayout.LayoutParams(dpToPx(145), dpToPx(48));
        setMarginsDp(platformFilterParams, 8, 0, 0, 0);
        filterHeader.addView(platformFilterBtn, platformFilterParams);
        group.addView(filterHeader);
        TextView filterHint = createLabel("筛选在本机完成；未匹配到摘要时，可查询历史。展开、重打和退款前实时读取订单详情。", 11, COLOR_MUTED, false);
        LinearLayout.LayoutParams filterHintParams = createFullWidthParams();
        setMarginsDp(filterHintParams, 0, 6, 0, 8);
        group.addView(filterHint, filterHintParams);
        countdownLabel = createLabel(this.showingHistory
                ? "历史查询结果；点击同步近期可恢复自动刷新。"
                : recentOrdersHint + " · " + orderSyncStatus, 11, COLOR_MUTED, false);
        LinearLayout.LayoutParams countdownLp = createFullWidthParams();
        setMarginsDp(countdownLp, 0, 0, 0, 8);
        group.addView(countdownLabel, countdownLp);
        ScrollView scrollView = new ScrollView(this);
        listContainer = createColumn(0);
        renderOrders();
        scrollView.addView(listContainer);
        group.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // More history pages are offered only while the server returned a cursor and fewer than
        // 1000 summaries are held. At 1000 the cap notice below replaces the button.
        if (this.showingHistory && !historyCursor.isEmpty() && historyOrders.size() < 1000) {
            Button nextPageBtn = createActionButton("读取下一页历史摘要", false, new MainActionTask(this, 0));
            group.addView(nextPageBtn, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        }
        if (this.showingHistory && historyOrders.size() >= 1000) {
            group.addView(createLabel("本次最多展示 1000 笔，请缩短日期或指定订单号继续查询。", 12, COLOR_MUTED, false));
        }
        contentFrame.addView(group, new LinearLayout.LayoutParams(-1, -1));
        // The watcher is attached after setText, so restoring the saved search text does not fire
        // it.
        searchField.addTextChangedListener(new InputTextWatcher(this, 0));
    }

    /**
     * Gravity 16 centres text vertically and style 1 is bold. The size is in sp, the default unit
     * of setTextSize.
     */
    public final TextView createLabel(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setIncludeFontPadding(false);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(16);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, 1);
        }
        FontManager.applyTypeface(view);
        return view;
    }

    /** Returns {product, sku} for an enabled SKU, or null when none matches. */
    public final JSONObject[] findEnabledSku(String skuId) {
        ReceiptListAdapter index = receiptAdapter;
        if (index != null) {
            ProductRow row = (ProductRow) index.skuMap.get(skuId);
            if (row != null) {
                JSONObject product = row.productJson;
                if (product.optBoolean("enabled", true)) {
                    JSONObject sku = row.skuJson;
                    if (sku.optBoolean("enabled", true)) {
                        return new JSONObject[]{product, sku};
                    }
                }
            }
        }
        JSONObject catalogJson = catalog;
        JSONArray products;
        if (catalogJson == null) {
            products = null;
        } else {
            products = catalogJson.optJSONArray("inventoryProducts");
        }
        if (products == null) {
            JSONObject fallback = catalog;
            if (fallback != null) {
                products = fallback.optJSONArray("products");
            }
        }
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optBoolean("enabled", true)) {
                JSONArray skus = product.optJSONArray("skus");
                for (int j = 0; skus != null && j < skus.length(); j++) {
                    JSONObject sku = skus.optJSONObject(j);
                    // The first enabled product and SKU pair with a matching id wins, so duplicate
                    // ids resolve by catalog order.
                    if (sku != null && sku.optBoolean("enabled", true) && skuId.equals(sku.optString("id"))) {
                        return new JSONObject[]{product, sku};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Draws only when the products-report view is active and a report has been loaded. Otherwise
     * the current content stays.
     */
    public final void renderProductsReport() {
        if ("products-report".equals(activeTab) && analysisData != null) {
            contentFrame.removeAllViews();
            ViewGroup group = createColumn(0);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(16);
            header.addView(createLabel(reportStartDate + " 至 " + reportEndDate
                    + " · 商品销售/退款流水发生日期", 13, COLOR_TEXT, true),
                    new LinearLayout.LayoutParams(0, dpToPx(42), 1.0F));
            Button syncBtn = createSmallButton("同步最新", false, new MainActionTask(this, 21));
            header.addView(syncBtn, new LinearLayout.LayoutParams(dpToPx(105), dpToPx(48)));
            group.addView(header);
            ViewGroup rangeRow = new LinearLayout(this);
            int[] dayOptions = {7, 28, 90, 365};
            for (int i = 0; i < 4; i++) {
                int days = dayOptions[i];
                // The range button matching analysisDays is drawn as selected.
                Button rangeBtn = createSmallButton("近 " + days + " 天", days == analysisDays, new MainAction(this, days, 2));
                LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(dpToPx(115), dpToPx(48));
                setMarginsDp(rangeParams, 0, 0, 8, 0);
                rangeRow.addView(rangeBtn, rangeParams);
            }
            group.addView(rangeRow);
            TextView hint = createLabel("平板计算销量、金额与库存覆盖提示；退款在发生日期计入。库存覆盖按窗口日均净销量估算，建议执行前核对实物库存。",
                    11, COLOR_MUTED, false);
            LinearLayout.LayoutParams hintParams = createFullWidthParams();
            setMarginsDp(hintParams, 0, 8, 0, 8);
            group.addView(hint, hintParams);
            ViewGroup searchRow = new LinearLayout(this);
            TextView searchField = createInputField("查找商品或规格", 1);
            searchField.setSingleLine(true);
            searchField.setText(analysisKeyword);
            searchRow.addView(searchField, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0F));
            String sortLabel;
            // productSortKey must be non-null for this switch. Any unrecognised value is labelled as
            // sorting by net quantity.
            switch (productSortKey) {
                case "amount":
                    sortLabel = "净销售额";
                    break;
                case "slow":
                    sortLabel = "滞销关注";
                    break;
                case "cover":
                    sortLabel = "库存覆盖";
                    break;
                default:
                    sortLabel = "净销量";
                    break;
            }
            Button sortBtn = createSmallButton("排序：" + sortLabel, false, new MainActionTask(this, 3));
            LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(dpToPx(165), dpToPx(48));
            setMarginsDp(sortParams, 8, 0, 0, 0);
            searchRow.addView(sortBtn, sortParams);
            group.addView(searchRow);
            ScrollView scrollView = new ScrollView(this);
            // reportContainer is assigned before renderProductsReportList, which returns without
            // drawing while it is null.
            reportContainer = createColumn(0);
            renderProductsReportList();
            scrollView.addView(reportContainer);
            group.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            ProductAnalysisStore store = productAnalysis;
            TextView footer = createLabel("统计资料仅保留在当前员工会话内。已同步 "
                    + store.snapshot().skuRows.size() + " 条 SKU / 日摘要 · " + DateFormats.formatTime(store.snapshot().syncedAt),
                    11, COLOR_MUTED, false);
            LinearLayout.LayoutParams footerParams = createFullWidthParams();
            setMarginsDp(footerParams, 0, 6, 0, 0);
            group.addView(footer, footerParams);
            contentFrame.addView(group, new LinearLayout.LayoutParams(-1, -1));
            // The watcher is attached after setText, so restoring analysisKeyword does not trigger a
            // re-filter while the view is being built.
            searchField.addTextChangedListener(new InputTextWatcher(this, 2));
        }
    }

    public final void showToast(String message) {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, 1).show();
    }

    public final void onBatchesLoaded() {
        // The dirty flag is cleared and the per-SKU map is rebuilt from scratch. No batch from an
        // earlier load survives, and a null batchData leaves the map empty.
        batchesDirty = false;
        HashMap batches = batchesBySku;
        batches.clear();
        JSONObject data = batchData;
        JSONArray array;
        if (data == null) {
            array = null;
        } else {
            array = filterByInventory(data.optJSONArray("batches"));
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject batch = array.optJSONObject(i);
            if (batch != null) {
                ((List) batches.computeIfAbsent(batch.optString("skuId"), new SwitchMapper(2)))
                        .add(new ItemSpec(batch.optString("skuId"), batch.optString("expiresOn"),
                        batch.optString("status"), batch.optInt("remainingQuantity")));
            }
        }
        refreshBadges();
        // The batch dialog is only redrawn while it is showing.
        Dialog dialog = this.batchDialog;
        if (dialog != null && dialog.isShowing()) {
            renderShelfLifeBatches();
        }
        if (inventoryReloadPending) {
            // The pending flag is cleared before reloading, so each request triggers exactly one
            // inventory refresh.
            inventoryReloadPending = false;
            refreshShelves(false);
        }
    }

    /**
     * Redraws only the list part of the report: totals, the chart, filtered and sorted metric
     * cards, and pager buttons. The header and search row are left untouched.
     */
    public final void renderProductsReportList() {
        if (this.reportContainer != null && "products-report".equals(activeTab) && analysisData != null) {
            this.reportContainer.removeAllViews();
            ArrayList<JSONObject> matches = new ArrayList<>();
            JSONArray metrics = analysisData.optJSONArray("metrics");
            String totalText = "窗口合计 · 净销量 "
                    + String.format(Locale.CHINA, "%.2f", Double.valueOf(analysisData.optDouble("netQuantity")))
                    + " 件 · 净销售额 ¥" + formatCents(analysisData.optLong("netCents"));
            TextView totalView = createLabel(totalText, 14, COLOR_TEXT, true);
            LinearLayout.LayoutParams totalParams = createFullWidthParams();
            setMarginsDp(totalParams, 0, 10, 0, 6);
            this.reportContainer.addView(totalView, totalParams);
            JSONObject byDate = analysisData.optJSONObject("byDate");
            TreeMap<String, Long> daily = new TreeMap<>();
            if (byDate != null) {
                Iterator<String> iterator = byDate.keys();
                while (iterator.hasNext()) {
                    String date = iterator.next();
                    daily.put(date, byDate.optLong(date));
                }
            }
            LinkedHashMap<String, Long> totals = new LinkedHashMap<>();
            // More than a month of days is grouped by month
            boolean monthly = daily.size() > 31;
            for (Map.Entry<String, Long> entry : daily.entrySet()) {
                String key;
                if (monthly) {
                    // In monthly mode every day folds into the first of its month, so yyyy-MM-15
                    // and yyyy-MM-28 both add to yyyy-MM-01. A key shorter than seven characters
                    // would throw here.
                    key = entry.getKey().substring(0, 7) + "-01";
                } else {
                    key = entry.getKey();
                }
                long sum = totals.getOrDefault(key, 0L);
                totals.put(key, entry.getValue() + sum);
            }
            String chartTitle = (monthly ? "按月" : "每日").concat("净销售额 · 元 · 窗口合计");
            this.reportContainer.addView(createLabel(chartTitle, 12, COLOR_MUTED, false));
            View chart = new DailyBarChartView(this, totals);
            chart.setContentDescription((monthly ? "按月" : "每日").concat("商品净销售额柱状图"));
            this.reportContainer.addView(chart, new LinearLayout.LayoutParams(-1, dpToPx(145)));
            // The query is trimmed and lowercased with Locale.ROOT to match the lowercased
            // "productName skuName" text. An empty query matches every metric.
            String query = analysisKeyword.trim().toLowerCase(Locale.ROOT);
            for (int i = 0; metrics != null && i < metrics.length(); i++) {
                JSONObject metric = metrics.optJSONObject(i);
                if (metric != null && (metric.optString("productName") + " " + metric.optString("skuName"))
                        .toLowerCase(Locale.ROOT).contains(query)) {
                    matches.add(metric);
                }
            }
            matches.sort(new SortComparator(0, this));
            if (matches.isEmpty()) {
                this.reportContainer.addView(createHintLabel("所选范围没有匹配的商品资料"));
            }
            // Page count is the ceiling of matches / 200 with a minimum of one, so 450 matches
            // give (450 + 199) / 200 = 3 pages and no matches still give one empty page. The
            // stored page is then clamped so a narrower search or range cannot leave it past the
            // end and make subList throw.
            int pageCount = Math.max(1, (matches.size() + 199) / 200);
            currentPage = Math.min(currentPage, pageCount - 1);
            this.reportContainer.addView(createLabel("匹配 " + matches.size() + " 项 · 第 " + (currentPage + 1) + " / " + pageCount
                    + " 页 · 每页最多 200 项", 11, COLOR_MUTED, false));
            // Row numbers continue across pages: the counter starts at currentPage * 200 and is
            // incremented before use, so page 2 starts at 201.
            int rowNumber = currentPage * 200;
            for (JSONObject metric : matches.subList(rowNumber, Math.min(matches.size(), rowNumber + 200))) {
                LinearLayout card = createColumn(0);
                card.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
                card.setBackground(createBadgeDrawable(-1, 14, 1, COLOR_DIVIDER));
                rowNumber++;
                card.addView(createLabel(rowNumber + "  " + metric.optString("productName") + " · "
                        + metric.optString("skuName"), 15, COLOR_TEXT, true));
                boolean historical = metric.optBoolean("historicalSku");
                String coverText;
                // A missing or JSON-null daysCover means there is no usable net sales rate, so it
                // shows a message instead of a number.
                if (!metric.isNull("daysCover") && metric.has("daysCover")) {
                    coverText = "约 " + String.format(Locale.CHINA, "%.1f", Double.valueOf(metric.optDouble("daysCover")))
                            + " 天";
                } else {
                    coverText = "暂无有效净销量";
                }
                String stockText = historical ? "历史规格，无当前库存资料"
                        : "当前库存 " + metric.optDouble("currentStock")
                        + " · 库存覆盖 " + coverText;
                card.addView(createLabel("净销量 " + metric.optDouble("netQuantity")
                        + " 件 · 净销售额 ¥" + formatCents(metric.optLong("netCents")) + " · "
                        + stockText, 12, COLOR_MUTED, false));
                // The slow-moving warning is only for current SKUs that have stock on hand and
                // zero or negative net quantity in the window. Historical SKUs have no stock
                // figure to compare.
                if (!historical && metric.optDouble("currentStock") > 0.0 && metric.optDouble("netQuantity") <= 0.0) {
                    card.addView(createLabel("所选窗口无有效净销量，建议关注滞销与库存周转。",
                            11, COLOR_ERROR, true));
                }
                LinearLayout.LayoutParams cardParams = createFullWidthParams();
                setMarginsDp(cardParams, 0, 8, 0, 0);
                this.reportContainer.addView(card, cardParams);
            }
            ViewGroup pager = new LinearLayout(this);
            if (currentPage > 0) {
                Button prevBtn = createActionButton("上一页", false, new MainActionTask(this, 18));
                LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                setMarginsDp(prevParams, 0, 8, 8, 0);
                pager.addView(prevBtn, prevParams);
            }
            if (currentPage + 1 < pageCount) {
                Button nextBtn = createActionButton("下一页", false, new MainActionTask(this, 19));
                LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                setMarginsDp(nextParams, 0, 8, 0, 0);
                pager.addView(nextBtn, nextParams);
            }
            this.reportContainer.addView(pager);
        }
    }
}
