package io.github.skyhacker2.rate;

import android.content.Context;

/** Stand-in for the maker's rating prompt: it keeps the texts it is given and asks nothing. */
public class RatePage {
    private static int titleId;
    private static int messageId;

    public static void setup(Context context, int title, int message) {
        titleId = title;
        messageId = message;
    }
}
