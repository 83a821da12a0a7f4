/*
 * A start and end time pair, both 0 until assigned.
 */
package app.pos;

public final class SyncWindow {
    public long startTime;
    public long endTime;
}
