package app;

import static org.junit.Assert.*;

import CyvoRix.MapCanvas;

import java.util.Vector;

import org.junit.Test;

import unnamed.MapStore;
import unnamed.TileMath;
import unnamed.Waypoint2;

public class GotoAndMarksTest {

    @Test
    public void everyCoordinateFormatReadsBackThroughGoto() {
        double[] values = {55.7558, -37.6173, 0.5};
        for (byte format = 1; format <= 3; format++) {
            for (int i = 0; i < values.length; i++) {
                String lat = TileMath.formatCoordinate(values[i], (byte) 1, format);
                String lon = TileMath.formatCoordinate(values[i], (byte) 2, format);
                assertEquals(lat, values[i], MapMidlet.parseCoordinate(lat, true), 0.0003);
                assertEquals(lon, values[i], MapMidlet.parseCoordinate(lon, false), 0.0003);
            }
        }
        assertEquals(-12.5, MapMidlet.parseCoordinate("-12.5", false), 1e-9);
    }

    @Test
    public void goToRefusesTextThatIsNoCoordinate() {
        assertTrue(Double.isNaN(MapMidlet.parseCoordinate("", true)));
        assertTrue(Double.isNaN(MapMidlet.parseCoordinate("N12x30", true)));
        assertTrue(Double.isNaN(MapMidlet.parseCoordinate("E12.5", true)));
        assertTrue(Double.isNaN(MapMidlet.parseCoordinate("N91", true)));
        assertTrue(Double.isNaN(MapMidlet.parseCoordinate("E10 1 2 3", false)));
    }

    @Test
    public void marksAreStoredAndComeBackFromTheStore() throws Exception {
        Emulator.start();
        MapCanvas map = MapMidlet.map;
        map.clearMarks();
        map.setCenterZoom(60.0, 25.0, 6);
        map.addMarkerHere("home");
        map.addMarker("lake", 61.5, 24.0, 9);
        map.addOverlay(map.getOverlay(map.getOverlay(0).label.equals("home") ? 0 : 1));

        Vector stored = new Vector();
        new MapStore().loadMapLocations(stored);
        assertEquals(1, stored.size());
        Waypoint2 lake = (Waypoint2) stored.elementAt(0);
        assertEquals("lake", lake.label);
        assertEquals(61.5, lake.latitude, 1e-9);
        assertEquals(9, lake.zoom);
    }
}
