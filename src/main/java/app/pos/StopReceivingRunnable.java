/*
 * Runs a resident-mode action for ResidentStatusView, chosen by mode. Mode 0 works as a toggle:
 * when resident mode is on it asks for confirmation and leaves the stopping to DialogClickHandler,
 * and when it is off it enables it and refreshes the view at once. Other modes call
 * ResidentMode.startIfEnabled and then refresh the view.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

public final class StopReceivingRunnable implements Runnable {
    public final ResidentStatusView owner;
    public final MainActivity activity;
    public final int mode;

    public StopReceivingRunnable(ResidentStatusView residentStatusView, MainActivity mainActivity, int i) {
        this.mode = i;
        this.owner = residentStatusView;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ResidentStatusView residentStatusView = this.owner;
                residentStatusView.getClass();
                MainActivity mainActivity = this.activity;
                if (ResidentMode.isResidentEnabled(mainActivity)) {
                    new FontDialogBuilder(mainActivity).setTitle("停止营业接单").setMessage("停止后本机不再响铃和自动打印，未处理来单会保留。").setNegativeButton("继续接单", null).setPositiveButton("停止接单", new DialogClickHandler(residentStatusView, mainActivity)).show();
                    return;
                } else {
                    ResidentMode.setResidentEnabled(mainActivity, true);
                    residentStatusView.refreshStatus();
                    return;
                }
            default:
                ResidentStatusView residentStatusView2 = this.owner;
                residentStatusView2.getClass();
                ResidentMode.startIfEnabled(this.activity);
                residentStatusView2.refreshStatus();
                return;
        }
    }
}
