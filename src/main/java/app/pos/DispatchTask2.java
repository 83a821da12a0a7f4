/*
 * Runs one of three deferred steps for the coupon panel or the peripheral manager, chosen by kind.
 * Kind 0 asks the user to confirm a coupon and queues an ActionTask2 that submits it. Kind 1
 * starts the scanner reader on its own thread. Other kinds deliver a decoded scan code to the
 * listener. Kinds 1 and 2 do nothing unless id still equals the manager's sessionId, which makes
 * work from an ended scanner session a no-op.
 */
package app.pos;

import org.json.JSONObject;

public final class DispatchTask2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object data;
    public final Object extra;
    public final int id;

    /**
     * Fixes kind 0: data is the coupon JSON, extra becomes the ActionTask2 payload, and id becomes
     * its index.
     */
    public DispatchTask2(CouponVerifyPanel owner, JSONObject data, String extra, int id) {
        this.kind = 0;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
        this.id = id;
    }

    /**
     * RfcommReaderTask uses kind 2 here, with the decoded code string as extra.
     */
    public DispatchTask2(PosPeripheralManager owner, int id, ScanResultConsumer data, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // 使用券前先弹窗确认
                CouponVerifyPanel host = (CouponVerifyPanel) this.owner;
                // A coupon with no "title" shows empty quotes, because optString yields "".
                // Confirming runs ActionTask2 kind 0 with this task's extra and id.
                host.confirmAction("确认使用“" + ((JSONObject) this.data).optString("title")
                        + "”？请先核对商品、使用条件和门店。",
                        true,
                        new ActionTask2(host, (String) this.extra, this.id, 0));
                return;
            }
            case 1: {
                // 在后台线程连接扫码盒子
                PosPeripheralManager host = (PosPeripheralManager) this.owner;
                int id = this.id;
                ScanResultConsumer listener = (ScanResultConsumer) this.data;
                PaymentQrDialog dlg = (PaymentQrDialog) this.extra;
                if (id == host.sessionId) {
                    // The dialog is wrapped as the reader's status sink, and the scanner address
                    // comes from the saved "scanner" preference.
                    MultiConsumer reader = new MultiConsumer(1, dlg);
                    String address = host.prefs.getString("scanner", "");
                    // The RFCOMM connect and reads block, so they run on a separate thread named
                    // "pos-scanner" rather than on the thread that runs this task.
                    new Thread(new RfcommReaderTask(host, address, id, reader, listener), "pos-scanner").start();
                }
                return;
            }
            default: {
                PosPeripheralManager host = (PosPeripheralManager) this.owner;
                int id = this.id;
                ScanResultConsumer listener = (ScanResultConsumer) this.data;
                String code = (String) this.extra;
                // The session is checked again on the delivering thread, because a code read just
                // before a session change can arrive after it.
                if (id == host.sessionId) {
                    listener.accept(code);
                }
                return;
            }
        }
    }
}
