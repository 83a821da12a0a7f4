/*
 * Single-method callback that receives a JSON object result.
 */
package app.pos;

import org.json.JSONObject;

public interface ResultCallback {
    void onResult(JSONObject result);
}
