package unnamed;

import CyvoRix.MapCanvas;

public final class TileEntry extends MapTile {
    public TileEntry(int x, int y, int zoom, MapCanvas canvas, byte mapType) { super(x, y, zoom, canvas, mapType); }
    public TileEntry(int x, int y, int zoom, byte type) { super(x, y, zoom, null, type); }
    public void execute() {}
    public void dispose() {}
}
