package com.melromex.equitrace;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drug catalogue: every drug the app knows, its doses, routes and frequencies, its withdrawal
 * rules per competition rule set (and per US state for the racing rules), and the product
 * barcodes that map to it.
 *
 * The catalogue ships with the app as assets/drugs.json and is loaded into drugs.sql on first
 * open (or when the bundled file carries a newer version). checkForDatabaseUpdate asks the server
 * for a newer catalogue in the same JSON shape and replaces the tables when one arrives.
 *
 * Drug objects are built once and shared: callers that change a Drug must clone it first.
 */
public class DrugsDB extends SyncDB {

    private static final String TAG = "DrugsDB";
    private static final String DB_NAME = "drugs.sql";
    private static final String ASSET_NAME = "drugs.json";

    /**
     * Preference keys: the catalogue version held in drugs.sql and the time (seconds) of the last
     * update check against the server.
     */
    public static final String DRUGS_DB_VERSION = "DrugsDBVersion";
    public static final String DRUGS_DB_CHECK_TS = "DrugsDBCheckTS";

    /**
     * The server is asked at most once in this many seconds (one day).
     */
    private static final long UPDATE_CHECK_INTERVAL = 24 * 60 * 60;

    /**
     * Racing rules whose withdrawal rows can differ per state. Drug.getDrugAttributes looks these
     * up as "<state code>_<rule>".
     */
    private static final String[] STATE_RULES = {"qh", "std", "tb"};

    /**
     * Rule.name() of every rule, lower case, as Drug.getDrugAttributes looks them up.
     */
    private static final String[] RULE_KEYS = {"none", "not_involved", "custom", "qh", "std", "aqha", "tb",
            "usef", "fei", "ehslc", "ra", "nemac", "hisa"};

    /**
     * The 56 fixed columns, in the order Drug.setDrugFromCursor reads them. Type i is integer, r
     * real and t text.
     */
    private static final String[][] DRUG_COLUMNS = {
            {"id", "i"}, {"drugName", "t"}, {"type", "i"}, {"tradeNames", "t"}, {"dose", "r"},
            {"doseUnits", "t"}, {"dose1", "t"}, {"dose2", "t"}, {"dose3", "t"},
            {"route1", "t"}, {"route2", "t"}, {"route3", "t"},
            {"frequency1", "t"}, {"frequency2", "t"}, {"frequency3", "t"},
            {"competitionString", "t"}, {"USEF_Exceptions", "i"}, {"EHSLC_osphos", "i"},
            {"USEF_GR411", "i"}, {"jointFactor", "r"}, {"AQHA_NSAID3", "i"}, {"USEF_NSAID3", "i"},
            {"increased_dose_factor", "r"}, {"multiple_dose_factor", "r"},
            {"USEF", "i"}, {"FEI", "i"}, {"EHSLC", "i"}, {"HISA", "i"}, {"RA", "i"}, {"USTA", "i"},
            {"AQHA", "i"}, {"NEMAC", "i"},
            {"EHSLC_Calculation", "i"}, {"EHSLC_Extra_Text", "t"}, {"EHSLC_Detection_Info", "t"},
            {"EHSLC_Detection_text", "i"}, {"EHSLC_Detection_time", "i"}, {"EHSLC_withdrawal", "i"},
            {"FEI_Detection_Info", "t"}, {"FEI_Extra_Text", "t"}, {"FEI_Special", "t"},
            {"FEI_Detection_text", "i"}, {"FEI_Detection_time", "i"}, {"FEI_withdrawal", "i"},
            {"HISA_Detection_Info", "t"}, {"HISA_Extra_Text", "t"}, {"HISA_Calculation", "i"},
            {"HISA_Detection_text", "i"}, {"HISA_Detection_time", "i"}, {"HISA_withdrawal", "i"},
            {"HISA_Fetlock", "i"}, {"HISA_Stacking", "i"},
            {"HISA_Stacking_1_Detection", "i"}, {"HISA_Stacking_1_Withdrawal", "i"},
            {"HISA_Stacking_2_Detection", "i"}, {"HISA_Stacking_2_Withdrawal", "i"}
    };

