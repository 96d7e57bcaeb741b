package com.melromex.equitrace;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Shared set-up of the treatment tests: a signed-in user of farm FARM1 (in its trial) whose horses
 * compete under US thoroughbred rules in Kentucky, and two horses on the farm. Every database
 * singleton is dropped first, so each test starts from empty databases in its own sandbox.
 */
public final class TreatmentFixture {
    public static final String FARM = "FARM1";
    public static final String USER = "tester";

    public static Horse bluebell;
    public static Horse nutmeg;

    private static final String[] SINGLETONS = {
            "com.melromex.equitrace.HorseDB", "com.melromex.equitrace.HorseDrugDB", "com.melromex.equitrace.DrugsDB",
            "com.melromex.equitrace.NotesDB", "com.melromex.equitrace.HfmDB", "com.melromex.equitrace.ScanDB",
            "com.melromex.equitrace.DocumentDB", "com.melromex.equitrace.WeightDB",
            "com.melromex.equitrace.repro.db.ReproDB", "com.melromex.equitrace.repro.terms.TermsDB",
            "com.melromex.equitrace.recency.RecencyDB", "com.melromex.equitrace.trainer_owners.TrainerOwnersDB",
            "com.melromex.equitrace.hisa.procedures.db.ProcedureDB", "com.melromex.equitrace.user_info.database.UserInfoDB"};

    private TreatmentFixture() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Empty databases, the signed-in user and the two horses. */
    public static void setUp() throws Exception {
        for (String name : SINGLETONS) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // not part of this build
            }
        }
        // FileProvider keeps the first test's data directory in a static cache.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Application app = app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A member of a farm in its free trial, signed in: the stand-in's answer makes the app
        // store the cloud mode (EditUserDetailsActivity, status OkUser).
        prefs.edit().clear().putString("name", USER).putString("farmCode", FARM).putBoolean("protect", false)
                .putBoolean("validSettings", true).putBoolean("TermsAccepted", true).putBoolean("authorized", true)
                .putInt("mode", UserDetails.CLOUD).commit();
        UserDetails user = UserDetails.getInstance();
        user.loadData(app);
        user.setDefaultRule(Rule.TB);
        user.setDefaultState(UsState.Kentucky);
        user.setCustomRule(Rule.TB);
        user.setCustomState(UsState.Kentucky);
        user.saveData();
        EquiTrace.getInstance().reinitializeDBs();
        HorseDB.getInstance().initializeForFarm(FARM, user, null, false);
        HorseDrugDB.getInstance().initializeForFarm(FARM);
        bluebell = new Horse("985121045296938", "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F", "Sire", "Dam", "TB", 0,
                0, false, FARM, "", "", 0, 0);
        nutmeg = new Horse("985121045296939", "", "", "Nutmeg", "N2", 2012, 5, 2, "Chestnut", "G", "Sire2", "Dam2", "TB", 0,
                0, false, FARM, "", "", 0, 0);
        HorseDB.getInstance().addToLocalDB(bluebell);
        HorseDB.getInstance().addToLocalDB(nutmeg);
    }

    /** The extras a horse's screen passes to the treatment screens. */
    public static Intent forHorse(Class<? extends Activity> screen, Horse horse) {
        Intent intent = new Intent(app(), screen);
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("horseName", horse.getName());
        intent.putExtra("horseBrand", horse.getBrand());
        return intent;
    }

    /**
     * A course of a catalogue drug scheduled for the horse, as the add-drug screen stores it:
     * frequency (e.g. "q12h"), treatment hours ("8:20"), start and length in days.
     */
    public static HorsePendingAdminDrug schedule(Horse horse, int drugId, String frequency, String hours, long start, int days) {
        Drug drug = DrugsDB.getInstance(app()).getDrugById(drugId);
        HorsePendingAdminDrug course = new HorsePendingAdminDrug(drug, FARM, USER, drug.getDrugName());
        course.setMicrochip(horse.getMicrochip());
        course.setFrequency(frequency);
        course.setTreatmentTimes(hours);
        course.setTimezoneS(java.util.TimeZone.getDefault().getOffset(start * 1000L) / 1000);
        course.setStartDate(start);
        course.setDuration(days);
        course.setTs(start);
        course.setUpdated(start);
        HorseDrugDB.getInstance().insertPendingHorseDrug(course, false);
        return course;
    }

    /** A dose of a catalogue drug recorded as given to the horse at the time given. */
    public static HorsePendingAdminDrug given(Horse horse, int drugId, long when) {
        Drug drug = DrugsDB.getInstance(app()).getDrugById(drugId);
        HorsePendingAdminDrug dose = new HorsePendingAdminDrug(drug, FARM, USER, drug.getDrugName());
        dose.setMicrochip(horse.getMicrochip());
        dose.setFrequency("once");
        dose.setStartDate(when);
        dose.setTs(when);
        dose.setAdministeredTS(when);
        dose.setUpdated(when);
        dose.setNotes("");
        dose.setScanned(1);
        HorseDrugDB.getInstance().insertAdministeredHorseDrug(dose, false);
        return dose;
    }

    /** Epoch seconds of an hour of the day, days from today. */
    public static long at(int days, int hour) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.DATE, days);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
