// Stand-in for the app's servers (not the real thing): generic chat rooms (the lounge, live-{id}, ...) with
// messages, replies, typing, team sides and per-message reactions. Other areas hook in through the lists below.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import java.util.function.*;
import stubs.server.Store.User;

final class Chat implements Area {
    static final int MAX_BODY = 500, TYPING_MS = 6_000;
    private static final Map<String, Room> ROOMS = new HashMap<>();
    private static final Map<Integer, Msg> BY_ID = new HashMap<>();
    private static int nextId = 1;
    /** Runs before a message is stored (slow mode, bans...): throw a Fail to refuse it. */
    static final List<PostCheck> BEFORE_POST = new ArrayList<>();
    /** Adds room-level fields to the GET messages reply (slow mode, pinned...). */
    static final List<RoomInfo> ON_LIST = new ArrayList<>();
    /** Adds fields to each message as the viewer sees it (badges, mentions...). */
    static final List<MsgInfo> ON_MESSAGE = new ArrayList<>();
    /** The sides a room offers (team objects with at least "code"), or null when any side goes. */
    static final List<Function<String, ArrayNode>> TEAMS = new ArrayList<>();

    interface PostCheck { void check(Req q, User u, Room room, String body); }

    interface RoomInfo { void add(Req q, User viewer, Room room, ObjectNode out); }

    interface MsgInfo { void add(User viewer, Msg m, ObjectNode out); }

    static final class Room {
        final String name;
        final List<Msg> messages = new ArrayList<>();
        final Map<Integer, Long> typing = new HashMap<>();
        final Map<Integer, String> sides = new HashMap<>();
        /** Slow mode: seconds between one account's messages (set and enforced by the area that wants it). */
        int slow;

        Room(String name) { this.name = name; }
    }

    static final class Msg {
        final int id, uid;
        final String room, body, clientKey;
        final long at = now();
        final Integer replyTo;
        final List<Integer> mentions;
        /** reaction key -> the accounts that gave it, in order */
        final Map<String, LinkedHashSet<Integer>> reactions = new LinkedHashMap<>();
        boolean deleted;

        Msg(int id, int uid, String room, String body, String clientKey, Integer replyTo, List<Integer> mentions) {
            this.id = id; this.uid = uid; this.room = room; this.body = body; this.clientKey = clientKey;
            this.replyTo = replyTo; this.mentions = mentions;
        }
    }

    @Override
    public void reset() { ROOMS.clear(); BY_ID.clear(); nextId = 1; }

    static Room room(String name) { return ROOMS.computeIfAbsent(name, Room::new); }

    static Msg message(int id) { return BY_ID.get(id); }

    @Override
    public void register(Router r) {
        r.get(APP, API + "/chat/rooms/{room}/messages", this::list);
        r.post(APP, API + "/chat/rooms/{room}/messages", this::post);
        r.post(APP, API + "/chat/rooms/{room}/typing", q -> {
            User u = q.user();
            room(q.p("room")).typing.put(u.id, now());
            return o("ok", true);
        });
        r.post(APP, API + "/chat/rooms/{room}/team", this::team);
        r.post(APP, API + "/chat/messages/{mid}/reactions", this::react);
    }

    /** Newest last; since/after/after_id = only ids above it, before = only ids below it, limit (default 50, at most 100). */
    private Object list(Req q) {
        User viewer = q.userOrNull();
        Room room = room(q.p("room"));
        int after = Math.max(q.i("since", 0), Math.max(q.i("after", 0), q.i("after_id", 0))), before = q.i("before", Integer.MAX_VALUE);
        int limit = Math.min(100, Math.max(1, q.i("limit", 50)));
        List<Msg> picked = room.messages.stream().filter(m -> !m.deleted && m.id > after && m.id < before).toList();
        ArrayNode out = M.createArrayNode();
        picked.subList(Math.max(0, picked.size() - limit), picked.size()).forEach(m -> out.add(json(m, viewer)));
        room.typing.values().removeIf(t -> now() - t > TYPING_MS);
        List<String> typing = new ArrayList<>();
        room.typing.keySet().forEach(id -> {
            User u = Store.byId(id);
            if (u != null && (viewer == null || id != viewer.id)) typing.add(u.name);
        });
        int lastId = room.messages.isEmpty() ? 0 : room.messages.get(room.messages.size() - 1).id;
        ObjectNode res = o("ok", true, "room", room.name, "messages", out, "last_id", lastId, "typing", typing,
            "side", viewer == null ? null : room.sides.get(viewer.id), "sides", counts(room), "slow", room.slow);
        ArrayNode teams = teams(room.name);
        if (teams != null) res.set("teams", teams);
        ON_LIST.forEach(h -> h.add(q, viewer, room, res));
        return res;
    }

