/*
 * Empty final marker type; an instance is what AnimationData's public constructor takes as its
 * argument.
 */
package unnamed;

import multime.MultiME;

public final class AccessTag {
    static {
        MultiME.classLoaded("fc");
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
