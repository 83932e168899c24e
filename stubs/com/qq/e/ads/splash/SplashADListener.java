package com.qq.e.ads.splash;

/** Stand-in for Tencent's splash ad listener (no ad network here). */
public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onADPresent();

    void onADTick(long millisUntilFinished);

    void onNoAD(int errorCode);
}
