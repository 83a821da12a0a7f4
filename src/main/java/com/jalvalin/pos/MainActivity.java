package com.jalvalin.pos;

import app.cache.ActionRequest;

import app.pos.ActionRunnable2;
import app.pos.ActivityTimerTask;
import app.pos.ApiClient;
import app.pos.AppUpdater;
import app.pos.ConsumerDispatcher;
import app.pos.CouponVerifyPanel;
import app.pos.DeferredAction;
import app.pos.DialogClickListener;
import app.pos.DialogShowListener3;
import app.pos.DispatchRunnable;
import app.pos.EncryptedPrefs;
import app.pos.FontDialogBuilder;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.IconButton;
import app.pos.ImageLoader;
import app.pos.FieldRegistry;
import app.pos.MainActionRunner;
import app.pos.MainScheduler;
import app.pos.MemberLoginDialog;
import app.pos.ModeChangeListener;
import app.pos.OrderCache;
import app.pos.OrderReportCache;
import app.pos.PaymentCallback2;
import app.pos.PollScheduler;
import app.pos.PosPeripheralManager;
import app.pos.ProductAnalysisStore;
import app.pos.ProductRow2;
import app.pos.ReceiptLine2;
import app.pos.ReceiptListAdapter;
import app.pos.ResidentMode;
import app.pos.SafeJsonObject;
import app.pos.SettingsLayout;
import app.pos.SoundChoiceStore;
import app.pos.SoundPlayer2;
import app.pos.StockEntryState;
import app.pos.StockSync;
import app.pos.SyncWindow;
import app.pos.UiStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import core.AlertThrottle;
import util.StateCodes;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final int COLOR_BACKGROUND = UiStyle.BACKGROUND;
    public static final int COLOR_TEXT = UiStyle.TEXT_PRIMARY;
    public static final int COLOR_MUTED = UiStyle.TEXT_SECONDARY;
    public static final int COLOR_GREEN = UiStyle.SUCCESS_GREEN;
    public static final int COLOR_SURFACE;
    public static final int COLOR_PALE_GREEN = Color.rgb(224, 231, 221);
    public static final int COLOR_GREEN_DARK = UiStyle.GREEN_DARK;
    public static final int pendingTextColor = UiStyle.DANGER_BROWN;
    public static final int scheduledTextColor = UiStyle.SUCCESS_GREEN;
    /**
     * COLOR_SURFACE, COLOR_WARNING, COLOR_ERROR and COLOR_DIVIDER are final and assigned exactly
     * once, in the static initializer below.
     */
    public static final int COLOR_WARNING;
    public static final int COLOR_ERROR;
    public static final int COLOR_DIVIDER;
    public MemberLoginDialog memberDialog;
    public boolean deliveryBusy;
    public ActionRunnable2 pendingAction;
    public TextView headerTitle;
    public boolean autoPrint;
    public TextView countdownLabel;
    public TextView changeLabel;
    public TextView memberLabel;
    public IconButton refreshButton;
    public Button checkoutButton;
    public boolean loading;
    public Button retryButton;
    public boolean refreshing;
    public JSONObject dashboardData;
    public AlertDialog confirmDialog;
    public long lastSyncAt;
    public RadioGroup modeGroup;
    public int selectedIndex;
    public JSONObject catalog;
    public int countdownSeconds;
    public JSONObject currentMember;
    public CouponVerifyPanel couponPanel;
    public boolean busy;
    public JSONObject currentEmployee;
    public boolean confirming;
    public JSONObject checkoutQuote;
    public SafeJsonObject requestParams;
    public ActionRequest actionRequest;
    public SettingsLayout settingsLayout;
    public TextView footerText;
    public LinearLayout listContainer;
    public boolean analysisRunning;
    public ScrollView contentScroll;
    public boolean autoAccept;
    /**
     * The volatile timestamps and sequence numbers make plain writes visible to other threads
     * without locking.
     */
    public volatile long lastHeartbeatAt;
    public boolean pendingRefresh;
    public LinearLayout filterBar;
    public volatile long lastPollAt;
    public View headerView;
    public FrameLayout contentFrame;
    public volatile long lastActionAt;
    public TextView bannerText;
    public ListView orderList;
    public volatile long lastRequestAt;
    public TextView amountText;
    public ReceiptListAdapter receiptAdapter;
    public JSONObject analysisData;
    public TextView countText;
    public JSONObject selectedOrder;
    public Button confirmButton;
    public DispatchRunnable dispatchTask;
    public ProgressBar progressBar;
    public EditText searchInput;
    public TextView hintText;
    public ApiClient apiClient;
    public Button actionButton;
    public FontManager fontManager;
    public boolean connectionLost;
    public PollScheduler pollScheduler;
    public ActivityTimerTask headerTask;
    public int currentPage;
    public long lastCartChangeAt;
    public TextView titleText;
    public int itemLimit;
    public LinearLayout cartContainer;
    public DeferredAction deferredAction;
    public JSONObject pendingPaymentIntent;
    public JSONObject deviceInfo;
    public LinearLayout menuContainer;
    public FieldRegistry inventorySync;
    public Dialog loadingDialog;
    public ActivityTimerTask cancelTask;
    public ImageLoader imageLoader;
    public AppUpdater appUpdater;
    public JSONObject analysisResult;
    public ActivityTimerTask deleteTask;
    public boolean finished;
    public ActivityTimerTask refreshTask;
    public boolean active;
    public LinearLayout headerLayout;
    public long lastPaymentPollAt;
    public boolean discountEnabled;
    public LinearLayout footerLayout;
    public ActivityTimerTask rechargeTask;
    public TextView statusText;
    public EncryptedPrefs encryptedPrefs;
    public boolean collectionPending;
    public LinearLayout rootColumn;
    public boolean requestInProgress;
    public boolean hasPendingChanges;
    public LinearLayout rootLayout;
    public boolean statusChecking;
    public boolean keypadEnabled;
    public LinearLayout contentLayout;
    public long paymentSessionSeq;
    public boolean ignoreRadioChanges;
    public FrameLayout overlayLayout;
    public AlertDialog deliveryDialog;
    public AlertDialog alertDialog;
    public JSONObject memberData;
    public AlertDialog balancePinDialog;
    public LinearLayout bannerLayout;
    public String deviceId;
    public String token;
    public volatile long feedSeq;
    public boolean savedBalanceOn;
    public volatile long bootstrapSeq;
    public volatile long analysisRequestSeq;
    public int gridWidth;
    public boolean budgetMode;
    public TextView countdownText;
    public int columnCount;
    public boolean analysisOnly;
    public PosPeripheralManager peripheralManager;
    public long rechargeExpiresAt;
    public boolean unbound;
    public SafeJsonObject paymentParams;
    public PaymentCallback2 paymentCallback;
    public final SyncWindow syncWindow = new SyncWindow();
    public String merchantId = "";
    public final ActivityTimerTask delayedRefresh = new ActivityTimerTask(this, 3);
    public String keyword = "";
    public String productView = "products";
    public final StockSync stockSync;
    public final OrderReportCache orderReportCache;
    public final ProductAnalysisStore productAnalysis;
    public final ProductAnalysisStore salesAnalysis;
    public final OrderCache orderCache;
    public final ExecutorService executor;
    public String productKeyword;
    public String selectedCategory;
    public String productSortKey;
    public String analysisKeyword;
    public int analysisDays;
    public String orderKeyword;
    public String orderStatusFilter;
    public String orderSourceFilter;
    public String feedCursor;
    public String couponCode;
    public String cashierName;
    public String paymentNote;
    public String printedOrderId;
    public String printNote;
    public final ArrayList historyOrders;
    public final HashMap responseCache;
    public final ExecutorService networkExecutor;
    public String reportStartDate;
    public String reportEndDate;
    public String reportChannel;
    public String reportSource;
    public int reportMaxDays;
    public int reportPage;
    public final ArrayList<ReceiptLine2> cartItems;
    public final LinkedHashMap navButtons;
    public final HashSet expandedIds;
    public final Handler mainHandler;
    public String activeTab;
    public String settingsSection;
    public final LinkedHashMap categoryLabels;
    public String categoryFilter;
    public String statusLabel;
    public String currentSkuId;
    public final HashMap stockBadgeViews;
    public final HashMap stockDrafts;
    public String stockKeyword;
    public final HashMap boxViews;
    public final HashMap itemViews;
    public String memberKeyword;
    public final HashMap couponCache;
    public final HashMap batchesBySku;
    public JSONObject selectedCoupon;
    public String paymentMethod;
    public String paymentAmountInput;
    public String cashReceivedInput;
    public double reductionAmount;
    public double discountRate;
    public boolean useMemberDiscount;
    public String balancePin;
    public String scanChannel;
    public String rechargeAmount;
    public String rechargeNote;
    public Double targetAmount;
    public String customerFilter;
    public String customerKeyword;
    public final LinkedHashMap settingsTabs;
    public final HashMap stockRows;
    public String activeOrderId;
    public String confirmingId;
    public int selectedPosition;
    public JSONArray pendingOrders;
    public final FreshnessWindow freshness;
    public final ActivityTimerTask pollTask;
    public String orderSyncStatus;
    public String recentOrdersHint;
    public String updateMessage;
    public long pendingRequestId;
    public final MainActionRunner paymentListener;
    public boolean paymentPending;
    public String clientRequestId;
    public String activeRechargeId;
    public String couponMode;
    public String selectedCouponId;
    public String cashierCode;
    public String lastScanMode;
    public long expiryRequestId;
    public long feedRequestId;
    public boolean feedLoading;
    public boolean feedRefreshBlocked;
    public String feedStartDate;
    public String feedEndDate;
    public String historyKeyword;
    public String historyStart;
    public String historyEnd;
    public String historyCursor;
    public boolean showingHistory;
    public boolean refreshPending;
    public boolean confirmed;
    public boolean isLoading;
    public boolean syncing;
    public boolean syncPending;
    public long currentSyncId;
    public volatile long syncGeneration;
    public volatile long listRequestSeq;
    public volatile long pageRequestSeq;
    public volatile long detailRequestSeq;
    public volatile long reportRequestSeq;
    public volatile long replenishmentRequestSeq;
    public volatile long sessionSeq;
    public String orderNote;
    public String cursorKey;
    public JSONObject settings;
    public JSONObject checkoutJson;
    public JSONObject cartJson;
    public JSONObject batchData;
    public boolean batchesDirty;
    public boolean inventoryReloadPending;
    public boolean expiryLoading;
    public boolean expiryReloadPending;
    public String shelfLifeError;
    public AlertDialog batchDialog;
    public LinearLayout batchContent;
    public AlertDialog confirmDialog3;
    public AlertDialog newOrderDialog;
    public AlertDialog orderDialog;
    public AlertDialog refundAlert;
    public boolean rechargeBusy;
    public boolean deliveryInboxLoaded;
    public boolean providerReady;
    public boolean deliveryAlertsEnabled;
    public final AlertThrottle deliveryAlertThrottle;
    public LinearLayout deliveryList;
    public SoundPlayer2 paymentSession;
    public SoundChoiceStore soundChoiceStore;
    public ActivityTimerTask alertTask;
    public boolean alertRinging;
    public boolean alertQueued;
    public long alertGeneration;
    public ActivityTimerTask highlightTask;
    public int highlightIndex;
    public boolean orderSyncReady;
    public boolean orderSyncRunning;
    public boolean orderAlertPending;
    public long orderSyncAt;
    public final HashMap productCache;
    public final HashMap stockCache;
    public boolean quoteStale;
    public Object collectionSession;
    public boolean collectionPaid;
    public boolean collectionChecking;
    public String collectionOrderId;
    public String collectionChannel;
    public LinearLayout focusHolder;
    public String paymentError;
    public String templateMessage;
    public boolean syncingTemplate;
    public boolean busy2;
    public boolean submitting;
    public boolean pricingExpanded;
    public int cartScrollY;
    public JSONObject renderedCatalog;
    public String renderedCategory;
    public String renderedKeyword;
    public LinearLayout contentLayout2;
    public FrameLayout rootLayout2;
    public LinearLayout reportContainer;
    public TextView detailLabel;
    public TextView summaryLabel;
    public TextView noteLabel;
    public Button actionButton2;
    public TextView confirmLabel;
    public long confirmGeneration;
    public DeferredAction confirmTimeout;
    public TextView fontStatusView;
    public TextView soundNameView;
    public TextView soundStatusView;
    public Button chooseSoundButton;
    public Button previewSoundButton;
    public RadioGroup ringCountGroup;
    public int singleRingId;
    public int tripleRingId;
    public boolean previewPlaying;
    public TextView pollIntervalStatusView;
    public TextView updateTitleView;
    public TextView updateStatusView;
    public TextView updateDetailView;
    public Button checkUpdateButton;
    public ProgressBar updateProgressBar;
    public TextView receiptTemplateStatusView;
    public Button syncReceiptTemplateButton;
    public boolean verifying;
    public String cacheKey;

    static {
        COLOR_SURFACE = Color.rgb(239, 231, 217);
        COLOR_WARNING = UiStyle.DANGER_BROWN;
        COLOR_ERROR = UiStyle.DANGER;
        COLOR_DIVIDER = UiStyle.DIVIDER;
    }

    public MainActivity() {
        new JSONArray();
        stockSync = new StockSync();
        orderReportCache = new OrderReportCache();
        productAnalysis = new ProductAnalysisStore();
        salesAnalysis = new ProductAnalysisStore();
        orderCache = new OrderCache();
        // Tasks on this executor run one at a time in submission order. It has no ordering
        // relative to networkExecutor.
        executor = Executors.newSingleThreadExecutor();
        productKeyword = "";
        selectedCategory = "";
        productSortKey = "quantity";
        analysisKeyword = "";
        analysisDays = 28;
        orderKeyword = "";
        orderStatusFilter = "all";
        orderSourceFilter = "all";
        feedCursor = "";
        couponCode = "";
        cashierName = "";
        paymentNote = "";
        printedOrderId = "";
        printNote = "";
        historyOrders = new ArrayList<>();
        responseCache = new HashMap<>();
        // A separate single-thread queue. Work here never waits behind tasks on executor, and the
        // reverse also holds.
        networkExecutor = Executors.newSingleThreadExecutor();
        reportStartDate = "";
        reportEndDate = "";
        reportChannel = "all";
        reportSource = "all";
        reportMaxDays = 31;
        reportPage = 1;
        cartItems = new ArrayList<>();
        navButtons = new LinkedHashMap<>();
        expandedIds = new HashSet<>();
        // Bound to the main looper, so anything posted here runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        activeTab = "sale";
        settingsSection = "general";
        categoryLabels = new LinkedHashMap<>();
        categoryFilter = "all";
        statusLabel = "";
        currentSkuId = "";
        stockBadgeViews = new HashMap<>();
        stockDrafts = new HashMap<>();
        stockKeyword = "";
        boxViews = new HashMap<>();
        itemViews = new HashMap<>();
        memberKeyword = "";
        couponCache = new HashMap<>();
        batchesBySku = new HashMap<>();
        selectedCoupon = null;
        paymentMethod = "scan";
        paymentAmountInput = "";
        cashReceivedInput = "";
        reductionAmount = 0.0;
        // 10.0 is the no-discount value that showDiscountDialog checks against.
        discountRate = 10.0;
        useMemberDiscount = true;
        balancePin = "";
        scanChannel = "auto";
        rechargeAmount = "";
        rechargeNote = "";
        targetAmount = null;
        customerFilter = "all";
        customerKeyword = "";
        settingsTabs = new LinkedHashMap<>();
        stockRows = new HashMap<>();
        activeOrderId = "";
        confirmingId = "";
        // -1 lies below every valid list position.
        selectedPosition = -1;
        pendingOrders = new JSONArray();
        FreshnessWindow window = new FreshnessWindow();
        // The duration is set to -1 before the window is published to the final field.
        window.durationMs = -1L;
        freshness = window;
        pollTask = new ActivityTimerTask(this, 5);
        orderSyncStatus = "来单同步：正在连接…";
        recentOrdersHint = "近期订单自动刷新";
        updateMessage = "";
        pendingRequestId = -1L;
        paymentListener = new MainActionRunner(this, 22);
        clientRequestId = "";
        activeRechargeId = "";
        couponMode = "auto";
        selectedCouponId = "";
        cashierCode = "";
        lastScanMode = "";
        feedStartDate = "";
        feedEndDate = "";
        historyKeyword = "";
        historyStart = "";
        historyEnd = "";
        historyCursor = "";
        orderNote = "";
        cursorKey = "";
        shelfLifeError = "";
        deliveryAlertsEnabled = true;
        deliveryAlertThrottle = new AlertThrottle();
        highlightIndex = -1;
        productCache = new HashMap<>();
        stockCache = new HashMap<>();
        collectionOrderId = "";
        collectionChannel = "";
        paymentError = "";
        templateMessage = "";
        cacheKey = "";
    }

    /**
     * Always two decimals with a '.' separator, so 8.5 becomes "8.50" and 12 becomes "12.00".
     */
    public static String formatMoney(double value) {
        return String.format(Locale.CHINA, "%.2f", value);
    }

    /**
     * Any code not listed, including an empty string, is labelled as cash. A null code throws
     * NullPointerException, because a switch on a null String does.
     */
    public static String paymentMethodLabel(String payment) {
        return switch (payment) {
            case "alipay" -> "支付宝";
            case "wechat" -> "微信";
            case "external_platform" -> "外卖平台";
            case "balance" -> "余额";
            case "qr" -> "收款码";
            case "auto" -> "微信 / 支付宝";
            case "bank" -> "银行卡";
            case "scan" -> "扫码支付";
            default -> "现金";
        };
    }

    /**
     * Drops everything up to the first comma, so both "data:...;base64,<payload>" and a bare
     * Base64 payload decode. A null input or bad Base64 throws, which is caught here and returns
     * null. BitmapFactory also returns null when the bytes are not an image.
     */
    public static Bitmap decodeDataUrlBitmap(String imageUrl) {
        try {
            String data = imageUrl;
            int comma = data.indexOf(',');
            if (comma >= 0) data = data.substring(comma + 1);
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * optString gives "" for a missing status. A missing status, like any unlisted one, falls to
     * the merchant self-delivery label. A null delivery object throws.
     */
    public static String deliveryStatusLabel(JSONObject delivery) {
        String status = delivery.optString("status");
        return switch (status) {
            case "quoted" -> "已报价待提交";
            case "accepted" -> "骑手已接单";
            case "dispatching", "dispatch_requested" -> "闪送下单中";
            case "dispatch_scheduled" -> "已安排定时派单";
            case "dispatched" -> "闪送已下单";
            case "delivering" -> "骑手配送中";
            case "delivered" -> "配送已完成";
            case "cancelled", "provider_refunded" -> "闪送已取消";
            case "cancel_requested", "cancel_pending", "cancel_unknown" -> "闪送取消待核对";
            case "failed", "quote_failed" -> "配送请求失败";
            case "dispatch_unknown" -> "闪送下单结果待核对";
            case "pending_confirmation" -> "待安排配送";
            case "fee_limit_exceeded" -> "运费超上限";
            case "queued", "quote_requested", "quoting" -> "闪送询价中";
            case "pending_configuration" -> "配送配置待处理";
            default -> "商家自配送";
        };
    }

    /**
     * Unknown statuses are shown as the raw code rather than a label.
     */
    public static String orderStatusLabel(String status) {
        return switch (status) {
            case "completed" -> "已完成";
            case "partial_refunded" -> "部分退款";
            case "refunded" -> "已退款";
            case "delivered" -> "配送完成";
            case "delivering" -> "开始配送";
            case "pending_delivery" -> "待配送";
            case "cancelled" -> "美团已取消";
            default -> status;
        };
    }

    /**
     * Null or empty text gives 0, not an error. Text that is not an ISO-8601 instant with a zone
     * throws DateTimeParseException, which is not caught here.
     */
    public static long parseIsoToMillis(String text) {
        if (text == null || text.isEmpty()) return 0L;
        return Instant.parse(text).toEpochMilli();
    }

    /**
     * With no pending payment intent, only the dialog is dismissed and nothing is sent. Otherwise
     * a cancel is posted for that intent's id. Both callbacks receive the same id.
     */
    public static void cancelPaymentIntent(MainActivity activity) {
        JSONObject pendingPayment = activity.pendingPaymentIntent;
        if (pendingPayment == null) activity.dismissPendingDialog();
        else {
            String intentId = pendingPayment.optString("id");
            // The id is URL-encoded so it stays a single path segment.
            activity.apiClient.request("POST", "/api/pos/payment-intents/" + urlEncode(activity.pendingPaymentIntent.optString("id")) + "/cancel", new SafeJsonObject(),
                    activity.newRequestCallback(new PaymentCallback2(activity, intentId, 1),
                            new PaymentCallback2(activity, intentId, 2)));
        }
    }

    /**
     * When resident mode is off, the task is not sent to the background. The user is routed to the
     * business settings section instead.
     */
    public static void handleBusinessBack(MainActivity activity) {
        if (!ResidentMode.isResidentEnabled(activity)) {
            activity.settingsSection = "business";
            activity.switchTab("settings");
            activity.showToast("请先开启营业常驻");
            return;
        }
        ResidentMode.startIfEnabled(activity);
        // Moves the whole task back without finishing the activity, so its state survives.
        activity.moveTaskToBack(true);
    }

    /**
     * Null is treated as "". Encoding is form-style UTF-8, so "a b/c" becomes "a+b%2Fc".
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Does nothing while the cart is empty or no checkout quote exists yet.
     */
    public static void showDiscountDialog(MainActivity activity) {
        if (activity.cartItems.isEmpty() || activity.checkoutQuote == null) return;
        LinearLayout form = activity.createColumn(0);
        form.setPadding(activity.dpToPx(24), activity.dpToPx(12), activity.dpToPx(24), activity.dpToPx(8));
        form.addView(activity.createLabel("系统优惠后应收 ¥".concat(formatMoney(activity.payableAmount())), 15, COLOR_GREEN, true));
        TextView discountLabel = activity.createLabel("打折", 14, COLOR_TEXT, true);
        LinearLayout.LayoutParams discountLabelParams = createFullWidthParams();
        activity.setMarginsDp(discountLabelParams, 0, 18, 0, 5);
        form.addView(discountLabel, discountLabelParams);
        EditText discountInput = activity.createInputField("例如 8.5 表示 8.5 折，留空不打折", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // A rate of 10 means full price (10 折), so the field is prefilled only for a real
        // discount. 8.5 means 85% of the total.
        double rate = activity.discountRate;
        if (rate < 10.0) discountInput.setText(String.valueOf(rate));
        form.addView(discountInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48)));
        TextView reduceLabel = activity.createLabel("减价", 14, COLOR_TEXT, true);
        LinearLayout.LayoutParams reduceLabelParams = createFullWidthParams();
        activity.setMarginsDp(reduceLabelParams, 0, 16, 0, 5);
        form.addView(reduceLabel, reduceLabelParams);
        RadioGroup modeGroup = new RadioGroup(activity);
        modeGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton reduceAmountButton = new RadioButton(activity);
        // Each radio button needs a distinct id, because RadioGroup.check() selects by id.
        reduceAmountButton.setId(View.generateViewId());
        reduceAmountButton.setText("减多少钱");
        RadioButton targetAmountButton = new RadioButton(activity);
        targetAmountButton.setId(View.generateViewId());
        targetAmountButton.setText("最终想收多少钱");
        modeGroup.addView(reduceAmountButton);
        modeGroup.addView(targetAmountButton);
        form.addView(modeGroup);
        EditText reduceInput = activity.createInputField("减去金额（元）", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(reduceInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48)));
        TextView reduceHint = activity.createLabel("先打折，再减价；留空表示不减价。", 12, COLOR_MUTED, false);
        LinearLayout.LayoutParams reduceHintParams = createFullWidthParams();
        activity.setMarginsDp(reduceHintParams, 0, 10, 0, 0);
        form.addView(reduceHint, reduceHintParams);
        // The listener is attached before check(). That way the initial check fires it, and the
        // form opens in the matching mode.
        modeGroup.setOnCheckedChangeListener(new ModeChangeListener(activity, targetAmountButton, discountInput, reduceInput, reduceHint));
        // Opens in target-amount mode only when a target amount is already set.
        modeGroup.check(activity.targetAmount == null ? reduceAmountButton.getId() : targetAmountButton.getId());
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);
        AlertDialog alert = new FontDialogBuilder(activity).setTitle("本单优惠")
                .setView(scrollView)
                .setNegativeButton("取消", null)
                .setNeutralButton("清除优惠", new DialogClickListener(activity, 5))
                .setPositiveButton("应用优惠", null)
                .create();
        alert.setOnShowListener(new ConsumerDispatcher(alert, reduceInput, discountInput, targetAmountButton, modeGroup, reduceHint, activity));
        alert.show();
    }

    public static void showSalesReportDialog(MainActivity activity) {
        LinearLayout form = activity.createColumn(0);
        form.setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), 0);
        EditText startDateInput = activity.createInputField("开始日期 yyyy-MM-dd", InputType.TYPE_CLASS_DATETIME);
        EditText endDateInput = activity.createInputField("结束日期 yyyy-MM-dd", InputType.TYPE_CLASS_DATETIME);
        // Prefills the last used range; both fields are empty the first time.
        startDateInput.setText(activity.reportStartDate);
        endDateInput.setText(activity.reportEndDate);
        form.addView(startDateInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(50)));
        LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(50));
        activity.setMarginsDp(endParams, 0, 8, 0, 0);
        form.addView(endDateInput, endParams);
        AlertDialog dialog = new FontDialogBuilder(activity)
                .setTitle("销售报表日期 · 最多 31 天")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("同步", null)
                .create();
        dialog.setOnShowListener(new DialogShowListener3(0, dialog, startDateInput, endDateInput, activity));
        dialog.show();
    }

    public static void showMemberSwitchDialog(MainActivity activity) {
        // Switching member is refused while isBusy() is true, so a collection in progress keeps
        // its member.
        if (activity.isBusy()) activity.showToast("请先核对本次收款结果，再切换会员");
        else {
            Dialog dialog = activity.memberDialog;
            // Only one member dialog at a time. A new one is built only when none exists or the
            // previous one is no longer showing.
            if (dialog == null || !dialog.isShowing()) {
                activity.memberDialog = new MemberLoginDialog(activity, new MainScheduler(activity));
                activity.memberDialog.show();
            }
        }
    }

    /**
     * Refreshes one stock badge from its sync state. Tags without a badge, or a null status, are
     * ignored.
     */
    public static void updateSyncStatus(MainActivity self, String tag, StockEntryState status) {
        TextView badgeView = (TextView) self.stockBadgeViews.get(tag);
        if (badgeView == null || status == null) return;
        ProductRow2 rowView = (ProductRow2) self.stockRows.get(tag);
        int color = COLOR_WARNING;
        // While the row's stock input has focus, the badge shows the editing hint and ignores the
        // status. Incoming sync results therefore never overwrite what is being typed.
        if (rowView != null && rowView.stockInput.hasFocus()) {
            badgeView.setText("编辑中\n离开输入框后保存");
            badgeView.setTextColor(color);
            badgeView.setContentDescription("编辑中，离开输入框后保存");
            badgeView.setClickable(false);
            return;
        }
        int state = status.status;
        String label;
        // State codes run from 1 to 5; the label is picked by their position.
        switch (StateCodes.ordinal(state)) {
            // A badge tag other than Boolean.TRUE, including null, shows the item as disabled.
            // Otherwise a quantity above zero shows it as sellable.
            case 0 -> label = "已同步\n" + (!Boolean.TRUE.equals(badgeView.getTag()) ? "已停用"
                    : status.quantity > 0 ? "可售" : "禁止销售");
            case 1 -> label = "离开输入框后保存";
            case 2 -> label = "请输入完整数量\n未保存";
            case 3 -> label = "正在同步…";
            default -> label = "未同步\n点击重试";
        }
        badgeView.setText(label);
        // States 5 and 3 are shown in the error colour, state 1 in green, and every other state in
        // the warning colour.
        if (state == 5 || state == 3) {
            color = COLOR_ERROR;
        } else if (state == 1) {
            color = COLOR_GREEN;
        }
        badgeView.setTextColor(color);
        String message = status.message;
        // The status message is appended after a colon only when non-empty, so screen readers hear
        // the label alone otherwise.
        badgeView.setContentDescription(label + (message != null && !message.isEmpty() ? "：" + message : ""));
        // The badge accepts taps only when the status says a retry is possible.
        badgeView.setClickable(status.actionable);
    }

    /**
     * Stops the font-theme poll (ActivityTimerTask 6). scheduleSync posts a new one only while
     * rechargeTask is null, so the field is cleared as well.
     */
    public final void cancelTimer() {
        ActivityTimerTask task = rechargeTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        rechargeTask = null;
    }

    /**
     * Stops the 30 s inventory-expiry recheck (ActivityTimerTask 2). onResume posts a new one only
     * while deleteTask is null, so the field is cleared as well.
     */
    public final void cancelRetryTask() {
        ActivityTimerTask task = deleteTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        deleteTask = null;
    }

    /**
     * Publishes whether the cashier screen is in front and lets a running resident service redraw
     * its overlay.
     */
    public final void updateResidentService(boolean foreground) {
        ResidentMode.residentActive = foreground;
        PosResidentService service = PosResidentService.instance;
        if (service != null) {
            service.refreshOverlay();
        }
    }

    /**
     * Enables or dims the sale screen's checkout button, found by its "pos-checkout" tag. Without
     * a shown sale screen nothing changes; the next render sets the button again.
     */
    public final void setPaymentEnabled(boolean enabled) {
        View button = contentFrame == null ? null : contentFrame.findViewWithTag("pos-checkout");
        if (button != null) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1 : 0.45f);
        }
    }

    /**
     * Scrolls the settings detail view to its end, so a status line added last is visible.
     */
    public final void scrollToBottom() {
        ScrollView view = contentScroll;
        if (view != null) {
            view.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Shows the saved new-order check interval (5, 15 or 30 s) under the interval options.
     */
    public final void refreshPollIntervalStatus() {
        TextView view = pollIntervalStatusView;
        if (view != null) {
            view.setText("当前提醒间隔：" + getOrderAlertInterval() / 1000 + " 秒");
        }
    }

    /**
     * Errors are rethrown as they are. Unchecked exceptions are returned unchanged and checked
     * ones wrapped, so "throw rethrowUnchecked(t)" needs no throws clause.
     */
    public static RuntimeException rethrowUnchecked(Throwable error) {
        if (error instanceof Error) {
            throw (Error) error;
        }
        return error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
    }
}
