package unnamed;

import CyvoRix.MapCanvas;

public final class TrackSendTask extends BmpSnapshotTask {
    public TrackSendTask(MapCanvas s, String url, byte format) { super(s, url, format, false); }
    public void doWork() {}
}
