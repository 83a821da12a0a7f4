package app.pos;

import com.jalvalin.pos.MainActivity;

/**
 * POS请求结果回调, 收到响应和状态码
 */
public final class RequestCallback implements StatusListener {
    public final int mode;
    public final MainActivity activity;
    public final long requestSeq;
    public final String requestKey;

    public RequestCallback(MainActivity activity, long requestSeq, String requestKey, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestSeq = requestSeq;
        this.requestKey = requestKey;
    }

    /**
     * Results are applied only while this callback still belongs to the current request. A
     * callback left over from an older session or request key does nothing.
     */
    @Override
    public final void onStatus(String status, int code) {
        switch (this.mode) {
            case 0:
                // Mode 0: a changed orderDetailGeneration means a newer order request has started, so this
                // failure is ignored.
                if (this.requestSeq == this.activity.orderDetailGeneration) {
                    this.activity.handleRequestError(status, code);
                }
                return;
            default:
                // Other modes (the catalog sync) need both the sync version and the cache key to
                // match before any sync state changes.
                if (this.requestSeq == this.activity.catalogSyncGeneration && this.requestKey.equals(this.activity.buildCacheKey())) {
                    this.activity.loading = false;
                    this.activity.updateRefreshButton();
                    // 401 and 403 go to the shared failure handler.
                    if (code == 401 || code == 403) {
                        this.activity.handleRequestError(status, code);
                        return;
                    }
                    // Once a catalog was applied this session (catalogApplied), the shell stays and
                    // only warns. A failed first sync (start-up, login) shows the reconnect screen.
                    if (this.activity.catalogApplied) {
                        this.activity.setStatus("\u540c\u6b65\u5931\u8d25 \u00b7 \u6536\u6b3e\u524d\u9700\u91cd\u65b0\u62a5\u4ef7", MainActivity.COLOR_WARNING);
                        this.activity.showToast(status);
                        return;
                    }
                    this.activity.showOfflineScreen(status);
                    return;
                }
                return;
        }
    }
}
