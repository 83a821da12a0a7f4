package app.pos;

/**
 * Quantities and amounts for one SKU; only skuId is fixed at construction.
 */
public final class StatusSnapshot {
    public double refundQuantity;
    public double netQuantity;
    public final String skuId;
    public long grossCents;
    public long discountCents;
    public long netCents;
    public double saleQuantity;
    public String lastSaleDate = "";


    public StatusSnapshot(String skuId) {
        this.skuId = skuId;
    }


}
