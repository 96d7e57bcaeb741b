/*
 * Holds one temperature reading for the microchip it is keyed by, with who entered, edited or
 * deleted it and when it was taken, entered and deleted. Entries are built from all field values
 * or from a JSON object, and turned back into JSON by toJson. The formatters treat the stored
 * value as Celsius and render it in the chosen display unit with a locale-aware number format.
 * Timestamps in seconds are shown as short local date and time strings. createNote turns the
 * reading into a Note that reports a manual temperature.
 */
package com.melromex.equitrace;

import java.sql.Date;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class TempEntry {
  String microchip, user, timezone;
  long entryTS;
  /**
   * Seconds, not milliseconds: getDate and getTime multiply it by 1000 before building a Date.
   */
  long tempTS;
  double temperature;
  boolean synced, manualTemp;
  long updated;
  int localHour;
  TempUnits units;
  private String editedBy;
  private long deletedTS;
  private String deletedBy;

  /**
   * The ids match declaration order (0, 1, 2), which the JSON constructor relies on when it
   * indexes values() directly; reordering the constants would change which unit a stored number
   * maps to.
   */
  public enum TempUnits {
    CELSIUS(0), FAHRENHEIT(1), NOT_SET(2);
    private final int mValue;

    TempUnits(final int newValue) {
      mValue = newValue;
    }

    /**
     * Linear search by id; any number other than 0, 1 or 2 throws IllegalArgumentException rather
     * than returning NOT_SET.
     */
    public static TempUnits fromInt(final int x) {
      for (TempUnits s : TempUnits.values()) {
        if (s.id() == x) {
          return s;
        }
      }
      throw new IllegalArgumentException("Invalid Status value: " + x);
    }

    public int id() {
      return mValue;
    }
  }


  /**
   * editedBy and deletedBy may be null here; their getters return an empty string in that case.
   */
  public TempEntry(String microchip, String user, long entryTS, boolean synced, double temperature, TempUnits units, long tempTS, boolean manualTemp, int localHour, String timezone, long updated, String editedBy, long deletedTS, String deletedBy) {
    this.microchip = microchip;
    this.user      = user;
    this.entryTS   = entryTS;
    this.synced    = synced;
    this.temperature = temperature;
    this.units = units;
    this.tempTS = tempTS;
    this.manualTemp = manualTemp;
    this.localHour = localHour;
    this.timezone = timezone;
    this.updated   = updated;
    this.editedBy = editedBy;
    this.deletedTS = deletedTS;
    this.deletedBy = deletedBy;
  }


  /**
   * Each missing key falls back to 0, false or an empty string, and synced is set to true whatever
   * the JSON holds.
   */
  public TempEntry(JSONObject json) {
    this.microchip      = json.optString("microchip", "");
    this.user           = json.optString("user", "");
    this.entryTS        = json.optLong("entryTS", 0);
    this.synced         = true;
    this.temperature    = json.optDouble("temperature", 0);
    // Indexes the enum array by the stored number, so 1 gives FAHRENHEIT; a value outside 0 to 2
    // throws ArrayIndexOutOfBoundsException instead of the IllegalArgumentException that fromInt
    // gives.
    this.units          = TempUnits.values()[json.optInt("units", 0)];
    this.tempTS         = json.optLong("tempTS", 0);
    // Only the integer 1 marks the reading as manual; anything else, including a missing key,
    // gives false.
    this.manualTemp     = (json.optInt("manualTemp", 0) == 1);
    this.localHour      = json.optInt("localHour", 0);
    this.timezone       = json.optString("timezone", "");
    this.updated        = json.optLong("updated", 0);
    this.editedBy       = json.optString("editedBy", "");
    this.deletedTS      = json.optLong("deletedTS", 0);
    this.deletedBy      = json.optString("deletedBy", "");

  }

  /**
   * Treats the input as Celsius: it is printed as is for CELSIUS and converted with C × 9 / 5 + 32
   * for any other unit, NOT_SET included. Example: 38.5 with FAHRENHEIT and precision 2 gives
   * 346.5 / 5 + 32 = 101.3, printed as "101.3" in an English locale.
   */
  public static String temperatureAsString(double temperature, TempUnits destUnits, int precision) {
    String tempStr;
    // Anything below 0.1, including zero and negative values, is shown as N/A instead of a number.
    if(temperature < 0.1) {
      // this is a temp we couldn't record
      tempStr = "N/A";
    } else {
      NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
      // At least one decimal is shown, so 38 prints as "38.0"; precision caps how many more digits
      // the format keeps after rounding.
      numberFormat.setMinimumFractionDigits(1);
      numberFormat.setMaximumFractionDigits(precision);

      if (destUnits == TempUnits.CELSIUS) {
        tempStr = numberFormat.format(temperature);
      } else {
        tempStr = numberFormat.format((temperature * 9) / 5 + 32);
      }
    }
    return tempStr;
  }

  /**
   * Adds the unit label from string resources, and a "Man" suffix only when the caller asks for it
   * and this entry is itself flagged manual. The temperature argument, not the field, is what gets
   * formatted.
   */
  public String temperatureString (double temperature, TempUnits destUnits, int precision, boolean manualTemp) {
    String tempStr;
    if(temperature < 0.1) {
      tempStr = "N/A";
    } else {
      tempStr = String.format("%s %s %s",
          temperatureAsString(temperature, destUnits, precision),
          (destUnits == TempUnits.CELSIUS ? EquiTrace.getContext().getString(R.string.degrees_celsius) : EquiTrace.getContext().getString(R.string.degrees_fahrenheit)),
          (manualTemp && isManualTemp())?"Man":"");
    }
    return tempStr;
  }


  public String temperatureString(TempUnits destUnits, int precision, boolean manualTemp) {
    return temperatureString(temperature,destUnits,precision, manualTemp);
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      json.put("microchip", microchip);
      json.put("entryTS", entryTS);
      json.put("tempTS", tempTS);
      json.put("temperature", temperature);
      json.put("user", user);
      json.put("timezone", timezone);
      json.put("localHour", localHour);
      json.put("updated", updated);
      json.put("manualTemp", isManualTemp());
      json.put("editedBy", editedBy);
      json.put("deletedTS", deletedTS);
      json.put("deletedBy", deletedBy);
    } catch (Exception e) {
    }
    return json;
  }

  public String toJsonString() {
    return toJson().toString();
  }

  /**
   * Sums the hash codes of microchip and entryTS, so it needs a non-null microchip; the JSON
   * constructor defaults it to an empty string.
   */
  public int hash() {
    return microchip.hashCode() + Long.valueOf(entryTS).hashCode();
  }

  /**
   * Any unit other than CELSIUS, NOT_SET included, is treated as Fahrenheit: 98.6 gives (98.6 −
   * 32) × 5 / 9 = 37.0.
   */
  public double celsiusValue() {
    if(units == TempUnits.CELSIUS) {
      return temperature;
    } else {
      return (temperature -32) * 5 / 9;
    }
  }

  /**
   * Formats in the device's default locale and time zone; the stored timezone and localHour fields
   * are not consulted.
   */
  public String getDate() {
    Date date = new java.sql.Date(tempTS * 1000);
    return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
  }

  public String getTime() {
    Date date = new java.sql.Date(tempTS * 1000);
    return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
  }

  public String getMicrochip() {
    return microchip;
  }

  public void setMicrochip(String microchip) {
    this.microchip = microchip;
  }

  public double getTemperature() {
    return temperature;
  }

  public void setTemperature(double temperature) {
    this.temperature = temperature;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public long getTempTS() {
    return tempTS;
  }

  public void setTempTS(long tempTS) {
    this.tempTS = tempTS;
  }

  public long getEntryTS() {
    return entryTS;
  }

  public void setEntryTS(long entryTS) {
    this.entryTS = entryTS;
  }

  public long getUpdated() {
    return updated;
  }

  public void setUpdated(long updated) {
    this.updated = updated;
  }

  public boolean isSynced() {
    return synced;
  }

  public void setSynced(boolean synced) {
    this.synced = synced;
  }

  public int getLocalHour() {
    return localHour;
  }

  public void setLocalHour(int localHour) {
    this.localHour = localHour;
  }

  public boolean isManualTemp() {
    return manualTemp;
  }

  public void setManualTemp(boolean manualTemp) {
    this.manualTemp = manualTemp;
  }

  /**
   * Returns an empty string for null, so callers need no null check.
   */
  public String getEditedBy() {
    return editedBy != null ? editedBy : "";
  }

  public void setEditedBy(String editedBy) {
    this.editedBy = editedBy;
  }

  public long getDeletedTS() {
    return deletedTS;
  }

  public void setDeletedTS(long deletedTS) {
    this.deletedTS = deletedTS;
  }

  public String getDeletedBy() {
    return deletedBy != null ? deletedBy : "";
  }

  public void setDeletedBy(String deletedBy) {
    this.deletedBy = deletedBy;
  }

  public TempUnits getUnits() {
    return units;
  }

  public void setUnits(TempUnits units) {
    this.units = units;
  }

  /**
   * Builds a Note whose text reports this reading in its own stored unit without conversion, with
   * at most two decimals, e.g. "Manual temperature: 38.5°C". The microchip argument, not this
   * entry's field, goes into the Note, and entryTS is narrowed to int for the last argument.
   */
  public Note createNote(String microchip, String userName) {
    String note = "";
    // Entry and reading times more than 15200 apart, in whatever unit both fields share, mark the
    // note as backdated: entryTS 20000 with tempTS 4000 differs by 16000, so " (backdated)" is
    // appended.
    if (entryTS - tempTS > 15200) {
      note = " (backdated)";
    }
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
    numberFormat.setMinimumFractionDigits(1);
    numberFormat.setMaximumFractionDigits(2);
    String temp = numberFormat.format(getTemperature());

    note = String.format(Locale.getDefault(), "Manual temperature: %s%s%s",
        temp,
        (getUnits() == TempUnits.CELSIUS) ? "°C" : "°F",
        note);

    return new Note(microchip,
        note,
        userName,
        tempTS,
        false,
        -3L,
        0,
        "",
        0,
        (int)entryTS);
  }
}
