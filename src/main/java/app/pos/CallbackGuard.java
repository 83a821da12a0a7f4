/*
 * Gates a success and a failure callback behind two checks made when the result arrives: the
 * activity must not be destroyed, and its sessionGeneration must still equal the requestId
 * captured at construction. Once a newer request changes the generation, this request's result and
 * error are both dropped without any notice.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/** Applies a callback only if it belongs to the newest asynchronous request. */
public final class CallbackGuard implements JsonCallback {
    public final MainActivity activity;
    public final long requestId;
    public final ResultCallback success;
    public final StatusListener failure;

    public CallbackGuard(MainActivity activity, long requestId, ResultCallback success, StatusListener failure) {
        this.activity = activity;
        this.requestId = requestId;
        this.success = success;
        this.failure = failure;
    }
    @Override
    public final void onResult(JSONObject result) { if (!activity.isDestroyed() && requestId == activity.sessionGeneration) success.onResult(result); }
    @Override
    public final void onError(String message, int code) { if (!activity.isDestroyed() && requestId == activity.sessionGeneration) failure.onStatus(message, code); }
}
