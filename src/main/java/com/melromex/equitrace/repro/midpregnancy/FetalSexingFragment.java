/*
 * Collects a fetal sexing exam for one mare: the scan route, the sex found, the vet and free-text
 * notes, with a date picked through a date dialog and then a time dialog. onCreateView fills in
 * defaults from the mare: the route from gestation length and the date from the in-progress check
 * or the current time. It also fills the vet autocomplete from names kept in default
 * SharedPreferences. generateNote later reads the same controls to build a readable sentence, and
 * as a side effect records an HFM entry on the mare and moves the vet name to the front of the
 * saved recent-vets list.
 */
package com.melromex.equitrace.repro.midpregnancy;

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
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class FetalSexingFragment extends Fragment {

    public static final String FETAL_SEXING = "FetalSexing";

    private EditText editTextComments;

    private SegmentedGroup segmentedRoute;

    private EditText dateEditText;
    /**
     * Chosen exam time in epoch seconds; stays 0 until onCreateView calls setDateEditText.
     */
    private long selectedDate = 0;

    private SegmentedGroup segmentedSex;

    private AutoCompleteTextView autoCompleteTextViewVet;
    /**
     * This is the same list object the vet adapter is built with; getAndStorePreviousVet reorders
     * it before saving.
     */
    private ArrayList<String> previousVetsList;

    private final MareData mareData;
    private final ViewPager2 parentViewPager2;
    private DateTimeUtils dateTimeUtils;
    private final FragmentActivity fragmentActivity;

    /**
     * Leaves the mare, activity and pager null and dateTimeUtils unset, so onCreateView stops
     * right after inflating the layout.
     */
    public FetalSexingFragment() {
        mareData = null;
        fragmentActivity = null;
        parentViewPager2 = null;
    }

    /**
     * The pager lets the recheck button jump to page 1, and dateTimeUtils formats the date field.
     */
    public FetalSexingFragment(FragmentActivity activity, ViewPager2 viewPager2, MareData mareData) {

        fragmentActivity = activity;
        parentViewPager2 = viewPager2;
        dateTimeUtils = new DateTimeUtils(activity);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_fetal_sexing, container, false);
        // A page restored without its mare is not shown, since the pager does not restore pages.
        if (mareData == null) return fragmentView;

        segmentedRoute = fragmentView.findViewById(R.id.segmentedTrans);
        // daysSinceCover takes epoch seconds. Example: 150 days selects the abdominal route, while
        // 140 or fewer selects the rectal one; the vet can still change it.
        int gestDays = mareData.daysSinceCover(System.currentTimeMillis() / 1000);
        segmentedRoute.check(gestDays > 140 ? R.id.buttonAbdominal : R.id.buttonRectal);

        segmentedSex = fragmentView.findViewById(R.id.segmentedSex);
        // Undetermined is the default, so getFetalSexingResult returns -1 until Male or Female is
        // picked.
        segmentedSex.check(R.id.buttonUndetermined);

        autoCompleteTextViewVet = fragmentView.findViewById(R.id.autocomplete_vet);
        previousVetsList = loadPreviousVet();
        ArrayAdapter<String> vetNamesAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.spinner_item,
                previousVetsList);
        autoCompleteTextViewVet.setAdapter(vetNamesAdapter);

        dateEditText = fragmentView.findViewById(R.id.date_time);
        dateEditText.setOnClickListener(view -> selectSexingDate());

        editTextComments = fragmentView.findViewById(R.id.fetal_sexing_notes);

        // By default, set it to Now, pre-fill it with information extracted from database
        setDateEditText(mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() * 1000L : System.currentTimeMillis());

        View recheck_button = fragmentView.findViewById(R.id.recheck);
        // Moves the parent pager to its second page (index 1).
        recheck_button.setOnClickListener(l -> parentViewPager2.setCurrentItem(1));

        return fragmentView;
    }

    /**
     * The picker opens at the current date and time, not at selectedDate. Choosing a date opens a
     * 24-hour time picker, and the field changes only once a time is confirmed.
     */
    public void selectSexingDate() {
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        int mYear;
        int mMonth;
        int mDay;
        int mHour;
        int mMinute;

        // Use the current date as the default date in the picker
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mMonth = c.get(Calendar.MONTH);
        mYear = c.get(Calendar.YEAR);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // Show the date picker, then the time picker
        DatePickerDialog datePicker = new DatePickerDialog(getContext(), (view, year, month, day) -> new TimePickerDialog(getContext(), (timeView, hour, minute) -> {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the seconds and milliseconds, so 14:05 becomes exactly 14:05:00.000
            // in the default time zone. The picker's month is zero-based, like Calendar's.
            calendar.clear();
            calendar.set(year, month, day, hour, minute);
            setDateEditText(calendar.getTime().getTime());
        }, mHour, mMinute, true).show(), mYear, mMonth, mDay);
        datePicker.show();
    }

    private void setDateEditText(long dateInMillis) {
        // Kept in seconds, so leftover milliseconds are dropped. An input of 0 gives an empty
        // field rather than a formatted epoch date, and commas in the formatted text are stripped.
        selectedDate = dateInMillis / 1000L;
        dateEditText.setText(dateInMillis != 0 ? dateTimeUtils.formatFullDateTime(dateInMillis)
                .replace(",", "") : "");
    }

    public long getSelectedDate() {
        return selectedDate;
    }

    /**
     * Male maps to 0 and Female to 1; Undetermined or no selection maps to -1.
     */
    public int getFetalSexingResult() {
        return segmentedSex.getCheckedRadioButtonId() == R.id.buttonMale ? 0 : segmentedSex.getCheckedRadioButtonId() == R.id.buttonFemale ? 1 : -1;
    }

    /**
     * Names are stored as one "|"-joined string under "previousVets". When the key is missing, the
     * result is an empty list with no "-" placeholder.
     */
    private ArrayList<String> loadPreviousVet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String arrayOfVetsStr = prefs.getString("previousVets", null);
        if (arrayOfVetsStr == null) {
            return new ArrayList<>();
        }
        // split takes a regex, hence the escaped bar. Example: "Smith|Jones" gives [Smith, Jones],
        // and then "-" is appended because there are fewer than 8 entries.
        String[] arrayOfVets = arrayOfVetsStr.split("\\|");
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(arrayOfVets));
        if (arrayList.size() < 8) {
            arrayList.add("-");
        }
        return arrayList;
    }

    /**
     * Returns the typed name, or "" when the field is empty, in which case the stored list is left
     * untouched. A case-insensitive match is removed first so the name is not listed twice, then
     * the name is put at the front. Example: [Jones, Smith, -] with "smith" typed gives [smith,
     * Jones, -].
     */
    private String getAndStorePreviousVet() {
        String currentVet = autoCompleteTextViewVet.getText().toString();
        if (currentVet == null || currentVet.length() == 0) {
            return "";
        }
        for (int i = 0; i < previousVetsList.size(); i++) {
            if (previousVetsList.get(i).compareToIgnoreCase(currentVet) == 0) {
                previousVetsList.remove(i);
                break;
            }
        }
        previousVetsList.add(0, currentVet);
        storePreviousVet(previousVetsList);

        return currentVet;
    }

    private void storePreviousVet(ArrayList<String> arrayList) {
        // This changes the caller's list: when there are more than four entries, exactly one
        // entry, the last, is dropped. The "-" placeholders are removed only from the copy, so
        // they stay in the dropdown but are not saved. apply() writes asynchronously.
        if (arrayList.size() > 4) {
            arrayList.remove(arrayList.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        ArrayList<String> toStore = new ArrayList<>(arrayList);
        toStore.removeAll(Collections.singletonList("-"));
        String arrayOfCountryStr = TextUtils.join("|", toStore);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousVets", arrayOfCountryStr);
        editor.apply();
    }

    public String generateNote() {
        StringBuilder note = new StringBuilder();
        StringBuilder comment = new StringBuilder();

        // Both sides are in seconds. Example: now 10,000 and selected 9,700 give 300, which counts
        // as within five minutes, so the date is left out of the note. A future date also gives a
        // value of 300 or less and is left out.
        boolean inLastFiveMinutes = (System.currentTimeMillis() / 1000) - selectedDate <= 5 * 60;
        if (!inLastFiveMinutes) {
            note.append(dateEditText.getText().toString());
            note.append(" ");
        }

        note.append(LanguageUtils.getFarmLocalisedString(getActivity(), segmentedRoute.getCheckedRadioButtonId() == R.id.buttonRectal ? R.string.transrectal : R.string.transabdominal));
        note.append(" ");
        note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.fetalSexing).toLowerCase());
        note.append(" ");
        // Days since cover are counted at selectedDate, not at the current time.
        note.append(String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(getActivity(), R.string.at_x_days), mareData.daysSinceCover(selectedDate)));
        // The vet clause is added only when the field has text. getAndStorePreviousVet then also
        // saves the name to preferences, so generating a note updates the recent-vets list.
        if (autoCompleteTextViewVet.getText().length() > 0) {
            note.append(" ");
            note.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.by_vet), getAndStorePreviousVet()));
        }

        // Create HFM Entry
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_FETAL_SEXING, UserDetails.getInstance().getName(), selectedDate, null, UserDetails.getInstance());
        // The entry stores fixed English result strings, while the note uses the farm's localised
        // wording. With no button checked, neither one gets a result.
        if (segmentedSex.getCheckedRadioButtonId() == R.id.buttonMale) {
            note.append(" ");
            note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.result_male));
            hfmEntry.setResults("Male");
        } else if (segmentedSex.getCheckedRadioButtonId() == R.id.buttonFemale) {
            note.append(" ");
            note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.result_female));
            hfmEntry.setResults("Female");
        } else if (segmentedSex.getCheckedRadioButtonId() == R.id.buttonUndetermined) {
            note.append(" ");
            note.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.result_undetermined));
            hfmEntry.setResults("Undetermined");
        }
        if (editTextComments.getText().length() > 0) {
            comment.append(editTextComments.getText().toString());
            note.append(" ");
            note.append(editTextComments.getText().toString());
        }
        // Only the free-text notes go into the entry comment, trimmed; the full sentence is
        // returned to the caller instead.
        hfmEntry.setComment(comment.toString().trim());
        hfmEntry.setName("Vet");
        mareData.addHfmEntry(hfmEntry, FETAL_SEXING);

        return note.toString();
    }

}
