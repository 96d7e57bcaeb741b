/*
 * Holds one withdrawal record, built either from explicit values or from a JSON object, with
 * getters for the stored values and setters for the editable ones.
 */
package com.melromex.equitrace;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWithdrawalDrug {

    private int pk;
    private int withdrawal;
    private int modified;
    private double dose, dose2;
    private String farm;
    /**
     * Boxed, so it can stay null when the JSON constructor stops before reaching "updated".
     */
    private Long updated;

    /**
     * Starts null; only setSynced writes it.
     */
    private Boolean synced;

    public CustomWithdrawalDrug(int pk, int withdrawal, int modified, double dose, double dose2, String farm, Long updated) {
        this.pk = pk;
        this.withdrawal = withdrawal;
        this.modified = modified;
        this.dose = dose;
        this.dose2 = dose2;
        this.farm = farm;
        this.updated = updated;
    }

    /**
     * Keys are read in order and the first missing or mistyped one stops the rest: if "dose" is
     * absent, pk, withdrawal and modified are set while the doses stay 0.0 and farm and updated
     * stay null. The exception is swallowed, so callers get a partly filled object.
     */
    public CustomWithdrawalDrug(JSONObject drug) {
        try {
            this.pk = drug.getInt("primaryKey");
            this.withdrawal = drug.getInt("hours");
            this.modified = drug.getInt("modified");
            this.dose = drug.getDouble("dose");
            this.dose2 = drug.getDouble("dose2");
            this.farm = drug.getString("farm");
            this.updated = drug.getLong("updated");
        }
        catch (JSONException e){

        }
    }

    public int getPk() {
        return pk;
    }

    public int getWithdrawal() {
        return withdrawal;
    }

    public int getModified() {
        return modified;
    }

    public double getDose() {
        return dose;
    }

    public double getDose2() {
        return dose2;
    }

    public String getFarm() {
        return farm;
    }

    public void setWithdrawal(int withdrawal) {
        this.withdrawal = withdrawal;
    }

    public void setModified(int modified) {
        this.modified = modified;
    }

    public void setDose(double dose) {
        this.dose = dose;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public void setDose2(double dose2) {
        this.dose2 = dose2;
    }
}
