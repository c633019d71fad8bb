package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import CyvoRix.MapCanvas;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TileServer;

public class TileTest {

    private static TileServer server;
    private static MapCanvas map;
    private static File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        app.Emulator.start();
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

    /** Asks the canvas for a tile of zoom 3 and waits until its loading ends. */
    private static MapTile load(int x, int y, int mapType, int layer) throws InterruptedException {
        map.online = true;
        map.zoom = 3;
        map.mapType = (byte) mapType;
        MapTile t = map.getTile(x, y, (byte) layer);
        for (int i = 0; i < 200 && !t.loaded && !Localizer.getString("errorcon").equals(t.label); i++) {
            Thread.sleep(50);
        }
        return t;
    }

    @Test
    public void eachMapTypeAndLayerAsksItsUrlAndShowsTheImage() throws Exception {
        String[][] cases = {
            {"0", "1", "http://kh0.google.com/kh?v=99&n=404&t=trt"},
            {"0", "2", "http://mt0.google.com/mt?n=404&v=w2t.50&x=2&y=1&zoom=15"},
            {"4", "1", "http://h1.ortho.tiles.virtualearth.net/tiles/h12.jpg?g=1"},
            {"4", "2", "http://r1.ortho.tiles.virtualearth.net/tiles/r12.png?g=1"},
            {"16", "1", "http://aerial.maps.yimg.com/tile?v=1.4&t=a&x=2&y=0&z=16"},
            {"16", "2", "http://png.maps.yimg.com/png?v=3.1.0&x=2&y=0&z=16"},
        };
        for (String[] c : cases) {
            MapTile t = load(2, 1, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            assertTrue(c[2], server.requests.contains(c[2]));
            assertTrue(c[2], t.loaded);
            assertEquals(256, t.image.getWidth());
            // the picture went to the record store under the layer plus the map type
            MapTile again = new TileEntry(2, 1, 3, (byte) 0);
            assertTrue(c[2], map.settings.readPicture(again, (byte) (t.sourceType + t.flags)));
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
        MapStore.setScaleLevel((byte) (16 + 1));
        MapStore.saveMapSettings();
        try {
            MapCanvas restarted = new MapCanvas();
            assertEquals(16, restarted.mapType);
            assertEquals(1, restarted.layerMode);
        } finally {
            MapStore.setScaleLevel((byte) 1);
            MapStore.saveMapSettings();
        }
    }

    @Test
    public void aFailedDownloadIsAskedAgainOnRefreshAndAWrongReplyIsNotStored() throws Exception {
        TileServer down = TileServer.start(0, null);
        int deadPort = down.getPort();
        down.stop();
        proxy(deadPort);
        MapTile t;
        try {
            map.clearTileCache();
            t = load(1, 2, 4, 2);
        } finally {
            proxy(server.getPort());
        }
        assertFalse(t.loaded);
        assertEquals(Localizer.getString("errorcon"), t.label);
        t.label = null;
        t.reload();
        for (int i = 0; i < 200 && !t.loaded; i++) Thread.sleep(50);
        assertNotNull(t.image);

        // a reply that is no PNG: its status shows, nothing is kept
        Files.write(new File(folder, "notpng").toPath(), "no tile".getBytes());
        String url = Config.mapUrl;
        Config.mapUrl = "http://mt0.google.com/notpng?x=";
        try {
            map.clearTileCache();
            map.zoom = 3;
            MapTile bad = new TileEntry(3, 3, 3, map, (byte) 0);
            for (int i = 0; i < 200 && !bad.loaded; i++) Thread.sleep(50);
            assertEquals("200", bad.label);
            assertNull(bad.image);
            assertFalse(map.settings.readPicture(new TileEntry(3, 3, 3, (byte) 0), (byte) 2));
        } finally {
            Config.mapUrl = url;
        }
    }
}
