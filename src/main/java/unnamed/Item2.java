package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import multime.MultiME;

/**
 * Simple model item holding a text read from a stream and an index.
 */
public final class Item2
{
    /** Text read from the stream. */
    public String text;
    /** Numeric/index value associated with the text. */
    public int index;

    static
    {
        MultiME.classLoaded("q");
    }

    /**
     * Creates an item with a Java UTF-encoded string and explicit value.
     *
     * @param in    Java data input stream positioned at the UTF string
     * @param index numeric/index parameter
     * @throws IOException when reading from the stream fails
     */
    public Item2(DataInputStream in, int index) throws IOException
    {
        // readUTF expects a two-byte length followed by modified UTF-8 and throws EOFException if
        // the stream ends early.
        this.text = in.readUTF();
        // The index is taken as given and is not read from the stream.
        this.index = index;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {}
}
