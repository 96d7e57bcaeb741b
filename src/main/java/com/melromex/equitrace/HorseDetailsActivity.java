/*
 * Shows one horse's record: identity and pedigree, a notes page rendered as base64 HTML in a
 * WebView, location, latest temperature, trainer and owners, a drug withdrawal banner and, when
 * horse and user qualify, a HISA race-eligibility panel. onCreate loads the horse and the store
 * singletons, applies the user's type, plan and hide flags to each section, then may pop up due
 * drugs and procedures and a mare cover reminder. onResume refreshes mare data, the HISA panel and
 * temperature. Buttons that use this activity as listener pass through onClick, which first offers
 * to return a horse with non-zero status to the property. Result launchers and store delegate
 * callbacks refresh the affected sections.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.api.hisa_api.api_calls.CanRaceCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.models.HisaHorseCanRace;
import com.melromex.equitrace.api.usta_api.ustaAPI;
import com.melromex.equitrace.edit_horse.EditHorseDetailsActivity;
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
import com.melromex.equitrace.trainer_owners.TrainerOwner;
import com.melromex.equitrace.trainer_owners.TrainerOwnerActivity;
import com.melromex.equitrace.trainer_owners.TrainerOwnersDB;
import com.melromex.equitrace.treatments.TreatmentsActivity;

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
import java.util.stream.Collectors;

/**
 * Implements the store delegate interfaces so the singleton DBs and the horse lookup started in
 * lookupPathwayPressed can report back here. It also implements View.OnClickListener for the
 * section buttons.
 */
public class HorseDetailsActivity extends AppCompatActivity implements HorseDBdelegate, NotesDBdelegate, HorseDrugsDBdelegate, TravsportAPIDelegate, View.OnClickListener {

    /**
     * Microchip from the launching intent. It is the key for every per-horse lookup in the stores,
     * and it is read even when no horse record matches it.
     */
    private String microchip;
    /**
     * Horse record for microchip, or null when the store has none. It is replaced when the edit
     * screen returns HORSE_UPDATED, and several paths check it for null before use.
     */
    private Horse horse;
    private TextView temperatureTextView;
    private HorseDB horseDB;
    private HorseDrugDB horseDrugDB;
    private ScanDB scanDB;
    private UserDetails userDetails;
    private NotesDB notesDB;
    private ReproDB reproDB;
    /**
     * Repro record for the horse. It is only loaded in onCreate and onResume for premium users
     * whose farm type is not NonBreedingFarm, so it stays null otherwise.
     */
    private MareData mareData;
    /**
     * Launches the barcode scanner from the due dialog and parses its result into BarcodeDrug
     * entries.
     */
    private DrugScanner drugScanner;

    private LinearLayout hisaLayout;
    private TextView coveredHorseTextView;
    private TextView hisaNumberTextView;
    private TextView canRaceTextView;
    private Button cannotRaceButton;
    private SegmentedGroup hisaReportSegmentedView;
    /**
     * Client used by setupHisaLayout to ask whether the horse may race; its callbacks hop to the
     * UI thread before touching views.
     */
    private HisaAPI hisaAPI;
    /**
     * Reason from the last can-race answer that said no. The cannot-race button reads it when
     * tapped, so its dialog shows the latest reason.
     */
    private String cantRaceReason;
    private TextView withdrawalText;
    private TextView trainerText;
    private TextView ownersText;

    /**
     * Compared, ignoring case, with the horse's microchip3 value; a match disables the Setup
     * button in onCreate.
     */
    public static final String ASB = "ASB";

    /**
     * The due drugs and procedures dialog. It is kept so later calls to showDueDrugsPopUp can
     * refresh it in place, or dismiss it once nothing is due.
     */
    private AlertDialog drugsDueAlert;
    private ConstraintLayout drugsDueLayout;
    private ConstraintLayout proceduresDueLayout;

    /**
     * Set when the due dialog is first built, so it is built at most once per activity instance.
     * Once dismissed it is not shown again; later calls only refresh it while it is still showing.
     */
    private boolean dueDrugsAlertShown = false;
    /**
     * Adapters for the two sections of the due dialog. Both are created together when the dialog
     * is first built.
     */
    private DueProceduresAdapter drugsAdapter;
    private DueProceduresAdapter proceduresAdapter;

    /**
     * Pending drug administrations due now. The same list instance is given to drugsAdapter and is
     * cleared and refilled in place on each refresh.
     */
    private List<Procedure> horsePendingAdminDrugs;
    private List<Procedure> procedures;
    /**
     * Dialog for recording one procedure, kept so the recorded callback can dismiss it.
     */
    private RecordProcedureForHorseDialogFragment recordProcedureForHorseDialogFragment;

    private static final int EDIT_HORSE = 1;
    private static final int EDIT_NOTE = 2;
    private static final int HORSE_TEMPERATURE = 3;
    private static final int HORSE_DOCUMENTS = 4;
    public static final int HORSE_LOCATIONS = 5;
    private static final int HORSE_TREATMENTS = 6;
    /**
     * The request code onActivityResult matches to pass a scanner result on to
     * processDrugScannedInformation.
     */
    private static final int BARCODE_READER_ACTIVITY_REQUEST = 7;
    public static final int SELECT_RULE = 8;
    private static final int ADD_DRUG = 9;
    private static final int HORSE_WEIGHT = 10;
    private static final int HORSE_TRAINER_OWNER = 11;

    /**
     * Withdrawal banner container and its drug line; showHideDrugInformationLayout decides both
     * their content and their visibility.
     */
    private LinearLayout drugInformationLayout;
    private TextView administeredDrug;
    private DateTimeUtils dateTimeUtils;

