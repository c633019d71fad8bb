package unnamed;

import CyvoRix.MapCanvas;

public final class SmsSender extends BaseTask {
    public SmsSender(MapCanvas canvas, String number, Route track) { super(canvas, number, track); }
    public void execute() {}
}
