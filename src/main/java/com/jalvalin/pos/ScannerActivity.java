/*
 * A full-screen camera scanner that reports the codes it reads through a callback. It asks for
 * camera permission with request code 810 when needed and builds the scanner only after permission
 * is granted. setupScanner lays out a BarcodeView, an overlay, a hint and a cancel button, then
 * starts continuous decoding with formats chosen by the mode extra. Cancelling or refusing the
 * permission finishes the activity with RESULT_CANCELED.
 */
package com.jalvalin.pos;

import common.ActionRequest;

import app.pos.FontManager;
import app.pos.PosTaskRunnable;
import app.pos.ScannerOverlayView;
import app.pos.SpinnerTicker;
import app.pos.data.PosHelper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.EnumSet;
import java.util.HashMap;

public final class ScannerActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;
    public final android.os.Handler handler = new android.os.Handler();
    public BarcodeView barcodeView;
    public float scanProgress;
    public boolean paused;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the camera preview out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (PosHelper.checkCameraPermission(this) == PackageManager.PERMISSION_GRANTED) setupScanner();
        else PosHelper.requestPermissionsFiltered(this, new String[]{Manifest.permission.CAMERA}, 810);
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission, an empty result array or any other request code ends the scan as
        // cancelled.
        if (requestCode == 810 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setupScanner();
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public final void setupScanner() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        barcodeView = new BarcodeView(this);
        root.addView(barcodeView, new FrameLayout.LayoutParams(-1, -1));
        ScannerOverlayView overlay = new ScannerOverlayView(this);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        TextView hint = new TextView(this);
        // The hint depends on the mode extra: member mode and one other named mode get their own
        // prompts, and any other value, null included, asks for the customer's payment code.
        hint.setText("member".equals(getIntent().getStringExtra("mode"))
                ? "请将会员二维码置于中部框内"
                : "douyin".equals(getIntent().getStringExtra("mode"))
                ? "请将抖音团购券二维码置于中部框内"
                : "请将顾客付款码置于中部框内");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP);
        hintParams.topMargin = dp(24);
        root.addView(hint, hintParams);

        TextView cancel = new TextView(this);
        cancel.setText("取消");
        cancel.setTextColor(0xFFFFFFFF);
        cancel.setTextSize(16);
        cancel.setGravity(Gravity.CENTER);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(dp(88), dp(52), Gravity.TOP | Gravity.RIGHT);
        cancelParams.topMargin = dp(18);
        root.addView(cancel, cancelParams);

        setContentView(root);
        FontManager.register(root);

        root.post(new PosTaskRunnable(this, root, 6));

        // Member mode decodes only QR codes; every other mode also accepts six common
        // one-dimensional formats.
        EnumSet<BarcodeFormat> formats = "member".equals(getIntent().getStringExtra("mode"))
                ? EnumSet.of(BarcodeFormat.QR_CODE)
                : EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF);
        HashMap<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.TRY_HARDER, true);
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(formats, hints, null, DEFAULT_VALUE));
        ActionRequest callback = new ActionRequest(this, hint, 10);
        // Continuous decode mode: every decoded code goes to the callback.
        barcodeView.decodeContinuous(callback);
        handler.post(new SpinnerTicker(this, overlay));
        // The view is resumed here explicitly, because onResume may already have run while
        // barcodeView was still null during the permission request.
        barcodeView.resume();
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 2.0, dp(52) gives 104 and dp(18)
     * gives 36.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override public final void onResume() {
        super.onResume();
        // barcodeView stays null until setupScanner runs, so resume and pause must skip it while
        // permission is still pending.
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }
    
    @Override public final void onPause() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override public final void onDestroy() {
        // Clears the spinner ticker posted in setupScanner so it stops running after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
