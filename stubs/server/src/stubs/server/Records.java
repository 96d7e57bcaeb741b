/*
 * Handles four request paths over the per-farm Store, and each one resolves the member through
 * Sync.member, stopping when that returns null. With task syncDrugs, drug stores each posted row
 * of every array under the key drugKey derives, skipping rows that fail to parse or lack a key. It
 * then answers every row changed since from, with booleans turned into 1 and 0; notifications and
 * drugsDBVersion are its other tasks. The notes and hisa paths read a JSON body instead of form
 * fields. The document path keeps uploaded bytes on disk under documents/farm/microchip-ts, with
 * both names reduced to letters, digits, '.', '_' and '-', plus a matching store row. Deleting a
 * document marks that row deleted and removes the bytes.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Store.asMap;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

/**
 * The endpoints of the app's newer record classes: drug.php (HorseDrugDB syncDrugs and
 * notifications, DrugsDB drugsDBVersion), notes.php (NotesDB), document.php (HorseDocument) and
 * hisa.php (HisaAPI medical records). Like Sync, each keeps rows in the per-farm record store
 * under the key the app matches them on.
 */
final class Records {
    /** drug.php arrays: request/reply name, store table, and how a row is keyed. */
    private static final String[][] DRUG_ARRAYS = {
            {"pending", "drugPending"}, {"administered", "drugAdministered"}, {"locations", "locations"},
            {"rules", "horseRules"}, {"customWithdrawals", "customWithdrawals"}, {"reminders", "reminders"},
            {"vaccineLists", "vaccineLists"}};

    private final Store store;
    private final Sync sync;

    Records(Store store, Sync sync) {
        this.store = store;
        this.sync = sync;
    }

    // ---- drug.php --------------------------------------------------------------------------

