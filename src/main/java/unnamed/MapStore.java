/*
 * Keeps the map application's settings, cached map pictures, favourite locations and routes in
 * record stores. The getters read fields of Config. Each setter writes its field and raises
 * Config.settingsChanged only when the new value differs, and saveMapSettings persists Config only
 * while that flag is set. The constructor loads the settings, opens two picture stores that stay
 * open, and fills picEntries from two saved picture lists; readPicture and storePicture then look
 * up and add entries in picEntries. Locations and routes use stores opened and closed within each
 * call, and mapEntries caches the entries of the route type last reloaded.
 */
package unnamed;

import CyvoRix.MapCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

// Manages persistent storage including records and saved data.
public final class MapStore {

	static {
		MultiME.classLoaded("ad");
	}

	/**
	 * Counts pictures written to picStore since storePicture last saved the non-flagged picture
	 * list; reset to zero when that save is triggered.
	 */
	public static int picWriteCount=0;

	public static boolean isDirty() {
		return Config.settingsChanged;
	}

	public static byte getFontSize() {
		return Config.fontSize;
	}

	public static byte getFontStyle() {
		return Config.fontStyle;
	}

	public static boolean isSafeMode() {
		return Config.lowMemory;
	}

	public static boolean isFullScreen() {
		return Config.fullScreenMode;
	}

	public static byte getLanguageIndex() {
		return Config.languageIndex;
	}

	public static String getLoginServer() {
		return Config.loginServer;
	}

	public static boolean isOnline() {
		return Config.online;
	}

	public static boolean isParallelLoad() {
		return Config.parallelLoad;
	}

	/**
	 * Follows the same flag as isParallelLoad: 2 when set, otherwise 1.
	 */
	public static int getParallelLoads() {
		return Config.parallelLoad ? 2 : 1;
	}

	public static String getLoginName() {
		return Config.loginName;
	}

	public static String getExportDirectory() {
		return Config.exportDirectory;
	}

	public static String getSatelliteUrl() {
		return Config.satelliteUrl;
	}

	public static String getMapUrl() {
		return Config.mapUrl;
	}

	public static boolean isScaledPreview() {
		return Config.scaledPreview;
	}

	public static int getImagePoolSize() {
		return Config.imagePoolSize;
	}

	public static int getSavedCenterX() {
		return Config.centerX;
	}

	public static int getSavedCenterY() {
		return Config.centerY;
	}

	public static int getSavedZoom() {
		return Config.zoom;
	}

	public static byte getMapTypeAndLayer() {
		// If Config.mapTypeAndLayer is wider than a byte, values outside -128..127 wrap, e.g. 200
		// reads as -56.
		return (byte) Config.mapTypeAndLayer;
	}

	/**
	 * The quad key must be non-empty. Its first character picks the numbered host and the whole
	 * key names the tile; road map tiles use prefix r and png, hybrid tiles use prefix h and jpg.
	 */
	public static String roadTileUrl(int tx, int ty, int zoom) {
		final String tileId = TileMath.tileQuadKey(tx, ty, zoom);
		return "http://r" + tileId.charAt(0) + ".ortho.tiles.virtualearth.net/tiles/r" + tileId + ".png?g=1";
	}

	public static String hybridTileUrl(int tx, int ty, int zoom) {
		final String tileId = TileMath.tileQuadKey(tx, ty, zoom);
		return "http://h" + tileId.charAt(0) + ".ortho.tiles.virtualearth.net/tiles/h" + tileId + ".jpg?g=1";
	}

	public static void setTrackPointsIndex(byte value) {
		// The field holds one more than the argument, so the comparison uses the incremented
		// value: an argument of 0 is stored as 1.
		value++;
		// Returning early leaves settingsChanged untouched, so setting a field to its current
		// value never causes saveMapSettings to write; every setter below keeps this rule.
		if (Config.trackPointsMode == value) return;
		Config.trackPointsMode = value;
		Config.settingsChanged = true;
	}

