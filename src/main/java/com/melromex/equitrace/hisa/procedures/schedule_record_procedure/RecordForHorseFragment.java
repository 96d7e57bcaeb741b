/*
 * Records a procedure for one or more horses, either inside the multi-step recording activity or
 * as a standalone dialog for a single pending procedure. In activity mode, per-horse entries are
 * built from the form and kept in a map keyed by microchip; navigation and pausing save the shown
 * horse before another is loaded, and Done passes the map to the parent activity. In dialog mode,
 * Done writes the form straight into the supplied Procedure, saves it to the procedure, notes and
 * HFM stores, and fires the callback. The procedure's position in the localized name list decides
 * which form fields are shown.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.HfmDB;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One of the two init overloads must run before the view is created, since onCreateView reads
 * horses, procedureIndex and perHorse.
 */
public class RecordForHorseFragment extends Fragment {
    /**
     * Each constant is the position of that procedure's name in the array from getProceduresArray;
     * for example, the x-ray string sits at position 6.
     */
    public static final int PROCEDURE_FARRIER = 1;
    public static final int PROCEDURE_DENTAL = 2;
    public static final int PROCEDURE_XRAY = 6;
    private static final int PROCEDURE_VET_EXAM = 0;
    private static final int PROCEDURE_ENDOSCOPY = 3;
    private static final int PROCEDURE_FOAL_EXAM = 4;
    private static final int PROCEDURE_FOAL_IGG = 5;
    private static final int PROCEDURE_BLOOD_WORK = 12;
    private static final int PROCEDURE_SHOCKWAVE = 7;
    private static final int PROCEDURE_SURGERY = 8;
    private static final int PROCEDURE_VET_INSPECTION = 9;
    private static final int PROCEDURE_OTHER = 10;
    private static final int PROCEDURE_ULTRASOUND = 11;
    /**
     * Stays -1 when the procedure name matches no entry in the localized list, so no field rule
     * that tests for a specific procedure will match.
     */
    private int procedureIndex = -1;
    private RecordProcedureActivity parent;
    private ArrayList<Horse> horses;
    /**
     * perHorse gives each horse its own form with previous/next navigation; isDialog is set only
     * by the single-horse init overload.
     */
    private boolean perHorse, isDialog;
    private String procedureName;
    /**
     * Unix time in seconds, written into each procedure as the time it was given.
     */
    private long procedureDate;
    private TextView recordProcedureTextView, horseNameTextView;
    private TextView resultsTextView, numOfPlatesTextView, structureTextView;
    private TextView conditionTreatedTextView, resultsDescriptionTextView, limbsTextView;
    private LinearLayout previousNextButtonsLayout, limbsLayout;
    private EditText descriptionEditText, resultsEditText;
    private EditText numOfPlatesEditText, structureEditText, conditionTreatedEditText;
    private Button nextHorseButton, previousButton, doneButton, clearButton;
    private ToggleButton leftForeToggleButton, leftHindToggleButton;
    private ToggleButton rightForeToggleButton, rightHindToggleButton;
    /**
     * Position in horses of the horse whose values the form currently shows.
     */
    private int index;
    private ProcedureRecordedCallback callback;
    private Context context;
    private Procedure procedureObj;
    /**
     * Entries keyed by microchip, so horses with the same microchip share one entry; it fills only
     * in activity mode.
     */
    private Map<String, Procedure> horseProcedure = new HashMap<>();
    private AutoCompleteTextView vetAutocomplete;
    /**
     * Loaded only when the vet row is shown, which is the same case in which
     * getAndStorePreviousVet is reached.
     */
    private ArrayList<String> previousVetsList;

    /**
     * Activity mode: copies the parent's selected horses in the set's iteration order and starts
     * at the first one.
     */
    public void init(RecordProcedureActivity parent, String procedure, boolean perHorse) {
        this.parent = parent;
        this.perHorse = perHorse;
        procedureName = procedure;
        horses = new ArrayList<>(parent.getSelectedHorseSet());
        index = 0;
        // Uses the activity's timestamp when it is positive, otherwise the current time in
        // seconds.
        procedureDate = parent.ts > 0 ? parent.ts : System.currentTimeMillis() / 1000L;
        String[] proceduresArray = getProceduresArray(parent.getApplicationContext());
        // The name is matched against the localized strings, so procedureIndex depends on the
        // current locale's string resources.
        for (int i = 0; i < proceduresArray.length; i++) {
            if (Objects.equals(procedure, proceduresArray[i])) {
                procedureIndex = i;
                break;
            }
        }
    }

