/*
 * Reports either the schedule the user chose or that the choice was cancelled.
 */
package com.melromex.equitrace.vaccines;

public interface ChooseRepeatDelayCallback {
    void donePressed(long ts, int repeat, int numberRepeats, int interval, int prolonged, long untilDate, boolean notifyRepeats, boolean notifyWhenDue);
    void cancelPressed();
}
