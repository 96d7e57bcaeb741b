package com.melromex.equitrace.shared_prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melromex.equitrace.EquiTrace;

/**
 * Gives components without a Context (such as UserInfoDB) the app's default shared preferences,
 * the same store the database singletons are created with.
 */
public class SharedPreferencesManager {

    private static SharedPreferencesManager instance;

    private final Context context;

    private SharedPreferencesManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Uses the application context; the application must have been created.
     */
    public static synchronized SharedPreferencesManager getInstance() {
        if (instance == null) {
            Context appContext = EquiTrace.getContext();
            if (appContext == null) {
                throw new IllegalStateException("SharedPreferencesManager used before the application was created");
            }
            instance = new SharedPreferencesManager(appContext);
        }
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
