// Stand-in for the app's servers (not the real thing): the sign-in poster wall and plain generated images
// (one solid colour per name) for posters, backdrops, logos, tiles, banners and the image host's paths.
package stubs.server;

import static stubs.server.StubServer.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.time.*;
import java.util.*;
import javax.imageio.*;

final class Images implements Area {
    private static final Map<String, int[]> SIZES = Map.of("poster", new int[] {200, 300}, "backdrop", new int[] {480, 270},
        "logo", new int[] {160, 160}, "tile", new int[] {480, 270}, "person", new int[] {120, 120});
    private final Map<String, byte[]> cache = new HashMap<>();

    @Override
    public void register(Router r) {
        r.get(POSTERS, API + "/browse/wall", q -> {
            List<ObjectNode> tiles = new ArrayList<>();
            Map<String, List<ObjectNode>> groups = new HashMap<>();
            for (JsonNode t : Catalog.TITLES) {
                String p = Catalog.img("poster", t.path("id").asText());
                tiles.add(o("p", p, "t", t.path("type").asText()));
                for (JsonNode g : t.path("genres")) groups.computeIfAbsent(g.asText().toLowerCase(), k -> new ArrayList<>()).add(o("p", p));
            }
            return o("seed", LocalDate.now().toEpochDay(), "tiles", tiles, "groups", groups);
        });
        r.get(POSTERS, "/img/{kind}/{file}", q -> {
            int[] wh = SIZES.get(q.p("kind"));
            if (wh == null) throw notFound("No such image.");
            return image(q.p("kind") + "/" + q.p("file"), wh[0], wh[1]);
        });
        r.get(BANNERS, API + "/banner/{img}", q -> image("banner/" + q.p("img"), 720, 240));
        r.get(TMDB, "/t/p/*", q -> {
            String rest = q.p("*");
            // As the image host does: a size segment (w<width> or original), then the image's path.
            if (!rest.matches("(w\\d+|original)/.+")) throw notFound("No such image.");
            int w = 300;
            try { w = Math.min(1280, Integer.parseInt(rest.replaceFirst("^w(\\d+).*", "$1"))); } catch (NumberFormatException ignored) {}
            return image(rest.substring(rest.indexOf('/') + 1), w, w * 3 / 2);
        });
    }

    /** A solid-colour image: colour from the file name (a title's poster and backdrop match), format from its extension. */
    private Reply image(String name, int w, int h) throws IOException {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(), fmt = ext.equals("jpeg") ? "jpg" : ext;
        if (!List.of("jpg", "png", "gif").contains(fmt) || name.indexOf('.') < 0) throw notFound("No such image.");
        byte[] b = cache.get(name + w + "x" + h);
        if (b == null) {
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            // A catalogue title takes its own even share of the hues, so no two titles look alike; any other item's
            // hash is spread over the hues (golden ratio), so items with like names (s1, s2) differ.
            String key = name.replaceFirst(".*/", "").replaceFirst("\\.[^.]*$", "");
            int at = -1, n = 0;
            for (JsonNode t : Catalog.TITLES) { if (t.path("id").asText().equals(key)) at = n; n++; }
            g.setColor(Color.getHSBColor(at >= 0 ? at / (float) n : (key.hashCode() * 0x9E3779B9 >>> 16) / 65535f, 0.55f, 0.75f));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, fmt, out);
            cache.put(name + w + "x" + h, b = out.toByteArray());
        }
        return new Reply(200, "image/" + (fmt.equals("jpg") ? "jpeg" : fmt), b);
    }
}
