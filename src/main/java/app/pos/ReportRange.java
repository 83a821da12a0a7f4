/*
 * Answers sales-analysis queries from one synced snapshot: covers checks a requested span against
 * the synced span, the cursor and a 365-day ProductAnalysisStore check, and buildReport joins the
 * product list with the daily summaries into per-SKU totals, span totals and a per-day net series.
 * Every cents sum goes through Math.addExact, so overflow throws ArithmeticException instead of
 * wrapping. A span that is not covered throws IllegalArgumentException.
 */
package app.pos;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Synced products and per-day summaries for one store and date span, with both lists copied and
 * read-only.
 */
public final class ReportRange {
    public final String cacheKey;
    public final String cursor;
    public final String syncedAt;
    public final String startDate;
    public final String endDate;
    public final String purpose;
    public final List products;
    public final List salesRows;

    public ReportRange(String cacheKey, String startDate, String endDate, String purpose, String cursor, String syncedAt, Collection collection, Collection collection2) {
        this.cacheKey = cacheKey;
        this.startDate = startDate;
        this.endDate = endDate;
        this.purpose = purpose;
        this.cursor = cursor;
        this.syncedAt = syncedAt;
        this.products = Collections.unmodifiableList(new ArrayList(collection));
        this.salesRows = Collections.unmodifiableList(new ArrayList(collection2));
    }

    /**
     * Dates are compared as strings, so all of them must be in the ISO yyyy-MM-dd form
     * LocalDate.parse reads. An empty cursor means the range is not usable.
     */
    public final boolean covers(String from, String to) {
        // Both bounds are inclusive: a request whose from equals startDate and whose to equals
        // endDate is covered.
        return !this.cursor.isEmpty() && ProductAnalysisStore.isWithinDays(365, from, to) && this.startDate.compareTo(from) <= 0 && this.endDate.compareTo(to) >= 0;
    }

    public final SalesReport buildReport(String from, String to) {
        if (covers(from, to)) {
            // All three maps are keyed by SKU id; a SKU listed under two products keeps the later
            // product and line, and its snapshot is replaced by a new one.
            LinkedHashMap productsBySku = new LinkedHashMap();
            LinkedHashMap linesBySku = new LinkedHashMap();
            LinkedHashMap statsBySku = new LinkedHashMap();
            for (ProductInfo productInfo : (List<ProductInfo>) this.products) {
                for (SaleLine saleLine : (List<SaleLine>) productInfo.skus) {
                    productsBySku.put(saleLine.sku, productInfo);
                    linesBySku.put(saleLine.sku, saleLine);
                    // Every catalog SKU starts with an empty snapshot, so SKUs with no sales in
                    // the span still appear in the result.
                    statsBySku.put(saleLine.sku, new StatusSnapshot(saleLine.sku));
                }
            }
            // One entry per day of the range, in order
            LinkedHashMap netCentsByDate = new LinkedHashMap();
            // The day loop includes both ends: a two-day span adds two entries, each starting at
            // 0.
            LocalDate date = LocalDate.parse(from);
            while (true) {
                LocalDate day = date;
                if (day.isAfter(LocalDate.parse(to))) {
                    break;
                }
                netCentsByDate.put(day.toString(), 0L);
                date = day.plusDays(1);
            }
            long discountCents = 0;
            long netCents = 0;
            long grossCents = 0;
            double refundQuantity = 0.0d;
            double netQuantity = 0.0d;
            double saleQuantity = 0.0d;
            String lastSaleDate = "";
            // Summary rows may arrive in any order; the sums do not depend on it, and lastSaleDate
            // takes the greatest qualifying date.
            for (SummaryData summaryData : (List<SummaryData>) this.salesRows) {
                // Summaries outside from..to are skipped. businessDate is both the day and the comparison
                // key.
                if (summaryData.businessDate.compareTo(from) >= 0 && summaryData.businessDate.compareTo(to) <= 0) {
                    // A SKU found only in the summaries gets a snapshot from SwitchMapper(9);
                    // ProductPrice then receives null for its product and line, since the other
                    // maps lack it.
                    StatusSnapshot statusSnapshot = (StatusSnapshot) statsBySku.computeIfAbsent(summaryData.skuId, new SwitchMapper(9));
                    statusSnapshot.saleQuantity += summaryData.saleQuantity;
                    statusSnapshot.refundQuantity += summaryData.refundQuantity;
                    statusSnapshot.netQuantity += summaryData.netQuantity;
                    // Quantities are plain double sums; only the cents fields are
                    // overflow-checked.
                    statusSnapshot.grossCents = Math.addExact(statusSnapshot.grossCents, summaryData.grossCents);
                    statusSnapshot.discountCents = Math.addExact(statusSnapshot.discountCents, summaryData.discountCents);
                    statusSnapshot.netCents = Math.addExact(statusSnapshot.netCents, summaryData.netCents);
                    // lastSaleDate only moves forward and only on days with a positive sale
                    // quantity, so refund-only days never set it.
                    if (summaryData.saleQuantity > 0.0d && summaryData.businessDate.compareTo(statusSnapshot.lastSaleDate) > 0) {
                        statusSnapshot.lastSaleDate = summaryData.businessDate;
                    }
                    saleQuantity += summaryData.saleQuantity;
                    refundQuantity += summaryData.refundQuantity;
                    netQuantity += summaryData.netQuantity;
                    grossCents = Math.addExact(grossCents, summaryData.grossCents);
                    discountCents = Math.addExact(discountCents, summaryData.discountCents);
                    netCents = Math.addExact(netCents, summaryData.netCents);
                    if (summaryData.saleQuantity > 0.0d && summaryData.businessDate.compareTo(lastSaleDate) > 0) {
                        lastSaleDate = summaryData.businessDate;
                    }
                    // businessDate must be a day already in the map. A key that is missing or formatted
                    // differently fails when unboxing the count.
                    netCentsByDate.put(summaryData.businessDate, Math.addExact(((Long) netCentsByDate.get(summaryData.businessDate)).longValue(), summaryData.netCents));
                }
            }
            // Inclusive day count: from equal to to gives 1, and a Monday-to-Sunday span gives 7.
            int days = (int) ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(to)) + 1;
            ArrayList arrayList = new ArrayList();
            for (StatusSnapshot snapshot : (Collection<StatusSnapshot>) statsBySku.values()) {
                // One ProductPrice per snapshot, in statsBySku insertion order: catalog SKUs
                // first, then summary-only SKUs in the order first seen; the sort below reorders
                // them.
                arrayList.add(new ProductPrice((ProductInfo) productsBySku.get(snapshot.skuId), (SaleLine) linesBySku.get(snapshot.skuId), snapshot, days));
            }
            // Sorted by netCents descending, then AmountMapper(2) descending, then
            // SwitchMapper(10).
            arrayList.sort(Comparator.comparingLong(new LongKeyFn(0)).reversed().thenComparing(Comparator.comparingDouble(new AmountMapper(2)).reversed()).thenComparing(new SwitchMapper(10)));
            // The per-day map keeps the date order of the loop above.
            return new SalesReport(from, to, arrayList, netCentsByDate, grossCents, discountCents, netCents, saleQuantity, refundQuantity, netQuantity);
        }
        throw new IllegalArgumentException("分析日期超出已同步范围");
    }
}
