/*
 * Keeps the latest frame and a count of frames under one lock. Subclasses call setFrame; consumers
 * call awaitFrame with the last number they saw, then getFrame. start and stop only flip running,
 * and stop wakes any waiting consumer.
 */
package app.eleven.com.fastfiletransfer.screen.source;

import android.graphics.Bitmap;

/**
 * Where the screen's frames come from: started and stopped, and holding the latest frame for the
 * stream.
 */
public abstract class ScreenSource {
    private Bitmap frame;
    private long frameNumber;
    private boolean running;

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** A new frame has come. */
    protected synchronized void setFrame(Bitmap bitmap) {
        frame = bitmap;
        frameNumber++;
        notifyAll();
    }

    public synchronized Bitmap getFrame() {
        return frame;
    }

    /**
     * Waits until a frame later than the given number comes, the source stops, or the time runs
     * out; gives the number of the latest frame.
     */
    public synchronized long awaitFrame(long after, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running && frameNumber <= after && System.currentTimeMillis() < end) {
            // wait(0) would mean no time limit, so at least 1 ms is passed. Example: with after 5
            // and frameNumber 5, this waits for 6; a returned 5 means a timeout or a stop.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return frameNumber;
    }
}
