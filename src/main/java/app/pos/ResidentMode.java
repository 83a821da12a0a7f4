/*
 * Static state for resident order-receiving mode. It stores the enabled flag per server and
 * merchant binding, starts or stops the foreground service, and keeps one shared status. setStatus
 * replaces that status and notifies every registered listener.
 */
package app.pos;

import android.content.Context;

public abstract class ResidentMode {
    public static boolean residentActive;

    /**
     * With no stored entry for the current key, resident mode counts as enabled.
     */
    public static boolean isResidentEnabled(android.content.Context context) {
        return context.getSharedPreferences("pos-resident-mode", Context.MODE_PRIVATE)
                .getBoolean(residentPrefKey(context), true);
    }

    public static void startIfEnabled(android.content.Context context) {
        if (!isResidentEnabled(context)) return;
        EncryptedPrefs prefs = new EncryptedPrefs(context);
        // Both a session and a merchant binding must be stored, or the call returns without
        // starting anything.
        if (prefs.getJson("session") == null || prefs.getJson("merchant_binding") == null) return;
        try {
            context.startForegroundService(new android.content.Intent(context, com.jalvalin.pos.PosResidentService.class));
        } catch (RuntimeException exception) {
            setStatus(new ResidentStatus("paused", "常驻启动失败，请在收银台重新开启",
                    "请检查系统后台运行限制", 0, status.revision, 0, 0, new org.json.JSONArray(), null));
        }
    }

    /**
     * The key hashes the server base URL together with merchantCode:deviceId. A different merchant
     * or device therefore gets its own key, and that key starts out enabled by default.
     */
    public static String residentPrefKey(android.content.Context context) {
        org.json.JSONObject binding = new EncryptedPrefs(context).getJson("merchant_binding");
        String serverScope = System.getProperty("pos.baseUrl", "https://pos.example");
        String bindingScope = binding == null ? ""
                : binding.optString("merchantCode") + ":" + binding.optString("deviceId");
        return "enabled:" + NotificationSounds.hashWithSalt(serverScope, bindingScope);
    }

    /**
     * Listeners run in registration order. setStatus iterates over a copy, so a listener may add
     * or remove listeners while it runs.
     */
    public static final java.util.LinkedHashSet<Runnable> listeners = new java.util.LinkedHashSet<>();

    public static ResidentStatus status = new ResidentStatus("paused", "营业接单尚未启动", "", 0, 0,
            0, 0, new org.json.JSONArray(), null);

    public static void setStatus(ResidentStatus next) {
        status = next;
        for (Runnable listener : new java.util.LinkedHashSet<>(listeners)) listener.run();
    }

    public static void setResidentEnabled(android.content.ContextWrapper context, boolean enabled) {
        // commit writes synchronously and reports failure. A failed write shows a toast and skips
        // both starting and stopping.
        if (!context.getSharedPreferences("pos-resident-mode", Context.MODE_PRIVATE).edit()
                .putBoolean(residentPrefKey(context), enabled).commit()) {
            android.widget.Toast.makeText(context, "营业设置未保存，请重试", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if (enabled) {
            startIfEnabled(context);
        } else {
            stopResident(context, "paused", "已停止接单");
        }
    }

    public static void stopResident(android.content.ContextWrapper context, String state, String message) {
        // A running service instance stops itself through stopReceiving. Otherwise the service is
        // stopped by intent and the status is published directly, with the previous revision kept.
        com.jalvalin.pos.PosResidentService service = com.jalvalin.pos.PosResidentService.instance;
        if (service != null) service.stopReceiving(state, message);
        else {
            context.stopService(new android.content.Intent(context, com.jalvalin.pos.PosResidentService.class));
            setStatus(new ResidentStatus(state, message, "", 0, status.revision, 0, 0,
                    new org.json.JSONArray(), null));
        }
    }
}
