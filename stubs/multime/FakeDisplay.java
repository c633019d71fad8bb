/*
 * Stand-in for the MultiME suite's display lookup: hands on to the MIDP Display.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {

    public static Display getDisplay(MIDlet m) {
        return Display.getDisplay(m);
    }
}
