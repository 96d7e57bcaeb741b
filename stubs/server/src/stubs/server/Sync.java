/*
 * Each handler checks the caller with member, maps the user's farm to its code, and writes the
 * rows the request carries into one named table of Store. It then answers with rows read back
 * either by update time (since) or by serial (afterId). Rows that arrive as pipe-separated text
 * are split by fields() against one of the field-order arrays above, and missing trailing fields
 * become empty strings. log() is the one handler that is not tied to a member: it writes an
 * uploaded file as text under the store's logs folder.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.Json.obj;
import static stubs.server.Store.asMap;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

/**
 * The sync endpoints. Each keeps the rows the app sends in one table of the per-farm record store,
 * under the key the app itself matches rows on, and answers with the rows written since the time
 * (or above the serial) the app asks from, so what one install sends reaches every install of the
 * same farm.
 */
final class Sync {
    /** Field order of Horse.toString(), the horses[] rows of syncHorses. */
    static final String[] HORSE = {"microchip", "name", "colour", "year", "sire", "dam", "sex", "breed", "syncTS",
            "offsite", "microchip2", "microchip3", "brand", "farm", "month", "day", "hisaId", "clinic", "reportToHISA",
            "division"};
    /** Field order of Weight.payloadString(). */
    static final String[] WEIGHT = {"microchip", "user", "weightTS", "weight", "ts", "farm", "deletedTS", "noteTS"};
    /** Field order of HfmEntry.payloadString(). */
    static final String[] HFM = {"microchip", "name", "procedureName", "ts", "barn", "stall", "field", "pregExamStatus",
            "pregExamSeason", "teasingLeftOvary", "teasingRightOvary", "teasingCervix", "teasingOther", "latitude",
            "longitude", "overrideName", "comment", "results", "futureScheduling", "occurrencesX100", "farm",
            "treatmentId", "deleted", "performedBy"};

    private final Store store;
    private final Accounts accounts;

    Sync(Store store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    /**
     * The signed, approved member of an active farm, or null after sending the refusal. horse.php
     * refuses with status "fail" (the app's auth-failure answer); the others with an HTTP error,
     * which the app's sync classes report to their delegates as a failed sync.
     */
    Map<String, Object> member(Req r, boolean signedOk, String name, String farm, String password,
                                       boolean statusReply) throws IOException {
        String error = null;
        Map<String, Object> u = null;
        if (!signedOk) {
            error = "invalid signature";
        } else {
            u = store.user(farm, name);
            Map<String, Object> f = store.farm(farm);
            if (u == null || !Accounts.passwordOk(u, password) || !"approved".equals(u.get("status"))) error = "InvalidUser";
            else if (!Accounts.active(f)) error = Accounts.standing(f);
        }
        if (error == null) return u;
        if (statusReply) r.json(200, obj("status", "fail", "error", error));
        else r.json(error.equals("invalid signature") ? 403 : 401, obj("status", "fail", "error", error));
        return null;
    }

    Map<String, Object> member(Req r, boolean statusReply) throws IOException {
        return member(r, r.signed(r.body), r.p("name"), r.p("farm"), r.p("password"), statusReply);
    }

    static Map<String, Object> fields(String[] names, String row) {
        String[] v = row.split("\\|", -1);
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < names.length; k++) m.put(names[k], k < v.length ? v[k] : "");
        return m;
    }

    static String farmCode(Map<String, Object> u, Store store) { return str(store.farm(str(u.get("farm"))).get("code")); }

    // ---- horse.php -------------------------------------------------------------------------

    void horse(Req r) throws IOException {
        Map<String, Object> u = member(r, true);
        if (u == null) return;
        String farm = farmCode(u, store);
        String task = r.p("task", "");
        Set<String> allowed = new HashSet<>();
        for (String chip : str(u.get("horseList")).split(":")) if (!chip.isEmpty()) allowed.add(chip);

        if (task.equals("getHorse")) {
            String chip = r.p("microchip", "").trim();
            for (Object o : store.table(farm, "horses").values()) {
                Map<String, Object> h = asMap(o);
                if (!chip.isEmpty() && (chip.equals(h.get("microchip")) || chip.equals(h.get("microchip2")) || chip.equals(h.get("microchip3")))) {
                    r.json(200, obj("getHorseStatus", "ok", "horse", horseJson(h, farm)));
                    return;
                }
            }
            r.json(200, obj("getHorseStatus", "notFound"));
            return;
        }
        long from = 0;
        if (task.equals("syncHorses")) {
            for (String row : r.all("horses[]")) {
                Map<String, Object> h = fields(HORSE, row);
                String chip = str(h.get("microchip"));
                if (chip.isEmpty()) continue;
                Map<String, Object> old = store.row(farm, "horses", chip);
                // The copy with the later edit time (the app's syncTS) wins.
                if (old != null && num(old.get("syncTS")) > num(h.get("syncTS"))) continue;
                store.put(farm, "horses", chip, h);
            }
            from = num(r.p("from"));
        } else if (!task.equals("getAllHorses")) {
            r.json(200, obj("status", "fail", "error", "unknown task " + task));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> h : store.since(farm, "horses", from)) {
            if (!allowed.isEmpty() && !allowed.contains(str(h.get("microchip")))) continue;
            list.add(horseJson(h, farm));
        }
        r.json(200, obj("status", "success", "horseList", list, "ts", Store.now()));
    }

