package unnamed;

import multime.MultiME;

/**
 * Simple in-memory debug log.
 *
 * <p>It is a thin wrapper around a {@link StringBuffer}.</p>
 */
public final class Logger2
{
    private static StringBuffer log = null;

    static
    {
        MultiME.classLoaded("y");
    }
    
    public Logger2()
    {
    }
    
    /**
     * Appends a line and the current free memory to the in-memory debug
     * buffer. Automatically creates the buffer on first use.
     *
     * @param data message to append
     */
    public static void append(String data)
    {
        // The buffer is created lazily and grows without bound until staticSuperCleaningRoutine
        // clears it.
        if (log == null)
        {
            log = new StringBuffer(500);
        }
        log.append(data+"\n");
        // Free memory is measured after the message has been appended.
        log.append("Free mem:"+Runtime.getRuntime().freeMemory()+"\n");
    }
    
    /**
     * Returns the accumulated debug log as a single string (possibly empty).
     *
     * @return debug log text
     */
    public static String getLog()
    {
        // Returns an empty string before the first append and after a clear.
        if (log == null) return "";
        return log.toString();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("y");
    }
    
    public static void staticSuperCleaningRoutine() {
        // The next append call creates a fresh buffer.
        Logger2.log = null;
    }
    
    
}
