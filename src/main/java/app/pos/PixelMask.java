/*
 * Holds a code, title and subtitle with a hex pixel string and answers single-point queries on it,
 * reading just the two hex characters each query needs.
 */
package app.pos;

/** A 48x48 monochrome bitmap stored as hex, six bytes per row, most significant bit first. */
public final class PixelMask {
    public final String code;
    public final String title;
    public final String subtitle;
    public final String pixelHex;

    public PixelMask(String code, String title, String subtitle, String pixelHex) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.pixelHex = pixelHex;
    }

    public final boolean isPixelSet(int x, int y) {
        if (pixelHex.isEmpty() || x < 0 || x >= 48 || y < 0 || y >= 48) return false;
        // Twelve hex characters per row: for x=10, y=1 the byte index is 1 + 6 = 7, read from
        // characters 14 and 15, and bit 0x80 >> 2 = 0x20 is tested.
        int rowOffset = (x / 8 + y * 6) * 2;
        int value = (Character.digit(pixelHex.charAt(rowOffset), 16) << 4)
                + Character.digit(pixelHex.charAt(rowOffset + 1), 16);
        return (value & (0x80 >> (x % 8))) != 0;
    }
}
