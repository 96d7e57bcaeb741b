package com.melromex.equitrace;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.treatments.ConditionTreatedDialog;
import com.melromex.equitrace.treatments.StringUtils;
import java.util.Collections;
import java.util.Locale;

/**
 * Screen for giving or scheduling a drug for one horse. All stored timestamps here are in seconds,
 * and everything acts on selectedHorsePendingAdminDrug.
 */
public class AddDrugFragment extends Fragment {

    // Activity
    private FragmentActivity activity;
    private ConditionTreatedDialog conditionTreatedDialog;
    private ViewGroup parentView;

    // DB
    private HorseDrugDB horseDrugDB;
    private NotesDB notesDB;

    // Selected data
    private Drug selectedDrug;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private MareData mareData;

    // User data
    private UserDetails userDetails;
    private DateTimeUtils dateTimeUtils;

    // Horse info
    private Horse horse;
    private String microchip;
    private String jointsString;

    // Flag to mark if a drug has been given through this fragment, ensures it is only ever given once
    private boolean drugAdministered;

    // Auto Complete function
    private AutoCompleteTextView vetEditText;

    // HISA
    private boolean applyHISA;
    private AutoCompleteTextView reasonForAdministrationNote;

    /**
     * Click listener whose click can also be executed directly for a given button.
     */
    public interface CustomButtonClickListener extends View.OnClickListener {
        void executeClick(Button object);
    }

    /**
     * Schedules the selected drug to start later instead of recording it as given. Does nothing
     * once a drug has been administered through this fragment.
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

        // Locale.ENGLISH keeps the dose label's number format the same whatever the device locale
        // is.
        final String drugPlaceholder = String.format(Locale.ENGLISH,
                "%s %s",
                selectedHorsePendingAdminDrug.getName(),
                getDoseLabel(selectedHorsePendingAdminDrug));
        // The start date is stored in seconds, so it is scaled to milliseconds before formatting.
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
                // The reason is read from the text field, which the condition-treated callback
                // fills in before calling back into startAt().
                selectedHorsePendingAdminDrug.setReasonForAdministration(reasonForAdministrationNote.getText().toString());
                selectedHorsePendingAdminDrug.setLatitude((float) ScannerManager.getInstance().privacyLatitude());
                selectedHorsePendingAdminDrug.setLongitude((float) ScannerManager.getInstance().privacyLongitude());

                // A custom drug needs its Drug object attached before it is stored, so the custom
                // definition travels with the record.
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

                selectedHorsePendingAdminDrug.setNotes(notesToAdd());
                storeReasonForAdministration();

                // Without loaded mare data, the mare is found by microchip instead.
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
     * For an ordinary administration, the given time also serves as the record ts and as the
     * original time for the HFM entry.
     */
    private void recordAdministeredDrug(long timeTaken, boolean sync, boolean prescribe) {
        recordAdministeredDrug(timeTaken, sync, prescribe, timeTaken, timeTaken);
    }

    private void recordAdministeredDrug(long timeTaken, boolean sync, boolean prescribe, long studentTS, long originalTimeTaken) {
        final long now = System.currentTimeMillis()/1000;
        // Treated as backdated when given more than two minutes ago
        boolean backDated = timeTaken < now - 120;

        selectedHorsePendingAdminDrug.setStartDate(timeTaken);
        selectedHorsePendingAdminDrug.setGivenDate(timeTaken);
        selectedHorsePendingAdminDrug.setAdministeredTS(timeTaken);
        selectedHorsePendingAdminDrug.setUpdated(timeTaken);
        // Starts as the original given time, and is replaced only when the dose is backdated.
        long hfmTs = originalTimeTaken;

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

        if (backDated) {
            // This runs after the first lookup and replaces its result, so the final HFM ts comes
            // from the record's own microchip and timeTaken.
            hfmTs = horseDrugDB.getSafeTs(selectedHorsePendingAdminDrug.getMicrochip(), timeTaken);
        }

        if (selectedHorsePendingAdminDrug.isCustomDrug()) {
            selectedHorsePendingAdminDrug.setDrugObject(selectedDrug);
            storeCustomDrug(selectedHorsePendingAdminDrug);
        }

        selectedHorsePendingAdminDrug.setUser(userDetails.getName());
        // Counts as scanned if the scan was less than an hour ago
        selectedHorsePendingAdminDrug.setScanned(now - scannedTS < 3600 ? 1 : 0);
        selectedHorsePendingAdminDrug.setVet(getAndStorePreviousVet());
        selectedHorsePendingAdminDrug.calculateAndSetEndDate();

        storeReasonForAdministration();
        selectedHorsePendingAdminDrug.setNotes(notesToAdd());
        selectedHorsePendingAdminDrug.setHorseHisaId(horse.getHisaID());
        // The returned row id links the note saved below to this administration.
        long id = horseDrugDB.insertAdministeredHorseDrug(selectedHorsePendingAdminDrug, false);
        selectedHorsePendingAdminDrug.setLastGiven(timeTaken);

        // Repro flows skip the separate note record.
        if (!fromRepro) {
            // Passing null makes the note use the current time, so only backdated doses keep their
            // given time on the note.
            saveNotesToDB(id, backDated ? timeTaken : null, sync);
        }

        // Prescribing also keeps a pending record, so the course continues after this dose.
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

        // Callers can skip syncing and sync later themselves.
        if (sync) horseDrugDB.syncRecords(null);

        if (selectedDrug.isNotOvulatedDrug()) {
            if (mareData == null) {
                ReproDB.getInstance().setMareNotOvulated(selectedHorsePendingAdminDrug.getMicrochip());
            } else {
                ReproDB.getInstance().setMareNotOvulated(mareData);
            }

            ReproDB.getInstance().syncRecords();
        }

        // Joint drugs need the Drug object on the record before it is copied into the HFM entry
        // below.
        if (selectedDrug.isJointDrug()) {
            selectedHorsePendingAdminDrug.setDrugObject(selectedDrug);
        }

        // Keeps both the real given time and the ts that was adjusted for backdating.
        HfmEntry entry = new HfmEntry(microchip, userDetails.getName(), timeTaken, hfmTs, selectedHorsePendingAdminDrug);

        HfmDB hfmDB = HfmDB.getInstance();
        hfmDB.addToLocalDB(entry, -1, userDetails.getFarmCode());

        hfmDB.syncData();
    }

