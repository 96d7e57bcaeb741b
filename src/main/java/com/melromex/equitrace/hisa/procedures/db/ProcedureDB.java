package com.melromex.equitrace.hisa.procedures.db;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProcedureDB {
    public static final java.lang.String PROCEDURE_SYNC_TS = "ProcedureSyncTS";
    private static final java.lang.String TAG = "ProcedureDB";
    private static com.melromex.equitrace.hisa.procedures.db.ProcedureDB instance = null;
    private android.database.sqlite.SQLiteDatabase database = null;
    private com.melromex.equitrace.DataBaseHelper dbHelper = null;
    private java.lang.String farmcode = null;
    /**
     * Epoch seconds at which the last sync request was built. It is used for the 2-second
     * throttle.
     */
    private long lastSyncStarted = 0;
    private boolean migrated = false;
    /**
     * Per-sync tallies. They are reset at the start of each syncRecords call and only logged.
     */
    private int pendingProcedureAdded = 0;
    private int pendingProcedureUpdated = 0;
    private int pendingProcedureDeleted = 0;
    private int administeredProcedureAdded = 0;
    private int administeredProcedureUpdated = 0;
    private com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate procedureDBdelegate = null;
    private android.content.SharedPreferences sharedPreferences = null;
    private boolean synced = false;
    private com.melromex.equitrace.UserDetails userDetails = null;

    /**
     * Copies the bundled "procedures.sql" if needed and opens it. Failure to create or open the
     * file is turned into an Error, so construction never leaves a half-open instance.
     */
    public ProcedureDB(android.content.Context context, android.content.SharedPreferences sharedPreferences2) {
        this.sharedPreferences = sharedPreferences2;
        this.dbHelper = new com.melromex.equitrace.DataBaseHelper(context, "procedures.sql");
        try {
            this.dbHelper.createDataBase();
            try {
                this.dbHelper.openDataBase();
                open();
            } catch (android.database.SQLException e) {
                android.util.Log.e(TAG, "ERROR: " + e.getMessage());
                throw new java.lang.Error("Unable to open database", e);
            }
        } catch (java.io.IOException e2) {
            android.util.Log.e(TAG, "ERROR: " + e2.getMessage());
            throw new java.lang.Error("Unable to create database");
        }
    }

    /**
     * Returns null until the two-argument overload has run. PostTask depends on this instance
     * existing.
     */
    public static com.melromex.equitrace.hisa.procedures.db.ProcedureDB getInstance() {
        return instance;
    }

    public static synchronized com.melromex.equitrace.hisa.procedures.db.ProcedureDB getInstance(android.content.Context context, android.content.SharedPreferences sharedPreferences2) {
        com.melromex.equitrace.hisa.procedures.db.ProcedureDB procedureDB;
        synchronized (ProcedureDB.class) {
            if (instance == null) {
                instance = new com.melromex.equitrace.hisa.procedures.db.ProcedureDB(context, sharedPreferences2);
            }
            procedureDB = instance;
        }
        return procedureDB;
    }

    /**
     * farmcode is set before the schema check and the user before any sync. userDetails2 must not
     * be null. A sync starts only for non-demo users and only when z is true.
     */
    public void initializeForFarm(java.lang.String str, com.melromex.equitrace.UserDetails userDetails2, com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate procedureDBDelegate, boolean z) {
        this.synced = false;
        this.farmcode = str;
        migrateDBschema();
        this.userDetails = userDetails2;
        initializeDB();
        if (!userDetails2.isDemoUser() && z) {
            syncRecords(procedureDBDelegate);
        }
    }

    private void initializeDB() {
    }

    /**
     * Any failure is swallowed and reported as false, leaving database as it was (null on first
     * use).
     */
    public boolean open() throws android.database.SQLException {
        try {
            this.database = this.dbHelper.getDatabase();
            return true;
        } catch (java.lang.Exception e) {
            return false;
        }
    }

    /**
     * Runs the schema query once per instance, until clearAndAddNewDatabase() clears the flag.
     */
    private void migrateDBschema() {
        if (!this.migrated) {
            querySchemaVersion();
            this.migrated = true;
        }
    }

    private void executeRawStatement(java.lang.String str) {
        try {
            android.database.Cursor rawQuery = this.database.rawQuery(str, null);
            rawQuery.moveToNext();
            rawQuery.close();
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "ERROR: Ignoring errors in case the previous update was interrupted.", e);
        }
    }

    private int querySchemaVersion() {
        android.database.Cursor rawQuery = this.database.rawQuery("pragma user_version;", null);
        try {
            if (rawQuery.moveToNext()) {
                return rawQuery.getInt(0);
            }
            return -1;
        } finally {
            rawQuery.close();
        }
    }

    public void close() {
        this.dbHelper.close();
    }

    /**
     * Replaces the database file with a fresh copy. The schema check is then rerun and every
     * farm's sync point is reset, so all records are downloaded again. An SQLException is rethrown
     * unchanged; an IOException becomes an Error.
     */
    public void clearAndAddNewDatabase() {
        close();
        try {
            this.dbHelper.createDataBase(true);
            // Cleared so that migrateDBschema() runs again on the new file.
            this.migrated = false;
            try {
                this.dbHelper.openDataBase();
                open();
            } catch (android.database.SQLException e) {
                android.util.Log.e(TAG, "ERROR: " + e.getMessage());
                throw e;
            }
        } catch (java.io.IOException e2) {
            android.util.Log.e(TAG, "ERROR: " + e2.getMessage());
            throw new java.lang.Error("Unable to create database");
        }
        migrateDBschema();
        resetAllFarmsSyncTS();
    }

    /**
     * Writes 1 rather than 0 for every farm. Being positive, it stops lastSyncTs() falling back to
     * the key without a farm and makes the next sync fetch from the start.
     */
    private void resetAllFarmsSyncTS() {
        for (com.melromex.equitrace.Farm next : com.melromex.equitrace.UserDetails.getInstance().farmSet()) {
            updateLastSyncTsForFarm(next.getFarm(), 1);
        }
    }

    /**
     * Builds the form-encoded sync body and posts it in the background. Only authorised Basic or
     * Premium users sync, and a second call within 2 seconds is skipped. Every record with
     * synced=0 is sent, and the server returns changes made since lastSyncTs().
     */
    public synchronized void syncRecords(com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate procedureDBDelegate) {
        long currentTimeMillis = java.lang.System.currentTimeMillis() / 1000;
        resetSyncCounts();
        com.melromex.equitrace.UserDetails instance2 = com.melromex.equitrace.UserDetails.getInstance();
        if (instance2 != null && instance2.isAuthorized()) {
            if (!instance2.isBasic() && !instance2.isPremium()) {
                if (procedureDBDelegate != null) {
                    procedureDBDelegate.procedureDBUpdateFailed();
                }
            } else if (currentTimeMillis - this.lastSyncStarted < 2) {
                if (procedureDBDelegate != null) {
                    procedureDBDelegate.procedureDBUpdateSkipped();
                }
            } else {
                this.lastSyncStarted = currentTimeMillis;
                this.procedureDBdelegate = procedureDBDelegate;
                // The nonce ranges from 10,000,000 to 109,999,999 inclusive.
                int nextInt = new java.util.Random().nextInt(100000000) + 10000000;
                long lastSyncTs = lastSyncTs();
                android.util.Log.i(TAG, "syncTS get: " + lastSyncTs);
                java.lang.StringBuilder sb = new java.lang.StringBuilder("nonce=" + nextInt + "&name=" + instance2.getName() + "&farm=" + instance2.getFarmCode() + "&password=" + instance2.getPasswordHash() + "&from=" + lastSyncTs + "&task=procedures");
                if (instance2.isOwner()) {
                    if (instance2.getDefaultRule() != null) {
                        // The enum ordinal is sent as a number, so reordering the rule constants
                        // changes the value the server receives.
                        sb.append(java.lang.String.format(java.util.Locale.ROOT, "&rules=%d", new java.lang.Object[]{java.lang.Integer.valueOf(instance2.getDefaultRule().ordinal())}));
                        sb.append(java.lang.String.format("&rulesState=%s", new java.lang.Object[]{instance2.getDefaultState()}));
                    }
                }
                java.util.List<com.melromex.equitrace.hisa.procedures.model.Procedure> recordsToSync = getRecordsToSync("pending");
                java.util.List<com.melromex.equitrace.hisa.procedures.model.Procedure> recordsToSync2 = getRecordsToSync("administered");
                java.util.Iterator<com.melromex.equitrace.hisa.procedures.model.Procedure> it = recordsToSync.iterator();
                while (it.hasNext()) {
                    com.melromex.equitrace.hisa.procedures.model.Procedure next = it.next();
                    try {
                        // Each record is URL-encoded as UTF-8. A record that fails to encode is
                        // logged and left out of this request, and it stays unsynced for the next
                        // run.
                        sb.append(java.lang.String.format("&pending[]=%s", new java.lang.Object[]{java.net.URLEncoder.encode(next.toString(instance2.getFarmCode()), "utf-8")}));
                    } catch (java.lang.Exception e) {
                        android.util.Log.e(TAG, "ERROR: Unable to encode pending payload: " + next.toString(instance2.getFarmCode()));
                    }
                }
                java.util.Iterator<com.melromex.equitrace.hisa.procedures.model.Procedure> it2 = recordsToSync2.iterator();
                while (it2.hasNext()) {
                    com.melromex.equitrace.hisa.procedures.model.Procedure next2 = it2.next();
                    try {
                        sb.append(java.lang.String.format("&administered[]=%s", new java.lang.Object[]{java.net.URLEncoder.encode(next2.toString(instance2.getFarmCode()), "utf-8")}));
                    } catch (java.lang.Exception e2) {
                        android.util.Log.e(TAG, "ERROR: Unable to encode pending payload: " + next2.toString(instance2.getFarmCode()));
                    }
                }
                android.util.Log.i(TAG, java.lang.String.format("Sending %d pending, %d administered", new java.lang.Object[]{java.lang.Integer.valueOf(recordsToSync.size()), java.lang.Integer.valueOf(recordsToSync2.size())}));
                // The request is sent and the response handled on a background thread. Delegate
                // callbacks from it therefore arrive off the main thread.
                new com.melromex.equitrace.hisa.procedures.db.ProcedureDB.PostTask().execute(new java.lang.String[]{sb.toString()});
            }
        } else if (procedureDBDelegate != null) {
            procedureDBDelegate.procedureDBUpdateFailed();
        }
    }

    // Masks the password hash in a sync payload before it is logged.
    private static java.lang.String redactPassword(java.lang.String payload) {
        // For example, "a=1&password=abc&b=2" becomes "a=1&password=***&b=2". A null payload stays
        // null.
        return payload == null ? null : payload.replaceAll("password=[^&]*", "password=***");
    }

    /**
     * Applies the server's reply. str is the response body and str2 is the request body, which is
     * used only for logging. A null response counts as a failed update.
     */
    private void handleResponse(java.lang.String str, java.lang.String str2) {
        com.melromex.equitrace.UserDetails instance2 = com.melromex.equitrace.UserDetails.getInstance();
        if (str == null) {
            com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate procedureDBDelegate = this.procedureDBdelegate;
            if (procedureDBDelegate != null) {
                procedureDBDelegate.procedureDBUpdateFailed();
                return;
            }
            return;
        }
        android.util.Log.i(TAG, java.lang.String.format("Response length %d", new java.lang.Object[]{java.lang.Integer.valueOf(str.length())}));
        try {
            org.json.JSONObject jSONObject = new org.json.JSONObject(str);
            if (jSONObject.has("hisaId")) {
                // A hisaId from the server is stored only when the user has none yet, so an
                // existing value is never overwritten.
                if (com.melromex.equitrace.UserDetails.getInstance().getHisaId().isEmpty()) {
                    com.melromex.equitrace.UserDetails.getInstance().setHisaId(jSONObject.getString("hisaId"));
                    if (this.procedureDBdelegate != null && jSONObject.getString("hisaId").length() > 0) {
                        this.procedureDBdelegate.userHisaNumberUpdated();
                    }
                }
            }
            // The local keys are read before any inserts, so rows added during this pass are not
            // matched against each other.
            java.util.Set<java.lang.String> procedureSet = procedureSet("pending");
            java.util.Set<java.lang.String> procedureSet2 = procedureSet("administered");
            org.json.JSONArray jSONArray = jSONObject.getJSONArray("pending");
            org.json.JSONArray jSONArray2 = jSONObject.getJSONArray("administered");
            // All pending changes are applied in one transaction. Administered rows below are
            // written outside it.
            this.database.beginTransaction();
            try {
            for (int i = 0; i < jSONArray.length(); i++) {
                com.melromex.equitrace.hisa.procedures.model.Procedure procedure = new com.melromex.equitrace.hisa.procedures.model.Procedure(jSONArray.getJSONObject(i));
                boolean isProcedureFinished = isProcedureFinished(java.lang.System.currentTimeMillis() / 1000, procedure);
                // Rows are matched on microchip plus ts. A known pair is updated and marked
                // synced; an unknown pair is inserted as synced.
                if (procedureSet.contains(com.melromex.equitrace.hisa.procedures.model.Procedure.key(procedure.getMicrochip(), procedure.getTs()))) {
                    updatePendingProcedure(procedure, true);
                    this.pendingProcedureUpdated++;
                } else {
                    insertPendingProcedure(procedure, instance2.getFarmCode(), true);
                    this.pendingProcedureAdded++;
                }
                // A server row that is already finished and not stopped is removed straight after
                // being written, so it never shows as due.
                if (!procedure.isStopped() && isProcedureFinished) {
                    deletePendingProcedure(procedure);
                    this.pendingProcedureDeleted++;
                }
            }
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
            for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                com.melromex.equitrace.hisa.procedures.model.Procedure procedure2 = new com.melromex.equitrace.hisa.procedures.model.Procedure(jSONArray2.getJSONObject(i2));
                if (procedureSet2.contains(com.melromex.equitrace.hisa.procedures.model.Procedure.key(procedure2.getMicrochip(), procedure2.getTs()))) {
                    updateAdministeredHisaDetailsAsSynced(procedure2);
                    this.administeredProcedureUpdated++;
                } else {
                    insertAdministeredProcedure(procedure2, instance2.getFarmCode(), true);
                    this.administeredProcedureAdded++;
                }
            }
            int i3 = this.pendingProcedureAdded;
            if (i3 > 0 || this.pendingProcedureUpdated > 0 || this.pendingProcedureDeleted > 0) {
                android.util.Log.i(TAG, java.lang.String.format("Pending Treatments Added %d, Updated %d, Deleted %d", new java.lang.Object[]{java.lang.Integer.valueOf(i3), java.lang.Integer.valueOf(this.pendingProcedureUpdated), java.lang.Integer.valueOf(this.pendingProcedureDeleted)}));
            }
            int i4 = this.administeredProcedureAdded;
            if (i4 > 0 || this.administeredProcedureUpdated > 0) {
                android.util.Log.i(TAG, java.lang.String.format("Administered Treatments Added %d, Updated %d", new java.lang.Object[]{java.lang.Integer.valueOf(i4), java.lang.Integer.valueOf(this.administeredProcedureUpdated)}));
            }
            // The sync point advances only after every row is applied. A JSON error before this
            // leaves it unchanged, so the next sync asks for the same range again.
            updateLastSyncTs(jSONObject.getLong("from"));
        } catch (org.json.JSONException e) {
            android.util.Log.e(TAG, "ERROR: handleResponse " + e.toString());
            android.util.Log.e(TAG, "ERROR: handleResponse " + e.getMessage());
            android.util.Log.e(TAG, "ERROR: payload: " + redactPassword(str2));
            android.util.Log.e(TAG, "ERROR: response: " + str);
            e.printStackTrace();
            // The failure is reported once (PostTask already reports an empty body), and the
            // delegate is cleared so that PostTask does not report success afterwards.
            if (this.procedureDBdelegate != null) {
                if (str.length() > 0) {
                    this.procedureDBdelegate.procedureDBUpdateFailed();
                }
                this.procedureDBdelegate = null;
            }
        }
    }

    /**
     * Returns the microchip+ts keys of every row in the table str. The name is concatenated into
     * the SQL, so str must be "pending" or "administered".
     */
    public java.util.Set<java.lang.String> procedureSet(java.lang.String str) {
        java.util.HashSet<java.lang.String> hashSet = new java.util.HashSet<>();
        android.database.Cursor rawQuery = this.database.rawQuery("select microchip,ts from " + str, null);
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            hashSet.add(com.melromex.equitrace.hisa.procedures.model.Procedure.key(rawQuery.getString(0), rawQuery.getLong(1)));
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return hashSet;
    }

    /**
     * Loads every row with synced=0 from table str, which must be one of the two table names. The
     * duration column goes into repeatDays, and list flags greater than 0 count as true.
     */
    public java.util.List<com.melromex.equitrace.hisa.procedures.model.Procedure> getRecordsToSync(java.lang.String str) {
        android.database.Cursor rawQuery = this.database.rawQuery("select microchip,repeat,startTS,duration,ts,user,name,lastGiven,updated,stoppedTS,timezone,timezoneS,notes ,vet,latitude,longitude,vetList,farrierList,dentistList, staffList, horseHisaId, vetHisaId, result, condition, structure from " + str + " where synced=0", null);
        rawQuery.moveToFirst();
        java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList = new java.util.ArrayList<>();
        while (!rawQuery.isAfterLast()) {
            com.melromex.equitrace.hisa.procedures.model.Procedure procedure = new com.melromex.equitrace.hisa.procedures.model.Procedure();
            procedure.setMicrochip(rawQuery.getString(0));
            procedure.setRepeat(rawQuery.getInt(1));
            procedure.setStartDate(rawQuery.getLong(2));
            procedure.setRepeatDays(rawQuery.getInt(3));
            procedure.setTs(rawQuery.getLong(4));
            procedure.setUser(rawQuery.getString(5));
            procedure.setName(rawQuery.getString(6));
            procedure.setLastGiven(rawQuery.getLong(7));
            procedure.setUpdated(rawQuery.getLong(8));
            procedure.setStoppedTS(rawQuery.getLong(9));
            procedure.setTimezone(rawQuery.getString(10));
            procedure.setTimezoneS(rawQuery.getInt(11));
            procedure.setNotesToAdd(rawQuery.getString(12));
            procedure.setVet(rawQuery.getString(13));
            procedure.setLatitude(rawQuery.getFloat(14));
            procedure.setLongitude(rawQuery.getFloat(15));
            procedure.setVetList(rawQuery.getInt(16) > 0);
            procedure.setFarrierList(rawQuery.getInt(17) > 0);
            procedure.setDentistList(rawQuery.getInt(18) > 0);
            procedure.setStaffList(rawQuery.getInt(19) > 0);
            procedure.setHorseHisaId(rawQuery.getString(20));
            procedure.setVetHisaId(rawQuery.getString(21));
            procedure.setResult(rawQuery.getString(22));
            procedure.setCondition(rawQuery.getString(23));
            procedure.setStructure(rawQuery.getString(24));
            arrayList.add(procedure);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return arrayList;
    }

    public void resetSyncCounts() {
        this.pendingProcedureAdded = 0;
        this.pendingProcedureUpdated = 0;
        this.pendingProcedureDeleted = 0;
        this.administeredProcedureAdded = 0;
        this.administeredProcedureUpdated = 0;
    }

    /**
     * Reads the per-farm key "ProcedureSyncTS_<farm>". If that is 0 or missing, it falls back to
     * the key without a farm, and then to 0.
     */
    public long lastSyncTs() {
        long j = this.sharedPreferences.getLong(java.lang.String.format("%s_%s", PROCEDURE_SYNC_TS, com.melromex.equitrace.UserDetails.getInstance().getFarmCode()), 0);
        return j <= 0 ? this.sharedPreferences.getLong(PROCEDURE_SYNC_TS, 0) : j;
    }

    public void updateLastSyncTs(long j) {
        android.content.SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putLong(java.lang.String.format("%s_%s", PROCEDURE_SYNC_TS, com.melromex.equitrace.UserDetails.getInstance().getFarmCode()), j);
        edit.apply();
        android.util.Log.i(TAG, "syncTS set: " + j);
    }

    public void updateLastSyncTsForFarm(java.lang.String str, long j) {
        android.content.SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putLong(java.lang.String.format("%s_%s", PROCEDURE_SYNC_TS, str), j);
        edit.apply();
        android.util.Log.i(TAG, "syncTS set: " + j + " for farm: " + str);
    }

    public java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> getProceduresDueNow(java.lang.String str) {
        return getProceduresDueNow(str, 0);
    }

    /**
     * Lists pending procedures due around now. Finished ones are marked stopped on the way and
     * left out. str limits the list to one microchip when it is not null, and i > 0 caps the
     * number of rows read.
     */
    public java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> getProceduresDueNow(java.lang.String str, int i) {
        java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList = new java.util.ArrayList<>();
        java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> pendingProcedures = getPendingProcedures(str, i);
        long currentTimeMillis = java.lang.System.currentTimeMillis() / 1000;
        long j = 3600 + currentTimeMillis;
        for (com.melromex.equitrace.hisa.procedures.model.Procedure next : pendingProcedures) {
            next.getTs();
            long startDate = next.getStartDate() - 3600;
            int repeatInterval = next.getRepeatInterval();
            // An interval of 0 is treated as 1, so the division below can never be by zero.
            if (repeatInterval == 0) {
                repeatInterval = 1;
            }
            long startDate2 = next.getStartDate();
            long j2 = (long) repeatInterval;
            long j3 = startDate2 + (((long) 24) * j2 * 3600);
            long startOfHourOfDay = com.melromex.equitrace.repro.db.MareData.startOfHourOfDay(next.getStartDate(), 0);
            if (isProcedureFinished(currentTimeMillis, next)) {
                removePendingProcedure(next);
            } else {
                // The procedure counts as not yet given when lastGiven is earlier than 65% of the
                // way from the start hour to ts. The division is integer. For example, a start
                // hour of 36000 and a ts of 46000 give 36000 + 10000*65/100 = 42500.
                long j4 = startOfHourOfDay + (((next.getTs() - startOfHourOfDay) * 65) / 100);
                // Rounds (now - 1 hour) down to a multiple of the interval, counted from
                // startDate. For example, start 1000, interval 300 and now 5000 give
                // (5000-3600-1000)/300 = 1, so the result is 1300. When the interval is 1 this is
                // simply now - 3600.
                long startDate3 = next.getStartDate() + (j2 * (((currentTimeMillis - 3600) - next.getStartDate()) / j2));
                // A row is due only if it is not yet given, falls before one hour from now, is at
                // most one hour before startDate, and is within the interval counted in days from
                // startDate.
                if (next.getLastGiven() < j4 && startDate3 < j && startDate3 >= startDate && startDate3 <= j3) {
                    arrayList.add(next);
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns null when the database cannot be opened. Rows are newest start first, and only rows
     * that are not stopped are read. The farm falls back to the logged-in user's farm when
     * initializeForFarm has not set one.
     */
    public java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> getPendingProcedures(java.lang.String str, int i) {
        java.lang.String str2 = str;
        java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList = new java.util.ArrayList<>();
        boolean z = true;
        if (this.database == null && !open()) {
            android.util.Log.e(TAG, "ERROR: Unable to open procedures DB.");
            return null;
        }
        com.melromex.equitrace.HorseDB instance2 = com.melromex.equitrace.HorseDB.getInstance();
        java.lang.String str3 = "select name, ts, microchip, startTS, lastGiven, timezoneS, rowid, repeat, duration, vetList, farrierList, dentistList, staffList from pending where farm=? and stoppedTS=0 ";
        if (str2 != null) {
            str3 = str3 + "and microchip=? order by startTS desc";
            z = false;
        } else {
            str3 = str3 + "order by startTS desc";
        }
        if (i > 0) {
            str3 = str3 + java.lang.String.format(java.util.Locale.ROOT, " limit %d", new java.lang.Object[]{java.lang.Integer.valueOf(i)});
        }
        java.lang.String farm = this.farmcode == null ? com.melromex.equitrace.UserDetails.getInstance().getFarmCode() : this.farmcode;
        java.lang.String[] strArr = str2 != null ? new java.lang.String[]{farm, str2} : new java.lang.String[]{farm};
        android.database.Cursor rawQuery = this.database.rawQuery(str3, strArr);
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            java.lang.String string = rawQuery.getString(2);
            com.melromex.equitrace.Horse searchableHorse = instance2.getSearchableHorse(string);
            if (searchableHorse != null) {
                if (!searchableHorse.isOffProperty()) {
                    java.lang.String string2 = rawQuery.getString(0);
                    long j = rawQuery.getLong(1);
                    long j2 = rawQuery.getLong(3);
                    long j3 = rawQuery.getLong(4);
                    int i2 = rawQuery.getInt(5);
                    // The rowid is kept as the scheduled key. removePendingProcedure and local
                    // updatePendingProcedure calls match on it.
                    int i3 = rawQuery.getInt(6);
                    int i4 = rawQuery.getInt(7);
                    int i5 = rawQuery.getInt(8);
                    boolean z2 = rawQuery.getInt(9) == 1;
                    boolean z3 = rawQuery.getInt(10) == 1;
                    boolean z4 = rawQuery.getInt(11) == 1;
                    boolean z5 = rawQuery.getInt(12) == 1;
                    com.melromex.equitrace.hisa.procedures.model.Procedure procedure = new com.melromex.equitrace.hisa.procedures.model.Procedure(string2);
                    procedure.setStartDate(j2);
                    procedure.setMicrochip(string);
                    procedure.setLastGiven(j3);
                    procedure.setTimezoneS(i2);
                    procedure.setTs(j);
                    procedure.setScheduledKey(i3);
                    procedure.setRepeat(i4);
                    procedure.setDuration(i5);
                    procedure.setRepeatDays(i5);
                    procedure.setVetList(z2);
                    procedure.setFarrierList(z3);
                    procedure.setDentistList(z4);
                    procedure.setStaffList(z5);
                    // Procedures for sold or deceased horses are marked stopped and queued for
                    // upload instead of being listed.
                    if (searchableHorse.isSold() || searchableHorse.isDeceased()) {
                        removePendingProcedure(procedure);
                    } else {
                        arrayList.add(procedure);
                    }
                }
            }
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return arrayList;
    }

    /**
     * Lists administered rows with ts after j, oldest first, and when j2 > 0 only those whose
     * lastGiven is before j2. Uses farmcode as set by initializeForFarm. Rows for unknown horses,
     * and for horses the user is not allowed when access is limited, are skipped. Returns null
     * when the database cannot be opened.
     */
    public java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> getAdministeredProcedures(long j, long j2) {
        java.lang.String str;
        java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList = new java.util.ArrayList<>();
        com.melromex.equitrace.UserDetails instance2 = com.melromex.equitrace.UserDetails.getInstance();
        instance2.getHisaUsers();
        if (this.database == null && !open()) {
            android.util.Log.e(TAG, "ERROR: Unable to open procedures DB.");
            return null;
        }
        com.melromex.equitrace.HorseDB instance3 = com.melromex.equitrace.HorseDB.getInstance();
        if (j2 > 0) {
            str = "select name, microchip, frequency, ts, administeredTS, duration, startTS, treatmentTimes, timezoneS, user, notes, vet, horseHisaId, vetHisaId, hisaSentTS, rowid, result, condition, structure, lastGiven from administered where farm=? and ts > ?" + java.lang.String.format(java.util.Locale.ROOT, " and lastGiven < %d", new java.lang.Object[]{java.lang.Long.valueOf(j2)});
        } else {
            str = "select name, microchip, frequency, ts, administeredTS, duration, startTS, treatmentTimes, timezoneS, user, notes, vet, horseHisaId, vetHisaId, hisaSentTS, rowid, result, condition, structure, lastGiven from administered where farm=? and ts > ?";
        }
        android.database.Cursor rawQuery = this.database.rawQuery(str + " order by ts asc", new java.lang.String[]{this.farmcode, java.lang.String.valueOf(j)});
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            java.lang.String string = rawQuery.getString(0);
            java.lang.String string2 = rawQuery.getString(1);
            com.melromex.equitrace.Horse searchableHorse = instance3.getSearchableHorse(string2);
            if (searchableHorse == null) {
                rawQuery.moveToNext();
            } else if (!instance2.isLimitedHorse() || instance2.isLimitedHorseAllowed(searchableHorse.getMicrochip())) {
                long j3 = rawQuery.getLong(3);
                rawQuery.getLong(4);
                rawQuery.getInt(5);
                rawQuery.getLong(6);
                rawQuery.getString(7);
                rawQuery.getLong(8);
                java.lang.String string4 = rawQuery.getString(9);
                rawQuery.getString(10);
                rawQuery.getString(11);
                rawQuery.getString(12);
                rawQuery.getString(13);
                rawQuery.getInt(14);
                int i3 = rawQuery.getInt(15);
                java.lang.String string9 = rawQuery.getString(16);
                java.lang.String string10 = rawQuery.getString(17);
                java.lang.String string11 = rawQuery.getString(18);
                long j7 = rawQuery.getLong(19);
                com.melromex.equitrace.hisa.procedures.model.Procedure procedure = new com.melromex.equitrace.hisa.procedures.model.Procedure(string);
                procedure.setMicrochip(string2);
                procedure.setTs(j3);
                procedure.setResult(string9);
                procedure.setUser(string4);
                procedure.setStartDate(j);
                procedure.setScheduledKey(i3);
                procedure.setLastGiven(j7);
                procedure.setCondition(string10);
                procedure.setStructure(string11);
                arrayList.add(procedure);
                rawQuery.moveToNext();
            } else {
                rawQuery.moveToNext();
            }
        }
        rawQuery.close();
        return arrayList;
    }

    /**
     * Expands procedures into one PendingDrug per occurrence that is due on the calendar's day and
     * not yet given. The calendar passed in is changed: it is left at 23:59:59 of that day. Only
     * procedures whose vet, farrier, dentist or staff flag matches a true z2..z5 are considered.
     */
    public java.util.ArrayList<com.melromex.equitrace.treatments.PendingDrug> getPendingProceduresAsPendingDrugs(java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList, java.util.Calendar calendar, boolean z, boolean z2, boolean z3, boolean z4, boolean z5) {
        // Fields 11-14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Together these give the
        // day window from midnight to 23:59:59 in the calendar's time zone.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        long timeInMillis = calendar.getTimeInMillis() / 1000;
        calendar.set(11, 23);
        calendar.set(12, 59);
        calendar.set(13, 59);
        calendar.set(14, 0);
        long timeInMillis2 = calendar.getTimeInMillis() / 1000;
        java.util.ArrayList<com.melromex.equitrace.treatments.PendingDrug> arrayList2 = new java.util.ArrayList<>();
        java.util.HashMap<java.lang.String, com.melromex.equitrace.Horse> horsesHashMap = com.melromex.equitrace.HorseDB.getInstance().getHorsesHashMap();
        long currentTimeMillis = java.lang.System.currentTimeMillis() / 1000;
        for (com.melromex.equitrace.hisa.procedures.model.Procedure next : arrayList) {
            if ((z2 && next.isVetList()) || (z3 && next.isFarrierList()) || (z4 && next.isDentistList()) || (z5 && next.isStaffList())) {
                long startDate = next.getStartDate();
                long endDate = next.endsAtDate().getTime() / 1000;
                // If the computed end is before the start, the procedure is given a one-day
                // window.
                if (endDate < startDate) {
                    endDate = startDate + 86400;
                }
                long startOfHourOfDay = com.melromex.equitrace.repro.db.MareData.startOfHourOfDay(next.getStartDate(), 0);
                int repeatSeconds = next.getRepeatDays() * 86400;
                long dueDate;
                if (startDate > endDate && next.getRepeat() > 0) {
                    int repeat = next.getRepeat();
                    dueDate = startDate + repeat * 86400L;
                    endDate += repeat * 86400L;
                } else {
                    dueDate = startDate;
                }
                // Steps through the occurrences repeatSeconds apart. It stops at the end of the
                // procedure or at the end of the chosen day, whichever comes first.
                for (; dueDate <= endDate && dueDate < timeInMillis2; dueDate = repeatSeconds + dueDate) {
                    // The given-threshold is 65% of the way from the previous occurrence (or, on
                    // the first pass, from the start hour) to this due time. For example, a
                    // previous due time of 0 and a next due time of 86400 give 56160; a lastGiven
                    // before that still leaves this occurrence pending.
                    long givenThreshold = startOfHourOfDay + (((dueDate - startOfHourOfDay) * 65) / 100);
                    if (next.getLastGiven() < givenThreshold && dueDate >= timeInMillis && dueDate < timeInMillis2 && dueDate >= startDate && dueDate < endDate) {
                        java.lang.String microchip = next.getMicrochip();
                        java.util.Calendar instance2 = java.util.Calendar.getInstance();
                        instance2.setTimeInMillis(dueDate * 1000);
                        com.melromex.equitrace.HorseLocation currentHorseLocation = com.melromex.equitrace.HorseDrugDB.getInstance().getCurrentHorseLocation(microchip);
                        // get(11) is HOUR_OF_DAY of the due time. The final flag marks an
                        // occurrence as overdue when it fell more than 30 minutes (1800 s) before
                        // now.
                        arrayList2.add(new com.melromex.equitrace.treatments.PendingDrug(horsesHashMap.get(microchip), next, instance2.get(11), currentHorseLocation, dueDate < currentTimeMillis - 1800));
                    }
                    // A zero repeat would loop forever on the same due time, so a one-off
                    // procedure gets only a single check.
                    if (repeatSeconds == 0) {
                        break;
                    }
                    // The next threshold is measured from this occurrence, not from the original
                    // start.
                    startOfHourOfDay = dueDate;
                }
            }
        }
        return arrayList2;
    }

    /**
     * Every procedure gets its update because |= does not short-circuit. A single sync follows
     * only if at least one of them changed.
     */
    public void bringForwardProcedures(java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList) {
        boolean z = false;
        for (com.melromex.equitrace.hisa.procedures.model.Procedure updateIfMissedYesterday : arrayList) {
            z |= updateIfMissedYesterday.updateIfMissedYesterday();
        }
        if (z) {
            syncRecords((com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate) null);
        }
    }

    public void insertPendingProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure, java.lang.String str, boolean z) {
        android.database.sqlite.SQLiteStatement compileStatement = this.database.compileStatement(java.lang.String.format(java.util.Locale.ROOT, "insert into pending (microchip, frequency, repeat, startTS, duration, ts, treatmentTimes, user, name, lastGiven, synced, updated, farm, stoppedTS, timezone, timezoneS, notes, vet, latitude, longitude, farm, repeat, condition, structure, vetList, farrierList, dentistList, staffList) values (?,?,?,?,? ,?,?,?,?,? ,%d,?,?,?,? ,?,?,?,?,? ,?,?,?,?,?,?,?,?)", new java.lang.Object[]{java.lang.Integer.valueOf(z ? 1 : 0)}));
        bindValuesAndExecute(procedure.getMicrochip(), procedure, str, compileStatement, false);
    }

    public long insertAdministeredProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure, java.lang.String str, boolean z) {
        android.database.sqlite.SQLiteStatement compileStatement = this.database.compileStatement(java.lang.String.format(java.util.Locale.ROOT, "insert into administered (microchip, frequency, repeat, startTS, duration, ts, treatmentTimes, user, name, lastGiven, synced, updated, farm, stoppedTS, timezone, timezoneS, notes, vet, latitude, longitude, farm, repeat, administeredTS, horseHisaId, vetHisaId, result, condition, structure, hisaSentTS) values (?,?,?,?,? ,?,?,?,?,? ,%d,?,?,?,? ,?,?,?,?,? ,?,?,?,?,?,?,?,?, ?)", new java.lang.Object[]{java.lang.Integer.valueOf(z ? 1 : 0)}));
        return bindValuesAndExecute(procedure.getMicrochip(), procedure, str, compileStatement, true);
    }

    /**
     * Binds one Procedure into either insert statement. Because synced is written into the SQL as
     * a literal, every column after it sits one placeholder earlier: placeholder 11 is updated, 12
     * is farm and so on. When z is true (administered), placeholders 22-25 are administeredTS,
     * horseHisaId, vetHisaId and result, and the last four move up by four. Pending therefore uses
     * 27 placeholders and administered 28. Adding a column to either insert means shifting these
     * indexes to match. The return value is the procedure's ts, not a row id.
     */
    private long bindValuesAndExecute(java.lang.String str, com.melromex.equitrace.hisa.procedures.model.Procedure procedure, java.lang.String str2, android.database.sqlite.SQLiteStatement sQLiteStatement, boolean z) {
        long currentTimeMillis = java.lang.System.currentTimeMillis() / 1000;
        sQLiteStatement.clearBindings();
        sQLiteStatement.bindString(1, str);
        sQLiteStatement.bindString(2, procedure.getFrequency());
        sQLiteStatement.bindLong(3, (long) procedure.getRepeat());
        if (procedure.getStartDate() == null) {
            sQLiteStatement.bindNull(4);
        } else {
            sQLiteStatement.bindLong(4, procedure.getStartDate().longValue());
        }
        sQLiteStatement.bindLong(5, (long) procedure.getRepeatDays());
        sQLiteStatement.bindLong(6, procedure.getTsLong());
        sQLiteStatement.bindString(7, procedure.treatmentTimesAsString());
        sQLiteStatement.bindString(8, procedure.getUser());
        if (procedure.getName() == null) {
            sQLiteStatement.bindNull(9);
        } else {
            sQLiteStatement.bindString(9, procedure.getName());
        }
        if (procedure.getLastGiven() == null) {
            sQLiteStatement.bindNull(10);
        } else {
            sQLiteStatement.bindLong(10, procedure.getLastGiven().longValue());
        }
        sQLiteStatement.bindLong(11, currentTimeMillis);
        sQLiteStatement.bindString(12, str2);
        if (procedure.getStoppedTS() == null) {
            sQLiteStatement.bindNull(13);
        } else {
            sQLiteStatement.bindLong(13, procedure.getStoppedTS().longValue());
        }
        sQLiteStatement.bindString(14, procedure.getTimezone());
        sQLiteStatement.bindLong(15, (long) procedure.getTimezoneS());
        sQLiteStatement.bindString(16, procedure.getNotesToAdd());
        sQLiteStatement.bindString(17, procedure.getVet());
        sQLiteStatement.bindDouble(18, (double) procedure.getLatitude());
        sQLiteStatement.bindDouble(19, (double) procedure.getLongitude());
        sQLiteStatement.bindString(20, str2);
        sQLiteStatement.bindLong(21, (long) procedure.getRepeat());
        int i = 22;
        if (z) {
            sQLiteStatement.bindLong(22, procedure.getGivenDateLong());
            sQLiteStatement.bindString(23, procedure.getHorseHisaId());
            sQLiteStatement.bindString(24, procedure.getVetHisaId());
            sQLiteStatement.bindString(25, procedure.getResult());
            i = 26;
        }
        sQLiteStatement.bindString(i, procedure.getCondition());
        sQLiteStatement.bindString(i + 1, procedure.getStructure());
        int i3 = i + 2;
        if (!z) {
            int i4 = i + 3;
            sQLiteStatement.bindLong(i3, procedure.isVetList() ? 1 : 0);
            int i5 = i + 4;
            sQLiteStatement.bindLong(i4, procedure.isFarrierList() ? 1 : 0);
            int i6 = i + 5;
            sQLiteStatement.bindLong(i5, procedure.isDentistList() ? 1 : 0);
            sQLiteStatement.bindLong(i6, procedure.isStaffList() ? 1 : 0);
        } else {
            sQLiteStatement.bindLong(i3, (long) procedure.getHisaSentTS());
        }
        sQLiteStatement.execute();
        return procedure.getTsLong();
    }

    /**
     * Returns the newest pending (z false) or administered (z true) row for the farm. It is
     * filtered by name when str2 is not empty and by microchip when str is not null. Because of
     * limit 1, at most one row is read.
     */
    public com.melromex.equitrace.hisa.procedures.model.Procedure mostRecentProcedureOfName(java.lang.String str, java.lang.String str2, boolean z) {
        boolean z2;
        java.util.ArrayList<java.lang.String> args = new java.util.ArrayList<>();
        args.add(com.melromex.equitrace.UserDetails.getInstance().getFarmCode());
        java.lang.String format = java.lang.String.format(java.util.Locale.getDefault(), "select name, ts, microchip, startTS, lastGiven, timezoneS, rowid, repeat, frequency, lastGiven, duration from %s where farm=? ", new java.lang.Object[]{z ? "administered" : "pending"});
        if (!(str2 == null || str2.isEmpty())) {
            format = format + " and name = ?";
            args.add(str2);
        }
        if (str != null) {
            format = format + " and microchip = ? order by ts desc limit 1";
            args.add(str);
            z2 = false;
        } else {
            format = format + " order by ts desc limit 1";
            z2 = true;
        }
        com.melromex.equitrace.HorseDB instance2 = com.melromex.equitrace.HorseDB.getInstance();
        android.database.Cursor rawQuery = this.database.rawQuery(format, args.toArray(new java.lang.String[0]));
        rawQuery.moveToFirst();
        com.melromex.equitrace.hisa.procedures.model.Procedure procedure = null;
        while (!rawQuery.isAfterLast()) {
            com.melromex.equitrace.Horse searchableHorse = instance2.getSearchableHorse(rawQuery.getString(2));
            if (searchableHorse != null) {
                if (!searchableHorse.isOffProperty()) {
                    java.lang.String string = rawQuery.getString(0);
                    rawQuery.getLong(1);
                    long j2 = rawQuery.getLong(3);
                    long j3 = rawQuery.getLong(4);
                    rawQuery.getLong(5);
                    int i2 = rawQuery.getInt(6);
                    int i3 = rawQuery.getInt(7);
                    java.lang.String string2 = rawQuery.getString(8);
                    int i4 = rawQuery.getInt(10);
                    procedure = new com.melromex.equitrace.hisa.procedures.model.Procedure(string);
                    procedure.setMicrochip(rawQuery.getString(2));
                    procedure.setStartDate(j2);
                    procedure.setLastGiven(j3);
                    procedure.setScheduledKey(i2);
                    procedure.setRepeat(i3);
                    procedure.setFrequency(string2);
                    procedure.setRepeatDays(i4);
                    if (searchableHorse.isSold() || searchableHorse.isDeceased()) {
                        removePendingProcedure(procedure);
                    } else if (!z && !procedure.isStopped()
                            && isProcedureFinished((java.lang.System.currentTimeMillis() / 1000) - 3600, procedure)) {
                        removePendingProcedure(procedure);
                    }
                }
            }
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return procedure;
    }

    /**
     * Does not delete the row. It stamps stoppedTS and updated with now and sets synced=0, so the
     * stop is uploaded on the next sync. Errors are swallowed; the transaction then ends without
     * committing.
     */
    private void removePendingProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        try {
            this.database.beginTransaction();
            android.database.sqlite.SQLiteStatement compileStatement = this.database.compileStatement("update pending set stoppedTS = ?, updated = ?, synced = 0 where microchip = ? and rowid = ?");
            compileStatement.bindLong(1, java.lang.System.currentTimeMillis() / 1000);
            compileStatement.bindLong(2, java.lang.System.currentTimeMillis() / 1000);
            compileStatement.bindString(3, procedure.getMicrochip());
            compileStatement.bindLong(4, (long) procedure.getScheduledKey());
            compileStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (java.lang.Exception e) {
        } finally {
            this.database.endTransaction();
        }
    }

    private void updateProcedureForRepeat(com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        try {
            this.database.beginTransaction();
            android.database.sqlite.SQLiteStatement compileStatement = this.database.compileStatement("update pending set startTS = ?, updated = ?, lastGiven = 0, synced = 0 where microchip = ? and ts = ?");
            compileStatement.bindLong(1, procedure.getStartDate().longValue());
            compileStatement.bindLong(2, java.lang.System.currentTimeMillis() / 1000);
            compileStatement.bindString(3, procedure.getMicrochip());
            compileStatement.bindLong(4, procedure.getTsLong());
            compileStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (java.lang.Exception e) {
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Decides whether a procedure needs no further doses as of time j. A repeat of 2 never
     * finishes. A "once" or repeat-1 procedure finishes as soon as lastGiven is positive and
     * before j.
     */
    private boolean isProcedureFinished(long j, com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        java.util.Date startOfDay = com.melromex.equitrace.utils.TimeUtils.startOfDay(procedure.getStartDate().longValue() * 1000);
        if (procedure.getRepeat() == 2) {
            return false;
        }
        if ((procedure.getFrequency().compareToIgnoreCase("once") != 0 && procedure.getRepeat() != 1)
                || procedure.getLastGiven() <= 0 || procedure.getLastGiven() >= j) {
            // A q24h procedure with a duration of 1 finishes after its single dose, on the same
            // lastGiven test as "once".
            if (procedure.getFrequency().compareToIgnoreCase("q24h") == 0 && procedure.getDuration() == 1) {
                return procedure.getLastGiven() > 0 && procedure.getLastGiven() < j;
            }
            if (procedure.getStoppedTS() > 0) {
                return true;
            }
            // The grace checks below use the wall clock, not j. Callers passing a shifted j still
            // get this part measured from now.
            long now = java.lang.System.currentTimeMillis() / 1000;
            long endDate;
            if (procedure.getEndDate() == 0L) {
                // With no stored end date, the end is startDate plus the duration in whole days.
                // For example, a start of 0 and a duration of 3 give 259200.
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
            // Without treatment times there is no last dose to check, so the procedure stays open
            // until a grace period or a stop ends it.
            if (procedure.getTreatmentTimesArray().size() == 0) {
                return false;
            }
            // Otherwise the procedure finishes only when lastGiven is no earlier than one hour
            // before every treatment time on its last day. For example, with a duration of 3 and
            // times 8 and 20, the latest check is startOfDay + 20*3600 + 2*86400 - 3600 =
            // startOfDay + 241200.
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
     * and have ts after j. The horse must be on the property and flagged for reporting. When z is
     * true, rows are grouped by microchip.
     */
    public java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> getHisaProceduresToSend(long j, long j2, boolean z) {
        java.util.ArrayList<com.melromex.equitrace.hisa.procedures.model.Procedure> arrayList = new java.util.ArrayList<>();
        com.melromex.equitrace.UserDetails instance2 = com.melromex.equitrace.UserDetails.getInstance();
        java.util.HashSet<java.lang.String> hisaUsers = instance2.getHisaUsers();
        if (this.database != null || open()) {
            com.melromex.equitrace.HorseDB instance3 = com.melromex.equitrace.HorseDB.getInstance();
            java.lang.String str = "select name, microchip, frequency, ts, administeredTS, duration, startTS, treatmentTimes, timezoneS, user, notes, vet, horseHisaId, vetHisaId, hisaSentTS, rowid, result, condition, structure, lastGiven from administered where farm=? and horseHisaId != '' and horseHisaId != '-1' and ts > ?";
            if (j2 > 0) {
                str = str + java.lang.String.format(java.util.Locale.ROOT, " and lastGiven < %d", new java.lang.Object[]{java.lang.Long.valueOf(j2)});
            }
            if (z) {
                str = str + " order by microchip, ts asc";
            } else {
                str = str + " order by ts asc";
            }
            android.database.Cursor rawQuery = this.database.rawQuery(str, new java.lang.String[]{this.farmcode, java.lang.String.valueOf(j)});
            rawQuery.moveToFirst();
            while (!rawQuery.isAfterLast()) {
                java.lang.String string = rawQuery.getString(0);
                java.lang.String string2 = rawQuery.getString(1);
                com.melromex.equitrace.Horse searchableHorse = instance3.getSearchableHorse(string2);
                if (searchableHorse == null || searchableHorse.isOffProperty() || !searchableHorse.isReportToHISA()) {
                    rawQuery.moveToNext();
                } else if (instance2.isLimitedHorse() && !instance2.isLimitedHorseAllowed(searchableHorse.getMicrochip())) {
                    rawQuery.moveToNext();
                } else {
                    long j3 = rawQuery.getLong(3);
                    rawQuery.getLong(4);
                    rawQuery.getInt(5);
                    rawQuery.getLong(6);
                    rawQuery.getString(7);
                    rawQuery.getLong(8);
                    java.lang.String string3 = rawQuery.getString(9);
                    rawQuery.getString(10);
                    rawQuery.getString(11);
                    java.lang.String string4 = rawQuery.getString(12);
                    java.lang.String string5 = rawQuery.getString(13);
                    int i = rawQuery.getInt(14);
                    int i2 = rawQuery.getInt(15);
                    java.lang.String string6 = rawQuery.getString(16);
                    java.lang.String string7 = rawQuery.getString(17);
                    java.lang.String string8 = rawQuery.getString(18);
                    long j4 = rawQuery.getLong(19);
                    // When hisaUsers is null any user's rows qualify. Otherwise the user must be
                    // in the set or match the current user's name, ignoring case.
                    if (i == 0 && (hisaUsers == null || hisaUsers.contains(string3) || string3.compareToIgnoreCase(instance2.getName()) == 0)) {
                        com.melromex.equitrace.hisa.procedures.model.Procedure procedure = new com.melromex.equitrace.hisa.procedures.model.Procedure(string);
                        procedure.setMicrochip(string2);
                        procedure.setTs(j3);
                        procedure.setResult(string6);
                        procedure.setUser(string3);
                        procedure.setStartDate(j);
                        procedure.setScheduledKey(i2);
                        procedure.setHorseHisaId(string4);
                        procedure.setVetHisaId(string5);
                        procedure.setLastGiven(j4);
                        procedure.setCondition(string7);
                        procedure.setStructure(string8);
                        arrayList.add(procedure);
                    }
                    rawQuery.moveToNext();
                }
            }
            rawQuery.close();
            return arrayList;
        }
        android.util.Log.e(TAG, "ERROR: Unable to open procedures DB.");
        return null;
    }

    /**
     * Matches on microchip+ts and marks the row synced. It returns true even when the update
     * throws.
     */
    public boolean updateAdministeredHisaDetailsAsSynced(com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        try {
            this.database.beginTransaction();
            android.database.sqlite.SQLiteStatement compileStatement = this.database.compileStatement("update administered set synced=1, hisaSentTS=?, horseHisaId=? where microchip=? and ts=?");
            compileStatement.bindLong(1, (long) procedure.getHisaSentTS());
            compileStatement.bindString(2, procedure.getHorseHisaId());
            compileStatement.bindString(3, procedure.getMicrochip());
            compileStatement.bindLong(4, procedure.getTs());
            compileStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "ERROR: updating Procedure DB " + e.getLocalizedMessage());
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Matches on rowid through the scheduled key and sets synced=0, so the change is uploaded on
     * the next sync. It returns true even when the update throws.
     */
    public boolean updateAdministeredHisaDetails(com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        try {
            this.database.beginTransaction();
            android.database.sqlite.SQLiteStatement compileStatement = this.database.compileStatement("update administered set horseHisaId=?,hisaSentTS=?, updated=?, synced=0 where microchip=? and rowid=?");
            compileStatement.bindString(1, procedure.getHorseHisaId());
            compileStatement.bindLong(2, (long) procedure.getHisaSentTS());
            compileStatement.bindLong(3, procedure.getUpdated());
            compileStatement.bindString(4, procedure.getMicrochip());
            compileStatement.bindLong(5, (long) procedure.getScheduledKey());
            compileStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } catch (java.lang.Exception e) {
            android.util.Log.e(TAG, "ERROR: updating Procedure DB " + e.getLocalizedMessage());
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Stops the procedure at the current time, saves it as an unsynced local edit and starts a
     * sync without a delegate.
     */
    public void stopPendingProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        long timeInMillis = java.util.Calendar.getInstance().getTimeInMillis() / 1000;
        procedure.setStoppedTS(java.lang.Long.valueOf(timeInMillis));
        procedure.setUpdated(timeInMillis);
        updatePendingProcedure(procedure, false);
        syncRecords((com.melromex.equitrace.hisa.procedures.db.ProcedureDBDelegate) null);
    }

    /**
     * When z is true the values come from the server: the row is matched on microchip+ts and
     * marked synced. When z is false it is a local edit: the row is matched on rowid through the
     * scheduled key and marked unsynced. The duration column takes repeatDays.
     */
    public void updatePendingProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure, boolean z) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("synced", java.lang.Integer.valueOf(z ? 1 : 0));
        contentValues.put("lastGiven", procedure.getLastGiven());
        contentValues.put("stoppedTS", procedure.getStoppedTS());
        contentValues.put("horseHisaId", procedure.getHorseHisaId());
        contentValues.put("result", procedure.getResult());
        contentValues.put("condition", procedure.getCondition());
        contentValues.put("structure", procedure.getStructure());
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("updated", java.lang.Long.valueOf(procedure.getUpdated()));
        contentValues.put("repeat", java.lang.Integer.valueOf(procedure.getRepeat()));
        contentValues.put("duration", java.lang.Integer.valueOf(procedure.getRepeatDays()));
        contentValues.put("vetList", java.lang.Boolean.valueOf(procedure.isVetList()));
        contentValues.put("farrierList", java.lang.Boolean.valueOf(procedure.isFarrierList()));
        contentValues.put("dentistList", java.lang.Boolean.valueOf(procedure.isDentistList()));
        contentValues.put("staffList", java.lang.Boolean.valueOf(procedure.isStaffList()));
        if (z) {
            this.database.update("pending", contentValues, "microchip = ? and ts = ?", new java.lang.String[]{procedure.getMicrochip(), java.lang.String.valueOf(procedure.getTs())});
        } else {
            this.database.update("pending", contentValues, "microchip = ? and rowid = ?", new java.lang.String[]{procedure.getMicrochip(), java.lang.String.valueOf(procedure.getScheduledKey())});
        }
    }

    /**
     * Matches on microchip+ts and logs how many rows changed.
     */
    public void updateAdministeredProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure, boolean z) {
        android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put("repeat", java.lang.Integer.valueOf(procedure.getRepeat()));
        contentValues.put("synced", java.lang.Integer.valueOf(z ? 1 : 0));
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("duration", java.lang.Integer.valueOf(procedure.getDuration()));
        contentValues.put("ts", java.lang.Long.valueOf(procedure.getTs()));
        contentValues.put("user", procedure.getUser());
        contentValues.put("lastGiven", procedure.getLastGiven());
        contentValues.put("updated", java.lang.Long.valueOf(procedure.getUpdated()));
        contentValues.put("stoppedTS", procedure.getStoppedTS());
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("startTS", procedure.getStartDate());
        contentValues.put("timezoneS", java.lang.Integer.valueOf(procedure.getTimezoneS()));
        contentValues.put("timezone", procedure.getTimezone());
        contentValues.put("notes", procedure.getNotesToAdd());
        contentValues.put("vet", procedure.getVet());
        contentValues.put("latitude", java.lang.Float.valueOf(procedure.getLatitude()));
        contentValues.put("longitude", java.lang.Float.valueOf(procedure.getLongitude()));
        contentValues.put("vetList", java.lang.Integer.valueOf(procedure.isVetList() ? 1 : 0));
        contentValues.put("farrierList", java.lang.Integer.valueOf(procedure.isFarrierList() ? 1 : 0));
        contentValues.put("dentistList", java.lang.Integer.valueOf(procedure.isDentistList() ? 1 : 0));
        contentValues.put("staffList", java.lang.Integer.valueOf(procedure.isStaffList() ? 1 : 0));
        contentValues.put("horseHisaId", procedure.getHorseHisaId());
        contentValues.put("vetHisaId", procedure.getVetHisaId());
        contentValues.put("result", procedure.getResult());
        contentValues.put("condition", procedure.getCondition());
        contentValues.put("structure", procedure.getStructure());
        java.lang.String[] strArr = {procedure.getMicrochip(), java.lang.String.valueOf(procedure.getTs())};
        android.util.Log.i(TAG, java.lang.String.format("Changed %d rows", new java.lang.Object[]{java.lang.Integer.valueOf(this.database.update("administered", contentValues, "microchip = ? and ts = ?", strArr))}));
    }

    public void deletePendingProcedure(com.melromex.equitrace.hisa.procedures.model.Procedure procedure) {
        this.database.delete("pending", "microchip = ? and ts = ?", new java.lang.String[]{procedure.getMicrochip(), java.lang.String.valueOf(procedure.getTs())});
    }

    /**
     * Counts by loading every unsynced row from both tables.
     */
    public int numberUnSyncedRecords() {
        return getRecordsToSync("pending").size() + getRecordsToSync("administered").size();
    }

    private static class PostTask extends android.os.AsyncTask<java.lang.String, java.lang.String, java.lang.String> {

        /**
         * Posts the body and hands the reply to the singleton's handleResponse on this background
         * thread.
         */
        @Override
        protected java.lang.String doInBackground(java.lang.String... strArr) {
            java.lang.String str = null;
            android.util.Log.i(com.melromex.equitrace.hisa.procedures.db.ProcedureDB.TAG, "AsyncTASK START");
            HttpURLConnection httpURLConnection = null;
            try {
                // The signature is computed over the exact body written below, so the body must
                // not change between signing and sending.
                URL url = new URL(com.melromex.equitrace.Globals.SERVER_URL + "procedures.php?signature=" + com.melromex.equitrace.SyncDB.getSignature(strArr[0]));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                java.io.OutputStreamWriter outputStreamWriter = new java.io.OutputStreamWriter(httpURLConnection.getOutputStream());
                outputStreamWriter.write(strArr[0]);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                android.util.Log.i(com.melromex.equitrace.hisa.procedures.db.ProcedureDB.TAG, java.lang.String.format("Response code = %d", new java.lang.Object[]{java.lang.Integer.valueOf(httpURLConnection.getResponseCode())}));
                // HttpURLConnection throws IOException here for error statuses, so those replies
                // take the failure branch, not handleResponse.
                java.io.InputStreamReader inputStreamReader = new java.io.InputStreamReader(httpURLConnection.getInputStream());
                java.io.BufferedReader bufferedReader = new java.io.BufferedReader(inputStreamReader);
                java.lang.StringBuilder sb = new java.lang.StringBuilder();
                char[] cArr = new char[2048];
                while (true) {
                    // Reads in 2048-char chunks until read returns -1 at end of stream.
                    int read = bufferedReader.read(cArr, 0, 2048);
                    if (read <= 0) {
                        break;
                    }
                    sb.append(cArr, 0, read);
                }
                java.lang.String sb2 = sb.toString();
                str = sb2;
                if (sb2.length() == 0 && com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().procedureDBdelegate != null) {
                    com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().procedureDBdelegate.procedureDBUpdateFailed();
                }
                com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().handleResponse(sb2, strArr[0]);
                inputStreamReader.close();
                bufferedReader.close();
                if (com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().procedureDBdelegate != null) {
                    com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().procedureDBdelegate.procedureDBUpdateSuccesful();
                }
            } catch (IOException e) {
                android.util.Log.e(com.melromex.equitrace.hisa.procedures.db.ProcedureDB.TAG, "ERROR: PostTask " + e.getMessage());
                // The payload is logged with the password hash masked.
                android.util.Log.e(com.melromex.equitrace.hisa.procedures.db.ProcedureDB.TAG, "ERROR: Payload:" + redactPassword(strArr[0]));
                if (com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().procedureDBdelegate != null) {
                    com.melromex.equitrace.hisa.procedures.db.ProcedureDB.getInstance().procedureDBdelegate.procedureDBUpdateFailed();
                }
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            android.util.Log.i(com.melromex.equitrace.hisa.procedures.db.ProcedureDB.TAG, "AsyncTASK END");
            return str;
        }
    }
}
