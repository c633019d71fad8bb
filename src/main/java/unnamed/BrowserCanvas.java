/*
 * Drives the browser's whole screen as one canvas. run() builds the start-up state one step at a
 * time, showing a splash with a growing row of dots. After that, paint draws a header bar, the
 * page panel (currentPanel), a footer with soft-key labels, a clock or loading bar, and up to two
 * levels of popup panels layered over a base dialog. Keys, pointer events and commands are routed
 * to whichever panel is topmost, and load() turns special URL strings from StringTable into local
 * actions before handing anything else to currentPanel.load. Soft keys, commands, fonts, skin
 * colours and rotation are static and shared; staticSuperCleaningRoutine clears them and
 * staticClinitSuperClone repeats the static initializer. When rotation is not 0, drawing goes to
 * an off-screen buffer shown through a transformed Sprite, and toScreenX/Y and repaintRegion
 * convert between physical and logical coordinates.
 */
package unnamed;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Acts as the command listener for itself and for every screen it builds (address box, URL list,
 * bookmark list, text boxes), and as the Runnable that run() reschedules after each start-up step.
 */
public final class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    public AppController controller;
    public boolean showMemory;
    /**
     * Rotation in degrees. getScreenWidth, toScreenX/Y, repaintRegion, setSpriteTransform and
     * translateKey handle 90, 180 and 270, and any other value behaves like 0.
     */
    public static int rotation;
    /**
     * Off-screen image that paint draws into while rotation is not 0. resetLayout creates it at
     * the logical screen size, or twice as wide when wideBuffer is set, and sprite shows it
     * rotated.
     */
    public Image buffer;
    public static boolean wasResized;
    public static boolean wideBuffer;
    /**
     * Wraps buffer. setSpriteTransform places it at the corner that matches the rotation, so
     * painting the sprite maps the logical image onto the physical screen.
     */
    private Sprite sprite;
    public static boolean initialized;
    /**
     * Copied from Texts.forceFullScreen in the constructor. While set, paint calls
     * setFullScreenMode(true) before each frame. The first paint that completes clears it, then
     * runs resetLayout and repaints once more.
     */
    private boolean fullScreenForced;
    public static boolean repaintRequested;
    /**
     * Read by cancelPage to choose between restoring pendingPage with a trimmed back stack and
     * going to the default page. The reload key and one special URL in load() clear it.
     */
    public boolean pendingReset;
    /**
     * Page saved before a controller view (or the bookmark editor) is opened, so cancelPage can
     * put it back into currentPanel. clearPageCache and some back-out paths reset it to null.
     */
    public Settings2 pendingPage;
    public static boolean keyLocked;
    public static SoftKey pasteKey;
    public static SoftKey copyKey;
    public static Command cmdBeginSelect;
    public static Command cmdClearSelect;
    public static Command cmdCopy;
    public static Command cmdPaste;
    public static Command cmdClearClipboard;
    public static Command cmdNextPage;
    public static Command cmdPrevPage;
    public static Command cmdInfo;
    public static Command cmdEdit;
    public static Command cmdOptions;
    public static Command cmdUseText;
    public static Command cmdBookmarks;
    public boolean hiddenUi;
    /**
     * Time at which '#' went down. handleLongPress sets it to -1 after toggling hiddenUi, so one
     * long hold toggles only once until '#' is pressed again.
     */
    public long lastPressTime;
    /**
     * Flipped by the two device-type-3 keys in translateKey, and cleared by the key handlers
     * whenever a key is acted on at release or repeat.
     */
    public boolean altMode;
    /**
     * Used by mapKeyCode when its useDefault argument is true. The index is keyCode - 48, so
     * '0'..'9' map to 0..9.
     */
    public static int digitMap[];
    /**
     * Used by mapKeyCode when useDefault is false. Digits with entry -1 become -1, and the others
     * map to the listed codes, e.g. '1' (49) becomes 11.
     */
    public static int altDigitMap[];
    /**
     * Text ids looked up by keyLabel(index); indices outside 0..23 give null.
     */
    public static int keyLabelIds[];
    /**
     * Position of the entry chosen for moving, set by beginMove and consumed by moveEntry. -1
     * means no move is pending.
     */
    private int moveIndex;
    public static SoftKey editKey;
    public static SoftKey clipKey;
    public static SoftKey saveKey;
    public static SoftKey loadKey;
    public static SoftKey goKey;
    private Texts statusPanel;
    public Texts alertPanel;
    private Texts promptPanel;
    private Texts hintPanel;
    private Texts tipPanel;
    private Texts addressPanel;
    private Texts searchPanel;
    private Texts helpPanel;
    /**
     * Compared position by position with keyHistory, which the constructor sizes to the same
     * length.
     */
    public static int secretCode[];
    /**
     * Page cache, oldest first. cachePage appends to the end (moving an existing entry there),
     * evictOldestPage removes the first, and findPage scans front to back.
     */
    public Vector pages;
    public FakeDisplay display;
    /**
     * Main page panel, created in start-up step 0 at full screen width and placed below the
     * header. Key, pointer and paint handling fall back to it when no popup is in the way.
     */
    public Texts currentPanel;
    /**
     * True while the base popup (dialogPanel) is open. It changes the soft keys, the region
     * repainted by repaintContent, and how keys and pointer releases are routed.
     */
    private boolean dialogVisible;
    /**
     * Base popup: menuPanel, or the panels built by openHelp and openPrefs. The smaller popups
     * take their x position from its x and width, so it must be set before any of them opens.
     */
    public Texts dialogPanel;
    public Texts menuPanel;
    public Texts messagePanel;
    /**
     * Overlay created by showLoadingPage. While it exists, the next key or pointer press only
     * closes it.
     */
    private Texts loadingPanel;
    private Image splashImage;
    /**
     * Translated action codes that auto-repeat while held. They match the up, down, left and right
     * values that getKeyAction returns (1, 6, 2, 5).
     */
    private int keyRepeatCodes[] = {
        1, 6, 2, 5
    };
    /**
     * Per-minute clock task, non-null only while setRefreshTimer(true) is in effect.
     */
    public TimerTask refreshTask;
    /**
     * Task repeated every 200 ms between startRefreshTimer and stopRefreshTimer.
     */
    private TimerTask pollTask;
    /**
     * Timer-driven repeat task created by startKeyRepeat when Texts.nativeKeyRepeat is off. While
     * it is non-null, no second task is scheduled.
     */
    public TimerTask keyRepeatTask;
    /**
     * Last repeatable key pressed. __keyReleased clears keyHeld only when the released key matches
     * it.
     */
    public int heldKey;
    public long lastKeyTime;
    public boolean keyHeld;
    public boolean keyPending;
    /**
     * Press time of the held key; __keyRepeated passes the elapsed milliseconds to handleKey as
     * the duration.
     */
    public long keyDownTime;
    public boolean painting;
    public long lastPaintTime;
    public Browser browser;
    /**
     * barHeight plus 4 extra pixels on devices with pointer events, for a larger touch target;
     * drawFooter fills the extra rows above the gradient.
     */
    public int footerHeight;
    public static boolean footerShown;
    /**
     * Header height and gradient height: max(10, title font height) + 3, so a 14-pixel font gives
     * 17. headerColors holds one colour per row of it.
     */
    public int barHeight;
    public static boolean headerShown;
    public static boolean showTitleUrl;
    /**
     * Reused by drawLoadingBar on every frame; it is cleared at the start of each call rather
     * than reallocated.
     */
    private StringBuffer labelBuffer;
    /**
     * Clock text from formatClock, refreshed by refreshTitle and drawn centred in the footer or on
     * the hidden-UI splash.
     */
    public String titleText;
    /**
     * Static vertical offset for the header gradient rows. It only grows, because drawHeader takes
     * the max of it and the current top gap.
     */
    private static int headerOffset;
    /**
     * Sliding window of the last translated key codes, shifted left by checkSecretCode on every
     * key.
     */
    private int keyHistory[];
    public static SoftKey selectKey;
    public static SoftKey acceptKey;
    public static SoftKey confirmKey;
    public static SoftKey okKey;
    public static SoftKey cancelKey;
    public static SoftKey homeKey;
    public static SoftKey nextKey;
    public static SoftKey openKey;
    public static SoftKey menuKey;
    public static SoftKey quitKey;
    public static SoftKey reloadKey;
    public static SoftKey zoomKey;
    public static SoftKey linksKey;
    public static SoftKey searchKey;
    public static SoftKey historyKey;
    public static SoftKey settingsKey;
    public static SoftKey fullscreenKey;
    public static SoftKey exitKey;
    public static SoftKey emptyKey;
    /**
     * Soft key whose label is drawn on the left of the footer and that -6 triggers. updateSoftKeys
     * recomputes it, and drawFooter overrides it while loading. emptyKey stands in for "none" so
     * the key is never null.
     */
    private SoftKey leftKey;
    /**
     * Right-hand counterpart of leftKey, triggered by -7; cancelKey while loading, menuKey when
     * the page has a menu.
     */
    private SoftKey rightKey;
    /**
     * One-shot flag: when set, the next commandAction call clears it and does nothing else (unless
     * MultiME.previewCommandAction consumed the command first).
     */
    public boolean ignoreCommand;
    /**
     * URLs typed into the address box, oldest first. refreshHistory loads it, addToHistory saves
     * it after every change, and showUrlHistory lists it newest first.
     */
    private Vector history;
    public static Font titleFont;
    public static Font smallFont;
    public String pageTitle;
    public String pageUrl;
    public String lastUrl;
    public String downloadUrl;
    public String downloadName;
    public String lastHint;
    /**
     * Entry id of the focused link, captured before moving or deleting an entry; -1 when the
     * focused item has no id.
     */
    public int linkIndex;
    public Timer timer;
    /**
     * Width seen by the last sizeChanged call; a relayout happens only when the width changes.
     */
    private int lastWidth;
    /**
     * Set in start-up step 7. Until then paint shows only the splash and the __key handlers ignore
     * every key.
     */
    public boolean ready;
    public Image skinImage;
    /**
     * One colour per header row, sized to barHeight in initSkin and indexed by row in drawHeader,
     * drawFooter and loadSkin.
     */
    public static int headerColors[];
    public Image topShadow;
    public Image bottomShadow;
    public Image shadowTopRight;
    public Image shadowRight;
    public Image shadowBottomCorner;
    public Image shadowBottomRight;
    public Image shadowBottomLeft;
    /**
     * 37 colours read from the first row of /skin.png with the alpha byte stripped. The drawing
     * code uses fixed slots, e.g. 26 for separator lines and 27 for the progress fill. All zeros
     * when the image is missing.
     */
    public static int skinColors[];
    /**
     * While true, getKeyAction passes digits through unchanged instead of turning '2', '4', '5',
     * '6' and '8' into directions. mapKeyCode sets it, '#' turns it on in handleKey, and non-digit
     * keys turn it off.
     */
    public boolean multiTap;
    /**
     * While set, drawLoadingBar shows a fixed text instead of the loading state.
     */
    public static boolean confirmingClear;
    /**
     * Set on each press when the raw code is -8 on device type 3. handleKey then handles the right
     * soft key through the left key's identity.
     */
    public static boolean softKeySwapped;
    public FormField linkField;
    public FormField searchLink;
    private PagedTextBox addressBox;
    /**
     * Index of the next run() start-up step (0..8). drawSplash also uses it as the number of dots
     * after the status text.
     */
    public static int splashStep;
    /**
     * Step of the cycleBarDisplay cycle, which wraps 0, 1, 2, 0.
     */
    public static int barDisplayStep;
    /**
     * Region that received the last pointer press: 0 none, 1 page, 2 dialog, 3 message, 4 left
     * key, 5 right key, 6 loading overlay, 7 status, 13 address, 14 prompt, 15 tip, 17 alert, 18
     * hint, 19 help, 20 search. Drag and release act only on the region the press started in.
     */
    public static int pressTarget;
    /**
     * Command types passed when the soft keys and commands are built. initCommands changes them
     * for device types 2 and 3, so the platform places the commands differently.
     */
    public int leftStyle;
    public int cmdStyle;
    public int menuStyle;
    public int navStyle;
    public int altNavStyle;
    /**
     * Widest free-memory readout drawn so far. It never shrinks, so the white backing rectangle
     * always covers an older, wider number.
     */
    private int memTextWidth;
    /**
     * shouldDrawDownloader needs the value 2 before the downloader draws over the page. One OK path
     * in commandAction resets it to 0.
     */
    public static int debugStep;
    private Command cmdBack;
    private Command cmdAdd;
    private Command cmdRemove;
    private Command cmdSave;
    /**
     * Bookmark picker built by openBookmarkList; the cmdBack branch nulls it along with its
     * commands.
     */
    private List bookmarkList;
    /**
     * Text box that the bookmark picker inserts into and returns to.
     */
    public PagedTextBox editedInput;
    /**
     * Box for typing a new bookmark; commandAction recognises it by identity to handle Save and
     * Back.
     */
    private PagedTextBox newBookmarkBox;

    static {
        // Registers the class with MultiME before the defaults; staticClinitSuperClone repeats
        // exactly these assignments.
        MultiME.classLoaded("er");
        rotation = 0;
        repaintRequested = false;
        digitMap = (new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        });
        altDigitMap = (new int[] {
            10, 11, -1, 12, -1, -1, -1, 13, -1, 15
        });
        keyLabelIds = (new int[] {
            5, 47, 7, 67, 54, 17, 53, 8, 9, 38,
            276, 139, 140, 141, 142, 279, 282, 308, 365, 368,
            133, 134, 136, 373
        });
        // key sequence 4 4 4 6 6 6 8 2 toggles the debug flags
        secretCode = (new int[] {
            52, 52, 52, 54, 54, 54, 56, 50
        });
        showTitleUrl = true;
        // Both fonts read Texts.fontSize once, when these lines run.
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Texts.fontSize);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Texts.fontSize);
        confirmingClear = false;
        softKeySwapped = false;
        splashStep = 0;
        pressTarget = 0;
        debugStep = 0;
    }

    /**
     * Sets the instance defaults, measures the bars, loads the skin and builds the commands. It
     * then puts the canvas on the display and lays it out; the start-up steps themselves run later
     * through run().
     */
    public BrowserCanvas(Browser browser) {
        showMemory = false;
        leftStyle = 3;
        cmdStyle = 3;
        menuStyle = 1;
        // navStyle and altNavStyle depend on the device type and must be set before initCommands
        // builds the keys that use them.
        navStyle = Texts.deviceType == 3 ? 4 : 8;
        altNavStyle = Texts.deviceType == 1 ? 2 : 4;
        memTextWidth = 0;
        // The argument is only the Vector's starting capacity; cachePage enforces the real limit
        // through evictOldestPage.
        pages = new Vector(AppController.cacheSize);
        dialogVisible = false;
        painting = false;
        footerHeight = 0;
        barHeight = 0;
        labelBuffer = new StringBuffer();
        titleText = "";
        // Sized to secretCode so checkSecretCode can compare the two position by position.
        keyHistory = new int[secretCode.length];
        ignoreCommand = false;
        history = new Vector();
        lastUrl = null;
        moveIndex = -1;
        linkIndex = -1;
        altMode = false;
        topShadow = null;
        bottomShadow = null;
        shadowTopRight = null;
        shadowRight = null;
        shadowBottomCorner = null;
        shadowBottomRight = null;
        shadowBottomLeft = null;
        multiTap = false;
        linkField = null;
        searchLink = null;
        addressBox = null;
        // Runs before barHeight and the skin are computed, since both go through Texts helpers.
        Texts.attach(browser, this);
        barHeight = Math.max(10, Texts.fontHeight(titleFont, true)) + 3;
        footerHeight = barHeight;
        if (hasPointerEvents())
            footerHeight += 4;
        Texts.prepare();
        // initSkin needs barHeight already set: headerColors is sized from it and loadSkin indexes
        // it by row.
        initSkin(true);
        // Must run before the openKey lookup just below, which would otherwise read a null static.
        initCommands();
        this.browser = browser;
        display = browser.display;
        fullScreenForced = Texts.forceFullScreen;
        // When forced, the header is hidden and only the footer shows; paint keeps re-applying
        // full-screen mode until its first completed frame clears the flag.
        if (fullScreenForced) {
            footerShown = true;
            headerShown = false;
            showTitleUrl = false;
        } else {
            setFullScreenMode(true);
        }
        display.setCurrent(this);
        AppController.canvas = this;
        if (Texts.exitCommandEnabled)
            super.addCommand(openKey);
        Texts.startTime = 0L;
        // Makes the first paint call resetLayout again with whatever size the canvas has by then.
        initialized = false;
        lastWidth = getScreenWidth();
        resetLayout();
        repaint();
        splashStep = 0;
    }

    // mixes two colour channels by the given alpha (0..255)
    private static int blend(int alpha, int a, int b) {
        return alpha * a + (255 - alpha) * b >> 8;
    }

    /**
     * Reads the skin colours, sizes headerColors to the current barHeight, optionally reloads the
     * skin through Texts, and rebuilds the header icon. skinImage first holds /skin.png so its
     * pixels can be read, then loadSkin replaces it with the composed 12x12 icon.
     */
    public final void initSkin(boolean reload) {
        skinColors = new int[37];
        skinImage = Texts.loadImage("/skin.png");
        if (skinImage != null) {
            // getRGB copies 37 pixels from row 0, one per skin slot.
            skinImage.getRGB(skinColors, 0, 37, 0, 0, 37, 1);
            for (int i = 0; i < 37; i++)
                skinColors[i] &= 0xffffff;

        }
        headerColors = new int[barHeight];
        if (reload)
            Texts.reloadSkin();
        // Fills headerColors, which loadSkin reads right after, so this order must stay.
        Texts.buildHeaderColors(barHeight);
        Texts.skinColors = skinColors;
        loadSkin();
    }

    /**
     * Composites a 12x12 icon from /ol (576 bytes = 144 pixels of alpha, red, green, blue) over
     * the header colour of the row each pixel will occupy. The result is an opaque image that
     * looks blended into the gradient. barHeight is at least 13, so top is never negative.
     */
    public final void loadSkin() {
        byte alphaData[] = Texts.readResource("/ol", 576);
        int pixels[] = new int[144];
        for (int offset = 0, top = (barHeight - 12) / 2, pixel = 0; pixel < 144; pixel++, offset += 4) {
            // Row of the header behind this pixel: with barHeight 17, top is 2, and pixel 30 sits
            // in icon row 2, so it reads headerColors[4].
            int background = headerColors[top + pixel / 12];
            int alpha = alphaData[offset] & 0xff;
            int color = blend(alpha, alphaData[offset + 1] & 0xff, background >> 16 & 0xff);
            color <<= 8;
            color |= blend(alpha, alphaData[offset + 2] & 0xff, background >> 8 & 0xff);
            color <<= 8;
            color |= blend(alpha, alphaData[offset + 3] & 0xff, background & 0xff);
            pixels[pixel] = color;
        }

        // The last argument false makes the image opaque, because the blending was already done
        // against the background.
        skinImage = Image.createRGBImage(pixels, 12, 12, false);
    }

    /**
     * Reloads the typed-URL history and, when a page panel exists, its visited-link set from
     * storage.
     */
    private void refreshHistory() {
        history = Texts.loadUrlHistory();
        if (currentPanel != null)
            currentPanel.visitedLinks = Texts.loadVisitedLinks();
    }

    /**
     * Rebuilds every soft key and command from the current text table. Device types 3 and 2 change
     * the styles first so the new commands pick them up. The left and right keys fall back to
     * emptyKey, and menuPanel is dropped so the next paint rebuilds it with the new labels.
     */
    public final void initCommands() {
        if (Texts.deviceType == 3) {
            leftStyle = 2;
            cmdStyle = 1;
            menuStyle = 2;
        }
        switch (Texts.deviceType) {
        case 2: 
            // Device type 2 overrides the styles that the device-type-3 block may have set; the
            // two blocks never both apply.
            leftStyle = 8;
            cmdStyle = 1;
            menuStyle = 8;
            break;

        default:
            break;
        }
        selectKey = new SoftKey(this, Texts.text(31), 1, 1);
        acceptKey = new SoftKey(this, Texts.text(51), 1, 1);
        confirmKey = new SoftKey(this, Texts.text(118), 1, 1);
        okKey = new SoftKey(this, Texts.text(1), leftStyle, 2);
        cancelKey = new SoftKey(this, Texts.text(3), 6, 2);
        nextKey = new SoftKey(this, Texts.text(6), navStyle, 2);
        fullscreenKey = new SoftKey(this, Texts.text(20), navStyle, 1);
        exitKey = new SoftKey(this, Texts.text(50), 8, 1);
        homeKey = new SoftKey(this, Texts.text(5), 2);
        openKey = new SoftKey(this, Texts.text(10), 7, 2);
        menuKey = new SoftKey(this, Texts.text(4), 2, 2);
        quitKey = new SoftKey(this, Texts.text(11), 4, 1);
        reloadKey = new SoftKey(this, Texts.text(12), leftStyle, 2);
        zoomKey = new SoftKey(this, Texts.text(91), 1);
        linksKey = new SoftKey(this, Texts.text(0), altNavStyle, 1);
        searchKey = new SoftKey(this, Texts.text(18), 1);
        historyKey = new SoftKey(this, Texts.text(104), 2);
        settingsKey = new SoftKey(this, Texts.text(106), 4, 1);
        // emptyKey is static and is created once; staticSuperCleaningRoutine nulls it, which lets
        // a later call recreate it.
        if (emptyKey == null)
            emptyKey = new SoftKey(this, "", 2, 2);
        leftKey = emptyKey;
        rightKey = emptyKey;
        pasteKey = new SoftKey(this, Texts.text(118), 1, 1);
        copyKey = new SoftKey(this, Texts.text(4), 2, 2);
        cmdBeginSelect = new Command(Texts.text(303), cmdStyle, 1);
        cmdCopy = new Command(Texts.text(304), cmdStyle, 1);
        cmdPaste = new Command(Texts.text(305), cmdStyle, 1);
        cmdClearSelect = new Command(Texts.text(306), menuStyle, 4);
        cmdClearClipboard = new Command(Texts.text(307), menuStyle, 5);
        cmdEdit = new Command(Texts.text(277), menuStyle, 6);
        cmdUseText = new Command(Texts.text(313), menuStyle, 7);
        cmdNextPage = new Command(Texts.text(295), menuStyle, 8);
        cmdPrevPage = new Command(Texts.text(296), menuStyle, 9);
        cmdInfo = new Command(Texts.text(310), menuStyle, 11);
        cmdBookmarks = new Command(Texts.text(371), menuStyle, 11);
        editKey = new SoftKey(this, Texts.text(178), 1, 0);
        clipKey = new SoftKey(this, Texts.text(151), 1, 1);
        saveKey = new SoftKey(this, Texts.text(205), 1, 0);
        loadKey = new SoftKey(this, Texts.text(206), 2, 2);
        goKey = new SoftKey(this, Texts.text(40), 1, 1);
        // A new address box is made each time, so it drops commands attached to the old one.
        addressBox = createAddressField();
        menuPanel = null;
    }

   private static PagedTextBox createAddressField() {
      return new PagedTextBox(Texts.text(47), "www.", 512, 512, TextField.URL);
   }

    /**
     * Performs one start-up step per call: the page panel, the entry list, the resource table and
     * history, then settings, timers, the two first pages, the controller and text-size probing,
     * and finally the ready state. It repaints so the splash dots advance, then schedules itself
     * again through callSerially, or by direct recursion when Texts.synchronousInit is set. The
     * sequence stops once splashStep is past 7. Any Throwable ends it silently without
     * rescheduling.
     */
    public final void run() {
        try {
            switch (splashStep) {
            case 0: 
                cycleBarDisplay();
                // The panel spans the full logical screen and starts below the header at y =
                // barHeight, with padding 4 on both axes.
                currentPanel = new Texts(this, getScreenWidth(), getScreenHeight(), 0, barHeight, 4, 4);
                splashStep++;
                break;

            case 1: 
                if (Texts.entryList == null)
                    Texts.loadEntryList();
                splashStep++;
                break;

            case 2: 
                if (Texts.resourceTable == null)
                    Texts.loadResourceTable();
                refreshHistory();
                splashStep++;
                break;

            case 3: 
                Texts.loadSettings();
                Texts.applySettings();
                FormField.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Texts.fontSize);
                // The command listener is attached only after the settings are applied, so
                // commands are not acted on before that.
                setCommandListener(this);
                timer = new Timer();
                // Needs the timer created on the line above.
                setRefreshTimer(Texts.showClock);
                splashStep++;
                break;

            case 4: 
                // The first page is loaded before the optional start page in the next step.
                go(StringTable.getString(48));
                splashStep++;
                break;

            case 5: 
                if (!Texts.skipStartPage)
                    go(StringTable.getString(31));
                splashStep++;
                break;

            case 6: 
                controller = new AppController();
                AppController.deviceType = Texts.deviceType;
                // forceMode wins over the configured default mode.
                AppController.mode = AppController.forceMode ? 4 : Texts.defaultMode;
                Texts.configure();
                if (AppController.maxTextSize == 0) {
                    try {
                        // setMaxSize returns the size the platform actually grants, which may be
                        // smaller than 1024. Platforms that reject the call fall back to 384.
                        AppController.maxTextSize = (new TextBox("", "", 1, TextField.ANY)).setMaxSize(1024);
                    } catch (Exception exception) {
                        AppController.maxTextSize = 384;
                    }
                }
                // maxInputSize defaults to the same limit when it was not configured.
                if (AppController.maxInputSize == 0)
                    AppController.maxInputSize = AppController.maxTextSize;
                if (AppController.helpUrl == null || AppController.helpUrl.equals(""))
                    AppController.helpUrl = "http://203.0.113.18:80/products/mobile/browser/faq/index.dml";
                splashStep++;
                break;

            case 7: 
                // Computes the soft keys before ready is set, so the first full paint already
                // shows the right labels.
                updateSoftKeys();
                ready = true;
                repaint();
                if (Texts.limitMemory) {
                    long freeMemory = Runtime.getRuntime().freeMemory();
                    if (Texts.memoryLimit > freeMemory)
                        Texts.memoryLimit = freeMemory + (Texts.memoryLimit - freeMemory) / 2L;
                }
                splashStep++;
                Texts.onReady();
                Texts.startServices();
                break;

            case 8: 
                splashStep++;
                break;
            }
            repaint();
            // Step 7 increments splashStep to 8 and returns here, so case 8 is never reached
            // through this rescheduling.
            if (splashStep < 0 || splashStep > 7)
                return;
            if (!Texts.synchronousInit)
                display.callSerially(this);
            else
                run();
        } catch (Throwable throwable) {
        }
    }

   /**
    * Starts or stops the per-minute clock task; both branches do nothing when the task is already
    * in the requested state.
    */
   private void setRefreshTimer(boolean on) {
      if (on) {
         if (refreshTask == null) {
            refreshTask = new Task(this, 3);
            Calendar calendar = Calendar.getInstance();
            int second = calendar.get(Calendar.SECOND);
            // first tick at the start of the next minute
            timer.scheduleAtFixedRate(refreshTask, (61 - second) * 1000, 60000L);
            refreshTitle();
         }
      } else if (refreshTask != null) {
         refreshTask.cancel();
         refreshTask = null;
         // Only the footer is repainted, to remove the clock text.
         repaintBar();
      }
   }

    /**
     * Refreshes titleText, and when the current page's URL equals one particular StringTable
     * entry, updates that page and repaints unless repaints are deferred.
     */
    public final void refreshTitle() {
        titleText = formatClock(-1);
        if (currentPanel == null || currentPanel.page == null)
            return;
        Settings2 page = currentPanel.page;
        if (page.getUrl().equals(StringTable.getString(47))) {
            page.update();
            if (!Texts.deferRepaint)
                repaint();
        }
    }

