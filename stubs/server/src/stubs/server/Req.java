package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One request as the app sends it: the query string, the body as text, the form fields of the body
 * (or of the query for GET), and the HMAC check every endpoint applies.
 */
public final class Req {
    /** The key com.melromex.equitrace.SyncDB signs with; the property stubs.hmacKey overrides it. */
    static final String HMAC_KEY = System.getProperty("stubs.hmacKey", "HMAC_SECRET_KEY_PLACEHOLDER");

    public final HttpExchange ex;
    public final String method;
    /** Request path with repeated slashes collapsed. */
    public final String path;
    public final String rawQuery;
    public final byte[] bodyBytes;
    public final String body;
    public final Map<String, List<String>> query;
    public final Map<String, List<String>> form;
    private boolean replied;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        String q = ex.getRequestURI().getRawQuery();
        this.rawQuery = q == null ? "" : q;
        try (InputStream in = ex.getRequestBody()) {
            this.bodyBytes = in.readAllBytes();
        }
        this.body = new String(bodyBytes, StandardCharsets.UTF_8);
        this.query = parseForm(rawQuery);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        this.form = type.contains("json") || type.contains("multipart") ? new LinkedHashMap<>() : parseForm(body);
    }

    /** First value of a body field, falling back to the query; null when absent. */
    public String p(String name) {
        List<String> l = form.get(name);
        if (l == null || l.isEmpty()) l = query.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    public String p(String name, String dflt) {
        String v = p(name);
        return v == null ? dflt : v;
    }

    /** Every value of a repeated body field such as horses[]. */
    public List<String> all(String name) {
        List<String> l = form.get(name);
        return l == null ? Collections.emptyList() : l;
    }

    public String signature() {
        List<String> l = query.get("signature");
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    /** True when the signature query parameter is the HMAC of one of the candidate strings. */
    public boolean signed(String... payloads) {
        String given = signature().trim().toLowerCase();
        if (given.isEmpty()) return false;
        for (String p : payloads) {
            if (p != null && MessageDigest.isEqual(hmac(p).getBytes(StandardCharsets.US_ASCII),
                    given.getBytes(StandardCharsets.US_ASCII))) return true;
        }
        return false;
    }

    /** The app's signature: HMAC-SHA256 of the UTF-8 bytes, as 64 lowercase hex digits. */
    public static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value));
    }

    public void send(int status, String contentType, String text) throws IOException {
        if (replied) return;
        replied = true;
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    public boolean replied() { return replied; }

    /** For a handler that wrote the response itself. */
    public void markReplied() { replied = true; }

    /**
     * Splits a form or query string. Bodies are often written without encoding, so decoding is
     * lenient: '+' is a space, %XX a byte, and a '%' not followed by two hex digits stays as it is.
     */
    public static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    public static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int k = 0; k < raw.length; k++) {
            byte b = raw[k];
            if (b == '+') {
                out.write(' ');
            } else if (b == '%' && k + 2 < raw.length && hex(raw[k + 1]) >= 0 && hex(raw[k + 2]) >= 0) {
                out.write(hex(raw[k + 1]) * 16 + hex(raw[k + 2]));
                k += 2;
            } else {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        if (b >= '0' && b <= '9') return b - '0';
        if (b >= 'a' && b <= 'f') return b - 'a' + 10;
        if (b >= 'A' && b <= 'F') return b - 'A' + 10;
        return -1;
    }
}
