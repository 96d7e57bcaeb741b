/*
 * Lets the user pick a drug for one horse (by search, barcode scan, a recently given list or a
 * typed custom entry), set its dose, units, route, frequency and repeat plan, and choose joints
 * with amounts for joint drugs. It shows the withdrawal or detection time under the horse's
 * competition rule, then records the treatment now, as a scheduled start, or backdated. Nearly
 * every step reads and writes the shared selectedDrug and selectedHorsePendingAdminDrug, so one of
 * them must be built by updateSelectedHorsePendingAdminDrug or setSelectedHorsePendingAdminDrug
 * before the display and save methods run. Saved records go to HorseDrugDB, NotesDB and HfmDB,
 * which are then synced.
 */
package com.melromex.equitrace;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.transition.Fade;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.util.ArrayUtils;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.treatments.ConditionTreatedDialog;
import com.melromex.equitrace.treatments.DrugChangeListener;
import com.melromex.equitrace.treatments.FrequencyHandler;
import com.melromex.equitrace.treatments.StringUtils;
import com.melromex.equitrace.treatments.TreatmentTimesHandler;
import com.melromex.equitrace.utils.TimeUtils;
import com.melromex.equitrace.vaccines.ChooseDateForMedicationDialogFragment;
import com.melromex.equitrace.vaccines.ChooseRepeatDelayCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its inputs from the hosting activity's intent: microchip, scanned_ts, the backdate flag
 * and an optional preselected drug. When fromRepro is true it shows the intra-uterine toggle,
 * skips writing notes to NotesDB, and stays open after a save by showing the recent-drugs list
 * again. Otherwise it finishes the activity after a save.
 */
public class AddDrugFragment extends Fragment {

    private static final int SELECT_RULE = 2;
    private final static int PREVIOUSLY_GIVEN_DRUGS=3;
    private static final int EDIT_CUSTOM_DRUGS=4;
    private static final int HEAD_SPINE=5;
    private static final int JOINT_AMOUNTS=6;

    /**
     * These four values equal the codes viewAbbrev maps to LF, LH, RF and RH; HEAD_SPINE above
     * uses 5, which viewAbbrev maps to HS.
     */
    private final static int LEFT_FORE=1;
    private final static int LEFT_HIND=2;
    private final static int RIGHT_FORE=3;
    private final static int RIGHT_HIND=4;
    // The horse we are going to add a drug to
    private Horse horse;
	private View view;
	private View mainLayout;
	private ViewGroup parentView;

    // The hosting activity
private FragmentActivity activity;

    // Selected data
    private Drug selectedDrug;
	private Button selectedFrequency;
	/**
	 * Numeric code of the limb or head view touched last (1 LF, 2 LH, 3 RF, 4 RH, 5 HS), read only
	 * by viewAbbrev.
	 */
	private int selectedView;
	/**
	 * Abbreviations of the views the joint buttons currently act on. Limb views can be combined,
	 * but HS is exclusive: choosing it clears the set, and choosing a limb removes HS. Created
	 * fresh by showJointSelector, so it is null until that runs.
	 */
	private HashSet<String> selectedViews;
	/**
	 * Maps each view abbreviation to the full name shown as the first line of a row in the joint
	 * amount list.
	 */
	private HashMap<String,String> viewDictionary;
    // The drug pending administration
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
	/**
	 * Horse identifier taken from the intent; it keys the horse lookup, the stored horse rule, the
	 * pending and administered records, and the notes.
	 */
	private String microchip;

    /**
     * Competition rule used for every withdrawal calculation. It comes from the horse's stored
     * HorseRule, or else the user's default, and is replaced when a rule is picked in the rule
     * screen.
     */
    private Rule rule;

    private TextView addDrugDurationOfTreatmentTextView;
    private EditText editTextHind;
    private EditText editTextFore;
    private Button batchExpiry;
	private TextView ruleView;
	private Button selectedUnits;
	private Button selectedRoute;
	private Button selectedProlongedTreatment;
	private static final int BARCODE_READER_ACTIVITY_REQUEST = 1;
    // The current state configuration
    private UsState state;

    /**
     * Epoch seconds of the scan that opened this screen (0 when absent). A record is marked as
     * scanned when it is made less than 3600 seconds after this time.
     */
    private long scannedTS;
	private LinearLayout previouslyGivenDrugsLayout;
	private Button startAtButton;
	private Button buttonScanDrug;
    // The layout that houses the suggested time
    private LinearLayout suggestedTimeLayout;
	private LinearLayout suggestedTimeLayoutHisa;
	private Button onceOnlyButton;
	private Button selectedRepeat;
	private Button hisaWithdrawalButton;
	private Button selectedDose;
	private TextView basedOnText;
	private TextView bestGuessText;
    // The extra text shown below the suggested time
    private TextView extraSuggestedTimeText;
    // the height of the text
    private int extraSuggestedTimeTextHeight;
    // The suggested time TextView that is updated depending on the rule and doses
    private TextView suggestedTimeText;
	/**
	 * Duration saved when the once-only button is switched on, and restored when it is switched
	 * off again.
	 */
	private int previousDuration;
	/**
	 * Vet names mapped to their HISA numbers, stored as one JSON object under "vetListJSON". Its
	 * keys feed the vet autocomplete and its values feed the HISA-number autocomplete.
	 */
	private HashMap<String,String> previousHISAVets;
    // Fields
    // Our DB houses horses and their drugs
    private HorseDrugDB horseDrugDB;
	private AutoCompleteTextView autoCompleteTextView;
	private TextView labelView;
	/**
	 * Frequency saved with previousDuration when once-only is switched on. It is restored only if
	 * it is non-null.
	 */
	private String previousFrequency;

    // Auto Complete function
    private AutoCompleteTextView vetEditText;
	private AutoCompleteTextView hisaVetEditText;
	private ArrayList<String> matchingVetNames;
	private ArrayList<String> matchingVetHISA;



	/**
	 * Entries of the custom frequency spinner. Index 0 is the localised "custom" label, so
	 * position 0 means no custom choice and the selection listener ignores it.
	 */
	private List<String> frequencyOptions;
	private String repeatString;

	private LinearLayout drugLayout;



	private ChooseDateForMedicationDialogFragment chooseDateForMedicationDialogFragment;

	/**
	 * Drug lookup by display name. It starts with the database drugs, and then the stored custom
	 * drugs are added over them, so a custom drug replaces a database drug of the same name.
	 */
	private Map<String,Drug> drugsByName = new HashMap<>();

	/**
	 * Drug lookup by primary key, used only for the drug preselected through the SELECTED_DRUG_PK
	 * extra.
	 */
	private Map<Integer,Drug> drugsByPk = new HashMap<>();

	private Map<String,Drug> customDrugs = new HashMap<>();
	/**
	 * Reverse index of frequencyOptions (option text to spinner position), used to select the
	 * spinner entry for a frequency written into the custom button.
	 */
	private Map<String,Integer> frequencyIds = new HashMap<>();
    private AutoCompleteTextView reasonForAdministrationNote;
    private ArrayList<String> reasonList;
	private List<HorsePendingAdminDrug> previouslyGivenDrugs;
	private PreviousGivenDrugsArrayAdapter previousGivenDrugsArrayAdapter;

	/**
	 * Four fixed slots for the daily treatment times. Slots beyond the number of times are hidden,
	 * so at most four times are shown.
	 */
	private TextView[] treatmentTimesTextViews;
	/**
	 * Note strings collected after each save in repro mode; getTreatmentNote joins them for the
	 * caller.
	 */
	private ArrayList<String> treatmentNotes = new ArrayList<>();
	private TextView hisaDescriptionTextView;
	private TextView hisaDescriptionExtraTextView;
	private ListView previouslyGivenDrugsListView;
	/**
	 * Set by updateWithdrawalTime under the HISA rule when HorseDrugDB reports a stacking
	 * situation. While true, the withdrawal popup shows stackingDetection and stackingWithdrawal
	 * instead of the drug's own figures.
	 */
	private boolean isStacking = false;
	/**
	 * From the "backdate" intent extra. It hides the give-now area and the repeat/delay section of
	 * the frequency popup, and shows the record-previous-treatment button.
	 */
	private boolean backDate = false;

    // Flag to mark if a drug has been given through this fragment, ensures it is only ever given once
    private boolean drugAdministered;

	private String customLabel;
	/**
	 * Text of the custom joint last entered. It is kept so that clearing the field can remove
	 * exactly the keys that text created.
	 */
	private String customJoint;
	/**
	 * Checked state of the intra-articular toggle in the custom drug popup. When true on OK, the
	 * custom drug gets route "IA" and goes through the joint selector.
	 */
	private boolean	intraArticularCustom;
	private TextView drugName;

    // User data
    private UserDetails userDetails;

