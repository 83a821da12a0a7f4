/*
 * Dialog button handler that sends every click to an AppUpdater: kind 0 calls installUpdate, and
 * any other kind calls deferUpdate.
 */
package app.pos;

import android.content.DialogInterface;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppUpdater updater;

    public ButtonClickListener(AppUpdater appUpdater, int kind) {
        this.kind = kind;
        this.updater = appUpdater;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Which button was pressed is ignored; only the kind set at construction decides.
        switch (this.kind) {
            case 0:
                this.updater.installUpdate();
                return;
            default:
                this.updater.deferUpdate();
                return;
        }
    }
}
