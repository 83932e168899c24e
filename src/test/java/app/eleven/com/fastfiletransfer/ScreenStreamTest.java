/*
 * Tests screen streaming end to end. Switching the status tab's switch on starts a capture
 * request. A granted result makes the service's ScreenSource run, and /screen.mjpeg then serves
 * multipart parts whose JPEGs are parsed and checked for size and colour. A changed resolution
 * applies after a pause and resume. Switching off stops the source, and /isScreenStreamOpen
 * reports it.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.Switch;

import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Screen streaming: the status tab's switch, the capture permission, and /screen.mjpeg. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStreamTest {
    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Reads up to the LF byte and trims, which also drops the CR of each CRLF line.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /** Reads one part of the multipart stream: its JPEG. */
    private static Bitmap nextPart(InputStream in) throws IOException {
        // Mirrors the writer's part layout: the boundary line, the type, the length, a blank line,
        // exactly length JPEG bytes, then the CRLF that closes the part.
        assertEquals("--frame", line(in));
        assertEquals("Content-Type: image/jpeg", line(in));
        int length = Integer.parseInt(line(in).substring("Content-Length: ".length()));
        assertEquals("", line(in));
        byte[] jpeg = new byte[length];
        new DataInputStream(in).readFully(jpeg);
        // Consumes the CRLF after the image, so the next call starts at a boundary.
        line(in);
        return BitmapFactory.decodeByteArray(jpeg, 0, length);
    }

    /** JPEG keeps a colour within a few steps a channel. */
    private static void assertColor(int expected, int actual) {
        // Shifts of 0, 8 and 16 compare blue, green and red. Alpha is ignored, and each channel
        // may differ by up to 8 after JPEG compression.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
        }
    }

    private static ShadowActivity.IntentForResult switchOn(ContainerActivity activity) {
        ((Switch) activity.findViewById(R.id.screenStreamBtn)).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void grantedCaptureStreamsScaledFramesUntilSwitchedOff() throws Exception {
        // Resolution index 1 means half-size frames, as the assertions below expect.
        TestApp.prefs().edit().putInt("resolution", 1).apply();
        ContainerActivity activity = TestApp.start();
        ShadowActivity.IntentForResult request = switchOn(activity);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, TestApp.grantedScreenCapture());
        ScreenSource source = TestApp.service.getScreenSource();
        assertTrue(source.isRunning());
        // Code 0 while the stream is open; the end of the test expects 1 once it's off.
        assertEquals(0, new JSONObject(TestApp.get("/isScreenStreamOpen")).getInt("code"));

        // A frame is drawn before connecting, so the stream has one to send as its first part.
        TestApp.drawScreen(activity, source);
        HttpURLConnection stream = TestApp.request("GET", "/screen.mjpeg", null);
        assertTrue(stream.getContentType().startsWith("multipart/x-mixed-replace"));
        InputStream in = stream.getInputStream();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Bitmap frame = nextPart(in);
        // Example: a 1080-pixel-wide display gives 540-pixel-wide frames.
        assertEquals(Math.round(metrics.widthPixels * 0.5f), frame.getWidth());
        assertEquals(Math.round(metrics.heightPixels * 0.5f), frame.getHeight());
        // the frame shows the screen: the toolbar's colour at the top, the status tab's white below
        int toolbarMiddle = activity.findViewById(R.id.toolBar).getHeight() / 4;
        assertColor(activity.getColor(R.color.colorPrimary), frame.getPixel(frame.getWidth() / 2, toolbarMiddle));
        assertColor(Color.WHITE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 3 / 4));
        // a new resolution applies when the status tab comes back
        TestApp.prefs().edit().putInt("resolution", 2).apply();
        // Index 2 means 0.3, so a 1080-pixel width gives 324. The pause and resume is what picks
        // up the new value, and the fresh draw produces the next part.
        TestApp.container.pause().resume();
        TestApp.drawScreen(activity, source);
        assertEquals(Math.round(metrics.widthPixels * 0.3f), nextPart(in).getWidth());
        in.close();

        ((Switch) activity.findViewById(R.id.screenStreamBtn)).performClick();
        // Turning the switch off stops the source the stream was reading from.
        assertFalse(source.isRunning());
        assertEquals(1, new JSONObject(TestApp.get("/isScreenStreamOpen")).getInt("code"));
    }

    @Test
    public void refusedCaptureTurnsTheSwitchBackOff() throws Exception {
        ContainerActivity activity = TestApp.start();
        ShadowActivity.IntentForResult request = switchOn(activity);
        // A cancelled result with no data turns the switch back off and leaves the service without
        // a source.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(((Switch) activity.findViewById(R.id.screenStreamBtn)).isChecked());
        assertFalse(TestApp.service.hasScreenSource());
    }
}
