/*
 * Pairs a numeric reference number with the name of its registry, filled from JSON or from the two
 * values directly. In JSON each key is optional: a missing reference number stays 0 and a missing
 * registry stays null.
 */
package com.melromex.equitrace.api.hisa_api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class HisaTjcID {
    private long referenceNumber;
    private String registry;

    public HisaTjcID() {}

    public HisaTjcID(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("referenceNumber"))
            referenceNumber = jsonObj.getLong("referenceNumber");
        if (jsonObj.has("registry"))
            registry = jsonObj.getString("registry");
    }

    public HisaTjcID(long referenceNumber, String registry) {
        this.referenceNumber = referenceNumber;
        this.registry = registry;
    }

    public long getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(long referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }
}