	public static void setTrackMode(byte value) {
		if (Config.trackMode == value) return;
		Config.trackMode = value;
		Config.settingsChanged = true;
	}

	/**
	 * Stored one higher, like setTrackPointsIndex: an argument of 2 is stored as 3.
	 */
	public static void setCoordinateFormat(byte value) {
		value++;
		if (Config.coordinateFormat == value) return;
		Config.coordinateFormat = value;
		Config.settingsChanged = true;
	}

	public static void setFontSize(byte value) {
		if (Config.fontSize == value) return;
		Config.fontSize = value;
		Config.settingsChanged = true;
	}

	public static void setFontStyle(byte value) {
		if (Config.fontStyle == value) return;
		Config.fontStyle = value;
		Config.settingsChanged = true;
	}

	public static void setSatelliteSound(boolean value) {
		if (Config.satelliteSound == value) return;
		Config.satelliteSound = value;
		Config.settingsChanged = true;
	}

	public static void setProximitySound(boolean value) {
		if (Config.proximitySound == value) return;
		Config.proximitySound = value;
		Config.settingsChanged = true;
	}

	public static void setSoundOn(boolean value) {
		if (Config.soundEnabled == value) return;
		Config.soundEnabled = value;
		Config.settingsChanged = true;
	}

	public static void setTrackAutoStart(boolean value) {
		if (Config.autoStartTrack == value) return;
		Config.autoStartTrack = value;
		Config.settingsChanged = true;
	}

	public static void setBorderShown(boolean value) {
		if (Config.offlineMode == value) return;
		Config.offlineMode = value;
		Config.settingsChanged = true;
	}

	public static void setScaleVisible(boolean value) {
		if (Config.useGps == value) return;
		Config.useGps = value;
		Config.settingsChanged = true;
	}

	public static void setRouteVisible(boolean value) {
		if (Config.keepBacklight == value) return;
		Config.keepBacklight = value;
		Config.settingsChanged = true;
	}

	public static void setAutoSelectWaypoint(boolean value) {
		if (Config.autoSelectWaypoint == value) return;
		Config.autoSelectWaypoint = value;
		Config.settingsChanged = true;
	}

	public static void setTrackOnCourseChange(boolean value) {
		if (Config.trackOnCourseChange == value) return;
		Config.trackOnCourseChange = value;
		Config.settingsChanged = true;
	}

	public static void setLimitRotation(boolean value) {
		if (Config.limitRotation == value) return;
		Config.limitRotation = value;
		Config.settingsChanged = true;
	}

	public static void setSafeMode(boolean value) {
		if (Config.lowMemory == value) return;
		Config.lowMemory = value;
		Config.settingsChanged = true;
	}

	public static void setIndoorMode(boolean value) {
		if (Config.useProxy == value) return;
		Config.useProxy = value;
		Config.settingsChanged = true;
	}

	public static void setMapCorrectMode(boolean value) {
		if (Config.calibrationMode == value) return;
		Config.calibrationMode = value;
		Config.settingsChanged = true;
	}

	public static void setFullScreen(boolean value) {
		if (Config.fullScreenMode == value) return;
		Config.fullScreenMode = value;
		Config.settingsChanged = true;
	}

	public static void setDebugLogging(boolean value) {
		if (Config.debugLog == value) return;
		Config.debugLog = value;
		Config.settingsChanged = true;
	}

	public static void setVerbose(boolean value) {
		if (Config.logToFile == value) return;
		Config.logToFile = value;
		Config.settingsChanged = true;
	}

	public static void setMapsToRotate(boolean[] value) {
		// Arrays of different lengths are always stored; for equal lengths the local named changed
		// stays true only while every element matches, e.g. stored {true,true} and argument
		// {true,false} turn it false at index 1, so the argument is stored.
		if (Config.mapsToRotate.length == value.length) {
			boolean changed = true;
			for (int i = 0; i < value.length; i++) {
				changed = changed && value[i] == Config.mapsToRotate[i];
			}
			if (changed) return;
		}
		Config.mapsToRotate = value;
		Config.settingsChanged = true;
	}

