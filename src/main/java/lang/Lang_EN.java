/*
 * Supplies the English texts for the user interface. The constructor fills the inherited strings
 * table with pairs of lookup key and display text, one put per entry, in source order. The same
 * keys are used in Lang_FI and Lang_PR, so renaming a key here means renaming it there too, or the
 * entries stop matching. Both class initialization and staticClinitSuperClone pass the class name
 * to MultiME.classLoaded.
 */
package lang;

import multime.MultiME;

import unnamed.Localizer;

/** English localization */
public class Lang_EN extends Localizer {

static {
    // Runs once when the class is initialized. The literal matches the package and class name, so
    // keep it in step if the class is renamed or moved.
    MultiME.classLoaded("lang.Lang_EN");
}

/**
 * Puts run in the order written, so when a key appears twice, the later put is the last value
 * written for it.
 */
public Lang_EN() {
strings.put("goto", "Goto");
strings.put("reset", "Reset");
strings.put("cancel", "Cancel");
strings.put("back", "Back");
strings.put("exit_button", "Exit");
strings.put("marks", "Marks");
strings.put("save", "Save");
strings.put("ok", "OK");
// 'close' is put again further down with the same text, so the repeat leaves the entry as 'Close'.
strings.put("close", "Close");
strings.put("gps_on", "GPS on");
strings.put("gps_off", "GPS off");
strings.put("routes", "Routes");
strings.put("nav2", "Navigate to mark");
strings.put("refresh", "Refresh");
strings.put("options", "Settings");
strings.put("help", "Help");
strings.put("error", "Error");
strings.put("navigation", "Navigation");
strings.put("fullscreen", "Full screen");
strings.put("marksaved", "Mark saved");
// 'loaded' is put a second time near the end with 'Loaded successfully', and that later put is the
// last value written for this key.
strings.put("loaded", "Loaded");
// The trailing space is part of the value, so any text joined straight after it stays separated
// from the word.
strings.put("wait", "Wait ");
strings.put("kmh", "km/h");
strings.put("km", "km");
strings.put("routeloading", "File is loading");
// Toggle labels begin with a keypad digit shared by both states of a pair: scaleyes and scaleno
// both start '1 - ', online and offline '2 - '.
strings.put("scaleyes", "1 - scale");
strings.put("scaleno", "1 - no scale");
strings.put("online", "2 - online");
strings.put("offline", "2 - offline");
strings.put("routem", "3 - navigation");
// These reuse the digits 1 to 3 that the scale, online and navigation labels above also carry.
strings.put("next1", "1 - next");
strings.put("prev2", "2 - prev");
strings.put("ptrt", "3 - point/route");
strings.put("withnonames", "4- with/without labels");
strings.put("language", "Language");
strings.put("loadroute", "Load route");
strings.put("closeroute", "Close route");
strings.put("deleteall", "Delete all");
strings.put("addmark", "Add mark");
strings.put("nofileaccess", "File access is not available!");
// Adjacent literals joined with + are folded by the compiler into one constant. Each \n starts a
// new line, and the text ends with a newline after the roots heading, so anything appended next
// begins on its own line.
strings.put("filehelp", "To load route or waypoints you have to enter its address, like\n" +
        "www.mysite.com/route.rte\n" +
        "or enter path to local file in phone memory or card, like\n" +
        "c:/other/lake.rte\n" +
        "Don't forget to check right position after - Internet or File.\n" +
        "List of available roots:\n");
strings.put("errorcon", "Connection error");
strings.put("mapload", "Map is loading");
strings.put("surfaceload", "Surface is loading");
strings.put("latitude", "Latitude");
strings.put("longitude", "Longitude");
strings.put("test", "Test");
strings.put("clearcache", "CacheClear");
strings.put("advanceopt", "Additional");
strings.put("preview", "Scaled preview");
strings.put("parallelload", "Parallel download");
strings.put("imagebuf", "In-memory image pool");
strings.put("imagecachesize", "Image cache size:");
strings.put("imagecachefree", "Available for map and cache:");
strings.put("spmarkname", "Enter mark name");
strings.put("loadfrom", "Load from");
strings.put("urlfile", "URL or filename");
strings.put("internet", "Internet");
strings.put("file", "File");
strings.put("howload", "How to load");
strings.put("create", "Create");
strings.put("select", "Select");
strings.put("delete", "Delete");
strings.put("load", "Load");
strings.put("connect", "Connect");
strings.put("searchgoes", "Searching...");
strings.put("searchdone", "Search done");
strings.put("connecting", "Connecting...");
strings.put("close", "Close");
strings.put("info", "Info");
strings.put("about", "About");
// The \n\n leaves a blank line between the title and the description.
strings.put("about_info", "Map Mobile Navigator\n\nGPS navigation system for J2ME\n");
strings.put("helplabel", "Keys:");
// The leading \n pushes the first key entry onto a new line, for example below the 'Keys:' text of
// helplabel when the two are shown together.
strings.put("help_info", "\n1 - zoom in\n3 - zoom out\n7 - strong zoom in\n9 - strong zoom out\n0 - change map source: Google or Virtual Earth\n* - additional menu\n# - change view: map - surface");
strings.put("waypoints", "Waypoints");
strings.put("loadwp", "Load waypoints");
strings.put("closewp", "Close waypoints");
strings.put("attention", "Attention");
strings.put("chrestart", "Changes saved!\nDue memory optimization changes take effect fully after application restart only");
strings.put("mapsending", "Map sending...");
strings.put("sent", "Sent");
strings.put("filesaved", "File saved successfully");
strings.put("mmssent", "MMS sent successfully");
strings.put("sendaddrmms", "Phone number or email");
strings.put("sendaddrfile", "Path to save");
strings.put("picsize", "Image size");
strings.put("takescreen", "Screenshot");
strings.put("send", "Send!");
strings.put("action", "Action");
strings.put("more", "More..");
strings.put("exit", "Exit");
strings.put("map", "Map");
strings.put("compass", "Compass");
strings.put("maxsp", "Max instantaneous speed");
strings.put("minsp", "Min instantaneous speed");
strings.put("maxmsp", "Max speed");
strings.put("minmsp", "Min speed");
strings.put("maxal", "Max altitude");
strings.put("minal", "Min altitude");
strings.put("trheight", "Track elevation");
strings.put("notrheight", "Hide profile");
strings.put("tracks", "Tracks");
strings.put("starttr", "Start track");
strings.put("safemode", "Safe mode");
strings.put("fontstyle", "Font style");
strings.put("fontsize", "Font size");
strings.put("large", "Large");
strings.put("normal", "Normal");
strings.put("small", "Small");
strings.put("bold", "Bold");
strings.put("trackperiod", "Track write period");
strings.put("closetr", "Close track");
strings.put("gpsstat", "GPS Stats");
strings.put("opened", "Opened");
// The key itself ends with a colon, so a lookup must use 'pointscount:' exactly, colon included.
strings.put("pointscount:", "Points count:");
strings.put("loadmap", "Load custom map");
strings.put("maploading", "Reading map:");
strings.put("sending", "Sending");
strings.put("plinptelnum", "Input phone number");
strings.put("telnum", "Phone number");
strings.put("sendcsms", "Send coordinates");
strings.put("next", "Next");
strings.put("entershtext", "Enter short message text");
strings.put("waitsms", "Wait SMS");
strings.put("stopsms", "Stop SMS");
strings.put("smscoords", "SMS Coordinates");
strings.put("loaded", "Loaded successfully");
strings.put("sec", "sec");
strings.put("min", "min");
strings.put("m", "m");
strings.put("trackopt", "Record track by");
strings.put("usetrtime", "time period");
strings.put("usetrdist", "min distance");
strings.put("trackdist", "Next point min distance");
strings.put("track", "Track");
strings.put("general", "General");
strings.put("cache", "Cache");
strings.put("setlang", "Setup your language");
strings.put("coordtype", "Show location as");
strings.put("entermn", "Enter map file name with path");
strings.put("roots", "Available roots:");
strings.put("trackpc", "Show track points");
strings.put("last100", "last 100");
strings.put("all", "all (slow!)");
strings.put("enable", "Enable");
strings.put("debugopt", "Debug options");
strings.put("debug", "Debug");
strings.put("log", "Log");
strings.put("clear", "Clear");
strings.put("lighton", "Backlight On");
strings.put("bluemaster", "Bluetooth Master");
strings.put("mapimagesize", "Map Image Size:");
strings.put("clearmap", "Clear map");
strings.put("open", "Open");
strings.put("browse", "Browse");
strings.put("browsefile", "Browse file");
strings.put("browsedir", "Browse dir");
strings.put("showcoord", "Show coordinates");
// 'map' was already put above with the same text, so this put changes nothing.
strings.put("map", "Map");
strings.put("surface", "Surface");
strings.put("position", "Position");
strings.put("points", "Points");
strings.put("totdist", "Length");
strings.put("avgspeed", "Av. Speed");
strings.put("speed", "Speed");
strings.put("trackstat", "Track Info");
strings.put("noacttrack", "No active track");
strings.put("show", "Show");
strings.put("hide", "Hide");
strings.put("blinklight", "Blink");
strings.put("getgeocache", "GeoCache Info");
strings.put("gpsautoconn", "Connecting\u2026");
strings.put("alerts", "Alerts");
strings.put("sndon" , "Sounds on");
strings.put("sndsat" , "Satellites status");
strings.put("sounds" , "Sounds");
strings.put("example", "Example");
strings.put("followf", "Follow format example");
strings.put("last", "Last");
strings.put("new", "New");
strings.put("saved", "Saved");
strings.put("deleted", "Deleted");
strings.put("tiles", "Tiles");
// The question mark is part of the key, so it must be looked up as 'savech?'.
strings.put("savech?", "Some values are changed. Save changes?");
strings.put("changed", "Changes");
strings.put("on", "On");
strings.put("off", "Off");
strings.put("noradaruser", "No available users");
strings.put("radarbytes", "NetRadar traffic");
strings.put("mapcorrect", "Map correct mode");
strings.put("filenotfnd", "File not found");
strings.put("nav2u", "Navigate to");
strings.put("users", "Users");
strings.put("usersm", "4 - users");
strings.put("realsize", "Real size");
strings.put("foxhunter", "Fox Hunter");
strings.put("travel", "Travel");
strings.put("tracknosel", "Track not selected");
strings.put("savetrack", "Save track");
strings.put("savefile", "Log2File");
strings.put("savesite", "Log2Site");
strings.put("maps", "Maps");
strings.put("mapstorotate", "Use maps:");
strings.put("bind2u", "Bind");
strings.put("unbind", "Unbind");
// The rotating pair shares '5 - ' and the compass pair below shares '6 - ', following the same
// digit-prefix pattern as the toggles above.
strings.put("norotating", "5 - no rotating");
strings.put("rotating", "5 - rotating");
strings.put("limitrot", "Limit rotate image size");
strings.put("trackautostart", "Auto start track");
strings.put("connhold", "Hold background connection");
strings.put("wayptsprox", "Waypoints proximity");
strings.put("autoselectwpt", "Autoselect next waypoint");
strings.put("compassmap", "6 - compass over");
strings.put("nocompassmap", "6 - no compass");
strings.put("progress", "Progress");
strings.put("yes", "Yes");
strings.put("no", "No");
strings.put("usetrturn", "course change");
strings.put("lastver", "Latest version available");
}

/**
 * Repeats the static initializer's report so it can also be made by an explicit call. Each call
 * reports again, independent of class loading.
 */
public static void staticClinitSuperClone() {
    MultiME.classLoaded("lang.Lang_EN");
}

/**
 * The body is empty, so calling it has no effect for this class.
 */
public static void staticSuperCleaningRoutine() {}
}
