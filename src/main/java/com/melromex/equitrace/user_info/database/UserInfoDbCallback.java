/*
 * Tells a UserInfoDB.fetchUserInfo caller whether the refresh succeeded, called from the
 * background thread.
 */
package com.melromex.equitrace.user_info.database;

public interface UserInfoDbCallback {
    void userInfoDbSuccessful();
    void userInfoDbFailed();
}
