/*
 * Shows a dialog for entering one temperature reading and the time it was taken. The time starts
 * at now and can be changed through a date picker followed by a time picker, and it is capped at
 * one hour ahead. An input filter limits the text to a decimal with at most two fractional digits,
 * and Done is enabled only while the field holds text. Done parses the value and passes the
 * seconds timestamp, value and units to addTemp, or calls cancelScan when the value is zero.
 * Switching units also stores them as the user's default.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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
 * Dialog for entering a temperature reading.
 *
 */


public class EditTemperatureDialog extends Dialog {

    /**
     * Host hooks for the dialog: addTemp receives the reading time in epoch seconds, and its
     * boolean result decides whether the dialog closes; cancelScan is called both on Cancel and
     * when the entered value is zero.
     */
    public interface TemperatureChangedCallback {
        boolean addTemp(long timeInSeconds, Double temp, TempEntry.TempUnits units);
        void saveTemp(Scan t, int position, TempEntry.TempUnits units);
        void cancelScan();
    }

    private EditText temperatureEditText;
    private EditText temperatureDateTimeEditText;
    private SegmentedGroup temperatureSegmentedGroup;
    private Button doneButton;

    private int position;

    private DateTimeUtils dateTimeUtils;
    /**
     * Reading time in epoch seconds, which is the unit addTemp receives; onCreate sets it to now
     * and the time picker replaces it.
     */
    private long datePickerStartDate = 0;

    private TemperatureChangedCallback temperatureChangedCallback;

    private double originalTemperature = 0.0;

    /**
     * Current unit choice, changed by the segmented control and passed to addTemp; it starts equal
     * to the constructor argument.
     */
    private TempEntry.TempUnits units;
    private TempEntry.TempUnits originalUnits;

    private boolean deleted = false;
    private ToggleButton deleteToggleButton;

    private Activity activity;

    /**
     * Only stores the arguments; views are looked up later in onCreate, so nothing here touches
     * the layout.
     */
    public EditTemperatureDialog(Activity a, TemperatureChangedCallback temperatureChangedCallback, int position, TempEntry.TempUnits units)
    {
        super(a);
        this.activity = a;
        this.dateTimeUtils = new DateTimeUtils(a);
        this.temperatureChangedCallback = temperatureChangedCallback;
        this.position = position;
        this.units = units;
        this.originalUnits = units;

    }

