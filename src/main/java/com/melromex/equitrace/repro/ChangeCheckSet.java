/*
 * Holds one set of pending edits to a mare's repro record, built by ChangeCheckDialog: boolean
 * flags for direct state changes, and day ranges for dates the user must supply. getChangeList
 * turns the set into display lines, dateChangeRequired tells whether a date must be picked first,
 * and applyChanges writes everything into a MareData. The dialog fills the timestamp fields
 * between those calls.
 */
package com.melromex.equitrace.repro;

import android.content.Context;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;

import java.util.ArrayList;
import java.util.Locale;

public class ChangeCheckSet {
    public boolean SET_DATE;
    public boolean SET_NOT_COVERED;
    public boolean SET_COVERED;
    public boolean SET_NOT_OVULATED;
    public boolean SET_OVULATED;
    public boolean SET_PREGNANT;
    public boolean SET_NOT_PREGNANT;
    public boolean SET_NOT_ABORTED;
    public boolean SET_AS_RECIPIENT;
    public boolean SET_AS_RECIPIENT_TRANSFER;
    /**
     * Each MIN/MAX pair counts days before the check date, for example 7 and 9; a pair is treated
     * as set when its MAX is positive.
     */
    public int SET_FOALED_TS_MAX;
    public int SET_COVERED_TS_MIN;
    public int SET_COVERED_TS_MAX;
    public int SET_ABORTED_TS_MIN;
    public int SET_ABORTED_TS_MAX;
    public int SET_OVULATED_TS_MIN;
    public int SET_OVULATED_TS_MAX;
    /**
     * Foaled ranges can start at day 0, so -1 marks this field unset, and the list and apply steps
     * test it with >= 0.
     */
    public int SET_FOALED_TS_MIN = -1; // so we can check for a change

    /**
     * Seconds timestamps; only the one matching the active range is filled, from the confirmation
     * dialog's date picker.
     */
    public long coveredTS;
    public long abortedTS;
    public long foaledTS;
    public long ovulatedTS;
    public long modifiedDateTS;

    public ArrayList<String> getChangeList(Context context) {
        ArrayList<String> changeList = new ArrayList<>();

        if (this.SET_DATE)
            changeList.add( String.format(Locale.getDefault(), context.getString(R.string.reschedule_to_x), new DateTimeUtils("").formatShortDate(modifiedDateTS * 1000)) );
        if (this.SET_NOT_COVERED)
            changeList.add( context.getString(R.string.set_to_not_covered) );
        if (this.SET_COVERED)
            changeList.add( context.getString(R.string.set_as_covered) );
        if (this.SET_NOT_OVULATED)
            changeList.add( context.getString(R.string.set_as_not_ovulated) );
        if (this.SET_PREGNANT)
            changeList.add( context.getString(R.string.mark_as_pregnant) );
        if (this.SET_NOT_PREGNANT)
            changeList.add( context.getString(R.string.mark_as_not_pregnant) );
        if (this.SET_NOT_ABORTED)
            changeList.add( context.getString(R.string.mark_as_not_aborted) );
        if (this.SET_AS_RECIPIENT)
            changeList.add( context.getString(R.string.set_as_recipient) );
        // Both recipient flags produce the same display line.
        if (this.SET_AS_RECIPIENT_TRANSFER)
            changeList.add( context.getString(R.string.set_as_recipient) );
        if (this.SET_COVERED_TS_MAX > 0)
            changeList.add( context.getString(R.string.set_as_covered_on_the_date_below) );
        if (this.SET_ABORTED_TS_MAX > 0)
            changeList.add( context.getString(R.string.set_as_aborted_on_the_date_below) );
        if (this.SET_OVULATED_TS_MIN > 0)
            changeList.add( context.getString(R.string.set_as_ovulated_on_the_date_below) );
        if (this.SET_FOALED_TS_MIN >= 0)
            changeList.add( context.getString(R.string.set_as_foaled_on_the_date_below) );

        return changeList;
    }

    /**
     * The steps run in a fixed order that matters: SET_NOT_PREGNANT clears the cover time before
     * the covered-range block runs. A mare marked not pregnant and given a new cover date
     * therefore ends with that new date.
     */
    public void applyChanges(MareData mareData) {
        if (SET_DATE)
            mareData.setCheckTS(modifiedDateTS);
        if (SET_NOT_COVERED)
            mareData.setCoverTS(0);
        if (SET_COVERED)
            mareData.setCoverTS(foaledTS - (340 * 86400L)); // 340 days before foaling
        if (SET_NOT_OVULATED)
            mareData.setOvulatedTS(0);
        if (SET_PREGNANT)
            mareData.setPregnant(1);
        if (SET_NOT_PREGNANT) {
            mareData.setPregnant(0);
            mareData.setCoverTS(0);
        }
        if (SET_NOT_ABORTED)
            mareData.setAborted(0);
        if (SET_AS_RECIPIENT)
            mareData.setCoverType(MareData.RECIPIENT);
        if (SET_AS_RECIPIENT_TRANSFER)
            mareData.setCoverType(MareData.RECIPIENT_EMBRYO_TRANSFER);
        if (SET_COVERED_TS_MAX > 0) {
            mareData.setCoverTS(coveredTS);
            mareData.setCovered(1);
        }
        if (SET_ABORTED_TS_MAX > 0)
            mareData.setAborted(abortedTS);
        if (SET_OVULATED_TS_MAX > 0)
            mareData.setOvulatedTS(ovulatedTS);
        if (SET_FOALED_TS_MIN >= 0)
            mareData.setLastFoaledTS(foaledTS);
    }

    /**
     * True when any range is active; the dialog then refuses to apply the set until a date is
     * picked.
     */
    public boolean dateChangeRequired() {
        return SET_COVERED_TS_MAX > 0 || SET_ABORTED_TS_MAX > 0 || SET_FOALED_TS_MAX > 0 || SET_OVULATED_TS_MAX > 0;
    }
}
