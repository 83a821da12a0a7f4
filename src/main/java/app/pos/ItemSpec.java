/*
 * Holds an item's sku, expiry, status and remaining quantity; a negative quantity is stored as 0.
 */
package app.pos;

public final class ItemSpec {
    public final String expiresOn;
    public final String sku;
    public final String status;
    public final int remainingQuantity;

    public ItemSpec(String sku, String expiresOn, String status, int remainingQuantity) {
        this.sku = sku; this.expiresOn = expiresOn; this.status = status; this.remainingQuantity = Math.max(0, remainingQuantity);
    }
}
