/*
 * ByteArrayOutputStream that hands out its internal byte array directly instead of a copy.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

public final class ExposedByteArrayStream extends ByteArrayOutputStream {
    static {
        MultiME.classLoaded("fe");
    }

    public ExposedByteArrayStream() {
    }

    public ExposedByteArrayStream(int initialBufferSize) {
        super(initialBufferSize);
    }

    /**
     * Returns the live backing array, which can be longer than size(); only the first size() bytes
     * hold written data, and later writes may swap in a new array.
     */
    public final byte[] getBuffer() {
        return this.buf;
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fe");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
