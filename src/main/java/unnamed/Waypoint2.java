package unnamed;

import multime.MultiME;

public final class Waypoint2 {

    static {
        MultiME.classLoaded("ah");
    }

    public double latitude, longitude;
    public int zoom, recordId;
    public String label;
    /**
     * Stores the values as given. Latitude, longitude, zoom and record id are not range-checked.
     */
    public Waypoint2(double lat, double lon, int zoomLevel,
             String text, int id) {
        latitude = lat;
        longitude = lon;
        zoom = zoomLevel;
        label = text;
        recordId = id;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ah");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
