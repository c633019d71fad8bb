/*
 * Stand-in for a Bluetooth GPS receiver: a device on the BlueCove emulator stack that offers a
 * serial port (SPP) service and sends $GPGGA and $GPRMC sentences once a second along a circle,
 * so the position, course, speed and altitude change. With --nogps it is a device that offers
 * no service at all.
 *
 * Run: java -cp <classes>:<deps> standin.GpsDevice [--port N] [--nogps] [--lat D] [--lon D]
 * once the emulator's RMI server runs in a process of its own, so that the receiver alone can be
 * stopped and started again (default port 8090):
 *   java -Dbluecove.emulator.properties=stubs/standin/bluecove.emulator.properties
 *        -cp <classes>:<deps> com.intel.bluetooth.rmi.Server --port N
 * The program's JVM then needs -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 * -Dbluecove.emu.rmiRegistryPort=N.
 */
package standin;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsDevice {

    /** Fixed addresses, so the friendly names stay the same from run to run. */
    public static final String GPS_ADDRESS = "0B10000000A1", NOGPS_ADDRESS = "0B10000000B2";
    public static final String GPS_NAME = "GPS stand-in", NOGPS_NAME = "No-GPS stand-in";

    private final double lat0, lon0;
    private double angle;
    private int tick;

    GpsDevice(double lat0, double lon0) {
        this.lat0 = lat0;
        this.lon0 = lon0;
    }

    public static void main(String[] args) throws Exception {
        boolean gps = true;
        String port = "8090";
        double lat = 60.17, lon = 24.94;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--nogps": gps = false; break;
                case "--port": port = args[++i]; break;
                case "--lat": lat = Double.parseDouble(args[++i]); break;
                case "--lon": lon = Double.parseDouble(args[++i]); break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        System.setProperty("bluecove.deviceAddress", gps ? GPS_ADDRESS : NOGPS_ADDRESS);
        new GpsDevice(lat, lon).serve(gps);
    }

    /**
     * Points the in-process device manager at the configuration that names the two stand-in
     * devices and keeps the inquiry short (the RMI server gets it with -D, see above).
     */
    public static void configure() {
        if (System.getProperty("bluecove.emulator.properties") == null) {
            System.setProperty("bluecove.emulator.properties", "stubs/standin/bluecove.emulator.properties");
        }
    }

    /**
     * Runs a device on its own thread-local emulator stack in this JVM, with the in-process
     * device manager (for tests, where the program uses the global stack with port 0).
     */
    public static Thread startInProcess(final boolean gps, final double lat, final double lon) {
        Thread t = new Thread(() -> {
            try {
                EmulatorTestsHelper.useThreadLocalEmulator(null, gps ? GPS_ADDRESS : NOGPS_ADDRESS);
                new GpsDevice(lat, lon).serve(gps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "GpsDevice");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Makes the device discoverable and, with gps, serves one client at a time. */
    void serve(boolean gps) throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        System.out.println(local.getFriendlyName() + " " + local.getBluetoothAddress() + (gps ? " offers SPP" : " offers no service"));
        if (!gps) {
            while (true) {
                Thread.sleep(60000);
            }
        }
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + "0000110100001000800000805F9B34FB" + ";name=GPS;authenticate=false;encrypt=false");
        while (true) {
            StreamConnection c = notifier.acceptAndOpen();
            System.out.println("client connected");
            try (OutputStream out = c.openOutputStream()) {
                while (true) {
                    out.write(nextSentences().getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                System.out.println("client gone: " + e);
            } finally {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** One GGA and one RMC sentence for the next point on a circle of about 330 m radius. */
    String nextSentences() {
        double kmh = 30 + 10 * Math.sin(tick / 20.0);
        double alt = 100 + 15 * Math.sin(tick / 30.0);
        double radius = 0.003;
        angle += kmh / 3.6 / (radius * 111320);
        tick++;
        double lat = lat0 + radius * Math.cos(angle);
        double lon = lon0 + radius * Math.sin(angle) / Math.cos(Math.toRadians(lat0));
        double course = (Math.toDegrees(angle) + 90) % 360;
        Date now = new Date();
        String time = utc("HHmmss", now);
        String ns = lat < 0 ? "S" : "N", ew = lon < 0 ? "W" : "E";
        String la = coord(lat, 2), lo = coord(lon, 3);
        String gga = String.format(Locale.US, "GPGGA,%s,%s,%s,%s,%s,1,08,0.9,%.1f,M,19.0,M,,", time, la, ns, lo, ew, alt);
        String rmc = String.format(Locale.US, "GPRMC,%s,A,%s,%s,%s,%s,%.1f,%.1f,%s,,", time, la, ns, lo, ew,
                kmh / 1.852, course, utc("ddMMyy", now));
        return sentence(gga) + sentence(rmc);
    }

    private static String utc(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Degrees as NMEA ddmm.mmmm (latitude) or dddmm.mmmm (longitude), without sign. */
    private static String coord(double v, int degDigits) {
        long tenThousandths = Math.round(Math.abs(v) * 600000);
        long deg = tenThousandths / 600000;
        return String.format(Locale.US, "%0" + degDigits + "d%07.4f", deg, (tenThousandths - deg * 600000) / 10000.0);
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }
}