	public static void setServerHost(String value) {
		// equals is called on the stored string, so Config.proxyHost must be non-null here; a null
		// argument compares unequal and is stored.
		if (Config.proxyHost.equals(value)) return;
		Config.proxyHost = value;
		Config.settingsChanged = true;
	}

	public static void setLanguage(String value) {
		if (Config.proxyPort.equals(value)) return;
		Config.proxyPort = value;
		Config.settingsChanged = true;
	}

	public static void setLoginPassword(String value) {
		if (Config.loginPassword.equals(value)) return;
		Config.loginPassword = value;
		Config.settingsChanged = true;
	}

	public static void setLoginName(String value) {
		if (Config.loginName.equals(value)) return;
		Config.loginName = value;
		Config.settingsChanged = true;
	}

	public static void setExportDirectory(String value) {
		if (Config.exportDirectory.equals(value)) return;
		Config.exportDirectory = value;
		Config.settingsChanged = true;
	}

	public static void setScaledPreview(boolean value) {
		if (Config.scaledPreview == value) return;
		Config.scaledPreview = value;
		Config.settingsChanged = true;
	}

	public static void setImagePoolSize(int value) {
		if (Config.imagePoolSize == value) return;
		Config.imagePoolSize = value;
		Config.settingsChanged = true;
	}

	public static void setSavedCenterX(int value) {
		if (Config.centerX == value) return;
		Config.centerX = value;
		Config.settingsChanged = true;
	}

	public static void setSavedCenterY(int value) {
		if (Config.centerY == value) return;
		Config.centerY = value;
		Config.settingsChanged = true;
	}

	public static void setSavedZoom(int value) {
		if (Config.zoom == value) return;
		Config.zoom = value;
		Config.settingsChanged = true;
	}

	public static void setParallelLoad(boolean value) {
		if (Config.parallelLoad == value) return;
		Config.parallelLoad = value;
		Config.settingsChanged = true;
	}

	public static void setOnline(boolean value) {
		if (Config.online == value) return;
		Config.online = value;
		Config.settingsChanged = true;
	}

	public static void setMapTypeAndLayer(byte value) {
		if (Config.mapTypeAndLayer == value) return;
		Config.mapTypeAndLayer = value;
		Config.settingsChanged = true;
	}

	public static void setLoginServer(String value) {
		if (Config.loginServer.equals(value)) return;
		Config.loginServer = value;
		Config.settingsChanged = true;
	}

	public static void setLanguageIndex(byte value) {
		if (Config.languageIndex == value) return;
		Config.languageIndex = value;
		Config.settingsChanged = true;
	}

	public static void setInfoVisible2(boolean value) {
		if (Config.fullScreen == value) return;
		Config.fullScreen = value;
		Config.settingsChanged = true;
	}


	/**
	 * Record store for pictures whose entries are not flagged; opened in the constructor and kept
	 * open for reads and writes.
	 */
	private static RecordStore picStore = null;
	/**
	 * Record store for flagged pictures, opened alongside picStore.
	 */
	private static RecordStore myPicStore = null;
	/**
	 * In-memory index of both picture stores: one TimedRecord per stored picture, with its tile,
	 * flags and record id; flagged entries point into myPicStore, the rest into picStore.
	 */
	private static Vector picEntries = new Vector();
	/**
	 * Entries of the single route type last passed to reloadMapEntries; positions in it are the
	 * index arguments of loadMapEntry, getMapEntryName and deleteMapEntry.
	 */
	private static Vector mapEntries = new Vector();

