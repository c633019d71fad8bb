package app;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Localizer;

/**
 * Starts the program once per test JVM in MicroEmulator's headless host, with record stores in
 * memory, and waits until its map screen exists. Keys and commands reach the program as the
 * host hands them on: on its event thread, in turn with the paints.
 */
public final class Emulator {

    private static boolean started;

    public static synchronized MapMidlet start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.MapMidlet"});
        }
        for (int i = 0; i < 100 && (MapMidlet.map == null || MapMidlet.display.getCurrent() == null); i++) {
            Thread.sleep(100);
        }
        return MapMidlet.mm;
    }

    private static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Waits until the host's event thread has handled every event put before, and then the
     * paints and calls that those events put in turn.
     */
    public static void idle() throws InterruptedException {
        after();
        after();
    }

    private static void after() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            MapMidlet.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            while (!ran[0]) {
                done.wait(10000);
            }
        }
    }

    /** Presses and lets go of a key of the keypad, and waits until the screen on show handled it. */
    public static void key(int keyCode) throws InterruptedException {
        host().keyPressed(keyCode);
        host().keyReleased(keyCode);
        idle();
    }

    /**
     * Picks the command of the screen on show whose label is the text of this key, as its soft
     * key or the host's menu does, and waits until it has acted.
     */
    public static void command(String key) throws Exception {
        final Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            final Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(Localizer.getString(key))) {
                MapMidlet.display.callSerially(new Runnable() {
                    public void run() {
                        host().commandAction(c, d);
                    }
                });
                idle();
                return;
            }
        }
        throw new AssertionError("no command " + key + " on " + d);
    }

    /** The screen on show once the events put so far are handled. */
    public static Displayable current() throws InterruptedException {
        idle();
        return host().getCurrent();
    }
}
