// Stand-in for the app's servers (not the real thing): the interests an account keeps (GET/PUT /profile/interests).
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import java.util.*;
import stubs.server.Store.User;

final class Interests implements Area {
    private static final Map<Integer, List<String>> SAVED = new HashMap<>();

    @Override
    public void reset() { SAVED.clear(); }

    @Override
    public void register(Router r) {
        r.get(APP, API + "/profile/interests", q -> o("interests", SAVED.getOrDefault(q.user().id, List.of())));
        r.put(APP, API + "/profile/interests", q -> {
            User u = q.user();
            JsonNode a = q.body.get("interests");
            if (a == null || !a.isArray()) throw invalid("interests", "The interests field must be a list.");
            List<String> l = new ArrayList<>();
            for (JsonNode n : a) if (n.isTextual() && !n.asText().isBlank() && !l.contains(n.asText())) l.add(n.asText());
            SAVED.put(u.id, l);
            return o("ok", true, "interests", l);
        });
    }
}
