package app.pos;

/**
 * Immutable sale line. Null strings become empty, and NaN or infinite amounts, tax or discount
 * become 0.0. The product may be null.
 */
public final class SaleLine {
    public final String sku;
    public final String title;
    public final boolean taxable;
    public final double amount;
    public final double tax;
    public final double discount;
    public final String category;
    public final OverlayWindow product;

    public SaleLine(String sku, String title, boolean taxable, double amount, double tax, double discount, String category, OverlayWindow overlayWindow) {
        this.sku = sku == null ? "" : sku;
        this.title = title == null ? "" : title;
        this.taxable = taxable;
        this.amount = !Double.isFinite(amount) ? 0.0d : amount;
        this.tax = !Double.isFinite(tax) ? 0.0d : tax;
        this.discount = !Double.isFinite(discount) ? 0.0d : discount;
        this.category = category == null ? "" : category;
        this.product = overlayWindow;
    }
}
