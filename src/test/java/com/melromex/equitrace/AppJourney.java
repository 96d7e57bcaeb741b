package com.melromex.equitrace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Drives the app the way a user does for the start, account, settings and subscription jobs: launches
 * MainActivity as the launcher does, walks the first run (terms, intro) and answers the screens the app opens.
 * Also resets the app's singletons, which outlive a test's application.
 */
final class AppJourney {

    private AppJourney() {
    }

    /** Starts the stand-ins and forgets every singleton an earlier test left behind. */
    static Application freshApp() throws Exception {
        StandIns.start();
        Class<?>[] classes = {UserDetails.class, HorseDB.class, ScanDB.class, NotesDB.class, DocumentDB.class,
                com.melromex.equitrace.repro.db.ReproDB.class, com.melromex.equitrace.repro.terms.TermsDB.class,
                DrugsDB.class, HorseDrugDB.class, WeightDB.class, HfmDB.class,
                com.melromex.equitrace.recency.RecencyDB.class, com.melromex.equitrace.trainer_owners.TrainerOwnersDB.class,
                com.melromex.equitrace.logger.EquitraceLogger.class,
                com.melromex.equitrace.hisa.procedures.db.ProcedureDB.class, ScannerManager.class,
                com.melromex.scannersdk.ScanService.class, BillingManager.class,
                com.melromex.equitrace.OAuth2.OAuth2Client.class, MainActivity.class, EditUserDetailsActivity.class,
                CloudIntroActivity.class, CloudSubscriptionActivity.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        clearStatic(com.melromex.equitrace.OAuth2.OAuth2Client.class, "token");
        clearStatic(EditUserDetailsActivity.class, "deepLinkName");
        clearStatic(EditUserDetailsActivity.class, "deepLinkFarm");
        clearStatic(EditUserDetailsActivity.class, "deepLinkToken");
        return RuntimeEnvironment.getApplication();
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The intent the launcher starts the app with. */
    static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    }

    /** Forgets the activities the app has started so far (they are kept per application, not per activity). */
    static void forgetStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** A farm code no earlier run has used (the stand-in keeps its store between runs). */
    static String newFarmCode() {
        return "Farm" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Runs the main looper until done holds, for work the app does on background threads. */
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on, for the app's delayed work (splash, intro). */
    static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown button with this text in the activity's window. */
    static Button button(Activity activity, String text) {
        Button b = find(activity.getWindow().getDecorView(), text);
        if (b == null) {
            throw new AssertionError("no button " + text + " on " + activity.getClass().getSimpleName());
        }
        return b;
    }

    static <T extends Activity> T click(T activity, String text) {
        button(activity, text).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the app to show an alert with this message and returns it. */
    static AlertDialog dialog(String message) {
        AlertDialog[] found = new AlertDialog[1];
        until("a dialog saying " + message, () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing()
                    && message.equals(String.valueOf(shadowOf(latest).getMessage()))) {
                found[0] = latest;
                return true;
            }
            return false;
        });
        return found[0];
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next activity the app started for a result, after running the main looper. */
    static ShadowActivity.IntentForResult startedForResult(Activity from) {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing for a result");
        }
        return next;
    }

    /**
     * The next activity of this type the app started for a result, passing over system screens it asked for
     * on the way (the permission requests).
     */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> type) {
        ShadowLooper.idleMainLooper();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " did not start " + type.getSimpleName());
    }

    /** The next activity of this type the app started (not for a result), passing over any others. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " did not start " + type.getSimpleName());
    }

    /** Builds the activity the app asked for and runs it to resumed, as the system would. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("the app started " + intent.getComponent() + ", not " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished activity's result back to the activity that started it. */
    static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
        }
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * A first run up to the account setup: the launcher starts MainActivity, the terms are accepted in
     * LegalView, the intro opens after the splash and "set up an account" is chosen on its last page.
     * Returns the setup screen MainActivity opened.
     */
    static ShadowActivity.IntentForResult firstRunToSetup(MainActivity main) {
        Intent legal = shadowOf(main).getNextStartedActivity();
        ActivityController<LegalView> legalView = open(LegalView.class, legal);
        click(legalView.get(), "Ok");
        advance(2100);
        ShadowActivity.IntentForResult intro = startedForResult(main);
        IntroActivity introActivity = open(IntroActivity.class, intro.intent).get();
        introActivity.findViewById(R.id.intro_next_button).performClick();
        introActivity.findViewById(R.id.intro_next_button).performClick();
        ShadowLooper.idleMainLooper();
        introActivity.findViewById(R.id.intro_setup_button).performClick();
        returnResult(main, intro, introActivity);
        return startedForResult(main);
    }

    /** A signed form post to the backend stand-in, as the app signs them (SyncDB); returns the reply. */
    static String post(String endpoint, String body) throws Exception {
        URL url = new URL(Globals.SERVER_URL + endpoint + "?signature=" + SyncDB.getSignature(body));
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

    /** What the stand-in's farm.php answers this user signing in, e.g. {"auth":"OkOwner",...}. */
    static String signInReply(String farm, String name, String password) throws Exception {
        return post("farm.php", "nonce=12345678&name=" + name + "&farm=" + farm + "&password="
                + UserDetails.hashMac(password, name) + "&device=other&create=0&task=auth");
    }

    /** Creates a farm with its owner on the stand-in, as another phone's sign-up would. */
    static void createFarmElsewhere(String farm, String owner, String password) throws Exception {
        String reply = post("farm.php", "nonce=12345678&name=" + owner + "&farm=" + farm + "&password="
                + UserDetails.hashMac(password, owner) + "&device=other&create=1&task=auth&farmType=1&country=US");
        if (!reply.contains("CreatedAsOwner")) {
            throw new AssertionError("farm not created: " + reply);
        }
    }

    /**
     * This install as a finished sign-up and first run leave it: a farm on the stand-in whose owner is signed
     * in here, terms accepted, settings saved without the lock, the competition rule chosen.
     */
    static UserDetails signedInOwner(String farm, String password) throws Exception {
        createFarmElsewhere(farm, "Owner", password);
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("TermsAccepted", true).commit();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.FIRST_RUN_DONE, true).commit();
        UserDetails user = UserDetails.getInstance();
        user.loadData(app);
        user.reset(app, prefs);
        user.setName("Owner");
        user.setFarmCode(farm);
        user.setFarmType(UserDetails.FarmType.BreedingFarm);
        user.updatePassword(password);
        user.setAuthorized(true);
        user.setOwner(true);
        user.setFreeTrial();
        user.setUserType(1);
        user.setValidSettings(true);
        user.setProtectData(false);
        user.setUseTouchId(false);
        user.setDefaultRule(Rule.FEI);
        user.saveData();
        return user;
    }

    /** UserDetails as the app reads it back from its preferences on its next start. */
    static UserDetails reloadedUser() throws Exception {
        Field f = UserDetails.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        UserDetails user = UserDetails.getInstance();
        user.loadData(RuntimeEnvironment.getApplication());
        return user;
    }

    /** The messages the stand-in has "sent" (SMS, email, push) so far. */
    static String outbox() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Globals.BASE_URL + "stubs/outbox").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
