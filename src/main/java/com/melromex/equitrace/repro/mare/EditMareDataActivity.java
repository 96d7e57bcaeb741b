/*
 * Collects a mare's reproductive state (covered or open, maiden, last foaled or aborted date,
 * previous foals, stitched, scan result, fetal sexing) and passes it as intent extras to
 * VisitingActivity. onCreate sets the covered/open choice from the purpose extra and may lock it,
 * wires listeners that swap the visible panels, then fills the controls from the MareData in the
 * intent. The two date pickers store the chosen days as epoch seconds in fields that visit later
 * reads. visit checks the input, may ask whether the mare scanned in foal and then calls itself
 * again with the answer, and finally starts VisitingActivity with the gathered extras.
 */
package com.melromex.equitrace.repro.mare;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity.AddHorsePurpose;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditMareDataActivity extends MareDataBaseActivity {
    public static final int EDIT_MARE_ACTIVITY_REQUEST = 10000;
    /**
     * Extra keys that visit writes for VisitingActivity; EDIT_MARE_COVER_DUE is also read from the
     * incoming intent, and FORCE_MARE_COVERED_WITH_MAX_AGE is only read from it.
     */
    public static final String EDIT_MARE_STALLION = "EDIT_MARE_STALLION";
    public static final String EDIT_MARE_COVER_TYPE = "EDIT_MARE_COVER_TYPE";
    public static final String EDIT_MARE_COVER_DUE = "EDIT_MARE_COVER_DUE";
    public static final String FORCE_MARE_COVERED_WITH_MAX_AGE = "FORCE_MARE_COVERED_WITH_MAX_AGE";
    public static final String COVERED_TS = "COVERED_TS";
    public static final String LAST_FOALED_TS = "LAST_FOALED_TS";
    public static final String LAST_ABORTED_TS = "LAST_ABORTED_TS";
    public static final String PREVIOUS_FOALS = "PREVIOUS_FOALS";
    public static final String SCANNED_IN_FOAL = "SCANNED_IN_FOAL";
    public static final String STICHED = "STICHED";
    public static final String COVERED = "COVERED";
    public static final String MAIDEN = "MAIDEN";
    public static final String FETAL_SEXING = "FETAL_SEXING";

    /**
     * Cover date in epoch seconds, 0 meaning none picked; visit refuses to continue while Covered
     * is checked and this is still 0.
     */
    private long selectedDate = 0;
    /**
     * Last foaled and last aborted dates in epoch seconds; the picker keeps only one of them
     * nonzero, while the prefill in onCreate loads both and the foaled/aborted toggle decides
     * which is shown and sent.
     */
    private long lastFoaledDate = 0;

    private long lastAbortedDate = 0;
    private RadioButton buttonCovered, buttonMaiden, buttonFoalYes, buttonFoalNo, buttonFoalUnknown, buttonStichedYes,
            buttonStichedOpenYes, buttonOpen,buttonSexingColt, buttonSexingFilly, buttonSexingNotDone;
    private LinearLayoutCompat coveredView, openView, layoutLastFoaled, layoutPreviousFoals;
    private EditText coveredEditText, lastFoaledEditText, previousFoalsEditText;
    private DateTimeUtils dateTimeUtils;
    private MareData mareDataToEdit;
    /**
     * Days back from now that bound the cover date picker; used only when above 0, and set only
     * for covered mares, where a missing extra reads as 0.
     */
    private int forceMareCovered = -1;
    private SegmentedGroup segmentedGroupMaiden, segmentedGroupLastFoaledAborted;
    private AddHorsePurpose purpose;
    /**
     * Cover-due timestamp from the intent, falling back to the mare's in-progress check time;
     * visit forwards it only when above 0.
     */
    private long coverDueTSPassed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mare_data);

        dateTimeUtils = new DateTimeUtils(this);
        coveredEditText = findViewById(R.id.coveredEditText);
        lastFoaledEditText = findViewById(R.id.lastFoaledEditText);
        previousFoalsEditText = findViewById(R.id.previousFoalsEditText);

        buttonCovered = findViewById(R.id.buttonCovered);
        buttonMaiden = findViewById(R.id.maidenYes);
        buttonOpen = findViewById(R.id.buttonOpen);
        buttonFoalYes = findViewById(R.id.buttonFoalYes);
        buttonFoalNo = findViewById(R.id.buttonFoalNo);
        buttonFoalUnknown = findViewById(R.id.buttonFoalUnknown);
        buttonStichedYes = findViewById(R.id.buttonStichedYes);
        buttonStichedOpenYes = findViewById(R.id.buttonStichedYes2);
        buttonSexingColt = findViewById(R.id.buttonSexingColt);
        buttonSexingFilly = findViewById(R.id.buttonSexingFilly);
        buttonSexingNotDone = findViewById(R.id.buttonSexingNotDone);

        coveredView = findViewById(R.id.coveredView);
        openView = findViewById(R.id.openView);
        segmentedGroupMaiden = findViewById(R.id.segmented5);
        layoutLastFoaled = findViewById(R.id.last_foaled_layout);
        layoutPreviousFoals = findViewById(R.id.number_of_previous_foals_layout);
        segmentedGroupLastFoaledAborted = findViewById(R.id.last_foaled_aborted);

        findViewById(R.id.button_mare_data_header_edit).setVisibility(View.GONE);

        // A missing extra reads as -1; visit forwards the purpose only when it is not null.
        purpose = AddHorsePurpose.fromInteger(getIntent()
                .getIntExtra("ADD_HORSE_PURPOSE", -1));
        // For these list purposes the mare is forced open: both status buttons are disabled and
        // Open is checked, with the open panel shown.
        if (purpose == AddHorsePurpose.TeaseList || purpose == AddHorsePurpose.CoverList ||
                purpose == AddHorsePurpose.InseminationList ||  purpose == AddHorsePurpose.TransferList ||
               purpose == AddHorsePurpose.OocyteList) {

            findViewById(R.id.buttonOpen).setEnabled(false);
            findViewById(R.id.buttonCovered).setEnabled(false);

            ((RadioButton) findViewById(R.id.buttonOpen)).setChecked(true);

            openView.setVisibility(View.VISIBLE);
            coveredView.setVisibility(View.INVISIBLE);
        }
        else if (purpose == AddHorsePurpose.FlushList) {
            ((RadioButton) findViewById(R.id.buttonCovered)).setChecked(true);

            findViewById(R.id.buttonOpen).setEnabled(false);
            findViewById(R.id.buttonCovered).setEnabled(false);

            coveredView.setVisibility(View.VISIBLE);
            openView.setVisibility(View.INVISIBLE);
        } else {
            ((RadioButton) findViewById(R.id.buttonCovered)).setChecked(true);
        }


        // These listeners are attached after the purpose checks above, which is why those branches
        // set panel visibility themselves; the setChecked calls in the prefill below do trigger
        // them.
        SegmentedGroup segmentedGroupCovered =  findViewById(R.id.segmentedCovered);
        segmentedGroupCovered.setOnCheckedChangeListener((radioGroup, i) -> {
            if(i == R.id.buttonCovered) {
                openView.setVisibility(View.INVISIBLE);
                coveredView.setVisibility(View.VISIBLE);
            } else {
                openView.setVisibility(View.VISIBLE);
                coveredView.setVisibility(View.INVISIBLE);
            }
        });

        // Switching between foaled and aborted shows the stored date for that kind, or clears the
        // field when it is 0; stored seconds are multiplied by 1000 for the formatter.
        segmentedGroupLastFoaledAborted.setOnCheckedChangeListener((radioGroup, i) -> {
            if(i == R.id.last_aborted_button) {
                lastFoaledEditText.setText(lastAbortedDate != 0 ?
                        dateTimeUtils.formatFullDate(lastAbortedDate * 1000) : "");
            } else {
                lastFoaledEditText.setText(lastFoaledDate != 0 ? dateTimeUtils.formatFullDate(lastFoaledDate * 1000) : "");
            }
        });

        // Removing the parcel keeps visit's copy of the incoming extras from carrying the unedited
        // data; visit adds mareDataToEdit back itself when it is not null.
        mareDataToEdit = getIntent().getParcelableExtra("MARE_DATA");
        getIntent().removeExtra("MARE_DATA");
        // Assumes the intent has extras; getExtras() returning null would throw here.
        final String MICROCHIP = getIntent().getExtras().getString("microchip");
        setMareData(mareDataToEdit);
        setTitle(MICROCHIP);
        // getLong reads 0 when the extra is absent, which triggers the fallback to the in-progress
        // check time.
        coverDueTSPassed = getIntent().getExtras().getLong(EDIT_MARE_COVER_DUE);
        if (coverDueTSPassed == 0 && mareData.getInProgressCheckTS() > 0) {
            coverDueTSPassed = mareData.getInProgressCheckTS();
        }

        // INVISIBLE hides the last-foaled and previous-foals rows for a maiden mare but keeps
        // their layout space.
        segmentedGroupMaiden.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.maidenYes) {
              layoutLastFoaled.setVisibility(View.INVISIBLE);
                layoutPreviousFoals.setVisibility(View.INVISIBLE);
            } else {
                layoutLastFoaled.setVisibility(View.VISIBLE);
                layoutPreviousFoals.setVisibility(View.VISIBLE);
            }
        });

        if (mareDataToEdit != null) {
            // A covered value of 0 means the mare is open, so the open panel is filled; any other
            // value fills the covered panel.
            if (mareDataToEdit.getCovered() == 0) {
                ((RadioButton) findViewById(R.id.buttonOpen)).setChecked(true);
                if (mareDataToEdit.getMaiden() != 0) {
                    ((RadioButton) findViewById(R.id.maidenYes)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.maidenNo)).setChecked(true);
                }

                lastAbortedDate = mareDataToEdit.getAborted();
                lastFoaledDate = mareDataToEdit.getLastFoaledTS();
                // The later timestamp picks the toggle; for example aborted 1700000000 against
                // foaled 1600000000 checks Aborted. When both are 0, Foaled is checked and the
                // field stays blank.
                if (lastAbortedDate > lastFoaledDate) { // last foaled was aborted
                    ((RadioButton) findViewById(R.id.last_aborted_button)).setChecked(true);
                    if (lastAbortedDate != 0) {
                        lastFoaledEditText.setText(dateTimeUtils.formatFullDate(lastAbortedDate * 1000));
                    }
                } else {
                    ((RadioButton) findViewById(R.id.last_foaled_button)).setChecked(true);
                    if (lastFoaledDate != 0) {
                        lastFoaledEditText.setText(dateTimeUtils.formatFullDate(lastFoaledDate * 1000));
                    }
                }

                // Only positive counts are shown, so 0 leaves the field empty, which visit reads
                // back as 0.
                if (mareDataToEdit.getPrevFoals() > 0) {
                    previousFoalsEditText.setText(String.format(Locale.getDefault(), "%d",
                            mareDataToEdit.getPrevFoals()));
                }

                // A stitched value of -1 means unset and leaves both buttons unchecked; the open
                // panel uses the buttons with the 2 suffix.
                if (mareDataToEdit.getStitched() != -1) {
                    ((RadioButton) findViewById(!mareDataToEdit.isStitched() ? R.id.buttonStichedNo2 :
                            R.id.buttonStichedYes2)).setChecked(true);
                }
                ((RadioButton) findViewById(R.id.buttonFoalUnknown)).setChecked(true); // must be unknown
            } else {
                ((RadioButton) findViewById(R.id.buttonCovered)).setChecked(true);
                // Cover time is in seconds; a nonzero value also lets visit skip its missing-date
                // alert.
                selectedDate = mareDataToEdit.getCoverTS();
                if (selectedDate > 0) {
                    coveredEditText.setText(dateTimeUtils.formatFullDate(mareDataToEdit.getCoverTS() * 1000));
                }
                if(mareData.isPregnant()) {
                    ((RadioButton) findViewById(R.id.buttonFoalYes)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.buttonFoalUnknown)).setChecked(true);
                }
                if (mareDataToEdit.getStitched() != -1) {
                    ((RadioButton) findViewById(mareDataToEdit.isStitched() ?
                            R.id.buttonStichedYes : R.id.buttonStichedNo)).setChecked(true);
                }
                // Codes 0 colt, 1 filly and 2 not done match the encoding in visit; -1 or any
                // other value leaves no button checked.
                if(mareDataToEdit.getFetalSexing() != -1) {
                    if(mareDataToEdit.getFetalSexing() == 0) {
                        ((RadioButton) findViewById(R.id.buttonSexingColt)).setChecked(true);
                    } else if(mareDataToEdit.getFetalSexing() == 1) {
                        ((RadioButton) findViewById(R.id.buttonSexingFilly)).setChecked(true);
                    } else if(mareDataToEdit.getFetalSexing() == 2) {
                        ((RadioButton) findViewById(R.id.buttonSexingNotDone)).setChecked(true);
                    }
                }
                // A missing extra reads as 0, which leaves the cover date picker without a
                // minimum.
                forceMareCovered = getIntent().getExtras().getInt(FORCE_MARE_COVERED_WITH_MAX_AGE);
            }
            if (mareDataToEdit.isRecipient()) {
                setRecipientHeaderColour();
            }
        } else {
            ((RadioButton) findViewById(R.id.buttonOpen)).setChecked(true);
        }
    }

    /**
     * Opens a date picker on today's date; the chosen day is stored in selectedDate and shown in
     * the cover field.
     */
    public void selectCoverDate(View view) {

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // Cover date is stored as midday of the picked day
        DatePickerDialog.OnDateSetListener listener = (view1, year1, month1, dayOfMonth1) -> {
            Calendar onDateMidday = Calendar.getInstance();
            // clear() drops the current time fields and milliseconds, so only the picked date and
            // the 12:00:00 set below remain.
            onDateMidday.clear();
            onDateMidday.set(year1, month1, dayOfMonth1);
            onDateMidday.set(Calendar.HOUR_OF_DAY, 12);
            onDateMidday.set(Calendar.MINUTE, 0);
            onDateMidday.set(Calendar.SECOND, 0);

            // Stored in seconds, while the formatter takes milliseconds.
            selectedDate = onDateMidday.getTime().getTime() / 1000;
            coveredEditText.setText(dateTimeUtils.formatFullDate(onDateMidday.getTime().getTime()));
        };

        DatePickerDialog pd = new DatePickerDialog(this, listener, year, month, dayOfMonth);

        // For example, 30 makes the earliest selectable day 30 days before the current moment.
        if (forceMareCovered > 0) {
            Calendar coverDateCal = Calendar.getInstance();
            coverDateCal.setTime(new Date());
            coverDateCal.add(Calendar.DAY_OF_MONTH, -forceMareCovered);
            pd.getDatePicker().setMinDate(coverDateCal.getTimeInMillis());
        }
        pd.show();
    }

    /**
     * Unlike the cover date, the chosen day is stored at the start of the day in local time, with
     * no midday adjustment.
     */
    public void selectLastFoaledDate(View view) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // Captured when the dialog opens, so flipping the toggle while it is open does not change
        // which date is written.
        final boolean isAborted = segmentedGroupLastFoaledAborted.getCheckedRadioButtonId() == R.id.last_aborted_button;

        DatePickerDialog.OnDateSetListener listener = (view12, year1, month1, dayOfMonth1) -> {
            Calendar onDateCal = Calendar.getInstance();
            onDateCal.clear();
            onDateCal.set(year1, month1, dayOfMonth1);
            // Writing one date zeroes the other, so only the most recent foaling or abortion is
            // kept.
            if (isAborted) {
                lastAbortedDate = onDateCal.getTime().getTime() / 1000;
                lastFoaledDate = 0;
            } else {
                lastFoaledDate = onDateCal.getTime().getTime() / 1000;
                lastAbortedDate = 0;
            }
            lastFoaledEditText.setText(dateTimeUtils.formatFullDate(onDateCal.getTime().getTime()));
        };

        new DatePickerDialog(this, listener, year, month, dayOfMonth).show();
    }

    /**
     * Encodes the controls as extras: foal is 1 yes, 0 no, -1 unknown or none checked; fetal
     * sexing is 0, 1, 2 or -1.
     */
    public void visit(View view) {
        final boolean covered = buttonCovered.isChecked();
        final boolean maiden = buttonMaiden.isChecked();
        final int foal = buttonFoalYes.isChecked() ? 1 :
                (buttonFoalNo.isChecked() ? 0 : -1);
        // Stitched is read from the button in the panel that matches the current covered/open
        // choice.
        final boolean stitched = (covered && buttonStichedYes.isChecked()) ||
                (!covered && buttonStichedOpenYes.isChecked());
        final int fetalSexing = buttonSexingColt.isChecked() ? 0 : buttonSexingFilly.isChecked() ? 1 :
                buttonSexingNotDone.isChecked() ? 2 : -1;

        // A covered mare needs a cover date, so an alert is shown and nothing is started.
        if (covered && this.selectedDate == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).
                    setTitle(R.string.mare_covered_date).
                    setMessage(R.string.please_enter_mare_covered_date).
                    setCancelable(true)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).create();
            alertDialog.show();
            return;
        }

        // Asks about the scan only when no scan button is checked and the cover date lies more
        // than 15 but fewer than the gestation length in days in the past (GESTATION_SINCE_COVER
        // is in seconds). Each answer sets the buttons and calls visit again, which then passes
        // this check because a scan button is checked. Because setCancelable(true) is called last,
        // the dialog can be dismissed, and then nothing is started.
        if (covered && isInFoalEmpty() && daysSince(selectedDate) > 15 &&
                    daysSince(selectedDate) < MareData.GESTATION_SINCE_COVER / 86400L) {
            android.app.AlertDialog foalDialog = new android.app.AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.has_mare_scanned_in_foal)
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                buttonFoalYes.setChecked(true);
                                buttonFoalNo.setChecked(false);
                                visit(null);
                                dialog.dismiss();
                            }).setNeutralButton(R.string.unknown, (dialog, which) -> {
                        buttonFoalUnknown.setChecked(true);
                        buttonFoalYes.setChecked(false);
                        buttonFoalNo.setChecked(false);
                        visit(null);
                        dialog.dismiss();
                    }).setNegativeButton(R.string.no, (dialog, which) -> {
                        buttonFoalYes.setChecked(false);
                        buttonFoalNo.setChecked(true);
                        visit(null);
                        dialog.dismiss();
                    }).setCancelable(true)
                .setTitle(R.string.is_mare_pregnant_question).create();
            foalDialog.show();
            return;
        }

        Intent i = new Intent(this, VisitingActivity.class);
        // Starts from the incoming extras (MARE_DATA already removed in onCreate), and the puts
        // below override matching keys.
        i.putExtras(getIntent().getExtras());
        i.putExtra(COVERED, covered);
        i.putExtra(MAIDEN, maiden);
        i.putExtra(COVERED_TS, MareData.startOfMidday(selectedDate));
        // Only the date for the currently checked toggle is sent; the other key gets 0.
        i.putExtra(LAST_FOALED_TS, segmentedGroupLastFoaledAborted.getCheckedRadioButtonId() ==
                R.id.last_foaled_button ? lastFoaledDate : 0);
        i.putExtra(LAST_ABORTED_TS, segmentedGroupLastFoaledAborted.getCheckedRadioButtonId() ==
                R.id.last_aborted_button ? lastAbortedDate : 0);
        // Empty text sends 0; non-empty text must parse as an int, or parseInt throws
        // NumberFormatException.
        i.putExtra(PREVIOUS_FOALS, previousFoalsEditText.getText().toString().length() > 0 ?
                Integer.parseInt(previousFoalsEditText.getText().toString()) : 0);
        i.putExtra(SCANNED_IN_FOAL, foal);
        i.putExtra(STICHED, stitched);
        i.putExtra(FETAL_SEXING, fetalSexing);
        if (purpose != null) {
            i.putExtra("ADD_HORSE_PURPOSE", purpose.getValue());
        }
        if(coverDueTSPassed > 0) {
            i.putExtra(EDIT_MARE_COVER_DUE, coverDueTSPassed);
        }
        // NO_HISTORY keeps VisitingActivity out of the back stack once it is left; FORWARD_RESULT
        // sends its result to whoever started this activity for a result.
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        if (mareDataToEdit != null) {
            // Records the current comparable string as the original data before the object is sent
            // on with its stallion and cover type.
            mareDataToEdit.setOriginalData(mareDataToEdit.toComparableString());
            i.putExtra("MARE_DATA", mareDataToEdit);
            i.putExtra(EDIT_MARE_STALLION, mareDataToEdit.getStallion());
            i.putExtra(EDIT_MARE_COVER_TYPE, mareDataToEdit.getCoverType());
        }
        startActivity(i);
    }

    /**
     * True only when none of the three scan buttons is checked; visit uses it to decide whether to
     * ask about the scan.
     */
    public boolean isInFoalEmpty() {
        return !buttonFoalYes.isChecked() && !buttonFoalNo.isChecked() && !buttonFoalUnknown.isChecked();
    }

    /**
     * Returns whole days from ts to the hour-0 value of the current time given by
     * startOfHourOfDay, truncating toward zero: a gap of 1,684,800 seconds (19.5 days) gives 19.
     * Returns -1 when ts is 0 or negative, which fails the more-than-15 check in visit.
     */
    private int daysSince(long ts) {
        long midnightToday = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000L, 0);
        return ts > 0 ? (int) ((midnightToday - ts) / 86400L) : -1;
    }
}
