/*
 * Holds the caching decision for one stored response and parses HTTP dates for it. The constructor
 * passes header strings through cleanHeader, so control, etag and lastModified are never null.
 * isFresh compares a timestamp with the window from savedAt to expiresAt.
 */
package app.pos;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// 缓存策略
public final class CachePolicy {
    public final boolean noStore;   // no-store：不缓存
    public final long savedAt;      // 保存
    public final long expiresAt;    // 过期
    public final String control;
    public final String etag;
    public final String lastModified;

    public CachePolicy(boolean noStore, long savedAt, long expiresAt, String control, String etag, String lastModified) {
        this.noStore = noStore;
        this.savedAt = savedAt;// 保存时间
        this.expiresAt = expiresAt;// 过期时间
        this.control = cleanHeader(control);
        this.etag = cleanHeader(etag);// 传入ETag
        this.lastModified = cleanHeader(lastModified); // 最后修改时间
    }

    // 判断是否新鲜
    public final boolean isFresh(long now) {
        // The window is half-open: now equal to savedAt counts as fresh, now equal to expiresAt
        // does not. No-store entries are never fresh, and a clock set back before savedAt makes
        // the entry stale.
        return !noStore && now >= savedAt && now < expiresAt;
    }

    /**
     * Tries three date layouts in order, in strict mode, with US locale and GMT. It returns epoch
     * milliseconds for the first layout that consumes the whole trimmed string. Null, blank or
     * unmatched input returns -1, so callers test for a negative result.
     */
    public static long parseHttpDate(final String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return -1L;
        }
        String[] formats = new String[]{"EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
             "EEE MMM d HH:mm:ss yyyy"
        };
        for (int i = 0; i < formats.length; i++) {
            String fmt = formats[i];
            SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
            sdf.setLenient(false);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(raw.trim(), pos);
            // parse with a ParsePosition returns null instead of throwing; the index check also
            // rejects a string with text left over after a matching prefix.
            if (d != null && pos.getIndex() == raw.trim().length()) {
                return d.getTime();
            }
        }
        return -1L;
    }

    public static String cleanHeader(final String s) {
        // Null, anything over 4096 chars, or any value containing CR or LF becomes an empty
        // string, so every result is non-null and a single line.
        if (s == null || s.length() > 4096 || s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0) {
            return "";
        }
        return s.trim();
    }
}
