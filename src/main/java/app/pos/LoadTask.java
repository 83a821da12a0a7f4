package app.pos;

import android.os.Handler;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/** Kind 0 builds the product report and posts the result; kind 1 applies it if the request is still current. */
public final class LoadTask implements Runnable {
	public final int kind;
	public final MainActivity activity;
	public final long requestId;
	public final long sequence;
	public final String storeKey;
	public final Object payload;
	public final String firstArg;
	public final String secondArg;

	public LoadTask(MainActivity activity, long requestId, long sequence, String storeKey, Object payload, String firstArg, String secondArg, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.requestId = requestId;
		this.sequence = sequence;
		this.storeKey = storeKey;
		this.payload = payload;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	@Override
	public final void run() {
		switch (kind) {
			// The currency check runs before building, so a replaced request skips the work.
			// Results and errors are both posted to the main handler.
			case 0: {
				ReportRange range = (ReportRange) payload;
				String startDate = firstArg;
				String endDate = secondArg;
				MainActivity activity = this.activity;
				Handler uiHandler = activity.mainHandler;
				long requestId = this.requestId;
				long sequence = this.sequence;
				String storeKey = this.storeKey;
				if (!activity.isRequestCurrent(false, requestId, sequence, storeKey)) return;
				try {
					SalesReport report = range.buildReport(startDate, endDate);

					JSONObject feed = new JSONObject(report.toJson());
					uiHandler.post(new LoadTask(activity, requestId, sequence, storeKey, feed, startDate, endDate, 1));
				} catch (RuntimeException error) {
					// A RuntimeException from building is handed to ProductsReportTask on the main
					// thread rather than thrown.
					uiHandler.post(new ProductsReportTask(activity, requestId, sequence, storeKey, error));
				}
				return;
			}
			default: {
				MainActivity activity = this.activity;
				// Checked again because a newer request may have started while the report was
				// being built.
				if (!activity.isRequestCurrent(false, requestId, sequence, storeKey)) return;
				activity.analysisData = (JSONObject) payload; activity.analysisStartDate = firstArg; activity.analysisEndDate = secondArg;
				// The data is stored even off the tab. It is only rendered while "products-report"
				// is active.
				if ("products-report".equals(activity.activeTab)) activity.renderProductsReport(); return;
			}
		}
	}

}
