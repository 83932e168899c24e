package io.github.skyhacker2.updater;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's online settings (no server here): a key answers its default unless a
 * test's own call set it.
 */
public class OnlineConfig {
    private static final Map<String, String> values = new HashMap<>();

    public static String getString(String key, String defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    /** For tests only; null removes the key. */
    public static void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
