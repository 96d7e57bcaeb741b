package com.melromex.equitrace;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the horse-record jobs (documents, temperatures and weights, trainers and
 * owners, registry look-ups): a farm signed up on the backend stand-in with its owner signed in on
 * this device, the app started from MainActivity so every database is set up for that farm, and
 * horses added through HorseDB as the app's own add path does.
 */
public final class HorseOwnerOnDevice {

    public final String farm;
    public final String name = "Dana Reyes";
    public final String passwordHash;

    private HorseOwnerOnDevice(String farm, String passwordHash) {
        this.farm = farm;
        this.passwordHash = passwordHash;
    }

    /**
     * Signs a new farm up on the stand-in (farm.php task=auth, create=1), leaves its owner signed
     * in as the sign-in screens do and starts MainActivity, as the launcher does.
     */
    public static HorseOwnerOnDevice signedIn(String tag) throws Exception {
        resetSingletons();
        StandIns.start();
        HorseOwnerOnDevice owner = new HorseOwnerOnDevice(tag + UUID.randomUUID().toString().substring(0, 8),
                UserDetails.hashMac("Paddock9", "Dana Reyes"));
        String reply = post("farm.php", "nonce=" + (10000000 + (int) (Math.random() * 1000000)) + "&name=" + owner.name
                + "&farm=" + owner.farm + "&password=" + owner.passwordHash + "&device=jb2&create=1&task=auth&farmType=1");
        if (!reply.contains("CreatedAsOwner")) {
            throw new AssertionError("farm not created: " + reply);
        }
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().putBoolean("TermsAccepted", true).putString("name", owner.name)
                .putString("farmCode", owner.farm).putString("passwordHash", owner.passwordHash)
                .putBoolean("validSettings", true).putBoolean("protect", false).putBoolean("owner", true)
                .putInt("userType", 1).putInt("mode", UserDetails.PREMIUM).putBoolean("authorized", true)
                .putBoolean("soundOn", false).commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_RUN_DONE, true).commit();
        UserDetails.getInstance().loadData(app);
        // The first screen created sets up every database for the signed-in farm (EquiTrace).
        Robolectric.buildActivity(Activity.class).create().start();
        ShadowLooper.idleMainLooper();
        return owner;
    }

    /**
     * Opens the main screen as the launcher does and waits for its sign-in check with the stand-in
     * (the please-wait dialog) to end.
     */
    public MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
        ShadowDialog.reset();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // The screens the main screen opened on its own (settings it asks for once).
        }
        return main;
    }

    /** Adds a horse on the property of this farm, as saving the edit form does. */
    public Horse addHorse(String microchip, String horseName, String dam, int year) {
        Horse h = new Horse(microchip, "", "", horseName, "", year, 4, 1, "Bay", "F", "Sire Of " + horseName, dam,
                "Thoroughbred", 0, System.currentTimeMillis() / 1000, false, farm, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(h);
        return HorseDB.getInstance().getHorse(microchip);
    }

    /** The horse's screen, as the horse lists open it (extra "microchip"). */
    public static ActivityController<HorseDetailsActivity> horseScreen(String microchip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HorseDetailsActivity.class);
        intent.putExtra("microchip", microchip);
        ActivityController<HorseDetailsActivity> controller = Robolectric.buildActivity(HorseDetailsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Builds, to resumed, the activity that from started last. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Runs the main looper until done holds (background requests to the stand-ins), at most 10 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** A signed form POST to the backend stand-in, as the app sends them; returns the reply. */
    public static String post(String endpoint, String body) throws Exception {
        URL url = new URL(Globals.SERVER_URL + endpoint + "?signature=" + SyncDB.getSignature(body));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The app's singletons outlive a test's application; each test starts them afresh. */
    private static void resetSingletons() throws Exception {
        Class<?>[] classes = {UserDetails.class, HorseDB.class, ScanDB.class, NotesDB.class, DocumentDB.class,
                com.melromex.equitrace.repro.db.ReproDB.class, com.melromex.equitrace.repro.terms.TermsDB.class,
                DrugsDB.class, HorseDrugDB.class, WeightDB.class, HfmDB.class,
                com.melromex.equitrace.recency.RecencyDB.class, com.melromex.equitrace.trainer_owners.TrainerOwnersDB.class,
                com.melromex.equitrace.logger.EquitraceLogger.class,
                com.melromex.equitrace.hisa.procedures.db.ProcedureDB.class, ScannerManager.class,
                com.melromex.scannersdk.ScanService.class, MainActivity.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field token = com.melromex.equitrace.OAuth2.OAuth2Client.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, null);
        // FileProvider keeps the directories of the first application it served.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
