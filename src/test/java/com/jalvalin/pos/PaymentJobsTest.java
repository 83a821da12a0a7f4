/*
 * Drives the point-of-sale app through its payment flows and checks both the screens and the test
 * server's store. Each test logs in through PosHost, puts a water in the cart with a chosen
 * channel, presses checkout and then acts as cashier, customer or scanner: it taps buttons, sends
 * keys, feeds the camera and box, or posts directly to the store. Recovery records live in the
 * app's "pos-collection-recovery" preferences, which `recovery()` reads. The `Outage` helper
 * reroutes chosen request paths to a dead port so that a collect fails on the network. `receipt()`
 * records what the receipt printer code writes so the lines can be compared as text.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import app.pos.PixelMask;
import app.pos.PosPeripheralManager;
import app.pos.ReceiptLabels;
import app.pos.ReceiptWriter;
import app.pos.data.PosHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothStandIns;
import standin.CameraStandIn;
import standin.Store;
import util.PaymentCodes;

/** Payments from a cart (jobs.md §5): cash, merchant QR, customer scan, member balance, recovery, success and print. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * Unseeded, so the auth codes and phone numbers differ on every run and a code the store has
     * already used is never reused by accident.
     */
    static final Random RANDOM = new Random();

    @Before
    public void freshDevices() {
        // The manager is a process-wide singleton; a new test has a new Application (and new prefs).
        PosPeripheralManager.instance = null;
    }

    // ---- one test per job ----

    @Test
    public void cashCollectsAndTheNextSaleStartsAfresh() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // The store is static and shared by every test in the process, so the counts are relative
        // to what is there at the start.
        int before = PosHost.server().store().orders().size();
        for (int sale = 0; sale < 2; sale++) {
            // Two sales in a row show that after "完成，继续收银" the next sale can be collected again
            // without leftover state.
            water(host, "现金");
            checkout(host);
            assertTrue(host.topTexts().contains("确认现金收款"));
            host.click("已收到现金，确认收款");
            assertTrue(host.topTexts().toString(), host.topTexts().contains("收款成功"));
            host.click("完成，继续收银");
        }
        List<Map<String, Object>> orders = PosHost.server().store().orders();
        assertEquals(before + 2, orders.size());
        // Index 0 is read as the latest order.
        assertEquals("cash", ((Map<?, ?>) ((List<?>) orders.get(0).get("payments")).get(0)).get("method"));
    }

    @Test
    public void merchantQrShowsTheCodeAndPollsUntilTheCustomerPays() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        water(host, "收款码");
        checkout(host);
        assertTrue(host.topTexts().contains("微信 / 支付宝均可扫码"));
        assertNotNull(qrImage(host.top()));
        // Tapping check-now before the customer has paid leaves the QR dialog open.
        host.click("立即查单");
        assertTrue("still pending", host.topTexts().contains("立即查单"));
        // The customer's payment is made on the server behind the app's back, so only the app's
        // own poll can notice it.
        customerPays(host.activity.pendingPaymentIntent.optString("id"));
        tick(host, 5000); // the 5 s status poll, no tap
        assertTrue(host.topTexts().toString(), host.topTexts().contains("收款成功"));
    }

    @Test
    public void customerScanTakesKeysScanBoxAndCamera() throws Exception {
        // The Bluetooth box is installed before launch so the app can find it by its address when
        // the scanner preference is switched to it.
        BluetoothStandIns.ScanBox box = BluetoothStandIns.installScanBox(RuntimeEnvironment.getApplication(), "SPP Scan Box", "00:11:22:33:44:55");
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        PosHost host = PosHost.loggedIn("1234");

        water(host, "扫码");
        checkout(host);
        assertTrue(host.topTexts().contains("扫码支付"));
        // The first sale uses the default keyboard-wedge input: digits typed into the scan dialog
        // and ended with Enter.
        keys(ShadowDialog.getLatestDialog(), authCode("13"));
        host.settle();
        host.click("完成，继续收银");

        // Points the scanner at the installed box over SPP. The next checkout connects to it
        // instead of waiting for keys.
        host.activity.peripheralManager.prefs.edit().putString("scanner_mode", "spp").putString("scanner", "00:11:22:33:44:55").commit();
        water(host, "扫码");
        checkout(host);
        assertTrue(host.waitFor(() -> host.topTexts().contains("扫码盒子已连接 · 等待顾客付款码")));
        box.send(authCode("28") + "\r\n");
        // Confirms that the app actually read the bytes sent by the box, within 5 s.
        assertTrue(box.awaitRead(5000));
        assertTrue(host.waitFor(() -> host.topTexts().contains("收款成功")));
        host.click("完成，继续收银");

        water(host, "扫码");
        checkout(host);
        host.click("使用内置摄像头");
        String code = authCode("10");
        ShadowActivity.IntentForResult scan = scanWithCamera(host, code);
        // The camera scanner was started for a result with this request code, and its result is
        // routed back to MainActivity.
        assertEquals(809, scan.requestCode);
        assertTrue(host.topTexts().toString(), host.topTexts().contains("收款成功"));
        assertEquals(List.of("wechat"), methods(PosHost.server().store().orders().get(0)));
    }

    @Test
    public void memberBalanceAsksForThePinAndShowsTheServersRefusal() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        member(host, "13800000001");
        // The balance is read before the sale so the check does not depend on what earlier tests
        // spent.
        double balance = (Double) PosHost.server().store().member("13800000001").get("balance");
        water(host, "余额");
        checkout(host);
        assertTrue(host.topTexts().contains("验证会员余额支付"));
        // A wrong PIN is refused by the server and shown as a toast, without completing the sale.
        host.type("4–6 位余额支付密码", "1111").click("继续收款");
        assertEquals("会员支付密码错误", ShadowToast.getTextOfLatestToast());
        // Lets delayed main-looper posts come due before checkout is pressed again.
        tick(host, 300);
        checkout(host);
        host.type("4–6 位余额支付密码", "6666").click("继续收款");
        assertTrue(host.topTexts().toString(), host.topTexts().contains("收款成功"));
        // The balance drops by 2.70 for the single water.
        assertEquals(balance - 2.70, (Double) PosHost.server().store().member("13800000001").get("balance"), 0.001);
    }

    @Test
    public void anUnknownResultIsKeptAndRecoveredOnTheNextCollect() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        water(host, "现金");
        checkout(host);
        // While the outage is open, only requests under the payment-intents path fail. The
        // confirmation leaves an unknown result, and the app keeps a recovery record for it.
        try (Outage outage = new Outage("/api/pos/payment-intents")) {
            host.click("已收到现金，确认收款");
            assertEquals("原收款结果尚未核对，请重试查单，勿重复收款", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(recovery().isEmpty());
        // The first checkout after the outage only resolves the kept record; it does not open a
        // collect dialog.
        checkout(host); // GET …/recover: the server never saw it
        assertEquals("原收款已核对，未确认到账，可重新收款", ShadowToast.getTextOfLatestToast());
        assertTrue(recovery().isEmpty());
        checkout(host);
        // With the record gone, a third checkout opens the cash dialog as usual.
        assertTrue(host.topTexts().contains("已收到现金，确认收款"));
    }

    @Test
    public void successClearsTheSalePrintsTheReceiptAndLogsTheMemberOut() throws Exception {
        BluetoothStandIns.Printer printer = BluetoothStandIns.installPrinter(RuntimeEnvironment.getApplication(), "AY-D58-01", "66:55:44:33:22:11");
        // The printer's address and name are stored before launch so the app connects to this
        // printer for the receipt.
        RuntimeEnvironment.getApplication().getSharedPreferences("pos_peripherals", 0).edit()
                .putString("printer", "66:55:44:33:22:11").putString("printer_name", "AY-D58-01").commit();
        PosHost host = PosHost.loggedIn("1234");
        String phone = newMember(host, false);
        member(host, phone);
        water(host, "现金");
        checkout(host);
        host.click("已收到现金，确认收款");
        assertTrue(host.topTexts().toString(), host.topTexts().contains("收款成功"));
        String orderNo = (String) PosHost.server().store().orders().get(0).get("orderNo");
        List<String> lines = printer.awaitLine(orderNo, 10000);
        // The product's spec and name print on separate lines: quantity "1" with "550ml", then
        // "矿泉水" indented below it.
        assertTrue(lines.toString(), lines.contains("甲乐味·人民路店") && String.join("\n", lines).matches("(?s).*\n1 +550ml *\n +矿泉水 *\n.*"));
        // The phone is masked by keeping the first three and last four digits; for example,
        // 13912345678 prints as 139****5678.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(phone.substring(0, 3) + "****" + phone.substring(7))));
        host.click("完成，继续收银");
        assertTrue(host.texts().contains("购物车还没有添加餐品"));
        // The stock shown in the catalog matches the store's count for k7 after the sale.
        assertTrue("resynced stock", String.join("|", host.texts()).contains("库存 " + PosHost.server().store().stock("k7")));
        // 31 s of idle main-looper time passes the 30 s member timeout.
        tick(host, 31000);
        assertEquals("30 秒无操作，会员已自动退出", ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains("登录顾客"));
    }

    // ---- rules and error paths ----

    @Test
    public void severalCodesOpenAChooserAndClosingCancelsTheIntent() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // Turning the unified code off in the loaded catalog makes the app offer a list of codes
        // to choose from instead of one merchant QR.
        host.activity.catalog.getJSONObject("capabilities").getJSONObject("posPayments").put("autoMerchantQr", false);
        water(host, "收款码");
        checkout(host);
        assertTrue(host.topTexts().contains("选择收款码（统一码尚未开通）"));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the chooser leads to the Alipay code.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.settle();
        assertTrue(host.topTexts().contains("请使用支付宝扫描本单收款码"));
        host.click("关闭支付单");
        assertEquals("支付单已关闭", ShadowToast.getTextOfLatestToast());
        // Closing the payment sheet cancels the intent on the server, so no recovery record is
        // left behind.
        assertTrue(recovery().isEmpty());
    }

    @Test
    public void onlyWeChatAndAlipayPaymentCodesAreTaken() throws Exception {
        assertTrue(PaymentCodes.isValidAuthCode("134567890123456789"));
        assertTrue(PaymentCodes.isValidAuthCode("2845678901234567"));
        assertFalse(PaymentCodes.isValidAuthCode("164567890123456789")); // WeChat starts 10–15
        assertFalse(PaymentCodes.isValidAuthCode("1345678901234567890")); // WeChat is 18 digits
        assertFalse(PaymentCodes.isValidAuthCode("3145678901234567")); // Alipay starts 25–30

        CameraStandIn.install(RuntimeEnvironment.getApplication());
        PosHost host = PosHost.loggedIn("1234");
        int before = PosHost.server().store().orders().size();
        water(host, "扫码");
        checkout(host);
        // A member code is neither a WeChat nor an Alipay payment code; the scan dialog rejects it
        // and no order is created.
        keys(ShadowDialog.getLatestDialog(), "MEMBER-8F3A2C");
        host.settle();
        assertTrue(host.topTexts().contains("未识别到有效付款码"));
        host.click("使用内置摄像头");
        scanWithCamera(host, "MEMBER-8F3A2C");
        assertEquals("不是有效的微信或支付宝付款码，请重扫", ShadowToast.getTextOfLatestToast());
        assertTrue("scan dialog again", host.topTexts().contains("扫码支付"));
        host.click("取消收款");
        assertEquals("已取消收款", ShadowToast.getTextOfLatestToast());
        assertEquals(before, PosHost.server().store().orders().size());
    }

    @Test
    public void theBalancePaysFirstAndTheChosenChannelTheRest() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // The new member is recharged 100 + 10, giving a balance of 110 and no PIN.
        member(host, newMember(host, true)); // balance 110, no PIN
        // Forty waters cost more than the 110 balance, so the sale splits between balance and
        // another channel.
        for (int i = 0; i < 40; i++) {
            View card = host.find("矿泉水 · 550ml");
            while (!card.hasOnClickListeners()) card = (View) card.getParent();
            card.performClick();
        }
        tick(host, 300);
        host.click("余额");
        tick(host, 300);
        long rest = host.activity.splitPayment().endTime;
        // The split's fields are in cents: 11000 is the full ¥110.00 balance, and `rest` is
        // formatted after dividing by 100.
        assertEquals(11000, host.activity.splitPayment().startTime);
        assertTrue(rest > 0);
        String restText = "¥" + MainActivity.formatMoney(rest / 100.0);
        assertTrue(host.texts().contains("余额 ¥110.00 + 补付 " + restText));
        checkout(host);
        // The scan dialog asks only for the remainder, not the full total.
        assertTrue(host.topTexts().toString(), host.topTexts().contains("扫码支付") && host.topTexts().contains("¥ " + restText.substring(1)));
        keys(ShadowDialog.getLatestDialog(), authCode("11"));
        host.settle();
        assertTrue(host.topTexts().contains("收款成功"));
        // The order records the balance payment first and the WeChat payment second.
        assertEquals(List.of("balance", "wechat"), methods(PosHost.server().store().orders().get(0)));
    }

    @Test
    public void recoveryReopensAnOpenQrAtStartAndARefusalClearsTheRecord() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        water(host, "收款码");
        checkout(host);
        String intent = host.activity.pendingPaymentIntent.optString("id");
        // Destroying the activity while its QR intent is open leaves the recovery record; the new
        // launch finds it on start.
        host.controller.pause().stop().destroy();
        // No new login is done here; the second launch is expected to open the recovery dialog
        // straight away.
        PosHost again = PosHost.launch();
        assertTrue(again.topTexts().toString(), again.topTexts().contains("恢复原收款单"));
        customerPays(intent);
        again.click("立即查单");
        assertTrue(again.topTexts().contains("收款成功"));
        again.click("完成，继续收银");

        String used = authCode("12");
        for (int sale = 0; sale < 2; sale++) {
            water(again, "扫码");
            checkout(again);
            // The same code is sent in both sales. The store accepts it the first time and refuses
            // it the second.
            keys(ShadowDialog.getLatestDialog(), used);
            again.settle();
            // Only the first sale is finished; the second stays on the refusal so its toast can be
            // checked.
            if (sale == 0) again.click("完成，继续收银");
        }
        assertEquals("付款码已使用，请顾客刷新付款码", ShadowToast.getTextOfLatestToast());
        assertTrue(recovery().isEmpty());
    }

    @Test
    public void theReceiptListsDiscountsOnlyWithAMemberAndLabelsEachPayment() throws Exception {
        // Money fields are given, but the receipt writer below records money as blank, so only
        // labels and layout are compared.
        JSONObject order = new JSONObject("{orderNo:'P1',dailyOrderNo:'007',mode:'pickup',channel:'pos',sourcePlatform:'pos',"
                + "placedAt:'2026-12-16T02:00:00Z',finalPayable:20,items:[{productName:'矿泉水',unitPrice:3,quantity:2}],"
                + "quote:{subtotal:22,memberDiscount:2,couponDiscount:0,member:{phone:'138****0001'}},"
                + "payments:[{method:'balance',amount:12},{method:'cash',amount:8}],"
                + "receipt:{storeName:'甲乐味',storePhone:'021-1',amountDue:22,memberPhoneMasked:'138****0001'}}");
        List<String> lines = receipt(order);
        assertEquals("* 结账单", lines.get(0));
        // With a member, the discount rows, both payment labels and the masked phone all appear.
        assertTrue(lines.toString(), lines.containsAll(List.of("#007|自提", "2|矿泉水", "会员折扣|-", "优惠券抵扣|-", "会员余额", "现金", "会员手机号|138****0001", "联系电话|021-1")));

        order.remove("payments");
        order.getJSONObject("quote").remove("member");
        order.getJSONObject("quote").put("memberDiscount", 0);
        order.remove("receipt");
        // With an empty daily number, the heading falls back to the order number, "#P1".
        order.put("dailyOrderNo", "");
        lines = receipt(order);
        assertTrue(lines.toString(), lines.contains("#P1|自提") && lines.contains("实付"));
        assertFalse(lines.toString(), lines.contains("会员折扣|-") || lines.stream().anyMatch(l -> l.startsWith("会员手机号")));
    }

    // ---- helpers ----

    static void tick(PosHost host, long ms) throws InterruptedException {
        // Advances the main looper's clock by `ms`, so delayed posts such as debounces, polls and
        // timeouts come due; `settle` then waits for any network work they start.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.settle();
    }

    /** One 矿泉水 in the cart, the channel chosen, the quote (debounced 250 ms) in. */
    static void water(PosHost host, String channel) throws InterruptedException {
        host.click("矿泉水 · 550ml");
        tick(host, 300);
        // The channel is tapped only when it differs from the app's current payment method.
        if (!host.activity.paymentMethod.equals(channelKey(channel))) host.click(channel);
        tick(host, 300);
    }

    static String channelKey(String label) {
        // Any label other than 扫码, 收款码 or 余额 maps to "cash".
        return "扫码".equals(label) ? "scan" : "收款码".equals(label) ? "qr" : "余额".equals(label) ? "balance" : "cash";
    }

    static void checkout(PosHost host) throws InterruptedException {
        // The checkout button is found by its tag rather than its text, since its label changes
        // with the sale.
        View button = host.activity.getWindow().getDecorView().findViewWithTag("pos-checkout");
        assertTrue("checkout enabled", button != null && button.isEnabled());
        button.performClick();
        host.settle();
    }

    static void member(PosHost host, String phone) throws InterruptedException {
        // Logs a customer in by phone from the cart screen, with no PIN.
        host.click("登录顾客").type("请输入手机号", phone).click("登录");
    }

    /** A new member in the stand-in (balance 0, no PIN), recharged with plan r1 (100 + 10) in cash if asked. */
    static String newMember(PosHost host, boolean recharge) throws Exception {
        // Gives an 11-digit phone: "139" followed by 8 random digits.
        String phone = "139" + authCode("").substring(0, 8);
        stand(host, "/api/pos/members/register", Map.of("phone", phone, "name", "测试"));
        if (recharge) {
            stand(host, "/api/pos/payment-intents", Map.of("collectionType", "member_recharge", "memberPhone", phone, "planId", "r1",
                    "clientRequestId", "test-" + phone, "provider", "cash", "flow", "cash", "cashReceived", true));
        }
        return phone;
    }

    static void stand(PosHost host, String path, Map<String, Object> body) throws Exception {
        Store.Req request = new Store.Req();
        request.method = "POST";
        request.path = path;
        // Requests built here skip the network and reach the store directly, carrying the app's
        // own device and session tokens so the store accepts them as coming from this device.
        request.deviceToken = host.activity.apiClient.storeId;
        request.sessionToken = host.activity.apiClient.token;
        request.body.putAll(body);
        PosHost.server().store().handle(request);
    }

    static void keys(Dialog dialog, String code) {
        // A trailing newline is added so every code ends with Enter, which submits the scan.
        for (char c : (code + "\n").toCharArray()) {
            // Digits map from KEYCODE_0 and letters from KEYCODE_A; for example, 'M' becomes
            // KEYCODE_A + 12.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0')
                    : c == '-' ? KeyEvent.KEYCODE_MINUS : KeyEvent.KEYCODE_A + (Character.toLowerCase(c) - 'a');
            // Uppercase letters carry META_SHIFT_ON so the dialog receives them as capitals.
            KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0);
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        }
    }

    static String authCode(String prefix) {
        StringBuilder code = new StringBuilder(prefix);
        while (code.length() < 18) code.append(RANDOM.nextInt(10));
        return code.toString();
    }

    /** The started ScannerActivity sees the code; its result goes back to MainActivity. */
    static ShadowActivity.IntentForResult scanWithCamera(PosHost host, String code) throws Exception {
        // Takes the activity the app started for a result, the camera scanner, and runs it with
        // the same intent.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup();
        ShadowLooper.idleMainLooper();
        // The camera's frame is made to show the code, and the scanner sets its result from it.
        assertNotNull(CameraStandIn.showCode(scanner.get(), code));
        // Hands the scanner's result code and intent back to MainActivity, as Android would on
        // return.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        host.settle();
        return started;
    }

    static void customerPays(String intentId) throws Exception {
        Store.Req pay = new Store.Req();
        pay.method = "POST";
        pay.path = "/sim/payment-intents/" + intentId + "/pay";
        // Pays the intent through the store's simulation path and expects it to report success.
        assertEquals("success", PosHost.server().store().handle(pay).get("status"));
    }

    static Map<String, ?> recovery() {
        // Returns every entry of the recovery preferences; an empty map means no collect is
        // awaiting recovery.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pos-collection-recovery", 0).getAll();
    }

    static List<String> methods(Map<String, Object> order) {
        List<String> out = new ArrayList<>();
        // Keeps the order of the payments, which the split test relies on.
        for (Object payment : (List<?>) order.get("payments")) out.add(String.valueOf(((Map<?, ?>) payment).get("method")));
        return out;
    }

    /**
     * A depth-first search that returns the first ImageView holding a bitmap, which is the drawn
     * QR code.
     */
    static ImageView qrImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = qrImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The receipt as written: "left|right" (or the left text alone when right is empty); money stays blank (see report). */
    static List<String> receipt(JSONObject order) {
        List<String> lines = new ArrayList<>();
        ReceiptWriter writer = new ReceiptWriter() {
            // Joins the two sides with '|', or keeps the left side alone when the right side is
            // empty.
            public void addLine(String left, String right, float size, boolean bold) { lines.add(right.isEmpty() ? left : left + "|" + right); }
            // The amount column is dropped; only the quantity and name are kept.
            public void addColumns(String quantity, String name, String amount, boolean bold) { lines.add(quantity + "|" + name); }
            public void addRow(String left, String right) { lines.add(left + "|" + right); }
            public void addDivider() { }
            public void addSpacing() { }
            public void addOrderSource(PixelMask source) { }
        };
        // Passes no source image and empty labels.
        PosHelper.printOrderReceipt(writer, order, null, new ReceiptLabels(0, null));
        return lines;
    }

    /** Requests whose path starts with the prefix go to a closed port: the app sees a network error. */
    static final class Outage implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so the selector in place before this
         * outage is captured before it is replaced.
         */
        final ProxySelector previous = ProxySelector.getDefault();

        Outage(String prefix) throws IOException {
            int closed;
            // Binding to port 0 takes a free port. Closing the socket right away leaves a port
            // where nothing listens, so connections through it fail.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
            ProxySelector.setDefault(new ProxySelector() {
                @Override public List<Proxy> select(URI uri) {
                    // Only paths starting with the prefix go through the dead proxy; every other
                    // request connects directly. This holds for HTTP clients that consult the
                    // default ProxySelector.
                    return List.of(uri.getPath().startsWith(prefix) ? dead : Proxy.NO_PROXY);
                }
                @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
            });
        }

        @Override public void close() {
            // Restores the captured selector; the try-with-resources in the test calls this even
            // when an assertion inside it fails.
            ProxySelector.setDefault(previous);
        }
    }
}
