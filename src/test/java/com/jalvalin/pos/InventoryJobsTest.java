/*
 * Robolectric tests that drive the 库存 tab through PosHost: shelf filtering and debounced search,
 * stock edits that fail offline and succeed on retry, production dates attached to the next
 * increase, expiry groups and refresh, and backfilling dates of undated stock. Before each test
 * the class swaps in a server of its own through PosHost.server and the pos.baseUrl property, then
 * restores the shared one. Helpers wait for rows to bind, commit edits by moving focus, run
 * delayed posts, pick dates and cut the network by replacing the default HTTPS socket factory. The
 * last tests check stock parsing and batch badge rules directly.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.pos.FieldRegistry;
import app.pos.ItemSpec;
import app.pos.ProductRow2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Tab 库存 (shelves, search, stock edits, production dates, shelf-life batches, backfill). */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {
    /**
     * The store's calendar date in the Asia/Shanghai zone, against which expiry groups and dated
     * batch texts are compared.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai"));
    /**
     * Static, so it is started on first use and kept for every later test of the class.
     */
    static StandInServer own;
    /**
     * The server PosHost held before each test, put back afterwards.
     */
    StandInServer shared;

    /** These tests change stock and batches, which other classes' tests read: they get a stand-in of their own. */
    @Before
    public void ownStandIn() {
        shared = PosHost.server;
        if (own == null) own = StandInServer.start(0);
        PosHost.server = own;
        System.setProperty("pos.baseUrl", own.baseUrl());
    }

    @After
    public void sharedStandIn() {
        PosHost.server = shared;
        // With no shared server the property is removed rather than left pointing at this class's
        // server.
        if (shared == null) System.clearProperty("pos.baseUrl");
        else System.setProperty("pos.baseUrl", shared.baseUrl());
    }

    static PosHost inventory() throws Exception {
        return PosHost.loggedIn("1234").click("库存");
    }

    /** The SKU's row once the list has bound it (the tab's first render may still be on its way). */
    static ProductRow2 row(PosHost host, String skuId) throws InterruptedException {
        // Polls until the list has bound the SKU's row; the cast assumes that row is a
        // ProductRow2.
        host.waitFor(() -> host.activity.stockRows.get(skuId) != null);
        return (ProductRow2) host.activity.stockRows.get(skuId);
    }

    /** Types a count into the row's 库存 field and leaves it, as the cashier does. */
    static void enter(PosHost host, ProductRow2 row, String count) {
        // Focus enters the field, the text changes, then focus moves to the layout, so the field
        // loses focus as after a cashier's edit.
        row.stockInput.requestFocus();
        row.stockInput.setText(count);
        host.activity.inventoryLayout.requestFocus();
    }

    static boolean badge(ProductRow2 row, String prefix) {
        // Badge texts are status, newline, hint, so a prefix matches the status alone, as "已同步"
        // does for "已同步\n可售".
        return row.actionView.getText().toString().startsWith(prefix);
    }

    /** Lets the app's delayed posts (the 160 ms search debounce) run. */
    static void later(PosHost host) throws Exception {
        // Idling 500 ms runs every post due within it, the 160 ms debounce included, before
        // settling.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        host.settle();
    }

    static void pickDate(PosHost host, LocalDate date) throws Exception {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so March (month value 3) is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Clicking the positive button delivers the date as the user's OK would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    static boolean anyStartsWith(List<String> texts, String prefix) {
        return texts.stream().anyMatch(t -> t.startsWith(prefix));
    }

    /** The tablet's network drops: every new HTTPS connection fails until restored. */
    static SSLSocketFactory offline() {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every createSocket overload throws, so each new HTTPS connection fails with
        // IOException("offline").
        HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
            public String[] getDefaultCipherSuites() { return new String[0]; }
            public String[] getSupportedCipherSuites() { return new String[0]; }
            public Socket createSocket() throws IOException { throw new IOException("offline"); }
            public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(String h, int p) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(InetAddress h, int p) throws IOException { throw new IOException("offline"); }
            public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { throw new IOException("offline"); }
        });
        // Returning the previous factory lets the caller restore it in a finally block.
        return before;
    }

    @Test
    public void shelvesAndSearch() throws Exception {
        // The 烘焙架 shelf shows only its two items and hides the water.
        PosHost host = inventory().click("烘焙架");
        assertTrue(host.texts().containsAll(Arrays.asList("烘焙架 · 2 项", "牛角包\n原味", "芝士蛋糕\n切块")));
        assertFalse(host.texts().contains("矿泉水\n550ml"));
        assertTrue(anyStartsWith(host.texts(), "最后维护："));

        host.click("全部货架");
        // Each pair is a query and the row it must bring up: by spec name, by barcode and by a
        // lowercase product code.
        String[][] searches = {{"大杯", "珍珠奶茶\n大杯"}, {"6901234567908", "芝士蛋糕\n切块"}, {"nc01-m", "珍珠奶茶\n中杯"}};
        for (String[] search : searches) {
            host.type("搜索商品名、规格、条码或商品编码", search[0]);
            later(host);
            assertTrue(search[0], host.texts().contains(search[1]));
            // The match also narrows its shelf heading to one item, on whichever shelf holds it.
            assertTrue(search[0], host.texts().contains("前台冷柜 · 1 项") || host.texts().contains("烘焙架 · 1 项"));
        }
    }

    @Test
    public void stockEditSyncsAndRetriesAfterFailure() throws Exception {
        PosHost host = inventory();
        ProductRow2 water = row(host, "k7");
        // The server's count before the edit, read from its store.
        long before = PosHost.server().store().stock("k7");
        SSLSocketFactory online = offline();
        try {
            enter(host, water, String.valueOf(before + 1));
            // With no network the edit is kept locally and the badge offers a retry.
            assertTrue(host.waitFor(() -> badge(water, "未同步\n点击重试")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
        // Nothing reached the server while offline.
        assertEquals(before, PosHost.server().store().stock("k7"));

        // Tapping the badge resends the kept edit, now online.
        water.actionView.performClick();
        assertTrue(host.waitFor(() -> badge(water, "已同步\n可售")));
        assertEquals(before + 1, PosHost.server().store().stock("k7"));
        // The label reads 刚刚 until the catalog resync that follows rebinds the row from the
        // stored record, where under a minute reads as 1 分钟前; the test waits for the resync.
        host.settle();
        assertEquals("最后维护：1 分钟前\n操作人：王店长", water.stockView.getText().toString());
    }

    @Test
    public void productionDateGoesWithTheNextIncrease() throws Exception {
        // The 烘焙架 shelf keeps the cake's row on screen (the list binds only the rows it shows).
        PosHost host = inventory().click("烘焙架");
        ProductRow2 cake = row(host, "k6");
        cake.shelfButton.performClick();
        host.settle();
        // Today's date is chosen for the next increase, and the button shows it.
        pickDate(host, TODAY);
        assertEquals("保质期 2 天\n新增生产：" + TODAY + " ▾", cake.shelfButton.getText().toString());

        // Raising the count by 2 sends the chosen date with the increase.
        enter(host, cake, String.valueOf(PosHost.server().store().stock("k6") + 2));
        assertTrue(host.waitFor(() -> badge(cake, "已同步")));
        // The chosen date is used once; the next increase is dated today again unless picked.
        assertEquals("保质期 2 天\n新增生产：今天 ▾", cake.shelfButton.getText().toString());
        // A second increase of 1, dated today by default.
        enter(host, cake, String.valueOf(PosHost.server().store().stock("k6") + 1));
        assertTrue(host.waitFor(() -> badge(cake, "已同步")));
        host.click("保质期与批次");
        String today = "生产：" + TODAY + "   到期：" + TODAY.plusDays(2) + "   保质期：2 天";
        // Both increases made a batch produced today and expiring two days later, so that line
        // appears twice.
        assertTrue(host.waitFor(() -> Collections.frequency(host.topTexts(), today) == 2));
    }

    @Test
    public void shelfLifeBatchesByExpiry() throws Exception {
        PosHost host = inventory().click("保质期与批次");
        List<String> shown = host.topTexts();
        assertTrue(shown.contains("门店日期：" + TODAY + " · 截止前一天开始提醒"));
        // Each expiry group appears for at least one of the cake and croissant batches.
        for (String group : new String[]{"已过期", "今天到期", "明天到期", "保质期内"}) {
            assertTrue(group, shown.contains("芝士蛋糕 · 切块  |  " + group) || shown.contains("牛角包 · 原味  |  " + group));
        }
        // A larger request id with loading finished proves a new request completed after the
        // refresh.
        long request = host.activity.expiryRequestId;
        host.click("刷新");
        assertTrue(host.waitFor(() -> host.activity.expiryRequestId > request && !host.activity.expiryLoading));
        assertTrue(host.topTexts().contains("门店日期：" + TODAY + " · 截止前一天开始提醒"));
    }

    @Test
    public void backfillProductionDateOfUndatedStock() throws Exception {
        // The seed's 牛角包 has stock beyond its dated batches: undated.
        PosHost host = PosHost.loggedIn("1234");
        ((View) host.activity.boxViews.get("k5")).performClick();
        host.settle();
        // The croissant's detail lists stock with no production date.
        assertTrue(host.topTexts().contains("牛角包 · 原味  |  待补生产日期"));
        host.click("补录这项存量的真实生产日期");
        // Yesterday is picked as the real production date of that stock.
        pickDate(host, TODAY.minusDays(1));
        host.click("确认补录");
        assertEquals("存量生产日期已补录，请核对到期日。", ShadowToast.getTextOfLatestToast());
        // Once backfilled, the undated line and its backfill button both go away.
        host.waitFor(() -> !host.topTexts().contains("牛角包 · 原味  |  待补生产日期"));
        assertFalse(host.topTexts().contains("补录这项存量的真实生产日期"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void stockCountsAreWholeNumbersUpTo999999() throws Exception {
        // Leading zeros are accepted, so "007" gives 7; 999999 is the largest count accepted.
        assertEquals(Integer.valueOf(7), FieldRegistry.parseStock("007"));
        assertEquals(Integer.valueOf(999999), FieldRegistry.parseStock("999999"));
        // Refused: empty, letters, a minus sign, a leading space, a decimal point and seven
        // digits.
        for (String refused : new String[]{"", "1a", "-1", " 5", "1.5", "1234567"}) assertNull(refused, FieldRegistry.parseStock(refused));

        PosHost host = inventory();
        ProductRow2 water = row(host, "k7");
        long before = PosHost.server().store().stock("k7");
        enter(host, water, "1a");
        host.settle();
        // An unparsable entry is marked unsaved, counts as unsynced and sends nothing to the
        // server.
        assertEquals("请输入完整数量\n未保存", water.actionView.getText().toString());
        assertTrue(host.activity.inventorySync.hasUnsynced());
        assertEquals(before, PosHost.server().store().stock("k7"));
        enter(host, water, String.valueOf(before));   // back to the stored count: nothing to send
        host.settle();
        // The row returns to synced and no unsynced edit remains.
        assertEquals("已同步\n可售", water.actionView.getText().toString());
        assertFalse(host.activity.inventorySync.hasUnsynced());
    }

    @Test
    public void expiryBadgePicksTheEarliestDatedBatchAndCountsUndated() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        assertTrue(host.waitFor(() -> host.activity.batchData != null));
        TextView badge = new TextView(host.activity);
        // A 2-day shelf life and 9 in stock for the badge to describe.
        JSONObject product = new JSONObject().put("name", "芝士蛋糕").put("shelfLifeDays", 2);
        JSONObject sku = new JSONObject().put("id", "k6").put("name", "切块").put("stock", 9);
        // The other SKU's batch is ignored and the zero-count batch is passed over, so the
        // earliest dated batch shown is the expired one holding 1, and the 4 undated units are
        // counted separately.
        List<ItemSpec> batches = Arrays.asList(
                new ItemSpec("k6", "2026-03-05", "tomorrow", 3),
                new ItemSpec("k6", "2026-03-03", "expired", 1),
                new ItemSpec("k6", "", "unknown", 4),
                new ItemSpec("k5", "2026-03-01", "expired", 8),
                new ItemSpec("k6", "2026-03-02", "expired", 0));
        host.activity.bindBatchInfo(badge, product, sku, batches);
        assertEquals("保质期 2 天 · 3 批\n2026-03-03 · 已过期\n另 4 件待补日期 · 批次 ›", badge.getText().toString());

        // A single batch drops the batch count and shows how many units remain in it.
        host.activity.bindBatchInfo(badge, product, sku, Arrays.asList(new ItemSpec("k6", "2026-03-09", "fresh", 5)));
        assertEquals("保质期 2 天\n2026-03-09 · 保质期内\n该批余 5 件 · 批次 ›", badge.getText().toString());
    }

    @Test
    public void failedExpiryRefreshKeepsLastBatchesWithTheError() throws Exception {
        PosHost host = inventory().click("保质期与批次");
        assertTrue(host.topTexts().contains("芝士蛋糕 · 切块  |  已过期"));
        // The first refresh runs with the network cut.
        SSLSocketFactory online = offline();
        try {
            host.click("刷新");
            assertTrue(host.waitFor(() -> anyStartsWith(host.topTexts(), "同步失败：")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
        // The error comes with a note that the list is from the last sync, and that list stays on
        // screen.
        assertTrue(host.topTexts().stream().anyMatch(t -> t.endsWith("以下为上次同步结果，请刷新核对。")));
        assertTrue(host.topTexts().contains("芝士蛋糕 · 切块  |  已过期"));
        host.click("刷新");
        // Back online, a new refresh clears the error.
        assertTrue(host.waitFor(() -> !anyStartsWith(host.topTexts(), "同步失败：")));
    }
}