    /**
     * Builds the views and wires every listener. doneButton is assigned only near the end of this
     * method, after the listeners that use it are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enter_temperature_layout);
        TextView titleTextView = (TextView) findViewById(R.id.enter_temperature_title);
        temperatureDateTimeEditText = (EditText) findViewById(R.id.edit_temperature_date_time);
        // Dividing by 1000 drops the sub-second part, and the hint multiplies back to millis:
        // 12,345 ms becomes 12 s, and the hint formats 12,000 ms.
        datePickerStartDate = Calendar.getInstance().getTimeInMillis()/1000;
        temperatureDateTimeEditText.setHint(new DateTimeUtils(activity).formatDateTime(datePickerStartDate * 1000));

        temperatureDateTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers always open on the current date and time, not on a time chosen
                // earlier.
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                int day = cal.get(Calendar.DATE);
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                // The time picker is created only after a date is set, so nothing is stored until
                // both steps finish; dismissing the time picker leaves the earlier time in place.
                DatePickerDialog dpd = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {

                        // Get Current Time
                        TimePickerDialog tpd = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int sHour, int sMinute) {
                                Calendar calendar = Calendar.getInstance();
                                // clear() zeroes seconds and milliseconds, so the stored time is
                                // the exact chosen minute rather than carrying over the current
                                // seconds.
                                calendar.clear();
                                calendar.set(year, monthOfYear, dayOfMonth, sHour, sMinute);
                                long timeFromMillis = calendar.getTime().getTime();
                                // limit to at most one hour past the current time
                                long maxMillis = System.currentTimeMillis() + 60 * 60 * 1000;
                                if (timeFromMillis > maxMillis) {
                                    timeFromMillis = maxMillis;
                                }

                                temperatureDateTimeEditText.setText(dateTimeUtils.formatDateTime(timeFromMillis));
                                // The chosen time becomes the reading time.
                                datePickerStartDate = timeFromMillis / 1000;



                            }
                        }, hour, minute, true);

                        tpd.show();


                    }
                }, year, month, day);

                Date datePickerDate = new Date();
                // The date picker allows up to one hour ahead so a reading just after midnight can
                // still pick the next day; the time cap above still applies.
                dpd.getDatePicker().setMaxDate(datePickerDate.getTime() + 60 * 60 * 1000);  //allow setting to next hour
                dpd.show();
            }
        });

        temperatureEditText = (EditText) findViewById(R.id.temperature_edit_text);
        // Filter edits before they reach the field, so invalid characters never appear.
        temperatureEditText.setFilters(new InputFilter[] { new DecimalInputFilter() });

        temperatureEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // Any non-empty text enables Done, even ".", which then fails to parse, counts
                    // as zero and cancels.
                    doneButton.setEnabled(s.length() > 0 );
                    doneButton.setAlpha(s.length() == 0 ? 0.2f : 1.0f);
                } catch (Exception ignored) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        temperatureSegmentedGroup = (SegmentedGroup) findViewById(R.id.segmented_temperature);

        // Any unit other than CELSIUS selects the Fahrenheit button.
        temperatureSegmentedGroup.check(units == TempEntry.TempUnits.CELSIUS ? R.id.button_celsius : R.id.button_fahrenheit);

        temperatureSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Updates the units used by Done and also saves the choice as the user's default
                // through UserDetails.
                units = checkedId == R.id.button_celsius ? TempEntry.TempUnits.CELSIUS : TempEntry.TempUnits.FAHRENHEIT;

                UserDetails.getInstance().setTempUnits(checkedId == R.id.button_celsius ? TempEntry.TempUnits.CELSIUS : TempEntry.TempUnits.FAHRENHEIT);
                UserDetails.getInstance().saveData();


            }

        });

        deleteToggleButton = (ToggleButton) findViewById(R.id.delete_entry_temperature_button);
        // The delete toggle is hidden because this dialog only adds readings.
        deleteToggleButton.setVisibility(View.GONE);

        Button cancelButton = (Button) findViewById(R.id.cancel_temperature_button);
        doneButton = (Button) findViewById(R.id.done_temperature_button);

        cancelButton.setOnClickListener((v) -> {
            temperatureChangedCallback.cancelScan();

            dismiss();
        });


        // Done starts disabled and faded until the text watcher sees input.
        doneButton.setEnabled(false);
        doneButton.setAlpha(0.2f);

            doneButton.setOnClickListener((v) -> {
                boolean isDeleted = deleteToggleButton.isChecked();
                double tempEntered = 0.0;

                if (temperatureEditText.length() > 0) {
                 try {
                        // The comma is turned into a dot because parseDouble accepts only a dot:
                        // "36,6" parses as 36.6.
                        tempEntered = Double.parseDouble(temperatureEditText.getText().toString().replace(',','.'));
                    } catch (Exception e) {
                        tempEntered = 0.0;
                    }
                }


                // A zero result covers "0", "0.00" and text that fails to parse; each of these
                // cancels the scan instead of adding a reading.
                if (tempEntered == 0.0) {
                    temperatureChangedCallback.cancelScan();
                    dismiss();
                    return;
                }

            // When addTemp returns false the dialog stays open, so the user can change the value
            // and try again.
            if(temperatureChangedCallback.addTemp(datePickerStartDate, tempEntered, units)){
                dismiss();
            }
        });

        }



    /**
     * Checks the full text the field would hold after an edit, not just the inserted characters.
     */
    public class DecimalInputFilter implements InputFilter {

        public DecimalInputFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Build the value the field would hold after this edit
            String newVal = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());

            // Allows any run of digits, at most one dot or comma, then up to two more digits:
            // "36.55" and "3,6" pass, and "36.555" is refused. Returning "" drops the inserted
            // text, while null keeps the edit as typed. An empty result matches, so the field can
            // be cleared.
            if (!newVal.matches("^\\d*(\\.|,)?\\d?\\d?$"))
            {
                return "";
            }
            if(newVal.contains(".") && newVal.contains(",")) {
                return "";
            }

            return null;
        }

    }



    /**
     * When the toggle is checked, disables and fades the three inputs, sets deleted and shows
     * Done; when it is unchecked, restores the inputs and clears the flag.
     */
    public void deletePressed() {
        if (deleteToggleButton.isChecked()) {
            temperatureEditText.setEnabled(false);
            temperatureEditText.setAlpha(0.2f);
            temperatureDateTimeEditText.setEnabled(false);
            temperatureDateTimeEditText.setAlpha(0.2f);
            temperatureSegmentedGroup.setEnabled(false);
            temperatureSegmentedGroup.setAlpha(0.2f);
            deleted = true;
            doneButton.setVisibility(View.VISIBLE);
        } else {
            temperatureEditText.setEnabled(true);
            temperatureEditText.setAlpha(1.0f);
            temperatureDateTimeEditText.setEnabled(true);
            temperatureDateTimeEditText.setAlpha(1.0f);
            temperatureSegmentedGroup.setEnabled(true);
            temperatureSegmentedGroup.setAlpha(1.0f);
            deleted = false;
        }
    }


}
