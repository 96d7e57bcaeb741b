/*
 * Stores horse microchip scans and temperature readings in a local SQLite file and syncs them with
 * a server. A single shared instance, reached through getInstance, owns both the database helper
 * and an in-memory set of scans that the screen reads through getScans. Every query method calls
 * open() first, and open() brings the schema up to date once per instance. A sync posts all
 * unsynced scans and temperatures from a background task. The reply then goes to handleResponse,
 * which marks acknowledged scans as synced, stores new server rows and moves the per-farm counters
 * kept in shared preferences.
 */
package com.melromex.equitrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SyncDB and uses its static getSignature to sign each sync request.
 */
public class ScanDB extends SyncDB {
    private static final String TAG = "ScanDB";
    /**
     * Created by the two-argument getInstance; until then the no-argument getInstance returns
     * null.
     */
    private static ScanDB instance = null;
    private DataBaseHelper dbHelper;
    private static int openCount;
    /**
     * Insertion-ordered scans shown to the user. Every read and write of this set holds the
     * instance lock, because the sync reply adds to it from a background thread.
     */
    private LinkedHashSet<Scan> scans;
    /**
     * Temperatures received in sync replies. Updates to this set do not take the instance lock.
     */
    private LinkedHashSet<TempEntry> temps;
    /**
     * Receives scansUpdated or scanUpdateFailed after a sync. The callback runs on the background
     * thread that performed the request.
     */
    private ScanDBdelegate delegate;
    /**
     * Refreshed from the helper on every open(), so it is only valid after open() has run.
     */
    private SQLiteDatabase scandb;
    /**
     * Farm code set by initializeForFarm; it is used when scans are serialised for upload and in
     * the request body.
     */
    private String farmcode;
    private Context context;
    /**
     * Reset at the start of each sync and counted in handleResponse; only written to the log.
     */
    private int scansAdded = 0;
    private UserDetails userDetails;
    private SharedPreferences sharedPreferences;
    /**
     * Stays true once migrateDBschema has run, so later open() calls skip the schema check.
     * clearAndAddNewDatabase sets it back to false for the fresh file.
     */
    private boolean migrated;

    /**
     * Keys of the sync reply; MAX_SCAN_ID and the two sync-timestamp keys also prefix per-farm
     * preference keys such as "maxScanId_<farm>".
     */
    public static final String MAX_SCAN_ID = "maxScanId";
    public static final String MAX_UPDATED = "maxUpdated";
    public static final String SCANS = "scans";
    public static final String TEMPERATURES = "temperatures";
    public static final String TEMPS = "temps";
    public static final String SCAN_SYNC_TS = "ScanSyncTS";
    public static final String TEMP_SYNC_TS = "TempSyncTS";
    public static final String SYNC = "sync";

    /**
     * Creating the database file and opening it must both succeed. An IOException becomes an Error
     * and an SQLException is rethrown, so a failed setup never leaves a usable half-built
     * instance.
     */
    public ScanDB(Context appContext, SharedPreferences prefs) {
        sharedPreferences = prefs;
        dbHelper = new DataBaseHelper(appContext, "scans.sql");
        scans = new LinkedHashSet<>();
        temps = new LinkedHashSet<>();
        context = appContext;
        openCount = 0;
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            Log.e(TAG,"ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDataBase();
        } catch(SQLException sqle){
            Log.e(TAG,"ERROR: " + sqle.getMessage());
            throw sqle;
        }
    }

    /**
     * Returns null if the two-argument overload has never been called. PostTask relies on the
     * instance already existing when it hands the reply over.
     */
    public static synchronized ScanDB getInstance() {
        return instance;
    }

    /**
     * The context and preferences are used only on the first call; later calls return the existing
     * instance and ignore their arguments.
     */
    public static synchronized ScanDB getInstance(Context context,SharedPreferences prefs) {
        if (instance == null) {
            instance = new ScanDB(context,prefs);
        }
        return instance;
    }

    /**
     * Replaces both in-memory sets, so scans shown for a previous farm are dropped before any sync
     * for the new farm starts.
     */
    public void initializeForFarm(UserDetails userDetails, ScanDBdelegate delegate,boolean synchronise) {
        farmcode = userDetails.getFarmCode();
        this.userDetails = userDetails;
        scans = new LinkedHashSet<>();
        temps = new LinkedHashSet<>();
        if (synchronise) {
            syncScans(delegate);
        }
    }

    public void setDelegate(ScanDBdelegate delegate) {
        this.delegate = delegate;
    }
    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    /**
     * Safe to call repeatedly. Each call fetches the helper's database handle again, and migration
     * runs only on the first call, or the first call after the database is recreated.
     */
    public synchronized void open() throws SQLException {
        scandb=dbHelper.getDatabase();
        migrateDBschema();
    }

    /**
     * Closes through the helper only; scandb still holds the old handle until the next open().
     */
    public synchronized void close() {
        dbHelper.close();
    }

