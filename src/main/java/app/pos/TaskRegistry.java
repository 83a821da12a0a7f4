/*
 * Holds one static, untyped HashMap shared across the process.
 */
package app.pos;

import java.util.HashMap;

public abstract class TaskRegistry {
    public static final HashMap<Object, Object> cache = new HashMap<>();
}
