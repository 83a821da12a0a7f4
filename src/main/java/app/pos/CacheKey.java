package app.pos;

/**
 * Disk image cache scope at the time a load started. DiskImageCache.isCurrent rejects it once the
 * cache has moved to another namespace or generation. The namespace is also the cache's
 * sub-folder.
 */
public final class CacheKey {
    public final String namespace;
    public final long generation;

    public CacheKey(String namespace, long generation) {
        this.namespace = namespace;
        this.generation = generation;
    }
}
