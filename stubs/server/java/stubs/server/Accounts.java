// Stand-in for the app's servers (not the real thing): sign-up, sign-in, password reset, TV pairing,
// devices with a per-plan cap, credits and the daily streak.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.time.*;
import java.util.*;
import stubs.server.Store.Device;
import stubs.server.Store.User;

final class Accounts implements Area {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int PAIR_SECONDS = 600;
    private final Map<String, Pair> pairs = new HashMap<>();

    private static final class Pair {
        String code, secret, deviceName, platform, status = "pending";
        long expires;
        int uid;
    }

    @Override
    public void reset() { pairs.clear(); }

    @Override
    public void register(Router r) {
        r.post(APP, API + "/auth/register", this::signUp);
        r.post(APP, API + "/auth/login", q -> {
            String email = q.need("email", "email"), pw = q.need("password", "password");
            User u = Store.byEmail(email);
            if (u == null || !Store.checkPassword(u, pw)) throw invalid("email", "These credentials do not match our records.");
            return signedIn(u, 200);
        });
        r.post(APP, API + "/auth/forgot-password", q -> {
            User u = Store.byEmail(q.need("email", "email"));
            if (u != null) u.resetToken = Store.hex(16);
            return o("ok", true, "message", "If that email exists, a reset link was sent.");
        });
        r.get(APP, API + "/auth/me", q -> o("user", userJson(q.user(), q.token())));
        Handler start = this::pairStart, poll = this::pairPoll;
        r.post(APP, API + "/auth/pair/start", start);
        r.get(APP, API + "/auth/pair/start", start);
        r.post(APP, API + "/auth/pair/poll", poll);
        r.get(APP, API + "/auth/pair/poll", poll);
        r.post(APP, API + "/auth/pair/approve", q -> decide(q, "approved"));
        r.post(APP, API + "/auth/pair/deny", q -> decide(q, "denied"));
        r.post(APP, API + "/device/register", this::registerDevice);
        r.post(APP, API + "/device/heartbeat", q -> {
            User u = q.user();
            Device d = u.devices.get(q.need("device_id", "device id"));
            if (d == null) throw new Fail(404, o("ok", false, "error", "device_not_registered", "message", "This device is not registered."));
            d.lastSeen = now();
            return o("ok", true);
        });
        r.post(APP, API + "/device/remove", q -> {
            User u = q.user();
            String id = q.need("device_id", "device id");
            if (u.devices.remove(id) == null) throw notFound("No such device on this account.");
            Store.revokeDevice(u, id);
            return o("ok", true, "devices", devices(u, q.token()));
        });
        r.get(APP, API + "/credits", q -> o("balance", q.user().credits));
        r.post(APP, "/_stub/reset", q -> { StubServer.reset(); return o("ok", true); });
        r.post(APP, "/_stub/plan", q -> {
            User u = Store.byEmail(q.need("email", "email"));
            setPlan(u, q.need("plan", "plan"), q.i("days", 30));
            return o("ok", true, "user", userJson(u, null));
        });
    }

    static void setPlan(User u, String plan, int days) {
        if (u == null || Catalog.plan(plan).isMissingNode()) throw invalid("plan", "Unknown account or plan.");
        u.plan = plan;
        u.planEnds = days > 0 ? now() + days * 86_400_000L : 0;
    }

