/*
 * Turns a date picked in the dialog into an ISO date draft for one item key in the activity's
 * stockDrafts, then refreshes that item's shelf-life label and shows a toast.
 */
package app.pos;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalvalin.pos.MainActivity;

import java.time.LocalDate;

/** Stores the picked date for the next quantity added to an item; existing batches are unchanged. */
public final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;
    public final String key;
    public DatePickedListener(MainActivity activity, String key) { this.activity = activity; this.key = key; }
    @Override
    public final void onDateSet(DatePicker picker, int year, int month, int day) {
        // DatePicker months start at 0, so month + 1 is needed for LocalDate; month 0 and day 9
        // end the stored string as "-01-09".
        activity.stockDrafts.put(key, LocalDate.of(year, month + 1, day).toString());
        activity.updateShelfLifeLabel(key);
        activity.showToast("\u8be5\u65e5\u671f\u4ec5\u7528\u4e8e\u4e0b\u4e00\u6b21\u589e\u52a0\u7684\u6570\u91cf\uff1b\u73b0\u6709\u6279\u6b21\u4e0d\u53d8\u3002");
    }
}
