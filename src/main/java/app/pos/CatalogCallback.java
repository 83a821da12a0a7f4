package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/**
 * Reply to a catalog sync. applyCache drops it when a newer sync has started (generation) or the
 * cache key changed; sequence orders the store settings (font theme) of successive replies.
 */
public final class CatalogCallback implements ResultCallback {
    public final MainActivity activity;
    public final long generation;
    public final String cacheKey;
    public final long session;
    public final long sequence;

    public CatalogCallback(MainActivity activity, long generation, String cacheKey, long session, long sequence) {
        this.activity = activity;
        this.generation = generation;
        this.cacheKey = cacheKey;
        this.session = session;
        this.sequence = sequence;
    }

    @Override
    public final void onResult(JSONObject result) {
        // A reply from before a logout or session reset belongs to another session.
        if (session != activity.sessionGeneration) return;
        // A delta while no catalog is loaded (a cold start) is applied over the encrypted
        // snapshot, which CachedOrderLoader reads off the main thread.
        if (activity.catalog == null && !"full".equals(result.optString("catalogMode"))) {
            activity.networkExecutor.execute(new CachedOrderLoader(activity, cacheKey, result, session, generation, sequence));
            return;
        }
        activity.applyCache(cacheKey, generation, result, sequence);
    }
}
