// Stand-in for the app's servers (not the real thing): the lounge's realtime server on the rooms host, a
// websocket (RFC 6455, text frames) speaking the Pusher channel protocol: subscribe, unsubscribe, events.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import stubs.server.Store.User;

final class Realtime implements Area {
    private static final int PORT = Integer.getInteger("stubs.realtime.port", 8080);
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final List<Conn> CONNS = new CopyOnWriteArrayList<>();
    private static final ExecutorService OUT = Executors.newSingleThreadExecutor(r -> daemon(r, "stub-realtime-out"));
    private static boolean started;

    @Override
    public void register(Router r) {
        if (started) return;
        started = true;
        try {
            ServerSocket ss = tls().getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            daemon(() -> {
                while (true) {
                    try { Socket s = ss.accept(); daemon(() -> new Conn(s).run(), "stub-realtime").start(); }
                    catch (IOException e) { return; }
                }
            }, "stub-realtime-accept").start();
        } catch (Exception e) {
            throw new IllegalStateException("realtime stand-in did not start", e);
        }
    }

    @Override
    public void reset() { CONNS.forEach(Conn::close); }

    /** Sends an event to every connection subscribed to the channel. */
    static void publish(String channel, String event, Object data) {
        String text = frame(event, channel, data);
        for (Conn c : CONNS) if (c.channels.contains(channel)) OUT.execute(() -> c.send(text));
    }

    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }

    private static String frame(String event, String channel, Object data) {
        try {
            return M.writeValueAsString(o("event", event, "channel", channel, "data", M.writeValueAsString(data)));
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static final class Conn {
        final Socket sock;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        OutputStream out;
        int uid;

        Conn(Socket sock) { this.sock = sock; }

        void run() {
            try (sock) {
                InputStream in = new BufferedInputStream(sock.getInputStream());
                out = sock.getOutputStream();
                Map<String, String> h = new HashMap<>();
                String line = readLine(in);
                if (line == null || !line.startsWith("GET /app/")) { http(400); return; }
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int i = line.indexOf(':');
                    if (i > 0) h.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
                }
                String auth = h.getOrDefault("authorization", "");
                User u;
                // The user comes from a Bearer token in the handshake's Authorization header,
                // unlike Pusher, which authorizes private channels by a signed auth value sent
                // with each subscribe; the subscribe data's auth field is never read here.
                synchronized (Store.class) { u = auth.startsWith("Bearer ") ? Store.userFor(auth.substring(7).trim()) : null; }
                String key = h.get("sec-websocket-key");
                if (key == null) { http(400); return; }
                if (u == null) { http(401); return; }
                uid = u.id;
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
                synchronized (this) {
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                CONNS.add(this);
                send(frame("pusher:connection_established", null, o("socket_id", uid + "." + sock.getPort(), "activity_timeout", 30)));
                while (true) {
                    int b0 = in.read(), b1 = in.read();
                    if (b0 < 0 || b1 < 0) return;
                    long len = b1 & 0x7f;
                    if (len == 126) len = (in.read() << 8) | in.read();
                    else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                    // Unmasked client frames are accepted, though RFC 6455 requires a server to
                    // close the connection when a client frame is not masked.
                    byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                    // A frame longer than 65536 bytes drops the connection without sending a close
                    // frame, while RFC 6455 itself allows larger frames.
                    if (len > 65536) return;
                    byte[] p = in.readNBytes((int) len);
                    if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i % 4];
                    // The FIN bit is not read and continuation frames (opcode 0) are ignored, so
                    // fragmented messages are not reassembled as RFC 6455 requires.
                    switch (b0 & 0x0f) {
                        case 1 -> onText(new String(p, StandardCharsets.UTF_8));
                        case 8 -> { write(0x88, p); return; }
                        case 9 -> write(0x8A, p);
                        default -> {}
                    }
                }
            } catch (Exception e) {
                // A dropped connection ends its thread.
            } finally {
                CONNS.remove(this);
            }
        }

        void onText(String text) throws IOException {
            JsonNode j = M.readTree(text);
            String event = j.path("event").asText();
            JsonNode d = j.path("data");
            if (d.isTextual()) d = M.readTree(d.asText());
            String channel = d.path("channel").asText();
            switch (event) {
                case "pusher:ping" -> send(frame("pusher:pong", null, o()));
                case "pusher:subscribe" -> {
                    boolean may;
                    synchronized (Store.class) { User u = Store.byId(uid); may = u != null && Rooms.mayListen(u, channel); }
                    if (!may) { send(frame("pusher:subscription_error", channel, o("message", "Not allowed to listen on " + channel, "status", 403))); return; }
                    channels.add(channel);
                    send(frame("pusher_internal:subscription_succeeded", channel, o()));
                }
                case "pusher:unsubscribe" -> channels.remove(channel);
                default -> {}
            }
        }

        void send(String text) {
            try { write(0x81, text.getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { close(); }
        }

        synchronized void write(int op, byte[] p) throws IOException {
            out.write(op);
            if (p.length < 126) out.write(p.length);
            else if (p.length < 65536) { out.write(126); out.write(p.length >> 8); out.write(p.length & 0xff); }
            else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) ((long) p.length >> (8 * i)) & 0xff); }
            out.write(p);
            out.flush();
        }

        void http(int status) throws IOException {
            out.write(("HTTP/1.1 " + status + " Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        void close() {
            CONNS.remove(this);
            try { sock.close(); } catch (IOException e) { /* already closed */ }
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.append((char) c);
            return c < 0 && b.length() == 0 ? null : b.toString();
        }
    }
}
