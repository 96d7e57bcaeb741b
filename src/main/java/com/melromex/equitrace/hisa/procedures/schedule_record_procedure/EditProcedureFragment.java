/*
 * Shows one Procedure for editing and writes the user's changes back into that same object.
 * setProcedure must be called before the view is created, because onCreateView calls initUI, which
 * reads the procedure straight away. The date and time pickers change the procedure's start date
 * as soon as a value is picked. The repeat mode, interval and list toggles are copied in only by
 * confirmPressed, which then passes the procedure to the callback. Start dates are held in seconds
 * and multiplied by 1000 wherever they are formatted or loaded into a Calendar.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditProcedureFragment extends Fragment {

    private Procedure procedure;
    /**
     * Optional: the cancel and confirm buttons check it for null, so without a callback they do
     * nothing visible.
     */
    private EditProcedureCallback editProcedureCallback;
    private TextView procedureNameTextView;
    private EditText procedureDateEditText;
    private EditText procedureTimeEditText;
    private SegmentedGroup chooseRepeatSegmentedGroup;
    private EditText repeatNumberEditText;
    private SegmentedGroup timePeriodSegmentedGroup;
    private ToggleButton vetScheduleButton;
    private ToggleButton farrierScheduleButton;
    private ToggleButton dentistScheduleButton;
    private ToggleButton staffScheduleButton;

    public void setEditProcedureCallback(EditProcedureCallback editProcedureCallback) {
        this.editProcedureCallback = editProcedureCallback;
    }

    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get instance of the inflater for use in inflating required components
        LayoutInflater localInflater = getActivity().getLayoutInflater();
        View layoutView = localInflater.inflate(R.layout.fragment_edit_procedure, container, false);

        procedureNameTextView = layoutView.findViewById(R.id.procedure_name_text_view);
        procedureDateEditText = layoutView.findViewById(R.id.procedure_date_edit_text);
        procedureDateEditText.setOnClickListener((View v) -> setScheduleDate());
        procedureTimeEditText = layoutView.findViewById(R.id.procedure_time_edit_text);
        procedureTimeEditText.setOnClickListener((View v) -> setScheduleTime());
        chooseRepeatSegmentedGroup = layoutView.findViewById(R.id.choose_repeat_segmented_group);
        // Choosing the "don't repeat" option hides the count and period fields, and any other
        // option shows them again.
        chooseRepeatSegmentedGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> hideRepeatUI(
                checkedId == R.id.choose_repeat_dont_button));
        repeatNumberEditText = layoutView.findViewById(R.id.repeat_number_edit_text);
        timePeriodSegmentedGroup = layoutView.findViewById(R.id.repeat_time_period_segmented_group);
        vetScheduleButton = layoutView.findViewById(R.id.vet_schedule_button);
        farrierScheduleButton = layoutView.findViewById(R.id.farrier_schedule_button);
        dentistScheduleButton = layoutView.findViewById(R.id.dentist_schedule_button);
        staffScheduleButton = layoutView.findViewById(R.id.staff_schedule_button);
        layoutView.findViewById(R.id.cancel_button).setOnClickListener((View v) -> {
                    if (editProcedureCallback != null) {
                        editProcedureCallback.cancelProcedureEdit();
                    }
                });
        layoutView.findViewById(R.id.confirm_button).setOnClickListener((View v) -> confirmPressed());

        initUI();

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fills every control from the procedure, so the procedure must already be set. The repeat
     * count is shown in the largest unit that divides it evenly. For example, 14 days shows "2"
     * with weeks and 730 days shows "2" with years, because 730 % 7 is 2. 10 days shows "10" with
     * days, and 0 shows "0" with days.
     */
    public void initUI() {

        procedureNameTextView.setText(procedure.getName());
        procedureDateEditText.setText(new DateTimeUtils().formatFullDate(procedure.getStartDate() * 1000));
        procedureTimeEditText.setText(new DateTimeUtils().formatTime(procedure.getStartDate() * 1000));

        if (procedure.getRepeat() == Procedure.PROC_REPEAT_ONCE) {
            chooseRepeatSegmentedGroup.check(R.id.choose_repeat_once_button);
        } else if (procedure.getRepeat() == Procedure.PROC_REPEAT_EVERY) {
            chooseRepeatSegmentedGroup.check(R.id.choose_repeat_every_button);
        } else {
            chooseRepeatSegmentedGroup.check(R.id.choose_repeat_dont_button);
        }

        // Weeks are tested before years, so a value that both 7 and 365 divide, such as 2555, is
        // shown as 365 weeks.
        if (procedure.getRepeatDays() >= 7 && procedure.getRepeatDays() % 7 == 0) {

            repeatNumberEditText.setText(String.valueOf(procedure.getRepeatDays() / 7));
        } else if (procedure.getRepeatDays() >= 365 && procedure.getRepeatDays() % 365 == 0) {

            repeatNumberEditText.setText(String.valueOf(procedure.getRepeatDays() / 365));
        } else {
            repeatNumberEditText.setText(String.valueOf(procedure.getRepeatDays()));
        }

        // Runs after the repeat option is checked, so the visibility matches the option that was
        // loaded.
        hideRepeatUI(chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_dont_button);

        // These tests must match the ones above, so the unit that is selected agrees with the
        // number written into the field.
        if (procedure.getRepeatDays() >= 7 && procedure.getRepeatDays() % 7 == 0) {

            timePeriodSegmentedGroup.check(R.id.repeat_time_period_weeks_button);
        } else if (procedure.getRepeatDays() >= 365 && procedure.getRepeatDays() % 365 == 0) {

            timePeriodSegmentedGroup.check(R.id.repeat_time_period_years_button);
        } else {
            timePeriodSegmentedGroup.check(R.id.repeat_time_period_days_button);
        }

        vetScheduleButton.setChecked(procedure.isVetList());
        farrierScheduleButton.setChecked(procedure.isFarrierList());
        dentistScheduleButton.setChecked(procedure.isDentistList());
        staffScheduleButton.setChecked(procedure.isStaffList());
    }

    /**
     * INVISIBLE keeps the space the fields take up, so the layout does not shift when the repeat
     * option changes.
     */
    private void hideRepeatUI(boolean hidden) {
        repeatNumberEditText.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        timePeriodSegmentedGroup.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    // Shows Date Picker dialog to get date the procedure is scheduled for
    private void setScheduleDate() {

        // Set up dates for initial dialog
        Calendar mcurrentDate = Calendar.getInstance(Locale.ENGLISH);
        // The stored start date is in seconds, so it is multiplied by 1000 to get the milliseconds
        // that Calendar expects.
        mcurrentDate.setTimeInMillis(procedure.getStartDate() * 1000);
        final int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        final int mMonth = mcurrentDate.get(Calendar.MONTH);
        final int mYear = mcurrentDate.get(Calendar.YEAR);
        // The current hour and minute are kept, so picking a new day leaves the time of day
        // unchanged.
        final int mHour = mcurrentDate.get(Calendar.HOUR_OF_DAY);
        final int mMinute = mcurrentDate.get(Calendar.MINUTE);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {

            Calendar calendar = Calendar.getInstance();

            // Clear all existing information and then add in updated time information
            calendar.clear();
            calendar.set(year, monthOfYear, dayOfMonth, mHour, mMinute);
            // Divides by 1000 to store seconds again, in the same unit the procedure was read in.
            procedure.setStartDate(calendar.getTime().getTime() / 1000L);
            procedureDateEditText.setText(new DateTimeUtils().formatFullDate(calendar.getTime().getTime()));
        }, mYear, mMonth, mDay);
        // Days before today cannot be picked.
        dialog.getDatePicker().setMinDate(new Date().getTime());
        dialog.show();
    }

    // Shows Time Picker dialog to get time the procedure is scheduled for
    private void setScheduleTime() {

        // Set up dates for initial dialog
        Calendar mcurrentDate = Calendar.getInstance(Locale.ENGLISH);
        // The year, month and day are taken from the current start date, so changing the time
        // keeps the same day.
        mcurrentDate.setTimeInMillis(procedure.getStartDate() * 1000);
        final int mYear = mcurrentDate.get(Calendar.YEAR);
        final int mMonth = mcurrentDate.get(Calendar.MONTH);
        final int mDay = mcurrentDate.get(Calendar.DATE);
        final int hour = mcurrentDate.get(Calendar.HOUR_OF_DAY);
        final int minute = mcurrentDate.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minute1) -> {

            Calendar calendar = Calendar.getInstance();

            // Clear all existing information and then add in updated time information
            calendar.clear();
            calendar.set(mYear, mMonth, mDay, hourOfDay, minute1);
            procedure.setStartDate(calendar.getTime().getTime() / 1000L);
            procedureTimeEditText.setText(new DateTimeUtils().formatTime(calendar.getTime().getTime()));
        }, hour, minute, !HisaUtils.isUSA(getActivity()));
        dialog.show();
    }

    /**
     * Copies the repeat mode, interval and list toggles into the procedure, stamps the update time
     * and hands the procedure to the callback.
     */
    private void confirmPressed() {

        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_once_button) {
            procedure.setRepeat(Procedure.PROC_REPEAT_ONCE);
        } else if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_every_button) {
            procedure.setRepeat(Procedure.PROC_REPEAT_EVERY);
        } else {
            procedure.setRepeat(Procedure.PROC_REPEAT_NONE);
        }

        // An empty count field is saved as 0 repeats.
        int numberRepeats = 0;

        if (repeatNumberEditText.getText().length() > 0) {
            numberRepeats = Integer.parseInt(repeatNumberEditText.getText().toString());
        }

        // The count is turned back into days. For example, 3 with weeks selected becomes 21 and 2
        // with years becomes 730. Any selection that is not days or weeks is treated as years.
        if (timePeriodSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_time_period_days_button) {
            // The repeat days are saved even when "don't repeat" is chosen, because this block
            // does not check the repeat option.
            procedure.setRepeatDays(numberRepeats);
        } else if (timePeriodSegmentedGroup.getCheckedRadioButtonId()
                == R.id.repeat_time_period_weeks_button) {
            procedure.setRepeatDays(numberRepeats * 7);
        } else {
            procedure.setRepeatDays(numberRepeats * 365);
        }

        procedure.setVetList(vetScheduleButton.isChecked());
        procedure.setFarrierList(farrierScheduleButton.isChecked());
        procedure.setDentistList(dentistScheduleButton.isChecked());
        procedure.setStaffList(staffScheduleButton.isChecked());
        // The update time is stored in seconds, like the start date.
        procedure.setUpdated(System.currentTimeMillis() / 1000L);

        if (editProcedureCallback != null) {
            editProcedureCallback.confirmProcedureEdit(procedure);
        }
    }
}
