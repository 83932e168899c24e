/*
 * Streams a ScreenSource as MJPEG over NanoHTTPD. Each request gets its own writer thread. That
 * thread waits for a newer frame number, then scales and JPEG-encodes the current frame. It writes
 * the result as one multipart part into a PipeBuffer, which the chunked response reads from. The
 * scale is read on every frame, so setScale reaches streams that are already open.
 */
package app.eleven.com.fastfiletransfer.server.stream;

import android.graphics.Bitmap;
import android.util.Log;

import app.eleven.com.fastfiletransfer.pipe.PipeBuffer;
import app.eleven.com.fastfiletransfer.pipe.PipeOutputStream;
import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The screen as multipart/x-mixed-replace: one JPEG part for each new frame of the source, scaled
 * by the scale, until the browser goes or the source stops.
 */
public class MjpegResponseProvider implements ResponseProvider {
    private static final String TAG = "MjpegResponseProvider";
    private static final String BOUNDARY = "frame";

    private final ScreenSource source;
    /**
     * Volatile because setScale is called from a thread other than the writer loops that read the
     * scale in encode.
     */
    private volatile float scale = 1;

    public MjpegResponseProvider(ScreenSource source) {
        this.source = source;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public Response createResponse(IHTTPSession session) {
        // The 64 KiB pipe lets the response be returned at once while the writer thread keeps
        // adding parts that NanoHTTPD sends as they arrive.
        PipeBuffer buffer = new PipeBuffer(64 * 1024);
        new Thread(() -> {
            try (OutputStream out = new PipeOutputStream(buffer)) {
                long frameNumber = 0;
                while (source.isRunning()) {
                    // A result equal to frameNumber means nothing newer came, so the loop only
                    // rechecks isRunning. Otherwise the number advances, so the same frame is
                    // never encoded twice.
                    long latest = source.awaitFrame(frameNumber, 1000);
                    if (latest == frameNumber || source.getFrame() == null) {
                        continue;
                    }
                    frameNumber = latest;
                    byte[] jpeg = encode(source.getFrame());
                    // Each part is the boundary line, its two headers and a blank line, then the
                    // JPEG, then a CRLF ahead of the next boundary.
                    out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                            + jpeg.length + "\r\n\r\n").getBytes());
                    out.write(jpeg);
                    out.write("\r\n".getBytes());
                }
            } catch (IOException | InterruptedException e) {
                // A failed write or an interrupt ends only this request's stream, after the
                // try-with-resources has closed the pipe's writing end.
                Log.d(TAG, "stream ended: " + e.getMessage());
            }
        }).start();
        return NanoHTTPD.newChunkedResponse(Response.Status.OK,
                "multipart/x-mixed-replace; boundary=" + BOUNDARY, buffer);
    }

    private byte[] encode(Bitmap frame) {
        // Example: a 1080x1920 frame at scale 0.5 becomes 540x960. Math.max keeps each side at
        // least one pixel when a tiny scale would round it to 0.
        int width = Math.max(1, Math.round(frame.getWidth() * scale));
        int height = Math.max(1, Math.round(frame.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        return jpeg.toByteArray();
    }
}
