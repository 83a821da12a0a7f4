/*
 * Sizes a dialog in onShow, when its window exists. Mode 0 sets the width to 720 dp and wraps the
 * height. Any other mode also takes over the neutral button and caps the size to fit the screen.
 */
package app.pos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.jalvalin.pos.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;

    public final MainActivity activity;
    public final Dialog dialog;

    public DialogShowListener(MainActivity activity, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(activity.dpToPx(720), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                return;
            }
            default: {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Setting the listener on the button itself replaces the dialog's own click
                // handling, so a neutral tap runs ClickHandler mode 0 and does not auto-dismiss.
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClickHandler(0, activity));
                if (alertDialog.getWindow() != null) {
                    // Each side takes the smaller of a fixed cap (780 dp wide, 660 dp high) and
                    // the screen size minus a margin (48 dp across, 80 dp down), so on small
                    // screens the margin decides the size.
                    alertDialog.getWindow().setLayout(
                            Math.min(activity.dpToPx(780), activity.getResources().getDisplayMetrics().widthPixels - activity.dpToPx(48)),
                            Math.min(activity.dpToPx(660), activity.getResources().getDisplayMetrics().heightPixels - activity.dpToPx(80))
                    );
                }
                return;
            }
        }
    }
}
