package unnamed;

import java.util.Vector;

public final class NetRadar {
    public boolean stopRequested;
    public boolean ready;
    public Vector users = new Vector();
    public int mode;
    public String statusText = "";
    public NetRadar() {}
    public PositionUpdate nextUser() { return null; }
}
