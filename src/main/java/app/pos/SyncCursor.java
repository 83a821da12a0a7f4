/*
 * Mutable holder for a sync token, a revision counter and a font identifier.
 */
package app.pos;

public final class SyncCursor {
    public String token;
    public long revision;
    public String fontId;
}
