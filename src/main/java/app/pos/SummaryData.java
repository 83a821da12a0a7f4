package app.pos;

/**
 * Immutable summary record. Null text fields become "". Numbers are stored as given, with no check
 * of minimum ≤ average ≤ maximum or startTime ≤ endTime.
 */
public final class SummaryData {
    public final String title;
    public final String subtitle;
    public final String note;
    public final double average;
    public final double maximum;
    public final double minimum;
    public final long count;
    public final long startTime;
    public final long endTime;

    public SummaryData(String title, String subtitle, String note, double average, double maximum, double minimum, long count, long startTime, long endTime) {
        String resolvedTitle = title == null ? "" : title;
        this.title = resolvedTitle;
        String resolvedSubtitle = subtitle == null ? "" : subtitle;
        this.subtitle = resolvedSubtitle;
        String resolvedNote = note == null ? "" : note;
        this.note = resolvedNote;
        this.average = average;
        this.maximum = maximum;
        this.minimum = minimum;
        this.count = count;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
