/*
 * Stand-in for com.tsongkha.spinnerdatepicker (SpinnerDatePicker), written from the app's
 * callers (EditHorseDetailsActivity, EditHorseDetailsFragment, FindHorseActivity). The library is
 * not served by any registry.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

/**
 * Collects the dialog's context, listener, theme and starting date, then builds it.
 */
public class SpinnerDatePickerDialogBuilder {
    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private int spinnerTheme = 0;
    private int year = -1;
    private int monthOfYear = -1;
    private int dayOfMonth = -1;

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The dialog's theme (a style resource); 0 keeps the context's dialog theme.
     */
    public SpinnerDatePickerDialogBuilder spinnerTheme(int themeResId) {
        this.spinnerTheme = themeResId;
        return this;
    }

    /**
     * The date shown first (month from 0). Unknown parts (-1) start at today's values, or at
     * January and the 1st when only the year is known.
     */
    public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public DatePickerDialog build() {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        return new DatePickerDialog(context, spinnerTheme, callback, year, monthOfYear, dayOfMonth);
    }
}
