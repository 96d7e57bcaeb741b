/*
 * Holds one horse entry from an autocomplete result. The JSON constructor fills fields from
 * matching keys, and Parcelable support lets the object be passed between Android components. Keys
 * absent from the JSON leave the strings null and yearOfBirth 0, which getYearOfBirthString shows
 * as empty.
 */
package com.melromex.equitrace.api.hisa_api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class HisaAutocompleteHorse implements Parcelable {
    private String hisaHorseID;
    private String name;
    private long yearOfBirth;
    private String damName;
    private String ownerHisaID;
    private String ownerName;
    private String responsiblePersonHisaID;
    private String responsiblePersonName;
    private String locationID;
    private String locationName;

    public HisaAutocompleteHorse() {

    }

    /**
     * Each field is read only if its key is present, so partial objects parse without error. A
     * present key with a value of the wrong type still throws JSONException to the caller. The
     * JSON keys end in "Id" while the field names end in "ID".
     */
    public HisaAutocompleteHorse(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("hisaHorseId")) {
            this.hisaHorseID = jsonObject.getString("hisaHorseId");
        }
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        if (jsonObject.has("yearOfBirth")) {
            this.yearOfBirth = jsonObject.getLong("yearOfBirth");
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
        if (jsonObject.has("locationId")) {
            this.locationID = jsonObject.getString("locationId");
        }
        if (jsonObject.has("locationName")) {
            this.locationName = jsonObject.getString("locationName");
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with yearOfBirth as a long
     * in third place. Changing one order without the other shifts every later field.
     */
    protected HisaAutocompleteHorse(Parcel in) {
        hisaHorseID = in.readString();
        name = in.readString();
        yearOfBirth = in.readLong();
        damName = in.readString();
        ownerHisaID = in.readString();
        ownerName = in.readString();
        responsiblePersonHisaID = in.readString();
        responsiblePersonName = in.readString();
        locationID = in.readString();
        locationName = in.readString();
    }

    /**
     * Android uses this to rebuild objects from a Parcel. For Parcelable it must be public, static
     * and named CREATOR.
     */
    public static final Creator<HisaAutocompleteHorse> CREATOR = new Creator<HisaAutocompleteHorse>() {
        @Override
        public HisaAutocompleteHorse createFromParcel(Parcel in) {
            return new HisaAutocompleteHorse(in);
        }

        @Override
        public HisaAutocompleteHorse[] newArray(int size) {
            return new HisaAutocompleteHorse[size];
        }
    };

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

    /**
     * Zero gives "", so a missing year shows blank, while 2019 gives "2019".
     */
    public String getYearOfBirthString() {
        return yearOfBirth != 0 ? String.valueOf(yearOfBirth) : "";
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

    public String getLocationID() {
        return locationID;
    }

    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hisaHorseID);
        dest.writeString(name);
        dest.writeLong(yearOfBirth);
        dest.writeString(damName);
        dest.writeString(ownerHisaID);
        dest.writeString(ownerName);
        dest.writeString(responsiblePersonHisaID);
        dest.writeString(responsiblePersonName);
        dest.writeString(locationID);
        dest.writeString(locationName);
    }
}
