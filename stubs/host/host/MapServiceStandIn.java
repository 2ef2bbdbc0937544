/*
 * Host stand-in for the map service (static map images and reverse geocoding), a small HTTP
 * server on this machine. It listens at the app's map_service_url setting; start() starts it
 * once, in a process where Robolectric gives the app's resources.
 *
 * HTTP API (GET, query parameters):
 *   /staticmap?center=LAT,LNG&zoom=Z&type=normal|satellite|terrain|hybrid&size=WxH
 *       image/png, W x H pixels (1..2048): a Web Mercator view (256 * 2^Z pixels round the
 *       world) centred on LAT,LNG. Ground colour by type, grid lines 180/2^Z degrees apart and
 *       a red dot at each place of the table below. 400 for a bad or missing parameter.
 *   /reverse?lat=LAT&lng=LNG[&max=N]
 *       application/json {"results":[{"addressLine","locality","subAdminArea","adminArea",
 *       "countryName","countryCode","lat","lng"}, ...]}: the places of the table within
 *       30 km, nearest first, at most N (default 1); an empty list when none is near.
 */
package host;

import com.dratara.weather.timestamp.camera.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class MapServiceStandIn {
    /** lat, lng, address line, locality, sub-admin area, admin area, country, country code */
    static final String[][] PLACES = {
        {"40.7282", "-74.0776", "30 Journal Square", "Jersey City", "Hudson County", "New Jersey", "United States", "US"},
        {"40.7440", "-74.0324", "1 Washington Street", "Hoboken", "Hudson County", "New Jersey", "United States", "US"},
        {"40.7580", "-73.9855", "1 Times Square", "New York", "New York County", "New York", "United States", "US"},
        {"51.5007", "-0.1246", "Westminster Bridge Road", "London", "Greater London", "England", "United Kingdom", "GB"},
        {"48.8584", "2.2945", "5 Avenue Anatole France", "Paris", "Paris", "Ile-de-France", "France", "FR"},
        {"35.6586", "139.7454", "4-2-8 Shibakoen", "Tokyo", "Minato", "Tokyo", "Japan", "JP"},
        {"-33.8568", "151.2153", "Bennelong Point", "Sydney", "Sydney", "New South Wales", "Australia", "AU"},
    };
    /** ground and grid colours by type */
    private static final Map<String, int[]> STYLES = Map.of(
            "normal", new int[] {0xEDE6D6, 0xB0A890}, "satellite", new int[] {0x2F4F2F, 0x3F5F3F},
            "terrain", new int[] {0xD9C9A3, 0xA0826D}, "hybrid", new int[] {0x2F4F2F, 0xFFFFFF});
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.map_service_url));
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            s.createContext("/staticmap", e -> answer(e, "image/png", staticMap(query(e))));
            s.createContext("/reverse", e -> answer(e, "application/json", reverse(query(e))));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "map-service");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            // already served, by a copy of this class in another class loader
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static void answer(HttpExchange e, String type, byte[] body) throws IOException {
        if (body == null) {
            e.sendResponseHeaders(400, -1);
        } else {
            e.getResponseHeaders().set("Content-Type", type);
            e.sendResponseHeaders(200, body.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(body);
            }
        }
        e.close();
    }

    private static double x(double lng, double world) {
        return (lng + 180) / 360 * world;
    }

    private static double y(double lat, double world) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    private static byte[] staticMap(Map<String, String> q) throws IOException {
        int[] style = STYLES.get(q.get("type"));
        String[] center = q.getOrDefault("center", "").split(",");
        String[] size = q.getOrDefault("size", "").split("x");
        int w;
        int h;
        double world;
        double cx;
        double cy;
        try {
            w = Integer.parseInt(size[0]);
            h = Integer.parseInt(size[1]);
            world = 256 * Math.pow(2, Integer.parseInt(q.get("zoom")));
            cx = x(Double.parseDouble(center[1]), world) - w / 2.0;
            cy = y(Double.parseDouble(center[0]), world) - h / 2.0;
        } catch (RuntimeException e) {
            return null;
        }
        if (style == null || w < 1 || h < 1 || w > 2048 || h > 2048) {
            return null;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(style[0]));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(style[1]));
        double step = 180 / (world / 256);
        for (double lng = Math.floor((cx / world * 360 - 180) / step) * step; x(lng, world) < cx + w; lng += step) {
            int px = (int) Math.round(x(lng, world) - cx);
            g.drawLine(px, 0, px, h);
        }
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * (cy + h) / world)));
        for (double lat = Math.floor(south / step) * step; y(lat, world) > cy && lat < 90; lat += step) {
            int py = (int) Math.round(y(lat, world) - cy);
            g.drawLine(0, py, w, py);
        }
        g.setColor(Color.RED);
        for (String[] p : PLACES) {
            int px = (int) Math.round(x(Double.parseDouble(p[1]), world) - cx);
            int py = (int) Math.round(y(Double.parseDouble(p[0]), world) - cy);
            g.fillOval(px - 4, py - 4, 9, 9);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static byte[] reverse(Map<String, String> q) {
        double lat;
        double lng;
        int max;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng"));
            max = Integer.parseInt(q.getOrDefault("max", "1"));
        } catch (RuntimeException e) {
            return null;
        }
        List<String[]> near = new ArrayList<>();
        for (String[] p : PLACES) {
            if (km(lat, lng, Double.parseDouble(p[0]), Double.parseDouble(p[1])) <= 30) {
                near.add(p);
            }
        }
        near.sort((a, b) -> Double.compare(km(lat, lng, Double.parseDouble(a[0]), Double.parseDouble(a[1])),
                km(lat, lng, Double.parseDouble(b[0]), Double.parseDouble(b[1]))));
        StringBuilder json = new StringBuilder("{\"results\":[");
        String[] keys = {"addressLine", "locality", "subAdminArea", "adminArea", "countryName", "countryCode"};
        for (int i = 0; i < near.size() && i < max; i++) {
            String[] p = near.get(i);
            json.append(i > 0 ? ",{" : "{");
            for (int k = 0; k < keys.length; k++) {
                json.append('"').append(keys[k]).append("\":\"").append(p[k + 2]).append("\",");
            }
            json.append("\"lat\":").append(p[0]).append(",\"lng\":").append(p[1]).append('}');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
