/*
 * Schedules quote polling so that at most one request is active at a time. onPollResult accepts
 * only the response of the active request. It applies the quote or the error to MainActivity, then
 * calls scheduleNext, which posts a ServiceTicker on the main handler for the queued pendingPoll
 * once its notBefore time is reached. requestSeq and expectedSeq filter out stale responses, and
 * the stopped and destroyed flags halt scheduling.
 */
package app.pos;

import android.os.SystemClock;

import com.jalvalin.pos.MainActivity;

import org.json.JSONObject;

public final class PollScheduler {

    public final PosResponseHandler policy;
    public final MainScheduler activityRef;
    public final MainScheduler hostRef;
    public long requestSeq;
    public long expectedSeq;
    public PollRequest activePoll;
    public PollRequest pendingPoll;
    public long quotesQueued;
    public long quotesSent;
    public long quotesMerged;
    public boolean stopped;
    public boolean destroyed;
    public ServiceTicker pollTask;

    public PollScheduler(OrderApi orderApi, MainScheduler activityRef, PosResponseHandler policy, MainScheduler hostRef) {
        this.activityRef = activityRef;
        this.policy = policy;
        this.hostRef = hostRef;
    }

    // 取消已安排的轮询
    public final void cancelScheduled() {
        // pollTask is cleared even when nothing was posted, so scheduleNext always starts from an
        // empty slot.
        ServiceTicker task = this.pollTask;
        if (task != null) {
            activityRef.activity.mainHandler.removeCallbacks(task);
        }
        this.pollTask = null;
    }

    public final void onPollResult(PollRequest request, JSONObject data, boolean ok, int statusCode, String message, boolean mutation) {
        // A response from a request that is no longer active is ignored outright and does not
        // trigger scheduling.
        if (this.activePoll != request) return;
        this.activePoll = null;
        // A response with an outdated sequence, or one received after destroy, is discarded, but
        // scheduleNext below still runs.
        if (!this.destroyed && request.sequence == this.requestSeq) {
            MainActivity h = hostRef.activity;
            if (mutation) {
                // A mutation clears the queue, so the final scheduleNext finds no pendingPoll and
                // posts nothing.
                this.pendingPoll = null;
                cancelScheduled();
                if (!h.isFinishing() && !h.isDestroyed() && h.currentEmployee != null && h.deviceInfo != null) {
                    h.handleRequestError(message, statusCode);
                }
            } else if (request.expected == this.expectedSeq) {
                // 只处理最新一次请求的响应
                if (ok) {
                    // The quote is applied only while the host is alive, logged in and has items
                    // in the cart.
                    if (!h.isFinishing() && !h.isDestroyed() && h.currentEmployee != null && h.deviceInfo != null && !h.cartItems.isEmpty()) {
                        JSONObject quote = data.optJSONObject("quote");
                        h.checkoutQuote = quote;
                        h.setStatus("● 数据已连接", MainActivity.COLOR_GREEN);
                        quote = h.checkoutQuote;
                        // If the response has no quote, null is passed to mergeMemberInfo.
                        h.mergeMemberInfo(quote != null ? quote.optJSONObject("member") : null);
                        if ("sale".equals(h.activeTab)) {
                            h.renderSaleScreen(false);
                        }
                    }
                } else if (!h.isFinishing() && !h.isDestroyed() && h.currentEmployee != null && h.deviceInfo != null) {
                    h.handleRequestError(message, statusCode);
                }
            }
        }
        scheduleNext();
    }

    // 安排下一次轮询
    public final void scheduleNext() {
        cancelScheduled();
        if (this.destroyed || this.stopped) return;
        PollRequest next = this.pendingPoll;
        // Nothing is posted while a request is in flight; onPollResult clears activePoll first, so
        // it can schedule the next one.
        if (next == null || this.activePoll != null) return;
        this.pollTask = new ServiceTicker(2, this);
        long now = SystemClock.uptimeMillis();
        // Uses the uptime clock, the same one postDelayed uses. For example, notBefore 1500 at now
        // 1200 gives a delay of 300; a time already past gives 0.
        long delay = Math.max(0L, next.notBefore - now);
        activityRef.activity.mainHandler.postDelayed(this.pollTask, delay);
    }
}
