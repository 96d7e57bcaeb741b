/*
 * Converts user-info reply bodies: parseJSONString turns a success body into UserInfo, and
 * parseResponse pulls the message text from an error body.
 */
package com.melromex.equitrace.user_info.api.parser;

import android.util.Log;

import com.melromex.equitrace.user_info.model.UserInfo;

import org.json.JSONObject;

public class UserInfoParser {

    private static final String TAG = "ShowParser parseJSONString";

    public static UserInfo parseJSONString(String JSON) throws Exception {
        UserInfo parsedResult = new UserInfo();
        // This check also covers null and empty input. Any body under three characters, such as
        // "{}", returns a default UserInfo. GetUserInfo appends a newline, though, so "{}" arrives
        // as three characters and is parsed.
        if (JSON == null || JSON.isEmpty() || JSON.length() < 3) {
            return parsedResult;
        }

        try {
            JSONObject userInfoJSON = new JSONObject(JSON);
            return new UserInfo(userInfoJSON);
        } catch (Exception e) {
            Log.i(TAG, "ERROR: " + e.getMessage());
            // It is rethrown wrapped so GetUserInfo reports a malformed body as a failure instead
            // of returning a default.
            throw new Exception(e);
        }
    }

    public static String parseResponse(String JSON) throws Exception {
        String parsedResult = "";
        if (JSON == null || JSON.isEmpty() || JSON.length() < 3) {
            return parsedResult;
        }

        try {
            JSONObject json = new JSONObject(JSON);
            // A missing message yields an empty string; parse errors are logged and also fall
            // through to the empty string.
            return json.optString("message", "");
        } catch (Exception e) {
            Log.i(TAG, "ERROR: " + e.getMessage());
        }

        return parsedResult;
    }
}
