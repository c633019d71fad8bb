package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Emulator;
import app.MapMidlet;

public class SnapshotTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
    }

    /** MicroEmulator's file system root is user.home/.microemulator/filesystem, with root c. */
    @Test
    public void snapshotSavedToFileIsABmpOfTheChosenSize() throws Exception {
        String home = System.getProperty("user.home");
        File tmp = Files.createTempDirectory("home").toFile();
        File bmp = new File(tmp, ".microemulator/filesystem/c/shot.bmp");
        System.setProperty("user.home", tmp.getPath());
        try {
            MapMidlet.map.startSendTask("c/shot.bmp", (byte) 2, (byte) 2);
            int length = 54 + 128 * 160 * 3;
            for (int i = 0; i < 200 && bmp.length() < length; i++) Thread.sleep(50);
        } finally {
            System.setProperty("user.home", home);
        }
        byte[] b = Files.readAllBytes(bmp.toPath());
        assertEquals(54 + 128 * 160 * 3, b.length);
        assertEquals("BM", new String(b, 0, 2, "US-ASCII"));
        assertEquals(b.length, le(b, 2));
        assertEquals(128, le(b, 18));
        assertEquals(160, le(b, 22));
        assertEquals(128 * 160 * 3, le(b, 34));
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }
}
