package com.qq.e.ads.interstitial;

import android.app.Activity;

/** Stand-in for Tencent's interstitial ad (no ad network here): every load reports no ad. */
public class InterstitialAD {
    public static final int NO_AD = 5004;
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        // Reports no ad without requesting one, unlike Tencent's, which fetches from its network.
        if (listener != null) {
            listener.onNoAD(NO_AD);
        }
    }

    public void show() {
    }
}
