/*
 * Lets the user build the list of medications for a procedure held by the host
 * CreateProcedureActivity. Drugs come from three places: the autocomplete search over database and
 * stored custom drugs, a barcode scan, or a custom-drug dialog. A drug flagged as a joint drug
 * first goes through a joint selector, where the user picks limb or head-and-spine views, picks
 * joints and enters an amount for each joint. Every path ends in MedicationDrugFragment, whose add
 * callback appends a HorsePendingAdminDrug to the activity's shared list shown in the
 * RecyclerView. init must run before onCreateView, which dereferences the activity right away.
 */
package com.melromex.equitrace.vaccines;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.BarcodeDrug;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugScanner;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.JointAmount;
import com.melromex.equitrace.JointAmountArrayAdapter;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.CreateProcedureActivity;
import com.melromex.equitrace.treatments.FrequencyHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddMedicationsFragment extends Fragment {
    RecyclerView recyclerView;

    MedicationDrugFragment medicationDrugFragment;
    AutoCompleteTextView searchDrugsAutocompleteTextView;
    Button scanDrugButton;
    Button customDrugButton;
    private ScrollView jointsScroll;
    private LinearLayout jointsLayout;
    private LinearLayout foreOnlyLayout;
    private LinearLayout hindOnlyLayout;
    private LinearLayout foreHindCommonLayout;
    private LinearLayout headSpineLayout;
    private LinearLayout jointActions;
    private LinearLayout jointEntryLayout;
    private EditText editTextFore;
    private EditText editTextHind;
    private ArrayList<ToggleButton> foreHindCommonButtons;
    private ArrayList<ToggleButton> foreOnlyButtons;
    private ArrayList<ToggleButton> hindOnlyButtons;

    /**
     * Selected joints keyed as "<view code>:<joint name>", for example "LF:Coffin", each mapped to
     * the placeholder -1f. Real amounts live in the JointAmount adapter, not here.
     */
    private HashMap<String, Float> jointMap;
    private JointAmountArrayAdapter jointAmountArrayAdapter;
    /**
     * Last non-empty amount parsed in jointAmountEntered, applied to every joint by
     * copyAmountToAll; reset to null by clearJointsValues.
     */
    private Float lastJointAmount;
    /**
     * Text of the free-typed joint, kept so that clearing the field can remove the same keys it
     * added.
     */
    private String customJoint;
    private String jointsString;
    /**
     * Joint keys collected by okClicked; replaced with a fresh list by showJointSelector and
     * clearJointsValues.
     */
    private ArrayList<String> jointArray;
    /**
     * Two-letter view code to the heading shown above each joint in the amount list.
     */
    private HashMap<String, String> viewDictionary;
    /**
     * Keyed by joint name without the "XX:" prefix; a missing entry means the full name is shown.
     */
    private HashMap<String, String> jointAbbrevDictionary;
    private HashMap<String, Integer> jointColorDictionary;
    /**
     * Sort rank for every built-in "view:joint" key, read by sortJointKeys; custom joints have no
     * rank.
     */
    private HashMap<String, Integer>  jointOrderDictionary;

    private TextView selectedJointsSummary;

    private Button doneMedicationsButton;

    private DrugScanner drugScanner;
    /**
     * Starts as the database drugs; custom drugs are merged in by onCreateView, and the merged map
     * backs the autocomplete list.
     */
    private Map<String,Drug> drugsByName = new HashMap<>();
    private Map<Integer, Drug> drugsByPk = new HashMap<>();
    private Map<String, Drug> customDrugs = new HashMap<String, Drug>();
    /**
     * Set only when a joint drug is picked from the search list; read by showAmountDialog and
     * okClicked, and cleared by clearJointsValues.
     */
    private Drug selectedDrug;
    private CreateProcedureActivity createProcedureActivity;
    ActivityResultLauncher<Intent> barcodeReaderResultLauncher;
    LinearLayoutCompat addMedicationDrugLayout;

    ChosenDrugsListAdapter chosenDrugsListAdapter;

    // Joints
    private int selectedView;
    /**
     * Codes of the views the next joint toggle applies to: any mix of "LF", "RF", "LH" and "RH",
     * or "HS" alone.
     */
    private HashSet<String> selectedViews;
    private View view;

    private static final int LEFT_FORE = 1;
    private static final int LEFT_HIND = 2;
    private static final int RIGHT_FORE = 3;
    private static final int RIGHT_HIND = 4;
    private static final int HEAD_SPINE = 5;
    /**
     * Passed as the second argument of the JointAmountArrayAdapter constructor.
     */
    private static final int JOINT_AMOUNTS = 6;

    public AddMedicationsFragment() {
        // Registered in the constructor because the Activity Result API needs launchers registered
        // before the fragment reaches STARTED. A cancelled scan, or any other non-OK result, is
        // ignored.
        barcodeReaderResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        processBarcodeInformation(result.getData());
                    }
                });
    }

    /**
     * Must be called before the view is created; onCreateView, addDrug and several later methods
     * dereference this field.
     */
    public void init(CreateProcedureActivity createProcedureActivity){
        this.createProcedureActivity = createProcedureActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires every button of the layout to its handler, loads the drug lists, and attaches the
        // chosen-drugs list and the child drug-details fragment. Finally it builds the joint
        // lookup tables.
        view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_add_medications, container, false);
        scanDrugButton = view.findViewById(R.id.scan_drug);
        scanDrugButton.setOnClickListener(v -> {
            scanBarcode();
        });
        customDrugButton = view.findViewById(R.id.custom_drug_button);
        customDrugButton.setOnClickListener(v -> customDrugClicked());

        jointsScroll = view.findViewById(R.id.joint_details_scroll);
        jointsLayout = view.findViewById(R.id.joint_details_layout);
        foreOnlyLayout = view.findViewById(R.id.foreOnlyOptions);
        hindOnlyLayout = view.findViewById(R.id.hindOnlyOptions);
        foreHindCommonLayout = view.findViewById(R.id.foreHindCommonOptions);
        headSpineLayout = view.findViewById(R.id.headSpineOptions);
        jointActions = view.findViewById(R.id.jointActions);
        jointEntryLayout = view.findViewById(R.id.joint_entry_layout);

        selectedJointsSummary = view.findViewById(R.id.selectedSummary);

        view.findViewById(R.id.leftForeView).setOnClickListener(v -> leftFore());
        view.findViewById(R.id.rightForeView).setOnClickListener(v -> rightFore());
        view.findViewById(R.id.leftHindView).setOnClickListener(v -> leftHind());
        view.findViewById(R.id.rightHindView).setOnClickListener(v -> rightHind());
        view.findViewById(R.id.headSpineView).setOnClickListener(v -> headSpine());

        // Every joint toggle shares jointPressed, which reads the joint name from the button text
        // rather than from the id.
        view.findViewById(R.id.coffin).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.navicular).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.pastern).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.fetlock).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.proximalSP).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.middleCarpal).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.antebrach).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.elbow).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.shoulder).setOnClickListener(v -> jointPressed(v));

        view.findViewById(R.id.tarsoMetatarsal).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.distalIntertarsal).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.tibioTarsal).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.femoroPatella).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.lateralFemorotibial).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.medialFemorotibial).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.hip).setOnClickListener(v -> jointPressed(v));

        view.findViewById(R.id.leftTemporo).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.rightTemporo).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.cervicalVert).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.thoracicArtic).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.thoracicInter).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.lumbarArtic).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.lumbarInter).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.leftSacro).setOnClickListener(v -> jointPressed(v));
        view.findViewById(R.id.rightScaro).setOnClickListener(v -> jointPressed(v));

        view.findViewById(R.id.cancelJoints).setOnClickListener(v -> cancelJoints());
        view.findViewById(R.id.jointDone).setOnClickListener(v -> jointDone());

        view.findViewById(R.id.copyAmountButton).setOnClickListener(v -> copyAmountToAll());
        view.findViewById(R.id.changeJoints).setOnClickListener(v -> cancelClicked());
        view.findViewById(R.id.jointAmountOk).setOnClickListener(v -> okClicked());

        // These groups drive the refresh in leftFore/rightFore/leftHind/rightHind: each button's
        // checked state is recomputed from jointMap through its text.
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

        editTextFore = (EditText) view.findViewById(R.id.edit_text_fore);
        editTextFore.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextFore.setSingleLine(true);
        // Done, Search or an unshifted Enter key counts as finishing the custom joint text: the
        // text is applied to jointMap and the keyboard closed. Shift+Enter and other keys fall
        // through.
        editTextFore.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || !event.isShiftPressed()) {
                    // the user is done typing.
                    customJointModfied(v);
                    hideKeyboard();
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

        editTextHind = (EditText) view.findViewById(R.id.edit_text_hind);
        // Same handling as the fore field. Both fields feed the single customJoint value.
        editTextHind.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || !event.isShiftPressed()) {
                    // the user is done typing.
                    customJointModfied(v);
                    hideKeyboard();
                    return true; // consume.
                }
            }
            return false; // pass on to other listeners.
        });

        this.drugsByName = DrugsDB.getInstance(getActivity()).getAllDrugsByName();
        this.drugsByPk = DrugsDB.getInstance(getActivity()).getAllDrugsByPk();

        // putAll replaces a database entry that shares a custom drug's name, so the custom
        // definition wins.
        this.customDrugs = getPreviousCustomDrugsMap();
        drugsByName.putAll(customDrugs);

        drugScanner = new DrugScanner(getActivity());
        InputMethodManager inputMethodManager= (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Snapshot of names taken once per view creation; drugs defined later in the dialog are
        // not added to this list.
        final ArrayList<String> drugNames = new ArrayList<>(drugsByName.keySet());
        Collections.sort(drugNames);
        searchDrugsAutocompleteTextView = view.findViewById(R.id.search_drugs_autocomplete_text_view);
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),R.layout.spinner_item,drugNames);
        searchDrugsAutocompleteTextView.setAdapter(adapter);

        searchDrugsAutocompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Waits 300 ms so the popup and completion state have settled after the edit. The
                // custom-drug button then shows only when there is enough text to filter but no
                // suggestion popup, meaning nothing matched. Each edit posts its own runnable, and
                // none is cancelled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(searchDrugsAutocompleteTextView.enoughToFilter()
                                && !searchDrugsAutocompleteTextView.isPopupShowing()
                                && !searchDrugsAutocompleteTextView.isPerformingCompletion()) {
                            ((Button) view.findViewById(R.id.custom_drug_button)).setVisibility(View.VISIBLE);
                        }else{
                            ((Button) view.findViewById(R.id.custom_drug_button)).setVisibility(View.INVISIBLE);
                        }
                    }
                }, 300);
            }
        });

        searchDrugsAutocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // The name is read from the adapter, not from drugNames, because arg2 is a
                // position in the filtered list.
                final String selected = (String)adapter.getItem(arg2);
                // Joint drugs wait in selectedDrug until joint amounts exist. Other drugs go
                // straight to the details panel with no default amount and no joints.
                if (drugsByName.get(selected).isJointDrug()) {
                    selectedDrug = drugsByName.get(selected);
                    showJointSelector();
                } else {
                    showSelectedDrugInformation(drugsByName.get(selected), selected, null, "");
                }
            }
        });

        recyclerView = view.findViewById(R.id.multiple_drugs_recycler_view);
        // The adapter is given the activity's own list; addDrug and removeChosenDrug change that
        // list and then notify the adapter of the exact position.
        chosenDrugsListAdapter = new ChosenDrugsListAdapter(getActivity(), createProcedureActivity.getSelectedDrugs(), this::removeChosenDrug);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(chosenDrugsListAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        addMedicationDrugLayout = view.findViewById(R.id.add_medication_fragment_layout);

        medicationDrugFragment = new MedicationDrugFragment();
        // The child fragment is created on each view creation and placed in the hidden details
        // container; showDrugLayout reveals it.
        getChildFragmentManager().beginTransaction().replace(R.id.add_medication_fragment, medicationDrugFragment).commit();

        doneMedicationsButton = view.findViewById(R.id.confirm_medications_button);
        doneMedicationsButton.setOnClickListener(v -> {
            createProcedureActivity.moveToNextScreen();
        });

        initJointsDictionaries();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list may have changed while the fragment was away, so button visibility is
        // recomputed.
        updateDoneButtonVisibility();
    }

    private void removeChosenDrug(int index){
        // The delete callback may report NO_POSITION for a row that is already being removed;
        // removing at -1 would throw.
        if (index == RecyclerView.NO_POSITION) return;
        createProcedureActivity.getSelectedDrugs().remove(index);
        chosenDrugsListAdapter.notifyItemRemoved(index);
        updateDoneButtonVisibility();
    }

    /**
     * Shared by every drug source. The details panel becomes visible, so
     * updateDoneButtonVisibility hides the done button. Joint state is cleared afterwards, once
     * the caller's arguments (such as okClicked's selectedDrug) have already been passed on.
     */
    public void showDrugInformation(Drug drug, String drugName, String batterNumber, String expiryDate, Float vaccinateDefault, String joints){
        medicationDrugFragment.setSelectedDrug(drug, drugName, batterNumber, expiryDate, vaccinateDefault, joints);
        medicationDrugFragment.setMedicationDrugActions(getMedicationDrugActions());
        showDrugLayout();
        updateDoneButtonVisibility();
        clearJointsValues();
    }

    public void showSelectedDrugInformation(Drug drug, String drugName, Float vaccinateDefault, String joints){
        showDrugInformation(drug, drugName, "", "", vaccinateDefault, joints);
    }

    public void showScannedDrugInformation(Drug drug, String drugName, String batteryNumber, String expiryDate, Float vaccinateDefault, String joints){
        showDrugInformation(drug, drugName, batteryNumber, expiryDate, vaccinateDefault, joints);
    }

    /**
     * Opens the frequency settings at once, since a custom drug starts with only the preset
     * frequencies set by customDrugClicked.
     */
    public void showCustomDrugInformation(Drug drug, String drugName, Float vaccinateDefault, String joints){
        showSelectedDrugInformation(drug, drugName, vaccinateDefault, joints);
        medicationDrugFragment.openFrequencySettings();
    }

    public void showDrugLayout(){
        addMedicationDrugLayout.setVisibility(View.VISIBLE);
    }

    public void hideDrugLayout(){
        addMedicationDrugLayout.setVisibility((View.GONE));
    }

    /**
     * Done is visible only when the joint panel is INVISIBLE, the drug details panel is GONE and
     * at least one drug is chosen. In every other case it is GONE.
     */
    public void updateDoneButtonVisibility(){
        doneMedicationsButton.setVisibility(jointsLayout.getVisibility() == View.INVISIBLE && addMedicationDrugLayout.getVisibility() == View.GONE && createProcedureActivity.getSelectedDrugs().size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the "customDrugList" preference as '|'-separated entries. Each entry is decoded into a
     * clone of the drug with id 1. A missing preference gives an empty map, and when two entries
     * share a name the later one wins.
     */
    private Map<String, Drug> getPreviousCustomDrugsMap(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String customDrugs = sharedPreferences.getString("customDrugList", null);
        if(customDrugs == null){
            return new HashMap<String, Drug>();
        }
        String[] drugs = customDrugs.split("\\|");
        Map<String, Drug> customDrugsMap = new HashMap<String, Drug>();
        for(String drugStr : drugs){
            Drug newDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
            newDrug.decodeAsCustomDrug(drugStr);
            customDrugsMap.put(newDrug.getDrugName(), newDrug);
        }
        return customDrugsMap;
    }

    /**
     * Shows a dialog to define a one-off drug. The type defaults to vaccine, the withdrawal
     * defaults to "0", the intra-articular toggle is hidden, and the name is prefilled from the
     * search text.
     */
    public void customDrugClicked(){
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_drug_popup,
                new LinearLayout(this.getActivity()));
        final ToggleButton intraArticularButton = ((ToggleButton)view.findViewById(R.id.intraArticular));
        intraArticularButton.setVisibility(View.GONE);
        final SegmentedGroup vaccineOtherSegmented = ((SegmentedGroup)view.findViewById(R.id.vaccine_other_segmented_group));
        vaccineOtherSegmented.check(R.id.vaccine_button);
        ((EditText)view.findViewById(R.id.custom_drug_withdrawal)).setText("0");

        AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.AlertLightGreyBackground)
                .setTitle(R.string.customDrug)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Float volume = null;
                        String name = ((EditText) view.findViewById(R.id.custom_drug_name)).getText().toString();
                        // The dialog has already closed when this runs, so an empty name only
                        // shows the error and the entered values are lost.
                        if(name.length() == 0){
                            new AlertDialog.Builder(AddMedicationsFragment.this.getActivity(), R.style.AlertLightGreyBackground)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.invalid_drug_name)
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                                    .show();
                            return;
                        }
                        String withdrawalStr = ((EditText) view.findViewById(R.id.custom_drug_withdrawal)).getText().toString();
                        // A blank withdrawal field counts as 0 hours.
                        if(withdrawalStr.length() == 0){
                            withdrawalStr = "0";
                        }
                        int withdrawal = Integer.parseInt(withdrawalStr);

                        // The drug with id 1 serves as a template; every field that matters for a
                        // custom drug is then set explicitly below.
                        Drug customDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
                        if(vaccineOtherSegmented.getCheckedRadioButtonId() == R.id.vaccine_button){
                            customDrug.setAsVaccine();
                        }else if(vaccineOtherSegmented.getCheckedRadioButtonId() == R.id.wormer_button){
                            customDrug.setAsWormer();
                        }else{
                            customDrug.setAsDrug();
                        }
                        customDrug.setDoseUnits("ml");
                        customDrug.setDrugName(name);
                        customDrug.setCustomWithdrawalHours(withdrawal);
                        customDrug.setDose1(0.0);
                        customDrug.setFrequency1("once");
                        customDrug.setFrequency2("q6h");
                        customDrug.setFrequency3("q8h");

                        // volume is never assigned, so only wormers pass a default amount, -1;
                        // every other type passes null.
                        showCustomDrugInformation(customDrug, name, customDrug.isWormer()? Float.valueOf(-1.0F) : volume, "");
                    }
                })
                .create();
        ((EditText)view.findViewById(R.id.custom_drug_name)).setText(searchDrugsAutocompleteTextView.getText());
        alert.show();
    }

    public void scanBarcode(){
        drugScanner.launchScanner(barcodeReaderResultLauncher);
    }

    /**
     * A single scan result is handled directly. Several results (the size-1 case is taken first)
     * open a chooser with one button per result labelled by its first route. A null or empty
     * result shows a not-found dialog.
     */
    private void processBarcodeInformation(Intent data) {
        List<BarcodeDrug> barcodeDrugs = drugScanner.getDrugCodeFromResult(data);

        if (barcodeDrugs != null && barcodeDrugs.size() == 1) {
            handleBarcode(barcodeDrugs.get(0));
        } else if (barcodeDrugs != null && barcodeDrugs.size() >= 1) {
            LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.choose_route_popup, new LinearLayout(this.getActivity()));
            LinearLayout routeButtonLayout = layout.findViewById(R.id.routeButtonLayout);
            final AlertDialog alert = new AlertDialog.Builder(this.getActivity(), R.style.AlertLightGreyBackground)
                    .setTitle(barcodeDrugs.get(0).getName())
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            int i = 0;
            for(final BarcodeDrug barcodeDrug: barcodeDrugs){
                final Button routeButton = new Button(getActivity());
                // The tag stores the index before the increment, so the first button maps to
                // barcodeDrugs.get(0).
                routeButton.setTag(i++);
                routeButton.setText(barcodeDrug.getDrug().getRoute1());
                routeButton.setTextColor(getResources().getColor(R.color.black));
                routeButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
                routeButton.setTextSize(16);

                routeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBarcode(barcodeDrugs.get((int)v.getTag()));
                        alert.cancel();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 10, 0, 10);
                routeButtonLayout.addView(routeButton, params);
            }
            alert.show();
        } else {
            new android.app.AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.drugNotFound)
                    .create().show();

        }
    }

    private void handleBarcode(BarcodeDrug barcodeDrug){
        Drug drug = barcodeDrug.getDrug();
        // A scanned drug carries its batch and expiry into the details panel, with 0 as the
        // default amount and no joints.
        showScannedDrugInformation(drug, drug.getDrugName(), barcodeDrug.getBatch(), barcodeDrug.getExpiry(), 0f, "");
    }

    /**
     * Called from the details fragment's add action. Empty treatment times are filled from the
     * drug's frequency in hours, and the vet fields are stamped from the activity. The drug is
     * then appended, the search is reset and the details panel is hidden.
     */
    private void addDrug(HorsePendingAdminDrug drug){
        if(drug.getTreatmentTimes().length() == 0){
            drug.setTreatmentTimes(FrequencyHandler.getDefaultTimesFromFrequency(String.valueOf(drug.frequencyInHours())));
        }
        drug.setVet(createProcedureActivity.vet);
        drug.setVetHisaId(createProcedureActivity.vetHISAId);

        createProcedureActivity.getSelectedDrugs().add(drug);
        // The new item is last, so its position is size - 1.
        chosenDrugsListAdapter.notifyItemInserted(createProcedureActivity.getSelectedDrugs().size() - 1);
        searchDrugsAutocompleteTextView.setText("");
        hideDrugLayout();
        updateDoneButtonVisibility();
    }

    public MedicationDrugFragment.MedicationDrugActions getMedicationDrugActions(){
        // Fresh callbacks are built for each drug shown, and both close the details panel. Only
        // the add path changes the chosen list.
        return new MedicationDrugFragment.MedicationDrugActions() {
            @Override
            public void addToListPressed(HorsePendingAdminDrug drug) {
                addDrug(drug);
            }

            @Override
            public void cancelPressed() {
                hideDrugLayout();
                updateDoneButtonVisibility();
            }
        };
    }

    // Joint selection below this point

    public void showJointSelector(){
        // Starts a joint selection from scratch: the maps and view set are recreated, the view
        // toggles unchecked and every joint panel hidden until a view is picked.
        jointArray = new ArrayList<>();
        jointMap = new HashMap<>();
        selectedViews = new HashSet<>();

        jointsScroll.setVisibility(View.VISIBLE);
        jointsLayout.setVisibility(View.VISIBLE);

        ((ToggleButton) getView().findViewById(R.id.headSpineView)).setChecked(false);
        ((ToggleButton) view.findViewById(R.id.leftForeView)).setChecked(false);
        ((ToggleButton) getView().findViewById(R.id.rightForeView)).setChecked(false);
        ((ToggleButton) getView().findViewById(R.id.leftHindView)).setChecked(false);
        ((ToggleButton) getView().findViewById(R.id.rightHindView)).setChecked(false);

        updateJointSummary();

        foreOnlyLayout.setVisibility(View.INVISIBLE);
        hindOnlyLayout.setVisibility(View.INVISIBLE);
        foreHindCommonLayout.setVisibility(View.INVISIBLE);
        headSpineLayout.setVisibility(View.INVISIBLE);
        updateDoneButtonVisibility();
    }

    /**
     * Sorts the keys by jointOrderDictionary rank, e.g. "LF:Elbow" (7) before "RF:Coffin" (9). A
     * key with no rank, such as a custom joint, compares as smaller than the other key.
     */
    List<String> sortJointKeys() {
        List<String> list = new ArrayList<>();
        list.addAll(jointMap.keySet());

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Integer v1 = jointOrderDictionary.get(o1);
                Integer v2 = jointOrderDictionary.get(o2);
                if (v1 == null)
                    return -1;
                if (v2 == null)
                    return 1;
                int result = v1-v2;

                return result;
            }
        });
        return list;
    }

    /**
     * Builds "Selected: " plus the sorted keys joined by "; ". substring(3) drops the "XX:" prefix
     * to look up an abbreviation, so "LF:Proximal Suspensory" becomes "LF:Prox. Susp". With an
     * empty map only "Selected: " is shown.
     */
    private void updateJointSummary() {
        boolean foundFirst = true;
        StringBuilder selectedText = new StringBuilder();
        selectedText.append("Selected: ");
        for (String key : sortJointKeys()) {
            if (!foundFirst) {
                selectedText.append("; ");
            }
            foundFirst = false;
            String useKey = key.replace("\n", " ");
            String abbrev = jointAbbrevDictionary.get(useKey.substring(3));
            if(abbrev != null){
                selectedText.append(String.format("%s%s", useKey.substring(0, 3), abbrev));
            }else{
                selectedText.append(key.replace("\n", " "));
            }
        }
        selectedJointsSummary.setText(selectedText);
    }

    private boolean isForeViewSelected() {
        return selectedViews.contains("LF") || selectedViews.contains("RF");
    }

    private boolean isHindViewSelected() {
        return selectedViews.contains("LH") || selectedViews.contains("RH");
    }

    /**
     * A joint counts as selected only if every currently selected view has it. With LF and RF
     * selected but only "LF:Coffin" stored, Coffin shows unchecked. An empty view set gives false.
     */
    private boolean isJointSelected(String joint) {
        if(selectedViews.size() == 0){
            return false;
        }
        for(String viewKey : selectedViews){
            String jointKey = String.format("%s:%s", viewKey, joint);
            if (!jointMap.containsKey(jointKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checking LF adds it and drops "HS". The fore-only joints are shown only while no hind view
     * is selected, since those joints do not exist on a hind leg. Unchecking LF removes it, and
     * the hind-only panel returns when only hind views remain. Both ways, the toggles are then
     * refreshed from jointMap for the new view set.
     */
    public void leftFore() {
        if(((ToggleButton) view.findViewById(R.id.leftForeView)).isChecked()) {
            selectedView = LEFT_FORE;

            selectedViews.add("LF");
            foreOnlyLayout.setVisibility(isHindViewSelected() ? View.INVISIBLE : View.VISIBLE);
            hindOnlyLayout.setVisibility(View.INVISIBLE);

            foreHindCommonLayout.setVisibility(View.VISIBLE);
            headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else  {
            selectedViews.remove("LF");
            hindOnlyLayout.setVisibility(!isForeViewSelected() && isHindViewSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        for(ToggleButton button : foreOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }

        for(ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }

        selectedView = LEFT_FORE;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }


    /**
     * Mirror of leftFore for the right fore toggle and the "RF" code.
     */
    public void rightFore() {
        if(((ToggleButton) view.findViewById(R.id.rightForeView)).isChecked()) {
            selectedView = LEFT_FORE;

            selectedViews.add("RF");
            foreOnlyLayout.setVisibility(isHindViewSelected() ? View.INVISIBLE : View.VISIBLE);
            hindOnlyLayout.setVisibility(View.INVISIBLE);

            foreHindCommonLayout.setVisibility(View.VISIBLE);
            headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else  {
            selectedViews.remove("RF");
            hindOnlyLayout.setVisibility(!isForeViewSelected() && isHindViewSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        for(ToggleButton button : foreOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for(ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }

        selectedView = RIGHT_FORE;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Hind counterpart of leftFore: the hind-only joints are shown only while no fore view is
     * selected, and unchecking can bring back the fore-only panel when only fore views remain.
     */
    public void leftHind() {
        if(((ToggleButton) view.findViewById(R.id.leftHindView)).isChecked()) {
            selectedView = LEFT_FORE;

            selectedViews.add("LH");
            hindOnlyLayout.setVisibility(isForeViewSelected() ? View.INVISIBLE : View.VISIBLE);
            foreOnlyLayout.setVisibility(View.INVISIBLE);
            foreHindCommonLayout.setVisibility(View.VISIBLE);
            headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else  {
            selectedViews.remove("LH");
            foreOnlyLayout.setVisibility(isForeViewSelected() && !isHindViewSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        for(ToggleButton button : hindOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }

        for(ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }

        selectedView = LEFT_HIND;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Mirror of leftHind for the right hind toggle and the "RH" code.
     */
    public void rightHind() {
        if(((ToggleButton) view.findViewById(R.id.rightHindView)).isChecked()) {
            selectedView = LEFT_FORE;

            selectedViews.add("RH");
            hindOnlyLayout.setVisibility(isForeViewSelected() ? View.INVISIBLE : View.VISIBLE);
            foreOnlyLayout.setVisibility(View.INVISIBLE);
            foreHindCommonLayout.setVisibility(View.VISIBLE);
            headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else  {
            selectedViews.remove("RH");
            foreOnlyLayout.setVisibility(isForeViewSelected() && !isHindViewSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        for(ToggleButton button : hindOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for(ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }

        selectedView = RIGHT_HIND;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Head and spine is exclusive: the view set becomes just "HS", every limb toggle is unchecked
     * and only the head/spine joints are shown. Keys already stored for limb views stay in
     * jointMap.
     */
    public void headSpine() {
        hindOnlyLayout.setVisibility(View.INVISIBLE);
        foreOnlyLayout.setVisibility(View.INVISIBLE);
        foreHindCommonLayout.setVisibility(View.INVISIBLE);
        headSpineLayout.setVisibility(View.VISIBLE);

        selectedView = HEAD_SPINE;
        selectedViews.clear();
        selectedViews.add("HS");

        ((ToggleButton)view.findViewById(R.id.leftForeView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.rightForeView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.leftHindView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.rightHindView)).setChecked(false);
    }

    /**
     * Adds or removes one key per selected view. With LF and RH selected, checking Fetlock stores
     * "LF:Fetlock" and "RH:Fetlock". With no view selected nothing changes. Newlines in the button
     * text become spaces so the keys match jointOrderDictionary.
     */
    public void jointPressed(View v) {
        ToggleButton button = (ToggleButton) v;

        if (button.isChecked()) {
            String name = button.getText().toString().replace("\n", " ");
            for(String viewKey : selectedViews) {
                jointMap.put(String.format("%s:%s", viewKey, name), -1f);
            }
        } else {
            String name = button.getText().toString().replace("\n", " ");
            for(String viewKey : selectedViews) {
                jointMap.remove(String.format("%s:%s", viewKey, name));
            }
        }

        // The next/cancel actions appear only while at least one joint is stored.
        jointActions.setVisibility(jointMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        updateJointSummary();
    }

    /**
     * Non-empty text is trimmed and stored for each selected view. Empty text removes the keys
     * built from the previous customJoint and resets it to "".
     */
    public void customJointModfied(View v) {
        EditText editText = ((EditText) v);

        if(editText.length() > 0) {
            customJoint = editText.getText().toString().replace("\n", " ").trim();

            for(String viewKey : selectedViews) {
                jointMap.put(String.format("%s:%s", viewKey, customJoint), -1f);
            }
        } else {
            for(String viewKey : selectedViews) {
                jointMap.remove(String.format("%s:%s", viewKey, customJoint));
            }
            customJoint = "";
        }

        jointActions.setVisibility(jointMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        updateJointSummary();
    }

    /**
     * Moves from joint picking to entering the amounts.
     */
    public void jointDone() {
        showAmountDialog(view);
    }

    /**
     * Hides the joint panel and clears the search. jointMap keeps its entries until
     * showJointSelector or clearJointsValues replaces it.
     */
    public void cancelJoints() {
        jointsScroll.setVisibility(View.INVISIBLE);
        jointsLayout.setVisibility(View.INVISIBLE);
        searchDrugsAutocompleteTextView.setText("");
        updateDoneButtonVisibility();
    }

    /**
     * Builds one JointAmount per sorted key. substring(0,2) gives the view code and substring(3)
     * the joint, so "RH:Hip" is labelled "Right Hind\nHip" in the RH colour. Each amount starts at
     * -1, and every edit reports back through jointAmountEntered.
     */
    public void showAmountDialog(View view) {
        jointEntryLayout.setVisibility(View.VISIBLE);
        jointActions.setVisibility(View.INVISIBLE);

        TextView name = (TextView) view.findViewById(R.id.jointDrugName);
        ListView jointAmountListView = (ListView) view.findViewById(R.id.jointAmountList);
        name.setText(selectedDrug.getDrugName());

        List<String> keys = sortJointKeys();
        ArrayList<JointAmount> joints = new ArrayList<>();

        for (String key : keys) {
            String jointKey = key.substring(0,2);
            String jointValue = key.substring(3);

            String jointViewKey = String.format("%s\n%s", viewDictionary.get(jointKey), jointValue);
            joints.add(new JointAmount(jointViewKey, key, -1f, jointColorDictionary.get(jointKey)));
        }

        jointAmountArrayAdapter = new JointAmountArrayAdapter(createProcedureActivity, JOINT_AMOUNTS, joints, this::jointAmountEntered);
        jointAmountListView.setAdapter(jointAmountArrayAdapter);
    }

    /**
     * Returns to joint picking with the current selection intact; amounts typed so far are dropped
     * when showAmountDialog rebuilds the adapter.
     */
    public void cancelClicked() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        jointEntryLayout.setVisibility(View.INVISIBLE);
        jointActions.setVisibility(View.VISIBLE);
        updateDoneButtonVisibility();
    }

    public void copyAmountToAll() {
        // lastJointAmount is set only after a non-empty amount, which is also what makes this
        // button visible.
        jointAmountArrayAdapter.setAllAmounts(lastJointAmount);
        hideKeyboard();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) createProcedureActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With nothing focused, a new View stands in; its window token is unattached.
        View currentFocus = createProcedureActivity.getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(createProcedureActivity);
        }
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * Each amount change updates lastJointAmount and re-checks the list. OK appears only when
     * every joint has an amount above 0; the initial -1 counts as missing.
     */
    public void jointAmountEntered(String amountValue, List<JointAmount> currentJoints) {
        Button okButton = (Button) view.findViewById(R.id.jointAmountOk);
        Button copyAmountButton = (Button) view.findViewById(R.id.copyAmountButton);

        if (amountValue.length() > 0) {
            lastJointAmount = Float.parseFloat(amountValue);
            copyAmountButton.setVisibility(View.VISIBLE);
        }

        for(JointAmount amount : currentJoints) {
            if(amount.getAmount() <= 0) {
                okButton.setVisibility(View.INVISIBLE);
                return;
            }
        }

        okButton.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the last handled view to its code, or "" for any other value, including the initial 0.
     */
    public String viewAbbrev() {
        switch (selectedView) {
            case LEFT_FORE:
                return "LF";
            case RIGHT_FORE:
                return "RF";
            case LEFT_HIND:
                return "LH";
            case RIGHT_HIND:
                return "RH";
            case HEAD_SPINE:
                return "HS";
        }
        return "";
    }

    /**
     * Uses the fewest decimals (0, 1 or 2) that show the value within 0.001; otherwise "%f" gives
     * six places. 2.0 gives "2", 1.5 gives "1.5", 0.25 gives "0.25", and 0.125 gives "0.125000"
     * because 12.5 rounds to 13. The default locale sets the decimal separator.
     */
    public String formatAmount(Float amount) {
        if(Math.abs((float) Math.round(amount) - amount) < 0.001) {
            return String.format(Locale.getDefault(), "%.0f", amount);
        } else if(Math.abs((float) Math.round(amount*10) - (amount * 10)) < 0.001) {
            return String.format(Locale.getDefault(), "%.1f", amount);
        } else if(Math.abs((float) Math.round(amount*100) - (amount * 100)) < 0.001) {
            return String.format(Locale.getDefault(), "%.2f", amount);
        } else {
            return String.format(Locale.getDefault(), "%f", amount);
        }
    }

    /**
     * Sums the joint amounts into the drug's default amount and builds one text entry per joint.
     * Abbreviated joints lose the colon ("LF Prox. Susp 2 ml"), while the others keep the full key
     * ("LF:Coffin 1.5 ml"). The entries are joined with ", "; for these two the total is 3.5.
     */
    public void okClicked() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        jointEntryLayout.setVisibility(View.INVISIBLE);

        viewAbbrev();
        List<JointAmount> joints = jointAmountArrayAdapter.getJoints();
        ArrayList<String> jointArrayText = new ArrayList<>();

        Float totalAmount = 0f;
        for (JointAmount jointObject : joints) {
            totalAmount += jointObject.getAmount();
            jointArray.add(jointObject.getKey());
            String formattedAmount = formatAmount(jointObject.getAmount());
            String jointKey = jointObject.getKey();
            String abbrev = jointAbbrevDictionary.get(jointKey.substring(3));
            if(abbrev != null){
                jointKey = String.format(Locale.getDefault(), "%s %s", jointKey.substring(0, 2), abbrev);
            }
            jointArrayText.add(String.format(Locale.getDefault(), "%s %s ml", jointKey, formattedAmount));
        }

        jointsScroll.setVisibility(View.INVISIBLE);
        jointsLayout.setVisibility(View.INVISIBLE);

        jointsString = TextUtils.join(", ", jointArrayText);
        // selectedDrug is read here as an argument before showDrugInformation clears it through
        // clearJointsValues.
        showSelectedDrugInformation(selectedDrug, selectedDrug.getDrugName(), totalAmount, jointsString);
        updateDoneButtonVisibility();
    }

    /**
     * Fills the lookup tables. getResources needs the fragment attached, which holds while
     * onCreateView runs.
     */
    private void initJointsDictionaries() {
        viewDictionary = new HashMap<String, String>() {{
            put("LF", "Left Fore");
            put("RF", "Right Fore");
            put("LH", "Left Hind");
            put("RH", "Right Hind");
            put("HS", "Head & Spine");
        }};

        jointColorDictionary = new HashMap<String, Integer>() {{
            put("LF", getResources().getColor(R.color.LF));
            put("RF", getResources().getColor(R.color.RF));
            put("LH", getResources().getColor(R.color.LH));
            put("RH", getResources().getColor(R.color.RH));
            put("HS", getResources().getColor(R.color.HS));
        }};

        // Ranks order keys by view (LF, RF, LH, RH, HS) and then by joint within each view. Names
        // must match the button text with newlines replaced by spaces.
        jointOrderDictionary = new HashMap<String, Integer>() {{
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
        }};
        
        jointAbbrevDictionary = new HashMap<String, String>() {{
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
        }};
    }

    /**
     * Resets all joint-selection state after a drug reaches the details panel, so the next joint
     * drug starts empty.
     */
    private void clearJointsValues() {
        selectedDrug = null;
        jointArray = new ArrayList<>();

        jointMap = new HashMap<>();
        selectedViews = new HashSet<>();

        customJoint = "";
        lastJointAmount = null;

        jointsString = "";
    }
}
