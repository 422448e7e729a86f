/*
 * Stand-in for the app's own server (http://app-server.example/), which can't be had here: a small
 * working replacement that keeps users, passwords, friends, pictures, backups, the event of the
 * moment and the daily questions. Its protocol is written in README.md. Data files, in the folder
 * it is given: events.txt ("start#title#desc#end#bonusAction#bonusCoef#malusAction#malusCoef" a
 * line, dates dd/MM/yyyy), questions.txt ("dd/MM/yyyy#question#good_good/choice/choice" a line),
 * pictures/<carnet number or Facebook id>.png.
 * Run: java -cp target/test-classes:target/classes stubs.AppServer <data folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final File mData;
    private final HttpServer mServer;
    public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    public final Map<String, Set<String>> friends = new HashMap<>();
    public final Map<String, Set<String>> requests = new HashMap<>(); // asked -> who asked
    public final Map<String, byte[]> files = new HashMap<>();

    public AppServer(File data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer(ex, 500, new byte[0]);
            }
        });
        mServer.start();
    }

    /** The base address to give the app (the davranis.server property). */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("App server at " + server.url());
    }

    static Map<String, String> form(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    static void answer(HttpExchange ex, String text) throws IOException {
        answer(ex, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> f = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? form(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        String me = f.getOrDefault("carnet_number", q.get("carnet_number"));

        if (path.startsWith("files/")) {
            String carnet = path.substring(6);
            if (ex.getRequestMethod().equals("POST")) {
                files.put(carnet, body);
                answer(ex, "success");
            } else if (files.containsKey(carnet)) answer(ex, 200, files.get(carnet));
            else answer(ex, 404, new byte[0]);
            return;
        }
        switch (path) {
            case "user": {
                Map<String, String> user = q.containsKey("fb_id") ? byField("fb_id", q.get("fb_id")) : users.get(me);
                if (user == null) answer(ex, 404, new byte[0]);
                else answer(ex, json(user));
                return;
            }
            case "user/save": {
                Map<String, String> old = users.get(me);
                if (old != null && old.get("password").equals(f.get("password"))) f.put("need_reset", old.get("need_reset"));
                else f.put("need_reset", "0");
                users.put(me, f);
                answer(ex, "success");
                return;
            }
            case "reset_password": {
                Map<String, String> user = users.get(me);
                boolean own = user != null && user.get("email").equalsIgnoreCase(f.get("email"));
                if (own) user.put("need_reset", "1");
                answer(ex, own ? "success" : "error");
                return;
            }
            case "picture": {
                Map<String, String> byFb = byField("fb_id", q.get("id"));
                File picture = new File(mData, "pictures/" + q.get("id") + ".png");
                if (!picture.exists() && byFb != null) picture = new File(mData, "pictures/" + byFb.get("carnet_number") + ".png");
                if (picture.exists()) answer(ex, 200, Files.readAllBytes(picture.toPath()));
                else answer(ex, 404, new byte[0]);
                return;
            }
            case "awaiting":
                answer(ex, String.join("\n", set(requests, me)));
                return;
            case "friends":
                answer(ex, String.join("\n", ranking(me, q.get("ranking"))));
                return;
            case "friends/add": {
                Map<String, String> other = users.containsKey(f.get("friend")) ? users.get(f.get("friend")) : byField("email", f.get("friend"));
                String friend = other == null ? null : other.get("carnet_number");
                if (friend == null || friend.equals(me)) answer(ex, "no_friend");
                else if (set(friends, me).contains(friend) || set(requests, friend).contains(me)) answer(ex, "exist");
                else {
                    set(requests, friend).add(me);
                    answer(ex, "success");
                }
                return;
            }
            case "friends/confirm": {
                boolean asked = set(requests, me).remove(f.get("friend"));
                if (asked) {
                    set(friends, me).add(f.get("friend"));
                    set(friends, f.get("friend")).add(me);
                }
                answer(ex, asked ? "success" : "error");
                return;
            }
            case "friends/remove": {
                boolean removed = set(friends, me).remove(f.get("friend")) | set(requests, me).remove(f.get("friend"));
                set(friends, f.get("friend")).remove(me);
                answer(ex, removed ? "success" : "error");
                return;
            }
            case "event":
                for (String[] event : lines("events.txt"))
                    if (!today().isBefore(LocalDate.parse(event[0], DATE)) && !today().isAfter(LocalDate.parse(event[3], DATE))) {
                        answer(ex, String.join("#", List.of(event).subList(1, 8)));
                        return;
                    }
                answer(ex, "");
                return;
            case "question":
            case "answers":
                for (String[] question : lines("questions.txt"))
                    if (LocalDate.parse(question[0], DATE).equals(today())) {
                        answer(ex, question[path.equals("question") ? 1 : 2]);
                        return;
                    }
                answer(ex, "");
                return;
            default:
                answer(ex, 404, new byte[0]);
        }
    }

    static String json(Map<String, String> object) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : object.entrySet())
            json.append(json.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        return json.append('}').toString();
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray())
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        return quoted.append('"').toString();
    }

    LocalDate today() {
        return LocalDate.now();
    }

    private List<String[]> lines(String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        File file = new File(mData, name);
        if (file.exists())
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty()) lines.add(line.split("#"));
        return lines;
    }

    private Map<String, String> byField(String field, String value) {
        for (Map<String, String> user : users.values())
            if (value != null && !value.isEmpty() && value.equalsIgnoreCase(user.get(field))) return user;
        return null;
    }

    private static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new HashSet<>());
    }

    private List<String> ranking(String me, String ranking) {
        List<String> list = new ArrayList<>(set(friends, me));
        if (ranking.equals("list")) return list;
        list.add(me);
        String field = ranking.equals("week") ? "weekly_points" : ranking.equals("full") ? "total_points" : "current_serie";
        list.sort(Comparator.comparingInt((String c) -> points(c, field)).reversed());
        return list;
    }

    private int points(String carnet, String field) {
        Map<String, String> user = users.get(carnet);
        return user == null ? 0 : Integer.parseInt(user.getOrDefault(field, "0"));
    }
}
