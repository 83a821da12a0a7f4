/*
 * Callback receiving a status message and an integer code.
 */
package app.pos;

public interface StatusListener {
    void onStatus(String message, int code);
}
