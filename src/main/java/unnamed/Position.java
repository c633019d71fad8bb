package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Reads NMEA text from deviceUrl on its own thread and publishes the latest fix through static
 * fields, so every reader sees the values of the most recent instance that parsed a sentence.
 */
public final class Position implements Runnable {

	private String deviceUrl = "";

	static {
		MultiME.classLoaded("al");
	}

	/**
	 * Current GPS fix data, updated as NMEA sentences are parsed.
	 */
	public static float speed = 0.0F;
	public static int satellitesInUse = 0; // 0 = no fix
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	public static float altitude = 0.0F;
	public static String altitudeUnit = "?";
	public static float course = 0.0F;
	public static String courseText = "";

	// smoothed averages over the last 3 fixes
	private static double avgLatitude = 0.0;
	private static double avgLongitude = 0.0;
	private static float avgAltitude = 0.0F;
	private static int fixCount = 0; // fixes since the satellite signal was last found or lost
	public static String timeText = "00:00:00";

	// 3-sample ring buffers used for smoothing
	private String[] fields = new String[25];
	private float[] speedHistory = new float[3];
	private int speedIndex = 0;
	private boolean speedFilled = false;

	private float[] latHistory = new float[3];
	private int latIndex = 0;
	private boolean latFilled = false;

	private float[] lonHistory = new float[3];
	private int lonIndex = 0;
	private boolean lonFilled = false;

	private float[] altHistory = new float[3];
	private int altIndex = 0;
	private boolean altFilled = false;

	// min/max ranges
	public float maxSpeedKmh = 0f;
	public float minSpeedKmh = 100000f;
	public float maxSmoothedSpeed = 0f;
	public float minSmoothedSpeed = 100000f;
	public float maxAltitude = -10000f;
	public float minAltitude = 100000f;

	public MapCanvas mapCanvas;
	public volatile boolean stopRequested = false;

	// time of the last repaint, used for throttling
	private static long prevEventTimestamp = 0L;

	// time the track layer thread was last started
	private long lastTrackTime;

	// time of the last recorded track point
	private long lastFixTime;

	// position and course at the last recorded track point
	private double prevLatitude = 0.0;
	private double prevLongitude = 0.0;
	private float prevCourse = 0.0F;

	// satellite icon
	private Image satelliteImage;

	// satellite signal state: true = fix present, false = fix lost
	private static boolean satFound = false;

	// time of the last RMC speed update
	private long lastSpeedTime = 0;

	// cumulative distance travelled, in meters
	public static float totalDistance = 0f;

	public TonePlayer distanceBeeper;
	private String sentenceBody;
	private String sentenceType;
	private int utcErrorCount = 0;
	private StreamConnection connection;
	private Thread thread;

	// thread state: 2 = reading sentences
	private byte state;
	private int failCount;

	// NMEA input stream and line accumulator
	public DataInputStream input;
	private String pendingSentence;

	private final void trackSpeedRange(float speedKmh) {
		// track minimum speed
		if (speedKmh < minSpeedKmh) {
			minSpeedKmh = speedKmh;
		}
		// track maximum speed
		if (speedKmh > maxSpeedKmh) {
			maxSpeedKmh = speedKmh;
		}
	}

	private final void trackSmoothedSpeedRange(float speedKmh) {
		if (speedKmh < minSmoothedSpeed) {
			minSmoothedSpeed = speedKmh;
		}
		if (speedKmh > maxSmoothedSpeed) {
			maxSmoothedSpeed = speedKmh;
		}
	}

	private final void trackAltitudeRange(float altitude) {
		if (altitude < minAltitude) {
			minAltitude = altitude;
		}
		if (altitude > maxAltitude) {
			maxAltitude = altitude;
		}
	}

	// repaints the map canvas
	private final void requestRepaint() {
		// in screen mode 1 repaint at most once per 500 ms
		if (MapCanvas.screenMode != 1 || prevEventTimestamp + 500L < System.currentTimeMillis()) {
			prevEventTimestamp = System.currentTimeMillis();
			mapCanvas.repaint();
		}
	}

