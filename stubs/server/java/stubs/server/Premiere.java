// Stand-in for the app's servers (not the real thing): tonight's premiere: reserved seats, the hall (a room on
// the rooms host) with its keep-alive pings, and the curtain call's rating and vote for the next one.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import stubs.server.Store.User;

final class Premiere implements Area {
    private static final long LOBBY_MS = 15 * 60_000, HALL_MS = 2 * 60_000;
    private static int id;
    private static long startsAt, lengthMs;
    private static JsonNode film;
    private static final Map<Integer, String> SEATS = new LinkedHashMap<>();
    private static final Map<Integer, Long> HALL = new HashMap<>();
    private static final Map<Integer, Integer> STARS = new HashMap<>(), VOTES = new HashMap<>();
    private static List<JsonNode> options = List.of();

    @Override
    public void reset() { schedule(2 * 3600, 0); }

    @Override
    public void register(Router r) {
        reset();
        r.post(APP, "/_stub/premiere", q -> {
            schedule(q.i("starts_in", 7200), q.i("length", 0));
            // {none: true}: no premiere tonight.
            if (q.body.path("none").asBoolean()) film = null;
            return o("ok", true);
        });
        r.get(APP, API + "/premiere/tonight", q -> tonight(q.userOrNull()));
        r.post(APP, API + "/premiere/reserve", q -> {
            User u = q.user();
            if (film == null) return o("ok", false, "message", "No premiere tonight.");
            if (stage().equals("ended")) return o("ok", false, "message", "Tonight's premiere has ended.");
            SEATS.computeIfAbsent(u.id, k -> seat(SEATS.size()));
            return tonight(u).put("ok", true).put("seat", SEATS.get(u.id));
        });
        r.post(APP, API + "/premiere/join", q -> {
            User u = q.user();
            String st = stage();
            if (film == null) return o("message", "No premiere tonight.");
            if (st.equals("soon")) return o("message", "The hall opens 15 minutes before the start.");
            if (st.equals("ended")) return o("message", "Tonight's premiere has ended.");
            Rooms.Room hall = Rooms.hall(code());
            hall.members.putIfAbsent(u.id, "member");
            HALL.put(u.id, now());
            sync(hall);
            return o("code", hall.code, "premiere", premiere(u), "me", o("user_id", u.id), "content_id", hall.contentId,
                "in_hall", inHall(), "server_now_ms", now());
        });
        r.post(APP, API + "/premiere/ping", q -> {
            User u = q.user();
            if (!stage().equals("ended")) HALL.put(u.id, now());
            return o("ok", true, "in_hall", inHall(), "server_now_ms", now(), "stage", stage());
        });
        r.get(APP, API + "/premiere/{id}/curtain", q -> curtain(q));
        r.post(APP, API + "/premiere/{id}/rate", q -> {
            ObjectNode c = curtain(q);
            int stars = q.i("stars", 0);
            if (!c.path("ok").asBoolean()) return c;
            if (stars < 1 || stars > 5) return o("ok", false, "message", "Pick one to five stars.");
            STARS.put(q.user().id, stars);
            return curtain(q);
        });
        r.post(APP, API + "/premiere/{id}/vote", q -> {
            ObjectNode c = curtain(q);
            int option = q.i("option", -1);
            if (!c.path("ok").asBoolean()) return c;
            if (option < 0 || option >= options.size()) return o("ok", false, "message", "No such option.");
            if (VOTES.containsKey(q.user().id)) return o("ok", false, "message", "You have already voted.");
            VOTES.put(q.user().id, option);
            return curtain(q);
        });
    }

    /** Puts tonight's premiere a number of seconds from now; a length of 0 takes the film's runtime. */
    private static void schedule(int startsInSeconds, int lengthSeconds) {
        List<JsonNode> movies = Catalog.TITLES.stream().filter(t -> t.path("type").asText().equals("movie")).toList();
        id++;
        film = movies.get(id % movies.size());
        startsAt = now() + startsInSeconds * 1000L;
        lengthMs = lengthSeconds > 0 ? lengthSeconds * 1000L : Math.max(1, film.path("runtime").asInt(100)) * 60_000L;
        SEATS.clear(); HALL.clear(); STARS.clear(); VOTES.clear();
        options = movies.stream().filter(t -> t != film).limit(3).toList();
    }

    private static String code() { return "PREMIERE" + id; }

    static String stage() {
        long n = now();
        return n < startsAt - LOBBY_MS ? "soon" : n < startsAt ? "lobby" : n < startsAt + lengthMs ? "live" : "ended";
    }

    /** The hall room follows the schedule: the film plays from the start, and the room closes at the end. */
    static void sync(Rooms.Room hall) {
        if (!hall.code.equals(code())) return;
        String st = stage();
        if (st.equals("live") && hall.contentId == null) {
            hall.contentId = film.path("id").asText(); hall.playing = true; hall.position = now() - startsAt; hall.at = now(); hall.seq++;
        }
        if (st.equals("ended")) Rooms.close(hall, "the premiere has ended");
    }

    private static int inHall() {
        int n = 0;
        for (long at : HALL.values()) if (now() - at < HALL_MS) n++;
        return n;
    }

    private static String seat(int n) { return (char) ('A' + n / 20 % 26) + String.valueOf(n % 20 + 1); }

    private static ObjectNode premiere(User u) {
        String label = "Tonight " + DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(startsAt).atZone(ZoneId.systemDefault()));
        return o("id", id, "title", film.path("title").asText(), "poster", Catalog.img("poster", film.path("id").asText()),
            "stage", stage(), "starts_at", time(startsAt), "starts_at_ms", startsAt, "starts_label", label,
            "reserved_count", SEATS.size(), "seat", u == null ? null : SEATS.get(u.id), "in_hall", inHall());
    }

    private static ObjectNode tonight(User u) { return o("premiere", film == null ? null : premiere(u), "server_now_ms", now()); }

    private static ObjectNode curtain(Req q) {
        User u = q.user();
        if (film == null || !String.valueOf(id).equals(q.p("id"))) throw notFound("No such premiere.");
        if (!stage().equals("ended")) return o("ok", false, "message", "The curtain call opens when the premiere ends.");
        double sum = 0;
        for (int s : STARS.values()) sum += s;
        ArrayNode opts = M.createArrayNode();
        for (int i = 0; i < options.size(); i++) {
            int n = i, votes = (int) VOTES.values().stream().filter(v -> v == n).count();
            opts.add(o("option", i, "title", options.get(i).path("title").asText(), "votes", votes));
        }
        return o("ok", true, "premiere", o("id", id, "title", film.path("title").asText()),
            "rating", o("avg", STARS.isEmpty() ? 0 : Math.round(sum / STARS.size() * 10) / 10.0, "count", STARS.size(), "mine", STARS.getOrDefault(u.id, 0)),
            "options", opts, "voted", VOTES.get(u.id));
    }
}
