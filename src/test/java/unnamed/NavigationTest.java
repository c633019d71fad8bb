package unnamed;

import static org.junit.Assert.*;

import CyvoRix.MapCanvas;

import app.Emulator;
import app.MapMidlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class NavigationTest {

    private MapCanvas map;

    @Before
    public void start() throws Exception {
        Emulator.start();
        map = MapMidlet.map;
    }

    /** Loads the text as the program's loaders do, and waits until the loader is done. */
    private void load(final String text, String path, byte type) throws Exception {
        new RouteLoader(map, path, type) {
            public void execute() {
                try {
                    parseStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
                } catch (IOException e) {
                }
            }
        };
        for (int i = 0; i < 50 && map.routeLoader != null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void aRouteFileIsParsedStoredAndOpened() throws Exception {
        map.applyMode((byte) 1);
        load("OziExplorer Route File Version 1.0\r\nWGS 84\r\nR,  1,Lake tour,,255\r\n"
                + "W,1,1,1,Start,55.75,37.61,,1,0,0,65535,0\r\n"
                + "W,1,2,2,Pier,55.76,37.63,,2,0,0,65535,0\r\nW,1\r\n", "c:/lake.rte", (byte) 1);
        map.applyMapType((byte) 1);
        assertEquals(1, map.getTileCount());
        assertEquals("Lake tour", map.getLayerName(0));
        map.openLayer(0, (byte) 1);
        assertEquals(2, map.routeLayer.pointCount());
        assertEquals("Start", map.routeLayer.currentPoint().getName());
        assertEquals(0xFF0000, map.routeLayer.color);
    }

    @Test
    public void aWaypointFileSkipsItsHeaderAndShortLines() throws Exception {
        map.applyMode((byte) 2);
        load("OziExplorer Waypoint File Version 1.1\r\nWGS 84\r\nReserved 2\r\nReserved 3\r\n"
                + "1,Camp,61.1,24.2,,3,1,3,0,65535\r\n1\r\n2,Peak,61.2,24.3,,4,1,3,0,65535\r\n", "c:/pts.wpt", (byte) 2);
        map.applyMapType((byte) 2);
        assertEquals(1, map.getTileCount());
        assertEquals("pts.wpt", map.getLayerName(0));
        map.openLayer(0, (byte) 2);
        assertEquals(2, map.routeLayer.pointCount());
        map.routeLayer.nextPoint();
        assertEquals("Peak", map.routeLayer.currentPoint().getName());
    }

    @Test
    public void aTrackKeepsItsPointsThroughTheStore() {
        Route track = new Route(map, (byte) 3);
        track.addPoint(new Waypoint(60.0, 25.0, 10.0, 1000L));
        track.addPoint(new Waypoint(60.01, 25.0, 20.0, 61000L));
        map.settings.saveMapEntry(track);
        Route back = MapStore.readMapRecord(map, track.selectedIndex, (byte) 3);
        assertEquals(track.name, back.name);
        assertEquals(2, back.pointCount());
        assertEquals(track.totalDistance(), back.totalDistance(), 1e-6);
        assertEquals(66.7, back.averageSpeed(), 0.1);
    }

    @Test
    public void theRouteStepsToTheNextWaypointOnlyWithinTheProximity() {
        Route route = new Route(map, (byte) 1);
        route.addPoint(new Waypoint(60.0, 25.0, 0, "a"));
        route.addPoint(new Waypoint(60.1, 25.0, 0, "b"));
        Config.maxTrackPoints = 100;
        Position.latitude = 60.002;
        Position.longitude = 25.0;
        route.advanceIfNear();
        assertEquals("a", route.currentPoint().getName());
        Position.latitude = 60.0005;
        route.advanceIfNear();
        assertEquals("b", route.currentPoint().getName());
        // waypoint sets (type 2) do not step on
        Route set = new Route(map, (byte) 2);
        set.addPoint(new Waypoint(60.0, 25.0, 0, "a"));
        set.addPoint(new Waypoint(60.1, 25.0, 0, "b"));
        set.advanceIfNear();
        assertEquals("a", set.currentPoint().getName());
    }
}
