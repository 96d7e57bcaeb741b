package com.melromex.equitrace.repro.heart_beat_scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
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
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.Calendar;
import java.util.Locale;

/**
 * This is the main view where the mare's heart beat and pregnancy status is determined, along with the fetal heart rate.
 */
public class HeartBeatFragment extends Fragment {

    private static final String PREGNANCY_SCAN = "PregnancyScan";
    private SegmentedGroup segmentedHeartBeat;
    private LinearLayoutCompat layoutFetalHR;
    private EditText editTextHeartRate;
    private TextView daysPregnantTextView;
    private SegmentedGroup segmentedGroupPregnant;
    private VetPopup vetPopup;
    private DateTimeUtils dateTimeUtils;
    private int daysPregnant = 0;
    private MareData mareData;
    private EditText editTextComments;
    private boolean definitelyNotPregnant = false;
    private ViewPager2 viewPager2;
    private static String TERM_SCREEN = "Heart Beat Scan";

    /**
     * Leaves mareData, viewPager2 and dateTimeUtils null. onCreateView dereferences mareData, so
     * the page must be built with the three-argument constructor.
     */
    public HeartBeatFragment() {}

    HeartBeatFragment(FragmentActivity fa, ViewPager2 viewPager2, MareData mareData) {
        this.viewPager2 = viewPager2;
        dateTimeUtils = new DateTimeUtils(fa);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heart_beat_scan, container, false);

        daysPregnantTextView = view.findViewById(R.id.days_pregnant_text_view);

        // Uses the time an assigned checker recorded when that is positive, otherwise now, in
        // seconds.
        long currentTime = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : System.currentTimeMillis()/1000;

        //If this check was assigned to someone else from the horses to check screen then display
        //the days pregnant using the time the that person checked the mare
        daysPregnant = mareData.daysSinceCover(currentTime);

        // The covered-days text is only filled when at least one day has passed since cover.
        if (daysPregnant > 0) {
            daysPregnantTextView.setText(String.format(Locale.getDefault(),
                    getString(R.string.covered_x_days), daysPregnant));
            daysPregnantTextView.setVisibility(View.VISIBLE);
        }

        segmentedGroupPregnant = view.findViewById(R.id.segmented_heart_beat_pregnant);
        segmentedGroupPregnant.setOnCheckedChangeListener(((group, checkedId) -> pregnancySelected(checkedId)));

        segmentedHeartBeat = view.findViewById(R.id.segmented_heart_beat);
        segmentedHeartBeat.setOnCheckedChangeListener(((group, checkedId) -> heartBeatSelected(checkedId)));

        layoutFetalHR = view.findViewById(R.id.heart_beat_fetal_hr_layout);
        editTextHeartRate = view.findViewById(R.id.edit_text_fetal_hr);
        editTextComments = view.findViewById(R.id.physical_development_notes);

        view.findViewById(R.id.btn_heart_beat_scan_treatments).setOnClickListener(view1 -> {
            // Jumps to page 1, which also triggers the activity's not-pregnant prompt for leaving
            // page 0.
            this.viewPager2.setCurrentItem(1);
        });
        setupTerms(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs each time the view is created, so a recreated page can prompt again while the mare
        // still has no vet name.
        openPreviousVetsDialog();
    }

    /*
        Sets the heart beat button labels from the farm's terms, falling back to the default value
     */
    public void setupTerms(View view){
        TermsDB terms = TermsDB.getInstance();
        RadioButton heartbeatdetected = view.findViewById(R.id.button_heart_beat_detected);
        RadioButton noHeartBeatDetected = view.findViewById(R.id.button_heart_beat_not_detected);

        // These term keys must match the ones generateNote passes to getTerm, or the note text and
        // labels will differ.
        heartbeatdetected.setText(terms.getTerm(TERM_SCREEN, "Heart Beat Detected"));
        noHeartBeatDetected.setText(terms.getTerm(TERM_SCREEN, "No Heart Beat Detected"));
    }

