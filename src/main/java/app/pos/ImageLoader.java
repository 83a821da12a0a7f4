/*
 * Loads product images into ImageViews using an in-memory bitmap cache, a disk cache and a
 * two-thread executor. load tags and clears the view, then reads the disk cache's namespace and
 * generation to build a key and uses a fresh memory hit. Otherwise it joins or starts one
 * AsyncLoadTask for that generation and URL. The pending map collects the views waiting on each
 * load, and hits counts memory-cache hits.
 */
package app.pos;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.pos.data.PosHelper;

import com.jalvalin.pos.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

// 商品图片的异步加载器（内存缓存 + 磁盘缓存）
public final class ImageLoader {
    public final Handler mainHandler;
    public final DiskImageCache diskCache;
    public final BitmapLruCache memoryCache;
    public final int memoryBudget;
    public final ExecutorService executor;
    public final HashMap pending;
    public final AtomicLong hits;
    public volatile boolean paused;
    public DispatchRunnable pruner;
    public long lastPruneAt;

    public ImageLoader(MainActivity activity) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newFixedThreadPool(2);
        this.pending = new HashMap();
        this.hits = new AtomicLong();
        File cacheDir = new File(activity.getApplicationContext().getCacheDir(), "pos-product-images-v1");
        this.diskCache = new DiskImageCache(cacheDir);
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The cache budget is one sixteenth of the maximum heap, clamped between 8 MiB and 32 MiB.
        // For example, a 256 MiB heap gives 16 MiB, a 64 MiB heap rises to 8 MiB, and a 1 GiB heap
        // is capped at 32 MiB.
        int memBytes = (int) Math.max(8388608L, Math.min(33554432L, maxMemory / 16));
        this.memoryBudget = memBytes;
        this.memoryCache = new BitmapLruCache(memBytes);
    }

    public final void load(ImageView view, String url, String generation) {
        String value = PosHelper.safeImageUrl(url, generation);
        // The tag records the URL this view now expects, and clearing the drawable stops a
        // recycled view from showing its previous image.
        view.setTag(value);
        view.setImageDrawable(null);
        DiskImageCache diskCache = this.diskCache;
        long diskGeneration;
        CacheKey diskKey;
        // Generation and namespace are read under one lock so the key always pairs values from the
        // same moment.
        synchronized (diskCache) {
            diskGeneration = diskCache.generation;
            diskKey = new CacheKey(diskCache.namespace, diskGeneration);
        }
        // In each of these cases the view is left blank and no load starts.
        if (this.paused || value.isEmpty() || !this.diskCache.isCurrent(diskKey)) {
            return;
        }
        BitmapResult cached = (BitmapResult) this.memoryCache.get(value);
        // An expired entry is not shown; it falls through to a reload.
        if (cached != null && cached.meta.isFresh(System.currentTimeMillis())) {
            this.hits.incrementAndGet();
            view.setImageBitmap(cached.bitmap);
            return;
        }
        // 同一图片只发起一次加载，其余视图排队等待结果
        String requestKey = diskGeneration + ":" + value;
        List waiters = (List) this.pending.get(requestKey);
        if (waiters != null) {
            // Waiting views are held weakly, so a view that goes away while the load runs can
            // still be collected.
            waiters.add(new WeakReference(view));
            return;
        }
        ArrayList waiters2 = new ArrayList();
        waiters2.add(new WeakReference(view));
        this.pending.put(requestKey, waiters2);
        try {
            this.executor.execute(new AsyncLoadTask(this, diskKey, value, requestKey, 1));
        } catch (RejectedExecutionException e) {
            // If the executor rejects the task, the pending entry is removed so a later load of
            // the same image can try again.
            this.pending.remove(requestKey);
        }
    }
}
