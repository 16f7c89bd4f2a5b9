// Stand-in for the app's servers (not the real thing): the account panel (password, name, bio, photo,
// referral, log out), household profiles with PINs, the lounge style store and the shop's list.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import stubs.server.Store.User;

final class Profiles implements Area {
    private static final String[] KINDS = {"ring", "background", "card", "name"};
    private static final Map<Integer, Extra> EXTRAS = new HashMap<>();
    private static int nextSeat = 1, version = 1;

    /** What an account carries beyond sign-in: profile text, photo, referral, seats, style. */
    private static final class Extra {
        String bio = "", code = Store.hex(4).toUpperCase(), mime;
        boolean showStats = true, referred;
        byte[] photo;
        int photoN, invited;
        final List<Seat> seats = new ArrayList<>();
        final Map<String, String> equipped = new HashMap<>();
        final Set<String> owned = new HashSet<>();
    }

    private static final class Seat {
        final int id = nextSeat++;
        String name, pin = "";
        boolean owner;
    }

    @Override
    public void reset() { EXTRAS.clear(); }

    private static Extra x(User u) {
        return EXTRAS.computeIfAbsent(u.id, k -> {
            Extra e = new Extra();
            Seat s = new Seat();
            s.name = u.name;
            s.owner = true;
            e.seats.add(s);
            for (String kind : KINDS) e.equipped.put(kind, Catalog.data.path("style").path(kind).path(0).path("key").asText());
            return e;
        });
    }

    /** The fields /auth/me adds for the account panel and the hero. */
    static ObjectNode extras(User u) {
        Extra e = x(u);
        List<String> badges = new ArrayList<>();
        if (u.premium()) badges.add("Supporter");
        if (e.invited > 0) badges.add("Referrer");
        return o("bio", e.bio, "showStats", e.showStats, "avatarPath", e.photo == null ? null : "/photos/" + u.id + "/" + e.photoN,
            "badges", badges, "ring", e.equipped.get("ring"), "title", null);
    }

