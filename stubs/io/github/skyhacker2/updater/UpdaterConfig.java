package io.github.skyhacker2.updater;

/** Stand-in for the maker's updater settings (no update server here): every key answers its default. */
public class UpdaterConfig {
    public static String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
