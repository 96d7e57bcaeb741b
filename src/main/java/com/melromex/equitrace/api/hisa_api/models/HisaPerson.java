package com.melromex.equitrace.api.hisa_api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person registered with HISA (trainer, owner, vet...), as returned by the person search.
 */
public class HisaPerson {
    private String hisaPersonID = "";
    private String firstName = "";
    private String lastName = "";
    private String dateOfBirth = "";

    /**
     * Every key is optional; absent keys leave "". A present key of the wrong type throws.
     */
    public HisaPerson(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("hisaPersonId") && !jsonObject.isNull("hisaPersonId")) {
            hisaPersonID = jsonObject.getString("hisaPersonId");
        }
        if (jsonObject.has("firstName") && !jsonObject.isNull("firstName")) {
            firstName = jsonObject.getString("firstName");
        }
        if (jsonObject.has("lastName") && !jsonObject.isNull("lastName")) {
            lastName = jsonObject.getString("lastName");
        }
        if (jsonObject.has("dateOfBirth") && !jsonObject.isNull("dateOfBirth")) {
            dateOfBirth = jsonObject.getString("dateOfBirth");
        }
    }

    public String getHisaPersonID() {
        return hisaPersonID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }
}
