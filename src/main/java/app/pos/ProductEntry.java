package app.pos;

import java.util.Locale;

import org.json.JSONObject;

// 商品条目：searchKey 统一转为小写，count 不小于 0。
public final class ProductEntry {
    public final String id, title, subtitle, searchKey;
    public final boolean enabled;
    public int count;
    public final JSONObject[] skus;

    public ProductEntry(String id, String title, String subtitle, String searchKey, boolean enabled, int count, Object skus) {
        this.id = id; this.title = title; this.subtitle = subtitle; this.searchKey = searchKey.toLowerCase(Locale.ROOT);
        // searchKey must not be null, and skus must be a JSONObject[] or null. A negative count is
        // stored as 0.
        this.enabled = enabled; this.count = Math.max(0, count); this.skus = (JSONObject[]) skus;
    }
}
