// Stand-in for the app's servers (not the real thing): takes the client's crash, freeze and error reports.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.util.*;
import stubs.server.Store.User;

final class Radar implements Area {
    /** Reports received, oldest first (at most 500 kept). */
    static final List<ObjectNode> REPORTS = new ArrayList<>();

    @Override
    public void reset() { REPORTS.clear(); }

    @Override
    public void register(Router r) {
        r.post(RADAR, API + "/radar/report", q -> {
            JsonNode list = q.body.get("reports");
            if (list == null || !list.isArray() || list.isEmpty()) throw invalid("reports", "The reports field must be a non-empty list.");
            User u = q.userOrNull();
            int accepted = 0;
            for (JsonNode rep : list) {
                if (!rep.path("kind").isTextual() || !rep.path("title").isTextual()) continue;
                REPORTS.add(((ObjectNode) rep.deepCopy()).setAll(o("userId", u == null ? null : u.id, "receivedAt", time(now()))));
                accepted++;
            }
            if (REPORTS.size() > 500) REPORTS.subList(0, REPORTS.size() - 500).clear();
            return o("ok", true, "accepted", accepted, "rejected", list.size() - accepted);
        });
    }
}
