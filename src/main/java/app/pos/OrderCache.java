/*
 * Holds the recent orders for one store and business-date range, kept in step with the server
 * through a cursor token. applySync validates a whole sync response and builds the result in a
 * separate map. The stored orders, range and token change together only after every check passes;
 * any failure throws and leaves the cache untouched. revision counts committed changes and is
 * handed back by callers, so a response started against an older state is refused. Every public
 * method is synchronized on the instance.
 */
package app.pos;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class OrderCache {
    public final LinkedHashMap orders = new LinkedHashMap();
    public String storeKey = "";
    public String rangeStart = "";
    public String rangeEnd = "";
    public String syncToken = "";
    public int limit = 200;
    public long revision;

    public final synchronized void applySync(long expectedRevision, String requestedStoreKey, String requestedRangeStart, String requestedRangeEnd, String mode, String requestedSyncToken, String nextSyncToken, ArrayList upserts, ArrayList deletedOrderIds, String serverTime) {
        // The caller reads revision before issuing its request; if applySync or reset ran in
        // between, the response is stale and is refused.
        if (expectedRevision != this.revision) {
            throw new IllegalStateException("\u8fc7\u671f\u7684\u8ba2\u5355\u5217\u8868\u54cd\u5e94");
        }
        String normalizedStoreKey = requestedStoreKey == null ? "" : requestedStoreKey;
        if (normalizedStoreKey.isEmpty() || !ProductAnalysisStore.isWithinDays(31, requestedRangeStart, requestedRangeEnd)) {
            throw new IllegalArgumentException("\u8fd1\u671f\u8ba2\u5355\u8303\u56f4\u65e0\u6548");
        }
        String normalizedNextToken = nextSyncToken == null ? "" : nextSyncToken;
        if (!("full".equals(mode) || "delta".equals(mode) || "unchanged".equals(mode)) || normalizedNextToken.isEmpty()) {
            throw new IllegalArgumentException("\u8ba2\u5355\u540c\u6b65\u6a21\u5f0f\u65e0\u6548");
        }
        // delta and unchanged must continue the exact storeKey, range and token held now; only full
        // may start afresh.
        if (!"full".equals(mode) && (!this.matchesRange(normalizedStoreKey, requestedRangeStart, requestedRangeEnd) || !this.syncToken.equals(requestedSyncToken))) {
            throw new IllegalStateException("\u8ba2\u5355\u589e\u91cf\u6ca1\u6709\u5339\u914d\u7684\u6e38\u6807\u4e0e\u8303\u56f4");
        }
        // A delta must move the cursor forward as judged by isNextCursor; unchanged must instead
        // echo the same token and carry no changes.
        if ("delta".equals(mode) && !ProductAnalysisStore.isNextCursor(requestedSyncToken, normalizedNextToken)) {
            throw new IllegalStateException("\u8ba2\u5355\u589e\u91cf\u6e38\u6807\u672a\u5411\u524d\u63a8\u8fdb");
        }
        if ("unchanged".equals(mode) && (!upserts.isEmpty() || !deletedOrderIds.isEmpty() || !normalizedNextToken.equals(requestedSyncToken))) {
            throw new IllegalArgumentException("\u672a\u53d8\u66f4\u54cd\u5e94\u5305\u542b\u8ba2\u5355\u53d8\u5316");
        }
        // Parsed only as a check: a malformed server time throws before anything is merged.
        Instant.parse(serverTime);
        // full starts from an empty map; delta and unchanged copy the current orders, so the live
        // map stays untouched until commit.
        LinkedHashMap merged = "full".equals(mode) ? new LinkedHashMap() : new LinkedHashMap(this.orders);
        // Deletions run before upserts, so an id in both lists ends up kept with its new record.
        Iterator iterator = deletedOrderIds.iterator();
        while (iterator.hasNext()) {
            merged.remove((String)iterator.next());
        }
        iterator = upserts.iterator();
        while (iterator.hasNext()) {
            OrderRecord order = (OrderRecord)iterator.next();
            // Because the business date must equal a LocalDate string, it is ISO yyyy-MM-dd, so
            // compareTo against the range bounds orders it by date.
            if (order == null || order.orderId.isEmpty() || order.orderId.length() > 256 || order.orderNo.length() > 256 || order.status.length() > 128 || order.channel.length() > 128 || order.sourcePlatform.length() > 128 || !ProductAnalysisStore.isWithinDays(1, order.businessDate, order.businessDate) || order.businessDate.compareTo(requestedRangeStart) < 0 || order.businessDate.compareTo(requestedRangeEnd) > 0 || order.finalPayableCents < 0L || order.refundCents < 0L) {
                throw new IllegalArgumentException("\u8ba2\u5355\u6458\u8981\u65e0\u6548");
            }
            // The instant is read in Asia/Shanghai, which is UTC+8. For example, 17:00 UTC falls
            // at 01:00 the next day there, so the order belongs to the following business date.
            String orderBusinessDate = Instant.parse(order.placedAt).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString();
            if (!orderBusinessDate.equals(order.businessDate)) {
                throw new IllegalArgumentException("\u8ba2\u5355\u8425\u4e1a\u65e5\u671f\u4e0d\u4e00\u81f4");
            }
            merged.put(order.orderId, order);
        }
        // The cap applies to the merged total, so a delta adding one order to an already full
        // cache is rejected.
        if (merged.size() > 200) {
            throw new IllegalArgumentException("\u8fd1\u671f\u8ba2\u5355\u8d85\u8fc7\u672c\u673a\u8303\u56f4\u4e0a\u9650");
        }
        // Commit phase, reached only after every check, so the cache never holds a partly applied
        // response.
        this.orders.clear();
        this.orders.putAll(merged);
        this.storeKey = normalizedStoreKey;
        this.rangeStart = requestedRangeStart;
        this.rangeEnd = requestedRangeEnd;
        this.limit = 200;
        this.syncToken = normalizedNextToken;
        ++this.revision;
    }

    /**
     * Clearing the token makes matchesRange false, so the next sync must be full. The revision
     * bump also rejects responses already in flight.
     */
    public final synchronized void reset() {
        this.orders.clear();
        this.storeKey = "";
        this.rangeStart = "";
        this.rangeEnd = "";
        this.syncToken = "";
        this.limit = 200;
        ++this.revision;
    }

    public final synchronized SortedItems snapshot() {
        return new SortedItems(this.orders.values());
    }

    public final synchronized boolean matchesRange(String requestedStoreKey, String requestedRangeStart, String requestedRangeEnd) {
        // A non-empty token is required, so a cache that has never completed a full sync never
        // matches.
        return this.storeKey.equals(requestedStoreKey) && this.rangeStart.equals(requestedRangeStart) && this.rangeEnd.equals(requestedRangeEnd) && this.limit == 200 && !this.syncToken.isEmpty();
    }

}