	/**
	 * Returns from editing custom withdrawal times; on success the withdrawal display is refreshed
	 * for the current drug.
	 */
	ActivityResultLauncher<Intent> editCustomDrugsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
			showUpdatedWithdrawalTime(selectedDrug.getId());
		}
	});

	/**
	 * Receives the rule and state chosen in the rule screen, stores them against the horse (update
	 * or insert), and refreshes the display. Choosing CUSTOM also opens the custom withdrawal
	 * editor, and the first custom rule and state ever chosen are saved on the user.
	 */
	ActivityResultLauncher<Intent> selectRuleResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();
			rule = (Rule) data.getSerializableExtra("RULE_SELECTED");
			state = (UsState) data.getSerializableExtra("STATE_SELECTED");
			// Epoch seconds stamped on the HorseRule record.
			long timestamp = System.currentTimeMillis() / 1000L;
			if (horseDrugDB.doesHorseHaveRule(microchip)) {
				horseDrugDB.updateHorseRule(new HorseRule(microchip, rule, state, timestamp), false);
			} else {
				horseDrugDB.insertHorseRule(new HorseRule(microchip, rule, state, timestamp));
			}
			setRuleViewText();
			// The custom withdrawal editor needs the drug name from the pending record, so a drug
			// must already be selected when CUSTOM is returned.
			if (Rule.CUSTOM == rule) {
				showUpdatedWithdrawalTime(selectedDrug.getId());
				// remember the custom rule/state the first time one is chosen
				if (userDetails.getCustomRule() == null) {
					Rule customRule = (Rule) data.getSerializableExtra("CUSTOM_RULE_SELECTED");
					UsState customState = (UsState) data.getSerializableExtra("CUSTOM_STATE_SELECTED");
					if (customState != null) {
						userDetails.setCustomState(customState);
					}
					if (customRule != null) {
						userDetails.setCustomRule(customRule);
					}
					userDetails.saveData();
				}
				Intent intent = new Intent(activity, EditCustomWithdrawalTimesActivity.class);
				intent.putExtra("farmName", userDetails.getFarmCode());
				intent.putExtra("drugName", selectedHorsePendingAdminDrug.getDrug());
				intent.putExtra("FOR_A_HORSE", true);
				editCustomDrugsResultLauncher.launch(intent);
			} else {
				updateWithdrawalTime();
			}
		}
	});

    // Barcode Reader

    //This is the handler that will manage to process the barcode scanner's return
    ActivityResultLauncher<Intent> barcodeReaderResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            processBarcodeInformation(result.getData());
        }
    });

	/**
	 * True when hosted from the reproduction flow; see the class comment for what it changes.
	 */
	private boolean fromRepro;
	/**
	 * Mare record from the reproduction flow, or null. A positive in-progress check time hides the
	 * start-at button and becomes the administration time for give-now.
	 */
	private MareData mareData;
    private TextView selectedJointsSummary; // shows joints selected

    /**
     * The reproduction flow passes fromRepro = true with its mare data; other hosts pass false.
     */
    public AddDrugFragment( boolean fromRepro, MareData mareData ){
    	this.fromRepro = fromRepro;
    	this.mareData = mareData;
    }
    /**
     * A fragment re-created by the framework goes through the public no-argument constructor, so
     * in that case fromRepro is true and mareData is null.
     */
    public AddDrugFragment( ){
    	fromRepro = true;
    }

    // HISA
    private boolean applyHISA;

	/**
	 * Detection hours for a stacking situation, stored by updateWithdrawalTime and shown by the
	 * withdrawal popup.
	 */
	private int stackingDetection;
	/**
	 * Withdrawal hours for a stacking situation. getWithdrawalHours and
	 * getWithdrawalHoursForWithdrawalPopup return it when asked to keep stacking.
	 */
	private  int stackingWithdrawal;

	private int withdrawalPopupUseAsDefault;
	private int withdrawalPopupWithdrawalHours;
	private TextView durationOfTreatment;

	private LinearLayout headSpineLayout;
	/**
	 * Withdrawal hours from the last updateWithdrawalTime run, or the stored preference when one
	 * exists. The withdrawal popup falls back to it.
	 */
	private int	currentWithdrawal;

	/**
	 * The fields from repeat to untilDate mirror the last choices made in the repeat/delay dialog,
	 * so that reopening the dialog starts from them and the summary label can be built from them.
	 */
	int repeat;
	int frequency;
	int prolonged;
	int repeatInterval;
	int repeatDays;
	long untilDate;

    /**
     * Chosen start in epoch seconds, or 0 for no delay. getDelay only shows it when it is more
     * than 12 hours away.
     */
    long delayDate;
	/**
	 * True when the chosen start falls on a later day than today. The start-at button then shows
	 * date and time, and the Done button in the frequency popup keeps the chosen start instead of
	 * recomputing it.
	 */
	boolean delayStart;
	private String delayedString;
	private LinearLayout jointsLayout;
	private JointAmountArrayAdapter jointAmountArrayAdapter;
	/**
	 * Joint keys in the order the amounts were confirmed, joined with "|" into the record's
	 * joints. showJointSelector resets it.
	 */
	private ArrayList<String> jointArray;
	/**
	 * Selected joints keyed "VIEW:Joint", for example "LF:Coffin", each holding -1 until amounts
	 * are entered in the amount list.
	 */
	private HashMap<String,Float> jointMap;
	/**
	 * Last amount typed in the amount list; copyAmountToAll applies it to every row.
	 */
	private Float lastJointAmount;
	/**
	 * Colour for each view abbreviation, used as the row colour in the joint amount list.
	 */
	private HashMap<String,Integer> jointColorDictionary;
	/**
	 * Anatomical order used to sort joint keys. Custom joints have no entry here.
	 */
	private HashMap<String,Integer> jointOrderDictionary;
	/**
	 * Short labels keyed by joint name without the view prefix, used in the summary and in the
	 * saved joint text.
	 */
	private HashMap<String,String> jointAbbrevDictionary;
	private DrugScanner drugScanner;
	private TextView durationOfTreatmentTextView;
	private LinearLayoutCompat layoutIntraUterine;
	private ToggleButton buttonIntraUterine;

    private LinearLayout jointEntryLayout;
    private LinearLayout jointActions;

	/**
	 * Readable joint list built in okClicked, for example "LF:Coffin 2 ml, LH TMT 1.5 ml".
	 * notesToAdd puts it in front of the notes for joint drugs.
	 */
	private String jointsString;
	private LinearLayout durationLayout;
	private DateTimeUtils dateTimeUtils;
	private ConditionTreatedDialog conditionTreatedDialog;

	private NotesDB notesDB;

    private ArrayList<ToggleButton> foreHindCommonButtons;
    private LinearLayout foreHindCommonLayout;

    private ArrayList<ToggleButton> foreOnlyButtons;
    private LinearLayout foreOnlyLayout;
    private ArrayList<ToggleButton> hindOnlyButtons;
    private LinearLayout hindOnlyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below looks views up in this inflated root, so it must come first.
        view = inflater.inflate(R.layout.fragment_add_drug, container, false);

        activity = getActivity();
        drugScanner = new DrugScanner(activity);
        dateTimeUtils = new DateTimeUtils(activity);

        // Root of the activity window; applyDim and clearDim use it to dim the screen behind the
        // popups and dialogs.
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
        // Opens on the recent-drugs list; the drug details layout takes over once a drug is
        // chosen.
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
        // Pixel height given to the extra suggested-time text whenever it is shown; it is set to 0
        // when hidden.
        extraSuggestedTimeTextHeight = 90;

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            backDate = extras.getBoolean("backdate", false);
        }
        layoutIntraUterine = view.findViewById(R.id.layout_intra_uterine);
        // The intra-uterine route toggle is offered only in the reproduction flow.
        if (fromRepro) {
            layoutIntraUterine.setVisibility(View.VISIBLE);
        }
        buttonIntraUterine = view.findViewById(R.id.button_intra_uterine);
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
        // The action id check covers the keyboard's Done and Search keys, where event may be null.
        // A hardware Enter only counts on key-down. Shift+Enter is passed on, so it does not
        // commit the custom joint.
        editTextFore.setOnEditorActionListener((v, actionId, event) -> {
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

        hindOnlyButtons = new ArrayList<>();
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.tarsoMetatarsal));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.distalIntertarsal));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.tibioTarsal));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.femoroPatella));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.lateralFemorotibial));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.medialFemorotibial));
        hindOnlyButtons.add((ToggleButton) view.findViewById(R.id.hip));

        editTextHind = view.findViewById(R.id.edit_text_hind);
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

        treatmentTimesTextViews = new TextView[]{treatmentTimes1, treatmentTimes2, treatmentTimes3, treatmentTimes4};
        startAtButton = view.findViewById(R.id.add_drug_start_at);
        // When a mare check is in progress, the treatment is tied to that check's time, so
        // scheduling a later start is hidden.
        if (mareData != null) {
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
        scannedTS = intent.getLongExtra("scanned_ts", 0);
        // The horse must exist for this microchip: later code reads its HISA id, age and rule data
        // without null checks.
        horse = HorseDB.getInstance().getHorse(microchip);

        drugsByName = DrugsDB.getInstance(activity).getAllDrugsByName();
        drugsByPk = DrugsDB.getInstance(activity).getAllDrugsByPk();
        // Custom drugs are added after the database drugs, so a stored custom drug replaces a
        // database entry of the same name in the search list.
        customDrugs = getPreviousCustomDrugsMap();
        drugsByName.putAll(customDrugs);

        // previousHISAVets is assigned an empty map before parsing starts, so the map is present
        // even when the stored JSON is empty or malformed and the JSONException is swallowed here.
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
        // Suggestions appear after three typed characters.
        vetEditText.setThreshold(3);
        vetEditText.setGravity(Gravity.TOP);

        userDetails = UserDetails.getInstance();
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
            hisaVetEditText.addTextChangedListener(HisaUtils.hisaNumberTextWatcher(hisaVetEditText, "P"));
            // An empty HISA number field is prefilled with "P-" whenever it gains or loses focus;
            // the text watcher from HisaUtils formats what follows.
            hisaVetEditText.setOnFocusChangeListener((view, hasFocus) -> {
                if (hisaVetEditText.length() == 0) {
                    hisaVetEditText.setText("P-");
                }
            });
            // Picking a known vet name fills in that vet's stored HISA number, or clears the field
            // when none is stored.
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
        // Order matters: frequencyIds records each option's index, and index 0 (custom) is ignored
        // by the spinner listener.
        frequencyOptions = Arrays.asList(
                customLabel, "q1h", "q2h", "q3h", "q4h",
                "q6h", "q8h", "q12h", "q18h", "q24h",
                "q36h", "q48h", "q3d", "q4d", "q5d",
                "q7d", "q28d");

        for (int i = 0; i < frequencyOptions.size(); i++) {
            String frequency = frequencyOptions.get(i);
            frequencyIds.put(frequency, i);
        }

        notesDB = NotesDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();

        // These double-brace initialisers create anonymous HashMap subclasses that hold a
        // reference to this fragment.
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

        // Values run from 0 upward through LF, RF, LH, RH and HS. The joint text after the colon
        // must match the button labels once their newlines become spaces, or a joint falls outside
        // the ordering.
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

        // Keyed by the joint text only; callers strip the three-character view prefix such as
        // "LF:" before looking up.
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

        // A rule stored for this horse wins over the user's default rule and state.
        HorseRule hr = horseDrugDB.getHorseRule(microchip);
        if (hr != null) {
            rule = hr.getRule();
            state = hr.getState();
        } else {
            rule = userDetails.getDefaultRule();
            state = userDetails.getDefaultState();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Only the ten most recent administrations are considered, and duplicates among them are
        // merged by deDuplicateRecentDrugs.
        previouslyGivenDrugs = deDuplicateRecentDrugs(horseDrugDB.getAdministeredDrugs(horse,true, true), 10);
        previouslyGivenDrugsListView = view.findViewById(R.id.previously_given_drugs);
        previousGivenDrugsArrayAdapter = new PreviousGivenDrugsArrayAdapter(activity, this, 3, previouslyGivenDrugs, fromRepro);
        previouslyGivenDrugsListView.setAdapter(previousGivenDrugsArrayAdapter);

        ArrayList<String> drugNames = new ArrayList<>(drugsByName.keySet());
        Collections.sort(drugNames);
        autoCompleteTextView = view.findViewById(R.id.searchAutoBox);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(activity,
                R.layout.spinner_item, drugNames);
        autoCompleteTextView.setAdapter(adapter);
        // Decides whether to offer the custom drug button for the typed text.
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The check runs 300 ms later, after the autocomplete has updated its popup. The
                // button appears when the text is long enough to filter but no suggestion popup is
                // showing and no completion is in progress, meaning the name has no match.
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
        // Choosing a suggestion hides the keyboard, resolves the drug by its name, and builds a
        // fresh pending record. A joint drug goes to the joint selector first; any other drug
        // shows its details at once.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                String item = (String) adapter.getItem(position);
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

        // In the USA the hint says the reason is needed for HISA unless it is recorded elsewhere.
        if (HisaUtils.isUSA(getContext())) {
            reasonForAdministrationNote.setHint(R.string.required_for_HISA_unless_noted_elsewhere);
        }
        ArrayAdapter<String> reasonsAdapter;
        reasonsAdapter = new ArrayAdapter<>(activity,
                R.layout.spinner_item, reasonList);
        reasonForAdministrationNote.setAdapter(reasonsAdapter);
        // Reason suggestions appear from the first character.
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
        // Keeps the pending record's duration in days in step with the duration field.
        durationOfTreatment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String days = durationOfTreatment.getText().toString();
                // Clearing the field leaves the previous duration in place. A typed number is
                // stored and the withdrawal time is recalculated, because the dose count depends
                // on the duration.
                if (!days.isEmpty()) {
                    int durationInt = Integer.parseInt(days);
                    selectedHorsePendingAdminDrug.setDuration(durationInt);
                    // White marks a value the user typed; updateDurationOfTreatment paints the
                    // field pale yellow for a default.
                    durationOfTreatment.setBackgroundColor(activity.getColor(R.color.white));

                    updateWithdrawalTime();
                }
            }
        });

        onceOnlyButton = view.findViewById(R.id.once_only_button);
        // Toggles a single administration. Switching on saves the current frequency and duration
        // and sets frequency "once", duration 0 and no repeat. Switching off restores the saved
        // values. The display then refreshes in both cases.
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

            showHideNumberOfDays();
            // resetDuration then sets the duration to 1 on both paths, so the duration restored
            // above does not last past this line.
            resetDuration();
            updateTreatmentTimesTexts();
            updateStartAtTimeButton();
            updateDoseLabel(labelView);
        });

        // A caller can open the screen with a drug already chosen; -1 means none was passed.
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

        // Backdated entry hides the give-now area and shows the record-previous-treatment button
        // instead.
        View giveNowLayout = view.findViewById(R.id.giveNowLayout);
        giveNowLayout.setVisibility(backDate ? View.GONE : View.VISIBLE);
        final View giveNowButton = view.findViewById(R.id.giveNow);
        giveNowButton.setOnClickListener(v -> giveNow());

        Button startAtBtn = view.findViewById(R.id.add_drug_start_at);
        startAtBtn.setOnClickListener(v -> startAt());

        final View recordTreatmentButton = view.findViewById(R.id.record_previous_treatment_button);
        recordTreatmentButton.setVisibility(backDate ? View.VISIBLE : View.GONE);
        recordTreatmentButton.setOnClickListener(v -> recordPreviousTreatmentPressed());

        // The five view toggles choose which limbs, or head and spine, the joint buttons apply to.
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

        // Reset so the first give-now on this screen is accepted.
        drugAdministered = false;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Background colours tell the modes apart: one colour for backdated entry, one for normal
        // entry, and an off-white one for the reproduction flow.
        if (!fromRepro) {
            if (backDate) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.previous_treatment_background));
            } else {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundLightBlue));
            }
            buttonScanDrug.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.scanDrug)));
        } else {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundOffWhite));
            buttonScanDrug.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGrey)));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the recent-drugs list each time the fragment resumes, so a save elsewhere shows
        // up here.
        refreshPreviouslyGivenDrugs();
    }

    /**
     * Sets the route to intra-uterine and locks the toggle. It becomes clickable again, and
     * unchecked, when a preset route button is chosen in the frequency popup through
     * setCustomLabel. A drug must already be selected.
     */
    private void intraUterinePressed() {
        buttonIntraUterine.setClickable(false);
        selectedHorsePendingAdminDrug.setRoute("intra-uterine");
        updateDoseLabel(labelView);
    }

    private void setIntraUterineUncheckedAndClickable() {
        buttonIntraUterine.setClickable(true);
        buttonIntraUterine.setChecked(false);
    }

    /**
     * Splits the stored "|"-separated vet names, for example "A|B" into [A, B]. While fewer than
     * eight entries were stored, a "-" entry is appended, giving [A, B, -].
     */
    private ArrayList<String> loadPreviousVet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String nameContent = prefs.getString("previousVets", null);
        if (nameContent == null) {
            return new ArrayList<>();
        }
        String[] items = nameContent.split("\\|");
        ArrayList<String> storedItems = new ArrayList<String>(Arrays.asList(items));
        if (storedItems.size() < 8) {
            storedItems.add("-");
        }
        return storedItems;
    }

    /**
     * Same format as loadPreviousVet, under "administrationReasons"; the result feeds the reason
     * autocomplete.
     */
    private ArrayList<String> loadReasonsForAdministration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String nameContent = prefs.getString("administrationReasons", null);
        if (nameContent == null) {
            return new ArrayList<>();
        }
        String[] items = nameContent.split("\\|");
        ArrayList<String> storedItems = new ArrayList<String>(Arrays.asList(items));
        if (storedItems.size() < 8) {
            storedItems.add("-");
        }
        return storedItems;
    }

    /**
     * Moves the current reason to the front of the list, removing an earlier copy that differs
     * only in case, and saves the list. An empty reason changes nothing.
     */
    private void storeReasonForAdministration () {
        String reason = reasonForAdministrationNote.getText().toString();
        if (reason == null || reason.length() == 0) return;

        for (int i = 0; i < reasonList.size(); i++) {
            if (reasonList.get(i).compareToIgnoreCase(reason) == 0) {
                reasonList.remove(i);
                break;
            }
        }
        reasonList.add(0, reason);

        storePreviousReasonForAdminList(reasonList);
    }

    /**
     * Drops only the last entry, and only when there are more than four. A five-entry list is
     * saved with four; longer lists keep all but the last.
     */
    private void storePreviousReasonForAdminList(ArrayList<String> vetList) {
        if (vetList.size() > 4) {
            vetList.remove(vetList.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String json = TextUtils.join("|", vetList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("administrationReasons", json);
        editor.apply();
    }

    /**
     * Rebuilds previousHISAVets from the stored JSON object. The map is replaced before parsing,
     * so if parsing fails partway the map holds whatever was read up to then.
     */
    private void getPreviousVets() throws JSONException {
        previousHISAVets = new HashMap<String,String>();
        String json = PreferenceManager.getDefaultSharedPreferences(activity).getString("vetListJSON", "");
        JSONObject obj = new JSONObject(json);
        Iterator<String> keys = obj.keys();
        while(keys.hasNext()) {
            String nextKey = keys.next();
            String nextVal = obj.getString(nextKey);
            previousHISAVets.put(nextKey, nextVal);
        }
    }

    /**
     * Writes the whole vet-to-HISA map back as one JSON string.
     */
    private void storePreviousVets() {
        JSONObject obj = new JSONObject(previousHISAVets);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vetListJSON", obj.toString());
        editor.apply();
    }

    /**
     * Saves the name typed in the vet field with the typed HISA number, even when either is empty.
     * Returns the HISA number when one was typed, otherwise the vet name; this becomes the
     * record's vet.
     */
    private String getAndStorePreviousVet() {
        String surgeryName = vetEditText.getText().toString();
        String hisaName = hisaVetEditText.getText().toString();

        previousHISAVets.put(surgeryName, hisaName);
        storePreviousVets();

        if (hisaName.length() == 0) {
            return surgeryName;
        } else {
            return hisaName;
        }
    }

    /**
     * Same size rule as storePreviousReasonForAdminList, written under "previousVets".
     */
    private void storePreviousVet(ArrayList<String> vetList) {
        if (vetList.size() > 4) {
            vetList.remove(vetList.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String json = TextUtils.join("|", vetList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousVets", json);
        editor.apply();
    }

    /**
     * Click handler for the intra-articular toggle in the custom drug popup.
     */
    public void intraArticularClicked(View view) {
        ToggleButton toggleButton = (ToggleButton) view;
        intraArticularCustom = toggleButton.isChecked();
    }

    /**
     * Opens the custom drug popup, prefilled with the text typed in the search box and a default
     * withdrawal of 0 hours. On OK the name must be non-empty; an empty withdrawal field counts as
     * 0.
     */
    public void customDrugClicked () {

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = new LinearLayout(this.activity);
        final View popup = inflater.inflate(R.layout.custom_drug_popup, container);

        ToggleButton intraArticular = popup.findViewById(R.id.intraArticular);
        // The flag starts from the toggle's initial state, so the previous popup's choice does not
        // carry over.
        intraArticularCustom = intraArticular.isChecked();
        intraArticular.setOnClickListener(this::intraArticularClicked);

        SegmentedGroup segmentedGroup = popup.findViewById(R.id.vaccine_other_segmented_group);
        // The vaccine/other choice is hidden here; it is fixed to the vaccine option.
        segmentedGroup.setVisibility(View.GONE);
        segmentedGroup.check(R.id.vaccine_button);

        EditText withdrawalText = popup.findViewById(R.id.custom_drug_withdrawal);
        withdrawalText.setText("0");

        AlertDialog dialog =  new AlertDialog.Builder(this.activity, R.style.AlertLightGreyBackground)
                .setTitle(R.string.customDrug)
                .setView(popup)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText nameText = popup.findViewById(R.id.custom_drug_name);
                        String dName = nameText.getText().toString();
                        if (dName.length() == 0) {
                            AlertDialog errorDialog = new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.invalid_drug_name)
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.ok, null)
                                    .create();
                            errorDialog.show();
                            return;
                        }

                        String defaultWithdrawal = withdrawalText.getText().toString();
                        if (defaultWithdrawal.length() == 0) {
                            defaultWithdrawal = "0";
                        }

                        // The custom drug is based on a copy of the drug with id 1
                        Drug newDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
                        // Template defaults: ml units, a dose of 0 and the presets once, q6h and
                        // q8h. Later edits replace them through the frequency popup.
                        newDrug.setDoseUnits("ml");
                        newDrug.setDrugName(dName);
                        newDrug.setCustomWithdrawalHours(Integer.parseInt(defaultWithdrawal));
                        newDrug.setDose1(0.0);
                        newDrug.setFrequency1("once");
                        newDrug.setFrequency2("q6h");
                        newDrug.setFrequency3("q8h");

                        selectedDrug = newDrug;
                        updateSelectedHorsePendingAdminDrug(dName);
                        // Drug id 1 takes its withdrawal from this override (see
                        // updateWithdrawalTime), so the hours typed in the popup become the shown
                        // withdrawal time.
                        selectedHorsePendingAdminDrug.setOverrideWithdrawal(Integer.parseInt(defaultWithdrawal));
                        // An intra-articular custom drug needs joints and amounts before its
                        // details are shown; any other custom drug goes straight to the frequency
                        // popup so the dose can be set.
                        if (intraArticularCustom) {
                            selectedHorsePendingAdminDrug.setRoute("IA");
                            selectedDrug.setAsIntraArticular();
                            showJointSelector();
                        } else {
                            showSelectedDrugInformation();
                            openFrequencySettings();
                        }

                    }
                })
                .create();

        EditText nameText = popup.findViewById(R.id.custom_drug_name);
        String cachedName = autoCompleteTextView.getText().toString();
        nameText.setText(cachedName);

        dialog.show();
    }

    /**
     * Looks only at the first limit records, keys each by name, dose, unit, route and frequency,
     * and keeps the first record seen for each key. Two records that differ only in route stay
     * separate. Each survivor gets its Drug looked up by primary key, which is null when the
     * database has none.
     */
    List<HorsePendingAdminDrug> deDuplicateRecentDrugs(List<HorsePendingAdminDrug> previousDrugs, int limit) {
        Map<String,HorsePendingAdminDrug> drugsMap = new HashMap<String,HorsePendingAdminDrug>();
        for (HorsePendingAdminDrug drug : previousDrugs.stream().limit(limit).collect(Collectors.toList())) {
            String unique = String.format(Locale.getDefault(), "%s%s%s%s%s", drug.getName(), drug.formatDose(), drug.getUnit(), drug.getRoute(), drug.getFrequency());
            HorsePendingAdminDrug currentStoredDrug = drugsMap.get(unique);
            if (currentStoredDrug == null) {
                drugsMap.put(unique, drug);
            }
        }

        // The HashMap loses the input order, so the sort below sets the final order.
        ArrayList<HorsePendingAdminDrug> previousDeDuplicateDrugs = new ArrayList<>(drugsMap.values());
        DrugsDB drugsDB = DrugsDB.getInstance(activity);
        for (HorsePendingAdminDrug drug : previousDeDuplicateDrugs) {
            drug.setDrugObject(drugsDB.getDrugById(drug.getPk()));
        }

        // Known drugs first, sedatives before others, then by name
        previousDeDuplicateDrugs.sort(new Comparator<HorsePendingAdminDrug>() {
            @Override
            public int compare(HorsePendingAdminDrug t1, HorsePendingAdminDrug t2) {
                if (t1.getDrugObject() == null && t2.getDrugObject() == null) return t1.getDrug().compareToIgnoreCase(t2.getDrug());
                if (t1.getDrugObject() == null) return 1;
                if (t2.getDrugObject() == null) return -1;

                if (t1.getDrugObject().isSedative() && !t2.getDrugObject().isSedative()) return -1;
                if (!t1.getDrugObject().isSedative() && t2.getDrugObject().isSedative()) return 1;

                return t1.getDrug().compareToIgnoreCase(t2.getDrug());
            }
        });

        return previousDeDuplicateDrugs;
    }

    private boolean isForeViewSelected(){
        return selectedViews.contains("LF") || selectedViews.contains("RF");
    }

    private boolean isHindViewSelected(){
        return selectedViews.contains("LH") || selectedViews.contains("RH");
    }

    /**
     * True only when the joint is selected for every active view. With LF and RF active and only
     * "LF:Coffin" in the map, Coffin reports false, so its button shows as unchecked. An empty
     * view set always gives false.
     */
    private boolean isJointSelected(String buttonText) {
        if (selectedViews.size() == 0) return false;
        for (String viewId : selectedViews) {
            String key = String.format("%s:%s", viewId, buttonText);
            if (!jointMap.containsKey(key)) return false;
        }
        return true;
    }

    /**
     * Adds or removes the left fore from the active views. Fore-only joints are shown only while
     * no hind view is active, because they cannot apply to a hind limb. Choosing a limb drops the
     * head and spine view. The joint buttons are then re-checked to show what is already selected
     * for all active views.
     */
    public void leftFore() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.leftForeView)).isChecked();

        // working with left forelimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("LF");

            this.foreOnlyLayout.setVisibility(this.isHindViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.hindOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("LF");
            // After removing this view, hind-only joints appear only if hind views remain and no
            // fore view does.
            this.hindOnlyLayout.setVisibility((this.isForeViewSelected() || !this.isHindViewSelected()) ? View.INVISIBLE : View.VISIBLE);
        }

        for (ToggleButton button : foreOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        // Code 1 maps to LF in viewAbbrev.
        selectedView = 1;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Mirror of leftFore for the right fore; it leaves selectedView at code 3 (RF).
     */
    public void rightFore() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.rightForeView)).isChecked();

        // working with right forelimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("RF");

            this.foreOnlyLayout.setVisibility(this.isHindViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.hindOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("RF");
            this.hindOnlyLayout.setVisibility((this.isForeViewSelected() || !this.isHindViewSelected()) ? View.INVISIBLE : View.VISIBLE);
        }

        for (ToggleButton button : foreOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        selectedView = 3;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Mirror of leftFore for the hind limbs. Hind-only joints are shown only while no fore view is
     * active. It leaves selectedView at code 2 (LH).
     */
    public void leftHind() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.leftHindView)).isChecked();

        //working with left hindlimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("LH");

            this.hindOnlyLayout.setVisibility(this.isForeViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.foreOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("LH");
            // After removing this view, fore-only joints appear only if fore views remain and no
            // hind view does.
            this.foreOnlyLayout.setVisibility((this.isForeViewSelected() && !this.isHindViewSelected()) ? View.VISIBLE : View.INVISIBLE);
        }

        for (ToggleButton button : hindOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        selectedView = 2;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Same as leftHind for the right hind; it leaves selectedView at code 4 (RH).
     */
    public void rightHind() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.rightHindView)).isChecked();

        //working with right hindlimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("RH");

            this.hindOnlyLayout.setVisibility(this.isForeViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.foreOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("RH");
            this.foreOnlyLayout.setVisibility((this.isForeViewSelected() && !this.isHindViewSelected()) ? View.VISIBLE : View.INVISIBLE);
        }

        for (ToggleButton button : hindOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        selectedView = 4;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    /**
     * Head and spine is exclusive: it hides the limb joint groups, replaces the active views with
     * HS alone, and unchecks the four limb toggles.
     */
    public void headSpine() {
        // shows only the head/spine joints
        this.hindOnlyLayout.setVisibility(View.INVISIBLE);
        this.foreOnlyLayout.setVisibility(View.INVISIBLE);
        this.foreHindCommonLayout.setVisibility(View.INVISIBLE);
        this.headSpineLayout.setVisibility(View.VISIBLE);

        selectedView = 5;
        selectedViews.clear();
        selectedViews.add("HS");

        //Ensure that previous selections are unchecked
        ((ToggleButton)view.findViewById(R.id.leftForeView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.rightForeView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.leftHindView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.rightHindView)).setChecked(false);

    }

    /**
     * Adds or removes this joint for every active view. For example, with LF and RH active,
     * pressing Coffin adds "LF:Coffin" and "RH:Coffin", each with amount -1 until amounts are
     * entered.
     */
    public void jointPressed(View view) {
        // Adds or removes the joint for every selected view
        ToggleButton toggle = (ToggleButton) view;
        if (toggle.isChecked()) {
            // Newlines in the label become spaces so the key matches the joint text used in the
            // order and abbreviation tables.
            String buttonText = toggle.getText().toString().replace("\n", " ");
            for (String viewId : selectedViews) {
                jointMap.put(String.format("%s:%s", viewId, buttonText), -1.0F);
            }
        } else {
            String buttonText = toggle.getText().toString().replace("\n", " ");
            for (String viewId : selectedViews) {
                jointMap.remove(String.format("%s:%s", viewId, buttonText));
            }
        }
        // The joint action buttons are offered only while at least one joint is selected.
        jointActions.setVisibility(jointMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        updateJointSummary();
    }

    /**
     * Commits the custom joint typed in a fore or hind field for every active view. Clearing the
     * field removes the keys built from the previous custom text, but only for the views active
     * now.
     */
    public void customJointModfied(View v) {
        EditText editText = (EditText) v;
        if (editText.length() > 0) {
            customJoint = editText.getText().toString().replace("\n", " ").trim();
            for (String s : selectedViews) {
                jointMap.put(String.format("%s:%s", s, customJoint), -1f);
            }
        } else {
            for (String s : selectedViews) {
                jointMap.remove(String.format("%s:%s", s, customJoint));
            }
            customJoint = "";
        }

        jointActions.setVisibility(jointMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        updateJointSummary();
    }

    /**
     * Sorts joint keys by jointOrderDictionary, for example "LF:Coffin" (0) before "RF:Coffin"
     * (9). Keys with no entry, such as custom joints, are placed ahead of the known ones.
     */
    List<String> sortJointKeys() {
        List<String> list = new ArrayList<>();
        list.addAll(jointMap.keySet());
        Collections.sort(list, new Comparator<String>() {
            public int compare(String str, String str2) {
                Integer v1 = jointOrderDictionary.get(str);
                Integer v2 = jointOrderDictionary.get(str2);
                if (v1 == null) {
                    return -1;
                } else if (v2 == null) {
                    return 1;
                }
                return v1 - v2;
            }
        });
        return list;
    }

    /**
     * Builds the selection summary shown under the joint buttons, for example "Selected:
     * LF:Coffin; LH:TMT".
     */
    private void updateJointSummary() {
        StringBuilder builder = new StringBuilder("Selected: ");
        boolean first = true;
        for (String key : sortJointKeys()) {
            if (!first) builder.append("; ");
            key = key.replace("\n", " ");
            // substring(3) skips the view prefix "LF:", so the short label is looked up by joint
            // text alone; the prefix is then put back in front of the short label.
            String abbrev = jointAbbrevDictionary.get(key.substring(3));
            if (abbrev != null) {
                builder.append(String.format("%s%s", key.substring(0, 3), abbrev));
            } else {
                builder.append(key.replace("\n", " "));
            }
            first = false;
        }
        selectedJointsSummary.setText(builder);
    }

    public void jointDone() {
        showAmountDialog(view);
    }

    public void cancelJoints() {
        jointsLayout.setVisibility(View.INVISIBLE);

        autoCompleteTextView.setText("");
    }

    /**
     * Moves from joint selection to amount entry. Each row is labelled like "Left Fore\nCoffin",
     * carries its full key, starts at -1 and uses its view's colour. The view argument must be the
     * fragment's root, since the list is looked up inside it.
     */
    public void showAmountDialog(View view) {
        jointEntryLayout.setVisibility(View.VISIBLE);
        jointActions.setVisibility(View.INVISIBLE);
        TextView jointDrugName = view.findViewById(R.id.jointDrugName);
        jointDrugName.setText(selectedDrug.getDrugName());

        List<String> sortedKeys = sortJointKeys();
        ArrayList<JointAmount> list = new ArrayList<>();
        for (String key : sortedKeys) {

            String viewKey = key.substring(0, 2);
            String joint = key.substring(3);

            list.add(new JointAmount(
                    String.format("%s\n%s", viewDictionary.get(viewKey), joint),
                    key,
                    -1f,
                    jointColorDictionary.get(viewKey)
            ));
        }
        ListView jointAmountList = view.findViewById(R.id.jointAmountList);
        jointAmountArrayAdapter = new JointAmountArrayAdapter(activity, this, 6, list);
        jointAmountList.setAdapter(jointAmountArrayAdapter);
    }

    /**
     * Goes back from amount entry to joint selection, hiding the keyboard first; the selected
     * joints are kept.
     */
    public void cancelClicked() {
        InputMethodManager miv = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        miv.hideSoftInputFromWindow(view.getWindowToken(), 0);
        jointEntryLayout.setVisibility(View.INVISIBLE);
        jointActions.setVisibility(View.VISIBLE);
    }

    /**
     * When nothing has focus, a throwaway View supplies the window token that
     * hideSoftInputFromWindow needs.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View v = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void copyAmountToAll() {
        jointAmountArrayAdapter.setAllAmounts(lastJointAmount);
        hideKeyboard();
    }

    /**
     * Called as rows change in the amount list. A non-empty text becomes lastJointAmount and
     * enables copy-to-all. The OK button is shown only when every row has an amount above zero, so
     * a row still at -1 keeps it hidden.
     */
    public void jointAmountEntered(String text, List<JointAmount> jointAmounts) {
        Button done = view.findViewById(R.id.jointAmountOk);
        Button copyAll = view.findViewById(R.id.copyAmountButton);
        if (text.length() > 0) {
            lastJointAmount = Float.parseFloat(text);
            copyAll.setVisibility(View.VISIBLE);
        }
        for (JointAmount amount : jointAmounts) {
            if (amount.getAmount() <= 0) {
                done.setVisibility(View.INVISIBLE);
                return;
            }
        }
        done.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the selectedView code to its view abbreviation; 0 or any unknown code gives an empty
     * string.
     */
    public String viewAbbrev() {
        String view = "";
        switch (selectedView) {
            case 0:
                break;
            case 1:
                view = "LF";
                break;
            case 2:
                view = "LH";
                break;
            case 3:
                view = "RF";
                break;
            case 4:
                view = "RH";
                break;
            case 5:
                view = "HS";
                break;
        }
        return view;
    }

    /**
     * Uses the fewest decimals that show the value within 0.001: 2.0 gives "2", 2.5 gives "2.5",
     * 0.25 gives "0.25". Anything finer, such as 0.125, falls back to %f and gives "0.125000".
     */
    public String formatAmount(Float value) {
        String format;
        if (Math.abs(Math.round(value) - value) < 0.001) {
            format = "%.0f";
        } else if (Math.abs(Math.round(value * 10) - value * 10) < 0.001) {
            format = "%.1f";
        } else if (Math.abs(Math.round(value * 100) - value * 100) < 0.001) {
            format = "%.2f";
        } else {
            format = "%f";
        }
        return String.format(Locale.getDefault(), format, value);
    }

    /**
     * Confirms the joint amounts. It sums them into the record's amount, appends each key to
     * jointArray, and builds the readable jointsString. The record's joints become the "|"-joined
     * keys, and then the drug details are shown.
     */
    public void okClicked() {
        InputMethodManager miv = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        miv.hideSoftInputFromWindow(view.getWindowToken(), 0);
        jointEntryLayout.setVisibility(View.INVISIBLE);
        viewAbbrev();
        float sum = 0f;
        List<JointAmount> jointAmounts = jointAmountArrayAdapter.getJoints();
        List<String> entries = new ArrayList<>();
        for (JointAmount amount : jointAmounts) {
            sum += amount.getAmount();
            jointArray.add(amount.getKey());
            String amountS = formatAmount(amount.getAmount());
            String value = amount.getKey();

            // Keys with a short label become "LH TMT 1.5 ml". Keys without one keep their colon
            // form, giving "LF:Coffin 2 ml".
            String abbrev = jointAbbrevDictionary.get(value.substring(3));
            if (abbrev != null) {
                value = String.format(Locale.getDefault(), "%s %s", value.substring(0, 2), abbrev);
            }

            entries.add(String.format(Locale.getDefault(), "%s %s ml", value, amountS));
        }
        jointsLayout.setVisibility(View.INVISIBLE);

        TextView drugNotes = view.findViewById(R.id.drugNotes);

        jointsString = TextUtils.join(", ", entries);
        drugNotes.setText(jointsString);
        selectedHorsePendingAdminDrug.setJoints(TextUtils.join("|", jointArray));
        selectedHorsePendingAdminDrug.setAmount(sum);
        showSelectedDrugInformation();
    }

    /**
     * Used when a recently given record is picked for reuse. It clears the deleted and edited
     * markers, allows a new save, and finds the matching Drug by name. When the name is unknown it
     * falls back to a copy of drug id 1, the custom template.
     */
    public void setSelectedHorsePendingAdminDrug(HorsePendingAdminDrug horsePendingAdminDrug) {
        drugAdministered = false;
        horsePendingAdminDrug.setDeleted(0);
        horsePendingAdminDrug.setEditedTS(0L);
        selectedHorsePendingAdminDrug = horsePendingAdminDrug;
        selectedDrug = drugsByName.get(selectedHorsePendingAdminDrug.getDrug());
        if (selectedDrug == null) {
            selectedDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
        }
    }

    /**
     * Builds a new pending record for the selected drug from its defaults: first dose, custom
     * route if one is set (otherwise route 1), first frequency and dose units. It also copies the
     * reason and vet already typed. The withdrawal override is taken only for drug id 1. The
     * record counts as scanned when it is made less than 3600 seconds after the scan. The timezone
     * is the current UTC offset in seconds, for example -18000 for UTC-5.
     */
    private void updateSelectedHorsePendingAdminDrug(String type) {
        String adminReason = reasonForAdministrationNote.getText().toString();
        String vet = vetEditText.getText().toString();
        long now = new Date().getTime() / 1000L;
        int timezone = (int) (TimeZone.getDefault()
                .getOffset(System.currentTimeMillis()) / 1000L);
        selectedHorsePendingAdminDrug = new HorsePendingAdminDrug(microchip, selectedDrug.getDrugName(), selectedDrug.getDose1(),
                selectedDrug.getCustomRoute().length() > 0 ? selectedDrug.getCustomRoute() : selectedDrug.getRoute1(),
                selectedDrug.getFrequency1(), 0, null, 1, "", "", selectedDrug.getDoseUnits(), selectedDrug.getId(), now,
                null,null, userDetails.getFarmCode(), userDetails.getName(), type, adminReason, vet, "", now,
                    selectedDrug.getId() == 1 ? selectedDrug.getCustomWithdrawalHours() : 0, null, null, 0,
                null, null, true, now - scannedTS < 3600L ? 1 : 0, 0,
                timezone, adminReason, horse.getHisaID());
        updateTreatmentTimesAndStartTSToDefault(timezone);
    }

    /**
     * Fills in the default daily times for the frequency and drug, sorted and joined with ":" (for
     * example {20, 8} gives "8:20"), and then the start time derived from them.
     */
    private void updateTreatmentTimesAndStartTSToDefault(int timezone) {
        int[] treatmentTimes = FrequencyHandler.getTimesFromFrequencyDrug(selectedHorsePendingAdminDrug.getFrequency(),
                selectedHorsePendingAdminDrug.getPk());
        Arrays.sort(treatmentTimes);
        selectedHorsePendingAdminDrug.setTreatmentTimes(TextUtils.join(":", ArrayUtils.toWrapperArray(treatmentTimes)));
        selectedHorsePendingAdminDrug.setTimezoneS(timezone);
        selectedHorsePendingAdminDrug.setStartDate(TreatmentTimesHandler.getStartTSFromDrug(selectedHorsePendingAdminDrug));
    }

    /**
     * Starts a fresh joint selection for the current drug. jointArray, jointMap and selectedViews
     * are created here, so the joint buttons must not be used before it runs. All view toggles are
     * unchecked and every joint group is hidden until a view is chosen.
     */
    public void showJointSelector() {
        jointArray = new ArrayList<>();
        jointMap = new HashMap<>();
        selectedViews = new HashSet<>();
        jointsLayout.setVisibility(View.VISIBLE);
        previouslyGivenDrugsLayout.setVisibility(View.GONE);
        ToggleButton headSpine = view.findViewById(R.id.headSpineView);
        headSpine.setChecked(false);
        ToggleButton leftFore = view.findViewById(R.id.leftForeView);
        leftFore.setChecked(false);
        ToggleButton rightFore = view.findViewById(R.id.rightForeView);
        rightFore.setChecked(false);
        ToggleButton leftHind = view.findViewById(R.id.leftHindView);
        leftHind.setChecked(false);
        ToggleButton rightHind = view.findViewById(R.id.rightHindView);
        rightHind.setChecked(false);

        updateJointSummary();

        foreOnlyLayout.setVisibility(View.INVISIBLE);
        hindOnlyLayout.setVisibility(View.INVISIBLE);
        foreHindCommonLayout.setVisibility(View.INVISIBLE);
        headSpineLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches to the drug details and refreshes every label from the pending record.
     * resetDuration runs near the end, so the duration always starts at 1 here. The batch/expiry
     * button gets a new listener on each call.
     */
    public void showSelectedDrugInformation() {
        showDrugLayout();
        drugName.setText(selectedHorsePendingAdminDrug.getName());
        setRuleViewText();
        updateWithdrawalTime();
        updateDoseLabel(labelView);
        updateTreatmentTimesTexts();
        updateStartAtTimeButton();
        updateBatchExpiryLabel();
        setSelectedOnceOnlyButton();
        showHideNumberOfDays();
        resetDuration();


        batchExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater factory = LayoutInflater.from(activity);
                View batchExpiryLayout = factory.inflate(R.layout.batch_expiry_popup,
                        new LinearLayout(activity));
                final EditText batch = batchExpiryLayout.findViewById(R.id.batch_number);
                final EditText expiryDate = batchExpiryLayout.findViewById(R.id.expiry_date);

                batch.setText(selectedHorsePendingAdminDrug.getBatch());
                expiryDate.setText(selectedHorsePendingAdminDrug.getExpiry());
                expiryDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The picker opens on today's date.
                        Calendar mcurrentDate = Calendar.getInstance(Locale.ENGLISH);
                        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                        int mMonth = mcurrentDate.get(Calendar.MONTH);
                        int mYear = mcurrentDate.get(Calendar.YEAR);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                                new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth,
                                                  int selectedday) {
                                // clear() zeroes the time fields, so the chosen expiry date is
                                // formatted from midnight of that day.
                                Calendar mcurrentDate = Calendar.getInstance();
                                mcurrentDate.clear();
                                mcurrentDate.set(selectedyear, selectedmonth, selectedday);
                                expiryDate.setText(
                                        dateTimeUtils.formatFullDate(mcurrentDate.getTime().getTime())
                                );
                            }
                        }, mYear, mMonth, mDay);
                        datePickerDialog.show();
                    }
                });

                new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                        .setTitle(R.string.batchNumberExpiryDate)
                        .setView(batchExpiryLayout)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedHorsePendingAdminDrug.setBatch(batch.getText().toString());
                                selectedHorsePendingAdminDrug.setExpiry(expiryDate.getText().toString());
                                updateBatchExpiryLabel();
                            }
                        })
                        .create()
                        .show();
            }
        });

        updateDurationOfTreatment(String.valueOf(selectedHorsePendingAdminDrug.getDuration()));
    }

    /**
     * Drug id 1 and the CUSTOM rule show the farm code, since their withdrawal comes from the
     * user's own settings. Rules that need a state show "state code (short rule)", with an empty
     * code when no state is set.
     */
    public void setRuleViewText()  {
        String text;
        if (selectedDrug.getId() == 1 || rule == Rule.CUSTOM) {
            text = userDetails.getFarmCode();
        } else if (rule.isStateRequired()) {
            text = String.format("%s (%s)", state == null ? "" : state.getCode(), rule.getShortDescription());
        } else {
            text = rule.getDescription();
        }
        ruleView.setText(text);
    }

    private void updateTreatmentTimesTexts() {
        int[] treatmentTimes = selectedHorsePendingAdminDrug.getListOfTreatmentTimes();
        for (int i = 0; i < treatmentTimesTextViews.length; i++) {
            if (i < treatmentTimes.length) {
                treatmentTimesTextViews[i].setVisibility(View.VISIBLE);
                treatmentTimesTextViews[i].setText(dateTimeUtils.formatHour(treatmentTimes[i]));
            } else {
                treatmentTimesTextViews[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Backdated entry never shows give-now. Otherwise the button is hidden while hidden is true,
     * which the frequency popup passes as delayStart.
     */
    private void showGiveNowButton(boolean hidden) {
        view.findViewById(R.id.giveNow).setVisibility(backDate || hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A delayed start shows a full date and time, so the text is made smaller to fit.
     */
    private void updateStartAtTimeButton() {
        startAtButton.setTextSize( TypedValue.COMPLEX_UNIT_DIP, delayStart ? 12 : 14);
        startAtButton.setText(getStartAtTimeString());
    }

    /**
     * With a delayed start the stored start date is shown as date and time. Otherwise only the
     * hour of the start computed by TreatmentTimesHandler is shown.
     */
    private String getStartAtTimeString() {
        return delayStart ?
                getString(R.string.startAt).replace("${hour_placeholder}",
                        dateTimeUtils.formatDateTime(selectedHorsePendingAdminDrug.getStartDate() * 1000L)) :
                getString(R.string.startAt).replace("${hour_placeholder}",
                        dateTimeUtils.formatToHour(
                                TreatmentTimesHandler.getStartTSFromDrug(selectedHorsePendingAdminDrug) * 1000L));
    }


    private void updateBatchExpiryLabel() {
        String str = getString(R.string.batchExpiry).replace("${batch_placeholder}", selectedHorsePendingAdminDrug.getBatch())
                .replace("${expiry_placeholder}", selectedHorsePendingAdminDrug.getExpiry());
        batchExpiry.setText(str);
    }

    private void setSelectedOnceOnlyButton(){
        if ("once".equalsIgnoreCase(selectedHorsePendingAdminDrug.getFrequency())){
            onceOnlyButton.setSelected(true);
        } else {
            onceOnlyButton.setSelected(false);
        }
    }

    /**
     * Hide/Show the number of Days
     */
    private void showHideNumberOfDays() {
        if(onceOnlyButton.isSelected()){
            resetDuration();
            durationLayout.setVisibility(View.INVISIBLE);
            durationOfTreatmentTextView.setVisibility(View.VISIBLE);
            addDrugDurationOfTreatmentTextView.setVisibility(View.INVISIBLE);
            onceOnlyButton.setBackground(activity.getDrawable(R.drawable.selected_grey_transparent_bg_bordered));
        }
        else if (selectedHorsePendingAdminDrug.getProlonged() <= 0 && selectedHorsePendingAdminDrug.getRepeat() != Procedure.REPEAT_ONCE) {
            durationLayout.setVisibility(View.VISIBLE);
            durationOfTreatment.setVisibility((selectedHorsePendingAdminDrug.getFrequency().compareToIgnoreCase("once") == 0) ? View.INVISIBLE : View.VISIBLE);
            durationOfTreatmentTextView.setVisibility(View.VISIBLE);
            addDrugDurationOfTreatmentTextView.setVisibility((selectedHorsePendingAdminDrug.getFrequency().compareToIgnoreCase("once") == 0) ? View.INVISIBLE : View.VISIBLE);
            // Singular "day" only when the duration is exactly 1.
            addDrugDurationOfTreatmentTextView.setText(selectedHorsePendingAdminDrug.getDuration() == 1 ? R.string.day : R.string.days);
            onceOnlyButton.setVisibility(View.VISIBLE);
            onceOnlyButton.setBackground(activity.getDrawable(R.drawable.transparent_bg_bordered));
        } else {
            durationLayout.setVisibility(View.VISIBLE);
            durationOfTreatment.setVisibility(View.INVISIBLE);
            addDrugDurationOfTreatmentTextView.setVisibility(View.VISIBLE);
            durationOfTreatmentTextView.setVisibility(View.VISIBLE);
            onceOnlyButton.setVisibility(View.INVISIBLE);

            if (selectedHorsePendingAdminDrug.getProlonged() == Procedure.DRUG_UNTIL_CANCELLED) {
                addDrugDurationOfTreatmentTextView.setText(R.string.infinity_symbol);
            } else if (selectedHorsePendingAdminDrug.getProlonged() == Procedure.DRUG_UNTIL_FOALING) {
                addDrugDurationOfTreatmentTextView.setText(R.string.foaled_short);
            } else if (selectedHorsePendingAdminDrug.getProlonged() == Procedure.DRUG_UNTIL_DATE) {
                addDrugDurationOfTreatmentTextView.setText(R.string.until);
            } else if (selectedHorsePendingAdminDrug.getRepeat() == Procedure.REPEAT_ONCE) {
                addDrugDurationOfTreatmentTextView.setText("");
                durationOfTreatmentTextView.setVisibility(View.INVISIBLE);
                onceOnlyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pale yellow marks a default the user has not changed; the duration watcher turns the field
     * white once a value is typed.
     */
    private void updateDurationOfTreatment(String duration) {
        durationOfTreatment.setText(duration);
        durationOfTreatment.setBackgroundColor(activity.getColor(R.color.paleYellow));
    }

    /**
     * Setting the text triggers the duration watcher, which already stores 1 and recalculates the
     * withdrawal; the explicit setDuration then keeps the record at 1.
     */
    private void resetDuration() {
        updateDurationOfTreatment("1");
        selectedHorsePendingAdminDrug.setDuration(1);
    }

    public void showPreviouslyDrugsLayout(){
        drugLayout.setVisibility(View.GONE);
        previouslyGivenDrugsLayout.setVisibility(View.VISIBLE);
    }

    public void showDrugLayout(){
        drugLayout.setVisibility(View.VISIBLE);
        previouslyGivenDrugsLayout.setVisibility(View.GONE);
    }

    /**
     * Dose, unit, route and frequency, for example "5 ml IV q12h"; a bare frequency such as "12"
     * is shown as "q12h".
     */
    public static String getDoseLabel(HorsePendingAdminDrug drug) {
        return String.format("%s %s %s %s", drug.formatDose(), drug.getUnit(), drug.getRoute(), formatFrequencyHour(drug.getFrequency()));
    }

    /**
     * Joins start date, repeat and prolonged parts, putting " ; " between repeat and prolonged
     * only when the repeat part is non-empty.
     */
    public String getTreatmentSummaryLabel(){
        String repeat = getRepeat();
        String delay = getDelay();
        String prolong = getProlonged();
        return String.format(Locale.getDefault(),"%s%s%s%s",delay,repeat,(repeat.length()>0)?" ; ":"",prolong);
    }

    /**
     * Builds the repeat text from the fields saved from the repeat dialog; codes not handled here
     * give an empty string.
     */
    public String getRepeat(){
        switch (repeat) {
            case Procedure.REPEAT_NONE:
                return activity.getString(R.string.no_repeat);
            case Procedure.REPEAT_EVERY_DAYS:
                return String.format(Locale.getDefault(), activity.getString(R.string.repeat_every_days), HorsePendingAdminDrug.getRepeatDaysString(repeatDays));
            case Procedure.REPEAT_EVERY:
                return String.format(Locale.getDefault(), activity.getString(R.string.repeat_every_num_units), repeatDays, getRepeatIntervalString());
            case Procedure.REPEAT_ONCE:
                return String.format(Locale.getDefault(), activity.getString(R.string.repeat_once_after_num_units), repeatDays, getRepeatIntervalString());
        }
        return "";
    }

    /**
     * An interval of 1 is shown as days and 7 as weeks; every other value is shown as years.
     */
    public String getRepeatIntervalString(){
        switch (repeatInterval) {
            case 1: {
                return activity.getString(R.string.cap_days);
            }
            case 7: {
                return activity.getString(R.string.weeks);
            }
            default: {
                return activity.getString(R.string.years);
            }
        }
    }

    /**
     * A start less than 12 hours from now is not worth showing, so only later starts give the
     * "start date" text, with a trailing space before the repeat text.
     */
    public String getDelay() {
        long current = System.currentTimeMillis()/1000;
        long twelvehours = 60L*60*12;
        if(delayDate == 0) {
            return "";
        } else if(delayDate <= current + twelvehours){
            return "";
        } else {
            String showDate = String.format(Locale.getDefault(),getString(R.string.start_date), new DateTimeUtils().formatShortDate(delayDate*1000));
            return showDate+" ";
        }
    }

    /**
     * 1 until cancelled, 2 while pregnant, 3 until the chosen date; anything else gives an empty
     * string.
     */
    public String getProlonged() {
        switch (prolonged) {
            case 1:
                return getString(R.string.until_cancelled).toLowerCase(Locale.getDefault());
            case 2:
                return getString(R.string.while_pregnant);
            case 3:
                String showDate = String.format(Locale.getDefault(), getString(R.string.until_x), new DateTimeUtils().formatShortDate(untilDate*1000));
                return showDate;
        }
        return "";
    }

    /**
     * Null, "once" and values already starting with "q" pass through unchanged; a bare number of
     * hours such as "12" becomes "q12h".
     */
    public static String formatFrequencyHour(String frequency) {
        if (frequency == null || "once".equalsIgnoreCase(frequency) || frequency.startsWith("q")) {
            return frequency;
        }
        return String.format(Locale.ENGLISH, "q%sh", frequency);
    }

    /**
     * Open the equine drugs app to calculate the dose, or its store page if it is not installed
     */
    public void calculateDose(@SuppressWarnings("unused") View view) {

        // The launch intent is null when the dose calculator app is not installed, so a
        // market-scheme view intent opens its store listing instead.
        Intent intent = EquiTrace.getContext().getPackageManager().getLaunchIntentForPackage("com.equineadvances.equinedrugs");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.equineadvances.equinedrugs"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Full-screen popup for the detection and withdrawal times under the competition rules. It
     * shows the drug, the detection time and info for the rule (or for stacking), and an editable
     * withdrawal in hours. OK stores the hours as the record's override and recalculates.
     */
    public void openHisaWithdrawalSettings() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = new LinearLayout(activity);
        View popupView = layoutInflater.inflate(R.layout.add_drug_hisa_withdrawal_time, viewGroup);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setEnterTransition(new Fade());
        popupWindow.setExitTransition(new Fade());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView drugLabel = popupView.findViewById(R.id.drug_label);
        TextView frequencyLabel = popupView.findViewById(R.id.frequency_label);

        String drugName = String.format(Locale.getDefault(), "%s %s %s %s", selectedHorsePendingAdminDrug.getName(), selectedHorsePendingAdminDrug.formatDose(), selectedHorsePendingAdminDrug.getUnit(), selectedHorsePendingAdminDrug.getRoute());
        // A label longer than 32 characters drops the route.
        drugName = (drugName.length() > 32) ? String.format(Locale.getDefault(), "%s %s %s", selectedHorsePendingAdminDrug.getName(), selectedHorsePendingAdminDrug.formatDose(), selectedHorsePendingAdminDrug.getUnit()) : drugName;

        drugLabel.setText(drugName);
        frequencyLabel.setText(getDoseLabel(selectedHorsePendingAdminDrug));

        //detection
        TextView detectionTimeTextView = popupView.findViewById(R.id.detection_time_text_view);
        TextView detectionTextView = popupView.findViewById(R.id.detection_text_view);
        TextView detectionInfoTextView = popupView.findViewById(R.id.detection_info_text_view);

        //stacking
        int detectionTime = 0;
        String detectionInfo = "";
        String detectionText = selectedDrug.hisaDetectionTimeText(rule);

        if (isStacking) {
            detectionText = getString(R.string.hisa_detection_time_stacking);
        }
        detectionTimeTextView.setText(detectionText);

        // Stacking takes the detection time from updateWithdrawalTime. Otherwise it depends on the
        // rule, and under HISA the California rule fixes it at 720 hours. Rules not listed leave
        // it at 0.
        if (isStacking) {
            detectionTime = stackingDetection;
            detectionInfo = selectedDrug.getHISA_Detection_Info();
        } else {

            switch (rule) {
                case EHSLC:
                    detectionTime = selectedDrug.getEHSLC_Detection_time();
                    detectionInfo = selectedDrug.getEHSLC_Detection_Info();
                    break;
                case HISA:
                    if (selectedDrug.doesCARuleApply(rule, state, selectedHorsePendingAdminDrug.getJoints())) {
                        detectionTime = 720;
                    } else {
                        detectionTime = selectedDrug.getHISA_Detection_time();
                    }
                    detectionInfo = selectedDrug.getHISA_Detection_Info();
                    break;
                case FEI:
                    detectionTime = selectedDrug.getFEI_Detection_time();
                    detectionInfo = selectedDrug.getFEI_Detection_Info();
                    break;
            }
        }

        // More than 72 hours is shown in whole days by integer division, so 96 gives 4 days and
        // 100 also gives 4; 1 to 72 hours are shown in hours. Zero or less is shown as not
        // published, and the heading falls back to a plain "detection time:" when the rule gave no
        // heading text.
        if (detectionTime >= 72 + 1) {
            int days = detectionTime / 24;
            detectionText = String.format(Locale.getDefault(), getString(R.string.x_days), days);
        } else if (detectionTime > 0) {
            detectionText = String.format(Locale.getDefault(), getString(R.string.x_hours), detectionTime);
        } else {
            if (detectionText.length() == 0) {
                detectionTimeTextView.setText(getString(R.string.detection_time_colon));
            }
            detectionText = getString(R.string.not_published);
        }
        detectionTextView.setText(detectionText);
        detectionInfoTextView.setText(detectionInfo);

        Button furtherInformationButton = popupView.findViewById(R.id.further_information_button);
        furtherInformationButton.setOnClickListener(v -> showCompetitionRulesPopup(selectedHorsePendingAdminDrug.getName()));

        //dose
        TextView doseTextView = popupView.findViewById(R.id.dose_as_string);
        String doseAsString = String.format(Locale.getDefault(), "%s %s %s %s", selectedHorsePendingAdminDrug.formatDose(), selectedHorsePendingAdminDrug.getUnit(), selectedHorsePendingAdminDrug.getRoute(), selectedHorsePendingAdminDrug.frequencyString());
        doseTextView.setText(doseAsString);

        //withdrawal
        EditText withDrawalEditText = popupView.findViewById(R.id.withdrawal_hours);

        // When the California rule applies under HISA, the regulatory withdrawal is used directly;
        // otherwise a stored user value is used if present, else the last computed withdrawal.
        int withdrawalHours;
        if (rule == Rule.HISA && selectedDrug.doesCARuleApply(rule, state, selectedHorsePendingAdminDrug.getJoints())) {
            withdrawalHours = selectedDrug.regulatoryWithdrawal(doseCount(), selectedHorsePendingAdminDrug, horse, rule, state, true).getWithdrawal();
        } else {
            withdrawalHours = getWithdrawalHoursForWithdrawalPopup(rule, selectedDrug, true);
        }
        withDrawalEditText.setText(String.valueOf(withdrawalHours));

        TextView withDrawalionTextView = popupView.findViewById(R.id.withdrawal_hours_explanation);
        // Shows the hours as days and remaining hours, for example 50 hours as 2 days 2 hours.
        withDrawalionTextView.setText(String.format(Locale.getDefault(), getString(R.string.x_days_x_hours), withdrawalHours / 24, (withdrawalHours % 24)));

        //get typed data
        withDrawalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field leaves the explanation as it was; a number is split into days and
                // hours again.
                if (s.length() == 0) {
                    return;
                }
                int text = Integer.parseInt(s.toString());
                withDrawalionTextView.setText(String.format(Locale.getDefault(), getString(R.string.x_days_x_hours), text/24, (text%24)));
            }
        });

        Button detectionWithdrawalTimes = popupView.findViewById(R.id.detection_withdrawal_times_button);
        detectionWithdrawalTimes.setOnClickListener(v -> showDetectionPopup());

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View cancelButton = popupView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.clearDim(parentView);
                popupWindow.dismiss();
            }
        });

        View okButton = popupView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.clearDim(parentView);
                popupWindow.dismiss();
                // An empty field closes the popup without changing the override.
                if (withDrawalEditText.getText().length() > 0) {
                    int hours = Integer.parseInt(withDrawalEditText.getText().toString());
                    selectedHorsePendingAdminDrug.setOverrideWithdrawal(hours);
                    updateWithdrawalTime();
                }
            }
        });
        ActivityUtils.applyDim(parentView);
        popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the static detection information layout in a dialog that only its close button
     * dismisses.
     */
    public void showDetectionPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = new LinearLayout(getActivity());
        View viewAlert = layoutInflater.inflate(R.layout.detection_popup, viewGroup);
        final AlertDialog detectionPopup = new AlertDialog.Builder(getActivity()).setView(viewAlert).setCancelable(false).create();
        viewAlert.findViewById(R.id.close_detection_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectionPopup.dismiss();
            }
        });
        Window window = detectionPopup.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        detectionPopup.show();
    }

    /**
     * Shows the drug's competition notes HTML in a WebView inside a dialog that only its close
     * button dismisses.
     */
    public void showCompetitionRulesPopup(String drugName) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = new LinearLayout(getActivity());
        View viewAlert = layoutInflater.inflate(R.layout.drug_competition_notes, viewGroup);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(viewAlert).setCancelable(false).create();
        TextView noteLabel = viewAlert.findViewById(R.id.notes_label);
        noteLabel.setText(getString(R.string.notesOnDrug).replace("${drug_name_placeholder}", drugName));
        WebView webView = viewAlert.findViewById(R.id.webview);
        String document = selectedDrug.getCompetitionString();
        // The HTML is loaded with a null base URL and declared as UTF-8.
        webView.loadDataWithBaseURL(null, document, "text/html; charset=utf-8", "utf-8", null);
        webView.setBackgroundColor(Color.TRANSPARENT); //set the web view to be transparent
        View button = viewAlert.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    /**
     * Listener for a "custom" button. onClick asks the user for a value and writes it into the
     * button; executeClick then applies the button's text as the new choice. setButtonMarked calls
     * executeClick directly when it has placed a value in the button.
     */
    public interface CustomButtonClickListener extends View.OnClickListener {
        void executeClick(Button button);
    }

	/**
	 * Full-screen popup for dose, units, route, frequency, treatment times and the repeat/delay
	 * plan. Each choice writes straight into the pending record. Done refreshes the main screen
	 * from the record, recomputing the start unless the start is delayed. A joint drug is sent
	 * back to joint selection instead.
	 */
	public void openFrequencySettings() {

		if (selectedDrug.isJointDrug()) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.editJoints)
					.setMessage(getResources().getString(R.string.editJointsText))
					.setCancelable(false)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						showJointSelector();
					}).create().show();
			return;
		}

		// Drug id 1, the custom template, uses a layout with unit buttons and no preset dose
		// buttons.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Drug id 1 is the custom drug
		final View dialog = selectedDrug.getId() == 1 ?
				inflater.inflate(R.layout.add_custom_drug_frequency_layout, new LinearLayout(activity)) :
				inflater.inflate(R.layout.add_drug_frequency_layout, new LinearLayout(activity));

		((TextView) dialog.findViewById(R.id.frequency_drug)).setText(selectedHorsePendingAdminDrug.getName());
		TextView frequencyLabel = dialog.findViewById(R.id.frequency_label);
		frequencyLabel.setText(getDoseLabel(selectedHorsePendingAdminDrug));

		final TextView treatmentTimesView = dialog.findViewById(R.id.frequency_treatment_times);
		final TextView treatmentTimesHeader = dialog.findViewById(R.id.treatment_times_header);
		TextView frequencyAmount = dialog.findViewById(R.id.frequency_amount);
		frequencyAmount.setText(getString(R.string.amount).replace("${doseunits_placeholder}", selectedDrug.getDoseUnits()));

		dialog.findViewById(R.id.calculate_dose_button).setOnClickListener(this::calculateDose);
		dialog.findViewById(R.id.repeat_delay_layout).setVisibility(backDate ? View.GONE : View.VISIBLE);
		dialog.findViewById(R.id.repeat_delay_layout_border_view).setVisibility(backDate ? View.GONE : View.VISIBLE);

		Button doseCustomizeButton = dialog.findViewById(R.id.dose_custom);
		final CustomButtonClickListener doseCustomizeButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugDose(customButton, frequencyLabel, true, doseCustomizeButton);
			}

			@Override
			public void onClick(View v) {
				EditText inputText = new EditText(activity);
				inputText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				String message = activity.getString(R.string.enterAmountDescription)
						.replace("${amount_placeholder}", selectedHorsePendingAdminDrug.getUnit());
				AlertDialog alertDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.enterAmount)
						.setMessage(message)
						.setView(inputText)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String doseValue = inputText.getText().toString();
								// An empty entry or a lone "." is ignored, because the button text
								// is later parsed as a number.
								if(doseValue.isEmpty() || doseValue.equals("."))
									return;

								((Button) v).setText(doseValue);
								executeClick((Button) v);
							}
						}).create();

				alertDialog.show();
			}
		};
		doseCustomizeButton.setOnClickListener(doseCustomizeButtonClicked);

		// The dose buttons stay null for drug id 1; setButtonMarked skips null buttons and falls
		// through to the custom button.
		Button dose1 = null;
		Button dose2 = null;
		Button dose3 = null;
		if (selectedDrug.getId() != 1) {
			dose1 = dialog.findViewById(R.id.dose1);
			dose1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugDose((Button) v, frequencyLabel, false, doseCustomizeButton);
				}
			});
			dose2 = dialog.findViewById(R.id.dose2);
			dose2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugDose((Button) v, frequencyLabel, false, doseCustomizeButton);
				}
			});
			dose3 = dialog.findViewById(R.id.dose3);
			dose3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugDose((Button) v, frequencyLabel, false, doseCustomizeButton);
				}
			});
		}

		Button unitsCustomizeButton = dialog.findViewById(R.id.units_custom);
		final CustomButtonClickListener unitsCustomizeButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugUnits(customButton, frequencyLabel, true, unitsCustomizeButton, frequencyAmount);
			}

			@Override
			public void onClick(View v) {
				EditText inputText = new EditText(activity);
				inputText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				inputText.setInputType(InputType.TYPE_CLASS_TEXT);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.enterUnits)
						.setMessage(R.string.enterRouteDescription)
						.setView(inputText)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String unitValue = inputText.getText().toString();
								if(unitValue.isEmpty())
									return;

								((Button) v).setText(unitValue);
								executeClick((Button) v);
							}
						}).create().show();
			}
		};
		Button unit1 = null;
		Button unit2 = null;
		Button unit3 = null;
		// Units can be changed only for drug id 1; its current units are marked when it has any.
		if (selectedDrug.getId() == 1) {
			unitsCustomizeButton.setOnClickListener(unitsCustomizeButtonClicked);
			unit1 = dialog.findViewById(R.id.unit1);
			unit1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugUnits((Button) v, frequencyLabel, false, unitsCustomizeButton, frequencyAmount);
				}
			});
			unit2 = dialog.findViewById(R.id.unit2);
			unit2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugUnits((Button) v, frequencyLabel, false, unitsCustomizeButton, frequencyAmount);
				}
			});
			unit3 = dialog.findViewById(R.id.unit3);
			unit3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateDrugUnits((Button) v, frequencyLabel, false, unitsCustomizeButton, frequencyAmount);
				}
			});
			if(selectedDrug.getDoseUnits().length() > 0)
				setButtonMarked(unitsCustomizeButton, unitsCustomizeButtonClicked, unit1, unit2, unit3, selectedDrug.getDoseUnits());
		}


		Button routeCustomizeButton = dialog.findViewById(R.id.route_custom);
		final CustomButtonClickListener routeCustomizeButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugRoute(customButton, frequencyLabel, true, routeCustomizeButton);
			}

			@Override
			public void onClick(View v) {
				EditText inputText = new EditText(activity);
				inputText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				// A typed route is limited to eight characters.
				inputText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
				new AlertDialog.Builder(activity)
						.setTitle(R.string.enterRoute)
						.setMessage(R.string.enterRouteDescription)
						.setView(inputText)
						.setCancelable(false)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String routeValue = inputText.getText().toString();
								if(routeValue.isEmpty())
									return;

								((Button) v).setText(routeValue);
								executeClick((Button) v);
							}
						}).create().show();
			}
		};
		routeCustomizeButton.setOnClickListener(routeCustomizeButtonClicked);
		Button route1 = dialog.findViewById(R.id.route1);
		route1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugRoute((Button) v, frequencyLabel, false, routeCustomizeButton);
			}
		});
		Button route2 = dialog.findViewById(R.id.route2);
		route2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugRoute((Button) v, frequencyLabel, false, routeCustomizeButton);
			}
		});
		Button route3 = dialog.findViewById(R.id.route3);
		route3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugRoute((Button) v, frequencyLabel, false, routeCustomizeButton);
			}
		});

		// Runs whenever the treatment times change and rewrites the header with every time,
		// separated by spaces.
		TreatmentTimesHandler treatmentTimesHandler = new TreatmentTimesHandler(activity, dialog, selectedHorsePendingAdminDrug, new DrugChangeListener() {
			@Override
			public void notifyChange() {

				// List of treatment times
				int[] listOfTreatmentTimes = selectedHorsePendingAdminDrug.getListOfTreatmentTimes();
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < listOfTreatmentTimes.length; j++) {
					sb.append(dateTimeUtils.formatHour(listOfTreatmentTimes[j])).append(" ");
				}
				treatmentTimesHeader.setText(String.format("%s %s", getString(R.string.treatmentTimesColon), sb));
			}
		});

		// setInitComplete is called before the spinner listener is attached.
		treatmentTimesHandler.setInitComplete();
		treatmentTimesHandler.setOnSpinnerItemSelected();

		String startAt = getString(R.string.startAtColon);
		// Both start-label arguments receive the same "start at:" text.
		FrequencyHandler frequencyHandler = new FrequencyHandler(selectedHorsePendingAdminDrug, treatmentTimesHandler, startAt, startAt, null);

		Spinner spinnerAlias = dialog.findViewById(R.id.frequency_custom_spinner);
		Button frequencyCustomButton = dialog.findViewById(R.id.frequency_custom);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, frequencyOptions);
		spinnerAlias.setAdapter(dataAdapter);
		spinnerAlias.setSelection(0);
		AdapterView.OnItemSelectedListener customFrequencyItemClickListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the custom label itself, so only a real frequency applies, through
				// the custom button.
				if (pos > 0) {
					frequencyCustomButton.setText(spinnerAlias.getSelectedItem().toString());
					updateDrugFrequency(frequencyCustomButton, frequencyLabel, true, frequencyCustomButton);
					frequencyHandler.handleFrequencyChange();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		spinnerAlias.setOnItemSelectedListener(customFrequencyItemClickListener);
		final CustomButtonClickListener customFrequencyButtonClicked = new CustomButtonClickListener() {
			@Override
			public void executeClick(final Button customButton) {
				updateDrugFrequency(customButton, frequencyLabel, true, frequencyCustomButton);
				frequencyHandler.handleFrequencyChange();
			}

			@Override
			public void onClick(View v) {
				// The custom frequency button only opens the spinner; the choice is applied in
				// onItemSelected.
				spinnerAlias.performClick();
			}
		};
		frequencyCustomButton.setOnClickListener(customFrequencyButtonClicked);

		Button frequency1 = dialog.findViewById(R.id.frequency1);
		frequency1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugFrequency((Button) v, frequencyLabel, false, frequencyCustomButton);
				// A preset frequency moves the spinner back to the custom label so that it shows
				// no custom choice.
				spinnerAlias.setSelection(0);
				frequencyHandler.handleFrequencyChange();
			}
		});
		Button frequency2 = dialog.findViewById(R.id.frequency2);
		frequency2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugFrequency((Button) v, frequencyLabel, false, frequencyCustomButton);
				spinnerAlias.setSelection(0);
				frequencyHandler.handleFrequencyChange();
			}
		});
		Button frequency3 = dialog.findViewById(R.id.frequency3);
		frequency3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDrugFrequency((Button) v, frequencyLabel, false, frequencyCustomButton);
				spinnerAlias.setSelection(0);
				frequencyHandler.handleFrequencyChange();
			}
		});

		final Button repeatButtonOff = dialog.findViewById(R.id.repeat_off);
		final Button repeatButtonEdit = dialog.findViewById(R.id.repeat_on_edit);

		// Repeat off resets the fields behind the summary label (repeat, prolonged and delay)
		// before updating it. The record's own repeat values are left as they were.
		repeatButtonOff.setOnClickListener(v -> {
			setRepeatOff(dialog);
			// Reset Repeat preference
			repeat = 0;
			prolonged = 0;
			delayDate = 0;
			updateRepeatLabel(treatmentTimesView);
		});

		repeatButtonEdit.setOnClickListener(v -> {
			setSelectedButton(repeatButtonOff, repeatButtonEdit);
			updateRepeatLabel(treatmentTimesView);
			openFrequencySettingsLambda(repeatButtonOff, frequencyCustomButton, spinnerAlias, customFrequencyButtonClicked, treatmentTimesView, v);
		});

		// The three preset doses are shown smallest first, with null doses placed last.
		List<Double> sortedList = Arrays.asList(selectedDrug.getDose1(), selectedDrug.getDose2(), selectedDrug.getDose3());
		Collections.sort(sortedList, new Comparator<Double>() {
			public int compare(Double a, Double b) {
				if (a == null ) {
					return 1;
				}
				if (b == null ) {
					return -1;
				}
				return a.compareTo(b);
			}
		});
		if (selectedDrug.getId() != 1) {
			setButtonLabel(dialog.findViewById(R.id.dose1_layout), dose1, HorsePendingAdminDrug.formatDose(sortedList.get(0)));
			setButtonLabel(dialog.findViewById(R.id.dose2_layout), dose2, HorsePendingAdminDrug.formatDose(sortedList.get(1)));
			setButtonLabel(dialog.findViewById(R.id.dose3_layout), dose3, HorsePendingAdminDrug.formatDose(sortedList.get(2)));
		}

		setButtonLabel(dialog.findViewById(R.id.route1_layout), route1, selectedDrug.getRoute1());
		setButtonLabel(dialog.findViewById(R.id.route2_layout), route2, selectedDrug.getRoute2());
		setButtonLabel(dialog.findViewById(R.id.route3_layout), route3, selectedDrug.getRoute3());

		// Sorts the three preset frequencies by their length in hours, with "once" first and empty
		// or null entries last. A "d" suffix counts as days, so ["q12h", "once", "q3d"] becomes
		// ["once", "q12h", "q3d"] (12 hours, then 72).
		List<String> sortedStringList = Arrays.asList(selectedDrug.getFrequency1String(), selectedDrug.getFrequency2String(), selectedDrug.getFrequency3String());
		Collections.sort(sortedStringList, new Comparator<String>() {
			public int compare(String a, String b) {
				if (a == null || a.isEmpty() || "once".equalsIgnoreCase(b)) {
					return 1;
				}
				if(b == null || b.isEmpty() || "once".equalsIgnoreCase(a)) {
					return -1;
				}

				Integer aHours = a.charAt(a.length()-1) == 'd'
						? Integer.parseInt(a.replace("q", "").replace("d", "")) * 24
						: Integer.parseInt(a.replace("q", "").replace("h", ""));
				Integer bHours = b.charAt(b.length()-1) == 'd'
						? Integer.parseInt(b.replace("q", "").replace("d", "")) * 24
						: Integer.parseInt(b.replace("q", "").replace("h", ""));
				return aHours.compareTo(bHours);
			}
		});

		setButtonLabel(dialog.findViewById(R.id.frequency1_layout), frequency1, sortedStringList.get(0));
		setButtonLabel(dialog.findViewById(R.id.frequency2_layout), frequency2, sortedStringList.get(1));
		setButtonLabel(dialog.findViewById(R.id.frequency3_layout), frequency3, sortedStringList.get(2));


		// The repeat section opens as on when a delayed start or a repeat is already set.
		if (delayDate > 0 || selectedHorsePendingAdminDrug.getRepeat() != Procedure.REPEAT_NONE) {
			setSelectedButton(repeatButtonOff, repeatButtonEdit);
			updateRepeatLabel(treatmentTimesView);
		}

		PopupWindow mPopupWindow = new PopupWindow(
				dialog,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		);
		mPopupWindow.setEnterTransition(new Fade());
		mPopupWindow.setExitTransition(new Fade());
		mPopupWindow.setOutsideTouchable(false);

		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Done applies the popup's edits to the main screen in a fixed order: dose label, start
		// time (unless delayed), treatment times, start button, give-now visibility, once-only
		// state, the day count, and then the withdrawal. A prolonged course then gets its fixed
		// long duration.
		dialog.findViewById(R.id.add_drug_frequency_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityUtils.clearDim(parentView);
				mPopupWindow.dismiss();

				updateDoseLabel(labelView);

				// Recalculates the start time on every drug modification
				if (!delayStart)
					selectedHorsePendingAdminDrug.setStartDate(TreatmentTimesHandler
							.getStartTSFromDrug(selectedHorsePendingAdminDrug));

				// Update Treatment times label
				updateTreatmentTimesTexts();

				updateStartAtTimeButton();

				showGiveNowButton(delayStart);

				setSelectedOnceOnlyButton();

				showHideNumberOfDays();

				updateWithdrawalTime();

				if (selectedHorsePendingAdminDrug.getProlonged() > 0){
					selectedHorsePendingAdminDrug.setDuration(setDurationForProlonged(selectedHorsePendingAdminDrug));
				}

			}
		});

		ActivityUtils.applyDim(parentView);
		mPopupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);

		// Marks the current dose, route and frequency. A matching preset is clicked; otherwise the
		// value goes into the custom button and is applied. Both paths run the update methods, so
		// the record is written again with the same values.
		setButtonMarked(doseCustomizeButton, doseCustomizeButtonClicked, dose1, dose2, dose3, selectedHorsePendingAdminDrug.formatDose());

		// For drug id 1 a stored custom route takes precedence over the record's route.
		if(selectedDrug.getId() == 1 && selectedDrug.getCustomRoute().length() > 0)
			setButtonMarked(routeCustomizeButton, routeCustomizeButtonClicked, route1, route2, route3, selectedDrug.getCustomRoute());
		else
			setButtonMarked(routeCustomizeButton, routeCustomizeButtonClicked, route1, route2, route3, selectedHorsePendingAdminDrug.getRoute());
		setButtonMarkedForFrequency(frequencyCustomButton, customFrequencyButtonClicked, frequency1, frequency2, frequency3, formatFrequencyHour(selectedHorsePendingAdminDrug.getFrequency()));

		// A frequency placed in the custom button that is not a spinner option, for example "q5h",
		// is replaced with q24h and applied.
		if(!frequencyOptions.contains(frequencyCustomButton.getText().toString())) {
			frequencyCustomButton.setText("q24h");
			spinnerAlias.setSelection(frequencyIds.get(frequencyCustomButton.getText().toString()));
			customFrequencyButtonClicked.executeClick(frequencyCustomButton);
		}
	}

    /**
     * Marks the repeat button and opens the repeat/delay dialog with the saved choices. On Done
     * the choices are written into the pending record and the fragment's fields, and the start
     * date moves to the chosen day when that day is later than today.
     */
    void openFrequencySettingsLambda(Button frequencyOnceButton, Button frequencyCustomButton, Spinner frequencySpinner, CustomButtonClickListener frequencyCustomButtonClickListener, TextView repeatLabel, View v) {
        setSelectedButton(frequencyOnceButton, v);

        chooseDateForMedicationDialogFragment = new ChooseDateForMedicationDialogFragment(activity, delayDate, repeat, repeatDays, repeatInterval, prolonged, untilDate, selectedHorsePendingAdminDrug.isNotificationsForRepeats(), selectedHorsePendingAdminDrug.isNotificationsForStart(), backDate, new ChooseRepeatDelayCallback() {
            @Override
            public void donePressed(long dt, int repeat, int repeatDays, int repeatInterval, int prolonged, long untilDate, boolean notificationsForRepeats, boolean notificationsForStart) {
                // A repeating course cannot use "once", so the frequency is switched to q24h
                // through the custom button, which also updates the spinner and the labels.
                if(repeat != Procedure.REPEAT_NONE && selectedHorsePendingAdminDrug.getFrequency().compareToIgnoreCase("once") == 0){
                    frequencyCustomButton.setText("q24h");
                    frequencySpinner.setSelection(frequencyIds.get(frequencyCustomButton.getText().toString()));
                    frequencyCustomButtonClickListener.executeClick(frequencyCustomButton);
                }
                selectedHorsePendingAdminDrug.setRepeat(repeat);
                selectedHorsePendingAdminDrug.setProlonged(prolonged);
                selectedHorsePendingAdminDrug.setNotificationsForRepeats(notificationsForRepeats);
                selectedHorsePendingAdminDrug.setNotificationsForStart(notificationsForStart);
                // With no day count and a frequency between 1 and 24 hours (both excluded), the
                // course lasts one day; otherwise the day count is the duration.
                if(repeatDays == 0 && selectedHorsePendingAdminDrug.frequencyInHours() > 1 && selectedHorsePendingAdminDrug.frequencyInHours() < 24){
                    selectedHorsePendingAdminDrug.setDuration(1);
                }else{
                    selectedHorsePendingAdminDrug.setDuration(repeatDays);
                }
                if(prolonged == Procedure.DRUG_UNTIL_DATE){
                    selectedHorsePendingAdminDrug.setUntilTS(untilDate);
                }
                // For single and periodic repeats the stored gap is the count times the interval,
                // for example 2 weeks gives 2 × 7 = 14 days.
                if(repeat == Procedure.REPEAT_ONCE || repeat == Procedure.REPEAT_EVERY){
                    selectedHorsePendingAdminDrug.setRepeatDays(repeatDays * repeatInterval);
                }
                if(repeat == Procedure.REPEAT_START_OF_EACH_MONTH){
                    selectedHorsePendingAdminDrug.setDuration(repeatDays);
                    selectedHorsePendingAdminDrug.setRepeatDays(repeatDays);
                }else if(prolonged == Procedure.DRUG_UNTIL_FOALING){
                    selectedHorsePendingAdminDrug.setDuration(400);
                }
                if(repeat == Procedure.REPEAT_EVERY_DAYS){
                    selectedHorsePendingAdminDrug.setWeekDayMask(repeatDays);
                }
                if(prolonged == Procedure.DRUG_UNTIL_CANCELLED){
                    selectedHorsePendingAdminDrug.setDuration(4000);
                }
                AddDrugFragment.this.repeatDays = repeatDays;
                AddDrugFragment.this.repeatInterval = repeatInterval;
                AddDrugFragment.this.prolonged = prolonged;
                AddDrugFragment.this.delayDate = dt;
                AddDrugFragment.this.untilDate = untilDate;
                AddDrugFragment.this.repeat = repeat;

                // Both times are normalised with hour 0, so only the day is compared. A later day
                // moves the start to the first treatment hour on that day; a start today or
                // earlier is not treated as delayed.
                if(TimeUtils.startOfHourOfDay(dt, 0) > TimeUtils.startOfHourOfDay(System.currentTimeMillis()/1000L, 0)) {
                    int hourOfFirstDose = selectedHorsePendingAdminDrug.getListOfTreatmentTimes()[0];
                    selectedHorsePendingAdminDrug.setStartDate(MareData.startOfHourOfDay(dt, hourOfFirstDose));
                    delayStart = true;
                }else{
                    delayStart = false;
                }

                chooseDateForMedicationDialogFragment.dismiss();
                updateRepeatLabel(repeatLabel);
            }

            @Override
            public void cancelPressed() {
                if(chooseDateForMedicationDialogFragment != null) {
                    chooseDateForMedicationDialogFragment.dismiss();
                }
                updateRepeatLabel(repeatLabel);
            }
        });
        chooseDateForMedicationDialogFragment.show(getChildFragmentManager(), ChooseDateForMedicationDialogFragment.TAG);
    }

    /**
     * Marks the "off" button as selected and "edit" as unselected.
     */
    private void setRepeatOff(View view) {
        setSelectedButton(view.findViewById(R.id.repeat_on_edit), view.findViewById(R.id.repeat_off));
    }

    private void setRepeatOnShowRepeat(View view) {
        setSelectedButton(view.findViewById(R.id.repeat_off), view.findViewById(R.id.repeat_on_edit));
    }

    /**
     * The dose button's text is parsed as a decimal, so only numeric labels reach this method. A
     * preset resets the custom button's label; a custom value is shown on the custom button. The
     * withdrawal is recalculated because it depends on the dose.
     */
    private void updateDrugDose(Button newDoseButton, TextView doseLabel, boolean isCustom, Button customDoseButton) {
        setSelectedButton(selectedDose, newDoseButton);
        this.selectedDose = newDoseButton;
        selectedHorsePendingAdminDrug.setAmount(Double.parseDouble(newDoseButton.getText().toString()));
        updateDoseLabel(doseLabel);
        setCustomLabel(isCustom, customDoseButton, selectedHorsePendingAdminDrug.formatDose());
        updateWithdrawalTime();
    }

    private void updateAmountTitle(TextView amountTitle, String doseUnits) {
        amountTitle.setText(getString(R.string.amount).replace("${doseunits_placeholder}", doseUnits));
    }

    private void updateRepeatLabel(TextView repeatLabel) {
        repeatLabel.setText(getTreatmentSummaryLabel());
    }

    /**
     * Same pattern as updateDrugDose for units; it also updates the amount heading with the new
     * units.
     */
    private void updateDrugUnits(Button newUnitsButton, TextView doseLabel, boolean isCustom, Button customUnitsButton, TextView amountTitle) {
        setSelectedButton(selectedUnits, newUnitsButton);
        this.selectedUnits = newUnitsButton;
        selectedHorsePendingAdminDrug.setUnit(newUnitsButton.getText().toString());
        updateDoseLabel(doseLabel);
        setCustomLabel(isCustom, customUnitsButton, selectedHorsePendingAdminDrug.getUnit());
        updateWithdrawalTime();
        updateAmountTitle(amountTitle, selectedHorsePendingAdminDrug.getUnit());
    }

    /**
     * Same pattern for the route. The withdrawal is not recalculated here; that happens when Done
     * is pressed.
     */
    private void updateDrugRoute(Button newRouteButton, TextView doseLabel, boolean isCustom, Button customRouteButton) {
        setSelectedButton(selectedRoute, newRouteButton);
        this.selectedRoute = newRouteButton;
        selectedHorsePendingAdminDrug.setRoute(newRouteButton.getText().toString());
        updateDoseLabel(doseLabel);
        setCustomLabel(isCustom, customRouteButton, selectedHorsePendingAdminDrug.getRoute());
    }

    /**
     * Stores the frequency in "qNh" form, so a bare "12" becomes "q12h"; "once" and values already
     * starting with "q" are kept.
     */
    private void updateDrugFrequency(Button newFrequencyButton, TextView doseLabel, boolean isCustom, Button customFrequencyButton) {
        setSelectedButton(selectedFrequency, newFrequencyButton);
        this.selectedFrequency = newFrequencyButton;
        String frequencyNTimesPerDay = newFrequencyButton.getText().toString();
        if (!(frequencyNTimesPerDay.equalsIgnoreCase("once")) && !frequencyNTimesPerDay.startsWith("q")) {
            frequencyNTimesPerDay = String.format("q%sh", frequencyNTimesPerDay);
        }
        selectedHorsePendingAdminDrug.setFrequency(frequencyNTimesPerDay);
        updateDoseLabel(doseLabel);
        setCustomLabel(isCustom,customFrequencyButton,frequencyNTimesPerDay);
    }

    private void updateDoseLabel(TextView doseLabel) {
        doseLabel.setText(getDoseLabel(selectedHorsePendingAdminDrug));
    }

    /**
     * A preset choice puts the custom button back to its "custom" label. A preset route also
     * re-enables the intra-uterine toggle, which intraUterinePressed locked.
     */
    private void setCustomLabel(boolean isCustom, Button customDoseButton, String value) {
        if(!isCustom){
            customDoseButton.setText(customLabel);
            if(customDoseButton.getId() == R.id.route_custom){
                setIntraUterineUncheckedAndClickable();
            }
        }else{
            customDoseButton.setText(value);
        }
    }

    /**
     * Only one button in each group is drawn as selected: the previous one, if any, gets the plain
     * border.
     */
    private void setSelectedButton(View unselect, View select) {
        if(unselect != null) {
            unselect.setBackgroundResource(R.drawable.border);
        }
        select.setBackgroundResource(R.drawable.border_selected);
    }

    /**
     * Records a treatment given in the past. Without repeats it saves one administered record and
     * a pending record, and syncs. With repeats it saves the first dose at treatmentDate, then
     * generates the later doses up to now. A course that ends after now is kept as pending with
     * its reminders, and then every store is synced.
     */
    public void giveBackdated(long treatmentDate, boolean repeated) {
        long currentTime = System.currentTimeMillis()/1000L;
        // Each generated record takes timeToSet as its own timestamp and then increments it, so
        // consecutive records get distinct timestamps one second apart.
        long timeToSet = System.currentTimeMillis()/1000L;
        if(!repeated) {
            recordAdministeredDrug(treatmentDate, true, true, System.currentTimeMillis()/1000L, treatmentDate);
        }else{
            selectedHorsePendingAdminDrug.setStartDate(treatmentDate);
            long startOfDayTS = MareData.startOfHourOfDay(selectedHorsePendingAdminDrug.getStartDate(), 0);
            long lastDoseDate = selectedHorsePendingAdminDrug.getStartDate();
            long endDate = treatmentDate + (selectedHorsePendingAdminDrug.getDuration() * 86400L);
            // The whole number of doses the course allows, for example a 3-day q12h course gives
            // floor(72 / 12) = 6; dose counting starts at 1 for the first record.
            int maxDoses = (int) Math.floor(selectedHorsePendingAdminDrug.getDuration() * 24.0 / selectedHorsePendingAdminDrug.frequencyInHours());

            recordAdministeredDrug(treatmentDate, false, false, currentTime, treatmentDate);
            timeToSet++;
            // Duration 0: only the start day's treatment times are considered.
            if(selectedHorsePendingAdminDrug.getDuration() == 0) {
                long lastGivenDate = treatmentDate;
                for (String hour : selectedHorsePendingAdminDrug.getTreatmentTimesArray()) {
                    long doseTime = startOfDayTS + Integer.parseInt(hour) * 3600L;
                    // a dose is recorded only if the last given one lies before 65% of the gap to it
                    if(lastGivenDate < (lastDoseDate + (((doseTime - lastDoseDate) * 65L) / 100L)) && doseTime < (timeToSet - 3600L)) {
                        recordAdministeredDrug(doseTime, false, false, timeToSet, treatmentDate);
                        timeToSet++;
                        lastGivenDate = doseTime;
                    }
                    lastDoseDate = doseTime;
                }
            }else{
                // The day step is 24 hours for frequencies under a day, otherwise the frequency
                // itself, for example 48 hours for q48h.
                int intervalBetweenGivingDays = (24 * 3600);
                if (selectedHorsePendingAdminDrug.frequencyInHours() < 24) {
                    intervalBetweenGivingDays = 24 * 3600;
                } else {
                    intervalBetweenGivingDays = 3600 * selectedHorsePendingAdminDrug.frequencyInHours();
                }
                int hourlyFrequency = 0;

                if (selectedHorsePendingAdminDrug.frequencyInHours() > 0) {
                    // Doses per day, for example 3 for q8h; integer division gives 0 for
                    // frequencies above 24 hours.
                    hourlyFrequency = 24 / selectedHorsePendingAdminDrug.frequencyInHours();
                }
                // A single daily time with several doses a day (for example q8h starting at hour
                // 6) is stepped dose by dose at the frequency, up to hourlyFrequency × duration
                // doses. Stepping stops at the first dose after now.
                if (selectedHorsePendingAdminDrug.getTreatmentTimesArray().size() == 1 && hourlyFrequency > 1) {
                    int timeToStart = selectedHorsePendingAdminDrug.getListOfTreatmentTimes()[0];
                    int totalDoses = hourlyFrequency * selectedHorsePendingAdminDrug.getDuration();
                    int doseNum = 1;
                    long compareDose = treatmentDate;
                    long startDate = treatmentDate;
                    boolean firstDayDone = false;
                    for (int day = 0; day <= selectedHorsePendingAdminDrug.getDuration(); day++) {
                        if (doseNum >= totalDoses) {
                            break;
                        }
                        for (int i = 0; i < hourlyFrequency; i++) {
                            if (doseNum >= totalDoses) {
                                break;
                            }
                            // The first generated dose is aligned to the schedule. A treatment
                            // before today's start hour moves it to start hour plus one interval.
                            // A treatment after the start hour walks forward by the interval until
                            // it passes the treatment time: for q8h at hour 6 and a treatment at
                            // 10:00, the candidates go 6 then 14, so the first dose is at hour 14.
                            if (doseNum == 1 && !firstDayDone) { //do this on the first dose
                                if (startDate < TimeUtils.startOfHourOfDay(compareDose, timeToStart)) { //startDate < compare dose
                                    startDate = TimeUtils.startOfHourOfDay(compareDose, timeToStart + selectedHorsePendingAdminDrug.frequencyInHours());
                                    firstDayDone = true;
                                } else if (startDate > TimeUtils.startOfHourOfDay(compareDose, timeToStart)) {
                                    long potentialTime = TimeUtils.startOfHourOfDay(compareDose, timeToStart);
                                    for (int j = 1; j < hourlyFrequency + 1; j++) {
                                        if (potentialTime > startDate) {
                                            startDate = potentialTime;
                                            break;
                                        } else {
                                            potentialTime = TimeUtils.startOfHourOfDay(potentialTime, timeToStart + (selectedHorsePendingAdminDrug.frequencyInHours() * j));
                                        }
                                    }
                                    firstDayDone = true;
                                } else {
                                    firstDayDone = true;
                                }
                            } else { //all other doses we just want to take the frequency and add it on
                                startDate += (selectedHorsePendingAdminDrug.frequencyInHours() * 3600L);
                            }
                            // A dose that would fall after now ends both loops: day is pushed to
                            // the duration and the inner loop breaks.
                            if (startDate > currentTime) {
                                day = selectedHorsePendingAdminDrug.getDuration();
                                break;
                            } else {
                                selectedHorsePendingAdminDrug.setLastGiven(startDate);
                                recordAdministeredDrug(startDate, false, false, timeToSet, treatmentDate);
                                doseNum++;
                                timeToSet++;
                            }
                            compareDose = startDate;
                        }
                    }
                } else {
                    // General case: walk each day of the course through the daily times, recording
                    // every slot that passes the 65% gap rule, lies more than an hour before
                    // timeToSet, falls before the course end, and stays within maxDoses.
                    int dayNum = 1;
                    long lastGivenDate = treatmentDate;
                    boolean firstDayDone = false;
                    for (int x = 0; x < selectedHorsePendingAdminDrug.getDuration(); x++) {
                        for (String hour : selectedHorsePendingAdminDrug.getTreatmentTimesArray()) {
                            long doseTime;
                            // Frequencies of a day or more that are not whole days, such as q36h,
                            // are stepped from the last recorded dose; all others use the day
                            // start plus the hour plus the day step.
                            if (selectedHorsePendingAdminDrug.frequencyInHours() >= 24 && selectedHorsePendingAdminDrug.frequencyInHours() % 24 != 0) {
                                doseTime = lastGivenDate + (selectedHorsePendingAdminDrug.frequencyInHours() * 3600L);
                            } else {
                                doseTime = startOfDayTS + Integer.parseInt(hour) * 3600L + (intervalBetweenGivingDays * (long) x);
                            }
                            long threshold = lastDoseDate + ((doseTime - lastDoseDate) * 65L) / 100L;
                            // If the treatment was given before the first slot, that slot counts
                            // as covered by the initial record: lastGivenDate moves to it and
                            // nothing extra is recorded. This applies only to regular schedules,
                            // meaning under 24 hours or whole days.
                            if (dayNum == 1 && !firstDayDone) {
                                firstDayDone = true;
                                if ((selectedHorsePendingAdminDrug.frequencyInHours() < 24 || selectedHorsePendingAdminDrug.frequencyInHours() % 24 == 0) && lastGivenDate < (startOfDayTS + Integer.parseInt(hour) * 3600L + (intervalBetweenGivingDays * (long) x))) {
                                    lastGivenDate = doseTime;
                                    continue;
                                }
                            }
                            if (lastGivenDate < threshold && doseTime < (timeToSet - 3600L) && doseTime < endDate && dayNum < maxDoses) {
                                selectedHorsePendingAdminDrug.setLastGiven(doseTime);
                                lastGivenDate = doseTime;
                                recordAdministeredDrug(lastGivenDate, false, false, timeToSet, treatmentDate);
                                dayNum++;
                                timeToSet++;
                            }
                            lastDoseDate = doseTime;
                        }
                    }
                }
            }
            // Only a course that runs past now is saved as pending, restarting from the original
            // treatment date, with the reminders the user asked for.
            if (endDate > currentTime) {
                selectedHorsePendingAdminDrug.setStartDate(treatmentDate);
                horseDrugDB.insertPendingHorseDrug(selectedHorsePendingAdminDrug, false);
                if (selectedHorsePendingAdminDrug.isNotificationsForRepeats()) {
                    horseDrugDB.addRepeatRemindersForDrug(Collections.singletonList(microchip), selectedHorsePendingAdminDrug);
                }
                if (selectedHorsePendingAdminDrug.isNotificationsForStart()) {
                    horseDrugDB.addStartRemindersForDrug(Collections.singletonList(microchip), selectedHorsePendingAdminDrug);
                }
            }
            // The generated records were saved without syncing, so every store is synced once
            // here.
            horseDrugDB.syncRecords(null);
            ReproDB.getInstance().syncRecords();
            HfmDB.getInstance().syncData();
            NotesDB.getInstance().syncNotes(null);
        }
        handleDrugAdministeredRecordNotes();
    }

    /**
     * Records the drug as given now, after confirmation. It is ignored after a save already made
     * through this screen. When HISA needs a reason and none is given, it asks for one and stops;
     * the reason dialog calls this method again.
     */
    public void giveNow() {
        if(drugAdministered){
            return;
        }
        if(checkReasonForAdministration()){
            return;
        }
        String drugLabel = String.format(Locale.ENGLISH, "%s %s", selectedHorsePendingAdminDrug.getName(), getDoseLabel(selectedHorsePendingAdminDrug));
        String message = getString(R.string.giveNowDrug).replace("${drug_placeholder}", drugLabel);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.administerDrug)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        long ts = System.currentTimeMillis()/1000L;
                        // During a mare check in progress, the check's time is used as the
                        // administration time.
                        if(mareData != null && mareData.getInProgressCheckTS() > 0) {
                            ts = mareData.getInProgressCheckTS();
                        }
                        // Set before saving so a second tap cannot record the drug twice.
                        drugAdministered = true;
                        recordAdministeredDrug(ts, true, true);
                        handleDrugAdministeredRecordNotes();
                    }
                }).setPositiveButton(R.string.cancel, null).create().show();
    }

    /**
     * Schedules the course to start at the record's start time without recording a dose now. Only
     * the pending record and its reminders are saved, so no note or HfmDB entry is written.
     */
    public void startAt() {
        if (drugAdministered) {
            return;
        }
        // If there is a missing reason for administration, show the dialog to get one, and then return
        // The drug will be administered after the reason has been selected
        if (checkReasonForAdministration()) {
            return;
        }

        final String drugPlaceholder = String.format(Locale.ENGLISH,
                "%s %s",
                selectedHorsePendingAdminDrug.getName(),
                getDoseLabel(selectedHorsePendingAdminDrug));
        String placeHolder = dateTimeUtils.formatToHour(selectedHorsePendingAdminDrug.getStartDate() * 1000L)
                ;

        String confirmationMessage = getString(R.string.startAtDrug)
                        .replace("${drug_placeholder}", drugPlaceholder)
                        .replace("${time_placeholder}", placeHolder);
        new AlertDialog.Builder(activity).setTitle(R.string.administerDrug).setMessage(confirmationMessage).setCancelable(false).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final long now = System.currentTimeMillis()/1000;
                selectedHorsePendingAdminDrug.setUpdated(now);
                selectedHorsePendingAdminDrug.setUser(userDetails.getName());
                selectedHorsePendingAdminDrug.setEdit("");
                selectedHorsePendingAdminDrug.setEditedBy("");
                selectedHorsePendingAdminDrug.setReasonForAdministration(reasonForAdministrationNote.getText().toString());
                selectedHorsePendingAdminDrug.setLatitude((float) ScannerManager.getInstance().privacyLatitude());
                selectedHorsePendingAdminDrug.setLongitude((float) ScannerManager.getInstance().privacyLongitude());

                if (selectedHorsePendingAdminDrug.isCustomDrug()) {
                    selectedHorsePendingAdminDrug.setDrugObject(selectedDrug);
                    storeCustomDrug(selectedHorsePendingAdminDrug);
                }

                horseDrugDB.insertPendingHorseDrug(selectedHorsePendingAdminDrug, false);

                // Add reminders if the user wants a prompt to repeat the treatment later
                if (selectedHorsePendingAdminDrug.isNotificationsForRepeats()) {
                    horseDrugDB.addRepeatRemindersForDrug(Collections.singletonList(microchip), selectedHorsePendingAdminDrug);
                }

                // Set the notification if the user wants to be reminded to start it later
                if (selectedHorsePendingAdminDrug.isNotificationsForStart()) {
                    horseDrugDB.addStartRemindersForDrug(Collections.singletonList(microchip), selectedHorsePendingAdminDrug);
                }

                horseDrugDB.syncRecords(null);

                userDetails.updateTreatmentTimesForDrug(selectedHorsePendingAdminDrug.getFrequency()
                        , selectedHorsePendingAdminDrug.getPk(),
                        selectedHorsePendingAdminDrug.getTreatmentTimesString());

                // The notes are set after the pending record was inserted and synced above.
                selectedHorsePendingAdminDrug.setNotes(notesToAdd());
                storeReasonForAdministration();

                if (selectedDrug.isNotOvulatedDrug()) {
                    if (mareData == null) {
                        ReproDB.getInstance().setMareNotOvulated(selectedHorsePendingAdminDrug.getMicrochip());
                    } else {
                        ReproDB.getInstance().setMareNotOvulated(mareData);
                    }

                    ReproDB.getInstance().syncRecords();
                }

                handleDrugAdministeredWithoutNotes();
            }
        }).setPositiveButton(R.string.cancel, null).create().show();
    }

    /**
     * Short form for a dose taken now: the record timestamp and the original time both equal
     * timeTaken.
     */
    private void recordAdministeredDrug(long timeTaken, boolean sync, boolean prescribe) {
        recordAdministeredDrug(timeTaken, sync, prescribe, timeTaken, timeTaken);
    }

    /**
     * Writes one administered record. timeTaken becomes its start, given, administered and updated
     * time; studentTS becomes its record timestamp; originalTimeTaken feeds the HfmDB time. When
     * sync is true the stores are synced. When prescribe is true the pending record and reminders
     * are written too.
     */
    private void recordAdministeredDrug(long timeTaken, boolean sync, boolean prescribe, long studentTS, long originalTimeTaken) {
        final long now = System.currentTimeMillis()/1000;
        // Treated as backdated when given more than two minutes ago
        boolean backDated = timeTaken < now - 120;

        selectedHorsePendingAdminDrug.setStartDate(timeTaken);
        selectedHorsePendingAdminDrug.setGivenDate(timeTaken);
        selectedHorsePendingAdminDrug.setAdministeredTS(timeTaken);
        selectedHorsePendingAdminDrug.setUpdated(timeTaken);
        long hfmTs = originalTimeTaken;

        // For backdated doses HorseDrugDB.getSafeTs adjusts the HfmDB time.
        if (backDated) {
            hfmTs = horseDrugDB.getSafeTs(horse.getMicrochip(), originalTimeTaken);
        }

        // Set the TS for the record
        selectedHorsePendingAdminDrug.setTs(studentTS);
        selectedHorsePendingAdminDrug.setEdit("");
        selectedHorsePendingAdminDrug.setEditedBy("");
        selectedHorsePendingAdminDrug.setReasonForAdministration(reasonForAdministrationNote.getText().toString());
        selectedHorsePendingAdminDrug.setLatitude((float) ScannerManager.getInstance().privacyLatitude());
        selectedHorsePendingAdminDrug.setLongitude((float) ScannerManager.getInstance().privacyLongitude());

        // This second adjustment uses timeTaken, and its result replaces the one above.
        if (backDated) {
            hfmTs = horseDrugDB.getSafeTs(selectedHorsePendingAdminDrug.getMicrochip(), timeTaken);
        }

        // A custom drug's latest settings are saved with the other custom drugs.
        if (selectedHorsePendingAdminDrug.isCustomDrug()) {
            selectedHorsePendingAdminDrug.setDrugObject(selectedDrug);
            storeCustomDrug(selectedHorsePendingAdminDrug);
        }

        selectedHorsePendingAdminDrug.setUser(userDetails.getName());
        // Counts as scanned if the scan was less than an hour ago
        selectedHorsePendingAdminDrug.setScanned(now - scannedTS < 3600 ? 1 : 0);
        // Also saves the vet name and HISA number for future suggestions; the record gets the HISA
        // number when one was typed.
        selectedHorsePendingAdminDrug.setVet(getAndStorePreviousVet());
        selectedHorsePendingAdminDrug.calculateAndSetEndDate();

        // The reason is saved to the suggestions first, and then the notes are built from the same
        // field.
        storeReasonForAdministration();
        selectedHorsePendingAdminDrug.setNotes(notesToAdd());
        selectedHorsePendingAdminDrug.setHorseHisaId(horse.getHisaID());
        // The returned row id links the note written below to this administration.
        long id = horseDrugDB.insertAdministeredHorseDrug(selectedHorsePendingAdminDrug, false);
        selectedHorsePendingAdminDrug.setLastGiven(timeTaken);

        if (!fromRepro) {
            // Backdated doses pass their own time so the note is dated to match.
            saveNotesToDB(id, backDated ? timeTaken : null, sync);
        }

        if (prescribe) {
            horseDrugDB.insertPendingHorseDrug(selectedHorsePendingAdminDrug, false);

            // Add reminders if the user wants a prompt to repeat the treatment later
            if (selectedHorsePendingAdminDrug.isNotificationsForRepeats()) {
                horseDrugDB.addRepeatRemindersForDrug(Collections.singletonList(microchip), selectedHorsePendingAdminDrug);
            }

            // Set the notification if the user wants to be reminded to start it later
            if (selectedHorsePendingAdminDrug.isNotificationsForStart()) {
                horseDrugDB.addStartRemindersForDrug(Collections.singletonList(microchip), selectedHorsePendingAdminDrug);
            }
        }

        userDetails.updateTreatmentTimesForDrug(selectedHorsePendingAdminDrug.getFrequency()
                , selectedHorsePendingAdminDrug.getPk(),
                selectedHorsePendingAdminDrug.getTreatmentTimesString());

        if (sync) horseDrugDB.syncRecords(null);

        // Drugs flagged as not-ovulated mark the mare as not ovulated, through the mare record
        // when one was passed in, otherwise by microchip.
        if (selectedDrug.isNotOvulatedDrug()) {
            if (mareData == null) {
                ReproDB.getInstance().setMareNotOvulated(selectedHorsePendingAdminDrug.getMicrochip());
            } else {
                ReproDB.getInstance().setMareNotOvulated(mareData);
            }

            ReproDB.getInstance().syncRecords();
        }

        if (selectedDrug.isJointDrug()) {
            selectedHorsePendingAdminDrug.setDrugObject(selectedDrug);
        }

        // The entry is stamped with the actual time and the adjusted HfmDB time.
        HfmEntry entry = new HfmEntry(microchip, userDetails.getName(), timeTaken, hfmTs, selectedHorsePendingAdminDrug);

        HfmDB hfmDB = HfmDB.getInstance();
        hfmDB.addToLocalDB(entry, -1, userDetails.getFarmCode());

        hfmDB.syncData();
    }

    /**
     * @return Whether the dialog asking for the reason for administration was shown.
     */
    private boolean checkReasonForAdministration() {
        // Only HISA-enabled horses require a reason. The dialog offers give-now and start-at
        // buttons that fill in the reason and call the matching method again.
        if (applyHISA && reasonForAdministrationNote.length() == 0) {
            conditionTreatedDialog = new ConditionTreatedDialog(activity, getStartAtTimeString(), getConditionTreatedCallback());
            conditionTreatedDialog.setOnCancelListener(dialog -> ActivityUtils.clearDim(parentView));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Attributes are copied from the dialog's window and applied after show() to widen it
            // to the full width.
            layoutParams.copyFrom(conditionTreatedDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            conditionTreatedDialog.show();
            conditionTreatedDialog.getWindow().setAttributes(layoutParams);
            ActivityUtils.applyDim(parentView);

            return true;
        }

        return false;
    }

    /**
     * Each button fills in the reason and then calls giveNow or startAt again, so the reason check
     * passes the second time.
     */
    private ConditionTreatedDialog.ConditionTreatedCallback getConditionTreatedCallback() {
        return new ConditionTreatedDialog.ConditionTreatedCallback() {
            @Override
            public void giveNow(String s) {
                reasonForAdministrationNote.setText(s);
                AddDrugFragment.this.giveNow();
                ActivityUtils.clearDim(parentView);
            }

            @Override
            public void startAt(String s) {
                reasonForAdministrationNote.setText(s);
                AddDrugFragment.this.startAt();
                ActivityUtils.clearDim(parentView);
            }

            @Override
            public void cancel() {
                ActivityUtils.clearDim(parentView);
            }
        };
    }

    /**
     * Shows the RecordPreviousTreatment dialog that the user may interact with before finally recording the administration
     */
    public void recordPreviousTreatmentPressed() {
        final String drugPlaceholder = String.format(Locale.getDefault(),
                "%s %s",
                selectedHorsePendingAdminDrug.getName(),
                getDoseLabel(selectedHorsePendingAdminDrug));

        RecordPreviousTreatmentDialog recordPreviousTreatmentDialog =
                new RecordPreviousTreatmentDialog(
                        activity,
                        selectedHorsePendingAdminDrug,
                        drugPlaceholder,
                        getRecordPreviousTreatmentCallback());

        recordPreviousTreatmentDialog.setOnCancelListener(dialog -> ActivityUtils.clearDim(parentView));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(recordPreviousTreatmentDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        recordPreviousTreatmentDialog.show();
        recordPreviousTreatmentDialog.getWindow().setAttributes(layoutParams);
        ActivityUtils.applyDim(parentView);
    }

    private RecordPreviousTreatmentDialog.RecordPreviousTreatmentCallback getRecordPreviousTreatmentCallback() {
        return new RecordPreviousTreatmentDialog.RecordPreviousTreatmentCallback() {
            @Override
            public void setPreviousTreatmentRecorded(long timeGiven, boolean applyClipboard) {
                giveBackdated(timeGiven, applyClipboard);
                ActivityUtils.clearDim(parentView);
            }

            @Override
            public void cancelDialog() {
                ActivityUtils.clearDim(parentView);
            }
        };
    }

    /**
     * Mirrors the reason field into the record's notes as it changes. notesToAdd sets the final
     * notes when the drug is saved.
     */
    private void setListenerOnNotesForAdministration() {
        reasonForAdministrationNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selectedHorsePendingAdminDrug != null) {
                    selectedHorsePendingAdminDrug.setNotes(reasonForAdministrationNote.getText().toString());
                }
            }
        });
    }

    /**
     * Mirrors the vet field into the record; recordAdministeredDrug replaces it with the HISA
     * number when one is typed.
     */
    private void setListenerOnVet() {
        vetEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (selectedHorsePendingAdminDrug != null) {
                    selectedHorsePendingAdminDrug.setVet(vetEditText.getText().toString());
                }
            }
        });
    }

    /**
     * Prefixes the notes with the joints when the drug is a joint drug.
     */
    private String notesToAdd() {
        String textBoxNotes = reasonForAdministrationNote.getText().toString();
        return selectedDrug.isJointDrug()
                ? String.format("%s %s", jointsString, textBoxNotes)
                : textBoxNotes;
    }

    /**
     * Writes a standard note for an administration, linked to its row id. A backdated note gets
     * the localised "backdated" suffix and a time adjusted by NotesDB.getSafeTs. No note is
     * written when the note text is empty.
     */
    private void saveNotesToDB(long drugId, Long backdatedTS, boolean sync) {
        long TS = System.currentTimeMillis() / 1000;

        if (backdatedTS != null) {
            TS = backdatedTS;
        }

        String note = selectedHorsePendingAdminDrug.noteString(selectedDrug);

        if (backdatedTS != null) {
            note = note.concat(LanguageUtils.getFarmLocalisedString(activity,R.string.brackets_backdated));
            TS = notesDB.getSafeTs(microchip, TS);
        }
        if (!note.isEmpty()) {
            Note noteObject = new Note(microchip, note, userDetails.getName(), TS, false, drugId, 0L, null, 0, 0, NoteCategory.STANDARD_NOTE);
            notesDB.addToLocalDB(activity,noteObject, 0);
            if (sync) notesDB.syncNotes(Collections.singletonList(microchip));
        }
    }

    /**
     * A null or empty label hides the button's whole layout, so unused presets take no space.
     */
    private void setButtonLabel(FrameLayout layoutToHide, Button buttonToHide, String labelObject) {
        if (labelObject == null || labelObject.isEmpty()) {
            layoutToHide.setVisibility(View.GONE);
        } else {
            layoutToHide.setVisibility(View.VISIBLE);
            buttonToHide.setVisibility(View.VISIBLE);
            buttonToHide.setText(labelObject);
        }
    }

    /**
     * Marks the value: clicks the first non-null preset whose text matches exactly, otherwise puts
     * the value on the custom button and applies it through executeClick.
     */
    private void setButtonMarked(Button b1, CustomButtonClickListener b1Listener, Button b2, Button b3, Button b4, String labelObject) {
        if (b2 != null && b2.getText().toString().equals(labelObject)) {
            b2.callOnClick();
        } else if (b3 != null && b3.getText().toString().equals(labelObject)) {
            b3.callOnClick();
        } else if (b4 != null && b4.getText().toString().equals(labelObject)) {
            b4.callOnClick();
        } else {
            b1.setText(labelObject);
            b1Listener.executeClick(b1);
        }
    }

    /**
     * As setButtonMarked, but both sides are compared in "qNh" form, so a preset labelled "12"
     * matches "q12h"; all three presets must be non-null.
     */
    private void setButtonMarkedForFrequency(Button b1, CustomButtonClickListener b1Listener, Button b2, Button b3, Button b4, String labelObject) {
        if (formatFrequencyHour(b2.getText().toString()).equals(labelObject)) {
            b2.callOnClick();
        } else if (formatFrequencyHour(b3.getText().toString()).equals(labelObject)) {
            b3.callOnClick();
        } else if (formatFrequencyHour(b4.getText().toString()).equals(labelObject)) {
            b4.callOnClick();
        } else {
            b1.setText(labelObject);
            b1Listener.executeClick(b1);
        }
    }

    /**
     * Opens the rule screen with the current intent extras plus the current rule, state and drug.
     * The result is handled by selectRuleResultLauncher.
     */
    public void changeRule() {
        Intent ruleIntent = new Intent(activity, CompetitionWithdrawalActivity.class);
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            ruleIntent.putExtras(extras);
        }
        ruleIntent.putExtra("RULE_SELECTED", rule);
        ruleIntent.putExtra("STATE_SELECTED", state);
        ruleIntent.putExtra("DRUG_ID", selectedDrug.getId());
        ruleIntent.putExtra("FOR_A_HORSE", true);
        ruleIntent.putExtra("DRUG_NAME", selectedHorsePendingAdminDrug.getName());
        selectRuleResultLauncher.launch(ruleIntent);
    }

    /**
     * Older result path: request code 1 is BARCODE_READER_ACTIVITY_REQUEST, so a result with data
     * is handled as a scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If we've received a result from a barcode scan
        if (data != null && requestCode == 1) {
            processBarcodeInformation(data);
        }
    }

    /**
     * Recalculates only when a custom withdrawal exists for this drug id.
     */
    private void showUpdatedWithdrawalTime(int drugId) {
        if (horseDrugDB.getCustomWithdrawalDrug(drugId) != null) {
            updateWithdrawalTime();
        }
    }

    /**
     * Reads the hours from the record's frequency: "q12h" and "12" both give 12; empty or "once"
     * gives 0.
     */
    public int frequencyInHours() {
        String frequency = selectedHorsePendingAdminDrug.getFrequency();
        if (frequency.length() == 0 || frequency.compareToIgnoreCase("once")== 0) {
            return 0;
        } else {
            if (StringUtils.isIntegerNumeric(frequency)) {
                return Integer.parseInt(frequency);
            } else {
                return Integer.parseInt(frequency.substring(1, frequency.length() - 1));
            }
        }
    }

    /**
     * Calculates the number of doses of a drug given to a horse
     *
     * @return The number of doses of a drug given to a horse
     */
    public int doseCount() {
        int freqHours = frequencyInHours();
        if (freqHours == 0)
            return 1;
        else
            return selectedHorsePendingAdminDrug.getDuration() * 24 / freqHours;
    }

    /**
     * Updates the withdrawal time given the drug dose and the rule
     */
    private void updateWithdrawalTime() {
        boolean isBestGuess = false;
        new ArrayList<>();
        String[] joints = selectedHorsePendingAdminDrug.getJoints();

        getWithdrawalHours(rule, selectedDrug, false);

        // Store the number of hours for the withdrawal time
        int timeInHours;
        // Drug 1 takes the withdrawal time set on the pending administration
        if(selectedDrug.getId() ==1){
            // Drug id 1 takes the hours typed for the custom drug.
            timeInHours = selectedHorsePendingAdminDrug.getOverrideWithdrawal();
        }
        else
        if (rule != Rule.CUSTOM) {
            // Find the withdrawal time under the regulating rule
            Drug.WithdrawalResult wResult = selectedDrug.regulatoryWithdrawal(doseCount(), selectedHorsePendingAdminDrug, horse, rule, state, true);
            // Get the withdrawal time in hours
            timeInHours = wResult.getWithdrawal();
            isBestGuess = wResult.isBestGuess();
        } else {
            // The rule is custom
            timeInHours = horseDrugDB.getCustomWithdrawalDrug(selectedDrug.getId()).getWithdrawal();
        }


        // Now we have the withdrawal time for regulating organizations

        currentWithdrawal = timeInHours;

        // A best-guess result replaces the "based on" line with the best-guess line.
        basedOnText.setVisibility(isBestGuess ? View.GONE : View.VISIBLE);
        bestGuessText.setVisibility(isBestGuess ? View.VISIBLE : View.GONE);

        extraSuggestedTimeText.setVisibility(View.INVISIBLE);
        extraSuggestedTimeText.setHeight(0);

        // This will have to be changed depending on the rule which is selected
        suggestedTimeText.setTextColor(getResources().getColor(R.color.white));
        suggestedTimeText.setTextSize(18f);
        suggestedTimeLayout.setVisibility(View.VISIBLE);
        suggestedTimeLayoutHisa.setVisibility(View.GONE);

        if (rule == Rule.NONE) {
            basedOnText.setVisibility(View.GONE);
            suggestedTimeText.setText(getString(R.string.no_withdrawal_time));
        } else {
            if (rule != Rule.HISA && rule != Rule.EHSLC && rule != Rule.FEI) {
                // These rules only use the regular suggested time layout
                hisaWithdrawalButton.setVisibility(View.GONE);
                extraSuggestedTimeText.setVisibility(View.GONE);
                suggestedTimeLayout.setVisibility(View.VISIBLE);
                suggestedTimeLayoutHisa.setVisibility(View.GONE);
            }
            // Under USEF, exception code 3 with a horse under two years old shows a
            // may-not-compete notice. Times under 72 hours are shown in hours, otherwise rounded
            // to days, so 100 hours shows as 4 days.
            if (rule == Rule.USEF && selectedDrug.getUSEF_Exceptions() == 3 && horse.getAge() < 2d) {
                // The horse is less than two years old and the rule says that for this drug the horse
                // cannot compete for the next x hours
                String text = String.format(Locale.getDefault(), "<b><font color=#ff3333>May not compete</font> for the next %d %s</b>",
                        timeInHours < 72 ? timeInHours : Math.round(timeInHours / 24f),
                        timeInHours < 72 ? "hours" : "days");
                // Display the text explaining the situation in the blue area
                suggestedTimeText.setPadding(5, 15, 5, 15);
                suggestedTimeText.setText(Html.fromHtml(text));
                suggestedTimeText.setTextSize(14f);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else if (!selectedDrug.does2yrOldRuleApply(horse, rule, state, joints)
                    && ((rule == Rule.USEF && selectedDrug.isUSEF_GR411()) || selectedDrug.isAQHABanned2(rule, state))) {
                // The drug requires a medication report

                String text = String.format(Locale.getDefault(), "<b><font color=#00ff00>Medication report</font> required for next %d %s</b>",
                        timeInHours < 72 ? timeInHours : Math.round(timeInHours / 24f),
                        timeInHours < 72 ? "hours" : "days");
                // Display the text explaining the situation in the blue area
                suggestedTimeText.setPadding(5, 15, 5, 15);
                suggestedTimeText.setText(Html.fromHtml(text));
                suggestedTimeText.setTextSize(14f);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));

                // The drug is an exception to the rule so the explanatory text is shown as well
                if (selectedDrug.specialCode(rule, state) == 1) {
                    // Show the extra text
                    extraSuggestedTimeText.setText(Html.fromHtml(selectedDrug.getHtmlText(state, rule).replace("<BR>", "\n")));
                    extraSuggestedTimeText.setVisibility(View.VISIBLE);
                    extraSuggestedTimeText.setHeight(extraSuggestedTimeTextHeight);
                    extraSuggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));
                }
            } else if (selectedDrug.isBanned(rule, state)) {
                // The drug is a banned substance under this rule
                suggestedTimeText.setPadding(5, 10, 5, 10);
                suggestedTimeText.setText(R.string.this_is_a_banned_substance);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));

            } else if (selectedDrug.isBannedOsphos3yrs(rule, state, horse.getAge())) {
                // The drug is banned for a horse of this age
                suggestedTimeText.setText(R.string.banned_in_horses_under_four_years_old);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));
            } else if (selectedDrug.isBannedOsphos4yrs(rule, state, horse.getAge())) {
                // The drug is banned for a horse of this age
                suggestedTimeText.setPadding(5, 15, 5, 15);
                suggestedTimeText.setText(R.string.banned_in_horses_under_four_years_old);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));
                extraSuggestedTimeText.setHeight(0);
            } else if (rule != Rule.HISA && rule != Rule.EHSLC && rule != Rule.FEI) {
                if (rule == Rule.USEF && selectedDrug.getUSEF_Exceptions() == 1) {
                    // The drug requires a therapeutic use exemption under USEF
                    suggestedTimeText.setPadding(5, 15, 5, 15);
                    suggestedTimeText.setText(R.string.requires_therapeutic_use_exemption);
                    suggestedTimeText.setTextColor(getResources().getColor(R.color.green));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    // Clear the height of the extra text
                    extraSuggestedTimeText.setHeight(0);
                } else if (selectedDrug.doesCARuleApply(rule, state, joints)) {
                    // The California rule applies: show the withdrawal time with the rule's explanation
                    // Below 72 hours the time is shown in hours, otherwise in days
                    suggestedTimeText.setPadding(5, 0, 5, 0);
                    // Under 72 hours the time is shown in hours, otherwise in whole days by
                    // integer division: 96 hours shows as 4 days, 100 hours also as 4.
                    suggestedTimeText.setText(String.format(Locale.getDefault(), getString(R.string.suggested_withdrawal_time_is_withdrawal_time), timeInHours < 72 ? timeInHours : timeInHours / 24, timeInHours < 72 ? getString(R.string.hours) : getString(R.string.days)));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));

                    // Show the extras text
                    extraSuggestedTimeText.setText(Html.fromHtml(selectedDrug.californiaRuleText(rule, state).replace("<BR>", "\n")));
                    extraSuggestedTimeText.setVisibility(View.VISIBLE);
                    extraSuggestedTimeText.setHeight(extraSuggestedTimeTextHeight);
                } else if (selectedDrug.specialCode(rule, state) == 1) {
                    // The drug is an exception to the rule: show the withdrawal time with the exception text
                    // Below 72 hours the time is shown in hours, otherwise in days
                    suggestedTimeText.setPadding(5, 0, 5, 0);
                    suggestedTimeText.setText(String.format(Locale.getDefault(), getString(R.string.suggested_withdrawal_time_is_withdrawal_time), timeInHours < 72 ? timeInHours : timeInHours / 24, timeInHours < 72 ? getString(R.string.hours) : getString(R.string.days)));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));

                    extraSuggestedTimeText.setVisibility(View.VISIBLE);
                    // Format the text to mark the first line in red signifying the "Exception to the rule".
                    Spannable word = textWithFirstLineRed(selectedDrug.altrenogestExceptionText(rule, state).replace("<BR>", "\n"));
                    extraSuggestedTimeText.setText(word);
                    extraSuggestedTimeText.setHeight(extraSuggestedTimeTextHeight);
                } else {
                    suggestedTimeText.setPadding(5, 15, 5, 15);
                    suggestedTimeText.setText(String.format(Locale.getDefault(), getString(R.string.suggested_withdrawal_time_is_withdrawal_time), timeInHours < 72 ? timeInHours : timeInHours / 24, timeInHours < 72 ? getString(R.string.hours) : getString(R.string.days)));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    // Clear the height of the extra text
                    extraSuggestedTimeText.setHeight(0);
                }
            } else {
                //THESE ARE THE RULES THAT CAN DRIVE DETECTION TIME OR REGULATIONS

                // The detection time text
                suggestedTimeLayout.setVisibility(View.GONE);

                suggestedTimeLayoutHisa.setVisibility(View.VISIBLE);
                hisaWithdrawalButton.setText(String.format(activity.getString(R.string.set_withdrawal), timeInHours));
                basedOnText.setText(R.string.basedOn);
                String htmlText = " ";
                isStacking = false;
                int nlId = 0;
                int detectionTimeHisa = 0;
                // For each of these rules, nlId is the drug's classification code and
                // detectionTimeHisa its detection hours, with a negative value meaning none
                // published; htmlText is the heading chosen by detectionText. The rule's extra
                // text has line breaks turned into semicolons.
                switch (rule) {
                    case EHSLC:
                        nlId = selectedDrug.getEHSLC();
                        detectionTimeHisa = selectedDrug.getEHSLC_Detection_time();
                        htmlText = detectionText(selectedDrug.getEHSLC_Detection_text());
                        if (detectionTimeHisa < 0 && selectedDrug.getEHSLC_Detection_text() == 1) {
                            htmlText = getString(R.string.no_detection_time_published);
                        }

                        String ehslcExtraText = selectedDrug.getEHSLC_Extra_Text().replace("<BR>", ";");
                        hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                        hisaDescriptionTextView.setText(Html.fromHtml(ehslcExtraText));
                        hisaDescriptionTextView.setTextSize(12f);
                        hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        break;
                    case HISA:
                        // Get the withdrawal time for stacking drugs
                        ArrayList<Integer> nlStackingTimes = HorseDrugDB.getInstance().withdrawalInformationForStackingDruginHorse(horse, selectedDrug);

                        // The first value says whether the stacking rules apply; the third holds
                        // the stacking detection hours.
                        isStacking = nlStackingTimes.get(0) == 1;

                        if (
                                selectedDrug.doesCARuleApply(rule, state, joints)) {
                            // The California rule sets the detection time to 30 days
                            detectionTimeHisa = 30 * 24;
                        } else if (isStacking)
                            detectionTimeHisa = nlStackingTimes.get(2);
                        else
                            detectionTimeHisa = selectedDrug.getHISA_Detection_time();

                        nlId = selectedDrug.getHISA();

                        htmlText = isStacking ? detectionText(1) : detectionText(selectedDrug.getHISA_Detection_text());
                        if (detectionTimeHisa < 0 && selectedDrug.getHISA_Detection_text() == 1) {
                            htmlText = getString(R.string.no_detection_time_published);
                        }

                        String hisaExtraText = selectedDrug.getHISA_Extra_Text().replace("<BR>", ";");
                        hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                        hisaDescriptionTextView.setText(Html.fromHtml(hisaExtraText));
                        hisaDescriptionTextView.setTextSize(12f);
                        hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        if (isStacking) {
                            stackingDetection = detectionTimeHisa;
                        }
                        break;

                    case FEI:
                        nlId = selectedDrug.getFEI();
                        detectionTimeHisa = selectedDrug.getFEI_Detection_time();
                        htmlText = detectionText(selectedDrug.getFEI_Detection_text());
                        if (detectionTimeHisa < 0 && selectedDrug.getFEI_Detection_text() == 1) {
                            htmlText = getString(R.string.no_detection_time_published);
                        }
                        String feiExtraText = selectedDrug.getFEI_Extra_Text().replace("<BR>", ";");
                        hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                        hisaDescriptionTextView.setText(Html.fromHtml(feiExtraText));
                        hisaDescriptionTextView.setTextSize(12f);
                        hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        break;
                    default:
                        htmlText = "";
                        nlId = 0;
                        detectionTimeHisa = 0;
                        break;
                }
                // Stacking replaces the classification text with the stacking heading. The
                // detection line is shown only for more than 72 hours, in days (96 hours shows as
                // 4 days), and is empty otherwise.
                if (isStacking) {
                    hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                    hisaDescriptionTextView.setTextSize(18f);
                    hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                    hisaDescriptionTextView.setText(getString(R.string.stacking_regulations));
                    // Only the exact English heading has its first eight characters coloured; a
                    // translated heading is coloured as a whole.
                    if (getString(R.string.stacking_regulations).equalsIgnoreCase("Stacking regulations:")) {
                        final Spannable spannable = new SpannableString(
                                getString(R.string.stacking_regulations));
                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.procedure_orange_text_color)), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hisaDescriptionTextView.setText(spannable);
                    } else {
                        hisaDescriptionTextView.setTextColor(getResources().getColor(R.color.procedure_orange_text_color));
                        hisaDescriptionTextView.setText(getString(R.string.stacking_regulations));
                    }

                    if (detectionTimeHisa < 0) {
                        htmlText = getString(R.string.no_detection_time_published);
                    } else htmlText = detectionTimeHisa > 72 ?
                            String.format(Locale.getDefault(),
                                    getString(R.string.detection_string), htmlText, detectionTimeHisa < 72 ? detectionTimeHisa : detectionTimeHisa / 24, getString(detectionTimeHisa < 72 ? R.string.hours : R.string.days)) : "";
                } else

                    switch (nlId) {
                        case 1:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);
                            hisaDescriptionTextView.setText(R.string.this_is_a_banned_substance);
                            htmlText = "";
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.deepred));
                            break;
                        case 2:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);

                            // Only the exact English heading has its first ten characters
                            // coloured; a translated heading is coloured as a whole.
                            if (getString(R.string.controlled_medication).equalsIgnoreCase("Controlled medication:")) {
                                final Spannable spannable = new SpannableString(
                                        getString(R.string.controlled_medication));
                                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.procedure_orange_text_color)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                hisaDescriptionTextView.setText(spannable);
                            } else {
                                hisaDescriptionTextView.setTextColor(getResources().getColor(R.color.procedure_orange_text_color));
                                hisaDescriptionTextView.setText(getString(R.string.controlled_medication));
                            }

                            hisaDescriptionTextView.setTextSize(18f);
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            if (detectionTimeHisa < 0) {
                                htmlText = getString(R.string.no_detection_time_published);
                            } else htmlText = String.format(Locale.getDefault(),
                                    getString(R.string.detection_string), htmlText, detectionTimeHisa >= 72 ? detectionTimeHisa / 24 : detectionTimeHisa, detectionTimeHisa >= 72 ? getString(R.string.days) : getString(R.string.hours));
                            break;
                        case 3:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);
                            hisaDescriptionTextView.setTextSize(14f);
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            hisaDescriptionTextView.setText(getString(R.string.not_prohibited));
                            if (detectionTimeHisa < 0) {
                                htmlText = getString(R.string.no_detection_time_published);
                            } else htmlText = String.format(Locale.getDefault(),
                                    getString(R.string.detection_string), htmlText, detectionTimeHisa >= 72 ? detectionTimeHisa / 24 : detectionTimeHisa, detectionTimeHisa >= 72 ?
                                            getString(R.string.days) : getString(R.string.hours));

                            break;
                        case 4:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);
                            hisaDescriptionTextView.setTextSize(14f);
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            hisaDescriptionTextView.setText(R.string.limit_of_detection);
                            break;
                        default:
                            htmlText = "";
                            break;
                    }

                // Classifications above 1 show the detection line and the set-withdrawal button;
                // banned drugs show neither.
                if (nlId > 1) {
                    hisaDescriptionExtraTextView.setVisibility(View.VISIBLE);
                    hisaDescriptionExtraTextView.setBackgroundColor(getResources().getColor(R.color.darkerblue));
                    hisaDescriptionExtraTextView.setText(htmlText);
                    hisaWithdrawalButton.setVisibility(View.VISIBLE);
                    // A withdrawal time the user set for this rule and drug takes precedence
                    final int setWithdrawal =  PreferenceManager
                            .getDefaultSharedPreferences(getContext()).getInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), selectedDrug.getId()), 0);
                    if (setWithdrawal > 0) {
                        currentWithdrawal = setWithdrawal;
                        timeInHours = setWithdrawal;
                    }
                    if (isStacking)
                        stackingWithdrawal = timeInHours;
                    // More than 119 hours is shown in days rounded up, so 120 shows as 5 days and
                    // 130 as 6; 119 or fewer are shown in hours.
                    final String buttonText = String.format(Locale.getDefault(),
                            getString(R.string.set_withdrawal_nl_time), timeInHours > 119 ? (int)Math.ceil((timeInHours / 24d)) : timeInHours,
                            timeInHours > 119 ? getString(R.string.days) : getString(R.string.hours));

                    hisaWithdrawalButton.setText(buttonText);
                } else {
                    hisaWithdrawalButton.setVisibility(View.GONE);
                }

                basedOnText.setText(getString(R.string.basedOn));
            }
        }
    }

    /**
     * Returns the stacking withdrawal when asked to keep stacking and stacking applies. Otherwise
     * it returns the stored user value under "ordinal-drugId", or the selected drug's published
     * withdrawal for HISA, EHSLC or FEI, or 0 for other rules.
     */
    public int getWithdrawalHours(Rule rule, Drug drug, boolean keepStacking) {
        if (keepStacking && isStacking) {
            return stackingWithdrawal;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int withdrawalHours = (int) defaultSharedPreferences.getInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), drug.getId()), 0);
        if (withdrawalHours == 0) {
            switch (rule) {
                case HISA:
                    return selectedDrug.getHISA_withdrawal();
                case EHSLC:
                    return selectedDrug.getEHSLC_withdrawal();
                case FEI:
                    return selectedDrug.getFEI_withdrawal();
                default:
                    return 0;
            }
        } else {
            return withdrawalHours;
        }
    }

    /**
     * Same lookup as getWithdrawalHours, but with no stored value it returns the last computed
     * withdrawal instead of the published one.
     */
    public int getWithdrawalHoursForWithdrawalPopup(Rule rule, Drug drug, boolean keepStacking) {
        if (keepStacking && isStacking) {
            return stackingWithdrawal;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int withdrawalHours = (int) defaultSharedPreferences.getInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), drug.getId()), 0);
        if (withdrawalHours == 0) {
            return currentWithdrawal;
        } else {
            return withdrawalHours;
        }
    }

    /**
     * Stores hours under the same "ordinal-drugId" key that the two lookups above read; the record
     * receives the value held in withdrawalPopupWithdrawalHours.
     */
    public void setWithdrawalHoursSharedPrefs(Rule rule, Drug drug, int withdrawalHours) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefs.putInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), drug.getId()), withdrawalHours);
        prefs.apply();
        // Update the HorsePendingAdminDrug object with the withdrawal period
        selectedHorsePendingAdminDrug.setWithdrawalHours(withdrawalPopupWithdrawalHours);
    }

    /**
     * Highlights the text up to the first newline, or the whole text when there is none.
     */
    public Spannable textWithFirstLineRed(String input) {
        Spannable spanRange = new SpannableString(input);
        int end = input.indexOf('\n');
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(Color.RED);
        if (end == -1) {
            end = input.length();
        }
        spanRange.setSpan(colorSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanRange;
    }

    /**
     * Uses the scanned product's drug, name, batch and expiry. A joint drug goes to the joint
     * selector first.
     */
    private void handleBarcode(BarcodeDrug barcodeDrug) {
        selectedDrug = barcodeDrug.getDrug();
        updateSelectedHorsePendingAdminDrug(barcodeDrug.getName());
        selectedHorsePendingAdminDrug.setBatch(barcodeDrug.getBatch());
        selectedHorsePendingAdminDrug.setExpiry(barcodeDrug.getExpiry());
        if (selectedDrug.isJointDrug()) {
            showJointSelector();
        } else {
            showSelectedDrugInformation();
        }
    }

    /**
     * One matching product is used directly. Several matches, which differ by route, show a button
     * per route, and the button's tag indexes the list. No match or a null result shows a
     * not-found message.
     */
    private  void processBarcodeInformation (Intent resultData) {
        final List<BarcodeDrug> barcodeDrugs = drugScanner.getDrugCodeFromResult(resultData);

        if (barcodeDrugs != null && barcodeDrugs.size() == 1) {
            handleBarcode(barcodeDrugs.get(0));
        } else if (barcodeDrugs != null && barcodeDrugs.size() >= 1) {
            // Have a list of possible routes for this drug so popup a selector
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.choose_route_popup, new LinearLayout(activity));
            LinearLayout routeLayout = layout.findViewById(R.id.routeButtonLayout);
            final AlertDialog alert = new AlertDialog.Builder(activity , R.style.AlertLightGreyBackground)
                    .setTitle(barcodeDrugs.get(0).getName())
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            int counter = 0;
            for (final BarcodeDrug drug: barcodeDrugs) {
                Button button = new Button(activity);
                button.setTag(counter++);
                button.setText(drug.getDrug().getRoute1());
                button.setTextColor(getResources().getColor(R.color.black));
                button.setBackgroundColor(getResources().getColor(R.color.lightBlue));
                button.setTextSize(16);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View selectedButton) {
                        handleBarcode(barcodeDrugs.get((int) selectedButton.getTag()));
                        alert.cancel();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 10, 0, 10);
                routeLayout.addView(button, params);
            }
            alert.show();
        } else {
            // Barcode not found in the barcode DB.
            new android.app.AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.drugNotFound)
                    .create()
                    .show();
        }
    }

    /**
     * The result arrives through barcodeReaderResultLauncher.
     */
    public void scanBarcode () {
        drugScanner.launchScanner(barcodeReaderResultLauncher);
    }
    // End Barcode reader

    private void refreshPreviouslyGivenDrugs () {
        previouslyGivenDrugs = deDuplicateRecentDrugs(horseDrugDB.getAdministeredDrugs(horse, true, true), 10);
        previousGivenDrugsArrayAdapter.clear();
        previousGivenDrugsArrayAdapter.addAll(previouslyGivenDrugs);
        previousGivenDrugsArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Appends every collected note after a leading newline and trims the result, so the newline is
     * removed again.
     */
    public String getTreatmentNote () {
        StringBuilder thisNote = new StringBuilder();
        if (treatmentNotes.size() == 0) {
            return "";
        } else {
            for (int i = 0; i < treatmentNotes.size(); i++) {
                if (i == 0) {
                    // We have some notes so add a newline
                    thisNote.append("\n");
                }
                thisNote.append((treatmentNotes.get(i)));
            }
        }
        // Remove leading and trailing whitespace
        return thisNote.toString().trim();
    }

    /**
     * Hides the keyboard using the window token of this fragment's root view; the fragment must
     * have a view when this is called.
     */
    public void hideKeyboard (Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getRootView().getWindowToken(), 0);
    }

    /**
     * Copies the record's name, amount, route, frequency and units onto selectedDrug, moves it to
     * the end of the stored custom drugs, and rewrites the stored list.
     */
    private void storeCustomDrug (HorsePendingAdminDrug drug) {
        selectedDrug.setDrugName(drug.getName());
        selectedDrug.setDose1((drug.getAmount()));
        selectedDrug.setCustomRoute(drug.getRoute());
        selectedDrug.setFrequency1(drug.getFrequency());
        selectedDrug.setDoseUnits(drug.getUnit());
        Map<String, Drug> customDrugs = getPreviousCustomDrugsMap();
        // Keyed by drug name, so saving a name that already exists replaces the earlier entry,
        // which moves to the end as the newest.
        customDrugs.remove(selectedDrug.getDrugName());
        customDrugs.put(selectedDrug.getDrugName(), selectedDrug);
        // Now blank the existing custom storage and rewrite the current map
        ArrayList<String> customToStore = new ArrayList<>();
        // The entries are written oldest first, so the oldest is dropped at the limit.
        for (Drug customDrug: customDrugs.values()) {
            customToStore.add(customDrug.encodeAsCustomDrug());
        }
        storeCustomDrugs(customToStore);
    }

    /**
     * Splits the stored "|"-separated encoded custom drugs into a list; nothing stored gives an
     * empty list.
     */
    private ArrayList<String> loadPreviousCustomDrug () {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String customDrugList = defaultSharedPreferences.getString("customDrugList", null);
        if (customDrugList == null) {
            return new ArrayList<>();
        }

        String[] customDrug = customDrugList.split("\\|");
        List<String> customDrugs = Arrays.asList(customDrug);
        return new ArrayList<>(customDrugs);
    }

    /**
     * Removes only the first entry, and only when there are more than 20.
     */
    private void storeCustomDrugs (ArrayList<String> drugList) {
        // Limit stored drugs to 20
        if (drugList.size() > 20) {
            // Delete the oldest element
            drugList.remove(0);
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String csv = TextUtils.join("|", drugList);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString("customDrugList", csv);
        editor.apply();
    }

    /**
     * Rebuilds each stored custom drug from a copy of the drug id 1 template and keys it by name.
     * The LinkedHashMap keeps the stored order, and a later entry with the same name replaces an
     * earlier one.
     */
    private Map<String, Drug> getPreviousCustomDrugsMap () {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String customDrugList = defaultSharedPreferences.getString("customDrugList", null);
        if (customDrugList == null) {
            return new HashMap<>();
        }

        String[] customDrug = customDrugList.split("\\|");
        Map<String, Drug> customDrugs = new LinkedHashMap<>();
        for (String drug: customDrug) {
            Drug drugObject = DrugsDB.getInstance(null).getDrugById(1).clone();
            drugObject.decodeAsCustomDrug(drug);
            customDrugs.put(drugObject.getDrugName(), drugObject);
        }
        return customDrugs;
    }

    /**
     * Fixed day counts for open-ended courses: 4000 until cancelled and 400 until foaling;
     * anything else gives 0.
     */
    private int setDurationForProlonged (HorsePendingAdminDrug drug) {
        if (drug.getProlonged() == Procedure.DRUG_UNTIL_CANCELLED) {
            return 4000;
        } else if (drug.getProlonged() == Procedure.DRUG_UNTIL_FOALING) {
            return 400;
        }

        return 0;
    }

    /**
     * Maps a detection text code from 1 to 5 to its localised heading; other codes give an empty
     * string.
     */
    private String detectionText (int detectionPeriod) {
        switch (detectionPeriod) {
            case 1:
                return getString(R.string.detection_time);
            case 2:
                return getString(R.string.restricted_admin);
            case 3:
                return getString(R.string.stand_down);
            case 4:
                return getString(R.string.vets_list_minimum);
            case 5:
                return getString(R.string.last_admin_time);

            default: return "";
        }
    }

    private void handleDrugAdministeredRecordNotes () {
        handleDrugAdministered(true);
    }

    private void handleDrugAdministeredWithoutNotes () {
        handleDrugAdministered(false);
    }

    /**
     * In the reproduction flow the optional note is collected, the screen returns to the
     * recent-drugs list, and saving is allowed again. Elsewhere the activity finishes after the
     * toast.
     */
    private void handleDrugAdministered (boolean recordNote) {
        if (fromRepro) {
            if (recordNote) {
                treatmentNotes.add(selectedHorsePendingAdminDrug.noteString(selectedDrug));
            }
            showPreviouslyDrugsLayout();
            refreshPreviouslyGivenDrugs();
            Toast.makeText(activity, activity.getString(R.string.treatment_saved), Toast.LENGTH_LONG).show();
            drugAdministered = false;
        } else {
            Toast.makeText(activity, activity.getString(R.string.treatment_saved), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }


}
