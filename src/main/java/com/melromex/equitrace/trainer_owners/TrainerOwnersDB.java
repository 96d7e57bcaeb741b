/*
 * Stores trainer and owner rows per farm and per horse in a local SQLite database and returns them
 * as TrainerOwner objects. One shared instance is created by getInstance(Context), which prepares
 * and opens the database through DataBaseHelper. Every query filters by the farm code set in
 * initializeForFarm, and every write stores it. A row is found by farm code, microchip and ts, and
 * setTrainerOwnerForHorse updates the row that matches these or inserts a new one.
 */
package com.melromex.equitrace.trainer_owners;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melromex.equitrace.DataBaseHelper;
import com.melromex.equitrace.SyncDB;
import com.melromex.equitrace.UserDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TrainerOwnersDB extends SyncDB {

    private static final String TRAINER_OWNERS_TABLE = "trainer_owners";
    private Map<String, List<TrainerOwner>> trainersPerFarm;
    private Context context;
    private DataBaseHelper dbHelper;
    private String farmcode;

    /**
     * Handle from dbHelper, set by open and cleared by close; every query goes through it.
     */
    private SQLiteDatabase trainerOwnersDb;


    private static TrainerOwnersDB instance;

    /**
     * Returns the existing instance without creating one, so it is null until getInstance(Context)
     * has run.
     */
    public static synchronized TrainerOwnersDB getInstance() {
        return instance;
    }

    /**
     * Creates the shared instance on the first call, and later calls ignore their context. It is
     * synchronized so two threads cannot both create it.
     */
    public static synchronized TrainerOwnersDB getInstance(Context context) {
        if (instance == null) {
            instance = new TrainerOwnersDB(context);
        }
        return instance;
    }

    /**
     * Prepares and opens the database file. An IOException is turned into an Error, so startup
     * stops instead of carrying on without storage.
     */
    private TrainerOwnersDB(Context context) {
        this.dbHelper = new DataBaseHelper(context, "trainer_owners.sql");
        this.context = context;
        try {
            this.dbHelper.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        this.dbHelper.openDataBase();
        open();
    }

    public void initializeForFarm(UserDetails userDetails) {
        farmcode = userDetails.getFarmCode();
    }

    /**
     * Returns the trainer row with the earliest ts, or null if the horse has none.
     */
    public TrainerOwner getTrainerForHorse(String microchip) {
        List<TrainerOwner> trainers = getTrainerOwnersForHorse(microchip, true);
        if (trainers.size() > 0) {
            return trainers.get(0);
        } else {
            return null;
        }
    }

    public List<TrainerOwner> getOwnersForHorse(String microchip) {
        return getTrainerOwnersForHorse(microchip, false);
    }

    /**
     * Rows come back ordered by ts, oldest first. With no rows the cursor is already after the
     * last row, so the loop is skipped and the list is empty.
     */
    public List<TrainerOwner> getTrainerOwnersForHorse(String microchip, boolean trainer) {
        List<TrainerOwner> trainerOwners = new ArrayList<>();
        String sql = "select id, name, phone, address_line_1, address_line_2, percentage_owned, is_trainer, ts from trainer_owners where farm_code = ? and microchip = ? and is_trainer = ? order by ts ";
        try (Cursor cursor = trainerOwnersDb.rawQuery(sql, new String[]{farmcode, microchip, trainer ? "1" : "0"})) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TrainerOwner trainerOwner = new TrainerOwner(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getDouble(5), cursor.getInt(6) == 1, cursor.getInt(7));
                trainerOwners.add(trainerOwner);
                cursor.moveToNext();
            }
        }
        return trainerOwners;
    }

    /**
     * Returns every trainer row on the farm, sorted by name, one entry per row: a trainer stored
     * for three horses appears three times.
     */
    public List<TrainerOwner> getTrainers() {
        List<TrainerOwner> trainers = new ArrayList<>();
        String sql = "select id, name, phone, address_line_1, address_line_2, percentage_owned, is_trainer, ts from trainer_owners where farm_code = ? and is_trainer = 1 order by name";
        try (Cursor cursor = trainerOwnersDb.rawQuery(sql, new String[]{farmcode})) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TrainerOwner trainer = new TrainerOwner(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getDouble(5), cursor.getInt(6) == 1, cursor.getInt(7));
                trainers.add(trainer);
                cursor.moveToNext();
            }

        }
        return trainers;
    }

    /**
     * Returns the first row matching the farm, horse and ts, or null. The ts is bound as text.
     */
    public TrainerOwner getTrainerOwnerForHorse(String microchip, long ts) {
        String sql = "select id, name, phone, address_line_1, address_line_2, percentage_owned, is_trainer, ts from trainer_owners where farm_code = ? and microchip = ? and ts = ? ";
        try (Cursor cursor = trainerOwnersDb.rawQuery(sql, new String[]{farmcode, microchip, String.valueOf(ts)})) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                TrainerOwner trainerOwner = new TrainerOwner(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getDouble(5), cursor.getInt(6) == 1, cursor.getInt(7));
                return trainerOwner;
            }
        }
        return null;
    }

    /**
     * Update or insert, keyed by farm, horse and ts. A new owner slot with ts 1000 inserts a row
     * on its first save, and later saves find ts 1000 and update that row. The record's id and ts
     * are written as they are.
     */
    public void setTrainerOwnerForHorse(TrainerOwner trainerOwner, String microchip) {
        long ts = new Date().getTime() / 1000;
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", trainerOwner.getId());
        contentValues.put("farm_code", farmcode);
        contentValues.put("microchip", microchip);
        contentValues.put("name", trainerOwner.getName());
        contentValues.put("phone", trainerOwner.getPhone());
        contentValues.put("address_line_1", trainerOwner.getAddressLine1());
        contentValues.put("address_line_2", trainerOwner.getAddressLine2());
        contentValues.put("percentage_owned", trainerOwner.getPercentageOwned());
        contentValues.put("is_trainer", trainerOwner.isTrainer());
        contentValues.put("ts", trainerOwner.getTs());

        if (getTrainerOwnerForHorse(microchip, trainerOwner.getTs()) != null) {
            trainerOwnersDb.update(TRAINER_OWNERS_TABLE, contentValues, "farm_code = ? and microchip = ? and ts = ?", new String[]{farmcode, microchip, String.valueOf(trainerOwner.getTs())});
        } else {
            trainerOwnersDb.insert(TRAINER_OWNERS_TABLE, null, contentValues);
        }
    }

    /**
     * Fetches a handle only when none is held, so repeated calls do nothing more.
     */
    public void open() throws SQLException {
        if (trainerOwnersDb == null) {
            trainerOwnersDb = dbHelper.getDatabase();
        }
    }

    /**
     * Closes through the helper and drops the handle, so open must run again before any further
     * query.
     */
    public void close() {
        dbHelper.close();
        trainerOwnersDb = null;
    }
}
