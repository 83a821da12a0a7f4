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
 * to the activity's main handler. It carries the request identity (flag, sessionId, version,
 * token) so the result can be matched to the request that started it.
 */
public final class ProductSyncTask implements Runnable {
	public final MainActivity activity;
	public final boolean flag;
	public final long sessionId;
	public final long version;
	public final String token;
	public final JSONObject payload;
	public final ProductAnalysisStore callback;
	public final long requestId;
	public final String label;
	public final String note;
	public final String code;
	public final String status;
	public final String memo;

	public ProductSyncTask(MainActivity activity, boolean flag, long sessionId, long version, String token, JSONObject payload, ProductAnalysisStore callback, long requestId, String label, String note, String code, String status, String memo) {
		this.activity = activity;
		this.flag = flag;
		this.sessionId = sessionId;
		this.version = version;
		this.token = token;
		this.payload = payload;
		this.callback = callback;
		this.requestId = requestId;
		this.label = label;
		this.note = note;
		this.code = code;
		this.status = status;
		this.memo = memo;
	}

	@Override
	public final void run() { // 解析同步数据，并把结果投递给 Handler
		JSONObject payload = this.payload;
		ProductAnalysisStore callback = this.callback;
		long requestId = this.requestId;
		String label = this.label;
		String note = this.note;
		String code = this.code;
		String status = this.status;
		String memo = this.memo;
		MainActivity activity = this.activity;
		Handler handler = activity.mainHandler;
		boolean flag = this.flag;
		long sessionId = this.sessionId;
		long version = this.version;
		String token = this.token;
		// A superseded request is dropped here and posts nothing, so the callback is never invoked
		// for it.
		if (!activity.isRequestCurrent(flag, sessionId, version, token)) {
			return;
		}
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
				// A missing or non-array "removedIds" gives an empty list rather than an error.
				for (int i = 0; removedArray != null && i < removedArray.length(); i++) {
					removedIds.add(removedArray.optString(i));
				}
				settings = PosHelper.parseReplenishmentSettings(payload.optJSONObject("settings"));
			} catch (RuntimeException exception) {
				failure = exception;
				handler.post(new SyncResultTask2(activity, flag, sessionId, version, token, callback, memo, failure, 0));
				return;
			}
			// If posting the success result throws, control falls through to the same failure post
			// below.
			try {
				handler.post(new SyncResultTask(
						activity, flag, sessionId, version, token, callback, requestId,
						label, note, code, payload, status, products, rows, removedIds,
						memo, settings));
				return;
			} catch (RuntimeException exception) {
				failure = exception;
			}
		}
		handler.post(new SyncResultTask2(activity, flag, sessionId, version, token, callback, memo, failure, 0));
	}
}
