package app.pos;

/**
 * Delivers an error to the callback; every mode value calls onError with the same stored error and
 * request id.
 */
public final class DelegatingRunnable implements Runnable {
    public final JsonCallback target;
    public final int requestId;
    public final String error;
    public final int mode;

    public DelegatingRunnable(JsonCallback jsonCallback, int requestId, String error, int i) {
        this.mode = i;
        this.target = jsonCallback;
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                this.target.onError(this.error, this.requestId);
                return;
            default:
                this.target.onError(this.error, this.requestId);
                return;
        }
    }
}
