/*
 * Tests ScannerActivity the way MainActivity uses it. openScanner starts it for result with
 * request 809; scanner takes that started intent and builds the activity from it with Robolectric,
 * and deliver passes its result back to MainActivity. After CameraStandIn.install, codes are
 * handed to the scanner with CameraStandIn.showCode, whose non-null return means the code was read
 * and null means it was refused. Without install, the scanner asks for the camera permission with
 * request 810, and a denial finishes it as canceled.
 */
package com.jalvalin.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.CameraStandIn;

/** ScannerActivity as MainActivity.openScanner starts it (request 809) and MainActivity takes its result back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerJobsTest {

    /** Starts the ScannerActivity that MainActivity asked for (request 809). */
    private static ScannerActivity scanner(PosHost host) {
        // Each call takes the next started intent, so openScanner calls and scanner calls must
        // pair up in order.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(809, started.requestCode);
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
    }

    /** Hands the scanner's result to MainActivity, as Android does when it finishes. */
    private static void deliver(PosHost host, ScannerActivity scanner) throws InterruptedException {
        // The scanner's own intent identifies the request, and the code and data are whatever the
        // scanner passed to setResult.
        shadowOf(host.activity).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        host.settle();
    }

    @Test
    public void memberCodeScannedWithTheCameraLogsTheMemberIn() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        CameraStandIn.install(host.activity);
        host.click("顾客").click("扫描会员码");
        ScannerActivity scanner = scanner(host);
        assertTrue(hostTexts(scanner).contains("请将会员二维码置于中部框内"));

        assertNotNull(CameraStandIn.showCode(scanner, "MEMBER-8F3A2C"));
        // A read code finishes the scanner with RESULT_OK and the code's text under the "result"
        // extra.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("MEMBER-8F3A2C", shadowOf(scanner).getResultIntent().getStringExtra("result"));
        deliver(host, scanner);
        // The failure message lists every text on the screen.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("张三 · ")));
    }

    @Test
    public void memberModeReadsOnlyQrCodesPaymentModeAlsoBarcodes() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        CameraStandIn.install(host.activity);
        host.activity.openScanner("member");
        ScannerActivity member = scanner(host);
        // Member mode refuses a CODE_128 barcode and keeps scanning.
        assertNull(CameraStandIn.showCode(member, "MEMBER-8F3A2C", BarcodeFormat.CODE_128));
        assertFalse(member.isFinishing());

        host.activity.openScanner("payment");
        ScannerActivity payment = scanner(host);
        assertTrue(hostTexts(payment).contains("请将顾客付款码置于中部框内"));
        // Payment mode accepts the same format and returns the digits unchanged.
        assertNotNull(CameraStandIn.showCode(payment, "134567890123456789", BarcodeFormat.CODE_128));
        assertEquals("134567890123456789", shadowOf(payment).getResultIntent().getStringExtra("result"));

        host.activity.openScanner("douyin");
        assertTrue(hostTexts(scanner(host)).contains("请将抖音团购券二维码置于中部框内"));
    }

    @Test
    public void deniedCameraAndCancelReturnCanceled() throws Exception {
        PosHost host = PosHost.loggedIn("1234");
        host.activity.openScanner("member");
        ScannerActivity denied = scanner(host);
        // Without install the scanner asks for CAMERA under request 810, and a denial finishes it
        // canceled, which MainActivity reports with a toast.
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(810, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(810, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        deliver(host, denied);
        assertEquals("已取消扫描", ShadowToast.getTextOfLatestToast());

        CameraStandIn.install(host.activity);
        host.activity.openScanner("member");
        ScannerActivity scanner = scanner(host);
        // The cancel button also finishes with RESULT_CANCELED.
        view(scanner.getWindow().getDecorView(), "取消").performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    /** The texts the scanner shows. */
    private static List<String> hostTexts(ScannerActivity scanner) {
        List<String> out = new ArrayList<>();
        // A null match only gathers texts. Unlike the helpers in SaleJobsTest, this one ignores
        // visibility and keeps empty texts.
        collect(scanner.getWindow().getDecorView(), out, null);
        return out;
    }

    private static View view(View root, String text) {
        List<View> found = new ArrayList<>();
        // found.add runs only after a match and returns true; the list of texts is thrown away. If
        // nothing matches, get(0) throws.
        collect(root, new ArrayList<>(), v -> text.contentEquals(((TextView) v).getText()) && found.add(v));
        return found.get(0);
    }

    private static void collect(View view, List<String> out, java.util.function.Predicate<View> match) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
            if (match != null) match.test(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, match);
        }
    }
}
