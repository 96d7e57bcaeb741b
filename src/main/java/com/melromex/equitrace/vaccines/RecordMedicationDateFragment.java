/*
 * First step of the record-medication flow. It collects the medication date and time, the vet, an
 * optional HISA vet number and the name of whoever enters the record, then copies them into the
 * activity's shared fields and asks it to move on. Date and time are kept as one
 * seconds-since-epoch value; the two pickers update it in turn, and each keeps the other's part.
 * Vets used before are stored in default shared preferences as a JSON object mapping name to HISA
 * number. That object is read when the view is built, to fill both autocomplete lists, and is
 * rewritten each time Next is pressed.
 */
package com.melromex.equitrace.vaccines;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.CreateProcedureActivity;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecordMedicationDateFragment
 *
 * * This is the first screen of the RECORD MEDICATION flow.
 *
 * - The user will choose a date and time for the medication.
 * - The user will choose a vet to be associated with the medication.
 */

public class RecordMedicationDateFragment extends Fragment {

    public static final String TAG = "CogginsEntryFragment";


    private CreateProcedureActivity recordMedicationActivity;

    private EditText medicationDateEditText;
    private EditText medicationTimeEditText;
    private AutoCompleteTextView vetAutocomplete;
    private AutoCompleteTextView hisaVetAutocomplete;
    private HashMap<String, String> previousHISAVets;
    private EditText userEditText;
    private Button nextButton;
    private TextView chooseDateForProcedureTextView;

    /**
     * Seconds since the epoch, not milliseconds; it is multiplied by 1000 wherever it is formatted
     * or put into a Calendar.
     */
    private long selectedMedicationDate;
    private DateTimeUtils dateTimeUtils;
    private ArrayList<String> previousVetsList = new ArrayList();

    public RecordMedicationDateFragment(CreateProcedureActivity recordMedicationActivity) {
        this.recordMedicationActivity = recordMedicationActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_record_medication_date, container, false);

        UserDetails ud = UserDetails.getInstance();
        // Defaults to now, so both fields start filled and the time field starts enabled.
        selectedMedicationDate = new Date().getTime() / 1000;
        dateTimeUtils = new DateTimeUtils(getActivity());

        chooseDateForProcedureTextView = rootView.findViewById(R.id.choose_date_for_medication_text_view);

        medicationDateEditText = rootView.findViewById(R.id.medication_date_edit_text);
        medicationDateEditText = rootView.findViewById(R.id.medication_date_edit_text);
        medicationDateEditText.setOnClickListener(view -> setScheduleDate());

        medicationDateEditText.setText(dateTimeUtils.formatFullDate(selectedMedicationDate * 1000));
        medicationTimeEditText = rootView.findViewById(R.id.medication_time_edit_text);
        enableTime();
        medicationTimeEditText.setOnClickListener(view -> setScheduleTime());
        medicationTimeEditText.setText(dateTimeUtils.formatTime(selectedMedicationDate * 1000));

        vetAutocomplete = rootView.findViewById(R.id.vet_autocomplete);


