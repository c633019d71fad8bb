package unnamed;

import CyvoRix.MapCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Route loader that reads a file from the local file system and uses
 * {@link RouteLoader#parseStream(InputStream)} to construct routes.
 */
public final class FileLoader extends RouteLoader
{
    static
    {
        MultiME.classLoaded("r");
    }

    /**
     * Creates a file-based loader.
     *
     * @param mc    current map canvas
     * @param fName path to the file on the file system
     * @param type  loader type indicating routes or points
     */
    public FileLoader(MapCanvas mc, String fName, byte type)
    {
    	super(mc, fName, type);
    }
    
    /**
     * An IOException is ignored here, so run() still adds any records parsed before the failure.
     */
    public final void execute()
    {
        Connection conn = null;
        InputStream   in   = null;
        try
        {
            try
            {
                FileConnection f = (FileConnection)FakeConnector.open("file:///"+this.path,Connector.READ);
                conn = f;
                in   = f.openInputStream();
                this.parseStream(in);
            }
            finally
            {
                // The stream is closed before the connection, and each only if it was opened.
                if (in != null) in.close();
                if (conn != null) conn.close();
            }
        }
        catch (IOException e)
        {
            
        }
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {}
}
