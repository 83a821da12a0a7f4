/*
 * Handles successful responses for two flows, chosen by kind. Kind 0 merges a report delta into
 * the activity's order report cache. Kind 1 refreshes the store font theme and keeps the polling
 * going. The six final fields are shared slots whose meaning depends on kind, and onResult casts
 * them back. Both paths first compare their captured values with the activity's current state, and
 * silently drop a response that no longer matches.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 报表同步与字体主题刷新共用的 ResultCallback：按种类分别校验并处理成功响应。
public final class OrderSyncCallback2 implements ResultCallback {
    /**
     * Any value other than 0 takes the font theme path, because that path is the switch default.
     */
    public final int kind;
    /**
     * Kind 0 fills the slots as follows: target is the MainActivity, extra the request cursor, tag
     * the request mode, date the cache key and sessionId the mutation generation. Kind 1 fills
     * them as: target the task, extra the pending runnable, tag the token, date the merchant id
     * and sessionId the generation.
     */
    public final Object target;
    public final Object extra;
    public final long sessionId;
    public final String date;
    public final Object tag;

    /**
     * Kind 1. The token is later compared by identity, not with equals, against the client's
     * current generation.
     */
    public OrderSyncCallback2(ActivityTimerTask task, ActivityTimerTask pending, Object token,
                       String merchantId, long generation) {
        this.kind = 1;
        this.target = task;
        this.extra = pending;
        this.tag = token;
        this.date = merchantId;
        this.sessionId = generation;
    }

    /**
     * Kind 0: captures the report request's parameters so the response can be checked against the
     * activity's state at arrival.
     */
    public OrderSyncCallback2(MainActivity activity, long mutationGeneration, String cacheKey,
                       String cursor, String mode) {
        this.kind = 0;
        this.target = activity;
        this.sessionId = mutationGeneration;
        this.date = cacheKey;
        this.extra = cursor;
        this.tag = mode;
    }

    @Override
    public final void onResult(JSONObject response) {
        switch (kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                long mutationGeneration = sessionId;
                String cacheKey = date;
                String cursor = (String) extra;
                String mode = (String) tag;
                // A newer request raises reportFeedSeq, and changed filters change the cache key,
                // so either case means this response is stale and must not touch the cache.
                if (mutationGeneration != activity.reportFeedSeq || !cacheKey.equals(activity.buildCacheKey())) return;
                // optString yields an empty string for a missing merchantId, so an absent id
                // counts as a mismatch against a non-empty local id. The cache is cleared so that
                // no other store's rows remain.
                if (!response.optString("merchantId").equals(activity.stockSync.merchantId)) {
                    activity.orderReportCache.clear();
                    activity.handleRequestError("报表门店标识不一致，请重新登录", 0);
                    return;
                }
                java.util.ArrayList<OrderRecord2> rows = new java.util.ArrayList<>();
                java.util.ArrayList<String> removedIds = new java.util.ArrayList<>();
                JSONArray serverRows = response.optJSONArray("rows");
                for (int i = 0; serverRows != null && i < serverRows.length(); i++) {
                    JSONObject row = serverRows.optJSONObject(i);
                    if (row == null) continue;
                    // Sums amountCents per payment method, in first-seen order. For example, cash
                    // 500, card 200 and cash 300 give {cash=800, card=200}. A missing method
                    // groups under the empty string, and a missing amount adds 0.
                    java.util.LinkedHashMap<String, Long> paymentTotals = new java.util.LinkedHashMap<>();
                    JSONArray payments = row.optJSONArray("payments");
                    for (int p = 0; payments != null && p < payments.length(); p++) {
                        JSONObject payment = payments.optJSONObject(p);
                        if (payment == null) continue;
                        String method = payment.optString("method");
                        long previous = paymentTotals.getOrDefault(method, 0L);
                        paymentTotals.put(method, previous + payment.optLong("amountCents"));
                    }
                    // Falls back to the older "source" field only when sourcePlatform is absent or
                    // empty.
                    String source = row.optString("sourcePlatform");
                    if (source.isEmpty()) source = row.optString("source");
                    row.optString("status");
                    rows.add(new OrderRecord2(row.optString("id"), row.optString("orderNo"), row.optString("date"),
                            row.optString("placedAt"), source,
                            row.optLong("finalPayableCents"), row.optLong("refundCents"),
                            row.optLong("campaignDiscountCents"), row.optLong("memberDiscountCents"),
                            row.optLong("couponDiscountCents"), row.optLong("manualDiscountCents"),
                            row.optLong("deliveryIncomeCents"), paymentTotals));
                }
                JSONArray removed = response.optJSONArray("removedIds");
                for (int i = 0; removed != null && i < removed.length(); i++) removedIds.add(removed.optString(i));
                // applyDelta gets both the request's cursor and mode and the server's reply
                // values. Any RuntimeException empties the whole cache and replaces the content
                // with the exception message, so the next sync starts from nothing.
                try {
                    activity.orderReportCache.applyDelta(cacheKey, cursor, mode, response.optString("mode"),
                            response.optString("cursor"), rows, removedIds);
                } catch (RuntimeException exception) {
                    activity.orderReportCache.clear();
                    activity.contentFrame.removeAllViews();
                    activity.contentFrame.addView(activity.createChip(exception.getMessage()));
                    return;
                }
                // After the merge, a selected source or payment channel that no longer occurs in
                // the cached rows falls back to "all", so the filter never points at nothing.
                if (!"all".equals(activity.reportSource) && !activity.orderReportCache.collectSources().contains(activity.reportSource)) activity.reportSource = "all";
                if (!"all".equals(activity.reportChannel) && !activity.orderReportCache.collectPaymentMethods().contains(activity.reportChannel)) activity.reportChannel = "all";
                if ("report".equals(activity.activeTab)) activity.renderReport();
                activity.setStatus("● 报表已同步 · 本机计算", MainActivity.COLOR_GREEN);
            }
            default -> {
                ActivityTimerTask task = (ActivityTimerTask) target;
                ActivityTimerTask pending = (ActivityTimerTask) extra;
                Object token = tag;
                String merchantId = date;
                long generation = sessionId;
                MainActivity activity = task.activity;
                // Polling stops, without rescheduling, if the activity is inactive, a newer idle
                // task replaced this one, the client generation changed or the merchant changed.
                if (!activity.active || activity.fontThemeTask != pending
                        || token != activity.apiClient.generation
                        || !merchantId.equals(activity.stockSync.merchantId)) return;
                // The font theme is stored into the catalog's store object in place before
                // applyFontTheme reads it. The next poll is still scheduled even when the merchant
                // or payload does not match.
                if (merchantId.equals(response.optString("merchantId"))) {
                    JSONObject fontTheme = response.optJSONObject("fontTheme");
                    JSONObject store = activity.catalog == null ? null : activity.catalog.optJSONObject("store");
                    if (fontTheme != null && store != null) {
                        try {
                            store.put("fontTheme", fontTheme);
                        } catch (JSONException ignored) {
                        }
                        activity.applyFontTheme(store, merchantId, generation);
                    }
                }
                // Reposting the same runnable keeps the fontThemeTask identity check true for the
                // next round.
                activity.mainHandler.postDelayed(pending, 30000L);
            }
        }
    }
}
