package io.github.skyhacker2.aboutpage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's app list (no server here): an in-memory list, empty at the start, one
 * per application.
 */
public class AppManager {
    private static AppManager instance;

    private final Context context;
    private final List<AppInfo> apps = new ArrayList<>();

    private AppManager(Context context) {
        this.context = context;
    }

    public static synchronized AppManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppManager(app);
        }
        return instance;
    }

    public List<AppInfo> getApps() {
        return apps;
    }
}
