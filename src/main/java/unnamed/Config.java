/*
 * Holds the application's settings as public static fields and encodes them in a versioned binary
 * format. save() writes a version number of 67 and then each persisted field in a fixed order.
 * load() reads the fields back in that same order, reading each later field only when the stored
 * version is high enough to contain it. backup() and restore() pass that pair through an in-memory
 * byte array. The index getters and setters map preference choices to fixed value lists and raise
 * settingsChanged on a real change, while the two static routines at the end either reapply the
 * initializers or zero every field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

/**
 * Every member is static, so one set of settings is shared by the whole program, and callers read
 * and assign the fields directly.
 */
public final class Config {

    static {
        // staticClinitSuperClone() makes the same call before it reapplies the field initializers.
        MultiME.classLoaded("ae");
    }

    /**
     * load() skips the stored copies of this field and mapUrl without assigning them, so restoring
     * a stream never changes either URL.
     */
    public static String satelliteUrl = "http://kh0.google.com/kh?v=99&n=404&t=";
    public static String mapUrl = "http://mt0.google.com/mt?n=404&v=w2t.50&x="; 
    public static boolean fullScreenMode = false;
    public static boolean fullScreen = false;
    public static int mapType = 0; 
    public static boolean online = true;
    public static String routeAddress = "user.example/lake1.rte";
    public static byte trackPointsMode = -1;
    public static boolean netRadarWasOn = false;
    public static int centerX = 127;
    public static int centerY = 127;
    public static int zoom = 1;
    public static int mapTypeAndLayer = 1;
    public static boolean scaledPreview = true;
    public static String gpsDeviceName = "";
    public static String cacheDirectory = "c:/other/";
    /**
     * Measured once at class load: a heap smaller than 500000 bytes counts as low memory. A stream
     * of version 17 or later overwrites this measurement with the stored value.
     */
    public static boolean lowMemory = Runtime.getRuntime().totalMemory() < 500000;
    public static byte fontSize = 1;
    public static byte fontStyle = 0;
    // Update interval in milliseconds
    public static long updateInterval = 60000;
    public static int rollingTrackIndex = -1;
    public static int imagePoolSize = 1;
    /**
     * Kept to one of the exact literals used by setTrackStepIndex(), because getTrackStepIndex()
     * matches them with ==. readDouble() restores the same bits that writeDouble() stored, so a
     * saved value still matches after load().
     */
    public static double trackStep = 0.1;
    public static byte trackMode = 3;
    public static String phoneNumber = "";
    public static String messageText = "I am here [your name]";
    public static int savedWaypointsIndex = -1; 
    public static int savedRouteIndex = -1;
    public static int savedTrackIndex = -1;
    public static String mapFile = "c:/other/map.mnm";
    public static byte coordinateFormat = 2; 
    public static byte languageIndex = 1; 
    public static boolean useGps = false; 
    public static boolean showScale = true; 
    public static boolean proximitySound = false; 
    public static boolean satelliteSound = true; 
    public static String trackDirectory = "c:/other/"; 
    public static boolean autoStartTrack = true;
    public static boolean autoReconnect = true; 
    public static long reconnectDelay = 9000; 
    public static String gpsAddress = "";
    public static boolean showCompass = true; 
    public static boolean limitRotation = true; 
    public static String loginName = "", loginPassword = "", loginServer = ""; 
    public static boolean showWaypoints = true; 
    public static String proxyHost = "", proxyPort = ""; 
    public static boolean useProxy = false; 
    public static String exportDirectory = "c:/other/"; 
    public static boolean keepBacklight = false; 
    public static boolean rotateMap = false, soundEnabled = false;
    public static float odometer = 0.0f; 
    /**
     * Holds seven entries. load() always replaces it with a fresh seven-element array, so it
     * expects a stored count of no more than seven.
     */
    public static boolean[] mapsToRotate = new boolean[] {true, true, true, true, true, true, true}; 
    public static int selectedMap = -1; 
    public static boolean offlineMode = false; 
    public static boolean autoSelectWaypoint = true; 
    public static boolean trackOnCourseChange = true; 
    public static boolean logToFile = false; 
    public static int proximityMeters = 50; 
    public static boolean debugLog = true; 
    public static boolean showCoordinates = true; 
    public static boolean calibrationMode = true; 
    public static boolean parallelLoad = false; 
    // Set when one of the choice setters changes its value
    public static boolean settingsChanged = false;

