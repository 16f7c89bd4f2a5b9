// Stand-in for the app's servers (not the real thing): sponsor placements over the player (pre-roll, TV pre-roll,
// pause card, live chip) from catalog.json, taken in turn per slot; premium accounts get none. Views, taps and skips
// are counted per sponsor.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import stubs.server.Store.User;

final class Sponsors implements Area {
    private static final List<String> SLOTS = List.of("preroll", "tv", "pause", "live"), EVENTS = List.of("view", "tap", "skip");
    private final Map<String, Integer> turn = new HashMap<>();
    /** sponsor id -> event type -> count */
    private final Map<Integer, Map<String, Integer>> counts = new HashMap<>();

    @Override
    public void reset() { turn.clear(); counts.clear(); }

    @Override
    public void register(Router r) {
        r.get(APP, API + "/sponsors", q -> {
            String slot = slot(q);
            User u = q.userOrNull();
            List<JsonNode> ads = new ArrayList<>();
            for (JsonNode a : Catalog.data.path("sponsors").path("ads"))
                for (JsonNode s : a.path("slots")) if (s.asText().equals(slot)) ads.add(a);
            ObjectNode ad = null;
            if (!ads.isEmpty() && (u == null || !u.premium())) {
                int n = turn.merge(slot, 1, Integer::sum) - 1;
                JsonNode a = ads.get(n % ads.size());
                ad = Catalog.copy(a, "id", "name", "platform", "handle", "tagline", "buttonLabel", "link", "initials");
                ad.put("id", a.path("id").asInt());
                ad.put("imageUrl", Catalog.img("tile", "sponsor-" + a.path("id").asInt()));
            }
            return o("rules", Catalog.data.path("sponsors").path("rules"), "ad", ad);
        });
        r.post(APP, API + "/sponsors/{id}/event", q -> {
            int id;
            try { id = Integer.parseInt(q.p("id")); } catch (NumberFormatException e) { throw notFound("No such sponsor."); }
            boolean known = false;
            for (JsonNode a : Catalog.data.path("sponsors").path("ads")) known |= a.path("id").asInt() == id;
            if (!known) throw notFound("No such sponsor.");
            String type = q.need("type", "type");
            if (!EVENTS.contains(type)) throw invalid("type", "The selected type is invalid.");
            slot(q);
            int n = counts.computeIfAbsent(id, k -> new HashMap<>()).merge(type, 1, Integer::sum);
            return o("ok", true, "count", n);
        });
    }

    private static String slot(Req q) {
        String slot = q.need("slot", "slot");
        if (!SLOTS.contains(slot)) throw invalid("slot", "The selected slot is invalid.");
        return slot;
    }
}
