/*
 * Keeps an ordered list of chat windows with the status window first, tracks which one is current
 * and shows it on the display. Channel and query windows are also kept in two hashtables keyed by
 * the trimmed, upper-cased name, so opening a known name returns its window instead of a new one.
 * Display options are copied from IrcSettings once in the constructor and passed unchanged to
 * every new ChatWindow. Favorites and slaps are string lists, each stored in its own record store
 * as one record holding a count followed by the strings.
 */
package unnamed;

import inettools.Irc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

public final class WindowManager {

	/**
	 * Each row lists the text codes that stand for one smiley; the table goes to SmileyPack in the
	 * constructor, and staticClinitSuperClone rebuilds it identically.
	 */
	public static String[][] smileyCodes;
	
	static {
		MultiME.classLoaded("cn");
		smileyCodes = new String[][] { { ":-)", ":)" },
			{ ":-(", ":(", ":-((", ":((", ":-(((", ":(((" },
			{ ";-)", ";)", ";-))", ";))" },
			{ ":-P", ":P", ":-p", ":p", "%)" },
			{ "O:-)", "O:)", "o:-)" }, { ":'(", ":\"(", ";-(", ";(" },
			{ "*KISSED*" }, { ":-*", ":*" }, { ":-[", ":[" },
			{ ">:o", ">:|", ">:O", ">:0", ">:(", "*MAD*" },
			{ ":-X", ":X", ":-x", ":x" }, { ":-\\", ":-/", ":-|", ":|" },
			{ "=-O", "WOW", "wow" }, { ":-D", ":D", ":-))))", ":))))", "*YAHOO*" },
			{ ":-!", ":!" }, { "=-)" },
			{ "8-)", "8)", "B-)", "B)", "*COOLBOY*" },
			{ "[:-}", "[:-)", "[:)" }, { ":-$", ":$", "*TIRED*" }, { "@=" },
			{ "*STOP*" }, { "*KISSING*" }, { "]:->", ":->" },
			{ "@}->--", "@};-" }, { "*THUMBS UP*" }, { "*DRINK*", "*BEER*", "[~]D" },
			{ "*IN LOVE*", "*HEART*" }, { "*JOKINGLY*", ":-))", ":))", ":-)))", ":)))", "=)" } };
	}
	
	public FakeDisplay display;

	public ChatWindow statusWindow;

	private boolean showJoins;
	private boolean logToFile;
	private boolean sortUsers;

	public boolean active;

	public Hashtable channelWindows;
	public Hashtable queryWindows;
	
	private Vector windows;

	public Vector favorites;
	public Vector slaps;

	private int sortMode;
	private int maxLines;

	/**
	 * Position of the current window in windows; -1 after closeAll, when the list is empty.
	 */
	private int currentIndex;

	public	String							messageFormat;
	private int								nickColumnWidth;
	private boolean							showTimestamp;
	/**
	 * Seven flags in the order built by the constructor: sounds, action sound, info sound, message
	 * sound, vibration, backlight, notify all; every window gets the same array.
	 */
	private boolean[]						eventFlags;

	public	Irc								irc;

	public SmileyPack	smileys;
	public Image		smileyImage = null;
	public Graphics		graphics;

	/**
	 * When true, opening a new query window plays the alarm sound.
	 */
	public boolean autoActivate;
	
	/**
	 * Set from the settings on each construction and cleared by staticSuperCleaningRoutine.
	 */
	public static String nick;
	public static String sharedAltName;
	public static char separator;
	
