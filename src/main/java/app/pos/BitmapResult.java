/*
 * Immutable holder that pairs a Bitmap with the CachePolicy that came with it.
 */
package app.pos;

import android.graphics.Bitmap;

public final class BitmapResult {
    public final Bitmap bitmap;

    public final CachePolicy meta;

    public BitmapResult(Bitmap bitmap, CachePolicy meta) {
        this.bitmap = bitmap;
        this.meta = meta;
    }
}
