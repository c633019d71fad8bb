package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import CyvoRix.MapCanvas;

import app.Emulator;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import standin.TileServer;

public class TileTest {

    private static TileServer server;
    private static MapCanvas map;
    private static File folder;

    /** A dead event thread would make Emulator wait for ever. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.start();
        map = app.MapMidlet.map;
        folder = Files.createTempDirectory("tiles").toFile();
        server = TileServer.start(0, folder);
        proxy(server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Brings the map to this zoom with the keys 1 or 3, then to this map type and layer mode with 0
     * and #, as a user does, and waits until the tiles on show are done.
     */
    private static void show(int zoom, int mapType, int layerMode) throws Exception {
        while (map.zoom != zoom) Emulator.key(map.zoom < zoom ? '1' : '3');
        for (int i = 0; i < 4 && map.mapType != mapType; i++) Emulator.key('0');
        for (int i = 0; i < 2 && map.layerMode != layerMode; i++) Emulator.key('#');
        settle();
    }

    /** Waits until no tile waits to be read or loaded, and the count of load chains is back at 0. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 200 && (map.activeLoads != 0 || map.activeDecodes != 0
                || !map.loadQueue.isEmpty() || !map.pendingTiles.isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertEquals("load chains", 0, map.activeLoads);
        Emulator.idle();
    }

    /** The tile on show at (x, y), looked up on the event thread as the paint does. */
    private static MapTile tile(final int x, final int y, final int layer) throws InterruptedException {
        final MapTile[] t = new MapTile[1];
        app.MapMidlet.display.callSerially(new Runnable() {
            public void run() {
                t[0] = map.getTile(x, y, (byte) layer);
            }
        });
        Emulator.idle();
        return t[0];
    }

    @Test
    public void eachMapTypeAndLayerAsksItsUrlAndShowsTheImage() throws Exception {
        String[][] cases = {
            {"0", "1", "1", "http://kh0.google.com/kh?v=99&n=404&t=trt"},
            {"0", "3", "2", "http://mt0.google.com/mt?n=404&v=w2t.50&x=2&y=1&zoom=15"},
            {"4", "1", "1", "http://h1.ortho.tiles.virtualearth.net/tiles/h12.jpg?g=1"},
            {"4", "2", "2", "http://r1.ortho.tiles.virtualearth.net/tiles/r12.png?g=1"},
            {"16", "1", "1", "http://aerial.maps.yimg.com/tile?v=1.4&t=a&x=2&y=0&z=16"},
            {"16", "2", "2", "http://png.maps.yimg.com/png?v=3.1.0&x=2&y=0&z=16"},
        };
        for (String[] c : cases) {
            show(3, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            MapTile t = tile(2, 1, Integer.parseInt(c[2]));
            assertTrue(c[3], server.requests.contains(c[3]));
            assertTrue(c[3], t.loaded);
            assertEquals(256, t.image.getWidth());
            // the picture went to the record store under the layer plus the map type
            MapTile again = new TileEntry(2, 1, 3, (byte) 0);
            assertTrue(c[3], map.settings.readPicture(again, (byte) (t.sourceType + t.flags)));
        }
    }

    @Test
    public void refreshWhileStoredTilesAreReadStartsNoSecondChain() throws Exception {
        // map type 8 has no download: its tiles are only read from the record store, again on #
        // (its one layer) and on Refresh
        for (int i = 0; i < 4 && map.mapType != 8; i++) Emulator.key('0');
        if (map.zoom == 1) Emulator.key('1');
        for (int i = 0; i < 20; i++) {
            Emulator.key('#');
            Emulator.command("refresh");
            Emulator.command("refresh");
            settle();
        }
    }

    @Test
    public void storedPictureSurvivesARestartOfTheStoreUnderItsLayerKey() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/resources/img/gwp.png").toPath());
        map.settings.storePicture(new TileEntry(5, 6, 7, (byte) 4), (byte) 6, png);
        MapStore.savePictureList(false);
        // as at a new start: the lists are read back from the record stores
        MapStore.staticClinitSuperClone();
        map.settings = new MapStore();
        MapTile key = new TileEntry(5, 6, 7, (byte) 4);
        assertTrue(map.settings.readPicture(key, (byte) 6));
        assertNotNull(key.image);
        // the same tile of layer 1 is another picture
        assertFalse(map.settings.readPicture(new TileEntry(5, 6, 7, (byte) 4), (byte) 5));
    }

    @Test
    public void mapType16ComesBackAfterARestart() throws Exception {
        MapStore.setMapTypeAndLayer((byte) (16 + 1));
        MapStore.saveMapSettings();
        try {
            MapCanvas restarted = new MapCanvas();
            assertEquals(16, restarted.mapType);
            assertEquals(1, restarted.layerMode);
        } finally {
            MapStore.setMapTypeAndLayer((byte) 1);
            MapStore.saveMapSettings();
        }
    }

    @Test
    public void aFailedDownloadIsAskedAgainOnRefreshAndAWrongReplyIsNotStored() throws Exception {
        // zooms 4 and 5, which the map type test leaves alone, while no proxy answers
        TileServer down = TileServer.start(0, null);
        int deadPort = down.getPort();
        down.stop();
        proxy(deadPort);
        try {
            show(4, 4, 2);
            // one level in: the failed tiles of zoom 4 stay in the cache, and Refresh reloads them too
            Emulator.key('1');
            settle();
        } finally {
            proxy(server.getPort());
        }
        MapTile t = tile(map.centerPixelX / 256, map.centerPixelY / 256, 2);
        assertFalse(t.loaded);
        assertEquals(Localizer.getString("errorcon"), t.label);
        Emulator.command("refresh");
        settle();
        assertTrue(server.requests.contains(MapStore.roadTileUrl(t.tileX, t.tileY, 5)));
        assertTrue(t.loaded);
        assertNotNull(t.image);

        // a reply that is no PNG: its status shows, nothing is kept
        Files.write(new File(folder, "notpng").toPath(), "no tile".getBytes());
        String url = Config.mapUrl;
        Config.mapUrl = "http://mt0.google.com/notpng?x=";
        try {
            show(5, 0, 3);
            MapTile bad = tile(map.centerPixelX / 256, map.centerPixelY / 256, 2);
            assertEquals("200", bad.label);
            assertNull(bad.image);
            assertFalse(map.settings.readPicture(new TileEntry(bad.tileX, bad.tileY, 5, (byte) 0), (byte) 2));
        } finally {
            Config.mapUrl = url;
        }
    }
}
