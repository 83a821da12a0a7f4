package app.pos;

import app.pos.data.PosHelper;

public final class OrderRecord {
    public final String orderId;
    public final String customerName;
    public final String status;
    public final String remark;
    public final String cashier;
    public final String payMethod;
    public final String deliveryTime;
    public final String channel;
    public final String orderNo;
    public final String note;
    public final long createdAt;
    public final long updatedAt;

    /**
     * Parameter order differs from the field order: orderNo is third and cashier eighth.
     */
    public OrderRecord(String orderId, String customerName, String orderNo,
                String status, String remark, String payMethod, String deliveryTime, String cashier,
                String channel, long createdAt, long updatedAt, String note) {
        // Every string field becomes "" instead of null. orderNo is passed through
        // PosHelper.digitsOnlyOrEmpty, and the timestamps are kept as given.
        this.orderId = orderId == null ? "" : orderId;
        this.customerName = customerName == null ? "" : customerName;
        this.status = status == null ? "" : status;
        this.remark = remark == null ? "" : remark;
        this.payMethod = payMethod == null ? "" : payMethod;
        this.deliveryTime = deliveryTime == null ? "" : deliveryTime;
        this.cashier = cashier == null ? "" : cashier;
        this.channel = channel == null ? "" : channel;
        this.orderNo = PosHelper.digitsOnlyOrEmpty(orderNo);
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.note = note == null ? "" : note;
    }
}
