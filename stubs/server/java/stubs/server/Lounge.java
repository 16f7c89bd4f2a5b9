// Stand-in for the app's servers (not the real thing): the lounge room's own rules over the generic chat rooms
// (slow mode, blocks, deletes, gifts, authors' styles and badges, unread and mentions), the daily question, the
// room takeover, badges, profiles with reports, and friends.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.time.*;
import java.util.*;
import stubs.server.Store.User;

final class Lounge implements Area {
    static final String ROOM = "lounge";
    static final int SLOW_SECONDS = 10, TAKEOVER_COST = 100, TAKEOVER_SECONDS = 600, GIFT_COST = 10;
    private static final String[] QUESTIONS = {
        "Which finale still lives in your head?", "What are you watching this weekend?",
        "Which side character deserves their own show?", "Best opening titles of all time?",
        "Which show would you watch again for the first time?", "What is the most underrated film you have seen?",
        "Which series got better after season one?"};
    /** key -> label, description, colour, in the order they are earned. */
    private static final String[][] BADGES = {
        {"first_words", "First Words", "Said hello in the Lounge", "#E9B949"},
        {"regular", "Regular", "Ten messages in the Lounge", "#3B82F6"},
        {"friendly", "Friendly", "Made a friend in the Lounge", "#22C55E"},
        {"takeover", "Headliner", "Took over the Lounge", "#D81F2A"}};
    private final Map<Integer, Set<Integer>> blocks = new HashMap<>(), friends = new HashMap<>(), requests = new HashMap<>();
    private final Map<Integer, Long> friendSince = new HashMap<>(), tookOver = new HashMap<>();
    private final Map<Integer, Integer> read = new HashMap<>();
    private final List<ObjectNode> reports = new ArrayList<>();
    private ObjectNode takeover;
    private long takeoverEnds;
    private int takeovers, version;

    @Override
    public void reset() {
        blocks.clear(); friends.clear(); requests.clear(); friendSince.clear(); tookOver.clear(); read.clear(); reports.clear();
        takeover = null; takeoverEnds = 0; takeovers = 0; version = 0;
    }

