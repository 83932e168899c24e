package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's interstitial ad (no ad network here): a load never brings an ad, so it is
 * never loading, never loaded and never shown.
 */
public class h {
    private a_2 listener;

    public h(Context context) {
    }

    /** The ad unit id. */
    public void a(String adUnitId) {
    }

    /** Loads an ad: none comes. */
    public void a(c_2 request) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return false;
    }

    /** Whether an ad is loading. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void c() {
    }
}
