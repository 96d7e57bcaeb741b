package com.melromex.equitrace;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test support for the farm, user and data jobs: makes farms and users on the backend stand-in the way the
 * app's sign-up does (farm.php, signed like SyncDB), puts a signed-in user into the app's preferences as the
 * sign-in screens leave them, and waits for background work while the main looper runs.
 */
public final class FarmFixture {

    private FarmFixture() {
    }

    /** A user of a farm on the stand-in. */
    public static final class Account {
        public final String farm;
        public final String name;
        public final String passwordHash;

        Account(String farm, String name, String passwordHash) {
            this.farm = farm;
            this.name = name;
            this.passwordHash = passwordHash;
        }
    }

    /** A farm code no earlier run of the suite has used (the stand-in's store outlives a run). */
    public static String uniqueFarm(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs a new farm up with its owner (farm.php task=auth, create=1), as the new-user screens do. */
    public static Account createFarm(String farm, String owner, String password) throws Exception {
        Account a = new Account(farm, owner, UserDetails.hashMac(password, owner));
        JSONObject reply = farmPost("task=auth&create=1&farmType=1&country=US&firstname=" + owner + "&lastname=Keeper", a);
        if (!"CreatedAsOwner".equals(reply.optString("auth"))) {
            throw new AssertionError("farm not created: " + reply);
        }
        return a;
    }

    /** Asks to join a farm (task=requestAddUser, create=1): the user waits for the owner's approval. */
    public static Account requestJoin(String farm, String name, String password) throws Exception {
        Account a = new Account(farm, name, UserDetails.hashMac(password, name));
        JSONObject reply = farmPost("task=requestAddUser&create=1", a);
        if (!"AwaitingOwner".equals(reply.optString("auth"))) {
            throw new AssertionError("join not requested: " + reply);
        }
        return a;
    }

    /** Posts a signed farm.php request for the account, with the extra fields given. */
    public static JSONObject farmPost(String fields, Account a) throws Exception {
        String body = "nonce=" + (10000000 + (int) (Math.random() * 1000000)) + "&name=" + a.name + "&farm=" + a.farm
                + "&password=" + a.passwordHash + "&" + fields;
        return new JSONObject(post("farm.php", body));
    }

    /** A signed form POST to the backend stand-in, as the app sends them; returns the reply text. */
    public static String post(String endpoint, String body) throws Exception {
        URL url = new URL(Globals.SERVER_URL + endpoint + (endpoint.contains("?") ? "&" : "?") + "signature="
                + SyncDB.getSignature(body));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return read(in);
        }
    }

    /** A GET of a path of the stand-in server (for example "stubs/outbox"). */
    public static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Globals.BASE_URL + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : read(in);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toString("UTF-8");
    }

    /**
     * Leaves the app as a completed sign-in does: terms accepted, first run done, the user, farm and password
     * hash saved, authorised, its trial
     * farm answered as premium, no biometric lock. UserDetails is reloaded from these preferences.
     */
    public static void signIn(Account a, boolean owner, int userType) {
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear()
                .putBoolean("TermsAccepted", true)
                .putString("name", a.name)
                .putString("farmCode", a.farm)
                .putString("passwordHash", a.passwordHash)
                .putBoolean("validSettings", true)
                .putBoolean("authorized", true)
                .putBoolean("authenticated", true)
                .putBoolean("owner", owner)
                .putInt("userType", userType)
                .putInt("farmType", 1)
                // A farm in its trial answers premium=1 at sign-in, which MainActivity keeps as PREMIUM.
                .putInt("mode", UserDetails.PREMIUM)
                .putBoolean("subscriptionVerified", true)
                .putBoolean("protect", false)
                .putBoolean("touchId", false)
                .commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_RUN_DONE, true).putBoolean(MainActivity.DEMO_MODE, false).commit();
        UserDetails.getInstance().loadData(app);
    }

    /**
     * Forgets the app's singletons (databases, user, logger, Dropbox client...), which outlive a test in the
     * same sandbox while each test gets a new application and files directory: the next getInstance builds
     * them again, as a fresh start of the app does.
     */
    public static void resetSingletons() {
        Class<?>[] classes = {UserDetails.class, HorseDB.class, ScanDB.class, NotesDB.class, DocumentDB.class,
                com.melromex.equitrace.repro.db.ReproDB.class, com.melromex.equitrace.repro.terms.TermsDB.class,
                DrugsDB.class, HorseDrugDB.class, WeightDB.class, HfmDB.class,
                com.melromex.equitrace.recency.RecencyDB.class, com.melromex.equitrace.trainer_owners.TrainerOwnersDB.class,
                com.melromex.equitrace.logger.EquitraceLogger.class,
                com.melromex.equitrace.hisa.procedures.db.ProcedureDB.class, ScannerManager.class,
                com.melromex.scannersdk.ScanService.class, BillingManager.class, MainActivity.class,
                com.melromex.equitrace.user_info.database.UserInfoDB.class,
                com.melromex.equitrace.shared_prefs.SharedPreferencesManager.class};
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            Field client = DropboxClientFactory.class.getDeclaredField("sDbxClient");
            client.setAccessible(true);
            client.set(null, null);
            // FileProvider keeps the directories of the first application it served.
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The main screen's pull-to-refresh gesture, once the sign-in check has answered (it gives the horse
     * allowance, within which scans sync after horses) and 2 s after the syncs it started.
     */
    public static void pullToRefresh(MainActivity main) throws Exception {
        await("sign-in checked", 15000, () -> HorseDB.getInstance().getMaxHorses() > 0);
        letTimePass(2100);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The dialog shown last, of any kind (the app uses both android.app and androidx alert dialogs). */
    public static android.app.Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The message of the alert shown last, or "" when none is showing. */
    public static String dialogMessage() {
        android.app.Dialog d = latestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        android.view.View message = d.findViewById(android.R.id.message);
        return message instanceof android.widget.TextView ? ((android.widget.TextView) message).getText().toString() : "";
    }

    /** Presses a button of the alert shown last; the press is handed on through the main looper. */
    public static void answer(int which) {
        android.app.Dialog d = latestDialog();
        android.widget.Button b = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits until an alert with this message shows. */
    public static void awaitDialog(String message, long timeoutMs) {
        await("dialog \"" + message + "\"", timeoutMs, () -> message.equals(dialogMessage()));
    }

    /** Turns the device to landscape while the screen is open, as a user does. */
    public static void turnToLandscape(org.robolectric.android.controller.ActivityController<?> screen) {
        android.content.res.Configuration now = screen.get().getResources().getConfiguration();
        android.content.res.Configuration turned = new android.content.res.Configuration(now);
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = now.screenHeightDp;
        turned.screenHeightDp = now.screenWidthDp;
        screen.configurationChange(turned);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Lets time pass for the app: the wall clock its syncs read (each skips a call within 2 s of its previous
     * one) and the looper clock of its delayed messages.
     */
    public static void letTimePass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMs. The app's clock moves on with
     * the wall clock (20 ms a turn), so delayed messages (Picasso's batches, the app's own timers) run.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (alert shown: \"" + dialogMessage() + "\")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
