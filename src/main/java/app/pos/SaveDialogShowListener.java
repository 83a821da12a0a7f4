/*
 * Once the dialog is shown, puts a DateRangeConfirmListener on its positive button, holding the
 * dialog, the three inputs and the activity. getButton returns the button only after the dialog is
 * shown. A listener set on the button itself replaces the builder's handler, which would dismiss
 * the dialog on every click.
 */
package app.pos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

public final class SaveDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText startDateInput;
    public final EditText endDateInput;
    public final EditText queryInput;

    public SaveDialogShowListener(AlertDialog dialog, EditText startDateInput, EditText endDateInput, EditText queryInput, MainActivity activity) {
        this.activity = activity; this.dialog = dialog; this.startDateInput = startDateInput; this.endDateInput = endDateInput; this.queryInput = queryInput;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new DateRangeConfirmListener(dialog, startDateInput, endDateInput, queryInput, activity));
    }
}
