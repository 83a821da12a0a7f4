/*
 * Tracks one stock update for an entry at targetLocalVersion. markFailed acts only while the store
 * still awaits that version's ack. It then clears retry and syncing, stores the message or a
 * default when blank, and publishes the entry.
 */
package app.pos;

public final class StockUpdateTask {
    public final FieldRegistry store;
    public final StockEntry entry;
    public final long targetLocalVersion;
    public final long startedAtMs;

    public StockUpdateTask(FieldRegistry store, StockEntry entry, long targetLocalVersion, long startedAtMs) {
        this.store = store; this.entry = entry; this.targetLocalVersion = targetLocalVersion; this.startedAtMs = startedAtMs;
    }

    public final void markFailed(String message) {
        if (!store.isAwaitingAck(entry, targetLocalVersion)) return;
        entry.needsRetry = false; entry.syncing = false;
        entry.errorMessage = message == null || message.trim().isEmpty() ? "库存同步失败，请重试" : message;
        store.publish(entry);
    }
}