    /**
     * The write order here must match the read order in load() exactly. A new field belongs after
     * parallelLoad, with the version number raised and a matching guarded read added at the end of
     * load().
     */
    public static void save(DataOutputStream dout) throws IOException {
        // Settings format version
        dout.writeInt(67);
        dout.writeUTF(satelliteUrl);
        dout.writeUTF(mapUrl);
        dout.writeBoolean(fullScreenMode);
        dout.writeBoolean(fullScreen);
        dout.writeInt(mapType);
        dout.writeBoolean(online);
        dout.writeUTF(routeAddress);
        // Written as a single byte, so only the low eight bits of the value are stored.
        dout.writeByte(trackPointsMode);
        dout.writeBoolean(netRadarWasOn);
        dout.writeInt(centerX);
        dout.writeInt(centerY);
        dout.writeInt(zoom);
        dout.writeInt(mapTypeAndLayer);
        dout.writeBoolean(scaledPreview);
        dout.writeUTF(gpsDeviceName);
        dout.writeUTF(cacheDirectory);
        dout.writeBoolean(lowMemory);
        dout.writeByte(fontSize);
        dout.writeByte(fontStyle);
        dout.writeLong(updateInterval);
        dout.writeInt(rollingTrackIndex);
        dout.writeInt(imagePoolSize);
        dout.writeByte(trackMode);
        // trackMode comes before trackStep here, and load() reads the two together under one
        // version check in the same order.
        dout.writeDouble(trackStep);
        dout.writeUTF(phoneNumber);
        dout.writeUTF(messageText);
        dout.writeInt(savedWaypointsIndex);
        dout.writeInt(savedRouteIndex);
        dout.writeInt(savedTrackIndex);
        dout.writeUTF(mapFile);
        dout.writeByte(coordinateFormat);
        dout.writeByte(languageIndex);
        dout.writeBoolean(useGps);
        dout.writeBoolean(showScale);
        dout.writeBoolean(proximitySound);
        dout.writeBoolean(satelliteSound);
        dout.writeUTF(trackDirectory);
        dout.writeBoolean(autoStartTrack);
        dout.writeBoolean(autoReconnect);
        dout.writeLong(reconnectDelay);
        // netRadarWasOn is written a second time here. load() throws away the first copy and keeps
        // this one for streams above version 40.
        dout.writeBoolean(netRadarWasOn); 
        dout.writeUTF(gpsAddress);
        dout.writeBoolean(showCompass); 
        dout.writeBoolean(limitRotation); 
        dout.writeUTF(loginName);
        dout.writeUTF(loginPassword);
        dout.writeUTF(loginServer);
        dout.writeBoolean(showWaypoints); 
        dout.writeUTF(proxyHost);
        dout.writeUTF(proxyPort);
        dout.writeBoolean(useProxy); 
        dout.writeUTF(exportDirectory); 
        dout.writeBoolean(keepBacklight); 
        dout.writeBoolean(rotateMap); 
        dout.writeBoolean(soundEnabled); 
        dout.writeFloat(odometer); 
        // The count comes first so that load() knows how many booleans follow. With the default
        // array this writes the int 7 and then seven booleans.
        dout.writeInt(mapsToRotate.length); 
        for (int i = 0; i < mapsToRotate.length; i++) {
            dout.writeBoolean(mapsToRotate[i]);
        }
        dout.writeInt(selectedMap); 
        dout.writeBoolean(offlineMode); 
        dout.writeBoolean(autoSelectWaypoint); 
        dout.writeBoolean(trackOnCourseChange); 
        dout.writeBoolean(logToFile); 
        dout.writeInt(proximityMeters); 
        dout.writeBoolean(debugLog); 
        dout.writeBoolean(showCoordinates); 
        dout.writeBoolean(calibrationMode); 
        // This is the last field. Its read in load() needs a version above 66, which the 67
        // written at the start satisfies.
        dout.writeBoolean(parallelLoad); 
    }

