/*
 * Holds one farm membership's settings and stores them in SharedPreferences under keys prefixed
 * with the farm name, such as "Ridge_type" for a farm called "Ridge". One constructor takes
 * explicit values; the other reads a farm back using the same keys that saveData writes. Missing
 * keys fall back to 0, false, an empty horse list, or a null name. Only mode can be changed after
 * construction.
 */
package com.melromex.equitrace;

import android.content.SharedPreferences;

import java.io.Serializable;

public class Farm implements Serializable {
    private Rule customRule;
    private UsState customUsState;
    private UserDetails.FarmType type;
    private String farm;
    private boolean freeTrial;
    private boolean owner;
    private boolean authorized;
    private int userType;
    private String horseList;
    private int mode;
    private int breedingTypes;

    public Farm(String farm,
                UserDetails.FarmType type,
                boolean authorized,
                boolean owner,
                boolean freeTrial,
                int userType,
                String horseList,
                int mode,
                int breedingTypes) {
        this.farm = farm;
        this.type = type;
        this.authorized = authorized;
        this.owner = owner;
        this.freeTrial = freeTrial;
        this.userType = userType;
        this.horseList = horseList;
        this.mode = mode;
        this.breedingTypes = breedingTypes;
    }

    /**
     * farmName is only the key prefix; the stored farm name is read from "<farmName>_name" and is
     * null when nothing was saved under that prefix.
     */
    public Farm(String farmName, SharedPreferences preferences) {
        this.farm = preferences.getString(String.format("%s_name", farmName), null);
        // The type is stored as its integer value and mapped back through FarmType.fromInteger,
        // using 0 when the key is absent.
        this.type = UserDetails.FarmType.fromInteger(preferences.getInt(String.format("%s_type", farmName), 0));
        this.authorized = preferences.getBoolean(String.format("%s_authorized", farmName), false);
        this.owner = preferences.getBoolean(String.format("%s_owner", farmName), false);
        this.mode = preferences.getInt(String.format("%s_mode", farmName), 0);
        this.freeTrial = preferences.getBoolean(String.format("%s_freeTrial", farmName), false);
        this.userType = preferences.getInt(String.format("%s_userType",farmName), 0);
        this.horseList = preferences.getString(String.format("%s_horseList",farmName), "");
        this.breedingTypes = preferences.getInt(String.format("%s_breedingTypes",farmName), 0);
    }

    /**
     * Keys are prefixed with this farm's own name, so reading it back needs that same name; the
     * caller still has to commit or apply the editor. customRule and customUsState are not
     * written.
     */
    public void saveData(SharedPreferences.Editor editor) {
        editor.putString(String.format("%s_name", farm), farm);
        editor.putInt(String.format("%s_type", farm), type.getValue());
        editor.putBoolean(String.format("%s_authorized", farm), authorized);
        editor.putBoolean(String.format("%s_owner", farm), owner);
        editor.putBoolean(String.format("%s_freeTrial", farm), freeTrial);
        editor.putInt(String.format("%s_userType", farm), userType);
        editor.putInt(String.format("%s_mode", farm), mode);
        editor.putString(String.format("%s_horseList", farm), horseList);
        editor.putInt(String.format("%s_breedingTypes", farm), breedingTypes);
    }

    public String getFarm() {
        return farm;
    }

    public UserDetails.FarmType getType() {
        return type;
    }

    public int getUserType() {
        return userType;
    }

    public String getHorseList() {
        return horseList;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }

    public boolean isOwner() {
        return owner;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The new mode lives only in memory until saveData is called again with an editor that is then
     * committed.
     */
    public void setMode(int mode) { this.mode = mode; }
}