/**
 * Formats the current minute with the given hour, or with the current hour when hour is outside
 * 0..23. In 24-hour form both parts are zero-padded ("09:05"). Otherwise the hour is unpadded and
 * 0 and 12 both print as 12: hour 0 gives "12:05 AM", 12 gives "12:05 PM", 13 gives "1:05 PM".
 */
public static String formatClock(int hour) {
    Calendar calendar = Texts.getCalendar();
    int minute = calendar.get(Calendar.MINUTE);
    if (hour < 0 || hour > 23) {
        hour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    if (Texts.use24Hour) {
        StringBuffer sb = new StringBuffer();
        sb.append((hour >= 10) ? "" : "0");
        sb.append(hour);
        sb.append(":");
        sb.append((minute >= 10) ? "" : "0");
        sb.append(minute);
        return sb.toString();
    }

    boolean isAM = true;
    if (hour >= 12) {
        isAM = false;
        hour -= 12;
    }

    if (hour == 0) {
        hour = 12;
    }

    StringBuffer sb = new StringBuffer();
    sb.append(hour);
    sb.append(":");
    sb.append((minute >= 10) ? "" : "0");
    sb.append(minute);
    sb.append(isAM ? " AM" : " PM");
    return sb.toString();
}

    /**
     * Cycles the header and footer display through three states on each call. Step 0 turns the URL
     * title on; if the current page is internal it hides both bars and jumps to step 2. Otherwise
     * step 1 hides both bars, and step 2 shows both with the page title instead of the URL, then
     * wraps to 0. Each call also clears the panel's full view and repaints.
     */
    public final void cycleBarDisplay() {
        switch (barDisplayStep) {
        case 0: 
            showTitleUrl = true;
            if (currentPanel != null && currentPanel.page != null && currentPanel.page.isInternal()) {
                barDisplayStep++;
                footerShown = false;
                headerShown = false;
            }
            break;

        case 1: 
            footerShown = false;
            headerShown = false;
            break;

        case 2: 
            footerShown = true;
            headerShown = true;
            showTitleUrl = false;
            // -1 here becomes 0 after the increment below, restarting the cycle.
            barDisplayStep = -1;
            break;
        }
        barDisplayStep++;
        if (currentPanel != null)
            currentPanel.fullView = false;
        repaintRequested = true;
        repaint();
    }

    /**
     * Draws the header: the gradient rows, the 12x12 icon near the right edge, the page title or
     * shortened URL clipped to the free width, and the page icon on the left. Layout shifts for
     * tall bars, for device type 0 on 208- or 320-pixel-tall screens, and by 16 pixels when the
     * page has an icon.
     */
    private void drawHeader(Graphics graphics) {
        String title = null;
        String displayUrl = null;
        int iconOffset = 0;
        int left = 2;
        int topGap = 0;
        Settings2 page = currentPanel == null ? null : currentPanel.page;
        int width = getScreenWidth();
        if (page != null) {
            title = page.getTitle();
            // Internal pages never show a URL, even when showTitleUrl is set.
            displayUrl = page.isInternal() ? null : page.getDisplayUrl();
            if (page.icon != null)
                left += 16;
        }
        // Bars taller than 22 pixels get a gap on top, filled with the first header colour; for
        // barHeight 27 the gap is 5.
        if (barHeight > 22)
            topGap = barHeight - 22;
        headerOffset = Math.max(topGap, headerOffset);
        if (Texts.deviceType == 0) {
            if (getScreenHeight() == 208)
                iconOffset = 17;
            else if (getScreenHeight() == 320)
                iconOffset = 22;
        }
        left += iconOffset;

        if (topGap > 0) {
            graphics.setColor(headerColors[0]);
            graphics.fillRect(0, 0, width, topGap);
        }
        for (int row = 0; row < barHeight; row++) {
            graphics.setColor(headerColors[row]);
            graphics.drawLine(0, row + headerOffset, width, row + headerOffset);
        }

        if (skinImage != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            // The icon's right edge sits 4 pixels in from the screen edge, vertically centred in the
            // bar.
            graphics.drawImage(skinImage, width - 4, topGap + (barHeight - 12) / 2, Graphics.TOP | Graphics.RIGHT);
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        if (showTitleUrl && displayUrl != null)
            title = Texts.shortenUrl(displayUrl);
        // The title is drawn only when skinImage exists, because its width is part of the space
        // left for the text.
        if (title != null && skinImage != null) {
            int available = width - left - skinImage.getWidth() - 4;
            String fitted = Texts.fitText(titleFont, title, available, true);
            graphics.setColor(skinColors[0]);
            Texts.drawText(graphics, titleFont, fitted, left, 1, 0, 0, true);
        }

        if (page != null && page.icon != null)
            graphics.drawImage(page.icon, iconOffset + 2, topGap + (barHeight - 12) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the footer: a separator line, the gradient shifted below any extra touch rows, then
     * either the loading bar with a cancel label, or the clock when it fits. It finishes with the
     * pressed highlight and the two soft-key labels. While loading it also sets leftKey and
     * rightKey itself.
     */
    private void drawFooter(Graphics graphics) {
        int top = getScreenHeight() - footerHeight;
        int width = getScreenWidth();
        int diff = footerHeight - barHeight;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.setColor(skinColors[26]);
        graphics.drawLine(0, top, width - 1, top);
        // With footerHeight 21 and barHeight 17, diff is 4: rows top+1..top+4 get the flat colour
        // and the gradient starts at top+5.
        if (diff > 0) {
            graphics.setColor(headerColors[0]);
            graphics.fillRect(0, 1 + top, getScreenWidth(), diff);
        } else if (diff < 0)
            diff = 0;
        diff++;
        for (int row = 0; row < barHeight; row++) {
            graphics.setColor(headerColors[row]);
            graphics.drawLine(0, top + row + diff, width - 1, top + row + diff);
        }

        int barWidth = currentPanel.width;
        int leftW;
        int rightW;
        if (currentPanel.isLoading()) {
            leftKey = emptyKey;
            rightKey = cancelKey;
            // The bar leaves room for the cancel label plus 6 pixels of margin at the right.
            barWidth -= rightKey.width + 6;
            drawLoadingBar(graphics, 0, getScreenHeight() - footerHeight, barWidth, footerHeight);
        } else if (Texts.showClock) {
            leftW = leftKey.width;
            rightW = rightKey.width;
            int clockWidth = Texts.textWidth(smallFont, titleText, true);
            // The clock is drawn only when half its width plus 1, added to each label's width,
            // stays under half the screen width, so it never overlaps either label.
            if (leftW + clockWidth / 2 + 1 < width / 2 && rightW + clockWidth / 2 + 1 < width / 2) {
                graphics.setColor(skinColors[1]);
                Texts.drawText(graphics, smallFont, titleText, width / 2, top + 2, 17, 0, true);
            }
        }

        if (leftKey.pressed) {
            Texts.drawHighlight(graphics, 0, top, leftKey.width, footerHeight, false);
        } else if (rightKey.pressed) {
            Texts.drawHighlight(graphics, width - rightKey.width - 6, top, rightKey.width + 6, footerHeight, false);
        }
        // Limits the clip to the footer's rows above its last one while the labels are drawn, then
        // restores the caller's clip.
        graphics.setClip(clipX, clipY, clipW, Math.min(top + footerHeight - 1 - clipY, clipH));
        graphics.setColor(leftKey.pressed ? skinColors[2] : skinColors[1]);
        Texts.drawText(graphics, titleFont, leftKey.getLabel(), 2, top + 2, 20, 0, true);
        graphics.setColor(rightKey.pressed ? skinColors[2] : skinColors[1]);
        Texts.drawText(graphics, titleFont, rightKey.getLabel(), width - rightKey.width, top + 2, 20, 0, true);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Repaints a logical rectangle after moving negative x or y to 0 and shrinking the size to
     * match: x = -5, w = 20 becomes x 0, width 15. A rectangle whose bottom equals
     * Texts.viewBottom grows by one row.
     */
    public final void invalidateRegion(int x, int y, int w, int h) {
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        if (y + h == Texts.viewBottom)
            h++;
        repaintRegion(left, top, x + w - left, y + h - top);
    }

    /**
     * Repaints the page area between the bars. The header rows are left out only while no dialog
     * is visible, because dialogs are drawn over them.
     */
    public final void repaintContent() {
        int top = 0;
        int width = getScreenWidth();
        int height = getScreenHeight();
        if (headerShown && !dialogVisible) {
            top = barHeight;
            height -= barHeight;
        }
        if (footerShown)
            height -= footerHeight;
        repaintRegion(0, top, width, height);
    }

    /**
     * In hidden-UI mode the splash draws its own clock, so the whole screen is repainted instead
     * of just the footer strip.
     */
    public final void repaintBar() {
        int top = getScreenHeight() - footerHeight;
        int width = getScreenWidth();
        int height = footerHeight;
        if (hiddenUi)
            repaint();
        else
            repaintRegion(0, top, width, height);
    }

    /**
     * Draws the loading bar for currentPanel.loadingPage: a frame, a filled part proportional to
     * the bytes loaded, a gradient for the rest with up to three bevel lines at the boundary, and
     * a centred status label. It does nothing unless a load is in progress.
     */
    private void drawLoadingBar(Graphics graphics, int x, int y, int w, int h) {
        Settings2 loading = currentPanel.loadingPage;
        if (!currentPanel.isLoading() || loading == null)
            return;
        graphics.setColor(skinColors[26]);
        graphics.drawRect(x, y, w - 1, h);
        x++;
        y++;
        w -= 2;
        h--;
        int total = loading.getTotalSize();
        int loaded = loading.getLoadedSize();
        // With w = 100, 300 of 1200 bytes loaded gives 25 pixels. A total of 0 gives 0, avoiding
        // division by zero.
        int progress = total == 0 ? 0 : w * loaded / total;
        int barColor = skinColors[27];
        int red = barColor >> 16 & 0xff;
        int green = barColor >> 8 & 0xff;
        int blue = barColor & 0xff;
        for (int row = 0; row < h; row++) {
            graphics.setColor(red, green, blue);
            graphics.drawLine(x, y + row, x + progress, y + row);
            // Darkens by the row index, so the total shift grows quickly: after rows 0..3 each
            // channel is down by 6. Once any channel would go negative, the rest of the rows are
            // black.
            red -= row;
            green -= row;
            blue -= row;
            if (red < 0 || green < 0 || blue < 0) {
                red = 0;
                green = 0;
                blue = 0;
            }
        }

        int rest = w - progress;
        Texts.fillGradient(graphics, x + progress, y, w - progress, h + 1, skinColors[29], skinColors[30]);
        if (rest >= 1) {
            graphics.setColor(skinColors[21]);
            graphics.drawLine(x + progress, y, x + progress, y + h - 1);
        }
        if (rest >= 2) {
            graphics.setColor(skinColors[22]);
            graphics.drawLine(x + progress + 1, y, x + progress + 1, y + h - 1);
            graphics.drawLine(x + progress + 1, y, w, y);
        }
        if (rest >= 3) {
            graphics.setColor(skinColors[23]);
            graphics.drawLine(x + progress + 2, y + 1, x + progress + 2, y + h - 1);
            graphics.drawLine(x + progress + 2, y + 1, w, y + 1);
        }

        graphics.setColor(skinColors[28]);
        if (labelBuffer == null)
            labelBuffer = new StringBuffer();
        // Cleared here, because the same buffer is reused on every frame.
        labelBuffer.delete(0, labelBuffer.length());
        // 1: animated dots, 2: byte counter
        int mode = 1;
        String statusText = "";
        if (confirmingClear)
            statusText = labelBuffer.append(Texts.text(107)).toString();
        else if (loading.fileMode)
            statusText = labelBuffer.append(Texts.text(253)).toString();
        else {

            switch (loading.state) {
            case 5: 
            case 6: 
                mode = 2;
                statusText = Texts.text(24);
                break;

            case 1: 
                statusText = Texts.text(21);
                if (Texts.simpleStatus)
                    statusText = Texts.text(23);
                break;

            case 3: 
                statusText = Texts.text(23);
                break;

            case 2: 
                statusText = Texts.text(22);
                if (Texts.simpleStatus)
                    statusText = Texts.text(23);
                break;
            }
            labelBuffer.append(statusText);
        }
        // Measured before dots are appended, so the centred label does not shift as the dots come
        // and go.
        int labelWidth = Texts.textWidth(smallFont, labelBuffer.toString(), true);
        if (mode == 1) {
            // Adds 0 to 3 dots, advancing every 500 ms: 1700 ms after the load started shows 3
            // dots.
            int dots = (int) ((System.currentTimeMillis() - currentPanel.loadStartTime) / 500L) % 4;
            for (int i = 0; i < dots; i++)
                labelBuffer.append(".");

        } else if (mode == 2 && total > 0) {
            labelBuffer.append(" ");
            // Whole kilobytes by integer division: 53400 of 120000 bytes reads " 53/120 kB".
            labelBuffer.append(loaded / 1000);
            labelBuffer.append("/");
            labelBuffer.append(total / 1000);
            labelBuffer.append(" kB");
        }
        String label = labelBuffer.toString();
        int fullWidth = Texts.textWidth(smallFont, label, true);
        if (mode == 2)
            labelWidth = fullWidth;
        Font font;
        String text;
        int textX;
        int textY;
        int anchor;
        // When the label is too wide, the base text is drawn left-aligned and clipped short of the
        // tail. The tail (the dots, or "..." plus the byte counter) is drawn right-aligned at w
        // with anchor 24, TOP|RIGHT.
        if (fullWidth > w) {
            labelBuffer.delete(0, statusText.length());
            if (mode != 1)
                labelBuffer.insert(0, "...");
            String tail = labelBuffer.toString();
            int tailWidth = Texts.textWidth(smallFont, tail, true);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            graphics.setClip(clipX, clipY, Math.min(clipW, w - tailWidth - clipX), clipH);
            Texts.drawSplitText(graphics, smallFont, statusText, x, y + 1, 20, 0, progress, 16777215, true);
            graphics.setClip(clipX, clipY, clipW, clipH);
            font = smallFont;
            text = tail;
            textX = w;
            textY = y + 1;
            anchor = 24;
        } else {
            font = smallFont;
            text = label;
            textX = x + w / 2 - labelWidth / 2;
            textY = y + 1;
            anchor = 20;
        }
        Texts.drawSplitText(graphics, font, text, textX, textY, anchor, 0, progress, 16777215, true);
    }

    /**
     * The alert stays until dismissed and then returns to this canvas.
     */
    public final void showAlert(String message) {
        Alert alert = new Alert("Web Browser", message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, this);
        Indicator.clear();
    }

    public final void go(String url) {
        load(url, null, null);
    }

    /**
     * Dispatches a URL. The redirect guard comes first, then empty or short input, then the URLs
     * that open popups over the dialog. Any open popups are then cleared and the canvas shown
     * before the remaining special URLs run local actions. File-browser and editor URLs need the
     * controller, which exists only after start-up step 6, and everything unmatched goes to
     * currentPanel.load.
     */
    public final void load(String url, String baseUrl, String postData) {
         if (!Texts.isBlank(url) && !url.startsWith("rms:") && !url.startsWith("file://")) {
            url = Settings2.countRedirects && Settings2.redirectCount++ > 16 ? StringTable.getString(4) : url;
        }
        
        // Null or fewer than 3 characters falls back to a fixed default page.
        if (url == null || url.length() < 3) {
            url = StringTable.getString(48);
        }

        // These popup URLs are checked before the dialog clearing below, so they stack on top of
        // the open dialog instead of closing it.
        if (url.startsWith(StringTable.getString(103))) {
            showStatus(url);
            return;
        }
        if (url.equals(StringTable.getString(57))) {
            showAlertPanel(url);
            return;
        }
        if (url.equals(StringTable.getString(56))) {
            showHintPanel(url);
            return;
        }
        if (url.equals(StringTable.getString(104))) {
            showInfoPanel(url);
            return;
        }
        if (url.equals(StringTable.getString(51))) {
            showMessage(url);
            return;
        }
        if (url.equals(StringTable.getString(59))) {
            showTip(url);
            return;
        }
        if (url.startsWith(StringTable.getString(17))) {
            showAddressPanel(url);
            return;
        }
        if (url.equals(StringTable.getString(85))) {
            showSearchPanel(url);
            return;
        }
        if (url.equals(StringTable.getString(86))) {
            showHelpPanel(url);
            return;
        }
        if (url.equals(StringTable.getString(28))) {
            commandAction(openKey, this);
            return;
        }
        if (url.equals(StringTable.getString(52))) {
            new Thread(new Task(this, 9)).start();
            return;
        }
        // Any ordinary navigation closes every popup first.
        if (tipPanel != null || hintPanel != null || promptPanel != null || addressPanel != null || searchPanel != null || helpPanel != null || messagePanel != null || alertPanel != null || statusPanel != null || dialogVisible) {
            clearDialogs();
        }
        if (display != null) {
            AppController.show(this);
        }
        if (url.equals(StringTable.getString(44))) {
            openAddressBar();
            return;
        }
        // Only entries of type 4 open into a sub-path; other entry types do nothing here.
        if (url.equals(Settings2.entryUrl)) {
            int linkIdx = currentPanel.page.linkId(currentPanel.focusIndex);
            Object[] linkData = Texts.getEntry(linkIdx);
            byte linkType = Texts.getEntryType(linkData);
            if (linkType == 4) {
                enterSubPath(linkData);
            }
            return;
        }
        if (url.equals(StringTable.getString(38))) {
            controller.closeAll();
            controller.openDownloads();
            return;
        }
        if (url.equals(StringTable.getString(16))) {
            // The list view is filled only when more than two entries are present.
            if (Texts.entryList != null && Texts.entryList.size() > 2) {
                controller.prepareList();
                controller.listView.setItems(Texts.entryList);
            }
            return;
        }
        if (url.equals(StringTable.getString(37))) {
            controller.closeAll();
            controller.openFiles();
            return;
        }
        if (url.equals(StringTable.getString(29))) {
            controller.closeAll();
            controller.openSettings();
            return;
        }
        if (url.equals(StringTable.getString(6))) {
            leaveSubPath();
            return;
        }
        if (url.equals(StringTable.getString(7))) {
            // A focused item without an entry id (-1) starts no move.
            linkIndex = currentPanel.page.linkId(currentPanel.focusIndex);
            if (linkIndex != -1) {
                beginMove();
            }
            return;
        }
        if (url.equals(StringTable.getString(8))) {
            moveEntry(Texts.entryPosition(currentPanel.page.linkId(currentPanel.focusIndex)));
            return;
        }
        if (url.equals(StringTable.getString(5))) {
            commandAction(menuKey, this);
            return;
        }
        if (url.equals(StringTable.getString(32))) {
            currentPanel.scrollToTop();
            return;
        }
        if (url.equals(StringTable.getString(11))) {
            linkIndex = currentPanel.page.linkId(currentPanel.focusIndex);
            if (linkIndex == -1) {
                return;
            }
            currentPanel.load(StringTable.getString(27), false, false, baseUrl, postData);
            return;
        }
        if (url.equals(StringTable.getString(43))) {
            commandAction(homeKey, this);
            return;
        }
        if (url.equals(StringTable.getString(54))) {
            currentPanel.previousPage();
            return;
        }
        if (url.equals(StringTable.getString(21))) {
            currentPanel.nextPage();
            return;
        }
        if (url.equals(StringTable.getString(72))) {
            goToBackground();
            return;
        }
        boolean resetHistory = true;
        if (controller != null) {
            if (controller.fileBrowser != null) {
                if (url.equals(StringTable.getString(87))) {
                    controller.fileBrowser.open();
                    return;
                }
                if (url.equals(StringTable.getString(88))) {
                    controller.fileBrowser.goUp();
                    return;
                }
                if (url.equals(StringTable.getString(89))) {
                    FileBrowser2.setDisplayMode(2);
                    return;
                }
                if (url.equals(StringTable.getString(90))) {
                    FileBrowser2.setDisplayMode(1);
                    return;
                }
                if (url.equals(StringTable.getString(91))) {
                    FileBrowser2.setDisplayMode(0);
                    return;
                }
                if (url.equals(StringTable.getString(92))) {
                    controller.fileBrowser.delete();
                    return;
                }
                if (url.equals(StringTable.getString(93))) {
                    controller.fileBrowser.rename();
                    return;
                }
                if (url.equals(StringTable.getString(94))) {
                    controller.fileBrowser.copy();
                    return;
                }
                if (url.equals(StringTable.getString(95))) {
                    controller.fileBrowser.move();
                    return;
                }
                if (url.equals(StringTable.getString(96))) {
                    controller.fileBrowser.paste();
                    return;
                }
                if (url.equals(StringTable.getString(97))) {
                    controller.fileBrowser.newFolder();
                    return;
                }
                if (url.equals(StringTable.getString(98))) {
                    controller.fileBrowser.select();
                    return;
                }
                if (url.equals(StringTable.getString(99))) {
                    controller.fileBrowser.details();
                    return;
                }
                if (url.equals(StringTable.getString(101))) {
                    controller.fileBrowser.refresh();
                    return;
                }
            }
            if (url.equals(StringTable.getString(61))) {
                AppController.inputValue = currentPanel.page.fileMode
                        ? new StringBuffer().append("file:///").append(AppController.fileRoot).append(AppController.inputValue).toString()
                        : AppController.inputValue;
                AppController.applyInput();
                syncInputText();
                return;
            }
            // No return here, so the chain continues and, with no later match, the URL is loaded
            // normally.
            if (url.equals(StringTable.getString(15))) {
                tryOpenLinks();
            }
            if (url.equals(StringTable.getString(62))) {
                pendingPage = currentPanel.page;
                controller.open(5);
                return;
            }
            if (url.equals(StringTable.getString(63))) {
                controller.open(6);
                return;
            }
            if (url.equals(StringTable.getString(63) + "2")) {
                controller.fileBrowser.mode = 6;
                controller.fileBrowser.open();
                return;
            }
            if (url.equals(StringTable.getString(67))) {
                pendingPage = currentPanel.page;
                controller.open(12);
                return;
            }
            if (url.equals(StringTable.getString(69))) {
                controller.open(2);
                return;
            }
            // Replaces the URL with another fixed page and continues, loading it without resetting
            // history and without base URL or form data.
            if (url.equals(StringTable.getString(71))) {
                pendingReset = false;
                url = StringTable.getString(23);
                resetHistory = false;
                baseUrl = null;
                postData = null;
            }
            if (url.equals(StringTable.getString(80))) {
                controller.downloader.autoStart = false;
                commandAction(editKey, this);
                return;
            }
            if (url.equals(StringTable.getString(82))) {
                FileDownloader.resetRequested = true;
                commandAction(editKey, this);
                return;
            }
            if (url.equals(StringTable.getString(81))) {
                controller.downloader.start();
                return;
            }
            // Every editor URL below starts from closed controller views.
            controller.closeAll();
            if (url.equals(StringTable.getString(64))) {
                controller.editor.listener = this;
                controller.editor.open();
                return;
            }
            if (url.equals(StringTable.getString(65))) {
                AppController.returnToCanvas = true;
                controller.editor.paste(false, false);
                return;
            }
            if (url.equals(StringTable.getString(66))) {
                AppController.returnToCanvas = true;
                controller.editor.paste(true, false);
                return;
            }
            if (url.equals(StringTable.getString(68))) {
                controller.editor.reset();
                return;
            }
            if (url.equals(StringTable.getString(73))) {
                controller.editor.listener = this;
                controller.editor.capture();
                return;
            }
            if (url.equals(StringTable.getString(74))) {
                controller.editor.browse();
                return;
            }
            if (url.equals(StringTable.getString(75))) {
                controller.editor.listener = this;
                controller.editor.record();
                return;
            }
            if (url.equals(StringTable.getString(77))) {
                // Re-points the editor's listener to this canvas unless it already holds the
                // editor's default listener.
                if (controller.editor.listener == null || controller.editor.listener != controller.editor.defaultListener) {
                    controller.editor.listener = this;
                }
                controller.editor.attach();
                return;
            }
            if (url.equals(StringTable.getString(78))) {
                controller.editor.send();
                return;
            }
        }
        currentPanel.load(url, false, resetHistory, baseUrl, postData);
    }

    /**
     * Passes null to the display and asks the browser to go to the background.
     */
    private void goToBackground() {
        display.setCurrent(null);
        browser.background(true);
    }

    /**
     * Moves the pending entry to pos, tags it with the current path, ends move mode and reloads
     * the entry page. Moving down subtracts one from the target, because removing the source
     * shifts the later entries: source 2 to position 5 ends at index 4.
     */
    private void moveEntry(int pos) {
        Object[] row = Texts.getEntryAt(moveIndex);
        if (row == null) {
            return;
        }
        row[4] = Settings2.currentPath;
        int src = moveIndex;
        int dst = pos;
        if (src < dst) {
            dst--;
        }
        Texts.moveEntry(row, src, dst);
        Settings2.moving = false;
        moveIndex = -1;
        Texts.entriesChanged = true;
        go(StringTable.getString(18));
    }

    /**
     * Starts move mode for the entry with id linkIndex; a later move URL finishes it through
     * moveEntry.
     */
    private void beginMove() {
        moveIndex = Texts.entryPosition(linkIndex);
        Settings2.moving = true;
    }

    /**
     * Descends into a sub-path: the current path is pushed on Settings2.pathStack and the link's
     * second element is appended to it, then the entry page reloads.
     */
    private void enterSubPath(Object[] linkData) {
        if (linkData == null) {
            return;
        }
        String url = (String) linkData[1];
        if (Settings2.pathStack == null) {
            Settings2.pathStack = new Vector();
        }
        Settings2.pathStack.addElement(Settings2.currentPath);
        Settings2.currentPath = (new StringBuffer()).append(Settings2.currentPath).append(url).toString();
        go(StringTable.getString(18));
    }

    /**
     * Pops the previous path from Settings2.pathStack, or falls back to AppController.rootPath
     * when the stack is empty, then reloads the entry page.
     */
    private void leaveSubPath() {
        if (Settings2.pathStack != null && !Settings2.pathStack.isEmpty()) {
            Settings2.currentPath = Settings2.pathStack.lastElement().toString();
            Settings2.pathStack.removeElementAt(Settings2.pathStack.size() - 1);
        } else {
            Settings2.currentPath = AppController.rootPath;
        }
        go(StringTable.getString(18));
    }

    /**
     * Handles every command from this canvas and the screens it builds. MultiME gets the first
     * look and ignoreCommand can skip one call. The bookmark screens are handled and return;
     * PagedTextBox editing commands run next, and several of them fall through to the shared chain
     * below. updateSoftKeys runs at the end of every path that does not return early.
     */
    public final void commandAction(Command c, Displayable d) {
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (ignoreCommand) {
            ignoreCommand = false;
            return;
        }
        if (d == newBookmarkBox) {
            if (c == cmdSave) {
                saveBookmark(newBookmarkBox.getString());
                openBookmarkList(editedInput);
                return;
            }
            if (c == cmdBack) {
                AppController.show(bookmarkList);
                return;
            }
        } else if (d instanceof List && d == bookmarkList) {
            List list = (List) d;
            int idx = list.getSelectedIndex();
            // SELECT_COMMAND is the implicit list's select action; a selection of -1 means nothing
            // is chosen.
            if (c == List.SELECT_COMMAND) {
                if (idx != -1) {
                    selectBookmark(bookmarkList.getString(idx));
                }
            } else if (c == cmdAdd) {
                addBookmark();
            } else if (c == cmdRemove) {
                removeBookmark(idx);
            } else if (c == cmdBack) {
                // Dropping the picker and its commands lets the next openBookmarkList build them
                // afresh.
                cmdBack = null;
                cmdAdd = null;
                cmdRemove = null;
                cmdSave = null;
                bookmarkList = null;
                AppController.show(editedInput);
            } else if (c == cmdEdit) {
                if (currentPanel != null) {
                    pendingPage = currentPanel.page;
                }
                controller.open(13);
            } else if (c == cmdOptions) {
                controller.open(14);
            }
            return;
        }
        if (d instanceof PagedTextBox) {
            PagedTextBox ptb = (PagedTextBox) d;
            if (c == cmdBeginSelect) {
                ptb.beginSelection();
                clearCommands(ptb);
                addCommands(ptb);
            } else if (c == cmdClearSelect) {
                ptb.clearSelection();
                clearCommands(ptb);
                addCommands(ptb);
            } else if (c == cmdCopy) {
                ptb.copySelection();
                clearCommands(ptb);
                addCommands(ptb);
            } else if (c == cmdPaste) {
                ptb.paste();
            } else if (c == cmdClearClipboard) {
                PagedTextBox.clearClipboard();
                clearCommands(ptb);
                addCommands(ptb);
            } else if (c == okKey) {
                // Unless returnToCanvas is set, OK falls through to the shared okKey handling
                // below.
                ptb.clearSelection();
                if (AppController.returnToCanvas) {
                    AppController.returnToCanvas = false;
                    AppController.show(this);
                    return;
                }
            } else if (c == cmdNextPage) {
                ptb.nextPage();
                return;
            } else if (c == cmdPrevPage) {
                ptb.previousPage();
                return;
            } else if (c == cmdInfo) {
                ptb.commit();
                // Reports the character count and the current page out of the page count, after
                // committing pending edits so the count is current.
                String infoMsg = Texts.text(311) + ptb.getText().length() + "\n" + Texts.text(312) + ptb.currentPage + "/" + ptb.pageCount;
                AppController.showInfo(Texts.text(183), infoMsg, ptb);
                return;
            } else if (c == cmdBookmarks) {
                openBookmarkList(ptb);
                return;
            } else if (c == cmdEdit) {
                ptb.commit();
                editBookmark(ptb);
                return;
            } else if (c == cmdUseText) {
                ptb.commit();
                // Copies the whole text to the shared clipboard, then returns to the form without
                // the extra handling.
                Settings2.clipboard = ptb.getText().toCharArray();
                AppController.returnToForm(false);
            }
        }
        if (c == pasteKey) {
            if (Settings2.clipboard != null) {
                controller.closeAll();
                controller.editor.paste(true, true);
            }
        } else if (c == copyKey) {
            AppController.pickerActive = false;
            if (controller.fileBrowser != null) {
                controller.fileBrowser.cancel();
            } else {
                Settings2.clipboard = null;
            }
            // Finishes by running the OK handling, which hides the picker or returns to the
            // canvas.
            commandAction(okKey, this);
        }
        Settings2 currentPage = currentPanel == null ? null : currentPanel.page;
        if (c == saveKey) {
            controller.downloader.save();
            return;
        }
        if (c == loadKey) {
            controller.downloader.load();
            return;
        }
        if (c == clipKey) {
            FileDownloader.toggle();
            return;
        }
        // With a dialog already open, these keys act as OK on it. Otherwise they open the menu,
        // help or preferences popup, with OK as the right key.
        if (c == goKey || c == selectKey || c == confirmKey) {
            if (dialogVisible) {
                commandAction(okKey, d);
            } else {
                if (c == selectKey) {
                    openMenu(true);
                } else if (c == confirmKey) {
                    openHelp(true);
                } else if (c == goKey) {
                    openPrefs(true);
                }
                rightKey = okKey;
            }
        } else if (c == acceptKey) {
            // Sends action 8 (select) to the topmost popup, checked in the same priority order
            // that handleKey uses.
            if (searchPanel != null) {
                searchPanel.keyEvent(8, 0);
            } else if (helpPanel != null) {
                helpPanel.keyEvent(8, 0);
            } else if (addressPanel != null) {
                addressPanel.keyEvent(8, 0);
            } else if (tipPanel != null) {
                tipPanel.keyEvent(8, 0);
            } else if (messagePanel != null) {
                messagePanel.keyEvent(8, 0);
            } else if (hintPanel != null) {
                hintPanel.keyEvent(8, 0);
            } else if (promptPanel != null) {
                promptPanel.keyEvent(8, 0);
            } else if (alertPanel != null) {
                alertPanel.keyEvent(8, 0);
            } else if (statusPanel != null) {
                statusPanel.keyEvent(8, 0);
            } else if (dialogPanel != null) {
                dialogPanel.keyEvent(8, 0);
            }
        } else if ((c == searchKey || c == editKey) && currentPanel != null && currentPage != null) {
            currentPanel.resubmit = true;
            // Reloads the page and posts its form fields again, with resubmit telling the panel
            // that this is a repeat submission.
            currentPanel.load(currentPage.getUrl(), false, false, null, Settings2.encodeForm(currentPage.fields, null));
        } else if (c == quitKey) {
            if (currentPage != null && currentPanel != null) {
                // The action depends on the page's flags: clear history, delete the focused entry,
                // cancel back to a clean state, start a background task, or start a download of
                // downloadUrl.
                if (currentPage.historyPage) {
                    clearHistory();
                    go(StringTable.getString(48));
                } else if (currentPage.entriesPage) {
                    Texts.deleteEntry(linkIndex);
                    go(StringTable.getString(18));
                } else if (currentPage.cancelable) {
                    cancelPage();
                } else if (currentPage.runnable) {
                    if (currentPanel != null) {
                        currentPanel.refresh();
                    }
                    (new Thread(new Task(this, 7))).start();
                } else if (currentPage.download) {
                    if (currentPanel != null) {
                        currentPanel.refresh();
                    }
                    new Downloader(this, downloadUrl, downloadName, true).start();
                }
            }
        } else if (c == reloadKey && currentPanel != null) {
            pendingReset = false;
            // History and entry pages are rebuilt from their special URLs; any other page is just
            // refreshed.
            if (currentPanel != null && currentPanel.page != null && currentPanel.page.historyPage) {
                go(StringTable.getString(36));
            } else if (currentPanel != null && currentPanel.page != null && currentPanel.page.entriesPage) {
                go(StringTable.getString(18));
            } else {
                currentPanel.refresh();
            }
        } else if (c == zoomKey && currentPanel != null && currentPage != null) {
            FormField field = currentPanel.fieldAt(currentPanel.focusIndex);
            if (field == null) {
                return;
            }
            String action = field.action;
            // Submits only the focused field's form, to its action URL or, when that is null, to
            // the page's base URL.
            String formData = Settings2.encodeForm(currentPage.fields, field);
            currentPanel.load(action == null ? currentPage.baseUrl : action, false, true, currentPage.baseUrl, formData);
        } else if (c == cancelKey && currentPanel != null) {
            if (Indicator.active) {
                Indicator.setActive(false);
            }
            currentPanel.cancelLoading();
            repaintBar();
            repaintContent();
        } else if (c == menuKey || c == okKey && d instanceof TextBox) {
            if (!(d instanceof TextBox) && !(d instanceof OptionList)) {
                if (d instanceof List && display != null) {
                    AppController.show(addressBox);
                } else if (currentPanel != null) {
                    if (currentPanel.page != null && currentPanel.page.fileMode) {
                        pendingPage = null;
                        Texts.activeField = -1;
                        currentPanel.page.fileMode = false;
                        // Leaving file mode returns to whichever screen opened the file browser,
                        // chosen by its mode. The browser is then dropped and the page refreshed.
                        // Mode 1 instead finishes the download with no file name.
                        if (controller.fileBrowser.mode == 1) {
                            controller.downloader.finish((String) null);
                            return;
                        }

                        if (controller.fileBrowser.mode == 7) {
                            if (controller.editor != null && controller.editor.pickerScreen != null) {
                                AppController.show(controller.editor.pickerScreen);
                            }
                            controller.fileBrowser = null;
                            currentPanel.refresh();
                            return;
                        }

                        if (controller.fileBrowser.mode == 12) {
                            if (controller.editor != null && controller.editor.actionScreen != null) {
                                AppController.show(controller.editor.actionScreen);
                            }
                            AppController.pickerActive = false;
                            controller.fileBrowser = null;
                            currentPanel.refresh();
                            return;
                        }

                        if (controller.fileBrowser.mode == 13) {
                            AppController.show(bookmarkList);
                            controller.fileBrowser = null;
                            currentPanel.refresh();
                            return;
                        }

                        if (controller.fileBrowser.mode == 9) {
                            if (controller.editor != null && controller.editor.inputScreen != null) {
                                AppController.show(controller.editor.inputScreen);
                            }
                            editedInput = null;
                            controller.fileBrowser = null;
                            currentPanel.refresh();
                            return;
                        }
                    }
                    currentPanel.refresh();
                }
            } else {
                if (Texts.toggleFullScreen) {
                    setFullScreenMode(true);
                }
                if (display != null) {
                    AppController.show(this);
                }
            }
        } else if (c == openKey && browser != null) {
            browser.exit(false);
            return;
        } else if (c == homeKey && currentPanel != null) {
            currentPanel.relayout();
        } else if (c == linksKey || c == List.SELECT_COMMAND || c == historyKey || c == settingsKey) {
            Displayable target = this;
            if (d instanceof LinkItem && currentPanel != null) {
                LinkItem linkItem = (LinkItem) d;
                if (linkItem == null || linkItem.field == null) {
                    return;
                }
                FormField field = linkItem.field;
                field.value = linkItem.getString();
                field.wrappedValue = null;
                if (field.action != null && field.action.equals("search:///")) {
                    searchLink = field;
                    FormField[] fields = {
                        searchLink
                    };
                    String query = Settings2.encodeForm(fields, null);
                    query = (new StringBuffer()).append(query).append("&source=").append(Texts.sourceId).toString();
                    currentPanel.load("search:///", false, true, null, query);
                }
                // Shows a short alert, then runs the rest of the work from a timer task 50 ms
                // later with linkItem as its payload, so the alert can appear first.
                if (Texts.showLoadingAlert) {
                    Alert alert = new Alert("Web Browser", Texts.text(23), null, AlertType.INFO);
                    alert.setTimeout(100);
                    display.setCurrent(alert, target);
                    Task newTask = new Task(this, 4);
                    newTask.payload = linkItem;
                    timer.schedule(newTask, 50L);
                    return;
                }
                currentPanel.submitField(field);
            } else if (d instanceof OptionList) {
                OptionList option = (OptionList) d;
                if (option.owner.type == 's' && option.owner.multiple) {
                    boolean[] selected = new boolean[option.size()];
                    option.getSelectedFlags(selected);
                    option.owner.setSelectedOptions(selected);
                } else if (!option.owner.multiple && option.owner.optionCount > 50 && option.getSelectedIndex() == option.size() - 1) {
                    c = historyKey;
                } else if (c != historyKey) {
                    option.owner.selectOption(option.getSelectedIndex());
                }
                option.owner.wrappedValue = null;
                if (c == historyKey) {
                    FormField owner = option.owner;
                    // Wraps around: with 3 name rows, row 2 becomes 0.
                    owner.currentRow = (owner.currentRow + 1) % owner.optionNames.length;
                    owner.showMenu(this, 0);
                    return;
                }
                if (currentPanel != null && option != null) {
                    currentPanel.submitField(option.owner);
                }
            } else if (d instanceof List) {

                List urlList = (List) d;
                if (urlList == null) {
                    return;
                }
                int idx = urlList.getSelectedIndex();
                if (idx != -1 && addressBox != null) {
                    addressBox.setString(urlList.getString(idx));
                }

                // A picked history URL goes back into the address box instead of loading at once.
                target = addressBox;
            } else if (d instanceof TextBox) {

                TextBox textBox = (TextBox) d;
                if (textBox == null) {
                    return;
                }

                String entered = textBox.getString();
                if (!entered.equals("www.") && entered.length() >= 4) {
                    addToHistory(entered);
                    if (linkField != null) {
                        linkField.value = entered;
                        linkField.wrappedValue = null;
                    }
                    go((new StringBuffer()).append("0/").append(entered).toString());
                }
                if (Texts.showLoadingAlert) {
                    Alert alert = new Alert("Web Browser", Texts.text(23), null, AlertType.INFO);
                    alert.setTimeout(50);
                    display.setCurrent(alert, target);
                    return;
                }
            } else if (currentPanel != null && currentPage != null && currentPage.dialog) {
                currentPanel.refresh();
            }
            if (Texts.toggleFullScreen) {
                setFullScreenMode(true);
            }
            if (display != null) {
                AppController.show(target);
            }
        } else if (c == okKey) {
            if (currentPage != null && currentPanel != null && currentPage.fileMode) {
                go(StringTable.getString(83));
                return;
            }
            Settings2.editing = false;
            Settings2.editIndex = -1;
            if (currentPage != null && currentPanel != null && currentPage.dialog && !dialogVisible) {
                // Closing one particular dialog page resets debugStep and drops the downloader,
                // unless downloader mode is on.
                if (currentPanel.page != null && currentPanel.page.getUrl().equals((new StringBuffer()).append(StringTable.getString(60)).append("2").toString()) && !AppController.downloaderMode) {
                    debugStep = 0;
                    controller.downloader = null;
                }
                currentPanel.refresh();
            } else if (dialogVisible) {
                clearDialogs();
            } else {
                if (Texts.toggleFullScreen) {
                    setFullScreenMode(true);
                }
                if (display != null) {
                    AppController.show(this);
                }
            }
        } else if (c == nextKey) {
            showUrlHistory();
        } else if (c == fullscreenKey) {
            if (addressBox != null && display != null && display.getCurrent() == addressBox) {
                addressBox.setString("www.");
            } else if (currentPanel != null) {
                AppController.sentBytes = 0;
                AppController.receivedBytes = 0;
                Texts.sentBytes = 0;
                Texts.receivedBytes = 0;
                releaseMemory();
                System.gc();
                currentPanel.load(StringTable.getString(70), false, false, null, null);
            }
        } else if (c == exitKey && currentPanel != null) {
            currentPanel.load(StringTable.getString(24), false, false, null, null);
        }
        updateSoftKeys();
    }

    /**
     * Remembers the page and the text box, then opens controller view 9 to edit it.
     */
    private void editBookmark(PagedTextBox ptb) {
        if (currentPanel != null) {
            pendingPage = currentPanel.page;
        }
        editedInput = ptb;
        controller.open(9);
    }

    /**
     * Removes every command that addCommands may have added, so the two can be called in sequence
     * without duplicates.
     */
    private static void clearCommands(PagedTextBox ptb) {
        ptb.removeCommand(linksKey);
        ptb.removeCommand(okKey);
        ptb.removeCommand(cmdBeginSelect);
        ptb.removeCommand(cmdCopy);
        ptb.removeCommand(cmdClearSelect);
        ptb.removeCommand(cmdClearClipboard);
        ptb.removeCommand(cmdPaste);
        ptb.removeCommand(nextKey);
        ptb.removeCommand(fullscreenKey);
    }

    /**
     * Adds commands to a text box by state. With selection enabled, a non-empty clipboard gives
     * paste and clear-clipboard, otherwise an active selection gives copy and clear-selection,
     * otherwise begin-selection. The new-bookmark box gets only Save and Back. Other boxes get
     * links (unless returning to the canvas or picking), bookmarks and OK. The address box also
     * gets the clear key, plus the history key when history is non-empty.
     */
    public final void addCommands(PagedTextBox ptb) {
        if (AppController.selectionEnabled) {
            if (LinkItem.hasSelection() || !LinkItem.clipboardText().equals("")) {
                if (!LinkItem.clipboardText().equals("")) {
                    ptb.addCommand(cmdPaste);
                    ptb.addCommand(cmdClearClipboard);
                } else if (LinkItem.hasSelection() && LinkItem.clipboardText().equals("")) {
                    ptb.addCommand(cmdCopy);
                    ptb.addCommand(cmdClearSelect);
                }
            } else {
                ptb.addCommand(cmdBeginSelect);
            }
        }
        if (ptb == newBookmarkBox) {
            ptb.addCommand(cmdSave);
            ptb.addCommand(cmdBack);
            return;
        }
        if (!AppController.returnToCanvas && !AppController.pickerActive) {
            ptb.addCommand(linksKey);
        }
        if (AppController.bookmarksEnabled) {
            ptb.addCommand(cmdBookmarks);
        }
        ptb.addCommand(okKey);
        if (ptb != addressBox) {
            return;
        }
        ptb.addCommand(fullscreenKey);
        if (history == null || history.size() <= 0)
            return;
        ptb.addCommand(nextKey);
    }

    /**
     * Appends url to history and saves it. An existing copy is removed first, so a repeated URL
     * moves to the newest end, and the list never passes 31 entries.
     */
    private void addToHistory(String url) {
        if (history == null)
            history = new Vector();
        // The oldest entry is dropped before adding once the size exceeds 30.
        if (history.size() > 30)
            history.removeElement(history.firstElement());
        if (history.contains(url))
            history.removeElement(url);
        history.addElement(url);
        Texts.saveUrlHistory(history);
    }

    public final void openAddressBar() {
        if (Texts.toggleFullScreen)
            setFullScreenMode(false);
        if (Texts.recreateAddressBox)
            addressBox = createAddressField();
        else {
            addressBox.removeCommand(linksKey);
            addressBox.removeCommand(okKey);
            addressBox.removeCommand(nextKey);
            addressBox.removeCommand(openKey);
            addressBox.removeCommand(fullscreenKey);
        }
        clearCommands(addressBox);
        addCommands(addressBox);
        addScreenCommand(addressBox);
        addressBox.setCommandListener(this);
        addressBox.setString("www.");
        AppController.show(addressBox);
    }

    /**
     * Shows the typed-URL history as an implicit list, newest first; choosing an entry
     * returns it to the address box through the List branch of commandAction.
     */
    private void showUrlHistory() {
        if (Texts.toggleFullScreen)
            setFullScreenMode(false);
        List urlList = new List(Texts.text(6), Choice.IMPLICIT);
        if (history != null) {
            for (int i = history.size() - 1; i >= 0; i--)
                urlList.append((String) history.elementAt(i), null);
            urlList.setSelectCommand(linksKey);
            urlList.addCommand(menuKey);
            addScreenCommand(urlList);
            urlList.setCommandListener(this);
            AppController.show(urlList);
        }
    }

    /**
     * Adds openKey, which makes the browser exit, to a screen only when Texts.exitCommandEnabled
     * is set.
     */
    public static void addScreenCommand(Screen screen) {
        if (screen != null && Texts.exitCommandEnabled)
            screen.addCommand(openKey);
    }

    /**
     * Recomputes leftKey and rightKey. An open dialog gets select and nothing on touch devices, or
     * accept and OK on key devices. Otherwise a dialog page supplies its own keys, a load in
     * progress gives cancel on the right, and a page with a menu gets the menu key. The default is
     * select or the page's confirm key with an empty right key.
     */
    public final void updateSoftKeys() {
        boolean loading = false;
        boolean dialogPage = false;
        Texts panel = currentPanel;
        Settings2 page = null;
        if (panel != null) {
            page = panel.page;
            loading = panel.isLoading();
            if (page != null)
                dialogPage = page.dialog;
        }
        leftKey = dialogPage && !loading && page != null && page.leftKey == confirmKey ? confirmKey : selectKey;
        rightKey = emptyKey;
        if (dialogVisible) {
            if (hasPointerEvents()) {
                leftKey = selectKey;
                rightKey = emptyKey;
            } else {
                rightKey = okKey;
                leftKey = acceptKey;
            }
        } else if (panel != null) {
            if (dialogPage && !loading && page != null) {
                leftKey = page.leftKey;
                rightKey = page.rightKey;
            } else if (loading) {
                rightKey = cancelKey;
                leftKey = emptyKey;
            } else if (!loading && panel != null && panel.hasMenu() && !dialogPage) {
                rightKey = menuKey;
            }
        }
    }

    /**
     * Opens or just prepares the menu popup (200x80 at x = 2, ending 2 pixels above the footer:
     * with height 320 and footer 21, y = 217). The panel is loaded once and later reshown with
     * focus on its first anchor. paint calls this with false to prepare it, and only visible =
     * true makes it the dialogPanel.
     */
    private void openMenu(boolean visible) {
        dialogVisible = visible;
        if (menuPanel == null || menuPanel.page == null || menuPanel.page.anchors == null) {
            menuPanel = new Texts(this, 200, 80, 2, getScreenHeight() - 80 - 2 - footerHeight, 8, 8);
            menuPanel.load(StringTable.getString(39), false, false, null, null);
        } else {
            menuPanel.show(menuPanel.page);
            menuPanel.focus(menuPanel.page.anchors[0]);
            repaint();
        }
        if (visible) {
            dialogPanel = menuPanel;
        }
    }

    private void showStatus(String url) {
        // Second-level popups share this placement: x = (dialog x + width) / 2 - 20, so a dialog
        // at x 2 of width 200 gives 81, and y 14 pixels above the menu's top.
        statusPanel = new Texts(this, 200, 55, (dialogPanel.x + dialogPanel.width) / 2 - 20, getScreenHeight() - 80 - 2 - footerHeight - 14, 8, 8);
        statusPanel.load(url, false, false, null, null);
    }

    private void showAlertPanel(String url) {
        alertPanel = new Texts(this, 200, 55, (dialogPanel.x + dialogPanel.width) / 2 - 20, getScreenHeight() - 80 - 2 - footerHeight - 14, 8, 8);
        alertPanel.load(url, false, false, null, null);
    }

    private void showHintPanel(String url) {
        // Hint, prompt and tip popups sit further right at dialog width - 30 (170 for a 200-wide
        // dialog) and higher, at three footer heights above the menu's lower offset.
        hintPanel = new Texts(this, 200, 55, dialogPanel.width - 30, getScreenHeight() - 80 - 2 - 3 * footerHeight, 8, 8);
        hintPanel.load(url, false, false, null, null);
    }

    private void showInfoPanel(String url) {
        promptPanel = new Texts(this, 200, 55, dialogPanel.width - 30, getScreenHeight() - 80 - 2 - 3 * footerHeight, 8, 8);
        promptPanel.load(url, false, false, null, null);
    }

    private void showMessage(String url) {
        messagePanel = new Texts(this, 200, 55, (dialogPanel.x + dialogPanel.width) / 2 - 20, getScreenHeight() - 80 - 2 - footerHeight - 14, 8, 8);
        messagePanel.load(url, false, false, null, null);
    }

    private void showTip(String url) {
        tipPanel = new Texts(this, 200, 55, dialogPanel.width - 30, getScreenHeight() - 80 - 2 - 3 * footerHeight, 8, 8);
        tipPanel.load(url, false, false, null, null);
    }

    /**
     * Replaces dialogPanel with a new help popup in the menu's position; menuPanel stays cached
     * for later.
     */
    private void openHelp(boolean visible) {
        dialogVisible = visible;
        dialogPanel = new Texts(this, 200, 80, 2, getScreenHeight() - 80 - 2 - footerHeight, 8, 8);
        dialogPanel.load(StringTable.getString(19), false, false, null, null);
    }

    private void showAddressPanel(String url) {
        addressPanel = new Texts(this, 200, 55, (dialogPanel.x + dialogPanel.width) / 2 - 20, getScreenHeight() - 80 - 2 - footerHeight - 14, 8, 8);
        addressPanel.load(url, false, false, null, null);
    }

    private void openPrefs(boolean visible) {
        dialogVisible = visible;
        dialogPanel = new Texts(this, 200, 80, 2, getScreenHeight() - 80 - 2 - footerHeight, 8, 8);
        dialogPanel.load(StringTable.getString(84), false, false, null, null);
    }

    private void showSearchPanel(String url) {
        searchPanel = new Texts(this, 200, 55, (dialogPanel.x + dialogPanel.width) / 2 - 20, getScreenHeight() - 80 - 2 - footerHeight - 14, 8, 8);
        searchPanel.load(url, false, false, null, null);
    }

    private void showHelpPanel(String url) {
        helpPanel = new Texts(this, 200, 55, (dialogPanel.x + dialogPanel.width) / 2 - 20, getScreenHeight() - 80 - 2 - footerHeight - 14, 8, 8);
        helpPanel.load(url, false, false, null, null);
    }

    /**
     * Closes everything and forgets the cached menu and dialog, so the next paint rebuilds the
     * menu at the new size; sizeChanged relies on this.
     */
    private void clearPanels() {
        if (dialogVisible) {
            clearDialogs();
            hideDialogs();
        }
        dialogPanel = null;
        menuPanel = null;
        statusPanel = alertPanel = promptPanel = hintPanel = messagePanel = tipPanel = addressPanel = searchPanel = helpPanel = null;
    }

    /**
     * Closes the base dialog and every popup, marks the page for redraw, and recomputes the soft
     * keys.
     */
    private void clearDialogs() {
        dialogVisible = false;
        statusPanel = null;
        alertPanel = null;
        promptPanel = hintPanel = null;
        messagePanel = tipPanel = null;
        addressPanel = searchPanel = helpPanel = null;
        if (currentPanel != null) {
            currentPanel.dirty = true;
        }
        updateSoftKeys();
        repaint();
    }

    /**
     * Removes every popup but leaves dialogVisible and dialogPanel as they are, so the base dialog
     * stays open.
     */
    private void hideDialogs() {
        statusPanel = null;
        alertPanel = null;
        hintPanel = promptPanel = null;
        messagePanel = addressPanel = null;
        searchPanel = helpPanel = null;
        tipPanel = null;
        currentPanel.dirty = true;
        repaint();
    }

    /**
     * Removes only the hint, prompt and tip popups, the level drawn over the others.
     */
    private void hidePanels() {
        hintPanel = promptPanel = null;
        tipPanel = null;
        currentPanel.dirty = true;
        repaint();
    }

    public final void closeLoading() {
        loadingPanel = null;
        currentPanel.dirty = true;
        repaint();
    }

    /**
     * Stores the title and URL, shows the loading overlay (40 pixels narrower and 80 shorter than
     * the screen) and, unless kind is "ecma", schedules task kind 1 after 2.5 s.
     */
    public final void showLoadingPage(String kind, String title, String url) {
        pageTitle = title;
        pageUrl = url;
        loadingPanel = new Texts(this, getScreenWidth() - 40, getScreenHeight() - 80, 0, 0, 8, 8);
        loadingPanel.load(StringTable.getString(4), false, false, null, null);
        Task task = new Task(this, 1);
        if (!kind.equals("ecma"))
            timer.schedule(task, 2500L);
    }

    /**
     * Converts a raw key code to the code the handlers use. Device types 2 and 3 remap some raw
     * codes first, and the two side keys on type 3 also flip altMode. Everything else goes through
     * getKeyAction and is then remapped for rotation; at 90 degrees up becomes left, and at 180
     * degrees the two soft keys also swap.
     */
    private int translateKey(int keyCode) {
        if (Texts.deviceType == 2) {
            if (keyCode == -13) {
                return 2;
            }
            if (keyCode == -14) {
                return 5;
            }
        }
        if (Texts.deviceType == 3) {
            if (keyCode == -13) {
                altMode = !altMode;
                return 11;
            }
            if (keyCode == -14) {
                altMode = !altMode;
                return 12;
            }
            if (keyCode == -23) {
                return 8;
            }
            if (keyCode == -36) {
                return 2;
            }
            if (keyCode == -37) {
                return 5;
            }
        }
        int action = getKeyAction(keyCode);
        // remap directions for the rotated screen
        if (rotation == 90) {
            action = action == 1 ? 2 : action == 6 ? 5 : action == 2 ? 6 : action == 5 ? 1 : action;
        } else if (rotation == 180) {
            action = action == 1 ? 6 : action == 6 ? 1 : action == 2 ? 5 : action == 5 ? 2 : action == -6 ? -7 : action == -7 ? -6 : action;
        } else if (rotation == 270) {
            action = action == 1 ? 5 : action == 6 ? 2 : action == 2 ? 1 : action == 5 ? 6 : action;
        }
        return action;
    }

    /**
     * Classifies a key: soft keys return -6 and -7, and the MIDP game actions UP 1, LEFT 2, RIGHT
     * 5, DOWN 6 and FIRE 8 are used for the directions and select. It checks the platform key name
     * first, then lists of raw codes. Digits act as directions unless multiTap, then digits, '*'
     * and '#' pass through. Last come the game action and finally the raw code.
     */
    public final int getKeyAction(int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction and getKeyName throw IllegalArgumentException for codes the platform
            // does not know; those are ignored and the lists below decide.
            gameAction = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        String keyName = null;
        try {
            keyName = this.getKeyName(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (keyName != null) {
            keyName = keyName.toLowerCase();
            if (keyName.equals("soft1") || keyName.equals("soft 1") || keyName.equals("soft_1") || keyName.equals("softkey 1") || keyName.startsWith("left soft")) {
                return -6;
            }
            if (keyName.equals("soft2") || keyName.equals("soft 2") || keyName.equals("soft_2") || keyName.equals("softkey 4") || keyName.startsWith("right soft")) {
                return -7;
            }
            if (keyName.equals("clear") || keyName.equals("back")) {
                return -7;
            }
            if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send") || keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start")) {
                return 8;
            }
            if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow")) {
                return 1;
            }
            if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow")) {
                return 6;
            }
            if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow") || keyName.equals("sideup")) {
                return 2;
            }
            if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow") || keyName.equals("sidedown")) {
                return 5;
            }
            if (keyName.equals("q") || keyName.equals("w")) {
                return -6;
            }
            if (keyName.equals("o") || keyName.equals("p")) {
                return -7;
            }
            if (keyName.equals("escape")) {
                return 8;
            }
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 105 || keyCode == -202 || keyCode == 112 || keyCode == 57345) {
            return -6;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 106 || keyCode == -203 || keyCode == 113 || keyCode == 57346) {
            return -7;
        }
        if (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14 || keyCode == -26 || keyCode == -200 || keyCode == 10 || keyCode == 13) {
            return 8;
        }
        // These raw codes are treated like the right soft key.
        if (keyCode == -8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
            return -7;
        }
        // Without multiTap, '2' is up, '4' left, '5' select, '6' right and '8' down.
        if (!multiTap) {
            switch (keyCode) {
            case 50:
                return 1;

            case 52:
                return 2;

            case 53:
                return 8;

            case 54:
                return 5;

            case 56:
                return 6;

            default:
                break;
            }
        }
        switch (keyCode) {
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 42:
        case 35:
            return keyCode;
        }
        if (gameAction != 0) {
            return gameAction;
        }
        return keyCode;
    }

    /**
     * Clears the visited links, back stack and page cache, empties the typed-URL history, and
     * deletes both history stores.
     */
    private void clearHistory() {
        if (currentPanel != null) {
            if (currentPanel.visitedLinks != null)
                currentPanel.visitedLinks.removeAllElements();
            if (currentPanel.backStack != null)
                currentPanel.backStack.removeAllElements();
            currentPanel.historyIndex = -1;
            currentPanel.historyTop = -1;
            clearPageCache();
        }
        if (history != null)
            history.removeAllElements();
        Texts.deleteStore("eurls");
        Texts.deleteStore("h");
        Texts.historyCleared = true;
    }

    /**
     * Routes one key. Digits and '#' are first mapped through mapKeyCode; any other key clears
     * multiTap. '#' with multiTap off turns multiTap on and is consumed. The loading overlay, soft
     * keys, dialog navigation and the popups in priority order then get their chance, and the page
     * panel gets what is left, followed by syncInputText.
     */
    public final void handleKey(int key, int duration) {
        if (key >= 48 && key <= 57 || key == 35 || !multiTap)
            key = mapKeyCode(key, multiTap);
        else
            multiTap = false;
        if (!Texts.hashSwitchDisabled && key == 35 && !multiTap) {
            multiTap = true;
            return;
        }
        if (loadingPanel != null) {
            closeLoading();
            return;
        }
        if (key == -6 && leftKey != null) {
            commandAction(leftKey, this);
            return;
        } else {
            if (key == -7 && rightKey != null) {
                // When the raw key was -8 on device type 3, the right soft key acts only if the
                // left key is the exit or confirm key, and returns without acting otherwise.
                if (softKeySwapped) {
                    if (leftKey == exitKey) {
                        commandAction(leftKey, this);
                        return;
                    }
                    if (leftKey == confirmKey) {
                        go(StringTable.getString(11));
                        return;
                    }
                } else
                    commandAction(rightKey, this);
                return;
            }
            if (dialogVisible) {
                try {
                    // Right ('6' or right action) on a dialog item whose href opens a popup that
                    // is not yet open becomes select, opening that popup.
                    if ((key == 5 || key == 54)
                            && (statusPanel == null && dialogPanel.page.hrefAt(dialogPanel.focusIndex).equals(StringTable.getString(103))
                                    || alertPanel == null && dialogPanel.page.hrefAt(dialogPanel.focusIndex).equals(StringTable.getString(57))
                                    || alertPanel != null && hintPanel == null && alertPanel.page.hrefAt(alertPanel.focusIndex).equals(StringTable.getString(56))
                                    || alertPanel != null && promptPanel == null && alertPanel.page.hrefAt(alertPanel.focusIndex).equals(StringTable.getString(104))
                                    || messagePanel == null && dialogPanel.page.hrefAt(dialogPanel.focusIndex).equals(StringTable.getString(51))
                                    || messagePanel != null && tipPanel == null && messagePanel.page.hrefAt(messagePanel.focusIndex).equals(StringTable.getString(59))
                                    || addressPanel == null && dialogPanel.page.hrefAt(dialogPanel.focusIndex).equals(StringTable.getString(17))
                                    || searchPanel == null && dialogPanel.page.hrefAt(dialogPanel.focusIndex).equals(StringTable.getString(85))
                                    || helpPanel == null && dialogPanel.page.hrefAt(dialogPanel.focusIndex).equals(StringTable.getString(86))))
                        key = 8;
                    else if (key == 2 || key == 52) {
                        if (tipPanel != null || hintPanel != null || promptPanel != null) {
                            hidePanels();
                            return;
                        }
                        if (statusPanel != null || alertPanel != null || messagePanel != null || searchPanel != null || helpPanel != null || addressPanel != null) {
                            hideDialogs();
                            return;
                        }
                        clearDialogs();
                        return;
                    }
                } catch (Exception exception) {
                }
            }
        }
        if (searchPanel != null) {
            searchPanel.keyEvent(key, duration);
            return;
        }
        if (helpPanel != null) {
            helpPanel.keyEvent(key, duration);
            return;
        }
        if (addressPanel != null) {
            addressPanel.keyEvent(key, duration);
            return;
        }
        if (tipPanel != null) {
            tipPanel.keyEvent(key, duration);
            return;
        }
        if (messagePanel != null) {
            messagePanel.keyEvent(key, duration);
            return;
        }
        if (hintPanel != null) {
            hintPanel.keyEvent(key, duration);
            return;
        }
        if (promptPanel != null) {
            promptPanel.keyEvent(key, duration);
            return;
        }
        if (alertPanel != null) {
            alertPanel.keyEvent(key, duration);
            return;
        }
        if (statusPanel != null) {
            statusPanel.keyEvent(key, duration);
            return;
        }
        if (dialogVisible && dialogPanel != null) {
            dialogPanel.keyEvent(key, duration);
            return;
        }
        if (currentPanel != null) {
            currentPanel.keyEvent(key, duration);
            syncInputText();
        }
    }

    /**
     * Copies the focused input's name and value into AppController. Blank names become "", and any
     * exception or null leaves "" in each slot. The saved pair is not touched when the page's
     * keepsInput is set.
     */
    public final void syncInputText() {
        if (currentPanel != null && currentPanel.page != null) {
            try {
                String[] strings = currentPanel.page.inputAt(currentPanel.focusIndex);
                strings[0] = Texts.isBlank(strings[0]) ? "" : strings[0];
                AppController.inputValue = strings[0];
                if (!currentPanel.page.keepsInput) {
                    AppController.savedName = strings[0];
                    AppController.savedValue = strings[1];
                }
            } catch (Exception exception) {
                AppController.inputValue = "";
                if (!currentPanel.page.keepsInput) {
                    AppController.savedName = "";
                    AppController.savedValue = "";
                }
            }
            if (AppController.inputValue == null) {
                AppController.inputValue = "";
            }
            if (AppController.savedName == null) {
                AppController.savedName = "";
            }
            if (AppController.savedValue == null) {
                AppController.savedValue = "";
            }
        }
    }

    /**
     * Maps only '0'..'9' (48..57) and sets multiTap; other codes pass through unchanged.
     */
    public final int mapKeyCode(int keyCode, boolean useDefault) {
        if (keyCode > 47 && keyCode < 58) {
            int[] map = useDefault ? digitMap : altDigitMap;
            keyCode = map[keyCode - 48];
            multiTap = true;
        }
        return keyCode;
    }

    public static String keyLabel(int index) {
        if (index < 0 || index >= keyLabelIds.length) {
            return null;
        }
        return Texts.text(keyLabelIds[index]);
    }

    private boolean isRepeatKey(int key) {
        for (int i = keyRepeatCodes.length - 1; i >= 0; i--) {
            if (key == keyRepeatCodes[i])
                return true;
        }
        return false;
    }

    /**
     * Records the held key and its press time. Unless the platform repeats keys itself, it
     * schedules repeat task kind 2 once, every 50 ms after Texts.repeatDelay.
     */
    private void startKeyRepeat(int key) {
        keyPending = true;
        keyDownTime = System.currentTimeMillis();
        heldKey = key;
        keyHeld = true;
        if (keyRepeatTask != null)
            return;
        if (!Texts.nativeKeyRepeat) {
            keyRepeatTask = new Task(this, 2);
            if (timer != null)
                timer.schedule(keyRepeatTask, Texts.repeatDelay, 50L);
        }
    }

    public final void clearKeyHeld() {
        keyHeld = false;
    }

    public void keyPressed(int keyCode) {
        // Key events go to MultiME; the key logic itself is in __keyPressed, __keyReleased and
        // __keyRepeated.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    // holding '#' for more than a second toggles the hidden-UI screen
    private boolean handleLongPress(int keyCode) {
        // Only a '#' whose press time was recorded and held over 1000 ms counts; -1 marks a hold
        // already handled.
        if (lastPressTime != -1L && keyCode == 35) {
            if (System.currentTimeMillis() - lastPressTime > 1000L) {
                lastPressTime = -1L;
                hiddenUi = !hiddenUi;
                if (hiddenUi) {
                    Indicator.hide();
                }

                multiTap = false;
                // Marks the page dirty and repaints so the screen switches between the splash view
                // and the normal view.
                showNotify();
                return true;
            }
        }
        return false;
    }

    /**
     * Shifts the translated key into keyHistory and compares the whole window with secretCode. On
     * a full match it flips both debug flags and vibrates for 500 ms.
     */
    private void checkSecretCode(int key) {
        for (int i = 1; i < keyHistory.length; i++)
            keyHistory[i - 1] = keyHistory[i];
        keyHistory[keyHistory.length - 1] = key;
        for (int i = 0; i < keyHistory.length; i++) {
            if (keyHistory[i] != secretCode[i])
                break;
            if (i == keyHistory.length - 1) {
                Texts.debugMode = !Texts.debugMode;
                Texts.debugOverlay = !Texts.debugOverlay;
                display.vibrate(500);
            }
        }
    }

    /**
     * Hit-tests a press in logical coordinates, checking the overlay, the popups, the dialog, the
     * soft keys and then the page, and records the region in pressTarget for the drag and release
     * handlers. A soft-key press only sets its highlight; the action fires on release. Pressing
     * the alert or the dialog also closes the popups above it.
     */
    public final void pointerPressed(int x, int y) {
        int scrX = this.toScreenX(x, y);
        int scrY = this.toScreenY(x, y);
        boolean pressedLeft = false;
        boolean pressedRight = false;
        leftKey.pressed = false;
        rightKey.pressed = false;
        if (loadingPanel != null) {
            pressTarget = 6;
            closeLoading();
        } else if (searchPanel != null && searchPanel.contains(scrX, scrY)) {
            pressTarget = 20;
            searchPanel.pointerDown(scrX, scrY);
        } else if (helpPanel != null && helpPanel.contains(scrX, scrY)) {
            pressTarget = 19;
            helpPanel.pointerDown(scrX, scrY);
        } else if (hintPanel != null && hintPanel.contains(scrX, scrY)) {
            pressTarget = 18;
            hintPanel.pointerDown(scrX, scrY);
        } else if (tipPanel != null && tipPanel.contains(scrX, scrY)) {
            pressTarget = 15;
            tipPanel.pointerDown(scrX, scrY);
        } else if (promptPanel != null && promptPanel.contains(scrX, scrY)) {
            pressTarget = 14;
            promptPanel.pointerDown(scrX, scrY);
        } else if (addressPanel != null && addressPanel.contains(scrX, scrY)) {
            pressTarget = 13;
            addressPanel.pointerDown(scrX, scrY);
        } else if (messagePanel != null && messagePanel.contains(scrX, scrY)) {
            pressTarget = 3;
            messagePanel.pointerDown(scrX, scrY);
        } else if (alertPanel != null && alertPanel.contains(scrX, scrY)) {
            hidePanels();
            pressTarget = 17;
            alertPanel.pointerDown(scrX, scrY);
        } else if (statusPanel != null && statusPanel.contains(scrX, scrY)) {
            pressTarget = 7;
            statusPanel.pointerDown(scrX, scrY);
        } else if (dialogVisible && dialogPanel.contains(scrX, scrY)) {
            hidePanels();
            hideDialogs();
            pressTarget = 2;
            dialogPanel.pointerDown(scrX, scrY);
        } else {
            pressedLeft = leftKey.contains(scrX, scrY);
            pressedRight = rightKey.contains(scrX, scrY);
            if (pressedLeft) {
                pressTarget = 4;
                leftKey.pressed = true;
            } else if (pressedRight) {
                pressTarget = 5;
                rightKey.pressed = true;
            } else if (currentPanel != null) {
                pressTarget = 1;
                currentPanel.pointerDown(scrX, scrY);
            } else {
                pressTarget = 0;
            }
        }
        syncInputText();
        if (!Texts.deferRepaint) {
            repaint();
        }
    }

    /**
     * Finishes a press. The loading-overlay press does nothing more. A release outside every
     * popup, the dialog and both soft keys while a dialog is open closes everything. A popup or
     * the dialog gets pointerUp only when the press started in that same region. A soft key fires
     * through handleKey(-6 or -7) only if the press began on that key and ended on it.
     */
    public final void pointerReleased(int x, int y) {
        boolean pressedLeft, pressedRight, hit;
        int scrX = this.toScreenX(x, y);
        int scrY = this.toScreenY(x, y);

        boolean touchInPopup = (searchPanel != null && searchPanel.contains(scrX, scrY)) || (helpPanel != null && helpPanel.contains(scrX, scrY)) || (hintPanel != null && hintPanel.contains(scrX, scrY)) || (tipPanel != null && tipPanel.contains(scrX, scrY)) || (promptPanel != null && promptPanel.contains(scrX, scrY)) || (addressPanel != null && addressPanel.contains(scrX, scrY)) || (promptPanel != null && promptPanel.contains(scrX, scrY)) || (messagePanel != null && messagePanel.contains(scrX, scrY)) || (alertPanel != null && alertPanel.contains(scrX, scrY)) || (statusPanel != null && statusPanel.contains(scrX, scrY));

        hit = (!touchInPopup) && dialogVisible && dialogPanel.contains(scrX, scrY);

        pressedLeft = leftKey.contains(scrX, scrY);
        pressedRight = rightKey.contains(scrX, scrY);

        if (pressTarget == 6) {
            // the press only closed the loading panel
        } else if (dialogVisible && !touchInPopup && !hit && !pressedLeft && !pressedRight) {
            clearDialogs();
            hideDialogs();
            hidePanels();
        } else if (touchInPopup && pressTarget == 20) {
            searchPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 19) {
            helpPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 18) {
            hintPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 15) {
            tipPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 14) {
            promptPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 13) {
            addressPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 3) {
            messagePanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 17) {
            alertPanel.pointerUp(scrX, scrY);
        } else if (touchInPopup && pressTarget == 7) {
            statusPanel.pointerUp(scrX, scrY);
        } else if (hit) {
            if (pressTarget == 2) {
                dialogPanel.pointerUp(scrX, scrY);
            }
        } else if (pressedLeft) {
            if (pressTarget == 4) {
                this.handleKey(-6, 0);
            }
        } else if (pressedRight) {
            if (pressTarget == 5) {
                this.handleKey(-7, 0);
            }
        } else if (pressTarget == 1 && currentPanel != null) {
            currentPanel.pointerUp(scrX, scrY);
        }

        // Always clears the highlights and pressTarget, so a release never carries over to the
        // next press.
        leftKey.pressed = false;
        rightKey.pressed = false;
        pressTarget = 0;
        if (!Texts.deferRepaint) {
            repaint();
        }
    }

    /**
     * Forwards the move only to the region the press started in. While a soft key was pressed, its
     * highlight follows whether the pointer is still over it, and the footer is repainted to show
     * that.
     */
    public final void pointerDragged(int x, int y) {
        int scrX = this.toScreenX(x, y);
        int scrY = this.toScreenY(x, y);
        if (searchPanel != null && pressTarget == 20) {
            searchPanel.pointerMove(scrX, scrY);
        } else if (helpPanel != null && pressTarget == 19) {
            helpPanel.pointerMove(scrX, scrY);
        } else if (hintPanel != null && pressTarget == 18) {
            hintPanel.pointerMove(scrX, scrY);
        } else if (tipPanel != null && pressTarget == 15) {
            tipPanel.pointerMove(scrX, scrY);
        } else if (promptPanel != null && pressTarget == 14) {
            promptPanel.pointerMove(scrX, scrY);
        } else if (addressPanel != null && pressTarget == 13) {
            addressPanel.pointerMove(scrX, scrY);
        } else if (messagePanel != null && pressTarget == 3) {
            messagePanel.pointerMove(scrX, scrY);
        } else if (alertPanel != null && pressTarget == 17) {
            alertPanel.pointerMove(scrX, scrY);
        } else if (statusPanel != null && pressTarget == 7) {
            statusPanel.pointerMove(scrX, scrY);
        } else if (dialogVisible) {
            if (pressTarget == 2) {
                dialogPanel.pointerMove(scrX, scrY);
            }
        } else if (currentPanel != null && pressTarget == 1) {
            currentPanel.pointerMove(scrX, scrY);
        }

        if (pressTarget == 4) {
            leftKey.pressed = leftKey.contains(scrX, scrY);
        }
        if (pressTarget == 5) {
            rightKey.pressed = rightKey.contains(scrX, scrY);
        }
        repaintBar();
    }

    public final void startRefreshTimer() {
        // Starts task kind 0 immediately and repeats it every 200 ms; a second call while running
        // does nothing.
        if (pollTask == null) {
            pollTask = new Task(this, 0);
            timer.schedule(pollTask, 0L, 200L);
        }
    }

    public final void stopRefreshTimer() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    /**
     * Cuts the shadow pieces from /sh.png: three 4x4 tiles at x 0, 4 and 8, and a 1x4 column at x
     * 12. shadowRight is that column turned by TRANS_ROT270, making a 4x1 row drawn once
     * per row down the right edge.
     */
    private void loadShadows() {
        if (!Texts.shadowsEnabled) {
            return;
        }
        Image image = Texts.loadImage("/sh.png");
        if (image == null) {
            return;
        }
        shadowTopRight = Image.createImage(image, 0, 0, 4, 4, 0);
        shadowBottomLeft = Image.createImage(image, 4, 0, 4, 4, 0);
        shadowBottomCorner = Image.createImage(image, 8, 0, 4, 4, 0);
        shadowBottomRight = Image.createImage(image, 12, 0, 1, 4, 0);
        shadowRight = Image.createImage(image, 12, 0, 1, 4, Sprite.TRANS_ROT270);
    }

    /**
     * Draws a popup's border, gradient fill and inner edge lines. With shadows enabled it adds the
     * corner, a right shadow one row at a time and, when drawShadow is set, a bottom shadow one
     * column at a time. Then the panel paints its content.
     */
    private void drawPanelFrame(Graphics graphics, Texts panel, boolean drawShadow) {
        if (graphics == null || panel == null)
            return;
        graphics.setColor(skinColors[3]);
        graphics.drawRect(panel.x - 1, panel.y - 3, panel.width + 1, panel.height + 4);
        Texts.fillGradient(graphics, panel.x + 2, panel.y - 1, panel.width - 4, panel.height + 2, skinColors[4], skinColors[5]);
        graphics.setColor(skinColors[6]);
        graphics.drawLine(panel.x, panel.y - 1, panel.x, panel.y + panel.height);
        graphics.drawLine(panel.x + panel.width - 1, panel.y - 1, panel.x + panel.width - 1, panel.y + panel.height);
        graphics.drawLine(panel.x, panel.y + panel.height, panel.x + panel.width - 1, panel.y + panel.height);
        graphics.drawLine(panel.x, panel.y - 2, panel.x + panel.width - 1, panel.y - 2);
        graphics.setColor(skinColors[5]);
        graphics.drawLine(panel.x + 1, panel.y - 1, panel.x + 1, panel.y + panel.height);
        graphics.drawLine(panel.x + panel.width - 2, panel.y - 1, panel.x + panel.width - 2, panel.y + panel.height);
        if (Texts.shadowsEnabled) {
            int shadowX = panel.x + panel.width + 1;
            if (shadowTopRight != null)
                graphics.drawImage(shadowTopRight, shadowX, panel.y - 3, 0);
            int shadowTop = panel.y + 1;
            int shadowBottom = shadowTop + panel.height + 1;
            if (shadowRight != null) {
                for (int row = shadowTop; row < shadowBottom; row++)
                    graphics.drawImage(shadowRight, shadowX, row, 0);
            }
            if (drawShadow && shadowBottomCorner != null && shadowBottomRight != null && shadowBottomLeft != null) {
                graphics.drawImage(shadowBottomCorner, shadowX, shadowBottom, 0);
                for (int col = panel.x + 4; col < shadowX; col++)
                    graphics.drawImage(shadowBottomRight, col, shadowBottom, 0);
                graphics.drawImage(shadowBottomLeft, panel.x, shadowBottom, 0);
            }
        }
        panel.paint(graphics);
    }

    /**
     * Draws the splash: a gradient over the clip, the centred logo and a status text with one dot
     * per completed start-up step. In hidden-UI mode it instead shows the traffic total with its
     * sent and received parts and two centred text lines above the footer.
     */
    private void drawSplash(Graphics graphics, Graphics screenGraphics) {
        graphics.setColor(skinColors[31]);
        Texts.fillGradient(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() + 1, skinColors[31], skinColors[32]);
        String logoPath = "/om100.png";
        int midX = getScreenWidth() / 2;
        if (splashImage == null) {
            splashImage = Texts.loadImage(logoPath);
        }
        if (splashImage != null) {
            graphics.drawImage(splashImage, midX, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(skinColors[33]);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, AppController.smallScreen ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        graphics.setFont(font);
        String status = Texts.text(56);
        int statusWidth = Texts.textWidth(font, status, true);
        int statusX = midX - statusWidth / 2;
        if (!hiddenUi) {
            for (int i = 0; i < splashStep; i++) {
                status = status + ".";
            }
            short baselineY = Texts.fontHeight(font, true);
            graphics.drawString(status, statusX, getScreenHeight() - 20 + baselineY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            long sentBytes = AppController.sentBytes + Texts.sentBytes;
            long receivedBytes = AppController.receivedBytes + Texts.receivedBytes;
            // The first figure is the sum of the other two, so it reads as total(sent/received).
            long totalBytes = sentBytes + receivedBytes;
            int x = 2;
            if (Texts.deviceType == 0) {
                if (getScreenHeight() == 208)
                    x = 17;
                else if (getScreenHeight() == 320)
                    x = 22;
            }
            graphics.setColor(~skinColors[31]);
            String trafficInfo = Texts.formatSize((int)totalBytes) + "(" + Texts.formatSize((int)sentBytes) + "/" + Texts.formatSize((int)receivedBytes) + ")";
            Texts.drawText(graphics, smallFont, trafficInfo, x, 0, 20, skinColors[31], false);
            short smallFontHeight = Texts.fontHeight(smallFont, false);
            String line1 = Texts.text(314);
            int line1X = midX - Texts.textWidth(smallFont, line1, false) / 2;
            Texts.drawText(graphics, smallFont, line1, line1X, getScreenHeight() - footerHeight - 2 * smallFontHeight, 20, skinColors[32], false);
            String line2 = Texts.text(315);
            int line2X = midX - Texts.textWidth(smallFont, line2, false) / 2;
            Texts.drawText(graphics, smallFont, line2, line2X, getScreenHeight() - (footerHeight + smallFontHeight), 20, skinColors[32], false);
        }
        if (rotation != 0) {
            sprite.paint(screenGraphics);
        }
    }

    /**
     * Dims the screen by tiling an 8-row strip of one ARGB colour: rgb white with alpha 150 gives
     * 0x96FFFFFF. Nothing is drawn when shadows are off.
     */
    private void fillBackground(Graphics graphics, int rgb, int alpha) {
        if (Texts.shadowsEnabled) {
            int[] pixels = new int[getScreenWidth() * 8];
            int alphaColor = rgb | alpha << 24;
            for (int i = 0, count = pixels.length; i < count; i++)
                pixels[i] = alphaColor;

            Image image = Image.createRGBImage(pixels, getScreenWidth(), 8, true);
            for (int height = getScreenHeight(), top = 0; top < height; top += 8)
                graphics.drawImage(image, 0, top, 0);
        }
    }

    /**
     * The footer shows when it is switched on, a dialog is open, a page is loading, or the current
     * page is a dialog page.
     */
    private boolean footerNeeded() {
        return footerShown || dialogVisible || currentPanel.isLoading() || currentPanel.page != null && currentPanel.page.dialog;
    }

    /**
     * Draws a frame into the rotation buffer or straight onto the screen. Drawing order: header
     * and footer (only where the clip reaches them), the page panel sized between them, the
     * shadows, the loading overlay, the dialog, one first-level popup, one second-level popup, the
     * one-shot memory readout and the downloader. Before start-up finishes, or in hidden-UI mode,
     * it draws the splash instead. Any Throwable ends the frame early, and lastPaintTime is still
     * updated.
     */
    public final void paint(Graphics graphics) {
        if (fullScreenForced) {
            setFullScreenMode(true);
        }

        if (!initialized) {
            initialized = true;
            resetLayout();
        }

        Graphics g = (rotation != 0 && buffer != null) ? buffer.getGraphics() : graphics;
        painting = true;

        try {
            if (ready && !hiddenUi) {
                splashImage = null;

                // Prepares the menu on the first normal frame and after clearPanels, so the menu
                // key opens it without loading delay.
                if (menuPanel == null) {
                    openMenu(false);
                    loadShadows();
                }

                if (currentPanel != null) {
                    currentPanel.y = 0;
                    if (headerShown) {
                        currentPanel.y = barHeight;
                        if (g.getClipY() < barHeight) {
                            currentPanel.fullView = false;
                            drawHeader(g);
                        }
                    }

                    // The panel fills the screen between the bars: 320 - 17 - 21 = 282 with both
                    // bars shown.
                    int panelHeight = getScreenHeight() - currentPanel.y;
                    if (footerNeeded()) {
                        currentPanel.fullView = false;
                        panelHeight -= footerHeight;
                        if (g.getClipY() + g.getClipHeight() > getScreenHeight() - footerHeight) {
                            drawFooter(g);
                        }
                    }

                    currentPanel.setHeight(panelHeight);
                    currentPanel.paint(g);
                }

                if (headerShown && g.getClipY() < barHeight + 4 && Texts.shadowsEnabled) {
                    // Built once per layout from four fixed ARGB rows; resetLayout nulls it so it
                    // is rebuilt at a new width.
                    if (topShadow == null) {
                        int width = getScreenWidth();
                        int[] shadowPixels = new int[width * 4];
                        for (int i = 0; i < width; i++) {
                            shadowPixels[i] = -1291845632;
                            shadowPixels[i + width] = 1929379840;
                            shadowPixels[i + 2 * width] = 855638016;
                            shadowPixels[i + 3 * width] = 436207616;
                        }
                        topShadow = Image.createRGBImage(shadowPixels, getScreenWidth(), 4, true);
                    }
                    g.drawImage(topShadow, 0, barHeight, Graphics.TOP | Graphics.LEFT);
                }

                if (footerNeeded() && g.getClipY() + g.getClipHeight() > getScreenHeight() - footerHeight - 1 && Texts.shadowsEnabled) {
                    if (bottomShadow == null) {
                        int width = getScreenWidth();
                        int[] shadowPixels = new int[width];
                        for (int i = 0; i < width; i++) {
                            shadowPixels[i] = 1929379840;
                        }
                        bottomShadow = Image.createRGBImage(shadowPixels, getScreenWidth(), 1, true);
                    }
                    g.drawImage(bottomShadow, 0, getScreenHeight() - footerHeight - 1, Graphics.TOP | Graphics.LEFT);
                }

                if (loadingPanel != null) {
                    fillBackground(g, 16777215, 150);
                    drawPanelFrame(g, loadingPanel, true);
                }

                if (dialogVisible) {
                    drawPanelFrame(g, dialogPanel, true);
                }

                if (statusPanel != null) {
                    drawPanelFrame(g, statusPanel, true);
                } else if (alertPanel != null) {
                    drawPanelFrame(g, alertPanel, true);
                } else if (messagePanel != null) {
                    drawPanelFrame(g, messagePanel, true);
                } else if (addressPanel != null) {
                    drawPanelFrame(g, addressPanel, true);
                } else if (searchPanel != null) {
                    drawPanelFrame(g, searchPanel, true);
                } else if (helpPanel != null) {
                    drawPanelFrame(g, helpPanel, true);
                }

                if (promptPanel != null) {
                    drawPanelFrame(g, promptPanel, true);
                } else if (hintPanel != null) {
                    drawPanelFrame(g, hintPanel, true);
                } else if (tipPanel != null) {
                    drawPanelFrame(g, tipPanel, true);
                }

                if (showMemory) {
                    // One-shot: another repaint request must set showMemory again to show a new
                    // reading.
                    showMemory = false;
                    String freeText = "" + Runtime.getRuntime().freeMemory();
                    Font memFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setColor(16777215);
                    memTextWidth = Math.max((memFont.stringWidth(freeText) + 1), memTextWidth);
                    g.fillRect(0, 0, memTextWidth, memFont.getHeight());
                    g.setColor(0);
                    g.setFont(memFont);
                    g.drawString(freeText, 0, 0, 0);
                }

                if (shouldDrawDownloader()) {
                    controller.downloader.paint(g);
                }
            } else {
                drawSplash(g, graphics);

                if (hiddenUi && currentPanel != null && g.getClipY() + g.getClipHeight() > getScreenHeight() - footerHeight && Texts.showClock) {
                    int footerTop = getScreenHeight() - footerHeight;
                    int width = getScreenWidth();
                    int leftWidth = leftKey.width;
                    int rightWidth = rightKey.width;
                    int clockWidth = Texts.textWidth(titleFont, titleText, true);
                    if (leftWidth + clockWidth / 2 + 1 < width / 2 && rightWidth + clockWidth / 2 + 1 < width / 2) {
                        g.setColor(skinColors[33]);
                        Texts.drawText(g, titleFont, titleText, width / 2, footerTop + 2, 17, 0, true);
                    }
                }
            }

            if (rotation != 0 && sprite != null) {
                // Shows the rotated buffer on the real screen after everything was drawn into it.
                sprite.paint(graphics);
            }

            // The first completed frame with full screen forced re-applies the layout at the final
            // size and paints again.
            if (fullScreenForced) {
                fullScreenForced = false;
                resetLayout();
                repaint();
            }


        } catch (Throwable e) {
            return;
        } finally {
            lastPaintTime = System.currentTimeMillis();
            painting = false;
        }
    }

    /**
     * True only when debugStep is 2 and either downloader mode is off or the downloader asks to
     * show progress.
     */
    public static boolean shouldDrawDownloader() {
        if (debugStep != 2) {
            return false;
        }
        if ((!AppController.downloaderMode) || (AppController.downloaderMode && FileDownloader.showProgress)) {
            return true;
        }

        return false;
    }

    /**
     * Runs when the canvas is shown. The page is redrawn fully, and with Texts.toggleFullScreen
     * the next paint also repeats resetLayout, since the screen size may have changed.
     */
    public final void showNotify() {
        if (currentPanel != null) {
            currentPanel.dirty = true;
        }
        if (Texts.toggleFullScreen) {
            initialized = false;
        }
        repaint();
    }

    /**
     * Closes all popups, because their positions depend on the size. The page is relaid out only
     * when the width changed; with wasResized set and a page that doesn't need reflow, the flag is
     * consumed and the page is only redrawn.
     */
    public final void sizeChanged(int w, int h) {
        if (ready) {
            currentPanel.width = w;
        }
        clearPanels();
        if (lastWidth != w && currentPanel != null) {
            lastWidth = w;
            if (!wasResized || currentPanel.page != null && Texts.needsReflow(currentPanel.page.getUrl())) {
                currentPanel.relayout();
            } else {
                wasResized = false;
                currentPanel.dirty = true;
            }
        }
        repaint();
    }

    /**
     * Frees memory according to the event code: 0 evicts the oldest cached page, 1 drops the
     * current page's resources and the whole cache, 2 drops the current page and the cache, and 3
     * clears the cache only when Texts.cacheDirty is set. Codes 0 to 2 also drop the entry list.
     * Every call ends with a garbage collection.
     */
    public final void onSystemEvent(int event) {
        switch (event) {
            case 0: {
                if (currentPanel != null) {
                    evictOldestPage();
                    Texts.entryList = null;
                }
                break;
            }
            case 1: {
                if (currentPanel != null) {
                    if (currentPanel.page != null && currentPanel.page.resources != null) {
                        currentPanel.page.resources = null;
                    }
                    clearPageCache();
                    Texts.entryList = null;
                }
                break;
            }
            case 2: {
                if (currentPanel != null) {
                    currentPanel.page = null;
                    clearPageCache();
                    Texts.entryList = null;
                }
                break;
            }
            case 3: {
                if (Texts.cacheDirty) {
                    Texts.cacheDirty = false;
                    clearPageCache();
                }
                break;
            }
        }
        System.gc();
    }

    /**
     * Adds a page that has content and is cacheable at the newest end. An existing page with the
     * same key is removed first, so it moves to the end; otherwise the oldest page is evicted when
     * the cache is full (5 of 5 with cacheSize 5). Any exception clears the whole cache and
     * returns false.
     */
    public final boolean cachePage(Settings2 page) {
        if (page == null || page.content == null || !page.cacheable) {
            return false;
        }
        try {
            Settings2 cached = findPage(page.getKey(false), page.getBase());
            if (cached != null) {
                pages.removeElement(cached);
            } else {
                int size = pages.size();
                if (size >= AppController.cacheSize) {
                    evictOldestPage();
                }
            }
            pages.addElement(page);
            return true;
        } catch (Exception e) {
            clearPageCache();
            return false;
        }
    }

    /**
     * Empties the page cache, forgets pendingPage, clears PathUtil and releases the controller's
     * views; releaseMemory needs the controller, so this relies on start-up step 6 having run.
     */
    public final void clearPageCache() {
        pendingPage = null;
        if (pages != null) {
            pages.removeAllElements();
        }
        PathUtil.clear();
        releaseMemory();
        System.gc();
    }

    /**
     * Disposes and removes the oldest page and returns whether one was removed; releaseMemory runs
     * even when the cache is empty.
     */
    public final boolean evictOldestPage() {
        boolean removed = false;
        if (pages != null && !pages.isEmpty()) {
            Settings2 page = (Settings2) pages.firstElement();
            page.dispose();
            removed = pages.removeElement(page);
        }
        releaseMemory();
        return removed;
    }

    /**
     * Returns the first page whose key equals url. Only when url is empty or null does it fall
     * back to the first page whose base equals basePage. Null arguments count as "", so
     * findPage(null, b) matches by base only.
     */
    public final Settings2 findPage(String url, String basePage) {
        if (url == null) {
            url = "";
        }
        if (basePage == null) {
            basePage = "";
        }
        Settings2 match = null;
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            Settings2 page = (Settings2) pages.elementAt(i);
            String key = page.getKey(false);
            String base = page.getBase();
            if (url.equals(key)) {
                return page;
            }
            if (basePage.equals(base) && match == null && url.length() == 0) {
                match = page;
            }
        }
        return match;
    }

    /**
     * Drops the rotation buffer, sprite and cached shadow strips, recreates the buffer and sprite
     * when rotated, resets the page panel's geometry (content width = width - 6) and then runs
     * sizeChanged for the logical size.
     */
    public final void resetLayout() {
        buffer = null;
        sprite = null;
        topShadow = bottomShadow = null;
        if (rotation != 0) {
            buffer = Image.createImage(wideBuffer ? 2 * getScreenWidth() : getScreenWidth(), getScreenHeight());
            sprite = new Sprite(buffer);
            setSpriteTransform(rotation);
        }

        if (currentPanel != null) {
            currentPanel.width = getScreenWidth();
            currentPanel.setHeight(getScreenHeight());
            currentPanel.x = 0;
            currentPanel.y = barHeight;
            currentPanel.paddingX = 4;
            currentPanel.paddingY = 4;
            currentPanel.contentWidth = currentPanel.width - 6;
        }
        sizeChanged(getScreenWidth(), getScreenHeight());
    }

    /**
     * Logical width: the physical height at 90 and 270 degrees, so a 240x320 canvas reads as 320
     * wide.
     */
    public final int getScreenWidth() {
        switch (rotation) {
            case 90:
            case 270:
                return getHeight();

            case 180:
            case 0:
            default:
                return getWidth();
        }
    }

    public final int getScreenHeight() {
        switch (rotation) {
            case 90:
            case 270:
                return getWidth();

            case 180:
            case 0:
            default:
                return getHeight();
        }
    }

    /**
     * Converts a physical pointer x to logical. At 90 degrees, on a canvas 240 wide, a touch at
     * (50, 100) gives logical x 100 here and y 190 from toScreenY.
     */
    private int toScreenX(int x, int y) {
        switch (rotation) {
            case 90:
                x = y;
                break;
            case 270:
                x = getHeight() - y;
                break;
            case 180:
                x = getWidth() - x;
                break;
        }
        return x;
    }

    private int toScreenY(int x, int y) {
        switch (rotation) {
            case 90:
                y = getWidth() - x;
                break;
            case 270:
                y = x;
                break;
            case 180:
                y = getHeight() - y;
                break;
        }
        return y;
    }

    /**
     * Places the sprite's reference pixel at the physical corner where the logical top-left should
     * land and applies the matching transform.
     */
    private void setSpriteTransform(int angle) {
        switch (angle) {
            case 270:
                sprite.setRefPixelPosition(0, getHeight() - 1);
                sprite.setTransform(Sprite.TRANS_ROT270);
                break;
            case 180:
                sprite.setRefPixelPosition(getWidth() - 1, getHeight() - 1);
                sprite.setTransform(Sprite.TRANS_ROT180);
                break;
            case 90:
                sprite.setRefPixelPosition(getWidth() - 1, 0);
                sprite.setTransform(Sprite.TRANS_ROT90);
                break;
        }
    }

    /**
     * Converts a logical rectangle to physical before asking for a repaint. At 90 degrees on a
     * canvas 240 wide, the logical footer (0, 219, 320, 21) becomes (0, 0, 21, 320), a strip on
     * the left edge.
     */
    private void repaintRegion(int x, int y, int w, int h) {
        int outX = x;
        int outY = y;
        int outW = w;
        int outH = h;
        switch (rotation) {
            case 90:
                outX = getWidth() - (y + h);
                outY = x;
                outW = h;
                outH = w;
                break;
            case 180:
                outX = getWidth() - (x + w);
                outY = getHeight() - (y + h);
                outW = w;
                outH = h;
                break;
            case 270:
                outX = y;
                outY = getHeight() - (x + w);
                outW = h;
                outH = w;
                break;
        }
        repaint(outX, outY, outW, outH);
    }

    /**
     * Opens a fixed page only when both the saved input name and value are non-empty.
     */
    private void tryOpenLinks() {
        if (!AppController.savedName.equals("") && !AppController.savedValue.equals("")) {
            go(StringTable.getString(14));
        }
    }

    /**
     * With pendingReset, it puts back pendingPage and trims the back stack to a null placeholder
     * plus the current entry (both indices 1). It then reloads the page at its saved scroll
     * position, or just repaints when the page has no URL. Without it, history and cache are wiped
     * and the default page loads.
     */
    private void cancelPage() {
        if (pendingReset) {
            if (pendingPage != null) {
                currentPanel.page = pendingPage;
            }
            clearPageCache();
            Object topEntry = currentPanel.backStack.elementAt(currentPanel.historyIndex);
            currentPanel.backStack.removeAllElements();
            currentPanel.backStack.addElement(null);
            currentPanel.backStack.addElement(topEntry);
            currentPanel.historyIndex = 1;
            currentPanel.historyTop = 1;
            pendingReset = false;
            currentPanel.restored = true;
            String url = currentPanel.page.getUrl();
            if (url != null) {
                currentPanel.keepPosition = true;
                currentPanel.scrollMode = Texts.defaultScrollMode;
                currentPanel.restoreX = currentPanel.savedPosition(1, 1);
                currentPanel.restoreY = currentPanel.savedPosition(0, 1);
                currentPanel.load(url, false, false, null, null);
            } else {
                repaint();
            }
        } else {
            clearPageCache();
            currentPanel.backStack.removeAllElements();
            currentPanel.historyIndex = -1;
            currentPanel.historyTop = -1;
            go(StringTable.getString(48));
        }
        releaseMemory();
    }

    /**
     * True when the downloader is kept, debugStep is 2, or the current page's URL starts with one
     * particular StringTable prefix; releaseMemory keeps the downloader in those cases.
     */
    private boolean keepsDownloader() {
        Settings2 page = currentPanel == null ? null : currentPanel.page;
        if (!AppController.keepDownloader && debugStep != 2 && (page == null || !page.getUrl().startsWith(StringTable.getString(60)))) {
            return false;
        }
        return true;
    }

    /**
     * Drops controller views that can be rebuilt. The downloader goes unless keepsDownloader holds,
     * the list view always goes, and the options view, editor, clipboard and file browser go only
     * when AppController.releaseViews allows it, no picker is active and no file-mode page needs
     * them. It also cancels the page panel's timer task. It dereferences the controller without a
     * check.
     */
    public final void releaseMemory() {
        if (!keepsDownloader()) {
            controller.downloader = null;
        }
        controller.listView = null;
        if (!keepsDownloader() && AppController.releaseViews && !AppController.pickerActive && (currentPanel == null || currentPanel.page != null && !currentPanel.page.fileMode) && !Texts.keepViews) {
            controller.optionsView = null;
        }
        if (AppController.releaseViews && !AppController.pickerActive) {
            controller.editor = null;
            Settings2.clipboard = null;
            if (controller.fileBrowser != null && (currentPanel == null || currentPanel.page != null && !currentPanel.page.fileMode) && !Texts.keepViews) {
                controller.fileBrowser.listener = null;
                controller.fileBrowser = null;
            }
        }
        if (currentPanel != null && currentPanel.timerTask != null) {
            currentPanel.timerTask.cancel();
            currentPanel.timerTask = null;
        }
    }

    /**
     * Builds and shows a fresh bookmark picker for field, loading bookmarks on first use. It does
     * nothing when they still can't be loaded or field is null. The commands are recreated on
     * every call; cmdEdit is the shared static created by initCommands.
     */
    public final void openBookmarkList(PagedTextBox field) {
        if (AppController.bookmarks == null) {
            Texts.loadBookmarks();
        }
        if (AppController.bookmarks == null) {
            return;
        }
        if (field == null) {
            return;
        }
        cmdBack = new Command(Texts.text(151), leftStyle, 2);
        cmdAdd = new Command(Texts.text(372), menuStyle, 1);
        cmdRemove = new Command(Texts.text(182), menuStyle, 2);
        cmdSave = new Command(Texts.text(149), altNavStyle, 1);
        cmdOptions = new Command(Texts.text(278), menuStyle, 7);
        editedInput = field;
        bookmarkList = new List(Texts.text(371), Choice.IMPLICIT);
        for (int i = 0; i < AppController.bookmarks.size(); i++) {
            bookmarkList.append((String) AppController.bookmarks.elementAt(i), null);
        }
        bookmarkList.addCommand(cmdBack);
        bookmarkList.addCommand(cmdAdd);
        bookmarkList.addCommand(cmdRemove);
        bookmarkList.addCommand(cmdEdit);
        bookmarkList.addCommand(cmdOptions);
        bookmarkList.setCommandListener(this);
        AppController.show(bookmarkList);
    }

    /**
     * Inserts the chosen bookmark into the edited text box and returns to it.
     */
    private void selectBookmark(String value) {
        if (editedInput != null) {
            editedInput.insert(value);
            bookmarkList = null;
            AppController.show(editedInput);
        }
    }

    /**
     * Removes the selected bookmark when the index is valid, marks the list changed, and rebuilds
     * the picker either way.
     */
    private void removeBookmark(int selectedIndex) {
        if (selectedIndex != -1 && selectedIndex < AppController.bookmarks.size()) {
            AppController.bookmarks.removeElementAt(selectedIndex);
            AppController.bookmarksChanged = true;
        }
        openBookmarkList(editedInput);
    }

    /**
     * Opens an empty box for a new bookmark. addCommands recognises it by identity and gives it
     * only Save and Back after any selection commands.
     */
    private void addBookmark() {
        newBookmarkBox = new PagedTextBox(Texts.text(372), "", AppController.maxTextSize, AppController.maxInputSize, TextField.ANY);
        addCommands(newBookmarkBox);
        newBookmarkBox.setCommandListener(this);
        AppController.show(newBookmarkBox);
    }

    /**
     * Appends url and marks the list for saving. Nothing happens when bookmarks are not loaded or
     * url is null, and duplicates are not checked.
     */
    private static void saveBookmark(String url) {
        if (AppController.bookmarks == null || url == null) {
            return;
        }
        AppController.bookmarks.addElement(url);
        AppController.bookmarksChanged = true;
    }

    /**
     * Repeats the static initializer's assignments, restoring the defaults after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("er");
        rotation = 0;
        repaintRequested = false;
        digitMap = (new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        });
        altDigitMap = (new int[] {
            10, 11, -1, 12, -1, -1, -1, 13, -1, 15
        });
        keyLabelIds = (new int[] {
            5, 47, 7, 67, 54, 17, 53, 8, 9, 38,
            276, 139, 140, 141, 142, 279, 282, 308, 365, 368,
            133, 134, 136, 373
        });
        secretCode = (new int[] {
            52, 52, 52, 54, 54, 54, 56, 50
        });
        showTitleUrl = true;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Texts.fontSize);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Texts.fontSize);
        confirmingClear = false;
        softKeySwapped = false;
        splashStep = 0;
        pressTarget = 0;
        debugStep = 0;
    }

    /**
     * Press handling. Keys are ignored until start-up finishes, and in hidden-UI mode only '#'
     * gets through, where it just records the press time for the long-press check. Otherwise the
     * key is translated and held-repeat state is reset. With Texts.actOnRelease, non-repeating
     * keys are deferred to release. The secret-code window is updated before handleKey, and
     * direction keys start repeating.
     */
    public void __keyPressed(int keyCode) {
        if (ready) {
            if (!hiddenUi || keyCode == 35) {
                if (keyCode == 35) {
                    lastPressTime = System.currentTimeMillis();
                    if (hiddenUi) {
                        multiTap = false;
                        return;
                    }
                }
                Indicator.show();
                // Recomputed on every press, so it applies only to the key just pressed.
                softKeySwapped = keyCode == -8 && Texts.deviceType == 3;
                keyCode = translateKey(keyCode);
                clearKeyHeld();
                if (Texts.actOnRelease && !isRepeatKey(keyCode)) {
                    altMode = false;
                    return;
                }
                checkSecretCode(keyCode);
                handleKey(keyCode, 0);
                lastKeyTime = System.currentTimeMillis();
                if (isRepeatKey(keyCode)) {
                    startKeyRepeat(keyCode);
                }
            }
        }
    }

    /**
     * Repeat events. '#' is checked for a long press first. Only with native repeat on are repeat
     * keys passed to handleKey, with the milliseconds held as the duration. This path classifies
     * keys with getKeyAction, so the device-specific and rotation remapping of translateKey is not
     * applied.
     */
    public void __keyRepeated(int keyCode) {
        if (ready) {
            if (!hiddenUi || keyCode == 35) {
                if (!handleLongPress(keyCode)) {
                    if (Texts.nativeKeyRepeat) {
                        keyCode = getKeyAction(keyCode);
                        altMode = false;
                        if (isRepeatKey(keyCode)) {
                            handleKey(keyCode, (int) (System.currentTimeMillis() - keyDownTime));
                        }
                    }
                }
            }
        }
    }

    /**
     * Release handling. A long '#' may toggle hidden-UI mode. With Texts.actOnRelease,
     * non-repeating keys are handled here instead of on press. Otherwise the release only ends the
     * held state of the matching key.
     */
    public void __keyReleased(int keyCode) {
        if (ready) {
            if (!hiddenUi || keyCode == 35) {
                if (hiddenUi) {
                    Indicator.hide();
                }
                if (!handleLongPress(keyCode)) {
                    keyCode = translateKey(keyCode);
                    if (Texts.actOnRelease && !isRepeatKey(keyCode)) {
                        checkSecretCode(keyCode);
                        handleKey(keyCode, 0);
                    } else {
                        altMode = false;
                        if (keyCode == heldKey) {
                            clearKeyHeld();
                        }
                    }
                    lastKeyTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Resets every static field to its zero or null value, so the static initializer (or
     * staticClinitSuperClone) must run again before a new instance is built.
     */
    public static void staticSuperCleaningRoutine() {
        rotation = 0;
        wasResized = false;
        wideBuffer = false;
        initialized = false;
        repaintRequested = false;
        keyLocked = false;
        pasteKey = null;
        copyKey = null;
        cmdBeginSelect = null;
        cmdClearSelect = null;
        cmdCopy = null;
        cmdPaste = null;
        cmdClearClipboard = null;
        cmdNextPage = null;
        cmdPrevPage = null;
        cmdInfo = null;
        cmdEdit = null;
        cmdOptions = null;
        cmdUseText = null;
        cmdBookmarks = null;
        digitMap = null;
        altDigitMap = null;
        keyLabelIds = null;
        editKey = null;
        clipKey = null;
        saveKey = null;
        loadKey = null;
        goKey = null;
        footerShown = false;
        headerShown = false;
        showTitleUrl = false;
        headerOffset = 0;
        selectKey = null;
        acceptKey = null;
        confirmKey = null;
        okKey = null;
        cancelKey = null;
        homeKey = null;
        nextKey = null;
        openKey = null;
        menuKey = null;
        quitKey = null;
        reloadKey = null;
        zoomKey = null;
        linksKey = null;
        searchKey = null;
        historyKey = null;
        settingsKey = null;
        fullscreenKey = null;
        exitKey = null;
        emptyKey = null;
        titleFont = null;
        smallFont = null;
        headerColors = null;
        skinColors = null;
        confirmingClear = false;
        softKeySwapped = false;
        splashStep = 0;
        barDisplayStep = 0;
        pressTarget = 0;
        debugStep = 0;
    }

}
