/*
 * Stand-in for com.tsongkha.spinnerdatepicker (SpinnerDatePicker), written from the app's
 * callers (EditHorseDetailsActivity, EditHorseDetailsFragment, FindHorseActivity). The library is
 * not served by any registry.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * Day, month and year spinners: a framework android.widget.DatePicker in spinner mode, without
 * the calendar. Months count from 0.
 */
public class DatePicker extends FrameLayout {
    private final android.widget.DatePicker picker;

    public DatePicker(Context context) {
        super(context);
        // The framework's plain DatePicker style is the spinner one.
        picker = new android.widget.DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        picker.setCalendarViewShown(false);
        picker.setSpinnersShown(true);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows the date; a year below 1, month below 0 or day below 1 takes today's value (the day
     * is also capped to the month's length).
     */
    void setDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar today = Calendar.getInstance();
        int y = year > 0 ? year : today.get(Calendar.YEAR);
        int m = monthOfYear >= 0 && monthOfYear <= 11 ? monthOfYear : (year > 0 ? 0 : today.get(Calendar.MONTH));
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(y, m, 1);
        int maxDay = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        int d = dayOfMonth > 0 ? Math.min(dayOfMonth, maxDay) : (year > 0 ? 1 : Math.min(today.get(Calendar.DAY_OF_MONTH), maxDay));
        picker.updateDate(y, m, d);
    }

    public int getYear() {
        picker.clearFocus();
        return picker.getYear();
    }

    public int getMonth() {
        picker.clearFocus();
        return picker.getMonth();
    }

    public int getDayOfMonth() {
        picker.clearFocus();
        return picker.getDayOfMonth();
    }
}
