package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.server.Json.obj;

/**
 * Stand-in for the app's own backend, JDK only. Serves every endpoint under /android3/ (and the
 * same under /equitracePro/, where scan.php lives), on the loopback interface, and Dropbox's
 * servers under /dropbox/ (DropboxStandIn).
 *
 * <p>Run: {@code bash stubs/server/run.sh [port]} (default port 8089); point the app at it with
 * {@code -Dequitrace.server=http://localhost:PORT/}. In a test: {@code StubServer.start(port)} and
 * {@code stop()}.
 *
 * <p>System properties: stubs.store (where store.json, outbox.log and uploaded logs go; default
 * target/stubs-data), stubs.data (registry data for Registries; default stubs/server/data),
 * stubs.trialDays (free trial length, default 30), stubs.hmacKey (signing key, default the app's),
 * stubs.quiet (true: no request log on stdout).
 */
public final class StubServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Accounts accounts;
    private final Sync sync;
    private final Records records;
    private static final boolean QUIET = Boolean.getBoolean("stubs.quiet");

    private StubServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
        this.accounts = new Accounts(store);
        this.sync = new Sync(store, accounts);
        this.records = new Records(store, sync);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Starts the server on the loopback interface; port 0 picks a free port (see {@link #port()}). */
    public static StubServer start(int port) throws IOException {
        Path storeDir = Paths.get(System.getProperty("stubs.store", "target/stubs-data"));
        Path dataDir = Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer s = new StubServer(http, new Store(storeDir));
        for (String prefix : new String[]{"/android3/", "/equitracePro/", "/pro/"}) {
            http.createContext(prefix, s::handle);
        }
        http.createContext("/stubs/outbox", s::outbox);
        http.createContext("/stubs/hfm", s::hfmConnect);
        DropboxStandIn.register(http, storeDir, dataDir);
        Registries.register(http, dataDir);
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    /** Base URL to give the app as -Dequitrace.server. */
    public String baseUrl() { return "http://localhost:" + port() + "/"; }

    public Path storeDir() { return store.dir(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (store) {
            store.save();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex);
            String path = r.path;
            String endpoint = path.substring(path.indexOf('/', 1) + 1);
            synchronized (store) {
                dispatch(r, endpoint);
                if (!r.method.equalsIgnoreCase("GET") || endpoint.startsWith("emailAPI")) store.save();
            }
            if (!r.replied()) r.json(404, obj("status", "fail", "error", "no such endpoint " + path));
            log(r, ex.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
            if (r != null && !r.replied()) r.json(500, obj("status", "fail", "error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void dispatch(Req r, String endpoint) throws IOException {
        switch (endpoint) {
            case "farm.php": accounts.farm(r); break;
            case "division.php": accounts.division(r); break;
            case "emailAPI.php": accounts.email(r); break;
            case "user":
            case "user/": accounts.userInfo(r); break;
            case "twilio/checkViaSMS.php":
            case "twilio/forgotPassword.php":
            case "twilio/sendInvite.php": accounts.twilio(r, endpoint.substring("twilio/".length())); break;
            case "horse.php": sync.horse(r); break;
            case "scan.php": sync.scan(r); break;
            case "weight.php": sync.weight(r); break;
            case "hfm.php": sync.hfm(r); break;
            case "repro.php": sync.repro(r); break;
            case "procedures.php": sync.procedures(r); break;
            case "recency.php": sync.recency(r); break;
            case "log.php": sync.log(r); break;
            case "drug.php": records.drug(r); break;
            case "notes.php": records.notes(r); break;
            case "document.php": records.document(r); break;
            case "hisa.php": records.hisa(r); break;
            default:
        }
    }

    /** GET /stubs/outbox: the messages "sent" so far (SMS codes, emails, invites, push notes). */
    private void outbox(HttpExchange ex) throws IOException {
        try {
            Path f = store.dir().resolve("outbox.log");
            byte[] b = Files.exists(f) ? Files.readAllBytes(f) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    /**
     * /stubs/hfm?farm=F&enabled=1[&pregnancyDaysEnabled=1&pregnancyStatusEnabled=1&invoiceRef=1]:
     * what HFM does once it has handled a farm's connection request (the web form of
     * HFMConnectionRequestWebFormActivity): the farm's HFM settings, which hfm.php then sends.
     */
    private void hfmConnect(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex);
            synchronized (store) {
                Map<String, Object> farm = store.farm(r.p("farm"));
                if (farm == null) {
                    r.json(404, obj("status", "fail", "error", "no such farm"));
                    return;
                }
                Map<String, Object> hfm = obj();
                for (String k : new String[]{"enabled", "pregnancyDaysEnabled", "pregnancyStatusEnabled", "invoiceRef"}) {
                    hfm.put(k, Store.num(r.p(k, "0")));
                }
                farm.put("hfm", hfm);
                store.save();
                r.json(200, obj("status", "ok", "hfm", hfm));
            }
        } finally {
            ex.close();
        }
    }

    private static void log(Req r, int status) {
        if (QUIET) return;
        String task = r.p("task");
        System.out.printf("%s %s%s -> %d%n", r.method, r.path, task == null ? "" : " task=" + task, status);
        System.out.flush();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Backend stand-in on " + s.baseUrl() + " (store " + s.storeDir().toAbsolutePath()
                + "); start the app with -Dequitrace.server=" + s.baseUrl());
    }
}
