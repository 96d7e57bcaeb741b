/*
 * User holds a user's name, screen name, id, access level code, a horses string and a list of
 * divisions, and travels between Android components as a Parcel of five strings. Only the five
 * scalar fields go into the parcel, so a User rebuilt from a parcel starts with no division list,
 * and getUserDivisions reports that as a new empty list.
 */
package com.melromex.equitrace;

import android.os.Parcel;
import android.os.Parcelable;

import com.melromex.equitrace.manage_user_divisions.model.UserDivision;

import java.util.ArrayList;

public class User implements Parcelable {

    /**
     * Access level codes kept in userType; REJECTED is the only negative one.
     */
    public static final int REJECTED = -1;
    public static final int NOT_AUTHORIZED = 0;
    public static final int FULL_ACCESS = 1;
    public static final int LEVEL_1 = 2;
    public static final int LEVEL_2 = 3;
    public static final int LIMITED_HORSE = 4;
    public static final int VIEW_ONLY = 5;
    public static final int LIMITED_HORSE_LIST = 1000;

    private String name;
    private String screenName;
    private String userId;
    private Integer userType;
    private String horses;
    private ArrayList<UserDivision> userDivisions;


    public User(String name, String screenName, String userId, int userType, String horses) {
        this.name = name;
        this.screenName = screenName;
        this.userId = userId;
        this.userType = userType;
        this.horses = horses;
        this.userDivisions = new ArrayList<>();
    }

    public User(String name, String screenName, String userId, int userType, String horses, ArrayList<UserDivision> userDivision) {
        this(name, screenName, userId, userType, horses);
        // Overwrites the empty list set by the delegated constructor, so a null argument leaves
        // userDivisions null.
        this.userDivisions = userDivision;
    }

    public User(Parcel in) {
        String[] data = new String[5];
        // readStringArray fills the given array in place, so its length must match the five
        // strings writeToParcel writes.
        in.readStringArray(data);
        this.name = data[0];
        this.screenName = data[1];
        this.userId = data[2];
        // userType travels as text, so LEVEL_1 is written as "2" and parsed back to 2.
        this.userType = Integer.parseInt(data[3]);
        this.horses = data[4];
    }

    public String getName() { return name; }
    public String getScreenName() { return screenName; }
    public String getUserId() { return userId; }
    public Integer getUserType() { return userType; }
    public String getHorses() { return horses; }

    public void setUserType(Integer userType) { this.userType = userType; }
    public void setUserDivisions(ArrayList<UserDivision> userDivisions) { this.userDivisions = userDivisions; }
    public ArrayList<UserDivision> getUserDivisions() {
        // When no list is set, items added to the returned list are not kept by this User.
        if (this.userDivisions == null) return new ArrayList<>();
        else return this.userDivisions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The element order must match the indices the Parcel constructor reads.
        parcel.writeStringArray(new String[]{this.name, this.screenName, this.userId, String.valueOf(this.userType), this.horses});
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
