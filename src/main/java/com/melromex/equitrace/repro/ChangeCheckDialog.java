/*
 * Presents a dialog for editing one mare's scheduled repro check, where the user can pick a
 * different check type from a popup list, move the check date, delete the check, or open a one-off
 * repro scan screen. The chosen type and date are held in fields until OK. At that point
 * getChangesRequired compares them with the mare's cover, ovulation, pregnancy, abortion and
 * foaling state and fills a ChangeCheckSet. showChangesDialog then lists those changes for
 * confirmation and asks for a date when the set needs one. On confirmation it applies the set to
 * the MareData and reports back through ChangeCheckActionCallback with the list position given to
 * the constructor. Picking a check date writes through to the MareData at once, so Cancel restores
 * the check timestamp captured in onCreate.
 */
package com.melromex.equitrace.repro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.hisa.procedures.schedule_record_procedure.ProceduresArrayAdapter;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps the Activity it was built with and uses it for string lookups, inflaters, the child
 * dialogs and the one-off scan launch.
 */
public class ChangeCheckDialog extends Dialog {

    public final static String TAG = "ChangeCheckDialogFragment";

    private Activity activity;
    private MareData mareData;
    private DateTimeUtils dateTimeUtils;

    private Button selectCheck;
    private final String[] reproChecks;
    private AlertDialog reproChecksAlert;

    /**
     * Stays null until a row is picked in the procedures popup; getChangesRequired reads it only
     * when modified is true, and the same pick sets both.
     */
    private MareData.MareCheckDestination checkSelected = null;
    /**
     * Records that a new check type was picked; it drives the switch in getChangesRequired
     * independently of any date change.
     */
    private boolean modified = false;
    /**
     * Set on any pick in the check date picker, even when the same day is chosen again.
     */
    private boolean dateModified = false;
    /**
     * Seconds timestamp chosen in the confirmation dialog's date field; 0 means none chosen yet,
     * and showChangesDialog resets it on every OK so an earlier attempt's choice is not reused.
     */
    private long popupDate = 0;
    /**
     * Check date in seconds, used as the reference for every day-count rule; it starts as the
     * mare's current check time and follows each date pick.
     */
    private long selectedDate;

    /**
     * Index-aligned with reproChecks: the popup reports a row index, and the same index selects
     * the label there and the destination here. Both lists must therefore keep the same order and
     * the same length of nine entries. This list is static and shared by all instances.
     */
    private static ArrayList<MareData.MareCheckDestination> mareCheckDestinations =
            new ArrayList<>(Arrays.asList(
            MareData.MareCheckDestination.OV_CHECK,
            MareData.MareCheckDestination.PREGNANCY_SCAN,
            MareData.MareCheckDestination.HEARTBEAT_SCAN,
            MareData.MareCheckDestination.COVERED_MID,
            MareData.MareCheckDestination.COVERED_LATE,
            MareData.MareCheckDestination.FOALED_X,
            MareData.MareCheckDestination.ABORTED_X,
            MareData.MareCheckDestination.EMBRYO_FLUSH,
            MareData.MareCheckDestination.EMBRYO_TRANSFER));

    private ChangeCheckActionCallback changeCheckActionCallback;

    /**
     * Callers receive the same MareData object this dialog edited, together with the position
     * passed to the constructor, unchanged.
     */
    public interface ChangeCheckActionCallback {
        void mareDataEdited(MareData mareData, int position);
        void checkDeleted(MareData mareData, int position);
    }

    private int position;

    public ChangeCheckDialog(Activity activity, MareData mareData, ChangeCheckActionCallback changeCheckActionCallback, int position) {
        super(activity);
        this.activity = activity;
        this.mareData = mareData;
        this.dateTimeUtils = new DateTimeUtils(activity);
        this.changeCheckActionCallback = changeCheckActionCallback;
        this.position = position;
        reproChecks = new String[]{ activity.getString(R.string.ovulation_check),
                                    activity.getString(R.string.pregnancy_scan),
                                    activity.getString(R.string.heart_beat_scan),
                                    activity.getString(R.string.midPregnancy),
                                    activity.getString(R.string.latePregnancy),
                                    activity.getString(R.string.post_foaling),
                                    activity.getString(R.string.post_abortion),
                                    activity.getString(R.string.embryoFlush),
                                    activity.getString(R.string.embryo_transfer) };
        selectedDate = mareData.getCheckTS();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_check);

