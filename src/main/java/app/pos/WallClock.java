/*
 * Supplies the current wall-clock time in milliseconds as a LongSupplier.
 */
package app.pos;

import java.util.function.LongSupplier;

public final class WallClock implements LongSupplier {
    @Override
    public final long getAsLong() {
        return System.currentTimeMillis();
    }
}
