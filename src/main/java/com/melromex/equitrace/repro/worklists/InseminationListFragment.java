/*
 * Shows the mares due for insemination on a selected day and lets the user add mares to that list.
 * getElements queries ReproDB for a one-day window, and the base class shows the results through
 * HorseToInseminateAdapter. Mares are added through the selection screen, whose result carries
 * either an array of microchips (handled by selectHorses) or a single one (handled by foundHorse).
 * Both paths run setMareDataForCover and then updateMareDataDB, but first ask the user when a mare
 * already has a cover recorded or, for a single mare, when she is pregnant. Dates before today
 * switch the title and background to backdating variants.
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

public class InseminationListFragment extends CoverTypeListFragment {

    /**
     * Registered in onCreateView and used by addHorse, so it is null until the view has been
     * created.
     */
    private ActivityResultLauncher<Intent> addHorseResultLauncher;

    /**
     * Public no-argument constructor, which Android needs to re-create a fragment; it only calls
     * super() and leaves titleString unset.
     */
    public InseminationListFragment()
    {
        super();
    }

    /**
     * Gives the base class this list's layout, adapter, group-by control and button backgrounds; a
     * new adapter is created for each fragment instance.
     */
    public InseminationListFragment(BaseMareGroupActivity activity)
    {
        super(activity, true, false,
                R.layout.fragment_inseminate_list, R.id.ConnectedFlash5,
                new HorseToInseminateAdapter(R.color.itemHorsesToAI, true), R.id.fourth_group_by,
                R.drawable.repro_rounded_list_buttons_bg, R.drawable.repro_rounded_cover_list_selected_button_bg, false);
        titleString = activity.getString(R.string.mares_for_insemination);
    }

    @Override
    protected List<MareData> getElements(Calendar date)
    {
        // turn date into timestamps that range from midnight at the start of the day to 23:59
        // on the end of the day
        date.set(Calendar.HOUR_OF_DAY,0);
        date.set(Calendar.MINUTE,0);
        date.set(Calendar.SECOND,0);
        // Milliseconds are not cleared, but dividing by 1000 drops them, so ts is the day's
        // midnight in seconds and the window runs from ts to ts + 86400, e.g. ts = 1000 gives 1000
        // to 87400. Calendar.set changes the object passed in, so the caller's Calendar is left at
        // midnight.
        long ts = date.getTime().getTime()/1000;
        return ReproDB.getInstance()
                .maresToCoverForTimeOfType(UserDetails.getInstance().getFarmCode(), HorseDB.getInstance(),
                        HorseDrugDB.getInstance(), ts, ts + 24*60*60,
                        6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // set the title
        updateTitle(R.string.noHorsesToInseminate, elements.size());

        // set on click listener for add horse button
        View addHorse = view.findViewById(R.id.add_horse_button);
        addHorse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addHorse();
            }
        });

        // set on click listener for print button
        View print = view.findViewById(R.id.print_button);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrintPopup(v, R.string.share_mares_for_insemination_list);
            }
        });

        // wire up tomorrow button
        View tomorrowButton = view.findViewById(R.id.tomorrow_button);
        tomorrowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTomorrow(v);
            }
        });

        // wire up selectToday button
        View todayButton = view.findViewById(R.id.today_button);
        todayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectToday(v);
            }
        });

        // wire up selectDate button
        View dateButton = view.findViewById(R.id.repro_date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeDate(v);
            }
        });

        // Handles results from SelectMareActivity: an array under "microchips" takes precedence
        // over a single "microchip", and a cancelled result or a missing data Intent does nothing.
        addHorseResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Intent data = result.getData();
                        if (data != null)
                        {
                            if (data.hasExtra("microchips"))
                            {
                                selectHorses(data.getStringArrayExtra("microchips"));
                            }
                            else if (data.hasExtra("microchip"))
                            {
                                foundHorse(data.getStringExtra("microchip"));
                            }
                        }
                    }
                });

        return view;
    }

    @Override
    public void updateTitle(int stringID, int count)
    {
        // Compares the selected date, in seconds, with the hour-0 boundary that
        // MareData.startOfHourOfDay gives for the current time; any earlier date shows the
        // backdating message instead of the normal count title.
        long start = MareData.startOfHourOfDay(System.currentTimeMillis() /1000, 0);
        if (selectedDate.getTimeInMillis()/1000 < start) {
            TextView horsesToCheck = (TextView) getView().findViewById(R.id.horses_to_check_text);
            horsesToCheck.setText(getString(R.string.backdateInsemination));
        }
        else {
            super.updateTitle(stringID, count);
        }
    }

    @Override
    public void updateBackground()
    {
        // Uses the same boundary test as updateTitle, so the title and the background switch to
        // the backdating variants together.
        long start = MareData.startOfHourOfDay(System.currentTimeMillis() /1000, 0);
        if (selectedDate.getTimeInMillis()/1000 < start) {
            updateBackgroundColor(R.color.horsesToCoverBackdateBg);
        }
        else {
            updateBackgroundColor(R.color.horsesToCoverBg);
        }
    }

    @Override
    public int getPurpose()
    {
        return 5;
    }

    /**
     * Opens the mare picker tagged with the insemination-list purpose. FLAG_ACTIVITY_NO_HISTORY
     * keeps the picker off the back stack once the user leaves it. This must only run after
     * onCreateView, which registers the launcher.
     */
    public void addHorse() {
        Intent i = new Intent(activity, SelectMareActivity.class);
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.InseminationList.getValue());
        addHorseResultLauncher.launch(i);
    }

    @Override
    public String getPrintFilename() {
        return "InseminationList";
    }

    @Override
    public String getPrintListTitle() {
        return LanguageUtils.getFarmLocalisedString(activity, R.string.horses_to_inseminate_list);
    }

    @Override
    public String getPrintEmailBody() {
        return getPrintListTitle();
    }

    /**
     * Works in two passes. The first touches every microchip in RecencyDB and collects the mares
     * that are already covered. The second pass, or the alert's Yes button, applies the cover to
     * each microchip that has mare data. Microchips without mare data are skipped.
     */
    private void selectHorses(String[] mics) {
        // create a hashmap of mare names with their last cover date
        // but first set the last scan touch on scanned horses so that they get
        // included in the relevant list
        HashMap<String, String> existingCovers = new HashMap<>();
        for (String mic : mics)
        {
            RecencyDB.getInstance().updateLastTouch(mic, System.currentTimeMillis() / 1000, false);
            MareData mareData = ReproDB.getInstance().mareDataForHorse(mic, HorseDB.getInstance(), null);
            if (mareData != null) {
                if (mareData.isCovered()) {
                    // Keyed by display name, so two covered mares with the same name produce only
                    // one entry. The check timestamp is in seconds and is scaled to milliseconds
                    // for formatting.
                    existingCovers.put(HorseDB.getInstance().getHorse(mic).nonBlankName(),
                            dateTimeUtils.formatShortDate(mareData.getCheckTS() * 1000L));
                }
            }
        }

        // if there are any mares that might have been already covered, we should check with the
        // user before we go no further
        if (existingCovers.size() > 0) {
            showMaresCoverAlert(mics, existingCovers);
        }
        else {
            // Mare data is loaded again here rather than reused from the first pass. Each mare is
            // saved, and the list refreshed, one at a time.
            for (String mic : mics)
            {
                MareData mareData = ReproDB.getInstance().mareDataForHorse(mic, HorseDB.getInstance(), null);
                if (mareData != null) {
                    setMareDataForCover(mareData);
                    updateMareDataDB(mareData);
                }
            }
        }
    }

    @Override
    protected void foundHorse(String microchip) {
        // update lastTouch so that it appears in recent list if you need
        // to edit cover details
        RecencyDB.getInstance().updateLastTouch(microchip, System.currentTimeMillis() / 1000, false);
        // see if we know this horse
        MareData mareData = ReproDB.getInstance().mareDataForHorse(microchip, HorseDB.getInstance(), null);
        // A mare with a cover already recorded goes to a separate Yes/No alert, and nothing is
        // changed unless the user confirms.
        if (mareData != null) {
            if (mareData.isCovered()) {
                showAlreadyCoveredAlert(mareData);
                return;
            }

            // The cover fields are set in memory before the check below. If the user then declines
            // in showCoverAlert, these changes are never saved.
            setMareDataForCover(mareData);

            // if the mare is recorded as pregnant, or as covered with a cover type other than 2,
            // ask the user before saving
            if (mareData.isPregnant() || (mareData.isCovered() && mareData.getCoverType() != MareData.ARTIFICIAL_INSEMINATION)) {
                showCoverAlert(mareData);
                return;
            }

            // else mark the horse as to be inseminated
            updateMareDataDB(mareData);
        } else {
            // show edit mare data screen with microchip prepopulated
            Intent intent = new Intent(activity, EditMareDataActivity.class);
            // For an unknown microchip, the edit screen is started without a result callback, so
            // this fragment is not notified when the mare is saved. The cover due time passed in
            // is midday of the selected date.
            intent.putExtra("microchip", microchip);
            intent.putExtra("ADD_HORSE_PURPOSE", SelectMareActivity.AddHorsePurpose.InseminationList.getValue());
            intent.putExtra("EDIT_MARE_COVER_DUE", MareData.startOfMidday(selectedDate.getTimeInMillis()/1000));
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
        }
    }

    /**
     * Yes applies and saves the cover directly; the pregnancy and cover-type check that foundHorse
     * makes is not repeated here.
     */
    private void showAlreadyCoveredAlert(MareData mareData)
    {
        // mare is already covered and prompt the user if they want to AI her...
        new AlertDialog.Builder(activity)
                .setTitle(R.string.already_covered)
                .setMessage(String.format(Locale.ENGLISH,
                        getString(R.string.covered_on_further_cover), mareData.coveredDateString(activity)))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    dialog.cancel();
                    // user wants to continue, so set record for cover
                    setMareDataForCover(mareData);
                    updateMareDataDB(mareData);
                }).create().show();
    }

    private void showMaresCoverAlert(String[] mics, HashMap<String, String> existingCovers)
    {
        // let user know that mares are already covered and check if she wants to AI them...
        StringBuilder builder = new StringBuilder();
        // Builds one "name date" line per covered mare, in HashMap iteration order rather than in
        // scan order.
        for (String key : existingCovers.keySet())
        {
            builder.append(key).append(" ").append(existingCovers.get(key)).append("\n");
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.already_covered)
                .setMessage(String.format(Locale.ENGLISH,
                        getString(R.string.mares_covered_on_further_cover), builder.toString()))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    dialog.cancel();
                    // user wants to continue, so set records for cover
                    for (String mic : mics)
                    {
                        // Yes applies the cover to every selected microchip, not only to the mares
                        // listed in the alert; No saves none of them.
                        MareData mareData = ReproDB.getInstance().mareDataForHorse(mic, HorseDB.getInstance(), null);
                        if (mareData != null) {
                            setMareDataForCover(mareData);
                            updateMareDataDB(mareData);
                        }
                    }
                }).create().show();
    }

    /**
     * The message depends on which condition triggered the alert. Yes saves the mare data that
     * setMareDataForCover has already prepared.
     */
    private void showCoverAlert(MareData mareData)
    {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cancel_future_check)
                .setMessage(getString(mareData.isPregnant() ? R.string.mare_currently_recorded_as_pregnant : R.string.mare_currently_recorded_as_covered_not_ai))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel()).setPositiveButton(R.string.yes, (dialog, id) -> {
                    dialog.cancel();
                    // user is happy to be AI'd, so just save data
                    updateMareDataDB(mareData);
                }).create().show();
    }

    private void setMareDataForCover(MareData mareData)
    {
        // Timestamps here are in seconds. The cover due time is midday of the selected date, not
        // the current time.
        mareData.setUpdatedTS(System.currentTimeMillis() / 1000);
        mareData.setCoverTimeLabel(CoverTime.Immediately.getValue());
        // keep cover type 4 if already set, otherwise set cover type 2
        if (mareData.getCoverType() != MareData.DONOR) {
            mareData.setCoverType(MareData.ARTIFICIAL_INSEMINATION);
        }
        mareData.setCoverTypeAIOnly(true);
        mareData.setFarm(UserDetails.getInstance().getFarmCode());
        mareData.setCoverDueTS(MareData.startOfMidday(selectedDate.getTimeInMillis()/1000));
    }

    /**
     * Saves locally, requests a sync, and then calls update(), so the list is reloaded only after
     * the change is stored. Every add path ends here, once per mare.
     */
    private void updateMareDataDB(MareData mareData)
    {
        ReproDB reproDB = ReproDB.getInstance();
        reproDB.updateMareData(mareData, false);
        reproDB.syncRecords();
        update();
    }
}