    /**
     * @return 1 if pregnant is selected, 0 if not pregnant and -1 if nothing has been selected
     */
    public int pregnantIsSelected() {
        if (segmentedGroupPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant) {
            return 1;
        } else if (segmentedGroupPregnant.getCheckedRadioButtonId() == R.id.buttonNotPregnant) {
            return 0;
        }
        return -1;
    }

    public void markedDefinitelyNotPregnant(boolean markedDefinitelyNotPregnant) {
        definitelyNotPregnant = markedDefinitelyNotPregnant;
    }

    /**
     * Shows the heart beat choice and fetal heart rate only when the mare is pregnant
     * @param checkedId The button selected either pregnant or not pregnant
     */
    private void pregnancySelected(int checkedId) {
        // Selecting Pregnant shows the heart rate field at once, before a heart beat choice. Any
        // other choice hides both controls.
        showHeartBeatSegmentedControl(checkedId == R.id.buttonPregnant);
        showFetalHREditText(checkedId == R.id.buttonPregnant);
    }

    /**
     * Show the fetal heart rate EditText if the mare had a heart beat
     * @param checkedId The button selected either had a heart beat or did not
     */
    private void heartBeatSelected(int checkedId) {
        // don't bother showing the heart rate text box for a 'no heartbeat' selection.
        showFetalHREditText(checkedId == R.id.button_heart_beat_detected);
    }

