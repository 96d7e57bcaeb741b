/*
 * Models one scheduled drug treatment for a horse on top of the Procedure base, holding dose,
 * batch, edit and administration details next to the inherited schedule fields. Instances come
 * from the long positional constructors, from a Drug template, or from a JSON object whose keys
 * mostly match those that toString(String) writes out. The scheduling methods share the start date
 * and other timestamps in epoch seconds, treatment times as hours of the day, and the repeat code,
 * repeatDays, prolonged mode, untilTS and weekday mask; getEndDateInMillis alone answers in
 * milliseconds. getEndDateInMillis, isDrugFinished, calculateAndSetEndDate and
 * showRepeatDrugOfNoTime read the device clock and default time zone, so their answers depend on
 * when and where they run. The other methods format doses, units, notes and repeat descriptions
 * for display.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.util.ArrayUtils;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.treatments.FrequencyHandler;
import com.melromex.equitrace.utils.HfmUtils;
import com.melromex.equitrace.utils.SafeStringUtils;
import com.melromex.equitrace.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending or given administration of one drug to one horse; the schedule state (start, duration,
 * repeat, treatment times, last given) lives in Procedure and is reached through its accessors.
 */
public class HorsePendingAdminDrug extends Procedure {

    /**
     * Repeat code meaning no repeat: updateForNextRepeat returns false at once, and repeatString
     * returns an empty string.
     */
    public static final int REPEAT_NONE = 0;
    /**
     * Repeat code that moves the start to day 1 of the next month; any repeat value not matched by
     * a case in updateForNextRepeat is instead added as a count of days.
     */
    public static final int REPEAT_START_OF_EACH_MONTH = -1;

    /**
     * Compared with getProlonged(); when prolonged holds this value, isDrugFinished asks the mare
     * data whether the horse is still covered.
     */
    public static final int UNTIL_FOALING = 2;


    /**
     * Joins the three values with hyphens, e.g. microchip "123", startDate 5 and administered 9
     * give "123-5-9".
     */
    public static String drugKey(String microchip, long startDate, long administered) {
        return String.format("%s-%d-%d", microchip, startDate, administered);
    }

    private String drug;
    private double amount;
    private String route;
    private String batch;
    private String expiry;
    private String unit;
    private int pk;
    private String farm;
    private String notes;
    private int overrideWithdrawal;
    private String editedBy;
    private int deleted;
    private String edit;
    /**
     * Null when the drug is marked no longer administered; getAdministeredTSSync turns null into 0
     * for JSON output.
     */
    private Long administeredTS;
    private Long editedTS;
    private int scanned;
    private int prolonged;
    private String reasonForAdministration;
    /**
     * Optional catalogue entry; set by the Drug constructor or setDrugObject, and formatDose()
     * reads it only to learn whether the drug is a wormer.
     */
    private Drug drugObject;
    private int reminderDays;

    /**
     * Epoch seconds; read as the course end when prolonged is 3 (showRepeatDrugOfNoTime,
     * repeatEndDate, repeatString).
     */
    private long untilTS;
    /**
     * Bit 0 is Monday through bit 6 Sunday, the layout drugDueOnWeekday and getRepeatDaysString
     * both use; 0 means due on every day.
     */
    private int weekDayMask;
    private boolean notificationsForStart;
    private boolean notificationsForRepeats;

    private Long timezoneOffset;

    /**
     * Positional constructor whose argument order must match every caller exactly. Null user and
     * joints become empty strings, the stopped timestamp starts at 0, and treatment times are
     * parsed with the given timezoneS offset.
     */
    public HorsePendingAdminDrug(String microchip, String drug, double amount,
                                 String route, String frequency, int repeat, Long startDate, int duration,
                                 String batch, String expiry, String unit, int pk, Long ts,
                                 String treatmentTimes, Long lastGiven, String farm, String user,
                                 String horseName, String notes, String vet, String joints, Long updated,
                                 int overrideWithdrawal, Long editedTS, String editedBy, int deleted,
                                 String edit, Long givenDateTime, boolean drugNoLongerAdministered,
                                 int scanned, int prolonged, int timezoneS, String reasonForAdministration,
                                 String horseHisaId) {
        super(drug);
        setMicrochip(microchip);
        this.drug = drug;
        this.amount = amount;
        this.route = route;
        setFrequency(frequency);
        setRepeat(repeat);
        setStartDate(startDate);
        setDuration(duration);
        this.batch = batch;
        this.expiry = expiry;
        this.unit = unit;
        this.pk = pk;
        setTs( ts);
        // Parses the treatment time string with the supplied timezoneS rather than a stored one,
        // because this constructor does not set the offset field.
        setTreatmentTimesFromString(treatmentTimes, timezoneS);
        setLastGiven(lastGiven);
        this.farm = farm;
        setUser(user != null ? user : "");
        setName(horseName);
        this.notes = notes;
        setStoppedTS(0L);
        setVet(vet);
        setJoints(joints != null ? joints : "");
        setUpdated(updated);
        this.overrideWithdrawal = overrideWithdrawal;
        TimeZone.getDefault();
        this.editedTS = editedTS;
        this.editedBy = editedBy;
        this.deleted = deleted;
        this.edit = edit;

        // When the drug is no longer administered, administeredTS stays null and the base class
        // given date is not set at all.
        if (drugNoLongerAdministered) {
            this.administeredTS = null;
        } else if (givenDateTime != null && givenDateTime == 0) {
            // a zero givenDateTime falls back to the treatment timestamp
            this.administeredTS = ts;
            super.setGivenDate(this.administeredTS);
        } else {
            // Covers both a real timestamp and a null givenDateTime; either is stored as is and
            // passed on to the base class given date.
            this.administeredTS = givenDateTime;
            super.setGivenDate(this.administeredTS);
        }
        this.scanned = scanned;
        this.prolonged = prolonged;
        this.reasonForAdministration = reasonForAdministration;
        setHorseHisaId(horseHisaId);
    }

