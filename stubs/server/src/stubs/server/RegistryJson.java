package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON for the registry stand-ins: reading and writing through Json, plus typed access to what was read
 * (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double).
 */
final class RegistryJson {

    private RegistryJson() {
    }

    static Object parse(String text) {
        return Json.parse(text);
    }

    static Map<String, Object> parseObject(String text) {
        return Json.parseObject(text);
    }

    static String write(Object value) {
        return Json.write(value);
    }

    // ---- typed access to parsed data ----

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objects(Map<String, Object> map, String key) {
        Object value = map.get(key);
        List<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof Map) {
                    out.add((Map<String, Object>) item);
                }
            }
        }
        return out;
    }

    static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    static long number(Map<String, Object> map, String key, long fallback) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** A deep copy, so an answer built from stored data cannot change the store. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(copy(item));
            }
            return out;
        }
        return value;
    }
}
