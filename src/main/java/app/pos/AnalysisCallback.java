/*
 * Handles a failed product-analysis request. It acts only while the activity still treats the
 * request, identified by mode, session, sequence and cache key, as current. It then clears the
 * stored analysis, shows the error on the given tab with a deferred refresh action, and passes the
 * message and status on to the activity's general error handling.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

/**
 * 商品分析请求失败时的回调。
 * 请求仍为当前请求时关闭加载层并显示错误。
 */
public final class AnalysisCallback implements StatusListener {
    public final MainActivity activity;
    public final boolean forReplenishment;
    public final long session;
    public final long requestSeq;
    public final String cacheKey;
    public final ProductAnalysisStore store;
    public final String tab;

    public AnalysisCallback(final MainActivity activity, final boolean forReplenishment, final long session, final long requestSeq, final String cacheKey, final ProductAnalysisStore store, final String tab) {
        this.activity = activity;
        this.forReplenishment = forReplenishment;
        this.session = session;
        this.requestSeq = requestSeq;
        this.cacheKey = cacheKey;
        this.store = store;
        this.tab = tab;
    }

    @Override
    public final void onStatus(final String msg, final int status) {
        // A response for a request that is no longer current is dropped and leaves the store
        // alone.
        if (!this.activity.isRequestCurrent(this.forReplenishment, this.session, this.requestSeq, this.cacheKey)) {
            return;
        }
        this.store.clearAnalysis();
        // 404 表示服务端尚不支持该接口
        String showMessage = status == 404 ? "当前服务版本尚未支持本机商品分析，需要配套服务版本。" : msg;
        this.activity.showSyncError(this.tab, showMessage, new DeferredRefresh(this.activity, this.forReplenishment, 2));
        // The banner may show replacement text for a 404, but general error handling always
        // receives the server's original message and status.
        this.activity.handleRequestError(msg, status);
    }
}
