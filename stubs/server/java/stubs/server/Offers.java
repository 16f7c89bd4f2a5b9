// Stand-in for the app's servers (not the real thing): the inbox, the midnight drop, the sales offer, thanks after
// a purchase, the Gold Pass streak, download passes paid in credits, the app's bootstrap (latest release), push
// tokens and the support thread.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import stubs.server.Store.Device;
import stubs.server.Store.User;

final class Offers implements Area {
    static final int PASS_COST = 30, GOLD_NEED_SECONDS = 600, GOLD_DAYS = 7;
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final int APK_BYTES = 1_500_000;

    private record Note(int id, String channel, String title, String body, long at, ObjectNode data) {}

    private static final Map<Integer, List<Note>> inbox = new HashMap<>();
    private static final Map<Integer, Set<Integer>> read = new HashMap<>();
    private final Map<Integer, Set<String>> passes = new HashMap<>();
    private final Map<Integer, Set<LocalDate>> reminders = new HashMap<>(), lit = new HashMap<>();
    private final Map<Integer, LocalDate> claimed = new HashMap<>();
    private final Map<Integer, Set<Integer>> thanked = new HashMap<>();
    private final Map<Integer, List<ObjectNode>> support = new HashMap<>();
    private final Map<String, ObjectNode> pushTokens = new HashMap<>();
    private String latest = "0.1.0", min = "", notes = "", scene = "midnight";
    private static int nextId = 1;

    @Override
    public void reset() {
        inbox.clear(); read.clear(); passes.clear(); reminders.clear(); lit.clear(); claimed.clear(); thanked.clear();
        support.clear(); pushTokens.clear();
        latest = "0.1.0"; min = ""; notes = ""; scene = "midnight";
    }

    @Override
    public void register(Router r) {
        Watching.PING.add((u, out) -> out.put("notif", unread(u)));
        r.get(APP, API + "/notifications", q -> {
            User u = q.user();
            List<ObjectNode> items = new ArrayList<>();
            for (Note n : notes(u)) items.add(o("id", n.id, "channel", n.channel, "title", n.title, "body", n.body,
                "createdAt", UTC.format(Instant.ofEpochMilli(n.at)), "unread", !read(u).contains(n.id), "data", n.data));
            Collections.reverse(items);
            return o("items", items, "unread", unread(u));
        });
        r.post(APP, API + "/notifications/read", q -> {
            User u = q.user();
            if (q.body.path("all").asBoolean()) notes(u).forEach(n -> read(u).add(n.id));
            else read(u).add(q.i("id", 0));
            return o("ok", true, "unread", unread(u));
        });
        r.post(APP, "/_stub/notify", q -> {
            User u = Store.byEmail(q.need("email", "email"));
            if (u == null) throw notFound("No such account.");
            ObjectNode data = o("type", q.s("type"), "content_id", q.s("content_id"), "image", q.s("image"));
            return o("ok", true, "id", notify(u, q.s("channel") == null ? "announcements" : q.s("channel"), q.need("title", "title"), q.s("body"), data));
        });

        r.get(APP, API + "/drop/tonight", q -> {
            User u = q.user();
            JsonNode t = drop();
            long left = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
            String id = t.path("id").asText();
            return o("drop", o("content_id", id, "title", t.path("title").asText(), "label", "(" + t.path("year").asText() + ")",
                "poster", Catalog.img("poster", id)), "seconds_left", left, "reminded", set(reminders, u).contains(LocalDate.now()));
        });
        r.post(APP, API + "/drop/remind", q -> { set(reminders, q.user()).add(LocalDate.now()); return o("ok", true); });

        r.get(APP, API + "/offer", q -> {
            User u = q.user();
            if (u.premium()) return o("offer", null);
            LocalDate d = LocalDate.now();
            long ends = d.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            return o("offer", o("id", 1, "version", d.toEpochDay(), "scene", scene, "imageUrl", null,
                "kicker", "TONIGHT ONLY", "headline", "Premium for a year", "price", "Rs 2,999", "oldPrice", "Rs 5,999",
                "note", "50% off", "button", "Get Premium", "endsAtMs", ends, "popup", "daily", "preview", false,
                "perks", List.of("Full HD on every title", "No sponsor breaks", "Download whole seasons", "4 devices at once")));
        });

        r.post(APP, "/_stub/offer", q -> { scene = q.need("scene", "scene"); return o("ok", true, "scene", scene); });

        r.get(APP, API + "/thanks", q -> {
            User u = q.user();
            int id = thanksId(u);
            if (!u.premium() || set(thanked, u).contains(id)) return o("thanks", null);
            String until = u.planEnds > 0 ? DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).format(Instant.ofEpochMilli(u.planEnds).atZone(ZoneId.systemDefault())) : "cancelled";
            return o("thanks", o("id", id, "family", "family".equals(u.plan()), "name", u.name, "until", until,
                "title", Catalog.plan(u.plan()).path("name").asText()));
        });
        r.post(APP, API + "/thanks/{id}/seen", q -> {
            User u = q.user();
            int id;
            try { id = Integer.parseInt(q.p("id")); } catch (NumberFormatException e) { throw notFound("No such thanks."); }
            if (id != thanksId(u)) throw notFound("No such thanks.");
            set(thanked, u).add(id);
            return o("ok", true);
        });

