/*
 * Cuts a horizontal sprite sheet into equal-width frames. load takes the sheet height as the frame
 * height and copies each frame into its own immutable image, kept in order. drawFrame paints one
 * frame straight from the sheet through a clip, while getFrame returns the copied image. Both need
 * load to have run first.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ImageStrip {

    private Image sheet;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    private Vector frames;

    public void load(String path, int frameWidth) throws IOException {
        sheet = MultiME.createImage(path, "da");
        this.frameWidth = frameWidth;
        frameHeight = sheet.getHeight();
        // Integer division drops leftover columns: a 100-pixel sheet with 12-pixel frames gives 8
        // frames.
        frameCount = sheet.getWidth() / frameWidth;
        for (int i = 0; i < frameCount; ++i) {
            Image img = Image.createImage(frameWidth, frameHeight);
            Graphics g = img.getGraphics();
            // Shifting the sheet left by i frame widths puts frame i at the copy's origin, and
            // createImage(img) then keeps an immutable copy.
            g.drawImage(sheet, -frameWidth * i, 0, Graphics.LEFT | Graphics.TOP);
            frames.addElement(Image.createImage(img));
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int rx = g.getClipX();
        int ry = g.getClipY();
        int rw = g.getClipWidth();
        int rh = g.getClipHeight();

        // Returns early when the frame lies wholly outside the current clip.
        if (((x + frameWidth) <= rx) || ((y + frameHeight) <= ry) || (x >= (rx + rw)) || (y >= (ry + rh))) {
            return;
        }
        // clipRect keeps only the part of the frame inside the caller's clip.
        g.clipRect(x, y, frameWidth, frameHeight);

        g.drawImage(sheet,
                x - frame * frameWidth,
                y, Graphics.LEFT | Graphics.TOP);

        // Restoring the saved clip undoes the clipRect narrowing for later drawing.
        g.setClip(rx, ry, rw, rh);
    }

    public Image getFrame(int index) {
        return (Image) frames.elementAt(index);
    }

    public ImageStrip() {
        frames = new Vector();
        frameWidth = 0;
        frameHeight = 0;
        frameCount = 0;
    }

    static {
        MultiME.classLoaded("da");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("da");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
