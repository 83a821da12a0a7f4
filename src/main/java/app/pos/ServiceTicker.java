/*
 * Runs one of three jobs, chosen by mode. Mode 0 dispatches pending receipts and refreshes the
 * overlay every 1500 ms. Mode 1 renews the wake lock and sends a heartbeat every 30000 ms. Both
 * stop rescheduling once the service is disconnected. Any other mode runs one step of a
 * PollScheduler, sending its queued quote request when allowed.
 */
package app.pos;

import android.os.PowerManager;
import android.os.SystemClock;

import com.jalvalin.pos.PosResidentService;

import common.ActionRequest;

public final class ServiceTicker implements Runnable {
    public final int mode;

    public final Object payload;

    public ServiceTicker(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The task reposts itself only while connected. After a disconnect the loop ends
                // and must be posted again to restart.
                if (((PosResidentService) payload).connected) {
                    ((PosResidentService) payload).receiptStore.dispatchPending();
                    ((PosResidentService) payload).refreshOverlay();
                    ((PosResidentService) payload).mainHandler.postDelayed(this, 1500);
                }
                return;
            case 1:
                if (((PosResidentService) payload).connected) {
                    PosResidentService service = (PosResidentService) payload;
                    // 续期唤醒锁（10 分钟超时）
                    if (service.connected) {
                        PowerManager.WakeLock lock = service.wakeLock;
                        if (lock != null) {
                            // Wake locks are reference counted by default, so a held lock is
                            // released first to keep the count at one. Each tick moves the 600000
                            // ms (10 minute) timeout forward.
                            if (lock.isHeld()) {
                                service.wakeLock.release();
                            }
                            service.wakeLock.acquire(600000L);
                        }
                    }
                    ((PosResidentService) payload).sendHeartbeat(null);
                    ((PosResidentService) payload).mainHandler.postDelayed(this, 30000);
                }
                return;
            default:
                PollScheduler scheduler = (PollScheduler) payload;
                // Only the scheduler's current task acts, and it clears that slot first; a
                // replaced task does nothing.
                if (scheduler.pollTask == this) {
                    scheduler.pollTask = null;
                    // Only one poll may be active at a time. Nothing is sent after destroy or
                    // stop, or when no poll is queued.
                    if (scheduler.destroyed || scheduler.stopped || scheduler.pendingPoll == null || scheduler.activePoll != null) {
                        return;
                    }
                    // A request whose notBefore time has not arrived stays queued, and the
                    // scheduler plans another tick.
                    if (SystemClock.uptimeMillis() < scheduler.pendingPoll.notBefore) {
                        scheduler.scheduleNext();
                        return;
                    }
                    // The request moves from pending to active, and the sent count rises, before
                    // submission.
                    PollRequest request = scheduler.pendingPoll;
                    scheduler.pendingPoll = null;
                    scheduler.activePoll = request;
                    scheduler.quotesSent += 1;
                    try {
                        // The reply comes back through ActionRequest mode 8, which carries the
                        // scheduler and this request.
                        scheduler.policy.submitQuote(
                                request.request,
                                new ActionRequest(scheduler, request, 8)
                        );
                    } catch (RuntimeException exception) {
                        // A synchronous send failure is reported through onPollResult as
                        // unsuccessful, with a null response and a message asking to retry.
                        scheduler.onPollResult(request, null, false, 0, "报价请求未能发送，请重试", false);
                    }
                    return;
                }
        }
    }
}
