package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Reads map tiles from a file on a background thread and adds them
 * to the canvas's tile store.
 */
public final class MapFileLoader implements Runnable {

	private long lastRepaintTime;

	// source file path for FileConnection
	public String filePath;

	// back-reference to the canvas for repaint notifications
	public MapCanvas mapCanvas;

	// progress counters updated while the file is being read
	public int tilesLoaded = 0;
	public int tileCount = 0;
	private double centerLatitude;
	private double centerLongitude;
	private int zoomLevel;

	static {
		MultiME.classLoaded("am");
	}

	public MapFileLoader(String filePath, MapCanvas mapCanvas) {
		this.filePath = filePath;
		this.mapCanvas = mapCanvas;
		// Set before the thread starts, so run() clears it even when it ends at once.
		mapCanvas.mapLoader = this;
		Thread loaderThread = new Thread(this);
		// Low priority keeps loading from starving the UI thread.
		loaderThread.setPriority(2);
		loaderThread.start();
	}

	public final void run() {
		try {
			loadFile();
		} finally {
			// clear the canvas's loader reference
			mapCanvas.mapLoader = null;
			mapCanvas.repaint();
			mapCanvas = null;
		}
	}

	// repaints the canvas at most once every two seconds
	private void repaintThrottled() {
		if (lastRepaintTime + 2000L < System.currentTimeMillis()) {
			lastRepaintTime = System.currentTimeMillis();
			mapCanvas.repaint();
		}
	}

	// reads the file header, iterates through all entries, then reloads the map
	private void loadFile() {
		lastRepaintTime = System.currentTimeMillis();
		FileConnection conn = null;
		InputStream input = null;
		// Existing pictures are cleared before reading; a failed load keeps only the tiles read
		// before the fault.
		MapStore.clearMyPictures();
		try {
			try {
				try {
					// open the file for reading
					conn = (FileConnection) FakeConnector.open(
							new StringBuffer().append("file:///").append(filePath).toString(), 1);
					input = conn.openInputStream();
					long fileLength = conn.fileSize();

					// read file header - center latitude/longitude and zoom level
					int latDeg = input.read();
					int latMin = input.read();
					// Each header value is one unsigned byte with whole minutes and no sign, e.g.
					// 55, 30 gives 55.5.
					centerLatitude = latDeg + latMin / 60.0;
					int lonDeg = input.read();
					int lonMin = input.read();
					centerLongitude = lonDeg + lonMin / 60.0;
					zoomLevel = input.read();

					// 4-byte big-endian entry count follows the header
					int entryCount = (input.read() << 24) + (input.read() << 16)
							+ (input.read() << 8) + input.read();

					// force an immediate paint
					try {
						mapCanvas.repaint();
						mapCanvas.serviceRepaints();
					} catch (Exception ex) {
					}

					tileCount = entryCount;

					// iterate through all entries in the file
					int entriesRead = 0;
					while (entriesRead < entryCount) {
						// One-based progress for display while the entry is still being read.
						tilesLoaded = entriesRead + 1;

						// read 13-byte tile header
						int tileX = (input.read() << 24) + (input.read() << 16)
								+ (input.read() << 8) + input.read();
						int tileY = (input.read() << 24) + (input.read() << 16)
								+ (input.read() << 8) + input.read();
						int tileZoom = (input.read() << 24) + (input.read() << 16)
								+ (input.read() << 8) + input.read();
						byte tileType = (byte) input.read();
						TileEntry tileEntry = new TileEntry(tileX, tileY, tileZoom, tileType);

						// read payload length prefix
						int payloadSize = (input.read() << 24) + (input.read() << 16)
								+ (input.read() << 8) + input.read();
						// Rejects lengths larger than the whole file before allocating the buffer.
						if (payloadSize < 0 || payloadSize > fileLength) {
							throw new IOException("invalid tile size");
						}

						// read the full payload
						byte[] payload = new byte[payloadSize];
						int bytesRead = 0;
						// read may return fewer bytes than requested, so it loops until the
						// payload is full.
						while (bytesRead != payload.length) {
							int remaining = payload.length - bytesRead;
							int read = input.read(payload, bytesRead, remaining);
							if (read < 0) {
								throw new IOException("unexpected end of file");
							}
							bytesRead += read;
						}

						// store the tile and refresh the display
						mapCanvas.settings.storePicture(tileEntry, (byte) 9, payload);
						repaintThrottled();
						entriesRead++;
					}

					// save the picture list
					MapStore.savePictureList(true);

					// re-center the map view on the loaded file's location
					mapCanvas.setCenterZoom(centerLatitude, centerLongitude, zoomLevel);

					// show a confirmation and switch to map view
					Alert resultAlert = new Alert(Localizer.getString("map"),
							new StringBuffer().append(Localizer.getString("tiles")).append(":")
							.append(String.valueOf(entryCount)).toString(), null, AlertType.INFO);
					resultAlert.setTimeout(1000);

					// clear the tile cache
					mapCanvas.clearTileCache();
					mapCanvas.mapType = 8;
					mapCanvas.layerMode = 1;
					MapMidlet.display.setCurrent(resultAlert, mapCanvas);
				} finally {
					// If opening failed, input is still null, so the NullPointerException here
					// replaces the IOException and reaches the Throwable handler that shows the
					// not-found alert; an opened connection is closed all the same.
					try {
						input.close();
					} finally {
						conn.close();
					}
				}
			} catch (IOException ex) {
				// A file cut short or holding a bad tile size keeps the tiles read so far and
				// tells of the error.
				MapStore.savePictureList(true);
				Alert errorAlert = new Alert(Localizer.getString("map"),
						Localizer.getString("error") + ": " + ex.getMessage(), null, AlertType.ERROR);
				errorAlert.setTimeout(3500);
				MapMidlet.display.setCurrent(errorAlert, mapCanvas);
			}
		} catch (Throwable err) {
			Alert errorAlert = new Alert(Localizer.getString("map"),
					Localizer.getString("filenotfnd"), null, AlertType.ERROR);
			errorAlert.setTimeout(3500);
			MapMidlet.display.setCurrent(errorAlert, mapCanvas);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("am");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
