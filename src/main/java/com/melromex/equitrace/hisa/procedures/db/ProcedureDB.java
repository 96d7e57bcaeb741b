/*
 * Keeps a per-farm SQLite store of pending (scheduled) and administered horse procedures and keeps
 * it in step with a server. A single shared instance opens the database, and initializeForFarm
 * fixes the farm code and may start a sync. syncRecords packs the rows still marked synced=0 into
 * a form-encoded POST that PostTask sends on a background thread. PostTask hands the reply to
 * handleResponse, which merges server rows into both tables and saves the server's "from" time in
 * SharedPreferences as the start of the next sync. Several read methods join rows with horse state
 * from HorseDB and mark pending rows stopped and unsynced when the horse is sold or deceased or
 * the procedure is finished, so those edits go up on the next sync. The delegate set by
 * syncRecords and the sync counters are state shared between a sync call and its background reply.
 */
package com.melromex.equitrace.hisa.procedures.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.melromex.equitrace.DataBaseHelper;
import com.melromex.equitrace.Farm;
import com.melromex.equitrace.Globals;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.treatments.PendingDrug;
import com.melromex.equitrace.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PostTask reaches the database only through the static instance, so a sync started on any other
 * object would have its reply applied to the object held by getInstance(context,
 * sharedPreferences).
 */
public class ProcedureDB {
    /**
     * Prefix of the SharedPreferences keys for the last sync time. Each farm gets
     * "ProcedureSyncTS_<farm code>", and lastSyncTs falls back to the bare prefix as a key when
     * the farm key holds nothing above zero.
     */
    public static final String PROCEDURE_SYNC_TS = "ProcedureSyncTS";
    private static final String TAG = "ProcedureDB";
    /**
     * Set only by the two-argument getInstance. The no-argument getInstance, which PostTask uses,
     * returns null until that call has happened.
     */
    private static ProcedureDB instance = null;
    private SQLiteDatabase database = null;
    private DataBaseHelper dbHelper = null;
    /**
     * Set by initializeForFarm. getPendingProcedures falls back to the user's farm code when this
     * is null, but getAdministeredProcedures and getHisaProceduresToSend bind it directly as the
     * farm argument.
     */
    private String farmcode = null;
    /**
     * Start time, in epoch seconds, of the last sync that was actually posted. A new sync that
     * begins less than 2 seconds later is skipped.
     */
    private long lastSyncStarted = 0;
    /**
     * Makes the schema check run once per opened database. clearAndAddNewDatabase clears it so
     * that a recreated file is checked again.
     */
    private boolean migrated = false;
    /**
     * These five counters are zeroed at the start of each syncRecords call, raised by
     * handleResponse as server rows are merged, and used only for logging.
     */
    private int pendingProcedureAdded = 0;
    private int pendingProcedureUpdated = 0;
    private int pendingProcedureDeleted = 0;
    private int administeredProcedureAdded = 0;
    private int administeredProcedureUpdated = 0;
    /**
     * Set only when a sync is really posted, then read by PostTask to report the result.
     * handleResponse sets it to null after a parse failure so that PostTask sends no success
     * report afterwards.
     */
    private ProcedureDBDelegate procedureDBdelegate = null;
    private SharedPreferences sharedPreferences = null;
    private boolean synced = false;
    private UserDetails userDetails = null;

    /**
     * Creates the database through DataBaseHelper, opens it and keeps the handle. A failure to
     * create or open is rethrown as an unchecked Error, so callers cannot recover from it.
     */
    public ProcedureDB(Context context, SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.dbHelper = new DataBaseHelper(context, "procedures.sql");
        try {
            this.dbHelper.createDataBase();
            try {
                this.dbHelper.openDataBase();
                open();
            } catch (SQLException e) {
                Log.e(TAG, "ERROR: " + e.getMessage());
                throw new Error("Unable to open database", e);
            }
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }
    }

    /**
     * Returns null if the two-argument version has not run yet.
     */
    public static ProcedureDB getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two threads cannot build two instances. Once an instance exists, later
     * calls ignore their arguments.
     */
    public static synchronized ProcedureDB getInstance(Context context, SharedPreferences sharedPreferences) {
        if (instance == null) {
            instance = new ProcedureDB(context, sharedPreferences);
        }
        return instance;
    }

    /**
     * farmcode is set before the schema check and the user before any sync. userDetails must not
     * be null. A sync starts only for non-demo users and only when sync is true.
     */
    public void initializeForFarm(String farmcode, UserDetails userDetails, ProcedureDBDelegate procedureDBDelegate, boolean sync) {
        this.synced = false;
        this.farmcode = farmcode;
        // This runs before userDetails is stored. Because of the migrated flag it does work only
        // on the first call after the database is opened.
        migrateDBschema();
        this.userDetails = userDetails;
        initializeDB();
        // The demo check uses the passed userDetails, but syncRecords reads its credentials from
        // UserDetails.getInstance().
        if (!userDetails.isDemoUser() && sync) {
            syncRecords(procedureDBDelegate);
        }
    }

    private void initializeDB() {
    }

