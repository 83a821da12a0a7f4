package app.pos;

import java.util.LinkedHashMap;

public final class MapCache {
    public final LinkedHashMap entries = new LinkedHashMap();
    public final LinkedHashMap bitmaps = new LinkedHashMap();
    public final LinkedHashMap headers = new LinkedHashMap();
    public String tag = "";
    public long version;

    public final void clearAll() {
        entries.clear();
        bitmaps.clear();
        headers.clear();
        tag = "";
        // A changed version lets holders of an older value see that everything was cleared.
        version++;
    }
}
