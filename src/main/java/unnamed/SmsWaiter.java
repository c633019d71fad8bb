package unnamed;

import app.MapMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Waits for SMS on PORT on a thread of its own and puts a mark where a message's coordinates (see
 * SmsSender.compose) say the sender is. Messages without coordinates are ignored.
 */
public final class SmsWaiter implements Runnable {
    /** The SMS port SmsSender sends to and this listens on. */
    public static final int PORT = 16016;

    private MessageConnection conn;
    private volatile boolean running;

    static {
        MultiME.classLoaded("SmsWaiter");
    }

    public void start() throws IOException {
        conn = (MessageConnection) FakeConnector.open("sms://:" + PORT);
        running = true;
        new Thread(this).start();
    }

    /** Closing the connection ends the waiting receive(). */
    public void stop() {
        running = false;
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
    }

    public void run() {
        while (running) {
            try {
                Message m = conn.receive();
                if (m instanceof TextMessage) {
                    received(m.getAddress(), ((TextMessage) m).getPayloadText());
                }
            } catch (IOException e) {
                if (running && Config.debugLog) {
                    Logger2.append("SMS Wait:" + e.toString());
                }
                running = false;
            } catch (Throwable e) {
                // a message that cannot be read or shown is dropped
            }
        }
    }

    /**
     * The last line of the text as {latitude, longitude} in decimal degrees, or null when it holds
     * no coordinates in range.
     */
    public static double[] parse(String text) {
        text = text.trim();
        String line = text.substring(text.lastIndexOf('\n') + 1);
        int comma = line.indexOf(',');
        if (comma < 0) {
            return null;
        }
        try {
            double lat = Double.parseDouble(line.substring(0, comma).trim());
            double lon = Double.parseDouble(line.substring(comma + 1).trim());
            // written so that NaN fails too
            if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
                return new double[]{lat, lon};
            }
        } catch (NumberFormatException e) {
        }
        return null;
    }

    private void received(String address, String text) throws InterruptedException {
        double[] c = parse(text);
        if (c == null) {
            return;
        }
        // sms://NUMBER:PORT -> NUMBER
        String from = address == null ? "" : address.substring(address.indexOf("://") + 3);
        if (from.indexOf(':') >= 0) {
            from = from.substring(0, from.indexOf(':'));
        }
        // messages already waiting can arrive before the map is set up
        while (MapMidlet.map == null) {
            Thread.sleep(100);
        }
        MapMidlet.map.addMarker(Localizer.getString("smscoords") + " " + from, c[0], c[1], MapMidlet.map.zoom);
        MapMidlet.display.setCurrent(new Alert(Localizer.getString("smscoords"), from + "\n" + text, null, AlertType.INFO),
                MapMidlet.map);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("SmsWaiter");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
