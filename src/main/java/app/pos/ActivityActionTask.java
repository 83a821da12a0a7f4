/*
 * Runs one MainActivity action, chosen by an integer code fixed at construction. Code 0 logs the
 * member out, 1 re-enables the resident overlay, 2 requests or opens notification settings, and 3
 * opens battery-optimization settings. Any other code opens the system settings screen. Each run
 * takes one branch and returns, and the task keeps no state beyond the activity and the code.
 */
package app.pos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.jalvalin.pos.MainActivity;
import com.jalvalin.pos.PosResidentService;

public final class ActivityActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                activity.logoutMember();
                return;
            case 1:
                MainActivity mainActivity = this.activity;
                // Writes overlayHidden=false with apply() before ResidentMode starts, then asks
                // the running service, if there is one, to redraw its overlay. Without
                // draw-over-apps permission, the user is sent to the system permission screen for
                // this package; otherwise a long toast is shown.
                mainActivity.getSharedPreferences("pos-resident-mode", Context.MODE_PRIVATE).edit().putBoolean("overlayHidden", false).apply();
                ResidentMode.startIfEnabled(mainActivity);
                if (PosResidentService.instance != null) {
                    PosResidentService.instance.refreshOverlay();
                }
                if (!Settings.canDrawOverlays(mainActivity)) {
                    mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                } else {
                    Toast.makeText(mainActivity, "\u60ac\u6d6e\u680f\u5df2\u5f00\u542f\uff0c\u6536\u8d77\u754c\u9762\u540e\u663e\u793a\uff1b\u9690\u85cf\u540e\u4ecd\u7ee7\u7eed\u63a5\u5355", Toast.LENGTH_LONG).show();
                }
                return;
            case 2:
                // On API 33 and above, notifications need the POST_NOTIFICATIONS runtime grant. A
                // result other than 0 (PERMISSION_GRANTED) triggers a request with code 1703, and
                // nothing else happens on this run. When the grant is already held, the app's
                // notification settings page opens instead.
                if (Build.VERSION.SDK_INT >= 33 && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    this.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1703);
                    return;
                }
                this.activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", this.activity.getPackageName()));
                return;
            case 3:
                Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                this.activity.startActivity(intent);
                return;
        }
        // Fallback for any action code outside 0 to 3.
        Intent intent = new Intent("android.settings.SETTINGS");
        this.activity.startActivity(intent);
    }
}