    /** A stored horse as HorseDB.createHorseFromJSON reads it. */
    private static Map<String, Object> horseJson(Map<String, Object> h, String farm) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"microchip", "microchip2", "microchip3", "name", "brand", "sire", "dam", "sex",
                "year", "month", "day", "breed", "colour", "offsite", "farm", "hisaId", "clinic", "division"}) {
            m.put(k, str(h.get(k)));
        }
        if (str(h.get("farm")).isEmpty()) m.put("farm", farm);
        long ts = num(h.get("syncTS"));
        m.put("updated", String.valueOf(ts > 0 ? ts : num(h.get("_u"))));
        m.put("reportToHISA", num(h.get("reportToHISA")));
        return m;
    }

    // ---- equitracePro/scan.php (JSON body) ---------------------------------------------------

    void scan(Req r) throws IOException {
        Map<String, Object> in;
        try {
            in = Json.parseObject(r.body);
        } catch (RuntimeException e) {
            r.json(400, obj("status", "fail", "error", "JSON body expected"));
            return;
        }
        String name = str(in.get("name"));
        String farmIn = str(in.get("farm"));
        String password = str(in.get("password"));
        long minScanId = num(in.get("minScanId"));
        String signedText = "nonce=" + str(in.get("nonce")) + "&name=" + name + "&password=" + password + "&farm=" + farmIn
                + "&task=syncScans" + "&minScanId=" + minScanId;
        Map<String, Object> u = member(r, r.signed(signedText), name, farmIn, password, false);
        if (u == null) return;
        String farm = farmCode(u, store);

        List<Object> acks = new ArrayList<>();
        for (Object o : Accounts.listOf(in.get("scans"))) {
            Map<String, Object> s = o instanceof Map ? asMap(o) : Json.parseObject(str(o));
            String key = str(s.get("microchip")) + "-" + num(s.get("scanTS"));
            Map<String, Object> row = store.row(farm, "scans", key);
            if (row == null) row = store.put(farm, "scans", key, s);
            acks.add(obj("id", num(row.get("_id")), "microchip", s.get("microchip")));
        }
        List<Object> scans = new ArrayList<>();
        for (Map<String, Object> s : store.afterId(farm, "scans", minScanId)) {
            scans.add(obj("id", num(s.get("_id")), "microchip", s.get("microchip"), "data", s.get("data")));
        }
        for (Object o : Accounts.listOf(in.get("temps"))) {
            Map<String, Object> t = o instanceof Map ? asMap(o) : Json.parseObject(str(o));
            Object manual = t.get("manualTemp");
            t.put("manualTemp", Boolean.TRUE.equals(manual) || num(manual) == 1 ? 1L : 0L);
            store.put(farm, "temps", str(t.get("microchip")) + "-" + num(t.get("entryTS")), t);
        }
        List<Object> temps = new ArrayList<>();
        for (Map<String, Object> t : store.since(farm, "temps", num(in.get("tempsFrom")))) {
            Map<String, Object> m = Store.clean(t);
            m.put("updated", num(t.get("_u")));
            temps.add(m);
        }
        r.json(200, obj("sync", acks, "scans", scans, "maxScanId", store.maxId(farm, "scans"), "temps", temps,
                "maxUpdated", Store.now()));
    }

    // ---- weight.php ------------------------------------------------------------------------

    void weight(Req r) throws IOException {
        Map<String, Object> u = member(r, false);
        if (u == null) return;
        String farm = farmCode(u, store);
        List<Object> acks = new ArrayList<>();
        for (String row : r.all("weights[]")) {
            Map<String, Object> w = fields(WEIGHT, row);
            Map<String, Object> stored = obj("microchip", w.get("microchip"), "user", w.get("user"),
                    "weightTS", num(w.get("weightTS")), "weight", dbl(w.get("weight")),
                    "deletedTS", num(w.get("deletedTS")), "noteTS", num(w.get("noteTS")));
            Map<String, Object> saved = store.put(farm, "weights", w.get("microchip") + "-" + num(w.get("weightTS")), stored);
            acks.add(obj("id", num(saved.get("_id")), "microchip", w.get("microchip"), "ts", num(w.get("weightTS"))));
        }
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> w : store.afterId(farm, "weights", num(r.p("minWeightId")))) out.put(w.get("microchip") + "-" + w.get("weightTS"), w);
        for (Map<String, Object> w : store.since(farm, "weights", num(r.p("minTS")))) out.put(w.get("microchip") + "-" + w.get("weightTS"), w);
        List<Object> weights = new ArrayList<>();
        for (Map<String, Object> w : out.values()) {
            weights.add(obj("id", num(w.get("_id")), "microchip", w.get("microchip"), "user", w.get("user"),
                    "weightTS", num(w.get("weightTS")), "weight", w.get("weight"), "updatedTS", num(w.get("_u")),
                    "noteTS", num(w.get("noteTS")), "deletedTS", num(w.get("deletedTS"))));
        }
        r.json(200, obj("maxWeightId", store.maxId(farm, "weights"), "serverTS", Store.now(), "sync", acks, "weights", weights));
    }

    static double dbl(Object o) {
        try {
            return Double.parseDouble(str(o).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- hfm.php ---------------------------------------------------------------------------

    void hfm(Req r) throws IOException {
        Map<String, Object> u = member(r, false);
        if (u == null) return;
        String farm = farmCode(u, store);
        List<Object> acks = new ArrayList<>();
        for (String row : r.all("hfm[]")) {
            Map<String, Object> e = fields(HFM, row);
            Map<String, Object> saved = store.put(farm, "hfm", e.get("microchip") + "-" + num(e.get("ts")), e);
            acks.add(obj("microchip", e.get("microchip"), "ts", num(e.get("ts")), "id", num(saved.get("_id"))));
        }
        Map<String, Object> reply = obj("sync", acks, "serverTS", Store.now());
        // HFM settings are sent only once the farm has them (set in store.json: farms.<farm>.hfm).
        Object settings = store.farm(farm).get("hfm");
        if (settings instanceof Map) {
            Map<String, Object> s = asMap(settings);
            for (String k : new String[]{"enabled", "pregnancyDaysEnabled", "pregnancyStatusEnabled", "invoiceRef"}) {
                reply.put(k, num(s.get(k)));
            }
        }
        r.json(200, reply);
    }

    // ---- repro.php (syncRepro and syncTerms) -----------------------------------------------

    void repro(Req r) throws IOException {
        Map<String, Object> u = member(r, false);
        if (u == null) return;
        String farm = farmCode(u, store);
        Map<String, Object> f = store.farm(farm);
        long from = num(r.p("from"));
        String task = r.p("task", "");
        if (task.equals("syncTerms")) {
            for (String t : r.all("trm[]")) {
                Map<String, Object> term;
                try {
                    term = Json.parseObject(t);
                } catch (RuntimeException e) {
                    continue;
                }
                store.put(farm, "terms", term.get("screen") + "|" + term.get("skey"), obj("screen", term.get("screen"),
                        "skey", term.get("skey"), "term", term.get("term"), "abbrev", term.get("abbrev"),
                        "updated", num(term.get("updatedTS"))));
            }
            List<Object> trms = new ArrayList<>();
            for (Map<String, Object> t : store.since(farm, "terms", from)) trms.add(Store.clean(t));
            r.json(200, obj("trms", trms, "from", Store.now()));
            return;
        }
        if (!task.equals("syncRepro")) {
            r.json(400, obj("status", "fail", "error", "unknown task " + task));
            return;
        }
        if (r.p("type") != null) f.put("breedingTypes", num(r.p("type")));
        for (String row : r.all("md[]")) {
            String[] v = row.split("\\|", -1);
            if (v.length < 3 || v[0].isEmpty()) continue;
            // Form decoding turned the Base64 '+' into spaces; keep the ciphertext as sent.
            store.put(farm, "mareData", v[0], obj("microchip", v[0], "data", v[1].replace(' ', '+'),
                    "updated", num(v[2]), "farm", farm));
        }
        List<Object> md = new ArrayList<>();
        for (Map<String, Object> m : store.since(farm, "mareData", from)) md.add(Store.clean(m));
        r.json(200, obj("md", md, "type", num(f.get("breedingTypes")), "from", Store.now()));
    }

    // ---- procedures.php --------------------------------------------------------------------

    void procedures(Req r) throws IOException {
        Map<String, Object> u = member(r, false);
        if (u == null) return;
        String farm = farmCode(u, store);
        Map<String, Object> f = store.farm(farm);
        if (r.p("rules") != null && accounts.isOwner(f, u)) {
            f.put("rules", num(r.p("rules")));
            f.put("rulesState", r.p("rulesState", ""));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String kind : new String[]{"pending", "administered"}) {
            String table = kind.equals("pending") ? "procPending" : "procAdministered";
            for (String p : r.all(kind + "[]")) {
                Map<String, Object> proc;
                try {
                    // SafeStringUtils.serverSafeString wrote '&' and '+' as %26 and %2b before encoding.
                    proc = Json.parseObject(p.replace("%26", "&").replace("%2b", "+").replace("%2B", "+"));
                } catch (RuntimeException e) {
                    continue;
                }
                store.put(farm, table, proc.get("microchip") + "-" + num(proc.get("ts")), proc);
            }
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> row : store.since(farm, table, num(r.p("from")))) out.add(procedureJson(row));
            reply.put(kind, out);
        }
        reply.put("from", Store.now());
        if (!str(u.get("hisa")).isEmpty()) reply.put("hisaId", u.get("hisa"));
        r.json(200, reply);
    }

    /** A stored procedure as Procedure(JSONObject) reads it: repeatS, and 0/1 for the list flags. */
    private static Map<String, Object> procedureJson(Map<String, Object> row) {
        Map<String, Object> m = Store.clean(row);
        m.put("repeatS", num(m.containsKey("repeatS") ? m.get("repeatS") : m.get("repeat")));
        for (String k : new String[]{"vetList", "farrierList", "dentistList", "staffList"}) {
            m.put(k, Boolean.TRUE.equals(m.get(k)) || num(m.get(k)) > 0 ? 1L : 0L);
        }
        for (String k : new String[]{"timezone", "notes", "vet", "horseHisaId", "vetHisaId", "result", "structure", "user", "name"}) {
            if (m.get(k) == null) m.put(k, "");
        }
        for (String k : new String[]{"startTS", "duration", "ts", "lastGivenTS", "stoppedTS", "timezoneS", "latitude", "longitude"}) {
            if (m.get(k) == null) m.put(k, 0L);
        }
        if (num(m.get("updated")) == 0) m.put("updated", num(row.get("_u")));
        return m;
    }

    // ---- recency.php -----------------------------------------------------------------------

    void recency(Req r) throws IOException {
        Map<String, Object> u = member(r, false);
        if (u == null) return;
        String farm = farmCode(u, store);
        for (String row : r.all("lastTouch[]")) {
            String[] v = row.split("\\|", -1);
            if (v.length < 2 || v[0].isEmpty()) continue;
            Map<String, Object> old = store.row(farm, "lastTouch", v[0]);
            if (old != null && num(old.get("ts")) >= num(v[1])) continue;
            store.put(farm, "lastTouch", v[0], obj("microchip", v[0], "ts", num(v[1]), "user", v.length > 2 ? v[2] : ""));
        }
        List<Object> sync = new ArrayList<>();
        for (Map<String, Object> t : store.since(farm, "lastTouch", num(r.p("from")))) {
            sync.add(obj("microchip", t.get("microchip"), "ts", num(t.get("ts"))));
        }
        r.json(200, obj("serverTS", Store.now(), "sync", sync));
    }

    // ---- log.php (multipart upload, signed query) -------------------------------------------

    void log(Req r) throws IOException {
        int cut = r.rawQuery.indexOf("&signature=");
        String signedPart = cut < 0 ? r.rawQuery : r.rawQuery.substring(0, cut);
        if (!r.signed(signedPart, Req.decode(signedPart))) {
            r.json(403, obj("status", "fail", "error", "invalid signature"));
            return;
        }
        String content = multipartFile(r);
        String fileName = (r.p("farm", "") + "-" + r.p("name", "") + "-" + r.p("index", "0") + "-" + Store.now() + ".txt")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        Path dir = store.dir().resolve("logs");
        Files.createDirectories(dir);
        Files.write(dir.resolve(fileName), content.getBytes(StandardCharsets.UTF_8));
        r.json(200, obj("status", "success", "file", fileName));
    }

    /** The content of the first file part of a multipart body, or the whole body. */
    static String multipartFile(Req r) {
        String type = str(r.ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        String body = new String(r.bodyBytes, StandardCharsets.ISO_8859_1);
        if (b < 0) return new String(r.bodyBytes, StandardCharsets.UTF_8);
        String boundary = "--" + type.substring(b + 9).trim();
        int start = body.indexOf(boundary);
        if (start < 0) return "";
        int headersEnd = body.indexOf("\r\n\r\n", start);
        if (headersEnd < 0) return "";
        int end = body.indexOf("\r\n" + boundary, headersEnd + 4);
        String part = body.substring(headersEnd + 4, end < 0 ? body.length() : end);
        return new String(part.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

}
