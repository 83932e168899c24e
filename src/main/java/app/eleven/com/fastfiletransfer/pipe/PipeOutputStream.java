/*
 * Adapts a PipeBuffer to OutputStream: every write goes straight into the buffer, blocking while
 * it is full.
 */
package app.eleven.com.fastfiletransfer.pipe;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a PipeBuffer; close marks the end of the data.
 */
public class PipeOutputStream extends OutputStream {
    private final PipeBuffer buffer;

    public PipeOutputStream(PipeBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array path as a one-byte write.
        buffer.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        buffer.write(b, off, len);
    }

    @Override
    public void close() {
        buffer.close();
    }
}
