/*
 * Mutable sync record for one sku's stock. The constructor sets quantity, its text and
 * pendingQuantity to the same value, leaving the versions at 0 and the flags false.
 */
package app.pos;

public final class StockEntry {
    public final String sku;
    public int quantity;
    public String text;
    public Integer pendingQuantity;
    public long localVersion;
    public long serverVersion;
    public long syncedVersion;
    public boolean needsRetry;
    public boolean syncing;
    public String errorMessage;
    public StockEntryState state;

    public StockEntry(String sku, int quantity) {
        this.sku = sku; this.quantity = quantity; this.text = String.valueOf(quantity);
        this.pendingQuantity = quantity;
    }
}
