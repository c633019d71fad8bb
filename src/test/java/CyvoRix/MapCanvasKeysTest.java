/*
 * Drives the shared map canvas by calling its __keyPressed, __keyReleased and __keyRepeated
 * methods straight from the test thread, then checks the static screenMode, the zoom,
 * Config.showScale, MapCanvas.showHint and the screen on show. Emulator.start launches the program
 * only once per JVM, so every test works on the same MapCanvas. Long presses are timed with
 * Thread.sleep between the press, the repeats and the release.
 */
package CyvoRix;

import static org.junit.Assert.*;

import app.Emulator;
import app.MapMidlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import unnamed.Config;

public class MapCanvasKeysTest {

    private MapCanvas map;

    @Before
    public void start() throws Exception {
        Emulator.start();
        map = MapMidlet.map;
    }

    /**
     * Press and release follow each other with no pause, which these tests treat as a short press.
     */
    private void tap(int key) {
        map.__keyPressed(key);
        map.__keyReleased(key);
    }

    @Test
    public void keysTwoAndEightCycleTheModesBothWays() {
        // Expected screenMode after each press of 2, starting from mode 1: 1 to 2, 3, 5, 4, 7, 6
        // and back to 1, so seven presses close the cycle.
        byte[] forward = {2, 3, 5, 4, 7, 6, 1};
        for (int i = 0; i < forward.length; i++) {
            tap(Canvas.KEY_NUM2);
            assertEquals(forward[i], MapCanvas.screenMode);
        }
        // Key 8 walks the same cycle backwards: from 1 to 6, then to 7. Two presses of 2 then go 7
        // to 6 to 1.
        tap(Canvas.KEY_NUM8);
        assertEquals(6, MapCanvas.screenMode);
        tap(Canvas.KEY_NUM8);
        assertEquals(7, MapCanvas.screenMode);
        tap(Canvas.KEY_NUM2);
        tap(Canvas.KEY_NUM2);
        assertEquals(1, MapCanvas.screenMode);
    }

    @Test
    public void shortStarOpensTheOverlayWhoseKeyOneTogglesTheScale() throws Exception {
        boolean scale = Config.showScale;
        int zoom = map.zoom;
        // A short star followed by 1 toggles the scale instead of zooming. After the second star,
        // key 1 zooms by one again, as the assertion below expects.
        tap(Canvas.KEY_STAR);
        tap(Canvas.KEY_NUM1);
        assertEquals(!scale, Config.showScale);
        tap(Canvas.KEY_STAR);
        tap(Canvas.KEY_NUM1);
        assertEquals(zoom + 1, map.zoom);
        // star released after more than a second does not open the overlay
        map.__keyPressed(Canvas.KEY_STAR);
        Thread.sleep(1100);
        map.__keyReleased(Canvas.KEY_STAR);
        // After the long star, 1 still zooms, which is a second step, and showScale keeps the
        // value from the first toggle.
        tap(Canvas.KEY_NUM1);
        assertEquals(zoom + 2, map.zoom);
        assertEquals(!scale, Config.showScale);
    }

    @Test
    public void theRouteMenuKeysDoNothingWithoutARoute() {
        // With no route, star followed by 3, 1 and 4 changes nothing, and the closing star leaves
        // the overlay, so the next 1 zooms.
        map.routeLayer = null;
        tap(Canvas.KEY_STAR);
        tap(Canvas.KEY_NUM3);
        tap(Canvas.KEY_NUM1);
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_STAR);
        int zoom = map.zoom;
        tap(Canvas.KEY_NUM1);
        assertEquals(zoom + 1, map.zoom);
    }

    @Test
    public void longSixOpensTheSettingsOnceAndNotBeforeItsTime() throws Exception {
        // A repeat right after the press is too early, so the map stays on show. Another repeat
        // after a further 1100 ms opens a different screen. Once the map is back, a later repeat
        // and the release of the same hold open nothing again.
        map.__keyPressed(Canvas.KEY_NUM6);
        map.__keyRepeated(Canvas.KEY_NUM6);
        Thread.sleep(300);
        assertSame(map, MapMidlet.display.getCurrent());
        Thread.sleep(1100);
        map.__keyRepeated(Canvas.KEY_NUM6);
        Thread.sleep(300);
        assertNotSame(map, MapMidlet.display.getCurrent());
        MapMidlet.display.setCurrent(map);
        Thread.sleep(300);
        map.__keyRepeated(Canvas.KEY_NUM6);
        map.__keyReleased(Canvas.KEY_NUM6);
        Thread.sleep(300);
        assertSame(map, MapMidlet.display.getCurrent());
    }

    @Test
    public void longStarLocksEveryKeyButStarAndShowsTheHint() throws Exception {
        // Holding star for 1600 ms and repeating locks the keys: 1 and 2 then change neither zoom
        // nor screenMode. The hint is cleared again within 2200 ms, and a second long star
        // unlocks, so 1 zooms again.
        map.__keyPressed(Canvas.KEY_STAR);
        Thread.sleep(1600);
        map.__keyRepeated(Canvas.KEY_STAR);
        map.__keyReleased(Canvas.KEY_STAR);
        Thread.sleep(300);
        assertTrue(MapCanvas.showHint);
        int zoom = map.zoom;
        tap(Canvas.KEY_NUM1);
        tap(Canvas.KEY_NUM2);
        assertEquals(zoom, map.zoom);
        assertEquals(1, MapCanvas.screenMode);
        Thread.sleep(2200);
        assertFalse(MapCanvas.showHint);

        map.__keyPressed(Canvas.KEY_STAR);
        Thread.sleep(1600);
        map.__keyRepeated(Canvas.KEY_STAR);
        tap(Canvas.KEY_NUM1);
        assertEquals(zoom + 1, map.zoom);
    }
}
