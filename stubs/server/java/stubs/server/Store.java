// Stand-in for the app's servers (not the real thing): in-memory accounts, bearer tokens and devices.
package stubs.server;

import static stubs.server.StubServer.*;
import java.security.*;
import java.time.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;

final class Store {
    static final SecureRandom RND = new SecureRandom();
    static final long ONLINE_MS = 3 * 60_000;
    private static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<Integer, User> BY_ID = new HashMap<>();
    private static final Map<String, Token> TOKENS = new HashMap<>();
    private static int nextId = 1;

    static final class User {
        final int id;
        final long createdAt = now();
        String name, email, plan = "free", resetToken, hdDay = "";
        byte[] salt = random(16), hash;
        long planEnds, lastSeen, watchSeconds, hdUsed;
        int credits;
        boolean sharing;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final TreeSet<LocalDate> days = new TreeSet<>();
        final Set<String> titles = new LinkedHashSet<>();

        User(int id) { this.id = id; }

        String plan() { return planEnds > 0 && planEnds < now() ? Catalog.defaultPlan() : plan; }

        boolean premium() { return !Catalog.plan(plan()).path("default").asBoolean(); }

        int maxDevices() { return Catalog.plan(plan()).path("maxDevices").asInt(1); }

        boolean online() { return now() - lastSeen < ONLINE_MS; }
    }

    static final class Device {
        final String id;
        final long added = now();
        String name, platform;
        long lastSeen;

        Device(String id) { this.id = id; }
    }

    static final class Token {
        final int uid;
        String deviceId;

        Token(int uid) { this.uid = uid; }
    }

    static void reset() { USERS.clear(); BY_ID.clear(); TOKENS.clear(); nextId = 1; }

    static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    static String hex(int bytes) { return HexFormat.of().formatHex(random(bytes)); }

    static User byEmail(String email) { return email == null ? null : USERS.get(email.trim().toLowerCase()); }

    static User byId(int id) { return BY_ID.get(id); }

    static Iterable<User> users() { return USERS.values(); }

    static User create(String name, String email, String password) {
        User u = new User(nextId++);
        u.name = name;
        u.email = email.trim().toLowerCase();
        u.hash = hash(password, u.salt);
        u.credits = Catalog.data.path("welcomeCredits").asInt();
        USERS.put(u.email, u);
        BY_ID.put(u.id, u);
        return u;
    }

    static void setPassword(User u, String pw) { u.salt = random(16); u.hash = hash(pw, u.salt); }

    static boolean checkPassword(User u, String pw) { return MessageDigest.isEqual(u.hash, hash(pw, u.salt)); }

    private static byte[] hash(String pw, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String issueToken(User u) {
        String t = u.id + "|" + hex(20);
        TOKENS.put(t, new Token(u.id));
        return t;
    }

    static Token token(String t) { return t == null ? null : TOKENS.get(t); }

    /** Revokes every token bound to that device of that account. */
    static void revokeDevice(User u, String deviceId) {
        TOKENS.values().removeIf(t -> t.uid == u.id && deviceId.equals(t.deviceId));
    }

    /** The token's account, marking it (and the token's device) seen and today active. */
    static User userFor(String t) {
        Token tk = token(t);
        User u = tk == null ? null : BY_ID.get(tk.uid);
        if (u == null) return null;
        u.lastSeen = now();
        u.days.add(LocalDate.now());
        Device d = tk.deviceId == null ? null : u.devices.get(tk.deviceId);
        if (d != null) d.lastSeen = now();
        return u;
    }

    /** Revokes every token of that account (log out everywhere). */
    static void revokeAll(User u) { TOKENS.values().removeIf(t -> t.uid == u.id); }

    /** Forgets the account and its tokens. */
    static void delete(User u) { revokeAll(u); USERS.remove(u.email); BY_ID.remove(u.id); }

    static void revokeToken(String t) { TOKENS.remove(t); }
}
