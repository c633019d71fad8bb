package unnamed;

import CyvoRix.MapCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * A map tile of layer 2 (the PNG map drawn alone or over the satellite layer), fetched over HTTP
 * when it is not in local storage; flag bits choose which tile server is asked, as in ImageLoader.
 */
public final class TileEntry extends MapTile {

    static {
        MultiME.classLoaded("TileEntry");
    }

    public TileEntry(int x, int y, int zoom, MapCanvas canvas, byte mapType) {
        super(x, y, zoom, canvas, mapType);
        sourceType = 2;
        options = 2;
        requestLoad();
    }

    /** A key for MapStore.storePicture only: no canvas, nothing is loaded. */
    public TileEntry(int x, int y, int zoom, byte type) {
        super(x, y, zoom, type);
    }

    public final void loadStored() {
        if (!loaded) {
            loaded = canvas.settings.readPicture(this, (byte) (sourceType + flags));
        }
    }

    /** The URL of this tile: bit 0x10 Yahoo, bit 4 Virtual Earth, else Google's map tiles. */
    private String url() {
        if ((flags & 0x10) == 16) {
            return TileMath.yahooTileUrl(tileX, tileY, level, (byte) 2);
        }
        if ((flags & 4) == 4) {
            return MapStore.roadTileUrl(tileX, tileY, level);
        }
        // Google counts zoom down from 17 for the whole world, which is level 1 here.
        return MapStore.getMapUrl() + tileX + "&y=" + tileY + "&zoom=" + (18 - level);
    }

    /**
     * Does nothing once loaded or while offline. A successful reply that is not a PNG leaves its
     * response code in label; an error status or a failed connection leaves "errorcon". Either way
     * the tile stays unloaded for Refresh.
     */
    public final void execute() {
        if (loaded || !canvas.online) {
            return;
        }
        try {
            label = Localizer.getString("mapload");
            canvas.repaint();
            final HttpConnection hc = (HttpConnection) FakeConnector.open(url());
            try {
                final InputStream is = hc.openInputStream();
                final int size = (int) hc.getLength();
                MapCanvas.loadedBytes += 793;
                if (!"image/png".equals(hc.getType())) {
                    label = String.valueOf(hc.getResponseCode());
                } else {
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int ichar;
                    // -1 for the length reads to the end of the stream
                    while ((size < 0 || buffer.size() < size) && (ichar = is.read()) > -1) {
                        buffer.write(ichar);
                        if (size > 0) {
                            progress = (byte) (100 * buffer.size() / size);
                        }
                    }
                    final byte[] img = buffer.toByteArray();
                    MapCanvas.loadedBytes += img.length;
                    canvas.settings.storePicture(this, (byte) (2 + flags), img);
                    image = Image.createImage(img, 0, img.length);
                    loaded = true;
                }
                MapCanvas.reporterSent = true;
                is.close();
            } finally {
                progress = 0;
                hc.close();
            }
        } catch (Throwable e) {
            label = Localizer.getString("errorcon");
        }
        canvas.repaint();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TileEntry");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
