/*
 * Writes map files into MicroEmulator's file system under a fresh temporary home and loads them
 * through MapCanvas.loadMapUrl, waiting for mapLoader to return to null. A whole file must store
 * its tiles, set mapType and zoom, centre the map and remember its path in Config.mapFile. A
 * truncated file or a non-map file must leave mapType as it was.
 */
package unnamed;

import static org.junit.Assert.*;

import CyvoRix.MapCanvas;

import app.Emulator;
import app.MapMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.junit.Before;
import org.junit.Test;

public class MapFileLoaderTest {

    private MapCanvas map;
    private File root;

    @Before
    public void start() throws Exception {
        Emulator.start();
        map = MapMidlet.map;
        // MicroEmulator's file system lies in user.home/.microemulator/filesystem, root c
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
    }

    /** A map file at 55 30' N, 37 36' E, zoom 10, holding the given tiles of which only some are written. */
    private void writeMap(String name, int declared, int written) throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/resources/img/sat.png").toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{55, 30, 37, 36, 10});
        out.writeInt(declared);
        for (int i = 0; i < written; i++) {
            out.writeInt(618 + i);
            out.writeInt(320);
            out.writeInt(10);
            out.writeByte(8);
            out.writeInt(png.length);
            out.write(png);
        }
        FileOutputStream file = new FileOutputStream(new File(root, name));
        file.write(bytes.toByteArray());
        file.close();
    }

    private void load(String name) throws Exception {
        map.loadMapUrl("c/" + name);
        // Waits at most 100 × 50 ms = 5 s for the loader to finish.
        for (int i = 0; i < 100 && map.mapLoader != null; i++) {
            Thread.sleep(50);
        }
        assertNull(map.mapLoader);
    }

    @Test
    public void aMapFileStoresItsTilesAndCentresTheMapThere() throws Exception {
        writeMap("two.mnm", 2, 2);
        load("two.mnm");
        assertEquals(8, map.mapType);
        assertEquals(10, map.zoom);
        // 55 degrees 30 minutes is 55.5 and 37 degrees 36 minutes is 37.6, matched at zoom 10.
        assertEquals(55.5, TileMath.toLatitude(map.centerPixelY, 10), 0.01);
        assertEquals(37.6, TileMath.toLongitude(map.centerPixelX, 10), 0.01);
        // The second tile, at x 619, must now be readable from the store.
        assertTrue(map.settings.readPicture(new TileEntry(619, 320, 10, (byte) 8), (byte) 9));
        assertEquals("c/two.mnm", Config.mapFile);
    }

    @Test
    public void aTruncatedMapFileLeavesTheMapAsItWas() throws Exception {
        // MicroEmulator's timer of an earlier load's 1 s alert dismisses whichever alert is on show
        Thread.sleep(1100);
        map.mapType = 0;
        // Three tiles are declared but only one is written, so reading runs past the end of the
        // file.
        writeMap("cut.mnm", 3, 1);
        load("cut.mnm");
        assertEquals(0, map.mapType);
        assertEquals(AlertType.ERROR, ((Alert) Emulator.current()).getType());
    }

    @Test
    public void aMapLoadedAfterAClearStoresItsTiles() throws Exception {
        // Tiles must still be stored when the load starts from an emptied picture store.
        MapStore.clearMyPictures();
        writeMap("two.mnm", 2, 2);
        load("two.mnm");
        assertTrue(map.settings.readPicture(new TileEntry(619, 320, 10, (byte) 8), (byte) 9));
    }

    @Test
    public void aFileThatIsNoMapEndsTheLoad() throws Exception {
        map.mapType = 0;
        FileOutputStream file = new FileOutputStream(new File(root, "notes.txt"));
        // Plain text is not a map, so the load ends without changing mapType.
        file.write("These are notes, not a map of any place.".getBytes());
        file.close();
        load("notes.txt");
        assertEquals(0, map.mapType);
    }
}
