/*
 * Runs a paged flow for scheduling one procedure for one or more horses: a horse-selection page, a
 * date page, and a horse-list page that addListHorsesScreen inserts at index 2 the first time it
 * is called. Pages call back into this activity: dateSelectedDonePressed stores the start time,
 * repeat settings and list flags, and horseListNextPressed turns those fields into a Procedure,
 * saves it once per selected horse and then closes. The save reads whatever is stored, so if no
 * date was confirmed it saves the defaults (start 0, repeats -1, no lists). An incoming microchip
 * preselects that horse and opens on the date page.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.recency.RecencyDB;

import java.util.ArrayList;
import java.util.List;

public class ScheduleProceduresBaseActivity extends CreateProcedureActivity  {

    private ViewPager2 viewPager2;
    private ScreenSlidePagerAdapter adapter;

    /**
     * Start time in epoch seconds, as getTS shows by falling back to currentTimeMillis / 1000; 0
     * means no date has been chosen yet.
     */
    private long ts;
    /**
     * Stays -1 until dateSelectedDonePressed stores a choice, and is saved as is otherwise.
     */
    private int repeats = -1;
    /**
     * numberRepeats times interval gives both repeat days and duration when saving, so either one
     * at 0 makes both 0.
     */
    private int numberRepeats = 0;
    private int interval = 0;


    /**
     * Which lists the procedure goes to, passed in this order to setLists; all false until a date
     * is confirmed.
     */
    boolean vetList;
    boolean farrierList;
    boolean dentistList;
    boolean staffList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        procedureName = intent.getStringExtra("procedure");
        //here check if there is a microchip to obtain the microchip in interface
        String microchip = intent.getStringExtra("microchip");
        // A microchip extra looks up the horse so the selection page can be skipped below.
        if (microchip != null) {
            horse = HorseDB.getInstance().getHorse(microchip);
        }


        Bundle bundle = new Bundle();
        bundle.putString("procedure", procedureName);

        setContentView(R.layout.activity_base_procedures_group);

        TabLayout indicator = (TabLayout) findViewById(R.id.page_indicator_tab);
        viewPager2 = (ViewPager2) findViewById(R.id.pager);
        adapter = new ScreenSlidePagerAdapter(this, procedureName);
        viewPager2.setAdapter(adapter);

        // With a known horse, that horse is added to the selection and the pager jumps straight to
        // page 1, the date page, without animation; the dot indicator is hidden.
        if (horse != null) {
            indicator.setVisibility(View.GONE);
            selectedHorseSet.add(horse);
            viewPager2.setCurrentItem(1, false);
        } else {
            viewPager2.setCurrentItem(0, false);
        }

        // The tab configuration does nothing, so the tabs serve only as page-position dots synced
        // to the pager.
        new TabLayoutMediator(indicator, viewPager2, (tab, position) -> {
        }).attach();

    }

    /**
     * Repeated calls add the list page only once; see addListFragment.
     */
    public void addListHorsesScreen() {
        adapter.addListFragment();
    }

    /**
     * Advances one page, stopping at index 2, which is the horse-list page once it has been
     * inserted.
     */
    public void movePagerRight() {
        if (viewPager2.getCurrentItem() < 2) {
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
        }
    }

    @Override
    protected void horseListNextPressed() {
        // An empty selection shows an error and returns, so nothing is saved and the activity
        // stays open.
        if (selectedHorseSet.size() == 0) {
            String title = getString(R.string.please_select_a_horse_for_this_procedure);
            showErrorDialog(title);
            return;
        }

        //use this context to save the db and close the activity.
        ProcedureDB procedureDB = ProcedureDB.getInstance();
        // One Procedure instance serves every horse: its schedule is set once, then the microchip
        // and HISA id are overwritten before each insert.
        Procedure procedure = new Procedure(procedureName);

        procedure.setStartDate(ts);
        procedure.setRepeat(repeats);
        // For example, 4 repeats every 7 days gives 28 for both repeat days and duration.
        procedure.setRepeatDays(numberRepeats*interval);
        procedure.setDuration(numberRepeats*interval);
        procedure.setLists(vetList,farrierList,dentistList,staffList);


        for (Horse horse: selectedHorseSet) {
            // Each selected horse is marked as recently touched by its microchip.
            RecencyDB recencyDB = RecencyDB.getInstance();
            recencyDB.updateLastTouch(horse.getMicrochip());
            procedure.setMicrochip(horse.getMicrochip());
            procedure.setHorseHisaId(horse.getHisaID());

            procedureDB.insertPendingProcedure(procedure, UserDetails.getInstance().getFarmCode(), false);
        }
        // Closes only after every selected horse has been inserted.
        finish();
    }

    /**
     * Same bounded one-page advance as movePagerRight.
     */
    @Override
    public void moveToNextScreen() {
        if (viewPager2.getCurrentItem() < 2) {
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
        }
    }

    /**
     * Gives the stored start time, or the current time in epoch seconds while none is set, so a
     * date page has a default.
     */
    public long getTS() {
        if (ts == 0)
            return (System.currentTimeMillis() / 1000);
        else return ts;
    }

    public int getRepeats() {
        return repeats;
    }

    public int getNumberRepeats() {
        return numberRepeats;
    }

    public int getInterval() {
        return interval;
    }

    public void setTS(long ts){
        this.ts = ts;
    }

    /**
     * Stores a confirmed schedule; the duration argument is kept as numberRepeats, which
     * horseListNextPressed multiplies by interval.
     */
    public void dateSelectedDonePressed(long selectedDate,
                                        int repeats,
                                        int duration,
                                        int interval,
                                        boolean vetList,
                                        boolean farrierList,
                                        boolean dentistList,
                                        boolean staffList) {
        this.ts = selectedDate;
        this.repeats = repeats;
        this.numberRepeats = duration;
        this.interval = interval;

        this.vetList = vetList;
        this.farrierList = farrierList;
        this.dentistList = dentistList;
        this.staffList = staffList;

    }
    /**
     * Shows a cancelable message whose OK button just dismisses it.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Builds the horse-selection and date fragments up front, each given the activity to call back
     * into, and holds the horse-list fragment aside until addListFragment inserts it.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        /**
         * Kept index-aligned with fragments, one hashCode-derived id per page.
         */
        private List<Long> pageIds = new ArrayList<>();
        private final List<Fragment> fragments = new ArrayList<>();

        private HorseListProcedureFragment horseListProcedureFragment;

        public ScreenSlidePagerAdapter(FragmentActivity fa, String procedureName) {
            super(fa);

            AddHorseForProcedureFragment horseSelectorFragment = new AddHorseForProcedureFragment();
            horseSelectorFragment.init((ScheduleProceduresBaseActivity) fa);
            fragments.add(horseSelectorFragment);

            ChooseDateForProcedureFragment chooseDateFragment = new ChooseDateForProcedureFragment();
            chooseDateFragment.init((ScheduleProceduresBaseActivity) fa, procedureName);
            fragments.add(chooseDateFragment);

            // Added when adding a horse.
            horseListProcedureFragment = new HorseListProcedureFragment();
            horseListProcedureFragment.init((ScheduleProceduresBaseActivity) fa);


            initPageIds();
        }

        public void initPageIds() {
            pageIds = new ArrayList<>();
            for (int i = 0; i < fragments.size(); i++) {
                pageIds.add((long) fragments.get(i).hashCode());
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance for the position rather than creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public void addListFragment() {
            // Each date pick calls this; the list page is added once.
            if (fragments.contains(horseListProcedureFragment)) {
                return;
            }
            // Inserting at index 2 together with a matching id and notifyItemInserted lets the
            // pager show the new third page.
            fragments.add(2, horseListProcedureFragment);
            pageIds.add(2, (long) horseListProcedureFragment.hashCode());
            notifyItemInserted(2);
        }
    }
}
