/*
 * Shows one horse, looked up by microchip, and lets the user view and change its notes,
 * treatments, procedures, repro checks, location, status and HISA race status. onCreateView loads
 * the horse from singleton stores, sets each button's visibility from UserDetails flags, and may
 * prompt to return an off-property horse or to move it to the user's farm. Clicks pass through
 * onClick, which requires the horse to be back on property before openScreen dispatches. Returning
 * screens, sync callbacks and lookup answers flow back into the delegate methods, which redraw
 * notes, the due-items dialog or the withdrawal banner. setMicrochip and setMicrochipScanned must
 * be called before the view is created unless state is restored.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.api.hisa_api.api_calls.CanRaceCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.models.HisaHorseCanRace;
import com.melromex.equitrace.api.usta_api.ustaAPI;
import com.melromex.equitrace.edit_horse.EditHorseDetailsFragment;
import com.melromex.equitrace.hisa.procedures.coggins.CogginsEntryActivity;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ChooseProcedureActivity;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ProcedureRecordedCallback;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.RecordProcedureForHorseDialogFragment;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.embryo_flush.EmbryoFlushActivity;
import com.melromex.equitrace.repro.et_recipient.ETRecipientActivity;
import com.melromex.equitrace.repro.heart_beat_scan.HeartBeatActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.latepregnancy.LatePregnancyActivity;
import com.melromex.equitrace.repro.mare.EditMareDataActivity;
import com.melromex.equitrace.repro.midpregnancy.MidPregnancyActivity;
import com.melromex.equitrace.repro.ooctye_collection.OoctyeCollectionPageActivity;
import com.melromex.equitrace.repro.ovulation.OvulationActivity;
import com.melromex.equitrace.repro.post_abortion.PostAbortionActivity;
import com.melromex.equitrace.repro.post_foaling.PostFoalingActivity;
import com.melromex.equitrace.repro.pregnancy_scan.PregnancyScanActivity;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;
import com.melromex.equitrace.repro.uterine_cysts.Cyst;
import com.melromex.equitrace.treatments.TreatmentsActivity;
import com.melromex.scannersdk.ScanService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The fragment is its own callback target. It is passed as the delegate to HorseDB.syncHorses,
 * NotesDB.setDelegate and ustaAPI, so sync outcomes and lookup answers arrive at the override
 * methods further down. Most of those overrides post their UI work through runOnUiThread.
 */
public class HorseDetailsFragment extends Fragment implements HorseDrugsDBdelegate, HorseDBdelegate, NotesDBdelegate, TravsportAPIDelegate, View.OnClickListener {

    private static final int HORSE_WEIGHT = 110;

    /**
     * Chip string as read by the scanner. It is shown in the header text, and onCreateView calls
     * startsWith on it. It must therefore be set through setMicrochipScanned, or restored from
     * saved state, before the view is created.
     */
    private String microchipScanned;
    /**
     * Key for every store lookup in this class: horse, notes, drugs, rules, locations and recency.
     * It is saved in onSaveInstanceState and restored in onCreateView when the fragment is
     * recreated.
     */
    private String microchip;
    private Horse horse;
    /**
     * Temperature passed in by the caller. A negative value makes onCreateView fetch the most
     * recent stored reading. Any value at or below zero after that is shown as N/A. If it is never
     * set it stays 0.0, so no lookup runs and N/A is shown.
     */
    private double temperature;
    private NotesDB notesDB;
    private HorseDB horseDB;
    private ScanDB scanDB;
    private UserDetails userDetails;
    private HorseDrugDB horseDrugDB;
    private TextView administeredDrug;
    private TextView withdrawalText;
    private LinearLayout drugInformationLayout;
    private LinearLayout hisaLayout;
    private TextView coveredHorseTextView;
    private TextView hisaNumberTextView;
    private Button cannotRaceButton;
    private TextView canRaceTextView;
    private HisaAPI hisaAPI;
    /**
     * Reason text from the latest HISA can-race answer. It is filled on the UI thread when the
     * horse cannot race and shown when the cannot-race button is tapped.
     */
    private String cantRaceReason;
    private DueProceduresAdapter drugsAdapter;
    /**
     * Drugs due now for this horse. The same list object is handed to drugsAdapter when the due
     * dialog is built, and each refresh clears and refills it in place.
     * processDrugScannedInformation casts every element back to HorsePendingAdminDrug.
     */
    private List<Procedure> horsePendingAdminDrugs;
    /**
     * Procedures due now. Each refresh replaces this with a new list from ProcedureDB and passes
     * it to proceduresAdapter through updateList.
     */
    private List<Procedure> procedures;
    private ReproDB reproDB;
    private MareData mareData;
    /**
     * Set once the due-items dialog has been built and shown. After that the dialog is not rebuilt
     * for this fragment; later refreshes only update it while it is still on screen.
     */
    private boolean dueDrugsAlertShown = false;
    private DrugScanner drugScanner;
    /**
     * The due drugs and procedures dialog. It is created together with drugsDueLayout,
     * proceduresDueLayout and the two adapters, and all of them are non-null only after the first
     * build in showDueDrugsPopUp.
     */
    private AlertDialog drugsDueAlert;
    private DateTimeUtils dateTimeUtils;
    private ConstraintLayout drugsDueLayout;
    private DueProceduresAdapter proceduresAdapter;
    private ConstraintLayout proceduresDueLayout;
    /**
     * Dialog for recording one procedure. It is kept so the recorded callback can dismiss it
     * before the due list is refreshed.
     */
    private RecordProcedureForHorseDialogFragment recordProcedureForHorseDialogFragment;
    private ScanService scanService;
    private SegmentedGroup hisaReportSegmentedView;

