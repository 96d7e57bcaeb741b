/*
 * First page of the abortion wizard, where the user sets the abortion date and time, whether the
 * fetus went to the lab, whether the placenta passed or was retained, and free notes. The chosen
 * time is kept as Unix seconds in selectedDate for the activity to store. generateNote turns the
 * selections into a note line and also adds an HFM_ABORTION entry to the shared mare record. The
 * next button moves the parent pager to page 1.
 */
package com.melromex.equitrace.repro.midpregnancy;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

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
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.Calendar;
import java.util.Locale;

public class AbortionFragment extends Fragment {
    /**
     * Screen key for term lookups and for the entry added to the mare.
     */
    private static String TERM_SCREEN = "Abortion";
    private final FragmentActivity fragmentActivity;
    private final ViewPager2 parentViewPager2;
    private EditText editTextAbortionNotes;
    private SegmentedGroup segmentedGroupPlacenta, segmentedGroupLabSubmitted;

    private MareData mareData;

    private EditText editTextAbortionDateTime;

    /**
     * Unix seconds; it stays 0 until onCreateView sets a default.
     */
    private long selectedDate = 0;
    private DateTimeUtils dateTimeUtils;

    public AbortionFragment() {
        fragmentActivity = null;
        parentViewPager2 = null;
    }

    public AbortionFragment(FragmentActivity fm, ViewPager2 viewPager2, MareData mareData) {
        fragmentActivity = fm;
        this.mareData = mareData;
        parentViewPager2 = viewPager2;
        // dateTimeUtils is created only here, so a page built with the no-argument constructor has
        // none.
        dateTimeUtils = new DateTimeUtils(fragmentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_abortion, container, false);
        // A page restored without its mare is not shown, since the pager does not restore pages.
        if (mareData == null) return view;

        editTextAbortionDateTime = view.findViewById(R.id.abortion_date_time);
        editTextAbortionDateTime.setOnClickListener(v -> {

            // The pickers open at the current date and time, not at selectedDate.
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            final int day = cal.get(Calendar.DAY_OF_MONTH);
            final int month = cal.get(Calendar.MONTH);
            final int year = cal.get(Calendar.YEAR);
            final int hour = cal.get(Calendar.HOUR_OF_DAY);
            final int minute = cal.get(Calendar.MINUTE);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (datePicker, year1, monthOfYear, dayOfMonth) -> {

                new TimePickerDialog(getActivity(), (timePicker, hour1, minute1) -> {

                    // A cleared calendar set to the picked minute has zero seconds and
                    // milliseconds, so dividing by 1000 gives whole Unix seconds.
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.set(year1, monthOfYear, dayOfMonth, hour1, minute1);

                    selectedDate = calendar.getTime().getTime() / 1000;
                    // Commas are stripped from the displayed date; this field's text is also what
                    // the note shows.
                    editTextAbortionDateTime.setText(dateTimeUtils.formatFullDateTime(calendar.getTime().getTime()).replace(",", ""));

                }, hour, minute, true).show();

            }, year, month, day);

            datePickerDialog.show();
        });

        // The default is the in-progress check time if positive, else now; a positive fetal sexing
        // time overrides both.
        selectedDate = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : System.currentTimeMillis() / 1000;
        if (mareData.getFetalSexingTS() > 0) {
            selectedDate = mareData.getFetalSexingTS();
        }

        editTextAbortionDateTime.setText(dateTimeUtils.formatFullDateTime(selectedDate * 1000).replace(",", ""));

        segmentedGroupLabSubmitted = view.findViewById(R.id.segmentedSubmittedToLab);

        segmentedGroupPlacenta = view.findViewById(R.id.segmentedPlacenta);

        editTextAbortionNotes = view.findViewById(R.id.abortion_notes);

        view.findViewById(R.id.next).setOnClickListener(v -> parentViewPager2.setCurrentItem(1));

        setupTerms(view);

        return view;
    }

    public void setupTerms(View view) {
        TermsDB terms = TermsDB.getInstance();
        RadioButton submittedToLab = view.findViewById(R.id.buttonSubmitted);
        RadioButton notSubmitted = view.findViewById(R.id.buttonNotSubmitted);
        // Radio labels come from the terms store for this screen.
        submittedToLab.setText(terms.getTerm(TERM_SCREEN, "Submitted to Lab"));
        notSubmitted.setText(terms.getTerm(TERM_SCREEN, "Not Submitted"));
    }

    public long getSelectedDate() {
        return selectedDate;

    }

    /**
     * Each part starts with a space, and the lab and placenta parts end with a comma; one trailing
     * comma is removed. Submitted and passed with no notes gives " <fetus> <submitted>, <placenta
     * passed>". The returned text is the aborted label, then the date field's text after a space
     * if there is any, then this note with its leading space.
     */
    public String generateNote() {
        StringBuilder note = new StringBuilder();
        TermsDB terms = TermsDB.getInstance();

        // Fetus submitted to lab
        if(segmentedGroupLabSubmitted.getCheckedRadioButtonId() == R.id.buttonSubmitted) {
            note.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.fetus));
            note.append(" ").append(terms.getTerm(TERM_SCREEN, "Submitted to Lab", true)).append(",");
        }

        else if(segmentedGroupLabSubmitted.getCheckedRadioButtonId() == R.id.buttonNotSubmitted) {
            note.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.fetus));
            note.append(" ").append(terms.getTerm(TERM_SCREEN, "Not Submitted", true)).append(",");
        }

        // Placenta

            // Passed
        if(segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.buttonPassed)
            note.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.placenta_passed)).append(",");

            // Retained
        else if(segmentedGroupPlacenta.getCheckedRadioButtonId() == R.id.buttonRetained)
            note.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.placenta_retained)).append(",");


        // Notes
        if(editTextAbortionNotes.getText().length() > 0)
            note.append(" ").append(editTextAbortionNotes.getText().toString());

        // Remove any trailing commas from string
        if(note.toString().endsWith(","))
            note.setLength(note.length() - 1);

        // Store HFM
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_ABORTION, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000, null, UserDetails.getInstance());
        // substring(1) drops the leading space that every part begins with.
        hfmEntry.setComment((note.length() > 0 ? note.substring(1) : ""));

        // Each call of generateNote adds one more entry to the mare record.
        mareData.addHfmEntry(hfmEntry, TERM_SCREEN);

        // Date
        String aborted = LanguageUtils.getFarmLocalisedString(getActivity(), R.string.aborted);
        aborted = (editTextAbortionDateTime.getText().length() > 0) ? aborted + " " + editTextAbortionDateTime.getText().toString() : aborted;
        aborted += note.toString();

        return aborted;
    }

}
