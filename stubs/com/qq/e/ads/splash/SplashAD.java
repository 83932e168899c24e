package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

/** Stand-in for Tencent's splash ad (no ad network here): the request at once reports no ad. */
public class SplashAD {
    public static final int NO_AD = 5004;

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId,
                    SplashADListener listener, int fetchDelay) {
        // Fetches nothing, unlike Tencent's, which loads a splash ad.
        listener.onNoAD(NO_AD);
    }
}
