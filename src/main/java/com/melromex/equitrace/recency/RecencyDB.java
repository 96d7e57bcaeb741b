/*
 * Keeps the last time each horse, keyed by microchip, was touched on the current farm. The times
 * live in a HashMap backed by the lastTouch table of a local SQLite file and are exchanged with a
 * server. initializeForFarm must run first, because it sets the user and farm and loads that
 * farm's rows into the map. Local touches and server updates change the map through
 * updateLastTouch, updateLocalDB writes the map to the table, and getRecordsToSync reads rows with
 * synced=0 back out. syncRecords starts a background POST of those rows, and the reply goes to
 * handleResponse, which merges the server's times, stores the new sync timestamp and writes the
 * table again.
 */
package com.melromex.equitrace.recency;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melromex.equitrace.DataBaseHelper;
import com.melromex.equitrace.Farm;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be shared as one instance built by getInstance(Context, SharedPreferences); the
 * PostTask callback reaches it through getInstance().
 */
public class RecencyDB extends SyncDB {
    private static final String TAG = "RecencyDB";
    public static final String RECENCY_SYNC_TS = "RecencySyncTS";
    public static final String SERVER_TS = "serverTS";
    public static final String SYNC = "sync";
    private boolean migrated;

    private SQLiteDatabase recencydb;
    private DataBaseHelper dbHelper;
    /**
     * In-memory map from microchip to record, replaced on each farm load so it holds one farm's
     * horses at a time.
     */
    private HashMap<String, LastTouchRecord> records;
    private String farmcode;
    private UserDetails userDetails;
    private static RecencyDB instance = null;
    private SharedPreferences sharedPreferences;
    /**
     * Counts updateLastTouch calls; updateLocalDB writes nothing while this is zero.
     */
    private int recordsTouched = 0;
    private Context context;

    /**
     * Creates and opens recency.sql through DataBaseHelper. A failed file creation becomes an
     * Error and a failed open rethrows the SQLException, so construction either yields an open
     * database or fails.
     */
    public RecencyDB(Context context, SharedPreferences sp) {
        sharedPreferences = sp;
        dbHelper = new DataBaseHelper(context, "recency.sql");
        records = new HashMap<>();
        this.context = context;

        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: " + ioe.getMessage());
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDataBase();
            this.open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
    }

    /**
     * Returns null until the two-argument overload has built the instance.
     */
    public static synchronized RecencyDB getInstance() {
        return RecencyDB.instance;
    }

    /**
     * Builds the instance on the first call only; later calls ignore both arguments.
     */
    public static synchronized RecencyDB getInstance(Context context, SharedPreferences sharedPreferences) {
        if (RecencyDB.instance == null) {
            RecencyDB.instance = new RecencyDB(context, sharedPreferences);
        }

        return RecencyDB.instance;
    }

    public void initializeForFarm(UserDetails ud) {
        userDetails = ud;
        this.farmcode = ud.getFarmCode();
        records = new HashMap<>();

        // initialize recency database from farm recency items
        initializeRecencyDB(farmcode);
    }

    // Open the database
    public void open() throws SQLException {
        // Fetches the handle once; close() sets it back to null so that the next open fetches it
        // again.
        if(recencydb == null) {

            recencydb = dbHelper.getDatabase();

            this.migrateDBschema();
        }

    }

    // Close the database
    public void close() {
        dbHelper.close();
        recencydb = null;
    }


