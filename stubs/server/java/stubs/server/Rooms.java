// Stand-in for the app's servers (not the real thing): the lounge's watch-together rooms on the rooms host
// (create, join with the host's approval, members, shared playback, room chat), with realtime events.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import stubs.server.Store.User;

final class Rooms implements Area {
    static final String HOST = "control.loungeapp.example", BASE = "/lounge";
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long SLOW_MS = 1000;
    private static final Map<String, Room> ROOMS = new HashMap<>();

    static final class Room {
        final String code;
        final int host;
        String title, contentId, contentTitle, poster;
        int max = 8, seq, nextMsg = 1;
        boolean closed, playing;
        long position, at = now();
        /** A premiere's hall: no host of its own, many seats. */
        boolean premiere;
        final Map<Integer, String> members = new LinkedHashMap<>();
        final Set<Integer> pending = new LinkedHashSet<>();
        final Map<Integer, String> status = new HashMap<>();
        final List<ObjectNode> messages = new ArrayList<>();
        final Map<Integer, Long> lastSent = new HashMap<>();

        Room(String code, int host) { this.code = code; this.host = host; }

        long pos() { return playing ? position + (now() - at) : position; }
    }

    @Override
    public void reset() { ROOMS.clear(); }

    @Override
    public void register(Router r) {
        r.post(HOST, BASE + "/rooms", q -> {
            User u = q.user();
            String code;
            do { code = code(6); } while (ROOMS.containsKey(code));
            Room room = new Room(code, u.id);
            room.title = q.s("title"); room.contentId = q.s("content_id"); room.contentTitle = q.s("content_title"); room.poster = q.s("poster");
            room.members.put(u.id, "host");
            ROOMS.put(code, room);
            return Reply.json(201, snapshot(room, u));
        });
        r.get(HOST, BASE + "/rooms/{code}", q -> {
            User u = q.user();
            Room room = room(q);
            if (room.closed) throw new Fail(410, msg("This room is closed."));
            if (room.members.containsKey(u.id)) return snapshot(room, u);
            return o("code", room.code, "title", room.title, "my_status", room.status.getOrDefault(u.id, room.pending.contains(u.id) ? "pending" : "none"));
        });
        r.post(HOST, BASE + "/rooms/{code}/join", q -> {
            User u = q.user();
            Room room = open(q);
            if (room.members.containsKey(u.id)) return o("status", "joined");
            if ("kicked".equals(room.status.get(u.id))) throw new Fail(403, msg("You were removed from this room."));
            if (room.members.size() >= room.max) throw new Fail(409, msg("This room is full."));
            room.status.remove(u.id);
            if (room.pending.add(u.id)) Realtime.publish(userChannel(room.host), "join_request", o("user_id", u.id, "name", u.name, "code", room.code));
            return Reply.json(202, o("status", "pending", "message", "Waiting for the host to approve."));
        });
        r.post(HOST, BASE + "/rooms/{code}/leave", q -> {
            User u = q.user();
            Room room = room(q);
            room.pending.remove(u.id);
            if (room.members.remove(u.id) != null) {
                room.status.put(u.id, "left");
                if (u.id == room.host) close(room, "host left");
                else Realtime.publish(roomChannel(room.code), "member", o("type", "left", "user_id", u.id));
            }
            return o("ok", true);
        });
        r.post(HOST, BASE + "/rooms/{code}/close", q -> {
            Room room = hosted(q);
            close(room, "closed by the host");
            return o("ok", true);
        });
        r.post(HOST, BASE + "/rooms/{code}/kick/{uid}", q -> {
            Room room = hosted(q);
            int uid = Integer.parseInt(q.p("uid"));
            if (uid == room.host) throw new Fail(422, msg("The host cannot be removed."));
            if (room.members.remove(uid) == null) throw notFound("Not a member of this room.");
            room.status.put(uid, "kicked");
            Realtime.publish(userChannel(uid), "kicked", o("code", room.code));
            Realtime.publish(roomChannel(room.code), "member", o("type", "kicked", "user_id", uid));
            return o("ok", true);
        });
        r.post(HOST, BASE + "/rooms/{code}/requests/{uid}/approve", q -> {
            Room room = hosted(q);
            int uid = Integer.parseInt(q.p("uid"));
            if (!room.pending.contains(uid)) throw notFound("No such join request.");
            if (room.members.size() >= room.max) throw new Fail(409, msg("This room is full."));
            room.pending.remove(uid);
            room.members.put(uid, "member");
            room.status.remove(uid);
            Realtime.publish(roomChannel(room.code), "member", o("type", "joined", "user_id", uid));
            return o("ok", true);
        });
        r.post(HOST, BASE + "/rooms/{code}/requests/{uid}/deny", q -> {
            Room room = hosted(q);
            int uid = Integer.parseInt(q.p("uid"));
            if (!room.pending.remove(uid)) throw notFound("No such join request.");
            room.status.put(uid, "denied");
            return o("ok", true);
        });
        r.get(HOST, BASE + "/rooms/{code}/members", q -> {
            Room room = member(q);
            ObjectNode out = o("max_members", room.max, "members", people(room.members.keySet(), room));
            if (q.user().id == room.host) out.set("pending", people(room.pending, room));
            return out;
        });
        r.get(HOST, BASE + "/rooms/{code}/state", q -> {
            Room room = member(q);
            if (room.premiere) Premiere.sync(room);
            ObjectNode out = playback(room);
            out.put("status", room.closed ? "closed" : "open");
            return out;
        });
        r.get(HOST, BASE + "/rooms/{code}/messages", q -> {
            Room room = member(q);
            int after = q.i("after_id", 0);
            return o("messages", room.messages.stream().filter(m -> m.path("id").asInt() > after).toList());
        });
        r.post(HOST, BASE + "/rooms/{code}/messages", q -> {
            User u = q.user();
            Room room = member(q);
            String body = q.need("body", "message");
            if (body.length() > 500) throw invalid("body", "A message may have at most 500 characters.");
            long last = room.lastSent.getOrDefault(u.id, 0L), wait = last + SLOW_MS - now();
            if (wait > 0) throw new Fail(429, o("message", "Slow down.", "retry_after", (wait + 999) / 1000));
            room.lastSent.put(u.id, now());
            ObjectNode m = o("id", room.nextMsg++, "user_id", u.id, "name", u.name, "body", body, "created_at", time(now()));
            room.messages.add(m);
            Realtime.publish(roomChannel(room.code), "message", m);
            return Reply.json(201, m);
        });
        r.post(HOST, BASE + "/rooms/{code}/playback", q -> {
            Room room = hosted(q);
            String action = q.need("action", "action");
            if (!List.of("play", "pause", "seek").contains(action)) throw invalid("action", "The action must be play, pause or seek.");
            long pos = q.body.has("position_ms") ? Math.max(0, q.body.path("position_ms").asLong()) : room.pos();
            if (q.s("content_id") != null) {
                if (Catalog.title(q.s("content_id").split(":")[0]) == null) throw notFound("Content not found.");
                room.contentId = q.s("content_id");
            }
            room.position = pos; room.at = now(); room.seq++;
            if (!action.equals("seek")) room.playing = action.equals("play");
            ObjectNode out = playback(room);
            Realtime.publish(roomChannel(room.code), "playback", playback(room).put("action", action));
            return out;
        });
    }

