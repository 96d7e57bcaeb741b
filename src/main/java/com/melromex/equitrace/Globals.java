package com.melromex.equitrace;

public class Globals {
    public static final String FILE_PROVIDER = "com.equineadvances.equitrace.provider";
    /**
     * Both base URLs end with a slash, so appended paths need none.
     */
    public static final String COMMON_URL = "https://api.horsetrack.example/equitracePro/";
    public static final String SERVER_URL = "https://api.horsetrack.example/android3/";
}
