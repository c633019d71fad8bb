/*
 * Stand-in for the net radar server's side of the exchange.
 * Request query: name, pass, lat, lon, alt, speed, course (URL-encoded). The first request of a
 * name sets its password; a wrong one is answered "ERR ...". Reply: the other users, one a line:
 * name, lat, lon, alt, speed, course, age in seconds, separated by tabs.
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RadarBoard {

    /** name -> {pass, lat, lon, alt, speed, course} and the arrival time of the position. */
    private static final Map<String, String[]> users = new LinkedHashMap<>();
    private static final Map<String, Long> times = new HashMap<>();

    /** Takes one request's query string, answers with the reply body. */
    public static synchronized String exchange(String query) {
        Map<String, String> q = new HashMap<>();
        for (String part : (query == null ? "" : query).split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            try {
                q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return "ERR bad query";
            }
        }
        String name = q.getOrDefault("name", "").replaceAll("[\\t\\r\\n]", " ").trim();
        String pass = q.getOrDefault("pass", "");
        if (name.isEmpty()) return "ERR no name";
        String[] old = users.get(name);
        if (old != null && !old[0].equals(pass)) return "ERR wrong password";
        String[] rec = {pass, "0", "0", "0", "0", "0"};
        String[] keys = {"lat", "lon", "alt", "speed", "course"};
        for (int i = 0; i < keys.length; i++) {
            try {
                rec[i + 1] = String.valueOf(Double.parseDouble(q.getOrDefault(keys[i], "0")));
            } catch (NumberFormatException e) {
                return "ERR bad " + keys[i];
            }
        }
        long now = System.currentTimeMillis();
        users.put(name, rec);
        times.put(name, now);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : users.entrySet()) {
            if (e.getKey().equals(name)) continue;
            String[] r = e.getValue();
            sb.append(e.getKey());
            for (int i = 1; i < r.length; i++) sb.append('\t').append(r[i]);
            sb.append('\t').append((now - times.get(e.getKey())) / 1000).append('\n');
        }
        return sb.toString();
    }
}
