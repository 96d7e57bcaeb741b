/*
 * Models a treatment reminder for a set of horses, identified by microchip numbers and tied to one
 * pending drug, with optional email and in-app notification delivery. It can be built from values
 * or from a JSON object that resolves the drug through the drug database by its pk, and
 * toJSONString serialises it back for the server. Microchips travel as one colon-joined string.
 * Timestamps are seconds and are multiplied by 1000 before formatting.
 */
package com.melromex.equitrace.treatment_notifications.model;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.utils.SafeStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Reminder {
    private long reminderId;
    private long treatmentId;
    /**
     * Starts as an empty list so the JSON constructor can addAll into it. The first constructor
     * replaces it with the caller's list.
     */
    private List<String> microchips = new ArrayList<>();
    private HorsePendingAdminDrug drug;
    private String drugname;
    private boolean email;
    private String emailAddress;
    private boolean notification;
    private long reminderTS;
    private long dueTS;
    private boolean synced;
    private boolean deleted;
    private int drugPk;
    private long drugTS;

    /**
     * drugname is copied from the drug here, so later setDrug calls do not change it. drugPk and
     * drugTS stay 0, and toJSONString reads those values from the drug instead.
     */
    public Reminder(long reminderId, List<String> microchips, HorsePendingAdminDrug drug, boolean email, boolean notification, String emailAddress, long reminderTS, long dueTS, boolean synced) {
        this.reminderId = reminderId;
        this.microchips = microchips;
        this.drug = drug;
        this.drugname = drug != null ? drug.getName() : "";
        this.email = email;
        this.notification = notification;
        this.emailAddress = emailAddress;
        this.reminderTS = reminderTS;
        this.dueTS = dueTS;
        this.synced = synced;
    }

    /**
     * Each optional key leaves its field at the default when absent. Flags arrive as integers, and
     * only 1 means true. microchips is split on colons, so "A:B" gives two entries. The drug is
     * looked up by pk, which is 0 when missing, and wrapped with the current user's farm code and
     * name, and its ts is then set from drugTS. A JSONException stops parsing at that key.
     */
    public Reminder(JSONObject json) {
        try {
            if (json.has("reminderId"))
                this.reminderId = json.getLong("reminderId");
            if (json.has("microchips"))
                this.microchips.addAll(Arrays.asList(json.getString("microchips").split(":")));
            this.drugPk = json.has("pk") ? json.getInt("pk") : 0;
            this.drugTS = json.has("drugTS") ? json.getLong("drugTS") : 0;
            Drug drug1 = DrugsDB.getInstance(EquiTrace.getContext()).getDrugById(drugPk);
            this.drug = new HorsePendingAdminDrug(drug1, UserDetails.getInstance().getFarmCode(), UserDetails.getInstance().getName(), drug1.getDrugName());
            this.drug.setTs(drugTS);
            if (json.has("drug"))
                this.drugname = json.getString("drug");
            if (json.has("email"))
                this.email = json.getInt("email") == 1;
            if (json.has("emailAddress"))
                this.emailAddress = json.getString("emailAddress");
            if (json.has("notification"))
                this.notification = json.getInt("notification") == 1;
            if (json.has("reminderTS"))
                this.reminderTS = json.getLong("reminderTS");
            if (json.has("dueTS"))
                this.dueTS = json.getLong("dueTS");
            if (json.has("deleted"))
                this.deleted = json.getInt("deleted") == 1;
        } catch (JSONException exception) {

        }
    }

    /**
     * Formats the scheduled reminder moment as date and time after converting seconds to
     * milliseconds.
     */
    public String reminderScheduledTime() {
        return new DateTimeUtils().formatDateTime(this.reminderTS * 1000);
    }

    public String dueSummary() {
        // The horse count is the microchip count; the date is when the treatment falls due.
        return EquiTrace.getContext().getString(R.string.x_horses_due_on_d, microchips.size(), new DateTimeUtils().formatShortDate(this.dueTS * 1000));
    }

    /**
     * Booleans are written as JSON true/false. pk and drugTS come from the attached drug when
     * there is one, else from the stored fields. Farm and user are supplied by the caller rather
     * than stored. A JSONException leaves only the keys put before it, and the text passes through
     * SafeStringUtils.serverSafeString before it is returned.
     */
    public String toJSONString(String farm, String user) {
        JSONObject json = new JSONObject();
        try {
            json.put("microchips", String.join(":", microchips));
            json.put("reminderId", reminderId);
            json.put("email", email);
            json.put("emailAddress", emailAddress);
            json.put("notification", notification);
            json.put("reminderTS", reminderTS);
            json.put("drug", drugname);
            json.put("dueTS", dueTS);
            json.put("pk", drug == null ? this.drugPk : drug.getPk());
            json.put("drugTS", drug == null ? this.drugTS : drug.getTs());
            json.put("deleted", deleted);
            json.put("farm", farm);
            json.put("user", user);

        } catch (JSONException exception) {

        }
        return SafeStringUtils.serverSafeString(json.toString());
    }

    public long getReminderId() {
        return reminderId;
    }

    public void setReminderId(long reminderId) {
        this.reminderId = reminderId;
    }

    public long getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(long treatmentId) {
        this.treatmentId = treatmentId;
    }

    public HorsePendingAdminDrug getDrug() {
        return drug;
    }

    public void setDrug(HorsePendingAdminDrug drug) {
        this.drug = drug;
    }

    public List<String> getMicrochips() {
        return microchips;
    }

    public void setMicrochips(List<String> microchips) {
        this.microchips = microchips;
    }

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    /**
     * Returns an empty string in place of null, so callers need no null check.
     */
    public String getEmailAddress() {
        return emailAddress == null ? "" : emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public long getReminderTS() {
        return reminderTS;
    }

    public void setReminderTS(long reminderTS) {
        this.reminderTS = reminderTS;
    }

    public long getDueTS() {
        return dueTS;
    }

    public void setDueTS(long dueTS) {
        this.dueTS = dueTS;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Reads the id from the drug's underlying drug object rather than the drugPk field, and
     * returns 0 when that object is null. setDrugPk has no effect on this result.
     */
    public int getDrugPk() {
        return drug.getDrugObject() == null ? 0 : drug.getDrugObject().getId();
    }

    public String getDrugname() {
        return drugname;
    }

    public void setDrugname(String drugname) {
        this.drugname = drugname;
    }

    public void setDrugPk(int drugPk) {
        this.drugPk = drugPk;
    }

    /**
     * Returns the stored drugTS filled by the JSON constructor. toJSONString prefers the drug's
     * own ts whenever a drug is set.
     */
    public long getDrugTS() {
        return drugTS;
    }

    public void setDrugTS(long drugTS) {
        this.drugTS = drugTS;
    }
}
