package com.melromex.equitrace.user.model;

import com.melromex.equitrace.manage_user_divisions.model.UserDivision;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One farm user as returned by the allUserDivisions request: the user's id, name, authorisation
 * level (User.FULL_ACCESS ... User.VIEW_ONLY, or User.REJECTED / NOT_AUTHORIZED), the allowed
 * horse list for limited users, and the divisions the user belongs to.
 *
 * JSON keys: "userID" (or "id"), "name", "authorized" (or "type"), "horses" and "divisions", an
 * array of UserDivision objects. Absent keys leave 0, "" or an empty list.
 */
public class UserWithDivision {

    private int userId;
    private String name = "";
    private int authorized;
    private String horseList = "";
    private final ArrayList<UserDivision> userDivisions = new ArrayList<>();

    /**
     * Throws JSONException when a present key holds the wrong type, so the parser can skip the
     * entry.
     */
    public UserWithDivision(JSONObject object) throws JSONException {
        if (object.has("userID")) {
            userId = object.getInt("userID");
        } else if (object.has("id")) {
            userId = object.getInt("id");
        }
        if (object.has("name") && !object.isNull("name")) {
            name = object.getString("name");
        }
        if (object.has("authorized")) {
            authorized = object.getInt("authorized");
        } else if (object.has("type")) {
            authorized = object.getInt("type");
        }
        if (object.has("horses") && !object.isNull("horses")) {
            horseList = object.getString("horses");
        }
        if (object.has("divisions") && !object.isNull("divisions")) {
            JSONArray divisions = object.getJSONArray("divisions");
            for (int i = 0; i < divisions.length(); i++) {
                UserDivision division = new UserDivision(divisions.getJSONObject(i));
                // Entries inside a user's list may leave the user id out.
                if (division.getUserId() == 0) {
                    division.setUserId(userId);
                }
                userDivisions.add(division);
            }
        }
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public int getAuthorized() {
        return authorized;
    }

    /**
     * The allowed horses of a limited user, as sent by the server; "" for other users.
     */
    public String getHorseList() {
        return horseList;
    }

    public ArrayList<UserDivision> getUserDivisions() {
        return userDivisions;
    }
}
