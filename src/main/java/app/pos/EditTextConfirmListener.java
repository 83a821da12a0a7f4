/*
 * Confirms a text dialog in one of two ways, chosen by mode. Mode 0 stores the typed text as the
 * balance PIN and submits the payment. Any other mode uses the text as the product search keyword.
 */
package app.pos;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvalin.pos.MainActivity;

public final class EditTextConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;
    public final EditText input;

    public EditTextConfirmListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // The PIN is kept exactly as typed, unlike the keyword below, which is trimmed.
                activity.balancePin = input.getText().toString();
                activity.submitPayment();
                return;
            }
            default: {
                // The product search keyword is trimmed, then the sale screen is rebuilt on each
                // confirm.
                activity.keyword = input.getText().toString().trim();
                activity.renderSaleScreen(false);
                return;
            }
        }
    }
}
