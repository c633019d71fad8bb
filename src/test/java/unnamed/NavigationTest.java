package unnamed;

import static org.junit.Assert.*;

import CyvoRix.MapCanvas;

import app.Emulator;
import app.MapMidlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import standin.TileServer;

public class NavigationTest {

    /**
     * The running midlet's map canvas, fetched again before each test.
     */
    private MapCanvas map;

    @Before
    public void start() throws Exception {
        Emulator.start();
        map = MapMidlet.map;
        // Puts the map back on show, so load's first command is given from the map whatever screen
        // a previous test left.
        MapMidlet.display.setCurrent(map);
    }

    /**
     * From the map: Navigation, the list item of this entry type, Load; types the address, picks
     * internet (0) or file (1) and Load. Waits until the loader is done and its report is over,
     * and returns the entries list then on show.
     */
    private List load(int type, String address, int from) throws Exception {
        Emulator.command("navigation");
        // The navigation list's index is the entry type minus one. Type 1 (routes) picks item 0,
        // type 2 (waypoints) item 1 and type 3 (tracks) item 2.
        pick(type - 1);
        Emulator.command("load");
        // The Load command shows a form whose item 0 is the address field and item 1 the source
        // choice.
        Form form = (Form) Emulator.current();
        ((TextField) form.get(0)).setString(address);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(from, true);
        Emulator.command("load");
        // Polls at most 100 times at 50 ms, about 5 s, until routeLoader is cleared and a List is
        // current. If the list never comes, the cast below throws ClassCastException.
        for (int i = 0; i < 100 && (map.routeLoader != null || !(Emulator.current() instanceof List)); i++) {
            Thread.sleep(50);
        }
        return (List) Emulator.current();
    }

    /** Selects this item of the list on show with the fire key. */
    private void pick(int i) throws Exception {
        ((List) Emulator.current()).setSelectedIndex(i, true);
        // The fire code comes from the map's own mapping, so it is the code the emulator's screens
        // treat as select.
        Emulator.key(map.getKeyCode(Canvas.FIRE));
    }

    private static void write(File file, String text) throws IOException {
        // The emulator's folders do not yet exist in a fresh temporary home.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // ISO-8859-1 gives one byte per character, so the file holds exactly these ASCII bytes.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    @Test
    public void aRouteFileIsReadStoredAndOpened() throws Exception {
        // MicroEmulator's file system lies in user.home/.microemulator/filesystem, root c
        File home = Files.createTempDirectory("home").toFile();
        // Points the emulator's file root c into this new temporary folder.
        System.setProperty("user.home", home.getPath());
        // There are four W lines, and "W,1" carries no point data. The test expects three points,
        // so that short line must be skipped.
        write(new File(home, ".microemulator/filesystem/c/lake.rte"),
                "OziExplorer Route File Version 1.0\r\nWGS 84\r\nR,  1,Lake tour,,255\r\n"
                + "W,1,1,1,Start,55.75,37.61,,1,0,0,65535,0\r\n"
                + "W,1,2,2,Pier,55.76,37.63,,2,0,0,65535,0\r\nW,1\r\n"
                + "W,1,3,3,Dock,55.77,37.65,,2,0,0,65535,0");
        List entries = load(1, "c/lake.rte", 1);
        assertEquals(1, entries.size());
        assertEquals("Lake tour", entries.getString(0));
        pick(0);
        // Picking the entry leaves the list and shows the map again.
        assertSame(map, Emulator.current());
        // the last line has no newline
        assertEquals(3, map.routeLayer.pointCount());
        assertEquals("Start", map.routeLayer.currentPoint().getName());
        // The file's colour 255 (0x0000FF, red in the low byte) is expected as RGB 0xFF0000, so
        // red and blue trade places.
        assertEquals(0xFF0000, map.routeLayer.color);
    }

    @Test
    public void aWaypointFileFromTheNetSkipsItsHeaderAndShortLines() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        // Four header lines come first, and the line "1" is too short to be a point.
        write(new File(folder, "pts.wpt"),
                "OziExplorer Waypoint File Version 1.1\r\nWGS 84\r\nReserved 2\r\nReserved 3\r\n"
                + "1,Camp,61.1,24.2,,3,1,3,0,65535\r\n1\r\n2,Peak,61.2,24.3,,4,1,3,0,65535\r\n"
                + "3,Cove,61.3,24.4,,4,1,3,0,65535");
        TileServer server = TileServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With these proxy properties, the request for user.example/pts.wpt goes to this local
        // server, which answers from the folder.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        List entries;
        try {
            entries = load(2, "user.example/pts.wpt", 0);
        } finally {
            // Stopped even if loading fails. The list is already built, so the checks below need
            // no server.
            server.stop();
        }
        assertEquals("user.example/pts.wpt", Config.routeAddress);
        assertEquals(1, entries.size());
        // The entry is named after the last part of the address.
        assertEquals("pts.wpt", entries.getString(0));
        pick(0);
        assertEquals(3, map.routeLayer.pointCount());
        map.routeLayer.nextPoint();
        assertEquals("Peak", map.routeLayer.currentPoint().getName());
        map.routeLayer.nextPoint();
        assertEquals("Cove", map.routeLayer.currentPoint().getName());
    }

