package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in of HISA's public API, as the app's api.hisa_api calls use it, under api/:
 * horse/{id} (GET, and POST of the whole horse back with its attending vets), horse/search-by-name/{name},
 * horse/search-by-dam-name/{dam}/{year}, horse/autocomplete/{text}, horse/{id}/can-race,
 * horse/{id}/vaccine-card and person/search?firstName=&amp;lastName=&amp;dateOfBirth=. Horses, people
 * and vaccine-card entries come from hisa.json; posted changes are kept in memory.
 * A horse's canRace/canRaceReason are worked out when asked: it races when its record allows it,
 * it is active and its Coggins test (if on its card) has not expired.
 * Every call needs a non-empty X-API-KEY header (the app sends its placeholder key).
 *
 * The JDK's HttpURLConnection (which the app uses under Robolectric) sends a name with a space
 * unencoded, and the JDK's server then sees the path only up to that space; so a name search
 * that finds no exact match takes the names that start with the text given.
 */
final class HisaRegistry {
    private final Map<String, Map<String, Object>> horses = new LinkedHashMap<>();
    private final List<Map<String, Object>> persons;
    private final List<Map<String, Object>> vaccinesOrTests;

    HisaRegistry(Path dataFile) {
        Map<String, Object> data = RegistryJson.parseObject(RegistryHttp.readData(dataFile));
        for (Map<String, Object> horse : RegistryJson.objects(data, "horses")) {
            horses.put(id(RegistryJson.string(horse, "hisaHorseId")), horse);
        }
        persons = RegistryJson.objects(data, "persons");
        vaccinesOrTests = RegistryJson.objects(data, "vaccinesOrTests");
    }

    void register(HttpServer server, String prefix) {
        server.createContext(prefix, RegistryHttp.handler("hisa", this::route));
    }

    /** HISA ids are compared without the dashes the app shows ("H-100-000-001") and ignoring case. */
    static String id(String raw) {
        return raw == null ? "" : raw.replace("-", "").trim().toUpperCase(Locale.ROOT);
    }

