/*
 * Exercises MainActivity's orders tab and the OrderCache rules against a local order server,
 * started fresh for every test from a seed file or from an edited copy of it. freshStandIn and
 * restoreStandIn bracket each test: they swap the server reference and the pos.baseUrl property in
 * and back, and clear the static printer manager and resident service, so no state leaks between
 * tests. UI tests find views by their exact visible text, click the nth match or its nearest
 * clickable ancestor, and let the looper run until asynchronous replies land. Rule tests call
 * OrderCache.applySync and OrderSyncCallback directly. Refunds and delivery plans are confirmed by
 * reading the server's store back.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pos.JsonCallback;
import app.pos.OrderCache;
import app.pos.OrderRecord;
import app.pos.OrderSyncCallback;
import app.pos.PosPeripheralManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothStandIns;
import standin.StandInServer;

/**
 * The orders tab (订单): feed, history, detail, refund, reprint, delivery plan and the overdue-delivery alert,
 * through MainActivity against the stand-ins. Each test gets a fresh stand-in (refunds and plans change it).
 * The order cards come from the app's own feed and search requests (the stand-in serves each row's id also under
 * the key "" that PosHelper.parseOrders reads); the delivery inbox comes from the resident service's alert sync.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {
    /**
     * The server PosHost pointed at before this test, put back in restoreStandIn.
     */
    private StandInServer saved;
    /**
     * The server this test runs against; standIn replaces it when a test needs another seed.
     */
    private StandInServer fresh;

    @Before
    public void freshStandIn() throws Exception {
        // Saving has to happen before standIn, which overwrites PosHost.server.
        saved = PosHost.server;
        standIn(Path.of("stubs/seed.json"));
        // The printer manager is a process-wide singleton; under Robolectric each test has a new Application.
        PosPeripheralManager.instance = null;
    }

    @After
    public void restoreStandIn() {
        // The service's instance and ResidentMode.status are static: leave no running service to the next test.
        if (PosResidentService.instance != null) PosResidentService.instance.onDestroy();
        // pos.baseUrl is pointed back only when a saved server exists.
        fresh.stop();
        PosHost.server = saved;
        if (saved != null) System.setProperty("pos.baseUrl", saved.baseUrl());
    }

    private void standIn(Path seed) {
        // Stopping the previous server first means a test that reseeds leaves only one running;
        // the new one's base URL goes to both PosHost.server and the pos.baseUrl property, so the
        // host helpers and anything reading that property reach the same server.
        if (fresh != null) fresh.stop();
        fresh = StandInServer.start(0, seed);
        PosHost.server = fresh;
        System.setProperty("pos.baseUrl", fresh.baseUrl());
    }

    @Test
    public void feedShowsCardsAndKeepsThemOnAnUnchangedSync() throws Exception {
        PosHost host = ordersTab();
        // Joining the texts with newlines lets one contains check pin two labels that sit next to
        // each other: the o3 pickup line directly above its delivery status, and each amount above
        // its status.
        String screen = String.join("\n", host.texts());
        assertTrue(screen, screen.contains(pickup("o3") + "\n待安排配送 · 配送"));
        assertTrue(screen, screen.contains("¥39.00\n待配送"));
        assertTrue(screen, screen.contains("¥22.00\n部分退款"));
        // The revision is sampled before syncing; the sync raises it by exactly one even when the
        // answer is unchanged, and the five cached orders and their cards stay.
        long revision = host.activity.orderCache.revision;
        host.click("同步近期");
        // The cursor of the page goes back to the stand-in, which answers "unchanged": the cards stay.
        assertTrue(host.waitFor(() -> host.activity.orderCache.revision == revision + 1));
        assertEquals(5, host.activity.orderCache.orders.size());
        assertTrue(host.texts().contains("¥12.60\n已完成"));
    }

    @Test
    public void historySearchRefusesRangesOverAYearAndPagesThroughTheResults() throws Exception {
        // 51 orders of two weeks ago beside the seed's five: the search answers in pages of 50.
        StringBuilder orders = new StringBuilder("\"orders\": [");
        for (int i = 0; i < 51; i++) {
            // Each turn adds one order object ending in a comma, so once the text replaces the
            // opening of the seed's array, the seed's own first order follows the 51st.
            orders.append("{\"id\": \"h").append(i).append("\", \"minutesAgo\": 20000, \"channel\": \"pos\", \"sourcePlatform\": \"pos\", ")
                    .append("\"mode\": \"pickup\", \"payMethod\": \"cash\", \"items\": [{\"skuId\": \"k5\", \"quantity\": 1}]},");
        }
        Path seed = Path.of("target/orders-history-seed.json");
        // The edited seed is written under target/ and the server restarted from it, giving 56
        // orders in all.
        Files.writeString(seed, Files.readString(Path.of("stubs/seed.json")).replace("\"orders\": [", orders));
        standIn(seed);
        PosHost host = ordersTab();
        // Today is taken in Asia/Shanghai, the zone this file uses for the shop's dates.
        String today = LocalDate.now(SHANGHAI).toString();
        host.click("查历史订单");
        // Trace: today minus 365 through today counts 366 days inclusive, one over the limit, so
        // the query is refused with a toast and the dialog stays open.
        host.type("开始日期 yyyy-MM-dd", LocalDate.now(SHANGHAI).minusDays(365).toString()).type("结束日期 yyyy-MM-dd", today);
        host.click("查询");
        assertEquals("请输入有效日期，单次范围最多 365 天", ShadowToast.getTextOfLatestToast());
        assertTrue(host.topTexts().contains("历史订单 · 单次范围最多 365 天"));
        // Moving the start one day later gives exactly 365 inclusive days, which is accepted.
        host.type("开始日期 yyyy-MM-dd", LocalDate.now(SHANGHAI).minusDays(364).toString()).click("查询");
        assertTrue(host.waitFor(() -> host.texts().contains("历史查询结果；点击同步近期可恢复自动刷新。")));
        assertTrue(host.texts().toString(), host.texts().contains(pickup("o3") + "\n待安排配送 · 配送"));
        // The first page holds 50 cards; the next page brings the remaining 6 (51 + 5 = 56), after
        // which the next-page button is gone.
        assertEquals(50, cards(host));
        host.click("读取下一页历史摘要");
        assertTrue(host.waitFor(() -> cards(host) == 56));
        assertNull(host.find("读取下一页历史摘要"));
        // Syncing recent leaves history mode and returns to the recent feed.
        host.click("同步近期");
        assertTrue(host.waitFor(() -> host.texts().toString().contains("最新 200 笔以内")));
        assertFalse(host.activity.showingHistory);
    }

    @Test
    public void detailExpandsAndCollapses() throws Exception {
        PosHost host = ordersTab();
        // clickNth counts matches from zero in the top window, so 3 is the fourth card's expand
        // button, on the order with ¥8.00 already refunded.
        clickNth(host, "展开", 3);
        assertTrue(host.waitFor(() -> host.texts().contains("收起") && host.texts().toString().contains("已退：¥8.00")));
        assertTrue(host.texts().toString(), host.texts().toString().contains("矿泉水 · 550ml     ¥3.00 × 2"));
        // Index 1 is the second visible collapse label.
        clickNth(host, "收起", 1);
        assertFalse(host.texts().toString().contains("已退：¥8.00"));
    }

    @Test
    public void partialRefundIsPreviewedAndSubmitted() throws Exception {
        PosHost host = ordersTab();
        // Index 2 is the third card's partial-refund button, and index 1 of + is the second +
        // button in the refund dialog.
        clickNth(host, "部分退款", 2);
        assertTrue(host.topTexts().contains("退款"));
        clickNth(host, "+", 1);
        preview(host);
        assertTrue(host.topTexts().toString(), host.topTexts().contains("-¥8.00"));
        host.click("确定");
        assertTrue(host.waitFor(() -> "退款已处理，库存和会员资产按结果恢复".equals(ShadowToast.getTextOfLatestToast())));
        // The server store is checked directly: o1 is partly refunded and k5 shows one unit
        // refunded, held as a Long in the parsed record.
        Map<String, Object> o1 = order("o1");
        assertEquals("partial_refunded", o1.get("status"));
        assertEquals(1L, ((Map<?, ?>) o1.get("refundedQuantities")).get("k5"));
    }

    @Test
    public void reprintSendsTheOrderToThePrinter() throws Exception {
        PosHost host = ordersTab();
        // Bluetooth permissions are granted and a printer with this name and address is installed;
        // the preferences record the same address and name under printer and printer_name.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothStandIns.Printer printer = BluetoothStandIns.installPrinter(host.activity, "AY-D58-01", "00:11:22:33:44:55");
        host.activity.getSharedPreferences("pos_peripherals", 0).edit()
                .putString("printer", "00:11:22:33:44:55").putString("printer_name", "AY-D58-01").commit();
        // Expanding the second card shows its reprint button.
        clickNth(host, "展开", 1);
        host.click("重打小票");
        // Printing runs on its own threads and posts back to the main looper, which waitFor keeps running.
        String orderNo = seeded("o2", "orderNo");
        assertTrue(host.waitFor(() -> printer.lines().stream().anyMatch(line -> line.contains(orderNo))));
        // The item's spec (热) prints beside the quantity, the product name below it.
        String receipt = String.join("\n", printer.lines());
        // (?s) lets .* cross lines; the pattern wants a line of 1, spaces and 热, then a line
        // indented with 美式咖啡, each allowing trailing spaces.
        assertTrue(receipt, receipt.matches("(?s).*\n1 +热 *\n +美式咖啡 *\n.*"));
    }

    @Test
    public void deliveryPlanIsViewedAndArranged() throws Exception {
        PosHost host = ordersTab();
        host.click("查看配送安排");
        // The plan dialog lists o3 by its pickup line and offers a 50-minute lead.
        assertTrue(host.topTexts().toString(), host.topTexts().containsAll(Arrays.asList("配送安排", pickup("o3"), "提前 50 分钟")));
        host.click("关闭");
        // The resident service's alert sync brings the delivery inbox.
        assertTrue(host.waitFor(() -> host.texts().contains("● 配送单待安排 · 1 单，请选择派单时间或商家自配送")));
        host.click("安排配送");
        assertTrue(host.topTexts().contains("配送订单 · 请选择安排"));
        host.click("提前 50 分钟");
        assertTrue(host.topTexts().contains("确认配送安排"));
        host.click("确认安排");
        assertTrue(host.waitFor(() -> host.texts().contains("● 已安排预约配送 · 1 单，将按所选时间下发")));
        // After confirmation the server's dispatch record is read back: scheduled mode with a
        // 50-minute lead.
        Map<?, ?> plan = (Map<?, ?>) order("o3").get("deliveryDispatch");
        assertEquals("scheduled", plan.get("planMode"));
        assertEquals(50L, plan.get("leadMinutes"));
        // The toast gives the dispatch time in the shop's zone; the reloaded card shows the planned state.
        String at = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Shanghai")).format(Instant.parse((String) plan.get("dispatchAt")));
        assertEquals("已预约 " + at + " 呼叫配送", ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> host.texts().stream().anyMatch(t -> t.contains("已安排定时派单 · 配送"))));
    }

    @Test
    public void overdueDeliveryAlertsWithSoundAndDialogAtMostOnceAMinute() throws Exception {
        Path seed = Path.of("target/orders-overdue-seed.json");
        // Changing the response due time from 30 to -5 minutes makes the seeded delivery already
        // overdue when the server starts.
        Files.writeString(seed, Files.readString(Path.of("stubs/seed.json")).replace("\"responseDueInMinutes\": 30", "\"responseDueInMinutes\": -5"));
        standIn(seed);
        PosHost host = PosHost.loggedIn("1234");
        assertTrue(host.waitFor(() -> host.texts().contains("● 配送强提醒 · 1 单超时未安排或派单异常，请立即处理")));
        // The strong alert starts the sound player and opens the arrangement dialog at once.
        assertTrue(host.activity.alertSoundPlayer.active);
        assertTrue(host.topTexts().containsAll(Arrays.asList("配送订单 · 请选择安排", "● 已超过 10 分钟未安排，请立即选择")));
        ShadowDialog.getLatestDialog().dismiss();
        // The banner ticker re-checks every 15 s; the strong alert comes back only after a minute.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        host.settle();
        // Trace: 45 s after dismissal is under a minute, so the dialog stays closed; 30 s more
        // make 75 s, past the minute, and the next tick reopens it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.topTexts().contains("配送订单 · 请选择安排"));
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void feedCursorModesAreCheckedBeforeAnythingChanges() {
        OrderCache cache = new OrderCache();
        String day = "2026-12-16", now = "2026-12-16T09:00:00Z";
        // applySync takes a revision, cache key, date range, mode, the cursor it continues from,
        // the cursor it moves to, rows, removed ids and the current time; a full sync starts from
        // an empty cursor.
        cache.applySync(0, "k", day, day, "full", "", "of.1", rows(summary("a", "2026-12-16T02:00:00Z")), ids(), now);
        // The delta continues of.1 to of.2, adds b and removes a, leaving only b.
        cache.applySync(1, "k", day, day, "delta", "of.1", "of.2", rows(summary("b", "2026-12-16T03:00:00Z")), ids("a"), now);
        assertEquals(Arrays.asList("b"), new ArrayList<>(cache.orders.keySet()));
        // An unchanged answer keeps of.2 and carries no rows.
        cache.applySync(2, "k", day, day, "unchanged", "of.2", "of.2", rows(), ids(), now);
        // unchanged carrying a row, a delta that does not advance or does not continue the held cursor,
        // a row whose business date is not placedAt's Shanghai date (17:00Z is the next day there), an old revision
        assertThrows(IllegalArgumentException.class, () -> cache.applySync(3, "k", day, day, "unchanged", "of.2", "of.2", rows(summary("c", "2026-12-16T04:00:00Z")), ids(), now));
        assertThrows(IllegalStateException.class, () -> cache.applySync(3, "k", day, day, "delta", "of.2", "of.2", rows(), ids(), now));
        assertThrows(IllegalStateException.class, () -> cache.applySync(3, "k", day, day, "delta", "of.1", "of.3", rows(), ids(), now));
        assertThrows(IllegalArgumentException.class, () -> cache.applySync(3, "k", day, day, "full", "", "of.4", rows(summary("d", "2026-12-16T17:00:00Z")), ids(), now));
        // Revision 2 is already applied, so repeating it is refused as old.
        assertThrows(IllegalStateException.class, () -> cache.applySync(2, "k", day, day, "full", "", "of.4", rows(), ids(), now));
        // Three accepted calls leave revision 3 and token of.2; none of the refused calls changed
        // either value.
        assertEquals(3, cache.revision);
        assertEquals("of.2", cache.syncToken);
    }

    @Test
    public void aFeedPageForAnotherRangeIsRefusedAndResyncReloads() throws Exception {
        PosHost host = ordersTab();
        MainActivity a = host.activity;
        // The page claims a start date of 2026-01-01 while the callback is built with the
        // activity's own feed range, so the range check fails.
        JSONObject page = new JSONObject().put("merchantId", "m1").put("protocolVersion", 1).put("startDate", "2026-01-01")
                .put("endDate", a.feedEndDate).put("limit", 200).put("mode", "full").put("cursor", "of.1").put("rows", new JSONArray());
        // The callback gets the current feed sequence, cache key, range and revision, so only the
        // range mismatch can reject the page.
        new OrderSyncCallback(a, a.feedSeq, a.buildCacheKey(), a.feedStartDate, a.feedEndDate, a.orderCache.revision, "", false).onResult(page);
        host.settle();
        assertTrue(host.texts().containsAll(Arrays.asList("订单摘要范围不一致", "重新同步")));
        // A refused page empties the cached orders.
        assertTrue(a.orderCache.orders.isEmpty());
        long seq = a.feedSeq;
        host.click("重新同步");
        // Resyncing issues a new feed request, raising feedSeq by one.
        assertEquals(seq + 1, a.feedSeq);
    }

    @Test
    public void statusSourceAndSearchFilterTheCards() throws Exception {
        PosHost host = ordersTab();
        host.click("状态：全部");
        choose(host, "已完成");
        assertTrue(host.texts().contains("状态：已完成"));
        // Three of the five seeded orders are completed.
        assertEquals(3, cards(host));
        choose(host, "状态：已完成", "全部");
        // The search box filters the synced summaries: o2 matches one card, and clearing the box
        // brings all the cards back.
        host.type("在已同步摘要中查找订单号、流水号", "o2");
        assertEquals(1, cards(host));
        assertTrue(host.texts().toString().contains(seeded("o2", "orderNo")));
        host.type("在已同步摘要中查找订单号、流水号", "");
        host.click("来源：全部");
        // Source labels come from PosHelper.resolvePlatform, whose titles are empty: pick by value.
        List<String> sources = new ArrayList<>(Arrays.asList("all"));
        // The list rebuilds the dialog's order, all first and then each source platform as first
        // seen in the snapshot, so indexOf gives the row to click.
        for (Object o : host.activity.orderCache.snapshot().items) {
            OrderRecord r = (OrderRecord) o;
            if (!sources.contains(r.sourcePlatform)) sources.add(r.sourcePlatform);
        }
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(sources.indexOf("meituan"));
        host.settle();
        // Only o4 comes from meituan.
        assertEquals(1, cards(host));
        assertTrue(host.texts().toString().contains(seeded("o4", "orderNo")));
    }

    @Test
    public void refundChecksRefuseBadHistoryNeedAReasonAndAFreshAmount() throws Exception {
        PosHost host = ordersTab();
        // The history claims 2 units of k5 refunded on an order that sold 1, so startRefund
        // refuses it before any dialog opens.
        JSONObject bad = new JSONObject().put("id", "o1").put("items", new JSONArray().put(new JSONObject().put("skuId", "k5").put("quantity", 1)))
                .put("refundedQuantities", new JSONObject().put("k5", 2));
        host.activity.startRefund(bad, false);
        assertEquals("订单退款资料无效，请刷新订单后重试", ShadowToast.getTextOfLatestToast());

        clickNth(host, "部分退款", 2);
        clickNth(host, "+", 1);
        preview(host);
        // Choosing 其他 requires a typed reason, so 确定 stays disabled until text is entered.
        host.click("其他");
        assertFalse(host.find("确定").isEnabled());
        host.type("请填写退款原因（最多 100 字）", "顾客要求");
        assertTrue(host.find("确定").isEnabled());
        // Another till refunds the same order meanwhile: the quoted amount is stale and the server refuses it.
        JSONObject body = new JSONObject().put("type", "partial").put("items", new JSONArray().put(new JSONObject().put("skuId", "k1").put("quantity", 1)));
        // Behind the open dialog, the test previews and refunds one k1 directly through the app's
        // API client, sending the quoted amount and quantity snapshot, which changes o1 on the
        // server.
        JSONObject quote = call(host, "/api/pos/orders/o1/refund-preview", body);
        call(host, "/api/pos/orders/o1/refund", body.put("reason", "点错了").put("expectedAmountCents", quote.getLong("amountCents"))
                .put("quantitySnapshot", quote.getString("quantitySnapshot")));
        // The dialog's own quote is now stale; the server refuses it, and the dialog asks for a
        // new quote and disables 确定 again.
        host.click("确定");
        assertTrue(host.waitFor(() -> host.topTexts().contains("订单退款状态已变化，请重新核算")));
        assertFalse(host.find("确定").isEnabled());
    }

    // ---- helpers ----

    /** A field of a seeded order: the stand-in numbers orders by the shop's day they were placed, minutes before it started. */
    static String seeded(String id, String key) throws Exception {
        // Throws NoSuchElementException when no seeded order has this id; the value comes back
        // through toString whatever its type.
        return PosHost.server().store().orders().stream().filter(order -> id.equals(order.get("id"))).findFirst().orElseThrow().get(key).toString();
    }

    static String pickup(String id) throws Exception {
        // Rebuilds the pickup line the cards show: the daily order number, then the order number.
        return "取餐码 " + seeded(id, "dailyOrderNo") + " · " + seeded(id, "orderNo");
    }

    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");

    /** Logs in and opens 订单, whose feed request brings the cards. */
    private static PosHost ordersTab() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("订单");
        // The seed holds five orders, so the tab is ready once five expand buttons show.
        assertTrue(host.waitFor(() -> cards(host) == 5));
        return host;
    }

    private static JSONObject get(PosHost host, String path) throws Exception {
        return request(host, "GET", path, null);
    }

    private static JSONObject call(PosHost host, String path, JSONObject body) throws Exception {
        // The body is copied through its JSON text, so the request keeps the values of this moment
        // even though the refund test later adds fields to the same object.
        return request(host, "POST", path, new JSONObject(body.toString()));
    }

    private static JSONObject request(PosHost host, String method, String path, JSONObject body) throws Exception {
        // onResult stores the JSON and onError stores "code message"; anything but a JSON object
        // fails with the path, so callers see only successful replies.
        AtomicReference<Object> reply = new AtomicReference<>();
        host.activity.apiClient.request(method, path, body, new JsonCallback() {
            @Override public void onResult(JSONObject json) { reply.set(json); }
            @Override public void onError(String message, int code) { reply.set(code + " " + message); }
        });
        assertTrue(host.waitFor(() -> reply.get() != null));
        if (!(reply.get() instanceof JSONObject)) throw new AssertionError(path + ": " + reply.get());
        return (JSONObject) reply.get();
    }

    /** Lets the refund dialog's debounced preview go out and come back. */
    private static void preview(PosHost host) throws Exception {
        // 200 ms lets the debounced preview request go out; the reply is taken to have landed once
        // 确定 is enabled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(host.waitFor(() -> host.find("确定").isEnabled()));
    }

    private static Map<String, Object> order(String id) throws Exception {
        // Reads the live store record, so changes the app made through the server show up.
        for (Map<String, Object> o : PosHost.server().store().orders()) if (id.equals(o.get("id"))) return o;
        throw new AssertionError("no order " + id);
    }

    private static void clickNth(PosHost host, String text, int n) throws Exception {
        List<View> found = new ArrayList<>();
        // Matches come from the top window only, in depth-first order, counted from zero; an index
        // past the end throws.
        all(host.top(), text, found);
        View view = found.get(n);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        host.settle();
    }

    private static void all(View view, String text, List<View> out) {
        // Invisible and gone views are skipped with their whole subtrees, so hidden content never
        // counts.
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals needs the whole text to match, so a longer label that contains the text is
        // not picked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    private static int cards(PosHost host) {
        List<View> found = new ArrayList<>();
        // Counts expand buttons in the activity window as order cards, ignoring any dialog on top.
        all(host.activity.getWindow().getDecorView(), "展开", found);
        return found.size();
    }

    /** Picks the item showing the label in the list dialog on top (list rows take no click by text). */
    private static void choose(PosHost host, String label) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Adapter items are compared by their string form; an absent label fails the test
            // instead of clicking nothing.
            if (label.contentEquals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void choose(PosHost host, String button, String label) throws Exception {
        host.click(button);
        choose(host, label);
    }

    private static OrderRecord summary(String id, String placedAt) {
        // Every summary has business date 2026-12-16, so the row's placedAt must fall on that
        // Shanghai date to pass applySync.
        return new OrderRecord(id, "P" + id, "001", placedAt, "2026-12-16", "pos", "pos", "pickup", "completed", 100L, 0L, "");
    }

    private static ArrayList<OrderRecord> rows(OrderRecord... rows) {
        // Returns a new mutable list, since applySync takes an ArrayList.
        return new ArrayList<>(Arrays.asList(rows));
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }
}
