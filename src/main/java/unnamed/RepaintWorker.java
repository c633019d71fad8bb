package unnamed;

import CyvoRix.MapCanvas;

import multime.MultiME;

/**
 * Low-priority thread that runs one tile job after the canvas goes idle, then asks for a repaint.
 */
public final class RepaintWorker extends Thread {
  public MapTile tile;

  static {
    MultiME.classLoaded("aj");
  }

  public RepaintWorker(MapTile tile) {
    this.tile = tile;
    super.setPriority(2);
  }

  
  public final void run() {
    try {
      try {
        // Waits until activeLoads reaches zero; busy-spins with yields, so it never ends while the
        // canvas stays busy.
        while (this.tile.canvas.activeLoads != 0)
          Thread.yield();
        synchronized (this.tile.canvas.pendingTiles) {
          MapCanvas.pendingLoads += 1;
        }
        try {
          this.tile.execute();
          if (this.tile.image != null) {
            this.tile.label = null;
          }
        } finally {
          // Counters are updated in finally so a failing job still releases its slot, under the
          // lock that scheduleDecode takes a slot with.
          synchronized (this.tile.canvas.pendingTiles) {
            MapCanvas.pendingLoads -= 1;
            this.tile.canvas.activeDecodes -= 1;
          }
          this.tile.scheduleDecode(null);
        }
      } finally {
        // Cleared last so the tile can start a new decode thread only after this one finished.
        this.tile.decodeThread = null;
        this.tile.canvas.repaint();
        this.tile = null;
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
