/*
 * Manages the point-of-sale Bluetooth peripherals: a receipt printer reached over an RFCOMM
 * socket, a payment-scan dialog and a device settings dialog. One shared instance is obtained
 * through getInstance. That call also records the latest Activity, which all dialogs, toasts
 * sizing and permission requests rely on. Print and prewarm work runs on one single-thread
 * executor, and the atomic printing flag stops a second print from starting while one is underway.
 * The printer socket is cached and reused while connectionState still matches the address;
 * disconnect tears it down and bumps generation. The scan side uses sessionId in the same way, so
 * that late scan connections from a cancelled dialog are refused.
 */
package app.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import common.ActionRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class PosPeripheralManager {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when connect opens a fresh
     * printer socket.
     */
    public static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still build only
     * one manager.
     */
    public static PosPeripheralManager instance;
    public final Context appContext;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so queued print and prewarm tasks run one at a time in submission
     * order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * startPrint sets this with compareAndSet; it is cleared when the executor rejects the task or
     * when reconnectPrinter runs. canAutoPrint, prewarmConnection and printReceipt all refuse to
     * act while it is set.
     */
    public final AtomicBoolean printing = new AtomicBoolean();
    /**
     * Holds the address the cached socket belongs to (key), its keep-alive deadline (expiresAt)
     * and a deferral time (retryAt), all in elapsedRealtime milliseconds; an empty key with zero
     * times is the reset state written by disconnect.
     */
    public final CooldownState connectionState;

    public Activity activity;
    public PaymentQrDialog scanDialog;
    public volatile BluetoothSocket socket;
    public volatile BluetoothSocket scanSocket;
    /**
     * Incremented by cancelScan; adoptSocket stores a scan socket only when its id still equals
     * this value.
     */
    public volatile int sessionId;
    /**
     * The one posted idle-close task; it is removed before a new one is posted so at most one is
     * pending.
     */
    public PrinterTask pendingTimeout;
    public PollTask retryTask;
    /**
     * While non-null, runWithBluetoothPermission refuses to start another permission request and
     * shows a toast instead.
     */
    public Runnable pendingPermissionAction;
    /**
     * Bumped by disconnect and reconnectPrinter, and handed to each PollTask that reconnectPrinter
     * posts.
     */
    public long generation;
    public Runnable diagnosticsAction = new EmptyTask();
    public Runnable updateCheckAction = new EmptyTask();

    /**
     * The first call builds the manager from the application context. Every call made with an
     * Activity replaces the stored activity, so dialogs always attach to the most recent Activity
     * passed in.
     */
    public static synchronized PosPeripheralManager getInstance(ContextWrapper w) {
        if (instance == null) instance = new PosPeripheralManager(w.getApplicationContext());
        if (w instanceof Activity) instance.activity = (Activity) w;
        return instance;
    }

    public PosPeripheralManager(Context context) {
        CooldownState state = new CooldownState();
        state.key = "";
        connectionState = state;
        appContext = context.getApplicationContext();
        activity = context instanceof Activity ? (Activity) context : null;
        prefs = context.getSharedPreferences("pos_peripherals", Context.MODE_PRIVATE);
        // One-time paper migration: a stored printer name starting with AY-D58 (case-insensitive)
        // forces a 58 mm paper width and sets the flag. The flag is written only when the prefix
        // matches, so other names are checked again on each construction.
        if (!prefs.getBoolean("ay_d58_profile_v1", false)
                && prefs.getString("printer_name", "").toUpperCase(Locale.ROOT).startsWith("AY-D58")) {
            prefs.edit().putInt("paper", 58).putBoolean("ay_d58_profile_v1", true).apply();
        }
        // Opens the printer link early when a printer is already chosen, so the first print can
        // reuse it.
        prewarmConnection();
    }

    /**
     * Turns a rejected submission, for example after the executor is shut down, into a false
     * return instead of an exception.
     */
    public final boolean submitTask(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public final boolean isActivityAlive() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Below Android 12 (S) the BLUETOOTH_CONNECT runtime permission does not exist, so it counts
     * as granted there.
     */
    public final boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean isAutoPrintEnabled() {
        return prefs.getBoolean("incoming_auto_print", true);
    }

    /** 返回该蓝牙地址当前被分配的角色。 */
    public final String getDeviceRole(String address) {
        // The printer is checked before the scanner, so an address stored under both keys reports
        // "printer"; a null address throws.
        if (address.equals(prefs.getString("printer", ""))) {
            return "printer";
        }
        if (address.equals(prefs.getString("scanner", ""))) {
            return "scanner";
        }
        return "unassigned";
    }

    public final boolean canAutoPrint() {
        return !printing.get() && isAutoPrintEnabled() && hasBluetoothPermission()
                && !prefs.getString("printer", "").isEmpty();
    }

    /**
     * The result of submitTask is ignored here; a rejected prewarm simply does not happen.
     */
    public final void prewarmConnection() {
        if (!printing.get() && hasBluetoothPermission()
                && !prefs.getString("printer", "").isEmpty()) {
            submitTask(new PrinterTask(this, 3));
        }
    }

    public final void printReceipt(JSONObject info, JSONObject orderInfo, boolean testReceipt) {
        if (printing.get()) {
            toast("上一张小票仍在发送或尾部保护中，请稍后再打印");
            return;
        }
        // With no printer chosen, a ScanTask for the "printer" role runs first and carries the
        // deferred print (mode 0); otherwise the print runs directly in mode 1. Both paths go
        // through the permission gate.
        if (prefs.getString("printer", "").isEmpty()) {
            DeferredAction2 task = new DeferredAction2(this, info, orderInfo, testReceipt, 0);
            runWithBluetoothPermission(new ScanTask(this, "printer", task, 3));
        } else {
            DeferredAction2 second = new DeferredAction2(this, info, orderInfo, testReceipt, 1);
            runWithBluetoothPermission(second);
        }
    }

    /**
     * Does nothing when no live Activity is attached. On Android 12+ without the permission, the
     * action waits in pendingPermissionAction under request code 914. Otherwise it runs
     * immediately on the caller's thread.
     */
    public final void runWithBluetoothPermission(Runnable action) {
        if (!isActivityAlive()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && appContext.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            if (pendingPermissionAction != null) {
                toast("请先完成附近设备权限授权");
                return;
            }
            pendingPermissionAction = action;
            activity.requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 914);
        } else {
            action.run();
        }
    }

    /**
     * Synchronized with cancelScan, so a connection that completes after a cancel has bumped
     * sessionId is rejected rather than stored.
     */
    public final synchronized boolean adoptSocket(int id, BluetoothSocket connected) {
        if (id != sessionId) return false;
        scanSocket = connected;
        return true;
    }

    public final void showScanDialog(double amount, Consumer callback, Runnable manualAction,
            Runnable finishAction, boolean autoSelectScanner) {
        // Without a live Activity, no dialog is shown and finishAction runs straight away, so the
        // caller still gets its completion.
        if (!isActivityAlive()) { finishAction.run(); return; }
        // cancelScan bumps sessionId first, so the id captured on the next line belongs to this
        // dialog alone.
        cancelScan();
        int id = sessionId;
        PaymentQrDialog dialog = new PaymentQrDialog(activity, amount,
                autoSelectScanner ? "扫码设备测试 · 不收款" : "扫码支付");
        scanDialog = dialog;
        // A single-element array acts as a mutable flag shared by the result consumer, the camera
        // button and the dismiss callback.
        boolean[] handled = new boolean[1];
        dialog.scanCallback = new ScanResultConsumer(this, id, dialog, handled, callback);
        dialog.addButton("使用内置摄像头", false,
                new ScanTask(handled, dialog, manualAction, 4));
        dialog.addTextLink("扫码失败，怎么办？", new PrinterTask(this, 13));
        dialog.addTextLink(autoSelectScanner ? "结束测试" : "取消收款",
                new DismissTask2(dialog, 0));
        dialog.setOnDismissListener(new DismissCallback(this, dialog, handled, finishAction));
        ScanResultConsumer scanCallback = dialog.scanCallback;
        dialog.setOnShowListener(new ScannerShowListener(this, dialog, id, scanCallback));
        dialog.show();
    }

    /**
     * Clears scanDialog before dismissing it, so the field is already null when the dismiss
     * listener runs.
     */
    public final synchronized void cancelScan() {
        sessionId++;
        closeQuietly(scanSocket);
        scanSocket = null;
        PaymentQrDialog dialog = scanDialog;
        scanDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * The delay is the larger of the time left until retryAt and until expiresAt, each clamped at
     * zero. For example, with now = 1000, retryAt = 0 and expiresAt = 61000, the close is posted
     * for 60000 ms. With no socket, this only cancels any pending close.
     */
    public final void scheduleIdleClose() {
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
        }
        if (socket != null) {
            long now = SystemClock.elapsedRealtime();
            long wait0 = Math.max(0, connectionState.retryAt - now);
            long wait = Math.max(wait0, Math.max(0, connectionState.expiresAt - now));
            PrinterTask task1 = new PrinterTask(this, 6);
            pendingTimeout = task1;
            mainHandler.postDelayed(task1, wait);
        }
    }

    public final boolean startPrint(JSONObject info, JSONObject orderInfo, boolean testReceipt,
            String address, BooleanSupplier ticket, MultiConsumer callback) {
        // Returns false for an empty address or when another print already holds the flag;
        // compareAndSet claims the flag atomically.
        if (address.isEmpty() || !printing.compareAndSet(false, true)) return false;
        // Settings are read once here, so later preference changes do not affect this print.
        // Conservative mode gives speedMode 2, and only the standard mode 1 enables advanceFeed.
        int paperWidth = getPaperWidth();
        boolean columns = prefs.getBoolean("printer_columns", false);
        boolean nativeOutput = !"image".equals(prefs.getString("printer_output", "native"));
        int speedMode = prefs.getBoolean("printer_conservative", false) ? 2 : 1;
        boolean advanceFeed = speedMode == 1;
        long queuedAt = SystemClock.elapsedRealtime();
        toast("正在准备小票机…");
        boolean submitted = submitTask(new BluetoothPrintTask(this, nativeOutput, address,
                ticket, testReceipt, paperWidth, speedMode, advanceFeed, info, orderInfo,
                columns, callback, queuedAt));
        // When the task is rejected the flag is released here; otherwise it stays set after this
        // method returns.
        if (!submitted) printing.set(false);
        return submitted;
    }

    public final void logPrintTiming(int paperWidth, boolean columns, boolean nativeOutput,
            int speedMode, long queuedAt, long startedAt, long endedAt, boolean connected,
            boolean reused, long tailWaitMillis, PrintResult result, ActionRequest fallback) {
        try {
            long now = SystemClock.elapsedRealtime();
            // For example, with queuedAt = 0, now = 5000 and a result tailWaitMillis of 800,
            // totalMillis is 5000 and sendCompletedMillis is 4200. connectMillis is measured to
            // endedAt only when connected, otherwise to now.
            long now0 = now - queuedAt;
            JSONObject timing = new JSONObject()
                    .put("paperWidth", paperWidth)
                    .put("columns", columns)
                    .put("requestedOutputFormat", nativeOutput ? "native" : "image")
                    .put("outputFormat", (String) fallback.second)
                    .put("fallbackReason", (String) fallback.third)
                    .put("conservative", speedMode == 2)
                    .put("completed", result != null)
                    .put("connectionReused", reused)
                    .put("queueMillis", startedAt - queuedAt)
                    .put("connectMillis", (connected ? endedAt : now) - startedAt)
                    .put("totalMillis", now0)
                    .put("sendCompletedMillis", Math.max(0L, now0 - (result == null ? 0L : result.tailWaitMillis)))
                    .put("asyncGuardMillis", tailWaitMillis);
            if (result != null) {
                timing.put("renderMillis", result.renderMillis)
                        .put("sendMillis", result.sendMillis)
                        .put("bytes", result.bytes)
                        .put("heightDots", result.heightDots)
                        .put("bands", result.bands)
                        .put("tailWaitMillis", result.tailWaitMillis);
            }
            // When a result exists, its fallbackReason replaces the one taken from fallback.third
            // above.
            if (result != null) timing.put("fallbackReason", result.fallbackReason);
            prefs.edit().putString("last_print_timing", timing.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public final int getPaperWidth() {
        // Any stored width other than 58, including the default, yields 80.
        return prefs.getInt("paper", 80) == 58 ? 58 : 80;
    }

    public final PrinterConnection connect(String address) throws IOException {
        BluetoothSocket current = socket;
        long now = SystemClock.elapsedRealtime();
        boolean connectedNow = current != null && current.isConnected();
        // A reusable socket whose output stream can no longer be obtained is dropped, and control
        // falls through to open a fresh one.
        if (connectionState.isValidFor(address, connectedNow, now)) {
            try {
                return new PrinterConnection(current, current.getOutputStream(), true);
            } catch (IOException staleConnection) {
                disconnect();
            }
        } else {
            disconnect();
        }
        BluetoothSocket fresh;
        try {
            BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);
            fresh = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        } catch (SecurityException e) {
            throw new IOException("附近设备权限已关闭，无法连接小票机", e);
        }
        // Stored before connect() so that disconnect, or the delayed closer, can close a socket
        // that is still connecting.
        socket = fresh;
        SocketCloser closer = new SocketCloser(1, fresh);
        mainHandler.postDelayed(closer, 12000L); // 12 秒内未连上则关闭 socket
        try {
            fresh.connect();
            OutputStream stream = fresh.getOutputStream();
            CooldownState state = connectionState;
            long connectedAt = SystemClock.elapsedRealtime();
            state.key = address;
            // A fresh connection is kept alive for 60 s from the moment it connected, and any
            // retry deferral is cleared.
            state.expiresAt = connectedAt + 60000L;
            state.retryAt = 0L;
            // The last argument marks whether the connection was reused (true above) or newly
            // opened (false).
            return new PrinterConnection(fresh, stream, false);
        } catch (IOException | SecurityException e) {
            disconnect();
            throw e;
        } finally {
            // Runs on success and failure alike, so the 12-second closer never fires on a finished
            // attempt.
            mainHandler.removeCallbacks(closer);
        }
    }

    public final BluetoothAdapter getBluetoothAdapter() throws IOException {
        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) throw new IOException("平板没有可用的蓝牙适配器");
        if (!adapter.isEnabled()) throw new IOException("请先在系统设置中打开蓝牙");
        return adapter;
    }

    /**
     * Cancels both posted tasks and bumps generation before closing the socket, then resets
     * connectionState to its empty key with zero times.
     */
    public final void disconnect() {
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
        }
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
        }
        pendingTimeout = null;
        retryTask = null;
        generation++;
        closeQuietly(socket);
        socket = null;
        CooldownState state = connectionState;
        state.key = "";
        state.expiresAt = 0L;
        state.retryAt = 0L;
    }

    public static void closeQuietly(BluetoothSocket target) {
        if (target != null) {
            try {
                target.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final void reconnectPrinter() {
        long now = SystemClock.elapsedRealtime();
        // If retryAt is still in the future, the method reposts itself. For example, with retryAt
        // = 5000 and now = 3000, a PollTask carrying the new generation runs in 2000 ms.
        long wait = Math.max(0, connectionState.retryAt - now);
        if (wait > 0) {
            if (retryTask != null) {
                mainHandler.removeCallbacks(retryTask);
            }
            PollTask task = new PollTask(this, ++generation, 0);
            retryTask = task;
            mainHandler.postDelayed(task, wait);
            return;
        }
        retryTask = null;
        generation++;
        printing.set(false);
        String address = prefs.getString("printer", "");
        BluetoothSocket ticket = socket;
        boolean valid = connectionState.isValidFor(
                address, ticket != null && ticket.isConnected(), SystemClock.elapsedRealtime());
        // An invalid or stale link is torn down, and PrinterTask code 12 is posted only when a
        // printer address is stored. A valid link is kept and only its idle close is rescheduled.
        if (!valid) {
            disconnect();
            if (!address.isEmpty()) mainHandler.post(new PrinterTask(this, 12));
        } else {
            scheduleIdleClose();
        }
    }

    public final void showSettingsDialog() {
        if (!isActivityAlive()) return;
        String scannerMode = prefs.getString("scanner_mode", "hid");
        String scannerModeText = "spp".equals(scannerMode)
                ? "蓝牙串口 SPP"
                : "camera".equals(scannerMode) ? "平板摄像头" : "外接键盘式 HID";
        // Array positions are the indexes passed to PrintOptionClickListener. The three sections
        // below use all 16 positions exactly once, so reordering this array changes which action
        // each tile triggers.
        String[] items = {
                "选择蓝牙打印机：" + prefs.getString("printer_name", "未选择"),
                "打印测试小票（不收款）",
                "小票纸宽：" + getPaperWidth() + " mm",
                "收款后自动打印：" + (prefs.getBoolean("auto_print", true) ? "开" : "关"),
                "扫码设备模式：" + scannerModeText,
                "选择串口扫码盒子：" + prefs.getString("scanner_name", "未选择"),
                "测试扫码盒子（不收款）",
                "打开系统蓝牙设置",
                "清除打印机选择",
                "采集并上传设备诊断",
                "检查收银 App 更新",
                "图片打印模式：" + (prefs.getBoolean("printer_columns", false)
                        ? "兼容模式" : "标准模式"),
                "打印速度：" + (prefs.getBoolean("printer_conservative", false)
                        ? "保守速度" : "标准提速"),
                "查看最近一次打印耗时",
                "小票输出方式：" + ("image".equals(prefs.getString("printer_output", "native"))
                        ? "图片兼容" : "文字模板"),
                "新订单自动打印提醒：" + (isAutoPrintEnabled() ? "开" : "关")
        };
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        scrollView.addView(root);
        AlertDialog dialog = new FontDialogBuilder(activity)
                .setTitle("收银设备")
                .setView(scrollView)
                .setNegativeButton("关闭", null)
                .create();
        addSettingsSection(root, "打印机与小票", items,
                new int[]{0, 2, 14, 3, 15, 1, 11, 12, 13, 8}, dialog);
        addSettingsSection(root, "扫码设备", items, new int[]{4, 5, 6}, dialog);
        addSettingsSection(root, "系统与维护", items, new int[]{7, 9, 10}, dialog);
        dialog.show();
        // The window is sized after show(). For example, on a 1200 px wide screen at density 2,
        // the width is min(1760, 1104) = 1104 px, and the height is 85% of the screen height.
        if (dialog.getWindow() != null) {
            int targetWidth = Math.min(dp(880),
                    Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.92f));
            dialog.getWindow().setLayout(targetWidth,
                    Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.85f));
        }
    }

    public final void addSettingsSection(LinearLayout root, String title, String[] items,
            int[] indexes, AlertDialog dialog) {
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(16);
        heading.setTextColor(Color.rgb(50, 50, 55));
        heading.setPadding(0, dp(12), 0, dp(10));
        root.addView(heading);
        ResponsiveGrid grid = new ResponsiveGrid(activity, 260);
        grid.setTag("pos-device-settings-grid");
        for (int index : indexes) {
            TextView button = new TextView(activity);
            button.setTag("pos-device-setting-" + index);
            // The full-width colon becomes a line break, putting the label and its value on two
            // lines; the content description keeps the one-line text.
            button.setText(items[index].replace("：", "\n"));
            button.setTextSize(14);
            button.setTextColor(UiStyle.TEXT_PRIMARY);
            UiStyle.centerText(button);
            button.setPadding(dp(16), dp(12), dp(16), dp(12));
            button.setMinimumHeight(dp(80));
            GradientDrawable background = new GradientDrawable();
            background.setColor(UiStyle.BACKGROUND);
            background.setCornerRadius(dp(10));
            background.setStroke(dp(1), UiStyle.DIVIDER);
            button.setBackground(background);
            button.setClickable(true);
            button.setFocusable(true);
            UiStyle.setRoundedRipple(button, 10);
            button.setContentDescription(items[index]);
            button.setOnClickListener(new PrintOptionClickListener(this, dialog, index));
            grid.addView(button);
        }
        root.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final int dp(int value) {
        // Needs an attached activity. For example, at density 2, dp(16) returns 32.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void toast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    public static String formatSeconds(long millis) {
        // For example, 1234 ms formats as "1.23 秒".
        return String.format(Locale.CHINA, "%.2f 秒", millis / 1000.0);
    }
}
