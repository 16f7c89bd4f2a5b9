// Stand-in for the app's servers (not the real thing): the invented catalogue from stubs/server/catalog.json
// and the queries the catalogue, browse and playback routes share.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;

final class Catalog {
    static JsonNode data;
    static final List<JsonNode> TITLES = new ArrayList<>();
    private static final Map<String, JsonNode> BY_ID = new HashMap<>();

    static void load(Path p) throws IOException {
        data = M.readTree(p.toFile());
        TITLES.clear();
        for (JsonNode t : data.path("titles")) { TITLES.add(t); BY_ID.put(t.path("id").asText(), t); }
    }

    static JsonNode title(String id) { return id == null ? null : BY_ID.get(id); }

    static JsonNode plan(String slug) { return data.path("plans").path(slug); }

    static String defaultPlan() {
        for (Iterator<String> it = data.path("plans").fieldNames(); it.hasNext(); ) {
            String k = it.next();
            if (plan(k).path("default").asBoolean()) return k;
        }
        return "free";
    }

    static String img(String kind, Object key) { return "https://" + POSTERS + "/img/" + kind + "/" + key + ".jpg"; }

    /** The content entry every list carries (and the client hands back to load()). */
    static ObjectNode entry(JsonNode t) {
        String id = t.path("id").asText();
        return o("id", t.path("id").asInt(), "title", t.path("title").asText(), "type", t.path("type").asText(),
            "poster", img("poster", id), "backdrop", img("backdrop", id), "overview", t.path("overview").asText(),
            "releaseYear", t.path("year").asInt(), "isAnime", t.path("anime").asBoolean());
    }

    static ArrayNode entries(List<JsonNode> l) {
        ArrayNode a = M.createArrayNode();
        l.forEach(t -> a.add(entry(t)));
        return a;
    }

    static ObjectNode details(JsonNode t) {
        List<ObjectNode> cast = new ArrayList<>();
        for (JsonNode c : t.path("cast"))
            cast.add(o("name", c.get(0).asText(), "role", c.get(1).asText(), "photo", img("person", c.get(0).asText().toLowerCase().replace(' ', '-'))));
        return entry(t).setAll(o("genres", t.path("genres"), "rating", t.path("rating").asDouble(), "runtime", t.path("runtime").asInt(),
            "cast", cast, "trailer", t.path("trailer").asText()));
    }

    static List<ObjectNode> episodes(JsonNode t) {
        List<ObjectNode> out = new ArrayList<>();
        int s = 0;
        for (JsonNode season : t.path("seasons")) {
            s++;
            int e = 0;
            for (JsonNode name : season)
                out.add(o("id", t.path("id").asText() + "s" + s + "e" + ++e, "season", s, "episode", e, "title", name.asText(), "runtime", t.path("runtime").asInt()));
        }
        return out;
    }

    static ObjectNode episode(JsonNode t, String id) {
        return episodes(t).stream().filter(e -> e.path("id").asText().equals(id)).findFirst().orElse(null);
    }

    /** The named fields of a data node, as text. */
    static ObjectNode copy(JsonNode n, String... keys) {
        ObjectNode o = M.createObjectNode();
        for (String k : keys) o.put(k, n.path(k).asText());
        return o;
    }

    /** A filter object from key/value pairs, leaving out null values. */
    static ObjectNode filter(Object... kv) {
        ObjectNode f = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) f.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return f;
    }

    /** Filter keys: type (movie, series or anime), genre, country, service, fromYear, toYear, minRating, maxRuntime. */
    static boolean match(JsonNode t, JsonNode f) {
        if (f == null) return true;
        String type = f.path("type").asText("");
        if (type.equals("anime") ? !t.path("anime").asBoolean() : !type.isEmpty() && !type.equals(t.path("type").asText())) return false;
        if (f.has("genre") && !has(t.path("genres"), f.path("genre").asText())) return false;
        if (f.has("service") && !has(t.path("services"), f.path("service").asText())) return false;
        if (f.has("country") && !t.path("country").asText().equalsIgnoreCase(f.path("country").asText())) return false;
        int y = t.path("year").asInt();
        return y >= f.path("fromYear").asInt(0) && y <= f.path("toYear").asInt(9999)
            && t.path("rating").asDouble() >= f.path("minRating").asDouble(0)
            && t.path("runtime").asInt() <= f.path("maxRuntime").asInt(Integer.MAX_VALUE);
    }

    private static boolean has(JsonNode a, String v) {
        for (JsonNode n : a) if (n.asText().equalsIgnoreCase(v)) return true;
        return false;
    }

    /** Sorts: latest (default, newest added first), year, az, popular, top. */
    static List<JsonNode> find(JsonNode f, String sort) {
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode t : TITLES) if (match(t, f)) l.add(t);
        l.sort(order(sort));
        return l;
    }

    static Comparator<JsonNode> order(String sort) {
        Comparator<JsonNode> c = switch (sort == null ? "" : sort) {
            case "year" -> Comparator.comparingInt((JsonNode t) -> -t.path("year").asInt());
            case "az" -> Comparator.comparing((JsonNode t) -> t.path("title").asText().toLowerCase());
            case "popular" -> Comparator.comparingInt((JsonNode t) -> -t.path("popularity").asInt());
            case "top" -> Comparator.comparingDouble((JsonNode t) -> -t.path("rating").asDouble());
            default -> Comparator.comparingInt((JsonNode t) -> t.path("added").asInt());
        };
        return c.thenComparingInt(t -> t.path("id").asInt());
    }

    static <T> List<T> page(List<T> l, int page, int size) {
        int from = Math.min(l.size(), (Math.max(page, 1) - 1) * size);
        return l.subList(from, Math.min(l.size(), from + size));
    }

    /** The entry of a data section ("collections", "moods", ...) whose id or key is k. */
    static JsonNode section(String name, String k) {
        for (JsonNode n : data.path(name)) if (n.path(n.has("id") ? "id" : "key").asText().equals(k)) return n;
        return null;
    }
}
