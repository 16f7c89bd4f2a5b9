// Stand-in for the app's servers (not the real thing): one in-memory HTTPS server that answers every
// host and path the client calls. Route groups (areas) are registered in AREAS below.
package stubs.server;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class StubServer {
    static final ObjectMapper M = new ObjectMapper();
    static final String API = "/api/mobile/v1", APP = "control.app-portal.example", POSTERS = "control.posters.example",
        BANNERS = "control.streamapp.example", RADAR = "control.streamradar.example", MEDIA = "control.mediahost.example",
        TMDB = "image.tmdb.org";
    /** Every route group, in one place. Later areas (lounge, chat, live, offers, push, updates) are added here. */
    static final List<Area> AREAS = List.of(new Accounts(), new Catalogue(), new Browse(), new Playback(),
        new Watching(), new Images(), new Radar(), new Sponsors(),
        new Chat(), new Live(),
        new Profiles(),
        new Offers(),
        new Releases(),
        new Rooms(), new Realtime(), new Premiere(),
        new Lounge());
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static Router router;
    private static HttpsServer server;

    /** Once per JVM: the marker property also covers copies of this class in other class loaders (Robolectric sandboxes). */
    public static synchronized void ensureStarted() {
        if (server != null || System.getProperty("stubs.started") != null) return;
        try {
            SSLContext ssl = tls();
            System.setProperty("java.awt.headless", "true");
            Catalog.load(Path.of(System.getProperty("stubs.dir", "stubs"), "server", "catalog.json"));
            router = new Router();
            for (Area a : AREAS) a.register(router);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 443)), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            // The dispatcher thread inherits daemon status from the starting thread, so it cannot keep a test JVM alive.
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            server = s;
            System.setProperty("stubs.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start (run stubs/tls.sh first?)", e);
        }
    }

    /** TLS with the stand-in's self-signed certificate (made by stubs/tls.sh). */
    static SSLContext tls() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stubs.keystore", "target/stubs-tls/server.p12")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stand-in servers listening on 127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    /** Forgets all accounts, tokens and sessions; the catalogue stays. Also POST /_stub/reset. */
    public static void reset() { synchronized (Store.class) { Store.reset(); AREAS.forEach(Area::reset); } }

    /** Puts an account on a plan (free, premium, family) for some days (0 = no end). Also POST /_stub/plan {email, plan, days}. */
    public static void setPlan(String email, String plan, int days) {
        synchronized (Store.class) { Accounts.setPlan(Store.byEmail(email), plan, days); }
    }

    private static void serve(HttpExchange x) throws IOException {
        Reply out;
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            Req r = new Req(x, host);
            synchronized (Store.class) { out = Reply.of(router.dispatch(r)); }
        } catch (Fail f) {
            out = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            out = Reply.json(500, msg("Server Error"));
        }
        x.getResponseHeaders().set("Content-Type", out.type());
        x.sendResponseHeaders(out.status(), out.body().length == 0 ? -1 : out.body().length);
        try (OutputStream o = x.getResponseBody()) { o.write(out.body()); }
    }

    // ---- shared helpers ----
    static long now() { return System.currentTimeMillis(); }

    static String time(long ms) { return TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())); }

    /** A JSON object from key/value pairs; values go through Jackson (null becomes JSON null). */
    static ObjectNode o(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return n;
    }

    static ObjectNode msg(String m) { return o("message", m); }

    /** A 422 validation failure in the shape {message, errors: {field: [text]}}. */
    static Fail invalid(String field, String text) { return new Fail(422, o("message", text, "errors", o(field, List.of(text)))); }

    static Fail notFound(String text) { return new Fail(404, o("ok", false, "message", text)); }

    interface Area {
        void register(Router r);

        default void reset() {}
    }

    @FunctionalInterface
    interface Handler { Object handle(Req r) throws Exception; }

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object o) {
            try { return new Reply(status, "application/json", M.writeValueAsBytes(o)); }
            catch (IOException e) { throw new IllegalStateException(e); }
        }

        static Reply of(Object o) { return o instanceof Reply r ? r : json(200, o); }
    }

    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(int status, Object body) { super(String.valueOf(body), null, false, false); reply = Reply.json(status, body); }
    }

    /** Matches host + method + path; "{name}" captures one segment, a last "*" the rest. */
    static final class Router {
        private record Route(String host, String method, String[] parts, Handler h) {}

        private final List<Route> routes = new ArrayList<>();

        void get(String host, String path, Handler h) { routes.add(new Route(host, "GET", path.split("/"), h)); }

        void post(String host, String path, Handler h) { routes.add(new Route(host, "POST", path.split("/"), h)); }

        void put(String host, String path, Handler h) { routes.add(new Route(host, "PUT", path.split("/"), h)); }

        /** Any other method (PATCH, DELETE). */
        void on(String method, String host, String path, Handler h) { routes.add(new Route(host, method, path.split("/"), h)); }

        Object dispatch(Req r) throws Exception {
            String[] p = r.path.split("/");
            boolean other = false;
            for (Route rt : routes) {
                if (!rt.host.equals(r.host) || !match(rt.parts, p, r.params)) continue;
                if (rt.method.equals(r.method)) return rt.h.handle(r);
                other = true;
            }
            throw other ? new Fail(405, msg("Method not allowed.")) : notFound("Not found.");
        }

        private static boolean match(String[] want, String[] got, Map<String, String> out) {
            out.clear();
            boolean rest = want.length > 0 && want[want.length - 1].equals("*");
            if (rest ? got.length < want.length : got.length != want.length) return false;
            for (int i = 0; i < want.length; i++) {
                String w = want[i], g = URLDecoder.decode(got[i], StandardCharsets.UTF_8);
                if (rest && i == want.length - 1) out.put("*", String.join("/", List.of(got).subList(i, got.length)));
                else if (w.startsWith("{")) out.put(w.substring(1, w.length() - 1), g);
                else if (!w.equals(g)) return false;
            }
            return true;
        }
    }

    /** One request: path params, query, JSON body and the bearer token's account. */
    static final class Req {
        final HttpExchange x;
        final String host, method, path;
        final Map<String, String> params = new HashMap<>(), query = new HashMap<>();
        final JsonNode body;

        Req(HttpExchange x, String host) throws IOException {
            this.x = x;
            this.host = host;
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            byte[] b = x.getRequestBody().readAllBytes();
            try { body = b.length == 0 ? M.createObjectNode() : M.readTree(b); }
            catch (IOException e) { throw new Fail(400, msg("The request body is not valid JSON.")); }
        }

        String p(String k) { return params.get(k); }

        /** A body field, else a query parameter; null when absent, JSON null or blank. */
        String s(String k) {
            JsonNode n = body.get(k);
            String v = n != null && !n.isNull() ? n.asText() : query.get(k);
            return v == null || v.isBlank() ? null : v;
        }

        String need(String k, String label) {
            String v = s(k);
            if (v == null) throw invalid(k, "The " + label + " field is required.");
            return v;
        }

        int i(String k, int def) {
            try { return Integer.parseInt(s(k)); } catch (RuntimeException e) { return def; }
        }

        String token() {
            String h = x.getRequestHeaders().getFirst("Authorization");
            return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
        }

        Store.User userOrNull() { return Store.userFor(token()); }

        Store.User user() {
            Store.User u = userOrNull();
            if (u == null) throw new Fail(401, msg("Unauthenticated."));
            return u;
        }
    }
}
