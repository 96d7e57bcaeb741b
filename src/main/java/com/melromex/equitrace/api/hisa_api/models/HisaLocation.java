package com.melromex.equitrace.api.hisa_api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a HISA horse's location history: the facility (racetrack or training centre) and
 * the dates the horse was there.
 */
public class HisaLocation {
    private String locationID;
    private String name;
    private String startDate;
    private String endDate;

    /**
     * Every key is optional; absent keys leave null. A present key of the wrong type throws.
     */
    public HisaLocation(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("locationId") && !jsonObject.isNull("locationId")) {
            locationID = jsonObject.getString("locationId");
        }
        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            name = jsonObject.getString("name");
        }
        if (jsonObject.has("startDate") && !jsonObject.isNull("startDate")) {
            startDate = jsonObject.getString("startDate");
        }
        if (jsonObject.has("endDate") && !jsonObject.isNull("endDate")) {
            endDate = jsonObject.getString("endDate");
        }
    }

    public String getLocationID() {
        return locationID;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
