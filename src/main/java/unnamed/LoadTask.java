package unnamed;

import multime.MultiME;

public final class LoadTask extends Thread {

    static {
        MultiME.classLoaded("ag");
    }

    public MapTile tile;

    public LoadTask(MapTile t) {
        tile = t;
        setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * The nested finally blocks make the repaint and scheduleLoad(null) run even if loadStored()
     * throws. After that, loadThread is cleared. The outer catch stops any Throwable from leaving
     * the thread.
     */
    public void run() {
        try {
            try {
                try {
                    try {
                        if (MapStore.isScaledPreview()) {
                            // An Error thrown here is swallowed so that loadStored() still runs.
                            tile.buildFromAncestor();
                        }
                    } catch (Error e) {
                    }
                    tile.loadStored();
                } finally {
                    tile.canvas.repaint();
                    tile.scheduleLoad(null);
                }
            } finally {
                tile.loadThread = null;
                tile = null;
            }
        } catch (Throwable e) {
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ag");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
