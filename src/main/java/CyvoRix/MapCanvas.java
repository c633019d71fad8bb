/*
 * Draws a tiled map screen and several text screens, and turns key presses and menu commands into
 * map movement, zoom, mode changes and GPS, net radar and SMS actions. The map centre is kept as
 * world pixel coordinates at a zoom level. paint splits that centre into a 256-pixel tile index
 * and an offset inside the tile, fetches tiles through getTile into the tileCache Vector, and then
 * draws marks, track, route, radar users, compass and text on top. Key events reach handleKey
 * through the __key methods, each tagged with a type code; handleKey pans, zooms, cycles
 * screenMode or toggles the info overlay and route menu, then repaints. exitApp writes zoom,
 * centre, map type and layer, and the open route and track indices into MapStore and Config, and
 * the constructor reads them back. Much of the view and key state is static and is shared by
 * paint, toScreenX, toScreenY, isInView and getArrowSize.
 */
package CyvoRix;

import app.MapMidlet;

import biz.dsei.mobilezoo.Reporter;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.Route;
import unnamed.DeviceSearchCanvas;
import unnamed.SmsSender;
import unnamed.MapStore;
import unnamed.Config;
import unnamed.RadarUsersForm;
import unnamed.Waypoint2;
import unnamed.RouteSendTask;
import unnamed.Position;
import unnamed.MapFileLoader;
import unnamed.BluetoothSearch;
import unnamed.Localizer;
import unnamed.ImageLoader;
import unnamed.TrackSendTask;
import unnamed.BmpSnapshotTask;
import unnamed.Clock;
import unnamed.NetRadar;
import unnamed.MapTile;
import unnamed.Waypoint;
import unnamed.SmsWaiter;
import unnamed.TileMath;
import unnamed.PositionUpdate;
import unnamed.TileEntry;
import unnamed.RouteLoader;
import unnamed.Logger2;

public class MapCanvas extends Canvas implements CommandListener, PublicKeys {

    /**
     * Instance store created first in the constructor. Instance calls such as saveMapEntry and
     * loadMapLocations go through it, while many other MapStore calls in this class are static.
     */
    public MapStore settings;

    /**
     * World pixel coordinates at the current zoom, not screen pixels. paint turns them into a tile
     * index plus an offset inside the 256-pixel tile. zoomBy converts them through latitude and
     * longitude whenever zoom changes, so the same place stays in the middle.
     */
    public int centerPixelX; // horizontal center of the picture
    public int centerPixelY; // vertical center of the picture

    /**
     * zoomBy keeps this within the stated range. At level 1, getTile serves a single world tile
     * whatever x and y are asked for.
     */
    public int zoom = 1;  // zoom level [1:20]

    /**
     * paint shows these as a progress line whenever pendingLoads is above zero, with loadedBytes
     * divided by 1024 and shown as kilobytes. Both static reset methods set them back to zero.
     */
    public static int pendingLoads;
    public static int loadedBytes;

    /**
     * mapType holds the bits of the stored combined value masked with 28, layerMode the bits
     * masked with 3. Bit 0 of layerMode asks paint for layer 1 tiles and bit 1 for layer 2 tiles,
     * so 3 paints both. Because the two masks do not overlap, exitApp can store mapType +
     * layerMode as one byte.
     */
    public byte mapType;
    public byte layerMode;
    /**
     * Built by buildLayerTable. mapTypes[i] is a map type and layerOrder[i] lists the layer modes
     * that the pound key cycles through for that type; mapTypeIndex and layerIndex point into
     * these arrays.
     */
    public byte[] mapTypes;
    public byte[][] layerOrder;
    /**
     * Both indices must stay inside the current table. nextMapType resets layerIndex to 0 when the
     * new type has fewer layer modes.
     */
    public int mapTypeIndex = 0;
    public int layerIndex = 0;

    /**
     * routeLayer holds a route (type 1) or a waypoint list (type 2) and feeds distance, bearing
     * and ETA in paint. trackLayer holds the type 3 track that is drawn, profiled and saved on
     * exit.
     */
    public Route routeLayer;
    public Route trackLayer;

    /**
     * Both loaders are non-null while working. paint shows a loading line for each, and handleKey
     * ignores every key while mapLoader is set.
     */
    public RouteLoader routeLoader;
    public MapFileLoader mapLoader;

    /**
     * When infoOverlayOpen or routeMenuVisible is set, handleKey sends number keys to that menu
     * instead of to map navigation. showScale mirrors Config.showScale, which the constructor
     * reads and the info overlay writes back.
     */
    private boolean infoOverlayOpen = false;
    private boolean routeMenuVisible = false;
    private boolean showScale = false;

    // cached tiles
    public Vector tileCache = new Vector();

    // all tiles that are not done loading
    public Vector pendingTiles = new Vector();

    public Vector loadQueue = new Vector();

    /**
     * Waypoint2 marks drawn on the map. Every add, remove or clear reloads the whole Vector
     * through settings.loadMapLocations, so it always matches the store.
     */
    private Vector overlays = new Vector();

    /**
     * resetTiles does nothing while activeLoads is non-zero. maxDecodes comes from
     * MapStore.getParallelLoads in the constructor.
     */
    public int activeLoads = 0;
    public int maxDecodes;
    public int activeDecodes = 0;

    /**
     * 4 normally, 9 while both layers are shown; getCacheMargin builds on it.
     */
    private byte baseMargin = 4;

    /**
     * Command labels cannot be changed in MIDP, so toggles build a new Command with the new label.
     * commandAction compares by identity, so these fields must always hold the object that is
     * currently added to the canvas.
     */
    public Command gotoCommand;
    public Command marksCommand;
    public Command gpsCommand;
    public Command navigateCommand;
    public Command netRadarCommand;
    public Command refreshCommand;
    public Command optionsCommand;
    public Command moreCommand;
    public Command exitCommand;
    public Command gpsStatsCommand;

    /**
     * gpsSearch is set while a device search runs and gpsTracker once a device has been picked;
     * onGpsPicked moves from one to the other. netRadar and smsWaiter are non-null only while
     * running.
     */
    public DeviceSearchCanvas gpsSearch;
    public Position gpsTracker;
    public NetRadar netRadar;
    public SmsWaiter smsWaiter;

    /**
     * True from startGpsTracking until onGpsPicked or stopGps. While it is set, paint shows the
     * auto-connect line and the GPS command cancels instead of starting a search.
     */
    private boolean gpsAutoConnecting = false;
    /**
     * When true and the GPS has a fix, paint moves the map centre onto the position on every
     * frame. FIRE toggles it, and map rotation or a ready net radar forces it back on.
     */
    public boolean followPosition = true;

    /**
     * Selects what paint draws: 1 the map, 2 the compass view over the map, 3 the track profile, 4
     * position, 5 track statistics, 6 the speedometer and 7 travel data. Any other value falls
     * through to the map branch.
     */
    public static byte screenMode;
    /**
     * Key 2 steps forward and key 8 steps back through this order. modeIndex is the current
     * position in it and wraps at both ends.
     */
    private static byte[] modeCycle;
    private static int modeIndex;

    /**
     * State for blinkToggle, which flips blinkState at most once every four seconds.
     */
    private boolean blinkState = true;
    private long blinkTime = System.currentTimeMillis();

    /**
     * View rectangle shared by all drawing code. Because viewLeft and viewTop are 0 after the
     * first paint, viewWidth and viewHeight act as the right and bottom edges. While a rotated map
     * is drawn, paint points these at the off-screen image and restores them afterwards.
     */
    public static int viewLeft;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    public static int screenCenterX;
    public static int screenCenterY;
    /**
     * Map centre in degrees, recomputed at each paint. It is used for the scale bar, the
     * coordinate text and route distance when there is no GPS fix.
     */
    public static double latitude;
    public static double longitude;
    /**
     * showHint makes paint draw the key-lock picture. speedColorLevel (1 to 3) multiplies the
     * speedometer labels and divides the needle angle.
     */
    public static boolean showHint;
    /**
     * Kept between paints so the hysteresis in the speedometer can compare against the previous
     * range.
     */
    private static byte speedColorLevel;
    /**
     * Calibration shifts in pixels. While Config.calibrationMode is set, the arrow keys change
     * them instead of panning.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * While true, paint reads the view size from getWidth and getHeight at each frame. The static
     * cleaning routine sets it false.
     */
    public static boolean firstPaint;

    /**
     * course is the GPS course in degrees copied in paint, and courseRad is the same angle in
     * radians. courseRad is used for map rotation, the compass and the arrows.
     */
    public double course;
    public double courseRad;

    /**
     * Pixel arrays of sw*sh ints for the rotated map. They are kept between frames while the image
     * size is unchanged and dropped when rotation stops or fails.
     */
    public int[] pixelBuffer;
    public int[] rotatedBuffer;
    /**
     * Square off-screen image that the rotated map is drawn on before rotation. It is recreated
     * only when the wanted side length changes.
     */
    public Image mapImage;
    public boolean rotatingMap;
    private boolean compassVisible;
    /**
     * Toggled with key 2 in the info overlay, shown there, and saved by exitApp through
     * MapStore.setOnline.
     */
    public boolean online;

    /**
     * Results of updateScale: the label number, its unit ("km" or "m") and the pixel length of one
     * scale step.
     */
    private int scaleValue;
    private int scalePixels;
    private String scaleUnit;
    /**
     * Scale steps in kilometres, sorted from largest to smallest. updateScale depends on this
     * descending order when it searches from the end.
     */
    private static double[] scaleSteps;

    /**
     * Text shown after the current zoom in the map title, matching the upper zoom limit that
     * zoomBy enforces.
     */
    private final String maxZoomLabel = String.valueOf(20);

    /**
     * Whole-canvas key lock. While set, handleKey lets only the star key through so a long star
     * press can unlock.
     */
    private static boolean keysLocked;
    /**
     * Pan distance in pixels per key event. Each repeat grows it by one up to 10, and a press or
     * release resets it to 2.
     */
    private static byte keyRepeatStep;
    /**
     * Type codes that the __key methods pass to handleKey to tell a press, a release and a repeat
     * apart.
     */
    private static byte keyPressedCode;
    private static byte keyReleasedCode;
    private static byte keyRepeatedCode;
    /**
     * Time of the last press. A long-press action moves it about 1,000,000 ms into the future so
     * further repeats of the same hold cannot fire again. longPressFired stops the release that
     * follows a long press from acting as a short press.
     */
    private static long lastKeyTime;
    private static boolean longPressFired;

    /**
     * When licenseChecked is true, checkLicense does nothing. The constructor seeds it from
     * Config.fullScreen, and checkLicense sets it after its single attempt.
     */
    private boolean licenseChecked = false;
    public static boolean reporterSent;

    /**
     * Current route or track sender started by startSendTask. paint shows a sending line when its
     * done flag is set.
     */
    public BmpSnapshotTask sendTask;

    static {
        // Same starting values as staticClinitSuperClone; the two lists must be kept in step when
        // a static is added or changed.
        MultiME.classLoaded("CyvoRix.MapCanvas");
        pendingLoads = 0;
        loadedBytes = 0;
        screenMode = 1;
        // Order used by key 2 (forward) and key 8 (back): map, compass, profile, statistics,
        // position, travel, speedometer.
        modeCycle = new byte[]{1, 2, 3, 5, 4, 7, 6};
        modeIndex = 0;
        showHint = false;
        speedColorLevel = 1;
        offsetX = 0;
        offsetY = 0;
        firstPaint = true;
        // 25 steps from 10000 km down to 0.0001 km in a repeating 1, 2, 5 pattern, largest first.
        scaleSteps = new double[]{10000.0, 5000.0, 2000.0, 1000.0, 500.0, 200.0, 100.0, 50.0, 20.0, 10.0, 5.0, 2.0, 1.0, 0.5,
                0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};
        keysLocked = false;
        keyRepeatStep = 2;
        keyPressedCode = 1;
        keyReleasedCode = 2;
        keyRepeatedCode = 3;
        longPressFired = false;
        reporterSent = false;
    }

    public final void setRouteLayer(Route layer) {
        routeLayer = layer;
    }

    public final int overlayCount() {
        return overlays.size();
    }

    public final Waypoint2 getOverlay(int i) {
        return (Waypoint2) overlays.elementAt(i);
    }

    /**
     * Thin delegations to MapStore's static entry list. The index is the position in that list,
     * and openEntry, deleteEntry and getEntryName all use the same numbering.
     */
    public final String getEntryName(int index) {
        return MapStore.getMapEntryName(index);
    }

    public final int getEntryCount() {
        return MapStore.getMapEntryCount();
    }

    /**
     * Type 3 entries open as the track and leave any route in place. Every other type replaces
     * routeLayer.
     */
    public final void openEntry(int index, byte type) {
        if (type == 3) {
            trackLayer = MapStore.loadMapEntry(this, index, type);
            return;
        }
        routeLayer = MapStore.loadMapEntry(this, index, type);
    }

    /**
     * These pass a type through to the store. Deleting does not touch routeLayer or trackLayer, so
     * a deleted entry stays on screen until it is replaced.
     */
    public final void deleteEntries(byte type) {
        settings.deleteMapStore(type);
    }

    public final void deleteEntry(int index, byte type) {
        settings.deleteMapEntry(index, type);
    }

    public final void loadEntries(byte type) {
        MapStore.reloadMapEntries(type);
    }

    // number of extra tiles kept in the cache
    public final int getCacheMargin() {
        // Low-memory devices always keep only 2 extra tiles, whatever the rotation or preview
        // settings.
        if (Config.lowMemory) {
            return 2;
        }

        // Rotation adds 2 tiles, since the rotated image is larger than the screen and needs more
        // neighbours.
        int rev = Config.rotateMap ? 2 : 0;

        // Worked example: baseMargin 4 with rotation on and scaled preview off gives 6. With
        // scaled preview on, margins below 10 are raised to 10, so both layers (9) with rotation
        // give 12.
        if (!MapStore.isScaledPreview()) {
            return baseMargin + rev;
        }
        if (baseMargin < 10) {
            return 10 + rev;
        }
        return baseMargin + rev;
    }

    /**
     * Called from getTile just before a new tile is appended. Each call removes at most two oldest
     * entries plus the zoom-based drops.
     */
    private void trimTileCache() {
        // drop the overview tile and tiles of deeper zoom levels
        if (zoom > 1) {
            // Walking from the end lets removeElementAt run without skipping the element that
            // moves into the freed slot. Tiles at coarser levels than the current zoom (other than
            // level 1) are kept.
            for (int i = tileCache.size() - 1; i > -1; i--) {
                MapTile mt = (MapTile) tileCache.elementAt(i);
                if (mt.level == 1 || mt.level > zoom) {
                    tileCache.removeElementAt(i);
                }
            }
        }

        // getTile appends new tiles at the end, so index 0 is the oldest. Locking tileCache keeps
        // the size check and the removal together against other code that locks the same Vector.
        synchronized (tileCache) {
            // Each block removes at most the single oldest entry, once the cache exceeds
            // getImagePoolSize plus the cache margin.
            if (tileCache.size() > MapStore.getImagePoolSize() + getCacheMargin()) {
                tileCache.removeElementAt(0);
            }
        }

        synchronized (tileCache) {
            if (tileCache.size() > MapStore.getImagePoolSize() + getCacheMargin()) {
                tileCache.removeElementAt(0);
            }
        }
    }

    /**
     * Called when the map type or layer changes, because every cached tile belongs to the old
     * combination. gc is asked to run so the released images can be freed.
     */
    public final void clearTileCache() {
        tileCache.removeAllElements();
        Runtime.getRuntime().gc();
    }

    /**
     * Does nothing while loads are still pending, the reading of stored tiles too (a second chain
     * of reads would end the count below 0); otherwise every cached tile is reloaded in place.
     */
    private void resetTiles() {
        if (pendingTiles.size() != 0 || activeLoads != 0) {
            return;
        }
        pendingTiles.removeAllElements();
        // Reloading keeps the same MapTile objects in the cache, so later getTile lookups still
        // hit them.
        for (int i = 0; i < tileCache.size(); i++) {
            MapTile mapTile = (MapTile) tileCache.elementAt(i);
            mapTile.reload();
        }
    }

    /**
     * Returns null for coordinates outside 0..tileCountAtZoom(zoom)-1. Every caller in paint
     * checks for null before painting.
     */
    public final MapTile getTile(int x, int y, byte tileLayer) {
        if (x < 0) return null;
        if (y < 0) return null;
        if (x >= TileMath.tileCountAtZoom(zoom)) return null;
        if (y >= TileMath.tileCountAtZoom(zoom)) return null;

        // Lookup is a linear scan over the small cache. A hit needs all five keys to match: tile x
        // and y, level, layer (options) and map type (flags).
        MapTile mapTile = null;
        // Look for an existing tile in the cache
        for (int t = 0; t < tileCache.size(); t++) {
            mapTile = (MapTile) tileCache.elementAt(t);
            // Matching on flags == mapType is what keeps tiles of different map types apart.
            // nextMapType still clears the cache on each switch.
            if (mapTile.tileX == x && mapTile.tileY == y
                    && mapTile.level == zoom && mapTile.options == tileLayer && mapTile.flags == mapType) {
                return mapTile;
            }
        }

        // No tile found, create one and add it to the cache
        if (zoom == 1) {
            // the one world tile serves both layers; it is kept under the layer asked for
            mapTile = new ImageLoader(0, 0, 1, this, mapType);
            // The single world tile is always created as an ImageLoader at (0, 0). Storing the
            // requested layer in options lets the next lookup for that layer find it.
            mapTile.options = tileLayer;
        } else {
            // Layer 1 tiles are ImageLoader objects and layer 2 tiles are TileEntry objects. paint
            // only ever asks for layers 1 and 2.
            if (tileLayer == 1)
                mapTile = new ImageLoader(x, y, zoom, this, mapType);
            if (tileLayer == 2)
                mapTile = new TileEntry(x, y, zoom, this, mapType);
        }

        // limit cache size
        trimTileCache();
        // The cache is trimmed before the new tile is added, so the new tile is never the one
        // removed and becomes the newest entry.
        tileCache.addElement(mapTile);
        return mapTile;
    }

