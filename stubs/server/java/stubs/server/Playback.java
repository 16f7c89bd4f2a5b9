// Stand-in for the app's servers (not the real thing): resolves a title to DASH sources (premium ones locked for
// free accounts, save tonight's drop), counts watch time and the free daily HD allowance, and serves small generated manifests,
// placeholder segments and subtitles on the media host.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.nio.*;
import java.nio.charset.*;
import java.time.*;
import java.util.*;
import stubs.server.Store.User;

final class Playback implements Area {
    private static final ZoneId PKT = ZoneId.of("Asia/Karachi");
    private static final int SEG_SECONDS = 4;
    private static final long GRANT_MS = 6 * 3600_000L;
    private static final Map<String, Grant> grants = new HashMap<>();
    /** session key -> {account id, last counted time} */
    private final Map<String, long[]> sessions = new HashMap<>();

    private record Grant(String label, int seconds, Set<String> heights, List<String> subs, long expires) {}

    @Override
    public void reset() { grants.clear(); sessions.clear(); }

    @Override
    public void register(Router r) {
        r.post(APP, API + "/playback/resolve", this::resolve);
        r.post(APP, API + "/playback/start", q -> {
            User u = q.user();
            String sk = q.need("session_key", "session key"), id = q.need("content_key", "content key").split(":")[0];
            if (Catalog.title(id) == null) throw notFound("Content not found.");
            u.titles.add(id);
            sessions.put(sk, new long[] {u.id, now()});
            return o("ok", true, "session_key", sk, "allowance", allowance(u));
        });
        r.post(APP, API + "/playback/heartbeat", q -> {
            User u = q.user();
            long[] s = session(q, u);
            long gap = now() - s[1], sec = Math.min(gap, 60_000) / 1000;
            s[1] = gap > 60_000 ? now() : s[1] + sec * 1000;
            u.watchSeconds += sec;
            if (!u.premium()) { allowance(u); u.hdUsed += sec; }
            return o("ok", true, "counted", sec, "allowance", allowance(u));
        });
        r.post(APP, API + "/playback/end", q -> {
            session(q, q.user());
            sessions.remove(q.s("session_key"));
            return o("ok", true);
        });
        r.get(MEDIA, "/v/{g}/subs/{file}", this::subtitles);
        r.get(MEDIA, "/v/{g}/{h}/{file}", this::media);
    }

    private long[] session(Req q, User u) {
        long[] s = sessions.get(q.need("session_key", "session key"));
        if (s == null || s[0] != u.id) throw notFound("Unknown playback session.");
        return s;
    }

    /** Free accounts: HD time per Pakistan-time day, used up by playback heartbeats. */
    static ObjectNode allowance(User u) {
        if (u.premium()) return o("enabled", false, "capped", false);
        LocalDate day = LocalDate.now(PKT);
        if (!day.toString().equals(u.hdDay)) { u.hdDay = day.toString(); u.hdUsed = 0; }
        int limit = Catalog.data.path("hdAllowanceSeconds").asInt(7200);
        return o("enabled", true, "capped", u.hdUsed >= limit, "limitSeconds", limit, "usedSeconds", u.hdUsed,
            "remainingSeconds", Math.max(0, limit - u.hdUsed), "bonusLeft", 0,
            "resetsAt", time(day.plusDays(1).atStartOfDay(PKT).toInstant().toEpochMilli()));
    }

    /** A stream link for another area (live events): the manifest URL of one height, valid for six hours. */
    static String manifest(String label, int seconds, int height) {
        String g = Store.hex(16);
        grants.put(g, new Grant(label, seconds, Set.of("" + height), List.of(), now() + GRANT_MS));
        return url(g, height + "/manifest.mpd");
    }

    private static String url(String grant, String rest) { return "https://" + MEDIA + "/v/" + grant + "/" + rest; }

