package common;

/**
 * Text of a shelf-life badge with its warning level: 0 muted, 1 fine, 2 warning, 3 strongest
 * warning.
 */
public final class StatusLabel {
    public final int level;
    public final String text;

    public StatusLabel(int level, String text) {
        this.level = level;
        this.text = text;
    }
}