    // Fields added in later format versions are read only when the stored version has them
    public static void load(DataInputStream din) throws IOException {
        // Any field whose check fails keeps its current in-memory value, not its initializer. For
        // example, a version-40 stream stops after reconnectDelay and leaves netRadarWasOn and
        // everything after it unchanged.
        int ver = din.readInt(); 
        // These two reads only move the stream past the two stored URLs.
        din.readUTF(); 
        din.readUTF(); 
        fullScreenMode = din.readBoolean(); 
        fullScreen = din.readBoolean(); 
        mapType = din.readInt(); 
        online = din.readBoolean(); 
        routeAddress = din.readUTF();
        trackPointsMode = din.readByte();
        // This is the early copy of netRadarWasOn; it is skipped to stay aligned with save().
        din.readBoolean();
        // Together with the reads above, these fields are present in every version. A stream of
        // version 12 or lower ends after zoom.
        centerX = din.readInt();
        centerY = din.readInt();
        zoom = din.readInt();
        // Each check uses the form ver > n. Version n + 1 is the first that carries the field, and
        // every later version also carries it.
        if (ver > 12) {
            mapTypeAndLayer = din.readInt();
        }
        if (ver > 13) {
            scaledPreview = din.readBoolean();
        }
        if (ver > 14) {
            gpsDeviceName = din.readUTF();
        }
        if (ver > 15) {
            cacheDirectory = din.readUTF();
        } 
        if (ver > 16) {
            lowMemory = din.readBoolean();
        }
        if (ver > 17) {
            fontSize = din.readByte();
        }
        if (ver > 18) {
            fontStyle = din.readByte();
        }
        if (ver > 19) {
            updateInterval = din.readLong();
        } 
        if (ver > 20) {
            rollingTrackIndex = din.readInt();
        }
        if (ver > 21) {
            imagePoolSize = din.readInt();
        } 
        // No field is tied to version 23, so a stream of version 22 or 23 has the same layout and
        // ends after imagePoolSize.
        if (ver > 23) {
            trackMode = din.readByte();
            trackStep = din.readDouble();
        }
        if (ver > 24) {
            phoneNumber = din.readUTF();
        }
        if (ver > 25) {
            messageText = din.readUTF();
        }
        if (ver > 26) {
            savedWaypointsIndex = din.readInt();
        }
        if (ver > 27) {
            savedRouteIndex = din.readInt();
        }
        if (ver > 28) {
            savedTrackIndex = din.readInt();
        }
        if (ver > 29) {
            mapFile = din.readUTF();
        }
        if (ver > 30) {
            coordinateFormat = din.readByte();
        }
        if (ver > 31) {
            languageIndex = din.readByte();
        }
        if (ver > 32) {
            useGps = din.readBoolean();
        }
        if (ver > 33) {
            showScale = din.readBoolean();
        }
        if (ver > 34) {
            proximitySound = din.readBoolean();
        }
        if (ver > 35) {
            satelliteSound = din.readBoolean();
        }
        if (ver > 36) {
            trackDirectory = din.readUTF();
        }
        if (ver > 37) {
            autoStartTrack = din.readBoolean();
        }
        // Versions 38 and 39 add nothing. Such a stream ends after autoStartTrack, and
        // autoReconnect keeps its current value.
        if (ver > 39) {
            autoReconnect = din.readBoolean();
            reconnectDelay = din.readLong();
        }
        if (ver > 40) {
            // This is the second copy of the flag, which save() writes after reconnectDelay. It
            // overrides nothing read earlier, because the early copy was discarded.
            netRadarWasOn = din.readBoolean(); 
        }
        if (ver > 41) {
            gpsAddress = din.readUTF(); 
        }
        if (ver > 43) {
            showCompass = din.readBoolean(); 
            limitRotation = din.readBoolean(); 
        }
        if (ver > 46) {
            loginName = din.readUTF();
            loginPassword = din.readUTF();
            loginServer = din.readUTF();
        }
        if (ver > 47) {
            showWaypoints = din.readBoolean();
        }
        if (ver > 49) {
            proxyHost = din.readUTF();
            proxyPort = din.readUTF();
        }
        if (ver > 50) {
            useProxy = din.readBoolean();
        }
        if (ver > 51) {
            exportDirectory = din.readUTF();
        }
        if (ver > 52) {
            keepBacklight = din.readBoolean();
        }
        if (ver > 54) {
            rotateMap = din.readBoolean();
            soundEnabled = din.readBoolean();
        }
        if (ver > 55) {
            odometer = din.readFloat();
        }
        if (ver > 56) { 
            // The count comes from the stream, not from the current array length. It decides how
            // many stored booleans follow.
            int cnt = din.readInt(); 
            // Entries the stream does not supply stay true. For example, a count of 5 fills
            // indexes 0 to 4 and leaves 5 and 6 true.
            boolean[] vis = new boolean[7];
            for (int i = 0; i < vis.length; i++) {
                vis[i] = true;
            }
            for (int i = 0; i < cnt; i++) {
                vis[i] = din.readBoolean();
            }
            // A new array object replaces the old one, so code still holding the old reference
            // will not see the loaded values.
            mapsToRotate = vis;
        }
        if (ver > 57) {
            selectedMap = din.readInt(); 
        }
        if (ver > 58) {
            offlineMode = din.readBoolean(); 
        }
        if (ver > 59) {
            autoSelectWaypoint = din.readBoolean(); 
        }
        if (ver > 60) {
            trackOnCourseChange = din.readBoolean(); 
        }
        if (ver > 61) {
            logToFile = din.readBoolean(); 
        }
        if (ver > 62) {
            proximityMeters = din.readInt(); 
        }
        if (ver > 63) {
            debugLog = din.readBoolean(); 
        }
        if (ver > 64) {
            showCoordinates = din.readBoolean(); 
        }
        if (ver > 65) {
            calibrationMode = din.readBoolean(); 
        }
        if (ver > 66) {
            parallelLoad = din.readBoolean(); 
        }
    }

