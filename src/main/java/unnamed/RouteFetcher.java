/*
 * Fetches a three-point route from an HTTP service on a background thread and shows it on the map.
 * The constructor starts the thread at once, so creating an instance is enough to begin the
 * request. run sends the current position as request headers and reads three waypoints back from
 * response headers. It installs them as the map's route layer and then switches the display to the
 * map. Any failure instead shows an error alert that leads back to returnScreen.
 */
package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;
import multime.io.FakeConnector;

public final class RouteFetcher implements Runnable {
    /**
     * Screen shown after the error alert is dismissed; it is assigned before the thread starts, so
     * run always sees it.
     */
    public Displayable returnScreen;

    static {
        MultiME.classLoaded("");
    }

    public RouteFetcher(Displayable returnScreen) {
        this.returnScreen=returnScreen;
        Thread t=new Thread(this);
        t.start();
    }

    /**
     * Lets coordinates written with a decimal comma parse with Double.parseDouble, e.g. "48,137"
     * becomes "48.137"; other text passes through unchanged.
     */
    private static String normalizeDecimal(String s) {
        return s.replace(',', '.');
    }

    public final void run() {
        InputStream is=null;
        OutputStream os=null; 

        try {
            HttpConnection httpconn = (HttpConnection)FakeConnector.open("");
            httpconn.setRequestMethod(HttpConnection.POST);
            // Set the request headers
            httpconn.setRequestProperty ("Content-Type", "text/plain");
            httpconn.setRequestProperty ("Accept", "text/plain");

            // With a satellite fix the GPS position is sent; otherwise the map's own coordinates
            // are used, so a request can still be made without a fix.
            if (Position.satellitesInUse>0) {
                httpconn.setRequestProperty("LAT", Position.latitude+"");
                httpconn.setRequestProperty("LON", Position.longitude+"");
            }
            else {
                httpconn.setRequestProperty("LAT", MapCanvas.latitude+"");
                httpconn.setRequestProperty("LON", MapCanvas.longitude+"");
            }

            try {
                os = httpconn.openOutputStream();
                // Flushing without writing anything sends the request with an empty body; the
                // headers carry all of the input.
                os.flush();

                is = httpconn.openInputStream();
                httpconn.getHeaderField("RES");

                Route r=new Route(MapMidlet.map, (byte)2);
                // A missing or malformed coordinate header makes parseDouble throw, which ends in
                // the error alert; setRouteLayer has not run yet, so the map keeps its previous
                // route layer.
                Waypoint point=new Waypoint(Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LAT1"))), Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LON1"))), 0, httpconn.getHeaderField("NAME1"));
                // The parsed icon number is narrowed to a byte, so values above 127 wrap, e.g. 200
                // becomes -56.
                point.icon=(byte)Integer.parseInt(httpconn.getHeaderField(""));
                r.addPoint(point);
                point=new Waypoint(Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LAT2"))), Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LON2"))), 0, httpconn.getHeaderField("NAME2"));
                point.icon=(byte)Integer.parseInt(httpconn.getHeaderField(""));
                r.addPoint(point);
                point=new Waypoint(Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LAT3"))), Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LON3"))), 0, httpconn.getHeaderField("NAME3"));
                point.icon=(byte)Integer.parseInt(httpconn.getHeaderField(""));
                r.addPoint(point);
                MapMidlet.map.setRouteLayer(r);
            }
            finally {
                // Runs on success and on failure alike, so the streams and connection are released
                // before either the map or the alert is shown.
                if (is != null) { is.close(); }
                if (os != null) { os.close(); }
                httpconn.close();
            }

            MapMidlet.display.setCurrent(MapMidlet.map);
        }
        catch (Throwable ex) {
            // Throwable is caught so that parse and runtime errors, not only I/O errors, end in
            // this alert instead of ending the thread without notice.
            MapMidlet.display.setCurrent(new Alert(Localizer.getString("load"), ex.toString(), null, AlertType.ERROR), returnScreen);
        }
    }

    /** Re-runs the static initialization */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
    }

    public static void staticSuperCleaningRoutine() {}
}
