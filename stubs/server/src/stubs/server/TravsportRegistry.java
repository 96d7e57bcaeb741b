/*
 * Answers only GET requests, from a fixed list of horses read once from a local data file when the
 * object is built, not from the live registry. A search needs a chip number or a name. Lookups
 * match organisation and source of data ignoring case, but the horse id exactly. Pedigree gives
 * each parent only as the name held in the data file.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of Travsport's web API as TravsportAPI uses it, under webapi/horses/:
 * search/organisation/{org}?chipNumber=... (a JSON array of hits), then
 * basicinformation/... and pedigree/... by organisation, source of data and horse id.
 */
final class TravsportRegistry {
    private final List<Map<String, Object>> horses;

    TravsportRegistry(Path dataFile) {
        Map<String, Object> data = RegistryJson.parseObject(RegistryHttp.readData(dataFile));
        horses = RegistryJson.objects(data, "horses");
    }

    void register(HttpServer server, String prefix) {
        server.createContext(prefix, RegistryHttp.handler("travsport", this::route));
    }

    private void route(HttpExchange ex, List<String> p) throws IOException {
        if (!RegistryHttp.method(ex, "GET")) {
            return;
        }
        if (p.size() == 5 && p.get(0).equals("webapi") && p.get(1).equals("horses")
                && p.get(2).equals("search") && p.get(3).equals("organisation")) {
            search(ex, p.get(4));
        } else if (p.size() == 9 && p.get(0).equals("webapi") && p.get(1).equals("horses")
                && (p.get(2).equals("basicinformation") || p.get(2).equals("pedigree"))
                && p.get(3).equals("organisation") && p.get(5).equals("sourceofdata") && p.get(7).equals("horseid")) {
            Map<String, Object> horse = find(p.get(4), p.get(6), p.get(8));
            if (horse == null) {
                message(ex, 404, "Horse not found");
            } else if (p.get(2).equals("basicinformation")) {
                RegistryHttp.json(ex, 200, basicInformation(horse));
            } else {
                RegistryHttp.json(ex, 200, pedigree(horse));
            }
        } else {
            message(ex, 404, "No such resource");
        }
    }

    /**
     * Filters the organisation's horses by chipNumber (exact) and, when given, name (contained,
     * ignoring case). With neither, nothing matches. An empty result is "[]".
     */
    private void search(HttpExchange ex, String organisation) throws IOException {
        Map<String, String> q = RegistryHttp.query(ex);
        String chip = q.getOrDefault("chipNumber", "").replaceAll("\\s", "");
        String name = RegistryHttp.fold(q.getOrDefault("name", ""));
        String gender = q.getOrDefault("gender", "BOTH");
        List<Object> hits = new ArrayList<>();
        if (!chip.isEmpty() || !name.isEmpty()) {
            for (Map<String, Object> horse : horses) {
                if (!RegistryJson.string(horse, "organisation").equalsIgnoreCase(organisation)) continue;
                if (!chip.isEmpty() && !RegistryJson.string(horse, "chipNumber").equalsIgnoreCase(chip)) continue;
                if (!name.isEmpty() && !RegistryHttp.fold(RegistryJson.string(horse, "name")).contains(name)) continue;
                if (!genderMatches(gender, horse)) continue;
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("organisation", horse.get("organisation"));
                hit.put("sourceOfData", horse.get("sourceOfData"));
                hit.put("horseId", horse.get("horseId"));
                hit.put("name", horse.get("name"));
                hit.put("chipNumber", horse.get("chipNumber"));
                hit.put("dateOfBirth", horse.get("dateOfBirth"));
                hit.put("horseGender", RegistryJson.copy(horse.get("horseGender")));
                hits.add(hit);
            }
        }
        RegistryHttp.json(ex, 200, hits);
    }

    /** BOTH takes every horse; MARE only code S (sto); STALLION codes H and V. */
    @SuppressWarnings("unchecked")
    private static boolean genderMatches(String gender, Map<String, Object> horse) {
        Object g = horse.get("horseGender");
        String code = g instanceof Map ? RegistryJson.string((Map<String, Object>) g, "code") : "";
        switch (gender.toUpperCase(java.util.Locale.ROOT)) {
            case "MARE": return code.equalsIgnoreCase("S");
            case "STALLION": return code.equalsIgnoreCase("H") || code.equalsIgnoreCase("V");
            default: return true;
        }
    }

    private Map<String, Object> find(String organisation, String sourceOfData, String horseId) {
        for (Map<String, Object> horse : horses) {
            if (RegistryJson.string(horse, "organisation").equalsIgnoreCase(organisation)
                    && RegistryJson.string(horse, "sourceOfData").equalsIgnoreCase(sourceOfData)
                    && RegistryJson.string(horse, "horseId").equals(horseId)) {
                return horse;
            }
        }
        return null;
    }

    private static Map<String, Object> basicInformation(Map<String, Object> horse) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[] {"horseId", "organisation", "sourceOfData", "name", "chipNumber",
                "dateOfBirth", "color", "horseGender", "horseBreed"}) {
            out.put(key, RegistryJson.copy(horse.get(key)));
        }
        return out;
    }

    private static Map<String, Object> pedigree(Map<String, Object> horse) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("horseId", horse.get("horseId"));
        out.put("name", horse.get("name"));
        out.put("father", parent(horse, "father"));
        out.put("mother", parent(horse, "mother"));
        return out;
    }

    /** A parent, by its name as the data file gives it. */
    private static Map<String, Object> parent(Map<String, Object> horse, String key) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", RegistryJson.string(horse, key));
        return out;
    }

    private static void message(HttpExchange ex, int status, String text) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("message", text);
        RegistryHttp.json(ex, status, answer);
    }
}