    /**
     * Uses exact double comparison against the same literals that setTrackStepIndex() assigns. Any
     * other value, including 5.0, gives 6. For example, 0.25 returns 6, and passing that 6 back to
     * setTrackStepIndex() would turn the step into 5.0.
     */
    public static byte getTrackStepIndex() {
        if (trackStep == 0.01) return 0;
        if (trackStep == 0.03) return 1;
        if (trackStep == 0.06) return 2;
        if (trackStep == 0.1) return 3;
        if (trackStep == 0.5) return 4;
        if (trackStep == 1.0) return 5;
        return 6;
    }

    /**
     * Indexes 0 to 5 select the listed steps. Any other index, negative or larger, selects 5.0.
     */
    public static void setTrackStepIndex(int idx) {
        double old = trackStep;
        trackStep = idx == 0 ? 0.01 : idx == 1 ? 0.03 : idx 
                == 2 ? 0.06 : idx == 3 ? 0.1 : idx == 4 ? 0.5 : 
                idx == 5 ? 1.0 : 5.0;
        // The flag is raised only on a real change. It is never cleared here, so it stays true
        // until one of the reset routines runs.
        if (old != trackStep) {
            settingsChanged = true;
        }
    }

    /**
     * An interval of 300000 ms, and any value not listed, maps to index 4.
     */
    public static byte getUpdateIntervalIndex() {
        if (updateInterval == 1000) {
            return 0;
        }
        if (updateInterval == 5000) {
            return 1;
        }
        if (updateInterval == 30000) {
            return 2;
        }
        if (updateInterval == 60000) {
            return 3;
        }
        return 4;
    }

