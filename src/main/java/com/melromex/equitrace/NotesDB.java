package com.melromex.equitrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The horses' notes (free text, treatment notes, repro and teasing notes), stored in the notes
 * table of "notes.sql" and synced with the server.
 *
 * Locally each row has its own localId (kept in Note.noteId) and the server's id, 0 until the
 * server has acknowledged the note. Towards the server a note is identified by microchip and
 * noteTS, as in Note.equals.
 *
 * Sync is a signed JSON post to Globals.SERVER_URL + "notes.php" (task syncNotes): it sends every
 * unsynced note (its text encrypted with the farm code, as Note.encryptWithKey writes it) and
 * receives the acknowledged notes and the notes changed since the farm's last sync. Range
 * downloads for exports use task downloadNotes. The delegate is told notesUpdated or
 * notesUpdateFailed, on the background thread the request ran on.
 */
public class NotesDB extends SyncDB {

    private static final String TAG = "NotesDB";

    public static final String NOTES = "notes";
    public static final String SYNC = "sync";
    public static final String NOTES_SYNC_TS = "NotesSyncTS";
    private static final String NEED_NOTES_SYNC = "NeedNotesSync";

    private static final String NOTE_COLUMNS = "localId, id, microchip, note, user, noteTS, synced, treatmentId, " +
            "editedTS, editedBy, deleted, updated, category, deletedBy, deletedTS";

    private static NotesDB instance = null;

    private final DataBaseHelper dbHelper;
    private SQLiteDatabase notesdb;
    private final SharedPreferences sharedPreferences;
    private final Context context;
    private UserDetails userDetails;
    private String farmcode;
    private NotesDBdelegate delegate;
    private boolean migrated;

    /** The horse initializeForHorse loaded, and its notes newest first. */
    private String currentMicrochip;
    private ArrayList<Note> notes = new ArrayList<>();

    /** Notes of the last loaded or downloaded date range (seconds, inclusive). */
    private ArrayList<Note> notesInRange = null;
    private long rangeFrom;
    private long rangeTo;

    private final ExecutorService syncQueue = Executors.newSingleThreadExecutor();

