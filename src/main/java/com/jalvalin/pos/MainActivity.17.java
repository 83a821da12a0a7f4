package com.jalvalin.pos;

import app.pos.ActionRunnable;
import app.pos.ActivityTimerTask;
import app.pos.EncryptedPrefs;
import app.pos.FontManager;
import app.pos.FreshnessWindow;
import app.pos.ItemInfoClickListener;
import app.pos.MainActionTask;
import app.pos.MaxHeightScrollView;
import core.PaymentSplit;
import app.pos.PosPeripheralManager;
import app.pos.QuantityStepTask;
import app.pos.ReceiptLine2;
import app.pos.ScrollHeightLayout;
import app.pos.ScrollRestoreListener;
import app.pos.UiStyle;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the point-of-sale screen. Its state lives in public mutable fields, and buildCartPanel
 * renders that state into a new view tree on every call.
 */
public final class MainActivity extends Activity {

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
                    TextView title = createLabel(item.title, 14, COLOR_TEXT, true);
                    title.setSingleLine(true);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(title);
                    // An empty note adds no separator, so the meta line is just the unit.
                    String selectedSize = item.note.isEmpty() ? "" : " · " + item.note;
                    TextView meta = createLabel(item.unit + selectedSize, 11, COLOR_MUTED, false);
                    meta.setSingleLine(true);
                    meta.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(meta);
                    // This is the line total: unit amount × quantity. For example, 12.5 × 2 shows
                    // 25.
                    text.addView(createLabel("¥" + formatMoney(item.amount * item.quantity), 14, COLOR_TEXT, true));
                    text.setMinimumHeight(dpToPx(48));
                    text.setContentDescription(item.title + "，" + item.unit + selectedSize + "，查看餐品详情");
                    text.setOnClickListener(new ItemInfoClickListener(this, item, selectedSize));
                    line.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                    // The same task class serves both buttons. The third argument is 0 for minus
                    // and 1 for plus.
                    Button minus = createSmallButton("−", false, new QuantityStepTask(this, item, 0));
                    minus.setTextSize(16);
                    minus.setPadding(0, 0, 0, 0);
                    minus.setContentDescription("减少 " + item.title + " 的数量");
                    LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
                    setMarginsDp(minusParams, 6, 0, 0, 0);
                    line.addView(minus, minusParams);
                    TextView quantity = createLabel(String.valueOf(item.quantity), 14, COLOR_TEXT, true);
                    quantity.setGravity(Gravity.CENTER);
                    line.addView(quantity, new LinearLayout.LayoutParams(dpToPx(26), dpToPx(48)));
                    Button plus = createSmallButton("＋", false, new QuantityStepTask(this, item, 1));
                    plus.setTextSize(16);
                    plus.setPadding(0, 0, 0, 0);
                    plus.setContentDescription("增加 " + item.title + " 的数量");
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
                        ? Math.round(cartItems.stream().mapToDouble(line -> line.amount * line.quantity).sum() * 100) / 100.0
                        : checkoutQuote.optDouble("subtotal");
                double total = PosHelper.calcPayableAmount(computeTotal(), discountRate, reductionAmount, targetAmount);
                footer.addView(buildKeyValueRow("商品金额", "¥" + formatMoney(rawSubtotal)));
                if (checkoutQuote != null) {
                    if (checkoutQuote.optDouble("campaignDiscount") > 0) {
                        footer.addView(buildKeyValueRow("活动优惠", "−¥" + formatMoney(checkoutQuote.optDouble("campaignDiscount"))));
                    }
                    if (currentMember != null) {
                        footer.addView(buildKeyValueRow("会员折扣", "−¥" + formatMoney(checkoutQuote.optDouble("memberDiscount"))));
                        footer.addView(buildKeyValueRow("优惠券抵扣", "−¥" + formatMoney(checkoutQuote.optDouble("couponDiscount"))));
                        PaymentSplit payment = splitPayment();
                        if (payment.balanceCents > 0) {
                            footer.addView(buildKeyValueRow("本单余额支付", "¥" + formatMoney(payment.balanceCents / 100.0)));
                        }
                        // The top-up amount is only mentioned when part of the bill is paid from
                        // balance. A pure non-balance payment shows neither this line nor the
                        // balance row.
                        if (payment.balanceCents > 0 && payment.extraCents > 0) {
                            footer.addView(createLabel("余额不足，另付 ¥" + formatMoney(payment.extraCents / 100.0) + "；不享受仅限全额余额支付的会员折扣", 12, COLOR_MUTED, false));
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
                double manualDiscount = Math.round(Math.max(0, computeTotal() - total) * 100) / 100.0;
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
                    PaymentSplit payment = splitPayment();
                    if (payment.balanceCents > 0) {
                        totalText.addView(createLabel("余额 ¥" + formatMoney(payment.balanceCents / 100.0)
                                        + (payment.extraCents > 0 ? " + 补付 ¥" + formatMoney(payment.extraCents / 100.0) : " 支付"),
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

                int restoredPricingScroll = itemLimit;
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
                        tabContent.addView(createButtonLabel("今日暂无已启用活动"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(160)));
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
                        tabContent.addView(createButtonLabel("今日暂无到店活动"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(160)));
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
}
