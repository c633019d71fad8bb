/*
 * Lists the radar users in vector order, one row each with name, speed truncated to whole km/h,
 * and the age of that user's update. A selected row maps back to the same index in the users
 * vector. Navigate shows that user on the map, and Bind binds the radar to that user's name. The
 * traffic command shows NetRadar.bytes in an alert over this list, while Navigate, Bind, Unbind
 * and Back switch the display back to the map.
 */
package unnamed;

import app.MapMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import multime.MultiME;

/**
 * The net radar users (name, speed, age) with Navigate to, Bind, Unbind, the traffic and Back.
 */
public final class RadarUsersForm extends List implements CommandListener {
    private final Vector users;
    private final NetRadar radar;
    public final Command navCommand, bindCommand, unbindCommand, bytesCommand, backCommand;

    static {
        MultiME.classLoaded("RadarUsersForm");
    }

    public RadarUsersForm(Vector users, NetRadar radar) {
        super(Localizer.getString("users"), List.IMPLICIT);
        this.users = users;
        this.radar = radar;
        long now = System.currentTimeMillis();
        for (int i = 0; i < users.size(); i++) {
            PositionUpdate pu = (PositionUpdate) users.elementAt(i);
            // Age is in whole seconds: under 60 it is shown in seconds, otherwise in truncated
            // minutes, so 125 s gives "2 min".
            long age = (now - pu.time) / 1000L;
            append(pu.name + " " + (int) pu.speed + " " + Localizer.getString("kmh") + ", "
                    + (age < 60 ? age + " " + Localizer.getString("sec") : age / 60 + " " + Localizer.getString("min")), null);
        }
        if (users.size() == 0) {
            // This placeholder row sits at index 0 but matches no user, so the bounds check below
            // turns it into null.
            append(Localizer.getString("noradaruser"), null);
        }
        navCommand = new Command(Localizer.getString("nav2u"), Command.ITEM, 1);
        bindCommand = new Command(Localizer.getString("bind2u"), Command.ITEM, 2);
        unbindCommand = new Command(Localizer.getString("unbind"), Command.ITEM, 3);
        bytesCommand = new Command(Localizer.getString("radarbytes"), Command.SCREEN, 4);
        backCommand = new Command(Localizer.getString("back"), Command.BACK, 5);
        addCommand(navCommand);
        addCommand(bindCommand);
        addCommand(unbindCommand);
        addCommand(bytesCommand);
        addCommand(backCommand);
        // Selecting a row runs navCommand.
        setSelectCommand(navCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == bytesCommand) {
            Alert a = new Alert(Localizer.getString("radarbytes"), String.valueOf(NetRadar.bytes), null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            // With an unlimited timeout the alert stays until dismissed, then this list is shown
            // again.
            MapMidlet.display.setCurrent(a, this);
            return;
        }
        int i = getSelectedIndex();
        // With pu null, Navigate and Bind fall through to the last branch and return without
        // leaving this screen.
        PositionUpdate pu = (i >= 0 && i < users.size()) ? (PositionUpdate) users.elementAt(i) : null;
        if (c == navCommand && pu != null) {
            MapMidlet.map.showPoint(pu.latitude, pu.longitude, pu.name);
        } else if (c == bindCommand && pu != null) {
            radar.bind(pu.name);
        } else if (c == unbindCommand) {
            // Unbind does not need a selected user.
            radar.bind(null);
        } else if (c != backCommand) {
            return;
        }
        MapMidlet.display.setCurrent(MapMidlet.map);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("RadarUsersForm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
