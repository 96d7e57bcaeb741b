/*
 * Serves two pages under the prefix it is registered at. The first is a POST logon that checks
 * UserName and UserPassword against the accounts in the data file; on a match it stores a random
 * CFID/CFTOKEN pair and sets both as cookies. The second is registry.cfm, which accepts that pair
 * from the query or from the cookies, looks up chip_number (whitespace removed, case ignored)
 * among the horses, and prints one label/value row per field. Sessions are kept only in memory and
 * are never removed, so they last until the process stops.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Jockey Club registry as JockeyClubAPI uses it: a ColdFusion logon form that sets
 * the CFID and CFTOKEN session cookies, then registry.cfm?page=m_srch2&chip_number=... answering
 * one horse's record as the HTML table JockeyClubAPI scrapes.
 */
final class JockeyClubRegistry {
    private static final String CELL_LABEL = "<td class=\"green\" align=\"right\" width=\"195\">";
    private static final String CELL_VALUE = "<td align=\"left\" width=\"195\">";

    private final List<Map<String, Object>> accounts;
    private final List<Map<String, Object>> horses;
    /** CFID to CFTOKEN of every session a logon opened. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    JockeyClubRegistry(Path dataFile) {
        Map<String, Object> data = RegistryJson.parseObject(RegistryHttp.readData(dataFile));
        accounts = RegistryJson.objects(data, "accounts");
        horses = RegistryJson.objects(data, "horses");
    }

    void register(HttpServer server, String prefix) {
        server.createContext(prefix, RegistryHttp.handler("jockeyclub", this::route));
    }

    private void route(HttpExchange ex, List<String> path) throws IOException {
        String page = path.size() == 1 ? path.get(0).toLowerCase(java.util.Locale.ROOT) : "";
        switch (page) {
            case "dotcommoncustomerlogonaction.cfm":
                logon(ex);
                break;
            case "registry.cfm":
                registry(ex);
                break;
            default:
                RegistryHttp.html(ex, 404, page("Not found", "<p>No such page.</p>"));
        }
    }

    /** Checks UserName and UserPassword; a good pair opens a session and sets its cookies. */
    private void logon(HttpExchange ex) throws IOException {
        if (!RegistryHttp.method(ex, "POST")) {
            return;
        }
        Map<String, String> form = RegistryHttp.form(RegistryHttp.body(ex));
        String user = form.getOrDefault("UserName", "");
        String password = form.getOrDefault("UserPassword", "");
        if (!accountMatches(user, password)) {
            RegistryHttp.html(ex, 200, page("Customer Logon",
                    "<p class=\"error\">The user name or password is not correct.</p>" + logonForm()));
            return;
        }
        String cfid = String.valueOf(1000000 + random.nextInt(9000000));
        String cftoken = String.valueOf(10000000 + random.nextInt(90000000));
        sessions.put(cfid, cftoken);
        RegistryHttp.addHeaderExactName(ex, "Set-Cookie", "CFID=" + cfid + "; Path=/");
        RegistryHttp.addHeaderExactName(ex, "Set-Cookie", "CFTOKEN=" + cftoken + "; Path=/");
        RegistryHttp.html(ex, 200, page("Registry",
                "<p>Welcome, " + RegistryHttp.escape(user) + ".</p>"));
    }

    private boolean accountMatches(String user, String password) {
        for (Map<String, Object> account : accounts) {
            if (RegistryJson.string(account, "userName").equalsIgnoreCase(user)
                    && RegistryJson.string(account, "password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    /** The member search; it needs a session from the query (CFID, CFTOKEN) or the cookies. */
    private void registry(HttpExchange ex) throws IOException {
        if (!RegistryHttp.method(ex, "GET", "POST")) {
            return;
        }
        RegistryHttp.body(ex); // the app posts its logon fields again; they are not needed here
        Map<String, String> query = RegistryHttp.query(ex);
        if (!sessionValid(query.get("CFID"), query.get("CFTOKEN"))
                && !sessionValid(cookie(ex, "CFID"), cookie(ex, "CFTOKEN"))) {
            RegistryHttp.html(ex, 200, page("Customer Logon",
                    "<p>Your session has ended. Please log on.</p>" + logonForm()));
            return;
        }
        if (!"m_srch2".equals(query.get("page"))) {
            RegistryHttp.html(ex, 200, page("Registry", "<p>Choose a search.</p>"));
            return;
        }
        String chip = query.getOrDefault("chip_number", "").replaceAll("\\s", "");
        Map<String, Object> horse = null;
        for (Map<String, Object> h : horses) {
            if (!chip.isEmpty() && RegistryJson.string(h, "chipNumber").equalsIgnoreCase(chip)) {
                horse = h;
                break;
            }
        }
        if (horse == null) {
            RegistryHttp.html(ex, 200, page("Microchip Search",
                    "<p>No horse is registered with microchip number " + RegistryHttp.escape(chip) + ".</p>"));
            return;
        }
        StringBuilder table = new StringBuilder("<table border=\"0\" width=\"390\">\n");
        // The name cell starts with &nbsp; as the registry prints it; the other cells are plain.
        row(table, "Horse Name", "&nbsp;" + RegistryJson.string(horse, "name"));
        row(table, "Microchip Number", RegistryJson.string(horse, "chipNumber"));
        row(table, "Year of Birth", RegistryJson.string(horse, "yearOfBirth"));
        row(table, "Foaling Date", RegistryJson.string(horse, "dateOfBirth"));
        row(table, "Sex", RegistryJson.string(horse, "sex"));
        row(table, "Color", RegistryJson.string(horse, "color"));
        row(table, "Sire Name", RegistryJson.string(horse, "sireName"));
        row(table, "Dam Name", RegistryJson.string(horse, "damName"));
        table.append("</table>\n");
        RegistryHttp.html(ex, 200, page("Microchip Search", table.toString()));
    }

    private static void row(StringBuilder table, String label, String value) {
        table.append("<tr>\n").append(CELL_LABEL).append(label).append("</td>\n")
                .append(CELL_VALUE).append(value).append("</td>\n</tr>\n");
    }

    private boolean sessionValid(String cfid, String cftoken) {
        return cfid != null && cftoken != null && cftoken.equals(sessions.get(cfid));
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static String logonForm() {
        return "<form method=\"post\" action=\"dotCommonCustomerLogonAction.cfm?x=1\">"
                + "<input name=\"UserName\"/><input type=\"password\" name=\"UserPassword\"/>"
                + "<input type=\"submit\" name=\"sub\" value=\"Log on\"/></form>";
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n"
                + body + "\n</body></html>\n";
    }
}