	// adds the current position as a track point
	private void recordFix() {
		lastFixTime = System.currentTimeMillis();
		prevLatitude = latitude;
		prevLongitude = longitude;
		prevCourse = course;
		Waypoint waypoint = new Waypoint(latitude, longitude, altitude, lastFixTime);
		waypoint.type = 2;
		mapCanvas.trackLayer.addPoint(waypoint);
		// Restarts the track layer's thread at most once per 600000 ms, so at most every 10 min.
		if (lastTrackTime + 600000L < System.currentTimeMillis()) { // at most every 10 min
			lastTrackTime = System.currentTimeMillis();
			Thread t = new Thread(mapCanvas.trackLayer);
			t.start();
		}
	}

	// true when distance and speed exceed the thresholds; records a point if the heading also changed enough
	private boolean shouldRecord(double dist, double heading, double distThreshold,
			double headingThreshold, double speedThreshold) {
		// Returns true whenever distance and speed pass, even if the heading did not, so slower
		// bands are not tried.
		if (dist > distThreshold && speed > speedThreshold) {
			if (heading > headingThreshold) {
				recordFix();
			}
			return true;
		}
		return false;
	}

	// decides whether the current position is recorded as a track point
	private final void checkAutoRecord() {
		// update the route layer if enabled
		if (Config.autoSelectWaypoint && mapCanvas.routeLayer != null) {
			mapCanvas.routeLayer.advanceIfNear();
		}
		if (mapCanvas.trackLayer == null) {
			return;
		}

		// time-based recording gate
		if ((Config.trackMode & 1) == 1 && lastFixTime + Config.updateInterval <= System.currentTimeMillis()) {
			recordFix();
		} else {
			// distance-based recording gate
			double dist = Route.distanceBetween(prevLatitude, prevLongitude, latitude, longitude);
			if ((Config.trackMode & 2) == 2 && dist >= Config.trackStep) {
				recordFix();
			} else {
				// heading-change gate
				double heading = Math.abs(course - prevCourse);
				// Folds the difference into 0–180, e.g. 350° vs 10° gives 340, then 20.
				if (heading > 180.0) {
					// normalize 0-360 bearing delta
					heading = 360.0 - heading;
				}
				// speed-dependent distance and heading thresholds
				if (Config.trackOnCourseChange) {
					// Bands go from fastest to slowest. At 60 km/h the first band fails its speed
					// test and the second band records a point only if the heading changed more
					// than 15°.
					if (shouldRecord(dist, heading, 0.1, 12.0, 80.0)) return;
					if (shouldRecord(dist, heading, 0.07, 15.0, 50.0)) return;
					if (shouldRecord(dist, heading, 0.04, 20.0, 20.0)) return;
					if (shouldRecord(dist, heading, 0.03, 30.0, 10.0)) return;
					if (shouldRecord(dist, heading, 0.02, 50.0, 5.0)) return;
				}
			}
		}
	}

	public final Image getSatelliteImage() {
		// lazily load satellite image from resources
		if (satelliteImage == null) {
			try {
				satelliteImage = MultiME.createImage("/img/sat.png", "al");
			} catch (java.io.IOException ex) {
			}
			return satelliteImage;
		}
		return satelliteImage;
	}

	// plays the satellite-lost sound when the fix was present
	private static void onSatLost() {
		// Edge-triggered: the sound plays only when the state flips.
		if (!satFound) {
			return;
		}
		satFound = false;
		fixCount = 0;
		MapMidlet.playSatLostSound();
	}

	// plays the satellite-found sound when the fix was absent
	private static void onSatFound() {
		if (satFound) {
			return;
		}
		satFound = true;
		fixCount = 0;
		MapMidlet.playSatFoundSound();
	}