    /**
     * Launchers are created as field initialisers because registerForActivityResult must be called
     * before the fragment is created. This one receives the drug barcode scan, and only a
     * RESULT_OK result is decoded.
     */
    private final ActivityResultLauncher<Intent> barcodeReaderResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    processDrugScannedInformation(result.getData());
                }
            });
    public static final int BARCODE_READER_ACTIVITY_REQUEST = 700;
    public static final int EDIT_HORSE = 100;
    public static final int EDIT_NOTE = 101;
    public static final int HORSE_TEMPERATURE = 102;
    public static final int HORSE_DOCUMENTS = 103;
    public static final int ADD_DRUG = 105;
    public static final int HORSE_TREATMENTS = 104;

    /**
     * Handles an editor that reports HORSE_UPDATED as its result code. The horse is re-read from
     * HorseDB by microchip and the header is redrawn; setTextFields falls back to getView()
     * because null is passed.
     */
    private final ActivityResultLauncher<Intent> editHorseResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == EditHorseDetailsFragment.HORSE_UPDATED) {
                    Horse updatedHorse = horseDB.getHorse(microchip);
                    if (updatedHorse != null) {
                        setHorse(updatedHorse);
                        setTextFields(null);
                    }
                }
            });

    /**
     * Runs whatever the result code, since adding or giving a drug can change both the due list
     * and the withdrawal banner.
     */
    private final ActivityResultLauncher<Intent> horseTreatmentAddDrugResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                showDueDrugsPopUp();
                showHideDrugInformationLayout();
           });

    /**
     * The result is ignored. onResume redraws the notes when the fragment comes back into view
     * after the note screen closes.
     */
    private final ActivityResultLauncher<Intent> editNoteResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> { });
    /**
     * The location screen may have recorded a new stall or field, so the label is redrawn.
     * getView() is null when the fragment has no view, and the redraw is skipped in that case.
     */
    private final ActivityResultLauncher<Intent> horseLocationsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (getView() != null) {
                    updateLocation(getView());
                }
            });

    /**
     * Custom withdrawal times can change the banner text, so the banner is recomputed when the
     * editor returns.
     */
    private final ActivityResultLauncher<Intent> editCustomWithdrawalTimesLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                showHideDrugInformationLayout();
            });

    /**
     * Receives the rule and state chosen in the competition withdrawal screen and stores them as
     * this horse's rule, stamped in epoch seconds. For CUSTOM, the custom rule and state extras
     * are stored instead and the custom withdrawal editor opens next. Otherwise drug records are
     * synced and the banner is recomputed straight away.
     */
    private final ActivityResultLauncher<Intent> selectRuleResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Rule rule = (Rule) result.getData().getSerializableExtra("RULE_SELECTED");
                UsState usState = (UsState) result.getData().getSerializableExtra("STATE_SELECTED");
                long now = System.currentTimeMillis() / 1000;
                if (Rule.CUSTOM == rule) {
                    Rule customRule = (Rule) result.getData().getSerializableExtra("CUSTOM_RULE_SELECTED");
                    UsState customState = (UsState) result.getData().getSerializableExtra("CUSTOM_STATE_SELECTED");
                    // doesHorseHaveRule decides between update and insert, so an existing rule for
                    // this microchip is updated rather than inserted a second time.
                    if (horseDrugDB.doesHorseHaveRule(microchip)) {
                        horseDrugDB.updateHorseRule(new HorseRule(microchip, customRule, customState,now), false);
                    } else {
                        horseDrugDB.insertHorseRule(new HorseRule(microchip, customRule, customState, now));
                    }
                    // The banner is refreshed when this editor returns, through
                    // editCustomWithdrawalTimesLauncher.
                    Intent intent = new Intent(getActivity(), EditCustomWithdrawalTimesActivity.class);
                    intent.putExtra("farmName", userDetails.getFarmCode());
                    editCustomWithdrawalTimesLauncher.launch(intent);
                } else {
                    if (horseDrugDB.doesHorseHaveRule(microchip)) {
                        horseDrugDB.updateHorseRule(new HorseRule(microchip, rule, usState, now), false);
                    } else {
                        horseDrugDB.insertHorseRule(new HorseRule(microchip, rule, usState, now));
                    }
                    // syncRecords(null) uploads without a delegate, so no success or failure
                    // dialog follows.
                    horseDrugDB.syncRecords(null);
                    showHideDrugInformationLayout();
                }
            });

    private final ActivityResultLauncher<Intent> horseTrainerOwnerResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> { });
    private final ActivityResultLauncher<Intent> cogginsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> { });
    private final ActivityResultLauncher<Intent> procedureResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> { });
    private final ActivityResultLauncher<Intent> temperatureResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                notesUpdated();
            });

    /**
     * Must be called before the fragment's view is created. onCreateView uses this value to load
     * the horse, and every store query uses it afterwards.
     */
    public void setMicrochip(String microchip) {
        this.microchip = microchip;
    }

    public void setMicrochipScanned(String microchipScanned) {
        this.microchipScanned = microchipScanned;
    }

    /**
     * The value is only stored here. The lookup described on the field happens only in
     * onCreateView, so calling this later has no visible effect until the view is created again.
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * Only passed on to EditHorseDetailsFragment in editDetailsPressed.
     */
    public void setScanService(ScanService scanService) {
        this.scanService = scanService;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_horse_details, container, false);

        // After recreation, both chip strings are read back from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.microchip = savedInstanceState.getString("microchip");
            this.microchipScanned = savedInstanceState.getString("microchipScanned");
        }

        notesDB = NotesDB.getInstance();
        horseDB = HorseDB.getInstance();
        scanDB = ScanDB.getInstance();
        // Returns null for an unknown chip. Most later steps test horse != null and skip the notes
        // setup, the farm prompts and the repro check when it is null.
        horse = horseDB.getSearchableHorse(microchip);
        userDetails = UserDetails.getInstance();
        horseDrugDB = HorseDrugDB.getInstance(getActivity(), getActivity().getPreferences(Context.MODE_PRIVATE));
        reproDB = ReproDB.getInstance();
        drugScanner = new DrugScanner((AppCompatActivity) getActivity());
        drugInformationLayout = view.findViewById(R.id.drug_information);
        dateTimeUtils = new DateTimeUtils(getActivity());
        administeredDrug = view.findViewById(R.id.administered_drug);
        withdrawalText = view.findViewById(R.id.withdrawalText);
        hisaLayout = view.findViewById(R.id.hisa_layout);
        coveredHorseTextView = view.findViewById(R.id.covered_horse_text_view);
        hisaNumberTextView = view.findViewById(R.id.hisa_number_text_view);
        cannotRaceButton = view.findViewById(R.id.cannot_race_button);
        canRaceTextView = view.findViewById(R.id.can_race_text_view);
        hisaReportSegmentedView = view.findViewById(R.id.hisa_report_segmented_group);
        hisaAPI = new HisaAPI();
        // Marks this horse as just viewed, in epoch seconds.
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);

        // Loads the notes for this one horse and registers the fragment as delegate, so NotesDB
        // reports back through notesUpdated and notesUpdateFailed.
        if (horse != null) {
            NotesDB notesDB = NotesDB.getInstance();
            notesDB.initializeForFarm(userDetails, Collections.singletonList(horse), null);
            notesDB.initializeForHorse(this.microchip);
            notesDB.setDelegate(this);
        }

        // The temperature section is hidden entirely for free, grace-period and LEVEL_2 users, and
        // whenever the hide-temperature flag is set. In every other case the reading is shown and
        // the button is wired.
        if (userDetails.isFreeVersion() || userDetails.isFreeTrialGrace() || userDetails.getUserType() == User.LEVEL_2 || userDetails.isHorseIdHideTemperature()) {
            view.findViewById(R.id.temperature_layout).setVisibility(View.GONE);
            view.findViewById(R.id.Temperature).setVisibility(View.GONE);
            view.findViewById(R.id.TemperatureButton).setVisibility(View.GONE);
        } else if (userDetails.isHorseIdHideTemperature()) {
            view.findViewById(R.id.temperature_layout).setVisibility(View.GONE);
        } else {

            // Example: a caller that passed -1 gets the latest TempEntry for this horse. If none
            // exists the value stays -1, and the check below shows N/A.
            if (this.temperature < 0.0) {
                TempEntry tempEntry = scanDB.mostRecentTempForHorse(horse);

                if (tempEntry != null) {
                    this.temperature = tempEntry.getTemperature();
                }
            }

            TextView temperatureText = (TextView) view.findViewById(R.id.Temperature);

            if (this.temperature <= 0.0) {
                temperatureText.setText("N/A");
            } else {
                // Formatted in the user's chosen temperature units.
                temperatureText.setText(Scan.temperatureString(this.temperature, userDetails.getTempUnits()));
            }

            // compareTo(...) == 0 is string equality. Only these two chip values reveal the delete
            // button, and they also hide the temperature button.
            if (microchip.compareTo("985383900000016") == 0 || microchip.compareTo("985383900000017") == 0) {
                Button deleteDemoHorseButton = (view.findViewById(R.id.delete_demo_horse_button));
                deleteDemoHorseButton.setVisibility(View.VISIBLE);
                deleteDemoHorseButton.setOnClickListener(view1 -> deleteDemoHorsePressed());
                ((Button) view.findViewById(R.id.TemperatureButton)).setVisibility(View.INVISIBLE);
            }

            ((Button) view.findViewById(R.id.TemperatureButton)).setOnClickListener(this);
        }

        // The temperature button is hidden for a horse that is missing or registered to a
        // different farm code (compared case-insensitively), even when the section above was
        // shown.
        if (horse == null || horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) != 0) {
            ((Button) view.findViewById(R.id.TemperatureButton)).setVisibility(View.INVISIBLE);
        }

        if (userDetails.isFreeVersion() || userDetails.isFreeTrialGrace() || userDetails.getUserType() == User.LEVEL_2) {
            (view.findViewById(R.id.TemperatureButton)).setVisibility(View.GONE);
        }

        // Shown only when every condition holds: treatments not hidden, a premium account, a farm
        // that is not Official, and a FULL_ACCESS user. The procedures button below uses the same
        // test.
        view.findViewById(R.id.TreatmentsForThisHorse).setVisibility(userDetails.isHorseIdHideTreatments() || !userDetails.isPremium() || userDetails.getFarmType() == UserDetails.FarmType.Official ||
                userDetails.getUserType() != User.FULL_ACCESS ?
                View.GONE : View.VISIBLE);

        view.findViewById(R.id.procedures_for_this_horse).setVisibility(userDetails.isHorseIdHideTreatments() || !userDetails.isPremium() || userDetails.getFarmType() == UserDetails.FarmType.Official ||
                userDetails.getUserType() != User.FULL_ACCESS ?
                View.GONE : View.VISIBLE);
        // Clicks are wired only when the flag is off. When the flag is on, the button has already
        // been set to GONE above.
        if (!userDetails.isHorseIdHideTreatments()) {
            view.findViewById(R.id.procedures_for_this_horse).setOnClickListener(this);
        }

        // Hidden when the competition flag is set, the user cannot edit horse details, the account
        // is not premium, or the user is LEVEL_1.
        view.findViewById(R.id.competition_withdrawal).setVisibility(userDetails.isHorseIdHideCompetition() || !userDetails.canEditHorseDetails() ||
                !userDetails.isPremium() || userDetails.getUserType() == User.LEVEL_1 ? View.GONE : View.VISIBLE);
        // Fills the location label and the header text before any prompt below changes the horse's
        // status or farm.
        updateLocation(view);
        setTextFields(view);

        View addNewNoteButton = view.findViewById(R.id.AddNewNote);
        addNewNoteButton.setVisibility(userDetails.isHorseIdHideNotes() ? View.GONE : View.VISIBLE);
        if (!userDetails.isHorseIdHideNotes()) {
            addNewNoteButton.setOnClickListener(this);
        }
        view.findViewById(R.id.AllScans).setOnClickListener(this);

        // Emailing notes needs a FULL_ACCESS user with notes visible; for everyone else the button
        // is removed.
        if (this.userDetails.getUserType() == User.FULL_ACCESS && !userDetails.isHorseIdHideNotes()) {
            view.findViewById(R.id.EmailNotes).setOnClickListener(this);
        } else {
            view.findViewById(R.id.EmailNotes).setVisibility(View.GONE);
        }
        view.findViewById(R.id.Documents).setVisibility(this.userDetails.getUserType() == User.FULL_ACCESS ? View.VISIBLE : View.GONE);
        // LIMITED_HORSE users always see All Scans; other users need FULL_ACCESS and the flag off.
        // Example: a LIMITED_HORSE user with the hide flag set evaluates (true) && false, so the
        // button stays visible.
        view.findViewById(R.id.AllScans).setVisibility((userDetails.isHorseIdHideAllScans() || userDetails.getUserType() != User.FULL_ACCESS) && userDetails.getUserType() != User.LIMITED_HORSE ?
                View.GONE : View.VISIBLE);
        // Documents need FULL_ACCESS and the flag off. Demo users lose the button again further
        // down, whatever this test gives.
        view.findViewById(R.id.Documents).setVisibility(userDetails.isHorseIdHideDocuments() || userDetails.getUserType() != User.FULL_ACCESS ?
                View.GONE : View.VISIBLE);
        view.findViewById(R.id.Documents).setOnClickListener(this);

        if (!userDetails.isHorseIdHideTreatments()) {
            view.findViewById(R.id.TreatmentsForThisHorse).setOnClickListener(this);
        }
        view.findViewById(R.id.reproductive_data_and_exam).setOnClickListener(this);
        // The repro entry appears only for a known broodmare, a FULL_ACCESS premium user, a farm
        // that is not NonBreedingFarm, and the repro flag off.
        view.findViewById(R.id.reproductive_data_and_exam).setVisibility(horse != null && horse.isBroodmare() && this.userDetails.getUserType() == User.FULL_ACCESS &&
                userDetails.isPremium() && userDetails.getFarmType() != UserDetails.FarmType.NonBreedingFarm && !userDetails.isHorseIdHideRepro()
                ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.weights_for_this_horse).setOnClickListener(this);
        // Weights need a FULL_ACCESS user, a premium account and the flag off.
        view.findViewById(R.id.weights_for_this_horse).setVisibility( userDetails.isHorseIdHideWeights() || this.userDetails.getUserType() != User.FULL_ACCESS || !userDetails.isPremium() ?
                View.GONE : View.VISIBLE);
        view.findViewById(R.id.competition_withdrawal).setOnClickListener(this);
        view.findViewById(R.id.HorseLocation).setOnClickListener(this);

        // Visible for FULL_ACCESS users or owners, and only when HisaUtils.isUSA reports a US
        // setting.
        view.findViewById(R.id.coggins_button).setVisibility(showCogginsButton() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.coggins_button).setOnClickListener(this);

        // A horse whose getMicrochip3() equals ASB, in any case, gets a disabled Setup button with
        // no click listener. Otherwise the edit permissions decide whether the button is removed
        // or wired.
        if (horse != null && horse.getMicrochip3().compareToIgnoreCase("ASB") == 0) {
            view.findViewById(R.id.Setup).setEnabled(false);
        } else if (userDetails.isHorseIdHideEditDetails() || !userDetails.canEditHorseDetails()) {
            view.findViewById(R.id.Setup).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.Setup).setOnClickListener(this);
        }

        // Visible only for a horse on property (status 0) and a FULL_ACCESS user. Official farms
        // and view-only users have it removed below.
        view.findViewById(R.id.LeftPropertyButton).setVisibility(horse != null && horse.getStatus() == 0 && this.userDetails.getUserType() == User.FULL_ACCESS ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.LeftPropertyButton).setOnClickListener(this);

        // The threshold of 0.1 covers both the no-reading cases (negative) and zero. A chip with
        // this prefix and no usable temperature therefore gets the warning dialog.
        if (microchipScanned.startsWith("985141") && this.temperature < 0.1) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.scanned_tempreature_enabled_chip_no_valid_temp)
                    .setPositiveButton(R.string.ok, null).create().show();
        }

        if (userDetails.isDemoUser()) {
            ((Button) view.findViewById(R.id.Documents)).setVisibility(View.GONE);
        }

        if ((userDetails.getFarmType() == UserDetails.FarmType.Official) || userDetails.viewOnly()) {
            view.findViewById(R.id.LeftPropertyButton).setVisibility(View.GONE);
        }

        if (userDetails.viewOnly()) {
            view.findViewById(R.id.AddNewNote).setVisibility(View.GONE);
        }

        // The Pathway lookup is offered only while the user is logged in to USTA. Its results come
        // back through horseFound and the other lookup callbacks.
        view.findViewById(R.id.lookup_horse_on_pathway_button).setVisibility(UserDetails.getInstance().isLoggedIntoUSTA() ? View.VISIBLE: View.GONE);
        view.findViewById(R.id.lookup_horse_on_pathway_button).setOnClickListener(this);

        Activity activity = getActivity();

        // Hospital users: a farm string longer than six characters whose text after the first five
        // characters differs from this farm code is retagged through moveHorse(true). Example:
        // with farm HPTL:ABC and user farm ABC, ABC equals ABC and nothing moves. With farm
        // FARM01X the remainder is 1X, so the horse becomes HPTL:ABC.
        if (userDetails.getFarmType() == UserDetails.FarmType.Hospital) {
            if (horse != null && horse.getFarm().length() > 6 && horse.getFarm().substring(5).compareToIgnoreCase(userDetails.getFarmCode()) != 0) {
                moveHorse(true);
            }
        } else {
            // Other farm types: a horse not on property (non-zero status) triggers one of two
            // yes/no prompts, chosen by whether it is registered to this farm. Yes returns the
            // horse; No hides the left-property button.
            if (horse != null && horse.getStatus() != 0) {
                if (horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) != 0) {
                    new AlertDialog.Builder(getActivity()).setMessage(String.format(getString(R.string.horse_registered_another_farm_move_horse), userDetails.getFarmCode())).setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Status is reset before the scan is stored, so the synced
                                    // horse record shows it on property.
                                    horse.setStatus(0);
                                    long now = System.currentTimeMillis() / 1000;

                                    // The RETURNED_TO_PROPERTY scan is stored locally even for
                                    // demo users; only the upload is skipped for them.
                                    Scan scan = new Scan(horse.getMicrochip(), userDetails.getName(), now, false, Scan.HorseState.RETURNED_TO_PROPERTY);
                                    ScanDB scanDB1 = ScanDB.getInstance();
                                    scanDB1.addNewScanToLocalDB(activity, scan);

                                    HorseDB horseDB = HorseDB.getInstance();
                                    if (!userDetails.isDemoUser()) {
                                        scanDB1.syncScans(null);
                                        // Only this branch reassigns the farm, moving the horse
                                        // onto the user's farm as part of the return.
                                        horse.setFarm(userDetails.getFarmCode());
                                        horse.setTouched(true);
                                        horse.setSynced(false);
                                        horse.setSyncTS(now);
                                        // Setting touched, unsynced and a fresh sync timestamp
                                        // marks the horse for upload. syncHorses receives this
                                        // fragment, so updateSuccesful or updateFailed reports the
                                        // result.
                                        horseDB.updateLocalDB(true);
                                        horseDB.syncHorses(HorseDetailsFragment.this);
                                        ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.VISIBLE);
                                    } else {
                                        ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.VISIBLE);
                                    }
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.INVISIBLE);
                        }
                    }).create().show();
                } else {

                    // Same farm: the message names the stored status, using the horse's
                    // stringForStatus.
                    String str = String.format(getResources().getString(R.string.horse_previously_marked_as_x), horse.stringForStatus(getContext()));

                    new AlertDialog.Builder(getActivity()).setMessage(str).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            horse.setStatus(0);

                            long now = System.currentTimeMillis() / 1000;

                            Scan scan = new Scan(horse.getMicrochip(), userDetails.getName(), now, false, Scan.HorseState.RETURNED_TO_PROPERTY);
                            ScanDB scanDB1 = ScanDB.getInstance();
                            scanDB1.addNewScanToLocalDB(activity, scan);

                            HorseDB horseDB = HorseDB.getInstance();
                            // Updates the store's record of the horse before it is flagged for
                            // upload.
                            horseDB.returnHorseToProperty(horse);

                            if (!userDetails.isDemoUser()) {
                                scanDB1.syncScans(null);
                                horse.setTouched(true);
                                horse.setSynced(false);
                                horse.setSyncTS(now);
                                horseDB.updateLocalDB(true);
                                horseDB.syncHorses(HorseDetailsFragment.this);
                                ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.VISIBLE);
                                // Redraws into the view inflated above, which the listener
                                // captured.
                                updateLocation(view);
                            } else {
                                ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.VISIBLE);
                                updateLocation(view);
                            }
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.INVISIBLE);
                        }
                    }).create().show();
                }
            }

            // A horse still tagged by a hospital is moved back to this farm untagged, without
            // asking. A farm string shorter than five characters never matches the tag.
            if (horse != null && horse.getFarm().regionMatches(true, 0, "HPTL:", 0, 5)) {
                // show() on the dialogs above does not block, so this move runs immediately,
                // before the user has answered any of them.
                moveHorse(false);
            } else {

                // Official farms are never asked. On other farms, a horse registered elsewhere is
                // offered a transfer. When the horse is also off property, this prompt can appear
                // alongside the one above.
                if (horse != null && userDetails.getFarmType() != UserDetails.FarmType.Official && horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) != 0) {

                    new AlertDialog.Builder(getActivity()).setMessage(String.format(getString(R.string.horse_registered_to_a_different_farm_should_be_transferred_to), userDetails.getFarmCode())).setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveHorse(false);
                                }
                            }).setNegativeButton(R.string.no, null).create().show();
                }
            }
        }

        // Premium accounts only: the due dialog is offered. For breeding farms the mare record is
        // loaded before checkForReproCoverDue runs, because that method reads mareData.
        if (userDetails.isPremium()) {
            showDueDrugsPopUp();
            if (horse != null && userDetails.getFarmType() != UserDetails.FarmType.NonBreedingFarm) {
                mareData = reproDB.mareDataForHorse(horse.getMicrochip(), horseDB, horseDrugDB);
                checkForReproCoverDue();
            }
        }

        // The withdrawal banner is computed for every account, premium or not.
        showHideDrugInformationLayout();
        view.findViewById(R.id.home_button).setOnClickListener(v -> goHome());

        // The division check runs last, once the horse and all buttons are set up.
        showHorseInDifferentDivisionDialog();
        return view;
    }

    /**
     * The chip strings come from the fields. Temperature is written only when arguments exist, and
     * is read from the temperature argument with -1 when that argument is absent.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("microchip", microchip);
        outState.putString("microchipScanned", microchipScanned);
        if (getArguments() != null) {
            double temperature = getArguments().getDouble("temperature", -1);
            outState.putDouble("temperature", temperature);
        }
    }

    private boolean showCogginsButton() {
        return (userDetails.getUserType() == User.FULL_ACCESS || userDetails.isOwner()) && HisaUtils.isUSA(getActivity());
    }

    /**
     * Removes the horse, its notes, its mare data and its drugs from the local stores. It then
     * returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above an
     * existing MainActivity, and passes NoSplash.
     */
    private void deleteDemoHorsePressed() {
        horseDB.deleteHorse(horse);
        notesDB.deleteNotesForHorse(horse.getMicrochip());
        reproDB.deleteMareDataForHorse(horse.getMicrochip());
        horseDrugDB.deleteDrugsForHorse(horse.getMicrochip());
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash", true);
        startActivity(intent);
    }

    /**
     * Same navigation as after a demo delete, without removing anything.
     */
    private void goHome() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash", true);
        startActivity(intent);
    }

    /**
     * Gate for a horse not on property. Yes records the return as a scan and an on-property note,
     * queues uploads for non-demo users, and then opens the screen behind the tapped view. No
     * hides the left-property button and opens nothing. A horse already on property gets no dialog
     * and no screen.
     */
    private void showHorseBackOnPropertyPopup(View view) {
        if (horse.getStatus() != 0) {

            String str = String.format(getResources().getString(R.string.horse_previously_marked_as_x), horse.stringForStatus(getContext()));

            new AlertDialog.Builder(getActivity()).setMessage(str).setPositiveButton(R.string.yes, (dialog, which) -> {
                horse.setStatus(0);
                long now = System.currentTimeMillis() / 1000;
                Scan scan = new Scan(horse.getMicrochip(), userDetails.getName(), now, false, Scan.HorseState.RETURNED_TO_PROPERTY);
                ScanDB scanDB1 = ScanDB.getInstance();
                scanDB1.addNewScanToLocalDB(getActivity(), scan);

                HorseDB horseDB = HorseDB.getInstance();
                horseDB.returnHorseToProperty(horse);
                NotesDB notesDB = NotesDB.getInstance();
                Note note = new Note(horse.getMicrochip(), getString(R.string.horse_marked_on_property), userDetails.getName(), System.currentTimeMillis() / 1000, false, 0, 0, null, 0, 0,NoteCategory.STANDARD_NOTE
                );
                notesDB.addToLocalDB(getActivity(), note, 0);
                // Notes for this microchip are synced immediately, for demo users as well.
                notesDB.syncAllNotesForHorse(microchip);

                if (!userDetails.isDemoUser()) {
                    scanDB1.syncScans(null);
                    horse.setTouched(true);
                    horse.setSynced(false);
                    horse.setSyncTS(now);
                    horseDB.updateLocalDB(true);
                    horseDB.syncHorses(HorseDetailsFragment.this);
                    ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.VISIBLE);
                    updateLocation(getView());
                } else {
                    ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.VISIBLE);
                    updateLocation(getView());
                }
                // The tapped view is passed on, so the user lands on the screen they were heading
                // for once the horse is back.
                openScreen(view);
            }).setNegativeButton(R.string.no, (dialog, which) -> ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.INVISIBLE)).create().show();
        }
    }

    /**
     * Off-property, sold and deceased horses get a red label with white text, and the
     * left-property button is hidden. Otherwise the label shows the current stall location from
     * HorseDrugDB, or a no-location text, in blue on white. Example: SOLD shows the sold text, and
     * any other non-zero status except DECEASED shows the off-property text.
     */
    private void updateLocation(View view) {
        TextView location = (TextView) view.findViewById(R.id.HorseLocation);
        HorseLocation horseLocation = horseDrugDB.getCurrentHorseLocation(microchip);

        if ((horse != null) && (horse.getStatus() != 0)) {
            String str = getString(R.string.off_property);
            if (horse.getStatus() == Horse.SOLD) {
                str = getString(R.string.sold);
            }
            if (horse.getStatus() == Horse.DECEASED) {
                str = getString(R.string.deceased);
            }

            location.setText(str);
            location.setBackgroundColor(Color.RED);
            location.setTextColor(Color.WHITE);
            ((Button) view.findViewById(R.id.LeftPropertyButton)).setVisibility(View.INVISIBLE);
        } else if (horseLocation == null) {
            location.setText(getResources().getString(R.string.noStallLocation));
            location.setBackgroundColor(Color.WHITE);
            location.setTextColor(getResources().getColor(R.color.blue));
        } else {
            location.setText(horseLocation.asString(false));
            location.setBackgroundColor(Color.WHITE);
            location.setTextColor(getResources().getColor(R.color.blue));
        }
    }

    /**
     * Points the horse at this farm, prefixed with HPTL: when addTag is true (farm code ABC
     * becomes HPTL:ABC), then queues an upload. The null delegate means no updated or failed
     * dialog follows.
     */
    private void moveHorse(boolean addTag) {
        if (addTag) {
            horse.setFarm(String.format("HPTL:%s", userDetails.getFarmCode()));
        } else {
            horse.setFarm(userDetails.getFarmCode());
        }
        horse.setTouched(true);
        horse.setSynced(false);
        horse.setSyncTS(System.currentTimeMillis() / 1000);
        horseDB.updateLocalDB(true);
        horseDB.syncHorses(null);
    }

    /**
     * Only replaces the reference; callers redraw afterwards with setTextFields.
     */
    public void setHorse(Horse updatedHorse) {
        this.horse = updatedHorse;
    }

    /**
     * Fills the header, birth details, pedigree and notes web view from horse and
     * microchipScanned. A null view means the fragment's current view, which is how it is called
     * when redrawing after an edit.
     */
    public void setTextFields(@Nullable View view) {
        if (view == null) {
            view = getView();
        }

        ((TextView) view.findViewById(R.id.MicrochipText)).setText(String.format(Locale.getDefault(), getString(R.string.microchip) + ": %s", this.microchipScanned));
        ((TextView) view.findViewById(R.id.HorseName)).setText(horse.nonBlankName());
        LinearLayout yearColourSexLayout = (LinearLayout) view.findViewById(R.id.horse_details_year_colour_sex);
        if (userDetails.isHorseIdHideBirth()) {
            yearColourSexLayout.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.HorseYear)).setText(String.valueOf(horse.dateOfBirthAsString()));
            ((TextView) view.findViewById(R.id.HorseBrand)).setText(horse.getBrand());
            ((TextView) view.findViewById(R.id.HorseColour)).setText(horse.getColour());
            ((TextView) view.findViewById(R.id.HorseSex)).setText(horse.sexAsString());
        }
        LinearLayout pedigree = (LinearLayout) view.findViewById(R.id.pedigreeLinearLayout);
        if (userDetails.isHorseIdHidePedigree()) {
            pedigree.setVisibility(View.GONE);
        } else {
            // The sire gets a trailing x, so the two fields read as sire x dam.
            pedigree.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.HorseSire)).setText(String.format(Locale.getDefault(),"%s x", horse.getSire()));
            ((TextView) view.findViewById(R.id.HorseDam)).setText(horse.getDam());
        }

        WebView webView = view.findViewById(R.id.NotesWebView);

        if (userDetails.isHorseIdHideNotes()) {
            webView.setVisibility(View.GONE);
        } else {
            // Every link tap inside the notes HTML, including the check-for-more button, is
            // swallowed and triggers a full notes sync instead; returning true stops the WebView
            // from navigating. Both overloads are overridden because older WebView versions call
            // the String form.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    notesDB.syncAllNotesForHorse(horse.getMicrochip());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    notesDB.syncAllNotesForHorse(horse.getMicrochip());
                    return true;
                }
            });
            // The HTML from notesForHorse is already Base64-encoded, hence the base64 encoding
            // argument.
            webView.loadData(notesForHorse(), "text/html; charset=utf-8", "base64");
        }
    }

    /**
     * Public entry point for redrawing the due dialog and the withdrawal banner after treatments
     * change.
     */
    public void updateTreatments() {
        showDueDrugsPopUp();
        showHideDrugInformationLayout();
    }

    /**
     * Builds the notes page: up to 200 notes in Note's natural order, each rendered as date, text
     * and user. Treatment notes are rendered from their administered-drug record. If that record
     * is not local yet, a background drug sync starts with a no-op delegate and the note is left
     * out this time. The page is returned Base64-encoded for loadData.
     */
    public String notesForHorse() {
        List<Note> notes = notesDB.getNotes(microchip, 200);
        Collections.sort(notes);

        StringBuilder notesHTML = new StringBuilder("<html><head><style>.btn {\n" +
                "        border: 2px solid black;\n" +
                "        background-color: white;\n" +
                "        color: black;\n" +
                "        padding: 14px 28px;\n" +
                "        font-size: 16px;\n" +
                "        cursor: pointer;\n" +
                "        }</style></head><body>");

        if (notes.size() == 0) {
            // %% is the String.format escape for a literal percent sign in the CSS font sizes.
            notesHTML.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">" + getString(R.string.notes_will_appear_here) + "</span></font>"));
        }

        DrugsDB drugsDB = DrugsDB.getInstance(getActivity());
        for (Note note : notes) {

            // A positive treatment id ties the note to an administered-drug record, which supplies
            // the text instead of the note itself.
            if (note.getTreatmentId() > 0) {
                HorsePendingAdminDrug horsePendingAdminDrug = horseDrugDB.getAdministeredDrugOfId(horse, note.getTreatmentId());

                if (horsePendingAdminDrug == null) {
                    horseDrugDB.syncRecords(new HorseDrugsDBdelegate() {
                        @Override
                        public void horseDrugsDBupdateSuccessful() {
                        }

                        @Override
                        public void horseDrugsDBupdateFailed() {
                        }

                        @Override
                        public void horseDrugsDBupdateSkipped() {
                        }
                    });
                } else {
                    Drug drug = drugsDB.getDrugById(horsePendingAdminDrug.getPk());
                    String administeredDate = note.noteDate(" ", horsePendingAdminDrug.getAdministeredTS());
                    String drugString = horsePendingAdminDrug.noteString(drug);

                    // Line breaks in the drug text become <BR/> because HTML collapses newlines.
                    drugString = drugString.replace("\n", "<BR/>");

                    // Deleted drug entries are wrapped in <s> and deleted plain notes in <del>;
                    // both render struck through.
                    if (horsePendingAdminDrug.getDeleted() > 0) {
                        notesHTML.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><s><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span></s><HR></font>",
                                administeredDate, drugString, note.getUser()));
                    } else {
                        notesHTML.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span><HR></font>",
                                administeredDate, drugString, note.getUser()));
                    }
                }
            } else {
                if (!note.isDeleted()) {
                    notesHTML.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span><HR></font>",
                            note.noteDate(" "), note.htmlFormatted(), note.getUser()));
                } else {
                    notesHTML.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\"><del>%s</del></span><BR/><span style=\"font-size:90%%;\"><del>%s</del></span><BR/><span style=\"font-size:70%%;\"><del>%s</del></span><HR></font>",
                            note.noteDate(" "), note.htmlFormatted(), note.getUser()));
                }
            }
        }

        // More than two notes adds a button whose LOADMORE link is intercepted by the
        // WebViewClient in setTextFields.
        if (notes.size() > 2) {
            notesHTML.append("<center><a href=\"LOADMORE\"><button class=\"btn\">" + getString(R.string.check_for_more_notes) + "</button></a></center>");
        }

        notesHTML.append("</body></html>");

        // getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
        // charset declared to loadData.
        String base64 = Base64.encodeToString(notesHTML.toString().getBytes(), Base64.DEFAULT);

        return base64;
    }

    /**
     * Mare data is reloaded on every resume because repro screens launched from here can change
     * it. Notes are redrawn, and the HISA section is rebuilt, which queries the can-race status
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (userDetails.isPremium() && userDetails.getFarmType() != UserDetails.FarmType.NonBreedingFarm) {
            mareData = reproDB.mareDataForHorse(horse.getMicrochip(), horseDB, horseDrugDB);
        }
        notesUpdated();
        setupHisaLayout();
    }

    /**
     * Every wired button passes through here. A horse not on property must first be confirmed back
     * through showHorseBackOnPropertyPopup, which opens the screen itself when the user answers
     * Yes.
     */
    @Override
    public void onClick(View v) {

        if (horse.getStatus() != 0) {
            showHorseBackOnPropertyPopup(v);
        } else {
            openScreen(v);
        }
    }

    /**
     * Dispatches by view id to the screen for each button; ids not listed do nothing.
     */
    private void openScreen(View v) {
        switch (v.getId()) {
            case R.id.TemperatureButton:
                seeTemperaturePressed(v);
                break;
            case R.id.AddNewNote:
                addNotePressed(v);
                break;
            case R.id.AllScans:
                allScansPressed(v);
                break;
            case R.id.EmailNotes:
                emailNotesPressed(v);
                break;
            case R.id.Documents:
                documentsPressed(v);
                break;
            case R.id.Setup:
                editDetailsPressed(v);
                break;
            case R.id.LeftPropertyButton:
                leavingPropertyPressed(v);
                break;
            case R.id.TreatmentsForThisHorse:
                openTreatmentsForHorse(v);
                break;
            case R.id.reproductive_data_and_exam:
                openReproScreen(v);
                break;
            case R.id.procedures_for_this_horse:
                openProcedures(v);
                break;
            case R.id.HorseLocation:
                openLocationHistory(v);
                break;
            case R.id.weights_for_this_horse:
                weightsPressed(v);
                break;
            case R.id.competition_withdrawal:
                openCompetitionWithdrawalMenu();
                break;
            case R.id.lookup_horse_on_pathway_button:
                lookupPathwayPressed(v);
                break;
            case R.id.coggins_button:
                openCoggins(v);
            default:
                break;
        }
    }

    /**
     * The identity extras let the location screen show the horse; its return refreshes the label
     * through horseLocationsResultLauncher.
     */
    public void openLocationHistory(View view) {
        Intent intent = new Intent(getActivity(), StallFieldActivity.class);
        Horse horse = this.horse;
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("horseName", horse.getName());
        intent.putExtra("horseBrand", horse.getBrand());
        intent.putExtra("horseYear", horse.getYear());
        intent.putExtra("horseSex", horse.sexAsString());
        intent.putExtra("horseDam", horse.getDam());
        horseLocationsResultLauncher.launch(intent);
    }

    /**
     * Forwards the hosting activity's own extras, then the horse's stored rule and state or,
     * without one, the user's defaults, so the chooser opens on the current choice. The answer is
     * handled by selectRuleResultLauncher.
     */
    private void openCompetitionWithdrawalMenu() {
        Intent intent = new Intent(getActivity(), CompetitionWithdrawalActivity.class);
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        HorseRule horseRule = horseDrugDB.getHorseRule(microchip);

        Rule rule;
        UsState state;

        if (horseRule != null) {
            rule = horseRule.getRule();
            state = horseRule.getState();
        } else {
            rule = userDetails.getDefaultRule();
            state = userDetails.getDefaultState();
        }

        intent.putExtra("RULE_SELECTED", rule);
        intent.putExtra("STATE_SELECTED", state);
        intent.putExtra("FOR_A_HORSE", true);
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("horseName", horse.getName());
        intent.putExtra("horseBrand", horse.getBrand());
        selectRuleResultLauncher.launch(intent);
    }

    /**
     * The most recent scan time is passed when one exists. The return refreshes the due dialog and
     * the banner.
     */
    private void openTreatmentsForHorse(View v) {
        Intent intent = new Intent(getActivity(), TreatmentsActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("horseName", horse.getName());
        intent.putExtra("horseBrand", horse.getBrand());
        Scan scan = scanDB.mostRecentScanForHorse(horse.getMicrochip());
        if (scan != null) {
            intent.putExtra("scanned_ts", scan.getScanTS());
        }
        horseTreatmentAddDrugResultLauncher.launch(intent);
    }

    /**
     * With no mare record, the mare editor opens with a cover-due time of now and NO_HISTORY, so
     * it leaves no back-stack entry. Otherwise MareData picks a destination from the current time,
     * and each destination maps to one screen. TREATMENTS and COVER_INSEMINATION open nothing, and
     * any value not listed opens EditHorseCheckActivity without a PURPOSE extra.
     */
    private void openReproScreen(View v) {
        if (mareData == null) {
            Intent intent = new Intent(getActivity(), EditMareDataActivity.class);
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.HorseDetailsScreen.getValue());
            intent.putExtra("EDIT_MARE_COVER_DUE", System.currentTimeMillis() / 1000);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            MareData.MareCheckDestination launchDestination = mareData.launchMareCheckDestination(System.currentTimeMillis() / 1000);
            if (launchDestination == MareData.MareCheckDestination.OV_CHECK) {
                Intent intent = new Intent(getActivity(), OvulationActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.TREATMENTS) {
                // nothing to open for this destination
            } else if (launchDestination == MareData.MareCheckDestination.REPRO_US) {
                Intent intent = new Intent(getActivity(), EditHorseCheckActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.PREGNANCY_SCAN) {
                Intent intent = new Intent(getActivity(), PregnancyScanActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                // Cast to ArrayList so the cysts can be put into the bundle as a Serializable.
                ArrayList<Cyst> cysts = (ArrayList<Cyst>) mareData.getUterineCysts();
                Bundle bundle = new Bundle();
                bundle.putSerializable("cysts", cysts);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.HEARTBEAT_SCAN) {
                Intent intent = new Intent(getActivity(), HeartBeatActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.COVERED_MID) {

                Intent intent = new Intent(getActivity(), MidPregnancyActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);

            } else if (launchDestination == MareData.MareCheckDestination.COVERED_LATE) {

                Intent intent = new Intent(getActivity(), LatePregnancyActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);

            } else if (launchDestination == MareData.MareCheckDestination.ABORTED_X) {
                Intent intent = new Intent(getActivity(), PostAbortionActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.FOALED_X) {
                Intent intent = new Intent(getActivity(), PostFoalingActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.COVER_INSEMINATION) {
                // nothing to open for this destination
            } else if (launchDestination == MareData.MareCheckDestination.EMBRYO_FLUSH) {
                Intent intent = new Intent(getActivity(), EmbryoFlushActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.EMBRYO_TRANSFER) {
                Intent intent = new Intent(getActivity(), ETRecipientActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else if (launchDestination == MareData.MareCheckDestination.OOCYTE_COLLECTION) {
                Intent intent = new Intent(getActivity(), OoctyeCollectionPageActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("PURPOSE", launchDestination.getValue());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), EditHorseCheckActivity.class);
                intent.putExtra("microchip", mareData.getMicrochip());
                intent.putExtra("MARE_DATA", mareData);
                startActivity(intent);
            }
        }
    }

    public void documentsPressed(View view) {
        Intent listDocuments = new Intent(getActivity(), ListDocumentsActivity.class);
        listDocuments.putExtra("microchip", horse.getMicrochip());
        startActivity(listDocuments);
    }

    public void weightsPressed(View view) {
        Intent listWeights = new Intent(getActivity(), HorseWeightActivity.class);
        listWeights.putExtra("microchip", horse.getMicrochip());
        startActivity(listWeights);
    }

    public void seeTemperaturePressed(View view) {
        Intent table = new Intent(getActivity(), HorseTemperatureActivity.class);
        table.putExtra("microchip", horse.getMicrochip());
        temperatureResultLauncher.launch(table);
    }

    /**
     * The note screen's result is ignored; onResume redraws the notes when this fragment comes
     * back.
     */
    public void addNotePressed(View view) {
        Intent intent = new Intent(getActivity(), NewNoteActivity.class);
        intent.putExtra("microchip", this.horse.getMicrochip());
        editNoteResultLauncher.launch(intent);
    }

    public void allScansPressed(View view) {
        Intent intent = new Intent(getActivity(), AllScansActivity.class);
        intent.putExtra("microchip", this.horse.getMicrochip());
        startActivity(intent);
    }

    /**
     * Swaps the fragment in mainContentFragment with slide animations: the first pair plays on the
     * forward change and the second pair when the back stack pops. The third argument only names
     * the back-stack entry.
     */
    public void replaceFragmentWithAnimation(Fragment newFragment,
                                    String FRAGMENT_TAG, String ANIMATION_TYPE) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.replace(R.id.mainContentFragment, newFragment, FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(ANIMATION_TYPE);
        fragmentTransaction.commit();

    }

    /**
     * The editor is a fragment, not an activity, so it replaces this one, and Back returns here
     * through the back stack.
     */
    public void editDetailsPressed(View view) {
        EditHorseDetailsFragment editFragment = new EditHorseDetailsFragment();
        editFragment.setScanService(scanService);
        editFragment.setMicrochip(this.microchip);
        replaceFragmentWithAnimation(editFragment, "EDIT_HORSE_DETAILS", "enter_from_right");
    }

    public void openCoggins(View view) {
        Intent intent = new Intent(getActivity(), CogginsEntryActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        cogginsResultLauncher.launch(intent);
    }

    public void openProcedures(View view) {
        Intent intent = new Intent(getActivity(), ChooseProcedureActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        procedureResultLauncher.launch(intent);
    }

    /**
     * When reached through onClick, the status is already 0, so the email dialog opens directly.
     */
    public void emailNotesPressed(View view) {

        if (horse.getStatus() != 0) {
            showHorseBackOnPropertyPopup(view);
        } else {
            showEmailNotesDialog();
        }
    }

    /**
     * Offers four ranges in epoch seconds around base = startOfHourOfDay(now, 0). Today is base to
     * base+86400, yesterday is base-86400 to base-1, the last seven days are base-604800 to
     * base-1, and all is 0 to base+86400. The matching range text goes into the email body.
     */
    public void showEmailNotesDialog() {
        String todayDateStr = dateTimeUtils.formatFullDate(new Date().getTime());
        // 86400 * 1000 = 86,400,000 ms fits in an int, so the product does not overflow before it
        // is subtracted from the long.
        String yesterdayDateStr = dateTimeUtils.formatFullDate(new Date().getTime() - 86400 * 1000);
        long startOfHourOfDay = MareData.startOfHourOfDay((new Date().getTime() / 1000), 0);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_horse_email_notes, new LinearLayout(getActivity()));

        // The later setCancelable(true) is the one that takes effect, so Back closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(popupView).setCancelable(false)
                .setTitle(R.string.email_notes_for)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                }).create();

        Button todayButton = popupView.findViewById(R.id.btn_notes_today);
        Button yesterdayButton = popupView.findViewById(R.id.btn_notes_yesterday);
        Button lastSevenDaysButton = popupView.findViewById(R.id.btn_notes_last_seven_days);
        Button allButton = popupView.findViewById(R.id.btn_notes_all);

        todayButton.setOnClickListener(view -> {
            emailNotes(startOfHourOfDay, startOfHourOfDay + 86400, String.format(getString(R.string.on_x), todayDateStr) + " ");
            alertDialog.dismiss();
        });

        yesterdayButton.setOnClickListener(view -> {
            emailNotes(startOfHourOfDay - 86400, startOfHourOfDay - 1, String.format(getString(R.string.on_x), yesterdayDateStr) + " ");
            alertDialog.dismiss();
        });

        lastSevenDaysButton.setOnClickListener(view -> {
            emailNotes(startOfHourOfDay - (86400 * 7), startOfHourOfDay - 1, String.format(getString(R.string.in_the_last_seven_days_ending_x), yesterdayDateStr) + " ");
            alertDialog.dismiss();
        });

        allButton.setOnClickListener(view -> {
            emailNotes(0, startOfHourOfDay + 86400, "");
            alertDialog.dismiss();
        });

        // WRAP_CONTENT on both axes with centred gravity sizes the window to its content. The
        // other custom dialogs here repeat this pattern.
        Window dialogWindow = alertDialog.getWindow();

        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialogWindow.setLayout(layoutParams.width, layoutParams.height);
            dialogWindow.setGravity(layoutParams.gravity);
        }

        alertDialog.show();

    }

    /**
     * Writes the CSV to the cache and shares it through FileProvider, whose authority must match a
     * provider declared in the manifest. The receiver is granted read and write access to the URI,
     * and the chooser lets the user pick the sending app.
     */
    private void emailNotes(long start, long end, String rangeString) {
        Uri path = FileProvider.getUriForFile(getActivity(),
                "com.equineadvances.equitrace.provider", saveNotesAsCsv(start, end));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, path);

        String horseName;

        if (!horse.getName().isEmpty()) {
            horseName = horse.getName();
        } else {
            // An unnamed horse is described from its year, sex and dam, using a farm-localised
            // pattern.
            horseName = String.format(Locale.getDefault(),LanguageUtils.getFarmLocalisedString(getActivity(), R.string.the_year_sex_out_of_dam), horse.getYear(), horse.sexAsString(), horse.getDam());
        }

        // The subject reads as the name, then the lower-cased localised word for notes, then a
        // full stop.
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s " + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.notes).toLowerCase() + ".", horseName));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(getActivity(), R.string.notes_from_horse_recorded_x_in_app), horse.getName(), rangeString));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("text/html");
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Writes a header, then one date, note and user row for each note whose timestamp lies within
     * startTs..endTs inclusive, taken from up to 1000 notes. The output goes to notes.csv in the
     * cache directory, replacing the previous export. An IOException is logged and the File is
     * still returned; any other exception returns null.
     */
    public File saveNotesAsCsv(long startTs, long endTs) {
        StringBuilder names = new StringBuilder();

        File file = null;
        names.append(LanguageUtils.getFarmLocalisedString(getContext(), R.string.notes_csv_header));

        UserDetails.getInstance();
        List<Note> allNotes = notesDB.getNotes(microchip, 1000);
        for (Note note : allNotes) {
            if (note.getNoteTS() >= startTs && note.getNoteTS() <= endTs) {
                // Appending the content to the csv file
                names.append(String.format(Locale.ENGLISH, "%s,%s,%s\n", note.noteDate(","), note.getNote(), note.getUser()));
            }
        }

        try {
            file = new File(getActivity().getCacheDir() + File.separator + "notes.csv");
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(names.toString());
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    /**
     * Shows the three status choices; each button applies its status through updateHorseWithStatus
     * and then closes the dialog.
     */
    public void leavingPropertyPressed(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_horse_status, new LinearLayout(getActivity()));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(popupView).setCancelable(false)
                .setTitle(R.string.mark_this_horse_as)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                }).create();

        Button offPropertyButton = popupView.findViewById(R.id.btn_horse_off_property);
        Button soldButton = popupView.findViewById(R.id.btn_horse_sold);
        Button deceasedButton = popupView.findViewById(R.id.btn_horse_deceased);

        offPropertyButton.setOnClickListener(view1 -> {
            updateHorseWithStatus(Horse.OFF_PROPERTY);
            alertDialog.dismiss();
        });

        soldButton.setOnClickListener(view1 -> {
            updateHorseWithStatus(Horse.SOLD);
            alertDialog.dismiss();
        });

        deceasedButton.setOnClickListener(view1 -> {
            updateHorseWithStatus(Horse.DECEASED);
            alertDialog.dismiss();
        });

        Window dialogWindow = alertDialog.getWindow();

        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialogWindow.setLayout(layoutParams.width, layoutParams.height);
            dialogWindow.setGravity(layoutParams.gravity);
        }

        alertDialog.show();
    }

    /**
     * Results arrive asynchronously through horseFound, authFailed, horseNotFound and
     * connectionError.
     */
    private void lookupPathwayPressed(View view) {
        ustaAPI api = new ustaAPI(getActivity(), this);
        api.getHorse(microchip);
    }

    @Override
    public void horseFound(Horse horse) {
        String zzrURL = String.format(Locale.getDefault(), "https://%s", horse.getLinkURL());
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(zzrURL));
        startActivity(browserIntent);
    }

    /**
     * The dialog work is posted to the UI thread, as for the other lookup callbacks. The activity
     * is read once and reused as the dialog Context.
     */
    @Override
    public void authFailed() {
        Context self = getActivity();

        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(self);
                dlgAlert.setTitle("Chip ID");
                dlgAlert.setMessage(R.string.auth_failed_usta);
                dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
                dlgAlert.setPositiveButton(android.R.string.ok, null);
                dlgAlert.show();
            }
        });
    }

    @Override
    public void horseNotFound(String str) {
        Context self = getActivity();

        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // The not-found message depends on whether the user is logged in to USTA;
                // otherwise a different registry's text is shown.
                if (UserDetails.getInstance().isLoggedIntoUSTA()) {
                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(self)
                            .setTitle("Chip ID")
                            .setMessage(R.string.no_details_usta)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null);
                    alert.show();
                } else {
                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(self)
                            .setTitle(R.string.equitrace)
                            .setMessage(R.string.no_details_svensk_travsport)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null);
                    alert.show();
                }
            }
        });
    }

    @Override
    public void connectionError(String str) {
        Context self = getActivity();

        getActivity().runOnUiThread(() -> {
            android.app.AlertDialog.Builder dlgAlert  = new android.app.AlertDialog.Builder(self);
            dlgAlert.setTitle("Chip ID");
            dlgAlert.setMessage(R.string.failed_to_connect_to_usta);
            dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.show();
        });
    }

    /**
     * Applies a status chosen in the left-property dialog. Any non-zero status removes the horse
     * from the property, and SOLD or DECEASED also delete every pending drug, while OFF_PROPERTY
     * keeps them. The horse is then queued for upload, its location is blanked, a note naming the
     * new status is added and synced, and the label is redrawn.
     */
    private void updateHorseWithStatus(int horseStatus) {
        if (horseStatus != 0) {
            horseDB.removeHorseFromProperty(horse);

            if (horseStatus == Horse.DECEASED || horseStatus == Horse.SOLD) {
                List<HorsePendingAdminDrug> pendingDrugs = horseDrugDB.getPendingDrugs(horse);
                if (!pendingDrugs.isEmpty()) {
                    for (HorsePendingAdminDrug pendingDrug : pendingDrugs) {
                        horseDrugDB.deletePendingDrug(pendingDrug);
                    }
                }
            }
        }
        horse.setStatus(horseStatus);
        scanDB.syncScans(null);
        horse.setTouched(true);
        horse.setSynced(false);
        horse.setSyncTS(System.currentTimeMillis() / 1000);
        horseDB.updateLocalDB(true);
        horseDB.syncHorses(HorseDetailsFragment.this);
        if (horseStatus != 0) {
            setHorseEmptyLocation();
        }

        // The default text is the on-property note, used when the status is 0.
        String str1 = HorseDetailsFragment.this.getString(R.string.horse_marked_on_property);
        if (horseStatus == Horse.OFF_PROPERTY) {
            str1 = HorseDetailsFragment.this.getString(R.string.horse_marked_off_property);
        }
        if (horseStatus == Horse.SOLD) {
            str1 = HorseDetailsFragment.this.getString(R.string.horse_marked_sold);
        }
        if (horseStatus == Horse.DECEASED) {
            str1 = HorseDetailsFragment.this.getString(R.string.horse_marked_deceased);
        }

        NotesDB notesDB = NotesDB.getInstance();
        Note note = new Note(horse.getMicrochip(), str1, userDetails.getName(), System.currentTimeMillis() / 1000, false, 0, 0, null, 0, 0,NoteCategory.STANDARD_NOTE
        );
        notesDB.addToLocalDB(getActivity(), note, 0);
        notesDB.syncAllNotesForHorse(microchip);
        ((Button) getView().findViewById(R.id.LeftPropertyButton)).setVisibility(View.INVISIBLE);

        updateLocation(getView());
    }

    /**
     * An entry with empty fields is added only when a current location exists, so a horse with no
     * location gets no extra record.
     */
    private void setHorseEmptyLocation() {
        HorseLocation horseLocation = horseDrugDB.getCurrentHorseLocation(microchip);
        if (horseLocation == null) {
            return;
        }

        HorseDrugDB.getInstance().addLocationForHorse("","","", microchip, UserDetails.getInstance().getName(), UserDetails.getInstance().getFarmCode());
    }

    /**
     * Called after syncHorses with max and total, which are formatted into the limit messages.
     * Non-cloud users, or any call within 30 seconds of the last limit alert, get only the
     * details-updated dialog. Otherwise the alert time is recorded. total > max shows exceeded;
     * total == max above 0 shows reached; total == max - 1 shows close. The last two also need the
     * 7-day check to pass. Example: max 50 gives 51 exceeded, 50 reached, 49 close, 48
     * details-updated.
     */
    @Override
    public void updateSuccesful(final long max, final long total) {
        final Activity activity = getActivity();

        long tsNow = System.currentTimeMillis() / 1000;

        if (!userDetails.isCloud() || tsNow <= horseDB.lastHorseLimitAlert() + 30) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked so no dialog is attached to a finishing activity or to a fragment
                    // that is no longer resumed; showing one there can fail with a window-token
                    // error.
                    if (!activity.isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                        builder.setMessage(R.string.details_updated);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

        } else {
            horseDB.setLastHorseLimitAlert();
            getActivity().runOnUiThread(() -> {
                if (total > max) {
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.subscription_limit_exceeded)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.more_horses_than_max_allowed), total, max))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                                dialog.cancel();
                            }).show();
                } else if (total > 0 && total == max) {
                    if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                        horseDB.setLastHorseLimitWarning();
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle(R.string.subscription_limit_reached)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.now_reached_maximum_number_horses), total, max))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                                    dialog.cancel();
                                }).show();
                    }
                } else if (total > 0 && total == max - 1) {
                    if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle(R.string.subscription_limit_reached)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.close_to_the_number_of_horses), total, max))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                                    dialog.cancel();
                                }).show();
                    }
                } else {
                    if (!activity.isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                        builder.setMessage(R.string.details_updated);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                            dialog.cancel();
                        });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
    }

    /**
     * Tells the user the horse update failed and will be retried; the dialog is posted to the UI
     * thread like the other callbacks.
     */
    @Override
    public void updateFailed() {
        final Activity activity = getActivity();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setMessage(R.string.failed_to_update_details_will_be_retried);
                builder.setCancelable(true);

                builder.setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void updateSkipped() {

    }

    /**
     * Posts the notes redraw to the UI thread and skips it when the fragment has no activity or no
     * view. Any exception is swallowed.
     */
    @Override
    public void notesUpdated() {

        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            WebView webView = getView().findViewById(R.id.NotesWebView);
                            webView.loadData(notesForHorse(), "text/html; charset=utf-8", "base64");
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void notesUpdateFailed() {

    }

    /**
     * Refreshes the due drugs and procedures dialog. With nothing due, an open dialog is closed.
     * With items due, an open dialog is updated in place; otherwise it is built, at most once per
     * fragment. Whenever something is due, the sync-age warning follows.
     */
    private void showDueDrugsPopUp() {
        if (userDetails.viewOnly() || horse.getStatus() == Horse.OFF_PROPERTY) {
            // off property or viewing only, no drugs due popup
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.treatments_due_popup, new LinearLayout(getActivity()));

        if (horsePendingAdminDrugs == null) {
            horsePendingAdminDrugs = new ArrayList<>();
        }

        // Filled in place, so drugsAdapter, which holds this same list, and the scan handler both
        // see the new items.
        horsePendingAdminDrugs.clear();
        horsePendingAdminDrugs.addAll(horseDrugDB.drugsDueNow(microchip));
        procedures = ProcedureDB.getInstance().getProceduresDueNow(microchip);

        if (horsePendingAdminDrugs.isEmpty() && procedures.isEmpty()) {
            if (drugsDueAlert != null && drugsDueAlert.isShowing()) {
                drugsDueAlert.dismiss();
            }
            // nothing due, so no sync warning either
            return;
        } else if (drugsDueAlert != null && drugsDueAlert.isShowing() && (horsePendingAdminDrugs.size() > 0 || procedures.size() > 0)) {
            drugsDueLayout.setVisibility(horsePendingAdminDrugs.size() > 0 ? View.VISIBLE : View.GONE);
            proceduresDueLayout.setVisibility(procedures.size() > 0 ? View.VISIBLE : View.GONE);
            drugsAdapter.updateList(horsePendingAdminDrugs);
            proceduresAdapter.updateList(procedures);
        } else if (!dueDrugsAlertShown) {
            drugsDueAlert = new AlertDialog.Builder(getActivity()).setView(popupView).setCancelable(false).create();
            drugsDueLayout = popupView.findViewById(R.id.treatments_constraint);
            drugsDueLayout.setVisibility(horsePendingAdminDrugs.size() > 0 ? View.VISIBLE : View.GONE);
            proceduresDueLayout = popupView.findViewById(R.id.procedures_constraint);
            proceduresDueLayout.setVisibility(procedures.size() > 0 ? View.VISIBLE : View.GONE);
            RecyclerView drugList = popupView.findViewById(R.id.due_drug_list);
            RecyclerView proceduresList = popupView.findViewById(R.id.due_procedures_list);
            drugList.setLayoutManager(new LinearLayoutManager(getActivity()));
            proceduresList.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Both adapters get the dialog and the same callback, so giving a drug or choosing a
            // procedure from either list routes through getProcedureCallback.
            drugsAdapter = new DueProceduresAdapter(getActivity(), drugsDueAlert, horsePendingAdminDrugs, false, getProcedureCallback());
            proceduresAdapter = new DueProceduresAdapter(getActivity(), drugsDueAlert, procedures, false, getProcedureCallback());
            drugList.setAdapter(drugsAdapter);
            proceduresList.setAdapter(proceduresAdapter);

            Button scannerButton = popupView.findViewById(R.id.scan_button);
            scannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanned barcode comes back through barcodeReaderResultLauncher to
                    // processDrugScannedInformation.
                    drugScanner.launchScanner(barcodeReaderResultLauncher);
                }
            });

            popupView.findViewById(R.id.cancel_due_drugs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the dialog first uploads drug records, without a delegate.
                    HorseDrugDB.getInstance().syncRecords(null);
                    drugsDueAlert.dismiss();
                }
            });

            Window dialogWindow = drugsDueAlert.getWindow();

            if (dialogWindow != null) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.gravity = Gravity.CENTER;
                dialogWindow.setLayout(layoutParams.width, layoutParams.height);
                dialogWindow.setGravity(layoutParams.gravity);
            }

            drugsDueAlert.show();

            dueDrugsAlertShown = true;
        }

        // Minutes since the last drug sync pick the caution text: above 5 the 5-minute text, above
        // 60 the 1-hour text, above 1440 the 24-hour text. Example: 90 minutes gives the 1-hour
        // text, and exactly 5 minutes shows nothing.
        long secondsSinceSync = (System.currentTimeMillis() / 1000) - horseDrugDB.lastSyncTs();
        long minutesSinceSync = secondsSinceSync / 60;

        if (minutesSinceSync > 5) {
            int resourceId = R.string.notSynced5mins;

            if (minutesSinceSync > (60 * 24)) {
                resourceId = R.string.notSynced24hours;
            } else if (minutesSinceSync > 60) {
                resourceId = R.string.notSynced1hour;
            }

            new android.app.AlertDialog.Builder(getActivity()).setCancelable(true).setPositiveButton(getString(R.string.syncNow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setTitle(R.string.caution_bold).setMessage(resourceId).create().show();
        }
    }

    /**
     * Once a procedure is recorded, the record dialog is closed and the due list is refreshed, so
     * the finished item drops out.
     */
    private ProcedureRecordedCallback getProcedureRecordedCallback() {
        return new ProcedureRecordedCallback() {
            @Override
            public void onProcedureRecorded() {
                if (recordProcedureForHorseDialogFragment != null) {
                    recordProcedureForHorseDialogFragment.dismiss();
                }
                showDueDrugsPopUp();
            }
        };
    }

    /**
     * giveProcedure opens the record dialog for a due procedure. drugGiven refreshes the due list
     * and the banner one second later on the calling thread's Looper, since new Handler() binds to
     * that Looper.
     */
    private DueProceduresAdapter.GiveProcedureCallback getProcedureCallback() {
        return new DueProceduresAdapter.GiveProcedureCallback() {
            @Override
            public void giveProcedure(Procedure procedure) {
                openPopup(procedure);
            }

            @Override
            public void drugGiven() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDueDrugsPopUp();
                        showHideDrugInformationLayout();
                    }
                }, 1000);
            }
        };
    }

    /**
     * Shown through the child fragment manager, so the dialog belongs to this fragment.
     */
    private void openPopup(Procedure selectedProcedure) {
        recordProcedureForHorseDialogFragment = new RecordProcedureForHorseDialogFragment(getActivity(), horse, selectedProcedure, getProcedureRecordedCallback());
        recordProcedureForHorseDialogFragment.show(getChildFragmentManager(), RecordProcedureForHorseDialogFragment.TAG);
    }

    @Override
    public void horseDrugsDBupdateSkipped() {

    }

    /**
     * Asks about cover only when the mare's cover-due time lies after now minus seven days and
     * before today's start (hour0), and the mare is not yet covered. ts is the number of whole
     * days from the due time to hour0. Example: due 30 hours before hour0 gives 1, so the message
     * says yesterday. Due 10 hours before gives 0: the today wording, followed by the days-ago
     * text with 0.
     */
    private void checkForReproCoverDue() {
        long now = System.currentTimeMillis() / 1000;
        long hour0 = MareData.startOfHourOfDay(now, 0);
        if (mareData == null) {
            return;
        }

        if (mareData.getCoverDueTS() <= now - 86400 * 7 || mareData.getCoverDueTS() >= hour0) {
            return;
        }

        if (mareData.getCoverDueTS() < now - 86400 * 14 || mareData.isCovered()) {
            return;
        }

        long ts = (hour0 - mareData.getCoverDueTS()) / (86400);

        StringBuilder builder = new StringBuilder();

        if (ts == 0) {
            // The cover type picks the word, insemination for ARTIFICIAL_INSEMINATION and covered
            // otherwise. The same choice fills the title and the closing question.
            builder.append(String.format(Locale.getDefault(), getString(R.string.this_mare_due_for_cover_type_today), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION ? "insemination" : "covered"));
        } else {
            builder.append(String.format(Locale.getDefault(), getString(R.string.this_mare_due_for_cover_type), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION ? "insemination" : "covered"));

        }
        if (ts == 1) {
            builder.append(getString(R.string.yesterday));
        } else {
            builder.append(String.format(Locale.getDefault(), getString(R.string.num_days_ago), ts));
        }

        builder.append(String.format(Locale.getDefault(), getString(R.string.was_the_mare_cover_type), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION ? "insemination" : "covered"));

        // The button lambdas capture these final copies, so they act on this record even if
        // mareData is reloaded before a button is pressed.
        final MareData md = mareData;
        final ReproDB db = reproDB;

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_mare_covered_layout, new LinearLayout(getActivity()));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MareCoveredDialog).setView(popupView).setCancelable(false)
                .setTitle(String.format(Locale.ENGLISH, getString(R.string.was_this_mare_cover_type), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION ? "insemination" : "covered")).create();

        TextView message = popupView.findViewById(R.id.mare_covered_popup_message);
        Button noBtn = popupView.findViewById(R.id.mare_covered_popup_no_button);
        Button onDifferentDayBtn = popupView.findViewById(R.id.mare_covered_popup_different_day_button);
        Button yesBtn = popupView.findViewById(R.id.mare_covered_popup_yes_button);

        message.setText(builder);

        // No asks whether the mare is still for cover, different day asks for a date, and Yes
        // records cover at the due time.
        noBtn.setOnClickListener(view -> {
            showIsHorseStillForCover(md, db);
            alertDialog.dismiss();
        });

        onDifferentDayBtn.setOnClickListener(view -> {
            mareCoveredOnDifferentDay(md, db);
            alertDialog.dismiss();
        });

        yesBtn.setOnClickListener(view -> {
            mareCovered(md, db);
            alertDialog.dismiss();
        });

        Window dialogWindow = alertDialog.getWindow();

        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialogWindow.setLayout(layoutParams.width, layoutParams.height);
            dialogWindow.setGravity(layoutParams.gravity);
        }

        alertDialog.show();
    }

    /**
     * Yes moves the cover-due time to today; No clears the schedule.
     */
    private void showIsHorseStillForCover(MareData md, ReproDB db) {
        new android.app.AlertDialog.Builder(getActivity()).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mareStillForCover(md, db);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mareNotForCover(md, db);
            }
        }).setTitle(R.string.confirm).setMessage(R.string.is_this_horse_still_for_cover).create().show();
    }

    /**
     * The due time becomes today's start, with the Today label and no set hour (-1); the record is
     * then saved and synced.
     */
    private void mareStillForCover(MareData md, ReproDB db) {
        md.setCoverDueTS(MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0));
        md.setCoverTimeLabel(CoverTime.Today.getValue());
        md.setCoverHour(-1);
        db.updateMareData(md, false);
        db.syncRecords();
    }

    /**
     * A due time of 0 and the Unassigned label clear the cover schedule; the record is then saved
     * and synced.
     */
    private void mareNotForCover(MareData md, ReproDB db) {
        md.setCoverDueTS(0);
        md.setCoverTimeLabel(CoverTime.Unassigned.getValue());
        md.setCoverHour(-1);
        db.updateMareData(md, false);
        db.syncRecords();
    }

    /**
     * Lets the user pick the actual cover date. The choice is held in an AtomicLong because the
     * picker lambda cannot assign a local variable. It stays 0 until a date is chosen, and Apply
     * records cover only when it is above 0.
     */
    private void mareCoveredOnDifferentDay(MareData md, ReproDB db) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.dialog_mare_covered_date_layout, new LinearLayout(getActivity()));

        AtomicLong longTs = new AtomicLong();

        EditText coveredDate = popupView.findViewById(R.id.coveredEditText);
        coveredDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentDate = Calendar.getInstance(Locale.ENGLISH);
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(),
                        (datepicker, selectedyear, selectedmonth, selectedday) -> {

                    // clear() zeroes every field, so the stored time is local midnight of the
                    // chosen day, in epoch seconds. The month is zero-based in both the picker and
                    // Calendar, so it passes straight through.
                    Calendar mcalendar = Calendar.getInstance();
                    mcalendar.clear();
                    mcalendar.set(selectedyear, selectedmonth, selectedday);
                    longTs.set(mcalendar.getTime().getTime() / 1000);
                    coveredDate.setText(dateTimeUtils.formatFullDate(mcalendar.getTime().getTime()));
                    }, mYear, mMonth, mDay);
                mDatePicker.show();
            }
        });

        new android.app.AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setView(popupView)
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (longTs.get() > 0) {
                        mareCovered(md, db, longTs.get());
                    }
                }
                }).setTitle(R.string.enter_date).create().show();
    }

    /**
     * Used by Yes on the cover prompt: the cover time equals the due time.
     */
    private void mareCovered(MareData md, ReproDB db) {
        mareCovered(md, db, md.getCoverDueTS());
    }

    /**
     * Marks the mare covered at coverTS, clears the due time, saves the record and adds a repro
     * note.
     */
    private void mareCovered(MareData md, ReproDB db, long coverTS) {
        md.setCoverTS(coverTS);
        md.setCovered(1);
        md.setCoverDueTS(0);
        db.updateMareData(md, false);
        addNoteCovered(md);
    }

    /**
     * The note reads Covered or Inseminated plus the cover date, with "by" and the stallion added
     * when one is recorded. It is saved as a REPRO_NOTE and synced for this microchip.
     */
    private void addNoteCovered(MareData md) {
        String str;
        if(md.getCoverType() == MareData.ARTIFICIAL_INSEMINATION){
            str = "Inseminated";
        } else{
            str = "Covered";
        }
        String noteText = md.getStallion().isEmpty() ?
                String.format(Locale.ENGLISH, "%s %s", str, md.coveredDateString(getActivity())) :
                String.format(Locale.ENGLISH, "%s %s by %s", str, md.coveredDateString(getActivity()),
                        md.getStallion());

        long now = System.currentTimeMillis() / 1000;

        NotesDB notesDB = NotesDB.getInstance();

        Note note = new Note(md.getMicrochip(), noteText, userDetails.getName(), now, false, 0, 0, null, 0, 0,NoteCategory.REPRO_NOTE
        );
        notesDB.addToLocalDB(getActivity(), note, 0);

        notesDB.syncNotes(Collections.singletonList(md.getMicrochip()));
    }

    /**
     * When showHisaLayout allows, shows the HISA number and report toggle, then asks the HISA API
     * whether the horse can race. The text reads please wait during the call, and the answer is
     * posted to the UI thread. Can race turns the text green; cannot race hides the text and shows
     * the button with the stored reason; an error restores the can't-retrieve text.
     */
    private void setupHisaLayout() {
        if (showHisaLayout()) {
            Activity activity = getActivity();
            hisaLayout.setVisibility(View.VISIBLE);
            coveredHorseTextView.setText(R.string.covered_horse);
            hisaNumberTextView.setText(HisaUtils.HisaIdFormatted(horse.getHisaID()));
            hisaReportSegmentedView.check(horse.isReportToHISA() ? R.id.report_button : R.id.dont_report_button);
            // On first setup the listener is attached after check(), so setting the initial
            // selection is not written back as a user change.
            hisaReportSegmentedView.setOnCheckedChangeListener(reportChangedListener());

            cannotRaceButton.setVisibility(View.GONE);
            cannotRaceButton.setOnClickListener(v -> new AlertDialog.Builder(activity)
                    .setTitle(R.string.cannot_race)
                    .setMessage(cantRaceReason)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel()).create().show());
            canRaceTextView.setVisibility(View.VISIBLE);
            canRaceTextView.setText(R.string.cant_retrieve_nl_if_ok_to_race);
            if (horse.hasHISA() && userDetails.isHisaEnabled()) {
                canRaceTextView.setText(R.string.please_nl_wait);
                hisaAPI.getHorseCanRace(horse.getHisaID(), new CanRaceCallback() {
                    @Override
                    public void horseCanRaceResult(HisaHorseCanRace horseCanRace) {
                        if (horseCanRace.isCanRace()) {
                            getActivity().runOnUiThread(() -> {
                                canRaceTextView.setVisibility(View.VISIBLE);
                                cannotRaceButton.setVisibility(View.GONE);
                                canRaceTextView.setText(R.string.can_nl_race);
                                canRaceTextView.setBackgroundColor(getActivity().getColor(R.color.green));
                            });
                        } else {
                            getActivity().runOnUiThread(() -> {
                                canRaceTextView.setVisibility(View.GONE);
                                cannotRaceButton.setVisibility(View.VISIBLE);
                                canRaceTextView.setText("");
                                cantRaceReason = horseCanRace.getReason();
                            });
                        }
                    }

                    @Override
                    public void onError() {
                        getActivity().runOnUiThread(() -> {
                            canRaceTextView.setText(R.string.cant_retrieve_nl_if_ok_to_race);
                        });
                    }
                });
            }
        } else {
            hisaLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Stores the toggle on the horse, marks it for upload and syncs without a delegate, so no
     * result dialog is shown.
     */
    private RadioGroup.OnCheckedChangeListener reportChangedListener() {
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.report_button) {
                    horse.setReportToHISA(0);
                } else {
                    horse.setReportToHISA(1);
                }
                horse.setTouched(true);
                horse.setSynced(false);
                horse.setSyncTS(System.currentTimeMillis() / 1000);
                horseDB.updateLocalDB(true);
                horseDB.syncHorses(null);
            }
        };
    }

    /**
     * Needs a known horse with a HISA record, a HISA-enabled user and a US setting.
     */
    private boolean showHisaLayout() {
        if (horse == null) {
            return false;
        }

        return HisaUtils.isUSA(getActivity()) && horse.hasHISA() && userDetails.isHisaEnabled();
    }

    /**
     * Builds the withdrawal banner. Rule and state come from the horse's rule or the user's
     * defaults. A withdrawal end is computed for each administered drug; a banned drug is chosen
     * immediately, otherwise the drug with the latest end wins. A banned drug within six months
     * gets a red banned text. A latest end still in the future shows the layout with an age-ban,
     * therapeutic, medication-report, best-guess or normal text; otherwise the layout is hidden.
     */
    private void showHideDrugInformationLayout() {
        List<HorsePendingAdminDrug> horseDrugs = horseDrugDB.getAdministeredDrugs(horse,true, false);
        HorsePendingAdminDrug currentDrug = null;
        Drug currentDrugDetail = null;
        Date prevDate = null;
        DrugsDB drugsDB = DrugsDB.getInstance(null);
        HorseRule horseRule = horseDrugDB.getHorseRule(microchip);
        Rule rules;
        UsState usState;
        if (horseRule != null) {
            rules = horseRule.getRule();
            usState = horseRule.getState();
        } else {
            rules = userDetails.getDefaultRule();
            usState = userDetails.getDefaultState();
        }

        if (!horseDrugs.isEmpty()) {
            // Defaults to the first drug, so the treated-with line names it even when no drug has
            // a positive withdrawal. In that case prevDate stays null and the layout is hidden.
            currentDrug = horseDrugs.get(0);
            long now = System.currentTimeMillis() / 1000;
            for (HorsePendingAdminDrug drug : horseDrugs) {
                Drug drugDetail = drugsDB.getDrugById(drug.getPk());

                // Drugs missing from DrugsDB are skipped.
                if (drugDetail == null) {
                    continue;
                }

                int withdrawal;
                // Drug id 1 takes the override withdrawal stored on the treatment record.
                if (drugDetail.getId() == 1) {
                    withdrawal = drug.getOverrideWithdrawal();
                } else if (drugDetail.isBanned(rules, usState)) {
                     // if its a banned drug, we can show this straight away
                    currentDrugDetail = drugDetail;
                    currentDrug = drug;
                    break;
                } else {
                    // The regulatory withdrawal depends on how many doses count, which
                    // doseCountForDrug works out from the whole treatment list.
                    withdrawal = drugDetail.regulatoryWithdrawal(drug.doseCountForDrug(drugDetail, horseDrugs, drug.getAmount(), horse, rules, usState, drug.getJoints()), drug, horse, rules, usState, false, false).getWithdrawal();

                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(drug.getTs() * 1000);

                // Withdrawals of 72 hours or more are added as whole days, rounding down. Example:
                // 100 hours becomes 4 days, while 48 hours is added as 48 hours.
                if (withdrawal >= 72) {
                    withdrawal /= 24;
                    calendar.add(Calendar.DAY_OF_MONTH, withdrawal);
                } else {
                    calendar.add(Calendar.HOUR_OF_DAY, withdrawal);
                }
                Date withdrawalDate = calendar.getTime();
                // Only positive withdrawals compete; a later end date replaces the current pick.
                if (withdrawal > 0) {
                    if (prevDate == null || (withdrawalDate.compareTo(prevDate)) > 0) {
                        currentDrug = drug;
                        prevDate = withdrawalDate;
                        currentDrugDetail = drugDetail;
                    }
                }
            }

            // Only the first word of the name is shown. Example: "Abc 500mg" becomes "Abc".
            String drugName = currentDrug.getName().trim().split("\\s+")[0];
            // The ${...} placeholders in the string resource are replaced as plain text, not
            // through String.format.
            String administeredText = getString(R.string.horseTreatedWithDrug).replace("${drug_placeholder}", drugName).replace("${date_placeholder}", dateTimeUtils.formatShortDate(currentDrug.getTs() * 1000));
            administeredDrug.setText(administeredText);

            // A banned drug shows the banned text only within six calendar months of treatment.
            // The method returns either way, leaving the layout's visibility as it was.
            if (currentDrugDetail != null && currentDrugDetail.isBanned(rules, usState)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentDrug.getTs() * 1000);
                calendar.add(Calendar.MONTH, 6);
                long sixMonthsFrom = calendar.getTime().getTime() / 1000;
                if (sixMonthsFrom > now) {
                    String comp = getString(R.string.bannedDrug).replace("${comp_placeholder}", HorseDetailsActivity.rulesString(userDetails, rules, usState));
                    withdrawalText.setText(comp);
                    withdrawalText.setBackgroundColor(getResources().getColor(R.color.deepred));
                    withdrawalText.setTextColor(getResources().getColor(R.color.white));
                }
                return;
            } else if (prevDate != null && now <= prevDate.getTime() / 1000) {
                drugInformationLayout.setVisibility(View.VISIBLE);

                // Age-based bans are checked first; either one ends the method with a red text.
                if (currentDrugDetail.isBannedOsphos3yrs(rules, usState, horse.getAge())) {
                    String banned = getString(R.string.bannedUnderThree);
                    withdrawalText.setText(banned);
                    withdrawalText.setBackgroundColor(getResources().getColor(R.color.red));
                    withdrawalText.setTextColor(getResources().getColor(R.color.white));
                    return;
                } else if (currentDrugDetail.isBannedOsphos4yrs(rules, usState, horse.getAge())) {
                    String banned = getString(R.string.bannedUnderFour);
                    withdrawalText.setText(banned);
                    withdrawalText.setBackgroundColor(getResources().getColor(R.color.red));
                    withdrawalText.setTextColor(getResources().getColor(R.color.white));
                    return;
                }

                // USEF exception 1 shows the therapeutic-use text, rendered as HTML.
                if (rules == Rule.USEF && currentDrugDetail.getUSEF_Exceptions() == 1) {
                    // they can compete
                    String comp = getString(R.string.therapeuticUse);
                    withdrawalText.setText(Html.fromHtml(comp));
                    withdrawalText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    withdrawalText.setTextColor(getResources().getColor(R.color.white));
                    return;
                }

                // If getWithdrawalDays returns 0, the best-guess figure is used, and bestGuess
                // selects the best-guess wording below.
                int doseCount = currentDrug.doseCountForDrug(currentDrugDetail, horseDrugs, currentDrug.getAmount(), horse, rules, usState, currentDrug.getJoints());
                int withdrawalHours = currentDrugDetail.getWithdrawalDays(currentDrug.getAmount(), horse, rules, usState, doseCount, currentDrug.getJoints(), false, currentDrug.frequencyInHours());
                boolean bestGuess = false;
                if (withdrawalHours == 0) {
                    withdrawalHours = currentDrugDetail.getBestGuessWithdrawalDays(currentDrug.getAmount(), horse, rules, usState, doseCount, currentDrug.getJoints(), false, currentDrug.frequencyInHours());
                    bestGuess = true;
                }

                if (withdrawalHours >= 72) {
                    withdrawalHours /= 24;
                }
                withdrawalText.setBackgroundColor(getResources().getColor(R.color.transparent));
                withdrawalText.setTextColor(getResources().getColor(R.color.hardyellow));
                // The date shown is the latest end date found in the loop.
                String dateString = dateTimeUtils.formatDateTime(prevDate.getTime());

                String text;

                // USEF exception 3 with a horse under two picks the may-not-compete text.
                // Otherwise, when the two-year-old rule does not apply, drugs under USEF GR411 or
                // flagged by isAQHABanned2 get a medication-report text. Everything else gets the
                // normal or best-guess text.
                if (rules == Rule.USEF && currentDrugDetail.getUSEF_Exceptions() == 3 && horse.getAge() < 2.0) {
                    // horses under two may not compete until the withdrawal date
                    text = getString(R.string.usefGuidelinesNayNotCompete).replace("${date_placeholder}", dateString);
                } else if (!currentDrugDetail.does2yrOldRuleApply(horse, rules, usState, currentDrug.getJoints()) && ((rules == Rule.USEF && currentDrugDetail.isUSEF_GR411()) || currentDrugDetail.isAQHABanned2(rules, usState))) {
                    if (rules == Rule.USEF) {
                        text = getString(R.string.usefGuidelinesMedReport).replace("${date_placeholder}", dateString);
                    } else {
                        text = getString(R.string.aqhaGuidelinesMedReport).replace("${date_placeholder}", dateString);
                    }
                } else {
                    // Treatment pk 1 fills the competition placeholder with the farm code instead
                    // of the rules string.
                    if (currentDrug.getPk() == 1) {
                        text = getString(R.string.normalWithdrawal).replace("${date_placeholder}", dateString).replace("${comp_placeholder}", userDetails.getFarmCode());
                    } else {
                        if (bestGuess) {
                            text = getString(R.string.bestGuessWithdrawal).replace("${date_placeholder}", dateString).replace("${comp_placeholder}", HorseDetailsActivity.rulesString(userDetails, rules, usState));
                        } else {
                            text = getString(R.string.normalWithdrawal).replace("${date_placeholder}", dateString).replace("${comp_placeholder}", HorseDetailsActivity.rulesString(userDetails, rules, usState));
                        }
                    }
                }

                withdrawalText.setText(text);
            } else {
                drugInformationLayout.setVisibility(View.GONE);
            }
        } else {
            drugInformationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a drug barcode from the due dialog's scanner. No data does nothing, and nothing
     * decoded shows not found. Otherwise the first decoded drug is matched by id against every due
     * drug, and each match is given through drugsAdapter. Without a match the user may schedule
     * the drug in AddDrugActivity, whose return refreshes the due dialog and the banner.
     */
    public void processDrugScannedInformation(Intent data) {
        if (data == null) {
            return;
        }

        List<BarcodeDrug> drugs = drugScanner.getDrugCodeFromResult(data);

        if (drugs == null || drugs.size() == 0) {
            new android.app.AlertDialog.Builder(getActivity()).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setTitle(R.string.drugNotFound).create().show();
        } else {
            BarcodeDrug drug = drugs.get(0);
            boolean foundMatch = false;

            for (Procedure procedure : horsePendingAdminDrugs) {
                HorsePendingAdminDrug pendingDrug = (HorsePendingAdminDrug) procedure;
                if (pendingDrug.getPk() == drug.getDrug().getId()) {
                    drugsAdapter.giveDrug(pendingDrug);
                    foundMatch = true;
                }
            }

            if (!foundMatch) {
                // Yes sits in the negative button slot and Cancel in the positive slot, so their
                // positions on screen follow those slots.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.addNewDrug).setMessage(getString(R.string.scheduleNewDrug)).setCancelable(false).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), AddDrugActivity.class);
                        // Forwards the hosting activity's extras together with this horse's
                        // identity and the scanned drug's id and name.
                        Bundle extras = getActivity().getIntent().getExtras();
                        if (extras != null) {
                            intent.putExtras(extras);
                        }
                        intent.putExtra("microchip", horse.getMicrochip());
                        intent.putExtra("horseName", horse.getName());
                        intent.putExtra("horseBrand", horse.getBrand());
                        Scan scan = scanDB.mostRecentScanForHorse(horse.getMicrochip());
                        if (scan != null) {
                            intent.putExtra("scanned_ts", scan.getScanTS());
                        }
                        intent.putExtra("SELECTED_DRUG_PK", drug.getDrug().getId());
                        intent.putExtra("SELECTED_DRUG_NAME", drug.getName());
                        horseTreatmentAddDrugResultLauncher.launch(intent);
                    }
                }).setPositiveButton(R.string.cancel, null).create().show();
            }
        }
    }

    @Override
    public void horseCheckFound(Horse h) {
    }

    @Override
    public void horseCheckFailed() {

    }

    @Override
    public void horseCheckAuthFail() {

    }

    @Override
    public void horseCheckNotFound() {
    }

    /**
     * The popup refresh is posted to the UI thread. notesUpdated posts its own work, so it is
     * called directly.
     */
    @Override
    public void horseDrugsDBupdateSuccessful() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDueDrugsPopUp();
            }
        });
        notesUpdated();
    }

    @Override
    public void horseDrugsDBupdateFailed() {
        // Dialog construction needs a Looper on the current thread; prepare() creates one when the
        // callback runs on a thread without one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        new android.app.AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle(R.string.failed_to_sync_drugs_db).create().show();
    }

    /**
     * Maps status 1, 2 and 3 to the left-property, sold and deceased phrases; any other value
     * gives an empty string.
     */
    private String stringForStatus() {
        switch (horse.getStatus()) {
            case 1:
                return getString(R.string.having_left_the_property);
            case 2:
                return  getString(R.string.sold).toLowerCase();
            case 3:
                return getString(R.string.deceased).toLowerCase();
            default:
                return "";
        }
    }

    /**
     * For divisioned users only. When the horse's division id, as a string, is not among the
     * user's divisions, a dialog says so. Full-access users are told to change it in Edit Details,
     * and everyone else to contact a manager.
     */
    private void showHorseInDifferentDivisionDialog() {
        if (UserDetails.getInstance().isUserDivisioned()) {
            String divisionId = String.valueOf(horse.getDivisionId());
            java.util.Set<String> divisions = UserDetails.getInstance().getUserDivisions();

            if (!divisions.contains(divisionId)) {
                int dialogMessage = UserDetails.getInstance().isFullAccess() ? R.string.horse_not_in_farm_division_change_via_edit_details : R.string.horse_not_in_farm_division_contact_manager;

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.horse_not_in_division)
                        .setMessage(dialogMessage)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                        .create()
                        .show();
            }
        }
    }

}
