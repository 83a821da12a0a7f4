package app.pos;

/**
 * One quote request waiting in PollScheduler. sequence and expected are the scheduler's
 * requestSeq and expectedSeq when the request was made; notBefore is the uptimeMillis before
 * which it is not sent.
 */
public final class PollRequest {
    public final String request;
    public final long sequence;
    public final long expected;
    public final long notBefore;

    public PollRequest(String request, long sequence, long expected, long notBefore) {
        this.request = request;
        this.sequence = sequence;
        this.expected = expected;
        this.notBefore = notBefore;
    }
}