	// meters covered at the current speed (km/h) since the given time
	private static float distanceSince(long since) {
		long elapsed = System.currentTimeMillis() - since;
		// 0.2777… converts km/h to m/s: 36 km/h over 2000 ms gives 36 × 0.27778 × 2 = 20 m.
		return (float) (speed * 0.2777777777778 * (elapsed / 1000.0));
	}

	public Position(String deviceUrl, MapCanvas mapCanvas, boolean reconnect) {
		this.deviceUrl = deviceUrl;
		this.mapCanvas = mapCanvas;
		// With reconnect set, no thread is started and state stays 0.
		if (!reconnect) {
			// spawn reader thread
			this.thread = new Thread(this);
			this.thread.start();
			this.state = 2;
			// start the beeper thread when both settings are enabled
			if (Config.soundEnabled && Config.proximitySound) {
				this.distanceBeeper = new TonePlayer();
				this.distanceBeeper.setPriority(2);
				this.distanceBeeper.start();
			}
		}
	}

	// parses a GGA or RMC sentence
	private final void parseSentence(String line) {
		// NMEA sentence: $GPxxx,field1,field2,...
		if (line.length() > 10) {
			// The body keeps its leading comma, which splitFields needs: field n is the text after
			// the n-th comma, so for "$GPGGA,123519,4807.038,..." field 0 is "123519".
			sentenceBody = line.substring(6, line.length());
			sentenceType = line.substring(1, 6);
			if (sentenceType.compareTo("GPGGA") == 0) {
				// parse GGA - position and altitude
				try {
					String[] gga = splitFields(sentenceBody);
					// The map shows satellitesInUse by the satellite image; the fix quality field
					// tells whether there is a fix at all. An empty or non-numeric field throws and
					// sends the sentence to the catch, which clears satellitesInUse.
					int satellites = Integer.parseInt(gga[6]);
					if (Integer.parseInt(gga[5]) == 0) {
						satellites = 0;
					}
					// Clearing lastSpeedTime stops RMC from adding distance across the gap without
					// a fix.
					if (satellites == 0) {
						satellitesInUse = 0;
						lastSpeedTime = 0;
						onSatLost();
						return;
					}
					onSatFound();
					// parse latitude and longitude (degrees and minutes)
					float latDeg = (float) (Float.parseFloat(gga[1].substring(0, 2))
							+ Float.parseFloat(gga[1].substring(2)) / 60.0);
					float lonDeg = (float) (Float.parseFloat(gga[3].substring(0, 3))
							+ Float.parseFloat(gga[3].substring(3)) / 60.0);
					// A zero coordinate is rejected by throwing; the catch then sets satellitesInUse to
					// 0 and leaves the ring buffers untouched.
					if (latDeg == 0f || lonDeg == 0f) {
						throw new Exception();
					}
					if (gga[2].equals("S")) latDeg = -latDeg;
					// The index advances before the write, so the first sample lands in slot 1,
					// which the seeding step then copies into every slot.
					latIndex = (latIndex == latHistory.length - 1) ? 0 : latIndex + 1;
					latHistory[latIndex] = latDeg;
					if (!latFilled) {
						float seed = latHistory[1];
						for (int i = latHistory.length - 1; i >= 0; i--) {
							latHistory[i] = seed;
						}
						latFilled = true;
					}
					float latSum = latHistory[0];
					for (int i = latHistory.length - 1; i > 0; i--) {
						latSum += latHistory[i];
					}
					avgLatitude = latSum / latHistory.length;
					if (gga[4].equals("W")) lonDeg = -lonDeg;
					lonIndex = (lonIndex == lonHistory.length - 1) ? 0 : lonIndex + 1;
					lonHistory[lonIndex] = lonDeg;
					if (!lonFilled) {
						float seed = lonHistory[1];
						for (int i = lonHistory.length - 1; i >= 0; i--) {
							lonHistory[i] = seed;
						}
						lonFilled = true;
					}
					float lonSum = lonHistory[0];
					for (int i = lonHistory.length - 1; i > 0; i--) {
						lonSum += lonHistory[i];
					}
					avgLongitude = lonSum / lonHistory.length;
					altIndex = (altIndex == altHistory.length - 1) ? 0 : altIndex + 1;
					altHistory[altIndex] = Float.parseFloat(gga[8]);
					if (!altFilled) {
						float seed = altHistory[1];
						for (int i = altHistory.length - 1; i >= 0; i--) {
							altHistory[i] = seed;
						}
						altFilled = true;
					}
					float altSum = altHistory[0];
					for (int i = altHistory.length - 1; i > 0; i--) {
						altSum += altHistory[i];
					}
					// Truncates toward zero to one decimal: 123.47 becomes 1234.7, then 1234, then
					// 123.4.
					avgAltitude = (float) ((int) (altSum / altHistory.length * 10.0F) / 10.0);
					// use the latest raw samples until enough fixes have been averaged
					if (fixCount > altHistory.length) {
						altitude = avgAltitude;
						latitude = avgLatitude;
						longitude = avgLongitude;
					} else {
						altitude = altHistory[altIndex];
						latitude = latHistory[latIndex];
						longitude = lonHistory[lonIndex];
					}
					fixCount++;
					altitudeUnit = gga[9];
					trackAltitudeRange(altitude);
					requestRepaint();
					checkAutoRecord();
					// Set last, so a parse failure in any step above leaves the catch's 0 in
					// place.
					satellitesInUse = satellites;
				} catch (Exception ex) {
					satellitesInUse = 0;
				}
			} else if (sentenceType.compareTo("GPRMC") == 0) {
				// parse RMC - speed, course, time, date
				try {
					String[] rmc = splitFields(sentenceBody);
					try {
						float speedRaw = Float.parseFloat(rmc[6]);
						// Knots to km/h, e.g. 10 kn gives 18.52 km/h.
						float speedKmh = (float) (speedRaw * 1.852);
						speedIndex = (speedIndex == speedHistory.length - 1) ? 0 : speedIndex + 1;
						speedHistory[speedIndex] = speedKmh;
						trackSpeedRange(speedKmh);
						if (!speedFilled) {
							float seed = speedHistory[1];
							for (int i = speedHistory.length - 1; i >= 0; i--) {
								speedHistory[i] = seed;
							}
							speedFilled = true;
						}
					} catch (Exception ie) {
						// ignore speed conversion failure
					}
					// Averages even when the speed field failed to parse, so speed repeats the
					// previous samples instead of dropping to zero.
					float speedSum = speedHistory[0];
					for (int i = speedHistory.length - 1; i > 0; i--) {
						speedSum += speedHistory[i];
					}
					speed = (int) (speedSum / speedHistory.length * 10.0F) / 10.0F;
					// speed is the smoothed km/h value. Course is left unchanged at 3 km/h or
					// below, or unless field 1 is "A".
					if (speed > 3.0F && rmc[1].equals("A")) {
						courseText = rmc[7];
						course = Float.parseFloat(rmc[7]);
					}
					String timeStr = rmc[0];
					try {
						// convert the GPS UTC time to local time
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						cal.setTime(new Date());
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
						cal.set(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
						cal.set(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
						timeStr = rmc[8];
						cal.set(Calendar.DATE, Integer.parseInt(timeStr.substring(0, 2)));
						cal.set(Calendar.MONTH, Integer.parseInt(timeStr.substring(2, 4)) - 1);
						int year = Integer.parseInt(new StringBuffer().append("20")
								.append(timeStr.substring(4, 6)).toString());
						cal.set(Calendar.YEAR, year);
						Calendar local = Calendar.getInstance(TimeZone.getDefault());
						local.setTime(cal.getTime());
						timeText = new StringBuffer().append(TileMath.padTwoDigits(local.get(Calendar.HOUR_OF_DAY)))
								.append(':').append(TileMath.padTwoDigits(local.get(Calendar.MINUTE)))
								.append(':').append(TileMath.padTwoDigits(local.get(Calendar.SECOND))).toString();
					} catch (Throwable ex) {
						// Writes the raw time field as the fallback at most 5 times, and only when
						// Config.debugLog is set. If a substring here throws, the outer catch
						// zeroes speed and course.
						if (Config.debugLog && utcErrorCount < 5) {
							utcErrorCount++;
							timeText = new StringBuffer().append(rmc[0].substring(0, 2)).append(':')
									.append(rmc[0].substring(2, 4)).append(':')
									.append(rmc[0].substring(4, 6)).append(" UTC").toString();
						}
					}
					// Needs an earlier RMC timestamp. The same number of meters is added to both
					// Config.odometer and totalDistance.
					if (satellitesInUse > 0 && speed > 3.0F && lastSpeedTime > 0L) {
						float distGained = distanceSince(lastSpeedTime);
						Config.odometer += distGained;
						totalDistance += distGained;
					}
					lastSpeedTime = System.currentTimeMillis();
					// The GPS statistics show this range as the speed beside the instantaneous one.
					trackSmoothedSpeedRange(speed);
					requestRepaint();
				} catch (Exception ex) {
					speed = 0.0F;
					course = 0.0F;
				}
			}
		}
	}

	// reads available NMEA data; returns false when the reader should stop
	private boolean readSentences() {
		// Reopens each cycle after a close. The sixth consecutive failure returns false, which
		// ends run.
		if (connection == null) {
			try {
				connection = (StreamConnection) FakeConnector.open(deviceUrl, Connector.READ, true);
				state = 2;
				failCount = 0;
			} catch (IOException ex) {
				failCount++;
				SoundPlayer.playTone((byte) 4);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ie) {
				}
				if (failCount > 5) {
					if (Config.debugLog) {
						Logger2.append("GPS reconnect failed!");
					}
					connection = null;
					return false;
				}
				return true;
			}
		}
		try {
			if (input == null) {
				input = connection.openDataInputStream();
				if (input == null) {
					return false;
				}
			}
			int lineIndex = 0;
			byte[] buf = new byte[256];
			// Waits for the receiver's next bytes; the end of the stream is a lost link, which a
			// stack may report only this way (available() stays 0).
			int bytesRead = input.read(buf);
			if (bytesRead < 0) throw new IOException();
			if (bytesRead > 0) {
				failCount = 0;
				String combined = new StringBuffer().append(pendingSentence)
						.append(new String(buf, 0, bytesRead)).toString();
				// Only text up to the last newline is parsed. A sentence split across reads is
				// rejoined through pendingSentence. Bytes are decoded with the platform default
				// encoding.
				int newlinePos = combined.lastIndexOf(10); // '\n'
				if (newlinePos != -1) {
					Vector lines;
					if ((lines = split(combined.substring(0, newlinePos), "\n", true)) != null && lines.size() > 0) {
						for (lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
							String sentence;
							if ((sentence = (String) lines.elementAt(lineIndex)).startsWith("$GP")) {
								parseSentence(sentence);
							}
						}
					}
					// remaining bytes form the next partial sentence
					pendingSentence = combined.substring(newlinePos + 1);
				} else {
					// no complete line yet - accumulate
					pendingSentence = combined;
				}
			}
		} catch (IOException ex) {
			failCount++;
			SoundPlayer.playTone((byte) 4);
			// Returns true afterwards, so the next cycle attempts to reconnect.
			closeConnection();
		}
		return true;
	}

	// splits data at the delimiter, optionally trimming each part
	private static Vector split(String data, String delimiter, boolean trimWhitespace) {
		Vector result = new Vector();
		int start = 0;
		while (start < data.length()) {
			int end;
			if ((end = data.indexOf(delimiter, start)) != -1) {
				String token = data.substring(start, end);
				if (trimWhitespace) {
					result.addElement(token.trim());
				} else {
					result.addElement(token);
				}
				start = end + 1;
			} else {
				String last = data.substring(start);
				if (trimWhitespace) {
					result.addElement(last.trim());
				} else {
					result.addElement(last);
				}
				break;
			}
		}
		if (data.endsWith(",")) {
			result.addElement("");
		}
		return result;
	}

	// closes the GPS stream connection and input stream safely
	private void closeConnection() {
		try {
			if (input != null) input.close();
		} catch (IOException ex) {
		}
		try {
			if (connection != null) connection.close();
		} catch (IOException ex) {
		}
		input = null;
		connection = null;
	}

	// main worker thread - connects to the GPS receiver and parses NMEA data
	public final void run() {
		pendingSentence = "";
		prevEventTimestamp = System.currentTimeMillis();
		lastFixTime = 0L;
		lastTrackTime = System.currentTimeMillis();
		try {
			this.connection = (StreamConnection) FakeConnector.open(this.deviceUrl);
			this.state = 2;
		} catch (Exception ex) {
			if (Config.debugLog) {
				Logger2.append(new StringBuffer().append("GPS first conn:").append(ex.toString()).toString());
			}
		}
		while (this.state == 2) {
			if (!readSentences()) break;
			if (stopRequested) break;
			sleepBriefly();
		}
		if (distanceBeeper != null) {
			distanceBeeper.stopRequested = true;
		}
		closeConnection();
		// Wakes any thread waiting on the reader thread's monitor once the connection is closed.
		synchronized (thread) {
			thread.notify();
		}
		// Only an exit that was not requested plays the lost sound and stops GPS.
		if (!stopRequested) {
			MapMidlet.playConnLostSound();
			mapCanvas.stopGps(Config.autoReconnect);
		}
		this.thread = null;
	}

	// small pause between read cycles to avoid CPU spin
	private static void sleepBriefly() {
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ie) {
		}
	}

