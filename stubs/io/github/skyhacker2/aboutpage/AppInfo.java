package io.github.skyhacker2.aboutpage;

import android.graphics.Bitmap;

/** Stand-in for the maker's app entry: one of the maker's other apps. */
public class AppInfo {
    public String packageName;
    public String name;
    public String description;
    public Bitmap icon;
}
