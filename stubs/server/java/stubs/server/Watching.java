// Stand-in for the app's servers (not the real thing): "watching now" sharing (opt-in, heartbeats, stop) and
// app presence. There is no friend list yet, so every other account that shares is visible.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import java.util.function.*;
import stubs.server.Store.User;

final class Watching implements Area {
    private static final long STALE_MS = 90_000;
    private static final Map<Integer, Beat> BEATS = new HashMap<>();
    /** Other areas add fields (unread counters, ...) to the presence ping reply here. */
    static final List<BiConsumer<User, ObjectNode>> PING = new ArrayList<>();

    private record Beat(String link, String title, String type, String poster, String episodeLabel, long position, long duration, long at) {}

    @Override
    public void reset() { BEATS.clear(); }

    @Override
    public void register(Router r) {
        r.get(APP, API + "/watching/now", q -> { User u = q.user(); return o("sharing", u.sharing, "items", items(u)); });
        r.post(APP, API + "/watching/optin", q -> {
            User u = q.user();
            JsonNode s = q.body.get("sharing");
            if (s == null || !s.isBoolean()) throw invalid("sharing", "The sharing field must be true or false.");
            u.sharing = s.asBoolean();
            if (!u.sharing) BEATS.remove(u.id);
            return o("ok", true, "sharing", u.sharing);
        });
        r.post(APP, API + "/watching/heartbeat", q -> {
            User u = q.user();
            String link = q.need("link", "link"), type = q.s("type") == null ? "movie" : q.s("type");
            if (!u.sharing) return o("ok", false, "sharing", false, "message", "Sharing is off.");
            JsonNode t = Catalog.title(link);
            if (t == null && !link.startsWith("live:")) throw notFound("Content not found.");
            String title = t != null ? t.path("title").asText() : q.s("title") != null ? q.s("title") : "Live";
            String poster = q.s("poster") != null ? q.s("poster") : t != null ? Catalog.img("poster", link) : null;
            BEATS.put(u.id, new Beat(link, title, type, poster, q.s("episode_label"), Math.max(0, q.i("position", 0)), Math.max(0, q.i("duration", 0)), now()));
            return o("ok", true, "sharing", true);
        });
        r.post(APP, API + "/watching/stop", q -> o("ok", true, "stopped", BEATS.remove(q.user().id) != null));
        r.post(APP, API + "/presence/ping", q -> {
            User u = q.user();
            int online = 0;
            for (User x : Store.users()) if (x.online()) online++;
            ObjectNode out = o("ok", true, "online", online);
            PING.forEach(p -> p.accept(u, out));
            return out;
        });
    }

    /** What the other sharing accounts are watching now, newest first; the position runs on since the last beat. */
    static List<ObjectNode> items(User viewer) {
        List<ObjectNode> out = new ArrayList<>();
        BEATS.entrySet().stream().filter(e -> e.getKey() != viewer.id && now() - e.getValue().at < STALE_MS)
            .sorted((a, b) -> Long.compare(b.getValue().at, a.getValue().at)).forEach(e -> {
                Beat b = e.getValue();
                User u = Store.byId(e.getKey());
                if (u == null || !u.sharing) return;
                long pos = b.position + (now() - b.at) / 1000;
                out.add(o("link", b.link, "title", b.title, "name", u.name, "type", b.type, "poster", b.poster,
                    "episodeLabel", b.episodeLabel, "position", b.duration > 0 ? Math.min(pos, b.duration) : pos, "duration", b.duration));
            });
        return out;
    }
}
