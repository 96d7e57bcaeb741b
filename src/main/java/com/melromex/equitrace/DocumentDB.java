/*
 * Keeps one farm's horse documents in a SQLite table through DataBaseHelper, and mirrors that
 * farm's non-deleted rows in an in-memory map keyed by documentKey. A single shared instance is
 * created with a Context and preferences. initializeForFarm then loads the farm's rows and, for
 * non-demo users, pulls changes through syncDocuments, which merges server copies into the map and
 * inserts new ones. Sync progress is stored per farm as a timestamp in seconds in
 * SharedPreferences. Changed map entries are marked touched and written back by updateLocalDB, and
 * silentlyUploadLocalDocuments re-sends a range of locally filed documents on a background thread.
 */
package com.melromex.equitrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentDB {

    private final static String TAG = "DocumentDB";

    /**
     * Preference key prefix; per-farm timestamps are stored under it plus an underscore and the
     * farm code, for example "DocumentSyncTS_F1" for farm F1.
     */
    public static final String DOCUMENT_SYNC_TS = "DocumentSyncTS";

    /**
     * After initializeForFarm, this holds only rows with deleted=0 for that farm. Syncs and
     * uploads merge into it on background threads while screens read it, so it is a concurrent
     * map, and the methods that open and close the database are synchronized.
     */
    private ConcurrentHashMap<String, HorseDocument> documents = null;

    private String farmcode;
    private SharedPreferences sharedPreferences;
    private UserDetails userDetails;
    private DataBaseHelper dbHelper;
    /**
     * Set only by open(); every query and write below uses it, so open must have run before them.
     */
    private SQLiteDatabase database;
    /**
     * False from each initializeForFarm until a server list has been merged.
     */
    private boolean synced;
    /**
     * Stops silentlyUploadLocalDocuments from starting a second upload while one is still running.
     */
    private boolean uploadingSilently = false;


    private static DocumentDB instance;

    public static synchronized DocumentDB getInstance(Context context, SharedPreferences prefs) {
        if (instance == null) {
            instance = new DocumentDB(context, prefs);
        }

        return instance;
    }

    /**
     * Returns null until the two-argument getInstance has created the instance.
     */
    public static synchronized DocumentDB getInstance() {
        return instance;
    }

    /**
     * The database file is created if needed and opened at once. A create failure becomes an Error
     * and an open failure is rethrown, so construction either fails loudly or leaves an opened
     * helper.
     */
    public DocumentDB(Context context, SharedPreferences preferences) {

        sharedPreferences = preferences;
        dbHelper = new DataBaseHelper(context, "documents.sql");
        documents = new ConcurrentHashMap<>();

        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: " + ioe.getMessage());
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDataBase();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
    }

    public synchronized void initializeForFarm(String farm, UserDetails user,
                                  boolean attemptSync) {
        synced = false;
        farmcode = farm;
        userDetails = user;
        // A fresh map replaces the old one, so documents from a previous farm never show up in
        // this farm's lookups.
        documents = new ConcurrentHashMap<String, HorseDocument>();
        initializeDocumentDB(farmcode);
        // Demo users work only from the local table and never contact the server.
        if (!userDetails.isDemoUser()) {
            if (attemptSync) {
                syncDocuments();
            }
        }
    }

    public void open() throws SQLException {
        database = dbHelper.getDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Closes the database, empties the map, recreates the database file from scratch and reopens
     * it. It then sets every farm's sync timestamp to 1, so the next sync for any farm asks for
     * changes since 1 instead of the last stored point.
     */
    public synchronized void clearAndAddNewDatabase() {
        close();
        resetDocuments();

        try {
            dbHelper.createDataBase(true);
        } catch (IOException ioe) {
            Log.e(TAG, "ERROR: " + ioe.getMessage());
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
        resetAllFarmsSyncTS();
    }

    private void resetDocuments() {
        this.documents.clear();
    }

    private void resetAllFarmsSyncTS() {
        for (Farm farm : UserDetails.getInstance().farmSet()) {
            // 1 is stored rather than 0 because lastSyncTs treats 0 as missing and would fall back
            // to the global key.
            updateLastSyncTsForFarm(farm.getFarm(), 1);
        }
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Looks up the current farm's key first and returns it if it is above 0. Otherwise it reads
     * the unprefixed global key, and returns 0 when neither exists.
     */
    public long lastSyncTs() {
        long ts = sharedPreferences
                .getLong(String.format("%s_%s", DOCUMENT_SYNC_TS,
                        UserDetails.getInstance().getFarmCode()), 0);
        if (ts > 0) {
            return ts;
        }

        return sharedPreferences.getLong(DOCUMENT_SYNC_TS, 0);

    }

    public void updateLastSyncTs(long syncTS) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(
                String.format("%s_%s", DOCUMENT_SYNC_TS, UserDetails
                        .getInstance().getFarmCode()), syncTS);
        editor.apply();
    }

    public void updateLastSyncTsForFarm(String farm, long syncTS) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", DOCUMENT_SYNC_TS, farm), syncTS);
        editor.apply();
        Log.i(TAG, "syncTS set: " + syncTS + " for farm: " + farm);
    }

    /**
     * Matches the microchip ignoring case, skips deleted entries and returns the newest first; an
     * unknown microchip gives an empty list.
     */
    public ArrayList<HorseDocument> getDocumentsForHorse( String microChip){
        ArrayList<HorseDocument> horseDocument = new ArrayList<>();

        for (HorseDocument x : documents.values()){
            if ((x.getMicrochip().compareToIgnoreCase(microChip) == 0) && (!x.isDeleted())){
                horseDocument.add(x);
            }
        }
        Collections.sort(horseDocument, new DocumentComparator());
        return horseDocument;
    }

    public class DocumentComparator implements Comparator<HorseDocument> {
        @Override
        public int compare(HorseDocument o1, HorseDocument o2) {
            // Sorts descending by ts: for ts 100 and 200, compare(doc100, doc200) is 100, so the
            // 200 document comes first.
            return (int) (o2.getTs() - o1.getTs());
        }
    }

    /**
     * Loads only the non-deleted rows of the given farm into the map, keyed by documentKey, so a
     * later row with the same key overwrites an earlier one.
     */
    void initializeDocumentDB(String farm) {

        open();

        String selectString = "select microchip, farm, title, filename, type, ts, user, description, syncTS, synced, localFile, deleted from documents where farm=? and deleted=0";
        String[] args = {farm};

        Cursor cursor = database.rawQuery(selectString, args);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int column = 0;

            String microchip = cursor.getString(column++);
            String farmUser = cursor.getString(column++);
            String title = cursor.getString(column++);
            String filename = cursor.getString(column++);
            String type = cursor.getString(column++);
            // ts and syncTS are read as ints and widened to long.
            Long ts = (long) cursor.getInt(column++);
            String name = cursor.getString(column++);
            String description = cursor.getString(column++);
            Long syncTS = (long) cursor.getInt(column++);
            boolean synced = cursor.getInt(column++) != 0;
            String localFile = cursor.getString(column++);
            boolean deleted = cursor.getInt(column++) != 0;

            HorseDocument document = new HorseDocument(microchip, name, farmUser, ts, filename, type, description);

            document.setSyncTS(syncTS);
            document.setSynced(synced);
            document.setDeleted(deleted);
            document.setLocalFile(localFile);

            String key = document.documentKey();
            documents.put(key, document);
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Returns the current farm's non-deleted rows that have a local file, read fresh from the
     * table rather than the map. farmcode comes from the last initializeForFarm.
     */
    public List<HorseDocument> getLocalDocuments() {
        List<HorseDocument> deviceDocuments = new ArrayList<>();

        String selectString = "select microchip, farm, title, filename, type, ts, user, description, syncTS, synced, localFile, deleted from documents where farm=? and deleted=0 and localFile is not null";
        String[] args = {farmcode};

        Cursor cursor = database.rawQuery(selectString, args);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int column = 0;

            String microchip = cursor.getString(column++);
            String farmUser = cursor.getString(column++);
            String title = cursor.getString(column++);
            String filename = cursor.getString(column++);
            String type = cursor.getString(column++);
            Long ts = (long) cursor.getInt(column++);
            String name = cursor.getString(column++);
            String description = cursor.getString(column++);
            Long syncTS = (long) cursor.getInt(column++);
            boolean synced = cursor.getInt(column++) != 0;
            String localFile = cursor.getString(column++);
            boolean deleted = cursor.getInt(column++) != 0;

            HorseDocument document = new HorseDocument(microchip, name, farmUser, ts, filename, type, description);
            document.setSyncTS(syncTS);
            document.setSynced(synced);
            document.setDeleted(deleted);
            document.setLocalFile(localFile);

            deviceDocuments.add(document);
            cursor.moveToNext();
        }

        cursor.close();

        return deviceDocuments;
    }

    public List<HorseDocument> getLocalDocumentsBetweenDates(long from, long to) {
        List<HorseDocument> deviceDocuments = new ArrayList<>();

        // ts must lie strictly between from and to, and syncTS must be below to. Rows whose
        // filename is photo.jpg are left out, since LIKE without wildcards is an exact match that
        // SQLite compares ignoring ASCII case.
        String selectString = "select microchip, farm, title, filename, type, ts, user, description, syncTS, synced, localFile, deleted from documents where farm=? and deleted=0 and ts > ? and ts < ? and syncTS < ? and filename not like ? and localFile is not null";
        String[] args = {farmcode, String.valueOf(from), String.valueOf(to), String.valueOf(to), "photo.jpg"};

        Cursor cursor = database.rawQuery(selectString, args);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int column = 0;

            String microchip = cursor.getString(column++);
            String farmUser = cursor.getString(column++);
            String title = cursor.getString(column++);
            String filename = cursor.getString(column++);
            String type = cursor.getString(column++);
            Long ts = (long) cursor.getInt(column++);
            String name = cursor.getString(column++);
            String description = cursor.getString(column++);
            Long syncTS = (long) cursor.getInt(column++);
            boolean synced = cursor.getInt(column++) != 0;
            String localFile = cursor.getString(column++);
            boolean deleted = cursor.getInt(column++) != 0;

            HorseDocument document = new HorseDocument(microchip, name, farmUser, ts, filename, type, description);
            document.setSyncTS(syncTS);
            document.setSynced(synced);
            document.setDeleted(deleted);
            document.setLocalFile(localFile);

            deviceDocuments.add(document);
            cursor.moveToNext();
        }

        cursor.close();

        return deviceDocuments;
    }

    public void syncDocuments() {
        Long lastSyncTs = lastSyncTs();

        HorseDocument.ListCallback callback = new HorseDocument.ListCallback() {
            @Override
            public void onList(ArrayList<HorseDocument> list) {
                // The stored point is set 3601 seconds before now as soon as a list arrives, so
                // the next sync starts from a little over an hour ago rather than from exactly
                // now.
                updateLastSyncTs((System.currentTimeMillis() / 1000) - 3601);

                ArrayList<HorseDocument> newDocuments = new ArrayList<HorseDocument>();

                for (HorseDocument document : list) {
                    String key = document.documentKey();

                    HorseDocument localDocument = documents.get(key);
                    if (localDocument != null) {
                        // unsynced local changes win unless the server copy is newer
                        if (localDocument.isSynced() || (localDocument.getSyncTS() < document.getSyncTS())) {
                            // Touched entries reach the table only when updateLocalDB runs, so
                            // until then the merged values exist only in memory.
                            localDocument.setTouched(true);
                            localDocument.setSynced(true);
                            localDocument.update(document);
                        }
                    } else {
                        // Server documents not yet known locally are collected and inserted
                        // together in one transaction.
                        document.setTouched(false);
                        newDocuments.add(document);
                    }
                }

                if (newDocuments.size() > 0) {
                    addHorsesToLocalDB(newDocuments);
                }
                synced = true;
            }

            @Override
            public void onError(Exception e) {
                Log.e("DocumentDB", "ERROR: " + e.getMessage());
            }
        };


        // The request uses the current UserDetails singleton, not the user passed to
        // initializeForFarm. Only the callback sets synced to true; on error the timestamp is left
        // unchanged.
        HorseDocument.farmDocuments(UserDetails.getInstance().getName(), UserDetails.getInstance().getFarmCode(), UserDetails.getInstance().getPasswordHash(), lastSyncTs, callback);
    }

    public HorseDocument getDocument(String key) {
        return documents.get(key);
    }

    /**
     * Writes every touched entry back to its row, matched by microchip and ts only, then clears
     * touched. Pass open=false when the caller already holds the database open, as
     * addHorsesToLocalDB does inside its transaction.
     */
    public synchronized void updateLocalDB(boolean open) {
        if (open) {
            open();
        }

        for (HorseDocument document : documents.values()) {
            if (document.isTouched()) {
                ContentValues values = new ContentValues();
                values.put("microchip", document.getMicrochip());
                values.put("farm", document.getFarm());
                values.put("user", document.getName());
                values.put("description", document.getDescription());
                values.put("filename", document.getFilename());
                values.put("type", document.getType());
                values.put("ts", document.getTs());
                values.put("syncTS", document.getSyncTS());
                values.put("synced", document.isSynced());
                values.put("localFile", document.getLocalFile());
                values.put("deleted", document.isDeleted());

                String microchip = document.getMicrochip();

                String where = "microchip = ? and " + "ts=?";
                String[] whereValues = new String[]{microchip, String.valueOf(document.getTs())};

                database.update("documents", values, where, whereValues);

                document.setTouched(false);
            }
        }

        if (open) {
            close();
        }
    }

    /**
     * Re-checks each key against the map inside the transaction. An entry that appeared meanwhile
     * is updated only when the incoming syncTS is newer, otherwise nothing is written for it;
     * unknown keys are inserted. All the writes commit together or none do.
     */
    private synchronized void addHorsesToLocalDB(ArrayList<HorseDocument> newDocuments) {
        open();
        Log.i(TAG, "addDocumentsToLocalDB");

        database.beginTransaction();
        try {
            for (HorseDocument document : newDocuments) {
                String key = document.documentKey();

                HorseDocument localDocument = documents.get(key);
                if (localDocument != null) {
                    if (localDocument.getSyncTS() < document.getSyncTS()) {
                        localDocument.setTouched(true);
                        localDocument.setSynced(true);
                        localDocument.update(document);
                        // This writes all touched entries, not only this one.
                        updateLocalDB(false);
                    }
                } else {
                    doInsert(document);
                }

            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Only the table row is removed, matched by microchip and ts; the in-memory map is not changed
     * here.
     */
    public synchronized void deleteDocument(HorseDocument document) {
        open();
        database.delete("documents", "microchip=? and " + "ts=?", new String[]{document.getMicrochip(), Long.toString(document.getTs())});
        close();
    }

    public synchronized void addToLocalDB(HorseDocument document) {
        open();
        doInsert(document);
        close();
    }

    /**
     * Deleted documents still get a row but never enter the map, matching what
     * initializeDocumentDB would load. title is always stored as an empty string.
     */
    public void doInsert(HorseDocument document) {
        if (!document.isDeleted()) {
            synchronized (this) {
                documents.put(document.documentKey(), document);
            }
        }

        ContentValues values = new ContentValues();
        values.put("microchip", document.getMicrochip());
        values.put("farm", document.getFarm());
        values.put("title", "");
        values.put("filename", document.getFilename());
        values.put("type", document.getType());
        values.put("ts", document.getTs());
        values.put("user", document.getName());
        values.put("description", document.getDescription());
        values.put("syncTS", document.getSyncTS());
        values.put("synced", document.isSynced());
        values.put("localFile", document.getLocalFile());
        values.put("deleted", document.isDeleted());

        database.insert("documents", null, values);
    }

    /**
     * Counts the current farm's non-deleted rows that still have a local file.
     */
    public int numberUnSyncedRecords() {
        return getLocalDocuments().size();
    }

    /**
     * Collects candidates on the calling thread, then re-uploads them one at a time on a single
     * background thread. A successful upload stamps syncTS with the current time in seconds and
     * merges the document through addHorsesToLocalDB; a failure is logged and the loop moves on.
     */
    public void silentlyUploadLocalDocuments() {
        if(uploadingSilently) {
            return;
        }

        // Get list of documents that have been created between the dates of July 07, 2023 and May 22, 2024
        List<HorseDocument> documentList = getLocalDocumentsBetweenDates(1688688000, 1716336000);

        if(documentList.isEmpty()) {
            return;
        }

        // The flag is set before the task is queued and cleared only after the last document, so
        // calls made in between return at once.
        uploadingSilently = true;
        ExecutorService backgroundQueue = Executors.newSingleThreadExecutor();
        backgroundQueue.execute(() -> {
            for(HorseDocument document : documentList) {
                try {
                    boolean uploaded = HorseDocument.ReuploadDocument(document);
                    if(uploaded) {
                        document.setSyncTS(System.currentTimeMillis() / 1000L);
                        addHorsesToLocalDB(new ArrayList<>(Collections.singleton(document)));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error - silentlyUploadLocalDocuments: " + e.getMessage());
                }
            }
            uploadingSilently = false;
        });
        // shutdown lets the queued task finish while stopping the executor from taking more work.
        backgroundQueue.shutdown();
    }
}
