package unnamed;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

public final class LoadTask extends Thread {

    static {
        MultiME.classLoaded("ag");
    }

    public MapTile task;

    public LoadTask(MapTile t) {
        task = t;
        setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * The nested finally blocks make the repaint and scheduleLoad(null) run even if dispose()
     * throws. After that, loadThread is cleared. The outer catch stops any Throwable from leaving
     * the thread.
     */
    public void run() {
        try {
            try {
                try {
                    try {
                        if (MapStore.isScaledPreview()) {
                            // An Error thrown here is swallowed so that dispose() still runs.
                            task.buildFromAncestor();
                        }
                    } catch (Error e) {
                    }
                    task.dispose();
                } finally {
                    ((Canvas) task.canvas).repaint();
                    task.scheduleLoad(null);
                }
            } finally {
                task.loadThread = null;
                task = null;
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
