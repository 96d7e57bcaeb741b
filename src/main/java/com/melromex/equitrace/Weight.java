/*
 * Holds one horse weight reading: microchip, user, timestamps in seconds, sync state, id and unit.
 * It converts between pounds and kilograms at 2.20462 pounds per kilogram, turns weightTS into
 * date and time text, and formats the weight with or without a unit label. updateFromWeight merges
 * another reading into this one, and hash and payloadString give a key and a pipe-separated line
 * for sync. ts is copied from weightTS in both constructors and setWeightTS does not change it, so
 * it keeps the starting time.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.text.format.DateFormat;

import java.sql.Date;
import java.text.NumberFormat;
import java.util.Locale;

public class Weight {
    /**
     * Units carry ints 0 and 1; the int helpers are private to this class.
     */
    public enum WeightUnits {
        LBS(0),
        KGS(1);

        private final int value;
        WeightUnits(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }

        /**
         * Only 1 maps to KGS; any other value, such as 0 or 7, gives LBS.
         */
        private static WeightUnits fromValue(int value) {
            if (value==1)
                return KGS;
            else
                return LBS;
        }
    }

    private String microchip;
    private double weight;
    private String user;
    private long weightTS;
    private long ts;
    private boolean synced;
    private long weightId;
    private WeightUnits weightUnits;
    private long updatedTS;
    private long deletedTS;
    private long noteTS;

    /**
     * Leaves deletedTS and noteTS at 0, which the date helpers and updateFromWeight treat as not
     * set and not deleted.
     */
    public Weight(String microchip, String user, long weightTS, boolean synced, double weight, long weightId, WeightUnits weightUnits, long updatedTS) {
        this.microchip = microchip;
        this.user = user;
        this.weightTS = weightTS;
        this.ts = weightTS;
        this.synced = synced;
        this.weight = weight;
        this.weightId = weightId;
        this.weightUnits = weightUnits;
        this.updatedTS = updatedTS;
    }

    public Weight(String microchip, String user, long weightTS, boolean synced, double weight, long weightId, WeightUnits weightUnits, long updatedTS, long deletedTS, long noteTS) {
        this.microchip = microchip;
        this.user = user;
        this.weightTS = weightTS;
        this.ts = weightTS;
        this.synced = synced;
        this.weight = weight;
        this.weightId = weightId;
        this.weightUnits = weightUnits;
        this.updatedTS = updatedTS;
        this.deletedTS = deletedTS;
        this.noteTS = noteTS;
    }

    /**
     * deletedTS is always taken from the other reading. Content fields are copied only when that
     * reading is not deleted (deletedTS at or below 0); otherwise this reading keeps its own
     * weight, unit, user and times. Sync state, id and updated time are always copied.
     */
    public void updateFromWeight(Weight weight){
        deletedTS = weight.deletedTS;
        if (deletedTS <= 0){
            this.microchip = weight.microchip;
            weightTS = weight.weightTS;
            this.ts	= weight.ts;
            this.user = weight.user;
            this.weight = weight.weight;
            this.weightUnits = weight.weightUnits;
            this.noteTS = weight.noteTS;
        }
        this.synced = weight.synced;
        this.weightId = weight.weightId;
        this.updatedTS = weight.updatedTS;
    }

    /**
     * Converts the stored number, then sets the unit; with the same unit only the unit is
     * reassigned. For example, 100 LBS changed to KGS becomes about 45.36.
     */
    public void changeUnits(WeightUnits newUnits){
        if (newUnits == WeightUnits.KGS && this.weightUnits == WeightUnits.LBS)
            this.weight = this.weight / 2.20462;
        else if (newUnits == WeightUnits.LBS && this.weightUnits == WeightUnits.KGS)
            this.weight = this.weight * 2.20462;
        this.weightUnits = newUnits;
    }

    public String weightDate(Context fragment) {
        if (weightTS > 0) {
            java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(fragment);
            // Seconds become milliseconds here; a weightTS of 0 or below gives an empty string
            // instead of a date.
            Date date = new Date(weightTS * 1000);
            return dateFormat.format(date);
        } else return "";
    }

    public String weightDateShort(Context fragment) {
        if (weightTS > 0) {
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(fragment);
            Date date = new Date(weightTS * 1000);
            return dateFormat.format(date);
        } else return "";
    }

    public String weightTimeString(Context fragment){
        if (weightTS > 0) {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(fragment);
            Date date = new Date(weightTS * 1000);
            return timeFormat.format(date);
        } else return "";
    }

    /**
     * Reads the stored number as kilograms whatever weightUnits holds. KGS prints it as is, and
     * any other unit multiplies it, so 50.0 with LBS prints 110.2 with the lbs label.
     */
    public String asString(Context context, WeightUnits weightUnits){
        double weightInGivenUnits;
        if (weightUnits == WeightUnits.KGS)
            weightInGivenUnits = weight;
        else weightInGivenUnits = weight * 2.20462;
        return String.format(Locale.getDefault(), "%.1f %s", weightInGivenUnits,
                context.getString(weightUnits == WeightUnits.KGS ? R.string.kg : R.string.lbs));
    }

    /**
     * Values below 0.1 give "N/A". Otherwise the value shows exactly one decimal with the locale's
     * grouping, so 1234.56 becomes "1,234.6" in a US-style locale.
     */
    public static String weightAsString(double weight, WeightUnits weightUnits) {
        if (weight < 0.1){
            return "N/A";
        }else{
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            numberFormat.setMaximumFractionDigits(1);
            numberFormat.setMinimumFractionDigits(1);
            return numberFormat.format(weight);
        }
    }

    /**
     * Converts from this reading's own unit without changing the object and keeps one decimal; for
     * example, 100 LBS asked for in KGS gives "45.4".
     */
    public String asStringWithUnitConversion(WeightUnits newWeightUnits){
        double weightInGivenUnits = this.weight;
        if (newWeightUnits == WeightUnits.KGS && this.weightUnits == WeightUnits.LBS)
            weightInGivenUnits = this.weight / 2.20462;
        else if (newWeightUnits == WeightUnits.LBS && this.weightUnits == WeightUnits.KGS)
            weightInGivenUnits = this.weight * 2.20462;
        return String.format(Locale.getDefault(), "%.1f", weightInGivenUnits);
    }

    public static String weightString(double weight, WeightUnits weightUnits) {
        if (weight < 0.1)
            return "N/A";
        else {
            String weightFormatted = weightAsString(weight, weightUnits);
            // The unit suffix is fixed English text, unlike asString, which uses string resources.
            return String.format("%s %s", weightFormatted, weightUnits == WeightUnits.KGS ? "Kgs" : "Lbs");
        }
    }
    public String weightString(WeightUnits weightUnits) {
        return weightString(weight, weightUnits);
    }

    public String getDate() {
        // Uses the JVM default locale's short format rather than the device's date setting that
        // weightDateShort reads through the Context.
        Date date = new Date(this.weightTS * 1000);
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance (java.text.DateFormat.SHORT);
        return dateFormat.format(date);
    }

    public String getTime() {
        Date date = new Date(this.weightTS * 1000);
        java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance (java.text.DateFormat.SHORT);
        return timeFormat.format(date);
    }

    // the long hash code for the weight data
    public long hash() {return ((long)(microchip.hashCode())) + Long.hashCode(weightTS);}

    // return the weight data as a pipe-separated payload string
    public String payloadString(String rfid) {
        // "microchip|user|weightTS|weight|weightTS|rfid|deletedTS|noteTS"
        return String.format(Locale.US, "%s|%s|%d|%f|%d|%s|%d|%d", microchip, user, weightTS, weight, weightTS, rfid, deletedTS, noteTS);
    }

    public String getMicrochip() {
        return microchip;
    }

    public void setMicrochip(String microchip) {
        this.microchip = microchip;
    }

    public double getWeight() {
        return weight;
    }

    public double getWeight(WeightUnits weightUnits){
        return this.weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getWeightTS() {
        return weightTS;
    }

    /**
     * The weightTS the reading was created or loaded with, kept when setWeightTS changes it.
     */
    public long getTs() {
        return ts;
    }

    /**
     * Changes only weightTS; ts keeps its value from construction.
     */
    public void setWeightTS(long weightTS) {
        this.weightTS = weightTS;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public long getUpdatedTS() {
        return updatedTS;
    }

    public void setUpdatedTS(long updatedTS) {
        this.updatedTS = updatedTS;
    }

    public long getWeightId() {
        return weightId;
    }

    public void setWeightId(long weightId) {
        this.weightId = weightId;
    }

    public long getDeletedTS() {
        return deletedTS;
    }

    public void setDeletedTS(long deletedTS) {
        this.deletedTS = deletedTS;
    }

    public long getNoteTS() {
        return noteTS;
    }

    public void setNoteTS(long noteTS) {
        this.noteTS = noteTS;
    }

    public WeightUnits getWeightUnits() {
        return weightUnits;
    }

    public void setWeightUnits(WeightUnits weightUnits) {
        this.weightUnits = weightUnits;
    }
}
