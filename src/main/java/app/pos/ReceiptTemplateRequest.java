package app.pos;

/**
 * Snapshot taken when a receipt-template sync is sent. MainActivity.isSnapshotCurrent accepts the
 * reply only while every value still matches: the sync sequence, the session time, the cache key,
 * the employee id (orderId), the store key (storeName) and the API client with its generation.
 */
public final class ReceiptTemplateRequest {
    public final long cartChangeAt;
    public final long requestAt;
    public final String cacheKey;
    public final String orderId;
    public final String storeName;
    public final ApiClient client;
    public final Object clientGeneration;

    public ReceiptTemplateRequest(long cartChangeAt, long requestAt, String cacheKey, String orderId, String storeName, ApiClient client, Object clientGeneration) {
        this.cartChangeAt = cartChangeAt;
        this.requestAt = requestAt;
        this.cacheKey = cacheKey;
        this.orderId = orderId;
        this.storeName = storeName;
        this.client = client;
        this.clientGeneration = clientGeneration;
    }
}
