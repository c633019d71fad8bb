/*
 * Stand-in for the usage-report service that MapCanvas.checkLicense calls. It reaches no
 * server and always refuses, so the check stays in force.
 */
package biz.dsei.mobilezoo;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Reporter {

    public Reporter(String host, String product, String version, String user, MIDlet midlet,
            Displayable screen, boolean silent) {
    }

    public void a() throws IOException {
        throw new IOException("report refused");
    }
}
