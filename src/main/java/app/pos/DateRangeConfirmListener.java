/*
 * Confirms a history date-range dialog. It reads and trims the start, end and note fields, and if
 * the range is accepted it stores them as the activity's new history query. It then clears the
 * order keyword, resets the source and status filters to all, closes the dialog and reloads order
 * history.
 */
package app.pos;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

public final class DateRangeConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText startInput;
    public final EditText endInput;
    public final EditText noteInput;
    public final AlertDialog dialog;

    public DateRangeConfirmListener(AlertDialog dialog, EditText startField, EditText endField, EditText noteField, MainActivity a) {
        this.activity = a;
        this.startInput = startField;
        this.endInput = endField;
        this.noteInput = noteField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        MainActivity a = this.activity;
        String start = startInput.getText().toString().trim();
        String end = endInput.getText().toString().trim();
        // Both dates must pass isWithinYear. On failure the dialog stays open and only a toast
        // is shown.
        if (!MainActivity.isWithinYear(start, end)) {
            a.showToast("请输入有效日期，单次范围最多 365 天");
        } else {
            // The keyword and the source and status filters are reset so the reload is not
            // narrowed by settings left from the previous search.
            a.historyStart = start;
            a.historyEnd = end;
            a.historyKeyword = noteInput.getText().toString().trim();
            a.orderKeyword = "";
            a.orderSourceFilter = "all";
            a.orderStatusFilter = "all";
            dialog.dismiss();
            a.loadOrderHistory(true);
        }
    }
}
