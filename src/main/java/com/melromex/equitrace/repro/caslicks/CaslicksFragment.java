/*
 * Shows a bottom sheet for recording a Caslick's closure as sutured, stapled or glued, and turns
 * the choice into a note and a logged entry. The three buttons form one ToggleButtonGroup. The
 * suture autocomplete is filled from a pipe-separated string kept in default shared preferences.
 * The treatments button closes the sheet and hands control to the callback. The host then calls
 * generateNote, which reads the selection and the free-text description, records an HFM entry
 * through mareData, and for sutures moves the typed suture to the front of the saved history. The
 * three-argument constructor must be used, because generateNote and the history store use fields
 * that the empty constructor leaves null.
 */
package com.melromex.equitrace.repro.caslicks;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class CaslicksFragment extends BottomSheetDialogFragment {

    /**
     * Tag under which the sheet is shown, so the host can find it by tag.
     */
    public static String TAG = "CaslicksFragmentDialog";
    private ToggleButtonGroup caslicksToggleButtonGroup;
    private EditText description;
    private TextView caslicksTitle;

    private MareData mareData;
    private CaslicksFragmentInterface callback;
    private FragmentActivity fragmentActivity;

    private AutoCompleteTextView sutureAutocomplete;
    private ArrayList<String> suturesUsedList;
    /**
     * Screen key passed to TermsDB for every term lookup and to mareData.addHfmEntry.
     */
    private static String TERM_SCREEN = "Caslicks";


    public CaslicksFragment() {}

    /**
     * Supplies the mare record, the callback run when the treatments button is pressed, and the
     * activity used for localised strings and preferences.
     */
    public CaslicksFragment(MareData mareData, CaslicksFragmentInterface callback, FragmentActivity fragmentActivity){
        this.mareData = mareData;
        this.callback = callback;
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Open the sheet fully expanded
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the Material container that wraps this fragment's view,
                // and BottomSheetBehavior.from needs that container rather than the inflated
                // layout.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_caslicks, container, false);

        ArrayList<Button> buttonList = new ArrayList<>();
        buttonList.add((Button) v.findViewById(R.id.button_sutured));
        buttonList.add((Button) v.findViewById(R.id.button_stapled));
        buttonList.add((Button) v.findViewById(R.id.button_glued));
        // The group holds the buttons in this order, and getSelected later reports the chosen
        // button by its view id.
        caslicksToggleButtonGroup = new ToggleButtonGroup(buttonList);

        caslicksTitle = v.findViewById(R.id.caslicksTitle);
        sutureAutocomplete = (AutoCompleteTextView) v.findViewById(R.id.suture_autocomplete);
        description = (EditText) v.findViewById(R.id.caslicks_description);
        suturesUsedList = loadPreviousSuturesUsed();
        // The adapter is handed the same list object that getAndStorePreviousSuturesUsed later
        // reorders, so the suggestions and the stored history start from one list.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(),R.layout.spinner_item, suturesUsedList);
        sutureAutocomplete.setAdapter(spinnerArrayAdapter);
        v.findViewById(R.id.caslicks_treatments).setOnClickListener(v1 -> {
            // The sheet is dismissed first and only then is the callback told to move on.
            dismiss();
            callback.next();
        });
        setupTerms(v);
        return v;
    }

    /**
     * Replaces the button labels with the terms stored for this screen, after the layout's
     * defaults have been inflated.
     */
    public void setupTerms(View v) {
        TermsDB terms = TermsDB.getInstance();

        Button suturedButton = v.findViewById(R.id.button_sutured);
        Button stapledButton = v.findViewById(R.id.button_stapled);
        Button gluedButton = v.findViewById(R.id.button_glued);

        suturedButton.setText(terms.getTerm(TERM_SCREEN, "Sutured"));
        stapledButton.setText(terms.getTerm(TERM_SCREEN, "Staples"));
        gluedButton.setText(terms.getTerm(TERM_SCREEN, "Glued"));
    }

    /**
     * Returns an empty list when nothing was ever saved. Otherwise it splits on a literal pipe,
     * which must be escaped because split takes a regular expression.
     */
    private ArrayList<String> loadPreviousSuturesUsed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String previousSuturesUsedString = preferences.getString("previousSuturesUsed", null);
        if (previousSuturesUsedString == null) {
            return new ArrayList<>();
        }
        String[] items = previousSuturesUsedString.split("\\|");
        ArrayList<String> previousSuturesUsed = new ArrayList<>(Arrays.asList(items));
        // Lists shorter than 8 get one "-" entry at the end. storePreviousSuturesUsed strips every
        // "-" before saving, so this entry is never persisted.
        if (previousSuturesUsed.size() < 8) {
            previousSuturesUsed.add("-");
        }
        return previousSuturesUsed;

    }

    /**
     * Returns the typed suture text, or an empty string when the field is empty, in which case the
     * history is left unchanged.
     */
    private String getAndStorePreviousSuturesUsed() {

        String currentSuture = sutureAutocomplete.getText().toString();
        if (currentSuture == null || currentSuture.length() == 0) {
            return "";
        }

        // The match ignores case, so typing "b" over a stored "B" removes "B" and later puts "b"
        // first. For example, [A, B, -] becomes [b, A, -].
        for (int i = 0; i < this.suturesUsedList.size(); i++) {
            if (this.suturesUsedList.get(i).compareToIgnoreCase(currentSuture) == 0) {
                suturesUsedList.remove(i);
                break;
            }
        }

        suturesUsedList.add(0, currentSuture);
        storePreviousSuturesUsed(suturesUsedList);

        return currentSuture;
    }


    /**
     * Modifies the list it is given, which is the shared field. When there are more than 4
     * entries, only the last one is dropped, so 5 entries become 4.
     */
    private void storePreviousSuturesUsed(ArrayList<String> suturesUsedList ) {

        if (suturesUsedList.size() > 4) {
            suturesUsedList.remove(suturesUsedList.size() - 1);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        // The copy is filtered so that "-" entries are left out of the saved string, while the
        // caller's list keeps them. For example, [b, A, -] is saved as "b|A".
        ArrayList<String> suturesToStore = new ArrayList<>(suturesUsedList);
        suturesToStore.removeAll(Collections.singletonList("-"));
        String previousSuturesUsedString = TextUtils.join("|", suturesToStore);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("previousSuturesUsed", previousSuturesUsedString);
        editor.apply();

    }


    /**
     * Each call creates and adds a new HFM entry, so calling it twice logs the procedure twice.
     * The entry's timestamp is the current time in seconds.
     */
    public String generateNote() {
        TermsDB terms = TermsDB.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(LanguageUtils.getFarmLocalisedString(fragmentActivity, R.string.caslicks_placed));
        sb.append(",");
        StringBuilder descSb = new StringBuilder();
        int selected = caslicksToggleButtonGroup.getSelected();
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(fragmentActivity, MareData.HFMProcedure.HFM_CASLICKS,
                UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000L, null,
                UserDetails.getInstance());

        // When no button is selected, no case matches, the description part can stay empty, and
        // the returned note ends with the comma after the placed text.
        switch (selected) {
            case R.id.button_glued:
                descSb.append(" ");
                descSb.append(terms.getTerm(TERM_SCREEN, "Glued", true).toLowerCase());
                descSb.append(",");
                hfmEntry.setOverrideName("Caslicks Glued");
                break;
            case R.id.button_stapled:
                descSb.append(" ");
                descSb.append(terms.getTerm(TERM_SCREEN, "Staples", true).toLowerCase());
                descSb.append(",");
                hfmEntry.setOverrideName("Caslicks Stapled");
                break;

            case R.id.button_sutured:
                descSb.append(" ");
                // For sutures, this step also updates the saved history as a side effect.
                descSb.append(getAndStorePreviousSuturesUsed());
                descSb.append(" ");
                descSb.append(LanguageUtils.getFarmLocalisedString(fragmentActivity, R.string.used));
                descSb.append(",");
                hfmEntry.setOverrideName("Caslicks Sutured");
                break;
        }

        // For example, glued with the description "ok" builds " glued, ok". Glued with no
        // description builds " glued,", and the step below trims its trailing comma.
        if (description.getText().toString().length() > 0) {
            descSb.append(" ");
            descSb.append(description.getText().toString());
        }
        if (descSb.length() > 0 && descSb.toString().endsWith(",")) {
            descSb.setLength(descSb.length() - 1);
        }
        sb.append(descSb);
        // The comment keeps only the description part, while the returned string also starts with
        // the localised placed text and a comma.
        hfmEntry.setComment(descSb.toString());
        mareData.addHfmEntry(hfmEntry, TERM_SCREEN);

        return sb.toString();
    }

    /**
     * True only when one of the three closure buttons is selected.
     */
    public boolean getStitched() {
        switch (caslicksToggleButtonGroup.getSelected()) {
            case R.id.button_sutured:
            case R.id.button_stapled:
            case R.id.button_glued:
                return true;
        }
        return false;
    }

}