    void drug(Req r) throws IOException {
        String task = r.p("task", "");
        if (task.equals("drugsDBVersion")) {
            drugCatalogue(r);
            return;
        }
        Map<String, Object> u = sync.member(r, false);
        if (u == null) return;
        String farm = Sync.farmCode(u, store);
        if (task.equals("notifications")) {
            notifications(r, u, farm);
            return;
        }
        if (!task.equals("syncDrugs")) {
            r.json(400, obj("status", "fail", "error", "unknown task " + task));
            return;
        }
        long from = num(r.p("from"));
        Map<String, Object> reply = obj("status", "ok");
        for (String[] a : DRUG_ARRAYS) {
            for (String value : r.all(a[0] + "[]")) {
                Map<String, Object> row;
                try {
                    // HorseLocation.toString applies SafeStringUtils.serverSafeString before encoding.
                    row = Json.parseObject(a[0].equals("locations") ? unsafe(value) : value);
                } catch (RuntimeException e) {
                    continue;
                }
                String key = drugKey(a[0], row);
                if (key == null) continue;
                store.put(farm, a[1], key, row);
            }
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> row : store.since(farm, a[1], from)) out.add(intFlags(Store.clean(row)));
            reply.put(a[0], out);
        }
        String settings = r.p("settings");
        if (settings != null && !settings.isEmpty()) {
            try {
                u.put("notificationSettings", Json.parseObject(settings));
            } catch (RuntimeException ignored) {
                // settings are optional
            }
        }
        reply.put("serverTS", Store.now());
        r.json(200, reply);
    }

    /** The key the app matches a record of each drug.php array on, or null when it lacks one. */
    private static String drugKey(String array, Map<String, Object> row) {
        switch (array) {
            case "pending":
            case "administered":
                return str(row.get("microchip")).isEmpty() ? null
                        : row.get("microchip") + "-" + num(row.get("ts")) + "-" + num(row.get("pk"));
            case "locations":
                return str(row.get("microchip")).isEmpty() ? null : row.get("microchip") + "-" + num(row.get("ts"));
            case "rules":
                return str(row.get("microchip")).isEmpty() ? null : str(row.get("microchip"));
            case "customWithdrawals":
                return num(row.get("primaryKey")) <= 0 ? null : String.valueOf(num(row.get("primaryKey")));
            case "reminders":
                return num(row.get("reminderId")) == 0 ? null : String.valueOf(num(row.get("reminderId")));
            default:
                return num(row.get("listId")) == 0 ? null : String.valueOf(num(row.get("listId")));
        }
    }

    /** The app sends some flags as JSON booleans but reads them back with getInt/optInt. */
    static Map<String, Object> intFlags(Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() instanceof Boolean) e.setValue((Boolean) e.getValue() ? 1L : 0L);
        }
        return row;
    }

    static String unsafe(String s) { return s.replace("%26", "&").replace("%2b", "+").replace("%2B", "+"); }

    /**
     * task=notifications: the farm's notices (join requests, access changes, ownership) with an id
     * above lastId that this user has not deleted; read[] and deleted[] are remembered per user.
     */
    private void notifications(Req r, Map<String, Object> u, String farm) throws IOException {
        Map<String, Object> seen = Store.map(u, "notificationState");
        for (String id : r.all("read[]")) if (!"deleted".equals(seen.get(id))) seen.put(id, "read");
        for (String id : r.all("deleted[]")) seen.put(id, "deleted");
        long lastId = num(r.p("lastId"));
        List<Object> out = new ArrayList<>();
        for (Object o : store.table(farm, "notifications").values()) {
            Map<String, Object> n = asMap(o);
            long id = num(n.get("id"));
            if (id <= lastId || "deleted".equals(seen.get(String.valueOf(id)))) continue;
            String to = str(n.get("user"));
            if (!to.isEmpty() && !to.equalsIgnoreCase(str(u.get("name")))) continue;
            out.add(obj("id", id, "message", n.get("message"), "ts", num(n.get("ts")), "farm", farm));
        }
        r.json(200, obj("notifications", out, "serverTS", Store.now()));
    }

    /**
     * task=drugsDBVersion: answers the version of the catalogue this server holds (drugs.json in
     * the store dir, else the file named by stubs.drugs, default src/main/assets/drugs.json) and
     * sends the catalogue itself only when it is newer than the version the app reports.
     */
    private void drugCatalogue(Req r) throws IOException {
        if (sync.member(r, false) == null) return;
        Map<String, Object> catalogue = null;
        for (Path p : new Path[]{store.dir().resolve("drugs.json"),
                Paths.get(System.getProperty("stubs.drugs", "src/main/assets/drugs.json"))}) {
            if (Files.exists(p)) {
                catalogue = Json.parseObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                break;
            }
        }
        long version = catalogue == null ? 0 : num(catalogue.get("version"));
        r.json(200, catalogue != null && version > num(r.p("version")) ? catalogue : obj("version", version));
    }

    // ---- notes.php (JSON body) -------------------------------------------------------------

    void notes(Req r) throws IOException {
        Map<String, Object> in;
        try {
            in = Json.parseObject(r.body);
        } catch (RuntimeException e) {
            r.json(400, obj("status", "fail", "error", "JSON body expected"));
            return;
        }
        Map<String, Object> u = sync.member(r, r.signed(r.body), str(in.get("name")), str(in.get("farm")),
                str(in.get("password")), false);
        if (u == null) return;
        String farm = Sync.farmCode(u, store);
        String task = str(in.get("task"));
        List<Object> acks = new ArrayList<>();
        for (Object o : Accounts.listOf(in.get("notes"))) {
            Map<String, Object> n = asMap(o);
            Map<String, Object> row = store.put(farm, "notes", n.get("microchip") + "-" + num(n.get("noteTS")), n);
            acks.add(obj("microchip", n.get("microchip"), "noteTS", num(n.get("noteTS")), "id", num(row.get("_id"))));
        }
        List<Object> microchips = Accounts.listOf(in.get("microchips"));
        List<Object> out = new ArrayList<>();
        for (Object o : store.table(farm, "notes").values()) {
            Map<String, Object> n = asMap(o);
            boolean wanted;
            if (task.equals("downloadNotes")) {
                long ts = num(n.get("noteTS"));
                wanted = ts >= num(in.get("fromTS")) && ts <= num(in.get("toTS"));
            } else {
                wanted = num(n.get("_u")) >= num(in.get("minTS"))
                        && (microchips.isEmpty() || microchips.contains(str(n.get("microchip"))));
            }
            if (!wanted) continue;
            Map<String, Object> m = Store.clean(n);
            m.put("id", num(n.get("_id")));
            out.add(m);
        }
        r.json(200, obj("serverTS", Store.now(), "sync", acks, "notes", out));
    }

    // ---- document.php ----------------------------------------------------------------------

    void document(Req r) throws IOException {
        Map<String, Object> u = sync.member(r, false);
        if (u == null) return;
        String farm = Sync.farmCode(u, store);
        String task = r.p("task", "");
        String key = r.p("microchip", "") + "-" + num(r.p("ts"));
        Path file = store.dir().resolve("documents").resolve(safe(farm)).resolve(safe(key));
        switch (task) {
            case "listDocuments":
                r.json(200, obj("documents", documents(farm, num(r.p("minTS")), null)));
                return;
            case "uploadDocument": {
                byte[] content;
                try {
                    content = Base64.getDecoder().decode(r.p("data", "").replace(' ', '+').trim());
                } catch (IllegalArgumentException e) {
                    r.json(200, obj("status", "refused", "error", "data is not Base64"));
                    return;
                }
                if (r.p("microchip", "").isEmpty() || content.length == 0) {
                    r.json(200, obj("status", "refused", "error", "no microchip or empty file"));
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, content);
                Map<String, Object> row = store.put(farm, "documents", key, obj("microchip", r.p("microchip"),
                        "user", r.p("user", ""), "farm", farm, "ts", num(r.p("ts")), "filename", r.p("filename", ""),
                        "type", r.p("type", ""), "description", r.p("description", ""), "deleted", 0L,
                        "size", (long) content.length));
                r.json(200, obj("status", "OK", "syncTS", num(row.get("_u"))));
                return;
            }
            case "downloadDocument": {
                Map<String, Object> row = store.row(farm, "documents", key);
                if (row == null || num(row.get("deleted")) != 0 || !Files.exists(file)) {
                    r.json(404, obj("status", "fail", "error", "no such document"));
                    return;
                }
                r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                byte[] b = Files.readAllBytes(file);
                r.ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                if (b.length > 0) r.ex.getResponseBody().write(b);
                r.ex.getResponseBody().close();
                r.markReplied();
                return;
            }
            case "deleteDocument": {
                Map<String, Object> row = store.row(farm, "documents", key);
                if (row != null) {
                    Map<String, Object> m = Store.clean(row);
                    m.put("deleted", 1L);
                    store.put(farm, "documents", key, m);
                    Files.deleteIfExists(file);
                }
                r.json(200, obj("documents", documents(farm, 0, r.p("microchip", ""))));
                return;
            }
            default:
                r.json(400, obj("status", "fail", "error", "unknown task " + task));
        }
    }

    private List<Object> documents(String farm, long minTS, String microchip) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : store.since(farm, "documents", minTS)) {
            if (microchip != null && (!microchip.equals(d.get("microchip")) || num(d.get("deleted")) != 0)) continue;
            Map<String, Object> m = Store.clean(d);
            m.put("syncTS", num(d.get("_u")));
            out.add(m);
        }
        return out;
    }

    static String safe(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    // ---- hisa.php (JSON body) --------------------------------------------------------------

    /**
     * A medical record (task sendTreatment or sendProcedure) for HISA. The server keeps it and
     * answers with the stored record: a hisaHorseMedicalId and the time it was taken (hisaSentTS),
     * or an empty id when the record names no HISA horse or treating person.
     */
    void hisa(Req r) throws IOException {
        Map<String, Object> in;
        try {
            in = Json.parseObject(r.body);
        } catch (RuntimeException e) {
            r.json(400, obj("status", "fail", "error", "JSON body expected"));
            return;
        }
        Map<String, Object> u = sync.member(r, r.signed(r.body), str(in.get("name")), str(in.get("farm")),
                str(in.get("password")), false);
        if (u == null) return;
        String farm = Sync.farmCode(u, store);
        Map<String, Object> record = new LinkedHashMap<>(in);
        for (String k : new String[]{"name", "password", "nonce"}) record.remove(k);
        if (record.containsKey("LatLng")) record.put("latLng", record.remove("LatLng"));
        if (str(in.get("hisaHorseId")).isEmpty() || str(in.get("treatingHisaPersonId")).isEmpty()) {
            record.put("hisaHorseMedicalId", "");
            r.json(200, record);
            return;
        }
        String key = in.get("microchip") + "-" + num(in.get("ts")) + "-" + str(in.get("task"));
        Map<String, Object> old = store.row(farm, "hisaMedical", key);
        long id = old != null ? num(old.get("_id")) : 0;
        Map<String, Object> row = store.put(farm, "hisaMedical", key, record);
        if (id == 0) id = num(row.get("_id"));
        record.put("hisaHorseMedicalId", String.format("HM%06d", id));
        record.put("hisaSentTS", num(row.get("_u")));
        row.put("hisaHorseMedicalId", record.get("hisaHorseMedicalId"));
        row.put("hisaSentTS", record.get("hisaSentTS"));
        r.json(200, record);
    }
}
