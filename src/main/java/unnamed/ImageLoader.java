/*
 * Loads one map tile picture, first from the local picture store and then, if that fails and the
 * canvas is online, over HTTP. The stored picture is read and written under the key 1 + flags. The
 * download URL is chosen from the flag bits. A JPEG reply is buffered, stored, decoded into image
 * and marks the tile loaded. Any other reply or any failure only changes label, and the canvas is
 * repainted so the status shows.
 */
package unnamed;

import CyvoRix.MapCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.io.FakeConnector;

public final class ImageLoader
extends MapTile {

    public ImageLoader(int tileX, int tileY, int level, MapCanvas canvas, byte flags) {
        super(tileX, tileY, level, canvas, flags);
        // loadStored looks up the stored picture under sourceType plus flags, so sourceType is set
        // before requestLoad runs.
        sourceType = 1;
        options = 1;
        requestLoad();
    }

    /**
     * Reads from the store only while the tile is unloaded, and the store's answer becomes loaded.
     * The key sourceType + flags equals the 1 + flags that execute stores under.
     */
    public final void loadStored() {
        if (!loaded) {
            loaded = canvas.settings.readPicture(this, (byte) (sourceType + flags));
        }
    }

    public final void execute() {
        if (loaded) {
            return;
        }
        // Offline, the method returns before any label change or repaint, so the tile stays
        // unloaded.
        if (!canvas.online) {
           return; 
}
        try {
            label = Localizer.getString("surfaceload");
            canvas.repaint();
            InputStream is = null;
            OutputStream os = null;
            HttpConnection hc = null;
            try {
                // Bit 0x10 is tested first, so it wins over bit 4: flags 0x14 uses the first URL
                // and never the hybrid one.
                if ((flags & 0x10) == 16) {
                    hc = (HttpConnection) FakeConnector.open(
                                                          TileMath.yahooTileUrl(
                                                                              tileX,
                                                                              tileY,
                                                                              level, (byte) 1
                                                            ));
                } else {
if ((flags & 4) == 4) {
                    hc = (HttpConnection) FakeConnector.open(MapStore.hybridTileUrl(tileX, tileY, level));
                } else {
                    hc = (HttpConnection) FakeConnector.open(MapStore.getSatelliteUrl() + quadKey);
                }
}
                hc.setRequestMethod(HttpConnection.GET);
                os = hc.openOutputStream();
                os.flush();
                is = hc.openInputStream();
                String ct = hc.getType();
                // getLength gives -1 when the length is unknown; the read loop then runs to end of
                // stream and progress is not updated.
                int size = (int) hc.getLength();
                MapCanvas.loadedBytes += 793;

                // A reply of any other type is neither stored nor decoded, and it leaves loaded
                // false. A null type throws here and ends in the error label below.
                if (!ct.equals("image/jpeg") && !ct.equals("image/jpg")) {
                    label = String.valueOf(hc.getResponseCode());
                } else {

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int count = 0;
                    int ichar = 0;
                    while ((size < 0 || count < size) && (ichar = is.read()) > -1) {
                        buffer.write(ichar);
                        ++count;
                        if (size > 0) {
                            // Percent of the known length, e.g. 500 of 2000 bytes gives 25.
                            progress = (byte) (((100 * count)) / size);
                        }

                    }
                    byte[] img = buffer.toByteArray();

                    MapCanvas.loadedBytes += img.length;
                    // The bytes are stored before decoding, so a picture that fails to decode is
                    // still stored, while the catch below sets the error label.
                    canvas.settings.storePicture(this, (byte) (1 + flags), img);
                    image = Image.createImage(img, 0, img.length);
                    loaded = true;
                }
                MapCanvas.reporterSent = true;
            } finally {
                // Runs on success and on failure, clearing progress and closing whatever streams
                // and connection were opened.
                progress = 0;
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (hc != null) {
                    hc.close();
                }
            }
        } catch (Throwable e) {
            // Any failure, including opening, reading or decoding, ends here with loaded
            // unchanged.
            label = Localizer.getString("errorcon");
        }
        canvas.repaint();
    }

static {
multime.MultiME.classLoaded("ap");
}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ap");
    }

    public static void staticSuperCleaningRoutine() {}
}
