/*
 * Collects a treatment's start date, repeat pattern, end condition and notification choices,
 * either as a step inside a scheduling activity or as a popup. One of the two init methods has to
 * run before the view is created. The first stores a parent activity. The second seeds saved
 * values and a callback and leaves parent null, which isPopup reads as popup mode. onCreateView
 * binds views and listeners, then initialiseUI sets defaults and applies the seeded values.
 * saveDataInActivity checks the inputs and then either writes the results onto the parent or hands
 * them to ChooseRepeatDelayCallback.donePressed.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.CreateProcedureActivity;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.treatment_notifications.TreatmentNotificationsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChooseDateForMedicationFragment extends Fragment {
    private Activity activity;
    /**
     * Start of the treatment, in whole seconds since the epoch, so it is multiplied by 1000 before
     * any Calendar or formatting call. It defaults to the moment the fragment is constructed.
     */
    long selectedMedicationDate = System.currentTimeMillis() / 1000;
    /**
     * End date for the until-date option, in seconds. The value 0 means none has been picked, and
     * saveDataInActivity treats it as missing only when the until-date field is also empty.
     */
    long selectedProlongedDate = 0;
    TextView titleTextView;
    TextView chooseDateForMedicationTextView;
    TextView chooseDateForMedicationTitleTextView;
    TextView repeatsTextView;
    private TextView notifyRepeatsDueTextView;
    private TextView notifyWhenDueTextView;
    private SegmentedGroup notifyRepeatsDueSegmentedGroup;
    private SegmentedGroup notifyWhenDueSegmentedGroup;
    /**
     * Filled in Monday-to-Sunday order in onCreateView, so list index i matches bit i of daysMask
     * in both initialiseUI and saveDataInActivity.
     */
    private ArrayList<ToggleButton> dayButtons;
    View repeatsDivider;
    EditText medicationDateEditText;
    EditText repeatBeginningOfMonthEditText;
    SegmentedGroup chooseRepeatSegmentedGroup;
    SegmentedGroup prolongedSegmentedGroup;
    private EditText repeatUntilDateEditText;
    EditText repeatOnceInEditText;
    EditText repeatEveryEditText;
    ConstraintLayout onceLayout;
    ConstraintLayout repeatBeginningMonthLayout;
    ConstraintLayout repeatEveryLayout;
    SegmentedGroup repeatOnceInSegmentedGroup;

    TextView repeatEveryTextView;
    TextView orEveryTextView;
    SegmentedGroup repeatEverySegmentedGroup;
    Button nextButton;
    Button doneButton;
    DateTimeUtils dateTimeUtils;
    /**
     * Holds two kinds of value. For REPEAT_EVERY_DAYS it is a weekday bitmask with bit 0 for
     * Monday through bit 6 for Sunday. For the once, every and start-of-month options,
     * initialiseUI writes it into the count field as plain text.
     */
    int daysMask = 0;
    /**
     * One of the Procedure DRUG_* constants. initialiseUI maps DRUG_NOT_PROLONGED and unknown
     * values to DRUG_UNTIL_CANCELLED for display.
     */
    int prolonged = 0;
    /**
     * One of the Procedure REPEAT_* constants. It picks which repeat section initialiseUI
     * restores, and saveDataInActivity overwrites it from the checked button.
     */
    int repeat = 0;
    /**
     * Read only when it is greater than zero, to choose the unit button to restore. With the
     * default of -1 the unit buttons keep their defaults.
     */
    int repeatInterval = -1;
    /**
     * Mirrors the "notify when repeats due" answer. It is only set to true once notifications are
     * known to be enabled.
     */
    boolean notifyRepeatsDue = false;
    boolean notifyStart = false;
    /**
     * When true, the start-date label and field are hidden, so the start date stays at the value
     * passed to init.
     */
    boolean backdate = false;

    private ChooseRepeatDelayCallback chooseRepeatDelayCallback;

    ToggleButton mondayToggleButton;
    ToggleButton tuesdayToggleButton;
    ToggleButton wednesdayToggleButton;
    ToggleButton thursdayToggleButton;
    ToggleButton fridayToggleButton;
    ToggleButton saturdayToggleButton;
    ToggleButton sundayToggleButton;

    /**
     * A non-null value means activity mode. It selects Next over Done, hides Cancel, and receives
     * the saved fields.
     */
    private CreateProcedureActivity parent;

    /**
     * Activity-mode setup. The other fields keep their defaults and no callback is stored, which
     * works because Cancel is hidden and results go to the parent.
     */
    public void init(CreateProcedureActivity parent) {
        this.activity = parent;
        this.parent = parent;
    }

    /**
     * Popup-mode setup. Every value is only stored here and is applied to the widgets later by
     * initialiseUI, so this must run before onCreateView. Parent stays null, and the callback
     * receives both cancel and done.
     */
    public void init(Activity activity, long selectedDate, int repeat, int daysMask, int repeatInterval, int prolonged, long selectedProlongedDate, boolean notifyRepeatsDue, boolean notifyStart, boolean backdate, ChooseRepeatDelayCallback chooseRepeatDelayCallback) {
        this.activity = activity;
        this.selectedMedicationDate = selectedDate;
        this.repeat = repeat;
        this.repeatInterval = repeatInterval;
        this.notifyRepeatsDue = notifyRepeatsDue;
        this.notifyStart = notifyStart;
        this.daysMask = daysMask;
        this.prolonged = prolonged;
        this.selectedProlongedDate = selectedProlongedDate;
        this.chooseRepeatDelayCallback = chooseRepeatDelayCallback;
        this.backdate = backdate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with the host activity's inflater rather than the one passed in, attaching
        // nothing because the last argument is false.
        LayoutInflater layoutInflater =  getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.fragment_choose_date_for_medication, container, false);

        // Created here and not in the constructor, so every formatFullDate call depends on the
        // view having been created first.
        dateTimeUtils = new DateTimeUtils(getActivity());

        titleTextView = view.findViewById(R.id.choose_date_title);
        chooseDateForMedicationTextView = view.findViewById(R.id.choose_date_for_medication_text_view);
        chooseDateForMedicationTitleTextView = view.findViewById(R.id.choose_date_for_medication_title_text_view);
        repeatsTextView = view.findViewById(R.id.repeats_text_view);
        repeatsDivider = view.findViewById(R.id.repeats_divider);
        medicationDateEditText = view.findViewById(R.id.medication_date_edit_text);
        medicationDateEditText.setOnClickListener(editTextView -> setScheduleDate());

        // The instruction text is hidden both in popup mode and when backdating, since neither
        // shows the date step in the same way.
        chooseDateForMedicationTextView.setVisibility(isPopup() || backdate ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the label's space in the layout, so the rows below do
        // not shift in popup mode.
        view.findViewById(R.id.choose_repeats_text_view).setVisibility(isPopup() ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(R.id.procedure_date_text_view).setVisibility((backdate ? View.GONE : View.VISIBLE));
        view.findViewById(R.id.medication_date_edit_text).setVisibility((backdate ? View.GONE : View.VISIBLE));

        // The repeat listener is attached before initialiseUI runs, so the check calls there also
        // drive section visibility through it.
        chooseRepeatSegmentedGroup = view.findViewById(R.id.choose_repeat_segmented_group);
        chooseRepeatSegmentedGroup.setOnCheckedChangeListener(getRepeatsChangedListener());
        prolongedSegmentedGroup = view.findViewById(R.id.prolonged_segmented_group);
        prolongedSegmentedGroup.setOnCheckedChangeListener(getRepeatsUntilListener());
        repeatUntilDateEditText = view.findViewById(R.id.until_date_edit_text);
        repeatUntilDateEditText.setOnClickListener(editTextView -> setProlongedDate());

        notifyRepeatsDueTextView = view.findViewById(R.id.notify_when_repeats_due_text_view);
        notifyRepeatsDueSegmentedGroup = view.findViewById(R.id.notify_repeats_due_segmented_group);
        notifyRepeatsDueSegmentedGroup.setOnCheckedChangeListener(getNotifyRepeatsCheckedChangeListener());
        notifyWhenDueTextView = view.findViewById(R.id.notify_when_due_text_view);
        notifyWhenDueSegmentedGroup = view.findViewById(R.id.notify_when_due_segmented_group);
        notifyWhenDueSegmentedGroup.setOnCheckedChangeListener(getNotifyWhenCheckedChangeListener());

        repeatBeginningOfMonthEditText = view.findViewById(R.id.repeat_beginning_of_month_edit_text);
        onceLayout = view.findViewById(R.id.once_layout);
        repeatBeginningMonthLayout = view.findViewById(R.id.repeat_beginning_of_month_layout);
        repeatEveryLayout = view.findViewById(R.id.repeat_every_layout);

        repeatEveryTextView = view.findViewById(R.id.repeat_every_text);
        orEveryTextView = view.findViewById(R.id.or_every_text_view);
        dayButtons = new ArrayList<>();
        mondayToggleButton = view.findViewById(R.id.repeat_every_monday_toggle);
        // Every toggle gets its own listener instance from the factory. clearRepeatEveryDays
        // removes and reattaches these listeners so it can reset the toggles silently.
        mondayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(mondayToggleButton);
        tuesdayToggleButton = view.findViewById(R.id.repeat_every_tuesday_toggle);
        tuesdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(tuesdayToggleButton);
        wednesdayToggleButton = view.findViewById(R.id.repeat_every_wednesday_toggle);
        wednesdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(wednesdayToggleButton);
        thursdayToggleButton = view.findViewById(R.id.repeat_every_thursday_toggle);
        thursdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(thursdayToggleButton);
        fridayToggleButton = view.findViewById(R.id.repeat_every_friday_toggle);
        fridayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(fridayToggleButton);
        saturdayToggleButton = view.findViewById(R.id.repeat_every_saturday_toggle);
        saturdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(saturdayToggleButton);
        sundayToggleButton = view.findViewById(R.id.repeat_every_sunday_toggle);
        sundayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        dayButtons.add(sundayToggleButton);
        repeatOnceInEditText = view.findViewById(R.id.repeat_once_in_edit_text);
        // Editing the count changes the days-until-repeat figure, so the notify rows are
        // recalculated after each edit.
        repeatOnceInEditText.addTextChangedListener(getTextWatcher());
        repeatOnceInSegmentedGroup = view.findViewById(R.id.repeat_once_in_segmented_group);
        // The unit changes the threshold sum in repeatAfter30days, so switching it also
        // recalculates which notify row is shown.
        repeatOnceInSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> showNotifyRepeatsDue());
        repeatEveryEditText = view.findViewById(R.id.repeat_every_edit_text);
        repeatEveryEditText.addTextChangedListener(getTextWatcher());
        repeatEverySegmentedGroup = view.findViewById(R.id.repeat_every_segmented_group);
        repeatEverySegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> showNotifyRepeatsDue());
        // A click on a unit button switches the every row back from weekday mode. It resets the
        // day toggles and brings the count and unit row back to full opacity.
        view.findViewById(R.id.repeat_every_days_button).setOnClickListener(getRepeatOnClickListener());
        view.findViewById(R.id.repeat_every_weeks_button).setOnClickListener(getRepeatOnClickListener());
        view.findViewById(R.id.repeat_every_years_button).setOnClickListener(getRepeatOnClickListener());
        nextButton = view.findViewById(R.id.next_button);
        // Next is only made visible in activity mode, so parent is set whenever this runs. It
        // moves on only if validation passed and the values were written.
        nextButton.setOnClickListener(nextButtonView -> {
            if (saveDataInActivity()) {
                parent.moveToNextScreen();
            }
        });
        Button cancelButton = view.findViewById(R.id.cancel_button);
        // Cancel only appears in popup mode, where the callback from the second init is expected
        // to be present.
        cancelButton.setVisibility(this.parent != null ? View.INVISIBLE : View.VISIBLE);
        cancelButton.setOnClickListener(cancelButtonView -> chooseRepeatDelayCallback.cancelPressed());

        doneButton = view.findViewById(R.id.done_button);
        // The returned flag is not needed here. On success saveDataInActivity has already called
        // donePressed, and on failure an error dialog is showing.
        doneButton.setOnClickListener(dickneButtonView -> saveDataInActivity());

        // Must come after every view above is bound, because it checks groups and sets text that
        // fire the listeners attached above.
        initialiseUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // initialiseUI fills the date field whenever the seeded date is positive. A fragment
        // opened with a date therefore shows Next or Done at once, without a fresh pick.
        if (medicationDateEditText.length() > 0) {
            allowToMoveToNextScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens a date picker seeded from the current start date. The hour and minute of the old value
     * are kept, so only the day changes.
     */
    private void setScheduleDate() {

        // Calendar uses the default time zone, so the seed fields are local wall-clock values. The
        // locale only affects formatting rules.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(selectedMedicationDate * 1000);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        DatePickerDialog dateDialog =new DatePickerDialog(getActivity(), (view, selectedYear, selectedMonth, selectedDay) -> {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, so the stored start always falls on a whole
            // minute. For example, 09:30 on the chosen day is stored exactly.
            calendar.clear();
            calendar.set(selectedYear, selectedMonth, selectedDay, hour, minute);
            selectedMedicationDate = calendar.getTime().getTime() / 1000;
            medicationDateEditText.setText(dateTimeUtils.formatFullDate(calendar.getTime().getTime()));
            allowToMoveToNextScreen();
            // A new start date can cross the 60-day threshold, so the notify rows are
            // recalculated.
            showNotifyRepeatsDue();
        }, year, month, dayOfMonth);
        // Days before today cannot be picked. This is a separate limit from the one
        // saveDataInActivity applies.
        dateDialog.getDatePicker().setMinDate(new Date().getTime());
        dateDialog.show();
    }

    /**
     * Same flow as setScheduleDate, but it writes the end date. The picker is seeded from the
     * start date rather than a previous end date, and it reuses the start's hour and minute.
     */
    private void setProlongedDate() {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(selectedMedicationDate * 1000);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        DatePickerDialog dateDialog =new DatePickerDialog(getActivity(), (view, selectedYear, selectedMonth, selectedDay) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(selectedYear, selectedMonth, selectedDay, hour, minute);
            selectedProlongedDate = calendar.getTime().getTime() / 1000;
            repeatUntilDateEditText.setText(dateTimeUtils.formatFullDate(calendar.getTime().getTime()));
        }, year, month, dayOfMonth);
        dateDialog.getDatePicker().setMinDate(new Date().getTime());
        dateDialog.show();
    }

    /**
     * Any toggle change recolours that toggle. If at least one day is then on, the every count and
     * unit row is dimmed and cleared, because weekday mode and count mode are exclusive. The
     * toggles are brightened either way.
     */
    private CompoundButton.OnCheckedChangeListener onDaysCheckedChangeListener() {
        return (buttonView, isChecked) -> {
            buttonView.setTextColor(getActivity().getColor(isChecked ? R.color.white : R.color.black));
            if (anyDaysSelected()) {
                // clearCheck leaves the unit group with nothing checked. saveDataInActivity then
                // relies on anyDaysSelected to skip the count checks.
                clearEverySelections();
            }
            enableRepeatEveryDays(true);
        };
    }

    /**
     * Resets the toggles before dimming them, so weekday mode is left fully and anyDaysSelected
     * becomes false.
     */
    private View.OnClickListener getRepeatOnClickListener() {
        return repeatView -> {
            clearRepeatEveryDays();
            enableRepeatEveryDays(false);
            enableEverySelections(true);
        };
    }

    private boolean anyDaysSelected() {
        return mondayToggleButton.isChecked() ||
                tuesdayToggleButton.isChecked() ||
                wednesdayToggleButton.isChecked() ||
                thursdayToggleButton.isChecked() ||
                fridayToggleButton.isChecked() ||
                saturdayToggleButton.isChecked() ||
                sundayToggleButton.isChecked();
    }

    /**
     * Opens a time picker seeded from the start. It keeps the year, month and day and replaces
     * only the hour and minute. The clock is 24-hour unless HisaUtils.isUSA is true.
     */
    private void setScheduleTime() {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(selectedMedicationDate * 1000);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        TimePickerDialog timeDialog = new TimePickerDialog(getActivity(), (timeView, selectedHour, selectedMinute) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, dayOfMonth, selectedHour, selectedMinute);
            selectedMedicationDate = calendar.getTime().getTime() / 1000;
        }, hour, minute, !HisaUtils.isUSA(getActivity()));
        timeDialog.show();
    }

    /**
     * Maps the checked repeat option to its section. The order matters: showRepeatOnce always
     * hides the until-date field, and showRepeatBeginningOfMonth and showRepeatEvery run later and
     * re-show it if "until date" is chosen.
     */
    private RadioGroup.OnCheckedChangeListener getRepeatsChangedListener() {
        return (group, checkedId) -> {
            showNone(checkedId == R.id.choose_repeat_none_button);
            showRepeatOnce(checkedId == R.id.choose_repeat_once_button);
            showRepeatBeginningOfMonth(checkedId == R.id.choose_repeat_beginning_of_month_button);
            showRepeatEvery(checkedId == R.id.choose_repeat_every_button);
            // The end-condition group applies only to open-ended repeats, meaning start-of-month
            // and every. None and once do not show it.
            showRepeatUntil(checkedId == R.id.choose_repeat_beginning_of_month_button || checkedId == R.id.choose_repeat_every_button);
            showNotifyRepeatsDue();
        };
    }

    /**
     * The date field is only shown for the until-date option. Its value stays in
     * selectedProlongedDate after it is hidden.
     */
    private RadioGroup.OnCheckedChangeListener getRepeatsUntilListener() {
        return (group, checkedId) -> showRepeatUntilDateEditText(checkedId == R.id.repeat_until_date_button);
    }

    /**
     * Two separate buttons play the same role. Next belongs to activity mode and Done to popup
     * mode.
     */
    private void allowToMoveToNextScreen() {
        if (this.parent != null) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPopup() {
        return this.parent == null;
    }

    /**
     * Sets every widget to a default first and then applies the seeded values. Each check() fires
     * the listeners already attached, so visibility follows from these calls rather than from
     * direct setVisibility calls.
     */
    private void initialiseUI() {
        if (isPopup()) {
            titleTextView.setText(R.string.repeatDelay);
            chooseDateForMedicationTextView.setVisibility(View.GONE);
            chooseDateForMedicationTitleTextView.setVisibility(View.VISIBLE);
            repeatsTextView.setVisibility(View.VISIBLE);
            repeatsDivider.setVisibility(View.VISIBLE);
        }
        if (selectedMedicationDate > 0) {
            medicationDateEditText.setText(dateTimeUtils.formatFullDate(selectedMedicationDate * 1000));
        }
        // Checking None first resets all section visibility through the repeat listener, before
        // the seeded repeat option is applied below.
        chooseRepeatSegmentedGroup.check(R.id.choose_repeat_none_button);
        showRepeatOnce(false);
        repeatOnceInSegmentedGroup.check(R.id.repeat_once_in_days_button);
        showRepeatBeginningOfMonth(false);
        showRepeatEvery(false);
        repeatEverySegmentedGroup.check(R.id.repeat_every_days_button);
        showRepeatUntil(false);
        prolongedSegmentedGroup.check(R.id.repeat_until_stopped_button);
        showRepeatUntilDateEditText(false);
        // Both buttons start hidden and become visible only through allowToMoveToNextScreen, which
        // onResume and the date picker call.
        nextButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        enableRepeatEveryDays(false);
        showNotifyRepeatsDue();
        // When the seeded flag is true and notifications are off, this check fires the listener,
        // which opens the enable-notifications dialog.
        notifyRepeatsDueSegmentedGroup.check(notifyRepeatsDue ? R.id.notify_repeats_due_yes_button : R.id.notify_repeats_due_no_button);
        notifyWhenDueSegmentedGroup.check(notifyStart ? R.id.notify_when_due_yes_button : R.id.notify_when_due_no_button);

        // Now initialise the values
        switch (repeat ) {
            case Procedure.REPEAT_NONE:
                chooseRepeatSegmentedGroup.check(R.id.choose_repeat_none_button);
                // Restoring the value the switch already matched has no effect on this path.
                repeat = Procedure.REPEAT_NONE;
                break;
            case Procedure.REPEAT_START_OF_EACH_MONTH:
                chooseRepeatSegmentedGroup.check(R.id.choose_repeat_beginning_of_month_button);
                // For start-of-month, daysMask carries the count that is shown in the text field.
                repeatBeginningOfMonthEditText.setText(String.valueOf(daysMask));
                break;
            case Procedure.REPEAT_ONCE:
                chooseRepeatSegmentedGroup.check(R.id.choose_repeat_once_button);
                if (repeatInterval > 0) {
                    // Picks the largest unit that divides evenly, with weeks tested first. For
                    // example, 14 gives weeks, 365 gives years because 365 % 7 is 1, and 10 gives
                    // days. The field then shows daysMask, not the interval.
                    if (repeatInterval % 7 == 0) {
                        repeatOnceInSegmentedGroup.check(R.id.repeat_once_in_weeks_button);
                    } else if (repeatInterval % 365 == 0) {
                        repeatOnceInSegmentedGroup.check(R.id.repeat_once_in_years_button);
                    } else {
                        repeatOnceInSegmentedGroup.check(R.id.repeat_once_in_days_button);
                    }
                }
                repeatOnceInEditText.setText(String.valueOf(daysMask));
                break;
            case Procedure.REPEAT_EVERY:
                chooseRepeatSegmentedGroup.check(R.id.choose_repeat_every_button);
                if (repeatInterval > 0) {
                    if (repeatInterval % 7 == 0) {
                        repeatEverySegmentedGroup.check(R.id.repeat_every_weeks_button);
                    } else if (repeatInterval % 365 == 0) {
                        repeatEverySegmentedGroup.check(R.id.repeat_every_years_button);
                    } else {
                        repeatEverySegmentedGroup.check(R.id.repeat_every_days_button);
                    }
                }
                repeatEveryEditText.setText(String.valueOf(daysMask));
                break;
            // Weekday mode reuses the every option. Each setChecked fires the day listener, which
            // recolours the toggle and clears the count and unit row. For example, mask 21 (binary
            // 0010101) turns on Monday, Wednesday and Friday.
            case Procedure.REPEAT_EVERY_DAYS:
                chooseRepeatSegmentedGroup.check(R.id.choose_repeat_every_button);
                mondayToggleButton.setChecked((daysMask & (1 << 0)) != 0);
                tuesdayToggleButton.setChecked((daysMask & (1 << 1)) != 0);
                wednesdayToggleButton.setChecked((daysMask & (1 << 2)) != 0);
                thursdayToggleButton.setChecked((daysMask & (1 << 3)) != 0);
                fridayToggleButton.setChecked((daysMask & (1 << 4)) != 0);
                saturdayToggleButton.setChecked((daysMask & (1 << 5)) != 0);
                sundayToggleButton.setChecked((daysMask & (1 << 6)) != 0);
                break;
            default:
                chooseRepeatSegmentedGroup.check(R.id.choose_repeat_none_button);
                break;
        }

        switch (prolonged) {
            case Procedure.DRUG_NOT_PROLONGED:
            // Not-prolonged is shown as "until stopped" and the field is changed to match. If
            // saving with start-of-month or every, the radio choice then overrides it.
            case Procedure.DRUG_UNTIL_CANCELLED:
                prolongedSegmentedGroup.check(R.id.repeat_until_stopped_button);
                prolonged = Procedure.DRUG_UNTIL_CANCELLED;
                break;
            case Procedure.DRUG_UNTIL_FOALING:
                prolongedSegmentedGroup.check(R.id.repeat_until_for_pregnancy_button);
                break;
            case Procedure.DRUG_UNTIL_DATE:
                prolongedSegmentedGroup.check(R.id.repeat_until_date_button);
                // Shows the saved end date in the field. The field's visibility still depends on
                // the repeat option chosen above.
                repeatUntilDateEditText.setText(dateTimeUtils.formatFullDate(selectedProlongedDate * 1000));
                break;
            default:
                prolonged = Procedure.DRUG_UNTIL_CANCELLED;
                prolongedSegmentedGroup.check(R.id.repeat_until_stopped_button);
                break;
        }
    }

    /**
     * Passing false does nothing, so only switching to None hides the until-date field here.
     */
    private void showNone(boolean shouldShow) {
        if (shouldShow) {
            showRepeatUntilDateEditText(false);
        }
    }

    /**
     * Hides the until-date field even when shouldShow is false. This is why the repeat listener
     * calls it before the month and every helpers.
     */
    private void showRepeatOnce(boolean shouldShow) {
        onceLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        showRepeatUntilDateEditText(false);
    }

    /**
     * On show, the until-date field follows the end-condition choice that is already checked, so
     * returning to this option restores it.
     */
    private void showRepeatBeginningOfMonth(boolean shouldShow) {
        repeatBeginningMonthLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        if (shouldShow) {
            showRepeatUntilDateEditText(prolongedSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_until_date_button);
        }
    }

    private void showRepeatEvery(boolean shouldShow) {
        repeatEveryLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        if (shouldShow) {
            showRepeatUntilDateEditText(prolongedSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_until_date_button);
        }
    }

    private void showRepeatUntil(boolean shouldShow) {
        prolongedSegmentedGroup.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private void showRepeatUntilDateEditText(boolean shouldShow) {
        repeatUntilDateEditText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Only changes opacity, dimmed to 0.5 or full at 1.0. The toggles stay clickable, so tapping a
     * dimmed day still switches to weekday mode.
     */
    private void enableRepeatEveryDays(boolean shouldEnable) {
        orEveryTextView.setAlpha(shouldEnable ? 1.0f : 0.5f);
        mondayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
        tuesdayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
        wednesdayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
        thursdayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
        fridayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
        saturdayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
        sundayToggleButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
    }

    /**
     * The listeners are detached around the resets. Otherwise each setChecked(false) would run the
     * day listener, which clears the every unit and brightens the toggles again, undoing the
     * caller's next steps.
     */
    private void clearRepeatEveryDays() {
        mondayToggleButton.setOnCheckedChangeListener(null);
        tuesdayToggleButton.setOnCheckedChangeListener(null);
        wednesdayToggleButton.setOnCheckedChangeListener(null);
        thursdayToggleButton.setOnCheckedChangeListener(null);
        fridayToggleButton.setOnCheckedChangeListener(null);
        saturdayToggleButton.setOnCheckedChangeListener(null);
        sundayToggleButton.setOnCheckedChangeListener(null);
        mondayToggleButton.setChecked(false);
        tuesdayToggleButton.setChecked(false);
        wednesdayToggleButton.setChecked(false);
        thursdayToggleButton.setChecked(false);
        fridayToggleButton.setChecked(false);
        saturdayToggleButton.setChecked(false);
        sundayToggleButton.setChecked(false);
        mondayToggleButton.setTextColor(getActivity().getColor(R.color.black));
        tuesdayToggleButton.setTextColor(getActivity().getColor(R.color.black));
        wednesdayToggleButton.setTextColor(getActivity().getColor(R.color.black));
        thursdayToggleButton.setTextColor(getActivity().getColor(R.color.black));
        fridayToggleButton.setTextColor(getActivity().getColor(R.color.black));
        saturdayToggleButton.setTextColor(getActivity().getColor(R.color.black));
        sundayToggleButton.setTextColor(getActivity().getColor(R.color.black));

        mondayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        tuesdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        wednesdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        thursdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        fridayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        saturdayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
        sundayToggleButton.setOnCheckedChangeListener(onDaysCheckedChangeListener());
    }

    /**
     * Opacity only, like enableRepeatEveryDays. The count field and unit group stay usable.
     */
    private void enableEverySelections(boolean shouldEnable) {
        repeatEveryTextView.setAlpha(shouldEnable ? 1.0f : 0.5f);
        repeatEveryEditText.setAlpha(shouldEnable ? 1.0f : 0.5f);
        repeatEverySegmentedGroup.setAlpha(shouldEnable ? 1.0f : 0.5f);
    }

    /**
     * The cleared unit group fires its own listener, which recalculates the notify rows.
     */
    private void clearEverySelections() {
        enableEverySelections(false);
        repeatEverySegmentedGroup.clearCheck();
    }

    public void setParent(ScheduleMedicationBaseActivity parent) {
        this.parent = parent;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with an error dialog and
     * false. It then turns the widgets into repeat, count, interval and end values and delivers
     * them. True means the values were handed on.
     */
    private boolean saveDataInActivity() {

        long selectedDate = selectedMedicationDate;
        // Only a visible until-date field is checked, so an end date left over from a hidden
        // option is never tested.
        if (repeatUntilDateEditText.getVisibility() == View.VISIBLE) {
            if (repeatUntilDateEditText.length() == 0 && selectedProlongedDate == 0) {
                showErrorDialog(activity, "Please enter a date the treatment should continue until");
                return false;
            }
            // For example, a start of 1,700,000,000 and an end of 1,699,913,600 (one day earlier)
            // is rejected. An end equal to the start passes.
            if (selectedProlongedDate < selectedDate) {
                showErrorDialog(activity, "You have set the start date to be after the date when the treatment should stop.");
                return false;
            }
        }

        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_beginning_of_month_button) {
            if (repeatBeginningOfMonthEditText.length() == 0) {
                showErrorDialog(activity, "Please enter the number repeated at the beginning of each month");
                return false;
            }
        }
        // Count mode is used only when no weekday is on. With weekdays on, the count field is
        // ignored.
        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_every_button && !anyDaysSelected()) {
            // The message follows the unit that is checked, and false is returned even when no
            // unit is checked and no message was shown.
            if (repeatEveryEditText.getText().length() == 0 || repeatEveryEditText.getText().toString().equalsIgnoreCase("0")) {
                if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_days_button) {
                    showErrorDialog(activity, "Please enter the number of days > 0");
                }
                if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_weeks_button) {
                    showErrorDialog(activity, "Please enter the number of weeks > 0");
                }
                if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_years_button) {
                    showErrorDialog(activity, "Please enter the number of years > 0");
                }
                return false;
            }
        }
        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_once_button) {
            if (repeatOnceInEditText.length() == 0 || repeatOnceInEditText.getText().toString().equalsIgnoreCase("0")) {
                if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_days_button) {
                    showErrorDialog(activity, "Please enter the number of days > 0");
                }
                if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_weeks_button) {
                    showErrorDialog(activity, "Please enter the number of weeks > 0");
                }
                if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_years_button) {
                    showErrorDialog(activity, "Please enter the number of years > 0");
                }
                return false;
            }
        }
        // Both stay 0 unless an option sets them. With None nothing is set, and with weekday mode
        // the interval stays 0.
        int numberRepeatsValue = 0;
        int intervalValue = 0;
        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_once_button) {
            if(repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_days_button) {
                // The interval is in days per unit: 1 for days, 7 for weeks, 365 for years. For
                // example, "once in 3 weeks" gives interval 7 and count 3.
                intervalValue = 1;
            }
            if(repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_weeks_button) {
                intervalValue = 7;
            }
            if(repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_years_button) {
                intervalValue = 365;
            }
            numberRepeatsValue = Integer.parseInt(repeatOnceInEditText.getText().toString());
            repeat =  Procedure.REPEAT_ONCE;
            // A single repeat never continues, so the end choice is forced to not-prolonged, and
            // the end-condition group is hidden for this option anyway.
            prolonged = Procedure.DRUG_NOT_PROLONGED;
        }
        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_every_button) {
            if (!anyDaysSelected()) {
                repeat = Procedure.REPEAT_EVERY;
                if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_days_button) {
                    intervalValue = 1;
                }
                if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_weeks_button) {
                    intervalValue = 7;
                }
                if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_years_button) {
                    intervalValue = 365;
                }
                numberRepeatsValue = Integer.parseInt(repeatEveryEditText.getText().toString());
            } else {
                repeat = Procedure.REPEAT_EVERY_DAYS;
                // Rebuilds the mask bit by bit from the toggles. Bits are set or cleared
                // individually, so bits 7 and above keep whatever the seeded value had. For
                // example, Tuesday plus Sunday gives 2 + 64 = 66, which is sent as the count.
                for (int i = 0; i < dayButtons.size(); i++) {
                    if (dayButtons.get(i).isChecked()) {
                        daysMask |= (1 << i);
                    } else {
                        daysMask &= ~(1 << i);
                    }
                }
                numberRepeatsValue = daysMask;
            }
        }
        if ( chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_none_button) {
            repeat = Procedure.REPEAT_NONE;
            prolonged = Procedure.DRUG_NOT_PROLONGED;
        }
        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_beginning_of_month_button) {
            repeat = Procedure.REPEAT_START_OF_EACH_MONTH;
            numberRepeatsValue = Integer.parseInt(repeatBeginningOfMonthEditText.getText().toString());
        }
        // The end-condition group is visible only for start-of-month and every, so these
        // assignments override the prolonged value for those two options alone.
        if (prolongedSegmentedGroup.getVisibility() == View.VISIBLE) {
            if (prolongedSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_until_date_button) {
                prolonged = Procedure.DRUG_UNTIL_DATE;
            }
            if (prolongedSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_until_for_pregnancy_button) {
                prolonged = Procedure.DRUG_UNTIL_FOALING;
            }
            if (prolongedSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_until_stopped_button) {
                prolonged = Procedure.DRUG_UNTIL_CANCELLED;
            }
        }

        // Each notify answer is sent as true only if its condition still holds and its row is
        // visible now. A Yes chosen earlier is dropped once the date or interval no longer
        // qualifies.
        boolean notifyStartValue = scheduled60DaysInFuture() && notifyWhenDueSegmentedGroup.getVisibility() != View.GONE && notifyStart;
        boolean notifyRepeatsDueValue = repeatAfter30days() && notifyRepeatsDueSegmentedGroup.getVisibility() != View.GONE && notifyRepeatsDue;

        if (this.parent != null) {
            // This is called if populating a screen in an activity

            ((ScheduleMedicationBaseActivity) parent).ts =  selectedDate;
            ((ScheduleMedicationBaseActivity) parent).repeat =  repeat;
            ((ScheduleMedicationBaseActivity) parent).numberRepeats =  numberRepeatsValue;
            ((ScheduleMedicationBaseActivity) parent).interval =  intervalValue;
            ((ScheduleMedicationBaseActivity) parent).prolonged =  prolonged;
            ((ScheduleMedicationBaseActivity) parent).prolongedDate =  selectedProlongedDate;
            ((ScheduleMedicationBaseActivity) parent).notifyRepeatsDue = notifyRepeatsDueValue;
            ((ScheduleMedicationBaseActivity) parent).notifyStart = notifyStartValue;
        } else {
            // This is called if populating a popup screen
            chooseRepeatDelayCallback.donePressed(selectedDate, repeat, numberRepeatsValue, intervalValue, prolonged, selectedProlongedDate, notifyRepeatsDueValue, notifyStartValue);
        }

        return true;
    }

    /**
     * Only afterTextChanged does any work, recalculating the notify rows once each edit has been
     * applied.
     */
    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                showNotifyRepeatsDue();
            }
        };
    }

    /**
     * At most one notify row is shown. The start-date row takes priority, so a start more than 60
     * days away hides the repeat row even for long intervals.
     */
    public void showNotifyRepeatsDue() {
        // If scheduled more than 60 days in future we can show "Notify when due?" with Yes or No options
        if (scheduled60DaysInFuture()) {
            showNotifyWhenDueView(true);
            showNotifyRepeatView(false);
        } else if (repeatAfter30days()) {
            showNotifyRepeatView(true);
            showNotifyWhenDueView(false);
        } else {
            showNotifyRepeatView(false);
            showNotifyWhenDueView(false);
        }
    }

    /**
     * Multiplies the typed count by the unit's length in days and compares the result with 30. For
     * example, 5 weeks gives 35 and returns true, while 4 weeks gives 28 and returns false. It
     * also returns false for None, start-of-month and weekday mode.
     */
    public boolean repeatAfter30days() {
        int interval = 0;
        int number = 0;
        boolean repeatAfter30Days = false;
        if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_once_button) {
            interval = 0;
            number = repeatOnceInEditText.getText().toString().length() > 0 ? Integer.parseInt(repeatOnceInEditText.getText().toString()) : 0;
            if(repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_days_button) {
                interval = 1;
            } else if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_weeks_button) {
                interval = 7;
            } else if (repeatOnceInSegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_once_in_years_button) {
                interval = 365;
            } else {
                // No unit checked happens after clearEverySelections, and the count is then read
                // as days.
                interval = 1;
            }
            if (number * interval > 30) {
                repeatAfter30Days = true;
            }
        } else if (chooseRepeatSegmentedGroup.getCheckedRadioButtonId() == R.id.choose_repeat_every_button) {
            interval = 0;
            number = repeatEveryEditText.getText().toString().length() > 0 ? Integer.parseInt(repeatEveryEditText.getText().toString()) : 0;
            if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_days_button) {
                interval = 1;
            } else if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_weeks_button) {
                interval = 7;
            } else if (repeatEverySegmentedGroup.getCheckedRadioButtonId() == R.id.repeat_every_years_button) {
                interval = 365;
            } else {
                interval = 1;
            }
            if (number * interval > 30) {
                repeatAfter30Days = true;
            }
        }
        return repeatAfter30Days;
    }

    //region Notify repeats due? Yes No options

    public void showNotifyRepeatView(boolean shouldShow) {
        notifyRepeatsDueTextView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        notifyRepeatsDueSegmentedGroup.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private RadioGroup.OnCheckedChangeListener getNotifyRepeatsCheckedChangeListener() {
        return (group, checkedId) -> {
            // A Yes while notifications are off does not set the flag yet. The dialog decides, and
            // either the settings result or the No button settles it.
            if (checkedId ==  R.id.notify_repeats_due_yes_button && !(UserDetails.getInstance().hasTreatmentNotificationsEnabled())) {
                showNotificationsDialog();
            } else {
                notifyRepeatsDue = checkedId == R.id.notify_repeats_due_yes_button;
            }
        };
    }

    /**
     * Compares the start with the current clock, not with the time the fragment opened. The span
     * is 60 × 24 × 60 × 60 = 5,184,000 seconds, and exactly 60 days does not count.
     */
    private boolean scheduled60DaysInFuture() {
        long nowSeconds = System.currentTimeMillis() / 1000;
        long scheduledDateSeconds = selectedMedicationDate;
        long diffSeconds = scheduledDateSeconds - nowSeconds;
        return (diffSeconds > (60 * 24 * 60 * 60));
    }

    //endregion

    //region Notify when due? Yes No options

    public void showNotifyWhenDueView(boolean shouldShow) {
        notifyWhenDueTextView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        notifyWhenDueSegmentedGroup.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private RadioGroup.OnCheckedChangeListener getNotifyWhenCheckedChangeListener() {
        // Unlike the repeat answer, Yes is stored here without checking whether notifications are
        // enabled.
        return (group, checkedId) -> notifyStart = checkedId == R.id.notify_when_due_yes_button;
    }

    //endregion

    private void showNotificationsDialog() {
        // Yes opens the notification settings screen, and the result is handled by
        // notificationSettingsResultLauncher. No resets the answer to No.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enable_notifications)
                .setMessage(R.string.notifications_not_enabled_set_up)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    showNotificationSettings();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> setNotifyRepeatsDueToFalse())
                .show();
    }

    /**
     * The listener is detached while No is checked, so the change is not processed again. It is
     * then reattached so later taps still work.
     */
    private void setNotifyRepeatsDueToFalse() {
        notifyRepeatsDueSegmentedGroup.setOnCheckedChangeListener(null);
        notifyRepeatsDueSegmentedGroup.check(R.id.notify_repeats_due_no_button);
        notifyRepeatsDue = false;
        notifyRepeatsDueSegmentedGroup.setOnCheckedChangeListener(getNotifyRepeatsCheckedChangeListener());
    }

    /**
     * Uses the activity passed in, which is the stored activity in every call in this class.
     */
    public void showErrorDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.ok, (innerDialog, whichButton) -> innerDialog.cancel())
                .show();
    }

    /**
     * Registered as a field initializer, so registration happens when the fragment is constructed.
     * When the settings screen returns, nothing changes if Yes is no longer checked. If
     * notifications are now on, the flag is stored as true. Otherwise the answer is put back to No.
     */
    private final ActivityResultLauncher<Intent> notificationSettingsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (notifyRepeatsDueSegmentedGroup.getCheckedRadioButtonId() != R.id.notify_repeats_due_yes_button) {
                    return;
                }
                if (UserDetails.getInstance().hasTreatmentNotificationsEnabled()) {
                    notifyRepeatsDue = true;
                    return;
                }
                setNotifyRepeatsDueToFalse();
            }
    );
    /**
     * Must go through the launcher registered as a field. Its callback runs on return and confirms
     * the answer or sets it back to No.
     */
    public void showNotificationSettings() {
        Intent intent = new Intent(activity, TreatmentNotificationsActivity.class);
        notificationSettingsResultLauncher.launch(intent);
    }

}
