package standin;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in (test host only): Robolectric has no camera. This shadow of zxing-android-embedded's CameraPreview
 * opens none: resume() and pause() only start and stop a pretend preview. Pictures reach the decoder through
 * CameraStandIn. Register it together with StandInBarcodeView.
 */
@Implements(CameraPreview.class)
public class StandInCameraPreview extends ShadowViewGroup {
    volatile boolean previewing;

    @Implementation
    protected void resume() {
        Util.validateMainThread();
        previewing = true;
    }

    @Implementation
    protected void pause() {
        Util.validateMainThread();
        previewing = false;
    }
}
