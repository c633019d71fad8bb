/*
 * Holds one shared static long that any code may read or set.
 */
package unnamed;

public final class Clock {
    /**
     * Zero until first assigned.
     */
    public static long lastActivity;
}
