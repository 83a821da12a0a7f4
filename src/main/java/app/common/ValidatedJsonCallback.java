package app.common;

import app.pos.AppUpdater;
import app.pos.JsonCallback;
import app.pos.UpdateDownloader;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to the app-update check. An offered update is validated and saved, then downloaded and
 * verified on the updater's executor; no update clears the saved one. A manual check reports
 * every outcome.
 */
public final class ValidatedJsonCallback implements JsonCallback {
    public final AppUpdater owner;
    public final boolean manual;
    public final int kind;

    public ValidatedJsonCallback(AppUpdater owner, boolean manual, int kind) {
        this.owner = owner;
        this.manual = manual;
        this.kind = kind;
    }

    @Override
    public final void onResult(JSONObject json) {
        AppUpdater updater = owner;
        // The update fields come under "update", or at the top level of the reply.
        JSONObject info = json.optJSONObject("update");
        if (info == null && json.has("versionCode")) info = json;
        if (!json.optBoolean("available", info != null) || info == null) {
            updater.checking = false;
            updater.savedUpdate = null;
            updater.prefs.edit().remove("availableUpdate").apply();
            updater.status = 7;
            updater.statusMessage = "";
            updater.notifyStateChanged();
            if (manual && !updater.paused) updater.showToast("当前已是最新版本");
            return;
        }
        try {
            AppUpdater.validateUpdateInfo(info);
        } catch (JSONException | IllegalStateException e) {
            // validateUpdateInfo's own refusal already reads "更新信息无效".
            updater.showFailure(e instanceof JSONException ? "更新信息无效：" + e.getMessage() : e.getMessage(), manual);
            return;
        }
        updater.savedUpdate = info;
        updater.prefs.edit().putString("availableUpdate", info.toString()).apply();
        try {
            updater.executor.execute(new UpdateDownloader(1, this, info, manual));
        } catch (RejectedExecutionException e) {
            updater.showFailure("更新准备失败，请稍后重试", manual);
        }
    }

    @Override
    public final void onError(String message, int code) {
        owner.showFailure("检查更新失败：" + message, manual);
    }
}
