/*
 * Keeps the chat windows of one IRC session: a status window built by the constructor at index 0,
 * then query and channel windows appended as they open. Query and channel windows are also looked
 * up by name, so reopening one returns the same window. currentIndex marks the window on screen,
 * and switching, closing and refreshing move it and call setDisplay on the FakeDisplay. Settings
 * read in the constructor are handed to every new ChatWindow. Favourites and slap messages are
 * kept in sorted order by their add methods and stored in record stores as one record holding a
 * count followed by UTF strings.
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

public final class ChatSession {
    /**
     * Every open window in display order; index 0 holds the status window from the constructor
     * until closeAllWindows empties the vector.
     */
    private Vector windows;
    /**
     * Index into windows of the window on screen, or -1 after closeAllWindows.
     */
    private int currentIndex;
    private int historyLength;
    private boolean logEnabled;
    private boolean notifyEnabled;
    private boolean timestamps;
    private int maxLines;
    private int fontSize;
    /**
     * When set, opening a new channel window plays the alarm sound.
     */
    public boolean alertPending;

    /**
     * Returns the result of playSound on the session's display, using the ALARM sound when alarm
     * is true and INFO otherwise.
     */
    public boolean playAlert(boolean alarm) {
        if (alarm) {
            return AlertType.ALARM.playSound(display);
        }
        return AlertType.INFO.playSound(display);
    }

    /**
     * Query and channel maps are keyed by the trimmed, upper-cased name, so "Bob" and "BOB" share
     * one window.
     */
    public Hashtable queryWindows;
    public static String lastText;
    public static char lastChar;
    public Hashtable channelWindows;
    public Vector slapMessages;
    public ChatWindow statusWindow;
    /**
     * One array built in the constructor and passed by reference to every ChatWindow.
     */
    private boolean[] windowFlags;
    public static String serverAddress;
    public Image background;
    public boolean paused;
    private boolean autoScroll;
    public FakeDisplay display;
    public Graphics graphics;
    public String title;
    public Vector favourites;
    public Irc irc;
    public static String[][] smileys;
    public SmileyParser smileyRenderer;

    /**
     * A new window is created, stored and shown only when the upper-cased name is not already
     * mapped. Queries use window type 1, channels use 2 and the status window uses 0.
     */
    public ChatWindow openQuery(String name) {
        ChatWindow wnd;
        name = name.trim();
        if ((wnd = (ChatWindow) queryWindows.get(name.toUpperCase())) == null) {
            wnd = new ChatWindow(this, name, 1, logEnabled,
                    notifyEnabled,
                    timestamps,
                    maxLines, fontSize,
                    historyLength, windowFlags, autoScroll, irc);
            queryWindows.put(name.toUpperCase(), wnd);
            addWindow(wnd);
        }
        return wnd;
    }

    public ChatWindow openChannel(String channel) {
        ChatWindow wnd;
        channel = channel.trim();
        if ((wnd = (ChatWindow) channelWindows.get(channel.toUpperCase())) == null) {
            wnd = new ChatWindow(this, channel, 2, logEnabled,
                    notifyEnabled,
                    timestamps,
                    maxLines, fontSize,
                    historyLength, windowFlags, autoScroll, irc);
            channelWindows.put(channel.toUpperCase(), wnd);
            addWindow(wnd);
            if (alertPending) {
                playAlert(true);
            }
        }
        return wnd;
    }

    private void addWindow(ChatWindow window) {
        windows.addElement(window);
        // Passing -1 wraps to the last index, so the window just appended becomes current: with
        // three windows the call switches to index 2.
        switchTo(-1);
    }

    /**
     * The array is parallel to windows; the current window is reported as level 4 and the others
     * by their activity field.
     */
    public int[] getActivityLevels() {
        int[] levels = new int[windows.size()];
        for (int i = 0; i < windows.size(); ++i) {
            if (i == currentIndex) {
                levels[i] = 4;
            } else {
                levels[i] = ((ChatWindow) windows.elementAt(i)).activity;
            }
        }
        return levels;
    }

    /**
     * Valid only while currentIndex is in range, so not after closeAllWindows.
     */
    public ChatWindow getCurrentWindow() {
        return (ChatWindow) windows.elementAt(currentIndex);
    }

    public void nextWindow() {
        switchTo(currentIndex + 1);
    }

    public void previousWindow() {
        switchTo(currentIndex - 1);
    }

    /**
     * Out-of-range targets wrap around, so nextWindow on the last window goes to 0 and
     * previousWindow on 0 goes to the last. While paused, no switch happens. The window being left
     * has its activity reset to 0.
     */
    private void switchTo(int chatindex) {
        if (paused) {
            return;
        }
        if (chatindex >= windows.size()) {
            chatindex = 0;
        } else if (chatindex < 0) {
            chatindex = windows.size() - 1;
        }
        if (chatindex != currentIndex) {
            // After closeAllWindows no window is current (-1), so none is left.
            if (currentIndex >= 0) {
                ((ChatWindow) windows.elementAt(currentIndex)).activity = 0;
            }
            setDisplay((ChatWindow) windows.elementAt(chatindex));
            currentIndex = chatindex;
        }
        System.gc();
    }

    public void closeWindow(ChatWindow wnd) {
        if (wnd.windowType == 2) {
            channelWindows.remove(wnd.name.toUpperCase());
        }
        if (wnd.windowType == 1) {
            queryWindows.remove(wnd.name.toUpperCase());
        }
        // Example: with windows [status, #a, #b] and #b current at 2, closing #a at 1 leaves
        // currentIndex at 1, still #b, while closing #b moves it to 1 and shows #a.
        int closedIndex = windows.indexOf(wnd);
        windows.removeElement(wnd);
        // Only closing the current window or one before it moves the current index back.
        if (closedIndex <= currentIndex) {
            --currentIndex;
        }
        // The display is set again even when the current window did not change.
        setDisplay((ChatWindow) windows.elementAt(currentIndex));
    }

    /**
     * Settings are copied into fields before the status window is built because the ChatWindow
     * constructor receives them. currentIndex starts at 0, so the switchTo(-1) inside addWindow
     * wraps to 0, sees no change and does not call setDisplay.
     */
    public ChatSession(Irc irc, Settings settings, FakeDisplay display) {
        serverAddress = settings.serverAddress;
        alertPending = false;
        smileyRenderer = new SmileyParser(ChatSession.smileys, "/images/smiles.png", 16);
        logEnabled = settings.logEnabled;
        notifyEnabled = settings.notifyEnabled;
        maxLines = settings.maxLines;
        fontSize = settings.fontSize;
        timestamps = settings.timestamps;
        historyLength = settings.historyLength;
        this.display = display;
        title = settings.title;
        autoScroll = settings.autoScroll;
        this.irc = irc;
        windowFlags = new boolean[]{settings.firstWindowFlag, settings.secondWindowFlag, settings.thirdWindowFlag,
                settings.fourthWindowFlag, settings.fifthWindowFlag, settings.sixthWindowFlag, settings.seventhWindowFlag};
        paused = false;
        queryWindows = new Hashtable();
        channelWindows = new Hashtable();
        windows = new Vector();
        loadFavourites();
        loadSlaps();
        currentIndex = 0;
        statusWindow = new ChatWindow(this, Irc.strings.get("statuswnd"), 0, logEnabled, notifyEnabled, timestamps,
                maxLines, fontSize, historyLength, windowFlags, autoScroll, irc);
        addWindow(statusWindow);
    }

    public void setDisplay(Displayable d) {
        display.setCurrent(d);
    }

    /**
     * Brings the status window to the front unless all windows are closed. It then refreshes the
     * others from the last down to index 1, because the status window was refreshed first, and
     * repaints the status window last.
     */
    public void refreshAll() {
        statusWindow.refresh();
        if (currentIndex >= 0) {
            setDisplay(statusWindow);
            currentIndex = 0;
        }
        for (int i = windows.size() - 1; i >= 1; --i) {
            ((ChatWindow) windows.elementAt(i)).refresh();
        }
        statusWindow.repaint();
    }

    /**
     * statusWindow still refers to the old window. A later openQuery or openChannel appends at
     * index 0, and switchTo(-1) resolves to it because currentIndex is -1.
     */
    public void closeAllWindows() {
        windows.removeAllElements();
        queryWindows.clear();
        channelWindows.clear();
        currentIndex = -1;
        System.gc();
        setDisplay(Irc.mainScreen);
    }

    /**
     * Reads only the first record: a count, then that many UTF strings, the layout saveFavourites
     * writes. An error prints its trace and stops reading, keeping any entries already added.
     */
    private void loadFavourites() {
        try {
            RecordStore rs = MultiME.openRecordStore("fav", true, "cy");
            favourites = new Vector();
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                byte[] rbuf = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(rbuf);
                DataInputStream dis = new DataInputStream(bais);

                int num = dis.readInt();

                for (int i = 0; i < num; i++) {
                    favourites.addElement(dis.readUTF());
                }

                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveFavourites() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(favourites.size());

            for (int i = 0; i < favourites.size(); i++) {
                dos.writeUTF((String) favourites.elementAt(i));
            }
            dos.close();
            baos.close();
            // Deleting and recreating the store leaves exactly one record, the one loadFavourites
            // reads.
            MultiME.deleteRecordStore("fav", "cy");
            RecordStore rs = MultiME.openRecordStore("fav", true, "cy");
            byte[] rbuf = baos.toByteArray();
            rs.addRecord(rbuf, 0, rbuf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts before the first element that compares greater, keeping ascending case-sensitive
     * order: adding "beta" to [alpha, delta] puts it at 1. An equal string goes after the existing
     * one, so duplicates are kept.
     */
    public void addFavourite(String fav) {
        for (int i = 0; i < favourites.size(); i++) {
            if (fav.compareTo((String) favourites.elementAt(i)) < 0) {
                favourites.insertElementAt(fav, i);
                return;
            }
        }
        favourites.addElement(fav);
    }

    public void removeFavourite(String fav) {
        // Removes only the first entry equal to fav.
        favourites.removeElement(fav);
    }

    /**
     * Same record layout and error handling as loadFavourites; an empty or unreadable store yields
     * the three default messages.
     */
    private void loadSlaps() {
        try {
            RecordStore rs = MultiME.openRecordStore("slaps", true, "cy");
            slapMessages = new Vector();
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                byte[] rbuf = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(rbuf);
                DataInputStream dis = new DataInputStream(bais);

                int num = dis.readInt();

                for (int i = 0; i < num; i++) {
                    slapMessages.addElement(dis.readUTF());
                }

                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (slapMessages.isEmpty()) //no messages, adding three default examples
        {
            slapMessages.addElement(Irc.strings.get("slapexample1"));
            slapMessages.addElement(Irc.strings.get("slapexample2"));
            slapMessages.addElement(Irc.strings.get("slapexample3"));
        }

    }

    /**
     * Rewrites the store as a single record, as saveFavourites does.
     */
    public void saveSlaps() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(slapMessages.size());

            for (int i = 0; i < slapMessages.size(); i++) {
                dos.writeUTF((String) slapMessages.elementAt(i));
            }
            dos.close();
            baos.close();
            MultiME.deleteRecordStore("slaps", "cy");
            RecordStore rs = MultiME.openRecordStore("slaps", true, "cy");
            byte[] rbuf = baos.toByteArray();
            rs.addRecord(rbuf, 0, rbuf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sorted insert as addFavourite, duplicates included.
     */
    public void addSlap(String slap) {
        for (int i = 0; i < slapMessages.size(); i++) {
            if (slap.compareTo((String) slapMessages.elementAt(i)) < 0) {
                slapMessages.insertElementAt(slap, i);

                return;
            }
        }
        slapMessages.addElement(slap);
    }

    public void removeSlap(String slap) {
        slapMessages.removeElement(slap);
    }

    static {
        MultiME.classLoaded("cy");
        // Each row lists the accepted spellings of one smiley, and SmileyParser passes the row
        // index to drawSmiley as the code. Order matters for ties: where two spellings match at
        // the same position, the one listed first wins.
        smileys = new String[][]{{":-)", ":)"}, {":-(", ":(", ":-((", ":((", ":-(((", ":((("}, {";-)", ";)", ";-))", ";))"},
                                 {":-P", ":P", ":-p", ":p", "%)"}, {"O:-)", "O:)", "o:-)"}, {":'(", ":\"(", ";-(", ";("}, {"*KISSED*"},
                                 {":-*", ":*"}, {":-[", ":["}, {">:o", ">:|", ">:O", ">:0", ">:(", "*MAD*"}, {":-X", ":X", ":-x", ":x"},
                                 {":-\\", ":-/", ":-|", ":|"}, {"=-O", "WOW", "wow"}, {":-D", ":D", ":-))))", ":))))", "*YAHOO*"},
                                 {":-!", ":!"}, {"=-)"}, {"8-)", "8)", "B-)", "B)", "*COOLBOY*"}, {"[:-}", "[:-)", "[:)"},
                                 {":-$", ":$", "*TIRED*"}, {"@="}, {"*STOP*"}, {"*KISSING*"}, {"]:->", ":->"}, {"@}->--", "@};-"},
                                 {"*THUMBS UP*"}, {"*DRINK*", "*BEER*", "[~]D"}, {"*IN LOVE*", "*HEART*"},
                                 {"*JOKINGLY*", ":-))", ":))", ":-)))", ":)))", "=)"}};
    }

    /**
     * Repeats the static initializer's steps.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cy");
        smileys = new String[][]{{":-)", ":)"}, {":-(", ":(", ":-((", ":((", ":-(((", ":((("}, {";-)", ";)", ";-))", ";))"},
                                 {":-P", ":P", ":-p", ":p", "%)"}, {"O:-)", "O:)", "o:-)"}, {":'(", ":\"(", ";-(", ";("}, {"*KISSED*"},
                                 {":-*", ":*"}, {":-[", ":["}, {">:o", ">:|", ">:O", ">:0", ">:(", "*MAD*"}, {":-X", ":X", ":-x", ":x"},
                                 {":-\\", ":-/", ":-|", ":|"}, {"=-O", "WOW", "wow"}, {":-D", ":D", ":-))))", ":))))", "*YAHOO*"},
                                 {":-!", ":!"}, {"=-)"}, {"8-)", "8)", "B-)", "B)", "*COOLBOY*"}, {"[:-}", "[:-)", "[:)"},
                                 {":-$", ":$", "*TIRED*"}, {"@="}, {"*STOP*"}, {"*KISSING*"}, {"]:->", ":->"}, {"@}->--", "@};-"},
                                 {"*THUMBS UP*"}, {"*DRINK*", "*BEER*", "[~]D"}, {"*IN LOVE*", "*HEART*"},
                                 {"*JOKINGLY*", ":-))", ":))", ":-)))", ":)))", "=)"}};
    }

    /**
     * Resets the static text fields and leaves the smileys table in place.
     */
    public static void staticSuperCleaningRoutine() {
        serverAddress = null;
        lastText = null;
        lastChar = '\000';
    }

}
