/*
 * Captures the screen as Bitmaps. start sizes an ImageReader to the display and points a mirroring
 * virtual display of the MediaProjection at the reader's surface; from then on, every image the
 * reader gets becomes the source's frame through setFrame. stop releases the display, then the
 * reader, then the projection, and the projection's own stop callback also leads there.
 */
package app.eleven.com.fastfiletransfer.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import app.eleven.com.fastfiletransfer.screen.source.ScreenSource;

/**
 * The screen mirrored by a MediaProjection into a virtual display of the display's size; each
 * image of the display becomes the latest frame.
 */
public class MediaProjectionScreenSource extends ScreenSource {
    private final Context context;
    private final MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    public MediaProjectionScreenSource(Context context, MediaProjection mediaProjection) {
        this.context = context;
        this.mediaProjection = mediaProjection;
    }

    @Override
    public synchronized void start() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The reader holds at most 2 images; each is closed right after its pixels are copied, so
        // the queue does not fill.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // A null handler means the listener runs on the looper of the thread that calls start.
        imageReader.setOnImageAvailableListener(reader -> onImageAvailable(reader), null);
        // The system may end the projection: the source ends with it.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, null);
        virtualDisplay = mediaProjection.createVirtualDisplay("screen", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        super.start();
    }

    private void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        // A row may be longer than the image's width.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        setFrame(bitmap.getWidth() == width ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight()));
    }

    @Override
    public synchronized void stop() {
        // virtualDisplay is null before start and after the first stop, so a repeat call, such as
        // the one from onStop once mediaProjection.stop() runs, only clears running.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
            imageReader.close();
            mediaProjection.stop();
        }
        super.stop();
    }
}
