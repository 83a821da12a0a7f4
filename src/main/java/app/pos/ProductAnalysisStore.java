/*
 * Holds two kinds of state in the same fields, chosen by the constructor used. The no-arg
 * constructor prepares a product-analysis cache: applyAnalysisResponse validates a full, delta or
 * unchanged response and commits it in one step, clearAnalysis resets it, and matchesScope and
 * snapshot read it. The four-argument constructor prepares an outbound queue of items in a
 * JSONObject: dispatchPending sends the oldest due pending item, finishRequest records its
 * outcome, then prunes and persists, and invalidate cuts off in-flight work. Most methods are
 * synchronized on the store, and version moves forward on each commit or reset so stale work is
 * refused.
 */
package app.pos;

import android.os.SystemClock;

import common.ActionRequest;

import com.jalvalin.pos.PosResidentService;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分析商品缓存、书签、待发状态及版本一致性的商品分析存储
 */
public final class ProductAnalysisStore {
    /**
     * In the analysis use, this is the row map keyed by rowId and replaced as a whole on each
     * applied response; in the queue use, it is the EncryptedPrefs that persist writes to.
     */
    public final Object cache;
    public Object source;
    public Object startDate;
    public Object endDate;
    /**
     * Incremented by applyAnalysisResponse, clearAnalysis and invalidate. A response carrying
     * another version is refused, and a PendingItem whose version differs no longer matches.
     */
    public long version;
    /**
     * Either the issued-at text of the last applied analysis or the single PendingItem in flight;
     * dispatchPending sends nothing while it holds a request.
     */
    public Object pendingRequest;
    public Serializable mode;
    public String rangeKey;
    /**
     * Either the next cursor of the applied analysis or the JSONObject of queued items keyed by
     * the id that is fetched and finished.
     */
    public Object items;

    public ProductAnalysisStore() {
        this.cache = new LinkedHashMap<>();
        this.source = Collections.emptyList();
        this.rangeKey = "";
        this.startDate = "";
        this.endDate = "";
        this.mode = "";
        this.items = "";
        this.pendingRequest = "";
    }

    public ProductAnalysisStore(EncryptedPrefs cache, OrderApi log, ProfileInstallReceiver2 receiver, WallClock clock) {
        this.mode = new HashMap<>();
        this.rangeKey = "";
        this.cache = cache;
        this.source = log;
        this.startDate = receiver;
        this.endDate = clock;
    }

