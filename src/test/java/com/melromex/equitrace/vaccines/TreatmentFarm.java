package com.melromex.equitrace.vaccines;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melromex.equitrace.Globals;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.StandIns;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test set-up for the treatment jobs (vaccines, HISA procedures, notifications): a farm newly signed up
 * on the backend stand-in, its owner signed in on this install as the sign-in screens leave the
 * preferences (no biometric lock, terms accepted), and the app's database singletons cleared so the
 * first screen a test starts sets them up afresh for this test's application.
 */
public final class TreatmentFarm {
    public static final String OWNER = "Dana Reyes";
    private static final String PASSWORD_HASH = "5f4dcc3b5aa765d61d8327deb882cf99";

    public final String farm;
    public final Application app;

    private TreatmentFarm(String farm, Application app) {
        this.farm = farm;
        this.app = app;
    }

    /** hisaId: the owner's HISA person id, "" for none (HISA reporting off). */
    public static TreatmentFarm create(String prefix, String hisaId) {
        StandIns.start();
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        String farm = prefix + Long.toString(System.nanoTime(), 36);
        String body = "nonce=12345678&name=" + OWNER + "&farm=" + farm + "&password=" + PASSWORD_HASH
                + "&device=jc2&create=1&task=auth&farmType=1&hisa=" + hisaId;
        String reply = post("farm.php", body);
        if (!reply.contains("CreatedAsOwner")) {
            throw new IllegalStateException("sign-up refused: " + reply);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("name", OWNER).putString("farmCode", farm).putString("passwordHash", PASSWORD_HASH)
                .putString("hisaId", hisaId).putBoolean("hisaEnabled", !hisaId.isEmpty())
                .putBoolean("protect", false).putBoolean("authorized", true).putBoolean("owner", true)
                .putBoolean("validSettings", true).putString("defaultRule", "HISA").putBoolean("TermsAccepted", true)
                // signed in during the farm's free trial, as EditUserDetailsActivity leaves it
                .putInt("mode", UserDetails.CLOUD).putInt("userType", 1)
                .commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_RUN_DONE, true).commit();
        UserDetails.getInstance().loadData(app);
        return new TreatmentFarm(farm, app);
    }

    /**
     * The app as it is after an earlier screen: its lifecycle callback has set every database up
     * for the signed-in farm (EquiTrace.onActivityCreated on the first activity).
     */
    public TreatmentFarm opened() {
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).create().start();
        return this;
    }

    /** A horse on the property, added to HorseDB (a screen of the app must have set the databases up). */
    public Horse addHorse(String microchip, String name, String sex, int year, String hisaId) {
        Horse h = new Horse(microchip, "", "", name, "", year, 4, 1, "Bay", sex, "Sire of " + name,
                "Dam of " + name, "Thoroughbred", 0, System.currentTimeMillis() / 1000, false, farm, hisaId, "",
                Horse.REPORT_TO_HISA, 0);
        HorseDB.getInstance().addHorseToLocalDB(h);
        HorseDB.getInstance().generateSortedListByName();
        return HorseDB.getInstance().getHorse(microchip);
    }

    /** Idles the main looper until done holds (work on background threads), at most 10 s. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** A signed form POST to the backend stand-in, as the app sends them; the reply text. */
    public static String post(String endpoint, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Globals.SERVER_URL + endpoint + "?signature="
                    + SyncDB.getSignature(body)).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rows the backend stand-in keeps for this farm in one table (its store.json), keyed as the
     * stand-in keys them; empty when there are none.
     */
    public org.json.JSONObject serverRows(String table) {
        try {
            java.nio.file.Path file = java.nio.file.Paths.get(System.getProperty("stubs.store", "target/stubs-data"),
                    "store.json");
            org.json.JSONObject tables = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file),
                    StandardCharsets.UTF_8)).getJSONObject("tables");
            org.json.JSONObject farmTables = tables.optJSONObject(farm.toLowerCase());
            org.json.JSONObject rows = farmTables == null ? null : farmTables.optJSONObject(table);
            return rows == null ? new org.json.JSONObject() : rows;
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's singletons outlive a test's application: clear them so each test starts afresh. */
    private static void resetSingletons() {
        Class<?>[] classes = {UserDetails.class, HorseDB.class, com.melromex.equitrace.ScanDB.class,
                com.melromex.equitrace.NotesDB.class, com.melromex.equitrace.DocumentDB.class,
                com.melromex.equitrace.repro.db.ReproDB.class, com.melromex.equitrace.repro.terms.TermsDB.class,
                com.melromex.equitrace.DrugsDB.class, com.melromex.equitrace.HorseDrugDB.class,
                com.melromex.equitrace.WeightDB.class, com.melromex.equitrace.HfmDB.class,
                com.melromex.equitrace.recency.RecencyDB.class,
                com.melromex.equitrace.trainer_owners.TrainerOwnersDB.class,
                com.melromex.equitrace.logger.EquitraceLogger.class,
                com.melromex.equitrace.hisa.procedures.db.ProcedureDB.class,
                com.melromex.equitrace.user_info.database.UserInfoDB.class};
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
