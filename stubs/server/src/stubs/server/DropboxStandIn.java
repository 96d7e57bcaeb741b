package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import static stubs.server.Json.obj;

/**
 * Stand-in for Dropbox's API and content servers, under /dropbox/ (the app's DropboxHosts sends the
 * Dropbox SDK's requests there when -Dequitrace.dropbox.url is set). Serves one account whose files
 * are the files under a folder: {@code <stubs.store>/dropbox}, filled on start from
 * {@code <stubs.data>/dropbox} with the files it does not have yet (a test may add its own files there).
 *
 * <p>Endpoints, as the SDK calls them: POST 2/users/get_current_account, 2/files/list_folder and
 * 2/files/list_folder/continue (JSON bodies), and 2/files/download and 2/files/get_thumbnail (argument in
 * the Dropbox-API-Arg header, metadata in the Dropbox-API-Result reply header, the bytes as the body).
 * Any bearer token is accepted; a request without one is refused with 401 invalid_access_token. Paths are
 * matched without regard to case, as Dropbox does.
 */
final class DropboxStandIn {
    private static final String ACCOUNT_ID = "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc";

    private final Path root;

    private DropboxStandIn(Path root) {
        this.root = root;
    }

    static void register(HttpServer http, Path storeDir, Path dataDir) throws IOException {
        Path root = storeDir.resolve("dropbox");
        Files.createDirectories(root);
        Path seed = dataDir.resolve("dropbox");
        if (Files.isDirectory(seed)) {
            try (Stream<Path> files = Files.walk(seed)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = root.resolve(seed.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else if (!Files.exists(target)) {
                        Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
        }
        DropboxStandIn d = new DropboxStandIn(root);
        http.createContext("/dropbox/", d::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String endpoint = path.substring("/dropbox/".length());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                error(ex, 401, "invalid_access_token/", obj(".tag", "invalid_access_token"));
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            switch (endpoint) {
                case "2/users/get_current_account":
                    json(ex, 200, account());
                    return;
                case "2/files/list_folder":
                case "2/files/list_folder/continue":
                    listFolder(ex, endpoint.endsWith("continue") ? cursorPath(text) : argPath(text));
                    return;
                case "2/files/download":
                case "2/files/get_thumbnail":
                case "2/files/get_thumbnail_v2":
                    download(ex, argPath(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"))));
                    return;
                default:
                    json(ex, 404, obj("error_summary", "not_found/", "error", obj(".tag", "other")));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, obj("error_summary", "internal_error/", "error", obj(".tag", "other")));
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> account() {
        return obj("account_id", ACCOUNT_ID,
                "name", obj("given_name", "Farm", "surname", "Office", "familiar_name", "Farm",
                        "display_name", "Farm Office", "abbreviated_name", "FO"),
                "email", "office@farm.example", "email_verified", true, "disabled", false, "locale", "en",
                "referral_link", "https://db.example/referrals/stand-in", "is_paired", false,
                "account_type", obj(".tag", "basic"),
                "root_info", obj(".tag", "user", "root_namespace_id", "3235641", "home_namespace_id", "3235641"),
                "country", "US");
    }

    /** The "path" of a JSON argument; "" is the root. */
    private static String argPath(String json) {
        Object p = Json.parseObject(json).get("path");
        String path = p == null ? "" : p.toString();
        // get_thumbnail_v2 names the file as {"resource": {".tag": "path", "path": ...}}
        if (p == null && Json.parseObject(json).get("resource") instanceof Map) {
            path = String.valueOf(Store.asMap(Json.parseObject(json).get("resource")).get("path"));
        }
        return path;
    }

    /** A cursor is the listed folder's path: the whole listing goes in one page. */
    private static String cursorPath(String json) {
        return String.valueOf(Json.parseObject(json).get("cursor")).substring("cursor:".length());
    }

    /** The file or folder a Dropbox path names, found without regard to case; null when there is none. */
    private Path resolve(String dropboxPath) throws IOException {
        Path p = root;
        for (String part : dropboxPath.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals("..") || part.equals(".")) {
                return null;
            }
            Path found = null;
            if (Files.isDirectory(p)) {
                try (DirectoryStream<Path> children = Files.newDirectoryStream(p)) {
                    for (Path c : children) {
                        if (c.getFileName().toString().equalsIgnoreCase(part)) {
                            found = c;
                        }
                    }
                }
            }
            if (found == null) {
                return null;
            }
            p = found;
        }
        return p;
    }

    private void listFolder(HttpExchange ex, String path) throws IOException {
        Path dir = resolve(path);
        if (dir == null || !Files.isDirectory(dir)) {
            error(ex, 409, "path/not_found/", obj(".tag", "path", "path", obj(".tag", "not_found")));
            return;
        }
        List<Object> entries = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path c : children) {
                entries.add(metadata(c, true));
            }
        }
        json(ex, 200, obj("entries", entries, "cursor", "cursor:" + path, "has_more", false));
    }

    private void download(HttpExchange ex, String path) throws IOException {
        Path file = resolve(path);
        if (file == null || !Files.isRegularFile(file)) {
            error(ex, 409, "path/not_found/", obj(".tag", "path", "path", obj(".tag", "not_found")));
            return;
        }
        byte[] content = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Dropbox-API-Result", ascii(Json.write(metadata(file, false))));
        ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(content);
            }
        }
    }

    /**
     * FileMetadata or FolderMetadata; tagged where the reply holds several kinds, with ".tag" as the
     * first field, where the SDK looks for it.
     */
    private Map<String, Object> metadata(Path p, boolean tagged) throws IOException {
        String display = "/" + root.relativize(p).toString().replace('\\', '/');
        Map<String, Object> m = tagged ? obj(".tag", Files.isDirectory(p) ? "folder" : "file") : obj();
        m.put("name", p.getFileName().toString());
        m.put("path_lower", display.toLowerCase(Locale.ROOT));
        m.put("path_display", display);
        m.put("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()));
        if (Files.isDirectory(p)) {
            return m;
        }
        String modified = iso(Files.getLastModifiedTime(p).toMillis());
        m.put("client_modified", modified);
        m.put("server_modified", modified);
        m.put("rev", String.format("%012x", Files.getLastModifiedTime(p).toMillis() / 1000));
        m.put("size", Files.size(p));
        m.put("is_downloadable", true);
        return m;
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** HTTP headers carry ASCII: other characters as JSON escapes, as Dropbox sends them. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder();
        for (char c : json.toCharArray()) {
            b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static void error(HttpExchange ex, int status, String summary, Object error) throws IOException {
        json(ex, status, obj("error_summary", summary, "error", error));
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        byte[] out = Json.write(value).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
