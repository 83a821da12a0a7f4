/*
 * Holds one summary row, identified by row id, SKU id and business date. Quantities are kept as
 * doubles and money amounts as long counts named in cents.
 */
package app.pos;

/**
 * Immutable summary record. Null text fields become "". Numbers are stored as given, with no check
 * between them.
 */
public final class SummaryData {
    public final String rowId;
    public final String skuId;
    public final String businessDate;
    public final double saleQuantity;
    public final double refundQuantity;
    public final double netQuantity;
    public final long grossCents;
    public final long discountCents;
    public final long netCents;

    /**
     * All nine values are positional: three texts, three quantities, then three amounts. Swapping
     * two of the same type compiles without error and is stored as given.
     */
    public SummaryData(String rowId, String skuId, String businessDate, double saleQuantity, double refundQuantity, double netQuantity, long grossCents, long discountCents, long netCents) {
        this.rowId = rowId == null ? "" : rowId;
        this.skuId = skuId == null ? "" : skuId;
        this.businessDate = businessDate == null ? "" : businessDate;
        this.saleQuantity = saleQuantity;
        this.refundQuantity = refundQuantity;
        this.netQuantity = netQuantity;
        this.grossCents = grossCents;
        this.discountCents = discountCents;
        this.netCents = netCents;
    }
}
