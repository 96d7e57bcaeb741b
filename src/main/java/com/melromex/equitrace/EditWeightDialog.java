/*
 * Shows a dialog that adds a new weight when no Weight is given, or edits or deletes an existing
 * one. The time defaults to the stored timestamp, or to now, and a picked time is clamped to now.
 * In edit mode the field is pre-filled in the chosen units, and Done stays hidden until the value,
 * the units or the delete toggle differ from the start. Switching units converts the Weight object
 * in place; in add mode it saves the preferred unit instead. Done parses the value, cancels on
 * zero, and otherwise updates the Weight and passes it to saveWeight, or passes the new value to
 * addWeight.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/****
 *
 * Dialog for entering/editing weights.
 *
 */


public class EditWeightDialog extends Dialog {

    /**
     * addWeight is used for new entries and saveWeight for the edited object with its list
     * position; cancelWeight is called on Cancel or when the entered value is zero.
     */
    public interface WeightChangedCallback {
        void addWeight(long timeInSeconds, Double weight);
        void saveWeight(Weight w, int position);
        void cancelWeight();
    }

    private EditText weightEditText;
    private EditText weightDateTimeEditText;
    private SegmentedGroup weightSegmentedGroup;
    private Button doneButton;

    private int position;
    /**
     * A null weight means add mode. A non-null weight is changed in place (units, value,
     * timestamp, deletion time) before it is passed to saveWeight.
     */
    private Weight weight;

    private DateTimeUtils dateTimeUtils;
    /**
     * Timestamp in seconds, which is what getWeightTS supplies and setWeightTS receives here.
     */
    private long datePickerStartDate = 0;

    private WeightChangedCallback weightChangedCallback;

    /**
     * Value read from the Weight at construction; the text watcher and deletePressed compare the
     * field against it to decide whether Done is shown.
     */
    private double originalWeight = 0.0;

    private Weight.WeightUnits units;
    private Weight.WeightUnits originalUnits;

    private boolean deleted = false;
    private ToggleButton deleteToggleButton;

    private Activity activity;

