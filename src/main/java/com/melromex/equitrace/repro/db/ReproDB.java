/*
 * Stores mare breeding records and stallion contacts in a local SQLite database built from
 * "repro.sql", answers date-window task queries over those records, and exchanges changed records
 * with a server. One shared instance is created through getInstance(Context, SharedPreferences).
 * The background PostTask and handleResponse later reach it through the no-argument getInstance,
 * which returns null until that first call has happened. A sync runs from syncRecords, which
 * gathers rows with synced=0, encrypts each with the farm code and posts them on an AsyncTask.
 * handleResponse then writes the returned records in one transaction, stores the server's "from"
 * value as the next starting point and notifies the delegate. Timestamps are seconds since the
 * epoch, and day arithmetic uses 86400 seconds per day.
 */
package com.melromex.equitrace.repro.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.melromex.equitrace.DataBaseHelper;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Farm;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.User;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.stallion_booking.StallionContact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one open database handle, the sync counters and the delegate of the most recent
 * delegate-taking sync. Query methods build each row into a MareData through
 * MareData.standardFields, and most then filter the list in memory on the resolved horse.
 */
public class ReproDB {

    private static final String TAG = "ReproDB";

    /**
     * Set only by the two-argument getInstance, and never cleared or replaced afterwards.
     */
    private static ReproDB instance = null;

    private DataBaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Start time in seconds of the last sync that got past the account checks. syncRecords uses it
     * to skip calls less than two seconds apart.
     */
    private long lastSyncStarted = 0l;
    /**
     * Reset to zero at the start of each syncRecords call and incremented by handleResponse. They
     * are only used for logging.
     */
    int addedReproRecords = 0;
    int updatedReproRecords = 0;

    /**
     * Is false after the constructor, after initialiseForFarm and after clearAndAddNewDatabase.
     * handleResponse sets it to true once a response has parsed and carried both "md" and "type",
     * before any record is written.
     */
    private boolean synced;
    /**
     * Fallback SharedPreferences key. Per-farm timestamps live under this key plus "_" plus the
     * farm code, so farm "F1" uses "ReproSyncTS_F1".
     */
    public final static String REPRO_SYNC_TS = "ReproSyncTS";

    private SharedPreferences sharedPreferences;
    /**
     * Kept after the sync that set it, so later plain syncRecords calls report to the same
     * delegate. Its callbacks run on the AsyncTask worker thread, because handleResponse is called
     * from doInBackground.
     */
    private ReproDBDelegate reproDBDelegate;

    private boolean migrated;  // The start up code only needs to be run once

    /**
     * Creates the database file, opens it, and then calls open(). While the database field is
     * still null, open() fetches the handle and runs the schema migration. The assignment at the
     * end stores the same helper handle again. A creation IOException is turned into an Error, and
     * an open SQLException is rethrown, so a constructed object always has an open database.
     */
    public ReproDB(Context context, SharedPreferences sharedPreferences) {
        dbHelper = new DataBaseHelper(context, "repro.sql");
        this.sharedPreferences = sharedPreferences;
        // Set to true first and to false only after creation succeeds. Because a creation failure
        // throws, every constructed instance starts with synced false.
        synced = true;
        try {
            dbHelper.createDataBase();
            synced = false;
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDataBase();
            open();
        }
        catch ( SQLException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw e;
        }
        database = dbHelper.getDatabase();
    }

    /**
     * Returns null until getInstance(Context, SharedPreferences) has run once. PostTask and
     * handleResponse depend on that earlier call.
     */
    synchronized public static ReproDB getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two concurrent first calls still build a single instance. Once the
     * instance exists, later arguments are ignored.
     */
    synchronized public static ReproDB getInstance(Context context, SharedPreferences sharedPreferences) {
        if (instance == null) instance = new ReproDB(context, sharedPreferences);
        return instance;
    }

    /**
     * Acts only while database is null, which happens on first use and after close().
     * migrateDBschema is then guarded by the migrated flag.
     */
    public void open() throws SQLException {
        if (database == null) {
            database = dbHelper.getDatabase();
            migrateDBschema();
        }
    }

    /**
     * After this call, database is null, and every query method fails until open() or
     * clearAndAddNewDatabase restores the handle.
     */
    public void close() {
        dbHelper.close();
        database = null;
    }

    /**
     * The userDetails argument is not used. The method only marks the data unsynced and, when
     * doSync is true, starts a sync.
     */
    public void initialiseForFarm(UserDetails userDetails, boolean doSync) {
        synced = false;
        if (doSync) syncRecords();
    }

    /**
     * Returns every row of the farm in table order, with no horse filtering. This gives the same
     * result as allMares.
     */
    public List<MareData> getMareDataRecords(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=?", new String [] {farm} );
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }


