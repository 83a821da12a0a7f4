/*
 * When the scanner dialog appears, sets its status text according to scanner mode. In spp mode
 * with a saved scanner, it connects through a task run behind the Bluetooth permission request.
 * Without a saved scanner, it suggests the camera.
 */
package app.pos;

/**
 * Both preference reads have defaults, so a missing scanner_mode counts as hid and shows the
 * external-device waiting text.
 */
public final class ScannerShowListener implements android.content.DialogInterface.OnShowListener { public final PosPeripheralManager owner; public final PaymentQrDialog host; public final ScanResultConsumer callback; public final int sessionId; public ScannerShowListener(PosPeripheralManager o, PaymentQrDialog h, int i, ScanResultConsumer c) { owner = o; host = h; sessionId = i; callback = c; } @Override public final void onShow(android.content.DialogInterface dialog) { if ("spp".equals(owner.prefs.getString("scanner_mode", "hid"))) { if (owner.prefs.getString("scanner", "").isEmpty()) { host.setStatusText("尚未选择扫码盒子，可使用内置摄像头"); return; } host.setStatusText("正在连接扫码盒子…"); owner.runWithBluetoothPermission(new DispatchTask2(owner, sessionId, callback, host, 1)); } else { host.setStatusText("外部扫码设备待命 · 扫码后自动提交"); } }}