    /**
     * Dialog mode: one horse and an existing Procedure to complete; the date is always the current
     * time, and parent stays null, which routes donePressed to the direct-save path.
     */
    public void init(Context context, Horse horse, Procedure procedure, boolean perHorse, ProcedureRecordedCallback callback) {
        this.context = context;
        isDialog = true;
        this.perHorse = perHorse;
        procedureName = procedure.getName();
        procedureObj = procedure;
        horses = new ArrayList<>();
        horses.add(horse);
        index = 0;
        procedureDate = System.currentTimeMillis() / 1000L;
        this.callback = callback;
        String[] proceduresArray = getProceduresArray(context);
        for (int i = 0; i < proceduresArray.length; i++) {
            if (Objects.equals(procedureName, proceduresArray[i])) {
                procedureIndex = i;
                break;
            }
        }
    }

    /**
     * The order of this array defines the PROCEDURE_* constants; inserting or reordering entries
     * changes which fields every procedure shows.
     */
    public String[] getProceduresArray(Context context) {
        return new String[] {
                context.getString(R.string.vet_exam),
                context.getString(R.string.farriery),
                context.getString(R.string.dental),
                context.getString(R.string.endoscopy),
                context.getString(R.string.foal_exam),
                context.getString(R.string.foal_igg),
                context.getString(R.string.x_ray),
                context.getString(R.string.shockwave),
                context.getString(R.string.surgery),
                context.getString(R.string.vet_inspection),
                context.getString(R.string.other),
                context.getString(R.string.ultrasound),
                context.getString(R.string.blood_work)
        };
    }

