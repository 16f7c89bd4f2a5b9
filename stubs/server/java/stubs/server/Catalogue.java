// Stand-in for the app's servers (not the real thing): catalogue home, latest, search, title details and episodes.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import stubs.server.Store.User;

final class Catalogue implements Area {
    @Override
    public void register(Router r) {
        r.get(APP, API + "/catalog/home", this::home);
        r.get(APP, API + "/catalog/latest", q -> paged(Catalog.find(Catalog.filter("type", q.s("type"), "genre", q.s("genre"),
            "country", q.s("country"), "fromYear", q.s("year"), "toYear", q.s("year")), q.s("sort")), q));
        r.get(APP, API + "/catalog/search", this::search);
        r.get(APP, API + "/catalog/{id}", q -> o("content", Catalog.details(title(q))));
        r.get(APP, API + "/catalog/{id}/episodes", q -> o("episodes", Catalog.episodes(title(q))));
    }

    static JsonNode title(Req q) {
        JsonNode t = Catalog.title(q.p("id"));
        if (t == null) throw notFound("Content not found.");
        return t;
    }

    private static ObjectNode paged(List<JsonNode> l, Req q) {
        int per = Math.max(1, Math.min(100, q.i("per_page", 30))), page = Math.max(1, q.i("page", 1));
        return o("results", Catalog.entries(Catalog.page(l, page, per)),
            "pagination", o("page", page, "perPage", per, "total", l.size(), "hasMore", page * per < l.size()));
    }

    private Object home(Req q) {
        User u = q.userOrNull();
        List<ObjectNode> rows = new ArrayList<>();
        for (JsonNode row : Catalog.data.path("homeRows")) {
            JsonNode f = row.path("filter");
            List<JsonNode> items = Catalog.find(f, row.path("sort").asText("popular"));
            ObjectNode o = o("title", row.path("title").asText(), "auto", row.has("sort"), "items", Catalog.entries(Catalog.page(items, 1, 12)));
            for (String k : List.of("genre", "country")) if (f.has(k)) o.set(k, f.get(k));
            if (!items.isEmpty()) rows.add(o);
        }
        return o("hero", Catalog.entries(Catalog.page(Catalog.find(null, "popular"), 1, 5)),
            "watching", u == null ? List.of() : Watching.items(u), "rows", rows);
    }

    private Object search(Req q) {
        String s = q.s("q");
        List<JsonNode> hits = new ArrayList<>();
        if (s != null) for (JsonNode t : Catalog.find(null, "popular")) {
            StringBuilder hay = new StringBuilder(t.path("title").asText()).append(' ').append(t.path("overview").asText())
                .append(' ').append(t.path("country").asText()).append(' ').append(t.path("genres")).append(' ').append(t.path("cast"));
            String h = hay.toString().toLowerCase();
            boolean all = true;
            for (String w : s.toLowerCase().trim().split("\\s+")) all &= h.contains(w);
            if (all) hits.add(t);
        }
        hits.sort(Comparator.comparing((JsonNode t) -> !t.path("title").asText().toLowerCase().contains(s.toLowerCase().trim())));
        return paged(hits, q);
    }
}