    /**
     * If the mare is pregnant then show whether or not a heart beat was detected
     * @param visible should the Heart Beat segmented control be visible
     */
    private void showHeartBeatSegmentedControl(boolean visible) {
        // INVISIBLE, not GONE. generateNote branches on VISIBLE and on INVISIBLE, so a GONE
        // control would match neither, and no scan entry would be built.
        segmentedHeartBeat.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        daysPregnantTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * If the mare has a heart beat then show the fetal heart rate
     * @param visible Should the Fetal heart rate editText be visible
     */
    private void showFetalHREditText(boolean visible) {
        layoutFetalHR.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public String generateNote() {
        StringBuilder mainNote = new StringBuilder();
        StringBuilder comments = new StringBuilder();
        TermsDB terms = TermsDB.getInstance();
        HfmEntry pregEntry = null;

        // -1 is the radio group's id when nothing is checked.
        if (segmentedGroupPregnant.getCheckedRadioButtonId() != -1) {
            mainNote.append(LanguageUtils.getFarmLocalisedString(getActivity(),R.string.ultrasound));
            mainNote.append(getString(R.string.colon));
            mainNote.append(" ");
            mainNote.append(LanguageUtils.getFarmLocalisedString(getActivity(), segmentedGroupPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant ? R.string.pregnant : R.string.notPregnant));
        }

        long currentTime = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : System.currentTimeMillis()/1000;

        // Example: with Pregnant selected 16 days after cover, the note so far is the ultrasound
        // label, the pregnant text, the formatted "at 16 days" string and a trailing comma.
        if (daysPregnant > 0 && mainNote.length() > 0) {

            mainNote.append(" ");
            mainNote.append(String.format(Locale.getDefault(),
                    LanguageUtils.getFarmLocalisedString(getActivity(), R.string.at_x_days), daysPregnant));
            mainNote.append(",");
        } else {
            mainNote.append(mainNote.length() == 0 ? "" : ",");
        }

        if (segmentedHeartBeat.getVisibility() == View.VISIBLE) {
            // With no heart beat button chosen, this still resolves to the "No Heart Beat
            // Detected" term. That term becomes the entry's result but is not added to the note
            // text.
            String coverOrFeel = terms.getTerm(TERM_SCREEN, segmentedHeartBeat.getCheckedRadioButtonId() == R.id.button_heart_beat_detected ? "Heart Beat Detected" : "No Heart Beat Detected");


            if (segmentedHeartBeat.getCheckedRadioButtonId() != -1) {
                mainNote.append(" ");
                mainNote.append(coverOrFeel);
                mainNote.append(",");
            }

            if (layoutFetalHR.getVisibility() == View.VISIBLE && editTextHeartRate.getText().length() > 0) {
                comments.append(LanguageUtils.getFarmLocalisedString(getActivity(),R.string.fetal_hr));
                comments.append(" ");
                comments.append(editTextHeartRate.getText().toString());
                comments.append(" ");
                comments.append(LanguageUtils.getFarmLocalisedString(getActivity(),R.string.bpm));
                comments.append(",");
            }

            // The entry is stamped with the current clock time. Days covered uses currentTime,
            // which prefers the assigned check time.
            pregEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_PREGNANCY_SCAN,
                    UserDetails.getInstance().getName(),
                    Calendar.getInstance().getTimeInMillis()/1000, null, UserDetails.getInstance());
            pregEntry.setResults(coverOrFeel);
            if (daysPregnant > 0) {
                pregEntry.setNumberDaysCovered(mareData.daysSinceCoverUsingDBCoverTS(currentTime));
            }
        } else {
            mainNote.append(mainNote.length() > 0 && !mainNote.toString().endsWith(",") ? "," : "");
        }

        // A hidden control (Not pregnant or nothing chosen) still produces a scan entry, with no
        // result set.
        if (segmentedHeartBeat.getVisibility() == View.INVISIBLE) {
            pregEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_PREGNANCY_SCAN,
                    UserDetails.getInstance().getName(),
                    Calendar.getInstance().getTimeInMillis() / 1000, null, UserDetails.getInstance());

            if (daysPregnant > 0 && mainNote.length() > 0) {
                pregEntry.setNumberDaysCovered(mareData.daysSinceCoverUsingDBCoverTS(currentTime));
            }
        }

        if (pregEntry != null) {
            if (segmentedGroupPregnant.getCheckedRadioButtonId() != -1) {
                if (segmentedGroupPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant) {
                    // The status is set only once a pregnancy choice has been made. Otherwise it
                    // stays unset.
                    pregEntry.setPregExamStatus("IF");
                } else if (definitelyNotPregnant) {
                    pregEntry.setPregExamStatus("NIF");
                }
            }
        }

        if (editTextComments.getText().length() > 0) {
            comments.append(" ");
            comments.append(editTextComments.getText().toString());
        }

        // Comments join the note after a single space, with their own leading space trimmed.
        mainNote.append(mainNote.length() == 0 || comments.toString().trim().length() == 0 ? "" : " ");
        mainNote.append(comments.toString().trim());

        //Drop trailing commas
        if (mainNote.toString().endsWith(",")) {
            mainNote.setLength(mainNote.length() - 1);
        }
        if (comments.toString().endsWith(",")) {
            comments.setLength(comments.length() - 1);
        }

        if (pregEntry != null) {
            pregEntry.setComment(comments.toString());
        }

        // The entry is stored only when the note has visible text. Each call with text adds
        // another entry.
        if (mainNote.toString().trim().length() > 0) {
            mareData.addHfmEntry(pregEntry,PREGNANCY_SCAN);
        }

        return mainNote.toString();
    }

    /**
     * Requests the user to pick which vet attended the scan if this is enabled in the settings and
     * no vet has been set for the mare yet.
     */
    public void openPreviousVetsDialog() {

        // Shown only when the setting asks for a vet and the mare has none. It cannot be
        // cancelled, so a vet must be picked to dismiss it.
        if (UserDetails.getInstance().isAddVetToExam() && !mareData.hasVetName()) {
            vetPopup = new VetPopup(getActivity(), vetName -> {
                mareData.setVetName(vetName);
                vetPopup.dismiss();
            });

            vetPopup.setCancelable(false);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(vetPopup.getWindow().getAttributes());

            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            vetPopup.show();
            // Width fills the screen and height wraps the content. The copied attributes are
            // applied after show().
            vetPopup.getWindow().setAttributes(layoutParams);
        }
    }
}
