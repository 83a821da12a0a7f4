/*
 * Holds a read-only list. One constructor wraps the given ArrayList as a view, so later changes to
 * that list show through. The other copies any collection and sorts the copy.
 */
package app.pos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SortedItems {
    public final List items;

    public SortedItems(ArrayList arrayList) {
        this.items = Collections.unmodifiableList(arrayList);
    }

    public SortedItems(Collection collection) {
        ArrayList list = new ArrayList(collection);
        // Sorts descending by the first SwitchMapper key, then breaks ties by the second, also
        // descending.
        list.sort(Comparator.comparing(new SwitchMapper(6)).reversed().thenComparing(Comparator.comparing(new SwitchMapper(7)).reversed()));
        this.items = Collections.unmodifiableList(list);
    }
}
