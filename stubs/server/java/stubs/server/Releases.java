// Stand-in for the app's servers (not the real thing): the releases API the update check asks (one release for
// every owner/repo under each published tag, built from the commit in SHA, which POST /_stub/release {sha} sets) and the
// release's file, served with its length.
package stubs.server;

import static stubs.server.StubServer.*;
import java.util.*;

final class Releases implements Area {
    static final String HOST = "api.github.com", APK = "application/vnd.android.package-archive";
    /** The commit the published release was built from. */
    static String sha = "7e1ea5e";
    /** The release's file: plain bytes, as many as a small app. */
    static final byte[] FILE = new byte[256 * 1024];
    /** The tags published; any other has no release. */
    static final Set<String> TAGS = Set.of("pre-release");

    @Override
    public void reset() { sha = "7e1ea5e"; }

    @Override
    public void register(Router r) {
        r.get(HOST, "/repos/{owner}/{repo}/releases/tags/{tag}", q -> {
            if (!TAGS.contains(q.p("tag"))) throw notFound("No release with this tag.");
            String name = q.p("repo") + "-" + sha + ".apk";
            return o("tag_name", q.p("tag"), "name", q.p("tag") + " " + sha, "target_commitish", sha, "prerelease", true,
                "body", "What's new:\n- Faster start\n- Player fixes", "published_at", time(now()),
                "assets", List.of(o("name", name, "content_type", APK, "size", FILE.length,
                    "browser_download_url", "https://" + HOST + "/download/" + q.p("owner") + "/" + q.p("repo") + "/" + name)));
        });
        r.get(HOST, "/download/{owner}/{repo}/{file}", q -> new Reply(200, APK, FILE));
        r.post(HOST, "/_stub/release", q -> { sha = q.need("sha", "commit"); return o("ok", true); });
    }
}
