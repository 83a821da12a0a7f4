/*
 * Drives PosResidentService, the background service running after login, through heartbeats, its
 * foreground notification, the floating overlay, alert polling and acknowledgement, and the
 * auto-print queue. Most tests log in through receiving(), then act on the service's fields
 * directly or through PosHost clicks and looper advances. They check the effects in the server
 * store, notification 1701, SharedPreferences and ResidentMode.status. The service instance and
 * that status are static, so destroyService shuts the service down after each test. Two tests call
 * helpers directly: ProductAnalysisStore's cursor ordering and PosHelper.parseOrderSync's identity
 * checks.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pos.PendingItem;
import app.pos.ProductAnalysisStore;
import app.pos.ResidentMode;
import app.pos.SendStatus;
import app.pos.SortedItems;
import app.pos.WallClock;
import app.pos.data.PosHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.BluetoothStandIns;
import standin.Json;
import standin.Store;

/** PosResidentService as the app starts it after login, against the stand-in backend and printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResidentServiceJobsTest {

    @After
    public void destroyService() {
        // The service's instance and ResidentMode.status are static: leave no running service to the next test.
        if (PosResidentService.instance != null) PosResidentService.instance.onDestroy();
    }

    /** Logs in and waits until the service has its resident context and its first alert poll has answered. */
    private static PosHost receiving() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        // Done only once the status has left "starting", which happens when the first alert poll
        // answers; before that, tests would race the service's start-up.
        assertTrue(host.waitFor(() -> host.service != null && host.service.sessionData != null && !"starting".equals(host.service.status)));
        return host;
    }

    @Test
    public void serviceRunsFromLoginUntilStopReceivingAndRestartsFromSettings() throws Exception {
        Store server = PosHost.server().store();
        // Heartbeats are compared by reference, so any newly stored heartbeat map counts as a
        // change even if its content is equal.
        Map<String, Object> earlier = server.lastHeartbeat();
        PosHost host = receiving();
        PosResidentService service = host.service;
        assertEquals("m1", service.merchantId);
        assertTrue(host.waitFor(() -> server.lastHeartbeat() != earlier));
        Map<String, Object> first = server.lastHeartbeat();
        assertEquals(53L, ((Number) first.get("versionCode")).longValue());
        // Moving the main looper 30 seconds ahead lets the periodic heartbeat fire without real
        // waiting.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue("a heartbeat every 30 s", host.waitFor(() -> server.lastHeartbeat() != first));

        Notification notification = shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(1701);
        assertEquals("business-receiving", notification.getChannelId());
        assertEquals("查看订单", notification.actions[0].title.toString());
        assertEquals("停止接单", notification.actions[1].title.toString());
        // Fires the "停止接单" action's PendingIntent. The service then disconnects, sends a final
        // "paused" heartbeat and turns resident mode off.
        notification.actions[1].actionIntent.send();
        host.settle();
        assertFalse(service.connected);
        assertTrue("a last heartbeat reports the stop", host.waitFor(() -> "paused".equals(server.lastHeartbeat().get("status"))));
        assertFalse(ResidentMode.isResidentEnabled(host.activity));
        assertEquals("接单已暂停", host.activity.orderSyncStatus);

        // Turning resident mode back on from settings reconnects the same service instance, not a
        // new one.
        host.click("设置").click("营业常驻");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("接单已暂停：已停止接单")));
        host.click("开启营业常驻");
        assertTrue(host.waitFor(() -> service.connected && service.sessionData != null));
        assertTrue(ResidentMode.isResidentEnabled(host.activity));
    }

    @Test
    public void overlayShowsOnlyWhenAllowedAndTheCashierIsInTheBackground() throws Exception {
        PosHost host = receiving();
        PosResidentService service = host.service;
        // Pausing the activity puts the cashier in the background, but without the overlay
        // permission no view is created.
        host.controller.pause();
        assertNull("no overlay without the draw-over-apps permission", service.overlayController.view);

        ShadowSettings.setCanDrawOverlays(true);
        host.controller.resume();
        assertNull("no overlay while the cashier screen is in front", service.overlayController.view);
        // With permission granted and the screen in front there is still no overlay; only after
        // "收起" and a pause is it attached.
        host.click("收起");
        host.controller.pause();
        View overlay = (View) service.overlayController.view;
        assertTrue(host.waitFor(overlay::isAttachedToWindow));
        assertEquals("晴川 · 营业接单", ((TextView) find(overlay, "晴川 · 营业接单")).getText().toString());
        find(overlay, "左上归位").performClick();

        // The overlay's button starts the activity with the residentOrders extra; delivering that
        // intent as a new intent switches the tab to orders.
        find(overlay, "查看订单").performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("residentOrders", false));
        host.controller.resume().newIntent(open);
        host.settle();
        assertEquals("orders", host.activity.activeTab);

        host.controller.pause();
        // After "隐藏", even a refresh while paused leaves the overlay absent.
        find((View) service.overlayController.view, "隐藏").performClick();
        service.refreshOverlay();
        assertNull("hidden for good", service.overlayController.view);
    }

    @Test
    public void refusedCredentialsStopReceiving() throws Exception {
        PosHost host = receiving();
        PosResidentService service = host.service;
        // Logging out on the server with the service's own tokens ends the session it is still
        // using.
        PosHost.server().store().handle(request("POST", "/api/pos/logout", service)); // the session ends on the server
        // The network comes back: the service polls its alerts at once and gets 401.
        service.networkCallback.onAvailable(null);
        assertTrue(host.waitFor(() -> "auth_required".equals(service.status)));
        assertEquals("接单暂停，请核对登录与门店授权", service.statusMessage);
        assertFalse(service.connected);
        assertEquals("auth_required", ResidentMode.status.status);
    }

    @Test
    public void acknowledgementsGoOutInOneBatchOfAtMostHundredAtATime() throws Exception {
        PosHost host = receiving();
        PosResidentService service = host.service;
        // first is the queue of alert ids waiting to be acknowledged; second is the batch in
        // flight, or null. The queue is filled under the pendingAcks lock the service uses.
        LinkedHashSet<String> queue = (LinkedHashSet<String>) service.pendingAcks.first;
        synchronized (service.pendingAcks) {
            for (int i = 0; i < 121; i++) queue.add("al-x" + i);
        }
        // The LinkedHashSet keeps insertion order, so the first batch is al-x0..al-x99, capped at
        // 100.
        service.acknowledgeAlerts();
        SortedItems batch = (SortedItems) service.pendingAcks.second;
        assertEquals(100, batch.items.size());
        // A second call while a batch is in flight must not start another one.
        service.acknowledgeAlerts();
        assertSame("one batch in flight", batch, service.pendingAcks.second);
        assertTrue(host.waitFor(() -> service.pendingAcks.second == null));
        // Once the reply arrives, the batch is cleared and its ids leave the queue: 121 − 100 = 21
        // remain.
        assertEquals(21, queue.size());
        assertFalse(queue.contains("al-x0"));
        // acknowledge returns false for a batch that is no longer the one in flight.
        assertFalse("a reply for a batch no longer in flight changes nothing", service.pendingAcks.acknowledge(batch, true));
    }

    @Test
    public void alertCursorsMustMoveForwardWithinOneFeedAndMerchant() {
        // A next cursor needs the same prefix and a strictly larger number; a leading zero,
        // another merchant or an empty cursor is refused.
        assertTrue(ProductAnalysisStore.isNextCursor("al-m1.7", "al-m1.8"));
        assertFalse(ProductAnalysisStore.isNextCursor("al-m1.8", "al-m1.8"));
        assertFalse(ProductAnalysisStore.isNextCursor("al-m1.8", "al-m1.7"));
        assertFalse(ProductAnalysisStore.isNextCursor("al-m1.07", "al-m1.8"));
        assertFalse(ProductAnalysisStore.isNextCursor("al-m2.7", "al-m1.8"));
        assertFalse(ProductAnalysisStore.isNextCursor("", "al-m1.8"));
        // A reply for merchant m2 and a reply with protocol version 1 must both be refused with
        // the same message when m1 is expected.
        for (String reply : new String[]{"{protocolVersion:2, merchantId:'m2'}", "{protocolVersion:1, merchantId:'m1'}"}) {
            try {
                PosHelper.parseOrderSync(json(reply), "m1", "", null, true);
                fail(reply);
            } catch (IllegalArgumentException expected) {
                assertEquals("来单同步标识不一致，请重新连接门店服务", expected.getMessage());
            }
        }
    }

    @Test
    public void newOnlineOrderIsStoredRungAcknowledgedPrintedAndListed() throws Exception {
        PosHost host = receiving();
        PosResidentService service = host.service;
        // Saving the printer's address under "printer" makes it the target for auto-printing.
        BluetoothStandIns.Printer printer = BluetoothStandIns.installPrinter(host.activity, "AY-D58-01", "00:11:22:33:44:55");
        host.activity.getSharedPreferences("pos_peripherals", 0).edit().putString("printer", "00:11:22:33:44:55").commit();
        ShadowSettings.setCanDrawOverlays(true);
        host.click("收起");
        host.controller.pause();

        // Places an order for 2 of k1 with option o2 through the server's order-simulation route.
        Store.Req place = new Store.Req();
        place.method = "POST";
        place.path = "/sim/orders";
        place.body = Json.parseObject("{\"channel\": \"meituan\", \"mode\": \"delivery\", \"items\": [{\"skuId\": \"k1\", \"quantity\": 2, \"options\": [\"o2\"]}]}");
        Store server = PosHost.server().store();
        Map<?, ?> order = (Map<?, ?>) server.handle(place).get("order");
        // The next alert poll (every 15 s) stores it, rings and acknowledges; the 1.5 s ticker prints it.
        assertTrue(PosHost.advance(() -> overlay(service).contains("待处理 1 单 · 待打印 0")));
        // Waits up to 5000 ms for the printed order number.
        printer.awaitLine(String.valueOf(order.get("orderNo")), 5000);
        // The ring took the audio focus and played through the host's media player without a failure message.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals("", service.alertSoundPlayer.message);
        // Print results are kept as JSON under the store's rangeKey, keyed by order id; the order
        // must be in state "sent".
        String saved = host.activity.getSharedPreferences("pos-incoming-receipts", 0).getString(service.receiptStore.rangeKey, "{}");
        assertEquals("sent", new JSONObject(saved).getJSONObject(String.valueOf(order.get("id"))).getString("state"));
        // An empty alert list from the server means the acknowledgement has arrived.
        assertTrue("read on the server", host.waitFor(() -> ((List<?>) server.handle(request("GET", "/api/pos/alerts", service)).get("alerts")).isEmpty()));
        Notification notification = shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(1701);
        assertEquals("待处理 1 单 · 点击查看订单", notification.extras.getString(Notification.EXTRA_TEXT));

        host.controller.resume();
        host.click("设置").click("营业常驻").click("查看并确认待处理来单");
        // The confirmation dialog lists the order number, then a line giving how many orders this
        // confirmation covers.
        assertTrue(host.topTexts().toString(), host.topTexts().stream().anyMatch(t -> t.startsWith(order.get("orderNo") + "\n本次确认以上 1 单")));
        host.click("确认以上来单已查看");
        assertEquals(0, ResidentMode.status.orders.length());
    }

    @Test
    public void autoPrintQueueSkipsCounterOrdersRejectsMissingOnesAndRetries() throws Exception {
        PosHost host = receiving();
        ProductAnalysisStore store = host.service.receiptStore;
        // Queued in the store the service opened: a counter (pos) order and one the server does not have.
        JSONObject items = (JSONObject) store.items;
        synchronized (store) {
            items.put("o1", json("{state:'pending', acceptedAt:1}")).put("gone", json("{state:'pending', acceptedAt:2}"));
        }
        // The service's 1.5 s ticker sends one at a time.
        assertTrue(PosHost.advance(() -> store.countByState("pending") + store.countByState("sending") == 0));
        assertEquals("skipped", items.getJSONObject("o1").getString("state"));
        assertEquals("invalid", items.getJSONObject("gone").getString("state")); // 404

        // A failed send before any byte went out is retried later; after bytes went out it needs a check.
        items.put("o4", json("{state:'pending', acceptedAt:4}")).put("o5", json("{state:'sending', acceptedAt:5}"));
        // Sets up an in-flight request by hand so finishRequest can be called directly.
        PendingItem retry = new PendingItem(store.rangeKey, "o4", items, store.version);
        store.pendingRequest = retry;
        // Read before finishRequest, so the measured wait is an upper bound on the delay, expected
        // in 15–20 s.
        long now = new WallClock().getAsLong();
        store.finishRequest(retry, SendStatus.RETRY);
        assertEquals("pending", items.getJSONObject("o4").getString("state"));
        assertEquals(1, items.getJSONObject("o4").getInt("attempts"));
        long wait = items.getJSONObject("o4").getLong("retryAt") - now;
        assertTrue(String.valueOf(wait), wait >= 15_000 && wait < 20_000);
        PendingItem sent = new PendingItem(store.rangeKey, "o5", items, store.version);
        // sent = true means bytes already went out, so RETRY turns into "uncertain" rather than
        // "pending".
        sent.sent = true;
        store.finishRequest(sent, SendStatus.RETRY);
        assertEquals("uncertain", items.getJSONObject("o5").getString("state"));
        assertEquals(1, store.countByState("uncertain"));
    }

    /** The texts of the service's overlay. */
    private static List<String> overlay(PosResidentService service) {
        List<String> out = new ArrayList<>();
        // With no overlay view the list stays empty.
        if (service.overlayController.view != null) PosHost.collect((View) service.overlayController.view, out);
        return out;
    }

    private static Store.Req request(String method, String path, PosResidentService service) {
        Store.Req request = new Store.Req();
        request.method = method;
        request.path = path;
        // Carries the service's device and session tokens, so the server treats the request as
        // coming from that session.
        request.deviceToken = service.deviceToken;
        request.sessionToken = service.token;
        return request;
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            // Turns the checked JSONException into an AssertionError, so callers need no throws
            // clause and a bad literal fails the test.
            throw new AssertionError(e);
        }
    }

    private static View find(View view, String text) {
        // Depth-first search in child order. contentEquals compares the text as a CharSequence;
        // the first match wins, and null means no match anywhere.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
