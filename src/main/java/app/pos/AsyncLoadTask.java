/*
 * Runs one of two background jobs, picked by kind. Kind 0 records a loaded typeface in a
 * FontManager and applies it globally only if the request that produced it still matches the
 * manager's current state. Any other kind resolves an image for a url by checking in order: a
 * validated on-disk entry, then an HTTP fetch that follows redirects by hand and revalidates with
 * conditional headers. It then decodes a downsampled bitmap and posts it to the loader's main
 * handler. The image path checks cache.isCurrent(owner) again and again so that work for an owner
 * that is no longer current is dropped.
 */
package app.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.SystemClock;

import app.pos.data.PosHelper;
import app.pos.util.CacheEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Kind 0 hands a loaded typeface to its font manager; any other kind loads an
 * image from the disk cache or the network and posts the decoded bitmap.
 */
public final class AsyncLoadTask implements Runnable {
    public final int kind;
    /**
     * The fields are untyped, and run casts them by kind. For kind 0 they are a FontManager, a
     * Typeface or null, the font name key and a SyncCursor. For other kinds they are an
     * ImageLoader, a CacheKey, the image url and a request string.
     */
    public final Object target;
    public final Object argument;
    public final String key;
    public final Object extra;

    public AsyncLoadTask(Object target, Object argument, String key,
                         Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.key = key;
        this.extra = extra;
    }