    /**
     * @return Whether the dialog asking for the reason for administration was shown.
     */
    private boolean checkReasonForAdministration() {
        // When HISA applies, a reason is required. The dialog's callback sets the text and calls
        // giveNow() or startAt() again, and that second call passes this check.
        if (applyHISA && reasonForAdministrationNote.length() == 0) {
            conditionTreatedDialog = new ConditionTreatedDialog(activity, getStartAtTimeString(), getConditionTreatedCallback());
            conditionTreatedDialog.setOnCancelListener(dialog -> ActivityUtils.clearDim(parentView));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(conditionTreatedDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            conditionTreatedDialog.show();
            // The size is applied after show(), so the full width and content height replace the
            // dialog's default size.
            conditionTreatedDialog.getWindow().setAttributes(layoutParams);
            ActivityUtils.applyDim(parentView);

            return true;
        }

        return false;
    }

    private ConditionTreatedDialog.ConditionTreatedCallback getConditionTreatedCallback() {
        return new ConditionTreatedDialog.ConditionTreatedCallback() {
            @Override
            public void giveNow(String s) {
                // The text is set before the call back in, otherwise the same check would open the
                // dialog again.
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
                // Nothing is administered on cancel; only the dim over the parent is removed.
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
                // The chosen past time goes through the backdated path.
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
     * Every edit to the reason field overwrites the pending record's notes with the field's text.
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
                // The watcher can fire before a drug is selected, so edits are ignored until then.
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
        // With joints "L fore" and text "lame", the result is "L fore lame". Empty text still
        // leaves the joints followed by a space.
        String textBoxNotes = reasonForAdministrationNote.getText().toString();
        return selectedDrug.isJointDrug()
                ? String.format("%s %s", jointsString, textBoxNotes)
                : textBoxNotes;
    }

    private void saveNotesToDB(long drugId, Long backdatedTS, boolean sync) {
        // Defaults to the current time in seconds. A backdated note uses the given time instead,
        // adjusted by getSafeTs.
        long TS = System.currentTimeMillis() / 1000;

        if (backdatedTS != null) {
            TS = backdatedTS;
        }

        String note = selectedHorsePendingAdminDrug.noteString(selectedDrug);

        if (backdatedTS != null) {
            // Backdated notes get a localised suffix, so the note text is never left as just the
            // plain string.
            note = note.concat(LanguageUtils.getFarmLocalisedString(activity,R.string.brackets_backdated));
            TS = notesDB.getSafeTs(microchip, TS);
        }
        // An empty note string means nothing is stored or synced.
        if (!note.isEmpty()) {
            Note noteObject = new Note(microchip, note, userDetails.getName(), TS, false, drugId, 0L, null, 0, 0, NoteCategory.STANDARD_NOTE);
            notesDB.addToLocalDB(activity,noteObject, 0);
            if (sync) notesDB.syncNotes(Collections.singletonList(microchip));
        }
    }

    private void setButtonLabel(FrameLayout layoutToHide, Button buttonToHide, String labelObject) {
        // A null or empty label hides the whole layout. The button itself is made visible only
        // when there is a label.
        if (labelObject == null || labelObject.isEmpty()) {
            layoutToHide.setVisibility(View.GONE);
        } else {
            layoutToHide.setVisibility(View.VISIBLE);
            buttonToHide.setVisibility(View.VISIBLE);
            buttonToHide.setText(labelObject);
        }
    }

    /**
     * Marks the preset button whose text equals the label, trying b2, b3 and b4 in that order; the
     * first match wins. With no match, the label is written into b1 and b1's action runs directly,
     * without a real click.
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
     * Like setButtonMarked, but the button texts are passed through formatFrequencyHour before
     * comparing. Here b2 to b4 must be non-null.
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
     * Current withdrawal rule and state, sent to the rule screen.
     */
    private Rule rule;
    private UsState state;
    private boolean fromRepro;

    public void changeRule() {
        Intent ruleIntent = new Intent(activity, CompetitionWithdrawalActivity.class);
        // Copies this activity's extras first, so the rule screen gets the same context. The keys
        // put below then replace any copies of the same name.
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
     * Time of the last scan, in seconds, compared against now when an administration is recorded.
     */
    private long scannedTS;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If we've received a result from a barcode scan
        if (data != null && requestCode == 1) {
            processBarcodeInformation(data);
        }
    }

    private void showUpdatedWithdrawalTime(int drugId) {
        // The withdrawal time is refreshed only when a custom withdrawal exists for this drug id.
        if (horseDrugDB.getCustomWithdrawalDrug(drugId) != null) {
            updateWithdrawalTime();
        }
    }

    /**
     * Returns 0 for an empty frequency or "once" (any case), and plain integers as they are. Any
     * other value has its first and last characters dropped before parsing, so "(12)" gives 12. If
     * the inner part is not an integer, parseInt throws NumberFormatException.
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
}
