package com.jalvalin.pos;
import app.pos.ActionRunnable2;
import app.pos.ActivityActionTask;
import app.pos.ApiClient;
import app.pos.DeferredAction;
import app.pos.HistoryOrderHandler;
import app.pos.MainActionTask;
import app.pos.MainScheduler;
import app.pos.OrderSyncErrorHandler;
import app.pos.PaymentCallback;
import app.pos.PollScheduler;
import app.pos.SafeJsonObject;
import app.pos.UiStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public final void renderShelfLifeBatches() {
        LinearLayout panel = batchContent;
        // The panel may not exist yet, and in that case there is nothing to draw into.
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        panel.addView(createLabel(
                "\u751f\u4ea7\u5f53\u5929\u8ba1\u7b2c 1 \u5929\uff1b\u6309\u5148\u5230\u671f\u5148\u6263\u51cf\u4f30\u7b97\u6279\u6b21\u6d88\u8017\u3002\u552e\u7f44\u6279\u6b21\u4e0d\u518d\u63d0\u9192\uff0c\u76d8\u70b9\u51cf\u5c11\u91cf\u5355\u72ec\u8bb0\u5f55\u3002",
                12,
                COLOR_MUTED,
                false));
        // An empty currentSkuId means all SKUs are shown, and the SKU summary line is skipped.
        // Otherwise only element 0 of the found entry is read.
        JSONObject[] entry = currentSkuId.isEmpty() ? null : findEnabledSku(currentSkuId);
        if (entry != null) {
            int days = entry[0].optInt("shelfLifeDays");
            String days_text = days > 0 ? "\u5f53\u524d\u5546\u54c1\u4fdd\u8d28\u671f\uff1a" + days + " \u5929\uff1b\u5404\u6279\u6b21\u5230\u671f\u65e5\u4ee5\u5165\u5e93\u65f6\u7684\u771f\u5b9e\u751f\u4ea7\u65e5\u671f\u53ca\u8bbe\u7f6e\u8ba1\u7b97\u3002" : "\u5f53\u524d\u5546\u54c1\u672a\u8bbe\u7f6e\u4fdd\u8d28\u671f\uff0c\u53ef\u5728\u5546\u5bb6\u540e\u53f0\u914d\u7f6e\uff1b\u5df2\u6709\u6279\u6b21\u65e5\u671f\u4fdd\u7559\u539f\u8bb0\u5f55\u3002";
            TextView shelf_text = createLabel(days_text, 12, COLOR_MUTED, false);
            LinearLayout.LayoutParams shelf_params = createFullWidthParams();
            setMarginsDp(shelf_params, 0, 8, 0, 4);
            panel.addView(shelf_text, shelf_params);
        }
        // An error is shown above the data rather than in its place. If an earlier sync succeeded,
        // those batches are still rendered below the warning.
        if (!shelfLifeError.isEmpty()) {
            TextView status = createLabel("\u540c\u6b65\u5931\u8d25\uff1a" + shelfLifeError + (batchData == null ? "" : "\n\u4ee5\u4e0b\u4e3a\u4e0a\u6b21\u540c\u6b65\u7ed3\u679c\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9\u3002"), 12, COLOR_WARNING, true);
            LinearLayout.LayoutParams params = createFullWidthParams();
            setMarginsDp(params, 0, 10, 0, 4);
            panel.addView(status, params);
        }
        // With no data yet, only the waiting text is shown, and nothing after this point runs.
        if (batchData == null) {
            panel.addView(createLabel("\u6b63\u5728\u7b49\u5f85\u4fdd\u8d28\u671f\u6570\u636e\u2026", 13, COLOR_MUTED, false));
            return;
        }
        TextView status_date = createLabel("\u95e8\u5e97\u65e5\u671f\uff1a" + batchData.optString("date") + " \u00b7 \u622a\u6b62\u524d\u4e00\u5929\u5f00\u59cb\u63d0\u9192", 12, COLOR_GREEN, false);
        LinearLayout.LayoutParams status_params = createFullWidthParams();
        setMarginsDp(status_params, 0, 8, 0, 8);
        panel.addView(status_date, status_params);
        JSONArray batches = filterByInventory(batchData.optJSONArray("batches"));
        int visible = 0;
        for (int index = 0; index < batches.length(); index++) {
            JSONObject batch = batches.optJSONObject(index);
            if (batch == null) {
                continue;
            }
            // When a SKU is selected, batches of other SKUs are left out and do not count toward
            // visible.
            if (!currentSkuId.isEmpty() && !currentSkuId.equals(batch.optString("skuId"))) {
                continue;
            }
            visible++;
            LinearLayout item = createColumn(0);
            item.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
            item.setBackground(createBadgeDrawable(-1, 12, 1, COLOR_DIVIDER));
            // Only batches still in stock that expire today or have expired are highlighted.
            int color = COLOR_TEXT;
            if (batch.optInt("remainingQuantity") > 0 && ("today".equals(batch.optString("status")) || "expired".equals(batch.optString("status")))) {
                color = COLOR_WARNING;
            }
            String label;
            // A batch with nothing left gets the same label whatever its status is, and it is
            // never highlighted.
            if (batch.optInt("remainingQuantity") <= 0) {
                label = "\u5df2\u8017\u5c3d\uff08\u5386\u53f2\u6279\u6b21\uff09";
            } else {
                switch (batch.optString("status")) {
                    case "today":
                        label = "\u4eca\u5929\u5230\u671f";
                        break;
                    case "tomorrow":
                        label = "\u660e\u5929\u5230\u671f";
                        break;
                    case "expired":
                        label = "\u5df2\u8fc7\u671f";
                        break;
                    case "unknown":
                        // An unknown status splits on whether any shelf life is known, from the
                        // batch or from the SKU's current setting.
                        label = shelfLifeDaysOf(batch) > 0 ? "\u5f85\u8865\u751f\u4ea7\u65e5\u671f" : "\u672a\u8bbe\u7f6e\u4fdd\u8d28\u671f";
                        break;
                    case "fresh":
                        label = "\u4fdd\u8d28\u671f\u5185";
                        break;
                    default:
                        label = "\u5f85\u6838\u5bf9";
                        break;
                }
            }
            TextView title = createLabel(batch.optString("productName") + " \u00b7 " + batch.optString("skuName") + "  |  " + label, 14, color, true);
            item.addView(title);
            // Each field falls back to its own placeholder text. If shelfLifeDays on the batch is
            // not positive, the SKU-derived value is shown, or the placeholder if that is zero
            // too.
            String line = "\u751f\u4ea7\uff1a" + (batch.optString("productionDate").isEmpty() ? "\u5f85\u8865\u5f55" : batch.optString("productionDate"))
                    + "   \u5230\u671f\uff1a" + (batch.optString("expiresOn").isEmpty() ? "\u65e0\u6cd5\u8ba1\u7b97" : batch.optString("expiresOn"))
                    + "   \u4fdd\u8d28\u671f\uff1a" + (batch.optInt("shelfLifeDays") > 0 ? batch.optInt("shelfLifeDays") + " \u5929" : (shelfLifeDaysOf(batch) > 0 ? "\u5f85\u8865\u65e5\u671f \u00b7 \u5f53\u524d\u8bbe\u7f6e " + shelfLifeDaysOf(batch) + " \u5929" : "\u672a\u8bbe\u7f6e"));
            TextView body = createLabel(line, 12, COLOR_MUTED, false);
            LinearLayout.LayoutParams body_params = createFullWidthParams();
            setMarginsDp(body_params, 0, 6, 0, 4);
            item.addView(body, body_params);
            item.addView(createLabel("\u5165\u5e93 " + batch.optInt("initialQuantity") + "  \u00b7  \u5df2\u552e " + batch.optInt("soldQuantity") + "  \u00b7  \u76d8\u51cf " + batch.optInt("removedQuantity") + "  \u00b7  \u5269\u4f59 " + batch.optInt("remainingQuantity"), 13, color, true));
            // The button appears only for an unknown-status batch that is still in stock and whose
            // shelf life is known. Only in that case does entering the production date make the
            // expiry computable.
            if ("unknown".equals(batch.optString("status")) && batch.optInt("remainingQuantity") > 0 && shelfLifeDaysOf(batch) > 0) {
                Button dated = createActionButton("\u8865\u5f55\u8fd9\u9879\u5b58\u91cf\u7684\u771f\u5b9e\u751f\u4ea7\u65e5\u671f", false, new ActionRunnable2(this, batch, 0));
                LinearLayout.LayoutParams dated_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
                setMarginsDp(dated_params, 0, 8, 0, 0);
                item.addView(dated, dated_params);
            }
            LinearLayout.LayoutParams item_params = createFullWidthParams();
            setMarginsDp(item_params, 0, 8, 0, 0);
            panel.addView(item, item_params);
        }
        // visible counts only the batches actually drawn. Null entries and filtered batches do not
        // count, so the hint also appears when every batch was skipped.
        if (visible == 0) {
            panel.addView(createHintView("\u8be5\u5546\u54c1\u6682\u65e0\u53ef\u6838\u5bf9\u7684\u5e93\u5b58\u6279\u6b21\u3002\u672a\u8bbe\u7f6e\u4fdd\u8d28\u671f\u6216\u7f3a\u5c11\u751f\u4ea7\u65e5\u671f\u65f6\u65e0\u6cd5\u8ba1\u7b97\u5230\u671f\u65e5\uff0c\u8bf7\u5728\u5546\u5bb6\u540e\u53f0\u914d\u7f6e\u5e76\u7ef4\u62a4\u771f\u5b9e\u65e5\u671f\u3002"));
        }
    }

    /**
     * The paymentPending guard stops a second tap from posting a duplicate cash intent. The flag
     * is set only after a body was built, so a null body leaves it false and payment can be
     * retried. The same body object goes to both callbacks.
     */
    public final void payCash(String id) { if (paymentPending) { return; } SafeJsonObject body = buildCollectionRequest(id); if (body == null) { return; } body.putObject("provider", "cash"); body.putObject("flow", "cash"); body.putBoolean("cashReceived", true); balancePin = ""; paymentPending = true; apiClient.request("POST", "/api/pos/payment-intents", body, newRequestCallback(new PaymentCallback(this, body, 0), new PaymentCallback(this, body, 1))); }

    // Prefers the shelf life stored on the batch, else the SKU's current setting.
    public final int shelfLifeDaysOf(JSONObject batch) { if (batch.has("configuredShelfLifeDays")) { return batch.optInt("configuredShelfLifeDays");} JSONObject[] entry = findEnabledSku(batch.optString("skuId")); return entry == null ? 0 : entry[0].optInt("shelfLifeDays"); }

    public final void renderMemberPanel() {
        // The whole content area is rebuilt on each call, so earlier views never pile up.
        contentFrame.removeAllViews();
        LinearLayout panel = createColumn(0);
        panel.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Without a member, the card offers login, scan and register. With a member, it shows
        // balance, points and coupons.
        if (currentMember == null) {
            LinearLayout card = createColumn(0);
            card.setPadding(dpToPx(26), dpToPx(24), dpToPx(26), dpToPx(24));
            card.setBackground(createBadgeDrawable(-1, 19, 1, COLOR_DIVIDER));
            card.addView(createLabel("\u987e\u5ba2\u767b\u5f55\u4e0e\u6ce8\u518c", 24, COLOR_TEXT, true));
            card.addView(createLabel("\u53ef\u8f93\u5165\u4f1a\u5458\u624b\u673a\u53f7\uff0c\u6216\u626b\u63cf\u987e\u5ba2\u5c0f\u7a0b\u5e8f\u4e2d\u7684\u52a8\u6001\u4f1a\u5458\u4e8c\u7ef4\u7801\u3002", 13, COLOR_MUTED, false));
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(0);
            actions.addView(createActionButton("\u767b\u5f55\u987e\u5ba2", true, new MainActionTask(this, 22)), new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F));
            Button scan = createActionButton("\u626b\u63cf\u4f1a\u5458\u7801", false, new MainActionTask(this, 23));
            LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F);
            setMarginsDp(scanParams, 10, 0, 0, 0);
            actions.addView(scan, scanParams);
            Button register = createActionButton("\u6ce8\u518c\u65b0\u4f1a\u5458", false, new MainActionTask(this, 24));
            LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F);
            setMarginsDp(registerParams, 10, 0, 0, 0);
            actions.addView(register, registerParams);
            LinearLayout.LayoutParams actionParams = createFullWidthParams();
            setMarginsDp(actionParams, 0, 10, 0, 0);
            card.addView(actions, actionParams);
            panel.addView(card);
        } else {
            LinearLayout card = createColumn(0);
            card.setPadding(dpToPx(26), dpToPx(24), dpToPx(26), dpToPx(24));
            card.setBackground(createBadgeDrawable(-1, 19, 1, COLOR_DIVIDER));
            card.addView(createLabel(currentMember.optString("name") + " \u00b7 " + currentMember.optString("level"), 26, COLOR_TEXT, true));
            card.addView(createLabel("\u624b\u673a\u53f7 " + currentMember.optString("phone") + "  \u00b7  \u4f1a\u5458\u7801 " + currentMember.optString("customerCode"), 13, COLOR_MUTED, false));
            LinearLayout metrics = new LinearLayout(this);
            metrics.setOrientation(0);
            metrics.addView(createStatCard("\u53ef\u7528\u4f59\u989d", "\u00a5".concat(formatMoney(currentMember.optDouble("balance")))), new LinearLayout.LayoutParams(0, dpToPx(100), 1.0F));
            LinearLayout pts = createStatCard("\u79ef\u5206", String.valueOf(currentMember.optInt("points")));
            LinearLayout.LayoutParams ptsParams = new LinearLayout.LayoutParams(0, dpToPx(100), 1.0F);
            setMarginsDp(ptsParams, 10, 0, 0, 0);
            metrics.addView(pts, ptsParams);
            LinearLayout coupons = createStatCard("\u4f18\u60e0\u5238", currentMember.optInt("couponCount") + " \u5f20");
            LinearLayout.LayoutParams couponParams = new LinearLayout.LayoutParams(0, dpToPx(100), 1.0F);
            setMarginsDp(couponParams, 10, 0, 0, 0);
            metrics.addView(coupons, couponParams);
            LinearLayout.LayoutParams metricParams = createFullWidthParams();
            setMarginsDp(metricParams, 0, 16, 0, 0);
            card.addView(metrics, metricParams);
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(0);
            // catalog is read without a null check, so it must be loaded before a member is
            // shown. The recharge button is added only when at least one plan exists.
            JSONArray plans = catalog.optJSONArray("rechargePlans");
            if (plans != null && plans.length() > 0) {
                actions.addView(createActionButton("\u4f1a\u5458\u5145\u503c", true, new MainActionTask(this, 29)), new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F));
            }
            Button exit = createActionButton("\u9000\u51fa\u4f1a\u5458", false, new ActivityActionTask(this, 0));
            LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F);
            setMarginsDp(exitParams, 10, 0, 0, 0);
            actions.addView(exit, exitParams);
            card.addView(actions);
            panel.addView(card);
        }
        contentFrame.addView(panel, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * The label takes all the spare width (weight 1), and the value wraps its text and is
     * right-aligned, so values line up on the right edge. Both rows are 24dp high.
     */
    public final LinearLayout buildKeyValueRow(String label, String value) { LinearLayout row = new LinearLayout(this); row.setOrientation(0); TextView left = createLabel(label, 12, COLOR_MUTED, false); TextView right = createLabel(value, 13, COLOR_TEXT, false); right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); row.addView(left, new LinearLayout.LayoutParams(0, dpToPx(24), 1.0F)); row.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(24))); return row; }

    public final void loadOrderHistory(boolean reset) {
        // A reset drops the loaded orders and empties the cursor, so the search starts from the
        // first page. Without a reset the request continues after the cursor left by the previous
        // page of 50.
        if (reset) {
            historyOrders.clear();
            historyCursor = "";
        }
        // The cache key is built before the request goes out, so the handler keeps the key that
        // matches the query it was sent with.
        String cacheKey = buildCacheKey();
        String startDate = historyStart;
        String endDate = historyEnd;
        String keyword = historyKeyword;
        String cursor = historyCursor;
        // Every call takes a fresh number from feedSeq and hands it to both handlers. A reply can
        // then be checked against the latest request, so results from an earlier, slower search
        // can be told apart.
        long requestId = ++feedSeq;
        feedLoading = true;
        ++lastPollAt;
        // Cached responses and expanded rows belong to the previous result set, so both are
        // cleared before the new one loads.
        responseCache.clear();
        expandedIds.clear();
        contentFrame.removeAllViews();
        contentFrame.addView(createLoadingView("\u6b63\u5728\u8bfb\u53d6\u5386\u53f2\u8ba2\u5355\u6458\u8981\u2026"));
        apiClient.get("/api/pos/order-search?startDate=" + startDate + "&endDate=" + endDate + "&q=" + urlEncode(keyword) + "&limit=50&after=" + urlEncode(cursor),
                newRequestCallback(new HistoryOrderHandler(this, requestId, cacheKey, startDate, endDate, keyword), new OrderSyncErrorHandler(this, requestId, reset, 0)));
    }

}
