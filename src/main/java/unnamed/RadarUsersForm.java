package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;

public final class RadarUsersForm extends List {
    public RadarUsersForm(Vector users, NetRadar radar) { super("", List.IMPLICIT); }
}
