package app.pos;

/**
 * Snapshot taken when a receipt-template sync is sent. MainActivity.isSnapshotCurrent accepts the
 * reply only while every value still matches: the sync sequence, the session generation, the cache key,
 * the employee id, the merchant id and the API client with its generation.
 */
public final class ReceiptTemplateRequest {
    public final long templateSyncSeq;
    public final long session;
    public final String cacheKey;
    public final String employeeId;
    public final String merchantId;
    public final ApiClient client;
    public final Object clientGeneration;

    public ReceiptTemplateRequest(long templateSyncSeq, long session, String cacheKey, String employeeId, String merchantId, ApiClient client, Object clientGeneration) {
        this.templateSyncSeq = templateSyncSeq;
        this.session = session;
        this.cacheKey = cacheKey;
        this.employeeId = employeeId;
        this.merchantId = merchantId;
        this.client = client;
        this.clientGeneration = clientGeneration;
    }
}
