package com.google.android.gms.ads;

/** Stand-in for AdMob's ad listener (no ad network here). */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
