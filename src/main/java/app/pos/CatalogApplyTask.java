package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/**
 * A response without a "catalog" object triggers a full sync instead of clearing the current
 * catalog. The update count rises before the response is applied.
 */
public final class CatalogApplyTask implements Runnable {
    /**
     * session is matched against sessionGeneration and generation against catalogSyncGeneration. All three
     * values and the cache key must match.
     */
    public final MainActivity activity; public final long session; public final long generation; public final String cacheKey; public final JSONObject cachedSnapshot; public final JSONObject response; public final long sequence;
    public CatalogApplyTask(MainActivity activity,long session,long generation,String cacheKey,JSONObject cachedSnapshot,JSONObject response,long sequence){this.activity=activity;this.session=session;this.generation=generation;this.cacheKey=cacheKey;this.cachedSnapshot=cachedSnapshot;this.response=response;this.sequence=sequence;}
    // Applies the catalog only if this response still belongs to the latest request; falls back to a full sync otherwise.
    @Override public void run(){ MainActivity activity=this.activity;if(!activity.isDestroyed() && session==activity.sessionGeneration && generation==activity.catalogSyncGeneration && cacheKey.equals(activity.buildCacheKey())){if(cachedSnapshot!=null&&cachedSnapshot.optJSONObject("catalog")!=null){activity.catalog=cachedSnapshot.optJSONObject("catalog");activity.stockSync.restoreCount++;activity.applyCache(cacheKey,generation,response,sequence);}else activity.sync(true);} }
}
