package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public final class TimedRecord {
  
    public int size;
    public byte flags;
    public int kind;
    public int slot;
    public long timestamp;
        
    public int value;

    static
    {
        MultiME.classLoaded("a");
    }
  
    public TimedRecord(int kind, int slot, int size, int value, byte flags)
    {
        this.slot = slot;
        this.size = size;
        this.kind = kind;
        this.value = value;
        this.flags = flags;
  
        touch();
    }
  
    public final void touch()
    {
        timestamp = System.currentTimeMillis();
    }
  
    public final boolean isFlagged()
    {
        // Tests bit 3 only; other flag bits are ignored.
        return (flags & 0x08) == 0x08;
    }

    // the record format stores the slot twice
    public final void write(DataOutputStream out) throws IOException
    {
        out.writeInt( slot );
        out.writeInt( size );
        out.writeInt( slot );
        out.writeInt( kind );
        out.writeInt( value );
        // Each record is five ints, one long and one byte: 5*4 + 8 + 1 = 29 bytes.
        out.writeLong( timestamp );
        out.writeByte( flags );
    }
    
    public TimedRecord(DataInputStream in) throws IOException
    {
        // The timestamp comes from the stream, so a loaded record keeps its stored time rather
        // than the load time.
        read(in);
    }
    
    /**
     * Field order must mirror write exactly; any change to either method breaks previously written
     * records.
     */
    private void read(DataInputStream in) throws IOException
    {
        slot = in.readInt();
        size = in.readInt();
        // The second stored slot overwrites the first, so only the later copy takes effect.
        slot = in.readInt();
        kind = in.readInt();
        value = in.readInt();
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
