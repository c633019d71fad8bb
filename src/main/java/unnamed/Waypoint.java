/*
 * Stores one geographic point with its display attributes, and converts it to and from a binary
 * record and a comma-separated track line. writeTo and the DataInputStream constructor use the
 * same field order, including two trailing placeholder fields. A record written by one is
 * therefore read back by the other, with an empty name mapped back to null. Icons are cut lazily
 * from a single sprite sheet of 13-pixel cells and cached in a shared vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Representation of a single waypoint (a geographical position)
 *
 */
public final class Waypoint {
    public double latitude;
    public double longitude;
    public double altitude;
    public long time;
    public String name;
    public byte icon=70;
    public int color=0xffffff, labelColor=0x8f8f00;
    public byte type=1;
    public float distanceFromStart;
    public boolean visible=true;
    public boolean moving;

    private static String emptyName;

    static {
        MultiME.classLoaded("");
        emptyName="";
    }

    /**
     * Never returns null, so callers and writeTo can use the result directly.
     */
    public final String getName() { return (name!=null)?name:emptyName; }
    
    public Waypoint(double latitude,double longitude,double altitude,long time) {
        this.latitude=latitude;
        this.longitude=longitude;
        this.altitude=altitude;
        this.time=time;
    }

    /**
     * Unlike the other constructor, the timestamp is taken as the creation time rather than passed
     * in.
     */
    public Waypoint(double latitude,double longitude,double altitude,String name) {
        this.latitude=latitude;
        this.longitude=longitude;
        this.altitude=altitude;
        this.name=name;
        this.time=System.currentTimeMillis();
    }

    /**
     * The field order here must stay in step with the DataInputStream constructor; changing one
     * without the other misreads every later field.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeLong(time);
        out.writeUTF(getName());
        out.writeByte(type);
        out.writeByte(icon);
        out.writeInt(color);
        out.writeInt(labelColor);
        
        // unused fields
        out.writeInt(0);
        out.writeUTF("");
    }

    /** Writes GPS track line (comma separated) */
    public final void writeTrackLine(DataOutputStream out) throws IOException {
        // latitude,longitude,0,altitude in feet,time in days
        double t=time;
        // Milliseconds become days plus a fixed offset of 25569, e.g. a time of 0 gives 25569.0
        // and 86400000 gives 25570.0.
        t/=86400000d;
        t+=25569;
        // Altitude is multiplied into feet and truncated, e.g. 100.0 gives 328.
        out.write(TileMath.toCrlfBytes(latitude + "," + longitude + ",0," + (int)(altitude*3.280839895) + "," + t + ""));
        out.write(TileMath.crlf);
    }
    
    /** Creates a waypoint from data stream */
    public Waypoint(DataInputStream in) throws IOException {
        latitude=in.readDouble();
        longitude=in.readDouble();
        altitude=in.readDouble();
        time=in.readLong();
        name=in.readUTF();

        // Reverses getName, which writes a null name as empty text.
        if (name.equals(""))
            name=null;
                
        type=in.readByte();
        icon=in.readByte();
        color=in.readInt();
        labelColor=in.readInt();
                
        // unused fields
        in.readInt();
        in.readUTF();
    }
    
    public final Image getIcon() { 
        return loadIcon(icon);
    }

    private static Vector icons;
    
    /**
     * Icon number 112 is drawn as icon 20, and numbers above 70 fall back to icon 0; the vector
     * holds 71 slots for numbers 0 to 70.
     */
    private static Image loadIcon(int i) {
        if (i==112)
            i=20;
        if (icons==null) {
            try {
                icons=new Vector();
                // Only slot 0 is filled up front, so that it can serve as the fallback image.
                icons.setSize(71);
                Image sheet=MultiME.createImage("/img/gwp.png", "");
                Image img=Image.createImage(sheet, 0, 0, 13, 13, 0);
                icons.setElementAt(img,0);
            }
            catch (IOException ioe) {
                return null;
            }
        }
        if (i>70)
            return (Image)icons.elementAt(0);
        Image image=(Image)icons.elementAt(i);
        if (image==null) {
            try {
                // Icons sit ten per row on the sheet, e.g. icon 23 is row 2, column 3, cut from
                // x=39, y=26.
                int row=i/10;
                // The whole sheet is loaded again for each icon not yet cached; only the 13x13
                // piece is kept afterwards.
                Image img=Image.createImage(MultiME.createImage("/img/gwp.png", ""), (i-row*10)*13, row*13, 13, 13, 0);
                icons.setElementAt(img,i);
                image=img;
            }
            catch (IOException ioe) {
                // A failed load shows the fallback icon and leaves the slot empty, so the next
                // call tries again.
                return (Image)icons.elementAt(0);
            }
        }
        return image;
    }

    /** Re-runs the static initialization */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        emptyName="";
    }

    public static void staticSuperCleaningRoutine() {
        // Drops the cached icons, which loadIcon rebuilds on next use; emptyName stays null until
        // staticClinitSuperClone runs.
        emptyName=null;
        icons=null;
    }
}
