package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

/**
 * The horse registries the app looks horses up in, each under its own path prefix and each
 * answering from its data file in dataDir (hisa.json, jockeyclub.json, usta.json,
 * travsport.json, australianstud.json). StubServer.start calls register once, after creating the
 * server and before starting it. Point the app at them with system properties, e.g. for a
 * stand-in on port 8089:
 * <pre>
 *   -Dequitrace.hisa.url=http://localhost:8089/hisa
 *   -Dequitrace.jockeyclub.url=http://localhost:8089/jockeyclub/
 *   -Dequitrace.usta.url=http://localhost:8089/usta/
 *   -Dequitrace.travsport.url=http://localhost:8089/travsport/
 *   -Dequitrace.australianstud.url=http://localhost:8089/australianstud/
 * </pre>
 * (The HISA calls append "/api/...", so its value goes without the final slash; a doubled slash
 * is accepted all the same.) What the app posts is kept in memory for the server's lifetime.
 */
public final class Registries {
    private Registries() {
    }

    public static void register(HttpServer server, Path dataDir) {
        new HisaRegistry(dataDir.resolve("hisa.json")).register(server, "/hisa/");
        new JockeyClubRegistry(dataDir.resolve("jockeyclub.json")).register(server, "/jockeyclub/");
        new UstaRegistry(dataDir.resolve("usta.json")).register(server, "/usta/");
        new TravsportRegistry(dataDir.resolve("travsport.json")).register(server, "/travsport/");
        new AustralianStudRegistry(dataDir.resolve("australianstud.json")).register(server, "/australianstud/");
    }
}
