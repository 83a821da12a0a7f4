/*
 * Wraps an error report for a JsonCallback as a Runnable, holding the error text and status code
 * captured at construction until run delivers them.
 */
package app.pos;

public final class DelegatingRunnable implements Runnable {
    public final JsonCallback target;
    public final int statusCode;
    public final String error;
    public final int mode;

    public DelegatingRunnable(JsonCallback jsonCallback, int statusCode, String error, int i) {
        this.mode = i;
        this.target = jsonCallback;
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public void run() {
        // The mode changes nothing: every value forwards the same error and status code to
        // target.onError.
        switch (this.mode) {
            case 0:
                this.target.onError(this.error, this.statusCode);
                return;
            default:
                this.target.onError(this.error, this.statusCode);
                return;
        }
    }
}
