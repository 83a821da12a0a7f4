/*
 * LRU cache of BitmapResult values whose limit counts bitmap bytes, through sizeOf, rather than
 * entries.
 */
package app.pos;

import android.util.LruCache;

public final class BitmapLruCache extends LruCache {
	public BitmapLruCache(int size) {
		super(size);
	}

	@Override
	public final int sizeOf(Object key, Object value) {
		String key2 = (String) key;
		BitmapResult result = (BitmapResult) value;
		return result.bitmap.getByteCount();
	}
}
