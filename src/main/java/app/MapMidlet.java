package app;

import CyvoRix.MapCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeMIDlet;

public class MapMidlet extends FakeMIDlet {
    public static Display display;
    public static MapCanvas map;
    public static MapMidlet mm;

    public void startApp() {
        mm = this;
        display = Display.getDisplay(this);
        map = new MapCanvas();
        map.setCommandListener(map);
        display.setCurrent(map);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void playNextWptSound() {}
    public static void playGPSFoundSound() {}
    public static void playSatLostSound() {}
    public static void playSatFoundSound() {}
    public static void playConnLostSound() {}
    public Displayable getHelloForm() { return map; }
    public void showSettingForm() {}
    public void showSaveMarkForm(boolean b) {}
    public void showNavigateForm() {}
    public void showMoreForm() {}
    public void showSMSSendForm() {}
    public void setKeyLockTimer() {}
    public void clearForms() {}
    public void back2RoutesForm(boolean b) {}
    public Image get_imageWPTs() { return null; }
    public Image get_imageRoutes() { return null; }
    public Image get_imageTracks() { return null; }
    public Image get_imageMap() { return null; }
}
