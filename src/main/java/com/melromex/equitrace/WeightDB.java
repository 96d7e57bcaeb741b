/*
 * Keeps horse weight records in a local SQLite table and synchronises them with a server. A single
 * shared instance opens the database through DataBaseHelper and, the first time it meets a
 * version-0 schema, adds three timestamp columns. initializeForFarm stores the user details and
 * delegate and starts a background POST. That POST sends the unsynced rows, the stored max weight
 * id and the last sync timestamp, and its reply is merged back by handleResponse, which marks rows
 * synced, inserts or rewrites server rows and saves the new markers in preferences. The per-horse
 * readers consult userDetails, so initializeForFarm must have run before any of them is called.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getSignature, which PostTask uses to sign the request body before posting it.
 */
public class WeightDB extends SyncDB {

    // Preference keys for the last sync times
    public final static String WEIGHT_SYNC_TS = "WeightSyncTS";
    public final static String NOTES_SYNC_TS = "NotesSyncTS";

    private static final String TAG = "WeightDB";
    /**
     * Built lazily by getInstance(Context, SharedPreferences); the no-argument getInstance returns
     * null until then, and PostTask passes the server reply through it.
     */
    private static WeightDB instance = null;
    public final static String WEIGHTS = "weights";
    public final static String SYNC = "sync";
    public final static String UPDATED = "updated";
    /**
     * Serves both as the JSON key in the server reply and as the prefix of a per-farm preference
     * key, e.g. maxWeightId_ABC for farm code ABC.
     */
    public final static String MAX_WEIGHT_ID = "maxWeightId";
    /**
     * Holds the horse last loaded by initializeForHorse, newest first; getWeights and
     * saveAsCsvFile read only from this list.
     */
    private LinkedList<Weight> weights;
    private DataBaseHelper dbHelper;
    private SQLiteDatabase weightDB;
    private String farmcode;
    private UserDetails userDetails;
    private boolean migrated;
    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Counts server rows inserted during the current sync; it is reset in syncWeights and only
     * ever logged.
     */
    int weightsAdded = 0;
    private WeightsDBDelegate delegate;

    /**
     * Fails hard: an IOException while creating the database becomes an Error, and an SQLException
     * while opening is rethrown, so no half-built instance is returned.
     */
    public WeightDB(Context context, SharedPreferences sharedPrefs) {

        sharedPreferences = sharedPrefs;
        dbHelper = new DataBaseHelper(context, "weights.sql");
        weights = new LinkedList<Weight>();
        this.context = context;

        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: " + ioe.getMessage());
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDataBase();
            // open() fetches the helper's database and runs the schema migration before any query
            // can reach the table.
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
    }

    public static synchronized WeightDB getInstance() {
        return instance;
    }

    /**
     * Synchronised so two threads can't both construct an instance; later calls ignore their
     * arguments and return the first instance.
     */
    public static synchronized WeightDB getInstance(Context c, SharedPreferences p) {
        if (WeightDB.instance == null) {
            WeightDB.instance = new WeightDB(c, p);
        }
        return instance;
    }

    /**
     * Must run before the per-horse readers, which dereference userDetails. The sync it starts
     * returns at once for unauthorized users and for accounts that are neither basic nor premium.
     */
    public void initializeForFarm(UserDetails ud, WeightsDBDelegate wd, boolean forceSync) {
        userDetails = ud;
        farmcode = userDetails.getFarmCode();
        weights = new LinkedList<Weight>();
        delegate = wd;
        syncWeights();
    }

    /**
     * Closes the connection, recreates the database file through createDataBase(true) and reopens
     * it with migrated cleared, so the fresh file's schema is checked again.
     */
    public void clearAndAddNewDatabase() {
        //Remove existing DB
        close();
        resetWeights();

        try {
            dbHelper.createDataBase(true);
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: " + ioe.getMessage());
            throw new Error("Unable to create database");
        }

        migrated = false;
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }

        // Stores 1 as the last sync timestamp, so the next PostTask request sends minTS=1.
        updateLastSyncTs(1);
    }

    // Empty the in-memory weights list
    private void resetWeights() {
        weights.clear();
    }

    /**
     * Reloads the in-memory list from this microchip's rows that are not soft-deleted, newest
     * weightTS first. If opening fails or the user type is LEVEL_2, the method returns with the
     * list left empty.
     */
    public void initializeForHorse(String microchip) {

        int weightId;
        long weightTS, updateTS;
        String user;
        boolean synced;
        double weight;

        // Empty the existing weights when switching to a new horse's weights.
        weights.clear();

        try {
            // The handle is null after close(); a failure while reopening leaves the list empty
            // rather than throwing.
            if (weightDB == null) {
                open();
            }
        } catch (Exception e) {
            return;
        }

        // Users of type 3 get no weights.
        if (userDetails.getUserType() == User.LEVEL_2) {
            return;
        }

        //And populate weights from the content DB
        String sql = "select microchip, weightTS, user, synced, weight, id, updatedTS " +
                "from weights " +
                "where microchip=? and deletedTS=0 " +
                "order by weightTS desc";
        Cursor cursor = weightDB.rawQuery(sql, new String[]{microchip});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // If this user is a limited user then the horse must be one of those that they are allowed to see
            if ((userDetails.isLimitedHorse()) && !(userDetails.isLimitedHorseAllowed(microchip))) {
                cursor.moveToNext();
                continue;
            }


            weightTS = cursor.getLong(1);
            user = cursor.getString(2);
            // SQLite holds the flag as an integer; any non-zero value counts as synced.
            synced = (cursor.getInt(3) == 0) ? false : true;
            weight = cursor.getDouble(4);
            weightId = cursor.getInt(5);
            updateTS = cursor.getLong(6);

            Weight
                    weightObject =
                    new Weight(microchip, user, weightTS, synced, weight, weightId, Weight.WeightUnits.KGS, updateTS);
            weights.add(weightObject);
            cursor.moveToNext();
        }

        // Only the cursor: closing the database here would break a sync running on its worker
        // thread.
        cursor.close();
    }

    /**
     * Collects every row with synced=0, soft-deleted rows included, each carrying its deletedTS
     * and noteTS. PostTask uses the list for the payload and numberUnSyncedRecords uses it for a
     * count.
     */
    public List<Weight> getWeightsToSync() {

        List<Weight> unsyncedRecords = new ArrayList<>();

        String microchip;
        int weightId;
        long weightTS, deletedTS, updateTS, noteTS;
        String user;
        boolean synced;
        double weight;

        // Reopens if the handle was nulled, since this also runs on PostTask's worker thread.
        open();

        String sql = "select microchip, weightTS, user, synced, weight, id, updatedTS, deletedTS, noteTS " +
                "from weights where synced=0 order by weightTS desc";
        Cursor cursor = weightDB.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            microchip = cursor.getString(0);
            weightTS = cursor.getLong(1);
            user = cursor.getString(2);
            synced = (cursor.getInt(3) == 0) ? false : true;
            weight = cursor.getDouble(4);
            weightId = cursor.getInt(5);
            updateTS = cursor.getLong(6);
            deletedTS = cursor.getLong(7);
            noteTS = cursor.getLong(8);
            Weight
                    weightObject =
                    new Weight(microchip, user, weightTS, synced, weight, weightId, Weight.WeightUnits.KGS, updateTS,
                            deletedTS, noteTS);
            unsyncedRecords.add(weightObject);

            cursor.moveToNext();
        }

        cursor.close();

        return unsyncedRecords;
    }

    /**
     * Returns the first count entries of the in-memory list. With 5 weights and count 3 it gives
     * the three newest, and a count of 0 or less gives an empty list, because 0 >= count breaks at
     * once.
     */
    public List<Weight> getWeights(int count) {

        List<Weight> weightSubset = new ArrayList<>(weights.size());
        int dayCount = 0;
        Iterator<Weight> n = weights.iterator();
        while (n.hasNext()) {
            Weight note = n.next();
            if (dayCount++ >= count) {
                break;
            }
            weightSubset.add(note);
        }
        return weightSubset;
    }

    /**
     * Writes the in-memory list to a file in the app cache directory: a localised header line,
     * then one line per weight as microchip,user,date,weight with one decimal place, e.g. 512
     * prints as 512.0. Returns null when writing fails.
     */
    public File saveAsCsvFile(Context c) {

        // Create a CSV string
        StringBuilder csv =
                new StringBuilder(LanguageUtils.getFarmLocalisedString(c, R.string.weight_file_headers));

        for (Weight weight : weights) {
            // Locale.ENGLISH keeps the decimal point a dot whatever the device locale, so the
            // comma separator stays unambiguous.
            csv.append(String.format(Locale.ENGLISH, "%s,%s,%s,%.1f\n", weight.getMicrochip(), weight.getUser(),
                    weight.weightDate(c), weight.getWeight()));
        }

        // Save the CSV string
        File filename = null;
        try {
            try {
                filename =
                        new File(c.getCacheDir() + File.separator + LanguageUtils.getFarmLocalisedString(c, R.string.weights_filename));
                FileWriter out = new FileWriter(filename);
                out.write(csv.toString());
                out.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return null;
            }
            return filename;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads from the default shared preferences under a per-farm key and returns 0 for a farm that
     * has never received a maxWeightId; userDetails must already be set.
     */
    public long maxWeightId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(String.format("%s_%s", MAX_WEIGHT_ID, userDetails.getFarmCode()), 0);
    }

    public void updateMaxWeightId(Context context, long updatedMaxWeightId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putLong(String.format("%s_%s", MAX_WEIGHT_ID, userDetails.getFarmCode()),
                updatedMaxWeightId);
        sharedPreferencesEditor.apply();
    }

    /**
     * The flag is raised on every local insert or update and cleared after a server reply is
     * processed. Its key is the same for all farms.
     */
    public boolean requiresSync(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("NeedWeightSync", false);
    }

    public void updateRequiresSync(Context context, boolean updatedRequiresSync) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("NeedWeightSync", updatedRequiresSync);
        sharedPreferencesEditor.apply();
    }

    /**
     * New local rows get id 0, the marker that updateLocalDB relies on until setWeightAsSynced
     * stores the server's id.
     */
    public void addNewWeightToLocalDB(Context context, Weight weight) {
        addToLocalDB(context, weight, 0);
    }

    /**
     * Inserts the weight value as given, with no unit conversion, and raises the sync flag even
     * for rows that came from the server; handleResponse clears the flag after its loop.
     */
    public void addToLocalDB(Context context, Weight weight, int weightId) {
        open();

        ContentValues contentValues = new ContentValues();
        contentValues.put("microchip", weight.getMicrochip());
        contentValues.put("user", weight.getUser());
        contentValues.put("weightTS", weight.getWeightTS());
        // SQLite binds a Boolean as 1 or 0, which matches the synced=0 filter in getWeightsToSync.
        contentValues.put("synced", Boolean.valueOf(weight.isSynced()));
        contentValues.put("id", weightId);
        contentValues.put("weight", weight.getWeight());
        contentValues.put("updatedTS", weight.getUpdatedTS());
        contentValues.put("noteTS", weight.getNoteTS());
        contentValues.put("deletedTS", weight.getDeletedTS());

        weightDB.insert(WEIGHTS, null, contentValues);
        updateRequiresSync(context, true);
    }

    /**
     * Overwrites every column of the matching row. A weight held in pounds is converted back to
     * kilograms first, e.g. 220.462 lb is stored as about 100 kg.
     */
    public void updateLocalDB(Context context, Weight weight) {
        // Rows created locally carry id 0 until the server assigns one through the sync array, so
        // such a row is matched on the weightTS it was loaded with instead of its id.
        String where = "microchip = ? and id = ?";
        String[] whereArgs = {weight.getMicrochip(), String.valueOf(weight.getWeightId())};
        if (weight.getWeightId() == 0) {
            where = "microchip = ? and id = 0 and weightTS = ?";
            whereArgs = new String[]{weight.getMicrochip(), String.valueOf(weight.getTs())};
        }

        double kgWeight;

        if (weight.getWeightUnits() == Weight.WeightUnits.LBS) {
            kgWeight = weight.getWeight() / 2.20462;
        } else {
            kgWeight = weight.getWeight();
        }

        open();

        ContentValues contentValues = new ContentValues();
        contentValues.put("microchip", weight.getMicrochip());
        contentValues.put("user", weight.getUser());
        contentValues.put("weightTS", weight.getWeightTS());
        contentValues.put("synced", Boolean.valueOf(weight.isSynced()));
        contentValues.put("id", weight.getWeightId());
        contentValues.put("weight", kgWeight);
        contentValues.put("updatedTS", weight.getUpdatedTS());
        contentValues.put("noteTS", weight.getNoteTS());
        contentValues.put("deletedTS", weight.getDeletedTS());

        // If no row matches, nothing is changed and nothing is inserted, yet the sync flag is
        // still raised.
        weightDB.update(WEIGHTS, contentValues, where, whereArgs);
        updateRequiresSync(context, true);
    }

    /**
     * Stores the server's id on the local row and marks it synced. With ts above zero, only rows
     * for that microchip at that weightTS are touched; with ts of zero or less, every row for the
     * microchip gets the same id.
     */
    public void setWeightAsSynced(long id, String microchip, long ts) {

        open();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("synced", 1);

        if (ts > 0) {
            // ts is supplied, so match on the weight timestamp as well.
            weightDB.update(WEIGHTS, contentValues, "microchip = ? and weightTS = ?",
                    new String[]{microchip, String.valueOf(ts)});
        } else {
            weightDB.update(WEIGHTS, contentValues, "microchip = ?",
                    new String[]{microchip});
        }
    }

    /**
     * Matches on microchip and weightTS only, ignoring id and deletedTS, so a soft-deleted row
     * with the same reading also counts as present.
     */
    public boolean doesDbContainWeight(Weight weight) {

        open();

        boolean weightPresent = false;
        Cursor cursor = null;

        try {
            String sql = "select microchip from weights where microchip=? and weightTS=?";
            cursor = weightDB.rawQuery(sql, new String[]{weight.getMicrochip(),
                    String.valueOf(weight.getWeightTS())});

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                // Record is present
                weightPresent = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return weightPresent;
    }

    /**
     * Starts the network sync; without a user, without authorization, or for an account that is
     * neither basic nor premium, nothing is sent.
     */
    public void syncWeights() {

        // Reset the weights added count
        weightsAdded = 0;

        if (userDetails == null || !userDetails.isAuthorized()) {
            return;
        }


        if (!(userDetails.isBasic() || userDetails.isPremium())) {
            return;
        }

        // Create a post task
        new PostTask().execute("");
    }

    /**
     * Runs on PostTask's worker thread. It stores maxWeightId, takes serverTS, applies the sync
     * confirmations and then merges the server records, before clearing the flag, saving the
     * timestamp and notifying the delegate. A JSONException outside the per-record loop skips
     * everything after it, so values already stored, such as maxWeightId, stay while the timestamp
     * is not advanced.
     */
    public void handleResponse(String response) {

        Weight weight;
        String microchip, user;
        long weightTS, updateTS, noteTS, maxWeightId = 0, deletedTS, serverTS;
        int weightId;
        double weightKgs;

        Log.i(TAG, String.format("Response length %d", response.length()));

        try {

            // Use a default value for the update ts in case the server didn't reply with one.
            serverTS = (new Date()).getTime() / 1000;

            JSONObject weightJSON = new JSONObject(response);

            if (weightJSON.has(MAX_WEIGHT_ID)) {
                maxWeightId = weightJSON.getLong(MAX_WEIGHT_ID);
                updateMaxWeightId(context, maxWeightId);
            }

            if (weightJSON.has("serverTS")) {
                serverTS = weightJSON.getLong("serverTS");
            }

            if (weightJSON.has(SYNC)) {
                JSONArray sync = weightJSON.getJSONArray(SYNC);
                // Each entry confirms one uploaded weight: the server id plus the microchip and ts
                // used to find the local row.
                for (int i = 0; i < sync.length(); i++) {
                    JSONObject weightObj = sync.getJSONObject(i);
                    long id = weightObj.getLong("id");
                    String horse = weightObj.getString("microchip");
                    long ts = weightObj.getLong("ts");
                    setWeightAsSynced(id, horse, ts);
                }
            }

            if (weightJSON.has(WEIGHTS)) {
                JSONArray weight_records = weightJSON.getJSONArray(WEIGHTS);

                // Extract each weight out of the returned JSON data

                for (int i = 0; i < weight_records.length(); i++) {

                    // Errors are caught per record, so a bad entry is logged and skipped while the
                    // rest are still merged.
                    try {

                        JSONObject weightObj = weight_records.getJSONObject(i);

                        microchip = weightObj.getString("microchip");
                        user = weightObj.getString("user");
                        weightTS = weightObj.getLong("weightTS");
                        weightId = weightObj.getInt("id");
                        weightKgs = weightObj.getDouble("weight");
                        updateTS = weightObj.getLong("updatedTS");
                        noteTS = weightObj.getLong("noteTS");
                        deletedTS = weightObj.getLong("deletedTS");

                        // Create the new weight object
                        weight =
                                new Weight(microchip, user, weightTS, true, weightKgs, weightId, Weight.WeightUnits.KGS,
                                        updateTS, deletedTS, noteTS);

                        // The server row is built as synced; an existing row with the same
                        // microchip and weightTS is rewritten through updateLocalDB, which matches
                        // it by id.
                        if (!doesDbContainWeight(weight)) {
                            // Add the new weight to the database
                            addToLocalDB(context, weight, weightId);
                            weightsAdded++;
                        } else {
                            // Update the entry in the database
                            updateLocalDB(context, weight);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Exception creating weight from data " + weight_records +
                                " for farm " + userDetails.getFarmCode());
                    }
                }
            }

            // Cleared even if some records failed, since those failures are only logged.
            updateRequiresSync(context, false);
            // Saved in seconds, either the server's value or the device clock; the next request
            // sends it as minTS.
            updateLastSyncTs(serverTS);

            if (delegate != null) {
                delegate.weightsUpdated();
            }

            Log.i(TAG, String.format("Added %d weights", weightsAdded));

        } catch (JSONException e) {

            // Let the delegate know about the failure so that it can refresh etc.
            Log.e(TAG, "ERROR: Exception in handleResponse: " + e.getMessage());
            if (delegate != null) {
                delegate.weightsUpdateFailed();
            }
        }
    }

    /**
     * Reads the preferences object passed to the constructor rather than PreferenceManager's
     * defaults; returns 0 before any sync.
     */
    public long lastSyncTs() {
        return sharedPreferences.getLong(WEIGHT_SYNC_TS, 0);
    }

    public void updateLastSyncTs(long ts) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(WEIGHT_SYNC_TS, ts);
        editor.apply();
    }

    /**
     * Deletes every row but leaves the sync timestamp and max id in place; an SQL failure is
     * logged and the in-memory list is cleared anyway.
     */
    public void resetDatabase() {
        open();

        try {
            weightDB.execSQL("delete from weights");
        } catch (SQLException sqle) {
            Log.i(TAG, "Unable to delete weights DB");
        }

        weights.clear();
    }

    /**
     * Returns the newest non-deleted reading for one horse in the requested units. It returns null
     * when there is none, when the user type is LEVEL_2, or when a limited user may not see the
     * horse.
     */
    public Weight mostRecentWeightForHorse(String microchip, Weight.WeightUnits units) {

        int weightId;
        long weightTS, updateTS;
        String user;
        boolean synced;
        double weight;
        Weight
                weightObject =
                null;

        // Users of type 3 get no weights.
        if (userDetails.getUserType() == User.LEVEL_2) {
            return null;
        }

        open();


        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select microchip, weightTS, user, synced, weight, id, updatedTS ")
                .append("from weights ")
                .append("where microchip=? and deletedTS=0 ");

        String[] selectionArgs;

        // Users of type 2 only see weights from the last day.
        if (userDetails.getUserType() == User.LEVEL_1) {
            stringBuilder.append(" and weightTS > ? ");
            selectionArgs =
                    new String[]{microchip, String.valueOf((System.currentTimeMillis() / 1000) - (60 * 60 * 24))};
        } else {
            selectionArgs = new String[]{microchip};
        }

        // Descending weightTS with limit 1 leaves only the newest row.
        stringBuilder.append("order by weightTS desc limit 1");
        Cursor cursor = weightDB.rawQuery(stringBuilder.toString(), selectionArgs);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            weightTS = cursor.getLong(1);
            user = cursor.getString(2);
            synced = (cursor.getInt(3) == 0) ? false : true;
            weight = cursor.getDouble(4);
            weightId = cursor.getInt(5);
            updateTS = cursor.getLong(6);

            // Stored values are kilograms, so 100 kg is returned as 220.462 lb.
            if (units == Weight.WeightUnits.LBS) {
                weight *= 2.20462;
            }

            // The horse restriction is applied after the query, so a disallowed horse gets null
            // even when a row exists.
            if (!((userDetails.isLimitedHorse()) && !(userDetails.isLimitedHorseAllowed(microchip)))) {
                weightObject =
                        new Weight(microchip, user, weightTS, synced, weight, weightId, units, updateTS);
            }
        }

        cursor.close();

        return weightObject;
    }

    /**
     * Returns non-deleted readings newer than the given number of calendar days back, oldest
     * first, converted to the requested units and carrying noteTS.
     */
    public ArrayList<Weight> lastXDaysWeightsForHorse(String microchip, int days, Weight.WeightUnits units) {

        int weightId;
        long weightTS, updateTS, noteTS;
        String user;
        boolean synced;
        double weight;
        // A local list; the field of the same name is not changed.
        ArrayList<Weight> weights = new ArrayList<>();

        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Calendar subtracts whole days in local time; the result is turned into seconds to
        // compare with weightTS.
        cal.add(Calendar.DATE, -days);

        open();

        String[] selection_args = {microchip, Long.toString(cal.getTime().getTime() / 1000)};

        Cursor cursor = weightDB.rawQuery("select microchip, weightTS, user, synced, weight, id, updatedTS, noteTS from weights" +
                        " where microchip=? and weightTS > ? and deletedTS=0 order by weightTS",
                selection_args
        );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            weightTS = cursor.getLong(1);
            user = cursor.getString(2);
            synced = (cursor.getInt(3) == 0) ? false : true;
            weight = cursor.getDouble(4);
            weightId = cursor.getInt(5);
            updateTS = cursor.getLong(6);
            noteTS = cursor.getLong(7);

            if (units == Weight.WeightUnits.LBS) {
                weight *= 2.20462;
            }

            if ((userDetails.isLimitedHorse()) && !(userDetails.isLimitedHorseAllowed(microchip))) {
                cursor.moveToNext();
                continue;
            }


            Weight
                    weight_object =
                    new Weight(microchip, user, weightTS, synced, weight, weightId, units, updateTS);
            weight_object.setNoteTS(noteTS);

            weights.add(weight_object);
            cursor.moveToNext();
        }

        cursor.close();

        return weights;
    }

    /**
     * Obtains the database from the helper only while the handle is null; migrateDBschema then
     * returns at once if migrated is already set.
     */
    public void open() throws SQLException {
        if (weightDB == null) {
            weightDB = dbHelper.getDatabase();
            migrateDBschema();
        }
    }

    /**
     * Nulls the handle so that the next open() asks the helper for the database again.
     */
    public void close() {
        dbHelper.close();
        weightDB = null;
    }

    private int querySchemaVersion() {
        // Use a raw query since we don't have a "table" to work with on the version field.
        final String sqlGetVersion = "pragma user_version;";
        Cursor cursor = weightDB.rawQuery(sqlGetVersion, null);

        try {
            if (cursor.moveToNext()) {
                // Should (only) be one result
                return cursor.getInt(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    /* Run a statement, ignoring any errors */
    private void executeRawStatement(String sql) {
        try {
            Cursor cursor = weightDB.rawQuery(sql, null);
            cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: Ignoring errors in case the previous update was interrupted.", e);
        }
    }

    /**
     * Only version 0 is upgraded: updatedTS, deletedTS and noteTS are added with default 0, then
     * user_version becomes 1. Any other version, -1 included, is left alone, and migrated is set
     * either way.
     */
    private void migrateDBschema() {

        // Check that the db schema is up to date
        if (migrated) {
            return;
        }

        // figure out if schema updates are required
        int version = querySchemaVersion();
        if (version == 0) {
            // We are at version 0 so apply the update.
            // These updates could be interrupted by the process dying so we need
            // to wrap each statement in a try / catch to ensure that all statements
            // get executed.

            Log.i(TAG, "About to migrate DB");
            // If the process dies partway, the version is still 0 and all three statements run
            // again on the next open; columns already added simply fail and are ignored.
            executeRawStatement("alter table weights add updatedTS long not null default 0");
            executeRawStatement("alter table weights add deletedTS long not null default 0");
            executeRawStatement("alter table weights add noteTS long not null default 0");

            // All schema updates and data updates completed. Update the version.
            // If this statement fails it won't be the end of the world.
            executeRawStatement("PRAGMA user_version=1;");
        }

        migrated = true;
    }

    /**
     * Builds the full list of unsynced rows only to take its size.
     */
    public int numberUnSyncedRecords() {
        return getWeightsToSync().size();
    }

    private void resetAllFarmsSyncTS(Context context) {
    }

    // Async task to post to the server.
    private class PostTask extends AsyncTask<String, String, String> {
        /**
         * Builds a form-encoded body with credentials, a random nonce, the stored max id, the last
         * sync timestamp and one weights[] entry per unsynced row. It signs the body in the URL
         * query, posts it, and hands the reply to handleResponse on this same worker thread.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "AsyncTASK START");

            String response = null;
            URL url;
            HttpURLConnection urlConnection = null;

            try {
                // nextInt(100000000) yields 0 to 99,999,999, so the nonce ranges from 10,000,000
                // to 109,999,999.
                int nonce = (new SecureRandom()).nextInt(100000000) + 10000000;
                StringBuilder data = new StringBuilder(
                        "nonce=" + nonce + "&name=" + userDetails.getName() + "&password=" +
                                userDetails.getPasswordHash() + "&farm=" + userDetails.getFarmCode() +
                                "&task=syncWeights"
                );

                data.append(String.format(Locale.ENGLISH, "&minWeightId=%d", maxWeightId(context)));
                data.append(String.format(Locale.ENGLISH, "&minTS=%d", lastSyncTs()));

                List<Weight> unsyncedWeights = getWeightsToSync();
                Iterator<Weight> iterator = unsyncedWeights.iterator();
                while (iterator.hasNext()) {
                    Weight weight = iterator.next();
                    data.append(String.format(Locale.ENGLISH, "&weights[]=%s", weight.payloadString(farmcode)));
                }

                Log.i(TAG,
                        String.format("Sending %d entries", unsyncedWeights.size()));

                // Sign the request data.
                url = new URL(Globals.SERVER_URL + "weight.php?signature="
                        + getSignature(data.toString()));

                // The signature in the URL was computed over the same data string that is written
                // as the body below.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // Fifteen-second limits apply to connecting and to each read; a timeout arrives as
                // an IOException and reaches the failure branch.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(data.toString());
                writer.flush();
                writer.close();

                Log.i(TAG, String.format("Response code = %d", urlConnection.getResponseCode()));

                // getInputStream throws an IOException for HTTP error statuses, so only successful
                // replies reach handleResponse.
                InputStreamReader responseReader = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(responseReader);
                StringBuilder stringBuilder = new StringBuilder();
                char[] inputCharArray = new char[2048];
                int charactersRead;

                // read returns -1 at the end of the stream, which ends the loop.
                while ((charactersRead = reader.read(inputCharArray, 0, 2048)) > 0) {
                    stringBuilder.append(inputCharArray, 0, charactersRead);
                }

                response = stringBuilder.toString();
                WeightDB.getInstance().handleResponse(response);
                responseReader.close();
                reader.close();
            } catch (IOException ioe) {
                Log.e(TAG, "ERROR: " + ioe.getMessage());

                // Let the delegate know about the failure so that it can refresh etc.
                if (delegate != null) {
                    delegate.weightsUpdateFailed();
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            Log.i(TAG, "AsyncTASK END");
            return response;
        }
    }
}