	/**
	 * Both lists are loaded before any window exists, and the status window is added last. With
	 * one window and currentIndex already 0, switchTo(-1) resolves to 0, equal to the current
	 * index, so nothing is shown here.
	 */
	public WindowManager(Irc aIrc, IrcSettings settings, FakeDisplay aDisplay) {
		nick = settings.nick;
		autoActivate = false;
		
		smileys = new SmileyPack(smileyCodes, "/images/smiles.png", 16);

		showJoins = settings.showJoinPart;
		logToFile = settings.logToFile;
		sortMode = settings.sortMode;
		maxLines = settings.maxLines;
		sortUsers = settings.sortUsers;
		nickColumnWidth = settings.nickColumnWidth;
		
		display = aDisplay;

		messageFormat = settings.messageFormat;
		
		showTimestamp = settings.showTimestamps;

		irc = aIrc;
		eventFlags = new boolean[] { settings.playSounds,
				settings.playActionSound, settings.playInfoSound,
				settings.playMessageSound, settings.vibrateEnabled,
				settings.backlightFlash, settings.notifyAll };

		active = false;
		
		channelWindows = new Hashtable();
		queryWindows = new Hashtable();
		
		windows = new Vector();
		loadFavorites();
		loadSlaps();

		currentIndex = 0;
		
		// window type 0: status window
		statusWindow = new ChatWindow(this, Irc.lang.getString("statuswnd"),
				0, showJoins, logToFile,
				sortUsers, sortMode, maxLines,
				nickColumnWidth, eventFlags, showTimestamp, irc);
		
		addWindow(statusWindow);
	}
	
	/**
	 * Lookup ignores case and surrounding spaces, so " #Chat" and "#chat" share a window; a new
	 * one is appended and, unless active is set, becomes current.
	 */
	public final ChatWindow openChannel(String channelName) {
		channelName = channelName.trim();

		ChatWindow channelWindow = (ChatWindow) channelWindows.get(channelName
				.toUpperCase());
		
		if (channelWindow == null) {
			// window type 1: channel window
			channelWindow = new ChatWindow(this, channelName,
					1, showJoins, logToFile,
					sortUsers, sortMode, maxLines,
					nickColumnWidth, eventFlags, showTimestamp, irc);
			
			channelWindows.put(channelName.toUpperCase(), channelWindow);
			addWindow(channelWindow);
		}
		
		return channelWindow;
	}

	/**
	 * Same lookup as openChannel; the alert plays only when the window is new.
	 */
	public final ChatWindow openQuery(String queryName) {
		queryName = queryName.trim();

		ChatWindow queryWindow = (ChatWindow) queryWindows.get(queryName
				.toUpperCase());
		
		if (queryWindow == null) {
			// window type 2: query window
			queryWindow = new ChatWindow(this, queryName,
					2, showJoins, logToFile,
					sortUsers, sortMode, maxLines,
					nickColumnWidth, eventFlags, showTimestamp, irc);

			queryWindows.put(queryName.toUpperCase(), queryWindow);
			addWindow(queryWindow);
			
			if (autoActivate)
				playAlert(true);
		}
		
		return queryWindow;
	}

	private void addWindow(ChatWindow window) {
		windows.addElement(window);
		// -1 wraps to the last index in switchTo, which is the window just added.
		switchTo(-1);
	}

	/**
	 * The value 4 marks the current window; the rest report their own state.
	 */
	public final int[] getWindowStates() {
		int[] states = new int[windows.size()];
		
		for (int i = 0; i < windows.size(); i++) {
			if (i == currentIndex)
				states[i] = 4;
			else
				states[i] = ((ChatWindow) windows.elementAt(i)).state;
		}
		
		return states;
	}
	
	public final ChatWindow currentWindow() {
		return (ChatWindow) windows.elementAt(currentIndex);
	}

	/**
	 * Past the last window switchTo wraps to index 0; previousWindow from 0 wraps to the last.
	 */
	public final void nextWindow() {
		switchTo(currentIndex + 1);
	}

	public final void previousWindow() {
		switchTo(currentIndex - 1);
	}

