package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import multime.MultiME;

/**
 * Abstract base class for background loaders that import routes or points
 * into the map.
 *
 * <p>Concrete subclasses implement {@link #execute()} to supply text
 * streams which are then parsed by
 * {@link #parseRoutes(InputStream)} or {@link #parsePoints(InputStream)}.</p>
 */
public abstract class RouteLoader implements Runnable
{
    /** Canvas that owns the loader and receives new records. */
    public MapCanvas canvas;
    /** File name or path to load from. */
    public String    path;

    /** Scratch array reused when splitting comma-separated lines. */
    private String[] fields = new String[25];
    
    /** Collection of {@link Route} instances produced during loading. */
    public Vector    routes = new Vector();

    /** Loader mode (1 = routes, 2 = points). */
    public byte      mode;

    static
    {
        MultiME.classLoaded("x");
    }
    
    /**
     * Creates and starts a loader for the given canvas, path and mode.
     * Concrete subclasses must implement the actual input acquisition
     * and call {@link #parseStream(InputStream)}.
     *
     * @param canvas current map canvas
     * @param path   file name to load
     * @param mode   loader mode (routes or points)
     */
    public RouteLoader(MapCanvas canvas, String path, byte mode)
    {
        this.canvas = canvas;
        this.path   = path;
        this.mode   = mode;
        // Set before the thread starts, so run() clears it even when it ends at once.
        canvas.routeLoader = this;
        // The thread starts inside the constructor, so execute() may run before a subclass
        // constructor body has finished.
        Thread t = new Thread(this);
        t.start();    
    }
    
    /**
     * Dispatches to the correct parser based on {@link #mode}.
     *
     * @param in underlying input stream
     * @throws IOException when reading from the stream fails
     */
    public final void parseStream(InputStream in) throws IOException
    {
        // Any other mode parses nothing.
        if (this.mode==1)
            this.parseRoutes(in);
        else
        if (this.mode==2)
            this.parsePoints(in);
    }
    
    /**
     * An 'R' line starts a new record and 'W' lines add waypoints to the latest one. Any other
     * line ends that record, so 'W' lines are dropped until the next 'R'.
     */
    public final void parseRoutes(InputStream in) throws IOException
    {
        Route rec    = null;
        int       ch     = 0;
        String    buf    = "";
        String    line   = "";
        String[]  r      = null;
        do
        {
            ch = in.read();
            // Each byte becomes one char, so only single-byte text survives. The end of the stream
            // counts as a newline, so a final line without one is processed too.
            buf = buf + (char)(ch == -1 ? 10 : ch);
            if (ch == 10 || ch == -1)
            {
                // Lines of five characters or fewer, counting the newline, are ignored.
                if (buf.length() > 5)
                {
                    line     = buf;
                    char recordType = line.charAt(0);
                    try
                    {
                        if (recordType == 'R')
                        {
                            r = this.splitFields(line);
                            // the first field has to be numeric
                            Integer.parseInt(r[0]);
                            String name  = r[1];
                            // For 'R' lines, r[1] holds the name and r[3] the color. A parse error
                            // skips the line through the catch below.
                            int                color = swapColor(Integer.parseInt(r[3]));
                            rec             = new Route(this.canvas, (byte)1);
                            this.routes.addElement(rec);
                            rec.name        = name;
                            rec.color       = color;
                        }
                        else
                        if (recordType == 'W')
                        {
                            if (rec!=null)
                            {
                                r = this.splitFields(line);
                                // For 'W' lines, r[3] is the name, r[4] and r[5] the position,
                                // r[7] the icon, and r[10] and r[11] the colors. A bad field drops
                                // only this waypoint.
                                double lat  = Double.parseDouble(r[4]);
                                double lon  = Double.parseDouble(r[5]);
                                String name = r[3];
                                int    icon = Integer.parseInt(r[7]);
                                int color   = swapColor(Integer.parseInt(r[10]));
                                int labelColor= swapColor(Integer.parseInt(r[11]));
                                Waypoint wp = new Waypoint(lat, lon, 0D, name);
                                // Icon values above 127 wrap when cast to byte.
                                wp.icon     = (byte)icon;
                                wp.color    = color;
                                wp.labelColor= labelColor;
                                rec.addPoint(wp);
                            }
                        }
                        else
                        {
                            rec = null;
                        }
                    }
                    catch (Exception e) {}
                }
                buf    = "";
            }
        }
        while (ch != -1);
    }
        
