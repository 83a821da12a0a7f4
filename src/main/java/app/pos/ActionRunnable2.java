/*
 * Runs one of three actions for an order item against the main activity, chosen by the mode given
 * at construction. Mode 0 opens a date picker for the real production date of existing stock, but
 * only after checking that stock counts are neither being saved nor synced and that the SKU is
 * enabled with a positive shelf life. The picked date goes to a StockDateListener built with the
 * activity, the item and its SKU id. Mode 1 opens the delivery confirmation with "immediate", and
 * every other mode opens it with "self".
 */
package app.pos;

import android.app.DatePickerDialog;

import com.jalvalin.pos.MainActivity;

import java.time.LocalDate;

import org.json.JSONObject;

public final class ActionRunnable2 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject item;

    public ActionRunnable2(MainActivity activity, JSONObject orderItem, int i) {
        this.mode = i;
        this.activity = activity;
        this.item = orderItem;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0 -> {
                MainActivity host = this.activity;
                JSONObject item = this.item;
                // The date cannot be entered while the keypad is on or stock counts are syncing.
                if (host.inventorySaving || host.inventorySync.hasPending()) {
                    host.showToast("请先完成库存数量同步，再补录存量生产日期。");
                    return;
                }
                String skuId = item.optString("skuId");
                JSONObject[] sku = host.findEnabledSku(skuId);
                // Either failure ends here with a toast, so the picker opens only for an enabled
                // SKU whose shelf life comes out positive.
                if (sku == null || host.shelfLifeDaysOf(item) <= 0) {
                    host.showToast("请先到商家后台设置商品保质期。");
                    return;
                }
                LocalDate current = host.getBusinessDate();
                // The picker starts on the business date; its month argument is zero-based, so a
                // business date in March passes 2.
                DatePickerDialog dialog = new DatePickerDialog(
                        host,
                        new StockDateListener(host, item, skuId),
                        current.getYear(),
                        current.getMonthValue() - 1,
                        current.getDayOfMonth()
                );
                dialog.setTitle("选择存量的真实生产日期");
                // Latest selectable moment is the end of the business day
                dialog.getDatePicker().setMaxDate(
                        current.plusDays(1)
                                .atStartOfDay(OrderReportCache.SHANGHAI_ZONE)
                                .toInstant()
                                .toEpochMilli() - 1
                );
                dialog.show();
                // getWindow can return null, so the decor view is registered with FontManager only
                // when a window exists.
                if (dialog.getWindow() != null) {
                    FontManager.register(dialog.getWindow().getDecorView());
                }
            }
            case 1 -> activity.showDeliveryConfirm(
                    item,
                    "immediate",
                    0
            );
            default -> activity.showDeliveryConfirm(
                    item,
                    "self",
                    0
            );
        }

    }
}
