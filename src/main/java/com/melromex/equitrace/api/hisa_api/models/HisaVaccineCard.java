/*
 * Parses a vaccine card: a horse id, a validity flag, an errors string and the list of vaccines or
 * tests on it. Each array element is handed to HisaVaccinesOrTest in order, so a bad expiry date
 * in any element throws ParseException out of this constructor.
 */
package com.melromex.equitrace.api.hisa_api.models;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HisaVaccineCard {
    private String horseId;
    private boolean isValid;
    private String errors;
    private List<HisaVaccinesOrTest> vaccinesOrTests;

    public HisaVaccineCard() {}

    public HisaVaccineCard(JSONObject jsonObj) throws JSONException, ParseException {
        if (jsonObj.has("horseId"))
            horseId = jsonObj.getString("horseId");
        if (jsonObj.has("isValid"))
            isValid = jsonObj.getBoolean("isValid");
        if (jsonObj.has("errors"))
            errors = jsonObj.getString("errors");
        // Without the key the list stays null, while an empty array gives an empty list, so
        // callers of getVaccinesOrTests see either.
        if (jsonObj.has("vaccinesOrTests")) {
            vaccinesOrTests = new ArrayList<>();
            JSONArray vaccinesTestArr = jsonObj.getJSONArray("vaccinesOrTests");
            for (int i=0; i < vaccinesTestArr.length(); i++) {
                vaccinesOrTests.add(new HisaVaccinesOrTest(vaccinesTestArr.getJSONObject(i)));
            }
        }
    }

    public String getHorseID() {
        return horseId;
    }

    public void setHorseID(String horseId) {
        this.horseId = horseId;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public List<HisaVaccinesOrTest> getVaccinesOrTests() {
        return vaccinesOrTests;
    }

    public void setVaccinesOrTests(List<HisaVaccinesOrTest> vaccinesOrTests) {
        this.vaccinesOrTests = vaccinesOrTests;
    }
}
