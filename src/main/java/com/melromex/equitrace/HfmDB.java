/*
 * Keeps a local SQLite table of hfm entries and synchronises it with a server. initializeForFarm
 * loads the per-farm flags from SharedPreferences and can start syncData. syncData gathers rows
 * with synced=0 and posts them with the account credentials on a background AsyncTask;
 * handleResponse then marks the confirmed rows as synced, stores the server timestamp and
 * refreshes the flags. One shared instance serves the whole app, and PostTask reaches it only
 * through getInstance(), so the two-argument getInstance must run first. Flags and sync timestamps
 * are keyed as "<name>_<farmCode>", while NeedHFMSync and HFMRequested are shared by all farms.
 */
package com.melromex.equitrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HfmDB extends SyncDB {
    public static final String HFM = "hfm";
    public static final String HFM_SYNC_TS = "HfmSyncTS";
    public static final String HFM_ENABLED = "HFMEnabled";
    public static final String HFM_PREGNANCY_DAYS = "HFMPregnancyDays";
    public static final String HFM_PREGNANCY_STATUS = "HFMPregnancyStatus";
    public static final String HFM_INVOICE_REF = "HFMInvoiceRef";
    private static final String TAG = "HfmDB";
    private static HfmDB instance;
    private DataBaseHelper dbHelper;
    private SQLiteDatabase database;
    private SharedPreferences sharedPreferences;
    private UserDetails userDetails;
    /**
     * Starts true, but it is set to false once createDataBase succeeds, and a failure throws, so
     * every constructed instance begins as false; initializeForFarm also resets it.
     */
    private boolean synced;
    /**
     * Guards migrateDBschema so the schema check runs at most once for each instance.
     */
    private boolean migrated;
    private String farmCode;
    private boolean enabled;
    /**
     * These three flags and enabled are cached copies of the per-farm preferences, filled by
     * getHFMSettings and by storeHFMSettings.
     */
    private boolean pregnancyDays;
    private boolean pregnancyStatus;
    private boolean invoiceRef;
    private long lastSyncStarted = 0;

    public HfmDB(Context context, SharedPreferences sp) {
        dbHelper = new DataBaseHelper(context, "hfm.sql");
        sharedPreferences = sp;
        synced = true;
        try {
            dbHelper.createDataBase();
            synced = false;
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: "+ ioe.getMessage());
            throw new Error("Unable to create database");
        }
        // open() calls migrateDBschema, which queries through the helper's database, so
        // openDataBase has to run first.
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: "+ sqle.getMessage());
            throw sqle;
        }
        database = dbHelper.getDatabase();
    }

    /**
     * Returns null until the two-argument overload has created the instance.
     */
    public synchronized static HfmDB getInstance() {
        return instance;
    }

    public synchronized static HfmDB getInstance(Context context, SharedPreferences sharedPreferences) {
        if (instance == null)
            instance = new HfmDB(context, sharedPreferences);
        return instance;
    }

    /**
     * Reuses an existing connection; only a null database (at first use or after close) is fetched
     * again and passed through migration.
     */
    public void open() throws SQLException {
        if (database == null) {
            database = dbHelper.getDatabase();
            migrateDBschema();
        }
    }

    public void close() {
        dbHelper.close();
        // Clearing the field makes the next open() fetch a fresh connection from the helper.
        database = null;
    }

    public void clearAndAddNewDatabase () {
        close();
        try {
            // The true argument asks the helper to recreate the database file even if one already
            // exists.
            dbHelper.createDataBase(true);
            synced = false;
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: "+ ioe.getMessage());
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: "+ sqle.getMessage());
            throw sqle;
        }
        // ensure we do any DB migration ahead of time
        migrateDBschema();

        // Each farm's timestamp becomes 1 rather than 0, so lastSyncTs returns 1 for it and never
        // falls back to the shared unsuffixed HfmSyncTS value.
        resetAllFarmsSyncTS();
    }

    private void resetAllFarmsSyncTS () {
        for (Farm farm : UserDetails.getInstance().farmSet())
            updateLastSyncTsForFarm(farm.getFarm(), 1);
    }

    /**
     * getHFMSettings builds its keys from UserDetails.getInstance(), not from ud, so the flags
     * loaded here are those of the singleton's current farm.
     */
    public void initializeForFarm(UserDetails ud, boolean sync) {
        synced = false;
        migrateDBschema();
        farmCode = ud.getFarmCode();
        userDetails = ud;
        getHFMSettings();
        if (sync)
            syncData();
    }

    public List<HfmEntry> getDataToSync() {
        List<HfmEntry> unSyncedEntries = new ArrayList<HfmEntry>();
        // When hfm is disabled, an empty list is returned without querying the table, so
        // numberUnSyncedRecords reports 0.
        if (!enabled) return unSyncedEntries;
        Cursor cursor = database.rawQuery("select " + HfmEntry.standardFields() + " from hfm where synced=0",
                null);
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            unSyncedEntries.add(new HfmEntry(cursor));
        }
        cursor.close();
        return unSyncedEntries;
    }

    public boolean requiresSync() {
        return sharedPreferences.getBoolean("NeedHFMSync", false);
    }

    public void updateRequiresSync(boolean bNeedsSync) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("NeedHFMSync", bNeedsSync);
        editor.apply();
    }

    /**
     * For farm code ABC, the enabled flag is stored as HFMEnabled_ABC. Enabling also clears the
     * HFMRequested flag.
     */
    public void storeHFMSettings (boolean enabled, boolean pregnancyDays, boolean pregnancyStatus, boolean invoiceRef) {
        this.enabled = enabled;
        if (enabled)
            setHFMRequested(false);
        this.pregnancyDays = pregnancyDays;
        this.pregnancyStatus = pregnancyStatus;
        this.invoiceRef = invoiceRef;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(String.format("%s_%s", HFM_ENABLED, UserDetails.getInstance().getFarmCode()), enabled);
        editor.putBoolean(String.format("%s_%s", HFM_PREGNANCY_DAYS, UserDetails.getInstance().getFarmCode()), pregnancyDays);
        editor.putBoolean(String.format("%s_%s", HFM_PREGNANCY_STATUS, UserDetails.getInstance().getFarmCode()), pregnancyStatus);
        editor.putBoolean(String.format("%s_%s", HFM_INVOICE_REF, UserDetails.getInstance().getFarmCode()), invoiceRef);
        editor.apply();
    }

    public void getHFMSettings () {
        enabled = sharedPreferences.getBoolean(String.format("%s_%s", HFM_ENABLED, UserDetails.getInstance().getFarmCode()),false);
        pregnancyDays = sharedPreferences.getBoolean(String.format("%s_%s", HFM_PREGNANCY_DAYS, UserDetails.getInstance().getFarmCode()), false);
        pregnancyStatus = sharedPreferences.getBoolean(String.format("%s_%s", HFM_PREGNANCY_STATUS, UserDetails.getInstance().getFarmCode()), false);
        invoiceRef = sharedPreferences.getBoolean(String.format("%s_%s", HFM_INVOICE_REF, UserDetails.getInstance().getFarmCode()), false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasInvoiceRefEnabled() {
        return invoiceRef;
    }

    /**
     * This overload writes to the "EquiTrace" preferences obtained from the context, whereas
     * getHFMRequested reads from the instance's own sharedPreferences.
     */
    public void setHFMRequested(Context context, boolean requested) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("EquiTrace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("HFMRequested", requested);
        editor.apply();
    }

    public void setHFMRequested(boolean requested) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("HFMRequested", requested);
        editor.apply();
    }

    public boolean getHFMRequested() {
        return sharedPreferences.getBoolean("HFMRequested", false);
    }

    /**
     * Example: if HfmSyncTS_ABC is missing or 0 and the unsuffixed HfmSyncTS is 5000, the method
     * returns 5000; if both are missing, it returns 0.
     */
    public long lastSyncTs() {
        long syncTS = sharedPreferences.getLong(String.format("%s_%s", HFM_SYNC_TS, UserDetails.getInstance().getFarmCode()), 0);
        if (syncTS > 0)
            return syncTS;
        else
            return sharedPreferences.getLong(HFM_SYNC_TS, 0);
    }

    public void updateLastSyncTs(long newTS) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", HFM_SYNC_TS, UserDetails.getInstance().getFarmCode()), newTS);
        editor.apply();
        Log.i(TAG, "syncTS set: "+ newTS);
    }

    public void updateLastSyncTsForFarm(String farm, long newTS) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", HFM_SYNC_TS, farm), newTS);
        editor.apply();
        Log.i(TAG, "syncTS set: "+ newTS + " for farm: "+ farm);
    }

    /**
     * Does nothing while hfm is disabled. Every value bound with bindString must be non-null,
     * because SQLiteStatement rejects a null string binding.
     */
    public void addToLocalDB(HfmEntry incomingData, int synced, String farm) {
        if (!enabled) return;

        String procedureName = incomingData.getProcedureName();
        // Example: with pregnancyDays on, "pregnancy scan" (the match ignores case) covering 14
        // days becomes "pregnancy scan Day 14"; with pregnancyStatus also on and status "Open", it
        // becomes "pregnancy scan Day 14 Open".
        if (pregnancyDays && procedureName.compareToIgnoreCase("Pregnancy Scan") == 0) {
            procedureName = String.format(Locale.getDefault(), "%s Day %d",
                    incomingData.getProcedureName(),
                    incomingData.getNumberDaysCovered());
        }

        if (pregnancyStatus && incomingData.getPregExamStatus() != null && incomingData.getPregExamStatus().length() > 0) {
            procedureName = String.format(Locale.getDefault(), "%s %s",
                    procedureName,
                    incomingData.getPregExamStatus());
        }

        String sqlInsert = "insert into hfm (microchip, procedureName, overrideName, ts, farm, barn, stall, field, pregExamStatus, pregExamSeason, teasingLeftOvary, teasingRightOvary, teasingCervix, teasingOther, name, lat, long, comment, results, futureScheduling, synced, occurences, treatmentId, performedBy) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement insertStmt = database.compileStatement(sqlInsert);
        insertStmt.bindString(1, incomingData.getMicrochip());
        insertStmt.bindString(2, procedureName);
        insertStmt.bindString(3, incomingData.getOverrideName());
        insertStmt.bindLong(4, incomingData.getTs());
        insertStmt.bindString(5, farm);
        insertStmt.bindString(6, incomingData.getBarn());
        insertStmt.bindString(7, incomingData.getStall());
        insertStmt.bindString(8, incomingData.getField());
        insertStmt.bindString(9, incomingData.getPregExamStatus());
        insertStmt.bindString(10, incomingData.getPregExamSeason());
        insertStmt.bindString(11, incomingData.getTeasingLeftOvary());
        insertStmt.bindString(12, incomingData.getTeasingRightOvary());
        insertStmt.bindString(13, incomingData.getTeasingCervix());
        insertStmt.bindString(14, incomingData.getTeasingOther());
        insertStmt.bindString(15, incomingData.getName());
        insertStmt.bindLong(16, incomingData.getLatitude());
        insertStmt.bindLong(17, incomingData.getLongitude());
        insertStmt.bindString(18, incomingData.getComment());
        insertStmt.bindString(19, incomingData.getResults());
        insertStmt.bindLong(20, incomingData.getFutureScheduling());
        // Any positive synced argument is stored as 1, and zero or a negative value as 0.
        insertStmt.bindLong(21, (synced > 0) ? 1 : 0);
        insertStmt.bindLong(22, incomingData.getOccurrencesX100());
        insertStmt.bindLong(23, incomingData.getTreatmentId());
        insertStmt.bindString(24, incomingData.getPerformedBy());

        insertStmt.executeInsert();
        insertStmt.close();
        // NeedHFMSync is raised for every insert, even when the row arrives already marked as
        // synced.
        updateRequiresSync(true);
    }

    /**
     * Rows are matched by microchip and ts; the server's id is written into the row's id column at
     * the same time. open() runs first in case close() cleared the connection.
     */
    public void setEntyAsSynced(long entryID, String microchip, Long ts) {
        open();
        ContentValues cv = new ContentValues();
        cv.put("id", entryID);
        cv.put("synced", 1);

        database.update("hfm", cv, "microchip = ? and ts=?", new String[]{microchip, String.valueOf(ts)});
    }

    public void syncData() {
        // Returns silently until initializeForFarm has supplied userDetails.
        if (userDetails == null) return;

        // only sync for authorized basic or premium accounts
        if (!userDetails.isAuthorized()) {
            return;
        } else if (!userDetails.isBasic() && !userDetails.isPremium()) {
            return;
        }

        List<HfmEntry> unSyncedEntries = getDataToSync();

        Random r = new SecureRandom();
        // nextInt(100000000) yields 0 to 99,999,999, so the nonce falls between 10,000,000 and
        // 109,999,999.
        int nonce = r.nextInt(100000000) + 10000000;
        long syncTS = lastSyncTs();
        StringBuilder sb = new StringBuilder("nonce=" + nonce +
                "&name=" + userDetails.getName() +
                "&password=" + userDetails.getPasswordHash() +
                "&farm=" + userDetails.getFarmCode());
        sb.append("&task=syncHFM");

        for (HfmEntry entry : unSyncedEntries) {
            // Each entry is added as a repeated hfm[] parameter. With no entries the request is
            // still sent, so the response can still deliver serverTS and the settings.
            sb.append(String.format(Locale.getDefault(), "&hfm[]=%s", entry.payloadString(userDetails.getFarmCode())));
        }
        Log.i(TAG, String.format("Sending %d entries", unSyncedEntries.size()));
        PostTask post = new PostTask();
        post.execute(sb.toString());
    }

    /**
     * Runs on the PostTask worker thread, not on the main thread.
     */
    private void handleResponse(String responseData) {
        if (responseData == null)
            return;
        try {
            Log.i(TAG, String.format("Response length %d", responseData.length()));

            JSONObject json = new JSONObject(responseData);

            // mark the entries that got synced as synced
            updateRequiresSync(false);
            if (json.has("sync")) {
                JSONArray syncedEntries = json.getJSONArray("sync");
                for (int i = 0; i < syncedEntries.length(); i++) {
                    JSONObject entry = syncedEntries.getJSONObject(i);
                    String microchip = entry.getString("microchip");
                    long ts = entry.getLong("ts");
                    setEntyAsSynced(entry.getInt("id"), microchip, ts);
                }
            }

            // store TS for next sync
            if (json.has("serverTS"))
                updateLastSyncTs(json.getLong("serverTS"));

            // When "enabled" is present, pregnancyDaysEnabled and pregnancyStatusEnabled must also
            // be present, because getInt throws otherwise; the exception is caught below after the
            // earlier steps have already taken effect. invoiceRef is optional and defaults to off.
            if (json.has("enabled")) {
                storeHFMSettings(json.getInt("enabled") == 1,
                        json.getInt("pregnancyDaysEnabled") == 1,
                        json.getInt("pregnancyStatusEnabled") == 1,
                        json.optInt("invoiceRef", 0) == 1 );
            }
        } catch (JSONException jse) {
            Log.e(TAG, "ERROR: Exception in handleResponse: "+ jse.getMessage());
            jse.printStackTrace();
        }
    }

    public boolean isSynced() {
        return synced;
    }

    private void migrateDBschema() {
        if (migrated) return;

        // dbVersion is read only once, so a database at version 0 runs only the first block and
        // ends this call at version 1.
        int dbVersion = querySchemaVersion();
        if (dbVersion == 0) {
            Log.i(TAG, "About to migrate DB to version 1");
            executeRawStatement("alter table hfm add performedBy text");
            executeRawStatement("PRAGMA user_version=1;");
        }

        if (dbVersion == 1) {
            Log.i(TAG, "About to migrate DB to version 2");
            executeRawStatement("alter table hfm add performedBy text");
            executeRawStatement("PRAGMA user_version=2;");
        }

        migrated = true;
    }

    private int querySchemaVersion() {
        String sql = "pragma user_version;";
        Cursor c = database.rawQuery(sql, null);
        try {
            while(c.moveToNext()) {
                return c.getInt(0);
            }
        } finally {
            c.close();
        }
        return -1;
    }

    /**
     * The statement goes through rawQuery and is stepped with moveToNext because the query runs
     * only when the cursor is read. Errors such as adding a column that already exists are logged
     * and swallowed, so migration continues.
     */
    private void executeRawStatement(String sql) {
        try {
            Cursor c = database.rawQuery(sql, null);
            c.moveToNext();
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "Ignoring errors in case the previous update was interrupted.", ex);
        }
    }

    /**
     * Removes every row but leaves the schema, the preferences and the sync timestamps untouched.
     */
    public void resetDatabase() {
        open();
        try {
            database.execSQL("delete from hfm");
        } catch (SQLException e) {
            Log.i("EquiTrace", "Unable to delete hfm DB");
        }
    }

    public void deleteTreatment(long treatmentId, String microchip) {
        setDeleteTreatment(treatmentId, microchip, true);
    }

    public void undeleteTreatment(long treatmentId, String microchip) {
        setDeleteTreatment(treatmentId, microchip, false);
    }

    /**
     * Rows are matched on treatmentId alone; synced=0 puts them back into the next getDataToSync.
     * The change is committed only if setTransactionSuccessful is reached before endTransaction.
     */
    public void updateTreatmentRecord(HfmEntry treatmentRecord) {
        try {
            String sql = "update hfm set procedureName=?, overrideName=?, comment=?, synced=0, occurences=? where treatmentId = ?";

            database.beginTransaction();
            SQLiteStatement updateStmt = database.compileStatement(sql);
            updateStmt.clearBindings();
            updateStmt.bindString(1, treatmentRecord.getProcedureName());
            updateStmt.bindString(2, treatmentRecord.getOverrideName());
            updateStmt.bindString(3, treatmentRecord.getComment());
            updateStmt.bindLong(4, treatmentRecord.getOccurrencesX100());
            updateStmt.bindLong(5, treatmentRecord.getTreatmentId());
            updateStmt.executeUpdateDelete();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The row stays in the table with its deleted flag set or cleared, and synced=0 queues that
     * change for the next sync.
     */
    public void setDeleteTreatment(long treatmentId, String microchip, boolean deleted) {
        try {
            database.beginTransaction();
            String sql = "update hfm set deleted = ?, synced = ? where microchip = ? and treatmentId = ?";
            SQLiteStatement updateStmt = database.compileStatement(sql);
            updateStmt.clearBindings();
            updateStmt.bindLong(1, deleted ? 1 : 0);
            updateStmt.bindLong(2, 0);
            updateStmt.bindString(3, microchip);
            updateStmt.bindLong(4, treatmentId);
            updateStmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public int numberUnSyncedRecords () {
        return getDataToSync().size();
    }

    /**
     * The class is static, so it holds no reference to the outer instance. The form body is posted
     * with its signature in the query string, and connecting and reading each time out after 15
     * seconds. For an error response code, getInputStream throws IOException, which is logged and
     * makes the task return null.
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "AsyncTASK START");
            HttpURLConnection conn = null;
            String lastResponse = null;
            try {
                URL url = new URL(Globals.SERVER_URL + "hfm.php?signature=" + SyncDB.getSignature(params[0]));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(params[0]);
                wr.flush();
                wr.close();

                int responseCode = conn.getResponseCode();
                Log.i(TAG, String.format("Response code = %d", responseCode));

                InputStreamReader input = new InputStreamReader(conn.getInputStream());
                BufferedReader reader = new BufferedReader(input);
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[2048];
                int r = 0;
                // read returns -1 at the end of the stream, which stops the loop.
                while ((r = reader.read(buf, 0, buf.length)) > 0) {
                    sb.append(buf, 0, r);
                }
                lastResponse = sb.toString();
                // handleResponse runs inside doInBackground, so all of its database and preference
                // work happens on this worker thread.
                if (lastResponse.length() > 0)
                    HfmDB.getInstance().handleResponse(lastResponse);

                input.close();
                reader.close();

            } catch (IOException ioe) {
                Log.e(TAG, "ERROR: "+ ioe.getMessage());
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            Log.i(TAG, "AsyncTASK END");
            return lastResponse;
        }
    }
}
