/*
 * Handles a date picked for a stock item. It builds an ISO date and opens a confirmation naming
 * the product and SKU. Confirming passes the item id and date to StockDateClickListener, and
 * cancelling does nothing.
 */
package app.pos;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalvalin.pos.MainActivity;

import java.time.LocalDate;

import org.json.JSONObject;

public final class StockDateListener implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;
    public final JSONObject product;
    public final String itemId;

    public StockDateListener(MainActivity activity, JSONObject product, String itemId) {
        this.activity = activity;
        this.product = product;
        this.itemId = itemId;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        MainActivity activity = this.activity;
        // DatePicker months are 0-based, hence the +1; month 0 and day 5 give a string ending in
        // -01-05.
        String date = LocalDate.of(year, month + 1, day).toString();
        new FontDialogBuilder(activity).setTitle("\u6838\u5bf9\u5b58\u91cf\u751f\u4ea7\u65e5\u671f").setMessage(this.product.optString("productName") + " \u00b7 " + this.product.optString("skuName") + "\n\u5c06\u5f53\u524d\u672a\u8bb0\u5f55\u65e5\u671f\u7684\u5b58\u91cf\u8865\u5f55\u4e3a " + date + "\uff0c\u8bf7\u786e\u8ba4\u662f\u5b9e\u9645\u751f\u4ea7\u65e5\u671f\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u786e\u8ba4\u8865\u5f55", new StockDateClickListener(activity, this.itemId, date)).show();
    }
}
