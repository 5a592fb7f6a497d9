// Stand-in for the image service the app reads from (the real one cannot be had here): a small
// HTTPS server over a PhotoStore, serving the API read off the app's Utils/loaders.
package com.obdalio.imgservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server on 127.0.0.1 (GET only) with the endpoints under /api/v1 the app uses: summary,
 * data/by-count, img/by-count, img (avatar), counts, redirect/by-count. Everything else is 404.
 */
public class ImageService {
    public static final String PASSWORD = "changeit";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final PhotoStore store;
    private final HttpsServer server;
    private final ExecutorService pool;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();
    private volatile boolean failing;

    /** Starts the server at once on 127.0.0.1:port (0 = a free port). */
    public ImageService(Path keystore, PhotoStore store, int port) throws IOException {
        this.store = store;
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS"); // no provider named: Robolectric's Conscrypt must be usable
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS from " + keystore, e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "imgservice-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ImageService start(Path keystore, PhotoStore store) throws IOException {
        return new ImageService(keystore, store, 0);
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String getBaseUrl() { return "https://localhost:" + getPort(); }
    public PhotoStore getStore() { return store; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** When on, every request is answered 500 (still counted). */
    public void setFailing(boolean failing) { this.failing = failing; }

    /** Number of requests whose path (no query) starts with pathPrefix; "" gives the total. */
    public int requestCount(String pathPrefix) {
        int sum = 0;
        for (Map.Entry<String, AtomicInteger> e : counts.entrySet())
            if (e.getKey().startsWith(pathPrefix)) sum += e.getValue().get();
        return sum;
    }

    /** Request URIs (path?query) in arrival order. */
    public List<String> requests() { return new ArrayList<>(requests); }

    public void resetCounts() { counts.clear(); requests.clear(); }

    private static final class Resp {
        final int code; final String type; final byte[] body; final String location;
        Resp(int code, String type, byte[] body, String location) {
            this.code = code; this.type = type; this.body = body; this.location = location;
        }
    }

    private static Resp json(String s) { return new Resp(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null); }
    private static Resp status(int code) { return new Resp(code, "text/plain; charset=utf-8", (code + "\n").getBytes(StandardCharsets.UTF_8), null); }
    private static final Resp NOT_FOUND = status(404);

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            requests.add(query == null ? path : path + "?" + query);
            Resp r;
            try {
                r = failing ? status(500) : !"GET".equals(ex.getRequestMethod()) ? status(405) : route(path, query);
            } catch (RuntimeException e) {
                r = status(500);
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private Resp route(String path, String rawQuery) {
        if (!path.startsWith("/api/v1/")) return NOT_FOUND;
        String[] s = path.substring("/api/v1/".length()).split("/", -1);
        for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        boolean byCount = s.length == 4 && s[1].equals("by-count");
        if (s.length == 1 && s[0].equals("summary")) return summary();
        if (s.length == 3 && s[0].equals("counts")) return countsOn(s[1], s[2]);
        if (s.length == 3 && s[0].equals("img")) {
            PhotoStore.Photo p = find(s[1], s[2]);
            return p == null || !"avatar".equals(q.get("imgType")) ? NOT_FOUND : image(64, 64, p.colour);
        }
        if (!byCount) return NOT_FOUND;
        PhotoStore.Photo p = find(s[2], s[3]);
        if (p == null) return NOT_FOUND;
        switch (s[0]) {
            case "data": return json(data(p));
            case "img": {
                String t = q.get("imgType");
                if ("large".equals(t) || "original".equals(t)) return image(p.width, p.height, p.colour);
                if ("medium".equals(t)) return image(half(p.width), half(p.height), p.colour);
                return NOT_FOUND;
            }
            case "redirect": {
                String f = q.get("field");
                String to = "page_url".equals(f) ? p.pageUrl : "photographer_url".equals(f) ? p.photographerUrl : null;
                return to == null ? NOT_FOUND : new Resp(302, null, new byte[0], to);
            }
            default: return NOT_FOUND;
        }
    }

    private PhotoStore.Photo find(String type, String count) {
        try { return store.get(type, Integer.parseInt(count)); } catch (NumberFormatException e) { return null; }
    }

    private static int half(int v) { return Math.max(1, v / 2); }

    private Resp summary() {
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (String type : store.types()) {
            List<PhotoStore.Photo> all = store.all(type);
            if (all.isEmpty()) continue;
            PhotoStore.Photo last = all.get(all.size() - 1);
            LocalDate newest = null;
            for (PhotoStore.Photo p : all) if (p.date != null && (newest == null || p.date.isAfter(newest))) newest = p.date;
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append(new Json().put("pdType", type).put("count", last.count).put("version", last.version)
                    .put("dateTime", newest == null ? null : DATE_TIME.format(newest.atStartOfDay().atOffset(ZoneOffset.UTC))));
        }
        return json(sb.append("]}").toString());
    }

    private Resp countsOn(String type, String date) {
        LocalDate d;
        try { d = LocalDate.parse(date); } catch (RuntimeException e) { return NOT_FOUND; }
        List<Integer> c = store.countsOn(type, d);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < c.size(); i++) sb.append(i > 0 ? "," : "").append(c.get(i));
        return json(sb.append(']').toString());
    }

    /** The record's data JSON, as DataParser reads it; null fields are left out. */
    String data(PhotoStore.Photo p) {
        String img = getBaseUrl() + "/api/v1/img/by-count/" + p.type + "/" + p.count + "?imgType=";
        Json imgs = new Json()
                .put("LARGE", new Json().put("url", img + "large").put("width", p.width).put("height", p.height)
                        .put("size", jpeg(p.width, p.height, p.colour).length))
                .put("MEDIUM", new Json().put("url", img + "medium").put("width", half(p.width)).put("height", half(p.height))
                        .put("size", jpeg(half(p.width), half(p.height), p.colour).length));
        return new Json().put("title", p.title).put("desc", p.desc).put("date", str(p.date))
                .put("photographerName", p.photographerName).put("photographerLocation", p.photographerLocation)
                .put("photographerUrl", p.photographerUrl).put("location", p.location).put("camera", p.camera)
                .put("focalLength", p.focalLength).put("shutterSpeed", p.shutterSpeed).put("aperture", p.aperture)
                .put("iso", p.iso).put("copyright", p.copyright).put("version", p.version).put("pageUrl", p.pageUrl)
                .put("count", p.count).put("dateTaken", str(p.dateTaken)).put("imgs", imgs).toString();
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }

    private Resp image(int w, int h, int rgb) { return new Resp(200, "image/jpeg", jpeg(w, h, rgb), null); }

    /** A solid-colour JPEG, cached per size and colour. */
    byte[] jpeg(int w, int h, int rgb) {
        return jpegs.computeIfAbsent(w + "x" + h + "/" + rgb, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb & 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(img, "jpg", out)) throw new IOException("no JPEG writer");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** Minimal JSON object writer: null values are skipped, Json values nest. */
    static final class Json {
        private final StringBuilder sb = new StringBuilder("{");

        Json put(String key, Object v) {
            if (v == null || (v instanceof Double && !Double.isFinite((Double) v))) return this;
            if (sb.length() > 1) sb.append(',');
            quote(sb, key).append(':');
            if (v instanceof String) quote(sb, (String) v);
            else sb.append(v); // Number, Boolean or nested Json
            return this;
        }

        @Override public String toString() { return sb + "}"; }

        static StringBuilder quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            return sb.append('"');
        }
    }

    /** java ... com.obdalio.imgservice.ImageService keystore.p12 store.txt [port] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ImageService <keystore.p12> <storeFile> [port]");
            System.exit(2);
        }
        PhotoStore store = new PhotoStore().load(Paths.get(args[1]));
        ImageService svc = new ImageService(Paths.get(args[0]), store, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(svc::stop));
        System.out.println(svc.getBaseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
