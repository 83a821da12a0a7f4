/*
 * Long sort key chosen by kind: kind 0 reads a ProductPrice's netCents, and other kinds read a
 * File's last-modified time; any other object type throws ClassCastException.
 */
package app.pos;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LongKeyFn implements ToLongFunction {
    public final int kind;

    public LongKeyFn(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object obj) {
        switch (this.kind) {
            case 0:
                return ((ProductPrice) obj).netCents;
            default:
                return ((File) obj).lastModified();
        }
    }
}
