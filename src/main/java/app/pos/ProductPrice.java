package app.pos;

/**
 * An immutable SKU sales row built from a snapshot. The product info and sale line may each be null,
 * and fallbacks are used in that case.
 */
public final class ProductPrice {
    public final String sku;
    public final String name;
    public final String productId;
    public final String productName;
    public final String categoryId;
    public final String productType;
    public final boolean enabled;
    public final boolean historicalSku;
    public final double saleQuantity;
    public final double refundQuantity;
    public final double netQuantity;
    public final double currentStock;
    public final double estimatedTurnover;
    public final Double daysCover;
    public final long grossCents;
    public final long discountCents;
    public final long netCents;
    public final String lastSaleDate;

    public ProductPrice(ProductInfo info, SaleLine line, StatusSnapshot snapshot, int unitCount) {
        String fallbackName = sku = snapshot.skuId;
        // The name falls back to the SKU when there is no sale line.
        name = line != null ? line.name : fallbackName;
        productId = info == null ? "" : info.productId;
        productName = info == null ? "历史规格" : info.name;
        categoryId = info != null ? info.categoryId : "";
        productType = info == null ? "stock" : info.productType;
        // Only a SKU whose product and sale line are both enabled counts as enabled.
        enabled = info != null && info.enabled && line != null && line.enabled;
        historicalSku = line == null;
        saleQuantity = snapshot.saleQuantity;
        refundQuantity = snapshot.refundQuantity;
        netQuantity = snapshot.netQuantity;
        currentStock = line == null ? 0.0 : Math.max(0.0, line.stock);
        double max = Math.max(0.0, currentStock + netQuantity);
        double qty = netQuantity;
        // For example, a netQuantity of 3 with a currentStock of 1 gives 3 / 4 = 0.75. A netQuantity of zero
        // or less gives 0.
        estimatedTurnover = qty > 0.0 ? Math.min(1.0, netQuantity / Math.max(1.0, max)) : 0.0;
        // For example, a currentStock of 2, a netQuantity of 4 and 2 units give 2 / (4 / 2) = 1.0. This
        // is null when the netQuantity or unit count is not positive.
        daysCover = qty > 0.0 && unitCount > 0 ? Double.valueOf(currentStock / (netQuantity / unitCount)) : null;
        grossCents = snapshot.grossCents;
        discountCents = snapshot.discountCents;
        netCents = snapshot.netCents;
        this.lastSaleDate = snapshot.lastSaleDate;
    }
}
