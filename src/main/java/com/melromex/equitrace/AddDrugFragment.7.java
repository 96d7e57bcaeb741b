package com.melromex.equitrace;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.utils.TimeUtils;
import com.melromex.equitrace.vaccines.ChooseDateForMedicationDialogFragment;
import com.melromex.equitrace.vaccines.ChooseRepeatDelayCallback;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for choosing a drug's dose, units, route and frequency for one horse, then recording it
 * as given now or backdated. Timestamps here are in seconds since the epoch.
 */
public class AddDrugFragment extends Fragment {

    private MareData mareData;
    private boolean backDate = false;
    private Button selectedDose;
    private Button selectedUnits;
    private Button selectedRoute;
    private ChooseDateForMedicationDialogFragment chooseDateForMedicationDialogFragment;
    private Button selectedFrequency;
    private String customLabel;
    private FragmentActivity activity;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private boolean drugAdministered;
    private HorseDrugDB horseDrugDB;
    private String microchip;
    private Map<String, Integer> frequencyIds = new HashMap<>();

    /**
     * Last values returned by the date/repeat dialog. They are passed back into the dialog when it
     * is reopened, so it starts from the previous choice.
     */
    long delayDate;
    boolean delayStart;
    int repeat;
    int repeatDays;
    int repeatInterval;
    int prolonged;
    long untilDate;

    /**
     * Lets a custom button's selection logic be run from code, as the repeat dialog does when it
     * forces q24h.
     */
    public interface CustomButtonClickListener extends View.OnClickListener {
        void executeClick(Button button);
    }

    /**
     * Marks the "once" button selected and opens the repeat dialog. Its result is copied into the
     * pending drug and into the fields above.
     */
    void openFrequencySettingsLambda(Button frequencyOnceButton, Button frequencyCustomButton, Spinner frequencySpinner, CustomButtonClickListener frequencyCustomButtonClickListener, TextView repeatLabel, View v) {
        setSelectedButton(frequencyOnceButton, v);

        chooseDateForMedicationDialogFragment = new ChooseDateForMedicationDialogFragment(activity, delayDate, repeat, repeatDays, repeatInterval, prolonged, untilDate, selectedHorsePendingAdminDrug.isNotificationsForRepeats(), selectedHorsePendingAdminDrug.isNotificationsForStart(), backDate, new ChooseRepeatDelayCallback() {
            @Override
            public void donePressed(long dt, int repeat, int repeatDays, int repeatInterval, int prolonged, long untilDate, boolean notificationsForRepeats, boolean notificationsForStart) {
                // A repeat chosen while frequency is still "once" switches the drug to q24h before
                // the repeat settings are applied. frequencyIds must hold a "q24h" entry for the
                // spinner lookup.
                if(repeat != 0 && selectedHorsePendingAdminDrug.getFrequency().compareToIgnoreCase("once") == 0){
                    frequencyCustomButton.setText("q24h");
                    frequencySpinner.setSelection(frequencyIds.get(frequencyCustomButton.getText().toString()));
                    frequencyCustomButtonClickListener.executeClick(frequencyCustomButton);
                }
                selectedHorsePendingAdminDrug.setRepeat(repeat);
                selectedHorsePendingAdminDrug.setProlonged(prolonged);
                selectedHorsePendingAdminDrug.setNotificationsForRepeats(notificationsForRepeats);
                selectedHorsePendingAdminDrug.setNotificationsForStart(notificationsForStart);
                // Frequencies between 1 and 24 hours with no day count still get a one-day course.
                if(repeatDays == 0 && selectedHorsePendingAdminDrug.frequencyInHours() > 1 && selectedHorsePendingAdminDrug.frequencyInHours() < 24){
                    selectedHorsePendingAdminDrug.setDuration(1);
                }else{
                    selectedHorsePendingAdminDrug.setDuration(repeatDays);
                }
                // The order of the following steps matters: later duration writes override earlier
                // ones. prolonged 1 always ends with 4000, whatever repeat is.
                if(prolonged == 3){
                    selectedHorsePendingAdminDrug.setUntilTS(untilDate);
                }
                if(repeat == -4 || repeat == -5){
                    // The stored day count is scaled by the interval, e.g. 2 and 7 give 14.
                    selectedHorsePendingAdminDrug.setRepeatDays(repeatDays * repeatInterval);
                }
                if(repeat == -1){
                    selectedHorsePendingAdminDrug.setDuration(repeatDays);
                    selectedHorsePendingAdminDrug.setRepeatDays(repeatDays);
                }else if(prolonged == 2){
                    selectedHorsePendingAdminDrug.setDuration(400);
                }
                if(repeat == -6){
                    // For repeat -6 the dialog's repeatDays value is kept as a weekday mask, not a
                    // day count.
                    selectedHorsePendingAdminDrug.setWeekDayMask(repeatDays);
                }
                if(prolonged == 1){
                    selectedHorsePendingAdminDrug.setDuration(4000);
                }
                AddDrugFragment.this.repeatDays = repeatDays;
                AddDrugFragment.this.repeatInterval = repeatInterval;
                AddDrugFragment.this.prolonged = prolonged;
                AddDrugFragment.this.delayDate = dt;
                AddDrugFragment.this.untilDate = untilDate;
                AddDrugFragment.this.repeat = repeat;

                // Both sides are cut to midnight, so only a start on a later calendar day delays
                // the course. That start is moved to the first treatment hour of that day.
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
                // cancelPressed may run when no dialog has been created.
                if(chooseDateForMedicationDialogFragment != null) {
                    chooseDateForMedicationDialogFragment.dismiss();
                }
                updateRepeatLabel(repeatLabel);
            }
        });
        chooseDateForMedicationDialogFragment.show(getChildFragmentManager(), ChooseDateForMedicationDialogFragment.TAG);
    }