    /**
     * Same as the main constructor, then adds the end timestamp for prolonged mode 3 and the
     * weekday bitmask used for every-days repeats.
     */
    public HorsePendingAdminDrug(String microchip, String drug, double amount,
                                 String route, String frequency, int repeat, Long startDate, int duration,
                                 String batch, String expiry, String unit, int pk, Long ts,
                                 String treatmentTimes, Long lastGiven, String farm, String user,
                                 String horseName, String notes, String vet, String joints, Long updated,
                                 int overrideWithdrawal, Long editedTS, String editedBy, int deleted,
                                 String edit, Long givenDateTime, boolean drugNoLongerAdministered,
                                 int scanned, int prolonged, int timezoneS, String reasonForAdministration,
                                 String horseHisaId, long untilTS, int weekDays) {
        this(microchip, drug,
                         amount, route, frequency, repeat, startDate, duration, batch, expiry,
                         unit, pk, ts, treatmentTimes, lastGiven, farm, user, horseName, notes, vet,
                         joints, updated, overrideWithdrawal, editedTS, editedBy, deleted, edit,
                         givenDateTime, drugNoLongerAdministered, scanned, prolonged, timezoneS, reasonForAdministration,
                         horseHisaId);
        this.untilTS = untilTS;
        this.weekDayMask = weekDays;
    }

    /**
     * Builds a fresh, unscheduled entry from a catalogue drug: first dose, first route and first
     * frequency, no repeat, zero start, duration, ts and last given, and empty batch and expiry.
     * pk takes the catalogue id, so isCustomDrug and isNotOvulatedDrug work on it.
     */
    public HorsePendingAdminDrug(Drug drug, String farm, String user, String horseName) {
        this.drug = drug.getDrugName();
        this.amount = drug.getDose1();
        this.route = drug.getRoute1();
        setFrequency(drug.getFrequency1());
        setRepeat(REPEAT_NONE);
        setStartDate( 0L);
        setDuration( 0);
        this.batch = "";
        this.expiry = "";
        this.unit = drug.getDoseUnits();
        this.pk = drug.getId();
        setTs( 0L);
        super.setTreatmentTimes(getTreatmentTimes());
        super.setLastGiven( 0L);
        this.farm = farm;
        setUser( user);
        setName(horseName);
        // Keeping the Drug lets formatDose() apply the wormer rule without a lookup.
        this.drugObject = drug;
    }

    /**
     * Fills the fields from a JSON object. A missing required key throws at that point; the catch
     * at the end only logs, so every field after the failing key keeps its default. editedTS,
     * deleted and administeredTS are read in their own try blocks, and the keys checked with has()
     * are optional.
     */
    public HorsePendingAdminDrug(JSONObject drug) {

        try {
            String microchip = drug.getString("microchip");
            setMicrochip(microchip);
            this.drug = drug.getString("drug");
            setName(drug.getString("name"));
            this.amount = drug.getDouble("amount");
            this.route = drug.getString("route");
            setFrequency(drug.getString("frequency"));
            // The repeat code is read from the key "repeatStr" as an int.
            setRepeat(drug.getInt("repeatStr"));
            setStartDate(drug.getLong("startTS"));
            setStoppedTS(drug.getLong("stoppedTS"));
            setDuration(drug.getInt("duration"));
            this.batch = drug.getString("batch");
            this.expiry = drug.getString("expiry");
            this.unit = drug.getString("unit");
            this.pk = drug.getInt("pk");
            setTs(drug.getLong("ts"));
            // The offset has to be set before the next line, which parses the treatment times with
            // getTimezoneS().
            setTimezoneS(drug.getInt("timezoneS"));
            setTreatmentTimesFromString(drug.getString("treatmentTimes"), getTimezoneS());
            setLastGiven(drug.getLong("lastGiven"));
            this.farm = drug.getString("farm");
            setJoints(drug.getString("joints"));
            setUser(drug.getString("user"));

            setVet(drug.getString("vet"));
            this.notes = drug.getString("notes");
            setUpdated(drug.getLong("updated"));
            setTimezone(drug.getString("tz"));
            this.overrideWithdrawal = drug.getInt("overrideWithdrawal");

            try {
                this.editedTS = drug.getLong("editedTS");

            } catch (Exception e) {
                // nothing
            }
            this.editedBy = drug.getString("editedBy");
            try {
                this.deleted = drug.getInt("deleted");
            } catch (Exception e) {
                // do nothing
            }
            this.edit = drug.getString("edit");
            try {
                // toString writes 0 here when administeredTS is null, so a record that goes
                // through JSON comes back with 0 rather than null.
                this.administeredTS = drug.getLong("administeredTS");
            } catch (Exception e) {
                // do nothing
            }
            this.scanned = drug.getInt("scanned");
            this.prolonged = drug.getInt("prolonged");
            setHorseHisaId(drug.getString("horseHisaId"));
            setVetHisaId(drug.getString("vetHisaId"));
            if (drug.has("hisaSentTS")) {
                setHisaSentTS(drug.getLong("hisaSentTS"));
            }
            if (drug.has("reasonForAdmin")) {
                this.reasonForAdministration = drug.getString("reasonForAdmin");
            }
            if (drug.has("untilTS")) {
                this.untilTS = drug.getLong("untilTS");
            }
            if (drug.has("weekDayMask")) {
                this.weekDayMask = drug.getInt("weekDayMask");
            }
            if (drug.has("repeatDays")) {
                setRepeatDays(drug.getInt("repeatDays"));
            }

        } catch (JSONException e) {
            // Only logged; the object is still returned with whatever was parsed before the
            // exception.
            Log.i("Equitrace", "Exception parsing drug " + e.getLocalizedMessage());
        }
    }

    public void setDrugObject(Drug drugObject) {
        this.drugObject = drugObject;
    }

    public Drug getDrugObject() {
        return this.drugObject;
    }

    public String getDrug() {
        return drug;
    }

    public double getAmount() {
        return amount;
    }

    public String getRoute() {
        return route;
    }

    /**
     * Delegates to Drug's static formatter, so the text follows the frequency code stored on the
     * base class.
     */
    public String frequencyString() {
        return Drug.frequencyString(getFrequency());
    }

    /**
     * Returns an empty string instead of null, so callers can test length without a null check.
     */
    public String getBatch() {
        return batch != null ? batch : "";
    }

    public String getExpiry() {
        return expiry != null ? expiry : "";
    }

    public String getUnit() {
        return unit;
    }

    public void setOverrideWithdrawal(int overrideWithdrawal) {
        this.overrideWithdrawal = overrideWithdrawal;
    }

    public int getOverrideWithdrawal() {
        return overrideWithdrawal;
    }

    public Long getEditedTS() {
        return editedTS;
    }

