package app.pos;

import android.content.DialogInterface;

import android.app.Activity;

public final class CancelDispatcher implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;
    public CancelDispatcher(int kind, Object target) { this.kind = kind; this.target = target; }
    // Dispatches a dialog cancel to the target selected by kind.
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Kind 0 expects an AppUpdater target; every other kind expects an Activity. A
        // mismatched target throws ClassCastException on cancel.
        switch (kind) {
            case 0 -> ((AppUpdater) target).deferUpdate();
            default -> ((Activity) target).finish();
        }
    }
}
