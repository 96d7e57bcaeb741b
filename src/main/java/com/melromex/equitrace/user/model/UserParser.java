/*
 * Turns a JSON array string into UserWithDivision objects, one per element. An element that throws
 * JSONException is logged and skipped. Any other failure, including a string that is not an array,
 * ends parsing and keeps only what was already built, so the result is never null.
 */
package com.melromex.equitrace.user.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserParser {
  public static ArrayList<UserWithDivision> parseJSONString(String JSON) {
    ArrayList<UserWithDivision> parsedResult = new ArrayList<>();
    try {
      JSONArray usersJSONArray = new JSONArray(JSON);
      for (int i = 0; i < usersJSONArray.length(); ++i) {
        try {
          parsedResult.add(new UserWithDivision(usersJSONArray.getJSONObject(i)));
        } catch (JSONException e) {
          Log.i("UserDivisionAPIUtils parseJSONString", "ERROR: " + e.getMessage());
        }
      }
    } catch (Exception e) {
      Log.i("UserDivisionAPIUtils parseJSONString", "ERROR: " + e.getMessage());
    }
    return parsedResult;
  }
}
