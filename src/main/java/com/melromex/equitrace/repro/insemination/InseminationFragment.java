/*
 * Gathers where the mare was inseminated (one of three radio choices), a free-text cervix
 * description with autocomplete from recent entries, and free notes, then builds them into
 * localized note text. When that text is non-empty it also records it as an HFM entry on the
 * MareData. Recent descriptions are kept in the default shared preferences under
 * "cervixDescription" as one pipe-joined string. They are loaded in onCreate and rewritten
 * whenever generateNote finds a description. generateNote therefore has side effects: each call
 * that produces text creates and adds a new entry and may rewrite the stored list. Radio labels
 * and note terms both come from TermsDB under the "Semen Quality" screen.
 */
package com.melromex.equitrace.repro.insemination;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class InseminationFragment extends Fragment {
    /**
     * Passed to addHfmEntry together with each insemination entry.
     */
    public static final String INSEMINATION = "Insemination";
    /**
     * TermsDB screen key shared by setupTerms and generateNote, so labels and note text use the
     * same terms.
     */
    private static final String TERM_SCREEN = "Semen Quality";

    private Button treatmentsButton;
    private AutoCompleteTextView autoCompleteCervixDesc;
    private EditText inseminationNotes;

    /**
     * Stays null with the no-argument constructor, so the treatments button then looks for the
     * enclosing pager in the view hierarchy.
     */
    private final ViewPager2 parentViewPager2;
    private MareData mareData;
    private SegmentedGroup segmentedCoveredLocation;

    /**
     * The list of recent descriptions, shared by the autocomplete adapter and
     * getAndStoreCervixDescription, which reorders it in place.
     */
    private ArrayList<String> cervixDescriptionList;

    public InseminationFragment() {
        this.parentViewPager2 = null;
    }

    public InseminationFragment(ViewPager2 parentPager, MareData mareData) {
        this.parentViewPager2 = parentPager;
        this.mareData = mareData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreateView builds the adapter from this list and needs it
        // non-null.
        cervixDescriptionList = loadPreviousCervixDescription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_insemination, container, false);

        segmentedCoveredLocation = rootView.findViewById(R.id.segmentedCovered);

        autoCompleteCervixDesc = rootView.findViewById(R.id.edit_text_cervix_description);

        inseminationNotes = rootView.findViewById(R.id.edit_text_insemination_notes);

        treatmentsButton = rootView.findViewById(R.id.btn_treatments);
        treatmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to walking up the view hierarchy when no pager was injected.
                ViewPager2 pager = (parentViewPager2 != null) ? parentViewPager2 : findParentPager(v);
                if (pager != null) {
                    // Moves to page index 2; nothing happens if no pager is found.
                    pager.setCurrentItem(2);
                }
            }
        });

        // Create the adapter and set it to the AutoCompleteTextView
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, cervixDescriptionList);
        autoCompleteCervixDesc.setAdapter(adapter);

        setupTerms(rootView);

        return rootView;
    }

    public void setupTerms(@NonNull View rootView) {
        TermsDB termsDB = TermsDB.getInstance();

        RadioButton uterineBody = rootView.findViewById(R.id.btn_insemination_uterine_body);
        RadioButton leftHorn = rootView.findViewById(R.id.btn_insemination_left_horn);
        RadioButton rightHorn = rootView.findViewById(R.id.btn_insemination_right_horn);

        // Uses the same TermsDB keys as generateNote, so the visible labels and the note wording
        // come from one source.
        uterineBody.setText(termsDB.getTerm(TERM_SCREEN, "Uterine Body"));
        leftHorn.setText(termsDB.getTerm(TERM_SCREEN, "Left Horn"));
        rightHorn.setText(termsDB.getTerm(TERM_SCREEN, "Right Horn"));
    }

    /**
     * Climbs getParent until it finds a ViewPager2 or reaches the top, where p is null and null is
     * returned.
     */
    private ViewPager2 findParentPager(View v) {
        ViewParent p = v.getParent();
        while (p != null && !(p instanceof ViewPager2)) {
            p = p.getParent();
        }
        return (ViewPager2) p;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    /**
     * Example: stored "soft|closed" loads as ["soft", "closed", "-"]. Eight or more stored tokens
     * get no "-" appended. With nothing stored, the list is empty.
     */
    private ArrayList<String> loadPreviousCervixDescription() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String cervixDescriptionString = prefs.getString("cervixDescription", null);
        if (null == cervixDescriptionString) {
            return new ArrayList<>();
        } else {
            String[] tokenStr = cervixDescriptionString.split("\\|"); // Use "\\|" to escape the pipe character
            ArrayList<String> retValues = new ArrayList<>(Arrays.asList(tokenStr));
            // At most one "-" is added. It is taken out again before the list is stored.
            if (retValues.size() < 8) {
                retValues.add("-");
            }
            return retValues;
        }
    }

    /**
     * Matching ignores case, and the new text moves to the front. Example: ["Soft", "closed", "-"]
     * with input "soft" becomes ["soft", "closed", "-"], and storing then turns it into
     * "soft|closed". Empty input returns "" and leaves the preferences untouched.
     */
    private String getAndStoreCervixDescription() {
        String cervixDesc = autoCompleteCervixDesc.getText().toString();
        if ((null == cervixDesc) || (0 == cervixDesc.length())) {
            return "";
        } else {
            for (int i = 0; i < cervixDescriptionList.size(); i++) {
                if (0 == cervixDescriptionList.get(i).compareToIgnoreCase(cervixDesc)) {
                    cervixDescriptionList.remove(i);
                    break;
                }
            }

            cervixDescriptionList.add(0, cervixDesc);
            storePreviousCervixDescription(cervixDescriptionList);
            return cervixDesc;
        }
    }

    private void storePreviousCervixDescription(ArrayList<String> cervixDescriptions) {
        // Strips every "-" from the same list object, so the placeholder also disappears from the
        // live list.
        cervixDescriptions.removeAll(Collections.singletonList("-"));
        // Drops only the last, oldest entry. Because each call puts at most one new description in
        // front, a list that held at most four entries stays at four.
        if (cervixDescriptions.size() > 4) {
            cervixDescriptions.remove(cervixDescriptions.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String valuesToStore = TextUtils.join("|", cervixDescriptions);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("cervixDescription", valuesToStore);
        // apply() writes asynchronously without blocking.
        prefsEditor.apply();
    }

    protected String generateNote() {
        StringBuilder noteBuilder = new StringBuilder();
        TermsDB termsDB = TermsDB.getInstance();

        // With none of the three buttons checked, no location text is added.
        switch (segmentedCoveredLocation.getCheckedRadioButtonId()) {
            case R.id.btn_insemination_uterine_body:
                noteBuilder.append(" ");
                noteBuilder.append(termsDB.getTerm(TERM_SCREEN, "Uterine Body", true));
                noteBuilder.append(".");
                break;
            case R.id.btn_insemination_left_horn:
                noteBuilder.append(" ");
                noteBuilder.append(termsDB.getTerm(TERM_SCREEN, "Left Horn", true));
                noteBuilder.append(".");
                break;
            case R.id.btn_insemination_right_horn:
                noteBuilder.append(" ");
                noteBuilder.append(termsDB.getTerm(TERM_SCREEN, "Right Horn", true));
                noteBuilder.append(".");
                break;
        }

        // The description is saved to preferences only here, as a side effect of building the
        // note.
        if (autoCompleteCervixDesc.getText().length() > 0) {
            noteBuilder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.cervix)).append(" ").append(getAndStoreCervixDescription()).append(".");
        }
        if (inseminationNotes.getText().length() > 0) {
            noteBuilder.append(" ").append(inseminationNotes.getText().toString()).append(".");
        }
        // Every part starts with a space so it reads after the prefix. Example: left horn plus
        // notes "ok" gives prefix + " <left horn term>. ok.". No entry is created when all fields
        // are empty.
        if (noteBuilder.length() > 0) {
            noteBuilder.insert(0, LanguageUtils.getFarmLocalisedString(getActivity(), R.string.inseminated));
            // The timestamp is in seconds since the epoch.
            HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_INSEMINATION, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000L, null, UserDetails.getInstance());
            // The override name is fixed English text with the stallion, while the comment holds
            // the localized note.
            String origNote = String.format(Locale.getDefault(), "Insemination from %s", mareData.getStallion());
            hfmEntry.setOverrideName(origNote);
            hfmEntry.setComment(noteBuilder.toString());
            mareData.addHfmEntry(hfmEntry, INSEMINATION);
        }
        return noteBuilder.toString();
    }

    /**
     * True when any of the three location buttons is checked.
     */
    public boolean mareCovered() {
        return (segmentedCoveredLocation.getCheckedRadioButtonId() == R.id.btn_insemination_uterine_body)
                || (segmentedCoveredLocation.getCheckedRadioButtonId() == R.id.btn_insemination_left_horn)
                || (segmentedCoveredLocation.getCheckedRadioButtonId() == R.id.btn_insemination_right_horn);
    }
}
