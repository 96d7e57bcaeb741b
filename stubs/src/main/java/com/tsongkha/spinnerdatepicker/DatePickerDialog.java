/*
 * Stand-in for com.tsongkha.spinnerdatepicker (SpinnerDatePicker), written from the app's
 * callers (EditHorseDetailsActivity, EditHorseDetailsFragment, FindHorseActivity). The library is
 * not served by any registry.
 */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An AlertDialog around the spinner DatePicker. OK hands the chosen date (month from 0) to the
 * listener; Cancel closes without calling it.
 */
public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final OnDateSetListener callback;

    DatePickerDialog(Context context, int themeResId, OnDateSetListener callback,
                     int year, int monthOfYear, int dayOfMonth) {
        super(context, themeResId);
        this.callback = callback;
        datePicker = new DatePicker(getContext());
        datePicker.setDate(year, monthOfYear, dayOfMonth);
        setView(datePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
            if (this.callback != null) {
                this.callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface dialog, int which) -> cancel());
    }
}
