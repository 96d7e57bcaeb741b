/*
 * One named vaccine or test from a vaccine card, with its expiry date and the id of the medical
 * record it came from. Expiry text is parsed as year-month-day, and the getters replace a missing
 * expiry with the epoch and a missing source id with an empty string.
 */
package com.melromex.equitrace.api.hisa_api.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HisaVaccinesOrTest {
    private String name;
    private Date expiry;
    private String sourceMedicalId;

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public HisaVaccinesOrTest() {}

    public HisaVaccinesOrTest(JSONObject jsonObj) throws JSONException, ParseException {
        if (jsonObj.has("name"))
            name = jsonObj.getString("name");
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing; text that does not start with the pattern throws ParseException.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        if (jsonObj.has("expiry") && !jsonObj.isNull("expiry")) {
            expiry = df.parse(jsonObj.getString("expiry"));
        }
        if (jsonObj.has("sourceMedicalId") && !jsonObj.isNull("sourceMedicalId")) {
            sourceMedicalId = jsonObj.getString("sourceMedicalId");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getExpiry() {
        // Date(0) is the start of the epoch, so a missing expiry compares as earlier than any real
        // one.
        return expiry != null ? expiry : new Date(0);
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public String getSourceMedicalId() {
        return sourceMedicalId != null ? sourceMedicalId : "";
    }

    public void setSourceMedicalId(String sourceMedicalId) {
        this.sourceMedicalId = sourceMedicalId;
    }
}