    /**
     * Saves the microchip, the current mare data and the temperature extra, using -1.0 when the
     * intent carried no temperature.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("microchip", microchip);
        savedInstanceState.putParcelable("MARE_DATA",mareData);
        savedInstanceState.putDouble("temperature", getIntent().getDoubleExtra("temperature",-1.0000d));
    }

    /**
     * Builds the listener for the HISA report toggle. Choosing report_button stores 0 through
     * setReportToHISA and any other button stores 1. Either way the horse is flagged touched and
     * unsynced with a timestamp in seconds. It is then written to the local store and synced with
     * a null delegate.
     */
    private RadioGroup.OnCheckedChangeListener reportChangedListener(){
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if(i == R.id.report_button){
                    horse.setReportToHISA(0);
                } else {
                    horse.setReportToHISA(1);
                }

                horse.setTouched(true);
                horse.setSynced(false);
                horse.setSyncTS(System.currentTimeMillis() / 1000L);
                horseDB.updateLocalDB(true);
                horseDB.syncHorses(null);

            }
        };
    }

    /**
     * Maps a withdrawal rule to its display label. Fixed bodies return their own code, and CUSTOM
     * shows the user's farm code. STD, QH and TB put the state's string form in front of a suffix,
     * so a state printing as NY with TB gives "NY (TB)". A rule that no case covers gives the
     * empty string.
     */
    public static String rulesString(UserDetails userDetails, Rule rule, UsState usState){

        switch (rule) {
            case HISA:
                return "HISA";
            case USEF:
                return "USEF";
            case AQHA:
                return "AQHA";
            case EHSLC:
                return "EHSLC";
            case NEMAC:
                return "NEMAC";
            case FEI:
                return "FEI";
            case RA:
                return "RA";
            case STD:
                return usState + " (Trotting)";
            case QH:
                return usState + " (QH)";
            case TB:
                return usState + " (TB)";
            case CUSTOM:
                return userDetails.getFarmCode();
        }

        return "";

    }

    /**
     * Shows or hides the HISA panel. When shown, it fills in the formatted HISA id, selects the
     * stored report choice, hides the cannot-race button and shows the fallback "can't retrieve"
     * text. It then asks the API whether the horse can race and swaps in the answer when it
     * arrives.
     */
    private void setupHisaLayout() {

        if(showHisaLayout()){
            hisaLayout.setVisibility(View.VISIBLE);
            coveredHorseTextView.setText(R.string.covered_horse);
            hisaNumberTextView.setText(HisaUtils.HisaIdFormatted(horse.getHisaID()));
            cannotRaceButton.setVisibility(View.GONE);
            // The initial selection is made before the listener is attached, so on first setup
            // selecting it does not write or sync the horse.
            hisaReportSegmentedView.check(horse.isReportToHISA() ? R.id.report_button : R.id.dont_report_button);
            hisaReportSegmentedView.setOnCheckedChangeListener(reportChangedListener());

            HorseDetailsActivity activity = this;

            // The handler reads cantRaceReason when tapped, not when attached, so it shows
            // whatever reason the latest failed check stored.
            cannotRaceButton.setOnClickListener(view -> {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.cannot_race)
                        .setMessage(cantRaceReason)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                (dialogInterface, i) -> dialogInterface.cancel()).create().show();
            });

            canRaceTextView.setVisibility(View.VISIBLE);
            // Fallback text that stays if the API is never asked or reports an error.
            canRaceTextView.setText(R.string.cant_retrieve_nl_if_ok_to_race);

            if(horse.hasHISA() && userDetails.isHisaEnabled()) {

                canRaceTextView.setText(R.string.please_nl_wait);
                // Asynchronous query; both callbacks use runOnUiThread before changing views.
                hisaAPI.getHorseCanRace(horse.getHisaID(), new CanRaceCallback() {
                    @Override
                    public void horseCanRaceResult(HisaHorseCanRace hisaHorseCanRace) {

                        // Eligible gives a green can-race label. Ineligible hides the label and
                        // shows the cannot-race button, and saves the reason for that button's
                        // dialog.
                        if (hisaHorseCanRace.isCanRace()) {
                            runOnUiThread(() -> {
                                canRaceTextView.setVisibility(View.VISIBLE);
                                cannotRaceButton.setVisibility(View.GONE);
                                canRaceTextView.setText(R.string.can_nl_race);
                                canRaceTextView.setBackgroundColor(getColor(R.color.green));
                            });
                        } else {
                            runOnUiThread(() -> {
                                canRaceTextView.setVisibility(View.GONE);
                                cannotRaceButton.setVisibility(View.VISIBLE);
                                canRaceTextView.setText("");
                                cantRaceReason = hisaHorseCanRace.getReason();
                            });
                        }

                    }

                    @Override
                    public void onError() {
                        // On error the fallback text replaces the please-wait message.
                        runOnUiThread(() -> canRaceTextView.setText(R.string.cant_retrieve_nl_if_ok_to_race));
                    }
                });
            }



        } else {
            hisaLayout.setVisibility(View.GONE);
        }

    }

    /**
     * True only when the horse exists, HisaUtils.isUSA holds for this context, the horse has a
     * HISA id and the user has HISA enabled.
     */
    private boolean showHisaLayout() {

        boolean hisaRacing = false;

        // Needed because onResume calls setupHisaLayout even when no horse matched the microchip.
        if (horse == null){
            return false;
        }

        if (HisaUtils.isUSA(this) && horse.hasHISA() && userDetails.isHisaEnabled() ) {
            hisaRacing = true;
        }

        return hisaRacing;
    }

    /**
     * Shows the horse's most recent temperature in the user's units, or N/A when scanDB has none.
     */
    private void updateTemperatureTextView() {

        TempEntry from = scanDB.mostRecentTempForHorse(horse);
        if(from != null){
            temperatureTextView.setText(from.temperatureString(userDetails.getTempUnits(), 1, false));
        } else {
            temperatureTextView.setText("N/A");
        }
    }

    /**
     * Coggins entry is offered to full-access users or owners, and only when HisaUtils.isUSA
     * holds.
     */
    private boolean showCogginsButton() {
        return (userDetails.getUserType() == User.FULL_ACCESS || userDetails.isOwner()) && HisaUtils.isUSA(this);

    }

    /**
     * Fills the trainer and owner labels from the TrainerOwnersDB singleton. With no trainer, or
     * no owners, the label keeps its existing text. Several owners are joined with " / ", so
     * owners A and B show as "A / B".
     */
    private void updateTrainerOwnerInformation() {
        TrainerOwnersDB db = TrainerOwnersDB.getInstance();
        TrainerOwner trainer = db.getTrainerForHorse(microchip);
        if(trainer != null){
            trainerText.setText(trainer.getName());
        }

        List<TrainerOwner> owners = db.getOwnersForHorse(microchip);
        if(owners.isEmpty()){
            //Do nothing
        } else {
            List<String> names = owners.stream().map(TrainerOwner::getName).collect(Collectors.toList());
            String joinedString = TextUtils.join(" / ", names );
            ownersText.setText(joinedString);
        }
    }

    /**
     * Removes the horse and all its notes, mare data and drug records from the stores. It then
     * returns to MainActivity with CLEAR_TOP and the NoSplash extra, the same way goHome does.
     */
    private void deleteDemoHorsePressed() {
        horseDB.deleteHorse(horse);
        notesDB.deleteNotesForHorse(horse.getMicrochip());
        reproDB.deleteMareDataForHorse(horse.getMicrochip());
        horseDrugDB.deleteDrugsForHorse(horse.getMicrochip());
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash",true);
        startActivity(intent);
    }

    /**
     * CLEAR_TOP removes the activities above an existing MainActivity on the back stack. NoSplash
     * is passed as an extra for MainActivity to read.
     */
    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash",true);
        startActivity(intent);
    }

    /**
     * Runs before any action on a horse whose status is not 0. Yes sets status 0, logs a
     * RETURNED_TO_PROPERTY scan and an on-property note, and updates the store. It then restores
     * the left-property button and the location label, and opens the tapped screen through
     * openScreen. No only hides the left-property button and opens nothing.
     */
    private void showHorseBackOnPropertyPopup(View v) {

        if(horse.getStatus() != 0) {
            HorseDetailsActivity activity = this;
            new AlertDialog.Builder(this)
                    .setMessage(String.format(getResources().getString(R.string.horse_previously_marked_as_x), horse.stringForStatus(this)))
                    .setPositiveButton(R.string.yes, (dialog, which) -> {

                        horse.setStatus(0);

                        // Seconds since the epoch, shared by the new scan and the horse sync
                        // timestamp.
                        long now = System.currentTimeMillis()/1000;
                        Scan newScan = new Scan(horse.getMicrochip(), userDetails.getName(), now, false, Scan.HorseState.RETURNED_TO_PROPERTY);
                        ScanDB scanDB = ScanDB.getInstance();
                        scanDB.addNewScanToLocalDB(activity,newScan);

                        HorseDB horseDB = HorseDB.getInstance();
                        horseDB.returnHorseToProperty(horse);

                        Note newNote = new Note(horse.getMicrochip(), getString(R.string.horse_marked_on_property), userDetails.getName(), System.currentTimeMillis() / 1000L, false, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE);
                        NotesDB notesDB = NotesDB.getInstance();
                        notesDB.addToLocalDB(this, newNote, 0);
                        notesDB.syncAllNotesForHorse(microchip);

                        // Demo users skip the scan and horse server sync. Both paths restore the
                        // button and refresh the location label.
                        if(!userDetails.isDemoUser()) {

                            scanDB.syncScans(null);

                            horse.setTouched(true);
                            horse.setSynced(false);
                            horse.setSyncTS(now);

                            horseDB.updateLocalDB(true);
                            horseDB.syncHorses(activity);

                            Button leftPropertyButton = findViewById(R.id.LeftPropertyButton);
                            leftPropertyButton.setVisibility(View.VISIBLE);
                            updateLocation();
                        } else {
                            Button leftPropertyButton = findViewById(R.id.LeftPropertyButton);
                            leftPropertyButton.setVisibility(View.VISIBLE);
                            updateLocation();
                        }

                        // Goes on to the action that the off-property status held back.
                        openScreen(v);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {

                        Button leftProperty = findViewById(R.id.LeftPropertyButton);
                        leftProperty.setVisibility(View.INVISIBLE);

                    })
                    .create()
                    .show();
        }

    }

    /**
     * Lists the drug administrations and procedures due now for this horse in one dialog.
     * View-only users and horses marked OFF_PROPERTY get nothing. With nothing due, any open
     * dialog is closed. If the dialog is open, its two sections and adapters are refreshed;
     * otherwise it is built and shown, but only the first time. When something is due and the drug
     * store has not synced for over five minutes, a separate caution dialog offers to sync.
     */
    private void showDueDrugsPopUp(){

        if (userDetails.viewOnly() || horse.getStatus() == Horse.OFF_PROPERTY){
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = new LinearLayout(this);
        // Inflating into a throwaway LinearLayout root attaches the layout to that root and
        // returns it. The dialog uses it as its view, and findViewById searches inside it.
        View view = inflater.inflate(R.layout.treatments_due_popup, linearLayout);

        if(horsePendingAdminDrugs == null){
            horsePendingAdminDrugs = new ArrayList<>();
        }

        // Refilling in place keeps drugsAdapter, which holds this list, and
        // processDrugScannedInformation working on the same current entries.
        horsePendingAdminDrugs.clear();

        horsePendingAdminDrugs.addAll(horseDrugDB.drugsDueNow(microchip));
        procedures = ProcedureDB.getInstance().getProceduresDueNow(microchip);

        // Both lists empty: a dialog left open from earlier is dismissed, and the stale-sync check
        // below is skipped.
        if(horsePendingAdminDrugs.isEmpty() && procedures.isEmpty()){
            if (drugsDueAlert != null && drugsDueAlert.isShowing()) {
                drugsDueAlert.dismiss();
            }
            return;
        }

        // Refresh path: the dialog stays open, and only the section visibilities and the adapter
        // data change.
        if (drugsDueAlert != null && drugsDueAlert.isShowing() && (horsePendingAdminDrugs.size() > 0 || procedures.size() > 0)) {

            drugsDueLayout.setVisibility(horsePendingAdminDrugs.size() > 0 ? View.VISIBLE : View.GONE);
            proceduresDueLayout.setVisibility(procedures.size() > 0 ? View.VISIBLE : View.GONE);
            drugsAdapter.updateList(horsePendingAdminDrugs);
            proceduresAdapter.updateList(procedures);

        } else if (!dueDrugsAlertShown) {

            // First-time build. The dialog is not cancelable by back or outside taps: the
            // cancel_due_drugs button dismisses it, and both adapters are handed the dialog.
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setView(view)
                    .setCancelable(false);

            drugsDueAlert = builder.create();

            drugsDueLayout = view.findViewById(R.id.treatments_constraint);
            drugsDueLayout.setVisibility(horsePendingAdminDrugs.size() > 0 ? View.VISIBLE : View.GONE);
            proceduresDueLayout = view.findViewById(R.id.procedures_constraint);
            proceduresDueLayout.setVisibility(procedures.size() > 0 ? View.VISIBLE : View.GONE);

            RecyclerView dueDrugsRecyclerView = view.findViewById(R.id.due_drug_list);
            RecyclerView dueProceduresRecyclerView = view.findViewById(R.id.due_procedures_list);
            dueDrugsRecyclerView.setLayoutManager(new LinearLayoutManager(HorseDetailsActivity.this));
            dueProceduresRecyclerView.setLayoutManager(new LinearLayoutManager(HorseDetailsActivity.this));
            // Both adapters share one callback. Tapping a procedure opens the recording dialog,
            // and a drug marked given triggers a delayed refresh.
            drugsAdapter = new DueProceduresAdapter(this, drugsDueAlert, horsePendingAdminDrugs, false, getProcedureCallback());
            proceduresAdapter = new DueProceduresAdapter(this, drugsDueAlert, procedures, false, getProcedureCallback());
            dueDrugsRecyclerView.setAdapter(drugsAdapter);
            dueProceduresRecyclerView.setAdapter(proceduresAdapter);

            Button button = view.findViewById(R.id.scan_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The scan result comes back through barcodeReaderResultLauncher to
                    // processDrugScannedInformation.
                    drugScanner.launchScanner(barcodeReaderResultLauncher);
                }
            });

            view.findViewById(R.id.cancel_due_drugs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pushes recorded administrations with a null delegate before closing.
                    HorseDrugDB.getInstance().syncRecords(null);
                    drugsDueAlert.dismiss();
                }
            });

            Window window = drugsDueAlert.getWindow();
            if(window != null){
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }

            drugsDueAlert.show();

            // From here on, closing the dialog means it is not rebuilt for the rest of this
            // activity's life.
            dueDrugsAlertShown = true;
        }

        // Age of the drug store's last sync in seconds, compared in whole minutes. Over 5 minutes
        // picks the 5-minute text, over 60 the 1-hour text, over 1440 the 24-hour text. A sync 90
        // minutes ago gives diff 5400 and diff/60 = 90, so the 1-hour text is shown.
        long now = System.currentTimeMillis()/1000;
        long lastSync = horseDrugDB.lastSyncTs();
        long diff = now - lastSync;

        if(diff/60 > 5){

            int drugsOutOfSyncId = R.string.notSynced5mins;

            if(diff/60 > 60){
                drugsOutOfSyncId = R.string.notSynced1hour;
            }
            if(diff/60 > 1440){
                drugsOutOfSyncId = R.string.notSynced24hours;
            }

            HorseDetailsActivity holder = this;

            new android.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.syncNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Syncs with this activity as delegate. Success re-runs
                            // showDueDrugsPopUp and reloads the notes, and failure shows the sync
                            // error dialog.
                            horseDrugDB.syncRecords(holder);
                        }
                    })
                    .setTitle(R.string.caution_bold)
                    .setMessage(drugsOutOfSyncId)
                    .create().show();
        }

    }

    /**
     * Callback shared by both adapters in the due dialog.
     */
    private DueProceduresAdapter.GiveProcedureCallback getProcedureCallback() {
        return new DueProceduresAdapter.GiveProcedureCallback() {
            @Override
            public void giveProcedure(Procedure procedure) {
                openPopup(procedure);
            }

            @Override
            public void drugGiven() {
                // Waits one second, then rebuilds the due list and the withdrawal banner. new
                // Handler() posts to the looper of the thread that calls drugGiven.
                new Handler().postDelayed(new Runnable(){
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
     * Shows the recording dialog for one pending procedure; its callback closes it and refreshes
     * the screen.
     */
    private void openPopup(Procedure pendingProcedure) {

        recordProcedureForHorseDialogFragment = new RecordProcedureForHorseDialogFragment(this, horse, pendingProcedure, getProcedureRecordedCallback());
        recordProcedureForHorseDialogFragment.show(getSupportFragmentManager(), RecordProcedureForHorseDialogFragment.TAG);
    }

    /**
     * After a recording, closes the dialog, refreshes the due items and reloads the notes page.
     */
    private ProcedureRecordedCallback getProcedureRecordedCallback() {
        return new ProcedureRecordedCallback() {
            @Override
            public void onProcedureRecorded() {
                if (recordProcedureForHorseDialogFragment != null) {
                    recordProcedureForHorseDialogFragment.dismiss();
                }
                showDueDrugsPopUp();
                notesUpdated();
            }
        };
    }

    /**
     * Asks about a mare whose cover due time passed without a cover being recorded. It fires only
     * when mareData exists, the cover is not recorded, and the due time lies between seven days
     * ago and the start of today. The text says insemination or covered according to the cover
     * type. No asks whether she is still for cover, Different day asks for the date, and Yes
     * records the cover at the due time.
     */
    private void checkForReproCoverDue() {
        long now = System.currentTimeMillis()/1000;
        // Start of today in seconds: MareData.startOfHourOfDay with hour 0.
        long startOfToday = MareData.startOfHourOfDay(now, 0);

        if (mareData != null
                && mareData.getCoverDueTS() > (now - 7 * 24 * 60 * 60)
                && mareData.getCoverDueTS() < startOfToday
                && mareData.getCoverDueTS() > (now - 14 * 24 * 60 * 60)
                && !mareData.isCovered()) {

            // The number of days AGO that the mare was due for covering...
            long days = (startOfToday - mareData.getCoverDueTS()) / (24 * 60 * 60);

            // Worked example: a due time 30 hours before today began gives days 1 and appends the
            // yesterday text. A due time 50 hours before gives days 2 and appends the days-ago
            // text with 2. A due time in the last 24 hours before today began gives days 0 and the
            // today wording.
            StringBuilder messageText = new StringBuilder();

            if (days == 0) {
                messageText.append(String.format(Locale.getDefault(), getString(R.string.this_mare_due_for_cover_type_today), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION?"insemination":"covered"));
            } else {
                messageText.append(String.format(Locale.getDefault(), getString(R.string.this_mare_due_for_cover_type), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION?"insemination":"covered"));
            }

            if (days == 1) {
                messageText.append(getString(R.string.yesterday));
            } else {
                messageText.append(String.format(Locale.getDefault(), getString(R.string.num_days_ago), days));
            }

            messageText.append(String.format(Locale.getDefault(), getString(R.string.was_the_mare_cover_type), mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION?"insemination":"covered"));

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = new LinearLayout(this);
            View view = inflater.inflate(R.layout.dialog_mare_covered_layout, linearLayout);

            // Uses the MareCoveredDialog style and is not cancelable, so one of the three buttons
            // has to close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MareCoveredDialog)
                .setView(view)
                .setCancelable(false)
                .setTitle(String.format(Locale.getDefault(), getString(R.string.was_this_mare_cover_type),  mareData.getCoverType()==MareData.ARTIFICIAL_INSEMINATION?"insemination":"covered"));

            AlertDialog alert = builder.create();

            TextView tv = view.findViewById(R.id.mare_covered_popup_message);
            Button noButton = view.findViewById(R.id.mare_covered_popup_no_button);
            Button differentDayButton = view.findViewById(R.id.mare_covered_popup_different_day_button);
            Button yesButton = view.findViewById(R.id.mare_covered_popup_yes_button);

            tv.setText(messageText);
            // Each button runs its action first and then dismisses this dialog.
            noButton.setOnClickListener(view1 -> {
                showIsHorseStillForCover(mareData, reproDB);
                alert.dismiss();
            });
            differentDayButton.setOnClickListener(view1 -> {
                mareCoveredOnDifferentDay(mareData, reproDB);
                alert.dismiss();
            });
            yesButton.setOnClickListener(view1 -> {
                mareCovered(mareData, reproDB);
                alert.dismiss();
            });

            Window window = alert.getWindow();
            if(window != null){
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }

            alert.show();

        }
    }

    /**
     * Follow-up to No. Yes keeps the mare for cover, due from today; No clears her cover schedule.
     */
    private void showIsHorseStillForCover(MareData mareData, ReproDB reproDB) {

        HorseDetailsActivity activity = this;

        new android.app.AlertDialog.Builder(activity)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mareStillForCover(mareData, reproDB);
                }
            })
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mareNotForCover(mareData, reproDB);
                }
            })
            .setTitle(R.string.confirm)
            .setMessage(R.string.is_this_horse_still_for_cover)
            .create().show();

    }

    /**
     * Moves cover due to the start of today with the Today label and hour -1, then saves and syncs
     * the repro records.
     */
    private void mareStillForCover(MareData mareData, ReproDB reproDB) {

        // Reset the cover due to start of today.
        mareData.setCoverDueTS(MareData.startOfHourOfDay(System.currentTimeMillis()/1000,0));
        mareData.setCoverTimeLabel(CoverTime.Today.getValue());
        mareData.setCoverHour(-1);
        reproDB.updateMareData(mareData, false);
        reproDB.syncRecords();

    }

    /**
     * Clears the cover schedule with due time 0, the Unassigned label and hour -1, then saves and
     * syncs.
     */
    private void mareNotForCover(MareData mareData, ReproDB reproDB) {

        mareData.setCoverDueTS(0);
        mareData.setCoverTimeLabel(CoverTime.Unassigned.getValue());
        mareData.setCoverHour(-1);
        reproDB.updateMareData(mareData, false);
        reproDB.syncRecords();
    }

    /**
     * Lets the user pick the real cover date in a date picker. Apply then records the cover on
     * that date.
     */
    private void mareCoveredOnDifferentDay(MareData mareData, ReproDB reproDB) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = new LinearLayout(this);
        View view = inflater.inflate(R.layout.dialog_mare_covered_date_layout, linearLayout);
        // An AtomicLong serves as a mutable holder because lambdas can capture only effectively
        // final locals. If Apply is pressed without picking a date, it stays 0 and nothing is recorded.
        AtomicLong covered = new AtomicLong();


        EditText coveredEditText = view.findViewById(R.id.coveredEditText);
        coveredEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's day, month and year.
                final Calendar c = Calendar.getInstance(Locale.ENGLISH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                int mMonth = c.get(Calendar.MONTH);
                int mYear = c.get(Calendar.YEAR);
                DatePickerDialog datePickerDialog = new DatePickerDialog(HorseDetailsActivity.this,
                        (view1, year, monthOfYear, dayOfMonth) -> {
                            // clear() zeroes every field first, so the stored value is midnight of
                            // the picked day in the default time zone, in seconds.
                            Calendar cal = Calendar.getInstance();
                            cal.clear();
                            cal.set(year,monthOfYear,dayOfMonth);
                            covered.set(cal.getTime().getTime() / 1000);
                            coveredEditText.setText(dateTimeUtils.formatFullDate(cal.getTime().getTime()));

                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        new android.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(view)
            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
            .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (covered.get() != 0) {
                        mareCovered(mareData, reproDB, covered.get());
                    }
                }
            })
            .setTitle(R.string.enter_date)
            .create().show();
    }

    /**
     * Records the cover at the scheduled due time.
     */
    private void mareCovered(MareData mareData, ReproDB reproDB) {
        mareCovered(mareData,reproDB,mareData.getCoverDueTS());
    }

    /**
     * Stores the cover time, sets covered to 1 and clears the due time, so checkForReproCoverDue
     * no longer fires for this cover. It then saves the record and adds a repro note.
     */
    private void mareCovered(MareData mareData, ReproDB reproDB, long date) {
        mareData.setCoverTS(date);
        mareData.setCovered(1);
        mareData.setCoverDueTS(0);
        reproDB.updateMareData(mareData, false);
        addNoteCovered(mareData);
    }

    /**
     * Note text starts with Inseminated for artificial insemination and Covered otherwise,
     * followed by the covered date, then "by" and the stallion when one is set. The note is added
     * as a REPRO_NOTE and synced for this mare's microchip only.
     */
    private void addNoteCovered(MareData mareData) {

        String verb = mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION ? "Inseminated" : "Covered";
        String noteText = mareData.getStallion().isEmpty()?
                            String.format(Locale.ENGLISH,"%s %s", verb, mareData.coveredDateString(this)):
                            String.format(Locale.ENGLISH, "%s %s by %s", verb, mareData.coveredDateString(this), mareData.getStallion());

        long now = System.currentTimeMillis()/1000;
        NotesDB notesDB = NotesDB.getInstance();
        notesDB.addToLocalDB(this, new Note(mareData.getMicrochip(), noteText, userDetails.getName(), now, false, 0, 0, null, 0, 0, NoteCategory.REPRO_NOTE), 0);
        notesDB.syncNotes(Collections.singletonList(mareData.getMicrochip()));

    }

    /**
     * Reads the microchip, gets the store singletons and the horse, binds views and records a
     * recency touch. It prepares notes and applies per-section visibility rules. For premium users
     * it may show the due dialog and the mare cover reminder, and it finishes with the division
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horse_details);

        Intent intent = getIntent();
        microchip = intent.getStringExtra("microchip");
        double temperature = intent.getDoubleExtra("temperature", -1.0000d);

        horseDB = HorseDB.getInstance();
        scanDB = ScanDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));
        reproDB = ReproDB.getInstance();
        userDetails = UserDetails.getInstance();

        notesDB = NotesDB.getInstance();

        // May be null if no horse matches; the steps below check before using it.
        horse = horseDB.getSearchableHorse(microchip);

        horseDrugDB = HorseDrugDB.getInstance(this, getPreferences(MODE_PRIVATE));
        reproDB = ReproDB.getInstance();
        userDetails = UserDetails.getInstance();

        drugScanner = new DrugScanner(this);

        drugInformationLayout = findViewById(R.id.drug_information);
        administeredDrug = findViewById(R.id.administered_drug);
        withdrawalText = findViewById(R.id.withdrawalText);
        trainerText = findViewById(R.id.trainer);
        ownersText = findViewById(R.id.owners);

        hisaLayout = findViewById(R.id.hisa_layout);
        coveredHorseTextView = findViewById(R.id.covered_horse_text_view);
        hisaNumberTextView = findViewById(R.id.hisa_number_text_view);
        cannotRaceButton = findViewById(R.id.cannot_race_button);
        canRaceTextView = findViewById(R.id.can_race_text_view);
        hisaReportSegmentedView = findViewById(R.id.hisa_report_segmented_group);
        hisaAPI = new HisaAPI();


        RecencyDB recencyDB = RecencyDB.getInstance();
        // Marks the horse as touched now, in seconds, in the recency store.
        recencyDB.updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);

        dateTimeUtils = new DateTimeUtils(this);

        // Notes are set up and synced only for a known horse. This activity becomes the NotesDB
        // delegate, so its notesUpdated callback can reload the page.
        if(horse != null){
            NotesDB notesDB = NotesDB.getInstance();
            notesDB.initializeForFarm(userDetails, Collections.singletonList(horse), null);
            notesDB.initializeForHorse(microchip);
            notesDB.syncAllNotesForHorse(microchip);
            notesDB.setDelegate(this);
        }

        // Visibility rules by user type and plan. Several of these views are set again further
        // down, and the later call decides what is shown.
        findViewById(R.id.Documents).setVisibility(userDetails.getUserType() == User.FULL_ACCESS ? View.VISIBLE : View.GONE);
        findViewById(R.id.EmailNotes).setVisibility(userDetails.getUserType() == User.FULL_ACCESS ? View.VISIBLE : View.GONE);

        findViewById(R.id.AllScans).setVisibility(userDetails.getUserType() == User.LEVEL_1 || userDetails.getUserType() == User.LEVEL_2 ? View.GONE : View.VISIBLE);

        findViewById(R.id.ownership_layout).setOnClickListener(this);

        findViewById(R.id.TreatmentsForThisHorse).setVisibility(userDetails.isPremium() && (userDetails.getUserType() == User.FULL_ACCESS || userDetails.getUserType() == User.LIMITED_HORSE) ? View.VISIBLE : View.GONE );
        findViewById(R.id.competition_withdrawal).setVisibility(!userDetails.isHorseIdHideCompetition() && userDetails.canEditHorseDetails() && userDetails.isPremium() && userDetails.getUserType() != User.LEVEL_1 ? View.VISIBLE : View.GONE);

        temperatureTextView = findViewById(R.id.Temperature);

        // The temperature section is for users who are not on the free version or free-trial
        // grace, are not LEVEL_2 and do not hide temperature. Everyone else loses the layout, the
        // value and the button.
        if(!userDetails.isFreeVersion() && !userDetails.isFreeTrialGrace() && userDetails.getUserType() != User.LEVEL_2 && !userDetails.isHorseIdHideTemperature()){

            if(userDetails.isHorseIdHideTemperature()){
                findViewById(R.id.temperature_layout).setVisibility(View.GONE);
            } else if (microchip.compareTo("985383900000016") == 0 || microchip.compareTo("985383900000017") == 0){
                Button button = findViewById(R.id.delete_demo_horse_button);
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(view -> deleteDemoHorsePressed());

                Button buttonNew = findViewById(R.id.TemperatureButton);
                buttonNew.setVisibility(View.INVISIBLE);
            }

        } else {
            findViewById(R.id.temperature_layout).setVisibility(View.GONE);
            findViewById(R.id.Temperature).setVisibility(View.GONE);
            findViewById(R.id.TemperatureButton).setVisibility(View.GONE);
        }

        // Runs before the horse null check; updateLocation treats a null horse as status 0.
        updateLocation();

        if (horse != null) {
            setTextFields();
        }

        findViewById(R.id.AddNewNote).setVisibility(userDetails.isHorseIdHideNotes() ? View.GONE : View.VISIBLE);

        // Click listeners are attached only when the section is not hidden.
        if(!userDetails.isHorseIdHideNotes()){
            findViewById(R.id.AddNewNote).setOnClickListener(this);
        }

        findViewById(R.id.ownership_layout).setOnClickListener(this);

        findViewById(R.id.AllScans).setOnClickListener(this);
        findViewById(R.id.AllScans).setVisibility(!userDetails.isHorseIdHideAllScans() && userDetails.getUserType() == User.FULL_ACCESS || userDetails.getUserType() == User.LIMITED_HORSE ? View.VISIBLE : View.GONE);

        if(userDetails.getUserType() == User.FULL_ACCESS && !userDetails.isHorseIdHideNotes()){
            findViewById(R.id.EmailNotes).setOnClickListener(this);
        } else{
            findViewById(R.id.EmailNotes).setVisibility(View.GONE);
        }

        findViewById(R.id.TreatmentsForThisHorse).setVisibility((userDetails.isHorseIdHideTreatments() || !userDetails.isPremium() || userDetails.getFarmType() == UserDetails.FarmType.Official) || (userDetails.getUserType() != User.FULL_ACCESS) ? View.GONE : View.VISIBLE);

        if(!userDetails.isHorseIdHideTreatments()){
            findViewById(R.id.TreatmentsForThisHorse).setOnClickListener(this);
        }

        findViewById(R.id.procedures_for_this_horse).setVisibility((userDetails.isHorseIdHideTreatments() || !userDetails.isPremium() || userDetails.getFarmType() == UserDetails.FarmType.Official) || (userDetails.getUserType() != User.FULL_ACCESS) ? View.GONE : View.VISIBLE);
        if(!userDetails.isHorseIdHideTreatments()){
            findViewById(R.id.procedures_for_this_horse).setOnClickListener(this);
        }

        // The repro section is only for full-access premium users on breeding farms, for a
        // broodmare, with repro not hidden.
        boolean isBroodmare = horse != null && horse.isBroodmare();
        findViewById(R.id.reproductive_data_and_exam).setVisibility(userDetails.getUserType() != User.FULL_ACCESS || !isBroodmare || !userDetails.isPremium() || userDetails.getFarmType() == UserDetails.FarmType.NonBreedingFarm || userDetails.isHorseIdHideRepro() ? View.GONE : View.VISIBLE);
        findViewById(R.id.reproductive_data_and_exam).setOnClickListener(this);

        findViewById(R.id.weights_for_this_horse).setOnClickListener(this);
        findViewById(R.id.weights_for_this_horse).setVisibility(userDetails.isHorseIdHideWeights() || userDetails.getUserType() != User.FULL_ACCESS || !userDetails.isPremium() ? View.GONE : View.VISIBLE);

        findViewById(R.id.competition_withdrawal).setOnClickListener(this);

        findViewById(R.id.Documents).setOnClickListener(this);

        // A microchip3 equal to ASB, in any case, disables editing. Otherwise Setup is hidden when
        // edit details is hidden or the user cannot edit.
        if(horse != null && horse.getMicrochip3().compareToIgnoreCase(HorseDetailsActivity.ASB) == 0) {
            findViewById(R.id.Setup).setEnabled(false);
        } else {
            if(userDetails.isHorseIdHideEditDetails() || !userDetails.canEditHorseDetails()){
                findViewById(R.id.Setup).setVisibility(View.GONE);
            } else{
                findViewById(R.id.Setup).setOnClickListener(this);
            }
        }

        // The left-property button starts visible only for a horse at status 0 and a full-access
        // user. Official farms and view-only users lose it below.
        findViewById(R.id.LeftPropertyButton).setVisibility(horse != null && horse.getStatus() == 0 && userDetails.getUserType() == User.FULL_ACCESS ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.LeftPropertyButton).setOnClickListener(this);
        findViewById(R.id.TemperatureButton).setOnClickListener(this);
        findViewById(R.id.HorseLocation).setOnClickListener(this);
        findViewById(R.id.coggins_button).setVisibility(showCogginsButton() ? View.VISIBLE : View.GONE);
        findViewById(R.id.coggins_button).setOnClickListener(this);

        if(userDetails.isDemoUser()){
            Button documentsButton = findViewById(R.id.Documents);
            documentsButton.setVisibility(View.GONE);
        }

        if(userDetails.getFarmType() == UserDetails.FarmType.Official || userDetails.viewOnly()){
            findViewById(R.id.LeftPropertyButton).setVisibility(View.GONE);
        }

        if(userDetails.viewOnly()){
            findViewById(R.id.AddNewNote).setVisibility(View.GONE);
        }

        // The lookup button appears only when isLoggedIntoUSTA holds.
        findViewById(R.id.lookup_horse_on_pathway_button).setVisibility(!UserDetails.getInstance().isLoggedIntoUSTA() ? View.GONE : View.VISIBLE);
        findViewById(R.id.lookup_horse_on_pathway_button).setOnClickListener(this);

        // Due items and mare reminders are for premium users only. Mare data is loaded for farms
        // other than NonBreedingFarm, and it must be set before checkForReproCoverDue reads it.
        if((horse != null) && userDetails.isPremium()) {
            showDueDrugsPopUp();
            if (userDetails.getFarmType() != UserDetails.FarmType.NonBreedingFarm) {
                mareData = reproDB.mareDataForHorse(horse.getMicrochip(), horseDB, horseDrugDB);
                checkForReproCoverDue();
            }

        }

        showHideDrugInformationLayout();

        Button homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(view -> goHome());

        // Warns when the horse's division is outside the user's divisions.
        showHorseInDifferentDivisionDialog();

    }

    /**
     * Sets the withdrawal banner from the horse's administered drugs, under the horse's own rule
     * and state or else the user's defaults. It finds either the first banned drug or the
     * administration whose withdrawal ends last. Then it shows the banned notice within six
     * months, hides the layout when nothing is pending or the period has ended, or shows a
     * message. The message depends on age limits, USEF exceptions, drug id 1 and whether the time
     * is a best guess.
     */
    private void showHideDrugInformationLayout() {

        DrugsDB drugsDB = DrugsDB.getInstance(null);
        List<HorsePendingAdminDrug> list = horseDrugDB.getAdministeredDrugs(horse, true, false);

        Date latestDate = null;
        Drug latestDrug = null;

        if (list.isEmpty()) {
            drugInformationLayout.setVisibility(View.GONE);
            return;
        }

        // Default pick, kept if no administration gives a positive withdrawal end.
        HorsePendingAdminDrug drug = list.get(0);

        long now = System.currentTimeMillis()/1000;
        Rule defaultRule;
        UsState defaultState;
        // A per-horse rule takes precedence over the user's default rule and state.
        HorseRule horseRule = horseDrugDB.getHorseRule(microchip);
        if (horseRule != null) {
            defaultRule = horseRule.getRule();
            defaultState = horseRule.getState();
        } else {
            defaultRule = userDetails.getDefaultRule();
            defaultState = userDetails.getDefaultState();
        }

        for (HorsePendingAdminDrug pendingDrug : list) {
            Drug d = drugsDB.getDrugById(pendingDrug.getPk());
            if (d == null) {
                continue;
            }

            int withDrawal;
            // Drug id 1 takes its withdrawal hours from the administration's override value.
            if (d.getId() == 1) {
                withDrawal = pendingDrug.getOverrideWithdrawal();
            } else if (d.isBanned(defaultRule, defaultState)) {
                latestDate = null;
                latestDrug = d;
                drug = pendingDrug;
                break;
            } else {
                // Otherwise the withdrawal comes from the drug's regulatory rule, given how many
                // doses count toward it.
                int doseCount = pendingDrug.doseCountForDrug(d, list, pendingDrug.getAmount(), horse, defaultRule, defaultState, pendingDrug.getJoints());
                withDrawal = d.regulatoryWithdrawal(doseCount, pendingDrug, horse, defaultRule, defaultState, false, false).getWithdrawal();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(pendingDrug.getAdministeredTS() * 1000);

            // Withdrawals are in hours. From 72 up they are rounded to whole days and added as
            // days: 100 hours gives 100/24 = 4.17, rounded to 4 days. Smaller values such as 48
            // are added as hours.
            if (withDrawal >= 72 ) {
                withDrawal = Math.round((float) withDrawal / 24);
                cal.add(Calendar.DATE, withDrawal);
            } else {
                cal.add(Calendar.HOUR, withDrawal);
            }

            Date withdrawalEndDate = cal.getTime();
            // Zero or negative withdrawals never become the latest. Among the rest, the latest end
            // date wins.
            if (withDrawal > 0) {
                if (latestDate == null || withdrawalEndDate.compareTo(latestDate) > 0) {
                    latestDate = withdrawalEndDate;
                    latestDrug = d;
                    drug = pendingDrug;
                }
            }
        }

        // The banner shows only the first word of the drug name, trimmed and split on whitespace,
        // along with the administered date.
        String drugString = getString(R.string.horseTreatedWithDrug);
        String truncatedName = drug.getName().trim().split("\\s+")[0];
        drugString = drugString.replace("${drug_placeholder}", truncatedName);

        String drugDate = dateTimeUtils.formatShortDate((drug.getAdministeredTS() * 1000));
        drugString = drugString.replace("${date_placeholder}", drugDate);

        administeredDrug.setText(drugString);

        // Banned drug: the notice is set while now is within six months of administration. The
        // method returns after this branch whether or not the notice was set.
        if (latestDrug != null && latestDrug.isBanned(defaultRule, defaultState)) {
            // Banned drugs are flagged for six months after administration.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(drug.getAdministeredTS() * 1000);
            cal.add(Calendar.MONTH, 6);
            if (cal.getTime().getTime() / 1000 > now) {
                String withdrawalString = getString(R.string.bannedDrug);
                withdrawalString = withdrawalString.replace("${comp_placeholder}", rulesString(userDetails, defaultRule, defaultState));
                withdrawalText.setText(withdrawalString);
                withdrawalText.setBackgroundColor(getResources().getColor(R.color.deepred));
                withdrawalText.setTextColor(getResources().getColor(R.color.white));
            }
            return;
        } else if (latestDate == null) {
            // No positive withdrawal was found, so the layout is hidden.
            drugInformationLayout.setVisibility(View.GONE);
        } else if (now > latestDate.getTime()/1000) {
            // The withdrawal end, in seconds, is already past, so the layout is hidden.
            drugInformationLayout.setVisibility(View.GONE);
        } else {
            drugInformationLayout.setVisibility(View.VISIBLE);

            // Age-based bans take precedence over any withdrawal date text and return right after
            // setting it.
            if (latestDrug.isBannedOsphos3yrs(defaultRule, defaultState, horse.getAge())) {
                String bannedString = getString(R.string.bannedUnderThree);
                withdrawalText.setText(bannedString);
                withdrawalText.setBackgroundColor(getResources().getColor(R.color.red));
                withdrawalText.setTextColor(getResources().getColor(R.color.white));
                return;
            } else if (latestDrug.isBannedOsphos4yrs(defaultRule, defaultState, horse.getAge())) {
                String bannedString = getString(R.string.bannedUnderFour);
                withdrawalText.setText(bannedString);
                withdrawalText.setBackgroundColor(getResources().getColor(R.color.red));
                withdrawalText.setTextColor(getResources().getColor(R.color.white));
                return;
            }

            // Under USEF with exception value 1, a therapeutic-use notice rendered from HTML is
            // shown instead of a date.
            if (defaultRule == Rule.USEF && latestDrug.getUSEF_Exceptions() == 1) {
                String bannedString = getString(R.string.therapeuticUse);
                withdrawalText.setText(Html.fromHtml(bannedString));
                withdrawalText.setBackgroundColor(getResources().getColor(R.color.transparent));
                withdrawalText.setTextColor(getResources().getColor(R.color.white));
                return;
            }

            Horse hd = this.horse;
            double amount = drug.getAmount();
            // Dose count and withdrawal are worked out again for the chosen administration. A zero
            // result switches to the best-guess value and its wording.
            int doseCount = drug.doseCountForDrug(latestDrug, list, amount, hd, defaultRule, defaultState, drug.getJoints());
            int withdrawalDays = latestDrug.getWithdrawalDays(drug.getAmount(), this.horse, defaultRule, defaultState, doseCount, drug.getJoints(), false, drug.frequencyInHours());
            boolean bestGuess = false;
            if (withdrawalDays == 0) {
                withdrawalDays = latestDrug.getBestGuessWithdrawalDays(drug.getAmount(), this.horse, defaultRule, defaultState, doseCount, drug.getJoints(), false, drug.frequencyInHours());
                bestGuess = true;
            }

            if (withdrawalDays >= 72) {
                withdrawalDays = Math.round((float) withdrawalDays / 24);
            }

            // Default styling for the date messages: hard yellow text on a transparent background.
            withdrawalText.setBackgroundColor(getResources().getColor(R.color.transparent));
            withdrawalText.setTextColor(getResources().getColor(R.color.hardyellow));

            String text;
            String formattedDate = dateTimeUtils.formatDateTime(latestDate.getTime());

            // Message precedence: USEF exception 3 for horses under 2, then the USEF GR411 or AQHA
            // banned-2 cases when the two-year-old rule does not apply. After those come drug pk 1
            // with the farm code, then best guess, then the normal text with the rule label.
            if (defaultRule == Rule.USEF && latestDrug.getUSEF_Exceptions() == 3 && horse.getAge() < 2.0) {
                text = getString(R.string.usefGuidelinesNayNotCompete);
                text = text.replace("${date_placeholder}", formattedDate);
            } else if (!latestDrug.does2yrOldRuleApply(horse, defaultRule, defaultState, drug.getJoints()) && (defaultRule == Rule.USEF && latestDrug.isUSEF_GR411() || latestDrug.isAQHABanned2(defaultRule, defaultState))) {
                text = (defaultRule == Rule.USEF) ? getString(R.string.usefGuidelinesMedReport) : getString(R.string.aqhaGuidelinesMedReport);
                text = text.replace("${date_placeholder}", formattedDate);
            } else if (drug.getPk() == 1) {
                text = getString(R.string.normalWithdrawal);
                text = text.replace("${date_placeholder}", formattedDate);
                text = text.replace("${comp_placeholder}", userDetails.getFarmCode());
            } else if (bestGuess) {
                text = getString(R.string.bestGuessWithdrawal);
                text = text.replace("${date_placeholder}", formattedDate);
                text = text.replace("${comp_placeholder}", rulesString(userDetails, defaultRule, defaultState));
            } else {
                text = getString(R.string.normalWithdrawal);
                text = text.replace("${date_placeholder}", formattedDate);
                text = text.replace("${comp_placeholder}", rulesString(userDetails, defaultRule, defaultState));
            }

            withdrawalText.setText(text);
        }
    }

    /**
     * Fills identity, pedigree and notes for a non-null horse, honouring each hide flag, then
     * refreshes trainer and owners.
     */
    private void setTextFields() {

        String microchipString = microchip;

        // A microchip starting with 0 shows microchip2 instead when that is longer than 3
        // characters; otherwise it shows the localized "none" in lower case.
        if(microchipString.startsWith("0")){

            if(horse.getMicrochip2().length() > 3){
                microchipString = horse.getMicrochip2();
            }else{
                microchipString = getString(R.string.none).toLowerCase(Locale.getDefault());
            }

        }

        TextView microchipTextView = findViewById(R.id.MicrochipText);
        microchipTextView.setText(String.format(Locale.getDefault(), getString(R.string.microchip) + " - %s", microchipString));

        TextView nameTextView = findViewById(R.id.HorseName);
        nameTextView.setText(horse.nonBlankName());

        LinearLayout detailsLinearLayout = findViewById(R.id.horse_details_year_colour_sex);
        if (userDetails.isHorseIdHideBirth()) {
            detailsLinearLayout.setVisibility(View.GONE);
        } else {
            TextView yearTextView = findViewById(R.id.HorseYear);
            yearTextView.setText(String.valueOf(horse.dateOfBirthAsString()));

            TextView brandTextView = findViewById(R.id.HorseBrand);
            brandTextView.setText(horse.getBrand());

            TextView colourTextView = findViewById(R.id.HorseColour);
            colourTextView.setText(horse.getColour());

            TextView sexTextView = findViewById(R.id.HorseSex);
            sexTextView.setText(horse.sexAsString());
        }

        LinearLayout pedigreeLinearLayout = findViewById(R.id.pedigreeLinearLayout);
        if(userDetails.isHorseIdHidePedigree()){
            pedigreeLinearLayout.setVisibility(View.GONE);
        } else {
            pedigreeLinearLayout.setVisibility(View.VISIBLE);

            TextView sireTextView = findViewById(R.id.HorseSire);
            // The sire is shown with a trailing x, followed by the dam.
            sireTextView.setText(String.format(Locale.getDefault(), "%s x", horse.getSire()));

            TextView damTextView = findViewById(R.id.HorseDam);
            damTextView.setText(horse.getDam());
        }

        WebView notesWebView = findViewById(R.id.NotesWebView);

        if(userDetails.isHorseIdHideNotes()) {
            notesWebView.setVisibility(View.GONE);
        } else {
            // Every link tap in the notes page, such as the check-for-more button, is consumed: it
            // returns true, so nothing loads, and a full notes sync starts instead. Both the
            // String and the WebResourceRequest overloads are covered.
            notesWebView.setWebViewClient(new WebViewClient() {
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

            // Base64 encoding keeps loadData from treating characters such as # or % in the note
            // text as URL syntax.
            notesWebView.loadData(notesForHorse(), "text/html; charset=utf-8", "base64");
        }

        updateTrainerOwnerInformation();
    }

    /**
     * Builds the notes page for this horse.
     *
     * @return the notes as base64-encoded HTML.
     */
    public String notesForHorse() {

        // Reads up to 200 notes and sorts them by Note's natural ordering.
        List<Note> notes = notesDB.getNotes(microchip, 200);

        Collections.sort(notes);

        StringBuilder result = new StringBuilder();

        result.append("<html><head><style>.btn {\n" +
                "        border: 2px solid black;\n" +
                "        background-color: white;\n" +
                "        color: black;\n" +
                "        padding: 14px 28px;\n" +
                "        font-size: 16px;\n" +
                "        cursor: pointer;\n" +
                "        white-space: pre-line;\n" +
                "        }</style></head><body>");
        // Shows a placeholder when there are no notes; %% in the format string gives a literal
        // percent sign.
        if (notes.size() == 0) {
            result.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">" + getString(R.string.notes_will_appear_here) + "</span></font>"));
        }

        DrugsDB drugsDB = DrugsDB.getInstance(this);

        for (Note note : notes) {

            // Treatment notes are rendered from the administered drug record. If that record is
            // not stored locally, a drug sync starts with a no-op delegate and the note is left
            // out of this render.
            if(note.getTreatmentId() > 0){
                HorsePendingAdminDrug drug = horseDrugDB.getAdministeredDrugOfId(horse, note.getTreatmentId());

                if (drug == null) {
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
                    continue;
                }

                Drug d = drugsDB.getDrugById(drug.getPk());
                String date = note.noteDate(" ", drug.getAdministeredTS());
                String noteString = drug.noteString(d).replace("\n", "<BR/>");
                // Deleted administrations are struck through with s tags, while deleted plain
                // notes below use del tags.
                if(drug.getDeleted() > 0){
                    result.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><s><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span></s><HR></font>", date, noteString, note.getUser()));
                } else {
                    result.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span><HR></font>", date, noteString, note.getUser()));
                }

            } else {
                if(!note.isDeleted()) {
                    result.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\">%s</span><BR/><span style=\"font-size:90%%;\">%s</span><BR/><span style=\"font-size:70%%;\">%s</span><HR></font>", note.noteDate(" "), note.htmlFormatted(), note.getUser()));
                } else {
                    result.append(String.format(Locale.ENGLISH, "<font face=\"Arial\"><span style=\"font-size:95%%;\"><del>%s</del></span><BR/><span style=\"font-size:90%%;\"><del>%s</del></span><BR/><span style=\"font-size:70%%;\"><del>%s</del></span><HR></font>", note.noteDate(" "), note.htmlFormatted(), note.getUser()));
                }

            }

        }

        // More than two notes add a LOADMORE link, which the WebViewClient turns into a notes
        // sync.
        if (notes.size() > 2) {
            result.append("<center><a href=\"LOADMORE\"><button>" + getString(R.string.check_for_more_notes) + "</button></a></center>");
        }

        result.append("</body></html>");

        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // charset declared to loadData.
        byte[] b = result.toString().getBytes();

        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Any registered button tapped for a horse whose status is not 0 goes through the
     * return-to-property prompt first. Otherwise the screen opens directly.
     */
    @Override
    public void onClick(View v) {
        if(horse.getStatus() != 0) {
            showHorseBackOnPropertyPopup(v);
        }
        else {
            openScreen(v);
        }
    }

    /**
     * Dispatches by view id; ids not listed do nothing.
     */
    private void openScreen(View v) {
        switch (v.getId()) {
            case R.id.AddNewNote:
                addNotePressed(v);
                break;
            case R.id.AllScans:
                allScansPressed(v);
                break;
            case R.id.Documents:
                documentsPressed(v);
                break;
            case R.id.EmailNotes:
                emailNotesPressed(v);
                break;
            case R.id.HorseLocation:
                openLocationHistory(v);
                break;
            case R.id.LeftPropertyButton:
                leavingPropertyPressed(v);
                break;
            case R.id.Setup:
                editDetailsPressed(v);
                break;
            case R.id.TemperatureButton:
                seeTemperaturePressed(v);
                break;
            case R.id.TreatmentsForThisHorse:
                openTreatmentsForHorse(v);
                break;
            case R.id.coggins_button:
                openCoggins(v);
                break;
            case R.id.lookup_horse_on_pathway_button:
                lookupPathwayPressed(v);
                break;
            case R.id.ownership_layout:
                openTrainerOwner(v);
                break;
            case R.id.procedures_for_this_horse:
                openProcedures(v);
                break;
            case R.id.reproductive_data_and_exam:
                openReproScreen(v);
                break;
            case R.id.competition_withdrawal:
                openCompetitionWithdrawalMenu();
                break;
            case R.id.weights_for_this_horse:
                weightsPressed(v);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the rule selector for this horse with its current rule and state. The launching
     * intent's extras are copied first, so the explicit extras set after them win for shared keys.
     */
    private void openCompetitionWithdrawalMenu() {
        Intent intent = new Intent(this, CompetitionWithdrawalActivity.class);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        Rule defaultRule;
        UsState defaultState;
        HorseRule horseRule = horseDrugDB.getHorseRule(microchip);
        if (horseRule != null) {
            defaultRule = horseRule.getRule();
            defaultState = horseRule.getState();
        } else {
            defaultRule = userDetails.getDefaultRule();
            defaultState = userDetails.getDefaultState();
        }

        intent.putExtra("RULE_SELECTED", defaultRule);
        intent.putExtra("STATE_SELECTED", defaultState);
        intent.putExtra("FOR_A_HORSE", true);
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("horseName", horse.getName());
        intent.putExtra("horseBrand", horse.getBrand());

        selectRuleResultLauncher.launch(intent);
    }


    /**
     * The result refreshes due items, notes and the withdrawal banner.
     */
    private void openTreatmentsForHorse(View v) {
        Intent drugIntent = new Intent(this, TreatmentsActivity.class);
        drugIntent.putExtra("microchip", horse.getMicrochip());
        drugIntent.putExtra("horseName", horse.getName());
        drugIntent.putExtra("horseBrand", horse.getBrand());
        horseTreatmentAddDrugResultLauncher.launch(drugIntent);
    }

    /**
     * Without mare data, opens the mare editor with cover due now and NO_HISTORY, so the editor is
     * not kept on the back stack. Otherwise MareData.launchMareCheckDestination picks the screen
     * for the current time. TREATMENTS and COVER_INSEMINATION open nothing, and any destination
     * not listed falls through to the REPRO_US check screen.
     */
    private void openReproScreen(View v) {

        if(mareData == null){

            Intent intent = new Intent(this, EditMareDataActivity.class);
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.HorseDetailsScreen.getValue());
            intent.putExtra("EDIT_MARE_COVER_DUE",(System.currentTimeMillis()/1000));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            return;

        }

        MareData.MareCheckDestination destination = mareData.launchMareCheckDestination(System.currentTimeMillis()/1000);

        if(destination == MareData.MareCheckDestination.OV_CHECK){
            Intent intent = new Intent(this, OvulationActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.TREATMENTS) {
            return;
        } else if (destination == MareData.MareCheckDestination.REPRO_US) {
            Intent intent = new Intent(this, EditHorseCheckActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.PREGNANCY_SCAN) {
            Intent intent = new Intent(this, PregnancyScanActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.PREGNANCY_SCAN.getValue());
            intent.putExtra("MARE_DATA", mareData);
            // The cast needs getUterineCysts to return an ArrayList, or a ClassCastException is
            // thrown here. The list travels as a Serializable under "cysts".
            ArrayList<Cyst> list = (ArrayList<Cyst>) mareData.getUterineCysts();
            Bundle bundle = new Bundle();
            bundle.putSerializable("cysts", list);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.HEARTBEAT_SCAN) {
            Intent intent = new Intent(this, HeartBeatActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.HEARTBEAT_SCAN.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.COVERED_MID) {
            Intent intent = new Intent(this, MidPregnancyActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.COVERED_LATE) {
            Intent intent = new Intent(this, LatePregnancyActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.ABORTED_X) {
            Intent intent = new Intent(this, PostAbortionActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.ABORTED_X.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        }else if (destination == MareData.MareCheckDestination.FOALED_X) {
            Intent intent = new Intent(this, PostFoalingActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.FOALED_X.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.COVER_INSEMINATION) {
            return;
        } else if (destination == MareData.MareCheckDestination.EMBRYO_FLUSH) {
            Intent intent = new Intent(this, EmbryoFlushActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.EMBRYO_FLUSH.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.EMBRYO_TRANSFER) {
            Intent intent = new Intent(this, ETRecipientActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.EMBRYO_TRANSFER.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        } else if (destination == MareData.MareCheckDestination.OOCYTE_COLLECTION) {
            Intent intent = new Intent(this, OoctyeCollectionPageActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.OOCYTE_COLLECTION.getValue());
            intent.putExtra("MARE_DATA", mareData);
            startActivity(intent);
            return;
        }

        Intent intent = new Intent(this, EditHorseCheckActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
        intent.putExtra("MARE_DATA", mareData);
        startActivity(intent);

    }

    private void weightsPressed(View v) {

        Intent intent = new Intent(this, HorseWeightActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        startActivity(intent);

    }

    /**
     * The temperature screen uses editNoteResultLauncher, so returning from it reloads the notes
     * page.
     */
    public void seeTemperaturePressed(View v){

        Intent intent = new Intent(this, HorseTemperatureActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        editNoteResultLauncher.launch(intent);

    }

    /**
     * Returning from the new-note screen reloads the notes page.
     */
    public void addNotePressed(View v){

        Intent intent = new Intent(this, NewNoteActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        editNoteResultLauncher.launch(intent);

    }

    public void allScansPressed(View v){

        Intent intent = new Intent(this, AllScansActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        startActivity(intent);

    }

    /**
     * The edit result is checked for HORSE_UPDATED in editHorseResultLauncher.
     */
    public void editDetailsPressed(View v){

        Intent intent = new Intent(this, EditHorseDetailsActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        editHorseResultLauncher.launch(intent);

    }

    public void documentsPressed(View v){

        Intent intent = new Intent(this, ListDocumentsActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        startActivity(intent);

    }

    /**
     * View-only users cannot open the location history. Returning from it refreshes the location
     * label.
     */
    public void openLocationHistory(View v){

        if (userDetails.viewOnly()) {
            return;
        }

        Intent paddockLogIntent = new Intent(this, StallFieldActivity.class);
        paddockLogIntent.putExtra("microchip", horse.getMicrochip());
        paddockLogIntent.putExtra("horseName", horse.getName());
        paddockLogIntent.putExtra("horseBrand", horse.getBrand());
        paddockLogIntent.putExtra("horseYear", horse.getYear());
        paddockLogIntent.putExtra("horseSex", horse.sexAsString());
        paddockLogIntent.putExtra("horseDam", horse.getDam());
        horseLocationsResultLauncher.launch(paddockLogIntent);

    }

    /**
     * Returning from this screen refreshes the trainer and owner labels.
     */
    public void openTrainerOwner(View view) {
        Intent intent = new Intent(this, TrainerOwnerActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        horseTrainerOwnerResultLauncher.launch(intent);
    }

    /**
     * Any return from the coggins screen reloads the notes page.
     */
    public void openCoggins(View view) {
        Intent intent = new Intent(this, CogginsEntryActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        cogginsResultLauncher.launch(intent);
    }

    /**
     * Launchers are field initializers, so they register during construction, before the activity
     * starts, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> cogginsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                notesUpdated();
            }
    );

    /**
     * Any return from the procedures screen reloads the notes page.
     */
    public void openProcedures(View v) {
        Intent intent = new Intent(this, ChooseProcedureActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        procedureResultLauncher.launch(intent);
    }

    private ActivityResultLauncher<Intent> procedureResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                notesUpdated();
            }
    );

    /**
     * With status 0 the date range dialog opens; otherwise the return-to-property prompt runs
     * first.
     */
    public void emailNotesPressed(View v){

        if(horse.getStatus() != 0) {
            showHorseBackOnPropertyPopup(v);
        }
        else {
            showEmailNotesDialog();
        }

    }

    /**
     * Offers four ranges measured from S, the start of today in seconds. Today is S to S+86400,
     * yesterday S-86400 to S-1, the last seven days S-604800 to S-1, and all is 0 to S+86400.
     * saveNotesAsCsv treats both bounds as inclusive.
     */
    public void showEmailNotesDialog() {

            String dateToday = dateTimeUtils.formatFullDate(new Date().getTime());
            // Yesterday's label date is now minus 86,400,000 ms.
            String dateYesterday = dateTimeUtils.formatFullDate(new Date().getTime() - 1000 * 60 * 60 * 24);
            long lastNoteToDisplay = MareData.startOfHourOfDay(new Date().getTime()/1000,0);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = new LinearLayout(this);
            View view = inflater.inflate(R.layout.dialog_horse_email_notes, linearLayout);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .setTitle(R.string.email_notes_for)
                    .setCancelable(true)
                    .setNegativeButton( R.string.cancel,
                            (dialog, which) -> dialog.cancel());

            AlertDialog alert = builder.create();

            Button today = view.findViewById(R.id.btn_notes_today);
            Button yesterday = view.findViewById(R.id.btn_notes_yesterday);
            Button lastSevenDays = view.findViewById(R.id.btn_notes_last_seven_days);
            Button all = view.findViewById(R.id.btn_notes_all);

            today.setOnClickListener(view1 -> {
                emailNotes(lastNoteToDisplay,lastNoteToDisplay + 60*60*24, String.format(getString(R.string.on_x), dateToday) + " ");
                alert.dismiss();
                });
            yesterday.setOnClickListener(view1 -> {
                emailNotes(lastNoteToDisplay - 60*60*24,lastNoteToDisplay - 1, String.format(getString(R.string.on_x), dateYesterday) + " ");
                alert.dismiss();
            });
            lastSevenDays.setOnClickListener(view1 -> {
                emailNotes(lastNoteToDisplay - 60*60*24*7,lastNoteToDisplay - 1, String.format(getString(R.string.in_the_last_seven_days_ending_x), dateYesterday) + " ");
                alert.dismiss();
            });
            all.setOnClickListener(view1 -> {
                emailNotes(0,lastNoteToDisplay + 60*60*24, "");
                alert.dismiss();
            });

            Window window = alert.getWindow();
            if(window != null){
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }

            alert.show();
    }

    /**
     * Writes the filtered notes to a CSV in the cache dir and offers it through a share chooser,
     * granting read and write URI permission.
     */
    private void emailNotes(long fromTime, long toTime, String dateRangeDescription) {

        File file = saveNotesAsCsv(fromTime, toTime);

        Intent intent = new Intent(Intent.ACTION_SEND);

        // FileProvider turns the cache file into a content URI for the receiving app; the
        // authority has to match a provider the app declares.
        Uri uri = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider",file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // Without a name, the subject uses the year, sex and dam format string.
        String nonBlankName = (horse.getName().length() > 0)?horse.getName(): String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this, R.string.the_year_sex_out_of_dam), horse.getYear(),horse.sexAsString(),horse.getDam());

        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s " + LanguageUtils.getFarmLocalisedString(this,R.string.notes).toLowerCase() + ".", nonBlankName));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this, R.string.notes_from_horse_recorded_x_in_app), horse.getName(), dateRangeDescription));
        intent.addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION ) ;
        intent.addFlags ( Intent.FLAG_GRANT_WRITE_URI_PERMISSION ) ;
        intent.setType("text/html");
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Writes a header, then one row for each note whose timestamp lies in fromTime to toTime
     * inclusive, from up to 1000 notes read. Each row holds the date split by commas, then the
     * note and the user in double quotes. notes.csv in the cache dir is overwritten on each call.
     * If writing throws IOException, the stack trace is printed and the File is still returned.
     */
    public File saveNotesAsCsv(long fromTime, long toTime) {

        StringBuilder sb = new StringBuilder();
        UserDetails userDetails = UserDetails.getInstance();
        sb.append(LanguageUtils.getFarmLocalisedString(this, R.string.notes_csv_header));

        List<Note> notes = notesDB.getNotes(microchip, 1000);
        for(Note note: notes){
            if(note.getNoteTS() >= fromTime && note.getNoteTS() <= toTime ) {
                sb.append(String.format(Locale.getDefault(), "%s,\"%s\",\"%s\"\n", note.noteDate(","), note.getNote(), note.getUser()));
            }
        }

        File noteCsv = null;

        try {
            try {
                noteCsv = new File(getCacheDir() + File.separator + "notes.csv");

                FileWriter writer = new FileWriter(noteCsv);
                writer.write(sb.toString());
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return noteCsv;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Status picker: off property, sold or deceased. Each button passes its status to
     * updateHorseWithStatus before closing; Cancel changes nothing.
     */
    public void leavingPropertyPressed(View v){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = new LinearLayout(this);
        View view = inflater.inflate(R.layout.dialog_horse_status, linearLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .setTitle(R.string.mark_this_horse_as)
                .setCancelable(true)
                .setNegativeButton( R.string.cancel,
                        (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();

        Button horseOffProperty = view.findViewById(R.id.btn_horse_off_property);
        Button horseSold = view.findViewById(R.id.btn_horse_sold);
        Button horseDeceased = view.findViewById(R.id.btn_horse_deceased);

        horseOffProperty.setOnClickListener(view1 -> {
            updateHorseWithStatus(Horse.OFF_PROPERTY);
            alert.dismiss();
        });
        horseSold.setOnClickListener(view1 -> {
            updateHorseWithStatus(Horse.SOLD);
            alert.dismiss();
        });
        horseDeceased.setOnClickListener(view1 -> {
            updateHorseWithStatus(Horse.DECEASED);
            alert.dismiss();
        });

        Window window = alert.getWindow();
        if(window != null){
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        alert.show();
    }

    /**
     * Looks the horse up by microchip. Results come back through horseFound, horseNotFound,
     * authFailed or connectionError.
     */
    private void lookupPathwayPressed (View v) {
        ustaAPI uAPI = new ustaAPI(this, this);
        uAPI.getHorse(microchip);
    }

    @Override
    public void horseFound(Horse horse) {

        String url = String.format(Locale.getDefault(), "https://%s", horse.getLinkURL());
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);

    }

    /**
     * The message depends on whether isLoggedIntoUSTA holds when the answer arrives.
     */
    @Override
    public void horseNotFound(String microchip) {
        HorseDetailsActivity holder = this;
        this.runOnUiThread(() -> {
            if (UserDetails.getInstance().isLoggedIntoUSTA()) {
                new android.app.AlertDialog.Builder(holder)
                        .setTitle("Chip ID")
                        .setMessage(R.string.no_details_usta)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                new android.app.AlertDialog.Builder(holder)
                        .setTitle(R.string.equitrace)
                        .setMessage(R.string.no_details_svensk_travsport)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

        });
    }

    @Override
    public void authFailed() {
        HorseDetailsActivity holder = this;
        this.runOnUiThread(() -> {
            new android.app.AlertDialog.Builder(holder)
                    .setTitle("Chip ID")
                    .setMessage(R.string.auth_failed_usta)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    @Override
    public void connectionError(String microchip) {
        HorseDetailsActivity holder = this;
        this.runOnUiThread(() -> {
            new android.app.AlertDialog.Builder(holder)
                    .setTitle("Chip ID")
                    .setMessage(R.string.failed_to_connect_to_usta)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    /**
     * Applies a status code. Non-zero removes the horse from the property, and SOLD or DECEASED
     * also deletes every pending drug. The horse is then flagged unsynced, saved and synced with
     * this activity as delegate, and a non-zero status records an empty location. A note logs the
     * change, the left-property button is hidden and the location label is refreshed.
     */
    private void updateHorseWithStatus(int status){
        if(status != 0){
            horseDB.removeHorseFromProperty(horse);

            if (status == Horse.DECEASED || status == Horse.SOLD) {
                //Delete all pending drugs for the horse.
                List<HorsePendingAdminDrug> horsesPendingDrugs = horseDrugDB.getPendingDrugs(horse);
                if (!horsesPendingDrugs.isEmpty()) {
                    for (HorsePendingAdminDrug pendingDrug : horsesPendingDrugs) {
                        horseDrugDB.deletePendingDrug(pendingDrug);
                    }
                }
            }

        }
        horse.setStatus(status);
        scanDB.syncScans(null);

        horse.setTouched(true);
        horse.setSynced(false);
        horse.setSyncTS(System.currentTimeMillis() / 1000L);

        horseDB.updateLocalDB(true);
        horseDB.syncHorses(this);

        if(status != 0 ){
            setHorseEmptyLocation();
        }

        String noteText = "";

        // The switch keys on the literal values 1, 2 and 3; any other value, 0 included, writes
        // the on-property note.
        switch(status){
            case 1:
                noteText = getString(R.string.horse_marked_off_property);
                break;
            case 2:
                noteText = getString(R.string.horse_marked_sold);
                break;
            case 3:
                noteText = getString(R.string.horse_marked_deceased);
                break;
            default:
                noteText = getString(R.string.horse_marked_on_property);
                break;
        }


        Note newNote = new Note(horse.getMicrochip(), noteText, userDetails.getName(), System.currentTimeMillis() / 1000L, false, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE);
        NotesDB notesDB = NotesDB.getInstance();
        notesDB.addToLocalDB(this, newNote, 0);
        notesDB.syncAllNotesForHorse(microchip);

        Button leftPropertyButton = findViewById(R.id.LeftPropertyButton);
        leftPropertyButton.setVisibility(View.INVISIBLE);

        updateLocation();
    }

    /**
     * Only when the horse has a current location, adds a location entry with empty fields under
     * the user's name and farm code.
     */
    private void setHorseEmptyLocation() {

        HorseLocation currentLocation = horseDrugDB.getCurrentHorseLocation(microchip);

        if(currentLocation == null){
            return;
        }

        HorseDrugDB db = HorseDrugDB.getInstance();
        db.addLocationForHorse("", "", "", microchip, UserDetails.getInstance().getName(), UserDetails.getInstance().getFarmCode());

    }

    /**
     * HorseDB success callback. For cloud users, at most once per 30 seconds, it compares the
     * horse total with the plan limit. Above the limit shows an alert; equal to it, or one below,
     * shows a warning only when the last warning is over seven days old. Otherwise, and for
     * non-cloud users, a details-updated message appears if the activity is resumed and not
     * finishing. With max 20: 21 exceeds, 20 reaches, 19 is close.
     */
    @Override
    public void updateSuccesful(long maxHorses, long totalHorses) {

        UserDetails userDetails = UserDetails.getInstance();
        long now = System.currentTimeMillis()/1000;

        if (userDetails.isCloud() && now > horseDB.lastHorseLimitAlert() + 30 ) {

            // Stamped before the UI work, so a second success within 30 seconds skips these
            // checks.
            horseDB.setLastHorseLimitAlert();
            HorseDetailsActivity holder = this;

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (totalHorses > maxHorses) {
                        new android.app.AlertDialog.Builder((Activity) holder)
                                .setTitle(R.string.subscription_limit_exceeded)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.more_horses_than_max_allowed), totalHorses, maxHorses))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else {
                        if (totalHorses > 0 && totalHorses == maxHorses) {
                            if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                                // Records the warning time so the seven-day throttle starts again.
                                horseDB.setLastHorseLimitWarning();
                                new android.app.AlertDialog.Builder((Activity) holder)
                                        .setTitle(R.string.subscription_limit_reached)
                                        .setMessage(String.format(Locale.getDefault(), getString(R.string.now_reached_maximum_number_horses), totalHorses, maxHorses))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        } else if (totalHorses > 0 && totalHorses == maxHorses - 1) {
                            if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                                new android.app.AlertDialog.Builder((Activity) holder)
                                        .setTitle(R.string.subscription_limit_reached)
                                        .setMessage(String.format(Locale.getDefault(), getString(R.string.close_to_the_number_of_horses), totalHorses, maxHorses))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            // Shown only while resumed and not finishing, so no dialog is attached
                            // to an activity that is leaving.
                            if (!((Activity) holder).isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((Activity) holder);
                                builder.setMessage(R.string.details_updated);
                                builder.setCancelable(true);
                                builder.setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    }
                }
            });

        } else {
            HorseDetailsActivity holder = this;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!((Activity) holder).isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((Activity) holder);
                        builder.setMessage(R.string.details_updated);
                        builder.setCancelable(true);

                        builder.setPositiveButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                }
            });

        }
    }

    @Override
    public void updateSkipped() {

    }

    /**
     * Sync failure message, telling the user the update will be retried.
     */
    @Override
    public void updateFailed() {
        HorseDetailsActivity holder = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((Activity) holder);
                builder.setMessage(R.string.failed_to_update_details_will_be_retried);
                builder.setCancelable(true);

                builder.setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Reloads mare data on each return, so changes saved by repro screens opened from here are
     * picked up. It then refreshes the HISA panel and the temperature.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(horse != null && userDetails.isPremium() && userDetails.getFarmType() != UserDetails.FarmType.NonBreedingFarm) {
            mareData = reproDB.mareDataForHorse(horse.getMicrochip(), horseDB, horseDrugDB);
        }

        setupHisaLayout();
        updateTemperatureTextView();
    }

    /**
     * Result path by request code: only BARCODE_READER_ACTIVITY_REQUEST is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BARCODE_READER_ACTIVITY_REQUEST) {

            processDrugScannedInformation(data);
        }

    }

    /**
     * Matches a scanned drug against the due list. No data does nothing, and no recognised drug
     * shows drug not found. Otherwise the first recognised drug marks every due entry with the
     * same pk as given through drugsAdapter. If none matches, the user may open AddDrugActivity
     * with that drug preselected.
     */
    private void processDrugScannedInformation(Intent data) {
        if (data != null) {

            List<BarcodeDrug> drugs = drugScanner.getDrugCodeFromResult(data);

            if (drugs == null || drugs.size() == 0) {

                new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(R.string.drugNotFound)
                        .create().show();
            } else {
                BarcodeDrug drug = drugs.get(0);

                boolean drugGiven = false;
                // Needs the due dialog to have been built first, since that sets
                // horsePendingAdminDrugs and drugsAdapter. Every entry is cast to
                // HorsePendingAdminDrug.
                for (Procedure procedure : horsePendingAdminDrugs) {
                    HorsePendingAdminDrug pendingDrug = (HorsePendingAdminDrug) procedure;
                    if (pendingDrug.getPk() == drug.getDrug().getId()) {
                        drugGiven = true;
                        drugsAdapter.giveDrug(pendingDrug);
                    }
                }

                if (!drugGiven) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.addNewDrug)
                            .setMessage(getString(R.string.scheduleNewDrug))
                            .setCancelable(false)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent addDrugIntent = new Intent(HorseDetailsActivity.this, AddDrugActivity.class);
                                    // The launching intent's extras are copied first, and the
                                    // explicit extras below override shared keys.
                                    Bundle extras = getIntent().getExtras();
                                    if (extras != null) {
                                        addDrugIntent.putExtras(extras);
                                    }
                                    addDrugIntent.putExtra("microchip", horse.getMicrochip());
                                    addDrugIntent.putExtra("horseName", horse.getName());
                                    addDrugIntent.putExtra("horseBrand", horse.getBrand());
                                    addDrugIntent.putExtra("SELECTED_DRUG_PK", drug.getDrug().getId());
                                    addDrugIntent.putExtra("SELECTED_DRUG_NAME", drug.getName());

                                    horseTreatmentAddDrugResultLauncher.launch(addDrugIntent);
                                }
                            })
                            .setPositiveButton(R.string.cancel, null)
                            .create().show();
                }

            }
        }
    }

    /**
     * Location label. A horse with non-zero status shows deceased, sold or off property in white
     * on red and hides the left-property button. Otherwise the label shows the current location,
     * or no stall location, in blue on white. A null horse counts as status 0.
     */
    private void updateLocation(){

        TextView locationTextView = findViewById(R.id.HorseLocation);

        HorseLocation location = horseDrugDB.getCurrentHorseLocation(microchip);

        if((horse != null ? horse.getStatus(): 0) != 0 ) {
            String outText = getString(R.string.off_property);
            outText = this.horse.getStatus() == Horse.SOLD?getString(R.string.sold):outText;
            locationTextView.setText(this.horse.getStatus() == Horse.DECEASED?getString(R.string.deceased):outText);

            locationTextView.setBackgroundColor(Color.RED);
            locationTextView.setTextColor(Color.WHITE);

            Button leftPropertyButton = findViewById(R.id.LeftPropertyButton);
            leftPropertyButton.setVisibility(View.INVISIBLE);
            return;
        }

        if(location == null){
            locationTextView.setText(getResources().getString(R.string.noStallLocation));
            locationTextView.setBackgroundColor(Color.WHITE);
            locationTextView.setTextColor(getResources().getColor(R.color.blue));
            return;
        }

        locationTextView.setText(location.asString(false));

        locationTextView.setBackgroundColor(Color.WHITE);
        locationTextView.setTextColor(getResources().getColor(R.color.blue));
    }

    @Override
    public void notesUpdateFailed() {

    }

    /**
     * Reloads the notes page, but not once the activity is finishing or destroyed. NotesDB is set
     * up again for this microchip, and the HTML is built and loaded on the UI thread.
     */
    @Override
    public void notesUpdated() {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        NotesDB notesDB = NotesDB.getInstance();
        notesDB.initializeForHorse(microchip);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView notesWebView = findViewById(R.id.NotesWebView);
                notesWebView.loadData(notesForHorse(), "text/html; charset=utf-8", "base64");
            }
        });

    }

    /**
     * Drug sync success: the due dialog is refreshed on the UI thread, then the notes reload.
     */
    @Override
    public void horseDrugsDBupdateSuccessful() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDueDrugsPopUp();
            }
        });
        notesUpdated();
    }

    @Override
    public void horseDrugsDBupdateFailed() {
        // The callback may run on a thread with no Looper; preparing one lets the dialog be built
        // there without throwing.
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Shown only while the activity is resumed.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            new android.app.AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.failed_to_sync_drugs_db)
                    .create().show();
        }
    }

    @Override
    public void horseDrugsDBupdateSkipped() {

    }

    /**
     * Scanner results are processed only on RESULT_OK.
     */
    ActivityResultLauncher<Intent> barcodeReaderResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == Activity.RESULT_OK) {
                    processDrugScannedInformation(result.getData());
                }
            }
    );

    private ActivityResultLauncher<Intent> editHorseResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                // Only HORSE_UPDATED reloads the horse and refreshes the fields and the HISA
                // panel. A null reload leaves the screen as it was.
                if (result.getResultCode() == EditHorseDetailsActivity.HORSE_UPDATED) {
                    horse = horseDB.getHorse(microchip);
                    if (horse != null) {
                        setTextFields();
                        setupHisaLayout();
                    }
                }
            }
    );

    /**
     * Shared by the note and temperature screens; any return reloads the notes page.
     */
    private ActivityResultLauncher<Intent> editNoteResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                notesUpdated();
            }
    );

    private ActivityResultLauncher<Intent> horseLocationsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                updateLocation();
            }
    );

    /**
     * Shared by the treatments screen and the scanned-drug add screen. It refreshes due items,
     * notes and the banner.
     */
    private ActivityResultLauncher<Intent> horseTreatmentAddDrugResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                showDueDrugsPopUp();
                notesUpdated();
                showHideDrugInformationLayout();
            }
    );

    /**
     * Returning from the custom withdrawal editor recomputes the banner.
     */
    private ActivityResultLauncher<Intent> editCustomWithdrawalTimesLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                showHideDrugInformationLayout();
            }
    );


    /**
     * Stores the rule chosen for this horse; no returned data changes nothing. CUSTOM stores the
     * custom rule and state extras and opens the custom withdrawal editor, whose return refreshes
     * the banner. Any other rule is stored with its state, synced, and the banner is refreshed. An
     * existing horse rule is updated, otherwise one is inserted, stamped with now in seconds.
     */
    private ActivityResultLauncher<Intent> selectRuleResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (result.getData() == null) {
                    return;
                }

                Rule rule = (Rule) result.getData().getSerializableExtra("RULE_SELECTED");
                UsState state = (UsState) result.getData().getSerializableExtra("STATE_SELECTED");
                long now = System.currentTimeMillis()/1000;

                if (Rule.CUSTOM == rule) {
                    Rule customRule = (Rule) result.getData().getSerializableExtra("CUSTOM_RULE_SELECTED");
                    UsState customState = (UsState) result.getData().getSerializableExtra("CUSTOM_STATE_SELECTED");

                    if (horseDrugDB.doesHorseHaveRule(microchip)) {
                        horseDrugDB.updateHorseRule(new HorseRule(microchip, customRule, customState, now), false);
                    } else {
                        horseDrugDB.insertHorseRule(new HorseRule(microchip, customRule, customState, now));
                    }

                    Intent editWithdrawalTimesIntent = new Intent(this, EditCustomWithdrawalTimesActivity.class);
                    editWithdrawalTimesIntent.putExtra("farmName", userDetails.getFarmCode());

                    editCustomWithdrawalTimesLauncher.launch(editWithdrawalTimesIntent);

                } else {

                    if (horseDrugDB.doesHorseHaveRule(microchip)) {
                        horseDrugDB.updateHorseRule(new HorseRule(microchip, rule, state, now), false);
                    } else {
                        horseDrugDB.insertHorseRule(new HorseRule(microchip, rule, state, now));
                    }
                    horseDrugDB.syncRecords(null);

                    showHideDrugInformationLayout();
                }

            }
    );

    /**
     * Returning from the trainer and owner screen refreshes both labels.
     */
    private ActivityResultLauncher<Intent> horseTrainerOwnerResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                updateTrainerOwnerInformation();
            }
    );

    /**
     * Shows a notice to a divisioned user whose division set does not contain the horse's division
     * id as a string. Full-access users are told to change it via edit details, and others to
     * contact a manager.
     */
    private void showHorseInDifferentDivisionDialog(){
        if(horse != null && UserDetails.getInstance().isUserDivisioned()){
            java.util.Set<String> divisionList = UserDetails.getInstance().getUserDivisions();
            if(!divisionList.contains(String.valueOf(horse.getDivisionId()))){
                int fullAccess = UserDetails.getInstance().isFullAccess() ?
                        R.string.horse_not_in_farm_division_change_via_edit_details:
                        R.string.horse_not_in_farm_division_contact_manager;

                new AlertDialog.Builder(this)
                        .setTitle(R.string.horse_not_in_division)
                        .setMessage(fullAccess)
                        .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss())
                        .create()
                        .show();

            }
        }
    }

    /**
     * Lookup check callbacks required by the delegate interface; none of them does anything here.
     */
    @Override
    public void horseCheckFound(Horse horse) {

    }

    @Override
    public void horseCheckNotFound() {

    }

    @Override
    public void horseCheckFailed() {

    }

    @Override
    public void horseCheckAuthFail() {

    }
}
