/*
 * Reacts to edits of a pending drug by saving it through HorseDrugDB and rewriting the time range
 * text in the list row that shows it. The text is built from string resources whose ${...}
 * placeholders are filled from the drug's start, end and last-given times. When the drug repeats,
 * a repeat description is appended on its own line.
 */
package com.melromex.equitrace.treatments;

import android.app.Activity;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.Calendar;

public class PendingDrugChangeListener implements DrugChangeListener {

    private final Activity activity;
    private final HorseDrugDB horseDrugDB;
    private final HorsePendingAdminDrug drug;
    private final ScheduledTreatmentListAdapter.ViewHolder holder;

    public PendingDrugChangeListener(Activity activity,
                                     HorseDrugDB horseDrugDB,
                                     HorsePendingAdminDrug drug,
                                     ScheduledTreatmentListAdapter.ViewHolder holder) {
        this.activity = activity;
        this.horseDrugDB = horseDrugDB;
        this.drug = drug;
        this.holder = holder;
    }

    @Override
    public void notifyChange() {
        // Stores the change first, then refreshes the row from the same drug object.
        horseDrugDB.updatePendingDrug(drug, false);
        updateTimeRangeText();
    }

    public void updateTimeRangeText() {
        String timeRangeTreatment = activity.getString(R.string.timeRangeTreatment);
        String started = activity.getString(R.string.started);
        String starting = activity.getString(R.string.starting);
        // The start date is stored in seconds. It is scaled to milliseconds for formatting and for
        // the comparison with Calendar time.
        long startTimeMilli = drug.getStartDate() * 1000;

        DateTimeUtils dateTimeUtils = new DateTimeUtils(activity);
        String startTime = dateTimeUtils.formatDateTime(startTimeMilli);
        // Empty when the drug has no last-given time, meaning a value of 0 or less.
        String given = drug.getLastGiven() > 0L ? dateTimeUtils.formatDateTime(drug.getLastGiven() * 1000) : "";
        // A frequency of once or 0 uses the single-dose text. If the drug was already given, the
        // text reads "at" plus the given time, otherwise "once" plus the start time. No end time
        // is shown.
        if (drug.getFrequency().compareToIgnoreCase("once") == 0 || drug.getFrequency().compareToIgnoreCase("0") == 0) {
            String giveOnceTimeRangeTreatment = activity.getString(drug.getLastGiven() > 0L ? R.string.givenOnceTimeRangeTreatment : R.string.giveOnceTimeRangeTreatment);
            String given_at = giveOnceTimeRangeTreatment.replace("${start_word_placeholder}", drug.getLastGiven() > 0L ? activity.getString(R.string.at) : activity.getString(R.string.once)).replace("${start_placeholder}", drug.getLastGiven() > 0L ? given : startTime);
            holder.timeRangeText.setText(addRepeatToString(given_at));
            return;
        }
        // getEndDateInMillis already returns milliseconds, so no scaling is applied here.
        String endTime = dateTimeUtils.formatDateTime(drug.getEndDateInMillis());
        // The start word is "starting" when the start lies in the future and "started" otherwise.
        timeRangeTreatment = timeRangeTreatment.replace("${start_word_placeholder}", startTimeMilli > Calendar.getInstance().getTimeInMillis() ? starting : started).replace("${start_placeholder}", startTime);
        // Repeating drugs rebuild the text from the short template, which has no end placeholder,
        // and drop the text built just above. Only non-repeating drugs get the end time.
        if (drug.getRepeat() != Procedure.REPEAT_NONE) {
            // its repeat and will go forever
            timeRangeTreatment = activity.getString(R.string.timeRangeTreatmentShort).replace("${start_word_placeholder}", startTimeMilli > Calendar.getInstance().getTimeInMillis() ? starting : started).replace("${start_placeholder}", startTime);
        }
        else
            timeRangeTreatment = timeRangeTreatment.replace("${end_placeholder}", endTime);
        holder.timeRangeText.setText(addRepeatToString(timeRangeTreatment));
    }

    /**
     * Returns the input unchanged when the drug's repeat is REPEAT_NONE.
     */
    private String addRepeatToString(String input) {
        StringBuilder builder = new StringBuilder(input);
        if (drug.getRepeat() != Procedure.REPEAT_NONE) {
            builder.append("\n");
            builder.append(drug.repeatString());
        }
        return builder.toString();
    }
}