    @Override
    public void register(Router r) {
        r.post(APP, API + "/auth/password", q -> {
            User u = q.user();
            if (!Store.checkPassword(u, String.valueOf(q.s("current_password")))) throw refuse(422, "The current password is incorrect.");
            String pw = q.s("password");
            if (pw == null || pw.length() < 8) throw refuse(422, "The password field must be at least 8 characters.");
            if (!pw.equals(q.s("password_confirmation"))) throw refuse(422, "The password field confirmation does not match.");
            Store.setPassword(u, pw);
            return o("ok", true, "message", "Password changed.");
        });
        r.on("DELETE", APP, API + "/auth/account", q -> {
            User u = q.user();
            if (!Store.checkPassword(u, String.valueOf(q.s("password")))) throw refuse(422, "The password is incorrect.");
            Store.delete(u);
            EXTRAS.remove(u.id);
            return o("ok", true, "message", "Account deleted.");
        });
        r.post(APP, API + "/auth/logout", q -> {
            User u = q.user();
            Store.Token t = Store.token(q.token());
            String id = q.s("device_id") != null ? q.s("device_id") : t.deviceId;
            if (id != null) { u.devices.remove(id); Store.revokeDevice(u, id); }
            Store.revokeToken(q.token());
            return o("ok", true);
        });
        r.post(APP, API + "/auth/logout-all", q -> {
            User u = q.user();
            u.devices.clear();
            Store.revokeAll(u);
            return o("ok", true, "message", "Signed out everywhere.");
        });
        r.on("PATCH", APP, API + "/auth/profile", q -> {
            User u = q.user();
            String name = q.s("name");
            if (name == null || name.trim().length() > 40) throw refuse(422, "The name must be 1 to 40 characters.");
            u.name = name.trim();
            return o("ok", true, "message", "Name updated.");
        });
        r.post(APP, API + "/profile", q -> {
            Extra e = x(q.user());
            JsonNode bio = q.body.get("bio"), stats = q.body.get("showStats");
            if (bio != null && bio.asText().length() > 160) throw refuse(422, "The bio may not be longer than 160 characters.");
            if (bio != null) e.bio = bio.isNull() ? "" : bio.asText().trim();
            if (stats != null) e.showStats = stats.asBoolean();
            return o("ok", true);
        });
        r.post(APP, API + "/profile/photo", q -> {
            User u = q.user();
            String mime = q.need("mime", "mime");
            if (!mime.startsWith("image/")) throw refuse(422, "The photo must be an image.");
            byte[] b;
            try { b = Base64.getDecoder().decode(q.need("image", "image")); }
            catch (IllegalArgumentException ex) { throw refuse(422, "The photo could not be read."); }
            if (b.length == 0 || b.length > 6_291_456) throw refuse(422, "The photo must be under 6 MB.");
            Extra e = x(u);
            e.photo = b;
            e.mime = mime;
            e.photoN++;
            return o("ok", true, "avatarPath", "/photos/" + u.id + "/" + e.photoN);
        });
        r.on("DELETE", APP, API + "/profile/photo", q -> {
            Extra e = x(q.user());
            if (e.photo == null) throw refuse(404, "There is no photo to remove.");
            e.photo = null;
            return o("ok", true);
        });
        r.get(APP, API + "/photos/{uid}/{n}", q -> {
            User u = Store.byId(Integer.parseInt(q.p("uid")));
            Extra e = u == null ? null : EXTRAS.get(u.id);
            if (e == null || e.photo == null || !String.valueOf(e.photoN).equals(q.p("n"))) throw notFound("No such photo.");
            return new Reply(200, e.mime, e.photo);
        });
        r.post(APP, API + "/referral", q -> referral(q));
        r.get(APP, API + "/referral/status", q -> {
            Extra e = x(q.user());
            return o("ok", true, "code", e.code, "applied", e.referred, "invited", e.invited);
        });

        r.get(APP, API + "/profiles", q -> o("ok", true, "profiles", seats(x(q.user()))));
        r.post(APP, API + "/profiles", q -> {
            Extra e = host(q);
            if (e.seats.size() >= 5) throw refuse(422, "This account already has 5 profiles.");
            Seat s = new Seat();
            edit(q, s);
            e.seats.add(s);
            return o("ok", true, "profile", seat(s));
        });
        r.on("PATCH", APP, API + "/profiles/{id}", q -> {
            Seat s = seat(host(q), q.p("id"));
            edit(q, s);
            return o("ok", true, "profile", seat(s));
        });
        r.post(APP, API + "/profiles/{id}/delete", q -> {
            Extra e = host(q);
            Seat s = seat(e, q.p("id"));
            if (s.owner) throw refuse(422, "The owner's profile can't be removed.");
            e.seats.remove(s);
            return o("ok", true);
        });
        r.post(APP, API + "/profiles/{id}/unlock", q -> {
            Seat s = seat(x(q.user()), q.p("id"));
            if (!s.pin.isEmpty() && !s.pin.equals(q.s("pin"))) throw refuse(403, "Wrong PIN.");
            return o("ok", true);
        });

        r.get(APP, API + "/style", q -> style(q.user()));
        r.post(APP, API + "/style/equip", q -> {
            User u = q.user();
            Extra e = x(u);
            for (String kind : KINDS) {
                String key = q.s(kind);
                if (key == null) continue;
                JsonNode item = item(kind, key);
                if (item == null) throw styleFail(404, "No such item.");
                if (!unlocked(u, e, item)) throw styleFail(403, lockReason(u, item) != null ? lockReason(u, item) : "Buy it first.");
                e.equipped.put(kind, key);
            }
            return style(u);
        });
        r.post(APP, API + "/style/buy", q -> {
            User u = q.user();
            Extra e = x(u);
            String key = q.need("key", "key");
            JsonNode item = null;
            for (String kind : KINDS) if (item == null) item = item(kind, key);
            if (item == null) throw styleFail(404, "No such item.");
            int price = item.path("price").asInt();
            if (unlocked(u, e, item)) throw styleFail(409, "You already have it.");
            if (price <= 0) throw styleFail(403, lockReason(u, item));
            if (u.credits < price) throw styleFail(402, "Not enough credits: it costs " + price + ", you have " + u.credits + ".");
            u.credits -= price;
            e.owned.add(key);
            return style(u);
        });

        r.get(APP, API + "/shop", q -> {
            List<ObjectNode> plans = new ArrayList<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = Catalog.data.path("plans").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> p = it.next();
                if (!p.getValue().path("default").asBoolean())
                    plans.add(o("slug", p.getKey(), "name", p.getValue().path("name").asText(), "maxDevices", p.getValue().path("maxDevices").asInt()));
            }
            return o("ok", true, "plans", plans, "packs", Catalog.data.path("creditPacks"));
        });
    }

    private static Fail refuse(int status, String message) { return new Fail(status, o("ok", false, "message", message)); }

    private static Fail styleFail(int status, String message) { return new Fail(status, o("error", o("message", message))); }

    private static Object referral(Req q) {
        User u = q.user();
        Extra e = x(u);
        if (e.referred) throw refuse(409, "You have already used a referral.");
        String code = q.s("code"), email = q.s("email");
        User from = null;
        if (email != null) from = Store.byEmail(email);
        else if (code != null) for (User other : Store.users()) if (x(other).code.equalsIgnoreCase(code.trim())) from = other;
        if (from == null) throw refuse(404, email != null ? "No account has that email." : "That referral code is not valid.");
        if (from == u) throw refuse(422, "You can't refer yourself.");
        e.referred = true;
        x(from).invited++;
        if (u.premium() && u.planEnds > 0) u.planEnds += 3 * 86_400_000L;
        else if (!u.premium()) Accounts.setPlan(u, "premium", 3);
        return o("ok", true, "message", "3 days of Premium added.");
    }

    private static List<ObjectNode> seats(Extra e) {
        List<ObjectNode> l = new ArrayList<>();
        for (Seat s : e.seats) l.add(seat(s));
        return l;
    }

    private static ObjectNode seat(Seat s) { return o("id", s.id, "name", s.name, "owner", s.owner, "hasPin", !s.pin.isEmpty()); }

    private static Seat seat(Extra e, String id) {
        for (Seat s : e.seats) if (String.valueOf(s.id).equals(id)) return s;
        throw refuse(404, "No such profile.");
    }

    /** Managing seats needs the owner's PIN when the owner's seat has one. */
    private static Extra host(Req q) {
        Extra e = x(q.user());
        Seat owner = e.seats.get(0);
        if (!owner.pin.isEmpty() && !owner.pin.equals(q.s("host_pin"))) throw refuse(403, "Enter the owner's PIN first.");
        return e;
    }

    private static void edit(Req q, Seat s) {
        String name = q.s("name"), pin = q.body.has("pin") ? q.body.path("pin").asText("") : null;
        if (name != null && name.trim().length() > 20) throw refuse(422, "The name must be 1 to 20 characters.");
        if (name == null && s.name == null) throw refuse(422, "The name field is required.");
        if (pin != null && !pin.isEmpty() && !pin.matches("\\d{4}")) throw refuse(422, "The PIN must be 4 digits.");
        if (name != null) s.name = name.trim();
        if (pin != null) s.pin = pin;
    }

    private static JsonNode item(String kind, String key) {
        for (JsonNode i : Catalog.data.path("style").path(kind)) if (i.path("key").asText().equals(key)) return i;
        return null;
    }

    private static boolean unlocked(User u, Extra e, JsonNode item) {
        if (item.path("premium").asBoolean()) return u.premium();
        return item.path("price").asInt() == 0 || e.owned.contains(item.path("key").asText());
    }

    private static String lockReason(User u, JsonNode item) { return item.path("premium").asBoolean() && !u.premium() ? "Premium only" : null; }

    private static ObjectNode style(User u) {
        Extra e = x(u);
        ObjectNode catalog = M.createObjectNode(), equipped = M.createObjectNode();
        for (String kind : KINDS) {
            ArrayNode a = catalog.putArray(kind + "s");
            for (JsonNode i : Catalog.data.path("style").path(kind)) {
                ObjectNode payload = ((ObjectNode) i.deepCopy());
                payload.remove(List.of("key", "label", "premium"));
                ObjectNode item = o("key", i.path("key").asText(), "label", i.path("label").asText(), "unlocked", unlocked(u, e, i),
                    "lockReason", unlocked(u, e, i) ? null : lockReason(u, i), "payload", payload);
                a.add(item);
                if (i.path("key").asText().equals(e.equipped.get(kind))) equipped.set(kind, o("key", item.path("key").asText(), "payload", payload));
            }
        }
        return o("version", version, "catalog", catalog, "equipped", equipped, "balance", u.credits, "streak", Accounts.streak(u));
    }
}
