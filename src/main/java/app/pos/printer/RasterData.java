package app.pos.printer;

/**
 * ESC/POS bytes of a whole ticket and its height in printer dots.
 */
public final class RasterData {
    public final byte[] data;
    public final int height;

    public RasterData(byte[] data, int height) {
        this.data = data;
        this.height = height;
    }
}
