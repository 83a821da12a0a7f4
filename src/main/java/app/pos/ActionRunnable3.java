/*
 * Runs one of four actions on a CouponVerifyPanel, chosen by kind: 0 flips the manual input flag
 * and refreshes it, 1 submits the code, 2 runs the panel's callback, and any other value queries
 * records.
 */
package app.pos;

public final class ActionRunnable3 implements Runnable {
    public final int kind;

    public final CouponVerifyPanel controller;

    public ActionRunnable3(CouponVerifyPanel controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CouponVerifyPanel controller = this.controller;
                controller.manualInputOpen = !controller.manualInputOpen;
                // The refresh comes after the flip so the panel shows the new state.
                controller.refreshManualInput();
                return;
            }
            case 1:
                this.controller.submitCode();
                return;
            case 2:
                this.controller.callback.run();
                return;
            default:
                this.controller.queryRecords();
                return;
        }
    }
}
