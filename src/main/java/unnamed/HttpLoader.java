package unnamed;

import CyvoRix.MapCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Route loader that fetches the file over HTTP and uses
 * {@link RouteLoader#parseStream(InputStream)} to construct routes.
 */
public final class HttpLoader extends RouteLoader
{
    static
    {
        MultiME.classLoaded("hl");
    }

    /**
     * @param mc      current map canvas
     * @param address address without the http:// prefix
     * @param type    loader type indicating routes or points
     */
    public HttpLoader(MapCanvas mc, String address, byte type)
    {
        super(mc, address, type);
    }

    public final void execute()
    {
        HttpConnection conn = null;
        InputStream    in   = null;
        try
        {
            try
            {
                conn = (HttpConnection)FakeConnector.open("http://"+this.path);
                conn.setRequestMethod(HttpConnection.GET);
                // Only a 200 reply is parsed; anything else leaves no records.
                if (conn.getResponseCode() == HttpConnection.HTTP_OK)
                {
                    in = conn.openInputStream();
                    this.parseStream(in);
                }
            }
            finally
            {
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
        MultiME.classLoaded("hl");
    }

    public static void staticSuperCleaningRoutine() {}
}
