/*
 * Stand-in for the MultiME suite runtime, which lets several MIDlets share one suite.
 * Only the members this program calls are here; with one MIDlet in the suite they hand
 * straight on to MIDP.
 */
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MultiME {

    /** Names of the classes that reported their static initialisation, in order. */
    public static final Vector loadedClasses = new Vector();

    public static void classLoaded(String name) {
        loadedClasses.addElement(name);
    }

    public static Image createImage(String path, String owner) throws IOException {
        return Image.createImage(path);
    }

    public static InputStream getResourceAsStream(Class c, String path, String owner) {
        return c.getResourceAsStream(path);
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    /** A store that is not there counts as deleted: the callers delete and reopen in one try. */
    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
    }

    public static void globalKeyPressed(Displayable d, int keyCode) {
        forward(d, "__keyPressed", keyCode);
    }

    public static void globalKeyReleased(Displayable d, int keyCode) {
        forward(d, "__keyReleased", keyCode);
    }

    public static void globalKeyRepeated(Displayable d, int keyCode) {
        forward(d, "__keyRepeated", keyCode);
    }

    /** The suite has no commands of its own, so every command goes on to the screen. */
    public static boolean previewCommandAction(Object listener, Command c, Displayable d) {
        return false;
    }

    /** As a phone's event loop does, an exception of the screen's key method is printed and the next event goes on. */
    private static void forward(Displayable d, String method, int keyCode) {
        try {
            d.getClass().getMethod(method, int.class).invoke(d, keyCode);
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (ReflectiveOperationException e) {
        }
    }
}
