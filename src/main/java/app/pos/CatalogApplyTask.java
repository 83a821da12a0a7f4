package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/**
 * A response without a "catalog" object triggers a full sync instead of clearing the current
 * catalog. The update count rises before the response is applied.
 */
public final class CatalogApplyTask implements Runnable {
    /**
     * storeId is matched against sessionGeneration and sessionId against catalogSyncGeneration. All three
     * values and the cache key must match.
     */
    public final MainActivity activity; public final long storeId; public final long sessionId; public final String shopKey; public final JSONObject catalogJson; public final JSONObject detailJson; public final long timestamp;
    public CatalogApplyTask(MainActivity activity,long storeId,long sessionId,String shopKey,JSONObject catalogJson,JSONObject detailJson,long timestamp){this.activity=activity;this.storeId=storeId;this.sessionId=sessionId;this.shopKey=shopKey;this.catalogJson=catalogJson;this.detailJson=detailJson;this.timestamp=timestamp;}
    // Applies the catalog only if this response still belongs to the latest request; falls back to a full sync otherwise.
    @Override public void run(){ MainActivity activity=this.activity;if(!activity.isDestroyed() && storeId==activity.sessionGeneration && sessionId==activity.catalogSyncGeneration && shopKey.equals(activity.buildCacheKey())){if(catalogJson!=null&&catalogJson.optJSONObject("catalog")!=null){activity.catalog=catalogJson.optJSONObject("catalog");activity.stockSync.restoreCount++;activity.applyCache(shopKey,sessionId,detailJson,timestamp);}else activity.sync(true);} }
}