	// splits a sentence body into its comma-separated fields
	private String[] splitFields(String body) throws Exception {
		// count the commas
		int fieldCount = 0;
		int pos = 0;
		while (pos > -1) {
			pos = body.indexOf(",", pos);
			if (pos < 0) continue;
			pos++;
			fieldCount++;
		}
		if (fieldCount > 500) {
			throw new Exception(new StringBuffer().append("to big:").append(fieldCount).toString());
		}
		// extract each field from the comma-delimited body
		int lastPos = 0;
		int fieldIdx = 0;
		for (int startPos = 0; startPos > -1; startPos = lastPos) {
			lastPos = body.indexOf(",", startPos);
			if (lastPos < 0) continue;
			int endPos = body.indexOf(",", lastPos + 1);
			if (endPos < 0) {
				endPos = body.length();
			}
			fields[fieldIdx] = body.substring(lastPos + 1, endPos);
			lastPos++;
			fieldIdx++;
		}
		return fields;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("al");
		speed = 0.0F;
		satellitesInUse = 0;
		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0F;
		altitudeUnit = "?";
		course = 0.0F;
		courseText = "";
		avgLatitude = 0.0;
		avgLongitude = 0.0;
		avgAltitude = 0.0F;
		fixCount = 0;
		timeText = "00:00:00";
		satFound = false;
		totalDistance = 0.0F;
	}

	/**
	 * Unlike staticClinitSuperClone, sets string fields to null, so nothing may read them until
	 * the fields are reinitialised.
	 */
	public static void staticSuperCleaningRoutine() {
		speed = 0.0F;
		satellitesInUse = 0;
		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0F;
		altitudeUnit = null;
		course = 0.0F;
		courseText = null;
		avgLatitude = 0.0;
		avgLongitude = 0.0;
		avgAltitude = 0.0F;
		fixCount = 0;
		timeText = null;
		prevEventTimestamp = 0L;
		satFound = false;
		totalDistance = 0.0F;
	}
}
