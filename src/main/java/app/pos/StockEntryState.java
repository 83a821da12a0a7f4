/*
 * Captures a StockEntry's display state at construction. Status is chosen in priority order. It is
 * invalid when the versions match, nothing is pending and FieldRegistry finds the entry
 * inconsistent; next come an error message, then retry, then consistent or pending.
 */
package app.pos;

public final class StockEntryState {
    static final int STATE_CONSISTENT = 1;
    static final int STATE_PENDING = 2;
    static final int STATE_INVALID = 3;
    static final int STATE_RETRY_SYNC = 4;
    static final int STATE_ERROR = 5;
    public final int status;
    public final String text;
    public final int quantity;
    public final boolean needsRetry;
    public final String message;
    public final boolean actionable;
    public final boolean hasPendingChange;

    public StockEntryState(StockEntry e) {
        boolean invalid = e.localVersion == e.serverVersion && e.pendingQuantity == null
                && !FieldRegistry.isConsistent(e);
        status = invalid ? STATE_INVALID
                : e.errorMessage != null ? STATE_ERROR
                : e.needsRetry ? STATE_RETRY_SYNC
                : FieldRegistry.isConsistent(e) ? STATE_CONSISTENT : STATE_PENDING;
        text = e.text; quantity = e.quantity; needsRetry = e.needsRetry;
        message = invalid ? "请输入 0–999999 的整数库存" : e.errorMessage;
        actionable = status != STATE_CONSISTENT;
        // Only an entry with an error, no retry, matching versions and a pending quantity counts
        // as having a pending change.
        hasPendingChange = !e.needsRetry && e.errorMessage != null
                && e.serverVersion == e.localVersion
                && e.pendingQuantity != null;
    }
}
