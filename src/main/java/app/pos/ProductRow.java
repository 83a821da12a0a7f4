/*
 * Models one row of the product list. One constructor builds a plain row from type, key and title.
 * The other builds from product and SKU JSON: type 1 with key sku:<id> when a SKU is given,
 * otherwise type 2 with key product:<id>.
 */
package app.pos;

import java.util.Set;

import org.json.JSONObject;

// 商品列表行：rowType 1 为 SKU 行，2 为无规格商品行；searchText 为小写的搜索文本。
public final class ProductRow {
    public final int rowType;
    public final String rowKey, title, searchText, groupKey, skuId;
    public final JSONObject skuJson, productJson;
    public final Set filterTags;

    public ProductRow(int rowType, String rowKey, String title) {
        // Plain rows have empty search text, group key and SKU id, no JSON, and an empty tag set.
        this.rowType = rowType; this.rowKey = rowKey; this.title = title; this.searchText = "";
        this.groupKey = ""; this.skuId = ""; skuJson = productJson = null;
        filterTags = java.util.Collections.emptySet();
    }

    public ProductRow(JSONObject product, JSONObject sku, String stockKey, java.util.HashSet initialFilterTags) {
        this.productJson = product;
        this.skuJson = sku;
        this.groupKey = stockKey;
        // The tag set is stored as given, so later changes to that set show through this row.
        this.filterTags = initialFilterTags;
        rowType = sku == null ? 2 : 1;
        skuId = sku == null ? "" : sku.optString("id");
        rowKey = sku == null
                ? "product:" + product.optString("id")
                : "sku:" + skuId;
        title = product.optString("name") + " · 暂无规格，请在后台维护";
        String text = product.optString("name") + " " + product.optString("id")
            + " " + product.optString("barcode") + " " + product.optString("code");
        if (sku != null) {
            text += " " + sku.optString("name") + " " + skuId + " "
                + sku.optString("barcode") + " " + sku.optString("code");
        }
        // Names, ids, barcodes and codes of the product and SKU are joined with spaces and
        // lowercased with the ROOT locale.
        searchText = text.toLowerCase(java.util.Locale.ROOT);
    }
}