    /**
     * Reports failure as false instead of throwing. getPendingProcedures,
     * getAdministeredProcedures and getHisaProceduresToSend return null when this fails.
     */
    public boolean open() throws SQLException {
        try {
            this.database = this.dbHelper.getDatabase();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Guarded by migrated, so the user_version query runs once per open database however many
     * farms are initialized.
     */
    private void migrateDBschema() {
        if (!this.migrated) {
            querySchemaVersion();
            this.migrated = true;
        }
    }

    /**
     * rawQuery does not execute until the cursor is read, so stepping it once makes the statement
     * run. Errors are logged and swallowed so that a statement that already took effect does not
     * stop startup.
     */
    private void executeRawStatement(String sql) {
        try {
            Cursor cursor = this.database.rawQuery(sql, null);
            cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: Ignoring errors in case the previous update was interrupted.", e);
        }
    }

    private int querySchemaVersion() {
        Cursor cursor = this.database.rawQuery("pragma user_version;", null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    public void close() {
        this.dbHelper.close();
    }

    /**
     * Replaces the database file with a fresh one, reopens it and runs the schema check again. It
     * then resets the sync time of each of the user's farms so that the next sync asks the server
     * for everything.
     */
    public void clearAndAddNewDatabase() {
        close();
        try {
            this.dbHelper.createDataBase(true);
            this.migrated = false;
            try {
                this.dbHelper.openDataBase();
                open();
            } catch (SQLException e) {
                Log.e(TAG, "ERROR: " + e.getMessage());
                // Unlike the constructor, an open failure here is rethrown as the SQLException
                // itself (it is unchecked), not wrapped in an Error.
                throw e;
            }
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }
        migrateDBschema();
        resetAllFarmsSyncTS();
    }

    private void resetAllFarmsSyncTS() {
        for (Farm farm : UserDetails.getInstance().farmSet()) {
            // Stores 1 rather than 0 because lastSyncTs treats a value of 0 or less as missing and
            // would fall back to the bare key. With 1 stored, the next request sends from=1.
            updateLastSyncTsForFarm(farm.getFarm(), 1);
        }
    }

    /**
     * Synchronized so that the 2-second check and the delegate handoff cannot interleave between
     * threads. The counters are reset even when the sync is refused or skipped. A missing or
     * unauthorized user, or one who is neither basic nor premium, gets procedureDBUpdateFailed.
     * Otherwise the request is posted and this returns before any reply arrives.
     */
    public synchronized void syncRecords(ProcedureDBDelegate procedureDBDelegate) {
        long now = System.currentTimeMillis() / 1000;
        resetSyncCounts();
        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails != null && userDetails.isAuthorized()) {
            if (!userDetails.isBasic() && !userDetails.isPremium()) {
                if (procedureDBDelegate != null) {
                    procedureDBDelegate.procedureDBUpdateFailed();
                }
            } else if (now - this.lastSyncStarted < 2) {
                if (procedureDBDelegate != null) {
                    procedureDBDelegate.procedureDBUpdateSkipped();
                }
            } else {
                this.lastSyncStarted = now;
                this.procedureDBdelegate = procedureDBDelegate;
                // nextInt(100000000) yields 0 to 99,999,999, so with the offset added the nonce
                // lies between 10,000,000 and 109,999,999.
                int nonce = new Random().nextInt(100000000) + 10000000;
                // "from" asks the server for changes after the last stored sync time. The server's
                // reply supplies the next value in handleResponse.
                long lastSyncTs = lastSyncTs();
                Log.i(TAG, "syncTS get: " + lastSyncTs);
                StringBuilder sb = new StringBuilder("nonce=" + nonce + "&name=" + userDetails.getName() + "&farm=" + userDetails.getFarmCode() + "&password=" + userDetails.getPasswordHash() + "&from=" + lastSyncTs + "&task=procedures");
                // Only owners with a default rule add the rule's ordinal and its state to the
                // request.
                if (userDetails.isOwner()) {
                    if (userDetails.getDefaultRule() != null) {
                        sb.append(String.format(Locale.ROOT, "&rules=%d", userDetails.getDefaultRule().ordinal()));
                        sb.append(String.format("&rulesState=%s", userDetails.getDefaultState()));
                    }
                }
                // Reads every row still marked synced=0 from both tables. Rows become synced only
                // when the server sends them back and handleResponse rewrites them.
                List<Procedure> pendingRecords = getRecordsToSync("pending");
                List<Procedure> administeredRecords = getRecordsToSync("administered");
                Iterator<Procedure> pendingIterator = pendingRecords.iterator();
                while (pendingIterator.hasNext()) {
                    Procedure procedure = pendingIterator.next();
                    try {
                        // Each record is serialized with the farm code, URL-encoded, and appended
                        // as a repeated pending[] parameter. If encoding fails, the record is only
                        // logged and left out, and its row stays synced=0 for a later sync.
                        sb.append(String.format("&pending[]=%s", URLEncoder.encode(procedure.toString(userDetails.getFarmCode()), "utf-8")));
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR: Unable to encode pending payload: " + procedure.toString(userDetails.getFarmCode()));
                    }
                }
                Iterator<Procedure> administeredIterator = administeredRecords.iterator();
                while (administeredIterator.hasNext()) {
                    Procedure procedure = administeredIterator.next();
                    try {
                        sb.append(String.format("&administered[]=%s", URLEncoder.encode(procedure.toString(userDetails.getFarmCode()), "utf-8")));
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR: Unable to encode pending payload: " + procedure.toString(userDetails.getFarmCode()));
                    }
                }
                Log.i(TAG, String.format("Sending %d pending, %d administered", pendingRecords.size(), administeredRecords.size()));
                // The POST and the merge of the reply run in PostTask's doInBackground on a worker
                // thread, not on the calling thread.
                new PostTask().execute(sb.toString());
            }
        } else if (procedureDBDelegate != null) {
            procedureDBDelegate.procedureDBUpdateFailed();
        }
    }

    // Masks the password hash in a sync payload before it is logged.
    private static String redactPassword(String payload) {
        // The pattern covers everything up to the next '&'. For example, "a=1&password=abc&b=2"
        // becomes "a=1&password=***&b=2".
        return payload == null ? null : payload.replaceAll("password=[^&]*", "password=***");
    }

    /**
     * Applies the server's reply. response is the response body and payload is the request body,
     * which is used only for logging. A null response counts as a failed update.
     */
    private void handleResponse(String response, String payload) {
        UserDetails userDetails = UserDetails.getInstance();
        if (response == null) {
            if (this.procedureDBdelegate != null) {
                this.procedureDBdelegate.procedureDBUpdateFailed();
            }
            return;
        }
        Log.i(TAG, String.format("Response length %d", response.length()));
        try {
            JSONObject json = new JSONObject(response);
            // The server's HISA id is stored only when the user has none yet. The delegate hears
            // about it only when that id is non-empty.
            if (json.has("hisaId")) {
                if (UserDetails.getInstance().getHisaId().isEmpty()) {
                    UserDetails.getInstance().setHisaId(json.getString("hisaId"));
                    if (this.procedureDBdelegate != null && json.getString("hisaId").length() > 0) {
                        this.procedureDBdelegate.userHisaNumberUpdated();
                    }
                }
            }
            // These key sets decide update versus insert for each incoming row. They are taken
            // once, before any merging starts.
            Set<String> pendingKeys = procedureSet("pending");
            Set<String> administeredKeys = procedureSet("administered");
            // A missing "pending" or "administered" array throws JSONException. Control then goes
            // to the catch block, and the sync time is not advanced.
            JSONArray pendingJson = json.getJSONArray("pending");
            JSONArray administeredJson = json.getJSONArray("administered");
            // The pending merge runs in one transaction. If any element fails to parse,
            // endTransaction runs without setTransactionSuccessful, so all pending changes from
            // this reply are rolled back. The administered loop below is not inside this
            // transaction.
            this.database.beginTransaction();
            try {
            for (int i = 0; i < pendingJson.length(); i++) {
                Procedure procedure = new Procedure(pendingJson.getJSONObject(i));
                // Judged against the current time. The row is still written first and is deleted
                // afterwards if it turns out finished.
                boolean finished = isProcedureFinished(System.currentTimeMillis() / 1000, procedure);
                if (pendingKeys.contains(Procedure.key(procedure.getMicrochip(), procedure.getTs()))) {
                    // Passing true matches the row on microchip+ts and sets synced=1, which keeps
                    // it out of the next upload.
                    updatePendingProcedure(procedure, true);
                    this.pendingProcedureUpdated++;
                } else {
                    insertPendingProcedure(procedure, userDetails.getFarmCode(), true);
                    this.pendingProcedureAdded++;
                }
                // Finished procedures that were not stopped are removed outright. Stopped ones are
                // kept with their stoppedTS.
                if (!procedure.isStopped() && finished) {
                    deletePendingProcedure(procedure);
                    this.pendingProcedureDeleted++;
                }
            }
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
            for (int i = 0; i < administeredJson.length(); i++) {
                Procedure procedure = new Procedure(administeredJson.getJSONObject(i));
                if (administeredKeys.contains(Procedure.key(procedure.getMicrochip(), procedure.getTs()))) {
                    // An administered row the device already has only gets its synced flag,
                    // hisaSentTS and horseHisaId refreshed from the server copy.
                    updateAdministeredHisaDetailsAsSynced(procedure);
                    this.administeredProcedureUpdated++;
                } else {
                    insertAdministeredProcedure(procedure, userDetails.getFarmCode(), true);
                    this.administeredProcedureAdded++;
                }
            }
            if (this.pendingProcedureAdded > 0 || this.pendingProcedureUpdated > 0 || this.pendingProcedureDeleted > 0) {
                Log.i(TAG, String.format("Pending Treatments Added %d, Updated %d, Deleted %d", this.pendingProcedureAdded, this.pendingProcedureUpdated, this.pendingProcedureDeleted));
            }
            if (this.administeredProcedureAdded > 0 || this.administeredProcedureUpdated > 0) {
                Log.i(TAG, String.format("Administered Treatments Added %d, Updated %d", this.administeredProcedureAdded, this.administeredProcedureUpdated));
            }
            // Reached only when both arrays were fully merged. The server's "from" becomes the
            // per-farm start point for the next request.
            updateLastSyncTs(json.getLong("from"));
        } catch (JSONException e) {
            Log.e(TAG, "ERROR: handleResponse " + e.toString());
            Log.e(TAG, "ERROR: handleResponse " + e.getMessage());
            Log.e(TAG, "ERROR: payload: " + redactPassword(payload));
            Log.e(TAG, "ERROR: response: " + response);
            e.printStackTrace();
            // The failure is reported once (PostTask already reports an empty body), and the
            // delegate is cleared so that PostTask does not report success afterwards.
            if (this.procedureDBdelegate != null) {
                // An empty body has already been reported as failed by PostTask. Here the failure
                // is reported only for a non-empty body that did not parse.
                if (response.length() > 0) {
                    this.procedureDBdelegate.procedureDBUpdateFailed();
                }
                this.procedureDBdelegate = null;
            }
        }
    }

    /**
     * Returns the microchip+ts keys of every row in table. The name is concatenated into the SQL,
     * so table must be "pending" or "administered".
     */
    public Set<String> procedureSet(String table) {
        HashSet<String> keys = new HashSet<>();
        // The table name is concatenated into the SQL, which is why table must be one of the two
        // fixed names. Rows that share microchip and ts collapse into one key.
        Cursor cursor = this.database.rawQuery("select microchip,ts from " + table, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            keys.add(Procedure.key(cursor.getString(0), cursor.getLong(1)));
            cursor.moveToNext();
        }
        cursor.close();
        return keys;
    }

    /**
     * Loads every row with synced=0 from table, which must be one of the two table names. The
     * duration column goes into repeatDays, and list flags greater than 0 count as true.
     */
    public List<Procedure> getRecordsToSync(String table) {
        // The getter indexes below follow this column order exactly, so adding or moving a column
        // in the select means renumbering every later getter.
        Cursor cursor = this.database.rawQuery("select microchip,repeat,startTS,duration,ts,user,name,lastGiven,updated,stoppedTS,timezone,timezoneS,notes ,vet,latitude,longitude,vetList,farrierList,dentistList, staffList, horseHisaId, vetHisaId, result, condition, structure from " + table + " where synced=0", null);
        cursor.moveToFirst();
        ArrayList<Procedure> records = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Procedure procedure = new Procedure();
            procedure.setMicrochip(cursor.getString(0));
            procedure.setRepeat(cursor.getInt(1));
            procedure.setStartDate(cursor.getLong(2));
            procedure.setRepeatDays(cursor.getInt(3));
            procedure.setTs(cursor.getLong(4));
            procedure.setUser(cursor.getString(5));
            procedure.setName(cursor.getString(6));
            procedure.setLastGiven(cursor.getLong(7));
            procedure.setUpdated(cursor.getLong(8));
            procedure.setStoppedTS(cursor.getLong(9));
            procedure.setTimezone(cursor.getString(10));
            procedure.setTimezoneS(cursor.getInt(11));
            procedure.setNotesToAdd(cursor.getString(12));
            procedure.setVet(cursor.getString(13));
            // Latitude and longitude are read back as floats.
            procedure.setLatitude(cursor.getFloat(14));
            procedure.setLongitude(cursor.getFloat(15));
            procedure.setVetList(cursor.getInt(16) > 0);
            procedure.setFarrierList(cursor.getInt(17) > 0);
            procedure.setDentistList(cursor.getInt(18) > 0);
            procedure.setStaffList(cursor.getInt(19) > 0);
            procedure.setHorseHisaId(cursor.getString(20));
            procedure.setVetHisaId(cursor.getString(21));
            procedure.setResult(cursor.getString(22));
            procedure.setCondition(cursor.getString(23));
            procedure.setStructure(cursor.getString(24));
            records.add(procedure);
            cursor.moveToNext();
        }
        cursor.close();
        return records;
    }

    public void resetSyncCounts() {
        this.pendingProcedureAdded = 0;
        this.pendingProcedureUpdated = 0;
        this.pendingProcedureDeleted = 0;
        this.administeredProcedureAdded = 0;
        this.administeredProcedureUpdated = 0;
    }

    public long lastSyncTs() {
        // Example for farm code F1: the key "ProcedureSyncTS_F1" is read first. If it is absent or
        // not above zero, the bare "ProcedureSyncTS" key is used, and if that is also absent the
        // result is 0.
        long syncTs = this.sharedPreferences.getLong(String.format("%s_%s", PROCEDURE_SYNC_TS, UserDetails.getInstance().getFarmCode()), 0);
        return syncTs <= 0 ? this.sharedPreferences.getLong(PROCEDURE_SYNC_TS, 0) : syncTs;
    }

    public void updateLastSyncTs(long syncTs) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        // Writes only the per-farm key, never the bare fallback key. apply() saves the change in
        // the background.
        editor.putLong(String.format("%s_%s", PROCEDURE_SYNC_TS, UserDetails.getInstance().getFarmCode()), syncTs);
        editor.apply();
        Log.i(TAG, "syncTS set: " + syncTs);
    }

    public void updateLastSyncTsForFarm(String farm, long syncTs) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", PROCEDURE_SYNC_TS, farm), syncTs);
        editor.apply();
        Log.i(TAG, "syncTS set: " + syncTs + " for farm: " + farm);
    }

    public ArrayList<Procedure> getProceduresDueNow(String microchip) {
        // A limit of 0 means no LIMIT clause.
        return getProceduresDueNow(microchip, 0);
    }

    /**
     * Lists pending procedures due around now. Finished ones are marked stopped on the way and
     * left out. microchip limits the list to one microchip when it is not null, and limit > 0 caps
     * the number of rows read.
     */
    public ArrayList<Procedure> getProceduresDueNow(String microchip, int limit) {
        ArrayList<Procedure> dueProcedures = new ArrayList<>();
        ArrayList<Procedure> pendingProcedures = getPendingProcedures(microchip, limit);
        long now = System.currentTimeMillis() / 1000;
        // The due window reaches one hour into the future.
        long oneHourFromNow = 3600 + now;
        for (Procedure procedure : pendingProcedures) {
            // The earliest slot accepted is one hour before the start time.
            long earliestDue = procedure.getStartDate() - 3600;
            int repeatInterval = procedure.getRepeatInterval();
            // An interval of 0 becomes 1 so that the division in dueSlot cannot divide by zero.
            if (repeatInterval == 0) {
                repeatInterval = 1;
            }
            long startDate = procedure.getStartDate();
            long interval = repeatInterval;
            // latestDue lies interval days after the start. For example, an interval of 2 gives
            // start + 172,800 seconds.
            long latestDue = startDate + (24 * interval * 3600);
            long startOfHourOfDay = MareData.startOfHourOfDay(procedure.getStartDate(), 0);
            if (isProcedureFinished(now, procedure)) {
                // Finished procedures are marked stopped and unsynced here and are left out of the
                // result.
                removePendingProcedure(procedure);
            } else {
                // A dose counts as given when lastGiven is at or past 65% of the way from the
                // start-of-hour value to ts. For example, a start-of-hour of 10,000 and a ts of
                // 20,000 give a threshold of 16,500.
                long givenThreshold = startOfHourOfDay + (((procedure.getTs() - startOfHourOfDay) * 65) / 100);
                // The slot rounds now minus one hour down onto the start + k·interval grid. Java
                // division truncates toward zero, so with interval 1 and now equal to start,
                // dueSlot = start - 3600. That equals earliestDue, so the slot is accepted.
                long dueSlot = procedure.getStartDate() + (interval * (((now - 3600) - procedure.getStartDate()) / interval));
                if (procedure.getLastGiven() < givenThreshold && dueSlot < oneHourFromNow && dueSlot >= earliestDue && dueSlot <= latestDue) {
                    dueProcedures.add(procedure);
                }
            }
        }
        return dueProcedures;
    }

    /**
     * Returns only unstopped rows for the farm, newest start first. Rows for horses HorseDB cannot
     * find, or that are off the property, are skipped without change. Sold or deceased horses'
     * rows are marked stopped and left out.
     */
    public ArrayList<Procedure> getPendingProcedures(String microchip, int limit) {
        ArrayList<Procedure> procedures = new ArrayList<>();
        if (this.database == null && !open()) {
            Log.e(TAG, "ERROR: Unable to open procedures DB.");
            return null;
        }
        HorseDB horseDB = HorseDB.getInstance();
        String query = "select name, ts, microchip, startTS, lastGiven, timezoneS, rowid, repeat, duration, vetList, farrierList, dentistList, staffList from pending where farm=? and stoppedTS=0 ";
        if (microchip != null) {
            query = query + "and microchip=? order by startTS desc";
        } else {
            query = query + "order by startTS desc";
        }
        if (limit > 0) {
            // Locale.ROOT keeps the limit's digits ASCII whatever the device language.
            query = query + String.format(Locale.ROOT, " limit %d", limit);
        }
        String farm = this.farmcode == null ? UserDetails.getInstance().getFarmCode() : this.farmcode;
        String[] selectionArgs = microchip != null ? new String[]{farm, microchip} : new String[]{farm};
        Cursor cursor = this.database.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String rowMicrochip = cursor.getString(2);
            Horse searchableHorse = horseDB.getSearchableHorse(rowMicrochip);
            if (searchableHorse != null) {
                if (!searchableHorse.isOffProperty()) {
                    String name = cursor.getString(0);
                    long ts = cursor.getLong(1);
                    long startDate = cursor.getLong(3);
                    long lastGiven = cursor.getLong(4);
                    int timezoneS = cursor.getInt(5);
                    // The SQLite rowid is kept as the scheduled key. removePendingProcedure and
                    // local edits through updatePendingProcedure match rows on it.
                    int scheduledKey = cursor.getInt(6);
                    int repeat = cursor.getInt(7);
                    int duration = cursor.getInt(8);
                    // Here only a stored value of exactly 1 counts as true, whereas
                    // getRecordsToSync accepts any value above 0.
                    boolean vetList = cursor.getInt(9) == 1;
                    boolean farrierList = cursor.getInt(10) == 1;
                    boolean dentistList = cursor.getInt(11) == 1;
                    boolean staffList = cursor.getInt(12) == 1;
                    Procedure procedure = new Procedure(name);
                    procedure.setStartDate(startDate);
                    procedure.setMicrochip(rowMicrochip);
                    procedure.setLastGiven(lastGiven);
                    procedure.setTimezoneS(timezoneS);
                    procedure.setTs(ts);
                    procedure.setScheduledKey(scheduledKey);
                    procedure.setRepeat(repeat);
                    procedure.setDuration(duration);
                    // The duration column fills both duration and repeatDays.
                    procedure.setRepeatDays(duration);
                    procedure.setVetList(vetList);
                    procedure.setFarrierList(farrierList);
                    procedure.setDentistList(dentistList);
                    procedure.setStaffList(staffList);
                    if (searchableHorse.isSold() || searchableHorse.isDeceased()) {
                        removePendingProcedure(procedure);
                    } else {
                        procedures.add(procedure);
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return procedures;
    }

    /**
     * Lists administered rows with ts after fromTs, oldest first, and when beforeLastGiven > 0
     * only those whose lastGiven is before beforeLastGiven. Uses farmcode as set by
     * initializeForFarm. Rows for unknown horses, and for horses the user is not allowed when
     * access is limited, are skipped. Returns null when the database cannot be opened.
     */
    public ArrayList<Procedure> getAdministeredProcedures(long fromTs, long beforeLastGiven) {
        String query;
        ArrayList<Procedure> procedures = new ArrayList<>();
        UserDetails userDetails = UserDetails.getInstance();
        if (this.database == null && !open()) {
            Log.e(TAG, "ERROR: Unable to open procedures DB.");
            return null;
        }
        HorseDB horseDB = HorseDB.getInstance();
        if (beforeLastGiven > 0) {
            // beforeLastGiven is formatted straight into the SQL as a number, while farm and
            // fromTs are bound as arguments.
            query = "select name, microchip, frequency, ts, administeredTS, duration, startTS, treatmentTimes, timezoneS, user, notes, vet, horseHisaId, vetHisaId, hisaSentTS, rowid, result, condition, structure, lastGiven from administered where farm=? and ts > ?" + String.format(Locale.ROOT, " and lastGiven < %d", beforeLastGiven);
        } else {
            query = "select name, microchip, frequency, ts, administeredTS, duration, startTS, treatmentTimes, timezoneS, user, notes, vet, horseHisaId, vetHisaId, hisaSentTS, rowid, result, condition, structure, lastGiven from administered where farm=? and ts > ?";
        }
        Cursor cursor = this.database.rawQuery(query + " order by ts asc", new String[]{this.farmcode, String.valueOf(fromTs)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(0);
            String microchip = cursor.getString(1);
            Horse searchableHorse = horseDB.getSearchableHorse(microchip);
            if (searchableHorse == null) {
                cursor.moveToNext();
            } else if (!userDetails.isLimitedHorse() || userDetails.isLimitedHorseAllowed(searchableHorse.getMicrochip())) {
                long ts = cursor.getLong(3);
                String user = cursor.getString(9);
                // rowid becomes the scheduled key, which updateAdministeredHisaDetails uses to
                // find the row again.
                int scheduledKey = cursor.getInt(15);
                String result = cursor.getString(16);
                String condition = cursor.getString(17);
                String structure = cursor.getString(18);
                long lastGiven = cursor.getLong(19);
                Procedure procedure = new Procedure(name);
                procedure.setMicrochip(microchip);
                procedure.setTs(ts);
                procedure.setResult(result);
                procedure.setUser(user);
                // startDate carries fromTs, the query bound, and not the row's startTS column.
                procedure.setStartDate(fromTs);
                procedure.setScheduledKey(scheduledKey);
                procedure.setLastGiven(lastGiven);
                procedure.setCondition(condition);
                procedure.setStructure(structure);
                procedures.add(procedure);
                cursor.moveToNext();
            } else {
                cursor.moveToNext();
            }
        }
        cursor.close();
        return procedures;
    }

    /**
     * Expands procedures into one PendingDrug per occurrence that is due on the calendar's day and
     * not yet given. The calendar passed in is changed: it is left at 23:59:59 of that day. Only
     * procedures whose vet, farrier, dentist or staff flag matches a true vet..staff are
     * considered.
     */
    public ArrayList<PendingDrug> getPendingProceduresAsPendingDrugs(ArrayList<Procedure> procedures, Calendar calendar, boolean isToday, boolean vet, boolean farrier, boolean dentist, boolean staff) {
        // Together these give the day window from midnight to 23:59:59 in the calendar's time
        // zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis() / 1000;
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayEnd = calendar.getTimeInMillis() / 1000;
        ArrayList<PendingDrug> pendingDrugs = new ArrayList<>();
        HashMap<String, Horse> horsesHashMap = HorseDB.getInstance().getHorsesHashMap();
        long now = System.currentTimeMillis() / 1000;
        for (Procedure procedure : procedures) {
            if ((vet && procedure.isVetList()) || (farrier && procedure.isFarrierList()) || (dentist && procedure.isDentistList()) || (staff && procedure.isStaffList())) {
                long startDate = procedure.getStartDate();
                // If the end date falls before the start, the window is taken as one day from the
                // start.
                long endDate = procedure.endsAtDate().getTime() / 1000;
                if (endDate < startDate) {
                    endDate = startDate + 86400;
                }
                long startOfHourOfDay = MareData.startOfHourOfDay(procedure.getStartDate(), 0);
                // Converts the repeat in days into seconds. A value of 0 means a single
                // occurrence, and the loop stops after its first pass.
                int repeatSeconds = procedure.getRepeatDays() * 86400;
                long dueDate;
                if (startDate > endDate && procedure.getRepeat() > 0) {
                    int repeat = procedure.getRepeat();
                    dueDate = startDate + repeat * 86400L;
                    endDate += repeat * 86400L;
                } else {
                    dueDate = startDate;
                }
                // Steps through occurrences from the start until it passes the end date or the end
                // of the chosen day. Example: start on day D at 08:00, a 1-day repeat and an end 3
                // days later give occurrences at D, D+1 and D+2 at 08:00, and D+3 08:00 fails the
                // test endDate > dueDate. Viewing day D+1 yields only the D+1 occurrence.
                for (; dueDate <= endDate && dueDate < dayEnd; dueDate = repeatSeconds + dueDate) {
                    // Counts an occurrence as given if lastGiven is at or past 65% of the gap
                    // since the previous occurrence. With a daily 08:00 dose, the threshold is
                    // 56,160 s (15.6 h) after the previous 08:00, at 23:36. A dose logged after
                    // 23:36 therefore covers the next morning's occurrence.
                    long givenThreshold = startOfHourOfDay + (((dueDate - startOfHourOfDay) * 65) / 100);
                    if (procedure.getLastGiven() < givenThreshold && dueDate >= dayStart && dueDate < dayEnd && dueDate >= startDate && dueDate < endDate) {
                        String microchip = procedure.getMicrochip();
                        Calendar dueCalendar = Calendar.getInstance();
                        dueCalendar.setTimeInMillis(dueDate * 1000);
                        // The horse's current location is looked up for each occurrence that is
                        // emitted.
                        HorseLocation currentHorseLocation = HorseDrugDB.getInstance().getCurrentHorseLocation(microchip);
                        // The final flag marks an occurrence as overdue when it fell more than 30
                        // minutes (1800 s) before now.
                        pendingDrugs.add(new PendingDrug(horsesHashMap.get(microchip), procedure, dueCalendar.get(Calendar.HOUR_OF_DAY), currentHorseLocation, dueDate < now - 1800));
                    }
                    if (repeatSeconds == 0) {
                        break;
                    }
                    // The next occurrence's 65% threshold is measured from this occurrence instead
                    // of from the start-of-hour value.
                    startOfHourOfDay = dueDate;
                }
            }
        }
        return pendingDrugs;
    }

    public void bringForwardProcedures(ArrayList<Procedure> procedures) {
        boolean changed = false;
        for (Procedure procedure : procedures) {
            // The |= form calls updateIfMissedYesterday on every procedure, even after one has
            // already reported a change.
            changed |= procedure.updateIfMissedYesterday();
        }
        if (changed) {
            // The sync is started without a delegate, so nobody is told its outcome.
            syncRecords(null);
        }
    }

    public void insertPendingProcedure(Procedure procedure, String farm, boolean synced) {
        // The synced flag is written into the SQL as a literal. The column list names farm and
        // repeat a second time after longitude, and bindValuesAndExecute binds farm and repeat
        // again to placeholders 20 and 21.
        SQLiteStatement statement = this.database.compileStatement(String.format(Locale.ROOT, "insert into pending (microchip, frequency, repeat, startTS, duration, ts, treatmentTimes, user, name, lastGiven, synced, updated, farm, stoppedTS, timezone, timezoneS, notes, vet, latitude, longitude, farm, repeat, condition, structure, vetList, farrierList, dentistList, staffList) values (?,?,?,?,? ,?,?,?,?,? ,%d,?,?,?,? ,?,?,?,?,? ,?,?,?,?,?,?,?,?)", synced ? 1 : 0));
        bindValuesAndExecute(procedure.getMicrochip(), procedure, farm, statement, false);
    }

    public long insertAdministeredProcedure(Procedure procedure, String farm, boolean synced) {
        SQLiteStatement statement = this.database.compileStatement(String.format(Locale.ROOT, "insert into administered (microchip, frequency, repeat, startTS, duration, ts, treatmentTimes, user, name, lastGiven, synced, updated, farm, stoppedTS, timezone, timezoneS, notes, vet, latitude, longitude, farm, repeat, administeredTS, horseHisaId, vetHisaId, result, condition, structure, hisaSentTS) values (?,?,?,?,? ,?,?,?,?,? ,%d,?,?,?,? ,?,?,?,?,? ,?,?,?,?,?,?,?,?, ?)", synced ? 1 : 0));
        // Returns the procedure's ts from bindValuesAndExecute, not the new row id.
        return bindValuesAndExecute(procedure.getMicrochip(), procedure, farm, statement, true);
    }

    /**
     * Binds one Procedure into either insert statement. Because synced is written into the SQL as
     * a literal, every column after it sits one placeholder earlier: placeholder 11 is updated, 12
     * is farm and so on. When administered is true, placeholders 22-25 are administeredTS,
     * horseHisaId, vetHisaId and result, and the last four move up by four. Pending therefore uses
     * 27 placeholders and administered 28. Adding a column to either insert means shifting these
     * indexes to match. The return value is the procedure's ts, not a row id.
     */
    private long bindValuesAndExecute(String microchip, Procedure procedure, String farm, SQLiteStatement statement, boolean administered) {
        // updated is always the local time of the insert, even when the procedure came from the
        // server.
        long now = System.currentTimeMillis() / 1000;
        statement.clearBindings();
        statement.bindString(1, microchip);
        statement.bindString(2, procedure.getFrequency());
        statement.bindLong(3, procedure.getRepeat());
        // The nullable boxed values (startDate, name, lastGiven, stoppedTS) are bound as SQL NULL
        // instead of being unboxed, which would throw.
        if (procedure.getStartDate() == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, procedure.getStartDate().longValue());
        }
        statement.bindLong(5, procedure.getRepeatDays());
        statement.bindLong(6, procedure.getTsLong());
        statement.bindString(7, procedure.treatmentTimesAsString());
        statement.bindString(8, procedure.getUser());
        if (procedure.getName() == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, procedure.getName());
        }
        if (procedure.getLastGiven() == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, procedure.getLastGiven().longValue());
        }
        statement.bindLong(11, now);
        statement.bindString(12, farm);
        if (procedure.getStoppedTS() == null) {
            statement.bindNull(13);
        } else {
            statement.bindLong(13, procedure.getStoppedTS().longValue());
        }
        statement.bindString(14, procedure.getTimezone());
        statement.bindLong(15, procedure.getTimezoneS());
        statement.bindString(16, procedure.getNotesToAdd());
        statement.bindString(17, procedure.getVet());
        statement.bindDouble(18, procedure.getLatitude());
        statement.bindDouble(19, procedure.getLongitude());
        statement.bindString(20, farm);
        statement.bindLong(21, procedure.getRepeat());
        // Worked indexes: for pending, index stays 22, so condition is 22, structure 23, vetList
        // 24, farrierList 25, dentistList 26 and staffList 27. For administered, index is 26, so
        // condition is 26, structure 27 and hisaSentTS 28.
        int index = 22;
        if (administered) {
            statement.bindLong(22, procedure.getGivenDateLong());
            statement.bindString(23, procedure.getHorseHisaId());
            statement.bindString(24, procedure.getVetHisaId());
            statement.bindString(25, procedure.getResult());
            index = 26;
        }
        statement.bindString(index, procedure.getCondition());
        statement.bindString(index + 1, procedure.getStructure());
        int nextIndex = index + 2;
        if (!administered) {
            int farrierListIndex = index + 3;
            statement.bindLong(nextIndex, procedure.isVetList() ? 1 : 0);
            int dentistListIndex = index + 4;
            statement.bindLong(farrierListIndex, procedure.isFarrierList() ? 1 : 0);
            int staffListIndex = index + 5;
            statement.bindLong(dentistListIndex, procedure.isDentistList() ? 1 : 0);
            statement.bindLong(staffListIndex, procedure.isStaffList() ? 1 : 0);
        } else {
            statement.bindLong(nextIndex, procedure.getHisaSentTS());
        }
        statement.execute();
        return procedure.getTsLong();
    }

    /**
     * Returns the newest pending (administered false) or administered (administered true) row for
     * the farm. It is filtered by name when name is not empty and by microchip when microchip is
     * not null. Because of limit 1, at most one row is read.
     */
    public Procedure mostRecentProcedureOfName(String microchip, String name, boolean administered) {
        ArrayList<String> args = new ArrayList<>();
        args.add(UserDetails.getInstance().getFarmCode());
        // The default-locale format only inserts the table name. lastGiven is selected twice, and
        // index 4 is the one read.
        String query = String.format(Locale.getDefault(), "select name, ts, microchip, startTS, lastGiven, timezoneS, rowid, repeat, frequency, lastGiven, duration from %s where farm=? ", administered ? "administered" : "pending");
        if (!(name == null || name.isEmpty())) {
            query = query + " and name = ?";
            args.add(name);
        }
        if (microchip != null) {
            query = query + " and microchip = ? order by ts desc limit 1";
            args.add(microchip);
        } else {
            query = query + " order by ts desc limit 1";
        }
        HorseDB horseDB = HorseDB.getInstance();
        Cursor cursor = this.database.rawQuery(query, args.toArray(new String[0]));
        cursor.moveToFirst();
        // Stays null when no row matches, or when the single row's horse is unknown or off the
        // property.
        Procedure procedure = null;
        while (!cursor.isAfterLast()) {
            Horse searchableHorse = horseDB.getSearchableHorse(cursor.getString(2));
            if (searchableHorse != null) {
                if (!searchableHorse.isOffProperty()) {
                    String rowName = cursor.getString(0);
                    long startDate = cursor.getLong(3);
                    long lastGiven = cursor.getLong(4);
                    int scheduledKey = cursor.getInt(6);
                    int repeat = cursor.getInt(7);
                    String frequency = cursor.getString(8);
                    int duration = cursor.getInt(10);
                    procedure = new Procedure(rowName);
                    procedure.setMicrochip(cursor.getString(2));
                    procedure.setStartDate(startDate);
                    procedure.setLastGiven(lastGiven);
                    procedure.setScheduledKey(scheduledKey);
                    procedure.setRepeat(repeat);
                    procedure.setFrequency(frequency);
                    procedure.setRepeatDays(duration);
                    if (searchableHorse.isSold() || searchableHorse.isDeceased()) {
                        // For sold or deceased horses the row is marked stopped through
                        // removePendingProcedure, and the procedure is still returned.
                        removePendingProcedure(procedure);
                    } else if (!administered && !procedure.isStopped()
                            && isProcedureFinished((System.currentTimeMillis() / 1000) - 3600, procedure)) {
                        // Pending procedures already finished one hour ago are marked stopped and
                        // unsynced, and are still returned to the caller.
                        removePendingProcedure(procedure);
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return procedure;
    }

    /**
     * Marks the row stopped now and sets synced=0 so that the next sync uploads the stop. The
     * match is on rowid through the scheduled key, so the procedure must come from a query that
     * filled it. Any error is swallowed, and the transaction then ends uncommitted.
     */
    private void removePendingProcedure(Procedure procedure) {
        try {
            this.database.beginTransaction();
            SQLiteStatement statement = this.database.compileStatement("update pending set stoppedTS = ?, updated = ?, synced = 0 where microchip = ? and rowid = ?");
            statement.bindLong(1, System.currentTimeMillis() / 1000);
            statement.bindLong(2, System.currentTimeMillis() / 1000);
            statement.bindString(3, procedure.getMicrochip());
            statement.bindLong(4, procedure.getScheduledKey());
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            this.database.endTransaction();
        }
    }

    private void updateProcedureForRepeat(Procedure procedure) {
        try {
            this.database.beginTransaction();
            SQLiteStatement statement = this.database.compileStatement("update pending set startTS = ?, updated = ?, lastGiven = 0, synced = 0 where microchip = ? and ts = ?");
            statement.bindLong(1, procedure.getStartDate().longValue());
            statement.bindLong(2, System.currentTimeMillis() / 1000);
            statement.bindString(3, procedure.getMicrochip());
            statement.bindLong(4, procedure.getTsLong());
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Decides whether a procedure needs no further doses as of time asOf. A repeat of 2 never
     * finishes. A "once" or repeat-1 procedure finishes as soon as lastGiven is positive and
     * before asOf.
     */
    private boolean isProcedureFinished(long asOf, Procedure procedure) {
        // getStartDate must not be null, because longValue() is called on it before any other
        // check.
        Date startOfDay = TimeUtils.startOfDay(procedure.getStartDate().longValue() * 1000);
        if (procedure.getRepeat() == Procedure.PROC_REPEAT_EVERY) {
            return false;
        }
        // Leads to true straight away only for a "once" or repeat-1 procedure with 0 < lastGiven <
        // asOf. Every other case goes through the checks inside.
        if ((procedure.getFrequency().compareToIgnoreCase("once") != 0 && procedure.getRepeat() != Procedure.PROC_REPEAT_ONCE)
                || procedure.getLastGiven() <= 0 || procedure.getLastGiven() >= asOf) {
            // A q24h procedure lasting one day is treated like a single dose: it is finished once
            // it has been given before asOf.
            if (procedure.getFrequency().compareToIgnoreCase("q24h") == 0 && procedure.getDuration() == 1) {
                return procedure.getLastGiven() > 0 && procedure.getLastGiven() < asOf;
            }
            // Any stop time above 0 means finished.
            if (procedure.getStoppedTS() > 0) {
                return true;
            }
            // The grace checks below use the wall clock, not asOf. Callers passing a shifted asOf
            // still get this part measured from now.
            long now = System.currentTimeMillis() / 1000;
            long endDate;
            if (procedure.getEndDate() == 0L) {
                // Without a stored end date, the end is the start plus duration days. For example,
                // a start of 1,000,000 and a duration of 3 give 1,259,200.
                endDate = procedure.getStartDate() + procedure.getDuration() * 86400L;
            } else {
                endDate = procedure.getEndDate();
            }
            // Treatments long past their end are considered finished: 2 days for sub-daily, 5 days otherwise.
            if (procedure.frequencyInHours() < 24 && now - endDate > 172800) {
                return true;
            }
            if (procedure.frequencyInHours() >= 24 && now - endDate > 432000) {
                return true;
            }
            // With no treatment times there is nothing to check against, so the procedure counts
            // as unfinished.
            if (procedure.getTreatmentTimesArray().size() == 0) {
                return false;
            }
            // Finished only if lastGiven is no earlier than one hour before each dose time on the
            // last day. Example: duration 3 with doses at hours 8 and 20 means lastGiven must
            // reach 19:00 on the third day, taking the day start from TimeUtils.startOfDay.
            int lastDay = procedure.getDuration() - 1;
            for (int hour : procedure.getListOfTreatmentTimes()) {
                long dueTime = startOfDay.getTime() / 1000 + hour * 3600L + lastDay * 86400L;
                if (procedure.getLastGiven() < dueTime - 3600) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Lists administered rows that have a horse id other than empty or '-1', have hisaSentTS of 0,
     * and have ts after fromTs. The horse must be on the property and flagged for reporting. When
     * groupByMicrochip is true, rows are grouped by microchip.
     */
    public ArrayList<Procedure> getHisaProceduresToSend(long fromTs, long beforeLastGiven, boolean groupByMicrochip) {
        ArrayList<Procedure> procedures = new ArrayList<>();
        UserDetails userDetails = UserDetails.getInstance();
        // A null set turns off the user filter, so rows from any user are returned.
        HashSet<String> hisaUsers = userDetails.getHisaUsers();
        if (this.database != null || open()) {
            HorseDB horseDB = HorseDB.getInstance();
            String query = "select name, microchip, frequency, ts, administeredTS, duration, startTS, treatmentTimes, timezoneS, user, notes, vet, horseHisaId, vetHisaId, hisaSentTS, rowid, result, condition, structure, lastGiven from administered where farm=? and horseHisaId != '' and horseHisaId != '-1' and ts > ?";
            if (beforeLastGiven > 0) {
                query = query + String.format(Locale.ROOT, " and lastGiven < %d", beforeLastGiven);
            }
            if (groupByMicrochip) {
                query = query + " order by microchip, ts asc";
            } else {
                query = query + " order by ts asc";
            }
            Cursor cursor = this.database.rawQuery(query, new String[]{this.farmcode, String.valueOf(fromTs)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(0);
                String microchip = cursor.getString(1);
                Horse searchableHorse = horseDB.getSearchableHorse(microchip);
                if (searchableHorse == null || searchableHorse.isOffProperty() || !searchableHorse.isReportToHISA()) {
                    cursor.moveToNext();
                } else if (userDetails.isLimitedHorse() && !userDetails.isLimitedHorseAllowed(searchableHorse.getMicrochip())) {
                    cursor.moveToNext();
                } else {
                    long ts = cursor.getLong(3);
                    String user = cursor.getString(9);
                    String horseHisaId = cursor.getString(12);
                    String vetHisaId = cursor.getString(13);
                    // A hisaSentTS of 0 marks a row not yet reported. Only such rows are returned.
                    int hisaSentTS = cursor.getInt(14);
                    int scheduledKey = cursor.getInt(15);
                    String result = cursor.getString(16);
                    String condition = cursor.getString(17);
                    String structure = cursor.getString(18);
                    long lastGiven = cursor.getLong(19);
                    // A row is also kept only when its user is in hisaUsers or is the current
                    // user, compared ignoring case.
                    if (hisaSentTS == 0 && (hisaUsers == null || hisaUsers.contains(user) || user.compareToIgnoreCase(userDetails.getName()) == 0)) {
                        Procedure procedure = new Procedure(name);
                        procedure.setMicrochip(microchip);
                        procedure.setTs(ts);
                        procedure.setResult(result);
                        procedure.setUser(user);
                        procedure.setStartDate(fromTs);
                        // The rowid goes into the scheduled key so that
                        // updateAdministeredHisaDetails can update this exact row after sending.
                        procedure.setScheduledKey(scheduledKey);
                        procedure.setHorseHisaId(horseHisaId);
                        procedure.setVetHisaId(vetHisaId);
                        procedure.setLastGiven(lastGiven);
                        procedure.setCondition(condition);
                        procedure.setStructure(structure);
                        procedures.add(procedure);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return procedures;
        }
        // null, rather than an empty list, signals that the database could not be opened.
        Log.e(TAG, "ERROR: Unable to open procedures DB.");
        return null;
    }

    /**
     * Used when the server returns an administered row that already exists locally. The match is
     * on microchip+ts. Errors are only logged, and true is returned either way.
     */
    public boolean updateAdministeredHisaDetailsAsSynced(Procedure procedure) {
        try {
            this.database.beginTransaction();
            SQLiteStatement statement = this.database.compileStatement("update administered set synced=1, hisaSentTS=?, horseHisaId=? where microchip=? and ts=?");
            statement.bindLong(1, procedure.getHisaSentTS());
            statement.bindString(2, procedure.getHorseHisaId());
            statement.bindString(3, procedure.getMicrochip());
            statement.bindLong(4, procedure.getTs());
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: updating Procedure DB " + e.getLocalizedMessage());
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Local update after a HISA send. The match is on rowid through the scheduled key, and
     * synced=0 queues the change for the next sync. Returns true even when the update failed.
     */
    public boolean updateAdministeredHisaDetails(Procedure procedure) {
        try {
            this.database.beginTransaction();
            SQLiteStatement statement = this.database.compileStatement("update administered set horseHisaId=?,hisaSentTS=?, updated=?, synced=0 where microchip=? and rowid=?");
            statement.bindString(1, procedure.getHorseHisaId());
            statement.bindLong(2, procedure.getHisaSentTS());
            statement.bindLong(3, procedure.getUpdated());
            statement.bindString(4, procedure.getMicrochip());
            statement.bindLong(5, procedure.getScheduledKey());
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: updating Procedure DB " + e.getLocalizedMessage());
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Stamps the stop and update times with now, saves the row as a local edit (matched on rowid),
     * and then starts a sync without a delegate to upload it.
     */
    public void stopPendingProcedure(Procedure procedure) {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        procedure.setStoppedTS(now);
        procedure.setUpdated(now);
        updatePendingProcedure(procedure, false);
        syncRecords(null);
    }

    /**
     * When synced is true the values come from the server: the row is matched on microchip+ts and
     * marked synced. When synced is false it is a local edit: the row is matched on rowid through
     * the scheduled key and marked unsynced. The duration column takes repeatDays.
     */
    public void updatePendingProcedure(Procedure procedure, boolean synced) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("synced", synced ? 1 : 0);
        contentValues.put("lastGiven", procedure.getLastGiven());
        contentValues.put("stoppedTS", procedure.getStoppedTS());
        contentValues.put("horseHisaId", procedure.getHorseHisaId());
        contentValues.put("result", procedure.getResult());
        contentValues.put("condition", procedure.getCondition());
        contentValues.put("structure", procedure.getStructure());
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("updated", procedure.getUpdated());
        contentValues.put("repeat", procedure.getRepeat());
        contentValues.put("duration", procedure.getRepeatDays());
        // Boolean ContentValues are stored as 1 or 0, which matches the == 1 test in
        // getPendingProcedures.
        contentValues.put("vetList", procedure.isVetList());
        contentValues.put("farrierList", procedure.isFarrierList());
        contentValues.put("dentistList", procedure.isDentistList());
        contentValues.put("staffList", procedure.isStaffList());
        if (synced) {
            // Server rows are identified by microchip+ts because their local rowid is unknown.
            this.database.update("pending", contentValues, "microchip = ? and ts = ?", new String[]{procedure.getMicrochip(), String.valueOf(procedure.getTs())});
        } else {
            this.database.update("pending", contentValues, "microchip = ? and rowid = ?", new String[]{procedure.getMicrochip(), String.valueOf(procedure.getScheduledKey())});
        }
    }

    /**
     * Matches on microchip+ts and also writes ts back, so the key itself does not change. Unlike
     * updatePendingProcedure, the duration column takes getDuration. The number of rows changed is
     * only logged.
     */
    public void updateAdministeredProcedure(Procedure procedure, boolean synced) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("repeat", procedure.getRepeat());
        contentValues.put("synced", synced ? 1 : 0);
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("duration", procedure.getDuration());
        contentValues.put("ts", procedure.getTs());
        contentValues.put("user", procedure.getUser());
        contentValues.put("lastGiven", procedure.getLastGiven());
        contentValues.put("updated", procedure.getUpdated());
        contentValues.put("stoppedTS", procedure.getStoppedTS());
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("timezoneS", procedure.getTimezoneS());
        contentValues.put("timezone", procedure.getTimezone());
        contentValues.put("notes", procedure.getNotesToAdd());
        contentValues.put("vet", procedure.getVet());
        contentValues.put("latitude", procedure.getLatitude());
        contentValues.put("longitude", procedure.getLongitude());
        contentValues.put("vetList", procedure.isVetList() ? 1 : 0);
        contentValues.put("farrierList", procedure.isFarrierList() ? 1 : 0);
        contentValues.put("dentistList", procedure.isDentistList() ? 1 : 0);
        contentValues.put("staffList", procedure.isStaffList() ? 1 : 0);
        contentValues.put("horseHisaId", procedure.getHorseHisaId());
        contentValues.put("vetHisaId", procedure.getVetHisaId());
        contentValues.put("result", procedure.getResult());
        contentValues.put("condition", procedure.getCondition());
        contentValues.put("structure", procedure.getStructure());
        String[] whereArgs = {procedure.getMicrochip(), String.valueOf(procedure.getTs())};
        Log.i(TAG, String.format("Changed %d rows", this.database.update("administered", contentValues, "microchip = ? and ts = ?", whereArgs)));
    }

    public void deletePendingProcedure(Procedure procedure) {
        // Deletes the row outright, with no stop marker. handleResponse uses this for finished
        // rows from the server.
        this.database.delete("pending", "microchip = ? and ts = ?", new String[]{procedure.getMicrochip(), String.valueOf(procedure.getTs())});
    }

    public int numberUnSyncedRecords() {
        // Loads every unsynced row in full just to count them.
        return getRecordsToSync("pending").size() + getRecordsToSync("administered").size();
    }

    /**
     * Static, so it holds no reference to the database object and reaches it through
     * ProcedureDB.getInstance() each time.
     */
    private static class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... payloads) {
            String response = null;
            Log.i(TAG, "AsyncTASK START");
            HttpURLConnection httpURLConnection = null;
            try {
                // The signature is computed by SyncDB over the exact body sent below, so the body
                // must not change after this line.
                URL url = new URL(Globals.SERVER_URL + "procedures.php?signature=" + SyncDB.getSignature(payloads[0]));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                // Both timeouts are 15 seconds, and an expiry surfaces as an IOException handled
                // below.
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
                outputStreamWriter.write(payloads[0]);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                Log.i(TAG, String.format("Response code = %d", httpURLConnection.getResponseCode()));
                // HttpURLConnection throws IOException here for HTTP error statuses, which leads
                // to the failure branch.
                InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[2048];
                while (true) {
                    int read = bufferedReader.read(buffer, 0, 2048);
                    // read returns -1 at end of stream, and a result of 0 or less ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    sb.append(buffer, 0, read);
                }
                response = sb.toString();
                // An empty body is reported as failed here. handleResponse then fails to parse it
                // and clears the delegate, so no success is reported afterwards. Delegate
                // callbacks run on this worker thread.
                if (response.length() == 0 && ProcedureDB.getInstance().procedureDBdelegate != null) {
                    ProcedureDB.getInstance().procedureDBdelegate.procedureDBUpdateFailed();
                }
                // The merge into SQLite runs on this background thread.
                ProcedureDB.getInstance().handleResponse(response, payloads[0]);
                inputStreamReader.close();
                bufferedReader.close();
                if (ProcedureDB.getInstance().procedureDBdelegate != null) {
                    // Reached after a successful merge, or after a parse failure if no delegate
                    // was set. In the second case the check finds nothing to call.
                    ProcedureDB.getInstance().procedureDBdelegate.procedureDBUpdateSuccesful();
                }
            } catch (IOException e) {
                Log.e(TAG, "ERROR: PostTask " + e.getMessage());
                Log.e(TAG, "ERROR: Payload:" + redactPassword(payloads[0]));
                // Network or HTTP errors report failure, but the stored sync time and the unsynced
                // rows stay as they were for the next attempt.
                if (ProcedureDB.getInstance().procedureDBdelegate != null) {
                    ProcedureDB.getInstance().procedureDBdelegate.procedureDBUpdateFailed();
                }
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            Log.i(TAG, "AsyncTASK END");
            return response;
        }
    }
}
