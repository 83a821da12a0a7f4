package app.pos;

import com.jalvalin.pos.MainActivity;

/** Reschedules the font-theme poll 30 seconds later if it, its client generation and its merchant are still current. */
public final class DelayedRecheck implements StatusListener {
    public final ActivityTimerTask controller;
    public final ActivityTimerTask task;
    public final Object generation;
    public final String merchantId;
    public DelayedRecheck(ActivityTimerTask controller, ActivityTimerTask task, Object generation, String merchantId) {
        this.controller = controller; this.task = task; this.generation = generation; this.merchantId = merchantId;
    }
    @Override
    public final void onStatus(String message, int status) {
        MainActivity activity = controller.activity;
        // Identity checks: the same task and generation objects must still be current, the activity
        // active and the merchant unchanged; otherwise the loop stops. merchantId must be non-null.
        if (activity.active && activity.fontThemeTask == task && generation == activity.apiClient.generation
                && merchantId.equals(activity.stockSync.merchantId)) activity.mainHandler.postDelayed(task, 30000);
    }
}
