/*
 * Holds a record of level, tile coordinates, id, a flag byte and a millisecond timestamp, and
 * serializes it as a fixed binary layout. The stream constructor reads the fields back in exactly
 * the order write emits them, so changing one method means changing the other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public final class TimedRecord {
  
    public int tileY;
    public byte flags;
    public int level;
    public int tileX;
    public long timestamp;
        
    public int recordId;

    static
    {
        MultiME.classLoaded("a");
    }
  
    public TimedRecord(int level, int tileX, int tileY, int recordId, byte flags)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        this.level = level;
        this.recordId = recordId;
        this.flags = flags;
  
        // Stamps creation time here; records built from a stream keep their stored timestamp
        // instead.
        touch();
    }
  
    public final void touch()
    {
        timestamp = System.currentTimeMillis();
    }
  
    public final boolean isFlagged()
    {
        // Tests only bit 3 of flags, so 0x0C gives true and 0x04 gives false.
        return (flags & 0x08) == 0x08;
    }

    // the record format stores the tileX twice
    public final void write(DataOutputStream out) throws IOException
    {
        // Each record takes 29 bytes: five 4-byte ints, an 8-byte long and one byte.
        out.writeInt( tileX );
        out.writeInt( tileY );
        out.writeInt( tileX );
        out.writeInt( level );
        out.writeInt( recordId );
        out.writeLong( timestamp );
        out.writeByte( flags );
    }
    
    public TimedRecord(DataInputStream in) throws IOException
    {
        // Any IOException from a short or broken stream propagates, so no partly read record is
        // returned.
        read(in);
    }
    
    private void read(DataInputStream in) throws IOException
    {
        tileX = in.readInt();
        tileY = in.readInt();
        // The second stored tileX overwrites the first, so only the later copy takes effect.
        tileX = in.readInt();
        level = in.readInt();
        recordId = in.readInt();
        timestamp = in.readLong();
        flags = in.readByte();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("a");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