    private void route(HttpExchange ex, List<String> p) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-API-KEY");
        if (key == null || key.trim().isEmpty()) {
            message(ex, 401, "An X-API-KEY header is required.");
            return;
        }
        if (p.size() < 2 || !p.get(0).equals("api")) {
            message(ex, 404, "No such resource.");
            return;
        }
        String area = p.get(1);
        if (area.equals("horse")) {
            horseRoute(ex, p.subList(2, p.size()));
        } else if (area.equals("person") && p.size() == 3 && p.get(2).equals("search")) {
            if (RegistryHttp.method(ex, "GET")) {
                RegistryHttp.json(ex, 200, searchPersons(RegistryHttp.query(ex)));
            }
        } else {
            message(ex, 404, "No such resource.");
        }
    }

    private void horseRoute(HttpExchange ex, List<String> p) throws IOException {
        if (p.size() == 1) {
            if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                postHorse(ex, p.get(0));
            } else if (RegistryHttp.method(ex, "GET", "POST")) {
                getHorse(ex, p.get(0));
            }
            return;
        }
        if (!RegistryHttp.method(ex, "GET")) {
            return;
        }
        String what = p.get(0);
        if (p.size() == 2 && (p.get(1).equals("can-race") || p.get(1).equals("vaccine-card"))
                && !what.equals("search-by-name") && !what.equals("autocomplete") && !what.equals("search-by-dam-name")) {
            Map<String, Object> answer;
            synchronized (this) {
                Map<String, Object> horse = horse(what);
                answer = horse == null ? null : p.get(1).equals("can-race") ? canRace(horse) : vaccineCard(horse);
            }
            if (answer == null) {
                message(ex, 404, "Horse " + what + " not found.");
            } else {
                RegistryHttp.json(ex, 200, answer);
            }
        } else if (what.equals("search-by-name") && p.size() == 2) {
            RegistryHttp.json(ex, 200, copies(byName(p.get(1), false)));
        } else if (what.equals("autocomplete") && p.size() == 2) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> horse : byName(p.get(1), true)) {
                out.add(autocomplete(horse));
            }
            RegistryHttp.json(ex, 200, out);
        } else if (what.equals("search-by-dam-name") && (p.size() == 3 || p.size() == 2)) {
            RegistryHttp.json(ex, 200, copies(byDam(p.get(1), p.size() == 3 ? p.get(2) : null)));
        } else {
            message(ex, 404, "No such resource.");
        }
    }

    private synchronized Map<String, Object> horse(String hisaHorseId) {
        return horses.get(id(hisaHorseId));
    }

    private void getHorse(HttpExchange ex, String hisaHorseId) throws IOException {
        Object horse;
        synchronized (this) {
            Map<String, Object> h = horse(hisaHorseId);
            horse = h == null ? null : answerCopy(h);
        }
        if (horse == null) {
            message(ex, 404, "Horse " + hisaHorseId + " not found.");
        } else {
            RegistryHttp.json(ex, 200, horse);
        }
    }

    /**
     * The app posts the horse it read, with its attendingVet and attendingVetName lists grown by
     * one. They must be parallel lists, every id a person of the registry; the id, if given, must
     * be the path's. Only those two lists are written (the rest of a horse is the registry's own
     * and is sent back as read); the answer is the stored horse.
     */
    @SuppressWarnings("unchecked")
    private void postHorse(HttpExchange ex, String hisaHorseId) throws IOException {
        Map<String, Object> posted;
        try {
            posted = RegistryJson.parseObject(RegistryHttp.body(ex));
        } catch (IllegalArgumentException bad) {
            message(ex, 400, "The body must be a JSON object: " + bad.getMessage());
            return;
        }
        if (posted.containsKey("hisaHorseId") && !id(RegistryJson.string(posted, "hisaHorseId")).equals(id(hisaHorseId))) {
            message(ex, 400, "hisaHorseId does not match the path.");
            return;
        }
        Object vets = posted.get("attendingVet");
        Object vetNames = posted.get("attendingVetName");
        if (vets != null || vetNames != null) {
            if (!(vets instanceof List) || !(vetNames instanceof List)
                    || ((List<Object>) vets).size() != ((List<Object>) vetNames).size()) {
                message(ex, 400, "attendingVet and attendingVetName must be lists of the same length.");
                return;
            }
            for (Object v : (List<Object>) vets) {
                if (!(v instanceof String) || findPerson((String) v) == null) {
                    message(ex, 400, "attendingVet holds an unknown person: " + v);
                    return;
                }
            }
        }
        Object answer;
        synchronized (this) {
            Map<String, Object> stored = horse(hisaHorseId);
            if (stored == null) {
                message(ex, 404, "Horse " + hisaHorseId + " not found.");
                return;
            }
            if (vets != null) {
                stored.put("attendingVet", RegistryJson.copy(vets));
                stored.put("attendingVetName", RegistryJson.copy(vetNames));
            }
            answer = answerCopy(stored);
        }
        RegistryHttp.json(ex, 200, answer);
    }

    /**
     * Names compared ignoring case and spacing. A search takes the exact name, or if none the
     * names starting with the text; autocomplete takes every name containing the text, those
     * starting with it first.
     */
    private synchronized List<Map<String, Object>> byName(String text, boolean contains) {
        String wanted = RegistryHttp.fold(text);
        List<Map<String, Object>> exact = new ArrayList<>();
        List<Map<String, Object>> starts = new ArrayList<>();
        List<Map<String, Object>> inside = new ArrayList<>();
        if (wanted.isEmpty()) {
            return exact;
        }
        for (Map<String, Object> horse : horses.values()) {
            String name = RegistryHttp.fold(RegistryJson.string(horse, "name"));
            if (name.equals(wanted)) {
                exact.add(horse);
            } else if (name.startsWith(wanted)) {
                starts.add(horse);
            } else if (name.contains(wanted)) {
                inside.add(horse);
            }
        }
        if (contains) {
            exact.addAll(starts);
            exact.addAll(inside);
            return exact;
        }
        return exact.isEmpty() ? starts : exact;
    }

    /** Dam name as byName's search, and the year of birth when one is given. */
    private synchronized List<Map<String, Object>> byDam(String dam, String year) {
        String wanted = RegistryHttp.fold(dam);
        List<Map<String, Object>> exact = new ArrayList<>();
        List<Map<String, Object>> starts = new ArrayList<>();
        for (Map<String, Object> horse : horses.values()) {
            if (year != null && !RegistryJson.string(horse, "yearOfBirth").equals(year.trim())) {
                continue;
            }
            String name = RegistryHttp.fold(RegistryJson.string(horse, "damName"));
            if (name.equals(wanted)) {
                exact.add(horse);
            } else if (!wanted.isEmpty() && name.startsWith(wanted)) {
                starts.add(horse);
            }
        }
        return exact.isEmpty() ? starts : exact;
    }

    /** The short form autocomplete answers, with the horse's first location flattened. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> autocomplete(Map<String, Object> horse) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[] {"hisaHorseId", "name", "yearOfBirth", "damName", "ownerHisaId",
                "ownerName", "responsiblePersonHisaId", "responsiblePersonName"}) {
            out.put(key, horse.get(key));
        }
        Object locations = horse.get("location");
        if (locations instanceof List && !((List<Object>) locations).isEmpty()
                && ((List<Object>) locations).get(0) instanceof Map) {
            Map<String, Object> first = (Map<String, Object>) ((List<Object>) locations).get(0);
            out.put("locationId", first.get("locationId"));
            out.put("locationName", first.get("name"));
        }
        return out;
    }

    private synchronized Map<String, Object> findPerson(String hisaPersonId) {
        for (Map<String, Object> person : persons) {
            if (id(RegistryJson.string(person, "hisaPersonId")).equals(id(hisaPersonId))) {
                return person;
            }
        }
        return null;
    }

    private synchronized List<Object> copies(List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : list) {
            out.add(answerCopy(item));
        }
        return out;
    }

    /** A copy of the stored horse with its race status worked out as of today. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> answerCopy(Map<String, Object> horse) {
        Map<String, Object> out = (Map<String, Object>) RegistryJson.copy(horse);
        Map<String, Object> status = canRace(horse);
        out.put("canRace", status.get("canRace"));
        out.put("canRaceReason", status.get("reason"));
        return out;
    }

    /** {"canRace": bool, "reason": text}: the record's own flag, then activity, then the Coggins. */
    private synchronized Map<String, Object> canRace(Map<String, Object> horse) {
        String reason = "";
        if (Boolean.FALSE.equals(horse.get("canRace"))) {
            reason = RegistryJson.string(horse, "canRaceReason");
            if (reason.isEmpty()) {
                reason = "Not cleared to race";
            }
        } else if (Boolean.FALSE.equals(horse.get("isActive"))) {
            reason = "Horse is not active";
        } else {
            for (Map<String, Object> entry : cardEntries(RegistryJson.string(horse, "hisaHorseId"))) {
                if (RegistryJson.string(entry, "name").equalsIgnoreCase("Coggins") && expired(entry)) {
                    reason = "Coggins test expired on " + RegistryJson.string(entry, "expiry");
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("canRace", reason.isEmpty());
        out.put("reason", reason);
        return out;
    }

    /**
     * {"horseId", "isValid", "errors", "vaccinesOrTests": [{"name", "expiry", "sourceMedicalId"}]}.
     * The card is valid when it holds entries and none has expired; errors names those that have.
     */
    private synchronized Map<String, Object> vaccineCard(Map<String, Object> horse) {
        List<Object> entries = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (Map<String, Object> entry : cardEntries(RegistryJson.string(horse, "hisaHorseId"))) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", entry.get("name"));
            e.put("expiry", entry.get("expiry"));
            e.put("sourceMedicalId", entry.get("sourceMedicalId"));
            entries.add(e);
            if (expired(entry)) {
                errors.add(RegistryJson.string(entry, "name") + " expired on " + RegistryJson.string(entry, "expiry"));
            }
        }
        if (entries.isEmpty()) {
            errors.add("No vaccines or tests on record");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("horseId", horse.get("hisaHorseId"));
        out.put("isValid", errors.isEmpty());
        out.put("errors", String.join("; ", errors));
        out.put("vaccinesOrTests", entries);
        return out;
    }

    private synchronized List<Map<String, Object>> cardEntries(String hisaHorseId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> entry : vaccinesOrTests) {
            if (id(RegistryJson.string(entry, "horseId")).equals(id(hisaHorseId))) {
                out.add(entry);
            }
        }
        return out;
    }

    /** An expiry (yyyy-MM-dd) before today; an entry without one has not expired. */
    private static boolean expired(Map<String, Object> entry) {
        Object expiry = entry.get("expiry");
        if (!(expiry instanceof String)) {
            return false;
        }
        try {
            return java.time.LocalDate.parse((String) expiry).isBefore(java.time.LocalDate.now());
        } catch (java.time.format.DateTimeParseException bad) {
            return false;
        }
    }

    /**
     * People whose first and last names match (ignoring case and spacing) and, when a date of
     * birth is given (yyyy-MM-dd as the app's date picker writes it, or M/d/yyyy), born that day.
     * Both names are needed; an empty list when nobody matches.
     */
    private synchronized List<Object> searchPersons(Map<String, String> q) {
        String first = RegistryHttp.fold(q.get("firstName"));
        String last = RegistryHttp.fold(q.get("lastName"));
        String dob = isoDate(q.getOrDefault("dateOfBirth", ""));
        List<Object> out = new ArrayList<>();
        if (first.isEmpty() || last.isEmpty()) {
            return out;
        }
        for (Map<String, Object> person : persons) {
            if (RegistryHttp.fold(RegistryJson.string(person, "firstName")).equals(first)
                    && RegistryHttp.fold(RegistryJson.string(person, "lastName")).equals(last)
                    && (dob.isEmpty() || isoDate(RegistryJson.string(person, "dateOfBirth")).equals(dob))) {
                out.add(RegistryJson.copy(person));
            }
        }
        return out;
    }

    private static String isoDate(String text) {
        String t = text == null ? "" : text.trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(t);
        if (m.matches()) {
            return String.format(Locale.ROOT, "%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        m = java.util.regex.Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})").matcher(t);
        if (m.matches()) {
            return String.format(Locale.ROOT, "%s-%02d-%02d", m.group(3), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        return t;
    }

    private static void message(HttpExchange ex, int status, String text) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", text);
        RegistryHttp.json(ex, status, answer);
    }
}
