package com.melromex.equitrace;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test set-up for the horse jobs: a farm newly signed up on the backend stand-in (its owner signed in on this
 * install, terms accepted, first run done, no biometric lock) and fresh database singletons for this test's
 * application. The sign-up itself is SignUpTest's; here it is only the starting point.
 */
final class SignedInFarm {
    static final String USER = "Rider";
    static final String PASSWORD = "Secret123";

    final String farm;
    final Application app;

    private SignedInFarm(String farm, Application app) {
        this.farm = farm;
        this.app = app;
    }

    static SignedInFarm start(String prefix) throws Exception {
        StandIns.start();
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        String farm = prefix + Long.toString(System.nanoTime(), 36);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        UserDetails user = UserDetails.getInstance();
        user.reset(app, prefs);
        user.setName(USER);
        user.setFarmCode(farm);
        user.updatePassword(PASSWORD);
        String reply = post("farm.php", "nonce=12345678&name=" + USER + "&farm=" + farm + "&password="
                + user.getPasswordHash() + "&device=test&create=true&task=auth");
        if (!reply.contains("CreatedAsOwner")) {
            throw new IllegalStateException("sign-up refused: " + reply);
        }
        user.setAuthorized(true);
        user.setOwner(true);
        user.setCloud();
        user.setUserType(1);
        user.setValidSettings(true);
        user.setProtectData(false);
        user.setSoundOn(false);
        user.saveData(prefs);
        prefs.edit().putBoolean("TermsAccepted", true).commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_RUN_DONE, true).commit();
        return new SignedInFarm(farm, app);
    }

    /**
     * The databases as the app prepares them for this farm when its first screen opens (EquiTrace), for tests that
     * store a farm's horses before opening a screen.
     */
    void databasesReady() {
        EquiTrace.getInstance().reinitializeDBs();
        UserDetails user = UserDetails.getInstance();
        HorseDB.getInstance().initializeForFarm(farm, user, null, false);
        ScanDB.getInstance().initializeForFarm(user, null, false);
        HorseDrugDB.getInstance().initializeForFarm(farm);
        NotesDB.getInstance().initializeForFarm(user, null, null);
    }

    /** A signed form post to the backend stand-in, as the app's farm tasks send it. */
    static String post(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Globals.SERVER_URL + endpoint + "?signature="
                + SyncDB.getSignature(body)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStreamWriter w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
            w.write(body);
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The rows the stand-in keeps for this farm in one table (its store.json), keyed as it keys them. */
    JSONObject serverTable(String table) {
        try {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.store", "target/stubs-data"),
                    "store.json")), StandardCharsets.UTF_8);
            JSONObject farmTables = new JSONObject(json).getJSONObject("tables").optJSONObject(farm.toLowerCase(Locale.ROOT));
            JSONObject rows = farmTables == null ? null : farmTables.optJSONObject(table);
            return rows == null ? new JSONObject() : rows;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's record of a user of this farm (status, type, horseList). */
    JSONObject serverUser(String name) {
        try {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.store", "target/stubs-data"),
                    "store.json")), StandardCharsets.UTF_8);
            JSONObject users = new JSONObject(json).getJSONObject("users");
            for (java.util.Iterator<String> ids = users.keys(); ids.hasNext(); ) {
                JSONObject user = users.getJSONObject(ids.next());
                if (name.equals(user.optString("name")) && farm.equalsIgnoreCase(user.optString("farm"))) {
                    return user;
                }
            }
            throw new IllegalStateException("no user " + name);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Idles the main looper until done holds (background requests to the stand-in), at most 30 s: the app's
     * AsyncTasks share one serial executor, so a request can wait behind others still running.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The app's singletons outlive a test's application; each test starts them afresh. */
    private static void resetSingletons() throws Exception {
        Class<?>[] classes = {UserDetails.class, HorseDB.class, ScanDB.class, NotesDB.class, DocumentDB.class,
                com.melromex.equitrace.repro.db.ReproDB.class, com.melromex.equitrace.repro.terms.TermsDB.class,
                DrugsDB.class, HorseDrugDB.class, WeightDB.class, HfmDB.class,
                com.melromex.equitrace.recency.RecencyDB.class, com.melromex.equitrace.trainer_owners.TrainerOwnersDB.class,
                com.melromex.equitrace.logger.EquitraceLogger.class,
                com.melromex.equitrace.hisa.procedures.db.ProcedureDB.class, ScannerManager.class,
                com.melromex.scannersdk.ScanService.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // FileProvider keeps each authority's paths, made from the first test's files and cache folders.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
