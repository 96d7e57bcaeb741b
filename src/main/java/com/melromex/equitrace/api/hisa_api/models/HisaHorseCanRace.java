/*
 * Holds whether a horse may race and, if not, why. Both constructors leave reason non-null: it is
 * "" unless canRace is false and the JSON has a reason.
 */
package com.melromex.equitrace.api.hisa_api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class HisaHorseCanRace {
    private boolean canRace;
    private String reason;

    public HisaHorseCanRace() {
        this.canRace = false;
        this.reason = "";
    }

    public HisaHorseCanRace(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("canRace")) {
            this.canRace = jsonObject.getBoolean("canRace");
        }
        // A missing canRace keeps the default false, so the reason is read. Example:
        // {"canRace":true,"reason":"x"} gives reason "", while {"reason":"x"} gives canRace false
        // and reason "x".
        if (!this.canRace) {
            if (jsonObject.has("reason")) {
                this.reason = jsonObject.getString("reason");
            } else {
                this.reason = "";
            }
        } else {
            this.reason = "";
        }
    }

    public boolean isCanRace() {
        return canRace;
    }

    public void setCanRace(boolean canRace) {
        this.canRace = canRace;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
