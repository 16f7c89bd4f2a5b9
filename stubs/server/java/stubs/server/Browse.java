// Stand-in for the app's servers (not the real thing): the Browse tab's home, paged lists, collections and surprise pick.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;

final class Browse implements Area {
    private static final int PAGE = 8, COLS = 4;
    /** While set (POST /_stub/browse {down}), every /browse path answers 503, as a server down for maintenance. */
    private static boolean down;

    @Override
    public void reset() { down = false; }

    @Override
    public void register(Router r) {
        r.post(APP, "/_stub/browse", q -> { down = q.body.path("down").asBoolean(); return o("ok", true, "down", down); });
        r.get(APP, API + "/browse", q -> up(this::home, q));
        r.get(APP, API + "/browse/list", q -> up(this::list, q));
        r.get(APP, API + "/browse/collections", q -> up(Browse::collections, q));
        r.get(APP, API + "/browse/surprise", q -> up(Browse::surprise, q));
    }

    private static Object up(Handler h, Req q) throws Exception {
        if (down) throw new Fail(503, o("ok", false, "message", "Browse is down for maintenance."));
        return h.handle(q);
    }

    private static Object collections(Req q) {
        List<JsonNode> all = new ArrayList<>();
        Catalog.data.path("collections").forEach(all::add);
        int page = Math.max(1, q.i("page", 1));
        return o("ok", true, "total", all.size(), "next", page * COLS < all.size() ? page + 1 : null,
            "items", Catalog.page(all, page, COLS).stream().map(Browse::collection).toList());
    }

    private static Object surprise(Req q) {
        int exclude = q.i("exclude", 0);
        List<JsonNode> movies = Catalog.find(Catalog.filter("type", "movie"), "popular");
        movies.removeIf(t -> t.path("id").asInt() == exclude);
        if (movies.isEmpty()) return o("ok", false, "message", "Nothing to pick.");
        return o("ok", true, "item", Catalog.entry(movies.get(new Random(q.i("seed", 1)).nextInt(movies.size()))));
    }

    private static ObjectNode collection(JsonNode c) {
        return Catalog.copy(c, "id", "name", "tagline", "colorA", "colorB")
            .setAll(o("count", c.path("items").size(), "backdrop", Catalog.img("backdrop", c.path("items").path(0).asText())));
    }

    private Object home(Req q) {
        List<JsonNode> all = Catalog.find(null, "popular");
        List<ObjectNode> services = new ArrayList<>(), quick = new ArrayList<>(), moods = new ArrayList<>(), world = new ArrayList<>(), decades = new ArrayList<>();
        // Each reader takes the logo its own way: the home row (seed 1) shows it as given, a URL; the Browse tab (its time
        // seed) puts the image host's base before it, so it gets a path there.
        boolean url = q.i("seed", 1) == 1;
        for (JsonNode s : Catalog.data.path("services")) services.add(Catalog.copy(s, "id", "name")
            .put("logo", url ? Catalog.img("logo", s.path("id").asText()) : "/logo/" + s.path("id").asText() + ".png"));
        for (JsonNode k : Catalog.data.path("quick")) quick.add(Catalog.copy(k, "key", "label"));
        for (JsonNode m : Catalog.data.path("moods")) moods.add(Catalog.copy(m, "id", "name"));
        for (JsonNode w : Catalog.data.path("world"))
            world.add(Catalog.copy(w, "key", "label", "sub", "colorA", "colorB").put("image", Catalog.img("tile", "world-" + w.path("key").asText())));
        TreeSet<Integer> ds = new TreeSet<>(Collections.reverseOrder());
        all.forEach(t -> ds.add(t.path("year").asInt() / 10 * 10));
        ds.forEach(d -> decades.add(o("key", d + "s", "label", d + "s", "image", Catalog.img("tile", "decade-" + d))));
        List<ObjectNode> cols = new ArrayList<>();
        Catalog.data.path("collections").forEach(c -> cols.add(collection(c)));
        return o("ok", true, "pick", Catalog.entry(all.get(new Random(q.i("seed", 1)).nextInt(all.size()))), "quick", quick,
            "services", services, "collections", Catalog.page(cols, 1, 5), "moods", moods,
            "rows", o("popular", Catalog.entries(Catalog.page(all, 1, 10)), "new", Catalog.entries(Catalog.page(Catalog.find(null, "latest"), 1, 10)),
                "top", Catalog.entries(Catalog.page(Catalog.find(null, "top"), 1, 10))),
            "world", world, "decades", decades, "attribution", Catalog.data.path("attribution").asText());
    }

    private Object list(Req q) {
        String kind = q.need("kind", "kind"), key = q.s("key") == null ? "" : q.s("key");
        int page = Math.max(1, q.i("page", 1));
        List<JsonNode> items;
        List<ObjectNode> sorts = List.of();
        switch (kind) {
            case "popular", "new", "top" -> items = Catalog.find(Catalog.filter("type", q.s("type")), kind.equals("new") ? "latest" : kind);
            case "service" -> {
                if (Catalog.section("services", key) == null) throw notFound("Unknown service.");
                items = Catalog.find(Catalog.filter("service", key), "popular");
            }
            case "quick", "mood", "world" -> {
                JsonNode d = Catalog.section(kind.equals("mood") ? "moods" : kind, key);
                if (d == null) throw notFound("Unknown " + kind + ".");
                items = Catalog.find(d.path("filter"), "popular");
                if (!kind.equals("world")) Collections.shuffle(items, new Random(q.i("seed", 1)));
            }
            case "decade" -> {
                int y;
                try { y = Integer.parseInt(key.replace("s", "")); } catch (NumberFormatException e) { throw notFound("Unknown decade."); }
                items = Catalog.find(Catalog.filter("fromYear", y, "toYear", y + 9), "year");
            }
            case "collection" -> {
                String[] ks = key.split(":", 2);
                JsonNode c = Catalog.section("collections", ks[0]);
                if (c == null) throw notFound("Unknown collection.");
                items = new ArrayList<>();
                for (JsonNode id : c.path("items")) items.add(Catalog.title(id.asText()));
                if (ks.length > 1 && !ks[1].equals("order")) items.sort(Catalog.order(ks[1]));
                sorts = List.of(o("key", "order", "label", "Curated"), o("key", "year", "label", "Newest"),
                    o("key", "top", "label", "Top rated"), o("key", "az", "label", "A-Z"));
            }
            default -> throw notFound("Unknown list kind.");
        }
        return o("ok", true, "kind", kind, "key", key, "page", page, "total", items.size(), "next", page * PAGE < items.size() ? page + 1 : null,
            "sorts", sorts, "items", Catalog.entries(Catalog.page(items, page, PAGE)));
    }
}
