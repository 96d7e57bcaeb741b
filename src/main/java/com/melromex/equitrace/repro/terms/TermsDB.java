/*
 * Loads configurable screen labels and abbreviations from a local SQLite table into in-memory maps
 * for one farm, answers lookups with fallbacks, and keeps the table in step with a server. One
 * shared instance is created by getInstance(Context, SharedPreferences), which opens the database.
 * initialiseForFarm must then run to fill the maps, optionally start a sync, and insert default
 * title rows. Edits go through updateTerm or updateAbbreviation, which change the maps, write a
 * row via doUpdate, and rebuild screenTermsList. syncRecords posts unsynced rows on a background
 * task, and handleResponse applies the reply in one transaction before saving the new sync time.
 */
package com.melromex.equitrace.repro.terms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.melromex.equitrace.DataBaseHelper;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsDB {
    final private static String TAG = "TermsDB";
    /**
     * Returned by getAbbreviation when the screen has no abbreviation map at all.
     */
    final public static String TERM_UNKNOWN = "UNKNOWN !!";
    /**
     * Preference key for the last sync time; lastSyncTS and updateLastSyncTS use a literal with
     * the same text.
     */
    final public  static  String TERMS_SYNC_TS = "TermsDBSyncTS";

    /**
     * Time in seconds when syncRecords last got past its guards; used to drop calls less than 2
     * seconds apart.
     */
    private long lastSyncStarted = 0;
    private String farmCode;
    private int termCount;
    private boolean synced;
    private UserDetails userDetails;

    private SQLiteDatabase database;  //The Sqlite DB for storing the terms
    private DataBaseHelper dbHelper;
    private boolean migrated;

    private SharedPreferences sharedPreferences;

    /**
     * Screen to key to display text. Insertion order keeps screens and keys in the order the query
     * returned them.
     */
    private  LinkedHashMap<String, LinkedHashMap<String, String>> screenTerms = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    /**
     * Same shape as screenTerms but holds abbreviations; every screen in one map also gets an
     * entry in the other.
     */
    private  LinkedHashMap<String, LinkedHashMap<String, String>> screenAbbreviations = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    /**
     * Screens in first-seen order; allScreens hands out this list itself, not a copy.
     */
    private  ArrayList<String> screenSections = new ArrayList<String>();
    /**
     * Term objects rebuilt from the two maps by updateScreenTermsList; getRecordsList reads from
     * here.
     */
    private  LinkedHashMap<String, LinkedHashMap<String, Term>>  screenTermsList= new LinkedHashMap<>();
    private static TermsDB instance;
    /**
     * Built-in abbreviations used when no stored one exists. It is filled only by the first
     * getInstance(Context, SharedPreferences) call, so abbreviation lookups need that call to have
     * happened.
     */
    private static HashMap<String, String> abbreviationHashMap;

    /**
     * Returns null until the two-argument overload has run; PostTask reaches the instance this
     * way.
     */
    public static synchronized TermsDB getInstance() {
        return instance;
    }

    public static synchronized TermsDB getInstance(Context context, SharedPreferences sharedPreferences) {
        if ( instance == null ) {
            instance = new TermsDB(context, sharedPreferences);
            // Double-brace initialisation: an anonymous HashMap subclass whose initializer block
            // adds the two entries.
            abbreviationHashMap = new HashMap<String, String>() {
                {
                    put("Left Ovary", "L");
                    put("Right Ovary", "R");
                }
            };
        }
        return instance;
    }

    /**
     * Creates the database through DataBaseHelper; an IOException becomes an Error, which ends
     * start-up instead of continuing without storage.
     */
    public TermsDB(Context context, SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.synced = true;
        this.dbHelper = new DataBaseHelper(context, "terms.sql");
        try {
            this.dbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        this.dbHelper.openDataBase();
        open();
        migrateDBschema();
    }

    public void open() throws SQLException {
        this.database = this.dbHelper.getDatabase();
    }

    //<DBSCHEMA>
    private void migrateDBschema() {
        // Guard so only the first call queries the schema version.
        if (this.migrated) {
            return;
        }

        querySchemaVersion();
        this.migrated = true;
    }

    private int querySchemaVersion() {
        Cursor cursor = this.database.rawQuery("pragma user_version;", null);
        int result = -1;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * rawQuery does not run the statement until the cursor is read, so moveToNext is what executes
     * it.
     */
    private void executeRawStatement(String statement) {
        try {
            Cursor cursor = this.database.rawQuery(statement, null);
            cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            // Ignore in case the previous update was interrupted and partially applied.
            Log.e(TAG, "Ignoring errors in case the previous update was interrupted.", e);
        }
    }
    //</DBSCHEMA>

    public void close() {
        this.dbHelper.close();
    }

    /**
     * Order matters: the maps are loaded before any sync, and checkForNewTerms reads those maps to
     * decide what to insert. The synced flag and termCount are reset here for the new farm.
     */
    public void initialiseForFarm(String farmCode, UserDetails userDetails, boolean sync)  {
        this.farmCode = farmCode;
        this.synced = false;
        this.userDetails = userDetails;
        this.termCount = 0;

        initializeTermsDB(farmCode);
        if (sync) {
            syncRecords();
        }

        // Create any default terms that are missing.
        checkForNewTerms();
    }

    /**
     * Loads rows for this farm plus shared rows whose farm is NULL. SQLite sorts NULLs first in
     * ascending order, so shared rows come first and a farm row with the same screen and key
     * overwrites them. For example, a shared Tease/Tease row with text "Tease" followed by a farm
     * row with text "Teasing" leaves "Teasing" in the map. The maps are not cleared first, so
     * entries loaded for an earlier farm stay unless overwritten.
     */
    void initializeTermsDB(String farmCode) {
        synchronized (this) {
            this.open();
            String rawQuery = "select screen, key, term, abbreviation from terms where farm=? or farm IS NULL order by farm";
            String[] termparams1 = {farmCode};
            Cursor cursor = database.rawQuery(rawQuery, termparams1);
            cursor.moveToFirst();
            this.termCount = 0;
            while (cursor.isAfterLast() == false) {
                String screen = cursor.getString(0);
                String key = cursor.getString(1);
                String term = cursor.getString(2);
                String abbrev = cursor.getString(3);

                LinkedHashMap<String, String> termsMap = this.screenTerms.get(screen);
                LinkedHashMap<String, String> abbrevsMap = this.screenAbbreviations.get(screen);
                // A screen is appended to screenSections only when first seen, so the list holds
                // no duplicates.
                if ( termsMap == null ) {
                    termsMap = new LinkedHashMap<String, String>();
                    this.screenTerms.put(screen, termsMap);
                    this.screenSections.add(screen);
                }
                if ( abbrevsMap == null ) {
                    abbrevsMap = new LinkedHashMap<String, String>();
                    this.screenAbbreviations.put(screen, abbrevsMap);
                }

                termsMap.put(key, term);
                abbrevsMap.put(key, abbrev);

                cursor.moveToNext();
            }
            cursor.close();
            updateScreenTermsList();
        }
    }

    /**
     * Rebuilds a Term for every screen and key from the current maps, with time 0 and synced true,
     * and recounts termCount. Existing entries are replaced by key; entries are never removed.
     */
    private void updateScreenTermsList() {
        this.termCount = 0;
        for( int i=0; i<this.screenSections.size(); i++) {
            String screen = this.screenSections.get(i);
            ArrayList<String> keys = keysForScreen(screen);
            for(int j=0; j<keys.size(); j++) {
                LinkedHashMap<String, Term> terms = this.screenTermsList.get(screen);
                if ( terms == null ) {
                    terms = new LinkedHashMap<>();
                    this.screenTermsList.put(screen, terms);
                }
                String key = keys.get(j);
                Term term = new Term(screen, key, getTerm(screen, key), getAbbreviation(screen, key), 0, true);
                terms.put(keys.get(j), term);
                this.termCount++;
            }
        }
    }

    /**
     * Falls back to the key itself when the screen is unknown or the stored text is missing or
     * empty, so callers always get displayable text.
     */
    public String getTerm(String screen, String key) {
        HashMap<String,String> screenMap = this.screenTerms.get(screen);
        if (screenMap == null)
            return key;

        String result = screenMap.get(key);
        if (result == null || result.length() == 0)
            return key;

        return result;
    }
    // Returns an abbreviation if asked for and found
    public String getTerm(String screen, String key, boolean abbreviate) {
        // Lookup order: a non-empty stored abbreviation wins; otherwise a built-in one, so "Left
        // Ovary" gives "L" when nothing is stored; otherwise the full term from getTerm. If the
        // screen has no abbreviation map, the key is returned rather than the term. A stored empty
        // string is still returned when a built-in entry exists: result "" with built-in "L"
        // returns "".
        if ( abbreviate ) {
            HashMap<String, String> screenMap = this.screenAbbreviations.get(screen);
            if (screenMap == null)
                return key;
            String result = screenMap.get(key);
            String hashKey = abbreviationHashMap.get(key);
            if ((result != null && !result.isEmpty()) || ( hashKey != null && !hashKey.isEmpty() )  ) {
                if ( result == null ) {
                    if ( hashKey == null)
                        result = getTerm(screen, key);
                    else
                        result = hashKey;
                }
                return result;
            }
        }

         return getTerm(screen, key);
    }

    /**
     * Same lookup and fallback as getTerm(screen, key).
     */
    public String getTermWithKeyDefault(String screen, String key) {
        HashMap<String,String> screenMap = this.screenTerms.get(screen);
        if (screenMap == null)
            return key;

        String result = screenMap.get(key);
        if (result == null || result.length() == 0)
            return key;

        return result;
    }

    /**
     * Unlike getTerm, an unknown screen gives TERM_UNKNOWN. A missing key falls back to the
     * built-in table and then to the key. A stored empty string is returned as is.
     */
    public String getAbbreviation(String screen, String key) {
        HashMap<String,String> screenMap = this.screenAbbreviations.get(screen);
        if (screenMap == null)
            return TERM_UNKNOWN;

        String result = screenMap.get(key);
        String hashKey = abbreviationHashMap.get(key);
        if (result == null) {
            if ( hashKey != null )
                result = hashKey;
            else
                result = key;
        }
        return result;
    }

    /**
     * Reflects the last recount by updateScreenTermsList or getRecordsList.
     */
    public int numberOfTerms() {
        return this.termCount;
    }

    /**
     * Callers share this live list, so changes they make alter the instance's screen order.
     */
    public ArrayList<String> allScreens() {
        return this.screenSections;
    }

    public ArrayList<String> allKeys() {
        return null;
    }

    /**
     * The screen must be loaded; an unknown screen makes get return null before keySet is called.
     * The keys come back in insertion order.
     */
    public ArrayList<String> keysForScreen(String screen) {
        return new ArrayList<String>(this.screenTerms.get(screen).keySet());
    }

    public ArrayList<String> termsForScreen(String screen) {
        return new ArrayList<String>(this.screenTerms.get(screen).values());
    }

    public ArrayList<String> abbrevsForScreen(String screen) {
        return new ArrayList<String>(this.screenAbbreviations.get(screen).values());
    }

    public int screenCount() {
        return this.screenTerms.size();
    }

    /**
     * Returns 0 for unknown screens instead of failing like keysForScreen.
     */
    public int numberTermsForScreen(String screen) {
        if (this.screenTerms.get(screen) == null) {
            return 0;
        }

        return this.screenTerms.get(screen).size();
    }

    /**
     * Used for server records: takes the current farm and the record's own time, and stores the
     * row as synced.
     */
    public boolean updateTerm(Term term) {
        return updateTerm(term.getKey(), term.getTerm(), this.farmCode, term.getUpdatedTS(), true);
    }

    /**
     * The timestamp is in whole seconds, matching the server times and lastSyncStarted.
     */
    public boolean updateTerm(String key, String newTerm, String farmCode, boolean synced) {
        long  ts = System.currentTimeMillis()/1000;
        return updateTerm(key, newTerm, farmCode, ts, synced);
    }

    /**
     * Writes the new text into every screen that already has this key, one row per screen. Keys
     * not loaded in the maps are ignored, not added. doUpdate always returns true, so the result
     * is true exactly when at least one screen matched.
     */
    public boolean updateTerm(String key, String newTerm, String farmCode, long updatedTS, boolean synced) {
        boolean result = false;
        String screen;

        // The screen names are copied into a list before the loop walks them.
        ArrayList<String> screens = new ArrayList<>(this.screenTerms.keySet());
        for(int i=0; i<screens.size(); i++) {
            screen = screens.get(i);
            LinkedHashMap<String, String> terms = this.screenTerms.get(screen);
            LinkedHashMap<String, String> abbrevs= this.screenAbbreviations.get(screen);
            String term = terms.get(key);
            String abbrev = abbrevs.get(key);
            if (term != null) {
                terms.put(key, newTerm);
                result = doUpdate(key, screen, newTerm, abbrev, farmCode, updatedTS, synced);
            }
        }
        updateScreenTermsList();

        return result;
    }

    /**
     * The record's own time is not passed on; the overload stamps the row with the current time.
     */
    public boolean updateAbbreviation(Term abbrev) {
        return updateAbbreviation(abbrev.getKey(), abbrev.getAbbrev(), this.farmCode, true);
    }

    /**
     * Matches screens on an existing abbreviation entry rather than on the term. Each matched row
     * is written again with the current time in seconds and the term text already held in the map.
     */
    public boolean updateAbbreviation(String key, String newAbbrev, String farmCode, boolean synced) {
        boolean result = false;
        String screen;
        ArrayList<String> screens = new ArrayList<>(this.screenTerms.keySet());
        for(int i=0; i<screens.size(); i++) {
            screen = screens.get(i);
            LinkedHashMap<String, String> terms = this.screenTerms.get(screen);
            LinkedHashMap<String, String> abbrevs= this.screenAbbreviations.get(screen);
            String term = terms.get(key);
            String abbrev = abbrevs.get(key);
            if (abbrev != null) {
                abbrevs.put(key, newAbbrev);
                long  ts = System.currentTimeMillis()/1000;
                result = doUpdate(key, screen, term, newAbbrev, farmCode, ts, synced);
            }
        }
        updateScreenTermsList();

        return result;
    }

    /**
     * INSERT OR REPLACE swaps out any existing row that conflicts on a unique constraint instead
     * of failing. A null farm binds NULL, which makes the row shared and picked up by
     * initializeTermsDB for every farm. Database errors throw, so the method returns true whenever
     * it returns at all.
     */
    private boolean doUpdate(String key, String screen, String term, String abbrev, String farmCode, long updatedTS, boolean synced) {
        String sql = "insert or replace into terms (screen, 'key', term, abbreviation, farm, updatedTS, synced) values (?,?,?,?,?,?,?)";
        SQLiteStatement rawStatement = this.database.compileStatement(sql);
        rawStatement.bindString(1, screen);
        rawStatement.bindString(2, key);
        rawStatement.bindString(3, term);
        rawStatement.bindString(4, abbrev);
        if ( farmCode == null )
            rawStatement.bindNull(5);
        else
            rawStatement.bindString(5, farmCode);
        rawStatement.bindLong(6, updatedTS);
        rawStatement.bindLong(7, synced?1:0);
        rawStatement.executeInsert();
        rawStatement.close();

        return true;
    }

    /**
     * Writes only to the table, not the maps, so inserted rows appear after the next
     * initializeTermsDB. The title rows for eleven screens are written for this farm. The second
     * check reads the maps, so on a first run where "Repro U/S" is not yet loaded it does nothing.
     */
    private void checkForNewTerms() {
        // Create the screen title terms if missing, and add 'Corpus Hemorrhagicum'
        // to the Repro U/S and Embryo Flush screens if it is not there yet.
        HashMap<String, String> titleTerms = this.screenTerms.get("Repro U/S");
        if ( titleTerms == null || titleTerms.get("Repro U/S") == null ) {
            doUpdate("Repro U/S", "Repro U/S", "Repro U/S", "", this.farmCode, 0, true);
            doUpdate("Diagnostics", "Diagnostics", "Diagnostics", "", this.farmCode, 0, true);
            doUpdate("Caslicks", "Caslicks", "Caslicks", "", this.farmCode, 0, true);
            doUpdate("Pregnancy", "Pregnancy", "Pregnancy", "", this.farmCode, 0, true);
            doUpdate("Heart Beat Scan", "Heart Beat Scan", "Heart Beat Scan", "", this.farmCode, 0, true);
            doUpdate("Tease", "Tease", "Tease", "", this.farmCode, 0, true);
            doUpdate("Semen Quality", "Semen Quality", "Semen Quality", "", this.farmCode, 0, true);
            doUpdate("Embryo Flush", "Embryo Flush", "Embryo Flush", "", this.farmCode, 0, true);
            doUpdate("Mare for Transfer", "Mare for Transfer", "Mare for Transfer", "", this.farmCode, 0, true);
            doUpdate("Abortion", "Abortion", "Abortion", "", this.farmCode, 0, true);
            doUpdate("Physical Development", "Physical Development", "Physical Development", "", this.farmCode, 0, true);
        }

        HashMap<String, String> terms = this.screenTerms.get("Repro U/S");
        if ( terms != null ) {
            if ( terms.get("Corpus Hemorrhagicum") == null ) {
                doUpdate("Corpus Hemorrhagicum", "Repro U/S", "Corpus Hemorrhagicum", "CH", null, 0, true);
                doUpdate("Corpus Hemorrhagicum", "Embryo Flush", "Corpus Hemorrhagicum", "CH", null, 0, true);
            }
        }
    }

    /**
     * Collects rows for the current farm still marked synced=0. Shared rows with a NULL farm never
     * match farm=? and so are never uploaded.
     */
    private ArrayList<Term> getRecordsToSync() {
        this.synced = false;
        ArrayList<Term> records = new ArrayList<Term>();
        this.open();
        String rawQuery = "select screen, key, term, abbreviation, updatedTS from terms where farm=? and synced=0";
        String[] termparams1 = {this.farmCode};
        Cursor cursor = database.rawQuery(rawQuery, termparams1);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            String screen = cursor.getString(0);
            String key = cursor.getString(1);
            String term = cursor.getString(2);
            String abbrev = cursor.getString(3);
            long updatedTS = cursor.getLong(4);
            Term recordToSync = new Term(screen, key, term, abbrev, updatedTS, false);
            records.add(recordToSync);

            cursor.moveToNext();
        }
        cursor.close();
        return records;
    }

    /**
     * Flattens screenTermsList in screen order and updates termCount to the size of the result.
     */
    public ArrayList<Term> getRecordsList() {
        ArrayList<Term> terms = new ArrayList<>();
        for(int i=0; i<this.screenSections.size(); i++) {
            LinkedHashMap<String, Term> subsection = this.screenTermsList.get(this.screenSections.get(i));
            ArrayList<Term> arrayList = new ArrayList<>(subsection.values());
            terms.addAll(arrayList);
        }
        this.termCount = terms.size();
        return terms;
    }


    /**
     * Defaults to 0, so the first sync asks the server for everything from time 0.
     */
    public long lastSyncTS() {
        return this.sharedPreferences.getLong("TermsDBSyncTS", 0);
    }

    /**
     * apply saves the preference in the background and returns at once.
     */
    public void updateLastSyncTS(long ts) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putLong("TermsDBSyncTS", ts);
        editor.apply();
        Log.i(TAG, "syncTS set: " + ts);
    }

    /**
     * Skips silently unless the current user is authorised with a basic or premium account, and
     * when called within 2 seconds of the last start. For example, a start at second 1000 blocks a
     * call at 1001, because 1 < 2, but not one at 1002. Each unsynced row is added as a
     * URL-encoded trm[] JSON value. Rows keep synced=0 locally until a server record for them is
     * written back through updateTerm(Term).
     */
    public synchronized void syncRecords() {
        long currentTS = System.currentTimeMillis() / 1000;
        UserDetails details = UserDetails.getInstance();
        if (details == null || !details.isAuthorized() || !(details.isBasic() || details.isPremium())) {
            return;
        }

        if ((currentTS - lastSyncStarted) < 2) {
            return;
        }

        lastSyncStarted = currentTS;

        // nextInt(100000000) gives 0 to 99,999,999, so adding 10,000,000 puts the nonce between
        // 10,000,000 and 109,999,999.
        int nonce = (new SecureRandom()).nextInt(100000000) + 10000000;
        long fromTS = lastSyncTS();
        StringBuilder paramBuilder = new StringBuilder("nonce=" + nonce + "&name=" + details.getName() + "&farm=" + details.getFarmCode() + "&password=" + details.getPasswordHash() + "&from=" + fromTS + "&task=syncTerms");
        for (Term term : getRecordsToSync()) {
            paramBuilder.append(String.format("&trm[]=%s", formEncode(term.toJSONString(this.farmCode))));
        }
        String[] params = new String[1];
        params[0] = paramBuilder.toString();
        new PostTask().execute(params);
    }

    /**
     * UTF-8 is always supported on Java, so the raw-string fallback only satisfies the checked
     * exception.
     */
    private static String formEncode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Runs on PostTask's background thread. It expects an object with a "trms" array and a "from"
     * time. Each record goes through both updateTerm and updateAbbreviation, so text and
     * abbreviation are stored. A failing record is logged and skipped rather than aborting the
     * batch. The sync time is saved only after the array is applied, so a reply without "from"
     * commits the records but leaves the next sync starting from the old time.
     */
    private void handleResponse(String response) {
        if (response == null)
            return;
        Log.i(TAG, String.format("Response length %d", response.length()));

        JSONArray jsonArray;
        long newTS = 0;
        try {
            JSONObject jObject = new JSONObject(response);
            jsonArray = jObject.getJSONArray("trms");


            // Locks on the instance, as initializeTermsDB does, so a reload cannot interleave with
            // these writes. The transaction commits all records together.
            synchronized (this) {
            database.beginTransaction();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object;
                try {
                    object = jsonArray.getJSONObject(i);
                    Term term = new Term(object.toString());
                    updateTerm(term);
                    updateAbbreviation(term);
                } catch (Exception ex) {
                    Log.e("Equitrace", "Exception parsing the term");
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            }

            newTS = jObject.getLong("from");
            updateLastSyncTS( newTS );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it holds no reference to the outer instance; it reaches it through getInstance().
     */
    private static class PostTask extends AsyncTask<String, String, String> {
        // This is run in a background thread
        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn = null;
            String result = null;
            try {
                Log.i(TAG, "AsyncTASK START");
                // The query carries a signature that SyncDB.getSignature derives from the exact
                // form body written below.
                URL url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "repro.php?signature=" + SyncDB.getSignature(params[0]));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                // With 5-second connect and read timeouts, a slow or unreachable server ends in an
                // IOException. That leaves result null and applies nothing.
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                osw.write(params[0]);
                osw.flush();
                osw.close();


                Log.i(TAG, String.format("Response code = %d", conn.getResponseCode()));
                InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(isr);
                final int bufferSize = 2048;
                char[] buffer = new char[bufferSize];
                StringBuilder data = new StringBuilder();
                // Reads in 2048-character chunks until read returns -1 at end of stream.
                while (true) {
                    int read = br.read(buffer, 0, bufferSize);
                    if (read <= 0) {
                        break;
                    }
                    data.append(buffer, 0, read);
                }

                result = data.toString();
                // An empty reply is not passed to handleResponse, so the stored sync time stays
                // unchanged.
                if ( result.length() > 0 )
                    TermsDB.getInstance().handleResponse(result);
                isr.close();
                br.close();
            } catch (IOException e) {

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Log.i(TAG, "AsyncTASK END");
            return result;
        }
    }
}
