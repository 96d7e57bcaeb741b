/*
 * Holds one treatment or procedure record for a horse, keyed by microchip, and moves it between
 * three forms: in-memory fields, a database row, and a pipe-delimited payload string. Entries are
 * built from a bare name and time, from a pending drug administration, from a procedure, from a
 * cursor whose columns follow standardFields(), or from a payload. payloadString writes the
 * payload in the same field order that the payload constructor reads, with the caller's farm id at
 * index 20. Most text getters return an empty string for null, so serialized output never contains
 * the word null for those fields.
 */
package com.melromex.equitrace;

import android.database.Cursor;

import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.utils.SafeStringUtils;

import java.util.Locale;

public class HfmEntry {
    private String microchip;
    private String procedureName;
    private long ts;
    private int latitude;
    private int longitude;
    private String farm;
    private String barn;
    private String stall;
    private String field;
    private String name;
    private String overrideName;
    private String pregExamStatus;
    private String pregExamSeason;
    private String results;
    private String comment;
    private String performedBy;
    /**
     * Count stored times 100 as an int: drug entries store the amount times 100, truncated (2.5
     * becomes 250), while procedures and vaccines store 100.
     */
    private int occurrencesX100;
    /**
     * Drug entries hold the administration id here, procedure entries hold -1, and the bare
     * constructor leaves 0 unless a row or payload supplies a value.
     */
    private long treatmentId;
    private String teasingLeftOvary;
    private String teasingRightOvary;
    private String teasingCervix;
    private String teasingOther;
    /**
     * Neither synced nor numberDaysCovered is read by the cursor or payload constructors or
     * written by payloadString, so both exist only on the in-memory object.
     */
    private boolean synced;
    private int deleted;
    private int numberDaysCovered;
    private long futureScheduling;

    /**
     * Starts every optional text field at the empty string except farm, which stays null; numeric
     * fields keep their zero defaults.
     */
    public HfmEntry(String microchip, String name, String procedureName, long ts) {
        this.microchip = microchip;
        this.name = name;
        this.procedureName = procedureName;
        this.ts = ts;
        this.overrideName = "";
        this.comment = "";
        this.results = "";
        this.pregExamStatus = "";
        this.pregExamSeason = "";
        this.stall = "";
        this.barn = "";
        this.field = "";
        this.teasingLeftOvary = "";
        this.teasingRightOvary = "";
        this.teasingOther = "";
        this.teasingCervix = "";
        this.performedBy = "";
    }

    /**
     * The comment is assembled as the dose line, then any joints, then any reason, joined by "; ",
     * for example "A 5 mL IV; L,R; lameness".
     */
    public HfmEntry(String microchip, String name, long ts, long administrationId, HorsePendingAdminDrug pendingAdminDrug) {
        this.microchip = microchip;
        this.name = name;
        this.procedureName = pendingAdminDrug.getName();
        this.ts = ts;
        this.overrideName = "";
        this.comment = "";
        this.results = "";
        this.pregExamStatus = "";
        this.pregExamSeason = "";
        this.stall = "";
        this.barn = "";
        this.field = "";
        this.teasingLeftOvary = "";
        this.teasingRightOvary = "";
        this.teasingOther = "";
        this.teasingCervix = "";
        this.treatmentId = administrationId;
        // The format always yields at least three spaces, so the builder is non-empty from here on
        // and each later part is prefixed with "; ".
        StringBuilder stringBuilder = new StringBuilder(String.format(Locale.getDefault(), "%s %s %s %s", pendingAdminDrug.getName(), pendingAdminDrug.formatDose(), pendingAdminDrug.getUnit(), pendingAdminDrug.getRoute()));
        // The cast truncates rather than rounds: 1.75 gives 175 and 0.125 gives 12.
        this.setOccurrencesX100((int)(pendingAdminDrug.getAmount() * 100.));
        if (pendingAdminDrug.getDrugObject() != null && pendingAdminDrug.getDrugObject().isJointDrug()) {
            stringBuilder.append(stringBuilder.length() > 0 ? "; " : "");
            // Turns the joint list's pipe separators into commas, which keeps the pipe out of the
            // comment because payloadString uses it as the field separator.
            stringBuilder.append(pendingAdminDrug.getJointsString().replaceAll("\\|", ","));
        }
        // For any pk other than 1, the drug record is loaded from DrugsDB by pk when not yet
        // attached and stored on the pending drug; a vaccine then sets the count to 100 whatever
        // the amount was.
        if (pendingAdminDrug.getPk() != 1) {
            if (pendingAdminDrug.getDrugObject() == null) {
                pendingAdminDrug.setDrugObject(DrugsDB.getInstance(EquiTrace.getContext()).getDrugById(pendingAdminDrug.getPk()));
            }
            if (pendingAdminDrug.getDrugObject().isVaccine())
                this.setOccurrencesX100(100);
        }
        if (pendingAdminDrug.getReasonForAdministration().length() > 0) {
            stringBuilder.append(stringBuilder.length() > 0 ? "; " : "");
            stringBuilder.append(pendingAdminDrug.getReasonForAdministration());
        }
        if (stringBuilder.length() > 0) {
            this.setComment(stringBuilder.toString());
        }
        // Stored without null mapping; getPerformedBy returns an empty string in that case.
        this.performedBy = pendingAdminDrug.getVet();
    }