    @Override
    public void register(Router r) {
        Chat.BEFORE_POST.add((q, u, room, body) -> {
            if (!room.name.equals(ROOM)) return;
            long last = 0;
            for (Chat.Msg m : room.messages) if (m.uid == u.id) last = m.at;
            long wait = last + SLOW_SECONDS * 1000L - now();
            if (wait > 0) {
                int s = (int) ((wait + 999) / 1000);
                throw new Fail(429, o("message", "Slow mode is on: wait " + s + "s before your next message.", "retry_after", s));
            }
        });
        Chat.ON_LIST.add((q, viewer, room, out) -> {
            if (!room.name.equals(ROOM)) return;
            out.put("slow_mode", SLOW_SECONDS);
            Set<Integer> hidden = viewer == null ? Set.of() : blocks.getOrDefault(viewer.id, Set.of());
            for (Iterator<JsonNode> it = out.get("messages").elements(); it.hasNext(); )
                if (hidden.contains(it.next().path("user").path("id").asInt())) it.remove();
        });
        Chat.ON_MESSAGE.add((viewer, m, out) -> {
            if (!m.room.equals(ROOM) || Store.byId(m.uid) == null) return;
            ((ObjectNode) out.get("user")).set("style", style(Store.byId(m.uid)));
            List<ObjectNode> earned = badges(Store.byId(m.uid));
            if (!earned.isEmpty()) {
                ObjectNode b = earned.get(earned.size() - 1);
                ((ObjectNode) out.get("user")).set("badge", o("label", b.get("label"), "color", b.get("color"), "border", b.get("color")));
            }
        });
        Watching.PING.add((u, out) -> {
            int seen = read.getOrDefault(u.id, 0), mentions = 0;
            boolean fresh = false;
            for (Chat.Msg m : Chat.room(ROOM).messages) {
                if (m.deleted || m.id <= seen || m.uid == u.id || blocks.getOrDefault(u.id, Set.of()).contains(m.uid)) continue;
                fresh = true;
                if (m.mentions.contains(u.id)) mentions++;
            }
            out.put("lounge", fresh).put("mentions", mentions);
        });
        r.post(APP, API + "/chat/rooms/lounge/read", q -> {
            List<Chat.Msg> all = Chat.room(ROOM).messages;
            read.put(q.user().id, all.isEmpty() ? 0 : all.get(all.size() - 1).id);
            return o("ok", true);
        });
        r.post(APP, API + "/chat/messages/{mid}/delete", q -> {
            User u = q.user();
            Chat.Msg m = loungeMessage(q);
            if (m.uid != u.id) throw new Fail(403, o("ok", false, "message", "You can only delete your own messages."));
            m.deleted = true;
            return o("ok", true, "id", m.id);
        });
        r.post(APP, API + "/chat/messages/{mid}/gift", q -> {
            User u = q.user();
            Chat.Msg m = loungeMessage(q);
            User to = Store.byId(m.uid);
            if (to == null || to.id == u.id) throw invalid("mid", "You can't send a gift to yourself.");
            if (u.credits < GIFT_COST)
                throw new Fail(402, o("ok", false, "message", "Not enough credits: a gift costs " + GIFT_COST + ", you have " + u.credits + "."));
            u.credits -= GIFT_COST;
            to.credits += GIFT_COST;
            return o("ok", true, "balance", u.credits);
        });
        r.post(APP, API + "/chat/block/{uid}", q -> {
            User u = q.user(), other = other(q);
            if (other.id == u.id) throw invalid("uid", "You can't block yourself.");
            blocks.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(other.id);
            return o("ok", true, "blocked", blocks.get(u.id));
        });
        r.get(APP, API + "/chat/lounge/nudge", q -> {
            User u = q.userOrNull();
            LocalDate today = LocalDate.now();
            long answers = Chat.room(ROOM).messages.stream()
                .filter(m -> !m.deleted && Instant.ofEpochMilli(m.at).atZone(ZoneId.systemDefault()).toLocalDate().equals(today)).count();
            return o("show", true, "question", QUESTIONS[today.getDayOfYear() % QUESTIONS.length], "answers", answers,
                "neverPosted", u != null && posts(u).isEmpty());
        });
        r.get(APP, API + "/badges", q -> o("badges", badges(q.user())));
        r.get(APP, API + "/chat/takeover", q -> o("cost", TAKEOVER_COST, "takeover", current(), "version", version));
        r.post(APP, API + "/chat/takeover", q -> {
            User u = q.user();
            if (current() != null)
                throw new Fail(409, o("error", o("message", "@" + takeover.path("name").asText() + " owns the Lounge right now. Try again later.")));
            if (u.credits < TAKEOVER_COST)
                throw new Fail(402, o("error", o("message", "Not enough credits: a takeover costs " + TAKEOVER_COST + ", you have " + u.credits + ".")));
            u.credits -= TAKEOVER_COST;
            takeover = o("id", ++takeovers, "uid", u.id, "name", u.name, "total", TAKEOVER_SECONDS, "payload", style(u).get("background"));
            takeoverEnds = now() + TAKEOVER_SECONDS * 1000L;
            tookOver.putIfAbsent(u.id, now());
            return o("version", ++version, "takeover", current(), "balance", u.credits);
        });
        r.get(APP, API + "/profile/{uid}", q -> {
            User viewer = q.userOrNull(), u = other(q);
            List<String> labels = badges(u).stream().map(b -> b.path("label").asText()).toList();
            return o("user", o("id", u.id, "name", u.name, "bio", Profiles.extras(u).get("bio"), "style", style(u), "badges", labels, "friends", set(friends, u.id).size(),
                "messages", posts(u).size(), "friend", viewer == null ? "none" : status(viewer, u)));
        });
        r.post(APP, API + "/profile/{uid}/report", q -> {
            User u = q.user(), other = other(q);
            if (other.id == u.id) throw invalid("uid", "You can't report yourself.");
            reports.add(o("by", u.id, "uid", other.id, "reason", q.need("reason", "reason"), "at", time(now())));
            return o("ok", true, "message", "Thanks, we will look at it.");
        });
        r.get(APP, API + "/friends", q -> {
            User u = q.user();
            return o("friends", people(set(friends, u.id)), "requests", people(set(requests, u.id)));
        });
        r.post(APP, API + "/friends/{uid}", q -> {
            User u = q.user(), other = other(q);
            String s = status(u, other);
            if (s.equals("self")) throw invalid("uid", "You can't add yourself.");
            if (s.equals("friends")) return o("ok", false, "message", "You are already friends.");
            if (s.equals("pending")) return o("ok", false, "message", "You already asked. Waiting for an answer.");
            if (s.equals("incoming")) {
                set(requests, u.id).remove(other.id);
                friends.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(other.id);
                friends.computeIfAbsent(other.id, k -> new LinkedHashSet<>()).add(u.id);
                friendSince.putIfAbsent(u.id, now());
                friendSince.putIfAbsent(other.id, now());
                return o("ok", true, "status", "friends");
            }
            requests.computeIfAbsent(other.id, k -> new LinkedHashSet<>()).add(u.id);
            return o("ok", true, "status", "pending");
        });
    }

