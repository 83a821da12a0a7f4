package app.validator;

import app.pos.CouponVerifyPanel;
import app.pos.JsonCallback;

import org.json.JSONObject;

/**
 * Reply to a group-buy coupon post (prepare, query, verify or cancel). The returned attempt record
 * updates the pending operations; a prepare reply, or a reply for the attempt on show, becomes the
 * shown result. A failed verify or cancel that may have reached the platform (no reply or a
 * server error) is kept as pending, so its official state is checked before anything new.
 */
public final class ActionCallback implements JsonCallback {
    public final CouponVerifyPanel panel;
    public final String action;
    public final JSONObject body;

    public ActionCallback(CouponVerifyPanel panel, String action, JSONObject body) {
        this.panel = panel;
        this.action = action;
        this.body = body;
    }

    @Override
    public final void onResult(JSONObject result) {
        CouponVerifyPanel panel = this.panel;
        // Replies that arrive after the dialog is gone are dropped.
        if (!panel.isDialogValid()) return;
        JSONObject record = result.optJSONObject("attempt");
        if (record != null) {
            CouponVerifyPanel.updatePending(panel, record);
            if ("prepare".equals(action) || panel.currentResult != null
                    && panel.currentResult.optString("id").equals(record.optString("id"))) {
                panel.currentResult = record;
            }
        }
        panel.setBusy(false);
        String message = result.optString("message", record == null ? "" : record.optString("message"));
        panel.setStatus(message, !panel.pendingOps.isEmpty());
        panel.renderScanResult();
        panel.renderRecords();
        panel.refreshButtons();
        // A verify or cancel also changes the record list.
        if ("verify".equals(action) || "cancel".equals(action)) panel.queryRecords();
    }

    @Override
    public final void onError(String message, int code) {
        CouponVerifyPanel panel = this.panel;
        if (!panel.isDialogValid()) return;
        String attemptId = body.optString("attemptId");
        if (("verify".equals(action) || "cancel".equals(action)) && !attemptId.isEmpty() && (code == 0 || code >= 500)) {
            panel.pendingOps.put(attemptId, action);
        }
        panel.setBusy(false);
        panel.setStatus(message, true);
        panel.renderScanResult();
        panel.refreshButtons();
    }
}