    /**
     * Builds an entry from a procedure; the results field is left unset, so getResults returns an
     * empty string.
     */
    public HfmEntry(Procedure procedure, String name, long ts) {
        this.microchip = procedure.getMicrochip();
        this.name = name;
        this.treatmentId = -1;
        this.procedureName = procedure.getName();
        this.overrideName = "";
        this.pregExamStatus = "";
        this.pregExamSeason = "";
        this.stall = "";
        this.barn = "";
        this.field = "";
        this.teasingLeftOvary = "";
        this.teasingRightOvary = "";
        this.teasingOther = "";
        this.teasingCervix = "";
        // The structure is appended only when present: result "Positive" and structure "LF" give
        // "Positive - LF", and condition "Lame" then makes the comment "Lame; Positive - LF".
        String result = (!procedure.getStructure().isEmpty()) ? String.format(Locale.getDefault(), "%s - %s", procedure.getResult(), procedure.getStructure()) : procedure.getResult();
        StringBuilder comment = new StringBuilder();
        if (procedure.getCondition().length() > 0) {
            comment.append(procedure.getCondition());
        }
        if (result.length() > 0) {
            comment.append(comment.length() > 0 ? "; " : "");
            comment.append(result);
        }
        this.comment = comment.toString();
        this.setOccurrencesX100(100);
        // The time comes from the procedure's last-given value, not from the ts argument.
        this.ts = procedure.getLastGiven();
        this.performedBy = procedure.getVet();
    }

    /**
     * Reads columns by position, so the query must select exactly the list from standardFields()
     * in that order; index 20 is the occurences column.
     */
    public HfmEntry(Cursor cursor) {
        microchip = cursor.getString(0);
        this.procedureName = cursor.getString(1);
        this.overrideName = cursor.getString(2);
        this.ts = cursor.getLong(3);
        this.farm = cursor.getString(4);
        this.setBarn(cursor.getString(5));
        this.setStall(cursor.getString(6));
        this.setField(cursor.getString(7));
        this.setPregExamStatus(cursor.getString(8));
        this.setPregExamSeason(cursor.getString(9));
        this.setTeasingLeftOvary(cursor.getString(10));
        this.setTeasingRightOvary(cursor.getString(11));
        this.setTeasingCervix(cursor.getString(12));
        this.setTeasingOther(cursor.getString(13));
        this.setName(cursor.getString(14));
        this.latitude = cursor.getInt(15);
        this.longitude = cursor.getInt(16);
        this.setComment(cursor.getString(17));
        this.setResults(cursor.getString(18));
        this.futureScheduling = cursor.getLong(19);
        this.occurrencesX100 = cursor.getInt(20);
        this.setTreatmentId(cursor.getInt(21));
        this.setDeleted(cursor.getInt(22));
        this.setPerformedBy(cursor.getString(23));
    }

    public HfmEntry(String payload) {
        // Java's split drops trailing empty strings, so a payload whose performedBy is empty
        // yields only 23 parts.
        String[] split = payload.split("\\|");
        this.setMicrochip(split[0]);
        this.setName(split[1]);
        this.setProcedureName(split[2]);
        this.setTs(Long.parseLong(split[3]));
        this.setBarn(split[4]);
        this.setStall(split[5]);
        this.setField(split[6]);
        this.setPregExamStatus(split[7]);
        this.setPregExamSeason(split[8]);
        this.setTeasingLeftOvary(split[9]);
        this.setTeasingRightOvary(split[10]);
        this.setTeasingCervix(split[11]);
        this.setTeasingOther(split[12]);
        this.setLatitude(Integer.parseInt(split[13]));
        this.setLongitude(Integer.parseInt(split[14]));
        this.setOverrideName(split[15]);
        this.setComment(split[16]);
        this.setResults(split[17]);
        this.setFutureScheduling(Long.parseLong(split[18]));
        this.setOccurrencesX100(Integer.parseInt(split[19]));
        this.setFarm(split[20]);
        this.setTreatmentId(Long.parseLong(split[21]));
        this.setDeleted(Integer.parseInt(split[22]));
        // Only the final field can be missing, because every field before it is a number or is
        // followed by numbers that are never empty.
        if (23 < split.length) {
            String performedBy = split[23];
            this.setPerformedBy(performedBy == null ? "" : performedBy);
        }
    }

