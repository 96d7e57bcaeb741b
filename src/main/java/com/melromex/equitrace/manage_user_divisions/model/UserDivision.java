/*
 * Holds one user-division link, carrying the division's id, name and farm, and converts it to and
 * from JSON. The JSON keys are userID, divisionID, id, name and farm, and the id key maps to the
 * dID field.
 */
package com.melromex.equitrace.manage_user_divisions.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDivision {
    private int userId;
    private int divisionId;
    private int dID;
    private String name;
    private String farm;

    public UserDivision() {

    }

    /**
     * Keys missing from the object leave the ints at 0 and the strings null. A present key whose
     * value cannot be read as the requested type throws JSONException.
     */
    public UserDivision(JSONObject object) throws JSONException {
        if (object.has("userID")) {
            this.userId = object.getInt("userID");
        }
        if (object.has("divisionID")) {
            this.divisionId = object.getInt("divisionID");
        }
        if (object.has("id")) {
            this.dID = object.getInt("id");
        }
        if (object.has("name")) {
            this.name = object.getString("name");
        }
        if (object.has("farm")) {
            this.farm = object.getString("farm");
        }
    }

    /**
     * Always writes all five keys. Unset name and farm come out as empty strings through the
     * getters, and unset ids come out as 0.
     */
    public String toJSONString() {
        JSONObject object = new JSONObject();
        try {
            object.put("userID", getUserId());
            object.put("divisionID", getDivisionId());
            object.put("id", getDId());
            object.put("name", getName());
            object.put("farm", getFarm());
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(int divisionId) {
        this.divisionId = divisionId;
    }

    public int getDId() {
        return dID;
    }

    public void setDId(int dID) {
        this.dID = dID;
    }

    public String getName() {
        // A null name reads as an empty string, so callers and toJSONString never see null here.
        return this.name == null ? "" : this.name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getFarm() {
        return this.farm == null ? "" : this.farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

}
