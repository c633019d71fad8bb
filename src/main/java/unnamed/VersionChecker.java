package unnamed;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Background task that fetches the latest version string from the project
 * website and shows it in a {@link StringItem}.
 */
public final class VersionChecker implements Runnable
{
    /** UI item that displays the fetched version string. */
    public StringItem itemVersion = null;

    static
    {
        MultiME.classLoaded("u");
    }
    
    /**
     * Creates a new version checker bound to the given UI item.
     *
     * @param i version string item on the UI
     */
    public VersionChecker(StringItem i)
    {
        this.itemVersion = i;
    }
    
    private void fetchVersion()
    {
        HttpConnection connection = null;
        InputStream    in         = null;
        // A response longer than 100 bytes overflows this buffer. The exception reaches the outer
        // catch and the item shows "Unknown".
        byte[]         buf        = new byte[100];
        int            count      = 0;
        String         url        = "http://mapnav.example/lastver.txt";
        try
        {
            connection = (HttpConnection)FakeConnector.open(url);
            try
            {
                connection.setRequestMethod(HttpConnection.GET);
                in = connection.openInputStream();
                int ch = 0;
                while ((ch=in.read()) >= 0)
                {
                    buf[count++] = (byte)ch;
                }
                // The bytes are decoded with the platform default encoding.
                itemVersion.setText(new String(buf, 0, count));                
            }
            finally
            {
                // Close errors are caught here so they cannot reach the outer catch and replace
                // the fetched text with "Unknown".
                try
                {
                    connection.close();
                }
                catch (Throwable t) {}
                try
                {
                    if (in != null) in.close();
                }
                catch (Throwable t) {}
            }
        }
        catch (Throwable t)
        {
            try
            {
                // A failure to set the fallback text is ignored as well, so fetchVersion never
                // throws.
                this.itemVersion.setText("Unknown");
            }
            catch (Throwable t2) {}
        }
    }
    
    public final void run()
    {
        // Blocks until the request completes or fails, so it belongs on a background thread.
        this.fetchVersion();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("u");
    }

    public static void staticSuperCleaningRoutine() {}
}