        TextView textView = findViewById(R.id.change_check_horse_text_view);
        textView.setText(mareData.getName());

        Button oneOffRepro = findViewById(R.id.one_off_repro_button);
        oneOffRepro.setText(String.format(Locale.getDefault(), activity.getString(R.string.do_a_one_off_repro_us_x),
                TermsDB.getInstance().getTermWithKeyDefault("Repro U/S", "Repro U/S")));
        // Opens the repro edit screen with REPRO_US as its purpose and closes without calling the
        // callback, so no edits are reported; any date already picked stays written into mareData.
        oneOffRepro.setOnClickListener(view -> {
            Intent reproIntent = new Intent(activity, EditHorseCheckActivity.class);
            reproIntent.putExtra( "microchip", mareData.getMicrochip());
            reproIntent.putExtra( "MARE_DATA", mareData);
            reproIntent.putExtra( "PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
            activity.startActivity(reproIntent);
            this.dismiss();
        });

        selectCheck = findViewById(R.id.select_check_button);
        // Starts as the mare's current check text; after a pick it is replaced by the plain label
        // from reproChecks.
        selectCheck.setText(mareData.mareDisplayText(activity, mareData.getCheckTS(), TermsDB.getInstance()));
        selectCheck.setOnClickListener(view -> showReproProceduresPopup());

        // Captured before any picker runs, because the picker writes into mareData immediately and
        // Cancel needs the pre-edit value to undo it.
        final long originalCheckTS = mareData.getCheckTS();
        EditText dateEdit = findViewById(R.id.check_date_edit_text);
        dateEdit.setText(dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000L));
        dateEdit.setOnClickListener(view -> {
            // Opens on the mare's current check time, which after an earlier pick is that picked
            // date.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(mareData.getCheckTS() * 1000L);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int month = calendar.get(Calendar.MONTH);
            final int year = calendar.get(Calendar.YEAR);
            DatePickerDialog dialog = new DatePickerDialog(activity, (v, year1, monthOfYear, dayOfMonth) -> {
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.clear();
                // clear() drops the current time fields, so the result is exactly 12:00:00.000
                // local time on the chosen day; it is then divided down to seconds to match
                // getCheckTS.
                selectedCalendar.set(year1, monthOfYear, dayOfMonth, 12, 0);
                selectedDate = selectedCalendar.getTimeInMillis() / 1000;
                // Written into mareData straight away; Cancel reverts this, but Delete and the
                // one-off button do not.
                mareData.setCheckTS(selectedDate);
                dateEdit.setText(dateTimeUtils.formatShortDate(selectedDate * 1000));
                dateModified = true;
            }, year, month, day);
            dialog.show();
        });

        Button deleteButton = findViewById(R.id.delete_check_button);
        // Reports the deletion and closes without restoring the check time, so the callback sees
        // whatever date was last picked.
        deleteButton.setOnClickListener(view -> {
            changeCheckActionCallback.checkDeleted(mareData, position);
            this.dismiss();
        });