    /**
     * Index 4, and any other index not covered, selects 300000 ms. For example, moving from 60000
     * with idx 1 sets 5000 and raises settingsChanged, while idx 3 from 60000 leaves the flag
     * untouched.
     */
    public static void setUpdateIntervalIndex(int idx) {
        long old = updateInterval;
        updateInterval = idx == 0 ? 1000 : idx == 1 ? 5000 : idx 
                == 2 ? 30000 : idx == 3 ? 60000 : 300000;
        if (old != updateInterval) {
            settingsChanged = true;
        }
    }

    /**
     * Both 1000 metres and any value outside the list map to index 4. The result therefore
     * round-trips through setProximityIndex() only for the five listed values.
     */
    public static byte getProximityIndex() {
        if (proximityMeters == 10) {
            return 0;
        }
        if (proximityMeters == 50) {
            return 1;
        }
        if (proximityMeters == 100) {
            return 2;
        }
        if (proximityMeters == 500) {
            return 3;
        }
        return 4;
    }

    /**
     * Any index outside 0–3 selects 1000 metres.
     */
    public static void setProximityIndex(int idx) {
        // Captured before the assignment so that the comparison below raises settingsChanged only
        // when the distance actually differs. Selecting 50 while the distance is already 50 does
        // nothing to the flag.
        int old = proximityMeters;
        proximityMeters = idx == 0 ? 10 : idx == 1 ? 50 : idx 
                == 2 ? 100 : idx == 3 ? 500 : 1000;
        if (old != proximityMeters) {
            settingsChanged = true;
        }
    }

    // In-memory copy of the settings written by backup()
    public static byte[] snapshot;

