package com.jalvalin.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import app.cache.ActionRequest;
import app.callback.ExecutorGate;
import app.pos.ActionRunnable2;
import app.pos.ActionRunnable;
import app.pos.ActionTask2;
import app.pos.ActivityActionTask;
import app.pos.ActivityTimerTask;
import app.pos.AdaptiveGridLayout;
import app.pos.AmountMapper;
import app.pos.AnalysisCallback;
import app.pos.ApiClient;
import app.pos.AppUpdater;
import app.pos.CallbackGuard;
import app.pos.CancelListener;
import app.pos.CatalogCallback;
import app.pos.CatalogSaveTask;
import app.pos.CheckedChangeHandler;
import app.pos.CheckoutStatusMessages;
import app.pos.ChoiceDialogListener;
import app.pos.ConsumerDispatcher;
import app.pos.CouponVerifyPanel;
import app.pos.DailyBarChartView;
import app.pos.DateFormats;
import app.pos.DeferredAction;
import app.pos.DeliveryPlanClickListener;
import app.pos.DialogClickHandler;
import app.pos.DialogClickListener;
import app.pos.DialogDismissListener;
import app.pos.DialogShowListener3;
import app.pos.DialogShowListener;
import app.pos.DiskImageCache;
import app.pos.DismissClearListener;
import app.pos.DismissTask2;
import app.pos.DismissTask;
import app.pos.DispatchRunnable;
import app.pos.DispatchTask;
import app.pos.EmptyTask;
import app.pos.EncryptedPrefs;
import app.pos.FieldRegistry;
import app.pos.FilteredResponseCallback;
import app.pos.FontDialogBuilder;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.HistoryOrderHandler;
import app.pos.IconButton;
import app.pos.IconDrawable;
import app.pos.ImageLoader;
import app.pos.InputTextWatcher;
import app.pos.ItemInfoClickListener;
import app.pos.ItemSpec;
import app.pos.ListScrollListener;
import app.pos.MainAction;
import app.pos.MainActionRunner;
import app.pos.MainActionTask;
import app.pos.MainScheduler;
import app.pos.MapCache;
import app.pos.MaxHeightScrollView;
import app.pos.MemberClickListener;
import app.pos.MemberLoginDialog;
import app.pos.ModeChangeListener;
import app.pos.NotificationSounds;
import app.pos.OrderApi;
import app.pos.OrderCache;
import app.pos.OrderRecord2;
import app.pos.OrderRecord;
import app.pos.OrderReportCache;
import app.pos.OrderSyncCallback2;
import app.pos.OrderSyncCallback;
import app.pos.OrderSyncErrorHandler;
import app.pos.PaymentCallback2;
import app.pos.PaymentCallback;
import app.pos.PaymentQrDialog;
import app.pos.PixelMask;
import app.pos.PollRequest;
import app.pos.PollScheduler;
import app.pos.PosPeripheralManager;
import app.pos.PosResponseHandler;
import app.pos.PosTaskRunnable;
import app.pos.ProductAnalysisStore;
import app.pos.ProductEntry;
import app.pos.ProductRow2;
import app.pos.ProductRow;
import app.pos.QuantityStepTask;
import app.pos.ReceiptLine2;
import app.pos.ReceiptListAdapter;
import app.pos.ReceiptTemplateRequest;
import app.pos.RefundDialog;
import app.pos.RequestCallback;
import app.pos.ResidentMode;
import app.pos.ResidentStatus;
import app.pos.ResidentStatusView;
import app.pos.ResponseCallback2;
import app.pos.ResponseCallback;
import app.pos.ResponsiveGrid;
import app.pos.ResultCallback;
import app.pos.ReverseDateComparator;
import app.pos.RunnableClick;
import app.pos.SafeJsonObject;
import app.pos.SalesAnalysisCallback;
import app.pos.ScanTask;
import app.pos.ScrollHeightLayout;
import app.pos.ScrollRestoreListener;
import app.pos.SettingsLayout;
import app.pos.SkuOptionClickListener;
import app.pos.SortComparator;
import app.pos.SortedItems;
import app.pos.SoundChoiceStore;
import app.pos.SoundPlayer2;
import app.pos.SoundPlayer;
import app.pos.StatusListener;
import app.pos.StockEntryState;
import app.pos.StockSync;
import app.pos.SwitchMapper;
import app.pos.SyncWindow;
import app.pos.TaskRegistry;
import app.pos.UiStyle;
import app.pos.data.PosHelper;
import common.StatusLabel;
import core.AlertThrottle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import support.CacheAction;
import util.PaymentCodes;
import util.StateCodes;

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
    public boolean catalogApplied;
    public TextView orderSyncLabel;
    public TextView changeLabel;
    public TextView memberLabel;
    public IconButton refreshButton;
    public Button checkoutButton;
    public boolean loading;
    public Button retryButton;
    public boolean categoriesExpanded;
    public JSONObject dashboardData;
    public AlertDialog confirmDialog;
    public long loadingSyncGeneration;
    public RadioGroup modeGroup;
    public int advicePage;
    public JSONObject catalog;
    public int countdownSeconds;
    public JSONObject currentMember;
    public CouponVerifyPanel couponPanel;
    public boolean busy;
    public JSONObject currentEmployee;
    public boolean confirming;
    public JSONObject checkoutQuote;
    public SafeJsonObject rechargeRequest;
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
    public volatile long catalogSyncGeneration;
    public boolean pendingRefresh;
    public LinearLayout filterBar;
    public volatile long orderDetailGeneration;
    public View updateDot;
    public FrameLayout contentFrame;
    public volatile long replenishmentRequestSeq;
    public TextView bannerText;
    public ListView inventoryList;
    public volatile long sessionGeneration;
    public TextView amountText;
    public ReceiptListAdapter inventoryAdapter;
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
    public ActivityTimerTask memberCountdownTask;
    public int currentPage;
    public long templateSyncSeq;
    public TextView titleText;
    public int summaryScrollY;
    public LinearLayout shelfFilterBar;
    public DeferredAction deferredAction;
    public JSONObject pendingPaymentIntent;
    public JSONObject deviceInfo;
    public LinearLayout menuContainer;
    public FieldRegistry inventorySync;
    public Dialog loadingDialog;
    public ActivityTimerTask paymentPollTask;
    public ImageLoader imageLoader;
    public AppUpdater appUpdater;
    public JSONObject analysisResult;
    public ActivityTimerTask expiryRecheckTask;
    public boolean finished;
    public ActivityTimerTask refreshTask;
    public boolean active;
    public LinearLayout headerLayout;
    public long reportFeedSeq;
    public boolean statusPollInFlight;
    public LinearLayout footerLayout;
    public ActivityTimerTask fontThemeTask;
    public TextView statusText;
    public EncryptedPrefs encryptedPrefs;
    public boolean collectionPending;
    public LinearLayout rootColumn;
    public boolean requestInProgress;
    public boolean hasPendingChanges;
    public LinearLayout rootLayout;
    public boolean statusChecking;
    public boolean inventorySaving;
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
    public volatile long lastDiagnosticsAt;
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
    public String expirySyncError;
    public String couponCode;
    public String cashierName;
    public String paymentNote;
    public String printedOrderId;
    public String printNote;
    public final ArrayList<OrderRecord> historyOrders;
    public final HashMap responseCache;
    public final ExecutorService networkExecutor;
    public String reportStartDate;
    public String reportEndDate;
    public String reportChannel;
    public String reportSource;
    public int reportMaxDays;
    public int reportPresetDays;
    public final ArrayList<ReceiptLine2> cartItems;
    public final LinkedHashMap navButtons;
    public final HashSet expandedIds;
    public final Handler mainHandler;
    public String activeTab;
    public String settingsSection;
    public final LinkedHashMap<String, Button> categoryLabels;
    public String categoryFilter;
    public String statusLabel;
    public String currentSkuId;
    public final HashMap stockBadgeViews;
    public final HashMap stockDrafts;
    public String stockKeyword;
    public final HashMap boxViews;
    public final HashMap itemViews;
    public String memberKeyword;
    public final HashMap shelfLifeButtons;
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
    public long handledInboxRevision;
    public final MainActionRunner residentStatusListener;
    public boolean paymentPending;
    public String clientRequestId;
    public String activeRechargeId;
    public String couponMode;
    public String selectedCouponId;
    public String cashierCode;
    public String lastScanMode;
    public long expiryRequestId;
    public long feedRequestId;
    public String feedStartDate;
    public String feedEndDate;
    public String historyKeyword;
    public String historyStart;
    public String historyEnd;
    public String historyCursor;
    public boolean showingHistory;
    public boolean confirmed;
    public boolean catalogResyncPending;
    public boolean syncPending;
    public volatile long listRequestSeq;
    public volatile long pageRequestSeq;
    public volatile long detailRequestSeq;
    public String analysisEndDate;
    public String analysisStartDate;
    public JSONObject settings;
    public JSONObject currentFontTheme;
    public JSONObject shelvesCatalog;
    public JSONObject batchData;
    public boolean expiryLoading;
    public boolean expiryReloadPending;
    public AlertDialog batchDialog;
    public LinearLayout batchContent;
    public AlertDialog historyQueryDialog;
    public AlertDialog newOrderDialog;
    public AlertDialog refundAlert;
    public boolean rechargeBusy;
    public boolean deliveryInboxLoaded;
    public boolean providerReady;
    public boolean deliveryAlertsEnabled;
    public final AlertThrottle deliveryAlertThrottle;
    public LinearLayout deliveryList;
    public SoundPlayer2 alertSoundPlayer;
    public SoundChoiceStore soundChoiceStore;
    public ActivityTimerTask alertTask;
    public boolean alertRinging;
    public boolean alertQueued;
    public long alertGeneration;
    public ActivityTimerTask highlightTask;
    public int highlightIndex;
    public boolean orderSyncRunning;
    public boolean orderAlertPending;
    public long orderSyncAt;
    public final HashMap productCache;
    public final HashMap stockCache;
    public boolean quoteStale;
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
    public LinearLayout inventoryLayout;
    public FrameLayout cartPanelFrame;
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
    public String lastSoundMessage;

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
        expirySyncError = "";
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
        reportPresetDays = 1;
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
        shelfLifeButtons = new HashMap<>();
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
        // -1 means no member countdown runs, so the member bar shows none.
        countdownSeconds = -1;
        pendingOrders = new JSONArray();
        FreshnessWindow window = new FreshnessWindow();
        // The duration is set to -1 before the window is published to the final field.
        window.durationMs = -1L;
        freshness = window;
        pollTask = new ActivityTimerTask(this, 5);
        orderSyncStatus = "来单同步：正在连接…";
        recentOrdersHint = "近期订单自动刷新";
        updateMessage = "";
        handledInboxRevision = -1L;
        residentStatusListener = new MainActionRunner(this, 22);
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
        analysisEndDate = "";
        analysisStartDate = "";
        deliveryAlertsEnabled = true;
        deliveryAlertThrottle = new AlertThrottle();
        highlightIndex = -1;
        productCache = new HashMap<>();
        stockCache = new HashMap<>();
        paymentError = "";
        templateMessage = "";
        lastSoundMessage = "";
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
     * Stops the font-theme poll (ActivityTimerTask 6). scheduleFontThemePoll posts a new one only while
     * fontThemeTask is null, so the field is cleared as well.
     */
    public final void cancelFontThemeTask() {
        ActivityTimerTask task = fontThemeTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        fontThemeTask = null;
    }

    /**
     * Stops the 30 s inventory-expiry recheck (ActivityTimerTask 2). onResume posts a new one only
     * while expiryRecheckTask is null, so the field is cleared as well.
     */
    public final void cancelExpiryRecheck() {
        ActivityTimerTask task = expiryRecheckTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        expiryRecheckTask = null;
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


  public final void refreshAlertSoundPanel() {
    if (soundChoiceStore != null && !isDestroyed()) {
      SoundPlayer2 player = alertSoundPlayer;
      // Preview mode ends as soon as the player is no longer playing, so the preview button falls
      // back to its idle label.
      boolean playing = player != null && player.active;
      if (!playing) {
        previewPlaying = false;
      }
      TextView soundLabel = soundNameView;
      String empty = "";
      if (soundLabel != null) {
        String note = soundChoiceStore.loadError;
        String playerStatus;
        if (player == null) {
          playerStatus = "";
        } else {
          playerStatus = player.message;
        }
        StringBuilder builder = new StringBuilder("\u5f53\u524d\uff1a");
        String soundKey = soundChoiceStore.soundChoice;
        // SOUND_LABELS is indexed in parallel with SOUND_IDS, so the two lists must stay in the same order.
        int index = NotificationSounds.SOUND_IDS.indexOf(NotificationSounds.sanitize(soundKey));
        soundLabel.setText(builder.append(NotificationSounds.SOUND_LABELS.get(index)).append(" \u00b7 ")
            .append(soundChoiceStore.repeatCount == 3 ? "\u8fde\u54cd 3 \u58f0" : "\u54cd 1 \u58f0")
            .append(note.isEmpty() ? "" : "\n".concat(note)).append(playerStatus.isEmpty() ? "" : "\n".concat(playerStatus))
            .toString());
      }
      TextView volumeLabel = soundStatusView;
      if (volumeLabel != null) {
        StringBuilder builder = new StringBuilder("\u4f7f\u7528\u7cfb\u7edf\u591a\u5a92\u4f53\u901a\u9053\uff0c\u5e94\u7528\u5185\u97f3\u91cf 100%\u3002");
        String volumeText;
        try {
          AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          if (audioManager != null) {
            volumeText = "\u7cfb\u7edf\u591a\u5a92\u4f53\u97f3\u91cf\uff1a" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                + " / " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + (audioManager.isStreamMute(AudioManager.STREAM_MUSIC) ? "\uff0c\u5df2\u9759\u97f3" : empty)
                + "\uff08\u4ec5\u8bfb\u53d6\uff0c\u4fdd\u6301\u4e0d\u53d8\uff09";
          } else {
            volumeText = "\u7cfb\u7edf\u591a\u5a92\u4f53\u97f3\u91cf\u6682\u4e0d\u53ef\u8bfb\u53d6\uff1b\u5e73\u677f\u7cfb\u7edf\u97f3\u91cf\u4fdd\u6301\u4e0d\u53d8\u3002";
          }
        } catch (RuntimeException exception) {
          volumeText = "\u7cfb\u7edf\u591a\u5a92\u4f53\u97f3\u91cf\u6682\u4e0d\u53ef\u8bfb\u53d6\uff1b\u5e73\u677f\u7cfb\u7edf\u97f3\u91cf\u4fdd\u6301\u4e0d\u53d8\u3002";
        }
        volumeLabel.setText(builder.append(volumeText).toString());
      }
      View chooseButton = chooseSoundButton;
      if (chooseButton != null) {
        // All sound controls stay disabled while there is no sound-choice file.
        chooseButton.setEnabled(soundChoiceStore.soundFile != null);
        TextView chooseLabel = chooseSoundButton;
        String soundKey = soundChoiceStore.soundChoice;
        int index = NotificationSounds.SOUND_IDS.indexOf(NotificationSounds.sanitize(soundKey));
        chooseLabel.setText("\u9009\u62e9\u63d0\u793a\u97f3\uff1a" + NotificationSounds.SOUND_LABELS.get(index));
      }
      View previewButton = previewSoundButton;
      if (previewButton != null) {
        previewButton.setEnabled(soundChoiceStore.soundFile != null);
        previewSoundButton.setText(previewPlaying && playing ? "\u505c\u6b62\u8bd5\u542c" : "\u8bd5\u542c\u6765\u5355\u63d0\u793a\u97f3");
      }
      RadioGroup group = ringCountGroup;
      if (group != null) {
        // Suppress the change listener while the checked state is set programmatically.
        ignoreRadioChanges = true;
        // Any repeat count other than 3 is shown as a single ring.
        group.check(soundChoiceStore.repeatCount == 3 ? tripleRingId : singleRingId);
        for (int i = 0; i < ringCountGroup.getChildCount(); i++) {
          ringCountGroup.getChildAt(i).setEnabled(soundChoiceStore.soundFile != null);
        }
        ignoreRadioChanges = false;
      }
    }
  }

  public final void openScanner(String mode) {
    Intent intent = new Intent(this, ScannerActivity.class);
    intent.putExtra("mode", mode);
    // The scan result comes back to onActivityResult under request code 809.
    startActivityForResult(intent, 809);
  }

  public final void updateOrdersHeader() {
    // The header is written only on the orders tab and never while history results are shown.
    if (orderSyncLabel != null && "orders".equals(activeTab) && !showingHistory) {
      orderSyncLabel.setText(recentOrdersHint + " \u00b7 " + orderSyncStatus);
    }
  }

  public final void refreshBadges() {
    for (Map.Entry entry : (Set<Map.Entry>) boxViews.entrySet()) {
      MapCache registry = stockSync.cache;
      String key = (String) entry.getKey();
      ProductEntry state = (ProductEntry) registry.entries.get(key);
      if (state != null && state.enabled) {
        TextView badge = (TextView) entry.getValue();
        JSONObject[] snapshots = state.productAndSku;
        // Each visible state must carry at least two snapshots.
        JSONObject first = snapshots[0];
        JSONObject second = snapshots[1];
        String tagKey = (String) entry.getKey();
        // A badge with no registered tags is bound with an empty tag list.
        bindBatchInfo(badge, first, second, (List) batchesBySku.getOrDefault(tagKey, Collections.emptyList()));
        continue;
      }
      ((TextView) entry.getValue()).setVisibility(View.GONE);
    }
  }

  public final void stopOrderAlert() {
    ActivityTimerTask task = this.alertTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    // removeCallbacks only drops a queued run. The generation bump below covers alert callbacks
    // already in flight.
    this.alertTask = null;
    // Invalidates any alert callbacks that are still in flight.
    alertGeneration += 1L;
    alertRinging = false;
    alertQueued = false;
  }

  public final boolean isUrgent(JSONObject order) {
    boolean needsResponse = order.optBoolean("needsResponse");
    long dueAt = parseIsoToMillis(order.optString("responseDueAt"));
    boolean urgent = order.optBoolean("urgent");
    // The current time comes from freshness, fed with elapsedRealtime. That value counts from
    // boot and is unaffected by changes to the device's wall clock.
    long now = freshness.effectiveTime(SystemClock.elapsedRealtime());
    // The urgent flag alone is enough. Otherwise the order must need a response, have a due time
    // above 0, and the current time must have reached it: dueAt 1000 and now 1000 counts as
    // urgent.
    return urgent || needsResponse && dueAt > 0L && now >= dueAt;
  }

  public final void refreshTemplatePanel() {
    View syncButton = syncReceiptTemplateButton;
    if (syncButton != null) {
      syncButton.setEnabled(!syncingTemplate);
      syncReceiptTemplateButton.setText(syncingTemplate ? "\u6b63\u5728\u540c\u6b65\u2026" : "\u540c\u6b65\u5c0f\u7968\u6a21\u677f");
    }
    if (receiptTemplateStatusView == null) {
      return;
    }
    JSONObject config = catalog;
    JSONObject template = null;
    JSONObject store;
    if (config == null) {
      store = null;
    } else {
      store = config.optJSONObject("store");
    }
    if (store != null) {
      template = store.optJSONObject("receiptTemplate");
    }
    long revision;
    if (template == null) {
      revision = 0L;
    } else {
      revision = template.optLong("revision", 0L);
    }
    // A missing template or a revision of 0 or below shows the default headline.
    String headline = revision > 0L ? "\u5f53\u524d\u5c0f\u7968\u6a21\u677f\uff1a\u7b2c " + revision + " \u7248"
        : "\u5f53\u524d\u5c0f\u7968\u6a21\u677f\uff1a\u9ed8\u8ba4\u7528\u8bed";
    receiptTemplateStatusView.setText(new StringBuilder().append(headline)
        .append(syncingTemplate ? "\n\u6b63\u5728\u83b7\u53d6\u5f53\u524d\u95e8\u5e97\u7684\u6700\u65b0\u6a21\u677f\u2026"
            : templateMessage.isEmpty() ? "\n\u540e\u53f0\u4fee\u6539\u540e\uff0c\u8bf7\u70b9\u51fb\u540c\u6b65\u3002"
            : "\n" + templateMessage).toString());
  }

  public final void cancelMemberCountdown() {
    ActivityTimerTask task = this.memberCountdownTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    this.memberCountdownTask = null;
  }

  public final double payableAmount() {
    JSONObject quote = checkoutQuote;
    // Without a server quote, sum the cart lines locally and round to cents.
    return quote == null ? Math.round(cartItems.stream().mapToDouble(new AmountMapper(0)).sum() * 100.0) / 100.0
        : quote.optDouble("payable");
  }

  public final void loginMember() {
    JSONObject currentMember = this.currentMember;
    // Without a member, no login request is sent.
    if (currentMember == null) {
      return;
    }
    String phone = currentMember.optString("phone");
    String requestKey = buildCacheKey();
    long requestId = sessionGeneration;
    ApiClient client = this.apiClient;
    SafeJsonObject body = new SafeJsonObject();
    body.put("phone", phone);
    // The request id and key are captured as they stood when the request was sent, and handed to
    // the success callback.
    client.request("POST", "/api/pos/members/login", body,
        newRequestCallback(new FilteredResponseCallback(this, requestId, requestKey, phone, 1), new PaymentCallback2(this, phone, 4)));
  }

  public final void cancelHighlight() {
    ActivityTimerTask task = highlightTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    highlightTask = null;
    // -1 marks that no item is highlighted.
    highlightIndex = -1;
  }

  public final int dpToPx(int value) {
    // Converts dp to pixels with rounding. At density 2.0, 12 becomes 24; at density 1.5, 11 gives
    // 16.5, which rounds to 17.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final void refreshUpdatePanel() {
    // Nothing is touched once the activity is destroyed or when no updater exists.
    if (this.appUpdater != null && !isDestroyed()) {
      boolean hasUpdate = this.appUpdater.savedUpdate != null;
      View banner = updateDot;
      if (banner != null) {
        banner.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
      }
      TextView title = updateTitleView;
      if (title == null) {
        return;
      }
      String empty = "";
      String titleText;
      if (hasUpdate) {
        StringBuilder builder = new StringBuilder("\u25cf \u53d1\u73b0\u65b0\u7248\u672c ");
        JSONObject release = this.appUpdater.savedUpdate;
        titleText = builder.append((release == null ? ""
            : release.optString("versionName", String.valueOf(release.optInt("versionCode")))).replace("-native", ""))
            .toString();
      } else {
        titleText = "\u6536\u94f6 App \u66f4\u65b0";
      }
      title.setText(titleText);
      updateTitleView.setTextColor(hasUpdate ? COLOR_ERROR : COLOR_TEXT);
      TextView statusView = updateStatusView;
      AppUpdater current = this.appUpdater;
      String prefix;
      if (current.savedUpdate != null) {
        StringBuilder builder = new StringBuilder("\u65b0\u7248\u672c ");
        JSONObject release = current.savedUpdate;
        prefix = builder.append(release == null ? ""
            : release.optString("versionName", String.valueOf(release.optInt("versionCode")))).append(" \u00b7 ")
            .toString();
      } else {
        prefix = "";
      }
      int state = current.status;
      String status;
      // The active states 3, 4 and 5 are checked before a downloaded package, so ongoing work
      // takes precedence in the status text.
      if (state == 3) {
        status = prefix + "\u6b63\u5728\u68c0\u67e5\u670d\u52a1\u5668\u7248\u672c";
      } else if (state == 4) {
        status = new StringBuilder().append(prefix)
            .append(current.progress >= 0 ? "\u6b63\u5728\u4e0b\u8f7d " + current.progress + "%" : "\u6b63\u5728\u4e0b\u8f7d")
            .append("\uff0c\u53ef\u7ee7\u7eed\u6536\u94f6").toString();
      } else if (state == 5) {
        status = prefix + "\u6b63\u5728\u6821\u9a8c\u5b89\u88c5\u5305\uff0c\u53ef\u7ee7\u7eed\u6536\u94f6";
      } else if (current.apkFile != null) {
        String installMessage = current.installBlockReason.get();
        status = new StringBuilder().append(prefix)
            .append(installMessage.isEmpty()
                ? "\u5b89\u88c5\u5305\u5df2\u51c6\u5907\u597d\uff0c\u70b9\u51fb\u5b89\u88c5\u66f4\u65b0"
                : "\u66f4\u65b0\u5df2\u4e0b\u8f7d\uff1b".concat(installMessage)).toString();
      } else {
        // Error state 8 takes precedence over an available release. Otherwise state 7 or the
        // default hint applies.
        status = state == 8 ? prefix + current.statusMessage + "\uff0c\u8bf7\u91cd\u8bd5"
            : current.savedUpdate != null
            ? prefix
            + "\u53ef\u66f4\u65b0\uff1b\u5b89\u88c5\u524d\u4f1a\u4fdd\u5b58\u5e76\u6821\u9a8c\u5b89\u88c5\u5305"
            : state == 7 ? "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c"
            : "\u81ea\u52a8\u68c0\u67e5\u65b0\u7248\u672c\uff0c\u53d1\u73b0\u66f4\u65b0\u540e\u4f1a\u663e\u793a\u7ea2\u70b9";
      }
      statusView.setText(status);
      TextView notesView = updateDetailView;
      JSONObject notesRelease = this.appUpdater.savedUpdate;
      notesView.setText(notesRelease != null
          ? notesRelease.optString("releaseNotes", "\u672c\u7248\u672c\u5305\u542b\u7a33\u5b9a\u6027\u6539\u8fdb\u3002")
          : empty);
      TextView shownNotes = updateDetailView;
      // The notes view is hidden whenever its text ends up empty.
      shownNotes.setVisibility(shownNotes.length() > 0 ? View.VISIBLE : View.GONE);
      TextView buttonLabel = checkUpdateButton;
      AppUpdater forButton = this.appUpdater;
      int buttonState = forButton.status;
      // The button label follows the same priority as the status text: active states, then a
      // downloaded package, then error, then availability.
      buttonLabel.setText(buttonState == 3 ? "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0"
          : buttonState == 4
          ? forButton.progress >= 0 ? "\u6b63\u5728\u4e0b\u8f7d " + forButton.progress + "%" : "\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0"
          : buttonState == 5 ? "\u6b63\u5728\u6821\u9a8c\u5b89\u88c5\u5305"
          : forButton.apkFile != null ? "\u5b89\u88c5\u66f4\u65b0"
          : buttonState == 8 ? forButton.savedUpdate != null ? "\u91cd\u8bd5\u4e0b\u8f7d" : "\u91cd\u8bd5\u68c0\u67e5"
          : forButton.savedUpdate != null ? "\u4e0b\u8f7d\u5e76\u5b89\u88c5\u66f4\u65b0" : "\u68c0\u67e5\u66f4\u65b0");
      View actionButton = checkUpdateButton;
      AppUpdater forEnabled = this.appUpdater;
      // The button is usable only while the updater is neither checking nor downloading.
      actionButton.setEnabled(!forEnabled.checking && forEnabled.connection == null);
      int progressState = this.appUpdater.status;
      boolean working = progressState == 4 || progressState == 5 || progressState == 3;
      updateProgressBar.setVisibility(working ? View.VISIBLE : View.GONE);
      // The bar is determinate only while downloading with a known percentage; a negative progress
      // means unknown.
      updateProgressBar.setIndeterminate(progressState != 4 || this.appUpdater.progress < 0);
      int progress = this.appUpdater.progress;
      if (progress >= 0) {
        updateProgressBar.setProgress(progress);
      }
    }
  }

  public final void closeDeliveryDialog() {
    // The listener and ticker are detached before the dialog and list are released. After that,
    // renderDeliveryList finds no list and does nothing.
    ResidentMode.listeners.remove(residentStatusListener);
    Handler mainHandler = this.mainHandler;
    mainHandler.removeCallbacks(pollTask);
    Dialog dialog = this.deliveryDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
    this.deliveryDialog = null;
    deliveryList = null;
    ActivityTimerTask task = refreshTask;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    refreshTask = null;
  }

  public final EditText createInputField(String hint, int inputType) {
    EditText input = new EditText(this);
    input.setHint(hint);
    input.setHintTextColor(COLOR_MUTED);
    input.setTextColor(COLOR_TEXT);
    input.setTextSize(13.0F);
    input.setSingleLine(true);
    input.setInputType(inputType);
    input.setPadding(dpToPx(12), 0, dpToPx(12), 0);
    input.setBackground(createBadgeDrawable(-1, 11, 1, COLOR_DIVIDER));
    FontManager.applyTypeface(input);
    return input;
  }

  public final void stopAlertPreview() {
    // previewPlaying is cleared before the player call, so the next panel refresh shows the idle
    // preview label.
    previewPlaying = false;
    SoundPlayer2 player = alertSoundPlayer;
    if (player != null) {
      player.stopWithMessage("");
    }
  }

  public final String getStoreName() {
    JSONObject config = catalog;
    if (config == null) {
      return "\u661f\u6cb3\u6536\u94f6";
    }
    JSONObject miniapp = config.optJSONObject("miniapp");
    JSONObject store = catalog.optJSONObject("store");
    String name;
    if (miniapp == null) {
      name = "";
    } else {
      name = miniapp.optString("shopName");
    }
    // Name order: mini-program shop name, then store name, then a generic fallback title.
    if (name.isEmpty() && store != null) {
      name = store.optString("name");
    }
    return name.isEmpty() ? "\u95e8\u5e97\u6536\u94f6" : name;
  }

  public final TextView createChip(String text) {
    TextView chip = createLabel(text, 16, COLOR_MUTED, false);
    chip.setGravity(Gravity.CENTER);
    chip.setBackground(createBadgeDrawable(-1, 18, 1, COLOR_DIVIDER));
    return chip;
  }

  public final void renderDeliveryList() {
    LinearLayout list = deliveryList;
    if (list == null) {
      return;
    }
    // The list is rebuilt from scratch on every call. The notice line is always first, and null
    // entries in pendingOrders are skipped.
    list.removeAllViews();
    deliveryList.addView(createLabel("10 \u5206\u949f\u5185\u672a\u5b89\u6392\u5c06\u5f3a\u63d0\u9192\uff1b\u6253\u5f00\u8ba2\u5355\u6216\u6253\u5370\u5c0f\u7968\u4e0d\u4f1a\u7b97\u4f5c\u5df2\u5b89\u6392\u3002",
        13, COLOR_MUTED, false));
    // When nothing is pending, only the all-clear line follows the notice.
    if (pendingOrders.length() == 0) {
      deliveryList.addView(createLabel("\u6240\u6709\u914d\u9001\u5355\u5df2\u5b89\u6392\uff0c\u6682\u65e0\u5f85\u5904\u7406\u8ba2\u5355\u3002",
          16, COLOR_GREEN, true));
    }
    for (int i = 0; i < pendingOrders.length(); i++) {
      JSONObject order = pendingOrders.optJSONObject(i);
      if (order != null) {
        LinearLayout target = deliveryList;
        LinearLayout card = buildOrderCard(order);
        LinearLayout.LayoutParams params = createFullWidthParams();
        setMarginsDp(params, 0, 12, 0, 0);
        target.addView(card, params);
      }
    }
  }

  public final void submitPaymentCode(String provider, String authCode) {
    // Ignored while a submission is in flight or a payment is still pending, so a second scan
    // cannot start a second charge.
    if (!paymentPending && pendingPaymentIntent == null) {
      if (!PaymentCodes.isValidAuthCode(authCode)) {
        showToast("\u4e0d\u662f\u6709\u6548\u7684\u5fae\u4fe1\u6216\u652f\u4ed8\u5b9d\u4ed8\u6b3e\u7801\uff0c\u8bf7\u91cd\u626b");
        // An invalid code sends nothing; the scanner reopens for the same provider.
        startCustomerScanPayment(provider);
        return;
      }
      SafeJsonObject body = this.paymentParams;
      if (body == null) {
        // Without a kept body, a fresh request is built. If that also fails, the method returns
        // before the submitting flag is set.
        body = buildCollectionRequest("");
      }
      if (body == null) {
        return;
      }
      body.put("provider", provider);
      body.put("flow", "customer_scan");
      body.put("authCode", authCode);
      // The flag is set and the kept body dropped before the request goes out. Scans arriving
      // before the callback are then ignored, and the body is never reused for a later payment.
      paymentPending = true;
      paymentError = "";
      this.paymentParams = null;
      showCollectionConfirming("\u5df2\u8bc6\u522b\u4ed8\u6b3e\u7801\uff0c\u6b63\u5728\u786e\u8ba4\u6536\u6b3e");
      apiClient.request("POST", "/api/pos/payment-intents", body,
          newRequestCallback(new PaymentCallback(this, body, 3), new PaymentCallback(this, body, 4)));
    }
  }


    /**
     * Rebuilds the whole order tab. showingHistory switches between history-query mode and the
     * auto-refreshed recent list, and changes the header, status line and paging controls.
     */
    public final void renderOrderPanel() {
        contentFrame.removeAllViews();
        ViewGroup group = createColumn(0);
        LinearLayout listHeader = new LinearLayout(this);
        listHeader.setOrientation(LinearLayout.HORIZONTAL);
        listHeader.setGravity(Gravity.CENTER_VERTICAL);
        String queryRange = this.showingHistory
                ? historyStart + " 至 " + historyEnd + " · 历史查询"
                : feedStartDate + " 至 " + feedEndDate + " · 最新 200 笔以内";
        listHeader.addView(createLabel(queryRange, 13, COLOR_MUTED, false),
                new LinearLayout.LayoutParams(0, dpToPx(42), 1.0F));
        Button syncBtn = createActionButton("同步近期", false, new MainActionRunner(this, 14));
        LinearLayout.LayoutParams syncParams = new LinearLayout.LayoutParams(dpToPx(110), dpToPx(48));
        listHeader.addView(syncBtn, syncParams);
        Button historyBtn = createActionButton("查历史订单", false, new MainActionRunner(this, 27));
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(dpToPx(130), dpToPx(48));
        setMarginsDp(historyParams, 8, 0, 0, 0);
        listHeader.addView(historyBtn, historyParams);
        group.addView(listHeader);
        ViewGroup filterHeader = new LinearLayout(this);
        TextView searchField = createInputField("在已同步摘要中查找订单号、流水号", 1);
        searchField.setSingleLine(true);
        searchField.setText(orderKeyword);
        filterHeader.addView(searchField, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0F));
        Button statusFilterBtn = createSmallButton("状态：".concat("all".equals(orderStatusFilter) ? "全部" : orderStatusLabel(orderStatusFilter)),
                false, new MainActionRunner(this, 28));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dpToPx(145), dpToPx(48));
        setMarginsDp(statusParams, 8, 0, 0, 0);
        filterHeader.addView(statusFilterBtn, statusParams);
        Button platformFilterBtn = createSmallButton("来源：".concat(!"all".equals(orderSourceFilter) ? PosHelper.resolvePlatform(orderSourceFilter, "").title : "全部"),
                false, new MainActionRunner(this, 29));
        LinearLayout.LayoutParams platformFilterParams = new LinearLayout.LayoutParams(dpToPx(145), dpToPx(48));
        setMarginsDp(platformFilterParams, 8, 0, 0, 0);
        filterHeader.addView(platformFilterBtn, platformFilterParams);
        group.addView(filterHeader);
        TextView filterHint = createLabel("筛选在本机完成；未匹配到摘要时，可查询历史。展开、重打和退款前实时读取订单详情。", 11, COLOR_MUTED, false);
        LinearLayout.LayoutParams filterHintParams = createFullWidthParams();
        setMarginsDp(filterHintParams, 0, 6, 0, 8);
        group.addView(filterHint, filterHintParams);
        orderSyncLabel = createLabel(this.showingHistory
                ? "历史查询结果；点击同步近期可恢复自动刷新。"
                : recentOrdersHint + " · " + orderSyncStatus, 11, COLOR_MUTED, false);
        LinearLayout.LayoutParams countdownLp = createFullWidthParams();
        setMarginsDp(countdownLp, 0, 0, 0, 8);
        group.addView(orderSyncLabel, countdownLp);
        ScrollView scrollView = new ScrollView(this);
        listContainer = createColumn(0);
        renderOrders();
        scrollView.addView(listContainer);
        group.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // More history pages are offered only while the server returned a cursor and fewer than
        // 1000 summaries are held. At 1000 the cap notice below replaces the button.
        if (this.showingHistory && !historyCursor.isEmpty() && historyOrders.size() < 1000) {
            Button nextPageBtn = createActionButton("读取下一页历史摘要", false, new MainActionTask(this, 0));
            group.addView(nextPageBtn, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        }
        if (this.showingHistory && historyOrders.size() >= 1000) {
            group.addView(createLabel("本次最多展示 1000 笔，请缩短日期或指定订单号继续查询。", 12, COLOR_MUTED, false));
        }
        contentFrame.addView(group, new LinearLayout.LayoutParams(-1, -1));
        // The watcher is attached after setText, so restoring the saved search text does not fire
        // it.
        searchField.addTextChangedListener(new InputTextWatcher(this, 0));
    }

    /**
     * Gravity 16 centres text vertically and style 1 is bold. The size is in sp, the default unit
     * of setTextSize.
     */
    public final TextView createLabel(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setIncludeFontPadding(false);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        FontManager.applyTypeface(view);
        return view;
    }

    /** Returns {product, sku} for an enabled SKU, or null when none matches. */
    public final JSONObject[] findEnabledSku(String skuId) {
        ReceiptListAdapter index = inventoryAdapter;
        if (index != null) {
            ProductRow row = (ProductRow) index.indexById.get(skuId);
            if (row != null) {
                JSONObject product = row.productJson;
                if (product.optBoolean("enabled", true)) {
                    JSONObject sku = row.skuJson;
                    if (sku.optBoolean("enabled", true)) {
                        return new JSONObject[]{product, sku};
                    }
                }
            }
        }
        JSONObject catalogJson = catalog;
        JSONArray products;
        if (catalogJson == null) {
            products = null;
        } else {
            products = catalogJson.optJSONArray("inventoryProducts");
        }
        if (products == null) {
            JSONObject fallback = catalog;
            if (fallback != null) {
                products = fallback.optJSONArray("products");
            }
        }
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optBoolean("enabled", true)) {
                JSONArray skus = product.optJSONArray("skus");
                for (int j = 0; skus != null && j < skus.length(); j++) {
                    JSONObject sku = skus.optJSONObject(j);
                    // The first enabled product and SKU pair with a matching id wins, so duplicate
                    // ids resolve by catalog order.
                    if (sku != null && sku.optBoolean("enabled", true) && skuId.equals(sku.optString("id"))) {
                        return new JSONObject[]{product, sku};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Draws only when the products-report view is active and a report has been loaded. Otherwise
     * the current content stays.
     */
    public final void renderProductsReport() {
        if ("products-report".equals(activeTab) && analysisData != null) {
            contentFrame.removeAllViews();
            ViewGroup group = createColumn(0);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(createLabel(analysisStartDate + " 至 " + analysisEndDate
                    + " · 商品销售/退款流水发生日期", 13, COLOR_TEXT, true),
                    new LinearLayout.LayoutParams(0, dpToPx(42), 1.0F));
            Button syncBtn = createSmallButton("同步最新", false, new MainActionTask(this, 21));
            header.addView(syncBtn, new LinearLayout.LayoutParams(dpToPx(105), dpToPx(48)));
            group.addView(header);
            ViewGroup rangeRow = new LinearLayout(this);
            int[] dayOptions = {7, 28, 90, 365};
            for (int i = 0; i < 4; i++) {
                int days = dayOptions[i];
                // The range button matching analysisDays is drawn as selected.
                Button rangeBtn = createSmallButton("近 " + days + " 天", days == analysisDays, new MainAction(this, days, 2));
                LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(dpToPx(115), dpToPx(48));
                setMarginsDp(rangeParams, 0, 0, 8, 0);
                rangeRow.addView(rangeBtn, rangeParams);
            }
            group.addView(rangeRow);
            TextView hint = createLabel("平板计算销量、金额与库存覆盖提示；退款在发生日期计入。库存覆盖按窗口日均净销量估算，建议执行前核对实物库存。",
                    11, COLOR_MUTED, false);
            LinearLayout.LayoutParams hintParams = createFullWidthParams();
            setMarginsDp(hintParams, 0, 8, 0, 8);
            group.addView(hint, hintParams);
            ViewGroup searchRow = new LinearLayout(this);
            TextView searchField = createInputField("查找商品或规格", 1);
            searchField.setSingleLine(true);
            searchField.setText(analysisKeyword);
            searchRow.addView(searchField, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0F));
            String sortLabel;
            // productSortKey must be non-null for this switch. Any unrecognised value is labelled as
            // sorting by net quantity.
            switch (productSortKey) {
                case "amount":
                    sortLabel = "净销售额";
                    break;
                case "slow":
                    sortLabel = "滞销关注";
                    break;
                case "cover":
                    sortLabel = "库存覆盖";
                    break;
                default:
                    sortLabel = "净销量";
                    break;
            }
            Button sortBtn = createSmallButton("排序：" + sortLabel, false, new MainActionTask(this, 3));
            LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(dpToPx(165), dpToPx(48));
            setMarginsDp(sortParams, 8, 0, 0, 0);
            searchRow.addView(sortBtn, sortParams);
            group.addView(searchRow);
            ScrollView scrollView = new ScrollView(this);
            // reportContainer is assigned before renderProductsReportList, which returns without
            // drawing while it is null.
            reportContainer = createColumn(0);
            renderProductsReportList();
            scrollView.addView(reportContainer);
            group.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            ProductAnalysisStore store = productAnalysis;
            TextView footer = createLabel("统计资料仅保留在当前员工会话内。已同步 "
                    + store.snapshot().salesRows.size() + " 条 SKU / 日摘要 · " + DateFormats.formatMinute(store.snapshot().syncedAt),
                    11, COLOR_MUTED, false);
            LinearLayout.LayoutParams footerParams = createFullWidthParams();
            setMarginsDp(footerParams, 0, 6, 0, 0);
            group.addView(footer, footerParams);
            contentFrame.addView(group, new LinearLayout.LayoutParams(-1, -1));
            // The watcher is attached after setText, so restoring analysisKeyword does not trigger a
            // re-filter while the view is being built.
            searchField.addTextChangedListener(new InputTextWatcher(this, 2));
        }
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public final void onBatchesLoaded() {
        // The loading flag is cleared and the per-SKU map is rebuilt from scratch. No batch from an
        // earlier load survives, and a null batchData leaves the map empty.
        expiryLoading = false;
        HashMap batches = batchesBySku;
        batches.clear();
        JSONObject data = batchData;
        JSONArray array;
        if (data == null) {
            array = null;
        } else {
            array = filterByInventory(data.optJSONArray("batches"));
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject batch = array.optJSONObject(i);
            if (batch != null) {
                ((List) batches.computeIfAbsent(batch.optString("skuId"), new SwitchMapper(2)))
                        .add(new ItemSpec(batch.optString("skuId"), batch.optString("expiresOn"),
                        batch.optString("status"), batch.optInt("remainingQuantity")));
            }
        }
        refreshBadges();
        // The batch dialog is only redrawn while it is showing.
        Dialog dialog = this.batchDialog;
        if (dialog != null && dialog.isShowing()) {
            renderShelfLifeBatches();
        }
        if (expiryReloadPending) {
            // The pending flag is cleared before reloading, so each queued request triggers exactly
            // one expiry reload.
            expiryReloadPending = false;
            loadInventoryExpiry(false);
        }
    }

    /**
     * Redraws only the list part of the report: totals, the chart, filtered and sorted metric
     * cards, and pager buttons. The header and search row are left untouched.
     */
    public final void renderProductsReportList() {
        if (this.reportContainer != null && "products-report".equals(activeTab) && analysisData != null) {
            this.reportContainer.removeAllViews();
            ArrayList<JSONObject> matches = new ArrayList<>();
            JSONArray metrics = analysisData.optJSONArray("metrics");
            String totalText = "窗口合计 · 净销量 "
                    + String.format(Locale.CHINA, "%.2f", Double.valueOf(analysisData.optDouble("netQuantity")))
                    + " 件 · 净销售额 ¥" + formatCents(analysisData.optLong("netCents"));
            TextView totalView = createLabel(totalText, 14, COLOR_TEXT, true);
            LinearLayout.LayoutParams totalParams = createFullWidthParams();
            setMarginsDp(totalParams, 0, 10, 0, 6);
            this.reportContainer.addView(totalView, totalParams);
            JSONObject byDate = analysisData.optJSONObject("byDate");
            TreeMap<String, Long> daily = new TreeMap<>();
            if (byDate != null) {
                Iterator<String> iterator = byDate.keys();
                while (iterator.hasNext()) {
                    String date = iterator.next();
                    daily.put(date, byDate.optLong(date));
                }
            }
            LinkedHashMap<String, Long> totals = new LinkedHashMap<>();
            // More than a month of days is grouped by month
            boolean monthly = daily.size() > 31;
            for (Map.Entry<String, Long> entry : daily.entrySet()) {
                String key;
                if (monthly) {
                    // In monthly mode every day folds into the first of its month, so yyyy-MM-15
                    // and yyyy-MM-28 both add to yyyy-MM-01. A key shorter than seven characters
                    // would throw here.
                    key = entry.getKey().substring(0, 7) + "-01";
                } else {
                    key = entry.getKey();
                }
                long sum = totals.getOrDefault(key, 0L);
                totals.put(key, entry.getValue() + sum);
            }
            String chartTitle = (monthly ? "按月" : "每日").concat("净销售额 · 元 · 窗口合计");
            this.reportContainer.addView(createLabel(chartTitle, 12, COLOR_MUTED, false));
            View chart = new DailyBarChartView(this, totals);
            chart.setContentDescription((monthly ? "按月" : "每日").concat("商品净销售额柱状图"));
            this.reportContainer.addView(chart, new LinearLayout.LayoutParams(-1, dpToPx(145)));
            // The query is trimmed and lowercased with Locale.ROOT to match the lowercased
            // "productName skuName" text. An empty query matches every metric.
            String query = analysisKeyword.trim().toLowerCase(Locale.ROOT);
            for (int i = 0; metrics != null && i < metrics.length(); i++) {
                JSONObject metric = metrics.optJSONObject(i);
                if (metric != null && (metric.optString("productName") + " " + metric.optString("skuName"))
                        .toLowerCase(Locale.ROOT).contains(query)) {
                    matches.add(metric);
                }
            }
            matches.sort(new SortComparator(0, this));
            if (matches.isEmpty()) {
                this.reportContainer.addView(createChip("所选范围没有匹配的商品资料"));
            }
            // Page count is the ceiling of matches / 200 with a minimum of one, so 450 matches
            // give (450 + 199) / 200 = 3 pages and no matches still give one empty page. The
            // stored page is then clamped so a narrower search or range cannot leave it past the
            // end and make subList throw.
            int pageCount = Math.max(1, (matches.size() + 199) / 200);
            currentPage = Math.min(currentPage, pageCount - 1);
            this.reportContainer.addView(createLabel("匹配 " + matches.size() + " 项 · 第 " + (currentPage + 1) + " / " + pageCount
                    + " 页 · 每页最多 200 项", 11, COLOR_MUTED, false));
            // Row numbers continue across pages: the counter starts at currentPage * 200 and is
            // incremented before use, so page 2 starts at 201.
            int rowNumber = currentPage * 200;
            for (JSONObject metric : matches.subList(rowNumber, Math.min(matches.size(), rowNumber + 200))) {
                LinearLayout card = createColumn(0);
                card.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
                card.setBackground(createBadgeDrawable(-1, 14, 1, COLOR_DIVIDER));
                rowNumber++;
                card.addView(createLabel(rowNumber + "  " + metric.optString("productName") + " · "
                        + metric.optString("skuName"), 15, COLOR_TEXT, true));
                boolean historical = metric.optBoolean("historicalSku");
                String coverText;
                // A missing or JSON-null daysCover means there is no usable net sales rate, so it
                // shows a message instead of a number.
                if (!metric.isNull("daysCover") && metric.has("daysCover")) {
                    coverText = "约 " + String.format(Locale.CHINA, "%.1f", Double.valueOf(metric.optDouble("daysCover")))
                            + " 天";
                } else {
                    coverText = "暂无有效净销量";
                }
                String stockText = historical ? "历史规格，无当前库存资料"
                        : "当前库存 " + metric.optDouble("currentStock")
                        + " · 库存覆盖 " + coverText;
                card.addView(createLabel("净销量 " + metric.optDouble("netQuantity")
                        + " 件 · 净销售额 ¥" + formatCents(metric.optLong("netCents")) + " · "
                        + stockText, 12, COLOR_MUTED, false));
                // The slow-moving warning is only for current SKUs that have stock on hand and
                // zero or negative net quantity in the window. Historical SKUs have no stock
                // figure to compare.
                if (!historical && metric.optDouble("currentStock") > 0.0 && metric.optDouble("netQuantity") <= 0.0) {
                    card.addView(createLabel("所选窗口无有效净销量，建议关注滞销与库存周转。",
                            11, COLOR_ERROR, true));
                }
                LinearLayout.LayoutParams cardParams = createFullWidthParams();
                setMarginsDp(cardParams, 0, 8, 0, 0);
                this.reportContainer.addView(card, cardParams);
            }
            ViewGroup pager = new LinearLayout(this);
            if (currentPage > 0) {
                Button prevBtn = createActionButton("上一页", false, new MainActionTask(this, 18));
                LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                setMarginsDp(prevParams, 0, 8, 8, 0);
                pager.addView(prevBtn, prevParams);
            }
            if (currentPage + 1 < pageCount) {
                Button nextBtn = createActionButton("下一页", false, new MainActionTask(this, 19));
                LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                setMarginsDp(nextParams, 0, 8, 0, 0);
                pager.addView(nextBtn, nextParams);
            }
            this.reportContainer.addView(pager);
        }
    }


  public final void buildMainLayout() {
    scheduleRefresh();
    // The timer task is created once and reused on later rebuilds. It starts only while the
    // activity is active and an employee is signed in.
    if (active && currentEmployee != null && expiryRecheckTask == null) {
      expiryRecheckTask = new ActivityTimerTask(this, 2);
      mainHandler.post(expiryRecheckTask);
    }
    scheduleFontThemePoll();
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
    updateDot = new View(this);
    updateDot.setBackground(createBadgeDrawable(Color.rgb(221, 66, 57), 6, 0, COLOR_ERROR));
    FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dpToPx(9), dpToPx(9), Gravity.TOP | Gravity.END);
    dotParams.setMargins(0, dpToPx(7), dpToPx(13), 0);
    settingsCell.addView(updateDot, dotParams);
    settingsCell.setContentDescription("设置与应用更新");
    side.addView(settingsCell, new LinearLayout.LayoutParams(-1, dpToPx(58)));
    // Must run after updateDot exists, since the update dot is that view.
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
      imageStats.put("memoryHits", imageLoader.hits.get()).put("diskHits", imageLoader.diskCache.hits.get())
          .put("downloads", imageLoader.diskCache.misses.get())
          .put("revalidations", imageLoader.diskCache.revalidations.get())
          .put("downloadedBytes", imageLoader.diskCache.downloadedBytes.get())
          .put("diskBytes", imageLoader.diskCache.currentSize)
          .put("maxDiskBytes", imageLoader.diskCache.maxBytes).put("memoryMaxBytes", imageLoader.memoryBudget);
    } catch (Exception ignored) {
    }
    PollScheduler posPoller = pollScheduler;
    long quotesSent = posPoller.quotesSent, quotesMerged = posPoller.quotesMerged;
    File cacheFile = actionRequest.cacheFile;
    // A missing snapshot file is shown as 0 MB instead of failing.
    long cacheBytes = cacheFile.isFile() ? cacheFile.length() : 0;
    view.setText("本次启动：图片内存命中 " + imageStats.optLong("memoryHits") + " 次，本机磁盘命中 " + imageStats.optLong("diskHits") + " 次，下载 " + imageStats.optLong("downloads") + " 次（" + formatMegabytes(imageStats.optLong("downloadedBytes")) + " MB）\n" + "本机图片缓存 " + formatMegabytes(imageStats.optLong("diskBytes")) + " MB；报价请求已发送 " + quotesSent + " 次，已合并 " + quotesMerged + " 次连续修改。\n" + "本机商品索引 " + stockSync.cache.entries.size() + " 个规格，加密快照 " + formatMegabytes(cacheBytes) + " MB；完整资料 " + stockSync.fullSyncCount + " 次，库存增量 " + stockSync.inventoryDeltaCount + " 次 / " + stockSync.inventoryRowCount + " 行，本机恢复 " + stockSync.restoreCount + " 次。\n" + "报表内存明细 " + orderReportCache.orders.size() + " 笔。统计仅用于观察请求量，不代表云账单节省比例。");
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
        // quotesQueued counts every quote that is queued, including ones later merged away.
        ++posPoller.quotesQueued;
        // A quote still waiting to be sent is replaced and counted as merged
        if(posPoller.pendingPoll != null) ++posPoller.quotesMerged;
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
    if (busy2 || !force && System.currentTimeMillis() - lastDiagnosticsAt < 300000L) return;
    // The timestamp is taken before collection. A failed collection still holds off automatic
    // reports for the next 5 minutes.
    lastDiagnosticsAt = System.currentTimeMillis();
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
    if(stockSync.merchantId.isEmpty() || !stockSync.merchantId.equals(result.optString("merchantId"))) throw new IllegalArgumentException("门店标识不一致，请重新登录");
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


    public final void requestReplenishment() {
        FieldRegistry li = inventorySync;
        // The replenishment advice is blocked while inventory has unsynced changes. In that case
        // the inventory tab is shown instead.
        if (li == null || !li.hasUnsynced()) {
            loadSkuSales(true, false);
        } else {
            hideKeyboard();
            switchTab("inventory");
            showToast("\u8bf7\u5148\u5b8c\u6210\u5e93\u5b58\u540c\u6b65\uff0c\u518d\u751f\u6210\u8865\u8d27\u5efa\u8bae\u3002");
        }
    }

    public final void showOrderFilterDialog(boolean byStatus) {
        // A LinkedHashSet drops duplicates and keeps first-seen order, so the options follow the
        // order of the orders.
        Set options = new LinkedHashSet();
        if (this.showingHistory) {
            Iterator it = this.historyOrders.iterator();
            while (it.hasNext()) {
                OrderRecord order = (OrderRecord) it.next();
                // An empty channel falls back to source, the same rule as the cached branch below.
                options.add(byStatus ? order.status : (!order.sourcePlatform.isEmpty() ? order.sourcePlatform : order.channel));
            }
        } else {
            SortedItems cache = this.orderCache.snapshot();
            Set cached;
            if (byStatus) {
                Set statuses = new LinkedHashSet();
                for (OrderRecord order : (List<OrderRecord>) cache.items) {
                    statuses.add(order.status);
                }
                cached = Collections.unmodifiableSet(statuses);
            } else {
                Set channels = new LinkedHashSet();
                for (OrderRecord order : (List<OrderRecord>) cache.items) {
                    String source = order.sourcePlatform;
                    if (source.isEmpty()) {
                        source = order.channel;
                    }
                    channels.add(source);
                }
                cached = Collections.unmodifiableSet(channels);
            }
            options.addAll(cached);
        }
        ArrayList values = new ArrayList();
        // "all" sits at index 0 so the display labels and the value list passed to the listener
        // line up index for index.
        values.add("all");
        values.addAll(options);
        CharSequence[] labels = new CharSequence[values.size()];
        for (int i = 0; i < values.size(); i++) {
            labels[i] = i == 0 ? "\u5168\u90e8" : (byStatus ? orderStatusLabel((String) values.get(i)) : PosHelper.resolvePlatform((String) values.get(i), "").title);
        }
        new FontDialogBuilder(this).setTitle(byStatus ? "\u7b5b\u9009\u8ba2\u5355\u72b6\u6001" : "\u7b5b\u9009\u8ba2\u5355\u6765\u6e90")
                .setItems(labels, new ChoiceDialogListener(1, this, values, byStatus)).setNegativeButton("\u53d6\u6d88", null).show();
    }

    public final String buildCacheKey() {
        // The key combines server address, merchant code and device id. Changing any of them gives
        // a different key, so cached data from another scope is not resumed.
        String str = (this.deviceInfo != null ? this.deviceInfo.optString("merchantCode") + "|" + this.deviceInfo.optString("deviceId") : "");
        return this.apiClient.baseUrl + "|" + str;
    }

    public final void loadReportFeed() {
        // A positive preset re-anchors the range to today in the Shanghai zone. With 0, the custom
        // reportStartDate/reportEndDate is kept.
        if (this.reportPresetDays > 0) {
            LocalDate today = LocalDate.now(OrderReportCache.SHANGHAI_ZONE);
            this.reportEndDate = today.toString();
            this.reportStartDate = today.minusDays((long) (this.reportPresetDays - 1)).toString();
        }
        // If either end is empty, the range falls back to today only.
        if (this.reportStartDate.isEmpty() || this.reportEndDate.isEmpty()) {
            String todayStr = LocalDate.now(OrderReportCache.SHANGHAI_ZONE).toString();
            this.reportStartDate = todayStr;
            this.reportEndDate = todayStr;
        }
        this.contentFrame.removeAllViews();
        this.contentFrame.addView(createLoadingView("\u6b63\u5728\u540c\u6b65\u9500\u552e\u660e\u7ec6\uff0c\u672c\u673a\u8ba1\u7b97\u8d26\u52a1\u4e0e\u56fe\u8868\u2026"));
        // The sequence number is bumped before the request and passed to both callbacks, so each
        // response carries the number of the request that started it.
        long nextRequestSeq = this.reportFeedSeq + 1L;
        this.reportFeedSeq = nextRequestSeq;
        String cacheKey = buildCacheKey();
        String endDate = this.reportEndDate;
        // The fetch window is sized by reportMaxDays, not by the displayed range, so it can be wider
        // than reportStartDate..reportEndDate. With reportMaxDays 30, it starts 29 days before reportEndDate and
        // covers 30 days inclusive.
        String slice = LocalDate.parse(endDate).minusDays((long) (this.reportMaxDays - 1)).toString();
        OrderReportCache reportCache = this.orderReportCache;
        // Resume from the stored cursor only when the cached scope matches.
        String cursor = "";
        // Scope means the same server/merchant/device key and the same fetch window. Any mismatch
        // restarts the feed with an empty cursor.
        if (reportCache.storeId.equals(cacheKey) && reportCache.startDate.equals(slice) && reportCache.endDate.equals(endDate)) {
            cursor = this.orderReportCache.cursor;
        }
        this.apiClient.get("/api/pos/report-feed?startDate=" + urlEncode(slice) + "&endDate=" + urlEncode(endDate) + "&cursor=" + urlEncode(cursor),
                newRequestCallback(new OrderSyncCallback2(this, nextRequestSeq, cacheKey, slice, endDate), new ResponseCallback(this, nextRequestSeq, 0)));
    }

    public final void setDateRange(int days) {
        this.reportPresetDays = days;
        LocalDate today = LocalDate.now(OrderReportCache.SHANGHAI_ZONE);
        this.reportEndDate = today.toString();
        this.reportStartDate = today.minusDays((long) (days - 1)).toString();
        this.reportChannel = "all";
        this.reportSource = "all";
        // reportMaxDays only grows here, so narrowing the preset keeps the wider fetch window, and
        // the cache can still cover the shorter range.
        this.reportMaxDays = Math.max(this.reportMaxDays, days);
        String cacheKey = buildCacheKey();
        String start = this.reportStartDate;
        String end = this.reportEndDate;
        // If the stored report already covers this scope and range, it is rendered without a
        // network request.
        if (this.orderReportCache.covers(cacheKey, start, end)) {
            renderReport();
        } else {
            loadReportFeed();
        }
    }

    public final LinearLayout createLoadingView(String msg) {
        LinearLayout ll = createColumn(17);
        // The spinner and message are centered both ways.
        ll.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(this);
        // The spinner is a fixed 48dp square.
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        ll.addView(progress, layoutParams);
        ll.addView(createLabel(msg, 14, COLOR_MUTED, false));
        return ll;
    }

    public final void loadSkuSales(boolean forReplenishment, boolean force) {
        String purpose = forReplenishment ? "replenishment" : "analysis";
        String type = forReplenishment ? "advice" : "products-report";
        String cacheKey = buildCacheKey();
        ProductAnalysisStore snapshot = forReplenishment ? salesAnalysis : productAnalysis;
        String to = LocalDate.now(OrderReportCache.SHANGHAI_ZONE).toString();
        // With analysisDays 7, fromDate is today minus 6, which is 7 days inclusive.
        String fromDate = LocalDate.parse(to).minusDays((long) (analysisDays - 1)).toString();
        long session = sessionGeneration;
        long requestSeq;
        if (forReplenishment) {
            requestSeq = replenishmentRequestSeq + 1L;
            replenishmentRequestSeq = requestSeq;
        } else {
            requestSeq = analysisRequestSeq + 1L;
            analysisRequestSeq = requestSeq;
        }
        long version;
        // The version is read under the store's lock and handed to the success callback together
        // with the cursor used.
        synchronized (snapshot) {
            version = snapshot.version;
        }
        // Resume from the stored cursor only when the cached scope matches and no reload is forced.
        String cursor = "";
        if (!force) {
            // For replenishment, only the end date is compared with today. Cache key, start date
            // and purpose are not checked for that mode.
            boolean cached = forReplenishment
                    ? snapshot.snapshot().endDate.equals(to)
                    : snapshot.matchesScope(cacheKey, fromDate, to, purpose);
            if (cached) {
                synchronized (snapshot) {
                    cursor = (String) snapshot.items;
                }
            }
        }
        // Only the result for the chosen mode is cleared, which resets its paging or selection;
        // the other mode's result stays.
        if (forReplenishment) {
            analysisResult = null;
            advicePage = 0;
        } else {
            analysisData = null;
            currentPage = 0;
        }
        // The loading view replaces the content only when the matching tab is showing.
        if (type.equals(activeTab)) {
            contentFrame.removeAllViews();
            contentFrame.addView(createLoadingView(forReplenishment ? "\u6b63\u5728\u540c\u6b65\u9500\u91cf\u4e0e\u5e93\u5b58\uff0c\u5e73\u677f\u5c06\u8ba1\u7b97\u8865\u8d27\u5efa\u8bae\u2026" : "\u6b63\u5728\u540c\u6b65\u5546\u54c1\u9500\u91cf\u6458\u8981\u2026"));
        }
        // days is sent only for analysis. purpose and the ISO date are sent unencoded; only the
        // cursor is encoded.
        this.apiClient.get("/api/pos/sku-sales-feed?purpose=" + purpose + "&endDate=" + to + (forReplenishment ? "" : "&days=" + analysisDays) + "&cursor=" + urlEncode(cursor),
                newRequestCallback(new SalesAnalysisCallback(this, forReplenishment, session, requestSeq, cacheKey, purpose, snapshot, type, to, fromDate, version, cursor),
                        new AnalysisCallback(this, forReplenishment, session, requestSeq, cacheKey, snapshot, type)));
    }

    public final void showPurchaseFilterDialog(boolean isSource) {
        ArrayList optionValues = new ArrayList();
        // Index 0 is the "all" option, and its label is set separately in the loop below.
        optionValues.add("all");
        OrderReportCache os = this.orderReportCache;
        optionValues.addAll(isSource ? os.collectSources() : os.collectPaymentMethods());
        CharSequence[] displayValues = new CharSequence[optionValues.size()];
        for (int i = 0; i < optionValues.size(); i++) {
            if (i == 0) {
                displayValues[i] = "\u5168\u90e8";
            } else if (isSource) {
                displayValues[i] = PosHelper.resolvePlatform((String) optionValues.get(i), "").title;
            } else {
                displayValues[i] = paymentMethodLabel((String) optionValues.get(i));
            }
        }
        new FontDialogBuilder(this).setTitle(isSource ? "\u6309\u8ba2\u5355\u6765\u6e90\u7b5b\u9009" : "\u6309\u5305\u542b\u8be5\u652f\u4ed8\u65b9\u5f0f\u7684\u6574\u7b14\u8ba2\u5355\u7b5b\u9009").setItems(displayValues, new ChoiceDialogListener(0, this, optionValues, isSource)).setNegativeButton("\u53d6\u6d88", null).show();
    }

    public final void setMarginsDp(LinearLayout.LayoutParams params, int left, int top, int right, int bottom) {
        params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
    }


    /**
     * Ignored once the activity is destroyed or the dialog has closed, so a late callback cannot
     * change the member. The phone must be 11 digits starting with 1. If applyMember refuses, the
     * dialog stays open with no error shown.
     */
    public static void onMemberLoggedIn(MainActivity activity, JSONObject object, MemberLoginDialog dialog) {
        if (!activity.isDestroyed() && dialog.isShowing()) {
            if (object != null && object.optString("phone").matches("1\\d{10}")) {
                if (activity.applyMember(object)) {
                    activity.clearDraft();
                    dialog.dismiss();
                    activity.productView = "products";
                    activity.showToast("\u987e\u5ba2\u767b\u5f55\u6210\u529f\uff0c\u672c\u5355\u5df2\u5e94\u7528\u4f1a\u5458\u6743\u76ca");
                    activity.refreshPricing();
                    // On the sale page with items in the cart, the page is not rebuilt here; only
                    // refreshPricing runs.
                    if (activity.cartItems.isEmpty() || !"sale".equals(activity.activeTab)) {
                        activity.switchTab(activity.activeTab);
                    }
                }
            } else {
                dialog.showError("\u987e\u5ba2\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5");
            }
        }
    }

    /**
     * s must not be null. It must be an ISO-8601 instant with Z or an offset, and any parse
     * failure returns the fallback. The output uses the device's default time zone.
     */
    public static String formatDateTime(String s, String fallback) {
        if (s.isEmpty()) {
            return fallback;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date.from(Instant.parse(s)));
        } catch (Exception e) {
            return fallback;
        }
    }

    // True when the second date lies 0 to 364 days after the first.
    public static boolean isWithinYear(String s, String s1) {
        boolean within = false;
        // Unparseable or null input is caught and yields false, not an exception.
        try {
            long between = ChronoUnit.DAYS.between(LocalDate.parse(s), LocalDate.parse(s1));
            if (between >= 0L && between < 365) {
                within = true;
            }
        } catch (RuntimeException e) {}
        return within;
    }

    /**
     * Example: 1999 gives "19.99" and -5 gives "-0.05".
     */
    public static String formatCents(long cents) {
        return String.format(Locale.CHINA, "%.2f", Double.valueOf(cents / 100.0));
    }

    public static LinearLayout.LayoutParams createFullWidthParams() {
        // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    public static String formatMegabytes(long bytes) {
        // Divides by 1024 * 1024, so 1572864 bytes gives "1.5".
        return String.format(Locale.CHINA, "%.1f", Double.valueOf(bytes / 1.048576E06));
    }

    /**
     * The unified "auto" code wins whenever it is enabled. A single channel opens directly without
     * a chooser. With no channel, the recharge request and balance PIN are cleared so no stale
     * collection remains.
     */
    public final void showCollectionCodeChooser() {
        if (hasPaymentCapability("auto", "merchant_qr")) {
            startMerchantQrPayment("auto");
            return;
        }
        ArrayList list = new ArrayList<>();
        ArrayList labels = new ArrayList<>();
        if (hasPaymentCapability("wechat", "merchant_qr")) {
            list.add("wechat");
            labels.add("\u5fae\u4fe1\u6536\u6b3e\u7801 \u00b7 \u4ec5\u5fae\u4fe1\u53ef\u626b");
        }
        if (hasPaymentCapability("alipay", "merchant_qr")) {
            list.add("alipay");
            labels.add("\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801 \u00b7 \u4ec5\u652f\u4ed8\u5b9d\u53ef\u626b");
        }
        if (list.isEmpty()) {
            rechargeRequest = null;
            balancePin = "";
            showToast("\u6536\u6b3e\u7801\u5c1a\u672a\u5f00\u901a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
            return;
        }
        if (list.size() == 1) {
            startMerchantQrPayment((String) list.get(0));
            return;
        }
        new FontDialogBuilder(this).setTitle("\u9009\u62e9\u6536\u6b3e\u7801\uff08\u7edf\u4e00\u7801\u5c1a\u672a\u5f00\u901a\uff09")
                .setItems((CharSequence[]) labels.toArray(new String[0]), new DialogClickHandler(this, list, 1))
                .setNegativeButton("\u53d6\u6d88", new DialogClickListener(this, 8))
                .setOnCancelListener(new CancelListener(this, 2)).show();
    }

    /**
     * With a member, shows benefits and an exit button; without one, shows a login button and a
     * hint.
     */
    public final LinearLayout createMemberBar() {
        LinearLayout layout = createColumn(0);
        layout.setPadding(dpToPx(10), dpToPx(9), dpToPx(10), dpToPx(9));
        layout.setBackground(createBadgeDrawable(Color.rgb(249, 240, 235), 8, 0, COLOR_DIVIDER));
        if (currentMember != null) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            View view = createLabel(currentMember.optString("name") + " \u00b7 " + currentMember.optString("level") + "\n\u4f59\u989d \u00a5"
                    + formatMoney(currentMember.optDouble("balance")) + " \u00b7 " + currentMember.optInt("points")
                    + " \u79ef\u5206\n\u5269\u4f59\u4f18\u60e0\u5238 " + currentMember.optInt("couponCount") + " \u5f20", 12, COLOR_TEXT,
                    true);
            view.setTag("pos-member-benefits");
            // Width 0 with weight 1 lets the benefits text take all space the countdown and button
            // leave.
            row.addView(view, new LinearLayout.LayoutParams(0, -2, 1.0F));
            // A negative countdown hides the countdown label.
            if (countdownSeconds >= 0) {
                View countdownView = createLabel(countdownSeconds + "s", 11, COLOR_ERROR, true);
                countdownView.setTag("member-countdown");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                setMarginsDp(params, 0, 0, 8, 0);
                row.addView(countdownView, params);
            }
            row.addView(createSmallButton("\u9000\u51fa\u4f1a\u5458", false, new ActivityActionTask(this, 0)));
            layout.addView(row);
            return layout;
        }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(createActionButton("\u767b\u5f55\u987e\u5ba2", false, new MainActionTask(this, 22)),
                new LinearLayout.LayoutParams(0, dpToPx(48), 1.0F));
        layout.addView(row);
        layout.addView(createLabel("\u767b\u5f55\u4f1a\u5458\u540e\u53ef\u4f7f\u7528\u4f1a\u5458\u6298\u6263\u3001\u9009\u62e9\u4f18\u60e0\u5238\uff0c\u5e76\u6838\u5bf9\u4f59\u989d\u4e0e\u79ef\u5206",
                12, COLOR_MUTED, false));
        return layout;
    }

    /**
     * Refused while a collection is pending, so the member cannot change mid-payment. On success
     * the coupon choice resets to automatic and the quote is marked stale; the caller must refresh
     * it.
     */
    public final boolean applyMember(JSONObject object) {
        if (isBusy()) {
            showToast("\u8bf7\u5148\u6838\u5bf9\u672c\u6b21\u6536\u6b3e\u7ed3\u679c\uff0c\u518d\u5207\u6362\u4f1a\u5458");
            return false;
        }
        currentMember = object;
        selectedCouponId = "";
        couponMode = "auto";
        quoteStale = true;
        return true;
    }

    public final void clearCollectionRecovery() {
        // commit() writes synchronously, so the recovery record is gone before the in-memory
        // fields are reset.
        getSharedPreferences("pos-collection-recovery", Context.MODE_PRIVATE).edit().remove(recoveryKey()).commit();
        clientRequestId = "";
        collectionPending = false;
        pendingRefresh = false;
        balancePin = "";
    }

    public final LinearLayout createStatCard(String label, String value) {
        LinearLayout layout = createColumn(17);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(createBadgeDrawable(Color.rgb(249, 246, 239), 14, 0, COLOR_DIVIDER));
        layout.addView(createLabel(label, 12, COLOR_MUTED, false));
        layout.addView(createLabel(value, 22, COLOR_GREEN, true));
        return layout;
    }

    public final void showOfflineScreen(String message) {
        rootLayout.removeAllViews();
        LinearLayout layout = createColumn(17);
        layout.setGravity(Gravity.CENTER);
        // -1 is opaque white, drawn on the danger-coloured badge.
        TextView icon = createLabel("!", 36, -1, true);
        icon.setGravity(Gravity.CENTER);
        int danger = COLOR_ERROR;
        icon.setBackground(createBadgeDrawable(danger, 26, 0, danger));
        int iconWidth = dpToPx(72);
        int iconHeight = dpToPx(72);
        layout.addView(icon, new LinearLayout.LayoutParams(iconWidth, iconHeight));
        TextView title = createLabel("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u6536\u94f6\u670d\u52a1", 24, COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = createFullWidthParams();
        setMarginsDp(titleParams, 0, 18, 0, 0);
        layout.addView(title, titleParams);
        int muted = COLOR_MUTED;
        TextView detail = createLabel(message, 15, muted, false);
        detail.setGravity(Gravity.CENTER);
        detail.setMaxWidth(dpToPx(560));
        LinearLayout.LayoutParams detailParams = createFullWidthParams();
        setMarginsDp(detailParams, 0, 10, 0, 20);
        layout.addView(detail, detailParams);
        Button button = createActionButton("\u91cd\u65b0\u8fde\u63a5", true, new MainActionRunner(this, 15));
        int buttonWidth = dpToPx(220);
        int buttonHeight = dpToPx(54);
        layout.addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        TextView note = createLabel("\u4e3a\u907f\u514d\u5e93\u5b58\u548c\u8d26\u52a1\u51b2\u7a81\uff0c\u79bb\u7ebf\u65f6\u7981\u6b62\u6536\u6b3e\uff1b\u5df2\u9009\u5546\u54c1\u4e0d\u4f1a\u4ea7\u751f\u8ba2\u5355\u3002",
                12, muted, false);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = createFullWidthParams();
        setMarginsDp(noteParams, 0, 18, 0, 0);
        layout.addView(note, noteParams);
        rootLayout.addView(layout, new LinearLayout.LayoutParams(-1, -1));
    }

    // Session expired: stop order sync, drop cached state and fall back to the login state.
    public final void handleAuthRequired() {
        ResidentMode.stopResident(this, "auth_required", "\u63a5\u5355\u6682\u505c\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
        // Order sync flags and the server-time window (freshness, inactive again) are reset
        // before anything is torn down.
        pendingOrders = new JSONArray();
        deliveryInboxLoaded = false;
        orderSyncRunning = false;
        FreshnessWindow pollState = this.freshness;
        pollState.active = false;
        pollState.startMs = 0L;
        pollState.offsetMs = 0L;
        pollState.durationMs = -1L;
        orderAlertPending = false;
        Dialog dialog = newOrderDialog;
        if (dialog != null) {
            dialog.dismiss();
            // Cleared after dismissing so later checks do not find a dead dialog.
            newOrderDialog = null;
        }
        stopOrderAlert();
        orderSyncStatus = "\u6765\u5355\u540c\u6b65\uff1a\u672a\u767b\u5f55";
        orderSyncAt = 0L;
        closeDeliveryDialog();
        updateResidentService(true);
        cartItems.clear();
        currentMember = null;
        checkoutQuote = null;
        clearDraft();
        // The old feed is closed before a fresh one replaces it, so two feeds are never live at
        // once.
        FieldRegistry feed = inventorySync;
        if (feed != null) {
            feed.close();
        }
        productCache.clear();
        stockCache.clear();
        stockBadgeViews.clear();
        inventorySync = new FieldRegistry(new PosResponseHandler(this, 16), new MainScheduler(this));
        showStaffPinPad();
        // The stored session and the client token are cleared only after the login state has been
        // rendered.
        encryptedPrefs.prefs.edit().remove("session").apply();
        apiClient.setToken("");
        currentEmployee = null;
    }

    public final void showDeliveryDialog() {
        // Delivery arrangement needs a loaded delivery inbox from the order sync first.
        if (!deliveryInboxLoaded) {
            showToast("\u8bf7\u5148\u540c\u6b65\u6765\u5355\uff0c\u786e\u8ba4\u914d\u5957\u670d\u52a1\u5df2\u652f\u6301\u914d\u9001\u5b89\u6392");
            return;
        }
        Dialog existing = this.deliveryDialog;
        // A second call while the dialog is showing does nothing, so its content is not rebuilt
        // under the user.
        if (existing != null && existing.isShowing()) {
            return;
        }
        deliveryList = createColumn(0);
        deliveryList.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(12));
        ScrollView view = new ScrollView(this);
        view.addView(deliveryList);
        this.deliveryDialog = new FontDialogBuilder(this).setTitle("\u914d\u9001\u8ba2\u5355 \u00b7 \u8bf7\u9009\u62e9\u5b89\u6392").setView(view)
                .setNegativeButton("\u7a0d\u540e\u5904\u7406", null).create();
        this.deliveryDialog.setOnDismissListener(new DismissClearListener(this, 1));
        // Rendered before show() so the list is present at first layout.
        renderDeliveryList();
        this.deliveryDialog.show();
        // Sized after show(), when the window exists. Each side is capped by the screen minus a
        // margin. Example at density 2 on a 1280 px wide screen: min(1520, 1280 - 80) = 1200 px.
        if (this.deliveryDialog.getWindow() != null) {
            this.deliveryDialog.getWindow()
                    .setLayout(Math.min(dpToPx(760), getResources().getDisplayMetrics().widthPixels - dpToPx(40)),
                    Math.min(dpToPx(660), getResources().getDisplayMetrics().heightPixels - dpToPx(60)));
        }
    }

    public final void hideKeyboard() {
        View view = searchInput;
        if (view != null && view.hasFocus()) {
            // Focus moves to the holder first so it does not jump to another input. clearFocus
            // runs only if the field still holds focus.
            View holder = focusHolder;
            if (holder != null) {
                holder.requestFocus();
            }
            if (view.hasFocus()) {
                view.clearFocus();
            }
            InputMethodManager inputManager = getSystemService(InputMethodManager.class);
            if (inputManager != null) {
                // Uses the search field's window token, which stays valid after focus has moved.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    // Only 15s and 30s are accepted; anything else falls back to 5s.
    public final long getOrderAlertInterval() {
        // Values are milliseconds; an unset key also ends up at 5000.
        long interval = getSharedPreferences("pos-resource-policy", Context.MODE_PRIVATE).getLong("orderAlertInterval", 5000L);
        return interval == 15000L || interval == 30000L ? interval : 5000L;
    }

    public final void showBatchDialog(String skuId) {
        Dialog existing = this.batchDialog;
        if (existing != null && existing.isShowing()) {
            // The same SKU's dialog already showing is kept. A different SKU's dialog is dismissed
            // and replaced.
            if (skuId.equals(currentSkuId)) {
                return;
            }
            this.batchDialog.dismiss();
        }
        currentSkuId = skuId;
        batchContent = createColumn(0);
        batchContent.setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(16));
        ScrollView view = new ScrollView(this);
        view.addView(batchContent);
        // A null result, i.e. an unknown SKU, falls back to a generic title. Otherwise index 0 is
        // the product and index 1 is the SKU.
        JSONObject[] objects = findEnabledSku(skuId);
        String title = objects == null ? "\u4fdd\u8d28\u671f\u6279\u6b21\u4e0e\u6d88\u8017"
                : objects[0].optString("name") + " \u00b7 " + objects[1].optString("name")
                + " \u00b7 \u6709\u6548\u671f";
        AlertDialog dialog = new FontDialogBuilder(this).setTitle(title).setView(view).setNegativeButton("\u5173\u95ed", null)
                .setNeutralButton("\u5237\u65b0", null).create();
        // Stored before the listeners and renderShelfLifeBatches run, since they work on this field
        // and batchContent.
        this.batchDialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 1));
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 1));
        renderShelfLifeBatches();
        dialog.show();
        // Loading starts after show(), so the dialog appears first and fills in when the load
        // returns.
        loadInventoryExpiry(true);
    }

    public final void logoutMember() {
        // Refused while a collection is pending, for the same reason as applyMember.
        if (isBusy()) {
            showToast("\u8bf7\u5148\u6838\u5bf9\u672c\u6b21\u6536\u6b3e\u7ed3\u679c\uff0c\u518d\u9000\u51fa\u4f1a\u5458");
            return;
        }
        selectedCouponId = "";
        couponMode = "auto";
        quoteStale = true;
        // The quote is reset while the member is still set, and the checkout is refreshed only
        // after the member is cleared.
        clearDraft();
        currentMember = null;
        refreshPricing();
        // With items in the cart, refreshPricing alone updates the screen.
        if (cartItems.isEmpty()) {
            switchTab(activeTab);
        }
    }

    public final RadioButton createRadioButton(String text) {
        RadioButton button = new RadioButton(this);
        // A generated unique id lets a RadioGroup track which button is checked.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(14.0F);
        button.setTextColor(COLOR_TEXT);
        // A 48 dp minimum keeps the touch target large enough to tap.
        button.setMinHeight(dpToPx(48));
        button.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        button.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 12, 1, COLOR_DIVIDER));
        FontManager.applyTypeface(button);
        UiStyle.setRoundedRipple(button, 12);
        return button;
    }

    public final void showLoadingScreen(String message) {
        rootLayout.removeAllViews();
        LinearLayout layout = createColumn(17);
        layout.setGravity(Gravity.CENTER);
        ProgressBar bar = new ProgressBar(this);
        int barWidth = dpToPx(56);
        int barHeight = dpToPx(56);
        layout.addView(bar, new LinearLayout.LayoutParams(barWidth, barHeight));
        TextView title = createLabel(message, 18, COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = createFullWidthParams();
        setMarginsDp(titleParams, 0, 18, 0, 0);
        layout.addView(title, titleParams);
        TextView note = createLabel("\u672c\u5730\u539f\u751f\u754c\u9762 \u00b7 \u4ec5\u901a\u8fc7\u52a0\u5bc6\u63a5\u53e3\u540c\u6b65\u6570\u636e",
                13, COLOR_MUTED, false);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteParams = createFullWidthParams();
        setMarginsDp(noteParams, 0, 8, 0, 0);
        layout.addView(note, noteParams);
        rootLayout.addView(layout, new LinearLayout.LayoutParams(-1, -1));
    }

    // The device was unbound from the merchant: stop order taking and drop the binding.
    public final void handleDeviceUnbound() {
        ResidentMode.stopResident(this, "auth_required", "\u8bbe\u5907\u5df2\u89e3\u7ed1\uff0c\u63a5\u5355\u5df2\u505c\u6b62");
        SoundPlayer2 player = this.alertSoundPlayer;
        if (player != null) {
            player.stopWithMessage("");
        }
        closeDeliveryDialog();
        updateResidentService(true);
        encryptedPrefs.prefs.edit().remove("merchant_binding").apply();
        apiClient.setStoreId("");
        deviceInfo = null;
        showDeviceBinding();
    }

    public final String getPageTitle() {
        String page = activeTab;
        // activeTab must not be null: this call throws before the switch is reached.
        page.getClass();
        String title;
        switch (page) {
            case "inventory":
                title = "SKU \u5b9e\u65f6\u5e93\u5b58";
                break;
            case "advice":
                title = "\u667a\u80fd\u8865\u8d27\u5efa\u8bae";
                break;
            case "products-report":
                title = "\u5546\u54c1\u7ecf\u8425\u5206\u6790";
                break;
            case "orders":
                title = "\u5168\u90e8\u8ba2\u5355";
                break;
            case "report":
                title = "\u4eca\u65e5\u8d26\u52a1";
                break;
            case "members":
                title = "\u4f1a\u5458\u670d\u52a1";
                break;
            case "settings":
                title = "\u6536\u94f6\u8bbe\u7f6e";
                break;
            case "attendance":
                title = "\u5458\u5de5\u6253\u5361";
                break;
            default:
                // Any page not listed, including the sale page, gets the store name title.
                title = getStoreName().concat(" \u00b7 \u95e8\u5e97\u6536\u94f6");
                break;
        }
        return title;
    }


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
        if (inbox != null && status.revision != handledInboxRevision
                && currentEmployee != null && catalogApplied) {
            // The revision is recorded before applying, so an inbox that throws is not retried for
            // the same revision.
            handledInboxRevision = status.revision;
            try { applyDeliveryInbox(inbox); } catch (RuntimeException e) { showToast("配送提醒同步异常，请重新检查"); }
        }
        if (getIntent().getBooleanExtra("residentOrders", false)
                && contentFrame != null && catalogApplied) {
            // The extra is removed so the jump to the orders tab happens once per intent.
            getIntent().removeExtra("residentOrders");
            switchTab("orders");
        }
    }

    public final void fetchOrder(String orderIdNo, ResultCallback callback) {
        // Each fetch takes a fresh id that both callbacks carry.
        final long requestId = ++orderDetailGeneration;
        apiClient.get("/api/pos/orders/" + urlEncode(orderIdNo), newRequestCallback(new FilteredResponseCallback(this, requestId, orderIdNo, callback, 0), new RequestCallback(this, requestId, orderIdNo, 0)));
    }

    public final CallbackGuard newRequestCallback(ResultCallback success, StatusListener error) {
        // The guard captures sessionGeneration as it is when the callback is created.
        return new CallbackGuard(this, sessionGeneration, success, error);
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
        double amount = PosHelper.calcPayableAmount(payableAmount(), discountRate, reductionAmount, targetAmount);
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
            rechargeRequest = null;
            showToast("\u5df2\u53d6\u6d88\u6536\u6b3e");
        }
    }

    public final void loadOrderFeed(boolean silent) {
        if (silent) {
            // A silent refresh is skipped while history results are shown, off the orders tab,
            // inactive, or while a feed request is still in flight.
            if (showingHistory || !"orders".equals(activeTab) || !active || feedRequestId != 0L) {
                return;
            }
            Dialog dialog = refundAlert;
            if (dialog != null && dialog.isShowing()) {
                return;
            }
        }
        showingHistory = false;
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
            generation = orderCache.revision;
        }
        feedRequestId = requestId;
        String cursor;
        // The saved cursor is reused only for the same store and date range. Otherwise the feed
        // starts over from an empty cursor.
        if (orderCache.matchesRange(storeKey, startDate, endDate)) {
            synchronized (orderCache) {
                cursor = orderCache.syncToken;
            }
        } else {
            cursor = "";
        }
        // The list and status views are dropped with the frame's children, so their fields are
        // cleared to avoid stale references.
        if (!silent && "orders".equals(activeTab)) {
            listContainer = null;
            orderSyncLabel = null;
            contentFrame.removeAllViews();
            contentFrame.addView(createLoadingView("\u6b63\u5728\u540c\u6b65\u8fd1\u671f\u8ba2\u5355\u6458\u8981\u2026"));
        }
        apiClient.get("/api/pos/order-feed?startDate=" + startDate + "&endDate=" + endDate + "&limit=200&cursor=" + urlEncode(cursor),
                newRequestCallback(new OrderSyncCallback(this, requestId, storeKey, startDate, endDate, generation, cursor, silent), new OrderSyncErrorHandler(this, requestId, silent, 1)));
    }

    public final void saveNotificationSound(String sound, int mode) {
        if (PosResidentService.instance != null) {
            SoundPlayer2 player = PosResidentService.instance.alertSoundPlayer;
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


        public final void renderRecommendations() {
                        // Each render clears the frame first, so calling this again replaces the
                        // screen instead of stacking copies.
                        contentFrame.removeAllViews();
                        JSONObject result = analysisResult;
                        if (result == null) {
                                        contentFrame.addView(createChip("\u6682\u65e0\u8865\u8d27\u5206\u6790\u6570\u636e"));
                                        return;
                        }
                        // A result flagged as disabled shows only the notice, with no summary,
                        // list or paging.
                        if (result.optBoolean("disabled", false)) {
                                        contentFrame.addView(createChip("\u667a\u80fd\u8865\u8d27\u5df2\u5728\u914d\u7f6e\u540e\u53f0\u5173\u95ed\uff0c\u7ba1\u7406\u5458\u5f00\u542f\u540e\u5c06\u81ea\u52a8\u751f\u6210\u672c\u95e8\u5e97\u5efa\u8bae\u3002"));
                                        return;
                        }
                        LinearLayout column = createColumn(0);
                        LinearLayout titleRow = new LinearLayout(this);
                        titleRow.setOrientation(LinearLayout.HORIZONTAL);
                        titleRow.setGravity(Gravity.CENTER_VERTICAL);
                        JSONObject settings = analysisResult.optJSONObject("settings");
                        // Without a settings object a fixed basis label is used. When it exists,
                        // missing day counts are shown as 0 because optInt defaults to 0.
                        String basis = settings == null ? "\u672c\u5e97\u5386\u53f2\u9500\u91cf" : "\u672c\u5e97\u8fd1 " + settings.optInt("recentDays") + "/" + settings.optInt("historyDays") + " \u5929\u51c0\u9500\u91cf";
                        titleRow.addView(createLabel(basis + " \u00b7 \u5e73\u677f\u8ba1\u7b97 \u00b7 \u540c\u6b65\u4e8e " + DateFormats.formatMinute(analysisResult.optString("generatedAt")), 13, COLOR_MUTED, false), new LinearLayout.LayoutParams(0, dpToPx(42), 1.0f));
                        titleRow.addView(createActionButton("\u91cd\u65b0\u5206\u6790", false, new MainActionTask(this, 4)), new LinearLayout.LayoutParams(dpToPx(138), dpToPx(48)));
                        column.addView(titleRow);
                        JSONObject summary = analysisResult.optJSONObject("summary");
                        LinearLayout cards = new LinearLayout(this);
                        cards.setOrientation(LinearLayout.HORIZONTAL);
                        // A missing summary object shows 0 on every card rather than failing.
                        cards.addView(createInfoCard("\u7acb\u5373\u5904\u7406", String.valueOf(summary == null ? 0 : summary.optInt("urgentCount")), "\u65ad\u8d27\u6216\u5373\u5c06\u65ad\u8d27"), new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f));
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f);
                        setMarginsDp(cardParams, 10, 0, 0, 0);
                        cards.addView(createInfoCard("\u4f18\u5148\u8865\u8d27", String.valueOf(summary == null ? 0 : summary.optInt("replenishCount")), "\u8fbe\u5230\u52a8\u6001\u8865\u8d27\u70b9"), cardParams);
                        cardParams = new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f);
                        setMarginsDp(cardParams, 10, 0, 0, 0);
                        cards.addView(createInfoCard("\u9700\u5173\u6ce8", String.valueOf(summary == null ? 0 : summary.optInt("attentionCount")), "\u6ede\u9500\u3001\u79ef\u538b\u6216\u4f4e\u7f6e\u4fe1"), cardParams);
                        cardParams = new LinearLayout.LayoutParams(0, dpToPx(112), 1.0f);
                        setMarginsDp(cardParams, 10, 0, 0, 0);
                        cards.addView(createInfoCard("\u5efa\u8bae\u603b\u91cf", String.valueOf(summary == null ? 0 : summary.optInt("totalRecommendedQuantity")), "\u751f\u4ea7\u4e0e\u91c7\u8d2d\u5408\u8ba1"), cardParams);
                        column.addView(cards);
                        TextView notice = createLabel("\u5efa\u8bae\u4ec5\u4f9b\u751f\u4ea7\u4e0e\u91c7\u8d2d\u53c2\u8003\uff0c\u4e0d\u4f1a\u81ea\u52a8\u4fee\u6539\u5e93\u5b58\u3002\u9500\u552e\u4e0e\u9000\u6b3e\u6309\u53d1\u751f\u65e5\u671f\u7edf\u8ba1\uff1b\u6267\u884c\u524d\u6838\u5bf9\u5b9e\u7269\u5e93\u5b58\u3002", 11, COLOR_MUTED, false);
                        LinearLayout.LayoutParams noticeParams = createFullWidthParams();
                        setMarginsDp(noticeParams, 0, 8, 0, 0);
                        column.addView(notice, noticeParams);
                        // The stale-count warning is added only when at least one SKU needs a
                        // physical count.
                        int requiredCount = summary == null ? 0 : summary.optInt("countRequired");
                        if (requiredCount > 0) {
                                        TextView warning = createLabel("\u6709 " + requiredCount + " \u4e2a SKU \u7684\u76d8\u70b9\u8bb0\u5f55\u8f83\u65e7\uff0c\u5efa\u8bae\u5148\u6838\u5bf9\u5b9e\u7269\u5e93\u5b58\u518d\u6267\u884c\u3002", 12, Color.rgb(118, 83, 41), true);
                                        warning.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
                                        warning.setBackground(createBadgeDrawable(Color.rgb(255, 248, 233), 12, 1, Color.rgb(233, 203, 162)));
                                        LinearLayout.LayoutParams warningParams = createFullWidthParams();
                                        setMarginsDp(warningParams, 0, 10, 0, 8);
                                        column.addView(warning, warningParams);
                        }
                        ScrollView scrollView = new ScrollView(this);
                        LinearLayout list = createColumn(0);
                        JSONArray recommendations = analysisResult.optJSONArray("recommendations");
                        int total = recommendations == null ? 0 : recommendations.length();
                        // 200 recommendations per page
                        int pageCount = Math.max(1, (total + 200 - 1) / 200);
                        // If the list has shrunk since the last render, the remembered page is
                        // pulled back to the last page that still exists. Without this the slice
                        // below would start past the end and show an empty page.
                        advicePage = Math.min(advicePage, pageCount - 1);
                        TextView pageInfo = createLabel("\u5171 " + total + " \u9879\u5efa\u8bae \u00b7 \u7b2c " + (advicePage + 1) + " / " + pageCount + " \u9875 \u00b7 \u6309\u4f18\u5148\u7ea7\u6392\u5e8f", 11, COLOR_MUTED, false);
                        LinearLayout.LayoutParams pageInfoParams = createFullWidthParams();
                        setMarginsDp(pageInfoParams, 0, 8, 0, 8);
                        list.addView(pageInfo, pageInfoParams);
                        if (recommendations != null) {
                                        // Page n shows items n*200 up to, but not including,
                                        // min(total, (n+1)*200). For example, page index 1 of 401
                                        // items covers 200 to 399.
                                        int start = advicePage * 200;
                                        int end = Math.min(total, (advicePage + 1) * 200);
                                        int index = start;
                                        while (index < end) {
                                                        JSONObject item = recommendations.optJSONObject(index);
                                                        LinearLayout row = new LinearLayout(this);
                                                        row.setOrientation(LinearLayout.HORIZONTAL);
                                                        row.setGravity(Gravity.CENTER_VERTICAL);
                                                        row.setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11));
                                                        row.setBackground(createBadgeDrawable(-1, 14, 1, COLOR_DIVIDER));
                                                        // A missing priority defaults to "P3". That value,
                                                        // and any other unlisted value, falls to the default
                                                        // case and uses the accent color.
                                                        String priority = item.optString("priority", "P3");
                                                        TextView priorityBadge = createLabel(priority, 13, -1, true);
                                                        priorityBadge.setGravity(Gravity.CENTER);
                                                        int background;
                                                        switch (priority) {
                                                                case "P0":
                                                                        background = COLOR_ERROR;
                                                                        break;
                                                                case "P1":
                                                                        background = COLOR_WARNING;
                                                                        break;
                                                                case "P2":
                                                                        background = Color.rgb(103, 116, 49);
                                                                        break;
                                                                default:
                                                                        background = COLOR_GREEN;
                                                                        break;
                                                        }
                                                        priorityBadge.setBackground(createBadgeDrawable(background, 14, 0, background));
                                                        row.addView(priorityBadge, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(34)));
                                                        LinearLayout productColumn = createColumn(16);
                                                        TextView productName = createLabel(item.optString("productName") + " \u00b7 " + item.optString("skuName"), 14, COLOR_TEXT, true);
                                                        productColumn.addView(productName);
                                                        String confidence = item.optString("confidence");
                                                        String level;
                                                        // Only "medium" and "high" are mapped. Anything
                                                        // else, including a missing field, is shown as the
                                                        // low level.
                                                        switch (confidence) {
                                                                case "medium":
                                                                        level = "\u4e2d";
                                                                        break;
                                                                case "high":
                                                                        level = "\u9ad8";
                                                                        break;
                                                                default:
                                                                        level = "\u4f4e";
                                                                        break;
                                                        }
                                                        TextView meta = createLabel(item.optString("actionLabel") + "\u5efa\u8bae \u00b7 \u7f6e\u4fe1\u5ea6" + level, 11, COLOR_MUTED, false);
                                                        productColumn.addView(meta);
                                                        // Row width is split by weight: badge fixed, product
                                                        // 2, stock 1, action 1, reasons 3.
                                                        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(0, dpToPx(48), 2.0f);
                                                        setMarginsDp(productParams, 12, 0, 0, 0);
                                                        row.addView(productColumn, productParams);
                                                        JSONObject metrics = item.optJSONObject("metrics");
                                                        // A missing or JSON-null daysCover shows the
                                                        // no-sales text instead of a number. Any other value
                                                        // is printed as a double followed by the days
                                                        // suffix.
                                                        String days = metrics == null || metrics.isNull("daysCover") ? "\u6682\u65e0\u9500\u91cf" : metrics.optDouble("daysCover") + "\u5929";
                                                        TextView stock = createLabel("\u5e93\u5b58 " + (metrics == null ? 0.0 : metrics.optDouble("available")) + "\n\u53ef\u552e " + days, 12, COLOR_MUTED, false);
                                                        row.addView(stock, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0f));
                                                        TextView replenishment = createLabel(item.optString("action"), 13, COLOR_GREEN_DARK, true);
                                                        row.addView(replenishment, new LinearLayout.LayoutParams(0, dpToPx(48), 1.0f));
                                                        JSONArray reasons = item.optJSONArray("reasons");
                                                        StringBuilder text = new StringBuilder();
                                                        if (reasons != null) {
                                                                        int i = 0;
                                                                        while (i < reasons.length()) {
                                                                                        if (i > 0) {
                                                                                                        text.append("\n");
                                                                                        }
                                                                                        text.append("\u00b7 ").append(reasons.optString(i));
                                                                                        i++;
                                                                        }
                                                        }
                                                        TextView reasonText = createLabel(text.toString(), 11, COLOR_MUTED, false);
                                                        // The reasons are one per line with a bullet prefix,
                                                        // and only the first three lines are shown.
                                                        reasonText.setMaxLines(3);
                                                        row.addView(reasonText, new LinearLayout.LayoutParams(0, dpToPx(54), 3.0f));
                                                        LinearLayout.LayoutParams rowParams = createFullWidthParams();
                                                        setMarginsDp(rowParams, 0, 7, 0, 0);
                                                        list.addView(row, rowParams);
                                                        index++;
                                        }
                        }
                        scrollView.addView(list);
                        // A height of 0 with weight 1 lets the scroll view take all the space left
                        // over, which keeps the paging row below it on screen however long the
                        // list is.
                        column.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                        LinearLayout paging = new LinearLayout(this);
                        // "Previous" appears only after the first page and "next" only while more
                        // pages follow. On a single page the paging row is left empty.
                        if (advicePage > 0) {
                                        Button previous = createActionButton("\u4e0a\u4e00\u9875", false, new MainActionTask(this, 5));
                                        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                                        setMarginsDp(previousParams, 0, 8, 8, 0);
                                        paging.addView(previous, previousParams);
                        }
                        if (advicePage + 1 < pageCount) {
                                        Button next = createActionButton("\u4e0b\u4e00\u9875", false, new MainActionTask(this, 6));
                                        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(48));
                                        setMarginsDp(nextParams, 0, 8, 0, 0);
                                        paging.addView(next, nextParams);
                        }
                        column.addView(paging);
                        contentFrame.addView(column, new LinearLayout.LayoutParams(-1, -1));
        }


        /**
         * With no image loader this returns before anything else runs. That means the dialog is
         * not dismissed, the sound preview is not stopped and the sound choice is not switched.
         */
        public final void applyDeviceCredentials() {
                        if (imageLoader == null) {
                                        return;
                        }
                        String credentialKey = "";
                        JSONObject info = deviceInfo;
                        if (info != null) {
                                        String merchantCode = info.optString("merchantCode");
                                        String deviceIdentifier = deviceInfo.optString("deviceId");
                                        // The key is kept unless both parts are blank
                                        boolean blank = true;
                                        for (String part : new String[] {merchantCode, deviceIdentifier}) {
                                                        int i = 0;
                                                        while (blank && i < part.length()) {
                                                                        int codePoint = part.codePointAt(i);
                                                                        if (!Character.isWhitespace(codePoint)) {
                                                                                        blank = false;
                                                                        }
                                                                        i += Character.charCount(codePoint);
                                                        }
                                        }
                                        if (!blank) {
                                                        // If only one part is blank, the key still keeps the
                                                        // separator, for example ":" followed by the device
                                                        // id.
                                                        credentialKey = merchantCode + ":" + deviceIdentifier;
                                        }
                        }
                        ImageLoader imageCache = imageLoader;
                        String baseUrl = apiClient.baseUrl;
                        DiskImageCache diskCache = imageCache.diskCache;
                        boolean changed = false;
                        synchronized (diskCache) {
                            // A blank credential maps to the empty namespace. Otherwise the
                            // namespace is a hash of the base URL and the trimmed credential, so
                            // another server or another merchant and device pair gets its own
                            // namespace. The lock makes the comparison, the namespace change and
                            // the generation increment one step for anyone else synchronizing on
                            // the same cache.
                            String key = credentialKey.trim().isEmpty() ? "" : DiskImageCache.sha256Hex(baseUrl + "\n" + credentialKey.trim());
                            if (!diskCache.namespace.equals(key)) {
                                diskCache.namespace = key;
                                ++diskCache.generation;
                                changed = true;
                            }
                        }
                        // The pending work and the memory cache are cleared only when the
                        // namespace actually changed. Reapplying the same credentials keeps
                        // everything already loaded.
                        if (changed) {
                            imageCache.pending.clear();
                            imageCache.memoryCache.evictAll();
                        }
                        // This runs after the cache has been switched. An open alert is dismissed
                        // and forgotten before the sound preview is stopped and the sound panel is
                        // refreshed.
                        Dialog dialog = alertDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            alertDialog = null;
                        }
                        stopAlertPreview();
                        SoundChoiceStore store = soundChoiceStore;
                        if (store != null) {
                            // The sound choice follows the same base URL and credential key that
                            // selected the image namespace. An empty key is passed through as it
                            // is.
                            store.selectChoice(apiClient.baseUrl, credentialKey);
                        }
                        refreshAlertSoundPanel();
        }

        public final Button createActionButton(String text, boolean primary, Runnable clickAction) {
                        Button button = new Button(this);
                        button.setAllCaps(false);
                        button.setText(text);
                        button.setTextSize(14.0f);
                        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        button.setGravity(Gravity.CENTER);
                        button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        button.setIncludeFontPadding(false);
                        FontManager.applyTypeface(button);
                        // The value -1 is opaque white, used for text on the filled accent
                        // background.
                        button.setTextColor(primary ? -1 : COLOR_GREEN_DARK);
                        button.setPadding(dpToPx(12), 0, dpToPx(12), 0);
                        button.setBackground(createBadgeDrawable(primary ? COLOR_GREEN : Color.rgb(247, 244, 237), 13, 1, primary ? COLOR_GREEN : COLOR_DIVIDER));
                        // Both minimums are set: setMinHeight is the TextView limit and
                        // setMinimumHeight is the View limit. The button is at least 48dp high
                        // only if both allow it.
                        button.setMinHeight(dpToPx(48));
                        button.setMinimumHeight(dpToPx(48));
                        UiStyle.setRoundedRipple(button, 13);
                        button.setOnClickListener(new RunnableClick(clickAction, 2));
                        return button;
        }

        /**
         * The status line is set before the status code is checked, so it is updated for every
         * error, including the ones that go on to a login or binding screen.
         */
        public final void handleRequestError(String error, int statusCode) {
            setStatus("\u8fde\u63a5\u5f02\u5e38", COLOR_ERROR);
              // A 401 always leads to the staff PIN pad with a fixed toast and returns early, so
              // the server's error text is never shown for it.
              if (statusCode == 401)
              {
                  handleAuthRequired();
                  showToast("\u5458\u5de5\u4f1a\u8bdd\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                  showStaffPinPad();
                  return;
              }
              // Only a 403 whose message starts with this exact prefix unbinds the device and
              // opens device binding. Any other 403 falls through to the plain toast below.
              if (statusCode == 403 && error != null && error.startsWith("\u5546\u5bb6\u8ba4\u8bc1\u5df2\u5931\u6548")) {
                  handleAuthRequired();
                  handleDeviceUnbound();
                  showToast(error);
                  showDeviceBinding();
                  return;
              }
              showToast(error);
        }


    public final void showStaffPinPad() {
        // Staff login needs a bound device, so without deviceInfo the binding screen is shown
        // instead.
        if (deviceInfo == null) {
            showDeviceBinding();
            return;
        }
        rootLayout.removeAllViews();
        LinearLayout loginLayout = new LinearLayout(this);
        loginLayout.setOrientation(LinearLayout.HORIZONTAL);
        loginLayout.setPadding(dpToPx(56), dpToPx(42), dpToPx(56), dpToPx(42));
        loginLayout.setGravity(Gravity.CENTER);
        loginLayout.addView(buildStoreHeader(), new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout panel = createColumn(1);
        panel.setBackground(createBadgeDrawable(Color.WHITE, 24, 1, COLOR_DIVIDER));
        panel.setPadding(dpToPx(38), dpToPx(30), dpToPx(38), dpToPx(30));
        panel.addView(createLabel("员工登录", 25, COLOR_TEXT, true));
        // Falls back from shopName to merchantName, then to an empty string. An empty string
        // switches to the hint without a shop name.
        String shopName = deviceInfo == null ? "" : deviceInfo.optString("shopName", deviceInfo.optString("merchantName", ""));
        String hint = shopName.isEmpty()
            ? "输入 4 位员工码，输满后自动进入"
            : "商家 " + shopName + " · 输入 4 位员工码后自动进入";
        TextView hintLabel = createLabel(hint, 13, COLOR_MUTED, false);
        LinearLayout.LayoutParams hintLayoutParams = createFullWidthParams();
        setMarginsDp(hintLayoutParams, 0, 7, 0, 16);
        panel.addView(hintLabel, hintLayoutParams);

        // Builds four slots, filled for each digit already in cashierCode. For example, two digits
        // give "●  ●  ○  ○", with no trailing gap after the fourth slot.
        StringBuilder displayText = new StringBuilder();
        for (int index = 0; index < 4; index++) {
            displayText.append(index < cashierCode.length() ? "●" : "○").append(index == 3 ? "" : "  ");
        }
        TextView codeView = createLabel(displayText.toString(), 30, COLOR_GREEN, true);
        codeView.setGravity(Gravity.CENTER);
        codeView.setLetterSpacing(0.25f);
        panel.addView(codeView, new LinearLayout.LayoutParams(-1, dpToPx(48)));

        GridLayout keypad = new GridLayout(this);
        keypad.setColumnCount(3);
        keypad.setRowCount(4);
        // Order matters: with 3 columns this lays out 1-9 in rows, then clear, 0 and backspace on
        // the bottom row.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清除", "0", "退格"};
        for (String key : keys) {
            Button btn = createActionButton(key, false, new ActionRunnable(this, key, 2));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dpToPx(98);
            params.height = dpToPx(58);
            params.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            keypad.addView(btn, params);
        }
        panel.addView(keypad);

        TextView serverLabel = createLabel("安全连接 · " + apiClient.baseUrl.replace("https://", ""), 11, COLOR_MUTED, false);
        serverLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams serverLayoutParams = createFullWidthParams();
        setMarginsDp(serverLayoutParams, 0, 14, 0, 0);
        panel.addView(serverLabel, serverLayoutParams);

        loginLayout.addView(panel, new LinearLayout.LayoutParams(dpToPx(410), -1));
        rootLayout.addView(loginLayout, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void clearViewRefs() {
        // Drops references to views that are being removed, so later updates do not write into
        // detached views.
        amountText = null;
        changeLabel = null;
        hintText = null;
        confirmButton = null;
        progressBar = null;
        footerText = null;
        actionButton = null;
        detailLabel = null;
        summaryLabel = null;
        actionButton2 = null;
        retryButton = null;
        modeGroup = null;
        noteLabel = null;
    }

    public final boolean isBusy() {
        // True while any payment, status poll, pending payment intent or analysis is in progress.
        return paymentPending || statusPollInFlight || pendingPaymentIntent != null || analysisRunning;
    }

    public final void showDeviceBinding() {
        // Dialogs and collection recovery are cleared before the screen is replaced, so nothing
        // from the previous session keeps running on top of it.
        closeDeliveryDialog();
        clearCollectionRecovery();
        rootLayout.removeAllViews();
        LinearLayout bindingLayout = new LinearLayout(this);
        bindingLayout.setOrientation(LinearLayout.HORIZONTAL);
        bindingLayout.setPadding(dpToPx(56), dpToPx(42), dpToPx(56), dpToPx(42));
        bindingLayout.setGravity(Gravity.CENTER);
        bindingLayout.addView(buildStoreHeader(), new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout card = createColumn(1);
        card.setBackground(createBadgeDrawable(Color.WHITE, 24, 1, COLOR_DIVIDER));
        card.setPadding(dpToPx(38), dpToPx(30), dpToPx(38), dpToPx(30));
        card.addView(createLabel("绑定收银设备", 25, COLOR_TEXT, true));
        TextView bindHint = createLabel("在商家后台创建本设备并获取一次性6位设备码。绑定后只需员工登录码，无需输入商家手机号或密码。", 13, COLOR_MUTED, false);
        LinearLayout.LayoutParams bindHintParams = createFullWidthParams();
        setMarginsDp(bindHintParams, 0, 7, 0, 16);
        card.addView(bindHint, bindHintParams);

        EditText codeInput = createInputField("6位设备码", InputType.TYPE_CLASS_NUMBER);
        // Limits entry to six characters to match the six-digit device code.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        LinearLayout.LayoutParams codeInputParams = createFullWidthParams();
        setMarginsDp(codeInputParams, 0, 0, 18, 0);
        card.addView(codeInput, codeInputParams);

        Button bindBtn = createActionButton("绑定此设备", true, new PosTaskRunnable(this, codeInput, 2));
        card.addView(bindBtn, new LinearLayout.LayoutParams(-1, dpToPx(50)));

        TextView serverLabel = createLabel("安全连接 · " + apiClient.baseUrl.replace("https://", ""), 11, COLOR_MUTED, false);
        serverLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams serverLayoutParams = createFullWidthParams();
        setMarginsDp(serverLayoutParams, 0, 14, 0, 0);
        card.addView(serverLabel, serverLayoutParams);

        bindingLayout.addView(card, new LinearLayout.LayoutParams(dpToPx(410), -1));
        rootLayout.addView(bindingLayout, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void dismissPendingDialog() {
        // The timeout callback is removed before dismissing, so it cannot fire for a dialog that
        // is already gone. Both steps tolerate nothing being shown.
        if (paymentPollTask != null) {
            mainHandler.removeCallbacks(paymentPollTask);
        }
        paymentPollTask = null;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public final boolean hasPaymentCapability(String method, String channel) {
        JSONObject capabilities;
        if (catalog == null) {
            capabilities = null;
        } else {
            capabilities = catalog.optJSONObject("capabilities");
        }

        JSONObject paymentCapabilities = capabilities == null ? null : capabilities.optJSONObject("posPayments");
        // Without a catalog, capabilities or posPayments block, every method counts as
        // unsupported.
        if (paymentCapabilities == null) {
            return false;
        }

        // Any channel other than "customer_scan" maps to MerchantQr. For example, method "m" with
        // channel "customer_scan" reads flag "mCustomerScan".
        String capKey = "customer_scan".equals(channel) ? "CustomerScan" : "MerchantQr";
        return paymentCapabilities.optBoolean(method + capKey, false);
    }

    public final void showSyncError(String tab, String message, Runnable retryAction) {
        // A late result for a tab that is no longer active is dropped. It must not overwrite the
        // current tab's content.
        if (contentFrame == null || !tab.equals(activeTab)) {
            return;
        }
        if ("orders".equals(tab)) {
            // The orders list and countdown views are about to be removed, so their references are
            // dropped with them.
            listContainer = null;
            orderSyncLabel = null;
        }
        contentFrame.removeAllViews();
        LinearLayout errorLayout = createColumn(0);
        errorLayout.addView(createChip(message == null ? "资料同步失败，请重试" : message));
        Button retryButton = createActionButton("重新同步", true, retryAction);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
        setMarginsDp(retryParams, 0, 12, 0, 0);
        errorLayout.addView(retryButton, retryParams);

        // The period buttons let the user reload the report over a different range even after a
        // failed sync.
        if ("products-report".equals(tab)) {
            int[] periodOptions = {7, 28, 90, 365};
            for (int days : periodOptions) {
                Button periodBtn = createActionButton("查看近 " + days + " 天", false, new MainAction(this, days, 1));
                LinearLayout.LayoutParams periodParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
                setMarginsDp(periodParams, 0, 8, 0, 0);
                errorLayout.addView(periodBtn, periodParams);
            }
        }
        contentFrame.addView(errorLayout, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void submitPayment() {
        // A zero total (endTime, which getAmountDue reads as cents) goes straight to payCash with
        // balancePin and skips channel selection. Any channel other than "cash" or "qr" falls
        // through to customer scan in "auto" mode.
        if (splitPayment().endTime == 0L) {
            payCash(balancePin);
        } else if ("cash".equals(paymentMethod)) {
            showCashConfirm();
        } else if ("qr".equals(paymentMethod)) {
            showCollectionCodeChooser();
        } else {
            startCustomerScanPayment("auto");
        }
    }

    public final void switchTab(String tab) {
        if ("inventory".equals(activeTab) && !tab.equals(activeTab)) {
            hideKeyboard();
        }
        // Only a real tab change bumps orderDetailGeneration and clears the response cache and expanded ids.
        // Reselecting the current tab keeps them.
        if (!tab.equals(activeTab)) {
            orderDetailGeneration++;
            responseCache.clear();
            expandedIds.clear();
        }
        // Filter and list containers are reset on every call, even when the tab is unchanged.
        filterBar = null;
        listContainer = null;
        activeTab = tab;
        updateRefreshButton();
        // With no content frame yet, only the tab state is recorded and nothing is drawn.
        if (contentFrame == null) {
            return;
        }
        if (headerTitle != null) {
            headerTitle.setText(getPageTitle());
        }

        for (Map.Entry entry : (Set<Map.Entry>) navButtons.entrySet()) {
            boolean active = ((String) entry.getKey()).equals(tab);
            ((Button) entry.getValue()).setTextColor(active ? COLOR_WARNING : COLOR_MUTED);
            ((Button) entry.getValue()).setCompoundDrawablesWithIntrinsicBounds(
                null,
                createIconDrawable((String) entry.getKey(), active ? COLOR_WARNING : COLOR_MUTED),
                null,
                null
            );
            // A background of 0 is fully transparent, so only the active tab gets a tint.
            int bgColor = active ? Color.rgb(250, 239, 235) : 0;
            ((Button) entry.getValue()).setBackground(createBadgeDrawable(bgColor, 10, 0, 0));
        }

        // An attached sale menu is reused instead of rebuilt.
        if ("sale".equals(tab) && menuContainer != null && menuContainer.getParent() == contentFrame) {
            renderSaleScreen(false);
            return;
        }
        // The inventory view is kept in inventoryLayout across tab switches and is not cleared in
        // the reset below. If it is already attached, returning here keeps its search text,
        // filters and scroll position.
        if ("inventory".equals(tab) && inventoryLayout != null && inventoryLayout.getParent() == contentFrame) {
            return;
        }
        // Everything below rebuilds the content from scratch, so the cached views and per-tab
        // state are dropped first.
        contentFrame.removeAllViews();
        boxViews.clear();
        menuContainer = null;
        cartPanelFrame = null;
        settings = null;
        token = null;
        deviceId = null;
        clearViewRefs();
        settingsLayout = null;
        contentLayout = null;
        contentScroll = null;
        // settingsTabs is refilled by the settings tab with section buttons keyed by section id.
        settingsTabs.clear();

        switch (tab) {
            case "inventory":
                if (inventoryLayout == null) {
                    inventoryLayout = createColumn(0);
                    // Making the container focusable and requesting focus keeps initial focus off
                    // the search field.
                    inventoryLayout.setFocusableInTouchMode(true);
                    LinearLayout toolbar = new LinearLayout(this);
                    toolbar.setOrientation(LinearLayout.HORIZONTAL);
                    toolbar.setGravity(Gravity.CENTER_VERTICAL);
                    toolbar.addView(createLabel("数量离开输入框后保存；新增数量记新批次，按先到期先扣减估算", 13, COLOR_MUTED, false), new LinearLayout.LayoutParams(0, dpToPx(42), 1));
                    toolbar.addView(
                        createSmallButton("保质期与批次", false, new MainActionTask(this, 20)),
                        new LinearLayout.LayoutParams(dpToPx(130), dpToPx(48))
                    );
                    inventoryLayout.addView(toolbar);

                    EditText searchInput = createInputField("搜索商品名、规格、条码或商品编码", InputType.TYPE_CLASS_TEXT);
                    searchInput.setSingleLine(true);
                    searchInput.setText(productKeyword);
                    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
                    setMarginsDp(searchParams, 0, 0, 0, 8);
                    inventoryLayout.addView(searchInput, searchParams);

                    HorizontalScrollView filterScroll = new HorizontalScrollView(this);
                    filterScroll.setHorizontalScrollBarEnabled(false);
                    shelfFilterBar = new LinearLayout(this);
                    filterScroll.addView(shelfFilterBar);
                    inventoryLayout.addView(filterScroll, new LinearLayout.LayoutParams(-1, dpToPx(48)));

                    inventoryList = new ListView(this);
                    inventoryList.setDivider(new ColorDrawable(0));
                    inventoryList.setDividerHeight(dpToPx(6));
                    inventoryList.setCacheColorHint(0);
                    inventoryList.setItemsCanFocus(true);
                    inventoryList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    inventoryAdapter = new ReceiptListAdapter(this);
                    inventoryList.setAdapter(inventoryAdapter);
                    inventoryList.setOnScrollListener(new ListScrollListener(this));
                    inventoryLayout.addView(inventoryList, new LinearLayout.LayoutParams(-1, 0, 1));

                    contentFrame.addView(inventoryLayout, new FrameLayout.LayoutParams(-1, -1));
                    inventoryLayout.requestFocus();
                    rebuildShelves(true, null);
                    // The watcher is added last, after setText and the first rebuildShelves.
                    // Otherwise the prefilled search text would trigger it during construction.
                    searchInput.addTextChangedListener(new InputTextWatcher(this, 1));
                } else {
                    if (inventoryLayout.getParent() != contentFrame) {
                        // A view that still has a parent cannot be added to another ViewGroup, so
                        // it is detached from its old parent first.
                        if (inventoryLayout.getParent() instanceof ViewGroup) {
                            ((ViewGroup) inventoryLayout.getParent()).removeView(inventoryLayout);
                        }
                        contentFrame.removeAllViews();
                        contentFrame.addView(inventoryLayout, new FrameLayout.LayoutParams(-1, -1));
                    }
                    // Passes true only when shelvesCatalog is no longer the same object as catalog. This
                    // is a reference comparison, not a content comparison.
                    rebuildShelves(shelvesCatalog != catalog, null);
                }
                break;
            case "advice":
                requestReplenishment();
                break;
            case "orders":
                loadOrderFeed(false);
                break;
            case "products-report":
                loadSkuSales(false, false);
                break;
            case "report":
                loadReportFeed();
                break;
            case "members":
                renderMemberPanel();
                break;
            case "settings":
                LinearLayout sidebar = createColumn(0);
                sidebar.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));
                String[][] sections = {
                    {"general", "通用与更新"},
                    {"business", "营业常驻"},
                    {"sound", "声音提醒"},
                    {"devices", "打印与设备"},
                    {"appearance", "界面字体"},
                    {"resources", "本机维护"}
                };
                for (String[] section : sections) {
                    Button sectionBtn = createActionButton(section[1], false, new PosTaskRunnable(this, section, 1));
                    // The tag "pos-settings-tab-" plus the section id identifies each section
                    // button.
                    sectionBtn.setTag("pos-settings-tab-" + section[0]);
                    sectionBtn.setTextSize(15);
                    sectionBtn.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(14));
                    sectionBtn.setMinWidth(0);
                    sectionBtn.setMinimumWidth(0);
                    sectionBtn.setMinHeight(dpToPx(56));
                    sectionBtn.setMinimumHeight(dpToPx(56));
                    settingsTabs.put(section[0], sectionBtn);
                    sidebar.addView(sectionBtn);
                }

                contentScroll = new ScrollView(this);
                contentScroll.setTag("pos-settings-detail");
                contentScroll.setFillViewport(true);
                contentLayout = createColumn(0);
                contentLayout.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(16));
                contentScroll.addView(contentLayout);

                settingsLayout = new SettingsLayout(this, sidebar, contentScroll);
                contentFrame.addView(settingsLayout, new LinearLayout.LayoutParams(-1, -1));
                showSettingsSection(settingsSection);
                // Check for updates at most once every 30 seconds
                if (System.currentTimeMillis() - appUpdater.lastCheckTime >= 30000L) {
                    appUpdater.checkForUpdate(false, true);
                }
                break;
            case "attendance":
                contentFrame.removeAllViews();
                LinearLayout attendanceLayout = new LinearLayout(this);
                attendanceLayout.setOrientation(LinearLayout.HORIZONTAL);
                attendanceLayout.setGravity(Gravity.CENTER);

                LinearLayout attendanceCard = createColumn(Gravity.CENTER);
                attendanceCard.setGravity(Gravity.CENTER);
                attendanceCard.setPadding(dpToPx(30), dpToPx(30), dpToPx(30), dpToPx(30));
                attendanceCard.setBackground(createBadgeDrawable(Color.WHITE, 20, 1, COLOR_DIVIDER));
                attendanceCard.addView(
                    createLabel(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()), 58, COLOR_GREEN, true)
                );
                attendanceCard.addView(
                    createLabel(new SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(new Date()), 15, COLOR_MUTED, false)
                );

                Button punchBtn = createActionButton("立即打卡", true, new MainActionTask(this, 17));
                LinearLayout.LayoutParams punchParams = new LinearLayout.LayoutParams(dpToPx(280), dpToPx(56));
                setMarginsDp(punchParams, 0, 22, 0, 0);
                attendanceCard.addView(punchBtn, punchParams);
                attendanceCard.addView(
                    createLabel("登录不会自动计入考勤\n当日最早记录为上班，最晚记录为下班\n凌晨 4 点前的打卡归属前一个工作日", 12, COLOR_MUTED, false)
                );
                attendanceLayout.addView(attendanceCard, new LinearLayout.LayoutParams(dpToPx(520), dpToPx(390)));
                contentFrame.addView(attendanceLayout, new LinearLayout.LayoutParams(-1, -1));
                break;
            // Unknown tab names fall back to the sale panel.
            default:
                renderSaleScreen(false);
        }
    }

    public final double getAmountDue() {
        if (pendingPaymentIntent != null) {
            return pendingPaymentIntent.optDouble("amount");
        }
        // Priority is pendingPaymentIntent, then rechargeRequest, then the computed totals in cents.
        // For example, 1250 gives 12.5. optDouble without a fallback yields NaN when "amount" is
        // absent.
        return rechargeRequest != null ? rechargeRequest.optDouble("amount") : splitPayment().endTime / 100.0;
    }

    public final void pollPaymentStatus() {
        if (pendingPaymentIntent == null || statusPollInFlight) {
            return;
        }
        // statusPollInFlight is set before the request, so repeat calls return early while a status
        // poll is outstanding.
        statusPollInFlight = true;
        // The id is captured now and handed to the callback, because pendingPaymentIntent may be
        // replaced or cleared before the response arrives.
        String expectedId = pendingPaymentIntent.optString("id");
        apiClient.request(
            "POST",
            "/api/pos/payment-intents/" + urlEncode(pendingPaymentIntent.optString("id")) + "/status",
            new SafeJsonObject(),
            newRequestCallback(
                new PaymentCallback2(this, expectedId, 3),
                new PosResponseHandler(this, 4)
            )
        );
    }


    public final void showCollectionConfirming(String title) {
        // The previous pending dialog is dismissed first, so loadingDialog always refers to the
        // one on screen.
        dismissPendingDialog();
        PaymentQrDialog confirmingDialog = new PaymentQrDialog(this, getAmountDue(), paymentSubtitle());
        confirmingDialog.showMessage(title, "请等待支付平台确认到账，请勿重复收款", true, false);
        confirmingDialog.setStatusText("收款结果确认中");
        // Not cancelable, so back-press cannot hide the dialog while the result is unconfirmed.
        confirmingDialog.setCancelable(false);
        loadingDialog = confirmingDialog;
        confirmingDialog.show();
    }

    public final String paymentSubtitle() {
        if (rechargeRequest != null) {
            return "会员充值";
        }
        // A positive balance share means part of the bill comes from member balance. For example,
        // 1250 cents shows as 12.5 before formatMoney.
        long balanceCents = splitPayment().startTime;
        return balanceCents > 0 ? "会员余额 ¥" + formatMoney(balanceCents / 100.0) + " · 本次补付" : "商品收款";
    }

    /** 构建收银结算请求体 */
    public final SafeJsonObject buildCheckoutRequest() {
        JSONArray items = new JSONArray();
        for (ReceiptLine2 cartItem : cartItems) {
            SafeJsonObject row = new SafeJsonObject();
            row.putObject("skuId", cartItem.skuId);
            row.putInt("quantity", cartItem.quantity);
            row.putObject("selectedOptions", cartItem.selectedOptions);
            items.put(row);
        }
        JSONArray couponIds = new JSONArray();
        // Coupon ids are sent only in manual mode with a member. selectedCouponId must be non-null
        // here.
        if (currentMember != null && "manual".equals(couponMode) && !selectedCouponId.isEmpty()) {
            couponIds.put(selectedCouponId);
        }
        SafeJsonObject body = new SafeJsonObject();
        body.putObject("mode", "pickup");
        body.putObject("items", items);
        body.putObject("memberPhone", currentMember == null ? "" : currentMember.optString("phone"));
        body.putBoolean("autoCoupon", "auto".equals(couponMode));
        body.putBoolean("usePoints", false);
        // Balance preference is requested whenever a member is logged in.
        body.putBoolean("balancePreference", currentMember != null);
        body.putObject("couponSelectionMode", couponMode);
        body.putObject("couponIds", couponIds);
        body.putBoolean("useMemberDiscount", useMemberDiscount);
        // Any channel other than "balance" or "cash", including null, is sent as "auto".
        String paymentMethod = "balance".equals(this.paymentMethod) ? "balance" : "cash".equals(this.paymentMethod) ? "cash" : "auto";
        body.putObject("paymentMethod", paymentMethod);
        body.putDouble("discountFold", discountRate);
        body.putDouble("manualDiscount", reductionAmount);
        body.putObject("finalPrice", targetAmount);
        return body;
    }

    public final void showPaymentQrDialog(String heading, Bitmap qrCodeBitmap) {
        dismissPendingDialog();
        // A null bitmap shows a waiting state with no QR code. It keeps the same query and close
        // actions.
        if (qrCodeBitmap == null) {
            PaymentQrDialog pendingDialog = new PaymentQrDialog(this, getAmountDue(), paymentSubtitle());
            pendingDialog.showMessage("已扫码，等待到账确认", "顾客可能需要输入支付密码，请勿重复扫码", true, false);
            pendingDialog.setStatusText("正在自动查询付款结果");
            pendingDialog.addButton("立即查询收款结果", true, new MainActionRunner(this, 6));
            pendingDialog.addTextLink("关闭支付单", new MainActionRunner(this, 7));
            pendingDialog.setCancelable(false);
            loadingDialog = pendingDialog;
            pendingDialog.show();
            return;
        }
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = createColumn(1);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dpToPx(30), dpToPx(24), dpToPx(30), dpToPx(24));
        TextView title = createLabel(heading, 21, COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        panel.addView(createLabel("本次收款 ¥".concat(formatMoney(getAmountDue())), 28, COLOR_WARNING, true));
        panel.addView(createLabel(paymentSubtitle(), 12, COLOR_MUTED, false));
        ImageView qrView = new ImageView(this);
        qrView.setImageBitmap(qrCodeBitmap);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(qrView, new LinearLayout.LayoutParams(dpToPx(250), dpToPx(250)));
        panel.addView(createLabel("正在安全查单，请勿重复收款", 12, COLOR_MUTED, false));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(createActionButton("关闭支付单", false, new MainActionRunner(this, 7)),
                new LinearLayout.LayoutParams(0, dpToPx(48), 1));
        Button orderButton = createActionButton("立即查单", true, new MainActionRunner(this, 6));
        LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(0, dpToPx(48), 1);
        setMarginsDp(orderParams, 10, 0, 0, 0);
        actions.addView(orderButton, orderParams);
        LinearLayout.LayoutParams actionsParams = createFullWidthParams();
        setMarginsDp(actionsParams, 0, 14, 0, 0);
        panel.addView(actions, actionsParams);
        loadingDialog.setContentView(panel);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Fonts, background and size are applied only after show(), once the dialog window exists.
        // Each step is guarded against a null window.
        if (loadingDialog.getWindow() != null) {
            FontManager.register(loadingDialog.getWindow().getDecorView());
        }
        if (loadingDialog.getWindow() != null) {
            GradientDrawable background = createBadgeDrawable(0xFFFFFFFF, 22, 0, 0xFFFFFFFF);
            loadingDialog.getWindow().setBackgroundDrawable(background);
            // The fixed 560 by 540 dp size is set after show() so it applies to the shown window.
            loadingDialog.getWindow().setLayout(dpToPx(560), dpToPx(540));
        }
    }

    public final void handlePaymentError(String reason, int statusCode) {
        dismissPendingDialog();
        // The balance PIN is cleared on every error path, so a retry must enter it again.
        balancePin = "";
        // Auth failures skip the state reset below, so any stored collection recovery record is
        // kept.
        if (statusCode == 401 || statusCode == 403) {
            handleRequestError(reason, statusCode);
            return;
        }
        // 网络异常或服务端错误时结果未知，转为查询原单
        if (statusCode == 0 || statusCode >= 500) {
            showToast("收款结果待确认，正在查询原单，请勿重复收款");
            recoverPendingCollection();
            return;
        }
        // Only a definite rejection clears the recovery record and drops the recharge request. The
        // member is then reloaded, or the cart is recalculated when there is no member.
        clearCollectionRecovery();
        rechargeRequest = null;
        if (currentMember != null) {
            loginMember();
        } else {
            resetAndRecalculate();
        }
        handleRequestError(reason, statusCode);
    }

    public final Button createNavButton(String navTab, String iconName, Runnable navAction) {
        Button navButton = new Button(this);
        navButton.setAllCaps(false);
        navButton.setText(navTab);
        navButton.setTextSize(13);
        int navColor = COLOR_MUTED;
        navButton.setTextColor(navColor);
        navButton.setGravity(Gravity.CENTER);
        navButton.setIncludeFontPadding(false);
        navButton.setPadding(0, 0, 0, 0);
        int minInset = 0;
        navButton.setMinWidth(minInset);
        navButton.setMinimumWidth(minInset);
        navButton.setMinHeight(minInset);
        navButton.setMinimumHeight(minInset);
        Drawable iconDrawable = createIconDrawable(iconName, navColor);
        navButton.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
        navButton.setCompoundDrawablePadding(dpToPx(4));
        navButton.setTag("pos-nav-" + iconName);
        // Colour 0 is fully transparent, so only the 10 dp rounded shape applies.
        navButton.setBackground(createBadgeDrawable(0, 10, 0, 0));
        navButton.setOnClickListener(new RunnableClick(navAction, 0));
        return navButton;
    }

    public final void startRefund(JSONObject order, boolean allItemsSelected) {
        try {
            // Any exception while building the refund dialog, for example from bad order data,
            // ends in a toast instead of a crash.
            CallbackGuard refundCallback = newRequestCallback(new PosResponseHandler(this, 5), new PosResponseHandler(this, 10));
            RefundDialog refundDialog = new RefundDialog(this, apiClient, order, allItemsSelected, refundCallback);
            refundAlert = refundDialog.show();
        } catch (Exception refundError) {
            showToast("订单退款资料无效，请刷新订单后重试");
        }
    }

    public final String recoveryKey() {
        // The employee id is appended after "|". With no employee the key ends in "|".
        return buildCacheKey() + "|" + (currentEmployee == null ? "" : currentEmployee.optString("id"));
    }

    public final void applyDeliveryInbox(JSONObject response) {
        JSONObject deliveryInbox = response.optJSONObject("deliveryInbox");
        // A response without an inbox is not an error. The list is emptied and the banner is
        // updated as not loaded.
        if (deliveryInbox == null) {
            deliveryInboxLoaded = false;
            pendingOrders = new JSONArray();
            updateDeliveryBanner(false);
            return;
        }
        JSONArray orderRows = deliveryInbox.optJSONArray("rows");
        // The whole inbox is checked before any field is assigned, so a malformed response throws
        // and leaves the previous pendingOrders, providerReady and banner as they were. Protocol
        // version must be 1, and at most 200 rows are accepted.
        if (deliveryInbox.optInt("protocolVersion") != 1 || orderRows == null || orderRows.length() > 200) {
            throw new IllegalArgumentException("配送安排格式无效");
        }
        long serverTimeMillis = parseIsoToMillis(deliveryInbox.optString("serverTime"));
        if (serverTimeMillis <= 0) {
            throw new IllegalArgumentException("配送提醒时间无效");
        }
        for (int rowIndex = 0; rowIndex < orderRows.length(); rowIndex += 1) {
            JSONObject orderRow = orderRows.optJSONObject(rowIndex);
            // Each row needs a non-empty orderId and taskId of at most 200 characters. One bad row
            // rejects the whole inbox.
            if (orderRow == null || orderRow.optString("orderId").isEmpty() || orderRow.optString("orderId").length() > 200
                    || orderRow.optString("taskId").isEmpty() || orderRow.optString("taskId").length() > 200) {
                throw new IllegalArgumentException("配送订单标识无效");
            }
            // These results are discarded. The calls only subject each timestamp field to
            // parseIsoToMillis before the rows are accepted.
            parseIsoToMillis(orderRow.optString("responseDueAt"));
            parseIsoToMillis(orderRow.optString("dispatchAt"));
            parseIsoToMillis(orderRow.optString("reservedAt"));
        }
        deliveryInboxLoaded = true;
        pendingOrders = orderRows;
        providerReady = deliveryInbox.optBoolean("providerReady");
        // elapsedRealtime counts from boot and does not jump when the device wall clock is
        // changed. Pairing it with the server time lets later code measure elapsed time against
        // the server's clock.
        long elapsedTime = SystemClock.elapsedRealtime();
        // 记录服务端时间与本地开机时钟的对应关系
        freshness.offsetMs = serverTimeMillis;
        freshness.startMs = elapsedTime;
        freshness.active = true;
        updateDeliveryBanner(true);
        // The open delivery dialog is refreshed only when its list has been built.
        if (deliveryDialog != null && deliveryDialog.isShowing() && deliveryList != null) {
            renderDeliveryList();
        }
    }

    public final void showMemberRegistration() {
        LinearLayout content = createColumn(0);
        content.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), 0);
        EditText phoneInput = createInputField("11 位手机号", InputType.TYPE_CLASS_PHONE);
        EditText nameInput = createInputField("会员姓名（选填）", InputType.TYPE_CLASS_TEXT);
        content.addView(phoneInput, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
        setMarginsDp(nameParams, 0, 8, 0, 0);
        content.addView(nameInput, nameParams);
        FontDialogBuilder dialogBuilder = new FontDialogBuilder(this);
        dialogBuilder.setTitle("手动注册会员");
        dialogBuilder.setMessage("手机号是会员唯一识别凭证，注册完成后自动登录当前订单。");
        dialogBuilder.setView(content);
        dialogBuilder.setNegativeButton("取消", null);
        dialogBuilder.setPositiveButton("注册并登录", null);
        AlertDialog alertDialog = dialogBuilder.create();
        // The positive button has no listener of its own. The show listener receives the dialog
        // and both inputs to handle registration.
        alertDialog.setOnShowListener(new DialogShowListener3(1, alertDialog, phoneInput, nameInput, this));
        alertDialog.show();
    }

    /**
     * Returns false only when the status is not "success" or the result carries neither an order
     * nor a recharge order. True means the result was consumed, including duplicates already
     * shown.
     */
    public final boolean handlePaymentResult(JSONObject paymentResult) {
        if (!"success".equals(paymentResult.optString("status"))) {
            return false;
        }
        JSONObject rechargeOrder = paymentResult.optJSONObject("rechargeOrder");
        if (rechargeOrder == null) {
            if (paymentResult.optJSONObject("order") == null) {
                return false;
            }
            // Recovery is cleared before the id checks, so even a success without an order id
            // drops the stored record.
            clearCollectionRecovery();
            JSONObject order = paymentResult.optJSONObject("order");
            if (order == null || order.optString("id").isEmpty()) {
                paymentPending = false;
                showToast("未获得有效订单，请查单确认");
                return true;
            }
            // 同一订单的重复结果不再处理
            if (order.optString("id").equals(activeOrderId)) {
                return true;
            }
            // The id is stored before the cart is reset, so a second delivery of the same result
            // returns early above.
            activeOrderId = order.optString("id");
            paymentPending = false;
            paymentParams = null;
            dismissPendingDialog();

            setStatus("● 数据已连接", COLOR_GREEN);
            String orderNo = order.optString("orderNo");

            clearDraft();
            cartItems.clear();
            checkoutQuote = null;
            reductionAmount = 0.0;
            // 10.0 is the reset value later sent as discountFold.
            discountRate = 10.0;
            targetAmount = null;
            pendingPaymentIntent = null;
            selectedCouponId = "";
            couponMode = "auto";
            useMemberDiscount = true;
            PaymentQrDialog successDialog = new PaymentQrDialog(this, order.optDouble("finalPayable"), "收款结果");
            successDialog.showMessage("收款成功", "本单已完成收款", false, true);
            order.optString("mode");
            order.optString("sourcePlatform");
            order.optString("channel");
            String pickupCode = PosHelper.digitsOnlyOrEmpty(order.optString("dailyOrderNo", order.optString("pickupCode")));
            StringBuilder statusText = new StringBuilder();
            if (!pickupCode.isEmpty()) {
                statusText.append("取餐码 ").append(pickupCode).append(" · ");
            }
            statusText.append("订单 ").append(orderNo);
            successDialog.setStatusText(statusText.toString());
            successDialog.addButton("完成，继续收银", true, new DismissTask2(successDialog, 0));
            if (PosHelper.shouldPrintOrder(order, catalog)) {
                successDialog.addTextLink("打印 / 重打小票", new ScanTask(this, successDialog, order, 0));
            }
            successDialog.show();
            // With a member logged in, any running countdown is cancelled first so only one
            // 30-second countdown ticks. The task is posted at 1000 ms, and payment stays disabled
            // on the sale tab.
            if (currentMember != null) {
                cancelMemberCountdown();
                countdownSeconds = 30;
                memberCountdownTask = new ActivityTimerTask(this, 1);
                mainHandler.postDelayed(memberCountdownTask, 1000);
                if ("sale".equals(activeTab)) {
                    setPaymentEnabled(false);
                }
            }
            loadBootstrap();
            loginMember();
            if (PosHelper.shouldPrintOrder(order, catalog)) {
                PosPeripheralManager bluetoothMgr = peripheralManager;
                SharedPreferences prefsStore = bluetoothMgr.prefs;
                // Auto-printing needs auto_print, which defaults to true, and a non-empty saved
                // printer.
                boolean autoPrintEnabled = prefsStore.getBoolean("auto_print", true);
                boolean hasPrinter = !prefsStore.getString("printer", "").isEmpty();
                if (autoPrintEnabled && hasPrinter) {
                    if (PosHelper.shouldPrintOrder(order, catalog)) {
                        bluetoothMgr.printReceipt(order, catalog, false);
                    }
                }
            }
            return true;
        } else {
            paymentPending = false;
            rechargeBusy = false;
            paymentParams = null;
            dismissPendingDialog();
            pendingPaymentIntent = null;
            clearCollectionRecovery();
            rechargeRequest = null;
            if (rechargeOrder.optString("id").equals(activeRechargeId)) {
                return true;
            }
            activeRechargeId = rechargeOrder.optString("id");
            // The member is replaced only when the response includes one, otherwise the current
            // member object is kept.
            if (paymentResult.optJSONObject("member") != null) {
                currentMember = paymentResult.optJSONObject("member");
            }
            PaymentQrDialog rechargeDialog = new PaymentQrDialog(this, rechargeOrder.optDouble("amount"), "会员充值");
            String rewardStatus = rechargeOrder.optString("rewardsStatus");
            rechargeDialog.showMessage("充值到账成功", "pending".equals(rewardStatus) ? "余额已到账，赠券待后台补发核对" : "余额与充值权益已同步", false, true);
            rechargeDialog.setStatusText("原充值单 " + rechargeOrder.optString("id"));
            rechargeDialog.addButton("完成", true, new DismissTask2(rechargeDialog, 0));
            rechargeDialog.show();
            resetAndRecalculate();
            loadBootstrap();
            return true;
        }
    }

    public final void recoverPendingCollection() {
        // Nothing runs without a logged-in employee. It also returns if a recovery request is
        // already in flight or a payment is still pending.
        if (currentEmployee == null || pendingRefresh || paymentPending || pendingPaymentIntent != null || paymentParams != null) {
            return;
        }
        SharedPreferences recoveryPrefs = getSharedPreferences("pos-collection-recovery", Context.MODE_PRIVATE);
        // Records are keyed per cache key and employee, so another employee never picks up this
        // record.
        String storedRecovery = recoveryPrefs.getString(recoveryKey(), "");
        if (storedRecovery.isEmpty()) {
            return;
        }
        try {
            JSONObject storedState = new JSONObject(storedRecovery);
            clientRequestId = storedState.optString("clientRequestId");
            JSONObject recharge = storedState.optJSONObject("recharge");
            if (recharge != null) {
                // The recharge is rebuilt into rechargeRequest so the dialogs show it as a member
                // recharge again.
                SafeJsonObject poorParams = new SafeJsonObject();
                poorParams.putObject("planId", recharge.optString("planId"));
                poorParams.putObject("memberPhone", recharge.optString("memberPhone"));
                poorParams.putDouble("amount", recharge.optDouble("amount"));
                rechargeRequest = poorParams;
            }
        } catch (JSONException parseException) {
            // An unreadable record marks collection as pending but sends no request and leaves
            // pendingRefresh false.
            showToast("原收款记录需要核对，请联系管理员");
            collectionPending = true;
            return;
        }
        collectionPending = true;
        // This marks the recover request as in flight, so repeated calls return at the guard
        // above.
        pendingRefresh = true;
        apiClient.get("/api/pos/payment-intents/recover?clientRequestId=" + urlEncode(clientRequestId), newRequestCallback(new PosResponseHandler(this, 1), new PosResponseHandler(this, 2)));
    }

    // 仅当请求序号与缓存键均未变化时，响应才仍然有效
    public final boolean isRequestCurrent(boolean forReplenishment, long session, long requestSeq, String cacheKey) {
        // Once the activity is destroyed, every pending response counts as stale.
        if (isDestroyed()) {
            return false;
        }
        return session == sessionGeneration &&
                requestSeq == (forReplenishment ? replenishmentRequestSeq : analysisRequestSeq) &&
                cacheKey.equals(buildCacheKey());
    }

    public final void showCashConfirm() {
        PaymentQrDialog cashDialog = new PaymentQrDialog(this, getAmountDue(), paymentSubtitle());
        cashDialog.showMessage("确认现金收款", "实际收到本次现金金额后确认入账", false, false);
        cashDialog.setStatusText("确认前不会扣减余额或完成订单");
        cashDialog.addButton("已收到现金，确认收款", true, new DismissTask(this, cashDialog, 0));
        cashDialog.addTextLink("取消", new DismissTask(this, cashDialog, 1));
        cashDialog.show();
        // The cancel listener is attached after show(), so cancelling by back-press goes through
        // CancelListener.
        cashDialog.setOnCancelListener(new CancelListener(this, 0));
    }

    public final void updateRefreshButton() {
        boolean isRefreshing = loading;
        boolean isLocked = paymentPending;
        boolean isActionLocked = statusPollInFlight;
        boolean hasPendingTask = pendingPaymentIntent != null;
        // A loading flag whose sync stamp no longer matches catalogSyncGeneration is treated as finished
        // and cleared, even when the button is absent.
        if (isRefreshing && loadingSyncGeneration != catalogSyncGeneration) {
            loading = false;
            isRefreshing = false;
        }
        if (refreshButton == null) {
            return;
        }
        boolean isSaleTab = "sale".equals(activeTab);
        // The button shows only on the sale tab.
        refreshButton.setVisibility(isSaleTab ? View.VISIBLE : View.GONE);
        // Refresh is blocked while loading, during payment, while discount editing is on, or while
        // a payment is pending.
        boolean canRefresh = (!isRefreshing && !isLocked && !isActionLocked && !hasPendingTask);
        refreshButton.setEnabled(canRefresh);
        float alpha = canRefresh ? 1.0f : 0.45f;
        refreshButton.setAlpha(alpha);
        String description = isRefreshing ? "正在刷新商品与库存" : "刷新商品与库存";
        refreshButton.setContentDescription(description);
    }

    public final Button createSmallButton(String label, boolean primary, Runnable action) {
        Button button = createActionButton(label, primary, action);
        button.setTextSize(13);
        int minimumWidth = 0;
        button.setMinWidth(minimumWidth);
        button.setMinimumWidth(minimumWidth);
        return button;
    }


    /**
     * Asks for confirmation before arranging delivery. Ignored while another delivery action is in
     * progress, so a second dialog cannot be stacked on a pending one.
     */
    public final void showDeliveryConfirm(JSONObject order, String mode, int leadMinutes) {
        if (deliveryBusy) {
            return;
        }
        String message = "订单 " + order.optString("orderNo") + "\n";
        if ("scheduled".equals(mode)) {
            // The dispatch time is the reserved delivery time minus the lead. For example,
            // reservedAt 12:00 with leadMinutes 60 gives 11:00. The 1000L factor makes the product
            // a long before it is subtracted from epoch milliseconds.
            long dispatchMillis = parseIsoToMillis(order.optString("reservedAt"))
                    - leadMinutes * 60 * 1000L;
            message += "将在 " + DateFormats.formatMinute(Instant.ofEpochMilli(dispatchMillis).toString())
                    + " 自动询价并呼叫闪送骑手。请在此时备好商品；这是派单时间，送达仍受骑手和路况影响。";
        } else if ("self".equals(mode)) {
            message += "由门店自行安排配送，不呼叫闪送骑手。";
        } else {
            message += "现在开始询价并呼叫闪送骑手，请确认商品可以取件。"
                    + "报价超过门店运费上限或提交失败时会停止并提醒。";
        }
        new FontDialogBuilder(this)
                .setTitle("确认配送安排")
                .setMessage(message)
                .setNegativeButton("返回", null)
                .setPositiveButton("确认安排", new DeliveryPlanClickListener(this, order, mode, leadMinutes))
                .show();
    }

    public final void refreshFontLabel() {
        if (fontStatusView == null || fontManager == null) return;
        String fontId = fontManager.state.fontId;
        String fontName;
        // Unknown or missing font ids are shown as the system font.
        switch (fontId == null ? "" : fontId) {
            case "kingnam-maiyuan" -> fontName = "荆南麦圆";
            case "chill-round" -> fontName = "寒蝉半圆体";
            case "wenkai-gb" -> fontName = "霞鹜文楷 GB";
            default -> fontName = "系统字体";
        }
        fontStatusView.setText(fontManager.loading
                ? "当前配置：" + fontName + " · 字体加载中，暂用系统字体"
                : fontManager.loadFailed
                ? "当前配置：" + fontName + " · 加载失败，暂用系统字体，可重试"
                : "当前字体：" + fontName + " · 已应用");
    }

    public final void scheduleFontThemePoll() {
        // The fontThemeTask check keeps only one task posted. A second call before it clears does
        // nothing. An empty store name also blocks scheduling.
        if (!active || currentEmployee == null || !catalogApplied || deviceInfo == null
                || stockSync.merchantId.isEmpty() || fontThemeTask != null) {
            return;
        }
        fontThemeTask = new ActivityTimerTask(this, 6);
        mainHandler.post(fontThemeTask);
    }

    public final void startMerchantQrPayment(String provider) {
        if (!hasPaymentCapability(provider, "merchant_qr")) {
            showToast(paymentMethodLabel(provider) + "动态订单码尚未开通");
            return;
        }
        // Capability is checked first, so an unavailable provider still gets its toast while a
        // payment is pending. After that, repeat taps are dropped until the current intent
        // settles.
        if (paymentPending || pendingPaymentIntent != null) {
            return;
        }
        SafeJsonObject request = buildCollectionRequest("");
        if (request == null) {
            return;
        }
        request.putObject("provider", provider);
        request.putObject("flow", "merchant_qr");
        balancePin = "";
        // Set before the request goes out so that a tap arriving before the response is rejected
        // by the check above.
        paymentPending = true;
        showCollectionConfirming("正在生成本单动态收款码…");
        apiClient.request("POST", "/api/pos/payment-intents", request, newRequestCallback(
                new ResponseCallback2(this, request, provider, 1),
                new PaymentCallback(this, request, 2)));
    }

    public final void rebuildShelves(boolean forceRebuild, JSONArray changedProducts) {
        if (inventoryAdapter == null || catalog == null) return;
        // A full rebuild happens only when forced or when catalog is a different object from the
        // last one built. An in-place change to the same object falls through to the per-SKU
        // refresh below.
        if (forceRebuild || shelvesCatalog != catalog) {
            shelvesCatalog = catalog;
            ReceiptListAdapter adapter = inventoryAdapter;
            adapter.items.clear();
            adapter.indexById.clear();
            adapter.sectionsByKey.clear();
            // Shelves come from inventoryShelves, falling back to categories, then to an empty
            // list.
            JSONArray shelves = adapter.activity.catalog == null ? null
                    : adapter.activity.catalog.optJSONArray("inventoryShelves");
            if (shelves == null) {
                shelves = adapter.activity.catalog == null ? null : adapter.activity.catalog.optJSONArray("categories");
            }
            if (shelves == null) shelves = new JSONArray();
            HashMap<String, HashSet<String>> sectionProducts = new HashMap<>();
            for (int i = 0; i < shelves.length(); i++) {
                JSONObject shelf = shelves.optJSONObject(i);
                if (shelf == null) continue;
                String shelfId = shelf.optString("id");
                // "all" and "unassigned" are reserved tab keys, so shelves using them, or with no
                // id, are skipped and cannot clash with the built-in tabs.
                if (shelfId.isEmpty() || "all".equals(shelfId) || "unassigned".equals(shelfId)) continue;
                adapter.sectionsByKey.put(shelfId, shelf.optString("name")
                        + (shelf.optBoolean("enabled", true) ? "" : "（停用货架）"));
                JSONArray productIds = shelf.optJSONArray("productIds");
                if (productIds != null) {
                    HashSet<String> ids = new HashSet<>();
                    for (int j = 0; j < productIds.length(); j++) ids.add(productIds.optString(j));
                    sectionProducts.put(shelfId, ids);
                }
            }
            adapter.sectionsByKey.put("unassigned", "未分配货架");
            JSONArray products = adapter.activity.catalog.optJSONArray("inventoryProducts");
            if (products == null) products = adapter.activity.catalog.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product == null || !product.optBoolean("enabled", true)) continue;
                HashSet<String> matchedSections = new HashSet<>();
                HashSet<String> explicitShelfIds = new HashSet<>();
                JSONArray productShelfIds = product.optJSONArray("shelfIds");
                for (int j = 0; productShelfIds != null && j < productShelfIds.length(); j++) {
                    explicitShelfIds.add(productShelfIds.optString(j));
                }
                String primarySection = "unassigned";
                // Shelf membership is decided in this order: the shelf's own productIds list if it
                // has one, otherwise the product's shelfIds, otherwise its categoryId. The primary
                // section is the first match in key order. A product with no match lands in
                // "unassigned".
                for (String sectionKey : (Set<String>) adapter.sectionsByKey.keySet()) {
                    if ("unassigned".equals(sectionKey)) continue;
                    HashSet<String> ids = sectionProducts.get(sectionKey);
                    boolean matched = ids != null ? ids.contains(product.optString("id"))
                            : productShelfIds != null ? explicitShelfIds.contains(sectionKey)
                            : sectionKey.equals(product.optString("categoryId"));
                    if (matched) {
                        matchedSections.add(sectionKey);
                        if ("unassigned".equals(primarySection)) primarySection = sectionKey;
                    }
                }
                if (matchedSections.isEmpty()) matchedSections.add("unassigned");
                JSONArray skus = product.optJSONArray("skus");
                // A product without SKUs still gets one row with a null SKU. That row is not added
                // to indexById, so it cannot be found or refreshed by SKU id.
                if (skus == null || skus.length() == 0) {
                    adapter.items.add(new ProductRow(product, null, primarySection, matchedSections));
                }
                for (int j = 0; skus != null && j < skus.length(); j++) {
                    JSONObject sku = skus.optJSONObject(j);
                    // SKU rows need a non-empty id because that id keys indexById. A repeated id
                    // replaces the earlier index entry, but both rows stay in items.
                    if (sku == null || !sku.optBoolean("enabled", true) || sku.optString("id").isEmpty()) continue;
                    ProductRow entry = new ProductRow(product, sku, primarySection, matchedSections);
                    adapter.items.add(entry);
                    adapter.indexById.put(entry.skuId, entry);
                }
            }
            shelfFilterBar.removeAllViews();
            categoryLabels.clear();
            // If the selected shelf disappeared with the new catalog, the selection falls back to
            // "all" before the tabs are rebuilt.
            if (!"all".equals(selectedCategory) && !inventoryAdapter.sectionsByKey.containsKey(selectedCategory)) {
                selectedCategory = "all";
            }
            addTabButton(shelfFilterBar, "all", "全部货架");
            for (Map.Entry<String, String> section
                    : (Set<Map.Entry<String, String>>) inventoryAdapter.sectionsByKey.entrySet()) {
                addTabButton(shelfFilterBar, section.getKey(), section.getValue());
            }
            refreshShelves(false);
            return;
        }
        // Only reached when the catalog object is unchanged. Each snapshot's skuId is rebound in
        // place without rebuilding the list.
        if (changedProducts != null) {
            for (int i = 0; i < changedProducts.length(); i++) {
                JSONObject snapshot = changedProducts.optJSONObject(i);
                if (snapshot != null) refreshSkuEntry(snapshot.optString("skuId"));
            }
        }
    }

    public final void scheduleRefresh() {
        if (!active || currentEmployee == null || !catalogApplied || deviceInfo == null) {
            return;
        }
        ResidentMode.listeners.add(residentStatusListener);
        ResidentMode.startIfEnabled(this);
        // Runs on every call, even when the refresh task is already scheduled below.
        applySyncState();
        if (refreshTask != null) {
            return;
        }
        refreshTask = new ActivityTimerTask(this, 4);
        mainHandler.postDelayed(refreshTask, getOrderAlertInterval());
        // Removing any pending pollTask first leaves exactly one instance queued, 15 s from
        // now.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.postDelayed(pollTask, 15000L);
    }

    // True only when the snapshot belongs to the current session, client and cart state.
    public final boolean isSnapshotCurrent(ReceiptTemplateRequest snapshot) {
        // Every field must match. Client and generation are compared by identity, so a replaced
        // client or a new generation invalidates older snapshots even when the other fields are
        // equal. Snapshots with an empty cache key, employee id or merchant id are never current.
        if (isDestroyed() || !syncingTemplate || currentEmployee == null || deviceInfo == null) return false;
        long currentTemplateSyncSeq = templateSyncSeq;
        long currentSession = sessionGeneration;
        String currentCacheKey = buildCacheKey();
        String currentEmployeeId = currentEmployee.optString("id");
        String currentMerchantId = stockSync.merchantId;
        ApiClient currentClient = apiClient;
        Object currentGeneration = currentClient.generation;
        Object snapshotClient = snapshot.client;
        Object snapshotGeneration = snapshot.clientGeneration;
        String snapshotCacheKey = snapshot.cacheKey;
        String snapshotEmployeeId = snapshot.employeeId;
        String snapshotMerchantId = snapshot.merchantId;
        return snapshotClient != null
                && snapshotGeneration != null
                && !snapshotCacheKey.isEmpty()
                && !snapshotEmployeeId.isEmpty()
                && !snapshotMerchantId.isEmpty()
                && snapshot.templateSyncSeq == currentTemplateSyncSeq
                && snapshot.session == currentSession
                && snapshotClient == currentClient
                && snapshotGeneration == currentGeneration
                && snapshotCacheKey.equals(currentCacheKey)
                && snapshotEmployeeId.equals(currentEmployeeId)
                && snapshotMerchantId.equals(currentMerchantId);
    }

    public final void updateShelfLifeLabel(String skuId) {
        // Only SKUs with a registered tag button are updated. Unknown ids are ignored.
        Button tagView = (Button) shelfLifeButtons.get(skuId);
        if (tagView == null) {
            return;
        }
        JSONObject[] lookup = findEnabledSku(skuId);
        if (lookup == null) {
            return;
        }
        tagView.setText(describeShelfLife(skuId, lookup[0].optInt("shelfLifeDays")));
    }

    public final void startCustomerScanPayment(String provider) {
        if (!hasPaymentCapability(provider, "customer_scan")) {
            rechargeRequest = null;
            balancePin = "";
            showToast("扫码支付尚未开通，请联系管理员");
            return;
        }
        // An already built request is reused, so reopening the scan dialog keeps the same
        // collection parameters. A null result from the builder aborts.
        if (paymentParams == null) {
            paymentParams = buildCollectionRequest("");
        }
        if (paymentParams == null) return;
        peripheralManager.showScanDialog(getAmountDue(),
                new ConsumerDispatcher(this, provider, 0),
                new ActionRunnable(this, provider, 1),
                new MainActionRunner(this, 5),
                false);
    }

    public final void refreshSkuEntry(String skuId) {
        ProductRow2 holder = (ProductRow2) stockRows.get(skuId);
        // Holders can be rebound to other items, so a rebind happens only if the holder still
        // shows this same SKU.
        if (holder != null && holder.boundItem != null && skuId.equals(holder.boundItem.skuId)) {
            holder.bind(holder.boundItem);
        }
    }

    public final void restartPaymentStatusPoll() {
        // Each call pushes the 5 s timer back, so the task fires only after 5 s with no further
        // calls.
        if (paymentPollTask != null) {
            mainHandler.removeCallbacks(paymentPollTask);
        }
        paymentPollTask = new ActivityTimerTask(this, 0);
        mainHandler.postDelayed(paymentPollTask, 5000L);
    }

    public final LinearLayout buildOrderCard(JSONObject order) {
        LinearLayout card = createColumn(0);
        card.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        // An urgent order gets the warning colour on the border, the status text and the bullet.
        boolean urgent = isUrgent(order);
        card.setBackground(createBadgeDrawable(Color.WHITE, 12,
                1, urgent ? COLOR_ERROR : COLOR_DIVIDER));
        String code = order.optString("pickupCode");
        card.addView(createLabel((code.isEmpty() ? "" : "取餐码 " + code + " · ")
                + order.optString("orderNo"), 17, COLOR_TEXT, true));

        boolean reserved = "reserved".equals(order.optString("timing"));
        TextView time = createLabel(reserved
                ? "预约送达：" + DateFormats.formatMinute(order.optString("reservedAt"))
                : "即时配送单", 14, COLOR_TEXT, true);
        LinearLayout.LayoutParams timeParams = createFullWidthParams();
        setMarginsDp(timeParams, 0, 6, 0, 0);
        card.addView(time, timeParams);

        String status;
        // A failure reason overrides every other status, including an arranged plan.
        if (!order.optString("failureReason").isEmpty()) {
            status = order.optString("failureReason");
        } else if ("scheduled".equals(order.optString("planMode"))) {
            status = "已安排：送达前 " + order.optInt("leadMinutes") + " 分钟 · "
                    + DateFormats.formatMinute(order.optString("dispatchAt")) + " 下发";
        } else if ("self".equals(order.optString("planMode"))) {
            status = "已确认商家自配送";
        } else if (order.optBoolean("needsResponse")) {
            // The remaining minutes round up and are never shown below 1. For example, 61 000 ms
            // gives (61 000 + 59 999) / 60 000 = 2, and 0 or a negative value gives 1.
            long remaining = parseIsoToMillis(order.optString("responseDueAt"))
                    - freshness.effectiveTime(SystemClock.elapsedRealtime());
            status = urgent ? "已超过 10 分钟未安排，请立即选择"
                    : "待安排 · " + Math.max(1L, (remaining + 59999L) / 60000L) + " 分钟后强提醒";
        } else {
            status = deliveryStatusLabel(new JSONObject(Collections.singletonMap("status",
                    order.optString("status"))));
        }
        TextView statusView = createLabel((urgent ? "● " : "") + status, 14,
                urgent ? COLOR_ERROR : COLOR_MUTED, urgent);
        LinearLayout.LayoutParams statusParams = createFullWidthParams();
        setMarginsDp(statusParams, 0, 6, 0, 0);
        card.addView(statusView, statusParams);

        // Orders that are no longer editable get only a note and no action buttons.
        if (!order.optBoolean("editable")) {
            card.addView(createLabel("已提交或正在处理，请以闪送官方结果为准。", 12, COLOR_MUTED, false));
            return card;
        }
        // When the order has no providerReady flag, the activity-wide providerReady state decides.
        boolean delivery = order.optBoolean("providerReady", providerReady);
        Button immediate = createActionButton("立即下发闪送", true,
                new ActionRunnable2(this, order, 1));
        immediate.setTag("pos-delivery-immediate");
        immediate.setEnabled(delivery && !deliveryBusy);
        LinearLayout.LayoutParams immediateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        setMarginsDp(immediateParams, 0, 12, 0, 0);
        card.addView(immediate, immediateParams);

        if (reserved) {
            TextView leadLabel = createLabel("预约派单 · 默认提前 60 分钟，可选以下时间",
                    13, COLOR_TEXT, true);
            LinearLayout.LayoutParams leadLabelParams = createFullWidthParams();
            setMarginsDp(leadLabelParams, 0, 12, 0, 6);
            card.addView(leadLabel, leadLabelParams);
            LinearLayout leadOptions = new LinearLayout(this);
            // Narrow screens stack the lead-time buttons vertically.
            boolean stackLeads = getResources().getDisplayMetrics().widthPixels
                    / getResources().getDisplayMetrics().density < 640f;
            leadOptions.setOrientation(stackLeads ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int lead : new int[] {60, 50, 40}) {
                Button option = createActionButton("提前 " + lead + " 分钟", lead == 60,
                        new ActionTask2(this, order, lead, 1));
                option.setTag("pos-delivery-lead-" + lead);
                // A lead option is enabled only while its dispatch time, reservedAt minus the
                // lead, is still in the future. Once a window has started, only later dispatch or
                // immediate dispatch remains.
                option.setEnabled(delivery && !deliveryBusy && parseIsoToMillis(
                        order.optString("reservedAt")) - lead * 60_000L
                        > freshness.effectiveTime(SystemClock.elapsedRealtime()));
                LinearLayout.LayoutParams params = stackLeads
                        ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(48))
                        : new LinearLayout.LayoutParams(0, dpToPx(48), 1f);
                // Margins separate the buttons along the stacking axis. The first (60-minute)
                // option gets no leading gap.
                setMarginsDp(params, stackLeads ? 0 : (lead == 60 ? 0 : 8),
                        stackLeads ? (lead == 60 ? 0 : 8) : 0, 0, 0);
                leadOptions.addView(option,params);
            }
            card.addView(leadOptions);
            TextView lateHint = createLabel("已进入某个提前时间窗口时，请选更晚的时间或立即下发。",
                    12, COLOR_MUTED, false);
            LinearLayout.LayoutParams lateParams = createFullWidthParams();
            setMarginsDp(lateParams, 0, 6, 0, 0);
            card.addView(lateHint, lateParams);
        }
        if (!delivery) {
            TextView unavailable = createLabel(
                    "闪送正式能力尚未启用，请在商家后台完成配置与启用；可先选商家自配送。",
                    13, COLOR_ERROR, false);
            LinearLayout.LayoutParams unavailableParams = createFullWidthParams();
            setMarginsDp(unavailableParams, 0, 8, 0, 0);
            card.addView(unavailable, unavailableParams);
        }
        Button selfDelivery = createActionButton("确认商家自配送", false,
                new ActionRunnable2(this, order, 2));
        selfDelivery.setTag("pos-delivery-self");
        // Self-delivery does not depend on the courier being ready, only on no delivery action
        // being in progress.
        selfDelivery.setEnabled(!deliveryBusy);
        LinearLayout.LayoutParams selfParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        setMarginsDp(selfParams, 0, 10, 0, 0);
        card.addView(selfDelivery, selfParams);
        return card;
    }


    public final void adjustQuantity(ReceiptLine2 item, int delta) {
        // Cart changes are refused while a collection result is still unconfirmed.
        if (isBusy()) {
            showToast("\u8bf7\u5148\u6838\u5bf9\u5f53\u524d\u6536\u6b3e\u7ed3\u679c");
            return;
        }
        int quantity = item.quantity + delta;
        item.quantity = quantity;
        // A quantity at or below zero removes the item; e.g. 3 plus 4 with stock 5 is clamped to
        // 5.
        if (quantity <= 0) {
            cartItems.remove(item);
        } else {
            // never exceed the available stock
            item.quantity = Math.min(quantity, item.stock);
        }
        resetAndRecalculate();
    }

    public final boolean isCouponSelectionValid() {
        if ("auto".equals(couponMode)) {
            return true;
        }
        // With a member and a chosen wallet, that wallet must appear in the quote's
        // availableCoupons; a missing quote or list counts as invalid.
        if (currentMember != null && !selectedCouponId.isEmpty()) {
            JSONObject quote = checkoutQuote;
            JSONArray coupons;
            if (quote == null) {
                coupons = null;
            } else {
                coupons = quote.optJSONArray("availableCoupons");
            }
            if (coupons != null) {
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject coupon = coupons.optJSONObject(i);
                    if (coupon != null && selectedCouponId.equals(coupon.optString("walletId"))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Reuses clientRequestId across retries, so a repeated send carries the same id until that
     * field is cleared; returns null when the recovery record can't be saved.
     */
    public final SafeJsonObject buildCollectionRequest(String pin) {
        if (clientRequestId.isEmpty()) {
            clientRequestId = "pos-collection-" + UUID.randomUUID();
            collectionPending = true;
            SafeJsonObject recovery = new SafeJsonObject();
            recovery.putObject("clientRequestId", clientRequestId);
            recovery.putDouble("amount", getAmountDue());
            SafeJsonObject recharge = rechargeRequest;
            if (recharge != null) {
                recovery.putObject("recharge", recharge);
            }
            // persist the request so an interrupted collection can be recovered
            if (!getSharedPreferences("pos-collection-recovery", Context.MODE_PRIVATE).edit().putString(recoveryKey(), recovery.toString()).commit()) {
                clientRequestId = "";
                collectionPending = false;
                rechargeRequest = null;
                balancePin = "";
                showToast("\u6536\u6b3e\u8bf7\u6c42\u65e0\u6cd5\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u8bbe\u5907\u5b58\u50a8");
                return null;
            }
        }
        // A member recharge sends only phone, plan and request id, with no quote, totals or PIN.
        if (rechargeRequest != null) {
            SafeJsonObject request = new SafeJsonObject();
            request.putObject("collectionType", "member_recharge");
            request.putObject("memberPhone", rechargeRequest.optString("memberPhone"));
            request.putObject("planId", rechargeRequest.optString("planId"));
            request.putObject("clientRequestId", clientRequestId);
            return request;
        }
        double total = PosHelper.calcPayableAmount(payableAmount(), discountRate, reductionAmount, targetAmount);
        SafeJsonObject request = buildCheckoutRequest();
        request.putObject("clientRequestId", clientRequestId);
        request.putDouble("quotePayable", checkoutQuote.optDouble("payable"));
        // Rounded to two decimals, e.g. 12.3456 becomes 1234.56, then 1235, then 12.35.
        request.putDouble("quotedCollectionTotal", Math.round(total * 100.0) / 100.0);
        // Falls back to the stored balancePin when no PIN is passed or it is empty.
        request.putObject("balancePin", pin == null || pin.isEmpty() ? balancePin : pin);
        return request;
    }

    public final void setStatus(String text, int color) {
        TextView view = statusText;
        if (view != null) {
            view.setText(text);
            statusText.setTextColor(color);
        }
        // Scrolls even when there is no status view.
        scrollToBottom();
    }


    public final void renderShelfLifeBatches() {
        LinearLayout panel = batchContent;
        // The panel may not exist yet, and in that case there is nothing to draw into.
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        panel.addView(createLabel(
                "\u751f\u4ea7\u5f53\u5929\u8ba1\u7b2c 1 \u5929\uff1b\u6309\u5148\u5230\u671f\u5148\u6263\u51cf\u4f30\u7b97\u6279\u6b21\u6d88\u8017\u3002\u552e\u7f44\u6279\u6b21\u4e0d\u518d\u63d0\u9192\uff0c\u76d8\u70b9\u51cf\u5c11\u91cf\u5355\u72ec\u8bb0\u5f55\u3002",
                12,
                COLOR_MUTED,
                false));
        // An empty currentSkuId means all SKUs are shown, and the SKU summary line is skipped.
        // Otherwise only element 0 of the found entry is read.
        JSONObject[] entry = currentSkuId.isEmpty() ? null : findEnabledSku(currentSkuId);
        if (entry != null) {
            int days = entry[0].optInt("shelfLifeDays");
            String days_text = days > 0 ? "\u5f53\u524d\u5546\u54c1\u4fdd\u8d28\u671f\uff1a" + days + " \u5929\uff1b\u5404\u6279\u6b21\u5230\u671f\u65e5\u4ee5\u5165\u5e93\u65f6\u7684\u771f\u5b9e\u751f\u4ea7\u65e5\u671f\u53ca\u8bbe\u7f6e\u8ba1\u7b97\u3002" : "\u5f53\u524d\u5546\u54c1\u672a\u8bbe\u7f6e\u4fdd\u8d28\u671f\uff0c\u53ef\u5728\u5546\u5bb6\u540e\u53f0\u914d\u7f6e\uff1b\u5df2\u6709\u6279\u6b21\u65e5\u671f\u4fdd\u7559\u539f\u8bb0\u5f55\u3002";
            TextView shelf_text = createLabel(days_text, 12, COLOR_MUTED, false);
            LinearLayout.LayoutParams shelf_params = createFullWidthParams();
            setMarginsDp(shelf_params, 0, 8, 0, 4);
            panel.addView(shelf_text, shelf_params);
        }
        // An error is shown above the data rather than in its place. If an earlier sync succeeded,
        // those batches are still rendered below the warning.
        if (!expirySyncError.isEmpty()) {
            TextView status = createLabel("\u540c\u6b65\u5931\u8d25\uff1a" + expirySyncError + (batchData == null ? "" : "\n\u4ee5\u4e0b\u4e3a\u4e0a\u6b21\u540c\u6b65\u7ed3\u679c\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9\u3002"), 12, COLOR_WARNING, true);
            LinearLayout.LayoutParams params = createFullWidthParams();
            setMarginsDp(params, 0, 10, 0, 4);
            panel.addView(status, params);
        }
        // With no data yet, only the waiting text is shown, and nothing after this point runs.
        if (batchData == null) {
            panel.addView(createLabel("\u6b63\u5728\u7b49\u5f85\u4fdd\u8d28\u671f\u6570\u636e\u2026", 13, COLOR_MUTED, false));
            return;
        }
        TextView status_date = createLabel("\u95e8\u5e97\u65e5\u671f\uff1a" + batchData.optString("date") + " \u00b7 \u622a\u6b62\u524d\u4e00\u5929\u5f00\u59cb\u63d0\u9192", 12, COLOR_GREEN, false);
        LinearLayout.LayoutParams status_params = createFullWidthParams();
        setMarginsDp(status_params, 0, 8, 0, 8);
        panel.addView(status_date, status_params);
        JSONArray batches = filterByInventory(batchData.optJSONArray("batches"));
        int visible = 0;
        for (int index = 0; index < batches.length(); index++) {
            JSONObject batch = batches.optJSONObject(index);
            if (batch == null) {
                continue;
            }
            // When a SKU is selected, batches of other SKUs are left out and do not count toward
            // visible.
            if (!currentSkuId.isEmpty() && !currentSkuId.equals(batch.optString("skuId"))) {
                continue;
            }
            visible++;
            LinearLayout item = createColumn(0);
            item.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
            item.setBackground(createBadgeDrawable(-1, 12, 1, COLOR_DIVIDER));
            // Only batches still in stock that expire today or have expired are highlighted.
            int color = COLOR_TEXT;
            if (batch.optInt("remainingQuantity") > 0 && ("today".equals(batch.optString("status")) || "expired".equals(batch.optString("status")))) {
                color = COLOR_WARNING;
            }
            String label;
            // A batch with nothing left gets the same label whatever its status is, and it is
            // never highlighted.
            if (batch.optInt("remainingQuantity") <= 0) {
                label = "\u5df2\u8017\u5c3d\uff08\u5386\u53f2\u6279\u6b21\uff09";
            } else {
                switch (batch.optString("status")) {
                    case "today":
                        label = "\u4eca\u5929\u5230\u671f";
                        break;
                    case "tomorrow":
                        label = "\u660e\u5929\u5230\u671f";
                        break;
                    case "expired":
                        label = "\u5df2\u8fc7\u671f";
                        break;
                    case "unknown":
                        // An unknown status splits on whether any shelf life is known, from the
                        // batch or from the SKU's current setting.
                        label = shelfLifeDaysOf(batch) > 0 ? "\u5f85\u8865\u751f\u4ea7\u65e5\u671f" : "\u672a\u8bbe\u7f6e\u4fdd\u8d28\u671f";
                        break;
                    case "fresh":
                        label = "\u4fdd\u8d28\u671f\u5185";
                        break;
                    default:
                        label = "\u5f85\u6838\u5bf9";
                        break;
                }
            }
            TextView title = createLabel(batch.optString("productName") + " \u00b7 " + batch.optString("skuName") + "  |  " + label, 14, color, true);
            item.addView(title);
            // Each field falls back to its own placeholder text. If shelfLifeDays on the batch is
            // not positive, the SKU-derived value is shown, or the placeholder if that is zero
            // too.
            String line = "\u751f\u4ea7\uff1a" + (batch.optString("productionDate").isEmpty() ? "\u5f85\u8865\u5f55" : batch.optString("productionDate"))
                    + "   \u5230\u671f\uff1a" + (batch.optString("expiresOn").isEmpty() ? "\u65e0\u6cd5\u8ba1\u7b97" : batch.optString("expiresOn"))
                    + "   \u4fdd\u8d28\u671f\uff1a" + (batch.optInt("shelfLifeDays") > 0 ? batch.optInt("shelfLifeDays") + " \u5929" : (shelfLifeDaysOf(batch) > 0 ? "\u5f85\u8865\u65e5\u671f \u00b7 \u5f53\u524d\u8bbe\u7f6e " + shelfLifeDaysOf(batch) + " \u5929" : "\u672a\u8bbe\u7f6e"));
            TextView body = createLabel(line, 12, COLOR_MUTED, false);
            LinearLayout.LayoutParams body_params = createFullWidthParams();
            setMarginsDp(body_params, 0, 6, 0, 4);
            item.addView(body, body_params);
            item.addView(createLabel("\u5165\u5e93 " + batch.optInt("initialQuantity") + "  \u00b7  \u5df2\u552e " + batch.optInt("soldQuantity") + "  \u00b7  \u76d8\u51cf " + batch.optInt("removedQuantity") + "  \u00b7  \u5269\u4f59 " + batch.optInt("remainingQuantity"), 13, color, true));
            // The button appears only for an unknown-status batch that is still in stock and whose
            // shelf life is known. Only in that case does entering the production date make the
            // expiry computable.
            if ("unknown".equals(batch.optString("status")) && batch.optInt("remainingQuantity") > 0 && shelfLifeDaysOf(batch) > 0) {
                Button dated = createActionButton("\u8865\u5f55\u8fd9\u9879\u5b58\u91cf\u7684\u771f\u5b9e\u751f\u4ea7\u65e5\u671f", false, new ActionRunnable2(this, batch, 0));
                LinearLayout.LayoutParams dated_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
                setMarginsDp(dated_params, 0, 8, 0, 0);
                item.addView(dated, dated_params);
            }
            LinearLayout.LayoutParams item_params = createFullWidthParams();
            setMarginsDp(item_params, 0, 8, 0, 0);
            panel.addView(item, item_params);
        }
        // visible counts only the batches actually drawn. Null entries and filtered batches do not
        // count, so the hint also appears when every batch was skipped.
        if (visible == 0) {
            panel.addView(createChip("\u8be5\u5546\u54c1\u6682\u65e0\u53ef\u6838\u5bf9\u7684\u5e93\u5b58\u6279\u6b21\u3002\u672a\u8bbe\u7f6e\u4fdd\u8d28\u671f\u6216\u7f3a\u5c11\u751f\u4ea7\u65e5\u671f\u65f6\u65e0\u6cd5\u8ba1\u7b97\u5230\u671f\u65e5\uff0c\u8bf7\u5728\u5546\u5bb6\u540e\u53f0\u914d\u7f6e\u5e76\u7ef4\u62a4\u771f\u5b9e\u65e5\u671f\u3002"));
        }
    }

    /**
     * The paymentPending guard stops a second tap from posting a duplicate cash intent. The flag
     * is set only after a body was built, so a null body leaves it false and payment can be
     * retried. The same body object goes to both callbacks.
     */
    public final void payCash(String pin) { if (paymentPending) { return; } SafeJsonObject body = buildCollectionRequest(pin); if (body == null) { return; } body.putObject("provider", "cash"); body.putObject("flow", "cash"); body.putBoolean("cashReceived", true); balancePin = ""; paymentPending = true; apiClient.request("POST", "/api/pos/payment-intents", body, newRequestCallback(new PaymentCallback(this, body, 0), new PaymentCallback(this, body, 1))); }

    // Prefers the shelf life stored on the batch, else the SKU's current setting.
    public final int shelfLifeDaysOf(JSONObject batch) { if (batch.has("configuredShelfLifeDays")) { return batch.optInt("configuredShelfLifeDays");} JSONObject[] entry = findEnabledSku(batch.optString("skuId")); return entry == null ? 0 : entry[0].optInt("shelfLifeDays"); }

    public final void renderMemberPanel() {
        // The whole content area is rebuilt on each call, so earlier views never pile up.
        contentFrame.removeAllViews();
        LinearLayout panel = createColumn(0);
        panel.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Without a member, the card offers login, scan and register. With a member, it shows
        // balance, points and coupons.
        if (currentMember == null) {
            LinearLayout card = createColumn(0);
            card.setPadding(dpToPx(26), dpToPx(24), dpToPx(26), dpToPx(24));
            card.setBackground(createBadgeDrawable(-1, 19, 1, COLOR_DIVIDER));
            card.addView(createLabel("\u987e\u5ba2\u767b\u5f55\u4e0e\u6ce8\u518c", 24, COLOR_TEXT, true));
            card.addView(createLabel("\u53ef\u8f93\u5165\u4f1a\u5458\u624b\u673a\u53f7\uff0c\u6216\u626b\u63cf\u987e\u5ba2\u5c0f\u7a0b\u5e8f\u4e2d\u7684\u52a8\u6001\u4f1a\u5458\u4e8c\u7ef4\u7801\u3002", 13, COLOR_MUTED, false));
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.addView(createActionButton("\u767b\u5f55\u987e\u5ba2", true, new MainActionTask(this, 22)), new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F));
            Button scan = createActionButton("\u626b\u63cf\u4f1a\u5458\u7801", false, new MainActionTask(this, 23));
            LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F);
            setMarginsDp(scanParams, 10, 0, 0, 0);
            actions.addView(scan, scanParams);
            Button register = createActionButton("\u6ce8\u518c\u65b0\u4f1a\u5458", false, new MainActionTask(this, 24));
            LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F);
            setMarginsDp(registerParams, 10, 0, 0, 0);
            actions.addView(register, registerParams);
            LinearLayout.LayoutParams actionParams = createFullWidthParams();
            setMarginsDp(actionParams, 0, 10, 0, 0);
            card.addView(actions, actionParams);
            panel.addView(card);
        } else {
            LinearLayout card = createColumn(0);
            card.setPadding(dpToPx(26), dpToPx(24), dpToPx(26), dpToPx(24));
            card.setBackground(createBadgeDrawable(-1, 19, 1, COLOR_DIVIDER));
            card.addView(createLabel(currentMember.optString("name") + " \u00b7 " + currentMember.optString("level"), 26, COLOR_TEXT, true));
            card.addView(createLabel("\u624b\u673a\u53f7 " + currentMember.optString("phone") + "  \u00b7  \u4f1a\u5458\u7801 " + currentMember.optString("customerCode"), 13, COLOR_MUTED, false));
            LinearLayout metrics = new LinearLayout(this);
            metrics.setOrientation(LinearLayout.HORIZONTAL);
            metrics.addView(createStatCard("\u53ef\u7528\u4f59\u989d", "\u00a5".concat(formatMoney(currentMember.optDouble("balance")))), new LinearLayout.LayoutParams(0, dpToPx(100), 1.0F));
            LinearLayout pts = createStatCard("\u79ef\u5206", String.valueOf(currentMember.optInt("points")));
            LinearLayout.LayoutParams ptsParams = new LinearLayout.LayoutParams(0, dpToPx(100), 1.0F);
            setMarginsDp(ptsParams, 10, 0, 0, 0);
            metrics.addView(pts, ptsParams);
            LinearLayout coupons = createStatCard("\u4f18\u60e0\u5238", currentMember.optInt("couponCount") + " \u5f20");
            LinearLayout.LayoutParams couponParams = new LinearLayout.LayoutParams(0, dpToPx(100), 1.0F);
            setMarginsDp(couponParams, 10, 0, 0, 0);
            metrics.addView(coupons, couponParams);
            LinearLayout.LayoutParams metricParams = createFullWidthParams();
            setMarginsDp(metricParams, 0, 16, 0, 0);
            card.addView(metrics, metricParams);
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            // catalog is read without a null check, so it must be loaded before a member is
            // shown. The recharge button is added only when at least one plan exists.
            JSONArray plans = catalog.optJSONArray("rechargePlans");
            if (plans != null && plans.length() > 0) {
                actions.addView(createActionButton("\u4f1a\u5458\u5145\u503c", true, new MainActionTask(this, 29)), new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F));
            }
            Button exit = createActionButton("\u9000\u51fa\u4f1a\u5458", false, new ActivityActionTask(this, 0));
            LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0F);
            setMarginsDp(exitParams, 10, 0, 0, 0);
            actions.addView(exit, exitParams);
            card.addView(actions);
            panel.addView(card);
        }
        contentFrame.addView(panel, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * The label takes all the spare width (weight 1), and the value wraps its text and is
     * right-aligned, so values line up on the right edge. Both rows are 24dp high.
     */
    public final LinearLayout buildKeyValueRow(String label, String value) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); TextView left = createLabel(label, 12, COLOR_MUTED, false); TextView right = createLabel(value, 13, COLOR_TEXT, false); right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); row.addView(left, new LinearLayout.LayoutParams(0, dpToPx(24), 1.0F)); row.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(24))); return row; }

    public final void loadOrderHistory(boolean reset) {
        // A reset drops the loaded orders and empties the cursor, so the search starts from the
        // first page. Without a reset the request continues after the cursor left by the previous
        // page of 50.
        if (reset) {
            historyOrders.clear();
            historyCursor = "";
        }
        // The cache key is built before the request goes out, so the handler keeps the key that
        // matches the query it was sent with.
        String cacheKey = buildCacheKey();
        String startDate = historyStart;
        String endDate = historyEnd;
        String keyword = historyKeyword;
        String cursor = historyCursor;
        // Every call takes a fresh number from feedSeq and hands it to both handlers. A reply can
        // then be checked against the latest request, so results from an earlier, slower search
        // can be told apart.
        long requestId = ++feedSeq;
        showingHistory = true;
        ++orderDetailGeneration;
        // Cached responses and expanded rows belong to the previous result set, so both are
        // cleared before the new one loads.
        responseCache.clear();
        expandedIds.clear();
        contentFrame.removeAllViews();
        contentFrame.addView(createLoadingView("\u6b63\u5728\u8bfb\u53d6\u5386\u53f2\u8ba2\u5355\u6458\u8981\u2026"));
        apiClient.get("/api/pos/order-search?startDate=" + startDate + "&endDate=" + endDate + "&q=" + urlEncode(keyword) + "&limit=50&after=" + urlEncode(cursor),
                newRequestCallback(new HistoryOrderHandler(this, requestId, cacheKey, startDate, endDate, keyword), new OrderSyncErrorHandler(this, requestId, reset, 0)));
    }


    /**
     * Rebuilds every order card, but only when the orders tab is current and the container exists;
     * otherwise it does nothing. Any throwable is rethrown unchecked.
     */
    public final void renderOrders() {
        try {
            if (this.listContainer != null && "orders".equals(this.activeTab)) {
                listContainer.removeAllViews();
                List<OrderRecord> records;
                // Live orders come from the loader snapshot. The history view filters
                // historyOrders instead.
                if (!this.showingHistory) {
                    SortedItems sorted = orderCache.snapshot();
                    String search = this.orderKeyword;
                    String statusFilter = this.orderStatusFilter;
                    String sourceFilter = this.orderSourceFilter;
                    // A null search counts as empty, and an empty search skips the text test.
                    String lower = (search == null ? "" : search).trim().toLowerCase(Locale.ROOT);
                    ArrayList<OrderRecord> filtered = new ArrayList<>();
                    for (OrderRecord order : (List<OrderRecord>) sorted.items) {
                        if (!"all".equals(statusFilter)) {
                            if (!order.status.equals(statusFilter)) {
                                continue;
                            }
                        }
                        if (!"all".equals(sourceFilter)) {
                            // The platform falls back to channel when sourcePlatform is empty. For
                            // example, sourcePlatform "" with channel "pos" is matched as "pos".
                            String platform = !order.sourcePlatform.isEmpty() ? order.sourcePlatform : order.channel;
                            if (!platform.equals(sourceFilter)) {
                                continue;
                            }
                        }
                        if (!lower.isEmpty()) {
                            // The live search also matches the order id. The history search below
                            // checks only orderNo and pickupCode.
                            String searchText = (order.orderNo + " " + order.pickupCode + " " + order.orderId).toLowerCase(Locale.ROOT);
                            if (!searchText.contains(lower)) {
                                continue;
                            }
                        }
                        filtered.add(order);
                    }

                    // The live list is handed on read-only.
                    records = Collections.unmodifiableList(filtered);
                } else {
                    ArrayList<OrderRecord> filtered = new ArrayList<>();
                    String lower = this.orderKeyword.trim().toLowerCase(Locale.ROOT);
                    for (OrderRecord order : historyOrders) {
                        if (!"all".equals(orderStatusFilter)) {
                            if (!orderStatusFilter.equals(order.status)) {
                                continue;
                            }
                        }
                        String platform = !order.sourcePlatform.isEmpty() ? order.sourcePlatform : order.channel;
                        if (!"all".equals(orderSourceFilter)) {
                            if (!orderSourceFilter.equals(platform)) {
                                continue;
                            }
                        }
                        // An empty search string is contained in every text, so it keeps every
                        // order.
                        if (!(order.orderNo + " " + order.pickupCode).toLowerCase(Locale.ROOT).contains(lower)) {
                            continue;
                        }
                        filtered.add(order);
                    }

                    records = filtered;
                }
                // The placeholder is added only when nothing matched; the loop below then adds no
                // cards.
                if (records.isEmpty()) {
                    listContainer.addView(createChip("\u5f53\u524d\u6458\u8981\u8303\u56f4\u6ca1\u6709\u5339\u914d\u9879\uff0c\u53ef\u540c\u6b65\u6700\u65b0\u6570\u636e\u6216\u67e5\u8be2\u5386\u53f2\u8ba2\u5355\u3002"));
                }
                for (OrderRecord order : records) {
                    // The map keeps the insertion order of these fields in the JSON built from it.
                    Map<String, Object> fields = new LinkedHashMap<>();
                    fields.put("id", order.orderId);
                    fields.put("orderNo", order.orderNo);
                    fields.put("pickupCode", order.pickupCode);
                    fields.put("placedAt", order.placedAt);
                    fields.put("businessDate", order.businessDate);
                    fields.put("channel", order.channel);
                    fields.put("sourcePlatform", order.sourcePlatform);
                    fields.put("mode", order.mode);
                    fields.put("status", order.status);
                    fields.put("finalPayableCents", order.finalPayableCents);
                    fields.put("refundCents", order.refundCents);
                    fields.put("deliveryStatus", order.deliveryStatus);
                    JSONObject item = new JSONObject(fields);
                    try {
                        // Cents become currency units for display, e.g. 1250 → 12.5.
                        item.put("finalPayable", order.finalPayableCents / 100.0).put("refundAmount", order.refundCents / 100.0);
                    } catch (JSONException ignored) {
                    }
                    LinearLayout card = this.createColumn(0);
                    card.setPadding(this.dpToPx(15), this.dpToPx(12), this.dpToPx(15), this.dpToPx(12));
                    card.setBackground(this.createBadgeDrawable(-1, 17, 1, COLOR_DIVIDER));
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    // Delivery orders show their delivery status label. Every other mode gets one
                    // fixed label.
                    String min = "delivery".equals(item.optString("mode")) ? deliveryStatusLabel(new JSONObject(Collections.singletonMap("status", item.optString("deliveryStatus")))).concat(" \u00b7 \u914d\u9001") : "\u5230\u5e97\u81ea\u63d0";
                    item.optString("mode");
                    item.optString("sourcePlatform");
                    item.optString("channel");
                    // dailyOrderNo is preferred over pickupCode, and only its digits are kept. An
                    // empty result drops the prefix in the label below.
                    String seq = PosHelper.digitsOnlyOrEmpty(item.optString("dailyOrderNo", item.optString("pickupCode")));
                    TextView info = this.createLabel((seq.isEmpty() ? "" : "\u53d6\u9910\u7801 " + seq + " \u00b7 ") + item.optString("orderNo") + "\n" + min, 13, COLOR_TEXT, true);
                    // The info and amount columns share the row width 2:1.
                    row.addView(info, new LinearLayout.LayoutParams(0, this.dpToPx(50), 2.0F));
                    TextView money = this.createLabel("\u00a5" + formatMoney(item.optDouble("finalPayable")) + "\n" + orderStatusLabel(item.optString("status")), 14, COLOR_WARNING, true);
                    row.addView(money, new LinearLayout.LayoutParams(0, this.dpToPx(50), 1.0F));
                    String id = item.optString("id");
                    Button toggle = this.createSmallButton(this.expandedIds.contains(id) ? "\u6536\u8d77" : "\u5c55\u5f00", false, new ActionRunnable(this, id, 4));
                    row.addView(toggle);
                    // Refund buttons are hidden for refunded orders and for orders from either of
                    // these two source platforms.
                    boolean isMeituan = "meituan".equals(item.optString("sourcePlatform")) || "meituan_flash".equals(item.optString("sourcePlatform"));
                    if (!"refunded".equals(item.optString("status")) && !isMeituan) {
                        Button partial = this.createSmallButton("\u90e8\u5206\u9000\u6b3e", false, new ActionRunnable(this, id, 5));
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(this.dpToPx(92), this.dpToPx(48));
                        this.setMarginsDp(pp, 7, 0, 0, 0);
                        row.addView(partial, pp);
                        Button full = this.createSmallButton("\u5168\u90e8\u9000\u6b3e", false, new ActionRunnable(this, id, 6));
                        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(this.dpToPx(92), this.dpToPx(48));
                        this.setMarginsDp(fp, 7, 0, 0, 0);
                        row.addView(full, fp);
                    }
                    String source = item.optString("sourcePlatform");
                    String channel = item.optString("channel");
                    PixelMask orderSource = PosHelper.resolvePlatform(source, channel);
                    float density = getResources().getDisplayMetrics().density;
                    LinearLayout sourceRow = new LinearLayout(this);
                    sourceRow.setOrientation(LinearLayout.HORIZONTAL);
                    sourceRow.setGravity(Gravity.CENTER_VERTICAL);
                    sourceRow.setTag("order-source:".concat(orderSource.code));
                    sourceRow.setContentDescription("\u8ba2\u5355\u6765\u6e90\uff1a".concat(orderSource.title));
                    if (!orderSource.subtitle.isEmpty()) {
                        String assetName = orderSource.pixelHex;
                        Bitmap bitmap;
                        // Source icons are loaded from the assets once and shared afterwards.
                        synchronized (TaskRegistry.class) {
                            HashMap bitmaps = TaskRegistry.cache;
                            if (bitmaps.containsKey(assetName)) {
                                bitmap = (Bitmap) bitmaps.get(assetName);
                            } else {
                                // An assetName of "x" opens "order-sources/x.png". A missing asset
                                // gives no icon and no error.
                                try (InputStream stream = getAssets().open("order-sources/" + assetName + ".png")) {
                                    bitmap = BitmapFactory.decodeStream(stream);
                                    if (bitmap != null) {
                                        bitmaps.put(assetName, bitmap);
                                    }
                                } catch (IOException e) {
                                    bitmap = null;
                                }
                            }
                        }
                        if (bitmap != null) {
                            ImageView icon = new ImageView(this);
                            icon.setImageBitmap(bitmap);
                            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The icon is hidden from accessibility because sourceRow's content
                            // description already carries the source label.
                            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            // At density 2.0 the icon is 48 px square with a 14 px gap to the
                            // label.
                            float size = 24.0F * density;
                            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Math.round(size), Math.round(size));
                            iconParams.setMargins(0, 0, Math.round(density * 7.0F), 0);
                            sourceRow.addView(icon, iconParams);
                        }
                    }
                    TextView sourceLabel = new TextView(this);
                    sourceLabel.setText("\u8ba2\u5355\u6765\u6e90\uff1a".concat(orderSource.title));
                    sourceLabel.setTextSize(13.0F);
                    sourceLabel.setTextColor(Color.rgb(50, 48, 45));
                    sourceLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    FontManager.applyTypeface(sourceLabel);
                    sourceRow.addView(sourceLabel, new LinearLayout.LayoutParams(-2, -2));
                    LinearLayout.LayoutParams hp = createFullWidthParams();
                    this.setMarginsDp(hp, 0, 0, 0, 7);
                    card.addView(sourceRow, hp);
                    card.addView(row);
                    // The schedule button appears only for pending delivery orders from this one
                    // source platform.
                    if ("delivery".equals(item.optString("mode")) && "wechat_miniapp".equals(item.optString("sourcePlatform")) && "pending_delivery".equals(item.optString("status"))) {
                        Button schedule = createActionButton("\u67e5\u770b\u914d\u9001\u5b89\u6392", false, new ActionRunnable(this, id, 7));
                        LinearLayout.LayoutParams scp = createFullWidthParams();
                        this.setMarginsDp(scp, 0, 8, 0, 0);
                        card.addView(schedule, scp);
                    }
                    // Details show only when the order is expanded and its detail is already in
                    // responseCache. An expanded order without cached detail shows nothing extra.
                    if (expandedIds.contains(id)) {
                        JSONObject detail = (JSONObject) responseCache.get(id);
                        if (detail != null) {
                            // Only the first of the two platforms checked above gets these extra
                            // lines.
                            if ("meituan".equals(detail.optString("sourcePlatform"))) {
                                card.addView(createLabel("\u7f8e\u56e2\u5e8f\u53f7\uff1a" + detail.optString("platformDaySeq", "\u672a\u63d0\u4f9b") + " \u00b7 \u539f\u5355\uff1a" + detail.optString("externalOrderId"), 11, COLOR_GREEN, false));
                                card.addView(createLabel(detail.optString("externalPaymentStatus", "\u8d44\u91d1\u72b6\u6001\u8bf7\u5230\u7f8e\u56e2\u6838\u5bf9"), 11, COLOR_GREEN, false));
                                if (!detail.optString("note").isEmpty()) {
                                    card.addView(createLabel("\u5907\u6ce8\uff1a" + detail.optString("note"), 12, COLOR_TEXT, false));
                                }
                                if ("cancelled".equals(detail.optString("status"))) {
                                    card.addView(createLabel("\u539f\u5e73\u53f0\u9000\u6b3e\u5f85\u6838\u5bf9\uff1b\u5df2\u914d\u9001\u5546\u54c1\u5e93\u5b58\u8bf7\u7531\u5546\u5bb6\u6838\u5bf9\u3002", 11, COLOR_GREEN, false));
                                }
                            }
                            card.addView(createLabel("\u4e0b\u5355\uff1a" + DateFormats.formatMinute(detail.optString("placedAt")) + "  \u00b7  \u5df2\u9000\uff1a\u00a5" + formatMoney(detail.optDouble("refundAmount")), 11, COLOR_GREEN, false));
                            JSONArray lines = detail.optJSONArray("items");
                            if (lines != null) {
                                for (int i = 0; i < lines.length(); ++i) {
                                    JSONObject line = lines.optJSONObject(i);
                                    card.addView(createLabel(line.optString("emoji") + "  " + line.optString("productName") + " \u00b7 " + line.optString("skuName") + "     \u00a5" + formatMoney(line.optDouble("unitPrice")) + " \u00d7 " + line.optInt("quantity"), 12, COLOR_TEXT, false));
                                }
                            }
                            // Reprint is offered only when PosHelper.shouldPrintOrder accepts the
                            // detail against the catalog.
                            if (PosHelper.shouldPrintOrder(detail, catalog)) {
                                Button print = createActionButton("\u91cd\u6253\u5c0f\u7968", false, new ActionRunnable(this, id, 8));
                                LinearLayout.LayoutParams prp = createFullWidthParams();
                                this.setMarginsDp(prp, 0, 10, 0, 0);
                                card.addView(print, prp);
                            }
                        }
                    }
                    LinearLayout.LayoutParams mp = createFullWidthParams();
                    this.setMarginsDp(mp, 0, 0, 0, 9);
                    listContainer.addView(card, mp);
                }
            }
        } catch (Throwable t) {
            // Checked exceptions leave as unchecked ones, so callers declare nothing.
            throw rethrowUnchecked(t);
        }
    }

    public final void sync(boolean force) {
        if (currentEmployee != null && deviceInfo != null && !isDestroyed()) {
            // While input is active the sync is only flagged as pending. No generation, sequence
            // or draft changes happen in that case.
            if (hasActiveInput()) {
                syncPending = true;
                return;
            }
            // A non-empty cart is cleared as a draft before every sync that goes ahead.
            if (!cartItems.isEmpty()) {
                clearDraft();
            }
            // Each call raises catalogSyncGeneration and passes the new value to both callbacks, so any
            // earlier request still carries a lower generation than the current one.
            long generation = this.catalogSyncGeneration + 1L;
            this.catalogSyncGeneration = generation;
            // The session generation is read before the request goes out, so the callback gets the value
            // from when this sync started.
            long session = this.sessionGeneration;
            this.loadingSyncGeneration = generation;
            this.loading = true;
            updateRefreshButton();
            // The incremented sequence value goes to the catalog callback together with the
            // generation.
            long sequence = this.syncWindow.startTime += 1L;
            String key = buildCacheKey();
            // Without a loaded catalog, the cached snapshot supplies the versions to sync from.
            JSONObject cache = !force && this.catalog == null ? this.actionRequest.lookup(key) : null;
            // A forced sync sends an empty catalogVersion and inventoryCursor. Otherwise both come
            // from stockSync when a catalog is loaded, or from the cached snapshot when none is
            // loaded, and are empty if there is no snapshot either.
            apiClient.get("/api/pos/sync?catalogVersion=" + urlEncode(!force ? this.catalog != null ? this.stockSync.catalogVersion : cache != null ? cache.optString("catalogVersion") : "" : "") + "&inventoryCursor=" + urlEncode(!force ? this.catalog == null ? cache != null ? cache.optString("inventoryCursor") : "" : this.stockSync.inventoryCursor : ""), this.newRequestCallback(new CatalogCallback(this, generation, key, session, sequence), new RequestCallback(this, generation, key, 1)));
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN, a touch outside the focused search field's screen bounds hides the
        // keyboard. The bounds are half-open: the right and bottom edges count as outside.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && this.searchInput != null && this.searchInput.hasFocus()) {
            int[] loc = new int[2];
            this.searchInput.getLocationOnScreen(loc);
            float x = ev.getRawX();
            float y = ev.getRawY();
            // A touch outside the focused input closes the keyboard.
            if (x < (float) loc[0] || x >= (float) (loc[0] + this.searchInput.getWidth()) || y < (float) loc[1] || y >= (float) (loc[1] + this.searchInput.getHeight())) {
                this.hideKeyboard();
            }
        }
        // Each touch-down resets the countdown to 30 and redraws its label. A negative countdown
        // is left as it is, and the label is not redrawn then.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && this.countdownSeconds >= 0) {
            this.countdownSeconds = 30;
            this.refreshCountdown();
        }
        // The event is always passed on, whether or not the keyboard was hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rebuilds the visible shelf rows from the current shelf filter and search text. The scroll
     * position is kept unless scrollToTop is set.
     */
    public final void refreshShelves(boolean scrollToTop) {
        if (inventoryAdapter == null) {
            return;
        }
        // The position is captured before the rows change so it can be restored afterwards.
        int firstVisiblePosition = inventoryList.getFirstVisiblePosition();
        View firstChild = inventoryList.getChildAt(0);
        int topOffset = firstChild == null ? 0 : firstChild.getTop();
        ReceiptListAdapter adapter = inventoryAdapter;
        Map<String, List<ProductRow>> grouped = new LinkedHashMap<>();
        LinkedHashMap titles = adapter.sectionsByKey;
        // Groups are created in sectionsByKey order, so sections follow that order rather than the
        // row order.
        for (String shelf : (Set<String>) titles.keySet()) {
            grouped.put(shelf, new ArrayList<>());
        }
        MainActivity activity = adapter.activity;
        // Every token must appear in a row's searchText. "milk tea" gives ["milk", "tea"]. An
        // empty search gives [""], which every row contains.
        String[] tokens = activity.productKeyword.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (ProductRow row : (ArrayList<ProductRow>) adapter.items) {
            if (!"all".equals(activity.selectedCategory) && !row.filterTags.contains(activity.selectedCategory)) {
                continue;
            }
            boolean match = true;
            for (String token : tokens) {
                if (!row.searchText.contains(token)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                // Under "all", a row goes to its own group. Under a specific shelf, every match
                // goes to that shelf's group.
                grouped.get("all".equals(activity.selectedCategory) ? row.groupKey : activity.selectedCategory).add(row);
            }
        }
        ArrayList rows = adapter.rows;
        rows.clear();
        for (Map.Entry<String, List<ProductRow>> group : grouped.entrySet()) {
            // Empty groups get no header. A group of 3 rows gets a header ending in " · 3 项".
            if (group.getValue().isEmpty()) {
                continue;
            }
            String title = (String) titles.get(group.getKey());
            rows.add(new ProductRow(0, "shelf:" + group.getKey(), title + " · " + group.getValue().size() + " 项"));
            rows.addAll(group.getValue());
        }
        // A single placeholder row stands in when nothing matched.
        if (rows.isEmpty()) {
            rows.add(new ProductRow(3, "empty", "未找到匹配商品，可切换全部货架或修改搜索词"));
        }
        // Every row key not seen before gets the next id.
        HashMap stableIds = adapter.idByKey;
        for (ProductRow row : (ArrayList<ProductRow>) rows) {
            if (!stableIds.containsKey(row.rowKey)) {
                Long rowId = adapter.version += 1L;
                stableIds.put(row.rowKey, rowId);
            }
        }
        adapter.notifyDataSetChanged();
        // Restores the saved position and offset, or the very top when scrollToTop is set.
        inventoryList.setSelectionFromTop(scrollToTop ? 0 : firstVisiblePosition, scrollToTop ? 0 : topOffset);
    }


    public final void renderReport() {
        // Does nothing unless the frame exists and the report tab is active. Clearing first lets
        // repeated calls rebuild the page without stacking copies.
        if (contentFrame == null || !"report".equals(activeTab)) return;
        contentFrame.removeAllViews();
        // Filter fields are copied once so the whole aggregation pass uses one consistent set of
        // values.
        String platform = this.reportSource;
        String scope = this.reportChannel;
        String startDate = this.reportStartDate;
        String endDate = this.reportEndDate;
        OrderReportCache store = this.orderReportCache;

        // ========== 1. 数据采集与聚合 ==========
        ArrayList matchedOrders = new ArrayList(); // 符合条件的明细订单列表
        LinkedHashMap paidByMethod = new LinkedHashMap(); // 支付方式维度汇总 (key -> 累计金额)
        LinkedHashMap netByDay = new LinkedHashMap(); // 每日营收维度汇总 (key -> 日期字符串, value -> 净收款)

        // 初始化日期区间状态：预先生成区间内每一天的记录（0初始），确保日历连续性
        if (!startDate.isEmpty()) {
            // Parsing throws DateTimeParseException unless both bounds are ISO dates. If startDate
            // is after endDate, no days are pre-filled and the range filter below matches nothing.
            LocalDate d0 = LocalDate.parse(startDate);
            LocalDate d1 = LocalDate.parse(endDate);
            while (!d0.isAfter(d1)) {
                netByDay.put(d0.toString(), 0L);
                d0 = d0.plusDays(1);
            }
        }

        // 初始化基础聚合变量
        long totalPaid = 0L;       // 实收总额
        long totalRefunded = 0L;   // 退款总额
        long totalDiscount = 0L; // 优惠合计
        long totalDelivery = 0L;     // 配送收入合计
        long totalActivityDiscount = 0L; // 优惠活动折扣合计
        long totalMemberDiscount = 0L;   // 会员专属折扣合计
        long totalCouponDiscount = 0L;   // 优惠券抵扣合计
        long totalLaborDiscount = 0L;    // 人工手动改价折扣合计

        // The date filter compares strings, which only matches calendar order while both the
        // record dates and the bounds are zero-padded yyyy-MM-dd; a value like "2024-3-5" would
        // sort out of place. An order must pass the date range, the source filter and the payment
        // filter to be counted.
        for (OrderRecord2 dayRecord : store.orders.values()) {
            // 日期格式 YYYY-MM-DD，按字典序直接判定区间
            if (dayRecord.date.compareTo(startDate) >= 0 && dayRecord.date.compareTo(endDate) <= 0) {
                // 匹配指定的订单来源（all 代表不限制来源）
                if ("all".equals(platform) || dayRecord.source.equals(platform)) {
                    // 匹配指定的支付方式纳管条件
                    if ("all".equals(scope) || dayRecord.payments.containsKey(scope)) {
                        matchedOrders.add(dayRecord);

                        // Per-order net feeds only the daily chart. For example, paid 1000 and
                        // refunded 300 adds 700 to that day.
                        long singleNet = dayRecord.paidAmount - dayRecord.refundAmount;

                        totalPaid += dayRecord.paidAmount;
                        totalRefunded += dayRecord.refundAmount;
                        totalDiscount += dayRecord.discountAmount;
                        totalDelivery += dayRecord.deliveryFee;
                        totalActivityDiscount += dayRecord.activityDiscount;
                        totalMemberDiscount += dayRecord.memberDiscount;
                        totalCouponDiscount += dayRecord.couponDiscount;
                        totalLaborDiscount += dayRecord.manualDiscount;

                        // 维度累计 1：按日归档聚合
                        netByDay.put(dayRecord.date, (Long) netByDay.getOrDefault(dayRecord.date, 0L) + singleNet);

                        // 维度累计 2：按支付方式累计原始收款（不扣退款）
                        for (Map.Entry<String, Long> entry : dayRecord.payments.entrySet()) {
                            String pType = entry.getKey();
                            long pAmount = entry.getValue();
                            // Channel totals are gross, with refunds not deducted, so their sum
                            // can exceed the net card. An order paid by two methods adds to both
                            // rows. With a payment filter set, the order's other methods are still
                            // summed, because filtering keeps whole orders.
                            paidByMethod.put(pType, pAmount + (Long) paidByMethod.getOrDefault(pType, 0L));
                        }
                    }
                }
            }
        }

        // Net equals paid minus refunded over the same filtered orders. It can be negative if
        // refunds exceed payments.
        long totalNet = totalPaid - totalRefunded;
        // Sorting happens after aggregation, which does not depend on order. The recent list below
        // reads the first 12 entries of matchedOrders in this sorted order.
        matchedOrders.sort(new ReverseDateComparator());

        // ========== 2. 构建纵向可滚动根容器 ==========
        ScrollView scrollView = new ScrollView(this);
        LinearLayout rootRoot = createColumn(0);

        // ---------- 模块 A：日期时间路由与预设筛选栏 ----------
        LinearLayout datePresetRow = new LinearLayout(this);
        datePresetRow.setGravity(Gravity.CENTER_VERTICAL);

        String dateRangeTag = this.reportStartDate + " 至 " + this.reportEndDate + " · 上海日期";
        // Zero width with weight 1 lets the range label take whatever space the fixed-width
        // buttons leave.
        datePresetRow.addView(createLabel(dateRangeTag, 13, COLOR_TEXT, true), new LinearLayout.LayoutParams(0, dpToPx(42), 1.0f));

        int[] quickDays = {1, 7, 31};
        for (int i = 0; i < quickDays.length; i++) {
            int specDay = quickDays[i];
            // A span of 1 gets the "today" label; any other span is shown as its day count.
            String labelText = (specDay == 1) ? "今日" : ("近 " + specDay + " 天");
            Button fastBtn = createSmallButton(labelText, false, new MainAction(this, specDay, 0));
            LinearLayout.LayoutParams quickLp = new LinearLayout.LayoutParams(dpToPx(85), dpToPx(48));
            setMarginsDp(quickLp, 5, 0, 0, 0);
            datePresetRow.addView(fastBtn, quickLp);
        }

        Button customDateBtn = createSmallButton("日期范围", false, new MainActionRunner(this, 16));
        LinearLayout.LayoutParams customLp = new LinearLayout.LayoutParams(dpToPx(92), dpToPx(48));
        setMarginsDp(customLp, 5, 0, 0, 0);
        datePresetRow.addView(customDateBtn, customLp);
        rootRoot.addView(datePresetRow);

        // ---------- 模块 B：高级维度选择器工具栏 ----------
        LinearLayout filterLinesRow = new LinearLayout(this);

        // "all" shows the generic label. Any other value is looked up by
        // PosHelper.resolvePlatform.
        String platformText = "all".equals(this.reportSource) ? "全部" : PosHelper.resolvePlatform(this.reportSource, "").title;
        Button dropPlatformBtn = createActionButton("来源：" + platformText, false, new MainActionRunner(this, 17));
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(dpToPx(210), dpToPx(48));
        setMarginsDp(pLp, 0, 8, 10, 8);
        filterLinesRow.addView(dropPlatformBtn, pLp);

        String scopeText = "all".equals(this.reportChannel) ? "全部" : paymentMethodLabel(this.reportChannel);
        Button dropScopeBtn = createActionButton("支付：" + scopeText, false, new MainActionRunner(this, 0x12));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(dpToPx(210), dpToPx(48));
        setMarginsDp(sLp, 0, 8, 10, 8);
        filterLinesRow.addView(dropScopeBtn, sLp);

        Button syncBtn = createActionButton("同步最新数据", false, new MainActionRunner(this, 0x13));
        LinearLayout.LayoutParams syncLp = new LinearLayout.LayoutParams(dpToPx(160), dpToPx(48));
        setMarginsDp(syncLp, 0, 8, 0, 8);
        filterLinesRow.addView(syncBtn, syncLp);
        rootRoot.addView(filterLinesRow);

        TextView noteLabel = createLabel("筛选与图表在平板计算；按包含该支付方式的整笔订单统计。渠道金额保留原始收款，退款单列；不含会员充值。",
                12, COLOR_MUTED, false);
        LinearLayout.LayoutParams noteLp = createFullWidthParams();
        setMarginsDp(noteLp, 0, 0, 0, 10);
        rootRoot.addView(noteLabel, noteLp);

        // ---------- 模块 C：汇总卡片 ----------
        LinearLayout summaryRow = new LinearLayout(this);
        summaryRow.setOrientation(LinearLayout.HORIZONTAL);
        summaryRow.addView(createInfoCard("实收金额", "¥" + formatCents(totalPaid), matchedOrders.size() + " 笔订单"),
                new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f));
        LinearLayout refundCard = createInfoCard("退款金额", "¥" + formatCents(totalRefunded), "整单与部分退款");
        LinearLayout.LayoutParams refundLp = new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f);
        setMarginsDp(refundLp, 10, 0, 0, 0);
        summaryRow.addView(refundCard, refundLp);
        LinearLayout netCard = createInfoCard("净收款", "¥" + formatCents(totalNet), "所选日期与筛选条件");
        LinearLayout.LayoutParams netLp = new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f);
        setMarginsDp(netLp, 10, 0, 0, 0);
        summaryRow.addView(netCard, netLp);
        // This card sums discountAmount, which is a separate field from the four itemised discount
        // rows in the channel card.
        LinearLayout discountCard = createInfoCard("优惠合计", "¥" + formatCents(totalDiscount), "活动、会员、券、人工");
        LinearLayout.LayoutParams discountLp = new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f);
        setMarginsDp(discountLp, 10, 0, 0, 0);
        summaryRow.addView(discountCard, discountLp);
        rootRoot.addView(summaryRow);

        // ---------- 模块 D：每日净收款柱状图 ----------
        LinearLayout chartCard = createColumn(0);
        chartCard.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(10));
        chartCard.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));

        chartCard.addView(createLabel("每日净收款 · 元", 17, COLOR_TEXT, true));

        DailyBarChartView myChart = new DailyBarChartView(this, netByDay);
        chartCard.addView(myChart, new LinearLayout.LayoutParams(-1, dpToPx(190)));

        LinearLayout.LayoutParams chartShellLp = createFullWidthParams();
        setMarginsDp(chartShellLp, 0, 12, 0, 12);
        rootRoot.addView(chartCard, chartShellLp);

        // ---------- 模块 E：下方两列式交互展示板块 ----------
        LinearLayout bottomSplit = new LinearLayout(this);
        bottomSplit.setOrientation(LinearLayout.HORIZONTAL);

        // 左侧：支付渠道汇总
        LinearLayout channelSettleCard = createColumn(0);
        channelSettleCard.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18));
        channelSettleCard.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));
        channelSettleCard.addView(createLabel("支付渠道汇总", 18, COLOR_TEXT, true));

        for (Map.Entry<String, Long> settle : (Set<Map.Entry<String, Long>>) paidByMethod.entrySet()) {
            String methodText = paymentMethodLabel(settle.getKey());
            String amountStr = "¥" + formatCents(settle.getValue());
            channelSettleCard.addView(buildKeyValueRow(methodText, amountStr));
        }
        channelSettleCard.addView(buildKeyValueRow("活动优惠", "¥" + formatCents(totalActivityDiscount)));
        channelSettleCard.addView(buildKeyValueRow("会员优惠", "¥" + formatCents(totalMemberDiscount)));
        channelSettleCard.addView(buildKeyValueRow("优惠券", "¥" + formatCents(totalCouponDiscount)));
        channelSettleCard.addView(buildKeyValueRow("人工减价", "¥" + formatCents(totalLaborDiscount)));
        channelSettleCard.addView(buildKeyValueRow("配送收入", "¥" + formatCents(totalDelivery)));

        // Width 0 with weight 1, against the right column's weight 2, gives this column one third
        // of the row.
        bottomSplit.addView(channelSettleCard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // 右侧：账目流水最新 12 笔
        LinearLayout recentLogsCol = createColumn(0);
        recentLogsCol.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18));
        recentLogsCol.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));
        recentLogsCol.addView(createLabel("销售流水 · 最近 12 笔", 18, COLOR_TEXT, true));

        // The cap is 12 rows. Fewer rows are shown when matchedOrders holds fewer orders.
        for (int k = 0, maxShow = Math.min(matchedOrders.size(), 12); k < maxShow; k++) {
            OrderRecord2 recentOrder = (OrderRecord2) matchedOrders.get(k);
            // substring(5) drops the "yyyy-" prefix and assumes that format. A date shorter than 5
            // characters throws StringIndexOutOfBoundsException.
            String longId = recentOrder.date.substring(5) + " " + recentOrder.orderNo; // 去掉年份，只保留月-日
            String platformTag = PosHelper.resolvePlatform(recentOrder.source, "").title;

            StringBuilder extraInfo = new StringBuilder("¥").append(formatCents(recentOrder.paidAmount));
            if (recentOrder.refundAmount > 0) {
                extraInfo.append("  退 ¥").append(formatCents(recentOrder.refundAmount)); // 有退款时追加退款金额
            }

            recentLogsCol.addView(buildKeyValueRow(longId + " · " + platformTag, extraInfo.toString()));
        }

        // The loop above adds nothing for an empty list, so this placeholder is the only content
        // under the heading.
        if (matchedOrders.isEmpty()) {
            recentLogsCol.addView(createLabel("所选条件没有销售订单", 13, COLOR_MUTED, false));
        }

        // 右侧权重为左侧的两倍
        LinearLayout.LayoutParams recentLogsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
        setMarginsDp(recentLogsLp, 12, 0, 0, 0);
        bottomSplit.addView(recentLogsCol, recentLogsLp);

        rootRoot.addView(bottomSplit);

        // ---------- 模块 F：底部状态信息脚注 ----------
        TextView statsFoot = createLabel("本机报表明细 " + orderReportCache.orders.size() + " 笔，仅保留在当前员工会话内；退出后清除。", 11, COLOR_MUTED, false);
        LinearLayout.LayoutParams stampLp = createFullWidthParams();
        setMarginsDp(stampLp, 0, 12, 0, 8);
        rootRoot.addView(statsFoot, stampLp);

// ========== 3. 挂载根节点入内容画布 ==========
        scrollView.addView(rootRoot);
        // -1 is MATCH_PARENT for both dimensions, so the scroll view fills the frame.
        contentFrame.addView(scrollView, new LinearLayout.LayoutParams(-1, -1));
    }

    public final void refreshPrintStatus() {
        if (countText == null) return;
        ResidentStatus rs = ResidentMode.status;
        // Only countText is null-checked. peripheralManager is dereferenced directly, so it must be
        // set whenever countView is non-null.
        countText.setText("新订单自动打印：" + (this.peripheralManager.isAutoPrintEnabled()
                ? "开启" : "关闭")
                + " · 待打印 " + rs.pendingPrints + " 张 · 需核对 " + rs.reviewPrints + " 张\n"
                + rs.message);
    }

    public final boolean hasPendingWork() {
        // True if any one of these is set; false only when every flag and object is clear and
        // lastScanMode is not "payment".
        return paymentPending || statusPollInFlight || pendingPaymentIntent != null || paymentParams != null || "payment".equals(lastScanMode);
    }


    /**
     * Rebuilds the sale tab (category chips, product grid and cart). When animate is false and
     * nothing that drives the catalog side has changed, only the cart panel is rebuilt.
     */
    public final void renderSaleScreen(boolean animate) {
        updateRefreshButton();
        if (contentFrame == null || !"sale".equals(activeTab)) return;
        View cartScroll;
        View summaryScroll;
        // An empty cart forgets the saved scroll offsets, so the next filled cart starts at the
        // top.
        if (cartItems.isEmpty()) {
            cartScrollY = 0;
            summaryScrollY = 0;
        } else if (cartPanelFrame != null) {
            // 保存购物车与订单汇总的滚动位置
            cartScroll = cartPanelFrame.findViewWithTag("pos-cart-scroll");
            summaryScroll = cartPanelFrame.findViewWithTag("pos-order-summary");
            // The offset is read only from a view that is laid out and has no pending layout.
            // Otherwise an unsettled scroll position could overwrite the saved value.
            if (cartScroll instanceof ScrollView && cartScroll.isLaidOut() && !cartScroll.isLayoutRequested()) {
                cartScrollY = ((ScrollView) cartScroll).getScrollY();
            }
            if (summaryScroll instanceof ScrollView && summaryScroll.isLaidOut() && !summaryScroll.isLayoutRequested())
                summaryScrollY = ((ScrollView) summaryScroll).getScrollY();
        }
        // 目录、分类和搜索词都没变时只重建右侧购物车
        if (!animate && menuContainer != null && menuContainer.getParent() == contentFrame && cartPanelFrame != null
                && renderedCatalog == catalog && categoryFilter.equals(renderedCategory)
                && keyword.equals(renderedKeyword)) {
            cartPanelFrame.removeAllViews();
            cartPanelFrame.addView(buildCartPanel(), new LinearLayout.LayoutParams(-1, -1));
            return;
        }

        contentFrame.removeAllViews();
        LinearLayout saleLayout = new LinearLayout(this);
        // Before the first layout contentFrame has width 0, so the screen width minus 108dp is
        // used instead. For example, 1280px at density 2 is 640dp, minus 108 gives 532dp, which
        // stacks vertically.
        int widthDp = Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        if (contentFrame.getWidth() > 0) {
            widthDp = Math.round(contentFrame.getWidth() / getResources().getDisplayMetrics().density);
        } else {
            widthDp -= 108;
        }
        // Below 660dp the catalog and cart are stacked vertically (1). Otherwise they sit side by
        // side (0).
        int saleOrientation = widthDp < 660 ? 1 : 0;
        saleLayout.setOrientation(saleOrientation);
        HashMap cacheReference = boxViews;
        // The expiry-label map is refilled below with one entry per visible card, keyed by sku id.
        cacheReference.clear();
        FrameLayout catalogFrame = new FrameLayout(this);
        catalogFrame.setTag("pos-catalog");

        LinearLayout column = createColumn(0);

        LinearLayout categoryRow = new LinearLayout(this);
        categoryRow.setGravity(Gravity.CENTER_VERTICAL);
        JSONArray categories = catalog == null ? null : catalog.optJSONArray("categories");
        LinearLayout categoryList = new LinearLayout(this);
        categoryList.setOrientation(LinearLayout.HORIZONTAL);
        GridLayout categoryGrid = new GridLayout(this);
        categoryGrid.setColumnCount(4);
        if (categories != null) {
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category != null) {
                    String id = category.optString("id");
                    String name = category.optString("name");
                    Button chip = createActionButton(name, false, new ActionRunnable(this, id, 0));
                    boolean active = id.equals(categoryFilter);
                    chip.setTextSize(13);
                    chip.setTextColor(active ? COLOR_WARNING : COLOR_TEXT);
                    chip.setMinWidth(dpToPx(92));
                    chip.setMinimumWidth(dpToPx(92));
                    chip.setSingleLine();
                    chip.setEllipsize(TextUtils.TruncateAt.END);
                    chip.setBackground(createBadgeDrawable(active ? Color.rgb(250, 235, 230) : Color.rgb(236, 239, 243), 7, 0, COLOR_DIVIDER));
                    chip.setTag("pos-category-" + id);
                    if (categoriesExpanded) {
                        // Chips fill a four-column grid by index. For example, index 7 goes to row
                        // 1, column 3. Null categories still consume an index and leave an empty
                        // cell.
                        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / 4), GridLayout.spec(index % 4, 1.0f));
                        params.width = 0;
                        params.height = dpToPx(48);
                        params.setMargins(0, 0, dpToPx(6), dpToPx(6));
                        categoryGrid.addView(chip, params);
                    } else {
                        int betweenDp = 6;
                        int betweenHeight = dpToPx(48);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, betweenHeight);
                        setMarginsDp(params, 0, 0, betweenDp, 0);
                        categoryList.addView(chip, params);
                    }
                }
            }
        }

        // 展开时分类排成四列网格，收起时横向滚动
        int availableWidth;
        if (categoriesExpanded) {
            categoryRow.addView(categoryGrid, new LinearLayout.LayoutParams(0, -2, 1.0f));
        } else {
            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.setHorizontalScrollBarEnabled(false);
            strip.addView(categoryList);
            availableWidth = 0;
            int rowHeight = dpToPx(48);
            float weight = 1.0f;
            // Width 0 with weight 1 lets the strip take whatever space the 48dp toggle leaves.
            categoryRow.addView(strip, new LinearLayout.LayoutParams(availableWidth, rowHeight, weight));
        }
        boolean expanded = categoriesExpanded;
        Button expandToggle = createSmallButton(expanded ? "收起" : "展开", false, new MainActionRunner(this, 4));
        expandToggle.setTextColor(COLOR_MUTED);
        expandToggle.setBackground(createBadgeDrawable(Color.rgb(236, 239, 243), 7, 0, COLOR_DIVIDER));
        expandToggle.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        expandToggle.setSingleLine(true);
        LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        setMarginsDp(expandParams, 2, 0, 0, 0);
        categoryRow.addView(expandToggle, expandParams);
        LinearLayout.LayoutParams params = createFullWidthParams();
        setMarginsDp(params, 0, 0, 0, 10);
        column.addView(categoryRow, params);

        if (!keyword.isEmpty()) {
            Button searchSummary = createSmallButton("搜索：" + keyword + "   × 清除", true, new MainActionRunner(this, 9));
            int searchHeight = dpToPx(48);
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, searchHeight);
            setMarginsDp(searchParams, 6, 0, 6, 8);
            column.addView(searchSummary, searchParams);
        }
        ScrollView menuScroll = new ScrollView(this);
        menuScroll.setTag("pos-menu-scroll");
        menuScroll.setVerticalScrollBarEnabled(false);
        AdaptiveGridLayout productGrid = new AdaptiveGridLayout(this);
        productGrid.lastWidth = -1;
        productGrid.lastChildCount = -1;
        productGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        productGrid.setColumnCount(4);
        productGrid.setTag("pos-product-grid");

        // 按分类和搜索词筛选可售商品
        MapCache catalogIndex = stockSync.cache;
        String selectedCategory = categoryFilter;
        String keyword = this.keyword;
        String query;
        if (keyword == null) {
            query = "";
        } else {
            query = keyword.trim().toLowerCase(Locale.ROOT);
        }
        String[] terms;
        if (query.isEmpty()) {
            terms = new String[0];
        } else {
            terms = query.split("\\s+");
        }
        Set candidates = null;
        if (!"all".equals(selectedCategory)) {
            // An unknown category id yields an empty set, so no product is shown.
            candidates = (Set) catalogIndex.skuIdsByCategory.getOrDefault(selectedCategory, Collections.emptySet());
        }
        // 从按字符索引的集合中取最小的一个作为候选
        for (int index = 0; index < query.length(); index++) {
            char ch = query.charAt(index);
            if (!Character.isWhitespace(ch)) {
                Set charMatches = (Set) catalogIndex.skuIdsByChar.getOrDefault(ch, Collections.emptySet());
                if (candidates == null || charMatches.size() < candidates.size()) {
                    candidates = charMatches;
                }
            }
        }
        LinkedHashMap entries = catalogIndex.entries;
        // With no category and no query, every entry is walked in the insertion order of entries.
        Set ids = candidates == null ? entries.keySet() : candidates;
        ArrayList<ProductEntry> visible = new ArrayList<>();
        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            // Every id in the index sets must be a key of entries.
            ProductEntry entry = (ProductEntry) entries.get((String) iterator.next());
            // Only enabled entries with positive stock are listed. The category is rechecked
            // because the candidate set may have come from a character index.
            if (entry.enabled && entry.stock > 0 && ("all".equals(selectedCategory) || selectedCategory.equals(entry.categoryId))) {
                boolean matchesAll = true;
                for (String term : terms) {
                    // Every whitespace-separated term must occur in searchText. For example, "milk
                    // tea" needs both "milk" and "tea".
                    if (!entry.searchKey.contains(term)) {
                        matchesAll = false;
                        break;
                    }
                }
                if (matchesAll) {
                    visible.add(entry);
                }
            }
        }

        for (ProductEntry entry : visible) {
            JSONObject[] pair = entry.productAndSku;
            // skus holds the product at index 0 and the chosen variant at index 1.
            JSONObject box = pair[0];
            JSONObject variant = pair[1];
            LinearLayout card = createColumn(0);
            card.setTag("pos-product-" + variant.optString("id"));
            card.setContentDescription(box.optString("name") + "，" + variant.optString("name") + "，" + formatMoney(variant.optDouble("price")) + "元，库存" + variant.optInt("stock"));
            int stock = variant.optInt("stock");
            card.setBackground(createBadgeDrawable(Color.WHITE, 12, 1, COLOR_DIVIDER));
            UiStyle.setRoundedRipple(card, 12);
            FrameLayout imageBox = new FrameLayout(this);
            int cardColor;
            try {
                cardColor = Color.parseColor(box.optString("color"));
            } catch (IllegalArgumentException iae) {
                // Colour strings that parseColor rejects with IllegalArgumentException fall back
                // to bgColor.
                cardColor = COLOR_PALE_GREEN;
            }
            imageBox.setBackground(createBadgeDrawable(cardColor, 8, 0, cardColor));
            imageBox.setClipToOutline(true);
            // The emoji label sits under the picture and stays visible until an image is drawn
            // over it.
            TextView fallback = createLabel(box.optString("emoji", "点"), 36, COLOR_TEXT, false);
            fallback.setGravity(Gravity.CENTER);
            imageBox.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            ImageView picture = new ImageView(this);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The card's content description already announces name, price and stock, so the
            // picture is skipped by accessibility.
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageBox.addView(picture, new FrameLayout.LayoutParams(-1, -1));
            imageLoader.load(picture, box.optString("coverImage"), apiClient.baseUrl);
            card.addView(imageBox, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            String variantName = variant.optString("name");
            // 默认或标准规格不显示规格名
            String title = box.optString("name") + (variantName.isEmpty() || "默认".equals(variantName) || "标准".equals(variantName) ? "" : " · " + variantName);
            TextView titleLabel = createLabel(title, 15, COLOR_TEXT, true);
            titleLabel.setMaxLines(2);
            // Titles always take exactly two lines so cards in a row line up.
            titleLabel.setMinLines(2);
            titleLabel.setEllipsize(TextUtils.TruncateAt.END);
            int titleMinDp = 50;
            // These heights scale with the font setting so larger text is not clipped.
            int titleHeight = dpToPx(UiStyle.scaleForFont(this, titleMinDp));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, titleHeight);
            setMarginsDp(titleParams, 9, 5, 9, 0);
            card.addView(titleLabel, titleParams);
            LinearLayout priceRow = new LinearLayout(this);
            priceRow.setGravity(Gravity.CENTER_VERTICAL);
            priceRow.addView(createLabel("¥" + formatMoney(variant.optDouble("price")), 16, COLOR_TEXT, true), new LinearLayout.LayoutParams(0, dpToPx(UiStyle.scaleForFont(this, 30)), 1.0f));
            // Stock of 3 or less is drawn in the warning colour.
            priceRow.addView(createLabel("库存 " + stock, 12, stock <= 3 ? COLOR_WARNING : COLOR_MUTED, false));
            int priceRowHeight = dpToPx(UiStyle.scaleForFont(this, 30));
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-1, priceRowHeight);
            setMarginsDp(priceParams, 9, 0, 9, 5);
            card.addView(priceRow, priceParams);
            TextView expiry = createLabel("", 12, COLOR_MUTED, false);
            expiry.setTag("pos-product-expiry-" + variant.optString("id"));
            expiry.setMinLines(3);
            expiry.setMaxLines(3);
            expiry.setEllipsize(TextUtils.TruncateAt.END);
            expiry.setPadding(0, dpToPx(3), 0, dpToPx(3));
            expiry.setOnClickListener(new MemberClickListener(this, variant, 0));
            // Lets later updates find a card's expiry label by sku id without rebuilding the grid.
            cacheReference.put(variant.optString("id"), expiry);
            String skuId = variant.optString("id");
            bindBatchInfo(expiry, box, variant, (List) batchesBySku.getOrDefault(skuId, Collections.emptyList()));
            int expiryHeight = dpToPx(UiStyle.scaleForFont(this, 52));
            LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(-1, expiryHeight);
            setMarginsDp(expiryParams, 9, 0, 9, 0);
            card.addView(expiry, expiryParams);
            // Cards whose variant stock is not positive are dimmed. Tapping is still handled by
            // the listener.
            card.setAlpha(stock > 0 ? 1.0f : 0.58f);
            card.setOnClickListener(new SkuOptionClickListener(this, stock, box, variant));
            GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
            gridParams.width = dpToPx(170);
            gridParams.height = dpToPx(252);
            productGrid.addView(card, gridParams);
        }
        // The empty message depends on whether a search is active.
        if (productGrid.getChildCount() == 0) {
            TextView empty = createLabel(
                    this.keyword.isEmpty() ? "当前分类暂无可售商品\n可前往库存页维护数量" : "没有找到匹配商品\n试试其他名称、规格或条码",
                    15,
                    COLOR_MUTED,
                    false);
            empty.setGravity(Gravity.CENTER);
            int emptyHeightDp = 220;
            int emptyHeightPx = dpToPx(emptyHeightDp);
            menuScroll.addView(empty, new LinearLayout.LayoutParams(-1, emptyHeightPx));
        } else {
            menuScroll.addView(productGrid, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        column.addView(menuScroll, scrollParams);
        catalogFrame.addView(column, new FrameLayout.LayoutParams(-1, -1));
        Runnable searchAction = new MainActionRunner(this, 13);
        View searchButton = createRefreshButton("搜索商品", "search", COLOR_BACKGROUND, COLOR_TEXT, searchAction);
        searchButton.setTag("pos-search");
        int buttonSizeDp = 52;
        int buttonSizePx = dpToPx(buttonSizeDp);
        FrameLayout.LayoutParams overlay = new FrameLayout.LayoutParams(buttonSizePx, buttonSizePx, Gravity.BOTTOM | Gravity.END);
        overlay.setMargins(0, 0, dpToPx(14), dpToPx(14));
        catalogFrame.addView(searchButton, overlay);
        LinearLayout.LayoutParams menuParams = saleOrientation != 0
                ? new LinearLayout.LayoutParams(-1, 0, 1.0f)
                : new LinearLayout.LayoutParams(0, -1, 1.0f);
        saleLayout.addView(catalogFrame, menuParams);
        View gap = new View(this);
        int gapSizeDp = 12;
        int gapSizePx = dpToPx(gapSizeDp);
        // The gap is 12dp high when stacked and 16dp wide side by side.
        LinearLayout.LayoutParams gapParams = saleOrientation != 0 ? new LinearLayout.LayoutParams(-1, gapSizePx) : new LinearLayout.LayoutParams(dpToPx(16), -1);
        saleLayout.addView(gap, gapParams);
        cartPanelFrame = new FrameLayout(this);
        cartPanelFrame.addView(buildCartPanel(), new LinearLayout.LayoutParams(-1, -1));
        // The cart takes 32% of the width, clamped to 300–380dp. For example, 1000dp gives 320,
        // 800dp gives 300 and 1400dp gives 380.
        int cartWidthDp = Math.max(300, Math.min(380, Math.round(widthDp * 0.32f)));
        // When stacked, the weights 1.25 to 1.0 give the cart 5/9 of the height left after the
        // gap.
        LinearLayout.LayoutParams cartParams = saleOrientation != 0
                ? new LinearLayout.LayoutParams(-1, 0, 1.25f)
                : new LinearLayout.LayoutParams(dpToPx(cartWidthDp), -1);
        saleLayout.addView(cartPanelFrame, cartParams);
        contentFrame.addView(saleLayout, new LinearLayout.LayoutParams(-1, -1));
        // These values are what the fast path at the top of this method compares against.
        menuContainer = saleLayout;
        renderedCatalog = catalog;
        renderedCategory = categoryFilter;
        renderedKeyword = this.keyword;
    }

    /**
     * Does nothing if no TextView tagged "member-countdown" is in rootLayout. rootLayout must be
     * non-null.
     */
    public final void refreshCountdown() {
        View view = rootLayout.findViewWithTag("member-countdown");
        if (view instanceof TextView) ((TextView) view).setText(countdownSeconds + "s");
    }

    /**
     * Adds one unit of a sku with its option array. The sku is looked up again in the current
     * index by box's "id", so a stale or sold-out sku is refused. Adding is blocked while a
     * payment result is being checked.
     */
    public final void addToCart(JSONObject box, JSONArray selectedOptions, String optionsLabel, double optionsPrice) {
        if (isBusy()) {
            showToast("请先核对当前收款结果");
            return;
        }
        MapCache catalogIndex = stockSync.cache;
        String skuId = box.optString("id");
        ProductEntry entry = (ProductEntry) catalogIndex.entries.get(skuId);
        if (entry == null || !entry.enabled || entry.stock <= 0) {
            showToast("该规格已变更或售罄，请刷新商品");
            return;
        }
        JSONObject[] pair = entry.productAndSku;
        JSONObject product = pair[0];
        JSONObject sku = pair[1];
        // 同一规格和同一组选项合并为一行
        String id = sku.optString("id") + ":" + selectedOptions;
        for (ReceiptLine2 item : cartItems) {
            if (item.lineKey.equals(id)) {
                // The quantity grows by one but never past stock.
                item.quantity = Math.min(item.stock, item.quantity + 1);
                resetAndRecalculate();
                return;
            }
        }
        product.optString("id");
        String name = product.optString("name");
        product.optString("type");
        String skuId2 = sku.optString("id");
        String skuName2 = sku.optString("name");
        product.optString("emoji", "点");
        // Unit price is the sku price plus optionsPrice. For example, 12.5 + 3 gives 15.5.
        double unitPrice = sku.optDouble("price") + optionsPrice;
        // Stock is captured when the line is created and not refreshed on later adds.
        int stock = sku.optInt("stock");
        ReceiptLine2 line = new ReceiptLine2(id, name, skuId2, skuName2, unitPrice, stock, selectedOptions, optionsLabel);
        cartItems.add(line);
        resetAndRecalculate();
    }

    /**
     * Carries the display density so the size can be converted to pixels.
     */
    public final IconDrawable createIconDrawable(String iconName, int color) {
        return new IconDrawable(iconName, color, getResources().getDisplayMetrics().density);
    }


    public final void updateDeliveryBanner(boolean forceAlert) {
        // Without a banner, the alert throttle is not updated either.
        if (bannerLayout == null) return;
        int overdueCount = 0;
        int needsResponseCount = 0;
        int scheduledCount = 0;
        // pendingOrders must be non-null.
        for (int i = 0; i < pendingOrders.length(); i++) {
            JSONObject order = pendingOrders.optJSONObject(i);
            if (order == null) continue;
            if (isUrgent(order)) overdueCount++;
            if (order.optBoolean("needsResponse")) needsResponseCount++;
            if ("scheduled".equals(order.optString("planMode"))) scheduledCount++;
        }
        boolean visible = deliveryInboxLoaded && pendingOrders.length() > 0;
        bannerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Priority is overdue, then needs response, then scheduled, and the text below follows the
        // same order.
        bannerLayout.setBackgroundColor(overdueCount > 0 ? Color.rgb(255, 229, 229)
                : needsResponseCount > 0 ? Color.rgb(255, 245, 222) : Color.rgb(230, 246, 236));
        bannerText.setTextColor(overdueCount > 0 ? COLOR_ERROR
                : needsResponseCount > 0 ? pendingTextColor : scheduledTextColor);
        bannerText.setText(overdueCount > 0
                ? "● 配送强提醒 · " + overdueCount + " 单超时未安排或派单异常，请立即处理"
                : needsResponseCount > 0
                ? "● 配送单待安排 · " + needsResponseCount + " 单，请选择派单时间或商家自配送"
                : "● 已安排预约配送 · " + scheduledCount + " 单，将按所选时间下发");

        // When nothing is overdue, the throttle resets so the next overdue order alerts at once.
        // When something is overdue without forceAlert, the throttle is left as it is and no alert
        // fires.
        if (forceAlert || overdueCount == 0) {
            long now = SystemClock.elapsedRealtime();
            AlertThrottle throttle = deliveryAlertThrottle;
            if (overdueCount == 0) {
                throttle.lastAlertAt = -1L;
            } else {
                long lastAlertAt = throttle.lastAlertAt;
                // Overdue alerts repeat at most once a minute.
                if (lastAlertAt < 0L || now - lastAlertAt >= 60000L) {
                    // The timestamp is taken even when alerts are disabled, so enabling them later
                    // can wait up to a minute.
                    throttle.lastAlertAt = now;
                    if (deliveryAlertsEnabled) {
                        if (alertSoundPlayer != null && soundChoiceStore != null) {
                            alertSoundPlayer.play(soundChoiceStore.soundChoice, 3);
                        }
                        // The dialog is shown only with no payment pending, no delivery work busy,
                        // no delivery dialog already open, and window focus. The sound above plays
                        // regardless.
                        if (!paymentPending && !deliveryBusy
                                && (deliveryDialog == null || !deliveryDialog.isShowing())
                                && getWindow().getDecorView().hasWindowFocus()) {
                            showDeliveryDialog();
                        }
                    }
                }
            }
        }
    }

    public final void applyCache(String cacheKey, long generation, JSONObject response, long sequence) {
        // Drops stale responses: one whose version no longer matches lastHeartbeat, or whose key
        // no longer matches the current cache key, is ignored and leaves loading untouched.
        if (generation != catalogSyncGeneration || !cacheKey.equals(buildCacheKey())) return;
        loading = false;
        updateRefreshButton();

        // While an input is active, nothing from this response is applied. catalogResyncPending marks the
        // apply as deferred, and loading has already been cleared above.
        if (hasActiveInput()) {
            catalogResyncPending = true;
            return;
        }

        String merchantId = response.optString("merchantId");
        if (merchantId.isEmpty()) {
            handleRequestError("门店同步标识缺失，请重试", 0);
            return;
        }

        // The previous template must be read before a full response replaces catalog below.
        final JSONObject previous = catalog;
        final JSONObject prevStore = previous == null ? null : previous.optJSONObject("store");
        final JSONObject prevTemplate = prevStore == null ? null : prevStore.optJSONObject("receiptTemplate");

        final boolean isFull = "full".equals(response.optString("catalogMode"));
        if (isFull) {
            catalog = response.optJSONObject("catalog");
            stockSync.fullSyncCount++;
        }

        // A delta with no prior catalog, or a full response without a catalog, has nothing to
        // patch, so a full sync is requested.
        if (catalog == null) { sync(true); return; }

        try {
            JSONObject store = response.optJSONObject("store");
            JSONObject nextTemplate = store == null ? null : store.optJSONObject("receiptTemplate");

            // The local receipt template is pinned only when it has version 1, the merchant
            // matches the one recorded by the previous apply (merchantId is stored further down),
            // and the local revision is strictly newer. For example, local 7 against incoming 5
            // keeps 7, while equal revisions take the incoming template.
            if (store != null && prevTemplate != null) {
                int prevVersion = prevTemplate.optInt("version", 0);
                if (prevVersion == 1) {
                    String previousMerchantId = stockSync.merchantId;
                    long prevRevision = prevTemplate.optLong("revision", 0L);
                    long nextRevision = nextTemplate == null ? 0L : nextTemplate.optLong("revision", 0L);

                    // Keep the newer local receipt template for the same merchant.
                    boolean keepLocalTemplate = previousMerchantId != null && !previousMerchantId.isEmpty()
                            && previousMerchantId.equals(merchantId) && prevRevision > nextRevision;

                    if (keepLocalTemplate) {
                        // The store is copied through its string form, so the pinned template is
                        // written into the copy and not into the response object.
                        store = new JSONObject(store.toString());
                        JSONObject pinnedTemplate = new JSONObject(prevTemplate.toString());
                        store.put("receiptTemplate", pinnedTemplate);
                    }
                }
            }

            // org.json put with a null value removes the key, so a response without store or
            // capabilities clears them from the catalog.
            catalog.put("store", store);
            catalog.put("capabilities", response.optJSONObject("capabilities"));

            String[] payloadKeys = {"activities", "membership", "rechargePlans"};
            // These keys overwrite only when present. If absent, the earlier values are kept.
            for (String payloadKey : payloadKeys) {
                if (response.has(payloadKey)) catalog.put(payloadKey, response.get(payloadKey));
            }

            JSONObject employeePayload = response.optJSONObject("employee");
            // A different employee id forces re-authentication. The return skips the index rebuild
            // and everything after it. currentEmployee must be non-null here.
            if (employeePayload != null) {
                String cachedId = currentEmployee.optString("id");
                String incomingId = employeePayload.optString("id");
                if (!cachedId.equals(incomingId)) {
                    handleAuthRequired();
                    showStaffPinPad();
                    return;
                }
            }
        } catch (JSONException ignored) {
        }

        // The indexes are rebuilt on a full catalog or while catalogApplied is still false. catalogApplied
        // is set true further down, so a delta arriving after the first applied response keeps the
        // existing indexes.
        if (isFull || !catalogApplied) {
            ArrayList<ProductEntry> nextIndexList;
            final StockSync catalogIndex = stockSync;
            JSONObject catalogPayload = catalog;
            catalogIndex.cacheKey = cacheKey;

            HashMap<String, List<JSONObject>> skuIndex = catalogIndex.skuRecordsById;
            skuIndex.clear();
            HashMap<String, List<JSONObject>> productIndex = catalogIndex.productRecordsById;
            productIndex.clear();
            nextIndexList = new ArrayList<ProductEntry>();

            String[] catalogKeys = {"products", "inventoryProducts"};
            for (String catalogKey : catalogKeys) {
                JSONArray items = catalogPayload.optJSONArray(catalogKey);
                for (int itemIndex = 0; items != null && itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex);
                    if (item == null) continue;

                    String productIdValue = item.optString("id");
                    // The id lists collect from both products and inventoryProducts, so an id
                    // found in both lists, or repeated, gets one entry per occurrence.
                    List<JSONObject> productItemsValue = (List<JSONObject>) productIndex.computeIfAbsent(productIdValue, new SwitchMapper(4));
                    productItemsValue.add(item);

                    JSONArray skusValue = item.optJSONArray("skus");
                    for (int skuIndexLoop = 0; skusValue != null && skuIndexLoop < skusValue.length(); skuIndexLoop++) {
                        JSONObject skuValue = skusValue.optJSONObject(skuIndexLoop);
                        if (skuValue == null) continue;

                        String skuIdValue = skuValue.optString("id");
                        List<JSONObject> skuItemsValue = (List<JSONObject>) skuIndex.computeIfAbsent(skuIdValue, new SwitchMapper(5));
                        skuItemsValue.add(skuValue);

                        // Only sale products become search entries. Inventory-only SKUs are
                        // indexed by id but are not searchable.
                        if ("products".equals(catalogKey)) {
                            // For example: "Latte p1 Large 6901234 L01". Missing fields contribute
                            // empty text between the spaces.
                            String keywordsValue = item.optString("name") + " " + productIdValue + " " + skuValue.optString("name") + " " + skuValue.optString("barcode") + " " + skuValue.optString("code");
                            nextIndexList.add(new ProductEntry(
                                    productIdValue,
                                    skuIdValue,
                                    item.optString("categoryId"),
                                    keywordsValue,
                                    item.optBoolean("enabled", true) && skuValue.optBoolean("enabled", true),
                                    skuValue.optInt("stock"),
                                    new JSONObject[]{item, skuValue}
                            ));
                        }
                    }
                }
            }

            String indexKey = catalogIndex.cacheKey;
            MapCache searchIndex = catalogIndex.cache;
            searchIndex.clearAll();
            searchIndex.cacheKey = indexKey == null ? "" : indexKey;
            for (int i = 0; i < nextIndexList.size(); i++) {
                ProductEntry entry = nextIndexList.get(i);
                // The first entry with a given title wins, and empty titles are skipped. Cart
                // items are looked up by skuId against these keys further down.
                if (entry == null || entry.skuId.isEmpty() || searchIndex.entries.containsKey(entry.skuId))
                    continue;

                searchIndex.entries.put(entry.skuId, entry);
                Set<String> categorySkuIds = (Set<String>) searchIndex.skuIdsByCategory
                        .computeIfAbsent(entry.categoryId, new SwitchMapper(0));
                categorySkuIds.add(entry.skuId);

                // Index every character of the search text for quick lookup.
                for (int pos = 0; pos < entry.searchKey.length(); ) {
                    char ch = entry.searchKey.charAt(pos);
                    // Sets make repeated characters in one search key harmless.
                    Set<String> charSkuIds = (Set<String>) searchIndex.skuIdsByChar.computeIfAbsent(ch, new SwitchMapper(1));
                    charSkuIds.add(entry.skuId);
                    pos++;
                }
            }
        }

        // Recorded after the pin check, so the next apply compares against this merchant.
        stockSync.merchantId = merchantId;
        stockSync.catalogVersion = response.optString("catalogVersion");
        stockSync.inventoryCursor = response.optString("inventoryCursor");
        applyFontTheme(catalog.optJSONObject("store"), merchantId, sequence);
        refreshTemplatePanel();

        JSONArray changedInventory = response.optJSONArray("inventory");
        StockSync inventoryStore = stockSync;
        for (int idx = 0; changedInventory != null && idx < changedInventory.length(); idx++) {
            JSONObject row = changedInventory.optJSONObject(idx);
            if (row != null) {
                inventoryStore.applyStock(row.optString("productId"), row.optString("skuId"), row.optInt("stock"), row.optString("lastInventoryAt"), row.optString("lastInventoryBy"));
            }
        }
        // Adds the number of inventory rows received, and adds 0 when the response has none.
        inventoryStore.inventoryRowCount += changedInventory == null ? 0L : changedInventory.length();
        if ("delta".equals(response.optString("inventoryMode"))) {
            stockSync.inventoryDeltaCount++;
        }

        HashSet enabledSkuIds = new HashSet();
        JSONArray inventoryProducts = catalog.optJSONArray("inventoryProducts");
        for (int p = 0; inventoryProducts != null && p < inventoryProducts.length(); p++) {
            JSONObject ip = inventoryProducts.optJSONObject(p);
            if (ip == null || !ip.optBoolean("enabled", true)) continue;
            JSONArray invSkus = ip.optJSONArray("skus");
            for (int j = 0; invSkus != null && j < invSkus.length(); j++) {
                JSONObject sku = invSkus.optJSONObject(j);
                if (sku == null || !sku.optBoolean("enabled", true) || sku.optString("id").isEmpty()) continue;
                enabledSkuIds.add(sku.optString("id"));
                inventorySync.setStock(sku.optString("id"), sku.optInt("stock"));
            }
        }
        LinkedHashMap stockBySku = inventorySync.entries;
        // Iterates a copy of the keys so that removing entries does not break the iteration. Stock
        // is kept only for enabled SKUs of enabled inventory products.
        for (String cachedSkuId : new ArrayList<String>(stockBySku.keySet())) {
            if (!enabledSkuIds.contains(cachedSkuId)) stockBySku.remove(cachedSkuId);
        }
        for (ReceiptLine2 cartEntry : cartItems) {
            MapCache nowCache = stockSync.cache;
            ProductEntry entry = (ProductEntry) nowCache.entries.get(cartEntry.skuId);
            // A cart line whose SKU is gone or disabled gets available stock 0.
            cartEntry.stock = entry != null && entry.enabled ? entry.stock : 0;
        }

        // Captured before catalogApplied is set, so isRefresh is false on the first apply.
        boolean isRefresh = catalogApplied;
        catalogApplied = true;
        mainHandler.post(new MainActionTask(this, 1));

        // These values are captured now so that the background save uses this apply's state even
        // if the fields change later.
        long saveVersion = sessionGeneration;
        final String saveTag = cacheKey;
        final String saveMerchantId = merchantId;
        final String persistCatalogVersion = stockSync.catalogVersion;
        final String persistInventoryCursor = stockSync.inventoryCursor;

        JSONObject payload = catalog;
        // The slim copy keeps only the listed fields. If building it throws, the partly built
        // slimCatalog is still passed to the save task.
        JSONObject slimCatalog = new JSONObject();
        try {
            for (String catalogKey : new String[]{"products", "inventoryProducts"}) {
                JSONArray slimItems = new JSONArray();
                JSONArray prods = payload.optJSONArray(catalogKey);
                for (int i = 0; prods != null && i < prods.length(); i++) {
                    JSONObject product = prods.optJSONObject(i);
                    if (product == null) continue;
                    JSONObject slimProduct = StockSync.pickFields(product,
                            "id", "name", "type", "categoryId", "shelfIds", "shelfLifeDays",
                            "enabled", "coverImage", "emoji", "color", "barcode", "code",
                            "minPrice", "totalStock", "soldOut");
                    JSONArray slimSkus = new JSONArray();
                    JSONArray skus = product.optJSONArray("skus");
                    for (int j = 0; skus != null && j < skus.length(); j++) {
                        JSONObject sku = skus.optJSONObject(j);
                        if (sku == null) continue;
                        slimSkus.put(StockSync.pickFields(sku,
                                "id", "name", "enabled", "price", "stock",
                                "barcode", "code", "image", "lastInventoryAt", "lastInventoryBy"));
                    }
                    slimProduct.put("skus", slimSkus);
                    JSONArray slimGroups = new JSONArray();
                    JSONArray groups = product.optJSONArray("optionGroups");
                    for (int k = 0; groups != null && k < groups.length(); k++) {
                        JSONObject og = groups.optJSONObject(k);
                        if (og == null) continue;
                        JSONObject slimGroup = StockSync.pickFields(og,
                                "id", "name", "required", "maxSelections");
                        JSONArray slimOpts = new JSONArray();
                        JSONArray opts = og.optJSONArray("options");
                        for (int m = 0; opts != null && m < opts.length(); m++) {
                            JSONObject opt = opts.optJSONObject(m);
                            if (opt != null)
                                slimOpts.put(StockSync.pickFields(opt,
                                        "id", "name", "price", "enabled"));
                        }
                        slimGroup.put("options", slimOpts);
                        slimGroups.put(slimGroup);
                    }
                    slimProduct.put("optionGroups", slimGroups);
                    slimItems.put(slimProduct);
                }
                slimCatalog.put(catalogKey, slimItems);
            }
            slimCatalog.put("categories", StockSync.pickFieldsAll(payload.optJSONArray("categories"),
                    "id", "name", "sort"));
            slimCatalog.put("inventoryShelves", StockSync.pickFieldsAll(payload.optJSONArray("inventoryShelves"),
                    "id", "name", "enabled", "productIds"));
            slimCatalog.put("campaigns", StockSync.pickFieldsAll(payload.optJSONArray("campaigns"),
                    "id", "name", "enabled", "startAt", "endAt", "modes", "memberOnly", "stackable",
                    "scopeType", "type", "threshold", "value", "discount", "nth", "buyQuantity", "getQuantity"));
            slimCatalog.put("rechargePlans", StockSync.pickFieldsAll(payload.optJSONArray("rechargePlans"),
                    "id", "name", "amount", "giftBalance", "giftPoints"));
            slimCatalog.put("miniapp", StockSync.pickFields(payload.optJSONObject("miniapp"),
                    "brandName", "shopName"));
            slimCatalog.put("store", StockSync.pickFields(payload.optJSONObject("store"),
                    "fontTheme"));
        } catch (Exception ignored) { }

        JSONObject slimPayload = slimCatalog;
        networkExecutor.execute(new CatalogSaveTask(this, saveVersion, generation,
                saveTag, saveMerchantId, slimPayload, persistCatalogVersion, persistInventoryCursor));

        if (!cartItems.isEmpty()) resetAndRecalculate();

        // The first apply, or a missing content frame, builds the whole layout. Later applies only
        // refresh the sale panel, forced when the catalog was full or inventory rows changed.
        if (!isRefresh || contentFrame == null) {
            buildMainLayout();
        } else {
            if ("sale".equals(activeTab)) {
                renderSaleScreen(isFull || (changedInventory != null && changedInventory.length() > 0));
            }
        }
        rebuildShelves(isFull, changedInventory);

        refreshCountdown();
        if (batchDialog != null && batchDialog.isShowing()) renderShelfLifeBatches();
        if (isRefresh && "members".equals(activeTab)) renderMemberPanel();

        if (inventorySync.hasUnsynced()) setStatus("有库存输入尚未同步 · 请核对商品行", COLOR_WARNING);
        else setStatus("● 商品与库存已同步", COLOR_GREEN);
        loadInventoryExpiry(true);
    }

    public final void setTemplateStatus(String keyword) {
        syncingTemplate = false;
        // Cancels the pending deferred action before the keyword changes, so it cannot run against
        // the new filter.
        if (deferredAction != null) mainHandler.removeCallbacks(deferredAction);
        deferredAction = null;
        templateMessage = keyword;
        refreshTemplatePanel();
    }


  @Override public final void onCreate(Bundle b) {
    super.onCreate(b);
    // FLAG_SECURE blocks screenshots and display on non-secure screens.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(COLOR_BACKGROUND);
    getWindow().setNavigationBarColor(COLOR_BACKGROUND);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    apiClient = new ApiClient();
    soundChoiceStore = new SoundChoiceStore(this);
    alertSoundPlayer = new SoundPlayer2(new SoundPlayer(this, mainHandler), new MainScheduler(this), new MainActionTask(this, 7));
    fontManager = new FontManager(this);
    fontManager.onChanged = new MainActionTask(this, 8);
    imageLoader = new ImageLoader(this);
    pollScheduler = new PollScheduler(new OrderApi(), new MainScheduler(this), new PosResponseHandler(this, 20), new MainScheduler(this));
    inventorySync = new FieldRegistry(new PosResponseHandler(this, 16), new MainScheduler(this));
    appUpdater = new AppUpdater(this, apiClient, new CheckoutStatusMessages(this));
    encryptedPrefs = new EncryptedPrefs(this);
    actionRequest = new ActionRequest(this);
    peripheralManager = PosPeripheralManager.getInstance(this);
    peripheralManager.diagnosticsAction = new MainActionTask(this, 9);
    peripheralManager.updateCheckAction = new MainActionTask(this, 10);
    appUpdater.onStateChanged = new MainActionTask(this, 11);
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
    cancelFontThemeTask();
    cancelConfirm();
    // Bump request generations so late responses are ignored.
    sessionGeneration++;
    catalogSyncGeneration++;
    reportFeedSeq++;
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
      pollScheduler.cancelScheduled();
    }
    if (memberDialog != null && memberDialog.isShowing()) memberDialog.dismiss();
    if (paymentPollTask != null) mainHandler.removeCallbacks(paymentPollTask);
    paymentPollTask = null;
    cancelMemberCountdown();
    closeDeliveryDialog();
    cancelExpiryRecheck();
    // The manager is a shared instance, so it is detached only while it still points to this
    // activity. Its tasks are replaced with EmptyTask so it keeps no reference here.
    if (peripheralManager != null && peripheralManager.activity == this) {
      peripheralManager.cancelScan();
      peripheralManager.pendingPermissionAction = null;
      peripheralManager.activity = null;
      peripheralManager.diagnosticsAction = new EmptyTask();
      peripheralManager.updateCheckAction = new EmptyTask();
    }
    mainHandler.removeCallbacks(delayedRefresh);
    if (appUpdater != null) {
      appUpdater.paused = true;
      appUpdater.onStateChanged = null;
      Dialog dialog = appUpdater.dialog;
      if (dialog != null) dialog.dismiss();
      appUpdater.executor.shutdownNow();
      HttpURLConnection connection = appUpdater.connection;
      if (connection != null) connection.disconnect();
    }
    imageLoader.paused = true;
    imageLoader.pruner = null;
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
    if (fontManager != null) { fontManager.released = true; fontManager.onChanged = null; fontManager.executor.shutdownNow(); fontManager.handler.removeCallbacksAndMessages(null); }
    stopAlertPreview();
    super.onDestroy();
  }

  @Override public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // getIntent returns the newest intent from here on.
    setIntent(intent);
    // This runs only once the main UI exists and catalogApplied is on. The extra is removed so the same
    // intent does not switch tabs again.
    if (intent.getBooleanExtra("residentOrders", false) && contentFrame != null && catalogApplied) {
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
    stopAlertPreview();
    pageRequestSeq++;
    feedRequestId = 0;
    detailRequestSeq++;
    responseCache.clear();
    expandedIds.clear();
    if (historyQueryDialog != null) { historyQueryDialog.dismiss(); historyQueryDialog = null; }
    closeDeliveryDialog();
    cancelExpiryRecheck();
    cancelFontThemeTask();
    if (pollScheduler != null) { pollScheduler.stopped = true; pollScheduler.cancelScheduled(); }
    hideKeyboard();
    mainHandler.removeCallbacks(delayedRefresh);
    if (appUpdater != null) appUpdater.updateReady = false;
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
      if (active && currentEmployee != null && expiryRecheckTask == null) { expiryRecheckTask = new ActivityTimerTask(this, 2); mainHandler.post(expiryRecheckTask); }
      scheduleFontThemePoll();
    }
    if (peripheralManager != null) peripheralManager.prewarmConnection();
    if (appUpdater != null) {
      appUpdater.updateReady = true;
      // The install prompt is posted only if the app may now request package installs.
      if (appUpdater.awaitingInstallPermission) {
        appUpdater.awaitingInstallPermission = false;
        MainActivity activity = appUpdater.activity;
        if (activity.getPackageManager().canRequestPackageInstalls()) activity.getWindow().getDecorView().post(new DispatchTask(appUpdater, 1));
      }
      appUpdater.checkForUpdate(false, false);
    }
    refreshAlertSoundPanel();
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
  public final void applyFontTheme(JSONObject store, String merchantId, long requestId) {
    // A stale result only writes the current theme back into the given store.
    if (requestId < syncWindow.endTime) {
      // The current theme is written back only when the stale result is for the same merchant. No
      // current theme removes the key.
      if (store != null && merchantId.equals(this.merchantId)) { try { if (currentFontTheme == null) store.remove("fontTheme"); else store.put("fontTheme", new JSONObject(currentFontTheme.toString())); } catch (JSONException ignored) { } }
      return;
    }
    // The theme is copied through toString, so later edits to the store object do not change
    // currentFontTheme.
    syncWindow.endTime = requestId; this.merchantId = merchantId; JSONObject theme = store == null ? null : store.optJSONObject("fontTheme"); try { currentFontTheme = theme == null ? null : new JSONObject(theme.toString()); } catch (JSONException ignored) { currentFontTheme = null; }
    // The key joins the client base URL and the merchant id with "|", as in "A|B". A store object
    // without a fontTheme selects "system".
    if (fontManager != null) { JSONObject current = store == null ? null : store.optJSONObject("fontTheme"); fontManager.applyFont(apiClient.baseUrl + "|" + merchantId, current == null ? "system" : current.optString("id")); }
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
    cancelFontThemeTask();
    // Both fields become the old startTime plus one, so with startTime 5 both are 6 and any
    // font-theme result whose requestId is below 6 is treated as stale by applyFontTheme.
    syncWindow.endTime = syncWindow.startTime = syncWindow.startTime + 1;
    cancelConfirm();
    closeDeliveryDialog();
    handledInboxRevision = -1;
    feedRequestId = 0;
    orderSyncStatus = "来单同步：正在连接…";
    sessionGeneration++;
    catalogSyncGeneration++;
    reportFeedSeq++;
    cancelExpiryRecheck();
    expiryRequestId++;
    batchData = null;
    expirySyncError = "";
    expiryLoading = false;
    confirmed = false;
    inventorySaving = false;
    boxViews.clear();
    batchesBySku.clear();
    stockDrafts.clear();
    shelfLifeButtons.clear();
    if (dispatchTask != null) mainHandler.removeCallbacks(dispatchTask);
    dispatchTask = null;
    searchInput = null;
    shelfFilterBar = null;
    inventoryLayout = null;
    inventoryList = null;
    inventoryAdapter = null;
    shelvesCatalog = null;
    stockRows.clear();
    stockBadgeViews.clear();
    itemViews.clear();
    shelfLifeButtons.clear();
    categoryLabels.clear();
    selectedCategory = "all";
    productKeyword = "";
    if (batchDialog != null) { batchDialog.dismiss(); batchDialog = null; }
    analysisRequestSeq++;
    listRequestSeq++;
    pageRequestSeq++;
    detailRequestSeq++;
    productAnalysis.clearAnalysis();
    salesAnalysis.clearAnalysis();
    orderCache.reset();
    analysisResult = null;
    advicePage = 0;
    analysisData = null;
    new JSONArray();
    responseCache.clear();
    expandedIds.clear();
    historyOrders.clear();
    if (historyQueryDialog != null) { historyQueryDialog.dismiss(); historyQueryDialog = null; }
    orderKeyword = "";
    orderSourceFilter = "all";
    orderStatusFilter = "all";
    showingHistory = false;
    historyEnd = "";
    historyStart = "";
    historyKeyword = "";
    historyCursor = "";
    analysisKeyword = "";
    currentPage = 0;
    analysisDays = 28;
    analysisEndDate = "";
    analysisStartDate = "";
    filterBar = null;
    listContainer = null;
    catalogApplied = false;
    catalogResyncPending = false; loading = false; finished = false;
    stockSync.cache.clearAll(); stockSync.skuRecordsById.clear(); stockSync.productRecordsById.clear(); stockSync.inventoryCursor = ""; stockSync.catalogVersion = ""; stockSync.merchantId = ""; stockSync.cacheKey = "";
    orderReportCache.clear();
    catalog = null;
    settings = null;
    clearViewRefs();
    pendingPaymentIntent = null;
    collectionPending = false;
    pendingRefresh = false;
    statusPollInFlight = false;
    paymentPending = false;
    clientRequestId = "";
    rechargeRequest = null;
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
   * The checks run in a fixed order: out of stock, then a non-empty expirySyncError (sync failed), then
   * missing batchData, then the per-batch scan. Levels run from 0 (muted) to 3 (strongest
   * warning).
   */
  public final void bindBatchInfo(TextView target, JSONObject product, JSONObject sku, List<ItemSpec> skuBatches) {
    String skuId = sku.optString("id");
    int shelfLifeDays = product.optInt("shelfLifeDays");
    int stockQuantity = sku.optInt("stock");
    boolean hasBatches = batchData != null;
    boolean expirySynced = expirySyncError.isEmpty();
    String baseMsg = shelfLifeDays > 0 ? "保质期 " + shelfLifeDays + " 天" : "未设置保质期";
    StatusLabel status;
    if (stockQuantity <= 0) status = new StatusLabel(0, baseMsg + "\n当前无剩余库存\n查看批次详情 ›");
    else if (!expirySynced) status = new StatusLabel(2, baseMsg + "\n有效期同步失败\n点击刷新核对 ›");
    else if (!hasBatches) status = new StatusLabel(0, baseMsg + "\n有效期待同步\n查看批次详情 ›");
    else {
      ItemSpec batch = null;
      int batchCount = 0;
      int undatedQuantity = 0;
      for (ItemSpec item : skuBatches) {
        // Only items for this SKU with a positive quantity count as batches.
        if (item == null || !skuId.equals(item.sku) || item.remainingQuantity <= 0) continue;
        batchCount++;
        // The earliest batch with a valid ISO date and a known status is shown; the rest count as undated.
        String date = item.expiresOn;
        boolean validDate = false;
        // Only a yyyy-MM-dd string that parses and prints back unchanged is accepted. An
        // impossible day fails to parse, and a non-canonical form fails the equality check.
        if (date != null && date.length() == 10) {
          try { validDate = LocalDate.parse(date).toString().equals(date); } catch (RuntimeException ignored) { validDate = false; }
        }
        if (validDate && !"unknown".equals(item.status)) {
          // Both dates have the same fixed yyyy-MM-dd form, so string order is date order. On a
          // tie the item seen first is kept.
          if (batch == null || date.compareTo(batch.expiresOn) < 0) batch = item;
          continue;
        }
        undatedQuantity += item.remainingQuantity;
      }
      String batchMsg = baseMsg + (batchCount > 1 ? " · " + batchCount + " 批" : "");
      // With no dated batch, the text depends on whether any batch exists and whether a shelf life
      // is set.
      if (batch == null) status = new StatusLabel(2, batchMsg + "\n" + (batchCount == 0 ? "有效期尚未确认" : shelfLifeDays > 0 ? "待补生产日期" : "有效期未设置") + "\n查看批次详情 ›");
      else {
        // An expired or due-today batch gives level 3. A due-tomorrow batch, or any undated
        // quantity, gives level 2; otherwise level 1. A fresh batch with 4 undated units is level
        // 2.
        int level = "expired".equals(batch.status) || "today".equals(batch.status) ? 3 : "tomorrow".equals(batch.status) || undatedQuantity > 0 ? 2 : 1;
        String label = batch.status;
        label = switch (label) {
          case "expired" -> "已过期";
          case "today" -> "今天到期";
          case "tomorrow" -> "明天到期";
          case "fresh" -> "保质期内";
          default -> "状态待核对";
        };
        // When any quantity is undated, its count replaces the shown batch's own remaining
        // quantity.
        String remaining = undatedQuantity > 0 ? "另 " + undatedQuantity + " 件待补日期" : "该批余 " + batch.remainingQuantity + " 件";
        status = new StatusLabel(level, batchMsg + "\n" + batch.expiresOn + " · " + label + "\n" + remaining + " · 批次 ›");
      }
    }
    String message = status.text;
    target.setText(message);
    // Levels 0 and 1 get a zero background colour. Only levels 2 and 3 get a tinted badge.
    target.setTextColor(status.level == 3 ? COLOR_ERROR : status.level == 2 ? COLOR_WARNING : status.level == 1 ? COLOR_GREEN : COLOR_MUTED);
    target.setBackground(createBadgeDrawable(status.level == 3 ? Color.rgb(255, 239, 234) : status.level == 2 ? Color.rgb(250, 240, 223) : 0, 6, 0, COLOR_DIVIDER));
    // Newlines become spaces so a screen reader reads the badge as one phrase.
    target.setContentDescription(product.optString("name") + "，" + sku.optString("name") + "，" + message.replace('\n', ' ') + "，点击查看本规格批次与消耗");
  }


    /**
     * Builds the right-hand order panel for the selected tab. It returns a new layout that reads
     * the current cart, member, quote and pricing fields, and it does not change any of them
     * itself.
     */
    public final ScrollHeightLayout buildCartPanel() {
        // Read the expanded flag once, so the toggle label, its content description and the footer
        // attachment all agree within one build.
        boolean memberPricingExpanded = pricingExpanded;
        ScrollHeightLayout panel = new ScrollHeightLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("pos-cart");
        panel.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        panel.setBackground(createBadgeDrawable(Color.WHITE, 10, 1, COLOR_DIVIDER));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The count sums quantities, not lines. Two lines with quantities 3 and 1 read as 4 items,
        // and a count of 0 drops the suffix entirely.
        int itemCount = cartItems.stream().mapToInt(line -> line.quantity).sum();
        LinearLayout titleBlock = createColumn(Gravity.CENTER_VERTICAL);
        titleBlock.addView(createLabel("新的订单", 19, COLOR_TEXT, true));
        titleBlock.addView(createLabel("到店自取" + (itemCount > 0 ? " · " + itemCount + " 件餐品" : ""), 11, COLOR_MUTED, false));
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
        Button loginButton = createSmallButton(currentMember == null ? "登录顾客" : "券 " + currentMember.optInt("couponCount") + " 张 · 切换",
                false, new MainActionTask(this, 22));
        loginButton.setContentDescription(currentMember == null ? "登录顾客" : "当前顾客 " + currentMember.optString("name") + "，剩余优惠券 " + currentMember.optInt("couponCount") + " 张，切换顾客");
        loginButton.setTag("pos-member-login");
        loginButton.setBackgroundColor(Color.TRANSPARENT);
        loginButton.setTextColor(COLOR_MUTED);
        loginButton.setCompoundDrawablesWithIntrinsicBounds(createIconDrawable("user", COLOR_MUTED), null, null, null);
        loginButton.setCompoundDrawablePadding(dpToPx(5));
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(48));
        header.addView(loginButton, loginParams);
        panel.addView(header);

        LinearLayout tabs = new LinearLayout(this);
        addOrderTab(tabs, "products", "餐品");
        addOrderTab(tabs, "functions", "功能");
        addOrderTab(tabs, "campaigns", "今日活动");
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
        setMarginsDp(tabsParams, 0, 2, 0, 6);
        panel.addView(tabs, tabsParams);

        // Only the products tab shows the cart and checkout. The other tabs reuse the member panel
        // and fill the remaining height with a scrollable list.
        if ("products".equals(productView)) {
            // With an empty cart there is no footer, no payment row and no checkout button, only
            // the optional member panel and the placeholder.
            if (cartItems.isEmpty()) {
                if (currentMember != null) {
                    LinearLayout memberPanel = createMemberBar();
                    LinearLayout.LayoutParams memberParams = createFullWidthParams();
                    setMarginsDp(memberParams, 0, 0, 0, 10);
                    panel.addView(memberPanel, memberParams);
                }
                LinearLayout empty = createColumn(Gravity.CENTER);
                empty.setGravity(Gravity.CENTER);
                empty.setTag("pos-cart-empty");
                ImageView cartIcon = new ImageView(this);
                cartIcon.setImageDrawable(createIconDrawable("cart", 0xffcdd2d9));
                empty.addView(cartIcon, new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));
                TextView emptyText = createLabel("购物车还没有添加餐品", 16, COLOR_MUTED, true);
                emptyText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams emptyTextParams = createFullWidthParams();
                setMarginsDp(emptyTextParams, 0, 18, 0, 0);
                empty.addView(emptyText, emptyTextParams);
                TextView hint = createLabel("点击商品图片开始点餐", 12, COLOR_MUTED, false);
                hint.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams hintParams = createFullWidthParams();
                setMarginsDp(hintParams, 0, 8, 0, 0);
                empty.addView(hint, hintParams);
                // Zero height with weight 1 lets the placeholder take all height left over by the
                // header and tabs.
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                panel.addView(empty, emptyParams);
            } else {
                ScrollView items = new ScrollView(this);
                items.setTag("pos-cart-scroll");
                LinearLayout itemList = createColumn(Gravity.NO_GRAVITY);
                for (ReceiptLine2 item : cartItems) {
                    LinearLayout line = new LinearLayout(this);
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    line.setTag("pos-cart-line");
                    line.setPadding(dpToPx(8), dpToPx(8), dpToPx(4), dpToPx(8));
                    line.setMinimumHeight(dpToPx(68));
                    line.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 8, 0, COLOR_DIVIDER));

                    LinearLayout text = createColumn(Gravity.CENTER_VERTICAL);
                    TextView title = createLabel(item.productName, 14, COLOR_TEXT, true);
                    title.setSingleLine(true);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(title);
                    // An empty note adds no separator, so the meta line is just the unit.
                    String selectedSize = item.optionsLabel.isEmpty() ? "" : " · " + item.optionsLabel;
                    TextView meta = createLabel(item.skuName + selectedSize, 11, COLOR_MUTED, false);
                    meta.setSingleLine(true);
                    meta.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(meta);
                    // This is the line total: unit amount × quantity. For example, 12.5 × 2 shows
                    // 25.
                    text.addView(createLabel("¥" + formatMoney(item.price * item.quantity), 14, COLOR_TEXT, true));
                    text.setMinimumHeight(dpToPx(48));
                    text.setContentDescription(item.productName + "，" + item.skuName + selectedSize + "，查看餐品详情");
                    text.setOnClickListener(new ItemInfoClickListener(this, item, selectedSize));
                    line.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                    // The same task class serves both buttons. The third argument is 0 for minus
                    // and 1 for plus.
                    Button minus = createSmallButton("−", false, new QuantityStepTask(this, item, 0));
                    minus.setTextSize(16);
                    minus.setPadding(0, 0, 0, 0);
                    minus.setContentDescription("减少 " + item.productName + " 的数量");
                    LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
                    setMarginsDp(minusParams, 6, 0, 0, 0);
                    line.addView(minus, minusParams);
                    TextView quantity = createLabel(String.valueOf(item.quantity), 14, COLOR_TEXT, true);
                    quantity.setGravity(Gravity.CENTER);
                    line.addView(quantity, new LinearLayout.LayoutParams(dpToPx(26), dpToPx(48)));
                    Button plus = createSmallButton("＋", false, new QuantityStepTask(this, item, 1));
                    plus.setTextSize(16);
                    plus.setPadding(0, 0, 0, 0);
                    plus.setContentDescription("增加 " + item.productName + " 的数量");
                    line.addView(plus, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
                    LinearLayout.LayoutParams lineParams = createFullWidthParams();
                    setMarginsDp(lineParams, 0, 0, 0, 6);
                    itemList.addView(line, lineParams);
                }
                items.addView(itemList);
                // The item list takes the leftover height. The total row, summary and checkout
                // button below stay pinned to the bottom.
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                panel.addView(items, scrollParams);

                // The footer is always built, but it is only attached to the view tree when the
                // pricing details are expanded (see pricingSummary2 below). Anything added to it
                // stays invisible while the toggle is collapsed.
                LinearLayout footer = createColumn(Gravity.NO_GRAVITY);
                footer.setPadding(0, dpToPx(8), 0, dpToPx(8));
                footer.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 8, 0, COLOR_DIVIDER));
                if (currentMember != null) {
                    LinearLayout memberPanel = createMemberBar();
                    LinearLayout.LayoutParams memberParams = createFullWidthParams();
                    setMarginsDp(memberParams, 0, 0, 0, 8);
                    footer.addView(memberPanel, memberParams);
                    LinearLayout discountRow = new LinearLayout(this);
                    discountRow.setOrientation(LinearLayout.HORIZONTAL);
                    // The member discount is stored as a fraction and shown on the 10-point scale,
                    // so 0.85 becomes 8.5 折. A member with no "discount" field defaults to 1.0,
                    // which is 10 折.
                    Button memberDiscount = createSmallButton("会员折扣 · " + (useMemberDiscount ? formatMoney(currentMember.optDouble("discount", 1.0) * 10) + " 折" : "不使用"), false, new MainActionTask(this, 12));
                    memberDiscount.setTag("pos-member-discount-choice");
                    // Discount and coupon choices stay disabled until a quote exists and nothing
                    // else is busy.
                    memberDiscount.setEnabled(checkoutQuote != null && !isBusy());
                    discountRow.addView(memberDiscount, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
                    String couponLabel;
                    if ("auto".equals(couponMode)) {
                        JSONArray selectedCoupons = checkoutQuote == null ? null : checkoutQuote.optJSONArray("selectedCoupons");
                        // In auto mode the label names only the first selected coupon, even when
                        // the quote lists several.
                        couponLabel = selectedCoupons == null || selectedCoupons.length() <= 0 ? "自动选券 · 最优惠方案"
                                : "自动用券 · " + selectedCoupons.optJSONObject(0).optString("name");
                    } else if (selectedCouponId.isEmpty()) {
                        couponLabel = "优惠券 · 选择优惠券";
                    } else if (isCouponSelectionValid()) {
                        JSONArray availableCoupons = checkoutQuote == null ? null : checkoutQuote.optJSONArray("availableCoupons");
                        String couponName = "已选优惠券";
                        if (availableCoupons != null) {
                            for (int i = 0; i < availableCoupons.length(); i++) {
                                JSONObject coupon = availableCoupons.optJSONObject(i);
                                if (coupon != null && selectedCouponId.equals(coupon.optString("walletId"))) {
                                    couponName = coupon.optString("name", "已选优惠券");
                                    break;
                                }
                            }
                        }
                        couponLabel = "优惠券 · " + couponName;
                    } else {
                        couponLabel = "优惠券已失效或不适用 · 重新选择";
                    }
                    Button couponChoice = createSmallButton(couponLabel, false, new MainActionTask(this, 13));
                    couponChoice.setTag("pos-coupon-choice");
                    couponChoice.setEnabled(checkoutQuote != null && !isBusy());
                    LinearLayout.LayoutParams couponParams = new LinearLayout.LayoutParams(0, dpToPx(48), 1);
                    setMarginsDp(couponParams, 6, 0, 0, 0);
                    discountRow.addView(couponChoice, couponParams);
                    footer.addView(discountRow);
                }
                LinearLayout discountAction = new LinearLayout(this);
                discountAction.setOrientation(LinearLayout.HORIZONTAL);
                // finalAmount, when set, replaces the rate-and-reduction summary. discountRate is
                // on a 10-point scale, so 8.5 reads as 8.5 折 and 10 or above means no discount.
                // For example, rate 9 with reduceAmount 5 shows the rate followed by a ¥5
                // reduction.
                String pricingSummary = (targetAmount != null ? "最终实收 ¥" + String.format(Locale.CHINA, "%.2f", targetAmount) : (discountRate < 10 ? formatMoney(discountRate) + " 折" : "不打折") + (reductionAmount > 0 ? " · 再减 ¥" + formatMoney(reductionAmount) : ""));
                TextView pricingSummaryView = createLabel(pricingSummary, 11, COLOR_MUTED, false);
                pricingSummaryView.setGravity(Gravity.CENTER_VERTICAL);
                discountAction.addView(pricingSummaryView, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
                Button discountEntry = createSmallButton("打折 / 减价", false, new MainActionTask(this, 14));
                discountEntry.setEnabled(!cartItems.isEmpty() && checkoutQuote != null);
                discountAction.addView(discountEntry, new LinearLayout.LayoutParams(dpToPx(100), dpToPx(48)));
                footer.addView(discountAction);
                // Without a server quote, the subtotal is summed locally and rounded to cents,
                // which absorbs floating-point drift. For example, 3 × 3.35 sums to about
                // 10.0499999 and rounds to 10.05. Once a quote exists, the server's "subtotal" is
                // shown as is.
                double rawSubtotal = checkoutQuote == null
                        ? Math.round(cartItems.stream().mapToDouble(line -> line.price * line.quantity).sum() * 100) / 100.0
                        : checkoutQuote.optDouble("subtotal");
                double total = PosHelper.calcPayableAmount(payableAmount(), discountRate, reductionAmount, targetAmount);
                footer.addView(buildKeyValueRow("商品金额", "¥" + formatMoney(rawSubtotal)));
                if (checkoutQuote != null) {
                    if (checkoutQuote.optDouble("campaignDiscount") > 0) {
                        footer.addView(buildKeyValueRow("活动优惠", "−¥" + formatMoney(checkoutQuote.optDouble("campaignDiscount"))));
                    }
                    if (currentMember != null) {
                        footer.addView(buildKeyValueRow("会员折扣", "−¥" + formatMoney(checkoutQuote.optDouble("memberDiscount"))));
                        footer.addView(buildKeyValueRow("优惠券抵扣", "−¥" + formatMoney(checkoutQuote.optDouble("couponDiscount"))));
                        SyncWindow payment = splitPayment();
                        if (payment.startTime > 0) {
                            footer.addView(buildKeyValueRow("本单余额支付", "¥" + formatMoney(payment.startTime / 100.0)));
                        }
                        // The top-up amount is only mentioned when part of the bill is paid from
                        // balance. A pure non-balance payment shows neither this line nor the
                        // balance row.
                        if (payment.startTime > 0 && payment.endTime > 0) {
                            footer.addView(createLabel("余额不足，另付 ¥" + formatMoney(payment.endTime / 100.0) + "；不享受仅限全额余额支付的会员折扣", 12, COLOR_MUTED, false));
                        }
                        // This hint appears when the member discount is switched on and the
                        // member's rate is below 1, yet the quote applied no member discount. In
                        // that case the server declined it, and the hint lists the two conditions
                        // the label names.
                        if (useMemberDiscount && currentMember.optDouble("discount", 1.0) < 1 && checkoutQuote.optDouble("memberDiscount") == 0) {
                            footer.addView(createLabel("会员折扣未生效：请核对全额余额支付条件及优惠券同享规则", 12, COLOR_MUTED, false));
                        }
                    }
                    if (checkoutQuote.optDouble("pointsDiscount") > 0) {
                        footer.addView(buildKeyValueRow("积分抵扣", "−¥" + formatMoney(checkoutQuote.optDouble("pointsDiscount"))));
                    }
                    if (checkoutQuote.optDouble("deliveryFee") > 0) {
                        footer.addView(buildKeyValueRow("配送费", "¥" + formatMoney(checkoutQuote.optDouble("deliveryFee"))));
                    }
                    if (checkoutQuote.optDouble("packagingFee") > 0) {
                        footer.addView(buildKeyValueRow("包装费", "¥" + formatMoney(checkoutQuote.optDouble("packagingFee"))));
                    }
                }
                // The manual-discount row shows how far the payable total fell below
                // computeTotal(), rounded to cents. For example, a base of 50.00 and a total of
                // 42.50 give 7.50. If the total comes out above the base, for instance because
                // finalAmount is set higher, the result is clamped to 0 and the row is hidden.
                double manualDiscount = Math.round(Math.max(0, payableAmount() - total) * 100) / 100.0;
                if (manualDiscount > 0) {
                    footer.addView(buildKeyValueRow("本单打折 / 减价", "−¥" + formatMoney(manualDiscount)));
                }
                LinearLayout totalRow = new LinearLayout(this);
                totalRow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout totalText = createColumn(Gravity.CENTER_VERTICAL);
                totalText.addView(createLabel("应收", 11, COLOR_MUTED, false));
                TextView totalValue = createLabel("¥" + formatMoney(total), 21, COLOR_WARNING, true);
                totalValue.setSingleLine(true);
                totalValue.setEllipsize(TextUtils.TruncateAt.END);
                totalText.addView(totalValue);
                // The payment split is computed again here; the balance line under the total needs
                // both a member and a quote.
                if (currentMember != null && checkoutQuote != null) {
                    SyncWindow payment = splitPayment();
                    if (payment.startTime > 0) {
                        totalText.addView(createLabel("余额 ¥" + formatMoney(payment.startTime / 100.0)
                                        + (payment.endTime > 0 ? " + 补付 ¥" + formatMoney(payment.endTime / 100.0) : " 支付"),
                                11, COLOR_MUTED, false));
                    }
                }
                totalRow.addView(totalText, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
                Button memberToggle = createSmallButton(memberPricingExpanded ? "收起明细" : currentMember == null ? "优惠明细" : "优惠·会员",
                        memberPricingExpanded, new MainActionTask(this, 15));
                memberToggle.setTag("pos-order-pricing-toggle");
                memberToggle.setContentDescription(memberPricingExpanded ? "收起优惠明细" : "展开会员折扣、优惠券和本单减价明细");
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(dpToPx(96), dpToPx(48));
                setMarginsDp(toggleParams, 8, 0, 0, 0);
                totalRow.addView(memberToggle, toggleParams);
                panel.addView(totalRow);

                // The payment buttons are always shown; the pricing breakdown joins them only when
                // expanded. Both sit in one scroll view, so they can scroll when space is short.
                ViewGroup pricingSummary2 = createColumn(Gravity.NO_GRAVITY);
                if (memberPricingExpanded) {
                    pricingSummary2.addView(footer);
                }
                LinearLayout payments = new LinearLayout(this);
                payments.setOrientation(LinearLayout.HORIZONTAL);
                // This array fixes the order of the payment buttons. "scan" gets its own label,
                // and the other channels are labelled through paymentMethodLabel.
                String[] paymentChannels = {"scan", "qr", "balance", "cash"};
                for (String channel : paymentChannels) {
                    // When paymentChannel is null or holds an unlisted value, no button is
                    // highlighted.
                    boolean selectedChannel = channel.equals(paymentMethod);
                    Button payment = createSmallButton("scan".equals(channel) ? "扫码" : paymentMethodLabel(channel), selectedChannel, new ActionRunnable(this, channel, 9));
                    payment.setTextColor(selectedChannel ? COLOR_WARNING : COLOR_MUTED);
                    payment.setBackground(createBadgeDrawable(selectedChannel ? 0xfffaebe6 : COLOR_BACKGROUND, 7, 0, COLOR_DIVIDER));
                    payment.setSingleLine(true);
                    payment.setPadding(dpToPx(3), 0, dpToPx(3), 0);
                    payments.addView(payment, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
                }
                LinearLayout.LayoutParams paymentsParams = createFullWidthParams();
                setMarginsDp(paymentsParams, 0, 6, 0, 8);
                pricingSummary2.addView(payments, paymentsParams);
                // maxHeight is set to Integer.MAX_VALUE here, so this instance does not cap its
                // height. The view is also kept on panel.scroll, which is how the layout refers to
                // it.
                MaxHeightScrollView pricingScroll = new MaxHeightScrollView(panel.getContext());
                pricingScroll.maxHeight = Integer.MAX_VALUE;
                panel.scroll = pricingScroll;
                pricingScroll.setTag("pos-order-summary");
                panel.scroll.setVerticalScrollBarEnabled(false);
                panel.scroll.addView(pricingSummary2);
                LinearLayout.LayoutParams pricingScrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                panel.addView(panel.scroll, pricingScrollParams);

                // The label has three states. Without a quote the amount is still being computed.
                // A total of zero or less becomes a zero-yuan order. Anything else shows the
                // amount to collect.
                Button submitButton = createActionButton(checkoutQuote == null ? "正在核算金额…"
                        : total <= 0 ? "完成 0 元订单" : "收款  ¥" + formatMoney(total), true,
                        new MainActionTask(this, 16));
                submitButton.setTag("pos-checkout");
                submitButton.setBackground(createBadgeDrawable(COLOR_WARNING, 9, 0, COLOR_WARNING));
                submitButton.setTextSize(18);
                // Checkout needs four things: a quote, a coupon choice that isCouponValid()
                // accepts, no payment awaiting completion, and no submission in flight. The alpha
                // below only dims the button visually; the enabled flag is what blocks taps.
                submitButton.setEnabled(checkoutQuote != null && isCouponSelectionValid() && !paymentPending && !submitting);
                submitButton.setAlpha(submitButton.isEnabled() ? 1 : 0.45f);
                LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56));
                panel.addView(submitButton, submitParams);

                // Restore the previous scroll positions once the panel is laid out
                int restoredScroll = cartScrollY;
                // Both scroll views are found by the tags set above. Restoration only happens for
                // positive offsets, and it waits for a layout pass because a ScrollView cannot
                // scroll before it has been measured.
                View cartScroll = panel.findViewWithTag("pos-cart-scroll");
                if (cartScroll instanceof ScrollView && restoredScroll > 0) {
                    cartScroll.addOnLayoutChangeListener(new ScrollRestoreListener(restoredScroll));
                }

                int restoredPricingScroll = summaryScrollY;
                View pricingSummaryScroll = panel.findViewWithTag("pos-order-summary");
                if (pricingSummaryScroll instanceof ScrollView && restoredPricingScroll > 0) {
                    pricingSummaryScroll.addOnLayoutChangeListener(new ScrollRestoreListener(restoredPricingScroll));
                }
            }
        } else {
            ScrollView tabScroll = new ScrollView(this);
            LinearLayout tabContent = createColumn(Gravity.NO_GRAVITY);
            if (currentMember != null) {
                LinearLayout memberPanel = createMemberBar();
                LinearLayout.LayoutParams memberParams = createFullWidthParams();
                setMarginsDp(memberParams, 0, 0, 0, 12);
                tabContent.addView(memberPanel, memberParams);
            }
            if ("functions".equals(productView)) {
                addActionButton(tabContent, "抖音团购券 · 扫码核销", new MainActionTask(this, 25), !isBusy());
                addActionButton(tabContent, "扫描会员码", new MainActionTask(this, 23), true);
                addActionButton(tabContent, "新增顾客", new MainActionTask(this, 24), true);
                addActionButton(tabContent, "本单打折 / 减价", new MainActionTask(this, 14), !cartItems.isEmpty() && checkoutQuote != null);
                addActionButton(tabContent, "清空本单", new MainActionTask(this, 26), !cartItems.isEmpty());
                tabScroll.addView(tabContent);
            } else {
                // The mere presence of an "activities" array in the catalog, even an empty one,
                // selects the plan overview. In that case the "campaigns" listing below is never
                // shown.
                JSONArray activities = catalog == null ? null : catalog.optJSONArray("activities");
                if (activities != null) {
                    TextView overview = createLabel("经营方案概览 · 优惠及赠送按各方案条件核算", 12, COLOR_MUTED, false);
                    LinearLayout.LayoutParams overviewParams = createFullWidthParams();
                    setMarginsDp(overviewParams, 0, 0, 0, 12);
                    tabContent.addView(overview, overviewParams);
                    boolean hasActiveActivity = false;
                    // This array fixes both the order of the groups and the kinds that are
                    // displayed at all. An activity whose kind is not listed here is never
                    // rendered, even when it is enabled.
                    for (String kind : new String[]{"order", "marketing", "recharge", "upgrade", "membership"}) {
                        boolean heading = false;
                        for (int i = 0; i < activities.length(); i++) {
                            JSONObject activity = activities.optJSONObject(i);
                            if (activity == null || !kind.equals(activity.optString("kind")) || !activity.optBoolean("enabled")) continue;
                            // The group heading is added lazily, so a kind with no enabled
                            // activities gets no heading.
                            if (!heading) {
                                String title;
                                heading = true;
                                // "membership" falls through to the default label.
                                title = switch (kind) {
                                    case "order" -> "订单优惠";
                                    case "marketing" -> "营销发券";
                                    case "recharge" -> "储值活动";
                                    case "upgrade" -> "储值与等级升级";
                                    default -> "会员折扣";
                                };
                                TextView headingView = createLabel(title, 14, COLOR_TEXT, true);
                                LinearLayout.LayoutParams headingParams = createFullWidthParams();
                                setMarginsDp(headingParams, 0, 4, 0, 8);
                                tabContent.addView(headingView, headingParams);
                            }
                            hasActiveActivity = true;
                            LinearLayout card = createColumn(Gravity.NO_GRAVITY);
                            card.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
                            card.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 8, 1, COLOR_DIVIDER));
                            card.addView(createLabel(activity.optString("name"), 15, COLOR_TEXT, true));
                            ViewGroup campaignCard = card;
                            TextView description = createLabel(activity.optString("description"), 13, COLOR_WARNING, false);
                            LinearLayout.LayoutParams descriptionParams = createFullWidthParams();
                            setMarginsDp(descriptionParams, 0, 6, 0, 0);
                            campaignCard.addView(description, descriptionParams);
                            TextView conditions = createLabel(activity.optString("conditions"), 12, COLOR_MUTED, false);
                            LinearLayout.LayoutParams conditionsParams = createFullWidthParams();
                            setMarginsDp(conditionsParams, 0, 6, 0, 0);
                            campaignCard.addView(conditions, conditionsParams);
                            String startAt = activity.optString("startAt");
                            String endAt = activity.optString("endAt");
                            // The validity line appears when at least one bound is set. The
                            // missing side shows the open-ended text instead.
                            if (!startAt.isEmpty() || !endAt.isEmpty()) {
                                TextView validity = createLabel("有效期：" + formatDateTime(startAt, "即日起") + " 至 " + formatDateTime(endAt, "长期"), 11, COLOR_MUTED, false);
                                LinearLayout.LayoutParams validityParams = createFullWidthParams();
                                setMarginsDp(validityParams, 0, 6, 0, 0);
                                campaignCard.addView(validity, validityParams);
                            }
                            LinearLayout.LayoutParams cardParams = createFullWidthParams();
                            setMarginsDp(cardParams, 0, 0, 0, 8);
                            tabContent.addView(campaignCard, cardParams);
                        }
                    }
                    // hasActiveActivity covers every kind. The placeholder only appears when no
                    // enabled activity matched any listed kind.
                    if (!hasActiveActivity) {
                        tabContent.addView(createChip("今日暂无已启用活动"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(160)));
                    }
                    tabScroll.addView(tabContent);
                } else {
                    TextView applyHint = createLabel("符合条件的订单活动会在收款时核算", 12, COLOR_MUTED, false);
                    LinearLayout.LayoutParams applyHintParams = createFullWidthParams();
                    setMarginsDp(applyHintParams, 0, 0, 0, 16);
                    tabContent.addView(applyHint, applyHintParams);
                    JSONArray campaigns = catalog == null ? null : catalog.optJSONArray("campaigns");
                    boolean hasVisibleCampaign = false;
                    for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
                        JSONObject campaign = campaigns.optJSONObject(i);
                        if (campaign == null || !campaign.optBoolean("enabled")) continue;
                        // The current time is read per campaign, so each window is checked against
                        // the moment it is evaluated.
                        long now = System.currentTimeMillis();
                        try {
                            // Campaigns that have not started yet or have already ended are
                            // hidden. Bounds must be ISO-8601 instants that Instant.parse accepts,
                            // and an empty bound means that side is open. If either bound fails to
                            // parse, the catch skips the whole campaign.
                            if (!campaign.optString("startAt").isEmpty() && Instant.parse(campaign.optString("startAt")).toEpochMilli() > now) continue;
                            if (!campaign.optString("endAt").isEmpty() && Instant.parse(campaign.optString("endAt")).toEpochMilli() < now) continue;
                        } catch (Exception ignored) {
                            continue;
                        }
                        JSONArray modes = campaign.optJSONArray("modes");
                        // The mode filter checks the serialized array text for the quoted token
                        // "pickup". A missing or empty "modes" array lets the campaign through for
                        // every mode.
                        if (modes != null && modes.length() > 0 && !modes.toString().contains("\"pickup\"")) continue;
                        hasVisibleCampaign = true;
                        LinearLayout campaignCard = createColumn(Gravity.NO_GRAVITY);
                        campaignCard.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
                        campaignCard.setBackground(createBadgeDrawable(COLOR_BACKGROUND, 8, 0, COLOR_DIVIDER));
                        campaignCard.addView(createLabel(campaign.optString("name"), 16, COLOR_TEXT, true));
                        // Campaign discounts are fractions multiplied by 10 for display, so 0.8
                        // becomes 8 折. buy_x_get_y defaults its discount to 0, so a missing value
                        // reads as 0 折. The other types default to 1, which reads as 10 折.
                        String rule = switch (campaign.optString("type")) {
                            case "threshold_discount" -> "满 ¥" + formatMoney(campaign.optDouble("threshold")) + " 享 "
                                    + formatMoney(campaign.optDouble("discount", 1) * 10) + " 折";
                            case "buy_x_get_y" -> "买 " + campaign.optInt("buyQuantity", 1) + " 件，另 "
                                    + campaign.optInt("getQuantity", 1) + " 件享 "
                                    + formatMoney(campaign.optDouble("discount", 0) * 10) + " 折";
                            case "second_discount" -> "每第 " + campaign.optInt("nth", 2) + " 件享 "
                                    + formatMoney(campaign.optDouble("discount", 1) * 10) + " 折";
                            case "threshold_reduce" -> "满 ¥" + formatMoney(campaign.optDouble("threshold")) + " 减 ¥"
                                    + formatMoney(campaign.optDouble("value"));
                            case "gift" -> "满足活动条件可获赠品";
                            default -> "符合条件后自动应用";
                        };
                        TextView ruleView = createLabel(rule, 13, COLOR_WARNING, false);
                        LinearLayout.LayoutParams ruleParams = createFullWidthParams();
                        setMarginsDp(ruleParams, 0, 8, 0, 0);
                        campaignCard.addView(ruleView, ruleParams);
                        // A missing scopeType counts as "all", so only an explicit other value
                        // adds the per-item scope note.
                        TextView scopeView = createLabel((campaign.optBoolean("memberOnly") ? "会员专享 · " : "")
                                + (campaign.optBoolean("stackable") ? "可叠加" : "按适用规则择优")
                                + ("all".equals(campaign.optString("scopeType", "all")) ? "" : " · 指定餐品"), 11, COLOR_MUTED, false);
                        LinearLayout.LayoutParams scopeParams = createFullWidthParams();
                        setMarginsDp(scopeParams, 0, 7, 0, 0);
                        campaignCard.addView(scopeView, scopeParams);
                        LinearLayout.LayoutParams cardParams = createFullWidthParams();
                        setMarginsDp(cardParams, 0, 0, 0, 12);
                        tabContent.addView(campaignCard, cardParams);
                    }
                    if (!hasVisibleCampaign) {
                        tabContent.addView(createChip("今日暂无到店活动"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(160)));
                    }
                    tabScroll.addView(tabContent);
                }
            }
            // The tab content fills the height that remains below the header and tabs.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            panel.addView(tabScroll, contentParams);
        }
        return panel;
    }


    /** Rebuilds the settings page for the given section; unknown keys fall back to "general". */
    public final void showSettingsSection(String section) {
        // Runs only while the settings page exists and is the active tab; in any other state the
        // call does nothing, so a section requested early is not remembered.
        if (contentLayout != null && "settings".equals(activeTab)) {
            LinkedHashMap<String, Button> tabs = settingsTabs;
            String key = section;
            // An unknown section falls back to "general". "general" has no case of its own below,
            // so it shares the default branch.
            if (!tabs.containsKey(section)) {
                key = "general";
            }
            // Re-selecting the shown section is a no-op, but only if content is present. An
            // emptied container is always rebuilt, even for the same key.
            if (key.equals(settingsSection) && contentLayout.getChildCount() > 0) {
                return;
            }
            // The preview is stopped here, while its views still exist. Staying on "sound" lets a
            // running preview continue.
            if (!"sound".equals(key) && previewPlaying) {
                stopAlertPreview();
            }
            // activeSection is updated before the reset and the view removal, so both run with the
            // new section already current.
            settingsSection = key;
            cancelHighlight();
            contentLayout.removeAllViews();
            int mutedColor = COLOR_MUTED;
            // Every tab is restyled on each call, so exactly one tab looks selected. LinkedHashMap
            // iteration follows insertion order.
            for (Map.Entry<String, Button> entry : tabs.entrySet()) {
                // 1 doubles as Typeface.BOLD and as the stroke width of the selected tab.
                int selected = entry.getKey().equals(key) ? 1 : 0;
                Button tab = entry.getValue();
                tab.setSelected(selected != 0);
                tab.setTextColor(selected != 0 ? COLOR_WARNING : mutedColor);
                tab.setTypeface(Typeface.create(tab.getTypeface(), selected), selected);
                // Unselected tabs get a fill of 0, which is fully transparent in ARGB, and a
                // stroke width of 0. Selected tabs get the light tint with a brand-coloured stroke
                // of width 1.
                tab.setBackground(createBadgeDrawable(selected != 0 ? Color.rgb(250, 239, 235) : 0, 12, selected,
                        selected != 0 ? COLOR_WARNING : 0));
                // The suffix is appended only to the selected tab's description, so accessibility
                // services announce which tab is current.
                tab.setContentDescription(new StringBuilder().append(tab.getText())
                        .append(selected != 0 ? "\uff0c\u5f53\u524d\u5206\u7c7b" : "").toString());
            }
            // The title is read from the tab button's own text, so renaming a tab also renames the
            // page heading.
            String title = tabs.get(key).getText().toString();
            String description;
            // The description only depends on the key; the default covers "general" and any other
            // key present in settingsTabs.
            switch (key) {
                case "resources":
                    description = "\u67e5\u770b\u672c\u673a\u7f13\u5b58\u3001\u8bf7\u6c42\u7edf\u8ba1\u4e0e\u65b0\u8ba2\u5355\u63d0\u9192\u95f4\u9694\u3002";
                    break;
                case "business":
                    description = "\u6536\u8d77\u754c\u9762\u540e\u7ee7\u7eed\u63a5\u5355\u3001\u54cd\u94c3\u548c\u81ea\u52a8\u6253\u5370\uff0c\u9690\u85cf\u60ac\u6d6e\u680f\u4e0d\u505c\u6b62\u63a5\u5355\u3002";
                    break;
                case "sound":
                    description = "\u9009\u62e9\u6765\u5355\u97f3\u6548\u3001\u54cd\u94c3\u6b21\u6570\u5e76\u8bd5\u542c\uff0c\u8bbe\u7f6e\u4fdd\u5b58\u5728\u5f53\u524d\u8bbe\u5907\u3002";
                    break;
                case "devices":
                    description = "\u96c6\u4e2d\u7ba1\u7406\u6253\u5370\u673a\u3001\u626b\u7801\u8bbe\u5907\u548c\u95e8\u5e97\u5c0f\u7968\u6a21\u677f\u3002";
                    break;
                case "appearance":
                    description = "\u67e5\u770b\u5546\u5bb6\u540e\u53f0\u914d\u7f6e\u7684\u754c\u9762\u5b57\u4f53\uff0c\u5e76\u540c\u6b65\u5230\u672c\u673a\u3002";
                    break;
                default:
                    description = "\u67e5\u770b\u5f53\u524d\u7248\u672c\u4e0e\u66f4\u65b0\u72b6\u6001\u3002";
                    break;
            }
            int textColor = COLOR_TEXT;
            TextView titleView = createLabel(title, 22, textColor, true);
            // The title and the grid carry fixed tags so other code can find them with
            // findViewWithTag after a rebuild.
            titleView.setTag("pos-settings-section-title");
            LinearLayout.LayoutParams titleParams = createFullWidthParams();
            setMarginsDp(titleParams, 4, 4, 4, 0);
            contentLayout.addView(titleView, titleParams);
            TextView descriptionView = createLabel(description, 13, mutedColor, false);
            LinearLayout.LayoutParams descriptionParams = createFullWidthParams();
            setMarginsDp(descriptionParams, 4, 8, 4, 18);
            contentLayout.addView(descriptionView, descriptionParams);
            ResponsiveGrid grid = new ResponsiveGrid(this, 360);
            grid.setTag("pos-settings-grid");
            int accentColor = COLOR_GREEN;
            int borderColor = COLOR_DIVIDER;
            switch (key) {
                case "resources":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        // -1 is 0xFFFFFFFF, opaque white, as the card fill. The border is 1 wide
                        // in COLOR_BORDER.
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u672c\u673a\u7f13\u5b58\u4e0e\u4e91\u7aef\u8bf7\u6c42", 19, textColor, true));
                        ImageLoader cache = this.imageLoader;
                        // Byte limits are shown in whole megabytes using integer division, which
                        // rounds down. For example, 20971520 bytes shows as 20 and 1572864 as 1; a
                        // limit under 1 MB shows as 0.
                        TextView cacheInfo = createLabel("\u5546\u54c1\u56fe\u7247\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u6309\u670d\u52a1\u5668\u6709\u6548\u671f\u590d\u7528\uff1b\u5185\u5b58\u4e0a\u9650 "
                                + cache.memoryBudget / 1048576 + " MB\uff0c\u78c1\u76d8\u4e0a\u9650 "
                                + cache.diskCache.maxBytes / 1048576L
                                + " MB\u3002\u7f13\u5b58\u4e0d\u542b\u4f1a\u5458\u3001\u4ed8\u6b3e\u7801\u6216\u8ba2\u5355\u6570\u636e\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams cacheInfoParams = createFullWidthParams();
                        setMarginsDp(cacheInfoParams, 0, 8, 0, 0);
                        card.addView(cacheInfo, cacheInfoParams);
                        TextView catalogInfo = createLabel("\u5546\u54c1\u8d44\u6599\u5728\u672c\u673a\u52a0\u5bc6\u4fdd\u5b58\uff08\u4e0a\u9650 8 MB\u3001\u6700\u957f 7 \u5929\uff09\uff0c\u670d\u52a1\u5668\u786e\u8ba4\u5f53\u524d\u5458\u5de5\u4e0e\u8bbe\u5907\u540e\u624d\u8bfb\u53d6\u3002\u5e93\u5b58\u7528\u53d8\u66f4\u6e38\u6807\u540c\u6b65\uff1b\u6210\u4ea4\u4ecd\u7531\u670d\u52a1\u5668\u6838\u5bf9\uff0c\u4e0d\u652f\u6301\u79bb\u7ebf\u6210\u4ea4\u3002\u62a5\u8868\u660e\u7ec6\u4ec5\u5b58\u5f53\u524d\u4f1a\u8bdd\u5185\u5b58\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams catalogInfoParams = createFullWidthParams();
                        setMarginsDp(catalogInfoParams, 0, 8, 0, 0);
                        card.addView(catalogInfo, catalogInfoParams);
                        TextView statsView = createLabel("", 13, textColor, false);
                        // The stats view is filled once here. Both buttons below get this same
                        // view, so their actions can rewrite it in place.
                        refreshCacheText(statsView);
                        LinearLayout.LayoutParams statsParams = createFullWidthParams();
                        setMarginsDp(statsParams, 0, 12, 0, 0);
                        card.addView(statsView, statsParams);
                        LinearLayout actions = new LinearLayout(this);
                        actions.setOrientation(LinearLayout.VERTICAL);
                        actions.addView(createActionButton("\u5237\u65b0\u7edf\u8ba1", false, new CacheAction(this, statsView, 0)),
                                createFullWidthParams());
                        Button clearButton = createActionButton("\u6e05\u9664\u56fe\u7247\u7f13\u5b58", false,
                                new CacheAction(this, statsView, 1));
                        LinearLayout.LayoutParams clearParams = createFullWidthParams();
                        setMarginsDp(clearParams, 0, 8, 0, 0);
                        actions.addView(clearButton, clearParams);
                        LinearLayout.LayoutParams actionsParams = createFullWidthParams();
                        setMarginsDp(actionsParams, 0, 12, 0, 0);
                        card.addView(actions, actionsParams);
                        TextView intervalTitle = createLabel("\u65b0\u8ba2\u5355\u63d0\u9192\u95f4\u9694", 15, textColor, true);
                        LinearLayout.LayoutParams intervalTitleParams = createFullWidthParams();
                        setMarginsDp(intervalTitleParams, 0, 20, 0, 0);
                        card.addView(intervalTitle, intervalTitleParams);
                        // The new status view is stored in the field and attached before
                        // refreshPollIntervalStatus is called. Any earlier pollIntervalStatusView
                        // is already detached by removeAllViews.
                        TextView intervalStatus = pollIntervalStatusView = createLabel("", 12, mutedColor, false);
                        LinearLayout.LayoutParams intervalStatusParams = createFullWidthParams();
                        setMarginsDp(intervalStatusParams, 0, 8, 0, 0);
                        card.addView(intervalStatus, intervalStatusParams);
                        refreshPollIntervalStatus();
                        RadioGroup intervalGroup = new RadioGroup(this);
                        intervalGroup.setOrientation(LinearLayout.VERTICAL);
                        // Intervals are in milliseconds (5 s, 15 s, 30 s) and pair with labels by
                        // index. The loop bound of 3 must match both arrays.
                        long[] intervals = {5000L, 15000L, 30000L};
                        String[] labels = {"5 \u79d2\uff08\u5feb\u901f\uff09", "15 \u79d2\uff08\u8282\u7701\uff09",
                                "30 \u79d2\uff08\u4f4e\u9891\uff09"};
                        for (int index = 0; index < 3; index++) {
                            RadioButton option = new RadioButton(this);
                            // Each option needs a unique id, because RadioGroup tracks the checked
                            // button and keeps options mutually exclusive by id.
                            option.setId(View.generateViewId());
                            option.setText(labels[index]);
                            option.setTextSize(13.0F);
                            // The interval is carried in the option's tag as a Long, not derived
                            // from its position.
                            option.setTag(Long.valueOf(intervals[index]));
                            option.setTextColor(textColor);
                            option.setMinHeight(dpToPx(48));
                            option.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
                            option.setBackground(createBadgeDrawable(COLOR_SURFACE, 12, 1, borderColor));
                            FontManager.applyTypeface(option);
                            UiStyle.setRoundedRipple(option, 12);
                            LinearLayout.LayoutParams optionParams = createFullWidthParams();
                            // Only the first option has no top margin; the rest are spaced 8
                            // apart.
                            setMarginsDp(optionParams, 0, index == 0 ? 0 : 8, 0, 0);
                            intervalGroup.addView(option, optionParams);
                            // If the current interval equals none of the three values, the group
                            // starts with nothing checked.
                            if (intervals[index] == getOrderAlertInterval()) {
                                option.setChecked(true);
                            }
                        }
                        // The listener is attached after the initial check, so restoring the saved
                        // interval does not fire a change callback.
                        intervalGroup.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
                        LinearLayout.LayoutParams intervalGroupParams = createFullWidthParams();
                        setMarginsDp(intervalGroupParams, 0, 8, 0, 0);
                        card.addView(intervalGroup, intervalGroupParams);
                        TextView intervalNote = createLabel("\u95f4\u9694\u8d8a\u957f\uff0c\u8bf7\u6c42\u8d8a\u5c11\uff0c\u63d0\u9192\u7b49\u5f85\u4e5f\u8d8a\u957f\u3002\u8425\u4e1a\u5e38\u9a7b\u5f00\u542f\u65f6\uff0c\u5207\u5230\u540e\u53f0\u7ee7\u7eed\u68c0\u67e5\uff1b\u7f51\u7edc\u6062\u590d\u540e\u8865\u67e5\u6765\u5355\u3002\u5f85\u5904\u7406\u6307\u5c1a\u672a\u786e\u8ba4\u67e5\u770b\u7684\u6765\u5355\uff0c\u6253\u5370\u4e0d\u4f1a\u81ea\u52a8\u6e05\u96f6\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams intervalNoteParams = createFullWidthParams();
                        setMarginsDp(intervalNoteParams, 0, 8, 0, 0);
                        card.addView(intervalNote, intervalNoteParams);
                        grid.addView(card);
                        break;
                    }
                case "business":
                    // The two MainAction callbacks differ only by their int argument, 27 and 28.
                    grid.addView(new ResidentStatusView(this, new MainActionTask(this, 27), new MainActionTask(this, 28)));
                    break;
                case "sound":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u6765\u5355\u63d0\u793a\u97f3", 19, textColor, true));
                        TextView intro = createLabel("\u9009\u62e9\u6765\u5355\u97f3\u6548\u548c\u54cd\u94c3\u6b21\u6570\uff0c\u70b9\u51fb\u8bd5\u542c\u786e\u8ba4\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams introParams = createFullWidthParams();
                        setMarginsDp(introParams, 0, 8, 0, 0);
                        card.addView(intro, introParams);
                        TextView soundName = soundNameView = createLabel("", 14, accentColor, true);
                        LinearLayout.LayoutParams soundNameParams = createFullWidthParams();
                        setMarginsDp(soundNameParams, 0, 12, 0, 0);
                        card.addView(soundName, soundNameParams);
                        // This padding replaces whatever createButton set, making the sound
                        // buttons more compact.
                        chooseSoundButton = createActionButton("\u9009\u62e9\u63d0\u793a\u97f3", true, new MainActionRunner(this, 2));
                        chooseSoundButton.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
                        Button chooseButton = chooseSoundButton;
                        LinearLayout.LayoutParams chooseParams = createFullWidthParams();
                        setMarginsDp(chooseParams, 0, 12, 0, 0);
                        card.addView(chooseButton, chooseParams);
                        TextView ringTitle = createLabel("\u54cd\u94c3\u6b21\u6570", 14, textColor, true);
                        LinearLayout.LayoutParams ringTitleParams = createFullWidthParams();
                        setMarginsDp(ringTitleParams, 0, 16, 0, 0);
                        card.addView(ringTitle, ringTitleParams);
                        ringCountGroup = new RadioGroup(this);
                        ringCountGroup.setOrientation(LinearLayout.VERTICAL);
                        // The ids of both ring options are kept in fields so a checked id can
                        // later be matched to one or three rings.
                        RadioButton singleRing = createRadioButton("\u54cd 1 \u58f0");
                        RadioButton tripleRing = createRadioButton("\u8fde\u54cd 3 \u58f0");
                        singleRingId = singleRing.getId();
                        tripleRingId = tripleRing.getId();
                        LinearLayout.LayoutParams singleParams = createFullWidthParams();
                        setMarginsDp(singleParams, 0, 0, 0, 0);
                        ringCountGroup.addView(singleRing, singleParams);
                        LinearLayout.LayoutParams tripleParams = createFullWidthParams();
                        setMarginsDp(tripleParams, 0, 8, 0, 0);
                        ringCountGroup.addView(tripleRing, tripleParams);
                        // Neither ring option is checked when this listener is attached. Any later
                        // check, including one made during refreshSoundSettings, goes through the
                        // listener.
                        ringCountGroup.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
                        RadioGroup ringGroup = ringCountGroup;
                        LinearLayout.LayoutParams ringGroupParams = createFullWidthParams();
                        setMarginsDp(ringGroupParams, 0, 8, 0, 0);
                        card.addView(ringGroup, ringGroupParams);
                        previewSoundButton = createActionButton("\u8bd5\u542c\u6765\u5355\u63d0\u793a\u97f3", false, new MainActionRunner(this, 3));
                        previewSoundButton.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
                        Button previewButton = previewSoundButton;
                        LinearLayout.LayoutParams previewParams = createFullWidthParams();
                        setMarginsDp(previewParams, 0, 12, 0, 0);
                        card.addView(previewButton, previewParams);
                        TextView soundNote = createLabel("\u8bbe\u7f6e\u81ea\u52a8\u4fdd\u5b58\u5728\u5f53\u524d\u6536\u94f6\u8bbe\u5907\uff0c\u91cd\u542f\u6216\u5347\u7ea7\u540e\u4fdd\u7559\u3002\u8fde\u54cd 3 \u58f0\u4f1a\u5b8c\u6574\u64ad\u653e\u6240\u9009\u97f3\u6548\u4e09\u6b21\u3002\u64ad\u653e\u65f6\u8bf7\u6c42\u6682\u505c\u672c\u673a\u97f3\u4e50\uff0c\u7ed3\u675f\u540e\u7531\u97f3\u4e50 App \u6062\u590d\u64ad\u653e\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams soundNoteParams = createFullWidthParams();
                        setMarginsDp(soundNoteParams, 0, 12, 0, 0);
                        card.addView(soundNote, soundNoteParams);
                        TextView soundStatus = soundStatusView = createLabel("", 12, mutedColor, false);
                        LinearLayout.LayoutParams soundStatusParams = createFullWidthParams();
                        setMarginsDp(soundStatusParams, 0, 8, 0, 0);
                        card.addView(soundStatus, soundStatusParams);
                        // Called only after the name, status and ring views are all assigned to
                        // their fields and attached.
                        refreshAlertSoundPanel();
                        grid.addView(card);
                        break;
                    }
                case "devices":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u6253\u5370\u673a\u4e0e\u626b\u7801\u8bbe\u5907", 19, textColor, true));
                        TextView intro = createLabel("\u8fde\u63a5\u84dd\u7259\u5c0f\u7968\u673a\u3001\u9009\u62e9\u626b\u7801\u65b9\u5f0f\uff0c\u6216\u4e0a\u4f20\u8bbe\u5907\u8bca\u65ad\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams introParams = createFullWidthParams();
                        setMarginsDp(introParams, 0, 8, 0, 0);
                        card.addView(intro, introParams);
                        Button manageButton = createActionButton("\u7ba1\u7406\u6536\u94f6\u8bbe\u5907", false, new MainActionRunner(this, 12));
                        LinearLayout.LayoutParams manageParams = createFullWidthParams();
                        setMarginsDp(manageParams, 0, 16, 0, 0);
                        card.addView(manageButton, manageParams);
                        grid.addView(card);
                        LinearLayout templateCard = createColumn(0);
                        templateCard.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        templateCard.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        templateCard.addView(createLabel("\u5c0f\u7968\u6a21\u677f", 19, textColor, true));
                        TextView templateIntro = createLabel("\u5728\u5546\u5bb6\u540e\u53f0\u300c\u95e8\u5e97\u4e0e\u7ec4\u7ec7 \u2192 \u5c0f\u7968\u6a21\u677f\u300d\u7f16\u8f91\u5173\u952e\u8bcd\u5e76\u4fdd\u5b58\uff0c\u518d\u5728\u8fd9\u91cc\u540c\u6b65\u3002\u672c\u6b21\u540c\u6b65\u4ec5\u83b7\u53d6\u5f53\u524d\u95e8\u5e97\u7684\u6a21\u677f\uff1b\u6253\u5370\u548c\u91cd\u6253\u4f7f\u7528\u5df2\u540c\u6b65\u7684\u7528\u8bed\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams templateIntroParams = createFullWidthParams();
                        setMarginsDp(templateIntroParams, 0, 8, 0, 0);
                        templateCard.addView(templateIntro, templateIntroParams);
                        // receiptTemplateStatusView and syncReceiptTemplateButton are reassigned
                        // only when this section is built. They keep pointing at detached views
                        // after a switch to another section.
                        TextView templateStatus = receiptTemplateStatusView = createLabel("", 14, textColor, false);
                        LinearLayout.LayoutParams templateStatusParams = createFullWidthParams();
                        setMarginsDp(templateStatusParams, 0, 12, 0, 0);
                        templateCard.addView(templateStatus, templateStatusParams);
                        Button syncButton = syncReceiptTemplateButton = createActionButton("\u540c\u6b65\u5c0f\u7968\u6a21\u677f", true,
                                new MainActionRunner(this, 1));
                        LinearLayout.LayoutParams syncParams = createFullWidthParams();
                        setMarginsDp(syncParams, 0, 16, 0, 0);
                        templateCard.addView(syncButton, syncParams);
                        TextView templateNote = createLabel("\u4ec5\u4fee\u6539\u663e\u793a\u7528\u8bed\uff0c\u4e0d\u6539\u53d8\u8ba2\u5355\u91d1\u989d\u3001\u652f\u4ed8\u65b9\u5f0f\u6216\u4e1a\u52a1\u7c7b\u578b\u3002\u957f\u5173\u952e\u8bcd\u53ef\u80fd\u589e\u52a0\u6362\u884c\u548c\u5c0f\u7968\u957f\u5ea6\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams templateNoteParams = createFullWidthParams();
                        setMarginsDp(templateNoteParams, 0, 12, 0, 0);
                        templateCard.addView(templateNote, templateNoteParams);
                        // The template status is filled after the status view and sync button both
                        // exist.
                        refreshTemplatePanel();
                        grid.addView(templateCard);
                        break;
                    }
                case "appearance":
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        card.addView(createLabel("\u95e8\u5e97\u754c\u9762\u5b57\u4f53", 19, textColor, true));
                        TextView intro = createLabel("\u5728\u5546\u5bb6\u540e\u53f0\u9009\u62e9\u5e76\u4fdd\u5b58\u5b57\u4f53\uff0c\u5c0f\u7a0b\u5e8f\u4e0e\u6536\u94f6\u754c\u9762\u5171\u7528\u540c\u4e00\u914d\u7f6e\u3002\u6536\u94f6\u7aef\u8054\u7f51\u65f6\u6bcf 30 \u79d2\u68c0\u67e5\u66f4\u65b0\uff0c\u91cd\u65b0\u8fdb\u5165\u6536\u94f6\u7aef\u65f6\u4e5f\u4f1a\u540c\u6b65\u3002",
                                13, mutedColor, false);
                        LinearLayout.LayoutParams introParams = createFullWidthParams();
                        setMarginsDp(introParams, 0, 8, 0, 0);
                        card.addView(intro, introParams);
                        // fontStatusView is assigned before refreshFontStatus runs at the end of
                        // this card.
                        TextView fontStatus = fontStatusView = createLabel("", 14, textColor, false);
                        LinearLayout.LayoutParams fontStatusParams = createFullWidthParams();
                        setMarginsDp(fontStatusParams, 0, 12, 0, 0);
                        card.addView(fontStatus, fontStatusParams);
                        Button syncFontButton = createActionButton("\u540c\u6b65\u754c\u9762\u5b57\u4f53", false, new MainActionRunner(this, 10));
                        LinearLayout.LayoutParams syncFontParams = createFullWidthParams();
                        setMarginsDp(syncFontParams, 0, 16, 0, 0);
                        card.addView(syncFontButton, syncFontParams);
                        Button licenseButton = createActionButton("\u67e5\u770b\u5b57\u4f53\u8bb8\u53ef", false, new MainActionRunner(this, 11));
                        LinearLayout.LayoutParams licenseParams = createFullWidthParams();
                        setMarginsDp(licenseParams, 0, 10, 0, 0);
                        card.addView(licenseButton, licenseParams);
                        refreshFontLabel();
                        grid.addView(card);
                        break;
                    }
                default:
                    {
                        LinearLayout card = createColumn(0);
                        card.setPadding(dpToPx(24), dpToPx(22), dpToPx(24), dpToPx(22));
                        card.setBackground(createBadgeDrawable(-1, 18, 1, borderColor));
                        updateTitleView = createLabel("\u6536\u94f6 App \u66f4\u65b0", 22, textColor, true);
                        card.addView(updateTitleView);
                        // The shown version drops the "-native" suffix. "1.1.51-native" becomes
                        // "1.1.51"; a string without the suffix is shown unchanged.
                        TextView versionView = createLabel("\u5f53\u524d\u7248\u672c " + "1.1.51-native".replace("-native", ""), 13,
                                mutedColor, false);
                        LinearLayout.LayoutParams versionParams = createFullWidthParams();
                        setMarginsDp(versionParams, 0, 8, 0, 0);
                        card.addView(versionView, versionParams);
                        // The status text starts as a loading message. Nothing in this method
                        // replaces it.
                        TextView statusView = updateStatusView = createLabel("\u6b63\u5728\u83b7\u53d6\u7248\u672c\u4fe1\u606f\u2026", 15,
                                accentColor, true);
                        LinearLayout.LayoutParams statusParams = createFullWidthParams();
                        setMarginsDp(statusParams, 0, 18, 0, 0);
                        card.addView(statusView, statusParams);
                        // The horizontal style makes the bar determinate. With a max of 100,
                        // progress values are percentages from 0 to 100.
                        updateProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                        updateProgressBar.setMax(100);
                        ProgressBar progressBar = updateProgressBar;
                        int barHeight = dpToPx(8);
                        // The bar is full width with a fixed 8 dp height, not wrap_content.
                        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
                        setMarginsDp(barParams, 0, 12, 0, 0);
                        card.addView(progressBar, barParams);
                        TextView detailView = updateDetailView = createLabel("", 14, mutedColor, false);
                        LinearLayout.LayoutParams detailParams = createFullWidthParams();
                        setMarginsDp(detailParams, 0, 14, 0, 0);
                        card.addView(detailView, detailParams);
                        // checkUpdateButton and the other update fields are replaced on every
                        // rebuild of this section.
                        Button checkButton = checkUpdateButton = createActionButton("\u68c0\u67e5\u66f4\u65b0", true, new MainActionRunner(this, 0));
                        LinearLayout.LayoutParams checkParams = createFullWidthParams();
                        setMarginsDp(checkParams, 0, 20, 0, 0);
                        card.addView(checkButton, checkParams);
                        TextView updateNote = createLabel("\u53d1\u73b0\u65b0\u7248\u672c \u2192 \u4e0b\u8f7d\u5e76\u6821\u9a8c \u2192 \u6309\u7cfb\u7edf\u63d0\u793a\u5b89\u88c5\n\u4e0b\u8f7d\u65f6\u53ef\u7ee7\u7eed\u6536\u94f6\uff0c\u5b89\u88c5\u524d\u8bf7\u5b8c\u6210\u5f53\u524d\u4ea4\u6613\u3001\u6253\u5370\u548c\u5e93\u5b58\u4fdd\u5b58\u3002",
                                12, mutedColor, false);
                        LinearLayout.LayoutParams updateNoteParams = createFullWidthParams();
                        setMarginsDp(updateNoteParams, 0, 14, 0, 0);
                        card.addView(updateNote, updateNoteParams);
                        grid.addView(card);
                        break;
                    }
            }
            // The grid is added last, so it sits below the title and description.
            contentLayout.addView(grid, createFullWidthParams());
            // Scrolls back to the top, so a new section does not open at the previous section's
            // scroll offset.
            contentScroll.scrollTo(0, 0);
            SettingsLayout panel = settingsLayout;
            if (panel != null) {
                // The floating panel refresh is posted rather than run directly, so it executes on
                // the panel view's UI queue after the current work. It is skipped when there is no
                // panel.
                DispatchRunnable refresh = new DispatchRunnable(7, panel);
                panel.post(refresh);
            }
            // Runs last, once the section, tabs and content are all in their final state.
            refreshUpdatePanel();
        }
    }
}
