package app.pos;

import org.json.JSONObject;

/**
 * kinds 0, 2 and 3 query the code, and 1 cancels it with confirm=true. Any other kind asks the
 * user first and then runs kind 1.
 */
public final class CouponActionTask implements Runnable {
	public final int kind;
	public final CouponVerifyPanel service;
	public final String code;

	public CouponActionTask(CouponVerifyPanel service, String code, int kind) {
		this.kind = kind;
		this.service = service;
		this.code = code;
	}

	public final void run() {
		switch (kind) {
			case 0:
				CouponVerifyPanel service0 = service;
				String code0 = this.code;
				// getClass() throws NullPointerException if service is null, failing before any
				// request is sent.
				service0.getClass();
				service0.postAction("query", CouponVerifyPanel.attemptBody(code0));
				return;
			case 1:
				CouponVerifyPanel service3 = service;
				String code = this.code;
				service3.getClass();
				JSONObject cancelBody = CouponVerifyPanel.attemptBody(code);
				CouponVerifyPanel.putSafe(cancelBody, "confirm", Boolean.TRUE);
				service3.postAction("cancel", cancelBody);
				return;
			case 2:
				CouponVerifyPanel service2 = service;
				String code2 = this.code;
				service2.getClass();
				service2.postAction("query", CouponVerifyPanel.attemptBody(code2));
				return;
			case 3:
				CouponVerifyPanel service1 = service;
				String code1 = this.code;
				service1.getClass();
				service1.postAction("query", CouponVerifyPanel.attemptBody(code1));
				return;
			default:
				CouponVerifyPanel service4 = service;
				String code3 = this.code;
				// The cancel request is built only after the user confirms. The prompt states that
				// revoking is not a refund.
				service4.confirmAction(
					"确认撤销本次券核销？撤销不等于退款。", false,
					new CouponActionTask(service4, code3, 1));
				return;
		}
	}
}
