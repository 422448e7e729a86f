/*
 * Stand-in for the weather server (api.openweathermap.org), which can't be had here: answers
 * GET data/2.5/weather?q=<city> from a data file of "city=icon" lines, as {"cod":200,
 * "weather":[{"icon":...}]}, or 404 {"cod":"404"} for a city it doesn't know.
 * Run: java -cp target/test-classes stubs.WeatherServer <data file> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class WeatherServer {
    private final HttpServer mServer;

    public WeatherServer(File data, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/data/2.5/weather", ex -> {
            Map<String, String> icons = AppServer.form(String.join("&", Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)));
            String icon = icons.get(AppServer.form(ex.getRequestURI().getRawQuery()).get("q"));
            if (icon == null) AppServer.answer(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes(StandardCharsets.UTF_8));
            else AppServer.answer(ex, "{\"cod\":200,\"weather\":[{\"icon\":" + AppServer.quote(icon) + "}]}");
        });
        mServer.start();
    }

    /** The base address to give the app (the davranis.weather property). */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Weather server at " + new WeatherServer(new File(args[0]), Integer.parseInt(args[1])).url());
    }
}
