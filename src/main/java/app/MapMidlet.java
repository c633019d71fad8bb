/*
 * Runs a map application. startApp creates one MapCanvas, selects its map type and builds the
 * localized commands, and this MIDlet then listens to the commands of each form and list it opens:
 * go-to coordinates, marks, routes, waypoints and tracks, loading, settings, the more menu,
 * screenshots and SMS. Each screen is kept in a field, and commandAction picks its handler by
 * comparing the screen that raised a command with those fields, so a screen dropped by clearForms
 * no longer matches any branch. The settings form first backs up Config, writes its values when
 * left, and either keeps them or restores the backup. The static display, map and mm are set on
 * the first start and nulled by staticSuperCleaningRoutine.
 */
package app;

import CyvoRix.MapCanvas;

import java.util.Enumeration;
import java.util.Timer;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.Config;
import unnamed.FileBrowser;
import unnamed.FileLoader;
import unnamed.HttpLoader;
import unnamed.Localizer;
import unnamed.Logger2;
import unnamed.MapStore;
import unnamed.PaintLockTask;
import unnamed.Route;
import unnamed.RouteFetcher;
import unnamed.RouteLoader;
import unnamed.SoundPlayer;
import unnamed.TileMath;
import unnamed.VersionChecker;
import unnamed.Waypoint2;

/**
 * The MIDlet: it creates the map screen and holds the forms that the map's commands open. Forms
 * are built when they are shown and dropped again by clearForms.
 */
public class MapMidlet extends FakeMIDlet implements CommandListener {

    /**
     * Set once in startApp. The static showLater and the other static helpers use it, so none of
     * them may run before the first start.
     */
    public static Display display;
    /**
     * Created on the first startApp only. A later start finds it non-null and just shows it again,
     * which keeps the map state across a pause.
     */
    public static MapCanvas map;
    /**
     * Holds this instance from the first startApp until staticSuperCleaningRoutine clears it.
     */
    public static MapMidlet mm;

    /**
     * Created on demand by setKeyLockTimer and cancelled in destroyApp. Cancelling ends its
     * thread, so a new Timer must be made after that.
     */
    private Timer timer;

    /**
     * All are built once by makeCommands, which startApp calls before any form can open.
     * showCommand and closeCommand are rebuilt whenever their list is built, because their labels
     * depend on state. Handlers compare against the current instance, and that is the one on the
     * screen just built.
     */
    private Command okCommand, backCommand, saveCommand, addCommand, navCommand, deleteCommand,
            deleteAllCommand, showCommand, loadCommand, closeCommand, startTrackCommand,
            saveTrackCommand, useTrackCommand, browseCommand, nextCommand, sendCommand,
            clearCommand, clearCacheCommand, yesCommand, noCommand;

    /**
     * A null field means the screen is not built. commandAction matches incoming screens against
     * these by identity. gotoForm is kept and refilled each time it opens; the others are rebuilt
     * each time they open.
     */
    private Form gotoForm, markNameForm, loadForm, settingsForm, mapFileForm, screenForm, smsForm, smsTextForm, logForm;
    /**
     * Each list is rebuilt from current data whenever it is opened. The selected index therefore
     * lines up with the map's overlay or entry index at that moment.
     */
    private List marksList, navigateList, entriesList, moreList;
    private Alert saveAlert;
    /**
     * Read by the action methods when their form's command arrives. They are only meaningful while
     * the form that appended them is the one on show.
     */
    private TextField latField, lonField, markNameField, addressField, mapFileField, mmsField, fileField, phoneField, smsTextField;
    /**
     * Each group's item order must match the index or flag order that applySettings,
     * settingsAction or the screenshot branch reads back.
     */
    private ChoiceGroup loadFrom, languageChoice, fontSizeChoice, fontStyleChoice, coordChoice, generalChoice, trackOptChoice,
            trackPeriodChoice, trackDistChoice, trackPointsChoice, trackChoice, proximityChoice, mapsChoice, soundsChoice,
            poolChoice, debugChoice, picSizeChoice, actionChoice;
    private TextField serverField, userField, passwordField;
    /**
     * One slot per 13 pixel cell of the icon strip, filled on first use by icon(). A slot stays
     * null after a failed load, and the load is tried again on the next call.
     */
    private final Image[] icons = new Image[4];

    /**
     * Entry type of the navigation list on show: 1 routes, 2 waypoints, 3 tracks.
     */
    private byte entryType = 1;

    /**
     * The in-memory image pool sizes offered in the cache settings.
     */
    private static final int[] POOL_SIZES = {0, 1, 2, 4, 8};

    static {
        // Registers the class with MultiME when it is loaded; staticClinitSuperClone makes the
        // same call.
        MultiME.classLoaded("app.MapMidlet");
    }

    public void startApp() {
        // A second start after the map exists only brings it back to the front. All setup below
        // runs a single time.
        if (map != null) {
            display.setCurrent(map);
            return;
        }
        mm = this;
        display = FakeDisplay.getDisplay(this);
        map = new MapCanvas();
        // The map handles its own commands. Forms opened from them set this MIDlet as their
        // listener through listen.
        map.setCommandListener(map);
        // Aligns the key indexes with the stored map type before the map is first painted.
        selectMapType();
        display.setCurrent(map);
        // Must run before any form method, because listen adds these command fields to every
        // screen.
        makeCommands();
        // a device remembered at exit is looked for again, and the radar that was on comes back
        if (Config.gpsDeviceName.length() > 0) {
            map.startGpsTracking();
        }
        if (Config.netRadarWasOn) {
            map.enableNetRadar();
        }
    }

    public void pauseApp() {
    }