    /**
     * Stores the arguments, and in edit mode copies the starting value into originalWeight.
     */
    public EditWeightDialog(Activity a, Weight w, WeightChangedCallback weightChangedCallback, int position, Weight.WeightUnits units)
    {
        super(a);
        this.activity = a;
        this.dateTimeUtils = new DateTimeUtils(a);
        this.weightChangedCallback = weightChangedCallback;
        this.weight = w;
        this.position = position;
        this.units = units;
        this.originalUnits = units;

        if (w != null) {
            this.originalWeight = w.getWeight();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enter_weight_layout);
        TextView titleTextView = (TextView) findViewById(R.id.enter_weight_title);
        // The title shows whether the dialog adds a weight or edits one.
        titleTextView.setText((weight == null) ? R.string.enter_weight : R.string.edit_weight);
        weightDateTimeEditText = (EditText) findViewById(R.id.edit_weight_date_time);
        // Edit mode keeps the entry's own time unless a new one is picked; add mode starts from
        // now.
        if (weight != null) {
            datePickerStartDate = weight.getWeightTS();
        } else {
            datePickerStartDate = Calendar.getInstance().getTimeInMillis()/1000;
        }
        weightDateTimeEditText.setHint(new DateTimeUtils(activity).formatDateTime(datePickerStartDate * 1000));

        weightDateTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                int day = cal.get(Calendar.DATE);
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                DatePickerDialog dpd = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {

                        // Get Current Time
                        TimePickerDialog tpd = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int sHour, int sMinute) {
                                Calendar calendar = Calendar.getInstance();
                                // clear() removes the current seconds and milliseconds, so the
                                // stored time is the exact chosen minute.
                                calendar.clear();
                                calendar.set(year, monthOfYear, dayOfMonth, sHour, sMinute);
                                long timeFromMillis = calendar.getTime().getTime();
                                long nowMillis = System.currentTimeMillis();
                                // never later than now
                                if (timeFromMillis > nowMillis) {
                                    timeFromMillis = nowMillis;
                                }

                                weightDateTimeEditText.setText(dateTimeUtils.formatDateTime(timeFromMillis));
                                datePickerStartDate = timeFromMillis / 1000;
                            }
                        }, hour, minute, true);

                        tpd.show();
                    }
                }, year, month, day);

                Date datePickerDate = new Date();
                // The date picker's limit is today, so no later day can be chosen.
                dpd.getDatePicker().setMaxDate(datePickerDate.getTime());
                dpd.show();
            }
        });

        weightEditText = (EditText) findViewById(R.id.weight_edit_text);

        if (weight != null) {
            // The watcher is added after the pre-fill, so filling the field doesn't run the
            // visibility check.
            weightEditText.setText(weight.asStringWithUnitConversion(units));

            weightEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        double weightEntered = Double.parseDouble(s.toString());
                        // Done is hidden while the value is within 0.00001 of the original, the
                        // units are unchanged and delete is unchecked: an original of 500 with
                        // "500.0" typed keeps it hidden, and "501" shows it. Text that fails to
                        // parse throws, and visibility stays as it was.
                        doneButton.setVisibility((Math.abs(weightEntered - originalWeight) < 0.00001) && (units == originalUnits) && !deleted ? View.INVISIBLE : View.VISIBLE);
                    } catch (Exception ignored) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        weightSegmentedGroup = (SegmentedGroup) findViewById(R.id.segmented_weight);

        weightSegmentedGroup.check(units == Weight.WeightUnits.KGS ? R.id.button_kg : R.id.button_lbs);

        weightSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // In edit mode the Weight itself is converted and the field is rewritten. That
                // fires the watcher, and because the units now differ from the original, Done
                // becomes visible.
                units = checkedId == R.id.button_kg ? Weight.WeightUnits.KGS : Weight.WeightUnits.LBS;

                if (weight != null) {      //now convert weight to new format
                    weight.changeUnits(units);
                    weightEditText.setText(weight.asStringWithUnitConversion(units));
                } else {
                    UserDetails.getInstance().setWeightInKgs(checkedId == R.id.button_kg);
                    UserDetails.getInstance().saveData();
                }

            }

        });

        deleteToggleButton = (ToggleButton) findViewById(R.id.delete_entry_weight_button);
        // The toggle stays visible only when a Weight exists, and the Done handler relies on that
        // when it stamps the deletion time.
        deleteToggleButton.setOnClickListener((v) -> deletePressed());
        if (weight == null) {
            deleteToggleButton.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) findViewById(R.id.cancel_weight_button);
        doneButton = (Button) findViewById(R.id.done_weight_button);

        cancelButton.setOnClickListener((v) -> {
            weightChangedCallback.cancelWeight();
            dismiss();
        });

        // In edit mode Done waits for a change; in add mode it is shown with the accept label.
        if (weight != null) {
            doneButton.setVisibility(View.INVISIBLE);
        }  else {
            doneButton.setText(R.string.accept);
        }

        doneButton.setOnClickListener((v) -> {
            if (deleteToggleButton.isChecked()) {
                // The deletion time is in seconds, and the save path continues afterwards, so the
                // stamped object still goes through saveWeight unless the value parses as zero.
                weight.setDeletedTS(System.currentTimeMillis() / 1000);
            }
            double weightEntered = 0.0;

            if (weightEditText.length() > 0) {
                try {
                    // No comma is converted here: "72,5" fails to parse, becomes 0.0 and cancels.
                    weightEntered = Double.parseDouble(weightEditText.getText().toString());
                } catch (Exception e) {
                    weightEntered = 0.0;
                }
            }


            // Zero, or text that fails to parse, cancels without saving or adding anything.
            if (weightEntered == 0.0) {
                weightChangedCallback.cancelWeight();
                dismiss();
                return;
            }
            // Edit mode writes the value and time into the existing object; add mode passes the
            // raw value and the seconds timestamp.
            if (weight != null) {
                weight.setWeight(weightEntered);
                weight.setWeightTS(datePickerStartDate);
                weightChangedCallback.saveWeight(weight, position);
            } else {
                weightChangedCallback.addWeight(datePickerStartDate, weightEntered);
            }

            dismiss();
        });

    }

    /**
     * Locks the inputs while the delete toggle is checked. On uncheck it unlocks them and
     * recomputes Done visibility from the entered value and units.
     */
    public void deletePressed() {
        if (deleteToggleButton.isChecked()) {
            weightEditText.setEnabled(false);
            weightEditText.setAlpha(0.2f);
            weightDateTimeEditText.setEnabled(false);
            weightDateTimeEditText.setAlpha(0.2f);
            weightSegmentedGroup.setEnabled(false);
            weightSegmentedGroup.setAlpha(0.2f);
            deleted = true;
            doneButton.setVisibility(View.VISIBLE);
        } else {
            weightEditText.setEnabled(true);
            weightEditText.setAlpha(1.0f);
            weightDateTimeEditText.setEnabled(true);
            weightDateTimeEditText.setAlpha(1.0f);
            weightSegmentedGroup.setEnabled(true);
            weightSegmentedGroup.setAlpha(1.0f);
            deleted = false;
            // Uses the stored value when the field fails to parse; the deleted flag was just
            // cleared, so only the value and units decide visibility: 500 against an original of
            // 500 in unchanged units hides Done.
            double currentWeight = weight.getWeight();
            try {
                currentWeight = Double.parseDouble(weightEditText.getText().toString());
            } catch (Exception ignored) {
            }
            doneButton.setVisibility((Math.abs(currentWeight - originalWeight) < 0.00001) && (units == originalUnits) ? View.INVISIBLE : View.VISIBLE);
        }
    }

}
