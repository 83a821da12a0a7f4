package util;

/**
 * Position of a stock entry state (StockEntryState codes 1 to 5) in the badge label switch.
 */
public final class StateCodes {
    public static int ordinal(int state) {
        return state - 1;
    }
}
