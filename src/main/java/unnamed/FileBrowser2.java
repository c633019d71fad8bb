/*
 * A file browser for a Java ME app. It lists storage roots and folders through app.storage,
 * filters files by a numeric mode, and runs file operations on one background worker thread: copy,
 * move, delete, rename, new folder, and saving or loading text, key, palette, image and line-list
 * files. A command from a name box or confirm alert arrives in commandAction, which either goes
 * straight on or asks before overwriting, then starts a task code that run dispatches on.
 * Navigation state is shared through AppController statics: currentDir and pathStack, where an
 * empty stack means the root list. A non-null worker marks the browser busy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class FileBrowser2 implements CommandListener, Runnable {

    /**
     * Icon images as bytes, filled from Texts.decode in the constructor; iconFor returns one of
     * them for each entry name.
     */
    private byte[] folderIcon;
    private byte[] fileIcon;
    private byte[] textIcon;
    private byte[] gzipIcon;
    private byte[] pictureIcon;
    private byte[] omsIcon;
    private byte[] keyIcon;
    private byte[] driveIcon;
    private byte[] upIcon;
    private byte[] colIcon;

    /**
     * Chooses which files refreshList shows and what openItem and openSelected do with them. Modes
     * 5/6 use ".oms", 7/8 ".key", 10/11 ".col" and 13/14 ".spt". Modes 1, 2, 9 and 12 list every
     * file, and 3 and 4 list ".png" and ".htm".
     */
    public int mode = 2;

    private TextBox textBox;
    private String sourcePath;
    private String targetName;
    /**
     * The operation waiting for a name or a confirmation, as one of the ACTION_ values.
     * commandAction dispatches on it and sets it back to ACTION_NONE when the operation starts or
     * is cancelled.
     */
    public int pendingAction;

    /**
     * These values are also passed to startTask as task codes. ACTION_SAVE_COL (31),
     * ACTION_SAVE_IMAGE (32) and ACTION_SAVE_SPT (33) equal TASK_SAVE_PALETTE, TASK_SAVE_FILE and
     * TASK_SAVE_SPT, so confirming those saves runs the palette, raw-file and line-list writers.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_COPY = 4;
    private static final byte ACTION_MOVE = 5;
    private static final byte ACTION_DELETE = 6;
    private static final byte ACTION_NEW_FOLDER = 7;
    private static final byte ACTION_RENAME = 8;
    private static final byte ACTION_SAVE_OMS = 22;
    private static final byte ACTION_SAVE_KEY = 24;
    private static final byte ACTION_SAVE_TEXT = 26;
    private static final byte ACTION_SAVE_COL = 31;
    private static final byte ACTION_SAVE_IMAGE = 32;
    private static final byte ACTION_SAVE_SPT = 33;

    private Command okCommand = new Command(Texts.get(149), Command.OK, 1);
    private Command backCommand = new Command(Texts.get(155), Command.BACK, 0);
    private Command confirmCommand = new Command(Texts.get(152), Command.OK, 1);
    private Command cancelCommand = new Command(Texts.get(153), Command.CANCEL, 0);
    public String selectedName = "";

    /**
     * Non-null while a task runs. startTask only starts a task while this is null, and run clears
     * it when it finishes.
     */
    public Thread worker;
    /**
     * The code run switches on. It is 0 when no task is running.
     */
    private int task = 0;
    public AppController app;

    /**
     * Task codes that run handles alongside the ACTION_ values. Codes 9, 23 and 25 are used as
     * plain literals.
     */
    private static final byte TASK_REFRESH_LIST = 20;
    private static final byte TASK_LIST_ROOTS = 21;
    private static final byte TASK_VIEW_IMAGE = 29;
    private static final byte TASK_LOAD_PALETTE = 30;
    private static final byte TASK_SAVE_PALETTE = 31;
    private static final byte TASK_SAVE_FILE = 32;
    private static final byte TASK_SAVE_SPT = 33;
    private static final byte TASK_LOAD_SPT = 34;

    /**
     * Bytes waiting to be written by the save-text or save-file task. For save-text, fileSize
     * gives how many leading bytes are valid. When a text file is opened, fileSize also takes the
     * file's size. -1 means no size is set, and the save-text step in commandAction requires a
     * value other than -1.
     */
    public byte[] pendingData;
    public InputStream inputStream;
    public int fileSize = -1;

    /**
     * Key-file text: taken from the editor's box before the save-key task, or read from the file
     * by task 25.
     */
    private String textContent;
    private String newFolderName;
    private boolean editable;
    /**
     * Set by rename when the selected name contains '/', which marks a folder, so the new name
     * also gets a trailing '/'.
     */
    private boolean trailingSlash = false;
    /**
     * Tells the delete task to refresh the listing too. The confirm path sets it before deleting a
     * file that is about to be overwritten, and the task clears it.
     */
    private boolean refreshAfterDelete = false;
    /**
     * The entries on screen. Inside a folder the first entry is "..", then folders, then files; at
     * the root it holds whatever listRoots returned.
     */
    public String[] listing;
    /**
     * Non-empty when a save or rename target already exists. It holds storage.lastError() from
     * that check, and the confirm path selects it to delete before writing.
     */
    private String existingPath = "";
    /**
     * The path the confirm path selects before starting the task. For a save it is the new file;
     * for a rename it is the old path of the selected item.
     */
    private String targetPath = "";

    static {
        // Reports the class load to MultiME under "fl"; staticClinitSuperClone makes the same
        // call.
        MultiME.classLoaded("fl");
    }

    /**
     * Loads every icon, calls app.initBrowser, and starts with no pending action.
     */
    public FileBrowser2(AppController controller) {
        this.app = controller;
        this.upIcon = Texts.decode("/bkmup", 315);
        this.fileIcon = Texts.decode("/file.png", 175);
        this.textIcon = Texts.decode("/txt.png", 213);
        this.gzipIcon = Texts.decode("/gz.png", 275);
        this.pictureIcon = Texts.decode("/pic.png", 241);
        this.omsIcon = Texts.decode("/oms.png", 206);
        this.keyIcon = Texts.decode("/key.png", 363);
        this.driveIcon = Texts.decode("/drive.png", 204);
        this.folderIcon = Texts.decode("/bkmfld", 226);
        this.colIcon = Texts.decode("/col.png", 264);
        this.app.initBrowser();
        this.pendingAction = ACTION_NONE;
    }

    /**
     * True only for a plain file name: not empty, not "..", and without '/' or '\\'. Folder names
     * from storage end in '/', so they fail this test, and refreshList and openItem use that to
     * tell folders from files. For example "a.txt" gives true and "maps/" gives false.
     */
    public static boolean isValidName(String name) {
        if (name.equals("") || name.equals("..") || PathUtil.containsChar(name, '/') || PathUtil.containsChar(name, '\\')) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True for any name except "" and "..", so folders count as real entries.
     */
    public static boolean isRealEntry(String name) {
        if (!name.equals("") && !name.equals("..")) {
            return true;
        }
        return false;
    }

    /**
     * Drops the request without notice if a task is already running. Callers that must have their
     * task run wait for worker to become null first, as reload and the confirm path do. task is
     * set before start so that run reads the right code.
     */
    public final void startTask(int task) {
        if (worker == null) {
            worker = new Thread(this);
            this.task = task;
            worker.start();
        }
    }

    /**
     * Runs on the worker thread and does the work for whichever code startTask stored.
     */
    public final void run() {
        switch (task) {
            case ACTION_COPY:
                // The copy goes into the folder now shown, under the source's own file name.
                // sourcePath was recorded by copyItem, possibly in another folder, before the user
                // moved here.
                if (!app.storage.copyTo(sourcePath, "/" + AppController.currentDir + PathUtil.fileName(sourcePath))) {
                    AppController.ui.showAlert(Texts.get(251));
                }
                break;
            case ACTION_MOVE:
                if (!app.storage.moveTo(sourcePath, "/" + AppController.currentDir + PathUtil.fileName(sourcePath))) {
                    AppController.ui.showAlert(Texts.get(250));
                }
                break;
            case ACTION_DELETE:
                // Deletes whatever storage has selected. The confirm path selects either the file
                // to be overwritten or the chosen item before starting this.
                app.storage.delete();
                if (refreshAfterDelete) {
                    refreshAfterDelete = false;
                    refreshList();
                }
                break;
            case ACTION_NEW_FOLDER:
                // newFolderName ends in '/' because commandAction appended it. On success the new
                // folder is appended to currentDir and pushed, so the browser opens it.
                pendingAction = ACTION_NONE;
                if (app.storage.createDirectory()) {
                    AppController.currentDir += newFolderName;
                    AppController.pathStack.addElement(AppController.currentDir);
                    refreshList();
                }
                break;
            case ACTION_RENAME:
                // Storage has the old path selected, from targetPath in the confirm path.
                // targetName is a full path when copyMode is 1 and a bare name otherwise.
                app.storage.renameTo(targetName);
                refreshList();
                break;
            case 9:
                // open the selected text file, plain or gzipped
                pendingData = null;
                inputStream = null;
                app.storage.select("/" + AppController.currentDir + selectedName);
                if (selectedName.toLowerCase().endsWith(".gz")) {
                    // The size goes into both Settings.lastSize and fileSize. For ".gz" it is
                    // gzipSize, otherwise the stored size.
                    Settings.lastSize = fileSize = (int) app.storage.gzipSize();
                    inputStream = app.storage.openGzipStream();
                } else {
                    Settings.lastSize = fileSize = (int) app.storage.size();
                    try {
                        inputStream = new CountingInputStream(app.storage.openStream(), false);
                    } catch (IOException e) {
                        inputStream = null;
                    }
                }
                if (inputStream != null) {
                    // The decoder follows the Settings flags that setEncoding sets. Reading starts
                    // at Settings.offset and is capped at 20000 by each reader's len argument.
                    if (Settings.utf8) {
                        Settings.content = readUtf8(inputStream, Settings.offset, 20000).toCharArray();
                    } else if (Settings.cp1251) {
                        Settings.content = readCp1251(inputStream, Settings.offset, 20000).toCharArray();
                    } else {
                        Settings.content = readAscii(inputStream, Settings.offset, 20000).toCharArray();
                    }
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                    break;
                }
                // Reached only when no input stream could be opened.
                AppController.ui.showAlert(Texts.get(360));
                break;
            case TASK_REFRESH_LIST:
                refreshList();
                break;
            case TASK_LIST_ROOTS:
                loadEntries();
                break;
            case ACTION_SAVE_OMS:
                // Writes the PathUtil.exportData bytes to the target path, which the confirm path
                // selected.
                app.storage.writeAll(PathUtil.exportData());
                refreshList();
                break;
            case 23:
                // Selects the chosen file and passes loading to ui.display.load, then shows the ui
                // screen.
                AppController.keepOpen = false;
                app.storage.select("/" + AppController.currentDir + selectedName);
                AppController.ui.display.load("opera", false, true, null, null);
                AppController.setScreen(AppController.ui);
                break;
            case ACTION_SAVE_KEY:
                // getBytes uses the platform's default encoding.
                app.storage.writeAll(textContent.getBytes());
                refreshList();
                break;
            case 25:
                // Reads the whole key file into textContent and, if the editor's text box exists,
                // fills it and shows it.
                app.storage.select("/" + AppController.currentDir + selectedName);
                byte[] keyData = app.storage.readAll();
                textContent = new String(keyData);
                if (app.editor != null && app.editor.textBox != null) {
                    app.editor.textBox.setString(textContent);
                    AppController.setScreen(app.editor.textBox);
                }
                if (AppController.ui.display != null) {
                    AppController.ui.display.refresh();
                }
                break;
            case ACTION_SAVE_TEXT:
                // Only fileSize bytes are written, because writeBuffer sizes pendingData larger
                // than the encoded text and records the encoded length in fileSize.
                if (pendingData != null && pendingData.length > 0) {
                    app.storage.writeBytes(pendingData, 0, fileSize);
                }
                refreshList();
                break;
            case TASK_VIEW_IMAGE:
                app.storage.select("/" + AppController.currentDir + selectedName);
                // Opens the selected file as a stream and shows it in a new ImageViewer.
                InputStream pngStream = app.storage.openStream();
                ImageViewer viewer = new ImageViewer(app, null, pngStream, null, Texts.viewTitle);
                AppController.setScreen(viewer);
                viewer.repaint();
                break;
            case TASK_LOAD_PALETTE:
                // Reads the whole selected file. Palette entries are overwritten in order only as
                // far as complete triples exist.
                int rgbSize = FormCommands.palette.length;
                app.storage.select("/" + AppController.currentDir + selectedName);
                byte[] rgbData = app.storage.readAll();
                for (int i = 0; i < rgbSize && i * 3 + 2 < rgbData.length; i++) {
                    // Each entry is three bytes, red first, so 12 34 56 gives 0x123456. Entries
                    // past the end of a shorter file keep their colour.
                    FormCommands.palette[i] = ((rgbData[i * 3] & 0xFF) << 16) | ((rgbData[i * 3 + 1] & 0xFF) << 8) | (rgbData[i * 3 + 2] & 0xFF);
                }
                // Sets the palette size from the length of FormCommands.defaults, then refreshes
                // the editor and display if they exist.
                Texts.setPaletteSize(FormCommands.defaults.length);
                if (app.editor != null) {
                    app.editor.refresh();
                }
                if (AppController.ui.display != null) {
                    AppController.ui.display.refresh();
                }
                break;
            case TASK_SAVE_PALETTE:
                // Each entry becomes three bytes, red, green, blue; the byte casts keep the low 8
                // bits of each shift. For example 0x123456 is written as 12 34 56, the reverse of
                // the load task, and any bits above 24 are dropped.
                int paletteSize = FormCommands.palette.length;
                byte[] paletteBuffer = new byte[paletteSize * 3];
                for (int i = 0; i < paletteSize; i++) {
                    paletteBuffer[i * 3] = (byte) (FormCommands.palette[i] >> 16);
                    paletteBuffer[i * 3 + 1] = (byte) (FormCommands.palette[i] >> 8);
                    paletteBuffer[i * 3 + 2] = (byte) FormCommands.palette[i];
                }
                app.storage.writeAll(paletteBuffer);
                refreshList();
                break;
            case TASK_SAVE_FILE:
                // Also reached when an image save is confirmed, with pendingData loaded from
                // mapView. The buffer is released after the write.
                if (pendingData != null && pendingData.length > 0) {
                    app.storage.writeBytes(pendingData, 0, pendingData.length);
                }
                pendingData = null;
                refreshList();
                break;
            case TASK_SAVE_SPT:
                // Each saved line is encoded into a buffer of three bytes per char, and only the
                // count Texts.encode returns is written, followed by '\n'. For example the lines
                // "a" and "b" give "a\nb\n".
                int total = AppController.savedLines.size();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                for (int i = 0; i < total; i++) {
                    char[] lineChars = ((String) AppController.savedLines.elementAt(i)).toCharArray();
                    byte[] lineBytes = new byte[lineChars.length * 3];
                    stream.write(lineBytes, 0, Texts.encode(lineChars, 0, lineChars.length, lineBytes, 0, false));
                    stream.write('\n');
                }
                app.storage.writeBytes(stream.toByteArray(), 0, stream.size());
                try {
                    stream.close();
                } catch (IOException e) {
                }
                refreshList();
                break;
            case TASK_LOAD_SPT:
                app.storage.select("/" + AppController.currentDir + selectedName);
                ByteArrayInputStream sptIn = new ByteArrayInputStream(app.storage.readAll());
                // Decodes the whole file as UTF-8. readUtf8 stops at a zero byte and turns each
                // '\r' into '\n'.
                String sptStr = readUtf8(sptIn, 0, sptIn.available());
                StringBuffer currentLine = new StringBuffer();
                AppController.savedLines = new Vector();
                // Each '\n' closes one line, which is added to the new savedLines vector.
                for (int i = 0; i < sptStr.length(); i++) {
                    if (sptStr.charAt(i) != '\n') {
                        currentLine.append(sptStr.charAt(i));
                    } else {
                        AppController.savedLines.addElement(currentLine.toString());
                        currentLine.delete(0, currentLine.length());
                    }
                }
                // Marks the entries as loaded, then shows the clipboard list and refreshes the
                // display.
                AppController.entriesReady = true;
                try {
                    sptIn.close();
                } catch (IOException e) {
                }
                AppController.ui.showList(AppController.ui.clipboard);
                if (AppController.ui.display != null) {
                    AppController.ui.display.refresh();
                }
                break;
            default:
                break;
        }
        // Clearing worker marks the browser idle. reload and the confirm step spin on this, and
        // startTask accepts nothing until it happens. The root listing clears it itself, so a task
        // started since then is left alone.
        if (worker == Thread.currentThread()) {
            task = 0;
            worker = null;
        }
    }

    /**
     * Picks an extension from fixed header offsets: bytes 1–3 for ".png", bytes 6–9 for ".jpg",
     * otherwise "". The caller skips the save on "".
     */
    private static String detectImageExtension(byte[] data) {
        if (data[1] == 80 && data[2] == 78 && data[3] == 71) {
            return ".png";
        } else if (data[6] == 74 && data[7] == 70 && data[8] == 73 && data[9] == 70) {
            return ".jpg";
        } else {
            return "";
        }
    }

    /**
     * pathStack holds one full path per level opened, so an empty stack means the root list is
     * showing.
     */
    public static boolean isAtRoot() {
        return AppController.pathStack.isEmpty();
    }

    /**
     * Waits for the running task so that startTask does not drop the refresh. Inside a folder it
     * re-lists currentDir; at the root it clears currentDir and lists the roots.
     */
    public final void reload() {
        while (worker != null) {
            Thread.yield();
        }
        if (!isAtRoot()) {
            startTask(TASK_REFRESH_LIST);
        } else {
            AppController.currentDir = "";
            startTask(TASK_LIST_ROOTS);
        }
    }

    /**
     * Runs as TASK_LIST_ROOTS. On a null result it returns with listing null and shows no status,
     * and the end of run then clears the worker.
     */
    private void loadEntries() {
        synchronized (this) {
            this.listing = app.storage.listRoots();
            if (this.listing == null) {
                return;
            }
            this.task = 0;
            this.worker = null;
            AppController.ui.showStatus(StringTable.getString(83));
        }
    }

    /**
     * Ignored while busy. Opening a root makes it the only entry on the stack and the new
     * currentDir.
     */
    private void enterFolder(String folder) {
        if (this.worker != null) {
            return;
        }
        AppController.currentDir = folder;
        AppController.pathStack.removeAllElements();
        AppController.pathStack.addElement(AppController.currentDir);
        this.startTask(TASK_REFRESH_LIST);
    }

    /**
     * Pops one level. If the stack becomes empty it goes to the roots; otherwise the new top is
     * already a full path and becomes currentDir.
     */
    private void goToParent() {
        if (this.worker != null) {
            return;
        }
        AppController.pathStack.removeElementAt(AppController.pathStack.size() - 1);
        if (isAtRoot()) {
            AppController.currentDir = "";
            this.startTask(TASK_LIST_ROOTS);
        } else {
            AppController.currentDir = AppController.pathStack.lastElement().toString();
            this.startTask(TASK_REFRESH_LIST);
        }
    }

    /**
     * The caller has already appended the folder to currentDir; this records it on the stack and
     * lists it. Ignored while busy.
     */
    private void pushDirectory() {
        if (this.worker != null) {
            return;
        }
        AppController.pathStack.addElement(AppController.currentDir);
        this.startTask(TASK_REFRESH_LIST);
    }

    /**
     * At the root every name is a root. ".." goes up, and a name that fails isValidName is a
     * folder, appended to currentDir. For example "a/" plus "b/" gives "a/b/". Any other name is a
     * file and is checked against the mode.
     */
    public final void openItem(String name) {
        if (isAtRoot()) {
            this.enterFolder(name);
            return;
        }
        if (name.equals("..")) {
            this.goToParent();
            return;
        }
        if (!isValidName(name)) {
            AppController.currentDir += name;
            this.pushDirectory();
            return;
        }
        this.selectedName = name;
        // An item opens only when its extension matches the mode, e.g. ".key" in modes 7 and 8;
        // mode 9 accepts any name. Modes 1, 2, 3, 11 and 12 always return here. Matching ignores
        // case, like the lowercase filter in refreshList.
        String lower = this.selectedName.toLowerCase();
        if ((mode != 4 || !lower.endsWith(".htm")) && (mode != 6 || !lower.endsWith(".oms")) && (mode != 5 || !lower.endsWith(".oms")) && (mode != 7 || !lower.endsWith(".key")) && (mode != 8 || !lower.endsWith(".key")) && (mode != 10 || !lower.endsWith(".col")) && (mode != 13 || !lower.endsWith(".spt")) && (mode != 14 || !lower.endsWith(".spt")) && mode != 9) {
            return;
        }
        // Runs the mode's action; then, if a name box is already open, the chosen file's name is
        // put into it.
        this.openSelected();
        if (this.textBox != null) {
            // The name without its extension, if it has one, replaces the text of the current
            // input box.
            int dot = this.selectedName.lastIndexOf('.');
            this.textBox.setString(dot != -1 ? this.selectedName.substring(0, dot) : this.selectedName);
        }
    }

    /**
     * Builds listing as "..", then folders in storage order, then the files the mode allows,
     * trimmed to the count. For example, in mode 5 {"x.oms", "d/", "y.txt"} gives {"..", "d/",
     * "x.oms"}. A null or empty result leaves only "..". A mode with no case here shows folders
     * only.
     */
    public final void refreshList() {
        synchronized (this) {
            this.app.storage.select("/" + AppController.currentDir);
            String[] result = this.app.storage.list();
            this.listing = new String[1];
            this.listing[0] = "..";
            if (result != null && result.length > 0) {
                int total = result.length;
                int fileCount = 0;
                String[] files = new String[total];
                this.listing = new String[total + 1];
                this.listing[0] = "..";
                int count = 1;
                // folders are listed first, then files matching the mode
                for (int i = 0; i < total; i++) {
                    if (!isValidName(result[i])) {
                        this.listing[count++] = result[i];
                    } else {
                        files[fileCount++] = result[i];
                    }
                }
                for (int i = 0; i < fileCount; i++) {
                    String lower = files[i].toLowerCase();
                    switch (this.mode) {
                        case 1:
                        case 2:
                        case 9:
                        case 12:
                            this.listing[count++] = files[i];
                            break;
                        case 3:
                        case 4:
                            if (lower.endsWith(".png") || lower.endsWith(".htm")) {
                                this.listing[count++] = files[i];
                            }
                            break;
                        case 5:
                        case 6:
                            if (lower.endsWith(".oms")) {
                                this.listing[count++] = files[i];
                            }
                            break;
                        case 7:
                        case 8:
                            if (lower.endsWith(".key")) {
                                this.listing[count++] = files[i];
                            }
                            break;
                        case 10:
                        case 11:
                            if (lower.endsWith(".col")) {
                                this.listing[count++] = files[i];
                            }
                            break;
                        case 13:
                        case 14:
                            if (lower.endsWith(".spt")) {
                                this.listing[count++] = files[i];
                            }
                            break;
                    }
                }
                String[] trimmed = new String[count];
                System.arraycopy(this.listing, 0, trimmed, 0, count);
                this.listing = trimmed;
            }
            // The status is shown whether the folder is empty or not.
            AppController.ui.showStatus(StringTable.getString(83));
        }
    }

    /**
     * Tests run in order and are case-sensitive, unlike the filter in refreshList. Known
     * extensions win first. At the root any other name gets the drive icon; inside a folder a
     * trailing '/' gets the folder icon, and anything else the plain file icon.
     */
    public final byte[] iconFor(String name) {
        if (name.endsWith(".oms")) {
            return this.omsIcon;
        } else if (name.endsWith(".key")) {
            return this.keyIcon;
        } else if (name.endsWith(".txt")) {
            return this.textIcon;
        } else if (name.endsWith(".gz")) {
            return this.gzipIcon;
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".bmp")) {
            return this.pictureIcon;
        } else if (name.endsWith(".col")) {
            return this.colIcon;
        } else if (name.endsWith("..")) {
            return this.upIcon;
        } else if (FileBrowser2.isAtRoot()) {
            return this.driveIcon;
        } else if (name.endsWith("/")) {
            return this.folderIcon;
        } else {
            return this.fileIcon;
        }
    }

    /**
     * The alert stays until the user answers. Confirm and cancel both come back to commandAction,
     * which acts on pendingAction.
     */
    private void showConfirm(String name, String title, String message) {
        Alert alert = new Alert(title, message + " " + name, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(this.confirmCommand);
        alert.addCommand(this.cancelCommand);
        alert.setCommandListener(this);
        AppController.setScreen(alert);
    }

    /**
     * The box allows 512 chars, but commandAction keeps only the first 32.
     */
    private void showNewFolderBox() {
        this.textBox = new TextBox(Texts.get(235), "", 512, TextField.ANY);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
        AppController.setScreen(this.textBox);
    }

    /**
     * The starting text is the mapView prefix plus initial, and it stays empty when mapView is
     * null. It is sanitized unless ANSI names are on, and in mode 11 it is also passed through
     * toSafeName.
     */
    private void showFileNameInput(String initial) {
        String text = "";
        if (AppController.ui.mapView != null && AppController.ui.mapView != null) {
            text = AppController.ui.mapView.getPrefix() + (initial != null ? initial : "");
        }
        if (!AppController.ansiNames) {
            text = PathUtil.sanitize(text);
        }
        if (this.mode == 11) {
            text = PathUtil.toSafeName(text);
        }
        this.textBox = new TextBox(Texts.get(190), text, 512, TextField.ANY);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
        AppController.setScreen(this.textBox);
    }

    private void showRenameBox(String text) {
        this.textBox = new TextBox(Texts.get(236), text, 512, TextField.ANY);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
        AppController.setScreen(this.textBox);
    }

    /**
     * Skips skip bytes and returns "" if fewer were skipped. A single read call takes at most len
     * bytes, and each byte is cast straight to a char. Any exception or OutOfMemoryError returns
     * what has been built so far.
     */
    private static String readAscii(InputStream stream, int skip, int len) {
        StringBuffer builder = new StringBuffer();
        try {
            int i;
            if (skip > 0 && stream.skip(skip) != skip) {
                return "";
            }
            byte[] buffer = new byte[len];
            len = stream.read(buffer, 0, len);
            for (i = 0; i < len; i++) {
                builder.append((char) buffer[i]);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return builder.toString();
    }

    /**
     * Stops at end of stream or at a zero byte. len limits characters rather than bytes, because
     * continuation bytes are read without counting. Both '\n' and '\r' become '\n'. A failed skip
     * returns "".
     */
    private static String readUtf8(InputStream stream, int skip, int len) {
        int b1;
        int b2;
        int ch;
        StringBuffer builder = new StringBuffer();
        int count = 0;
        try {
            if (skip > 0 && stream.skip(skip) != skip) {
                return "";
            }
            while ((b1 = stream.read()) > 0 && count++ < len) {
                if (b1 != '\n' && b1 != '\r') {
                    // The high nibble of the lead byte gives the length: 0–7 is one byte, 12–13
                    // two bytes, 14 three bytes. Any other lead byte ends decoding and returns the
                    // text so far. For example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    switch ((b1 &= 0xFF) >> 4) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            builder.append((char) b1);
                            continue;
                        case 12:
                        case 13:
                            b2 = stream.read();
                            // A second byte without the 10xxxxxx pattern ends decoding and returns
                            // the text so far.
                            if ((b2 & 0xC0) != 128) {
                                return builder.toString();
                            }
                            ch = ((b1 & 0x1F) << 6) | (b2 & 0x3F);
                            builder.append((char) ch);
                            continue;
                        case 14:
                            b2 = stream.read();
                            int b3 = stream.read();
                            if ((b2 & 0xC0) != 128 || (b3 & 0xC0) != 128) {
                                return builder.toString();
                            }
                            // For example E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C =
                            // 0x20AC.
                            ch = ((b1 & 0xF) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F);
                            builder.append((char) ch);
                            continue;
                    }
                    return builder.toString();
                }
                builder.append('\n');
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return builder.toString();
    }

    /**
     * Byte values 1–127 map to themselves and six byte values map to chosen characters. Other high
     * bytes map to 0x400 | ((b & 0x7F) - 0x30), so 0xC0 gives 0x410. Reading stops at a zero byte
     * or end of stream, and after len bytes.
     */
    private static String readCp1251(InputStream stream, int skip, int len) {
        StringBuffer builder = new StringBuffer();
        int count = 0;
        try {
            if (skip > 0 && stream.skip(skip) != skip) {
                return "";
            }
            int b;
            while ((b = stream.read()) > 0 && count++ < len) {
                byte ch = (byte) b;
                char unicode = (char) (ch >= 0 ? ch : ch == -88 ? 1025 : ch == -86 ? 1028 : ch == -81 ? 1031 : ch == -72 ? 1105 : ch == -70 ? 1108 : ch == -65 ? 1111 : 1024 | ((ch & 0x7F) - 0x30));
                // Code points up to 0x19 are dropped, except '\n' and '\r', which both become
                // '\n'.
                if (unicode > '\u0019') {
                    builder.append(unicode);
                } else if (unicode == '\n' || unicode == '\r') {
                    builder.append('\n');
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return builder.toString();
    }

    private static byte[] encodeCp1251(char[] input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        int count = input.length;
        for (int i = 0; i < count; i++) {
            char ch = input[i];
            int code;
            if (ch > 0 && ch < '\u0080') {
                code = ch;
            } else if (ch == '\u0401') {
                code = -88;
            } else if (ch == '\u0404') {
                code = -86;
            } else if (ch == '\u0407') {
                code = -81;
            } else if (ch == '\u0451') {
                code = -72;
            } else if (ch == '\u0454') {
                code = -70;
            } else if (ch == '\u0457') {
                code = -65;
            } else {
                code = (byte) ch + 176;
            }
            output.write((byte) code);
        }
        return bytes.toByteArray();
    }

    /**
     * MultiME may take the command first. OK reads the box and cuts it to 32 chars, ignores the
     * reserved name and "..", and adds '/' for folder names without one. Each save or rename then
     * selects its target: if the target is absent, the method calls itself with confirmCommand to
     * skip the prompt, otherwise it asks before overwriting.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (MultiME.previewCommandAction(this, command, screen)) {
            return;
        }
        if (command == this.okCommand) {
            String text = "";
            if (this.textBox != null) {
                text = this.textBox.getString();
                if (text.length() > 32) {
                    text = text.substring(0, 32);
                }
                if (text.equals(AppController.reservedName) || text.equals("..")) {
                    return;
                }
                if ((this.pendingAction == ACTION_NEW_FOLDER || this.trailingSlash) && !PathUtil.containsChar(text, '/')) {
                    text += "/";
                }
            }
            switch (this.pendingAction) {
                case ACTION_NEW_FOLDER:
                    this.pendingAction = ACTION_NONE;
                    this.newFolderName = text;
                    // If a folder with that name already exists, it is simply opened rather than
                    // created.
                    this.app.storage.select("/" + AppController.currentDir + this.newFolderName);
                    if (!this.app.storage.exists()) {
                        this.startTask(ACTION_NEW_FOLDER);
                    } else {
                        AppController.currentDir += this.newFolderName;
                        this.pushDirectory();
                    }
                    return;
                case ACTION_RENAME:
                    if (AppController.copyMode == 1) {
                        this.targetName = "/" + AppController.currentDir + text;
                        this.app.storage.select(this.targetName);
                    } else {
                        this.targetName = text;
                        this.app.storage.select("/" + AppController.currentDir + this.targetName);
                    }
                    // The old path is kept so the confirm path selects it, and renameTo then acts
                    // on the source.
                    this.targetPath = "/" + AppController.currentDir + this.selectedName;
                    if (!this.app.storage.exists()) {
                        this.commandAction(this.confirmCommand, AppController.ui);
                    } else {
                        this.existingPath = this.app.storage.lastError();
                        this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                    }
                    return;
                case ACTION_SAVE_OMS:
                    this.targetName = PathUtil.sanitize(text) + ".oms";
                    this.targetPath = "/" + AppController.currentDir + this.targetName;
                    this.app.storage.select(this.targetPath);
                    if (!this.app.storage.exists()) {
                        this.commandAction(this.confirmCommand, AppController.ui);
                    } else {
                        this.existingPath = this.app.storage.lastError();
                        this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                    }
                    return;
                case ACTION_SAVE_KEY:
                    if (this.app.editor != null && this.app.editor.textBox != null) {
                        this.targetName = PathUtil.sanitize(text) + ".key";
                        this.targetPath = "/" + AppController.currentDir + this.targetName;
                        this.app.storage.select(this.targetPath);
                        this.textContent = this.app.editor.textBox.getString();
                        if (!this.app.storage.exists()) {
                            this.commandAction(this.confirmCommand, AppController.ui);
                        } else {
                            this.existingPath = this.app.storage.lastError();
                            this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                        }
                    }
                    return;
                case ACTION_SAVE_TEXT:
                    // Goes ahead only after writeBuffer has filled pendingData and set fileSize.
                    // Names without a '.' get ".txt".
                    if (this.pendingData != null && this.fileSize != -1) {
                        this.targetName = text;
                        if (!AppController.ansiNames) {
                            this.targetName = PathUtil.sanitize(text);
                        }
                        if (this.targetName.indexOf('.') == -1) {
                            this.targetName += ".txt";
                        }
                        this.targetPath = "/" + AppController.currentDir + this.targetName;
                        this.app.storage.select(this.targetPath);
                        if (!this.app.storage.exists()) {
                            this.commandAction(this.confirmCommand, AppController.ui);
                        } else {
                            this.existingPath = this.app.storage.lastError();
                            this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                        }
                    }
                    return;
                case ACTION_SAVE_COL:
                    this.targetName = PathUtil.sanitize(text) + ".col";
                    this.targetPath = "/" + AppController.currentDir + this.targetName;
                    this.app.storage.select(this.targetPath);
                    if (!this.app.storage.exists()) {
                        this.commandAction(this.confirmCommand, AppController.ui);
                    } else {
                        this.existingPath = this.app.storage.lastError();
                        this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                    }
                    return;
                case ACTION_SAVE_IMAGE:
                    // The image bytes are loaded now so that the header can pick the extension. An
                    // unknown format returns without acting. Missing data falls through to the
                    // reset and reload below.
                    if (AppController.ui.mapView != null) {
                        this.pendingData = AppController.ui.mapView.loadBytes(Texts.selectedIndex);
                        if (this.pendingData != null && this.pendingData.length > 0) {
                            String ext = detectImageExtension(this.pendingData);
                            if (!ext.equals("")) {
                                this.targetName = PathUtil.sanitize(text) + ext;
                                this.targetPath = "/" + AppController.currentDir + this.targetName;
                                this.app.storage.select(this.targetPath);
                                this.pendingAction = ACTION_SAVE_IMAGE;
                                if (!this.app.storage.exists()) {
                                    this.commandAction(this.confirmCommand, AppController.ui);
                                } else {
                                    this.existingPath = this.app.storage.lastError();
                                    this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                                }
                            }
                            return;
                        }
                    }
                    break;
                case ACTION_SAVE_SPT:
                    this.targetName = PathUtil.sanitize(text) + ".spt";
                    this.targetPath = "/" + AppController.currentDir + this.targetName;
                    this.app.storage.select(this.targetPath);
                    if (!this.app.storage.exists()) {
                        this.commandAction(this.confirmCommand, AppController.ui);
                    } else {
                        this.existingPath = this.app.storage.lastError();
                        this.showConfirm(this.targetName, Texts.get(273), Texts.get(272));
                    }
                    return;
                default:
                    break;
            }
            // Reached when no named action is pending, or an image save found no data.
            this.pendingAction = ACTION_NONE;
            this.reload();
        } else if (command == this.backCommand || command == this.cancelCommand) {
            this.targetPath = "";
            this.existingPath = "";
            this.pendingAction = ACTION_NONE;
            AppController.setScreen(AppController.ui);
        } else if (command == this.confirmCommand) {
            String pendingFile = this.targetPath;
            // an existing file with the target name is deleted first
            if (!this.existingPath.equals("")) {
                this.app.storage.select(this.existingPath);
                this.refreshAfterDelete = true;
                this.startTask(ACTION_DELETE);
                // Waits for the delete to finish, because startTask would drop the write task
                // started below while the worker is still busy.
                while (this.worker != null) {
                    Thread.yield();
                }
                this.existingPath = "";
            }
            // Switches the selection back to the target after the delete changed it.
            if (!pendingFile.equals("")) {
                this.app.storage.select(pendingFile);
                this.targetPath = "";
            }
            // reload waits for the delete task and then lists the folder. The other tasks below
            // refresh the listing themselves.
            if (this.pendingAction == ACTION_DELETE) {
                this.app.storage.select("/" + AppController.currentDir + this.selectedName);
                this.startTask(ACTION_DELETE);
                this.pendingAction = ACTION_NONE;
                this.reload();
            } else if (this.pendingAction == ACTION_RENAME) {
                this.startTask(ACTION_RENAME);
                this.pendingAction = ACTION_NONE;
            } else if (this.pendingAction == ACTION_SAVE_OMS) {
                this.startTask(ACTION_SAVE_OMS);
                this.pendingAction = ACTION_NONE;
            } else if (this.pendingAction == ACTION_SAVE_KEY) {
                this.startTask(ACTION_SAVE_KEY);
                this.pendingAction = ACTION_NONE;
            } else if (this.pendingAction == ACTION_SAVE_TEXT) {
                this.startTask(ACTION_SAVE_TEXT);
                this.pendingAction = ACTION_NONE;
            } else if (this.pendingAction == ACTION_SAVE_COL) {
                this.startTask(ACTION_SAVE_COL);
                this.pendingAction = ACTION_NONE;
            } else if (this.pendingAction == ACTION_SAVE_IMAGE) {
                this.startTask(ACTION_SAVE_IMAGE);
                this.pendingAction = ACTION_NONE;
            } else if (this.pendingAction == ACTION_SAVE_SPT) {
                this.startTask(ACTION_SAVE_SPT);
                this.pendingAction = ACTION_NONE;
            }
        }
    }

    /**
     * Does the mode's action for the chosen file. Modes 5, 7, 11, 12 and 13 ask for a name to save
     * under, modes 6, 8, 10 and 14 load the file in a task, and mode 9 encodes the clipboard. Mode
     * 2 and any other mode without a branch do nothing.
     */
    public final void openSelected() {
        if (this.mode == 1) {
            this.app.navigator.openPath(AppController.currentDir);
        } else if (this.mode == 3) {
            this.editable = true;
            this.app.prepare();
            this.app.router.editable = this.editable;
            this.app.router.navigate(27);
        } else if (this.mode == 4) {
            this.app.prepare();
            this.app.router.navigate(28);
        } else if (this.mode == 5) {
            this.pendingAction = ACTION_SAVE_OMS;
            this.showFileNameInput(null);
        } else if (this.mode == 6) {
            if (!this.selectedName.toLowerCase().endsWith(".oms")) {
                return;
            }
            this.startTask(23);
        } else if (this.mode == 7) {
            this.pendingAction = ACTION_SAVE_KEY;
            this.showFileNameInput(null);
        } else if (this.mode == 8) {
            if (!this.selectedName.toLowerCase().endsWith(".key")) {
                return;
            }
            this.startTask(25);
        } else if (this.mode == 9) {
            this.writeBuffer(0);
        } else if (this.mode == 11) {
            this.pendingAction = ACTION_SAVE_COL;
            this.showFileNameInput(null);
        } else if (this.mode == 10) {
            if (!this.selectedName.toLowerCase().endsWith(".col")) {
                return;
            }
            this.startTask(TASK_LOAD_PALETTE);
        } else if (this.mode == 12) {
            this.pendingAction = ACTION_SAVE_IMAGE;
            // The name box starts from the selected index plus one, so index 0 suggests "1".
            this.showFileNameInput(String.valueOf(Texts.selectedIndex + 1));
        } else if (this.mode == 13) {
            this.pendingAction = ACTION_SAVE_SPT;
            this.showFileNameInput(null);
        } else {
            if (this.mode != 14 || !this.selectedName.toLowerCase().endsWith(".spt")) {
                return;
            }
            this.startTask(TASK_LOAD_SPT);
        }
    }

    /**
     * In mode 9 this saves the clipboard with encoding 1 through encodeCp1251. Otherwise it opens
     * route 27 read-only, where openSelected opens it editable.
     */
    public final void finishEdit() {
        if (this.mode == 9) {
            this.writeBuffer(1);
        } else {
            this.editable = false;
            this.app.prepare();
            this.app.router.editable = this.editable;
            this.app.router.navigate(27);
        }
    }

    public final void newFolder() {
        this.pendingAction = ACTION_NEW_FOLDER;
        this.showNewFolderBox();
    }

    public final void rename() {
        this.pendingAction = ACTION_RENAME;
        this.trailingSlash = PathUtil.containsChar(this.selectedName, '/');
        this.showRenameBox(this.selectedName);
    }

    /**
     * Only asks; the delete runs from the confirm path.
     */
    public final void deleteItem() {
        this.pendingAction = ACTION_DELETE;
        this.showConfirm(this.selectedName, Texts.get(156), Texts.get(245));
    }

    /**
     * Only records the source. completePaste later copies it into whatever folder is showing then.
     */
    public final void copyItem() {
        this.pendingAction = ACTION_COPY;
        AppController.ui.showAlert(Texts.get(252));
        this.sourcePath = "/" + AppController.currentDir + this.selectedName;
    }

    public final void moveItem() {
        // Names containing '/' are folders, which are not moved.
        if (PathUtil.containsChar(this.selectedName, '/')) {
            return;
        }
        this.pendingAction = ACTION_MOVE;
        AppController.ui.showAlert(Texts.get(252));
        this.sourcePath = "/" + AppController.currentDir + this.selectedName;
    }

    /**
     * Starts the recorded copy or move; reload then waits for it and lists the result.
     */
    public final void completePaste() {
        if (this.pendingAction == ACTION_MOVE) {
            this.startTask(ACTION_MOVE);
        } else if (this.pendingAction == ACTION_COPY) {
            this.startTask(ACTION_COPY);
        }
        this.pendingAction = ACTION_NONE;
        this.reload();
    }

    /**
     * 0 selects UTF-8, 1 selects readCp1251, and any other value clears both, so run falls back to
     * readAscii. Loaded content is read again with the new setting.
     */
    public static void setEncoding(int encoding) {
        Settings.utf8 = encoding == 0;
        Settings.cp1251 = encoding == 1;
        AppController.updateSettings();
        if (Settings.content != null) {
            AppController.reloadContent(true);
        }
    }

    public final void openViewer() {
        // ".oms" files keep their name; any other name is shown in brackets.
        AppController.mapName = this.selectedName.endsWith(".oms") ? this.selectedName : "[" + this.selectedName + "]";
        AppController.mapUrl = "file:///" + AppController.currentDir + this.selectedName;
        Texts.openInBrowser = true;
        AppController.ui.showStatus(StringTable.getString(14));
    }

    public final void viewImage() {
        if (this.worker == null) {
            this.startTask(TASK_VIEW_IMAGE);
        }
    }

    /**
     * Disconnects storage, then lists currentDir again.
     */
    public final void goHome() {
        this.app.storage.disconnect(true);
        this.startTask(TASK_REFRESH_LIST);
        this.pendingAction = ACTION_NONE;
    }

    /**
     * Encoding 0 encodes with Texts.encode into a buffer of three bytes per char and records the
     * encoded length; encoding 1 uses encodeCp1251. Any other value keeps the earlier data but
     * still asks for a name. The result is stored on app.browser, and any Throwable drops the
     * mapView and clipboard.
     */
    private void writeBuffer(int encoding) {
        if (AppController.ui.mapView != null && AppController.ui.clipboard != null && AppController.ui.clipboard.size() > 0) {
            char[] buffer = AppController.ui.clipboard.getText().toCharArray();
            try {
                if (encoding == 0) {
                    // Turns off the UTF-8 flag in Settings before encoding; setEncoding reads this
                    // flag to choose how text is opened.
                    Settings.utf8 = false;
                    this.app.browser.pendingData = new byte[buffer.length * 3];
                    this.app.browser.fileSize = Texts.encode(buffer, 0, buffer.length, this.app.browser.pendingData, 0, false);
                } else if (encoding == 1) {
                    this.app.browser.pendingData = encodeCp1251(buffer);
                    this.app.browser.fileSize = this.app.browser.pendingData.length;
                }
                this.pendingAction = ACTION_SAVE_TEXT;
                this.showFileNameInput(null);
            } catch (Throwable e) {
                AppController.ui.mapView = null;
                AppController.ui.clipboard = null;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