    /**
     * Inflates the form, sets each field's visibility from the procedure index, and wires the
     * clear, previous, next and done buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View rootView = layoutInflater.inflate(R.layout.fragment_record_for_horse, container, false);

        LinearLayoutCompat vetNameLinearLayout = rootView.findViewById(R.id.vet_name_layout);
        vetAutocomplete = rootView.findViewById(R.id.vet_autocomplete);
        TextView vetTextView = rootView.findViewById(R.id.textView_vet);
        // The vet name row appears only in single-horse dialog mode; its label becomes "Farrier:"
        // or "Dentist:" for those two procedures and otherwise keeps the layout's text.
        if (isDialog && parent == null && horses.size() == 1) {
            if (procedureIndex == PROCEDURE_FARRIER) {
                String str = getString(R.string.farrier);
                vetTextView.setText(String.format("%s:", str));
            }
            else if (procedureIndex == PROCEDURE_DENTAL) {
                String str = getString(R.string.dentist);
                vetTextView.setText(String.format("%s:", str));
            }
            vetNameLinearLayout.setVisibility(View.VISIBLE);
            // Earlier vet names become the autocomplete suggestions.
            previousVetsList = loadPreviousVet();
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),R.layout.spinner_item, previousVetsList);
            vetAutocomplete.setAdapter(adapter);
        }
        else
            vetNameLinearLayout.setVisibility(View.GONE);

        horseNameTextView = rootView.findViewById(R.id.horse_name_text_view);
        horseNameTextView.setVisibility(perHorse ? View.VISIBLE : View.GONE);

        recordProcedureTextView = rootView.findViewById(R.id.record_x_procedure_text_view);
        // Inserts the procedure name into the localized "record X" template.
        recordProcedureTextView.setText(String.format(Locale.getDefault(), getString(R.string.record_x_procedure), procedureName));

        conditionTreatedTextView = rootView.findViewById(R.id.condition_treated_text_view);
        conditionTreatedTextView.setVisibility(showConditionTreated() ? View.VISIBLE : View.GONE);
        conditionTreatedEditText = rootView.findViewById(R.id.condition_treated_edit_text);
        conditionTreatedEditText.setVisibility(showConditionTreated() ? View.VISIBLE : View.GONE);

        limbsTextView = rootView.findViewById(R.id.limbs_text_view);
        limbsTextView.setVisibility(showLimbs() ? View.VISIBLE : View.GONE);
        limbsLayout = rootView.findViewById(R.id.limbs_buttons_layout);
        limbsLayout.setVisibility(showLimbs() ? View.VISIBLE : View.GONE);
        leftForeToggleButton = rootView.findViewById(R.id.left_fore_toggle);
        rightForeToggleButton = rootView.findViewById(R.id.right_fore_toggle);
        leftHindToggleButton = rootView.findViewById(R.id.left_hind_button);
        rightHindToggleButton = rootView.findViewById(R.id.right_hind_button);
        clearButton = rootView.findViewById(R.id.clear_button);
        // Clearing resets only the four limb toggles, not the text fields.
        clearButton.setOnClickListener(view -> clearAll());

        structureTextView = rootView.findViewById(R.id.structure_text_view);
        structureTextView.setVisibility(showStructure() ? View.VISIBLE : View.GONE);
        structureEditText = rootView.findViewById(R.id.structure_edit_text);
        structureEditText.setVisibility(showStructure() ? View.VISIBLE : View.GONE);

        resultsTextView = rootView.findViewById(R.id.results_text_view);
        // The results label also shows for foal IgG, but the results text field appears only for
        // ultrasound.
        resultsTextView.setVisibility(showResultsTextView() ? View.VISIBLE : View.GONE);
        resultsEditText = rootView.findViewById(R.id.results_edit_text);
        resultsEditText.setVisibility(showResults() ? View.VISIBLE : View.GONE);
        numOfPlatesTextView = rootView.findViewById(R.id.num_of_plates_text_view);
        numOfPlatesTextView.setVisibility(showNumOfPlates() ? View.VISIBLE : View.GONE);
        numOfPlatesEditText = rootView.findViewById(R.id.num_of_plates_edit_text);
        numOfPlatesEditText.setVisibility(showNumOfPlates() ? View.VISIBLE : View.GONE);

        resultsDescriptionTextView = rootView.findViewById(R.id.results_description_text_view);
        // For foal IgG the description field shows without its label; shockwave hides both.
        resultsDescriptionTextView.setVisibility(showDescriptionTextView() ? View.VISIBLE : View.GONE);
        descriptionEditText = rootView.findViewById(R.id.description_edit_text);
        descriptionEditText.setVisibility(showDescription() ? View.VISIBLE : View.GONE);

        previousNextButtonsLayout = rootView.findViewById(R.id.previous_next_buttons_layout);
        previousNextButtonsLayout.setVisibility(perHorse ? View.VISIBLE : View.GONE);
        previousButton = rootView.findViewById(R.id.previous_horse_button);
        previousButton.setOnClickListener(view -> prevPressed());
        // Navigation buttons appear only when several horses each get their own form.
        previousButton.setVisibility((perHorse && (horses.size() > 1)) ? View.VISIBLE : View.GONE);
        nextHorseButton = rootView.findViewById(R.id.next_horse_button);
        nextHorseButton.setOnClickListener(view -> nextPressed());
        nextHorseButton.setVisibility((perHorse && (horses.size() > 1)) ? View.VISIBLE : View.GONE);
        doneButton = rootView.findViewById(R.id.confirm_procedure_button);
        doneButton.setText(getDoneButtonText());
        // With several per-horse forms, Done starts INVISIBLE, keeping its space in the layout,
        // and is revealed by nextPressed or prevPressed.
        doneButton.setVisibility((perHorse && (horses.size() > 1)) ? View.INVISIBLE : View.VISIBLE);
        doneButton.setOnClickListener(view -> donePressed());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume returns to the first horse and reloads any values already stored for it.
        setupScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the shown horse's values so leaving the screen does not lose them; this does
        // nothing in dialog mode.
        storeProcedure();
    }

    public void setupScreen() {
        // Resets to the first horse; the values shown before are not saved here.
        index = 0;
        fillFields();
    }

    /**
     * Hidden for vet exam, foal IgG, vet inspection and blood work; an unmatched index of -1 shows
     * it.
     */
    private boolean showConditionTreated() {
        return ((procedureIndex != PROCEDURE_VET_EXAM) &&
                (procedureIndex != PROCEDURE_FOAL_IGG) &&
                (procedureIndex != PROCEDURE_VET_INSPECTION) &&
                (procedureIndex != PROCEDURE_BLOOD_WORK));
    }

