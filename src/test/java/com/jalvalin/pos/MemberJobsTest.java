/*
 * Drives MainActivity under Robolectric through the member jobs: phone, nickname and member-ID
 * login, member-code scanning, registration, the member panel, logout, idle auto-logout and
 * balance recharge. The static step helpers at the top build each flow from taps on visible text
 * and list-dialog rows, and the tests chain them. Balances and coupon counts are read straight
 * from the server's member store, before and after a job, so each assertion ties a server-side
 * change to what the screen shows. Device time moves only when a test advances the main looper,
 * and that looper time drives quote debounces, payment polling and the logout countdown.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import standin.CameraStandIn;

/** Member login and lookup, member code scan, registration, member panel and logout, auto-logout, recharge. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    // ---- steps shared with CouponPanelJobsTest ----

    /** 登录顾客 on the sale tab, the phone on the dialog's keypad, 登录. */
    static PosHost loginByPhone(PosHost host, String phone) throws Exception {
        // Each digit is tapped separately on the dialog keypad, so a character with no key on the
        // keypad has nothing to tap; the host returned by the last tap lets callers chain further
        // clicks.
        host.click("登录顾客");
        for (char digit : phone.toCharArray()) host.click(String.valueOf(digit));
        return host.click("登录");
    }

    /** Taps row `index` of the list dialog on top (plan picker, collection-method picker). */
    static void pick(PosHost host, int index) throws Exception {
        // clickOnItem goes through the AlertDialog's list, so this works only while the latest
        // dialog is a list dialog; settle lets the next dialog or request finish before the caller
        // asserts.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        host.settle();
    }

    /** Plays Android for the ScannerActivity MainActivity just started: the camera sees a QR code of `code`. */
    static void scanWithCamera(PosHost host, String code) throws Exception {
        // MainActivity must already have started the scanner for a result; the request must carry
        // code 809, and the result is later delivered back through this same intent.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(809, started.requestCode);
        CameraStandIn.install(host.activity);
        // Pausing the host matches Android, where MainActivity leaves the foreground while the
        // scanner is on top; the scanner is built from the very intent MainActivity started, so it
        // sees the same extras.
        host.controller.pause();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
        CameraStandIn.showCode(scanner, code);
        // The scanner finishes itself once it recognises the code; waitFor keeps looping until
        // then, and a false result means it never finished.
        assertTrue(host.waitFor(scanner::isFinishing));
        // The scanner's result code and data reach MainActivity before it is resumed, the order
        // Android uses for onActivityResult ahead of onResume.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        host.controller.resume();
        host.settle();
    }

    /** Lets `ms` of device time pass (delayed posts: quote debounce, payment poll, countdown). */
    static void elapse(PosHost host, long ms) throws Exception {
        // Only tasks due within ms on the main looper run; work posted further ahead stays queued,
        // which is how the auto-logout test stops just short of the countdown's end.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.settle();
    }

    /** Clicks the view showing `text` in the activity window, even while a dialog is on top. */
    static void clickBehind(PosHost host, String text) throws Exception {
        // Searching the activity's decor view rather than the top window reaches views covered by
        // an open dialog.
        View view = PosHost.find(host.activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        // The loop above climbs from the matched label to its nearest ancestor with a click
        // listener, since the label alone may have none; with no such ancestor, performClick runs
        // on the topmost view reached.
        view.performClick();
        host.settle();
    }

    /**
     * Only the most recent toast is returned, so an assertion must follow the step that raised the
     * expected toast with no other toast in between.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static double balance(String phone) throws Exception {
        // The Number cast accepts whichever numeric type the parsed member record holds.
        return ((Number) PosHost.server().store().member(phone).get("balance")).doubleValue();
    }

    /** The member's coupon count (a recharge plan's rewards add to it). */
    static long coupons(String phone) throws Exception {
        return ((Number) PosHost.server().store().member(phone).get("couponCount")).longValue();
    }

    /** The customer's phone pays the pending merchant-QR intent (the stand-in's /sim endpoint). */
    static void customerPays(String intentId) throws Exception {
        // Posts an empty JSON object to the intent's pay path on the server; any status other than
        // 200 fails the test at once.
        HttpURLConnection c = (HttpURLConnection) new URL(PosHost.server().baseUrl() + "/sim/payment-intents/" + intentId + "/pay").openConnection();
        c.setRequestMethod("POST");
        // setDoOutput has to come before getOutputStream, or HttpURLConnection refuses to open a
        // request body.
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes());
        assertEquals(200, c.getResponseCode());
    }

    /** Member logged in, tab 顾客, 会员充值 → plan `plan` → collection method `method` (0 scan, 1 QR, 2 cash). */
    static PosHost startRecharge(String phone, int plan, int method) throws Exception {
        // Every recharge starts from a fresh logged-in host and a member login, then checks each
        // dialog title, so a wrong screen fails here rather than in the caller.
        PosHost host = loginByPhone(PosHost.loggedIn("1234"), phone);
        host.click("顾客").click("会员充值");
        assertEquals("选择充值方案", host.topTexts().get(0));
        // plan and method are zero-based rows in the two list dialogs, so reordering either list
        // changes what each test recharges.
        pick(host, plan);
        assertEquals("会员充值 · 选择收款方式", host.topTexts().get(0));
        pick(host, method);
        return host;
    }

    // ---- one test per job ----

    @Test
    public void loginByPhoneAppliesTheMemberToTheOrder() throws Exception {
        PosHost host = loginByPhone(PosHost.loggedIn("1234"), "13800000001");
        assertEquals("顾客登录成功，本单已应用会员权益", toast());
        assertEquals("13800000001", host.activity.currentMember.optString("phone"));
        // The expected coupon label is built from the server's current count, so the check holds
        // whatever the seed gives this member.
        assertTrue(host.texts().contains("券 " + coupons("13800000001") + " 张 · 切换"));
        assertTrue(host.texts().contains("退出会员"));
        assertFalse("no countdown before a sale", host.texts().contains("0s"));
    }

    @Test
    public void scanMemberCodeLogsTheMemberIn() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("顾客").click("扫描会员码");
        // The scanned code must resolve to a member on the server; the test expects it to bring up
        // 张三's 金卡会员 label.
        scanWithCamera(host, "MEMBER-8F3A2C");
        assertEquals("会员码识别成功", toast());
        assertTrue(host.texts().contains("张三 · 金卡会员"));
    }

    @Test
    public void registerLogsTheNewMemberIn() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("顾客").click("注册新会员");
        // Both fields are found by their hint text; the optional name is filled so the panel label
        // can be checked against it.
        host.type("11 位手机号", "13912340017").type("会员姓名（选填）", "赵六").click("注册并登录");
        assertEquals("会员注册成功，已登录当前订单", toast());
        assertTrue(host.texts().contains("赵六 · 普通会员"));
        // The new member must exist in the server store afterwards, not only on screen.
        assertNotNull(PosHost.server().store().member("13912340017"));
    }

    @Test
    public void memberPanelShowsBenefitsAndLogoutClearsTheMember() throws Exception {
        PosHost host = loginByPhone(PosHost.loggedIn("1234"), "13800000002").click("顾客");
        assertTrue(host.texts().containsAll(java.util.List.of("可用余额", "积分", "优惠券", "1 张", "会员充值")));
        // The panel balance is compared with the server record after formatting through
        // MainActivity.formatMoney, so the same formatting applies to both sides.
        assertTrue(host.texts().contains("¥" + MainActivity.formatMoney(balance("13800000002"))));
        host.click("退出会员");
        assertNull(host.activity.currentMember);
        assertTrue(host.texts().contains("顾客登录与注册"));
    }

    @Test
    public void memberLogsOutAfterThirtyIdleSecondsFollowingASale() throws Exception {
        PosHost host = loginByPhone(PosHost.loggedIn("1234"), "13800000002").click("矿泉水 · 550ml");
        // Adding one item starts a quote; each try advances 300 ms of looper time so the debounced
        // quote can go out, until the pay button shows the ¥3.00 total.
        assertTrue(host.waitFor(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return host.texts().contains("收款  ¥3.00");
        }));
        host.click("收款  ¥3.00").click("完成，继续收银");
        assertEquals(30, host.activity.countdownSeconds);
        elapse(host, 20_000);
        // After 20 s the label shows the remaining seconds, read back from the activity rather
        // than fixed in the test.
        assertTrue(host.texts().contains(host.activity.countdownSeconds + "s"));
        // A bare ACTION_DOWN at (5, 5) sent through dispatchTouchEvent counts as activity.
        host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("a touch resets the countdown", 30, host.activity.countdownSeconds);
        // Trace: the touch resets the countdown to 30, then 20 s pass and leave 10, so the member
        // is still in; 11 more seconds make 31 s since the touch, past 30, so the member is logged
        // out with the toast.
        elapse(host, 20_000);
        assertNotNull(host.activity.currentMember);
        elapse(host, 11_000);
        assertNull(host.activity.currentMember);
        assertEquals("30 秒无操作，会员已自动退出", toast());
    }

    @Test
    public void rechargeInCashCreditsTheMember() throws Exception {
        // The balance is read before the job, so the +110 expectation holds whatever the seeded
        // starting value is.
        double before = balance("13800000001");
        PosHost host = startRecharge("13800000001", 0, 2);
        host.click("已收到现金，确认收款");
        assertTrue(host.topTexts().contains("充值到账成功"));
        // Plan 0 credits 110; the 0.001 tolerance absorbs rounding in the double conversion.
        assertEquals(before + 110, balance("13800000001"), 0.001);
        host.click("完成");
        assertTrue(host.texts().contains("¥" + MainActivity.formatMoney(before + 110)));
    }

    // ---- the rules these rest on ----

    @Test
    public void loginAndLookupRules() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("登录顾客");
        // Seven digits fall short of the eleven a phone needs.
        for (char digit : "1380000".toCharArray()) host.click(String.valueOf(digit));
        host.click("登录");
        assertTrue("a short phone is refused", host.topTexts().contains("请输入正确的 11 位手机号"));
        // The keypad keeps the seven digits already entered, so these four make 13800000099, which
        // the server does not know.
        for (char digit : "0099".toCharArray()) host.click(String.valueOf(digit));
        host.click("登录");
        assertTrue("an unknown phone", host.topTexts().contains("未找到顾客，请核对信息或新增顾客"));
        // The lookup switches to nickname; even one match is listed rather than logged in, so no
        // member is set until the row is tapped.
        host.click("昵称").type("请输入顾客昵称", "小张").click("查找顾客");
        assertTrue("a nickname always lists", host.topTexts().contains("找到 1 位顾客，请选择"));
        assertNull(host.activity.currentMember);
        host.click("张三 · 金卡会员");
        assertEquals("13800000001", host.activity.currentMember.optString("phone"));
        // The coupon label doubles as the switch entry and reopens the login dialog with a member
        // already in; a member-ID lookup with a single hit logs in directly and replaces the
        // current member.
        host.click("券 " + coupons("13800000001") + " 张 · 切换").click("会员ID").type("请输入会员ID", "C0002").click("登录");
        assertEquals("a single member ID hit logs in", "13800000002", host.activity.currentMember.optString("phone"));
    }

    @Test
    public void registrationRefusesABadOrTakenPhone() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("顾客").click("注册新会员");
        // A number starting with 2 fails the phone check; the error sits on the field and the
        // dialog stays open.
        host.type("11 位手机号", "23800000001").click("注册并登录");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("请输入正确手机号", String.valueOf(((TextView) host.find("23800000001")).getError()));
        // Retyping replaces the field's text; a phone already in the store is refused with a
        // toast, and no member is logged in.
        host.type("11 位手机号", "13800000001").click("注册并登录");
        assertEquals("该手机号已是会员", toast());
        assertNull(host.activity.currentMember);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void qrRechargeCompletesWhenTheCustomerPaysAndBlocksLogoutMeanwhile() throws Exception {
        double before = balance("13800000002");
        // Method 1 shows a merchant QR and leaves a waiting dialog with a manual check button on
        // top.
        PosHost host = startRecharge("13800000002", 0, 1);
        assertTrue(host.topTexts().contains("立即查单"));
        // While the payment intent is pending, logout is refused; clickBehind reaches the button
        // under the dialog.
        clickBehind(host, "退出会员");
        assertEquals("请先核对本次收款结果，再退出会员", toast());
        assertNotNull(host.activity.currentMember);
        // The pending intent's id is paid on the server side, and 5 s of looper time lets the
        // app's poll see the payment.
        customerPays(host.activity.pendingPaymentIntent.optString("id"));
        elapse(host, 5_000);
        assertTrue(host.topTexts().contains("充值到账成功"));
        assertEquals(before + 110, balance("13800000002"), 0.001);
        // Once the recharge has settled and its dialog is closed, logout goes through.
        host.click("完成").click("退出会员");
        assertNull("nothing pending once the recharge is in", host.activity.currentMember);
    }

    @Test
    public void scannedRechargeAndStoredRechargeRequestIsRecoveredFirst() throws Exception {
        double before = balance("13800000001");
        long couponsBefore = coupons("13800000001");
        PosHost host = startRecharge("13800000001", 1, 0);
        // A KeyEvent built from a character string is delivered as one multi-character event, the
        // way a keyboard-style scanner types a code followed by Enter; dispatching it to the
        // dialog gives the scan method its code.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "130000000000001717\n", 0, 0));
        host.settle();
        assertTrue(host.topTexts().contains("充值到账成功"));
        // Plan 1 credits 300 plus 50, so the balance rises by 350 from its starting value.
        assertEquals(before + 350, balance("13800000001"), 0.001);
        host.click("完成");
        // 充300送50 also gives two 免配送费券.
        assertTrue(host.texts().contains((couponsBefore + 2) + " 张"));
        // The key joins the activity's cache key, the member's id and r1 with '|'; storing
        // pos-collection-unknown under it leaves an unresolved earlier request for the next
        // recharge to find.
        String key = host.activity.buildCacheKey() + "|" + host.activity.currentMember.optString("id") + "|r1";
        host.activity.getSharedPreferences("member-recharge-requests", 0).edit().putString(key, "pos-collection-unknown").commit();
        host.click("会员充值");
        pick(host, 0);
        // Choosing a plan first checks stored requests: the planted one is reported by toast,
        // removed from preferences, and the method picker never opens.
        assertEquals("原现金充值未入账，请核对实际现金后再选择方案", toast());
        assertFalse(host.activity.getSharedPreferences("member-recharge-requests", 0).contains(key));
        assertFalse(host.topTexts().contains("会员充值 · 选择收款方式"));
    }
}
