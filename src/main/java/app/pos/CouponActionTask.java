package app.pos;

import org.json.JSONObject;

/**
 * kinds 0, 2 and 3 query the attempt, and 1 cancels it with confirm=true. Any other kind asks the
 * user first and then runs kind 1.
 */
public final class CouponActionTask implements Runnable {
	public final int kind;
	public final CouponVerifyPanel panel;
	public final String attemptId;

	public CouponActionTask(CouponVerifyPanel panel, String attemptId, int kind) {
		this.kind = kind;
		this.panel = panel;
		this.attemptId = attemptId;
	}

	public final void run() {
		switch (kind) {
			case 0:
			case 2:
			case 3:
				// getClass() throws NullPointerException if panel is null, failing before any
				// request is sent.
				panel.getClass();
				panel.postAction("query", CouponVerifyPanel.attemptBody(attemptId));
				return;
			case 1:
				panel.getClass();
				JSONObject cancelBody = CouponVerifyPanel.attemptBody(attemptId);
				CouponVerifyPanel.putSafe(cancelBody, "confirm", Boolean.TRUE);
				panel.postAction("cancel", cancelBody);
				return;
			default:
				// The cancel request is built only after the user confirms. The prompt states that
				// revoking is not a refund.
				panel.confirmAction(
					"确认撤销本次券核销？撤销不等于退款。", false,
					new CouponActionTask(panel, attemptId, 1));
				return;
		}
	}
}
