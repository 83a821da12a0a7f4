package app.pos;

import com.jalvalin.pos.MainActivity;

public final class ProductsReportTask implements Runnable {
    public final MainActivity activity;
    public final long storeId;
    public final long shiftId;
    public final String reportDate;
    public final RuntimeException failure;

    public ProductsReportTask(MainActivity activity, long storeId, long shiftId, String reportDate, RuntimeException failure) {
        this.activity = activity;
        this.storeId = storeId;
        this.shiftId = shiftId;
        this.reportDate = reportDate;
        this.failure = failure;
    }

    @Override
    public final void run() {
        // Only report the failure if the request is still the current one
        if (this.activity.isRequestCurrent(false, this.storeId, this.shiftId, this.reportDate)) {
            this.activity.showSyncError("products-report", this.failure.getMessage(), new MainActionTask(this.activity, 21));
        }
    }
}
