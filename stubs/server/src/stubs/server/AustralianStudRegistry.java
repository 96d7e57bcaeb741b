package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Australian studbook's ASP.NET search as AustralianStudAPI scrapes it:
 * default.aspx without a search gives the form with __VIEWSTATE and __EVENTVALIDATION; its async
 * post with txtSearchKey (microchip, life number or name) answers a pipe-separated delta whose
 * pageRedirect names the detail page; HorseDetail.aspx?id= gives the horse's HTML.
 * The app sets doOutput on its GETs, which turns them into POSTs, so both methods are served.
 */
final class AustralianStudRegistry {
    private final List<Map<String, Object>> horses;
    /** Form states issued by the search page: __VIEWSTATE to its __EVENTVALIDATION. */
    private final Map<String, String> formStates = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 500;
                }
            });
    private final SecureRandom random = new SecureRandom();

    AustralianStudRegistry(Path dataFile) {
        Map<String, Object> data = RegistryJson.parseObject(RegistryHttp.readData(dataFile));
        horses = RegistryJson.objects(data, "horses");
    }

    void register(HttpServer server, String prefix) {
        server.createContext(prefix, RegistryHttp.handler("australianstud", this::route));
    }

    private void route(HttpExchange ex, List<String> path) throws IOException {
        if (!RegistryHttp.method(ex, "GET", "POST")) {
            return;
        }
        String page = path.isEmpty() ? "default.aspx" : path.size() == 1 ? path.get(0).toLowerCase(java.util.Locale.ROOT) : "";
        Map<String, String> form = RegistryHttp.form(RegistryHttp.body(ex));
        if (page.equals("default.aspx")) {
            if (form.containsKey("txtSearchKey")) {
                search(ex, form);
            } else {
                searchPage(ex);
            }
        } else if (page.equals("horsedetail.aspx")) {
            detail(ex, RegistryHttp.query(ex).getOrDefault("id", ""));
        } else {
            RegistryHttp.html(ex, 404, "<html><body><p>The resource cannot be found.</p></body></html>\n");
        }
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    private void searchPage(HttpExchange ex) throws IOException {
        String viewState = randomToken(48);
        String validation = randomToken(24);
        formStates.put(viewState, validation);
        String page = "<!DOCTYPE html>\n<html><head><title>Australian Stud Book</title></head>\n<body>\n"
                + "<form method=\"post\" action=\"./default.aspx\" id=\"form1\">\n"
                + "<div class=\"aspNetHidden\">\n"
                + "<input type=\"hidden\" name=\"__EVENTTARGET\" id=\"__EVENTTARGET\" value=\"\" />\n"
                + "<input type=\"hidden\" name=\"__EVENTARGUMENT\" id=\"__EVENTARGUMENT\" value=\"\" />\n"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />\n"
                + "</div>\n<div class=\"aspNetHidden\">\n"
                + "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" id=\"__VIEWSTATEGENERATOR\" value=\"CA0B0334\" />\n"
                + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + validation + "\" />\n"
                + "</div>\n"
                + "<label for=\"txtSearchKey\">Horse name, life number or microchip</label>\n"
                + "<input name=\"txtSearchKey\" type=\"text\" id=\"txtSearchKey\" />\n"
                + "<input type=\"submit\" name=\"btnSearch\" value=\"Find Horse\" id=\"btnSearch\" />\n"
                + "</form>\n</body></html>\n";
        RegistryHttp.html(ex, 200, page);
    }

    /**
     * The form state must be one this stand-in issued, as ASP.NET checks it. A hit answers
     * "1|#||4|len|pageRedirect||path|", whose field 7 is the path; no hit answers an error delta
     * "len|error|404|message|", too short to hold a path.
     */
    private void search(HttpExchange ex, Map<String, String> form) throws IOException {
        String viewState = form.getOrDefault("__VIEWSTATE", "");
        // Unlike ASP.NET, which keeps no server-side record of view state and accepts any
        // __VIEWSTATE/__EVENTVALIDATION pair whose MAC checks out, this stub accepts only pairs it
        // issued and still holds in formStates. That map drops its oldest entry past 500, so a
        // search form fetched before 500 later search-page loads fails here with the MAC error.
        String validation = formStates.get(viewState);
        if (validation == null || !validation.equals(form.get("__EVENTVALIDATION"))) {
            RegistryHttp.text(ex, 500, "Validation of viewstate MAC failed.");
            return;
        }
        Map<String, Object> horse = find(form.getOrDefault("txtSearchKey", ""));
        String delta;
        if (horse == null) {
            String message = "No horse matches the search.";
            delta = message.length() + "|error|404|" + message + "|";
        } else {
            String path = ex.getHttpContext().getPath() + "HorseDetail.aspx?id=" + RegistryJson.string(horse, "id");
            delta = "1|#||4|" + path.length() + "|pageRedirect||" + path + "|";
        }
        RegistryHttp.send(ex, 200, "text/plain; charset=utf-8", delta);
    }

    /**
     * Microchip or life number exactly (spaces and case ignored), otherwise the name: its whole
     * text, or the name without the "(AUS) 2016" part, or else a name that starts with the key.
     */
    private Map<String, Object> find(String key) {
        String compact = key.replaceAll("\\s", "");
        String folded = RegistryHttp.fold(key);
        if (compact.isEmpty()) {
            return null;
        }
        for (Map<String, Object> horse : horses) {
            if (RegistryJson.string(horse, "microchip").equalsIgnoreCase(compact)
                    || RegistryJson.string(horse, "lifeNumber").equalsIgnoreCase(compact)) {
                return horse;
            }
        }
        for (Map<String, Object> horse : horses) {
            String name = RegistryHttp.fold(RegistryJson.string(horse, "name"));
            if (name.equals(folded) || bareName(name).equals(folded)) {
                return horse;
            }
        }
        for (Map<String, Object> horse : horses) {
            if (RegistryHttp.fold(RegistryJson.string(horse, "name")).startsWith(folded)) {
                return horse;
            }
        }
        return null;
    }

    private static String bareName(String name) {
        int paren = name.indexOf(" (");
        return paren >= 0 ? name.substring(0, paren) : name;
    }

    private void detail(HttpExchange ex, String id) throws IOException {
        Map<String, Object> horse = null;
        for (Map<String, Object> h : horses) {
            if (RegistryJson.string(h, "id").equals(id)) {
                horse = h;
            }
        }
        if (horse == null) {
            RegistryHttp.html(ex, 404, "<html><body><p>Horse not found.</p></body></html>\n");
            return;
        }
        String page = "<!DOCTYPE html>\n<html><head><title>Horse Details</title></head>\n<body>\n"
                + "<table width=\"790\" cellpadding=\"0\" cellspacing=\"0\">\n"
                + "<tr><td class=\"HeaderBlockNasuy\" align=\"center\" width=\"790\">"
                + RegistryJson.string(horse, "name") + "</td></tr>\n</table>\n"
                + "<table width=\"790\" cellpadding=\"0\" cellspacing=\"0\">\n"
                + "<tr><td align=\"left\" width=\"100%\" nowrap=\"nowrap\">&nbsp;by "
                + RegistryJson.string(horse, "sire") + "</td></tr>\n"
                + "<tr><td align=\"left\" width=\"250\" nowrap=\"nowrap\">&nbsp;from "
                + RegistryJson.string(horse, "dam") + "</td></tr>\n"
                + "<tr><td align=\"left\" width=\"250\" nowrap=\"nowrap\">&nbsp;Life Number: "
                + RegistryJson.string(horse, "lifeNumber") + "</td><td align=\"center\" width=\"290\" nowrap=\"nowrap\">"
                + RegistryJson.string(horse, "about") + "</td></tr>\n"
                + "<tr><td align=\"left\" width=\"250\" nowrap=\"nowrap\">&nbsp;Microchip: "
                + RegistryJson.string(horse, "microchip") + "</td></tr>\n"
                + "</table>\n</body></html>\n";
        RegistryHttp.html(ex, 200, page);
    }
}
