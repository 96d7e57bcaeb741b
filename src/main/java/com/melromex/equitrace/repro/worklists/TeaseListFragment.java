/*
 * Shows a day's list of mares due for teasing and lets the user add mares to it, either several at
 * once from the mare picker or one at a time by microchip. getElements asks ReproDB for the
 * 24-hour window that starts at midnight of the selected date. updateTitle and updateBackground
 * switch to backdate text and colour when that date is before today. Added mares go through
 * selectHorses or foundHorse, which ask for a yes/no confirmation when a mare is pregnant or
 * covered other than naturally. Each record is then stamped by setMareDataForTease and saved by
 * updateMareDataDB, which syncs and refreshes the list.
 */
package com.melromex.equitrace.repro.worklists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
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

public class TeaseListFragment extends CoverTypeListFragment {

    /**
     * Assigned in onCreateView, so addHorse works only once the view has been created; its results
     * go to selectHorses for a chip array or to foundHorse for a single chip.
     */
    private ActivityResultLauncher<Intent> addHorseResultLauncher;

    /**
     * Does not pass the layout, adapter or title that the other constructor supplies to the shared
     * list base.
     */
    public TeaseListFragment() {

    }

    public TeaseListFragment(BaseMareGroupActivity activity) {
        // Gives the shared list base the tease layout, an adapter using the tease item colour and
        // the yellow selected-button drawable.
        super (activity, true, false, R.layout.fragment_tease_list, R.id.ConnectedFlash3, new HorseToTeaseAdapter(R.color.itemHorsesToTease, true), R.id.fourth_group_by, R.drawable.repro_rounded_list_buttons_bg, R.drawable.repro_rounded_yellow_list_selected_button_bg, false);
        this.titleString = activity.getString(R.string.mares_for_teasing);
    }

    @Override
    protected List<MareData> getElements(Calendar selectedDate) {
        // Truncates the caller's Calendar in place to midnight; milliseconds are not cleared, but
        // the division by 1000 below drops them.
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);

        long selectedDateTimestampStart = selectedDate.getTime().getTime()/ 1000;
        // Window in epoch seconds: a start of S gives an end of S + 86,400, which is one day
        // later.
        long selectedDateTimestampEnd = selectedDateTimestampStart + 60 * 60 * 24;

        return ReproDB.getInstance().maresToTeaseForTime(UserDetails.getInstance().getFarmCode(),
                HorseDB.getInstance(),
                HorseDrugDB.getInstance(),
                selectedDateTimestampStart, selectedDateTimestampEnd);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Shows the count, or the empty-list text, for the elements the base class has just
        // loaded.
        updateTitle(R.string.noHorsesToTease, elements.size());

        view.findViewById(R.id.add_horse_button).setOnClickListener((elem) -> {
            addHorse();
        });

