/*
 * Collects the date, optional time, vet and user for a procedure being recorded, then hands them
 * to the owning RecordProcedureActivity. `init` must run before the view is built, because
 * `onCreateView` formats the heading from `procedure` and `onResume` reads the activity. The date
 * and time pickers both rewrite one shared seconds-based timestamp, each keeping the part of it
 * the other picker set. Vet names are remembered across sessions as one pipe-separated preference
 * string, most recent first. Pressing next copies the timestamp, vet and entered-by text into the
 * activity's fields and asks it to open the horse selection step.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecordProcedureDateFragment extends Fragment {

    public static final String TAG = "CogginsEntryFragment";

    /**
     * Formats both picked values for display; built in `onCreateView` because it needs the host
     * activity.
     */
    private DateTimeUtils dateTimeUtils;

    private RecordProcedureActivity recordProcedureActivity;
    private String procedure;
    /**
     * Procedure time in whole seconds since the epoch, not milliseconds; every picker multiplies
     * by 1000 before use and divides by 1000 after.
     */
    private long selectedProcedureDate;

    private TextView chooseDateForProcedureTextView;
    private EditText procedureDateEditText;
    private EditText procedureTimeEditText;
    private EditText userEditText;
    private AutoCompleteTextView vetAutocomplete;

    /**
     * Backs the vet autocomplete adapter and is later reordered and saved by
     * `getAndStorePreviousVet`, so it is the same list object the adapter shows.
     */
    private ArrayList<String> previousVetsList;

    private Button nextButton;

    /**
     * Must be called before the fragment is attached, since both the heading text and `onResume`
     * depend on these fields.
     */
    public void init(RecordProcedureActivity activity, String procedure) {
        this.recordProcedureActivity = activity;
        this.procedure = procedure;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.activity_record_procedure_date, container, false);

        UserDetails userDetails = UserDetails.getInstance();

        // Starts at the current moment, so an untouched time picker opens at the current hour and
        // minute.
        selectedProcedureDate = new Date().getTime() / 1000;
        dateTimeUtils = new DateTimeUtils(getActivity());

        chooseDateForProcedureTextView = (TextView)contentView.findViewById(R.id.choose_date_for_procedure_text_view);
        chooseDateForProcedureTextView.setText(String.format(Locale.getDefault(), getString(R.string.choose_date_procedure_performed), procedure));

        procedureDateEditText = (EditText) contentView.findViewById(R.id.procedure_date_edit_text);
        procedureDateEditText = (EditText) contentView.findViewById(R.id.procedure_date_edit_text);
        procedureDateEditText.setOnClickListener(v -> setScheduleDate());

        procedureTimeEditText = (EditText) contentView.findViewById(R.id.procedure_time_edit_text);
        // The date field starts empty here, so the time field is disabled until a date is chosen.
        enableTime();
        procedureTimeEditText.setOnClickListener(v -> setScheduleTime());

        vetAutocomplete = contentView.findViewById(R.id.vet_autocomplete);
        previousVetsList = loadPreviousVet();
        ArrayAdapter<String> vetAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, previousVetsList);
        vetAutocomplete.setAdapter(vetAdapter);

        userEditText = (EditText) contentView.findViewById(R.id.user_edit_text);
        // Pre-fills the entered-by field with the screen name; `recordData` takes whatever text is
        // there when next is pressed.
        userEditText.setText(userDetails.getScreenName());

        nextButton = (Button)contentView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(v -> nextPressed());

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A timestamp above zero means the activity already holds data from an earlier pass
        // through this step, so the user may go on without picking again.
        if (((RecordProcedureActivity)recordProcedureActivity).ts > 0) {
            allowToMoveToNextScreen();
        }
    }

    private void enableTime() {
        // Time can only be chosen after a date, because the time picker keeps the year, month and
        // day already in `selectedProcedureDate`.
        procedureTimeEditText.setEnabled(procedureDateEditText.getText().length() > 0);
    }

    private void setScheduleDate() {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // `Calendar` months are zero-based, as `DatePickerDialog` expects, so the values pass
        // straight through.
        calendar.setTimeInMillis(selectedProcedureDate * 1000);
        long year = calendar.get(Calendar.YEAR);
        long month = calendar.get(Calendar.MONTH);
        long date = calendar.get(Calendar.DAY_OF_MONTH);
        long hour = calendar.get(Calendar.HOUR_OF_DAY);
        long min = calendar.get(Calendar.MINUTE);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, y, m, d) -> {
            final Calendar c = Calendar.getInstance();
            // `clear` zeroes seconds and milliseconds, so the stored value always falls on a whole
            // minute.
            c.clear();
            // Keeps the previously selected hour and minute: picking a new day at 14:30 yields
            // that day at 14:30.
            c.set(y, m, d, (int)hour, (int)min);
            selectedProcedureDate = (c.getTime().getTime() / 1000);
            procedureDateEditText.setText(dateTimeUtils.formatFullDate(c.getTime().getTime()));
            enableTime();
            allowToMoveToNextScreen();
        },  (int)year, (int)month, (int)date);
        // Blocks future dates, since the procedure is being recorded as already performed.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    private void setScheduleTime() {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(selectedProcedureDate * 1000);
        long year = calendar.get(Calendar.YEAR);
        long month = calendar.get(Calendar.MONTH);
        long date = calendar.get(Calendar.DAY_OF_MONTH);
        long hour = calendar.get(Calendar.HOUR_OF_DAY);
        long min = calendar.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), (view, h, m) -> {
            final Calendar c = Calendar.getInstance();
            c.clear();
            // Keeps the selected day and replaces only hour and minute, e.g. h=9, m=5 gives 09:05
            // on the chosen date. Unlike the date picker, this does not make the next button
            // visible.
            c.set((int)year, (int)month, (int)date, h, m);
            selectedProcedureDate = (c.getTime().getTime() / 1000);
            procedureTimeEditText.setText(dateTimeUtils.formatTime(c.getTime().getTime()));
        }, (int)hour, (int)min, !HisaUtils.isUSA(getActivity()));
        dialog.show();
    }

    private void allowToMoveToNextScreen() {
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns an empty list if nothing is stored yet. Otherwise it splits the saved string on the
     * pipe, escaped because `split` takes a regex. A "-" choice is appended when fewer than 8
     * names are loaded.
     */
    private ArrayList<String> loadPreviousVet() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String temp = sp.getString("previousVets", null);
        if (temp == null) {
            return new ArrayList<>();
        } else {
            String[] vets = temp.split("\\|");
            ArrayList<String> result = new ArrayList<>(Arrays.asList(vets));

            if (result.size() < 8) {
                result.add("-");
            }

            return result;
        }
    }

    /**
     * Returns "" and stores nothing when the field is empty. Otherwise it moves the typed name to
     * the front and saves the list. Example: [A, B, -] with "b" typed becomes [b, A], stored as
     * "b|A".
     */
    private String getAndStorePreviousVet() {
        String newVet = vetAutocomplete.getText().toString();
        if (newVet == null || newVet.length() == 0) {
            return "";
        }

        // The "-" choice added by loadPreviousVet is not a stored vet.
        previousVetsList.remove("-");

        for (int i = 0; i < previousVetsList.size(); i++) {
            // Matches case-insensitively and removes only the first match, so the newly typed
            // spelling replaces the older one.
            if (previousVetsList.get(i).compareToIgnoreCase(newVet) == 0) {
                previousVetsList.remove(i);
                break;
            }
        }

        previousVetsList.add(0, newVet);
        storePreviousVet(previousVetsList);

        return newVet;
    }

    private void storePreviousVet(ArrayList<String> prevVetList) {
        // Drops just one trailing entry. Loaded lists hold at most 4 names and grow by one per
        // call, so the saved list stays at 4: [E, A, B, C, D] saves as "E|A|B|C".
        if (prevVetList.size() > 4) {
            prevVetList.remove(prevVetList.size() - 1);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String toStore = TextUtils.join("|", prevVetList);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("previousVets", toStore);
        // `apply` writes the preference in the background without blocking the click.
        editor.apply();
    }

    private void recordData() {
        ((RecordProcedureActivity)recordProcedureActivity).ts = selectedProcedureDate;
        recordProcedureActivity.vet = getAndStorePreviousVet();
        recordProcedureActivity.enteredBy = userEditText.getText().toString();
    }

    private void nextPressed() {
        // Fields must be written to the activity before it opens the next step, which reads them.
        recordData();

        recordProcedureActivity.openAddHorseForProcedure();
    }

}
