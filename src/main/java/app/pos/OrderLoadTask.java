package app.pos;

import android.os.Handler;

import app.pos.data.PosHelper;

import com.jalvalin.pos.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a report off the main thread and posts exactly one result or error task to the main
 * handler. Each task carries remote, token, version and key so stale results can be told apart.
 */
public final class OrderLoadTask implements Runnable {
    public final ReportRange source;
    public final JSONObject payload;
    public final String key;
    public final String tag;
    public final String label;
    public final String fallbackKey;
    public final long version;
    public final long token;
    public final boolean remote;
    public final LinkedHashMap params;
    public final MainActivity activity;

    public OrderLoadTask(MainActivity activity, boolean remote, long token, long version, String key, ReportRange source, LinkedHashMap params, JSONObject payload, String tag, String label, String fallbackKey) {
        this.activity = activity;
        this.remote = remote;
        this.token = token;
        this.version = version;
        this.key = key;
        this.source = source;
        this.params = params;
        this.payload = payload;
        this.tag = tag;
        this.label = label;
        this.fallbackKey = fallbackKey;
    }

    @Override
    public final void run() {
        LinkedHashMap params = this.params;
        JSONObject payload = this.payload;
        Map result;

        MainActivity activity = this.activity;
        boolean remote = this.remote;
        long token = this.token;
        long version = this.version;
        String key = this.key;

        // Drops a superseded request before doing any work.
        if (!activity.isRequestCurrent(remote, token, version, key)) {
            return;
        }

        Handler mainHandler = activity.mainHandler;
        ReportRange source = this.source;
        String tag = this.tag;
        String label = this.label;
        String fallbackKey = this.fallbackKey;

        if (remote) {
            try {
                // serverTime is read with optString, which yields "" when absent instead of
                // throwing.
                result = (Map) PosHelper.buildReplenishmentSnapshot(source, params, payload.optString("serverTime"), tag).target;
            } catch (RuntimeException e) {
                mainHandler.post(new ErrorDialogTask(activity, remote, token, version, key, fallbackKey, e));
                return;
            }
        } else {
            try {
                result = source.buildReport(label, tag).toJson();
            } catch (RuntimeException e) {
                mainHandler.post(new ErrorDialogTask(activity, remote, token, version, key, fallbackKey, e));
                return;
            }
        }

        // JSON conversion is guarded separately, so its failure also reaches the error dialog
        // instead of escaping run().
        try {
            JSONObject json = new JSONObject(result);
            mainHandler.post(new SyncResultTask2(activity, remote, token, version, key, json, label, tag, 1));
        } catch (RuntimeException e) {
            mainHandler.post(new ErrorDialogTask(activity, remote, token, version, key, fallbackKey, e));
        }
    }
}
