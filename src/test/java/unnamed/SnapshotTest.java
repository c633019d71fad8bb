package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import CyvoRix.MapCanvas;
import app.Emulator;
import app.MapMidlet;

public class SnapshotTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    @Test
    public void snapshotSavedToFileIsABmpOfTheChosenSize() throws Exception {
        byte[] b = save("c/shot.bmp", (byte) 2, 0);
        assertEquals(54 + 128 * 160 * 3, b.length);
        assertEquals("BM", new String(b, 0, 2, "US-ASCII"));
        assertEquals(b.length, le(b, 2));
        assertEquals(128, le(b, 18));
        assertEquals(160, le(b, 22));
        assertEquals(128 * 160 * 3, le(b, 34));
    }

    /** At real size on a screen 170 wide, each row of 510 bytes is padded to 512, as BMP asks. */
    @Test
    public void rowsOfAnOddWidthArePaddedToFourBytes() throws Exception {
        byte[] b = save("c/odd.bmp", (byte) 4, 170);
        assertEquals(170, le(b, 18));
        assertEquals(176, le(b, 22));
        assertEquals(512 * 176, le(b, 34));
        assertEquals(54 + 512 * 176, b.length);
    }

    /**
     * Saves a snapshot of this size as the screenshot form does, on a screen of this width (0: the
     * emulator's), and reads the file back. MicroEmulator's file system root is
     * user.home/.microemulator/filesystem, with root c.
     */
    private static byte[] save(final String path, final byte size, final int screenWidth) throws Exception {
        String home = System.getProperty("user.home");
        File tmp = Files.createTempDirectory("home").toFile();
        File bmp = new File(tmp, ".microemulator/filesystem/" + path);
        System.setProperty("user.home", tmp.getPath());
        try {
            // on the event thread, where the paint measures the screen
            MapMidlet.display.callSerially(new Runnable() {
                public void run() {
                    if (screenWidth > 0) {
                        MapCanvas.viewWidth = screenWidth;
                        MapCanvas.viewHeight = 176;
                    }
                    MapMidlet.map.startSendTask(path, size, (byte) 2);
                }
            });
            Emulator.idle();
            for (int i = 0; i < 200 && MapMidlet.map.sendTask != null; i++) Thread.sleep(50);
        } finally {
            System.setProperty("user.home", home);
        }
        return Files.readAllBytes(bmp.toPath());
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }
}
