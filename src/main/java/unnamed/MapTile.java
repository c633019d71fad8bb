/*
 * Holds one 256-pixel-square map tile of a MapCanvas: its grid position, level, quad key, picture
 * and the label or progress text drawn over it. A tile asks for its picture through requestLoad,
 * which puts it on the canvas load queue and, unless flag bit 8 is set, on the decode queue; the
 * LoadTask and RepaintWorker threads made there do the work through execute and loadStored. Until
 * a picture arrives, buildFromAncestor can fill the tile by enlarging the matching corner of the
 * deepest cached ancestor that has one. It uses two static pixel buffers shared by every tile,
 * which exist only after allocateBuffers(true). paint draws only the part of the tile inside the
 * clip.
 */
package unnamed;

import CyvoRix.MapCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

/**
 * Base for tiles; the canvas cache, queues and counters it touches are shared by all tiles of one
 * canvas.
 */
public abstract class MapTile {
    public MapCanvas canvas;
    public Image image;
    public int tileX, tileY, level;
    public String quadKey;
    public String label;
    /**
     * Shown in place of the label while non-zero, followed by a percent sign.
     */
    public byte progress;
    public Thread loadThread, decodeThread;
    public boolean loaded = false;
    /**
     * Scratch arrays shared by every tile: the 128x128 one holds the copied ancestor region and
     * the 256x256 one the enlarged tile.
     */
    private static int[] sourceBuffer, tileBuffer;
    /**
     * Bit 4 selects digit quad keys; bit 8 keeps requestLoad from queuing a decode.
     */
    public byte flags;
    public byte options;
    // 1 for a tile of layer 1 (ImageLoader), 2 for layer 2 (TileEntry); stored pictures are keyed by it
    public byte sourceType;

    public static void allocateBuffers(boolean allocate) {
        // Collects garbage first so that either dropped buffers are freed or there is room for the
        // new ones.
        Runtime.getRuntime().gc();
        if (allocate) {
            try {
                sourceBuffer = new int[128 * 128];
                tileBuffer = new int[256 * 256];
            } catch (Throwable e) {
                // If either allocation fails, both are dropped, and buildFromAncestor then does
                // nothing because tileBuffer is null.
                sourceBuffer = (tileBuffer = null);
                Runtime.getRuntime().gc();
            }
        } else {
            sourceBuffer = null;
            tileBuffer = null;
        }
    }

    static {
        MultiME.classLoaded("g");
    }

    public MapTile(final int tileX, final int tileY, final int level, final MapCanvas canvas, final byte flags) {
        this.canvas = canvas;
        this.flags = flags;
        this.tileX = tileX;
        this.tileY = tileY;
        this.level = level;
        // Flag bit 4 picks TileMath.tileQuadKey; all other flag values take
        // TileMath.aerialTileKey.
        this.quadKey = (flags & 4) == 4 ? TileMath.tileQuadKey(tileX, tileY, level)
                : (flags & 0) == 0 ? TileMath.aerialTileKey(tileX, tileY, level) : "";
        // Level 1 tiles take a bundled picture and count as loaded, so reload never re-requests
        // them; if reading it fails the image stays null and loaded stays false.
        if (level == 1) {
            try {
                this.image = MultiME.createImage("/img/t.jpg", "g");
                this.loaded = true;
            } catch (IOException ioe) {
                this.image = null;
            }
        }
    }

    /** Only names a tile's place, as the key of a stored picture: no quad key, no image. */
    protected MapTile(final int tileX, final int tileY, final int level, final byte flags) {
        this.flags = flags;
        this.tileX = tileX;
        this.tileY = tileY;
        this.level = level;
    }

    abstract public void execute();

    abstract public void loadStored();

    public final void requestLoad() {
        scheduleLoad(this);
        // With flag bit 8 set, only the load queue gets the tile.
        if ((this.flags & 8) != 8) {
            scheduleDecode(this);
        }
    }

    /**
     * Asks again for a tile that has not loaded yet, for example after a failed download.
     */
    public final void reload() {
        if (!loaded) {
            label = null;
            requestLoad();
        }
    }

    private final boolean isAncestorOf(final MapTile alreadyLoadedTile) {
        if (alreadyLoadedTile.level >= level) {
            return false;
        }
        // Compares the ancestor key with the same-length start of this key, e.g. ancestor "02" at
        // level 2 matches "0231" at level 4.
        return alreadyLoadedTile.quadKey.equals(quadKey.substring(0, alreadyLoadedTile.quadKey.length()));
    }

