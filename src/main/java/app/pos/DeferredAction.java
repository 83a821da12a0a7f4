/*
 * Runnable posted to run later that acts only if the state it was posted for is still current,
 * checked by comparing generation with a counter or stamp on the target. Kind 0 reports a template
 * sync timeout on a MainActivity, kind 1 stops a PosResidentService, and other kinds run an
 * ImageLoader's pending pruner.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;
import com.jalvalin.pos.PosResidentService;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Value of the target's sync sequence, session id or prune stamp at posting time.
     */
    public final long generation;

    public DeferredAction(Object obj, long generation, int kind) {
        this.kind = kind;
        this.target = obj;
        this.generation = generation;
    }

    @Override
    public final void run() {
        boolean ready;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                if (!mainActivity.isDestroyed() && mainActivity.syncingTemplate) {
                    long requested = this.generation;
                    long current = mainActivity.templateSyncSeq;
                    // Only the latest pending sync may report a timeout
                    if (requested == current) {
                        mainActivity.setTemplateStatus("同步超时，仍保留已同步的模板，可重试");
                        // Bumping the sequence means no other action posted with the same value
                        // can match again.
                        mainActivity.templateSyncSeq += 1;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                PosResidentService posResidentService = (PosResidentService) this.target;
                long sessionId = this.generation;
                // Example: posted for session 4; a reconnect that set connected, or moved
                // sessionId to 5, keeps the service running.
                if (!posResidentService.connected && posResidentService.sessionId == sessionId) {
                    posResidentService.stopSelf();
                    return;
                }
                return;
            default:
                ImageLoader imageLoader = (ImageLoader) this.target;
                long generation = this.generation;
                if (!imageLoader.paused) {
                    long lastPruneAt = imageLoader.lastPruneAt;
                    if (generation == lastPruneAt) {
                        DiskImageCache diskImageCache = imageLoader.diskCache;
                        synchronized (diskImageCache) {
                            // Read under the cache's lock; pruning needs the cache enabled and not
                            // stopped, its lastTrim equal to this stamp, and its generation equal
                            // to lastAccess.
                            ready = (diskImageCache.disabled || diskImageCache.stopped || lastPruneAt != diskImageCache.lastTrim || diskImageCache.generation != diskImageCache.lastAccess) ? false : true;
                        }
                        if (ready) {
                            DispatchRunnable viewRunnable = imageLoader.pruner;
                            // Cleared before running, so a second action reaching this point finds
                            // null and does nothing.
                            imageLoader.pruner = null;
                            if (viewRunnable != null) {
                                viewRunnable.run();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
