/*
 * Drives MainActivity's periodic work on its mainHandler, with the job picked by an integer code.
 * Code 0 polls payment every 5 s, 1 runs a once-per-second member idle countdown, and 2 rechecks
 * inventory expiry every 30 s. Code 3 runs a 60 s diagnostics and update tick, 4 refreshes the
 * order feed at the activity's alert interval, 5 refreshes the delivery banner every 15 s, and any
 * other code sends a font-theme request. Several chains require the activity to be active, an
 * employee to be signed in, and the matching task field to still hold this instance. Reassigning
 * that field, or setting it to null, therefore ends the old chain on its next run.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class ActivityTimerTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityTimerTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                activity.pollPaymentStatus();
                // Polls every 5 s while paymentPollTask is set. Clearing it ends the loop after the
                // next run.
                if (activity.paymentPollTask != null) {
                    activity.mainHandler.postDelayed(this, 5000L);
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Decrements before refreshing, so with countdownSeconds at 30 the first tick
                // shows 29. Logout happens on the run that reaches 0 or below, and the chain then
                // ends without reposting.
                activity.countdownSeconds--;
                activity.refreshCountdown();
                if (activity.countdownSeconds <= 0) {
                    activity.logoutMember();
                    // After logout, the members tab is re-rendered only when the cart still holds
                    // items and that tab is the active one; a toast is shown either way.
                    if (!activity.cartItems.isEmpty() && "members".equals(activity.activeTab)) {
                        activity.switchTab(activity.activeTab);
                    }
                    activity.showToast("30 \u79d2\u65e0\u64cd\u4f5c\uff0c\u4f1a\u5458\u5df2\u81ea\u52a8\u9000\u51fa");
                    return;
                }
                activity.mainHandler.postDelayed(this, 1000L);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                // Reposts only while this instance is still expiryRecheckTask. Replacing the field
                // stops the old chain without removing callbacks.
                if (activity.active && activity.currentEmployee != null && (activity.expiryRecheckTask == this)) {
                    activity.loadInventoryExpiry(false);
                    activity.mainHandler.postDelayed(this, 30000L);
                }
                return;
            }
            case 3: {
                this.activity.reportDeviceDiagnostics(false);
                AppUpdater updateChecker = this.activity.appUpdater;
                // The diagnostics report and the 60 s repost happen on every run, with no stop
                // check in this branch. The update steps run only when the updater is not paused
                // and updateReady is set.
                if (!updateChecker.paused && updateChecker.updateReady) {
                    updateChecker.notifyStateChanged();
                    updateChecker.checkForUpdate(false, false);
                    updateChecker.maybeShowDialog();
                }
                this.activity.mainHandler.postDelayed(this, 60000L);
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                if (activity.active && activity.currentEmployee != null && (activity.refreshTask == this)) {
                    // The chain keeps reposting whenever the guard holds, but the feed is reloaded
                    // only while the orders tab is showing and history is not.
                    if ("orders".equals(activity.activeTab) && !activity.showingHistory) {
                        activity.loadOrderFeed(true);
                    }
                    // The delay is read on every run, so a changed alert interval takes effect
                    // from the next cycle.
                    activity.mainHandler.postDelayed(this, activity.getOrderAlertInterval());
                }
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                // Unlike cases 2 and 4, this guard checks only that refreshTask is non-null, not
                // that it is this instance, so the chain stops only once refreshTask is cleared.
                if (activity.active && activity.currentEmployee != null && (activity.refreshTask != null)) {
                    activity.updateDeliveryBanner(true);
                    activity.mainHandler.postDelayed(this, 15000L);
                }
                return;
            }
        }
        // Font-theme branch: it makes a single request per run and does not repost itself here.
        // The current generation and merchant id are captured now and handed to both callbacks.
        MainActivity activity = this.activity;
        if (activity.active && activity.currentEmployee != null && (activity.fontThemeTask == this)) {
            Object generation = activity.apiClient.generation;
            MainActivity requester = this.activity;
            String cacheKey = requester.stockSync.merchantId;
            // Increments syncWindow.startTime and uses the new value as this request's serial; for
            // example, 41 becomes 42, and 42 is passed to the success callback.
            long requestSerial = requester.syncWindow.startTime + 1L;
            requester.syncWindow.startTime = requestSerial;
            requester.apiClient.get("/api/pos/font-theme", requester.newRequestCallback(new OrderSyncCallback2(this, this, generation, cacheKey, requestSerial), new DelayedRecheck(this, this, generation, cacheKey)));
        }
    }
}