    @Test
    public void aTrackKeepsItsPointsThroughTheStore() {
        // Route type 3 is the track type these tests use. Type 1 is a route and type 2 a waypoint
        // set.
        Route track = new Route(map, (byte) 3);
        track.addPoint(new Waypoint(60.0, 25.0, 10.0, 1000L));
        track.addPoint(new Waypoint(60.01, 25.0, 20.0, 61000L));
        map.settings.saveMapEntry(track);
        // Reads back by the selectedIndex the track has after it is saved.
        Route back = MapStore.readMapRecord(map, track.selectedIndex, (byte) 3);
        assertEquals(track.name, back.name);
        assertEquals(2, back.pointCount());
        assertEquals(track.totalDistance(), back.totalDistance(), 1e-6);
        // 0.01° of latitude is about 1.112 km, covered in 60 s. That is 1.112 × 60 ≈ 66.7 km/h.
        assertEquals(66.7, back.averageSpeed(), 0.1);
    }

    @Test
    public void aFullRollingTrackMeasuresFromItsOldestPoint() {
        Route track = new Route(map, (byte) 3);
        track.rolling = true;
        // Adds 201 points, 0 to 200, to a rolling track that holds 200, so the oldest is dropped.
        // The 200 kept points give 199 steps, each taking 1 s, hence step × 3600 per hour.
        for (int i = 0; i <= 200; i++) {
            track.addPoint(new Waypoint(60.0 + i * 0.001, 25.0, 10.0, i * 1000L));
        }
        assertEquals(200, track.pointCount());
        double step = Route.distanceBetween(60.0, 25.0, 60.001, 25.0);
        assertEquals(199 * step, track.totalDistance(), 1e-3);
        assertEquals(step * 3600, track.averageSpeed(), 0.1);
    }

    @Test
    public void theTrackProfileAveragesTheAltitudesOfAColumn() throws Exception {
        // The profile is drawn from map.trackLayer, so this track is set there.
        Route track = map.trackLayer = new Route(map, (byte) 3);
        // three points in the first column, one halfway and one at the end
        for (int i = 0; i < 3; i++) {
            track.addPoint(new Waypoint(60.0, 25.0, 100.0, i * 1000L));
        }
        // Altitudes of 100, 200 and 300 lie 0, 100 and 200 above the lowest. 100 / 200 gives the
        // expected 0.5.
        track.addPoint(new Waypoint(60.05, 25.0, 200.0, 3000L));
        track.addPoint(new Waypoint(60.1, 25.0, 300.0, 4000L));
        // the track profile mode
        Emulator.key(Canvas.KEY_NUM2);
        Emulator.key(Canvas.KEY_NUM2);
        // Lets the paint run, which fills track.profile.
        Emulator.idle();
        Emulator.key(Canvas.KEY_NUM8);
        Emulator.key(Canvas.KEY_NUM8);
        // Cleared so later tests start with no track on the map.
        map.trackLayer = null;
        // heights drawn above the lowest column: the halfway one at half the highest
        float half = 0;
        // Skips the columns at 0, the lowest ones, and stops at the first raised column.
        for (int i = 0; half == 0; i++) {
            half = track.profile[i];
        }
        assertEquals(0.5, half / track.profile[track.profile.length - 1], 1e-3);
    }

    @Test
    public void aTrackUsedAsTheRouteKeepsItsLength() throws Exception {
        Route track = map.trackLayer = new Route(map, (byte) 3);
        track.addPoint(new Waypoint(60.0, 25.0, 10.0, 1000L));
        track.addPoint(new Waypoint(60.01, 25.0, 20.0, 61000L));
        double length = track.totalDistance();
        Emulator.command("navigation");
        // Item 2 opens the tracks list.
        pick(2);
        // the tracks list's Navigation command
        Emulator.command("navigation");
        assertSame(map, Emulator.current());
        assertEquals(length, map.routeLayer.totalDistance(), 1e-6);
        // The track's own length must not change when it serves as the route.
        assertEquals(length, track.totalDistance(), 1e-6);
        map.trackLayer = null;
    }

    @Test
    public void theRouteStepsToTheNextWaypointOnlyWithinTheProximity() {
        Route route = new Route(map, (byte) 1);
        route.addPoint(new Waypoint(60.0, 25.0, 0, "a"));
        route.addPoint(new Waypoint(60.1, 25.0, 0, "b"));
        // Sets a proximity of 100 m. 60.002 lies 0.002° × 111.2 km ≈ 222 m north of "a", too far,
        // so the route stays on "a".
        Config.proximityMeters = 100;
        Position.latitude = 60.002;
        Position.longitude = 25.0;
        route.advanceIfNear();
        assertEquals("a", route.currentPoint().getName());
        // 0.0005° is about 56 m, inside the 100 m, so the route steps on to "b".
        Position.latitude = 60.0005;
        route.advanceIfNear();
        assertEquals("b", route.currentPoint().getName());
        // waypoint sets (type 2) do not step on
        Route set = new Route(map, (byte) 2);
        set.addPoint(new Waypoint(60.0, 25.0, 0, "a"));
        set.addPoint(new Waypoint(60.1, 25.0, 0, "b"));
        // The position is still 56 m from "a", yet a waypoint set does not step on.
        set.advanceIfNear();
        assertEquals("a", set.currentPoint().getName());
    }
}
