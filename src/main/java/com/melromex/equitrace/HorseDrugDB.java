/*
 * Stores a farm's treatment records in a local SQLite file and keeps them in step with the server.
 * Local writes leave rows at synced=0; syncRecords posts those of the current farm, and
 * handleResponse, in one transaction, marks the sent rows synced if they are unchanged and merges
 * the server's rows, keeping a newer unsynced local row. Queries call open(), which reopens the
 * handle and creates the schema on demand, and filter on currentFarm(). Courses become dose times
 * through courseEnd and doseSlots, and isFinished and bringUpToDate stop or advance them when a
 * screen asks what is due. Network calls run in AsyncTasks that look the singleton up again and
 * report on the main thread.
 */
package com.melromex.equitrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.treatment_notifications.NotificationsSyncedCallback;
import com.melromex.equitrace.treatment_notifications.model.Notification;
import com.melromex.equitrace.treatment_notifications.model.Reminder;
import com.melromex.equitrace.treatments.PendingDrug;
import com.melromex.equitrace.utils.TimeUtils;
import com.melromex.equitrace.vaccines.VaccineList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The horses' treatment records: drugs given (administered), drugs scheduled (pending), the
 * horses' stall/field locations, the competition rule chosen per horse, a farm's custom
 * withdrawal times, treatment reminders, server notifications and saved vaccine lists. All of it
 * lives in horsedrugs.sql and is synced with the server through drug.php.
 *
 * All timestamps are epoch seconds. Treatment times are hours of the device's day.
 *
 * A dose slot of a pending drug counts as given when lastGiven is at or after 65% of the way from
 * the slot before it (or from the start of its day for the first slot) to the slot itself. This is
 * the same rule ProcedureDB and the add-drug screen use.
 */
public class HorseDrugDB extends SyncDB {

    /**
     * Base preference key for the sync point. syncKey appends an underscore and the farm code, and
     * lastSyncTs reads this bare key only when the farm's own key is missing or 0.
     */
    public static final String HORSE_DRUG_SYNC_TS = "HorseDrugSyncTS";
    private static final String TAG = "HorseDrugDB";
    private static final String DB_NAME = "horsedrugs.sql";
    private static final int SCHEMA_VERSION = 1;

    /**
     * Fixed lengths in seconds: DAY is 86,400. Adding DAY across a daylight-saving change lands an
     * hour off the local day boundary, which is why doseSlots steps through days with Calendar.
     */
    private static final long HOUR = 60 * 60;
    private static final long DAY = 24 * HOUR;

    /**
     * Columns shared by the pending and administered tables.
     */
    private static final String DRUG_TABLE_COLUMNS = "microchip text not null, drug text not null default '', "
            + "name text not null default '', amount real not null default 0, route text not null default '', "
            + "frequency text not null default '', repeat integer not null default 0, repeatDays integer not null default 0, "
            + "startTS integer not null default 0, duration integer not null default 0, endTS integer not null default 0, "
            + "batch text not null default '', expiry text not null default '', unit text not null default '', "
            + "pk integer not null default 0, ts integer not null default 0, treatmentTimes text not null default '', "
            + "timezone text not null default '', timezoneS integer not null default 0, lastGiven integer not null default 0, "
            + "farm text not null default '', user text not null default '', notes text not null default '', "
            + "vet text not null default '', joints text not null default '', updated integer not null default 0, "
            + "stoppedTS integer not null default 0, overrideWithdrawal integer not null default 0, "
            + "editedTS integer not null default 0, editedBy text not null default '', deleted integer not null default 0, "
            + "edit text not null default '', administeredTS integer not null default 0, scanned integer not null default 0, "
            + "prolonged integer not null default 0, reasonForAdmin text not null default '', "
            + "horseHisaId text not null default '', vetHisaId text not null default '', hisaSentTS integer not null default 0, "
            + "latitude real not null default 0, longitude real not null default 0, untilTS integer not null default 0, "
            + "weekDayMask integer not null default 0, reminderDays integer not null default 0, "
            + "notifyStart integer not null default 0, notifyRepeats integer not null default 0, "
            + "withdrawalHours integer not null default 0, synced integer not null default 0";

    /**
     * drugFromCursor reads these columns by name, so every column it asks for must appear here or
     * getColumnIndexOrThrow throws. The string ends with a space and callers append "from <table>
     * ...". rowid is selected so the row can be found again, as scheduledKey and in SentRow.
     */
    private static final String DRUG_SELECT = "select rowid, microchip, drug, name, amount, route, frequency, repeat, "
            + "repeatDays, startTS, duration, endTS, batch, expiry, unit, pk, ts, treatmentTimes, timezone, timezoneS, "
            + "lastGiven, farm, user, notes, vet, joints, updated, stoppedTS, overrideWithdrawal, editedTS, editedBy, "
            + "deleted, edit, administeredTS, scanned, prolonged, reasonForAdmin, horseHisaId, vetHisaId, hisaSentTS, "
            + "latitude, longitude, untilTS, weekDayMask, reminderDays, notifyStart, notifyRepeats, withdrawalHours, synced ";

    /**
     * locationFromCursor reads these columns by position, 0 to 11, so their order here must stay
     * in step with it.
     */
    private static final String LOCATION_SELECT = "select microchip, stall, barn, field, syncTS, synced, deleted, user, ts, "
            + "deletedUser, deletedTS, farm from locations ";

    /**
     * reminderFromCursor reads these columns by position, 0 to 11, so their order here must stay
     * in step with it.
     */
    private static final String REMINDER_SELECT = "select reminderId, microchips, pk, drugTS, drugName, email, "
            + "emailAddress, notification, reminderTS, dueTS, deleted, synced from reminders ";

    /**
     * The one shared instance. The AsyncTasks below call getInstance() when they finish instead of
     * holding a reference.
     */
    private static HorseDrugDB instance = null;

    /**
     * The application context when there is one, so the long-lived singleton holds no screen.
     */
    private final Context context;
    private final DataBaseHelper dbHelper;
    private final SharedPreferences sharedPreferences;
    /**
     * Null after close(); open() fetches a new handle from dbHelper.
     */
    private SQLiteDatabase database;
    /**
     * Cleared whenever open() fetches a new handle, so the schema check runs once per handle and
     * not on every call.
     */
    private boolean migrated = false;
    /**
     * Set by initializeForFarm. When null or empty, currentFarm() falls back to the user's farm
     * code.
     */
    private String farmcode;

    /**
     * Epoch seconds at which the last sync request was built, for the 2-second throttle.
     */
    private long lastSyncStarted = 0;
    /**
     * Epoch seconds of the last syncNotifications request. It is throttled by 2 seconds like
     * lastSyncStarted.
     */
    private long lastNotificationSyncStarted = 0;

    /**
     * The last reminder id handed out, so reminders made within one millisecond get distinct ids.
     */
    private long lastReminderId = 0;

    /**
     * Current location per microchip for locationsFarm, filled by loadHorseLocationsForFarm and
     * kept up to date by every location write.
     */
    private final Map<String, HorseLocation> currentLocations = new HashMap<>();
    /**
     * The farm currentLocations was loaded for, or null when nothing is loaded.
     * getCurrentHorseLocation reads the map only while this equals currentFarm().
     */
    private String locationsFarm = null;

    /**
     * Bound to the main looper, so delegate and callback calls made from the AsyncTasks'
     * background threads run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Zeroed when a sync request is built, counted up by applyServerDrug and logged at the end of
     * handleResponse.
     */
    private int pendingAdded, pendingUpdated, administeredAdded, administeredUpdated;

    /**
     * Makes sure the file exists, opens it through DataBaseHelper, then runs open() so the tables
     * are created. An SQLException is logged and rethrown, so getInstance leaves instance null and
     * the next call tries again.
     */
    public HorseDrugDB(Context context, SharedPreferences sharedPreferences) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.sharedPreferences = sharedPreferences;
        dbHelper = new DataBaseHelper(this.context, DB_NAME);

