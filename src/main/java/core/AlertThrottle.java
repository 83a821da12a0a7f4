package core;

/**
 * Time (elapsedRealtime) of the last overdue-delivery alert; -1 when none has fired since nothing
 * was overdue.
 */
public final class AlertThrottle {
    public long lastAlertAt = -1L;
}
