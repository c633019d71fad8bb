package unnamed;

import CyvoRix.MapCanvas;

import multime.MultiME;

/**
 * Low-priority thread that runs one tile job after the canvas goes idle, then asks for a repaint.
 */
public final class RepaintWorker extends Thread {
  public MapTile host;

  static {
    MultiME.classLoaded("aj");
  }

  public RepaintWorker(MapTile host) {
    this.host = host;
    super.setPriority(2);
  }

  
  public final void run() {
    try {
      try {
        // Waits until activeLoads reaches zero; busy-spins with yields, so it never ends while the
        // canvas stays busy.
        while (this.host.canvas.activeLoads != 0)
          Thread.yield();
        synchronized (this.host.canvas.pendingTiles) {
          MapCanvas.pendingLoads += 1;
        }
        try {
          this.host.execute();
          if (this.host.image != null) {
            this.host.label = null;
          }
        } finally {
          // Counters are updated in finally so a failing job still releases its slot, under the
          // lock that scheduleDecode takes a slot with.
          synchronized (this.host.canvas.pendingTiles) {
            MapCanvas.pendingLoads -= 1;
            this.host.canvas.activeDecodes -= 1;
          }
          this.host.scheduleDecode(null);
        }
      } finally {
        // Cleared last so the tile can start a new decode thread only after this one finished.
        this.host.decodeThread = null;
        this.host.canvas.repaint();
        this.host = null;
      }
    } catch (Throwable e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("aj");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
