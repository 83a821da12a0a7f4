/*
 * Receives a JSON result on success, or a message and code on failure.
 */
package app.pos;

import org.json.JSONObject;

public interface JsonCallback {

    void onResult(JSONObject json);

    void onError(String message, int code);
}
