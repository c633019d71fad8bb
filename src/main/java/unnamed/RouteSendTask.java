/*
 * Renders the map to BMP bytes and sends them as a one-part MMS to the address in url, then shows
 * a confirmation or error alert over the map. The inherited done flag is raised once rendering
 * succeeds and is cleared on every exit path.
 */
package unnamed;

import app.MapMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import CyvoRix.MapCanvas;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Sends a snapshot of the map as a BMP by MMS to the phone number or e-mail address in url.
 */
public final class RouteSendTask extends BmpSnapshotTask {

    static {
        MultiME.classLoaded("RouteSendTask");
    }

    public RouteSendTask(MapCanvas canvas, String url, byte format) {
        super(canvas, url, format, false);
    }

    public void doWork() {
        MessageConnection c = null;
        Alert a;
        try {
            byte[] bmp = renderBmp();
            // Raised before the repaint so the canvas is redrawn with the flag set while sending
            // runs.
            done = true;
            canvas.repaint();
            c = (MessageConnection) FakeConnector.open("mms://" + url);
            MultipartMessage m = (MultipartMessage) c.newMessage(MessageConnection.MULTIPART_MESSAGE);
            m.setSubject(Localizer.getString("takescreen"));
            m.addMessagePart(new MessagePart(bmp, "image/bmp", "map", "map.bmp", null));
            c.send(m);
            a = new Alert(Localizer.getString("send"), Localizer.getString("mmssent"), null, AlertType.CONFIRMATION);
        } catch (Throwable e) {
            a = new Alert(Localizer.getString("error"), e.toString(), null, AlertType.ERROR);
        } finally {
            done = false;
            // A failed close is ignored because the alert is already chosen.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
        // Reached only after finally, so the connection is closed and done is cleared before the
        // alert appears.
        MapMidlet.showLater(a, MapMidlet.map);
    }

    public static void staticClinitSuperClone() {
        // Repeats the registration made by the static initializer.
        MultiME.classLoaded("RouteSendTask");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
