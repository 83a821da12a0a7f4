/*
 * Handles taps on the options of the peripheral settings dialog. Each listener holds one option
 * index. It dismisses the dialog first, then starts a printer or scanner action, opens a follow-up
 * choice dialog, or flips a preference. Bluetooth scanning and diagnostics go through
 * runWithBluetoothPermission. Follow-up dialogs report back through DialogClickHandler2 with
 * indices 0 to 5, and the two toggles reopen the settings dialog so it shows the new state.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// 外设设置对话框中各选项的点击处理：先关闭对话框，再按 option 执行对应操作。
public final class PrintOptionClickListener implements View.OnClickListener {
    public final PosPeripheralManager settings;
    public final AlertDialog dialog;
    public final int option;

    public PrintOptionClickListener(PosPeripheralManager settings, AlertDialog dialog, int option) {
        this.settings = settings;
        this.dialog = dialog;
        this.option = option;
    }

    @Override
    public final void onClick(View view) {
        PosPeripheralManager manager = settings;
        // Dismissal comes before the switch, so the old dialog is gone even for options that
        // reopen settings through showSettingsDialog.
        dialog.dismiss();
        switch (option) {
            case 0:
                // PrinterTask 0 is the callback handed to ScanTask, and the scan is wrapped in the
                // Bluetooth permission check.
                PrinterTask printerTask = new PrinterTask(manager, 0);
                manager.runWithBluetoothPermission(new ScanTask(manager, "printer", printerTask, 3));
                return;
            case 1:
                manager.printReceipt(null, null, true);
                return;
            case 2:
                // Index 0 is preselected only when getPaperWidth returns 58. Any other width
                // preselects the second entry.
                new FontDialogBuilder(manager.activity)
                        .setTitle("小票纸宽")
                        .setSingleChoiceItems(
                                new String[] { "58 mm（384 点）", "80 mm（576 点）" },
                                manager.getPaperWidth() == 58 ? 0 : 1,
                                new DialogClickHandler2(manager, 0))
                        .show();
                return;
            case 3:
                SharedPreferences sharedPreferences = manager.prefs;
                // Flips auto_print. A missing key counts as true, so the first tap stores false.
                sharedPreferences.edit().putBoolean("auto_print", !sharedPreferences.getBoolean("auto_print", true)).apply();
                manager.showSettingsDialog();
                return;
            case 4:
                new FontDialogBuilder(manager.activity).setTitle("扫码设备的数据输出方式")
                        .setItems(
                                new String[] { "键盘式 HID：扫码后输入数字并回车", "串口 SPP：标准蓝牙串口输出", "平板摄像头" },
                                new DialogClickHandler2(manager, 1))
                        .setNegativeButton("取消", null).show();
                return;
            case 5:
                // Same scan flow as option 0, but for scanners, with PrinterTask 1 as the
                // callback.
                PrinterTask scannerTask = new PrinterTask(manager, 1);
                manager.runWithBluetoothPermission(new ScanTask(manager, "scanner", scannerTask, 3));
                return;
            case 6:
                // scanner_mode defaults to hid. Only camera mode blocks the external scanner test
                // dialog.
                String scannerMode = manager.prefs.getString("scanner_mode", "hid");
                if ("camera".equals(scannerMode)) {
                    manager.toast("当前是摄像头模式，请先选择外接扫码模式");
                } else {
                    PosPeripheralManager manager2 = manager;
                    // MultiConsumer 0 and PrinterTask 2 are the callbacks, and EmptyTask fills the
                    // Runnable slot that should do nothing.
                    manager2.showScanDialog(-1.0D,
                            new MultiConsumer(0, manager2),
                            new PrinterTask(manager, 2),
                            new EmptyTask(),
                            true);
                }
                return;
            case 7:
                PosPeripheralManager manager3 = manager;
                // Opens the system Bluetooth settings screen through its standard intent action.
                manager3.activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                return;
            case 8:
                // Both printer keys are removed in one edit so they are applied together, then
                // PrinterTask 5 is submitted.
                manager.prefs.edit().remove("printer").remove("printer_name").apply();
                manager.submitTask(new PrinterTask(manager, 5));
                manager.toast("已清除打印机选择");
                return;
            case 9:
                // diagnosticsAction runs only through the permission wrapper, while
                // updateCheckAction runs directly.
                manager.runWithBluetoothPermission(manager.diagnosticsAction);
                return;
            case 10:
                manager.updateCheckAction.run();
                return;
            case 11:
                // printer_columns set to true preselects the compatibility entry at index 1. A
                // missing key means standard mode.
                boolean columnMode = manager.prefs.getBoolean("printer_columns", false);
                new FontDialogBuilder(manager.activity)
                        .setTitle("图片打印模式")
                        .setSingleChoiceItems(
                                new String[] { "标准模式（小段图片）", "兼容模式（旧式图片指令）" },
                                columnMode ? 1 : 0,
                                new DialogClickHandler2(manager, 2))
                        .setNegativeButton("取消", null).show();
                return;
            case 12:
                // printer_conservative follows the same pattern. True preselects the conservative
                // speed at index 1.
                boolean conservative = manager.prefs.getBoolean("printer_conservative", false);
                new FontDialogBuilder(manager.activity)
                        .setTitle("打印速度")
                        .setSingleChoiceItems(
                                new String[] { "标准提速（推荐）", "保守速度（出现乱码时选择）" },
                                conservative ? 1 : 0,
                                new DialogClickHandler2(manager, 3))
                        .setNegativeButton("取消", null).show();
                return;
            case 13:
                // An empty stored value shows the default message. A value that fails to parse
                // also keeps the default message, because the catch leaves timingMessage
                // unchanged.
                String timingText = manager.prefs.getString("last_print_timing", "");
                String timingMessage = "尚无新版打印记录。请先打印测试小票，再查看耗时。";
                if (!timingText.isEmpty()) {
                    try {
                        JSONObject timing = new JSONObject(timingText);
                        // The output line says text template when outputFormat is native,
                        // otherwise compatibility image if columns is true, otherwise standard
                        // image. sendCompletedMillis falls back to totalMillis when it is absent.
                        timingMessage = (timing.optBoolean("completed")
                                ? "数据已发送，请核对出纸"
                                : "发送未完成，请先核对纸张再决定是否重打")
                                + "\n纸宽：" + timing.optInt("paperWidth") + " mm"
                                + "\n输出："
                                + ("native".equals(timing.optString("outputFormat")) ? "文字模板"
                                : timing.optBoolean("columns") ? "兼容图片" : "标准图片")
                                + "\n速度：" + (timing.optBoolean("conservative") ? "保守速度" : "标准提速")
                                + "\n蓝牙连接复用：" + (timing.optBoolean("connectionReused") ? "是" : "否")
                                + "\n等待连接准备："
                                + PosPeripheralManager.formatSeconds(timing.optLong("queueMillis"))
                                + "\n蓝牙连接："
                                + PosPeripheralManager.formatSeconds(timing.optLong("connectMillis"))
                                + "\n数据发送完成耗时："
                                + PosPeripheralManager.formatSeconds(timing.optLong("sendCompletedMillis", timing.optLong("totalMillis")));
                        // Only completed sends add the render, send, tail-wait and size lines.
                        // tailWaitMillis defaults to 1500 ms, and the guard line appears only when
                        // asyncGuardMillis is above 0. Size is bytes / 1024 with one decimal, so
                        // 15360 becomes 15.0 KB.
                        if (timing.optBoolean("completed")) {
                            timingMessage += "\n生成小票："
                                    + PosPeripheralManager.formatSeconds(timing.optLong("renderMillis"))
                                    + "\n发送与节流等待："
                                    + PosPeripheralManager.formatSeconds(timing.optLong("sendMillis"))
                                    + "\n发送后保护："
                                    + PosPeripheralManager.formatSeconds(timing.optLong("tailWaitMillis", 1_500L))
                                    + (timing.optLong("asyncGuardMillis") > 0
                                    ? "\n连接保持保护："
                                    + PosPeripheralManager.formatSeconds(timing.optLong("asyncGuardMillis"))
                                    + "（期间不可再打印或安装更新）"
                                    : "")
                                    + "\n发送数据："
                                    + String.format(Locale.CHINA, "%.1f KB",
                                    timing.optLong("bytes") / 1024.0);
                        }
                        // fallbackReason is appended word for word whenever it is present.
                        if (!timing.optString("fallbackReason").isEmpty()) {
                            timingMessage += "\n" + timing.optString("fallbackReason");
                        }
                        timingMessage += "\n\n数据发送完成不代表出纸完成。请从点击打印到最后走纸停止现场计时；首次连接和连续打印分别测试。";
                    } catch (JSONException ignored) {
                    }
                }
                new FontDialogBuilder(manager.activity)
                        .setTitle("最近一次打印耗时")
                        .setMessage(timingMessage)
                        .setPositiveButton("知道了", null)
                        .show();
                return;
            case 14:
                // The text template and image compatibility choices go to DialogClickHandler2
                // indices 4 and 5.
                new FontDialogBuilder(manager.activity)
                        .setTitle("小票输出方式")
                        .setMessage("文字模板使用打印机中文字库。请先打印测试小票，核对中文、大号单号与金额；若设备不支持中文字库，可切换图片兼容。")
                        .setPositiveButton("文字模板（推荐）", new DialogClickHandler2(manager, 4))
                        .setNeutralButton("图片兼容", new DialogClickHandler2(manager, 5))
                        .setNegativeButton("取消", null)
                        .show();
                return;
            case 15:
                // Reads the current state through isAutoPrintEnabled, stores its opposite under
                // incoming_auto_print, then reopens settings to show the change.
                boolean autoPrintIncoming = !manager.isAutoPrintEnabled();
                manager.prefs.edit()
                        .putBoolean("incoming_auto_print", autoPrintIncoming)
                        .apply();
                manager.showSettingsDialog();
                return;
            // An unknown option only dismisses the dialog.
            default:
        }
    }
}
