package com.melromex.equitrace;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.treatments.ConditionTreatedDialog;
import com.melromex.equitrace.vaccines.ChooseDateForMedicationDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AddDrugFragment extends Fragment {

    /**
     * Request codes, together with BARCODE_READER_ACTIVITY_REQUEST (1); the values 1 to 6 each
     * appear once, so no two requests share a code.
     */
    private static final int SELECT_RULE = 2;
    private final static int PREVIOUSLY_GIVEN_DRUGS=3;
    private static final int EDIT_CUSTOM_DRUGS=4;
    private static final int HEAD_SPINE=5;
    private static final int JOINT_AMOUNTS=6;

    /**
     * These limb codes run 1 to 4 and reuse values of the request codes above, so the two sets
     * must not be mixed.
     */
    private final static int LEFT_FORE=1;
    private final static int LEFT_HIND=2;
    private final static int RIGHT_FORE=3;
    private final static int RIGHT_HIND=4;
	private Horse horse;
	private View view;
	private View mainLayout;
	private ViewGroup parentView;
	private FragmentActivity activity;
	private Drug selectedDrug;
	private Button selectedFrequency;
	private int selectedView;
	private HashSet<String> selectedViews;
	private HashMap<String,String> viewDictionary;
	private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
	private String microchip;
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
	private UsState state;
	private long scannedTS;
	private LinearLayout previouslyGivenDrugsLayout;
	private Button startAtButton;
	private Button buttonScanDrug;
	private LinearLayout suggestedTimeLayout;
	private LinearLayout suggestedTimeLayoutHisa;
	private Button onceOnlyButton;
	private Button selectedRepeat;
	private Button hisaWithdrawalButton;
	private Button selectedDose;
	private TextView basedOnText;
	private TextView bestGuessText;
	private TextView extraSuggestedTimeText;
	private int extraSuggestedTimeTextHeight;
	private TextView suggestedTimeText;
	private int previousDuration;
	private HashMap<String,String> previousHISAVets;
	private HorseDrugDB horseDrugDB;
	private AutoCompleteTextView autoCompleteTextView;
	private TextView labelView;
	private String previousFrequency;


	private AutoCompleteTextView vetEditText;
	private AutoCompleteTextView hisaVetEditText;
	private ArrayList<String> matchingVetNames;
	private ArrayList<String> matchingVetHISA;



	private List<String> frequencyOptions;
	private String repeatString;

	private LinearLayout drugLayout;



	private ChooseDateForMedicationDialogFragment chooseDateForMedicationDialogFragment;

	/**
	 * These maps start empty rather than null, so a lookup made before they are filled just
	 * misses.
	 */
	private Map<String,Drug> drugsByName = new HashMap<>();

	private Map<Integer,Drug> drugsByPk = new HashMap<>();

	private Map<String,Drug> customDrugs = new HashMap<>();
	private Map<String,Integer> frequencyIds = new HashMap<>();
    private AutoCompleteTextView reasonForAdministrationNote;
    private ArrayList<String> reasonList;
	private List<HorsePendingAdminDrug> previouslyGivenDrugs;
	private PreviousGivenDrugsArrayAdapter previousGivenDrugsArrayAdapter;

	private TextView[] treatmentTimesTextViews;
	private ArrayList<String> treatmentNotes = new ArrayList<>();
	private TextView hisaDescriptionTextView;
	private TextView hisaDescriptionExtraTextView;
	private ListView previouslyGivenDrugsListView;
	private boolean isStacking = false;
	private boolean backDate = false;
	private boolean drugAdministered;

	private String customLabel;
	private String customJoint;
	private boolean	intraArticularCustom;
	private TextView drugName;
	private UserDetails userDetails;

	/**
	 * Launchers are registered as field initializers because androidx requires registration before
	 * the fragment is created; -1 is Activity.RESULT_OK, so a cancelled edit leaves the shown time
	 * as it was.
	 */
	ActivityResultLauncher<Intent> editCustomDrugsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
		if (result.getResultCode() == -1) {
			showUpdatedWithdrawalTime(selectedDrug.getId());
		}
	});

	/**
	 * On RESULT_OK the chosen rule and state are stored for this microchip before the rule view
	 * and withdrawal times are refreshed, so the refresh sees the new rule.
	 */
	ActivityResultLauncher<Intent> selectRuleResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
		if (result.getResultCode() == -1) {
			Intent data = result.getData();
			rule = (Rule) data.getSerializableExtra("RULE_SELECTED");
			state = (UsState) data.getSerializableExtra("STATE_SELECTED");
			// Seconds, not milliseconds; integer division drops the remainder, so 1,234,999 ms
			// becomes 1,234.
			long timestamp = System.currentTimeMillis() / 1000L;
			// Keeps one rule row per horse: update the row when it exists, otherwise insert one.
			if (horseDrugDB.doesHorseHaveRule(microchip)) {
				horseDrugDB.updateHorseRule(new HorseRule(microchip, rule, state, timestamp), false);
			} else {
				horseDrugDB.insertHorseRule(new HorseRule(microchip, rule, state, timestamp));
			}
			setRuleViewText();
			// For CUSTOM the times are shown at once, then the custom times editor opens; its
			// RESULT_OK refreshes them again through editCustomDrugsResultLauncher.
			if (Rule.CUSTOM == rule) {
				showUpdatedWithdrawalTime(selectedDrug.getId());
				// remember the custom rule/state the first time one is chosen
				if (userDetails.getCustomRule() == null) {
					Rule customRule = (Rule) data.getSerializableExtra("CUSTOM_RULE_SELECTED");
					UsState customState = (UsState) data.getSerializableExtra("CUSTOM_STATE_SELECTED");
					// Either extra may be absent; only those returned overwrite the stored values,
					// and the details are saved either way.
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

	/**
	 * Only a scan that returns RESULT_OK is processed; a cancelled scan changes nothing.
	 */
	ActivityResultLauncher<Intent> barcodeReaderResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
		if (result.getResultCode() == -1) {
			processBarcodeInformation(result.getData());
		}
	});

	private boolean fromRepro;
	private MareData mareData;
    private TextView selectedJointsSummary; // shows joints selected

    public AddDrugFragment( boolean fromRepro, MareData mareData ){
    	this.fromRepro = fromRepro;
    	this.mareData = mareData;
    }
    /**
     * The framework uses this no-argument constructor when it recreates the fragment, so fromRepro
     * is then true and mareData null, whatever the first constructor was given.
     */
    public AddDrugFragment( ){
    	fromRepro = true;
    }
    private boolean applyHISA;

	private int stackingDetection;
	private  int stackingWithdrawal;

	private int withdrawalPopupUseAsDefault;
	private int withdrawalPopupWithdrawalHours;
	private TextView durationOfTreatment;

	private LinearLayout headSpineLayout;
	private int	currentWithdrawal;

	int repeat;
	int frequency;
	int prolonged;
	int repeatInterval;
	int repeatDays;
	long untilDate;
	long delayDate;
	boolean delayStart;
	private String delayedString;
	private LinearLayout jointsLayout;
	private JointAmountArrayAdapter jointAmountArrayAdapter;
	private ArrayList<String> jointArray;
	private HashMap<String,Float> jointMap;
	private Float lastJointAmount;
	private HashMap<String,Integer> jointColorDictionary;
	private HashMap<String,Integer> jointOrderDictionary;
	private HashMap<String,String> jointAbbrevDictionary;
	private DrugScanner drugScanner;
	private TextView durationOfTreatmentTextView;
	private LinearLayoutCompat layoutIntraUterine;
	private ToggleButton buttonIntraUterine;

    private LinearLayout jointEntryLayout;
    private LinearLayout jointActions;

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


}
