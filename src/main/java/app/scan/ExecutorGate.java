package app.scan;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects a scanner's output, byte by byte from a Bluetooth scan box or key by key from a
 * keyboard-wedge scanner, until Enter (CR or LF) or Tab ends the code. Values above 0xFF are key
 * characters and are stored as UTF-8; other control characters are skipped.
 */
public final class ExecutorGate {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Returns the finished code at a terminator, or null while a code is still coming or empty. */
    public final synchronized String feed(int value) {
        if (value == '\n' || value == '\r' || value == '\t') {
            String code = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
            buffer.reset();
            return code.isEmpty() ? null : code;
        }
        if (value < 0x20 || value == 0x7F) return null;
        if (value > 0xFF) {
            byte[] encoded = new String(Character.toChars(value)).getBytes(StandardCharsets.UTF_8);
            buffer.write(encoded, 0, encoded.length);
        } else {
            buffer.write(value);
        }
        return null;
    }

    public final synchronized void reset() {
        buffer.reset();
    }
}