    public String getEditedBy() {
        return editedBy;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getEdit() {
        return edit;
    }

    public Long getAdministeredTS() {
        return administeredTS;
    }

    /**
     * Maps a null administration time to 0 for serialisation.
     */
    public long getAdministeredTSSync() {
        return administeredTS == null ? 0 : administeredTS;
    }

    /**
     * Units longer than four characters are shortened: four known plurals get fixed forms and any
     * other unit is cut to its first four letters, e.g. "millilitres" becomes "mill". Units of
     * four or fewer characters, such as "ml", come back unchanged.
     */
    public String getShortUnit() {
        String unit = getUnit();
        if (unit.length() > 4) {

            if (unit.compareToIgnoreCase("tablets") == 0) {
                unit = "tabs";
            } else if (unit.compareToIgnoreCase("capsules") == 0) {
                unit = "caps";
            } else if (unit.compareToIgnoreCase("sachets") == 0) {
                unit = "bags";
            } else if (unit.compareToIgnoreCase("puffs") == 0) {
                unit = "puff";
            } else {
                unit = unit.substring(0, 4);
            }
        }

        return unit;
    }

    public int getPk() {
        return pk;
    }

    public String getFarm() {
        return farm;
    }

    public String getNotes() {
        return notes != null ? notes : "";
    }

    @Override
    public int getReminderDays() {
        return reminderDays;
    }

    @Override
    public void setReminderDays(int reminderDays) {
        this.reminderDays = reminderDays;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Sorts the caller's array in place, then stores it as a colon-joined string, e.g. {20, 8}
     * becomes "8:20"; later code that takes times[length - 1] as the latest hour depends on this
     * order.
     */
    public void setTreatmentTimes(int[] times) {
        Arrays.sort(times);
        setTreatmentTimes(TextUtils.join(":", ArrayUtils.toWrapperArray(times)));

    }

    /**
     * Empty array when no treatment times are stored, unlike getListOfTreatmentTimes, which falls
     * back to default times.
     */
    public int[] getTreatmentTimesIntArray() {
        if (getTreatmentTimes() != null && !getTreatmentTimes().isEmpty()) {
            return FrequencyHandler.getTreatmentTimesFromString(getTreatmentTimesString());
        } else {
            return new int[0];
        }
    }

    /**
     * Falls back to the defaults that FrequencyHandler gives for an empty frequency string, so
     * callers may get times even when none were stored.
     */
    @Override
    public int[] getListOfTreatmentTimes() {
        if (getTreatmentTimes() != null && !getTreatmentTimes().isEmpty()) {
            return FrequencyHandler.getTreatmentTimesFromString(getTreatmentTimesString());
        } else {
            return FrequencyHandler.getDefaultTimesFromFrequency("");
        }
    }

    public String getReasonForAdministration() {
        return reasonForAdministration != null ? reasonForAdministration : "";
    }

    public void setReasonForAdministration(String reasonForAdministration) {
        this.reasonForAdministration = reasonForAdministration;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public void setEditedBy(String editedBy) {
        this.editedBy = editedBy;
    }

    public void setEditedTS(Long editedTS) {
        this.editedTS = editedTS;
    }

    public void setAdministeredTS(Long administeredTS) {
        this.administeredTS = administeredTS;
    }

    public long getUntilTS() {
        return untilTS;
    }

    public void setUntilTS(long untilTS) {
        this.untilTS = untilTS;
    }

    public int getWeekDayMask() {
        return weekDayMask;
    }

    public void setWeekDayMask(int weekDayMask) {
        this.weekDayMask = weekDayMask;
    }

    /**
     * Works out the timestamp of the last dose in the course, returned in milliseconds while all
     * inputs are seconds. When the clock is still early in the gap after a treatment time, the
     * start is first moved back to the latest treatment hour before it and daysShift becomes 0 or
     * -1; otherwise daysShift is the duration in days.
     */
    public long getEndDateInMillis() {
        int daysShift = super.getDuration();
        Calendar cal = Calendar.getInstance();
        long endDate = 0L;
        long startDate = getStartDate();

        int[] times = getTreatmentTimesIntArray();

        // Needs sorted, non-empty times: isTimePreviousTreatment returns false for an empty array,
        // so times[times.length - 1] below is safe.
        if (isTimePreviousTreatment(getStartDate(), times)) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(new Date(getStartDate() * 1000L));
            int startHour = startCal.get(Calendar.HOUR_OF_DAY);
            float startHourHourFraction = (float) startHour + (float) startCal.get(Calendar.MINUTE) / 60F;
            int latestTime = times[times.length - 1];

            // Now, we need to set the hour of the day to the latest treatment time
            Calendar tmpCalendar = Calendar.getInstance();
            tmpCalendar.setTime(new Date(getStartDate() * 1000L));
            tmpCalendar.set(Calendar.HOUR_OF_DAY, latestTime == 24 ? 0 : latestTime);
            tmpCalendar.set(Calendar.MINUTE, 0);
            tmpCalendar.set(Calendar.SECOND, 0);
            float minDiff;
            // Example: times {8, 20} and start 21:00 take the else branch with minDiff 1; hour 8
            // gives diff 13 and hour 20 gives diff 1, neither smaller, so the start becomes 20:00
            // on the same day.
            if (startHourHourFraction < latestTime) {
                daysShift = -1;
                tmpCalendar.add(Calendar.DATE, -1);
                // latestTime - 24 puts the previous day's latest dose on this day's scale, e.g. 20
                // becomes -4, so a 14:30 start gives minDiff 18.5.
                minDiff = startHourHourFraction - (long) (latestTime - 24);
            } else {
                daysShift = 0;
                minDiff = startHourHourFraction - latestTime;
            }
            for (int time : times) {
                if (startHourHourFraction > time) {
                    // find the closest treatment time already passed
                    float diff = startHourHourFraction - time;
                    if (diff < minDiff) {
                        minDiff = diff;
                        tmpCalendar.set(Calendar.HOUR_OF_DAY, time);
                    }
                }
            }
            startDate = tmpCalendar.getTimeInMillis() / 1000L;
        }


        int timesPerDay = 0;
        int hoursPerAdmin = frequencyInHours();
        if (hoursPerAdmin > 0) {
            timesPerDay = 24 / hoursPerAdmin;
        }

        // A single stored time with a frequency of several doses a day cannot be placed by hour,
        // so the end is the original start plus whole days, e.g. duration 3 adds 259200 s.
        if (times.length == 1 && timesPerDay > 1) {
            return (getStartDate() + getDuration() * 86400L) * 1000L;
        }
        cal.setTime(new Date(startDate * 1000L));

        cal.add(Calendar.DATE, daysShift);
        long newStartDate = cal.getTimeInMillis() / 1000L;
        endDate = startDate;
        // Only the hour is set on each candidate, so minutes and seconds come from the shifted
        // start. Example: start 10:00, duration 3, times {8, 20}: the shifted start is 10:00 three
        // days later, 08:00 that day qualifies and 20:00 does not, so the end is 08:00 on that
        // day.
        for (int i = 0; i < times.length; i++) {
            // keep the latest treatment time that falls before the shifted start
            cal.setTime(new Date(newStartDate * 1000L));
            cal.set(Calendar.HOUR_OF_DAY, times[i]);
            long dateStamp = cal.getTimeInMillis() / 1000L;
            if (dateStamp < newStartDate && dateStamp > endDate) {
                endDate = dateStamp;
            }
        }
        // Runs when no hour on the shifted day falls between the two bounds, e.g. a 07:00 start
        // with times {8, 20}; the end becomes the highest hour on day duration-1 after the start,
        // here 20:00 two days later.
        if (endDate == startDate && getDuration() > 0) {
            // move to the last day of the course
            long dateStamp = startDate;
            cal.setTime(new Date(dateStamp * 1000L));
            cal.add(Calendar.DATE, getDuration() - 1);
            dateStamp = cal.getTimeInMillis() / 1000L;
            int highestHour = times.length > 0 ? times[0] : 0;

            for (int i = 0; i < times.length; i++) {

                if (times[i] > highestHour) {
                    highestHour = times[i];
                }
            }
            // now set the hour to the last treatment time
            if (highestHour == 24) {
                cal.setTimeInMillis(dateStamp * 1000L);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                endDate = (cal.getTimeInMillis() / 1000L) + (24 * 60 * 60);
            } else {
                cal.setTimeInMillis(dateStamp * 1000L);
                cal.set(Calendar.HOUR_OF_DAY, highestHour);
                endDate = cal.getTimeInMillis() / 1000L;
            }
        }

        return endDate * 1000L;
    }

    @Override
    public String toString(String farm) {
        final JSONObject drugJson = new JSONObject();
        try {
            drugJson.put("microchip", getMicrochip());
            drugJson.put("drug", drug);
            drugJson.put("amount", amount);
            drugJson.put("route", route);
            drugJson.put("frequency", getFrequency());
            drugJson.put("repeat", getRepeat());
            drugJson.put("startTS", getStartDate());
            drugJson.put("duration", getDuration());
            drugJson.put("batch", batch);
            drugJson.put("expiry", expiry);
            drugJson.put("unit", unit);
            drugJson.put("pk", pk);
            drugJson.put("ts", getTs());
            drugJson.put("treatmentTimes", getTreatmentTimesString());
            drugJson.put("lastGiven", getLastGiven());
            drugJson.put("name", getName());
            drugJson.put("updated", getUpdated());
            drugJson.put("user", getUser());
            drugJson.put("stoppedTS", getStoppedTS());
            drugJson.put("tz", getTimezone());
            drugJson.put("timezoneS", getTimezoneS());

            drugJson.put("farm", farm);
            drugJson.put("notes", notes);
            drugJson.put("vet", getVet());
            drugJson.put("user", getUser());
            drugJson.put("joints", joints);
            drugJson.put("updated", getUpdated());
            drugJson.put("latitude", getLatitude());
            drugJson.put("longitude", getLongitude());
            drugJson.put("overrideWithdrawal", overrideWithdrawal);
            drugJson.put("editedTS", editedTS);
            drugJson.put("editedBy", editedBy);
            drugJson.put("deleted", deleted);
            drugJson.put("edit", edit);
            // Written through the sync getter so a null administration time goes out as 0.
            drugJson.put("administeredTS", getAdministeredTSSync());
            drugJson.put("scanned", scanned);
            drugJson.put("prolonged", prolonged);
            drugJson.put("reasonForAdmin", getReasonForAdministration());
            drugJson.put("horseHisaId", getHorseHisaId());
            drugJson.put("vetHisaId", getVetHisaId());
            drugJson.put("untilTS", untilTS);
            drugJson.put("weekDayMask", weekDayMask);
            drugJson.put("repeatDays", getRepeatDays());
        } catch (JSONException ex) {
            Log.e("Equitrace", "Exception generating Drug JSON payload");
        }

        return SafeStringUtils.serverSafeString(drugJson.toString());
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public void setJoints(String joints) {
        this.joints = joints;
    }

    /**
     * Moves the start date to the next occurrence of the repeat and reports whether it is still
     * recent. REPEAT_NONE returns false with no change, REPEAT_ONCE keeps the date, and any other
     * value not matched by a case is added as days. Afterwards the hour becomes the first
     * treatment time while minutes are kept.
     */
    public boolean updateForNextRepeat() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(getStartDate() * 1000L);
        switch (getRepeat()) {
            case REPEAT_NONE:
                return false;
            case Procedure.REPEAT_ONCE: // start date is left unchanged
                break;
            default:
                calendar.add(Calendar.DATE, getRepeat());
                setStartDate(calendar.getTime().getTime() / 1000);
                break;
            // Day 1 first, then one month on, so a start on day 17 of a month lands on day 1 of
            // the next month.
            case REPEAT_START_OF_EACH_MONTH:
                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.MONTH, 1);
                setStartDate(calendar.getTime().getTime() / 1000L);
                break;
            case Procedure.REPEAT_EVERY_6_MONTHS:
                calendar.add(Calendar.MONTH, 6);
                setStartDate(calendar.getTime().getTime() / 1000L);
                break;
            case Procedure.REPEAT_EVERY_12_MONTHS:
                calendar.add(Calendar.MONTH, 12);
                setStartDate(calendar.getTime().getTime() / 1000L);
                break;
        }
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTimeInMillis(getStartDate() * 1000L);
        if (getListOfTreatmentTimes().length > 0) {
            calendarTime.set(Calendar.HOUR_OF_DAY, getListOfTreatmentTimes()[0]);
        }
        setStartDate(calendarTime.getTimeInMillis() / 1000L);

        // True when the new start is no more than 30 days (2592000 s) in the past; any start in
        // the future also counts.
        return (System.currentTimeMillis() / 1000L - getStartDate()) <= 30 * 24 * 60 * 60L;
    }

    /**
     * Builds the text for the horse's note. The passed drug, not drugObject, decides the wormer
     * form, which leaves out dose, unit and route; batch and expiry appear only when a batch is
     * set.
     */
    public String noteString(Drug drug) {

        if (batch != null && batch.length() > 0) {
            if (drug != null && drug.isWormer()) {
                return String.format(Locale.getDefault(), "%s, Batch %s, Exp %s administered. %s", getName(), batch, expiry, notes);
            } else {
                return String.format(Locale.getDefault(), "%s, Batch %s, Exp %s, %s %s %s administered. %s", getName(), batch, expiry, formatDose(), getUnit(), getRoute(), notes);
            }

        } else {
            if (drug != null && drug.isWormer()) {
                return String.format(Locale.getDefault(), "%s administered. %s", getName(), notes);

            } else {
                return String.format(Locale.getDefault(), "%s, %s %s, %s administered. %s", getName(), formatDose(), getUnit(), getRoute(), notes);

            }
        }
    }

    /**
     * Uses the wormer rule only when a Drug object is attached; otherwise it goes straight to the
     * plain formatter.
     */
    public String formatDose() {

        if (getDrugObject() != null) {

            return formatDose(amount, getDrugObject().isWormer());
        } else {

            return formatDose(amount);
        }

    }

    public static String formatDose(Double dose, boolean isWormer) {
        if (isWormer && dose < 0) {
            return "by Wt";
        } else {
            return formatDose(dose);
        }
    }

    /**
     * Null gives null and any negative dose gives "by Wt". Values of 1 or more print with no
     * decimals when within 0.0001 of a whole number (2.00005 gives "2"), else one decimal (2.5).
     * Values above 0.1 and below 1 print one decimal (0.5), values from 0.1 down to just above
     * 0.001 print two (0.05, and 0.1 gives "0.10"), and the rest, zero included, print "0".
     * Locale.ENGLISH fixes the decimal point.
     */
    public static String formatDose(Double dose) {
        if (dose == null) {
            return null;
        }
        if (dose < 0) {
            return "by Wt";
        }
        if (dose >= 1) {
            if (dose - Math.floor(dose) < 0.0001) {
                return String.format(Locale.ENGLISH, "%.0f", dose);
            } else {
                return String.format(Locale.ENGLISH, "%.1f", dose);
            }
        } else if (dose > 0.1) {
            return String.format(Locale.ENGLISH, "%.1f", dose);
        } else if (dose > 0.001) {
            return String.format(Locale.ENGLISH, "%.2f", dose);
        } else {
            return "0";
        }
    }

    /**
     * Only the hour is cleared, so minutes and seconds stay, e.g. a 14:35 start gives 00:35 on the
     * same day, in seconds.
     */
    public long startOfFirstDay() {
        Calendar startOfFirstDay = Calendar.getInstance();
        startOfFirstDay.setTimeInMillis(getStartDate() * 1000L);
        startOfFirstDay.set(Calendar.HOUR_OF_DAY, 0);
        return startOfFirstDay.getTime().getTime() / 1000L;
    }

    /**
     * Checks in order: until-foaling courses end once mare data shows the horse not covered; a
     * once dose, or q24h with duration 1, ends 45 minutes (2700 s) after a recorded dose. Other
     * courses end 2 days past the end for frequencies under 24 h or 5 days past it for those over
     * 24 h. Otherwise the course ends only when the last dose was given late enough on its final
     * day.
     */
    public boolean isDrugFinished() {
        long startOfFirstDay = startOfFirstDay();
        long currentDateStamp = System.currentTimeMillis() / 1000L;
        if (getProlonged() == HorsePendingAdminDrug.UNTIL_FOALING) {
            MareData data = ReproDB.getInstance().mareDataForHorse(getMicrochip(), null, HorseDrugDB.getInstance());
            if (data != null && !data.isCovered()) {
                return true;
            }
        }
        if ((getFrequency().compareToIgnoreCase("Once") == 0)) {
            if ((getLastGiven() > 0 && getLastGiven() < currentDateStamp - (45 * 60))) {
                return true;
            }
        }
        if ((getFrequency().compareToIgnoreCase("q24h") == 0) &&
                (getDuration() == 1)) {
            return (getLastGiven() > 0 && getLastGiven() < currentDateStamp - (45 * 60));
        }
        // With no stored end date this is start plus duration days; otherwise the end is worked
        // out again by getEndDateInMillis, not read from the stored value.
        long endDate = getEndDate() == 0 ? (getStartDate() + (getDuration() * 24 * 60 * 60L)) : (getEndDateInMillis() / 1000L);
        if (frequencyInHours() < 24) {
            if (currentDateStamp - endDate > 2 * 24 * 60 * 60) {
                return true;
            }
        }
        if (frequencyInHours() > 24) {
            if (currentDateStamp - endDate > 5 * 24 * 60 * 60) {
                return true;
            }
        }
        // An empty list reaches this check only when FrequencyHandler's defaults are also empty,
        // and then the course is never finished.
        if (getListOfTreatmentTimes().length == 0) {
            return false;
        }
        // Final day is duration-1 steps after day one, each step being the frequency in hours when
        // that is 24 or more, else one day. Example: duration 3, times {8, 20}: the course counts
        // as finished only if the last dose is at or after 19:00 on day three.
        long nextDateStamp = startOfFirstDay + ((getDuration() - 1) * (frequencyInHours() >= 24 ? frequencyInHours() * 60 * 60L : 24 * 60 * 60L));
        for (int hour : getListOfTreatmentTimes()) {
            if (getLastGiven() < nextDateStamp + (hour * 60 * 60) - (60 * 60)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the wall clock, not datestamp, against sorted treatment hours; datestamp only gives
     * false while it is still in the future. Example for {8, 20}: 10:00 gives true (threshold
     * 15.8), 17:00 gives false, and 22:00 passes the wrap-around check against 27.8.
     */
    public boolean isTimePreviousTreatment(long datestamp, int[] times) {
        // true if the current time lies within the first 65% of the interval following a treatment time
        Calendar dateNow = Calendar.getInstance();
        long now = dateNow.getTimeInMillis() / 1000L;
        if (now < datestamp) {
            return false;
        }
        int currentHour = dateNow.get(Calendar.HOUR_OF_DAY);
        double currentMinute = currentHour + (double) dateNow.get(Calendar.MINUTE) / 60.0;
        if (times.length == 0) {
            return false;
        }
        // The last hour minus 24 gives the interval that runs over midnight, e.g. -4 for {8, 20},
        // so 03:00 is measured against -4 + 12 × 0.65 = 3.8.
        int prevTime = times[times.length - 1] - 24;
        for (int i = 0; i < times.length; i++) {
            int thisTime = times[i];
            if (currentMinute > prevTime && currentMinute < thisTime) {
                // current time falls between the previous and this treatment time
                if (currentMinute < prevTime + (thisTime - prevTime) * 65F / 100F) {
                    return true;
                } else {
                    return false;
                }
            }
            prevTime = thisTime;
        }
        // if we get here, we have wrapped around to the first treatment time
        if (currentMinute < prevTime + ((times[0] + 24 - prevTime) * 65F / 100F)) {
            return true;
        }
        return false;
    }

    /**
     * Counts this horse's other pending entries of the same catalogue drug whose ts falls after a
     * threshold of now minus withdrawalDays × 2400 seconds, e.g. 10 days gives 24000 s. The
     * microchip match ignores case, and entries with this entry's own ts are left out.
     */
    public int doseCountForDrug(Drug drug, List<HorsePendingAdminDrug> drugsForHorse, double duration,
                                Horse horse, Rule rule, UsState usState, String[] breeds) {
        int withdrawalDays = drug.getWithdrawalDays(duration, horse, rule, usState, 1, breeds, false, frequencyInHours());
        // A withdrawal of 0 from the normal rule is replaced by the best-guess value, which may
        // also be 0 and then makes the threshold the current time.
        if (withdrawalDays == 0) {
            // fall back to a best-guess withdrawal period
            withdrawalDays = drug.getBestGuessWithdrawalDays(duration, horse, rule, usState, 1, breeds, false, frequencyInHours());
        }
        long thresholdDate = System.currentTimeMillis() / 1000L - (withdrawalDays * 2400);
        int count = 0;
        for (HorsePendingAdminDrug pendingDrug : drugsForHorse) {
            if (pendingDrug.getPk() == drug.getId() && pendingDrug.getMicrochip().compareToIgnoreCase(horse.getMicrochip()) == 0 &&
                    pendingDrug.getTs() > thresholdDate && pendingDrug.getTs() != this.getTs()) {
                count++;
            }
        }
        return count;
    }

    public boolean isNotOvulatedDrug() {
        // True only for five fixed pk values.
        return pk == 238 || pk == 239 || pk == 240 || pk == 308 || pk == 309;
    }

    /**
     * A negative flag yields no note; 1 gives the scanned text and every other non-negative value
     * the not-scanned text.
     */
    public String scannedNote(Context context) {
        if (scanned < 0) {
            return "";
        }
        return context.getString(scanned == 1 ? R.string.microchip_scanned : R.string.microchip_not_scanned);
    }

    public int getScanned() {
        return scanned;
    }

    public void setScanned(int scanned) {
        this.scanned = scanned;
    }

    /**
     * A pk of exactly 1 marks a drug that is not taken from the catalogue.
     */
    public boolean isCustomDrug() {
        return pk == 1;
    }

    public long treatmentId() {
        return getTs();
    }

    public int getProlonged() {
        return prolonged;
    }

    public void setProlonged(int prolonged) {
        this.prolonged = prolonged;
    }

    @Override
    public long uniqueKey() {
        // Example: ts 5 and pk 42 give 50042; keys stay distinct only while pk lies between 0 and
        // 9999.
        return getTs() * 10000L + getPk();
    }

    public long uniqueEarlisetGivenKey() {
        // Same layout as uniqueKey but based on the earliest next treatment when that is above 0,
        // falling back to ts.
        return (getEarliestNextTreatment() > 0 ? (getEarliestNextTreatment() * 10000L) + getPk() : (getTs() * 10000L) + getPk());
    }

    /**
     * Bit n selects day n with Monday at bit 0, e.g. 5 (bits 0 and 2) gives the Monday and
     * Wednesday abbreviations joined by a comma; bits above 6 are ignored and 0 gives an empty
     * string.
     */
    public static String getRepeatDaysString(int repeatDays) {
        String[] daysOfTheWeek = new String[]{
                EquiTrace.getContext().getString(R.string.monday_abbrev),
                EquiTrace.getContext().getString(R.string.tuesday_abbrev),
                EquiTrace.getContext().getString(R.string.wednesday_abbrev),
                EquiTrace.getContext().getString(R.string.thursday_abbrev),
                EquiTrace.getContext().getString(R.string.friday_abbrev),
                EquiTrace.getContext().getString(R.string.saturday_abbrev),
                EquiTrace.getContext().getString(R.string.sunday_abbrev)
        };
        ArrayList<String> days = new ArrayList<>();
        for(int n=0; n < 7; n++){
            if((1<<n & repeatDays) != 0) {
                days.add(daysOfTheWeek[n]);
            }
        }
        return String.join(",", days);
    }

    public boolean drugDueOnWeekday(long dateTS) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTS * 1000);
        int sunday = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7, so (d + 5) % 7 maps Monday 2 to 0, Saturday 7
        // to 5 and Sunday 1 to 6, matching the mask layout.
        int monday = (sunday + 5) % 7;
        if((weekDayMask & (1 << monday)) != 0) {
            return true;
        }
        return weekDayMask == 0;
    }

    /**
     * Decides whether an interval repeat falls on the given day. For REPEAT_EVERY, 0 repeat days
     * is never due and 1 is always due. Entries without stored times that have been given count
     * from the last dose, with the same day or earlier never due; other entries count from the
     * start date. Both dates are moved to 12:00 first so the time of day does not change the
     * count.
     */
    public boolean repeatDrugDueOnDate(long dateTS) {
        if (getRepeat() == Procedure.REPEAT_EVERY) {
            if (getRepeatDays() == 0) {
                return false;
            }
            if (getRepeatDays() == 1) {
                return true;
            }
            if (getTreatmentTimesIntArray().length == 0) {
                if (getLastGiven() > 0) {
                    int daysSince = TimeUtils.daysBetweenDatesWithLong(TimeUtils.startOfHourOfDay(getLastGiven(), 12), TimeUtils.startOfHourOfDay(dateTS, 12));
                    if (daysSince <= 0) {
                        return false;
                    } else {
                        return TimeUtils.isDateWithinRepeatIntervalWithLong(TimeUtils.startOfHourOfDay(getLastGiven(), 12),
                                TimeUtils.startOfHourOfDay(dateTS, 12), getRepeatDays());
                    }
                }
            }
            return TimeUtils.isDateWithinRepeatInterval(new Date(TimeUtils.startOfMidday(
                            getStartDate()) * 1000), new Date(TimeUtils.startOfMidday(dateTS) * 1000),
                    getRepeatDays());
        } else if (getRepeat() == Procedure.REPEAT_ONCE) {
            if (getTreatmentTimesIntArray().length == 0) {
                if (getLastGiven() > 0) {
                    int daysSince = TimeUtils.daysBetweenDatesWithLong(TimeUtils.startOfHourOfDay(getLastGiven(), 12), TimeUtils.startOfHourOfDay(dateTS, 12));
                    if (daysSince <= 0) {
                        return false;
                    } else {
                        return TimeUtils.isDateWithinRepeatIntervalWithLong(TimeUtils.startOfHourOfDay(getLastGiven(), 12),
                                TimeUtils.startOfHourOfDay(dateTS, 12), getRepeatDays());
                    }
                }
            }
            return TimeUtils.isDateWithinRepeatInterval(new Date(TimeUtils.startOfMidday(
                            getStartDate()) * 1000), new Date(TimeUtils.startOfMidday(dateTS) * 1000),
                    getRepeatDays());
        }
        // Repeat codes other than REPEAT_EVERY and REPEAT_ONCE are never due by this test.
        return false;
    }

    /**
     * Decides whether an interval repeat with no set time should appear on the given day. It
     * returns true for REPEAT_NONE only on the start day; for repeats it needs a day before the
     * window end and then either the current cycle's first listing or repeatDrugDueOnDate.
     */
    public boolean showRepeatDrugOfNoTime(long timestamp) {
        if (getRepeat() == Procedure.REPEAT_EVERY || getRepeat() == Procedure.REPEAT_ONCE) {
            if (getRepeatDays() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(getStartDate() * 1000));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                Calendar cal2 = Calendar.getInstance();
                if (getRepeat() == Procedure.REPEAT_ONCE) {
                    cal2.setTimeInMillis(repeatEndDate() * 1000L);
                } else {
                    // Prolonged 0 ends with the course, 1 and 2 reach 4000 and 400 days past now,
                    // and 3 uses untilTS; any other value leaves the window ending now.
                    switch (getProlonged()) {
                        case 0:
                            cal2.setTimeInMillis(getEndDateInMillis());
                            break;
                        case 1:
                            cal2.add(Calendar.DATE, 4000);
                            break;
                        case 2:
                            cal2.add(Calendar.DATE, 400);
                            break;
                        case 3:
                            cal2.setTimeInMillis(getUntilTS() * 1000L);
                            break;
                    }
                }

                if (timestamp < cal2.getTimeInMillis() / 1000L) {
                    // Integer division gives the cycle number, e.g. repeatDays 7 and a day 16 days
                    // after the start give 2, so the cycle starts 14 days after the start;
                    // REPEAT_ONCE caps the count at 1 and never moves the cycle start.
                    long repeatInstance = (long) TimeUtils.daysBetweenDatesWithLong(cal.getTimeInMillis() / 1000L, timestamp) / getRepeatDays();
                    if (getRepeat() == Procedure.REPEAT_ONCE && repeatInstance > 0) {
                        repeatInstance = 1;
                    }
                    long repeatStartDateStamp = cal.getTimeInMillis() / 1000L;
                    if (repeatInstance > 0 && getRepeat() != Procedure.REPEAT_ONCE) {
                        repeatStartDateStamp += (repeatInstance * getRepeatDays() * 24 * 60 * 60);
                    }
                    boolean isFirstSet = DateUtils.isToday(timestamp * 1000L);
                    // Until a dose is recorded in the current cycle, today's listing is shown for
                    // up to 12 days after the cycle start.
                    if (getLastGiven() < repeatStartDateStamp && isFirstSet) {
                        return repeatStartDateStamp <= timestamp &&
                                timestamp <= repeatStartDateStamp + 12 * 24 * 60 * 60;
                    } else if (repeatDrugDueOnDate(timestamp)) {
                        return true;
                    }
                }
            }
        } else if (getRepeat() == REPEAT_NONE) {
            return TimeUtils.daysBetweenDatesWithLong(TimeUtils.startOfHourOfDay(getStartDate(), 0), timestamp) == 0;
        }


        return false;
    }

    /**
     * Builds the repeat description in priority order: monthly and six- or twelve-month codes,
     * interval repeats, no repeat, weekday repeats, then any other value read as a count of days.
     * Interval counts become years when divisible by 365, weeks when divisible by 7, and days
     * otherwise, e.g. 14 gives 2 weeks.
     */
    public String repeatString() {
        if (getRepeat() == REPEAT_START_OF_EACH_MONTH) {
            return EquiTrace.getContext().getResources().getString(R.string.start_of_each_month);
        }
        if (getRepeat() == Procedure.REPEAT_EVERY_6_MONTHS) {
            return EquiTrace.getContext().getResources().getString(R.string.repeated_every_six_months);
        }
        if (getRepeat() == Procedure.REPEAT_EVERY_12_MONTHS) {
            return EquiTrace.getContext().getResources().getString(R.string.repeated_every_twelve_months);
        }
        if (getRepeat() == Procedure.REPEAT_ONCE || getRepeat() == Procedure.REPEAT_EVERY) {
            String unitName = "";
            int value = getRepeatDays();
            if (getRepeatDays() % 365 == 0) {
                unitName = EquiTrace.getContext().getResources().getString(R.string.years);
                value = getRepeatDays() / 365;
            } else if (getRepeatDays() % 7 == 0) {
                unitName = EquiTrace.getContext().getResources().getString(R.string.weeks);
                value = getRepeatDays() / 7;
            } else {
                unitName = EquiTrace.getContext().getResources().getString(R.string.cap_days);
            }
            String prolongedStr = "";
            if (getRepeat() == Procedure.REPEAT_ONCE) {
                prolongedStr = EquiTrace.getContext().getResources().getString(R.string.repeated_once_in_days_units, value, unitName);
            } else {
                // Prolonged values other than 1, 2 and 3 leave the suffix empty before it is put
                // into the template.
                switch (prolonged) {
                    case 1:
                        prolongedStr = EquiTrace.getContext().getResources().getString(R.string.until_cancelled);
                        break;
                    case 2:
                        prolongedStr = EquiTrace.getContext().getResources().getString(R.string.until_foaling).toLowerCase(Locale.getDefault()) + ".";
                        break;
                    case 3:
                        prolongedStr = EquiTrace.getContext().getResources().getString(R.string.until_x, new DateTimeUtils().formatShortDate(untilTS * 1000));
                        break;
                }
                prolongedStr = EquiTrace.getContext().getResources().getString(R.string.repeated_every_num_units_until, value,
                        unitName, prolongedStr);
            }
            return prolongedStr;
        }
        if (getRepeat() == HorsePendingAdminDrug.REPEAT_NONE) {
            return "";
        }
        if (getRepeat() == Procedure.REPEAT_EVERY_DAYS) {
            String suffix = "";
            switch (prolonged) {
                case 1:
                    suffix = EquiTrace.getContext().getResources().getString(R.string.until_cancelled);
                    break;
                case 2:
                    suffix = EquiTrace.getContext().getResources().getString(R.string.until_foaling).toLowerCase(Locale.getDefault()) + ".";
                    break;
                case 3:
                    suffix = EquiTrace.getContext().getResources().getString(R.string.until_x, new DateTimeUtils().formatShortDate(untilTS * 1000));
                    break;
            }
            return EquiTrace.getContext().getResources().getString(R.string.repeated_every_days_until, getRepeatDaysString(weekDayMask), suffix);
        }
        // Any remaining repeat code is itself the number of days, e.g. 21 gives 3 weeks and 730
        // gives 2 years.
        int days = getRepeat();
        String unitName = EquiTrace.getContext().getResources().getString(R.string.cap_days);
        if (getRepeat() % 365 == 0) {
            unitName = EquiTrace.getContext().getResources().getString(R.string.years);
            days = getRepeat() / 365;
        } else if (getRepeat() % 7 == 0) {
            unitName = EquiTrace.getContext().getResources().getString(R.string.weeks);
            days = getRepeat() / 7;
        }
        String template = EquiTrace.getContext().getString(R.string.repeated_every_num_units);
        return String.format(Locale.getDefault(), template, days, unitName);
    }

    /**
     * Sets the end date to the slot of the last planned dose counted from now. The total is
     * duration × treatment times, one less when the clock is early after a treatment time; the
     * slots from today on that are at or after now are counted until the total is reached.
     * Example: duration 2, times {8, 20}, 10:00 gives total 3 and an end at 20:00 tomorrow.
     */
    public void calculateAndSetEndDate() {
        boolean isLessThan40Minutes = isTimePreviousTreatment(System.currentTimeMillis() / 1000L, getListOfTreatmentTimes());
        long minDate = System.currentTimeMillis();
        long totalAdministrations = getDuration() * (long) getListOfTreatmentTimes().length;
        if (isLessThan40Minutes) {
            totalAdministrations -= 1;
        }
        int administrationsFound = 0;
        // Goes one day past the duration so that doses already passed today can be made up; if the
        // total is still not reached, the end date stays unchanged.
        for (int d = 0; d <= getDuration(); d++) {
            for (int time : getListOfTreatmentTimes()) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, time);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.add(Calendar.DATE, d);
                if (cal.getTimeInMillis() >= minDate) {
                    administrationsFound++;
                }
                // A total of 0 or less, e.g. from duration 0, sets the end at the first slot
                // looked at.
                if (administrationsFound >= totalAdministrations) {
                    setEndDate(cal.getTimeInMillis() / 1000L);
                    return;
                }
            }
        }
    }

    public long nextRepeatTimestamp() {
        // Start plus repeatDays whole days in seconds, e.g. 7 days adds 604800.
        return getStartDate() + (getRepeatDays() * 86400L);
    }

    public boolean isNotificationsForRepeats() {
        return notificationsForRepeats;
    }

    public void setNotificationsForRepeats(boolean notificationsForRepeats) {
        this.notificationsForRepeats = notificationsForRepeats;
    }

    public boolean isNotificationsForStart() {
        return notificationsForStart;
    }

    public void setNotificationsForStart(boolean notificationsForStart) {
        this.notificationsForStart = notificationsForStart;
    }


    /**
     * End of the current repeat window in epoch seconds. For REPEAT_ONCE, a dose given on or after
     * the scheduled repeat day ends it at that dose; otherwise it ends at 23:59:59.999 repeatDays
     * after the day of the last dose, or of the start if none. Interval repeats use the prolonged
     * rules, and all other codes use the course end.
     */
    public long repeatEndDate() {
        if (getRepeat() == Procedure.REPEAT_ONCE) {
            long repeatDrugEndDate = TimeUtils.startOfHourOfDayPlusDays(getStartDate(), 12, getRepeatDays());
            if (getLastGiven() > 0 && repeatDrugEndDate <= TimeUtils.startOfHourOfDay(getLastGiven(), 12)) {
                return getLastGiven();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(TimeUtils.startOfDay(
                    getLastGiven() > 0 ? getLastGiven() * 1000L : getStartDate() * 1000L).getTime());
            cal.add(Calendar.DATE, getRepeatDays());
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            return cal.getTimeInMillis() / 1000;
        } else if (getRepeat() == Procedure.REPEAT_EVERY || getRepeat() == Procedure.REPEAT_EVERY_DAYS) {
            Calendar cal2 = Calendar.getInstance();
            // Prolonged 1 and 2 reach 4000 and 400 days past now, 3 uses untilTS, and any other
            // value returns the current time.
            switch (getProlonged()) {
                case 1:
                    cal2.add(Calendar.DATE, 4000);
                    break;
                case 2:
                    cal2.add(Calendar.DATE, 400);
                    break;
                case 3:
                    cal2.setTimeInMillis(getUntilTS() * 1000L);
                    break;
            }
            return cal2.getTimeInMillis() / 1000L;
        }
        return getEndDateInMillis() / 1000L;
    }

    @Override
    public void setupInvoiceRef() {
        // Fills the base class invoice reference from this entry's data through HfmUtils.
        this.invoiceRef = HfmUtils.invoiceRefForDrug(this);
    }
}
