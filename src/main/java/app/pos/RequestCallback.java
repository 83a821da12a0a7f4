package app.pos;

import com.jalvalin.pos.MainActivity;

/**
 * POS请求结果回调, 收到响应和状态码
 */
public final class RequestCallback implements StatusListener {
    public final int mode;
    public final MainActivity activity;
    public final long sessionId;
    public final String requestKey;

    public RequestCallback(MainActivity activity, long sessionId, String requestKey, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sessionId = sessionId;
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
                // Mode 0: a changed requestGeneration means newer requests have started, so this
                // request's in-flight bookkeeping is left untouched.
                if (this.sessionId == this.activity.requestGeneration) {
                    this.activity.inFlightRequests.remove(this.requestKey);
                    this.activity.requestStartedAt.remove(this.requestKey);
                    this.activity.updateBusyIndicator();
                    this.activity.handleRequestError(status, code);
                }
                return;
            default:
                // Other modes need both the pay session and the pay request key to match before
                // any pay state changes.
                if (this.sessionId == this.activity.paySessionId && this.requestKey.equals(this.activity.payRequestKey())) {
                    this.activity.payBusy = false;
                    this.activity.stopAutoPoll();
                    // Auto-polling restarts from now whatever the failure code.
                    this.activity.scheduleAutoPoll();
                    // 401 and 403 go to the shared failure handler. Only 403 also hides the union
                    // method box and shows the receipt, and only when an order is active.
                    if (code == 401 || code == 403) {
                        this.activity.handleRequestError(status, code);
                        if (code != 403) {
                            return;
                        }
                        if (this.activity.activeOrder != null) {
                            this.activity.hideUnionMethodBox();
                            this.activity.showReceipt();
                            return;
                        }
                        return;
                    }
                    if (this.activity.shoppingPayMode) {
                        this.activity.showShoppingPaymentWarning("\u540c\u6b65\u5931\u8d25 \u00b7 \u6536\u6b3e\u524d\u9700\u91cd\u65b0\u62a5\u4ef7", MainActivity.COLOR_WARNING);
                        this.activity.showError(status);
                        // Only a "sale" submission starts a refresh after the warning.
                        if ("sale".equals(this.activity.shoppingPaySubmitAction)) {
                            this.activity.startRefresh(false);
                            return;
                        }
                        return;
                    }
                    this.activity.confirmFailurePayment(status);
                    return;
                }
                return;
        }
    }
}
