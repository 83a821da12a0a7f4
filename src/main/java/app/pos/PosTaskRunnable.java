/*
 * Runs one deferred action chosen by kind, casting target and payload to the types that kind
 * expects. Kind 0 delivers JSON to a JsonCallback and kind 1 opens a settings section. Kind 2
 * validates a device code and posts a bind request, and kind 3 passes a status to a MultiConsumer.
 * Kind 4 shows a toast through the peripheral manager and kind 5 lists pending orders in a dialog.
 * Kind 6 sizes the barcode framing rectangle, and any other kind returns a scan result to the
 * capture activity and finishes it. If kind and object types do not match, the casts throw
 * ClassCastException when run.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.profile.MultiTypeCallback;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.android.Intents;
import com.jalvalin.pos.MainActivity;
import com.jalvalin.pos.ScannerActivity;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PosTaskRunnable implements Runnable {
    public final int kind;
    /**
     * Its type depends on kind, for example MainActivity, ScannerActivity or a MultiTypeCallback.
     */
    public final Object target;
    public final Object payload;

    public PosTaskRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only the scan branch sets this, and it stays null when no image was saved.
        String imagePath = null;
        // Numbers the byte-segment extras from 0.
        int segmentIndex = 0;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((JsonCallback) target).onResult((JSONObject) payload);
                return;
            case 1:
                {
                    MainActivity activity = (MainActivity) target;
                    activity.getClass();
                    // Only the first array element is used.
                    activity.showSettingsSection(((String[]) payload)[0]);
                    return;
                }
            case 2:
                {
                    MainActivity activity = (MainActivity) target;
                    activity.getClass();
                    String code = ((EditText) payload).getText().toString().trim();
                    // Exactly six digits are needed: "012345" passes, while "12345" or "1234567"
                    // show the toast.
                    if (!code.matches("\\d{6}")) {
                        activity.showToast("请输入6位设备码");
                    } else {
                        // The loading screen appears before the request is sent. Its reply is
                        // handled by two PosResponseHandler instances with kinds 8 and 9.
                        activity.showLoadingScreen("正在绑定收银设备…");
                        ApiClient apiClient = activity.apiClient;
                        SafeJsonObject body = new SafeJsonObject();
                        body.putObject("deviceCode", code);
                        SharedPreferences prefs = activity.encryptedPrefs.prefs;
                        // Create and persist a per-install id on first bind
                        String installationId = prefs.getString("installation_id", "");
                        if (installationId == null || installationId.isEmpty()) {
                            installationId = UUID.randomUUID().toString();
                            prefs.edit().putString("installation_id", installationId).apply();
                        }
                        body.putObject("installationId", installationId);
                        body.putObject("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
                        body.putObject("appType", "android_pos");
                        apiClient.request("POST", "/api/pos/device/bind", body, activity.newRequestCallback(new PosResponseHandler(activity, 8), new PosResponseHandler(activity, 9)));
                    }
                    return;
                }
            case 3:
                {
                    SendStatus status = (SendStatus) payload;
                    ((MultiConsumer) target).accept(status);
                    return;
                }
            case 4:
                ((PosPeripheralManager) target).toast((String) payload);
                return;
            case 5:
                {
                    // Reads the shared static status, not a value from the payload.
                    ResidentStatus status = ResidentMode.status;
                    int length = status.orders.length();
                    MainActivity activity = (MainActivity) target;
                    // An empty list shows a toast instead of the dialog.
                    if (length != 0) {
                        JSONArray ids = new JSONArray();
                        StringBuilder builder = new StringBuilder();
                        int index = 0;
                        JSONArray orders;
                        // Only the first 20 pending orders are listed and confirmed
                        while (true) {
                            orders = status.orders;
                            if (index >= orders.length()) {
                                break;
                            }
                            JSONObject order = orders.optJSONObject(index);
                            // Null entries are skipped, and the index limit stops listing after
                            // position 19. For example, 25 orders give 20 listed and "另有 5 单".
                            if (order != null && index < 20) {
                                ids.put(order.optString("id"));
                                builder.append(order.optString("orderNo", order.optString("id")));
                                builder.append('\n');
                            }
                            index++;
                        }
                        // The remaining count is total minus listed, kept at 0 or above.
                        StringBuilder builder1 = builder.append("本次确认以上 ")
                                .append(ids.length()).append(" 单，另有 ")
                                .append(Math.max(0, orders.length() - ids.length()))
                                .append(" 单保留待处理。仅确认已查看，不改变配送、退款或打印状态。");
                        AlertDialog.Builder builder2 = new FontDialogBuilder(activity).setTitle("待处理来单")
                                .setMessage(builder1.toString()).setNegativeButton("关闭", null);
                        MainActionTask action = (MainActionTask) payload;
                        // "关闭" only closes the dialog, "查看订单" runs the payload action, and the
                        // positive button confirms just the listed ids.
                        builder2.setNeutralButton("查看订单", new ActionClickListener(0, action))
                                .setPositiveButton("确认以上来单已查看",
                                new RechargeDialogListener(ids, activity)).show();
                        return;
                    }
                    Toast.makeText(activity, "当前没有待确认来单", Toast.LENGTH_LONG).show();
                    return;
                }
            case 6:
                {
                    ScannerActivity activity = (ScannerActivity) target;
                    BarcodeView barcodeView = activity.barcodeView;
                    View view = (FrameLayout) payload;
                    // The frame width is 62% of the container width, capped at 620 dp, and the
                    // height is 54% of that. For example, 1000 px wide with a larger dp(620) gives
                    // 620 by 334 with integer division.
                    int min = Math.min(view.getWidth() * 62 / 100, activity.dp(620));
                    int height = Math.min(view.getWidth() * 62 / 100, activity.dp(620)) * 54 / 100;
                    barcodeView.setFramingRectSize(new Size(min, height));
                    return;
                }
            default:
                {
                    // Returns the scan result (and optionally a snapshot image) to the calling activity
                    CaptureActivity captureActivity = (CaptureActivity) ((MultiTypeCallback) target).target;
                    // A snapshot is saved only when the caller asked for it in the intent.
                    boolean saveImage = captureActivity.getIntent().getBooleanExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, false);
                    BarcodeResult stopCallback = (BarcodeResult) payload;
                    if (saveImage) {
                        // The frame comes back as a JPEG-decoded bitmap at half size in each
                        // dimension, already turned upright.
                        Bitmap bitmap = stopCallback.getBitmap();
                        try {
                            // If the file cannot be written, the failure is logged and the result
                            // is still returned, just without an image path.
                            File file = File.createTempFile("barcodeimage", ".jpg", captureActivity.getCacheDir());
                            FileOutputStream stream1 = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                            stream1.close();
                            imagePath = file.getAbsolutePath();
                        } catch (IOException e) {
                            Log.w("i", "Unable to create temporary file and store bitmap! " + e);
                        }
                    }
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.addFlags(524288);
                    intent.putExtra("SCAN_RESULT", stopCallback.getResult().getText());
                    Result result = stopCallback.getResult();
                    intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
                    byte[] rawBytes = result.getRawBytes();
                    // Raw bytes are attached only when present and non-empty.
                    if (rawBytes != null && rawBytes.length > 0) {
                        intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                    }
                    Map metadata = result.getResultMetadata();
                    if (metadata != null) {
                        ResultMetadataType extensionKey = ResultMetadataType.UPC_EAN_EXTENSION;
                        if (metadata.containsKey(extensionKey)) {
                            intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(extensionKey).toString());
                        }
                        Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
                        if (orientation != null) {
                            intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                        }
                        String correctionLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                        if (correctionLevel != null) {
                            intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", correctionLevel);
                        }
                        Iterable iterable = (Iterable) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                        if (iterable != null) {
                            // Each segment gets its own numbered extra, so two segments become _0
                            // and _1.
                            for (byte[] segment : (Iterable<byte[]>) iterable) {
                                intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, segment);
                                segmentIndex++;
                            }
                        }
                    }
                    if (imagePath != null) {
                        intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                    }
                    // -1 is Activity.RESULT_OK. The result is set before the activity finishes.
                    captureActivity.setResult(-1, intent);
                    captureActivity.finish();
                    return;
                }
        }
    }
}