    // constructor
    public MapCanvas() {
        // The finally block builds and adds the commands even if the store or language setup
        // throws. Such an exception still propagates afterwards and skips the rest of the
        // constructor.
        try {
            settings = new MapStore();  // init the settings store
            Localizer.setLanguage(Localizer.languages[MapStore.getLanguageIndex()]);
            try {
                // Any Throwable from the full-screen switch is swallowed so the canvas can still
                // be built.
                setFullScreenMode(MapStore.isFullScreen());
            } catch (Throwable ex1) {
            }
        } finally {
            // allocate command objects
            marksCommand = new Command(Localizer.getString("marks"), Command.SCREEN, 6);
            // The priority numbers set the order of commands in the menu; lower numbers are placed
            // first. The GPS command later switches to priority 5 while GPS is on.
            gpsCommand = new Command(Localizer.getString("gps_on"), Command.SCREEN, 3);
            navigateCommand = new Command(Localizer.getString("navigation"), Command.SCREEN, 4);
            gotoCommand = new Command(Localizer.getString("goto"), Command.SCREEN, 7);
            refreshCommand = new Command(Localizer.getString("refresh"), Command.SCREEN, 8);
            optionsCommand = new Command(Localizer.getString("options"), Command.SCREEN, 9);
            moreCommand = new Command(Localizer.getString("more"), Command.SCREEN, 10);
            gpsStatsCommand = new Command(Localizer.getString("gpsstat"), Command.SCREEN, 13);
            // Net radar starts off, so the first label offers to switch it on.
            netRadarCommand = new Command("NetRadar " + Localizer.getString("on"), Command.SCREEN, 12);
            exitCommand = new Command(Localizer.getString("exit_button"), Command.SCREEN, 20);

            // Every command except gpsStatsCommand is added. gpsStatsCommand is added only once
            // GPS starts.
            this.addCommand(gotoCommand);
            this.addCommand(moreCommand);
            this.addCommand(refreshCommand);
            this.addCommand(optionsCommand);
            this.addCommand(gpsCommand);
            this.addCommand(marksCommand);
            this.addCommand(navigateCommand);
            this.addCommand(netRadarCommand);
            this.addCommand(exitCommand);
        }

        // get setting from RMS: zoom level
        zoom = MapStore.getSavedZoom();

        // get the map center from RMS
        centerPixelX = MapStore.getSavedCenterX();
        centerPixelY = MapStore.getSavedCenterY();

        // Read once here. Changing the parallel-load setting later does not update this field.
        maxDecodes = MapStore.getParallelLoads();
        // map type and layer
        mapType = (byte) (MapStore.getMapTypeAndLayer() & 28);
        layerMode = (byte) (MapStore.getMapTypeAndLayer() & 3);
        online = MapStore.isOnline();

        // Tile buffers are set up before any paint, so the first getTile has them ready.
        MapTile.allocateBuffers(MapStore.isScaledPreview());

        // restore marks
        settings.loadMapLocations(overlays);

        // When Config.fullScreen is set, licenseChecked starts true and checkLicense never builds
        // a Reporter.
        licenseChecked = Config.fullScreen;

        // start sms wait
        startSms();
        // Calibration mode always starts off, whatever value Config held before.
        Config.calibrationMode = false;
        showScale = Config.showScale;

        // restore the map type / layer table
        buildLayerTable(Config.mapsToRotate);

        // -1 means nothing to restore. A type 2 record in Config.savedWaypointsIndex wins over a
        // type 1 record in Config.savedRouteIndex. exitApp writes them the same way.
        try {
            if (Config.savedWaypointsIndex > -1) // restore route
            {
                routeLayer = MapStore.readMapRecord(this, Config.savedWaypointsIndex, (byte) 2);
            } else if (Config.savedRouteIndex > -1) {
                routeLayer = MapStore.readMapRecord(this, Config.savedRouteIndex, (byte) 1);
            }
        } catch (Exception ex2) {
        }

        // Each restore step has its own catch, so a broken record just leaves that layer null and
        // the later steps still run.
        try {
            if (Config.savedTrackIndex > -1) // reload track entry
            {
                trackLayer = MapStore.readMapRecord(this, Config.savedTrackIndex, (byte) 3);
            }
        } catch (Exception ex3) {
        }

        try {
            // A track is started only when none was restored. It is saved at once so it has a
            // store entry, and it is marked rolling so exitApp records it in
            // Config.rollingTrackIndex.
            if (Config.autoStartTrack && trackLayer == null) {
                trackLayer = new Route(this, (byte) 3);
                trackLayer.rolling = true;
                settings.saveMapEntry(trackLayer);
            }
        } catch (Exception ex4) {
        }
    }

    /**
     * True as soon as a tracker exists, even before a fix; paint also checks the satellite count.
     */
    public final boolean isGpsActive() {
        if (gpsTracker != null) {
            return true;
        }
        return false;
    }

    /**
     * Each shutdown step has its own try block so one failure does not skip the rest. The outer
     * finally always clears the display and destroys the MIDlet, even if saving throws.
     */
    private void exitApp() {
        // Order matters: SMS waiting, GPS and net radar are stopped before the state is saved and
        // the track is written.
        try {
            try {
                stopSms();
            } catch (Throwable ex1) {
            }

            try {
                stopGps(false);
            } catch (Throwable ex2) {
            }

            try {
                // Config.netRadarWasOn records whether net radar was on, before it is switched off.
                Config.netRadarWasOn = (netRadar != null);
                disableNetRadar();
            } catch (Throwable ex5) {
            }

            try {
                MapStore.savePictureList(false);
            } catch (Throwable ex6) {
            }

            // Saves the view that the constructor reads back: zoom, centre pixels, the combined
            // type and layer byte, and the online flag.
            MapStore.setSavedZoom(zoom);
            MapStore.setSavedCenterX(centerPixelX);
            MapStore.setSavedCenterY(centerPixelY);
            // Adding works like a bitwise OR here because mapType only uses the bits in 28 and
            // layerMode only the bits in 3. The constructor masks them apart again.
            MapStore.setMapTypeAndLayer((byte) (mapType + layerMode));
            MapStore.setOnline(online);

            // settingsChanged is set again just before saveMapSettings, after the later Config
            // writes.
            Config.settingsChanged = true;

            // All three indices are reset first so that only the layers that are present now are
            // restored on the next start.
            Config.savedWaypointsIndex = -1;
            Config.savedRouteIndex = -1;
            Config.savedTrackIndex = -1;

            // The index goes into the field matching the route's type, which the constructor
            // checks in the same order.
            if (routeLayer != null) {
                if (routeLayer.type == 2) {
                    Config.savedWaypointsIndex = routeLayer.selectedIndex;
                } else if (routeLayer.type == 1) {
                    Config.savedRouteIndex = routeLayer.selectedIndex;
                }
            }

            // A rolling track is remembered in Config.rollingTrackIndex, any other track in
            // Config.savedTrackIndex.
            if (trackLayer != null && trackLayer.type == 3) {
                if (trackLayer.rolling) {
                    Config.rollingTrackIndex = trackLayer.selectedIndex;
                } else {
                    Config.savedTrackIndex = trackLayer.selectedIndex;
                }
            }

            try {
                if (trackLayer != null) {
                    // The track is written after its index has been recorded. A failed write is
                    // swallowed so shutdown goes on.
                    settings.saveMapEntry(trackLayer); // save current track
                }
            } catch (Throwable ex) {
            }

            // closeTrack also switches the profile screen back to the map before the cache is
            // emptied.
            Config.settingsChanged = true;
            MapStore.saveMapSettings();
            closeTrack();
            tileCache.removeAllElements();    // clear tilecache
        } finally {
            // Clearing the current display before destroyApp and notifyDestroyed leaves no screen
            // showing while the MIDlet ends.
            MapMidlet.display.setCurrent(null);
            MapMidlet.mm.destroyApp(true);
            MapMidlet.mm.notifyDestroyed();
        }
    }

    /**
     * Commands from other displayables are ignored. A command that MultiME.previewCommandAction
     * reports as handled never reaches the checks below.
     */
    public void commandAction(Command c, Displayable s) {
        // A true result from MultiME means the command was consumed there.
        if (MultiME.previewCommandAction(this, c, s)) return;

        // Only commands fired on this canvas are handled here.
        if (s == this) {
            if (c == exitCommand) {
                exitApp();
            } else if (c == gotoCommand) {
                MapMidlet.display.setCurrent(MapMidlet.mm.getGotoForm());
            } else if (c == refreshCommand) {
                // resetTiles reloads cached tiles only when nothing is loading.
                resetTiles();
                // Builds a NetRadar without storing it in the netRadar field, so the radar state
                // that paint reads is not changed.
                new NetRadar();
            } else if (c == optionsCommand) {
                MapMidlet.mm.showSettingForm();
            } else if (c == marksCommand) {
                MapMidlet.mm.showSaveMarkForm(false);
            } else if (c == navigateCommand) {
                MapMidlet.mm.showNavigateForm();
            } else if (c == moreCommand) {
                MapMidlet.mm.showMoreForm();
            } else if (c == gpsStatsCommand && gpsTracker != null) {
                Alert mStat = new Alert(Localizer.getString("gpsstat"));
                // The statistics read gpsTracker, so the command does nothing while a search has
                // not yet picked a device.
                String msg = Localizer.getString("maxsp") + ": " + String.valueOf(gpsTracker.maxSpeedKmh) + "\n" + Localizer.getString("minsp") + ": " + String.valueOf(gpsTracker.minSpeedKmh) + "\n";
                msg = msg + Localizer.getString("maxmsp") + ": " + String.valueOf(gpsTracker.maxSmoothedSpeed) + "\n" + Localizer.getString("minmsp") + ": " + String.valueOf(gpsTracker.minSmoothedSpeed) + "\n";
                msg = msg + Localizer.getString("maxal") + ": " + String.valueOf(gpsTracker.maxAltitude) + "\n" + Localizer.getString("minal") + ": " + String.valueOf(gpsTracker.minAltitude);
                mStat.setString(msg);
                mStat.setType(AlertType.INFO);
                // The alert shows for 6000 ms and then returns to the previous screen.
                mStat.setTimeout(6000);
                MapMidlet.display.setCurrent(mStat);
            } else if (c == gpsCommand) {
                // While auto-connecting the command cancels. Without a tracker it starts a device
                // search. With one it clears Config.gpsDeviceName, which onGpsPicked sets, and stops
                // GPS.
                if (gpsAutoConnecting) {
                    stopGps(false);
                } else {
                    if (gpsTracker == null) {
                        startAutoGps();
                    } else {
                        Config.gpsDeviceName = "";
                        Config.settingsChanged = true;
                        stopGps(false);
                    }
                }
            } else if (c == netRadarCommand) {
                // The label and the field flip together, so the next press does the opposite.
                if (netRadar == null) {
                    enableNetRadar();
                } else {
                    disableNetRadar();
                }
            }
        }
    }

    /**
     * Stopping first means at most one instance is referenced by netRadar. The command is swapped
     * for one labelled "off".
     */
    public final void enableNetRadar() {
        // disableNetRadar also swaps the command, so it is swapped twice on this path.
        disableNetRadar();

        this.removeCommand(netRadarCommand);
        netRadarCommand = new Command("NetRadar " + Localizer.getString("off"), Command.SCREEN, 12);
        this.addCommand(netRadarCommand);

        netRadar = new NetRadar();
        this.repaint();
    }

    /**
     * Sets stopRequested on the running instance and drops the reference at once. paint checks
     * netRadar for null, so the radar disappears on the next repaint.
     */
    public final void disableNetRadar() {
        if (netRadar != null) {
            netRadar.stopRequested = true;
        }

        netRadar = null;

        this.removeCommand(netRadarCommand);
        netRadarCommand = new Command("NetRadar " + Localizer.getString("on"), Command.SCREEN, 12);
        this.addCommand(netRadarCommand);

        this.repaint();
    }

    /**
     * The profile screen (mode 3) needs a track, so it falls back to the map when the track is
     * closed.
     */
    public final void closeTrack() {
        trackLayer = null;

        if (screenMode == 3) {
            screenMode = 1;
        }
    }

    /**
     * The waiter is stopped before the reference is dropped.
     */
    public final void stopSms() {
        if (smsWaiter != null) {
            smsWaiter.stop();
            smsWaiter = null;
        }
    }

    /**
     * A failure plays the error sound and is logged only when Config.debugLog is set. The canvas
     * keeps working without SMS waiting.
     */
    public final void startSms() {
        try {
            smsWaiter = new SmsWaiter();
            smsWaiter.start();
        } catch (Throwable ex) {
            AlertType.ERROR.playSound(MapMidlet.display);
            if (Config.debugLog) {
                Logger2.append("Start SMS Wait:" + ex.toString());
            }
        }
    }

    /**
     * With restart false this only switches GPS off. With restart true it then starts the
     * background auto-connect through startGpsTracking.
     */
    public final void stopGps(boolean restart) {
        try {
            if (gpsTracker != null) {
                gpsTracker.stopRequested = true;
            }

            if (gpsSearch != null) {
                gpsSearch.stopRequested = true;
            }

            // Both references are cleared whatever their state, so isGpsActive returns false
            // immediately.
            gpsSearch = null;
            gpsTracker = null;

            // The GPS command goes back to its "on" label at priority 3, and the stats command is
            // removed because it reads gpsTracker.
            this.removeCommand(gpsCommand);
            gpsCommand = new Command(Localizer.getString("gps_on"), Command.SCREEN, 3);
            this.addCommand(gpsCommand);
            this.removeCommand(gpsStatsCommand);

            gpsAutoConnecting = false;
            this.repaint();

            // A restart runs after the state has been reset, so startGpsTracking begins from a
            // clean state.
            if (restart) {
                startGpsTracking();
            }
        } catch (Throwable ex3) {
            if (Config.debugLog) {
                Logger2.append("End GPS:" + ex3.toString());
            }
        }
    }

    /**
     * stepsDone counts completed steps and is shown in the error, which tells which step failed.
     */
    private void startAutoGps() {
        // Shows the device search screen, which acts as its own command listener. Example: an
        // alert ending in 3 means the screen switch worked but removing the old command failed.
        gpsAutoConnecting = false;
        int stepsDone = 0;
        try {
            gpsSearch = new DeviceSearchCanvas(MapMidlet.mm, this);
            stepsDone++;
            // The search canvas handles its own commands, and onGpsPicked is later called on this
            // canvas.
            gpsSearch.setCommandListener(gpsSearch);
            stepsDone++;
            MapMidlet.display.setCurrent(gpsSearch);
            stepsDone++;
            this.removeCommand(this.gpsCommand);
            stepsDone++;
            gpsCommand = new Command(Localizer.getString("gps_off"), Command.SCREEN, 5);
            stepsDone++;
            this.addCommand(gpsCommand);
            stepsDone++;
            // The stats command is added even before a device is picked. Its handler ignores it
            // while gpsTracker is null.
            this.addCommand(gpsStatsCommand);
        } catch (Throwable ex6) {
            if (Config.debugLog) {
                Logger2.append("Auto GPS:" + ex6.toString() + "\n" + String.valueOf(stepsDone));
            }
            // The alert returns to this canvas after it is dismissed.
            Alert mError = new Alert(Localizer.getString("gps_off"), ex6.toString() + "\n" + String.valueOf(stepsDone), null, AlertType.ERROR);
            MapMidlet.display.setCurrent(mError, this);
        }
    }

    /**
     * Unlike startAutoGps, the search canvas is not shown. It is reset to search in the
     * background, and paint shows the auto-connect status line instead.
     */
    public final void startGpsTracking() {
        int stepsDone = 0;
        try {
            gpsSearch = new DeviceSearchCanvas(MapMidlet.mm, this);
            stepsDone++;

            // waitingForGps is set on the new search canvas before reset is called.
            gpsSearch.waitingForGps = true;
            stepsDone++;

            gpsSearch.reset();
            // From here the GPS command cancels the search instead of starting another one.
            gpsAutoConnecting = true;
            stepsDone++;
            stepsDone++;
            this.removeCommand(this.gpsCommand);
            stepsDone++;
            gpsCommand = new Command(Localizer.getString("gps_off"), Command.SCREEN, 5);
            stepsDone++;
            this.addCommand(gpsCommand);
            stepsDone++;
            this.addCommand(gpsStatsCommand);
            stepsDone++;
            this.repaint();
        } catch (Throwable ex5) {
            if (Config.debugLog) {
                Logger2.append("Auto GPS:" + ex5.toString() + "\n" + String.valueOf(stepsDone));
            }

            Alert mError = new Alert(Localizer.getString("gps_off") + "!", ex5.toString() + "\n" + String.valueOf(stepsDone), null, AlertType.ERROR);
            MapMidlet.display.setCurrent(mError, this);
        }
    }

    /**
     * Needs gpsSearch to be set. It remembers the picked device in Config.gpsDeviceName and opens the
     * tracker on the found URL.
     */
    public final void onGpsPicked() {
        gpsAutoConnecting = false;
        Config.gpsDeviceName = gpsSearch.searcher.getDeviceName();
        gpsSearch = null;

        // The tracker opens the URL stored statically in BluetoothSearch.deviceUrl, so the search
        // must have filled it in before this call.
        gpsTracker = new Position(BluetoothSearch.deviceUrl, this, false);

        this.removeCommand(this.gpsCommand);
        gpsCommand = new Command(Localizer.getString("gps_off"), Command.SCREEN, 5);
        this.addCommand(gpsCommand);

        // Brings the map back in front of the search screen and repaints with the new tracker.
        MapMidlet.display.setCurrent(this);
        this.repaint();
    }

    /**
     * The mark gets the geographic position of the map centre and the current zoom, so reopening
     * it can restore the same view.
     */
    public final void addMarkerHere(String name) {
        // create a map location at the current latitude and longitude
        Waypoint2 ml = new Waypoint2(
                TileMath.toLatitude(centerPixelY, zoom),
                TileMath.toLongitude(centerPixelX, zoom),
                zoom,
                name, 0);

        // The whole overlay Vector is reloaded from the store so paint sees the new mark.
        settings.addMapLocation(ml);
        settings.loadMapLocations(overlays);
    }

    public final void addMarker(String markerName, double lat, double lon, int z) {
        Waypoint2 ml = new Waypoint2(lat, lon, z, markerName, 0);
        settings.addMapLocation(ml);
        settings.loadMapLocations(overlays);
    }

    /**
     * Removal and clearing go through the static store, after which the overlay list is reloaded
     * in the same way.
     */
    public final void removeMark(Waypoint2 mark) {
        MapStore.removeMapLocation(mark);
        settings.loadMapLocations(overlays);
    }

    public final void clearMarks() {
        MapStore.clearMapLocations();
        settings.loadMapLocations(overlays);
    }

    // cycle the display modes of the canvas
    private void nextMode() {
        // Both menus are closed because their keys only make sense on the map.
        infoOverlayOpen = false;
        routeMenuVisible = false;
        // Wraps to the start: with 7 modes, index 6 goes to 0, and any other index goes up by one.
        modeIndex = (modeIndex > modeCycle.length - 2) ? 0 : modeIndex + 1;
        screenMode = modeCycle[modeIndex];
    }

    private void previousMode() {
        infoOverlayOpen = false;
        routeMenuVisible = false;
        // Wraps to the end: index 0 becomes 7 - 1 = 6 (mode 6), and index 3 becomes 2.
        modeIndex = ((modeIndex > 0) ? modeIndex : modeCycle.length) - 1;
        screenMode = modeCycle[modeIndex];
    }

    // alternates every four seconds
    private boolean blinkToggle() {
        // The state flips only when more than 4000 ms have passed since the last flip, however
        // often paint calls it.
        if (blinkTime + 4000L < System.currentTimeMillis()) {
            this.blinkTime = System.currentTimeMillis();
            blinkState = !blinkState;
        }
        return blinkState;
    }

    // repaint the track profile window
    private void paintTrack(Graphics gr) {
        // Drawing is left to the track's own profile code. Without a track, mode 3 shows only its
        // title bar.
        if (trackLayer != null) {
            trackLayer.drawProfile(gr);
        }
    }

    // inclusive rectangle check
    public static boolean isInView(int x, int y) {
        // With viewLeft 0 and viewWidth W, x passes when it lies between -W and 2W; y works the
        // same way with the height. Example: W 240 accepts x from -240 to 480, so points somewhat
        // off screen are still drawn.
        if (x - (viewWidth - viewLeft) > viewWidth
                || x + (viewWidth - viewLeft) < viewLeft) {
            return false;
        }

        if (y - (viewHeight - viewTop) > viewHeight
                || y + (viewHeight - viewTop) < viewTop) {
            return false;
        }

        return true;
    }