    private Object post(Req q) {
        User u = q.user();
        Room room = room(q.p("room"));
        String body = q.s("body") == null ? null : q.s("body").trim(), key = q.s("client_key");
        if (body == null) throw invalid("body", "The body field is required.");
        if (body.length() > MAX_BODY) throw invalid("body", "The body may not be greater than " + MAX_BODY + " characters.");
        // The same client key from the same account is the same message (a resend after a lost reply).
        if (key != null) for (Msg m : room.messages)
            if (m.uid == u.id && key.equals(m.clientKey) && !m.deleted) return o("ok", true, "message", json(m, u));
        Integer replyTo = null;
        if (q.body.hasNonNull("reply_to_id")) {
            Msg to = BY_ID.get(q.body.path("reply_to_id").asInt());
            if (to == null || to.deleted || !to.room.equals(room.name)) throw invalid("reply_to_id", "The message you reply to is gone.");
            replyTo = to.id;
        }
        List<Integer> mentions = new ArrayList<>();
        q.body.path("mentions").forEach(n -> { if (mentions.size() < 5 && Store.byId(n.asInt()) != null) mentions.add(n.asInt()); });
        BEFORE_POST.forEach(c -> c.check(q, u, room, body));
        Msg m = new Msg(nextId++, u.id, room.name, body, key, replyTo, mentions);
        room.messages.add(m);
        BY_ID.put(m.id, m);
        room.typing.remove(u.id);
        return o("ok", true, "message", json(m, u));
    }

    private Object team(Req q) {
        User u = q.user();
        Room room = room(q.p("room"));
        String side = q.need("side", "side");
        ArrayNode teams = teams(room.name);
        boolean known = teams == null ? side.length() <= 30 : false;
        if (teams != null) for (JsonNode t : teams) known |= t.path("code").asText().equals(side);
        if (!known) throw invalid("side", "That side is not playing here.");
        room.sides.put(u.id, side);
        return o("ok", true, "side", side, "sides", counts(room));
    }

    /** Toggles the viewer's reaction on a message. */
    private Object react(Req q) {
        User u = q.user();
        Msg m = BY_ID.get(id(q.p("mid")));
        if (m == null || m.deleted) throw notFound("Message not found.");
        String key = q.need("reaction", "reaction");
        if (key.length() > 16) throw invalid("reaction", "That reaction is not allowed.");
        LinkedHashSet<Integer> by = m.reactions.computeIfAbsent(key, k -> new LinkedHashSet<>());
        if (!by.remove(u.id)) by.add(u.id);
        if (by.isEmpty()) m.reactions.remove(key);
        ObjectNode j = json(m, u);
        return o("ok", true, "id", m.id, "reactions", j.get("reactions"), "mine", j.get("mine"));
    }

    private static ArrayNode teams(String room) {
        for (Function<String, ArrayNode> f : TEAMS) {
            ArrayNode t = f.apply(room);
            if (t != null) return t;
        }
        return null;
    }

    private static ObjectNode counts(Room room) {
        ObjectNode c = M.createObjectNode();
        room.sides.values().forEach(s -> c.put(s, c.path(s).asInt() + 1));
        return c;
    }

    /** A message as the viewer (may be null) sees it. */
    static ObjectNode json(Msg m, User viewer) {
        User a = Store.byId(m.uid);
        Room room = room(m.room);
        ObjectNode reactions = M.createObjectNode();
        List<String> mine = new ArrayList<>();
        m.reactions.forEach((k, by) -> {
            reactions.put(k, by.size());
            if (viewer != null && by.contains(viewer.id)) mine.add(k);
        });
        Msg to = m.replyTo == null ? null : BY_ID.get(m.replyTo);
        ObjectNode reply = to == null || to.deleted ? null : o("id", to.id, "name", name(to.uid), "body", to.body);
        ObjectNode out = o("id", m.id, "room", m.room, "body", m.body, "client_key", m.clientKey, "created_at", time(m.at),
            "ts", m.at, "user", o("id", m.uid, "name", a == null ? "Someone" : a.name, "side", room.sides.get(m.uid)),
            "name", name(m.uid), "reply_to_id", m.replyTo, "reply_to", reply, "mentions", m.mentions,
            "mentions_me", viewer != null && m.mentions.contains(viewer.id), "reactions", reactions, "mine", mine,
            "is_mine", viewer != null && viewer.id == m.uid);
        ON_MESSAGE.forEach(h -> h.add(viewer, m, out));
        return out;
    }

    private static int id(String s) { try { return Integer.parseInt(s); } catch (RuntimeException e) { return 0; } }

    private static String name(int uid) { User u = Store.byId(uid); return u == null ? "Someone" : u.name; }
}