    private void setRepeatOff(View view) {
        setSelectedButton(view.findViewById(R.id.repeat_on_edit), view.findViewById(R.id.repeat_off));
    }

    private void setRepeatOnShowRepeat(View view) {
        setSelectedButton(view.findViewById(R.id.repeat_off), view.findViewById(R.id.repeat_on_edit));
    }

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

    private void updateDrugUnits(Button newUnitsButton, TextView doseLabel, boolean isCustom, Button customUnitsButton, TextView amountTitle) {
        setSelectedButton(selectedUnits, newUnitsButton);
        this.selectedUnits = newUnitsButton;
        selectedHorsePendingAdminDrug.setUnit(newUnitsButton.getText().toString());
        updateDoseLabel(doseLabel);
        setCustomLabel(isCustom, customUnitsButton, selectedHorsePendingAdminDrug.getUnit());
        updateWithdrawalTime();
        updateAmountTitle(amountTitle, selectedHorsePendingAdminDrug.getUnit());
    }

    private void updateDrugRoute(Button newRouteButton, TextView doseLabel, boolean isCustom, Button customRouteButton) {
        setSelectedButton(selectedRoute, newRouteButton);
        this.selectedRoute = newRouteButton;
        selectedHorsePendingAdminDrug.setRoute(newRouteButton.getText().toString());
        updateDoseLabel(doseLabel);
        setCustomLabel(isCustom, customRouteButton, selectedHorsePendingAdminDrug.getRoute());
    }

