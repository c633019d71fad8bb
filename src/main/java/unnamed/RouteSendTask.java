package unnamed;

import CyvoRix.MapCanvas;

public final class RouteSendTask extends BmpSnapshotTask {
    public RouteSendTask(MapCanvas s, String url, byte format) { super(s, url, format, false); }
    public void doWork() {}
}
