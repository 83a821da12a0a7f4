/*
 * Turns a sync response into parsed lists and hands them to the main handler. After checking that
 * the request is still current, it parses products, rows, removedIds and settings. It then posts a
 * SyncResultTask with those and the captured request fields. If parsing, or building or posting
 * that task, throws a RuntimeException, it posts a SyncResultTask2 carrying the exception instead.
 */
package app.pos;

import android.os.Handler;

import com.jalvalin.pos.MainActivity;

import app.pos.data.PosHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that parses one sync payload and posts exactly one result, either success or failure,
 * to the activity's main handler. It carries the request identity (forReplenishment, session, requestSeq,
 * cacheKey) so the result can be matched to the request that started it.
 */
public final class ProductSyncTask implements Runnable {
	public final MainActivity activity;
	public final boolean forReplenishment;
	public final long session;
	public final long requestSeq;
	public final String cacheKey;
	public final JSONObject payload;
	/**
	 * store and storeVersion pass through to SyncResultTask unchanged; the failure task gets store
	 * but not storeVersion.
	 */
	public final ProductAnalysisStore store;
	public final long storeVersion;
	public final String startDate;
	public final String endDate;
	public final String purpose;
	public final String cursor;
	public final String tab;

	public ProductSyncTask(MainActivity activity, boolean forReplenishment, long session, long requestSeq, String cacheKey, JSONObject payload, ProductAnalysisStore store, long storeVersion, String startDate, String endDate, String purpose, String cursor, String tab) {
		this.activity = activity;
		this.forReplenishment = forReplenishment;
		this.session = session;
		this.requestSeq = requestSeq;
		this.cacheKey = cacheKey;
		this.payload = payload;
		this.store = store;
		this.storeVersion = storeVersion;
		this.startDate = startDate;
		this.endDate = endDate;
		this.purpose = purpose;
		this.cursor = cursor;
		this.tab = tab;
	}

	@Override
	public final void run() { // 解析同步数据，并把结果投递给 Handler
		JSONObject payload = this.payload;
		ProductAnalysisStore store = this.store;
		long storeVersion = this.storeVersion;
		String startDate = this.startDate;
		String endDate = this.endDate;
		String purpose = this.purpose;
		String cursor = this.cursor;
		String tab = this.tab;
		MainActivity activity = this.activity;
		// Every result is posted through this handler, so the result tasks run on its looper, not
		// wherever this task runs.
		Handler handler = activity.mainHandler;
		boolean forReplenishment = this.forReplenishment;
		long session = this.session;
		long requestSeq = this.requestSeq;
		String cacheKey = this.cacheKey;
		// A superseded request is dropped here and posts nothing, so nothing reaches the store
		// for it.
		if (!activity.isRequestCurrent(forReplenishment, session, requestSeq, cacheKey)) {
			return;
		}
		// Each catch assigns failure before it is used; the block keeps the parsed lists out of
		// reach of the fallback post.
		RuntimeException failure;
		{
			ArrayList products;
			ArrayList rows;
			ArrayList removedIds;
			LinkedHashMap settings;
			try {
				products = PosHelper.parseProducts(payload.optJSONArray("products"));
				rows = PosHelper.parseSalesSummaries(payload.optJSONArray("rows"));
				JSONArray removedArray = payload.optJSONArray("removedIds");
				removedIds = new ArrayList();
				// removedIds may be absent; the null test in the loop condition then leaves an
				// empty list. Each element is read with optString.
				for (int i = 0; removedArray != null && i < removedArray.length(); i++) {
					removedIds.add(removedArray.optString(i));
				}
				settings = PosHelper.parseReplenishmentSettings(payload.optJSONObject("settings"));
			} catch (RuntimeException exception) {
				failure = exception;
				handler.post(new SyncResultTask2(activity, forReplenishment, session, requestSeq, cacheKey, store, tab, failure, 0));
				return;
			}
			try {
				handler.post(new SyncResultTask(
						activity, forReplenishment, session, requestSeq, cacheKey, store, storeVersion,
						startDate, endDate, purpose, payload, cursor, products, rows, removedIds,
						tab, settings));
				return;
			} catch (RuntimeException exception) {
				failure = exception;
			}
		}
		handler.post(new SyncResultTask2(activity, forReplenishment, session, requestSeq, cacheKey, store, tab, failure, 0));
	}
}
