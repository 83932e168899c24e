package app.eleven.com.fastfiletransfer.callbacks;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.h;

/**
 * Admob插页式广告
 */
public class AdMobInterstitial implements AdDisplayer {
    private final static String tag = "b";
    private Context context;
    private boolean closing;
    h interstitialAd;

    public AdMobInterstitial(Context context) {
        this.context = context;
        this.closing = false;
    }

    @Override
    public void show() {
        com.google.android.gms.ads.c_2  adRequest = new com.google.android.gms.ads.c_2.a_2().a();
        if (interstitialAd != null) {
            if (interstitialAd != null && interstitialAd.b()) {
                Log.d(tag, "广告加载中...");
            } else if (interstitialAd != null && interstitialAd.a()) {
                Log.d(tag, "广告加载完，直接显示");
                interstitialAd.c();
            } else {
                Log.d(tag, "广告没有加载，开始加载广告");
                interstitialAd.a(adRequest);
            }
        } else {
            interstitialAd = new h(context);
            interstitialAd.a("YOUR_ADMOB_AD_UNIT_ID");
            interstitialAd.a(adRequest);
            interstitialAd.a(new com.google.android.gms.ads.a_2() {
                @Override
                public void a() {
                    super.a();
                    Log.d(tag, "广告关闭");
                }

                @Override
                public void b() {
                    super.b();
                    Log.d(tag, "广告打开");
                }

                @Override
                public void c() {
                    super.c();
                    Log.d(tag, "广告加载完成");
                    if (!closing) {
                        interstitialAd.c();
                    } else {
                        interstitialAd = null;
                    }
                }
            });
        }
    }
}
