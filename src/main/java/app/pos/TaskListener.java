/*
 * Receives DelayedStopTask notifications, one when a task starts and one when a task is enqueued.
 */
package app.pos;

public interface TaskListener {
    void onTaskStart(DelayedStopTask delayedStopTask);

    void onTaskEnqueue(DelayedStopTask delayedStopTask);
}
