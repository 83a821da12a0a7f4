/*
 * Reacts to a choice in a list dialog, and the constructor overload fixes the mode: (MainActivity,
 * JSONArray) gives mode 0 and (JSONArray, MainActivity) gives mode 1. Mode 0 treats the clicked
 * index as a recharge plan for the current member. If SharedPreferences hold a request id for that
 * cache key, member and plan, it recovers that request from the server; otherwise it builds a new
 * request and asks for a payment method. Mode 1 marks the listed receipt ids as handled in the
 * resident service's store, rolls the flags back if saving fails, and reports the result in a
 * toast.
 */
package app.pos;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.jalvalin.pos.MainActivity;
import com.jalvalin.pos.PosResidentService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RechargeDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONArray items;
    public final int mode;

    public RechargeDialogListener(MainActivity mainActivity, JSONArray jSONArray) {
        this.mode = 0;
        this.activity = mainActivity;
        this.items = jSONArray;
    }

    public RechargeDialogListener(JSONArray jSONArray, MainActivity mainActivity) {
        this.mode = 1;
        this.items = jSONArray;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.getClass();
                JSONObject optJSONObject = this.items.optJSONObject(i);
                String buildCacheKey = mainActivity.buildCacheKey();
                JSONObject jSONObject = mainActivity.currentMember;
                // The key is cacheKey|member|plan, where member falls back from id to phone, e.g.
                // "k|m7|p2".
                String str = buildCacheKey + "|" + jSONObject.optString("id", jSONObject.optString("phone")) + "|" + optJSONObject.optString("id");
                String string = mainActivity.getSharedPreferences("member-recharge-requests", Context.MODE_PRIVATE).getString(str, "");
                // An empty stored value means there was no earlier attempt for this key, so a new
                // request is started.
                if (string.isEmpty()) {
                    SafeJsonObject safeJsonObject = new SafeJsonObject();
                    safeJsonObject.putObject("planId", optJSONObject.optString("id"));
                    safeJsonObject.putObject("memberPhone", mainActivity.currentMember.optString("phone"));
                    safeJsonObject.putDouble("amount", optJSONObject.optDouble("amount"));
                    // The request is stored on the activity before the method dialog opens,
                    // because the dialog's listeners receive only the activity.
                    mainActivity.rechargeRequest = safeJsonObject;
                    new FontDialogBuilder(mainActivity).setTitle("会员充值 · 选择收款方式").setItems(new String[]{"扫描顾客付款码", "顾客扫描订单收款码", "现金收款"}, new DialogClickListener(mainActivity, 6)).setNegativeButton("取消", new DialogClickListener(mainActivity, 7)).setOnCancelListener(new CancelListener(mainActivity, 1)).show();
                    return;
                } else {
                    // rechargeBusy is set before the recovery call, which looks up the saved
                    // request id after URL-encoding it.
                    mainActivity.rechargeBusy = true;
                    mainActivity.apiClient.get("/api/pos/members/recharges/recover?clientRequestId=" + MainActivity.urlEncode(string), mainActivity.newRequestCallback(new PaymentCallback2(mainActivity, str, 0), new PosResponseHandler(mainActivity, 3)));
                    return;
                }
            default:
                JSONArray jSONArray = this.items;
                MainActivity mainActivity2 = this.activity;
                PosResidentService posResidentService = PosResidentService.instance;
                boolean z = false;
                // Without a running service instance nothing is marked and the failure toast is
                // shown.
                if (posResidentService != null) {
                    ProductAnalysisStore receiptStore = posResidentService.receiptStore;
                    // The store stays locked while flags are set, saved, pruned and, if needed,
                    // rolled back, so these happen as one step.
                    synchronized (receiptStore) {
                        // Requires loaded items and a non-empty rangeKey; otherwise z stays false
                        // and the failure toast is shown.
                        if ((JSONObject) receiptStore.items != null && !receiptStore.rangeKey.isEmpty()) {
                            ArrayList<JSONObject> changed = new ArrayList<>();
                            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                                JSONObject record = ((JSONObject) receiptStore.items).optJSONObject(jSONArray.optString(i2));
                                // Only records whose handled field is present and false are
                                // changed; unknown ids, records without the field and records
                                // already handled are skipped.
                                if (record != null && record.has("handled") && !record.optBoolean("handled")) {
                                    changed.add(record);
                                    ProductAnalysisStore.putJson(record, "handled", Boolean.TRUE);
                                }
                            }
                            if (receiptStore.persist(receiptStore.rangeKey, (JSONObject) receiptStore.items)) {
                                // Pruning runs only after a successful save, and the pruned items
                                // are then saved again.
                                if (ProductAnalysisStore.pruneOldItems((JSONObject) receiptStore.items)) {
                                    receiptStore.persist(receiptStore.rangeKey, (JSONObject) receiptStore.items);
                                }
                                z = true;
                            } else {
                                // Roll back the flags when they could not be persisted
                                for (JSONObject record : changed) {
                                    ProductAnalysisStore.putJson(record, "handled", Boolean.FALSE);
                                }
                            }
                        }
                    }
                    // The overlay is refreshed whether or not the save succeeded.
                    posResidentService.refreshOverlay();
                    if (z) {
                        Toast.makeText(mainActivity2, "已确认查看；之后收到的新来单仍保留待处理", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(mainActivity2, "确认未保存，请开启接单服务后重试", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
