package com.jalvalin.pos;

import app.callback.ExecutorGate;

import app.cache.ActionRequest;
import app.pos.CouponVerifyPanel;
import app.pos.RunnableClick;
import app.pos.PosPeripheralManager;
import app.pos.PosResponseHandler;
import app.pos.OrderReportCache;
import app.pos.MainActionRunner;
import app.pos.ActionRunnable;
import app.pos.EncryptedPrefs;
import app.pos.ApiClient;
import app.pos.ActivityTimerTask;
import app.pos.StockSync;
import app.pos.IconButton;
import app.pos.UiStyle;
import app.pos.MainActionTask;
import app.pos.ImageLoader;
import app.pos.SafeJsonObject;
import app.pos.PollRequest;
import app.pos.PollScheduler;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

  public final void buildMainLayout() {
    scheduleRefresh();
    // The timer task is created once and reused on later rebuilds. It starts only while the
    // activity is active and an employee is signed in.
    if (active && currentEmployee != null && deleteTask == null) {
      deleteTask = new ActivityTimerTask(this, 2);
      mainHandler.post(deleteTask);
    }
    scheduleSync();
    rootLayout.removeAllViews();
    final LinearLayout shell = new LinearLayout(this);
    shell.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout side = createColumn(1);
    side.setTag("pos-rail");
    side.setPadding(dpToPx(8), dpToPx(14), dpToPx(8), dpToPx(8));
    side.setBackgroundColor(Color.WHITE);
    // The layout is rebuilt from scratch, so button references from the previous build are dropped
    // before the nav buttons are added again.
    navButtons.clear();

    ScrollView navScroll = new ScrollView(this);
    navScroll.setVerticalScrollBarEnabled(false);
    LinearLayout nav = createColumn(1);
    JSONObject locator = deviceInfo == null ? null : deviceInfo;
    // Without device info the device type defaults to "pos". Only that type gets the inventory,
    // restock, report and attendance entries.
    String device = locator == null ? "pos" : locator.optString("deviceType", "pos");
    addNavButton(nav, "sale", "点餐", "sale");
    addNavButton(nav, "orders", "订单", "orders");
    addNavButton(nav, "members", "顾客", "members");
    if ("pos".equals(device)) {
      addNavButton(nav, "inventory", "库存", "inventory");
      addNavButton(nav, "advice", "补货", "advice");
      addNavButton(nav, "report", "日结", "report");
      // This entry reuses the "report" module name under its own key.
      addNavButton(nav, "products-report", "分析", "report");
      addNavButton(nav, "attendance", "打卡", "attendance");
    }
    navScroll.addView(nav);
    side.addView(navScroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // Settings entry with a small dot that marks a pending app update
    FrameLayout settingsCell = new FrameLayout(this);
    Button settings = createNavButton("设置", "settings", new MainActionRunner(this, 23));
    settingsCell.addView(settings, new FrameLayout.LayoutParams(-1, -1));
    headerView = new View(this);
    headerView.setBackground(createBadgeDrawable(Color.rgb(221, 66, 57), 6, 0, COLOR_ERROR));
    FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dpToPx(9), dpToPx(9), Gravity.TOP | Gravity.END);
    dotParams.setMargins(0, dpToPx(7), dpToPx(13), 0);
    settingsCell.addView(headerView, dotParams);
    settingsCell.setContentDescription("设置与应用更新");
    side.addView(settingsCell, new LinearLayout.LayoutParams(-1, dpToPx(58)));
    // Must run after headerView exists, since the update dot is that view.
    refreshUpdatePanel();
    Button logoutNav = createNavButton("退出", "logout", new MainActionRunner(this, 24));
    side.addView(logoutNav, new LinearLayout.LayoutParams(-1, dpToPx(58)));
    shell.addView(side, new LinearLayout.LayoutParams(dpToPx(76), -1));

    LinearLayout workspace = new LinearLayout(this);
    workspace.setTag("pos-workspace");
    workspace.setOrientation(LinearLayout.VERTICAL);
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dpToPx(20), 0, dpToPx(20), 0);
    header.setBackgroundColor(Color.WHITE);
    headerTitle = createLabel(getPageTitle(), 15, COLOR_TEXT, true);
    header.addView(headerTitle, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
    statusText = createLabel("● 已连接", 11, COLOR_GREEN, false);
    statusText.setSingleLine(); statusText.setMaxWidth(dpToPx(190));
    statusText.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
    setMarginsDp(statusParams, 0, 0, 18, 0);
    header.addView(statusText, statusParams);
    refreshButton = createRefreshButton("刷新商品与库存", "refresh", COLOR_BACKGROUND, COLOR_TEXT, new MainActionRunner(this, 25));
    refreshButton.setTag("pos-catalog-refresh");
    LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
    setMarginsDp(refreshParams, 0, 0, 12, 0);
    header.addView(refreshButton, refreshParams);
    // Must follow creation of refreshButton, which this updates.
    updateRefreshButton();
    String employeeName = currentEmployee == null ? "员工" : currentEmployee.optString("name", "员工");
    TextView employee = createLabel(employeeName, 12, COLOR_TEXT, false);
    employee.setGravity(Gravity.CENTER);
    employee.setPadding(dpToPx(16), 0, dpToPx(16), 0);
    employee.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 8, 0, COLOR_BACKGROUND));
    LinearLayout.LayoutParams employeeParams = new LinearLayout.LayoutParams(-2, dpToPx(32));
    header.addView(employee, employeeParams);
    Button collapseButton = createSmallButton("收起", false, new MainActionTask(this, 28));
    collapseButton.setContentDescription("收起收银界面并继续营业接单");
    collapseButton.setTag("pos-minimize-business");
    collapseButton.setTextSize(12);
    LinearLayout.LayoutParams collapseParams = new LinearLayout.LayoutParams(dpToPx(64), dpToPx(48));
    setMarginsDp(collapseParams, 8, 0, 0, 0);
    header.addView(collapseButton, collapseParams);
    workspace.addView(header, new LinearLayout.LayoutParams(-1, dpToPx(48)));

    bannerLayout = new LinearLayout(this);
    bannerLayout.setGravity(Gravity.CENTER_VERTICAL);
    bannerLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
    bannerLayout.setTag("pos-delivery-banner");
    bannerText = createLabel("配送单待安排", 14, COLOR_TEXT, true);
    bannerLayout.addView(bannerText, new LinearLayout.LayoutParams(0, -2, 1));
    Button deliver = createActionButton("安排配送", false, new MainActionRunner(this, 26));
    LinearLayout.LayoutParams dispatchParams = new LinearLayout.LayoutParams(dpToPx(120), dpToPx(48));
    setMarginsDp(dispatchParams, 12, 0, 0, 0);
    bannerLayout.addView(deliver, dispatchParams);
    // The delivery banner starts hidden. Other code decides when to show it.
    bannerLayout.setVisibility(View.GONE);
    workspace.addView(bannerLayout, new LinearLayout.LayoutParams(-1, -2));

    contentFrame = new FrameLayout(this);
    contentFrame.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
    workspace.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));
    shell.addView(workspace, new LinearLayout.LayoutParams(0, -1, 1));
    rootLayout.addView(shell, new LinearLayout.LayoutParams(-1, -1));
    // Runs last because switchTab renders into contentFrame, which must already be attached.
    switchTab(activeTab);
  }

  public final void refreshCacheText(TextView view) {
    ImageLoader imageLoader = this.imageLoader;
    JSONObject imageStats = new JSONObject();
    // Any failure reading the counters leaves the remaining keys unset. optLong then reports them
    // as 0.
    try {
      imageStats.put("memoryHits", imageLoader.memoryHits.get()).put("diskHits", imageLoader.diskCache.hits.get())
          .put("downloads", imageLoader.diskCache.downloads.get())
          .put("revalidations", imageLoader.diskCache.revalidations.get())
          .put("downloadedBytes", imageLoader.diskCache.downloadedBytes.get())
          .put("diskBytes", imageLoader.diskCache.sizeBytes)
          .put("maxDiskBytes", imageLoader.diskCache.maxBytes).put("memoryMaxBytes", imageLoader.memoryMaxBytes);
    } catch (Exception ignored) {
    }
    PollScheduler posPoller = pollScheduler;
    long pollRequests = posPoller.lastRequestAt, pendingPackets = posPoller.backoffMs, appliedPackets = posPoller.lastSyncAt;
    File cacheFile = (File) actionRequest.file;
    // A missing snapshot file is shown as 0 MB instead of failing.
    long cacheBytes = cacheFile.isFile() ? cacheFile.length() : 0;
    view.setText("本次启动：图片内存命中 " + imageStats.optLong("memoryHits") + " 次，本机磁盘命中 " + imageStats.optLong("diskHits") + " 次，下载 " + imageStats.optLong("downloads") + " 次（" + formatMegabytes(imageStats.optLong("downloadedBytes")) + " MB）\n" + "本机图片缓存 " + formatMegabytes(imageStats.optLong("diskBytes")) + " MB；报价请求已发送 " + pendingPackets + " 次，已合并 " + appliedPackets + " 次连续修改。\n" + "本机商品索引 " + stockSync.cache.entries.size() + " 个规格，加密快照 " + formatMegabytes(cacheBytes) + " MB；完整资料 " + stockSync.lastSyncAt + " 次，库存增量 " + stockSync.lastInventoryAt + " 次 / " + stockSync.syncStartedAt + " 行，本机恢复 " + stockSync.syncVersion + " 次。\n" + "报表内存明细 " + orderReportCache.orders.size() + " 笔。统计仅用于观察请求量，不代表云账单节省比例。");
  }

  public final void addTabButton(LinearLayout parent, String key, String title) {
    // The button starts highlighted when its key equals selectedCategory. It is kept in categoryLabels
    // so its highlight can be updated later.
    Button button = createSmallButton(title, key.equals(selectedCategory), new ActionRunnable(this, key, 11));
    categoryLabels.put(key, button);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dpToPx(48));
    setMarginsDp(params, 0, 0, 8, 0);
    parent.addView(button, params);
  }

  public final IconButton createRefreshButton(String contentDescription, String iconName, int background, int iconColor, Runnable action) {
    IconButton button = new IconButton(this, iconName, iconColor);
    button.setContentDescription(contentDescription);
    button.setBackground(createBadgeDrawable(background, 12, 1, COLOR_DIVIDER));
    UiStyle.setRoundedRipple(button, 12);
    button.setOnClickListener(new RunnableClick(action, 1));
    return button;
  }

  public final LinearLayout createInfoCard(String label, String value, String hint) {
    final LinearLayout card = createColumn(Gravity.NO_GRAVITY);
    card.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16));
    card.setBackground(createBadgeDrawable(Color.WHITE, 17, 1, COLOR_DIVIDER));
    int mutedColor = COLOR_MUTED;
    card.addView(createLabel(label, 12, mutedColor, false));
    card.addView(createLabel(value, 24, COLOR_GREEN, true));
    card.addView(createLabel(hint, 11, mutedColor, false));
    return card;
  }

  // Copies the fresh balance and benefit fields into the selected member when the phone matches
  public final void mergeMemberInfo(JSONObject result) {
    // Merges only into the currently selected member and only when both phone values match. A null
    // on either side leaves currentMember untouched.
    if (currentMember == null || result == null || !currentMember.optString("phone").equals(result.optString("phone"))) return;
    try {
      String[] fields = {"balance", "points", "couponCount", "discount", "level", "paymentPinEnabled", "paymentPinConfigured"};
      // The bound of 7 matches the length of fields. Keys absent from result keep their old
      // values.
      for(int index = 0; index < 7; index++) {
        String field = fields[index];
        if (result.has(field)) {
          currentMember.put(field, result.get(field));
        }
      }
    } catch (JSONException ignored) {
    }
  }

  public final void addNavButton(LinearLayout parent, String key, String title, String moduleName) {
    // moduleName picks the button's icon, while key identifies the tab and is stored in
    // navButtons.
    Button button = createNavButton(title, moduleName, new ActionRunnable(this, key, 3));
    navButtons.put(key, button);
    parent.addView(button, new LinearLayout.LayoutParams(-1, dpToPx(58)));
  }

  public final LinearLayout buildStoreHeader() {
    LinearLayout entry = createColumn(Gravity.CENTER_VERTICAL);
    String trimmed = getStoreName().trim();
    // Takes the first code point, not the first char, so a character outside the BMP is not split.
    // A blank name falls back to "店".
    String label = trimmed.isEmpty() ? "店" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
    TextView avatar = createLabel(label, 42, Color.WHITE, true);
    avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(createBadgeDrawable(COLOR_GREEN, 28, 0, COLOR_GREEN));
    entry.addView(avatar, new LinearLayout.LayoutParams(dpToPx(88), dpToPx(88)));
    TextView title = createLabel(getStoreName(), 31, COLOR_TEXT, true);
    LinearLayout.LayoutParams titleParams = createFullWidthParams();
    setMarginsDp(titleParams, 0, 22, 0, 0);
    entry.addView(title, titleParams);
    TextView platform = createLabel("ANDROID NATIVE POS", 13, COLOR_WARNING, true);
    LinearLayout.LayoutParams platformParams = createFullWidthParams();
    setMarginsDp(platformParams, 0, 8, 0, 0);
    entry.addView(platform, platformParams);
    TextView hint = createLabel("商品、订单、库存和会员均为安卓本地界面\n所有成交由云端接口复核后落账", 15, COLOR_MUTED, false);
    LinearLayout.LayoutParams hintParams = createFullWidthParams();
    setMarginsDp(hintParams, 0, 18, 0, 0);
    entry.addView(hint, hintParams);
    return entry;
  }

  /**
   * Each call supersedes any earlier quote. expectedSeq is bumped and the cached checkoutQuote is
   * cleared before the cart state is checked. A closed activity or an empty cart still drops the
   * pending request.
   */
  public final void refreshPricing() {
    // This local shadows the active field. It also requires a bound device and an activity that is
    // not finishing or destroyed.
    boolean active = currentEmployee != null && deviceInfo != null && !isFinishing() && !isDestroyed();
    PollScheduler posPoller = pollScheduler;
    ArrayList items = cartItems;
    String query = active && !items.isEmpty() ? buildCheckoutRequest().toString() : null;
    if(!posPoller.destroyed) {
      ++posPoller.expectedSeq;
      posPoller.hostRef.activity.checkoutQuote = null;
      posPoller.cancelScheduled();
      if(query == null) posPoller.pendingPoll = null;
      else {
        // lastRequestAt counts every quote that is queued, including ones later merged away.
        ++posPoller.lastRequestAt;
        // A quote still waiting to be sent is replaced and counted as merged
        if(posPoller.pendingPoll != null) ++posPoller.lastSyncAt;
        // Debounced by 250 ms of uptime. Edits within that window replace this request instead of
        // sending one quote per change.
        posPoller.pendingPoll = new PollRequest(query, posPoller.requestSeq, posPoller.expectedSeq, 250L + SystemClock.uptimeMillis());
        posPoller.scheduleNext();
      }
    }
    // Nothing below runs unless the employee and device are present. The poller was still updated
    // above.
    if (!active) return;
    // With an empty cart no quote is requested. The coupon fields fall back to their defaults and
    // the sale view is redrawn locally.
    if (items.isEmpty()) { reductionAmount = 0; discountRate = 10; selectedCouponId = ""; couponMode = "auto"; renderSaleScreen(false); return; }
    if ("sale".equals(activeTab)) renderSaleScreen(false);
    setStatus("正在计算优惠…", COLOR_WARNING);
  }

  public final void reportDeviceDiagnostics(boolean force) {
    if (deviceInfo == null) {
      if (force) showToast("请先使用设备码绑定门店");
      return;
    }
    // Unforced reports are throttled to one per 300000 ms (5 minutes). busy2 blocks overlapping
    // posts even when forced.
    if (busy2 || !force && System.currentTimeMillis() - bootstrapSeq < 300000L) return;
    // The timestamp is taken before collection. A failed collection still holds off automatic
    // reports for the next 5 minutes.
    bootstrapSeq = System.currentTimeMillis();
    try {
      JSONObject body = PosHelper.buildDiagnosticsJson(this, peripheralManager);
      // busy2 is set only after diagnostics were collected. The catch below clears it so a later
      // attempt is not blocked.
      busy2 = true;
      apiClient.post("/api/pos/device/diagnostics", body, new ExecutorGate(this, force, 2));
    } catch (Exception diagnosticError) {
      busy2 = false;
      if (force) showToast("设备信息暂时无法采集，请重试");
    }
  }

  public final void addActionButton(LinearLayout parent, String title, Runnable action, boolean enabled) {
    Button button = createActionButton(title, false, action);
    button.setEnabled(enabled);
    // Disabled buttons are dimmed to 40% alpha as well as made unclickable.
    button.setAlpha(enabled ? 1f : 0.4f);
    button.setTextColor(COLOR_TEXT);
    button.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 8, 1, COLOR_DIVIDER));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(52));
    setMarginsDp(params, 0, 0, 0, 10);
    parent.addView(button, params);
  }

  /**
   * Bumping both requestSeq and expectedSeq marks any in-flight quote as stale. The local cash and
   * quote fields are reset only when pollScheduler is null, since the poller branch returns first.
   */
  public final void clearDraft() {
    PollScheduler posPoller = pollScheduler;
    if(posPoller != null) {
      ++posPoller.requestSeq;
      ++posPoller.expectedSeq;
      posPoller.pendingPoll = null;
      posPoller.cancelScheduled();
      posPoller.hostRef.activity.checkoutQuote = null;
      return;
    }
    targetAmount = null;
    checkoutQuote = null;
  }

  public final void resetAndRecalculate() {
    targetAmount = null;
    refreshPricing();
  }

  public final void addOrderTab(LinearLayout parent, String key, String label) {
    LinearLayout tabLayout = createColumn(Gravity.NO_GRAVITY);
    boolean selected = key.equals(productView);
    Button button = createSmallButton(label, false, new ActionRunnable(this, key, 10));
    button.setTag("pos-order-tab-" + key);
    button.setTextSize(15);
    // The selected tab gets primary text and a 3 dp primary underline. Others get muted text and a
    // 1 dp border-colored line.
    button.setTextColor(selected ? COLOR_TEXT : COLOR_MUTED);
    button.setBackgroundColor(Color.TRANSPARENT);
    tabLayout.addView(button, new LinearLayout.LayoutParams(-1, dpToPx(45)));
    View line = new View(this);
    line.setBackgroundColor(selected ? COLOR_TEXT : COLOR_DIVIDER);
    tabLayout.addView(line, new LinearLayout.LayoutParams(-1, dpToPx(selected ? 3 : 1)));
    parent.addView(tabLayout, new LinearLayout.LayoutParams(0, -1, 1));
  }

  public final String describeShelfLife(String productId, int days) {
    // Products with no chosen production date show "今天".
    return "保质期 " + days + " 天\n新增生产：" + stockDrafts.getOrDefault(productId, "今天") + " ▾";
  }

  public final void validateSyncResponse(JSONObject result) {
    StockSync stockSync = this.stockSync;
    // storeName must be non-empty and equal the response's merchantId. An empty local value always
    // fails.
    if(stockSync.storeName.isEmpty() || !stockSync.storeName.equals(result.optString("merchantId"))) throw new IllegalArgumentException("门店标识不一致，请重新登录");
    // Only protocol version 1 is accepted. A missing field reads as 0 and is rejected.
    if(result.optInt("protocolVersion") != 1) throw new IllegalArgumentException("同步协议版本不兼容");
  }

  public final LinearLayout createColumn(int gravity) {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(gravity);
    return layout;
  }

  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 809 is handled here. lastScanMode records which scan started it: member,
    // douyin or payment.
    if (requestCode != 809) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    String result = resultCode == RESULT_OK && data != null ? data.getStringExtra("result") : null;
    // A cancelled scan or missing data clears the scan target. A payment scan must then abort the
    // payment rather than just show a toast.
    if (result == null) {
      boolean paymentScan = "payment".equals(lastScanMode);
      lastScanMode = ""; paymentParams = null;
      if (paymentScan) cancelPayment();
      else showToast("已取消扫描");
    } else if ("member".equals(lastScanMode)) {
      // Each branch clears lastScanMode before acting, so a repeated result is not routed to the
      // same target twice.
      lastScanMode = "";
      SafeJsonObject body = new SafeJsonObject();
      body.putObject("code", result.trim());
      apiClient.request("POST", "/api/pos/member-code", body, newRequestCallback(new PosResponseHandler(this, 0), new PosResponseHandler(this, 10)));
    } else if ("douyin".equals(lastScanMode)) {
      lastScanMode = "";
      CouponVerifyPanel panel = couponPanel;
      // The code is submitted only into an open, idle panel that is ready to scan and has no
      // pending operations. Otherwise the scanned value is discarded.
      if(panel != null && panel.isDialogValid() && !panel.busy && panel.scanReady && panel.pendingOps.isEmpty()) { panel.codeInput.setText(result); panel.submitCode(); }
    } else if ("payment".equals(lastScanMode)) {
      lastScanMode = "";
      submitPaymentCode(scanChannel, result);
    }
  }

}
