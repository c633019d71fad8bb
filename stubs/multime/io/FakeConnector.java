/*
 * Stand-in for the MultiME suite's connector: hands each URL on to the MIDP Connector,
 * btspp: URLs to BlueCove's JSR-82 connector, and sms:/mms: URLs to the messaging stand-in
 * (standin.SpoolMessageConnection).
 */
package multime.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FakeConnector {

    public static Connection open(String url) throws IOException {
        return open(url, Connector.READ_WRITE, false);
    }

    public static Connection open(String url, int mode) throws IOException {
        return open(url, mode, false);
    }

    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (url.startsWith("btspp:")) {
            return com.intel.bluetooth.MicroeditionConnector.open(url, mode, timeouts);
        }
        if (url.startsWith("sms:") || url.startsWith("mms:")) {
            return standin.SpoolMessageConnection.open(url);
        }
        return Connector.open(url, mode, timeouts);
    }
}