    /**
     * The column order here must match the indices read by the cursor constructor; lat and long
     * fill latitude and longitude, and occurences fills occurrencesX100.
     */
    public static String standardFields() {
        return "microchip, procedureName, overrideName, ts, farm, barn, stall, field, pregExamStatus, pregExamSeason" +
                ", teasingLeftOvary, teasingRightOvary, teasingCervix, teasingOther" +
                ", name, lat, long" +
                ", comment, results, futureScheduling, occurences, treatmentId, deleted" +
                ", performedBy";
    }

    /**
     * Field order mirrors the indices read by the payload constructor; the farmId argument, not
     * the stored farm, fills slot 20.
     */
    public String payloadString(String farmId) {
        String payloadString = String.format(Locale.getDefault(), "%s|%s|%s|%d|%s|%s|%s|%s|%s|%s|%s|%s|%s|%d|%d|%s|%s|%s|%d|%d|%s|%d|%d|%s",
                this.getMicrochip(), this.getName(), this.getProcedureName(),
                this.getTs(), this.getBarn(), this.getStall(), this.getField(), this.getPregExamStatus(), this.getPregExamSeason(),
                this.getTeasingLeftOvary(), this.getTeasingRightOvary(), this.getTeasingCervix(), this.getTeasingOther(),
                this.getLatitude(), this.getLongitude(),
                this.getOverrideName(),
                this.getComment(), this.getResults(), this.getFutureScheduling(), this.getOccurrencesX100(),
                farmId, this.getTreatmentId(), this.getDeleted(),
                this.getPerformedBy()
        );
        return SafeStringUtils.serverSafeString(payloadString);
    }

    /** Section GET/SET **/

    public String getMicrochip() {
        return microchip;
    }

    public void setMicrochip(String microchip) {
        this.microchip = microchip;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public String getBarn() { return barn != null ? barn : ""; }

    public void setBarn(String barn) {
        this.barn = barn == null ? "" : barn;
    }
    public String getStall() {
        return stall != null ? stall : "";
    }

    public void setStall(String stall) {
        this.stall = stall == null? "" : stall;
    }

    public String getField() { return field != null ? field : ""; }

    public void setField(String field) {
        this.field = field == null ? "" : field;
    }

    /**
     * The pregExam and teasing getters return the field as stored; every constructor sets these
     * fields directly to an empty string or through setters that map null to empty.
     */
    public String getPregExamStatus() { return pregExamStatus; }

    public void setPregExamStatus(String pregExamStatus) {
        this.pregExamStatus = pregExamStatus == null ? "" : pregExamStatus;
    }

    public String getPregExamSeason() { return pregExamSeason; }

    public void setPregExamSeason(String pregExamSeason) {
        this.pregExamSeason = pregExamSeason == null ? "" : pregExamSeason;
    }

    public String getTeasingLeftOvary() { return teasingLeftOvary; }

    public void setTeasingLeftOvary(String teasingLeftOvary) {
        this.teasingLeftOvary = teasingLeftOvary == null ? "" : teasingLeftOvary;
    }

    public String getTeasingRightOvary() { return teasingRightOvary; }

    public void setTeasingRightOvary(String teasingRightOvary) {
        this.teasingRightOvary = teasingRightOvary == null ? "" : teasingRightOvary;
    }

    public String getTeasingCervix() { return teasingCervix; }

    public void setTeasingCervix(String teasingCervix) {
        this.teasingCervix = teasingCervix == null ? "" : teasingCervix;
    }

    public String getTeasingOther() { return teasingOther; }

    public void setTeasingOther(String teasingOther) {
        this.teasingOther = teasingOther == null ? "" : teasingOther;
    }

    public String getName() {
        return name != null ? name : "";
    }

    /**
     * Keeps null as given; getName maps it to an empty string on read, as getOverrideName and
     * getPerformedBy do for their fields.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getOverrideName() { return overrideName != null ? overrideName : ""; }

    public void setOverrideName(String overrideName) { this.overrideName = overrideName; }

    public String getComment() {
        return comment != null ? comment : "";
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    public String getResults() {
        return results != null ? results : "";
    }

    public void setResults(String results) {
        this.results = results == null ? "" : results;
    }

    public long getFutureScheduling() {
        return futureScheduling;
    }

    public void setFutureScheduling(long futureScheduling) {
        this.futureScheduling = futureScheduling;
    }

    public int getOccurrencesX100() {
        return occurrencesX100;
    }

    public void setOccurrencesX100(int occurrencesX100) {
        this.occurrencesX100 = occurrencesX100;
    }

    public long getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(long treatmentId) {
        this.treatmentId = treatmentId;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getNumberDaysCovered() {
        return numberDaysCovered;
    }

    public void setNumberDaysCovered(int numberDaysCovered) {
        this.numberDaysCovered = numberDaysCovered;
    }

    public String getPerformedBy() { return performedBy != null ? performedBy : ""; }

    public void setPerformedBy(String performedBy) { this.performedBy = performedBy; }
}
