// Stand-in for the app's servers (not the real thing): live events from catalog.json (live, upcoming, finished by
// the clock), reminders, DASH streams (one feed ClearKey-encrypted), HD unlocks bought with credits, crowd
// reactions, the ball-by-ball score feed and the team sides of the live chat rooms (live-{id}).
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import stubs.server.Store.User;

public final class Live implements Area {
    private static final List<String> TYPES = List.of("fire", "heart", "bolt", "drop", "gg");
    private static final long VIEWER_MS = 30_000;
    private static long base = now();
    private static final Map<Integer, Set<Integer>> REMINDERS = new HashMap<>(), HD = new HashMap<>();
    private static final Map<Integer, List<String[]>> REACTS = new HashMap<>();
    private static final Map<Integer, Map<String, Long>> VIEWERS = new HashMap<>();
    private static final Map<Integer, List<ObjectNode>> BALLS = new HashMap<>();

    @Override
    public void reset() { base = now(); REMINDERS.clear(); HD.clear(); REACTS.clear(); VIEWERS.clear(); BALLS.clear(); }

    @Override
    public void register(Router r) {
        base = now();
        Chat.TEAMS.add(room -> {
            JsonNode e = room.startsWith("live-") ? event(room.substring(5)) : null;
            return e == null ? null : M.createArrayNode().add(team(e.path("teamA").asText())).add(team(e.path("teamB").asText()));
        });
        r.get(APP, API + "/live", q -> {
            User u = q.userOrNull();
            Map<String, ArrayNode> by = new HashMap<>();
            for (String s : List.of("live", "upcoming", "finished")) by.put(s, M.createArrayNode());
            for (JsonNode e : Catalog.data.path("live")) by.get(status(e)).add(json(e, u));
            return o("ok", true, "premium", u != null && u.premium(), "hdCost", cost(), "freeHeight", Catalog.data.path("freeHeight").asInt(720),
                "balance", u == null ? 0 : u.credits, "live", by.get("live"), "upcoming", by.get("upcoming"), "finished", by.get("finished"));
        });
        r.get(APP, API + "/live/reminders", q -> {
            User u = q.user();
            List<Integer> ids = new ArrayList<>();
            for (JsonNode e : Catalog.data.path("live")) if (reminded(e, u)) ids.add(e.path("id").asInt());
            return o("ok", true, "ids", ids);
        });
        r.post(APP, API + "/live/{id}/remind", q -> remind(q, true));
        r.post(APP, API + "/live/{id}/unremind", q -> remind(q, false));
        r.get(APP, API + "/live/{id}/stream", this::stream);
        r.post(APP, API + "/live/{id}/hd", this::hd);
        r.get(APP, API + "/live/{id}/pulse", this::pulse);
        r.post(APP, API + "/live/{id}/react", q -> {
            JsonNode e = need(q);
            String t = q.need("type", "type");
            if (!TYPES.contains(t)) throw invalid("type", "That reaction is not allowed.");
            List<String[]> l = REACTS.computeIfAbsent(e.path("id").asInt(), k -> new ArrayList<>());
            l.add(new String[] {t, viewer(q)});
            return o("ok", true, "seq", l.size());
        });
        r.get(APP, API + "/live/{id}/score", q -> {
            JsonNode e = need(q);
            long since = q.i("since", 0);
            ArrayNode balls = M.createArrayNode();
            for (ObjectNode b : BALLS.getOrDefault(e.path("id").asInt(), List.of())) if (b.path("ts").asLong() > since) balls.add(b);
            return o("ok", true, "next", status(e).equals("live") ? 5 : 60, "balls", balls);
        });
    }

    /** The scorer's feed: a ball of a live cricket event, e.g. bowl(1, "HAW", "Ray to Moss, SIX", "six"). */
    public static synchronized void bowl(int event, String team, String text, String... ev) {
        List<ObjectNode> l = BALLS.computeIfAbsent(event, k -> new ArrayList<>());
        long ts = Math.max(now(), l.isEmpty() ? 0 : l.get(l.size() - 1).path("ts").asLong() + 1);
        l.add(o("ts", ts, "ev", ev, "team", team, "text", text));
    }

    private static int cost() { return Catalog.data.path("liveHdCost").asInt(30); }

    private static JsonNode event(String id) {
        for (JsonNode e : Catalog.data.path("live")) if (e.path("id").asText().equals(id)) return e;
        return null;
    }

    private static JsonNode need(Req q) {
        JsonNode e = event(q.p("id"));
        if (e == null) throw notFound("No such event.");
        return e;
    }

    private static long starts(JsonNode e) { return base + e.path("startsInMinutes").asLong() * 60_000; }

    private static String status(JsonNode e) {
        long s = starts(e), end = s + e.path("durationMinutes").asLong() * 60_000;
        return now() < s ? "upcoming" : now() < end ? "live" : "finished";
    }

    private static boolean reminded(JsonNode e, User u) { return u != null && REMINDERS.getOrDefault(e.path("id").asInt(), Set.of()).contains(u.id); }

    private static boolean owned(JsonNode e, User u) { return HD.getOrDefault(e.path("id").asInt(), Set.of()).contains(u.id); }

    private static String viewer(Req q) { return q.token() != null ? q.token() : q.x.getRemoteAddress().getAddress().getHostAddress(); }

    private static int viewers(int id) {
        Map<String, Long> v = VIEWERS.getOrDefault(id, new HashMap<>());
        v.values().removeIf(t -> now() - t > VIEWER_MS);
        return v.size();
    }

