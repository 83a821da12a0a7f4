package app.pos;

import com.jalvalin.pos.MainActivity;

import java.util.function.Supplier;

/**
 * Picks a single reason to block leaving the current session. The checks run in a fixed order and
 * the first match wins, so an unconfirmed payment is reported before a non-empty cart or device
 * state.
 */
public final class CheckoutStatusMessages implements Supplier<String> {
    public final MainActivity activity;

    public CheckoutStatusMessages(MainActivity activity) {
        this.activity = activity;
    }

    // Reason why the current session can't be left yet, or "" when nothing is pending.
    @Override
    public final String get() {
        MainActivity activity = this.activity;
        boolean collectionPending = activity.collectionPending;
        boolean paymentPending = activity.paymentPending;
        boolean statusPollInFlight = activity.statusPollInFlight;
        boolean reconciling = statusPollInFlight || activity.pendingPaymentIntent != null;
        boolean busy = activity.rechargeBusy;
        boolean isEmpty = activity.cartItems.isEmpty();
        boolean preparingPayment = activity.paymentParams != null;
        // A non-empty lastScanMode counts as an open scan on its own. Otherwise only an open scan
        // dialog on the peripheral manager counts.
        boolean scanning = !activity.lastScanMode.isEmpty();
        if (!scanning) {
            PosPeripheralManager posPeripheralManager = activity.peripheralManager;
            scanning = posPeripheralManager != null && posPeripheralManager.scanDialog != null;
        }
        PosPeripheralManager posPeripheralManager2 = activity.peripheralManager;
        boolean peripheralReady = posPeripheralManager2 != null;
        boolean printing = posPeripheralManager2 != null && posPeripheralManager2.printing.get();
        boolean inventorySaving = activity.inventorySaving
                || activity.inventorySync != null && activity.inventorySync.hasPending();
        boolean inventoryUnsynced = activity.inventorySync != null && activity.inventorySync.hasUnsynced();
        if (collectionPending || reconciling) {
            return "有待核对的收款，请先在收银台确认原单结果";
        }
        if (paymentPending || busy) {
            return "正在提交收款或充值，请等待结果返回";
        }
        if (!isEmpty) {
            return "购物车还有商品，请完成本单或清空购物车";
        }
        if (preparingPayment) {
            return "有尚未结束的收款准备，请返回收银台取消或完成本次收款";
        }
        if (scanning) {
            return "扫码窗口尚未结束，请完成或取消扫描";
        }
        // A null peripheralManager is reported as the devices still initializing, ahead of the
        // printing and inventory checks.
        if (!peripheralReady) {
            return "收银设备正在初始化，请稍后重试";
        }
        if (printing) {
            return "小票正在发送或尾部保护中，请等待打印结束";
        }
        if (inventorySaving) {
            return "库存或生产日期正在保存，请等待同步完成";
        }
        if (inventoryUnsynced) {
            return "库存有未保存、无效或保存失败的数量，请到库存页修正并同步";
        }
        return "";
    }
}