    /**
     * Draws the background, picks a font, applies the GPS and radar positions, then runs one
     * branch per screenMode, then draws menus and status lines for all modes. Everything sits
     * inside one try that swallows any Throwable, so an error ends the frame quietly with only
     * part of it drawn.
     */
    public final void paint(Graphics gr) {
        // rotatingMap needs both Config.rotateMap and a running tracker, and the compass ring
        // additionally needs Config.showCompass. Both are recomputed on every paint, so toggled
        // flags take effect on the next repaint.
        rotatingMap = Config.rotateMap && gpsTracker != null;
        compassVisible = rotatingMap && Config.showCompass;

        try {
            // While firstPaint is true the view rectangle follows getWidth and getHeight, so a
            // change of screen size is picked up on the next paint.
            if (firstPaint) {
                viewLeft = 0;
                viewTop = 0;
                viewWidth = this.getWidth();
                viewHeight = this.getHeight();
            }

            // Integer midpoint of the view. Example: a view 240 by 320 gives (120, 160).
            screenCenterX = (viewLeft + viewWidth) / 2;
            screenCenterY = (viewTop + viewHeight) / 2;

            // fill in the background
            gr.setColor(0x000000);
            // Every frame starts from black, so any area no tile covers stays black.
            gr.fillRect(viewLeft, viewTop, viewWidth, viewHeight);

            Font imageFont;
            // Text screens 4 to 7 use a large bold font. The map and compass use the configured
            // size: 0 large, 2 small, anything else medium, bold when font style is 1.
            if (screenMode != 7 && screenMode != 6 && screenMode != 4 && screenMode != 5) {
                if (MapStore.getFontSize() == 0) {
                    imageFont = Font.getFont(Font.FACE_SYSTEM, MapStore.getFontStyle() == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_LARGE);
                } else if (MapStore.getFontSize() == 2) {
                    imageFont = Font.getFont(Font.FACE_SYSTEM, MapStore.getFontStyle() == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
                } else {
                    imageFont = Font.getFont(Font.FACE_SYSTEM, MapStore.getFontStyle() == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                }
            } else {
                imageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }

            gr.setFont(imageFont);

            boolean gpsActive = false;

            // position of the own marker on the screen
            int drawX = screenCenterX;
            // Screen position of the own marker. It stays at the screen centre unless the map is
            // not following the GPS position.
            int drawY = screenCenterY;

            // Rotation turns the map around the screen centre, so the map has to follow the
            // position.
            if (rotatingMap) {
                followPosition = true;
            }

            // The GPS position is used only with two satellites or more. In follow mode the map
            // centre jumps to the position. Otherwise the own marker is drawn offset from the
            // centre by the pixel difference.
            if (gpsTracker != null && Position.satellitesInUse > 1) {
                if (screenMode == 1) // only valid on map
                {
                    if (followPosition) {
                        centerPixelX = TileMath.lonToPixelX(Position.longitude, zoom);
                        centerPixelY = TileMath.latToPixelY(Position.latitude, zoom);
                        drawX = screenCenterX;
                        drawY = screenCenterY;
                    } else {
                        // Example: position at pixel 1030, centre 1000 and screenCenterX 120 give
                        // drawX 150, so the marker sits 30 pixels right of the middle.
                        drawX = TileMath.lonToPixelX(Position.longitude, zoom) - centerPixelX + screenCenterX;
                        drawY = TileMath.latToPixelY(Position.latitude, zoom) - centerPixelY + screenCenterY;
                    }
                }

                // The course is updated in every mode so the compass and speedometer use it too.
                course = Position.course;
                courseRad = TileMath.toRadians(course);

                gpsActive = true;
            }

            // Once the radar is ready, follow mode is forced on and the map centres on the user
            // returned by nextUser, when one is returned. This runs after the GPS step, so a radar
            // user overrides the own position.
            if (netRadar != null && netRadar.ready) {
                followPosition = true;
                PositionUpdate pu;
                if ((pu = netRadar.nextUser()) != null) {
                    centerPixelX = TileMath.lonToPixelX(pu.longitude, zoom);
                    centerPixelY = TileMath.latToPixelY(pu.latitude, zoom);
                }
            }

            int fontHeight = gr.getFont().getHeight();
            String s1 = null;
            String s2 = null;

            // Converted back from the possibly updated centre, so these values describe what is in
            // the middle of this frame.
            latitude = TileMath.toLatitude(centerPixelY, zoom);
            longitude = TileMath.toLongitude(centerPixelX, zoom);

            // Speedometer screen: a half dial with 0, 30 and 60 labels times the range level, a
            // needle, and route data at the bottom when GPS and a route are present.
            if (screenMode == 6) {
                gr.setColor(0x8000);
                gr.fillRoundRect(viewLeft, viewTop, viewWidth, fontHeight, 10, 10);
                gr.setColor(0xFFFFFF);
                gr.drawString(Localizer.getString("speed"), screenCenterX, viewTop,
                        Graphics.TOP | Graphics.HCENTER);

                gr.setColor(0xFFFF00);
                int size;
                // The dial size comes from the smaller free dimension. Example: 240 by 320 gives
                // 240 (since 255 < 320), 240 / 1.1 gives 218, radius 109, radius2 18, and the
                // centre lowered by 27 pixels.
                if (viewWidth - viewLeft + 15 < viewHeight - viewTop) {
                    size = (viewWidth - viewLeft);
                } else {
                    size = (viewHeight - viewTop - 30);
                }
                size = (int) (size / 1.1);

                int radius = size / 2;
                int radius2 = size / 12;
                int centerHor = screenCenterX;
                int centerVer = (int) (screenCenterY + radius2 * 1.5); // lower the center of the half circle

                // Nine arcs, each shifted by one pixel around the centre, draw the upper half
                // circle (0 to 180 degrees) about three pixels thick.
                gr.drawArc(centerHor - radius, centerVer - radius, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius - 1, centerVer - radius, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius + 1, centerVer - radius, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius - 1, centerVer - radius - 1, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius + 1, centerVer - radius - 1, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius, centerVer - radius - 1, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius - 1, centerVer - radius + 1, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius + 1, centerVer - radius + 1, radius + radius, radius + radius, 0, 180);
                gr.drawArc(centerHor - radius, centerVer - radius + 1, radius + radius, radius + radius, 0, 180);

                // scale marks every 30 degrees
                for (int i = 0; i < 7; i++) {
                    // a runs from 0 to pi in steps of pi/6, one mark for each 0 to 6 step. Index 3
                    // gives the wide top mark, indexes 0 and 6 give half-triangles at the two
                    // ends, and the rest are small marks.
                    double a = i * 0.5235987755982989;
                    // The top mark is wider (radius2/1.6 per side) and twice as deep as the small
                    // marks.
                    if (i == 3) {
                        gr.fillTriangle((int) (centerHor + radius * Math.cos(a) + radius2 * Math.cos(a + Math.PI / 2) / 1.6),//x1
                                (int) (centerVer - radius * Math.sin(a) - radius2 * Math.sin(a + Math.PI / 2) / 1.6),//y1
                                (int) (centerHor + (radius - radius2 * 2) * Math.cos(a)), //x2
                                (int) (centerVer - (radius - radius2 * 2) * Math.sin(a)),//y2
                                (int) (centerHor + radius * Math.cos(a) + radius2 * Math.cos(a - Math.PI / 2) / 1.6),//x3
                                (int) (centerVer - radius * Math.sin(a) - radius2 * Math.sin(a - Math.PI / 2) / 1.6)); //y3
                    } else if (i == 0) {
                        gr.fillTriangle((int) (centerHor + radius * Math.cos(a) + radius2 * Math.cos(a + Math.PI / 2)),//x1
                                (int) (centerVer - radius * Math.sin(a) - radius2 * Math.sin(a + Math.PI / 2)),//y1
                                (int) (centerHor + (radius - radius2 * 2) * Math.cos(a)), //x2
                                (int) (centerVer - (radius - radius2 * 2) * Math.sin(a)),//y2
                                (int) (centerHor + radius * Math.cos(a)), //x3
                                (int) (centerVer - radius * Math.sin(a)));//y3
                    } else if (i == 6) {
                        gr.fillTriangle((int) (centerHor + radius * Math.cos(a)), //x1
                                (int) (centerVer - radius * Math.sin(a)),//y1
                                (int) (centerHor + (radius - radius2 * 2) * Math.cos(a)), //x2
                                (int) (centerVer - (radius - radius2 * 2) * Math.sin(a)),//y2
                                (int) (centerHor + radius * Math.cos(a) + radius2 * Math.cos(a - Math.PI / 2)), //x3
                                (int) (centerVer - radius * Math.sin(a) - radius2 * Math.sin(a - Math.PI / 2))); //y3
                    } else {
                        gr.fillTriangle((int) (centerHor + radius * Math.cos(a) + radius2 * Math.cos(a + Math.PI / 2) / 2.0),//x1
                                (int) (centerVer - radius * Math.sin(a) - radius2 * Math.sin(a + Math.PI / 2) / 2.0),//y1
                                (int) (centerHor + (radius - radius2) * Math.cos(a)), //x2
                                (int) (centerVer - (radius - radius2) * Math.sin(a)),//y2
                                (int) (centerHor + radius * Math.cos(a) + radius2 * Math.cos(a - Math.PI / 2) / 2.0),//x3
                                (int) (centerVer - radius * Math.sin(a) - radius2 * Math.sin(a - Math.PI / 2) / 2.0)); //y3
                    }
                }
                // A two-pixel black line across the full diameter draws the flat base of the dial.
                gr.setColor(0x000000);
                gr.drawLine(centerHor - radius - 1, centerVer, centerHor + radius + 1, centerVer);
                gr.drawLine(centerHor - radius - 1, centerVer + 1, centerHor + radius + 1, centerVer + 1);

                // switch the scale range with some hysteresis
                double v = Position.speed;
                // The gaps between switch points stop the range from flickering. Example: at 55
                // km/h, level 1 stays 1 (it needs above 60) and level 2 stays 2 (it needs below
                // 50).
                if (v < 50.0 && speedColorLevel == 2) {
                    speedColorLevel = 1;
                } else if (v > 60.0 && speedColorLevel == 1) {
                    speedColorLevel = 2;
                } else if (v < 100.0 && speedColorLevel == 3) {
                    speedColorLevel = 2;
                } else if (v > 120.0 && speedColorLevel == 2) {
                    speedColorLevel = 3;
                }

                if (speedColorLevel == 1) {
                    gr.setColor(0xFFFFFF);
                } else if (speedColorLevel == 2) {
                    gr.setColor(0xFF8F00);
                } else if (speedColorLevel == 3) {
                    gr.setColor(0xFF0000);
                }

                // The labels are multiplied by the level. Example: at level 2 they read 0, 60 and
                // 120, and the needle scale halves to match.
                gr.drawString(String.valueOf(0 * speedColorLevel), (int) (centerHor - (radius - radius2 - radius2 / 2) * Math.cos(0.0)), (int) (centerVer - (radius - radius2 - radius2) * Math.sin(0.0)), Graphics.BOTTOM | Graphics.LEFT);
                gr.drawString(String.valueOf(30 * speedColorLevel), (int) (centerHor - (radius - radius2 - radius2) * Math.cos(1.0 * (Math.PI / 2))), (int) (centerVer - (radius - radius2 - radius2) * Math.sin(1.0 * (Math.PI / 2))), Graphics.TOP | Graphics.HCENTER);
                gr.drawString(String.valueOf(60 * speedColorLevel), (int) (centerHor - (radius - radius2 - radius2 / 2) * Math.cos(2 * (Math.PI / 2))), (int) (centerVer - (radius - radius2 - radius2) * Math.sin(2 * (Math.PI / 2))), Graphics.BOTTOM | Graphics.RIGHT);

                // Each unit of speed is one 30-degree step. Example: 30 km/h at level 1 gives 3
                // steps, pi/2, so the needle points straight up at the middle label.
                double speed = v / 10.0 / speedColorLevel;
                gr.setColor(0x66CCFF);

                // Because cos is subtracted, angle 0 points left at the 0 label and pi points
                // right at the top label. The tip reaches radius - radius2 and the base half-width
                // is 1.2 * radius2.
                gr.fillTriangle((int) (centerHor - radius2 * 1.2 * Math.cos(speed * 0.5235987755982989 + Math.PI / 2)),//x1
                        (int) (centerVer - radius2 * 1.2 * Math.sin(speed * 0.5235987755982989 + Math.PI / 2)),//y1
                        (int) (centerHor - (radius - radius2) * Math.cos(speed * 0.5235987755982989)), //x2
                        (int) (centerVer - (radius - radius2) * Math.sin(speed * 0.5235987755982989)),//y2
                        (int) (centerHor - radius2 * 1.2 * Math.cos(speed * 0.5235987755982989 - Math.PI / 2)),//x3
                        (int) (centerVer - radius2 * 1.2 * Math.sin(speed * 0.5235987755982989 - Math.PI / 2))); //y3

                // The filled disc hides the base of the needle at the hub.
                gr.fillArc((int) (centerHor - radius2 * 1.2 - 1.0), (int) (centerVer - radius2 * 1.2 - 1.0), (int) (radius2 * 2.4 + 2.0), (int) (radius2 * 2.4 + 2.0), 0, 360); // fill center of circle
                String s = String.valueOf(Position.speed) + ' ' + Localizer.getString("kmh");
                gr.setColor(0x10FF10);
                gr.drawString(s, viewWidth, viewHeight - fontHeight - fontHeight,
                        Graphics.BOTTOM | Graphics.RIGHT);

                // Route data is only shown with a GPS fix. The distance also feeds the tracker's
                // distance beeper when one exists.
                if (routeLayer != null && gpsActive) {
                    double dist = routeLayer.distanceTo(Position.latitude, Position.longitude);
                    String distVal = String.valueOf(dist) + ' ' + Localizer.getString("km");
                    if (gpsTracker.distanceBeeper != null) {
                        // The beeper gets the distance in whole metres. Example: 1.2345 km gives
                        // 1234.
                        gpsTracker.distanceBeeper.distanceMeters = (int) (dist * 1000.0);
                    }
                    String waypoint = routeLayer.currentPoint().getName();

                    // Waypoint names are cut to 6 characters so they fit beside the dial.
                    if (waypoint.length() > 6) {
                        waypoint = waypoint.substring(0, 6);
                    }
                    gr.setColor(0x10FF10);
                    gr.drawString(waypoint, viewLeft, viewHeight - fontHeight - fontHeight,
                            Graphics.BOTTOM | Graphics.LEFT);
                    gr.drawString(distVal, viewLeft, viewHeight - fontHeight,
                            Graphics.BOTTOM | Graphics.LEFT);

                    // Bearing to the waypoint relative to the travel direction, so 0 means
                    // straight ahead.
                    double bng = routeLayer.bearingTo(Position.latitude, Position.longitude) - courseRad;

                    // keep the arrow on the upper half circle
                    if (Math.sin(bng - Math.PI / 2) > 0.0) {
                        if (Math.cos(bng - Math.PI / 2) > 0.0) {
                            bng = Math.PI / 2;
                        } else {
                            bng = 3 * Math.PI / 2;
                        }
                    }

                    // angle2 turns the north-based bearing into a screen angle where 0 points
                    // right and y grows downward. angle3 and angle4 point to the two sides of the
                    // arrow's base.
                    double angle2 = bng - Math.PI / 2;
                    double angle3 = angle2 + Math.PI / 2;
                    double angle4 = angle2 - Math.PI / 2;

                    // draw arrow
                    int lengtharr = radius + radius2 + radius2;
                    gr.setColor(0x00FF00);
                    // The tip sits radius2 outside the ring and the base 3 pixels outside it, 6
                    // pixels to each side, all shifted one pixel.
                    gr.fillTriangle((int) (1 + centerHor + lengtharr * Math.cos(angle2)),
                            (int) (1 + centerVer + lengtharr * Math.sin(angle2)),
                            (int) (1 + centerHor + (radius + 3) * Math.cos(angle2) + 6.0 * Math.cos(angle3)),
                            (int) (1 + centerVer + (radius + 3) * Math.sin(angle2) + 6.0 * Math.sin(angle3)),
                            (int) (1 + centerHor + (radius + 3) * Math.cos(angle2) + 6.0 * Math.cos(angle4)),
                            (int) (1 + centerVer + (radius + 3) * Math.sin(angle2) + 6.0 * Math.sin(angle4)));

                    // draw ETA (estimated time of arrival)
                    double eTA = dist / Position.speed;
                    // Example: 30 km at 60 km/h gives 0.5, so h is 0, m is 0 and the minutes are
                    // 30, which shows "00:30". A speed of 0 makes the quotient infinite, the int
                    // cast gives Integer.MAX_VALUE, and the text becomes "--:--".
                    int h = (int) (eTA / 24.0);
                    int m = (int) (eTA - h * 24);
                    // Values of h above 9 show "--:--". A positive h is written in front followed
                    // by a space, and minutes are padded to two digits.
                    String sETA = h > 9 ? "--:--" : ((h > 0 ? String.valueOf(h) + ' ' : "") + TileMath.padTwoDigits(m) + ':' + TileMath.padTwoDigits((int) ((eTA - h * 24 - m) * 60.0)));
                    String eTAVal = "ETA " + sETA;
                    gr.setColor(0x20FF20);
                    gr.drawString(eTAVal, viewLeft, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (screenMode == 5) {
                // Track statistics screen: name, point count, total distance, average and current
                // speed in five rows, or a notice when no track is open.
                gr.setColor(0x8000);
                gr.fillRoundRect(viewLeft, viewTop, viewWidth, fontHeight, 10, 10);
                gr.setColor(0xFFFFFF);
                gr.drawString(Localizer.getString("trackstat"), screenCenterX, viewTop,
                        Graphics.TOP | Graphics.HCENTER);
                // Centres five text rows in the view. Example: height 320 with font 20 gives (320
                // - 100) / 2 = 110.
                int indent = (viewHeight - viewTop - fontHeight * 5) / 2;
                if (trackLayer != null) {
                    String traceName = trackLayer.name;
                    String traceSize = Localizer.getString("points") + ": " + String.valueOf(trackLayer.pointCount());
                    gr.setColor(0x505050);
                    gr.fillRect(viewLeft, viewTop + indent, viewWidth,
                            fontHeight);
                    gr.setColor(0xFFFFFF);
                    gr.drawString(traceName, screenCenterX, viewTop + indent,
                            Graphics.TOP | Graphics.HCENTER);
                    gr.drawString(traceSize, screenCenterX, viewTop + fontHeight + indent,
                            Graphics.TOP | Graphics.HCENTER);

                    double tD = trackLayer.totalDistance();
                    // Distances under 10 km keep three decimals and longer ones one decimal,
                    // truncated. Example: 3.14159 shows 3.141 and 12.345 shows 12.3.
                    double tDRounded = (tD < 10.0) ? ((int) (tD * 1000.0)) / 1000.0 : ((int) (tD * 10.0)) / 10.0;

                    String strDistance = Localizer.getString("totdist") + ": " + String.valueOf(tDRounded) + Localizer.getString("km");
                    gr.setColor(0x505050);
                    gr.fillRect(viewLeft, viewTop + indent + fontHeight + fontHeight,
                            viewWidth, fontHeight);
                    gr.setColor(0xFFFFFF);
                    gr.drawString(strDistance, screenCenterX, viewTop + indent + fontHeight + fontHeight,
                            Graphics.TOP | Graphics.HCENTER);

                    double avSpeed = trackLayer.averageSpeed();
                    // Truncated to one decimal, not rounded. Example: 45.67 shows 45.6.
                    double avSpeedRounded = (int) (avSpeed * 10.0) / 10.0;

                    String valAvgSpeed = Localizer.getString("avgspeed") + ": " + String.valueOf(avSpeedRounded) + Localizer.getString("kmh");
                    gr.drawString(valAvgSpeed, screenCenterX, viewTop + indent + fontHeight + fontHeight + fontHeight,
                            Graphics.TOP | Graphics.HCENTER);

                    double curSpeed = Position.speed;
                    double curSpeedRounded = (int) (curSpeed * 10.0) / 10.0;

                    String valSpeed = Localizer.getString("speed") + ": " + String.valueOf(curSpeedRounded) + Localizer.getString("kmh");
                    gr.setColor(0x505050);
                    gr.fillRect(viewLeft, viewTop + indent + fontHeight + fontHeight + fontHeight + fontHeight,
                            viewWidth, fontHeight);
                    gr.setColor(0xFFFFFF);
                    gr.drawString(valSpeed, screenCenterX, viewTop + indent + fontHeight + fontHeight + fontHeight + fontHeight,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    // Without a track, one grey bar at the screen middle carries the notice.
                    gr.setColor(0x808080);
                    gr.fillRect(viewLeft, screenCenterY, viewWidth,
                            fontHeight);
                    gr.setColor(0xFFFFFF);
                    gr.drawString(Localizer.getString("noacttrack"), screenCenterX, screenCenterY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else if (screenMode == 4) {
                // Position screen: latitude, longitude, altitude, speed and GPS time, read from
                // the static Position fields even without a fix.
                gr.setColor(0x8000);
                gr.fillRoundRect(viewLeft, viewTop, viewWidth, fontHeight, 10, 10);
                gr.setColor(0xFFFFFF);
                gr.drawString(Localizer.getString("position"), screenCenterX, viewTop,
                        Graphics.TOP | Graphics.HCENTER);
                // Same five-row centring as the statistics screen, moved down by half a line.
                int indent = (viewHeight - viewTop - fontHeight * 5) / 2 + fontHeight / 2;
                // The second argument tells the formatter which coordinate it gets: 1 for latitude
                // and 2 for longitude. Config.coordinateFormat picks the notation.
                String latitudeVal = TileMath.formatCoordinate(Position.latitude, (byte) 1, Config.coordinateFormat);
                String longitudeVal = TileMath.formatCoordinate(Position.longitude, (byte) 2, Config.coordinateFormat);
                gr.setColor(0x505050);
                gr.fillRect(viewLeft, viewTop + indent, viewWidth, fontHeight);
                gr.setColor(0xFFFFFF);
                gr.drawString(latitudeVal, screenCenterX, viewTop + indent,
                        Graphics.TOP | Graphics.HCENTER);
                gr.drawString(longitudeVal, screenCenterX, viewTop + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
                String altitudeVal = String.valueOf(Position.altitude) + Position.altitudeUnit;
                gr.setColor(0x50);
                gr.fillRect(viewLeft, viewTop + fontHeight + fontHeight + indent, viewWidth, fontHeight);
                gr.setColor(0xFFFFFF);
                gr.drawString(altitudeVal, screenCenterX, viewTop + fontHeight + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
                String timeVal = Position.timeText;
                String speedVal = String.valueOf(Position.speed) + Localizer.getString("kmh");
                gr.drawString(speedVal, screenCenterX, viewTop + fontHeight + fontHeight + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
                gr.setColor(0x500000);
                gr.fillRect(viewLeft, viewTop + fontHeight + fontHeight + fontHeight + fontHeight + indent, viewWidth, fontHeight);
                gr.setColor(0xFFFFFF);

                gr.drawString(timeVal, screenCenterX, viewTop + fontHeight + fontHeight + fontHeight + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);

            } else if (screenMode == 7) {
                // Travel screen: speed, course, time, trip distance and the stored odometer.
                gr.setColor(0x8000);
                gr.fillRoundRect(viewLeft, viewTop, viewWidth, fontHeight, 10, 10);
                gr.setColor(0xFFFFFF);
                gr.drawString(Localizer.getString("travel"), screenCenterX, viewTop,
                        Graphics.TOP | Graphics.HCENTER);
                int indent = (viewHeight - viewTop - fontHeight * 5) / 2 + fontHeight / 2;
                String speedVal = String.valueOf(Position.speed) + Localizer.getString("kmh");
                String courseVal = String.valueOf(Position.courseText) + '\u00b0';
                gr.setColor(0x505050);
                gr.fillRect(viewLeft, viewTop + indent, viewWidth, fontHeight);
                gr.setColor(0xFFFFFF);
                gr.drawString(speedVal, screenCenterX, viewTop + indent,
                        Graphics.TOP | Graphics.HCENTER);
                gr.drawString(courseVal, screenCenterX, viewTop + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
                String timeVal = Position.timeText;
                gr.setColor(0x50);
                gr.fillRect(viewLeft, viewTop + fontHeight + fontHeight + indent, viewWidth, fontHeight);
                gr.setColor(0xFFFFFF);
                gr.drawString(timeVal, screenCenterX, viewTop + fontHeight + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
                // Trip distance comes from the tracker's running total, while the odometer value
                // comes from Config.
                String tripVal = TileMath.formatKilometres(Position.totalDistance) + Localizer.getString("km");
                String odometerVal = TileMath.formatKilometres(Config.odometer) + Localizer.getString("km");
                gr.drawString(tripVal, screenCenterX, viewTop + fontHeight + fontHeight + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
                gr.setColor(0x500000);
                gr.fillRect(viewLeft, viewTop + fontHeight + fontHeight + fontHeight + fontHeight + indent, viewWidth, fontHeight);
                gr.setColor(0xFFFFFF);
                gr.drawString(odometerVal, screenCenterX, viewTop + fontHeight + fontHeight + fontHeight + fontHeight + indent,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (screenMode == 3) {
                // Profile screen: only a title bar here; the track draws its own profile below it.
                gr.setColor(0x8000);
                gr.fillRoundRect(viewLeft, viewTop, viewWidth, fontHeight, 10, 10);
                gr.setColor(0xFFFFFF);
                gr.drawString(Localizer.getString("trheight"), screenCenterX, viewTop,
                        Graphics.TOP | Graphics.HCENTER);
                paintTrack(gr);
            } else {
                // Map branch for mode 1, mode 2 and any other mode value. Tile positions are
                // worked out from the centre pixel.
                int mapTileX = centerPixelX;  // map center x
                int mapTileY = centerPixelY;  // map center y

                // tile
                int layerX = TileMath.tileXFromPixel(mapTileX);
                int layerY = TileMath.tileYFromPixel(mapTileY);

                // The centre's offset inside its tile, which equals x mod 256 for non-negative x.
                // Example: 1000 - 1000 / 256 * 256 = 1000 - 768 = 232.
                int tileOffsetX = mapTileX - mapTileX / 256 * 256;
                int tileOffsetY = mapTileY - mapTileY / 256 * 256;

                // Calibration offsets move only map type 8, so that layer can be lined up against
                // the others.
                int dX = (this.mapType == 8) ? offsetX : 0;
                int dY = (this.mapType == 8) ? offsetY : 0;

                if (screenMode == 1) {
                    // The real screen Graphics is kept here because gr may be redirected to the
                    // off-screen image.
                    Graphics screenGraphics = gr;
                    // the rotated map is drawn on an image big enough for the screen diagonal
                    int newSize = (int) Math.sqrt(viewWidth * viewWidth / 4 + viewHeight * viewHeight / 4);
                    // The image side equals the screen diagonal so the rotated image still covers
                    // the screen at any angle. Example: 240 by 320 gives sqrt(14400 + 25600) = 200
                    // and a side of 400, limited to 256 when Config.limitRotation is set.
                    int sizeIm = newSize + newSize;

                    // limit size
                    if (Config.limitRotation && sizeIm > 256) {
                        sizeIm = 256;
                    }

                    // Saved screen geometry and centre, which the finally block puts back.
                    int mapTileX0 = centerPixelX;
                    int mapTileY0 = centerPixelY;
                    int centerX = screenCenterX;
                    int centerY = screenCenterY;
                    int w = viewWidth;
                    int h = viewHeight;

                    // Set by the rotation catch below so the finally block also restores the
                    // geometry after a failure.
                    boolean outOfMemory = false;
                    try {
                        if (rotatingMap) {
                            // draw on image
                            if (mapImage == null || mapImage.getWidth() != sizeIm) {
                                mapImage = Image.createImage(sizeIm, sizeIm);
                            }
                            gr = mapImage.getGraphics();
                            gr.setColor(0x000000);
                            // The image is cleared to black each frame so areas without tiles do
                            // not show the previous frame.
                            gr.fillRect(0, 0, sizeIm - 1, sizeIm - 1);
                        } else {
                            mapImage = null;
                        }

                        // For the rest of the drawing the shared view geometry describes the
                        // image, so tile, scale and mark code work in image coordinates. viewLeft
                        // and viewTop stay 0.
                        if (rotatingMap) {
                            viewWidth = sizeIm;
                            viewHeight = sizeIm;
                            screenCenterX = viewWidth / 2;
                            screenCenterY = screenCenterX;

                            // recalc the tile position
                            int rotTileX = centerPixelX;
                            int rotTileY = centerPixelY;
                            layerX = TileMath.tileXFromPixel(rotTileX);
                            layerY = TileMath.tileYFromPixel(rotTileY);
                            tileOffsetX = rotTileX - rotTileX / 256 * 256;
                            tileOffsetY = rotTileY - rotTileY / 256 * 256;
                        }

                        // Layer 1 is painted when bit 0 of layerMode is set. Layer 2 follows later
                        // and is painted on top.
                        if ((layerMode & 1) == 1) {
                            MapTile mapTile = getTile(layerX, layerY, (byte) 1);
                            if (mapTile != null) {
                                // The tile's top-left corner is the screen centre minus the offset
                                // inside the tile. Example: centre x 120 and offset 232 put the
                                // tile at x -112.
                                mapTile.paint(gr,
                                        screenCenterX - tileOffsetX + dX, screenCenterY - tileOffsetY + dY,
                                        viewLeft, viewWidth, viewTop, viewHeight);
                            }

                            // paint the neighbouring tiles
                            if (!MapStore.isSafeMode()) {
                                // A left neighbour is needed only when the centre tile's left edge
                                // is right of 0. Its offset plus 256 places it exactly 256 pixels
                                // left of the centre tile.
                                if (screenCenterX - tileOffsetX > 0) {
                                    int tileX1 = this.centerPixelX - 256;
                                    int tileY1 = this.centerPixelY;
                                    int layerXp = TileMath.tileXFromPixel(tileX1);
                                    int layerYp = TileMath.tileYFromPixel(tileY1);
                                    // Example: centre pixel 1000 gives tileX1 744 with offset 232;
                                    // adding 256 gives 488, so it is drawn at 120 - 488 = -368,
                                    // which is -112 - 256.
                                    int offsetXp = tileX1 - tileX1 / 256 * 256 + 256;
                                    int offsetYp = tileY1 - tileY1 / 256 * 256;
                                    MapTile mapTile1 = getTile(layerXp, layerYp, (byte) 1);
                                    if (mapTile1 != null) {
                                        mapTile1.paint(gr,
                                                screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }

                                // A right neighbour is needed only when the centre tile's right
                                // edge (left edge plus 256) is left of the view's right edge.
                                if (screenCenterX - tileOffsetX + 256 < viewWidth) {
                                    int tileX1 = this.centerPixelX + 256;
                                    int tileY1 = this.centerPixelY;
                                    int layerXp = TileMath.tileXFromPixel(tileX1);
                                    int layerYp = TileMath.tileYFromPixel(tileY1);
                                    int offsetXp = tileX1 - tileX1 / 256 * 256 - 256;
                                    int offsetYp = tileY1 - tileY1 / 256 * 256;
                                    MapTile mapTile1 = getTile(layerXp, layerYp, (byte) 1);
                                    if (mapTile1 != null) {
                                        mapTile1.paint(gr,
                                                screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }

                                // When the centre tile's top edge is below 0, the row above is
                                // filled: the left and right corners under the same conditions as
                                // before, then the tile straight above.
                                if (screenCenterY - tileOffsetY > 0) {
                                    int tileY2 = this.centerPixelY - 256;
                                    int layerYp = TileMath.tileYFromPixel(tileY2);
                                    int offsetYp = tileY2 - tileY2 / 256 * 256 + 256;

                                    if (screenCenterX - tileOffsetX > 0) {
                                        int tileX2 = this.centerPixelX - 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 + 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr,
                                                    screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    if (screenCenterX - tileOffsetX + 256 < viewWidth) {
                                        int tileX2 = this.centerPixelX + 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 - 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr,
                                                    screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    // The tile straight above is always drawn once the row above
                                    // is needed. The tiles drawn never go past a 3 by 3 block
                                    // around the centre.
                                    int tileX2 = this.centerPixelX;
                                    int layerXp = TileMath.tileXFromPixel(tileX2);
                                    int offsetXp = tileX2 - tileX2 / 256 * 256;
                                    MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                    if (mapTile2 != null) {
                                        mapTile2.paint(gr, screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }

                                // The row below mirrors the row above, with the offset lowered by
                                // 256 so the tiles sit under the centre tile.
                                if (screenCenterY - tileOffsetY + 256 < viewHeight) {
                                    int tileY2 = this.centerPixelY + 256;
                                    int layerYp = TileMath.tileYFromPixel(tileY2);
                                    int offsetYp = tileY2 - tileY2 / 256 * 256 - 256;

                                    if (screenCenterX - tileOffsetX > 0) {
                                        int tileX2 = this.centerPixelX - 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 + 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr, screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    if (screenCenterX - tileOffsetX + 256 < viewWidth) {
                                        int tileX2 = this.centerPixelX + 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 - 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr, screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    int tileX2 = this.centerPixelX;
                                    int layerXp = TileMath.tileXFromPixel(tileX2);
                                    int offsetXp = tileX2 - tileX2 / 256 * 256;
                                    MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                    if (mapTile2 != null) {
                                        mapTile2.paint(gr, screenCenterX - offsetXp + dX, screenCenterY - offsetYp + dY,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }
                            }

                            // overlay the calibration map type
                            if (Config.calibrationMode && this.mapType != 8) {
                                int mapTileX2 = centerPixelX;
                                int mapTileY2 = centerPixelY;
                                int layerXp = TileMath.tileXFromPixel(mapTileX2);
                                int layerYp = TileMath.tileYFromPixel(mapTileY2);
                                int offsetXp = mapTileX2 - mapTileX2 / 256 * 256;
                                int offsetYp = mapTileY2 - mapTileY2 / 256 * 256;
                                // mapType is briefly set to 8 so getTile finds or creates the tile
                                // keyed as type 8. The finally block puts the real type back even
                                // if getTile throws.
                                byte tp = this.mapType;
                                this.mapType = 8;
                                MapTile mapTile2;
                                try {
                                    mapTile2 = getTile(layerXp, layerYp, (byte) 1);
                                } finally {
                                    this.mapType = tp;
                                }
                                if (mapTile2 != null) {
                                    // The overlay is shifted by offsetX and offsetY, so arrow
                                    // presses in calibration mode move it against the base map.
                                    mapTile2.paint(gr,
                                            screenCenterX - offsetXp + offsetX, screenCenterY - offsetYp + offsetY,
                                            viewLeft, viewWidth, viewTop, viewHeight);
                                }
                            }
                        }

                        // Layer 2 is painted after layer 1, so with layerMode 3 it lies on top.
                        // Its tile position is recomputed from the centre, and it gets no
                        // calibration shift.
                        if ((layerMode & 2) == 2) {
                            layerX = TileMath.tileXFromPixel(centerPixelX);
                            layerY = TileMath.tileYFromPixel(centerPixelY);

                            tileOffsetX = centerPixelX - centerPixelX / 256 * 256;
                            tileOffsetY = centerPixelY - centerPixelY / 256 * 256;
                            MapTile mapTile = getTile(layerX, layerY, (byte) 2);
                            if (mapTile != null) {
                                // Same placement rule as layer 1: the tile's corner is the screen
                                // centre minus the offset inside the tile.
                                mapTile.paint(gr, screenCenterX - tileOffsetX, screenCenterY - tileOffsetY,
                                        viewLeft, viewWidth, viewTop, viewHeight);
                            }

                            // The neighbour ring for layer 2 follows the same edge tests and
                            // offsets as for layer 1.
                            if (!MapStore.isSafeMode()) {
                                if (screenCenterX - tileOffsetX > 0) {
                                    int tileX1 = this.centerPixelX - 256;
                                    int tileY1 = this.centerPixelY;
                                    int layerXp = TileMath.tileXFromPixel(tileX1);
                                    int layerYp = TileMath.tileYFromPixel(tileY1);
                                    int offsetXp = tileX1 - tileX1 / 256 * 256 + 256;
                                    int offsetYp = tileY1 - tileY1 / 256 * 256;
                                    MapTile mapTile1 = getTile(layerXp, layerYp, (byte) 2);
                                    if (mapTile1 != null) {
                                        mapTile1.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }

                                if (screenCenterX - tileOffsetX + 256 < viewWidth) {
                                    int tileX1 = this.centerPixelX + 256;
                                    int tileY1 = this.centerPixelY;
                                    int layerXp = TileMath.tileXFromPixel(tileX1);
                                    int layerYp = TileMath.tileYFromPixel(tileY1);
                                    int offsetXp = tileX1 - tileX1 / 256 * 256 - 256;
                                    int offsetYp = tileY1 - tileY1 / 256 * 256;
                                    MapTile mapTile1 = getTile(layerXp, layerYp, (byte) 2);
                                    if (mapTile1 != null) {
                                        mapTile1.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }

                                if (screenCenterY - tileOffsetY > 0) {
                                    int tileY2 = this.centerPixelY - 256;
                                    int layerYp = TileMath.tileYFromPixel(tileY2);
                                    int offsetYp = tileY2 - tileY2 / 256 * 256 + 256;

                                    if (screenCenterX - tileOffsetX > 0) {
                                        int tileX2 = this.centerPixelX - 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 + 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 2);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    if (screenCenterX - tileOffsetX + 256 < viewWidth) {
                                        int tileX2 = this.centerPixelX + 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 - 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 2);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    int tileX2 = this.centerPixelX;
                                    int layerXp = TileMath.tileXFromPixel(tileX2);
                                    int offsetXp = tileX2 - tileX2 / 256 * 256;
                                    MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 2);
                                    if (mapTile2 != null) {
                                        mapTile2.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }

                                if (screenCenterY - tileOffsetY + 256 < viewHeight) {
                                    int tileY2 = this.centerPixelY + 256;
                                    int layerYp = TileMath.tileYFromPixel(tileY2);
                                    int offsetYp = tileY2 - tileY2 / 256 * 256 - 256;

                                    if (screenCenterX - tileOffsetX > 0) {
                                        int tileX2 = this.centerPixelX - 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 + 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 2);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    if (screenCenterX - tileOffsetX + 256 < viewWidth) {
                                        int tileX2 = this.centerPixelX + 256;
                                        int layerXp = TileMath.tileXFromPixel(tileX2);
                                        int offsetXp = tileX2 - tileX2 / 256 * 256 - 256;
                                        MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 2);
                                        if (mapTile2 != null) {
                                            mapTile2.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                    viewLeft, viewWidth, viewTop, viewHeight);
                                        }
                                    }

                                    int tileX2 = this.centerPixelX;
                                    int layerXp = TileMath.tileXFromPixel(tileX2);
                                    int offsetXp = tileX2 - tileX2 / 256 * 256;
                                    MapTile mapTile2 = getTile(layerXp, layerYp, (byte) 2);
                                    if (mapTile2 != null) {
                                        mapTile2.paint(gr, screenCenterX - offsetXp, screenCenterY - offsetYp,
                                                viewLeft, viewWidth, viewTop, viewHeight);
                                    }
                                }
                            }
                        }

                        // Separate try so a failure while allocating buffers or rotating (for
                        // example running out of memory) turns rotation off instead of losing the
                        // whole frame.
                        try {
                            if (rotatingMap) {
                                // render the rotated image
                                int sw = mapImage.getWidth();
                                int sh = sw;

                                // reuse the pixel buffers while the size is unchanged
                                if (pixelBuffer != null) {
                                    // New arrays are made only when the image size changes. The
                                    // old ones are dropped first so both do not have to be held at
                                    // once.
                                    if (pixelBuffer.length != sw * sh) {
                                        pixelBuffer = null;
                                        rotatedBuffer = null;
                                        pixelBuffer = new int[sw * sh];
                                        rotatedBuffer = new int[sw * sh];
                                    }
                                } else {
                                    pixelBuffer = new int[sw * sh];
                                    rotatedBuffer = new int[sw * sh];
                                }

                                // Copies the whole square image into pixelBuffer, one row of sw
                                // ints after another.
                                mapImage.getRGB(pixelBuffer, 0, sw, 0, 0, sw, sh);
                                // The rotation angle is the negative course, so the travel
                                // direction ends up at the top. The last two arguments are the
                                // difference between the current centre and the one saved before
                                // drawing.
                                TileMath.rotateImage(pixelBuffer, rotatedBuffer, -courseRad, sw, sh, centerPixelX - mapTileX0, centerPixelY - mapTileY0);
                                // The result is drawn centred on the real screen centre. The image
                                // is larger than the screen, so only the part on the screen is
                                // drawn: MicroEmulator's drawRGB does not clip.
                                int cutX = Math.max(0, sw / 2 - centerX);
                                int cutY = Math.max(0, sh / 2 - centerY);
                                screenGraphics.drawRGB(rotatedBuffer, cutY * sw + cutX, sw, centerX - sw / 2 + cutX, centerY - sh / 2 + cutY,
                                        Math.min(sw - cutX, w), Math.min(sh - cutY, h), false);
                            } else {
                                // Without rotation the buffers are released so their memory can be
                                // reused.
                                pixelBuffer = null;
                                rotatedBuffer = null;
                            }
                        } catch (Throwable ex2) {
                            // On failure the unrotated image is drawn at the top-left as a
                            // fallback, and rotation is switched off both for this frame and in
                            // Config.
                            pixelBuffer = null;
                            rotatedBuffer = null;
                            try {
                                screenGraphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            } catch (Throwable ex3) {
                            }
                            // Clearing these makes the later mark, radar and compass code treat
                            // the frame as unrotated.
                            rotatingMap = false;
                            compassVisible = false;
                            outOfMemory = true;
                            Config.rotateMap = false;
                            screenGraphics.setColor(0xFF0000);
                            screenGraphics.drawString("Out of memory!", viewWidth, screenCenterY, Graphics.TOP | Graphics.RIGHT);
                        }
                    } finally {
                        // restore the screen geometry after drawing on the image
                        if (rotatingMap || outOfMemory) {
                            // Runs after success, failure or any exception. It puts back the
                            // screen Graphics, view size, screen centre and map centre, so any
                            // centre change made while drawing is undone.
                            gr = screenGraphics;
                            viewWidth = w;
                            viewHeight = h;
                            screenCenterX = centerX;
                            screenCenterY = centerY;
                            centerPixelX = mapTileX0;
                            centerPixelY = mapTileY0;
                        }
                    }

                    // draw scale information
                    if (showScale) {
                        // The scale step is chosen to fit in a third of the view width, using the
                        // centre latitude because the distance per pixel depends on latitude.
                        updateScale(latitude, zoom, (viewWidth - viewLeft) / 3);
                        // Grid lines sit at plus and minus halfRange from the centre and then
                        // every scalePixels, four on each side of both axes.
                        int halfRange = scalePixels / 2;

                        // The dark pass is drawn one pixel down and right first, so the light
                        // lines drawn over it get a shadow.
                        gr.setColor(0x303030);
                        for (int i = 0; i < 4; i++) {
                            gr.drawLine(screenCenterX - halfRange - i * scalePixels + 1, viewTop + 1,
                                    screenCenterX - halfRange - i * scalePixels + 1, viewHeight + 1);
                            gr.drawLine(screenCenterX + halfRange + i * scalePixels + 1, viewTop + 1,
                                    screenCenterX + halfRange + i * scalePixels + 1, viewHeight + 1);
                            gr.drawLine(viewLeft + 1, screenCenterY - halfRange - i * scalePixels + 1,
                                    viewWidth + 1, screenCenterY - halfRange - i * scalePixels + 1);
                            gr.drawLine(viewLeft + 1, screenCenterY + halfRange + i * scalePixels + 1,
                                    viewWidth + 1, screenCenterY + halfRange + i * scalePixels + 1);
                        }

                        gr.setColor(0xCFCFCF);
                        for (int i = 0; i < 4; i++) {
                            gr.drawLine(screenCenterX - halfRange - i * scalePixels, viewTop,
                                    screenCenterX - halfRange - i * scalePixels, viewHeight);
                            gr.drawLine(screenCenterX + halfRange + i * scalePixels, viewTop,
                                    screenCenterX + halfRange + i * scalePixels, viewHeight);
                            gr.drawLine(viewLeft, screenCenterY - halfRange - i * scalePixels,
                                    viewWidth, screenCenterY - halfRange - i * scalePixels);
                            gr.drawLine(viewLeft, screenCenterY + halfRange + i * scalePixels,
                                    viewWidth, screenCenterY + halfRange + i * scalePixels);
                        }

                        // The label is drawn just below the centre, with three dark copies shifted
                        // by a pixel behind the white text.
                        String scaleText = String.valueOf(scaleValue) + scaleUnit;

                        gr.setColor(0x000000);
                        gr.drawString(scaleText, screenCenterX + 1,
                                1 + screenCenterY + halfRange, Graphics.TOP | Graphics.HCENTER);
                        gr.drawString(scaleText, screenCenterX,
                                -1 + screenCenterY + halfRange, Graphics.TOP | Graphics.HCENTER);
                        gr.drawString(scaleText, screenCenterX - 1,
                                -1 + screenCenterY + halfRange, Graphics.TOP | Graphics.HCENTER);
                        gr.setColor(0xFFFFFF);
                        gr.drawString(scaleText, screenCenterX,
                                screenCenterY + halfRange, Graphics.TOP | Graphics.HCENTER);
                    }

                    // draw marks
                    if (Config.showWaypoints && overlays.size() != 0) {
                        // Marks use a small font, and the finally block restores the previous font
                        // even if drawing fails.
                        Font oldFont = gr.getFont();
                        gr.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
                        try {
                            // Walking backwards means earlier marks are drawn last and end up on
                            // top.
                            for (int i = overlays.size() - 1; i >= 0; i--) {
                                Waypoint2 label = (Waypoint2) overlays.elementAt(i);
                                // Turns the mark's world pixel into a screen pixel relative to the
                                // centre at the current zoom.
                                int x = TileMath.lonToPixelX(label.longitude, zoom) - centerPixelX + screenCenterX;
                                int y = TileMath.latToPixelY(label.latitude, zoom) - centerPixelY + screenCenterY;

                                // On a rotated map the point is turned around the screen centre by
                                // the course, matching the rotated tiles.
                                if (rotatingMap) {
                                    int kX = x;
                                    int kY = y;
                                    x = toScreenX(kX, kY);
                                    y = toScreenY(kX, kY);
                                }

                                // Three nested squares in red to orange mark the spot, and a white
                                // box with the label sits 5 pixels above it.
                                if (isInView(x, y)) {
                                    gr.setColor(0xFF0000);
                                    gr.drawRect(x - 1, y - 1, 3, 3);
                                    gr.setColor(0xFF5000);
                                    gr.drawRect(x - 2, y - 2, 5, 5);
                                    gr.setColor(0xFF8000);
                                    gr.drawRect(x - 3, y - 3, 7, 7);
                                    gr.setColor(0xFFFFFF);

                                    String labelValue = label.label;

                                    // The box is one pixel wider than the text and centred on the
                                    // mark.
                                    int width = gr.getFont().stringWidth(labelValue) + 1;
                                    int height = gr.getFont().getHeight();
                                    gr.fillRect(x - width / 2 - 1, y - 5 - height, width + 2, height);

                                    gr.setColor(0x202F5F);
                                    gr.drawString(labelValue, x - width / 2, y - 5, Graphics.BOTTOM | Graphics.LEFT);
                                }
                            }
                        } finally {
                            gr.setFont(oldFont);
                        }
                    }

                    // Drawing order sets stacking: track, then route, then radar users on top.
                    if (trackLayer != null) {
                        trackLayer.draw(gr, screenCenterX, screenCenterY);
                    }

                    if (routeLayer != null) {
                        routeLayer.draw(gr, screenCenterX, screenCenterY);
                    }

                    // paintNetRadar also shows a status or an empty-list message in the screen
                    // middle.
                    if (netRadar != null) {
                        paintNetRadar(netRadar.users, gr);
                    }

                    // cross hair
                    if (followPosition) {
                        // The cross-hair colour shows whether the map is following the position.
                        gr.setColor(0xD0D0D0);
                    } else {
                        gr.setColor(0xFFFF50);
                    }

                    // Light arms from 5 to 10 pixels out, then dark arms from 10 to 15, so the
                    // cross shows on both light and dark tiles.
                    gr.drawLine(screenCenterX, screenCenterY - 5, screenCenterX, screenCenterY - 10);
                    gr.drawLine(screenCenterX, screenCenterY + 5, screenCenterX, screenCenterY + 10);
                    gr.drawLine(screenCenterX - 5, screenCenterY, screenCenterX - 10, screenCenterY);
                    gr.drawLine(screenCenterX + 5, screenCenterY, screenCenterX + 10, screenCenterY);

                    gr.setColor(0x202020);
                    gr.drawLine(screenCenterX, screenCenterY - 10, screenCenterX, screenCenterY - 15);
                    gr.drawLine(screenCenterX, screenCenterY + 10, screenCenterX, screenCenterY + 15);
                    gr.drawLine(screenCenterX - 10, screenCenterY, screenCenterX - 15, screenCenterY);
                    gr.drawLine(screenCenterX + 10, screenCenterY, screenCenterX + 15, screenCenterY);

                    // Coordinates are formatted only when they will be drawn; otherwise s1 and s2
                    // stay null and the drawing below is skipped too.
                    if (Config.showCoordinates) {
                        s1 = TileMath.formatCoordinate(latitude, (byte) 1, Config.coordinateFormat);
                        s2 = TileMath.formatCoordinate(longitude, (byte) 2, Config.coordinateFormat);
                    }

                    String mapTitle = null;

                    // The title depends on mapType. For types 0, 4 and 16, layerMode 1 selects the
                    // "surface" word and any other mode the "map" word; type 8 always uses "map".
                    // Each title ends with the zoom over the maximum.
                    if (mapType == 0) {
                        mapTitle = (layerMode == 1) ? ("Google " + Localizer.getString("surface")) : ("Google " + Localizer.getString("map"));
                        mapTitle += " M:" + Integer.toString(zoom) + '/' + maxZoomLabel;
                    } else if (mapType == 4) {
                        mapTitle = (layerMode == 1) ? ("VE " + Localizer.getString("surface")) : ("VE " + Localizer.getString("map"));
                        mapTitle += " M:" + Integer.toString(zoom) + '/' + maxZoomLabel;
                    } else if (mapType == 8) {
                        mapTitle = Localizer.getString("map");
                        mapTitle += " M:" + Integer.toString(zoom) + '/' + maxZoomLabel;
                    } else if (mapType == 16) {
                        mapTitle = (layerMode == 1) ? ("Yahoo " + Localizer.getString("surface")) : ("Yahoo " + Localizer.getString("map"));
                        mapTitle += " M:" + Integer.toString(zoom) + '/' + maxZoomLabel;
                    }

                    // Text is drawn twice, first black one pixel down and right, then white in
                    // place, which gives a shadow.
                    gr.setColor(0x000000);
                    if (Config.showCoordinates) {
                        gr.drawString(s1, viewWidth + 1, viewHeight + 1 - fontHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString(s2, viewWidth + 1, viewHeight + 1,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    gr.setColor(0xFFFFFF);

                    if (Config.showCoordinates) {
                        gr.drawString(s1, viewWidth, viewHeight - fontHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString(s2, viewWidth, viewHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    // draw text information at the top
                    Font oldFont = gr.getFont();
                    // The title uses a small font, and the previous font is put back right after.
                    gr.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));

                    gr.setColor(0x000000);
                    gr.drawString(mapTitle, viewLeft + 1, viewTop + 1,
                            Graphics.LEFT | Graphics.TOP);
                    gr.setColor(0xFFFFFF);
                    gr.drawString(mapTitle, viewLeft, viewTop,
                            Graphics.LEFT | Graphics.TOP);
                    gr.setFont(oldFont);

                    // loading progress
                    if (pendingLoads > 0) {
                        // Example: 3 pending loads with 5 tiles not done and 5120 bytes loaded
                        // show the "wait" text with 3/5 and the "loaded" text with 5kb.
                        String pending = Localizer.getString("wait") + Integer.toString(pendingLoads) + '/' + Integer.toString(pendingTiles.size());
                        String loaded = Localizer.getString("loaded") + Integer.toString(loadedBytes / 1024) + "kb";

                        gr.setColor(0x000000);
                        gr.drawString(pending, viewWidth + 1, viewTop + 1 + fontHeight,
                                Graphics.RIGHT | Graphics.TOP);
                        gr.drawString(loaded, viewWidth + 1, viewTop + fontHeight + 1 + fontHeight,
                                Graphics.RIGHT | Graphics.TOP);

                        gr.setColor(0xFF0000);
                        gr.drawString(pending, viewWidth, viewTop + fontHeight,
                                Graphics.RIGHT | Graphics.TOP);
                        gr.drawString(loaded, viewWidth, viewTop + fontHeight + fontHeight,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                    // Eight white copies at one to two pixels around the red text form an outline,
                    // with dX drawn above and dY below the middle line.
                    if (Config.calibrationMode) {
                        gr.setColor(0xFFFFFF);
                        gr.drawString("dX = " + String.valueOf(offsetX), viewWidth, screenCenterY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString("dY = " + String.valueOf(offsetY), viewWidth, screenCenterY + 1, Graphics.TOP | Graphics.RIGHT);
                        gr.drawString("dX = " + String.valueOf(offsetX), viewWidth, screenCenterY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString("dY = " + String.valueOf(offsetY), viewWidth, screenCenterY - 1, Graphics.TOP | Graphics.RIGHT);
                        gr.drawString("dX = " + String.valueOf(offsetX), viewWidth - 2, screenCenterY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString("dY = " + String.valueOf(offsetY), viewWidth - 2, screenCenterY + 1, Graphics.TOP | Graphics.RIGHT);
                        gr.drawString("dX = " + String.valueOf(offsetX), viewWidth - 2, screenCenterY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString("dY = " + String.valueOf(offsetY), viewWidth - 2, screenCenterY - 1, Graphics.TOP | Graphics.RIGHT);
                        gr.setColor(0xFF0000);
                        gr.drawString("dX = " + String.valueOf(offsetX), viewWidth - 1, screenCenterY, Graphics.BOTTOM | Graphics.RIGHT);
                        gr.drawString("dY = " + String.valueOf(offsetY), viewWidth - 1, screenCenterY, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                // compass
                if (screenMode == 2 || compassVisible) {
                    int size;
                    // The same size rule as the speedometer, but divided by 1.29. Example: 240
                    // gives 186, radius 93 and radius2 15.
                    if (viewWidth - viewLeft + 15 < viewHeight - viewTop) {
                        size = (viewWidth - viewLeft);
                    } else {
                        size = (viewHeight - viewTop - 30);
                    }
                    size = (int) (size / 1.29);

                    int radius = size / 2;
                    int radius2 = size / 12;

                    // paint the triangle indicating travel direction
                    if (screenMode == 2) {
                        // In compass mode the travel direction is always straight up, and the
                        // compass turns around it instead.
                        gr.setColor(0xA000);
                        gr.fillTriangle(screenCenterX - radius2, screenCenterY + radius + 2,
                                screenCenterX + radius2, screenCenterY + radius + 2,
                                screenCenterX, screenCenterY - radius + radius2 + radius2);
                    }

                    // paint an arrow to next waypoint
                    if (routeLayer != null && gpsActive) {
                        // Bearing to the waypoint minus the course, turned from north-based to
                        // screen angles. The green triangle sits on the ring in that direction and
                        // points towards the centre.
                        double angle = -courseRad + routeLayer.bearingTo(Position.latitude, Position.longitude) - Math.PI / 2;
                        double angle2 = angle + Math.PI;
                        double angle3 = angle2 + Math.PI / 2;
                        double angle4 = angle2 - Math.PI / 2;

                        // The point on the ring in the waypoint's direction, shifted 1 and 2
                        // pixels.
                        int x = (int) (screenCenterX + radius * Math.cos(angle) + 1.0);
                        int y = (int) (screenCenterY + radius * Math.sin(angle) + 2.0);
                        int d = radius2 + 7;
                        gr.setColor(0x20FF10);
                        gr.fillTriangle((int) (x + d * Math.cos(angle2) + 1.0),
                                (int) (y + d * Math.sin(angle2) + 1.0),
                                (int) (x + 7.0 * Math.cos(angle3) + 1.0),
                                (int) (y + 7.0 * Math.sin(angle3) + 1.0),
                                (int) (x + 7.0 * Math.cos(angle4) + 1.0),
                                (int) (y + 7.0 * Math.sin(angle4) + 1.0));
                        radius2 = d - 7;
                    }

                    // Screen angle of north. Example: course 0 gives -pi/2 (up), and course 90
                    // degrees turns it to -pi, so north is drawn to the left.
                    double angle = -courseRad - Math.PI / 2;

                    // The dark shadow ring and marks are drawn only for the compass shown over a
                    // rotating map.
                    if (compassVisible && screenMode == 1) {
                        // shadow of the compass ring
                        gr.setColor(0x000000);
                        gr.drawArc(drawX - radius + 1, drawY - radius + 1, size + 1, size + 1, 0, 360);
                        gr.drawArc(drawX - radius + 1 + 1, drawY - radius + 1 + 1, size - 1, size - 1, 0, 360);
                        gr.drawArc(drawX - radius + 1, drawY - radius + 1, size, size, 0, 360);
                        gr.drawArc(drawX - radius + 1 + 1, drawY - radius + 1 + 1, size, size, 0, 360);
                        gr.drawArc(drawX - radius + 1, drawY - radius + 1 + 1, size, size, 0, 360);
                        gr.drawArc(drawX - radius + 1 + 1, drawY - radius + 1, size, size, 0, 360);

                        for (int i = 0; i < 24; i++) {
                            // 24 marks 15 degrees apart. The four main directions (0, 6, 12, 18)
                            // get triangles instead of lines.
                            double a = angle + i * 0.26179938779914946;
                            // Marks 3, 9, 15 and 21 sit on the diagonals and are drawn 1.5 times
                            // longer.
                            if (i == 3 || i == 9 || i == 15 || i == 21) // longer marks between the main directions
                            {
                                gr.drawLine((int) (drawX + radius * Math.cos(a) + 1.0 + 1.0),
                                        (int) (1 + drawY + radius * Math.sin(a) + 1.0),
                                        (int) (drawX + (radius - radius2 * 1.5) * Math.cos(a) + 1.0 + 1.0),
                                        (int) (1 + drawY + (radius - radius2 * 1.5) * Math.sin(a) + 1.0));
                            } else if (i != 0 && i != 6 && i != 12 && i != 18) {
                                gr.drawLine((int) (drawX + radius * Math.cos(a) + 1.0 + 1.0),
                                        (int) (1 + drawY + radius * Math.sin(a) + 1.0),
                                        (int) (drawX + (radius - radius2) * Math.cos(a) + 1.0 + 1.0),
                                        (int) (1 + drawY + (radius - radius2) * Math.sin(a) + 1.0));
                            }
                        }
                    }

                    if (screenMode == 2) {
                        gr.setColor(0xFFFFFF);
                    } else {
                        gr.setColor(0x66FFCC);
                    }

                    // paint the compass ring
                    gr.drawArc(drawX - radius, drawY - radius, size + 1, size + 1, 0, 360);
                    // Six arcs shifted by a pixel draw a thick ring. In compass mode it is white,
                    // otherwise a green-blue colour.
                    gr.drawArc(drawX - radius + 1, drawY - radius + 1, size - 1, size - 1, 0, 360);
                    gr.drawArc(drawX - radius, drawY - radius, size, size, 0, 360);
                    gr.drawArc(drawX - radius + 1, drawY - radius + 1, size, size, 0, 360);
                    gr.drawArc(drawX - radius, drawY - radius + 1, size, size, 0, 360);
                    gr.drawArc(drawX - radius + 1, drawY - radius, size, size, 0, 360);

                    // paint the marks
                    for (int t = 0; t < 24; t++) {
                        // The mark loop repeats the shadow pass without the extra shift, in the
                        // ring colour.
                        double a = angle + t * 0.26179938779914946;
                        if (t == 3 || t == 9 || t == 15 || t == 21) // longer marks between the main directions
                        {
                            gr.drawLine((int) (drawX + radius * Math.cos(a) + 1.0),
                                    (int) (1 + drawY + radius * Math.sin(a)),
                                    (int) (drawX + (radius - radius2 * 1.5) * Math.cos(a) + 1.0),
                                    (int) (1 + drawY + (radius - radius2 * 1.5) * Math.sin(a)));
                        } else if (t != 0 && t != 6 && t != 12 && t != 18) {
                            gr.drawLine((int) (drawX + radius * Math.cos(a) + 1.0),
                                    (int) (1 + drawY + radius * Math.sin(a)),
                                    (int) (drawX + (radius - radius2) * Math.cos(a) + 1.0),
                                    (int) (1 + drawY + (radius - radius2) * Math.sin(a)));
                        }
                    }

                    // Shadow pass for the direction triangles and letters, offset by 1.5 pixels.
                    if (compassVisible && screenMode == 1) {
                        gr.setColor(0x000000);

                        double angchange = angle + Math.PI / 2;
                        double angchange2 = angle - Math.PI / 2;
                        // Radius grows by one so the triangles start just outside the ring line.
                        radius++;

                        // N
                        gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),
                                (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                        // Letters sit radius2 outside the ring and are moved up by half a font
                        // height to centre them on that point.
                        gr.drawString("N", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                        // NE
                        angle = angle + Math.PI / 4;

                        gr.drawString("NE", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);
                        angle = angle + Math.PI / 4;

                        // E
                        angchange = angle + Math.PI / 2;
                        angchange2 = angle - Math.PI / 2;
                        gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),
                                (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                        gr.drawString("E", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                        // SE
                        angle = angle + Math.PI / 4;

                        gr.drawString("SE", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);
                        angle = angle + Math.PI / 4;

                        // S
                        angchange = angle + Math.PI / 2;
                        angchange2 = angle - Math.PI / 2;
                        gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),
                                (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                        gr.drawString("S", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                        // SW
                        angle = angle + Math.PI / 4;

                        gr.drawString("SW", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);
                        angle = angle + Math.PI / 4;

                        // W
                        angchange = angle + Math.PI / 2;
                        angchange2 = angle - Math.PI / 2;
                        gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),
                                (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                                (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                                (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                        gr.drawString("W", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                        // NW
                        angle = angle + Math.PI / 4;

                        gr.drawString("NW", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);
                    }
                    angle = -courseRad - Math.PI / 2; // reset the North sector

                    if (screenMode == 2) {
                        gr.setColor(0xFFFFFF);
                    } else {
                        gr.setColor(0x66FFCC);
                    }

                    double angchange = angle + Math.PI / 2;
                    double angchange2 = angle - Math.PI / 2;
                    // A second increase: after the shadow pass the radius is two larger than at
                    // first, otherwise one larger.
                    radius++;

                    // Each main direction gets a triangle whose tip is radius2 inside the ring and
                    // whose base is 5 pixels to each side on the ring. The label angle steps by
                    // pi/4 from N through NW.
                    gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),//x1
                            (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),//y1
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                    gr.drawString("N", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;
                    gr.drawString("NE", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;

                    angchange = angle + Math.PI / 2;
                    angchange2 = angle - Math.PI / 2;
                    gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),//x1
                            (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),//y1
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                    gr.drawString("E", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;
                    gr.drawString("SE", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;

                    angchange = angle + Math.PI / 2;
                    angchange2 = angle - Math.PI / 2;
                    gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),//x1
                            (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),//y1
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                    gr.drawString("S", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;
                    gr.drawString("SW", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;

                    angchange = angle + Math.PI / 2;
                    angchange2 = angle - Math.PI / 2;
                    gr.fillTriangle((int) (screenCenterX + (radius - radius2) * Math.cos(angle) + 1.5),//x1
                            (int) (screenCenterY + (radius - radius2) * Math.sin(angle) + 1.5),//y1
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange) + 1.5),//x2
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange) + 1.5),//y2
                            (int) (screenCenterX + radius * Math.cos(angle) + 5.0 * Math.cos(angchange2) + 1.5),//x3
                            (int) (screenCenterY + radius * Math.sin(angle) + 5.0 * Math.sin(angchange2) + 1.5)); //y3

                    gr.drawString("W", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    angle = angle + Math.PI / 4;
                    gr.drawString("NW", (int) (screenCenterX + (radius + radius2) * Math.cos(angle) + 1.5), (int) (screenCenterY + (radius + radius2) * Math.sin(angle) - fontHeight / 2 + 1.5), Graphics.HCENTER | Graphics.TOP);

                    // Takes back two pixels before the needle is drawn: the starting radius after
                    // the shadow pass, one less otherwise.
                    radius = radius - 2;

                    if (screenMode == 2) {
                        // Needle half-length. Example: radius 93 and radius2 15 give 93 - 15 - 3 -
                        // 5 = 70.
                        int size2 = radius - radius2 - 3 - radius2 / 3;
                        // angle2 points to north on screen and angle3 the opposite way; the blue
                        // half of the needle points north and the red half south.
                        double angle2 = -courseRad - Math.PI / 2;
                        double angle3 = angle2 + Math.PI;

                        double angchange3 = angle2 + Math.PI / 2;
                        double angchange4 = angle2 - Math.PI / 2;
                        // compass needle, grayed while standing still
                        if (Position.speed > 3.0F) {
                            gr.setColor(0x0000FF);
                        } else {
                            gr.setColor(0x464646);
                        }

                        // Both halves share the base points radius2 to each side of the centre, at
                        // right angles to the needle.
                        gr.fillTriangle((int) (drawX + size2 * Math.cos(angle2) + 0.5),
                                (int) (drawY + size2 * Math.sin(angle2) + 0.5),
                                (int) (drawX + radius2 * Math.cos(angchange3) + 0.5),
                                (int) (drawY + radius2 * Math.sin(angchange3) + 0.5),
                                (int) (drawX + radius2 * Math.cos(angchange4) + 0.5),
                                (int) (drawY + radius2 * Math.sin(angchange4) + 0.5)); //y3

                        if (Position.speed > 3.0F) {
                            gr.setColor(0xFF0000);
                        } else {
                            gr.setColor(0x818181);
                        }

                        gr.fillTriangle((int) (drawX + size2 * Math.cos(angle3) + 0.5),
                                (int) (drawY + size2 * Math.sin(angle3) + 0.5),
                                (int) (drawX + radius2 * Math.cos(angchange3) + 0.5),
                                (int) (drawY + radius2 * Math.sin(angchange3) + 0.5),
                                (int) (drawX + radius2 * Math.cos(angchange4) + 0.5),
                                (int) (drawY + radius2 * Math.sin(angchange4) + 0.5)); //y3
                    }
                }

                if (gpsActive) {
                    // paint a triangle indicating the travel direction
                    if (screenMode == 1) {
                        double angle;
                        // On a rotating map the travel direction is always up, otherwise the arrow
                        // turns with the course.
                        if (rotatingMap) {
                            angle = -Math.PI / 2;
                        } else {
                            angle = courseRad - Math.PI / 2;
                        }

                        // The two base points lie 120 degrees to either side of the tip direction,
                        // 6 pixels from the marker.
                        double angchange = angle + 2.0943951023931957;
                        double angchange2 = angle - 2.0943951023931957;
                        // Arrow length grows with speed. Example: speed 10 gives getArrowSize(8) =
                        // 10 * 160 / 240 = 6 on a 240 wide view, so the tip is 12 pixels out.
                        int radius = getArrowSize((int) Position.speed - 2);
                        int finalRadius = radius + radius;

                        // shadow
                        gr.setColor(0x000000);
                        // The shadow triangle is drawn first, one pixel down and right.
                        gr.fillTriangle((int) (1 + drawX + finalRadius * Math.cos(angle)),
                                (int) (1 + drawY + finalRadius * Math.sin(angle)),
                                (int) (1 + drawX + 6.0 * Math.cos(angchange)),//x2
                                (int) (1 + drawY + 6.0 * Math.sin(angchange)),//y2
                                (int) (1 + drawX + 6.0 * Math.cos(angchange2)),//x3
                                (int) (1 + drawY + 6.0 * Math.sin(angchange2))); //y3

                        if (followPosition) {
                            gr.setColor(0x20FF10);
                        } else {
                            gr.setColor(0xFFFF10);
                        }

                        gr.fillTriangle((int) (drawX + finalRadius * Math.cos(angle)),
                                (int) (drawY + finalRadius * Math.sin(angle)),
                                (int) (drawX + 6.0 * Math.cos(angchange)),//x2
                                (int) (drawY + 6.0 * Math.sin(angchange)),//y2
                                (int) (drawX + 6.0 * Math.cos(angchange2)),//x3
                                (int) (drawY + 6.0 * Math.sin(angchange2))); //y3

                        // paint the central part
                        gr.setColor(0x000000);
                        // A small ring marks the exact position.
                        gr.drawArc(drawX - 2, drawY - 2, 4, 4, 0, 360);
                    }

                    // display information about GPS
                    if (screenMode == 1 || screenMode == 2) {
                        String speedVal = "V=" + String.valueOf(Position.speed) + Localizer.getString("kmh");
                        // Course and altitude take turns in the same slot, switching every four
                        // seconds.
                        String info = blinkToggle() ? "C=" + String.valueOf(Position.courseText) + '\u00B0'
                                : "A=" + String.valueOf(Position.altitude) + Position.altitudeUnit;
                        gr.setColor(0x000000);
                        gr.drawString(speedVal, 1, viewHeight + 1,
                                Graphics.BOTTOM | Graphics.LEFT);

                        // On the map the second line sits one row above the speed; in compass mode
                        // it goes to the bottom right.
                        if (screenMode == 1) {
                            gr.drawString(info, 1, viewHeight + 1 - fontHeight,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            gr.drawString(info, viewWidth + 1, viewHeight + 1,
                                    Graphics.BOTTOM | Graphics.RIGHT);
                        }

                        gr.setColor(0x10DF10);
                        gr.drawString(speedVal, 0, viewHeight,
                                Graphics.BOTTOM | Graphics.LEFT);

                        if (screenMode == 1) {
                            gr.drawString(info, 0, viewHeight - fontHeight,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            gr.drawString(info, viewWidth, viewHeight,
                                    Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                }

                // paint satellite fix
                if (gpsTracker != null && (screenMode == 1 || screenMode == 2)) {
                    // The count is taken from the static fix data, while the image comes from the
                    // tracker.
                    String satellites = String.valueOf(Position.satellitesInUse);

                    // On the map the icon and count sit bottom-left, two rows up; in compass mode
                    // they sit bottom-right, one row up.
                    if (screenMode == 1) {
                        gr.drawImage(gpsTracker.getSatelliteImage(),
                                viewLeft, viewHeight - fontHeight - fontHeight,
                                Graphics.BOTTOM | Graphics.LEFT);

                        gr.setColor(0x000000);

                        gr.drawString(satellites,
                                viewLeft + 1 + gpsTracker.getSatelliteImage().getWidth(), viewHeight + 1 - fontHeight - fontHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                        gr.setColor(0xFFFFFF);

                        gr.drawString(satellites,
                                viewLeft + gpsTracker.getSatelliteImage().getWidth(), viewHeight - fontHeight - fontHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        // paint the image on the right
                        gr.drawImage(gpsTracker.getSatelliteImage(),
                                viewWidth - gr.getFont().stringWidth(satellites), viewHeight - fontHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);

                        gr.setColor(0x000000);

                        gr.drawString(satellites,
                                viewWidth + 1, viewHeight - fontHeight + 1,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        gr.setColor(0xFFFFFF);

                        gr.drawString(satellites,
                                viewWidth, viewHeight - fontHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

                // Route panel for map and compass modes. The distance is measured from the GPS
                // position when there is a fix, otherwise from the map centre.
                if (routeLayer != null && (screenMode == 1 || screenMode == 2)) {
                    double dist; // distance to point

                    // gpsActive is true only with a fix of two or more satellites, so without one
                    // the map centre is used.
                    if (gpsActive) {
                        dist = routeLayer.distanceTo(Position.latitude, Position.longitude);
                    } else {
                        dist = routeLayer.distanceTo(latitude, longitude);
                    }

                    // The beeper gets the distance in whole metres, as in the speedometer.
                    if (gpsTracker != null && gpsTracker.distanceBeeper != null) {
                        gpsTracker.distanceBeeper.distanceMeters = (int) (dist * 1000.0);
                    }

                    String s = String.valueOf(dist) + ' ' + Localizer.getString("km");
                    String waypoint = routeLayer.currentPoint().getName();

                    if (waypoint.length() > 6) {
                        waypoint = waypoint.substring(0, 6);
                    }

                    gr.setColor(0x000000);

                    // On the map the name and distance go in rows 2 and 3 on the left. In compass
                    // mode the name goes top-right and the distance top-left.
                    if (screenMode == 1) {
                        gr.drawString(waypoint, viewLeft + 1, viewTop + fontHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                        gr.drawString(s, viewLeft + 1, viewTop + fontHeight + fontHeight + 1,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        gr.drawString(waypoint, viewWidth + 1, viewTop + 1,
                                Graphics.TOP | Graphics.RIGHT);
                        gr.drawString(s, viewLeft + 1, viewTop + 1,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    gr.setColor(0x10DF10);

                    if (screenMode == 1) {
                        gr.drawString(waypoint, viewLeft, viewTop + fontHeight,
                                Graphics.TOP | Graphics.LEFT);
                        gr.drawString(s, viewLeft, viewTop + fontHeight + fontHeight,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        gr.drawString(waypoint, viewWidth, viewTop,
                                Graphics.TOP | Graphics.RIGHT);
                        gr.drawString(s, viewLeft, viewTop,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    // arrow towards the current waypoint
                    if (screenMode == 1) {
                        // The arrow shows the bearing from the map centre to the waypoint, turned
                        // by the course on a rotating map, as an outline around the screen centre.
                        double angle = routeLayer.bearingTo(latitude, longitude) - Math.PI / 2;

                        // Subtracting the course matches the rotated tiles, where the travel
                        // direction is up.
                        if (rotatingMap) {
                            angle -= courseRad;
                        }

                        double angchange = angle + 2.0943951023931957;
                        double angchange2 = angle - 2.0943951023931957;

                        int radius = getArrowSize((int) Position.speed - 2);
                        // Three times the arrow size, so this outline reaches past the filled GPS
                        // arrow at the same spot.
                        int finalRadius = radius + radius + radius;

                        gr.setColor(0x000000);
                        // An outline instead of a filled triangle keeps the map visible under the
                        // route arrow.
                        drawTriangleOutline(gr, (int) (1 + screenCenterX + finalRadius * Math.cos(angle)),
                                (int) (1 + screenCenterY + finalRadius * Math.sin(angle)),
                                (int) (1 + screenCenterX + 6.0 * Math.cos(angchange)),//x2
                                (int) (1 + screenCenterY + 6.0 * Math.sin(angchange)),//y2
                                (int) (1 + screenCenterX + 6.0 * Math.cos(angchange2)),//x3
                                (int) (1 + screenCenterY + 6.0 * Math.sin(angchange2))); //y3

                        gr.drawArc(screenCenterX - 1, screenCenterY - 1, 4, 4, 0, 360);

                        if (followPosition) {
                            gr.setColor(0x20DF10);
                        } else {
                            gr.setColor(0xFFFF10);
                        }
                        drawTriangleOutline(gr, (int) (screenCenterX + finalRadius * Math.cos(angle)),
                                (int) (screenCenterY + finalRadius * Math.sin(angle)),
                                (int) (screenCenterX + 6.0 * Math.cos(angchange)),//x2
                                (int) (screenCenterY + 6.0 * Math.sin(angchange)),//y2
                                (int) (screenCenterX + 6.0 * Math.cos(angchange2)),//x3
                                (int) (screenCenterY + 6.0 * Math.sin(angchange2))); //y3

                        gr.drawArc(screenCenterX - 2, screenCenterY - 2, 4, 4, 0, 360);
                    }

                    if (gpsActive) {
                        // Same hours and minutes text as on the speedometer, placed below the
                        // distance row.
                        double howLong = dist / Position.speed;
                        int h = (int) (howLong / 24.0);
                        int m = (int) (howLong - h * 24);
                        String sETA = h > 9 ? "--:--" : ((h > 0 ? String.valueOf(h) + ' ' : "") + TileMath.padTwoDigits(m) + ':' + TileMath.padTwoDigits((int) ((howLong - h * 24 - m) * 60.0)));
                        String eTAVal = "ETA " + sETA;

                        gr.setColor(0x000000);
                        if (screenMode == 1) {
                            gr.drawString(eTAVal, viewLeft + 1, viewTop + fontHeight + fontHeight + fontHeight + 1,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            gr.drawString(eTAVal, viewLeft + 1, viewTop + fontHeight + 1,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        gr.setColor(0x20DF20);

                        if (screenMode == 1) {
                            gr.drawString(eTAVal, viewLeft, viewTop + fontHeight + fontHeight + fontHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            gr.drawString(eTAVal, viewLeft, viewTop + fontHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            // Info overlay for the star key. It lists the current toggles, one row each, that keys
            // 1 to 6 change in handleKey.
            if (infoOverlayOpen) {
                gr.setColor(0x000000);

                // Two rows are always shown (scale and online); route, radar users, rotation and
                // compass rows are added when they apply.
                int stringCount = 2;

                if (gpsTracker != null) {
                    stringCount++;
                }

                if (gpsTracker != null && rotatingMap) {
                    stringCount++;
                }
                if (this.routeLayer != null) {
                    stringCount++;
                }

                if (netRadar != null && netRadar.users.size() > 0) {
                    stringCount++;
                }

                // The box width is the widest of a few labels plus 2 pixels.
                int maxWidth = gr.getFont().stringWidth(Localizer.getString("routem"));

                if (netRadar != null && netRadar.users.size() > 0) {
                    maxWidth = gr.getFont().stringWidth(Localizer.getString("routem")) >
                            gr.getFont().stringWidth(Localizer.getString("usersm"))
                            ? gr.getFont().stringWidth(Localizer.getString("routem"))
                            : gr.getFont().stringWidth(Localizer.getString("usersm"));
                }

                if (gpsTracker != null) {
                    maxWidth = gr.getFont().stringWidth(Localizer.getString("norotating")) > maxWidth
                            ? gr.getFont().stringWidth(Localizer.getString("norotating"))
                            : maxWidth;
                }

                if (gpsTracker != null && rotatingMap) {
                    maxWidth = gr.getFont().stringWidth(Localizer.getString("compassmap")) > maxWidth
                            ? gr.getFont().stringWidth(Localizer.getString("compassmap"))
                            : maxWidth;
                }
                // Two extra pixels leave room for the text indent of 2.
                maxWidth = maxWidth + 2;

                // clear rectangle and draw white border
                gr.fillRect(viewLeft, viewHeight - fontHeight * (stringCount + 1),
                        maxWidth + 1,
                        fontHeight * stringCount);
                // A white frame is drawn around the black box, both starting one row above the
                // bottom.
                gr.setColor(0xFFFFFF);
                gr.drawRect(viewLeft, viewHeight - fontHeight * (stringCount + 1),
                        maxWidth + 1,
                        fontHeight * stringCount);

                // Rows are counted up from the bottom: scale in row 2, online in row 3, and the
                // optional rows from row 4 up through index.
                gr.drawString(showScale ? Localizer.getString("scaleyes") : Localizer.getString("scaleno"),
                        viewLeft + 2, viewHeight - fontHeight * 2,
                        Graphics.TOP | Graphics.LEFT);

                gr.drawString(online ? Localizer.getString("online") : Localizer.getString("offline"),
                        viewLeft + 2, viewHeight - fontHeight * 3,
                        Graphics.TOP | Graphics.LEFT);

                // index is the next free row, and each optional row raises it by one.
                int index = 4;
                if (routeLayer != null) {
                    gr.drawString(Localizer.getString("routem"),
                            viewLeft + 2, viewHeight - fontHeight * 4,
                            Graphics.TOP | Graphics.LEFT);
                    index++;
                }

                if (netRadar != null && netRadar.users.size() > 0) {
                    gr.drawString(Localizer.getString("usersm"),
                            viewLeft + 2, viewHeight - fontHeight * index,
                            Graphics.TOP | Graphics.LEFT);
                    index++;
                }

                if (gpsTracker != null) {
                    gr.drawString(
                            Config.rotateMap ? Localizer.getString("rotating") :
                            Localizer.getString("norotating"),
                            viewLeft + 2, viewHeight - fontHeight * index,
                            Graphics.TOP | Graphics.LEFT);

                    index++;

                    if (rotatingMap) {
                        gr.drawString(
                                Config.showCompass ? Localizer.getString("compassmap") :
                                Localizer.getString("nocompassmap"),
                                viewLeft + 2, viewHeight - fontHeight * index,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Route menu with four rows matching keys 1 to 4 in handleKey. Its width is taken from
            // the "withnonames" label.
            if (routeMenuVisible) {
                gr.setColor(0x000000);

                // The box covers rows 2 to 5 from the bottom, and the labels are drawn into the
                // same rows.
                gr.fillRect(viewLeft, viewHeight - fontHeight * 5,
                        gr.getFont().stringWidth(Localizer.getString("withnonames")),
                        fontHeight * 4);
                gr.setColor(0xFFFFFF);
                gr.drawRect(viewLeft, viewHeight - fontHeight * 5,
                        gr.getFont().stringWidth(Localizer.getString("withnonames")),
                        fontHeight * 4);

                gr.drawString(Localizer.getString("next1"), viewLeft, viewHeight - fontHeight * 5, Graphics.TOP | Graphics.LEFT);
                gr.drawString(Localizer.getString("prev2"), viewLeft, viewHeight - fontHeight * 4, Graphics.TOP | Graphics.LEFT);
                gr.drawString(Localizer.getString("ptrt"), viewLeft, viewHeight - fontHeight * 3, Graphics.TOP | Graphics.LEFT);
                gr.drawString(Localizer.getString("withnonames"), viewLeft, viewHeight - fontHeight * 2, Graphics.TOP | Graphics.LEFT);
            }

            // Status lines for loading a route, a finished send task and map loading are all drawn
            // at the screen middle with a shadow.
            if (routeLoader != null) {
                gr.setColor(0x000000);
                gr.drawString(Localizer.getString("routeloading"), screenCenterX + 1, screenCenterY + 1, Graphics.TOP | Graphics.HCENTER);
                gr.setColor(0xA0FF20);
                gr.drawString(Localizer.getString("routeloading"), screenCenterX, screenCenterY, Graphics.TOP | Graphics.HCENTER);
            }

            // The sending line shows once the task's done flag is set and stays until sendTask
            // changes.
            if (sendTask != null && sendTask.done) {
                gr.setColor(0x000000);
                gr.drawString(Localizer.getString("mapsending"), screenCenterX + 1, screenCenterY + 1, Graphics.TOP | Graphics.HCENTER);
                gr.setColor(0xA0FF20);
                gr.drawString(Localizer.getString("mapsending"), screenCenterX, screenCenterY, Graphics.TOP | Graphics.HCENTER);
            }

            // Map loading progress is shown as tiles loaded over tile count.
            if (mapLoader != null) {
                gr.setColor(0x000000);
                gr.drawString(Localizer.getString("maploading") + String.valueOf(mapLoader.tilesLoaded) + "/" + String.valueOf(mapLoader.tileCount),
                        screenCenterX + 1, screenCenterY + 1,
                        Graphics.TOP | Graphics.HCENTER);
                gr.setColor(0xA0FF20);
                gr.drawString(Localizer.getString("maploading") + String.valueOf(mapLoader.tilesLoaded) + "/" + String.valueOf(mapLoader.tileCount),
                        screenCenterX, screenCenterY,
                        Graphics.TOP | Graphics.HCENTER);
            }

            // Called on every paint; it returns at once unless reporterSent is set.
            checkLicense();

            // key lock hint
            if (showHint) {
                // The hint picture sits in the middle half of the view, two thirds down. Example:
                // width 240 gives x from 60 to 180 and blocks of (180 - 60) / 9 = 13 pixels.
                int orig_x = viewWidth / 4;
                int right_x = 3 * viewWidth / 4;
                int orig_y = 2 * viewHeight / 3;
                // Each block is one ninth of the space between the quarter and three-quarter
                // marks.
                int buttonSize = (right_x - orig_x) / 9;

                gr.setColor(0xFFFF30);
                gr.fillRect(orig_x, orig_y + buttonSize, buttonSize * 6, buttonSize);
                gr.fillRect(orig_x, orig_y + buttonSize, buttonSize, buttonSize + buttonSize + buttonSize);
                gr.fillRect(orig_x + buttonSize + buttonSize, orig_y + buttonSize, buttonSize, buttonSize + buttonSize);

                gr.fillRect(orig_x + buttonSize * 6, orig_y - buttonSize, buttonSize * 3, buttonSize);
                gr.fillRect(orig_x + buttonSize * 6, orig_y + buttonSize * 3, buttonSize * 3, buttonSize);
                gr.fillRect(orig_x + buttonSize * 6, orig_y - buttonSize, buttonSize, buttonSize * 4);
                gr.fillRect(orig_x + buttonSize * 8, orig_y - buttonSize, buttonSize, buttonSize * 4);

                // Red diagonal lines cross the picture while the keys are unlocked.
                if (!keysLocked) {
                    gr.setColor(0xFF0000);
                    gr.drawLine(orig_x - buttonSize, orig_y + buttonSize * 4, orig_x + buttonSize * 10, orig_y - buttonSize);
                    gr.drawLine(orig_x - buttonSize, orig_y + buttonSize * 4 - 1, orig_x + buttonSize * 10, orig_y - buttonSize - 1);
                    gr.drawLine(orig_x - buttonSize, orig_y + buttonSize * 4 - 2, orig_x + buttonSize * 10, orig_y - buttonSize - 2);
                }
            }

            // During auto-connect, the status text goes above the middle line and the saved device
            // name below it, right-aligned.
            if (gpsAutoConnecting) {
                gr.setColor(0x000000);
                gr.drawString(Localizer.getString("gpsautoconn"), viewWidth + 1, screenCenterY + 1 - fontHeight, Graphics.RIGHT | Graphics.TOP);
                gr.drawString(Config.gpsDeviceName, viewWidth + 1, screenCenterY + 1 - fontHeight, Graphics.RIGHT | Graphics.BOTTOM);

                gr.setColor(0x7070FF);
                gr.drawString(Localizer.getString("gpsautoconn"), viewWidth, screenCenterY - fontHeight, Graphics.RIGHT | Graphics.TOP);
                gr.drawString(Config.gpsDeviceName, viewWidth, screenCenterY - fontHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } catch (Throwable ex5) {
        }
    }

    /**
     * When the radar is not in mode 1, only its status text is shown. With no users a notice is
     * shown. Otherwise each user is drawn as an arrow with a two-line label.
     */
    public final void paintNetRadar(Vector users, Graphics gr) {
        if (users == null) {
            return;
        }

        int fontHeight = gr.getFont().getHeight();

        String s = "NetRadar:";
        // Any mode other than 1 shows the status and returns before users are drawn.
        if (netRadar.mode != 1) {
            gr.setColor(0x000000);
            gr.drawString(s, screenCenterX + 1, screenCenterY + 1 + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString(netRadar.statusText, screenCenterX + 1, screenCenterY + 1 + fontHeight, Graphics.TOP | Graphics.HCENTER);

            gr.setColor(0xFFFFFF);
            gr.drawString(s, screenCenterX, screenCenterY + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString(netRadar.statusText, screenCenterX, screenCenterY + fontHeight, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // An empty list shows the notice in place of the users.
        if (users.size() == 0) {
            gr.setColor(0x000000);
            gr.drawString(s, screenCenterX + 1, screenCenterY + 1 + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString(Localizer.getString("noradaruser"), screenCenterX + 1, screenCenterY + 1 + fontHeight, Graphics.TOP | Graphics.HCENTER);

            gr.setColor(0xFFFFFF);
            gr.drawString(s, screenCenterX, screenCenterY + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString(Localizer.getString("noradaruser"), screenCenterX, screenCenterY + fontHeight, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Walking backwards draws earlier users last, on top of later ones.
        for (int i = users.size() - 1; i >= 0; i--) {
            PositionUpdate pu = (PositionUpdate) users.elementAt(i);
            Font newFont = Font.getFont(0, 0, Font.SIZE_SMALL);
            gr.setFont(newFont);

            try {
                // Same world-to-screen step as for the marks, then the same rotation when the map
                // rotates.
                int x = TileMath.lonToPixelX(pu.longitude, zoom) - centerPixelX + screenCenterX;
                int y = TileMath.latToPixelY(pu.latitude, zoom) - centerPixelY + screenCenterY;

                if (rotatingMap) {
                    int kX = x;
                    int kY = y;
                    x = toScreenX(kX, kY);
                    y = toScreenY(kX, kY);
                }

                if (isInView(x, y)) {
                    // The user's own course decides the arrow direction; on a rotating map
                    // courseRad is added to it.
                    double angle = TileMath.toRadians(pu.course) - Math.PI / 2;
                    if (rotatingMap) {
                        angle += courseRad;
                    }

                    // Base points lie 120 degrees to either side of the tip direction, as on the
                    // own GPS arrow.
                    double angle2 = angle + 2.0943951023931957;
                    double angle3 = angle - 2.0943951023931957;

                    // paint the arrow
                    int d = getArrowSize((int) pu.speed - 2);
                    // Arrow length is twice the speed size, matching the own GPS arrow.
                    d = d + d;
                    gr.setColor(0x000000);
                    gr.fillTriangle((int) (1 + x + d * Math.cos(angle)),
                            (int) (1 + y + d * Math.sin(angle)),
                            (int) (1 + x + 6.0 * Math.cos(angle2)),//x2
                            (int) (1 + y + 6.0 * Math.sin(angle2)),//y2
                            (int) (1 + x + 6.0 * Math.cos(angle3)),//x3
                            (int) (1 + y + 6.0 * Math.sin(angle3))); //y3

                    gr.setColor(0xFFFF10);
                    gr.fillTriangle((int) (x + d * Math.cos(angle)),
                            (int) (y + d * Math.sin(angle)),
                            (int) (x + 6.0 * Math.cos(angle2)),//x2
                            (int) (y + 6.0 * Math.sin(angle2)),//y2
                            (int) (x + 6.0 * Math.cos(angle3)),//x3
                            (int) (y + 6.0 * Math.sin(angle3))); //y3

                    gr.setColor(0x000000);
                    gr.drawArc(x - 2, y - 2, 4, 4, 0, 360);

                    gr.setColor(0x000000);
                    // compute bubble width
                    int width2 = newFont.stringWidth(pu.name) / 2 + 1;
                    // The label box is as wide as the longer of the name and the speed text, plus
                    // a pixel on each side.
                    if (width2 < newFont.stringWidth(String.valueOf((int) pu.speed) + " " + Localizer.getString("kmh")) / 2 + 1) {
                        width2 = newFont.stringWidth(String.valueOf((int) pu.speed) + Localizer.getString("kmh")) / 2 + 1;
                    }

                    String upper;
                    String lower;

                    // When the user is higher than the own altitude the name goes on the first
                    // line, otherwise the speed does.
                    if (pu.altitude > Position.altitude) {
                        upper = pu.name;
                        lower = String.valueOf((int) pu.speed) + " " + Localizer.getString("kmh");
                    } else {
                        lower = pu.name;
                        upper = String.valueOf((int) pu.speed) + " " + Localizer.getString("kmh");
                    }

                    // The direction angle starts at -pi/2, so courses up to 270 degrees give
                    // angles below pi and put the label above. Example: course 90 gives 0, so the
                    // label goes above; course 300 gives about 3.67, so it goes below.
                    if (angle < Math.PI) // paint the bubble above
                    {
                        gr.fillRect(x - width2, y - 6 - fontHeight - fontHeight, width2 + width2, fontHeight + fontHeight);
                        gr.setColor(0xFFFFFF);
                        gr.drawString(lower, x, y - 6, Graphics.BOTTOM | Graphics.HCENTER);

                        // color by age of the position
                        if (pu.time + 180000L > System.currentTimeMillis()) {
                            // Colour shows the age of the report: under 180000 ms (3 minutes)
                            // green, under 1800000 ms (30 minutes) yellow, older red.
                            gr.setColor(0x00FF00);
                        } else if (pu.time + 1800000L > System.currentTimeMillis()) {
                            gr.setColor(0xFFFF00);
                        } else {
                            gr.setColor(0xFF0000);
                        }

                        gr.drawString(upper, x, y - 6 - fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    } else // paint the bubble below
                    {
                        gr.fillRect(x - width2, y + 6, width2 + width2, fontHeight + fontHeight);
                        gr.setColor(0xFFFFFF);
                        gr.drawString(upper, x, y + 6, Graphics.TOP | Graphics.HCENTER);
                        if (pu.time + 180000L > System.currentTimeMillis()) {
                            gr.setColor(0x00FF00);
                        } else if (pu.time + 1800000L > System.currentTimeMillis()) {
                            gr.setColor(0xFFFF00);
                        } else {
                            gr.setColor(0xFF0000);
                        }

                        gr.drawString(lower, x, y + 6 + fontHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Draws the three edges only, leaving the map inside the triangle visible.
     */
    private static void drawTriangleOutline(Graphics g, int ax, int ay, int bx, int by, int cx, int cy) {
        g.drawLine(ax, ay, bx, by);
        g.drawLine(ax, ay, cx, cy);
        g.drawLine(cx, cy, bx, by);
    }

    // rotate a point around the screen center by the course
    public final int toScreenX(int x, int y) {
        // Rotates a screen point around the screen centre by courseRad, with dy flipped so y grows
        // upward in the angle maths. Example: with courseRad pi/2, a point 10 pixels right of
        // centre moves to 10 pixels above it.
        int dx = x - screenCenterX;
        int dy = screenCenterY - y;
        return (int) (Math.sqrt(dx * dx + dy * dy) * Math.cos(TileMath.atan2(dy, dx) + courseRad) + screenCenterX);
    }

    /**
     * Partner of toScreenX. Both must get the original, unrotated point, which is why the callers
     * copy x and y first.
     */
    public final int toScreenY(int x, int y) {
        int dx = x - screenCenterX;
        int dy = screenCenterY - y;
        return (int) (screenCenterY - Math.sqrt(dx * dx + dy * dy) * Math.sin(TileMath.atan2(dy, dx) + courseRad));
    }

    /**
     * Speed bands from slow to fast give sizes 3 to 14, and negative speeds count as 0. Callers
     * pass the speed minus 2.
     */
    private static int getArrowSize(int speed) {
        int res;
        //from slow to fast
        if (speed < 0) {
            speed = 0;
        }
        if (speed < 1) {
            res = 3;
        } else if (speed < 2) {
            res = 5;
        } else if (speed < 4) {
            res = 7;
        } else if (speed < 8) {
            res = 9;
        } else if (speed < 12) {
            res = 10;
        } else if (speed < 50) {
            res = 12;
        } else {
            res = 14;
        }

        // Scaled to the view width with 160 as the base, in integer maths. Example: size 14 on a
        // 240 wide view gives 14 * 160 / 240 = 9.
        return res * 160 / viewWidth;
    }

    // pick the scale step that fits into maxScale pixels
    private void updateScale(double latValue, int z, int maxScale) {
        // Chooses the largest scale step not longer than maxScale pixels and stores its label and
        // its length in pixels.
        double absLat = TileMath.absValue(latValue);
        // Degrees of longitude covered by maxScale pixels at this zoom.
        double span = maxScale / TileMath.pixelsPerDegree(z);
        // Turns those degrees into kilometres, taking 40000 km for a full circle, shortened by
        // cos(latitude) since longitude degrees shrink away from the equator.
        double km = TileMath.toRadians(span) * 40000.0 / 6.283185307179586 * Math.cos(TileMath.toRadians(absLat));

        // The search starts at the smallest step. The first step that is larger than km stops it,
        // and the next smaller step is used. Example: 3.7 km stops at 5.0, so 2.0 km is chosen.
        int j = -1;
        for (int i = scaleSteps.length - 1; i >= 0; i--) {
            if (km < scaleSteps[i]) {
                j = i + 1;
                break;
            }
        }

        // Steps below 1 km cast to 0, so they are shown in metres instead. Example: 0.5 becomes
        // 500 m.
        scaleValue = (int) scaleSteps[j];

        if (scaleValue > 0) {
            scaleUnit = "km";
        } else {
            scaleValue = (int) (scaleSteps[j] * 1000.0);
            scaleUnit = "m";
        }

        // Turns the step back into pixels: km divided by 6366.2 * cos(latitude) gives radians
        // (6366.2 is 40000 / 2pi), times pixels per radian at this zoom.
        scalePixels = (int) (scaleSteps[j] / (6366.197723675814 * Math.cos(TileMath.toRadians(absLat))) * TileMath.pixelsPerRadian(z));
    }

    /**
     * A step that would leave the range 1 to 20 is dropped whole, not clamped. Example: zoom 19
     * with +3 does not change.
     */
    private void zoomBy(int value) {
        if (zoom + value < 1) {
            return;
        }

        if (zoom + value > 20) {
            return;
        }

        // The centre is read as latitude and longitude before zoom changes, then set again at the
        // new zoom, so the same place stays in the middle.
        double lat = TileMath.toLatitude(centerPixelY, zoom);
        double lon = TileMath.toLongitude(centerPixelX, zoom);

        zoom = zoom + value;

        setCenter(lat, lon);
    }

    /**
     * Uses the current zoom, so it must run after any zoom change it depends on.
     */
    public final void setCenter(double lat, double lon) {
        centerPixelX = TileMath.lonToPixelX(lon, zoom);
        centerPixelY = TileMath.latToPixelY(lat, zoom);
    }

    /**
     * Sets zoom first so the centre pixels are computed at the new level.
     */
    public final void setCenterZoom(double lat, double lon, int z) {
        zoom = z;
        centerPixelX = TileMath.lonToPixelX(lon, zoom);
        centerPixelY = TileMath.latToPixelY(lat, zoom);
    }

    /**
     * Replaces any open route with a new waypoint list (type 2) that holds only this mark.
     */
    public final void showMarker(Waypoint2 mark) {
        routeLayer = new Route(this, (byte) 2);
        routeLayer.addWaypoint(mark);
    }

    /**
     * Same idea for a plain point with altitude 0. The new Waypoint is returned so the caller can
     * keep it.
     */
    public final Waypoint showPoint(double lat, double lon, String name) {
        routeLayer = new Route(this, (byte) 2);
        Waypoint w = new Waypoint(lat, lon, 0.0, name);
        routeLayer.addPoint(w);
        return w;
    }

    /**
     * Cycles through the layer modes listed for the current map type. Example: a list [1, 3] at
     * index 1 wraps to 0.
     */
    private void nextLayerMode() {
        baseMargin = 4;
        layerIndex = layerIndex == layerOrder[mapTypeIndex].length - 1 ? 0 : layerIndex + 1;
        layerMode = layerOrder[mapTypeIndex][layerIndex];

        // Both layers at once need more tiles in the cache, so the margin used by getCacheMargin
        // rises to 9.
        if (layerMode == 3) {
            baseMargin = 9;
        }

        // Cached tiles belong to the old layer setup, so the cache is emptied.
        clearTileCache();
    }

    /**
     * Steps to the next map type and wraps to the first. The layer index is kept when it is still
     * valid for the new type.
     */
    private void nextMapType() {
        mapTypeIndex = (mapTypeIndex == mapTypes.length - 1) ? 0 : mapTypeIndex + 1;
        mapType = mapTypes[mapTypeIndex];

        // Example: index 1 with a new type that lists only one layer mode resets to 0.
        if (layerIndex > layerOrder[mapTypeIndex].length - 1) {
            layerIndex = 0;
        }

        layerMode = layerOrder[mapTypeIndex][layerIndex];
        clearTileCache();
    }

    /**
     * Locking removes the listener and every command, so no menu command can act. Unlocking adds
     * them back, with the stats command only while a tracker exists.
     */
    private void toggleKeyLock() {
        keysLocked = !keysLocked;

        if (keysLocked) {
            // The listener is removed as well as the commands, so commandAction cannot run while
            // locked.
            this.setCommandListener(null);
            this.removeCommand(gotoCommand);
            this.removeCommand(marksCommand);
            this.removeCommand(gpsCommand);
            this.removeCommand(navigateCommand);
            this.removeCommand(refreshCommand);
            this.removeCommand(optionsCommand);
            this.removeCommand(moreCommand);
            this.removeCommand(exitCommand);
            this.removeCommand(gpsStatsCommand);
            this.removeCommand(netRadarCommand);
        } else {
            // Commands are added back in a fixed order; the menu places them by priority.
            this.setCommandListener(this);
            this.addCommand(gotoCommand);
            this.addCommand(marksCommand);
            this.addCommand(gpsCommand);
            this.addCommand(netRadarCommand);
            this.addCommand(navigateCommand);
            this.addCommand(refreshCommand);
            this.addCommand(optionsCommand);
            this.addCommand(moreCommand);
            this.addCommand(exitCommand);

            // The stats command reads gpsTracker, so it only returns while one exists.
            if (gpsTracker != null) {
                this.addCommand(gpsStatsCommand);
            }
        }

        // The MIDlet's key-lock timer is set on both locking and unlocking.
        MapMidlet.mm.setKeyLockTimer();
    }

    /**
     * Raw key events are forwarded to MultiME. handleKey is reached through the __key methods at
     * the end of the class, each with its type code.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * The gates run in order: key lock, map loading, release filtering, press bookkeeping,
     * long-press actions, then the key's action in the current menu state, then a repaint.
     */
    public final void handleKey(byte type, int keyCode) {
        // Star passes while locked so that a long star press can unlock.
        if (keysLocked && keyCode != KEY_STAR) {
            return;
        }
        boolean handled = false;

        // block the keys while a map is loading
        if (mapLoader != null) {
            // While a map file loads, every key is ignored, including star.
            return;
        }

        // A release only goes on for star, 4 or 6, within 1000 ms of the press, with no long press
        // fired and keys unlocked. Example: star pressed and released after 400 ms goes on to open
        // the info overlay.
        if (type == keyReleasedCode) {
            keyRepeatStep = 2;
            if (keyCode != KEY_STAR && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
                return;
            }

            // A release more than a second after the press counts as the end of a long hold and
            // does nothing.
            if (lastKeyTime + 1000L < System.currentTimeMillis()) {
                return;
            }

            if (longPressFired) {
                return;
            }

            if (keysLocked) {
                return;
            }
        }

        // Each press resets the long-press state and the pan step, and starts the hold timer.
        if (type == keyPressedCode) {
            longPressFired = false;
            keyRepeatStep = 2;
            lastKeyTime = System.currentTimeMillis();

            // Star does nothing on press: a short tap acts on release, a hold acts through
            // repeats.
            if (keyCode == KEY_STAR) {
                return;
            }
        }
        // Repeats of 4, 6 and star become long-press actions after a hold; other keys speed up
        // panning instead.
        if (type == keyRepeatedCode) {
            // long press 6: options
            if (keyCode == KEY_NUM6) {
                // Example: repeats within 1300 ms of the press are ignored, so only a hold longer
                // than that opens the settings form.
                if (lastKeyTime + 1300L > System.currentTimeMillis()) {
                    return;
                }
                // Moving lastKeyTime far into the future stops further repeats of this hold from
                // firing again.
                lastKeyTime = System.currentTimeMillis() + 1000000L;

                longPressFired = true;
                MapMidlet.mm.showSettingForm();
                return;
            }

            // long press 4: send sms
            if (keyCode == KEY_NUM4) {
                if (lastKeyTime + 1300L > System.currentTimeMillis()) {
                    return;
                }

                lastKeyTime = System.currentTimeMillis() + 1000000L;
                longPressFired = true;
                MapMidlet.mm.showSMSSendForm();
                return;
            }

            // long press star: key lock
            if (keyCode == KEY_STAR) {
                // Star needs a longer hold, 1500 ms, before it locks or unlocks.
                if (lastKeyTime + 1500L > System.currentTimeMillis()) {
                    return;
                }

                toggleKeyLock();
                lastKeyTime = System.currentTimeMillis() + 1000000L;

                longPressFired = true;
                return;
            }

            // accelerate scrolling
            if (keyRepeatStep < 10) {
                // Each repeat adds one pixel to the pan step up to 10. Example: after 8 repeats
                // the map moves 10 pixels per event.
                keyRepeatStep++;
            }
        }

        // Records user activity for every event that reaches this point.
        Clock.lastActivity = System.currentTimeMillis();

        // only the star key acts on release
        if (type == keyReleasedCode && keyCode != KEY_STAR) {
            return;
        }

        // Number keys act on the map only when no menu is open; otherwise the open menu takes
        // them.
        if (!infoOverlayOpen && !routeMenuVisible) {
            switch (keyCode) {
                // Keys: # next layer mode, * info overlay, 0 next map type, 1 and 3 zoom by one, 7
                // and 9 zoom by three, 2 and 8 cycle screen modes. Most act only on the map
                // screen.
                case KEY_POUND:
                    if (screenMode == 1) {
                        nextLayerMode();
                    }
                    handled = true;
                    break;
                case KEY_STAR:
                    if (screenMode == 1) {
                        infoOverlayOpen = !infoOverlayOpen;
                    }
                    handled = true;
                    break;
                case KEY_NUM0:
                    if (screenMode == 1) {
                        nextMapType();
                    }
                    handled = true;
                    break;
                case KEY_NUM1:
                    if (screenMode == 1) {
                        zoomBy(1);
                    }
                    handled = true;
                    break;
                case KEY_NUM2:
                    // Mode cycling works on every screen, which is how the text screens are left
                    // again.
                    nextMode();
                    handled = true;
                    break;
                case KEY_NUM3:
                    if (screenMode == 1) {
                        zoomBy(-1);
                    }
                    handled = true;
                    break;
                // 4 and 6 are marked handled so a short press does not fall through to the arrow
                // handling; their actions come only from long presses.
                case KEY_NUM4:
                    handled = true;
                    break;
                case KEY_NUM6:
                    handled = true;
                    break;
                // Example: zoom 5 becomes 8 with 7 and 2 with 9; steps that would leave 1 to 20
                // are ignored by zoomBy.
                case KEY_NUM7:
                    if (screenMode == 1) {
                        zoomBy(3);
                    }
                    handled = true;
                    break;
                case KEY_NUM8:
                    previousMode();
                    handled = true;
                    break;
                case KEY_NUM9:
                    if (screenMode == 1) {
                        zoomBy(-3);
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            // Arrow and fire keys are looked up only when no number key matched, since some
            // devices map number keys to game actions.
            if (!handled) {
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        // While Config.calibrationMode is set the arrows nudge offsetX and offsetY by
                        // one pixel instead of panning. paint applies these offsets only to tiles
                        // of map type 8.
                        if (Config.calibrationMode) {
                            offsetY++;
                            break;
                        }
                        // Panning keeps the centre pixel strictly between 0 and
                        // worldSizeInPixels(zoom). A step that would cross the edge is dropped
                        // whole rather than clamped. Example: centerPixelY 3 with a step of 5 does not
                        // move.
                        if (screenMode == 1 && centerPixelY - keyRepeatStep > 0) {
                            centerPixelY -= keyRepeatStep;
                        }
                        break;
                    case LEFT:
                        if (Config.calibrationMode) {
                            offsetX++;
                            break;
                        }
                        if (screenMode == 1 && centerPixelX - keyRepeatStep > 0) {
                            centerPixelX -= keyRepeatStep;
                        }
                        break;
                    case RIGHT:
                        if (Config.calibrationMode) {
                            offsetX--;
                            break;
                        }
                        if (screenMode == 1 && centerPixelX + keyRepeatStep < TileMath.worldSizeInPixels(zoom)) {
                            centerPixelX += keyRepeatStep;
                        }
                        break;
                    case DOWN:
                        if (Config.calibrationMode) {
                            offsetY--;
                            break;
                        }
                        if (screenMode == 1 && centerPixelY + keyRepeatStep < TileMath.worldSizeInPixels(zoom)) {
                            centerPixelY += keyRepeatStep;
                        }
                        break;
                    // FIRE switches following on or off; rotation and a ready radar force it back
                    // on at the next paint.
                    case FIRE:
                        if (screenMode == 1) {
                            followPosition = !followPosition;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (infoOverlayOpen) {
            // Overlay keys: star closes it, 1 toggles the scale and saves the choice, 2 toggles
            // online, 3 switches to the route menu, 4 opens the radar user list, 5 and 6 toggle
            // rotation and compass.
            switch (keyCode) {
                case KEY_STAR:
                    infoOverlayOpen = !infoOverlayOpen;
                    break;
                case KEY_NUM1:
                    showScale = !showScale; // 1 shows/hides scale rule
                    Config.showScale = showScale;
                    Config.settingsChanged = true;
                    break;
                case KEY_NUM2:
                    // online changes here only in memory; exitApp saves it.
                    online = !online;
                    break;
                case KEY_NUM3:
                    // Closes the overlay and opens the route menu, so the next number keys act on
                    // the route.
                    infoOverlayOpen = !infoOverlayOpen; // close the overlay
                    routeMenuVisible = !routeMenuVisible; // 3 opens the route menu
                    break;
                case KEY_NUM4:
                    infoOverlayOpen = !infoOverlayOpen;
                    // Without a radar, reading netRadar.users throws; the catch swallows it, so
                    // the overlay just closes.
                    try {
                        MapMidlet.display.setCurrent(new RadarUsersForm(netRadar.users, netRadar));
                    } catch (Throwable ex14) {
                    }
                    break;
                case KEY_NUM5:
                    // Rotation and the compass can only be toggled while a tracker exists,
                    // matching the rows the overlay shows.
                    if (gpsTracker != null) {
                        Config.rotateMap = !Config.rotateMap;
                    }
                    break;
                case KEY_NUM6:
                    if (gpsTracker != null) {
                        Config.showCompass = !Config.showCompass;
                    }
                    break;
                default:
                    break;
            }
        } else if (routeMenuVisible && (routeLayer != null || keyCode == KEY_STAR)) {
            // Route menu: 1 and 2 step through the waypoints, 3 and 4 call the route's hide and
            // label toggles. All four keys act on routeLayer, so without a route only star acts.
            switch (keyCode) {
                case KEY_STAR:
                    routeMenuVisible = !routeMenuVisible;
                    break;
                case KEY_NUM1:
                    routeLayer.nextPoint();
                    break;
                case KEY_NUM2:
                    routeLayer.previousPoint();
                    break;
                case KEY_NUM3:
                    routeLayer.toggleHidden();
                    break;
                case KEY_NUM4:
                    routeLayer.toggleLabels();
                    break;
                default:
                    break;
            }
        }

        // Every event that passed the gates ends in a repaint, even if nothing changed.
        this.repaint();
    }

    /**
     * Nothing happens until reporterSent is true. Emulator platforms mark the check as done, and
     * otherwise a Reporter runs at most once per canvas.
     */
    private void checkLicense() {
        if (!reporterSent) {
            return;
        }

        // skip the report on emulators
        if (!licenseChecked) {
            // The platform property is compared with the strings the emulators report.
            String platform = System.getProperty("microedition.platform");

            if (platform.equals("j2me")) {
                licenseChecked = true;
            }

            if (platform.endsWith("JAVASDK")) {
                licenseChecked = true;
            }
        }

        // licenseChecked is set even when the report fails, so no further attempt is made.
        if (!licenseChecked) {
            try {
                Reporter monitor = new Reporter("reports.example",
                        "MapMobNavigator",
                        ((FakeMIDlet) MapMidlet.mm).getAppProperty("MIDlet-Version"), null, MapMidlet.mm, this, true);
                monitor.a();
                MapStore.setInfoVisible2(true);
                MapStore.saveMapSettings();
            } catch (Throwable ex11) {
            }

            // Set after the try so a thrown error also counts as the one attempt.
            licenseChecked = true;
        }
    }

    /**
     * Needs an open track, which is passed to SmsSender. On success the map returns and the forms
     * are cleared; on failure an alert returns to the map.
     */
    public final void sendMessage(String s) {
        if (trackLayer == null) {
            return;
        }

        // The map is made current before clearForms, so the sender's own screens can take over
        // afterwards.
        try {
            new SmsSender(this, s, trackLayer);
            MapMidlet.display.setCurrent(this);
            MapMidlet.mm.clearForms();
        } catch (Throwable ex12) {
            MapMidlet.display.setCurrent(new Alert(Localizer.getString("send"), ex12.toString(), null, AlertType.ERROR), this);
        }
    }

    /**
     * The URL is saved first so it is kept even if the loader fails to start.
     */
    public final void loadMapUrl(String s) {
        try {
            Config.mapFile = s;
            Config.settingsChanged = true;
            MapStore.saveMapSettings();
        } catch (Exception ex13) {
        }

        try {
            // The map is shown before the loader starts, so a loader that ends at once keeps its
            // alert on show.
            MapMidlet.display.setCurrent(this);
            new MapFileLoader(s, this);
            MapMidlet.mm.clearForms();
        } catch (Throwable ex14) {
            MapMidlet.display.setCurrent(new Alert(Localizer.getString("send"), ex14.toString(), null, AlertType.ERROR), this);
        }
    }

    /**
     * Option 1 sends the route and 2 sends the track; any other value leaves sendTask unchanged
     * but still returns to the map.
     */
    public final void startSendTask(String url, byte format, byte options) {
        try {
            // format is passed through to the task unchanged.
            if (options == 1) {
                sendTask = new RouteSendTask(this, url, format);
            } else if (options == 2) {
                sendTask = new TrackSendTask(this, url, format);
            }

            MapMidlet.display.setCurrent(this);
            MapMidlet.mm.clearForms();
        } catch (Throwable ex5) {
            MapMidlet.display.setCurrent(new Alert(Localizer.getString("send"), ex5.toString(), null, AlertType.ERROR), this);
        }
    }

    // report which map type / layer combinations are enabled
    public final void checkLayerFlags(boolean[] maps) {
        // Reverse of buildLayerTable. Slots: 0 type 0 layer mode 1, 1 type 0 mode 3, 2 type 4 mode
        // 1, 3 type 4 mode 2, 4 type 8 mode 1, 5 type 16 mode 1, 6 type 16 mode 2. It only sets
        // slots to true, so the caller's array must start all false.
        for (int i = 0; i < mapTypes.length; i++) {
            if (mapTypes[i] == 0) {
                for (int j = 0; j < layerOrder[i].length; j++) {
                    if (layerOrder[i][j] == 1) {
                        maps[0] = true;
                    }

                    if (layerOrder[i][j] == 3) {
                        maps[1] = true;
                    }
                }
            }

            if (mapTypes[i] == 4) {
                for (int j = 0; j < layerOrder[i].length; j++) {
                    if (layerOrder[i][j] == 1) {
                        maps[2] = true;
                    }

                    if (layerOrder[i][j] == 2) {
                        maps[3] = true;
                    }
                }
            }

            if (mapTypes[i] == 8) {
                for (int j = 0; j < layerOrder[i].length; j++) {
                    if (layerOrder[i][j] == 1) {
                        maps[4] = true;
                    }
                }
            }

            if (mapTypes[i] == 16) {
                for (int j = 0; j < layerOrder[i].length; j++) {
                    if (layerOrder[i][j] == 1) {
                        maps[5] = true;
                    }

                    if (layerOrder[i][j] == 2) {
                        maps[6] = true;
                    }
                }
            }
        }
    }

    /**
     * Builds mapTypes and layerOrder from the seven flags laid out as in checkLayerFlags. Example:
     * flags 0, 3 and 4 set give mapTypes {0, 4, 8} and layerOrder {[1], [2], [1]}.
     */
    public final void buildLayerTable(boolean[] maps) {

        mapTypes = null;
        layerOrder = null;

        // n counts the map types that have at least one enabled layer; i is the next free slot.
        int n = 0;
        int i = 0;

        if (maps[0] | maps[1]) {
            n++;
        }

        if (maps[2] | maps[3]) {
            n++;
        }

        if (maps[4]) {
            n++;
        }

        if (maps[5] | maps[6]) {
            n++;
        }

        // Each type gets a slot in the fixed order 0, 4, 8, 16, and only enabled types are
        // included.
        mapTypes = new byte[n];
        layerOrder = new byte[n][];

        // Type 0 always takes slot 0 when it is present, which is why the index is written
        // directly.
        if (maps[0] | maps[1]) {
            mapTypes[0] = 0;
            i++;
        }

        if (maps[2] | maps[3]) {
            mapTypes[i] = 4;
            i++;
        }

        if (maps[4]) {
            mapTypes[i] = 8;
            i++;
        }

        if (maps[5] | maps[6]) {
            mapTypes[i] = 16;
        }

        // Second pass: i walks the same slots again while j counts the layer modes for each type.
        i = 0;
        int j = 0;

        if (maps[0] | maps[1]) {
            if (maps[0]) {
                j++;
            }

            if (maps[1]) {
                j++;
            }

            // Layer mode 1 always comes before the second mode in a type's list, so the pound key
            // steps in that order.
            layerOrder[0] = new byte[j];
            int k = 0;

            if (maps[0]) {
                layerOrder[0][0] = 1;
                k++;
            }

            if (maps[1]) {
                layerOrder[0][k] = 3;
            }

            i++;
        }

        // j is reset before each type so every list holds only its own modes.
        j = 0;

        if (maps[2] | maps[3]) {
            if (maps[2]) {
                j++;
            }

            if (maps[3]) {
                j++;
            }

            layerOrder[i] = new byte[j];
            int k = 0;

            if (maps[2]) {
                layerOrder[i][0] = 1;
                k++;
            }

            if (maps[3]) {
                layerOrder[i][k] = 2;
            }

            i++;
        }

        j = 0;

        if (maps[4]) {
            if (maps[4]) {
                j++;
            }

            layerOrder[i] = new byte[j];

            if (maps[4]) {
                layerOrder[i][0] = 1;
            }

            i++;
        }

        j = 0;

        if (maps[5] | maps[6]) {
            if (maps[5]) {
                j++;
            }

            if (maps[6]) {
                j++;
            }

            layerOrder[i] = new byte[j];
            int k = 0;

            if (maps[5]) {
                layerOrder[i][0] = 1;
                k++;
            }

            if (maps[6]) {
                layerOrder[i][k] = 2;
            }
        }
    }

    /**
     * The reversed track becomes the route, so the track can be followed back. trackLayer itself
     * stays as it is.
     */
    public final void useTrackAsRoute() {
        if (trackLayer == null) {
            return;
        }

        this.routeLayer = trackLayer.reversed();
    }

    /**
     * Repeats the static initialiser so the starting values can be applied again without reloading
     * the class.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("CyvoRix.MapCanvas");
        pendingLoads = 0;
        loadedBytes = 0;
        screenMode = 1;
        modeCycle = new byte[]{1, 2, 3, 5, 4, 7, 6};
        modeIndex = 0;
        showHint = false;
        speedColorLevel = 1;
        offsetX = 0;
        offsetY = 0;
        firstPaint = true;
        scaleSteps = new double[]{10000.0, 5000.0, 2000.0, 1000.0, 500.0, 200.0, 100.0, 50.0, 20.0, 10.0, 5.0, 2.0, 1.0, 0.5,
                0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001};
        keysLocked = false;
        keyRepeatStep = 2;
        keyPressedCode = 1;
        keyReleasedCode = 2;
        keyRepeatedCode = 3;
        longPressFired = false;
        reporterSent = false;
    }

    /**
     * Each of the three entry points tags the key with its own type code before handleKey runs.
     */
    public void __keyPressed(int arg0) {
        handleKey(keyPressedCode, arg0);
    }

    public void __keyRepeated(int arg0) {
        handleKey(keyRepeatedCode, arg0);
    }

    public void __keyReleased(int arg0) {
        handleKey(keyReleasedCode, arg0);
    }

    /**
     * Sets the statics to zero or false rather than their starting values, including screenMode
     * and the key type codes. staticClinitSuperClone is what restores the starting values.
     */
    public static void staticSuperCleaningRoutine() {
        pendingLoads = 0;
        loadedBytes = 0;
        screenMode = 0;
        modeIndex = 0;
        viewLeft = 0;
        viewTop = 0;
        viewWidth = 0;
        viewHeight = 0;
        screenCenterX = 0;
        screenCenterY = 0;
        latitude = 0.0;
        longitude = 0.0;
        showHint = false;
        speedColorLevel = 0;
        offsetX = 0;
        offsetY = 0;
        firstPaint = false;
        keysLocked = false;
        keyRepeatStep = 0;
        keyPressedCode = 0;
        keyReleasedCode = 0;
        keyRepeatedCode = 0;
        lastKeyTime = 0L;
        longPressFired = false;
        reporterSent = false;
    }
}
