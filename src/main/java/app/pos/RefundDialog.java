/*
 * Builds and runs an Android refund dialog for one order. The constructor checks the order's items
 * and earlier refunds and works out how many units of each SKU can still be refunded. show() then
 * builds the whole view tree inside an AlertDialog. adjust() changes per-SKU counts; refreshUi()
 * then drops the old quote, redraws counts and schedules a delayed recalculation on the
 * main-thread handler with a fresh request body. The processing and awaitingVerify flags,
 * lastQuote and the reason text decide through updateActionState() which controls are enabled, and
 * show() must run before these methods because they use the views it creates.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RefundDialog {
    /**
     * Reason labels shown as buttons in this order. The last, 其他, reveals the free-text box and
     * requires non-blank text before confirming, and selectedReason starts at the first entry.
     */
    public static final String[] REASONS = {"点错了", "餐品无法售卖", "顾客改变主意", "餐品问题", "出餐太慢了", "服务质量问题", "其他"};

    public final MainActivity activity;
    public final ApiClient apiClient;
    public final JSONObject order;
    public final CallbackGuard callback;
    // Session generation captured at creation; updates stop once it changes.
    public final Object sessionGeneration;
    /**
     * Bound to the main looper, so the delayed recalculation posted by refreshUi() runs on the UI
     * thread and can be cancelled with removeCallbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-SKU item JSON. After construction, entries for refundable SKUs are copies that carry an
     * added refundUnitPrice.
     */
    public final LinkedHashMap<String, JSONObject> itemsBySku = new LinkedHashMap<>();
    /**
     * Remaining refundable count per SKU. Only SKUs with at least one unit left appear, in
     * first-seen item order, and selectedQuantities holds exactly the same keys.
     */
    public final LinkedHashMap<String, Integer> maxQuantities = new LinkedHashMap<>();
    /**
     * Chosen count per SKU, kept within 0..maxQuantities by adjust().
     */
    public final LinkedHashMap<String, Integer> selectedQuantities = new LinkedHashMap<>();
    public final LinkedHashMap<String, TextView> quantityViews = new LinkedHashMap<>();
    /**
     * Reason buttons, steppers and the retry button, all enabled or disabled together by
     * updateActionState().
     */
    public final ArrayList<Button> actionButtons = new ArrayList<>();
    public final ArrayList<Button> reasonButtons = new ArrayList<>();
    public LinearLayout rootLayout;
    public LinearLayout paymentsLayout;
    public LinearLayout couponsLayout;
    public TextView refundAmountView;
    public TextView maxRefundView;
    public TextView statusView;
    public TextView otherReasonView;
    public EditText reasonEditText;
    public CheckBox allItemsCheckBox;
    public Button confirmButton;
    public Button closeButton;
    public String selectedReason = REASONS[0];
    /**
     * Quote for the current selection. refreshUi() sets it to null on every change, and confirm
     * stays disabled while it is null.
     */
    public JSONObject lastQuote;
    /**
     * Incremented on every refreshUi(), so a version captured earlier stops matching once the
     * selection changes again.
     */
    public int requestVersion;
    /**
     * While either flag is set, adjust() ignores input and updateActionState() disables the
     * controls; only processing also disables the close button.
     */
    public boolean processing;
    public boolean awaitingVerify;
    /**
     * True only during refreshUi()'s programmatic setChecked, so a check listener can tell that
     * change apart from a user tap.
     */
    public boolean suppressCheckEvents;
    /**
     * Last scheduled recalculation, kept so a newer refresh can cancel it before it runs.
     */
    public ActionTask2 pendingRecalc;
    public AlertDialog dialog;

    /**
     * Validates the order and derives refundable quantities before any view exists. An empty
     * skuId, a negative quantity, or refund history below zero or above the ordered total raises
     * IllegalArgumentException. A summed quantity past Integer.MAX_VALUE raises
     * ArithmeticException through addExact. With allItemsSelected every remaining unit starts
     * selected; otherwise every count starts at zero.
     */
    public RefundDialog(MainActivity activity, ApiClient apiClient, JSONObject order, boolean allItemsSelected,
                 CallbackGuard callback) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.order = order;
        this.callback = callback;
        this.sessionGeneration = apiClient.generation;
        LinkedHashMap<String, Integer> totals = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> refunded = new LinkedHashMap<>();
        LinkedHashMap<String, Double> unitTotals = new LinkedHashMap<>();
        // A missing items array leaves every map empty, which show() presents as an order already
        // fully refunded.
        JSONArray items = order.optJSONArray("items");
        JSONObject refundedQuantities = order.optJSONObject("refundedQuantities");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String sku = item.optString("skuId");
                int quantity = item.optInt("quantity");
                if (sku == null || sku.isEmpty() || quantity < 0) {
                    throw new IllegalArgumentException("Invalid refund item");
                }
                // Lines that repeat a SKU are merged: quantities are summed and unitTotals adds up
                // price times quantity, while itemsBySku keeps the last line seen.
                totals.put(sku, Math.addExact(totals.containsKey(sku) ? totals.get(sku) : 0, quantity));
                itemsBySku.put(sku, item);
                unitTotals.put(sku, unitTotals.getOrDefault(sku, 0.0d)
                        + item.optDouble("unitPrice") * item.optInt("quantity"));
                // Refund history is looked up per SKU, not per line, so repeated lines of one SKU
                // all read the same value.
                refunded.put(sku, refundedQuantities == null ? 0 : refundedQuantities.optInt(sku));
            }
        }
        LinkedHashMap<String, Integer> maxima = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> item : totals.entrySet()) {
            int used = refunded.containsKey(item.getKey()) ? refunded.get(item.getKey()) : 0;
            if (used < 0 || used > item.getValue()) {
                throw new IllegalArgumentException("Invalid refund history");
            }
            // Example: ordered 3 and refunded 1 leaves 2. Ordered 2 and refunded 2 leaves 0, so
            // the SKU is left out and its row and stepper never appear.
            int remaining = item.getValue() - used;
            if (remaining > 0) maxima.put(item.getKey(), remaining);
        }
        maxQuantities.putAll(maxima);
        for (String sku : maxQuantities.keySet()) {
            selectedQuantities.put(sku, allItemsSelected ? maxQuantities.get(sku) : 0);
            try {
                // The refund unit price is the quantity-weighted average over merged lines, e.g. 2
                // at 10.00 plus 1 at 7.00 gives 27.00 / 3 = 9.00. A SKU reaches this loop only
                // with remaining > 0, so its total is positive. The item is copied through
                // toString, so the caller's item JSON never gets the new key.
                itemsBySku.put(sku, new JSONObject(itemsBySku.get(sku).toString())
                        .put("refundUnitPrice", unitTotals.get(sku) / totals.get(sku)));
            } catch (Exception error) {
                throw new IllegalArgumentException("订单商品资料无效", error);
            }
        }
    }

    /**
     * Builds the view tree, then creates, shows and sizes the dialog, and ends with reason styling
     * and the first refresh. If items start selected, recalculation begins at once. The views
     * stored in fields here are later read by the refresh and state methods.
     */
    public final AlertDialog show() {
        rootLayout = column();
        rootLayout.setTag("refund-root");
        rootLayout.setBackground(roundedBackground(UiStyle.BACKGROUND, 16));
        LinearLayout header = row();
        header.setPadding(dp(20), dp(12), dp(24), dp(12));
        header.setBackgroundColor(Color.WHITE);
        rootLayout.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        closeButton = createButton("×", false);
        closeButton.setTextSize(30f);
        closeButton.setContentDescription("关闭退款界面");
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        closeButton.setOnClickListener(new RefundDialogClickListener(this, 0));
        TextView title = textView("退款", 24, UiStyle.TEXT_PRIMARY, true);
        title.setTag("refund-title");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(16);
        header.addView(title, titleParams);
        confirmButton = createButton("确定", true);
        confirmButton.setTag("refund-confirm");
        header.addView(confirmButton, new LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));
        confirmButton.setOnClickListener(new RefundDialogClickListener(this, 1));
        addDivider(rootLayout);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("refund-scroll");
        scroll.setFillViewport(true);
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = column();
        // Screens under 600dp wide get 20dp side padding and a two-column reason grid; wider ones
        // get 40dp and four columns.
        int sidePadding = activity.getResources().getConfiguration().screenWidthDp < 600 ? 20 : 40;
        content.setPadding(dp(sidePadding), dp(24), dp(sidePadding), dp(32));
        scroll.addView(content);

        // Summary line built from the order's number, final payable amount and amount already
        // refunded.
        addWithTopMargin(content, textView("订单 " + order.optString("orderNo") + "  ·  已支付 ¥"
                        + formatMoney(order.optDouble("finalPayable")) + "  ·  已退款 ¥"
                        + formatMoney(order.optDouble("refundAmount")),
                13, UiStyle.TEXT_SECONDARY, false), 0);
        addWithTopMargin(content, textView("退款原因", 19, UiStyle.TEXT_PRIMARY, true), 24);
        GridLayout reasonGrid = new GridLayout(activity);
        reasonGrid.setTag("refund-reasons");
        reasonGrid.setColumnCount(activity.getResources().getConfiguration().screenWidthDp < 600 ? 2 : 4);
        addWithTopMargin(content, reasonGrid, 12);
        for (int index = 0; index < REASONS.length; index++) {
            String reason = REASONS[index];
            Button button = createButton(reason, false);
            reasonButtons.add(button);
            actionButtons.add(button);
            // The row is index / columns and the column is index % columns; e.g. with 2 columns
            // the seventh reason (index 6) lands at row 3, column 0. Width 0 with weight 1 makes
            // the columns share the grid width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(index / reasonGrid.getColumnCount()),
                    GridLayout.spec(index % reasonGrid.getColumnCount(), 1.0f));
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.setMargins(0, 0, dp(12), dp(12));
            reasonGrid.addView(button, params);
            button.setOnClickListener(new FilterClickListener(this, reason, 0));
        }
        otherReasonView = textView("其他原因说明", 14, UiStyle.TEXT_SECONDARY, false);
        addWithTopMargin(content, otherReasonView, 0);
        reasonEditText = new EditText(activity);
        reasonEditText.setTextSize(16f);
        reasonEditText.setTextColor(UiStyle.TEXT_PRIMARY);
        reasonEditText.setHint("请填写退款原因（最多 100 字）");
        reasonEditText.setHintTextColor(UiStyle.TEXT_SECONDARY);
        reasonEditText.setMinHeight(dp(56));
        reasonEditText.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Input is capped at 100 characters by a length filter, matching the limit stated in the
        // hint.
        reasonEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        reasonEditText.setBackground(roundedBackground(Color.WHITE, 8));
        reasonEditText.setContentDescription("其他退款原因说明");
        addWithTopMargin(content, reasonEditText, 0);
        reasonEditText.addTextChangedListener(new MultiTextWatcher(2, this));

        LinearLayout itemHeader = row();
        addWithTopMargin(content, itemHeader, 20);
        itemHeader.addView(textView("退菜餐品", 19, UiStyle.TEXT_PRIMARY, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        allItemsCheckBox = new CheckBox(activity);
        allItemsCheckBox.setTag("refund-all");
        allItemsCheckBox.setText("全部餐品");
        allItemsCheckBox.setTextSize(15f);
        allItemsCheckBox.setTextColor(UiStyle.TEXT_PRIMARY);
        allItemsCheckBox.setMinHeight(dp(48));
        allItemsCheckBox.setButtonTintList(ColorStateList.valueOf(UiStyle.TEXT_PRIMARY));
        itemHeader.addView(allItemsCheckBox);
        allItemsCheckBox.setOnCheckedChangeListener(new ToggleListener(2, this));
        LinearLayout itemList = column();
        itemList.setBackground(roundedBackground(Color.WHITE, 8));
        addWithTopMargin(content, itemList, 8);
        // Rows are built only for SKUs with units left, in maxQuantities order.
        for (String sku : maxQuantities.keySet()) {
            JSONObject item = itemsBySku.get(sku);
            LinearLayout row = row();
            row.setPadding(dp(20), dp(16), dp(12), dp(16));
            LinearLayout text = column();
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String itemName = item.optString("productName");
            String skuName = item.optString("skuName");
            // The SKU name is appended after a dot unless it is empty or the default label 默认.
            String displayName = itemName + (skuName.isEmpty() || "默认".equals(skuName)
                    ? "" : " · " + skuName);
            addWithTopMargin(text, textView(displayName, 17, UiStyle.TEXT_PRIMARY, false), 0);
            addWithTopMargin(text, textView("¥" + formatMoney(item.optDouble("refundUnitPrice"))
                            + "  ·  可退 " + maxQuantities.get(sku), 13, UiStyle.TEXT_SECONDARY, false), 6);
            LinearLayout stepper = row();
            Button minus = createButton("−", false);
            minus.setTag("refund-minus-" + sku);
            minus.setContentDescription("减少" + itemName + "退款数量");
            Button plus = createButton("+", false);
            plus.setTag("refund-plus-" + sku);
            plus.setContentDescription("增加" + itemName + "退款数量");
            actionButtons.add(minus);
            actionButtons.add(plus);
            // The count view is stored per SKU so that refreshUi() can rewrite its text and spoken
            // description after each change.
            TextView countView = textView(String.valueOf(selectedQuantities.get(sku)), 18, UiStyle.TEXT_PRIMARY, true);
            countView.setGravity(Gravity.CENTER);
            quantityViews.put(sku, countView);
            countView.setContentDescription(itemName + "已选退款数量 " + selectedQuantities.get(sku));
            countView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            stepper.addView(minus, new LinearLayout.LayoutParams(dp(48), dp(48)));
            stepper.addView(countView, new LinearLayout.LayoutParams(dp(44), dp(48)));
            stepper.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.addView(stepper);
            minus.setOnClickListener(new FilterClickListener(this, sku, 1));
            plus.setOnClickListener(new FilterClickListener(this, sku, 2));
            itemList.addView(row);
            addDivider(itemList);
        }
        JSONObject orderQuote = order.optJSONObject("quote");
        if (orderQuote != null) {
            for (String key : new String[]{"deliveryFee", "packagingFee"}) {
                // optDouble gives NaN for a missing fee and NaN > 0 is false, so only positive
                // fees add a row.
                if (orderQuote.optDouble(key) > 0) {
                    LinearLayout feeRow = row();
                    feeRow.setPadding(dp(20), dp(16), dp(20), dp(16));
                    feeRow.addView(textView((key.equals("deliveryFee") ? "配送费" : "包装费")
                            + "  ¥" + formatMoney(orderQuote.optDouble(key)), 16, UiStyle.TEXT_PRIMARY, false),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    feeRow.addView(textView("按原订单分摊", 13, UiStyle.TEXT_SECONDARY, false));
                    itemList.addView(feeRow);
                    addDivider(itemList);
                }
            }
        }
        // With no refundable SKUs, the list shows a fully-refunded note instead of item rows.
        if (maxQuantities.isEmpty()) {
            addWithTopMargin(itemList, textView("本单餐品已全部退完", 16, UiStyle.TEXT_SECONDARY, false), 16);
        }

        addWithTopMargin(content, textView("退款金额和方式", 19, UiStyle.TEXT_PRIMARY, true), 28);
        LinearLayout refundBox = column();
        refundBox.setBackground(roundedBackground(Color.WHITE, 8));
        refundBox.setPadding(dp(20), dp(16), dp(20), dp(20));
        addWithTopMargin(content, refundBox, 12);
        LinearLayout amountRow = row();
        amountRow.addView(textView("退款金额", 16, UiStyle.TEXT_PRIMARY, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout amountText = column();
        amountText.setGravity(Gravity.RIGHT);
        maxRefundView = textView("最多可退 —", 12, UiStyle.TEXT_SECONDARY, false);
        addWithTopMargin(amountText, maxRefundView, 0);
        refundAmountView = textView("—", 26, UiStyle.TEXT_PRIMARY, true);
        refundAmountView.setTag("refund-amount");
        addWithTopMargin(amountText, refundAmountView, 4);
        amountRow.addView(amountText);
        refundBox.addView(amountRow);
        addDivider(refundBox);
        addWithTopMargin(refundBox, textView("退款方式", 16, UiStyle.TEXT_PRIMARY, false), 16);
        paymentsLayout = column();
        paymentsLayout.setTag("refund-payments");
        addWithTopMargin(refundBox, paymentsLayout, 8);

        addWithTopMargin(content, textView("退优惠券", 19, UiStyle.TEXT_PRIMARY, true), 28);
        addWithTopMargin(content, textView("退完全部剩余餐品后，按原订单规则返还优惠券", 13, UiStyle.TEXT_SECONDARY, false), 8);
        couponsLayout = column();
        couponsLayout.setBackground(roundedBackground(Color.WHITE, 8));
        couponsLayout.setTag("refund-coupons");
        addWithTopMargin(content, couponsLayout, 12);
        statusView = textView("", 13, UiStyle.TEXT_SECONDARY, false);
        statusView.setTag("refund-status");
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addWithTopMargin(content, statusView, 16);
        // Added to actionButtons so it is disabled along with the other controls while processing
        // or awaiting verification.
        Button retryRecalculate = createButton("重新核算退款", false);
        retryRecalculate.setTag("refund-retry");
        actionButtons.add(retryRecalculate);
        addWithTopMargin(content, retryRecalculate, 12);
        retryRecalculate.setOnClickListener(new RefundDialogClickListener(this, 2));
        addWithTopMargin(content, textView(
                "按结账时的实际优惠分摊计算；赠品资格失效时扣除保留赠品价值。"
                        + "退款按原支付方式处理，结果确认后恢复库存和会员资产。",
                12, UiStyle.TEXT_SECONDARY, false), 16);

        dialog = new FontDialogBuilder(activity)
                .setView(rootLayout)
                .create();
        dialog.setOnDismissListener(new DismissDispatcher(2, this));
        dialog.show();
        // Sizing is applied to the window after show(). Width is the smaller of 920dp and screen
        // width minus 32dp, and height is screen height minus 48dp. ADJUST_RESIZE lets the scroll
        // area shrink when the keyboard opens.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(roundedBackground(UiStyle.BACKGROUND, 16));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.getWindow().setLayout(Math.min(dp(920), activity.getResources().getDisplayMetrics().widthPixels - dp(32)),
                    activity.getResources().getDisplayMetrics().heightPixels - dp(48));
        }
        FontManager.applyToTree(rootLayout);
        // Reason styling runs first, so the edit box visibility is set before refreshUi() resets
        // the quote and schedules any first recalculation.
        updateReasonButtons();
        refreshUi();
        return dialog;
    }

    /**
     * Moves one SKU's count by delta and clamps it to 0..max, e.g. max 3, current 3, delta +1
     * stays at 3. Input is dropped while processing or awaiting verification, or when
     * dialogUpdatesAllowed() fails, which can also dismiss the dialog. The sku must be a key of
     * maxQuantities because both lookups are unboxed.
     */
    public final void adjust(String sku, int delta) {
        if (!dialogUpdatesAllowed() || processing || awaitingVerify) return;
        selectedQuantities.put(sku, Math.max(0, Math.min(maxQuantities.get(sku), selectedQuantities.get(sku) + delta)));
        refreshUi();
    }

    /**
     * Runs after each selection change. It first invalidates the previous quote and any pending
     * recalculation, so confirm stays disabled until a quote for the new selection arrives. It
     * then redraws counts, the all-items box and the placeholder text.
     */
    public final void refreshUi() {
        requestVersion++;
        lastQuote = null;
        // Cancelling here keeps at most one recalculation queued.
        if (pendingRecalc != null) handler.removeCallbacks(pendingRecalc);
        for (String sku : selectedQuantities.keySet()) {
            quantityViews.get(sku).setText(String.valueOf(selectedQuantities.get(sku)));
            quantityViews.get(sku).setContentDescription(itemsBySku.get(sku).optString("productName")
                    + "已选退款数量 " + selectedQuantities.get(sku));
        }
        suppressCheckEvents = true;
        // LinkedHashMap equality ignores order and compares every SKU's count, so the box is
        // checked only when each remaining unit is selected. An empty map never checks it.
        allItemsCheckBox.setChecked(!maxQuantities.isEmpty() && selectedQuantities.equals(maxQuantities));
        suppressCheckEvents = false;
        refundAmountView.setText(hasSelection() ? "核算中…" : "-¥0.00");
        // Payment and coupon lists are cleared because they describe the quote that was just
        // reset.
        paymentsLayout.removeAllViews();
        couponsLayout.removeAllViews();
        statusView.setText(hasSelection() ? "正在核对原订单金额…" : "请选择需要退款的餐品和数量");
        addWithTopMargin(couponsLayout, textView(hasSelection() ? "随退款金额一起核对" : "选择餐品后显示返券结果",
                14, UiStyle.TEXT_SECONDARY, false), 12);
        // Runs before the early return so the controls reflect the null quote even when nothing is
        // selected.
        updateActionState();
        if (!hasSelection()) return;
        int version = requestVersion;
        // Built now rather than when the task runs, so the body matches the selection at this
        // version.
        JSONObject request = buildRefundBody();
        // Delayed so rapid quantity changes only trigger the latest recalculation.
        pendingRecalc = new ActionTask2(this, request, version, 2);
        handler.postDelayed(pendingRecalc, 180L);
    }

    /**
     * True when any SKU count is positive; false for an empty map.
     */
    public final boolean hasSelection() {
        for (int quantity : selectedQuantities.values()) {
            if (quantity > 0) return true;
        }
        return false;
    }

    /**
     * Gate for UI updates. It returns false if the dialog was never created or is no longer
     * showing.
     */
    public final boolean dialogUpdatesAllowed() {
        if (dialog == null || !dialog.isShowing()) return false;
        // The session generation is compared by reference. A new client generation, or a finishing or destroyed
        // activity, closes the dialog instead of updating it.
        if (apiClient.generation == sessionGeneration && !activity.isFinishing() && !activity.isDestroyed()) return true;
        dialog.dismiss();
        return false;
    }

    /**
     * Lists only SKUs with a positive count, e.g. selected {A:2, B:0} sends just A. The type is
     * full only when the selection equals every remaining quantity; otherwise, including an empty
     * maxQuantities, it is partial. JSON errors are rethrown unchecked as IllegalStateException.
     */
    public final JSONObject buildRefundBody() {
        JSONObject request = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            for (String sku : selectedQuantities.keySet()) {
                int quantity = selectedQuantities.get(sku);
                if (quantity > 0) {
                    items.put(new JSONObject().put("skuId", sku).put("quantity", quantity));
                }
            }
            boolean full = !maxQuantities.isEmpty() && selectedQuantities.equals(maxQuantities);
            request.put("type", full ? "full" : "partial").put("items", items);
            return request;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Matches each button by its text against selectedReason, so the labels must stay identical to
     * the REASONS entries. The free-text label and box show only for 其他. Action state is
     * recomputed because the reason decides whether confirm is allowed.
     */
    public final void updateReasonButtons() {
        for (Button button : reasonButtons) {
            boolean selected = button.getText().toString().equals(selectedReason);
            button.setSelected(selected);
            button.setBackground(roundedBackground(selected ? 0xFFF3DFDB : Color.WHITE, 8));
            button.setTextColor(selected ? UiStyle.DANGER_BROWN : UiStyle.TEXT_PRIMARY);
            button.setTypeface(Typeface.create(button.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL),
                    selected ? Typeface.BOLD : Typeface.NORMAL);
            button.setContentDescription(button.getText() + (selected ? "，已选择" : "，未选择"));
        }
        reasonEditText.setVisibility("其他".equals(selectedReason) ? View.VISIBLE : View.GONE);
        otherReasonView.setVisibility(reasonEditText.getVisibility());
        updateActionState();
    }

    /**
     * Recomputes every control's enabled state from processing, awaitingVerify, the selection and
     * lastQuote.
     */
    public final void updateActionState() {
        boolean enabled = !processing && !awaitingVerify;
        for (Button button : actionButtons) button.setEnabled(enabled);
        if (allItemsCheckBox != null) allItemsCheckBox.setEnabled(enabled);
        if (reasonEditText != null) reasonEditText.setEnabled(enabled);
        // Runs after the blanket loop to narrow the steppers further: minus needs a count above 0
        // and plus needs one below the maximum. rootLayout is not null-checked, so this must run
        // after show() has built it.
        for (String sku : selectedQuantities.keySet()) {
            View minus = rootLayout.findViewWithTag("refund-minus-" + sku);
            View plus = rootLayout.findViewWithTag("refund-plus-" + sku);
            if (minus != null) minus.setEnabled(enabled && selectedQuantities.get(sku) > 0);
            if (plus != null) plus.setEnabled(enabled && selectedQuantities.get(sku) < maxQuantities.get(sku));
        }
        if (confirmButton != null) {
            // Confirm also needs a current quote and a selection; with reason 其他, the text must be
            // non-blank after trimming.
            boolean confirmable = enabled && lastQuote != null && hasSelection()
                    && (!"其他".equals(selectedReason) || !reasonEditText.getText().toString().trim().isEmpty());
            confirmButton.setEnabled(confirmable);
            confirmButton.setAlpha(confirmable ? 1f : 0.48f);
            confirmButton.setText(processing ? "处理中…" : (awaitingVerify ? "待核对" : "确定"));
        }
        // Close stays usable while awaiting verification and is blocked only during processing.
        if (closeButton != null) closeButton.setEnabled(!processing);
    }

    /**
     * Rounds the density-scaled value, e.g. at density 1.5, 1 becomes 2 and 48 becomes 72.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final TextView textView(String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        FontManager.applyTypeface(view);
        return view;
    }

    /**
     * Color state order matters: the disabled spec is checked first and the empty spec catches
     * every other state, so disabled text turns secondary. Both min-height setters are called
     * because TextView and View keep separate minimums.
     */
    public final Button createButton(String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{UiStyle.TEXT_SECONDARY, primary ? Color.WHITE : UiStyle.TEXT_PRIMARY}));
        button.setBackground(roundedBackground(primary ? UiStyle.DANGER : Color.WHITE, 8));
        UiStyle.setRoundedRipple(button, 8);
        FontManager.applyTypeface(button);
        return button;
    }

    public final LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    public final LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp); parent.addView(child, params);
    }
    public final void addDivider(LinearLayout parent) {
        View divider = new View(activity); divider.setBackgroundColor(UiStyle.DIVIDER);
        parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }
    /**
     * The order id is encoded as a single path segment, so a '/' in it becomes %2F; suffix is
     * appended unencoded.
     */
    public final String orderPath(String suffix) {
        return "/api/pos/orders/" + Uri.encode(order.optString("id")) + "/" + suffix;
    }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale; e.g. 12.5 gives
     * 12.50.
     */
    public static String formatMoney(double value) { return String.format(Locale.US, "%.2f", value); }
}
