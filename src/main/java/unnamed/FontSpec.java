/*
 * Bundles an lcdui font with two spacing values, leading and padding, set either directly or
 * through the five-argument constructor.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import multime.MultiME;

public final class FontSpec {
    public Font font = null;
    public int leading = 0;
    public int padding = 0;

    static {
        MultiME.classLoaded("ff");
    }

    public FontSpec() {
    }

    public FontSpec(int faceType, int fontStyle, int fontSize, int lineHeight, int topPadding) {
        // Face, style and size are the constants of the lcdui Font class.
        font = Font.getFont(faceType, fontStyle, fontSize);
        leading = lineHeight;
        padding = topPadding;
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ff");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