    /**
     * True only when both cursors have a non-empty prefix before their last dot, the prefixes
     * match, and both suffixes are plain decimals of at most 15 digits (which always fit in a
     * long) with no leading zero, the second one larger. Example: "s.9" then "s.10" is true,
     * "s.10" then "s.010" is false, and a null or dotless cursor gives false.
     */
    public static boolean isNextCursor(String cursor, String nextCursor) {
        try {
            int lastDot = cursor.lastIndexOf('.');
            int otherLastDot = nextCursor.lastIndexOf('.');
            if (lastDot <= 0 || otherLastDot <= 0
                || !cursor.substring(0, lastDot).equals(nextCursor.substring(0, otherLastDot))) {
                return false;
            }
            String seq = cursor.substring(lastDot + 1);
            String otherSeq = nextCursor.substring(otherLastDot + 1);
            return seq.matches("0|[1-9][0-9]{0,14}")
                && otherSeq.matches("0|[1-9][0-9]{0,14}")
                && Long.parseLong(otherSeq) > Long.parseLong(seq);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static ArrayList keyList(JSONObject source) {
        ArrayList keys = new ArrayList();
        Iterator iterator = source.keys();
        while (iterator.hasNext()) {
            keys.add((String) iterator.next());
        }
        return keys;
    }

    /**
     * Only settled items are removable: present, not pending, sending, uncertain or invalid, and
     * not carrying handled=false. Nothing is removed until more than 1000 qualify; then they are
     * ordered by the AcceptedAtExtractor comparator, tie-broken by SwitchMapper, and all but the
     * last 1000 are dropped, so 1200 removable keys lose the first 200.
     */
    public static boolean pruneOldItems(JSONObject source) {
        ArrayList removable = new ArrayList();
        for (Iterator iterator = keyList(source).iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            JSONObject item = source.optJSONObject(key);
            if (item == null
                || "pending".equals(item.optString("state"))
                || "sending".equals(item.optString("state"))
                || item.has("handled") && !item.optBoolean("handled")
                || "uncertain".equals(item.optString("state"))
                || "invalid".equals(item.optString("state"))) continue;
            removable.add(key);
        }
        if (removable.size() <= 1000) {
            return false;
        }
        removable.sort(Comparator.comparingLong(new AcceptedAtExtractor(0, source)).thenComparing(new SwitchMapper(3)));
        for (int index = 0; index < removable.size() - 1000; ++index) {
            source.remove((String) removable.get(index));
        }
        return true;
    }

    public static void putJson(JSONObject source, String key, Object newValue) {
        try {
            source.put(key, newValue);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Counts calendar days from start to end of two ISO dates and accepts 0 up to maxDays-1, so
     * with 365 a span of 364 days passes and 365 fails. An end before start or an unparseable or
     * null date gives false, and with maxDays 1 and the same date twice it only checks that the
     * date parses.
     */
    public static boolean isWithinDays(int maxDays, String start, String end) {
        try {
            long days = ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end));
            return days >= 0L && days < maxDays;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A request still counts only if it is the very object in flight, built under the current
     * version, for the current key and for the same items object by identity.
     */
    public boolean matches(PendingItem job) {
        return job == (PendingItem) this.pendingRequest && job.version == this.version
               && job.storeKey.equals(this.rangeKey) && job.items == (JSONObject) this.items;
    }

    public synchronized void applyAnalysisResponse(long version, String mode, String startDate, String endDate, String resolution, String syncMode, String cursor, String nextCursor, ArrayList products, ArrayList changed, ArrayList removed, String issuedAt) {
        // Every check below runs before any field is touched, so a thrown exception leaves the
        // previous analysis intact; a response prepared before another apply or a clear is refused
        // here.
        if (version != this.version) {
            throw new IllegalStateException("过期的商品分析响应");
        }
        // A null mode becomes empty and is rejected just below, so rangeKey is never stored as
        // null.
        String key = mode == null ? "" : mode;
        if (key.isEmpty() || !isWithinDays(365, startDate, endDate)
            || !"analysis".equals(resolution) && !"replenishment".equals(resolution)) {
            throw new IllegalArgumentException("商品分析范围无效");
        }
        if ("full".equals(syncMode) || "delta".equals(syncMode) || "unchanged".equals(syncMode)) {
            if ((nextCursor == null ? "" : nextCursor).isEmpty()) {
                throw new IllegalArgumentException("商品分析同步模式无效");
            }
            // Delta and unchanged build on the stored rows, so they need the same scope, and the
            // caller's cursor must equal the stored next cursor.
            if (!"full".equals(syncMode)
                && (!matchesScope(mode, startDate, endDate, resolution) || !((String) this.items).equals(cursor))) {
                throw new IllegalStateException("增量分析没有匹配的游标与范围");
            }
            // 增量拉取需要保证下一页游标是前一页游标的顺延，确保同步数据的一致性
            if ("delta".equals(syncMode) && !isNextCursor(cursor, nextCursor)) {
                throw new IllegalStateException("增量分析游标未向前推进");
            }
            // 未变更响应不应该包含任何变更与游标变化
            if ("unchanged".equals(syncMode)
                && (!changed.isEmpty() || !removed.isEmpty() || !nextCursor.equals(cursor))) {
                throw new IllegalArgumentException("未变更响应包含变更");
            }
        } else {
            throw new IllegalArgumentException("商品分析同步模式无效");
        }
        // The caller's product list is copied into a new ArrayList; that copy is validated and
        // later published read-only, so later edits to the caller's list do not reach the store.
        ArrayList copy = new ArrayList(products);
        Map identities = new LinkedHashMap();
        Iterator identityIterator = copy.iterator();
        while (identityIterator.hasNext()) {
            ProductInfo identity = (ProductInfo) identityIterator.next();
            if (identity == null || identity.productId.isEmpty()) {
                throw new IllegalArgumentException("商品标识缺失");
            }
            Iterator skuIterator = ((List) identity.skus).iterator();
            while (skuIterator.hasNext()) {
                SaleLine sku = (SaleLine) skuIterator.next();
                // SKU ids must be unique across all products, not only within one; put returning
                // an earlier value reveals the repeat.
                if (sku == null || sku.sku.isEmpty()
                    || identities.put(sku.sku, Boolean.TRUE) != null) {
                    throw new IllegalArgumentException("规格标识无效或重复");
                }
            }
        }
        if (identities.size() > 10000) {
            throw new IllegalArgumentException("分析规格过多，请缩小范围");
        }
        // Map合并逻辑: 全量从空Map开始, 增量启动时复制现有中间态, 再移除 -> put
        Map merged = "full".equals(syncMode) ? new LinkedHashMap()
            : new LinkedHashMap((LinkedHashMap) this.cache);
        Iterator removeIterator = removed.iterator();
        while (removeIterator.hasNext()) {
            merged.remove((String) removeIterator.next());
        }
        Iterator changeIterator = changed.iterator();
        while (changeIterator.hasNext()) {
            SummaryData sales = (SummaryData) changeIterator.next();
            // Each changed row needs rowId equal to skuId@businessDate, a parseable businessDate
            // inside the requested range (compared as ISO strings), finite quantities,
            // non-negative sale and refund, and net equal to sale minus refund within 0.000001.
            // For example, sale 5, refund 2, net 3 passes; net 4 fails.
            if (sales == null || sales.skuId.isEmpty()
                || !sales.rowId.equals(sales.skuId + "@" + sales.businessDate)
                || !isWithinDays(1, sales.businessDate, sales.businessDate)
                || sales.businessDate.compareTo(startDate) < 0
                || sales.businessDate.compareTo(endDate) > 0
                || !Double.isFinite(sales.saleQuantity) || !Double.isFinite(sales.refundQuantity)
                || !Double.isFinite(sales.netQuantity) || sales.saleQuantity < 0.0
                || sales.refundQuantity < 0.0
                || Math.abs(sales.netQuantity - sales.saleQuantity + sales.refundQuantity) > 0.000001) {
                throw new IllegalArgumentException("商品销售明细无效");
            }
            merged.put(sales.rowId, sales);
        }
        // The limit applies to the merged result, so even a small delta is refused when the kept
        // rows plus the changes exceed 100000.
        if (merged.size() > 100000) {
            throw new IllegalArgumentException("商品销售明细过多，请缩短日期范围");
        }
        // The call is made only so that a bad issuedAt throws before the cache is replaced.
        Instant.parse(issuedAt);
        ((LinkedHashMap) this.cache).clear(); // 先清空再全量覆盖
        ((LinkedHashMap) this.cache).putAll(merged);
        this.source = Collections.unmodifiableList(copy);
        this.rangeKey = mode;
        this.startDate = startDate;
        this.endDate = endDate;
        this.mode = resolution;
        this.items = nextCursor;
        this.pendingRequest = issuedAt;
        // Any response still being prepared against the old version will now fail the check at the
        // top.
        ++this.version;
    }

    public synchronized void clearAnalysis() {
        ((LinkedHashMap) this.cache).clear();
        this.source = Collections.emptyList();
        this.pendingRequest = "";
        this.items = "";
        this.mode = "";
        this.endDate = "";
        this.startDate = "";
        this.rangeKey = "";
        // The version bump makes any response prepared before this reset fail, and matchesScope
        // now refuses delta and unchanged.
        ++this.version;
    }

    public synchronized int countByState(String state) {
        JSONObject source = (JSONObject) this.items;
        // Gives 0 while items is null, for example after invalidate.
        if (source == null) {
            return 0;
        }
        int count = 0;
        Iterator iterator = keyList(source).iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            JSONObject item = ((JSONObject) this.items).optJSONObject(key);
            if (item != null && state.equals(item.optString("state"))) {
                ++count;
            }
        }
        return count;
    }

    public synchronized void invalidate() {
        // After this, an unsent in-flight request no longer matches and finishRequest drops its
        // outcome, and dispatchPending does nothing until items and rangeKey are set again.
        ++this.version;
        this.pendingRequest = null;
        this.rangeKey = "";
        this.items = null;
    }

    public synchronized void finishRequest(PendingItem request, SendStatus status) {
        // A request is finished at most once. A request that no longer matches is ignored unless
        // it was already sent, so an outcome for data that left the device is still written into
        // its own items object.
        if (request.finished || !matches(request) && !request.sent) {
            return;
        }
        request.finished = true;
        JSONObject source = request.items.optJSONObject(request.orderId);
        if (source == null) {
            return;
        }
        SendStatus stored = status;
        // A sent request may already have reached the far side, so instead of a retry it is marked
        // uncertain.
        if (request.sent && status == SendStatus.RETRY) {
            stored = SendStatus.UNCERTAIN;
        }
        if (stored == SendStatus.RETRY) {
            // The backoff grows 15000 ms per attempt and is capped at four steps: attempt 1 waits
            // 15000 ms, attempt 3 waits 45000, and attempt 4 and later wait 60000.
            int attempts = source.optInt("attempts") + 1;
            putJson(source, "state", "pending");
            putJson(source, "attempts", attempts);
            putJson(source, "retryAt", ((WallClock) this.endDate).getAsLong() + Math.min(60000L, Math.min(4, attempts) * 15000L));
        } else {
            putJson(source, "state", stored.name().toLowerCase(Locale.ROOT));
        }
        // Pruning and saving use the request's own storeKey and items rather than the current
        // fields, so a request from before invalidate writes back to the store it came from.
        pruneOldItems(request.items);
        persist(request.storeKey, request.items);
        // The in-flight slot is cleared only while it still holds this request, so a newer request
        // keeps its slot.
        if ((PendingItem) this.pendingRequest == request) {
            this.pendingRequest = null;
        }
    }

    public synchronized boolean matchesScope(String mode, String startDate, String endDate, String resolution) {
        // A non-empty stored cursor is also required, so delta or unchanged cannot follow clearAnalysis
        // or an empty state.
        return this.rangeKey.equals(mode) && ((String) this.startDate).equals(startDate)
            && ((String) this.endDate).equals(endDate) && ((String) this.mode).equals(resolution)
            && !((String) this.items).isEmpty();
    }

    public synchronized void dispatchPending() {
        String earliest;
        long acceptedAt;
        if ((JSONObject) this.items == null || this.rangeKey.isEmpty()
            || (PendingItem) this.pendingRequest != null) {
            return;
        }
        // Only send while the resident service is running, signed in, recently alive and online
        PosResidentService service = PosResidentService.instance;
        if (service == null || !service.connected || service.sessionData == null
            || service.lastSyncTime <= 0L
            || SystemClock.elapsedRealtime() - service.lastSyncTime > 90000L
            || service.connectivityManager.getActiveNetwork() == null) {
            return;
        }
        // Picks the due pending item (retryAt not after now) with the smallest acceptedAt; the
        // comparison is strict, so on a tie the first key met wins.
        earliest = "";
        String key;
        acceptedAt = Long.MAX_VALUE;
        for (Iterator iterator = keyList((JSONObject) this.items).iterator(); iterator.hasNext(); ) {
            key = (String) iterator.next();
            JSONObject item = ((JSONObject) this.items).optJSONObject(key);
            if (item != null && "pending".equals(item.optString("state"))
                && item.optLong("retryAt") <= ((WallClock) this.endDate).getAsLong()
                && item.optLong("acceptedAt") < acceptedAt) {
                acceptedAt = item.optLong("acceptedAt");
                earliest = key;
            }
        }
        if (earliest.isEmpty()) {
            return;
        }
        // The slot is taken before the call, so a concurrent or re-entrant dispatch returns early.
        // A RuntimeException thrown by the fetch itself goes to finishRequest as RETRY, which
        // reschedules the item unless the request is marked sent.
        PendingItem current = new PendingItem(this.rangeKey, earliest, (JSONObject) this.items, this.version);
        this.pendingRequest = current;
        try {
            OrderApi.fetchOrder(earliest, new ActionRequest(this, current, 5));
        } catch (RuntimeException ignored) {
            finishRequest(current, SendStatus.RETRY);
        }
    }

    /**
     * Writes the items as JSON text under the given key with a synchronous commit and returns the
     * commit result, or false if anything throws.
     */
    public boolean persist(String powConfigName, JSONObject source) {
        try {
            return ((EncryptedPrefs) this.cache).prefs.edit().putString(powConfigName, source.toString()).commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // ── 状态快照 ──

    public synchronized ReportRange snapshot() {
        // Read under the store lock, so every value comes from the same applied response.
        return new ReportRange(this.rangeKey, (String) this.startDate, (String) this.endDate,
            (String) this.mode, (String) this.items, (String) this.pendingRequest,
            (List) this.source, ((LinkedHashMap) this.cache).values());
    }

    /**
     * Lists only items that carry handled=false, as objects with id and orderNo, in
     * AcceptedAtExtractor-then-SwitchMapper order; a null items object gives an empty array.
     */
    public synchronized JSONArray unhandledItemsJson() {
        JSONArray array = new JSONArray();
        JSONObject shippingId = (JSONObject) this.items;
        if (shippingId == null) {
            return array;
        }
        ArrayList unhandledOrders = keyList(shippingId);
        unhandledOrders.sort(Comparator.comparingLong(new AcceptedAtExtractor(1, this)).thenComparing(new SwitchMapper(3)));
        Iterator iterator = unhandledOrders.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            JSONObject item = ((JSONObject) this.items).optJSONObject(key);
            if (item == null || !item.has("handled") || item.optBoolean("handled")) {
                continue;
            }
            JSONObject entry = new JSONObject();
            putJson(entry, "id", key);
            putJson(entry, "orderNo", item.optString("orderNo"));
            array.put((Object) entry);
        }
        return array;
    }

}
