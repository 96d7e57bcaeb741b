/*
 * Shows the mares due for a flush on a selected day and lets the user add mares, either by picking
 * several or by resolving a single microchip. Picks come back through a result launcher registered
 * in onCreateView. Adding a mare rewrites her record as a covered donor, with cover and ovulation
 * a week before the selected day and the flush due at its midday; the record is then saved, synced
 * and the list refreshed. Mares recorded as pregnant, or covered with bit 4 clear in the cover
 * type, need a yes/no confirmation, and an unknown microchip opens the mare editor.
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

public class FlushListFragment extends CoverTypeListFragment {
    /**
     * Assigned in onCreateView and null until then, so addHorse must not be called before the view
     * exists.
     */
    private ActivityResultLauncher<Intent> addHorseResultLauncher;

    public FlushListFragment() {
    }

    public FlushListFragment(BaseMareGroupActivity activity) {
        // In the superclass parameter order these are: filterable, no date button, the flush
        // layout and toolbar, a HorseToFlushAdapter, the group-by view, the unselected and
        // selected button backgrounds, and non-inverted toolbar colours.
        super(activity, true, false, R.layout.fragment_flush_list, R.id.ConnectedFlash6, new HorseToFlushAdapter(R.color.itemHorsesToFlush, true), R.id.fourth_group_by, R.drawable.repro_rounded_list_buttons_bg, R.drawable.repro_rounded_purple_list_selected_button_bg, false);
        this.titleString = activity.getString(R.string.horses_for_flush);
    }

    @Override
    protected List<MareData> getElements(Calendar cal) {
        // Truncates the passed calendar in place to 00:00:00, so passing selectedDate moves it to
        // midnight. Leftover milliseconds are dropped by the division below.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long startTS = cal.getTime().getTime() / 1000;
        // The window is one day in epoch seconds, from S to S + 86400.
        long endTS = startTS + 86400;
        return ReproDB.getInstance().maresToFlushForTime(UserDetails.getInstance().getFarmCode(), HorseDB.getInstance(), HorseDrugDB.getInstance(), startTS, endTS, 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);

        updateTitle(R.string.noHorsesToFlush, elements.size());

        v.findViewById(R.id.add_horse_button).setOnClickListener((View view) -> addHorse());

        v.findViewById(R.id.print_button).setOnClickListener((View view) -> showPrintPopup(view, R.string.share_mares_for_flush_list));

        v.findViewById(R.id.tomorrow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTomorrow(view);
            }
        });
        v.findViewById(R.id.today_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectToday(view);
            }
        });
        v.findViewById(R.id.repro_date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDate(view);
            }
        });
        // Registered during view creation, before the fragment is started, as the Activity Result
        // API requires.
        addHorseResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // When both extras are present, the multi-select array takes precedence
                        // over the single microchip.
                        if (result.getData().hasExtra("microchips")) {
                            selectHorses(result.getData().getStringArrayExtra("microchips"));
                        } else if (result.getData().hasExtra("microchip")) {
                            foundHorse(result.getData().getStringExtra("microchip"));
                        }
                    }
                }
        );
        return v;
    }

    @Override
    public void updateTitle(int zeroId, int count) {
        // Start of today in epoch seconds; a selected date earlier than this shows the
        // backdated-flush text instead of the count title.
        long midnight = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
        if (selectedDate.getTimeInMillis() / 1000 < midnight) {
            TextView tvTitle = getView().findViewById(R.id.horses_to_check_text);
            tvTitle.setText(getString(R.string.backdateFlush));
        } else {
            super.updateTitle(zeroId, count);
        }
    }

    @Override
    public void updateBackground() {
        long midnight = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
        // Uses the same backdate test as updateTitle, so the title and the colour change together.
        if (selectedDate.getTimeInMillis() / 1000 < midnight) {
            updateBackgroundColor(R.color.horsesToFlushBackdateBg);
        } else {
            updateBackgroundColor(R.color.horsesToFlushBg);
        }
    }

    public void addHorse() {
        Intent addHorseIntent = new Intent(activity, SelectMareActivity.class);
        // NO_HISTORY keeps the picker out of the back stack once it is left.
        addHorseIntent.setFlags(addHorseIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Tells the picker that the flush list is adding; its result returns to
        // addHorseResultLauncher.
        addHorseIntent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.FlushList.getValue());
        addHorseResultLauncher.launch(addHorseIntent);
    }

    @Override
    public String getPrintFilename() {
        return "HorsesToFlushList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.horses_to_flush_list);
    }

    @Override
    public String getPrintEmailBody() {
        return getPrintListTitle();
    }

    /**
     * The first pass records recency and tests each stored record. If any mare matches, one dialog
     * confirms the whole batch; otherwise each mare with a repro record is made a donor and saved.
     * Microchips without a repro record are skipped.
     */
    private void selectHorses(String[] microchips) {
        HashMap<String, String> maresToSend = new HashMap();
        for (String microchip: microchips) {
            RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);
            MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
            // The test reads the record as stored, before any change: pregnant, or covered with
            // bit 4 clear in the cover type.
            if (mareData != null && (mareData.isPregnant() || (mareData.isCovered() && (mareData.getCoverType() & 4) == 0))) {
                // Keyed by display name, so duplicate names collapse to one line; the date is the
                // check timestamp converted to milliseconds.
                maresToSend.put(HorseDB.getInstance().getHorse(microchip).nonBlankName(), dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000L));
            }
        }
        if (maresToSend.size() > 0) {
            showMaresCoverAlert(microchips, maresToSend);
        } else {
            // Records are reloaded instead of reused from the first pass.
            for (String microchip: microchips) {
                MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                if (mareData == null) {
                    continue;
                }
                this.setMareDataForCover(mareData);
                updateMareDataDB(mareData);
            }
        }
    }

    @Override
    protected void foundHorse(String microchip) {
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);
        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
        if (mareData != null) {
            // setMareDataForCover runs before the test below, so the covered flag and cover type
            // it reads are the ones just written, not the stored ones. If the confirmation is
            // declined, these in-memory changes are not saved.
            this.setMareDataForCover(mareData);
            if (mareData.isPregnant() || (mareData.isCovered() && (mareData.getCoverType() & 4) == 0)) {
                showCoverAlert(mareData);
            } else {
                updateMareDataDB(mareData);
            }
        } else {
            // With no repro record, a new record already set as a donor goes to
            // EditMareDataActivity, along with midday of the selected date and the value 16 under
            // the force-covered extra. It is started with startActivity, so no result returns
            // here.
            MareData mareData2 = new MareData(microchip);
            this.setMareDataForCover(mareData2);
            Intent intent = new Intent(activity, EditMareDataActivity.class);
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.FlushList.getValue());
            intent.putExtra("FORCE_MARE_COVERED_WITH_MAX_AGE", 16);
            intent.putExtra("MARE_DATA", mareData2);
            intent.putExtra("EDIT_MARE_COVER_DUE", MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
        }
    }

    private void showMaresCoverAlert(String[] microchips, HashMap<String, String> maresToSend) {
        StringBuilder s = new StringBuilder();
        // Each line is name, a space and the date, in HashMap iteration order, which is unsorted.
        for (String mare: maresToSend.keySet()) {
            s.append(mare);
            s.append(" ");
            s.append(maresToSend.get(mare));
            s.append("\n");
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.not_a_donor)
                .setMessage(String.format(Locale.ENGLISH, getString(R.string.mares_are_already_donors), s.toString()))
                .setNegativeButton(R.string.no, (dialog, i) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    dialog.cancel();
                    // Yes makes every picked microchip a donor, not only the listed ones; No
                    // changes nothing.
                    for (String microchip: microchips) {
                        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                        if (mareData == null) {
                            continue;
                        }
                        setMareDataForCover(mareData);
                        updateMareDataDB(mareData);
                    }
                })
                .create().show();
    }

    /**
     * The message depends on whether the mare is pregnant. Yes saves the record that foundHorse
     * has already rewritten.
     */
    private void showCoverAlert(MareData mareData) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_mare_for_flush)
                .setMessage(this.getString(mareData.isPregnant() ? R.string.mare_currently_recorded_as_pregnant : R.string.mare_currently_recorded_as_covered_not_embryo_donor))
                .setNegativeButton(R.string.no, (dialog, i) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    dialog.cancel();
                    updateMareDataDB(mareData);
                })
                .create().show();
    }

    /**
     * Makes the record a covered donor for this list. It marks the cover type as fixed, clears the
     * aborted flag and the cover due time, sets the farm and stamps the updated time as now. The
     * time label is Today for whichever day is selected.
     */
    private void setMareDataForCover(MareData mareData) {
        mareData.setUpdatedTS(System.currentTimeMillis() / 1000L);
        mareData.setCoverTimeLabel(CoverTime.Today.getValue());
        mareData.setCoverType(MareData.DONOR);
        mareData.setCovered(1);
        // 7*24*60*60 is 604800 seconds. For a selected day D, the cover and ovulation timestamps
        // fall at midday of D minus seven days, and the flush is due at midday of D.
        mareData.setCoverTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L - 7*24*60*60));
        mareData.setAborted(0);
        mareData.setCoverDueTS(0);
        mareData.setCoverTypeFixed(true);
        mareData.setFarm(UserDetails.getInstance().getFarmCode());
        mareData.setFlushDueTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L));
        mareData.setOvulatedTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L - 7*24*60*60));
    }

    /**
     * Saves, then syncs so the sync includes this change, then calls update to reload the list.
     */
    private void updateMareDataDB(final MareData mareData) {
        ReproDB instance = ReproDB.getInstance();
        instance.updateMareData(mareData, false);
        instance.syncRecords();
        update();
    }

    /**
     * Code 6 makes CoverTypeListFragment.getTime put each mare's flush hour in the exported time
     * column.
     */
    @Override
    public int getPurpose() {
        return 6;
    }
}
