package unnamed;

import multime.MultiME;

public final class Waypoint2 {

    static {
        MultiME.classLoaded("ah");
    }

    public double latitude, longitude;
    public int zoom, category;
    public String label;
    /**
     * Stores the values as given. Latitude, longitude, zoom and category are not range-checked.
     */
    public Waypoint2(double lat, double longi, int zoomLevel,
             String lab, int cat) {
        latitude = lat;
        longitude = longi;
        zoom = zoomLevel;
        label = lab;
        category = cat;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ah");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
