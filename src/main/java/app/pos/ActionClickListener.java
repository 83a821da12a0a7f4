package app.pos;

import android.content.DialogInterface;

import android.app.Activity;

/**
 * Mode 0 runs the MainActionTask target. Other modes finish the target activity. The target
 * type must match the mode, or the cast throws.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int mode;

    public ActionClickListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                ((MainActionTask) this.target).run();
                return;
            default:
                ((Activity) this.target).finish();
                return;
        }
    }
}
