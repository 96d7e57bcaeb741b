package com.melromex.equitrace;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.repro.db.MareData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for choosing a drug for the scanned horse. It sets frequency, duration, joints and vet
 * details, then gives the drug now, schedules it, or records it as given earlier.
 */
public class AddDrugFragment extends Fragment {

    private String microchip;
    private UserDetails userDetails;

    private long scannedTS;
    private Button startAtButton;
    private Button onceOnlyButton;
    private Drug selectedDrug;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private NotesDB notesDB;
    private HorseDrugDB horseDrugDB;

    private Map<String, Drug> drugsByName = new HashMap<>();
    private Map<Integer, Drug> drugsByPk = new HashMap<>();
    private Map<String, Drug> customDrugs = new HashMap<>();
    private Map<String, Integer> frequencyIds = new HashMap<>();

    private HashMap<String, String> previousHISAVets;

    private TextView suggestedTimeText;
    private TextView extraSuggestedTimeText;
    private int extraSuggestedTimeTextHeight;

    private LinearLayout suggestedTimeLayout;
    private LinearLayout suggestedTimeLayoutHisa;

    private boolean fromRepro;
    private MareData mareData;
    private boolean backDate = false;

    private View view;
    private ViewGroup parentView;
    private Button hisaWithdrawalButton;
    private Button buttonScanDrug;
    private TextView hisaDescriptionTextView;
    private TextView hisaDescriptionExtraTextView;

    private boolean applyHISA;

    private FragmentActivity activity;
    private View mainLayout;
    private LinearLayout previouslyGivenDrugsLayout;
    private LinearLayout drugLayout;
    private TextView bestGuessText;
    private TextView basedOnText;
    private TextView drugName;
    private TextView ruleView;
    private AutoCompleteTextView vetEditText;
    private AutoCompleteTextView hisaVetEditText;
    private AutoCompleteTextView reasonForAdministrationNote;
    private AutoCompleteTextView autoCompleteTextView;
    private LinearLayout durationLayout;
    private TextView addDrugDurationOfTreatmentTextView;
    private TextView durationOfTreatmentTextView;
    private TextView durationOfTreatment;
    int prolonged;
    int repeat;
    private int previousDuration;
    private String previousFrequency;
    private ListView previouslyGivenDrugsListView;
    private List<HorsePendingAdminDrug> previouslyGivenDrugs;
    private PreviousGivenDrugsArrayAdapter previousGivenDrugsArrayAdapter;
    private String delayedString;
    private String repeatString;
    private TextView labelView;
    private Button batchExpiry;
    private Horse horse;
    private DrugScanner drugScanner;
    private Rule rule;
    private UsState state;

