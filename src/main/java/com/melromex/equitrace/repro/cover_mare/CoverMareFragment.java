/*
 * Shows the cover page of a mare check: a covered toggle, a stallion field with autocomplete over
 * the farm's sires, a date-time field and a comment. The date-time field starts at the mare's
 * in-progress check time when one is set, or else the current time. Tapping it opens a date picker
 * and then a time picker, and coveredTS keeps the chosen moment in seconds alongside the shown
 * text. The host activity reads the toggle, time and stallion when saving and calls generateNote,
 * which for a covered mare also adds a cover HFM entry to the shared MareData. The views are bound
 * in onCreateView, so the accessors need the view created first.
 */
package com.melromex.equitrace.repro.cover_mare;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CoverMareFragment extends Fragment {
    /**
     * Seconds since the epoch; it stays 0 until the date-time field is set.
     */
    private long coveredTS = 0;
    private DateTimeUtils dateTimeUtils;

    private ToggleButton toggleButtonCovered;
    private AutoCompleteTextView autoCompleteStallion;
    private EditText editTextCoveredDateTime;
    private EditText edittextCoverComment;

    private MareData mareData;

    private ViewPager2 parentViewPager2;

    public static final String COVER = "Cover";

    /**
     * This leaves mareData, dateTimeUtils and the pager unset; only the three-argument constructor
     * fills them.
     */
    public CoverMareFragment() {
    }

    public CoverMareFragment(FragmentActivity fragmentActivity, ViewPager2 viewPager, MareData mareData) {
        this.parentViewPager2 = viewPager;
        dateTimeUtils = new DateTimeUtils(fragmentActivity);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mare_covered, container, false);

        toggleButtonCovered = (ToggleButton) rootView.findViewById(R.id.toggle_mare_covered);
        autoCompleteStallion = (AutoCompleteTextView) rootView.findViewById(R.id.autocomplete_stallion);

        editTextCoveredDateTime = (EditText) rootView.findViewById(R.id.edittext_covered_datetime);
        editTextCoveredDateTime.setOnClickListener(v -> {
            // The in-progress time is stored in seconds, so it is scaled to milliseconds for the
            // picker, e.g. 1,700,000,000 becomes 1,700,000,000,000.
            final long checkTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() * 1000
                    : System.currentTimeMillis();

            setCoveredDate(checkTS);
        });

        // With no MareData the field stays blank and coveredTS stays 0.
        if (mareData != null) {
            final long dateTS = (mareData != null && mareData.getInProgressCheckTS() > 0
                    ? mareData.getInProgressCheckTS() * 1000
                    : System.currentTimeMillis());
            setEditTextCoveredDateTime(dateTS);
        }

        List<String> horses = HorseDB.getInstance().getSires(UserDetails.getInstance().getFarmCode());
        // Natural String order, which is case-sensitive.
        Collections.sort(horses);

        ArrayAdapter<String> adapter = new ArrayAdapter<>((getActivity()), R.layout.spinner_item, horses);
        autoCompleteStallion.setAdapter(adapter);

        if (mareData != null) {
            autoCompleteStallion.setText(mareData.getStallion());
        }

        edittextCoverComment = (EditText) rootView.findViewById(R.id.covered_comment);

        // Indices 2 and 1 match the order the activity adds the recheck and drug pages.
        rootView.findViewById(R.id.btn_cover_mare_recheck).setOnClickListener(v -> parentViewPager2.setCurrentItem(2));
        rootView.findViewById(R.id.cover_treatments).setOnClickListener(v -> parentViewPager2.setCurrentItem(1));

        return rootView;
    }

    public boolean mareCovered() {
        return toggleButtonCovered.isChecked();
    }

    public void checkMareCovered() {
        toggleButtonCovered.setChecked(true);
    }

    public long getCoveredTS() {
        return coveredTS;
    }

    public void setCoveredDate(long checkTS) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(checkTS);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), (picker, newYear, newMonth, newDay) -> {
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                    (timePicker, newHour, newMinute) -> {
                        // clear() zeroes seconds and milliseconds, so the chosen time falls
                        // exactly on the minute; the month is zero-based, as the date picker
                        // passes it.
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.clear();
                        calendar1.set(newYear, newMonth, newDay, newHour, newMinute);

                        setEditTextCoveredDateTime(calendar1.getTime().getTime());
                    }, hour, minute, true);

            timePickerDialog.show();
        }, year, month, day);

        datePickerDialog.show();
    }

    public void setEditTextCoveredDateTime(long checkTS) {
        // Commas are stripped from the formatted date, so the date text itself never ends in the
        // comma generateNote later trims.
        editTextCoveredDateTime.setText(dateTimeUtils.formatFullDateTime(checkTS).replace(",", ""));
        // Milliseconds to seconds by integer division, e.g. 1,700,000,123,456 becomes
        // 1,700,000,123.
        coveredTS = checkTS/1000;
    }

    public String getStallion() {
        // An empty field falls back to the stallion already stored on the mare.
        if (autoCompleteStallion.length() == 0) {
            return mareData.getStallion();
        } else {
            return autoCompleteStallion.getText().toString();
        }
    }

    public String generateNote(boolean covered) {
        StringBuilder stringBuilder = new StringBuilder();

        // Text about the cover needs both the caller's flag and the toggle to be on.
        if (covered && toggleButtonCovered.isChecked()) {
            if (autoCompleteStallion.length() > 0) {
                stringBuilder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.covered_by));
                stringBuilder.append(" ");
                stringBuilder.append(autoCompleteStallion.getText().toString());
            } else {
                stringBuilder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.covered));
            }
        }

        // only add the date/time when it is less than 24 hr in the future
        long now = System.currentTimeMillis() / 1000;
        // Past times give a negative difference and pass; a cover time 90,000 s ahead fails
        // because 90,000 is at least 86,400, so the date is left out. A coveredTS of 0 always
        // passes.
        if (coveredTS - now < 24 * 3600) {
            stringBuilder.append(stringBuilder.length() > 0 ? " " : "");
            stringBuilder.append(editTextCoveredDateTime.getText().toString());
            stringBuilder.append(",");
        }

        if (edittextCoverComment.getText().length() > 0) {
            stringBuilder.append(" ").append(edittextCoverComment.getText().toString());
        }

        // Without a comment, "Covered <date time>," loses its trailing comma; with a comment the
        // comma stays as a separator.
        if (stringBuilder.toString().endsWith(",")) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }

        if (covered && stringBuilder.length() > 0) {
            // The entry is stamped with the current time in seconds, not coveredTS, and its label
            // uses the stallion stored on mareData rather than the field text.
            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_COVER,
                    UserDetails.getInstance().getName(), (Calendar.getInstance().getTimeInMillis() / 1000), null, UserDetails.getInstance());
            hfmEntry.setOverrideName(String.format(Locale.getDefault(),
                    LanguageUtils.getFarmLocalisedString(getActivity(), R.string.bred_by_stallion), mareData.getStallion()));
            mareData.addHfmEntry(hfmEntry, COVER);
        }

        return stringBuilder.toString();
    }
}
