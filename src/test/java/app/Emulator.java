package app;

import org.microemu.app.Headless;

/**
 * Starts the program once per test JVM in MicroEmulator's headless host, with record stores in
 * memory, and waits until its map screen exists.
 */
public final class Emulator {

    private static boolean started;

    public static synchronized MapMidlet start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.MapMidlet"});
        }
        for (int i = 0; i < 100 && MapMidlet.map == null; i++) {
            Thread.sleep(100);
        }
        return MapMidlet.mm;
    }
}