    private void updateDrugFrequency(Button newFrequencyButton, TextView doseLabel, boolean isCustom, Button customFrequencyButton) {
        setSelectedButton(selectedFrequency, newFrequencyButton);
        this.selectedFrequency = newFrequencyButton;
        String frequencyNTimesPerDay = newFrequencyButton.getText().toString();
        // Bare numbers become q-hour codes, e.g. "8" becomes "q8h". "once" and values already
        // starting with "q" are kept as they are.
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

    private void setCustomLabel(boolean isCustom, Button customDoseButton, String value) {
        if(!isCustom){
            customDoseButton.setText(customLabel);
            // Leaving a custom route also resets the intra-uterine option.
            if(customDoseButton.getId() == R.id.route_custom){
                setIntraUterineUncheckedAndClickable();
            }
        }else{
            customDoseButton.setText(value);
        }
    }

    /**
     * unselect is null on the first selection, when nothing was selected before.
     */
    private void setSelectedButton(View unselect, View select) {
        if(unselect != null) {
            unselect.setBackgroundResource(R.drawable.border);
        }
        select.setBackgroundResource(R.drawable.border_selected);
    }

    /**
     * Records a dose at treatmentDate. For a repeated course it also fills in every dose that
     * would have fallen due since then, stopping at an hour before now.
     */
    public void giveBackdated(long treatmentDate, boolean repeated) {
        long currentTime = System.currentTimeMillis()/1000L;
        long timeToSet = System.currentTimeMillis()/1000L;
        if(!repeated) {
            recordAdministeredDrug(treatmentDate, true, true, System.currentTimeMillis()/1000L, treatmentDate);
        }else{
            selectedHorsePendingAdminDrug.setStartDate(treatmentDate);
            long startOfDayTS = MareData.startOfHourOfDay(selectedHorsePendingAdminDrug.getStartDate(), 0);
            long lastDoseDate = selectedHorsePendingAdminDrug.getStartDate();
            // Course end in seconds, e.g. 5 days adds 432000.
            long endDate = treatmentDate + (selectedHorsePendingAdminDrug.getDuration() * 86400L);
            // Dose cap for the course, e.g. 5 days at q8h gives 15. A frequency of 0 makes the
            // double division infinite, and the int cast then yields Integer.MAX_VALUE.
            int maxDoses = (int) Math.floor(selectedHorsePendingAdminDrug.getDuration() * 24.0 / selectedHorsePendingAdminDrug.frequencyInHours());

            // The treatment itself counts as the first dose. timeToSet then grows by one per
            // record, so each record gets a distinct, ascending value.
            recordAdministeredDrug(treatmentDate, false, false, currentTime, treatmentDate);
            timeToSet++;
            // With no duration, only the treatment times on the start day are considered.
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
                // Successive days are 24 hours apart for sub-daily frequencies and one full
                // interval apart otherwise, e.g. q48h gives 172800.
                int intervalBetweenGivingDays = (24 * 3600);
                if (selectedHorsePendingAdminDrug.frequencyInHours() < 24) {
                    intervalBetweenGivingDays = 24 * 3600;
                } else {
                    intervalBetweenGivingDays = 3600 * selectedHorsePendingAdminDrug.frequencyInHours();
                }
                int hourlyFrequency = 0;

                if (selectedHorsePendingAdminDrug.frequencyInHours() > 0) {
                    // Doses per day by integer division, e.g. q8h gives 3 and q5h gives 4.
                    // Frequencies over 24 hours give 0.
                    hourlyFrequency = 24 / selectedHorsePendingAdminDrug.frequencyInHours();
                }
                // A single treatment hour with several doses a day: later doses are generated by
                // stepping from that hour by the frequency.
                if (selectedHorsePendingAdminDrug.getTreatmentTimesArray().size() == 1 && hourlyFrequency > 1) {
                    int timeToStart = selectedHorsePendingAdminDrug.getListOfTreatmentTimes()[0];
                    // doseNum starts at 1 because the treatment dose is already recorded.
                    int totalDoses = hourlyFrequency * selectedHorsePendingAdminDrug.getDuration();
                    int doseNum = 1;
                    long compareDose = treatmentDate;
                    long startDate = treatmentDate;
                    boolean firstDayDone = false;
                    // The day loop runs one day past the duration, since the first generated dose
                    // can shift into the next day.
                    for (int day = 0; day <= selectedHorsePendingAdminDrug.getDuration(); day++) {
                        if (doseNum >= totalDoses) {
                            break;
                        }
                        for (int i = 0; i < hourlyFrequency; i++) {
                            if (doseNum >= totalDoses) {
                                break;
                            }
                            if (doseNum == 1 && !firstDayDone) { //do this on the first dose
                                // Treatment before the scheduled hour takes that slot, so the next
                                // dose is one interval after it. For example, a treatment at 06:00
                                // with an 08:00 start and q8h gives 16:00.
                                if (startDate < TimeUtils.startOfHourOfDay(compareDose, timeToStart)) { //startDate < compare dose
                                    startDate = TimeUtils.startOfHourOfDay(compareDose, timeToStart + selectedHorsePendingAdminDrug.frequencyInHours());
                                    firstDayDone = true;
                                } else if (startDate > TimeUtils.startOfHourOfDay(compareDose, timeToStart)) {
                                    // Treatment after the scheduled hour: slots are tried one
                                    // interval apart until one falls after the treatment.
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
                            // A dose in the future ends both loops. Setting day to the duration
                            // makes the outer loop's increment exit it.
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
                    int dayNum = 1;
                    long lastGivenDate = treatmentDate;
                    boolean firstDayDone = false;
                    for (int x = 0; x < selectedHorsePendingAdminDrug.getDuration(); x++) {
                        for (String hour : selectedHorsePendingAdminDrug.getTreatmentTimesArray()) {
                            long doseTime;
                            // Frequencies of 24 hours or more that are not whole days, e.g. q36h,
                            // are chained from the last given dose and ignore the treatment hours.
                            if (selectedHorsePendingAdminDrug.frequencyInHours() >= 24 && selectedHorsePendingAdminDrug.frequencyInHours() % 24 != 0) {
                                doseTime = lastGivenDate + (selectedHorsePendingAdminDrug.frequencyInHours() * 3600L);
                            } else {
                                doseTime = startOfDayTS + Integer.parseInt(hour) * 3600L + (intervalBetweenGivingDays * (long) x);
                            }
                            long threshold = lastDoseDate + ((doseTime - lastDoseDate) * 65L) / 100L;
                            if (dayNum == 1 && !firstDayDone) {
                                firstDayDone = true;
                                // On the first day, a daily-aligned slot later than the treatment
                                // is treated as covered by the treatment and is not recorded.
                                if ((selectedHorsePendingAdminDrug.frequencyInHours() < 24 || selectedHorsePendingAdminDrug.frequencyInHours() % 24 == 0) && lastGivenDate < (startOfDayTS + Integer.parseInt(hour) * 3600L + (intervalBetweenGivingDays * (long) x))) {
                                    lastGivenDate = doseTime;
                                    continue;
                                }
                            }
                            // Besides the 65% gap rule, a dose must be an hour in the past, inside
                            // the course, and under the dose cap.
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
            // The course is kept as pending, with reminders, only if it runs past now. Doses
            // already in the past were recorded above.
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
            horseDrugDB.syncRecords(null);
            ReproDB.getInstance().syncRecords();
            HfmDB.getInstance().syncData();
            NotesDB.getInstance().syncNotes(null);
        }
        handleDrugAdministeredRecordNotes();
    }

    public void giveNow() {
        // Guards against recording the same drug twice from repeated taps.
        if(drugAdministered){
            return;
        }
        // A true result means administration must not proceed yet.
        if(checkReasonForAdministration()){
            return;
        }
        String drugLabel = String.format(Locale.ENGLISH, "%s %s", selectedHorsePendingAdminDrug.getName(), getDoseLabel(selectedHorsePendingAdminDrug));
        String message = getString(R.string.giveNowDrug).replace("${drug_placeholder}", drugLabel);
        // Yes sits on the negative button and Cancel on the positive one, so the negative handler
        // is the one that records.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.administerDrug)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        long ts = System.currentTimeMillis()/1000L;
                        // A check in progress supplies the dose time, so the dose matches that
                        // check rather than the current clock.
                        if(mareData != null && mareData.getInProgressCheckTS() > 0) {
                            ts = mareData.getInProgressCheckTS();
                        }
                        drugAdministered = true;
                        recordAdministeredDrug(ts, true, true);
                        handleDrugAdministeredRecordNotes();
                    }
                }).setPositiveButton(R.string.cancel, null).create().show();
    }

}
