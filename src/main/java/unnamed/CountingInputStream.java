/*
 * Wraps an input stream, reading ahead in 512-byte chunks and keeping a running total of bytes
 * taken from the source in bytesRead. Single-byte reads are served from the buffer and refill it
 * when it runs dry. Bulk reads drain whatever is buffered first, then read straight from the
 * source into the caller's array. When AppController.logging and the constructor's logBytes flag
 * are both set, every byte taken from the source goes to PathUtil.record, after
 * PathUtil.reserve(512) at construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class CountingInputStream extends InputStream {
    /**
     * Counts bytes pulled from the source, including bytes still buffered and not yet handed to a
     * caller.
     */
    public int bytesRead;
    private InputStream source;
    private byte[] buffer;
    private int bufferCount = 0;
    private int bufferPos;
    private boolean logBytes;

    static {
        MultiME.classLoaded("fd");
    }

    public CountingInputStream(InputStream inputStream, boolean logBytes) throws IOException {
        try {
            buffer = new byte[512];
        } catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
            buffer = new byte[512];
        }
        source = inputStream;
        bytesRead = 0;
        this.logBytes = logBytes;
        if (AppController.logging && logBytes) PathUtil.reserve(512);
    }

    private void fillBuffer() throws IOException {
        bufferPos = 0;
        bufferCount = source.read(buffer, 0, 512);
        if (bufferCount > 0) {
            bytesRead += bufferCount;
            if (AppController.logging && logBytes)
                for (int i = 0; i < bufferCount; i++) PathUtil.record(buffer[i]);
        }
    }

    public final int read() throws IOException {
        if (bufferCount < 1) {
            fillBuffer();
            // Returns -1 once the source reports end of stream; bufferCount stays negative, so the
            // next call tries to refill again.
            if (bufferCount < 0) return -1;
        }
        bufferCount--;
        return buffer[bufferPos++] & 255;
    }

    public final int read(byte[] dest, int destOffset, int length) throws IOException {
        int totalRead = 0;
        if (bufferCount > 0) {
            int fromBuffer = Math.min(bufferCount, length);
            System.arraycopy(buffer, bufferPos, dest, destOffset, fromBuffer);
            bufferCount -= fromBuffer;
            bufferPos += fromBuffer;
            destOffset += fromBuffer;
            length -= fromBuffer;
            totalRead = fromBuffer;
        }
        // Keeps reading until the request is filled, so a bulk read returns short only at end of
        // stream, and returns -1 only if no byte was copied at all.
        while (length > 0) {
            int read = source.read(dest, destOffset, length);
            if (read < 0) {
                if (totalRead == 0) return -1;
                break;
            }
            bytesRead += read;
            if (AppController.logging && logBytes)
                for (int j = destOffset; j < destOffset + read; j++) PathUtil.record(dest[j]);
            totalRead += read;
            length -= read;
            destOffset += read;
        }
        return totalRead;
    }

    public final boolean markSupported() {
        return false;
    }

    public final void close() throws IOException {
        source.close();
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
