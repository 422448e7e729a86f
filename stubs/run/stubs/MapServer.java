/*
 * Stand-in for the map server (overpass-api.de), which can't be had here: answers
 * GET api/interpreter?data=way(around:R,LAT,LON)... with the ways of a data file that lie within R
 * metres of the point, as OSM XML with their highway and maxspeed tags. The data file has a way a
 * line: "highway;maxspeed;lat,lon;lat,lon...".
 * Run: java -cp target/test-classes stubs.MapServer <data file> <port>
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapServer {
    private static final Pattern AROUND = Pattern.compile("around:([-0-9.]+),([-0-9.]+),([-0-9.]+)\\)");
    private final File mData;
    private final ServerSocket mServer;

    // A plain socket server: the app sends the query's quotes and brackets unescaped, as the real
    // server takes them, and com.sun.net.httpserver refuses such a request line.
    public MapServer(File data, int port) throws IOException {
        mData = data;
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!mServer.isClosed())
                try (Socket socket = mServer.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String target = in.readLine().split(" ")[1];
                    while (!in.readLine().isEmpty()) ;
                    byte[] xml = ways(URLDecoder.decode(target, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/osm3s+xml\r\nContent-Length: " + xml.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(xml);
                } catch (IOException | RuntimeException e) {
                    // closed, or a request it can't read
                }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private String ways(String query) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n");
        Matcher around = AROUND.matcher(query);
        if (around.find()) {
            double radius = Double.parseDouble(around.group(1));
            double lat = Double.parseDouble(around.group(2)), lon = Double.parseDouble(around.group(3));
            int id = 0;
            for (String line : Files.readAllLines(mData.toPath(), StandardCharsets.UTF_8)) {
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
        }
        return xml.append("</osm>\n").toString();
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The base address to give the app (the davranis.map property). */
    public String url() {
        return "http://127.0.0.1:" + mServer.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        mServer.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Map server at " + new MapServer(new File(args[0]), Integer.parseInt(args[1])).url());
    }
}