    @Override public final void run() {
        switch (kind) {
        case 0 -> {
            FontManager self = (FontManager) target;
            // A released manager ignores results that arrive late.
            if (self.released) return;
            Typeface data = (Typeface) argument;
            // A null typeface is not stored in the map, but it still goes through the check below
            // and is then recorded as a failed load.
            if (data != null) self.fontsByName.put(key, data);
            SyncCursor requested = (SyncCursor) extra;
            // Unknown font choices fall back to the system font
            String requestedFont = requested.fontId == null ? "" : requested.fontId;
            // A null fontId becomes "", which matches no case and so resolves to "system"; for
            // example, "wenkai-gb" is kept as it is.
            String fontId = switch (requestedFont) {
                case "kingnam-maiyuan", "chill-round", "wenkai-gb" -> requestedFont;
                default -> "system";
            };
            // If the revision, token or resolved font id differs, a newer request has replaced
            // this one. The typeface stays cached but is not applied.
            if (requested.revision != self.state.revision ||
                    !self.state.token.equals(requested.token) ||
                    !self.state.fontId.equals(fontId)) return;
            self.loading = false;
            self.loadFailed = data == null;
            // The deadline is 15000 ms after now, measured on the monotonic elapsedRealtime clock.
            self.loadDeadline = SystemClock.elapsedRealtime() + 15000L;
            FontManager.setGlobalTypeface(data);
            if (self.onChanged != null) self.onChanged.run();
        }
        default -> {
        ImageLoader self = (ImageLoader) target;
        CacheKey owner = (CacheKey) argument;
        String url = key;
        String request = (String) extra;
        DiskImageCache cache = self.diskCache;
        CacheEntry upstream = null;
        // upstream stays null unless a disk hit, a revalidation or a download succeeds, and a null
        // upstream leads to a null bitmap being posted.
        if (cache.isCurrent(owner) &&
                url.equals(PosHelper.safeImageUrl(url, url))) {
            CacheEntry disk = null;
            // Holding the cache lock serializes this read with other code that locks the same
            // cache, and isCurrent is checked again once the lock is held.
            synchronized (cache) {
                if (cache.isCurrent(owner)) {
                    File namespaceFolder = new File(cache.root, owner.namespace);
                    String hash = DiskImageCache.sha256Hex(url);
                    File image = new File(namespaceFolder, hash + ".image");
                    File metadata = new File(namespaceFolder, hash + ".properties");
                    try {
                        if (image.isFile() && metadata.isFile()) {
                            // 6291456 bytes is 6 MiB; an empty image, an oversized image or
                            // metadata over 16384 bytes counts as invalid.
                            if (image.length() <= 0 || image.length() > 6291456L ||
                                    metadata.length() > 16384) {
                                throw new IOException("Invalid cached image size");
                            }
                            Properties properties = new Properties();
                            try (InputStream in = new FileInputStream(metadata)) {
                                properties.load(in);
                            }
                            byte[] data = Files.readAllBytes(image.toPath());
                            // urlHash ties the metadata to this url and bodyHash ties it to these
                            // exact bytes, so a mismatched or partly written pair is rejected.
                            if (!hash.equals(properties.getProperty("urlHash")) ||
                                    !DiskImageCache.hexDigest(data).equals(
                                            properties.getProperty("bodyHash"))) throw new IOException("Corrupt cached image");
                            long savedAt = Long.parseLong(properties.getProperty("savedAt"));
                            long freshUntil = Long.parseLong(properties.getProperty("expiresAt"));
                            // 604800000 ms is seven days; a window that runs backwards or lasts
                            // longer than seven days is rejected.
                            if (freshUntil < savedAt || freshUntil - savedAt > 604800000L) throw new IOException("Invalid freshness");
                            CachePolicy metadataPolicy = new CachePolicy(false, savedAt, freshUntil, properties.getProperty("control"), properties.getProperty("etag"), properties.getProperty("modified"));
                            String targetHash = properties.getProperty("targetHash", "");
                            // A missing targetHash defaults to "" and fails this check, which
                            // requires 64 lowercase hex characters.
                            if (!targetHash.matches("[a-f0-9]{64}")) throw new IOException("Invalid image origin");
                            image.setLastModified(System.currentTimeMillis());
                            cache.trimToSize();
                            disk = new CacheEntry(data, metadataPolicy, targetHash);
                        }
                    } catch (Exception ignored) {
                        image.delete();
                        metadata.delete();
                        cache.trimToSize();
                    }
                }
            }
            // A valid but stale disk entry is kept in disk so that the network request below can
            // revalidate it rather than download again.
            if (disk != null && disk.meta.isFresh(System.currentTimeMillis())) {
                if (cache.isCurrent(owner)) {
                    cache.hits.incrementAndGet();
                    upstream = disk;
                }
            } else {
                boolean redirected = false;
                // The original url stays the cache key; this follows redirects
                String current = url;
                // At most four requests are made, and each redirect uses one. If four hops give no
                // final answer, upstream stays null.
                for (int redirects = 0; redirects < 4 && cache.isCurrent(owner); redirects++) {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) URI.create(current).toURL().openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.setInstanceFollowRedirects(false);
                        conn.setUseCaches(false);
                        conn.setRequestProperty("Accept", "image/*");
                        // Validators are sent only when the stored bytes came from the url now
                        // being requested, that is, when their targetHash equals the hash of
                        // current.
                        boolean snapshotFromRequestedOrigin = disk != null &&
                                disk.targetHash.equals(DiskImageCache.sha256Hex(current));
                        // An ETag takes precedence, so If-Modified-Since is sent only when there
                        // is no ETag.
                        boolean sentValidators = snapshotFromRequestedOrigin && !disk.meta.etag.isEmpty();
                        if (sentValidators) conn.setRequestProperty("If-None-Match", disk.meta.etag);
                        else if (snapshotFromRequestedOrigin && !disk.meta.lastModified.isEmpty()) {
                            sentValidators = true;
                            conn.setRequestProperty("If-Modified-Since", disk.meta.lastModified);
                        }
                        long requestTime = System.currentTimeMillis();
                        int status = conn.getResponseCode();
                        long responseTime = System.currentTimeMillis();
                        // A 304 to a request that carried no validators stores nothing and leaves
                        // upstream null.
                        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            if (sentValidators && disk != null && cache.isCurrent(owner)) {
                                CachePolicy policy = DiskImageCache.buildMetadata(conn, disk.meta, requestTime, responseTime);
                                // A result reached through a redirect is saved with its expiry
                                // equal to savedAt, so it is already stale on the next lookup and
                                // gets revalidated.
                                if (redirected) {
                                    policy = new CachePolicy(true, policy.savedAt, policy.savedAt, policy.control,
                                            policy.etag, policy.lastModified);
                                }
                                // The cached bytes are reused, and the origin hash is set to the
                                // url that actually answered.
                                upstream = new CacheEntry(disk.bytes, policy, DiskImageCache.sha256Hex(current));
                                // The entry is stored under the original url, not under the
                                // redirect target.
                                cache.store(owner, url, upstream);
                                cache.revalidations.incrementAndGet();
                                // If the owner stopped being current during the store, the result
                                // is discarded.
                                if (!cache.isCurrent(owner)) upstream = null;
                            }
                            break;
                        }
                        boolean redirect = status >= 300 && status < 400;
                        if (redirect) {
                            String location = conn.getHeaderField("Location");
                            // Location is resolved against the current url; a missing header or a
                            // url that safeImageUrl rejects gives "" and ends the loop.
                            String next = location == null ? "" : PosHelper.safeImageUrl(URI.create(current).resolve(location).toString(), current);
                            if (next.isEmpty()) break;
                            current = next;
                            redirected = true;
                            continue;
                        }
                        // Any status other than 200 ends the loop, and a declared length over 6
                        // MiB is refused before reading. An unknown length (-1) passes this check.
                        if (status != HttpURLConnection.HTTP_OK || conn.getContentLengthLong() > 6291456L) break;
                        byte[] data = null;
                        try (InputStream in = conn.getInputStream();
                             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[8192];
                            int read;
                            boolean complete = true;
                            while ((read = in.read(chunk)) != -1) {
                                // Reading stops when the owner changes or the thread is
                                // interrupted, and a partial body is never used.
                                if (!cache.isCurrent(owner) || Thread.currentThread().isInterrupted()) {
                                    complete = false;
                                    break;
                                }
                                // The size cap is also enforced while streaming, because
                                // Content-Length may be absent or wrong.
                                if (buffer.size() + read > 6291456) {
                                    complete = false;
                                    break;
                                }
                                buffer.write(chunk, 0, read);
                                // downloadedBytes also counts the bytes of downloads that are
                                // later abandoned.
                                cache.downloadedBytes.addAndGet(read);
                            }
                            if (complete) data = buffer.toByteArray();
                        }
                        if (data == null || data.length == 0 || !cache.isCurrent(owner)) break;
                        CachePolicy policy = DiskImageCache.buildMetadata(conn, null, requestTime, responseTime);
                        if (redirected) {
                            policy = new CachePolicy(true, policy.savedAt, policy.savedAt, policy.control,
                                    policy.etag, policy.lastModified);
                        }
                        upstream = new CacheEntry(data, policy, DiskImageCache.sha256Hex(current));
                        cache.misses.incrementAndGet();
                        cache.store(owner, url, upstream);
                        if (!cache.isCurrent(owner)) upstream = null;
                        break;
                    } catch (Exception ignored) {
                        upstream = null;
                        break;
                    } finally {
                        // The finally block disconnects on every exit from the loop body,
                        // including continue after a redirect.
                        if (conn != null) conn.disconnect();
                    }
                }
            }
        }
        Bitmap bitmap = null;
        if (upstream != null) {
            byte[] data = upstream.bytes;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the dimensions, without allocating pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // The sample size doubles until the longer side fits within 512. For
                    // 2000x1500: 2000 becomes 1000 at size 2 and 500 at size 4, so it decodes to
                    // about 500x375.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512)
                        options.inSampleSize *= 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {}
        }
        // Entries that cannot be decoded are dropped from the disk cache
        if (upstream != null && bitmap == null) {
            // The files for the original url are deleted even when the bytes came from the network
            // and were stored moments earlier.
            synchronized (cache) {
                if (cache.isCurrent(owner)) {
                    File dir = new File(cache.root, owner.namespace);
                    new File(dir, DiskImageCache.sha256Hex(url) + ".image").delete();
                    new File(dir, DiskImageCache.sha256Hex(url) + ".properties").delete();
                    cache.trimToSize();
                }
            }
        }
        // A delivery is posted on every path of the image branch, with a null bitmap when nothing
        // was loaded.
        self.mainHandler.post(new BitmapDeliveryTask(self, request, owner, bitmap, upstream, url));
        }
        }
    }
}