    /**
     * Rebuilds the database file and the map from scratch. migrated is cleared before reopening so
     * that open() runs migrateDBschema for the new file. Each farm's sync timestamp is then set to
     * 1, which lastSyncTs treats as set, so the next sync asks for everything from 1 instead of
     * falling back to the global key.
     */
    public void clearAndAddNewDatabase(Context context) {
        this.close();
        resetRecords();
        try {
            dbHelper.createDataBase(true);
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: " + ioe.getMessage());
            throw new Error("Unable to create database");
        }
        migrated = false;
        try {
            dbHelper.openDataBase();
            this.open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
        resetAllFarmsSyncTS(context);
    }


    private void resetRecords() { this.records = new HashMap<>(); }

    private void resetAllFarmsSyncTS(Context context){
        for (Farm farm : UserDetails.getInstance().farmSet()) {
            updateLastSyncTsForFarm(farm.getFarm(), 1);
        }
    }

    /**
     * returns the timestamp of last touch, 0 if last touch unknown
     */
    public long lastTouchForHorse(String microchip) {
        long ts = 0;
        LastTouchRecord rec = records.get(microchip);
        if (rec != null) {
            ts = rec.getTs();
        }
        return ts;
    }

    public void updateLastTouch(String microchip) {
        // Records a local touch at the current time in seconds, unsynced; once updateLocalDB
        // writes it, getRecordsToSync will pick it up.
        updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
    }

    /**
     * A new record takes ts and the given synced flag. An existing record takes ts and the synced
     * flag only when ts is newer; otherwise it is marked unsynced.
     */
    public void updateLastTouch(String microchip, long ts, boolean synced) {
        // Any nonzero count lets updateLocalDB write. For example, with a stored ts of 100, a
        // server ts of 150 gives ts 150 marked synced, while a server ts of 80 keeps 100 and
        // clears synced so the newer local value is sent again.
        this.recordsTouched++;
        LastTouchRecord rec = records.get(microchip);
        if (rec == null) {
            LastTouchRecord newRecord = new LastTouchRecord(microchip, ts, synced, true);
            records.put(microchip, newRecord);
        } else {
            if (ts > rec.getTs()) {
                rec.setTs(ts);
                rec.setSynced(synced);
            }else{
                rec.setSynced(false);
            }
            rec.setTouched(true);
        }
    }

    /**
     * pre-load the HashTable db with values from local database
     */
    void initializeRecencyDB(String farmcode) {
        // Requires userDetails to be set, which initializeForFarm does before calling. For a
        // limited-horse user, rows whose microchip is not allowed are skipped and never enter the
        // map. Loaded records start with touched=false. An empty result leaves the cursor after
        // the last row, so the loop does not run.
        records = new HashMap<>();
        synchronized (this) {
            this.open();
            String[] clause = {farmcode};
            Set<String> microchips = new HashSet<>();

            Cursor mCursor =
                    recencydb.rawQuery("select microchip, ts, synced from lastTouch where farmcode=?", clause);

            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                String microchip = mCursor.getString(0);
                if(userDetails.isLimitedHorse() && !userDetails.isLimitedHorseAllowed(microchip)){
                    mCursor.moveToNext();
                } else {
                    long ts = mCursor.getLong(1);
                    boolean synced = mCursor.getInt(2) > 0;
                    records.put(microchip, new LastTouchRecord(microchip, ts, synced, false));
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }
    }

    /**
     * Reads from the table, not the map, so touches appear here only after updateLocalDB has
     * written them.
     */
    public List<LastTouchRecord> getRecordsToSync(String farmcode) {
        List<LastTouchRecord> result = new ArrayList<>();
        this.open();

        String[] args = {farmcode};
        Cursor cursor = recencydb.rawQuery("select microchip, ts from lastTouch where synced=0 and farmcode=?", args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String microchip = cursor.getString(0);
            long ts = cursor.getLong(1);
            result.add(new LastTouchRecord(microchip, ts, false, true));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Writes every record in the map, not only touched ones. It updates the row matching the
     * microchip, and if none matched it inserts a row tagged with the current farmcode and user
     * name. It assumes recencydb is open, since open() is not called here.
     */
    public void updateLocalDB() {
        if (userDetails == null)
            return;
        if (recordsTouched == 0) return; // do not want to write to DB if there is nothing to write

        for (LastTouchRecord record : records.values()) {
            ContentValues values = new ContentValues();
            values.put("ts", record.getTs());
            values.put("synced", record.isSynced() ? 1 : 0);
            int affected = recencydb.update("lastTouch",
                    values,
                    "microchip = ?",
                    new String[]{record.getMicrochip()});
            if (affected == 0) {
                values.put("microchip", record.getMicrochip());
                values.put("farmcode", farmcode);
                values.put("user", userDetails.getName());
                recencydb.insert("lastTouch", null, values);
            }
        }
    }

    public boolean requiresSync(Context context) {
        // Reads the global key from default preferences, in seconds. For example, a stored 1000
        // with now at 1301 gives 301 > 300, so a sync is due; a stored 0 makes a sync due at once.
        long ts = PreferenceManager.getDefaultSharedPreferences(context).getLong(RECENCY_SYNC_TS, 0);
        return (((System.currentTimeMillis() / 1000) - ts) > (300));
    }

    public void updateRequiresSync(Context context, boolean isForced) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Forcing stores 0 so that requiresSync reports true straight away.
        if (isForced) {
            editor.putLong(RECENCY_SYNC_TS, 0);
        } else {
            editor.putLong(RECENCY_SYNC_TS, System.currentTimeMillis() / 1000);
        }
        editor.apply();

    }

    public void syncRecords() {
        // Only authorized users with a basic or premium account sync; for anyone else nothing is
        // sent.
        if (userDetails == null || !userDetails.isAuthorized()) return;
        if (!userDetails.isBasic() && !userDetails.isPremium()) return;
        (new RecencyDB.PostTask()).execute("");
    }

    /**
     * The order is: store the server timestamp, merge each sync entry with synced=true, write the
     * map to the table, then set the global sync time so that requiresSync stays false for 300
     * seconds. A JSONException skips the remaining steps and leaves the sync time unchanged.
     */
    public void handleResponse(String result) {
        try {
            if (result != null) {
                Log.i(TAG, String.format("Response length %d", result.length()));
            }
            JSONObject json = new JSONObject(result);
            if (json.has("serverTS")) { // server time stamp -- store this so only request items synced after this date
                long ts = json.getLong("serverTS");
                // A non-positive serverTS is ignored, keeping the previous from value.
                if (ts > 0) updateLastSyncTs(ts);
            }
            if (json.has("sync")) { // update of horses that have been touched by others
                JSONArray pairs = json.getJSONArray("sync");
                for (int i = 0; i < pairs.length(); i++) {
                    JSONObject pair = pairs.getJSONObject(i);
                    String microchip = pair.getString("microchip");
                    Long ts = pair.getLong("ts");
                    updateLastTouch(microchip, ts, true);
                }
            }
            updateLocalDB();
            updateRequiresSync(context, false);
        } catch (JSONException e) {
            Log.e(TAG, "ERROR: Exception in handleResponse: " + e.getMessage());
        }
    }

    public long lastSyncTs() {
        // Prefers the per-farm key RecencySyncTS_<farmcode> and falls back to the global
        // RecencySyncTS value only when that key is 0 or absent.
        long ts = sharedPreferences.getLong(String.format("%s_%s", RECENCY_SYNC_TS, UserDetails.getInstance().getFarmCode()), 0);
        if (ts > 0) return ts;
        return sharedPreferences.getLong(RECENCY_SYNC_TS, 0);
    }

    public void updateLastSyncTs(long ts) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", RECENCY_SYNC_TS, UserDetails.getInstance().getFarmCode()), ts);
        editor.apply();
    }

    public void updateLastSyncTsForFarm(String farm, long ts){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", RECENCY_SYNC_TS, farm), ts);
        editor.apply();
        Log.i(TAG, "syncTS set: " + ts + " for farm: " + farm);
    }

    /**
     * Empties the table for all farms and clears the in-memory map; sync timestamps are left as
     * they are.
     */
    public void resetDatabase() {
        open();
        recencydb.execSQL("delete from lastTouch");
        records.clear();
    }

    private int querySchemaVersion() {
        int version = -1;
        Cursor cursor = recencydb.rawQuery("pragma user_version;", null);
        if (cursor.moveToNext()) {
            version = cursor.getInt(0);
        }
        return version;
    }

    /**
     * Run a raw sql statement, ignoring any errors on execution.
     */
    private void executeRawStatement(String sql) {
        try {
            Cursor cursor = recencydb.rawQuery(sql, null);
            cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Ignoring errors in case the previous update was interrupted.", e);
        }
    }

    private void migrateDBschema() {
        if(migrated)
            return;

        migrated = true;

    }

    /**
     * Deletes this microchip's rows in every farm; the records map is not changed.
     */
    public void deleteLastTouchForHorse(String microchip){
        String[] clause = {microchip};
        this.recencydb.execSQL("delete from lastTouch where microchip=?", clause);
    }

    /**
     * Runs the network exchange off the main thread. doInBackground returns the response body or
     * null, and onPostExecute hands a non-null body to the shared instance.
     */
    private class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            Log.i(TAG, "AsyncTASK START");
            String urlStr = com.melromex.equitrace.Globals.SERVER_URL + "recency.php";
            String result = null;
            HttpURLConnection connection = null;
            try {
                // Nonce ranges from 10,000,000 to 109,999,999.
                int nonce = (new SecureRandom()).nextInt(100000000) + 10000000;
                // Asks the server only for touches after the last stored server timestamp.
                long ts = lastSyncTs();
                StringBuilder parameters = new StringBuilder();
                parameters.append("nonce=").append(nonce);
                parameters.append("&name=").append(userDetails.getName());
                parameters.append("&password=").append(userDetails.getPasswordHash());
                parameters.append("&farm=").append(userDetails.getFarmCode());
                parameters.append("&task=lastTouch");
                parameters.append("&from=").append(ts);
                // Uses the farmcode field set by initializeForFarm; each unsynced row becomes a
                // lastTouch[] entry of the form microchip|ts|user.
                List<LastTouchRecord> records = getRecordsToSync(farmcode);
                for (LastTouchRecord record : records) {
                    parameters.append(String.format(Locale.ENGLISH, "&lastTouch[]=%s", record.toString(userDetails.getName())));
                }
                Log.i(TAG, String.format("Sending %d records", records.size()));
                // The signature is computed over the exact body string written below and sent in
                // the query string, so the body must not change after this point.
                String signature = getSignature(parameters.toString());
                urlStr = urlStr + "?signature=" + signature;

                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(parameters.toString());
                writer.flush();
                writer.close();

                Log.i(TAG, String.format("Response code = %d", connection.getResponseCode()));

                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(in);

                StringBuilder sb = new StringBuilder();
                String output;
                // Lines are joined with a newline, so the result ends with one.
                while ((output = br.readLine()) != null) {
                    sb.append(output).append("\n");
                }
                result = sb.toString();
                in.close();
                br.close();
            } catch (IOException ioe) {
                Log.e(TAG, "ERROR: " + ioe.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
            Log.i(TAG, "AsyncTASK END");
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                RecencyDB.getInstance().handleResponse(result);
            }
        }
    }

    /**
     * Counts rows in the table for the current farm, so touches not yet written by updateLocalDB
     * are not counted.
     */
    public int numberUnSyncedRecords(){
        return getRecordsToSync(farmcode).size();
    }

}
