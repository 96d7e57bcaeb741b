/*
 * Keeps two one-off dialog flags in the app's default shared preferences, looked up through a
 * Context on each call. One says whether the device-selection dialog should still be offered and
 * reads true until set otherwise. The other says whether the Bluetooth dialog has already appeared
 * and reads false until setBluetoothDialogShown records it.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DeviceDialogUtils {

    private static final String SHOW_DEVICE_DIALOG = "show_device_dialog";
    private static final String BLUETOOTH_DIALOG_SHOWN = "bluetooth_dialog_shown";

    public static void setShowDeviceDialog(Context context, boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_DEVICE_DIALOG, show);
        editor.apply();
    }

    public static boolean showDeviceDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHOW_DEVICE_DIALOG, true);
    }

    public static void setBluetoothDialogShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only true is ever written under this key, so once recorded the flag cannot go back to
        // false through this class.
        editor.putBoolean(BLUETOOTH_DIALOG_SHOWN, true);
        editor.apply();
    }

    public static boolean hasBluetoothDialogShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(BLUETOOTH_DIALOG_SHOWN, false);
    }


}
