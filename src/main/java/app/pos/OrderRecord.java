package app.pos;

import app.pos.data.PosHelper;

public final class OrderRecord {
    public final String orderId;
    public final String orderNo;
    public final String placedAt;
    public final String businessDate;
    public final String mode;
    public final String channel;
    public final String sourcePlatform;
    public final String status;
    public final String pickupCode;
    public final String deliveryStatus;
    public final long finalPayableCents;
    public final long refundCents;

    /**
     * Parameter order differs from the field order: pickupCode is third and mode eighth.
     */
    public OrderRecord(String orderId, String orderNo, String pickupCode,
                String placedAt, String businessDate, String channel, String sourcePlatform, String mode,
                String status, long finalPayableCents, long refundCents, String deliveryStatus) {
        // Every string field becomes "" instead of null. pickupCode is passed through
        // PosHelper.digitsOnlyOrEmpty, and the cent amounts are kept as given.
        this.orderId = orderId == null ? "" : orderId;
        this.orderNo = orderNo == null ? "" : orderNo;
        this.placedAt = placedAt == null ? "" : placedAt;
        this.businessDate = businessDate == null ? "" : businessDate;
        this.channel = channel == null ? "" : channel;
        this.sourcePlatform = sourcePlatform == null ? "" : sourcePlatform;
        this.mode = mode == null ? "" : mode;
        this.status = status == null ? "" : status;
        this.pickupCode = PosHelper.digitsOnlyOrEmpty(pickupCode);
        this.finalPayableCents = finalPayableCents;
        this.refundCents = refundCents;
        this.deliveryStatus = deliveryStatus == null ? "" : deliveryStatus;
    }
}
