/*
 * Collects semen details for an insemination record on one pager tab and turns them into a
 * sentence for the mare's note. onCreate loads the saved extender history. onCreateView binds the
 * inputs, fills the stallion suggestions from HorseDB and relabels the semen state buttons from
 * TermsDB. onViewCreated may then open the vet picker. generateNote reads every input when called
 * and, as a side effect, moves the entered extender to the front of the history and saves it to
 * default SharedPreferences under "extenderUsedList". The boolean helpers report which inputs hold
 * values, and mareInseminated decides whether any note is produced.
 */
package com.melromex.equitrace.repro.insemination;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SemenQualityFragment extends Fragment {

    /**
     * Screen key passed to every TermsDB lookup in this class, both for button labels and for note
     * wording.
     */
    private static String TERM_SCREEN = "Semen Quality";
    /**
     * Pager holding this tab; the insemination button moves it to page 1. Null when built with the
     * no-argument constructor.
     */
    private final ViewPager2 parentViewPager2;

    /////// Stallion AutoCompleteTextView
    private AutoCompleteTextView autoCompleteStallion;

    /////// Semen State
    private SegmentedGroup segmentedSemenState;

    private DateTimeUtils dateTimeUtils;

    /////// Volume
    private EditText editTextVolume;

    /////// Progressive Motility
    private EditText editTextMotility;

    /////// Centrifuged
    private SegmentedGroup segmentedGroupCentrifuged;

    /////// Extender Used
    private AutoCompleteTextView autoCompleteExtenderUsed;
    /**
     * Recent extenders shown as suggestions; loaded in onCreate and then reordered and trimmed in
     * place by getAndStoreExtenderUsed and storePreviousExtenderUsed.
     */
    private ArrayList<String> extenderUsedList;

    /////// Collected
    private EditText editTextCollected;
    /**
     * Chosen collection time in seconds since the epoch; stays 0 until both pickers complete. Only
     * the formatted text in editTextCollected feeds the note.
     */
    private long selectedCollectedDate = 0;

    /////// Insemination
    private Button inseminationButton;
    /**
     * Starts true; when set false, generateNote returns an empty string whatever the inputs hold.
     */
    private boolean mareInseminated = true;
    /**
     * Supplies the preset stallion and receives the vet chosen in the popup; it must be set before
     * the view is created, since onCreateView and openPreviousVetsDialog call it directly.
     */
    private MareData mareData;

    private VetPopup vetPopup;

    public SemenQualityFragment() {
        super();
        parentViewPager2 = null;
    }
    public SemenQualityFragment(ViewPager2 viewPager2, MareData mareData) {
        super();
        parentViewPager2 = viewPager2;
        this.mareData = mareData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dateTimeUtils = new DateTimeUtils();

        // Needs a Context, which is available here because onCreate runs after the fragment is
        // attached.
        extenderUsedList = loadPreviousExtenderUsed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_semen_quality, container, false);

        ArrayAdapter<String> adapter;

        //// Stallion setup
        autoCompleteStallion = root.findViewById(R.id.autocomplete_stallion);

        /////// Semen State
        segmentedSemenState = root.findViewById(R.id.segmented_semen_state);

        /////// Volume
        editTextVolume = root.findViewById(R.id.edit_text_volume);

        /////// Progressive Motility
        editTextMotility = root.findViewById(R.id.edit_text_progressive_motility);

        /////// Centrifuged
        segmentedGroupCentrifuged = root.findViewById(R.id.segmented_centrifuged);

        /////// Extender Used
        autoCompleteExtenderUsed = root.findViewById(R.id.autocomplete_extender_used);

        /////// Collected
        editTextCollected = root.findViewById(R.id.edit_text_collected);
        editTextCollected.setOnClickListener((View v) -> selectCollectedDate());

        /////// Insemination
        inseminationButton = root.findViewById(R.id.btn_insemination);
        inseminationButton.setOnClickListener((View v) -> {
            parentViewPager2.setCurrentItem(1);  // This jumps to the Insemination tab
        });

        HorseDB horseDB = HorseDB.getInstance();

        // Sire names for the current farm, sorted in place before they back the suggestion list.
        List<String> sires = horseDB.getSires(UserDetails.getInstance().getFarmCode());
        Collections.sort(sires);
        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, sires);
        autoCompleteStallion.setAdapter(adapter);
        // Prefills the stallion only when the mare record already names one; an empty name leaves
        // the field blank.
        if (mareData.getStallion().length() > 0) {
            autoCompleteStallion.setText(mareData.getStallion());
        }

        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, extenderUsedList);
        autoCompleteExtenderUsed.setAdapter(adapter);

        setupTerms(root);

        return root;
    }

    /**
     * Each of the three semen state buttons is found by its id (fresh, chilled, frozen) and given
     * the term looked up for the matching word on this screen.
     */
    public void setupTerms(View root) {
        TermsDB termsDB = TermsDB.getInstance();
        String termFor;

        RadioButton segmentedSemenStateOption = root.findViewById(R.id.btn_fresh);
        RadioButton segmentedGroupCentrifugedOption = root.findViewById(R.id.btn_chilled);
        RadioButton segmentedCervicalExamOption = root.findViewById(R.id.btn_frozen);

        //// Semen State Group
        termFor = "Fresh";
        segmentedSemenStateOption.setText(termsDB.getTerm(TERM_SCREEN, termFor));
        termFor = "Chilled";
        segmentedGroupCentrifugedOption.setText(termsDB.getTerm(TERM_SCREEN, termFor));
        termFor = "Frozen";
        segmentedCervicalExamOption.setText(termsDB.getTerm(TERM_SCREEN, termFor));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation, so a recreated tab can show the vet popup again unless the
        // skip condition in openPreviousVetsDialog holds.
        openPreviousVetsDialog();
    }

    /**
     * Shows a date picker opened on today, then a 24-hour time picker opened on the current time;
     * the value is stored only after both are confirmed.
     */
    public void selectCollectedDate() {

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), (DatePicker datePicker, int selYear, int selMonth, int selDay) -> {

            new TimePickerDialog(getContext(), (timePicker, selHour, selMinute) -> {
                Calendar myCal = Calendar.getInstance();
                // Clearing first zeroes seconds and milliseconds, so picking 14:30 yields an exact
                // minute and a seconds value that is a multiple of 60.
                myCal.clear();
                myCal.set(selYear, selMonth, selDay, selHour, selMinute);
                // Converted from milliseconds to seconds here; updateCollectedDateValue multiplies
                // back by 1000 for display.
                updateCollectedDateValue(myCal.getTime().getTime() / 1000);

            }, hour, minute, true).show();
        }, year, month, day);

        datePickerDialog.show();
    }
    private void updateCollectedDateValue(long collectedDate) {
        selectedCollectedDate = collectedDate;
        editTextCollected.setText(dateTimeUtils.formatFullDateTime(selectedCollectedDate * 1000));
    }

    /**
     * Splits the saved pipe-joined string into a list; with nothing saved, the list starts empty.
     * A "-" entry is appended when fewer than eight items load, so a saved "A|B" gives [A, B, -].
     */
    private ArrayList<String> loadPreviousExtenderUsed() {
        String extenderUsed = null;
        String[] itemsArray;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        extenderUsed = prefs.getString("extenderUsedList", extenderUsed);

        if (extenderUsed == null) {
            return new ArrayList<String>();
        } else {
            itemsArray = extenderUsed.split("\\|");
            ArrayList<String> itemsList = new ArrayList<>(Arrays.asList(itemsArray));
            if (itemsList.size() < 8) {
                itemsList.add("-");
            }
            return itemsList;
        }
    }

    /**
     * Returns the typed extender and records it as most recent. A case-insensitive match is
     * removed before the typed text goes to index 0, so with [Alpha, Beta] and input "beta" the
     * list becomes [beta, Alpha], keeping the new spelling. Empty input returns "" and leaves the
     * history untouched.
     */
    private String getAndStoreExtenderUsed() {
        String key = autoCompleteExtenderUsed.getText().toString();
        int i;

        if (key == null || key.length() == 0) {
            return "";
        } else {
            for (i = 0; i < extenderUsedList.size(); i++) {
                if (extenderUsedList.get(i).compareToIgnoreCase(key) == 0) {
                    extenderUsedList.remove(i);
                    break;
                }
            }

            extenderUsedList.add(0, key);
            storePreviousExtenderUsed(extenderUsedList);

            return key;
        }
    }

    /**
     * Mutates the list it is given, which here is extenderUsedList itself. Every "-" is removed,
     * then at most one entry is dropped from the end when more than four remain. The list is then
     * joined with "|" and saved asynchronously through apply().
     */
    private void storePreviousExtenderUsed(ArrayList<String> keyList) {
        keyList.removeAll(Collections.singletonList("-"));
        if (keyList.size() > 4) {
            keyList.remove(keyList.size() - 1);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String itemsString = TextUtils.join("|", keyList);

        SharedPreferences.Editor spe = prefs.edit();
        spe.putString("extenderUsedList", itemsString);
        spe.apply();
    }

    /**
     * Builds the note in a fixed order: semen state, stallion or generic semen phrase, volume in
     * ml, motility in percent, extender, centrifuged flag, then collection time. Last, it prefixes
     * the localised inseminated-with text if anything was written. Trace: chilled, a stallion, 20
     * ml and centrifuged yes give the prefix, " chilled", the formatted stallion phrase with a
     * comma, " 20 ml," and " centrifuged.".
     */
    protected String generateNote() {
        StringBuilder sbNote = new StringBuilder();
        TermsDB termsDB = TermsDB.getInstance();

        if (mareInseminated) {

            // No case matches when no button is checked, so the state is simply omitted.
            switch (segmentedSemenState.getCheckedRadioButtonId()) {
                case R.id.btn_chilled:
                    sbNote.append(" ");
                    sbNote.append(termsDB.getTerm(TERM_SCREEN, "Chilled", true).toLowerCase());
                    break;
                case R.id.btn_fresh:
                    sbNote.append(" ");
                    sbNote.append(termsDB.getTerm(TERM_SCREEN, "Fresh", true).toLowerCase());
                    break;
                case R.id.btn_frozen:
                    sbNote.append(" ");
                    sbNote.append(termsDB.getTerm(TERM_SCREEN, "Frozen", true).toLowerCase());
                    break;
            }

            if (autoCompleteStallion.getText().length() > 0) {
                sbNote.append(" ");
                sbNote.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.semen_from_stallion), autoCompleteStallion.getText().toString()));
                sbNote.append(",");
            } else if (anyValuesSelected()) {
                sbNote.append(" ");
                sbNote.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.semen));
                sbNote.append(",");
            }

            if (editTextVolume.getText().length() > 0) {
                sbNote.append(" ");
                sbNote.append(editTextVolume.getText().toString());
                sbNote.append(" ml,");
            }

            if (editTextMotility.getText().length() > 0) {
                sbNote.append(" ");
                sbNote.append(editTextMotility.getText().toString());
                sbNote.append("%,");
            }

            if (autoCompleteExtenderUsed.getText().length() > 0) {
                sbNote.append(" ");
                // Calling this writes the extender history to preferences, so each note generation
                // with an extender entered reorders and saves it.
                sbNote.append(getAndStoreExtenderUsed());
                sbNote.append(",");
            }

            switch (segmentedGroupCentrifuged.getCheckedRadioButtonId()) {
                case R.id.centrifuged_no:
                    sbNote.append(" ");
                    sbNote.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.not_centrifuged_lower));
                    sbNote.append(".");
                    break;
                case R.id.centrifuged_yes:
                    sbNote.append(" ");
                    sbNote.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.centrifuged_lower));
                    sbNote.append(".");
                    break;
            }

            // Tidy up the note
            if (sbNote.toString().endsWith(",")) {
                sbNote.setLength(sbNote.length() - 1);
                sbNote.append(".");
            }

            // The collection time is appended after the tidy-up as its own sentence, using the
            // text shown in the field rather than selectedCollectedDate.
            if (editTextCollected.getText().length() > 0) {
                sbNote.append(" ");
                sbNote.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.semen_collected));
                sbNote.append(" ");
                sbNote.append(editTextCollected.getText().toString());
                sbNote.append(".");
            }

            // An empty builder stays empty, so a form with nothing entered gives an empty note
            // without the prefix.
            if (sbNote.length() > 0) {
                sbNote.insert(0, LanguageUtils.getFarmLocalisedString(getActivity(), R.string.inseminated_with));
            }
        }

        return sbNote.toString();
    }

    /**
     * -1 is the id reported when no button in a group is checked; any checked group or non-empty
     * field makes this true.
     */
    public boolean anyValuesSelected() {
        return segmentedSemenState.getCheckedRadioButtonId() != -1 ||
                autoCompleteStallion.getText().length() > 0 ||
                editTextVolume.getText().length() > 0 ||
                editTextMotility.getText().length() > 0 ||
                autoCompleteExtenderUsed.getText().length() > 0 ||
                segmentedGroupCentrifuged.getCheckedRadioButtonId() != -1 ||
                editTextCollected.getText().length() > 0;
    }

    /**
     * True when the stallion field is the only input holding a value.
     */
    public boolean onlyStallionEntered() {
        return stallionEntered() &&
                segmentedSemenState.getCheckedRadioButtonId() == -1 &&
                editTextVolume.getText().length() == 0 &&
                editTextMotility.getText().length() == 0 &&
                autoCompleteExtenderUsed.getText().length() == 0 &&
                segmentedGroupCentrifuged.getCheckedRadioButtonId() == -1 &&
                editTextCollected.getText().length() == 0;
    }

    public boolean anyNonStallionValuesEntered() {
        return segmentedSemenState.getCheckedRadioButtonId() != -1 ||
                editTextVolume.getText().length() > 0 ||
                editTextMotility.getText().length() > 0 ||
                autoCompleteExtenderUsed.getText().length() > 0 ||
                segmentedGroupCentrifuged.getCheckedRadioButtonId() != -1 ||
                editTextCollected.getText().length() > 0;
    }

    public boolean stallionEntered() {
        return autoCompleteStallion.getText().length() > 0;
    }

    public void setMareInseminated(boolean inseminated) {
        mareInseminated = inseminated;
    }

    public boolean isMareInseminated() {
        return mareInseminated;
    }

    /**
     * Offers a vet chooser unless the farm does not require adding a vet and the mare already has
     * one. The popup cannot be cancelled, and picking a vet stores it on mareData and closes the
     * popup.
     */
    public void openPreviousVetsDialog() {

        // Skip the popup when a vet is already set and adding a vet to the exam is not required
        if (!UserDetails.getInstance().isAddVetToExam() && mareData.hasVetName()) {
            return;
        }

        vetPopup = new VetPopup(getActivity(), vet -> {
            mareData.setVetName(vet);
            vetPopup.dismiss();
        });
        vetPopup.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Starts from the popup's current window attributes, widens them to full width with
        // content height, and applies them after show().
        layoutParams.copyFrom(vetPopup.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        vetPopup.show();
        vetPopup.getWindow().setAttributes(layoutParams);
    }
}