        public final void buildFromAncestor() {
        try {
            if (image != null) {
                return;
            }
            if (tileBuffer == null) {
                return;
            }
            int landedLevel = -1;
            MapTile alreadyLoadedTile = null;
            //find loaded ancestors of this tile(may be several levels deep)
            synchronized (canvas.tileCache) {
                // Scans the whole cache under its lock and keeps the deepest ancestor that already
                // has a picture; for equal levels the first one found from the end wins.
                for (int i = canvas.tileCache.size() - 1; i >= 0; i--) {
                    MapTile t = (MapTile) canvas.tileCache.elementAt(i);
                    if (isAncestorOf(t)) {
                        if (t.image != null && landedLevel < t.level) {
                            landedLevel = t.level;
                            alreadyLoadedTile = t;
                        }
                    }
                }
            }
            if (alreadyLoadedTile == null) {
                //no ancestor found, no image will be displayed at all.
                label = "---";
                return;
            }
            //for any non-standard level differences we should cancel.
            //max allowed: 7 levels difference.
            if ((this.quadKey.substring(alreadyLoadedTile.quadKey.length())).length() > 7) {
                return;
            }
            //calculate the ancestor region and how many levels deep this tile is
            int regionX1 = 0, regionY1 = 0, regionX2 = 255,
                    regionY2 = 255, halfsize = 128, levelsdeep = 1;
            final char[] l;
            // Flag bit 4 means keys use the digits 0-3; otherwise they use the letters q,
            // r, s and t. In both cases the final branch is the bottom-left quadrant.
            if ((flags & 4) == 4) {
                l = this.quadKey.substring(alreadyLoadedTile.quadKey.length()).toCharArray();
                // Each key character halves the region toward one quadrant. For suffix "1":
                // regionX1 = 128 and regionY2 = 127, giving columns 128-255, rows 0-127 (top
                // right), with levelsdeep 2.
                for (int i = 0; i < l.length; i++) {
                    final char part = l[i];
                    if (part == '0') {
                        regionX2 -= halfsize;
                        regionY2 -= halfsize;
                    } else if (part == '1') {
                        regionX1 += halfsize;
                        regionY2 -= halfsize;
                    } else if (part == '3') {
                        regionX1 += halfsize;
                        regionY1 += halfsize;
                    } else {
                        regionX2 -= halfsize;
                        regionY1 += halfsize;
                    }
                    halfsize >>= 1;
                    levelsdeep <<= 1;
                }
            } else {
                l = this.quadKey.substring(alreadyLoadedTile.quadKey.length()).toCharArray();
                for (int i = 0; i < l.length; i++) {
                    final char part = l[i];
                    if (part == 'q') {
                        regionX2 -= halfsize;
                        regionY2 -= halfsize;
                    } else if (part == 'r') {
                        regionX1 += halfsize;
                        regionY2 -= halfsize;
                    } else if (part == 's') {
                        regionX1 += halfsize;
                        regionY1 += halfsize;
                    } else {
                        regionX2 -= halfsize;
                        regionY1 += halfsize;
                    }
                    halfsize >>= 1;
                    levelsdeep <<= 1;
                }
            }
            // w and h equal 256 / levelsdeep, e.g. 128 for one level down, which is as much as
            // sourceBuffer holds.
            final int w = regionX2 - regionX1 + 1, h = regionY2 - regionY1 + 1;
            //copy the ancestor region into this tile's image.
            if (image != null) {
                return;
            }
            if (alreadyLoadedTile.image == null) {
                return;
            }
            try {
                // A scan length of w packs the region rows back to back, so pixel (x, y) is at x +
                // y * w.
                alreadyLoadedTile.image.getRGB(sourceBuffer, 0, w, regionX1, regionY1, w, h);
                for (int x = w - 1; x >= 0; x--) {
                    for (int y = h - 1; y >= 0; y--) {
                        //nearest-neighbour upscale of each source pixel
                        for (int i = levelsdeep - 1; i >= 0; i--) {
                            for (int j = levelsdeep - 1; j >= 0; j--) {
                                // Writes row y * levelsdeep + j, column x * levelsdeep + i, so
                                // source pixel (x, y) fills a levelsdeep-square block of the
                                // 256-wide tile.
                                tileBuffer[(x * levelsdeep) + (((y * levelsdeep) + j) * 256) + i] = sourceBuffer[x + (y * w)];
                            }
                        }
                    }
                }
                if (image != null) {
                    return;
                }
                image = Image.createRGBImage(tileBuffer, 256, 256, false);
            } finally {
                // Returning from finally discards any error thrown while copying, leaving image
                // null.
                return;
            }
        } catch (Throwable e) {
        }
    }

