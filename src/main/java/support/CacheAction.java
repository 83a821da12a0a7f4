package support;

import android.widget.TextView;

import app.pos.DiskImageCache;
import app.pos.ImageLoader;

import com.jalvalin.pos.MainActivity;

/**
 * Buttons of the cache settings card. Kind 0 refreshes the statistics; kind 1 deletes the stored
 * product images and the memory cache, then refreshes the statistics.
 */
public final class CacheAction implements Runnable {
    public final MainActivity activity;
    public final TextView statsView;
    public final int kind;

    public CacheAction(MainActivity activity, TextView statsView, int kind) {
        this.activity = activity;
        this.statsView = statsView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.refreshCacheText(statsView);
                return;
            default: {
                ImageLoader loader = activity.imageLoader;
                DiskImageCache disk = loader.diskCache;
                // The generation bump makes loads still running unable to store into the emptied
                // cache.
                synchronized (disk) {
                    disk.generation++;
                    DiskImageCache.deleteRecursive(disk.root);
                    disk.currentSize = 0L;
                }
                loader.pending.clear();
                loader.memoryCache.evictAll();
                activity.refreshCacheText(statsView);
                activity.showToast("图片缓存已清除");
                return;
            }
        }
    }
}
