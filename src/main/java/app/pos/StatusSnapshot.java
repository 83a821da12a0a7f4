package app.pos;

/**
 * Counters and amounts for one store; only storeId is fixed at construction.
 */
public final class StatusSnapshot {
    public double discountAmount;
    public double taxAmount;
    public final String storeId;
    public long totalCount;
    public long printedCount;
    public long pendingCount;
    public double totalAmount;
    public String notes = "";


    public StatusSnapshot(String storeId) {
        this.storeId = storeId;
    }


}
