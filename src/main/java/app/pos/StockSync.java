/*
 * Applies one SKU's counted stock to every JSON record held for it, mirrors the count into the
 * cached ProductEntry, and then recomputes totalStock and soldOut on each JSON record of the
 * owning product. pickFields and pickFieldsAll copy chosen keys out of JSON objects and arrays,
 * skipping missing keys and entries that are not objects.
 */
package app.pos;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps JSON product and SKU records in step with stock counts. skuRecordsById is looked up by SKU id
 * and productRecordsById by product id, each holding the JSON objects to update.
 */
public final class StockSync {
    /**
     * Holds a ProductEntry per SKU id; its productId ties a SKU to its product and blocks updates
     * that name a different product.
     */
    public final MapCache cache = new MapCache();
    public final HashMap skuRecordsById = new HashMap();
    public final HashMap productRecordsById = new HashMap();

    public String cacheKey = "";

    public String merchantId = "";

    public String catalogVersion = "";

    public String inventoryCursor = "";
    public long fullSyncCount;
    public long inventoryDeltaCount;
    public long restoreCount;
    public long inventoryRowCount;

    /**
     * A null array gives an empty result; each object entry yields a new object with only the
     * listed keys, and other entries are dropped, so result indices can shift.
     */
    public static JSONArray pickFieldsAll(JSONArray array, String... strArr) {
        JSONArray result = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject optJSONObject = array.optJSONObject(i);
            if (optJSONObject != null) {
                result.put(pickFields(optJSONObject, strArr));
            }
        }
        return result;
    }

    public static JSONObject pickFields(JSONObject jSONObject, String... strArr) {
        JSONObject result = new JSONObject();
        if (jSONObject == null) {
            return result;
        }
        // Any JSON error stops copying and returns the keys copied so far.
        try {
            for (String str : strArr) {
                if (jSONObject.has(str)) {
                    result.put(str, jSONObject.get(str));
                }
            }
        } catch (Exception unused) {
        }
        return result;
    }

    public final void applyStock(String productId, String skuId, int stock, String inventoryAt, String inventoryBy) {
        List skuList = (List) this.skuRecordsById.get(skuId);
        // Unknown SKUs and negative counts are ignored, with no change made.
        if (skuList != null && stock >= 0) {
            MapCache mapCache = this.cache;
            ProductEntry productEntry = (ProductEntry) mapCache.entries.get(skuId);
            // An empty productId is filled from the cache; a non-empty one must match the cached
            // product, or nothing changes.
            if (productId.isEmpty() && productEntry != null) {
                productId = productEntry.productId;
            }
            if (productEntry == null || productId.equals(productEntry.productId)) {
                // Writes happen in place, so a JSON error partway through leaves earlier records
                // updated and skips the rest.
                try {
                    Iterator it = skuList.iterator();
                    while (it.hasNext()) {
                        ((JSONObject) it.next()).put("stock", stock).put("lastInventoryAt", inventoryAt).put("lastInventoryBy", inventoryBy);
                    }
                    if (productEntry != null) {
                        String currentStoreId = this.cacheKey;
                        long version = mapCache.version;
                        // The cached entry is updated only when the cache belongs to the current
                        // cacheKey.
                        if (mapCache.cacheKey.equals(currentStoreId) && mapCache.version == version) {
                            ProductEntry cachedEntry = (ProductEntry) mapCache.entries.get(skuId);
                            if (cachedEntry != null && cachedEntry.productId.equals(productId) && stock >= 0) {
                                cachedEntry.stock = stock;
                            }
                        }
                    }
                    // Recompute the product totals from its enabled SKUs
                    List products = (List) this.productRecordsById.get(productId);
                    Iterator productIt = (products == null ? Collections.emptyList() : products).iterator();
                    while (productIt.hasNext()) {
                        JSONObject jSONObject = (JSONObject) productIt.next();
                        JSONArray optJSONArray = jSONObject.optJSONArray("skus");
                        // Example: enabled SKUs at 3 and -2 plus a disabled one at 5 give
                        // totalStock 3 and soldOut false; a missing enabled flag counts as
                        // enabled.
                        int totalStock = 0;
                        for (int i = 0; optJSONArray != null && i < optJSONArray.length(); i++) {
                            JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                            if (optJSONObject != null && optJSONObject.optBoolean("enabled", true)) {
                                totalStock += Math.max(0, optJSONObject.optInt("stock"));
                            }
                        }
                        jSONObject.put("totalStock", totalStock).put("soldOut", totalStock <= 0);
                    }
                } catch (Exception unused) {
                }
            }
        }
    }
}
