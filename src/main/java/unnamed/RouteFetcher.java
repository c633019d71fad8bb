package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;
import multime.io.FakeConnector;

public final class RouteFetcher implements Runnable {
    public Displayable returnScreen;

    static {
        MultiME.classLoaded("");
    }

    public RouteFetcher(Displayable js) {
        returnScreen=js;
        Thread t=new Thread(this);
        t.start();
    }

    private static String normalizeDecimal(String s) {
        return s.replace(',', '.');
    }

    public final void run() {
        InputStream is=null;
        OutputStream os=null; 

        try {
            Connection conn=(Connection)FakeConnector.open("");
            HttpConnection httpconn = (HttpConnection)conn;
            httpconn.setRequestMethod(HttpConnection.POST);
            // Set the request headers
            httpconn.setRequestProperty ("Content-Type", "text/plain");
            httpconn.setRequestProperty ("Accept", "text/plain");

            if (Position.satellitesInUse>0) {
                httpconn.setRequestProperty("LAT", Position.latitude+"");
                httpconn.setRequestProperty("LON", Position.longitude+"");
            }
            else {
                httpconn.setRequestProperty("LAT", MapCanvas.latitude+"");
                httpconn.setRequestProperty("LON", MapCanvas.longitude+"");
            }

            try {
                os = ((OutputConnection)httpconn).openOutputStream();
                os.flush();

                is = ((InputConnection)httpconn).openInputStream();
                httpconn.getHeaderField("RES");

                Route r=new Route(MapMidlet.map, (byte)2);
                Waypoint wpL;
                wpL=new Waypoint(Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LAT1"))), Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LON1"))), 0, httpconn.getHeaderField("NAME1"));
                wpL.icon=(byte)Integer.parseInt((httpconn.getHeaderField("")));
                r.addPoint(wpL);
                wpL=new Waypoint(Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LAT2"))), Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LON2"))), 0, httpconn.getHeaderField("NAME2"));
                wpL.icon=(byte)Integer.parseInt((httpconn.getHeaderField("")));
                r.addPoint(wpL);
                wpL=new Waypoint(Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LAT3"))), Double.parseDouble(normalizeDecimal(httpconn.getHeaderField("LON3"))), 0, httpconn.getHeaderField("NAME3"));
                wpL.icon=(byte)Integer.parseInt((httpconn.getHeaderField("")));
                r.addPoint(wpL);
                MapMidlet.map.setRouteLayer(r);
            }
            finally {
                if (is != null) { is.close(); }
                if (os != null) { os.close(); }
                httpconn.close();
            }

            MapMidlet.display.setCurrent(MapMidlet.map);
        }
        catch (Throwable ex) {
            MapMidlet.display.setCurrent(new Alert(Localizer.getString("load"), ex.toString(), null, AlertType.ERROR), returnScreen);
        }
    }

    /** Re-runs the static initialization */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
    }

    public static void staticSuperCleaningRoutine() {}
}
