package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Emulator;
import app.MapMidlet;
import standin.TileServer;

public class RadarTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    /** A new radar that is not the map's: it does one exchange; waits for its result. */
    private static NetRadar exchangeAs(String name) throws InterruptedException {
        Config.loginName = name;
        NetRadar r = new NetRadar();
        // Waits at most 100 × 50 ms, about 5 s. A radar still at mode 0 after that is returned as
        // it is.
        for (int i = 0; i < 100 && r.mode == 0; i++) Thread.sleep(50);
        return r;
    }

    @Test
    public void twoUsersSeeEachOtherThroughTheStandIn() throws Exception {
        File folder = Files.createTempDirectory("radar").toFile();
        TileServer server = TileServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Config.loginServer = "radar.example";
        Config.loginPassword = "pw";
        Position.satellitesInUse = 0;
        try {
            // Ann goes first, so the server holds her position when Bob asks.
            exchangeAs("ann");
            NetRadar bob = exchangeAs("bob");
            assertEquals(1, bob.mode);
            assertEquals(1, bob.users.size());
            assertEquals("ann", ((PositionUpdate) bob.users.elementAt(0)).name);
            NetRadar ann = exchangeAs("ann");
            assertEquals("bob", ((PositionUpdate) ann.users.elementAt(0)).name);
            // The static byte counter shows that traffic was counted.
            assertTrue(NetRadar.bytes > 0);
        } finally {
            server.stop();
        }
        // server down: the error text
        NetRadar down = exchangeAs("ann");
        assertEquals(2, down.mode);
        assertEquals(Localizer.getString("errorcon"), down.statusText);
        // Cleared so later tests reach no server.
        Config.loginServer = "";
    }

    @Test
    public void bindFollowsTheFreshPositionAndUnbindStops() throws Exception {
        Config.loginServer = "";
        NetRadar radar = new NetRadar();
        // Seven tab-separated fields per line. The name comes first, then latitude and longitude,
        // as "bob\t5\t6" giving latitude 5 below shows.
        radar.users = NetRadar.parse("ann\t1\t2\t0\t0\t0\t5\nbob\t3\t4\t0\t0\t0\t5\n", 0);
        RadarUsersForm form = new RadarUsersForm(radar.users, radar);
        // Index 1 is Bob.
        form.setSelectedIndex(1, true);
        form.commandAction(form.bindCommand, form);
        assertTrue(radar.ready);
        // A fresh list with Bob at 5, 6. Once bound, nextUser gives his newest entry.
        radar.users = NetRadar.parse("bob\t5\t6\t0\t0\t0\t0\n", 0);
        assertEquals(5.0, radar.nextUser().latitude, 0);
        form.commandAction(form.unbindCommand, form);
        assertFalse(radar.ready);
        assertNull(radar.nextUser());
        // Unbind brings the map back later, not at once, so this polls up to 1 s.
        for (int i = 0; i < 20 && MapMidlet.display.getCurrent() != MapMidlet.map; i++) {
            Thread.sleep(50);
        }
        assertSame(MapMidlet.map, MapMidlet.display.getCurrent());
    }
}
