package com.jalvalin.pos;

import app.pos.ActivityTimerTask;
import app.pos.ApiClient;
import app.pos.DailyBarChartView;
import app.pos.EncryptedPrefs;
import app.pos.FreshnessWindow;
import app.pos.MainAction;
import app.pos.MainActionRunner;
import app.pos.OrderRecord2;
import app.pos.OrderReportCache;
import app.pos.PosPeripheralManager;
import app.pos.ResidentMode;
import app.pos.ResidentStatus;
import app.pos.ReverseDateComparator;
import app.pos.SafeJsonObject;
import app.pos.UiStyle;

import app.pos.data.PosHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends Activity {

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
        ArrayList b = new ArrayList(); // 符合条件的明细订单列表
        LinkedHashMap c = new LinkedHashMap(); // 支付方式维度汇总 (key -> 累计金额)
        LinkedHashMap d = new LinkedHashMap(); // 每日营收维度汇总 (key -> 日期字符串, value -> 净收款)

        // 初始化日期区间状态：预先生成区间内每一天的记录（0初始），确保日历连续性
        if (!startDate.isEmpty()) {
            // Parsing throws DateTimeParseException unless both bounds are ISO dates. If startDate
            // is after endDate, no days are pre-filled and the range filter below matches nothing.
            LocalDate d0 = LocalDate.parse(startDate);
            LocalDate d1 = LocalDate.parse(endDate);
            while (!d0.isAfter(d1)) {
                d.put(d0.toString(), 0L);
                d0 = d0.plusDays(1);
            }
        }

        // 初始化基础聚合变量
        long totalPaid = 0L;       // 实收总额
        long totalRefunded = 0L;   // 退款总额
        long totalPlatformRate = 0L; // 优惠合计
        long totalDelivery = 0L;     // 配送收入合计
        long totalActivityDiscount = 0L; // 优惠活动折扣合计
        long totalMemberDiscount = 0L;   // 会员专属折扣合计
        long totalCouponDiscount = 0L;   // 优惠券抵扣合计
        long totalLaborDiscount = 0L;    // 人工手动改价折扣合计

        // The date filter compares strings, which only matches calendar order while both the
        // record dates and the bounds are zero-padded yyyy-MM-dd; a value like "2024-3-5" would
        // sort out of place. An order must pass the date range, the source filter and the payment
        // filter to be counted.
        for (OrderRecord2 dayRecord : (Collection<OrderRecord2>) store.orders.values()) {
            // 日期格式 YYYY-MM-DD，按字典序直接判定区间
            if (dayRecord.date.compareTo(startDate) >= 0 && dayRecord.date.compareTo(endDate) <= 0) {
                // 匹配指定的订单来源（all 代表不限制来源）
                if ("all".equals(platform) || dayRecord.source.equals(platform)) {
                    // 匹配指定的支付方式纳管条件
                    if ("all".equals(scope) || dayRecord.payments.containsKey(scope)) {
                        b.add(dayRecord);

                        // Per-order net feeds only the daily chart. For example, paid 1000 and
                        // refunded 300 adds 700 to that day.
                        long singleNet = dayRecord.paidAmount - dayRecord.refundAmount;

                        totalPaid += dayRecord.paidAmount;
                        totalRefunded += dayRecord.refundAmount;
                        totalPlatformRate += dayRecord.discountAmount;
                        totalDelivery += dayRecord.deliveryFee;
                        totalActivityDiscount += dayRecord.activityDiscount;
                        totalMemberDiscount += dayRecord.memberDiscount;
                        totalCouponDiscount += dayRecord.couponDiscount;
                        totalLaborDiscount += dayRecord.manualDiscount;

                        // 维度累计 1：按日归档聚合
                        d.put(dayRecord.date, (Long) d.getOrDefault(dayRecord.date, 0L) + singleNet);

                        // 维度累计 2：按支付方式累计原始收款（不扣退款）
                        for (Map.Entry<String, Long> entry : (Set<Map.Entry<String, Long>>) dayRecord.payments.entrySet()) {
                            String pType = entry.getKey();
                            long pAmount = entry.getValue();
                            // Channel totals are gross, with refunds not deducted, so their sum
                            // can exceed the net card. An order paid by two methods adds to both
                            // rows. With a payment filter set, the order's other methods are still
                            // summed, because filtering keeps whole orders.
                            c.put(pType, pAmount + (Long) c.getOrDefault(pType, 0L));
                        }
                    }
                }
            }
        }

        // Net equals paid minus refunded over the same filtered orders. It can be negative if
        // refunds exceed payments.
        long totalPaidAll = totalPaid - totalRefunded;
        // Sorting happens after aggregation, which does not depend on order. The recent list below
        // reads the first 12 entries of b in this sorted order.
        b.sort(new ReverseDateComparator());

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
        String platformText = "all".equals(this.reportSource) ? "全部" : PosHelper.resolvePlatform(this.reportSource, "").name;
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
        summaryRow.addView(createInfoCard("实收金额", "¥" + formatMoney(totalPaid), b.size() + " 笔订单"),
                new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f));
        LinearLayout refundCard = createInfoCard("退款金额", "¥" + formatMoney(totalRefunded), "整单与部分退款");
        LinearLayout.LayoutParams refundLp = new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f);
        setMarginsDp(refundLp, 10, 0, 0, 0);
        summaryRow.addView(refundCard, refundLp);
        LinearLayout netCard = createInfoCard("净收款", "¥" + formatMoney(totalPaidAll), "所选日期与筛选条件");
        LinearLayout.LayoutParams netLp = new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f);
        setMarginsDp(netLp, 10, 0, 0, 0);
        summaryRow.addView(netCard, netLp);
        // This card sums discountAmount, which is a separate field from the four itemised discount
        // rows in the channel card.
        LinearLayout discountCard = createInfoCard("优惠合计", "¥" + formatMoney(totalPlatformRate), "活动、会员、券、人工");
        LinearLayout.LayoutParams discountLp = new LinearLayout.LayoutParams(0, dpToPx(116), 1.0f);
        setMarginsDp(discountLp, 10, 0, 0, 0);
        summaryRow.addView(discountCard, discountLp);
        rootRoot.addView(summaryRow);

        // ---------- 模块 D：每日净收款柱状图 ----------
        LinearLayout chartCard = createColumn(0);
        chartCard.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(10));
        chartCard.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));

        chartCard.addView(createLabel("每日净收款 · 元", 17, COLOR_TEXT, true));

        DailyBarChartView myChart = new DailyBarChartView(this, d);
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

        for (Map.Entry<String, Long> settle : (Set<Map.Entry<String, Long>>) c.entrySet()) {
            String methodText = paymentMethodLabel(settle.getKey());
            String amountStr = "¥" + formatMoney(settle.getValue());
            channelSettleCard.addView(buildKeyValueRow(methodText, amountStr));
        }
        channelSettleCard.addView(buildKeyValueRow("活动优惠", "¥" + formatMoney(totalActivityDiscount)));
        channelSettleCard.addView(buildKeyValueRow("会员优惠", "¥" + formatMoney(totalMemberDiscount)));
        channelSettleCard.addView(buildKeyValueRow("优惠券", "¥" + formatMoney(totalCouponDiscount)));
        channelSettleCard.addView(buildKeyValueRow("人工减价", "¥" + formatMoney(totalLaborDiscount)));
        channelSettleCard.addView(buildKeyValueRow("配送收入", "¥" + formatMoney(totalDelivery)));

        // Width 0 with weight 1, against the right column's weight 2, gives this column one third
        // of the row.
        bottomSplit.addView(channelSettleCard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // 右侧：账目流水最新 12 笔
        LinearLayout recentLogsCol = createColumn(0);
        recentLogsCol.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18));
        recentLogsCol.setBackground(createBadgeDrawable(Color.WHITE, 18, 1, COLOR_DIVIDER));
        recentLogsCol.addView(createLabel("销售流水 · 最近 12 笔", 18, COLOR_TEXT, true));

        // The cap is 12 rows. Fewer rows are shown when b holds fewer orders.
        for (int k = 0, maxShow = Math.min(b.size(), 12); k < maxShow; k++) {
            OrderRecord2 rec2 = (OrderRecord2) b.get(k);
            // substring(5) drops the "yyyy-" prefix and assumes that format. A date shorter than 5
            // characters throws StringIndexOutOfBoundsException.
            String longId = rec2.date.substring(5) + " " + rec2.orderNo; // 去掉年份，只保留月-日
            String platformTag = PosHelper.resolvePlatform(rec2.source, "").name;

            StringBuilder extraInfo = new StringBuilder("¥").append(formatMoney(rec2.paidAmount));
            if (rec2.refundAmount > 0) {
                extraInfo.append("  退 ¥").append(formatMoney(rec2.refundAmount)); // 有退款时追加退款金额
            }

            recentLogsCol.addView(buildKeyValueRow(longId + " · " + platformTag, extraInfo.toString()));
        }

        // The loop above adds nothing for an empty list, so this placeholder is the only content
        // under the heading.
        if (b.isEmpty()) {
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
                + " · 待打印 " + rs.pendingPrintCount + " 张 · 需核对 " + rs.needsCheckCount + " 张\n"
                + rs.message);
    }

    public final boolean hasPendingWork() {
        // True if any one of these is set; false only when every flag and object is clear and
        // lastScanMode is not "payment".
        return paymentPending || discountEnabled || pendingPaymentIntent != null || paymentParams != null || "payment".equals(lastScanMode);
    }
}
