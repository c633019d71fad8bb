/*
 * Until stopRequested is set, each pass opens a socket to the login server while connectEnabled is
 * true, opens its input stream without reading it, holds it 30 seconds, closes it, then sleeps 300
 * ms.
 */
package unnamed;

import javax.microedition.io.SocketConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Thread that, while enabled, repeatedly opens a connection to the ICQ
 * login server, keeps it for 30 seconds and closes it again.
 */
public final class KeepAliveThread extends Thread
{
    private boolean connectEnabled = true;
    /**
     * Checked once per pass, so a stop takes effect only after any 30-second hold and the 300 ms
     * sleep finish.
     */
    public boolean stopRequested   = false;

    static
    {
        MultiME.classLoaded("n");
    }

    public final void run()
    {
        try
        {
            while (!stopRequested)
            {
                if (connectEnabled)
                {
                    try
                    {
                        SocketConnection socket = (SocketConnection)FakeConnector.open("socket://login.icq.com:5190");
                        try
                        {
                            socket.openInputStream();
                            Thread.sleep(30000L);
                        }
                        finally
                        {
                            // Runs even when the sleep is interrupted; the empty catch below then
                            // lets the loop continue.
                            socket.close();
                        }
                    }
                    catch (Throwable t) {}
                }
                // An interrupt here reaches the outer catch and ends the thread.
                Thread.sleep(300L);
            }
        }
        catch (Throwable t) {}
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {}
}
