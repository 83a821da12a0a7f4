/*
 * Runnable for one receipt line's quantity step: mode 0 lowers the quantity by one through
 * adjustQuantity, and any other mode raises it by one.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class QuantityStepTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ReceiptLine2 item;

    public QuantityStepTask(MainActivity activity, ReceiptLine2 item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.adjustQuantity(this.item, -1);
                return;
            default:
                this.activity.adjustQuantity(this.item, 1);
                return;
        }
    }
}
