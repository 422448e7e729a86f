/*
 * Stand-in for the map server (overpass-api.de), which can't be had here: answers
 * GET api/interpreter?data=way(around:R,LAT,LON)... with the ways of a data file that lie within R
 * metres of the point, as OSM XML with their highway and maxspeed tags. The data file has a way a
 * line: "highway;maxspeed;lat,lon;lat,lon...".
 * Run: java -cp target/test-classes stubs.MapServer <data file> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapServer {
    private static final Pattern AROUND = Pattern.compile("around:([-0-9.]+),([-0-9.]+),([-0-9.]+)\\)");
    private final HttpServer mServer;

    public MapServer(File data, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/interpreter", ex -> {
            Matcher around = AROUND.matcher(AppServer.form(ex.getRequestURI().getRawQuery()).getOrDefault("data", ""));
            if (!around.find()) {
                AppServer.answer(ex, 400, new byte[0]);
                return;
            }
            double radius = Double.parseDouble(around.group(1));
            double lat = Double.parseDouble(around.group(2)), lon = Double.parseDouble(around.group(3));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n");
            int id = 0;
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                String[] way = line.split(";");
                id++;
                boolean near = false;
                for (int i = 2; i < way.length; i++) {
                    String[] point = way[i].split(",");
                    near |= metres(lat, lon, Double.parseDouble(point[0]), Double.parseDouble(point[1])) <= radius;
                }
                if (near)
                    xml.append("  <way id=\"").append(id).append("\">\n    <tag k=\"highway\" v=\"").append(way[0])
                            .append("\"/>\n    <tag k=\"maxspeed\" v=\"").append(way[1]).append("\"/>\n  </way>\n");
            }
            AppServer.answer(ex, xml.append("</osm>\n").toString());
        });
        mServer.start();
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The base address to give the app (the davranis.map property). */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Map server at " + new MapServer(new File(args[0]), Integer.parseInt(args[1])).url());
    }
}
