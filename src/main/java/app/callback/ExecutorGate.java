package app.callback;

import app.pos.JsonCallback;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

/**
 * Reply to the device diagnostics report. It frees the next report; only a report the user asked
 * for (force) is confirmed or explained with a toast.
 */
public final class ExecutorGate implements JsonCallback {
    public final MainActivity activity;
    public final boolean force;
    public final int kind;

    public ExecutorGate(MainActivity activity, boolean force, int kind) {
        this.activity = activity;
        this.force = force;
        this.kind = kind;
    }

    @Override
    public final void onResult(JSONObject json) {
        activity.busy2 = false;
        if (force) activity.showToast("设备信息已上报");
    }

    @Override
    public final void onError(String message, int code) {
        activity.busy2 = false;
        if (force) activity.showToast("设备信息上报失败：" + message);
    }
}
