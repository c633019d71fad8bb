/*
 * Maps five byte sound ids to AMR resources under mel/ and plays them asynchronously, and playTone
 * offers blocking tone sequences when Config.soundEnabled is set. Playback starts as soon as an
 * instance is constructed. Failures are swallowed and only logged when Config.debugLog is set. The
 * ids are plain static fields that staticSuperCleaningRoutine zeroes and staticClinitSuperClone
 * restores.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import multime.MultiME;

/**
 * Each instance plays one AMR clip on its own low-priority thread, so the caller never waits, and
 * closes its player when the clip ends.
 */
public final class  SoundPlayer implements Runnable, PlayerListener {
    public static byte FANFARE;
    public static byte SATELLITE_LOST;
    public static byte SATELLITE_FOUND;
    public static byte GPS_CONNECTED;
    public static byte NEXT_WAYPOINT;
    private byte sound;

    static {
        MultiME.classLoaded("f");
        FANFARE = 1;
        SATELLITE_LOST = 2;
        SATELLITE_FOUND = 3;
        GPS_CONNECTED = 4;
        NEXT_WAYPOINT = 5;
    }

    public SoundPlayer(byte soundId) {
        sound = soundId;
        Thread thread = new Thread(this);
        // Priority 2 is just above Thread.MIN_PRIORITY (1) and below the normal 5.
        thread.setPriority(2);
        thread.start();
    }

    public final void run() {
        // An id matching no constant leaves path empty; whatever createPlayer then throws is
        // caught below.
        String path = "";
        try {
            if (sound == FANFARE) {
                path = "mel/fanfare_2.amr";
            } else if (sound == SATELLITE_LOST) {
                path = "mel/satl.amr";
            } else if (sound == SATELLITE_FOUND) {
                path = "mel/satf.amr";
            } else if (sound == GPS_CONNECTED) {
                path = "mel/gpscon.amr";
            } else if (sound == NEXT_WAYPOINT) {
                path = "mel/nextwpt.amr";
            }
            Player player = Manager.createPlayer(MultiME.getResourceAsStream(getClass(), path, "f"), "audio/amr");
            // The listener is registered before start, so END_OF_MEDIA and ERROR reach
            // playerUpdate; prefetch takes resources before playback begins.
            player.addPlayerListener(this);
            player.prefetch();
            player.start();
        } catch (Throwable e) {
            if (Config.debugLog) {
                Logger2.append(new StringBuffer().append("Play snd:").append(e.toString()).append("\n").append(path).toString());
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Closing on end or error frees the player, whose only reference is the one passed here.
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
            player.close();
        }
    }

    public static void playTone(byte tone) {
        // Only tones 4 and 2 make sound. Manager.playTone takes a MIDI note, a duration in ms and
        // a volume from 0 to 100, and tone 2 blocks the caller for about 600 ms across its two
        // sleeps.
        if (!Config.soundEnabled)
            return;
        try {
            switch (tone) {
                case 4:
                    Manager.playTone(88, 1000, 100);
                    break;
                case 2:
                    Manager.playTone(89, 200, 100);
                    Thread.sleep(300L);
                    Manager.playTone(80, 200, 80);
                    Thread.sleep(300L);
                    Manager.playTone(80, 200, 100);
                    break;
            }
            return;
        } catch (MediaException mediaException) {
            return;
        } catch (InterruptedException interruptedException) {
            return;
        } catch (Throwable throwable) {
        }
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
        FANFARE = 1;
        SATELLITE_LOST = 2;
        SATELLITE_FOUND = 3;
        GPS_CONNECTED = 4;
        NEXT_WAYPOINT = 5;
    }

    public static void staticSuperCleaningRoutine() {
        FANFARE = 0;
        SATELLITE_LOST = 0;
        SATELLITE_FOUND = 0;
        GPS_CONNECTED = 0;
        NEXT_WAYPOINT = 0;
    }
}