    static String roomChannel(String code) { return "lounge.room." + code; }

    static String userChannel(int id) { return "lounge.user." + id; }

    /** Whether this account may listen on a realtime channel: its own user channel, or a room it is in. */
    static boolean mayListen(User u, String channel) {
        if (channel.equals(userChannel(u.id))) return true;
        Room room = channel.startsWith("lounge.room.") ? ROOMS.get(channel.substring(12)) : null;
        return room != null && room.members.containsKey(u.id);
    }

    static String code(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(ALPHABET.charAt(Store.RND.nextInt(ALPHABET.length())));
        return b.toString();
    }

    /** A premiere's hall: a room with no host that every seat holder may enter. */
    static Room hall(String code) {
        return ROOMS.computeIfAbsent(code, c -> { Room room = new Room(c, 0); room.premiere = true; room.max = 10_000; return room; });
    }

    static void close(Room room, String reason) {
        if (room.closed) return;
        room.closed = true; room.playing = false;
        Realtime.publish(roomChannel(room.code), "closed", o("reason", reason));
    }

    private static ObjectNode playback(Room room) {
        return o("seq", room.seq, "playing", room.playing, "position_ms", room.pos(), "content_id", room.contentId);
    }

    private static ObjectNode snapshot(Room room, User u) {
        return o("code", room.code, "title", room.title, "content_title", room.contentTitle, "poster", room.poster,
            "me", o("user_id", u.id, "is_host", u.id == room.host), "max_members", room.max,
            "members", people(room.members.keySet(), room), "playback", playback(room));
    }

    private static ArrayNode people(Collection<Integer> ids, Room room) {
        ArrayNode a = M.createArrayNode();
        for (int id : ids) {
            User x = Store.byId(id);
            a.add(o("user_id", id, "name", x == null ? "Someone" : x.name, "role", room.members.getOrDefault(id, "pending")));
        }
        return a;
    }

    private static Room room(Req q) {
        Room room = ROOMS.get(q.p("code").trim().toUpperCase());
        if (room == null) throw notFound("Room not found.");
        return room;
    }

    private static Room open(Req q) {
        Room room = room(q);
        if (room.closed) throw new Fail(410, msg("This room is closed."));
        return room;
    }

    private static Room member(Req q) {
        Room room = room(q);
        if (!room.members.containsKey(q.user().id)) throw new Fail(403, msg("You are not in this room."));
        return room;
    }

    private static Room hosted(Req q) {
        Room room = open(q);
        if (room.host != q.user().id) throw new Fail(403, msg("Only the host can do that."));
        return room;
    }
}
