/*
 * Lists the new-order alert sounds and offers two string helpers. sanitize maps an unknown or null
 * id to "default". hashWithSalt returns a salted SHA-256 hex digest, or an empty string when the
 * value has no non-whitespace character.
 */
package app.pos;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class NotificationSounds {
    /** 可选来单提示音 id（首项为默认提示音）。 */
    public static final java.util.List<String> SOUND_IDS = java.util.List.of("default", "glass", "bamboo", "ping", "tink", "note", "chord");
    /** 与 {@link #SOUND_IDS} 一一对应的显示名。 */
    public static final java.util.List<String> SOUND_LABELS = java.util.List.of("系统默认（三角铁 + 来单语音）", "Glass", "Bamboo", "Ping", "Tink", "Note", "Chord");

    /** 非法/未知 id 一律降级为默认提示音。 */
    public static String sanitize(String value) {
        // Null becomes "", which is not in the list, so it falls back to "default". Matching is
        // exact and case-sensitive, so "Glass" also falls back.
        String safe = value == null ? "" : value;
        return SOUND_IDS.contains(safe) ? safe : "default";
    }

    /** 值为空或全为空白时返回空串，否则返回加盐 SHA-256 的十六进制串。 */
    public static String hashWithSalt(String salt, String value) {
        if (value == null) {
            return "";
        }
        // The loop walks code points only to find a non-whitespace one. At the first one it hashes
        // the whole value, whitespace included, and returns.
        for (int index = 0; index < value.length(); ) {
            int code = value.codePointAt(index);
            if (!Character.isWhitespace(code)) {
                String safeSalt = salt == null ? "" : salt;
                try {
                    // The salt is prefixed with its length and a colon, which keeps different
                    // splits apart. Salt "ab" with value "x" hashes "2:abx", while salt "a" with
                    // value "bx" hashes "1:abx".
                    byte[] bytes = MessageDigest.getInstance("SHA-256").digest((safeSalt.length() + ":" + safeSalt + value).getBytes(StandardCharsets.UTF_8));
                    StringBuilder output = new StringBuilder();
                    for (byte item : bytes) {
                        // Each byte is masked to 0–255 and written as two lowercase hex digits,
                        // giving 64 characters in all.
                        output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                    }
                    return output.toString();
                } catch (NoSuchAlgorithmException exception) {
                    // Every Java platform is required to provide SHA-256, so this exception is
                    // wrapped as unchecked.
                    throw new IllegalStateException(exception);
                }
            }
            index += Character.charCount(code);
        }
        return "";
    }
}
