/*
 * Constructing an instance loads the shared static icon strip from /images/icons.png in 12-pixel
 * frames; a failed load leaves an empty strip, and the cleaning routine clears the field.
 */
package unnamed;

import java.io.IOException;

import multime.MultiME;

public final class IconHolder {
    public static ImageStrip icons;

    public IconHolder() {
        loadIcons();
    }

    private static void loadIcons() {
        icons = new ImageStrip();
        try {
            icons.load("/images/icons.png", 12);
        } catch (IOException ignore) {
        }
    }

    static {
        MultiME.classLoaded("dc");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dc");
    }

    public static void staticSuperCleaningRoutine() {
        icons = null;
    }

}
