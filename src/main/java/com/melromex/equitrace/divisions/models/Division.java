/*
 * Holds one division as an id, a name and a farm code. A division can be built empty, from a JSON
 * object, or as one of two pseudo-divisions, and is written back to JSON under the same keys "id",
 * "name" and "farm" that the JSON constructor reads. The two factories take their name from app
 * string resources and their farm from the current user's farm code, so the app context and user
 * details must be available when they are called.
 */
package com.melromex.equitrace.divisions.models;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class Division {

    private int divisionId;
    private String divisionName;
    private String farm;

    /**
     * Defaults mark a division not yet filled in: id -1 and empty strings.
     */
    public Division() {
        this.divisionId = -1;
        this.divisionName = "";
        this.farm = "";
    }

    /**
     * Pseudo-division with id -2, distinct from the -1 default and from the 0 used by
     * unassignedDivision, so selectors can match it by id.
     */
    public static Division allDivisions() {
        Division division = new Division();
        division.setDivisionId(-2);
        division.setDivisionName(EquiTrace.getContext().getString(R.string.all_divisions));
        division.setFarm(UserDetails.getInstance().getFarmCode());
        return division;
    }

    public static Division unassignedDivision() {
        Division division = new Division();
        division.setDivisionId(0);
        division.setDivisionName(EquiTrace.getContext().getString(R.string.unassigned));
        division.setFarm(UserDetails.getInstance().getFarmCode());
        return division;
    }

    /**
     * Each key is read only if present. A missing key leaves the field at Java's default, 0 for
     * the id and null for the strings, because this constructor does not apply the no-argument
     * defaults. An object without "id" therefore gets the same id as unassignedDivision().
     */
    public Division(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("id")) {
            this.divisionId = jsonObject.getInt("id");
        }

        if (jsonObject.has("name")) {
            this.divisionName = jsonObject.getString("name");
        }

        if (jsonObject.has("farm")) {
            this.farm = jsonObject.getString("farm");
        }

    }

    /**
     * Writes the same three keys the JSON constructor reads, so the result can rebuild a division
     * with equal fields.
     */
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getDivisionId());
            jsonObject.put("name", getDivisionName());
            jsonObject.put("farm", getFarm());
        } catch (JSONException e) {
            // left empty
        }
        return jsonObject.toString();
    }

    public int getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(int divisionId) {
        this.divisionId = divisionId;
    }

    public String getDivisionName() {
        return divisionName;
    }

    public void setDivisionName(String divisionName) {
        this.divisionName = divisionName;
    }

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

}