    /**
     * Failure to copy the database is an Error, so no half-built instance is returned.
     */
    public NotesDB(Context appContext, SharedPreferences prefs) {
        sharedPreferences = prefs;
        context = appContext;
        dbHelper = new DataBaseHelper(appContext, "notes.sql");
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
            throw new Error("Unable to create database");
        }
        try {
            dbHelper.openDataBase();
            open();
        } catch (SQLException sqle) {
            Log.e(TAG, "ERROR: " + sqle.getMessage());
            throw sqle;
        }
    }

    /**
     * Returns null until the two-argument overload has run once.
     */
    public static synchronized NotesDB getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later arguments are ignored.
     */
    public static synchronized NotesDB getInstance(Context context, SharedPreferences prefs) {
        if (instance == null) {
            instance = new NotesDB(context, prefs);
        }
        return instance;
    }

    public void setDelegate(NotesDBdelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the user and farm and the delegate, then syncs: the notes of the given horses, or the
     * whole farm when the list is empty. Null entries are ignored.
     */
    public void initializeForFarm(UserDetails ud, List<Horse> horses, NotesDBdelegate notesDelegate) {
        userDetails = ud;
        farmcode = ud.getFarmCode();
        delegate = notesDelegate;

        ArrayList<String> microchips = new ArrayList<>();
        if (horses != null) {
            for (Horse horse : horses) {
                if (horse != null && horse.getMicrochip() != null) {
                    microchips.add(horse.getMicrochip());
                }
            }
        }
        syncNotes(microchips.isEmpty() ? null : microchips);
    }

    /**
     * Loads the horse's notes, newest first, deleted ones included. getNotes for this microchip
     * is then served from memory.
     */
    public synchronized void initializeForHorse(String microchip) {
        currentMicrochip = microchip;
        notes = queryNotesForHorse(microchip, -1);
    }

    /**
     * Up to count notes of the horse, newest first, deleted ones included. A limited user gets
     * none for a horse outside their list.
     */
    public synchronized ArrayList<Note> getNotes(String microchip, int count) {
        if (microchip == null) {
            return new ArrayList<>();
        }
        List<Note> source;
        if (microchip.equals(currentMicrochip)) {
            source = notes;
        } else {
            source = queryNotesForHorse(microchip, count);
        }
        ArrayList<Note> result = new ArrayList<>(Math.min(Math.max(count, 0), source.size()));
        for (Note note : source) {
            if (result.size() >= count) {
                break;
            }
            result.add(note);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Writing
    // ---------------------------------------------------------------------------------------

    /**
     * Stores a note under the given server id (0, or -1, for notes made on this device) and
     * records the new row's localId in the note. An unsynced note marks notes as needing a sync.
     */
    public synchronized void addToLocalDB(Context ctx, Note note, int serverId) {
        open();
        ContentValues values = contentValues(note);
        values.put("id", serverId);
        values.put("farm", currentFarm());
        long rowId = notesdb.insert(NOTES, null, values);
        if (rowId > 0) {
            note.setNoteId((int) rowId);
        } else {
            Log.e(TAG, "Unable to store note for " + note.getMicrochip());
        }
        if (!note.isSynced()) {
            updateRequiresSync(ctx != null ? ctx : context, true);
        }
        reloadIfCurrent(note.getMicrochip());
    }

    /**
     * Writes an edited, deleted or restored note over its row (found by localId, else by
     * microchip and its original noteTS) and stores synced as its synced flag. A note with no row
     * is added.
     */
    public synchronized void updateNote(Note note, boolean synced) {
        open();
        note.setSynced(synced);
        ContentValues values = contentValues(note);

        int rows = 0;
        if (note.getNoteId() > 0) {
            rows = notesdb.update(NOTES, values, "localId = ?", new String[]{String.valueOf(note.getNoteId())});
        }
        if (rows == 0) {
            rows = notesdb.update(NOTES, values, "microchip = ? and noteTS = ?",
                    new String[]{note.getMicrochip(), String.valueOf(note.getNoteTS())});
        }
        if (rows == 0) {
            values.put("id", 0);
            values.put("farm", currentFarm());
            long rowId = notesdb.insert(NOTES, null, values);
            if (rowId > 0) {
                note.setNoteId((int) rowId);
            }
        }
        if (!synced) {
            updateRequiresSync(context, true);
        }
        reloadIfCurrent(note.getMicrochip());
    }

    /**
     * The first timestamp at or after ts (seconds) that no note of the horse uses, so a backdated
     * note does not take the identity of an existing one.
     */
    public synchronized long getSafeTs(String microchip, long ts) {
        open();
        long candidate = ts;
        Cursor cursor = notesdb.rawQuery("select distinct noteTS from notes where microchip = ? and noteTS >= ? order by noteTS",
                new String[]{microchip, String.valueOf(ts)});
        try {
            while (cursor.moveToNext()) {
                long used = cursor.getLong(0);
                if (used == candidate) {
                    candidate++;
                } else if (used > candidate) {
                    break;
                }
            }
        } finally {
            cursor.close();
        }
        return candidate;
    }

    public synchronized void deleteNotesForHorse(String microchip) {
        open();
        notesdb.delete(NOTES, "microchip = ?", new String[]{microchip});
        reloadIfCurrent(microchip);
    }

    /**
     * Removes every note. Sync timestamps are kept.
     */
    public synchronized void resetDatabase() {
        open();
        try {
            notesdb.execSQL("delete from notes");
        } catch (SQLException e) {
            Log.i(TAG, "Unable to delete notes DB");
        }
        notes.clear();
        notesInRange = null;
    }

    /**
     * Replaces the database file with a fresh copy and resets every farm's sync timestamp to 1,
     * so the next sync fetches all notes again.
     */
    public synchronized void clearAndAddNewDatabase(Context ctx) {
        close();
        notes.clear();
        notesInRange = null;
        try {
            dbHelper.createDataBase(true);
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage());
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
        for (Farm farm : UserDetails.getInstance().farmSet()) {
            updateLastSyncTsForFarm(farm.getFarm(), 1L);
        }
        updateRequiresSync(ctx != null ? ctx : context, false);
    }

    /**
     * A few notes for the two demo horses a new owner is given. They are stored as synced, so they
     * never reach the server.
     */
    public void createOwnerDemoHorses(Context ctx) {
        long now = System.currentTimeMillis() / 1000L;
        String author = ctx.getString(R.string.demo_note_author);

        addToLocalDB(ctx, new Note("985383900000016", ctx.getString(R.string.demo_note_welcome), author,
                now - 3 * 86400L, true, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE), 0);
        addToLocalDB(ctx, new Note("985383900000016", ctx.getString(R.string.demo_note_mare_check), author,
                now - 86400L, true, 0, 0, null, 0, 0, NoteCategory.REPRO_NOTE), 0);
        addToLocalDB(ctx, new Note("985383900000017", ctx.getString(R.string.demo_note_welcome), author,
                now - 2 * 86400L, true, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE), 0);
        addToLocalDB(ctx, new Note("985383900000017", ctx.getString(R.string.demo_note_farrier), author,
                now - 7200L, true, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE), 0);
    }

    // ---------------------------------------------------------------------------------------
    // Date ranges and export
    // ---------------------------------------------------------------------------------------

    /**
     * Loads the farm's notes with from <= noteTS <= to (seconds) from this device.
     */
    public synchronized void loadNotesInRange(long from, long to) {
        notesInRange = queryNotesBetween(from, to);
        rangeFrom = from;
        rangeTo = to;
    }

    /**
     * Downloads the farm's notes with from <= noteTS <= to (task downloadNotes), stores them and
     * loads the range; the delegate is then told notesUpdated, or notesUpdateFailed when the
     * download failed. Users who do not sync get the notes on this device.
     */
    public void downloadNotesInRange(UserDetails ud, final long from, final long to) {
        userDetails = ud;
        farmcode = ud.getFarmCode();
        if (!canSync()) {
            loadNotesInRange(from, to);
            notifyUpdated();
            return;
        }
        syncQueue.execute(() -> {
            try {
                JSONObject request = requestJSON("downloadNotes");
                request.put("fromTS", from);
                request.put("toTS", to);
                JSONObject response = new JSONObject(post(request.toString()));
                storeServerNotes(response);
                loadNotesInRange(from, to);
                notifyUpdated();
            } catch (Exception e) {
                Log.e(TAG, "ERROR downloading notes: " + e.getMessage());
                notifyFailed();
            }
        });
    }

    /**
     * Every note of the farm in the date range, as export rows.
     */
    public ArrayList<ExportRecord> exportDataInDateRange(Date from, Date to) {
        return exportNotes(from, to, null, "");
    }

    /**
     * The farm's reproduction notes (repro and teasing notes) when isRepro is set, otherwise the
     * other notes, in the date range. A non-empty invoiceRef keeps only the notes with that
     * invoice reference.
     */
    public ArrayList<ExportRecord> exportDataInDateRange(Date from, Date to, boolean isRepro, String invoiceRef) {
        return exportNotes(from, to, isRepro, invoiceRef);
    }

    /**
     * from and to are days: to is taken to the end of its day, as the range loads do. The notes
     * come from the loaded range when it covers these days, otherwise from the database.
     */
    private synchronized ArrayList<ExportRecord> exportNotes(Date from, Date to, Boolean repro, String invoiceRef) {
        long fromTs = from.getTime() / 1000L;
        long toTs = to.getTime() / 1000L + 86400L - 1L;

        List<Note> source;
        if (notesInRange != null && rangeFrom <= fromTs && rangeTo >= toTs) {
            source = notesInRange;
        } else {
            source = queryNotesBetween(fromTs, toTs);
        }

        UserDetails ud = currentUser();
        ArrayList<ExportRecord> records = new ArrayList<>();
        for (Note note : source) {
            if (note.getNoteTS() < fromTs || note.getNoteTS() > toTs) {
                continue;
            }
            if (ud != null && ud.isLimitedHorse() && !ud.isLimitedHorseAllowed(note.getMicrochip())) {
                continue;
            }
            if (repro != null) {
                boolean reproNote = note.isReproNote() || note.isTeasingNote();
                if (reproNote != repro) {
                    continue;
                }
            }
            ExportRecord record = new ExportRecord(note.getMicrochip(), note.getNote(), note.getUser(), note.getNoteTS(), note.isDeleted());
            if (invoiceRef != null && !invoiceRef.isEmpty()) {
                record.setupInvoiceRef();
                if (!invoiceRef.equalsIgnoreCase(record.getInvoiceRef())) {
                    continue;
                }
            }
            records.add(record);
        }
        return records;
    }

    // ---------------------------------------------------------------------------------------
    // Sync
    // ---------------------------------------------------------------------------------------

    public boolean requiresSync(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(NEED_NOTES_SYNC, false);
    }

    public void updateRequiresSync(Context ctx, boolean requiresSync) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean(NEED_NOTES_SYNC, requiresSync);
        editor.apply();
    }

    public synchronized int numberUnSyncedRecords() {
        open();
        Cursor cursor = notesdb.rawQuery("select count(*) from notes where synced = 0", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sends the unsynced notes and fetches the notes changed since the farm's last sync, for the
     * given horses or, with null, the whole farm. Only a whole-farm sync moves the farm's sync
     * timestamp.
     */
    public void syncNotes(List<String> microchips) {
        startSync(microchips == null ? null : new ArrayList<>(microchips), lastSyncTs(), microchips == null);
    }

    /**
     * Sends the unsynced notes and fetches every note of the horse, however old ("check for more
     * notes").
     */
    public void syncAllNotesForHorse(String microchip) {
        startSync(new ArrayList<>(Collections.singletonList(microchip)), 0L, false);
    }

    /**
     * Demo users, unauthorised users and users who are neither basic nor premium do not sync; the
     * delegate is told notesUpdated at once, as the notes on this device are all there is.
     */
    private void startSync(final ArrayList<String> microchips, final long minTS, final boolean wholeFarm) {
        if (!canSync()) {
            notifyUpdated();
            return;
        }
        syncQueue.execute(() -> {
            try {
                List<Note> unsynced = getNotesToSync();
                JSONObject request = requestJSON("syncNotes");
                request.put("minTS", minTS);
                if (microchips != null) {
                    request.put("microchips", new JSONArray(microchips));
                }
                JSONArray payload = new JSONArray();
                List<Note> sent = new ArrayList<>();
                for (Note note : unsynced) {
                    JSONObject json = noteJSON(note);
                    if (json != null) {
                        payload.put(json);
                        sent.add(note);
                    }
                }
                request.put(NOTES, payload);
                Log.i(TAG, String.format(Locale.ENGLISH, "Sending %d notes", sent.size()));

                JSONObject response = new JSONObject(post(request.toString()));
                handleResponse(response, sent, wholeFarm);
                notifyUpdated();
            } catch (Exception e) {
                Log.e(TAG, "ERROR syncing notes: " + e.getMessage());
                notifyFailed();
            }
        });
    }

    /**
     * Applies the server's answer: acknowledged notes (array "sync" of microchip, noteTS and id)
     * are marked synced unless edited since they were sent, incoming notes are stored, and a
     * whole-farm sync stores the server's time ("serverTS") as the farm's sync timestamp.
     */
    private synchronized void handleResponse(JSONObject response, List<Note> sent, boolean wholeFarm) throws JSONException {
        long serverTS = response.optLong("serverTS", System.currentTimeMillis() / 1000L);

        if (response.has(SYNC)) {
            JSONArray acks = response.getJSONArray(SYNC);
            for (int i = 0; i < acks.length(); i++) {
                JSONObject ack = acks.getJSONObject(i);
                String microchip = ack.getString("microchip");
                long noteTS = ack.getLong("noteTS");
                long serverId = ack.optLong("id", 0);
                for (Note note : sent) {
                    if (note.getMicrochip().equals(microchip) && note.getNoteTS() == noteTS) {
                        setNoteAsSynced(note, serverId);
                    }
                }
            }
        }

        storeServerNotes(response);

        if (wholeFarm) {
            updateLastSyncTs(serverTS);
        }
        if (numberUnSyncedRecords() == 0) {
            updateRequiresSync(context, false);
        }
        if (currentMicrochip != null) {
            notes = queryNotesForHorse(currentMicrochip, -1);
        }
    }

    /**
     * The row is marked synced only if it still holds what was sent (same updated and editedTS).
     */
    private void setNoteAsSynced(Note note, long serverId) {
        open();
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        if (serverId > 0) {
            values.put("id", serverId);
        }
        notesdb.update(NOTES, values, "localId = ? and updated = ? and editedTS = ?",
                new String[]{String.valueOf(note.getNoteId()), String.valueOf(note.getUpdated()), String.valueOf(note.getEditedTS())});
    }

    /**
     * Stores the notes in the answer's "notes" array. Each has the server id, the encrypted record
     * in "data" (Base64) and deletedBy, deletedTS and updated. A note matching a local row (by id,
     * else by microchip, noteTS and user) replaces it unless the local row has unsent changes.
     * Notes that do not decrypt are skipped.
     */
    private synchronized void storeServerNotes(JSONObject response) throws JSONException {
        if (!response.has(NOTES)) {
            return;
        }
        String key = currentFarm();
        JSONArray incoming = response.getJSONArray(NOTES);
        int added = 0;
        open();
        for (int i = 0; i < incoming.length(); i++) {
            try {
                JSONObject json = incoming.getJSONObject(i);
                // A '+' may arrive as a space or as %2b, as with scans
                String data = json.getString("data").replace(' ', '+').replace("%2b", "+");
                Note note = new Note(Base64.decode(data, Base64.NO_WRAP), key);
                if (note.getMicrochip() == null) {
                    Log.e(TAG, "Unable to read note " + json.optLong("id") + " for farm " + key);
                    continue;
                }
                note.setSynced(true);
                note.setDeletedBy(json.isNull("deletedBy") ? null : json.optString("deletedBy", null));
                note.setDeletedTS(json.optLong("deletedTS", 0));
                note.setUpdated(json.optInt("updated", 0));
                long serverId = json.optLong("id", 0);

                long localId = findLocalNote(serverId, note);
                if (localId < 0) {
                    ContentValues values = contentValues(note);
                    values.put("id", serverId);
                    values.put("farm", key);
                    notesdb.insert(NOTES, null, values);
                    added++;
                } else if (isRowSynced(localId)) {
                    ContentValues values = contentValues(note);
                    values.put("id", serverId);
                    notesdb.update(NOTES, values, "localId = ?", new String[]{String.valueOf(localId)});
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception storing note " + i + ": " + e.getMessage());
            }
        }
        Log.i(TAG, String.format(Locale.ENGLISH, "Added %d notes", added));
        reloadIfCurrent(currentMicrochip);
    }

    private long findLocalNote(long serverId, Note note) {
        Cursor cursor;
        if (serverId > 0) {
            cursor = notesdb.rawQuery("select localId from notes where id = ?", new String[]{String.valueOf(serverId)});
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        cursor = notesdb.rawQuery("select localId from notes where microchip = ? and noteTS = ? and ifnull(user, '') = ?",
                new String[]{note.getMicrochip(), String.valueOf(note.getNoteTS()), note.getUser() == null ? "" : note.getUser()});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private boolean isRowSynced(long localId) {
        Cursor cursor = notesdb.rawQuery("select synced from notes where localId = ?", new String[]{String.valueOf(localId)});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    private synchronized List<Note> getNotesToSync() {
        open();
        return readNotes(notesdb.rawQuery("select " + NOTE_COLUMNS + " from notes where synced = 0 and (farm = ? or farm is null) order by noteTS",
                new String[]{currentFarm()}));
    }

    /**
     * A note as sent to the server: the plain fields the server indexes on, and the full record
     * encrypted with the farm code in "data". Null when the note cannot be encrypted.
     */
    private JSONObject noteJSON(Note note) throws JSONException {
        byte[] encrypted = note.encryptWithKey(currentFarm());
        if (encrypted == null) {
            Log.e(TAG, "Unable to encrypt note for " + note.getMicrochip());
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("microchip", note.getMicrochip());
        json.put("noteTS", note.getNoteTS());
        json.put("user", note.getUser());
        json.put("treatmentId", note.getTreatmentId());
        json.put("category", note.getNoteCategory().getVal());
        json.put("deleted", note.getDeleted());
        json.put("deletedBy", note.getDeletedBy() == null ? JSONObject.NULL : note.getDeletedBy());
        json.put("deletedTS", note.getDeletedTS());
        json.put("editedTS", note.getEditedTS());
        json.put("updated", note.getUpdated());
        json.put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        return json;
    }

    private JSONObject requestJSON(String task) throws JSONException {
        UserDetails ud = currentUser();
        // 10,000,000 to 109,999,999, as in the other sync requests
        int nonce = new SecureRandom().nextInt(100000000) + 10000000;
        JSONObject request = new JSONObject();
        request.put("nonce", nonce);
        request.put("name", ud.getName());
        request.put("password", ud.getPasswordHash());
        request.put("farm", currentFarm());
        request.put("deviceId", getDeviceId(sharedPreferences));
        request.put("task", task);
        return request;
    }

    /**
     * Posts the JSON body, signed, and returns the answer. Status 400 and above throws.
     */
    private String post(String body) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Globals.SERVER_URL + "notes.php?signature=" + getSignature(body));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(body);
            writer.flush();
            writer.close();

            int status = connection.getResponseCode();
            Log.i(TAG, String.format(Locale.ENGLISH, "Response code = %d", status));
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            char[] chars = new char[2048];
            int read;
            while ((read = reader.read(chars, 0, chars.length)) > 0) {
                response.append(chars, 0, read);
            }
            reader.close();
            return response.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean canSync() {
        UserDetails ud = currentUser();
        if (ud == null || ud.isDemoUser() || !ud.isAuthorized()) {
            return false;
        }
        return ud.isBasic() || ud.isPremium();
    }

    private void notifyUpdated() {
        NotesDBdelegate d = delegate;
        if (d != null) {
            d.notesUpdated();
        }
    }

    private void notifyFailed() {
        NotesDBdelegate d = delegate;
        if (d != null) {
            d.notesUpdateFailed();
        }
    }

    /**
     * The farm's key, for example "NotesSyncTS_ABC"; a farm without one falls back to the plain
     * key, then 0.
     */
    public long lastSyncTs() {
        long ts = sharedPreferences.getLong(String.format("%s_%s", NOTES_SYNC_TS, currentFarm()), 0);
        if (ts > 0) {
            return ts;
        }
        return sharedPreferences.getLong(NOTES_SYNC_TS, 0);
    }

    public void updateLastSyncTs(long ts) {
        updateLastSyncTsForFarm(currentFarm(), ts);
    }

    public void updateLastSyncTsForFarm(String farm, long ts) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(String.format("%s_%s", NOTES_SYNC_TS, farm), ts);
        editor.apply();
        Log.i(TAG, "syncTS set: " + ts + " for farm: " + farm);
    }

    // ---------------------------------------------------------------------------------------
    // Database
    // ---------------------------------------------------------------------------------------

    public synchronized void open() throws SQLException {
        if (notesdb == null || !notesdb.isOpen()) {
            notesdb = dbHelper.getDatabase();
            migrateDBschema();
        }
    }

    public synchronized void close() {
        dbHelper.close();
        notesdb = null;
    }

    /**
     * Version 0 (a database without the notes table) gets the table and its index; the version
     * is then set to 1.
     */
    private void migrateDBschema() {
        if (migrated) {
            return;
        }
        int version = 0;
        Cursor cursor = notesdb.rawQuery("pragma user_version;", null);
        if (cursor.moveToFirst()) {
            version = cursor.getInt(0);
        }
        cursor.close();

        if (version < 1) {
            Log.i(TAG, "About to migrate notes DB");
            notesdb.execSQL("CREATE TABLE IF NOT EXISTS notes (" +
                    "localId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "id INTEGER NOT NULL DEFAULT 0, " +
                    "farm TEXT, " +
                    "microchip TEXT NOT NULL, " +
                    "noteTS INTEGER NOT NULL, " +
                    "user TEXT, " +
                    "note TEXT, " +
                    "treatmentId INTEGER NOT NULL DEFAULT 0, " +
                    "category INTEGER NOT NULL DEFAULT 0, " +
                    "deleted INTEGER NOT NULL DEFAULT 0, " +
                    "deletedBy TEXT, " +
                    "deletedTS INTEGER NOT NULL DEFAULT 0, " +
                    "editedTS INTEGER NOT NULL DEFAULT 0, " +
                    "editedBy TEXT, " +
                    "updated INTEGER NOT NULL DEFAULT 0, " +
                    "synced INTEGER NOT NULL DEFAULT 0)");
            notesdb.execSQL("CREATE INDEX IF NOT EXISTS notes_microchip_ts ON notes (microchip, noteTS)");
            notesdb.execSQL("PRAGMA user_version=1;");
        }
        migrated = true;
    }

    private ContentValues contentValues(Note note) {
        ContentValues values = new ContentValues();
        values.put("microchip", note.getMicrochip());
        values.put("noteTS", note.getNoteTS());
        values.put("user", note.getUser());
        values.put("note", note.getNote());
        values.put("treatmentId", note.getTreatmentId());
        values.put("category", note.getNoteCategory().getVal());
        values.put("deleted", note.getDeleted());
        values.put("deletedBy", note.getDeletedBy());
        values.put("deletedTS", note.getDeletedTS());
        values.put("editedTS", note.getEditedTS());
        values.put("editedBy", note.getEditedBy());
        values.put("updated", note.getUpdated());
        values.put("synced", note.isSynced() ? 1 : 0);
        return values;
    }

    /**
     * limit below 0 means all.
     */
    private ArrayList<Note> queryNotesForHorse(String microchip, int limit) {
        UserDetails ud = currentUser();
        if (ud != null && ud.isLimitedHorse() && !ud.isLimitedHorseAllowed(microchip)) {
            return new ArrayList<>();
        }
        open();
        String sql = "select " + NOTE_COLUMNS + " from notes where microchip = ? order by noteTS desc, localId desc";
        String[] args = {microchip};
        if (limit >= 0) {
            sql += " limit ?";
            args = new String[]{microchip, String.valueOf(limit)};
        }
        return readNotes(notesdb.rawQuery(sql, args));
    }

    private ArrayList<Note> queryNotesBetween(long from, long to) {
        open();
        return readNotes(notesdb.rawQuery("select " + NOTE_COLUMNS + " from notes " +
                        "where (farm = ? or farm is null) and noteTS >= ? and noteTS <= ? order by noteTS desc",
                new String[]{currentFarm(), String.valueOf(from), String.valueOf(to)}));
    }

    /**
     * Reads rows selected with NOTE_COLUMNS and closes the cursor.
     */
    private ArrayList<Note> readNotes(Cursor cursor) {
        ArrayList<Note> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                NoteCategory category = NoteCategory.getById(cursor.getInt(12));
                Note note = new Note(cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5),
                        cursor.getInt(6) != 0, cursor.getLong(7), cursor.getLong(8), cursor.getString(9),
                        cursor.getInt(10), cursor.getInt(11), category == null ? NoteCategory.STANDARD_NOTE : category);
                note.setNoteId(cursor.getInt(0));
                note.setDeletedBy(cursor.getString(13));
                note.setDeletedTS(cursor.getLong(14));
                result.add(note);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private void reloadIfCurrent(String microchip) {
        if (microchip != null && microchip.equals(currentMicrochip)) {
            notes = queryNotesForHorse(currentMicrochip, -1);
        }
    }

    private UserDetails currentUser() {
        if (userDetails == null) {
            userDetails = UserDetails.getInstance();
        }
        return userDetails;
    }

    private String currentFarm() {
        if (farmcode == null) {
            UserDetails ud = currentUser();
            return ud != null && ud.getFarmCode() != null ? ud.getFarmCode() : "";
        }
        return farmcode;
    }
}
