/*
 * Robolectric tests that open the group-buy coupon panel from the 功能 tab through PosHost, read its
 * dialog's texts and click its controls by label. They scan or type a code, verify and cancel with
 * a confirmation, cut the network mid-cancel so the result stays pending until the official state
 * is queried, toggle read-only lookups, and check that the panel won't open while a payment is
 * under way.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The group-buy coupon panel (功能 → 抖音团购券 · 扫码核销). */
@RunWith(RobolectricTestRunner.class)
public class CouponPanelJobsTest {

    /**
     * The 本店核销已启用 line shows the panel came up with verifying enabled.
     */
    static PosHost openPanel() throws Exception {
        PosHost host = PosHost.loggedIn("1234").click("功能").click("抖音团购券 · 扫码核销");
        assertTrue(texts(host).contains("本店核销已启用"));
        return host;
    }

    /**
     * Reading the panel dialog's own window keeps its texts visible to the test even under a
     * confirmation dialog.
     */
    static View panel(PosHost host) {
        return host.activity.couponPanel.dialog.getWindow().getDecorView();
    }

    /** The panel's visible texts, even while a confirmation dialog was shown over it. */
    static List<String> texts(PosHost host) {
        List<String> out = new ArrayList<>();
        PosHost.collect(panel(host), out);
        return out;
    }

    /** Clicks the panel control showing `text` (a switch itself, else the view taking the click). */
    static void click(PosHost host, String text) throws Exception {
        View view = PosHost.find(panel(host), text);
        assertNotNull("no \"" + text + "\" in " + texts(host), view);
        while (!(view instanceof CompoundButton) && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        // The loop above has climbed to the view itself if a switch, else the nearest ancestor
        // with a click listener, else the topmost View ancestor.
        view.performClick();
        host.settle();
    }

    /** A code typed by hand or by the scanner gun, then 查询输入的券. */
    static void query(PosHost host, String code) throws Exception {
        host.activity.couponPanel.codeInput.setText(code);
        click(host, "查询输入的券");
    }

    @Test
    public void couponIsScannedVerifiedListedQueriedAndCancelled() throws Exception {
        PosHost host = openPanel();
        click(host, "摄像头扫描团购券\n点击打开摄像头，对准券二维码");
        MemberJobsTest.scanWithCamera(host, "DY202400002");
        assertTrue(texts(host).contains("美式咖啡兑换券×2"));
        click(host, "确认核销这一张券");
        // The confirmation is its own dialog, so its 确认 is clicked through the host rather than
        // the panel.
        host.click("确认");
        assertTrue(texts(host).contains("官方确认已核销"));
        click(host, "刷新核销记录");
        assertTrue(texts(host).contains("核销记录"));
        click(host, "撤销本次核销");
        host.click("确认");
        assertTrue(texts(host).contains("官方确认已撤销"));
        click(host, "查询原券官方状态");
        assertTrue(texts(host).contains("官方状态：已撤销"));
    }

    @Test
    public void aCancelLostOnTheWayIsSettledByTheOfficialState() throws Exception {
        PosHost host = openPanel();
        click(host, "手工输入 / 扫码枪输入  +");
        query(host, "DY202400002");
        click(host, "确认核销这一张券");
        host.click("确认");
        // offline returns the working factory, restored in finally so later steps run online.
        SSLSocketFactory online = InventoryJobsTest.offline();
        try {
            click(host, "撤销本次核销");
            host.click("确认");
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
        // The cancel got no reply, so its outcome stays pending and the code input stays locked.
        assertTrue(texts(host).contains("撤销结果待核对"));
        assertFalse(host.activity.couponPanel.codeInput.isEnabled());
        click(host, "查询原券官方状态");
        // The official state shows the coupon still verified, which settles the pending cancel and
        // reopens the input.
        assertTrue(texts(host).contains("官方确认已核销"));
        assertTrue("the cancel never happened, so scanning opens again", host.activity.couponPanel.codeInput.isEnabled());
        click(host, "撤销本次核销");
        host.click("确认");
        assertTrue(texts(host).contains("官方确认已撤销"));
    }

    @Test
    public void recordActionsFollowStateSupportAndReadOnly() throws Exception {
        PosHost host = openPanel();
        click(host, "手工输入 / 扫码枪输入  +");
        // A blank code is refused with a prompt.
        query(host, " ");
        assertTrue("an empty code is refused", texts(host).contains("请扫描团购券，或先输入券码。"));
        query(host, "DY202400003");
        assertTrue(texts(host).contains("仅限外卖平台使用"));
        assertFalse("an unsupported coupon offers no verify", texts(host).contains("确认核销这一张券"));
        // The switch makes later lookups read-only; toggling it again restores verify.
        click(host, "只查询可用券");
        query(host, "DY202400001");
        assertFalse("read-only offers no verify", texts(host).contains("确认核销这一张券"));
        assertTrue(texts(host).contains("只读查券模式已开启，本次不会提交核销。"));
        click(host, "只查询可用券");
        assertTrue(texts(host).contains("确认核销这一张券"));
        click(host, "刷新核销记录");
        // After a records refresh, the earlier lookup counts as history and must be scanned again.
        assertTrue("an earlier lookup is history only", texts(host).contains("历史查券记录，请重新扫描后核销。"));
    }

    @Test
    public void panelIsRefusedWhileAPaymentIsBusy() throws Exception {
        // startRecharge leaves a payment pending, so the panel button is disabled and a forced
        // click only shows a toast.
        PosHost host = MemberJobsTest.startRecharge("13800000001", 0, 1);
        assertNotNull(host.activity.pendingPaymentIntent);
        MemberJobsTest.clickBehind(host, "点餐");
        MemberJobsTest.clickBehind(host, "功能");
        View button = PosHost.find(host.activity.getWindow().getDecorView(), "抖音团购券 · 扫码核销");
        assertFalse(button.isEnabled());
        button.performClick();
        host.settle();
        assertEquals("请先完成当前收款", MemberJobsTest.toast());
        assertNull(host.activity.couponPanel);
    }
}
