/*
 * Records one ultrasound scan: route, a thickness value, fetal heart rate and free text. When mare
 * data is present, the first view may ask for the vet's name in a popup and store it on the shared
 * mare record. generateNote turns the form into note text and also adds an HFM ultrasound entry to
 * that mare record. It therefore needs the views to exist, and each call records another entry.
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

public class UltrasoundFragment extends Fragment {
    /**
     * This is the host activity's pager; the recheck button moves it to page 1.
     */
    private final ViewPager2 parentViewPager2;
    private SegmentedGroup segmentedGroupRoute;
    private SegmentedGroup segmentedGroupThickness;
    private EditText editTextThickness;
    private EditText editTextHeartRate;
    private EditText editTextUltrasoundDescription;
    private MareData mareData;
    private VetPopup vetPopup;
    private DateTimeUtils dateTimeUtils;
    public static final String ULTRASOUND = "Ultrasound";

    /**
     * Leaves the pager, mare and date helper unset; only the three-argument constructor supplies
     * what the view code uses.
     */
    public UltrasoundFragment() {
        parentViewPager2 = null;
    }

    public UltrasoundFragment(FragmentActivity fragmentActivity, ViewPager2 vp, MareData mareData) {
        this.parentViewPager2 = vp;
        this.mareData = mareData;
        this.dateTimeUtils = new DateTimeUtils(fragmentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ultrasound, container, false);

        segmentedGroupRoute = rootView.findViewById(R.id.segmentedTrans);
        // Each new view starts on the rectal route and the CTUP thickness option, so earlier
        // choices are not restored.
        segmentedGroupRoute.check(R.id.buttonRectal);

        segmentedGroupThickness = rootView.findViewById(R.id.segmentedCtupPlacenta);
        segmentedGroupThickness.check(R.id.buttonCTUP);

        editTextThickness = rootView.findViewById(R.id.edit_text_thickness);
        editTextHeartRate = rootView.findViewById(R.id.heart_rate);
        editTextUltrasoundDescription = rootView.findViewById(R.id.ultrasound_description);

        rootView.findViewById(R.id.recheck).setOnClickListener((v) -> {
            parentViewPager2.setCurrentItem(1);
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The popup is attempted only when mare data was passed in, which the no-argument
        // constructor never does.
        if (mareData != null) {
            openPreviousVetsDialog();
        }
    }

    public String generateNote() {
        StringBuilder finishedNote = new StringBuilder();

        StringBuilder ultrasoundDescription = new StringBuilder();
        // Each filled part starts with a space. With thickness 5 and heart rate 120 this builds a
        // space, the ctup label, " 5mm, Fetal HR 120 bpm".
        if (editTextThickness.length() > 0) {
            ultrasoundDescription.append(" ").append(getString(R.string.ctup)).append(" ").append(editTextThickness.getText().toString()).append("mm,");
        }
        if (editTextHeartRate.length() > 0) {
            ultrasoundDescription.append(" Fetal HR ").append(editTextHeartRate.getText().toString()).append(" bpm");
        }
        if (editTextUltrasoundDescription.length() > 0) {
            ultrasoundDescription.append(" ").append(editTextUltrasoundDescription.getText().toString());
        }

        // A trailing comma is cut once. It is left when thickness is the last filled part or was
        // typed at the end of the description; for example a ctup-only result ending in "5mm,"
        // becomes "5mm".
        if (ultrasoundDescription.toString().endsWith(",")) {
            ultrasoundDescription.setLength(ultrasoundDescription.length() - 1);
        }

        // finishedNote is still empty here, so no space is added. The result is the route label, a
        // space, the lowercased ultrasound label, a colon, then the description.
        finishedNote
                .append(finishedNote.length() > 0 ? " " : "")
                .append(LanguageUtils.getFarmLocalisedString(getActivity(), segmentedGroupRoute.getCheckedRadioButtonId() == R.id.buttonRectal ? R.string.transrectal : R.string.transabdominal)).append(" ")
                .append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.ultrasound).toLowerCase()).append(":")
                .append(ultrasoundDescription);

        // The timestamp is in seconds from the device clock. The entry is built and added on every
        // call, even when no field was filled.
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_ULTRASOUND, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000, null, UserDetails.getInstance());
        // Uses fixed English route names rather than the localised route label used in the note.
        hfmEntry.setOverrideName(String.format(Locale.getDefault(), "%s Scan", (segmentedGroupRoute.getCheckedRadioButtonId() == R.id.buttonRectal ? "Trans Rectal" : "Trans Abdominal")));
        if (ultrasoundDescription.length() > 0) {
            // drop the leading space
            hfmEntry.setComment(ultrasoundDescription.substring(1));
        }
        mareData.addHfmEntry(hfmEntry, "Ultrasound");

        return finishedNote.toString();
    }

    public void openPreviousVetsDialog() {
        // Returns early only when adding the vet is turned off and a vet name is already set;
        // every other case shows the popup, including when a name exists.
        if (!(UserDetails.getInstance().isAddVetToExam()) && mareData.hasVetName()) {
            return;
        }

        // Back and outside taps are disabled on this popup; this callback stores the chosen name
        // on the mare and dismisses it.
        vetPopup = new VetPopup(getActivity(), (vetName) -> {
            mareData.setVetName(vetName);
            vetPopup.dismiss();
        });

        vetPopup.setCancelable(false);

        // Copies the popup window's attributes, widens it to full width with content height, and
        // applies them after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(vetPopup.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        vetPopup.show();
        vetPopup.getWindow().setAttributes(lp);
    }
}
