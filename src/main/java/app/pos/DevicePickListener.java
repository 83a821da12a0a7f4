/*
 * Saves the Bluetooth device tapped in a picker dialog as the printer or the scanner. The tapped
 * index selects the device from the list. Its address is stored under the role key and its name
 * under "<role>_name", unless the other role already holds that address. When the printer is
 * saved, an AY-D58 name also switches the paper to 58 and a PrinterTask is submitted, then onDone
 * runs.
 */
package app.pos;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

// 把选中的蓝牙设备保存为打印机或扫码盒子
public final class DevicePickListener implements DialogInterface.OnClickListener {
    public final PosPeripheralManager owner;
    public final ArrayList devices;
    public final String role;
    public final Runnable onDone;

    public DevicePickListener(PosPeripheralManager owner, ArrayList devices, String role, Runnable onDone) {
        this.owner = owner;
        this.devices = devices;
        this.role = role;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String printerName = "设备权限已关闭";
        PosPeripheralManager manager = this.owner;
        // whichButton is used directly as a list index, so devices must be in the same order as
        // the dialog's items.
        BluetoothDevice device = (BluetoothDevice) this.devices.get(whichButton);
        String role = this.role;
        // Any role other than "printer" is checked against the stored printer address.
        String conflict = "printer".equals(role) ? "scanner" : "printer";
        String address = device.getAddress();
        SharedPreferences prefs = manager.prefs;
        // On a clash the method returns early, before anything is saved and without running
        // onDone.
        if (address.equals(prefs.getString(conflict, ""))) {
            manager.toast("打印机和扫码盒子不能选择同一设备");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().putString(role, device.getAddress());
        String nameKey = role.concat("_name");
        // The label starts as the permission-off text so it survives a SecurityException; a null
        // name becomes the unnamed-device text.
        String savedName = "设备权限已关闭";
        // 缺少蓝牙权限时 getName 会抛出 SecurityException
        try {
            savedName = device.getName();
            if (savedName == null) {
                savedName = "未命名设备";
            }
        } catch (SecurityException e) {
        }
        editor.putString(nameKey, savedName).apply();
        if ("printer".equals(role)) {
            try {
                printerName = device.getName();
                if (printerName == null) {
                    printerName = "未命名设备";
                }
            } catch (SecurityException e) {
            }
            // Locale.ROOT keeps the upper-casing independent of the device language. For example,
            // "ay-d58 bt" becomes "AY-D58 BT" and matches; other printers leave the stored paper
            // width unchanged.
            if (printerName.toUpperCase(Locale.ROOT).startsWith("AY-D58")) {
                prefs.edit().putInt("paper", 58).putBoolean("ay_d58_profile_v1", true).apply();
            }
        }
        if ("printer".equals(role)) {
            // Submitted after the editor applies above, which update the in-memory preferences at
            // once, so the task sees the new printer address.
            manager.submitTask(new PrinterTask(manager, 5));
        }
        // Reached on every non-conflict path, for both roles.
        this.onDone.run();
    }
}
