/*
 * Turns server timestamp strings into display text in the Asia/Shanghai zone, trying strict
 * parsers first and falling back to the trimmed raw text.
 */
package app.pos;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class DateFormats {
    public static final DateTimeFormatter minuteFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    public static final ZoneId zone = ZoneId.of("Asia/Shanghai");

    /**
     * Null or all-whitespace input gives a dash. Otherwise three parses are tried in turn. An ISO
     * instant and an offset time are shifted to Shanghai time (UTC+8, so 02:30Z shows as 10:30). A
     * local time accepts a space as the T separator and is not shifted. If none parses, T becomes
     * a space and the text is cut to maxLength characters.
     */
    public static String formatTime(String value, DateTimeFormatter formatter, int maxLength) {
        String text = value;
        if (text == null) return "—";
        int length = text.length();
        int codePoint;
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                text = text.trim();

                try {
                    return Instant.parse(text).atZone(zone).format(formatter);
                } catch (RuntimeException ignored) {
                }

                try {
                    return OffsetDateTime.parse(text).atZoneSameInstant(zone).format(formatter);
                } catch (RuntimeException ignored) {
                }

                try {
                    return LocalDateTime.parse(text.replace(' ', 'T')).format(formatter);
                } catch (RuntimeException ignored) {
                }

                text = text.replace('T', ' ');
                return text.substring(0, Math.min(maxLength, text.length()));
            }
        }

        return "—";
    }

    public static String formatMinute(String value) {
        return formatTime(value, minuteFormatter, 16);
    }

    public static final DateTimeFormatter secondFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

}
