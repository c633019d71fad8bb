package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import CyvoRix.MapCanvas;
import app.Emulator;
import app.MapMidlet;
import multime.io.FakeConnector;

public class SmsTest {

    private static MapCanvas map;
    /**
     * The test treats an empty folder as every sent message having been taken.
     */
    private static File inbox;

    /** The map's waiter listens again, on a spool of this test's own. */
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        map = MapMidlet.map;
        // The waiter must be stopped before the property changes and started after, so it opens on
        // the new spool.
        map.stopSms();
        File spool = Files.createTempDirectory("spool").toFile();
        System.setProperty("wireless.messaging.spool", spool.getPath());
        inbox = new File(spool, "5550000/sms/" + SmsWaiter.PORT);
        map.startSms();
    }

    private static Waypoint2 waitForMark(String name, int count) throws InterruptedException {
        // Waits up to 5 s for the overlay count to reach count, then returns the mark with this
        // label, or null.
        for (int i = 0; i < 100 && map.overlayCount() < count; i++) Thread.sleep(50);
        for (int i = 0; i < map.overlayCount(); i++) {
            if (map.getOverlay(i).label.equals(name)) return map.getOverlay(i);
        }
        return null;
    }

    @Test
    public void sentPositionBecomesAMarkAtTheReceiver() throws Exception {
        Route track = new Route(map, (byte) 3);
        track.addPoint(new Waypoint(55.75, 37.62, 150, 1000L));
        // This last point, not the first, is the one expected at the receiver.
        track.addPoint(new Waypoint(-33.8568, 151.2153, 5, 2000L));
        Config.messageText = "Meet me here";
        int before = map.overlayCount();
        Route old = map.trackLayer;
        map.trackLayer = track;
        try {
            // Sends to the inbox's own number, so the map receives its own message.
            map.sendMessage("5550000");
        } finally {
            // Restores the map's own track even if sending fails.
            map.trackLayer = old;
        }
        Waypoint2 mark = waitForMark(Localizer.getString("smscoords") + " 5550000", before + 1);
        assertNotNull(mark);
        assertEquals(-33.8568, mark.latitude, 1e-9);
        assertEquals(151.2153, mark.longitude, 1e-9);
        // Removed so later counts start from the same total.
        map.removeMark(mark);
    }

    @Test
    public void messageWithoutCoordinatesIsIgnored() throws Exception {
        int before = map.overlayCount();
        send("Hello, no position here");
        // Waits until the first message is taken, so the single new mark checked below proves it
        // added none.
        for (int i = 0; i < 100 && inbox.list().length > 0; i++) Thread.sleep(50);
        // The coordinates stand on the second line, as latitude,longitude.
        send("Next one\n10.5,-20.25");
        Waypoint2 mark = waitForMark(Localizer.getString("smscoords") + " 5550000", before + 1);
        assertEquals(10.5, mark.latitude, 1e-9);
        assertEquals(before + 1, map.overlayCount());
        map.removeMark(mark);
    }

    private static void send(String text) throws Exception {
        MessageConnection c = (MessageConnection) FakeConnector.open("sms://5550000:" + SmsWaiter.PORT);
        TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setPayloadText(text);
        c.send(m);
        c.close();
    }
}
