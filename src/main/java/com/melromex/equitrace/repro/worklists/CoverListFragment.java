/*
 * Shows the mares due for cover on a selected day and lets the user add mares to that list, either
 * by picking several at once or by resolving a single microchip. Picks made in SelectMareActivity
 * come back through a result launcher registered in onCreateView, so addHorse can only run after
 * the view has been created. Each mare that is added is rewritten by setMareDataForCover as a
 * natural cover due at midday of selectedDate. updateMareDataDB then saves it, syncs and refreshes
 * the list. Mares already covered, or recorded as pregnant, pass through a yes/no dialog first,
 * and a microchip with no repro record opens the mare editor instead.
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

public class CoverListFragment extends CoverTypeListFragment {
    /**
     * Assigned in onCreateView and null until then, so addHorse must not be called before the view
     * exists.
     */
    private ActivityResultLauncher<Intent> addHorseResultLauncher;

    /**
     * Passes nothing to the superclass, so titleString keeps its empty default and no list
     * settings are supplied.
     */
    public CoverListFragment() {
    }

    public CoverListFragment(BaseMareGroupActivity activity) {
        // In the superclass parameter order these are: filterable, no date button, the cover
        // layout and toolbar, a HorseToCoverAdapter, the group-by view, the unselected and
        // selected button backgrounds, and non-inverted toolbar colours.
        super(activity, true, false, R.layout.fragment_cover_list, R.id.ConnectedFlash4, new HorseToCoverAdapter(R.color.itemHorsesToCover, true), R.id.fourth_group_by, R.drawable.repro_rounded_list_buttons_bg, R.drawable.repro_rounded_cover_list_selected_button_bg, false);
        this.titleString = activity.getString(R.string.horses_to_cover);
    }

    @Override
    protected List<MareData> getElements(Calendar cal) {
        // Truncates the passed calendar in place to 00:00:00. Milliseconds are not cleared, but
        // the division by 1000 below drops them. A caller passing selectedDate therefore has it
        // moved to midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long startTS = cal.getTime().getTime() / 1000;
        // The window is one day in epoch seconds: a start of S gives the range S to S + 86400.
        long endTS = startTS + 86400;
        // The rows come from ReproDB for the current farm's code within that window.
        return ReproDB.getInstance().maresToCoverForTimeOfType(UserDetails.getInstance().getFarmCode(), HorseDB.getInstance(), HorseDrugDB.getInstance(), startTS, endTS, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);

        updateTitle(R.string.noHorsesToCover, elements.size());

        // The add and print buttons and the three date buttons are wired here; the date handlers
        // are inherited.
        v.findViewById(R.id.add_horse_button).setOnClickListener((View view) -> addHorse());

        v.findViewById(R.id.print_button).setOnClickListener((View view) -> showPrintPopup(view, R.string.share_horses_to_cover_list));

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
        // Registration happens during view creation, before the fragment is started, as the
        // Activity Result API requires; the callback receives what addHorse launches.
        addHorseResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled picks and results without an Intent are ignored.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // When both extras are present, the multi-select array is used and the
                        // single microchip is ignored.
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
        // Start of today (hour 0) in epoch seconds. A selected date earlier than this counts as a
        // backdated cover: viewing yesterday gives a value below midnight, so the backdate text
        // replaces the usual title.
        long midnight = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
        if (selectedDate.getTimeInMillis() / 1000 < midnight) {
            TextView tvTitle = getView().findViewById(R.id.horses_to_check_text);
            tvTitle.setText(getString(R.string.backdateCover));
        } else {
            super.updateTitle(zeroId, count);
        }
    }

    @Override
    public void updateBackground() {
        long midnight = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
        // Uses the same backdate test as updateTitle, so the title and the background colour
        // switch together.
        if (selectedDate.getTimeInMillis() / 1000 < midnight) {
            updateBackgroundColor(R.color.horsesToCoverBackdateBg);
        } else {
            updateBackgroundColor(R.color.horsesToCoverBg);
        }
    }

    public void addHorse() {
        Intent addHorseIntent = new Intent(activity, SelectMareActivity.class);
        // NO_HISTORY keeps the picker out of the back stack once the user leaves it.
        addHorseIntent.setFlags(addHorseIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The purpose value tells the picker which list is adding; its result returns to
        // addHorseResultLauncher.
        addHorseIntent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.CoverList.getValue());
        addHorseResultLauncher.launch(addHorseIntent);
    }

    @Override
    public String getPrintFilename() {
        return "HorsesToCoverList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.horses_to_cover_list);
    }

    @Override
    public String getPrintEmailBody() {
        // The email body reuses the localized list title.
        return getPrintListTitle();
    }

    /**
     * Works in two passes. The first pass records recency for every microchip and collects the
     * mares already covered. If any are found, one dialog confirms the whole batch; otherwise each
     * mare with a repro record is set for cover and saved. Microchips with no repro record are
     * skipped, never created.
     */
    private void selectHorses(String[] microchips) {
        HashMap<String, String> maresToSend = new HashMap();
        for (String microchip: microchips) {
            RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);
            MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
            if (mareData != null && mareData.isCovered()) {
                // The map is keyed by display name, so two mares sharing a name show as one line.
                // The date shown is the check timestamp, converted from seconds to milliseconds.
                maresToSend.put(HorseDB.getInstance().getHorse(microchip).nonBlankName(), dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000L));
            }
        }
        if (maresToSend.size() > 0) {
            showMaresCoverAlert(microchips, maresToSend);
        } else {
            // Records are reloaded here rather than reused from the first pass.
            for (String microchip: microchips) {
                MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                if (mareData == null) continue;
                this.setMareDataForCover(mareData);
                updateMareDataDB(mareData);
            }
        }
    }

    /**
     * Handles the single-microchip path. An existing covered mare goes to showAlreadyCoveredAlert.
     * An uncovered one is set for cover and saved at once, unless she is recorded as pregnant, in
     * which case showCoverAlert asks first.
     */
    @Override
    protected void foundHorse(String microchip) {
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000L, false);
         MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
        if (mareData != null) {
            if (mareData.isCovered()) {
                showAlreadyCoveredAlert(mareData);
            } else {
                // The changes are made in memory before any dialog; if the user answers no they
                // are never saved.
                this.setMareDataForCover(mareData);
                if (mareData.isPregnant() || (mareData.isCovered() && mareData.getCoverType() != MareData.NATURAL_COVER)) {
                    showCoverAlert(mareData);
                } else {
                    updateMareDataDB(mareData);
                }
            }
        } else {
            // With no repro record, a fresh MareData already set for cover is handed to
            // EditMareDataActivity, with midday of the selected date as the cover due time. It is
            // started with startActivity rather than the launcher, so no result comes back to this
            // fragment.
            MareData mareData2 = new MareData(microchip);
            this.setMareDataForCover(mareData2);
            Intent intent = new Intent(activity, EditMareDataActivity.class);
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.CoverList.getValue());
            intent.putExtra("MARE_DATA", mareData2);
            intent.putExtra("EDIT_MARE_COVER_DUE", MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
        }
    }

    /**
     * Each mare appears as name, a space, then the date, one per line, in HashMap iteration order,
     * which is unsorted.
     */
    private void showMaresCoverAlert(String[] microchips, HashMap<String, String> maresToSend) {
        StringBuilder s = new StringBuilder();
        for (String mare: maresToSend.keySet()) {
            s.append(mare);
            s.append(" ");
            s.append(maresToSend.get(mare));
            s.append("\n");
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.already_covered)
                .setMessage(String.format(Locale.ENGLISH, getString(R.string.mares_already_covered), s.toString()))
                .setNegativeButton(R.string.no, (dialog, i) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    dialog.cancel();
                    // Yes applies cover to every picked microchip, not only those listed as
                    // already covered; No leaves all records unchanged.
                    for (String microchip: microchips) {
                        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
                        if (mareData == null) continue;
                        setMareDataForCover(mareData);
                        updateMareDataDB(mareData);
                    }
                })
                .create().show();
    }

    /**
     * Unlike showCoverAlert, the record is modified only after Yes, so answering No leaves the
     * loaded object as it was.
     */
    private void showAlreadyCoveredAlert(MareData mareData) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.already_covered)
                .setMessage(String.format(Locale.ENGLISH, getString(R.string.covered_on_further_cover), mareData.coveredDateString(activity)))
                .setNegativeButton(R.string.no, (dialog, i) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    dialog.cancel();
                    setMareDataForCover(mareData);
                    updateMareDataDB(mareData);
                })
                .create().show();
    }

    /**
     * The message depends on whether the mare is pregnant. Yes saves the record that foundHorse
     * has already prepared.
     */
    private void showCoverAlert(MareData mareData) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cancel_future_check)
                .setMessage(this.getString(mareData.isPregnant() ? R.string.mare_currently_recorded_as_pregnant : R.string.mare_currently_recorded_as_covered_not_natural))
                .setNegativeButton(R.string.no, (dialog, i) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    dialog.cancel();
                    updateMareDataDB(mareData);
                })
                .create().show();
    }

    /**
     * Writes the fields that put a mare on this list: a natural cover type marked fixed, the Today
     * time label, the current farm, and cover due at midday of selectedDate in epoch seconds. The
     * updated timestamp is set to now. The label is Today whichever day is selected.
     */
    private void setMareDataForCover(MareData mareData) {
        mareData.setUpdatedTS(System.currentTimeMillis() / 1000L);
        mareData.setCoverTimeLabel(CoverTime.Today.getValue());
        mareData.setCoverType(MareData.NATURAL_COVER);
        mareData.setCoverTypeFixed(true);
        mareData.setFarm(UserDetails.getInstance().getFarmCode());
        mareData.setCoverDueTS(MareData.startOfMidday(selectedDate.getTimeInMillis() / 1000L));
    }

    /**
     * Saves first, then syncs so the sync includes this change, then calls update to reload the
     * list.
     */
    private void updateMareDataDB(final MareData mareData) {
        ReproDB instance = ReproDB.getInstance();
        instance.updateMareData(mareData, false);
        instance.syncRecords();
        update();
    }

    /**
     * Code 3 makes CoverTypeListFragment.getTime put each mare's cover hour in the printed and CSV
     * time column.
     */
    @Override
    public int getPurpose() {
        return 3;
    }
}
