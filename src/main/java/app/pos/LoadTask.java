/*
 * Builds the product analysis report and hands the result back through the activity's mainHandler.
 * A kind 0 task checks that the request is still current, builds a SalesReport from the
 * ReportRange, turns it into a JSONObject and posts a kind 1 LoadTask carrying it. A
 * RuntimeException is posted instead as a ProductsReportTask. The kind 1 task checks currency
 * again before storing the data, because the session, sequence or cache key may have changed while
 * the report was built.
 */
package app.pos;

import android.os.Handler;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/** Kind 0 builds the product report and posts the result; kind 1 applies it if the request is still current. */
public final class LoadTask implements Runnable {
	public final int kind;
	public final MainActivity activity;
	public final long session;
	public final long requestSeq;
	public final String cacheKey;
	public final Object payload;
	public final String startDate;
	public final String endDate;

	public LoadTask(MainActivity activity, long session, long requestSeq, String cacheKey, Object payload, String startDate, String endDate, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.session = session;
		this.requestSeq = requestSeq;
		this.cacheKey = cacheKey;
		this.payload = payload;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				ReportRange range = (ReportRange) payload;
				String startDate = this.startDate;
				String endDate = this.endDate;
				MainActivity activity = this.activity;
				Handler uiHandler = activity.mainHandler;
				long session = this.session;
				long requestSeq = this.requestSeq;
				String cacheKey = this.cacheKey;
				// This early check skips building a report that would be discarded.
				if (!activity.isRequestCurrent(false, session, requestSeq, cacheKey)) return;
				try {
					SalesReport report = range.buildReport(startDate, endDate);

					JSONObject feed = new JSONObject(report.toJson());
					uiHandler.post(new LoadTask(activity, session, requestSeq, cacheKey, feed, startDate, endDate, 1));
				} catch (RuntimeException error) {
					uiHandler.post(new ProductsReportTask(activity, session, requestSeq, cacheKey, error));
				}
				return;
			}
			default: {
				MainActivity activity = this.activity;
				if (!activity.isRequestCurrent(false, session, requestSeq, cacheKey)) return;
				// The data and its date range are stored even when another tab is shown. They are
				// drawn at once only when products-report is active.
				activity.analysisData = (JSONObject) payload; activity.analysisStartDate = startDate; activity.analysisEndDate = endDate;
				if ("products-report".equals(activity.activeTab)) activity.renderProductsReport(); return;
			}
		}
	}

}
