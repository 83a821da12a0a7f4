/*
 * Runnable actions for the peripheral manager, chosen by task id. Most show a toast or dialog; the
 * rest connect to the saved printer, prewarm a connection, schedule an idle disconnect or hand
 * work to other tasks. Several ids chain together: 5 posts 12 to the main handler, and 6 submits
 * 14 through submitTask. The failure dialog of 7 reopens settings through DialogClickHandler2. Any
 * id without its own case, such as 14, runs the idle-close timer logic.
 */
package app.pos;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

/**
 * 可运行任务组件。
 * taskId 标识任务类型，通过 switch 区分具体行为
 */
public final class PrinterTask implements Runnable {
    public final int taskId; // 任务类型标识
    public final PosPeripheralManager owner;

    public PrinterTask(final PosPeripheralManager owner, final int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (this.taskId) {
            case 0: {
               owner. toast("打印机已保存，请打印测试小票");
                break;
            }
            case 1: {
                owner.prefs.edit().putString("scanner_mode", "spp").apply();
                owner.toast("已选择串口扫码盒子");
                break;
            }
            case 2: {
               owner.toast("测试不启动摄像头");
                break;
            }
            case 3: {
                // Skips while a print is running or Bluetooth permission is missing; with no saved
                // printer there is nothing to connect.
                if (owner.printing.get() || !owner.hasBluetoothPermission()) {
                    break;
                }
                final String printer = owner.prefs.getString("printer", "");
                if (printer.isEmpty()) {
                    break;
                }
                try {
                   owner. getBluetoothAdapter();
                   owner.connect(printer);
                   owner.scheduleIdleClose();
                    break;
                }
                catch (Exception ex) {
                   owner. disconnect();
                    break;
                }
            }
            case 4: {
                owner.toast("串口扫码设备已保存");
                break;
            }
            case 5: {
                if (owner.printing.get()) {
                    break;
                }
                final String printer = owner.prefs.getString("printer", "");
                final BluetoothSocket socket = this.owner.socket;
                // The connection is dropped when connectionState no longer matches this printer,
                // socket state and time. An empty printer name stops after that check; otherwise
                // the prewarm runs on the main handler.
                if (!this.owner.connectionState.isValidFor(printer, socket != null && socket.isConnected(), SystemClock.elapsedRealtime())) {
                    owner.disconnect();
                }
                if (printer.isEmpty()) {
                    break;
                }
                owner.mainHandler.post(new PrinterTask(owner, 12));
                break;
            }
            case 6: {
                this.owner.submitTask(new PrinterTask(owner, 14));
                break;
            }
            case 7: {
                if (!owner.isActivityAlive()) {
                    break;
                }
                // Shown only while the activity is alive; the settings button reopens the settings
                // dialog through the handler's default case.
                new FontDialogBuilder(owner.activity).setTitle("小票发送未完成").setMessage("请检查打印机电源、纸张、蓝牙权限及设备选择。若已经部分出纸，请先检查再从订单页重打；打印失败不影响收款结果。仅蓝牙配对并不能保证设备支持 ESC/POS 串口打印。").setPositiveButton("设备设置", new DialogClickHandler2(owner, 7)).setNegativeButton("关闭", null).show();
                break;
            }
            case 8: {
                owner.toast("正在发送小票…");//发送
                break;
            }
            case 9: {
                owner.toast("附近设备权限已关闭，无法打印，请重新授权");
                break;
            }
            case 10: {
                owner.toast("小票内容过长或含无效字符，请核对商品名称和模板文字；本次未发送打印数据");
                break;
            }
            case 11: {
                owner.toast("新订单小票暂未发送，请检查打印机连接；系统稍后再试");
                break;
            }
            case 12: {
               owner. prewarmConnection();
                break;
            }
            case 13: {
                new app.pos.FontDialogBuilder(owner.activity).setTitle("扫码帮助").setMessage("请顾客打开付款码，并将屏幕对准扫码盒子。\n\n确认盒子已连接平板，扫码后会自动提交，无需输入号码。\n\n仍无法识别时，可以返回使用内置摄像头。").setPositiveButton("知道了", null).show();
                break;
            }
            default: {
                // With no socket there is nothing to time out. While printing, the delay is the
                // wait until retryAt but at least 1000 ms. When idle, it is the later of retryAt
                // and expiresAt: 3 s and 10 s ahead give 10000 ms. Zero means both are past, so
                // the connection closes at once.
                if (owner.socket == null) {
                    break;
                }
                final app.pos.CooldownState state = owner.connectionState;
                long now = SystemClock.elapsedRealtime();
                long max = owner.printing.get() ? Math.max(1000L, Math.max(0L, state.retryAt - now)) : Math.max(Math.max(0L, state.retryAt - now), Math.max(0L, state.expiresAt - now));
                if (max == 0L) {
                    owner.disconnect();
                    break;
                }
                if (owner.pendingTimeout != null) {
                    // Removes any earlier posting of the timeout first, so only one is pending.
                    owner.mainHandler.removeCallbacks(owner.pendingTimeout);
                }
                owner.mainHandler.postDelayed(owner.pendingTimeout, max);
                break;
            }
        }
    }
}
