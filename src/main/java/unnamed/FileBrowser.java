/*
 * Lets the user pick a file or directory by walking the file system one level at a time, starting
 * from the file system roots. Each Open stores the selected entry as one segment in a shared
 * array, joins the segments into a path, and lists that path on a new thread in a freshly built
 * browser; Back drops levels and rebuilds the same way. When the joined path does not end in "/",
 * it is written into the target text field and the parent screen returns. Every browser made by
 * run() shares one pathParts array, so depth always indexes the same segments.
 */
package unnamed;

import app.MapMidlet;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.io.FakeConnector;

public final class FileBrowser extends List
  implements CommandListener, Runnable {
  private MapMidlet mapMidlet;
  private Displayable parentScreen;
  /**
   * One path segment per level, joined in order to form currentPath; the array is passed on by
   * reference, not copied, and holds at most 20 levels.
   */
  private String[] pathParts;
  /**
   * Index of the level this list shows: 0 for the roots, -1 while a browser built by the private
   * constructor is still empty.
   */
  private int depth;
  private TextField targetField;
  /**
   * Mode 1 lists every entry, with icons for known extensions; mode 2 lists only directories plus
   * a "." entry for choosing the directory itself.
   */
  private byte mode;
  public Command backCommand;
  public Command cancelCommand;
  public Command openCommand;
  private String currentPath;

  static {
    MultiME.classLoaded("ai");
  }

  private static final String titleFor(byte mode) {
    String title = null;
    if (mode == 1)
      title = Localizer.getString("browsefile");
    else if (mode == 2)
      title = Localizer.getString("browsedir");
    return title;
  }

  
  /**
   * Builds an empty browser for run() to fill; run() then copies the navigation state into it.
   */
  private FileBrowser(byte mode) {
    super(titleFor(mode), List.IMPLICIT);
    pathParts = new String[20];
    depth = -1;
    this.mode = mode;
    backCommand = new Command(Localizer.getString("back"), Command.BACK, 3);
    cancelCommand = new Command(Localizer.getString("cancel"), Command.CANCEL, 99);
    openCommand = new Command(Localizer.getString("open"), Command.ITEM, 1);
    addCommand(backCommand);
    addCommand(cancelCommand);
    addCommand(openCommand);
    setCommandListener(this);
    setSelectCommand(openCommand);
  }

  
  /**
   * Fills the list with the file system roots at once and sets depth 0, so the first Open stores
   * its choice in pathParts[0].
   */
  public FileBrowser(MapMidlet mapMidlet, Displayable parentScreen, TextField targetField, byte mode) {
    super(titleFor(mode), List.IMPLICIT);
    this.pathParts = new String[20];
    this.depth = -1;
    this.mapMidlet = mapMidlet;
    this.parentScreen = parentScreen;
    this.targetField = targetField;
    this.mode = mode;
    Enumeration roots = FileSystemRegistry.listRoots();
    while (roots.hasMoreElements()) {
      String root = (String)roots.nextElement();
      super.append(root, null);
    }
    this.depth = 0;
    this.backCommand = new Command(Localizer.getString("back"), Command.BACK, 3);
    this.cancelCommand = new Command(Localizer.getString("cancel"), Command.CANCEL, 99);
    this.openCommand = new Command(Localizer.getString("open"), Command.ITEM, 1);
    addCommand(this.backCommand);
    addCommand(this.cancelCommand);
    addCommand(this.openCommand);
    setCommandListener(this);
    setSelectCommand(this.openCommand);
  }

  
  public final void commandAction(Command command, Displayable displayable) {
    if (!MultiME.previewCommandAction(this, command, displayable))
      if (displayable == this) {
        if (command == this.cancelCommand) {
          MapMidlet.display.setCurrent(this.parentScreen);
        } else {
          Thread thread;
          if (command == this.backCommand) {
            if (this.depth == 0) {
              MapMidlet.display.setCurrent(this.parentScreen);
            } else {
              // run() increments depth again, so step back two levels
              this.depth -= 1;
              this.depth -= 1;
              this.currentPath = "";
              // From depth 2, the path shrinks to pathParts[0] alone, and run() lists it at depth
              // 1, which is the previous screen; from depth 1 the path is empty and run() lists
              // the roots at depth 0.
              for (int i = 0; i <= this.depth; i++)
                this.currentPath += this.pathParts[i];
              thread = new Thread(this);
              thread.start();
            }
          } else if (command == this.openCommand && super.getSelectedIndex() >= 0) {
            // Overwrites this level's slot, so an earlier choice at the same level is replaced;
            // deeper slots keep old values but are only read after being set again.
            this.pathParts[this.depth] = super.getString(super.getSelectedIndex());
            this.currentPath = "";
            for (int i = 0; i <= this.depth; i++) {
              this.currentPath += this.pathParts[i];
            }
            // commandAction returns at once, and the file connection work happens on this new
            // thread.
            thread = new Thread(this);
            thread.start();
          }
        }
      }
  }

  
  public final void run() {
    String name;
    // A new list is built instead of refilling this one, so the screen only changes when
    // setCurrent switches to the finished list.
    FileBrowser nextBrowser = new FileBrowser(this.mode);
    nextBrowser.mapMidlet = this.mapMidlet;
    nextBrowser.parentScreen = this.parentScreen;
    nextBrowser.pathParts = this.pathParts;
    nextBrowser.depth = this.depth;
    nextBrowser.targetField = this.targetField;
    nextBrowser.currentPath = this.currentPath;
    try {
      nextBrowser.depth += 1;
      // Reached when Back is used from depth 1, where depth went to -1 before the increment.
      if (nextBrowser.depth == 0) {
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
          name = (String)roots.nextElement();
          nextBrowser.append(name, null);
        }
      } else {
        FileConnection connection;
        if (this.mode == 2) {
          nextBrowser.append(".", null);
        }
        // A path without a trailing "/" means a file was chosen, or "." in mode 2.
        if (!nextBrowser.currentPath.endsWith("/")) {
          if (this.mode == 2) {
            // Drops the last character, the ".": for example, "E:/maps/." becomes "E:/maps/".
            this.targetField.setString(this.currentPath.substring(0, this.currentPath.length() - 1));
          } else {
            this.targetField.setString(this.currentPath);
          }
          MapMidlet.display.setCurrent(this.parentScreen);
          return;
        } else {
          connection = (FileConnection)FakeConnector.open("file:///" + nextBrowser.currentPath, Connector.READ);
          Enumeration entries = connection.list();
          while (entries.hasMoreElements()) {
            name = (String)entries.nextElement();
            if (this.mode == 1) {
              if (name.endsWith(".wpt")) {
                nextBrowser.append(name, this.mapMidlet.get_imageWPTs());
              } else if (name.endsWith(".rte")) {
                nextBrowser.append(name, this.mapMidlet.get_imageRoutes());
              } else if (name.endsWith(".plt")) {
                nextBrowser.append(name, this.mapMidlet.get_imageTracks());
              } else if (name.endsWith(".mnm")) {
                nextBrowser.append(name, this.mapMidlet.get_imageMap());
              } else {
                nextBrowser.append(name, null);
              }
            } else if (this.mode == 2) {
              if (name.endsWith("/")) {
                nextBrowser.append(name, null);
              }
            }
          }
          connection.close();
        }
      }
    }
    catch (Throwable e) {
      // The entries listed so far are shown after the error, so the user knows the list is cut.
      MapMidlet.showLater(new Alert(Localizer.getString("error"), e.toString(), null,
          AlertType.ERROR), nextBrowser);
      return;
    }

    // The new list appears only once the directory listing has finished.
    MapMidlet.display.setCurrent(nextBrowser);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ai");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
