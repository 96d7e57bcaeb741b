package com.melromex.equitrace.repro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Globals;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.StandIns;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.terms.TermsDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test fixture for the mare-management tests. {@link #signedIn} signs a farm up with the backend
 * stand-in, leaves its owner signed in on this install the way MainActivity does after an OkOwner
 * answer with premium=0, and starts MainActivity, which creates the database singletons the repro
 * screens use. {@link #offline} creates the same singletons the way MainActivity.onCreate does, for
 * rule tests that need no server.
 */
public final class ReproFarm {
    public static final String USER = "d1vet";
    public static final String PASSWORD_HASH = "d1pwhash0123456789";
    public static final long DAY = 86400;

    public final String farm;
    public final MainActivity main;

    private ReproFarm(String farm, MainActivity main) {
        this.farm = farm;
        this.main = main;
    }

    /** Drops the app's singletons, so each test opens its own databases in its own sandbox. */
    static void resetSingletons() throws Exception {
        String[] classes = {"com.melromex.equitrace.UserDetails", "com.melromex.equitrace.HorseDB",
                "com.melromex.equitrace.ScanDB", "com.melromex.equitrace.NotesDB", "com.melromex.equitrace.DocumentDB",
                "com.melromex.equitrace.repro.db.ReproDB", "com.melromex.equitrace.repro.terms.TermsDB",
                "com.melromex.equitrace.recency.RecencyDB", "com.melromex.equitrace.DrugsDB",
                "com.melromex.equitrace.HorseDrugDB", "com.melromex.equitrace.WeightDB", "com.melromex.equitrace.HfmDB",
                "com.melromex.equitrace.trainer_owners.TrainerOwnersDB", "com.melromex.equitrace.logger.EquitraceLogger",
                "com.melromex.equitrace.hisa.procedures.db.ProcedureDB", "com.melromex.equitrace.user_info.database.UserInfoDB",
                "com.melromex.equitrace.MainActivity", "com.melromex.equitrace.BillingManager",
                "com.melromex.equitrace.ScannerManager", "com.melromex.scannersdk.ScanService"};
        for (String name : classes) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getName().equals("instance")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static String newFarmCode() {
        return "D1" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    private static UserDetails storeUser(String farm, int breedingTypes, boolean authorized) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("TermsAccepted", true).commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_RUN_DONE, true).commit();
        UserDetails ud = UserDetails.getInstance();
        ud.loadData(app);
        ud.setName(USER);
        ud.setFarmCode(farm);
        ud.setPasswordHash(PASSWORD_HASH);
        ud.setAuthorized(authorized);
        ud.setOwner(true);
        ud.setUserType(1);
        ud.setPremium(false);
        ud.setProtectData(false);
        ud.setAddVetToExam(false);
        ud.setBreedingTypes(breedingTypes);
        ud.saveData(prefs);
        // A returning install: MainActivity loads its demo horses only into a new install.
        ud.setInstallTS(System.currentTimeMillis() / 1000 - DAY);
        return ud;
    }

    /** Signs a new farm up with the stand-in (farm.php task=auth, create=1) and starts the app signed in to it. */
    public static ReproFarm signedIn(int breedingTypes) throws Exception {
        StandIns.start();
        resetSingletons();
        String farm = newFarmCode();
        String answer = post("farm.php", "nonce=12345678&name=" + USER + "&farm=" + farm + "&password=" + PASSWORD_HASH
                + "&device=d1&create=1&task=auth&farmType=1");
        if (!answer.contains("CreatedAsOwner")) throw new AssertionError("sign-up: " + answer);
        storeUser(farm, breedingTypes, true);
        // onCreate and onStart: the start path that creates the singletons and their first syncs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        ShadowLooper.idleMainLooper();
        // The first syncs MainActivity starts (horses, repro) answer before the test goes on.
        idleUntil(() -> HorseDB.getInstance().lastSyncTs() > 0 && ReproDB.getInstance().lastSyncTs() > 0, 20000);
        // The server's breeding types came back with the repro sync; the test's choice stands.
        UserDetails.getInstance().setBreedingTypes(breedingTypes);
        return new ReproFarm(farm, main);
    }

    /** The singletons MainActivity.onCreate creates, for a farm that never syncs (not authorised). */
    public static ReproFarm offline(int breedingTypes) throws Exception {
        resetSingletons();
        String farm = newFarmCode();
        UserDetails ud = storeUser(farm, breedingTypes, false);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        HorseDB.getInstance(app, prefs).initializeForFarm(farm, ud, null, false);
        NotesDB.getInstance(app, prefs);
        ReproDB.getInstance(app, prefs).initialiseForFarm(ud, false);
        TermsDB.getInstance(app, prefs).initialiseForFarm(farm, ud, false);
        HorseDrugDB.getInstance(app, prefs).initializeForFarm(farm);
        com.melromex.equitrace.recency.RecencyDB.getInstance(app, prefs);
        com.melromex.equitrace.HfmDB.getInstance(app, prefs);
        // MainActivity.onCreate keeps the application context for the classes that reach files through it.
        Field context = MainActivity.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, app.getApplicationContext());
        return new ReproFarm(farm, null);
    }

    /** Adds a mare (on this farm, on the property) the way a synced horse is stored. */
    public Horse addMare(String microchip, String name, int year) {
        return addMare(microchip, name, year, 0);
    }

    /** status 0 is on the property; any other status is away (offsite). */
    public Horse addMare(String microchip, String name, int year, int status) {
        Horse h = new Horse(microchip, "", "", name, "", year, 1, 1, "Bay", "F", "Sire of " + name,
                "Dam of " + name, "TB", status, System.currentTimeMillis() / 1000, true, farm, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(h);
        return HorseDB.getInstance().getHorse(microchip);
    }

    /** A breeding record for a mare, stored in ReproDB; the caller fills in the due dates. */
    public MareData mare(String microchip, int coverType) {
        MareData m = new MareData(microchip);
        m.setFarm(farm);
        m.setCoverType(coverType);
        return m;
    }

    public static MareData stored(String microchip) {
        return ReproDB.getInstance().getMareData(UserDetails.getInstance().getFarmCode(), microchip,
                HorseDB.getInstance(), HorseDrugDB.getInstance());
    }

    public static String post(String script, String body) throws Exception {
        URL url = new URL(Globals.SERVER_URL + script + "?signature=" + SyncDB.getSignature(body));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    /** What the stand-in holds for this farm's repro.php task, asked as a second install would (from=0). */
    public String serverCopy(String task) throws Exception {
        return post("repro.php", "nonce=23456789&name=" + USER + "&farm=" + farm + "&password=" + PASSWORD_HASH
                + "&from=0&task=" + task);
    }

    /** Idles the main looper until the condition holds (background syncs talking to the stand-in). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    public static <F extends Fragment> F fragment(FragmentActivity a, Class<F> c) {
        for (Fragment fr : a.getSupportFragmentManager().getFragments()) if (c.isInstance(fr)) return c.cast(fr);
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** Lays a list out on a 1000 x 4000 screen and returns its rows. */
    public static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.getChildAt(i);
    }
}
