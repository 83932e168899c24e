/*
 * Checks under Robolectric that the splash screen moves straight on to ContainerActivity and
 * consumes the back key, that the container's resume and pause reach the "analytics" log tag, and
 * that both interstitial classes only log a failed or pending load. Each test reads log messages
 * back by tag through logs(). tearDown calls TestApp.stop so that a server started by
 * TestApp.start does not stay up for the next test.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import app.eleven.com.fastfiletransfer.callbacks.AdMobInterstitial;
import app.eleven.com.fastfiletransfer.callbacks.TencentInterstitial;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The splash, the ads and the analytics through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SplashAndAdsTest {
    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Keeps only the message text for the tag, in logging order, so that a test can look for an
     * entry or compare the whole list's toString with one string.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void splashGoesOnWithoutAnAdAndSwallowsBack() {
        // setup() runs create, start and resume, and the asserts below show the splash has already
        // finished and queued ContainerActivity by then, with no ad holding it back.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(ContainerActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A true return means the back press is consumed instead of going to the default handling.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void analyticsFollowThePagesAndNoSpotAdShows() throws Exception {
        TestApp.start();
        // Pausing the container is what writes the "pause ContainerActivity" entry; start() on its
        // own only produces the resume entry.
        TestApp.container.pause();
        assertTrue(logs("analytics").contains("resume ContainerActivity"));
        assertTrue(logs("analytics").contains("pause ContainerActivity"));
        assertTrue(logs("TencentInterstitial").isEmpty());
    }

    @Test
    public void interstitialsGetNoAd() {
        // get() without setup() only constructs the activity, which is enough to serve as the ad
        // classes' Activity argument.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).get();
        new TencentInterstitial(activity).show();
        assertEquals("[LoadInterstitialAd Fail:5004]", logs("TencentInterstitial").toString());
        AdMobInterstitial admob = new AdMobInterstitial(activity);
        admob.show();
        // The second show() call adds no log line, because the assert below expects exactly one
        // AdMobInterstitial message after both calls.
        admob.show();
        assertEquals("[广告没有加载，开始加载广告]", logs("AdMobInterstitial").toString());
    }
}