        r.get(APP, API + "/goldpass", q -> gold(q.user()));
        r.post(APP, "/_stub/goldpass", q -> {
            User u = Store.byEmail(q.need("email", "email"));
            if (u == null) throw notFound("No such account.");
            // The days before today, already lit.
            set(lit, u).clear();
            for (int i = 1; i <= q.i("days", 0); i++) set(lit, u).add(LocalDate.now().minusDays(i));
            return gold(u);
        });
        r.post(APP, API + "/goldpass/claim", q -> {
            User u = q.user();
            if (gold(u).path("reward_id").asInt() <= 0) return o("ok", false, "message", "Light up " + GOLD_DAYS + " days in a row first.");
            claimed.put(u.id, LocalDate.now());
            Accounts.setPlan(u, "premium", 1);
            return o("ok", true, "message", "Premium is on for 24 hours.");
        });

        r.post(APP, API + "/downloads/pass", q -> {
            User u = q.user();
            String c = q.need("contentId", "content id"), e = q.s("episodeId");
            JsonNode t = Catalog.title(c);
            if (t == null || (e != null && Catalog.episode(t, e) == null)) throw notFound("Content not found.");
            String key = c + ":" + (e == null ? "" : e);
            boolean already = set(passes, u).contains(key);
            int cost = u.premium() || already ? 0 : PASS_COST;
            if (q.body.path("dry").asBoolean() || already || cost == 0)
                return o("ok", true, "cost", cost, "balance", u.credits, "already", already);
            if (u.credits < cost)
                return o("ok", false, "error", "insufficient_credits", "message", "Not enough credits.", "cost", cost, "balance", u.credits);
            u.credits -= cost;
            set(passes, u).add(key);
            return o("ok", true, "cost", cost, "balance", u.credits, "already", false);
        });

