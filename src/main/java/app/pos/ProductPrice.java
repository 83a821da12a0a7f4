package app.pos;

/**
 * An immutable price row built from a snapshot. The product info and sale line may each be null,
 * and fallbacks are used in that case.
 */
public final class ProductPrice {
    public final String sku;
    public final String name;
    public final String spec;
    public final String specLabel;
    public final String unit;
    public final String stockType;
    public final boolean discountable;
    public final boolean unmatched;
    public final double price;
    public final double originalPrice;
    public final double quantity;
    public final double discount;
    public final double discountRatio;
    public final Double unitCost;
    public final long expireTime;
    public final long produceTime;
    public final long updateTime;
    public final String remark;

    public ProductPrice(ProductInfo info, SaleLine line, StatusSnapshot snapshot, int unitCount) {
        String fallbackName = sku = snapshot.storeId;
        // The name falls back to the SKU when there is no sale line.
        name = line != null ? line.title : fallbackName;
        spec = info == null ? "" : info.productName;
        specLabel = info == null ? "历史规格" : info.skuName;
        unit = info != null ? info.code : "";
        stockType = info == null ? "stock" : info.kind;
        // Only lines with both info and an active sale line can take a discount.
        discountable = info != null && info.enabled && line != null && line.taxable;
        unmatched = line == null;
        price = snapshot.totalAmount;
        originalPrice = snapshot.discountAmount;
        quantity = snapshot.taxAmount;
        discount = line == null ? 0.0 : Math.max(0.0, line.amount);
        double max = Math.max(0.0, discount + quantity);
        double qty = quantity;
        // For example, a quantity of 3 with a discount of 1 gives 3 / 4 = 0.75. A quantity of zero
        // or less gives 0.
        discountRatio = qty > 0.0 ? Math.min(1.0, quantity / Math.max(1.0, max)) : 0.0;
        // For example, a discount of 2, a quantity of 4 and 2 units give 2 / (4 / 2) = 1.0. This
        // is null when the quantity or unit count is not positive.
        unitCost = qty > 0.0 && unitCount > 0 ? Double.valueOf(discount / (quantity / unitCount)) : null;
        expireTime = snapshot.totalCount;
        produceTime = snapshot.printedCount;
        updateTime = snapshot.pendingCount;
        this.remark = snapshot.notes;
    }
}
