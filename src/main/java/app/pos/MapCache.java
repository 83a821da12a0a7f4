/*
 * Holds product entries and indexes of them by category and by character, tagged with a cache key.
 * clearAll empties all three maps and increments version, so the value differs from any read
 * before the reset.
 */
package app.pos;

import java.util.LinkedHashMap;

public final class MapCache {
    public final LinkedHashMap entries = new LinkedHashMap();
    public final LinkedHashMap skuIdsByCategory = new LinkedHashMap();
    public final LinkedHashMap skuIdsByChar = new LinkedHashMap();
    public String cacheKey = "";
    public long version;

    public final void clearAll() {
        entries.clear();
        skuIdsByCategory.clear();
        skuIdsByChar.clear();
        cacheKey = "";
        version++;
    }
}
