/*
 * Shows an AdMob interstitial, creating and loading it lazily on the first show() call. That first
 * call builds the ad and attaches a listener whose onAdLoaded shows the ad as soon as it arrives.
 * Later calls reuse the same ad: they show it if it is loaded, only log while it is still loading,
 * and otherwise start another load. The kept listener then shows the freshly loaded ad.
 */
package app.eleven.com.fastfiletransfer.callbacks;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Admob插页式广告
 */
public class AdMobInterstitial implements AdDisplayer {
    private final static String tag = AdMobInterstitial.class.getSimpleName();
    private Context context;
    /**
     * While false, onAdLoaded shows the ad; when true, it drops the ad so the next show() builds a
     * new one.
     */
    private boolean closing;
    InterstitialAd interstitialAd;

    public AdMobInterstitial(Context context) {
        this.context = context;
        this.closing = false;
    }

    @Override
    public void show() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (interstitialAd != null) {
            if (interstitialAd.isLoading()) {
                Log.d(tag, "广告加载中...");
            } else if (interstitialAd.isLoaded()) {
                Log.d(tag, "广告加载完，直接显示");
                interstitialAd.show();
            } else {
                Log.d(tag, "广告没有加载，开始加载广告");
                interstitialAd.loadAd(adRequest);
            }
        } else {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d(tag, "广告关闭");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Log.d(tag, "广告打开");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(tag, "广告加载完成");
                    if (!closing) {
                        interstitialAd.show();
                    } else {
                        interstitialAd = null;
                    }
                }
            });
        }
    }
}