	/**
	 * Nothing happens, not even the collection, while active is true. Example with three windows
	 * and currentIndex 2: index 3 becomes 0, window 2 gets state 0, window 0 is shown and becomes
	 * current.
	 */
	private void switchTo(int index) {
		if (active)
			return;

		if (index >= windows.size())
			index = 0;
		else if (index < 0)
			index = windows.size() - 1;

		if (index != currentIndex) {
			// After closeAll no window is current (-1), so none is left.
			if (currentIndex >= 0)
				((ChatWindow) windows.elementAt(currentIndex)).state = 0;
			show((ChatWindow) windows.elementAt(index));
			
			currentIndex = index;
		}

		System.gc();
	}

	/**
	 * Steps back to the previous index when the removed window is the current one or lies before
	 * it, so the same window stays current otherwise.
	 */
	public final void removeWindow(ChatWindow window) {
		// Type 2 windows leave the query table and type 1 the channel table, both looked up by
		// upper-cased title.
		if (window.type == 2)
			queryWindows.remove(window.title.toUpperCase());
		
		if (window.type == 1)
			channelWindows.remove(window.title.toUpperCase());

		int removedIndex = windows.indexOf(window);
		windows.removeElement(window);

		// Example: windows [status, #a, #b] with #b current at 2; removing #a gives 1, still #b,
		// while removing #b itself gives 1, now #a.
		if (removedIndex <= currentIndex)
			currentIndex--;

		show((Displayable) windows.elementAt(currentIndex));
	}

	public final void show(Displayable displayable) {
		display.setCurrent(displayable);
	}

	/**
	 * Every window is reset; the status window is shown and made current only when some window was
	 * current, and is repainted at the end.
	 */
	public final void refresh() {
		statusWindow.reset();
		
		if (currentIndex >= 0) {
			show(statusWindow);
			currentIndex = 0;
		}
		
		for (int i = windows.size() - 1; i >= 1; i--)
			((ChatWindow) windows.elementAt(i)).reset();
		
		statusWindow.repaint();
	}

	/**
	 * The status window is dropped too; currentIndex -1 tells switchTo there is no previous window
	 * to clear.
	 */
	public final void closeAll() {
		windows.removeAllElements();
		channelWindows.clear();
		queryWindows.clear();

		currentIndex = -1;

		System.gc();

		show(Irc.mainScreen);
	}

	/**
	 * Returns the result of AlertType.playSound, which is false when no sound was played.
	 */
	public final boolean playAlert(boolean alarm) {
		if (alarm) {
			return AlertType.ALARM.playSound(display);
		} else {
			return AlertType.INFO.playSound(display);
		}
	}
	
	/**
	 * Only the first record from the enumeration is read; saveFavorites keeps the store at one
	 * record, so enumeration order does not matter.
	 */
	private void loadFavorites() {
		RecordStore rs = null;
		// Made before the store is opened, so a store that fails to open leaves an empty list.
		favorites = new Vector();

		try {
			rs = MultiME.openRecordStore("fav", true, "cn");
			byte[]	data;

			if (rs.getNumRecords() > 0) {
				RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
				data = recEnum.nextRecord();
				
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						data));
				
				int favCount = is.readInt();

				for (int i = 0; i < favCount; i++)
					favorites.addElement(is.readUTF());
				
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, since an open store cannot be deleted when the list is saved.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Serializing finishes before the store is touched, so a write failure leaves the stored list
	 * intact. Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
	 * bytes. Deleting and recreating the store leaves exactly one record.
	 */
	public final void saveFavorites() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bo);
		
