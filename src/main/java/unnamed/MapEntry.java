package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import multime.MultiME;

/**
 * Simple model item holding a name read from a stream and a record id.
 */
public final class MapEntry
{
    /** Name read from the stream. */
    public String name;
    /** Record id associated with the name. */
    public int recordId;

    static
    {
        MultiME.classLoaded("q");
    }

    /**
     * Creates an item with a Java UTF-encoded string and explicit value.
     *
     * @param in    Java data input stream positioned at the UTF string
     * @param recordId record id of the entry
     * @throws IOException when reading from the stream fails
     */
    public MapEntry(DataInputStream in, int recordId) throws IOException
    {
        // readUTF expects a two-byte length followed by modified UTF-8 and throws EOFException if
        // the stream ends early.
        this.name = in.readUTF();
        // The record id is taken as given and is not read from the stream.
        this.recordId = recordId;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {}
}