        r.get(APP, API + "/bootstrap", q -> {
            User u = q.userOrNull();
            ObjectNode out = o("app", o("minVersion", min, "latestVersion", latest, "updateMessage", notes,
                "updateUrl", "https://" + MEDIA + "/releases/jalroza-" + latest + ".apk"));
            if (u != null) out.set("playback", o("vodAllowance", Playback.allowance(u)));
            return out;
        });
        r.post(APP, "/_stub/release", q -> {
            latest = q.need("version", "version");
            min = q.s("min") == null ? "" : q.s("min");
            notes = q.s("notes") == null ? "" : q.s("notes");
            return o("ok", true);
        });
        r.get(MEDIA, "/releases/{file}", q -> {
            if (!q.p("file").equals("jalroza-" + latest + ".apk")) throw notFound("No such release.");
            // No signed build of the app exists here: the release file is a zip that holds only its version.
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b)) {
                z.setLevel(0);
                z.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
                z.write(latest.getBytes());
                z.putNextEntry(new java.util.zip.ZipEntry("padding.bin"));
                z.write(new byte[APK_BYTES]);
            }
            return new Reply(200, "application/vnd.android.package-archive", b.toByteArray());
        });

        r.post(APP, API + "/device/push-token", q -> {
            User u = q.user();
            String id = q.need("device_id", "device id");
            Device d = u.devices.get(id);
            if (d == null) return o("ok", false, "error", "device_not_registered", "message", "This device is not registered.");
            JsonNode prefs = q.body.path("prefs");
            pushTokens.put(id, o("token", q.need("token", "token"), "prefs", prefs));
            List<String> on = new ArrayList<>();
            prefs.fields().forEachRemaining(f -> { if (f.getValue().asBoolean()) on.add(f.getKey()); });
            return o("ok", true, "push", o("registered", true, "channels", on));
        });

        r.get(APP, API + "/support/messages", q -> o("messages", support.getOrDefault(q.user().id, List.of())));
        r.post(APP, API + "/support/messages", q -> {
            User u = q.user();
            String body = q.need("body", "message").trim();
            if (body.length() > 2000) throw invalid("body", "The message may not be greater than 2000 characters.");
            ObjectNode m = o("id", nextId++, "from", "you", "body", body, "createdAt", time(now()));
            support.computeIfAbsent(u.id, k -> new ArrayList<>()).add(m);
            return o("ok", true, "message", m);
        });
    }

    /** A new inbox item for an account (other areas call this too); returns its id. */
    static int notify(User u, String channel, String title, String body, ObjectNode data) {
        int id = nextId++;
        inbox.computeIfAbsent(u.id, k -> new ArrayList<>()).add(new Note(id, channel, title, body == null ? "" : body, now(), data));
        return id;
    }

    /** Tonight's drop: one title a day, free in full HD for everyone until midnight. */
    static JsonNode drop() { return Catalog.TITLES.get((int) (LocalDate.now().toEpochDay() % Catalog.TITLES.size())); }

    private static List<Note> notes(User u) { return inbox.getOrDefault(u.id, List.of()); }

    private static Set<Integer> read(User u) { return read.computeIfAbsent(u.id, k -> new HashSet<>()); }

    private static int unread(User u) { return (int) notes(u).stream().filter(n -> !read(u).contains(n.id)).count(); }

    private static <T> Set<T> set(Map<Integer, Set<T>> m, User u) { return m.computeIfAbsent(u.id, k -> new HashSet<>()); }

    /** One thanks per plan period: the same plan and end give the same id. */
    private static int thanksId(User u) { return (u.plan() + "|" + u.planEnds).hashCode() & 0x7fffffff; }

    /** The streak counts days with at least GOLD_NEED_SECONDS watched, up to today (or yesterday while today is unlit). */
    private ObjectNode gold(User u) {
        int today = (int) Playback.allowance(u).path("usedSeconds").asLong(0);
        LocalDate now = LocalDate.now();
        Set<LocalDate> days = set(lit, u);
        if (today >= GOLD_NEED_SECONDS) days.add(now);
        LocalDate d = days.contains(now) ? now : now.minusDays(1);
        int streak = 0;
        while (days.contains(d)) { streak++; d = d.minusDays(1); }
        LocalDate c = claimed.get(u.id);
        boolean reward = streak >= GOLD_DAYS && (c == null || c.isBefore(now.minusDays(GOLD_DAYS - 1)));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < GOLD_DAYS; i++) labels.add("D" + (i + 1));
        return o("streak", Math.min(streak, GOLD_DAYS), "lit_today", days.contains(now), "need_seconds", GOLD_NEED_SECONDS,
            "today_seconds", today, "day_labels", labels, "reward_id", reward ? u.id : null);
    }
}
