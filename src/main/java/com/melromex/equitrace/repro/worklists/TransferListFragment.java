/*
 * Shows a day's list of recipient mares due for transfer and lets the user add mares to it, either
 * several at once from the mare picker or one at a time by microchip. getElements builds a
 * due-time window and an ovulation window and passes both to ReproDB. For today only, the due
 * window opens two hours early. updateTitle and updateBackground switch to backdate text and
 * colour when the selected date is before today. Added mares go through selectHorses or
 * foundHorse, which ask for confirmation in the cases the inline comments name.
 * setMareDataForCover then stamps each record as a recipient due on the selected date, and
 * updateMareDataDB saves it, syncs and refreshes the list.
 */
package com.melromex.equitrace.repro.worklists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.equitrace.repro.BaseMareGroupActivity;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.mare.EditMareDataActivity;
import com.melromex.equitrace.repro.select_mare.SelectMareActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TransferListFragment extends CoverTypeListFragment {

    /**
     * Assigned in onCreateView, so addHorse can be used only after the view exists; its results go
     * to selectHorses for a chip array or to foundHorse for a single chip.
     */
    private ActivityResultLauncher<Intent> addHorseResultLauncher;

    public TransferListFragment(BaseMareGroupActivity activity) {
        // Gives the shared list base the transfer layout, an adapter using the transfer item
        // colour and the purple selected-button drawable.
        super(activity, true, false, R.layout.fragment_transfer_list, R.id.ConnectedFlash7, new HorseToTransferAdapter(R.color.itemHorsesToTransfer, true), R.id.fourth_group_by, R.drawable.repro_rounded_list_buttons_bg, R.drawable.repro_rounded_purple_list_selected_button_bg, false);

        this.titleString = activity.getString(R.string.horses_for_transfer);
    }

    /**
     * Does not pass the layout, adapter or title that the other constructor supplies.
     */
    public TransferListFragment() {

    }

    @Override
    protected List<MareData> getElements(Calendar selectedDate) {
        // Truncates the caller's Calendar to midnight in place, before the windows are built from
        // it.
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);

        long selectedDateTimestampStart = selectedDate.getTime().getTime() / 1000;
        long selectedDateTimestampEnd = selectedDateTimestampStart + 60 * 60 * 24;

        // The latest ovulation bound is the selected midnight minus 172,800 s, which is two days.
        // It is taken before the today adjustment below, so it does not move.
        long latestOvulationTimestampStart = selectedDateTimestampStart - 3600 * 24 * 2;

        // For today only, add transfer list boundary to start window
        if(DateUtils.isToday(selectedDate.getTime().getTime())){
            long teaseBoundaryTime = 2 * 60 * 60;
            // For a midnight M that is today, the due window becomes M − 7,200 to M + 86,400; on
            // any other date it stays M to M + 86,400.
            selectedDateTimestampStart = selectedDateTimestampStart - teaseBoundaryTime;
        }
        // Measured from the possibly widened start: today gives M − 7,200 − 1,123,200 = M −
        // 1,130,400, and another date gives M − 1,123,200.
        long earliestOvulationTimestampStart = selectedDateTimestampStart - 3600 * 24 * 13;

        return ReproDB.getInstance().maresToTransferForTimeWithOvulationTime(UserDetails.getInstance().getFarmCode(),
                HorseDB.getInstance(),
                HorseDrugDB.getInstance(),
                selectedDateTimestampStart, selectedDateTimestampEnd, earliestOvulationTimestampStart, latestOvulationTimestampStart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Shows the count, or the no-transfer text, for the elements the base class has just
        // loaded.
        updateTitle(R.string.noHorsesToTransfer, elements.size());

        view.findViewById(R.id.add_horse_button).setOnClickListener((elem) -> {
            addHorse();
        });

        view.findViewById(R.id.print_button).setOnClickListener((elem) -> {
            showPrintPopup(elem, R.string.share_mares_for_transfer_list);
        });

        view.findViewById(R.id.tomorrow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTomorrow(view);
            }
        });

        view.findViewById(R.id.today_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectToday(view);
            }
        });

        view.findViewById(R.id.repro_date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDate(view);
            }
        });

        addHorseResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result with data is handled. The array extra is checked before
                    // the single chip, so a result carrying both keys goes to selectHorses.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        if (result.getData() != null) {
                            if (result.getData().hasExtra("microchips")) {
                                selectHorses(result.getData().getStringArrayExtra("microchips"));
                            } else if (result.getData().hasExtra("microchip")) {
                                foundHorse(result.getData().getStringExtra("microchip"));
                            }
                        }
                    }
                });

        return view;
    }

    @Override
    public int getPurpose() {
        return 7;
    }

    @Override
    public void updateTitle(int emptyStringRes, int size) {
        // A selected date before MareData.startOfHourOfDay(now, 0) counts as backdated, and the
        // count title is replaced by the backdate transfer text.
        long startOfDay = MareData.startOfHourOfDay(Calendar.getInstance().getTimeInMillis() / 1000, 0);
        if (selectedDate.getTimeInMillis() / 1000 < startOfDay) {
            TextView sub = getView().findViewById(R.id.horses_to_check_text);
            sub.setText(getString(R.string.backdateTransfer));
        } else {
            super.updateTitle(emptyStringRes, size);
        }
    }

    @Override
    public void updateBackground() {
        // Uses the same backdate test as updateTitle to choose the transfer background colour.
        long startOfDay = MareData.startOfHourOfDay(Calendar.getInstance().getTimeInMillis() / 1000, 0);
        if (selectedDate.getTimeInMillis() / 1000 < startOfDay) {
            updateBackgroundColor(R.color.horsesToTransferBackdateBg);
        } else {
            updateBackgroundColor(R.color.horsesToTransferBg);
        }
    }

    public void addHorse() {
        Intent addHorseIntent = new Intent(this.activity, SelectMareActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the picker off the back stack once the user leaves it.
        addHorseIntent.setFlags(addHorseIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The transfer-list purpose tells the picker which list it is adding to.
        addHorseIntent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.TransferList.getValue());
        addHorseResultLauncher.launch(addHorseIntent);
    }

    @Override
    public String getPrintFilename() {
        return "HorsesToTransferList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity,R.string.horses_to_transfer_list);
    }

    @Override
    public String getPrintEmailBody() {
        // The email body reuses the localised list title.
        return this.getPrintListTitle();
    }

    /**
     * Runs two passes over the picked chips. The first collects the mares that need a warning; the
     * second, or the dialog, stamps every picked mare as a recipient.
     */
    private void selectHorses(String[] microchips) {
        // Keyed by horse name, so flagged mares with the same non-blank name share one entry; each
        // value is the check date formatted from seconds scaled to milliseconds.
        HashMap<String,String> notInPregnationablePeriod = new HashMap<>();
        for (String microchip : microchips) {
            // Each picked chip is marked as recently touched, even if nothing is saved for it
            // later.
            RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
            MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
            // is the mare pregnant or covered other than as a recipient
            if(mareData != null && (mareData.isPregnant() || (mareData.isCovered() && (mareData.getCoverType()&0x08)==0))){
                notInPregnationablePeriod.put(HorseDB.getInstance().getHorse(microchip).nonBlankName(),
                        dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000));
            }
        }
        // One flagged mare is enough to send the whole selection through the confirmation dialog.
        if(notInPregnationablePeriod.size() >0){
            showMaresCoverAlert(microchips, notInPregnationablePeriod);
        }
        else{
            for (String microchip : microchips) {
                // The record is read again rather than reused; chips with no record are skipped
                // here, while foundHorse opens the editor for them.
                MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                if (mareData == null) continue;
                setMareDataForCover(mareData);
                updateMareDataDB(mareData);
            }
        }

    }

    @Override
    protected void foundHorse(String microchip) {
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
        if (mareData != null) {
            // The record is changed in memory before any dialog appears, so answering no leaves
            // these changes unsaved.
            setMareDataForCover(mareData);
            // is the mare pregnant or covered other than as a recipient
            if(mareData.isPregnant() || (mareData.isCovered() && (mareData.getCoverType()&0x08)==0)){
                // alert
                showCoverAlert(mareData);
            }
            else{
                updateMareDataDB(mareData);
            }
        } else {
            mareData = new MareData(microchip);
            setMareDataForCover(mareData);
            // no mare data recorded yet; open the editor to create it
            Intent addMareIntent = new Intent(activity, EditMareDataActivity.class);
            addMareIntent.putExtra("microchip", microchip);
            addMareIntent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.TransferList.getValue());
            addMareIntent.putExtra("EDIT_MARE_COVER_DUE",
                    MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000));
            addMareIntent.setFlags(addMareIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Launched with startActivity rather than the result launcher, so no result returns to
            // this fragment. The editor receives the chip, the transfer purpose and the midday due
            // time of the selected date.
            activity.startActivity(addMareIntent);
        }
    }

    /**
     * Builds one line per flagged mare, as name, space and check date, in HashMap iteration order,
     * and formats the localised message with Locale.ENGLISH.
     */
    private void showMaresCoverAlert(final String[] microchips, HashMap<String,String> notInPregnationablePeriod ) {
        StringBuilder horseNames = new StringBuilder();
        for(String name : notInPregnationablePeriod.keySet()){
            horseNames.append(name).append(" ").append(notInPregnationablePeriod.get(name)).append("\n");
        }
        (new AlertDialog.Builder(this.activity))
                .setTitle(R.string.add_mares_for_transfer)
                .setMessage(String.format(Locale.ENGLISH,getString(R.string.mares_not_currently_recorded_recipients_pregnant),
                        horseNames.toString()))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    // Yes stamps and saves every chip in the original selection, flagged or not;
                    // No changes nothing.
                    for (String microchip : microchips) {
                        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                        if (mareData == null) continue;
                        setMareDataForCover(mareData);
                        updateMareDataDB(mareData);
                    }

                }).create().show();
    }

    /**
     * Pregnancy is tested first, so a mare who is both pregnant and covered gets the pregnant
     * message.
     */
    private void showCoverAlert(final MareData mareData) {
        (new AlertDialog.Builder(this.activity))
                .setTitle(R.string.add_mare_for_ai)
                .setMessage(getString(mareData.isPregnant() ? R.string.mare_currently_recorded_as_pregnant :
                        R.string.mare_currently_recorded_as_covered_not_recipient))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    // Saves the record that foundHorse already prepared with setMareDataForCover.
                    updateMareDataDB(mareData);
                }).create().show();
    }

    private void setMareDataForCover(MareData mareData) {
        // Stamps the record in epoch seconds. It uses the current farm, recipient cover marked as
        // fixed, the Today cover label, and a transfer due time of midday on the selected date.
        mareData.setUpdatedTS(System.currentTimeMillis() / 1000);
        // set tag to cover
        mareData.setCoverTimeLabel(CoverTime.Today.getValue());
        mareData.setCoverType(MareData.RECIPIENT);
        mareData.setCoverTypeFixed(true);
        mareData.setFarm(UserDetails.getInstance().getFarmCode());
        mareData.setTransferDueTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000));
        // The ovulation time is set from four days (345,600 s) before the selected date. For a
        // selected time T, the value passed to MareData.startOfMidday is T − 345,600.
        mareData.setOvulatedTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000 - 4 * 24 * 60 * 60));
    }

    private void updateMareDataDB(MareData mareData) {
        ReproDB reproDB = ReproDB.getInstance();
        // The record is written before syncRecords so the sync includes it, and the list is
        // refreshed afterwards so it shows the change.
        reproDB.updateMareData(mareData, false);
        reproDB.syncRecords();
        // update list
        this.update();
    }
}
