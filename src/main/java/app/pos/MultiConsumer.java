/*
 * Consumer whose kind picks the action: kind 0 ignores its String and shows a fixed toast, and
 * kind 1 puts the message on a payment QR dialog only while it shows. Other kinds pass a
 * SendStatus to a dispatcher, then refresh the resident service overlay if an instance exists.
 */
package app.pos;

import com.jalvalin.pos.PosResidentService;

import java.util.function.Consumer;

public final class MultiConsumer implements Consumer {
	public final int kind;
	public final Object target;

	public MultiConsumer(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	public final void accept(Object obj) {
		switch (kind) {
			case 0:
				String trigger = (String) obj;
				((PosPeripheralManager) target).toast("已收到有效付款码，测试结束，未提交支付");
				return;
			case 1:
				String message = (String) obj;
				PaymentQrDialog dialog = (PaymentQrDialog) target;
				if (dialog.isShowing()) {
					dialog.setStatusText(message);
					return;
				}
				return;
			default:
				((ConsumerDispatcher) target).accept((SendStatus) obj);
				if (PosResidentService.instance != null) {
					PosResidentService.instance.refreshOverlay();
					return;
				}
				return;
		}
	}
}