        // getPreviousVets creates previousHISAVets before parsing. If the stored text is not a
        // valid JSON object, the swallowed exception therefore leaves an empty map and an empty
        // suggestion list rather than null.
        try {
            getPreviousVets();
        } catch (Exception ex) {
        }
        // Suggestions are vet names only. The list is built once, so a vet saved during this visit
        // appears the next time the fragment is created.
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, previousVetsList);
        vetAutocomplete.setAdapter(adapter);


        hisaVetAutocomplete = rootView.findViewById(R.id.hisa_number_prescribing_vet_autocomplete_textview);

        //only show the hisa layout if hisa is enabled for the user
        boolean showHisa = HisaUtils.isUSA(getContext()) && ud.isHisaEnabled();

        LinearLayoutCompat hisaLayout = rootView.findViewById(R.id.hisa_vet_layout);
        // The HISA field's suggestions are the stored numbers, offered after three typed
        // characters.
        if(showHisa) {
            hisaLayout.setVisibility(View.VISIBLE);
            ArrayList<String> vets = new ArrayList(previousHISAVets.values());
            // Create the adapter and set it to the AutoCompleteTextView
            ArrayAdapter<String> hisaAdapter = new ArrayAdapter<String>(recordMedicationActivity, R.layout.spinner_item, vets);
            hisaVetAutocomplete.setAdapter(hisaAdapter);
            hisaVetAutocomplete.setThreshold(3);
            hisaVetAutocomplete.setGravity(Gravity.TOP);
            hisaVetAutocomplete.setVisibility(View.VISIBLE);

            // Formats typed text as a HISA number with the "P" prefix; the focus listener below
            // re-inserts "P-" whenever the field is empty on a focus change.
            hisaVetAutocomplete.addTextChangedListener(HisaUtils.hisaNumberTextWatcher(hisaVetAutocomplete, "P"));//the format for a vet membership ID starts with a "P"

            // Add focus listener to ensure the dash gets brought back after deleted
            hisaVetAutocomplete.setOnFocusChangeListener((view, hasFocus) -> {
                if(hisaVetAutocomplete.length() == 0) {
                    hisaVetAutocomplete.setText("P-");
                }
            });

            // Add click listener to handle selection
            vetAutocomplete.setOnItemClickListener((parent, view, position, id) -> {
                // Get the selected item text
                TextView selectedTextView = (TextView) view;
                // Picking a stored vet name fills the HISA field with that vet's stored number, or
                // clears it if none is stored. This link between the two fields exists only when
                // HISA is shown.
                String selectedVet = selectedTextView.getText().toString();
                String hisaNumber = previousHISAVets.get(selectedVet);
                // Update the other text view with the corresponding value
                hisaNumber = hisaNumber == null ? "" : hisaNumber;
                hisaVetAutocomplete.setText(hisaNumber);
            });
        }
        else {
            // The vet name field keeps its name suggestions, but no item-click link to the hidden
            // HISA field is set.
            hisaLayout.setVisibility(View.GONE);
        }

        userEditText = (EditText) rootView.findViewById(R.id.user_edit_text);
        userEditText.setText(ud.getScreenName());

        nextButton = (Button) rootView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(view -> nextPressed());
        nextButton.setVisibility(View.VISIBLE);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Time can be picked only while the date text is non-empty; this is checked again after every
     * date pick.
     */
    private void enableTime() {
        medicationTimeEditText.setEnabled(medicationDateEditText.getText().length() > 0);
    }


    /**
     * Opens a date picker at the current selection, capped at today so future dates cannot be
     * chosen. c.clear() drops seconds and milliseconds, so with 14:05 selected, picking 3 March
     * gives the seconds value for 3 March at 14:05:00.
     */
    private void setScheduleDate() {

        Calendar date = Calendar.getInstance(Locale.ENGLISH);
        date.setTimeInMillis(selectedMedicationDate * 1000);

        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                (view, arg_year, month_of_year, day_of_month) -> {

                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(arg_year, month_of_year, day_of_month, hour, minute);

                    // The value keeps the picked date together with the hour and minute already
                    // selected.
                    selectedMedicationDate = c.getTime().getTime() / 1000;
                    medicationDateEditText.setText(dateTimeUtils.formatFullDate(c.getTime().getTime()));
                    enableTime();
                }, year, month, day);

        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }


    /**
     * Opens a time picker at the selected hour and minute, in 24-hour mode outside the USA. The
     * new time is combined with the selected day, month and year and lands on a whole minute.
     */
    private void setScheduleTime() {

        Calendar date = Calendar.getInstance(Locale.ENGLISH);
        date.setTimeInMillis(selectedMedicationDate * 1000);

        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);

        TimePickerDialog tp = new TimePickerDialog(getActivity(), (view, hourOfDay, minuteOfDay) -> {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, day, hourOfDay, minuteOfDay);

            selectedMedicationDate = c.getTime().getTime() / 1000;
            medicationTimeEditText.setText(dateTimeUtils.formatTime(selectedMedicationDate * 1000));
        }, hour, minute, !HisaUtils.isUSA(getActivity()));
        tp.show();
    }

    /**
     * Fills previousHISAVets from the stored JSON object, one entry per key with its value read as
     * a string, then appends every name to previousVetsList.
     */
    private void getPreviousVets() throws JSONException {
        previousHISAVets = new HashMap<>();
        String storedVetListJSON = PreferenceManager.getDefaultSharedPreferences(recordMedicationActivity).getString("vetListJSON", "");

        JSONObject storedVetListJSONObj = new JSONObject(storedVetListJSON);
        Iterator<String> iterator = storedVetListJSONObj.keys();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String innerValue = storedVetListJSONObj.getString(key);
            previousHISAVets.put(key, innerValue);
        }

        previousVetsList.addAll(previousHISAVets.keySet());
    }

    /**
     * Saves the entered name with its HISA text, overwriting any entry for the same name, and
     * persists the map. It returns the HISA text when it is non-empty and the name otherwise, so a
     * vet with a blank HISA field is recorded by name.
     */
    private String getAndStorePreviousVet() {
        String vetName = vetAutocomplete.getText().toString();
        String vetHISA = hisaVetAutocomplete.getText().toString();

        //will store the HISA number and associated vets name no matter if the HISA is expected or not
        previousHISAVets.put(vetName, vetHISA);
        storePreviousVets();
        return vetHISA.length() == 0 ? vetName : vetHISA;
    }

    /**
     * Writes the whole map back as one JSON string under the key read by getPreviousVets; apply()
     * commits it in the background.
     */
    private void storePreviousVets() {
        JSONObject storedVetListJSONObj = new JSONObject(previousHISAVets);
        String storageValue = storedVetListJSONObj.toString();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(recordMedicationActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vetListJSON", storageValue);
        editor.apply();
    }


    /**
     * ts takes the seconds value. vetHISAId is set only in the USA, while vet may already hold the
     * HISA number, because getAndStorePreviousVet prefers it over the name.
     */
    private void recordData() {
        ((CreateProcedureActivity) recordMedicationActivity).ts = selectedMedicationDate;
        recordMedicationActivity.vet = getAndStorePreviousVet();
        if(HisaUtils.isUSA(getContext())) {
            recordMedicationActivity.vetHISAId = hisaVetAutocomplete.getText().toString();
        }
        recordMedicationActivity.enteredBy = userEditText.getText().toString();
    }

    /**
     * The fields are copied before moveToNextScreen runs. It finds this fragment visible and opens
     * horse selection, or only adds a preset horse.
     */
    private void nextPressed() {
        recordData();
        recordMedicationActivity.moveToNextScreen();
    }
}
