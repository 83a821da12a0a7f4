package app.pos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The amount due after the manual discount (本单优惠): fold first, then the amount off; or a final price. */
public class PayableAmountTest {
    @Test
    public void foldThenAmountOffOrFinalPrice() {
        assertEquals(23.90, PosHelper.calcPayableAmount(34, 8.5, 5, null), 0);   // 34 × 0.85 = 28.90, − 5
        assertEquals(14.59, PosHelper.calcPayableAmount(16.21, 9, 0, null), 0);  // 14.589 rounds half up
        assertEquals(0, PosHelper.calcPayableAmount(10, 5, 20, null), 0);        // never below 0
        assertEquals(30, PosHelper.calcPayableAmount(34, 8.5, 5, 30.0), 0);      // a final price replaces both
    }

    @Test
    public void invalidDiscountsAreRefused() {
        refused(34, 0, 0, null, "优惠金额无效");
        refused(34, 10.5, 0, null, "优惠金额无效");
        refused(34, 10, -1, null, "优惠金额无效");
        refused(34, 10, 0, 34.01, "最终实收不能大于优惠前应收金额");
    }

    private static void refused(double amount, double fold, double off, Double finalPrice, String message) {
        try {
            PosHelper.calcPayableAmount(amount, fold, off, finalPrice);
            fail("accepted fold " + fold + ", off " + off + ", final " + finalPrice);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
