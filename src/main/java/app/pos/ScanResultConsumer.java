/*
 * Receives scanned text for a payment QR dialog and forwards at most one valid auth code to the
 * callback. Scans are ignored when requestId no longer equals controller.sessionId or the dialog
 * has closed. An invalid code shows a retry message and leaves handled false, so a later scan can
 * still succeed.
 */
package app.pos;

import java.util.function.Consumer;

public final class ScanResultConsumer implements Consumer<String> {
    public final PosPeripheralManager controller;
    public final int requestId;
    public final PaymentQrDialog dialog;
    /**
     * A one-element array so the handled flag can be shared and updated by reference.
     */
    public final boolean[] handled;
    public final Consumer<String> callback;
    public ScanResultConsumer(PosPeripheralManager controller, int requestId, PaymentQrDialog dialog, boolean[] handled, Consumer<String> callback){this.controller=controller;this.requestId=requestId;this.dialog=dialog;this.handled=handled;this.callback=callback;}
    // Passes on the first valid payment code scanned while the dialog of this session is showing.
    @Override public void accept(String scanned){if(requestId==controller.sessionId&&dialog.isShowing()&&!handled[0]){String code=scanned==null?"":scanned.trim();if(util.PaymentCodes.isValidAuthCode(code)){handled[0]=true;dialog.dismiss();callback.accept(code);}else dialog.showMessage("未识别到有效付款码","请顾客打开微信或支付宝付款码后重扫",false,false);}}
}
