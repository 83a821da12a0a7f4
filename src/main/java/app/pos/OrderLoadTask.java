/*
 * Runs on a background thread to build either a replenishment snapshot or a date-range report,
 * then converts the result to JSON for the main thread.
 */
package app.pos;

import android.os.Handler;

import app.pos.data.PosHelper;

import com.jalvalin.pos.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a report off the main thread and posts exactly one result or error task to the main
 * handler. Each task carries forReplenishment, session, requestSeq and cacheKey so stale results can be told apart.
 */
public final class OrderLoadTask implements Runnable {
    public final ReportRange range;
    public final JSONObject payload;
    public final String cacheKey;
    public final String endDate;
    public final String startDate;
    public final String tab;
    public final long requestSeq;
    public final long session;
    public final boolean forReplenishment;
    public final LinkedHashMap settings;
    public final MainActivity activity;

    public OrderLoadTask(MainActivity activity, boolean forReplenishment, long session, long requestSeq, String cacheKey, ReportRange range, LinkedHashMap settings, JSONObject payload, String endDate, String startDate, String tab) {
        this.activity = activity;
        this.forReplenishment = forReplenishment;
        this.session = session;
        this.requestSeq = requestSeq;
        this.cacheKey = cacheKey;
        this.range = range;
        this.settings = settings;
        this.payload = payload;
        this.endDate = endDate;
        this.startDate = startDate;
        this.tab = tab;
    }

    @Override
    public final void run() {
        LinkedHashMap settings = this.settings;
        JSONObject payload = this.payload;
        Map result;

        MainActivity activity = this.activity;
        boolean forReplenishment = this.forReplenishment;
        long session = this.session;
        long requestSeq = this.requestSeq;
        String cacheKey = this.cacheKey;

        // Checked before the build, so a superseded or outdated request skips the work entirely.
        if (!activity.isRequestCurrent(forReplenishment, session, requestSeq, cacheKey)) {
            return;
        }

        Handler mainHandler = activity.mainHandler;
        ReportRange range = this.range;
        String endDate = this.endDate;
        String startDate = this.startDate;
        String tab = this.tab;

        if (forReplenishment) {
            try {
                // The replenishment path needs the server time from the response payload and the
                // end date only.
                result = (Map) PosHelper.buildReplenishmentSnapshot(range, settings, payload.optString("serverTime"), endDate).target;
            } catch (RuntimeException e) {
                mainHandler.post(new ErrorDialogTask(activity, forReplenishment, session, requestSeq, cacheKey, tab, e));
                return;
            }
        } else {
            try {
                // The report path uses the start and end dates and ignores the payload.
                result = range.buildReport(startDate, endDate).toJson();
            } catch (RuntimeException e) {
                mainHandler.post(new ErrorDialogTask(activity, forReplenishment, session, requestSeq, cacheKey, tab, e));
                return;
            }
        }

        // Kept in its own try, so a failure while converting to JSON still posts an error task.
        try {
            JSONObject json = new JSONObject(result);
            mainHandler.post(new SyncResultTask2(activity, forReplenishment, session, requestSeq, cacheKey, json, startDate, endDate, 1));
        } catch (RuntimeException e) {
            mainHandler.post(new ErrorDialogTask(activity, forReplenishment, session, requestSeq, cacheKey, tab, e));
        }
    }
}
