/*
 * When active, returns offsetMs plus the time since startMs, never less than offsetMs; an inactive
 * window returns 0.
 */
package app.pos;

public final class FreshnessWindow {
    public boolean active;
    public long startMs;
    public long offsetMs;
    public long durationMs;

    public final long effectiveTime(final long elapsed) {
        return this.active ? (this.offsetMs + Math.max(0L, elapsed - this.startMs)) : 0L;
    }
}
