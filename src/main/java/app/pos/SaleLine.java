/*
 * Value holder for one SKU line with its stock counts and replenishment settings, normalized in
 * the constructor so readers need no null or NaN checks on its strings and counts.
 */
package app.pos;

/**
 * Immutable sale line. Null strings become empty, and NaN or infinite stock, incomingStock or reservedStock
 * become 0.0. The replenishmentSettings may be null.
 */
public final class SaleLine {
    public final String sku;
    public final String name;
    public final boolean enabled;
    public final double stock;
    public final double incomingStock;
    public final double reservedStock;
    /**
     * lastInventoryAt is kept as text with no format check.
     */
    public final String lastInventoryAt;
    public final OverlayWindow replenishmentSettings;

    public SaleLine(String sku, String name, boolean enabled, double stock, double incomingStock, double reservedStock, String lastInventoryAt, OverlayWindow overlayWindow) {
        this.sku = sku == null ? "" : sku;
        this.name = name == null ? "" : name;
        this.enabled = enabled;
        // Negative finite stock is kept as is; only NaN and the infinities are replaced.
        this.stock = !Double.isFinite(stock) ? 0.0d : stock;
        this.incomingStock = !Double.isFinite(incomingStock) ? 0.0d : incomingStock;
        this.reservedStock = !Double.isFinite(reservedStock) ? 0.0d : reservedStock;
        this.lastInventoryAt = lastInventoryAt == null ? "" : lastInventoryAt;
        this.replenishmentSettings = overlayWindow;
    }
}