        view.findViewById(R.id.print_button).setOnClickListener((elem) -> {
            showPrintPopup(elem, R.string.share_mares_for_teasing_list);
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

        // The result carries no request code, so the extras alone decide how the picked mares are
        // handled.
        addHorseResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result with data is handled, so a cancelled pick does nothing.
                    // The array extra is checked first, so a result carrying both keys goes to
                    // selectHorses.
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
    public void updateTitle(int emptyStringRes, int size) {
        // Start of the current day in seconds, taken from MareData.startOfHourOfDay with hour 0. A
        // selected date earlier than this counts as backdated, and the count title is replaced by
        // the backdate text.
        long startOfDay = MareData.startOfHourOfDay(Calendar.getInstance().getTimeInMillis() / 1000, 0);
        if (selectedDate.getTimeInMillis() / 1000 < startOfDay) {
            TextView sub = getView().findViewById(R.id.horses_to_check_text);
            sub.setText(getString(R.string.backdateTease));
        } else {
            super.updateTitle(emptyStringRes, size);
        }
    }

    @Override
    public void updateBackground() {
        // Uses the same backdate test as updateTitle to choose between the two background colours.
        long startOfDay = MareData.startOfHourOfDay(Calendar.getInstance().getTimeInMillis() / 1000, 0);
        if (selectedDate.getTimeInMillis() / 1000 < startOfDay) {
            updateBackgroundColor(R.color.horsesToTeaseBackdateBg);
        } else {
            updateBackgroundColor(R.color.horsesToTeaseBg);
        }
    }

    public void addHorse() {
        Intent addHorseIntent = new Intent(this.activity, SelectMareActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the picker off the back stack once the user leaves it.
        addHorseIntent.setFlags(addHorseIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The tease-list purpose tells the picker which list it is adding to.
        addHorseIntent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.TeaseList.getValue());
        addHorseResultLauncher.launch(addHorseIntent);
    }

    @Override
    public String getPrintFilename() {
        return "HorsesToTeaseList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity,R.string.horses_to_tease_list);
    }

    @Override
    public String getPrintEmailBody() {
        // The email body reuses the localised list title.
        return this.getPrintListTitle();
    }

    /**
     * Handles a multi-mare pick in two passes. The first pass collects the mares that need a
     * warning. The second pass, or the dialog, applies the tease stamp to every chip in the
     * selection.
     */
    private void selectHorses(String[] microchips) {
        // Keyed by horse name, so flagged mares that share a non-blank name collapse into one
        // entry; each value is the short check date.
        HashMap<String,String> notInProgesteronePeriod = new HashMap<>();
        for (String microchip : microchips) {
            // Each picked chip is marked as recently touched, even if nothing is saved for it
            // later.
            RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
            MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
            // A mare is flagged if she is pregnant, or covered with a cover type other than
            // NATURAL_COVER. Chips without a mare record are never flagged.
            if (mareData != null && (mareData.isPregnant() || (mareData.isCovered() && mareData.getCoverType() != MareData.NATURAL_COVER))) {
                // checkTS is in seconds and is multiplied by 1000 to get milliseconds for
                // formatting.
                notInProgesteronePeriod.put(HorseDB.getInstance().getHorse(microchip).nonBlankName(),
                        dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000));
            }
        }
        // A single flagged mare is enough to send the whole selection through the confirmation
        // dialog.
        if(notInProgesteronePeriod.size()>0){
            showMaresTeaseAlert(microchips, notInProgesteronePeriod);
        }
        else{
            for (String microchip : microchips) {
                // The record is read again rather than reused from the first pass. Chips with no
                // mare record are skipped, whereas foundHorse opens the editor for them.
                MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                if (mareData == null) {
                    continue;
                }
                setMareDataForTease(mareData);
                updateMareDataDB(mareData);
            }
        }

    }

    @Override
    protected void foundHorse(String microchip) {
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
        if (mareData != null) {
            // Computed before setMareDataForTease, because that call overwrites the cover type
            // with NATURAL_COVER and would hide a non-natural cover.
            boolean needsAlert = mareData.isPregnant() || (mareData.isCovered() && mareData.getCoverType() != MareData.NATURAL_COVER);
            // The record is changed in memory before the dialog appears, so answering no leaves
            // these changes unsaved.
            setMareDataForTease(mareData);
            if (needsAlert) {
                // alert
                showTeaseAlert(mareData);
            } else {
                updateMareDataDB(mareData);
            }
        } else {
            // no mare data recorded yet; open the editor to create it
            Intent addMareIntent = new Intent(activity, EditMareDataActivity.class);
            // Launched with startActivity rather than the result launcher, so nothing comes back
            // to this fragment. The editor receives the chip, the purpose and the midday due time
            // of the selected date.
            addMareIntent.putExtra("microchip", microchip);
            addMareIntent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.TeaseList.getValue());
            addMareIntent.putExtra("EDIT_MARE_COVER_DUE",
                    MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000));
            addMareIntent.setFlags(addMareIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(addMareIntent);
        }
    }

    /**
     * Lists each flagged mare as name and date on its own line, in HashMap iteration order, inside
     * the localised message formatted with Locale.ENGLISH.
     */
    private void showMaresTeaseAlert(final String[] microchips, HashMap<String,String> notInProgesteronePeriod ) {
        StringBuilder horseNames = new StringBuilder();
        for(String name : notInProgesteronePeriod.keySet()){
            horseNames.append(name).append(" ").append(notInProgesteronePeriod.get(name)).append("\n");
        }
        (new AlertDialog.Builder(this.activity))
                .setTitle(R.string.add_mares_for_tease)
                .setMessage(String.format(Locale.ENGLISH,getString(R.string.mares_not_covered_or_pregnant),
                        horseNames.toString()))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    // Yes applies the tease stamp to every chip in the original selection, flagged
                    // or not; No changes nothing.
                    for (String microchip : microchips) {
                        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                        if (mareData == null) {
                            continue;
                        }
                        setMareDataForTease(mareData);
                        updateMareDataDB(mareData);
                    }

                }).create().show();
    }

    /**
     * Pregnancy is tested first, so a mare who is both pregnant and covered gets the pregnant
     * message.
     */
    private void showTeaseAlert(final MareData mareData) {
        (new AlertDialog.Builder(this.activity))
                .setTitle(R.string.add_mare_for_cover)
                .setMessage(getString(mareData.isPregnant() ? R.string.mare_currently_recorded_as_pregnant :
                        R.string.mare_currently_recorded_as_covered_not_natural))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    // Saves the record that foundHorse already prepared with setMareDataForTease.
                    updateMareDataDB(mareData);
                }).create().show();
    }

    private void setMareDataForTease(MareData mareData) {
        // Stamps the record in epoch seconds for teasing on the selected date. It uses the current
        // farm, natural cover marked as fixed, and the Immediately tease label.
        mareData.setUpdatedTS(System.currentTimeMillis() / 1000);
        // set tag to tease
        mareData.setTeaseTimeLabel(CoverTime.Immediately.getValue());
        mareData.setCoverType(MareData.NATURAL_COVER);
        mareData.setCoverTypeFixed(true);
        mareData.setFarm(UserDetails.getInstance().getFarmCode());
        // The tease due time is MareData.startOfMidday of the selected date, which is the same
        // value foundHorse gives the editor.
        mareData.setTeaseDueTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000));
    }

    private void updateMareDataDB(MareData mareData) {
        ReproDB reproDB = ReproDB.getInstance();
        // The record is written before syncRecords so the sync includes it, and the list is
        // refreshed last so it shows the change.
        reproDB.updateMareData(mareData, false);
        reproDB.syncRecords();
        // update list
        this.update();
    }

    @Override
    public int getPurpose() {
        return 4;
    }
}
