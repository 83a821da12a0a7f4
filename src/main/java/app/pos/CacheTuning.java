/*
 * Static lookups keyed by backend number: capacity, retention and timeout each have values for
 * backends 1 and 2. Any other number throws a NullPointerException, because `throw null` does
 * that.
 */
package app.pos;

public abstract class CacheTuning {
    public static int getCapacity(int backend) {
        return switch (backend) {
            case 1 -> 512;
            case 2 -> 128;
            default -> throw null;
        };
    }

    public static long getRetention(int backend) {
        return switch (backend) {
            case 1 -> 20;
            case 2 -> 30;
            default -> throw null;
        };
    }

    public static long getTimeout(int backend) {
        return switch (backend) {
            case 1 -> 20;
            case 2 -> 100;
            default -> throw null;
        };
    }
}
