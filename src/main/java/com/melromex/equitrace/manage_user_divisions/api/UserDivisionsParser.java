package com.melromex.equitrace.manage_user_divisions.api;

import android.util.Log;

import com.melromex.equitrace.manage_user_divisions.model.UserDivision;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON array reply into UserDivision objects, dropping elements that fail, and never
 * returns null.
 */
public class UserDivisionsParser {
    public static ArrayList<UserDivision> parseJSONString(String jsonString) {
        ArrayList<UserDivision> userDivisions = new ArrayList<>();
        // Assuming the JSON data is an array of division objects
        try {
            // Input that is not a JSON array throws here, and the outer catch then returns the
            // empty list.
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject divisionData = jsonArray.getJSONObject(i);

                    // A JSONException from reading this element or building it skips only that
                    // element, so an array of two objects with a number between them yields two
                    // entries if both objects parse.
                    UserDivision division = new UserDivision(divisionData);

                    // Add the division to the ArrayList
                    userDivisions.add(division);
                } catch (JSONException e) {
                    // Handle any parsing errors
                    Log.i("UserDivisionAPIUtils parseJSONString", "ERROR: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            // Any other exception ends the loop, but the entries added before it are still
            // returned.
            Log.i("UserDivisionAPIUtils parseJSONString", "ERROR: " + e.getMessage());
        }

        return userDivisions;
    }
}
