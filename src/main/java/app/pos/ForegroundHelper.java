/*
 * Promotes the resident service to the foreground with notification id 1701, the given
 * notification and a fixed service-type flag.
 */
package app.pos;

import android.app.Notification;

import com.jalvalin.pos.PosResidentService;

/**
 * 辅助类：启动前台服务并显示通知。
 */
public abstract class ForegroundHelper {
    public static void startForegroundNotification(final PosResidentService service, final Notification notification) {
        final int id = 1701;
        service.startForeground(id, notification, 1073741824);
    }
}
