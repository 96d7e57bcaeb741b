/*
 * Dialog for back-dating a treatment: the user picks a past date and time, optionally marks the
 * whole course up to now, and the choice goes back through RecordPreviousTreatmentCallback.
 * onCreate wires the buttons and keeps confirm disabled until the chained date and time pickers in
 * showDatePicker store selectedDate in seconds. Cancel and confirm each call the callback and then
 * dismiss.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecordPreviousTreatmentDialog extends Dialog {

    public static final String TAG = "ChangeCheckDialogFragment";

    private Activity activity;
    private HorsePendingAdminDrug horsePendingAdminDrug;
    private String dose;
    private RecordPreviousTreatmentCallback recordPreviousTreatmentCallback;
    private DateTimeUtils dateTimeUtils;

    /**
     * Chosen moment in epoch seconds; it stays 0 until a time is picked, which is why confirm
     * starts disabled.
     */
    private long selectedDate;

    public RecordPreviousTreatmentDialog(Activity activity, HorsePendingAdminDrug horsePendingAdminDrug, String dose, RecordPreviousTreatmentCallback recordPreviousTreatmentCallback) {
        super(activity);

        this.activity = activity;
        this.dateTimeUtils = new DateTimeUtils(activity);

        this.horsePendingAdminDrug = horsePendingAdminDrug;
        this.dose = dose;
        this.recordPreviousTreatmentCallback = recordPreviousTreatmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_backdate_drug);
        ((TextView) findViewById(R.id.record_previous_treatment_drug)).setText(dose);

        findViewById(R.id.cancel_previous_treatment_popup_button).setOnClickListener(v -> {
            recordPreviousTreatmentCallback.cancelDialog();
            dismiss();
        });
        SegmentedGroupYesNo segmentedGroupYesNo = findViewById(R.id.mark_entire_course_segmented_group);
        // Defaults to not applying the record to the whole course.
        segmentedGroupYesNo.check(R.id.mark_course_no);

        // A drug given once has no course, so the question is hidden; INVISIBLE keeps its space in
        // the layout. getFrequency must not return null here.
        if (horsePendingAdminDrug.getFrequency().equalsIgnoreCase("once")) {
            findViewById(R.id.mark_entire_course_up_to_current_time_text_view).setVisibility(View.INVISIBLE);
            segmentedGroupYesNo.setVisibility(View.INVISIBLE);
        }

        Button confirmButton = findViewById(R.id.confirm_previous_treatment_popup_button);
        confirmButton.setOnClickListener(v -> {
            // Passes the seconds value plus true only when the yes button is checked.
            recordPreviousTreatmentCallback.setPreviousTreatmentRecorded(selectedDate, segmentedGroupYesNo.getCheckedRadioButtonId() == R.id.mark_course_yes);
            dismiss();
        });
        confirmButton.setEnabled(false);

        EditText dateEditText = findViewById(R.id.check_date_edit_text);

        dateEditText.setOnClickListener(v -> showDatePicker(dateEditText, confirmButton));

    }

    private void showDatePicker(EditText changeMareDataDateEditText, Button okButton) {

        // Pickers start at yesterday's date and the current time.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Subtracting one day keeps the hour and minute, so at 10:15 on the 5th the pickers open
        // on the 4th at 10:15.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mMonth = calendar.get(Calendar.MONTH);
        int mYear = calendar.get(Calendar.YEAR);
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);

        DatePickerDialog picker;
        // The date callback at once opens the time picker with the captured date, so one moment is
        // built from two dialogs; the time picker uses 12-hour mode only when the device's first
        // locale has ISO3 country USA.
        picker = new DatePickerDialog(activity, (view, year, monthOfYear, dayOfMonth) -> new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                Calendar calendar = Calendar.getInstance();
                // Clearing first zeroes seconds and milliseconds, so picking 14:30 gives a moment
                // of exactly 14:30:00.
                calendar.clear();
                calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour);
                changeMareDataDateEditText.setText(dateTimeUtils.formatDateTime(calendar.getTimeInMillis()));
                // Stored in seconds to match the callback, while the text field shows the
                // formatted millisecond value.
                selectedDate = calendar.getTimeInMillis() / 1000L;
                okButton.setEnabled(true);
            }
        }, mHour, mMinute, !getContext().getResources().getConfiguration().getLocales().get(0).getISO3Country().equals("USA")).show(), mYear, mMonth, mDay);
        // Caps the date picker at the current moment so no future day can be chosen.
        picker.getDatePicker().setMaxDate(new Date().getTime());
        picker.show();
    }

    /**
     * Implemented by the caller: confirm reports the chosen seconds and the whole-course choice,
     * cancel reports that nothing was recorded.
     */
    public interface RecordPreviousTreatmentCallback {
        void setPreviousTreatmentRecorded(long selectedDateTime, boolean applyToEntireCourse);

        void cancelDialog();
    }
}