    public final void parsePoints(InputStream in) throws IOException
    {
        Route rec    = null;
        int       ch     = 0;
        String    buf    = "";
        String    line   = "";
        String[]  r      = null;
        int       lineNo = 0;
        // All points go into a single record of type 2.
        rec              = new Route(this.canvas, (byte)2);
        this.routes.addElement(rec);
        // Uses the last seven characters of the path, so "a/pts.wpt" gives "pts.wpt". A shorter
        // path throws outside the try.
        rec.name         = this.path.substring(this.path.length()-7);
        do
        {
            ch = in.read();
            buf = buf + (char)(ch == -1 ? 10 : ch);
            if (ch == 10 || ch == -1)
            {
                // the first four lines are skipped
                if (buf.length() > 3 && lineNo > 3)
                {
                    line     = buf;
                    try
                    {
                        r = this.splitFields(line);
                        // r[0] is the text after the first comma, so anything before the first
                        // comma is ignored.
                        double lat  = Double.parseDouble(r[1]);
                        double lon  = Double.parseDouble(r[2]);
                        String name = r[0];
                        int    icon = Integer.parseInt(r[4]);
                        int color   = swapColor(Integer.parseInt(r[7]));
                        int labelColor= swapColor(Integer.parseInt(r[8]));
                        Waypoint wp = new Waypoint(lat, lon, 0D, name);
                        wp.icon     = (byte)icon;
                        wp.color    = color;
                        wp.labelColor= labelColor;
                        wp.type     = 4;
                        rec.addPoint(wp);
                    }
                    catch (Exception e) {}
                }
                lineNo++;
                buf    = "";
            }
        }
        while (ch != -1);
    }
    
    public abstract void execute();
    
    /**
     * Runs execute(), hands the records to the canvas settings, then returns to the routes form.
     * The finally block detaches the loader from the canvas.
     */
    public void run()
    {
        try
        {
            this.execute();
            // add the records that are not empty
            for (int i=this.routes.size()-1; i>=0; i--)
            {
                Route rec = (Route)this.routes.elementAt(i);
                if (!rec.isEmpty()) this.canvas.settings.saveMapEntry(rec);
            }
            try
            {
                MapMidlet.mm.back2RoutesForm(true);
            }
            catch (Exception e) {}
        }
        finally
        {
            // This runs even if execute throws. The canvas reference is cleared last because the
            // two lines above still use it.
            this.canvas.routeLoader = null;
            this.canvas.repaint();
            this.canvas = null;
        }        
    }
    
    /**
     * Returns the shared fields array, with the entries past this line's field count cleared, so an
     * earlier line's values are not read as this line's. More than 25 commas throws.
     */
    public final String[] splitFields(String line) throws Exception
    {
        // split line; every field is the text after a comma
        int count  = 0;
        int idx    = 0;
        int prev   = 0;
        while (idx > -1)
        {
            // The first pass only counts commas. When indexOf returns -1, the continue ends the
            // loop.
            idx = line.indexOf(",", idx);
            if (idx < 0) continue;
            idx++;
            count++;
        }
        if (count > fields.length) throw new Exception("to big:"+count);
        idx         = 0;
        prev        = 0;
        int total   = 0;
        while (idx > -1)
        {
            idx = line.indexOf(",", idx);
            if (idx < 0) continue;
            prev = idx+1;
            int end = line.indexOf(",", prev);
            if (end < 0) end = line.length();
            // Each field is the trimmed text after a comma, so "R,1,Home,x,255\n" gives "1",
            // "Home", "x" and "255".
            this.fields[total++] = line.substring(prev, end).trim();
            if (idx > -1) idx++;
        }
        while (total < fields.length) this.fields[total++] = null;
        return fields;
    }
    
    /**
     * Converts an RGB color stored as 0xRRGGBB to 0xBBGGRR.
     *
     * @param c color as 0xRRGGBB
     * @return swapped color as 0xBBGGRR
     */
    public static int swapColor(int c)
    {
        // For example, 0x123456 becomes 0x563412. Bits above the low 24 are dropped.
        int b  = c & 0x0000FF;
        int g  = c & 0x00FF00;
        int r  = c & 0xFF0000;
        b = b << 16;
        r = r >> 16;
        return b + g + r;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("x");
    }

    public static void staticSuperCleaningRoutine() {}
}
