/*
 * On click, opens a dialog for one receipt line. The title is the product name, and the message is
 * built from the SKU name, the stored suffix, the formatted unit price and the quantity, with a
 * single button whose null listener only dismisses the dialog.
 */
package app.pos;

import android.app.AlertDialog;
import android.view.View;

import com.jalvalin.pos.MainActivity;

public final class ItemInfoClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ReceiptLine2 item;
    public final String suffix;

    public ItemInfoClickListener(MainActivity activity, ReceiptLine2 item, String suffix) {
        this.activity = activity;
        this.item = item;
        this.suffix = suffix;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new FontDialogBuilder(this.activity);
        ReceiptLine2 item = this.item;
        builder.setTitle(item.productName)
                .setMessage(item.skuName + this.suffix + "\n\u5355\u4ef7 \u00a5" + MainActivity.formatMoney(item.price)
                        + " \u00b7 \u6570\u91cf " + item.quantity)
                .setPositiveButton("\u5173\u95ed", null).show();
    }
}
