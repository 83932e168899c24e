package io.github.skyhacker2.updater;

import android.content.Context;

/** Stand-in for the maker's updater (no update server here): it keeps its settings and checks nothing. */
public class Updater {
    private static Updater instance;

    private String updateUrl;
    private boolean debug;
    private boolean googlePlay;

    public static synchronized Updater getInstance(Context context) {
        if (instance == null) {
            instance = new Updater();
        }
        return instance;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setGooglePlay(boolean googlePlay) {
        this.googlePlay = googlePlay;
    }
}
