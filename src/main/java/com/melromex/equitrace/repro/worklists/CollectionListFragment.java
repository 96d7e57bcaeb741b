/*
 * Lists mares due for oocyte collection on a selected day and lets the user add mares to that day.
 * Mares can come in several at once from SelectMareActivity or one at a time through foundHorse.
 * getElements queries a one-day window that starts at local midnight of the selected date, and the
 * title and background switch to backdate variants when that date is before today. Adding a mare
 * marks it as an oocyte donor with a cover due at midday of the selected date. If it is already
 * pregnant, or covered with bit 8 of its cover type clear, the user must confirm first; then it is
 * saved and synced and update() is called. A mare with no repro record goes to
 * EditMareDataActivity instead.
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

public class CollectionListFragment extends CoverTypeListFragment {
    /**
     * Assigned in onCreateView, so addHorse can only run after the view has been created.
     */
    private ActivityResultLauncher<Intent> addHorseResultLauncher;

    //public for reconstruction
    public CollectionListFragment() {
        super();
    }

    public CollectionListFragment(BaseMareGroupActivity baseMareActivity) {
        // Beyond the shared resources, this list passes true as the first flag and ConnectedFlash9
        // as the extra view id, with an oocyte adapter coloured for collection and the fourth
        // group-by button.
        super(baseMareActivity, true, false, R.layout.fragment_collection_list, R.id.ConnectedFlash9, new HorseToOocyteAdapter(
                        R.color.itemHorsesToCollection, true),
                R.id.fourth_group_by,
                R.drawable.repro_rounded_list_buttons_bg,
                R.drawable.repro_rounded_purple_list_selected_button_bg,
                false);

        titleString = baseMareActivity.getString(R.string.mares_for_collection);
    }

    @Override
    public int getPurpose() {
        return 8;
    }

    @Override
    protected List<MareData> getElements(Calendar date) {
        // Moves the caller's Calendar to local midnight, which changes the argument itself;
        // milliseconds are not cleared, but dividing by 1000 drops them, so 14:35:20.500 becomes
        // the whole second of 00:00:00.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        long jTS = date.getTime().getTime() / 1000;

        // one day in seconds
        return ReproDB.getInstance().maresForCollectionForTime(UserDetails.getInstance().getFarmCode(), HorseDB.getInstance(),
                HorseDrugDB.getInstance(), jTS, jTS + 86400L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = super.onCreateView(inflater, container, savedInstanceState);
        // The title shows the number of mares now held in elements.
        updateTitle(R.string.noHorsesToCollection, elements.size());
        containerView.findViewById(R.id.add_horse_button)
                .setOnClickListener((v) -> addHorse());
        containerView.findViewById(R.id.print_button)
                .setOnClickListener(v -> showPrintPopup(v, R.string.share_mares_for_collection_list));
        View tomorrowButton = containerView.findViewById(R.id.tomorrow_button);
        tomorrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTomorrow(view);
            }
        });
        View todayButton = containerView.findViewById(R.id.today_button);
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectToday(view);
            }
        });
        View changeDateButton = containerView.findViewById(R.id.repro_date_button);
        changeDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDate(view);
            }
        });
        // A non-OK result or missing data is ignored. An array of microchips takes precedence over
        // a single one, so a result with both extras goes to selectHorses.
        addHorseResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null) {
                    if (result.getData().hasExtra("microchips")) {
                        selectHorses(result.getData().getStringArrayExtra("microchips"));
                    } else if (result.getData().hasExtra("microchip")) {
                        foundHorse(result.getData().getStringExtra("microchip"));
                    }
                }
            }
        });
        return containerView;
    }

    @Override
    public void updateTitle(int prefixStringID, int horseCount) {
        long todayTS = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
        // Compares whole seconds: a selected date before today's start shows the backdate text,
        // and the prefix and count are not used.
        if (selectedDate.getTimeInMillis() / 1000 < todayTS) {
            TextView titleTextView = this.getView().findViewById(R.id.horses_to_check_text);
            titleTextView.setText(getString(R.string.backdateCollection));
        } else {
            super.updateTitle(prefixStringID, horseCount);
        }

    }

    @Override
    public void updateBackground() {
        long todayTS = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
        // Uses the same backdate test as updateTitle, so title and colour stay consistent; a
        // change to one should be made to both.
        if (selectedDate.getTimeInMillis() / 1000 < todayTS) {
            updateBackgroundColor(R.color.horsesToCollectionBackdateBg);
        } else {
            updateBackgroundColor(R.color.horsesToCollectionBg);
        }
    }

    public void addHorse() {
        Intent intent = new Intent(activity, SelectMareActivity.class);
        // NO_HISTORY keeps the selection screen off the back stack once the user leaves it.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Tells SelectMareActivity the mares are for the oocyte list; the chosen chips return
        // through addHorseResultLauncher's callback.
        intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.OocyteList.getValue());
        addHorseResultLauncher.launch(intent);
    }

    @Override
    public String getPrintFilename() {
        return "OocyteCollectionList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.oocyte_collection_list);
    }

    @Override
    public String getPrintEmailBody() {
        // The email body is just the localised list title.
        return getPrintListTitle();
    }

    /**
     * Works in two passes. The first records a recency touch for every chip and collects the mares
     * needing confirmation. Then either the whole batch waits on one dialog or it is saved at
     * once, so a single flagged mare holds back every mare in the batch.
     */
    private void selectHorses(String[] microchips) {
        // Keyed by display name, so two flagged horses with the same name leave one line in the
        // alert.
        HashMap<String, String> pregnantHorseList = new HashMap<>();
        for (String microchip : microchips) {
            RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
            MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
            if (mareData != null) {
                // && binds tighter than ||, so a pregnant mare is always flagged and a covered one
                // only when bit 8 of its cover type is clear: cover type 9 gives 9 & 8 = 8 and is
                // not flagged, while cover type 1 gives 0 and is.
                if (mareData.isPregnant() || mareData.isCovered() && (mareData.getCoverType() & 8) == 0) {
                    pregnantHorseList.put(HorseDB.getInstance().getHorse(microchip).nonBlankName(), dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000L));
                }
            }
        }

        if (pregnantHorseList.size() > 0) {
            showMaresCoverAlert(microchips, pregnantHorseList);
        } else {
            // Reloads each mare, and a chip with no repro record is skipped here, whereas
            // foundHorse opens the edit screen for one.
            for (String microchip : microchips) {
                MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                if (mareData == null) {
                    continue;
                }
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
            // Computed before setMareDataForCover, because that call sets the cover type to
            // OOCYTE_DONOR and would change the outcome of this test.
            boolean needsAlert = mareData.isPregnant() || mareData.isCovered() && (mareData.getCoverType() & 8) == 0;
            setMareDataForCover(mareData);
            if (needsAlert) {
                // The mare is already modified in memory; the dialog's Yes saves it and No leaves
                // the database as it was.
                showCoverAlert(mareData);
            } else {
                updateMareDataDB(mareData);
            }
        } else {
            // With no repro record, a fresh MareData prepared for cover is passed to
            // EditMareDataActivity along with the midday cover-due time, and nothing is saved
            // here.
            MareData mareData2 = new MareData(microchip);
            setMareDataForCover(mareData2);
            Intent intent = new Intent(activity, EditMareDataActivity.class);
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.OocyteList.getValue());
            intent.putExtra("MARE_DATA", mareData2);
            intent.putExtra("EDIT_MARE_COVER_DUE",
                    MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

            // Started without the launcher, so no result comes back to this fragment.
            activity.startActivity(intent);
        }
    }

    private void showMaresCoverAlert(String[] microchips, HashMap<String, String> pregnantHorseList) {
        StringBuilder horseListBuilder = new StringBuilder();
        // Each line is name, space and check date; HashMap gives no fixed order, so the lines may
        // appear in any order.
        for (String horseName : pregnantHorseList.keySet()) {
            horseListBuilder.append(horseName).append(" ").append(pregnantHorseList.get(horseName)).append("\n");
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.already_pregnant)
                .setMessage(String.format(Locale.ENGLISH, getString(R.string.mares_are_already_pregnant), horseListBuilder.toString()))
                .setNegativeButton(
                        R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(
                        R.string.yes, (dialog, which) -> {
                            dialog.cancel();
                            // Yes applies the cover to every chip in the batch, flagged or not; No
                            // writes nothing, though recency touches are already recorded.
                            for (String microchip : microchips) {
                                MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                                if (mareData == null) {
                                    continue;
                                }
                                setMareDataForCover(mareData);
                                updateMareDataDB(mareData);
                            }
                        })
                .create()
                .show();
    }

    private void showCoverAlert(MareData mareData) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_mare_for_ai)
                .setMessage(getString(mareData.isPregnant() ? R.string.mare_currently_recorded_as_pregnant :
                        R.string.mare_currently_recorded_as_covered_not_embryo_donor))
                .setNegativeButton(
                        R.string.no, (dialog, which) -> dialog.cancel())
                .setPositiveButton(
                        R.string.yes, (dialog, which) -> {
                            dialog.cancel();
                            updateMareDataDB(mareData);
                        })
                .create()
                .show();
    }

    /**
     * Changes the given object in place: update time in epoch seconds, cover time Today, cover
     * type OOCYTE_DONOR marked fixed, current farm, and a cover due at midday of the selected
     * date.
     */
    private void setMareDataForCover(MareData mareData) {
        mareData.setUpdatedTS(System.currentTimeMillis() / 1000);
        mareData.setCoverTimeLabel(CoverTime.Today.getValue());
        mareData.setCoverType(MareData.OOCYTE_DONOR);
        mareData.setCoverTypeFixed(true);
        mareData.setFarm(UserDetails.getInstance().getFarmCode());
        // just put at midday
        mareData.setCoverDueTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000));
    }

    private void updateMareDataDB(MareData mareData) {
        ReproDB reproDB = ReproDB.getInstance();
        // Saves before syncing so the sync includes this record; a batch of n mares therefore
        // makes n writes, n syncs and n update() calls.
        reproDB.updateMareData(mareData, false);
        reproDB.syncRecords();

        update();
    }
}
