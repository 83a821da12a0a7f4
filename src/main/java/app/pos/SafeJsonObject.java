/*
 * A JSONObject whose put overloads return this and rethrow the checked JSONException as an
 * unchecked IllegalArgumentException, so puts can be chained without try/catch. Most overloads
 * delegate to the matching put helper, which does the same wrapping without returning a value. For
 * example, put("x", Double.NaN) fails in org.json and surfaces as IllegalArgumentException, with
 * the original exception as its cause.
 */
package app.pos;

import org.json.JSONException;
import org.json.JSONObject;

// put 时把 JSONException 转成 IllegalArgumentException
public final class SafeJsonObject extends JSONObject {

    @Override
    public final JSONObject put(String key, boolean value) {
        putBoolean(key, value);
        return this;
    }

    @Override
    public final JSONObject put(String key, double value) {
        putDouble(key, value);
        return this;
    }

    @Override
    public final JSONObject put(String key, int value) {
        putInt(key, value);
        return this;
    }

    @Override
    public final JSONObject put(String key, long value) {
        try {
            // The long overload wraps the call inline instead of through a helper; the outcome is
            // the same.
            super.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final JSONObject put(String key, Object value) {
        putObject(key, value);
        return this;
    }

    public final void putDouble(String key, double value) {
        try {
            // super.put is used to call JSONObject's own implementation; a plain put would run the
            // override above, which calls this helper again.
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final void putInt(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final void putObject(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final void putBoolean(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
