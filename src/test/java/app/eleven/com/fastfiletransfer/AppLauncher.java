/*
 * Keeps a Robolectric-hosted app alive for a set time. It starts the app through TestApp and
 * prints the address shown on the status tab. It can switch the screen stream on with a granted
 * capture. It then loops until the deadline: idling the app, redrawing the screen into a running
 * source, sleeping, and finally stopping everything.
 */
package app.eleven.com.fastfiletransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Switch;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app from its launcher under Robolectric and keeps it and its
 * server running for -Dseconds=N seconds, so that a browser or curl on this machine can use it.
 * With -Dscreen=true the screen stream is switched on and the capture granted, and the screen is
 * drawn into the projection's display as the device would.
 * Not part of the test run (the pom leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ContainerActivity activity = TestApp.start();
        TextView address = activity.findViewById(R.id.ipAddress);
        System.out.println("Server: " + address.getText() + " (" + TestApp.url("/") + ")");
        if (Boolean.getBoolean("screen")) {
            // the user turns the stream on and grants the capture
            ((Switch) activity.findViewById(R.id.screenStreamBtn)).performClick();
            // Answers the capture request that the switch click started, as if the user granted
            // it, using TestApp.grantedScreenCapture().
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, TestApp.grantedScreenCapture());
        }
        // Long.getLong falls back to 60 when -Dseconds is absent; -Dseconds=300 gives a deadline
        // 300,000 ms ahead.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            TestApp.idle();
            ScreenSource source = TestApp.service.getScreenSource();
            // The source is null until the capture is granted and stops running when the switch
            // goes off, so drawing is skipped in both cases.
            if (source != null && source.isRunning()) {
                TestApp.drawScreen(activity, source);
            }
            // About five passes a second, which bounds how often a new screen frame is drawn.
            Thread.sleep(200);
        }
        TestApp.stop();
    }
}
