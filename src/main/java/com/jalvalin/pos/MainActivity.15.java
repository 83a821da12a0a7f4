package com.jalvalin.pos;

import app.cache.ActionRequest;

import common.StatusLabel;
import app.pos.ActivityTimerTask;
import app.pos.ApiClient;
import app.pos.AppUpdater;
import app.pos.CheckoutStatusMessages;
import app.pos.CouponVerifyPanel;
import app.pos.DiskImageCache;
import app.pos.DispatchRunnable;
import app.pos.EmptyTask;
import app.pos.EncryptedPrefs;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.ImageLoader;
import app.pos.DispatchTask;
import app.pos.FieldRegistry;
import app.pos.ItemSpec;
import app.pos.MainActionTask;
import app.pos.MainScheduler;
import app.pos.OrderApi;
import app.pos.OrderCache;
import app.pos.OrderReportCache;
import app.pos.PollScheduler;
import app.pos.PosPeripheralManager;
import app.pos.PosResponseHandler;
import app.pos.ProductAnalysisStore;
import app.pos.ReceiptListAdapter;
import app.pos.ResidentMode;
import app.pos.SoundChoiceStore;
import app.pos.SoundPlayer;
import app.pos.SoundPlayer2;
import app.pos.UiStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

  @Override public final void onCreate(Bundle b) {
    super.onCreate(b);
    // FLAG_SECURE blocks screenshots and display on non-secure screens.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(COLOR_BACKGROUND);
    getWindow().setNavigationBarColor(COLOR_BACKGROUND);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    apiClient = new ApiClient();
    soundChoiceStore = new SoundChoiceStore(this);
    paymentSession = new SoundPlayer2(new SoundPlayer(this, mainHandler), new MainScheduler(this), new MainActionTask(this, 7));
    fontManager = new FontManager(this);
    fontManager.onChanged = new MainActionTask(this, 8);
    imageLoader = new ImageLoader(this);
    pollScheduler = new PollScheduler(new OrderApi(), new MainScheduler(this), new PosResponseHandler(this, 20), new MainScheduler(this));
    inventorySync = new FieldRegistry(new PosResponseHandler(this, 16), new MainScheduler(this));
    appUpdater = new AppUpdater(this, apiClient, new CheckoutStatusMessages(this));
    encryptedPrefs = new EncryptedPrefs(this);
    actionRequest = new ActionRequest(this);
    peripheralManager = PosPeripheralManager.getInstance(this);
    peripheralManager.idleTask = new MainActionTask(this, 9);
    peripheralManager.pendingTask = new MainActionTask(this, 10);
    appUpdater.pending = new MainActionTask(this, 11);
    appUpdater.checkForUpdate(false, false);
    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(COLOR_BACKGROUND);
    setContentView(rootLayout);
    FontManager.register(rootLayout);
    // The stored session and merchant binding are applied before loadBootstrap, so the first
    // requests carry them.
    JSONObject s = encryptedPrefs.getJson("session");
    if (s != null) {
      apiClient.setToken(s.optString("token"));
      currentEmployee = s.optJSONObject("employee");
    }
    JSONObject d = encryptedPrefs.getJson("merchant_binding");
    deviceInfo = d;
    if (d != null) apiClient.setStoreId(d.optString("deviceToken"));
    applyDeviceCredentials();
    showLoadingScreen("正在连接门店服务…");
    loadBootstrap();
  }

  @Override public final void onDestroy() {
    cancelTimer();
    resetPendingState();
    // Bump request generations so late responses are ignored.
    lastRequestAt++;
    lastHeartbeatAt++;
    lastPaymentPollAt++;
    // shutdownNow interrupts running tasks, and any later execute on this executor is rejected.
    networkExecutor.shutdownNow();
    analysisRequestSeq++;
    listRequestSeq++;
    pageRequestSeq++;
    detailRequestSeq++;
    executor.shutdownNow();
    // The destroyed flag stops a second teardown. Bumping requestSeq and expectedSeq invalidates
    // in-flight poll and status responses.
    if (pollScheduler != null && !pollScheduler.destroyed) {
      pollScheduler.destroyed = true;
      pollScheduler.requestSeq++;
      pollScheduler.expectedSeq++;
      pollScheduler.callback = null;
      pollScheduler.cancelScheduled();
      pollScheduler.orderApi.client.listener = null;
    }
    if (memberDialog != null && memberDialog.isShowing()) memberDialog.dismiss();
    if (cancelTask != null) mainHandler.removeCallbacks(cancelTask);
    cancelTask = null;
    cancelRefreshTask();
    closeDialogs();
    cancelRetryTask();
    // The manager is a shared instance, so it is detached only while it still points to this
    // activity. Its tasks are replaced with EmptyTask so it keeps no reference here.
    if (peripheralManager != null && peripheralManager.activity == this) {
      peripheralManager.cancelScan();
      peripheralManager.pendingPermissionAction = null;
      peripheralManager.activity = null;
      peripheralManager.idleTask = new EmptyTask();
      peripheralManager.pendingTask = new EmptyTask();
    }
    mainHandler.removeCallbacks(delayedRefresh);
    if (appUpdater != null) {
      appUpdater.paused = true;
      appUpdater.pending = null;
      Dialog dialog = appUpdater.dialog;
      if (dialog != null) dialog.dismiss();
      appUpdater.executor.shutdownNow();
      HttpURLConnection connection = appUpdater.connection;
      if (connection != null) connection.disconnect();
    }
    imageLoader.paused = true;
    imageLoader.listener = null;
    DiskImageCache diskCache = imageLoader.diskCache;
    // The disabled flag and the generation change together under the cache's own lock.
    synchronized (diskCache) {
      diskCache.disabled = true;
      diskCache.generation++;
    }
    imageLoader.executor.shutdownNow();
    imageLoader.pending.clear();
    imageLoader.memoryCache.evictAll();
    imageLoader.mainHandler.removeCallbacksAndMessages(null);
    if (inventorySync != null) inventorySync.close();
    if (dispatchTask != null) mainHandler.removeCallbacks(dispatchTask);
    apiClient.executor.shutdownNow();
    if (fontManager != null) { fontManager.cancelPending(); fontManager.released = true; fontManager.onChanged = null; fontManager.executor.shutdownNow(); fontManager.handler.removeCallbacksAndMessages(null); }
    resetAuthState();
    super.onDestroy();
  }

  @Override public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // getIntent returns the newest intent from here on.
    setIntent(intent);
    // This runs only once the main UI exists and autoPrint is on. The extra is removed so the same
    // intent does not switch tabs again.
    if (intent.getBooleanExtra("residentOrders", false) && contentFrame != null && autoPrint) {
      intent.removeExtra("residentOrders");
      switchTab("orders");
    }
  }

  /**
   * Polling is paused, not destroyed, so onResume can restart it. Page and detail responses that
   * arrive after this are ignored.
   */
  @Override public final void onPause() {
    active = false;
    ResidentMode.residentActive = false;
    if (PosResidentService.instance != null) PosResidentService.instance.refreshOverlay();
    if (alertDialog != null) { alertDialog.dismiss(); alertDialog = null; }
    resetAuthState();
    pageRequestSeq++;
    feedRequestId = 0;
    detailRequestSeq++;
    responseCache.clear();
    expandedIds.clear();
    if (confirmDialog3 != null) { confirmDialog3.dismiss(); confirmDialog3 = null; }
    closeDialogs();
    cancelRetryTask();
    cancelTimer();
    if (pollScheduler != null) { pollScheduler.stopped = true; pollScheduler.cancelScheduled(); }
    hideKeyboard();
    mainHandler.removeCallbacks(delayedRefresh);
    if (appUpdater != null) appUpdater.resumed = false;
    super.onPause();
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 914 is the nearby-devices permission request of the peripheral manager.
    if (peripheralManager != null && requestCode == 914) {
      Runnable pending = peripheralManager.pendingPermissionAction;
      // The task is cleared before it runs, so it runs at most once. An empty result, as from a
      // cancelled request, counts as denied.
      peripheralManager.pendingPermissionAction = null;
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (pending != null) pending.run();
      } else {
        peripheralManager.toast("未获附近设备权限，无法直连蓝牙设备；可在系统应用权限中开启");
      }
    }
  }

  @Override public final void onResume() {
    super.onResume();
    active = true;
    ResidentMode.residentActive = true;
    if (PosResidentService.instance != null) PosResidentService.instance.refreshOverlay();
    if (pollScheduler != null && !pollScheduler.destroyed) { pollScheduler.stopped = false; pollScheduler.scheduleNext(); }
    if (contentFrame != null) {
      scheduleRefresh();
      // The null check keeps this task from being posted twice.
      if (active && currentEmployee != null && deleteTask == null) { deleteTask = new ActivityTimerTask(this, 2); mainHandler.post(deleteTask); }
      scheduleSync();
    }
    if (peripheralManager != null) peripheralManager.prewarmConnection();
    if (appUpdater != null) {
      appUpdater.resumed = true;
      // The install prompt is posted only if the app may now request package installs.
      if (appUpdater.awaitingInstallPermission) {
        appUpdater.awaitingInstallPermission = false;
        MainActivity activity = appUpdater.activity;
        if (activity.getPackageManager().canRequestPackageInstalls()) activity.getWindow().getDecorView().post(new DispatchTask(appUpdater, 1));
      }
      appUpdater.checkForUpdate(false, false);
    }
    pollPaymentStatus();
    if ("orders".equals(activeTab) && listContainer != null) renderOrders();
    // Removing before posting leaves at most one pending delayedRefresh, 1500 ms out.
    mainHandler.removeCallbacks(delayedRefresh);
    mainHandler.postDelayed(delayedRefresh, 1500);
  }

  @Override public final void onStop() {
    if (peripheralManager != null) peripheralManager.cancelScan();
    super.onStop();
  }

  /**
   * Applies the font theme only for the newest request. A requestId equal to endTime still counts
   * as current, and a request from before a session reset is below the raised endTime.
   */
  public final void applyFontTheme(JSONObject settings, String baseUrl, long requestId) {
    // A stale result only writes the current theme back into the given settings.
    if (requestId < syncWindow.endTime) {
      // The current theme is written back only when the stale result is for the same baseUrl. No
      // current theme removes the key.
      if (settings != null && baseUrl.equals(this.merchantId)) { try { if (checkoutJson == null) settings.remove("fontTheme"); else settings.put("fontTheme", new JSONObject(checkoutJson.toString())); } catch (JSONException ignored) { } }
      return;
    }
    // The theme is copied through toString, so later edits to the settings object do not change
    // checkoutJson.
    syncWindow.endTime = requestId; this.merchantId = baseUrl; JSONObject theme = settings == null ? null : settings.optJSONObject("fontTheme"); try { checkoutJson = theme == null ? null : new JSONObject(theme.toString()); } catch (JSONException ignored) { checkoutJson = null; }
    // The key joins the client base URL and this baseUrl with "|", as in "A|B". A settings object
    // without a fontTheme selects "system".
    if (fontManager != null) { JSONObject current = settings == null ? null : settings.optJSONObject("fontTheme"); fontManager.applyFont(apiClient.baseUrl + "|" + baseUrl, current == null ? "system" : current.optString("id")); }
  }

  /**
   * True while the search field has focus or the barcode reader has pending input.
   */
  public final boolean hasActiveInput() {
    return (searchInput != null && searchInput.hasFocus()) || (inventorySync != null && inventorySync.hasPending());
  }

  /**
   * Clears all per-session state and invalidates in-flight work by bumping the request
   * generations. Re-login runs only when reLogin is true.
   */
  public final void resetSession(boolean reLogin) {
    pendingOrders = new JSONArray();
    analysisRunning = false;
    connectionLost = false;
    freshness.active = false; freshness.startMs = 0; freshness.offsetMs = 0; freshness.durationMs = -1;
    deliveryBusy = false;
    cancelTimer();
    // Both fields become the old startTime plus one, so with startTime 5 both are 6 and any
    // font-theme result whose requestId is below 6 is treated as stale by applyFontTheme.
    syncWindow.endTime = syncWindow.startTime = syncWindow.startTime + 1;
    resetPendingState();
    closeDialogs();
    pendingRequestId = -1;
    feedRequestId = 0;
    orderSyncStatus = "来单同步：正在连接…";
    lastRequestAt++;
    lastHeartbeatAt++;
    lastPaymentPollAt++;
    cancelRetryTask();
    expiryRequestId++;
    batchData = null;
    feedCursor = "";
    refreshPending = false;
    confirmed = false;
    keypadEnabled = false;
    boxViews.clear();
    batchesBySku.clear();
    stockDrafts.clear();
    couponCache.clear();
    if (dispatchTask != null) mainHandler.removeCallbacks(dispatchTask);
    dispatchTask = null;
    searchInput = null;
    cartContainer = null;
    contentLayout2 = null;
    orderList = null;
    receiptAdapter = null;
    cartJson = null;
    stockRows.clear();
    stockBadgeViews.clear();
    itemViews.clear();
    couponCache.clear();
    categoryLabels.clear();
    selectedCategory = "all";
    productKeyword = "";
    if (batchDialog != null) { batchDialog.dismiss(); batchDialog = null; }
    analysisRequestSeq++;
    listRequestSeq++;
    pageRequestSeq++;
    detailRequestSeq++;
    productAnalysis.clear2();
    salesAnalysis.clear2();
    orderCache.reset();
    analysisResult = null;
    selectedIndex = 0;
    analysisData = null;
    new JSONArray();
    responseCache.clear();
    expandedIds.clear();
    historyOrders.clear();
    if (confirmDialog3 != null) { confirmDialog3.dismiss(); confirmDialog3 = null; }
    orderKeyword = "";
    orderSourceFilter = "all";
    orderStatusFilter = "all";
    feedLoading = false;
    historyEnd = "";
    historyStart = "";
    historyKeyword = "";
    historyCursor = "";
    analysisKeyword = "";
    currentPage = 0;
    analysisDays = 28;
    orderNote = "";
    cursorKey = "";
    filterBar = null;
    listContainer = null;
    autoPrint = false;
    isLoading = false; loading = false; finished = false;
    stockSync.cache.clearAll(); stockSync.ordersByRef.clear(); stockSync.ordersByStore.clear(); stockSync.operator = ""; stockSync.region = ""; stockSync.storeName = ""; stockSync.storeId = "";
    orderReportCache.clear();
    catalog = null;
    settings = null;
    clearViewRefs();
    pendingPaymentIntent = null;
    collectionPending = false;
    pendingRefresh = false;
    discountEnabled = false;
    paymentPending = false;
    clientRequestId = "";
    requestParams = null;
    paymentParams = null;
    balancePin = "";
    // execute on a shut-down executor throws, hence the isShutdown check.
    if (reLogin && actionRequest != null && !networkExecutor.isShutdown()) networkExecutor.execute(new DispatchRunnable(1, actionRequest));
  }

  /**
   * Keeps only rows whose skuId belongs to an enabled SKU of an enabled product and whose
   * productId matches that product. A missing "enabled" counts as true. A null source gives an
   * empty array.
   */
  public final JSONArray filterByInventory(JSONArray source) {
    JSONArray matched = new JSONArray();
    java.util.Map<String, String> skuIdToBaseProductId = new java.util.HashMap<>();
    JSONArray products = catalog == null ? null : catalog.optJSONArray("inventoryProducts");
    // "products" is used only when the catalog has no "inventoryProducts" array.
    if (products == null && catalog != null) products = catalog.optJSONArray("products");
    for (int i = 0; products != null && i < products.length(); i++) {
      JSONObject product = products.optJSONObject(i);
      if (product == null || !product.optBoolean("enabled", true)) continue;
      JSONArray skuList = product.optJSONArray("skus");
      for (int ii = 0; skuList != null && ii < skuList.length(); ii++) {
        JSONObject sku = skuList.optJSONObject(ii);
        // SKUs with an empty id are skipped. When a SKU id appears under two products, the later
        // product wins.
        if (sku != null && sku.optBoolean("enabled", true) && !sku.optString("id").isEmpty()) skuIdToBaseProductId.put(sku.optString("id"), product.optString("id"));
      }
    }
    for (int i = 0; source != null && i < source.length(); i++) {
      JSONObject row = source.optJSONObject(i);
      if (row == null) continue;
      String baseProductId = skuIdToBaseProductId.get(row.optString("skuId"));
      if (baseProductId != null && baseProductId.equals(row.optString("productId"))) matched.put(row);
    }
    return matched;
  }

  /**
   * The checks run in a fixed order: out of stock, then a non-empty feedCursor (sync failed), then
   * missing batchData, then the per-batch scan. Levels run from 0 (muted) to 3 (strongest
   * warning).
   */
  public final void bindBatchInfo(TextView target, JSONObject product, JSONObject sku, List<ItemSpec> earlierItems) {
    String skuId = sku.optString("id");
    int shelfLifeDays = product.optInt("shelfLifeDays");
    int stockQuantity = sku.optInt("stock");
    boolean hasBatches = batchData != null;
    boolean expirySynced = feedCursor.isEmpty();
    String baseMsg = shelfLifeDays > 0 ? "保质期 " + shelfLifeDays + " 天" : "未设置保质期";
    StatusLabel status;
    if (stockQuantity <= 0) status = new StatusLabel(0, baseMsg + "\n当前无剩余库存\n查看批次详情 ›");
    else if (!expirySynced) status = new StatusLabel(2, baseMsg + "\n有效期同步失败\n点击刷新核对 ›");
    else if (!hasBatches) status = new StatusLabel(0, baseMsg + "\n有效期待同步\n查看批次详情 ›");
    else {
      ItemSpec batch = null;
      int batchCount = 0;
      int laterQuantity = 0;
      for (ItemSpec item : earlierItems) {
        // Only items for this SKU with a positive quantity count as batches.
        if (item == null || !skuId.equals(item.sku) || item.minQuantity <= 0) continue;
        batchCount++;
        // The earliest batch with a valid ISO date and a known status is shown; the rest count as undated.
        String date = item.name;
        boolean validDate = false;
        // Only a yyyy-MM-dd string that parses and prints back unchanged is accepted. An
        // impossible day fails to parse, and a non-canonical form fails the equality check.
        if (date != null && date.length() == 10) {
          try { validDate = LocalDate.parse(date).toString().equals(date); } catch (RuntimeException ignored) { validDate = false; }
        }
        if (validDate && !"unknown".equals(item.spec)) {
          // Both dates have the same fixed yyyy-MM-dd form, so string order is date order. On a
          // tie the item seen first is kept.
          if (batch == null || date.compareTo(batch.name) < 0) batch = item;
          continue;
        }
        laterQuantity += item.minQuantity;
      }
      String batchMsg = baseMsg + (batchCount > 1 ? " · " + batchCount + " 批" : "");
      // With no dated batch, the text depends on whether any batch exists and whether a shelf life
      // is set.
      if (batch == null) status = new StatusLabel(2, batchMsg + "\n" + (batchCount == 0 ? "有效期尚未确认" : shelfLifeDays > 0 ? "待补生产日期" : "有效期未设置") + "\n查看批次详情 ›");
      else {
        // An expired or due-today batch gives level 3. A due-tomorrow batch, or any undated
        // quantity, gives level 2; otherwise level 1. A fresh batch with 4 undated units is level
        // 2.
        int level = "expired".equals(batch.spec) || "today".equals(batch.spec) ? 3 : "tomorrow".equals(batch.spec) || laterQuantity > 0 ? 2 : 1;
        String label = batch.spec;
        label = switch (label) {
          case "expired" -> "已过期";
          case "today" -> "今天到期";
          case "tomorrow" -> "明天到期";
          case "fresh" -> "保质期内";
          default -> "状态待核对";
        };
        // When any quantity is undated, its count replaces the shown batch's own remaining
        // quantity.
        String remaining = laterQuantity > 0 ? "另 " + laterQuantity + " 件待补日期" : "该批余 " + batch.minQuantity + " 件";
        status = new StatusLabel(level, batchMsg + "\n" + batch.name + " · " + label + "\n" + remaining + " · 批次 ›");
      }
    }
    String message = (String) status.text;
    target.setText(message);
    // Levels 0 and 1 get a zero background colour. Only levels 2 and 3 get a tinted badge.
    target.setTextColor(status.level == 3 ? COLOR_ERROR : status.level == 2 ? COLOR_WARNING : status.level == 1 ? COLOR_GREEN : COLOR_MUTED);
    target.setBackground(createBadgeDrawable(status.level == 3 ? Color.rgb(255, 239, 234) : status.level == 2 ? Color.rgb(250, 240, 223) : 0, 6, 0, COLOR_DIVIDER));
    // Newlines become spaces so a screen reader reads the badge as one phrase.
    target.setContentDescription(product.optString("name") + "，" + sku.optString("name") + "，" + message.replace('\n', ' ') + "，点击查看本规格批次与消耗");
  }
}