    /**
     * Inserts a fixed set of sample scans for two microchips, spread over the last fifteen days.
     * Each insert goes through addNewScanToLocalDB, so every row is stored unsynced with id 0 and
     * the sync-needed flag is raised.
     */
    public void setDemoDB(Context context) {
        addNewScanToLocalDB(context,new Scan("985121045296938",-6.909312,53.156632,"Liam Fenwick",historicTimestamp(1,18,00),false,37.5));
        addNewScanToLocalDB(context,new Scan("985121045296938","Oscar Pell",historicTimestamp(1,9,10),false, Scan.HorseState.LEFT_PROPERTY));
        addNewScanToLocalDB(context,new Scan("985121045296938",150.867946, -32.050551,"Victor Hale",historicTimestamp(2,19,30),false,37.40));
        addNewScanToLocalDB(context,new Scan("985121045296938",  "Victor Hale",historicTimestamp(2,6,15),false, Scan.HorseState.RETURNED_TO_PROPERTY));
        addNewScanToLocalDB(context,new Scan("985121045296938",150.860238,-32.053093,"Hugo Marsh",historicTimestamp(3,17,12),false,39.5));
        addNewScanToLocalDB(context,new Scan("985121045296938",150.688286,-32.389516,"Hugo Marsh",historicTimestamp(3,8,18),false,36.9));
        addNewScanToLocalDB(context,new Scan("985121045296938",  "Victor Hale",historicTimestamp(4,7,22),false, Scan.HorseState.LEFT_PROPERTY));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.495386, 38.034782,"Felix Dunmore",historicTimestamp(4,5,11),false,37.0));
        addNewScanToLocalDB(context,new Scan("985121045296938",  "Felix Dunmore",historicTimestamp(5,18,31),false, Scan.HorseState.RETURNED_TO_PROPERTY));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(5,17,25),false,37.6));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(6,17,21),false,37.3));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(7,18,11),false,37.5));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(8,18,23),false,37.2));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(9,19,1),false,37.0));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(10,17,9),false,37.6));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(11,17,44),false,37.5));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(12,18,53),false,37.4));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(13,17,28),false,37.5));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(14,18,30),false,37.6));
        addNewScanToLocalDB(context,new Scan("985121045296938",-84.596410,38.047899,"Sam Oakley",historicTimestamp(15,19,10),false,37.1));
        addNewScanToLocalDB(context,new Scan("985121045296937",0.402999,52.242907,"Ada Quill",historicTimestamp(1,17,30),false,37.4));
        addNewScanToLocalDB(context,new Scan("985121045296937",-1.529770,51.509057,"Nora Vance",historicTimestamp(1,7,46),false,37.0));
        addNewScanToLocalDB(context,new Scan("985121045296937",-1.502785,51.493748,"Ada Quill",historicTimestamp(2,18,37),false,37.5));
        addNewScanToLocalDB(context,new Scan("985121045296937",-4.628550,53.310528,"Leo Brandt",historicTimestamp(2,5,55),false,36.9));
        addNewScanToLocalDB(context,new Scan("985121045296937",-6.605102,53.247830,"Iris Calder",historicTimestamp(4,16,19),false,37.3));
        addNewScanToLocalDB(context,new Scan("985121045296937",  "Iris Calder",historicTimestamp(5,5,37),false, Scan.HorseState.LEFT_PROPERTY));
    }

    /**
     * Returns epoch seconds for a local time a number of days back. For example, (1, 18, 0) gives
     * yesterday at 18:00 local time; seconds and milliseconds are carried over from the current
     * time because only the hour and minute are set.
     */
    private long historicTimestamp(int daysAgo,int hourOfDay,int minute) {
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        Date scanDate  = c.getTime();
        // Milliseconds are divided by 1000 because scan timestamps are stored in seconds.
        return scanDate.getTime()/1000;
    }

    /**
     * Only rows with a positive id count, which excludes locally added scans still carrying id 0,
     * and state-change rows are skipped. Returns 0 when no such scan exists.
     */
    public long mostRecentScanIdForHorse(String microchip) {
        open();
        Cursor c;
        String[] params = new String[1];
        params[0] = microchip;
        // Ordering by scanTS descending with limit 1 selects the newest matching scan.
        c = scandb.rawQuery("select id from scans where microchip=? and id > 0 and stateChange=0 order by scanTS desc limit 1", params);
        c.moveToFirst();
        long scanId = 0;
        if (!c.isAfterLast()) {
            scanId = c.getLong(0);
        }
        c.close();
        return scanId;
    }

    /**
     * Returns the newest ordinary (non state-change) scan the current user may see, or null.
     * LEVEL_2 users never get one; LEVEL_1 users only see scans from the last 86400 seconds; other
     * users see any age.
     */
    public Scan mostRecentScanForHorse(String microchip) {
        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }
        if (userDetails.getUserType() == User.LEVEL_2) {
            return null;
        }
        open();
        Cursor c = null;
        StringBuilder q = new StringBuilder();
        q.append("select microchip, scanTS, longitude, latitude, user, synced, temperature from scans where microchip=? and stateChange=0 ");
        String[] params;
        // The cutoff is passed as a bound parameter in epoch seconds. For example, at
        // 1,000,086,400 the query only keeps scans with scanTS above 1,000,000,000.
        if (userDetails.getUserType() == User.LEVEL_1) {
            q.append(" and scanTS > ? ");
            params = new String[2];
            params[0] = microchip;
            params[1] = String.valueOf(System.currentTimeMillis()/1000L - 86400L); // 1 day ago
        } else {
            params = new String[1];
            params[0] = microchip;
        }
        q.append("order by scanTS desc limit 1");
        c = scandb.rawQuery(q.toString(), params);
        Scan scan = null;
        c.moveToFirst();
        // The query is limited to one row and the loop breaks after building it, so at most one
        // Scan is created.
        while (!c.isAfterLast()) {
            long ts = c.getLong(1);
            double longitude = c.getDouble(2);
            double latitude = c.getDouble(3);
            String user = c.getString(4);
            int syncFlag = c.getInt(5);
            boolean synced = syncFlag != 0;
            double temperature = c.getDouble(6);
            // For limited-access users a horse outside their allowed list yields null rather than
            // its scan.
            if (userDetails.isLimitedHorse()) {
                if (!userDetails.isLimitedHorseAllowed(microchip)) {
                    c.close();
                    return null;
                }
            }
            scan = new Scan(microchip,longitude,latitude,user,ts,synced,temperature);
            break;
        }
        c.close();
        return scan;
    }

    /**
     * Microchips with the demo prefix get a generated reading built from DemoTemperatures index 0.
     * All other horses get the newest non-deleted reading strictly between 0 and 100 from any of
     * their three microchips.
     */
    public TempEntry mostRecentTempForHorse(Horse horse) {

        if (horse.getMicrochip().startsWith("985383")) {
            // DemoTemperatures.timestamps is multiplied by 3600 and subtracted from now in
            // seconds, so it is treated as hours before the present.
            long tempTimestamp =  (long) (System.currentTimeMillis()/1000L - DemoTemperatures.timestamps(0)*3600.0);
            long entryTs = tempTimestamp;
            long updatedTs = tempTimestamp;
            String demoUser = "Ben Hartley";
            boolean synced = true;

            double temperature = DemoTemperatures.temperature(0);
            TempEntry.TempUnits units = TempEntry.TempUnits.CELSIUS;
            boolean manualTemp = true;
            int localHour = localHourFromTS(tempTimestamp);
            String timezone = localTimezone();

            long editedTS = 0; // GMT
            String editedBy = "";
            String deletedBy = "";

            return new TempEntry(horse.getMicrochip(),demoUser,entryTs,synced,temperature,units,tempTimestamp,manualTemp,localHour,timezone,updatedTs,editedBy,editedTS,deletedBy);

        }

        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }

        /* Any of the horse's three microchips may match; missing ones are replaced by a placeholder */

        Cursor c;

        open();
        String[] params = new String[3];
        params[0] = horse.getMicrochip();
        params[1] = horse.getMicrochip2().isEmpty() ? "XXX" : horse.getMicrochip2();
        params[2] = horse.getMicrochip3().isEmpty() ? "XXX" : horse.getMicrochip3();

        // Readings are stored in Celsius (celsiusValue is written on insert), so the 0 to 100
        // bounds are Celsius.
        c = scandb.rawQuery("select microchip, entryTS, tempTS, user, synced, temperature, manualTemp, updatedTS from temperatures where (microchip=? or microchip=? or microchip=?) and temperature > 0 and temperature < 100 and deletedTS=0 order by tempTS desc limit 1", params);


        /* Populate the TempEntry object from the returned values */
        c.moveToFirst();
        TempEntry temperature = null;
        // With limit 1 there is at most one row. If that row's microchip is not allowed for a
        // limited user, the method returns null instead of looking for an older reading.
        while (!c.isAfterLast()) {
            String microchip = c.getString(0);
            long entryTS = c.getLong(1);
            long tempTS = c.getLong(2);
            String user = c.getString(3);
            boolean synced = c.getInt(4) == 1;
            double temp = c.getDouble(5);
            boolean manualTemp = c.getInt(6) == 1 ? true : false;
            long updatedTS = c.getLong(7);

            if (userDetails.isLimitedHorse()) {
                if (!userDetails.isLimitedHorseAllowed(microchip)) {
                    c.moveToNext();
                    continue;
                }
            }
            // Rows read here are built with local hour 0, an empty timezone and no edit or delete
            // details, because the query does not select those columns.
            temperature = new TempEntry(microchip,user,entryTS,synced,temp,TempEntry.TempUnits.CELSIUS,tempTS,manualTemp,0,"",updatedTS,"", 0, "");
            c.moveToNext();
        }
        c.close();

        return temperature;
    }

    /* Load the scans for the specified microchip (horse) into the scans set */
    public void initializeForHorse(String microchip) {
        // Only the clear is locked, so a sync reply may add server scans between this clear and
        // the reload that follows.
        synchronized (this) {
            scans.clear();
        }
        open();
        Cursor c = null;
        StringBuilder q = new StringBuilder();
        q.append("select microchip, scanTS, longitude, latitude, user, synced, stateChange, temperature, scannedMicrochip from scans where microchip=? ");
        String[] params;
        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }
        // The window depends on the user level. LEVEL_1 sees the last 86400 seconds, LEVEL_2 sees
        // the last 360 seconds (86400 / 240), and other levels see every scan of the horse.
        if (userDetails.getUserType() == User.LEVEL_1) {
            q.append(" and scanTS > ? ");
            params = new String[2];
            params[0] = microchip;
            params[1] = String.valueOf(System.currentTimeMillis()/1000L - 86400L); // 1 day ago
        } else if (userDetails.getUserType() == User.LEVEL_2) {
            q.append(" and scanTS > ? ");
            params = new String[2];
            params[0] = microchip;
            params[1] = String.valueOf(System.currentTimeMillis() / 1000L - (86400L / 240)); // 6 minutes ago
        } else {
            params = new String[1];
            params[0] = microchip;
        }
        q.append("order by scanTS desc");
        c = scandb.rawQuery(q.toString(), params);

        /* Populate the Scan objects and add them to the scans array */
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (userDetails.isLimitedHorse()) {
                if (!userDetails.isLimitedHorseAllowed(microchip)) {
                    c.moveToNext();
                    continue;
                }
            }
            long ts = c.getLong(1);
            double longitude = c.getDouble(2);
            double latitude = c.getDouble(3);
            String user = c.getString(4);
            int syncFlag = c.getInt(5);
            boolean synced = syncFlag == 0 ? false : true;
            double temperature = c.getDouble(7);
            Scan scan;
            // The stored stateChange integer is used directly as an ordinal index into
            // HorseState.values(), so it must match the order in which that enum declares its
            // states.
            Scan.HorseState horseState = Scan.HorseState.values()[c.getInt(6)];
            if (horseState == Scan.HorseState.NO_CHANGE) {
                // Create a normal scan
                scan = new Scan(microchip,longitude,latitude,user,ts,synced,temperature);
            } else {
                // Create a state change scan
                scan = new Scan(microchip,user,ts,synced,horseState);
            }

            // Rows arrive newest first, and the insertion-ordered set keeps that order for
            // getScans and the CSV export.
            synchronized (this) {
                scans.add(scan);
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Answers from the scans table, not the temperatures table. It is true when any ordinary scan
     * from the last two years, under any of the horse's microchips, has a temperature above 0.
     * Demo-prefix microchips always return true.
     */
    public boolean doesHorseHaveTemperature(Horse horse) {
        if (horse == null) {
            return false;
        }
        // Same demo prefix as the temperature methods, so demo horses always report having
        // temperatures.
        if (horse.getMicrochip().startsWith("985383")) {
            return true;
        }

        open();

        Cursor c = null;

        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        /* Only the last 2 years */
        cal.add(Calendar.YEAR, -2);

        String[] params = new String[4];
        params[0] = horse.getMicrochip();
        params[1] = horse.getMicrochip2().isEmpty() ? "XXX" : horse.getMicrochip2();
        params[2] = horse.getMicrochip3().isEmpty() ? "XXX" : horse.getMicrochip3();
        params[3] = Long.toString(cal.getTime().getTime() / 1000L);

        // The fourth parameter is epoch seconds two years ago; order by only affects which row is
        // seen first, and any row settles the answer.
        c = scandb.rawQuery("select microchip, temperature from scans where (microchip=? or microchip=? or microchip=?) and stateChange=0 and temperature > 0 and scanTS > ? order by scanTS", params);

        /* Any row means the horse has a temperature */
        c.moveToFirst();
        // The loop body runs at most once, because the first row found closes the cursor and
        // returns true.
        while (!c.isAfterLast()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Returns readings from the last numDays days, oldest first, filtered for limited-access
     * users. For example, numDays 7 sets the cutoff to this time of day seven calendar days ago.
     */
    public ArrayList<TempEntry> lastXDaysTempScansForHorse(Horse horse, int numDays) {
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.DATE, -numDays);

        ArrayList<TempEntry> temps = new ArrayList<TempEntry>();

        if (horse.getMicrochip().startsWith("985383")) {
            long now = System.currentTimeMillis() / 1000L;
            // Builds 53 demo readings. Index 52 - i runs from 52 down to 0, so the list follows
            // the order of the DemoTemperatures indexes in reverse.
            for (int i = 0; i < 53; i++) {
                long tempTimestamp = (long) (now - DemoTemperatures.timestamps(52 - i) * 3600.0);
                long entryTS = tempTimestamp;
                long updatedTS = tempTimestamp;
                String demoUser = "Ben Hartley";
                boolean synced = true;

                double temperature = DemoTemperatures.temperature(52 - i);
                TempEntry.TempUnits units = TempEntry.TempUnits.CELSIUS;
                boolean manualTemp = true;
                int localHour = localHourFromTS(tempTimestamp);
                String timezone = localTimezone();
                String deletedBy = "";

                long editedTS = 0; // GMT
                String editedBy = "";
                temps.add(new TempEntry(horse.getMicrochip(), demoUser, entryTS, synced, temperature, units, tempTimestamp, manualTemp, localHour, timezone, updatedTS, editedBy, editedTS,deletedBy));
            }
            return temps;
        }

        open();

        Cursor c = null;

        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }
        /* Any of the horse's three microchips may match; missing ones are replaced by a placeholder */

        String[] params = new String[4];
        params[0] = horse.getMicrochip();
        params[1] = horse.getMicrochip2().isEmpty() ? "XXX" : horse.getMicrochip2();
        params[2] = horse.getMicrochip3().isEmpty() ? "XXX" : horse.getMicrochip3();
        params[3] = Long.toString(cal.getTime().getTime() / 1000L);

        // tempTS is compared against the cutoff in seconds and the result is ordered ascending,
        // which gives oldest-first lists suitable for charting.
        c = scandb.rawQuery("select microchip, entryTS, tempTS, user, synced, temperature, manualTemp, updatedTS from temperatures where (microchip=? or microchip=? or microchip=?) and temperature > 0 and temperature < 100 and tempTS > ? and deletedTS=0 order by tempTS", params);

        /* Create a TempEntry for each returned row */
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String microchip = c.getString(0);
            long entryTS = c.getLong(1);
            long tempTS = c.getLong(2);
            String user = c.getString(3);
            boolean synced = c.getInt(4) == 1;
            double temperature = c.getDouble(5);
            boolean manualTemp = c.getInt(6) == 1 ? true : false;
            long updatedTS = c.getLong(7);

            if (userDetails.isLimitedHorse()) {
                if (!userDetails.isLimitedHorseAllowed(microchip)) {
                    c.moveToNext();
                    continue;
                }
            }
            // Each entry is built with local hour 0 and an empty timezone, as in
            // mostRecentTempForHorse.
            temps.add(new TempEntry(microchip,user, entryTS, synced, temperature, TempEntry.TempUnits.CELSIUS, tempTS, manualTemp, 0, "", updatedTS, "", 0,""));
            c.moveToNext();
        }
        c.close();
        return temps;
    }

    /**
     * Returns every non-deleted reading above 0 for any of the horse's microchips, oldest first.
     * This query has no upper bound of 100 and no limited-horse filter, and each entry is built as
     * unsynced with the stored local hour and timezone.
     */
    public ArrayList<TempEntry> getAllTempScansForHorse(Horse horse) {

        ArrayList<TempEntry> temps = new ArrayList<TempEntry>();

        if (horse.getMicrochip().startsWith("985383")) {
            long now = System.currentTimeMillis() / 1000L;
            for (int i = 0; i < 53; i++) {
                long tempTimestamp = (long) (now - DemoTemperatures.timestamps(52 - i) * 3600.0);
                long entryTS = tempTimestamp;
                long updatedTS = tempTimestamp;
                String demoUser = "Ben Hartley";
                boolean synced = true;

                double temperature = DemoTemperatures.temperature(52 - i);
                TempEntry.TempUnits units = TempEntry.TempUnits.CELSIUS;
                boolean manualTemp = true;
                int localHour = localHourFromTS(tempTimestamp);
                String timezone = localTimezone();
                String deletedBy = "";

                long editedTS = 0; // GMT
                String editedBy = "";
                temps.add(new TempEntry(horse.getMicrochip(), demoUser, entryTS, synced, temperature, units, tempTimestamp, manualTemp, localHour, timezone, updatedTS, editedBy, editedTS,deletedBy));
            }
            return temps;
        }

        Cursor c = null;

        open();

        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }
        /* Any of the horse's three microchips may match; missing ones are replaced by a placeholder */

        String[] params = new String[3];
        params[0] = horse.getMicrochip();
        params[1] = horse.getMicrochip2().isEmpty() ? "XXX" : horse.getMicrochip2();
        params[2] = horse.getMicrochip3().isEmpty() ? "XXX" : horse.getMicrochip3();

        // scanId is selected and read but not passed on to the TempEntry.
        c = scandb.rawQuery("select microchip, temperature, scanId, tempTS, entryTS, updatedTS, localHour, timezone, user, manualTemp from temperatures where (microchip=? or microchip=? or microchip=?) and temperature > 0 and deletedTS=0 order by tempTS  asc", params);

        /* Create a TempEntry for each returned row */
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String microchip = c.getString(0);
            double temperature = c.getDouble(1);
            long scanId = c.getLong(2);
            long tempTS = c.getLong(3);
            long entryTS = c.getLong(4);
            long updatedTS = c.getLong(5);
            int localHour = c.getInt(6);
            String timezone = c.getString(7);
            String user = c.getString(8);
            boolean manualTemp = c.getInt(9) == 1 ? true : false;

            temps.add(new TempEntry(microchip, user, entryTS, false, temperature, TempEntry.TempUnits.CELSIUS, tempTS, manualTemp, localHour, timezone, updatedTS, "", 0,""));
            c.moveToNext();
        }
        c.close();
        return temps;
    }

    /**
     * Returns the microchips whose newest scan of any kind is more than 7 days old (7 × 24 × 3600
     * = 604800 seconds). Microchips hidden from a limited user are left out.
     */
    public ArrayList<String> mostRecentScanForHorses() {
        open();

        ArrayList<String> oldies = new ArrayList<>();
        long ts = System.currentTimeMillis()/1000L;
        String[] params = new String[0];
        // Grouping by microchip with max(scanTS) gives one row per horse holding its latest scan
        // time, read from column 1.
        Cursor c = scandb.rawQuery("select microchip, max(scanTS) from scans group by microchip order by scanTS", params);
        c.moveToFirst();
        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }
        while (!c.isAfterLast()) {
            // A microchip whose newest scan is exactly 604800 seconds old is not listed, because
            // the comparison is strict.
            if (c.getLong(1) < ts - 7L*24L*3600L) {
                String microchip = c.getString(0);

                if (userDetails.isLimitedHorse()) {
                    if (!userDetails.isLimitedHorseAllowed(microchip)) {
                        c.moveToNext();
                        continue;
                    }
                }

                oldies.add(microchip);
            }
            c.moveToNext();
        }
        c.close();
        return oldies;
    }

    /**
     * Each unsynced row is rebuilt as a Scan and serialised with the current farmcode. The list is
     * ordered newest first, and the order of the server's acknowledgements in handleResponse
     * depends on this order.
     */
    public List<String> getScansToSync() {
        // Return all scans that haven't been synced to the server
        List<String> data = new ArrayList<>();
        open();
        Cursor c;
        c = scandb.rawQuery("select microchip, scanTS, longitude, latitude, user, synced, stateChange, temperature, scannedMicrochip from scans where synced=0 order by scanTS desc", (String[]) null);

        /* Convert each unsynced scan to its JSON form */
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String microchip = c.getString(0);
            long ts = c.getLong(1);
            double longitude = c.getDouble(2);
            double latitude = c.getDouble(3);
            String user = c.getString(4);
            int syncFlag = c.getInt(5);
            boolean synced = syncFlag == 0 ? false : true;
            double temperature = c.getDouble(7);
            Scan scan;
            Scan.HorseState horseState = Scan.HorseState.values()[c.getInt(6)];
            String scannedMicrochip = c.getString(8);
            // Rows stored before the scannedMicrochip column existed hold null there, so the
            // horse's own microchip is used instead.
            if (scannedMicrochip == null) {
                scannedMicrochip = microchip;
            }
            if (horseState == Scan.HorseState.NO_CHANGE) {
                // Create a normal scan
                scan = new Scan(microchip,longitude,latitude,user,ts,synced,temperature,scannedMicrochip);
            } else {
                // Create a state change scan
                scan = new Scan(microchip,user,ts,synced,horseState);
            }

            // State-change scans are serialised without a location, temperature or scanned
            // microchip, since their constructor takes none of them.
            data.add(scan.toJsonString(farmcode));
            c.moveToNext();
        }
        c.close();
        return data;
    }

    /**
     * Wraps the JSON string of each scan as one element of a JSON array. These are strings holding
     * JSON, not nested objects.
     */
    public String getScansToSyncAsJSONArray() {
        List<String> data = this.getScansToSync();

        JSONArray array = new JSONArray(data);
        return array.toString();
    }

    /* Return all temperatures that haven't been synced to the server */
    public List<String> getTemperaturesToSync() {
        // Unsynced temperatures are listed oldest entry first (entryTS ascending). Deleted and
        // edited rows are included, so deletions also reach the server.
        List<String> data = new ArrayList<>();
        open();
        Cursor c;

        c = scandb.rawQuery("select microchip, temperature, scanId, tempTS, entryTS, updatedTS, localHour, timezone, user, manualTemp, editedBy, deletedTS, deletedBy from temperatures where synced=0 order by entryTS asc", (String[]) null);

        /* Convert each unsynced temperature to its JSON form */
        c.moveToFirst();
        while (!c.isAfterLast()) {

            String microchip = c.getString(0);
            double temperature = c.getDouble(1);
            long scanId = c.getLong(2);
            long tempTS = c.getLong(3);
            long entryTS = c.getLong(4);
            long updatedTS = c.getLong(5);
            int localHour = c.getInt(6);
            String timezone = c.getString(7);
            String user = c.getString(8);
            boolean manualTemp = c.getInt(9) == 1 ? true : false;
            String editedBy = c.getString(10);
            long deletedTS = c.getLong(11);
            String deletedBy = c.getString(12);

            TempEntry temp = new TempEntry(microchip,user,entryTS,false,temperature,TempEntry.TempUnits.CELSIUS,tempTS,manualTemp,localHour,timezone,updatedTS,editedBy,deletedTS,deletedBy);

            data.add(temp.toJsonString());
            c.moveToNext();
        }
        c.close();
        return data;
    }

    /**
     * Same wrapping as getScansToSyncAsJSONArray: an array of JSON strings, one per temperature.
     */
    public String getTemperaturesToSyncAsJSONArray() {
        List<String> data = getTemperaturesToSync();

        JSONArray array = new JSONArray(data);
        return array.toString();
    }


    /**
     * Copies at most numScans scans from the in-memory set in its insertion order, under the lock,
     * so callers can iterate the copy while a sync adds more.
     */
    public List<Scan> getScans(int numScans) {
        List<Scan> data = new ArrayList<Scan>(scans.size());

        int i = 0;
        synchronized (this) {
            for (Scan scan : scans) {
                if (i >= numScans) {
                    break;
                }
                data.add(scan);
                i++;
            }
        }
        return data;
    }

    // Save the horses scans to a CSV file
    public File saveAsCsvFile(Context context) {
        // Exports whatever is currently in the in-memory set, usually one horse's scans after
        // initializeForHorse, rather than querying the database.
        StringBuilder data = new StringBuilder();
        data.append(LanguageUtils.getFarmLocalisedString(context,R.string.scan_file_headers));
        for (Scan scan : getScans(Integer.MAX_VALUE)) {
            // Each row holds microchip, user, event, latitude, longitude and date. State changes
            // use localised event names and leave both coordinate fields empty.
            switch (scan.getHorseState()) {
                case NO_CHANGE:
                    if (scan.isValidLocation()) {
                        // Latitude comes before longitude, signed, with three decimals. For
                        // example, latitude 53.156632 is written as +53.157.
                        data.append(String.format(Locale.ENGLISH,"%s,%s,Scan,%+.3f,%+.3f,%s\n",scan.getMicrochip(),scan.getUser(),scan.getLatitude(),scan.getLongitude(),scan.scanDate(context)));
                    } else {
                        data.append(String.format(Locale.ENGLISH,"%s,%s,Scan,,,%s\n",scan.getMicrochip(),scan.getUser(),scan.scanDate(context)));
                    }
                    break;
                case LEFT_PROPERTY:
                    data.append(String.format(Locale.ENGLISH,"%s,%s,%s,,,%s\n",scan.getMicrochip(),scan.getUser(),context.getResources().getString(R.string.leftProperty),scan.scanDate(context)));
                    break;
                case RETURNED_TO_PROPERTY:
                    data.append(String.format(Locale.ENGLISH,"%s,%s,%s,,,%s\n",scan.getMicrochip(),scan.getUser(),context.getResources().getString(R.string.returnedToProperty),scan.scanDate(context)));
                    break;
            }
        }
        FileWriter fw = null;
        File file = null;
        try {
            try {
                // Writes to a fixed name in the app cache directory, so each export overwrites the
                // previous file.
                file = new File(context.getCacheDir() + File.separator + "scans.csv");
                fw = new FileWriter(file);
                fw.write(data.toString());
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException closeError) {
                        Log.e(TAG,"ERROR: " + closeError.getMessage());
                    }
                }
                // Returning null tells the caller that no file was produced; the outer catch does
                // the same for any other exception.
                return null;
            }

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Runs the sync request off the main thread. It posts a JSON body, reads the whole reply and
     * hands it to handleResponse on this background thread.
     */
    private class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            Log.i(TAG,"AsyncTASK START");
            HttpURLConnection con = null;
            try {
                BufferedReader reader = null;
                SecureRandom rand = new SecureRandom();
                // nextInt(100000000) yields 0 to 99,999,999, so the nonce lies between 10,000,000
                // and 109,999,999.
                int tempNonce = rand.nextInt(100000000) + 10000000;

                StringBuilder data = new StringBuilder();
                // This form-style string is never sent itself; it is only the input to
                // SyncDB.getSignature, whose result is placed in the request URL.
                data.append("nonce=" + tempNonce);
                data.append("&name=" + userDetails.getName());
                data.append("&password=" + userDetails.getPasswordHash());
                data.append("&farm=" + userDetails.getFarmCode());
                data.append("&task=syncScans");
                // maxScanId tells the server the highest scan id already received for this farm,
                // so that it can return only newer scans.
                data.append(String.format(Locale.ENGLISH,"&minScanId=%d",maxScanId(context)));

                String scansAsJSONArray = getScansToSyncAsJSONArray();
                String tempsAsJSONArray = getTemperaturesToSyncAsJSONArray();

                long tempsFrom = lastTempSyncTs();
                // Name, password hash and farm code are escaped with JSONObject.quote. The scan
                // and temperature arrays are inserted as already-built JSON, and tempsFrom is the
                // last temperature sync time for the farm.
                String dataJSONStr = String.format(Locale.ENGLISH,"{\"nonce\":%d,\"name\":%s,\"password\":%s,\"farm\":%s,\"task\":\"syncScans\",\"minScanId\":%d,\"scans\":%s,\"temps\":%s,\"tempsFrom\":%d}",tempNonce,JSONObject.quote(userDetails.getName()),JSONObject.quote(userDetails.getPasswordHash()),JSONObject.quote(farmcode),maxScanId(context),scansAsJSONArray,tempsAsJSONArray,tempsFrom);

                URL url = new URL(Globals.COMMON_URL + "scan.php?signature=" + SyncDB.getSignature(data.toString()));
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                // setDoOutput(true) lets the request carry a body, which getOutputStream below
                // requires.
                con.setDoOutput(true); // indicates POST method
                con.setRequestProperty("Content-Type",
                        "application/json");

                OutputStreamWriter wr = new OutputStreamWriter(
                        con.getOutputStream());
                wr.write(dataJSONStr);
                wr.flush();
                wr.close();

                /* Now read and process the response */
                int status = con.getResponseCode();
                Log.i(TAG,String.format("ScanDB Response code = %d", status));
                // getInputStream throws an IOException for HTTP error statuses, so those replies
                // reach the catch below and the delegate's failure callback instead of
                // handleResponse.
                InputStreamReader in = new InputStreamReader(con.getInputStream());
                reader = new BufferedReader(in);
                StringBuilder response = new StringBuilder();
                char[] chars = new char[2048];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop once the whole reply has
                // been appended.
                while ((bytesRead = reader.read(chars, 0, chars.length)) > 0) {
                    response.append(chars, 0, bytesRead);
                }

                // Process the result
                result = response.toString();
                // The reply is processed before the reader is closed; any IOException here or in
                // the closes also leads to scanUpdateFailed.
                getInstance().handleResponse(result);

                reader.close();
                in.close();

            } catch (IOException error) {
                Log.e(TAG, "ERROR: " + error.getMessage());
                if (delegate != null) {
                    delegate.scanUpdateFailed();
                }
            } finally {
                //close connection
                if (con != null) {
                    con.disconnect();
                }
            }
            Log.i(TAG,"AsyncTASK END");
            return result;
        }


    }



    /**
     * The key is per farm, for example "maxScanId_<farm>", in the app's default preferences. This
     * is a different store from the sharedPreferences field, and the result is 0 before any sync.
     */
    public long maxScanId(Context context) {
        SharedPreferences maxPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return maxPrefs.getLong(String.format("%s_%s",MAX_SCAN_ID,userDetails.getFarmCode()),0);
    }

    public void updateMaxScanId(Context context,long maxScanId) {
        SharedPreferences maxPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = maxPrefs.edit();
        ed.putLong(String.format("%s_%s",MAX_SCAN_ID,userDetails.getFarmCode()),maxScanId);
        ed.apply();
    }

    /**
     * A single flag for all farms, kept in the default preferences. Local inserts set it and a
     * sync reply that parses clears it.
     */
    public boolean requiresSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean requiresSync = prefs.getBoolean("NeedScanSync", false);
        return requiresSync;
    }

    public void updateRequiresSync(Context context,boolean requiresSync) {
        SharedPreferences maxPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = maxPrefs.edit();
        ed.putBoolean("NeedScanSync",requiresSync);
        ed.apply();
    }

    /**
     * New local scans get id 0 until a server acknowledgement assigns an id through
     * setScanAsSynced.
     */
    public void addNewScanToLocalDB(Context context,Scan scan) {
        addToLocalDB(context,scan,0);
    }

    /**
     * Writes one scans row. scanId is 0 for local scans and the server id for scans received in a
     * sync reply.
     */
    public void addToLocalDB(Context context,Scan scan,int scanId) {
        open();
        ContentValues newScan = new ContentValues();
        newScan.put("microchip",scan.getMicrochip());
        newScan.put("longitude",scan.getLongitude());
        newScan.put("latitude",scan.getLatitude());
        newScan.put("user",scan.getUser());
        newScan.put("scanTS",scan.getScanTS());
        // A boolean put into ContentValues is stored by SQLite as 1 or 0, which the synced=0
        // queries rely on.
        newScan.put("synced",scan.isSynced());
        newScan.put("id",scanId);
        newScan.put("stateChange",scan.getHorseState().id());
        newScan.put("temperature",scan.getTemperature());
        newScan.put("scannedMicrochip",scan.getScannedMicrochip());
        scandb.insert(SCANS,null, newScan);
        // Raised for every insert, including rows that arrive from the server during a sync;
        // handleResponse clears it at its end.
        updateRequiresSync(context,true);
    }

    /**
     * Sets the server id on the scan and marks it synced; the microchip chooses which horse's
     * unsynced scan receives the id.
     */
    public void setScanAsSynced(long scanId,String microchip) {
        open();

        ContentValues cv = new ContentValues();
        cv.put("id",scanId);
        cv.put("synced",1);
        // One ack marks one unsynced scan of the horse, its oldest, so synced scans keep their ids
        // and a scan stored after the upload started stays unsynced for the next one.
        scandb.update(SCANS,cv,"rowid = (select rowid from scans where microchip = ? and synced = 0 order by scanTS limit 1)", new String[]{microchip});
    }

    /**
     * Duplicates are detected by microchip and exact scanTS only; other fields are not compared.
     */
    public boolean doesDbContainScan(Scan scan) {
        open();
        Cursor c = null;
        try {
            String[] params = new String[2];
            params[0] = scan.getMicrochip();
            params[1] = String.valueOf(scan.getScanTS());

            // The finally block closes the cursor on both the early true return and the false
            // path.
            c = scandb.rawQuery("select microchip from scans where microchip=? and scanTS=?", params);

            c.moveToFirst();
            if (!c.isAfterLast()) {
                return true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * The same delegate is kept for later callbacks. If no user is set, the user is not
     * authorized, or the user is neither basic nor premium, the method returns without contacting
     * the server and without calling the delegate.
     */
    public void syncScans(ScanDBdelegate delegate) {
        scansAdded = 0;
        this.delegate = delegate;

        if (userDetails == null) {
            return;
        }
        if (!userDetails.isAuthorized()) {
            return;
        }
        if (!userDetails.isBasic() && !userDetails.isPremium()) {
            return;
        }
        // AsyncTask.execute schedules doInBackground on a background thread, and this method
        // returns at once.
        new PostTask().execute();
    }

    /**
     * Steps run in a fixed order: server counters, then scan acknowledgements, incoming scans and
     * temperatures. Only after all of these are the sync-needed flag cleared and the last sync
     * time recorded. A JSONException anywhere skips those final steps and reports failure.
     */
    public void handleResponse(String response) {
        if (response != null) {
            Log.i(TAG,String.format("Response length %d",response.length()));
        }
        try {
            // Both a malformed reply and a missing top-level key in the wrong type throw
            // JSONException here or below, which leads to the failure path.
            JSONObject obj = new JSONObject(response);

            /* for scans - these must be added to the local database - all of them, regardless of whether they are displayed */
            /* Parse the JSON to see if the server has scans */
            /* Need to gather the scans and add them to the data array and persist them in the database */

            // Store the server's max scan id
            if (obj.has(MAX_SCAN_ID)) {
                // Stored as the farm's new maximum, which the next request sends as minScanId.
                long candidateMax = obj.getLong(MAX_SCAN_ID);
                updateMaxScanId(context, candidateMax);
            }

            /* Also max updated */
            if (obj.has(MAX_UPDATED)) {
                long maxUpdated = obj.getLong(MAX_UPDATED);
                // maxUpdated becomes the next request's tempsFrom value for this farm.
                updateLastTempSyncTs(maxUpdated);
            }
            /* Now process sync - the messages that were just received by the server and are now synced */
            if (obj.has(SYNC)) {
                /* Is just an array of id/microchip pairs - get and update the database entries */
                /* {"sync":[{"id":80565,"microchip":"985121045296937"}]} */
                JSONArray syncArray = obj.getJSONArray(SYNC);
                // The acks follow the upload's order, newest first, so they are read from the end
                // to meet each horse's scans oldest first.
                for (int i = syncArray.length() - 1; i >= 0; i--) {

                    JSONObject jstatus = syncArray.getJSONObject(i);
                    Long id = jstatus.getLong("id");
                    String microchip = jstatus.getString("microchip");
                    setScanAsSynced(id,microchip);
                }
            }

            if (obj.has(SCANS)) {
                JSONArray jScans = obj.getJSONArray(SCANS);
                for (int i = 0; i < jScans.length(); i++) {
                    /* Each element in this array is another array containing details of a scan */
                    JSONObject jScan = jScans.getJSONObject(i);
                    String scanData = jScan.getString("data");

                    // Fix possible subtitution of + for space in base 64 coded string
                    scanData = scanData.replace(' ', '+');
                    // Base64 has no spaces, so a space can only be a '+' that form encoding turned
                    // into a space. A lowercase "%2b" is restored too.
                    scanData = scanData.replace("%2b", "+");

                    try {
                        // A scan that cannot be decoded or parsed is logged and skipped, and the
                        // remaining scans are still processed.
                        Scan scan = new Scan(Base64.decode(scanData, Base64.NO_WRAP), userDetails.getFarmCode());
                        int remoteID = jScan.getInt("id");
                        // Scans already stored under the same microchip and timestamp are not
                        // inserted again, but they are still considered for the in-memory set
                        // below.
                        if (!doesDbContainScan(scan)) {
                            addToLocalDB(context, scan, remoteID);
                            scansAdded++;
                        }

                        // Reaching the set from the background thread takes the same lock as the
                        // main-thread readers.
                        synchronized (this) {
                            if (!scans.contains(scan)) {
                                scans.add(scan);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"ERROR: Exception creating scan from data " + scanData + " for farm " + userDetails.getFarmCode());
                    }
                }
            }

            if (obj.has(TEMPS)) {
                JSONArray jScans = obj.getJSONArray(TEMPS);
                for (int i = 0; i < jScans.length(); i++) {
                    // Need to parse the JSON data and create a temp object and save it to the database
                    JSONObject jTemp = jScans.getJSONObject(i);
                    try {

                        TempEntry temp = new TempEntry(jTemp);

                        // A matching non-deleted row (same microchip and entryTS) is overwritten
                        // with the server's values. Otherwise, including when only a deleted row
                        // matches, a new row is inserted.
                        if (!doesDbContainTemp(temp)) {
                            addTemperatureToLocalDB(temp);
                        } else {
                            updateTemperatureInDB(temp);
                        }

                        if (!temps.contains(temp)) {
                            temps.add(temp);
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"ERROR: Exception processing temp " + e.getMessage());
                    }
                }
            }

            // Reached only if the whole reply parsed, so the sync-needed flag stays set after a
            // failed reply and the next check will sync again.
            updateRequiresSync(context,false);
            updateLastSyncTs(System.currentTimeMillis()/1000);
            if (delegate != null) {
                delegate.scansUpdated();
            }
        } catch (JSONException e) {
            // The counters, acknowledgements and rows already processed before the error stay
            // stored; only the final flag and time updates are skipped.
            Log.e(TAG,"ERROR: " + e.getMessage());
            if (delegate != null) {
                delegate.scanUpdateFailed();
            }
        }
        Log.i(TAG,String.format("Added %d scans",scansAdded));
    }

    /**
     * The farm-specific value wins. A value of 0 means "not set" and falls back to the legacy key
     * without a farm suffix, and 0 is returned if neither exists.
     */
    public long lastSyncTs() {

        // 1st use any per farm sync-ts if available - if not present revert to the old preferences location (for backwards compatibility)
        long syncTS = sharedPreferences.getLong(String.format("%s_%s",SCAN_SYNC_TS,UserDetails.getInstance().getFarmCode()),0);
        if (syncTS > 0) {
            return syncTS;
        } else {
            // This path is also why resetAllFarmsSyncTS writes 1 rather than 0: a stored 0 would
            // send the lookup to the legacy key.
            return sharedPreferences.getLong(SCAN_SYNC_TS,0);
        }
    }

    /**
     * Always writes the farm-specific key of the current user's farm, never the legacy key.
     */
    public void updateLastSyncTs(long syncTS) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putLong(String.format("%s_%s",SCAN_SYNC_TS,UserDetails.getInstance().getFarmCode()),syncTS);
        ed.apply();
        Log.i(TAG,"syncTS set: " + syncTS);
    }

    /**
     * Same as updateLastSyncTs but for a named farm, so farms other than the current one can be
     * reset.
     */
    public void updateLastSyncTsForFarm(String farm,long syncTS) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putLong(String.format("%s_%s",SCAN_SYNC_TS,farm),syncTS);
        ed.apply();
        Log.i(TAG,"syncTS set: " + syncTS + " for farm: " + farm);
    }

    /**
     * Unlike lastSyncTs there is no legacy fallback; a farm that has never synced sends 0.
     */
    public long lastTempSyncTs() {
        return sharedPreferences.getLong(String.format("%s_%s",TEMP_SYNC_TS,UserDetails.getInstance().getFarmCode()),0);
    }

    public void updateLastTempSyncTs(long syncTS) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putLong(String.format("%s_%s",TEMP_SYNC_TS,UserDetails.getInstance().getFarmCode()),syncTS);
        ed.apply();
        Log.i(TAG,"syncTS set: " + syncTS);
    }

    public void updateLastTempSyncTsForFarm(String farm,long syncTS) {
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putLong(String.format("%s_%s",TEMP_SYNC_TS,farm),syncTS);
        ed.apply();
        Log.i(TAG,"syncTS set: " + syncTS + " for farm: " + farm);
    }


    /**
     * Only the scans table and the in-memory set are emptied. Temperatures and the sync counters
     * are left unchanged.
     */
    public void resetDatabase() {
        open();
        try {
            scandb.execSQL("delete from " + SCANS);
        } catch (SQLException e) {
            Log.i(TAG,"Unable to delete scan DB");
        }
        synchronized (this) {
            scans.clear();
        }
    }

    /**
     * Returns ordinary scans from the start of from up to, but not including, one day after to,
     * newest first, with limited-horse filtering.
     */
    public ArrayList<ExportRecord> exportDataInDateRange(Date from, Date to) {

        open();
        Cursor c;

        ArrayList<ExportRecord> filteredScans = new ArrayList<>();


        /* Setup from and to cal objects */
        String[] params = new String[2];
        params[0] = String.format(Locale.ENGLISH,"%d", from.getTime() / 1000L);
        // For example, with from and to both at midnight on the same day, the range becomes that
        // midnight up to the following midnight (86400 seconds later).
        params[1] = String.format(Locale.ENGLISH,"%d", to.getTime() / 1000L + (24*3600)); // add 1 day to cover the whole "to" day
        c = scandb.rawQuery("select microchip, temperature, scanTS, scannedMicrochip from scans where stateChange=0 and scanTS >= ? and scanTS < ? order by scanTS desc", params);
        try {


            /* Process and add each scan to the output string */
            c.moveToFirst();

            if (userDetails == null) {
                userDetails = UserDetails.getInstance();
            }

            // Any exception in this loop stops the export; the rows collected so far are still
            // returned after logging.
            while (!c.isAfterLast()) {
                String microchip = c.getString(0);
                double temperature = c.getDouble(1);
                long ts = c.getLong(2);
                String scannedMicrochip = c.getString(3);
                if (scannedMicrochip == null) {
                    scannedMicrochip = microchip;
                }

                if (userDetails != null) {
                    if (userDetails.isLimitedHorse()) {
                        if (!userDetails.isLimitedHorseAllowed(microchip)) {
                            c.moveToNext();
                            continue;
                        }
                    }
                }

                filteredScans.add(new ExportRecord(microchip, temperature, ts, scannedMicrochip));
                c.moveToNext();
            }
        } catch (Exception e) {
            // The log line depends on whether user details could be found.
            if (userDetails == null) {
                Log.e(TAG,"exportDataInDateRange UserDetails is null when exporting scan data");
            } else {
                Log.e(TAG, e.getMessage());
            }
        } finally {
            c.close();
        }

        return filteredScans;
    }

    /**
     * Converts epoch seconds to the hour of day (0 to 23) in the device's default time zone. For
     * example, 3600 gives 1 when the zone is UTC.
     */
    public static int localHourFromTS(long ts) {
        Calendar localCal = Calendar.getInstance();
        // Calendar works in milliseconds, hence the multiplication by 1000.
        localCal.setTimeInMillis(ts*1000L);
        TimeZone tz = TimeZone.getDefault();
        localCal.setTimeZone(tz);
        int localHour = localCal.get(Calendar.HOUR_OF_DAY);
        return localHour;

    }




    /**
     * Returns the short English display name of the device's zone, using the daylight-time variant
     * if daylight time is in effect right now rather than at any particular reading's time.
     */
    public static String localTimezone() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        ZoneOffset currentOffsetForMyZone = ZoneOffset.from(now);
        TimeZone t = TimeZone.getDefault();
        String shortName = t.getID();

        String ret = t.getDisplayName(t.inDaylightTime(new Date()), TimeZone.SHORT, java.util.Locale.ENGLISH);
        return ret;
    }

    /**
     * Uses the short zone name when it has at most 5 characters. Otherwise it builds "GMT"
     * followed by the signed whole-hour offset, daylight savings included.
     */
    public static String getTimezoneAbbreviation () {
        TimeZone tz = TimeZone.getDefault();
        boolean daylight = tz.inDaylightTime(new Date());
        String tzName = tz.getDisplayName(daylight, TimeZone.SHORT, Locale.ENGLISH);
        if (tzName.length() > 5) {
            int tzOffset = tz.getRawOffset();
            if (daylight) {
                tzOffset += tz.getDSTSavings();
            }
            // Integer division keeps whole hours only. For example, an offset of 19,800,000 ms
            // gives 5 and the text "GMT+5".
            return String.format(Locale.ENGLISH, "GMT%+d", tzOffset / 3600000);
        } else {
            return tzName;
        }
    }

    /**
     * Stores the reading in Celsius through celsiusValue and raises the sync-needed flag.
     */
    public void addTemperatureToLocalDB(TempEntry tempEntry) {
        open();
        ContentValues vals = new ContentValues();
        // The row id is the reading's tempTS, and updatedTS is filled from entryTS rather than a
        // separate update time.
        vals.put("id",tempEntry.getTempTS());
        vals.put("microchip",tempEntry.getMicrochip());
        vals.put("temperature",tempEntry.celsiusValue());
        vals.put("tempTS",tempEntry.getTempTS());
        vals.put("entryTS",tempEntry.getEntryTS());
        vals.put("updatedTS",tempEntry.getEntryTS());
        vals.put("localHour",tempEntry.getLocalHour());
        vals.put("timezone",tempEntry.getTimezone());
        vals.put("user",tempEntry.getUser());
        vals.put("synced",tempEntry.isSynced());
        vals.put("manualTemp",tempEntry.isManualTemp() ? 1 : 0);
        vals.put("editedBy",tempEntry.getEditedBy());
        vals.put("deletedTS",tempEntry.getDeletedTS());
        vals.put("deletedBy",tempEntry.getDeletedBy());
        // The plain insert does not check for an existing row; handleResponse calls
        // doesDbContainTemp first to decide between this and updateTemperatureInDB.
        scandb.insert(TEMPERATURES,null,vals);
        updateRequiresSync(context,true);
    }

    /**
     * Overwrites every column of the rows matching the entry's microchip and entryTS, so those two
     * fields identify a reading across edits.
     */
    public void updateTemperatureInDB(TempEntry tempEntry) {

        open();
        ContentValues vals = new ContentValues();
        vals.put("id",tempEntry.getTempTS());
        vals.put("microchip",tempEntry.getMicrochip());
        vals.put("temperature",tempEntry.celsiusValue());
        vals.put("tempTS",tempEntry.getTempTS());
        vals.put("entryTS",tempEntry.getEntryTS());
        vals.put("updatedTS",tempEntry.getEntryTS());
        vals.put("localHour",tempEntry.getLocalHour());
        vals.put("timezone",tempEntry.getTimezone());
        vals.put("user",tempEntry.getUser());
        vals.put("synced",tempEntry.isSynced());
        vals.put("manualTemp",tempEntry.isManualTemp() ? 1 : 0);
        vals.put("editedBy",tempEntry.getEditedBy());
        vals.put("deletedTS",tempEntry.getDeletedTS());
        vals.put("deletedBy",tempEntry.getDeletedBy());

        // If no row matches, the update changes nothing and nothing is inserted.
        scandb.update(TEMPERATURES,vals,"microchip = ? and entryTS = ?", new String[]{tempEntry.getMicrochip(), String.valueOf(tempEntry.getEntryTS())});
    }

    /**
     * Counts only non-deleted rows with the same microchip and entryTS. If the query throws, the
     * reading is treated as absent.
     */
    public boolean doesDbContainTemp(TempEntry tempEntry) {
        Cursor c;

        try {
            open();
            String[] params = new String[2];
            params[0] = tempEntry.getMicrochip();
            params[1] = String.valueOf(tempEntry.getEntryTS());

            c = scandb.rawQuery("select microchip from temperatures where microchip=? and entryTS=? and deletedTS=0", params);

            c.moveToFirst();
            if (!c.isAfterLast()) {
                c.close();
                return true;
            }
            c.close();
        } catch (Exception ex) {
            // If an exception is thrown, then it probably is an old database that is being upgraded - just assume temperature doesn't exist.
        }
        return false;
    }

    /**
     * Rebuilds the database from scratch. It closes the old file, forces the helper to recreate
     * it, reopens it, runs the migrations again and zeroes every farm's sync state so that the
     * next sync downloads everything.
     */
    public void clearAndAddNewDatabase() {
        // Close existing database
        close();
        // Cleared so that nothing uses the closed handle before open() fetches the new one.
        scandb = null;
        // Delete any scans stored locally
        resetScans();
        try {
            dbHelper.createDataBase(true);
        } catch (IOException e) {
            Log.e(TAG,"ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }
        // Must be reset before open() below, otherwise the new file would skip its migrations.
        migrated = false;
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG,"ERROR: " + sqle.getMessage());
            throw sqle;
        }
        // Reset the sync timestamp for each farm so all data is synced again
        resetAllFarmsSyncTS();
    }

    /* Clear the locally stored scans */
    private void resetScans() {
        synchronized (this) {
            scans.clear();
        }
    }

    /* Reset the sync Timestamp ts, the max scan id and the temperatures' sync ts for all farms */
    private void resetAllFarmsSyncTS() {
        // Covers every farm the user belongs to, not just the current one.
        for (Farm farm : UserDetails.getInstance().farmSet()) {
            // The scan sync time is set to 1 rather than 0 so that lastSyncTs does not fall back
            // to the legacy key; temperatures have no fallback, so 0 is used for them.
            updateLastSyncTsForFarm(farm.getFarm(),1L);
            updateLastTempSyncTsForFarm(farm.getFarm(),0L);
            // A max scan id of 0 makes the next request ask the server for scans from the start.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(String.format("%s_%s",MAX_SCAN_ID,farm.getFarm()),0).apply();
        }
    }

    private int querySchemaVersion() {
        Cursor c = scandb.rawQuery("pragma user_version;", null);
        int version = -1;
        // moveToNext on a fresh cursor moves to the first row, if there is one.
        if (c.moveToNext()) {
            version = c.getInt(0);
        }
        c.close();
        return version;
    }

    /**
     * The blocks cascade because version is read once. A version 0 file goes through all three
     * steps in order, while a file already at version 3 or above skips them all.
     */
    private void migrateDBschema() {
        if (migrated) { // Don't try to run migrations more than once
            return;
        }

        int version = querySchemaVersion();

        /* Migrate at version 0 - add a 'temperature' attribute to the scans table */
        if (version == 0) {
            Log.i(TAG, "About to migrate DB");
            // rawQuery only prepares the statement and runs it when the cursor is first moved, so
            // each schema statement is followed by moveToNext to make sure it executes.
            Cursor c = scandb.rawQuery("alter table scans add temperature double", null);
            c.moveToNext();
            c.close();

            // Set all current records to have a 0.0 temperature
            c = scandb.rawQuery("update scans set temperature=0", null);
            c.moveToNext();
            c.close();

            // Increment the version to 1
            c = scandb.rawQuery("PRAGMA user_version=1;", null);
            c.moveToNext();
            c.close();

            migrated = true;
        }

        // Adding this column lets getScansToSync and exportDataInDateRange read scannedMicrochip;
        // rows added before it hold null there.
        if (version <= 1) {
            // Migrate at version 1 - add a 'scannedMicrochip' attribute to the scans table
            Log.i(TAG,"About to migrate DB");
            Cursor c = scandb.rawQuery("alter table scans add scannedMicrochip text",null);
            c.moveToNext();
            c.close();

            // Increment the version to 2
            c = scandb.rawQuery("PRAGMA user_version=2;",null);
            c.moveToNext();
            c.close();

            migrated = true;
        }

        if (version <= 2) {
            /* Create the temperature table */
            try {
                // Creating the table is wrapped in a try, so an existing temperatures table does
                // not stop the version bump to 3.
                Cursor c = scandb.rawQuery("CREATE TABLE temperatures (id int, microchip text, temperature double, scanId int, tempTS long, entryTS long, updatedTS long, editedTS long default 0, editedBy text,deletedTS long default 0,deletedBy text,localHour int, timezone text, user text, synced int default 0, manualTemp int default 0)", null);
                if (c != null) {
                    c.moveToNext();
                    c.close();
                }
            } catch (Exception exception) {
                // The table may already exist
            }

            Log.i(TAG, "Migrated Scan DB to version 3");

            // Increment the version to 3
            Cursor c = scandb.rawQuery("PRAGMA user_version=3;", null);
            c.moveToNext();
            c.close();

            migrated = true;
        }
        // Set even when no step ran, so that open() does not query the schema version again for
        // this database.
        migrated = true;
    }

    /**
     * Builds the full JSON list of unsynced scans just to count them; unsynced temperatures are
     * not included in the count.
     */
    public int numberUnSyncedRecords() {
        return getScansToSync().size();
    }
}
