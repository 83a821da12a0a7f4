package app.pos;

import java.util.LinkedHashMap;

/**
 * One order of the sales report feed. Amounts are in cents; payments maps each payment method to
 * its summed amount, in first-seen order. discountAmount is the sum of the four discounts.
 */
public final class OrderRecord2 {
    public final String id;
    public final String orderNo;
    public final String date;
    public final String source;
    public final long paidAmount;
    public final long refundAmount;
    public final long activityDiscount;
    public final long memberDiscount;
    public final long couponDiscount;
    public final long manualDiscount;
    public final long deliveryFee;
    public final long discountAmount;
    public final LinkedHashMap<String, Long> payments;

    public OrderRecord2(String id, String orderNo, String date, String placedAt, String source, long paidAmount, long refundAmount, long activityDiscount, long memberDiscount, long couponDiscount, long manualDiscount, long deliveryFee, LinkedHashMap<String, Long> payments) {
        this.id = id;
        this.orderNo = orderNo;
        this.date = date;
        this.source = source;
        this.paidAmount = paidAmount;
        this.refundAmount = refundAmount;
        this.activityDiscount = activityDiscount;
        this.memberDiscount = memberDiscount;
        this.couponDiscount = couponDiscount;
        this.manualDiscount = manualDiscount;
        this.deliveryFee = deliveryFee;
        this.discountAmount = activityDiscount + memberDiscount + couponDiscount + manualDiscount;
        this.payments = payments;
    }
}
