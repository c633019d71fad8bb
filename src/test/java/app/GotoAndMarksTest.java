/*
 * Works the Goto form through Emulator.command, typing text into its two fields and checking where
 * the map centre lands, or that it stays put when the input is refused. It also adds and removes
 * marks on the canvas and reads them back through a new MapStore.
 */
package app;

import static org.junit.Assert.*;

import CyvoRix.MapCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.MapStore;
import unnamed.TileMath;
import unnamed.Waypoint2;

public class GotoAndMarksTest {

    /** Opens Goto from the map, types the two fields and picks OK. */
    private static void goTo(String lat, String lon) throws Exception {
        // Emulator.command takes a Localizer key and picks the command whose label is that key's
        // text.
        Emulator.command("goto");
        Form form = (Form) Emulator.current();
        ((TextField) form.get(0)).setString(lat);
        ((TextField) form.get(1)).setString(lon);
        Emulator.command("ok");
    }

    @Test
    public void gotoMovesTheMapToWhatIsTypedInEveryFormatAndRefusesTheRest() throws Exception {
        Emulator.start();
        MapCanvas map = MapMidlet.map;
        // Each press of key 1 raises the zoom by one, so this climbs to at least 12 before centres
        // are compared to within 0.001 degrees.
        while (map.zoom < 12) {
            Emulator.key(Canvas.KEY_NUM1);
        }
        double[] lats = {55.7558, -37.6173, 0.5};
        for (byte format = 1; format <= 3; format++) {
            // The longitude is minus twice the latitude: -111.5116, 75.2346 and -1.0, so both
            // hemispheres are covered in both axes.
            double lat = lats[format - 1], lon = -lats[format - 1] * 2;
            goTo(TileMath.formatCoordinate(lat, (byte) 1, format), TileMath.formatCoordinate(lon, (byte) 2, format));
            assertSame(map, Emulator.current());
            assertEquals(lat, TileMath.toLatitude(map.centerPixelY, map.zoom), 0.001);
            assertEquals(lon, TileMath.toLongitude(map.centerPixelX, map.zoom), 0.001);
        }
        int x = map.centerPixelX, y = map.centerPixelY;
        // Refused pairs: an empty latitude, a stray letter, E given for a latitude, a latitude
        // above 90, and a longitude with too many parts.
        String[][] wrong = {{"", "E10"}, {"N12x30", "E10"}, {"E12.5", "E10"}, {"N91", "E10"}, {"N10", "E10 1 2 3"}};
        for (int i = 0; i < wrong.length; i++) {
            goTo(wrong[i][0], wrong[i][1]);
            // A refusal leaves some other screen on show, so the map is put back before the next
            // attempt, and its centre must not have moved.
            assertNotSame(map, Emulator.current());
            MapMidlet.display.setCurrent(map);
            assertEquals(x, map.centerPixelX);
            assertEquals(y, map.centerPixelY);
        }
    }

    @Test
    public void marksAreStoredAndComeBackFromTheStore() throws Exception {
        Emulator.start();
        MapCanvas map = MapMidlet.map;
        // Marks left over from earlier runs are cleared so the store ends up holding only what
        // this test leaves.
        map.clearMarks();
        map.setCenterZoom(60.0, 25.0, 6);
        map.addMarkerHere("home");
        map.addMarker("lake", 61.5, 24.0, 9);
        // The overlay index of "home" is looked up by its label rather than assumed, and then that
        // mark is removed.
        map.removeMark(map.getOverlay(map.getOverlay(0).label.equals("home") ? 0 : 1));

        Vector stored = new Vector();
        // A new MapStore reads the persisted marks, so only lake, with its latitude and zoom,
        // should come back.
        new MapStore().loadMapLocations(stored);
        assertEquals(1, stored.size());
        Waypoint2 lake = (Waypoint2) stored.elementAt(0);
        assertEquals("lake", lake.label);
        assertEquals(61.5, lake.latitude, 1e-9);
        assertEquals(9, lake.zoom);
    }
}
