package unnamed;

import inettools.Irc;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import multime.MultiME;

/**
 * Three WAV players held in static fields and shared by all instances. The play methods skip a
 * player that is still null, as before any instance is constructed or after a load that failed
 * before it was made.
 */
public final class NotificationSounds {
    private static Player messagePlayer;
    private static Player actionPlayer;
    private static Player infoPlayer;
    private InputStream stream;

    static {
        MultiME.classLoaded("cr");
    }

    /**
     * Each player is realized and prefetched here so that start() later has less to do. The one
     * stream field is reused for all three files. The players of an earlier instance are closed
     * first. Any exception ends loading silently, and the players after the failing one stay null.
     */
    public NotificationSounds() {
        staticSuperCleaningRoutine();
        try {
            stream = MultiME.getResourceAsStream(getClass(), "/sounds/info.wav", "cr");
            infoPlayer = Manager.createPlayer(stream, "audio/x-wav");
            infoPlayer.realize();
            infoPlayer.prefetch();

            stream = MultiME.getResourceAsStream(getClass(), "/sounds/action.wav", "cr");
            actionPlayer = Manager.createPlayer(stream, "audio/x-wav");
            actionPlayer.realize();
            actionPlayer.prefetch();

            stream = MultiME.getResourceAsStream(getClass(), "/sounds/message.wav", "cr");
            messagePlayer = Manager.createPlayer(stream, "audio/x-wav");
            messagePlayer.realize();
            messagePlayer.prefetch();
        } catch (Exception ignore) {
        }
    }

    /**
     * Stopping all three first means a new sound cuts off whichever one is playing.
     */
    private static void stopAll() throws MediaException {
        if (infoPlayer != null)
            infoPlayer.stop();
        if (actionPlayer != null)
            actionPlayer.stop();
        if (messagePlayer != null)
            messagePlayer.stop();
    }

    public static void playInfo() {
        try {
            stopAll();
            if (infoPlayer != null)
                infoPlayer.start();
        } catch (MediaException ignore) {
        }
    }

    public static void playAction() {
        try {
            stopAll();
            if (actionPlayer != null)
                actionPlayer.start();
        } catch (MediaException ignore) {
        }
    }

    public static void playMessage() {
        try {
            stopAll();
            if (messagePlayer != null)
                messagePlayer.start();
        } catch (MediaException ignore) {
        }
    }

    public static void backlightOff() {
        Irc.display.flashBacklight(0);
    }

    private static void backlightOn() {
        Irc.display.flashBacklight(255);
    }

    /**
     * Five calls with no pause between them, ending on the 255 call.
     */
    public static void blinkBacklight() {
        backlightOn();
        backlightOff();
        backlightOn();
        backlightOff();
        backlightOn();
    }

    public static void vibrate() {
        Irc.display.vibrate(200);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
    }

    public static void staticSuperCleaningRoutine() {
        if (infoPlayer != null)
            infoPlayer.close();
        if (actionPlayer != null)
            actionPlayer.close();
        if (messagePlayer != null)
            messagePlayer.close();
        infoPlayer = null;
        actionPlayer = null;
        messagePlayer = null;
    }

}
