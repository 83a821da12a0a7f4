package app.pos;

import com.jalvalin.pos.MainActivity;

/** Reschedules the idle task 30 seconds later if it, its cart and its store are still current. */
public final class DelayedRecheck implements StatusListener {
    public final ActivityTimerTask controller;
    public final ActivityTimerTask task;
    public final Object cart;
    public final String storeId;
    public DelayedRecheck(ActivityTimerTask controller, ActivityTimerTask task, Object cart, String storeId) {
        this.controller = controller; this.task = task; this.cart = cart; this.storeId = storeId;
    }
    @Override
    public final void onStatus(String message, int status) {
        MainActivity activity = controller.activity;
        // Identity checks: the same task and cart objects must still be current, the activity
        // active and the store unchanged; otherwise the loop stops. storeId must be non-null.
        if (activity.active && activity.fontThemeTask == task && cart == activity.apiClient.generation
                && storeId.equals(activity.stockSync.merchantId)) activity.mainHandler.postDelayed(task, 30000);
    }
}