    public final void paint(final Graphics g, final int screenX, final int screenY,
            final int clipX1, final int clipX2, final int clipY1, final int clipY2) {        // paint only the visible part of the tile
        // Without a picture, an online canvas shows a blue cross inside a double border over the
        // 256x256 tile area.
        if (image == null) {
            if (canvas.online) {
                g.setColor(0x0f10e0);
                g.drawLine(screenX + 0, screenY + 0, screenX + 256 - 1, screenY + 256 - 1);
                g.drawLine(screenX + 0, screenY + 256 - 1, screenX + 256 - 1, screenY + 0);
                g.drawRect(screenX + 0, screenY + 0, 256 - 1, 256 - 1);
                g.drawRect(screenX + 1, screenY + 1, 256 - 1 - 1, 256 - 1 - 1);
            }
        } else {
            int srcw = 0, srch = 0, srcx1 = 0, srcy1 = 0, x = 0, y = 0, ww = 0, hh = 0;

            try {
                // Example: screenX = -40, clipX1 = 0, clipX2 = 240 gives srcx1 = 40, ww = 216 and
                // x = 0, so tile columns 40-255 go to screen 0-215; screenX = 100 instead gives
                // srcx1 = 0, ww = 140 and x = 100.
                srcx1 = screenX >= clipX1 ? clipX1 : -screenX;
                srcy1 = screenY >= clipY1 ? clipY1 : -screenY;
                srcw = clipX2 - clipX1 > 256 ? 256 : clipX2 - clipX1;
                srch = clipY2 - clipY1 > 256 ? 256 : clipY2 - clipY1;

                ww = screenX >= clipX1 ? clipX2 - clipX1 - screenX : 256 + screenX;
                hh = screenY >= clipY1 ? clipY2 - clipY1 - screenY : 256 + screenY;

                // Limits the drawn width and height to the clip size, and never above 256.
                if (ww > srcw) ww = srcw;
                if (hh > srch) hh = srch;

                x = screenX < clipX1 ? 0 : screenX;
                y = screenY < clipY1 ? 0 : screenY;
                //draw only when the clip bottom is below 50
                if (clipY2 > 50) {
                    g.drawRegion(image, srcx1, srcy1, ww, hh, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Throwable ae) {
            }
        }
        if (label != null) {
            g.setColor(0xff10c0);
            // Text sits at offset (100, 127) inside the tile.
            g.drawString(progress == 0 ? label : progress + "%", screenX + 100, screenY + 127, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Passing null queues nothing and only starts the next waiting tile. Tiles from a level other
     * than the canvas level are dropped. activeLoads allows one load at a time, and the newest
     * queued tile starts first.
     */
    public final void scheduleLoad(final MapTile requestedTile) {
        synchronized (canvas.loadQueue) {
            if (requestedTile != null) {
                // The LoadTask thread is made when the tile is queued and started only when it
                // leaves the queue.
                requestedTile.loadThread = new LoadTask(requestedTile);
                requestedTile.canvas.loadQueue.addElement(requestedTile);
            }
            for (int i = canvas.loadQueue.size() - 1; i > -1; i--) {
                final MapTile queued = (MapTile) canvas.loadQueue.elementAt(i);
                if (queued.level != canvas.zoom) {
                    canvas.loadQueue.removeElementAt(i);
                }
            }
            // An empty queue ends the current load chain, so the counter is decremented and the
            // view repainted. A request of another level (Refresh reloads every cached tile) was
            // dropped before it started a chain, so it ends none.
            if (canvas.loadQueue.size() == 0) {
                if (requestedTile == null) {
                    canvas.activeLoads--;
                }
                canvas.repaint();
                return;
            }
            if (requestedTile != null) {
                // Only one load chain runs at a time; a new request while one runs just stays
                // queued.
                if (canvas.activeLoads >= 1) {
                    return;
                }
                canvas.activeLoads++;
            }
            // The last element is the newest request, so recent tiles load first.
            final MapTile next = (MapTile) canvas.loadQueue.elementAt(canvas.loadQueue.size() - 1);
            canvas.loadQueue.removeElementAt(canvas.loadQueue.size() - 1);
            next.loadThread.start();
        }
    }

    /**
     * Keeps a decode queue like scheduleLoad, but lets up to maxDecodes workers run together. Each
     * start raises activeDecodes, also when called with null, and an empty queue returns without a
     * repaint or counter change.
     */
    public final void scheduleDecode(final MapTile requestedTile) {
        synchronized (canvas.pendingTiles) {
            if (requestedTile != null) {
                requestedTile.decodeThread = new RepaintWorker(requestedTile);
                requestedTile.canvas.pendingTiles.addElement(requestedTile);
            }
            for (int i = canvas.pendingTiles.size() - 1; i > -1; i--) {
                final MapTile queued = (MapTile) canvas.pendingTiles.elementAt(i);
                if (queued.level != canvas.zoom) {
                    canvas.pendingTiles.removeElementAt(i);
                }
            }
            if (canvas.pendingTiles.size() == 0) {
                return;
            }
            // At the limit the tile stays queued until a later call finds a free slot.
            if (canvas.activeDecodes < canvas.maxDecodes) {
                canvas.activeDecodes++;
                final MapTile next = (MapTile) canvas.pendingTiles.elementAt(canvas.pendingTiles.size() - 1);
                canvas.pendingTiles.removeElementAt(canvas.pendingTiles.size() - 1);
                next.decodeThread.start();
            }
        }
    }

    public static void staticClinitSuperClone() {
        // Reports class "g" to MultiME the same way the static initializer does.
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {
        // Drops both shared buffers like allocateBuffers(false), but without collecting garbage.
        sourceBuffer = null;
        tileBuffer = null;
    }
}
