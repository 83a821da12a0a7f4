/*
 * Captures the activity, a flag and a mode so that a reload can run later from run(). The flag is
 * passed through unchanged as the first argument of whichever load is chosen.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

// 延迟执行的刷新：mode 为 5 时调用 loadOrderHistory，其余调用 loadSkuSales。
public final class DeferredRefresh implements Runnable {
    public final boolean forReplenishment;
    /**
     * The mode is fixed at construction, so one instance always repeats the same reload each time
     * it runs.
     */
    public final int mode;
    public final MainActivity activity;

    public DeferredRefresh(MainActivity activity, boolean forReplenishment, int mode) {
        this.mode = mode; this.activity = activity; this.forReplenishment = forReplenishment;
    }

    public final void run() {
        boolean silent = forReplenishment;
        MainActivity host = activity;
        // Every mode except 5, including unknown ones, calls loadSkuSales with the forReplenishment flag and
        // true; mode 5 reloads order history instead.
        switch (mode) {
            case 0:
                host.loadSkuSales(silent, true); break;
            case 1:
                host.loadSkuSales(silent, true);
                break;
            case 2:
                host.loadSkuSales(silent, true);
                break;
            case 3:
                host.loadSkuSales(silent, true);
                break;
            case 4:
                host.loadSkuSales(silent, true);
                break;
            case 5:
                host.loadOrderHistory(silent);
                break;
            default:
                host.loadSkuSales(silent, true);
        }
    }
}
