/*
 * Holds the current UserInfo in one process-wide instance, persisted as JSON in shared preferences
 * under userInfoJSON. The constructor fills the cache from storage, and initialize reloads it.
 * fetchUserInfo refreshes the value from the server on a background thread, writes it to memory
 * and storage, and then notifies an optional UserInfoDbCallback. Readers use getUserInfo, which
 * never returns null.
 */
package com.melromex.equitrace.user_info.database;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.shared_prefs.SharedPreferencesManager;
import com.melromex.equitrace.user_info.api.GetUserInfo;
import com.melromex.equitrace.user_info.api.GetUserInfoCallback;
import com.melromex.equitrace.user_info.model.UserInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfoDB {

    private static UserInfoDB instance;

    private static final String TAG = "UserInfoDB";

    // Shared preferences key to get/set the JSON for the UserInfo object
    private final static String KEY_USER_INFO_JSON = "userInfoJSON";

    /**
     * The field is volatile because fetchUserInfo writes it from an executor thread while other
     * threads read it.
     */
    private volatile UserInfo userInfo;

    public static synchronized UserInfoDB getInstance() {
        if (instance == null) {
            instance = new UserInfoDB();
        }

        return instance;
    }

    /**
     * The cache is filled from storage at construction, so getUserInfo returns stored data even
     * before initialize runs.
     */
    public UserInfoDB() {
        userInfo = loadUserInfoFromSharedPreferences();
    }

    /**
     * @param updateToServer If true, fetch new user info. Otherwise, just load existing stored data
     */
    public void initialize(boolean updateToServer) {
        // Reloading here discards any value set since construction in favour of the stored one,
        // before an optional server refresh.
        userInfo = loadUserInfoFromSharedPreferences();
        if (updateToServer) {
            fetchUserInfo(null);
        }
    }

    public void fetchUserInfo(UserInfoDbCallback userInfoDbCallback) {
        // Each call creates a fresh single-thread executor. shutdown below still lets the queued
        // task run and then ends the thread, so two calls can run at the same time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            GetUserInfo.get(UserDetails.getInstance(), new GetUserInfoCallback() {
                @Override
                public void successful(UserInfo userInfo) {
                    // The result goes to the singleton from getInstance, not necessarily this
                    // object. Memory is updated before storage, both happen before the callback,
                    // and the callback runs on the executor thread.
                    UserInfoDB.getInstance().setUserInfo(userInfo);
                    UserInfoDB.saveUserInfoToSharedPreferences(userInfo);
                    if (userInfoDbCallback != null) {
                        userInfoDbCallback.userInfoDbSuccessful();
                    }
                }

                @Override
                public void failed(String message) {
                    // String.valueOf handles the null message GetUserInfo can pass on from an
                    // exception.
                    Log.e(TAG, String.valueOf(message));
                    if (userInfoDbCallback != null) {
                        userInfoDbCallback.userInfoDbFailed();
                    }
                }
            });
        });
        executor.shutdown();
    }


    ///////// SHARED PREFERENCES (START) /////////

    @NonNull
    private static UserInfo loadUserInfoFromSharedPreferences() {
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
        SharedPreferences sharedPreferences = sharedPreferencesManager.getSharedPreferences();
        String userInfoJSON = sharedPreferences.getString(KEY_USER_INFO_JSON, "");
        // Nothing stored yields a default UserInfo. A stored string that fails to parse is logged
        // and also yields a default, so this never returns null.
        if (userInfoJSON.isEmpty()) {
            return new UserInfo();
        } else {
            try {
                return new UserInfo(userInfoJSON);
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse UserInfo from JSON: " + e.getMessage(), e);
                return new UserInfo();
            }
        }
    }

    private static void saveUserInfoToSharedPreferences(UserInfo info) {
        String userInfoJSON = info.getJson();
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
        SharedPreferences sharedPreferences = sharedPreferencesManager.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USER_INFO_JSON, userInfoJSON);
        // apply writes to disk asynchronously, while the in-memory preferences change at once.
        editor.apply();
    }

    ///////// SHARED PREFERENCES (END) /////////

    public void setUserInfo(UserInfo info) {
        this.userInfo = info;
    }

    public UserInfo getUserInfo() {
        // setUserInfo accepts null, so this falls back to a new default object on each such call.
        if (this.userInfo == null) {
            return new UserInfo();
        }
        return this.userInfo;
    }
}
