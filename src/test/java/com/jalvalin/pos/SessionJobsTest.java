/*
 * Tests start-up routing, device binding, PIN login, logout and the loss of a session or binding,
 * through PosHost against the server at PosHost.server(). The app's requests run on their own
 * threads, so see polls the screen instead of asserting at once. post sends requests with this
 * device's merchant and session headers to act as another client, and rebindElsewhere uses it to
 * bind the same installation id with a fresh device code. relaunch destroys the old activity
 * before launching a new one, so each start-up sees only what was stored.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.pos.ResidentMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.StandInServer;

/** Start-up routing, device binding, staff PIN login, logout, lost session or binding, main shell. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private static PosHost relaunch(PosHost old) throws Exception {
        // The old activity is fully torn down first, so the new launch starts from persisted state
        // alone.
        old.controller.pause().stop().destroy();
        return PosHost.launch();
    }

    /** What another client does to the stand-in with this device's credentials (revoke a session, re-bind the install). */
    private static int post(String path, PosHost host, String body) throws Exception {
        // The X-POS-Merchant header carries apiClient.storeId, which equals the binding's
        // deviceToken.
        HttpURLConnection c = (HttpURLConnection) new URL(PosHost.server().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-POS-Merchant", host.activity.apiClient.storeId);
        c.setRequestProperty("X-POS-Session", host.activity.apiClient.token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The status code is returned without reading the body, so a 401 comes back as a value
        // instead of a failure.
        return c.getResponseCode();
    }

    /** The same install bound again with a new code: the server revokes this device token. */
    private static void rebindElsewhere(PosHost host) throws Exception {
        // The id is read from the raw prefs, with "" when it is absent.
        String installation = host.activity.encryptedPrefs.prefs.getString("installation_id", "");
        assertEquals(200, post("/api/pos/device/bind", host, "{\"deviceCode\":\"" + PosHost.server().store().issueDeviceCode()
                + "\",\"installationId\":\"" + installation + "\"}"));
    }

    private static PosHost loggedIn() throws Exception {
        PosHost host = PosHost.launch();
        // Each bind uses a freshly issued device code.
        host.type("6位设备码", PosHost.server().store().issueDeviceCode()).click("绑定此设备");
        pin(host, "1234");
        // PIN 1234 shows "王店长", and "收起" marks the main shell.
        see(host, "王店长", "收起");
        return host;
    }

    /** Waits (the app's requests run on their own threads) until the screen shows all the texts. */
    private static void see(PosHost host, String... texts) throws Exception {
        // On failure the message is every screen text joined with "|".
        assertTrue(String.join("|", host.texts()), host.waitFor(() -> host.texts().containsAll(List.of(texts))));
    }

    private static void pin(PosHost host, String digits) throws Exception {
        see(host, "员工登录");
        // Each digit is clicked by its key text, and no submit click follows the digits.
        for (char digit : digits.toCharArray()) host.click(String.valueOf(digit));
    }

    private static void refresh(PosHost host) throws Exception {
        // Refreshing the catalog sends a request, which is how these tests make the app notice a
        // 401 or 403.
        host.activity.getWindow().getDecorView().findViewWithTag("pos-catalog-refresh").performClick();
        host.settle();
    }

    @Test
    public void startUpRoutesByStoredBindingAndSession() throws Exception {
        PosHost host = PosHost.launch();
        see(host, "绑定收银设备");
        host.type("6位设备码", PosHost.server().store().issueDeviceCode()).click("绑定此设备");
        see(host, "员工登录");
        host = relaunch(host);
        see(host, "员工登录");
        pin(host, "1234");
        see(host, "王店长");
        MainActivity shell = host.activity;
        // This waits until actionRequest holds an entry under the cache key, so the relaunch has a
        // snapshot to restore; restoreCount 1 then shows it was restored once.
        assertTrue(host.waitFor(() -> shell.actionRequest.lookup(shell.buildCacheKey()) != null));
        host = relaunch(host);
        // Logged in: straight to the main shell, the catalog taken from the encrypted snapshot plus the server's delta.
        see(host, "王店长", "珍珠奶茶 · 中杯", "● 商品与库存已同步");
        assertEquals(1, host.activity.stockSync.restoreCount);
    }

    @Test
    public void startUpWithServerDownShowsReconnectWhichRetries() throws Exception {
        // Calling server() first ensures the shared server exists before its base URL is restored
        // in finally.
        PosHost.server();
        int port;
        // Port 0 picks a free port, and the socket closes at once, so nothing listens there until
        // StandInServer.start(port).
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String down = "https://localhost:" + port;
        StandInServer late = null;
        try {
            PosHost host = PosHost.launch(down);
            see(host, "暂时无法连接收银服务");
            late = StandInServer.start(port);
            host.click("重新连接");
            see(host, "绑定收银设备");
            // Logged in, then the server goes away: the next start-up's sync ends on the same screen.
            host.type("6位设备码", late.store().issueDeviceCode()).click("绑定此设备");
            pin(host, "1234");
            see(host, "王店长");
            // Clearing late keeps finally from stopping the server a second time.
            late.stop();
            late = null;
            host.controller.pause().stop().destroy();
            host = PosHost.launch(down);
            see(host, "暂时无法连接收银服务");
        } finally {
            // pos.baseUrl goes back to the shared server's URL for the tests that run after this
            // one.
            System.setProperty("pos.baseUrl", PosHost.server().baseUrl());
            if (late != null) late.stop();
        }
    }

    @Test
    public void deviceBindingStoresEncryptedBindingAndShowsPinPad() throws Exception {
        PosHost host = PosHost.launch();
        // Five digits are refused in the app with a toast; "000000" reaches the server and is
        // refused with its message, and the screen stays put.
        host.type("6位设备码", "12345").click("绑定此设备");
        assertEquals("请输入6位设备码", ShadowToast.getTextOfLatestToast());
        host.type("6位设备码", "000000").click("绑定此设备");
        see(host, "绑定收银设备");
        assertEquals("设备码无效、已使用或已过期，请在商家后台重新生成", ShadowToast.getTextOfLatestToast());

        host.type("6位设备码", PosHost.server().store().issueDeviceCode()).click("绑定此设备");
        see(host, "员工登录");
        JSONObject binding = host.activity.encryptedPrefs.getJson("merchant_binding");
        assertEquals("JLV001", binding.optString("merchantCode"));
        assertEquals("pos", binding.optString("deviceType"));
        assertEquals(host.activity.apiClient.storeId, binding.optString("deviceToken"));
        // The raw stored string doesn't contain the merchant code, so the binding is not kept as
        // plain JSON.
        assertFalse(host.activity.encryptedPrefs.prefs.getString("merchant_binding", "").contains("JLV001"));
    }

    @Test
    public void staffPinLoginThroughKeypad() throws Exception {
        PosHost host = PosHost.launch();
        host.type("6位设备码", PosHost.server().store().issueDeviceCode()).click("绑定此设备");
        see(host, "员工登录");
        // After "5", "6" and one 退格, one of the four dots is filled.
        host.click("5").click("6").click("退格");
        see(host, "●  ○  ○  ○");
        host.click("清除");
        see(host, "○  ○  ○  ○");
        // A refused 0000 clears the pad, shows exactly one toast and stores no session.
        pin(host, "0000");
        // A refused PIN: the empty pad again, with the server's message.
        see(host, "员工登录", "○  ○  ○  ○");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("PIN 不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(host.activity.encryptedPrefs.getJson("session"));

        pin(host, "5678");
        // PIN 5678 logs in a different employee.
        see(host, "点餐", "李收银", "收起");
        JSONObject session = host.activity.encryptedPrefs.getJson("session");
        assertEquals("李收银", session.optJSONObject("employee").optString("name"));
        assertEquals(host.activity.apiClient.token, session.optString("token"));
    }

    @Test
    public void logoutConfirmedReturnsToPinPadAndIsRefusedWhilePaymentPending() throws Exception {
        PosHost host = loggedIn();
        // While a payment is pending, logout is refused with a toast and no dialog opens.
        host.activity.paymentPending = true;
        host.click("退出");
        assertEquals("请先确认或关闭当前支付单，再退出员工会话。", ShadowToast.getTextOfLatestToast());
        host.activity.paymentPending = false;

        String token = host.activity.apiClient.token;
        host.click("退出");
        assertTrue(host.topTexts().contains("退出收银端"));
        host.click("确认退出");
        see(host, "员工登录");
        assertNull(host.activity.encryptedPrefs.getJson("session"));
        // On logout the token is reset to the empty string.
        assertEquals("", host.activity.apiClient.token);
        // The server revoked the old staff token.
        host.activity.apiClient.setToken(token);
        assertEquals(401, post("/api/pos/logout", host, "{}"));
    }

    @Test
    public void sessionLostOn401ReturnsToPinPad() throws Exception {
        PosHost host = loggedIn();
        // The server drops the session while the app still holds it. The next refresh gets a 401,
        // which clears the session but keeps the binding.
        assertEquals(200, post("/api/pos/logout", host, "{}"));
        refresh(host);
        see(host, "员工登录");
        assertTrue(ShadowToast.showedToast("员工会话已失效，请重新登录"));
        assertNull(host.activity.encryptedPrefs.getJson("session"));
        assertNotNull(host.activity.encryptedPrefs.getJson("merchant_binding"));
        pin(host, "1234");
        see(host, "王店长", "珍珠奶茶 · 中杯");
    }

    @Test
    public void bindingLostOn403UnbindsAndShowsBindingScreen() throws Exception {
        PosHost host = loggedIn();
        // After a rebind the refresh gets a 403, which clears both the binding and the session.
        rebindElsewhere(host);
        refresh(host);
        see(host, "绑定收银设备");
        assertTrue(ShadowToast.showedToast("商家认证已失效，请重新绑定设备"));
        assertNull(host.activity.encryptedPrefs.getJson("merchant_binding"));
        assertNull(host.activity.encryptedPrefs.getJson("session"));
    }

    @Test
    public void bindingRevokedIsNoticedAtLoginAndAtStartUp() throws Exception {
        PosHost host = PosHost.launch();
        host.type("6位设备码", PosHost.server().store().issueDeviceCode()).click("绑定此设备");
        see(host, "员工登录");
        rebindElsewhere(host);
        // PIN login after a rebind is refused and the binding is dropped. The second half checks
        // that start-up catches a rebind too.
        pin(host, "1234");
        assertTrue(ShadowToast.showedToast("设备绑定已失效，请输入新的设备码"));
        see(host, "绑定收银设备");
        assertNull(host.activity.encryptedPrefs.getJson("merchant_binding"));

        host.type("6位设备码", PosHost.server().store().issueDeviceCode()).click("绑定此设备");
        see(host, "员工登录");
        rebindElsewhere(host);
        host = relaunch(host);
        see(host, "绑定收银设备");
        assertNull(host.activity.encryptedPrefs.getJson("merchant_binding"));
    }

    @Test
    public void mainShellNavRefreshAndMinimise() throws Exception {
        PosHost host = loggedIn();
        see(host, "点餐", "订单", "顾客", "库存", "补货", "日结", "分析", "打卡", "设置", "退出");
        host.click("订单");
        assertEquals("全部订单", host.activity.headerTitle.getText().toString());
        host.click("点餐");

        // evict empties the cache, so the refresh has to store the entry again.
        host.activity.actionRequest.evict();
        refresh(host);
        see(host, "● 商品与库存已同步");
        assertTrue(host.waitFor(() -> host.activity.actionRequest.lookup(host.activity.buildCacheKey()) != null));

        host.click("收起");
        // Minimising moves the task to the back, and the host holds a service.
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        assertNotNull(host.service);
    }

    @Test
    public void minimiseWithResidentModeOffOpensBusinessSettings() throws Exception {
        PosHost host = loggedIn();
        // With resident mode off, "收起" keeps the task in front and opens the business settings
        // with a toast.
        ResidentMode.setResidentEnabled(host.activity, false);
        host.click("收起");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        assertEquals("settings", host.activity.activeTab);
        assertEquals("business", host.activity.settingsSection);
        assertEquals("请先开启营业常驻", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navRailHidesPosOnlyTabsForOtherDeviceTypes() throws Exception {
        PosHost host = loggedIn();
        JSONObject binding = host.activity.encryptedPrefs.getJson("merchant_binding");
        // The stored binding's deviceType becomes "kiosk", and after the relaunch the five
        // POS-only tabs are hidden.
        host.activity.encryptedPrefs.putJson("merchant_binding", binding.put("deviceType", "kiosk"));
        host = relaunch(host);
        see(host, "点餐", "订单", "顾客", "设置", "退出");
        for (String tab : new String[]{"库存", "补货", "日结", "分析", "打卡"}) assertFalse(tab, host.texts().contains(tab));
    }
}
