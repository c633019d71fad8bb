package unnamed;

import app.MapMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import CyvoRix.MapCanvas;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Net radar: sends the own position to the radar server (Config.loginServer) and reads back
 * the other users, one a line: name, lat, lon, alt, speed km/h, course, age in seconds (tabs).
 * It polls while it is the map's radar; any other radar (Refresh) does one exchange and ends.
 */
public final class NetRadar implements Runnable {
    /** Poll period in ms. */
    public static final int PERIOD = 10000;
    /** Bytes sent and received by all radars. */
    public static long bytes;

    public boolean stopRequested;
    /** True while a user is bound; paint then follows nextUser(). */
    public boolean ready;
    /** PositionUpdates of the other users from the last good exchange. */
    public Vector users = new Vector();
    /** 0 connecting, 1 users valid, 2 error (statusText). */
    public int mode;
    public String statusText = "";
    /** Name of the bound user. */
    private String boundName;

    static {
        MultiME.classLoaded("NetRadar");
    }

    public NetRadar() {
        statusText = Localizer.getString("connecting");
        new Thread(this).start();
    }

    public final void run() {
        while (!stopRequested) {
            exchange();
            repaintMap();
            for (int i = 0; i < PERIOD / 250 && !stopRequested; i++) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }
            if (MapMidlet.map == null || MapMidlet.map.netRadar != this) break;
        }
    }

    /** One request to the server; fills users or sets the error statusText. */
    public final void exchange() {
        String server = MapStore.getLoginServer();
        String name = MapStore.getLoginName();
        if (server == null || server.length() == 0 || name == null || name.length() == 0) {
            setError(Localizer.getString("error"));
            return;
        }
        double lat = MapCanvas.latitude, lon = MapCanvas.longitude, alt = 0, speed = 0, course = 0;
        if (Position.satellitesInUse > 1) {
            lat = Position.latitude;
            lon = Position.longitude;
            alt = Position.altitude;
            speed = Position.speed;
            course = Position.course;
        }
        String url = "http://" + server + "/radar?name=" + encode(name) + "&pass=" + encode(Config.loginPassword)
                + "&lat=" + lat + "&lon=" + lon + "&alt=" + alt + "&speed=" + speed + "&course=" + course;
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) FakeConnector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            bytes += url.length();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                setError(Localizer.getString("errorcon") + " " + c.getResponseCode());
                return;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) >= 0) {
                out.write(ch);
            }
            bytes += out.size();
            String body = new String(out.toByteArray(), "UTF-8");
            // the server's refusal, e.g. a wrong password
            if (body.startsWith("ERR")) {
                setError(Localizer.getString("error") + ": " + body.substring(3).trim());
                return;
            }
            users = parse(body, System.currentTimeMillis());
            mode = 1;
            statusText = "";
        } catch (Throwable t) {
            setError(Localizer.getString("errorcon"));
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable t) {
            }
            try {
                if (c != null) c.close();
            } catch (Throwable t) {
            }
        }
    }

    private void setError(String text) {
        statusText = text;
        mode = 2;
    }

    /** Reply lines to PositionUpdates; a line that does not parse is skipped. */
    public static Vector parse(String body, long now) {
        Vector v = new Vector();
        int start = 0;
        while (start < body.length()) {
            int end = body.indexOf('\n', start);
            if (end < 0) end = body.length();
            String[] f = split(body.substring(start, end).trim());
            start = end + 1;
            if (f == null) continue;
            try {
                PositionUpdate pu = new PositionUpdate();
                pu.name = f[0];
                pu.latitude = Double.parseDouble(f[1]);
                pu.longitude = Double.parseDouble(f[2]);
                pu.altitude = Double.parseDouble(f[3]);
                pu.speed = Double.parseDouble(f[4]);
                pu.course = Double.parseDouble(f[5]);
                pu.time = now - Long.parseLong(f[6]) * 1000L;
                v.addElement(pu);
            } catch (Exception e) {
            }
        }
        return v;
    }

    /** Splits a line at tabs into 7 fields, or null. */
    private static String[] split(String line) {
        String[] f = new String[7];
        int n = 0, pos = 0;
        while (n < 7) {
            int tab = line.indexOf('\t', pos);
            if (tab < 0) {
                f[n++] = line.substring(pos);
                break;
            }
            f[n++] = line.substring(pos, tab);
            pos = tab + 1;
        }
        return (n == 7 && f[0].length() > 0) ? f : null;
    }

    /** Percent-encodes all but letters and digits (UTF-8). */
    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (Exception e) {
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    private static void repaintMap() {
        if (MapMidlet.map != null) MapMidlet.map.repaint();
    }

    /** Binds the map to the user of this name (null unbinds). */
    public final void bind(String name) {
        boundName = name;
        ready = name != null;
        repaintMap();
    }

    /** The fresh position of the bound user, or null. */
    public PositionUpdate nextUser() {
        Vector v = users;
        for (int i = 0; boundName != null && i < v.size(); i++) {
            PositionUpdate pu = (PositionUpdate) v.elementAt(i);
            if (boundName.equals(pu.name)) return pu;
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("NetRadar");
        bytes = 0;
    }

    public static void staticSuperCleaningRoutine() {
    }
}
