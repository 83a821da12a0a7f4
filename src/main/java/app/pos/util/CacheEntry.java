package app.pos.util;

import app.pos.CachePolicy;

/**
 * A cached image body with its freshness policy and the SHA-256 hex of the URL it came from.
 */
public final class CacheEntry {
    public final byte[] bytes;
    public final CachePolicy meta;
    public final String targetHash;

    public CacheEntry(byte[] bytes, CachePolicy meta, String targetHash) {
        this.bytes = bytes;
        this.meta = meta;
        this.targetHash = targetHash;
    }
}
