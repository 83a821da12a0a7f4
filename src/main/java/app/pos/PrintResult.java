package app.pos;

/**
 * Statistics of one printed ticket, logged as the last print timing. fallbackReason is empty
 * unless the ticket had to be printed another way than asked.
 */
public final class PrintResult {
    public final int width;
    public final int heightDots;
    public final int bands;
    public final long bytes;
    public final long renderMillis;
    public final long sendMillis;
    public final long tailWaitMillis;
    public final String fallbackReason;

    public PrintResult(int width, int heightDots, int bands, long bytes, long renderMillis, long sendMillis, long tailWaitMillis, String fallbackReason) {
        this.width = width;
        this.heightDots = heightDots;
        this.bands = bands;
        this.bytes = bytes;
        this.renderMillis = renderMillis;
        this.sendMillis = sendMillis;
        this.tailWaitMillis = tailWaitMillis;
        this.fallbackReason = fallbackReason;
    }
}