    private static Chat.Msg loungeMessage(Req q) {
        Chat.Msg m;
        try { m = Chat.message(Integer.parseInt(q.p("mid"))); } catch (NumberFormatException e) { m = null; }
        if (m == null || m.deleted || !m.room.equals(ROOM)) throw notFound("Message not found.");
        return m;
    }

    private static User other(Req q) {
        User u;
        try { u = Store.byId(Integer.parseInt(q.p("uid"))); } catch (NumberFormatException e) { u = null; }
        if (u == null) throw notFound("No such member.");
        return u;
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> m, int id) { return m.computeIfAbsent(id, k -> new LinkedHashSet<>()); }

    private String status(User viewer, User u) {
        if (viewer.id == u.id) return "self";
        if (set(friends, viewer.id).contains(u.id)) return "friends";
        if (set(requests, u.id).contains(viewer.id)) return "pending";
        return set(requests, viewer.id).contains(u.id) ? "incoming" : "none";
    }

    private static List<ObjectNode> people(Set<Integer> ids) {
        List<ObjectNode> l = new ArrayList<>();
        for (int id : ids) { User u = Store.byId(id); if (u != null) l.add(o("id", u.id, "name", u.name, "style", style(u))); }
        return l;
    }

    /** The payloads of the ring, banner (background), bubble (card) and name style an account has on (the style store's). */
    static ObjectNode style(User u) {
        ObjectNode out = M.createObjectNode();
        Profiles.style(u).path("equipped").fields().forEachRemaining(e -> out.set(e.getKey(), e.getValue().path("payload")));
        return out;
    }

    private static List<Chat.Msg> posts(User u) {
        return Chat.room(ROOM).messages.stream().filter(m -> m.uid == u.id).toList();
    }

    /** The running takeover with the seconds it has left, or null once it ran out. */
    private ObjectNode current() {
        if (takeover == null || takeoverEnds <= now()) return null;
        return takeover.deepCopy().put("endsIn", (int) ((takeoverEnds - now()) / 1000));
    }

    /** The badges an account has earned, each with the time it was earned. */
    private List<ObjectNode> badges(User u) {
        List<ObjectNode> l = new ArrayList<>();
        if (u == null) return l;
        List<Chat.Msg> posts = posts(u);
        Long[] at = {posts.isEmpty() ? null : posts.get(0).at, posts.size() < 10 ? null : posts.get(9).at,
            friendSince.get(u.id), tookOver.get(u.id)};
        for (int i = 0; i < BADGES.length; i++)
            if (at[i] != null) l.add(o("key", BADGES[i][0], "label", BADGES[i][1], "description", BADGES[i][2], "color", BADGES[i][3], "awardedAt", time(at[i])));
        return l;
    }
}
