package unnamed;

import app.MapMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import CyvoRix.MapCanvas;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Sends the message text and the last point of the track by SMS to the number (the task name), on
 * the port SmsWaiter listens on; the result is shown in an alert over the map.
 */
public final class SmsSender extends BaseTask {

    static {
        MultiME.classLoaded("SmsSender");
    }

    public SmsSender(MapCanvas canvas, String number, Route track) {
        super(canvas, number, track);
    }

    /**
     * The text, then a last line "latitude,longitude" in decimal degrees, which SmsWaiter.parse
     * reads back.
     */
    public static String compose(String text, double lat, double lon) {
        String coords = String.valueOf(lat) + "," + String.valueOf(lon);
        return text == null || text.length() == 0 ? coords : text + "\n" + coords;
    }

    public void execute() {
        MessageConnection c = null;
        Alert a;
        try {
            Waypoint p = route.lastPoint();
            if (p == null) {
                a = new Alert(Localizer.getString("error"), Localizer.getString("pointscount:") + " 0", null, AlertType.ERROR);
            } else {
                c = (MessageConnection) FakeConnector.open("sms://" + name + ":" + SmsWaiter.PORT);
                TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
                m.setPayloadText(compose(Config.messageText, p.latitude, p.longitude));
                c.send(m);
                a = new Alert(Localizer.getString("send"), Localizer.getString("sent"), null, AlertType.CONFIRMATION);
            }
        } catch (Throwable e) {
            a = new Alert(Localizer.getString("error"), e.toString(), null, AlertType.ERROR);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
        MapMidlet.showLater(a, MapMidlet.map);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("SmsSender");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
