/*
 * Checks that the program starts at zoom 1, then changes the centre and zoom, exits through the
 * exit command, and builds a new MapCanvas that must restore the same zoom and centre pixels.
 */
package app;

import static org.junit.Assert.*;

import CyvoRix.MapCanvas;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapMidletTest {

    @Test
    public void startShowsTheMapAndExitKeepsZoomAndCentre() throws Exception {
        Emulator.start();
        MapCanvas map = MapMidlet.map;
        assertEquals(1, map.zoom);
        map.setCenter(48.85, 2.35);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.key(Canvas.KEY_NUM1);
        // Two presses of 1 raise the zoom from 1 to 3, and key 3 lowers it to 2.
        Emulator.key(Canvas.KEY_NUM3);
        assertEquals(2, map.zoom);
        int x = map.centerPixelX, y = map.centerPixelY;

        map.commandAction(map.exitCommand, map);

        MapCanvas again = new MapCanvas();
        assertEquals(2, again.zoom);
        assertEquals(x, again.centerPixelX);
        assertEquals(y, again.centerPixelY);
    }
}
