package com.melromex.equitrace;

public class Globals {
    public static final String FILE_PROVIDER = "com.equineadvances.equitrace.provider";
    /**
     * Base of every backend URL. The system property "equitrace.server" replaces the default host,
     * for example -Dequitrace.server=http://localhost:8089/ to use the stand-in server. A missing
     * trailing slash is added.
     */
    public static final String BASE_URL = baseUrl();
    /**
     * Both base URLs end with a slash, so appended paths need none.
     */
    public static final String COMMON_URL = BASE_URL + "equitracePro/";
    public static final String SERVER_URL = BASE_URL + "android3/";

    private static String baseUrl() {
        String base = System.getProperty("equitrace.server", "https://api.horsetrack.example/");
        return base.endsWith("/") ? base : base + "/";
    }
}