    private Object resolve(Req q) {
        User u = q.user();
        JsonNode t = Catalog.title(q.need("contentId", "content id"));
        if (t == null) throw notFound("Content not found.");
        String eid = q.s("episodeId");
        JsonNode ep = null;
        if (t.path("type").asText().equals("series")) {
            if (eid == null) throw invalid("episodeId", "The episode id field is required.");
            if ((ep = Catalog.episode(t, eid)) == null) throw notFound("Episode not found.");
        }
        ObjectNode allowance = allowance(u);
        // Tonight's drop title plays for everyone as Premium does, until midnight.
        boolean free = !u.premium() && t != Offers.drop(), capped = allowance.path("capped").asBoolean();
        int freeMax = Catalog.data.path("freeHeight").asInt(720), sd = Catalog.data.path("sdHeight").asInt(480);
        String g = Store.hex(16);
        Set<String> open = new HashSet<>();
        ArrayNode sources = M.createArrayNode();
        for (JsonNode hn : Catalog.data.path("qualities")) {
            int h = hn.asInt();
            String lock = free && (t.path("premium").asBoolean() || h > freeMax) ? "premium" : free && capped && h > sd ? "hd_allowance" : null;
            ObjectNode s = o("quality", h, "qualityLabel", h + "p", "audioLabel", "Original", "type", "dash", "playable", lock == null);
            if (lock == null) { s.put("url", url(g, h + "/manifest.mpd")); open.add("" + h); }
            else s.setAll(o("requires_premium", true, "requiresPremium", true, "lockReason", lock));
            sources.add(s);
        }
        List<ObjectNode> subs = new ArrayList<>();
        List<String> langs = new ArrayList<>();
        if (!open.isEmpty()) {
            t.path("subtitles").forEach(l -> langs.add(l.asText()));
            for (String l : langs)
                subs.add(o("url", url(g, "subs/" + l + ".vtt"), "lang", Locale.forLanguageTag(l).getDisplayLanguage(Locale.ENGLISH), "code", l));
            String label = t.path("title").asText() + (ep == null ? "" : " S" + ep.path("season") + " E" + ep.path("episode"));
            grants.put(g, new Grant(label, 60 * (ep == null ? t : ep).path("runtime").asInt(), open, langs, now() + GRANT_MS));
        }
        return o("sources", sources, "subtitles", subs);
    }

    private Grant grant(Req q) {
        Grant g = grants.get(q.p("g"));
        if (g == null || g.expires < now()) throw new Fail(403, msg("This stream link has expired."));
        return g;
    }

    private Object media(Req q) {
        Grant g = grant(q);
        if (!g.heights.contains(q.p("h"))) throw new Fail(403, msg("This quality is not part of this stream link."));
        String f = q.p("file");
        int h = Integer.parseInt(q.p("h")), segments = Math.max(1, (g.seconds + SEG_SECONDS - 1) / SEG_SECONDS);
        if (f.equals("manifest.mpd")) return new Reply(200, "application/dash+xml", String.format(Locale.ROOT, """
            <?xml version="1.0" encoding="UTF-8"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-live:2011" type="static" minBufferTime="PT2S" mediaPresentationDuration="PT%dS">
              <Period id="1" start="PT0S">
                <AdaptationSet id="1" contentType="video" mimeType="video/mp4" segmentAlignment="true" startWithSAP="1">
                  <Representation id="%dp" codecs="avc1.64001f" width="%d" height="%d" frameRate="25" bandwidth="%d">
                    <SegmentTemplate timescale="1" duration="%d" startNumber="1" initialization="init.mp4" media="seg-$Number$.m4s"/>
                  </Representation>
                </AdaptationSet>
              </Period>
            </MPD>
            """, g.seconds, h, h * 16 / 9 / 2 * 2, h, h * 3500, SEG_SECONDS).getBytes(StandardCharsets.UTF_8));
        if (f.equals("init.mp4")) return new Reply(200, "video/mp4", join(box("ftyp", "iso6\0\0\0\0iso6dashavc1"), box("moov", "")));
        if (f.matches("seg-\\d{1,6}\\.m4s")) {
            int n = Integer.parseInt(f.substring(4, f.length() - 4));
            if (n >= 1 && n <= segments) return new Reply(200, "video/mp4", join(box("styp", "msdh\0\0\0\0msdhmsix"), box("mdat", "segment " + n)));
        }
        throw notFound("No such segment.");
    }

    private Object subtitles(Req q) {
        Grant g = grant(q);
        String f = q.p("file"), code = f.replaceFirst("\\.vtt$", "");
        if (!f.endsWith(".vtt") || !g.subs.contains(code)) throw notFound("No such subtitle track.");
        StringBuilder b = new StringBuilder("WEBVTT\n");
        for (int i = 0; i < 5; i++)
            b.append(String.format(Locale.ROOT, "%n00:00:%02d.000 --> 00:00:%02d.500%n%s [%s] line %d%n", i * 10 + 1, i * 10 + 4, g.label, code, i + 1));
        return new Reply(200, "text/vtt; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] box(String type, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
        return ByteBuffer.allocate(8 + p.length).putInt(8 + p.length).put(type.getBytes(StandardCharsets.ISO_8859_1)).put(p).array();
    }

    private static byte[] join(byte[] a, byte[] b) { return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array(); }
}
