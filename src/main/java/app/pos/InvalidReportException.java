package app.pos;

/**
 * Report validation error. It is an IllegalArgumentException, so handlers for that type also catch
 * it.
 */
public final class InvalidReportException extends IllegalArgumentException {

    /**
     * Constructs a new {@code InvalidReportException} with the given message.
     *
     * @param message the detail message
     */
    public InvalidReportException(String message) {
        super(message);
    }
}
