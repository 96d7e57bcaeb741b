package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the United States Trotting Association as OAuth2TokenRequest and ustaAPI use it:
 * POST connect/token (password grant) issues a bearer token, and GET api/microchipchipid/{chip}
 * answers a horse, in the keys Horse(String json) reads, to a request that presents that token.
 */
final class UstaRegistry {
    private final List<Map<String, Object>> clients;
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> horses;
    private final long tokenLifetimeSeconds;
    /** Issued access tokens and the time (ms) each stops being accepted. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    UstaRegistry(Path dataFile) {
        Map<String, Object> data = RegistryJson.parseObject(RegistryHttp.readData(dataFile));
        clients = RegistryJson.objects(data, "clients");
        users = RegistryJson.objects(data, "users");
        horses = RegistryJson.objects(data, "horses");
        tokenLifetimeSeconds = RegistryJson.number(data, "tokenLifetimeSeconds", 3600);
    }

    void register(HttpServer server, String prefix) {
        server.createContext(prefix, RegistryHttp.handler("usta", this::route));
    }

    private void route(HttpExchange ex, List<String> path) throws IOException {
        if (path.size() == 2 && path.get(0).equals("connect") && path.get(1).equals("token")) {
            token(ex);
        } else if (path.size() == 3 && path.get(0).equals("api") && path.get(1).equals("microchipchipid")) {
            horseByChip(ex, path.get(2));
        } else if (path.size() == 2 && path.get(0).equals("horse")) {
            horsePage(ex, path.get(1));
        } else {
            error(ex, 404, "not_found", "no such endpoint");
        }
    }

    /**
     * The client comes from a Basic Authorization header (the app writes the scheme as "basic"),
     * or else from client_id and client_secret in the form (the app also sends "cleint_secret").
     * Every refusal is a 400 with an "error" key, as OAuth2 servers answer.
     */
    private void token(HttpExchange ex) throws IOException {
        if (!RegistryHttp.method(ex, "POST")) {
            return;
        }
        Map<String, String> form = RegistryHttp.form(RegistryHttp.body(ex));
        String clientId = form.getOrDefault("client_id", "");
        String clientSecret = form.getOrDefault("client_secret", form.getOrDefault("cleint_secret", ""));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    clientId = pair.substring(0, colon);
                    clientSecret = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException bad) {
                error(ex, 400, "invalid_client", "malformed Basic credentials");
                return;
            }
        }
        if (!matches(clients, "clientId", clientId, "clientSecret", clientSecret)) {
            error(ex, 400, "invalid_client", "unknown client");
            return;
        }
        if (!"password".equals(form.get("grant_type"))) {
            error(ex, 400, "unsupported_grant_type", "only the password grant is served");
            return;
        }
        if (!(" " + form.getOrDefault("scope", "") + " ").contains(" ewschipid ")) {
            error(ex, 400, "invalid_scope", "scope ewschipid is required");
            return;
        }
        if (!matches(users, "username", form.getOrDefault("username", ""), "password", form.getOrDefault("password", ""))) {
            error(ex, 400, "invalid_grant", "invalid username or password");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(accessToken, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken);
        answer.put("expires_in", tokenLifetimeSeconds);
        answer.put("token_type", "Bearer");
        answer.put("scope", "ewschipid");
        RegistryHttp.json(ex, 200, answer);
    }

    private static boolean matches(List<Map<String, Object>> list, String k1, String v1, String k2, String v2) {
        for (Map<String, Object> entry : list) {
            if (RegistryJson.string(entry, k1).equals(v1) && RegistryJson.string(entry, k2).equals(v2)) {
                return true;
            }
        }
        return false;
    }

    /** Needs "Authorization: Bearer <token>" with a token this stand-in issued and that is unexpired. */
    private boolean authorised(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            error(ex, 401, "invalid_token", token == null ? "a bearer token is required" : "the token is not valid");
            return false;
        }
        return true;
    }

    /** 404 when no horse carries the chip, which the app reads as "not found". */
    private void horseByChip(HttpExchange ex, String chip) throws IOException {
        if (!RegistryHttp.method(ex, "GET") || !authorised(ex)) {
            return;
        }
        String wanted = chip.replaceAll("\\s", "");
        for (Map<String, Object> horse : horses) {
            if (RegistryJson.string(horse, "microchipNo").equalsIgnoreCase(wanted)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> answer = (Map<String, Object>) RegistryJson.copy(horse);
                // The app opens "https://" + linkURL: this stand-in's own page of the horse.
                String host = ex.getRequestHeaders().getFirst("Host");
                answer.put("linkURL", (host == null ? "localhost" : host) + ex.getHttpContext().getPath()
                        + "horse/" + RegistryJson.string(horse, "horseNo"));
                RegistryHttp.json(ex, 200, answer);
                return;
            }
        }
        error(ex, 404, "not_found", "no horse with microchip " + wanted);
    }

    private void horsePage(HttpExchange ex, String horseNo) throws IOException {
        if (!RegistryHttp.method(ex, "GET")) {
            return;
        }
        for (Map<String, Object> horse : horses) {
            if (RegistryJson.string(horse, "horseNo").equalsIgnoreCase(horseNo)) {
                StringBuilder page = new StringBuilder("<html><body><h1>")
                        .append(RegistryHttp.escape(RegistryJson.string(horse, "horseName"))).append("</h1><dl>");
                for (String key : new String[] {"horseNo", "microchipNo", "foalYear", "gender", "color", "sireName", "damName"}) {
                    page.append("<dt>").append(key).append("</dt><dd>")
                            .append(RegistryHttp.escape(RegistryJson.string(horse, key))).append("</dd>");
                }
                RegistryHttp.html(ex, 200, page.append("</dl></body></html>\n").toString());
                return;
            }
        }
        RegistryHttp.html(ex, 404, "<html><body><p>No such horse.</p></body></html>\n");
    }

    private static void error(HttpExchange ex, int status, String code, String description) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", code);
        answer.put("error_description", description);
        RegistryHttp.json(ex, status, answer);
    }
}
