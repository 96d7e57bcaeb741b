/*
 * Page where the vet records whether the mare is pregnant and, if so, whether fetal movement was
 * felt, along with free-text notes. The controls default to pregnant with movement felt. Choosing
 * not pregnant hides the movement group, and that visibility later decides whether movement is
 * reported. generateNote turns the selections into a localised sentence and, as a side effect,
 * adds a palpation HFM entry to the shared MareData; isPregnant lets the hosting activity read the
 * finding.
 */
package com.melromex.equitrace.repro.midpregnancy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.Calendar;
import java.util.Locale;

public class PalpationFragment extends Fragment {
    public static final String PALPATION = "Palpation";

    private SegmentedGroup segmentedPregnant;
    private SegmentedGroup segmentedMovement;
    private EditText editTextComments;

    private final MareData mareData;
    private final ViewPager2 parentViewPager2;
    private DateTimeUtils dateTimeUtils;

    private VetPopup vetPopup;

    /**
     * Leaves the mare and pager null and dateTimeUtils unset, so onViewCreated skips the vet
     * dialog.
     */
    public PalpationFragment() {
        // Required empty public constructor
        mareData = null;
        parentViewPager2 = null;
    }

    /**
     * The activity is used only to build dateTimeUtils; the pager lets the recheck button jump to
     * page 1.
     */
    public PalpationFragment(FragmentActivity activity, ViewPager2 viewPager2, MareData mareData) {

        parentViewPager2 = viewPager2;
        dateTimeUtils = new DateTimeUtils(activity);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_palpation, container, false);

        segmentedPregnant = fragmentView.findViewById(R.id.segmentedPregnant);
        segmentedPregnant.check(R.id.buttonPregnant);
        // The listener is attached after the default check, so it fires only on later changes; the
        // movement group starts visible to match Pregnant.
        segmentedPregnant.setOnCheckedChangeListener((group, checkedId) -> pregnancySelected(checkedId));

        segmentedMovement = fragmentView.findViewById(R.id.segmentedFetalMovement);
        segmentedMovement.check(R.id.buttonFetalMovement);

        editTextComments = fragmentView.findViewById(R.id.palpation_notes);

        View recheck_button = fragmentView.findViewById(R.id.recheck);
        recheck_button.setOnClickListener(l -> parentViewPager2.setCurrentItem(1));

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The vet dialog is considered every time the view is created with mare data.
        if (mareData != null)
            openPreviousVetsDialog();
    }

    private void pregnancySelected(int checkedId) {
        // INVISIBLE keeps the group's space in the layout. generateNote reads this visibility, so
        // hiding the group also drops movement from the note and the entry.
        segmentedMovement.setVisibility(checkedId == R.id.buttonPregnant ? View.VISIBLE : View.INVISIBLE);
    }

    public String generateNote() {
        StringBuilder note = new StringBuilder();
        StringBuilder comment = new StringBuilder();

        // The format string receives the localised label for pregnant or not pregnant.
        note.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.palpation_pregnant_not_pregnant), LanguageUtils.getFarmLocalisedString(getActivity(), segmentedPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant ? R.string.pregnant : R.string.notPregnant)));
        if (segmentedPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant) {
            // Days since cover are counted at the in-progress check time if one is set, otherwise
            // at the current time, both in seconds; this applies only to a pregnant result.
            long dateTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : System.currentTimeMillis() / 1000;
            note.append(" ");
            note.append(String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(getActivity(), R.string.at_x_days), mareData.daysSinceCover(dateTS)));
        }
        note.append(".");

        // Create HFM Entry
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_PALPATION, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000L, null, UserDetails.getInstance());
        // The results text comes from getString, while the note uses farm-localised strings. The
        // exam status is "IF" when pregnant and "NIF" otherwise.
        hfmEntry.setResults(getString(segmentedPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant ? R.string.pregnant : R.string.notPregnant));
        hfmEntry.setPregExamStatus(segmentedPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant ? "IF" : "NIF");

        if (segmentedMovement.getVisibility() == View.VISIBLE) {
            note.append(" ");
            note.append(LanguageUtils.getFarmLocalisedString(getActivity(), segmentedMovement.getCheckedRadioButtonId() == R.id.buttonFetalMovement ? R.string.fetal_movement_felt : R.string.no_fetal_movement_felt));
            note.append(".");
            // The entry comment uses fixed English wording, while the note uses localised text.
            comment.append(segmentedMovement.getCheckedRadioButtonId() == R.id.buttonFetalMovement ? "Fetal Movement felt" : "No Fetal Movement apparent");
        }
        if (editTextComments.getText().length() > 0) {
            // ". " is added only after movement text. Example: "Fetal Movement felt. Mare calm"
            // when movement was reported, versus just "Mare calm" when it was hidden.
            comment.append(comment.length() > 0 ? ". " : "");
            comment.append(editTextComments.getText().toString());
            note.append(" ");
            note.append(editTextComments.getText().toString());
        }
        hfmEntry.setComment(comment.toString().trim());
        mareData.addHfmEntry(hfmEntry, PALPATION);

        return note.toString();
    }

    public boolean isPregnant() {
        return (segmentedPregnant.getCheckedRadioButtonId() == R.id.buttonPregnant);
    }

    public void openPreviousVetsDialog() {
        // Skipped only when the user has not chosen to add a vet to exams and the mare already has
        // a vet name; otherwise the popup shows each time the view is created.
        if (!UserDetails.getInstance().isAddVetToExam() && mareData.hasVetName())
            return;
        // The callback stores the chosen name on the shared mare and closes the popup.
        // setCancelable(false) stops back presses and outside touches from dismissing it.
        vetPopup = new VetPopup(getActivity(), vetName -> {
            mareData.setVetName(vetName);
            vetPopup.dismiss();
        });
        vetPopup.setCancelable(false);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // Copies the current window attributes so that only the width and height change; the new
        // values are applied after show().
        wmlp.copyFrom(vetPopup.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        vetPopup.show();
        vetPopup.getWindow().setAttributes(wmlp);
    }

}
