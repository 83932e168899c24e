package com.a.a;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics service (none here): each call is only logged under the tag "analytics". */
public class b_2 {
    private static final String TAG = "analytics";

    /** A page is left. */
    public static void a(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    /** A page is shown. */
    public static void b(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    /** An event. */
    public static void a(Context context, String event) {
        Log.d(TAG, "event " + event);
    }
}
