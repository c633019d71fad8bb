package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.util.TimerTask;

import multime.MultiME;

/**
 * Timer task that sets {@link MapCanvas#showHint} on its first run, clears
 * it and cancels itself on the second run, repainting the map each time.
 */
public final class PaintLockTask extends TimerTask
{
    private byte dir = 1;

    static
    {
        MultiME.classLoaded("z");
    }
   
   public final void run()
   {
       try
       {
           // If repaint throws, dir stays at 1 and the next run sets the hint again.
           if (this.dir == 1)
           {
               // showHint is static, so every MapCanvas sees it.
               MapCanvas.showHint = true;
               MapMidlet.map.repaint();
               this.dir++;
           }
           else
           {
               MapCanvas.showHint = false;
               MapMidlet.map.repaint();
               // The task cancels after its second run, so the hint lasts one timer period.
               this.cancel();
           }
       }
       catch (Throwable t) {if (Config.debugLog) Logger2.append("paintLock:"+t.toString());}
   }

   public static void staticClinitSuperClone()
   {
       MultiME.classLoaded("z");
   }

   public static void staticSuperCleaningRoutine() {}
}
