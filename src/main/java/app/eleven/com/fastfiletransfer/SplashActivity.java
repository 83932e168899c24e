/*
 * Launch screen that decides whether to show a splash ad before ContainerActivity. Pro builds,
 * activated users and builds passing isProOrGooglePlayBuild go straight on; everyone else gets a
 * SplashAD in adContainer, and the activity then waits for onADDismissed or onNoAD to move on.
 * Each of these exits starts ContainerActivity and finishes this activity, so the splash does not
 * stay on the back stack.
 */
package app.eleven.com.fastfiletransfer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

import io.github.skyhacker2.pay.PaySDK;

public class SplashActivity extends AppCompatActivity implements SplashADListener {
    private SplashAD splashAd;
    private ViewGroup adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Called before the checks below, which may query the same PaySDK instance through
        // isProOrActive.
        PaySDK.getInstance(this);

        adContainer = findViewById(R.id.adContainer);

        // 如果是Pro版本或已激活的用户则直接进入ContainerActivity
        if (AppUtils.isProOrActive(this)) {
            Intent intent = new Intent(this, ContainerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // 如果是Google Play版本则直接进入ContainerActivity
        if (AppUtils.isProOrGooglePlayBuild(this)) {
            Intent intent = new Intent(this, ContainerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        String appid = "YOUR_GDT_APP_ID";
        String posId = "YOUR_GDT_SPLASH_POS_ID";
        // This activity is passed as the listener, so the ad's outcome arrives through the
        // SplashADListener methods below.
        splashAd = new SplashAD(this, adContainer, appid, posId, this, 0);
    }

    @Override
    public void onADClicked() {

    }
    @Override
    public void onADDismissed() {
        // Moves on to the main screen once the ad reports it was dismissed.
        Intent intent = new Intent(this, ContainerActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onADPresent() {

    }

    @Override
    public void onADTick(long millisUntilFinished) {
    }

    @Override
    public void onNoAD(int errorCode) {
        // A failed ad load, whatever the error code, moves on the same way so the user is not left
        // waiting on the splash.
        Intent intent = new Intent(this, ContainerActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed while the splash is up, so the user cannot leave before an ad
        // callback moves on.
        if (keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