    private Object signUp(Req q) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String name = q.s("name"), email = q.s("email"), pw = q.s("password");
        if (name == null) errors.put("name", List.of("The name field is required."));
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            errors.put("email", List.of("The email field must be a valid email address."));
        else if (Store.byEmail(email) != null) errors.put("email", List.of("The email has already been taken."));
        if (pw == null || pw.length() < 8) errors.put("password", List.of("The password field must be at least 8 characters."));
        else if (!pw.equals(q.s("password_confirmation"))) errors.put("password", List.of("The password field confirmation does not match."));
        if (!errors.isEmpty())
            throw new Fail(422, o("message", errors.values().iterator().next().get(0), "errors", errors));
        return signedIn(Store.create(name.trim(), email, pw), 201);
    }

    private static Reply signedIn(User u, int status) {
        String t = Store.issueToken(u);
        return Reply.json(status, o("token", t, "token_type", "Bearer", "user", userJson(u, t)));
    }

    static ObjectNode userJson(User u, String token) {
        JsonNode p = Catalog.plan(u.plan());
        return o("id", u.id, "name", u.name, "email", u.email, "createdAt", time(u.createdAt),
            "plan", o("slug", u.plan(), "name", p.path("name").asText(), "isDefault", p.path("default").asBoolean(),
                "endsAt", u.planEnds > 0 && u.premium() ? time(u.planEnds) : null, "maxDevices", u.maxDevices()),
            "tier", u.plan(), "maxDevices", u.maxDevices(), "devices", devices(u, token),
            "stats", o("titles", u.titles.size(), "watchSeconds", u.watchSeconds, "rooms", 0)).setAll(Profiles.extras(u));
    }

    private static List<ObjectNode> devices(User u, String token) {
        Store.Token t = Store.token(token);
        List<ObjectNode> l = new ArrayList<>();
        for (Device d : u.devices.values())
            l.add(o("deviceId", d.id, "device_id", d.id, "name", d.name, "platform", d.platform,
                "online", now() - d.lastSeen < Store.ONLINE_MS, "lastSeenAt", time(d.lastSeen), "current", t != null && d.id.equals(t.deviceId)));
        return l;
    }

    /** Consecutive active days ending today (yesterday counts if today has no activity yet). */
    static int streak(User u) {
        LocalDate d = u.days.contains(LocalDate.now()) ? LocalDate.now() : LocalDate.now().minusDays(1);
        int n = 0;
        while (u.days.contains(d)) { n++; d = d.minusDays(1); }
        return n;
    }

    private Object registerDevice(Req q) {
        User u = q.user();
        String id = q.need("device_id", "device id");
        Device d = u.devices.get(id);
        int max = u.maxDevices();
        if (d == null) {
            if (u.devices.size() >= max)
                throw new Fail(403, o("ok", false, "error", "device_limit_reached", "maxDevices", max, "devices", devices(u, q.token()),
                    "message", "Device limit reached: your plan allows " + max + " devices. Remove one to sign in here."));
            u.devices.put(id, d = new Device(id));
        }
        d.name = q.s("device_name") != null ? q.s("device_name") : "Device";
        d.platform = q.s("platform");
        d.lastSeen = now();
        Store.token(q.token()).deviceId = id;
        return o("ok", true, "device", o("deviceId", id, "name", d.name, "platform", d.platform), "count", u.devices.size(), "maxDevices", max);
    }

    private Object pairStart(Req q) {
        pairs.values().removeIf(p -> p.expires < now());
        Pair p = new Pair();
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(Store.RND.nextInt(CODE_CHARS.length())));
            p.code = b.toString();
        } while (pairs.containsKey(p.code));
        p.secret = Store.hex(16);
        p.deviceName = q.s("device_name");
        p.platform = q.s("platform");
        p.expires = now() + PAIR_SECONDS * 1000L;
        pairs.put(p.code, p);
        return o("code", p.code, "secret", p.secret, "expiresIn", PAIR_SECONDS);
    }

    private Pair pair(String code) {
        Pair p = code == null ? null : pairs.get(code.replace("-", "").replace(" ", "").toUpperCase());
        if (p != null && p.expires < now()) { pairs.remove(p.code); return null; }
        return p;
    }

    private Object pairPoll(Req q) {
        Pair p = pair(q.need("code", "code"));
        if (p == null || !p.secret.equals(q.s("secret"))) return o("status", "expired", "message", "This code has expired. Get a new one.");
        if (p.status.equals("pending")) return o("status", "pending", "expiresIn", (p.expires - now()) / 1000);
        pairs.remove(p.code);
        User u = Store.byId(p.uid);
        if (p.status.equals("denied") || u == null) return o("status", "denied", "message", "Sign-in was declined.");
        String t = Store.issueToken(u);
        return o("status", "approved", "token", t, "user", userJson(u, t));
    }

    /** The phone side: a signed-in account approves (or declines) the code a TV shows. */
    private Object decide(Req q, String status) {
        User u = q.user();
        Pair p = pair(q.need("code", "code"));
        if (p == null) throw notFound("That code is not valid or has expired.");
        if (!p.status.equals("pending")) throw new Fail(409, o("ok", false, "message", "That code was already used."));
        p.status = status;
        p.uid = u.id;
        return o("ok", true, "status", status, "device_name", p.deviceName, "platform", p.platform);
    }
}
