/*
 * Keeps two one-way flags in the default SharedPreferences, recording whether the notification
 * permission was explained and whether it was denied. The setters only ever write true, and
 * nothing here clears a flag; the getters return false for a flag that was never written.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PermissionsUtils {
    private final static String NOTIFICATION_PERMISSION_EXPLAINED = "notification_permission_explained";
    private final static String NOTIFICATION_PERMISSION_DENIED = "notification_permission_denied";

    public static void setNotificationPermissionExplained( Context context ){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(NOTIFICATION_PERMISSION_EXPLAINED, true);
        // apply() writes in the background, so the new value can be read back at once but may not
        // be on disk yet.
        editor.apply();
    }

    public static boolean isNotificationPermissionExplained( Context context ){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(NOTIFICATION_PERMISSION_EXPLAINED, false);
    }

    public static void setNotificationPermissionDenied( Context context ){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(NOTIFICATION_PERMISSION_DENIED, true);
        editor.apply();
    }

    public static boolean isNotificationPermissionDenied( Context context ){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(NOTIFICATION_PERMISSION_DENIED, false);
    }
}