        createDatabaseFile();
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
    }

    /**
     * Returns null until the two-argument overload has created the instance.
     */
    public static synchronized HorseDrugDB getInstance() {
        return instance;
    }

    /**
     * Builds the instance on the first call only. Later calls ignore both arguments, so the
     * SharedPreferences passed first are the ones every sync point is read from and written to.
     */
    public static synchronized HorseDrugDB getInstance(Context context, SharedPreferences sharedPreferences) {
        if (instance == null) {
            instance = new HorseDrugDB(context, sharedPreferences);
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------
    // Opening and schema
    // ---------------------------------------------------------------------------------------

    /**
     * The tables are created by this class rather than copied from the assets, so an empty file
     * is created on first use for DataBaseHelper to open.
     */
    private void createDatabaseFile() {
        // The tables are created in migrateDBschema, so a missing file is made here as an empty
        // SQLite database.
        File file = new File(context.getFilesDir(), DB_NAME);
        if (!file.exists()) {
            // Closed at once: DataBaseHelper opens its own handle to the file.
            SQLiteDatabase created = SQLiteDatabase.openOrCreateDatabase(file, null);
            created.close();
        }
    }

    /**
     * Nearly every method calls this first, so a handle closed by close() is reopened lazily.
     * migrateDBschema returns at once once it has run for the current handle.
     */
    public void open() throws SQLException {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getDatabase();
            migrated = false;
        }
        migrateDBschema();
    }

    public void close() {
        // database is cleared so that the next open() fetches a fresh handle and checks the schema
        // again.
        dbHelper.close();
        database = null;
    }

    private int querySchemaVersion() {
        Cursor cursor = database.rawQuery("pragma user_version;", null);
        int version = -1;
        if (cursor.moveToNext()) {
            version = cursor.getInt(0);
        }
        cursor.close();
        return version;
    }

    /**
     * Every statement is "if not exists", so running them on a file that already has some of the
     * tables only adds the missing ones.
     */
    private void migrateDBschema() {
        if (migrated) {
            return;
        }
        if (querySchemaVersion() < SCHEMA_VERSION) {
            Log.i(TAG, "Creating treatment tables");
            database.execSQL("create table if not exists pending (" + DRUG_TABLE_COLUMNS + ")");
            database.execSQL("create table if not exists administered (" + DRUG_TABLE_COLUMNS + ")");
            // These indexes serve findRow and the "microchip=? and ts=? and pk=?" updates, which
            // are how a record is identified.
            database.execSQL("create index if not exists pending_key on pending (microchip, ts, pk)");
            database.execSQL("create index if not exists administered_key on administered (microchip, ts, pk)");
            // A horse's location history: each move is a new row, and the newest row that is not
            // deleted is the current location.
            database.execSQL("create table if not exists locations (microchip text not null, stall text not null default '', "
                    + "barn text not null default '', field text not null default '', syncTS integer not null default 0, "
                    + "user text not null default '', ts integer not null default 0, farm text not null default '', "
                    + "deleted integer not null default 0, deletedUser text not null default '', deletedTS integer not null default 0, "
                    + "synced integer not null default 0)");
            // Locations are identified by microchip and ts; addLocationForHorse keeps ts unique
            // per horse.
            database.execSQL("create index if not exists locations_key on locations (microchip, ts)");
            database.execSQL("create table if not exists horse_rules (microchip text not null, farm text not null default '', "
                    + "rule integer not null default 0, state text not null default '', syncTS integer not null default 0, "
                    + "synced integer not null default 0)");
            // The (pk, farm) primary key makes the IGNORE and REPLACE inserts below act per drug
            // per farm.
            database.execSQL("create table if not exists custom_withdrawals (pk integer not null, farm text not null default '', "
                    + "withdrawal integer not null default 0, modified integer not null default 0, dose real not null default 0, "
                    + "dose2 real not null default 0, updated integer not null default 0, synced integer not null default 0, "
                    + "primary key (pk, farm))");
            // reminderId is unique per farm; createReminders and applyServerReminder replace on
            // this key.
            database.execSQL("create table if not exists reminders (reminderId integer not null, farm text not null default '', "
                    + "microchips text not null default '', pk integer not null default 0, drugTS integer not null default 0, "
                    + "drugName text not null default '', email integer not null default 0, emailAddress text not null default '', "
                    + "notification integer not null default 0, reminderTS integer not null default 0, dueTS integer not null default 0, "
                    + "deleted integer not null default 0, synced integer not null default 0, primary key (reminderId, farm))");
            // synced defaults to 1 because rows arrive from the server; only marking read or
            // deleted sets 0, and 2 means reported in a request still awaiting its reply.
            database.execSQL("create table if not exists notifications (id integer not null, farm text not null default '', "
                    + "message text not null default '', ts integer not null default 0, read integer not null default 0, "
                    + "deleted integer not null default 0, synced integer not null default 1, primary key (id, farm))");
            // The (listId, farm) key lets addVaccineList replace a list in place.
            database.execSQL("create table if not exists vaccine_lists (listId integer not null, farm text not null default '', "
                    + "microchips text not null default '', drugs text not null default '', syncTS integer not null default 0, "
                    + "repeatTS integer not null default 0, remindTS integer not null default 0, synced integer not null default 0, "
                    + "primary key (listId, farm))");
            // Written last: if any statement above throws, migrated stays false and the next
            // open() tries again.
            database.execSQL("pragma user_version=" + SCHEMA_VERSION);
        }
        migrated = true;
    }

    /**
     * Sets the farm whose records the queries below return. Syncing is started separately with
     * syncRecords.
     */
    public synchronized void initializeForFarm(String farm) {
        this.farmcode = farm;
        open();
        // Switching farm drops the cached locations, so getCurrentHorseLocation goes back to
        // querying until loadHorseLocationsForFarm fills the cache for the new farm.
        if (locationsFarm != null && !locationsFarm.equals(farm)) {
            currentLocations.clear();
            locationsFarm = null;
        }
    }

    /**
     * Never returns null, so the result can be bound as a query argument and used in syncKey; with
     * no farm known it is the empty string.
     */
    private String currentFarm() {
        if (farmcode != null && !farmcode.isEmpty()) {
            return farmcode;
        }
        UserDetails userDetails = UserDetails.getInstance();
        String farm = userDetails != null ? userDetails.getFarmCode() : null;
        return farm != null ? farm : "";
    }

    /**
     * Empties every table and rewinds the sync point of every farm, so the next sync downloads
     * all records again. Unsynced local changes are lost; ResetDBsActivity shows their count
     * first.
     */
    public synchronized void clearAndAddNewDatabase() {
        open();
        // One transaction, so either every table is emptied or, on failure, none is.
        database.beginTransaction();
        try {
            for (String table : new String[]{"pending", "administered", "locations", "horse_rules",
                    "custom_withdrawals", "reminders", "notifications", "vaccine_lists"}) {
                database.delete(table, null, null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The cache must not outlive the rows it came from.
        currentLocations.clear();
        locationsFarm = null;

        // 1 rather than 0, so lastSyncTs does not fall back to the key without a farm.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails != null) {
            // Each farm the user belongs to is rewound, not only the current one.
            for (Farm farm : userDetails.farmSet()) {
                editor.putLong(syncKey(farm.getFarm()), 1);
            }
        }
        // The current farm is written too, in case it is not among the user's farms.
        editor.putLong(syncKey(currentFarm()), 1);
        // The key without a farm is reset as well, because lastSyncTs falls back to it.
        editor.putLong(HORSE_DRUG_SYNC_TS, 1);
        editor.apply();
    }

    /**
     * Removes everything recorded for a horse. Used when a demo horse is deleted.
     */
    public synchronized void deleteDrugsForHorse(String microchip) {
        open();
        // Deletes the horse's rows in every farm. Reminders and vaccine lists that name the horse
        // are not touched.
        String[] args = {microchip};
        database.delete("pending", "microchip=?", args);
        database.delete("administered", "microchip=?", args);
        database.delete("locations", "microchip=?", args);
        database.delete("horse_rules", "microchip=?", args);
        currentLocations.remove(microchip);
    }

    // ---------------------------------------------------------------------------------------
    // Cursor helpers
    // ---------------------------------------------------------------------------------------

    private static String str(Cursor c, String column) {
        // SQL NULL becomes "", so callers can compare strings without null checks.
        // getColumnIndexOrThrow throws when the column is not in the select.
        String s = c.getString(c.getColumnIndexOrThrow(column));
        return s == null ? "" : s;
    }

    private static long lng(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static double dbl(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    private static long nz(Long value) {
        // Boxed getters may return null; 0 and "" are what the columns default to.
        return value == null ? 0L : value;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    private static long now() {
        // Epoch seconds, truncated; every ts column in this database uses this unit.
        return System.currentTimeMillis() / 1000L;
    }

    private static int deviceOffsetSeconds() {
        // The device's current offset from UTC in seconds, daylight saving included: a zone five
        // hours behind UTC gives -18000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Builds a record from a row read with DRUG_SELECT. A pending record has no administered time
     * (null); insertAdministeredHorseDrug stamps the copy it stores with its ts.
     */
    private HorsePendingAdminDrug drugFromCursor(Cursor c, boolean administered) {
        long ts = lng(c, "ts");
        String treatmentTimes = str(c, "treatmentTimes");
        int timezoneS = integer(c, "timezoneS");
        HorsePendingAdminDrug d = new HorsePendingAdminDrug(str(c, "microchip"), str(c, "drug"), dbl(c, "amount"),
                str(c, "route"), str(c, "frequency"), integer(c, "repeat"), lng(c, "startTS"), integer(c, "duration"),
                str(c, "batch"), str(c, "expiry"), str(c, "unit"), integer(c, "pk"), ts,
                treatmentTimes, lng(c, "lastGiven"), str(c, "farm"), str(c, "user"),
                str(c, "name"), str(c, "notes"), str(c, "vet"), str(c, "joints"), lng(c, "updated"),
                integer(c, "overrideWithdrawal"), lng(c, "editedTS"), str(c, "editedBy"), integer(c, "deleted"),
                str(c, "edit"), administered ? (Long) lng(c, "administeredTS") : null, !administered,
                integer(c, "scanned"), integer(c, "prolonged"), timezoneS, str(c, "reasonForAdmin"),
                str(c, "horseHisaId"), lng(c, "untilTS"), integer(c, "weekDayMask"));
        // Fields the constructor does not take are set afterwards from the same row.
        d.setStoppedTS(lng(c, "stoppedTS"));
        d.setRepeatDays(integer(c, "repeatDays"));
        d.setReminderDays(integer(c, "reminderDays"));
        d.setEndDate(lng(c, "endTS"));
        if (treatmentTimes.isEmpty()) {
            // With times present the constructor has already moved them, and the zone, to the
            // device's zone.
            d.setTimezoneS(timezoneS);
            d.setTimezone(str(c, "timezone"));
        }
        d.setVetHisaId(str(c, "vetHisaId"));
        d.setHisaSentTS(lng(c, "hisaSentTS"));
        d.setLatitude((float) dbl(c, "latitude"));
        d.setLongitude((float) dbl(c, "longitude"));
        d.setNotificationsForStart(integer(c, "notifyStart") == 1);
        d.setNotificationsForRepeats(integer(c, "notifyRepeats") == 1);
        d.setWithdrawalHours(integer(c, "withdrawalHours"));
        // The rowid becomes scheduledKey, narrowed to int. updatePendingDrug matches on it and
        // addDrugsForHorsesOfNoTime uses it to spot a drug already listed.
        d.setScheduledKey((int) lng(c, "rowid"));
        // Set last, so a custom drug's copy picks up the name, unit and route already on the
        // record.
        d.setDrugObject(drugObjectFor(d));
        return d;
    }

    /**
     * The catalogue drug of a record. A custom drug (pk 1) gets its own copy of the template
     * carrying the record's name, units and route.
     */
    private Drug drugObjectFor(HorsePendingAdminDrug d) {
        // Null when DrugsDB is not available; records are then returned without a drug object.
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        if (drugsDB == null) {
            return null;
        }
        Drug drug = drugsDB.getDrugById(d.getPk());
        if (drug != null && d.getPk() == 1) {
            // Cloned before changing it, so the catalogue's shared template keeps its own values.
            drug = drug.clone();
            drug.setDrugName(d.getName());
            drug.setDoseUnits(d.getUnit());
            drug.setCustomRoute(nz(d.getRoute()));
            // The record's withdrawal override becomes the custom drug's withdrawal.
            drug.setCustomWithdrawalHours(d.getOverrideWithdrawal());
        }
        return drug;
    }

    private ContentValues valuesFor(HorsePendingAdminDrug d, String farm, boolean synced) {
        // Every column of DRUG_TABLE_COLUMNS is filled, so an update with these values rewrites
        // the whole row. farm and synced come from the caller, not from the record.
        ContentValues v = new ContentValues();
        v.put("microchip", nz(d.getMicrochip()));
        v.put("drug", nz(d.getDrug()));
        v.put("name", nz(d.getName()));
        v.put("amount", d.getAmount());
        v.put("route", nz(d.getRoute()));
        v.put("frequency", d.getFrequency());
        v.put("repeat", d.getRepeat());
        v.put("repeatDays", d.getRepeatDays());
        // A null start, last given or stop time is stored as 0, the value the queries treat as
        // unset.
        v.put("startTS", nz(d.getStartDate()));
        v.put("duration", d.getDuration());
        v.put("endTS", d.getEndDate());
        v.put("batch", d.getBatch());
        v.put("expiry", d.getExpiry());
        v.put("unit", nz(d.getUnit()));
        v.put("pk", d.getPk());
        v.put("ts", d.getTs());
        String times = d.getTreatmentTimesString();
        v.put("treatmentTimes", times);
        v.put("timezone", d.getTimezone());
        // Times are hours of the device's day. A record that never had its zone set would be
        // shifted when read back, so the device's offset is stored with them.
        v.put("timezoneS", (!times.isEmpty() && d.getTimezoneS() == 0) ? deviceOffsetSeconds() : d.getTimezoneS());
        // lastGiven is what the 65% rule in doseSlots compares against each dose's threshold.
        v.put("lastGiven", nz(d.getLastGiven()));
        v.put("farm", farm);
        v.put("user", d.getUser());
        v.put("notes", d.getNotes());
        v.put("vet", d.getVet());
        v.put("joints", d.getJointsString());
        v.put("updated", d.getUpdated());
        v.put("stoppedTS", nz(d.getStoppedTS()));
        v.put("overrideWithdrawal", d.getOverrideWithdrawal());
        v.put("editedTS", nz(d.getEditedTS()));
        v.put("editedBy", nz(d.getEditedBy()));
        v.put("deleted", d.getDeleted());
        v.put("edit", nz(d.getEdit()));
        v.put("administeredTS", d.getAdministeredTSSync());
        v.put("scanned", d.getScanned());
        v.put("prolonged", d.getProlonged());
        v.put("reasonForAdmin", d.getReasonForAdministration());
        v.put("horseHisaId", d.getHorseHisaId());
        v.put("vetHisaId", d.getVetHisaId());
        v.put("hisaSentTS", d.getHisaSentTS());
        v.put("latitude", d.getLatitude());
        v.put("longitude", d.getLongitude());
        v.put("untilTS", d.getUntilTS());
        v.put("weekDayMask", d.getWeekDayMask());
        v.put("reminderDays", d.getReminderDays());
        v.put("notifyStart", d.isNotificationsForStart() ? 1 : 0);
        v.put("notifyRepeats", d.isNotificationsForRepeats() ? 1 : 0);
        v.put("withdrawalHours", d.getWithdrawalHours());
        v.put("synced", synced ? 1 : 0);
        return v;
    }

    /**
     * The record's own farm wins; only a record without one is filed under the current farm.
     */
    private String farmFor(HorsePendingAdminDrug d) {
        return (d.getFarm() != null && !d.getFarm().isEmpty()) ? d.getFarm() : currentFarm();
    }

    /**
     * Rowid of the record with this key, or -1. A record is identified by horse, creation time
     * and drug: several drugs can be scheduled for one horse in the same second.
     */
    private long findRow(String table, String microchip, long ts, int pk) {
        // limit 1: should several rows share the key, the first found is used. -1 means none;
        // callers test for rowid > 0 since SQLite rowids start at 1.
        Cursor cursor = database.rawQuery("select rowid from " + table + " where microchip=? and ts=? and pk=? limit 1",
                new String[]{nz(microchip), String.valueOf(ts), String.valueOf(pk)});
        long rowid = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return rowid;
    }

    /**
     * The time a dose was given: administeredTS when set, otherwise the creation ts. For example,
     * administeredTS 0 and ts 1,700,000,000 give 1,700,000,000.
     */
    private static long administeredTime(HorsePendingAdminDrug d) {
        Long administeredTS = d.getAdministeredTS();
        return (administeredTS != null && administeredTS > 0) ? administeredTS : d.getTs();
    }

    /**
     * True when there is no user or the user is not limited; otherwise only horses the user was
     * granted pass.
     */
    private boolean horseAllowed(String microchip) {
        UserDetails userDetails = UserDetails.getInstance();
        return userDetails == null || !userDetails.isLimitedHorse() || userDetails.isLimitedHorseAllowed(microchip);
    }

    // ---------------------------------------------------------------------------------------
    // Administered drugs
    // ---------------------------------------------------------------------------------------

    /**
     * Stores a drug given to a horse and returns its treatment id, which is the record's ts.
     * Notes and HFM entries keep this id; getAdministeredDrugOfId finds the record by it.
     * Inserting the same horse, ts and drug again updates the existing record.
     */
    public synchronized long insertAdministeredHorseDrug(HorsePendingAdminDrug d, boolean synced) {
        // The record is changed in place: updated defaults to now and administeredTS to ts, so the
        // caller's object matches the stored row.
        open();
        if (d.getUpdated() == 0) {
            d.setUpdated(now());
        }
        if (d.getAdministeredTS() == null || d.getAdministeredTS() == 0) {
            d.setAdministeredTS(d.getTs());
        }
        return upsert("administered", d, synced);
    }

    /**
     * Saves an edit of an administered record (time, dose, route, deletion). With synced false the
     * change is sent on the next sync.
     */
    public synchronized void updateAdministeredDrug(HorsePendingAdminDrug d, boolean synced) {
        // Matched on horse, ts and drug. When no row matches, the edit is inserted as a new row
        // instead of being lost.
        open();
        ContentValues values = valuesFor(d, farmFor(d), synced);
        int rows = database.update("administered", values, "microchip=? and ts=? and pk=?",
                new String[]{nz(d.getMicrochip()), String.valueOf(d.getTs()), String.valueOf(d.getPk())});
        if (rows == 0) {
            database.insert("administered", null, values);
        }
    }

    /**
     * Stores the HISA horse id and the time the record was sent to HISA, for upload on the next
     * sync.
     */
    public synchronized void updateAdministeredHisaDetails(HorsePendingAdminDrug d) {
        // Only the HISA fields, updated and synced change; the rest of the row keeps its values.
        // updated is set to now when the record had none, so the upload carries a time.
        open();
        ContentValues values = new ContentValues();
        values.put("horseHisaId", d.getHorseHisaId());
        values.put("hisaSentTS", d.getHisaSentTS());
        values.put("updated", d.getUpdated() > 0 ? d.getUpdated() : now());
        values.put("synced", 0);
        database.update("administered", values, "microchip=? and ts=? and pk=?",
                new String[]{nz(d.getMicrochip()), String.valueOf(d.getTs()), String.valueOf(d.getPk())});
    }

    /**
     * A ts for a new record of this horse that no administered record uses yet: ts itself, or the
     * next free second after it.
     */
    public synchronized long getSafeTs(String microchip, long ts) {
        // One query per second tried: with ts 1000 and 1001 both taken, 1002 is returned. Only the
        // administered table is checked.
        open();
        long candidate = ts;
        while (true) {
            Cursor cursor = database.rawQuery("select count(*) from administered where microchip=? and ts=?",
                    new String[]{nz(microchip), String.valueOf(candidate)});
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
            if (count == 0) {
                return candidate;
            }
            candidate++;
        }
    }

    /**
     * The horse's administered records in this farm. newestFirst orders by the time given;
     * includeDeleted also returns records the user deleted (the edit screen shows them struck
     * through). An unknown horse gives an empty list.
     */
    public synchronized List<HorsePendingAdminDrug> getAdministeredDrugs(Horse horse, boolean newestFirst, boolean includeDeleted) {
        List<HorsePendingAdminDrug> result = new ArrayList<>();
        if (horse == null || horse.getMicrochip() == null) {
            return result;
        }
        open();
        // Sorted by the time given, falling back to ts when administeredTS is 0, with ts breaking
        // ties between doses given at the same moment.
        String sql = DRUG_SELECT + "from administered where microchip=? and farm=?"
                + (includeDeleted ? "" : " and deleted=0")
                + " order by (case when administeredTS > 0 then administeredTS else ts end) "
                + (newestFirst ? "desc" : "asc") + ", ts " + (newestFirst ? "desc" : "asc");
        Cursor cursor = database.rawQuery(sql, new String[]{horse.getMicrochip(), currentFarm()});
        while (cursor.moveToNext()) {
            result.add(drugFromCursor(cursor, true));
        }
        cursor.close();
        return result;
    }

    /**
     * The farm's records given between fromTS and toTS inclusive, oldest first, without deleted
     * records or horses a limited user may not see.
     */
    public synchronized List<HorsePendingAdminDrug> getAdministeredDrugs(String farm, long fromTS, long toTS) {
        List<HorsePendingAdminDrug> result = new ArrayList<>();
        open();
        // The CASE expression has no column affinity, so a bound argument, which rawQuery passes
        // as text, would never compare equal to or between integers; cast(? as integer) makes the
        // range test numeric.
        String sql = DRUG_SELECT + "from administered where farm=? and deleted=0 "
                + "and (case when administeredTS > 0 then administeredTS else ts end) between cast(? as integer) and cast(? as integer) "
                + "order by (case when administeredTS > 0 then administeredTS else ts end) asc, ts asc";
        Cursor cursor = database.rawQuery(sql, new String[]{nz(farm), String.valueOf(fromTS), String.valueOf(toTS)});
        while (cursor.moveToNext()) {
            HorsePendingAdminDrug d = drugFromCursor(cursor, true);
            if (horseAllowed(d.getMicrochip())) {
                result.add(d);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * The administered record of this horse whose treatment id (ts) is given, deleted or not, or
     * null.
     */
    public synchronized HorsePendingAdminDrug getAdministeredDrugOfId(Horse horse, long treatmentId) {
        if (horse == null || horse.getMicrochip() == null) {
            return null;
        }
        open();
        // Not filtered by farm. order by rowid returns the earliest inserted when several drugs
        // share the treatment id.
        Cursor cursor = database.rawQuery(DRUG_SELECT + "from administered where microchip=? and ts=? order by rowid limit 1",
                new String[]{horse.getMicrochip(), String.valueOf(treatmentId)});
        HorsePendingAdminDrug d = cursor.moveToFirst() ? drugFromCursor(cursor, true) : null;
        cursor.close();
        return d;
    }

    /**
     * Microchips of the farm's horses with at least one administered record that is not deleted.
     */
    public synchronized List<String> horsesWithAdministeredDrugs() {
        List<String> microchips = new ArrayList<>();
        open();
        // distinct gives each horse once however many records it has.
        Cursor cursor = database.rawQuery("select distinct microchip from administered where farm=? and deleted=0",
                new String[]{currentFarm()});
        while (cursor.moveToNext()) {
            String microchip = cursor.getString(0);
            if (horseAllowed(microchip)) {
                microchips.add(microchip);
            }
        }
        cursor.close();
        return microchips;
    }

    /**
     * Administered records with a HISA horse id that have not been sent to HISA, given after
     * fromTS and, when toTS is positive, before it. Only horses on the property that report to
     * HISA are included, and with a HISA user filter only that user's (or the current user's)
     * records. grouped orders by horse first.
     */
    public synchronized ArrayList<Procedure> getHisaProceduresToSend(Context context, long fromTS, long toTS, boolean grouped) {
        ArrayList<Procedure> result = new ArrayList<>();
        open();
        UserDetails userDetails = UserDetails.getInstance();
        // Null means no HISA user filter: records of every user pass.
        HashSet<String> hisaUsers = userDetails != null ? userDetails.getHisaUsers() : null;
        HorseDB horseDB = HorseDB.getInstance();
        List<String> args = new ArrayList<>(Arrays.asList(currentFarm(), String.valueOf(fromTS)));
        // "-1" is treated like an empty HISA horse id. fromTS is compared with the creation ts,
        // while toTS is compared with the time given.
        String sql = DRUG_SELECT + "from administered where farm=? and deleted=0 and hisaSentTS=0 "
                + "and horseHisaId != '' and horseHisaId != '-1' and ts > ?";
        if (toTS > 0) {
            sql += " and (case when administeredTS > 0 then administeredTS else ts end) < cast(? as integer)";
            args.add(String.valueOf(toTS));
        }
        // grouped orders by microchip first, keeping each horse's records together.
        sql += grouped ? " order by microchip, ts asc" : " order by ts asc";
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            HorsePendingAdminDrug d = drugFromCursor(cursor, true);
            Horse horse = horseDB != null ? horseDB.getSearchableHorse(d.getMicrochip()) : null;
            // Horses HorseDB cannot find are skipped, as are those off the property or not
            // reporting to HISA.
            if (horse == null || horse.isOffProperty() || !horse.isReportToHISA() || !horseAllowed(d.getMicrochip())) {
                continue;
            }
            // With a filter, a record passes when its user is in the set or is the current user,
            // compared without case.
            if (hisaUsers != null && !hisaUsers.contains(d.getUser())
                    && (userDetails == null || d.getUser().compareToIgnoreCase(nz(userDetails.getName())) != 0)) {
                continue;
            }
            result.add(d);
        }
        cursor.close();
        return result;
    }

    /** Inserts the record into table, or updates the row already there for its horse, ts and drug. */
    private long upsert(String table, HorsePendingAdminDrug d, boolean synced) {
        // Returns the record's ts, the treatment id, not the rowid.
        ContentValues values = valuesFor(d, farmFor(d), synced);
        long rowid = findRow(table, d.getMicrochip(), d.getTs(), d.getPk());
        if (rowid > 0) {
            database.update(table, values, "rowid=?", new String[]{String.valueOf(rowid)});
        } else {
            database.insert(table, null, values);
        }
        return d.getTs();
    }

    // ---------------------------------------------------------------------------------------
    // Pending (scheduled) drugs
    // ---------------------------------------------------------------------------------------

    public synchronized long insertPendingHorseDrug(HorsePendingAdminDrug d, boolean synced) {
        open();
        // Like insertAdministeredHorseDrug, the record is changed in place: updated defaults to
        // now and the start to ts.
        if (d.getUpdated() == 0) {
            d.setUpdated(now());
        }
        if (d.getStartDate() == null || d.getStartDate() == 0) {
            d.setStartDate(d.getTs());
        }
        return upsert("pending", d, synced);
    }

    /**
     * Saves a changed pending drug. A record read from this database is matched on its row (its
     * ts may have been reused for the administered copy meanwhile); any other on horse, ts and
     * drug. synced true means the values came from the server.
     */
    public synchronized void updatePendingDrug(HorsePendingAdminDrug d, boolean synced) {
        open();
        ContentValues values = valuesFor(d, farmFor(d), synced);
        int rows = 0;
        // Only a local edit of a row read from here is matched by rowid; values from the server
        // are matched by key.
        if (!synced && d.getScheduledKey() > 0) {
            // The row keeps its own ts: it identifies the schedule on the server.
            values.remove("ts");
            // The microchip in the where clause keeps a scheduledKey from matching another horse's
            // row.
            rows = database.update("pending", values, "rowid=? and microchip=?",
                    new String[]{String.valueOf(d.getScheduledKey()), nz(d.getMicrochip())});
        }
        if (rows == 0) {
            // ts is put back for the key match and for a possible insert.
            values.put("ts", d.getTs());
            rows = database.update("pending", values, "microchip=? and ts=? and pk=?",
                    new String[]{nz(d.getMicrochip()), String.valueOf(d.getTs()), String.valueOf(d.getPk())});
        }
        if (rows == 0) {
            database.insert("pending", null, values);
        }
    }

    /**
     * Ends a course now. The stop is uploaded by the sync started here.
     */
    public void stopPendingDrug(HorsePendingAdminDrug d) {
        // Not synchronized itself: updatePendingDrug takes the lock. If syncRecords is skipped by
        // its 2-second throttle, the stop stays at synced=0 and goes with a later sync.
        long now = now();
        d.setStoppedTS(now);
        d.setUpdated(now);
        updatePendingDrug(d, false);
        syncRecords(null);
    }

    /**
     * Cancels a scheduled drug (the horse was sold or died). The record stays, flagged deleted and
     * stopped, so the cancellation reaches the server on the next sync.
     */
    public void deletePendingDrug(HorsePendingAdminDrug d) {
        // No sync is started here; the flagged row waits at synced=0 for the next one.
        long now = now();
        d.setDeleted(1);
        d.setStoppedTS(now);
        d.setUpdated(now);
        updatePendingDrug(d, false);
    }

    /**
     * Pending records of the farm that are neither stopped nor deleted, optionally for one horse,
     * earliest start first. Horses a limited user may not see are left out.
     */
    private List<HorsePendingAdminDrug> activePending(String microchip) {
        // Not synchronized; every caller is. Stopped and deleted courses are filtered in SQL, so
        // callers only see running ones.
        List<HorsePendingAdminDrug> result = new ArrayList<>();
        open();
        String sql = DRUG_SELECT + "from pending where farm=? and stoppedTS=0 and deleted=0"
                + (microchip != null ? " and microchip=?" : "") + " order by startTS asc";
        String[] args = microchip != null ? new String[]{currentFarm(), microchip} : new String[]{currentFarm()};
        Cursor cursor = database.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            HorsePendingAdminDrug d = drugFromCursor(cursor, false);
            if (horseAllowed(d.getMicrochip())) {
                result.add(d);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * The horse's scheduled drugs that still have doses to come, latest start first.
     */
    public synchronized List<HorsePendingAdminDrug> getPendingDrugs(Horse horse) {
        List<HorsePendingAdminDrug> result = new ArrayList<>();
        if (horse == null || horse.getMicrochip() == null) {
            return result;
        }
        long now = now();
        // A finished course is still listed when it repeats after the course, since it has a next
        // repeat to come.
        for (HorsePendingAdminDrug d : activePending(horse.getMicrochip())) {
            if (!isFinished(d, now) || repeatsAfterCourse(d)) {
                result.add(d);
            }
        }
        Collections.sort(result, new Comparator<HorsePendingAdminDrug>() {
            @Override
            public int compare(HorsePendingAdminDrug a, HorsePendingAdminDrug b) {
                // b before a: the latest start first, overriding the SQL's earliest-first order.
                return Long.compare(nz(b.getStartDate()), nz(a.getStartDate()));
            }
        });
        return result;
    }

    /**
     * The horse's drugs with a dose due now: a dose time no more than an hour ahead that has not
     * been given, looking back up to two days for missed doses. When an earlier dose is still
     * outstanding its time is set as the earliest next treatment, and "only last treatment
     * missed" tells whether giving now is still allowed. Finished courses are stopped here, and
     * repeating ones moved on to their next repeat.
     */
    public synchronized ArrayList<HorsePendingAdminDrug> drugsDueNow(String microchip) {
        ArrayList<HorsePendingAdminDrug> result = new ArrayList<>();
        long now = now();
        HorseDB horseDB = HorseDB.getInstance();
        for (HorsePendingAdminDrug d : activePending(microchip)) {
            // A horse HorseDB cannot find is not skipped here; only a known horse that is off the
            // property, sold or deceased is.
            Horse horse = horseDB != null ? horseDB.getSearchableHorse(d.getMicrochip()) : null;
            if (horse != null && (horse.isOffProperty() || horse.isSold() || horse.isDeceased())) {
                continue;
            }
            // May write to the database: a finished course is stopped, or a repeating one
            // advanced, before its doses are looked at.
            if (!bringUpToDate(d, now)) {
                continue;
            }
            long start = nz(d.getStartDate());
            // A course starting more than an hour from now has no dose due yet.
            if (start > now + HOUR) {
                continue;
            }
            // Both flags are cleared first, so a drug with only its next dose outstanding carries
            // no earliest time.
            d.setEarliestNextTreatment(0);
            d.setIsOnlyLastTreatmentMissed(false);

            if (hasNoSpecificTime(d)) {
                // Drugs given by the day are due once per day: listed while nothing has been given
                // since midnight.
                long startOfToday = TimeUtils.startOfHourOfDay(now, 0);
                if (d.showRepeatDrugOfNoTime(now) && nz(d.getLastGiven()) < startOfToday) {
                    result.add(d);
                }
                continue;
            }

            // Looks back two days for missed doses and forward an hour; the +1 takes in a dose
            // exactly one hour ahead, since doseSlots' end is exclusive.
            List<long[]> slots = doseSlots(d, now - 2 * DAY, now + HOUR + 1);
            List<Long> missing = new ArrayList<>();
            long lastGiven = nz(d.getLastGiven());
            for (long[] slot : slots) {
                // A slot whose threshold lastGiven has not reached is outstanding.
                if (lastGiven < slot[1]) {
                    missing.add(slot[0]);
                }
            }
            if (missing.isEmpty()) {
                continue;
            }
            // For example, q12h at 8 and 20, now 09:00, lastGiven yesterday 07:00: yesterday's
            // 20:00 (threshold 15:48) and today's 08:00 (threshold 03:48) are missing, so the
            // earliest is yesterday 20:00 and only-last-missed is true. Three or more missing set
            // it false.
            if (missing.size() >= 2) {
                d.setEarliestNextTreatment(missing.get(0));
                d.setIsOnlyLastTreatmentMissed(missing.size() == 2);
            } else if (missing.get(0) < now - HOUR) {
                d.setEarliestNextTreatment(missing.get(0));
                d.setIsOnlyLastTreatmentMissed(true);
            }
            result.add(d);
        }
        return result;
    }

    /**
     * The farm's dose times on the calendar's day that have not been given. With overdue true only
     * the doses more than 30 minutes late are listed, flagged overdue; with overdue false the
     * others (for today, those not yet late). Drugs without a time of day are added by
     * addDrugsForHorsesOfNoTime.
     */
    public synchronized ArrayList<PendingDrug> getPendingDrugs(Calendar day, boolean overdue) {
        ArrayList<PendingDrug> result = new ArrayList<>();
        // The calendar day from local midnight to the next local midnight, in epoch seconds.
        long dayStart = TimeUtils.startOfHourOfDay(day.getTimeInMillis() / 1000L, 0);
        long dayEnd = TimeUtils.startOfHourOfDayPlusDays(day.getTimeInMillis() / 1000L, 0, 1);
        long now = now();
        // Only today has a now inside it; the late/not-late split below applies to today alone.
        boolean isToday = now >= dayStart && now < dayEnd;
        HorseDB horseDB = HorseDB.getInstance();

        for (HorsePendingAdminDrug d : activePending(null)) {
            Horse horse = horseDB != null ? horseDB.getSearchableHorse(d.getMicrochip()) : null;
            if (horse == null || horse.isOffProperty() || horse.isSold() || horse.isDeceased()) {
                continue;
            }
            // Drugs without a time of day are left to addDrugsForHorsesOfNoTime.
            if (hasNoSpecificTime(d) || !bringUpToDate(d, now)) {
                continue;
            }
            long lastGiven = nz(d.getLastGiven());
            // Read once per drug, not per slot; every slot of the drug shows the same location.
            HorseLocation location = getCurrentHorseLocation(d.getMicrochip());
            for (long[] slot : doseSlots(d, dayStart, dayEnd)) {
                if (lastGiven >= slot[1]) {
                    continue;
                }
                // More than 1800 seconds (30 minutes) past its time. On a past day, with overdue
                // false, late doses are still listed because isToday is false.
                boolean late = slot[0] < now - 1800;
                if (overdue) {
                    if (!late) continue;
                } else if (isToday && late) {
                    continue;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(slot[0] * 1000L);
                // The slot's hour of the day in the device's zone; overdue entries are flagged
                // only in the overdue list.
                result.add(new PendingDrug(horse, d, cal.get(Calendar.HOUR_OF_DAY), location, overdue && late));
            }
        }
        return result;
    }

    /**
     * Adds the farm's drugs that have no time of day and are due between dayStart and dayEnd and
     * not yet given that day, with treatment time -1 ("no specific time").
     */
    public synchronized void addDrugsForHorsesOfNoTime(ArrayList<PendingDrug> list, long dayStart, long dayEnd, boolean isToday) {
        long now = now();
        // For a day other than today the checks use its noon, a moment inside that day.
        long when = isToday ? now : dayStart + 12 * HOUR;
        HorseDB horseDB = HorseDB.getInstance();
        Set<Procedure> listed = new HashSet<>();
        // The procedures already in the list, so a drug is not added twice.
        for (PendingDrug pendingDrug : list) {
            listed.add(pendingDrug.getProcedure());
        }
        for (HorsePendingAdminDrug d : activePending(null)) {
            if (!hasNoSpecificTime(d)) {
                continue;
            }
            Horse horse = horseDB != null ? horseDB.getSearchableHorse(d.getMicrochip()) : null;
            if (horse == null || horse.isOffProperty() || horse.isSold() || horse.isDeceased()
                    || !bringUpToDate(d, now)) {
                continue;
            }
            long start = nz(d.getStartDate());
            // A course starting after this day is not due on it.
            if (start >= dayEnd) {
                continue;
            }
            boolean due;
            switch (d.getRepeat()) {
                case Procedure.REPEAT_EVERY_DAYS:
                    due = d.drugDueOnWeekday(when) && when <= d.repeatEndDate();
                    break;
                case Procedure.REPEAT_ONCE:
                case Procedure.REPEAT_EVERY:
                case Procedure.REPEAT_NONE:
                    due = d.showRepeatDrugOfNoTime(when);
                    break;
                default:
                    // Other repeats are due on their start day.
                    due = start >= dayStart && start < dayEnd;
                    break;
            }
            long lastGiven = nz(d.getLastGiven());
            // A dose given at any moment of this day covers it.
            if (!due || (lastGiven >= dayStart && lastGiven < dayEnd)) {
                continue;
            }
            boolean alreadyListed = false;
            for (Procedure p : listed) {
                // The same pending row is recognised by its scheduledKey, the row id.
                if (p instanceof HorsePendingAdminDrug && ((HorsePendingAdminDrug) p).getScheduledKey() == d.getScheduledKey()) {
                    alreadyListed = true;
                    break;
                }
            }
            if (!alreadyListed) {
                list.add(new PendingDrug(horse, d, -1, getCurrentHorseLocation(d.getMicrochip()), false));
            }
        }
    }

    /**
     * A drug given by the day rather than at set hours.
     */
    private static boolean hasNoSpecificTime(HorsePendingAdminDrug d) {
        // No treatment hours but a non-zero frequency. Frequency 0, a single dose, is not
        // included: its start is its dose time.
        return d.getTreatmentTimesIntArray().length == 0 && d.frequencyInHours() != 0;
    }

    /**
     * Courses that start again after they finish: every N days, monthly, six-monthly, yearly.
     */
    private static boolean repeatsAfterCourse(HorsePendingAdminDrug d) {
        int repeat = d.getRepeat();
        // A positive repeat is a number of days; nextRepeatDue adds it to the start.
        return repeat > 0 || repeat == Procedure.REPEAT_START_OF_EACH_MONTH
                || repeat == Procedure.REPEAT_EVERY_6_MONTHS || repeat == Procedure.REPEAT_EVERY_12_MONTHS;
    }

    /**
     * The last moment a dose may fall in the course, in seconds.
     */
    private static long courseEnd(HorsePendingAdminDrug d) {
        long start = nz(d.getStartDate());
        int repeat = d.getRepeat();
        // These three repeats carry their own end.
        if (repeat == Procedure.REPEAT_ONCE || repeat == Procedure.REPEAT_EVERY || repeat == Procedure.REPEAT_EVERY_DAYS) {
            return d.repeatEndDate();
        }
        switch (d.getProlonged()) {
            case Procedure.DRUG_UNTIL_CANCELLED:
                // 4000 days, about eleven years, stands for no end; until foaling allows 400 days.
                return start + 4000 * DAY;
            case Procedure.DRUG_UNTIL_FOALING:
                return start + 400 * DAY;
            case Procedure.DRUG_UNTIL_DATE:
                if (d.getUntilTS() > 0) return d.getUntilTS();
                break;
        }
        int freq = d.frequencyInHours();
        if (freq == 0) {
            return start;
        }
        // calculateAndSetEndDate stores the time of the course's last dose.
        if (d.getEndDate() >= start) {
            return d.getEndDate();
        }
        // A duration of 0 counts as one day.
        int days = Math.max(1, d.getDuration());
        // Chained frequencies: for example, q36h for 3 days from Monday 10:00 ends Thursday 10:00.
        if (freq >= 24 && freq % 24 != 0) {
            return start + days * DAY;
        }
        // Otherwise the end of the last day: start Monday 10:00 with duration 3 ends at Wednesday
        // 23:59:59, one second before Thursday's midnight.
        return TimeUtils.startOfHourOfDayPlusDays(start, 0, days) - 1;
    }

    /**
     * The dose times of the course that fall in [from, to), each with the lastGiven threshold at
     * or after which that dose counts as given: [time, threshold]. Dose times follow the
     * frequency: "once" is the start; q36h-style frequencies chain from the start; otherwise the
     * treatment hours on every day (every n-th day for qNd), restricted to the repeat's days.
     */
    private static List<long[]> doseSlots(HorsePendingAdminDrug d, long from, long to) {
        List<long[]> result = new ArrayList<>();
        long start = nz(d.getStartDate());
        if (start <= 0) {
            return result;
        }
        long end = courseEnd(d);
        int freq = d.frequencyInHours();

        // [time, 1 if the dose belongs to the course]. Treatment hours on the start day before the
        // start are kept as 0 entries: they are not doses, but the first dose's threshold is
        // measured from the one before it.
        List<long[]> times = new ArrayList<>();
        if (freq == 0) {
            // A single dose at the start.
            times.add(new long[]{start, 1});
        } else if (freq >= 24 && freq % 24 != 0) {
            long step = freq * HOUR;
            long first = start;
            if (from - step > start) {
                // The chain is started one to two steps before "from", so the first dose in range
                // has its predecessor for the threshold. For example, start 0, step 36 h, from 100
                // h: first is 36 h, then 72 h and 108 h.
                first = start + ((from - step - start) / step) * step;
            }
            for (long t = first; t < to && t <= end; t += step) {
                times.add(new long[]{t, 1});
            }
        } else {
            int[] hours = d.getTreatmentTimesIntArray();
            if (hours.length == 0) {
                return result;
            }
            // Daily for 24 hours or less; q48h gives every 2nd day, q72h every 3rd.
            int dayStep = freq > 24 ? freq / 24 : 1;
            long startDay = TimeUtils.startOfHourOfDay(start, 0);
            // One day more than a step before "from", so the first dose in range has the dose
            // before it for its threshold.
            long firstDay = Math.max(startDay, TimeUtils.startOfHourOfDayPlusDays(from, 0, -(dayStep + 1)));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(firstDay * 1000L);
            // guard caps the walk at 20000 days; the real stop is reaching "to" or the course end.
            for (int guard = 0; guard < 20000; guard++) {
                long dayTS = cal.getTimeInMillis() / 1000L;
                if (dayTS >= to || dayTS > end) {
                    break;
                }
                int dayIndex = TimeUtils.daysBetweenDatesWithLong(startDay, dayTS);
                // Days are counted from the start day, so a q48h course is due on days 0, 2, 4
                // after it.
                boolean dueToday = dayIndex % dayStep == 0;
                // Weekday and repeat-day checks are made at noon, well clear of either midnight.
                long noon = dayTS + 12 * HOUR;
                if (dueToday && d.getRepeat() == Procedure.REPEAT_EVERY_DAYS) {
                    dueToday = d.drugDueOnWeekday(noon);
                } else if (dueToday && (d.getRepeat() == Procedure.REPEAT_EVERY || d.getRepeat() == Procedure.REPEAT_ONCE)
                        && d.getRepeatDays() > 1) {
                    dueToday = d.repeatDrugDueOnDate(noon);
                }
                if (dueToday) {
                    for (int hour : hours) {
                        // The clone lets cal go on marking the day being walked.
                        Calendar slot = (Calendar) cal.clone();
                        // Hour 24 (and a time moved past midnight by a zone change) is on the
                        // next day.
                        slot.add(Calendar.DATE, Math.floorDiv(hour, 24));
                        slot.set(Calendar.HOUR_OF_DAY, Math.floorMod(hour, 24));
                        slot.set(Calendar.MINUTE, 0);
                        slot.set(Calendar.SECOND, 0);
                        slot.set(Calendar.MILLISECOND, 0);
                        long t = slot.getTimeInMillis() / 1000L;
                        // A minute of slack: the start is often set to the first dose time.
                        if (t <= end + 60) {
                            // Times before the start (with 60 seconds of slack) are kept as 0
                            // entries: not doses, but the previous dose for the first one's
                            // threshold.
                            times.add(new long[]{t, t >= start - 60 ? 1 : 0});
                        }
                    }
                }
                cal.add(Calendar.DATE, 1);
            }
            // Hours within a day need not be in order, and an hour moved past midnight falls among
            // the next day's doses.
            Collections.sort(times, new Comparator<long[]>() {
                @Override
                public int compare(long[] a, long[] b) {
                    return Long.compare(a[0], b[0]);
                }
            });
        }

        long previous = -1;
        for (long[] entry : times) {
            long t = entry[0];
            // For example, q12h at 8 and 20: a first dose at 08:00 with nothing before it is
            // measured from midnight, so its threshold is 05:12; 20:00 after 08:00 gives 15:48.
            long base = previous >= 0 ? previous : TimeUtils.startOfHourOfDay(t, 0);
            long threshold = base + ((t - base) * 65) / 100;
            // Entries outside [from, to) and before the start are not returned, but each still
            // serves as the previous dose for the next.
            if (entry[1] == 1 && t >= from && t < to) {
                result.add(new long[]{t, threshold});
            }
            previous = t;
        }
        return result;
    }

    /**
     * True when the course needs no further doses: it was stopped, an until-foaling mare is no
     * longer in foal, it ended more than a grace period ago (2 days for sub-daily frequencies, 5
     * otherwise), or its last dose has been given.
     */
    private boolean isFinished(HorsePendingAdminDrug d, long now) {
        if (d.isStopped() || d.getDeleted() > 0) {
            return true;
        }
        if (d.getProlonged() == HorsePendingAdminDrug.UNTIL_FOALING && ReproDB.getInstance() != null) {
            MareData data = ReproDB.getInstance().mareDataForHorse(d.getMicrochip(), null, this);
            if (data != null && !data.isCovered()) {
                return true;
            }
        }
        long end = courseEnd(d);
        int freq = d.frequencyInHours();
        // Grace after the course end: a daily course that ended 6 days ago counts as finished even
        // if its last dose was never recorded.
        long grace = freq < 24 ? 2 * DAY : 5 * DAY;
        if (now - end > grace) {
            return true;
        }
        // Drugs given by the day have no last dose slot to check.
        if (hasNoSpecificTime(d)) {
            return false;
        }
        long start = nz(d.getStartDate());
        // The window reaches back three days plus one dose interval before the end, and one second
        // past the end and its 60 seconds of slack, so the course's last dose is in it; an empty
        // window leaves the course running.
        List<long[]> last = doseSlots(d, Math.max(start - 60, end - 3 * DAY - freq * HOUR), end + 61);
        if (last.isEmpty()) {
            return false;
        }
        return nz(d.getLastGiven()) >= last.get(last.size() - 1)[1];
    }

    /**
     * Moves a finished repeating course on to its next repeat, or stops a finished course. Returns
     * false when the drug has nothing more to give.
     */
    private boolean bringUpToDate(HorsePendingAdminDrug d, long now) {
        if (!isFinished(d, now)) {
            return true;
        }
        if (repeatsAfterCourse(d) && d.getDeleted() == 0 && !d.isStopped()) {
            // Repeats are stepped one at a time until a course is not yet finished, at most 1000
            // times. lastGiven and the end are cleared so the new course is measured from scratch
            // and courseEnd works it out again.
            int guard = 0;
            do {
                d.updateForNextRepeat();
                d.setLastGiven(0L);
                d.setEndDate(0);
                guard++;
            } while (guard < 1000 && isFinished(d, now));
            d.setUpdated(now);
            // Saved unsynced, so the new start reaches the server on the next sync.
            updatePendingDrug(d, false);
            return true;
        }
        // A course that neither repeats nor continues is stopped, and false tells callers to skip
        // it.
        d.setStoppedTS(now);
        d.setUpdated(now);
        updatePendingDrug(d, false);
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Withdrawal arithmetic used by Drug
    // ---------------------------------------------------------------------------------------

    /**
     * The rule and state the horse competes under: its own rule, else the rule already applied to
     * the horse object, else the user's default.
     */
    private Object[] ruleAndStateFor(Horse horse) {
        if (horse != null) {
            // Returns an Object array of a Rule and a UsState; callers cast both entries.
            HorseRule horseRule = getHorseRule(horse.getMicrochip());
            if (horseRule != null && horseRule.getRule() != null) {
                return new Object[]{horseRule.getRule(), horseRule.getState()};
            }
            if (horse.getRulesSet() != null) {
                return new Object[]{horse.getRulesSet(), horse.getRulesSetState() != null ? UsState.getStateByCode(horse.getRulesSetState()) : null};
            }
        }
        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails != null && userDetails.getDefaultRule() != null) {
            return new Object[]{userDetails.getDefaultRule(), userDetails.getDefaultState()};
        }
        // With nothing set, Rule.NONE and no state.
        return new Object[]{Rule.NONE, null};
    }

    /**
     * The horse's administered records (not deleted) given since sinceTS.
     */
    private List<HorsePendingAdminDrug> recentAdministered(Horse horse, long sinceTS) {
        List<HorsePendingAdminDrug> result = new ArrayList<>();
        if (horse == null || horse.getMicrochip() == null) {
            return result;
        }
        open();
        // Not filtered by farm; filtered by the time given, not by ts.
        Cursor cursor = database.rawQuery(DRUG_SELECT + "from administered where microchip=? and deleted=0 "
                        + "and (case when administeredTS > 0 then administeredTS else ts end) >= cast(? as integer)",
                new String[]{horse.getMicrochip(), String.valueOf(sinceTS)});
        while (cursor.moveToNext()) {
            result.add(drugFromCursor(cursor, true));
        }
        cursor.close();
        return result;
    }

    /**
     * Hours a drug stays relevant under a rule: its rule withdrawal, else its best guess, else 48.
     */
    private static int activeWindowHours(Drug drug, Rule rule, UsState state) {
        int hours = 0;
        if (rule != null) {
            hours = drug.getWithdrawalDays(state, rule);
            if (hours <= 0) {
                hours = drug.getBestGuessWithdrawalDays(state, rule);
            }
        }
        // Every caller treats the result as hours, multiplying it by HOUR; 48 is used when the
        // drug gives no positive value.
        return hours > 0 ? hours : 48;
    }

    /**
     * The dose of drugId that counts at time: adminAmount plus what is left of every earlier
     * dose of the same drug given in the previous "days" days, each earlier dose weighted by the
     * part of withdrawalHours still to run at time. For example with 48 hours, a dose of 10 given
     * 12 hours before adds 7.5.
     */
    public synchronized float totalcalculatedDoseIncludingPrevious(Horse horse, int drugId, float adminAmount, int withdrawalHours, int days, long time) {
        float total = adminAmount;
        if (horse == null || withdrawalHours <= 0) {
            return total;
        }
        // days below 1 count as 1. Records given after "time" are skipped below.
        for (HorsePendingAdminDrug previous : recentAdministered(horse, time - Math.max(days, 1) * DAY)) {
            if (previous.getPk() != drugId) continue;
            long given = administeredTime(previous);
            if (given > time) continue;
            double hoursSince = (time - given) / 3600.0;
            // A dose given withdrawalHours or more before "time" adds nothing.
            if (hoursSince < withdrawalHours) {
                total += (float) (previous.getAmount() * (withdrawalHours - hoursSince) / withdrawalHours);
            }
        }
        return total;
    }

    /**
     * HISA stacking for giving drug to horse now: [1, withdrawal hours, detection hours] when other
     * drugs of the same stacking group are still within their detection time (the second stacking
     * level for two or more of them), else [0, the drug's own HISA withdrawal, its detection
     * time].
     */
    public synchronized ArrayList<Integer> withdrawalInformationForStackingDruginHorse(Horse horse, Drug drug) {
        ArrayList<Integer> result = new ArrayList<>();
        // HISA_Calculation, when positive, is used in place of HISA_withdrawal.
        int ownWithdrawal = drug == null ? 0 : (drug.getHISA_Calculation() > 0 ? drug.getHISA_Calculation() : drug.getHISA_withdrawal());
        int ownDetection = drug == null ? 0 : drug.getHISA_Detection_time();
        result.add(0);
        result.add(ownWithdrawal);
        result.add(ownDetection);
        // Without a stacking group, or without horse or drug, the drug's own values are returned.
        if (horse == null || drug == null || drug.getHISA_Stacking() <= 0) {
            return result;
        }
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        long now = now();
        Set<Integer> others = new HashSet<>();
        // Other drugs given in the last 60 days; the new drug itself is left out.
        for (HorsePendingAdminDrug previous : recentAdministered(horse, now - 60 * DAY)) {
            if (previous.getPk() == drug.getId()) continue;
            Drug previousDrug = drugsDB != null ? drugsDB.getDrugById(previous.getPk()) : null;
            if (previousDrug == null || previousDrug.getHISA_Stacking() != drug.getHISA_Stacking()) continue;
            // A previous drug counts while the longer of its detection time and withdrawal has not
            // run out.
            int window = Math.max(previousDrug.getHISA_Detection_time(), previousDrug.getHISA_withdrawal());
            if (window > 0 && administeredTime(previous) + window * HOUR > now) {
                // Counted by drug, so two doses of one other drug count once.
                others.add(previous.getPk());
            }
        }
        // Two or more other drugs use the second level when it has a withdrawal; otherwise any
        // other drug falls back to the first level. For example, two others and no second-level
        // withdrawal give the first level.
        if (others.size() >= 2 && drug.getHISA_Stacking_2_Withdrawal() > 0) {
            result.set(0, 1);
            result.set(1, drug.getHISA_Stacking_2_Withdrawal());
            result.set(2, drug.getHISA_Stacking_2_Detection());
        } else if (!others.isEmpty() && drug.getHISA_Stacking_1_Withdrawal() > 0) {
            result.set(0, 1);
            result.set(1, drug.getHISA_Stacking_1_Withdrawal());
            result.set(2, drug.getHISA_Stacking_1_Detection());
        }
        return result;
    }

    /**
     * The longest withdrawal (hours) among other NSAIDs given to the horse that are still within
     * it, under the horse's rule; 0 when there is none.
     */
    public synchronized int withdrawalForNSAIDDruginHorse(Horse horse, int drugId) {
        if (horse == null) {
            return 0;
        }
        Object[] ruleState = ruleAndStateFor(horse);
        Rule rule = (Rule) ruleState[0];
        UsState state = (UsState) ruleState[1];
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        if (drugsDB == null || rule == null) {
            return 0;
        }
        long now = now();
        int longest = 0;
        // Only doses of the last 30 days are looked at, and the drug being given is left out.
        for (HorsePendingAdminDrug previous : recentAdministered(horse, now - 30 * DAY)) {
            if (previous.getPk() == drugId) continue;
            Drug previousDrug = drugsDB.getDrugById(previous.getPk());
            if (previousDrug == null || !previousDrug.isNSAID(rule, state)) continue;
            int hours = activeWindowHours(previousDrug, rule, state);
            if (administeredTime(previous) + hours * HOUR > now) {
                longest = Math.max(longest, hours);
            }
        }
        return longest;
    }

    /**
     * True when the same drug was given to the horse within its withdrawal time under the
     * horse's rule.
     */
    public synchronized boolean isSameDrugInHorse(Horse horse, int drugId) {
        if (horse == null) {
            return false;
        }
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        Drug drug = drugsDB != null ? drugsDB.getDrugById(drugId) : null;
        if (drug == null) {
            return false;
        }
        Object[] ruleState = ruleAndStateFor(horse);
        int window = activeWindowHours(drug, (Rule) ruleState[0], (UsState) ruleState[1]);
        long now = now();
        // The look-back equals the drug's window, so any matching dose found is inside it; a dose
        // recorded with a time after now does not count.
        for (HorsePendingAdminDrug previous : recentAdministered(horse, now - window * HOUR)) {
            if (previous.getPk() == drugId && administeredTime(previous) <= now) {
                return true;
            }
        }
        return false;
    }

    /**
     * The standard dose left for a repeat dose of drugId: the rule's standard dose less what
     * remains of earlier doses within the withdrawal time (each weighted as in
     * totalcalculatedDoseIncludingPrevious), never below a tenth of the standard dose. Dividing
     * the new amount by it gives how far over the standard the horse now is.
     */
    public synchronized double effectiveDoseForRepeatDrug(Horse horse, int drugId, double adminAmount) {
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        Drug drug = drugsDB != null ? drugsDB.getDrugById(drugId) : null;
        if (drug == null) {
            // Without a drug or standard dose, the amount itself (or 1 when it is not positive) is
            // returned, so a caller dividing by the result stays finite.
            return adminAmount > 0 ? adminAmount : 1;
        }
        Object[] ruleState = ruleAndStateFor(horse);
        Rule rule = (Rule) ruleState[0];
        UsState state = (UsState) ruleState[1];
        double standardDose = rule != null ? drug.getStandardDose(rule, state) : 0;
        if (standardDose <= 0) {
            standardDose = drug.getDose1();
        }
        if (standardDose <= 0) {
            return adminAmount > 0 ? adminAmount : 1;
        }
        int window = activeWindowHours(drug, rule, state);
        long now = now();
        double residual = 0;
        for (HorsePendingAdminDrug previous : recentAdministered(horse, now - window * HOUR)) {
            if (previous.getPk() != drugId) continue;
            double hoursSince = (now - administeredTime(previous)) / 3600.0;
            if (hoursSince >= 0 && hoursSince < window) {
                // For example, a standard dose of 10, a 48-hour window and a dose of 10 given 12
                // hours ago leave 7.5, so 2.5 is returned; the floor is 1.0, a tenth of 10.
                residual += previous.getAmount() * (window - hoursSince) / window;
            }
        }
        return Math.max(standardDose - residual, standardDose * 0.1);
    }

    // ---------------------------------------------------------------------------------------
    // Competition rule per horse
    // ---------------------------------------------------------------------------------------

    public synchronized HorseRule getHorseRule(String microchip) {
        if (microchip == null) {
            return null;
        }
        open();
        // Should several rows exist for the horse, the one with the latest syncTS is used.
        Cursor cursor = database.rawQuery("select rule, state, syncTS from horse_rules where microchip=? and farm=? order by syncTS desc limit 1",
                new String[]{microchip, currentFarm()});
        HorseRule horseRule = null;
        if (cursor.moveToFirst()) {
            String code = cursor.getString(1);
            UsState state = (code == null || code.isEmpty()) ? null : UsState.getStateByCode(code);
            horseRule = new HorseRule(microchip, Rule.getRuleById(cursor.getInt(0)), state, cursor.getLong(2));
        }
        cursor.close();
        return horseRule;
    }

    public boolean doesHorseHaveRule(String microchip) {
        return getHorseRule(microchip) != null;
    }

    private static long syncTSOf(HorseRule horseRule) {
        try {
            // Reads syncTS from HorseRule's JSON text, using now when it is missing or the text
            // does not parse.
            return new JSONObject(horseRule.toString()).optLong("syncTS", now());
        } catch (JSONException e) {
            return now();
        }
    }

    private ContentValues ruleValues(HorseRule horseRule, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("microchip", horseRule.getMicrochip());
        values.put("farm", currentFarm());
        values.put("rule", horseRule.getRule() != null ? horseRule.getRule().ordinal() : Rule.NONE.ordinal());
        values.put("state", horseRule.getState() != null ? horseRule.getState().getCode() : "");
        values.put("syncTS", syncTSOf(horseRule));
        values.put("synced", synced ? 1 : 0);
        return values;
    }

    public synchronized void insertHorseRule(HorseRule horseRule) {
        open();
        // Delete then insert keeps one row per horse and farm, saved unsynced for upload.
        database.delete("horse_rules", "microchip=? and farm=?", new String[]{horseRule.getMicrochip(), currentFarm()});
        database.insert("horse_rules", null, ruleValues(horseRule, false));
    }

    /**
     * synced true means the rule came from the server.
     */
    public synchronized void updateHorseRule(HorseRule horseRule, boolean synced) {
        open();
        // Updates the horse's row in the current farm, inserting one when none exists.
        int rows = database.update("horse_rules", ruleValues(horseRule, synced), "microchip=? and farm=?",
                new String[]{horseRule.getMicrochip(), currentFarm()});
        if (rows == 0) {
            database.insert("horse_rules", null, ruleValues(horseRule, synced));
        }
    }

    /**
     * Sets on the horse object the rule (never null; NONE when nothing is set) and state code it
     * competes under.
     */
    public void applyRulesToHorse(Horse horse) {
        if (horse == null) {
            return;
        }
        // Unlike ruleAndStateFor, a rule already on the horse object is not consulted: it is
        // overwritten with the stored rule or the user's default.
        HorseRule horseRule = getHorseRule(horse.getMicrochip());
        Rule rule;
        UsState state;
        if (horseRule != null && horseRule.getRule() != null) {
            rule = horseRule.getRule();
            state = horseRule.getState();
        } else {
            UserDetails userDetails = UserDetails.getInstance();
            rule = userDetails != null ? userDetails.getDefaultRule() : null;
            state = userDetails != null ? userDetails.getDefaultState() : null;
        }
        horse.setRulesSet(rule != null ? rule : Rule.NONE);
        horse.setRulesSetState(state != null ? state.getCode() : null);
    }

    // ---------------------------------------------------------------------------------------
    // Custom withdrawal times
    // ---------------------------------------------------------------------------------------

    /**
     * A drug's withdrawal hours and dose under rule and state, the starting point for its custom
     * time.
     */
    private static int baseWithdrawal(Drug drug, Rule rule, UsState state) {
        // A custom or missing rule starts from the TB values.
        if (rule == null || rule == Rule.CUSTOM) {
            rule = Rule.TB;
        }
        // Without a rule there is no withdrawal to start from.
        if (rule == Rule.NONE || rule == Rule.NOT_INVOLVED) {
            return 0;
        }
        // Tried in turn until one gives a positive number of hours; 0 when none does.
        int hours = drug.getStandardWithdrawalDays(rule, state, 5.0);
        if (hours <= 0) {
            hours = drug.getWithdrawalDays(state, rule);
        }
        if (hours <= 0) {
            hours = drug.getBestGuessWithdrawalDays(state, rule);
        }
        return Math.max(hours, 0);
    }

    private ContentValues customValues(CustomWithdrawalDrug cwd, String farm, long updated, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("pk", cwd.getPk());
        values.put("farm", farm);
        values.put("withdrawal", cwd.getWithdrawal());
        values.put("modified", cwd.getModified());
        values.put("dose", cwd.getDose());
        values.put("dose2", cwd.getDose2());
        values.put("updated", updated);
        values.put("synced", synced ? 1 : 0);
        return values;
    }

    private CustomWithdrawalDrug seedCustomWithdrawal(Drug drug, String farm, UsState state, Rule rule) {
        Rule baseRule = (rule == null || rule == Rule.CUSTOM) ? Rule.TB : rule;
        double dose = drug.getDose(state, baseRule);
        if (dose <= 0) {
            dose = drug.getDose1();
        }
        double dose2 = drug.getDose2() != null ? drug.getDose2() : 0;
        CustomWithdrawalDrug cwd = new CustomWithdrawalDrug(drug.getId(), baseWithdrawal(drug, rule, state), 0, dose, dose2, farm, 0L);
        // Seeded rows count as synced with time 0, so custom times edited on another device win.
        database.insertWithOnConflict("custom_withdrawals", null, customValues(cwd, farm, 0, true), SQLiteDatabase.CONFLICT_IGNORE);
        return cwd;
    }

    /**
     * Adds a custom time for every drug in the list that the farm has none for yet, starting from
     * the drug's time under the given rule and state.
     */
    public synchronized void insertDrugsCustomWithdrawals(List<Drug> drugs, String farm, UsState state, Rule rule) {
        open();
        database.beginTransaction();
        try {
            for (Drug drug : drugs) {
                seedCustomWithdrawal(drug, nz(farm), state, rule);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized int getMaxPkForCustomWithdrawal(String farm) {
        open();
        Cursor cursor = database.rawQuery("select max(pk) from custom_withdrawals where farm=?", new String[]{nz(farm)});
        // max() over no rows is NULL, reported as 0.
        int max = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
        cursor.close();
        return max;
    }

    public synchronized Map<Integer, CustomWithdrawalDrug> getCustomWithdrawalDrugsById(String farm) {
        Map<Integer, CustomWithdrawalDrug> result = new HashMap<>();
        open();
        Cursor cursor = database.rawQuery("select pk, withdrawal, modified, dose, dose2, farm, updated, synced from custom_withdrawals where farm=?",
                new String[]{nz(farm)});
        while (cursor.moveToNext()) {
            CustomWithdrawalDrug cwd = new CustomWithdrawalDrug(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5), cursor.getLong(6));
            cwd.setSynced(cursor.getInt(7) == 1);
            // Keyed by drug pk, one entry per drug since pk and farm are the primary key.
            result.put(cwd.getPk(), cwd);
        }
        cursor.close();
        return result;
    }

    /**
     * The current farm's custom time for a drug. A drug the farm has no time for yet gets one from
     * the user's custom base rule. Null only for a drug the catalogue does not know.
     */
    public synchronized CustomWithdrawalDrug getCustomWithdrawalDrug(int pk) {
        open();
        String farm = currentFarm();
        Cursor cursor = database.rawQuery("select pk, withdrawal, modified, dose, dose2, farm, updated, synced from custom_withdrawals where farm=? and pk=?",
                new String[]{farm, String.valueOf(pk)});
        CustomWithdrawalDrug cwd = null;
        if (cursor.moveToFirst()) {
            cwd = new CustomWithdrawalDrug(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5), cursor.getLong(6));
            cwd.setSynced(cursor.getInt(7) == 1);
        }
        cursor.close();
        // Reading a drug the farm has no time for writes a seeded row as a side effect.
        if (cwd == null) {
            DrugsDB drugsDB = DrugsDB.getInstance(context);
            Drug drug = drugsDB != null ? drugsDB.getDrugById(pk) : null;
            if (drug != null) {
                UserDetails userDetails = UserDetails.getInstance();
                cwd = seedCustomWithdrawal(drug, farm,
                        userDetails != null ? userDetails.getCustomState() : null,
                        userDetails != null ? userDetails.getCustomRule() : null);
            }
        }
        return cwd;
    }

    /**
     * Saves the entries the user changed (modified set) and uploads them.
     */
    public void updateCustomWithdrawalDrugs(ArrayList<CustomWithdrawalDrug> drugs) {
        synchronized (this) {
            open();
            long now = now();
            database.beginTransaction();
            try {
                for (CustomWithdrawalDrug cwd : drugs) {
                    // Only entries marked modified are saved; the others are left as they are.
                    if (cwd.getModified() == 0) continue;
                    String farm = (cwd.getFarm() != null && !cwd.getFarm().isEmpty()) ? cwd.getFarm() : currentFarm();
                    cwd.setSynced(false);
                    // REPLACE overwrites the farm's row for the drug, stamped now and unsynced.
                    database.insertWithOnConflict("custom_withdrawals", null, customValues(cwd, farm, now, false),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // Called after the lock is released; syncRecords takes it itself.
        syncRecords(null);
    }

    // ---------------------------------------------------------------------------------------
    // Horse locations
    // ---------------------------------------------------------------------------------------

    private static HorseLocation locationFromCursor(Cursor c) {
        // deletedTS 0 means not deleted and becomes null.
        long deletedTS = c.getLong(10);
        return new HorseLocation(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4),
                c.getInt(5) == 1, c.getInt(6) == 1, c.getString(7), c.getLong(8), c.getString(9),
                deletedTS > 0 ? deletedTS : null, c.getString(11));
    }

    /**
     * Records where the horse is now. All three empty clears its location.
     */
    public synchronized void addLocationForHorse(String stall, String barn, String field, String microchip, String user, String farm) {
        open();
        long ts = now();
        // Not filtered by farm, so ts stays unique for the horse across farms. For example, if the
        // horse's newest entry has ts 1000 and now is 1000, the new entry gets 1001.
        Cursor cursor = database.rawQuery("select max(ts) from locations where microchip=?", new String[]{microchip});
        if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) >= ts) {
            ts = cursor.getLong(0) + 1;
        }
        cursor.close();
        // A new entry starts with syncTS equal to its ts, unsynced and not deleted.
        HorseLocation location = new HorseLocation(microchip, nz(stall), nz(barn), nz(field), ts, false, false,
                nz(user), ts, "", null, nz(farm));
        ContentValues values = locationValues(location, false);
        database.insert("locations", null, values);
        // The cache is only updated while it holds this farm.
        if (locationsFarm != null && locationsFarm.equals(farm)) {
            currentLocations.put(microchip, location);
        }
    }

    private static ContentValues locationValues(HorseLocation location, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("microchip", location.getMicrochip());
        values.put("stall", location.getStall());
        values.put("barn", location.getBarn());
        values.put("field", location.getField());
        // An entry without a syncTS stores its ts there.
        values.put("syncTS", location.getSyncTS() != null ? location.getSyncTS() : location.getTs());
        values.put("user", nz(location.getUser()));
        values.put("ts", location.getTs());
        values.put("farm", nz(location.getFarm()));
        values.put("deleted", location.isDeleted() ? 1 : 0);
        values.put("deletedUser", nz(location.getDeletedUser()));
        values.put("deletedTS", location.getDeletedTS() != null ? location.getDeletedTS() : 0);
        values.put("synced", synced ? 1 : 0);
        return values;
    }

    /**
     * Saves a deletion or restore of a location entry and uploads it on the next sync.
     */
    public synchronized void updateHorseLocation(HorseLocation location) {
        open();
        ContentValues values = new ContentValues();
        // Only the deletion fields and synced change; the rest of the entry is kept.
        values.put("deleted", location.isDeleted() ? 1 : 0);
        values.put("deletedUser", nz(location.getDeletedUser()));
        values.put("deletedTS", location.getDeletedTS() != null ? location.getDeletedTS() : 0);
        values.put("synced", 0);
        location.setSynced(false);
        // Matched by horse and ts in any farm, the same key addLocationForHorse keeps unique.
        database.update("locations", values, "microchip=? and ts=?",
                new String[]{location.getMicrochip(), String.valueOf(location.getTs())});
        // The changed entry may have been the current one, so the cache entry is read again.
        refreshCachedLocation(location.getMicrochip());
    }

    private void refreshCachedLocation(String microchip) {
        // Nothing to refresh while no farm's locations are cached.
        if (locationsFarm != null) {
            HorseLocation current = queryCurrentLocation(microchip);
            if (current != null) {
                currentLocations.put(microchip, current);
            } else {
                currentLocations.remove(microchip);
            }
        }
    }

    private HorseLocation queryCurrentLocation(String microchip) {
        open();
        Cursor cursor = database.rawQuery(LOCATION_SELECT + "where microchip=? and farm=? and deleted=0 order by ts desc limit 1",
                new String[]{microchip, currentFarm()});
        HorseLocation location = cursor.moveToFirst() ? locationFromCursor(cursor) : null;
        cursor.close();
        return location;
    }

    /**
     * The horse's newest location entry that is not deleted, or null.
     */
    public synchronized HorseLocation getCurrentHorseLocation(String microchip) {
        if (microchip == null) {
            return null;
        }
        if (locationsFarm != null && locationsFarm.equals(currentFarm())) {
            // With the cache loaded for this farm, a horse not in it has no location and no query
            // is made.
            return currentLocations.get(microchip);
        }
        return queryCurrentLocation(microchip);
    }

    /**
     * Loads every horse's current location of the farm at once, for screens that list many horses.
     */
    public synchronized void loadHorseLocationsForFarm(String farm) {
        open();
        currentLocations.clear();
        Cursor cursor = database.rawQuery(LOCATION_SELECT + "where farm=? and deleted=0 order by microchip, ts desc",
                new String[]{nz(farm)});
        // Rows come newest first within each horse, so the first row seen per microchip is its
        // current location.
        while (cursor.moveToNext()) {
            String microchip = cursor.getString(0);
            if (!currentLocations.containsKey(microchip)) {
                currentLocations.put(microchip, locationFromCursor(cursor));
            }
        }
        cursor.close();
        // Set after loading, so the cache is only used once it is full.
        locationsFarm = nz(farm);
    }

    /**
     * Every location entry of the horse, deleted ones included, newest first.
     */
    public synchronized ArrayList<HorseLocation> getAllHorseLocationsForHorse(String microchip) {
        ArrayList<HorseLocation> result = new ArrayList<>();
        open();
        Cursor cursor = database.rawQuery(LOCATION_SELECT + "where microchip=? and farm=? order by ts desc",
                new String[]{nz(microchip), currentFarm()});
        while (cursor.moveToNext()) {
            result.add(locationFromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Sorts in place by barn, then stall (names with trailing numbers in number order), then
     * newest first.
     */
    public void sortHorseLocations(ArrayList<HorseLocation> locations) {
        Collections.sort(locations, new Comparator<HorseLocation>() {
            @Override
            public int compare(HorseLocation a, HorseLocation b) {
                int cmp = HorseLocation.compareLocation(a.getBarn(), b.getBarn());
                if (cmp != 0) return cmp;
                // Compared through HorseLocation.compareLocation, the barn first and then the
                // stall.
                cmp = HorseLocation.compareLocation(a.getStall(), b.getStall());
                if (cmp != 0) return cmp;
                return Long.compare(b.getTs(), a.getTs());
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Reminders
    // ---------------------------------------------------------------------------------------

    /**
     * Reminds the user before the course starts.
     */
    public void addStartRemindersForDrug(List<String> microchips, HorsePendingAdminDrug d) {
        // A course without a start date gets no reminders, since createReminders ignores a due
        // time of 0.
        createReminders(microchips, d, nz(d.getStartDate()));
    }

    /**
     * Reminds the user before the course's next repeat is due.
     */
    public void addRepeatRemindersForDrug(List<String> microchips, HorsePendingAdminDrug d) {
        // Courses that do not repeat give 0 and get no reminders.
        long due = nextRepeatDue(d);
        if (due > 0) {
            createReminders(microchips, d, due);
        }
    }

    /**
     * When the course next starts again, from its current start; 0 if it does not repeat.
     */
    private static long nextRepeatDue(HorsePendingAdminDrug d) {
        long start = nz(d.getStartDate());
        if (start <= 0) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start * 1000L);
        int repeat = d.getRepeat();
        if (repeat > 0) {
            // For example, repeat 28 from the 3rd at 08:00 gives the 31st at 08:00 (or the next
            // month's date), keeping the time of day.
            cal.add(Calendar.DATE, repeat);
        } else if (repeat == Procedure.REPEAT_START_OF_EACH_MONTH) {
            // Day 1 first, then a month on: the 15th of January gives the 1st of February at the
            // same time.
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 1);
        } else if (repeat == Procedure.REPEAT_EVERY_6_MONTHS) {
            // Calendar clamps the day: 31 August plus six months gives the last day of February.
            cal.add(Calendar.MONTH, 6);
        } else if (repeat == Procedure.REPEAT_EVERY_12_MONTHS) {
            cal.add(Calendar.MONTH, 12);
        } else if (repeat == Procedure.REPEAT_ONCE || repeat == Procedure.REPEAT_EVERY) {
            // A repeat without repeat days does not come again.
            if (d.getRepeatDays() <= 0) return 0;
            return d.nextRepeatTimestamp();
        } else if (repeat == Procedure.REPEAT_EVERY_DAYS) {
            if (d.getWeekDayMask() == 0) {
                cal.add(Calendar.DATE, 1);
            } else {
                // Steps a day at a time until a day passes drugDueOnWeekday.
                do {
                    cal.add(Calendar.DATE, 1);
                } while (!d.drugDueOnWeekday(cal.getTimeInMillis() / 1000L));
            }
        } else {
            return 0;
        }
        return cal.getTimeInMillis() / 1000L;
    }

    /**
     * One reminder per enabled reminder day of the user (days before due, at the user's
     * notification hour), plus the drug's own reminder days; with none, one on the due day.
     * Reminders that would already be in the past are not made.
     */
    private synchronized void createReminders(List<String> microchips, HorsePendingAdminDrug d, long dueTS) {
        if (microchips == null || microchips.isEmpty() || dueTS <= 0) {
            return;
        }
        open();
        UserDetails userDetails = UserDetails.getInstance();
        Set<Integer> daysBefore = new HashSet<>();
        int hour = 9;
        boolean email = false;
        boolean app = true;
        String emailAddress = "";
        if (userDetails != null) {
            // Each enabled user reminder day with a positive value counts; the set drops
            // duplicates.
            if (userDetails.isFirstReminderEnabled() && userDetails.getFirstReminderDay() > 0) daysBefore.add(userDetails.getFirstReminderDay());
            if (userDetails.isSecondReminderEnabled() && userDetails.getSecondReminderDay() > 0) daysBefore.add(userDetails.getSecondReminderDay());
            if (userDetails.isThirdReminderEnabled() && userDetails.getThirdReminderDay() > 0) daysBefore.add(userDetails.getThirdReminderDay());
            hour = userDetails.getNotificationHourOfDay();
            email = userDetails.isEmailNotifications() && !nz(userDetails.getEmailNotificationsAddress()).isEmpty();
            emailAddress = nz(userDetails.getEmailNotificationsAddress());
            // The user asked to be reminded, so a reminder without email still notifies in the app.
            app = userDetails.isAppNotifications() || !email;
        }
        if (d.getReminderDays() > 0) {
            daysBefore.add(d.getReminderDays());
        }
        if (daysBefore.isEmpty()) {
            // With no reminder days at all, one reminder on the due day.
            daysBefore.add(0);
        }
        long now = now();
        List<Integer> sortedDays = new ArrayList<>(daysBefore);
        // Largest first, so reminders are made, and numbered, earliest first.
        Collections.sort(sortedDays, Collections.reverseOrder());
        int index = 0;
        for (int days : sortedDays) {
            // At the notification hour, clamped to 0..23, the given number of days before the due
            // date. For example, due Friday 14:00 with days 7 and 1 at hour 9: the previous Friday
            // 09:00 and Thursday 09:00.
            long reminderTS = TimeUtils.startOfHourOfDayPlusDays(dueTS, Math.max(0, Math.min(hour, 23)), -days);
            // On the due day itself a notification hour after the due time falls back to the due
            // time.
            if (days == 0 && reminderTS > dueTS) {
                reminderTS = dueTS;
            }
            if (reminderTS <= now) {
                continue;
            }
            // Milliseconds times ten leave room for ten ids per millisecond; taking the larger
            // with the last id plus one keeps ids increasing even if more are made in one
            // millisecond or the clock goes back.
            long reminderId = Math.max(System.currentTimeMillis() * 10 + (index++), lastReminderId + 1);
            lastReminderId = reminderId;
            Reminder reminder = new Reminder(reminderId, new ArrayList<>(microchips), d, email, app, emailAddress,
                    reminderTS, dueTS, false);
            // Stored under the current farm, unsynced for upload.
            database.insertWithOnConflict("reminders", null, reminderValues(reminder, currentFarm(), false),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static ContentValues reminderValues(Reminder reminder, String farm, boolean synced) {
        ContentValues values = new ContentValues();
        values.put("reminderId", reminder.getReminderId());
        values.put("farm", farm);
        // The microchips joined with ":", which reminderFromCursor splits on.
        values.put("microchips", android.text.TextUtils.join(":", reminder.getMicrochips()));
        HorsePendingAdminDrug d = reminder.getDrug();
        values.put("pk", d != null ? d.getPk() : 0);
        // With a drug attached its ts is used, otherwise the ts the reminder carries.
        values.put("drugTS", d != null ? d.getTs() : reminder.getDrugTS());
        values.put("drugName", nz(reminder.getDrugname()));
        values.put("email", reminder.isEmail() ? 1 : 0);
        values.put("emailAddress", reminder.getEmailAddress());
        values.put("notification", reminder.isNotification() ? 1 : 0);
        values.put("reminderTS", reminder.getReminderTS());
        values.put("dueTS", reminder.getDueTS());
        values.put("deleted", reminder.isDeleted() ? 1 : 0);
        values.put("synced", synced ? 1 : 0);
        return values;
    }

    private Reminder reminderFromCursor(Cursor c) {
        int pk = c.getInt(2);
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        Drug drug = drugsDB != null ? drugsDB.getDrugById(pk) : null;
        // An unknown drug pk falls back to the custom drug (pk 1), so the reminder still has a
        // record; with neither drug it gets none.
        if (drug == null && drugsDB != null) {
            drug = drugsDB.getDrugById(1);
        }
        String drugName = c.getString(4);
        HorsePendingAdminDrug d = null;
        if (drug != null) {
            UserDetails userDetails = UserDetails.getInstance();
            // A record built from the drug with the stored name and ts, so the reminder can show
            // the drug.
            d = new HorsePendingAdminDrug(drug, currentFarm(), userDetails != null ? userDetails.getName() : "", drugName);
            d.setTs(c.getLong(3));
        }
        List<String> microchips = new ArrayList<>();
        String joined = c.getString(1);
        if (joined != null && !joined.isEmpty()) {
            microchips.addAll(Arrays.asList(joined.split(":")));
        }
        // By position: 5 email, 7 notification, 6 email address, 8 reminder time, 9 due time, 11
        // synced.
        Reminder reminder = new Reminder(c.getLong(0), microchips, d, c.getInt(5) == 1, c.getInt(7) == 1,
                c.getString(6), c.getLong(8), c.getLong(9), c.getInt(11) == 1);
        reminder.setDrugname(drugName);
        reminder.setDeleted(c.getInt(10) == 1);
        // The stored pk is set back, since the record may carry the custom drug's pk instead.
        reminder.setDrugPk(pk);
        reminder.setDrugTS(c.getLong(3));
        return reminder;
    }

    /**
     * The farm's reminders still to come, soonest first.
     */
    public synchronized List<Reminder> getReminders() {
        List<Reminder> result = new ArrayList<>();
        open();
        // reminderTS has integer affinity, so SQLite converts the text argument to a number for
        // the comparison; reminders whose time has passed are left out.
        Cursor cursor = database.rawQuery(REMINDER_SELECT + "where farm=? and deleted=0 and reminderTS >= ? order by reminderTS asc",
                new String[]{currentFarm(), String.valueOf(now())});
        while (cursor.moveToNext()) {
            result.add(reminderFromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Saves a reminder the user changed or deleted, and uploads it.
     */
    public void updateReminder(Reminder reminder) {
        synchronized (this) {
            open();
            ContentValues values = new ContentValues();
            values.put("email", reminder.isEmail() ? 1 : 0);
            values.put("emailAddress", reminder.getEmailAddress());
            values.put("notification", reminder.isNotification() ? 1 : 0);
            values.put("reminderTS", reminder.getReminderTS());
            values.put("deleted", reminder.isDeleted() ? 1 : 0);
            values.put("synced", 0);
            reminder.setSynced(false);
            // Matched by reminder id in the current farm.
            database.update("reminders", values, "reminderId=? and farm=?",
                    new String[]{String.valueOf(reminder.getReminderId()), currentFarm()});
        }
        syncRecords(null);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications from the server
    // ---------------------------------------------------------------------------------------

    /**
     * The farm's notifications that the user has not deleted, newest first.
     */
    public synchronized List<Notification> loadNotifications(String farm) {
        List<Notification> result = new ArrayList<>();
        open();
        // Newest first; id breaks ties between notifications of the same second.
        Cursor cursor = database.rawQuery("select id, message, ts, read, farm from notifications where farm=? and deleted=0 order by ts desc, id desc",
                new String[]{nz(farm)});
        while (cursor.moveToNext()) {
            result.add(new Notification(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
                    cursor.getInt(3) == 1, cursor.getString(4)));
        }
        cursor.close();
        return result;
    }

    /**
     * The highest notification id held for the farm, deleted ones included, so they are not
     * downloaded again.
     */
    public synchronized int maxNotificationId(String farm) {
        open();
        Cursor cursor = database.rawQuery("select max(id) from notifications where farm=?", new String[]{nz(farm)});
        int max = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
        cursor.close();
        return max;
    }

    public synchronized void updateNotificationAsRead(Notification notification) {
        open();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // synced 0 makes the next syncNotifications report the id as read.
        values.put("synced", 0);
        notification.setRead(true);
        database.update("notifications", values, "id=? and farm=?",
                new String[]{String.valueOf(notification.getNotificationId()), nz(notification.getFarm())});
    }

    /**
     * Hides a notification. The row is kept, flagged, so it is not downloaded again, and the
     * deletion is reported with the next notifications sync.
     */
    public synchronized void deleteNotification(Notification notification) {
        open();
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("synced", 0);
        database.update("notifications", values, "id=? and farm=?",
                new String[]{String.valueOf(notification.getNotificationId()), nz(notification.getFarm())});
    }

    /**
     * Downloads the farm's notifications newer than lastNotificationId, reporting read and deleted
     * ones on the way. The callback gets the new notifications, on the main thread.
     */
    public void syncNotifications(UserDetails userDetails, long lastNotificationId, NotificationsSyncedCallback callback) {
        // Users who may not sync are told of an error at once, without a request.
        if (userDetails == null || !userDetails.isAuthorized() || userDetails.isDemoUser()) {
            if (callback != null) callback.notificationsSyncError();
            return;
        }
        long now = now();
        String farm = userDetails.getFarmCode();
        List<Long> reported = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        synchronized (this) {
            // now - last below 2 means within the same or the next second; for example last 100
            // and now 101 is refused, 102 goes ahead.
            if (now - lastNotificationSyncStarted < 2) {
                if (callback != null) callback.notificationsSyncError();
                return;
            }
            lastNotificationSyncStarted = now;
            int nonce = new SecureRandom().nextInt(100000000) + 10000000;
            body.append("nonce=").append(nonce)
                    .append("&name=").append(userDetails.getName())
                    .append("&farm=").append(farm)
                    .append("&password=").append(userDetails.getPasswordHash())
                    .append("&deviceId=").append(getDeviceId(sharedPreferences))
                    .append("&lastId=").append(lastNotificationId)
                    .append("&task=notifications");
            open();
            // synced != 1 picks rows at 0 and rows still at 2 from a request that never completed,
            // so those are reported again.
            Cursor cursor = database.rawQuery("select id, read, deleted from notifications where farm=? and synced!=1", new String[]{nz(farm)});
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // A deleted notification is reported as deleted even if it was read; each reported
                // id is kept to be marked synced later.
                if (cursor.getInt(2) == 1) {
                    body.append("&deleted[]=").append(id);
                } else if (cursor.getInt(1) == 1) {
                    body.append("&read[]=").append(id);
                }
                reported.add(id);
            }
            cursor.close();
            // 2: sent and awaiting the reply. A change made meanwhile sets 0 again.
            ContentValues sending = new ContentValues();
            sending.put("synced", 2);
            // After this a change made while the request is out sets the row back to 0, and the
            // reply's update, which needs 2, leaves it for the next sync.
            database.update("notifications", sending, "farm=? and synced=0", new String[]{nz(farm)});
        }
        // Started after the lock is released; the reply is handled on the task's background
        // thread.
        new NotificationsTask(body.toString(), farm, reported, callback).execute();
    }

    private List<Notification> handleNotificationsResponse(String response, String farm, List<Long> reported) throws JSONException {
        JSONObject json = new JSONObject(response);
        List<Notification> added = new ArrayList<>();
        synchronized (this) {
            open();
            for (long id : reported) {
                ContentValues values = new ContentValues();
                values.put("synced", 1);
                // Only rows still at 2 are marked synced, so a change made during the request is
                // kept for the next one.
                database.update("notifications", values, "id=? and farm=? and synced=2", new String[]{String.valueOf(id), nz(farm)});
            }
            JSONArray notifications = json.optJSONArray("notifications");
            if (notifications != null) {
                for (int i = 0; i < notifications.length(); i++) {
                    Notification notification = new Notification(notifications.getJSONObject(i));
                    // Entries without a positive id are skipped.
                    if (notification.getNotificationId() <= 0) continue;
                    // A notification without a farm is filed under the farm the request was made
                    // for.
                    String notificationFarm = nz(notification.getFarm()).isEmpty() ? farm : notification.getFarm();
                    notification.setFarm(notificationFarm);
                    ContentValues values = new ContentValues();
                    values.put("id", notification.getNotificationId());
                    values.put("farm", notificationFarm);
                    values.put("message", nz(notification.getMessage()));
                    values.put("ts", notification.getTs());
                    values.put("read", 0);
                    values.put("deleted", 0);
                    values.put("synced", 1);
                    // CONFLICT_IGNORE keeps an existing row, read or deleted, as it is; only rows
                    // actually inserted are returned as new.
                    if (database.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                        added.add(notification);
                    }
                }
            }
        }
        return added;
    }

    // ---------------------------------------------------------------------------------------
    // Vaccine lists
    // ---------------------------------------------------------------------------------------

    public synchronized void addVaccineList(VaccineList vaccineList, String farm, boolean synced) {
        open();
        ContentValues values = new ContentValues();
        values.put("listId", vaccineList.getListId());
        values.put("farm", nz(farm));
        values.put("microchips", vaccineList.microchipList());
        values.put("drugs", vaccineList.drugList());
        values.put("syncTS", vaccineList.getSyncTS());
        // Dates are stored as epoch seconds; a missing date becomes 0.
        values.put("repeatTS", vaccineList.getRepeatDate() != null ? vaccineList.getRepeatDate().getTime() / 1000L : 0);
        values.put("remindTS", vaccineList.getRemindDate() != null ? vaccineList.getRemindDate().getTime() / 1000L : 0);
        values.put("synced", synced ? 1 : 0);
        // REPLACE overwrites the list with the same id in the farm.
        database.insertWithOnConflict("vaccine_lists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static VaccineList vaccineListFromCursor(Cursor c) {
        // By position: microchips, drugs, listId, syncTS, repeatTS, remindTS, synced. Callers
        // catch NumberFormatException from it and skip the row.
        return new VaccineList(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(6) == 1,
                new Date(c.getLong(4) * 1000L), new Date(c.getLong(5) * 1000L));
    }

    /**
     * The farm's saved vaccine lists, newest first. type 1 gives the lists whose reminder date
     * has come, 2 those still to come, anything else all. unsyncedOnly keeps those not yet
     * uploaded.
     */
    public synchronized List<VaccineList> vaccineLists(String farm, boolean unsyncedOnly, int type) {
        List<VaccineList> result = new ArrayList<>();
        open();
        String sql = "select microchips, drugs, listId, syncTS, repeatTS, remindTS, synced from vaccine_lists where farm=?"
                + " and microchips != '' and drugs != ''" + (unsyncedOnly ? " and synced=0" : "");
        List<String> args = new ArrayList<>(Collections.singletonList(nz(farm)));
        if (type == 1) {
            // Type 1: the reminder time has come; type 2: still to come.
            sql += " and remindTS <= ?";
            args.add(String.valueOf(now()));
        } else if (type == 2) {
            sql += " and remindTS > ?";
            args.add(String.valueOf(now()));
        }
        sql += " order by listId desc";
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            try {
                result.add(vaccineListFromCursor(cursor));
            } catch (NumberFormatException e) {
                Log.e(TAG, "ERROR: unreadable vaccine list " + cursor.getLong(2));
            }
        }
        cursor.close();
        return result;
    }

    public synchronized VaccineList getVaccineListById(long listId) {
        open();
        Cursor cursor = database.rawQuery("select microchips, drugs, listId, syncTS, repeatTS, remindTS, synced from vaccine_lists where listId=? and farm=?",
                new String[]{String.valueOf(listId), currentFarm()});
        VaccineList vaccineList = null;
        if (cursor.moveToFirst()) {
            try {
                vaccineList = vaccineListFromCursor(cursor);
            } catch (NumberFormatException e) {
                Log.e(TAG, "ERROR: unreadable vaccine list " + listId);
            }
        }
        cursor.close();
        return vaccineList;
    }

    // ---------------------------------------------------------------------------------------
    // Demo data
    // ---------------------------------------------------------------------------------------

    /**
     * Treatments for the two demo horses HorseDB creates: a course of phenylbutazone in progress
     * and a flu vaccination on the first, dexamethasone two days ago on the second. Marked synced,
     * since a demo user never syncs.
     */
    public synchronized void createDemoDrugsData(String farm) {
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        if (drugsDB == null) {
            return;
        }
        open();
        long now = now();
        String user = UserDetails.getInstance() != null ? nz(UserDetails.getInstance().getName()) : "";
        int timezone = deviceOffsetSeconds();

        Drug bute = drugsDB.getDrugById(2);
        if (bute != null) {
            // The first demo course is daily at 8 o'clock, starting yesterday at 08:00 with that
            // dose given.
            long given = TimeUtils.startOfHourOfDay(now - DAY, 8);
            HorsePendingAdminDrug administered = demoRecord("985383900000016", bute, "q24h", 3, given, farm, user, timezone, "8");
            insertAdministeredHorseDrug(administered, true);
            // A second record is built for the pending table, since each insert changes the record
            // it is given.
            HorsePendingAdminDrug pending = demoRecord("985383900000016", bute, "q24h", 3, given, farm, user, timezone, "8");
            pending.setLastGiven(given);
            // The third dose: two days after the first at 08:00, that is tomorrow.
            pending.setEndDate(TimeUtils.startOfHourOfDayPlusDays(given, 8, 2));
            insertPendingHorseDrug(pending, true);
        }
        Drug flu = drugsDB.getDrugById(13);
        if (flu != null) {
            long given = TimeUtils.startOfHourOfDay(now - 10 * DAY, 10);
            insertAdministeredHorseDrug(demoRecord("985383900000016", flu, "once", 0, given, farm, user, timezone, ""), true);
        }
        Drug dexamethasone = drugsDB.getDrugById(5);
        if (dexamethasone != null) {
            long given = TimeUtils.startOfHourOfDay(now - 2 * DAY, 9);
            insertAdministeredHorseDrug(demoRecord("985383900000017", dexamethasone, "once", 1, given, farm, user, timezone, ""), true);
        }
    }

    private static HorsePendingAdminDrug demoRecord(String microchip, Drug drug, String frequency, int duration, long given,
                                                    String farm, String user, int timezone, String times) {
        // ts, start, last given, updated and administered time are all the time given; repeat,
        // deletion and override are 0.
        HorsePendingAdminDrug d = new HorsePendingAdminDrug(microchip, drug.getDrugName(), drug.getDose1(), drug.getRoute1(),
                frequency, 0, given, duration, "", "", drug.getDoseUnits(), drug.getId(), given, times, given, farm, user,
                drug.getDrugName(), "", "", "", given, 0, 0L, "", 0, "", given, false, 0, 0, timezone, "", "");
        d.setDrugObject(drug);
        return d;
    }

    // ---------------------------------------------------------------------------------------
    // Sync
    // ---------------------------------------------------------------------------------------

    private static String syncKey(String farm) {
        // For example farm "ABC" gives "HorseDrugSyncTS_ABC".
        return String.format("%s_%s", HORSE_DRUG_SYNC_TS, farm);
    }

    /**
     * Seconds of the last completed sync for the current farm (the server's time when it sent
     * one), falling back to the key without a farm, then 0.
     */
    public long lastSyncTs() {
        // Values of 0 or below fall back to the key without a farm.
        long ts = sharedPreferences.getLong(syncKey(currentFarm()), 0);
        return ts > 0 ? ts : sharedPreferences.getLong(HORSE_DRUG_SYNC_TS, 0);
    }

    public void updateLastSyncTs(long ts) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Written for the current farm; handleResponse writes under the farm the request was made
        // for.
        editor.putLong(syncKey(currentFarm()), ts);
        editor.apply();
    }

    /**
     * Local changes not yet uploaded, over all tables.
     */
    public synchronized int numberUnSyncedRecords() {
        open();
        int count = 0;
        // Notifications are not counted, and rows of every farm are.
        for (String table : new String[]{"pending", "administered", "locations", "horse_rules",
                "custom_withdrawals", "reminders", "vaccine_lists"}) {
            Cursor cursor = database.rawQuery("select count(*) from " + table + " where synced=0", null);
            if (cursor.moveToFirst()) {
                count += cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * One row sent in a sync request: its table, rowid and the "updated" value it had, so that
     * only rows unchanged since are marked synced when the server accepts the request.
     */
    private static class SentRow {
        final String table;
        final long rowid;
        /**
         * A column or an expression; handleResponse puts it into its where clause and compares it
         * with version.
         */
        final String versionColumn;
        final long version;

        SentRow(String table, long rowid, String versionColumn, long version) {
            this.table = table;
            this.rowid = rowid;
            this.versionColumn = versionColumn;
            this.version = version;
        }
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the fallback is not expected
            // to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    private String drugPayload(HorsePendingAdminDrug d, String farm) {
        try {
            JSONObject json = new JSONObject(d.toString(farm));
            // The keys the HorsePendingAdminDrug(JSONObject) constructor reads, which toString
            // names differently or leaves out.
            json.put("repeatStr", d.getRepeat());
            json.put("hisaSentTS", d.getHisaSentTS());
            json.put("endTS", d.getEndDate());
            json.put("reminderDays", d.getReminderDays());
            return json.toString();
        } catch (JSONException e) {
            // If toString is not valid JSON, it is sent as it is, without the extra keys.
            return d.toString(farm);
        }
    }

    /**
     * Uploads every local change of the current farm and applies the server's changes since the
     * last sync. Users who may not sync (not logged in, demo, no paid plan) and calls within 2
     * seconds of the previous one are skipped. The delegate is called on the main thread.
     *
     * Request (POST Globals.SERVER_URL + "drug.php?signature=..."): nonce, name, farm, password,
     * deviceId, from, task=syncDrugs, then pending[], administered[], locations[], rules[],
     * customWithdrawals[], reminders[] and vaccineLists[] with one JSON record each, and settings
     * (the user's notification settings). Reply: a JSON object with the same arrays holding the
     * server's records changed since "from", and "serverTS", the time to ask from next time.
     */
    public void syncRecords(HorseDrugsDBdelegate delegate) {
        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails == null || !userDetails.isAuthorized() || userDetails.isDemoUser()
                || !(userDetails.isBasic() || userDetails.isPremium())) {
            if (delegate != null) delegate.horseDrugsDBupdateSkipped();
            return;
        }
        long now = now();
        String farm = currentFarm();
        StringBuilder body = new StringBuilder();
        List<SentRow> sentRows = new ArrayList<>();
        synchronized (this) {
            // A skipped call leaves its changes at synced=0 for the next sync.
            if (now - lastSyncStarted < 2) {
                if (delegate != null) delegate.horseDrugsDBupdateSkipped();
                return;
            }
            lastSyncStarted = now;
            open();

            int nonce = new SecureRandom().nextInt(100000000) + 10000000;
            body.append("nonce=").append(nonce)
                    .append("&name=").append(userDetails.getName())
                    .append("&farm=").append(farm)
                    .append("&password=").append(userDetails.getPasswordHash())
                    .append("&deviceId=").append(getDeviceId(sharedPreferences))
                    .append("&from=").append(lastSyncTs())
                    .append("&task=syncDrugs");

            for (String table : new String[]{"pending", "administered"}) {
                Cursor cursor = database.rawQuery(DRUG_SELECT + "from " + table + " where synced=0 and farm=?", new String[]{farm});
                while (cursor.moveToNext()) {
                    HorsePendingAdminDrug d = drugFromCursor(cursor, table.equals("administered"));
                    body.append('&').append(table).append("[]=").append(encode(drugPayload(d, farm)));
                    // The updated value sent is recorded; the row is only marked synced if it
                    // still has it when the reply comes.
                    sentRows.add(new SentRow(table, lng(cursor, "rowid"), "updated", lng(cursor, "updated")));
                }
                cursor.close();
            }

            Cursor cursor = database.rawQuery("select rowid, microchip, stall, barn, field, syncTS, synced, deleted, user, ts, "
                    + "deletedUser, deletedTS, farm from locations where synced=0 and farm=?", new String[]{farm});
            while (cursor.moveToNext()) {
                long deletedTS = cursor.getLong(11);
                HorseLocation location = new HorseLocation(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getLong(5), false, cursor.getInt(7) == 1, cursor.getString(8),
                        cursor.getLong(9), cursor.getString(10), deletedTS > 0 ? deletedTS : null, cursor.getString(12));
                body.append("&locations[]=").append(encode(location.toString()));
                // Location rows have no updated column; deletion is the only change
                // updateHorseLocation makes, so deletedTS is what is compared.
                sentRows.add(new SentRow("locations", cursor.getLong(0), "deletedTS", deletedTS));
            }
            cursor.close();

            cursor = database.rawQuery("select rowid, microchip, rule, state, syncTS from horse_rules where synced=0 and farm=?", new String[]{farm});
            while (cursor.moveToNext()) {
                String code = cursor.getString(3);
                HorseRule horseRule = new HorseRule(cursor.getString(1), Rule.getRuleById(cursor.getInt(2)),
                        (code == null || code.isEmpty()) ? null : UsState.getStateByCode(code), cursor.getLong(4));
                // A rule that cannot be read is not sent, but its row is still in sentRows and is
                // marked synced when the request is accepted.
                if (horseRule.getRule() != null) {
                    body.append("&rules[]=").append(encode(horseRule.toString()));
                }
                sentRows.add(new SentRow("horse_rules", cursor.getLong(0), "syncTS", cursor.getLong(4)));
            }
            cursor.close();

            cursor = database.rawQuery("select rowid, pk, withdrawal, modified, dose, dose2, farm, updated from custom_withdrawals where synced=0 and farm=?", new String[]{farm});
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                try {
                    json.put("primaryKey", cursor.getInt(1));
                    json.put("hours", cursor.getInt(2));
                    json.put("modified", cursor.getInt(3));
                    json.put("dose", cursor.getDouble(4));
                    json.put("dose2", cursor.getDouble(5));
                    json.put("farm", cursor.getString(6));
                    json.put("updated", cursor.getLong(7));
                } catch (JSONException e) {
                    // A row that cannot be turned into JSON is not sent and stays unsynced.
                    continue;
                }
                body.append("&customWithdrawals[]=").append(encode(json.toString()));
                sentRows.add(new SentRow("custom_withdrawals", cursor.getLong(0), "updated", cursor.getLong(7)));
            }
            cursor.close();

            cursor = database.rawQuery("select rowid, reminderId, microchips, pk, drugTS, drugName, email, emailAddress, "
                    + "notification, reminderTS, dueTS, deleted, synced from reminders where synced=0 and farm=?", new String[]{farm});
            while (cursor.moveToNext()) {
                JSONObject json = new JSONObject();
                try {
                    // The keys of Reminder.toJSONString, built from the row so an unknown drug
                    // still uploads.
                    json.put("microchips", cursor.getString(2));
                    json.put("reminderId", cursor.getLong(1));
                    json.put("email", cursor.getInt(6) == 1);
                    json.put("emailAddress", cursor.getString(7));
                    json.put("notification", cursor.getInt(8) == 1);
                    json.put("reminderTS", cursor.getLong(9));
                    json.put("drug", cursor.getString(5));
                    json.put("dueTS", cursor.getLong(10));
                    json.put("pk", cursor.getInt(3));
                    json.put("drugTS", cursor.getLong(4));
                    json.put("deleted", cursor.getInt(11) == 1);
                    json.put("farm", farm);
                    json.put("user", userDetails.getName());
                } catch (JSONException e) {
                    continue;
                }
                body.append("&reminders[]=").append(encode(json.toString()));
                // The four editable values packed into one number, so a change to any of them
                // after sending keeps the row unsynced. For example reminderTS 1000, not deleted,
                // email and notification on gives 8003.
                sentRows.add(new SentRow("reminders", cursor.getLong(0), "(reminderTS * 8 + deleted * 4 + email * 2 + notification)",
                        cursor.getLong(9) * 8 + cursor.getInt(11) * 4 + cursor.getInt(6) * 2 + cursor.getInt(8)));
            }
            cursor.close();

            cursor = database.rawQuery("select rowid, microchips, drugs, listId, syncTS, repeatTS, remindTS, synced from vaccine_lists where synced=0 and farm=?", new String[]{farm});
            while (cursor.moveToNext()) {
                try {
                    VaccineList vaccineList = new VaccineList(cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                            cursor.getLong(4), false, new Date(cursor.getLong(5) * 1000L), new Date(cursor.getLong(6) * 1000L));
                    body.append("&vaccineLists[]=").append(encode(vaccineList.toJSONString(farm)));
                    // syncTS is the version compared for vaccine lists.
                    sentRows.add(new SentRow("vaccine_lists", cursor.getLong(0), "syncTS", cursor.getLong(4)));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "ERROR: unreadable vaccine list not sent");
                }
            }
            cursor.close();

            JSONObject settings = new JSONObject();
            try {
                settings.put("emailNotifications", userDetails.isEmailNotifications());
                settings.put("emailAddress", nz(userDetails.getEmailNotificationsAddress()));
                settings.put("appNotifications", userDetails.isAppNotifications());
                settings.put("treatmentsDue", userDetails.isTreatmentsDueNotifications());
                settings.put("treatmentsMissed", userDetails.isTreatmentsMissedNotifications());
                settings.put("missedDelay", userDetails.getNotificationTimeDelayTreatmentMissed());
                settings.put("hourOfDay", userDetails.getNotificationHourOfDay());
                // The device's current offset, so the server can place the notification hour in
                // the user's zone.
                settings.put("timezoneS", deviceOffsetSeconds());
            } catch (JSONException e) {
                // settings are optional
            }
            body.append("&settings=").append(encode(settings.toString()));

            Log.i(TAG, String.format(Locale.ENGLISH, "Sending %d changed records", sentRows.size()));
            // Counters start from zero for this sync's reply.
            pendingAdded = pendingUpdated = administeredAdded = administeredUpdated = 0;
        }
        // The request is posted after the lock is released; handleResponse takes it again to apply
        // the reply.
        new PostTask(body.toString(), farm, now, sentRows, delegate).execute();
    }

    private void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Applies the server's reply to a sync request. Runs on the background thread.
     */
    private void handleResponse(String response, String farm, long requestTS, List<SentRow> sentRows) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A reply without a status is accepted; any status other than "ok" aborts before anything
        // is changed.
        if (json.has("status") && !"ok".equalsIgnoreCase(json.optString("status"))) {
            throw new JSONException("status " + json.optString("status"));
        }
        synchronized (this) {
            open();
            // One transaction for the synced marks and the server's rows: a JSONException part way
            // ends it unsuccessfully, rolls everything back and leaves the sync point where it
            // was.
            database.beginTransaction();
            try {
                // The request was accepted: every sent row that has not changed since is synced.
                for (SentRow row : sentRows) {
                    ContentValues values = new ContentValues();
                    values.put("synced", 1);
                    // The cast makes the comparison numeric even for the reminders' expression,
                    // which has no column affinity to convert the bound text.
                    database.update(row.table, values, "rowid=? and " + row.versionColumn + "=cast(? as integer)",
                            new String[]{String.valueOf(row.rowid), String.valueOf(row.version)});
                }

                JSONArray pending = json.optJSONArray("pending");
                if (pending != null) {
                    for (int i = 0; i < pending.length(); i++) {
                        applyServerDrug("pending", pending.getJSONObject(i), farm);
                    }
                }
                JSONArray administered = json.optJSONArray("administered");
                if (administered != null) {
                    for (int i = 0; i < administered.length(); i++) {
                        applyServerDrug("administered", administered.getJSONObject(i), farm);
                    }
                }
                JSONArray locations = json.optJSONArray("locations");
                if (locations != null) {
                    for (int i = 0; i < locations.length(); i++) {
                        applyServerLocation(locations.getJSONObject(i), farm);
                    }
                }
                JSONArray rules = json.optJSONArray("rules");
                if (rules != null) {
                    for (int i = 0; i < rules.length(); i++) {
                        applyServerRule(rules.getJSONObject(i), farm);
                    }
                }
                JSONArray custom = json.optJSONArray("customWithdrawals");
                if (custom != null) {
                    for (int i = 0; i < custom.length(); i++) {
                        applyServerCustomWithdrawal(custom.getJSONObject(i), farm);
                    }
                }
                JSONArray reminders = json.optJSONArray("reminders");
                if (reminders != null) {
                    for (int i = 0; i < reminders.length(); i++) {
                        applyServerReminder(reminders.getJSONObject(i), farm);
                    }
                }
                JSONArray vaccineLists = json.optJSONArray("vaccineLists");
                if (vaccineLists != null) {
                    for (int i = 0; i < vaccineLists.length(); i++) {
                        applyServerVaccineList(vaccineLists.getJSONObject(i), farm);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            if (locationsFarm != null) {
                // The server may have changed locations, so the cache is rebuilt for the farm it
                // held.
                loadHorseLocationsForFarm(locationsFarm);
            }
        }
        // The server's time when it sends one, else its "from", else the time the request was
        // built; a value of 0 or less falls back to the request time.
        long serverTS = json.optLong("serverTS", json.optLong("from", requestTS));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under the request's farm, even if the current farm has changed since.
        editor.putLong(syncKey(farm), serverTS > 0 ? serverTS : requestTS);
        editor.apply();
        Log.i(TAG, String.format(Locale.ENGLISH, "Pending added %d, updated %d; administered added %d, updated %d",
                pendingAdded, pendingUpdated, administeredAdded, administeredUpdated));
    }

    /**
     * Fills in the keys the HorsePendingAdminDrug(JSONObject) constructor needs, so a record with
     * a missing optional value is still read in full.
     */
    private static void normaliseDrugJson(JSONObject json) throws JSONException {
        // The constructor reads repeatStr; a reply carrying only "repeat" is given it.
        if (!json.has("repeatStr")) {
            json.put("repeatStr", json.optInt("repeat", 0));
        }
        // Missing or null text keys become "" and numeric keys 0, so the constructor can read
        // every key.
        for (String key : new String[]{"microchip", "drug", "name", "route", "frequency", "batch", "expiry", "unit",
                "treatmentTimes", "farm", "joints", "user", "vet", "notes", "tz", "editedBy", "edit", "horseHisaId", "vetHisaId"}) {
            if (!json.has(key) || json.isNull(key)) {
                json.put(key, "");
            }
        }
        for (String key : new String[]{"amount", "startTS", "stoppedTS", "duration", "pk", "ts", "timezoneS", "lastGiven",
                "updated", "overrideWithdrawal", "scanned", "prolonged"}) {
            if (!json.has(key) || json.isNull(key)) {
                json.put(key, 0);
            }
        }
    }

    private void applyServerDrug(String table, JSONObject json, String farm) throws JSONException {
        normaliseDrugJson(json);
        HorsePendingAdminDrug d = new HorsePendingAdminDrug(json);
        if (d.getMicrochip() == null || d.getMicrochip().isEmpty()) {
            return;
        }
        // A record without a farm is filed under the request's farm.
        if (d.getFarm() == null || d.getFarm().isEmpty()) {
            d.setFarm(farm);
        }
        d.setLatitude((float) json.optDouble("latitude", 0));
        d.setLongitude((float) json.optDouble("longitude", 0));
        d.setEndDate(json.optLong("endTS", 0));
        d.setReminderDays(json.optInt("reminderDays", 0));
        // As in insertAdministeredHorseDrug, an administered record without a given time uses its
        // ts.
        if (table.equals("administered") && (d.getAdministeredTS() == null || d.getAdministeredTS() == 0)) {
            d.setAdministeredTS(d.getTs());
        }

        long rowid = findRow(table, d.getMicrochip(), d.getTs(), d.getPk());
        if (rowid > 0) {
            Cursor cursor = database.rawQuery("select synced, updated from " + table + " where rowid=?", new String[]{String.valueOf(rowid)});
            // A local row still unsynced whose updated is later wins: local updated 1700 against
            // the server's 1650 keeps the local row. Equal times go to the server.
            boolean localNewer = cursor.moveToFirst() && cursor.getInt(0) == 0 && cursor.getLong(1) > d.getUpdated();
            cursor.close();
            if (localNewer) {
                // A local change made after the server's one is kept and goes up next time.
                return;
            }
            // Stored synced, since this is the server's copy.
            database.update(table, valuesFor(d, d.getFarm(), true), "rowid=?", new String[]{String.valueOf(rowid)});
            if (table.equals("pending")) pendingUpdated++; else administeredUpdated++;
        } else {
            database.insert(table, null, valuesFor(d, d.getFarm(), true));
            if (table.equals("pending")) pendingAdded++; else administeredAdded++;
        }
    }

    private void applyServerLocation(JSONObject json, String farm) {
        HorseLocation location = new HorseLocation(json);
        if (location.getMicrochip() == null) {
            return;
        }
        // An entry without a farm is rebuilt under the request's farm.
        if (location.getFarm() == null || location.getFarm().isEmpty()) {
            location = new HorseLocation(location.getMicrochip(), location.getStall(), location.getBarn(), location.getField(),
                    location.getSyncTS() != null ? location.getSyncTS() : location.getTs(), true, location.isDeleted(),
                    location.getUser(), location.getTs(), location.getDeletedUser(), location.getDeletedTS(), farm);
        }
        Cursor cursor = database.rawQuery("select rowid, synced from locations where microchip=? and ts=?",
                new String[]{location.getMicrochip(), String.valueOf(location.getTs())});
        long rowid = -1;
        boolean localUnsynced = false;
        if (cursor.moveToFirst()) {
            rowid = cursor.getLong(0);
            localUnsynced = cursor.getInt(1) == 0;
        }
        cursor.close();
        if (rowid > 0) {
            // A local entry not yet uploaded is kept whatever its time; the server's copy is
            // dropped.
            if (!localUnsynced) {
                database.update("locations", locationValues(location, true), "rowid=?", new String[]{String.valueOf(rowid)});
            }
        } else {
            database.insert("locations", null, locationValues(location, true));
        }
    }

    private void applyServerRule(JSONObject json, String farm) {
        HorseRule horseRule = new HorseRule(json);
        if (horseRule.getMicrochip() == null || horseRule.getRule() == null) {
            return;
        }
        long serverSyncTS = json.optLong("syncTS", 0);
        Cursor cursor = database.rawQuery("select rowid, synced, syncTS from horse_rules where microchip=? and farm=?",
                new String[]{horseRule.getMicrochip(), farm});
        long rowid = -1;
        boolean localNewer = false;
        if (cursor.moveToFirst()) {
            rowid = cursor.getLong(0);
            // The local rule is kept only when unsynced and with a later syncTS than the server's.
            localNewer = cursor.getInt(1) == 0 && cursor.getLong(2) > serverSyncTS;
        }
        cursor.close();
        if (localNewer) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("microchip", horseRule.getMicrochip());
        values.put("farm", farm);
        values.put("rule", horseRule.getRule().ordinal());
        values.put("state", horseRule.getState() != null ? horseRule.getState().getCode() : "");
        // The server's syncTS is stored with the row.
        values.put("syncTS", serverSyncTS);
        values.put("synced", 1);
        if (rowid > 0) {
            database.update("horse_rules", values, "rowid=?", new String[]{String.valueOf(rowid)});
        } else {
            database.insert("horse_rules", null, values);
        }
    }

    private void applyServerCustomWithdrawal(JSONObject json, String farm) {
        CustomWithdrawalDrug cwd = new CustomWithdrawalDrug(json);
        if (cwd.getPk() <= 0) {
            return;
        }
        // An entry without a farm is filed under the request's farm.
        String rowFarm = (cwd.getFarm() != null && !cwd.getFarm().isEmpty()) ? cwd.getFarm() : farm;
        long updated = json.optLong("updated", 0);
        Cursor cursor = database.rawQuery("select synced, updated from custom_withdrawals where pk=? and farm=?",
                new String[]{String.valueOf(cwd.getPk()), rowFarm});
        // The local entry is kept only when unsynced and updated later than the server's.
        boolean localNewer = cursor.moveToFirst() && cursor.getInt(0) == 0 && cursor.getLong(1) > updated;
        cursor.close();
        if (!localNewer) {
            database.insertWithOnConflict("custom_withdrawals", null, customValues(cwd, rowFarm, updated, true),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private void applyServerReminder(JSONObject json, String farm) {
        int pk = json.optInt("pk", 0);
        DrugsDB drugsDB = DrugsDB.getInstance(context);
        if (drugsDB == null || drugsDB.getDrugById(pk) == null) {
            // Reminder(JSONObject) needs the drug; point an unknown one at the custom drug.
            try {
                // Only the JSON given to the Reminder constructor is pointed at the custom drug;
                // the original pk is stored in the row below.
                json.put("pk", 1);
            } catch (JSONException e) {
                return;
            }
            if (drugsDB == null || drugsDB.getDrugById(1) == null) {
                return;
            }
        }
        Reminder reminder = new Reminder(json);
        // A reminder without an id is dropped.
        if (reminder.getReminderId() == 0) {
            return;
        }
        Cursor cursor = database.rawQuery("select synced from reminders where reminderId=? and farm=?",
                new String[]{String.valueOf(reminder.getReminderId()), farm});
        // A local reminder not yet uploaded is kept; the server's copy is dropped.
        boolean localUnsynced = cursor.moveToFirst() && cursor.getInt(0) == 0;
        cursor.close();
        if (!localUnsynced) {
            ContentValues values = reminderValues(reminder, farm, true);
            values.put("pk", pk);
            database.insertWithOnConflict("reminders", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private void applyServerVaccineList(JSONObject json, String farm) {
        long listId = json.optLong("listId", 0);
        String microchips = json.optString("microchips", "");
        String drugs = json.optString("drugs", "");
        // Lists without an id, horses or drugs are skipped.
        if (listId == 0 || microchips.isEmpty() || drugs.isEmpty()) {
            return;
        }
        try {
            VaccineList vaccineList = new VaccineList(microchips, drugs, listId, json.optLong("syncTS", 0), true,
                    new Date(json.optLong("repeatTS", 0) * 1000L), new Date(json.optLong("remindTS", 0) * 1000L));
            String listFarm = json.optString("farm", farm);
            addVaccineList(vaccineList, listFarm.isEmpty() ? farm : listFarm, true);
        } catch (NumberFormatException e) {
            Log.e(TAG, "ERROR: unreadable vaccine list from server " + listId);
        }
    }

    private static String post(String body) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            // The body is signed with getSignature and the signature passed in the query string.
            URL url = new URL(Globals.SERVER_URL + "drug.php?signature=" + getSignature(body));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // 15 seconds to connect and 30 to read.
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(body);
            out.flush();
            out.close();
            // The code is logged only; for a status of 400 or more getInputStream throws an
            // IOException, which ends the sync as failed.
            Log.i(TAG, String.format(Locale.ENGLISH, "Response code = %d", urlConnection.getResponseCode()));

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[2048];
            int read;
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, read);
            }
            reader.close();
            return sb.toString();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Posts a sync request and applies the reply in the background; the delegate hears the
     * outcome on the main thread.
     */
    private static class PostTask extends AsyncTask<Void, Void, Boolean> {
        private final String body;
        private final String farm;
        private final long requestTS;
        private final List<SentRow> sentRows;
        private final HorseDrugsDBdelegate delegate;

        PostTask(String body, String farm, long requestTS, List<SentRow> sentRows, HorseDrugsDBdelegate delegate) {
            this.body = body;
            this.farm = farm;
            this.requestTS = requestTS;
            this.sentRows = sentRows;
            this.delegate = delegate;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(TAG, "AsyncTASK START");
            boolean success = false;
            try {
                String response = post(body);
                HorseDrugDB db = getInstance();
                // An empty reply counts as a failure and nothing is changed.
                if (db != null && response.length() > 0) {
                    db.handleResponse(response, farm, requestTS, sentRows);
                    success = true;
                }
            } catch (IOException | JSONException | SQLException e) {
                Log.e(TAG, "ERROR: sync failed: " + e.getMessage());
            }
            final boolean result = success;
            HorseDrugDB db = getInstance();
            // The delegate is only told while an instance exists.
            if (db != null && delegate != null) {
                db.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            delegate.horseDrugsDBupdateSuccessful();
                        } else {
                            delegate.horseDrugsDBupdateFailed();
                        }
                    }
                });
            }
            Log.i(TAG, "AsyncTASK END");
            return success;
        }
    }

    private static class NotificationsTask extends AsyncTask<Void, Void, Void> {
        private final String body;
        private final String farm;
        private final List<Long> reported;
        private final NotificationsSyncedCallback callback;

        NotificationsTask(String body, String farm, List<Long> reported, NotificationsSyncedCallback callback) {
            this.body = body;
            this.farm = farm;
            this.reported = reported;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<Notification> added = null;
            try {
                String response = post(body);
                HorseDrugDB db = getInstance();
                if (db != null && response.length() > 0) {
                    // Rows reported in a failed request stay at 2 and are reported again by the
                    // next syncNotifications.
                    added = db.handleNotificationsResponse(response, farm, reported);
                }
            } catch (IOException | JSONException | SQLException e) {
                Log.e(TAG, "ERROR: notifications sync failed: " + e.getMessage());
            }
            final List<Notification> result = added;
            HorseDrugDB db = getInstance();
            if (db != null && callback != null) {
                db.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // null, from a failure or an empty reply, is reported as an error; an
                        // empty list means no new notifications.
                        if (result != null) {
                            callback.notificationsSynced(result);
                        } else {
                            callback.notificationsSyncError();
                        }
                    }
                });
            }
            return null;
        }
    }
}
