// Stand-in for the signage server the player logs in to, syncs from and reports to; the real one
// cannot be had here. JDK HTTP server (com.sun.net.httpserver) and Gson; answers from a data folder on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the signage server the player logs in to, syncs from and reports to; the real one
 * cannot be had here.
 *
 * <p>Answers the player's form POSTs (or GETs with the same fields in the query string) to the base
 * URL: {@code t=login}, {@code t=pack}, {@code t=ping} (with {@code r}, the play report) and
 * {@code t=tpl_<name>}, and serves media under {@code /data/<cid>/<file>}. Every answer is computed
 * from the request and the data folder (layout in stubs/server/README.md). Listens on 127.0.0.1 only.
 */
public class SignageServer {

    /** Numbers read as Long where whole, so ids and times are written back as they were. */
    private static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().serializeNulls().create();

    private final File dataDir;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    public SignageServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Base URL, with trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Args: dataDir [port]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        SignageServer s = new SignageServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("Signage stand-in on " + s.url() + " serving " + s.dataDir.getAbsolutePath());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/data/") && !"POST".equals(ex.getRequestMethod())) {
                serveFile(ex, path.substring("/data/".length()));
                return;
            }
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            if ("POST".equals(ex.getRequestMethod())) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
            }
            String t = f.getOrDefault("t", "").toLowerCase();
            if (t.startsWith("tpl_")) {
                String name = f.get("t").substring(4);
                File layout = new File(dataDir, "modules/" + name + ".json");
                if (!safeName(name) || !layout.isFile()) {
                    send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", Files.readAllBytes(layout.toPath()));
                }
                return;
            }
            Object reply;
            synchronized (this) {
                reply = t.equals("login") ? login(f) : (t.equals("pack") || t.equals("ping")) ? pack(f) : null;
            }
            if (reply == null) {
                send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", JSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        String[] parts = rel.split("/");
        File file = parts.length == 2 && safeName(parts[0]) && safeName(parts[1])
                ? new File(dataDir, "media/" + parts[0] + "/" + parts[1]) : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    private static boolean safeName(String s) {
        return !s.isEmpty() && !s.contains("..") && !s.contains("/") && !s.contains("\\");
    }

    // ---- tasks ----

    @SuppressWarnings("unchecked")
    private List<Object> accounts() throws IOException {
        return (List<Object>) JSON.fromJson(read(new File(dataDir, "accounts.json")), Object.class);
    }

    private Object login(Map<String, String> f) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Object o : accounts()) {
            Map<?, ?> acc = (Map<?, ?>) o;
            if (acc.get("user").equals(f.get("user")) && ((String) acc.get("pass_md5")).equalsIgnoreCase(f.getOrDefault("pass", ""))) {
                reply.put("logged", "1");
                reply.put("cid", str(acc.get("cid")));
                reply.put("service_version", str(acc.get("service_version")));
                int n = 0;
                for (Object p : (List<?>) acc.get("playlists")) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", ((Map<?, ?>) p).get("name"));
                    entry.put("playlist_id", str(((Map<?, ?>) p).get("id")));
                    entry.put("security_key", ((Map<?, ?>) p).get("key"));
                    reply.put(String.valueOf(n++), entry);
                }
                return reply;
            }
        }
        reply.put("logged", "0");
        return reply;
    }

    private Object pack(Map<String, String> f) throws IOException {
        Map<?, ?> account = null;
        String pid = f.getOrDefault("c", "");
        for (Object o : accounts()) {
            Map<?, ?> acc = (Map<?, ?>) o;
            if (!str(acc.get("cid")).equals(f.get("u"))) continue;
            for (Object p : (List<?>) acc.get("playlists")) {
                Map<?, ?> pl = (Map<?, ?>) p;
                if (str(pl.get("id")).equals(pid) && str(pl.get("key")).equals(f.get("s"))) account = acc;
            }
        }
        File plFile = new File(dataDir, "playlists/" + pid + ".json");
        if (account == null || !safeName(pid) || !plFile.isFile()) return new LinkedHashMap<String, Object>();
        String cid = str(account.get("cid"));
        String base = url() + "data/" + cid + "/";
        Map<?, ?> data = (Map<?, ?>) JSON.fromJson(read(plFile), Object.class);

        List<Object> items = new ArrayList<>();
        Set<String> modules = new LinkedHashSet<>();
        Set<String> media = new LinkedHashSet<>();
        for (Object o : (List<?>) data.get("items")) {
            Map<String, Object> item = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> item.put((String) k, v));
            String module = str(item.get("module"));
            File layout = new File(dataDir, "modules/" + module + ".json");
            modules.add("tpl_" + module + "?" + version(layout));
            Object file = item.remove("file");
            if (file != null) {
                String u = base + file + "?" + version(new File(dataDir, "media/" + cid + "/" + file));
                item.put("url", u);
                media.add(u);
                // the media field is the one the module's layout names on its image/video view
                if (layout.isFile()) {
                    for (Object view : ((Map<?, ?>) JSON.fromJson(read(layout), Object.class)).values()) {
                        Map<?, ?> v = (Map<?, ?>) view;
                        if (!"TextView".equals(v.get("view")) && v.get("data") != null) item.put(str(v.get("data")), u);
                    }
                }
            }
            items.add(item);
        }
        List<Object> songs = new ArrayList<>();
        for (Object o : data.get("songs") == null ? List.of() : (List<?>) data.get("songs")) {
            Map<String, Object> song = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> song.put((String) k, v));
            song.putIfAbsent("module", "song");
            Object file = song.remove("file");
            String u = base + file + "?" + version(new File(dataDir, "media/" + cid + "/" + file));
            song.put("url", u);
            media.add(u);
            songs.add(song);
        }
        modules.add(base + "loading.jpg?" + version(new File(dataDir, "media/" + cid + "/loading.jpg")));

        Map<String, Object> download = new LinkedHashMap<>();
        download.put("modules", new ArrayList<Object>(modules));
        int n = 0;
        for (String u : media) download.put(String.valueOf(n++), u);

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Playlist", items);
        reply.put("Songs", songs);
        reply.put("Download", download);
        reply.put("time", System.currentTimeMillis());
        reply.put("pid", md5(JSON.toJson(items) + JSON.toJson(download)));
        reply.put("pid_cli", md5(JSON.toJson(account)));
        reply.put("pid_songs", md5(JSON.toJson(songs)));
        reply.put("count", String.valueOf(items.size()));

        File cmd = new File(dataDir, "commands/" + pid + ".txt");
        if (cmd.isFile()) {
            String c = read(cmd).trim();
            Files.delete(cmd.toPath());
            if (!c.isEmpty()) reply.put("cmd", c);
        }
        if (f.get("r") != null) {
            Files.write(new File(dataDir, "reports.log").toPath(),
                    (f.get("r").replace('\n', ' ').replace('\r', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return reply;
    }

    private static long version(File f) {
        return f.lastModified();
    }

    private static String str(Object o) {
        return String.valueOf(o);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
