/*
 * Screen for entering a mare's reproductive record: the user picks one of five cover-type buttons
 * and a stallion from the farm's sires, and the rest of the record's values come from intent
 * extras set by the calling screen. onCreate reads the record being edited, the ADD_HORSE_PURPOSE
 * value, the microchip and the due timestamp, then chooses which button is highlighted and which
 * can be pressed. saveMareData builds or reuses a MareData, applies the due times and fixed cover
 * type that go with the purpose, and settles pregnancy status. saveData then writes notes, HFM
 * entries and the record, syncs, and hands the record back to the caller. selectedButton is state
 * shared by the buttons, selectOption, getCoverTypeSelected and generateNote, so it must be set
 * before either of the last two runs.
 */
package com.melromex.equitrace.repro.mare;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class VisitingActivity extends MareDataBaseActivity {

    /**
     * Highlighted cover-type button; its view id alone decides the saved cover type. It stays null
     * when the purpose matches no case and no edited record sets a default.
     */
    private View selectedButton;
    /**
     * Decoded from the ADD_HORSE_PURPOSE extra; it decides the default button, whether the buttons
     * stay enabled, and which due fields saveMareData stamps.
     */
    private SelectMareActivity.AddHorsePurpose purpose;
    private DateTimeUtils dateTimeUtils;
    private NotesDB notesDB;
    private AutoCompleteTextView stallionText;
    /**
     * The two backgrounds are swapped between buttons to show which one is selected.
     */
    private Drawable selectedButtonDrawable;
    private Drawable notSelectedButtonDrawable;
    /**
     * The same key is used to receive the record to edit and to return the saved record in the
     * result intent.
     */
    public static final String MARE_DATA = "MARE_DATA";
    /**
     * Record passed in for editing; null means a new record is being added, which changes how
     * cover type and HFM entries are handled.
     */
    private MareData mareDataToEdit;
    private String editMareDataStallion;
    /**
     * Cover type code copied from the edited record; 0 means no record or no type, and then
     * setToggleButtonsFromMareData is skipped.
     */
    private int editMareCoverType;
    /**
     * Due time in seconds; it becomes the check, tease, cover, flush or transfer due timestamp
     * depending on purpose.
     */
    private long coverDueTSPassed  = 0;
    private Horse horse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateTimeUtils = new DateTimeUtils(this);
        setContentView(R.layout.activity_visiting);

        stallionText = findViewById(R.id.stallionEditText);
        // The sire list is sorted alphabetically in place before it backs the autocomplete
        // dropdown.
        List<String> stallionList = HorseDB.getInstance().getSires(UserDetails.getInstance().getFarmCode());
        Collections.sort(stallionList);
        ArrayAdapter<String> stallionAdapter
                = new ArrayAdapter<>(this, R.layout.spinner_item, stallionList);
        stallionText.setAdapter(stallionAdapter);

        selectedButtonDrawable = getDrawable(R.drawable.repro_grey_rounded_button_border2);
        notSelectedButtonDrawable = getDrawable(R.drawable.repro_grey_rounded_no_border_button);
        View mareDataEdit = findViewById(R.id.button_mare_data_header_edit);
        // The header's edit button is hidden because the mare data is itself being edited here.
        mareDataEdit.setVisibility(View.GONE);

        mareDataToEdit = getIntent().getParcelableExtra(MARE_DATA);
        if (mareDataToEdit != null) {
            editMareDataStallion = mareDataToEdit.getStallion();
            editMareCoverType    = mareDataToEdit.getCoverType();
        }
        // The default is now divided by 1000, so it is in seconds like every other timestamp here.
        // getExtras() is dereferenced, so the intent must carry extras.
        coverDueTSPassed = getIntent().getExtras().getLong("EDIT_MARE_COVER_DUE", System.currentTimeMillis()/1000);

        notesDB = NotesDB.getInstance();

        // A missing extra falls back to 0; a null result skips the switch, leaving no
        // purpose-based default.
        purpose = SelectMareActivity.AddHorsePurpose.fromInteger(getIntent().getIntExtra("ADD_HORSE_PURPOSE", 0));
        if (purpose != null) {
            switch (purpose) {
                case CheckList:
                case CoverList:
                case TeaseList:
                case HorseDetailsScreen:
                    selectedButton = findViewById(R.id.button_natural_cover);
                    break;
                case InseminationList:
                    selectedButton = findViewById(R.id.button_artificial);
                    break;
                case FlushList:
                    selectedButton = findViewById(R.id.button_embryo);
                    break;
                case TransferList:
                    selectedButton = findViewById(R.id.button_recipient);
                    // selectOption is called rather than only assigning, so the recipient header
                    // colour and hidden stallion field apply at once.
                    selectOption(selectedButton);
                    break;
                case OocyteList:
                    selectedButton = findViewById(R.id.button_oocyte_donor);
                    break;
                default:
                    break;
            }
        }

        String microchip = getIntent().getExtras().getString("microchip");
        setMareData(mareDataToEdit);
        setTitle(microchip);
        // The horse is only read later when an edited record has a cover type that is neither
        // fixed nor AI-only, so it must exist in that case.
        horse = HorseDB.getInstance().getHorse(microchip);

        // Only CheckList and HorseDetailsScreen let the user change cover type. Every other
        // purpose, including a null one, locks all five buttons.
        if (purpose != SelectMareActivity.AddHorsePurpose.CheckList && purpose != SelectMareActivity.AddHorsePurpose.HorseDetailsScreen) {
            findViewById(R.id.button_natural_cover).setEnabled(false);
            findViewById(R.id.button_artificial).setEnabled(false);
            findViewById(R.id.button_embryo).setEnabled(false);
            findViewById(R.id.button_recipient).setEnabled(false);
            findViewById(R.id.button_oocyte_donor).setEnabled(false);

        }

        // Restrictions from the edited record are applied after the purpose ones: a fixed type
        // locks everything, AI-only leaves only the artificial and embryo buttons usable, and
        // otherwise the breed picks the default.
        if (mareDataToEdit != null) {
            if (mareDataToEdit.isCoverTypeFixed()) {
                findViewById(R.id.button_natural_cover).setEnabled(false);
                findViewById(R.id.button_artificial).setEnabled(false);
                findViewById(R.id.button_embryo).setEnabled(false);
                findViewById(R.id.button_recipient).setEnabled(false);
                findViewById(R.id.button_oocyte_donor).setEnabled(false);
            } else if (mareDataToEdit.isCoverTypeAIOnly()) {
                findViewById(R.id.button_natural_cover).setEnabled(false);
                findViewById(R.id.button_recipient).setEnabled(false);
                findViewById(R.id.button_oocyte_donor).setEnabled(false);
            } else {
                // A null breed falls to the else branch and defaults to natural cover.
                if (horse.getBreed() != null  && (!horse.getBreed().equals("Thoroughbred") && !horse.getBreed().equals("TB"))) {
                    // Non-thoroughbreds default to artificial insemination
                    selectedButton = findViewById(R.id.button_artificial);
                } else {
                    selectedButton = findViewById(R.id.button_natural_cover);
                }
            }

            if (mareDataToEdit.isRecipient()) { setRecipientHeaderColour(); }
        }

        if (editMareDataStallion != null) { stallionText.setText(editMareDataStallion); }
        if (editMareCoverType != 0) { setToggleButtonsFromMareData(); }
        if (selectedButton != null) { selectedButton.setBackground(selectedButtonDrawable); }

    }

    /**
     * Maps stored cover codes to buttons; both 8 and 16 select the recipient button. Any other
     * value, such as 32, leaves the current selection unchanged.
     */
    public void setToggleButtonsFromMareData() {
        if (editMareCoverType == 1) {
            selectOption(findViewById(R.id.button_natural_cover));
        } else if (editMareCoverType == 2) {
            selectOption(findViewById(R.id.button_artificial));
        } else if (editMareCoverType == 4) {
            selectOption(findViewById(R.id.button_embryo));
        } else if (editMareCoverType == 8 || editMareCoverType == 16) {
            selectOption(findViewById(R.id.button_recipient));
        } else if (editMareCoverType == 64) {
            selectOption(findViewById(R.id.button_oocyte_donor));
        }
    }

    /**
     * Resets the previous button's background before highlighting v, so only one button looks
     * selected.
     */
    public void selectOption(View v) {
        if (selectedButton != null) { selectedButton.setBackground(notSelectedButtonDrawable); }
        v.setBackground(selectedButtonDrawable);
        selectedButton = v;

        // Recipient records have no stallion. INVISIBLE hides the field but keeps its layout
        // space, and the header colour comes from the base-class helpers.
        if (selectedButton.getId() == R.id.button_recipient) {
            setRecipientHeaderColour();
            stallionText.setVisibility(View.INVISIBLE);
        } else {
            setHeaderColour();
            stallionText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Takes a View parameter, as a click handler does. Everything except stallion and cover type
     * is read from the launching intent's extras, not from views.
     */
    public void saveMareData(View view) {
        Intent intent = getIntent();

        String farm = UserDetails.getInstance().getFarmCode();
        long modified = System.currentTimeMillis() / 1000L;
        
        // get all data
        String microchip = intent.getStringExtra("microchip");
        boolean isCovered = intent.getBooleanExtra("COVERED", false);
        // The cover date is only taken when COVERED is true, otherwise it is 0.
        long coverDate = isCovered ? intent.getLongExtra("COVERED_TS", 0) : 0;
        // -1 means no scan result; the pregnancy rules at the end treat it apart from 0 and 1.
        int scannedInFoal = intent.getIntExtra("SCANNED_IN_FOAL", -1);
        int stitched = 0;
        if (intent.getBooleanExtra("STICHED", false)) {
            // Stitched holds a seconds timestamp: an edited record keeps its value, a new one gets
            // now. Math.toIntExact throws ArithmeticException if the seconds exceed int range.
            stitched = mareDataToEdit != null ? mareDataToEdit.getStitched() : Math.toIntExact(modified);
        }
        // Default 2 is neither of the values 0 and 1 that the pregnancy and note logic treat as a
        // fetal sexing result.
        int fetalSexing = intent.getIntExtra("FETAL_SEXING", 2);
        boolean isMaiden = intent.getBooleanExtra("MAIDEN", false);
        long foalingDate = intent.getLongExtra("LAST_FOALED_TS", 0);
        long abortDate = intent.getLongExtra("LAST_ABORTED_TS", 0);
        int prevFoals = intent.getIntExtra("PREVIOUS_FOALS", 0);
        int coverType = 0;

        // If there's no data so far and we're adding a new record
        if (mareDataToEdit == null) {
            coverType = getCoverTypeSelected();
        }
        // If the coverType on the record is not fixed then get selected cover type
        else if (!mareDataToEdit.isCoverTypeFixed()) { coverType = getCoverTypeSelected(); }
        // Otherwise if we have a record with a fixed cover type then use it
        else { coverType = mareDataToEdit.getCoverType(); }

        String stallion;

        // Recipients always save an empty stallion, whatever text is in the field.
        if (coverType == MareData.RECIPIENT) {
            stallion = "";
        } else {
            stallion = stallionText.getText().toString().trim();
        }

        boolean update = false;

        // A record found for this microchip means the save is an update rather than an insert.
        if (ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), HorseDrugDB.getInstance(), false) != null) {
            update = true;
        }

        // Create core MareData object
        MareData mareData;
        if (mareDataToEdit != null) {
            // The snapshot is taken before any setter below runs, so the stored original reflects
            // the record as it was before editing.
            mareDataToEdit.setOriginalData(mareDataToEdit.toComparableString());
            mareData = mareDataToEdit;
        } else {
            mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), HorseDrugDB.getInstance(), false);
        }
        // With no stored record, a fresh one is built. A second lookup, using the overload without
        // the false argument, can still mark the save as an update.
        if (mareData == null) {
            mareData = new MareData(microchip, farm, isCovered ? 1 : 0, coverDate,
                    scannedInFoal,stitched, fetalSexing, isMaiden ? 1 : 0, foalingDate, prevFoals, stallion, coverType, abortDate);

            // Check if a record already exists
            if (ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), HorseDrugDB.getInstance()) != null) {
                update = true;
            }
        }
        // Else if farm has changed, create a new MareData object
        else if (!Objects.equals(mareData.getFarm(), UserDetails.getInstance().getFarmCode())) {
            mareData = new MareData(microchip, farm, isCovered ? 1 : 0, coverDate,
                    scannedInFoal,stitched, fetalSexing, isMaiden ? 1 : 0, foalingDate, prevFoals, stallion, coverType, abortDate);
        }

        // The stallion is applied even for inserts, since the constructors above already set it
        // but a reused record may not.
        mareData.setStallion(stallion);

        // On update, every field from the extras overwrites the stored value, not only the ones
        // that differ.
        if (update) {
            mareData.setUpdatedTS(modified);
            mareData.setCoverType(coverType);
            mareData.setScannedInFoal(scannedInFoal);
            mareData.setCovered(isCovered ? 1 : 0);
            mareData.setCoverTS(coverDate);
            mareData.setFetalSexing(fetalSexing);
            mareData.setMaiden(isMaiden ? 1 : 0);
            mareData.setLastFoaledTS(foalingDate);
            mareData.setAborted(abortDate);
            mareData.setPrevFoals(prevFoals);
            mareData.setStitched(stitched);
        }

        // If this record came from List of Mares to Check
        if (purpose == SelectMareActivity.AddHorsePurpose.CheckList) {
            mareData.setCheckTS(coverDueTSPassed);
            mareData.setUpdatedTS(modified);
        }

        // If this record came from List of Mares to Tease
        if (purpose == SelectMareActivity.AddHorsePurpose.TeaseList) {
            mareData.setUpdatedTS(modified);
            mareData.setTeaseTimeLabel(CoverTime.Immediately.getValue());
            mareData.setCoverType(MareData.NATURAL_COVER);
            mareData.setCoverTypeFixed(true);
            mareData.setTeaseDueTS(coverDueTSPassed);
        }

        // If this record came from the insemination list
        if (purpose == SelectMareActivity.AddHorsePurpose.InseminationList) {
            mareData.setUpdatedTS(modified);
            mareData.setTeaseTimeLabel(CoverTime.Immediately.getValue());
            mareData.setCoverType(MareData.ARTIFICIAL_INSEMINATION);
            mareData.setCoverTypeFixed(true);
            mareData.setCoverDueTS(coverDueTSPassed);
        }

        // If this record is on our cover list then force availability of coverage
        if (purpose == SelectMareActivity.AddHorsePurpose.CoverList) {
            mareData.setUpdatedTS(modified);
            mareData.setTeaseTimeLabel(CoverTime.Today.getValue());
            mareData.setCoverType(MareData.NATURAL_COVER);
            mareData.setCoverTypeFixed(true);
            mareData.setCoverDueTS(coverDueTSPassed);
        }

        // If this record is on our FLUSH list then force availability of flushing
        if (purpose == SelectMareActivity.AddHorsePurpose.FlushList) {
            mareData.setUpdatedTS(modified);
            mareData.setFlushTimeLabel(CoverTime.Today.getValue());
            mareData.setCoverType(MareData.DONOR);
            mareData.setCovered(1);
            mareData.setCoverTypeFixed(true);
            mareData.setCoverDueTS(0);
            mareData.setFlushDueTS(coverDueTSPassed);
            // Ovulation is placed seven days (604800 s) before the flush due time. For example,
            // due 1,000,000 gives ovulated 395,200.
            mareData.setOvulatedTS(coverDueTSPassed-(86400*7));
        }

        // If this record is on our TRANSFER list then force availability of transfer
        if (purpose == SelectMareActivity.AddHorsePurpose.TransferList) {
            mareData.setUpdatedTS(modified);
            mareData.setTransferTimeLabel(CoverTime.Today.getValue());
            mareData.setCoverType(MareData.RECIPIENT);
            mareData.setCoverTypeFixed(true);
            mareData.setCoverDueTS(0);
            mareData.setTransferDueTS(coverDueTSPassed);
            // Ovulation is placed four days (345600 s) before the transfer due time. For example,
            // due 1,000,000 gives 654,400.
            mareData.setOvulatedTS(coverDueTSPassed-(86400*4));
        }

        // If this record is on our OOCYTE list then force availability of ovum pick up
        if (purpose == SelectMareActivity.AddHorsePurpose.OocyteList) {
            mareData.setUpdatedTS(modified);
            mareData.setCoverTimeLabel(CoverTime.Today.getValue());
            mareData.setCoverType(MareData.OOCYTE_DONOR);
            mareData.setCoverTypeFixed(true);
            mareData.setCoverDueTS(coverDueTSPassed);
        }

        // Auto-set pregnant status based on covered status / fetal sexing / ultrasound result
        if ((isCovered) && (fetalSexing == 0 || fetalSexing == 1 || scannedInFoal == 1)) {
                mareData.setPregnant(1);
        } else if ((!isCovered || scannedInFoal==0)) {
            mareData.setCovered(0);
            mareData.setPregnant(0);
            // A recipient added from the transfer list keeps the ovulation set for that list.
            if (purpose != SelectMareActivity.AddHorsePurpose.TransferList) {
                mareData.setOvulatedTS(0);
            }
            mareData.setCoverTS(0);
        } else if (scannedInFoal == -1) {
            mareData.setPregnant(0) ;
        }

        // Save mare data
        saveData(mareData, update);

    }

    /**
     * Shows a cancelable dialog with an empty message; only the OK button goes on to save, calling
     * saveData with the same arguments.
     */
    private void showNote(MareData mareData, boolean update) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage("")
                .setPositiveButton(R.string.ok, (dialogIfProceed, id) -> {
                    dialogIfProceed.cancel();
                    saveData(mareData, update);
                });
        dialog.create().show();
    }

    /**
     * The first four button ids give 1, 2, 4 and 8, and any other id gives 64. selectedButton must
     * be non-null.
     */
    private int getCoverTypeSelected() {
        return selectedButton.getId() == R.id.button_natural_cover ? 1 :
                selectedButton.getId() == R.id.button_artificial ? 2 :
                        selectedButton.getId() == R.id.button_embryo ? 4 :
                                selectedButton.getId() == R.id.button_recipient ? 8 : 64;
    }

    /**
     * Only non-empty notes are stored locally, but a sync for the mare's microchip is requested
     * once per list entry, empty or not. An empty list requests no sync.
     */
    private void saveNotesToDB(ArrayList<Note> notes , MareData mareData){
        for (int i = 0; i < notes.size(); i++) {
            if (!notes.get(i).getNote().isEmpty()) {
                notesDB.addToLocalDB(this, notes.get(i), 0);
            }
            notesDB.syncNotes(Collections.singletonList(mareData.getMicrochip()));
        }
    }

    /**
     * For updates, nothing is written unless the record reports a change, but the result is still
     * returned below.
     */
    private void saveData(MareData mareData, boolean update) {
        // Only save new records or records that have changed
        if (!update || mareData.hasChanged()) {
            // Save notes
            saveNotesToDB(generateNote(mareData), mareData);
            // HFM entries are only added when a new record is covered or the covered status
            // changed to covered. AI-only records get an insemination entry, others a cover entry.
            if ((mareDataToEdit == null && mareData.isCovered()) || (mareData.hasCoveredChanged() && mareData.isCovered())){
                if (mareData.isArtificialInseminationOnly()) {
                    //A.I. Used
                    addInseminatedHfmEntry(mareData);
                } else {
                    addCoveredHfmEntry(mareData);
                }
                saveHfmData(mareData);
            }
            // Update core record
            if (update) {
                // The local write comes first, then syncRecords pushes the records to the server.
                ReproDB.getInstance().updateMareData(mareData, false);
            } else {
                ReproDB.getInstance().addToLocalDB(mareData);
            }
            // Update server
            ReproDB.getInstance().syncRecords();
        }

        // Always return intent to calling activity
        Intent intent = getIntent();
        intent.putExtra(MARE_DATA, mareData);
        setResult(RESULT_OK, intent);
        // Finishes any child activity this screen started with request code 10000, then
        // onBackPressed closes this screen with the result set.
        finishActivity(10000);
        onBackPressed();
    }

    private boolean mareDataHasChanged(MareData mareData) {
        String dbData = mareData.getOriginalData();
        if (dbData.length() == 0) { return false; }
        return false;
    }

    private void addCoveredHfmEntry(MareData mareData) {
        // The entry is dated at the record's cover time, and its display name is a localised
        // format string filled with the stallion.
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(this, MareData.HFMProcedure.HFM_COVER, UserDetails.getInstance().getName(),
                mareData.getCoverTS(), null, UserDetails.getInstance());
        hfmEntry.setOverrideName(String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this,R.string.bred_by_stallion), mareData.getStallion()));
        // The entry is added under the label "Insemination", while the insemination entry below
        // uses "Cover".
        mareData.addHfmEntry(hfmEntry, "Insemination");
    }

    private void addInseminatedHfmEntry(MareData mareData) {
        HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(this, MareData.HFMProcedure.HFM_INSEMINATION, UserDetails.getInstance().getName(),
                mareData.getCoverTS(),null, UserDetails.getInstance());
        // The stallion name here comes from this activity's mareData field, not from the
        // parameter.
        hfmEntry.setOverrideName(String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this, R.string.insemination_from_stallion), this.mareData.getStallion()));
        mareData.addHfmEntry(hfmEntry, "Cover");
    }
    
    // Generate notes describing the entered mare data
    private ArrayList<Note> generateNote(MareData mareData) {
        StringBuilder noteString = new StringBuilder();
        ArrayList<Note> notes    = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        int coverType;
        // The cover type is chosen the same way as in saveMareData, but from the passed record's
        // fixed flag.
        if (!mareData.isCoverTypeFixed()) {
            coverType = getCoverTypeSelected();
        } else {
            coverType = mareData.getCoverType();
        }

        // Parts are appended with leading spaces and trailing commas. The covered or inseminated
        // word is prefixed only if something was appended, so with no stallion, scan, stitching or
        // sexing there is no prefix.
        if (mareData.isCovered()) {
            if (mareData.getStallion().length() > 0)                 { noteString.append(" by "); noteString.append(mareData.getStallion()); }
            if (mareData.getScannedInFoal() == 1)                   { noteString.append(" ").append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.in_foal)).append(","); }
            if (mareData.getStitched() != 0)                { noteString.append(" ").append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.stitched)).append(","); }
            if (mareData.getFetalSexing() == 0 ||  mareData.getFetalSexing() == 1 ) {
                noteString.append(" ").append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, mareData.getFetalSexing() == 0 ? R.string.colt                     : R.string.reproFilly)).append(" ");
                noteString.append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.predicted_by_fetal_sexing));
            }

            if (noteString.length() > 0) {
                // Donor records count as inseminated in the note wording, like artificial
                // insemination.
                if (coverType == MareData.ARTIFICIAL_INSEMINATION || coverType == MareData.DONOR) {
                    noteString.insert(0, LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.inseminated));
                } else {
                    noteString.insert(0, LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.covered));
                }
            }
            // A cover time more than 10800 s (three hours) before now marks the note as backdated.
            // This is appended even when nothing else was, and fixEndOfString can add a second
            // marker based on the check time.
            if ((now - mareData.getCoverTS()) > 10800) { noteString.append(" ").append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.brackets_backdated)); }
            String newString = fixEndOfString(noteString.toString(), mareData, now);
            noteString = new StringBuilder(newString);
            if (noteString.length() > 0) {
                // Covered notes are dated at the cover time, not at now. Math.toIntExact(now)
                // throws once the seconds exceed int range.
                notes.add(new Note(mareData.getMicrochip(), noteString.toString(), UserDetails.getInstance().getName(),
                        mareData.getCoverTS(), false, 0 , 0, null, 0,
                        Math.toIntExact(now), NoteCategory.REPRO_NOTE));
            }
        } else {
            // A non-maiden mare with a foaling date gets a separate foaling note dated at that
            // date. It does not pass through fixEndOfString, so it gets no period.
            if (mareData.getMaiden() == 0 && mareData.getLastFoaledTS() > 0) {
                String foalNoteString = LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.foaled);
                if ((now - mareData.getLastFoaledTS()) > 10800) { foalNoteString = foalNoteString + " " +
                        LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.brackets_backdated); }
                notes.add(new Note(mareData.getMicrochip(), foalNoteString, UserDetails.getInstance().getName(),
                        mareData.getLastFoaledTS(), false, 0 , 0, null, 0,
                        Math.toIntExact(now), NoteCategory.REPRO_NOTE));
            }

            if (mareData.getStallion().length() > 0) {
                noteString.append(noteString.length() > 0 ? " " : "");
                noteString.append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.visiting)).append(" ");
                noteString.append(mareData.getStallion()); }
            if (mareData.getPrevFoals() > 0) {
                noteString.append(String.format(Locale.getDefault(), " %d ", mareData.getPrevFoals()));
                noteString.append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, mareData.getPrevFoals() == 1 ? R.string.previous_foal : R.string.previous_foals)).append(",");
            }
            if (mareData.getStitched() != 0)                { noteString.append(" ").append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.stitched)).append(","); }
            // The maiden prefix is only added when some other detail was written.
            if ((noteString.length() > 0) && (mareData.getMaiden() == 1)) { noteString.insert(0, LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.maiden_mare) + ","); }
            String newString = fixEndOfString(noteString.toString(), mareData, now);
            noteString = new StringBuilder(newString);
            if (noteString.length() > 0) {
                // The note is dated at the in-progress check time when one is set, otherwise now.
                long noteDate = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : now;
                notes.add(new Note(mareData.getMicrochip(), noteString.toString(), UserDetails.getInstance().getName(),
                        noteDate, false, 0 , 0, null, 0,
                        Math.toIntExact(now), NoteCategory.REPRO_NOTE));
            }
        }
        return notes;
    }

    /**
     * Removes at most one trailing comma and ends a non-empty string with a period. For example,
     * "A, B," becomes "A, B." while empty input stays empty.
     */
    private String fixEndOfString(String inputString, MareData mareData, long now) {
        StringBuilder newString = new StringBuilder(inputString);
        if (newString.toString().endsWith(","))
            newString.setLength(newString.length()-1);

        if (newString.length() > 0){
            newString.append(".");
        }

        long noteDate = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : now;

        // With no check time, noteDate equals now and nothing is appended. A check time over three
        // hours old appends the backdated marker, even to an empty string.
        if ((now - noteDate) > 10800){
            newString.append(LanguageUtils.getFarmLocalisedString(VisitingActivity.this, R.string.brackets_backdated));
        }

        return newString.toString();
    }

}
