/*
 * Shows a Tencent interstitial by building a fresh ad on every show() call. It attaches a listener
 * that displays the ad once received and logs the error code when none is available, then starts
 * the load. Nothing is kept between calls, so each call makes a separate request.
 */
package app.eleven.com.fastfiletransfer.callbacks;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

public class TencentInterstitial implements AdDisplayer {
    private final static String tag = TencentInterstitial.class.getSimpleName();
    private Activity activity;

    public TencentInterstitial(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        final InterstitialAD interstitialAd = new InterstitialAD(activity, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID");
        interstitialAd.setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onADReceive() {
                interstitialAd.show();
            }

            @Override
            public void onNoAD(int i) {
                Log.i(tag, "LoadInterstitialAd Fail:" + i);
            }
        });
        interstitialAd.loadAD();
    }
}
