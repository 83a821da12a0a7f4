/*
 * Keeps a foreground order-receiving session alive while resident mode is on. onStartCommand reads
 * the session and merchant binding from encrypted preferences, resets all per-session state, bumps
 * sessionId and starts the dispatch and heartbeat tickers plus the alert poll on the main handler.
 * Requests capture the sessionId they were sent under, and isCurrentSession compares it with the
 * live one, so replies from an earlier session can be told apart. refreshOverlay turns the fields
 * into a ResidentStatus, builds or updates a floating overlay window, publishes the status to
 * ResidentMode and re-posts the ongoing notification. stopReceiving and onDestroy end the session
 * and publish a paused state.
 */
package com.jalvalin.pos;

import common.ActionRequest;

import app.profile.MultiTypeCallback;

import app.pos.AlertPollTask;
import app.pos.ApiClient;
import app.pos.DeferredAction;
import app.pos.EncryptedPrefs;
import app.pos.ForegroundHelper;
import app.pos.MerchantInfoCallback;
import app.pos.NetworkAvailableCallback;
import app.pos.OrderApi;
import app.pos.OrderSyncCallback3;
import app.pos.OverlayDragListener;
import app.pos.OverlayRunnable;
import app.pos.OverlayWindow;
import app.pos.PosPeripheralManager;
import app.pos.ProductAnalysisStore;
import app.pos.ProfileInstallReceiver2;
import app.pos.ResidentMode;
import app.pos.ResidentStatus;
import app.pos.ServiceTicker;
import app.pos.SortedItems;
import app.pos.SoundPlayer;
import app.pos.SoundChoiceStore;
import app.pos.SoundPlayer2;
import app.pos.UiStyle;
import app.pos.WallClock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PosResidentService extends Service {
    /**
     * Set in onCreate; onDestroy clears it only while it still points at this instance, so a newer
     * instance's reference survives an older one's teardown.
     */
    public static volatile PosResidentService instance;
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * first holds the LinkedHashSet of alert ids still to acknowledge, in arrival order, and
     * second holds the batch in flight or null; every access synchronizes on this object.
     */
    public final ActionRequest pendingAcks = new ActionRequest();
    public final AlertPollTask pollTask = new AlertPollTask(this, 0);
    public final ServiceTicker dispatchTicker = new ServiceTicker(0, this);
    public final ServiceTicker heartbeatTicker = new ServiceTicker(1, this);
    public SoundPlayer2 alertSoundPlayer;
    public ProductAnalysisStore receiptStore;
    public static ProductAnalysisStore sharedReceiptStore;
    public ApiClient apiClient;
    public PosPeripheralManager peripheralManager;
    public OverlayWindow overlayController;
    public PowerManager.WakeLock wakeLock;
    public ConnectivityManager connectivityManager;
    public NetworkAvailableCallback networkCallback;
    public volatile boolean destroyed;
    public volatile boolean connected;
    /**
     * Incremented on every new session, on stopReceiving and in onDestroy, so any id captured
     * before one of these no longer matches.
     */
    public volatile long sessionId;
    public boolean pollInFlight;
    public boolean bootstrapRequested;
    public boolean heartbeatSent;
    public boolean compactCatalog;
    public String token = "";
    public JSONObject merchantBinding;
    public String deviceToken = "";
    public String merchantId = "";
    public String alertCursor = "";
    public String status = "starting";
    public String statusMessage = "正在连接门店";
    public String errorMessage = "";
    public String detailLine = "";
    public String hintLine = "";
    public JSONObject sessionData;
    public JSONObject lastAlertSyncResponse;
    public long lastContextFetchTime;
    public long lastSyncTime;
    public long syncRevision;
    
    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        apiClient = new ApiClient();
        peripheralManager = PosPeripheralManager.getInstance(this);
        overlayController = new OverlayWindow(this, new AlertPollTask(this, 1));
        alertSoundPlayer = new SoundPlayer2(new SoundPlayer(getApplicationContext(), mainHandler), new MultiTypeCallback(5, this), new AlertPollTask(this, 1));
        Context appContext = getApplicationContext();
        // The store lives in a static field, so a service recreated in the same process reuses the
        // existing store instead of building a second one over the same preferences file.
        ProductAnalysisStore newStore = sharedReceiptStore;
        if (newStore == null) {
            SharedPreferences preferences = appContext.getSharedPreferences("pos-incoming-receipts", Context.MODE_PRIVATE);
            newStore = new ProductAnalysisStore(new EncryptedPrefs(preferences), new OrderApi(), new ProfileInstallReceiver2(0), new WallClock());
            sharedReceiptStore = newStore;
        }
        receiptStore = newStore;
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("business-receiving", "营业常驻接单", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示接单状态、待处理订单及停止接单入口");
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
        // Both branches post notification id 1701, the same id refreshOverlay passes to notify, so
        // later updates replace the foreground notification rather than adding another.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundHelper.startForegroundNotification(this, buildNotification());
        } else {
            startForeground(1701, buildNotification());
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "QingchuanPOS:business-receiving");
        // With reference counting off, a single release frees the lock however many times it was
        // acquired; stopReceiving and onDestroy depend on this by releasing once.
        wakeLock.setReferenceCounted(false);
        connectivityManager = getSystemService(ConnectivityManager.class);
        networkCallback = new NetworkAvailableCallback(this);
        try {
            // If registration throws, networkCallback is set to null so that onDestroy skips
            // unregistering a callback that was never added.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException exception) {
            networkCallback = null;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action only turns resident mode off here; the session itself is
        // not torn down in this branch.
        if (intent != null && "stop-receiving".equals(intent.getAction())) {
            ResidentMode.setResidentEnabled(this, false);
            return START_NOT_STICKY;
        }
        if (!ResidentMode.isResidentEnabled(this)) {
            stopReceiving("paused", "已停止接单");
            return START_NOT_STICKY;
        }
        EncryptedPrefs prefs = new EncryptedPrefs(this);
        JSONObject nextSession = prefs.getJson("session");
        JSONObject nextBinding = prefs.getJson("merchant_binding");
        // A session token and a device token are both required; if either object or token is
        // missing, the service stops with auth_required and does not restart itself.
        if (nextSession == null || nextBinding == null || nextSession.optString("token").isEmpty() || nextBinding.optString("deviceToken").isEmpty()) {
            stopReceiving("auth_required", "接单暂停，请重新登录");
            return START_NOT_STICKY;
        }
        String nextToken = nextSession.optString("token");
        String nextDeviceToken = nextBinding.optString("deviceToken");
        // A repeated start with unchanged credentials on a live session only redraws, so tickers,
        // queues and cursors are not reset.
        if (connected && nextToken.equals(token) && nextDeviceToken.equals(deviceToken)) {
            refreshOverlay();
            return START_STICKY;
        }
        // The session id is bumped before anything else is reset, so replies that arrive for the
        // previous session no longer pass isCurrentSession.
        sessionId += 1L;
        connected = true;
        pollInFlight = false;
        bootstrapRequested = false;
        heartbeatSent = false;
        receiptStore.invalidate();
        // Clearing the queue under the same lock that acknowledgeAlerts uses stops an old batch or
        // old ids from being acknowledged under the new token.
        synchronized (pendingAcks) {
            pendingAcks.second = null;
            ((LinkedHashSet<String>) pendingAcks.first).clear();
        }
        alertSoundPlayer.stopWithMessage("");
        token = nextToken;
        deviceToken = nextDeviceToken;
        merchantBinding = nextBinding;
        apiClient.setToken(nextToken);
        apiClient.setStoreId(deviceToken);
        merchantId = "";
        alertCursor = "";
        sessionData = null;
        lastAlertSyncResponse = null;
        lastSyncTime = 0;
        lastContextFetchTime = 0;
        compactCatalog = false;
        errorMessage = "";
        hintLine = "";
        detailLine = "";
        status = "starting";
        statusMessage = "正在连接门店";
        // Each ticker is removed before it is posted, so a restart never leaves two copies of it
        // running on the handler.
        mainHandler.removeCallbacks(dispatchTicker);
        mainHandler.post(dispatchTicker);
        mainHandler.removeCallbacks(heartbeatTicker);
        mainHandler.post(heartbeatTicker);
        // A delay of 0 makes the first alert poll of the new session run on the next pass of the
        // main looper.
        scheduleNextPoll(0);
        refreshOverlay();
        return START_STICKY;
    }

    /**
     * Any queued poll is removed first, so at most one poll is pending at a time; when
     * disconnected the call only cancels.
     */
    public final void scheduleNextPoll(long delay) {
        mainHandler.removeCallbacks(pollTask);
        if (connected) {
            mainHandler.postDelayed(pollTask, delay);
        }
    }

    public final void refreshOverlay() {
        if (destroyed || receiptStore == null || overlayController == null) return;
        // lastSyncTime of 0 means no sync yet and skips the check. Example: a last sync at 100000
        // ms of elapsed realtime, checked at 200000 ms, is 100000 ms old, more than 90000, so the
        // status turns to reconnecting.
        if (connected && lastSyncTime > 0 && android.os.SystemClock.elapsedRealtime() - lastSyncTime > 90_000L) {
            status = "reconnecting";
            statusMessage = "来单同步超时，正在重连";
        }
        ResidentStatus snapshot = buildSnapshot();
        // The overlay is shown only while connected and while ResidentMode.residentActive is
        // false; in every other case it is removed.
        if (connected && !ResidentMode.residentActive) {
            OverlayWindow overlay = overlayController;
            Context context = (PosResidentService) overlay.context;
            // Both the system overlay permission and the user's overlayHidden preference in
            // pos-resident-mode must allow it; failing either removes the view.
            if (Settings.canDrawOverlays(context)
                    && !context.getSharedPreferences("pos-resident-mode", Context.MODE_PRIVATE).getBoolean("overlayHidden", false)) {
                // The view tree is built only once; later refreshes skip this block and just
                // rewrite the two text views below.
                if (overlay.view == null) {
                    LinearLayout root = new LinearLayout(context);
                    overlay.view = root;
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(overlay.dp(12), overlay.dp(8), overlay.dp(12), overlay.dp(8));
                    root.setElevation(overlay.dp(8));
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(0xFFFFFFFF);
                    background.setCornerRadius(overlay.dp(14));
                    background.setStroke(overlay.dp(1), UiStyle.DIVIDER);
                    root.setBackground(background);
                    LinearLayout header = new LinearLayout(context);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    TextView title = new TextView(context);
                    title.setText("晴川 · 营业接单");
                    title.setTextSize(14.0F);
                    int secondaryText = UiStyle.TEXT_SECONDARY;
                    title.setTextColor(secondaryText);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setMinHeight(overlay.dp(48));
                    title.setGravity(Gravity.CENTER_VERTICAL);
                    title.setContentDescription("拖动移动悬浮栏；也可点左上归位");
                    header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                    View hideButton = overlay.createButton("隐藏", new OverlayRunnable(overlay, 0));
                    hideButton.setContentDescription("隐藏悬浮栏，继续接单");
                    header.addView(hideButton);
                    root.addView(header);
                    TextView statusView = new TextView(context);
                    // The overlay's pivotX and pivotY fields hold the status and summary text
                    // views, and the update block below casts them back.
                    overlay.pivotX = statusView;
                    statusView.setTextSize(16.0F);
                    statusView.setTypeface(null, Typeface.BOLD);
                    root.addView(statusView);
                    TextView summaryView = new TextView(context);
                    overlay.pivotY = summaryView;
                    summaryView.setTextSize(13.0F);
                    summaryView.setTextColor(secondaryText);
                    summaryView.setPadding(0, overlay.dp(6), 0, overlay.dp(6));
                    root.addView(summaryView);
                    LinearLayout actions = new LinearLayout(context);
                    actions.setGravity(Gravity.END);
                    actions.addView(overlay.createButton("左上归位", new OverlayRunnable(overlay, 1)));
                    actions.addView(overlay.createButton("查看订单", new OverlayRunnable(overlay, 2)));
                    root.addView(actions);
                    // The width is capped at 328dp and at the screen width less 24dp. Example: at
                    // density 2 on a 600px-wide screen, min(656, 600 - 48) gives 552px.
                    int width = Math.min(overlay.dp(328), context.getResources().getDisplayMetrics().widthPixels - overlay.dp(24));
                    // FLAG_NOT_FOCUSABLE lets key input go to whatever app is underneath, and
                    // FLAG_SECURE keeps the overlay's contents out of screenshots.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(width,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SECURE,
                            PixelFormat.TRANSLUCENT);
                    overlay.layoutParams = params;
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.x = overlay.dp(12);
                    params.y = overlay.dp(12);
                    title.setOnTouchListener(new OverlayDragListener(overlay));
                    // If the window manager rejects the view, view is reset to null, so the next
                    // refresh tries to build and add it again.
                    try {
                        ((WindowManager) overlay.windowManager).addView(root, params);
                    } catch (RuntimeException exception) {
                        overlay.view = null;
                    }
                }
                if (overlay.view != null) {
                    TextView statusView = (TextView) overlay.pivotX;
                    statusView.setText(snapshot.message);
                    // The status text is green only for the receiving status; any other status,
                    // reconnecting included, shows in the danger colour.
                    statusView.setTextColor("receiving".equals(snapshot.status) ? UiStyle.SUCCESS_GREEN : UiStyle.DANGER_BROWN);
                    TextView summaryView = (TextView) overlay.pivotY;
                    // The summary shows the unhandled order count and the pending print count, and
                    // adds the review count only when it is above zero.
                    StringBuilder summary = new StringBuilder("待处理 ").append(snapshot.orders.length())
                            .append(" 单 · 待打印 ").append(snapshot.pendingPrints);
                    int reviewPrints = snapshot.reviewPrints;
                    summaryView.setText(summary.append(reviewPrints > 0 ? " · 打印需核对 " + reviewPrints : "").toString());
                    ((LinearLayout) overlay.view).setContentDescription("晴川收银，"
                            + statusView.getText() + "，" + summaryView.getText());
                }
            } else {
                overlay.removeView();
            }
        } else {
            overlayController.removeView();
        }
        // A fresh snapshot is published after the overlay work so that ResidentMode sees the
        // current overlay state.
        ResidentMode.setStatus(buildSnapshot());
        // Only a connected session re-posts the notification; after stopReceiving the foreground
        // notification is left unchanged.
        if (connected) getSystemService(NotificationManager.class).notify(1701, buildNotification());
    }

    /**
     * The two PendingIntents use separate request codes, 1701 and 1702, so they do not overwrite
     * each other: one opens MainActivity with residentOrders set, the other sends stop-receiving
     * back to this service.
     */
    public final Notification buildNotification() {
        android.app.PendingIntent openPending = android.app.PendingIntent.getActivity(this, 1701,
                new Intent(this, MainActivity.class).putExtra("residentOrders", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.PendingIntent stopPending = android.app.PendingIntent.getService(this, 1702,
                new Intent(this, PosResidentService.class).setAction("stop-receiving"),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        // The pending count is 0 when the store is null, since the notification is built in
        // onCreate.
        int pending = receiptStore == null ? 0 : receiptStore.unhandledItemsJson().length();
        return new Notification.Builder(this, "business-receiving")
                .setSmallIcon(R.drawable.app_icon_monochrome)
                .setContentTitle("晴川 · " + statusMessage)
                .setContentText("待处理 " + pending + " 单 · 点击查看订单")
                .setContentIntent(openPending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "查看订单", openPending).build())
                .addAction(new Notification.Action.Builder(null, "停止接单", stopPending).build())
                .build();
    }

    /**
     * Reads the fields once into locals and packs them into an immutable status. Pending prints
     * are the pending and sending counts together; review prints are uncertain plus invalid.
     */
    public final ResidentStatus buildSnapshot() {
        String currentStatus = status;
        String currentMessage = statusMessage;
        String soundMessage = alertSoundPlayer == null ? "" : alertSoundPlayer.message;
        // trim only strips blank parts at the ends; empty middle parts stay as blank lines. Error
        // "a" and sound text "b" with an empty hint and detail give "a\n\n\nb".
        String technicalDetail = String.join("\n", errorMessage, hintLine, detailLine, soundMessage).trim();
        long currentSync = lastSyncTime;
        long currentRevision = syncRevision;
        int pendingCount;
        synchronized (receiptStore) {
            pendingCount = receiptStore.countByState("pending") + receiptStore.countByState("sending");
        }
        int reviewCount;
        synchronized (receiptStore) {
            reviewCount = receiptStore.countByState("uncertain") + receiptStore.countByState("invalid");
        }
        JSONArray orders = receiptStore.unhandledItemsJson();
        JSONObject currentExtra = lastAlertSyncResponse;
        View overlayRoot = (LinearLayout) overlayController.view;
        if (overlayRoot != null) {
            overlayRoot.isAttachedToWindow();
        }
        return new ResidentStatus(currentStatus, currentMessage, technicalDetail, currentSync, currentRevision,
                pendingCount, reviewCount, orders, currentExtra);
    }

    /**
     * Sends at most one context request per session, because the flag is cleared only in
     * onStartCommand. compactCatalog chooses between the compact bootstrap path and the resident
     * context path.
     */
    public final void requestBootstrap() {
        if (!connected || bootstrapRequested) return;
        bootstrapRequested = true;
        long requestSession = sessionId;
        String path = compactCatalog ? "/api/pos/bootstrap?catalogView=compact" : "/api/pos/resident-context";
        apiClient.get(path, new MerchantInfoCallback(this, requestSession));
    }

    /**
     * Without a completion the heartbeat goes out once per session; stopReceiving passes a
     * completion, so its final heartbeat is always sent.
     */
    public final void sendHeartbeat(DeferredAction completion) {
        if (heartbeatSent && completion == null) return;
        heartbeatSent = true;
        long requestSession = sessionId;
        JSONObject heartbeat = new JSONObject();
        try {
            PowerManager powerManager = getSystemService(PowerManager.class);
            // syncAgeMs is -1 before the first sync and otherwise the milliseconds since it, on
            // the same elapsed-realtime clock that refreshOverlay uses.
            heartbeat.put("status", status)
                    .put("syncAgeMs", lastSyncTime == 0 ? -1L : android.os.SystemClock.elapsedRealtime() - lastSyncTime)
                    .put("pendingOrders", receiptStore.unhandledItemsJson().length());
            int pendingPrints;
            synchronized (receiptStore) {
                pendingPrints = receiptStore.countByState("pending") + receiptStore.countByState("sending");
            }
            heartbeat.put("pendingPrints", pendingPrints);
            int reviewPrints;
            synchronized (receiptStore) {
                reviewPrints = receiptStore.countByState("uncertain") + receiptStore.countByState("invalid");
            }
            heartbeat.put("reviewPrints", reviewPrints);
            View overlayRoot = (LinearLayout) overlayController.view;
            heartbeat.put("overlayVisible", overlayRoot != null && overlayRoot.isAttachedToWindow())
                    .put("notificationsAllowed", getSystemService(NotificationManager.class).areNotificationsEnabled())
                    .put("batteryRestricted", !powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                    .put("versionCode", 53)
                    .put("versionName", "1.1.51-native")
                    .put("error", errorMessage);
        } catch (JSONException e) {
            // A JSONException turns into an unchecked IllegalStateException, so a bad key or value
            // ends the call instead of sending a partial heartbeat.
            throw new IllegalStateException(e);
        }
        apiClient.request("POST", "/api/pos/device/heartbeat", heartbeat, new OrderSyncCallback3(this, requestSession, completion, 1));
    }

    /**
     * Only one acknowledgement batch is in flight at a time. The batch holds up to 100 ids in
     * queue order; with 250 queued ids, the first 100 go out and the rest wait for a later call.
     */
    public final void acknowledgeAlerts() {
        SortedItems batch;
        synchronized (pendingAcks) {
            if (pendingAcks.second != null || ((LinkedHashSet<String>) pendingAcks.first).isEmpty()) return;
            ArrayList<String> ids = new ArrayList<>();
            for (String id : (LinkedHashSet<String>) pendingAcks.first) {
                ids.add(id);
                if (ids.size() == 100) break;
            }
            batch = new SortedItems(ids);
            pendingAcks.second = batch;
        }
        if (!connected) return;
        long requestSession = sessionId;
        JSONArray ids = new JSONArray();
        for (String id : (List<String>) batch.items) ids.put(id);
        JSONObject body;
        try {
            body = new JSONObject().put("ids", ids);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        apiClient.post("/api/pos/alerts/acknowledge", body, new OrderSyncCallback3(this, requestSession, batch, 3));
    }

    /**
     * 401, 402 and 403 stop the session as an authorization failure. Any other error retries after
     * at least 8 s: an interval of 5000 gives 8000, and 15000 stays 15000.
     */
    public static void onConnectionError(PosResidentService service, int code, String message) {
        if (code == 401 || code == 403 || code == 402) service.stopReceiving("auth_required", "接单暂停，请核对登录与门店授权");
        else {
            service.status = "reconnecting";
            service.statusMessage = "连接异常，正在重连";
            service.errorMessage = message;
            service.refreshOverlay();
            service.scheduleNextPoll(Math.max(8_000, service.loadAlertInterval()));
        }
    }

    // Keyed by "merchantCode:deviceId" from the merchant binding.
    public static void playOrderAlertSound(PosResidentService service) {
        // The sound choice and repeat count are chosen for the API base URL and the
        // merchant-code:device-id key.
        SoundChoiceStore soundChoices = new SoundChoiceStore(service);
        soundChoices.selectChoice(service.apiClient.baseUrl,
                service.merchantBinding.optString("merchantCode") + ":" + service.merchantBinding.optString("deviceId"));
        service.alertSoundPlayer.play(soundChoices.soundChoice, soundChoices.repeatCount);
    }

    /**
     * The service is marked disconnected and the session id bumped first, so anything already in
     * flight belongs to an old session. The refreshOverlay call then runs with connected false,
     * which removes the overlay, publishes the new status and skips the notification update.
     */
    public final void stopReceiving(String nextStatus, String message) {
        if (destroyed) return;
        connected = false;
        sessionId += 1L;
        status = nextStatus;
        statusMessage = message;
        mainHandler.removeCallbacks(pollTask);
        mainHandler.removeCallbacks(dispatchTicker);
        mainHandler.removeCallbacks(heartbeatTicker);
        alertSoundPlayer.stopWithMessage("");
        overlayController.removeView();
        refreshOverlay();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        long finishingSession = sessionId;
        DeferredAction finish = new DeferredAction(this, finishingSession, 1);
        // Without a device token no heartbeat can be sent, so the finish action runs at once.
        if (!deviceToken.isEmpty()) sendHeartbeat(finish);
        else finish.run();
        receiptStore.invalidate();
        // The same finish action is posted again after 5 s, whatever happens to the heartbeat
        // request.
        mainHandler.postDelayed(finish, 5_000);
    }

    // True while the service still runs the session a callback was started for.
    public static boolean isCurrentSession(PosResidentService service, long requestSession) {
        return service.connected && !service.destroyed && requestSession == service.sessionId;
    }

    /**
     * Only 5000 and 30000 are accepted from the stored policy; the default and every other value,
     * 10000 for example, become 15000.
     */
    public final long loadAlertInterval() {
        android.content.SharedPreferences preferences = getSharedPreferences("pos-resource-policy", MODE_PRIVATE);
        long value = preferences.getLong("orderAlertInterval", 15_000L);
        if (value == 5_000 || value == 30_000) return value;
        return 15_000;
    }

    @Override public final android.os.IBinder onBind(Intent intent) { return null; }
    @Override public final void onDestroy() {
        destroyed = true;
        connected = false;
        sessionId += 1L;
        // Removing every message cancels the poll, the tickers and any delayed finish action
        // posted by stopReceiving.
        mainHandler.removeCallbacksAndMessages(null);
        // The shared store is invalidated only while this is still the registered instance, so an
        // older instance being destroyed does not clear state for a newer one.
        if (receiptStore != null && instance == this) receiptStore.invalidate();
        if (alertSoundPlayer != null) alertSoundPlayer.stopWithMessage("");
        if (overlayController != null) overlayController.removeView();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
        }
        if (apiClient != null) apiClient.executor.shutdownNow();
        if (instance == this) instance = null;
        // The published status keeps the detail, sync time, revision, counts and orders of the
        // last snapshot. It changes only the status and message, and it drops the extra payload.
        ResidentStatus current = ResidentMode.status;
        // An auth_required state keeps its own message, so the user still sees that a new login is
        // needed; any other status becomes paused.
        String pausedStatus = "auth_required".equals(status) ? status : "paused";
        String pausedMessage = "auth_required".equals(status) ? statusMessage : "营业接单已停止";
        ResidentMode.setStatus(new ResidentStatus(pausedStatus, pausedMessage, current.detail, current.lastSyncTime,
                current.revision, current.pendingPrints, current.reviewPrints, current.orders, null));
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
