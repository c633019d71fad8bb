package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

import multime.MultiME;

/**
 * Thread that repeatedly plays one of two tones, with tone and timing
 * depending on the current distance to the waypoint.
 */
public final class TonePlayer extends Thread
{
    public int distanceMeters = 1000;
    public volatile boolean stopRequested = false;

    static
    {
        MultiME.classLoaded("v");
    }
    
    /**
     * Returns the length of a tone in ms.
     * 
     * @return 1000 ms below a distance of 6, else 300 ms
     */
    private int beatDelay()
    {
        int   delay = 300;
        if (distanceMeters < 6)
            delay = 1000;
        return delay;
    }
    
    /**
     * Returns 4 × distanceMeters, capped at 4000 ms, for example 10 gives 40 ms and 1000 or more
     * gives 4000 ms. Below 6 there is no pause.
     */
    private long pauseDelay()
    {
        long  delay = 0L;
        if (distanceMeters < 6)
            delay = 0L;
        else
            delay = distanceMeters*4;
        if (delay > 4000L) delay = 4000L;
        return delay;
    }
    
    public final void run()
    {
        try
        {
            while (!stopRequested)
            {
                // Note 81 is used below 6 m and note 78 otherwise, always at volume 100.
                Manager.playTone(
                    (distanceMeters < 6) ? 81 : 78, 
                    this.beatDelay(),
                    100
                );
                // Sleeping for the tone length keeps consecutive tones from overlapping.
                Thread.sleep(this.beatDelay());
                Thread.sleep(this.pauseDelay());
            }
        }
        catch (MediaException me) {}
        catch (InterruptedException ie) {}
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {}
}
