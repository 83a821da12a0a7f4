package com.jalvalin.pos;

import app.pos.ActionRunnable;
import app.pos.ActivityTimerTask;
import app.pos.AdaptiveGridLayout;
import app.pos.ApiClient;
import app.pos.MapCache;
import app.pos.ImageLoader;
import app.pos.MainActionRunner;
import app.pos.MemberClickListener;
import app.pos.ProductEntry;
import app.pos.ReceiptLine2;
import app.pos.SkuOptionClickListener;
import app.pos.StockSync;
import app.pos.IconDrawable;
import app.pos.UiStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Rebuilds the sale tab (category chips, product grid and cart). When animate is false and
     * nothing that drives the catalog side has changed, only the cart panel is rebuilt.
     */
    public final void renderSaleScreen(boolean animate) {
        updateRefreshButton();
        if (contentFrame == null || !"sale".equals(activeTab)) return;
        View cartScroll;
        View summaryScroll;
        // An empty cart forgets the saved scroll offsets, so the next filled cart starts at the
        // top.
        if (cartItems.isEmpty()) {
            cartScrollY = 0;
            itemLimit = 0;
        } else if (rootLayout2 != null) {
            // 保存购物车与订单汇总的滚动位置
            cartScroll = rootLayout2.findViewWithTag("pos-cart-scroll");
            summaryScroll = rootLayout2.findViewWithTag("pos-order-summary");
            // The offset is read only from a view that is laid out and has no pending layout.
            // Otherwise an unsettled scroll position could overwrite the saved value.
            if (cartScroll instanceof ScrollView && cartScroll.isLaidOut() && !cartScroll.isLayoutRequested()) {
                cartScrollY = ((ScrollView) cartScroll).getScrollY();
            }
            if (summaryScroll instanceof ScrollView && summaryScroll.isLaidOut() && !summaryScroll.isLayoutRequested())
                itemLimit = ((ScrollView) summaryScroll).getScrollY();
        }
        // 目录、分类和搜索词都没变时只重建右侧购物车
        if (!animate && menuContainer != null && menuContainer.getParent() == contentFrame && rootLayout2 != null
                && renderedCatalog == catalog && categoryFilter.equals(renderedCategory)
                && keyword.equals(renderedKeyword)) {
            rootLayout2.removeAllViews();
            rootLayout2.addView(buildCartPanel(), new LinearLayout.LayoutParams(-1, -1));
            return;
        }

        contentFrame.removeAllViews();
        LinearLayout saleLayout = new LinearLayout(this);
        // Before the first layout contentFrame has width 0, so the screen width minus 108dp is
        // used instead. For example, 1280px at density 2 is 640dp, minus 108 gives 532dp, which
        // stacks vertically.
        int widthDp = Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        if (contentFrame.getWidth() > 0) {
            widthDp = Math.round(contentFrame.getWidth() / getResources().getDisplayMetrics().density);
        } else {
            widthDp -= 108;
        }
        // Below 660dp the catalog and cart are stacked vertically (1). Otherwise they sit side by
        // side (0).
        int saleOrientation = widthDp < 660 ? 1 : 0;
        saleLayout.setOrientation(saleOrientation);
        HashMap cacheReference = boxViews;
        // The expiry-label map is refilled below with one entry per visible card, keyed by sku id.
        cacheReference.clear();
        FrameLayout catalogFrame = new FrameLayout(this);
        catalogFrame.setTag("pos-catalog");

        LinearLayout column = createColumn(0);

        LinearLayout categoryRow = new LinearLayout(this);
        categoryRow.setGravity(16);
        JSONArray categories = catalog == null ? null : catalog.optJSONArray("categories");
        LinearLayout categoryList = new LinearLayout(this);
        categoryList.setOrientation(LinearLayout.HORIZONTAL);
        GridLayout categoryGrid = new GridLayout(this);
        categoryGrid.setColumnCount(4);
        if (categories != null) {
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category != null) {
                    String id = category.optString("id");
                    String name = category.optString("name");
                    Button chip = createActionButton(name, false, new ActionRunnable(this, id, 0));
                    boolean active = id.equals(categoryFilter);
                    chip.setTextSize(13);
                    chip.setTextColor(active ? COLOR_WARNING : COLOR_TEXT);
                    chip.setMinWidth(dpToPx(92));
                    chip.setMinimumWidth(dpToPx(92));
                    chip.setSingleLine();
                    chip.setEllipsize(TextUtils.TruncateAt.END);
                    chip.setBackground(createBadgeDrawable(active ? Color.rgb(250, 235, 230) : Color.rgb(236, 239, 243), 7, 0, COLOR_DIVIDER));
                    chip.setTag("pos-category-" + id);
                    if (refreshing) {
                        // Chips fill a four-column grid by index. For example, index 7 goes to row
                        // 1, column 3. Null categories still consume an index and leave an empty
                        // cell.
                        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / 4), GridLayout.spec(index % 4, 1.0f));
                        params.width = 0;
                        params.height = dpToPx(48);
                        params.setMargins(0, 0, dpToPx(6), dpToPx(6));
                        categoryGrid.addView(chip, params);
                    } else {
                        int betweenDp = 6;
                        int betweenHeight = dpToPx(48);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, betweenHeight);
                        setMarginsDp(params, 0, 0, betweenDp, 0);
                        categoryList.addView(chip, params);
                    }
                }
            }
        }

        // 展开时分类排成四列网格，收起时横向滚动
        int availableWidth;
        if (refreshing) {
            categoryRow.addView(categoryGrid, new LinearLayout.LayoutParams(0, -2, 1.0f));
        } else {
            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.setHorizontalScrollBarEnabled(false);
            strip.addView(categoryList);
            availableWidth = 0;
            int rowHeight = dpToPx(48);
            float weight = 1.0f;
            // Width 0 with weight 1 lets the strip take whatever space the 48dp toggle leaves.
            categoryRow.addView(strip, new LinearLayout.LayoutParams(availableWidth, rowHeight, weight));
        }
        boolean expanded = refreshing;
        Button expandToggle = createSmallButton(expanded ? "收起" : "展开", false, new MainActionRunner(this, 4));
        expandToggle.setTextColor(COLOR_MUTED);
        expandToggle.setBackground(createBadgeDrawable(Color.rgb(236, 239, 243), 7, 0, COLOR_DIVIDER));
        expandToggle.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        expandToggle.setSingleLine(true);
        LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        setMarginsDp(expandParams, 2, 0, 0, 0);
        categoryRow.addView(expandToggle, expandParams);
        LinearLayout.LayoutParams params = createFullWidthParams();
        setMarginsDp(params, 0, 0, 0, 10);
        column.addView(categoryRow, params);

        if (!keyword.isEmpty()) {
            Button searchSummary = createSmallButton("搜索：" + keyword + "   × 清除", true, new MainActionRunner(this, 9));
            int searchHeight = dpToPx(48);
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, searchHeight);
            setMarginsDp(searchParams, 6, 0, 6, 8);
            column.addView(searchSummary, searchParams);
        }
        ScrollView menuScroll = new ScrollView(this);
        menuScroll.setTag("pos-menu-scroll");
        menuScroll.setVerticalScrollBarEnabled(false);
        AdaptiveGridLayout productGrid = new AdaptiveGridLayout(this);
        productGrid.lastWidth = -1;
        productGrid.lastChildCount = -1;
        productGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        productGrid.setColumnCount(4);
        productGrid.setTag("pos-product-grid");

        // 按分类和搜索词筛选可售商品
        MapCache catalogIndex = stockSync.cache;
        String selectedCategory = categoryFilter;
        String keyword = this.keyword;
        String query;
        if (keyword == null) {
            query = "";
        } else {
            query = keyword.trim().toLowerCase(Locale.ROOT);
        }
        String[] terms;
        if (query.isEmpty()) {
            terms = new String[0];
        } else {
            terms = query.split("\\s+");
        }
        Set candidates = null;
        if (!"all".equals(selectedCategory)) {
            // An unknown category id yields an empty set, so no product is shown.
            candidates = (Set) catalogIndex.bitmaps.getOrDefault(selectedCategory, Collections.emptySet());
        }
        // 从按字符索引的集合中取最小的一个作为候选
        for (int index = 0; index < query.length(); index++) {
            char ch = query.charAt(index);
            if (!Character.isWhitespace(ch)) {
                Set charMatches = (Set) catalogIndex.headers.getOrDefault(ch, Collections.emptySet());
                if (candidates == null || charMatches.size() < candidates.size()) {
                    candidates = charMatches;
                }
            }
        }
        LinkedHashMap entries = catalogIndex.entries;
        // With no category and no query, every entry is walked in the insertion order of entries.
        Set ids = candidates == null ? entries.keySet() : candidates;
        ArrayList<ProductEntry> visible = new ArrayList<>();
        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            // Every id in the index sets must be a key of entries.
            ProductEntry entry = (ProductEntry) entries.get((String) iterator.next());
            // Only enabled entries with positive stock are listed. The category is rechecked
            // because the candidate set may have come from a character index.
            if (entry.enabled && entry.count > 0 && ("all".equals(selectedCategory) || selectedCategory.equals(entry.subtitle))) {
                boolean matchesAll = true;
                for (String term : terms) {
                    // Every whitespace-separated term must occur in searchText. For example, "milk
                    // tea" needs both "milk" and "tea".
                    if (!entry.searchKey.contains(term)) {
                        matchesAll = false;
                        break;
                    }
                }
                if (matchesAll) {
                    visible.add(entry);
                }
            }
        }

        for (ProductEntry entry : visible) {
            JSONObject[] pair = entry.skus;
            // skus holds the product at index 0 and the chosen variant at index 1.
            JSONObject box = pair[0];
            JSONObject variant = pair[1];
            LinearLayout card = createColumn(0);
            card.setTag("pos-product-" + variant.optString("id"));
            card.setContentDescription(box.optString("name") + "，" + variant.optString("name") + "，" + formatMoney(variant.optDouble("price")) + "元，库存" + variant.optInt("stock"));
            int stock = variant.optInt("stock");
            card.setBackground(createBadgeDrawable(Color.WHITE, 12, 1, COLOR_DIVIDER));
            UiStyle.setRoundedRipple(card, 12);
            FrameLayout imageBox = new FrameLayout(this);
            int cardColor;
            try {
                cardColor = Color.parseColor(box.optString("color"));
            } catch (IllegalArgumentException iae) {
                // Colour strings that parseColor rejects with IllegalArgumentException fall back
                // to bgColor.
                cardColor = COLOR_PALE_GREEN;
            }
            imageBox.setBackground(createBadgeDrawable(cardColor, 8, 0, cardColor));
            imageBox.setClipToOutline(true);
            // The emoji label sits under the picture and stays visible until an image is drawn
            // over it.
            TextView fallback = createLabel(box.optString("emoji", "点"), 36, COLOR_TEXT, false);
            fallback.setGravity(17);
            imageBox.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            ImageView picture = new ImageView(this);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The card's content description already announces name, price and stock, so the
            // picture is skipped by accessibility.
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageBox.addView(picture, new FrameLayout.LayoutParams(-1, -1));
            imageLoader.load(picture, box.optString("coverImage"), apiClient.baseUrl);
            card.addView(imageBox, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            String variantName = variant.optString("name");
            // 默认或标准规格不显示规格名
            String title = box.optString("name") + (variantName.isEmpty() || "默认".equals(variantName) || "标准".equals(variantName) ? "" : " · " + variantName);
            TextView titleLabel = createLabel(title, 15, COLOR_TEXT, true);
            titleLabel.setMaxLines(2);
            // Titles always take exactly two lines so cards in a row line up.
            titleLabel.setMinLines(2);
            titleLabel.setEllipsize(TextUtils.TruncateAt.END);
            int titleMinDp = 50;
            // These heights scale with the font setting so larger text is not clipped.
            int titleHeight = dpToPx(UiStyle.scaleForFont(this, titleMinDp));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, titleHeight);
            setMarginsDp(titleParams, 9, 5, 9, 0);
            card.addView(titleLabel, titleParams);
            LinearLayout priceRow = new LinearLayout(this);
            priceRow.setGravity(16);
            priceRow.addView(createLabel("¥" + formatMoney(variant.optDouble("price")), 16, COLOR_TEXT, true), new LinearLayout.LayoutParams(0, dpToPx(UiStyle.scaleForFont(this, 30)), 1.0f));
            // Stock of 3 or less is drawn in the warning colour.
            priceRow.addView(createLabel("库存 " + stock, 12, stock <= 3 ? COLOR_WARNING : COLOR_MUTED, false));
            int priceRowHeight = dpToPx(UiStyle.scaleForFont(this, 30));
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-1, priceRowHeight);
            setMarginsDp(priceParams, 9, 0, 9, 5);
            card.addView(priceRow, priceParams);
            TextView expiry = createLabel("", 12, COLOR_MUTED, false);
            expiry.setTag("pos-product-expiry-" + variant.optString("id"));
            expiry.setMinLines(3);
            expiry.setMaxLines(3);
            expiry.setEllipsize(TextUtils.TruncateAt.END);
            expiry.setPadding(0, dpToPx(3), 0, dpToPx(3));
            expiry.setOnClickListener(new MemberClickListener(this, variant, 0));
            // Lets later updates find a card's expiry label by sku id without rebuilding the grid.
            cacheReference.put(variant.optString("id"), expiry);
            String skuId = variant.optString("id");
            bindBatchInfo(expiry, box, variant, (List) batchesBySku.getOrDefault(skuId, Collections.emptyList()));
            int expiryHeight = dpToPx(UiStyle.scaleForFont(this, 52));
            LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(-1, expiryHeight);
            setMarginsDp(expiryParams, 9, 0, 9, 0);
            card.addView(expiry, expiryParams);
            // Cards whose variant stock is not positive are dimmed. Tapping is still handled by
            // the listener.
            card.setAlpha(stock > 0 ? 1.0f : 0.58f);
            card.setOnClickListener(new SkuOptionClickListener(this, stock, box, variant));
            GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
            gridParams.width = dpToPx(170);
            gridParams.height = dpToPx(252);
            productGrid.addView(card, gridParams);
        }
        // The empty message depends on whether a search is active.
        if (productGrid.getChildCount() == 0) {
            TextView empty = createLabel(
                    this.keyword.isEmpty() ? "当前分类暂无可售商品\n可前往库存页维护数量" : "没有找到匹配商品\n试试其他名称、规格或条码",
                    15,
                    COLOR_MUTED,
                    false);
            empty.setGravity(Gravity.CENTER);
            int emptyHeightDp = 220;
            int emptyHeightPx = dpToPx(emptyHeightDp);
            menuScroll.addView(empty, new LinearLayout.LayoutParams(-1, emptyHeightPx));
        } else {
            menuScroll.addView(productGrid, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        column.addView(menuScroll, scrollParams);
        catalogFrame.addView(column, new FrameLayout.LayoutParams(-1, -1));
        Runnable searchAction = new MainActionRunner(this, 13);
        View searchButton = createRefreshButton("搜索商品", "search", COLOR_BACKGROUND, COLOR_TEXT, searchAction);
        searchButton.setTag("pos-search");
        int buttonSizeDp = 52;
        int buttonSizePx = dpToPx(buttonSizeDp);
        FrameLayout.LayoutParams overlay = new FrameLayout.LayoutParams(buttonSizePx, buttonSizePx, Gravity.BOTTOM | Gravity.END);
        overlay.setMargins(0, 0, dpToPx(14), dpToPx(14));
        catalogFrame.addView(searchButton, overlay);
        LinearLayout.LayoutParams menuParams = saleOrientation != 0
                ? new LinearLayout.LayoutParams(-1, 0, 1.0f)
                : new LinearLayout.LayoutParams(0, -1, 1.0f);
        saleLayout.addView(catalogFrame, menuParams);
        View gap = new View(this);
        int gapSizeDp = 12;
        int gapSizePx = dpToPx(gapSizeDp);
        // The gap is 12dp high when stacked and 16dp wide side by side.
        LinearLayout.LayoutParams gapParams = saleOrientation != 0 ? new LinearLayout.LayoutParams(-1, gapSizePx) : new LinearLayout.LayoutParams(dpToPx(16), -1);
        saleLayout.addView(gap, gapParams);
        rootLayout2 = new FrameLayout(this);
        rootLayout2.addView(buildCartPanel(), new LinearLayout.LayoutParams(-1, -1));
        // The cart takes 32% of the width, clamped to 300–380dp. For example, 1000dp gives 320,
        // 800dp gives 300 and 1400dp gives 380.
        int cartWidthDp = Math.max(300, Math.min(380, Math.round(widthDp * 0.32f)));
        // When stacked, the weights 1.25 to 1.0 give the cart 5/9 of the height left after the
        // gap.
        LinearLayout.LayoutParams cartParams = saleOrientation != 0
                ? new LinearLayout.LayoutParams(-1, 0, 1.25f)
                : new LinearLayout.LayoutParams(dpToPx(cartWidthDp), -1);
        saleLayout.addView(rootLayout2, cartParams);
        contentFrame.addView(saleLayout, new LinearLayout.LayoutParams(-1, -1));
        // These values are what the fast path at the top of this method compares against.
        menuContainer = saleLayout;
        renderedCatalog = catalog;
        renderedCategory = categoryFilter;
        renderedKeyword = this.keyword;
    }

    /**
     * Does nothing if no TextView tagged "member-countdown" is in rootLayout. rootLayout must be
     * non-null.
     */
    public final void refreshCountdown() {
        View view = rootLayout.findViewWithTag("member-countdown");
        if (view instanceof TextView) ((TextView) view).setText(countdownSeconds + "s");
    }

    /**
     * Adds one unit of a sku with its option array. The sku is looked up again in the current
     * index by box's "id", so a stale or sold-out sku is refused. Adding is blocked while a
     * payment result is being checked.
     */
    public final void addToCart(JSONObject box, JSONArray variant, String dueAmount, double quickCode) {
        if (isBusy()) {
            showToast("请先核对当前收款结果");
            return;
        }
        MapCache catalogIndex = stockSync.cache;
        String skuId = box.optString("id");
        ProductEntry entry = (ProductEntry) catalogIndex.entries.get(skuId);
        if (entry == null || !entry.enabled || entry.count <= 0) {
            showToast("该规格已变更或售罄，请刷新商品");
            return;
        }
        JSONObject[] pair = entry.skus;
        JSONObject product = pair[0];
        JSONObject sku = pair[1];
        // 同一规格和同一组选项合并为一行
        String id = sku.optString("id") + ":" + variant;
        for (ReceiptLine2 item : (ArrayList<ReceiptLine2>) cartItems) {
            if (item.orderId.equals(id)) {
                // The quantity grows by one but never past count.
                item.state = Math.min(item.count, item.state + 1);
                resetAndRecalculate();
                return;
            }
        }
        product.optString("id");
        String name = product.optString("name");
        product.optString("type");
        String skuId2 = sku.optString("id");
        String skuName2 = sku.optString("name");
        product.optString("emoji", "点");
        // Unit price is the sku price plus quickCode. For example, 12.5 + 3 gives 15.5.
        double d = sku.optDouble("price") + quickCode;
        // Stock is captured when the line is created and not refreshed on later adds.
        int storage = sku.optInt("stock");
        ReceiptLine2 line = new ReceiptLine2(id, name, skuId2, skuName2, d, storage, variant, dueAmount);
        cartItems.add(line);
        resetAndRecalculate();
    }

    /**
     * Carries the display density so the size can be converted to pixels.
     */
    public final IconDrawable createIconDrawable(String text, int size) {
        return new IconDrawable(text, size, getResources().getDisplayMetrics().density);
    }
}