    /**
     * Cancelling stops the padlock task's timer thread. clearForms then drops the screen
     * references.
     */
    public void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        clearForms();
    }

    /*
     * SOUNDS
     */

    private static void play(byte sound, boolean satellite) {
        // soundEnabled is the master switch, and satellite sounds also need satelliteSound. For
        // example, with sound on and satelliteSound off, playSatLostSound stays silent while
        // playNextWptSound still plays.
        if (Config.soundEnabled && (!satellite || Config.satelliteSound)) {
            new SoundPlayer(sound);
        }
    }

    public static void playNextWptSound() {
        play(SoundPlayer.NEXT_WAYPOINT, false);
    }

    public static void playGPSFoundSound() {
        play(SoundPlayer.GPS_CONNECTED, false);
    }

    public static void playSatLostSound() {
        play(SoundPlayer.SATELLITE_LOST, true);
    }

    public static void playSatFoundSound() {
        play(SoundPlayer.SATELLITE_FOUND, true);
    }

    public static void playConnLostSound() {
        // Unlike the other sounds, this tone makes no Config check before calling playTone.
        SoundPlayer.playTone((byte) 2);
    }

    /**
     * Shows the padlock hint now and hides it again after two seconds.
     */
    public void setKeyLockTimer() {
        // One Timer serves every call. Each call adds another PaintLockTask that runs at once and
        // then every 2000 ms, until the task stops itself or destroyApp cancels the timer.
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new PaintLockTask(), 0L, 2000L);
    }

    public void clearForms() {
        // Dropping these references lets the screens be collected, and makes commandAction no
        // longer match them. Text fields, choice groups, commands and icons are kept, and
        // getGotoForm builds a new form on its next call.
        gotoForm = markNameForm = loadForm = settingsForm = mapFileForm = screenForm = smsForm = smsTextForm = logForm = null;
        marksList = navigateList = entriesList = moreList = null;
        saveAlert = null;
    }

    /*
     * SHARED PIECES
     */

    private Command command(String key, int type, int priority) {
        // The label is localized when the command is made. Commands from makeCommands keep the
        // language in force at start, while rebuilt ones take the current language.
        return new Command(Localizer.getString(key), type, priority);
    }

    /**
     * Within a type, a lower priority places the command earlier in the menu. next, send and yes
     * share the OK type with ok, but each sits on a different screen.
     */
    private void makeCommands() {
        okCommand = command("ok", Command.OK, 1);
        backCommand = command("back", Command.BACK, 9);
        saveCommand = command("save", Command.SCREEN, 1);
        addCommand = command("addmark", Command.SCREEN, 2);
        navCommand = command("nav2", Command.SCREEN, 3);
        deleteCommand = command("delete", Command.SCREEN, 4);
        deleteAllCommand = command("deleteall", Command.SCREEN, 5);
        showCommand = command("show", Command.SCREEN, 6);
        loadCommand = command("load", Command.SCREEN, 2);
        closeCommand = command("close", Command.SCREEN, 3);
        startTrackCommand = command("starttr", Command.SCREEN, 2);
        saveTrackCommand = command("savetrack", Command.SCREEN, 3);
        useTrackCommand = command("navigation", Command.SCREEN, 4);
        browseCommand = command("browse", Command.SCREEN, 3);
        nextCommand = command("next", Command.OK, 1);
        sendCommand = command("send", Command.OK, 1);
        clearCommand = command("clear", Command.SCREEN, 2);
        clearCacheCommand = command("clearcache", Command.SCREEN, 2);
        yesCommand = command("yes", Command.OK, 1);
        noCommand = command("no", Command.CANCEL, 2);
    }

    /**
     * Returns the same screen so a call can be passed straight to setCurrent. back2RoutesForm
     * calls it twice on one list to add two sets of commands; the second call sets the same
     * listener again.
     */
    private Displayable listen(Displayable d, Command[] commands) {
        for (int i = 0; i < commands.length; i++) {
            d.addCommand(commands[i]);
        }
        d.setCommandListener(this);
        return d;
    }

    private void alert(String titleKey, String text, AlertType type, Displayable next) {
        Alert a = new Alert(Localizer.getString(titleKey), text, null, type);
        // After two seconds the display moves on to the next screen passed to showLater.
        a.setTimeout(2000);
        showLater(a, next);
    }

    /**
     * Shows the alert once the current event is over: a command picked from the host's menu list
     * first returns to its screen, and a task's own setCurrent(map), either would otherwise cover
     * the alert. The next screen is shown first, for the host: MicroEmulator's setCurrent(alert,
     * next) hides no screen, so a form's text field would keep the keys.
     */
    public static void showLater(final Alert a, final Displayable next) {
        display.setCurrent(next);
        // callSerially queues the Runnable until the current event handler returns. Only then is
        // the alert put over next.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(a, next);
            }
        });
    }

    /**
     * Any index outside the items, such as the -1 used for multiple-choice groups, leaves the
     * default selection. For example, coordChoice receives coordinateFormat - 1, so format 2
     * selects item 1.
     */
    private static ChoiceGroup choice(String key, int type, String[] items, int selected) {
        ChoiceGroup c = new ChoiceGroup(Localizer.getString(key), type, items, null);
        if (selected >= 0 && selected < items.length) {
            c.setSelectedIndex(selected, true);
        }
        return c;
    }

    /**
     * Localizes each key in place, so item order follows the key order that the handlers index
     * into.
     */
    private static String[] strings(String[] keys) {
        String[] s = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            s[i] = Localizer.getString(keys[i]);
        }
        return s;
    }

    /**
     * values must have one entry per item; the MIDP setSelectedFlags rejects a shorter array with
     * IllegalArgumentException.
     */
    private static ChoiceGroup flags(String key, String[] itemKeys, boolean[] values) {
        ChoiceGroup c = choice(key, Choice.MULTIPLE, strings(itemKeys), -1);
        c.setSelectedFlags(values);
        return c;
    }

    /*
     * GOTO
     */

    public Displayable getGotoForm() {
        // The form is built only when missing. Its fields are refilled on every call with the
        // current map centre, written in the configured coordinate format.
        if (gotoForm == null) {
            gotoForm = new Form(Localizer.getString("goto"));
            latField = new TextField(Localizer.getString("latitude"), "", 20, TextField.ANY);
            lonField = new TextField(Localizer.getString("longitude"), "", 20, TextField.ANY);
            gotoForm.append(latField);
            gotoForm.append(lonField);
            listen(gotoForm, new Command[]{okCommand, backCommand});
        }
        latField.setString(TileMath.formatCoordinate(MapCanvas.latitude, (byte) 1, Config.coordinateFormat));
        lonField.setString(TileMath.formatCoordinate(MapCanvas.longitude, (byte) 2, Config.coordinateFormat));
        // Keeps items 0 and 1, the two text fields, and removes the example and help added last
        // time so they do not pile up.
        while (gotoForm.size() > 2) {
            gotoForm.delete(2);
        }
        // Echoes the freshly filled fields, so the example is the current centre written in the
        // format the parser accepts.
        gotoForm.append(new StringItem(Localizer.getString("example"), latField.getString() + " " + lonField.getString()));
        gotoForm.append(Localizer.getString("followf"));
        return gotoForm;
    }

    /**
     * Reads a coordinate in any format that TileMath.formatCoordinate writes: an optional
     * hemisphere letter or sign, then degrees, minutes and seconds, each part optional after the
     * degrees. Returns NaN when the text is not a coordinate or lies outside the range (90 for a
     * latitude, 180 for a longitude).
     */
    public static double parseCoordinate(String text, boolean latitude) {
        // Upper-casing lets the hemisphere letters be typed in either case. An empty or blank text
        // is rejected at once.
        String s = text.trim().toUpperCase();
        if (s.length() == 0) {
            return Double.NaN;
        }
        double sign = 1.0;
        char c = s.charAt(0);
        // Only S, W or a minus sign makes the value negative; N, E, + or a bare number keep it
        // positive. For example, "S10.5" gives -10.5.
        if (c == 'S' || c == 'W' || c == '-') {
            sign = -1.0;
        }
        // A letter for the other axis is refused, so "E12" read as a latitude returns NaN.
        if ((latitude && (c == 'E' || c == 'W')) || (!latitude && (c == 'N' || c == 'S'))) {
            return Double.NaN;
        }
        double value = 0.0;
        double unit = 1.0;
        int parts = 0;
        // Skips the leading letter or sign so that the loop starts on the degrees. A text made of
        // only that letter ends with zero parts, and so returns NaN.
        int i = (c == 'N' || c == 'S' || c == 'E' || c == 'W' || c == '-' || c == '+') ? 1 : 0;
        while (i < s.length()) {
            int start = i;
            // A run of digits and dots forms one number. "1.2.3" is such a run, but parseDouble
            // rejects it and the catch below returns NaN.
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            if (i > start) {
                // Degrees, minutes and seconds allow three numbers, so a fourth, as in "1 2 3 4",
                // fails.
                if (parts == 3) {
                    return Double.NaN;
                }
                try {
                    value += Double.parseDouble(s.substring(start, i)) / unit;
                } catch (NumberFormatException e) {
                    return Double.NaN;
                }
                // Each later part counts 60 times less than the one before. Tracing "N 48°30'":
                // 48/1 gives 48, then 30/60 adds 0.5, for 48.5.
                unit *= 60.0;
                parts++;
            } else if (" \u00b0'\"".indexOf(s.charAt(i)) < 0) {
                return Double.NaN;
            } else {
                i++;
            }
        }
        // The limit is checked on the magnitude before the sign is applied, so -90 and 90 both
        // pass as latitudes while 90.5 fails.
        if (parts == 0 || value > (latitude ? 90.0 : 180.0)) {
            return Double.NaN;
        }
        return sign * value;
    }

    /*
     * MARKS
     */

    /**
     * Lists the saved marks; with newMark set it asks for the name of a new mark at the map
     * centre at once.
     */
    public void showSaveMarkForm(boolean newMark) {
        // A new name form is built on each call. Its ok command, handled in commandAction, adds a
        // mark at the centre and returns to the rebuilt list.
        if (newMark) {
            markNameForm = new Form(Localizer.getString("addmark"));
            markNameField = new TextField(Localizer.getString("spmarkname"), "", 30, TextField.ANY);
            markNameForm.append(markNameField);
            display.setCurrent(listen(markNameForm, new Command[]{okCommand, backCommand}));
            return;
        }
        // The list is rebuilt from the map's overlays, so list index i is overlay i when
        // marksAction reads it.
        marksList = new List(Localizer.getString("marks"), Choice.IMPLICIT);
        for (int i = 0; i < map.overlayCount(); i++) {
            marksList.append(map.getOverlay(i).label, null);
        }
        // The label shows the action the command will take: hide while waypoints are shown, and
        // show while they are hidden.
        showCommand = command(Config.showWaypoints ? "hide" : "show", Command.SCREEN, 6);
        display.setCurrent(listen(marksList, new Command[]{addCommand, navCommand, deleteCommand, deleteAllCommand, showCommand, backCommand}));
    }

    private void marksAction(Command c) {
        // The index is read before the branches, but only the mark branches use it. add, delete
        // all and show work with no selection at all.
        int i = marksList.getSelectedIndex();
        if (c == addCommand) {
            showSaveMarkForm(true);
        } else if (c == deleteAllCommand) {
            map.clearMarks();
            showSaveMarkForm(false);
        } else if (c == showCommand) {
            Config.showWaypoints = !Config.showWaypoints;
            // Marks the settings dirty so the new visibility is saved along with the other
            // settings.
            Config.settingsChanged = true;
            display.setCurrent(map);
        } else if (i >= 0) {
            Waypoint2 mark = map.getOverlay(i);
            if (c == deleteCommand) {
                map.removeMark(mark);
                // Rebuilds the list so its indexes match the remaining overlays. The return keeps
                // the list on show instead of the map.
                showSaveMarkForm(false);
                return;
            }
            if (c == navCommand) {
                map.showMarker(mark);
            } else {
                // Reached by the implicit select. Following the position is switched off first, as
                // the go-to handler does, and then the map is centred on the mark at its own zoom.
                map.followPosition = false;
                map.setCenterZoom(mark.latitude, mark.longitude, mark.zoom);
            }
            display.setCurrent(map);
        }
    }

    /*
     * NAVIGATION: ROUTES, WAYPOINTS, TRACKS
     */

    public void showNavigateForm() {
        // The item order gives entry types 1, 2 and 3, because commandAction sets entryType to the
        // selected index plus one.
        navigateList = new List(Localizer.getString("navigation"), Choice.IMPLICIT, strings(new String[]{"routes", "waypoints", "tracks"}), null);
        display.setCurrent(listen(navigateList, new Command[]{backCommand}));
    }

    /**
     * Shows the stored entries of the current type again. After a load it first tells how the
     * load went: the loader's records, or the not-found or connection error.
     */
    public void back2RoutesForm(boolean loaded) {
        // Reloads the map's entries of this type first. The list index then matches the index
        // passed to deleteEntry and openEntry.
        map.loadEntries(entryType);
        entriesList = new List(Localizer.getString(entryType == 1 ? "routes" : entryType == 2 ? "waypoints" : "tracks"), Choice.IMPLICIT);
        for (int i = 0; i < map.getEntryCount(); i++) {
            entriesList.append(map.getEntryName(i), null);
        }
        // Tracks get commands to start, save and use a track. Routes and waypoints get load
        // instead, so showLoadForm can only be reached with type 1 or 2.
        if (entryType == 3) {
            listen(entriesList, new Command[]{startTrackCommand, saveTrackCommand, useTrackCommand});
            // Rebuilt with a label for the type; entriesAction compares against this new instance.
            closeCommand = command("closetr", Command.SCREEN, 3);
        } else {
            listen(entriesList, new Command[]{loadCommand});
            closeCommand = command(entryType == 1 ? "closeroute" : "closewp", Command.SCREEN, 3);
        }
        listen(entriesList, new Command[]{closeCommand, deleteCommand, deleteAllCommand, backCommand});
        RouteLoader loader = map.routeLoader;
        // After a load, zero routes counts as a failure, and the message depends on the loader's
        // class. A FileLoader reports file not found, any other loader a connection error. Three
        // routes give "opened: 3" as information. The list follows the alert in each case.
        if (loaded && loader != null) {
            boolean none = loader.routes.size() == 0;
            alert(none ? "error" : "loaded", none ? Localizer.getString(loader instanceof FileLoader ? "filenotfnd" : "errorcon")
                    : Localizer.getString("opened") + ": " + loader.routes.size(), none ? AlertType.ERROR : AlertType.INFO, entriesList);
        } else {
            display.setCurrent(entriesList);
        }
    }

    private void entriesAction(Command c) {
        int i = entriesList.getSelectedIndex();
        if (c == loadCommand) {
            showLoadForm();
        } else if (c == deleteAllCommand) {
            map.deleteEntries(entryType);
            back2RoutesForm(false);
        } else if (c == closeCommand) {
            if (entryType == 3) {
                // Tracks are closed through the map, while routes and waypoints are closed by
                // clearing the route layer.
                map.closeTrack();
            } else {
                map.setRouteLayer(null);
            }
            display.setCurrent(map);
        } else if (c == startTrackCommand) {
            // The new track is stored at once, so it already appears in the list that is rebuilt
            // next.
            map.trackLayer = new Route(map, (byte) 3);
            map.settings.saveMapEntry(map.trackLayer);
            back2RoutesForm(false);
        } else if (c == saveTrackCommand || c == useTrackCommand) {
            // Saving and using both need an active track; without one, an error is shown over the
            // list.
            if (map.trackLayer == null) {
                alert("error", Localizer.getString("tracknosel"), AlertType.ERROR, entriesList);
            } else if (c == saveTrackCommand) {
                map.settings.saveMapEntry(map.trackLayer);
                back2RoutesForm(false);
            } else {
                map.useTrackAsRoute();
                display.setCurrent(map);
            }
        } else if (i >= 0) {
            // The implicit select also lands here, so any command other than delete opens the
            // entry.
            if (c == deleteCommand) {
                map.deleteEntry(i, entryType);
                back2RoutesForm(false);
            } else {
                map.openEntry(i, entryType);
                display.setCurrent(map);
            }
        }
    }

    private void showLoadForm() {
        // Only route or waypoint titles are needed, since tracks are never offered a load command.
        loadForm = new Form(Localizer.getString(entryType == 1 ? "loadroute" : "loadwp"));
        // Starts from the last internet address. loadAction stores only web addresses, so a file
        // path is never offered again.
        addressField = new TextField(Localizer.getString("urlfile"), Config.routeAddress, 200, TextField.ANY);
        // Index 0 means internet and index 1 means file, which is how loadAction reads it.
        loadFrom = choice("howload", Choice.EXCLUSIVE, strings(new String[]{"internet", "file"}), 0);
        loadForm.append(addressField);
        loadForm.append(loadFrom);
        String help = Localizer.getString("filehelp");
        // On a phone without the JSR-75 file API, this call can fail even at class loading.
        // Catching Throwable covers that case, and the help then says there is no file access.
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                help += roots.nextElement() + "\n";
            }
        } catch (Throwable e) {
            help += Localizer.getString("nofileaccess");
        }
        loadForm.append(help);
        display.setCurrent(listen(loadForm, new Command[]{loadCommand, browseCommand, backCommand}));
    }

    private void loadAction(Command c) {
        if (c == browseCommand) {
            // Browsing implies a file source, so the choice is switched before the browser opens.
            // The browser is given this form and field to return to.
            loadFrom.setSelectedIndex(1, true);
            display.setCurrent(new FileBrowser(this, loadForm, addressField, (byte) 1));
        } else if (c == loadCommand) {
            String address = addressField.getString();
            // the map first: a loader done at once shows its report and the list after it
            display.setCurrent(map);
            // Only an internet address is remembered in Config and marked for saving.
            if (loadFrom.getSelectedIndex() == 0) {
                Config.routeAddress = address;
                Config.settingsChanged = true;
                new HttpLoader(map, address, entryType);
            } else {
                new FileLoader(map, address, entryType);
            }
        } else {
            // Any other command, which is back here, returns to the entry list without a load
            // report.
            back2RoutesForm(false);
        }
    }

    /*
     * SETTINGS
     */

    public void showSettingForm() {
        // Taken before any edit, so that answering no to the save question can restore these
        // values.
        Config.backup();
        settingsForm = new Form(Localizer.getString("options"));
        String[] formats = new String[3];
        // Shows the current latitude in each of formats 1 to 3, so the user picks a format by
        // sight. Item i stands for format i + 1.
        for (int i = 0; i < 3; i++) {
            formats[i] = TileMath.formatCoordinate(MapCanvas.latitude, (byte) 1, (byte) (i + 1));
        }
        languageChoice = choice("language", Choice.EXCLUSIVE, Localizer.languages, MapStore.getLanguageIndex());
        fontSizeChoice = choice("fontsize", Choice.EXCLUSIVE, strings(new String[]{"large", "normal", "small"}), MapStore.getFontSize());
        fontStyleChoice = choice("fontstyle", Choice.EXCLUSIVE, strings(new String[]{"normal", "bold"}), MapStore.getFontStyle());
        coordChoice = choice("coordtype", Choice.EXCLUSIVE, formats, Config.coordinateFormat - 1);
        // The flag order here must match f[0] to f[4] in applySettings.
        generalChoice = flags("general", new String[]{"fullscreen", "safemode", "preview", "parallelload", "showcoord"},
                new boolean[]{MapStore.isFullScreen(), MapStore.isSafeMode(), MapStore.isScaledPreview(), MapStore.isParallelLoad(), Config.showCoordinates});
        // trackMode is a bit set: 1 means by time and 2 means by distance. A mode of 3 ticks both,
        // and applySettings rebuilds the sum the same way.
        trackOptChoice = flags("trackopt", new String[]{"usetrtime", "usetrdist", "usetrturn"},
                new boolean[]{(Config.trackMode & 1) == 1, (Config.trackMode & 2) == 2, Config.trackOnCourseChange});
        String s = " " + Localizer.getString("sec");
        String m = " " + Localizer.getString("m");
        String km = " " + Localizer.getString("km");
        trackPeriodChoice = choice("trackperiod", Choice.EXCLUSIVE, new String[]{"1" + s, "5" + s, "30" + s,
                "1 " + Localizer.getString("min"), "5 " + Localizer.getString("min")}, Config.getUpdateIntervalIndex());
        trackDistChoice = choice("trackdist", Choice.EXCLUSIVE, new String[]{"10" + m, "30" + m, "60" + m, "100" + m, "500" + m,
                "1" + km, "5" + km}, Config.getTrackStepIndex());
        // A mode of 1 selects last100 (index 0); any other mode selects all (index 1).
        trackPointsChoice = choice("trackpc", Choice.EXCLUSIVE, strings(new String[]{"last100", "all"}), Config.trackPointsMode == 1 ? 0 : 1);
        trackChoice = flags("track", new String[]{"trackautostart", "limitrot", "connhold", "autoselectwpt"},
                new boolean[]{Config.autoStartTrack, Config.limitRotation, Config.autoReconnect, Config.autoSelectWaypoint});
        proximityChoice = choice("wayptsprox", Choice.EXCLUSIVE, new String[]{"10" + m, "50" + m, "100" + m, "500" + m, "1" + km},
                Config.getProximityIndex());
        // map.checkLayerFlags fills seven flags. The labels below and the all-false check in
        // settingsAction depend on that same order.
        boolean[] maps = new boolean[7];
        map.checkLayerFlags(maps);
        String g = "Google ", v = "VE ", y = "Yahoo ", surface = Localizer.getString("surface"), mapName = Localizer.getString("map");
        mapsChoice = choice("mapstorotate", Choice.MULTIPLE, new String[]{g + surface, g + mapName, v + surface, v + mapName,
                mapName, y + surface, y + mapName}, -1);
        mapsChoice.setSelectedFlags(maps);
        soundsChoice = flags("sounds", new String[]{"sndon", "sndsat", "wayptsprox"},
                new boolean[]{Config.soundEnabled, Config.satelliteSound, Config.proximitySound});
        // Looks up the stored pool size among POOL_SIZES; a stored 4 selects index 3. A size not
        // in the table leaves index 0, which is zero tiles.
        int pool = 0;
        for (int i = 0; i < POOL_SIZES.length; i++) {
            if (POOL_SIZES[i] == MapStore.getImagePoolSize()) {
                pool = i;
            }
        }
        String[] pools = new String[POOL_SIZES.length];
        for (int i = 0; i < pools.length; i++) {
            pools[i] = POOL_SIZES[i] + " " + Localizer.getString("tiles");
        }
        poolChoice = choice("imagebuf", Choice.EXCLUSIVE, pools, pool);
        debugChoice = flags("debugopt", new String[]{"debug", "mapcorrect"}, new boolean[]{Config.debugLog, Config.calibrationMode});
        serverField = new TextField("NetRadar", MapStore.getLoginServer(), 100, TextField.URL);
        userField = new TextField(Localizer.getString("users"), MapStore.getLoginName(), 30, TextField.ANY);
        passwordField = new TextField("", Config.loginPassword, 30, TextField.PASSWORD);

        settingsForm.append(new StringItem(Localizer.getString("general"), null));
        settingsForm.append(languageChoice);
        settingsForm.append(fontSizeChoice);
        settingsForm.append(fontStyleChoice);
        settingsForm.append(generalChoice);
        settingsForm.append(coordChoice);
        settingsForm.append(new StringItem(Localizer.getString("track"), null));
        settingsForm.append(trackOptChoice);
        settingsForm.append(trackPeriodChoice);
        settingsForm.append(trackDistChoice);
        settingsForm.append(trackPointsChoice);
        settingsForm.append(trackChoice);
        settingsForm.append(proximityChoice);
        settingsForm.append(new StringItem(Localizer.getString("maps"), null));
        settingsForm.append(mapsChoice);
        settingsForm.append(soundsChoice);
        settingsForm.append(serverField);
        settingsForm.append(userField);
        settingsForm.append(passwordField);
        settingsForm.append(new StringItem(Localizer.getString("cache"), null));
        settingsForm.append(poolChoice);
        // Byte counts shown in whole kilobytes by integer division, so 1500 bytes shows as 1kb.
        settingsForm.append(new StringItem(Localizer.getString("imagecachesize"), String.valueOf(MapStore.getPictureStoreSize() / 1024) + "kb"));
        settingsForm.append(new StringItem(Localizer.getString("imagecachefree"), String.valueOf(MapStore.getFreeRecordSpace() / 1024) + "kb"));
        settingsForm.append(new StringItem(Localizer.getString("debug"), null));
        settingsForm.append(debugChoice);
        display.setCurrent(listen(settingsForm, new Command[]{saveCommand, clearCacheCommand, backCommand}));
    }

    /**
     * Writes the form into Config and tells whether any value changed.
     */
    private boolean applySettings(boolean[] maps) {
        // Clears the flag so that only changes made during this call are counted. The earlier
        // value is ORed back at the end, so a pending change is not lost. For example, if the flag
        // was true and nothing changed here, the method returns false and the flag stays true.
        boolean before = Config.settingsChanged;
        Config.settingsChanged = false;
        MapStore.setLanguageIndex((byte) languageChoice.getSelectedIndex());
        MapStore.setFontSize((byte) fontSizeChoice.getSelectedIndex());
        MapStore.setFontStyle((byte) fontStyleChoice.getSelectedIndex());
        MapStore.setCoordinateFormat((byte) coordChoice.getSelectedIndex());
        // One array of five, the size of the largest group, is reused for each flag group read
        // below.
        boolean[] f = new boolean[5];
        generalChoice.getSelectedFlags(f);
        MapStore.setFullScreen(f[0]);
        MapStore.setSafeMode(f[1]);
        MapStore.setScaledPreview(f[2]);
        MapStore.setParallelLoad(f[3]);
        // Each of these two values raises the flag only when the new value differs from the old
        // one.
        Config.settingsChanged |= Config.showCoordinates != f[4];
        Config.showCoordinates = f[4];
        trackOptChoice.getSelectedFlags(f);
        // Rebuilds the bit set: time gives 1 and distance gives 2, so both ticked give 3.
        MapStore.setTrackMode((byte) ((f[0] ? 1 : 0) + (f[1] ? 2 : 0)));
        MapStore.setTrackOnCourseChange(f[2]);
        Config.setUpdateIntervalIndex(trackPeriodChoice.getSelectedIndex());
        Config.setTrackStepIndex(trackDistChoice.getSelectedIndex());
        // "all" stands for every value but 1, the default -1 too, so only a new choice is stored
        if (trackPointsChoice.getSelectedIndex() != (Config.trackPointsMode == 1 ? 0 : 1)) {
            MapStore.setTrackPointsIndex((byte) trackPointsChoice.getSelectedIndex());
        }
        trackChoice.getSelectedFlags(f);
        MapStore.setTrackAutoStart(f[0]);
        MapStore.setLimitRotation(f[1]);
        Config.settingsChanged |= Config.autoReconnect != f[2];
        Config.autoReconnect = f[2];
        MapStore.setAutoSelectWaypoint(f[3]);
        Config.setProximityIndex(proximityChoice.getSelectedIndex());
        MapStore.setMapsToRotate(maps);
        soundsChoice.getSelectedFlags(f);
        MapStore.setSoundOn(f[0]);
        MapStore.setSatelliteSound(f[1]);
        MapStore.setProximitySound(f[2]);
        MapStore.setLoginServer(serverField.getString());
        MapStore.setLoginName(userField.getString());
        MapStore.setLoginPassword(passwordField.getString());
        // Turns the selected index back into a tile count through the same table that built the
        // items.
        MapStore.setImagePoolSize(POOL_SIZES[poolChoice.getSelectedIndex()]);
        debugChoice.getSelectedFlags(f);
        MapStore.setDebugLogging(f[0]);
        MapStore.setMapCorrectMode(f[1]);
        boolean changed = Config.settingsChanged;
        Config.settingsChanged |= before;
        return changed;
    }

    /**
     * Puts the settings that act at once onto the running map: language, full screen and the
     * maps in use.
     */
    private void settingsTakeEffect() {
        // Applies the stored language, the screen mode and the chosen maps. It then re-points the
        // key indexes into the new map table and clears the tile cache.
        Localizer.setLanguage(Localizer.languages[MapStore.getLanguageIndex()]);
        map.setFullScreenMode(MapStore.isFullScreen());
        map.buildLayerTable(Config.mapsToRotate);
        selectMapType();
        map.clearTileCache();
    }

    /**
     * Points keys 0 and # at the map type and layer on show, so they go on from there; a map type
     * that is no longer in the table gives way to the first one.
     */
    private static void selectMapType() {
        // Starts at 0 and takes the index where the current type is found. If the type is gone
        // from the table, index 0 stays, and its type replaces the current one. The layer index is
        // found the same way within that type's layer order.
        map.mapTypeIndex = 0;
        for (int i = 0; i < map.mapTypes.length; i++) {
            if (map.mapTypes[i] == map.mapType) {
                map.mapTypeIndex = i;
            }
        }
        map.mapType = map.mapTypes[map.mapTypeIndex];
        byte[] layers = map.layerOrder[map.mapTypeIndex];
        map.layerIndex = 0;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == map.layerMode) {
                map.layerIndex = i;
            }
        }
        map.layerMode = layers[map.layerIndex];
    }

    private void settingsAction(Command c) {
        // Clearing the cache acts at once and leaves the form open, without applying any of the
        // form's values.
        if (c == clearCacheCommand) {
            MapStore.clearInetPictures();
            map.clearTileCache();
            alert("clearcache", Localizer.getString("deleted"), AlertType.INFO, settingsForm);
            return;
        }
        // at least one map must stay chosen
        boolean[] maps = new boolean[7];
        mapsChoice.getSelectedFlags(maps);
        // With no map ticked, nothing is applied and the form stays on show behind the error.
        if (!maps[0] && !maps[1] && !maps[2] && !maps[3] && !maps[4] && !maps[5] && !maps[6]) {
            alert("error", Localizer.getString("mapstorotate"), AlertType.ERROR, settingsForm);
            return;
        }
        // The form is applied before the choice, so both save and back leave the new values in
        // Config. Back with changes asks whether to keep them; back with no changes returns to the
        // map.
        boolean changed = applySettings(maps);
        if (c == saveCommand) {
            saveSettings();
        } else if (changed) {
            saveAlert = new Alert(Localizer.getString("changed"), Localizer.getString("savech?"), null, AlertType.CONFIRMATION);
            // With no timeout, the alert stays until yes or no is chosen. commandAction handles
            // the answer through its saveAlert branch.
            saveAlert.setTimeout(Alert.FOREVER);
            display.setCurrent(listen(saveAlert, new Command[]{yesCommand, noCommand}));
        } else {
            display.setCurrent(map);
        }
    }

    private void saveSettings() {
        // Applies the settings that act at once and then saves. The alert tells the user that the
        // other settings need a restart.
        settingsTakeEffect();
        MapStore.saveMapSettings();
        alert("attention", Localizer.getString("chrestart"), AlertType.INFO, map);
    }

    /*
     * MORE
     */

    public void showMoreForm() {
        // The item order is the index order that moreAction tests. Item 3 reads waitsms or stopsms
        // depending on whether an SMS waiter is running.
        moreList = new List(Localizer.getString("more"), Choice.IMPLICIT, strings(new String[]{"loadmap", "clearmap", "takescreen",
                map.smsWaiter == null ? "waitsms" : "stopsms", "getgeocache", "help", "about", "log"}), null);
        display.setCurrent(listen(moreList, new Command[]{backCommand}));
    }

    private void moreAction(int item) {
        if (item == 0) {
            mapFileForm = new Form(Localizer.getString("loadmap"));
            mapFileField = new TextField(Localizer.getString("entermn"), Config.mapFile, 200, TextField.ANY);
            mapFileForm.append(mapFileField);
            display.setCurrent(listen(mapFileForm, new Command[]{loadCommand, browseCommand, backCommand}));
        } else if (item == 1) {
            // Removes the stored tile pictures and then clears the in-memory tile cache, so tiles
            // already drawn are dropped too.
            MapStore.clearMyPictures();
            map.clearTileCache();
            alert("clearmap", Localizer.getString("deleted"), AlertType.INFO, map);
        } else if (item == 2) {
            showScreenshotForm();
        } else if (item == 3) {
            if (map.smsWaiter == null) {
                map.startSms();
            } else {
                map.stopSms();
            }
            display.setCurrent(map);
        } else if (item == 4) {
            // The fetcher is given the more list, which it can return to.
            new RouteFetcher(moreList);
        } else if (item == 5) {
            Form help = new Form(Localizer.getString("help"));
            help.append(Localizer.getString("helplabel") + Localizer.getString("help_info"));
            display.setCurrent(listen(help, new Command[]{backCommand}));
        } else if (item == 6) {
            Form about = new Form(Localizer.getString("about"));
            about.append(Localizer.getString("about_info"));
            // The MIDlet-Version property may be missing, in which case no version line is added.
            String version = getAppProperty("MIDlet-Version");
            if (version != null) {
                about.append(version + "\n");
            }
            StringItem last = new StringItem(Localizer.getString("lastver"), "...");
            about.append(last);
            // The checker runs on its own thread with the item that starts as "...", so the about
            // form is shown without waiting for it.
            new Thread(new VersionChecker(last)).start();
            display.setCurrent(listen(about, new Command[]{backCommand}));
        } else if (item == 7) {
            // Any command on this form other than back clears the log; see the logForm branch of
            // commandAction.
            logForm = new Form(Localizer.getString("log"));
            logForm.append(Logger2.getLog());
            display.setCurrent(listen(logForm, new Command[]{clearCommand, backCommand}));
        }
    }

    private void showScreenshotForm() {
        screenForm = new Form(Localizer.getString("takescreen"));
        // The default is the real screen size, item 3. The send handler passes the index plus one,
        // so the sizes arrive as 1 to 4.
        picSizeChoice = choice("picsize", Choice.EXCLUSIVE, new String[]{"120x120", "128x160", "176x220", Localizer.getString("realsize")}, 3);
        // The default is saving to a file (index 1). The send handler turns the choice into mode 1
        // for MMS or 2 for a file.
        actionChoice = choice("action", Choice.EXCLUSIVE, strings(new String[]{"sendaddrmms", "sendaddrfile"}), 1);
        mmsField = new TextField(Localizer.getString("sendaddrmms"), Config.phoneNumber, 60, TextField.ANY);
        // Suggests map.bmp in the export directory.
        fileField = new TextField(Localizer.getString("sendaddrfile"), MapStore.getExportDirectory() + "map.bmp", 200, TextField.ANY);
        screenForm.append(picSizeChoice);
        screenForm.append(actionChoice);
        screenForm.append(mmsField);
        screenForm.append(fileField);
        display.setCurrent(listen(screenForm, new Command[]{sendCommand, backCommand}));
    }

    /*
     * SMS
     */

    public void showSMSSendForm() {
        // The first of two steps: the phone number comes first, then the text form opens on next.
        smsForm = new Form(Localizer.getString("sendcsms"));
        phoneField = new TextField(Localizer.getString("telnum"), Config.phoneNumber, 30, TextField.PHONENUMBER);
        smsForm.append(Localizer.getString("plinptelnum"));
        smsForm.append(phoneField);
        display.setCurrent(listen(smsForm, new Command[]{nextCommand, backCommand}));
    }

    private void smsAction(Displayable d, Command c) {
        if (c == backCommand) {
            // Back from the text form returns to the number form; back from the number form
            // returns to the map.
            display.setCurrent(d == smsTextForm ? (Displayable) smsForm : map);
        } else if (d == smsForm) {
            // A blank number keeps the user on the number form with an error.
            if (phoneField.getString().trim().length() == 0) {
                alert("error", Localizer.getString("plinptelnum"), AlertType.ERROR, smsForm);
                return;
            }
            smsTextForm = new Form(Localizer.getString("sendcsms"));
            smsTextField = new TextField(Localizer.getString("entershtext"), Config.messageText, 100, TextField.ANY);
            smsTextForm.append(smsTextField);
            display.setCurrent(listen(smsTextForm, new Command[]{sendCommand, backCommand}));
        } else if (map.trackLayer == null) {
            alert("error", Localizer.getString("tracknosel"), AlertType.ERROR, smsTextForm);
        } else {
            // The trimmed number and the text are stored and marked for saving before the message
            // is sent.
            Config.phoneNumber = phoneField.getString().trim();
            Config.messageText = smsTextField.getString();
            Config.settingsChanged = true;
            map.sendMessage(Config.phoneNumber);
        }
    }

    /*
     * COMMANDS
     */

    public void commandAction(Command c, Displayable d) {
        // MultiME may take the command first; if it does, nothing else runs.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (d == gotoForm) {
            if (c == okCommand) {
                double lat = parseCoordinate(latField.getString(), true);
                double lon = parseCoordinate(lonField.getString(), false);
                // A NaN is the only double not equal to itself, so this catches either field
                // failing to parse.
                if (lat != lat || lon != lon) {
                    alert("error", Localizer.getString("followf"), AlertType.ERROR, gotoForm);
                    return;
                }
                map.followPosition = false;
                map.setCenter(lat, lon);
            }
            display.setCurrent(map);
        } else if (d == markNameForm) {
            if (c == okCommand) {
                map.addMarkerHere(markNameField.getString());
                // Rebuilds the list to include the new mark before the alert, which then returns
                // to that list.
                showSaveMarkForm(false);
                alert("marks", Localizer.getString("marksaved"), AlertType.INFO, marksList);
            } else {
                showSaveMarkForm(false);
            }
        } else if (c == backCommand && (d == marksList || d == navigateList || d == moreList || d == logForm)) {
            display.setCurrent(map);
        } else if (d == marksList) {
            marksAction(c);
        } else if (d == navigateList) {
            // Item order routes, waypoints and tracks gives types 1, 2 and 3.
            entryType = (byte) (navigateList.getSelectedIndex() + 1);
            back2RoutesForm(false);
        } else if (d == entriesList) {
            if (c == backCommand) {
                showNavigateForm();
            } else {
                entriesAction(c);
            }
        } else if (d == loadForm) {
            loadAction(c);
        } else if (d == settingsForm) {
            settingsAction(c);
        } else if (d == saveAlert) {
            if (c == yesCommand) {
                saveSettings();
            } else {
                // No restores the backup, and then applies the restored values again, because the
                // form's values had already taken effect.
                Config.restore();
                settingsTakeEffect();
                display.setCurrent(map);
            }
        } else if (d == moreList) {
            moreAction(moreList.getSelectedIndex());
        } else if (d == mapFileForm) {
            if (c == loadCommand) {
                map.loadMapUrl(mapFileField.getString());
            } else if (c == browseCommand) {
                // Uses the same file browser as the load form, returning into the map file field.
                display.setCurrent(new FileBrowser(this, mapFileForm, mapFileField, (byte) 1));
            } else {
                showMoreForm();
            }
        } else if (d == screenForm) {
            if (c == sendCommand) {
                // Item 0 sends by MMS to the address field; item 1 saves to the file path.
                boolean mms = actionChoice.getSelectedIndex() == 0;
                map.startSendTask(mms ? mmsField.getString() : fileField.getString(),
                        (byte) (picSizeChoice.getSelectedIndex() + 1), (byte) (mms ? 1 : 2));
            } else {
                showMoreForm();
            }
        } else if (d == logForm) {
            // Only non-back commands reach this branch, and the clear command is the only other
            // command on this form.
            Logger2.staticSuperCleaningRoutine();
            display.setCurrent(map);
        } else if (d == smsForm || d == smsTextForm) {
            smsAction(d, c);
        } else {
            // help, about and alerts lead back to the map
            display.setCurrent(map);
        }
    }

    /*
     * ICONS OF THE FILE BROWSER: cells of the waypoint icon strip
     */

    private Image icon(int cell) {
        // Cell n is the 13 by 13 square at x = n * 13 of the strip; cell 2, the track icon, starts
        // at x 26. Any failure is swallowed and leaves the slot null, so callers can receive null.
        if (icons[cell] == null) {
            try {
                icons[cell] = Image.createImage(MultiME.createImage("/img/gwp.png", "app.MapMidlet"), cell * 13, 0, 13, 13, 0);
            } catch (Throwable e) {
            }
        }
        return icons[cell];
    }

    public Image get_imageWPTs() {
        return icon(0);
    }

    public Image get_imageRoutes() {
        return icon(1);
    }

    public Image get_imageTracks() {
        return icon(2);
    }

    public Image get_imageMap() {
        return icon(3);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("app.MapMidlet");
    }

    public static void staticSuperCleaningRoutine() {
        // With map null again, the next startApp builds the map, the display and the commands
        // anew.
        display = null;
        map = null;
        mm = null;
    }
}
