package app.pos;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// 应用同步响应，失败时清理并提示错误
public final class SyncResultTask implements Runnable {
    public final MainActivity activity;
    public final boolean forced;
    public final long startId;
    public final long registerId;
    public final String tag;
    public final ProductAnalysisStore session;
    public final long sequence;
    public final String sessionKey;
    public final String label;
    public final String mode;
    public final JSONObject payload;
    public final String cursor;
    public final ArrayList itemsA;
    public final ArrayList itemsB;
    public final ArrayList itemsC;
    public final String serverTime;
    public final LinkedHashMap results;

    public SyncResultTask(MainActivity activity, boolean forced, long startId, long registerId, String tag, ProductAnalysisStore session, long sequence, String sessionKey, String label, String mode, JSONObject payload, String cursor, ArrayList itemsA, ArrayList itemsB, ArrayList itemsC, String serverTime, LinkedHashMap results) {
        this.activity = activity;
        this.forced = forced;
        this.startId = startId;
        this.registerId = registerId;
        this.tag = tag;
        this.session = session;
        this.sequence = sequence;
        this.sessionKey = sessionKey;
        this.label = label;
        this.mode = mode;
        this.payload = payload;
        this.cursor = cursor;
        this.itemsA = itemsA;
        this.itemsB = itemsB;
        this.itemsC = itemsC;
        this.serverTime = serverTime;
        this.results = results;
    }

    @Override
    public final void run() {
        ProductAnalysisStore session = this.session;
        long sequence = this.sequence;
        String sessionKey = this.sessionKey;
        String label = this.label;
        String mode = this.mode;
        JSONObject payload = this.payload;
        String cursor = this.cursor;
        ArrayList itemsA = this.itemsA;
        ArrayList itemsB = this.itemsB;
        ArrayList itemsC = this.itemsC;
        String serverTime = this.serverTime;
        LinkedHashMap results = this.results;
        MainActivity activity = this.activity;
        // The result is dropped when the request is no longer current for this
        // forced/startId/registerId/tag combination.
        if (!activity.isRequestCurrent(this.forced, this.startId, this.registerId, this.tag)) return;
        try {
            // Both the locally held mode, cursor and server time and the payload's values are
            // passed. optString yields "" for missing keys.
            session.applyAnalysisResponse(sequence, this.tag, sessionKey, label, mode, payload.optString("mode"),
                    cursor, payload.optString("cursor"), itemsA, itemsB, itemsC, payload.optString("serverTime"));
        } catch (RuntimeException error) {
            // On a RuntimeException, pending changes are discarded, the error is shown with a
            // DeferredRefresh retry, and no DispatchTask is queued. The error shows the field
            // serverTime, not the payload's.
            session.clear2();
            activity.showSyncError(serverTime, error.getMessage(),
                    new DeferredRefresh(activity, this.forced, 4));
            return;
        }
        // The snapshot is taken here, after a successful apply. Loading then continues on
        // activity.executor.
        OrderLoadTask loadTask = new OrderLoadTask(activity, this.forced, this.startId,
                this.registerId, this.tag, session.snapshot(), results, payload, label, sessionKey, serverTime);
        activity.executor.execute(loadTask);
    }
}