    private LinearLayout jointsLayout;
    private LinearLayout jointEntryLayout;
    private LinearLayout foreOnlyLayout;
    private LinearLayout hindOnlyLayout;
    private LinearLayout foreHindCommonLayout;
    private LinearLayout headSpineLayout;
    private LinearLayout jointActions;
    private TextView selectedJointsSummary;
    private EditText editTextFore;
    private EditText editTextHind;
    private ArrayList<ToggleButton> foreOnlyButtons;
    private ArrayList<ToggleButton> hindOnlyButtons;
    private ArrayList<ToggleButton> foreHindCommonButtons;
    private TextView[] treatmentTimesTextViews;
    private HashMap<String, String> viewDictionary;
    private HashMap<String, Integer> jointOrderDictionary;
    private HashMap<String, Integer> jointColorDictionary;
    private HashMap<String, String> jointAbbrevDictionary;
    private ArrayList<String> reasonList;
    private boolean drugAdministered;
    private DateTimeUtils dateTimeUtils;
    private ToggleButton buttonIntraUterine;
    private LinearLayoutCompat layoutIntraUterine;
    private String customLabel;
    private List<String> frequencyOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_drug, container, false);

        activity = getActivity();
        drugScanner = new DrugScanner(activity);
        dateTimeUtils = new DateTimeUtils(activity);

        parentView = (ViewGroup) activity.getWindow().getDecorView().getRootView();

        drugLayout = view.findViewById(R.id.add_drug_details_layout);

        jointsLayout = view.findViewById(R.id.joint_details_layout);
        foreOnlyLayout = view.findViewById(R.id.foreOnlyOptions);
        hindOnlyLayout = view.findViewById(R.id.hindOnlyOptions);
        foreHindCommonLayout = view.findViewById(R.id.foreHindCommonOptions);
        headSpineLayout = view.findViewById(R.id.headSpineOptions);
        jointActions = view.findViewById(R.id.jointActions);
        jointEntryLayout = view.findViewById(R.id.joint_entry_layout);
        selectedJointsSummary = view.findViewById(R.id.selectedSummary);

        basedOnText = view.findViewById(R.id.based_on_text);
        bestGuessText = view.findViewById(R.id.best_guess_text);
        previouslyGivenDrugsLayout = view.findViewById(R.id.previously_given_drugs_layout);
        showPreviouslyDrugsLayout();

        drugName = view.findViewById(R.id.add_drug_drug_name);

        mainLayout = (View) view.findViewById(R.id.add_drug_main_layout);

        suggestedTimeLayout = view.findViewById(R.id.suggested_time_layout);
        suggestedTimeLayoutHisa = view.findViewById(R.id.suggested_time_layout_hisa);
        hisaWithdrawalButton = view.findViewById(R.id.hisa_withdrawal_button);

        hisaDescriptionTextView = view.findViewById(R.id.hisa_description);
        hisaDescriptionExtraTextView = view.findViewById(R.id.hisa_description_extra_text);

        suggestedTimeText = view.findViewById(R.id.add_drug_suggested_time_days);
        extraSuggestedTimeText = view.findViewById(R.id.add_drug_suggested_extra_text);
        extraSuggestedTimeTextHeight = 90;

        // Back-dating is off unless the launching intent sets "backdate".
        Bundle extras = getActivity().getIntent().getExtras();
        // Extras can be absent, and then back-dating stays off.
        if (extras != null) {
            backDate = extras.getBoolean("backdate", false);
        }
        layoutIntraUterine = view.findViewById(R.id.layout_intra_uterine);
        // fromRepro and mareData are not set anywhere in this method. They must be assigned before
        // the view is created, or the intra-uterine row, the start-at visibility and the vet
        // prefill keep their defaults.
        if (fromRepro) {
            layoutIntraUterine.setVisibility(View.VISIBLE);
        }
        buttonIntraUterine = view.findViewById(R.id.button_intra_uterine);
        // The intra-uterine toggle is wired up whether or not its row is shown.
        buttonIntraUterine.setOnClickListener(v -> intraUterinePressed());

        labelView = view.findViewById(R.id.add_drug_label);
        batchExpiry = view.findViewById(R.id.add_drug_batch_expiry);

        ruleView = view.findViewById(R.id.add_drug_rule_guidance);
        TextView treatmentTimes1 = view.findViewById(R.id.treatmentTimes1);
        TextView treatmentTimes2 = view.findViewById(R.id.treatmentTimes2);
        TextView treatmentTimes3 = view.findViewById(R.id.treatmentTimes3);
        TextView treatmentTimes4 = view.findViewById(R.id.treatmentTimes4);

        foreHindCommonButtons = new ArrayList<>();
        foreHindCommonButtons.add((ToggleButton) view.findViewById(R.id.coffin));
        foreHindCommonButtons.add((ToggleButton) view.findViewById(R.id.navicular));
        foreHindCommonButtons.add((ToggleButton) view.findViewById(R.id.pastern));
        foreHindCommonButtons.add((ToggleButton) view.findViewById(R.id.fetlock));
        foreHindCommonButtons.add((ToggleButton) view.findViewById(R.id.proximalSP));

        foreOnlyButtons = new ArrayList<>();
        foreOnlyButtons.add((ToggleButton) view.findViewById(R.id.middleCarpal));
        foreOnlyButtons.add((ToggleButton) view.findViewById(R.id.antebrach));
        foreOnlyButtons.add((ToggleButton) view.findViewById(R.id.elbow));
        foreOnlyButtons.add((ToggleButton) view.findViewById(R.id.shoulder));

        editTextFore = view.findViewById(R.id.edit_text_fore);
        editTextFore.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextFore.setSingleLine(true);
        editTextFore.setOnEditorActionListener((v, actionId, event) -> {
            // && binds tighter than ||, so the Enter-key test only applies when an event is
            // present. IME search and done actions can arrive with a null event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Shift+Enter falls through and returns false, so it is not treated as applying
                // the entry.
                if (event == null || !event.isShiftPressed()) {
                    // search, done or enter without shift - apply the custom joint entry
                    customJointModfied(v);
                    hideKeyboard(getContext());
                    return true; // consume.
                }
            }
            return false; // pass on to other listeners.
        });

        hindOnlyButtons = new ArrayList<>();
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.tarsoMetatarsal));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.distalIntertarsal));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.tibioTarsal));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.femoroPatella));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.lateralFemorotibial));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.medialFemorotibial));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.hip));

        editTextHind = view.findViewById(R.id.edit_text_hind);
        // Unlike the fore field, no IME option or single-line mode is set on this field here. The
        // same search, done or Enter handling still applies.
        editTextHind.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event == null || !event.isShiftPressed()) {
                    // search, done or enter without shift - apply the custom joint entry
                    customJointModfied(v);
                    hideKeyboard(getContext());
                    return true; // consume.
                }
            }
            return false; // pass on to other listeners.
        });

        // Kept in display order so the treatment-time updates can fill the views one by one.
        treatmentTimesTextViews = new TextView[]{treatmentTimes1, treatmentTimes2, treatmentTimes3, treatmentTimes4};
        startAtButton = view.findViewById(R.id.add_drug_start_at);
        if (mareData != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout while a check is
            // in progress, so the controls around it do not shift.
            startAtButton.setVisibility(mareData.getInProgressCheckTS() > 0 ? View.INVISIBLE : View.VISIBLE);
        }
        vetEditText = view.findViewById(R.id.vet);
        hisaVetEditText = view.findViewById(R.id.hisa_number_prescribing_vet_autocomplete_textview);
        if (mareData != null) {
            hisaVetEditText.setText(mareData.getVetName());
        }

        TextView hisaPrescribingVetLabel = view.findViewById(R.id.hisa_number_prescribing_vet_textview);
        setListenerOnVet();

        Intent intent = activity.getIntent();
        microchip = intent.getStringExtra("microchip");
        // 0 when the launching intent carries no scan time.
        scannedTS = intent.getLongExtra("scanned_ts", 0);
        horse = HorseDB.getInstance().getHorse(microchip);

        drugsByName = DrugsDB.getInstance(activity).getAllDrugsByName();
        drugsByPk = DrugsDB.getInstance(activity).getAllDrugsByPk();
        customDrugs = getPreviousCustomDrugsMap();
        // Custom drugs are added after the built-in ones, so a custom drug with the same name
        // replaces the built-in entry in name lookups and the search list. Lookups by primary key
        // still see only the built-in drugs.
        drugsByName.putAll(customDrugs);

        // Load errors are dropped so the screen still opens. previousHISAVets is read straight
        // after this block: its keys feed the vet suggestions and its values feed the HISA number
        // suggestions.
        try {
            getPreviousVets();
        } catch (Exception e) {
            // ignored
        }
        ArrayList<String> previousVetsList = new ArrayList<>(previousHISAVets.keySet());
        ArrayAdapter<String> vetAdapter;
        vetAdapter = new ArrayAdapter<>(activity,
                R.layout.spinner_item, previousVetsList);
        vetEditText.setAdapter(vetAdapter);
        // Vet suggestions appear only after three typed characters. Reasons below use a threshold
        // of one.
        vetEditText.setThreshold(3);
        vetEditText.setGravity(Gravity.TOP);

        userDetails = UserDetails.getInstance();
        // HISA handling applies only when all three hold: the device is in the USA, this horse has
        // HISA, and the user has HISA enabled. Otherwise the HISA vet field and its label are
        // hidden.
        applyHISA = HisaUtils.isUSA(getContext()) && horse.hasHISA() && userDetails.isHisaEnabled();

        if (applyHISA) {
            TextView drugAdministeredForLabel = (TextView) view.findViewById(R.id.reason_for_administration_textview);
            drugAdministeredForLabel.setText(R.string.condition_treated);
            hisaPrescribingVetLabel.setVisibility(View.VISIBLE);

            ArrayList<String> previousHISAVetsValues = new ArrayList<>(previousHISAVets.values());
            ArrayAdapter<String> hisaVetAdapter;
            hisaVetAdapter = new ArrayAdapter<>(activity,
                    R.layout.spinner_item, previousHISAVetsValues);
            hisaVetEditText.setAdapter(hisaVetAdapter);
            hisaVetEditText.setThreshold(3);
            hisaVetEditText.setGravity(Gravity.TOP);
            hisaVetEditText.setVisibility(View.VISIBLE);
            // The watcher is given "P" as the prefix for HISA numbers in this field.
            hisaVetEditText.addTextChangedListener(HisaUtils.hisaNumberTextWatcher(hisaVetEditText, "P"));
            // hasFocus is not checked, so an empty field is seeded with "P-" both when focus
            // arrives and when it leaves.
            hisaVetEditText.setOnFocusChangeListener((view, hasFocus) -> {
                if (hisaVetEditText.length() == 0) {
                    hisaVetEditText.setText("P-");
                }
            });
            // Picking a vet name fills in the HISA number stored for that name. A name with no
            // stored number clears the field instead of keeping the old number. The lambda's view
            // parameter shadows the fragment's view field.
            vetEditText.setOnItemClickListener((parent, view, position, id) -> {
                String hisaNumber = previousHISAVets.get(((TextView) view).getText().toString());
                hisaVetEditText.setText(hisaNumber == null ? "" : hisaNumber);
            });
        } else {
            hisaVetEditText.setVisibility(View.GONE);
            hisaPrescribingVetLabel.setVisibility(View.GONE);
        }

        delayedString = getString(R.string.delayed);
        repeatString = getString(R.string.repeat);

        customLabel = activity.getString(R.string.custom);
        // The position in this list is the frequency id, so reordering or inserting entries
        // changes every id after that point. For example, "q8h" is 6 and "q24h" is 9, with 17
        // entries from 0 to 16. Entry 0 is the localized custom label, so its key depends on the
        // device language.
        frequencyOptions = Arrays.asList(
                customLabel, "q1h", "q2h", "q3h", "q4h",
                "q6h", "q8h", "q12h", "q18h", "q24h",
                "q36h", "q48h", "q3d", "q4d", "q5d",
                "q7d", "q28d");

        // Builds the reverse lookup from frequency label to its position.
        for (int i = 0; i < frequencyOptions.size(); i++) {
            String frequency = frequencyOptions.get(i);
            frequencyIds.put(frequency, i);
        }

        notesDB = NotesDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();

        // View codes used as prefixes in the joint order keys below and as keys for the joint
        // colours.
        viewDictionary = new HashMap<String, String>() {
            {
                put("LF", "Left Fore");
                put("RF", "Right Fore");
                put("LH", "Left Hind");
                put("RH", "Right Hind");
                put("HS", "Head & Spine");
            }
        };

        jointColorDictionary = new HashMap<String, Integer>() {
            {
                put("LF", getResources().getColor(R.color.LF));
                put("RF", getResources().getColor(R.color.RF));
                put("LH", getResources().getColor(R.color.LH));
                put("RH", getResources().getColor(R.color.RH));
                put("HS", getResources().getColor(R.color.HS));
            }
        };

        // Keys are "<view code>:<joint label>" and must match the label text exactly, including
        // the space after the hyphen in names such as "Tarso- metatarsal". The values give a fixed
        // display order: LF 0-8, RF 9-17, LH 18-29, RH 30-41, HS 42-50. A key spelled any other
        // way has no entry.
        jointOrderDictionary = new HashMap<String, Integer>() {
            {
                put("LF:Coffin", 0);
                put("LF:Navicular", 1);
                put("LF:Pastern", 2);
                put("LF:Fetlock", 3);
                put("LF:Proximal Suspensory", 4);
                put("LF:Middle Carpal", 5);
                put("LF:Radiocarpal", 6);
                put("LF:Elbow", 7);
                put("LF:Shoulder", 8);
                put("RF:Coffin", 9);
                put("RF:Navicular", 10);
                put("RF:Pastern", 11);
                put("RF:Fetlock", 12);
                put("RF:Proximal Suspensory", 13);
                put("RF:Middle Carpal", 14);
                put("RF:Radiocarpal", 15);
                put("RF:Elbow", 16);
                put("RF:Shoulder", 17);
                put("LH:Coffin", 18);
                put("LH:Navicular", 19);
                put("LH:Pastern", 20);
                put("LH:Fetlock", 21);
                put("LH:Proximal Suspensory", 22);
                put("LH:Tarso- metatarsal", 23);
                put("LH:Distal Intertarsal", 24);
                put("LH:Tibio- Tarsal", 25);
                put("LH:Femoro- patellar", 26);
                put("LH:Lateral femorotibial", 27);
                put("LH:Medial femorotibial", 28);
                put("LH:Hip", 29);
                put("RH:Coffin", 30);
                put("RH:Navicular", 31);
                put("RH:Pastern", 32);
                put("RH:Fetlock", 33);
                put("RH:Proximal Suspensory", 34);
                put("RH:Tarso- metatarsal", 35);
                put("RH:Distal Intertarsal", 36);
                put("RH:Tibio- Tarsal", 37);
                put("RH:Femoro- patellar", 38);
                put("RH:Lateral femorotibial", 39);
                put("RH:Medial femorotibial", 40);
                put("RH:Hip", 41);
                put("HS:Left Temporomandibular", 42);
                put("HS:Right Temporomandibular", 43);
                put("HS:Cervical Vertebrae", 44);
                put("HS:Thoracic Articular Facet Joints", 45);
                put("HS:Thoracic Interspinous Spaces", 46);
                put("HS:Lumbar Articular Facet Joints", 47);
                put("HS:Lumbar Interspinous Spaces", 48);
                put("HS:Left Sacro-Iliac", 49);
                put("HS:Right Sacro-Iliac", 50);
            }
        };

        // Keyed by the joint label without the view prefix. Labels not listed, such as "Coffin",
        // have no abbreviation here.
        jointAbbrevDictionary = new HashMap<String, String>() {
            {
                put("Proximal Suspensory", "Prox. Susp");
                put("Middle Carpal", "Med. Carpal");
                put("Tarso- metatarsal", "TMT");
                put("Distal Intertarsal", "DIT");
                put("Tibio- Tarsal", "Tibiotarsal");
                put("Femoro- patellar", "FP");
                put("Lateral femorotibial", "Lat. FT");
                put("Medial femorotibial", "Med. FT");
                put("Left Temporomandibular", "Left TMJ");
                put("Right Temporomandibular", "Right TMJ");
                put("Cervical Vertebrae", "Cervical Vert");
                put("Thoracic Articular Facet Joints", "Thoracic facets");
                put("Thoracic Interspinous Spaces", "Thoracic Interspinous");
                put("Lumbar Articular Facet Joints", "Lumbar facets");
                put("Lumbar Interspinous Spaces", "Lumbar Interspinous");
                put("Left Sacro-Iliac", "Left SI");
                put("Right Sacro-Iliac", "Right SI");
            }
        };

        // A rule and state stored for this horse take precedence over the user's defaults. Both
        // always come from the same source, never one from each.
        HorseRule hr = horseDrugDB.getHorseRule(microchip);
        if (hr != null) {
            rule = hr.getRule();
            state = hr.getState();
        } else {
            rule = userDetails.getDefaultRule();
            state = userDetails.getDefaultState();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The list shows the horse's administered drugs after duplicates are removed.
        previouslyGivenDrugs = deDuplicateRecentDrugs(horseDrugDB.getAdministeredDrugs(horse,true, true), 10);
        previouslyGivenDrugsListView = view.findViewById(R.id.previously_given_drugs);
        previousGivenDrugsArrayAdapter = new PreviousGivenDrugsArrayAdapter(activity, this, 3, previouslyGivenDrugs, fromRepro);
        previouslyGivenDrugsListView.setAdapter(previousGivenDrugsArrayAdapter);

        // Sorted so the suggestions, custom drugs included, appear alphabetically.
        ArrayList<String> drugNames = new ArrayList<>(drugsByName.keySet());
        Collections.sort(drugNames);
        autoCompleteTextView = view.findViewById(R.id.searchAutoBox);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(activity,
                R.layout.spinner_item, drugNames);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each keystroke posts its own check 300 ms later, so the autocomplete popup has
                // time to filter first. The custom drug button shows only when the typed text is
                // long enough to filter but no suggestion popup is open, meaning nothing in the
                // drug list matched. Earlier posts are not cancelled, so the last one to run
                // decides.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (autoCompleteTextView.enoughToFilter() && !autoCompleteTextView.isPopupShowing() && !autoCompleteTextView.isPerformingCompletion()) {
                            Button button = view.findViewById(R.id.customDrugButton);
                            button.setVisibility(View.VISIBLE);
                        } else {
                            Button button = view.findViewById(R.id.customDrugButton);
                            button.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 300);
            }
        });
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    // The keyboard is hidden before showing the selection so it does not cover the
                    // drug details.
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                String item = (String) adapter.getItem(position);
                // The pending drug is updated from the chosen name before any view is shown,
                // because both the joint selector and the information view use it. Joint drugs go
                // to joint selection first.
                selectedDrug = drugsByName.get(item);
                updateSelectedHorsePendingAdminDrug(item);

                if (selectedDrug.isJointDrug()) {
                    showJointSelector();
                } else {
                    showSelectedDrugInformation();
                }
            }
        });

        reasonList = this.loadReasonsForAdministration();
        reasonForAdministrationNote = view.findViewById(R.id.reason_for_administration);

        // This hint depends only on the device being in the USA, not on HISA applying to this
        // horse.
        if (HisaUtils.isUSA(getContext())) {
            reasonForAdministrationNote.setHint(R.string.required_for_HISA_unless_noted_elsewhere);
        }
        ArrayAdapter<String> reasonsAdapter;
        reasonsAdapter = new ArrayAdapter<>(activity,
                R.layout.spinner_item, reasonList);
        reasonForAdministrationNote.setAdapter(reasonsAdapter);
        reasonForAdministrationNote.setThreshold(1);
        reasonForAdministrationNote.setGravity(Gravity.TOP);
        reasonForAdministrationNote.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                String item = (String) reasonsAdapter.getItem(position);

                reasonForAdministrationNote.setText(item);
            }
        });
        setListenerOnNotesForAdministration();

        durationLayout = view.findViewById(R.id.duration_layout);
        addDrugDurationOfTreatmentTextView = view.findViewById(R.id.time_period_text_view);
        durationOfTreatmentTextView = view.findViewById(R.id.duration_of_treatment_text_view);

        durationOfTreatment = view.findViewById(R.id.add_drug_duration_of_treatment);
        durationOfTreatment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field leaves the stored duration unchanged. A value sets the duration
                // on the pending drug, turns the background back to white and recomputes
                // withdrawal time. This needs a pending drug, which exists only once a drug has
                // been chosen.
                String days = durationOfTreatment.getText().toString();
                if (!days.isEmpty()) {
                    int durationInt = Integer.parseInt(days);
                    selectedHorsePendingAdminDrug.setDuration(durationInt);
                    durationOfTreatment.setBackgroundColor(activity.getColor(R.color.white));

                    updateWithdrawalTime();
                }
            }
        });

        onceOnlyButton = view.findViewById(R.id.once_only_button);
        // Switching once-only on saves the current duration and frequency so they can be restored
        // when it is switched off. Repeat days, repeat and prolonged are zeroed, and switching off
        // does not restore them. A null saved frequency leaves the current one in place.
        onceOnlyButton.setOnClickListener(v -> {
            if (onceOnlyButton.isSelected()) {
                onceOnlyButton.setSelected(false);
                selectedHorsePendingAdminDrug.setDuration(previousDuration);
                if (previousFrequency != null) {
                    selectedHorsePendingAdminDrug.setFrequency(previousFrequency);
                }
            } else {
                previousDuration = selectedHorsePendingAdminDrug.getDuration();
                previousFrequency = selectedHorsePendingAdminDrug.getFrequency();
                selectedHorsePendingAdminDrug.setFrequency("once");
                selectedHorsePendingAdminDrug.setDuration(0);
                selectedHorsePendingAdminDrug.setRepeatDays(0);
                repeat = 0;
                selectedHorsePendingAdminDrug.setRepeat(repeat);
                prolonged = 0;

                onceOnlyButton.setSelected(true);
            }

            // Once the state above has changed, every dependent view is refreshed: day count
            // visibility, duration, treatment times, start-at text and dose label.
            showHideNumberOfDays();
            resetDuration();
            updateTreatmentTimesTexts();
            updateStartAtTimeButton();
            updateDoseLabel(labelView);
        });

        // -1 means no drug was passed in. Unlike a pick from the search box, this path always
        // shows the drug information, even for a joint drug, and never opens the joint selector.
        int selectedDrugPK = intent.getIntExtra("SELECTED_DRUG_PK", -1);
        if (selectedDrugPK != -1) {
            String drugName = intent.getStringExtra("SELECTED_DRUG_NAME");
            selectedDrug = drugsByPk.get(selectedDrugPK);
            updateSelectedHorsePendingAdminDrug(drugName);
            showSelectedDrugInformation();
        }

        buttonScanDrug = view.findViewById(R.id.scanDrug);
        buttonScanDrug.setOnClickListener(v -> scanBarcode());

        final Button customDrugButton = view.findViewById(R.id.customDrugButton);
        customDrugButton.setOnClickListener(v -> customDrugClicked());

        final View editTextView = view.findViewById(R.id.edit);
        editTextView.setOnClickListener(v -> openFrequencySettings());

        final View changeRule = view.findViewById(R.id.changeRule);
        changeRule.setOnClickListener(v -> changeRule());

        final View edit2View = view.findViewById(R.id.edit2);
        edit2View.setOnClickListener(v -> openFrequencySettings());

        hisaWithdrawalButton.setOnClickListener(v -> openHisaWithdrawalSettings());

        View giveNowLayout = view.findViewById(R.id.giveNowLayout);
        // Back-dating swaps the actions: give-now is hidden and record-previous-treatment is
        // shown, and without back-dating it is the other way round. Only one of the two is ever
        // visible.
        giveNowLayout.setVisibility(backDate ? View.GONE : View.VISIBLE);
        final View giveNowButton = view.findViewById(R.id.giveNow);
        giveNowButton.setOnClickListener(v -> giveNow());

        // This is the same view as startAtButton, looked up again only to attach the click
        // handler.
        Button startAtBtn = view.findViewById(R.id.add_drug_start_at);
        startAtBtn.setOnClickListener(v -> startAt());

        final View recordTreatmentButton = view.findViewById(R.id.record_previous_treatment_button);
        recordTreatmentButton.setVisibility(backDate ? View.VISIBLE : View.GONE);
        recordTreatmentButton.setOnClickListener(v -> recordPreviousTreatmentPressed());

        final View leftForeButton = view.findViewById(R.id.leftForeView);
        leftForeButton.setOnClickListener(v -> leftFore());

        final View rightForeButton = view.findViewById(R.id.rightForeView);
        rightForeButton.setOnClickListener(v -> rightFore());

        final View leftHindButton = view.findViewById(R.id.leftHindView);
        leftHindButton.setOnClickListener(v -> leftHind());

        final View rightHindButton = view.findViewById(R.id.rightHindView);
        rightHindButton.setOnClickListener(v -> rightHind());

        final View headSpineButton = view.findViewById(R.id.headSpineView);
        headSpineButton.setOnClickListener(v -> headSpine());

        // Buttons for joints
        final Button coffinButton = view.findViewById(R.id.coffin);
        coffinButton.setOnClickListener(this::jointPressed);

        final Button navicularButton = view.findViewById(R.id.navicular);
        navicularButton.setOnClickListener(this::jointPressed);

        final Button pasternButton = view.findViewById(R.id.pastern);
        pasternButton.setOnClickListener(this::jointPressed);

        final Button fetlockButton = view.findViewById(R.id.fetlock);
        fetlockButton.setOnClickListener(this::jointPressed);

        final Button proximalSPButton = view.findViewById(R.id.proximalSP);
        proximalSPButton.setOnClickListener(this::jointPressed);

        final Button middleCarpalButton = view.findViewById(R.id.middleCarpal);
        middleCarpalButton.setOnClickListener(this::jointPressed);

        final Button antebrachButton = view.findViewById(R.id.antebrach);
        antebrachButton.setOnClickListener(this::jointPressed);

        final Button elbowButton = view.findViewById(R.id.elbow);
        elbowButton.setOnClickListener(this::jointPressed);

        final Button shoulderButton = view.findViewById(R.id.shoulder);
        shoulderButton.setOnClickListener(this::jointPressed);

        final Button tarsoMetatarsalButton = view.findViewById(R.id.tarsoMetatarsal);
        tarsoMetatarsalButton.setOnClickListener(this::jointPressed);

        final Button distalIntertarsalButton = view.findViewById(R.id.distalIntertarsal);
        distalIntertarsalButton.setOnClickListener(this::jointPressed);

        final Button tibioTarsalButton = view.findViewById(R.id.tibioTarsal);
        tibioTarsalButton.setOnClickListener(this::jointPressed);

        final Button femoroPatellaButton = view.findViewById(R.id.femoroPatella);
        femoroPatellaButton.setOnClickListener(this::jointPressed);

        final Button lateralFemorotibialButton = view.findViewById(R.id.lateralFemorotibial);
        lateralFemorotibialButton.setOnClickListener(this::jointPressed);

        final Button medialFemorotibialButton = view.findViewById(R.id.medialFemorotibial);
        medialFemorotibialButton.setOnClickListener(this::jointPressed);

        final Button hipButton = view.findViewById(R.id.hip);
        hipButton.setOnClickListener(this::jointPressed);

        final View leftTemporoButton = view.findViewById(R.id.leftTemporo);
        leftTemporoButton.setOnClickListener(this::jointPressed);

        final View rightTemporoButton = view.findViewById(R.id.rightTemporo);
        rightTemporoButton.setOnClickListener(this::jointPressed);

        final View cervicalVertButton = view.findViewById(R.id.cervicalVert);
        cervicalVertButton.setOnClickListener(this::jointPressed);

        final View thoracicArticButton = view.findViewById(R.id.thoracicArtic);
        thoracicArticButton.setOnClickListener(this::jointPressed);

        final View thoracicInterButton = view.findViewById(R.id.thoracicInter);
        thoracicInterButton.setOnClickListener(this::jointPressed);

        final View lumbarArticButton = view.findViewById(R.id.lumbarArtic);
        lumbarArticButton.setOnClickListener(this::jointPressed);

        final View lumbarInterButton = view.findViewById(R.id.lumbarInter);
        lumbarInterButton.setOnClickListener(this::jointPressed);

        final View leftSacroButton = view.findViewById(R.id.leftSacro);
        leftSacroButton.setOnClickListener(this::jointPressed);

        // The id is spelled rightScaro in the layout and is used here as it stands.
        final View rightSacroButton = view.findViewById(R.id.rightScaro);
        rightSacroButton.setOnClickListener(this::jointPressed);

        // Joint selection and amount actions
        final View cancelButton = view.findViewById(R.id.cancelJoints);
        cancelButton.setOnClickListener(v -> cancelJoints());

        final View doneButton = view.findViewById(R.id.jointDone);
        doneButton.setOnClickListener(v -> jointDone());

        final View copyAroundJointButton = view.findViewById(R.id.copyAmountButton);
        copyAroundJointButton.setOnClickListener(v -> copyAmountToAll());

        final View changeJointsView = view.findViewById(R.id.changeJoints);
        changeJointsView.setOnClickListener(v -> cancelClicked());

        final View okJointsButton = view.findViewById(R.id.jointAmountOk);
        okJointsButton.setOnClickListener(v -> okClicked());

        // Reset each time the view is created, so nothing counts as administered until an action
        // records it.
        drugAdministered = false;

        return view;
    }

}
