/*
 * Orders records newest first: descending by date, and descending by id when dates are equal, so
 * ties still get a fixed order.
 */
package app.pos;

import java.util.Comparator;

public final class ReverseDateComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        OrderRecord2 a = (OrderRecord2) obj;
        OrderRecord2 b = (OrderRecord2) obj2;
        int c = b.date.compareTo(a.date);
        if (c == 0) {
            return b.id.compareTo(a.id);
        }
        return c;
    }
}
