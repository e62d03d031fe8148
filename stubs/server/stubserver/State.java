// Part of the server stand-in for the app's server (stubs/): all server data, in memory, seeded from seed.txt.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Tables of rows (each row a LinkedHashMap of string fields), keyed by table name as in seed.txt:
 * client, currency, balance, slider, siteinfo, sms (the SMS outbox) … plus stored images by id.
 * Seed line format: {@code table|key=value|key=value}; "#" starts a comment line; "\n" in a value is a newline.
 * A seed line {@code image|id=..|color=#rrggbb|width=..|height=..} makes a solid-colour PNG served under that id.
 */
public final class State {

    public record Upload(String id, String filename, String type, byte[] bytes) {}

    public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    public final Map<String, Upload> images = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** State seeded from -Dstub.seed, else stubs/server/seed.txt found from the working directory or the class location upward. */
    public static State seeded() throws IOException {
        String prop = System.getProperty("stub.seed");
        if (prop != null) return load(Paths.get(prop));
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try {
            starts.add(Paths.get(State.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) { }
        for (Path dir : starts)
            for (Path d = dir; d != null; d = d.getParent()) {
                Path f = d.resolve("stubs/server/seed.txt");
                if (Files.isRegularFile(f)) return load(f);
            }
        throw new IOException("stubs/server/seed.txt not found");
    }

    /** Loads seed.txt, then each area's seed-*.txt beside it. */
    public static State load(Path seed) throws IOException {
        State s = new State();
        s.loadSeed(Files.readAllLines(seed, StandardCharsets.UTF_8));
        try (java.util.stream.Stream<Path> areas = Files.list(seed.toAbsolutePath().getParent())) {
            for (Path area : (Iterable<Path>) areas.filter(f -> f.getFileName().toString().matches("seed-.+\\.txt")).sorted()::iterator)
                s.loadSeed(Files.readAllLines(area, StandardCharsets.UTF_8));
        }
        return s;
    }

    public void loadSeed(List<String> lines) {
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] pieces = line.split("\\|");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < pieces.length; i++) {
                int eq = pieces[i].indexOf('=');
                if (eq > 0) row.put(pieces[i].substring(0, eq).trim(), pieces[i].substring(eq + 1).trim().replace("\\n", "\n"));
            }
            if (pieces[0].equals("image")) {
                Color c = Color.decode(row.getOrDefault("color", "#888888"));
                byte[] png = png(c, Integer.parseInt(row.getOrDefault("width", "640")), Integer.parseInt(row.getOrDefault("height", "280")));
                images.put(row.get("id"), new Upload(row.get("id"), "image" + row.get("id") + ".png", "image/png", png));
            } else {
                insert(pieces[0], row);
            }
        }
    }

    // ---- generic tables ----

    public List<Map<String, String>> rows(String table) { return tables.computeIfAbsent(table, k -> new ArrayList<>()); }

    public List<Map<String, String>> where(String table, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows(table)) if (value.equals(r.get(key))) out.add(r);
        return out;
    }

    public Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> r : rows(table)) if (value.equals(r.get(key))) return r;
        return null;
    }

    /** Adds the row, giving it the next numeric id when it has none. Returns the row. */
    public Map<String, String> insert(String table, Map<String, String> row) {
        if (!row.containsKey("id")) {
            Map<String, String> withId = new LinkedHashMap<>();
            withId.put("id", nextId(rows(table), r -> r.get("id")));
            withId.putAll(row);
            row = withId;
        }
        rows(table).add(row);
        return row;
    }

    private static <T> String nextId(Iterable<T> items, java.util.function.Function<T, String> id) {
        long max = 0;
        for (T t : items) {
            try { max = Math.max(max, Long.parseLong(id.apply(t))); } catch (Exception ignored) { }
        }
        return String.valueOf(max + 1);
    }

    // ---- clients and sessions ----

    public Map<String, String> client(String id) { return find("client", "id", id); }

    public Map<String, String> clientByUsername(String username) {
        for (Map<String, String> c : rows("client")) if (c.get("username").equalsIgnoreCase(username.trim())) return c;
        return null;
    }

    /** The client whose current token is this token, else null. */
    public Map<String, String> authenticate(String clientId, String token) {
        Map<String, String> c = clientId.isEmpty() ? null : client(clientId);
        return c != null && !token.isEmpty() && token.equals(c.get("token")) ? c : null;
    }

    public String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    public String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---- balances (table balance: client_id, currency_id, amount) ----

    public BigDecimal balance(String clientId, String currencyId) {
        Map<String, String> r = balanceRow(clientId, currencyId, false);
        return r == null ? BigDecimal.ZERO : new BigDecimal(r.get("amount"));
    }

    public BigDecimal addBalance(String clientId, String currencyId, BigDecimal delta) {
        Map<String, String> r = balanceRow(clientId, currencyId, true);
        BigDecimal v = new BigDecimal(r.get("amount")).add(delta);
        r.put("amount", v.toPlainString());
        return v;
    }

    private Map<String, String> balanceRow(String clientId, String currencyId, boolean create) {
        for (Map<String, String> r : rows("balance"))
            if (clientId.equals(r.get("client_id")) && currencyId.equals(r.get("currency_id"))) return r;
        if (!create) return null;
        Map<String, String> r = new LinkedHashMap<>();
        r.put("client_id", clientId);
        r.put("currency_id", currencyId);
        r.put("amount", "0");
        return insert("balance", r);
    }

    // ---- SMS outbox (table sms: to, text) ----

    public void sms(String to, String text) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("to", to);
        r.put("text", text);
        insert("sms", r);
    }

    public List<Map<String, String>> outbox() { return rows("sms"); }

    // ---- images ----

    /** Stores an uploaded file under a new numeric id. */
    public Upload addImage(String filename, String type, byte[] bytes) {
        if (type == null || type.isEmpty() || type.equals("null")) type = URLConnection.guessContentTypeFromName(filename);
        if (type == null) type = "application/octet-stream";
        Upload u = new Upload(nextId(images.keySet(), k -> k), filename, type, bytes);
        images.put(u.id(), u);
        return u;
    }

    public static byte[] png(Color color, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
