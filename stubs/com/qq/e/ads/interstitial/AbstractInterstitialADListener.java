package com.qq.e.ads.interstitial;

/** Stand-in for Tencent's interstitial listener (no ad network here). */
public abstract class AbstractInterstitialADListener {
    public void onADReceive() {
    }

    public void onNoAD(int errorCode) {
    }
}
