/*
 * Task listener that posts each enqueued DelayedStopTask on the activity's main handler 250 ms
 * later, and removes that pending post when the task starts.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class MainScheduler implements TaskListener {
    public final MainActivity activity;

    public MainScheduler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onTaskStart(DelayedStopTask delayedStopTask) {
        this.activity.mainHandler.removeCallbacks(delayedStopTask);
    }

    @Override
    public void onTaskEnqueue(DelayedStopTask delayedStopTask) {
        this.activity.mainHandler.postDelayed(delayedStopTask, 250L);
    }
}
