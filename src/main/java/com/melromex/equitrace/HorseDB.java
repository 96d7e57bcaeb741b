/*
 * Keeps a farm's horse records in a local SQLite table and mirrors them in two in-memory maps
 * keyed by microchip. One map holds horses whose offsite status is 0, and the other holds every
 * loaded horse; a horse with several chips sits under each of its chips. initializeForFarm
 * migrates the schema, reloads both maps from the farm's rows and can start a server sync.
 * syncHorses posts unsynced rows and a "from" timestamp through PostTask, whose reply goes to
 * handleResponse to be merged into the table and maps, with the outcome reported to the delegate.
 * Sync timestamps, horse limits and alert times are kept in SharedPreferences.
 */
package com.melromex.equitrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorseDB extends SyncDB {
  /**
   * Shared instance, created only by the two-argument getInstance. The no-argument getInstance
   * returns null until then, and PostTask reaches the object through it.
   */
  private static HorseDB instance = null;
  public static final String TAG = "HorseDB";
  public static final String HORSE_SYNC_TS = "HorseSyncTS";
  public static final String HORSE_LIST = "horseList";
  /**
   * Chip to horse for horses with status 0. Each non-empty chip of a horse maps to the same
   * object, so values() can list one horse more than once.
   */
  private final HashMap<String, Horse> horses = new HashMap<>();
  /**
   * Chip to horse for every loaded horse whatever its status, keyed the same multi-chip way as
   * horses.
   */
  private final HashMap<String, Horse> searchableHorses = new HashMap<>();
  private List<Horse> searchableHorsesSortedByName = new ArrayList<>();
  private UserDetails userDetails;
  private SQLiteDatabase database;
  private DataBaseHelper dbHelper;
  private SharedPreferences sharedPreferences;
  /**
   * Set false by initializeForFarm and set true when handleResponse reaches its end.
   */
  private boolean synced;
  /**
   * Lets migrateDBschema check the schema version only once. clearAndAddNewDatabase sets it false
   * again after it recreates the database file.
   */
  private boolean migrated = false;
  /**
   * Loaded per farm from the preference key "<farm>_maxHorses", default 0, and passed to the
   * delegate after a successful sync.
   */
  private long maxHorses;
  /**
   * Count of on-property horses for the current farm. It is rebuilt by initializeHorseDB and moved
   * up or down by doInsert and the remove/return methods.
   */
  private long numberHorses;
  /**
   * Start time in epoch seconds of the last accepted sync. syncHorses uses it to drop calls that
   * come less than 2 seconds apart.
   */
  private long lastSyncStarted = 0;
  /**
   * The added, updated and deleted counters are zeroed by syncHorses and logged by handleResponse.
   */
  private int horsesAdded = 0;
  private int horsesUpdated = 0;
  private int horsesDeleted = 0;
  private String farmcode;
  /**
   * Receives the results of handleResponse and the failure callbacks of PostTask.
   */
  private HorseDBdelegate horseDBdelegate;
  public static final String MAX_HORSES = "maxHorses";
  public static final String LAST_HORSE_LIMIT_WARNING = "lastHorseLimitWarning";
  public static final String LAST_HORSE_LIMIT_ALERT = "lastHorseLimitAlert";

  /**
   * Does not create the instance; callers get null if the two-argument form has not run yet.
   */
  public static synchronized HorseDB getInstance() {
    return instance;
  }

  /**
   * Synchronized so concurrent first calls build only one instance. Once it exists, the arguments
   * of later calls are ignored.
   */
  public static synchronized HorseDB getInstance(Context appContext, SharedPreferences sharedPreferences) {
    if (instance == null) {
      instance = new HorseDB(appContext, sharedPreferences);
    }
    return instance;
  }

  public String getFarmcode() {
    return farmcode;
  }

  /**
   * farmcode is set before migrateDBschema because the version-0 migration stamps it into existing
   * rows. The migration must run before initializeHorseDB, whose select reads columns that
   * migrations add. userDetails must be non-null, because it is dereferenced below and in
   * initializeHorseDB. Demo users never sync from here.
   */
  public void initializeForFarm(String farm, UserDetails user, HorseDBdelegate delegate, boolean syncNow) {
    synced = false;
    this.farmcode = farm;
    migrateDBschema();

    // For farm "F1" the key read is "F1_maxHorses". A farm never stored gives 0.
    this.maxHorses = sharedPreferences.getLong(String.format("%s_%s", this.farmcode, MAX_HORSES), 0);
    this.userDetails = user;
    // The maps are emptied first so horses of a previously loaded farm do not stay visible.
    this.horses.clear();
    this.searchableHorses.clear();
    this.searchableHorsesSortedByName.clear();
    initializeHorseDB(this.farmcode);
    if (!userDetails.isDemoUser() && syncNow) {
      syncHorses(delegate);
    }
  }

  /**
   * Copies the bundled database if needed and opens it. An IOException is turned into an Error,
   * and an SQLException is logged and rethrown. The database field is not set here; open() assigns
   * it.
   */
  public HorseDB(Context appContext, SharedPreferences sharedPreferences) {
    this.sharedPreferences = sharedPreferences;

    dbHelper = new DataBaseHelper(appContext, "horses.sql");
    try {
      dbHelper.createDataBase();
    }
    catch (IOException ioe) {
      Log.e(TAG, "ERROR: " + ioe.getMessage());
      throw new Error("Unable to create database");
    }
    try {
      dbHelper.openDataBase();
    } catch(SQLException sqle) {
      Log.e(TAG, "ERROR: " + sqle.getMessage());
      throw sqle;
    }
  }

  /**
   * Only takes the current handle from the helper. Most database methods call it first because
   * close() may have closed the helper in between.
   */
  public void open() throws SQLException {
    database = dbHelper.getDatabase();
  }

  /**
   * Works in epoch seconds: 7*24*60*60 = 604800. With no warning stored the saved value is 0, so
   * the result is true.
   */
  public boolean lastSubscriptionHorseWarningOver7Days() {
    long timeNow = System.currentTimeMillis()/1000;
    long lastWarning = sharedPreferences.getLong(LAST_HORSE_LIMIT_WARNING, 0);
    return timeNow - lastWarning > 7*24*60*60;
  }

  public void setLastHorseLimitWarning() {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(LAST_HORSE_LIMIT_WARNING, System.currentTimeMillis()/1000);
    editor.apply();
  }

  public long lastHorseLimitAlert() {
    return sharedPreferences.getLong(LAST_HORSE_LIMIT_ALERT, 0);
  }

  public void setLastHorseLimitAlert() {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(LAST_HORSE_LIMIT_ALERT, System.currentTimeMillis()/1000);
    editor.apply();
  }

  /**
   * The argument may be any chip of the horse; the result is its primary chip. The chip must
   * already be in searchableHorses, or get() returns null and the call throws
   * NullPointerException.
   */
  public String primaryMicrochip(String microchip) {
    return searchableHorses.get(microchip).getMicrochip();
  }

  public long getMaxHorses() {
    return maxHorses;
  }

  /**
   * Writes the same "<farm>_maxHorses" key that initializeForFarm reads.
   */
  public void setMaxHorses(String farm, long max) {
    this.maxHorses = max;
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(String.format("%s_%s", farm, MAX_HORSES),max);
    editor.apply();
  }

  /**
   * Reads the per-farm key "HorseSyncTS_<farm>" first. Only when that is 0 or absent does it fall
   * back to the global "HorseSyncTS" key, so a per-farm value of 1 is used as 1.
   */
  public long lastSyncTs() {
    long ts = sharedPreferences.getLong(String.format("%s_%s", HorseDB.HORSE_SYNC_TS, UserDetails.getInstance().getFarmCode()), 0);
    return (ts > 0) ? ts : sharedPreferences.getLong(HORSE_SYNC_TS, 0);
  }

  /**
   * A ts of 0 also zeroes the global key, so lastSyncTs cannot fall back to an older global value
   * and the next sync starts from 0. A non-zero ts is written only to the current farm's key.
   */
  public void updateLastSyncTs(long ts) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (ts == 0) {
      editor.putLong(HORSE_SYNC_TS, ts);
    }
    editor.putLong(String.format("%s_%s", HORSE_SYNC_TS, UserDetails.getInstance().getFarmCode()), ts);
    editor.apply();
    Log.i(TAG,"syncTS set: " + ts);
  }

  /**
   * Used by resetAllFarmsSyncTS with the value 1.
   */
  public void updateLastSyncTsForFarm(String farm, long ts) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(String.format("%s_%s", HORSE_SYNC_TS, farm), ts);
    editor.apply();
    Log.i(TAG,"syncTS set: " + ts + " for farm: " + farm);
  }

  /**
   * Closes the helper; later calls reopen it through open().
   */
  public void close() {
    dbHelper.close();
  }

  public boolean isSynced() {
    return synced;
  }

  public long getNumberHorses() {
    return numberHorses;
  }

  /**
   * Rebuilds the maps and numberHorses from every row of the given farm while holding the instance
   * lock. Rows that share a chip with an earlier row are merged into that earlier horse.
   */
  void initializeHorseDB(String farm) {
    HashMap<String, Horse> excludeHorses = new HashMap<>();
    synchronized(this) {
      open();
      // The column order here fixes the cursor indexes 0 to 20 used below.
      String query = "select microchip, microchip2, microchip3, name, brand, sire, dam, breed, sex, year, month, day, colour, offsite, syncTS, synced, farm, hisaId, clinic, reportToHISA, divisionId from horses where farm=?";
      String[] qColumns = {farm};

      HashSet<Horse> resyncSet = new HashSet<>();
      Cursor cursor = database.rawQuery(query, qColumns);
      // With no rows, moveToFirst fails and isAfterLast is true, so the loop body never runs.
      cursor.moveToFirst();
      numberHorses = 0;
      while (!cursor.isAfterLast()) {
        String microchip = cursor.getString(0);
        String microchip2 = cursor.getString(1);
        String microchip3 = cursor.getString(2);
        String name = cursor.getString(3);
        String brand = cursor.getString(4);
        String sire = cursor.getString(5);
        String dam = cursor.getString(6);
        String breed = cursor.getString(7);
        String sex = cursor.getString(8);
        int year = cursor.getInt(9);
        int month = cursor.getInt(10);
        int day = cursor.getInt(11);
        String colour = cursor.getString(12);
        int status = cursor.getInt(13);
        int syncTS = cursor.getInt(14);
        int synced = cursor.getInt(15);
        String horseFarm = cursor.getString(16);
        String hisaId = cursor.getString(17);
        String clinic = cursor.getString(18);
        int reportToHISA = cursor.getInt(19);
        int divisionId = cursor.getInt(20);

        // Limited users see only the chips they are allowed; the other rows are neither mapped nor
        // counted.
        if (!userDetails.isLimitedHorse() || userDetails.isLimitedHorseAllowed(microchip)) {
          Horse h = new Horse(microchip, microchip2, microchip3, name, brand, year, month, day, colour, sex, sire, dam, breed, status, syncTS, (synced != 0), horseFarm, hisaId, clinic, reportToHISA, divisionId);
          // The OR collects a true from any chip that already belongs to an earlier row, and such
          // a row is not counted. Example: row A has chip X and row B has chips Y and X. Y is new,
          // so B is mapped under Y and false is returned. X finds A, so Y is added to A as
          // microchip2 and true is returned, and B is not counted.
          boolean reconcielResult = false;
          if (microchip.length() > 0) {
            reconcielResult = reconcileHorseRecord(h, microchip, resyncSet);
          }
          if (microchip2.length() > 0) {
            reconcielResult |= reconcileHorseRecord(h, microchip2, resyncSet);
          }
          if (microchip3.length() > 0) {
            reconcielResult |= reconcileHorseRecord(h, microchip3, resyncSet);
          }
          // Only rows with status 0 and a farm equal to the requested one, ignoring case, add to
          // numberHorses.
          if (status == 0 && farm.compareToIgnoreCase(h.getFarm()) == 0) {
            if (!reconcielResult) {
              numberHorses++;
            }
          }
        }
        cursor.moveToNext();
      }
      cursor.close();

      // Persists the horses changed by merging while the database stays open, which is why false
      // is passed.
      if (resyncSet.size() >  0) {
        updateLocalDB(false);
      }
      generateSortedListByName();
    }
  }

  /**
   * Returns false and maps h under the chip when no horse owns that chip yet. Otherwise it maps
   * each new chip of h to the existing horse, stores it in that horse's first free slot, marks the
   * horse unsynced with a fresh syncTS, adds it to resyncSet and returns true. The existing horse
   * wins even if h has different data.
   */
  public boolean reconcileHorseRecord(Horse h, String microchip, HashSet<Horse> resyncSet) {
    Horse horse = searchableHorses.get(microchip);
    if (horse != null) {
      Set<String> setA =
              new HashSet<>(Arrays.asList(horse.getMicrochip(), horse.getMicrochip2(), horse.getMicrochip3()));
      Set<String> setB =
              new HashSet<>(Arrays.asList(h.getMicrochip(), h.getMicrochip2(), h.getMicrochip3()));
      // Empty slots are not chips.
      setA.remove("");
      setB.remove("");
      // i counts the chips the existing horse already holds. At 1 slot 2 is filled, and at 2 slot
      // 3 is filled. At 3 a further chip is only mapped and not stored on the horse.
      int i = setA.size();
      int status = horse.getStatus();
      for (String b : setB) {
        if (!setA.contains(b)) {
          // The chip is mapped to the existing horse even when no slot is left for it.
          searchableHorses.put(b, horse);
          // Whether the chip enters horses depends on the existing horse's status, not on h's
          // status.
          if (status == 0) {
            horses.put(b, horse);
          }
          if (i == 1) {
            horse.setMicrochip2(b);
            horse.setSynced(false);
            horse.setSyncTS(System.currentTimeMillis()/1000);
            resyncSet.add(horse);
            i++;
          } else if (i == 2) {
            horse.setMicrochip3(b);
            horse.setSynced(false);
            horse.setSyncTS(System.currentTimeMillis()/1000);
            resyncSet.add(horse);
            i++;
          }
        }
      }
      return true;
    }
    else {
      searchableHorses.put(microchip, h);
      if (h.getStatus() == 0) {
        horses.put(microchip, h);
      }
      return false;
    }
  }

  /**
   * Returns a copy of the keys, so a horse with two chips contributes two entries.
   */
  public ArrayList<String> getMicrochipList() {
    if (horses == null)
      return null;
    synchronized(this) {
      Set<String> microchips = horses.keySet();
      ArrayList<String> microchip_list = new ArrayList<>(microchips.size());
      microchip_list.addAll(microchips);
      return microchip_list;
    }
  }

  /**
   * Looks up only by primary chip and across all farms, then caches the first matching row in both
   * maps whatever its status. Returns null when nothing matches.
   */
  private Horse getHorseFromDB(String microchip) {
    open();
    String query = "select microchip, microchip2, microchip3, name, brand, sire, dam, breed, sex, year, month, day, colour, offsite, syncTS, synced, farm, hisaId, clinic, reportToHISA, divisionId from horses where microchip=?";
    String[] qColumns = {microchip};

    Cursor cursor = database.rawQuery(query, qColumns);
    cursor.moveToFirst();
    Horse h = null;
    synchronized(this) {
      if (!cursor.isAfterLast()) {
        String microchip2 = cursor.getString(1);
        String microchip3 = cursor.getString(2);
        String name = cursor.getString(3);
        String brand = cursor.getString(4);
        String sire = cursor.getString(5);
        String dam = cursor.getString(6);
        String breed = cursor.getString(7);
        String sex = cursor.getString(8);
        int year = cursor.getInt(9);
        int month = cursor.getInt(10);
        int day = cursor.getInt(11);
        String colour = cursor.getString(12);
        int status = cursor.getInt(13);
        int syncTS = cursor.getInt(14);
        int synced = cursor.getInt(15);
        String horseFarm = cursor.getString(16);
        String hisaId = cursor.getString(17);
        String clinic = cursor.getString(18);
        int reportToHISA = cursor.getInt(19);
        int divisionId = cursor.getInt(20);

        h = new Horse(microchip, microchip2, microchip3, name, brand, year, month, day, colour, sex, sire, dam, breed, status, syncTS, (synced != 0), horseFarm, hisaId, clinic, reportToHISA, divisionId);
        horses.put(microchip, h);
        searchableHorses.put(microchip, h);
        // Secondary chips shorter than 15 characters, including empty ones, are not cached.
        if (microchip2.length() >= 15) {
          horses.put(microchip2, h);
          searchableHorses.put(microchip2, h);
        }
        if (microchip3.length() >= 15) {
          horses.put(microchip3, h);
          searchableHorses.put(microchip3, h);
        }
        cursor.moveToNext();
      }
    }
    cursor.close();
    return h;
  }

  /**
   * Matches the name case-insensitively with SQL upper() in every farm and takes the first row.
   * The stored spelling replaces the argument, and the horse is cached as in getHorseFromDB.
   */
  public Horse getHorseByName(String name) {
    open();
    String query = "select microchip, microchip2, microchip3, name, brand, sire, dam, breed, sex, year, month, day, colour, offsite, syncTS, synced, farm, hisaId, clinic, reportToHISA, divisionId from horses where upper(name)=upper(?)";
    String[] qColumns = {name};

    Cursor cursor = database.rawQuery(query, qColumns);
    cursor.moveToFirst();
    Horse h = null;
    synchronized(this) {
      if (!cursor.isAfterLast()) {
        String microchip = cursor.getString(0);
        String microchip2 = cursor.getString(1);
        String microchip3 = cursor.getString(2);
        name = cursor.getString(3);
        String brand = cursor.getString(4);
        String sire = cursor.getString(5);
        String dam = cursor.getString(6);
        String breed = cursor.getString(7);
        String sex = cursor.getString(8);
        int year = cursor.getInt(9);
        int month = cursor.getInt(10);
        int day = cursor.getInt(11);
        String colour = cursor.getString(12);
        int status = cursor.getInt(13);
        int syncTS = cursor.getInt(14);
        int synced = cursor.getInt(15);
        String horseFarm = cursor.getString(16);
        String hisaId = cursor.getString(17);
        String clinic = cursor.getString(18);
        int reportToHISA = cursor.getInt(19);
        int divisionId = cursor.getInt(20);

        h = new Horse(microchip, microchip2, microchip3, name, brand, year, month, day, colour, sex, sire, dam, breed, status, syncTS, (synced != 0), horseFarm, hisaId, clinic, reportToHISA, divisionId);
        horses.put(microchip, h);
        searchableHorses.put(microchip, h);
        if (microchip2.length() >= 15) {
          horses.put(microchip2, h);
          searchableHorses.put(microchip2, h);
        }
        if (microchip3.length() >= 15) {
          horses.put(microchip3, h);
          searchableHorses.put(microchip3, h);
        }
        cursor.moveToNext();
      }
    }
    cursor.close();
    return h;
  }

  /**
   * Changes only the counter; neither map is touched.
   */
  public void removeHorseFromProperty() {
    numberHorses--;
  }

  /**
   * Removes each of the horse's chips from horses but keeps them in searchableHorses, so the horse
   * can still be found. numberHorses drops by one even when no chip was present.
   */
  public void removeHorseFromProperty(Horse horse) {
    if (horses.get(horse.getMicrochip()) != null) {
      horses.remove(horse.getMicrochip());
    }
    if (!horse.getMicrochip2().isEmpty() && horses.get(horse.getMicrochip2()) != null) {
      horses.remove(horse.getMicrochip2());
    }
    if (!horse.getMicrochip3().isEmpty() && horses.get(horse.getMicrochip3()) != null) {
      horses.remove(horse.getMicrochip3());
    }
    numberHorses--;
  }

  /**
   * Changes only the counter; neither map is touched.
   */
  public void returnHorseToProperty() {
    numberHorses++;
  }

  /**
   * Puts the horse back under each of its non-empty chips. numberHorses always rises by one.
   */
  public void returnHorseToProperty(Horse horse) {
    // searchableHorses needs no change, because removeHorseFromProperty never removes from it.
    // Neither status nor farm is checked here.
    horses.put(horse.getMicrochip(), horse);
    if (!horse.getMicrochip2().isEmpty()) {
      horses.put(horse.getMicrochip2(), horse);
    }
    if (!horse.getMicrochip3().isEmpty()) {
      horses.put(horse.getMicrochip3(), horse);
    }
    numberHorses++;
  }

  /**
   * Writes every touched horse in searchableHorses back to its row, matched by primary chip. A
   * horse stored under several keys is written once per key, and each write adds to horsesUpdated.
   * Secondary chips missing from horses are collected and added after the loop. Adding new keys to
   * searchableHorses while iterating its values can throw ConcurrentModificationException.
   */
  public void updateLocalDB(boolean doOpenClose) {
    if (doOpenClose)
      open();
    ArrayList<Horse> synchConflictHorses = new ArrayList<>();
    synchronized (this) {
      for (Horse h : searchableHorses.values()) {
        if (h.isTouched()) {
          ContentValues args = new ContentValues();
          args.put("microchip", h.getMicrochip());
          args.put("name", h.getName());
          args.put("sire", h.getSire());
          args.put("dam", h.getDam());
          args.put("breed", h.getBreed());
          args.put("sex", h.getSex());
          args.put("year", h.getYear());
          args.put("month", h.getMonth());
          args.put("day", h.getDay());
          args.put("colour", h.getColour());
          args.put("offsite", h.getStatus());
          args.put("syncTS", h.getSyncTS());
          args.put("synced", h.isSynced() ? 1 : 0);
          args.put("farm", h.getFarm());
          args.put("microchip2", h.getMicrochip2());
          args.put("microchip3", h.getMicrochip3());
          args.put("brand", h.getBrand());
          args.put("hisaId", h.getHisaID());
          args.put("clinic", h.getClinic());
          args.put("reportToHISA", h.getReportToHISA());
          args.put("divisionId", h.getDivisionId());

          // The row is found by primary chip only.
          database.update("horses", args, "microchip = ?", new String[]{h.getMicrochip()});
          horsesUpdated++;

          // The primary chip is mapped in both maps here whatever the horse's status.
          horses.put(h.getMicrochip(), h);
          searchableHorses.put(h.getMicrochip(), h);

          // microchip2 needs only to be non-empty, while microchip3 needs at least 15 characters.
          // A horse can be listed twice; the checks in the second loop make the repeat harmless.
          if (h.getMicrochip2() != null && h.getMicrochip2().length() > 0 && horses.get(h.getMicrochip2()) == null) {
            synchConflictHorses.add(h);
          }
          if (h.getMicrochip3() != null && h.getMicrochip3().length() >= 15 && horses.get(h.getMicrochip3()) == null) {
            synchConflictHorses.add(h);
          }
        }
      }

      // With doOpenClose the database is closed before the second loop, which touches only the
      // maps.
      if (doOpenClose) {
        close();
      }

      // This pass accepts any non-empty microchip3, so the 15-character test above only decides
      // whether the horse enters the list.
      for (Horse h : synchConflictHorses) {
        if (h.getMicrochip2() != null && h.getMicrochip2().length() > 0 && horses.get(h.getMicrochip2()) == null) {
          horses.put(h.getMicrochip2(), h);
          searchableHorses.put(h.getMicrochip2(), h);
        }
        if (h.getMicrochip3() != null && h.getMicrochip3().length() > 0 && horses.get(h.getMicrochip3()) == null) {
          horses.put(h.getMicrochip3(), h);
          searchableHorses.put(h.getMicrochip3(), h);
        }
      }
    }
  }

  /**
   * Opens, inserts and closes the database. Code that must keep the database open, such as inside
   * a transaction, calls doInsert directly.
   */
  public void addToLocalDB(Horse h) {
    open();
    doInsert(h);
    close();
  }

  /**
   * Maps only the primary chip. The horse enters horses and numberHorses only when its status is 0
   * and its farm equals farmcode ignoring case, so farmcode must be non-null. The database must
   * already be open, and horsesAdded rises on each call.
   */
  public void doInsert(Horse h) {
    synchronized(this) {
      searchableHorses.put(h.getMicrochip(), h);
      if (h.getStatus() == 0 && farmcode.compareToIgnoreCase(h.getFarm()) == 0) {
        numberHorses++;
        horses.put(h.getMicrochip(), h);
      }
    }
    ContentValues values = new ContentValues();
    values.put("microchip", h.getMicrochip());
    values.put("name", h.getName());
    values.put("sire", h.getSire());
    values.put("dam", h.getDam());
    values.put("breed", h.getBreed());
    values.put("sex", h.getSex());
    values.put("year", h.getYear());
    values.put("month", h.getMonth());
    values.put("day", h.getDay());
    values.put("colour", h.getColour());
    values.put("offsite", h.getStatus());
    values.put("syncTS", h.getSyncTS());
    values.put("synced", h.isSynced() ? 1 : 0);
    values.put("farm", h.getFarm());
    values.put("microchip2", h.getMicrochip2());
    values.put("microchip3", h.getMicrochip3());
    values.put("brand", h.getBrand());
    values.put("hisaId", h.getHisaID());
    values.put("clinic", h.getClinic());
    values.put("reportToHISA", h.getReportToHISA());
    values.put("divisionId", h.getDivisionId());

    database.insert("horses", null, values);
    horsesAdded++;
  }

  /**
   * Returns the live map rather than a copy, so changes made by the caller alter this object's
   * state.
   */
  public HashMap<String, Horse> getHorses() {
    return this.horses;
  }

  public HashMap<String, Horse> getHorses(boolean searchable) {
    if (!searchable)
      return getHorses();
    else
      return this.searchableHorses;
  }

  /**
   * Users assigned to a division get a new map holding only horses of that division. Other users
   * get the live horses map.
   */
  public HashMap<String, Horse> getHorsesHashMap() {
    synchronized (this) {
      if (UserDetails.getInstance().isUserDivisioned()) {
        HashMap<String, Horse> userDivisionedHorses = new HashMap<>();
        for (Map.Entry<String, Horse> entry : horses.entrySet()) {
          if (UserDetails.getInstance().getUserDivisionAssigned() == entry.getValue().getDivisionId()) {
            userDivisionedHorses.put(entry.getKey(), entry.getValue());
          }
        }
        return userDivisionedHorses;
      } else {
        return horses;
      }
    }
  }

  /**
   * A new set, in which the same Horse object stored under several chips appears once.
   */
  public HashSet<Horse> getHorsesSet() {
    synchronized (this) {
      if (UserDetails.getInstance().isUserDivisioned()) {
        HashSet<Horse> userDivisionedHorses = new HashSet<>();
        for (Horse horse : horses.values()) {
          if (UserDetails.getInstance().getUserDivisionAssigned() == horse.getDivisionId()) {
            userDivisionedHorses.add(horse);
          }
        }
        return userDivisionedHorses;
      } else {
        return new HashSet<>(horses.values());
      }
    }
  }

  /**
   * A copy of all loaded horses, each object appearing once.
   */
  public HashSet<Horse> getSearchableHorsesSet() {
    synchronized (this) {
      return new HashSet<>(searchableHorses.values());
    }
  }

  /**
   * Reads horses directly, so the division filter of getHorsesHashMap does not apply. distinct()
   * removes a horse listed under several chips.
   */
  public List<Horse> getMares(String configFarm) {
    List<Horse> mares = new ArrayList<>();
    mares = horses
            .values()
            .stream()
            .filter(h -> (h.getSexAsInt() == Horse.FEMALE && h.getStatus()==0))
            .distinct()
            .collect(Collectors.toList());

    return mares;
  }

  /**
   * Counts each horse once by keeping only entries keyed by its primary chip. The farm must equal
   * configFarm exactly, including case, and getAge() must be above 2.0.
   */
  public List<Horse> getMaresForRepro(String configFarm) {
    List<Horse> females = new ArrayList<>();
    for (Map.Entry<String, Horse> entry : getHorsesHashMap().entrySet()) {
      Horse horse = entry.getValue();
      if (horse.getFarm().equals( configFarm) && horse.getMicrochip().equals(entry.getKey())) {
        if (horse.getSexAsInt() == Horse.FEMALE && horse.getStatus()==0) {
          if (horse.getAge() > 2.0) {
            females.add(horse);
          }
        }
      }
    }
    return females;
  }


  /**
   * Builds the set of distinct non-blank sire names of horses of configFarm, visiting each horse
   * once through its primary-chip entry. The list's order follows the HashSet and is not sorted.
   */
  public List<String> getSires(String configFarm) {
    Set<String> sires = new HashSet<>();
    for (Map.Entry<String, Horse> entry : getHorsesHashMap().entrySet()) {
      Horse horse = entry.getValue();
      String sireName = horse.getSire();
      if (userDetails.isLimitedHorse() && !userDetails.isLimitedHorseAllowed(horse.getMicrochip())) continue;
      if (!horse.getFarm().equals( configFarm) || !horse.getMicrochip().equals(entry.getKey())) continue;
      if (!Strings.isEmptyOrWhitespace(sireName)) {
        sires.add(sireName);
      }
    }
    return new ArrayList<>(sires);
  }

  /**
   * nextInt(100000000) + 10000000 gives a nonce from 10,000,000 to 109,999,999. doInBackground is
   * called directly, so the request and handleResponse run on the calling thread before this
   * method returns.
   */
  public void loadHorses() {
    Random r = new SecureRandom();
    int nonce = r.nextInt(100000000) + 10000000;
    String post_data = "nonce=" + nonce +
            "&name=" + userDetails.getName() +
            "&password=" + userDetails.getPasswordHash() +
            "&farm=" + userDetails.getFarmCode() +
            "&task=getAllHorses";

    new PostTask().doInBackground(post_data);
  }

    /**
     * Clears both maps, switches to the demo farm, migrates the schema and inserts two demo horses
     * through addToLocalDB. Names depend on whether the locale country is "US". numberHorses is
     * not reset here; each doInsert adds to it.
     */
    public void setDemoDB(Context context, String farmcode) {
    Horse h;
    long syncts;

    synchronized(this) {
      horses.clear();
      searchableHorses.clear();
    }
    this.farmcode = farmcode;
    migrateDBschema();

    syncts = System.currentTimeMillis() / 1000;
    String locationCountry = context.getResources().getConfiguration().locale.getCountry();
    String name = "Abitofalongoldname (IRE)";
    if (locationCountry.compareToIgnoreCase("US") == 0) {
      name = "Emerald Isle Doc";
    }
    String sire = "EighteenCharacters (IRE)";
    if (locationCountry.compareToIgnoreCase("US") == 0) {
      sire = "Ireland Flyer";
    }
    String dam = "Longwindedname (IRE)";
    if (locationCountry.compareToIgnoreCase("US") == 0) {
      dam = "Cecilia's Doc II";
    }
    // Arguments follow the order used in initializeHorseDB. Month and day are -1, the value the
    // migrations and createHorseFromJSON use when none is given.
    h = new Horse("985121045296938", "", "", name, "6S569", 2015, -1, -1, "Chesnut", "F", sire, dam, "TB",
                        0, syncts, false, farmcode, "", "", 1, 0);
    addToLocalDB(h);

    syncts = System.currentTimeMillis() / 1000;

    sire = "EighteenCharacters (IRE)";
    if (locationCountry.compareToIgnoreCase("US") == 0) {
      sire = "Dashing Leo";
    }
    dam = "Longwindedname (IRE)";
    if (locationCountry.compareToIgnoreCase("US") == 0) {
      dam = "Vandy's Smart Chic";
    }
    h = new Horse("985121045296937", "", "", "", "A52UT", 2017, 5, 17, "Bay", "S", sire, dam, "TB",
                        0, syncts, false, farmcode, "", "", 1, 0);
    addToLocalDB(h);
  }

  /**
   * Finds only horses with status 0, by any of their chips; getSearchableHorse finds any loaded
   * horse.
   */
  public Horse getHorse(String microchip) {
    return horses.get(microchip);
  }

  public Horse getSearchableHorse(String microchip) {
    return searchableHorses.get(microchip);
  }

  /**
   * Returns a list of horses to sync with the server.
   * @param syncAll - If true will return all horses
   * @return - List of horses
   */
  private ArrayList<Horse> getHorsesToSync(boolean syncAll) {
    // This local list hides the horses field. Rows come from every farm. Because the select leaves
    // out the synced column, farm sits at index 15 here, and every horse is built with synced
    // false.
    ArrayList<Horse> horses = new ArrayList<>();
    open();
    String query = "";
    if (!syncAll) {
      query = "select microchip,microchip2,microchip3, name, brand, sire, dam, breed, sex, year, month, day, colour, offsite, syncTS, farm, hisaId, clinic, reportToHISA, divisionId from horses where synced=0";
    } else {
      query = "select microchip,microchip2,microchip3, name, brand, sire, dam, breed, sex, year, month, day, colour, offsite, syncTS, farm, hisaId, clinic, reportToHISA, divisionId from horses";
    }

    Cursor cursor = database.rawQuery(query,null);
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      String microchip = cursor.getString(0);
      String microchip2 = cursor.getString(1);
      String microchip3 = cursor.getString(2);
      String name = cursor.getString(3);
      String brand = cursor.getString(4);
      String sire = cursor.getString(5);
      String dam = cursor.getString(6);
      String breed = cursor.getString(7);
      String sex = cursor.getString(8);
      int year = cursor.getInt(9);
      int month = cursor.getInt(10);
      int day = cursor.getInt(11);
      String colour = cursor.getString(12);
      int status = cursor.getInt(13);
      int syncTS = cursor.getInt(14);
      String farm = cursor.getString(15);
      String hisaId = cursor.getString(16);
      String clinic = cursor.getString(17);
      int reportToHISA = cursor.getInt(18);
      int divisionId = cursor.getInt(19);

      Horse ph = new Horse(microchip, microchip2, microchip3, name, brand, year, month, day, colour, sex, sire, dam, breed, status, syncTS, false, farm, hisaId, clinic, reportToHISA, divisionId);
      horses.add(ph);

      cursor.moveToNext();
    }
    cursor.close();
    return horses;
  }

  /**
   * Sends only rows whose synced flag is 0.
   */
  public synchronized void  syncHorses(HorseDBdelegate delegate) {
    syncHorses(delegate, false);
  }

  /**
   * Skips the sync, telling the given delegate, when there is no authorized user or the user is
   * neither basic nor premium. Calls within 2 seconds of the last accepted one are dropped, and
   * the previously stored delegate is told instead. Otherwise it picks the "from" timestamp,
   * appends local rows and posts asynchronously; handleResponse finishes the work.
   */
  public synchronized void syncHorses(HorseDBdelegate delegate, boolean syncAll) {
    long timeInSeconds = System.currentTimeMillis()/1000;

    if (userDetails == null || !userDetails.isAuthorized()) {
        if (delegate != null) {
            delegate.updateSkipped();
        }
        return;
    }
    if (!(userDetails.isBasic() || userDetails.isPremium())) {
      if (delegate != null) {
          delegate.updateSkipped();
      }
      return;
    }
    // Example: a sync accepted at 1000 causes a call at 1001 to be skipped (1 < 2), while a call
    // at 1002 proceeds.
    if ((timeInSeconds - lastSyncStarted) < 2) {
      if (this.horseDBdelegate != null) {
          this.horseDBdelegate.updateSkipped();
      }
      return;
    }
    lastSyncStarted = timeInSeconds;

    Random r = new SecureRandom();
    int nonce = r.nextInt(100000000) + 10000000;
    String post_data;
    migrateDBschema();
    // The delegate stored here receives the later callbacks from handleResponse and PostTask.
    this.horseDBdelegate = delegate;
    long from;
    if (syncAll) {
      from = 0;
    } else {
      from = lastSyncTs();
    }
    // The flag is false on a fresh install and after the version-4 migration, so one sync then
    // asks for everything from 0 and sets the flag.
    if (!getFullUpdateCheck()) {
      from = 0;
      setFullUpdateCheck(true);
    }
    if (userDetails == null) {
      userDetails = UserDetails.getInstance();
    }
    post_data =
            "nonce=" + nonce +
            "&name=" + userDetails.getName() +
            "&farm=" + userDetails.getFarmCode() +
            "&password=" + userDetails.getPasswordHash() +
            "&from=" + from + "&task=syncHorses";

      List<Horse> horsesToSync = getHorsesToSync(syncAll);
      for (Horse h : horsesToSync) {
          // Each horse is added as its toString() form under the repeated "horses[]" key.
          post_data += String.format("&horses[]=%s", h.toString());
      }
      Log.i(TAG, String.format("Sending %d horses", horsesToSync.size()));
    // The counters are zeroed before the asynchronous request, so the log in handleResponse covers
    // this sync only.
    horsesAdded = 0;
    horsesUpdated = 0;
    horsesDeleted = 0;
    new PostTask().execute(post_data);
  }

  /**
   * The array length comes from getHorsesHashMap, so a horse appears once per chip. Both calls run
   * under one lock, so the size and the contents match.
   */
  public Horse[] getHorseArray() {
    if (horses == null)
        return null;
    synchronized(this) {
        Horse ha[] = new Horse[getHorsesHashMap().size()];
        int i = 0;
        for (Map.Entry<String, Horse> entry : getHorsesHashMap().entrySet()) {
          ha[i] = entry.getValue();
          i++;
        }
        return ha;
    }
  }

  /**
   * One array entry per key, so a multi-chip horse appears more than once.
   */
  public Horse[] getSearchableHorseArray() {
    synchronized(this) {
      if (searchableHorses == null)
          return new Horse[0];
      Horse ha[] = new Horse[searchableHorses.size()];
      int i = 0;
      for (Map.Entry<String, Horse> entry : searchableHorses.entrySet()) {
        ha[i] = entry.getValue();
        i++;
      }
      return ha;
    }
  }

  /**
   * Handles two reply shapes. A reply with "getHorseStatus" answers checkForMicrochip; otherwise a
   * "status" and optional "horseList" answer a sync. A null reply reports updateFailed. A
   * JSONException is logged and swallowed. synced becomes true only when handling reaches the end,
   * so the early returns leave it unchanged.
   */
  void handleResponse(String response) {
    // This local list hides the horses field.
    ArrayList<Horse> horses = new ArrayList<>();

    if (response == null) {
      Log.e(TAG, "Response null");
      if (horseDBdelegate != null)
        horseDBdelegate.updateFailed();
      return;
    }

    if (response != null)
      Log.i(TAG, String.format("Response length %d", response.length()));

    try {
      JSONObject jObject = new JSONObject(response);
      String status = null;
      if (jObject.has("getHorseStatus")) {
        status = jObject.getString("getHorseStatus");
        if (status != null) {
          // Any status other than "ok", ignoring case, is reported as not found.
          if (status.compareToIgnoreCase("ok") != 0) {
            if (horseDBdelegate != null)
              horseDBdelegate.horseCheckNotFound();
            return;
          }
          JSONObject o = jObject.getJSONObject("horse");
          Horse h = createHorseFromJSON(o);
          if (h == null) {
            if (horseDBdelegate != null)
              horseDBdelegate.horseCheckNotFound();
            return;
          }
          // The server marks the horse deleted, so the local row and map entries are removed and
          // the horse is reported as not found.
          if (h.isDeleted()) {
            deleteHorse(h);
            if (horseDBdelegate != null) {
              horseDBdelegate.horseCheckNotFound();
            }
          } else {
            addHorseToLocalDB(h);
            if (horseDBdelegate != null) {
              horseDBdelegate.horseCheckFound(h);
            }
          }
        }
      } else {
        // getString throws JSONException when "status" is absent, and the catch below handles it.
        status = jObject.getString("status");
        if (status == null)
          return;
        // Only the exact, case-sensitive "success" counts. Any other value is reported as an
        // authorization failure.
        if (status.compareTo("success") == 0) {
          if (jObject.has(HORSE_LIST)) {
            JSONArray array = jObject.getJSONArray(HORSE_LIST);
            for (int i = 0; i < array.length(); i++) {
              JSONObject o = array.getJSONObject(i);
              Horse h = createHorseFromJSON(o);
              // Records that failed number parsing come back null and are dropped here.
              if (h != null) {
               horses.add(h);
              }
            }
            addHorsesToLocalDB(horses);
          }
          // A missing "ts" throws, so success is not reported. A value of 0 or less leaves the
          // stored timestamp unchanged.
          long nextTs = jObject.getLong("ts");
          if (nextTs > 0) {
            updateLastSyncTs(nextTs);
          }
          if (horseDBdelegate != null)
            horseDBdelegate.updateSuccesful(maxHorses, numberHorses);
        } else {
          if (horseDBdelegate != null)
            horseDBdelegate.horseCheckAuthFail();
        }
      }
      Log.i(TAG, String.format("Added %d horses; Updated %d horses; Deleted %d", horsesAdded, horsesUpdated, horsesDeleted));
    } catch(JSONException e) {
      Log.e(TAG, "ERROR: Exception in handleResponse: " + e.getMessage());
    }

    synced = true;
  }

  /**
   * Required fields use getString. A missing one throws JSONException, which aborts the whole
   * reply in handleResponse. A bad number instead logs and returns null, so only that record is
   * skipped. Example: a year of "" becomes -1, but a month of "" fails parseInt and gives null.
   * "updated" becomes syncTS, and the horse is marked synced.
   */
  private Horse createHorseFromJSON(JSONObject o) throws JSONException {
    Horse h = null;
    String microchip = o.getString("microchip");
    String microchip2 = o.getString("microchip2");
    String microchip3 = o.getString("microchip3");
    String name = o.getString("name");
    String brand = o.getString("brand");
    String sire = o.getString("sire");
    String dam = o.getString("dam");
    String sex = o.getString("sex");
    String year = o.optString("year", "-1");
    String month = o.optString("month", "-1");
    String day = o.optString("day", "-1");
    String breed = o.getString("breed");
    String colour = o.getString("colour");
    String status = o.getString("offsite");
    String updated = o.getString("updated");
    String farm = o.getString("farm");
    String hisaId = "";
    if (o.has("hisaId")) {
      hisaId = o.getString("hisaId");
    }
    String clinic = "";
    if (o.has("clinic")) {
      clinic = o.getString("clinic");
    }
    int reportToHISA = 0;
    if (o.has("reportToHISA")) {
      reportToHISA = o.getInt("reportToHISA");
    }
    int divisionId = 0;
    try {
      // An absent or empty division leaves divisionId at 0.
      if (o.has("division") && !o.getString("division").isEmpty()) {
        divisionId = Integer.parseInt(o.getString("division"));
      }
      long lastSync = Long.parseLong(updated);

      h = new Horse(
        microchip,
        microchip2,
        microchip3,
        name,
        brand,
        Integer.parseInt(year.isEmpty() ? "-1" : year),
        Integer.parseInt(month),
        Integer.parseInt(day),
        colour,
        sex,
        sire,
        dam,
        breed,
        Integer.parseInt(status),
        lastSync,
        true,
        farm,
        hisaId,
        clinic,
        reportToHISA,
        divisionId);
    } catch(NumberFormatException e) {
      Log.d(TAG, "createHorseFromJSON microchip " + microchip + " created exception: " + e.getMessage());
    }
    return h;
  }

  /**
   * Adds the horse to the local db and updates searchable horses.
   * @param h - the horse to add
   */
  public void addHorseToLocalDB(Horse h) {
    // For a known chip, the local copy is replaced only when it is unsynced and its syncTS is
    // strictly older. Example: a local 100 and a server 150 take the server copy, while equal
    // values keep the local one. A synced local copy is left as it is. An unknown chip is inserted
    // with its own open and close.
    Horse horse =  searchableHorses.get(h.getMicrochip());;
    if (horse != null) {
      if (!horse.isSynced()) {
        if (horse.getSyncTS() < h.getSyncTS()) {
          h.setTouched(true);
          h.setSynced(true);
          horse.update(h);
          // With true, the database is opened, every touched horse is written, and the database is
          // closed.
          updateLocalDB(true);
        }
      }
    } else {
      h.setTouched(false);
      addToLocalDB(h);
    }
  }

  /**
   * Updates the local db and local dictionaries
   * @param horses - A list of horses to sync.
   */
  private void addHorsesToLocalDB(ArrayList<Horse> horses) {
    // Applies a whole batch inside one transaction. Deletions run first and come before the
    // limited-user filter, so a deletion applies even to chips the user may not see. A server
    // horse replaces a known one when its syncTS is equal or newer. Unknown horses go through
    // doInsert, because addToLocalDB would close the database mid-transaction.
    open();

    Log.i(TAG, "addHorsesToLocalDB");

    boolean updated = false;
    database.beginTransaction();
    try {
      for (Horse h : horses) {
        if (h == null) continue;
        try {
          if (h.isDeleted()) {
            deleteHorse(h);
            continue;
          }
        } catch (Exception e) {
          Log.e(TAG, "HorseDB addHorsesToLocalDB issue: " + e.getMessage());
          continue;
        }
        // The lookup covers secondary chips too, so a server primary chip known locally only as
        // another horse's secondary chip updates that horse.
        Horse horse =  searchableHorses.get(h.getMicrochip());;

        if (userDetails.isLimitedHorse() && !userDetails.isLimitedHorseAllowed(h.getMicrochip())) continue;
        if (horse != null) {
          if (horse.getSyncTS() <= h.getSyncTS()) {
            updated = true;
            h.setTouched(true);
            h.setSynced(true);
            horse.update(h);
          }
        } else {
          doInsert(h);
        }
      }
      if (updated) {
        updateLocalDB(false);
      }
      // Without this call, endTransaction rolls the changes back. Only SQLite changes roll back;
      // map updates already made remain.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * The reply carries "getHorseStatus" and is handled by the first branch of handleResponse.
   */
  public void checkForMicrochip(String microchip) {
    Random r = new SecureRandom();
    int nonce = r.nextInt(100000000) + 10000000;
    String post_data =
      String.format(
        "nonce=" + nonce +
        "&name=" + userDetails.getName() +
        "&farm=" + userDetails.getFarmCode() +
        "&password=" + userDetails.getPasswordHash() +
        "&microchip=" + microchip +
        "&task=getHorse");

    new PostTask().execute(post_data);
  }

  /**
   * Fills each record from the on-property horse with the same chip. A record is marked invalid
   * when the chip is unknown, the horse is outside the user's division, or the horse belongs to
   * another farm. In the last case the fields are filled before the record is marked.
   */
  public void addToExportData(ArrayList<ExportRecord> exportData) {
    for (ExportRecord record : exportData) {

      Horse horse = horses.get(record.getMicrochip());
      if (horse != null) {
        if (!horse.isHorseDivisionedForUser()) {
          record.setInvalid();
          continue;
        }

        record.setName(horse.getName());
        record.setSire(horse.getSire());
        record.setMare(horse.getDam());
        record.setYear(horse.getYear());
        record.setMonth(horse.getMonth());
        record.setDay(horse.getDay());
        record.setSex(horse.sexAsString());

        if (horse.getFarm().compareToIgnoreCase(farmcode) != 0) {
          record.setInvalid();
        }
      } else {
        record.setInvalid();
      }
    }
  }

  public void setHorseDBdelegate(HorseDBdelegate horseDBdelegate) {
    this.horseDBdelegate = horseDBdelegate;
  }

  /**
   * Deletes every row of every farm and empties both maps.
   */
  public void resetDatabase() {
    open();
    database.execSQL("delete from horses");
    resetHorseList();
    close();
  }

  /**
   * Closes the database, empties it, recreates the file with createDataBase(true) and reopens it.
   * migrated is cleared first so migrateDBschema checks the new file's version. Every farm's sync
   * timestamp is then reset.
   */
  public void clearAndAddNewDatabase() {
    close();
    resetDatabase();
    resetHorseList();
    try {
      dbHelper.createDataBase(true);
    }
    catch (IOException ioe) {
      Log.e(TAG, "ERROR: " + ioe.getMessage());
      throw new Error("Unable to create database");
    }
    migrated = false;
    try {
      dbHelper.openDataBase();
    } catch(SQLException sqle) {
      Log.e(TAG, "ERROR: " + sqle.getMessage());
      throw sqle;
    }
    migrateDBschema();
    // A value of 1 is above 0, so lastSyncTs returns it rather than falling back to the global
    // key, and the next sync asks for changes since 1.
    resetAllFarmsSyncTS();
  }

  private void resetHorseList() {
    horses.clear();
    searchableHorses.clear();
  }

  private void resetAllFarmsSyncTS() {
    List<Farm> userFarms = UserDetails.getInstance().farmSet();
    for (Farm f : userFarms) {
      updateLastSyncTsForFarm(f.getFarm(), 1);
    }
  }

  private int querySchemaVersion() {
    open();
    Cursor cursor;
    String query = "pragma user_version;";
    cursor = database.rawQuery(query, null);
    int version = -1;
    while(cursor.moveToNext()) {
      version = cursor.getInt(0);
    }
    cursor.close();

    return version;
  }
  /**
   * The version blocks cascade because each one tests the version read once at the start. A
   * version-0 file therefore runs every block, and a version-3 file runs only the last one. Each
   * block records its version, so a later run resumes after it. A version of 4 or more runs
   * nothing but sets migrated.
   */
  private void migrateDBschema() {
    synchronized (this) {
      open();
      if (migrated)
        return;
      Log.i(TAG, "Migrate DB");
      int version = querySchemaVersion();
      if (version == 0) {
        Log.i(TAG, "About to migrate DB to version 1");

        // Android's rawQuery runs a statement only when its cursor is stepped, so moveToNext is
        // what actually executes each statement.
        Cursor cursor = database.rawQuery("alter table horses add farm text", null);
        cursor.moveToNext();
        cursor.close();
        cursor = database.rawQuery("alter table horses add microchip2 text", null);
        cursor.moveToNext();
        cursor.close();
        cursor = database.rawQuery("alter table horses add microchip3 text", null);
        cursor.moveToNext();
        cursor.close();
        cursor = database.rawQuery("alter table horses add brand text", null);
        cursor.moveToNext();
        cursor.close();
        cursor = database.rawQuery("alter table horses add month int", null);
        cursor.moveToNext();
        cursor.close();
        cursor = database.rawQuery("alter table horses add day int", null);
        cursor.moveToNext();
        cursor.close();
        String code = farmcode;
        if (code == null)
          code = "";
        String args[] = {code, ""};
        // Existing rows are stamped with the current farm (empty when farmcode is null), an empty
        // brand and -1 for month and day.
        cursor = database.rawQuery("update  horses set farm=?, brand=?, month=-1, day=-1", args);
        cursor.moveToNext();
        cursor.close();
        // This sets version 2 directly, yet the following blocks still run because they test the
        // local version value.
        cursor = database.rawQuery("PRAGMA user_version=2;", null);
        cursor.moveToNext();
        cursor.close();
      }
      // Errors from adding month and day are ignored, since the columns can already exist, for
      // example after the version-0 block.
      if (version <= 1) {
        Log.i(TAG, "About to migrate DB to version 2");
        Cursor cursor = null;
        try {
          cursor = database.rawQuery("alter table horses add month int", null);
        } catch (Exception e) {
          // the column may already exist
        }
        if (cursor != null) {
          cursor.moveToNext();
          cursor.close();
        }
        try {
          cursor = database.rawQuery("alter table horses add day int", null);
        } catch (Exception e) {
          // the column may already exist
        } finally {
          if (cursor != null) {
            cursor.moveToNext();
            cursor.close();
          }
        }
        try {
          cursor = database.rawQuery("update horses set month=-1, day=-1", null);
        } catch (Exception e) {
          // failures here are ignored
        } finally {
          if (cursor != null) {
            cursor.moveToNext();
            cursor.close();
          }
        }
        try {
          cursor = database.rawQuery("PRAGMA user_version=2;", null);
        } catch (Exception e) {
          // failures here are ignored
        } finally {
          if (cursor != null) {
            cursor.moveToNext();
            cursor.close();
          }
        }
      }

      if (version <= 2) {
        Log.i(TAG, "About to migrate DB to version 3");
        Cursor cursor = null;
        try {
          cursor = database.rawQuery("alter table horses add hisaId text", null);
        } catch (Exception e) {
          // the column may already exist
        }
        if (cursor != null) {
          cursor.moveToNext();
          cursor.close();
        }
        try {
          cursor = database.rawQuery("alter table horses add clinic text", null);
        } catch (Exception e) {
          // the column may already exist
        } finally {
          if (cursor != null) {
            cursor.moveToNext();
            cursor.close();
          }
        }
        try {
          cursor = database.rawQuery("alter table horses add reportToHISA int", null);
        } catch (Exception e) {
          // the column may already exist
        } finally {
          if (cursor != null) {
            cursor.moveToNext();
            cursor.close();
          }
        }
        cursor = database.rawQuery("PRAGMA user_version=3;", null);
        cursor.moveToNext();
        cursor.close();
      }

      if (version <= 3) {
        Log.i(TAG, "About to migrate DB to version 4");
        Cursor cursor = null;
        try {
          // NOT NULL DEFAULT 0 gives existing rows 0 without a separate update.
          cursor = database.rawQuery("alter table horses add divisionId int not null default 0", null);
        } catch (Exception e) {
          // the column may already exist
        }
        if (cursor != null) {
          cursor.moveToNext();
          cursor.close();
        }
        cursor = database.rawQuery("PRAGMA user_version=4;", null);
        cursor.moveToNext();
        cursor.close();
          // Clearing the flag makes the next syncHorses fetch from 0, so every horse receives its
          // division from the server.
          setFullUpdateCheck(false);
      }
      // Set only after every block has run. The early return above exits while still holding the
      // lock.
      migrated = true;
    }
  }
  /**
   * Joins the names of on-property horses for the given chips with commas, skipping unknown chips
   * and trimming the array to the i entries filled. A nameless horse shows as "dam (year)".
   * Example: chips A, B, C, where A is named "Star", B is unknown, and C is nameless with dam
   * "Bella" and year 2018, give "Star,Bella (2018)".
   */
  public String horseStringList(String microchipList[]) {
    String[] hl;
    hl = new String[microchipList.length];
    int i = 0;
    for (String microchip : microchipList) {
      Horse h = getHorse(microchip);
      if (h != null) {
        if (h.getName().length() > 0) {
          hl[i++] = h.getName();
        } else {
          hl[i++] = String.format(Locale.getDefault(), "%s (%d)", h.getDam(), h.getYear());
        }
      }
    }

    return TextUtils.join(",", Arrays.copyOf(hl, i));
  }

  /**
   * Empties both maps and inserts two demo horses marked synced, so getHorsesToSync(false) does
   * not send them. migrateDBschema calls open() first, so database is set before isOpen() is
   * checked. An open database is left open by using doInsert.
   */
  public void createOwnerDemoHorse(String farm) {
    migrateDBschema();
    this.horses.clear();
    this.searchableHorses.clear();
    Horse h;
    long syncts = Calendar.getInstance().getTimeInMillis() / 1000;
    h = new Horse("985383900000016", "", "", "Demo Horse 1", "", 2018, 2, 13, "Bay", "F", "Demo Sire (USA)",
            "Demo Mare (USA)", "TB", 0, syncts, true, farm, "", "", 1, 0);
    if (database.isOpen()) {
      doInsert(h);
    } else {
      addToLocalDB(h);
    }
    syncts = Calendar.getInstance().getTimeInMillis() / 1000;
    h = new Horse("985383900000017", "", "", "Demo Horse 2", "", 2019, 3, 17, "Bay", "S", "Demo Sire (USA)",
            "Demo Mare (USA)", "TB", 0, syncts, true, farm, "", "", 1, 0);
    if (database.isOpen()) {
      doInsert(h);
    } else {
      addToLocalDB(h);
    }
  }

  /**
   * Deletes the row matching both chip and farm. Only the primary chip is removed from the maps.
   * The database must already be open, since this method does not call open().
   */
  public void deleteHorse(Horse h) {
    String[] args = {h.getMicrochip(), h.getFarm()};
    database.execSQL("delete from horses where microchip=? and farm=?", args);
    horses.remove(h.getMicrochip());
    searchableHorses.remove(h.getMicrochip());
    horsesDeleted++;
  }

  /**
   * Posts the form body to horse.php, with a signature query parameter, and 15-second timeouts.
   * The instance is reached through getInstance. An empty reply notifies the delegate and is still
   * passed to handleResponse, where parsing "" fails with a JSONException that is logged.
   */
  private static class PostTask extends AsyncTask<String, String, String> {
    protected String doInBackground(String... postData) {
      HttpURLConnection urlConnection = null;
      String result = null;

      Log.i(TAG, "AsyncTASK START");
      try {
        String urlS = Globals.SERVER_URL + "horse.php?signature=" + getSignature(postData[0]);
        URL url = new URL(urlS);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setConnectTimeout(15*1000);
        urlConnection.setReadTimeout(15*1000);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStreamWriter out = new OutputStreamWriter(
                urlConnection.getOutputStream());
        out.write(postData[0]);
        out.flush();
        out.close();
        Log.i(TAG, String.format("Response code = %d", urlConnection.getResponseCode()));

        // For error status codes HttpURLConnection throws IOException from getInputStream, so
        // those replies reach the catch below.
        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(in);
        StringBuilder sb = new StringBuilder();
        int BUFFER  = 2048;
        char[] buffer = new char[BUFFER];
        int bytesRd;
        // read returns -1 at end of stream, which ends the loop.
        while ((bytesRd = reader.read(buffer, 0, BUFFER)) > 0) {
          sb.append(buffer, 0, bytesRd);
        }
        result = sb.toString();
        if (result.length() == 0 && HorseDB.getInstance().horseDBdelegate != null) {
          // Only checkForMicrochip sends "task=getHorse". "task=getAllHorses" and
          // "task=syncHorses" do not contain that text.
          if (postData[0].contains("task=getHorse")) {
            HorseDB.getInstance().horseDBdelegate.horseCheckFailed();
          } else {
            HorseDB.getInstance().horseDBdelegate.updateFailed();
          }
        }
        HorseDB.getInstance().handleResponse(result);
        in.close();
        reader.close();
      } catch (IOException ie) {
        Log.e(TAG, "ERROR: " + ie.getMessage());
        // A failed horse check is reported directly. Any other request goes through
        // handleResponse(null), which reports updateFailed.
        if (postData[0].contains("task=getHorse")) {
          HorseDB.getInstance().horseDBdelegate.horseCheckFailed();
        } else {
          HorseDB.getInstance().handleResponse(null);
        }
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      Log.i(TAG, "AsyncTASK END");
      return result;
    }
  }

  /**
   * Defaults to false, which forces one full sync.
   */
  public boolean getFullUpdateCheck() {
    return sharedPreferences.getBoolean("horseDBFullUpdateCheck", false);
  }

  public void setFullUpdateCheck(boolean check) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("horseDBFullUpdateCheck", check);
    editor.apply();
  }

  /**
   * Counts every row with synced=0 through getHorsesToSync(false), which has no farm filter.
   */
  public int numberUnSyncedRecords(String farm) {
    List<Horse> horsesToSync = getHorsesToSync(false);
    return horsesToSync.size();
  }

  public void generateSortedListByName() {
      synchronized(this) {
        ArrayList<Horse> sortedHorses = new ArrayList<>(getHorsesSet());
        if (sortedHorses.size() == 0) return;
      }
  }

  private Comparator<Horse> sortByNameComparator() {
    return (horse1, horse2) -> {
      Log.i(TAG, "sortByNameComparator");
      if (horse1.numericNameStart() && !horse2.numericNameStart()) {
        return 1;
      }
      if (horse2.numericNameStart() && !horse1.numericNameStart()) {
        return -1;
      }
      return horse1.nonBlankName().compareTo(horse2.nonBlankName());
    };
  }

  /**
   * Returns every loaded horse once. Names that begin with a digit go after all others, and the
   * rest compare by nonBlankName() in natural order. Example: "Apple" sorts before "2Fast".
   */
  public List<Horse> getSearchableHorsesSortedByName() {
    synchronized (this) {
      List<Horse> searchableHorses = new ArrayList<>(getSearchableHorsesSet());
      searchableHorses.sort((horse1, horse2) -> {
        if (horse1.numericNameStart() && !horse2.numericNameStart()) {
          return 1;
        }
        if (horse2.numericNameStart() && !horse1.numericNameStart()) {
          return -1;
        }
        return horse1.nonBlankName().compareTo(horse2.nonBlankName());
      });
      return searchableHorses;
    }
  }

  /**
   * Uses the same order as getSearchableHorsesSortedByName over the on-property set, which is
   * division-filtered for divisioned users, then keeps only horses with status 0.
   */
  public List<Horse> getHorsesSortedByName() {
      synchronized(this) {
        List<Horse> sortedHorses = new ArrayList<>(getHorsesSet());
        sortedHorses.sort((horse1, horse2) -> {
          if (horse1.numericNameStart() && !horse2.numericNameStart()) {
            return 1;
          }
          if (horse2.numericNameStart() && !horse1.numericNameStart()) {
            return -1;
          }
          return horse1.nonBlankName().compareTo(horse2.nonBlankName());
        });
        return sortedHorses
                .stream()
                .filter(h -> h.getStatus() == 0)
                .collect(Collectors.toList());
      }
  }
}
