package com.jalvalin.pos;

import action.ActionRequest;

import common.StatusLabel;
import app.pos.ActivityTimerTask;
import core.ApiClient;
import app.pos.AppUpdater;
import core.CatalogCache;
import app.pos.CheckoutStatusMessages;
import app.pos.CouponVerifyPanel;
import app.pos.DiskImageCache;
import app.pos.DispatchRunnable;
import app.pos.EmptyTask;
import app.pos.EncryptedPrefs;
import app.pos.FontManager;
import core.FontThemeState;
import app.pos.FreshnessWindow;
import app.pos.ImageLoader;
import core.InstallPromptTask;
import app.pos.InventorySync;
import app.pos.ItemSpec;
import app.pos.MainActionTask;
import app.pos.MainScheduler;
import app.pos.OrderApi;
import app.pos.OrderCache;
import app.pos.OrderReportCache;
import core.PaymentPrompt;
import app.pos.PollScheduler;
import core.PosDialog;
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
  public static final int COLOR_BLACK = UiStyle.BACKGROUND;
  public static final int COLOR_MUTED = UiStyle.TEXT_SECONDARY;
  public static final int accentColor = UiStyle.SUCCESS_GREEN;
  public static final int colorWarning;
  public static final int COLOR_WARNING;
  public static final int borderColor;
  public PosDialog cloudClient;
  public boolean paymentPending;
  public SoundPlayer2 paymentSession;
  public boolean discountEnabled;
  public Button actionButton;
  public boolean loading;
  public boolean finished;
  public JSONObject analysisResult;
  public AlertDialog alertDialog;
  public JSONObject catalog;
  public JSONObject currentEmployee;
  public CouponVerifyPanel couponPanel;
  public JSONObject storeJson;
  public PaymentPrompt balancePinDialog;
  public ActionRequest cacheInfo;
  public boolean collectionPending;
  public boolean pendingRefresh;
  public volatile long analysisRequestSeq;
  public LinearLayout contentLayout2;
  public volatile long listRequestSeq;
  public View overlayView;
  public LinearLayout cartContainer;
  public volatile long pageRequestSeq;
  public ListView orderList;
  public volatile long detailRequestSeq;
  public ReceiptListAdapter itemAdapter;
  public JSONObject analysisJson;
  public JSONObject cartJson;
  public DispatchRunnable cartState;
  public EditText searchInput;
  public TextView statusText;
  public ApiClient apiClient;
  public FontManager configStore;
  public PollScheduler cashDrawer;
  public ActivityTimerTask pollTask;
  public int currentPage;
  public long lastActionTime;
  public TextView titleText;
  public int selectedIndex;
  public LinearLayout filterContainer;
  public JSONObject pendingPayment;
  public JSONObject checkoutJson;
  public LinearLayout listContainer;
  public InventorySync barcodeReader;
  public ActivityTimerTask cancelListener;
  public ImageLoader imageCache2;
  public AppUpdater scanner;
  public JSONObject batchData;
  public long lastTouchTime;
  public boolean feedLoading;
  public LinearLayout footerLayout;
  public ActivityTimerTask deleteListener;
  public EncryptedPrefs cartState2;
  public boolean refreshPending;
  public LinearLayout rootLayout;
  public boolean confirmed;
  public boolean analysisRunning;
  public FrameLayout contentFrame;
  public boolean keypadEnabled;
  public boolean connectionLost;
  public LinearLayout bodyLayout;
  public long expirySeq;
  public boolean deliveryBusy;
  public AlertDialog confirmDialog2;
  public JSONObject settings;
  public AlertDialog confirmDialog3;
  public String token;
  public volatile long lastRequestTime;
  public boolean active;
  public volatile long lastHeartbeat;
  public volatile long lastPaymentPoll;
  public boolean autoPrint;
  public boolean isLoading;
  public PosPeripheralManager bluetoothManager;
  public long feedRequestId;
  public PaymentPrompt paymentParams;
  public SoundChoiceStore deviceInfo2;
  public final FontThemeState fontThemeState = new FontThemeState();
  public String baseUrl = "";
  public final ActivityTimerTask delayedRefresh = new ActivityTimerTask(this, 3);
  public final CatalogCache catalogCache;
  public final OrderReportCache reportStore;
  public final ProductAnalysisStore analysisState;
  public final ProductAnalysisStore printerDriver;
  public final OrderCache dataLoader;
  public final ExecutorService ioExecutor;
  public String cursorKey;
  public String orderNote;
  public String cashierName;
  public int analysisDays;
  public String keyword;
  public String statusFilter;
  public String sourceFilter;
  public String merchantId;
  public String cashier;
  public String currentKeyword;
  public String cashierName3;
  public final ArrayList orderList2;
  public final HashMap responseCache;
  public final ExecutorService networkExecutor;
  public final HashSet expandedIds;
  public final Handler mainHandler;
  public String activeTab;
  public String selectedOrderId;
  public final HashMap imageCache;
  public final HashMap itemViews;
  public String feedCursor;
  public final HashMap boxViews;
  public final HashMap pendingRequests;
  public final HashMap dateFilters;
  public final HashMap couponMap;
  public JSONObject deviceInfo;
  public double discountRate;
  public String clientRequestId;
  public String balancePin;
  public Double manualAmount;
  public String selectedCategory;
  public String paymentNotes;
  public final LinkedHashMap categoryLabels;
  public final HashMap inputHolders;
  public String lastScanCode;
  public String lastScanSource;
  public int retryCount;
  public JSONArray pendingOrders;
  public final FreshnessWindow cacheStore;
  public String headerTitle;
  public long pendingRequestId;

  @Override public final void onCreate(Bundle b) {
    super.onCreate(b);
    // FLAG_SECURE blocks screenshots and display on non-secure screens.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(COLOR_BLACK);
    getWindow().setNavigationBarColor(COLOR_BLACK);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    apiClient = new ApiClient();
    deviceInfo2 = new SoundChoiceStore(this);
    paymentSession = new SoundPlayer2(new SoundPlayer(this, mainHandler), new MainScheduler(this), new MainActionTask(this, 7));
    configStore = new FontManager(this);
    configStore.onChanged = new MainActionTask(this, 8);
    imageCache2 = new ImageLoader(this);
    cashDrawer = new PollScheduler(new OrderApi(), new MainScheduler(this), new PosResponseHandler(this, 20), new MainScheduler(this));
    barcodeReader = new InventorySync(new PosResponseHandler(this, 16), new MainScheduler(this));
    scanner = new AppUpdater(this, apiClient, new CheckoutStatusMessages(this));
    cartState2 = new EncryptedPrefs(this);
    cacheInfo = new ActionRequest(this);
    bluetoothManager = PosPeripheralManager.getInstance(this);
    bluetoothManager.taskScheduler = new MainActionTask(this, 9);
    bluetoothManager.printCompletionTask = new MainActionTask(this, 10);
    scanner.onStateChanged = new MainActionTask(this, 11);
    scanner.checkForUpdate();
    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(COLOR_BLACK);
    setContentView(rootLayout);
    FontManager.register(rootLayout);
    // The stored session and merchant binding are applied before loadBootstrap, so the first
    // requests carry them.
    JSONObject s = cartState2.getJson("session");
    if (s != null) {
      apiClient.setToken(s.optString("token"));
      currentEmployee = s.optJSONObject("employee");
    }
    JSONObject d = cartState2.getJson("merchant_binding");
    deviceInfo = d;
    if (d != null) apiClient.setStoreId(d.optString("deviceToken"));
    applyDeviceCredentials();
    showLoading("正在连接门店服务…");
    loadBootstrap();
  }

  @Override public final void onDestroy() {
    cancelTimer();
    resetPendingState();
    // Bump request generations so late responses are ignored.
    lastRequestTime++;
    lastHeartbeat++;
    lastPaymentPoll++;
    // shutdownNow interrupts running tasks, and any later execute on this executor is rejected.
    networkExecutor.shutdownNow();
    analysisRequestSeq++;
    listRequestSeq++;
    pageRequestSeq++;
    detailRequestSeq++;
    ioExecutor.shutdownNow();
    // The destroyed flag stops a second teardown. Bumping pollSeq and statusSeq invalidates
    // in-flight poll and status responses.
    if (cashDrawer != null && !cashDrawer.destroyed) {
      cashDrawer.destroyed = true;
      cashDrawer.pollSeq++;
      cashDrawer.statusSeq++;
      cashDrawer.callback = null;
      cashDrawer.stopPolling();
      cashDrawer.orderApi.client.listener = null;
    }
    if (cloudClient != null && cloudClient.isShowing()) cloudClient.dismiss();
    if (cancelListener != null) mainHandler.removeCallbacks(cancelListener);
    cancelListener = null;
    cancelRefreshTask();
    closeDialogs();
    cancelRetryTask();
    // The manager is a shared instance, so it is detached only while it still points to this
    // activity. Its tasks are replaced with EmptyTask so it keeps no reference here.
    if (bluetoothManager != null && bluetoothManager.activity == this) {
      bluetoothManager.stopScan();
      bluetoothManager.pendingPermissionTask = null;
      bluetoothManager.activity = null;
      bluetoothManager.taskScheduler = new EmptyTask();
      bluetoothManager.printCompletionTask = new EmptyTask();
    }
    mainHandler.removeCallbacks(delayedRefresh);
    if (scanner != null) {
      scanner.destroyed = true;
      scanner.onStateChanged = null;
      Dialog dialog = scanner.dialog;
      if (dialog != null) dialog.dismiss();
      scanner.executor.shutdownNow();
      HttpURLConnection connection = scanner.connection;
      if (connection != null) connection.disconnect();
    }
    imageCache2.destroyed = true;
    imageCache2.listener = null;
    DiskImageCache diskCache = imageCache2.diskCache;
    // The closed flag and the generation change together under the cache's own lock.
    synchronized (diskCache) {
      diskCache.closed = true;
      diskCache.generation++;
    }
    imageCache2.executor.shutdownNow();
    imageCache2.pending.clear();
    imageCache2.memoryCache.evictAll();
    imageCache2.handler.removeCallbacksAndMessages(null);
    if (barcodeReader != null) barcodeReader.close();
    if (cartState != null) mainHandler.removeCallbacks(cartState);
    apiClient.executor.shutdownNow();
    if (configStore != null) { configStore.cancelPending(); configStore.destroyed = true; configStore.onChanged = null; configStore.executor.shutdownNow(); configStore.handler.removeCallbacksAndMessages(null); }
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
    ResidentMode.isForeground = false;
    if (PosResidentService.instance != null) PosResidentService.instance.refreshNotification();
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
    if (cashDrawer != null) { cashDrawer.paused = true; cashDrawer.stopPolling(); }
    hideKeyboard();
    mainHandler.removeCallbacks(delayedRefresh);
    if (scanner != null) scanner.resumed = false;
    super.onPause();
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 914 is the nearby-devices permission request of the peripheral manager.
    if (bluetoothManager != null && requestCode == 914) {
      Runnable pending = bluetoothManager.pendingPermissionTask;
      // The task is cleared before it runs, so it runs at most once. An empty result, as from a
      // cancelled request, counts as denied.
      bluetoothManager.pendingPermissionTask = null;
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (pending != null) pending.run();
      } else {
        bluetoothManager.showMessage("未获附近设备权限，无法直连蓝牙设备；可在系统应用权限中开启");
      }
    }
  }

  @Override public final void onResume() {
    super.onResume();
    active = true;
    ResidentMode.isForeground = true;
    if (PosResidentService.instance != null) PosResidentService.instance.refreshNotification();
    if (cashDrawer != null && !cashDrawer.destroyed) { cashDrawer.paused = false; cashDrawer.startPolling(); }
    if (contentFrame != null) {
      scheduleRefresh();
      // The null check keeps this task from being posted twice.
      if (active && currentEmployee != null && deleteListener == null) { deleteListener = new ActivityTimerTask(this, 2); mainHandler.post(deleteListener); }
      scheduleSync();
    }
    if (bluetoothManager != null) bluetoothManager.preconnectDefaultPrinter();
    if (scanner != null) {
      scanner.resumed = true;
      // The install prompt is posted only if the app may now request package installs.
      if (scanner.installPermissionPending) {
        scanner.installPermissionPending = false;
        MainActivity activity = scanner.activity;
        if (activity.getPackageManager().canRequestPackageInstalls()) activity.getWindow().getDecorView().post(new InstallPromptTask(scanner, 1));
      }
      scanner.checkForUpdate();
    }
    refreshPaymentStatus();
    if ("orders".equals(activeTab) && listContainer != null) renderOrders();
    // Removing before posting leaves at most one pending delayedRefresh, 1500 ms out.
    mainHandler.removeCallbacks(delayedRefresh);
    mainHandler.postDelayed(delayedRefresh, 1500);
  }

  @Override public final void onStop() {
    if (bluetoothManager != null) bluetoothManager.stopScan();
    super.onStop();
  }

  /**
   * Applies the font theme only for the newest request. A requestId equal to endTime still counts
   * as current, and a request from before a session reset is below the raised endTime.
   */
  public final void applyFontTheme(JSONObject settings, String baseUrl, long requestId) {
    // A stale result only writes the current theme back into the given settings.
    if (requestId < fontThemeState.endTime) {
      // The current theme is written back only when the stale result is for the same baseUrl. No
      // current theme removes the key.
      if (settings != null && baseUrl.equals(this.baseUrl)) { try { if (checkoutJson == null) settings.remove("fontTheme"); else settings.put("fontTheme", new JSONObject(checkoutJson.toString())); } catch (JSONException ignored) { } }
      return;
    }
    // The theme is copied through toString, so later edits to the settings object do not change
    // checkoutJson.
    fontThemeState.endTime = requestId; this.baseUrl = baseUrl; JSONObject theme = settings == null ? null : settings.optJSONObject("fontTheme"); try { checkoutJson = theme == null ? null : new JSONObject(theme.toString()); } catch (JSONException ignored) { checkoutJson = null; }
    // The key joins the client base URL and this baseUrl with "|", as in "A|B". A settings object
    // without a fontTheme selects "system".
    if (configStore != null) { JSONObject current = settings == null ? null : settings.optJSONObject("fontTheme"); configStore.apply(apiClient.baseUrl + "|" + baseUrl, current == null ? "system" : current.optString("id")); }
  }

  /**
   * True while the search field has focus or the barcode reader has pending input.
   */
  public final boolean hasActiveInput() {
    return (searchInput != null && searchInput.hasFocus()) || (barcodeReader != null && barcodeReader.hasPending());
  }

  /**
   * Clears all per-session state and invalidates in-flight work by bumping the request
   * generations. Re-login runs only when reLogin is true.
   */
  public final void resetSession(boolean reLogin) {
    pendingOrders = new JSONArray();
    analysisRunning = false;
    connectionLost = false;
    cacheStore.active = false; cacheStore.startMs = 0; cacheStore.offsetMs = 0; cacheStore.durationMs = -1;
    deliveryBusy = false;
    cancelTimer();
    // Both fields become the old startTime plus one, so with startTime 5 both are 6 and any
    // font-theme result whose requestId is below 6 is treated as stale by applyFontTheme.
    fontThemeState.endTime = fontThemeState.startTime = fontThemeState.startTime + 1;
    resetPendingState();
    closeDialogs();
    pendingRequestId = -1;
    feedRequestId = 0;
    headerTitle = "来单同步：正在连接…";
    lastRequestTime++;
    lastHeartbeat++;
    lastPaymentPoll++;
    cancelRetryTask();
    expirySeq++;
    batchData = null;
    feedCursor = "";
    refreshPending = false;
    confirmed = false;
    keypadEnabled = false;
    boxViews.clear();
    pendingRequests.clear();
    dateFilters.clear();
    couponMap.clear();
    if (cartState != null) mainHandler.removeCallbacks(cartState);
    cartState = null;
    searchInput = null;
    cartContainer = null;
    contentLayout2 = null;
    orderList = null;
    itemAdapter = null;
    cartJson = null;
    inputHolders.clear();
    imageCache.clear();
    itemViews.clear();
    couponMap.clear();
    categoryLabels.clear();
    selectedCategory = "all";
    paymentNotes = "";
    if (confirmDialog2 != null) { confirmDialog2.dismiss(); confirmDialog2 = null; }
    analysisRequestSeq++;
    listRequestSeq++;
    pageRequestSeq++;
    detailRequestSeq++;
    analysisState.clear2();
    printerDriver.clear2();
    dataLoader.reset();
    analysisResult = null;
    selectedIndex = 0;
    analysisJson = null;
    new JSONArray();
    responseCache.clear();
    expandedIds.clear();
    orderList2.clear();
    if (confirmDialog3 != null) { confirmDialog3.dismiss(); confirmDialog3 = null; }
    keyword = "";
    sourceFilter = "all";
    statusFilter = "all";
    feedLoading = false;
    currentKeyword = "";
    cashier = "";
    merchantId = "";
    cashierName3 = "";
    cashierName = "";
    currentPage = 0;
    analysisDays = 28;
    orderNote = "";
    cursorKey = "";
    filterContainer = null;
    listContainer = null;
    autoPrint = false;
    isLoading = false; loading = false; finished = false;
    catalogCache.cache.clear(); catalogCache.ordersByRef.clear(); catalogCache.ordersByStore.clear(); catalogCache.operator = ""; catalogCache.region = ""; catalogCache.storeName = ""; catalogCache.storeId = "";
    reportStore.clear();
    catalog = null;
    settings = null;
    clearSessionViews();
    pendingPayment = null;
    collectionPending = false;
    pendingRefresh = false;
    discountEnabled = false;
    paymentPending = false;
    clientRequestId = "";
    balancePinDialog = null;
    paymentParams = null;
    balancePin = "";
    // execute on a shut-down executor throws, hence the isShutdown check.
    if (reLogin && cacheInfo != null && !networkExecutor.isShutdown()) networkExecutor.execute(new DispatchRunnable(1, cacheInfo));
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
    target.setTextColor(status.level == 3 ? COLOR_WARNING : status.level == 2 ? colorWarning : status.level == 1 ? accentColor : COLOR_MUTED);
    target.setBackground(createBadgeDrawable(status.level == 3 ? Color.rgb(255, 239, 234) : status.level == 2 ? Color.rgb(250, 240, 223) : 0, 6, 0, borderColor));
    // Newlines become spaces so a screen reader reads the badge as one phrase.
    target.setContentDescription(product.optString("name") + "，" + sku.optString("name") + "，" + message.replace('\n', ' ') + "，点击查看本规格批次与消耗");
  }
}
