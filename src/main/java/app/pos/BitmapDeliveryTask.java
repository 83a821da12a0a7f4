/*
 * Finishes one image load: it takes the views waiting on the key out of the loader's pending map,
 * stores the bitmap in the memory cache under the tag when the entry metadata is still fresh, and
 * sets it on each waiting view whose tag still matches.
 */
package app.pos;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.pos.util.CacheEntry;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public final class BitmapDeliveryTask implements Runnable {
	public final ImageLoader loader;
	public final String key;
	public final CacheKey request;
	public final Bitmap bitmap;
	public final CacheEntry entry;
	public final String tag;

	public BitmapDeliveryTask(ImageLoader loader, String key, CacheKey request, Bitmap bitmap, CacheEntry entry, String tag) {
		this.loader = loader;
		this.key = key;
		this.request = request;
		this.bitmap = bitmap;
		this.entry = entry;
		this.tag = tag;
	}

	public final void run() { // 缓存位图，并设置给仍在等待该地址的图片视图
		ImageLoader loader = this.loader;
		String key = this.key;
		CacheKey request = this.request;
		Bitmap bitmap = this.bitmap;
		CacheEntry entry = this.entry;
		String tag = this.tag;
		// The waiter list is removed before the paused and disk-cache checks, so the key leaves
		// pending even when the delivery is then discarded.
		List waiters = (List) loader.pending.remove(key);
		if (loader.paused) return;
		if (!loader.diskCache.isCurrent(request)) return;
		if (bitmap != null && entry.meta.isFresh(System.currentTimeMillis())) {
			BitmapResult result = new BitmapResult(bitmap, entry.meta);
			loader.memoryCache.put(tag, result);
		}
		if (waiters == null) return;
		Iterator iterator = waiters.iterator();
		while (iterator.hasNext()) {
			WeakReference reference = (WeakReference) iterator.next();
			ImageView target = (ImageView) reference.get();
			// Views are held weakly and may have been rebound to another image; the tag check
			// skips any view that was collected or now shows a different tag.
			if (target != null && tag.equals(target.getTag())) {
				target.setImageBitmap(bitmap);
			}
		}
	}
}
