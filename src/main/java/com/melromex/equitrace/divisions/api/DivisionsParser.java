/*
 * Turns a JSON array string from the division endpoints into a list of Division objects, returning
 * fewer items or none on bad input instead of throwing.
 */
package com.melromex.equitrace.divisions.api;

import android.util.Log;

import com.melromex.equitrace.divisions.models.Division;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DivisionsParser {
    /**
     * Null, empty or non-array input yields an empty list. An element that is not an object is
     * logged and skipped, and later elements still parse; any other exception ends the loop with
     * the items gathered so far.
     */
    public static ArrayList<Division> parseJSONString(String JSONString){

        ArrayList<Division> divisions = new ArrayList<>();
        if(JSONString == null || JSONString.isEmpty()){
            return divisions;
        }
        try {
            JSONArray divisionArray = new JSONArray(JSONString);
            for (int i = 0; i < divisionArray.length(); i++) {
                try {
                    divisions.add(new Division(divisionArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.i("DivisionAPIUtils parseJSONString", "ERROR: " + e.getMessage());
                }
            }
        }
        catch (Exception e) {
            Log.i("DivisionAPIUtils parseJSONString", "ERROR: " + e.getMessage());
        }

        return divisions;
    }
}
