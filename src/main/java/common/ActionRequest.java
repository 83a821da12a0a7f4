package common;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.pos.JsonCallback;
import app.pos.ReceiptTemplateRequest;
import app.pos.SortedItems;

import com.jalvalin.pos.MainActivity;
import com.jalvalin.pos.ScannerActivity;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request or result holder of up to three values, by kind:
 * <ul>
 * <li>4: receipt-template reply (first the MainActivity, second the ReceiptTemplateRequest);</li>
 * <li>5: auto-print order fetch (first the ProductAnalysisStore, second the PendingItem);</li>
 * <li>6: the resident service's acknowledgement queue (first the alert ids still to acknowledge,
 * in arrival order, second the batch in flight);</li>
 * <li>7: an order-sync result (first the decision, second the cursor);</li>
 * <li>8: quote poll (first the PollScheduler, second the PollRequest);</li>
 * <li>9: print output note (second the output format, third the fallback reason);</li>
 * <li>10: camera scan result (first the ScannerActivity, second its hint line).</li>
 * </ul>
 */
public final class ActionRequest implements JsonCallback, BarcodeCallback {
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    public ActionRequest() {
        this.kind = 6;
        this.first = new LinkedHashSet<String>();
    }

    public ActionRequest(int kind) {
        this.kind = kind;
    }

    public ActionRequest(Object first, Object second) {
        this.kind = 7;
        this.first = first;
        this.second = second;
    }

    public ActionRequest(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Ends the batch in flight. On success its ids leave the queue; on failure they stay for the
     * next batch. A reply for a batch that is no longer in flight returns false and changes
     * nothing.
     */
    public final synchronized boolean acknowledge(SortedItems batch, boolean success) {
        if (second != batch) return false;
        second = null;
        if (success) ((LinkedHashSet<String>) first).removeAll(batch.items);
        return true;
    }

    @Override
    public final void onResult(JSONObject json) {
        switch (kind) {
            case 4: {
                MainActivity activity = (MainActivity) first;
                ReceiptTemplateRequest request = (ReceiptTemplateRequest) second;
                // A reply for a sync that was superseded, timed out or belongs to another session
                // is dropped.
                if (!activity.isSnapshotCurrent(request)) return;
                JSONObject template = json.optJSONObject("receiptTemplate");
                JSONObject store = activity.catalog == null ? null : activity.catalog.optJSONObject("store");
                if (!request.merchantId.equals(json.optString("merchantId"))) {
                    activity.setTemplateStatus("门店标识不一致，仍保留已同步的模板");
                    return;
                }
                if (store == null || template == null || template.optInt("version") != 1
                        || template.optLong("revision") <= 0L || template.optJSONObject("labels") == null) {
                    activity.setTemplateStatus("小票模板数据不完整，仍保留已同步的模板");
                    return;
                }
                try {
                    store.put("receiptTemplate", template);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                activity.setTemplateStatus("已同步第 " + template.optLong("revision") + " 版小票模板");
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onError(String message, int code) {
        switch (kind) {
            case 4: {
                MainActivity activity = (MainActivity) first;
                if (!activity.isSnapshotCurrent((ReceiptTemplateRequest) second)) return;
                activity.setTemplateStatus(code == 404 ? "服务尚未支持小票模板同步"
                        : "模板同步失败：" + message + "，仍保留已同步的模板");
                if (code == 401 || code == 403) activity.handleRequestError(message, code);
                return;
            }
            default:
                return;
        }
    }

    /** Kind 10: returns the first non-empty code to the activity that started the scanner. */
    @Override
    public final void barcodeResult(BarcodeResult result) {
        ScannerActivity activity = (ScannerActivity) first;
        String text = result.getText();
        if (text == null || text.trim().isEmpty()) {
            ((TextView) second).setText("未识别到内容，请重新对准");
            return;
        }
        if (activity.isFinishing()) return;
        activity.barcodeView.pause();
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("result", text));
        activity.finish();
    }
}