    private static ObjectNode json(JsonNode e, User u) {
        int id = e.path("id").asInt();
        String st = status(e);
        Chat.Room room = Chat.room("live-" + id);
        Chat.Msg last = room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1);
        User lu = last == null ? null : Store.byId(last.uid);
        return o("id", id, "sport", e.path("sport").asText(), "league", e.path("league").asText(), "teamA", e.path("teamA").asText(),
            "teamB", e.path("teamB").asText(), "status", st, "startsAt", time(starts(e)), "wentLiveAt", st.equals("upcoming") ? null : time(starts(e)),
            "poster", Catalog.img("backdrop", "live-" + id), "sources", e.path("sources").asInt(), "hdOwned", u != null && (u.premium() || owned(e, u)),
            "preMatch", st.equals("upcoming") && starts(e) - now() < 30 * 60_000, "viewers", viewers(id), "friends", o("count", 0, "people", List.of()),
            "reminders", REMINDERS.getOrDefault(id, Set.of()).size(), "reminded", reminded(e, u), "chatCount", room.messages.size(),
            "chatLast", last == null ? null : o("name", lu == null ? "Someone" : lu.name, "body", last.body));
    }

    private Object remind(Req q, boolean on) {
        User u = q.user();
        JsonNode e = need(q);
        if (on && !status(e).equals("upcoming")) throw invalid("id", "Reminders are for matches that have not started.");
        Set<Integer> s = REMINDERS.computeIfAbsent(e.path("id").asInt(), k -> new HashSet<>());
        if (on) s.add(u.id); else s.remove(u.id);
        return o("ok", true, "reminded", on, "reminders", s.size());
    }

    /** Free accounts without HD for the event get the free height; premium or HD owners get the top one. */
    private Object stream(Req q) {
        User u = q.user();
        JsonNode e = need(q);
        String st = status(e);
        boolean hd = u.premium() || owned(e, u);
        ObjectNode hdInfo = o("unlocked", hd, "premium", u.premium(), "cost", cost(), "balance", u.credits);
        if (!st.equals("live"))
            return o("ok", false, "error", "not_live", "message", st.equals("upcoming") ? "This match has not started yet." : "This match has ended.", "hd", hdInfo, "streams", List.of());
        int top = 0, free = Catalog.data.path("freeHeight").asInt(720);
        for (JsonNode h : Catalog.data.path("qualities")) if (hd || h.asInt() <= free) top = Math.max(top, h.asInt());
        String label = e.path("teamA").asText() + " vs " + e.path("teamB").asText();
        int seconds = e.path("durationMinutes").asInt() * 60;
        List<ObjectNode> streams = new ArrayList<>();
        for (int i = 1; i <= e.path("sources").asInt(); i++) {
            ObjectNode s = o("source", "Feed " + i, "title", "Feed " + i + " " + top + "p", "url", Playback.manifest(label, seconds, top),
                "headers", o("Referer", "https://" + APP + "/"));
            // Every second feed is encrypted; its ClearKey pair comes with it.
            if (i % 2 == 0) s.set("clearkey", o("kid", Store.hex(16), "key", Store.hex(16)));
            streams.add(s);
        }
        return o("ok", true, "error", null, "message", null, "maxHeight", hd ? null : free, "hd", hdInfo, "streams", streams);
    }

    private Object hd(Req q) {
        User u = q.user();
        JsonNode e = need(q);
        int id = e.path("id").asInt(), cost = cost();
        boolean dry = q.body.path("dry").asBoolean(false);
        if (status(e).equals("finished")) return o("ok", false, "error", "finished", "message", "This match has ended.", "cost", cost, "balance", u.credits);
        if (u.premium() || owned(e, u)) return o("ok", true, "error", null, "charged", false, "already", true, "cost", 0, "balance", u.credits);
        if (u.credits < cost)
            return o("ok", false, "error", "insufficient_credits", "message", "Not enough credits.", "charged", false, "already", false, "cost", cost, "balance", u.credits);
        if (!dry) { u.credits -= cost; HD.computeIfAbsent(id, k -> new HashSet<>()).add(u.id); }
        return o("ok", true, "error", null, "charged", !dry, "already", false, "cost", cost, "balance", u.credits);
    }

    private Object pulse(Req q) {
        JsonNode e = need(q);
        int id = e.path("id").asInt(), since = Math.max(0, q.i("since", 0));
        VIEWERS.computeIfAbsent(id, k -> new HashMap<>()).put(viewer(q), now());
        List<String[]> l = REACTS.getOrDefault(id, List.of());
        ObjectNode counts = M.createObjectNode();
        TYPES.forEach(t -> counts.put(t, 0));
        l.forEach(x -> counts.put(x[0], counts.path(x[0]).asInt() + 1));
        ArrayNode recent = M.createArrayNode();
        for (int i = Math.max(since, l.size() - 20); i < l.size(); i++) recent.add(o("t", l.get(i)[0]));
        return o("ok", true, "viewers", viewers(id), "counts", counts, "recent", recent, "seq", l.size());
    }

    /** A team as the chat's team theme reads it ({code, name, a, b, theme}). */
    private static ObjectNode team(String name) {
        JsonNode t = Catalog.data.path("teams").path(name);
        String code = t.path("code").asText(name.length() > 3 ? name.substring(0, 3).toUpperCase() : name.toUpperCase());
        String a = t.path("a").asText("#888888"), b = t.path("b").asText("#444444");
        ObjectNode theme = o("a", a, "b", b, "r", "12px", "tile", t.path("tile").asText("dots"), "edge", "stripe", "wm", code,
            "nick", name + " fans", "rk", List.of(), "ch", List.of(), "re", t.path("re").isArray() ? t.path("re") : M.createArrayNode());
        return o("code", code, "name", name, "a", a, "b", b, "theme", theme);
    }
}
