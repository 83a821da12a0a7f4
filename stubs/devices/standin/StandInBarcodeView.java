package standin;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;

/**
 * Stand-in (test host only): a shadow of zxing-android-embedded's BarcodeView that keeps the callback the app
 * gives decodeSingle/decodeContinuous and starts no decoder thread; CameraStandIn decodes a picture with the
 * view's own DecoderFactory and hands the result here, where it goes to the callback as BarcodeView's result
 * handler would. The rest of BarcodeView (setDecoderFactory, pause, ...) is the real code.
 */
@Implements(BarcodeView.class)
public class StandInBarcodeView extends StandInCameraPreview {
    @RealObject BarcodeView view;
    volatile BarcodeCallback callback;
    boolean single;

    @Implementation
    protected void decodeSingle(BarcodeCallback callback) {
        this.callback = callback;
        single = true;
    }

    @Implementation
    protected void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
        single = false;
    }

    @Implementation
    protected void stopDecoding() {
        callback = null;
    }

    /** On the main thread, as BarcodeView's result handler: the decoded code, then the possible result points. */
    void deliver(BarcodeResult result, List<ResultPoint> points) {
        if (result != null && callback != null) {
            callback.barcodeResult(result);
            if (single) view.stopDecoding();
        }
        if (callback != null) callback.possibleResultPoints(points);
    }
}