    /**
     * Limb toggles show only for farriery, x-ray, shockwave, surgery, other and ultrasound;
     * jointString depends on this through the layout's visibility.
     */
    private boolean showLimbs() {
        return ((procedureIndex == PROCEDURE_FARRIER) ||
                (procedureIndex == PROCEDURE_XRAY) ||
                (procedureIndex == PROCEDURE_SHOCKWAVE) ||
                (procedureIndex == PROCEDURE_SURGERY) ||
                (procedureIndex == PROCEDURE_OTHER) ||
                (procedureIndex == PROCEDURE_ULTRASOUND));
    }

    private boolean showStructure() {
        return ((procedureIndex == PROCEDURE_XRAY) ||
                (procedureIndex == PROCEDURE_SURGERY) ||
                (procedureIndex == PROCEDURE_OTHER) ||
                (procedureIndex == PROCEDURE_ULTRASOUND));
    }

    private boolean showDescriptionTextView() {
        return ((procedureIndex != PROCEDURE_SHOCKWAVE) && (procedureIndex != PROCEDURE_FOAL_IGG));
    }

    private boolean showDescription() {
        return ((procedureIndex != PROCEDURE_SHOCKWAVE));
    }

    private boolean showResultsTextView() {
        return ((procedureIndex == PROCEDURE_FOAL_IGG) || (procedureIndex == PROCEDURE_ULTRASOUND));
    }

    private boolean showResults() {
        return (procedureIndex == PROCEDURE_ULTRASOUND);
    }

    private boolean showNumOfPlates() {
        return (procedureIndex == PROCEDURE_XRAY);
    }

    private String getDoneButtonText() {
        // Per-horse entry finishes with "done", while a shared entry continues with "next".
        return getString(perHorse ? R.string.done : R.string.next);
    }

    private void clearAll() {
        leftForeToggleButton.setChecked(false);
        rightForeToggleButton.setChecked(false);
        leftHindToggleButton.setChecked(false);
        rightHindToggleButton.setChecked(false);
    }

    /**
     * Copies the form into the map entry for horses[index], creating the entry on first use.
     */
    private void storeProcedure() {
        if (isDialog || parent == null)
            return;

        Horse horse = horses.get(index);
        Procedure p = horseProcedure.get(horse.getMicrochip());
        if (p == null) {
            p = new Procedure(procedureName);
            p.setMicrochip(horse.getMicrochip());
            p.setHorseHisaId(horse.getHisaID());
            horseProcedure.put(horse.getMicrochip(), p);
        }
        // Date and procedure index are always overwritten, and joints become empty when the limb
        // row is hidden.
        p.setJoints(jointString());
        p.setLastGiven(procedureDate);
        p.setProcedureIndex(procedureIndex);
        // An empty structure or condition field keeps any value already held for this horse. The
        // result, built from results and description, is always written, even when empty.
        if (structureEditText.getText().length() > 0)
            p.setStructure(structureEditText.getText().toString());
        if (conditionTreatedEditText.getText().length() > 0)
            p.setCondition(conditionTreatedEditText.getText().toString());
        // A number of plates that does not parse is skipped, and any earlier count stays.
        if (numOfPlatesEditText.getText().length() > 0) {
            try {
                p.setNumberXrayPlates(Integer.parseInt(numOfPlatesEditText.getText().toString()));
            }
            catch (Exception ignore) {}
        }
        // Results and description are joined with "; ", so "clear" and "mild swelling" become
        // "clear; mild swelling"; either alone is kept as is.
        StringBuilder descr = new StringBuilder();
        if (resultsEditText.length() > 0)
            descr.append(resultsEditText.getText().toString());
        if (descriptionEditText.length() > 0)
            descr.append(descr.length() > 0 ? "; " : "").append(descriptionEditText.getText().toString());
        p.setResult(descr.toString());
    }

