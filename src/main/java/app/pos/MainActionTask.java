/*
 * Runs one user-interface action against a MainActivity, chosen by an integer code fixed when the
 * task is built. Each call to run() takes exactly one branch: reloading lists, paging, opening
 * choice dialogs, starting or recovering a checkout payment, building the group-buy coupon
 * verification panel, or offering member recharge plans. The task keeps no state of its own. Page
 * numbers, coupon mode, the current member, the checkout quote and busy flags all live on the
 * activity and are read or changed in place. A dialog choice goes back to the activity through a
 * listener object that carries its own code.
 */
package app.pos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvalin.pos.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Codes 0 to 28 have their own branches, and any other value falls through to the default
 * member-recharge branch, so a wrong code opens recharge rather than doing nothing.
 */
public final class MainActionTask implements Runnable {
    /**
     * Branch selector read once per run(); final, so one instance always performs the same action.
     */
    public final int action;
    /**
     * Target activity whose fields and methods every branch reads or changes.
     */
    public final MainActivity activity;

    public MainActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The local copy shadows the field so each branch can write activity.x directly.
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.loadOrderHistory(false);
                return;
            }
            case 1: {
                activity.recoverPendingCollection();
                return;
            }
            case 2: {
                activity.loadOrderHistory(true);
                return;
            }
            case 3: {
                // The four sort labels are passed in this order, so the index the user picks
                // reaches DialogClickListener code 2 in the same order.
                new FontDialogBuilder(activity).setTitle("商品分析排序").setItems(new String[]{"净销量", "净销售额", "库存覆盖", "滞销关注"}, new DialogClickListener(activity, 2)).show();
                return;
            }
            case 4: {
                activity.requestReplenishment();
                return;
            }
            case 5:
                // The page index is not bounded here; whatever range it must stay in is left to
                // renderRecommendations.
                activity.advicePage--;
                activity.renderRecommendations();
                return;
            case 6:
                activity.advicePage++;
                activity.renderRecommendations();
                return;
            case 7: {
                activity.refreshAlertSoundPanel();
                SoundPlayer2 session = activity.alertSoundPlayer;
                // With no sound player the message counts as empty, which suppresses the toast and
                // clears lastSoundMessage below.
                String str = session != null ? session.message : "";
                // A toast appears only for a non-empty message that differs from the last one
                // seen, and only while the activity is active. lastSoundMessage is updated even when no
                // toast is shown. An empty message resets it, so the same message can toast again
                // later.
                if (!str.isEmpty() && !str.equals(activity.lastSoundMessage) && activity.active) {
                    activity.showToast(str);
                }
                activity.lastSoundMessage = str;
                return;
            }
            case 8: {
                activity.refreshFontLabel();
                return;
            }
            case 9: {
                activity.reportDeviceDiagnostics(true);
                return;
            }
            case 10:
                // The section is set before switchTab, so it is already in place when the settings
                // tab is opened.
                activity.settingsSection = "general";
                activity.switchTab("settings");
                return;
            case 11: {
                activity.refreshUpdatePanel();
                return;
            }
            case 12:
                // Both a member and a quote must exist and no collection may be in progress;
                // otherwise the tap is ignored without feedback.
                if (activity.currentMember != null && activity.checkoutQuote != null && !activity.isBusy()) {
                    // The discount is stored as a fraction and shown times ten in the Chinese "折"
                    // style, e.g. 0.88 is passed to formatMoney as 8.8. The preselected row is 0
                    // while useMemberDiscount is true and 1 otherwise.
                    new FontDialogBuilder(activity).setTitle("会员折扣").setSingleChoiceItems(new String[]{"使用 " + activity.currentMember.optString("level") + " " + MainActivity.formatMoney(activity.currentMember.optDouble("discount", 1.0d) * 10.0d) + " 折（按商家支付条件生效）", "本单不使用会员折扣"}, !activity.useMemberDiscount ? 1 : 0, new DialogClickListener(activity, 3)).setNegativeButton("取消", null).show();
                    return;
                }
                return;
            case 13:
                if (activity.currentMember != null && activity.checkoutQuote != null && !activity.isBusy()) {
                    // A quote without an availableCoupons array is treated as having zero coupons,
                    // leaving only the two fixed options.
                    JSONArray coupons = activity.checkoutQuote.optJSONArray("availableCoupons");
                    int length = coupons == null ? 0 : coupons.length();
                    // Starts at the "auto" row (0) in auto mode and at the "no coupon" row (1)
                    // otherwise; the loop below may move it onto a matching coupon.
                    int checkedIndex = !"auto".equals(activity.couponMode) ? 1 : 0;
                    // Rows 0 and 1 are fixed, and coupon i sits at row i + 2, so three coupons
                    // give five rows with the first coupon at row 2.
                    int optionCount = length + 2;
                    String[] labels = new String[optionCount];
                    String[] walletIds = new String[optionCount];
                    labels[0] = "自动选择本支付方案最优惠的券";
                    labels[1] = "本单不使用优惠券";
                    // The fixed rows get empty wallet ids, so labels and walletIds stay
                    // index-aligned for the click handler.
                    walletIds[1] = "";
                    walletIds[0] = "";
                    for (int couponIndex = 0; couponIndex < length; couponIndex++) {
                        JSONObject coupon = coupons.optJSONObject(couponIndex);
                        int optionIndex = couponIndex + 2;
                        walletIds[optionIndex] = coupon.optString("walletId");
                        String type = coupon.optString("type");
                        String detail;
                        // The coupon type only picks the label wording. Any type not listed,
                        // including a missing one, is shown as a fixed amount off taken from
                        // "value".
                        switch (type) {
                            case "second_discount":
                                // With no nth or discount given this reads as item 2 at
                                // formatMoney(10.0) 折, since the discount defaults to 1.0.
                                detail = "第 " + coupon.optInt("nth", 2) + " 件 " + MainActivity.formatMoney(coupon.optDouble("discount", 1.0d) * 10.0d) + " 折";
                                break;
                            case "buy_x_get_y":
                                // Unlike the other discount types, a missing discount here
                                // defaults to 0.0, so the label shows formatMoney(0.0) 折.
                                detail = "买 " + coupon.optInt("buyQuantity", 1) + " 件，另 " + coupon.optInt("getQuantity", 1) + " 件 " + MainActivity.formatMoney(coupon.optDouble("discount", 0.0d) * 10.0d) + " 折";
                                break;
                            case "threshold_discount":
                                detail = MainActivity.formatMoney(coupon.optDouble("discount", 1.0d) * 10.0d) + " 折";
                                break;
                            case "gift":
                                detail = "赠品券";
                                break;
                            default:
                                detail = "减 ¥" + MainActivity.formatMoney(coupon.optDouble("value"));
                                break;
                        }
                        // A coupon without the withMemberDiscount flag is labelled as combinable
                        // with the member discount.
                        labels[optionIndex] = coupon.optString("name") + " · " + detail + (coupon.optBoolean("withMemberDiscount", true) ? " · 可同享会员折扣" : " · 不同享会员折扣");
                        // Only in manual mode can a coupon row become preselected, and only when
                        // its wallet id equals selectedCouponId. If nothing matches, the "no
                        // coupon" row stays checked.
                        if (!"auto".equals(activity.couponMode) && activity.selectedCouponId.equals(walletIds[optionIndex])) {
                            checkedIndex = optionIndex;
                        }
                    }
                    // The title counts only real coupons, not the two fixed rows.
                    // DialogClickHandler receives walletIds so the chosen row maps back to a
                    // wallet id.
                    new FontDialogBuilder(activity).setTitle("本单优惠券 · " + length + " 张适用").setSingleChoiceItems(labels, checkedIndex, new DialogClickHandler(activity, walletIds, 0)).setNegativeButton("取消", null).show();
                    return;
                }
                return;
            case 14:
                MainActivity.showDiscountDialog(activity);
                return;
            case 15:
                // summaryScrollY is reset to 0 before the sale screen is rebuilt, so the order summary
                // starts at the top after the pricing details flip.
                activity.pricingExpanded = !activity.pricingExpanded;
                activity.summaryScrollY = 0;
                activity.renderSaleScreen(false);
                return;
            case 16: {
                // An existing payment intent takes priority: its QR code is shown again and status
                // polling restarts instead of creating a new charge.
                JSONObject pendingPayment = activity.pendingPaymentIntent;
                if (pendingPayment != null) {
                    activity.showPaymentQrDialog("核对原收款单", MainActivity.decodeDataUrlBitmap(pendingPayment.optString("qrImage")));
                    activity.restartPaymentStatusPoll();
                } else if (!activity.collectionPending && activity.getSharedPreferences("pos-collection-recovery", Context.MODE_PRIVATE).getString(activity.recoveryKey(), "").isEmpty()) {
                    // Checks run in order (recharge in progress, catalog not applied, outdated
                    // service), and the first one that fails shows its toast and stops.
                    if (activity.rechargeRequest != null) {
                        activity.showToast("请先完成或取消会员充值");
                    } else if (!activity.catalogApplied) {
                        activity.showToast("请连接门店服务并同步后再收款");
                    } else {
                        JSONObject catalog = activity.catalog;
                        JSONObject capabilities = catalog == null ? null : catalog.optJSONObject("capabilities");
                        // A missing capabilities object counts as version 0, so checkout is
                        // refused until the catalog reports collection contract version 1 or
                        // higher.
                        if (capabilities == null || capabilities.optInt("posCollectionContractVersion") < 1) {
                            activity.showToast("配套收款服务尚未更新，请先刷新商品与库存");
                        } else if (!activity.cartItems.isEmpty() && activity.checkoutQuote != null && !activity.paymentPending) {
                            if (!activity.isCouponSelectionValid()) {
                                activity.showToast("所选优惠券已失效，请重新选择");
                            } else if (activity.splitPayment().startTime <= 0 || !activity.currentMember.optBoolean("paymentPinEnabled")) {
                                activity.submitPayment();
                            } else {
                                EditText pinInput = activity.createInputField("4–6 位余额支付密码", 18);
                                // EditTextConfirmListener gets the input field so it can read the
                                // PIN when the positive button is pressed.
                                new FontDialogBuilder(activity).setTitle("验证会员余额支付").setView(pinInput).setNegativeButton("取消", null).setPositiveButton("继续收款", new EditTextConfirmListener(activity, pinInput, 0)).show();
                            }
                        }
                    }
                } else {
                    activity.recoverPendingCollection();
                }
                return;
            }
            case 17:
                // The attendance POST sends an empty JSON body. The two PosResponseHandler codes,
                // 18 and 10, are wrapped by newRequestCallback, which decides when each one runs.
                activity.apiClient.request("POST", "/api/pos/attendance", new SafeJsonObject(), activity.newRequestCallback(new PosResponseHandler(activity, 18), new PosResponseHandler(activity, 10)));
                return;
            case 18:
                // Same unbounded paging as the recommendation pages, here for the products report
                // list.
                activity.currentPage--;
                activity.renderProductsReportList();
                return;
            case 19:
                activity.currentPage++;
                activity.renderProductsReportList();
                return;
            case 20: {
                // The keyboard is hidden before the batch dialog opens, and the dialog starts with
                // an empty argument.
                activity.hideKeyboard();
                activity.showBatchDialog("");
                return;
            }
            case 21: {
                activity.loadSkuSales(false, false);
                return;
            }
            case 22:
                MainActivity.showMemberSwitchDialog(activity);
                return;
            case 23: {
                // The scan mode is recorded before the scanner opens, so it is already set when
                // the scan result comes back.
                activity.lastScanMode = "member";
                activity.openScanner("member");
                return;
            }
            case 24: {
                activity.showMemberRegistration();
                return;
            }
            case 25: {
                // The coupon panel is not opened while a collection is in progress.
                if (activity.isBusy()) {
                    activity.showToast("请先完成当前收款");
                    return;
                }
                // The panel is stored on the activity before its views exist. MainActionRunner
                // code 8 is the activity callback handed to the panel.
                CouponVerifyPanel couponVerifyPanel = new CouponVerifyPanel(activity, activity.apiClient, new MainActionRunner(activity, 8));
                activity.couponPanel = couponVerifyPanel;
                Context context = couponVerifyPanel.activity;
                ScrollView scrollView = new ScrollView(context);
                // fillViewport lets the content column stretch to the full dialog height when it
                // is shorter than the window.
                scrollView.setFillViewport(true);
                scrollView.setClipToPadding(false);
                couponVerifyPanel.contentLayout = couponVerifyPanel.newColumn();
                couponVerifyPanel.contentLayout.setPadding(couponVerifyPanel.dp(20), couponVerifyPanel.dp(20), couponVerifyPanel.dp(20), couponVerifyPanel.dp(16));
                couponVerifyPanel.contentLayout.setBackgroundColor(UiStyle.BACKGROUND);
                scrollView.addView(couponVerifyPanel.contentLayout);
                int textPrimary = UiStyle.TEXT_PRIMARY;
                couponVerifyPanel.addText(couponVerifyPanel.contentLayout, "抖音团购券", 22, textPrimary, true, 0);
                int textSecondary = UiStyle.TEXT_SECONDARY;
                couponVerifyPanel.addText(couponVerifyPanel.contentLayout, "扫描顾客二维码，核对后确认核销", 14, textSecondary, false, 8);
                Button scanButton = couponVerifyPanel.addButton(couponVerifyPanel.contentLayout, "摄像头扫描团购券\n点击打开摄像头，对准券二维码", true, true, new ActionRunnable3(couponVerifyPanel, 2));
                // Second line of the scan button is shown smaller and in regular weight
                SpannableString scanLabel = new SpannableString(scanButton.getText());
                // Character 10 is the newline, so the subtitle starts just after it. With no
                // newline, indexOf gives -1 and the whole label would be styled.
                int subtitleStart = scanLabel.toString().indexOf(10) + 1;
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. At the text size of 19 set below, the
                // 0.72 factor makes the second line about 13.7 sp.
                scanLabel.setSpan(new RelativeSizeSpan(0.72f), subtitleStart, scanLabel.length(), 33);
                scanLabel.setSpan(new StyleSpan(0), subtitleStart, scanLabel.length(), 33);
                scanButton.setText(scanLabel);
                scanButton.setTextSize(19.0f);
                scanButton.setMinHeight(couponVerifyPanel.dp(116));
                scanButton.setPadding(couponVerifyPanel.dp(20), couponVerifyPanel.dp(20), couponVerifyPanel.dp(16), couponVerifyPanel.dp(20));
                Drawable scanIcon = new ScannerIconDrawable();
                // setCompoundDrawables uses the drawable's own bounds, so they must be set first
                // or the icon would have no size.
                scanIcon.setBounds(0, 0, couponVerifyPanel.dp(56), couponVerifyPanel.dp(56));
                scanButton.setCompoundDrawables(scanIcon, null, null, null);
                scanButton.setCompoundDrawablePadding(couponVerifyPanel.dp(16));
                scanButton.setContentDescription("摄像头扫描团购券，点击后打开摄像头，扫描只查询券信息");
                LinearLayout optionsLayout = couponVerifyPanel.newCard();
                couponVerifyPanel.addWithMargin(couponVerifyPanel.contentLayout, optionsLayout, 12);
                couponVerifyPanel.readOnlyBox = couponVerifyPanel.addCheckBox(optionsLayout, "只查询可用券");
                // The two checkboxes share the ToggleListener type and are told apart by codes 0
                // and 1.
                couponVerifyPanel.readOnlyBox.setOnCheckedChangeListener(new ToggleListener(0, couponVerifyPanel));
                View divider = new View(context);
                int dividerColor = UiStyle.DIVIDER;
                divider.setBackgroundColor(dividerColor);
                // -1 is MATCH_PARENT, giving a full-width divider 1 dp high between the two
                // options.
                optionsLayout.addView(divider, new LinearLayout.LayoutParams(-1, couponVerifyPanel.dp(1)));
                couponVerifyPanel.recordsToggleBox = couponVerifyPanel.addCheckBox(optionsLayout, "刷新核销记录");
                couponVerifyPanel.recordsToggleBox.setOnCheckedChangeListener(new ToggleListener(1, couponVerifyPanel));
                couponVerifyPanel.hintText = couponVerifyPanel.addText(couponVerifyPanel.contentLayout, "扫描只查券，核对商品后由你确认核销。", 13, textSecondary, false, 12);
                couponVerifyPanel.titleText = couponVerifyPanel.addText(couponVerifyPanel.contentLayout, "正在核对本店核销能力…", 13, textSecondary, false, 4);
                LinearLayout statusLayout = couponVerifyPanel.newColumn();
                couponVerifyPanel.addWithMargin(couponVerifyPanel.contentLayout, statusLayout, 12);
                LinearLayout statusRow = new LinearLayout(context);
                // Gravity.CENTER_VERTICAL aligns the spinner with the status text.
                statusRow.setGravity(Gravity.CENTER_VERTICAL);
                couponVerifyPanel.progressBar = new ProgressBar(context);
                couponVerifyPanel.progressBar.setIndeterminateTintList(ColorStateList.valueOf(UiStyle.SUCCESS_GREEN));
                // The spinner is not announced. Status
                // changes are announced through the polite live region on statusText instead.
                couponVerifyPanel.progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                statusRow.addView(couponVerifyPanel.progressBar, new LinearLayout.LayoutParams(couponVerifyPanel.dp(20), couponVerifyPanel.dp(20)));
                couponVerifyPanel.statusText = couponVerifyPanel.createText("准备就绪后即可扫码", 14, textSecondary, false);
                couponVerifyPanel.statusText.setAccessibilityLiveRegion(1);
                // A width of 0 with weight 1 makes the status text fill whatever width the 20 dp
                // spinner leaves; -2 is WRAP_CONTENT for the height.
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                statusParams.leftMargin = couponVerifyPanel.dp(8);
                statusRow.addView(couponVerifyPanel.statusText, statusParams);
                statusLayout.addView(statusRow);
                // The retry button and the three other panel buttons all use ActionRunnable3 and
                // are told apart by codes 0 to 3.
                couponVerifyPanel.secondaryButton = couponVerifyPanel.addButton(statusLayout, "重新获取记录", false, false, new ActionRunnable3(couponVerifyPanel, 3));
                // The retry button stays hidden until something makes it visible.
                couponVerifyPanel.secondaryButton.setVisibility(View.GONE);
                // The result column is kept on the panel so renderScanResult can refill it later.
                LinearLayout resultContainer = couponVerifyPanel.scanResultLayout = couponVerifyPanel.newColumn();
                couponVerifyPanel.addWithMargin(couponVerifyPanel.contentLayout, resultContainer, 16);
                couponVerifyPanel.manualToggleButton = couponVerifyPanel.addButton(couponVerifyPanel.contentLayout, "手工输入 / 扫码枪输入  +", false, false, new ActionRunnable3(couponVerifyPanel, 0));
                LinearLayout manualInputLayout = couponVerifyPanel.manualInputLayout = couponVerifyPanel.newCard();
                couponVerifyPanel.addWithMargin(couponVerifyPanel.contentLayout, manualInputLayout, 8);
                View codeLabel = couponVerifyPanel.addText(couponVerifyPanel.manualInputLayout, "券码或二维码链接", 14, textPrimary, true, 0);
                couponVerifyPanel.codeInput = new EditText(context);
                // The input needs a generated id so the label above can point to it with
                // setLabelFor for screen readers.
                couponVerifyPanel.codeInput.setId(View.generateViewId());
                codeLabel.setLabelFor(couponVerifyPanel.codeInput.getId());
                couponVerifyPanel.codeInput.setSingleLine(true);
                couponVerifyPanel.codeInput.setTextSize(16.0f);
                couponVerifyPanel.codeInput.setTextColor(textPrimary);
                couponVerifyPanel.codeInput.setHintTextColor(textSecondary);
                couponVerifyPanel.codeInput.setHint("输入 12 / 15 位券码或完整链接");
                couponVerifyPanel.codeInput.setPadding(couponVerifyPanel.dp(12), couponVerifyPanel.dp(12), couponVerifyPanel.dp(12), couponVerifyPanel.dp(12));
                // 145 combines TYPE_CLASS_TEXT (1) with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                // (144), which turns off suggestions and auto-correct for typed or scanner-entered
                // codes.
                couponVerifyPanel.codeInput.setInputType(145);
                couponVerifyPanel.codeInput.setBackground(couponVerifyPanel.roundedBackground(-1, 12, dividerColor));
                couponVerifyPanel.codeInput.setMinHeight(couponVerifyPanel.dp(48));
                couponVerifyPanel.codeInput.setContentDescription("抖音团购券二维码链接或券码，扫码枪可直接输入，回车只查询");
                FontManager.applyTypeface(couponVerifyPanel.codeInput);
                couponVerifyPanel.addWithMargin(couponVerifyPanel.manualInputLayout, couponVerifyPanel.codeInput, 8);
                // Pressing the keyboard action key in this field goes to EditorActionHandler code
                // 0.
                couponVerifyPanel.codeInput.setOnEditorActionListener(new EditorActionHandler(0, couponVerifyPanel));
                couponVerifyPanel.addButton(couponVerifyPanel.manualInputLayout, "查询输入的券", false, true, new ActionRunnable3(couponVerifyPanel, 1));
                couponVerifyPanel.addText(couponVerifyPanel.manualInputLayout, "扫码枪可直接输入此框，回车查询。", 13, textSecondary, false, 8);
                // Called after the manual-input card is filled, so its starting state is applied
                // to the finished views.
                couponVerifyPanel.refreshManualInput();
                LinearLayout recordsContainer = couponVerifyPanel.recordsLayout = couponVerifyPanel.newColumn();
                couponVerifyPanel.addWithMargin(couponVerifyPanel.contentLayout, recordsContainer, 20);
                couponVerifyPanel.addText(couponVerifyPanel.contentLayout, "核销不新增收款、不改本单价格或库存。误核销可在 1 小时内申请撤销，以官方结果为准。", 12, textSecondary, false, 16);
                // The result area, records and buttons are first drawn before the dialog exists,
                // so the panel opens in a consistent state.
                couponVerifyPanel.renderScanResult();
                couponVerifyPanel.renderRecords();
                couponVerifyPanel.refreshButtons();
                couponVerifyPanel.dialog = new FontDialogBuilder(context).setView(scrollView).setNegativeButton("关闭", null).create();
                // The dismiss listener gets the panel itself (DismissDispatcher code 1), so
                // closing the dialog reaches the panel.
                couponVerifyPanel.dialog.setOnDismissListener(new DismissDispatcher(1, couponVerifyPanel));
                couponVerifyPanel.dialog.show();
                if (couponVerifyPanel.dialog.getWindow() != null) {
                    // 16 is SOFT_INPUT_ADJUST_RESIZE: the window shrinks for the keyboard so the
                    // scroll view can keep the code input visible.
                    couponVerifyPanel.dialog.getWindow().setSoftInputMode(16);
                    // The size is set after show(). It is capped at 640×720 dp and kept 32 dp
                    // narrower and 48 dp shorter than the screen; on a 360 dp-wide screen the
                    // width is min(640, 328) = 328 dp.
                    couponVerifyPanel.dialog.getWindow().setLayout(Math.min(couponVerifyPanel.dp(640), context.getResources().getDisplayMetrics().widthPixels - couponVerifyPanel.dp(32)), Math.min(couponVerifyPanel.dp(720), context.getResources().getDisplayMetrics().heightPixels - couponVerifyPanel.dp(48)));
                }
                // -2 is DialogInterface.BUTTON_NEGATIVE; the button exists only after the dialog
                // has been shown.
                TextView closeButton = couponVerifyPanel.dialog.getButton(-2);
                if (closeButton != null) {
                    closeButton.setMinHeight(couponVerifyPanel.dp(48));
                    closeButton.setTextColor(textSecondary);
                }
                // Runs once the dialog is up. Until it reports back, titleText shows the
                // checking placeholder.
                couponVerifyPanel.queryRecords();
                return;
            }
            case 26: {
                if (activity.isBusy()) {
                    activity.showToast("请先确认当前收款结果");
                    return;
                } else {
                    // The cart is cleared only when the positive button is pressed, through
                    // DialogClickListener code 0; "保留" just closes.
                    new FontDialogBuilder(activity).setTitle("清空本单餐品？").setMessage("清空后可以重新点餐。").setNegativeButton("保留", null).setPositiveButton("清空", new DialogClickListener(activity, 0)).show();
                    return;
                }
            }
            case 27: {
                activity.switchTab("orders");
                return;
            }
            case 28:
                MainActivity.handleBusinessBack(activity);
                return;
            default: {
                // Member recharge is the fallback for every code not listed above.
                JSONObject catalog = activity.catalog;
                JSONObject capabilities = catalog == null ? null : catalog.optJSONObject("capabilities");
                // A missing catalog, missing capabilities or a version below 1 blocks recharge,
                // with a toast.
                if (capabilities == null || capabilities.optInt("memberRechargeContractVersion", 0) < 1) {
                    activity.showToast("服务尚未完成更新，请稍后刷新再充值");
                    return;
                }
                if (activity.rechargeBusy) {
                    activity.showToast("正在核对原充值单，请勿重复收款");
                    return;
                }
                JSONArray plans = activity.catalog.optJSONArray("rechargePlans");
                // Without plans or a current member the branch returns quietly.
                if (plans == null || plans.length() == 0 || activity.currentMember == null) {
                    return;
                }
                String[] labels = new String[plans.length()];
                for (int planIndex = 0; planIndex < plans.length(); planIndex++) {
                    JSONObject plan = plans.optJSONObject(planIndex);
                    // The points suffix appears only when giftPoints is above 0. A plan with
                    // amount 100, giftBalance 20 and no points shows just the amount and gift
                    // parts.
                    labels[planIndex] = "充值 ¥" + MainActivity.formatMoney(plan.optDouble("amount")) + " · 赠送 ¥" + MainActivity.formatMoney(plan.optDouble("giftBalance")) + (plan.optInt("giftPoints") > 0 ? " · " + plan.optInt("giftPoints") + "积分" : "");
                    JSONArray rewards = plan.optJSONArray("publicRewards");
                    if (rewards != null) {
                        for (int rewardIndex = 0; rewardIndex < rewards.length(); rewardIndex++) {
                            JSONObject reward = rewards.optJSONObject(rewardIndex);
                            if (reward != null) {
                                // Each public reward adds its own line. Type "delivery" is
                                // labelled as a delivery-fee coupon, and any other type as an
                                // order coupon.
                                labels[planIndex] = labels[planIndex] + "\n赠券 " + reward.optString("name") + " × " + reward.optInt("quantity", 1) + " · " + ("delivery".equals(reward.optString("type")) ? "配送费" : "订单") + "满" + MainActivity.formatMoney(reward.optDouble("threshold")) + "减" + MainActivity.formatMoney(reward.optDouble("value")) + " · " + reward.optInt("validDays") + "天有效";
                            }
                        }
                    }
                }
                // The busy check comes after the labels are built. When busy, recovery of the
                // earlier collection starts and the dialog is not shown.
                if (activity.isBusy()) {
                    activity.recoverPendingCollection();
                    activity.showToast("请先核对原收款单");
                    return;
                } else if (capabilities.optInt("posCollectionContractVersion") < 1) {
                    activity.showToast("配套收款服务尚未更新，请先刷新");
                    return;
                } else {
                    // RechargeDialogListener receives the plans array so the chosen label index
                    // maps back to the same plan.
                    new FontDialogBuilder(activity).setTitle("选择充值方案").setItems(labels, new RechargeDialogListener(activity, plans)).setNegativeButton("取消", null).show();
                    return;
                }
            }
        }
    }
}
