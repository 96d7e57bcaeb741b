/*
 * Collects when and how a procedure is scheduled: a date and an optional time, which of four
 * schedules (vet, farrier, dentist, staff) it goes on, and a repeat mode. init or setParent must
 * supply the parent activity before the view is created, because onCreateView reads
 * parent.procedureName and every handler calls back into parent. The chosen moment lives in
 * selectedProcedureDate as epoch seconds; the date picker sets it and the time picker then changes
 * only its hour and minute. saveDataInActivity turns the repeat controls into a type, a count and
 * a day multiplier and hands them, with the four schedule flags, to
 * parent.dateSelectedDonePressed, either on pause when no horse is set or from the next button
 * when one is.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChooseDateForProcedureFragment extends Fragment {

    TextView chooseDateForProcedureTextView;
    DateTimeUtils dateTimeUtils;
    EditText procedureDateEditText;
    EditText procedureTimeEditText;
    Button allScheduleButton;
    ToggleButton vetScheduleButton;
    ToggleButton farrierScheduleButton;
    ToggleButton dentistScheduleButton;
    ToggleButton staffScheduleButton;
    Button clearScheduleButton;
    ToggleButton noRepeatButton;
    ToggleButton repeatOnceInButton;
    EditText repeatOnceInEditText;
    SegmentedGroup repeatOnceInSegmentedGroup;
    ToggleButton repeatEveryButton;
    EditText repeatEveryEditText;
    SegmentedGroup repeatEverySegmentedGroup;
    Button nextButton;
    String procedure = "";
    /**
     * Held in seconds, not milliseconds, so both pickers multiply by 1000 before reading it.
     * Starting at the current moment makes the pickers open on today before anything is chosen.
     */
    long selectedProcedureDate = System.currentTimeMillis() / 1000; // init to now
    private ScheduleProceduresBaseActivity parent;
    /**
     * Holds the three repeat-mode toggles in the order none, once-in, every.
     */
    private ArrayList<ToggleButton> buttons;

    /**
     * Must run before onCreateView, which dereferences parent to build the heading text.
     */
    public void init(ScheduleProceduresBaseActivity parent, String procedure) {
        this.parent = parent;
        this.procedure = procedure;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootview = getActivity().getLayoutInflater().inflate(R.layout.fragment_choose_date_for_procedure, container, false);

        chooseDateForProcedureTextView = (TextView) rootview.findViewById(R.id.choose_date_for_procedure_text_view);
        chooseDateForProcedureTextView.setText(String.format(Locale.getDefault(),getString(R.string.choose_date_for_x),parent.procedureName));

        dateTimeUtils = new DateTimeUtils(getActivity());
        procedureDateEditText = (EditText) rootview.findViewById(R.id.procedure_date_edit_text);
        procedureDateEditText.setOnClickListener(v -> setScheduleDate());
        procedureTimeEditText = (EditText) rootview.findViewById(R.id.procedure_time_edit_text);
        // The time field stays disabled while the date field is empty; enableTime runs again after
        // each date pick.
        enableTime();
        procedureTimeEditText.setOnClickListener(v -> setScheduleTime());
        allScheduleButton = (Button) rootview.findViewById(R.id.all_schedule_button);
        allScheduleButton.setOnClickListener(this::scheduleButtonPressed);
        vetScheduleButton = (ToggleButton) rootview.findViewById(R.id.vet_schedule_button);
        // Each toggle recolours its own text on every check change, so the setChecked calls from
        // the all and clear buttons recolour it too.
        vetScheduleButton.setOnCheckedChangeListener(onScheduleCheckedChangeListener());
        farrierScheduleButton = (ToggleButton) rootview.findViewById(R.id.farrier_schedule_button);
        farrierScheduleButton.setOnCheckedChangeListener(onScheduleCheckedChangeListener());
        dentistScheduleButton = (ToggleButton) rootview.findViewById(R.id.dentist_schedule_button);
        dentistScheduleButton.setOnCheckedChangeListener(onScheduleCheckedChangeListener());
        staffScheduleButton = (ToggleButton) rootview.findViewById(R.id.staff_schedule_button);
        staffScheduleButton.setOnCheckedChangeListener(onScheduleCheckedChangeListener());
        clearScheduleButton = (Button) rootview.findViewById(R.id.clear_schedule_button);
        clearScheduleButton.setOnClickListener(this::scheduleButtonPressed);
        noRepeatButton = (ToggleButton) rootview.findViewById(R.id.no_repeat_button);
        // The three repeat toggles act as one radio group: a click checks its own toggle and
        // unchecks the other two. Each enable call also empties that mode's count and resets its
        // unit to days, so switching modes discards a typed count.
        noRepeatButton.setOnClickListener(v -> {
            enableNoRepeat(true);
            enableRepeatOnceIn(false);
            enableRepeatEvery(false);
        });
        repeatOnceInButton = (ToggleButton) rootview.findViewById(R.id.repeat_once_in_button);
        repeatOnceInButton.setOnClickListener(v -> {
            enableNoRepeat(false);
            enableRepeatOnceIn(true);
            enableRepeatEvery(false);
        });
        repeatEveryButton = (ToggleButton) rootview.findViewById(R.id.repeat_every_button);
        repeatEveryButton.setOnClickListener(v -> {
            enableNoRepeat(false);
            enableRepeatOnceIn(false);
            enableRepeatEvery(true);
        });
        buttons = new ArrayList<>();
        buttons.add(noRepeatButton);
        buttons.add(repeatOnceInButton);
        buttons.add(repeatEveryButton);
        repeatOnceInEditText = (EditText) rootview.findViewById(R.id.repeat_once_in_edit_text);
        repeatOnceInSegmentedGroup = (SegmentedGroup) rootview.findViewById(R.id.repeat_once_in_segmented_group);
        repeatEveryEditText = (EditText) rootview.findViewById(R.id.repeat_every_edit_text);
        repeatEverySegmentedGroup = (SegmentedGroup) rootview.findViewById(R.id.repeat_every_segmented_group);
        nextButton = (Button) rootview.findViewById(R.id.next_button);
        nextButton.setOnClickListener(v -> {
            // At least one of the four schedules must be checked; otherwise an error dialog is
            // shown and nothing is saved.
            if (!vetScheduleButton.isChecked() && !farrierScheduleButton.isChecked() && !dentistScheduleButton.isChecked()
                    && !staffScheduleButton.isChecked()) {
                AlertDialog dialog = new AlertDialog.Builder(parent)
                        .setTitle(R.string.error)
                        .setMessage(R.string.please_select_at_least_one_schedule)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.dismiss())
                        .create();
                dialog.show();
            } else {
                // With no horse set, the data is saved in onPause when this page is left. With a
                // horse set, onPause skips saving, so it must be saved here before
                // horseListNextPressed.
                if (parent.horse == null) {
                    parent.moveToNextScreen();
                } else {
                    saveDataInActivity();
                    parent.horseListNextPressed();
                }
            }
        });
        setupUI();
        return rootview;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the next button: saving here only happens when no horse is set, so the data is
        // not sent twice.
        if (parent.horse == null) {
            saveDataInActivity();
        }
    }

    private void enableTime() {
        procedureTimeEditText.setEnabled(procedureDateEditText.getText().length() > 0);
    }

    private void setScheduleDate() {
        // The picker opens on the last chosen date. Hour and minute are captured so that picking a
        // new day keeps the time picked earlier.
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        now.setTimeInMillis(selectedProcedureDate * 1000);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        DatePickerDialog datePickerDialog = new DatePickerDialog (getActivity(), (datePicker, i, i1, i2) -> {
            Calendar selectedDate = Calendar.getInstance();
            // clear zeroes seconds and milliseconds, so the stored value is always a whole minute
            // in the device time zone.
            selectedDate.clear();
            selectedDate.set(i, i1, i2, hour, minute);
            // Converts milliseconds to the seconds kept in selectedProcedureDate.
            selectedProcedureDate = selectedDate.getTime().getTime() / 1000;
            procedureDateEditText.setText(dateTimeUtils.formatFullDate(selectedDate.getTime().getTime()));
            // This runs on every date pick, not only the first; the horse list page is added once.
            allowToMoveToNextScreen();
            enableTime();
        }, year, month, day);
        // Days before today cannot be picked, but today itself can, at any time of day.
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
        datePickerDialog.show();
    }

    private void setScheduleTime() {
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        now.setTimeInMillis(selectedProcedureDate * 1000);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), (timePicker, i, i1) -> {
            // set selected time
            Calendar selectedTime = Calendar.getInstance();
            selectedTime.clear();
            // year, month and day were captured when the dialog opened, so only hour and minute
            // change. For example, if the chosen date is the fifth at 09:00 and 14:30 is picked,
            // the value becomes the fifth at 14:30.
            selectedTime.set(year, month, day, i, i1);
            selectedProcedureDate = selectedTime.getTime().getTime() / 1000;
            procedureTimeEditText.setText(dateTimeUtils.formatTime(selectedTime.getTime().getTime()));
        }, hour, minute, !HisaUtils.isUSA(getActivity()));
        tpd.show();
    }

    /**
     * Builds a fresh listener for each toggle: white text when checked, black when unchecked.
     */
    private CompoundButton.OnCheckedChangeListener onScheduleCheckedChangeListener() {
        return (buttonView, isChecked) -> {
            buttonView.setTextColor(getActivity().getColor(isChecked ? R.color.white : R.color.black));
        };
    }

    /**
     * Reveals the next button and asks parent to add the horse list page.
     */
    private void allowToMoveToNextScreen() {
        nextButton.setVisibility(View.VISIBLE);
        parent.addListHorsesScreen();
    }

    /**
     * Shared by the all and clear buttons: each schedule is checked exactly when the pressed view
     * is the all button. All therefore sets four true and clear sets four false.
     */
    private void scheduleButtonPressed(View view) {
        vetScheduleButton.setChecked(view == allScheduleButton);
        farrierScheduleButton.setChecked(view == allScheduleButton);
        dentistScheduleButton.setChecked(view == allScheduleButton);
        staffScheduleButton.setChecked(view == allScheduleButton);
    }

    /**
     * Initial state: no repeat selected, both repeat modes disabled and dimmed, and the next
     * button hidden until a date is picked.
     */
    private void setupUI() {
        enableNoRepeat(true);
        enableRepeatOnceIn(false);
        enableRepeatEvery(false);
        nextButton.setVisibility(View.GONE);
    }

    private void enableNoRepeat(boolean enable) {
        noRepeatButton.setChecked(enable);
        noRepeatButton.setTextColor(getActivity().getColor(enable ? R.color.white : R.color.black));
    }

    /**
     * Disabled controls are dimmed to half alpha. The text is cleared and the unit is reset to
     * days on every call, whether enabling or not.
     */
    private void enableRepeatOnceIn(boolean enable) {
        repeatOnceInButton.setChecked(enable);
        repeatOnceInButton.setTextColor(getActivity().getColor(enable ? R.color.white : R.color.black));
        repeatOnceInEditText.setEnabled(enable);
        repeatOnceInEditText.setText("");
        repeatOnceInEditText.setAlpha(enable ? 1.0f : 0.5f);
        repeatOnceInSegmentedGroup.setEnabled(enable);
        repeatOnceInSegmentedGroup.check(R.id.repeat_once_in_days_button);
        repeatOnceInSegmentedGroup.setAlpha(enable ? 1.0f : 0.5f);
    }

    private void enableRepeatEvery(boolean enable) {
        repeatEveryButton.setChecked(enable);
        repeatEveryButton.setTextColor(getActivity().getColor(enable ? R.color.white : R.color.black));
        repeatEveryEditText.setEnabled(enable);
        repeatEveryEditText.setText("");
        repeatEveryEditText.setAlpha(enable ? 1.0f : 0.5f);
        repeatEverySegmentedGroup.setEnabled(enable);
        repeatEverySegmentedGroup.check(R.id.repeat_every_days_button);
        repeatEverySegmentedGroup.setAlpha(enable ? 1.0f : 0.5f);
    }

    public void setParent(ScheduleProceduresBaseActivity parent) {
        this.parent = parent;
    }

    private void saveDataInActivity() {
        // repeatType is 0 for none, 1 for once-in and 2 for every. timeUnit is a length in days
        // (1, 7 or 365), or 0 if no listed segment is checked.
        int repeatType = 0; //no repeat
        int occurrence = 0;
        int timeUnit = 0;
        if (repeatOnceInButton.isChecked()) {
            repeatType = 1;
            // An empty or non-numeric count leaves occurrence at 0. For example, "3" with weeks
            // gives occurrence 3 and timeUnit 7.
            try {
                occurrence = Integer.parseInt(repeatOnceInEditText.getText().toString());
            } catch (Exception ignored) {
            }
            if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_days_button) {
                timeUnit = 1;
            } else if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_weeks_button) {
                timeUnit = 7;
            } else if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_years_button) {
                timeUnit = 365;
            }
        }
        // The click handlers keep the toggles exclusive, so normally only one block runs. If both
        // toggles were checked, this block would win because it runs second.
        if (repeatEveryButton.isChecked()) {
            repeatType = 2;
            try {
                occurrence = Integer.parseInt(repeatEveryEditText.getText().toString());
            } catch (Exception ignored) {
            }
            if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_days_button) {
                timeUnit = 1;
            } else if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_weeks_button) {
                timeUnit = 7;
            } else if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_years_button) {
                timeUnit = 365;
            }
        }
        // The date goes out in seconds, together with the four schedule flags read at the moment
        // of saving.
        parent.dateSelectedDonePressed(selectedProcedureDate,
                repeatType, occurrence, timeUnit,
                vetScheduleButton.isChecked(),
                farrierScheduleButton.isChecked(),
                dentistScheduleButton.isChecked(),
                staffScheduleButton.isChecked());
    }
}
