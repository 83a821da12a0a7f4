/*
 * Routes clicks from the printer and scanner settings dialogs to the peripheral manager. The
 * option fixed at construction decides which preference the clicked index writes. Afterwards the
 * handler reopens the settings dialog, shows a toast, asks for Bluetooth permission, or opens the
 * system Bluetooth screen. Preferences are saved with apply, so the write is asynchronous while
 * the follow-up UI runs at once.
 */
package app.pos;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * 打印机与扫码设置对话框的点击处理。
 * 通过 option 区分具体设置项，默认重新显示设置对话框。
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int option;
    public final PosPeripheralManager owner;

    public DialogClickHandler2(final PosPeripheralManager owner, final int option) {
        this.option = option;
        this.owner = owner;
    }

    @Override public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (this.option) {
            case 0: {
                // Index 0 stores 58 as the paper width; any other index stores 80.
                owner.prefs.edit().putInt("paper", (which == 0) ? 58 : 80).apply();
                dialogInterface.dismiss();
                owner.showSettingsDialog();
                break;
            }
            case 1: {
                // The index picks hid, spp or camera; an index outside 0..2 throws before anything
                // is saved.
                owner.prefs.edit().putString("scanner_mode", new String[]{"hid", "spp", "camera"}[which]).apply();
                // Only spp, index 1, needs Bluetooth; the other modes confirm with a toast
                // straight away, and this branch leaves the dialog open.
                if (which == 1) {
                    // The mode is saved before permission is asked. Task 4 shows its toast only
                    // through ScanTask, which runWithBluetoothPermission runs.
                    owner.runWithBluetoothPermission(new ScanTask(owner, "scanner", new PrinterTask(owner, 4), 3));
                    break;
                }
                owner.toast("扫码模式已保存");
                break;
            }
            case 2: {
                // For columns here and speed below, index 1 turns the option on and any other
                // index turns it off.
                owner.prefs.edit().putBoolean("printer_columns", which == 1).apply();
                dialogInterface.dismiss();
                owner.toast("已保存，请先打印测试小票确认效果");
                break;
            }
            case 3: {
                owner.prefs.edit().putBoolean("printer_conservative", which == 1).apply();
                dialogInterface.dismiss();
                owner.toast("速度已保存，请打印测试小票确认效果");
                break;
            }
            case 4: {
                // Options 4 and 5 ignore the clicked index and store a fixed output mode before
                // reopening settings.
                owner.prefs.edit().putString("printer_output", "native").apply();
                owner.showSettingsDialog();
                break;
            }
            case 5: {
                owner.prefs.edit().putString("printer_output", "image").apply();
                owner.showSettingsDialog();
                break;
            }
            case 6: {
                // Opens the system Bluetooth settings screen without dismissing the dialog.
                owner.activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                break;
            }
            // Any other option just reopens settings; PrinterTask's print-failure dialog uses
            // option 7 to get here.
            default: {
                owner.showSettingsDialog();
                break;
            }
        }
    }
}