		try {
			os.writeInt(favorites.size());
		
			for (int i = 0; i < favorites.size(); i++) {
				String fav = (String) favorites.elementAt(i);
				os.writeUTF(fav);
			}
			
			os.close();
			bo.close();
			
			MultiME.deleteRecordStore("fav", "cn");
			RecordStore rs = MultiME.openRecordStore("fav", true, "cn");
			byte[] data = bo.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts before the first entry that sorts after name by case-sensitive String.compareTo; a
	 * sorted list stays sorted and an equal name goes after the existing copy. Example: [a, c]
	 * plus b inserts at 1.
	 */
	public final void addFavorite(String name) {
		for (int i = 0; i < favorites.size(); i++) {
			if (name.compareTo((String) favorites.elementAt(i)) < 0) {
				favorites.insertElementAt(name, i);
				return;
			}
		}
		
		favorites.addElement(name);
	}

	/**
	 * Removes only the first entry equal to name.
	 */
	public final void removeFavorite(String name) {
		favorites.removeElement(name);
	}

	private void loadSlaps() {
		RecordStore rs = null;
		// Made before the store is opened, so a store that fails to open leaves an empty list.
		slaps = new Vector();

		try {
			rs = MultiME.openRecordStore("slaps", true, "cn");
			byte[]	data;

			if (rs.getNumRecords() > 0) {
				RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
				data = recEnum.nextRecord();
				
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						data));
				
				int slapCount = is.readInt();

				for (int i = 0; i < slapCount; i++)
					slaps.addElement(is.readUTF());
				
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, since an open store cannot be deleted when the list is saved.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		
		// An empty or unreadable store falls back to three localized examples, which stay in the
		// list and are stored at the next saveSlaps.
		if (slaps.isEmpty()) {
			slaps.addElement(Irc.lang.getString("slapexample1"));
			slaps.addElement(Irc.lang.getString("slapexample2"));
			slaps.addElement(Irc.lang.getString("slapexample3"));
		}
	}

	/**
	 * Same single-record rewrite as saveFavorites.
	 */
	public final void saveSlaps() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bo);
		
		try {
			os.writeInt(slaps.size());
		
			for (int i = 0; i < slaps.size(); i++) {
				String slap = (String) slaps.elementAt(i);
				os.writeUTF(slap);
			}
			
			os.close();
			bo.close();
			
			MultiME.deleteRecordStore("slaps", "cn");
			RecordStore rs = MultiME.openRecordStore("slaps", true, "cn");
			byte[] data = bo.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same sorted insertion as addFavorite.
	 */
	public final void addSlap(String slap) {
		for (int i = 0; i < slaps.size(); i++) {
			if (slap.compareTo((String) slaps.elementAt(i)) < 0) {
				slaps.insertElementAt(slap, i);
				return;
			}
		}
		
		slaps.addElement(slap);
	}

	public final void removeSlap(String slap) {
		slaps.removeElement(slap);
	}

	/**
	 * Repeats the static initializer: the same call and the same smiley table.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cn");
		smileyCodes = new String[][] { { ":-)", ":)" },
			{ ":-(", ":(", ":-((", ":((", ":-(((", ":(((" },
			{ ";-)", ";)", ";-))", ";))" },
			{ ":-P", ":P", ":-p", ":p", "%)" },
			{ "O:-)", "O:)", "o:-)" }, { ":'(", ":\"(", ";-(", ";(" },
			{ "*KISSED*" }, { ":-*", ":*" }, { ":-[", ":[" },
			{ ">:o", ">:|", ">:O", ">:0", ">:(", "*MAD*" },
			{ ":-X", ":X", ":-x", ":x" }, { ":-\\", ":-/", ":-|", ":|" },
			{ "=-O", "WOW", "wow" }, { ":-D", ":D", ":-))))", ":))))", "*YAHOO*" },
			{ ":-!", ":!" }, { "=-)" },
			{ "8-)", "8)", "B-)", "B)", "*COOLBOY*" },
			{ "[:-}", "[:-)", "[:)" }, { ":-$", ":$", "*TIRED*" }, { "@=" },
			{ "*STOP*" }, { "*KISSING*" }, { "]:->", ":->" },
			{ "@}->--", "@};-" }, { "*THUMBS UP*" }, { "*DRINK*", "*BEER*", "[~]D" },
			{ "*IN LOVE*", "*HEART*" }, { "*JOKINGLY*", ":-))", ":))", ":-)))", ":)))", "=)" } };
	}

	/**
	 * Clears the shared static strings; smileyCodes is kept.
	 */
	public static void staticSuperCleaningRoutine() {
		nick = null;
		sharedAltName = null;
		separator = '\0';
	}
}
