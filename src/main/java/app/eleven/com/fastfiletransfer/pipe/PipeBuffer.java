/*
 * Moves bytes from a writer thread to a reader thread through a fixed array used as a ring. start
 * is the oldest unread byte and count the number held, so free space begins at (start + count) mod
 * size. Every method locks the same monitor, and each change calls notifyAll to wake the other
 * side's wait.
 */
package app.eleven.com.fastfiletransfer.pipe;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a bounded ring buffer that a PipeOutputStream fills from another thread.
 * The reader blocks until bytes arrive or the writer closes; the writer blocks while it is full,
 * and fails once the reader has closed.
 */
public class PipeBuffer extends InputStream {
    private final byte[] buffer;
    private int start;
    private int count;
    private boolean closed;

    public PipeBuffer(int size) {
        buffer = new byte[size];
    }

    @Override
    public synchronized int read() throws IOException {
        byte[] one = new byte[1];
        // Masking gives 0 to 255, keeping byte 0xFF apart from the -1 end marker.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (count == 0) {
            if (closed) {
                return -1;
            }
            await();
        }
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            // Example: size 8, start 6, count 4. The bytes sit at 6, 7, 0 and 1, and a read of 3
            // takes 6, 7 and 0, leaving start 1 and count 1.
            b[off + i] = buffer[(start + i) % buffer.length];
        }
        start = (start + n) % buffer.length;
        count -= n;
        notifyAll();
        return n;
    }

    @Override
    public synchronized int available() {
        return count;
    }

    /** Called by the writer. */
    synchronized void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            while (count == buffer.length && !closed) {
                await();
            }
            if (closed) {
                throw new IOException("pipe closed");
            }
            // Only the free space is written in one pass; a larger write loops, waiting for the
            // reader in between.
            int n = Math.min(len, buffer.length - count);
            for (int i = 0; i < n; i++) {
                buffer[(start + count + i) % buffer.length] = b[off + i];
            }
            count += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }

    /** The end of the data: the reader gets what is left, then -1. */
    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    private void await() throws IOException {
        try {
            wait();
        } catch (InterruptedException e) {
            // An interrupt while waiting reaches the caller as an IOException.
            throw new IOException(e);
        }
    }
}
