package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in keeps: farms, users, one-time codes and a generic per-farm record store
 * (table name to rows keyed by the app's own key). Held in memory and written as one JSON file
 * (store.json) after each change, so it survives a restart. Rows carry two server-side fields,
 * "_id" (a per-table serial given on first insert) and "_u" (server time of the last write, in
 * seconds); {@link #clean} removes them before a row is sent. Callers synchronise on the store.
 */
public final class Store {
    private final Path dir;
    private final Path file;
    private Map<String, Object> root;

    public Store(Path dir) throws IOException {
        this.dir = dir;
        this.file = dir.resolve("store.json");
        Files.createDirectories(dir);
        if (Files.exists(file)) {
            root = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } else {
            root = new LinkedHashMap<>();
        }
        for (String k : new String[]{"farms", "users", "tables", "seq", "codes"}) {
            if (!(root.get(k) instanceof Map)) root.put(k, new LinkedHashMap<String, Object>());
        }
    }

    public Path dir() { return dir; }

    public static long now() { return System.currentTimeMillis() / 1000; }

    public synchronized void save() {
        try {
            Path tmp = dir.resolve("store.json.tmp");
            Files.write(tmp, Json.write(root).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("stub store: unable to save " + e);
        }
    }

    /** Appends one message to outbox.log, where a tester reads what was "sent". */
    public synchronized void outbox(String kind, String to, String text) {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String line = String.format("%s %s to %s: %s%n", ts, kind, to, text.replace("\n", "\n    "));
        try {
            Files.write(dir.resolve("outbox.log"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("stub store: unable to write outbox " + e);
        }
    }

    public synchronized long nextId(String name) {
        Map<String, Object> seq = map(root, "seq");
        long n = num(seq.get(name)) + 1;
        seq.put(name, n);
        return n;
    }

    // ---- farms and users -------------------------------------------------------------------

    public Map<String, Object> farms() { return map(root, "farms"); }

    public Map<String, Object> users() { return map(root, "users"); }

    /** One-time codes and tokens, by kind (sms, reset, invite, email). */
    public Map<String, Object> codes(String kind) { return map(map(root, "codes"), kind); }

    public static String farmKey(String code) { return code == null ? "" : code.trim().toLowerCase(); }

    public Map<String, Object> farm(String code) {
        Object f = farms().get(farmKey(code));
        return asMap(f);
    }

    public Map<String, Object> user(Object id) { return asMap(users().get(String.valueOf(id))); }

    /** The user of the farm with this name (ignoring case), or null. */
    public Map<String, Object> user(String farmCode, String name) {
        if (name == null) return null;
        String fk = farmKey(farmCode);
        for (Object o : users().values()) {
            Map<String, Object> u = asMap(o);
            if (fk.equals(u.get("farm")) && name.trim().equalsIgnoreCase(str(u.get("name")).trim())) return u;
        }
        return null;
    }

    public List<Map<String, Object>> farmUsers(String farmCode) {
        String fk = farmKey(farmCode);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : users().values()) {
            Map<String, Object> u = asMap(o);
            if (fk.equals(u.get("farm"))) l.add(u);
        }
        return l;
    }

    public void deleteUser(Map<String, Object> u) { users().remove(str(u.get("id"))); }

    public void deleteFarm(String code) {
        String fk = farmKey(code);
        users().values().removeIf(o -> fk.equals(asMap(o).get("farm")));
        farms().remove(fk);
        map(root, "tables").remove(fk);
    }

    // ---- generic per-farm record store -----------------------------------------------------

    public Map<String, Object> table(String farmCode, String table) {
        return map(map(map(root, "tables"), farmKey(farmCode)), table);
    }

    public Map<String, Object> row(String farmCode, String table, String key) {
        Object r = table(farmCode, table).get(key);
        return r == null ? null : asMap(r);
    }

    /**
     * Inserts or replaces the row under key with the given fields. The row keeps its serial if it
     * existed, or gets the next one, and is stamped with the current server time.
     */
    public Map<String, Object> put(String farmCode, String table, String key, Map<String, Object> fields) {
        Map<String, Object> t = table(farmCode, table);
        Map<String, Object> old = row(farmCode, table, key);
        Map<String, Object> row = new LinkedHashMap<>(fields);
        row.keySet().removeIf(k -> k.startsWith("_"));
        row.put("_id", old != null ? num(old.get("_id")) : nextId(farmKey(farmCode) + "/" + table));
        row.put("_u", now());
        t.put(key, row);
        return row;
    }

    /** Rows written at or after the given server time. */
    public List<Map<String, Object>> since(String farmCode, String table, long from) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : table(farmCode, table).values()) {
            Map<String, Object> r = asMap(o);
            if (num(r.get("_u")) >= from) l.add(r);
        }
        return l;
    }

    /** Rows whose serial is above minId. */
    public List<Map<String, Object>> afterId(String farmCode, String table, long minId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : table(farmCode, table).values()) {
            Map<String, Object> r = asMap(o);
            if (num(r.get("_id")) > minId) l.add(r);
        }
        return l;
    }

    public long maxId(String farmCode, String table) {
        long max = 0;
        for (Object o : table(farmCode, table).values()) max = Math.max(max, num(asMap(o).get("_id")));
        return max;
    }

    /** A copy of the row without the server-side fields. */
    public static Map<String, Object> clean(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>(row);
        for (Iterator<String> it = m.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith("_")) it.remove();
        }
        return m;
    }

    // ---- small helpers ---------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }

    public static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object o = parent.get(key);
        if (!(o instanceof Map)) {
            o = new LinkedHashMap<String, Object>();
            parent.put(key, o);
        }
        return asMap(o);
    }

    public static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    public static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null) return 0;
        String s = o.toString().trim();
        if (s.equals("true")) return 1;
        try {
            return s.contains(".") || s.contains(",") ? (long) Double.parseDouble(s.replace(',', '.')) : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
