package com.melromex.equitrace.repro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.Globals;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.StandIns;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up for the mare check and pregnancy screens: a farm signed up with the backend stand-in,
 * its owner signed in on this install (no biometric lock, terms and first run done), the app started
 * from MainActivity through its mare-management button (so MainActivity opens the databases), and the
 * mares stored the way the worklists read them.
 */
public final class MareCheckFarm {
    public static final String USER = "d2vet";
    private static final String PASSWORD_HASH = "d2pwhash0123456789";

    public final String farm;
    public final MainActivity main;

    private MareCheckFarm(String farm, MainActivity main) {
        this.farm = farm;
        this.main = main;
    }

    /** Signs a new farm up with the stand-in and starts the app signed in to it. */
    public static MareCheckFarm open(int breedingTypes) throws Exception {
        StandIns.start();
        resetSingletons();
        String farm = "D2" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        String answer = post("farm.php", "nonce=12345678&name=" + USER + "&farm=" + farm + "&password="
                + PASSWORD_HASH + "&device=d2&create=1&task=auth&farmType=1");
        if (!answer.contains("CreatedAsOwner")) throw new AssertionError("sign-up: " + answer);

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
        ud.setAuthorized(true);
        ud.setOwner(true);
        ud.setUserType(1);
        ud.setPremium(false);
        ud.setProtectData(false);
        ud.setBreedingTypes(breedingTypes);
        ud.saveData(prefs);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).get();
        idle();
        // The app's way in: MainActivity's mare-management button.
        main.findViewById(R.id.buttonMareManagement).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null || !MareManagementActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("MainActivity did not open mare management: " + next);
        }
        // Later checks look at what the mare screens start, not at MainActivity's start-up requests.
        shadowOf(app).clearNextStartedActivities();
        return new MareCheckFarm(farm, main);
    }

    /** Adds a mare (status 0, on this farm) as a synced horse is stored. */
    public Horse addHorse(String microchip, String name) {
        Horse h = new Horse(microchip, "", "", name, "", 2014, 1, 1, "Bay", "F", "Sire of " + name,
                "Dam of " + name, "TB", 0, System.currentTimeMillis() / 1000, true, farm, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(h);
        return HorseDB.getInstance().getHorse(microchip);
    }

    /** A new mare record for this farm. */
    public MareData newMare(String microchip) {
        MareData m = new MareData(microchip);
        m.setFarm(farm);
        return m;
    }

    /** Stores the mare and reads it back the way the worklists load it. */
    public MareData store(MareData m) {
        ReproDB.getInstance().addToLocalDB(m);
        return reload(m.getMicrochip());
    }

    public MareData reload(String microchip) {
        return ReproDB.getInstance().getMareData(farm, microchip, HorseDB.getInstance(), HorseDrugDB.getInstance());
    }

    /** The horse's notes, newest first. */
    public static List<String> notes(String microchip) {
        List<String> texts = new ArrayList<>();
        for (Note n : NotesDB.getInstance().getNotes(microchip, 50)) texts.add(n.getNote());
        return texts;
    }

    /** Starts a screen with the intent its caller built, through onResume, with the looper idled. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return c.get();
    }

    /** Today's check list (SELECTED_PAGE 0). */
    public static final int CHECK_LIST = 0;
    /** Today's flush, transfer and oocyte collection lists (SELECTED_PAGE 5, 6 and 7). */
    public static final int FLUSH_LIST = 5, TRANSFER_LIST = 6, COLLECTION_LIST = 7;

    /**
     * The app's way to a mare's check: mare management opens one of today's work lists, and tapping
     * the mare's row starts the screen her check needs. Returns that intent.
     */
    public Intent fromWorklist(int list, String microchip) {
        MareManagementActivity management = start(MareManagementActivity.class, new Intent(main, MareManagementActivity.class));
        if (list == CHECK_LIST) management.openMaresToCheck(null);
        else if (list == FLUSH_LIST) management.openFlushList(null);
        else if (list == TRANSFER_LIST) management.openTransferList(null);
        else if (list == COLLECTION_LIST) management.openOocyteList(null);
        else throw new IllegalArgumentException("list " + list);
        Intent toList = shadowOf(management).getNextStartedActivity();
        BaseMareGroupActivity lists = start(BaseMareGroupActivity.class, new Intent(toList));
        RecyclerView rows = page(lists, list).findViewById(R.id.elements_recycler_view);
        String name = HorseDB.getInstance().getHorse(microchip).nonBlankName();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.mare_name)).getText())) {
                row.performClick();
                idle();
                Intent started = shadowOf(lists).getNextStartedActivity();
                if (started == null) throw new AssertionError("the list opened nothing for " + microchip);
                return new Intent(started);
            }
        }
        throw new AssertionError(microchip + " is not on list " + list);
    }

    /** The view of a pager page (the screens keep their pages alive off screen). */
    public static View page(Activity screen, int position) {
        ViewPager2 pager = screen.findViewById(R.id.pager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        idle();
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("page " + position + " is not laid out");
        return holder.itemView;
    }

    /** A row of a list, laid out (lists on small test screens show only their first rows). */
    public static View row(RecyclerView list, int position) {
        idle();
        int width = list.getWidth() > 0 ? list.getWidth() : 480;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("row " + position + " is not laid out");
        return holder.itemView;
    }

    /** Moves the pager to a page, as a swipe does. */
    public static void swipeTo(Activity screen, int position) {
        ViewPager2 pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        idle();
    }

    /** Types into the vet popup the check screens open first and confirms it. */
    public static void enterVet(String name) {
        Dialog vet = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.vet_name_edit_text) != null) vet = d;
        }
        if (vet == null) throw new AssertionError("no vet popup is showing");
        ((EditText) vet.findViewById(R.id.vet_name_edit_text)).setText(name);
        vet.findViewById(R.id.confirm_vet_button).performClick();
        idle();
    }

    /**
     * Clicks a button of the latest alert the mare screens show (android.app or androidx). Alerts
     * MainActivity raises from its background syncs are passed over.
     */
    public static void answer(int which) {
        Dialog alert;
        try {
            alert = shown(android.app.AlertDialog.class);
        } catch (AssertionError e) {
            alert = shown(androidx.appcompat.app.AlertDialog.class);
        }
        if (alert instanceof android.app.AlertDialog) ((android.app.AlertDialog) alert).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) alert).getButton(which).performClick();
        idle();
    }

    /** The latest showing dialog of a type on a mare screen (MainActivity's sync alerts are passed over). */
    public static <T extends Dialog> T shown(Class<T> type) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (type.isInstance(d) && d.isShowing() && !(c instanceof MainActivity)) found = d;
        }
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " is showing");
        return type.cast(found);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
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
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static String post(String script, String body) throws Exception {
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
}
