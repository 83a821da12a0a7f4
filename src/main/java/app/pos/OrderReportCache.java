/*
 * Keeps the orders of one store over a range of at most 31 days, keyed by order id in insertion
 * order, and merges server sync batches into them. applyDelta either replaces the contents (mode
 * "full") or patches them for the same store and range, then records store, range and cursor.
 * covers reads those recorded fields, and clear empties them, which makes covers false.
 */
package app.pos;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class OrderReportCache {
    public static final ZoneId SHANGHAI_ZONE = ZoneId.of("Asia/Shanghai");
    public final LinkedHashMap<String, OrderRecord2> orders = new LinkedHashMap<>();
    public String storeId = "";
    public String startDate = "";
    public String endDate = "";
    public String cursor = "";

    public OrderReportCache() {
    }

    /**
     * Both strings are parsed as ISO local dates and the span counts inclusively, so a gap of 0 to
     * 30 days (1 to 31 days) passes. An end before the start, a wider span, or a string that fails
     * to parse returns false.
     */
    public static boolean isValidPeriod(String start, String end) {
        try {
            LocalDate start1 = LocalDate.parse(start);
            LocalDate end1 = LocalDate.parse(end);
            long days = ChronoUnit.DAYS.between(start1, end1);
            return days >= 0L && days < 31L;
        } catch (Exception e) {
            return false;
        }
    }

    public final void applyDelta(String storeId, String startDate, String endDate, String mode, String cursor, ArrayList<OrderRecord2> orders, ArrayList<String> removed) {
        if (!isValidPeriod(startDate, endDate)) {
            throw new IllegalArgumentException("Report period must contain 1–31 days");
        } else {
            boolean sameRange = this.storeId.equals(storeId) && this.startDate.equals(startDate) && this.endDate.equals(endDate);
            // A non-full batch is accepted only for exactly the store and range already held, so
            // orders from two different reports are never mixed.
            if (!"full".equals(mode) && !sameRange) {
                throw new IllegalStateException("Delta has no matching report period");
            } else {
                if ("full".equals(mode)) {
                    this.orders.clear();
                }

                // Removals run before inserts, so an id listed in both ends up present with the
                // new record.
                Iterator<String> removedIterator = removed.iterator();

                while(removedIterator.hasNext()) {
                    String id = removedIterator.next();
                    this.orders.remove(id);
                }

                Iterator<OrderRecord2> orderIterator = orders.iterator();

                while(orderIterator.hasNext()) {
                    OrderRecord2 orderRecord = orderIterator.next();
                    if (!orderRecord.id.isEmpty()) {
                        String date = orderRecord.date;
                        // Dates are compared as strings, which follows day order for the ISO form
                        // isValidPeriod parses; orders with an empty id or a date outside the
                        // range are dropped.
                        if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0) {
                            this.orders.put(orderRecord.id, orderRecord);
                        }
                    }
                }

                // Going over 10000 orders wipes the whole cache, including the previous store,
                // range and cursor, before throwing.
                if (this.orders.size() > 10000) {
                    this.clear();
                    throw new IllegalArgumentException("报表订单超过 10000 笔，请缩短日期范围");
                } else {
                    this.storeId = storeId;
                    this.startDate = startDate;
                    this.endDate = endDate;
                    this.cursor = cursor;
                }
            }
        }
    }

    public final void clear() {
        this.orders.clear();
        this.endDate = "";
        this.startDate = "";
        this.cursor = "";
        this.storeId = "";
    }

    public final boolean covers(String storeId, String startDate, String endDate) {
        // A non-empty cursor marks a cache that has finished a sync, and the held range must
        // contain the requested one: a cache for days 1–20 covers days 5–10 but not days 5–25.
        return !this.cursor.isEmpty() && this.storeId.equals(storeId) && isValidPeriod(startDate, endDate) && this.startDate.compareTo(startDate) <= 0 && this.endDate.compareTo(endDate) >= 0;
    }

    public final LinkedHashSet<String> collectPaymentMethods() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        Iterator orderIterator = this.orders.values().iterator();

        while(orderIterator.hasNext()) {
            OrderRecord2 orderRecord = (OrderRecord2)orderIterator.next();
            ids.addAll(orderRecord.payments.keySet());
        }

        return ids;
    }

    public final LinkedHashSet<String> collectSources() {
        LinkedHashSet<String> serials = new LinkedHashSet();
        Iterator orderIterator = this.orders.values().iterator();

        while(orderIterator.hasNext()) {
            OrderRecord2 orderRecord = (OrderRecord2)orderIterator.next();
            serials.add(orderRecord.source);
        }

        return serials;
    }
}
