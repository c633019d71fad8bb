package unnamed;

import app.MapMidlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import CyvoRix.MapCanvas;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Saves a snapshot of the map as a BMP file at the path in url (file:///url), replacing any file
 * there.
 */
public final class TrackSendTask extends BmpSnapshotTask {

    static {
        MultiME.classLoaded("TrackSendTask");
    }

    public TrackSendTask(MapCanvas canvas, String url, byte format) {
        super(canvas, url, format, false);
    }

    public void doWork() {
        FileConnection f = null;
        OutputStream out = null;
        Alert a;
        try {
            byte[] bmp = renderBmp();
            // done stays true from here until the finally clause, and the repaint lets the canvas
            // draw once with it set before the slower file work starts.
            done = true;
            canvas.repaint();
            f = (FileConnection) FakeConnector.open("file:///" + url, Connector.READ_WRITE);
            if (f.exists()) {
                // truncate(0) drops the old contents, so a shorter BMP leaves no trailing bytes of
                // an earlier file.
                f.truncate(0);
            } else {
                f.create();
            }
            out = f.openOutputStream();
            out.write(bmp);
            out.close();
            // Nulling out after a successful close keeps the finally clause from closing it a
            // second time.
            out = null;
            a = new Alert(Localizer.getString("save"), Localizer.getString("filesaved"), null, AlertType.CONFIRMATION);
        } catch (Throwable e) {
            // Any Throwable, from rendering or from file access, becomes an error alert holding
            // the exception text; it is still shown below.
            a = new Alert(Localizer.getString("error"), e.toString(), null, AlertType.ERROR);
        } finally {
            done = false;
            // Close failures are swallowed, so they cannot replace the alert already chosen.
            try {
                if (out != null) {
                    out.close();
                }
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
            }
        }
        // a is assigned on every path by now: either the try ran to its end or the catch ran.
        MapMidlet.showLater(a, MapMidlet.map);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TrackSendTask");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
