package app.pos;

import java.util.Locale;

import org.json.JSONObject;

// 商品条目：searchKey 统一转为小写，stock 不小于 0。
public final class ProductEntry {
    public final String productId, skuId, categoryId, searchKey;
    public final boolean enabled;
    public int stock;
    public final JSONObject[] productAndSku;

    public ProductEntry(String productId, String skuId, String categoryId, String searchKey, boolean enabled, int stock, Object productAndSku) {
        this.productId = productId; this.skuId = skuId; this.categoryId = categoryId; this.searchKey = searchKey.toLowerCase(Locale.ROOT);
        // searchKey must not be null, and productAndSku must be a JSONObject[] or null. A negative stock is
        // stored as 0.
        this.enabled = enabled; this.stock = Math.max(0, stock); this.productAndSku = (JSONObject[]) productAndSku;
    }
}
