package com.jalvalin.pos;
import app.pos.ApiClient;
import app.pos.ActivityTimerTask;
import app.pos.CallbackGuard;
import app.pos.CouponVerifyPanel;
import app.pos.DeferredAction;
import app.pos.FilteredResponseCallback;
import app.pos.FontManager;
import app.pos.NotificationSounds;
import app.pos.OrderCache;
import app.pos.OrderReportCache;
import app.pos.OrderSyncCallback;
import app.pos.OrderSyncErrorHandler;
import app.pos.PollScheduler;
import app.pos.PosResponseHandler;
import app.pos.ProductAnalysisStore;
import app.pos.RequestCallback;
import app.pos.ResidentMode;
import app.pos.ResidentStatus;
import app.pos.ResponseCallback;
import app.pos.ResultCallback;
import app.pos.SafeJsonObject;
import app.pos.SettingsLayout;
import app.pos.SoundChoiceStore;
import app.pos.SoundPlayer2;
import app.pos.StatusListener;
import app.pos.SyncWindow;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public final LocalDate getBusinessDate() {
        try {
            if (batchData != null) {
                return LocalDate.parse(batchData.optString("date"));
            }
        } catch (RuntimeException e) {
            // Use local date if the optional server date is malformed.
        }
        // Falls back to the current date in this zone when there is no batch data or its date is
        // missing or malformed.
        return LocalDate.now(OrderReportCache.SHANGHAI_ZONE);
    }

    public final void applySyncState() {
        if (!active || isDestroyed()) return;
        ResidentStatus status = ResidentMode.status;
        orderSyncStatus = status.title + (status.subtitle.isEmpty() ? "" : " \u00b7 " + status.subtitle);
        refreshPrintStatus();
        updateOrdersHeader();
        JSONObject inbox = status.deliveryInbox;
        // Each inbox revision is handled once, and only with a logged-in employee and auto-print
        // on.
        if (inbox != null && status.revision != pendingRequestId
                && currentEmployee != null && autoPrint) {
            // The revision is recorded before applying, so an inbox that throws is not retried for
            // the same revision.
            pendingRequestId = status.revision;
            try { applyDeliveryInbox(inbox); } catch (RuntimeException e) { showToast("配送提醒同步异常，请重新检查"); }
        }
        if (getIntent().getBooleanExtra("residentOrders", false)
                && contentFrame != null && autoPrint) {
            // The extra is removed so the jump to the orders tab happens once per intent.
            getIntent().removeExtra("residentOrders");
            switchTab("orders");
        }
    }

    public final void fetchOrder(String orderIdNo, ResultCallback callback) {
        // Each fetch takes a fresh id that both callbacks carry.
        final long requestId = ++lastPollAt;
        apiClient.get("/api/pos/orders/" + urlEncode(orderIdNo), newRequestCallback(new FilteredResponseCallback(this, requestId, orderIdNo, callback, 0), new RequestCallback(this, requestId, orderIdNo, 0)));
    }

    public final CallbackGuard newRequestCallback(ResultCallback success, StatusListener error) {
        // The guard captures lastRequestAt as it is when the callback is created.
        return new CallbackGuard(this, lastRequestAt, success, error);
    }

    public final void loadBootstrap() {
        if (currentEmployee == null || deviceInfo == null) {
            // A draft cart is cleared whenever the session has to be bootstrapped again.
            if (!cartItems.isEmpty()) clearDraft();
            // The request id is bumped before the call and passed to the callback with it.
            final long requestId = syncWindow.startTime + 1;
            syncWindow.startTime = requestId;
            apiClient.get("/api/pos/bootstrap?catalogView=compact", newRequestCallback(new ResponseCallback(this, requestId, 1), new PosResponseHandler(this, 13)));
            return;
        }
        sync(false);
    }

    public final GradientDrawable createBadgeDrawable(int color, int radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radiusDp));
        // The stroke is drawn only for a positive width.
        if (strokeDp > 0) {
            drawable.setStroke(dpToPx(strokeDp), strokeColor);
        }
        return drawable;
    }

    public final void cancelConfirm() {
        // Bumping the generation invalidates callbacks of the confirmation that is being dropped.
        confirmGeneration += 1L;
        confirming = false;
        DeferredAction timeout = confirmTimeout;
        if (timeout != null) {
            // The pending timeout is removed so it cannot fire for a dropped confirmation.
            mainHandler.removeCallbacks(timeout);
        }
        confirmTimeout = null;
        confirmingId = "";
        confirmLabel = null;
        confirmButton = null;
    }

    public final void loadInventoryExpiry(boolean queueIfBusy) {
        if (currentEmployee != null && !isDestroyed()) {
            // Only one expiry request runs at a time. A busy call either marks a reload or is
            // dropped.
            if (expiryLoading) {
                if (queueIfBusy) {
                    expiryReloadPending = true;
                }
                return;
            }
            expiryLoading = true;
            long requestId = expiryRequestId + 1L;
            expiryRequestId = requestId;
            apiClient.get("/api/pos/inventory-expiry", newRequestCallback(new ResponseCallback(this, requestId, 2), new ResponseCallback(this, requestId, 3)));
        }
    }

    // Splits the payable amount in cents into the part paid from the member balance and the rest.
    public final SyncWindow splitPayment() {
        JSONObject member;
        if (memberData == null) {
            member = currentMember;
        } else {
            member = memberData.optJSONObject("member");
        }
        double amount = PosHelper.payableAmount(cartTotal(), discountRate, reductionAmount, targetAmount);
        double balance;
        if (member == null) {
            balance = 0.0;
        } else {
            balance = member.optDouble("balance");
        }
        // The balance is used only when a member is selected, even though it may come from the
        // lookup result.
        boolean useBalance = currentMember != null;
        SyncWindow split = new SyncWindow();
        // optDouble yields NaN for a missing balance, so a member without one throws here rather
        // than splitting.
        if (!Double.isFinite(amount) || !Double.isFinite(balance)) {
            throw new IllegalArgumentException("\u6536\u6b3e\u91d1\u989d\u65e0\u6548");
        }
        // Amounts become whole cents and a negative payable counts as zero. For example, a payable
        // of 25.60 with a balance of 10.00 gives 1000 from the balance and 1560 for the rest.
        long round = Math.round(amount * 100.0);
        long fromBalance = 0L;
        long total = Math.max(0L, round);
        if (useBalance) {
            // The balance part never exceeds the payable total. A negative balance contributes
            // nothing.
            fromBalance = Math.min(total, Math.max(0L, Math.round(balance * 100.0)));
        }
        split.startTime = fromBalance;
        split.endTime = total - fromBalance;
        return split;
    }

    public final void cancelPayment() {
        // Cancelling is ignored while a payment is submitting or pending.
        if (!paymentPending && pendingPaymentIntent == null) {
            JSONObject request = paymentParams;
            if (request != null) {
                // The PIN is stripped from the request object itself, not only from this field.
                request.remove("balancePin");
            }
            paymentParams = null;
            dismissPendingDialog();
            requestParams = null;
            showToast("\u5df2\u53d6\u6d88\u6536\u6b3e");
        }
    }

    public final void loadOrderFeed(boolean silent) {
        if (silent) {
            // A silent refresh is skipped when blocked, off the orders tab, inactive, or while a
            // feed request is still in flight.
            if (feedRefreshBlocked || !"orders".equals(activeTab) || !active || feedRequestId != 0L) {
                return;
            }
            Dialog dialog = orderDialog;
            if (dialog != null && dialog.isShowing()) {
                return;
            }
        }
        feedRefreshBlocked = false;
        LocalDate today = LocalDate.now(OrderReportCache.SHANGHAI_ZONE);
        // A silent refresh after the day changed reloads the feed visibly.
        if (silent && !today.toString().equals(feedEndDate)) {
            loadOrderFeed(false);
            return;
        }
        feedEndDate = today.toString();
        // The window covers seven days including today.
        String startDate = today.minusDays(6L).toString();
        feedStartDate = startDate;
        String endDate = feedEndDate;
        String storeKey = buildCacheKey();
        long requestId = feedSeq + 1L;
        feedSeq = requestId;
        long generation;
        // The generation is read under the loader's lock and travels with the request.
        synchronized (orderCache) {
            generation = orderCache.generation;
        }
        feedRequestId = requestId;
        String cursor;
        // The saved cursor is reused only for the same store and date range. Otherwise the feed
        // starts over from an empty cursor.
        if (orderCache.matches(storeKey, startDate, endDate)) {
            synchronized (orderCache) {
                cursor = orderCache.cursor;
            }
        } else {
            cursor = "";
        }
        // The list and status views are dropped with the frame's children, so their fields are
        // cleared to avoid stale references.
        if (!silent && "orders".equals(activeTab)) {
            listContainer = null;
            countdownLabel = null;
            contentFrame.removeAllViews();
            contentFrame.addView(createLoadingView("\u6b63\u5728\u540c\u6b65\u8fd1\u671f\u8ba2\u5355\u6458\u8981\u2026"));
        }
        apiClient.get("/api/pos/order-feed?startDate=" + startDate + "&endDate=" + endDate + "&limit=200&cursor=" + urlEncode(cursor),
                newRequestCallback(new OrderSyncCallback(this, requestId, storeKey, startDate, endDate, generation, cursor, silent), new OrderSyncErrorHandler(this, requestId, silent, 1)));
    }

    public final void saveNotificationSound(String sound, int mode) {
        if (PosResidentService.instance != null) {
            SoundPlayer2 player = PosResidentService.instance.soundPlayer;
            if (player != null) {
                player.stopWithMessage("");
            }
        }
        stopAlertPreview();
        SoundChoiceStore store = soundChoiceStore;
        saved: {
            if (store.soundFile != null) {
                String normalized = NotificationSounds.sanitize(sound);
                // Three repeats apply only to mode 3. Every other mode plays once.
                int repeats = 3;
                if (mode != 3) {
                    repeats = 1;
                }
                FileOutputStream stream = null;
                try {
                    JSONObject object = new JSONObject().put("sound", normalized).put("repeats", repeats);
                    stream = store.soundFile.startWrite();
                    stream.write(object.toString().getBytes(StandardCharsets.UTF_8));
                    // The in-memory choice changes only after the write finishes, so a failed save
                    // keeps the previous sound.
                    store.soundFile.finishWrite(stream);
                    store.soundChoice = normalized;
                    store.repeatCount = repeats;
                    store.loadError = "";
                    break saved;
                } catch (Exception e) {
                    // failWrite is called only when a stream was actually opened.
                    if (stream != null) {
                        store.soundFile.failWrite(stream);
                    }
                    store.loadError = "\u8bbe\u7f6e\u672a\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u672c\u673a\u5b58\u50a8\u540e\u91cd\u8bd5\u3002";
                }
            }
            // Reached when there is no settings file or the write failed. A successful save breaks
            // out before this.
            showToast("\u63d0\u793a\u97f3\u8bbe\u7f6e\u672a\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5");
        }
        // Settings are redrawn whether or not the save worked.
        refreshAlertSoundPanel();
    }
}