    /**
     * Returns the first row matching both farm and microchip, or null when there is none.
     */
    public MareData getMareData(String farm, String microchip, HorseDB horseDB, HorseDrugDB horseDrugDB) {
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and microchip=?", new String [] {farm, microchip} );
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            MareData mareData = new MareData(cursor,horseDB, horseDrugDB);
            return mareData;

        }
        return null;
    }

    /**
     * Selects rows whose checkTS falls in the half-open window [startTS, endTS), newest first. A
     * row is kept only when its horse resolved and has status 0. Unlike maresToCheck, there is no
     * division check.
     */
    public List<MareData> getMaresToCheck(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and checkTS>=? and checkTS<? order by checkTS desc",
                new String [] {farm, String.valueOf(startTS), String.valueOf(endTS)} );
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if (data.horse!=null && data.horse.getStatus() == 0) mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Passes null for both lookups, so the records are built only from their stored columns. This
     * is enough for the upload in syncRecords, which reads the microchip, the encrypted payload
     * and the updated time.
     */
    public List<MareData> getMaresToSync(String farm) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and synced=0", new String [] {farm} );
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData mareData = new MareData(cursor, null, null);
            mareDataList.add(mareData);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Binds values by position, so the order of the 44 columns, the 44 placeholders and the 44
     * bind calls must stay aligned. SQLiteStatement.bindString throws IllegalArgumentException on
     * a null value, so every string getter used here must return non-null. In handleResponse, such
     * a failure skips only that record.
     */
    public void addToLocalDB(MareData mareData) {
        String sql = "insert into mareData (microchip, checkTS, checkedTS, farm, covered, coverDueTS, coverTS, coverTimeLabel, coverHour, scannedInFoal, stitched, fetalSexing, maiden, lastFoaledTS, prevFoals, stallion, coverType, ovulatedTS, teaseDueTS, teaseTimeLabel, teaseHour, flushDueTS, flushTimeLabel, flushHour, transferDueTS, transferTimeLabel, transferHour, oocyteDueTS, oocyteTimeLabel, oocyteHour, pregnant, aborted, updated, synced, cysts, photos, stallion2, embryoData, lastCheck, inHeat, maxfollicle, foalCount, embryoTransferTS, breedingFoalString) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement statement = database.compileStatement(sql);
        statement.bindString(1, mareData.getMicrochip());
        statement.bindLong(2, mareData.getCheckTS());
        statement.bindLong(3, mareData.getCheckedTS());
        statement.bindString(4, mareData.getFarm());
        statement.bindLong(5,mareData.getCovered());
        statement.bindLong(6,mareData.getCoverDueTS());
        statement.bindLong(7,mareData.getCoverTS());
        statement.bindLong(8,mareData.getCoverTimeLabel());
        statement.bindLong(9, mareData.getCoverHour());
        statement.bindLong(10,mareData.getScannedInFoal());
        statement.bindLong(11,mareData.getStitched());
        statement.bindLong(12,mareData.getFetalSexing());
        statement.bindLong(13,mareData.getMaiden());
        statement.bindLong(14,mareData.getLastFoaledTS());
        statement.bindLong(15,mareData.getPrevFoals());
        statement.bindString(16,mareData.getStallion());
        statement.bindLong(17,mareData.getCoverType());
        statement.bindLong(18,mareData.getOvulatedTS());
        statement.bindLong(19,mareData.getTeaseDueTS());
        statement.bindLong(20,mareData.getTeaseTimeLabel());
        statement.bindLong(21,mareData.getTeaseHour());
        statement.bindLong(22,mareData.getFlushDueTS());
        statement.bindLong(23,mareData.getFlushTimeLabel());
        statement.bindLong(24,mareData.getFlushHour());
        statement.bindLong(25,mareData.getTransferDueTS());
        statement.bindLong(26,mareData.getTransferTimeLabel());
        statement.bindLong(27,mareData.getTransferHour());
        statement.bindLong(28,mareData.getOocyteDueTS());
        statement.bindLong(29,mareData.getOocyteTimeLabel());
        statement.bindLong(30,mareData.getOocyteHour());
        statement.bindLong(31,mareData.getPregnant());
        statement.bindLong(32,mareData.getAborted());
        statement.bindLong(33,mareData.getUpdated());
        // Takes the synced flag from the record itself. updateMareData instead takes it as a
        // parameter.
        statement.bindLong(34, mareData.isSynced() ? 1 : 0);
        statement.bindString(35,mareData.uterineCystsEncoded());
        statement.bindString(36,mareData.foetalPhotosEncoded());
        statement.bindString(37,mareData.getStallion2());
        statement.bindString(38,mareData.getEmbryoData());
        statement.bindString(39,mareData.getLastCheck());
        statement.bindLong(40,mareData.getInHeat());
        statement.bindString(41,mareData.getBreedingFollicleSizeLabel());
        statement.bindLong(42,mareData.getFoalCount());
        statement.bindLong(43,mareData.getEmbryoTransferTS());
        statement.bindString(44,mareData.getBreedingFoalString());
        statement.executeInsert();

        // Marks the object as stored, but only after executeInsert has returned without throwing.
        mareData.setInDB(true);

    }

    /**
     * Matches the row by microchip alone, not by farm. If no row matches, nothing is changed and
     * nothing is reported. handleResponse passes synced true so that server copies are not sent
     * back. The local edits in setMareNotOvulated pass false, so the next sync uploads them.
     */
    public void updateMareData(MareData m, boolean synced) {
        long updated = System.currentTimeMillis()/1000;

        ContentValues values = new ContentValues();

        // microchip is the primary key, so it is not updated
        values.put("checkTS",m.getCheckTS());
        // Farm is rewritten from the record. handleResponse has already replaced it with the farm
        // named in the response.
        values.put("farm",m.getFarm());
        values.put("checkedTS",m.getCheckedTS());
        values.put("covered",m.getCovered());
        values.put("coverDueTS",m.getCoverDueTS());
        values.put("coverTS",m.getCoverTS());
        values.put("coverTimeLabel",m.getCoverTimeLabel());
        values.put("coverHour",m.getCoverHour());
        values.put("scannedInFoal",m.getScannedInFoal());
        values.put("stitched",m.getStitched());
        values.put("fetalSexing",m.getFetalSexing());
        values.put("maiden",m.getMaiden());
        values.put("lastFoaledTS",m.getLastFoaledTS());
        values.put("prevFoals",m.getPrevFoals());
        values.put("stallion",m.getStallion());
        values.put("coverType",m.getCoverType());
        values.put("ovulatedTS",m.getOvulatedTS());
        values.put("teaseDueTS",m.getTeaseDueTS());
        values.put("teaseTimeLabel",m.getTeaseTimeLabel());
        values.put("teaseHour",m.getTeaseHour());
        values.put("flushDueTS",m.getFlushDueTS());
        values.put("flushTimeLabel",m.getFlushTimeLabel());
        values.put("flushHour",m.getFlushHour());
        values.put("transferDueTS",m.getTransferDueTS());
        values.put("transferTimeLabel",m.getTransferTimeLabel());
        values.put("transferHour",m.getTransferHour());
        values.put("oocyteDueTS",m.getOocyteDueTS());
        values.put("oocyteTimeLabel",m.getOocyteTimeLabel());
        values.put("oocyteHour",m.getOocyteHour());
        values.put("pregnant",m.getPregnant());
        values.put("aborted",m.getAborted());
        // Stamps the current time in seconds instead of m.getUpdated(). This applies even to
        // records coming from the server, and it is the value syncRecords later uploads beside
        // each record.
        values.put("updated",updated);
        values.put("synced", synced ? 1 : 0);
        values.put("cysts",m.uterineCystsEncoded());
        values.put("photos",m.foetalPhotosEncoded());
        values.put("stallion2",m.getStallion2());
        values.put("embryoData",m.getEmbryoData());
        values.put("lastCheck",m.getLastCheck());
        values.put("inHeat",m.isInHeat());
        values.put("maxfollicle",m.getBreedingFollicleSizeLabel());
        values.put("foalCount",m.getFoalCount());
        values.put("embryoTransferTS",m.getEmbryoTransferTS());
        values.put("breedingFoalString",m.getBreedingFoalString());


        // The where clause uses microchip only, so a microchip stored under two farms would have
        // both rows overwritten.
        database.update("mareData", values, "microchip = ?", new String[] {m.getMicrochip()});
    }

    /**
     * When endTS is zero or negative, every row of the farm is returned, newest checkTS first.
     * Several planners call this with 0, 0 to get the full filtered list and then filter it in
     * memory. Rows are kept only when the horse resolved, has status 0 and
     * isHorseDivisionedForUser is true.
     */
    public List<MareData> maresToCheck(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor;
        if (endTS > 0) {
            cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and checkTS < ? and checkTS >= ? order by checkTS desc",
                    new String[]{farm,  String.valueOf(startTS), String.valueOf(endTS)});
        } else
        {
            cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? order by checkTS desc", new String[]{farm});
        }
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if (data.horse!=null && data.horse.getStatus() == 0 && data.horse.isHorseDivisionedForUser())
                mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Uses the window [startTS, endTS) on checkedTS, the time a check was recorded, rather than on
     * checkTS, the time a check is due. It applies the same three horse filters as maresToCheck.
     */
    public List<MareData> maresChecked(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and " +
                "checkedTS >= ? and checkedTS < ? order by checkedTS desc", new String[]{farm, String.valueOf(startTS), String.valueOf(endTS)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if (data.horse!=null && data.horse.getStatus() == 0 && data.horse.isHorseDivisionedForUser())
                mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * The farm comes from UserDetails, and the horse is looked up through the HorseDB singleton
     * rather than the horseDB argument. Returns null if no horse matches the key. The query
     * matches any of the horse's up to three microchips and returns the first row.
     */
    public MareData mareDataForHorse(String horsekey, HorseDB horseDB, HorseDrugDB horseDrugDB) {
        final String farm = UserDetails.getInstance().getFarmCode();
        Horse horse = HorseDB.getInstance().getSearchableHorse(horsekey);

        if (horse == null) return null;

        // An empty second or third microchip is replaced by "XXX", so that an unused slot does not
        // match rows whose microchip column is empty.
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where (microchip=? or microchip=? or microchip=?) and farm=?",
                new String[]{horse.getMicrochip(), !horse.getMicrochip2().isEmpty() ? horse.getMicrochip2() : "XXX", !horse.getMicrochip3().isEmpty() ? horse.getMicrochip3() : "XXX", farm});
        cursor.moveToFirst();


        if (!cursor.isAfterLast()) {
            MareData mareData = new MareData(cursor, horseDB, horseDrugDB);
            cursor.moveToNext();
            return mareData;

        }
        return null;
    }

    /**
     * When the flag is true, this delegates to the farm-scoped lookup over all three microchips.
     * Otherwise it matches the exact microchip in any farm and returns the first row.
     */
    public MareData mareDataForHorse(String microchip, HorseDB horseDB, HorseDrugDB horseDrugDB, boolean microchipFromMicrochipReader) {

        if (microchipFromMicrochipReader) return mareDataForHorse(microchip, horseDB, horseDrugDB);

        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where microchip=?", new String[]{microchip});
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            MareData mareData = new MareData(cursor, horseDB, horseDrugDB);
            cursor.moveToNext();
            return mareData;


        }

        return null;
    }



    /**
     * Selects rows whose coverDueTS falls in [startTS, endTS), latest due time first. It applies
     * the usual three horse filters, and maresToCoverForTimeOfType builds on its result.
     */
    public List<MareData> maresToCoverForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and coverDueTS >= ? and coverDueTS < ? order by coverDueTS desc", new String[]{farm, String.valueOf(startTS), String.valueOf(endTS)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if (data.horse!=null && data.horse.getStatus() == 0 && data.horse.isHorseDivisionedForUser()) mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Keeps a record when its cover type shares any bit with the requested mask. For example, a
     * record with coverType 3 matches mask 2 because 3 & 2 = 2, while coverType 1 does not because
     * 1 & 2 = 0. The horse checks repeat those already applied by maresToCoverForTime.
     */
    public List<MareData> maresToCoverForTimeOfType(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS, int coverType) {
        List<MareData> mareDataList = new ArrayList<>();
        for (MareData mareData : maresToCoverForTime(farm, horseDB, horseDrugDB, startTS, endTS))
            if ( (mareData.getCoverType() & coverType)>0) {
                if (mareData.horse != null && mareData.horse.getStatus() == 0 && mareData.horse.isHorseDivisionedForUser())
                    mareDataList.add(mareData);
            }
        return mareDataList;
    }

    /**
     * Restricted in SQL to uncovered rows (covered=0) in the coverDueTS window. In memory it keeps
     * only records with bit 2 of the cover type set. No horse status or division filter is applied
     * here.
     */
    public List<MareData> maresToInseminateForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and covered=0 and coverDueTS >= ? and coverDueTS < ? order by coverDueTS desc", new String[]{farm, String.valueOf(startTS), String.valueOf(endTS)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if ( (data.getCoverType() & 2)>0) mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    // a mare is only listed to be flushed if she ovulated between 10 and 6 days before the start time
    public List<MareData> maresToFlushForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS, int coverType) {
        List<MareData> mareDataList = new ArrayList<>();
        // For startTS = 1,000,000, minTS = 1,000,000 − 864,000 = 136,000 and maxTS = 1,000,000 −
        // 518,400 = 481,600. ovulatedTS must then satisfy 136,000 ≤ ovulatedTS < 481,600.
        long minTS = startTS - (86400*10);
        long maxTS = startTS - (86400*6);
        // Starts from the full filtered list of maresToCheck, so status 0 is already guaranteed.
        // It then also requires the mare to be covered, flushDueTS to fall in [startTS, endTS) and
        // the cover type to share a bit with coverType.
        for (MareData mareData : maresToCheck(farm, horseDB, horseDrugDB, 0, 0) ) {
            if (mareData.isCovered() && mareData.flushDueTS >= startTS && mareData.flushDueTS < endTS &&
                    (mareData.coverType & coverType) > 0 && mareData.ovulatedTS >= minTS && mareData.ovulatedTS < maxTS &&
                    mareData.horse != null && mareData.horse.isHorseDivisionedForUser()) mareDataList.add(mareData);
        }
        return mareDataList;
    }

    /**
     * The numbers are concatenated into the SQL, and only the farm is bound. The query requires
     * transferDueTS in [startTS, endTS) and ovulation between 13 days and 3 days before startTS,
     * that is from startTS − 1,123,200 up to but not including startTS − 259,200. Results are
     * ordered by flushDueTS, and in memory it keeps records with bit 8 set and a resolved horse
     * with status 0.
     */
    public List<MareData> maresToTransferForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and transferDueTS >= " + startTS + " and transferDueTS < " + endTS + " and ovulatedTS >= " + (startTS-(86400*13)) +
                " and ovulatedTS < " + (startTS-(86400*3)) + " order by flushDueTS desc", new String [] {farm} );
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if ( (data.getCoverType() & 8)>0 && data.horse != null && data.horse.getStatus() == 0) mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Lets the caller supply the ovulation window, [minTSOvulationTS, maxTSOvulationTS). Unlike
     * maresToFlushForTime, it requires the mare to be uncovered. Bit 8 of the cover type must be
     * set, and transferDueTS must fall in [startTS, endTS).
     */
    public List<MareData> maresToTransferForTimeWithOvulationTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS,
                                                                  long minTSOvulationTS, long maxTSOvulationTS) {
        List<MareData> mareDataList = maresToCheck(farm, horseDB, horseDrugDB, 0, 0);
        List<MareData> matchingMareDataList = new ArrayList<>();
        for (MareData mareData : mareDataList)
            if (!mareData.isCovered() && (mareData.transferDueTS >= startTS && mareData.transferDueTS < endTS) &&
                    (mareData.getCoverType() & 8)>0 &&
                    mareData.ovulatedTS >= minTSOvulationTS && mareData.ovulatedTS < maxTSOvulationTS &&
                    mareData.horse != null && mareData.horse.getStatus() == 0 && mareData.horse.isHorseDivisionedForUser()) matchingMareDataList.add(mareData);

        return matchingMareDataList;
    }

    /**
     * Uses the coverDueTS window like the cover lists, but keeps only records with bit 0x40 (64)
     * of the cover type set, together with the usual horse filters.
     */
    public List<MareData> maresForCollectionForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and coverDueTS >= " + startTS + " and coverDueTS < " + endTS +
                " order by coverDueTS desc", new String[]{farm});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if ((data.getCoverType() & 0x40) > 0 && data.horse != null && data.horse.getStatus() == 0 && data.horse.isHorseDivisionedForUser())
                mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Selects rows whose teaseDueTS falls in [startTS, endTS), latest first, and applies the three
     * horse filters.
     */
    public List<MareData> maresToTeaseForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=? and teaseDueTS >= ? and teaseDueTS < ? order by teaseDueTS desc", new String [] {farm, String.valueOf(startTS), String.valueOf(endTS)} );
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if (data.horse!=null && data.horse.getStatus() == 0 && data.horse.isHorseDivisionedForUser()) mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Filters the farm's full check list on foal due time in [startTS, endTS) and on being
     * pregnant. It also requires days since cover, measured from now rather than from startTS, to
     * be from 0 to 444 inclusive.
     */
    public List<MareData> maresToFoalForTime(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long startTS, long endTS) {
        List<MareData> mareDataList = new ArrayList<>();
        for (MareData mareData : maresToCheck(farm, horseDB, horseDrugDB, 0, 0) ) {
            if (mareData.getFoalDueTS() >= startTS && mareData.getFoalDueTS() < endTS &&
                    mareData.horse != null && mareData.horse.getStatus() == 0
                    && mareData.horse.isHorseDivisionedForUser() &&
                    mareData.daysSinceCover(System.currentTimeMillis()/1000)>=0 && mareData.daysSinceCover(System.currentTimeMillis()/1000)<445
                    && mareData.isPregnant()) mareDataList.add(mareData);
        }
        return mareDataList;

    }



    /**
     * Requires coverType to equal 8 exactly, not merely to have bit 8 set, and the mare to be
     * uncovered. After the query, it keeps only records ovulated fewer than 11 days ago that also
     * pass the three horse filters.
     */
    public List<MareData> recipientListWithOvulation(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB, long minTSOvulationTS, long maxTSOvulationTS)
    {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor;
        if (maxTSOvulationTS>0)  //only need to check ovulation if an end date has been set
            cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where covered=? and farm=? and coverType=? and ovulatedTS >= ? and ovulatedTS < ? order by ovulatedTS desc", new String[]{"0", farm, String.valueOf(8), String.valueOf(minTSOvulationTS), String.valueOf(maxTSOvulationTS)});
        else
            cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where covered=? and farm=? and coverType=? order by ovulatedTS desc", new String[]{"0", farm,String.valueOf(8)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            if (data.daysSinceOvulation()<11 &&
                    data.horse != null && data.horse.getStatus() == 0 && data.horse.isHorseDivisionedForUser()) mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }

    /**
     * Returns every stored row of the farm, in table order, without filtering on the horse.
     */
    public List<MareData> allMares(String farm, HorseDB horseDB, HorseDrugDB horseDrugDB) {
        List<MareData> mareDataList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select " + MareData.standardFields() + " from mareData where farm=?", new String[]{farm});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            MareData data = new MareData(cursor, horseDB, horseDrugDB);
            mareDataList.add(data);
            cursor.moveToNext();
        }
        cursor.close();
        return mareDataList;
    }


    /**
     * Returns the name of every stallions row. There is no farm filter, so contacts of all farms
     * are included.
     */
    public List<String> allStallionContacts() {
        List<String> stallionList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select name from stallions", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            stallionList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return stallionList;
    }

    /**
     * Looks the contact up by name and returns the first match, or null when there is none.
     */
    public StallionContact contactForStallion(String stallion) {
        Cursor cursor = database.rawQuery("select  " + StallionContact.standardFields() + " from stallions where name=?", new String[]{stallion});
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            StallionContact stallionContact = new StallionContact(cursor);
            cursor.moveToNext();
            return stallionContact;

        }

        return null;
    }

    /**
     * Binds values by position in the order of the column list. The contact's string getters and
     * farm must be non-null, or bindString throws.
     */
    public void insertContactForStallion(StallionContact stallionContact, boolean synced, String farm) {
        String sql = "insert into stallions (name, microchip, contactName, contactMobile, contactEmail, preferredMethod, updated, synced, farm) values (?,?,?,?,?,?,?,?,?)";
        SQLiteStatement statement = database.compileStatement(sql);
        statement.bindString(1, stallionContact.getName());
        statement.bindString(2, stallionContact.getMicrochip());
        statement.bindString(3, stallionContact.getContactName());
        statement.bindString(4, stallionContact.getContactMobile());
        statement.bindString(5, stallionContact.getContactEmail());
        statement.bindLong(6, stallionContact.getPreferredMethod());
        statement.bindLong(7, stallionContact.getUpdatedTS());
        statement.bindLong(8, synced ? 1 : 0);
        statement.bindString(9, farm);
        statement.executeInsert();
    }

    /**
     * The row is located by name, and the name is written back unchanged. This method therefore
     * cannot rename a contact. A name with no existing row is silently left unstored.
     */
    public void updateContactForStallion(StallionContact stallionContact, boolean synced, String farm) {
        ContentValues values = new ContentValues();

        values.put("name", stallionContact.getName());
        values.put("microchip", stallionContact.getMicrochip());
        values.put("contactName", stallionContact.getContactName());
        values.put("contactMobile", stallionContact.getContactMobile());
        values.put("contactEmail", stallionContact.getContactEmail());
        values.put("preferredMethod", stallionContact.getPreferredMethod());
        values.put("updated", stallionContact.getUpdatedTS());
        values.put("synced", synced ? 1 : 0);
        values.put("farm", farm);

        database.update("stallions", values, "name = ?", new String[]{stallionContact.getName()});
    }

    /**
     * Reads the current farm's key first. A value of 0 means the key was never set, and the method
     * then falls back to the global key, defaulting to 0. resetAllFarmsSyncTS writes 1 to every
     * farm key, so the fallback is bypassed after a reset and the next sync sends from=1.
     */
    public long lastSyncTs() {
        long lastSyncTSForFarm = sharedPreferences.getLong(String.format("%s_%s", REPRO_SYNC_TS, UserDetails.getInstance().getFarmCode()), 0);
        if (lastSyncTSForFarm > 0)
            return lastSyncTSForFarm;
        else
            return sharedPreferences.getLong(REPRO_SYNC_TS, 0);  //if last sync ts hasn't been saved for farm then fall back to last sync ts
    }

    /**
     * Converts the stored seconds to milliseconds before formatting. Returns an empty string when
     * no sync time exists.
     */
    public String lastSyncAsString(DateTimeUtils dateTimeUtils) {
        long syncTS = lastSyncTs();
        if (syncTS > 0) {
            return dateTimeUtils.formatDateTime(syncTS * 1000);
        } else return "";
    }

    /**
     * The key uses the farm code current at the moment of the call, not the one the sync started
     * with. apply() writes the preference asynchronously.
     */
    public void updateLastSyncTs(long syncTS) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", REPRO_SYNC_TS, UserDetails.getInstance().getFarmCode()), syncTS);
        editor.apply();
        Log.i(TAG, "syncTS set: " + syncTS);
    }

    /**
     * Writes the timestamp under the key of the given farm, so farms other than the current one
     * can be updated.
     */
    public void updateLastSyncTsForFarm(String farmCode, long syncTS) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", REPRO_SYNC_TS, farmCode), syncTS);
        editor.apply();
        Log.i(TAG, "syncTS set: " + syncTS + " for farm: " + farmCode);
    }

    /**
     * Stores the delegate before syncing. The delegate is kept for later syncs as well.
     */
    synchronized public void syncRecords(ReproDBDelegate delegate) {
        reproDBDelegate = delegate;
        syncRecords();
    }

    /**
     * Returns with no delegate callback when there is no authorized user or the account is neither
     * basic nor premium. The two-second guard reports "skipped" instead. For example, if a sync
     * started at second 1000, a call at 1001 is skipped and a call at 1002 proceeds, even if the
     * first request is still in flight.
     */
    synchronized public void syncRecords() {

        long nowTime = System.currentTimeMillis() / 1000l;
        addedReproRecords = 0;
        updatedReproRecords = 0;

        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails == null || !userDetails.isAuthorized()) return;  // no logged in account
        if (!userDetails.isBasic() && !userDetails.isPremium()) return;
        if (nowTime - lastSyncStarted < 2) {   // do not attempt if already a sync in progress
            sendDelegateSkipped();
            return;
        }

        lastSyncStarted = nowTime;

        // nextInt(100000000) gives 0 to 99,999,999, so the nonce lies between 10,000,000 and
        // 109,999,999.
        int nonce = new SecureRandom().nextInt(100000000) + 10000000;
        // The server is asked for changes since this timestamp. A value of 0 means no timestamp
        // has been stored yet.
        long from = lastSyncTs();

        StringBuilder postData = new StringBuilder("nonce=" + nonce + "&name=" + userDetails.getName() +
                "&farm=" + userDetails.getFarmCode() + "&password=" + userDetails.getPasswordHash() + "&from=" + from + "&task=syncRepro");

        // The breeding-type parameter is sent only for full-access users whose breeding types are
        // nonzero.
        if (userDetails.getUserType() == User.FULL_ACCESS && userDetails.getBreedingTypes() != 0)  // only applicable to breeders
            postData.append(String.format(Locale.getDefault(), "&type=%d", userDetails.getBreedingTypes()));
        List<MareData> mareDataList = getMaresToSync(userDetails.getFarmCode());
        for (MareData m : mareDataList) {
            // Each unsynced row is encrypted with the farm code and Base64-encoded without line
            // breaks, then sent as "microchip|data|updated". Nothing here marks the sent rows as
            // synced. In this class, only handleResponse's updateMareData(m, true) sets synced=1
            // on an existing row.
            String encryptedDataString = Base64.encodeToString(m.encryptWithKey(userDetails.getFarmCode()), Base64.NO_WRAP);
            postData.append(String.format(Locale.getDefault(), "&md[]=%s|%s|%d", m.getMicrochip(), encryptedDataString, m.getUpdated()));
        }
        Log.i(TAG, String.format("Sending %d repro records", mareDataList.size()));
        // Returns at once, and the request and response handling run on the AsyncTask's background
        // thread.
        new PostTask().execute(postData.toString());
    }

    /**
     * Collects every microchip in the table across all farms. handleResponse uses this set to
     * choose between update and insert.
     */
    public Set<String> mareDataSet(String tableName) {
        Set<String> horses = new HashSet<String>();
        String sql = "select microchip from " + tableName;
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            horses.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return horses;
    }


    /**
     * Runs on the AsyncTask worker thread. A null response is logged and returns without any
     * delegate callback. A JSONException from parsing the body, or from reading "md", "type" or
     * "from", reports failure.
     */
    private void handleResponse(String response) {
        if (response == null) {
            Log.e(TAG, "Response null");
            return;
        }
        Log.i(TAG, String.format("Response length %d", response.length()));
        try {
            final JSONObject json = new JSONObject(response);

            UserDetails userDetails = UserDetails.getInstance();

            // Built once before the loop. A microchip that appears twice in one response therefore
            // goes down the insert path both times.
            Set<String> horses = mareDataSet("mareData");

            final JSONArray mareDataArray = json.getJSONArray("md");
            // A missing "md" or "type" throws before any record is written, and the whole response
            // is then dropped with a log line and a failure report to the delegate.
            userDetails.setBreedingTypes(json.getInt("type"));

            MareData m;

            // Set before any record is written, so it stays true even if every record then fails.
            synced = true;

            // Persists the breeding types just read from "type".
            userDetails.saveData();

            // All inserts and updates are committed together. Each record has its own try blocks,
            // so a bad or undecryptable record is logged and skipped without aborting the
            // transaction.
            database.beginTransaction();
            for (int i = 0; i < mareDataArray.length(); i++) {
                try {
                    JSONObject mareDataJSON = mareDataArray.getJSONObject(i);
                    // Restores '+' characters that arrive as spaces. Otherwise the standard Base64
                    // text would decode wrongly.
                    String encryptedData = mareDataJSON.getString("data").replace(' ', '+');
                    String farm = mareDataJSON.getString("farm");
                    try {
                        // Decrypts with the current farm code, then replaces the decrypted farm
                        // with the one named beside the record in the response.
                        m = new MareData(Base64.decode(encryptedData, Base64.NO_WRAP), userDetails.getFarmCode());
                        m.setFarm(farm);

                        String microchip = m.getMicrochip();

                        if (horses.contains(microchip)) {

                            updateMareData(m,true);
                            updatedReproRecords++;

                        } else {
                            addToLocalDB(m);
                            addedReproRecords++;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR: Exception in handleResponse: " + e.getMessage());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "ERROR: Exception in handleResponse: " + e.getMessage());
                }
            }

            Log.i(TAG, String.format("Added %d repro records; Updated %d repro records", addedReproRecords, updatedReproRecords));

            // The commit happens before "from" is read. If "from" is missing, the written records
            // stay, the stored timestamp keeps its old value and the delegate is told the sync
            // failed.
            database.setTransactionSuccessful();
            database.endTransaction();

            updateLastSyncTs(json.getLong("from"));

            // getInstance() returns this same object, since handleResponse is reached through it
            // from PostTask.
            getInstance().sendDelegateSuccessful();


        } catch (JSONException e) {
            Log.e(TAG, "ERROR: Exception in handleResponse: " + e.getMessage());
            e.printStackTrace();
            sendDelegateFailed();
        }
    }

    /**
     * Static, so it holds no reference to the ReproDB object and reaches it through the singleton.
     * onPostExecute is not overridden, so the returned string is not used.
     */
    private static class PostTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "AsyncTASK START");
            String result = null;

            HttpURLConnection connection = null;

            try {

                // The signature is computed over the whole form body and sent in the query string,
                // so the body must not change after this point.
                String signature = SyncDB.getSignature(params[0]);
                URL url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "repro.php?signature=" + signature);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                // A connect or read that takes more than 5 seconds raises an IOException and ends
                // in the failure callback.
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(params[0]);
                writer.flush();
                writer.close();

                // The code is only logged. For error statuses, HttpURLConnection.getInputStream
                // throws an IOException, which leads to the failure callback.
                int HttpResult = connection.getResponseCode();
                Log.i(TAG, String.format("Response code = %d", HttpResult));
                InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(streamReader);

                StringBuilder builder = new StringBuilder();
                char[] in = new char[2048];
                while (true) {
                    final int count = br.read(in, 0, in.length);
                    // read returns -1 at end of stream, which stops the loop.
                    if (count <= 0) break;
                    builder.append(in, 0, count);
                }
                result = builder.toString();

                // An empty body skips handleResponse, so the delegate receives no callback at all.
                if (result.length() > 0) {
                    ReproDB.getInstance().handleResponse(result);
                }

                streamReader.close();
                br.close();

            } catch (IOException e) {
                // I/O errors reach the failure callback here. Parse errors inside handleResponse
                // are logged and reported to the delegate there.
                Log.e(TAG, "ERROR: " + e.getMessage());
                ReproDB.getInstance().sendDelegateFailed();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            Log.i(TAG, "AsyncTASK END");
            return result;
        }


    }

    /**
     * Reflects the in-memory flag only. It does not count rows with synced=0;
     * numberUnSyncedRecords does that.
     */
    public boolean isSynced() {
        return synced;
    }

    /**
     * Finds the record through the farm-scoped three-microchip lookup, and does nothing when none
     * exists. The change applies only when the mare ovulated 1 to 15 days ago. In that case
     * ovulatedTS is cleared to 0, the row is saved as unsynced, and a sync is started, which the
     * two-second guard may skip.
     */
    public void setMareNotOvulated(String microchip) {
        MareData mareData = mareDataForHorse(microchip, null, null);
        if (mareData==null) {
            return;
        }
        int daysOvulated = mareData.daysSinceOvulation();
        if (daysOvulated >= 1 && daysOvulated <=15)  //only interested if last ovulated within 15 days
        {
            mareData.setOvulatedTS(0);
            updateMareData(mareData, false );
            syncRecords();
        }
    }

    /**
     * Does the same for a record the caller already holds, with the same 1 to 15 day rule.
     */
    public void setMareNotOvulated(MareData mareData) {
        int daysOvulated = mareData.daysSinceOvulation();
        if (daysOvulated >= 1 && daysOvulated <=15)  //only interested if last ovulated within 15 days
        {
            mareData.setOvulatedTS(0);
            updateMareData(mareData, false );
            syncRecords();
        }
    }

    /**
     * Stores one demo record for the farm with its check due now. It is marked synced, so
     * getMaresToSync never selects it for upload.
     */
    public void createDemoCheckData(String farm) {
        long nowTS = Calendar.getInstance().getTimeInMillis() / 1000;

        MareData mareData = new MareData("985383900000016", farm, 0, 0, 0,
                0, 0, 1, 0, 0,"Test Stallion (USA)", 1, 0);
        mareData.setCheckTS(nowTS);
        mareData.setSynced(true);
        addToLocalDB(mareData);

    }


    /**
     * Deletes by microchip in every farm, not just the current one.
     */
    public void deleteMareDataForHorse(String microchip) {
        String[] sql = new String[]{microchip};
        database.execSQL("delete from mareData where microchip=?", sql);
    }

    private void migrateDBschema() {

        if (migrated) return;
        if (querySchemaVersion() == 0) {

            Log.i(TAG, "About to migrate Repro DB");
            // executeRawStatement swallows errors. If an earlier run was interrupted after adding
            // some columns, the remaining statements still run and the version still gets set.
            executeRawStatement("alter table mareData add maxfollicle text");
            executeRawStatement("alter table mareData add foalCount int");
            executeRawStatement("alter table mareData add embryoTransferTS long");
            executeRawStatement("alter table mareData add breedingFoalString text");
            executeRawStatement("PRAGMA user_version=1;");
        }

        migrated = true;
    }



    /**
     * Recreates the database file, reopens it and marks the data unsynced. Any creation or open
     * failure is thrown, as in the constructor.
     */
    public void clearAndAddNewDatabase() {

        close();
        try {
            dbHelper.createDataBase(true);
            synced = false;
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDataBase();
            open();
        }
        catch ( SQLException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw e;
        }

        // Resets sync times so that the next sync of each known farm asks the server for
        // everything.
        resetAllFarmsSyncTS();
    }


    /**
     * Writes 1 rather than 0 for each farm, because 0 would make lastSyncTs fall back to the
     * global key instead of requesting a full download.
     */
    private void resetAllFarmsSyncTS() {
        UserDetails userDetails = UserDetails.getInstance();
        List<Farm> farmSet = userDetails.farmSet();
        for (Farm farm : farmSet) {
            updateLastSyncTsForFarm(farm.getFarm(), 1);
        }
    }


    private int querySchemaVersion() {
        Cursor cursor = database.rawQuery("pragma user_version;", null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }


    private void executeRawStatement(String statement) {
        try {
            Cursor c = database.rawQuery(statement, null);
            c.moveToNext();
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "Ignoring errors in case the previous update was interrupted.", e);
        }
    }

    /**
     * Each delegate helper does nothing when no delegate has been set through
     * syncRecords(ReproDBDelegate).
     */
    private void sendDelegateSuccessful() {
        if (reproDBDelegate!=null) reproDBDelegate.updateSuccesful();
    }

    private void sendDelegateFailed() {
        if (reproDBDelegate!=null) reproDBDelegate.updateFailed();
    }

    private void sendDelegateSkipped() {
        if (reproDBDelegate!=null) reproDBDelegate.updateSkipped();
    }

    /**
     * Builds the full unsynced list for the farm only to count it. The count goes down only after
     * handleResponse rewrites those rows with synced=1.
     */
    public int numberUnSyncedRecords(String farm) {
        List<MareData> unsyncedMares = getMaresToSync(farm);
        return unsyncedMares.size();
    }
}
