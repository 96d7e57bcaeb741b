/*
 * Holds a full horse record parsed from a JSON object, covering the vet lists, race eligibility,
 * dates and locations. The JSON constructor sets each field only when its key is present. It hands
 * location elements and tjcId to the HisaLocation and HisaTjcID constructors. Dates stay as the
 * strings in the JSON. The add methods create a vet list on first use, so a horse built from the
 * no-arg constructor or from JSON without that key can still be appended to.
 */
package com.melromex.equitrace.api.hisa_api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HisaHorse {
    private String hisaHorseID;
    private String name;
    private long yearOfBirth;
    private String damName;
    private String ownerHisaID;
    private String ownerName;
    private String responsiblePersonHisaID;
    private String responsiblePersonName;
    /**
     * Null when the key was absent and an empty list when the JSON had [], so callers must check
     * for null.
     */
    private ArrayList<String> attendingVet;
    /**
     * Filled independently of attendingVet, so this class does not keep the two lengths equal.
     */
    private ArrayList<String> attendingVetName;
    private boolean canRace;
    private String canRaceReason;
    private String lastStartDate;
    private String lastWorkDate;
    private String nextStartDate;
    private ArrayList<HisaLocation> location;
    private HisaTjcID tjcID;
    /**
     * Stays false when isActive is missing, the same as canRace.
     */
    private boolean isActive;

    public HisaHorse() {

    }

    /**
     * Any present key whose value has the wrong type throws JSONException and no object is
     * returned. This includes a location element that is not a JSON object.
     */
    public HisaHorse(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("hisaHorseId")) {
            this.hisaHorseID = jsonObject.getString("hisaHorseId");
        }
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        if (jsonObject.has("yearOfBirth")) {
            // Read as an int and widened to the long field. HisaAutocompleteHorse reads the same
            // key with getLong.
            this.yearOfBirth = jsonObject.getInt("yearOfBirth");
        }
        if (jsonObject.has("damName")) {
            this.damName = jsonObject.getString("damName");
        }
        if (jsonObject.has("ownerHisaId")) {
            this.ownerHisaID = jsonObject.getString("ownerHisaId");
        }
        if (jsonObject.has("ownerName")) {
            this.ownerName = jsonObject.getString("ownerName");
        }
        if (jsonObject.has("responsiblePersonHisaId")) {
            this.responsiblePersonHisaID = jsonObject.getString("responsiblePersonHisaId");
        }
        if (jsonObject.has("responsiblePersonName")) {
            this.responsiblePersonName = jsonObject.getString("responsiblePersonName");
        }
        // Copies into a fresh ArrayList, so later changes to this object do not touch the
        // JSONObject.
        if (jsonObject.has("attendingVet")) {
            this.attendingVet = new ArrayList<>();
            JSONArray tempAr = jsonObject.getJSONArray("attendingVet");
            for (int i = 0; i < tempAr.length(); i++) {
                this.attendingVet.add(tempAr.getString(i));
            }
        }
        if (jsonObject.has("attendingVetName")) {
            this.attendingVetName = new ArrayList<>();
            JSONArray tempAr = jsonObject.getJSONArray("attendingVetName");
            for (int i = 0; i < tempAr.length(); i++) {
                this.attendingVetName.add(tempAr.getString(i));
            }
        }
        if (jsonObject.has("canRace")) {
            this.canRace = jsonObject.getBoolean("canRace");
        }
        if (jsonObject.has("canRaceReason")) {
            this.canRaceReason = jsonObject.getString("canRaceReason");
        }
        if (jsonObject.has("lastStartDate")) {
            this.lastStartDate = jsonObject.getString("lastStartDate");
        }
        if (jsonObject.has("lastWorkDate")) {
            this.lastWorkDate = jsonObject.getString("lastWorkDate");
        }
        if (jsonObject.has("nextStartDate")) {
            this.nextStartDate = jsonObject.getString("nextStartDate");
        }
        // Each element is handed to the HisaLocation constructor as a JSONObject, in array order.
        if (jsonObject.has("location")) {
            this.location = new ArrayList<>();
            JSONArray tempAr = jsonObject.getJSONArray("location");
            for (int i = 0; i < tempAr.length(); i++) {
                this.location.add(new HisaLocation(tempAr.getJSONObject(i)));
            }
        }
        if (jsonObject.has("tjcId")) {
            this.tjcID = new HisaTjcID(jsonObject.getJSONObject("tjcId"));
        }
        if (jsonObject.has("isActive")) {
            this.isActive = jsonObject.getBoolean("isActive");
        }
    }

    public String getHisaHorseID() {
        return hisaHorseID;
    }

    public void setHisaHorseID(String hisaHorseID) {
        this.hisaHorseID = hisaHorseID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(long yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public String getDamName() {
        return damName;
    }

    public void setDamName(String damName) {
        this.damName = damName;
    }

    public String getOwnerHisaID() {
        return ownerHisaID;
    }

    public void setOwnerHisaID(String ownerHisaID) {
        this.ownerHisaID = ownerHisaID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getResponsiblePersonHisaID() {
        return responsiblePersonHisaID;
    }

    public void setResponsiblePersonHisaID(String responsiblePersonHisaID) {
        this.responsiblePersonHisaID = responsiblePersonHisaID;
    }

    public String getResponsiblePersonName() {
        return responsiblePersonName;
    }

    public void setResponsiblePersonName(String responsiblePersonName) {
        this.responsiblePersonName = responsiblePersonName;
    }

    /**
     * Returns the field itself, so the caller's changes to the list change this object.
     */
    public ArrayList<String> getAttendingVet() {
        return attendingVet;
    }

    public void setAttendingVet(ArrayList<String> attendingVet) {
        this.attendingVet = attendingVet;
    }

    /**
     * Creates the list on first use, so this works after the no-arg constructor or when the JSON
     * had no attendingVet key. It does not touch attendingVetName.
     */
    public void addAttendingVet(String vet) {
        if (attendingVet == null) {
            attendingVet = new ArrayList<>();
        }
        this.attendingVet.add(vet);
    }

    public ArrayList<String> getAttendingVetName() {
        return attendingVetName;
    }

    public void setAttendingVetName(ArrayList<String> attendingVetName) {
        this.attendingVetName = attendingVetName;
    }

    public void addAttendingVetName(String vetName) {
        if (attendingVetName == null) {
            attendingVetName = new ArrayList<>();
        }
        this.attendingVetName.add(vetName);
    }

    /**
     * Returns false both when the JSON said false and when canRace was missing.
     */
    public boolean getCanRace() {
        return canRace;
    }

    public void setCanRace(boolean canRace) {
        this.canRace = canRace;
    }

    public String getCanRaceReason() {
        return canRaceReason;
    }

    public void setCanRaceReason(String canRaceReason) {
        this.canRaceReason = canRaceReason;
    }

    public String getLastStartDate() {
        return lastStartDate;
    }

    public void setLastStartDate(String lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    public String getLastWorkDate() {
        return lastWorkDate;
    }

    public void setLastWorkDate(String lastWorkDate) {
        this.lastWorkDate = lastWorkDate;
    }

    public String getNextStartDate() {
        return nextStartDate;
    }

    public void setNextStartDate(String nextStartDate) {
        this.nextStartDate = nextStartDate;
    }

    public ArrayList<HisaLocation> getLocation() {
        return location;
    }

    public void setLocation(ArrayList<HisaLocation> location) {
        this.location = location;
    }

    public HisaTjcID getTjcID() {
        return tjcID;
    }

    public void setTjcID(HisaTjcID tjcID) {
        this.tjcID = tjcID;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
