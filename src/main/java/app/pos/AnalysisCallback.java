package app.pos;

import com.jalvalin.pos.MainActivity;

/**
 * 商品分析请求失败时的回调。
 * 请求仍为当前请求时关闭加载层并显示错误。
 */
public final class AnalysisCallback implements StatusListener {
    public final MainActivity activity;
    public final boolean retry;      // 是否重试
    public final long startTime;
    public final long endTime;
    public final String orderId;
    public final ProductAnalysisStore dialog;   // 加载对话框
    public final String title;

    public AnalysisCallback(final MainActivity activity, final boolean retry, final long startTime, final long endTime, final String orderId, final ProductAnalysisStore dialog, final String title) {
        this.activity = activity;
        this.retry = retry;
        this.startTime = startTime;
        this.endTime = endTime;
        this.orderId = orderId;
        this.dialog = dialog;
        this.title = title;
    }

    @Override
    public final void onStatus(final String msg, final int status) {
        // A response for a request that is no longer current is dropped and leaves the dialog
        // alone.
        if (!this.activity.isRequestCurrent(this.retry, this.startTime, this.endTime, this.orderId)) {
            return;
        }
        this.dialog.clear2();
        // 404 表示服务端尚不支持该接口
        String showMessage = status == 404 ? "当前服务版本尚未支持本机商品分析，需要配套服务版本。" : msg;
        this.activity.showSyncError(this.title, showMessage, new DeferredRefresh(this.activity, this.retry, 2));
        // Gets the original message and status, not the replaced text.
        this.activity.handleRequestError(msg, status);
    }
}
