/*
 * Tests Position, the GPS reader, by feeding it NMEA sentences over a loopback socket. It checks
 * the parsed fix, the track points recorded by time and by distance, and what happens when the
 * link drops. Other tests go through the program's Bluetooth search against two emulated devices:
 * one offers a GPS service and sends a fix near 60.17, 24.94, the other does not. Each test resets
 * the Config fields it changes in a finally clause, because every test shares one program instance
 * and its static state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import CyvoRix.MapCanvas;
import app.Emulator;
import app.MapMidlet;
import standin.GpsDevice;

public class GpsTest {

    @BeforeClass
    public static void boot() throws Exception {
        // the program and the two stand-in devices each have an emulator stack of their own, on
        // the in-process device manager; the program's is the default for threads without one
        System.setProperty("bluecove.stack", "emulator");
        GpsDevice.configure();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Emulator.start();
        // The true/false argument chooses which of the two devices serves GPS; the other is found
        // but offers no GPS service.
        GpsDevice.startInProcess(true, 60.17, 24.94);
        GpsDevice.startInProcess(false, 0, 0);
    }

    /**
     * Polls every 50 ms until the condition holds or the time runs out, then asserts once more, so
     * a condition that turns true at the deadline still passes.
     */
    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A Position reading NMEA lines that the test writes to a loopback socket. */
    private static final class Feed {
        /**
         * Port 0 lets the system pick a free port, bound to loopback only, with a backlog of one
         * connection.
         */
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Position position;
        final Socket socket;

        Feed() throws Exception {
            Position.staticClinitSuperClone();
            position = new Position("socket://localhost:" + server.getLocalPort(), MapMidlet.map, false);
            // accept blocks until the new Position opens its socket URL.
            socket = server.accept();
        }

        void send(String... lines) throws Exception {
            OutputStream out = socket.getOutputStream();
            for (String l : lines) {
                // Each sentence ends in CR LF, the NMEA line end.
                out.write((l + "\r\n").getBytes("US-ASCII"));
            }
            out.flush();
        }

        void close() throws Exception {
            // stopRequested asks the reader to end, and the pause lets it notice before the
            // sockets close.
            position.stopRequested = true;
            Thread.sleep(300);
            socket.close();
            server.close();
        }
    }

    /**
     * Builds a fix-quality-1 GGA sentence at the given latitude, in degrees and decimal minutes,
     * for example 60.0005 gives 6000.0300. The longitude is fixed at 24 degrees 56.4 minutes E. A
     * distinct satellite count per sentence lets waitFor tell when that sentence has been handled.
     */
    private static String gga(double lat, int sats) {
        int deg = (int) lat;
        return String.format(Locale.US, "$GPGGA,120000,%02d%07.4f,N,02456.4000,E,1,%02d,0.9,10.0,M,,M,,*00",
                deg, (lat - deg) * 60, sats);
    }

    @Test
    public void ggaAndRmcFillTheFix() throws Exception {
        Feed f = new Feed();
        // 4807.038 S is -(48 + 7.038/60) = -48.1173 and 01131.000 W is -(11 + 31/60) = -11.5167.
        // RMC speed 022.4 and course 084.4 are checked below.
        f.send("$GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47",
                "$GPRMC,123519,A,4807.038,S,01131.000,W,022.4,084.4,230394,003.1,W*6A");
        // the time is the last field that RMC sets
        waitFor(() -> Position.satellitesInUse == 8 && !Position.timeText.equals("00:00:00"), 5000);
        assertEquals(-48.1173, Position.latitude, 1e-4);
        assertEquals(-11.5167, Position.longitude, 1e-4);
        assertEquals(545.4, Position.altitude, 0.01);
        assertEquals("M", Position.altitudeUnit);
        // 22.4 knots are 41.48 km/h, cut to one decimal
        assertEquals(41.4, Position.speed, 0.001);
        assertEquals(84.4, Position.course, 0.001);
        // The UTC field 123519 gives a time text ending in :19.
        assertTrue(Position.timeText, Position.timeText.endsWith(":19"));
        // no fix, though satellites are in view: the fix is gone
        f.send("$GPGGA,123520,4807.038,S,01131.000,W,0,05,0.9,545.4,M,46.9,M,,*47");
        waitFor(() -> Position.satellitesInUse == 0, 5000);
        f.close();
    }

    @Test
    public void trackPointsByTimeAndByDistance() throws Exception {
        MapCanvas map = MapMidlet.map;
        // A new track layer starts with no points. Course-change recording is turned off so that
        // only trackMode decides when a point is added.
        Route track = map.trackLayer = new Route(map, (byte) 3);
        Config.trackOnCourseChange = false;
        Config.trackMode = 1;
        Config.updateInterval = 60000;
        Feed f = new Feed();
        try {
            // by time: the first fix is recorded, the next ones wait for the interval
            f.send(gga(60.0, 3), gga(60.0005, 4), gga(60.002, 5));
            waitFor(() -> Position.satellitesInUse == 5, 5000);
            assertEquals(1, track.pointCount());
            Config.updateInterval = 0;
            f.send(gga(60.003, 6));
            waitFor(() -> Position.satellitesInUse == 6, 5000);
            assertEquals(2, track.pointCount());
            // by distance (0.1 km): about 30 m is not enough, 200 m are
            Config.trackMode = 2;
            Config.trackStep = 0.1;
            f.send(gga(60.0032, 7));
            waitFor(() -> Position.satellitesInUse == 7, 5000);
            assertEquals(2, track.pointCount());
            f.send(gga(60.008, 8));
            waitFor(() -> Position.satellitesInUse == 8, 5000);
            assertEquals(3, track.pointCount());
        } finally {
            f.close();
            // Restores the values the other tests expect: course-change recording on, trackMode 3
            // and a 60000 interval.
            Config.trackOnCourseChange = true;
            Config.trackMode = 3;
            Config.updateInterval = 60000;
        }
    }

    @Test
    public void lostLinkSwitchesTheGpsOff() throws Exception {
        MapCanvas map = MapMidlet.map;
        // With autoReconnect off, the reader gives up after its reopen attempts and clears
        // map.gpsTracker within the 15 s wait.
        Config.autoReconnect = false;
        Feed f = new Feed();
        // The feed's Position is made the map's tracker, so the map field shows when the reader
        // has shut down.
        map.gpsTracker = f.position;
        try {
            f.send(gga(60.0, 5));
            waitFor(() -> Position.satellitesInUse == 5, 5000);
            // the receiver goes away while the program reads: reopen attempts, then GPS off
            f.socket.close();
            f.server.close();
            waitFor(() -> map.gpsTracker == null, 15000);
        } finally {
            Config.autoReconnect = true;
        }
    }

    @Test
    public void theStatisticsCommandWaitsForAPickedDevice() throws Exception {
        MapCanvas map = MapMidlet.map;
        MapMidlet.display.setCurrent(map);
        // gps_on starts a device pick. Asking for statistics before anything is picked must leave
        // gpsTracker null.
        Emulator.command("gps_on");
        try {
            map.commandAction(map.gpsStatsCommand, map);
            assertNull(map.gpsTracker);
        } finally {
            map.stopGps(false);
            MapMidlet.display.setCurrent(map);
        }
    }

    @Test
    public void savedDeviceIsFoundAndItsFixComesInOverBluetooth() throws Exception {
        MapCanvas map = MapMidlet.map;
        // With a saved device name, startGpsTracking searches for that device, and finding it sets
        // gpsTracker and a btspp URL.
        Config.gpsDeviceName = GpsDevice.GPS_NAME;
        map.startGpsTracking();
        try {
            waitFor(() -> map.gpsTracker != null, 30000);
            assertTrue(BluetoothSearch.deviceUrl, BluetoothSearch.deviceUrl.startsWith("btspp://"));
            // Resetting the count to 0 makes the wait need a fresh sentence from the device.
            Position.satellitesInUse = 0;
            waitFor(() -> Position.satellitesInUse > 1, 10000);
            assertEquals(60.17, Position.latitude, 0.01);
            assertEquals(GpsDevice.GPS_NAME, Config.gpsDeviceName);
        } finally {
            map.stopGps(false);
            Config.gpsDeviceName = "";
            Thread.sleep(300);
        }
    }

    @Test
    public void deviceWithoutGpsServiceEndsInTheErrorText() throws Exception {
        MapCanvas map = MapMidlet.map;
        Config.gpsDeviceName = GpsDevice.NOGPS_NAME;
        map.startGpsTracking();
        // The searcher is taken right after the start so that its targetFound can still be read
        // once the search has ended.
        BluetoothSearch search = map.gpsSearch.searcher;
        try {
            waitFor(() -> BluetoothSearch.getLastError().length() > 0, 30000);
            // The expected error is the localised errorcon text, a colon and the device name. It
            // is also the text of the alert shown.
            String error = Localizer.getString("errorcon") + ": " + GpsDevice.NOGPS_NAME;
            assertEquals(error, BluetoothSearch.getLastError());
            assertFalse(search.targetFound);
            // shown to the user
            waitFor(() -> MapMidlet.display.getCurrent() instanceof Alert, 2000);
            assertEquals(error, ((Alert) MapMidlet.display.getCurrent()).getString());
            assertNull(map.gpsTracker);
        } finally {
            map.stopGps(false);
            Config.gpsDeviceName = "";
            MapMidlet.display.setCurrent(map);
        }
    }
}
