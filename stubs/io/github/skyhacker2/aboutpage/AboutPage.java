package io.github.skyhacker2.aboutpage;

import android.content.Context;

/** Stand-in for the maker's about-page library: nothing to set up here. */
public class AboutPage {
    private static AboutPage instance;

    public static synchronized AboutPage getInstance(Context context) {
        if (instance == null) {
            instance = new AboutPage();
        }
        return instance;
    }

    public void init() {
    }
}
