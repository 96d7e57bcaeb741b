/*
 * Static helpers for HISA screens: zero-padded date and time strings, a dash-grouped display of
 * ten-character HISA ids, a check for a US first locale, a TextWatcher that keeps a number field
 * shaped as a one-character prefix and three dash-separated groups of three while the user types
 * and deletes, and a boolean flag stored under "hisaUpdateCheck" in default shared preferences.
 */
package com.melromex.equitrace.hisa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

public class HisaUtils {

    /** Returns standard format String of given date */
    public static String dateAsString(int year, int month, int day) {
        // Year is padded to four digits, month and day to two; values are printed as given, with
        // no month offset.
        return String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month, day);
    }

    /** Returns standard format String of given time */
    public static String timeAsString(int hour, int minute, int second) {
        return String.format(Locale.getDefault(),"%02d:%02d:%02d", hour, minute, second);
    }

    /** Returns standard format HISA identifier string for display of given HISA string */
    public static String HisaIdFormatted(String hisaId) {
        String formattedHISAUID;

        // Null, empty, the single letter H, or any length other than 10 all give an empty string.
        if (hisaId == null) {
            return "";
        }
        if (hisaId.length() == 0) {
            return "";
        }
        if (hisaId.equals("H")) {
            return "";
        }
        if (hisaId.length() != 10) {
            return "";
        }

        // A first character followed by three groups of three, e.g. X123456789 becomes
        // X-123-456-789.
        formattedHISAUID = String.format(Locale.getDefault(), "%c-%s-%s-%s",
                hisaId.charAt(0), hisaId.substring(1, 4), hisaId.substring(4, 7), hisaId.substring(7, 10));
        return formattedHISAUID;
    }

    public static boolean isUSA(Context ctx) {
        boolean usa = false;

        try {
            // Compares the first configured locale's country with US, ignoring case; any exception
            // leaves the result false.
            if (0 == "US".compareToIgnoreCase(ctx.getResources().getConfiguration().getLocales().get(0).getCountry())) usa = true;
        } catch (Exception e) {
            // do nothing
        }
        return usa;
    }

    /**
     * The returned watcher assumes a one-character prefix: the full form is 13 characters, so a
     * 14th is removed, and deleting back to 6 or 10 characters also drops the trailing dash, e.g.
     * H-123-4 becomes H-123-.
     */
    public static TextWatcher hisaNumberTextWatcher(final EditText editText, final String prefix) {
        return new TextWatcher() {

            // Length before each edit, compared with the new length to tell typing from deleting.
            int lastLength = 0;
            EditText locEditText = editText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastLength = locEditText.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int chars = s.length();

                if (chars == 0) {
                    return;
                }

                // Typing a 6th or 10th character where a dash belongs puts a dash before it, e.g.
                // H-1234 becomes H-123-4.
                if ((chars > 2) && (chars > lastLength) && ((chars - 2) % 4 == 0) && (s.toString().charAt(chars - 1) != '-') && (chars < 13)) {
                    s.insert(s.length() - 1,"-");
                }

                else if ((chars > 2) && (chars > lastLength) && ((chars - 2) % 4 == 3) && (chars < 13)) {
                    // Typing the 5th or 9th character completes a group and appends its dash, e.g.
                    // H-123 becomes H-123-.
                    s.append("-");
                }

                else if (chars == 14) {
                    // backspace over the last character if applicable
                    s.delete(s.length() - 1, s.length());
                }

                else if ((chars > 2) && (chars < lastLength) && ((chars - 2) % 4 == 0)) {
                    // backspace over the dash
                    s.delete(s.length() - 1, s.length());
                }

                else if ((chars <= 2) && (!s.toString().equals(prefix + "-"))) {
                    // prefix has been deleted or modified somehow, so replace it
                    editText.setText(prefix + "-");
                    // Keeps the caret after the restored prefix and dash.
                    editText.setSelection(editText.length());
                }

            }
        };
    }

       /**
        * Reads false when the flag was never set.
        */
       public static boolean getHisaUpdateCheck(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("hisaUpdateCheck",false);
    }

    public static void setHisaUpdateCheck(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("hisaUpdateCheck", value);
        // apply saves in the background without returning a result.
        editor.apply();
    }

}
