/*
 * Shows a summary of the drugs about to be recorded for the selected horses, lets the user change
 * the date, and writes one administered-drug record per horse and drug when they confirm. The
 * constructor works out each horse's withdrawal days up front into two index-aligned lists held by
 * the parent activity, one to edit and one to keep as the original. donePressed later compares the
 * two to decide whether to store an override. The parent's ts (in seconds) is the shared
 * administration time: the date picker changes it and recording reads it. Each record is written
 * with sync off, and one sync of every database follows once all records are written.
 */
package com.melromex.equitrace.vaccines;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.HfmDB;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.ScannerManager;
import com.melromex.equitrace.UsState;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.treatments.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class RecordMedicationResultsFragment extends Fragment {
    private static final int MEDICATION_LIST_LENGTH = 20;
    /**
     * Owns all the state shared across the flow (selected horses and drugs, withdrawal maps, ts,
     * vet), which this fragment reads and writes directly.
     */
    private RecordMedicationActivity parent;
    TextView medicationResultDescriptionTextView;
    Button procedureDateButton;
    DateTimeUtils dateTimeUtils;
    TextView drugsTextView;
    Button seeNamesOfHorsesButton;
    Button editThisDateButton;
    Button confirmButton;
    Button cancelAndStartOverButton;

    public RecordMedicationResultsFragment(RecordMedicationActivity recordMedicationActivity) {
        this.parent = recordMedicationActivity;
        // Runs in the constructor, so withdrawals are worked out from the horses and drugs
        // selected at the moment this fragment is built.
        initialiseWithdrawals();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View mainView = layoutInflater.inflate(R.layout.fragment_record_medication_results, container, false);

        dateTimeUtils = new DateTimeUtils(parent);
        medicationResultDescriptionTextView = mainView.findViewById(R.id.medication_result_description_text_view);
        // With one horse a fixed string is used; otherwise the count fills the format, e.g. 3
        // horses gives the plural text with 3.
        medicationResultDescriptionTextView.setText(parent.getSelectedHorseSet().size() == 1 ?
                getString(R.string.one_horse_recorded_as_having_received) :
                String.format(Locale.getDefault(), getString(R.string.x_horses_recorded_as_having_received), parent.getSelectedHorseSet().size()));

        drugsTextView = mainView.findViewById(R.id.medication_result_drugs_text_view);
        StringBuilder sb = new StringBuilder();
        // Joins drug names with ", " and no trailing separator, e.g. three drugs A, B, C give "A,
        // B, C".
        for (int i = 0; i < parent.getSelectedDrugs().size(); i++) {
            HorsePendingAdminDrug drug = parent.getSelectedDrugs().get(i);
            sb.append(drug.getName());
            if (i != parent.getSelectedDrugs().size() - 1) {
                sb.append(", ");
            }
        }
        drugsTextView.setText(sb);

        setMedicationResultDescriptionTextView();

        procedureDateButton = mainView.findViewById(R.id.medication_date_button);
        procedureDateButton.setOnClickListener(v -> setScheduleDate());
        // ts is held in seconds, so it is multiplied by 1000 for the millisecond formatter.
        procedureDateButton.setText(String.format(Locale.getDefault(), getString(R.string.on_x), dateTimeUtils.formatFullDate(parent.ts * 1000)));

        seeNamesOfHorsesButton = mainView.findViewById(R.id.see_the_names_of_the_horses_button);
        seeNamesOfHorsesButton.setText(String.format(Locale.getDefault(), getString(R.string.see_the_names_of_the_x_horses), parent.getSelectedHorseSet().size()));
        seeNamesOfHorsesButton.setOnClickListener(view -> showHorseListProcedureDialog());

        editThisDateButton = mainView.findViewById(R.id.edit_this_date_button);
        editThisDateButton.setOnClickListener(v -> setScheduleDate());

        cancelAndStartOverButton = mainView.findViewById(R.id.cancel_and_start_over_button);
        cancelAndStartOverButton.setOnClickListener(v -> parent.finish());
        confirmButton = mainView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(v -> donePressed());
        return mainView;
    }

    /**
     * For each selected horse it applies that horse's rule set first, because the withdrawal call
     * below reads horse.getRulesSet() and the horse's rules state. Entry i of each list belongs to
     * getSelectedDrugs().get(i).
     */
    private void initialiseWithdrawals() {
        HorseDB horseDB = HorseDB.getInstance();
        HorseDrugDB drugDB = HorseDrugDB.getInstance();
        ReproDB reproDB = ReproDB.getInstance();

        for (Horse horse : parent.getSelectedHorseSet()) {
            drugDB.applyRulesToHorse(horse);
            if (horse.isFemale()) {
                MareData mareData = reproDB.mareDataForHorse(horse.getMicrochip(), horseDB, drugDB);
                if (mareData != null) {
                    // Only female horses with stored repro data get a repro string; others keep
                    // what they had.
                    horse.setReproString(mareData.nextBreedingCheck(parent));
                }
            }
            ArrayList<Integer> withdrawals = new ArrayList<>();
            ArrayList<Integer> originalWithdrawals = new ArrayList<>();
            // Both lists are put into the maps before they are filled, so they fill in place
            // inside the maps.
            parent.getWithdrawalsForHorse().put(horse.getMicrochip(), withdrawals);
            parent.getOriginalWithdrawalsForHorse().put(horse.getMicrochip(), originalWithdrawals);
            for (HorsePendingAdminDrug drug : parent.getSelectedDrugs()) {
                int withdrawalDays = drug.getDrugObject().regulatoryWithdrawal(doseCount(drug), drug, horse, horse.getRulesSet(), UsState.getStateByCode(horse.getRulesSetState()), true).getWithdrawal();
                withdrawals.add(withdrawalDays);
                // The same value goes into both lists; only the editable list may change later,
                // which is how donePressed spots a user edit.
                originalWithdrawals.add(withdrawalDays);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are read again on each resume, so they follow the parent's current horse set.
        setMedicationResultDescriptionTextView();
        seeNamesOfHorsesButton.setText(String.format(Locale.getDefault(), getString(R.string.see_the_names_of_the_x_horses), parent.getSelectedHorseSet().size()));
    }

    private void setMedicationResultDescriptionTextView() {
        medicationResultDescriptionTextView.setText(parent.getSelectedHorseSet().size() == 1 ?
                getString(R.string.one_horse_recorded_as_having_received) :
                String.format(Locale.getDefault(), getString(R.string.x_horses_recorded_as_having_received), parent.getSelectedHorseSet().size()));
    }

    /**
     * Only the date can change: the hour and minute already in ts are kept and reapplied to the
     * picked day.
     */
    private void setScheduleDate() {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(parent.ts * 1000);

        final int day = calendar.get(Calendar.DATE);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (view, year1, month1, dayOfMonth) ->
        {
            Calendar newCalendar = Calendar.getInstance();
            // Clearing first leaves seconds and milliseconds at zero, so the new ts lands on a
            // whole minute.
            newCalendar.clear();
            newCalendar.set(year1, month1, dayOfMonth, hour, minute);

            parent.ts = newCalendar.getTime().getTime() / 1000;
            procedureDateButton.setText(String.format(Locale.getDefault(), getString(R.string.on_x), dateTimeUtils.formatFullDate(newCalendar.getTime().getTime())));}
        , year, month, day);

        // Dates after the current moment cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    /**
     * Every horse gets one record for every selected drug. Each record gets its own time by adding
     * a counter to the chosen start, and its own ts counting up from five seconds before now. E.g.
     * 2 horses and 3 drugs give six records at start+0 to start+5.
     */
    private void donePressed() {
        long startingTs = parent.ts;
        long ts = (System.currentTimeMillis() / 1000) - 5;
        int counter = 0;
        for (Horse horse : parent.getSelectedHorseSet()) {
            for (int i = 0; i < parent.getSelectedDrugs().size(); i++) {
                HorsePendingAdminDrug drug = parent.getSelectedDrugs().get(i);
                ArrayList<Integer> withdrawals = parent.getWithdrawalsForHorse().get(horse.getMicrochip());
                ArrayList<Integer> originalWithdrawals = parent.getOriginalWithdrawalsForHorse().get(horse.getMicrochip());
                // An override is stored only when the edited withdrawal differs from the computed
                // one; otherwise 0 is set, because the same drug object is reused for every horse.
                if (!Objects.equals(withdrawals.get(i), originalWithdrawals.get(i))) {
                    drug.setOverrideWithdrawal(withdrawals.get(i));
                } else {
                    drug.setOverrideWithdrawal(0);
                }
                // sync and pending are both false here; syncing is done once for all records after
                // the loop.
                recordAdministeredDrug(drug, horse, startingTs + counter, false, false, ts);
                ts++;
                counter++;
            }
        }

        HorseDrugDB.getInstance().syncRecords(null);
        ReproDB.getInstance().syncRecords();
        NotesDB.getInstance().syncNotes(null);
        HfmDB.getInstance().syncData();
        // The plural message is shown when there is more than one drug or more than one horse.
        String message = parent.getSelectedDrugs().size() > 1 || parent.getSelectedHorseSet().size() > 1 ? parent.getString(R.string.treatments_saved) : parent.getString(R.string.treatment_saved);
        Toast.makeText(parent, message, Toast.LENGTH_LONG).show();
        parent.finish();
    }

    private void showHorseListProcedureDialog() {
        parent.openHorseListMedicationFragment();
    }

    /**
     * Fills the shared drug object for this horse and date, inserts it, then adds a linked note,
     * updates the stored treatment times and repro state, and adds an Hfm entry keyed by the new
     * record's id.
     */
    private void recordAdministeredDrug(HorsePendingAdminDrug drug, Horse horse, long selectedDate, boolean sync, boolean pending, long ts) {
        long now = System.currentTimeMillis() / 1000;
        boolean backdated = false;
        // A date more than 120 seconds before now counts as backdated, which changes the note's
        // time and text below.
        if (selectedDate < now - 120) {
            backdated = true;
        }
        drug.setMicrochip(horse.getMicrochip());
        drug.setStartDate(selectedDate);
        drug.setGivenDate(selectedDate);
        drug.setUpdated(selectedDate);
        drug.setTs(ts);
        drug.setEdit("");
        drug.setEditedBy("");
        drug.setDeleted(0);
        drug.setEditedTS(0L);
        drug.calculateAndSetEndDate();
        drug.setAdministeredTS(selectedDate);
        drug.setLatitude((float) ScannerManager.getInstance().privacyLatitude());
        drug.setLongitude((float) ScannerManager.getInstance().privacyLongitude());
        drug.setHorseHisaId(horse.getHisaID());

        // Custom drugs are also saved to the recent custom drug list kept in preferences.
        if (drug.isCustomDrug()) {
            storeCustomDrug(drug);
        }
        HorseDrugDB db = HorseDrugDB.getInstance();
        UserDetails userDetails = UserDetails.getInstance();
        drug.setUser(userDetails.getName());
        drug.setVet(parent.vet);
        if (HisaUtils.isUSA(getContext())) {
            drug.setVetHisaId(parent.vetHISAId);
        }
        if (drug.getDrugObject().isJointDrug()) {
            drug.setNotes(drug.getJointsString());
        }
        drug.setHorseHisaId(horse.getHisaID());
        long administeredHorseDrugId = db.insertAdministeredHorseDrug(drug, false);
        // A backdated record's note uses the chosen date as its time; otherwise null is passed and
        // the note uses the current time.
        saveNotesToDB(drug, horse, administeredHorseDrugId, backdated ? selectedDate : null, sync);

        // Record when this treatment was last given
        drug.setLastGiven(selectedDate);

        if (pending) {
            db.insertPendingHorseDrug(drug, false);
        }
        // Store the treatment times for this drug
        userDetails.updateTreatmentTimesForDrug(drug.getFrequency(), drug.getPk(), drug.getTreatmentTimesString());


        if (drug.getDrugObject().isNotOvulatedDrug()) {
            ReproDB.getInstance().setMareNotOvulated(drug.getMicrochip());
        }

        HfmEntry entry = new HfmEntry(drug.getMicrochip(), UserDetails.getInstance().getName(), selectedDate, administeredHorseDrugId, drug);
        HfmDB.getInstance().addToLocalDB(entry, -1, UserDetails.getInstance().getFarmCode());
    }


    /**
     * Copies the user's dose, route, frequency and units onto the drug object, then saves it to
     * the stored list. Removing before putting moves an existing name to the end of the insertion
     * order, so the entry at index 0 is always the one used least recently.
     */
    private void storeCustomDrug(HorsePendingAdminDrug drug) {
        drug.getDrugObject().setDrugName(drug.getName());
        drug.getDrugObject().setDose1(drug.getAmount());
        drug.getDrugObject().setCustomRoute(drug.getRoute());
        drug.getDrugObject().setFrequency1(drug.getFrequency());
        drug.getDrugObject().setDoseUnits(drug.getUnit());
        Map<String, Drug> customDrugs = getPreviousCustomDrugsMap();
        customDrugs.remove(drug.getDrugObject().getDrugName());
        customDrugs.put(drug.getDrugObject().getDrugName(), drug.getDrugObject());
        ArrayList<String> customDrugList = new ArrayList<>();
        for (Drug previousDrug : customDrugs.values()) {
            customDrugList.add(previousDrug.encodeAsCustomDrug());
        }
        storeCustomDrugs(customDrugList);
    }

    /**
     * Rebuilds the stored list in saved order. Each entry is decoded onto a clone of drug id 1,
     * which serves as a template. With the same name twice, the later entry's data wins and the
     * earlier position is kept.
     */
    private Map<String, Drug> getPreviousCustomDrugsMap() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String encodedCustomDrugListStr = prefs.getString("customDrugList", null);
        if (encodedCustomDrugListStr == null) {
            return new HashMap<>();
        }
        // The split pattern is escaped because "|" is a regex alternation character.
        String[] customDrugsEncoded = encodedCustomDrugListStr.split("\\|");
        Map<String, Drug> result = new LinkedHashMap<>();
        for (String drugEncoded : customDrugsEncoded) {
            Drug drug = DrugsDB.getInstance(null).getDrugById(1).clone();
            drug.decodeAsCustomDrug(drugEncoded);
            result.put(drug.getDrugName(), drug);
        }
        return result;
    }

    /**
     * Keeps at most MEDICATION_LIST_LENGTH entries: 21 after an add becomes 20 by dropping the
     * first, least recent entry.
     */
    private void storeCustomDrugs(ArrayList<String> customDrugList) {
        // At most one entry is dropped, the oldest, first in the list. Each call adds no more than
        // one new name.
        if (customDrugList.size() > MEDICATION_LIST_LENGTH) {
            customDrugList.remove(0);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String encodedCustomDrugListStr = TextUtils.join("|", customDrugList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("customDrugList", encodedCustomDrugListStr);
        editor.apply();
    }

    private void saveNotesToDB(HorsePendingAdminDrug drug, Horse horse, long administeredHorseDrugId, Long backdateTime, boolean sync) {
        long now = System.currentTimeMillis() / 1000;
        // The note's time follows the backdate when there is one, so it sorts with the treatment
        // and not with the moment of saving.
        long timestamp = backdateTime != null ? backdateTime : now;
        String drugString = drug.noteString(drug.getDrugObject());
        String noteString = backdateTime != null ? drugString + LanguageUtils.getFarmLocalisedString(getActivity(), R.string.brackets_backdated) : drugString;
        // No note is saved when the drug gives an empty note string and there is no backdate.
        if (!noteString.isEmpty()) {
            Note note = new Note(horse.getMicrochip(), noteString, UserDetails.getInstance().getName(), timestamp, false, administeredHorseDrugId, 0, null, 0, 0, NoteCategory.STANDARD_NOTE);
            NotesDB.getInstance().addToLocalDB(getActivity(), note, 0);
            if (sync) {
                NotesDB.getInstance().syncNotes(Collections.singletonList(horse.getMicrochip()));
            }
        }
    }

    /**
     * Doses are duration days times 24, divided by the frequency in hours, using integer division.
     * E.g. 5 days every 12 hours gives 10; 1 day every 48 hours gives 0. A "once" or empty
     * frequency counts as one dose.
     */
    private static int doseCount(HorsePendingAdminDrug drug) {
        int frequencyInHours = frequencyInHours(drug);
        if (frequencyInHours == 0) {
            return 1;
        }
        return drug.getDuration() * 24 / frequencyInHours;
    }

    private static int frequencyInHours(HorsePendingAdminDrug drug) {
        String frequency = drug.getFrequency();
        // Empty or "once" (any case) returns 0, which doseCount reads as a single dose.
        if (frequency.length() == 0 || frequency.compareToIgnoreCase("once") == 0) {
            return 0;
        } else if (StringUtils.isIntegerNumeric(frequency)) {
            return Integer.parseInt(frequency);
        } else {
            // Any other value is taken to be a number wrapped in one character at each end, e.g.
            // "(12)" gives 12.
            return Integer.parseInt(frequency.substring(1, frequency.length() - 1)); // Get rid of brackets
        }
    }

}
