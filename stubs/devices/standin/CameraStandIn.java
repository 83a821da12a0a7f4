package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DecoderResultPointCallback;
import com.journeyapps.barcodescanner.SourceData;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in (test host only): the tablet's back camera for the zxing scanner. Needs the shadows
 * StandInCameraPreview and StandInBarcodeView. showCode renders a code with ZXing into a camera frame (NV21),
 * decodes the frame for real with the decoder the app's DecoderFactory makes (its formats and hints), and hands
 * the BarcodeResult to the BarcodeCallback the app gave decodeContinuous/decodeSingle, on the main looper.
 */
public final class CameraStandIn {
    private CameraStandIn() {
    }

    /** One back camera (ShadowCamera) and the CAMERA permission granted. */
    public static void install(Context context) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Holds a QR code of the text in front of the activity's BarcodeView; see showCode(BarcodeView, ...). */
    public static BarcodeResult showCode(Activity activity, String text) throws WriterException {
        return showCode(activity, text, BarcodeFormat.QR_CODE);
    }

    public static BarcodeResult showCode(Activity activity, String text, BarcodeFormat format) throws WriterException {
        BarcodeView view = find(activity.getWindow().getDecorView());
        if (view == null) throw new IllegalStateException("no BarcodeView on screen");
        return showCode(view, text, format);
    }

    /**
     * Returns the decoded result, which the callback has received when this returns (the main looper is idled);
     * null, with nothing delivered, when the preview is not running, nothing decodes, or the code doesn't decode
     * with the app's formats and hints (e.g. a CODE_128 picture in QR-only mode).
     */
    public static BarcodeResult showCode(BarcodeView view, String text, BarcodeFormat format) throws WriterException {
        StandInBarcodeView camera = Shadow.extract(view);
        if (!camera.previewing || camera.callback == null) return null;
        EnumMap<EncodeHintType, Object> encodeHints = new EnumMap<>(EncodeHintType.class);
        encodeHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                || format == BarcodeFormat.AZTEC;
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 480, square ? 480 : 160, encodeHints);
        int width = matrix.getWidth() & ~1;
        int height = matrix.getHeight() & ~1;
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) nv21[y * width + x] = (byte) (matrix.get(x, y) ? 16 : 235);
        }
        SourceData frame = new SourceData(nv21, width, height, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, width, height));
        // As BarcodeView.createDecoder: the app's factory, plus the result point callback.
        DecoderResultPointCallback pointCallback = new DecoderResultPointCallback();
        HashMap<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, pointCallback);
        Decoder decoder = view.getDecoderFactory().createDecoder(hints);
        pointCallback.setDecoder(decoder);
        Result raw = decoder.decode(frame.createSource());
        BarcodeResult result = raw == null ? null : new BarcodeResult(raw, frame);
        List<ResultPoint> points = BarcodeResult.transformResultPoints(decoder.getPossibleResultPoints(), frame);
        new Handler(Looper.getMainLooper()).post(() -> camera.deliver(result, points));
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    static BarcodeView find(View view) {
        if (view instanceof BarcodeView) return (BarcodeView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BarcodeView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
