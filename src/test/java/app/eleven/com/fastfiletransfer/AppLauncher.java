package app.eleven.com.fastfiletransfer;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app from its launcher under Robolectric and keeps it and its
 * server running for -Dseconds=N seconds, so that a browser or curl on this machine can use it.
 * Not part of the test run (the pom leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ContainerActivity activity = TestApp.start();
        TextView address = activity.findViewById(R.id.ipAddress);
        System.out.println("Server: " + address.getText() + " (" + TestApp.url("/") + ")");
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            TestApp.idle();
            Thread.sleep(20);
        }
        TestApp.stop();
    }
}
