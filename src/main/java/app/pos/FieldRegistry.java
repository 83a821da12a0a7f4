/*
 * Tracks stock edits per SKU, in insertion order, and drives their sync with a remote service.
 * setStock creates or refreshes an entry. dispatch bumps the entry's synced version and sends the
 * quantity through the service with a StockUpdateTask that carries that version and the server
 * version it was based on. flush re-sends the pending quantity once a sync round settles cleanly.
 * Every visible change goes through publish, which snapshots the entry and notifies the activity
 * only when something shown has changed. After close, isCurrent is false for every old entry, so
 * publish and flush ignore them.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class FieldRegistry implements AutoCloseable {

    public final LinkedHashMap entries = new LinkedHashMap();
    public final PosResponseHandler service;
    public boolean closed;
    public final MainScheduler host;

    public FieldRegistry(PosResponseHandler service, MainScheduler host) {
        this.service = service;
        this.host = host;
    }

    /**
     * An existing entry is overwritten only while idle, so a pending edit, a retry or an error is
     * never clobbered by the incoming value; otherwise its current state is returned unchanged.
     * Example: an idle entry with text "5" and quantity 5 becomes quantity 8, text "8" and
     * pendingQuantity 8 after setStock(sku, 8).
     */
    public final StockEntryState setStock(String sku, int quantity) {
        StockEntry entry;
        if (this.closed) {
            throw new IllegalStateException("Inventory auto-save is closed");
        }
        if (sku == null || sku.isEmpty() || quantity < 0) {
            throw new IllegalArgumentException("A SKU and non-negative stock are required");
        }
        if ((entry = (StockEntry)this.entries.get(sku)) == null) {
            entry = new StockEntry(sku, quantity);
            this.entries.put(sku, entry);
            // Seeding the state here means a later publish notifies the activity only if a visible
            // field differs from this first snapshot.
            entry.state = new StockEntryState(entry);
        } else if (FieldRegistry.isIdle(entry)) {
            entry.quantity = quantity;
            entry.text = String.valueOf(quantity);
            // Aligning localVersion with serverVersion marks the stored quantity as confirmed,
            // which isConsistent and flush both check.
            entry.localVersion = entry.serverVersion;
            entry.pendingQuantity = quantity;
        }
        return new StockEntryState(entry);
    }

    public final StockEntryState lookup(String sku) {
        StockEntry entry = (StockEntry)this.entries.get(sku);
        return entry == null ? null : new StockEntryState(entry);
    }

    public final StockEntry find(String sku) {
        return this.closed ? null : (StockEntry)this.entries.get(sku);
    }

    /**
     * Raising syncedVersion before the send makes any earlier in-flight request stale, because
     * isAwaitingAck then no longer matches its version.
     */
    public final void dispatch(StockEntry entry, int quantity) {
        entry.needsRetry = true;
        long version = entry.syncedVersion + 1L;
        entry.syncedVersion = version;
        long baseVersion = entry.serverVersion;
        this.publish(entry);
        // Stops the send if the registry was closed or the entry was replaced.
        if (!this.isAwaitingAck(entry, version)) {
            return;
        }
        StockUpdateTask request = new StockUpdateTask(this, entry, version, baseVersion);
        try {
            this.service.updateStock(entry.sku, quantity, request);
        }
        catch (RuntimeException e) {
            // A synchronous throw from the service is reported through the request's markFailed
            // rather than escaping to the caller.
            request.markFailed(e.getMessage());
        }
    }

    public final void flush(StockEntry entry) {
        if (!this.isCurrent(entry)) {
            return;
        }
        // A resend happens only after a sync round that ended cleanly: still flagged syncing, no
        // retry flag, no error, versions aligned and a pending value present. Any other state
        // leaves the entry alone.
        if (!entry.syncing || entry.needsRetry || entry.errorMessage != null || entry.localVersion != entry.serverVersion || entry.pendingQuantity == null) {
            return;
        }
        entry.syncing = false;
        // syncing is already cleared, so if the text agrees with the quantity the round simply
        // ends without another request.
        if (FieldRegistry.isConsistent(entry)) {
            return;
        }
        this.dispatch(entry, entry.pendingQuantity);
    }

    /**
     * True when any entry is not idle, meaning it has a retry flag, an error, or text that
     * disagrees with its quantity.
     */
    public final boolean hasUnsynced() {
        for (StockEntry entry : (Collection<StockEntry>) this.entries.values()) {
            if (FieldRegistry.isIdle(entry)) continue;
            return true;
        }
        return false;
    }

    /**
     * Narrower than hasUnsynced: only a request awaiting an answer or a sync in progress counts,
     * not an error or a local text edit.
     */
    public final boolean hasPending() {
        for (StockEntry entry : (Collection<StockEntry>) this.entries.values()) {
            if (!entry.needsRetry && !entry.syncing) continue;
            return true;
        }
        return false;
    }

    public final boolean isCurrent(StockEntry entry) {
        // Identity comparison, so an entry replaced by a new object for the same SKU counts as
        // stale.
        return !this.closed && this.entries.get(entry.sku) == entry;
    }

    public final boolean isAwaitingAck(StockEntry entry, long version) {
        return this.isCurrent(entry) && entry.needsRetry && version == entry.syncedVersion;
    }

    public final void publish(StockEntry entry) {
        if (!this.isCurrent(entry)) {
            return;
        }
        StockEntryState next = new StockEntryState(entry);
        StockEntryState previous = entry.state;
        // Returns early when every visible field matches the previous snapshot, avoiding redundant
        // UI updates.
        if (previous != null && next.status == previous.status && next.quantity == previous.quantity && next.needsRetry == previous.needsRetry && next.actionable == previous.actionable && next.hasPendingChange == previous.hasPendingChange && Objects.equals(next.message, previous.message)) {
            return;
        }
        // The new state is stored even if the activity is destroyed, so later comparisons start
        // from it.
        entry.state = next;
        MainScheduler mainScheduler = this.host;
        MainActivity activity = mainScheduler.activity;
        if (activity.isDestroyed()) {
            return;
        }
        MainActivity.updateSyncStatus(activity, entry.sku, next);
        // The status bar is refreshed only while the inventory tab is active.
        if (activity.inventorySync != null && "inventory".equals(activity.activeTab)) {
            activity.setStatus(activity.inventorySync.hasUnsynced() ? "库存正在修改 · 请留意同步状态" : "● 库存已同步", activity.inventorySync.hasUnsynced() ? MainActivity.COLOR_WARNING : MainActivity.COLOR_GREEN);
        }
        activity.mainHandler.post(new MainActionRunner(activity, 20));
    }

    public static boolean isIdle(StockEntry entry) {
        return !entry.needsRetry && entry.errorMessage == null && FieldRegistry.isConsistent(entry);
    }

    // The entry is consistent when its text shows the stored quantity or the confirmed pending value equals it
    public static boolean isConsistent(StockEntry entry) {
        boolean textMatches = entry.text.equals(String.valueOf(entry.quantity));
        // Example: text "7", quantity 5, localVersion equal to serverVersion and pendingQuantity 5
        // counts as consistent through the second clause, even though the text differs.
        return textMatches || entry.localVersion == entry.serverVersion && entry.pendingQuantity != null && entry.pendingQuantity == entry.quantity;
    }

    /**
     * Accepts only one to six ASCII digits, which caps the value at 999999. Leading zeros are
     * allowed, so "007" gives 7, while "-1", "1.5" and "1234567" give null.
     */
    public static Integer parseStock(String text) {
        if (text == null || text.isEmpty() || text.length() > 6) {
            return null;
        }
        int value = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            // Subtracting 48, the code of '0', turns the digit character into its value.
            value = value * 10 + c - 48;
        }
        return value <= 999999 ? Integer.valueOf(value) : null;
    }

    @Override
    public final void close() {
        // A second close does nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.entries.clear();
    }
}
