/*
 * RETRY reschedules an item; any other outcome becomes its lower-case state.
 */
package app.pos;

public enum SendStatus {
    SENT,
    RETRY,
    UNCERTAIN,
    INVALID,
    SKIPPED
}
