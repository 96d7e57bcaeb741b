/*
 * Collects up to three fetal heart rates, a maternal heart rate and free-text comments, and turns
 * them into one note line plus an HFM entry on the shared MareData. The activity must use the
 * three-argument constructor, because the no-argument one leaves the pager, the date utils and
 * mareData unset. The text fields are bound in onCreateView, so generateNote only works once the
 * view exists. When the view is created, a vet popup may open and write the chosen vet name onto
 * the same MareData that the activity later saves.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.Calendar;
import java.util.Locale;

public class FetalECGFragment extends Fragment {

    /**
     * This is the key under which the HFM entry is stored on MareData.
     */
    private final static String FETAL_ECG = "FetalECG";

    private EditText editTextHeartRateOne;
    private EditText editTextHeartRateTwo;
    private EditText editTextHeartRateThree;
    private EditText editTextHeartRateMaternal;
    private EditText editTextComments;

    private VetPopup vetPopup;
    private final ViewPager2 viewPager2;
    private MareData mareData;
    private final DateTimeUtils dateTimeUtils;

    public FetalECGFragment() {
        viewPager2 = null;
        dateTimeUtils = null;
    }

    FetalECGFragment(FragmentActivity fa, ViewPager2 vpPager, MareData mareData) {
        viewPager2 = vpPager;
        dateTimeUtils = new DateTimeUtils(fa);
        this.mareData = mareData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View screenView = inflater.inflate(
                R.layout.fragment_fetal_ecg, container, false);

        editTextHeartRateOne        = screenView.findViewById(R.id.ecg_heart_rate_one);
        editTextHeartRateTwo        = screenView.findViewById(R.id.ecg_heart_rate_two);
        editTextHeartRateThree      = screenView.findViewById(R.id.ecg_heart_rate_three);
        editTextHeartRateMaternal   = screenView.findViewById(R.id.ecg_heart_rate_maternal);

        editTextComments            = screenView.findViewById(R.id.fetal_ecg_notes);

        final View recheckButton = screenView.findViewById(R.id.foal_alarm_recheck);
        recheckButton.setOnClickListener((view) -> {
            // Jumps the host pager to page 1, which is the recheck page in FetalECGActivity.
            FetalECGFragment.this.viewPager2.setCurrentItem(1);
        });

        return screenView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        openPreviousVetsDialog();
    }

    public String generateNote() {
        final StringBuilder       text = new StringBuilder();

        // The localised title and " -" are added only when at least one of the five fields has
        // text.
        text.append(screenContainsAnyInformation() ? LanguageUtils.getFarmLocalisedString(getActivity(), R.string.fetal_ecg) : "");
        text.append(screenContainsAnyInformation() ? " -": "");

        // A new entry stamped with the current user and the time in seconds is made on every call,
        // and it is added to mareData at the end even when every field is empty.
        final HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_FETAL_ECG, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis()/1000, null, UserDetails.getInstance());
        // Values
        if(containsOneHeartRate()) {
            StringBuilder heartRates = new StringBuilder();
            text.append(" ");
            text.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.heart_rate));

            // Each filled rate adds " value,", except the third, which adds no comma. For example,
            // rates 120 and 118 in fields one and three give " 120, 118".
            heartRates.append(editTextHeartRateOne.length() > 0 ? " " : "");
            heartRates.append(editTextHeartRateOne.length() > 0 ? editTextHeartRateOne.getText().toString() : "");
            heartRates.append(editTextHeartRateOne.length() > 0 ? "," : "");
            heartRates.append(editTextHeartRateTwo.length() > 0 ? " " : "");
            heartRates.append(editTextHeartRateTwo.length() > 0 ? editTextHeartRateTwo.getText().toString() : "");
            heartRates.append(editTextHeartRateTwo.length() > 0 ? "," : "");
            heartRates.append(editTextHeartRateThree.length() > 0 ? " " : "");
            heartRates.append(editTextHeartRateThree.length() > 0 ? editTextHeartRateThree.getText().toString() : "");

            // A trailing comma is left only when field three is empty. For example, " 120, 130,"
            // becomes " 120, 130".
            if(heartRates.toString().endsWith(",")) {
                heartRates.setLength(heartRates.length() - 1);
            }

            // The last comma becomes " and". So " 120, 130, 125" reads " 120, 130 and 125", while
            // a single rate " 120" has no comma and stays as it is.
            int commaPos = heartRates.lastIndexOf(",");
            if(commaPos != -1) {
                heartRates.replace(commaPos, commaPos + 1, " and");
            }

            text.append(heartRates);
            text.append(";");

            // The results hold the joined rates, including their leading space.
            hfmEntry.setResults(heartRates.toString());
        }
        if (editTextHeartRateMaternal.length() > 0) {
            text.append(" ");
            text.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.maternal_heart_rate_lower));
            text.append(" ");
            text.append(editTextHeartRateMaternal.getText().toString());
            text.append(";");

            // The HFM comment is set only when a maternal rate is entered, and it then carries the
            // comments text too. Comments without a maternal rate reach only the note.
            hfmEntry.setComment(String.format(Locale.getDefault(), "Maternal heart rate %s bpm; %s", editTextHeartRateMaternal.getText().toString(), editTextComments.getText().toString()));
        }
        text.append(editTextComments.length() > 0 ? " " : "");
        text.append(editTextComments.length() > 0 ? editTextComments.getText().toString() : "");

        // With no comments, the note ends in ";" from the last reading, and that semicolon is
        // dropped. For example, "Fetal ECG - heart rate 120 and 118;" loses its final ";".
        if(text.toString().endsWith(";")) {
            text.setLength(text.length() - 1);
        }

        mareData.addHfmEntry(hfmEntry, FETAL_ECG);

        return  text.toString();
    }

    private boolean containsOneHeartRate(){
        return (editTextHeartRateOne.length() > 0 || editTextHeartRateTwo.length() > 0
                || editTextHeartRateThree.length() > 0);
    }

    private boolean screenContainsAnyInformation() {
        return editTextHeartRateOne.length() > 0 || editTextHeartRateTwo.length() > 0
                || editTextHeartRateThree.length() > 0 || editTextHeartRateMaternal.length() > 0 || editTextComments.length() > 0;
    }

    public void openPreviousVetsDialog() {
        // The popup opens when the user settings ask to add a vet to each exam, or when the mare
        // has no vet name yet.
        if (UserDetails.getInstance().isAddVetToExam() || !mareData.hasVetName()) {
            vetPopup = new VetPopup(getActivity(), vetName -> {
                FetalECGFragment.this.mareData.setVetName(vetName);
                vetPopup.dismiss();
            });
            // The popup cannot be cancelled, so it closes only through the dismiss in the name
            // callback after a vet is chosen.
            vetPopup.setCancelable(false);

            // The window's current attributes are copied, widened to full width and applied after
            // show(), so the popup spans the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(vetPopup.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            vetPopup.show();
            vetPopup.getWindow().setAttributes(params);
        }
    }

}