	public MapStore() {
		try {
			// The settings store is created if absent and held open while loadMapSettings reads
			// it; any record store error is swallowed so construction goes on to the picture
			// stores.
			final RecordStore store = MultiME.openRecordStore("mapset9", true, "ad");
			try {
				loadMapSettings();
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
		try {
			// Both image stores stay open for later calls. Logging here and below happens only
			// when Config.debugLog is set, which setDebugLogging controls.
			picStore = MultiME.openRecordStore("picimg9", true, "ad");
			myPicStore = MultiME.openRecordStore("mypicimg9", true, "ad");
			// Runs only when both picture stores opened; otherwise picEntries stays as it was and
			// the stores may be null.
			loadPictureLists();
		} catch (RecordStoreException e) {
			if (Config.debugLog) {
				Logger2.append("Open pic RMS"+":" + e.toString());
			}
		}
	}

	// Opens the requested map tile.
	public final boolean readPicture(MapTile source, byte flags) {
		// A picture is found only by an exact match of level, tile coordinates and flags; no match
		// returns false without touching the store.
		final TimedRecord entry = findPictureEntry(source, flags);
		if (entry == null) return false;
		entry.touch();

		try {
			// The tile's image is cleared before reading, so after a failed read the tile holds no
			// stale picture.
			source.image = null;
			// The entry's flag, not the flags argument, decides which of the two stores holds the
			// record.
			final RecordStore store = entry.isFlagged() ? myPicStore : picStore;
			final byte[] data = store.getRecord(entry.recordId);
			source.image = Image.createImage(data, 0, data.length);
			return true;
		} catch (RecordStoreException e) {
			if (Config.debugLog) {
				Logger2.append("Read RMSPic"+":" + e.toString()+"\n" + entry.toString());
			}
			return false;
		}
	}

	private static TimedRecord findPictureEntry(MapTile identity, byte flags) {
		TimedRecord result = null;
		// Scans from the end and returns the first entry matching level, tileX, tileY and flags;
		// returns null when none matches.
		for (int i = picEntries.size() - 1; i >= 0; --i) {
			final TimedRecord rec = (TimedRecord) picEntries.elementAt(i);
			if (rec.level == identity.level && rec.tileX == identity.tileX && rec.tileY == identity.tileY && rec.flags == flags)
				return rec;
		}
		return result;
	}

	// Save the requested map tile.
	public synchronized final void storePicture(MapTile tile, byte flags, byte[] picdata) {
		TimedRecord rec = findPictureEntry(tile, flags);
		// A tile already indexed with these flags is not written again, so the first stored
		// picture is kept.
		if (rec != null) return;

		try {
			// can find place to store
			int whichRec = 0;
			// With more than 200000 bytes free in picStore the picture is appended: a store
			// holding 5 records gives the next record number 6. Only picStore's free space is
			// checked, even for flagged pictures.
			if (getFreeRecordSpace() > 200000) {
				final RecordStore store = (flags & 8) == 8 ? myPicStore : picStore;
				whichRec = store.getNumRecords() + 1;

			// no place to store, overwrite old one
			} else if ((flags & 8) == 8) {
				// When space is short, pictures with bit 8 set are dropped rather than replacing
				// anything.
				return;

			} else {
				// Other pictures take over the record of the least recently used non-flagged
				// entry; that entry object is repointed to the new tile below, so the old tile is
				// no longer found.
				rec = findLeastUsedInetEntry();
				if (rec == null) return;
				whichRec = rec.recordId;
			}

			// A fresh entry is made only for the append path; the reuse path already has one.
			if (rec == null) {
				rec = new TimedRecord(tile.level, tile.tileX, tile.tileY, whichRec, flags);
			}
			rec.level = tile.level;
			rec.tileX = tile.tileX;
			rec.tileY = tile.tileY;
			rec.flags = flags;
			rec.recordId = whichRec;

			rec.touch();
			// The reused entry is already in the list, so contains keeps it from being added
			// twice.
			if (!picEntries.contains(rec)) picEntries.addElement(rec);

			if (rec.isFlagged()) {
				int nRec = myPicStore.getNumRecords();
				// A record number within the current count is overwritten; one beyond it is
				// appended, e.g. whichRec 6 with 5 records goes to addRecord.
				if (nRec >= whichRec) {
					myPicStore.setRecord(whichRec, picdata, 0, picdata.length);
				} else {
					myPicStore.addRecord(picdata, 0, picdata.length);
				}
			} else {
				int nRec = picStore.getNumRecords();
				if (nRec >= whichRec) {
					picStore.setRecord(whichRec, picdata, 0, picdata.length);
				} else {
					picStore.addRecord(picdata, 0, picdata.length);
				}
				// Only writes to picStore count towards the next list save.
				++picWriteCount;
			}
		} catch (RecordStoreException e) {
			// The entry would name a record that does not hold this picture.
			picEntries.removeElement(rec);
		}

		// The eleventh write since the last save triggers it; only the non-flagged list is saved
		// here, the flagged list only when a caller asks for it.
		if (picWriteCount > 10) {
			// The picture list is saved only after every few new pictures.
			picWriteCount = 0;
			savePictureList(false);
		}
	}

	private void loadPictureLists() {
		try {
			// The non-flagged list is loaded before the flagged list, both appended to picEntries.
			loadPictureList(false);
			loadPictureList(true);
		} catch (Exception e) {
			if (Config.debugLog) {
				Logger2.append("Read pic list"+":" + e.toString());
			}
		}
	}

	private static TimedRecord findLeastUsedInetEntry() {
		TimedRecord result = null;
		// Picks the non-flagged entry with the smallest timestamp; the scan runs backwards and
		// replaces only on a strictly smaller value, so among equal timestamps the entry nearest
		// the end wins, e.g. timestamps [3,1,1] pick index 2.
		for (int i = picEntries.size() - 1; i >= 0; --i) {
			final TimedRecord entry = (TimedRecord) picEntries.elementAt(i);
			if (!entry.isFlagged() && (result == null || result.timestamp > entry.timestamp)) {
				result = entry;
			}
		}
		return result;
	}

	public static void clearInetPictures() {
		try {
			// Keeps only flagged entries, so the index no longer names any picture in picStore.
			final Vector replaceList = new Vector();
			for (int i = picEntries.size() - 1; i >= 0; --i) {
				final TimedRecord entry = (TimedRecord) picEntries.elementAt(i);
				if (entry.isFlagged()) replaceList.addElement(entry);
			}
			picEntries = replaceList;

			// The store is closed before it is deleted because an open record store cannot be
			// deleted; both the non-flagged list store and the picture store are removed, and an
			// empty picture store is reopened for later writes.
			picStore.closeRecordStore();
			MultiME.deleteRecordStore("pictil9", "ad");
			MultiME.deleteRecordStore("picimg9", "ad");
			picStore = MultiME.openRecordStore("picimg9", true, "ad");

		} catch (Exception e) {
			if (Config.debugLog) {
				Logger2.append("Clear inet pic list"+":" + e.toString());
			}
		}
	}

	public static void clearMyPictures() {
		try {
			final Vector replaceList = new Vector();
			// Mirror of clearInetPictures: keeps only non-flagged entries, then deletes and
			// reopens the flagged picture store and its list store.
			for (int i = picEntries.size() - 1; i >= 0; --i) {
				final TimedRecord entry = (TimedRecord) picEntries.elementAt(i);
				if (!entry.isFlagged()) replaceList.addElement(entry);
			}
			picEntries = replaceList;

			myPicStore.closeRecordStore();
			MultiME.deleteRecordStore("mypictil9", "ad");
			MultiME.deleteRecordStore("mypicimg9", "ad");
			myPicStore = MultiME.openRecordStore("mypicimg9", true, "ad");

		} catch (Exception e) {
			if (Config.debugLog) {
				Logger2.append("Clear MY pic list"+":" + e.toString());
			}
		}
	}

	public static int getFreeRecordSpace() {
		try {
			// Returns 0 when picStore is closed, which makes storePicture treat space as short.
			return picStore.getSizeAvailable();
		} catch (RecordStoreNotOpenException e) {
			return 0;
		}
	}

	public static int getPictureStoreSize() {
		try {
			// Size of the non-flagged picture store in bytes, or 0 when it is closed.
			return picStore.getSize();
		} catch (RecordStoreNotOpenException e) {
			return 0;
		}
	}

	public static int getMyPictureStoreSize() {
		try {
			// Size of the flagged picture store in bytes, or 0 when it is closed.
			return myPicStore.getSize();
		} catch (RecordStoreNotOpenException e) {
			return 0;
		}
	}

	public static void deleteMapSet() {
		try {
			// Deletes the stored settings; Config in memory keeps its values, and a missing store
			// is ignored.
			MultiME.deleteRecordStore("mapset9", "ad");
		} catch (RecordStoreException e) {
		}
	}

	/*
	 * MAP FAVORITE LOCATIONS
	 */

	public final void addMapLocation(Waypoint2 loc) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream daos = new DataOutputStream(baos);
		try {
			// The location is serialised into a memory buffer first; the record store is opened
			// only for the single addRecord call.
			writeMapLocation(daos, loc);
		} catch (IOException ioe) {
		}

		final byte[] record = baos.toByteArray();
		try {
			final RecordStore rs = MultiME.openRecordStore("maplab1", true, "ad");
			try {
				// Each location becomes a new record, so adding the same place twice stores two
				// records.
				rs.addRecord(record, 0, record.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * loc.recordId is the record to delete. loadMapLocations passes each record id as the last
	 * argument when building a Waypoint2.
	 */
	public static void removeMapLocation(Waypoint2 loc) {
		try {
			final RecordStore rs = MultiME.openRecordStore("maplab1", true, "ad");
			try {
				rs.deleteRecord(loc.recordId);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	public static void clearMapLocations() {
		try {
			// Removes the whole locations store; the next open with create set starts it empty.
			MultiME.deleteRecordStore("maplab1", "ad");
		} catch (RecordStoreException e) {
		}
	}

	private static void writeMapLocation(DataOutputStream dos, Waypoint2 loc) throws IOException {
		// Record layout: latitude and longitude as 8-byte doubles, zoom as a 4-byte int, then the
		// label as modified UTF-8 with a 2-byte length, e.g. a label of 4 ASCII characters makes a
		// 26-byte record. readMapLocation must read in this same order.
		dos.writeDouble(loc.latitude);
		dos.writeDouble(loc.longitude);
		dos.writeInt(loc.zoom);
		dos.writeUTF(loc.label);
	}

	private static Waypoint2 readMapLocation(DataInputStream dis, int id) throws IOException {
		final double la = dis.readDouble();
		final double lo = dis.readDouble();
		final int zoom = dis.readInt();
		final String label = dis.readUTF();
		// The record id is kept in the Waypoint2 so removeMapLocation can delete that record
		// later.
		return new Waypoint2(la, lo, zoom, label, id);
	}

	public final void loadMapLocations(Vector locations) {
		// The caller's vector is emptied first, so it holds only what this call reads.
		locations.removeAllElements();

		try {
			final RecordStore rs = MultiME.openRecordStore("maplab1", true, "ad");
			try {
				// No filter or comparator is given, so the order of locations follows the record
				// enumeration, not insertion time.
				final RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					try {
						final int idx = re.nextRecordId();
						final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(idx));
						final DataInputStream dais = new DataInputStream(bais);
						try {
							// A record that fails to read is skipped and the loop goes on with the
							// next one.
							final Waypoint2 entry = readMapLocation(dais, idx);
							locations.addElement(entry);
							dais.close();
						} catch (IOException ioe) {
						}

					} catch (RecordStoreException e) {
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/*
	 * MAP ENTRIES
	 */

	public final void saveMapEntry(Route route) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream daos = new DataOutputStream(baos);
		try {
			// The route writes itself into a memory buffer; it is stored in the record store named
			// for its file type.
			route.save(daos);
		} catch (IOException ioe) {
		}

		final byte[] record = baos.toByteArray();
		try {
			final RecordStore rs = MultiME.openRecordStore(route.fileTypeName(), true, "ad");
			try {
				// A selectedIndex of -1 marks a route not yet stored; addRecord's id is kept in it
				// so later saves overwrite the same record.
				if (route.selectedIndex == -1) {
					route.selectedIndex = rs.addRecord(record, 0, record.length);
				} else {
					rs.setRecord(route.selectedIndex, record, 0, record.length);
				}
				if (route.rolling) {
					// A rolling route's record id is remembered in Config, which is persisted with
					// the other settings.
					Config.rollingTrackIndex = route.selectedIndex;
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}

		// Refreshes mapEntries for this route's type so the cached list includes the saved route.
		reloadMapEntries(route.type);
	}

	public static int getMapEntryCount() {
		// Counts only entries of the type last reloaded.
		return mapEntries.size();
	}

	public static String getMapEntryName(int index) {
		// index is a position in mapEntries; an index outside it throws from elementAt.
		final MapEntry entry = (MapEntry) mapEntries.elementAt(index);
		return entry.name;
	}

	public static Route loadMapEntry(MapCanvas owner, int index, byte type) {
		Route result = null;

		try {
			final RecordStore rs = MultiME.openRecordStore(Route.typeName(type), true, "ad");
			try {
				// type must match the type last given to reloadMapEntries, or the cached record id
				// is looked up in another type's store. Returns null if the record or route cannot
				// be read.
				final MapEntry selItem = (MapEntry) mapEntries.elementAt(index);
				final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(selItem.recordId));
				final DataInputStream dais = new DataInputStream(bais);
				try {
					result = new Route(owner, dais);
					result.selectedIndex = selItem.recordId;
					dais.close();
				} catch (IOException ioe) {
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}

		return result;
	}

	// Loads the route stored under the given record id.
	public static Route readMapRecord(MapCanvas owner, int index, byte type) {
		Route result = null;

		try {
			final RecordStore rs = MultiME.openRecordStore(Route.typeName(type), true, "ad");
			try {
				// Here index is a record id in the type's store, not a position in mapEntries.
				final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(index));
				final DataInputStream dais = new DataInputStream(bais);
				try {
					result = new Route(owner, dais);
					result.selectedIndex = index;
					dais.close();
				} catch (IOException ioe) {
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}

		return result;
	}

	public final void deleteMapStore(byte type) {
		try {
			// Deleting the store removes every route of this type; the reload then recreates it
			// empty and leaves mapEntries empty.
			MultiME.deleteRecordStore(Route.typeName(type), "ad");
		} catch (RecordStoreException e) {
		}
		reloadMapEntries(type);
	}

	public final void deleteMapEntry(int index, byte type) {
		try {
			final RecordStore rs = MultiME.openRecordStore(Route.typeName(type), true, "ad");
			try {
				// Maps the list position to its record id before deleting; the reload then shifts
				// later positions down by one.
				final MapEntry item = (MapEntry) mapEntries.elementAt(index);
				rs.deleteRecord(item.recordId);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
		reloadMapEntries(type);
	}

	public static void reloadMapEntries(byte type) {
		// The cache is cleared first, so on failure it stays empty rather than holding entries of
		// another type.
		mapEntries.removeAllElements();

		try {
			final RecordStore rs = MultiME.openRecordStore(Route.typeName(type), true, "ad");
			try {
				final RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					try {
						final int idx = re.nextRecordId();
						final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(idx));
						final DataInputStream dais = new DataInputStream(bais);
						try {
							// Each entry keeps its record id, which loadMapEntry and
							// deleteMapEntry use to reach the record; unreadable records are left
							// out.
							final MapEntry entry = new MapEntry(dais, idx);
							mapEntries.addElement(entry);
							dais.close();
						} catch (IOException ioe) {
						}
					} catch (RecordStoreException e) {
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/*
	 * MISCELLANY
	 */

	private static void loadMapSettings() {
		try {
			final RecordStore rs = MultiME.openRecordStore("mapset9", true, "ad");
			try {
				// Only record 1 holds the settings; an empty store leaves Config at its current
				// values.
				final int n = rs.getNumRecords();
				if (n > 0) {
					final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
					final DataInputStream dais = new DataInputStream(bais);
					try {
						// A read failure part-way leaves whatever fields Config.load set before
						// it.
						Config.load(dais);
						dais.close();
					} catch (IOException ioe) {
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void saveMapSettings() {
		// Nothing is written unless a setter changed a value since the last save.
		if (!Config.settingsChanged) return;
		try {
			final RecordStore rs = MultiME.openRecordStore("mapset9", true, "ad");
			try {
				final int n = rs.getNumRecords();
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataOutputStream daos = new DataOutputStream(baos);
				try {
					Config.save(daos);
				} catch (IOException ioe) {
				}

				final byte[] record = baos.toByteArray();
				// A store with exactly one record has it replaced; otherwise a record is added, so
				// a new empty store receives record 1.
				if (n == 1) {
					rs.setRecord(1, record, 0, record.length);
				} else {
					rs.addRecord(record, 0, record.length);
				}

				// The flag is cleared only after the write, so a failing store write leaves it set
				// and the next call tries again.
				Config.settingsChanged = false;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void savePictureList(boolean myPictures) {
		try {
			final RecordStore rs;
			// Each of the two lists has its own store holding one record.
			if (myPictures) rs = MultiME.openRecordStore("mypictil9", true, "ad");
			else rs = MultiME.openRecordStore("pictil9", true, "ad");
			try {
				final int n = rs.getNumRecords();
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataOutputStream daos = new DataOutputStream(baos);
				try {
					// The count is of the entries of this list alone.
					int count = 0;
					// The count written must equal the entries written below, because
					// loadPictureList reads exactly that many entries back.
					for (int i = picEntries.size() - 1; i >= 0; --i) {
						if (((TimedRecord) picEntries.elementAt(i)).isFlagged() == myPictures) ++count;
					}
					daos.writeInt(count);
					for (int i = picEntries.size() - 1; i >= 0; --i) {
						final TimedRecord entry = (TimedRecord) picEntries.elementAt(i);
						if (entry.isFlagged() != myPictures) continue;
						entry.write(daos);
					}
				} catch (IOException ioe) {
				}

				final byte[] record = baos.toByteArray();
				// Replaces record 1 when it exists, otherwise adds it; the same layout is read
				// back by loadPictureList.
				if (n == 1) {
					rs.setRecord(1, record, 0, record.length);
				} else {
					rs.addRecord(record, 0, record.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void loadPictureList(boolean myPictures) {
		try {
			final RecordStore rs;
			if (myPictures) rs = MultiME.openRecordStore("mypictil9", true, "ad");
			else rs = MultiME.openRecordStore("pictil9", true, "ad");
			try {
				final int n = rs.getNumRecords();
				// Entries are appended to picEntries without clearing it, so loading both lists
				// builds one combined index.
				if (n > 0) {
					final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
					final DataInputStream dais = new DataInputStream(bais);
					try {
						final int amt = dais.readInt();
						// Reads the count and then that many entries in saved order; a read error
						// stops the loop but keeps the entries already added.
						for (int i = amt; i > 0; --i) {
							final TimedRecord mi = new TimedRecord(dais);
							picEntries.addElement(mi);
						}
					} finally {
						dais.close();
					}
				}
			} catch (IOException ioe) {
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// Repeats the static initialisation.
	public static void staticClinitSuperClone() {
		// Resets the counter, empty lists and unopened stores; the constructor must run again
		// before any picture call.
		MultiME.classLoaded("ad");
		picWriteCount = 0;
		picEntries = new Vector();
		mapEntries = new Vector();
		picStore = null;
		myPicStore = null;
	}

	// Releases the static state.
	public static void staticSuperCleaningRoutine() {
		picWriteCount = 0;
		// After this the two vectors are null, so any call that uses picEntries or mapEntries
		// fails until staticClinitSuperClone runs.
		picEntries = null;
		mapEntries = null;
		picStore = null;
		myPicStore = null;
	}

}
