package unnamed;

import CyvoRix.MapCanvas;

import multime.MultiME;

/**
 * Base class for tasks that operate on a whole {@link Route}, running in
 * their own background thread.
 */
public abstract class BaseTask implements Runnable
{
    public MapCanvas canvas;
    public String    name;
    public Route route;

    static
    {
        MultiME.classLoaded("w");
    }
    
    /**
     * Creates a task bound to a canvas and a record and starts it in a new
     * {@link Thread}.
     *
     * @param canvas current map canvas
     * @param name   task name
     * @param route  record to process
     */
    public BaseTask(MapCanvas canvas, String name, Route route)
    {
    	super();
        this.canvas = canvas;
        this.name   = name;
        this.route  = route;
        // The thread starts inside the constructor, so execute() may run before a subclass
        // constructor body has finished.
        Thread t = new Thread(this);
        t.start();
    }
    
    /**
     * Executes the task body. Implemented by concrete subclasses.
     */
    public abstract void execute();
    
    public void run()
    {
        try
        {
            this.execute();
        }
        finally
        {
            // Cleared even when execute throws, so a finished task no longer references the canvas
            // or the record.
            route  = null;
            canvas = null;
        }
        
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("w");
    }

    public static void staticSuperCleaningRoutine() {}
}
