/*
 * Runs the report screens end to end through PosHost: replenishment, product analysis, the daily
 * report and attendance, then checks the range and permission rules and the report builders
 * directly. The UI tests log in with a PIN, click labelled buttons and compare visible texts with
 * totals recomputed from the server's order store by sum, read with card, with dialog entries
 * picked by choose. The last three tests build ReportRange objects from helper-made products, SKUs
 * and daily rows, then inspect buildReport's JSON and PosHelper's replenishment snapshot. All
 * expected totals are formatted the same way the cards show them.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import app.pos.OverlayWindow;
import app.pos.ProductInfo;
import app.pos.ReportRange;
import app.pos.SaleLine;
import app.pos.SummaryData;
import app.pos.data.PosHelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 补货 (replenishment), 分析 (product sales analysis), 日结 (daily report), 打卡 (attendance). */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    /**
     * Taken as the Shanghai calendar date so it matches the "上海日期" header the report shows and the
     * businessDate values of the orders.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai"));

    /** Sums a field (yuan) of the stand-in's orders whose business date lies in the range, optionally only those paid with a method. */
    static String sum(String field, LocalDate from, String method) throws Exception {
        // Summed as double in yuan; the two-decimal format at the end absorbs any floating-point
        // drift.
        double total = 0;
        for (Map<String, Object> order : PosHost.server().store().orders()) {
            LocalDate day = LocalDate.parse((String) order.get("businessDate"));
            // A null method means no payment filter. Otherwise an order counts if any one of its
            // payments used that method, and then its whole field value is added, not just that
            // payment's share.
            boolean paidWith = method == null || ((List<?>) order.get("payments")).stream().anyMatch(p -> method.equals(((Map<?, ?>) p).get("method")));
            // Both ends are inclusive: with from = TODAY.minusDays(6) the loop covers seven
            // business dates.
            if (!day.isBefore(from) && !day.isAfter(TODAY) && paidWith) total += ((Number) order.get(field)).doubleValue();
        }
        // Gives the same text as a card, e.g. a total of 12.5 becomes "¥12.50".
        return String.format(Locale.CHINA, "¥%.2f", total);
    }

    /** The value under a summary card's title. */
    static String card(PosHost host, String title) {
        List<String> texts = host.texts();
        // Relies on a card's value being the text that directly follows its title in host.texts().
        // If the title is absent, indexOf gives -1 and this returns the first text instead of
        // failing.
        return texts.get(texts.indexOf(title) + 1);
    }

    static void choose(PosHost host, String item) throws Exception {
        // The latest dialog must be an AlertDialog with a list. Every entry whose text equals item
        // is clicked, and settle lets the resulting reload finish.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) list.performItemClick(null, i, i);
        }
        host.settle();
    }

    @Test
    public void replenishmentAdviceWaitsForSyncedInventory() throws Exception {
        // PIN "1234" is the login that can open the reports; "5678" below has no report
        // permission.
        PosHost host = PosHost.loggedIn("1234").click("库存");
        app.pos.ProductRow2 water = InventoryJobsTest.row(host, "k7");
        // A non-numeric count leaves the inventory unsynced, so replenishment is refused with a
        // toast and the tab stays on inventory.
        InventoryJobsTest.enter(host, water, "x");
        host.click("补货");
        assertEquals("请先完成库存同步，再生成补货建议。", ShadowToast.getTextOfLatestToast());
        assertEquals("inventory", host.activity.activeTab);

        // Entering the server's own stock for k7 brings the count in line, so the next click is
        // allowed to fetch the feed.
        InventoryJobsTest.enter(host, water, String.valueOf(PosHost.server().store().stock("k7")));
        host.click("补货");
        // The feed comes back and goes through the app's own checks: its products pass (their ids are
        // also served under the key "" the app reads), its sales rows are refused (README, known limits).
        assertTrue(host.waitFor(() -> host.texts().contains("商品销售明细无效")));
        assertTrue(host.texts().contains("重新同步"));
    }

    @Test
    public void productAnalysisRequestsTheChosenWindow() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("分析");
        // As above, the synced feed stops at the sales rows.
        assertTrue(host.waitFor(() -> host.texts().contains("商品销售明细无效")));
        // Switching the window must both set analysisDays to 7 and refetch, which ends in the same
        // rejection of the sales rows.
        host.click("查看近 7 天");
        assertEquals(7, host.activity.analysisDays);
        assertTrue(host.waitFor(() -> host.texts().contains("商品销售明细无效")));
    }

    @Test
    public void dailyReportFromTheStandInsOrders() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("日结");
        // The default range is today only, shown as "from 至 to · 上海日期".
        assertTrue(host.texts().contains(TODAY + " 至 " + TODAY + " · 上海日期"));
        assertEquals(sum("finalPayable", TODAY, null), card(host, "实收金额"));

        host.click("近 7 天");
        // minusDays(6), not 7, because the seven-day window includes today.
        LocalDate from = TODAY.minusDays(6);
        assertTrue(host.texts().contains(from + " 至 " + TODAY + " · 上海日期"));
        assertEquals(sum("finalPayable", from, null), card(host, "实收金额"));
        assertEquals(sum("refundAmount", from, null), card(host, "退款金额"));
        // Takes the first stored order as the newest; its number must appear somewhere in the
        // listed orders.
        String newest = (String) PosHost.server().store().orders().get(0).get("orderNo");
        assertTrue(host.texts().stream().anyMatch(t -> t.contains(newest)));

        host.click("支付：全部");
        // Picking cash narrows the received total to orders with a cash payment. The sync below
        // must keep the filter and give the same total.
        choose(host, "现金");
        assertTrue(host.texts().contains("支付：现金"));
        assertEquals(sum("finalPayable", from, "cash"), card(host, "实收金额"));
        host.click("同步最新数据");
        assertTrue(host.texts().contains("支付：现金"));
        assertEquals(sum("finalPayable", from, "cash"), card(host, "实收金额"));
    }

    @Test
    public void attendanceClockIn() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("打卡").click("立即打卡");
        assertTrue(host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("打卡成功 · ")));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("打卡成功 · " + TODAY + " \\d\\d:\\d\\d"));
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void reportRangeAtMost31Days() throws Exception {
        // 31 days back to today spans 32 dates, one over the limit, so the range is refused with a
        // toast.
        PosHost host = PosHost.loggedIn("1234").click("日结").click("日期范围");
        host.type("开始日期 yyyy-MM-dd", TODAY.minusDays(31).toString()).type("结束日期 yyyy-MM-dd", TODAY.toString()).click("同步");
        assertEquals("请输入有效日期，结束不得早于开始，最多 31 天", ShadowToast.getTextOfLatestToast());
        // Only the start is retyped; the end field keeps TODAY, so this range spans exactly 31
        // dates and is accepted.
        host.type("开始日期 yyyy-MM-dd", TODAY.minusDays(30).toString()).click("同步");
        assertTrue(host.texts().contains(TODAY.minusDays(30) + " 至 " + TODAY + " · 上海日期"));
        assertEquals(sum("finalPayable", TODAY.minusDays(30), null), card(host, "实收金额"));
    }

    @Test
    public void cashierHasNoReportPermission() throws Exception {
        PosHost cashier = PosHost.loggedIn("5678").click("日结");
        assertTrue(cashier.texts().contains("当前设备没有报表权限，请在商家后台核对"));
        assertTrue(cashier.texts().contains("重试当前日期"));
    }

    @Test
    public void analysisRanksByNetSalesWithStockCover() {
        // Two products with one SKU each: k1 with 30 in stock, k7 with 100.
        List<Object> products = new ArrayList<>(Arrays.asList(
                product("p1", "珍珠奶茶", sku("k1", "中杯", 30)), product("p5", "矿泉水", sku("k7", "550ml", 100))));
        // Rows are (sku, day, sold, refunded, gross, net cents). In the 03-09..03-10 window, k1
        // nets 1200 + 4800 = 6000 on (3 − 1) + 4 = 6 units, and k7 nets 3000. k9 nets 1000 and
        // belongs to no product.
        List<Object> rows = new ArrayList<>(Arrays.asList(
                row("k1", "2026-03-09", 3, 1, 3600, 1200), row("k7", "2026-03-10", 10, 0, 3000, 3000),
                row("k1", "2026-03-10", 4, 0, 4800, 4800), row("k9", "2026-03-10", 2, 0, 1000, 1000),
                row("k7", "2026-03-01", 50, 0, 15000, 15000)));
        // The range holds data from 03-01, but buildReport below is asked only for 03-09..03-10,
        // which drops the 03-01 k7 row.
        ReportRange range = new ReportRange("scope", "2026-03-01", "2026-03-10", "analysis", "ss.1", "2026-03-10T08:00:00Z", products, rows);
        JSONObject report = new JSONObject(range.buildReport("2026-03-09", "2026-03-10").toJson());

        JSONArray metrics = report.optJSONArray("metrics");
        assertEquals("k1", metrics.optJSONObject(0).optString("skuId"));   // 6000 cents net
        assertEquals("k7", metrics.optJSONObject(1).optString("skuId"));   // 3000 (the 03-01 row is outside the window)
        // k9 has no product, ranks third with 1000 cents and is labelled "历史规格".
        assertEquals("历史规格", metrics.optJSONObject(2).optString("productName"));
        JSONObject tea = metrics.optJSONObject(0);
        assertEquals(6.0, tea.optDouble("netQuantity"), 1e-9);
        assertEquals(30.0, tea.optDouble("currentStock"), 1e-9);
        assertEquals(10.0, tea.optDouble("daysCover"), 1e-9);                 // 30 / (6 per 2 days)
        // 6000 + 3000 + 1000 = 10000 cents in the window.
        assertEquals(10000L, report.optLong("netCents"));
        // Only 03-10 rows: 4800 + 3000 + 1000 = 8800.
        assertEquals(8800L, report.optJSONObject("byDate").optLong("2026-03-10"));
    }

    @Test
    public void replenishmentStatusAndPackRoundedQuantity() {
        String today = "2026-03-28";
        List<Object> sales = new ArrayList<>();
        // One row per day from 03-01 to 03-28 inclusive, 2 units each, a steady 2 a day.
        for (LocalDate day = LocalDate.parse("2026-03-01"); !day.isAfter(LocalDate.parse(today)); day = day.plusDays(1)) {
            sales.add(row("k1", day.toString(), 2, 0, 2400, 2400));
        }
        // With zero stock the status is stockout, and the needed 10 units round up to 12, two
        // packs of 6.
        Map<?, ?> empty = advice(0, sales, today);
        assertEquals("stockout", empty.get("status"));
        assertEquals(12.0, ((Number) empty.get("recommendedQuantity")).doubleValue(), 1e-9);   // (1 + 3) × 2 + 2 safety → packs of 6

        // 1000 units at 2 a day lasts 500 days, so nothing is recommended.
        Map<?, ?> full = advice(1000, sales, today);
        assertEquals("overstock", full.get("status"));
        assertEquals(0.0, ((Number) full.get("recommendedQuantity")).doubleValue(), 1e-9);
    }

    static Map<?, ?> advice(double stock, List<Object> sales, String today) {
        // The 6.0 in the OverlayWindow is the multiple the recommendation rounds up to (12 = 2 × 6
        // above); the other SKUs leave it null.
        SaleLine line = new SaleLine("k1", "中杯", true, stock, 0, 0, today + "T01:00:00Z", new OverlayWindow("", null, null, null, null, 6.0, null));
        ReportRange range = new ReportRange("scope", "2026-03-01", today, "replenishment", "ss.1", today + "T02:00:00Z",
                Arrays.asList(product("p1", "珍珠奶茶", line)), sales);
        // The snapshot's target is a map whose "recommendations" list holds one entry per SKU; the
        // only SKU here is k1, so entry 0 is its advice.
        Map<?, ?> root = (Map<?, ?>) PosHelper.buildReplenishmentSnapshot(range, new LinkedHashMap(), today + "T02:00:00Z", today).target;
        return (Map<?, ?>) ((List<?>) root.get("recommendations")).get(0);
    }

    static SaleLine sku(String id, String name, double stock) {
        // A sellable SKU with the given stock and an empty timestamp.
        return new SaleLine(id, name, true, stock, 0, 0, "", new OverlayWindow("", null, null, null, null, null, null));
    }

    static ProductInfo product(String id, String name, SaleLine sku) {
        return new ProductInfo(id, name, "c1", "stock", true, new OverlayWindow("", null, null, null, null, null, null), new ArrayList<>(Arrays.asList(sku)));
    }

    static SummaryData row(String skuId, String day, double sold, double refunded, long grossCents, long netCents) {
        // The id is "sku@day". Net quantity is sold − refunded, and the eighth argument is gross −
        // net cents, e.g. 3600 gross and 1200 net give 2400.
        return new SummaryData(skuId + "@" + day, skuId, day, sold, refunded, sold - refunded, grossCents, grossCents - netCents, netCents);
    }
}
