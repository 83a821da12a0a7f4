/*
 * Runs one of several unrelated jobs behind a single Runnable: kind chooses the job, and host, arg
 * and payload hold its objects, cast to the types that job expects. Kind 0 closes the payment QR
 * dialog and prints the order's receipt when PosHelper allows it. Kind 1 loads a font asset and
 * posts the result back through the font manager's handler. Kind 2 forwards a poll only for the
 * sound player's current MediaPlayer, and kind 3 lists bonded Bluetooth devices so one can be
 * picked. Any other kind sets a shared flag, closes the dialog and runs a follow-up.
 */
package app.pos;

import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.media.MediaPlayer;

import com.jalvalin.pos.MainActivity;

import app.pos.data.PosHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shared runnable; {@code kind} selects which task runs with the given objects.
 */
public final class ScanTask
implements Runnable {
    /**
     * Values 0 to 3 have their own case in run; every other value falls to the default branch.
     */
    public final int kind;
    public final Object host;
    public final Object arg;
    public final Object payload;

    public ScanTask(Object host, Object arg, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                // The caller can read the flag array after this branch has run.
                boolean[] handled = (boolean[])this.host;
                PaymentQrDialog scanner = (PaymentQrDialog)this.arg;
                // The flag is set before dismiss, so it is already true while the dialog closes.
                handled[0] = true;
                scanner.dismiss();
                ((Runnable)this.payload).run();
                return;
            }
            case 0: {
                MainActivity activity = (MainActivity)this.host;
                PaymentQrDialog scanner = (PaymentQrDialog)this.arg;
                JSONObject order = (JSONObject)this.payload;
                // The dialog closes whether or not a receipt is printed.
                scanner.dismiss();
                PosPeripheralManager printerManager = activity.peripheralManager;
                JSONObject catalog = activity.catalog;
                printerManager.getClass();
                // Printing is skipped when the helper rejects the order against the activity's
                // catalog.
                if (PosHelper.shouldPrintOrder(order, catalog)) {
                    printerManager.printReceipt(order, catalog, false);
                }
                return;
            }
            case 1: {
                FontManager fontManager = (FontManager)this.host;
                String fontId = (String)this.arg;
                SyncCursor request = (SyncCursor)this.payload;
                Typeface typeface = null;
                try {
                    // 未知字体一律按 system 处理，此时没有对应的 asset 文件。
                    String normalized;
                    // A null id becomes the empty string so the switch cannot throw, and any id
                    // outside the three known fonts becomes "system".
                    switch (fontId == null ? "" : fontId) {
                        case "kingnam-maiyuan":
                        case "chill-round":
                        case "wenkai-gb":
                            normalized = fontId;
                            break;
                        default:
                            normalized = "system";
                            break;
                    }
                    String assetPath;
                    // Each known font maps to one asset file, and "system" gets an empty path.
                    switch (normalized) {
                        case "kingnam-maiyuan":
                            assetPath = "fonts/kingnam-maiyuan-v1.20.ttf";
                            break;
                        case "chill-round":
                            assetPath = "fonts/chill-round-v1.805.ttf";
                            break;
                        case "wenkai-gb":
                            assetPath = "fonts/wenkai-gb-v1.522.ttf";
                            break;
                        default:
                            assetPath = "";
                            break;
                    }
                    // A RuntimeException from loading is swallowed and leaves typeface null, but
                    // the result is still posted afterwards.
                    typeface = Typeface.createFromAsset(fontManager.context.getAssets(), assetPath);
                }
                catch (RuntimeException runtimeException) {}
                // The fontId is passed back as it was given, not the normalized one.
                fontManager.handler.post(new AsyncLoadTask(fontManager, typeface, fontId, request, 0));
                return;
            }
            case 2: {
                SoundPlayer soundPlayer = (SoundPlayer)this.host;
                MediaPlayer mediaPlayer = (MediaPlayer)this.arg;
                PollRunnable pollRunnable = (PollRunnable)this.payload;
                // 仅处理当前活跃的 MediaPlayer。
                if (soundPlayer.player == mediaPlayer) {
                    // A player that has been replaced since this task was scheduled is skipped, so
                    // it cannot drive the poll.
                    pollRunnable.run();
                }
                return;
            }
            case 3: {
                PosPeripheralManager posPeripheralManager = (PosPeripheralManager)this.host;
                String deviceType = (String)this.arg;
                Runnable connectedAction = (Runnable)this.payload;
                posPeripheralManager.getClass();
                try {
                    // The bonded set is copied into a list so that each row index matches a device
                    // index for the pick listener.
                    ArrayList<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>(posPeripheralManager.getBluetoothAdapter().getBondedDevices());
                    if (bondedDevices.isEmpty()) {
                        // With no bonded devices, the dialog offers a shortcut to the system
                        // Bluetooth settings instead of an empty list.
                        new FontDialogBuilder(posPeripheralManager.activity).setTitle("暂无已配对设备").setMessage("请先在平板系统蓝牙设置中配对设备，再返回选择。").setPositiveButton("蓝牙设置", new DialogClickHandler2(posPeripheralManager, 6)).setNegativeButton("取消", null).show();
                        return;
                    }
                    String[] rows = new String[bondedDevices.size()];
                    for (int i = 0; i < bondedDevices.size(); ++i) {
                        String name;
                        try {
                            // A null name shows a placeholder, and a SecurityException on the name
                            // shows a permission notice while the address is still read.
                            name = bondedDevices.get(i).getName();
                            if (name == null) {
                                name = "未命名设备";
                            }
                        }
                        catch (SecurityException error) {
                            name = "设备权限已关闭";
                        }
                        rows[i] = name + "\n" + bondedDevices.get(i).getAddress();
                    }
                    // The title depends only on whether deviceType equals "printer"; any other
                    // value gets the serial scanner title. The listener receives the same list and
                    // connectedAction.
                    new FontDialogBuilder(posPeripheralManager.activity).setTitle("printer".equals(deviceType) ? "选择 ESC/POS 蓝牙小票机" : "选择 SPP 串口扫码设备").setItems(rows, new DevicePickListener(posPeripheralManager, bondedDevices, deviceType, connectedAction)).setNegativeButton("取消", null).show();
                }
                catch (SecurityException error) {
                    // A permission loss while reading the adapter or the bonded set gets its own
                    // message, and other failures get a general one.
                    posPeripheralManager.toast("附近设备权限已关闭，请重新授权");
                }
                catch (Exception error) {
                    posPeripheralManager.toast("无法读取蓝牙设备，请检查蓝牙开关和附近设备权限");
                }
                return;
            }
        }
    }
}