        Button cancelButton = findViewById(R.id.cancel_check_popup_button);
        cancelButton.setOnClickListener(view -> {
            mareData.setCheckTS(originalCheckTS);
            this.dismiss();
        });
        Button okButton = findViewById(R.id.ok_check_popup_button);
        okButton.setOnClickListener(view -> {
            // OK does not close this dialog itself. Only confirming the changes dialog does, and
            // when no changes are found nothing further appears.
            okPressed();
        });
    }

    /**
     * Builds a fresh, non-cancelable list popup on each call and keeps it in reproChecksAlert, so
     * both the Done button and the row callback can dismiss it.
     */
    private void showReproProceduresPopup() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.repro_procedures_popup, new LinearLayout(activity));
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity)
                        .setView(popupView)
                        .setCancelable(false);
        reproChecksAlert = builder.create();

        RecyclerView listView = popupView.findViewById(R.id.repro_checks_list);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter reports row indexes into a copy of reproChecks, and getProcedureCallback
        // maps them back through mareCheckDestinations.
        ProceduresArrayAdapter adapter = new ProceduresArrayAdapter(activity, new ArrayList<>(Arrays.asList(reproChecks)), getProcedureCallback());
        listView.setAdapter(adapter);

        Button okButton = popupView.findViewById(R.id.done_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reproChecksAlert.dismiss();
            }
        });
        // The window is sized after create() and before show(), so the popup wraps its content and
        // sits centred.
        Window window = reproChecksAlert.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        reproChecksAlert.show();
    }


    /**
     * Shows a confirmation listing the changes in the set, plus a date field when a new covered,
     * aborted, foaled or ovulated time is needed. If the list is empty, no dialog appears and this
     * dialog stays open.
     */
    private void showChangesDialog(final ChangeCheckSet changeCheckSet) {
        ArrayList<String> changeList = changeCheckSet.getChangeList(activity);
        popupDate = 0;
        if (changeList.size() > 0) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < changeList.size(); i++) {
                // Adds a newline after every entry but the last, so three changes give two line
                // breaks.
                b.append(changeList.get(i)).append(i < (changeList.size() - 1) ? "\n" : "");
            }

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.dialog_change_check_list, new LinearLayout(activity));
            TextView view = popupView.findViewById(R.id.change_check_list_text_view);
            view.setText(b);

            final EditText editText = popupView.findViewById(R.id.change_mare_data_date_edit_text);
            editText.setOnClickListener(view1 -> {
                // The picker window runs backwards from the check date: its minimum is MAX days
                // before selectedDate and its maximum is MIN days before. For a cover range of 7
                // to 9, only dates 9 to 7 days before the check can be picked. The first type with
                // a positive MAX wins, in the order covered, aborted, foaled, ovulated, matching
                // the hint and the OK handler.
                if (changeCheckSet.SET_COVERED_TS_MAX > 0)
                    showDatePicker(editText, selectedDate - (changeCheckSet.SET_COVERED_TS_MAX * 86400L), selectedDate - (changeCheckSet.SET_COVERED_TS_MIN * 86400L));
                else if (changeCheckSet.SET_ABORTED_TS_MAX > 0)
                    showDatePicker(editText, selectedDate - (changeCheckSet.SET_ABORTED_TS_MAX * 86400L), selectedDate - (changeCheckSet.SET_ABORTED_TS_MIN * 86400L));
                else if (changeCheckSet.SET_FOALED_TS_MAX > 0)
                    showDatePicker(editText, selectedDate - (changeCheckSet.SET_FOALED_TS_MAX * 86400L), selectedDate - (changeCheckSet.SET_FOALED_TS_MIN * 86400L));
                else if (changeCheckSet.SET_OVULATED_TS_MAX > 0)
                    showDatePicker(editText, selectedDate - (changeCheckSet.SET_OVULATED_TS_MAX * 86400L), selectedDate - (changeCheckSet.SET_OVULATED_TS_MIN * 86400L));
            });
            // Shows the date field only for that same winning range type and labels it with what
            // the date means.
            if (changeCheckSet.SET_COVERED_TS_MAX > 0) {
                editText.setVisibility(View.VISIBLE);
                editText.setHint(R.string.covered_date_label);
            }
            else if (changeCheckSet.SET_ABORTED_TS_MAX > 0) {
                editText.setVisibility(View.VISIBLE);
                editText.setHint(R.string.aborted_date_label);
            }
            else if (changeCheckSet.SET_FOALED_TS_MAX > 0) {
                editText.setVisibility(View.VISIBLE);
                editText.setHint(R.string.foaled_date_label);
            }
            else if (changeCheckSet.SET_OVULATED_TS_MAX > 0) {
                editText.setVisibility(View.VISIBLE);
                editText.setHint(R.string.ovulated_date_label);
            }

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.please_confirm)
                            .setView(popupView)
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, (dialog, i) -> dialog.cancel());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When a date is required but none was picked, the handler returns before
                    // applying anything. The confirmation still closes, as AlertDialog buttons do,
                    // and this dialog stays open for another OK.
                    if (changeCheckSet.dateChangeRequired()) {
                        if (popupDate == 0) {
                            // this is required
                            return; // abandon
                        } else {
                            // The picked time goes into exactly one field, chosen in the same
                            // order as the picker range and the hint.
                            if (changeCheckSet.SET_COVERED_TS_MAX > 0) {
                                changeCheckSet.coveredTS = popupDate;
                            }
                            else if (changeCheckSet.SET_ABORTED_TS_MAX > 0) {
                                changeCheckSet.abortedTS = popupDate;
                            }
                            else if (changeCheckSet.SET_FOALED_TS_MAX > 0) {
                                changeCheckSet.foaledTS = popupDate;
                            }
                            else if (changeCheckSet.SET_OVULATED_TS_MAX > 0) {
                                changeCheckSet.ovulatedTS = popupDate;
                            }
                        }
                    }
                    // Applies the set to the same MareData object, reports it with the original
                    // position, then closes this dialog.
                    changeCheckSet.applyChanges(mareData);
                    changeCheckActionCallback.mareDataEdited(mareData, position);
                    ChangeCheckDialog.this.dismiss();
                }
            });
            AlertDialog checkDialog = builder.create();
            checkDialog.show();

        }
    }

    /**
     * Opens a date picker starting on today and limited to minTS..maxTS, given in seconds. It
     * stores the chosen day into popupDate, using the current hour and minute as the time of day.
     */
    private void showDatePicker(final EditText editText, long minTS, long maxTS) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        DatePickerDialog dialog = new DatePickerDialog(activity, (v, year1, monthOfYear, dayOfMonth) -> {
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.clear();
            selectedCalendar.set(year1, monthOfYear, dayOfMonth, hour, minute);
            popupDate = selectedCalendar.getTimeInMillis() / 1000;
            editText.setText(dateTimeUtils.formatFullDate(selectedCalendar.getTime().getTime()));
        }, year, month, day);
        // The bounds are converted from seconds to the milliseconds DatePicker expects.
        dialog.getDatePicker().setMinDate(minTS * 1000);
        dialog.getDatePicker().setMaxDate(maxTS * 1000);
        dialog.show();
    }

    /**
     * Called with the row index from the popup. It records the destination from
     * mareCheckDestinations, shows the matching label and closes the popup, so a selection needs
     * no Done press.
     */
    private ProceduresArrayAdapter.ProcedureItemSelectedCallback getProcedureCallback() {
        return selectedIndex -> {
            modified = true;
            checkSelected = mareCheckDestinations.get(selectedIndex);
            selectCheck.setText(reproChecks[selectedIndex]);
            reproChecksAlert.dismiss();
        };
    }

    /**
     * Always rebuilds the set from the current fields, so repeated OK presses reflect the latest
     * picks.
     */
    private void okPressed() {
        ChangeCheckSet changeCheckSet = getChangesRequired();
        showChangesDialog(changeCheckSet);
    }

    /**
     * Works out the record changes needed for the mare's state to fit the chosen check type on
     * selectedDate. Ranges are in days before selectedDate, and a date is requested only when the
     * mare's current value falls outside the accepted window.
     */
    private ChangeCheckSet getChangesRequired() {
        ChangeCheckSet changeCheckSet = new ChangeCheckSet();
        // Both values are computed against selectedDate, so moving the check date changes which
        // rules fire.
        int daysSinceCover = mareData.daysSinceCover(selectedDate);
        MareData.MareCheckDestination destination = mareData.launchMareCheckDestination(selectedDate);

        // first check for date change
        if (dateModified) {
            changeCheckSet.SET_DATE = true;
            changeCheckSet.modifiedDateTS = selectedDate;
        }

        if (modified) {
            // modified is only ever set together with checkSelected, so the switch never receives
            // null here.
            switch (checkSelected) {
                case OV_CHECK:
                    if (mareData.ovulated())
                        changeCheckSet.SET_NOT_OVULATED = true;
                    if (mareData.isPregnant())
                        changeCheckSet.SET_NOT_PREGNANT = true;
                    // An ovulation check expects a cover 0 to 5 days earlier. For example, a mare
                    // covered 8 days before the check gets a request for a cover date 0 to 5 days
                    // back.
                    if (daysSinceCover < 0 || daysSinceCover > 5) {
                        changeCheckSet.SET_COVERED_TS_MIN = 0;
                        changeCheckSet.SET_COVERED_TS_MAX = 5;
                    }
                    break;
                case REPRO_US:
                    // The rules in this case branch mostly on the destination the mare's record
                    // launches for selectedDate, combined with the cover day count.
                    if (daysSinceCover >= 0 && daysSinceCover <= 5 && !mareData.ovulated())
                        changeCheckSet.SET_NOT_COVERED = true;
                    if (destination == MareData.MareCheckDestination.HEARTBEAT_SCAN)
                        changeCheckSet.SET_NOT_COVERED = true;
                    if (destination == MareData.MareCheckDestination.COVERED_MID || destination == MareData.MareCheckDestination.COVERED_LATE) {
                        changeCheckSet.SET_NOT_COVERED = true;
                        changeCheckSet.SET_NOT_PREGNANT = true;
                    }
                    // For a pregnancy-scan destination, a cover 6 to 9 days back is accepted. A
                    // cover 5 days or fewer, or 10 days or more, back triggers a request for one 7
                    // to 9 days back.
                    if (destination == MareData.MareCheckDestination.PREGNANCY_SCAN &&
                            (daysSinceCover <= 5 || daysSinceCover >= 10)) {
                        changeCheckSet.SET_COVERED_TS_MIN = 7;
                        changeCheckSet.SET_COVERED_TS_MAX = 9;
                    }
                    // Foaling and abortion destinations request a date 6 to 500 days back; embryo
                    // destinations below request an ovulation 11 or 13 to 400 days back.
                    if (destination == MareData.MareCheckDestination.FOALED_X) {
                        changeCheckSet.SET_FOALED_TS_MIN = 6;
                        changeCheckSet.SET_FOALED_TS_MAX = 500;
                    }
                    if (destination == MareData.MareCheckDestination.ABORTED_X) {
                        changeCheckSet.SET_ABORTED_TS_MIN = 6;
                        changeCheckSet.SET_ABORTED_TS_MAX = 500;
                    }
                    if (destination == MareData.MareCheckDestination.EMBRYO_FLUSH) {
                        changeCheckSet.SET_OVULATED_TS_MIN = 11;
                        changeCheckSet.SET_OVULATED_TS_MAX = 400;
                    }
                    if (destination == MareData.MareCheckDestination.EMBRYO_TRANSFER) {
                        changeCheckSet.SET_OVULATED_TS_MIN = 13;
                        changeCheckSet.SET_OVULATED_TS_MAX = 400;
                    }
                    break;
                case PREGNANCY_SCAN:
                    if (mareData.isPregnant())
                        changeCheckSet.SET_NOT_PREGNANT = true;
                    // The accepted window is 10 to 25 days, but the requested date must fall 11 to
                    // 25 days back, so a cover exactly 10 days earlier is kept as it is.
                    if (daysSinceCover < 10 || daysSinceCover > 25) {
                        changeCheckSet.SET_COVERED_TS_MIN = 11;
                        changeCheckSet.SET_COVERED_TS_MAX = 25;
                    }
                    break;
                case HEARTBEAT_SCAN:
                    if (!mareData.isPregnant())
                        changeCheckSet.SET_PREGNANT = true;
                    if (mareData.isAborted())
                        changeCheckSet.SET_NOT_ABORTED = true;
                    // The heartbeat scan accepts and requests the same 27 to 54 day window.
                    if (daysSinceCover < 27 || daysSinceCover > 54) {
                        changeCheckSet.SET_COVERED_TS_MIN = 27;
                        changeCheckSet.SET_COVERED_TS_MAX = 54;
                    }
                    break;
                case COVERED_MID:
                    if (!mareData.isPregnant())
                        changeCheckSet.SET_PREGNANT = true;
                    if (mareData.isAborted())
                        changeCheckSet.SET_NOT_ABORTED = true;
                    // Accepts a cover 55 to 274 days back, but a requested date must be 56 to 274
                    // days back.
                    if (daysSinceCover < 55 || daysSinceCover > 274) {
                        changeCheckSet.SET_COVERED_TS_MIN = 56;
                        changeCheckSet.SET_COVERED_TS_MAX = 274;
                    }
                    break;
                case COVERED_LATE:
                    if (!mareData.isPregnant())
                        changeCheckSet.SET_PREGNANT = true;
                    if (mareData.isAborted())
                        changeCheckSet.SET_NOT_ABORTED = true;
                    // Accepts 276 to 400 days; 275 days or fewer triggers a request for 276 to
                    // 400.
                    if (daysSinceCover <= 275 || daysSinceCover > 400) {
                        changeCheckSet.SET_COVERED_TS_MIN = 276;
                        changeCheckSet.SET_COVERED_TS_MAX = 400;
                    }
                    break;
                case ABORTED_X:
                    // An abortion date 0 to 5 days back is asked for only if the mare is not
                    // already aborted. She is marked not pregnant in either case, which also
                    // clears her cover time in applyChanges.
                    if (!mareData.isAborted()) {
                        changeCheckSet.SET_ABORTED_TS_MIN = 0;
                        changeCheckSet.SET_ABORTED_TS_MAX = 5;
                    }
                    changeCheckSet.SET_NOT_PREGNANT = true;
                    break;
                case FOALED_X:
                    // Foaling must be 0 to 5 days back. MIN is set to 0 here, which is why
                    // ChangeCheckSet uses -1 as its unset value for this field.
                    if (mareData.daysSinceFoaling(selectedDate) < 0 || mareData.daysSinceFoaling(selectedDate) > 5) {
                        changeCheckSet.SET_FOALED_TS_MIN = 0;
                        changeCheckSet.SET_FOALED_TS_MAX = 5;
                    }
                    // In applyChanges, SET_COVERED derives a cover time from foaledTS.
                    if (!mareData.isCovered())
                        changeCheckSet.SET_COVERED = true;
                    if (mareData.isPregnant())
                        changeCheckSet.SET_NOT_PREGNANT = true;
                    break;
                case EMBRYO_FLUSH:
                    // Uses daysSinceOvulation without selectedDate; an ovulation 6 to 10 days back
                    // is accepted, and otherwise one in that window is requested.
                    if (mareData.daysSinceOvulation() < 6 || mareData.daysSinceOvulation() > 10) {
                        changeCheckSet.SET_OVULATED_TS_MIN = 6;
                        changeCheckSet.SET_OVULATED_TS_MAX = 10;
                    }
                    // The flush case marks the mare as RECIPIENT_EMBRYO_TRANSFER, while the
                    // transfer case below uses RECIPIENT.
                    if (mareData.getCoverType() != MareData.RECIPIENT_EMBRYO_TRANSFER)
                        changeCheckSet.SET_AS_RECIPIENT_TRANSFER = true;
                    break;
                case EMBRYO_TRANSFER:
                    // Accepts and requests an ovulation 3 to 13 days back.
                    if (mareData.daysSinceOvulation() < 3 || mareData.daysSinceOvulation() > 13) {
                        changeCheckSet.SET_OVULATED_TS_MIN = 3;
                        changeCheckSet.SET_OVULATED_TS_MAX = 13;
                    }
                    if (mareData.getCoverType() != MareData.RECIPIENT)
                        changeCheckSet.SET_AS_RECIPIENT = true;
                    break;
            }
        }

        return changeCheckSet;
    }
}
