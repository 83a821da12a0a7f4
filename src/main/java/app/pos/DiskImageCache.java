/*
 * Stores downloaded image bytes on disk under a namespace folder, with one data file and one
 * properties metadata file per URL hash. buildMetadata turns a response's HTTP caching headers
 * into a CachePolicy with an expiry time. store checks the key against the current generation and
 * namespace, writes both files through temp files, and always ends with trimToSize. trimToSize
 * deletes leftovers and evicts images until the total fits the 128 MB limit. store and isCurrent
 * lock the instance; trimToSize takes no lock of its own.
 */
package app.pos;

import app.pos.util.CacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public final class DiskImageCache {
    public final File root;// 缓存的根目录
    public final long maxBytes; // 缓存总大小上限（淘汰时使用）
    public final OrderApi pending;
    public final OrderApi inFlight;
    /**
     * A key is accepted only while its namespace and generation equal these fields; changing
     * either one rejects every key built before the change.
     */
    public String namespace = "";
    public long generation;
    public long lastAccess;
    public long lastTrim;
    public int retries;
    public boolean stopped;
    public boolean disabled;
    /**
     * Volatile, so threads that don't hold the lock still see the last total computed by
     * trimToSize.
     */
    public volatile long currentSize;
    // 统计
    public final AtomicLong hits = new AtomicLong();
    public final AtomicLong misses = new AtomicLong();
    public final AtomicLong revalidations = new AtomicLong();
    public final AtomicLong downloadedBytes = new AtomicLong();

    public DiskImageCache(final File dir) {
        this.pending = new OrderApi();
        this.inFlight = new OrderApi();
        this.root = dir;
        // The product is 134,217,728 bytes, which still fits in an int.
        this.maxBytes = Math.max(0, 128 * 1048576); // 16MB *8 = 128MB
    }

    // 递归删除目录及其子项
    public static void deleteRecursive(final File file) {
        File[] array = file.listFiles();
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final File file2 = array[i];
                if (file2.isDirectory()) {
                    deleteRecursive(file2);
                }
                file2.delete();
            }
        }
    }

    // 将字符串转为SHA-256的hex
    public static String sha256Hex(String str) {
        return hexDigest(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A 32-byte digest becomes 64 lowercase hex chars. trimToSize only scans folders with names of
     * that form.
     */
    public static String hexDigest(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder hexString = new StringBuilder(64);
            char[] hexChars = "0123456789abcdef".toCharArray();
            for (int i = 0; i < hash.length; i++) {
                // Masking turns the signed byte into 0..255: byte -1 becomes 255 and is written as
                // "ff".
                int v = hash[i] & 0xFF;
                hexString.append(hexChars[v >>> 4]);
                hexString.append(hexChars[v & 0xF]);
            }
            return hexString.toString();// 返回hex字符串
        } catch (NoSuchAlgorithmException e) {
            // 抛出异常
            throw new IllegalStateException(e);
        }
    }

    public static CachePolicy buildMetadata(final HttpURLConnection conn, final CachePolicy oldPolicy, final long requestTime, final long responseTime) {
        // 从HTTP响应头中读取控制信息
        String cacheControl = oldPolicy == null ? "" : oldPolicy.control;
        final String controlHeader = conn.getHeaderField("Cache-Control");
        if (controlHeader != null) {
            cacheControl = controlHeader;  // 优先使用HeaderField提供的
        }
        final String pragma = conn.getHeaderField("Pragma");
        final String age = conn.getHeaderField("Age");
        final String date = conn.getHeaderField("Date");
        final String expires = conn.getHeaderField("Expires");
        String etag = oldPolicy == null ? "" : oldPolicy.etag;
        final String newEtag = conn.getHeaderField("ETag");
        if (newEtag != null) {
            etag = newEtag;
        }
        String lastModified = oldPolicy == null ? "" : oldPolicy.lastModified;
        String mod = conn.getHeaderField("Last-Modified");
        if (mod != null) {
            lastModified = mod;
        }
        String lastModifiedValue = lastModified;
        String normalizedControl = CachePolicy.cleanHeader(cacheControl);
        String[] parts = normalizedControl.split(",");
        int length = parts.length;
        boolean forceNoStore = false;
        boolean forceNoCache = false;
        long maxAge = -1L;
        for (int i = 0; i < length; i++) {
            String directive = parts[i];
            String[] kv = directive.trim().toLowerCase(Locale.ROOT).split("=", 2);
            if (kv[0].equals("no-store")) {
                forceNoStore = true;
            }
            if (kv[0].equals("no-cache")) {
                forceNoCache = true;
            }
            if (kv[0].equals("max-age")) {
                long maxAgeVal = 0L;
                if (kv.length >= 2) {
                    try {
                        // Clamping to 0..604800 seconds before multiplying keeps the milliseconds
                        // from overflowing. Quotes are stripped, so max-age="60" parses. A missing
                        // or unparsable value counts as 0.
                        maxAgeVal = Math.min(604800L, Math.max(0L, Long.parseLong(kv[1].replace("\"", "")))) * 1000L;
                    } catch (NumberFormatException e) {
                        maxAgeVal = 0L;
                    }
                }
                // When max-age appears more than once, the smallest value wins.
                if (maxAge >= 0L) {
                    maxAgeVal = Math.min(maxAge, maxAgeVal);
                }
                maxAge = maxAgeVal;
            }
        }
        if (CachePolicy.cleanHeader(pragma).toLowerCase(Locale.ROOT).contains("no-cache")) {
            cacheControl = normalizedControl.isEmpty()
                    ? "no-cache"
                    : (normalizedControl + ", no-cache");
            forceNoCache = true;
        } else {
            cacheControl = normalizedControl;
        }
        final long dateL = CachePolicy.parseHttpDate(date);
        // Expires is used only when there is no max-age, and only if both Expires and Date parse;
        // otherwise the lifetime is 0. For example, Date 12:00:00 and Expires 12:10:00 give 600000
        // ms.
        if (maxAge < 0L) {
            final long expiresL = CachePolicy.parseHttpDate(expires);
            if (expiresL >= 0L && dateL >= 0L) {
                maxAge = Math.max(0L, expiresL - dateL);
            } else {
                maxAge = 0L;
            }
        }
        final long freshnessLifetime = Math.min(604800000L, maxAge);
        final long requestStart = Math.max(0L, responseTime - requestTime);

        long dateAge = 0L;
        if (dateL >= 0L) {
            dateAge = Math.max(0L, responseTime - dateL);
        }

        long ageSec = 0L;
        if (age != null && !age.trim().isEmpty()) {
            String trimmed = age.trim();
            // The 7-day default remains only if parsing fails, so a malformed Age makes the
            // response count as fully aged.
            ageSec = 604800000L;
            try {
                ageSec = Math.min(604800L, Math.max(0L, Long.parseLong(trimmed))) * 1000L;
            } catch (NumberFormatException e) {
            }
        }
        // Only plain digit strings keep the parsed age; "-5" would parse to 0 above but is
        // replaced here by the 7-day maximum. An absent or blank Age counts as 0.
        final long ageL = (age == null || age.trim().isEmpty()) ? ageSec : ((age.trim().matches("[0-9]+")) ? ageSec : 604800000L);
        final boolean dateIsInvalid = dateL < 0L;
        // A Date header that is present but unparsable is treated as 7 days old; an absent Date
        // adds nothing.
        long currentAge = (date == null || date.trim().isEmpty()) ? dateAge : ((dateIsInvalid) ? 604800000L : dateAge);
        // The age is the larger of the Date-based age and Age plus the request duration, each
        // capped at 7 days.
        final long totalAge = Math.max(currentAge, Math.min(604800000L, ageL + Math.min(requestStart, 604800000L)));
        // Example: max-age=600 with no Date or Age and a 2000 ms request gives lifetime 600000,
        // age 2000, and 598000 ms remaining.
        long maxAgeFinal = forceNoStore || forceNoCache ? 0L : Math.max(0L, freshnessLifetime - totalAge);
        // Saturates at Long.MAX_VALUE instead of wrapping when responseTime is close to it.
        final long expiresAt = (responseTime > Long.MAX_VALUE - maxAgeFinal) ? Long.MAX_VALUE : (responseTime + maxAgeFinal);
        return new CachePolicy(forceNoStore, responseTime, expiresAt, cacheControl, etag, lastModifiedValue);
    }

    // 检查缓存是否可用（当前generation，namespace匹配，未停止）
    public synchronized boolean isCurrent(final CacheKey key) {
        // An empty namespace never counts as current, so nothing is ever written directly into the
        // root folder.
        return !this.disabled && !this.stopped && !key.namespace.isEmpty() && this.generation == key.generation && this.namespace.equals((String) key.namespace);
    }

    // 存储缓存条目（先写临时文件再移动，结束后执行淘汰）
    public synchronized void store(final CacheKey key, final String urlKey, final CacheEntry entry) {
        if (!this.isCurrent(key)) {
            return;
        }
        File directory = new File(this.root, key.namespace); // 文件目录
        String urlHash = sha256Hex(urlKey);
        File dataFile = new File(directory, urlHash + ".image");
        File disPos = new File(directory, urlHash + ".properties");
        final CachePolicy meta = entry.meta;
        final byte[] body = entry.bytes;
        // The entry is dropped, and any older copy deleted, in three cases: no-store; the body
        // plus a 16384-byte allowance exceeds the limit; or it is already expired with no ETag or
        // Last-Modified to revalidate with.
        if (meta.noStore || (long) body.length + 16384L > this.maxBytes || (meta.expiresAt <= meta.savedAt && meta.etag.isEmpty() && meta.lastModified.isEmpty())) {
            dataFile.delete();
            disPos.delete();
            this.trimToSize();
            return;
        }
        File tmpData = new File(directory, urlHash + ".image.tmp");
        File tmpPos = new File(directory, urlHash + ".properties.tmp");
        try {
            // If the folder can't be created the call returns, but the finally block still removes
            // temp files and trims.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            final Properties properties = new Properties();
            properties.setProperty("urlHash", urlHash);
            properties.setProperty("bodyHash", hexDigest(body));
            properties.setProperty("targetHash", entry.targetHash);
            properties.setProperty("savedAt", String.valueOf(meta.savedAt));
            properties.setProperty("expiresAt", String.valueOf(meta.expiresAt));
            properties.setProperty("control", meta.control);
            properties.setProperty("etag", meta.etag);
            properties.setProperty("modified", meta.lastModified);
            // Both temp files are fully written before any move, so an interruption leaves only
            // .tmp files, which trimToSize deletes.
            try (final FileOutputStream fileOutputStream = new FileOutputStream(tmpData)) {
                fileOutputStream.write(body);
            }
            try (final FileOutputStream fileOutputStream2 = new FileOutputStream(tmpPos)) {
                properties.store(fileOutputStream2, "Public POS image cache v1");
            }
            // The image moves first; if the metadata move then fails, the catch deletes both final
            // files, so no image stays without matching metadata.
            Files.move(tmpData.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmpPos.toPath(), disPos.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dataFile.setLastModified(System.currentTimeMillis());
        } catch (Exception ex2) {
            dataFile.delete();
            disPos.delete();
        } finally {
            // After a successful run both temp files have already been moved, so these deletes
            // matter only after a failure.
            tmpData.delete();
            tmpPos.delete();
            this.trimToSize();
        }
    }

    // 缓存淘汰：清理临时和孤立文件，超出上限时删除图片条目直到符合要求
    public void trimToSize() {
        // 统计并收集所有entry文件
        final ArrayList<File> files = new ArrayList<>();
        final File[] array = this.root.listFiles();
        long totalBytes;
        if (array != null) {
            totalBytes = 0L;
            for (final File file : array) {
                if (file.isDirectory() && file.getName().matches("[a-f0-9]{64}")) {
                    final File[] array2 = file.listFiles();
                    if (array2 != null) {
                        for (final File file2 : array2) {
                            if (file2.getName().endsWith(".tmp")) {
                                file2.delete();
                            } else if (file2.getName().endsWith(".properties") && !new File(file, file2.getName().replace(".properties", ".image")).isFile()) {
                                file2.delete();
                            } else {
                                if (file2.getName().endsWith(".image")) {
                                    files.add(file2);
                                }
                                totalBytes += file2.length();
                            }
                        }
                    }
                }
            }
        } else {
            totalBytes = 0L;
        }
        // 排序后从最前面的文件开始删除
        files.sort(Comparator.comparingLong(new LongKeyFn(1)));
        final Iterator<File> iterator2 = files.iterator();
        while (iterator2.hasNext() && totalBytes > this.maxBytes) {
            File oldest = iterator2.next();
            File metaFile = new File(oldest.getParentFile(), oldest.getName().replace(".image", ".properties"));
            long sizeBytes = oldest.length() + metaFile.length();
            // 删除 .image 和 .properties 文件
            if (oldest.delete()) {
                metaFile.delete();
                totalBytes -= sizeBytes;
            }
        }
        this.currentSize = Math.max(0L, totalBytes);
    }
}
