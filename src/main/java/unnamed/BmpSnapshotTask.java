package unnamed;

import CyvoRix.MapCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Paints the map canvas into an off-screen image and turns it into a 24-bit BMP; subclasses do the
 * rest in doWork on their own thread.
 */
public abstract class BmpSnapshotTask
implements Runnable {

    public MapCanvas canvas;
    public String url;
    public int width = 120;
    public int height = 120;

    public boolean done;

    /**
     * A 54-byte header copied as is into each BMP, except the file length, width, height and image
     * size fields at offsets 2, 18, 22 and 34, which renderBmp overwrites.
     */
    public byte[] bmpHeader = new byte[]{
        /* 00 */    (byte) 66, (byte) 77,// "BM"     ID
        /* 02 */    (byte) 56, (byte) 44, (byte) 1, (byte) 0, //BMP file length 
        /* 06 */    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // Reserved
        /* 10 */    (byte) 54, (byte) 0x00, (byte) 0x00, (byte) 0x00, // Image offset
        /* 14 */    (byte) 40, (byte) 0x00, (byte) 0x00, (byte) 0x00, // header length
        /* 18 */    (byte) 0x0a0, (byte) 0x00, (byte) 0x00, (byte) 0x00, // width
        /* 22 */    (byte) 0x0a0, (byte) 0x00, (byte) 0x00, (byte) 0x00, // height
        /* 26 */    (byte) 0x01, (byte) 0x00, // Number of planes
        /* 28 */    (byte) 0x18, (byte) 0x00, // Bits per pixel
        /* 30 */    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // Compression
        /* 34 */    (byte) 2, (byte) 44, (byte) 1, (byte) 0, // Image size in bytes
        /* 38 */    (byte) 0x20, (byte) 0x2e, (byte) 0x00, (byte) 0x00, // Horizontal resolution
        /* 42 */    (byte) 0x20, (byte) 0x2e, (byte) 0x00, (byte) 0x00, // Vertical resolution
        /* 46 */    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // Colors in the palette
        /* 50 */    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // Important color count
    };

    /**
     * Sizes 1 and 2 ignore big; big overrides 3 and 4; any other size without big keeps 120x120.
     */
    public BmpSnapshotTask(MapCanvas canvas, String url, byte size, boolean big) {
        this.canvas = canvas;
        this.url = url;
        
        if (size == 1) {
            width = 120;
            height = 120;
        } else if (size == 2) {
            width = 128;
            height = 160;
        } else if (big) {
            width = 170;
            height = 210;
        } else if (size == 3) {
            width = 176;
            height = 220;
        } else if (size == 4) {
            width = MapCanvas.viewWidth;
            height = MapCanvas.viewHeight;
        }
        
        // The thread starts before any subclass constructor body runs, so doWork must not rely on
        // fields set there.
        final Thread t = new Thread(this);
        t.start();
    }

    public final byte[] renderBmp()
    throws IOException {
        final byte[] bmp;
        final int pix[];
        final Image result = Image.createImage(width, height);
        try {
            final Graphics g = result.getGraphics();
            // Paint lays out for the snapshot size; the shared view size keeps these values after
            // return.
            MapCanvas.viewWidth = width;
            MapCanvas.viewHeight = height;
            MapCanvas.firstPaint = false;
            try {
                canvas.paint(g);
            } finally {
                // Restored even if paint throws.
                MapCanvas.firstPaint = true;
            }
            pix = new int[width * height];
            result.getRGB(pix, 0, width, 0, 0, width, height);
        } finally {
        }
        int offs = bmpHeader.length;
        // Each row is width * 3 bytes padded to a multiple of four, as BMP requires.
        final int rowBytes = (width * 3 + 3) & ~3;
        bmp = new byte[(rowBytes * height) + offs];
        // BMP stores rows bottom-up, so pixels are read from the last one backward; the width - j
        // - 1 term undoes the resulting left-right mirror.
        int pos = width * height - 1;
        for (int i = 0; i < offs; ++i) {
            bmp[i] = bmpHeader[i];
        }

        // Only two bytes per dimension are written, so 320 becomes 0x40, 0x01 and the upper two
        // bytes stay zero.
        byte[] highBytes = new byte[]{(byte) (width >> 8), (byte) (height >> 8)};
        bmp[18] = (byte) width;
        bmp[19] = highBytes[0];
        bmp[22] = (byte) height;
        bmp[23] = highBytes[1];
        for (int i = 0; i < 4; i++) {
            bmp[2 + i] = (byte) (bmp.length >> (8 * i));
            bmp[34 + i] = (byte) ((bmp.length - offs) >> (8 * i));
        }

        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // Blue, green, red order as BMP expects.
                bmp[3 * (width - j - 1) + i * rowBytes + offs] = (byte) (pix[pos] & 0xff);
                bmp[3 * (width - j - 1) + i * rowBytes + 1 + offs] = ((byte) ((pix[pos] & 0xff00) >> 8));
                bmp[3 * (width - j - 1) + i * rowBytes + 2 + offs] = ((byte) ((pix[pos] & 0xff0000) >> 16));
                pos--;
            }
        }

        return bmp;

    }

    /**
     * Performs the task's work on its own thread.
     */
    public abstract void doWork();

    /**
     * Clears the canvas's task slot even when doWork throws.
     */
    public void run() {
        try {
            doWork();
        } finally {

            canvas.sendTask = null;
            canvas = null;
        }
    }

static {
multime.MultiME.classLoaded("ar");
}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ar");
    }

    public static void staticSuperCleaningRoutine() {}
}