    /**
     * The eight values of one rule group, in the order Drug.setDrugFromCursor reads them after
     * the fixed columns.
     */
    private static final String[] RULE_COLUMNS = {"withdrawal", "dose", "htmlText", "bestGuess",
            "banned", "special", "nsaid1", "nsaid2"};

    private static DrugsDB instance = null;

    private final Context context;
    private final DataBaseHelper dbHelper;
    private final SharedPreferences sharedPreferences;
    private SQLiteDatabase database;

    /**
     * Drugs by id in name order. Rebuilt whenever the tables are (re)loaded.
     */
    private volatile LinkedHashMap<Integer, Drug> drugsByPk = new LinkedHashMap<>();

    private boolean updateCheckRunning = false;

    public DrugsDB(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        dbHelper = new DataBaseHelper(this.context, DB_NAME);

        createDatabaseFile();
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }

        loadBundledCatalogueIfNewer();
        loadDrugs();
    }

    /**
     * Returns the shared instance. A null context is allowed once the instance exists; before
     * that the application context is used.
     */
    public static synchronized DrugsDB getInstance(Context context) {
        if (instance == null) {
            Context c = context != null ? context : EquiTrace.getContext();
            if (c == null) {
                return null;
            }
            instance = new DrugsDB(c);
        }
        return instance;
    }

    /**
     * drugs.sql is built here rather than copied from the assets, so an empty file is created on
     * first use for DataBaseHelper to open.
     */
    private void createDatabaseFile() {
        File file = new File(context.getFilesDir(), DB_NAME);
        if (!file.exists()) {
            SQLiteDatabase created = SQLiteDatabase.openOrCreateDatabase(file, null);
            created.close();
        }
    }

    public void open() throws SQLException {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getDatabase();
            createTables();
        }
    }

    public void close() {
        dbHelper.close();
        database = null;
    }

    private void createTables() {
        StringBuilder sql = new StringBuilder("create table if not exists drugs (");
        for (int i = 0; i < DRUG_COLUMNS.length; i++) {
            if (i > 0) sql.append(", ");
            sql.append(DRUG_COLUMNS[i][0]).append(' ');
            switch (DRUG_COLUMNS[i][1]) {
                case "i":
                    sql.append(i == 0 ? "integer primary key" : "integer not null default 0");
                    break;
                case "r":
                    sql.append("real not null default 0");
                    break;
                default:
                    sql.append("text not null default ''");
                    break;
            }
        }
        sql.append(")");
        database.execSQL(sql.toString());
        database.execSQL("create table if not exists drug_rules (drugId integer not null, ruleKey text not null, "
                + "withdrawal integer not null default 0, dose real not null default 0, htmlText text not null default '', "
                + "bestGuess integer not null default 0, banned integer not null default 0, special integer not null default 0, "
                + "nsaid1 integer not null default 0, nsaid2 integer not null default 0, primary key (drugId, ruleKey))");
        database.execSQL("create table if not exists barcodes (barcode text not null, productName text not null, "
                + "drugId integer not null, primary key (barcode, drugId))");
    }

    /**
     * Loads assets/drugs.json when the tables are empty or the bundled file is newer than what
     * the tables hold. A server catalogue with a higher version than the bundled one is kept.
     */
    private void loadBundledCatalogueIfNewer() {
        long storedVersion = sharedPreferences.getLong(DRUGS_DB_VERSION, 0);
        int drugCount = 0;
        Cursor cursor = database.rawQuery("select count(*) from drugs", null);
        if (cursor.moveToFirst()) {
            drugCount = cursor.getInt(0);
        }
        cursor.close();

        JSONObject bundled = readBundledCatalogue();
        if (bundled == null) {
            return;
        }
        long bundledVersion = bundled.optLong("version", 1);
        if (drugCount == 0 || bundledVersion > storedVersion) {
            try {
                replaceCatalogue(bundled);
            } catch (JSONException e) {
                Log.e(TAG, "ERROR: bundled drug catalogue unreadable: " + e.getMessage());
            }
        }
    }

    private JSONObject readBundledCatalogue() {
        try {
            InputStream input = context.getAssets().open(ASSET_NAME);
            String text = readFully(input);
            input.close();
            return new JSONObject(text);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "ERROR: unable to read " + ASSET_NAME + ": " + e.getMessage());
            return null;
        }
    }

    private static String readFully(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[2048];
        int read;
        while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
            sb.append(buffer, 0, read);
        }
        return sb.toString();
    }

    /**
     * Replaces the three tables with the catalogue in json, in one transaction, and stores its
     * version. The shape is the one of assets/drugs.json: "version", "drugs" (one object per drug
     * whose keys are the drugs column names, plus "rules": {ruleKey: [withdrawal, dose,
     * bestGuess, banned, special, nsaid1, nsaid2, htmlText]}) and "barcodes" ([barcode, product
     * name, drug id]).
     */
    synchronized void replaceCatalogue(JSONObject json) throws JSONException {
        JSONArray drugs = json.getJSONArray("drugs");
        JSONArray barcodes = json.optJSONArray("barcodes");
        long version = json.optLong("version", 1);

        open();
        database.beginTransaction();
        try {
            database.delete("drugs", null, null);
            database.delete("drug_rules", null, null);
            database.delete("barcodes", null, null);

            for (int i = 0; i < drugs.length(); i++) {
                JSONObject drug = drugs.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String[] column : DRUG_COLUMNS) {
                    String name = column[0];
                    switch (column[1]) {
                        case "i":
                            if (name.equals("EHSLC_osphos") || name.equals("USEF_GR411")) {
                                // Flags may be written as true/false or 1/0.
                                Object flag = drug.opt(name);
                                values.put(name, (flag instanceof Boolean) ? (((Boolean) flag) ? 1 : 0) : drug.optInt(name, 0));
                            } else {
                                values.put(name, drug.optInt(name, 0));
                            }
                            break;
                        case "r":
                            values.put(name, drug.optDouble(name, 0));
                            break;
                        default:
                            values.put(name, drug.optString(name, ""));
                            break;
                    }
                }
                database.insertOrThrow("drugs", null, values);

                JSONObject rules = drug.optJSONObject("rules");
                if (rules != null) {
                    Iterator<String> keys = rules.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray r = rules.getJSONArray(key);
                        ContentValues ruleValues = new ContentValues();
                        ruleValues.put("drugId", drug.getInt("id"));
                        ruleValues.put("ruleKey", key.toLowerCase(Locale.ENGLISH));
                        ruleValues.put("withdrawal", r.optInt(0, 0));
                        ruleValues.put("dose", r.optDouble(1, 0));
                        ruleValues.put("bestGuess", r.optInt(2, 0));
                        ruleValues.put("banned", r.optInt(3, 0));
                        ruleValues.put("special", r.optInt(4, 0));
                        ruleValues.put("nsaid1", r.optInt(5, 0));
                        ruleValues.put("nsaid2", r.optInt(6, 0));
                        ruleValues.put("htmlText", r.optString(7, ""));
                        database.insertWithOnConflict("drug_rules", null, ruleValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }

            if (barcodes != null) {
                for (int i = 0; i < barcodes.length(); i++) {
                    JSONArray b = barcodes.getJSONArray(i);
                    ContentValues barcodeValues = new ContentValues();
                    barcodeValues.put("barcode", b.getString(0));
                    barcodeValues.put("productName", b.getString(1));
                    barcodeValues.put("drugId", b.getInt(2));
                    database.insertWithOnConflict("barcodes", null, barcodeValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(DRUGS_DB_VERSION, version);
        editor.apply();
        Log.i(TAG, String.format(Locale.ENGLISH, "Drug catalogue version %d loaded with %d drugs", version, drugs.length()));
    }

    /**
     * Builds every Drug from the tables. Each drug row is joined with its rule rows into one
     * cursor row in the layout Drug.setDrugFromCursor reads: the 56 fixed columns, then groups of
     * eight per rule key whose first column is named "<key>_rules". Every drug gets every key, so
     * rule lookups never come back empty: a drug without a row for a key gets zeros, and a state
     * without its own racing row gets the rule's general row.
     */
    private synchronized void loadDrugs() {
        open();

        // rule rows: drugId -> key -> values
        Map<Integer, Map<String, Object[]>> rulesByDrug = new HashMap<>();
        Set<String> keys = new LinkedHashSet<>();
        // Every rule gets a group even without rows; Rule itself is not touched here because its
        // constants read their descriptions from the app's resources.
        keys.addAll(Arrays.asList(RULE_KEYS));
        Cursor ruleCursor = database.rawQuery("select drugId, ruleKey, withdrawal, dose, htmlText, bestGuess, banned, special, nsaid1, nsaid2 from drug_rules", null);
        while (ruleCursor.moveToNext()) {
            int drugId = ruleCursor.getInt(0);
            String key = ruleCursor.getString(1).toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "");
            Object[] values = new Object[]{ruleCursor.getInt(2), ruleCursor.getDouble(3), ruleCursor.getString(4),
                    ruleCursor.getInt(5), ruleCursor.getInt(6), ruleCursor.getInt(7), ruleCursor.getInt(8), ruleCursor.getInt(9)};
            Map<String, Object[]> forDrug = rulesByDrug.get(drugId);
            if (forDrug == null) {
                forDrug = new HashMap<>();
                rulesByDrug.put(drugId, forDrug);
            }
            forDrug.put(key, values);
            keys.add(key);
        }
        ruleCursor.close();

        for (UsState state : UsState.values()) {
            if (state.getCode() == null || state.getCode().isEmpty()) continue;
            for (String rule : STATE_RULES) {
                keys.add(String.format("%s_%s", state.getCode().toLowerCase(Locale.ENGLISH), rule));
            }
        }

        List<String> keyList = new ArrayList<>(keys);
        String[] columnNames = new String[DRUG_COLUMNS.length + keyList.size() * RULE_COLUMNS.length];
        for (int i = 0; i < DRUG_COLUMNS.length; i++) {
            columnNames[i] = DRUG_COLUMNS[i][0];
        }
        int index = DRUG_COLUMNS.length;
        for (String key : keyList) {
            for (int c = 0; c < RULE_COLUMNS.length; c++) {
                columnNames[index++] = (c == 0) ? key + "_rules" : key + "_" + RULE_COLUMNS[c];
            }
        }

        StringBuilder select = new StringBuilder("select ");
        for (int i = 0; i < DRUG_COLUMNS.length; i++) {
            if (i > 0) select.append(", ");
            select.append(DRUG_COLUMNS[i][0]);
        }
        select.append(" from drugs order by drugName collate nocase");

        LinkedHashMap<Integer, Drug> loaded = new LinkedHashMap<>();
        Cursor drugCursor = database.rawQuery(select.toString(), null);
        while (drugCursor.moveToNext()) {
            int drugId = drugCursor.getInt(0);
            Object[] row = new Object[columnNames.length];
            for (int i = 0; i < DRUG_COLUMNS.length; i++) {
                switch (DRUG_COLUMNS[i][1]) {
                    case "i":
                        row[i] = drugCursor.getLong(i);
                        break;
                    case "r":
                        row[i] = drugCursor.getDouble(i);
                        break;
                    default:
                        String s = drugCursor.getString(i);
                        row[i] = s == null ? "" : s;
                        break;
                }
            }
            Map<String, Object[]> forDrug = rulesByDrug.get(drugId);
            int col = DRUG_COLUMNS.length;
            for (String key : keyList) {
                Object[] values = forDrug == null ? null : forDrug.get(key);
                if (values == null && forDrug != null) {
                    // "<state>_<rule>" without its own row falls back to the rule's general row.
                    int sep = key.indexOf('_');
                    if (sep > 0) {
                        values = forDrug.get(key.substring(sep + 1));
                    }
                }
                if (values == null) {
                    values = new Object[]{0, 0.0, "", 0, 0, 0, 0, 0};
                }
                for (Object v : values) {
                    row[col++] = v;
                }
            }

            MatrixCursor matrixCursor = new MatrixCursor(columnNames, 1);
            matrixCursor.addRow(row);
            matrixCursor.moveToFirst();
            Drug drug = new Drug();
            drug.setDrugFromCursor(matrixCursor);
            matrixCursor.close();
            loaded.put(drug.getId(), drug);
        }
        drugCursor.close();

        drugsByPk = loaded;
    }

    /**
     * Returns the shared Drug for this id, or null for an unknown id. Id 1 is the template every
     * custom drug is cloned from.
     */
    public Drug getDrugById(int id) {
        return drugsByPk.get(id);
    }

    public Drug getDrugById(Integer id) {
        return id == null ? null : drugsByPk.get(id.intValue());
    }

    /**
     * A new map on each call, so callers may add to it. Includes the custom-drug template (id 1).
     */
    public Map<Integer, Drug> getAllDrugsByPk() {
        return new HashMap<>(drugsByPk);
    }

    /**
     * Every catalogue drug except the custom template, in name order.
     */
    public List<Drug> getAllDrugs() {
        List<Drug> drugs = new ArrayList<>();
        for (Drug drug : drugsByPk.values()) {
            if (drug.getId() != 1) {
                drugs.add(drug);
            }
        }
        Collections.sort(drugs, new Comparator<Drug>() {
            @Override
            public int compare(Drug d1, Drug d2) {
                return d1.getDrugName().compareToIgnoreCase(d2.getDrugName());
            }
        });
        return drugs;
    }

    /**
     * Drugs by the names a user may search for: the generic name and each trade name (trade
     * names are comma separated). A generic name wins over a trade name that happens to match it.
     * A new map on each call, so callers may add their custom drugs to it.
     */
    public Map<String, Drug> getAllDrugsByName() {
        return drugsByName(false);
    }

    /**
     * As getAllDrugsByName, limited to vaccines.
     */
    public Map<String, Drug> getAllVaccinesByName() {
        return drugsByName(true);
    }

    private Map<String, Drug> drugsByName(boolean vaccinesOnly) {
        Map<String, Drug> byName = new HashMap<>();
        for (Drug drug : drugsByPk.values()) {
            if (drug.getId() == 1 || (vaccinesOnly && !drug.isVaccine())) continue;
            String tradeNames = drug.getTradeNames();
            if (tradeNames != null && !tradeNames.isEmpty()) {
                for (String tradeName : tradeNames.split(",")) {
                    String name = tradeName.trim();
                    if (!name.isEmpty() && !byName.containsKey(name)) {
                        byName.put(name, drug);
                    }
                }
            }
        }
        for (Drug drug : drugsByPk.values()) {
            if (drug.getId() == 1 || (vaccinesOnly && !drug.isVaccine())) continue;
            byName.put(drug.getDrugName(), drug);
        }
        return byName;
    }

    /**
     * The names of the given drug ids joined with ", ", skipping unknown ids.
     */
    public String vaccineStringList(Integer[] drugIds) {
        List<String> names = new ArrayList<>();
        if (drugIds != null) {
            for (Integer id : drugIds) {
                Drug drug = getDrugById(id);
                if (drug != null) {
                    names.add(drug.getDrugName());
                }
            }
        }
        return android.text.TextUtils.join(", ", names);
    }

    /**
     * Every (product name, drug) pair registered for a scanned product code. Codes are compared
     * without leading zeros, because DrugScanner reads the GTIN-14 of a 2D code as a number and a
     * 1D UPC/EAN keeps its own zeros. One product can map to several drugs, one per route.
     */
    public List<Pair<String, Drug>> getDrugInformationFromBarcode(String code) {
        List<Pair<String, Drug>> result = new ArrayList<>();
        if (code == null) {
            return result;
        }
        String digits = code.trim().replaceFirst("^0+", "");
        if (digits.isEmpty()) {
            return result;
        }
        open();
        Cursor cursor = database.rawQuery("select productName, drugId from barcodes where ltrim(barcode, '0') = ? order by rowid",
                new String[]{digits});
        while (cursor.moveToNext()) {
            Drug drug = getDrugById(cursor.getInt(1));
            if (drug != null) {
                result.add(new Pair<>(cursor.getString(0), drug));
            }
        }
        cursor.close();
        return result;
    }

    public long catalogueVersion() {
        return sharedPreferences.getLong(DRUGS_DB_VERSION, 0);
    }

    /**
     * Asks the server, at most once a day and only for a user who is logged in, whether a newer
     * catalogue exists. The answer carries the catalogue itself when it is newer; the tables and
     * the shared Drug objects are then replaced. Runs in the background and changes nothing on
     * failure.
     */
    public void checkForDatabaseUpdate(Activity activity) {
        UserDetails userDetails = UserDetails.getInstance();
        if (userDetails == null || !userDetails.isValid() || userDetails.isDemoUser()) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        synchronized (this) {
            if (updateCheckRunning || now - sharedPreferences.getLong(DRUGS_DB_CHECK_TS, 0) < UPDATE_CHECK_INTERVAL) {
                return;
            }
            updateCheckRunning = true;
        }

        int nonce = new SecureRandom().nextInt(100000000) + 10000000;
        String postData = "nonce=" + nonce
                + "&name=" + userDetails.getName()
                + "&farm=" + userDetails.getFarmCode()
                + "&password=" + userDetails.getPasswordHash()
                + "&deviceId=" + getDeviceId(sharedPreferences)
                + "&version=" + catalogueVersion()
                + "&task=drugsDBVersion";
        new UpdateTask().execute(postData);
    }

    /**
     * Applies the server's answer to checkForDatabaseUpdate.
     */
    void handleUpdateResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            long serverVersion = json.optLong("version", 0);
            if (serverVersion > catalogueVersion() && json.has("drugs")) {
                replaceCatalogue(json);
                loadDrugs();
                Log.i(TAG, "Drug catalogue updated to version " + serverVersion);
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(DRUGS_DB_CHECK_TS, System.currentTimeMillis() / 1000);
            editor.apply();
        } catch (JSONException e) {
            Log.e(TAG, "ERROR: drug catalogue update unreadable: " + e.getMessage());
        }
    }

    private static class UpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            String response = null;
            try {
                URL url = new URL(Globals.SERVER_URL + "drug.php?signature=" + getSignature(params[0]));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(30 * 1000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(params[0]);
                out.flush();
                out.close();

                InputStream input = urlConnection.getInputStream();
                response = readFully(input);
                input.close();
                DrugsDB db = instance;
                if (db != null && response.length() > 0) {
                    db.handleUpdateResponse(response);
                }
            } catch (IOException e) {
                Log.e(TAG, "ERROR: drug catalogue check failed: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                DrugsDB db = instance;
                if (db != null) {
                    synchronized (db) {
                        db.updateCheckRunning = false;
                    }
                }
            }
            return response;
        }
    }
}