    /**
     * Each successful call replaces the previous snapshot with a complete version-67 encoding of
     * the current fields. Any exception is swallowed.
     */
    public static void backup() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            save(dout);
            // Assigned only after save() completes, so a failed write leaves the previous snapshot
            // in place.
            snapshot = bout.toByteArray();
        } catch (Exception e) {
        }
    }

    /**
     * A missing snapshot makes this a no-op. Because the snapshot is always written at version 67,
     * every guarded field is read back. The two URLs and settingsChanged are not restored.
     */
    public static void restore() {
        if (snapshot == null) {
            return;
        }
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(snapshot);
            DataInputStream din = new DataInputStream(bin);
            // If load() throws partway through, the fields read before the failure keep their new
            // values and the rest keep their old ones. The exception is swallowed.
            load(din);
        } catch (Exception e) {}
    }

    /**
     * Puts every field back to its initializer value and clears settingsChanged, but leaves
     * snapshot untouched, so a later restore() can still bring back the last backup.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ae");
        satelliteUrl = "http://kh0.google.com/kh?v=99&n=404&t=";
        mapUrl = "http://mt0.google.com/mt?n=404&v=w2t.50&x=";
        fullScreenMode = false;
        fullScreen = false;
        mapType = 0;
        online = true;
        routeAddress = "user.example/lake1.rte";
        trackPointsMode = -1;
        netRadarWasOn = false;
        centerX = 127;
        centerY = 127;
        zoom = 1;
        mapTypeAndLayer = 1;
        scaledPreview = true;
        gpsDeviceName = "";
        cacheDirectory = "c:/other/";
        // The heap is measured again at call time, so the result can differ from the value
        // computed at class load.
        lowMemory = Runtime.getRuntime().totalMemory() < 500000;
        fontSize = 1;
        fontStyle = 0;
        updateInterval = 60000;
        rollingTrackIndex = -1;
        imagePoolSize = 1;
        trackStep = 0.1;
        trackMode = 3;
        phoneNumber = "";
        messageText = "I am here [your name]";
        savedWaypointsIndex = -1;
        savedRouteIndex = -1;
        savedTrackIndex = -1;
        mapFile = "c:/other/map.mnm";
        coordinateFormat = 2;
        languageIndex = 1;
        useGps = false;
        showScale = true;
        proximitySound = false;
        satelliteSound = true;
        trackDirectory = "c:/other/";
        autoStartTrack = true;
        autoReconnect = true;
        reconnectDelay = 9000;
        gpsAddress = "";
        showCompass = true;
        limitRotation = true;
        loginName = "";
        loginPassword = "";
        loginServer = "";
        showWaypoints = true;
        proxyHost = "";
        proxyPort = "";
        useProxy = false;
        exportDirectory = "c:/other/";
        keepBacklight = false;
        rotateMap = false;
        soundEnabled = false;
        odometer = 0.0f;
        // A fresh array is built, so any earlier array shared with other code is not modified.
        mapsToRotate = new boolean[]{true, true, true, true, true, true, true};
        selectedMap = -1;
        offlineMode = false;
        autoSelectWaypoint = true;
        trackOnCourseChange = true;
        logToFile = false;
        proximityMeters = 50;
        debugLog = true;
        showCoordinates = true;
        calibrationMode = true;
        parallelLoad = false;
        settingsChanged = false;
    }

    /**
     * Sets every field, snapshot included, to zero, false or null. Afterwards restore() returns at
     * once. save() needs non-null strings and a non-null mapsToRotate, so staticClinitSuperClone()
     * must run before save() or backup() is used again; otherwise writeUTF(null) throws, and
     * backup() would swallow that failure.
     */
    public static void staticSuperCleaningRoutine() {
        satelliteUrl = null;
        mapUrl = null;
        fullScreenMode = false;
        fullScreen = false;
        mapType = 0;
        online = false;
        routeAddress = null;
        trackPointsMode = 0;
        netRadarWasOn = false;
        centerX = 0;
        centerY = 0;
        zoom = 0;
        mapTypeAndLayer = 0;
        scaledPreview = false;
        gpsDeviceName = null;
        cacheDirectory = null;
        lowMemory = false;
        fontSize = 0;
        fontStyle = 0;
        updateInterval = 0;
        rollingTrackIndex = 0;
        imagePoolSize = 0;
        trackStep = 0;
        trackMode = 0;
        phoneNumber = null;
        messageText = null;
        savedWaypointsIndex = 0;
        savedRouteIndex = 0;
        savedTrackIndex = 0;
        mapFile = null;
        coordinateFormat = 0;
        languageIndex = 0;
        useGps = false;
        showScale = false;
        proximitySound = false;
        satelliteSound = false;
        trackDirectory = null;
        autoStartTrack = false;
        autoReconnect = false;
        reconnectDelay = 0;
        gpsAddress = null;
        showCompass = false;
        limitRotation = false;
        loginName = null;
        loginPassword = null;
        loginServer = null;
        showWaypoints = false;
        proxyHost = null;
        proxyPort = null;
        useProxy = false;
        exportDirectory = null;
        keepBacklight = false;
        rotateMap = false;
        soundEnabled = false;
        odometer = 0;
        // After this, reading mapsToRotate.length throws until the array is reassigned, for
        // example by staticClinitSuperClone() or by a load() of version 57 or above.
        mapsToRotate = null;
        selectedMap = 0;
        offlineMode = false;
        autoSelectWaypoint = false;
        trackOnCourseChange = false;
        logToFile = false;
        proximityMeters = 0;
        debugLog = false;
        showCoordinates = false;
        calibrationMode = false;
        parallelLoad = false;
        settingsChanged = false;
        snapshot = null;
    }
}
