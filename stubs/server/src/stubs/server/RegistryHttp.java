package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request parsing and replies shared by the registry stand-ins. */
final class RegistryHttp {
    /** As StubServer: -Dstubs.quiet=true leaves out the request log. */
    private static final boolean QUIET = Boolean.getBoolean("stubs.quiet");

    private RegistryHttp() {
    }

    /** One request handler that may throw; failures become a 500 answer. */
    interface Route {
        void handle(HttpExchange ex, List<String> path) throws Exception;
    }

    /**
     * Wraps a route: logs each request, hands it the path below the context as decoded segments
     * (empty segments from doubled slashes dropped) and turns an exception into a 500.
     */
    static HttpHandler handler(String registry, Route route) {
        return ex -> {
            try {
                route.handle(ex, segments(ex));
            } catch (Exception e) {
                try {
                    text(ex, 500, "stand-in error: " + e);
                } catch (IOException ignored) {
                    // the reply may already have started
                }
            } finally {
                if (!QUIET) {
                    System.out.println("[" + registry + "] " + ex.getRequestMethod() + " "
                            + ex.getRequestURI() + " -> " + ex.getResponseCode());
                }
                ex.close();
            }
        };
    }

    /** The path below the context's path, split at "/", each segment decoded. */
    static List<String> segments(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawPath();
        String context = ex.getHttpContext().getPath();
        if (raw.startsWith(context)) {
            raw = raw.substring(context.length());
        }
        List<String> out = new ArrayList<>();
        for (String part : raw.split("/")) {
            if (!part.isEmpty()) {
                out.add(decodePathSegment(part));
            }
        }
        return out;
    }

    /**
     * Decodes %XX escapes as UTF-8. The JDK's client sends non-ASCII path characters as raw UTF-8
     * bytes, which the server reads one byte a character, so those are put back together too. A
     * "+" stays a "+" in a path.
     */
    static String decodePathSegment(String raw) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length()
                    && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 0x100) {
                bytes.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Query parameters, decoded as a form would be. A repeated name keeps its first value. */
    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** Parses application/x-www-form-urlencoded text. */
    static Map<String, String> form(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                name = URLDecoder.decode(name, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException bad) {
                // keep the raw text of a malformed escape
            }
            out.putIfAbsent(name, value);
        }
        return out;
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static boolean method(HttpExchange ex, String... allowed) throws IOException {
        for (String m : allowed) {
            if (m.equalsIgnoreCase(ex.getRequestMethod())) {
                return true;
            }
        }
        ex.getResponseHeaders().set("Allow", String.join(", ", allowed));
        text(ex, 405, "method not allowed");
        return false;
    }

    /**
     * Adds a response header under exactly the name given. The JDK's server writes every header
     * name as "Set-cookie" (first letter capital, rest lower case), and the JDK's client, which
     * the app uses under Robolectric, looks headers up case-sensitively: JockeyClubAPI asks for
     * "Set-Cookie" and would find nothing. So the name goes straight into the Headers' own map
     * (through --add-opens if the JVM was given it, else through sun.misc.Unsafe); if neither
     * works, the header is added the ordinary way.
     */
    @SuppressWarnings("unchecked")
    static void addHeaderExactName(HttpExchange ex, String name, String value) {
        com.sun.net.httpserver.Headers headers = ex.getResponseHeaders();
        Map<String, List<String>> inner = null;
        try {
            java.lang.reflect.Field field = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            try {
                field.setAccessible(true);
                inner = (Map<String, List<String>>) field.get(headers);
            } catch (RuntimeException notOpen) {
                java.lang.reflect.Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", java.lang.reflect.Field.class)
                        .invoke(unsafe, field);
                inner = (Map<String, List<String>>) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                        .invoke(unsafe, headers, offset);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            inner = null;
        }
        if (inner != null) {
            inner.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } else {
            headers.add(name, value);
        }
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", RegistryJson.write(value));
    }

    static void html(HttpExchange ex, int status, String page) throws IOException {
        send(ex, status, "text/html; charset=utf-8", page);
    }

    static void text(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", message);
    }

    /** Escapes text for an HTML page. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Lower case with runs of spaces folded, for comparing names. */
    static String fold(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    }

    static String readData(java.nio.file.Path file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("cannot read registry data " + file, e);
        }
    }
}
