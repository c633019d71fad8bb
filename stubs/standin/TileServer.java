/*
 * Stand-in for the HTTP servers the program names (tile hosts, version file, route files, net radar).
 * The program's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N),
 * so each request line carries the absolute URL the program asked for. Tile URLs are answered with
 * a 256x256 picture drawn from the tile they name, /radar by RadarBoard, other paths from a folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileServer {

    private static final Pattern VIRTUAL_EARTH = Pattern.compile("/tiles/([hr])([0-3]*)\\.(jpg|png)");

    private final HttpServer server;
    private final File folder;
    /** Absolute URLs asked for, in order (the start script prints them as well). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private TileServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static TileServer start(int port, File folder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TileServer ts = new TileServer(http, folder);
        http.createContext("/", ts::handle);
        http.start();
        return ts;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port, default 8080] [folder, default stubs/www]. */
    public static void main(String[] args) throws IOException {
        TileServer ts = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/www"));
        System.out.println("TileServer on 127.0.0.1:" + ts.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            requests.add(uri.toString());
            System.out.println(ex.getRequestMethod() + " " + uri);
            try (InputStream in = ex.getRequestBody()) {
                while (in.read() >= 0) { } // GET or POST with an empty body alike
            }
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            Matcher ve = VIRTUAL_EARTH.matcher(path);
            if (path.equals("/radar")) {
                String reply = RadarBoard.exchange(uri.getRawQuery() == null ? "" : uri.getRawQuery());
                send(ex, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/kh") && q.containsKey("t")) {
                // Google satellite: "t" then one letter a level, q r / t s for the quarters
                String key = q.get("t");
                int x = 0, y = 0;
                for (int i = 1; i < key.length(); i++) {
                    char c = key.charAt(i);
                    x = 2 * x + (c == 'r' || c == 's' ? 1 : 0);
                    y = 2 * y + (c == 't' || c == 's' ? 1 : 0);
                }
                tile(ex, "Google sat " + key, x, y, key.length(), 1);
            } else if (path.equals("/mt") && q.containsKey("zoom")) {
                // Google map: x, y and zoom counted down from 17 for the whole world
                tile(ex, "Google map", num(q, "x"), num(q, "y"), 18 - num(q, "zoom"), 2);
            } else if (ve.matches()) {
                // Virtual Earth: one digit a level, 0 1 / 2 3 for the quarters
                String key = ve.group(2);
                int x = 0, y = 0;
                for (int i = 0; i < key.length(); i++) {
                    int d = key.charAt(i) - '0';
                    x = 2 * x + (d & 1);
                    y = 2 * y + (d >> 1);
                }
                tile(ex, "VE " + ve.group(1) + key, x, y, key.length() + 1, ve.group(1).equals("h") ? 1 : 2);
            } else if ((path.equals("/tile") || path.equals("/png")) && q.containsKey("z")) {
                // Yahoo: z counted down from 18, y counted up from the equator
                int level = 19 - num(q, "z");
                int y = (1 << level - 1) / 2 - 1 - num(q, "y");
                tile(ex, "Yahoo " + path.substring(1), num(q, "x"), y, level, path.equals("/tile") ? 1 : 2);
            } else {
                File f = new File(folder, path);
                if (f.isFile()) {
                    send(ex, 200, path.endsWith(".txt") ? "text/plain" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Draws the tile: layer 1 an opaque JPEG with a colour of its map type and a checker tint by
     * x + y; layer 2 a PNG that is clear apart from a light tint, a road-like cross and its text,
     * so that it shows over layer 1.
     */
    private static void tile(HttpExchange ex, String name, int x, int y, int level, int layer) throws IOException {
        int hue = name.startsWith("Google") ? 0 : name.startsWith("VE") ? 1 : 2;
        BufferedImage img = new BufferedImage(256, 256, layer == 1 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color base = Color.getHSBColor(hue / 3f + ((x + y) & 1) * 0.08f, 0.45f, 0.55f + 0.1f * (level % 4));
        Color ink = layer == 1 ? Color.WHITE : new Color(0x8000A0);
        g.setColor(layer == 1 ? base : new Color(255, 255, 230, 90));
        g.fillRect(0, 0, 256, 256);
        g.setColor(layer == 1 ? base.darker() : new Color(255, 208, 0, 160));
        for (int i = 32; i < 256 && layer == 1; i += 32) {
            g.drawLine(i, 0, i, 255);
            g.drawLine(0, i, 255, i);
        }
        if (layer == 2) {
            g.setStroke(new BasicStroke(8));
            g.drawLine(0, 96 + 16 * (x & 3), 255, 160 - 16 * (y & 3));
            g.drawLine(96 + 16 * (y & 3), 0, 160 - 16 * (x & 3), 255);
        }
        g.setStroke(new BasicStroke(2));
        g.setColor(ink);
        g.drawRect(1, 1, 253, 253);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        int ty = layer == 1 ? 100 : 150;
        g.drawString(name, 12, ty);
        g.drawString("x=" + x + " y=" + y, 12, ty + 15);
        g.drawString("level " + level + " layer " + layer, 12, ty + 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, layer == 1 ? "jpeg" : "png", out);
        send(ex, 200, layer == 1 ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return m;
    }

    private static int num(Map<String, String> q, String name) {
        return Integer.parseInt(q.get(name));
    }
}
