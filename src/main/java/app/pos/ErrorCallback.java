/*
 * Reports a failed request back to the UI, with mode choosing how: mode 0 clears the
 * delivery-arrangement busy state on MainActivity, and other modes show the error inside an open
 * MemberLoginDialog.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class ErrorCallback implements StatusListener {
    public final Object activity;
    public final Object tag;
    public final int mode;

    public ErrorCallback(Object obj, Object obj2, int i) {
        this.mode = i;
        this.activity = obj;
        this.tag = obj2;
    }

    @Override
    public final void onStatus(String str, int i) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                // A tag that differs from the client's current generation marks a stale response,
                // so it is dropped without touching any state.
                if (this.tag != mainActivity.apiClient.generation) return;
                mainActivity.deliveryBusy = false;
                mainActivity.renderDeliveryList();
                mainActivity.showToast("配送安排未确认：" + str + "。请同步状态后再操作。");
                mainActivity.handleRequestError(str, i);
                return;
            default:
                MainActivity mainActivity2 = ((MainScheduler) this.activity).activity;
                if (mainActivity2.isDestroyed() || !((MemberLoginDialog) this.tag).isShowing()) return;
                ((MemberLoginDialog) this.tag).showError(str);
                // Authorization failures (401, 403) close the dialog and pass the error to the
                // activity; other codes leave the dialog open with the message shown.
                if (i == 401 || i == 403) {
                    ((MemberLoginDialog) this.tag).dismiss();
                    mainActivity2.handleRequestError(str, i);
                    return;
                }
                return;
        }
    }
}
