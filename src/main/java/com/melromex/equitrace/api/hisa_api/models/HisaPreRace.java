/*
 * Holds the outcome of a pre-race check parsed from JSON: eight yes/no flags, an overall rating
 * and a free-text observation. Each key is copied only when present, so absent flags read as
 * false, the rating as 0 and the observation as null. Values can also be changed one by one
 * through the setters; nothing here writes JSON back.
 */
package com.melromex.equitrace.api.hisa_api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class HisaPreRace {
    private boolean sexVerified;
    private boolean horseIdentified;
    private boolean joggObserved;
    private boolean palpationPerformed;
    private boolean postParade;
    private boolean paddock;
    private boolean startingGate;
    private boolean weltsObserved;
    private long overAllRating;
    private String postRaceObservation;

    public HisaPreRace() {}

    /**
     * getBoolean accepts a JSON boolean or the strings "true" and "false" in any case. Anything
     * else, an explicit null included, throws JSONException, which also aborts the enclosing
     * HisaHorseMedical parse.
     */
    public HisaPreRace(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("sexVerified"))
            sexVerified = jsonObj.getBoolean("sexVerified");
        if (jsonObj.has("horseIdentified"))
            horseIdentified = jsonObj.getBoolean("horseIdentified");
        if (jsonObj.has("joggObserved"))
            joggObserved = jsonObj.getBoolean("joggObserved");
        if (jsonObj.has("palpationPerformed"))
            palpationPerformed = jsonObj.getBoolean("palpationPerformed");
        if (jsonObj.has("postParade"))
            postParade = jsonObj.getBoolean("postParade");
        if (jsonObj.has("paddock"))
            paddock = jsonObj.getBoolean("paddock");
        if (jsonObj.has("startingGate"))
            startingGate = jsonObj.getBoolean("startingGate");
        if (jsonObj.has("weltsObserved"))
            weltsObserved = jsonObj.getBoolean("weltsObserved");
        // The value passes through getInt before being widened into the long field, even though
        // the setter accepts any long.
        if (jsonObj.has("overAllRating"))
            overAllRating = jsonObj.getInt("overAllRating");
        if (jsonObj.has("postRaceObservation"))
            postRaceObservation = jsonObj.getString("postRaceObservation");
    }

    public boolean getSexVerified() {
        return sexVerified;
    }

    public void setSexVerified(boolean sexVerified) {
        this.sexVerified = sexVerified;
    }

    public boolean getHorseIdentified() {
        return horseIdentified;
    }

    public void setHorseIdentified(boolean horseIdentified) {
        this.horseIdentified = horseIdentified;
    }

    public boolean getJoggObserved() {
        return joggObserved;
    }

    public void setJoggObserved(boolean joggObserved) {
        this.joggObserved = joggObserved;
    }

    public boolean getPalpationPerformed() {
        return palpationPerformed;
    }

    public void setPalpationPerformed(boolean palpationPerformed) {
        this.palpationPerformed = palpationPerformed;
    }

    public boolean getPostParade() {
        return postParade;
    }

    public void setPostParade(boolean postParade) {
        this.postParade = postParade;
    }

    public boolean getPaddock() {
        return paddock;
    }

    public void setPaddock(boolean paddock) {
        this.paddock = paddock;
    }

    public boolean getStartingGate() {
        return startingGate;
    }

    public void setStartingGate(boolean startingGate) {
        this.startingGate = startingGate;
    }

    public boolean getWeltsObserved() {
        return weltsObserved;
    }

    public void setWeltsObserved(boolean weltsObserved) {
        this.weltsObserved = weltsObserved;
    }

    public long getOverAllRating() {
        return overAllRating;
    }

    public void setOverAllRating(long overAllRating) {
        this.overAllRating = overAllRating;
    }

    public String getPostRaceObservation() {
        return postRaceObservation;
    }

    public void setPostRaceObservation(String postRaceObservation) {
        this.postRaceObservation = postRaceObservation;
    }
}
