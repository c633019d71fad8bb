package unnamed;

import multime.MultiME;

/**
 * Holds position values for a single waypoint that can be applied to it.
 */
public final class PositionUpdate
{
    /** Target latitude. */
    public double latitude;
    /** Target longitude. */
    public double longitude;
    /** Target altitude. */
    public double altitude;
    /** Target speed value. */
    public double speed;
    /** Target course. */
    public double course;

    /** Name associated with the update. */
    public String name;
    /** Timestamp of the update. */
    public long time;

    /** Waypoint instance to modify. */
    public Waypoint point;
    /** Index of the waypoint. */
    public int pointIndex;

    static
    {
        MultiME.classLoaded("s");
    }
    
    /**
     * Applies the stored position values to the associated waypoint instance
     * and marks it as no longer moving.
     */
    public final void applyToPoint()
    {
        // Does nothing when no waypoint is attached.
        if (this.point == null) return;
        // Only latitude, longitude and altitude are copied. Speed, course, name, time and
        // pointIndex never reach the waypoint.
        point.latitude  = this.latitude;
        point.longitude = this.longitude;
        point.altitude  = this.altitude;
        point.moving    = false;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("s");
    }

    public static void staticSuperCleaningRoutine() {}
}