    /**
     * Loads the entry for horses[index] into the form, or blanks the form when that horse has
     * none.
     */
    private void fillFields() {
        Horse horse = horses.get(index);
        Procedure p = horseProcedure.get(horse.getMicrochip());
        clearAll();
        // The stored result already holds the results text, so that field starts empty.
        resultsEditText.setText("");
        if (p != null) {
            String[] joints = p.getJoints();
            if (joints != null) {
                for (String joint : joints) {
                    // Stored joints are compared case-insensitively with the same short limb
                    // strings that jointString writes.
                    if (joint.equalsIgnoreCase(getString(R.string.left_fore_short)))
                        leftForeToggleButton.setChecked(true);
                    if (joint.equalsIgnoreCase(getString(R.string.right_fore_short)))
                        rightForeToggleButton.setChecked(true);
                    if (joint.equalsIgnoreCase(getString(R.string.left_hind_short)))
                        leftHindToggleButton.setChecked(true);
                    if (joint.equalsIgnoreCase(getString(R.string.right_hind_short)))
                        rightHindToggleButton.setChecked(true);
                }
            }
            structureEditText.setText(p.getStructure());
            // The combined result returns into the description field, so saving again without
            // edits stores the same text.
            descriptionEditText.setText(p.getResult());
            conditionTreatedEditText.setText(p.getCondition());
            // A plate count of zero or less shows as an empty field.
            numOfPlatesEditText.setText(p.getNumberXrayPlates() > 0 ? String.valueOf(p.getNumberXrayPlates()) : "");
        }
        else {
            structureEditText.setText("");
            descriptionEditText.setText("");
            conditionTreatedEditText.setText("");
            numOfPlatesEditText.setText("");
        }
        horseNameTextView.setText(horse.nonBlankName());
    }

    private void nextPressed() {
        storeProcedure();
        // Wraps from the last horse to the first; with three horses, index 2 becomes 0.
        index = (index + 1) % horses.size();
        fillFields();
        // Done appears once entries exist for all horses but the one now shown; with three horses,
        // after two presses horses 0 and 1 are stored, 2 >= 2, and Done shows while the third
        // horse is on screen. It is never hidden again.
        if (horseProcedure.size() >= horses.size() - 1)
            doneButton.setVisibility(View.VISIBLE);
    }

