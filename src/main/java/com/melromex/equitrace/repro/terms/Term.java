/*
 * Holds one configurable label: the screen it belongs to, its key, the display text, an
 * abbreviation, an update time in seconds, and whether it matches the server copy. It is built
 * either from local database columns through the full constructor or from one server JSON record
 * through the string constructor. toJSONString turns it back into the JSON sent on upload. TermsDB
 * creates these for its in-memory list, for unsynced rows to upload, and for each record returned
 * by a sync.
 */
package com.melromex.equitrace.repro.terms;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Term {
    private String screen;
    private String key;
    private String term;
    private String abbrev;
    private long updatedTS;
    private boolean synced;

    public Term(String screen, String key, String term, String abbrev, long updatedTS, boolean synced) {
        this.screen = screen;
        this.key = key;
        this.term = term;
        this.abbrev = abbrev;
        this.updatedTS = updatedTS;
        this.synced = synced;
    }

    /**
     * Parses one server record. Each field is set only when its key is present, so missing ones
     * stay null or 0. The key is read from "skey" and the time from "updated". A record that
     * parses is marked synced. On malformed JSON the error is only logged, and the object keeps
     * its defaults, including synced false.
     */
    public Term(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("screen")) {
                this.screen = jsonObject.getString("screen");
            }
            if (jsonObject.has("skey")) {
                this.key = jsonObject.getString("skey");
            }
            if (jsonObject.has("term")) {
                this.term = jsonObject.getString("term");
            }
            if (jsonObject.has("abbrev")) {
                this.abbrev = jsonObject.getString("abbrev");
            }
            if (jsonObject.has("updated")) {
                this.updatedTS = jsonObject.getLong("updated");
            }
            this.synced = true;
        } catch (JSONException ex) {
            Log.i("USTA", "Json Exception " + ex.getMessage());
        }
    }

    /**
     * Builds the upload body and adds the farm code. The time is written under "updatedTS", while
     * the parsing constructor reads "updated". A JSONException from put is swallowed, so the
     * returned text can lack the fields after the failing one.
     */
    public String toJSONString(String farmCode) {
        JSONObject object = new JSONObject();
        try {
            object.put("screen", screen);
            object.put("skey", key);
            object.put("term", term);
            object.put("abbrev", abbrev);
            object.put("updatedTS", updatedTS);
            object.put("farm", farmCode);
        } catch( JSONException ex) {
        }
        return object.toString();
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
    }

    public long getUpdatedTS() {
        return updatedTS;
    }

    public void setUpdatedTS(long updatedTS) {
        this.updatedTS = updatedTS;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