    private void prevPressed() {
        storeProcedure();
        // Wraps from the first horse to the last.
        index--;
        if (index < 0)
            index = horses.size() - 1;
        fillFields();
        // Here Done needs an entry for every horse, including the one now shown.
        if (horseProcedure.size() >= horses.size())
            doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the stored limb list, such as "LF:RH" from the localized short names, in
     * fore-then-hind, left-then-right order, with ":" between names.
     */
    private String jointString() {
        if (limbsLayout.getVisibility() == View.GONE)
            return "";

        ArrayList<String> joints = new ArrayList<>();
        if (leftForeToggleButton.isChecked())
            joints.add(getString(R.string.left_fore_short));
        if (rightForeToggleButton.isChecked())
            joints.add(getString(R.string.right_fore_short));
        if (leftHindToggleButton.isChecked())
            joints.add(getString(R.string.left_hind_short));
        if (rightHindToggleButton.isChecked())
            joints.add(getString(R.string.right_hind_short));
        return String.join(":", joints);
    }

    /**
     * Single-horse dialog mode saves the Procedure directly; any other case hands the collected
     * entries to the parent activity.
     */
    private void donePressed() {
        if (isDialog && parent == null && horses.size() == 1) {
            // The treatment id is read before any setter runs, so the HFM entry gets the id the
            // procedure held on entry.
            long treatmentId = procedureObj.getTreatmentId();
            procedureObj.setLastGiven(procedureDate);
            if (structureEditText.getText().length() > 0)
                procedureObj.setStructure(structureEditText.getText().toString());
            if (conditionTreatedEditText.getText().length() > 0)
                procedureObj.setCondition(conditionTreatedEditText.getText().toString());
            StringBuilder descr = new StringBuilder();
            if (resultsEditText.length() > 0)
                descr.append(resultsEditText.getText().toString());
            if (descriptionEditText.length() > 0) {
                descr.append(descr.length() > 0 ? "; " : "");
                descr.append(descriptionEditText.getText().toString());
            }
            procedureObj.setProcedureIndex(procedureIndex);
            // Unlike storeProcedure, this result is trimmed, and the plate count is taken only for
            // x-ray.
            procedureObj.setResult(descr.toString().trim());
            procedureObj.setHorseHisaId(horses.get(0).getHisaID());
            procedureObj.setUser(UserDetails.getInstance().getName());
            if ((procedureIndex == PROCEDURE_XRAY) && numOfPlatesEditText.getText().length() > 0) {
                try {
                    procedureObj.setNumberXrayPlates(Integer.parseInt(numOfPlatesEditText.getText().toString()));
                }
                catch (Exception ignore) {}
            }
            procedureObj.setJoints(jointString());
            // Also moves the entered vet to the top of the saved suggestions; an empty field saves
            // an empty vet and leaves the suggestions unchanged.
            procedureObj.setVet(getAndStorePreviousVet());
            // The pending record is updated before the timestamp is set to now, and the
            // administered copy is inserted only after that.
            procedureObj.updateForNextRepeat(false);
            ProcedureDB db = ProcedureDB.getInstance();
            db.updatePendingProcedure(procedureObj, false);
            procedureObj.setTs(System.currentTimeMillis() / 1000L);
            db.insertAdministeredProcedure(procedureObj, UserDetails.getInstance().getFarmCode(), false);
            NotesDB notesDB = NotesDB.getInstance();
            notesDB.addToLocalDB(context, procedureObj.createNote(procedureObj.getMicrochip(), procedureObj.getUser()), -1);
            HfmEntry hfmEntry = new HfmEntry(procedureObj, UserDetails.getInstance().getName(), treatmentId);
            // The HFM entry counts in hundredths, so 3 plates become 300; a count that does not
            // parse leaves the entry's default.
            if ((procedureIndex == PROCEDURE_XRAY) && numOfPlatesEditText.getText().length() > 0) {
                try {
                    hfmEntry.setOccurrencesX100(100 * Integer.parseInt(numOfPlatesEditText.getText().toString()));
                }
                catch (Exception ignore) {}
            }
            HfmDB hfmDB = HfmDB.getInstance();
            hfmDB.addToLocalDB(hfmEntry, -1, UserDetails.getInstance().getFarmCode());
            hfmDB.syncData();
            callback.onProcedureRecorded();
        }
        else {
            recordResults();
            parent.openRecordResultsScreen();
        }
    }

    /**
     * Without per-horse entry, the one on-screen form is stored once for each horse, since the
     * fields are not reloaded between passes, so every horse gets the same values; index ends on
     * the last horse.
     */
    private void recordResults() {
        if (!perHorse) {
            for (int i=0; i<horses.size(); i++) {
                index = i;
                storeProcedure();
            }
        }
        else
            storeProcedure();
        // The parent receives the live map, not a copy.
        parent.resultsRecorded(horseProcedure);
    }

    private ArrayList<String> loadPreviousVet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Names are stored as one preference string separated by "|"; the split escapes the pipe
        // because split takes a regex.
        String prev = prefs.getString("previousVets", null);
        if (prev == null)
            return new ArrayList<>();

        String[] arr = prev.split("\\|");
        ArrayList<String> prevVets = new ArrayList<>(Arrays.asList(arr));
        // Adds a "-" entry to lists shorter than eight; storePreviousVet removes it before saving.
        if (prevVets.size() < 8)
            prevVets.add("-");
        return prevVets;
    }

    private String getAndStorePreviousVet() {
        String vet = vetAutocomplete.getText().toString();
        if ((vet == null) || (vet.length() == 0))
            return "";

        // A case-insensitive duplicate is removed so the new spelling moves to the front instead
        // of appearing twice.
        for (int i=0; i<previousVetsList.size(); i++) {
            if (previousVetsList.get(i).compareToIgnoreCase(vet) == 0) {
                previousVetsList.remove(i);
                break;
            }
        }
        previousVetsList.add(0, vet);
        storePreviousVet(previousVetsList);
        return vet;
    }

    private void storePreviousVet(ArrayList<String> prevVets) {
        // Drops the "-" entry, then removes at most one name from the end; a saved list of four
        // plus "-" plus a new name becomes five, then four again.
        prevVets.removeIf("-"::equals);
        if (prevVets.size() > 4)
            prevVets.remove(prevVets.size() - 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Joined with "|" to match the split in loadPreviousVet; apply writes asynchronously.
        String prev = TextUtils.join("|", prevVets);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousVets", prev);
        editor.apply();
    }
}
