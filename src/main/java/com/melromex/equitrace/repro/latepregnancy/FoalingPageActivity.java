/*
 * Records a foaling check for one mare across swipeable pages: foaling details, an optional foal
 * page, placenta, treatments and recheck. The mare record comes in as a parcelable intent extra,
 * and every page fragment shares that one record, each adding text to a combined note. When the
 * foaling choice changes, the foaling page calls back through foalingSelected, which inserts or
 * removes the foal page at index 1. Done writes the foaled time, resets the pregnancy fields and
 * saves the record, then builds and stores the note and closes the screen unless the note is
 * empty.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.LastCheckDone;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;

/**
 * Activity that handles the Late Pregnancy foaling check
 */

public class FoalingPageActivity extends MareDataBaseActivity implements FoalingSelectedCallback {
    /**
     * Intent extra key under which the launching screen passes the parcelable mare record.
     */
    public static final String MARE_DATA = "MARE_DATA";
    /**
     * The adapter for the ViewPager2.
     */
    private ScreenSlidePagerAdapter adapter;

    /**
     * Kept so onActivityResult can find which page is currently showing.
     */
    private ViewPager2 viewPager2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);
        TabLayout mareDataBaseTabs = findViewById(R.id.page_indicator_tab);
        // The restart needs both a restored bundle and the app-wide waking flag; onCreate still
        // runs on past this block afterwards.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            // Restart the activity when it is restored after waking from sleep
            finish();
            startActivity(getIntent());
        }
        String microchip = getIntent().getStringExtra("microchip");
        // Every page fragment receives this same instance, so edits made on any page land in the
        // record that saveData writes.
        mareData = getIntent().getParcelableExtra(MARE_DATA);
        setTitle(microchip);
        viewPager2 = findViewById(R.id.pager);
        // The pager adapter, which provides the pages to the viewer pager widget.
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager2);
        viewPager2.setAdapter(adapter);
        // Keeps up to three pages on either side of the current one attached, so with five pages
        // at most one page is outside that range at a time.
        viewPager2.setOffscreenPageLimit(3);
        // The page count is read once here as an int, so later inserts or removals of the foal
        // page do not change the value this callback was given.
        viewPager2.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));
        // The empty tab configurator leaves the tabs without text, so they serve only as a page
        // indicator.
        new TabLayoutMediator(mareDataBaseTabs, viewPager2,
                (tab, position) -> { }).attach();
    }

    @Override
    public void foalingSelected(int checkedId) {
        // Any checked id other than the foaling button counts as not foaling; the flag also
        // decides whether generateNote includes the foal page's note.
        adapter.foalingNow = (checkedId == R.id.buttonFoaling);
        if (adapter.foalingNow) {
            // The foal page goes back at index 1, directly after the foaling page, matching its
            // place in the initial list.
            adapter.addFoalFragment();
        } else {
            // Removal targets index 1, which holds the foal page while it is present.
            adapter.removeFoalFragment();
        }
    }

    /**
     * Called when Done button in pressed on view
     * @param view the view Done was pressed from
     */
    public void donePressed(View view) {
        saveData();
    }

    private void showNote() {
        String sNote = generateNote();
        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(sNote)
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    finishActivity();
                }).create().show();
    }

    /**
     * Joins the page notes in page order, then the recheck diagnostics and cover notes, then the
     * vet name. A separator newline is added only when the text so far is non-empty and does not
     * already end in one: "Foaled" gains a trailing newline, text already ending in a newline is
     * left as is, and an empty builder gets nothing, so empty sections add no blank lines.
     */
    private String generateNote() {
        StringBuilder note = new StringBuilder();
        note.append(adapter.foalingFragment.generateNote());
        if (adapter.foalingNow) {
            note.append(note.length() > 0 ? "\n" : "");
            note.append(adapter.foalFragment.generateNote());
        }
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != (note.length() - 1)) ? "\n" : "");
        note.append(adapter.placentaFragment.generateNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != (note.length() - 1)) ? "\n" : "");
        note.append(adapter.treatmentsFragment.generateNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != (note.length() - 1)) ? "\n" : "");
        note.append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != (note.length() - 1)) ? "\n" : "");
        note.append(adapter.recheckFragment.getCoverNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != (note.length() - 1)) ? "\n" : "");
        // The vet name is appended last with no separator after it, so it ends the note.
        note.append(mareData.getVetNameForNote());
        return note.toString();
    }

    /**
     * Timestamps are whole seconds since the epoch, from dividing the millisecond clock by 1000.
     */
    private void saveData() {
        long nowTS = System.currentTimeMillis() / 1000;
        // The foaled time is taken from the foaling page before the pregnancy fields below are
        // cleared.
        mareData.setLastFoaledTS(adapter.foalingFragment.getFoaledTS());
        // The recheck page runs its own Done step here, before the record is written to the
        // database at the end of this method.
        adapter.recheckFragment.donePressed();
        // A positive in-progress check time is kept as the check time; a value of 0, for example,
        // falls back to nowTS.
        long checkTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : nowTS;
        mareData.setCheckedTS(checkTS);
        mareData.updateLastCheckDone(LastCheckDone.CHK_FOALED);
        // Due date, cover and ovulation times, the pregnant, covered, stitched and maiden flags,
        // and the stallion name are all reset once the foaling is saved.
        mareData.setFoalDueTS(0);
        mareData.setCoverTS(0);
        mareData.setPregnant(0);
        mareData.setOvulatedTS(0);
        mareData.setCovered(0);
        mareData.setStallion("");
        mareData.setStitched(0);
        mareData.setMaiden(0);

        // The foal count grows by one for each saved foaling, e.g. 2 becomes 3.
        int previousFoals = mareData.getPrevFoals();
        mareData.setPrevFoals(previousFoals + 1);
        ReproDB.getInstance().updateMareData(mareData, false);
        // The note is built after the record is saved, so if the empty-note alert appears the mare
        // update has already been written.
        storeNote();
    }

    /**
     * An empty combined note neither saves nor closes the screen; otherwise the recheck page's own
     * note follows a separating newline, the text is stored and the activity finishes.
     */
    private void storeNote() {
        String note = generateNote();
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(note);
            builder.append(note.lastIndexOf("\n") == (note.length() - 1) ? "" : "\n");
            builder.append(adapter.recheckFragment.generateNote());
            String note2 = builder.toString();
            saveNotesToDB(note2);
            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the on activity result to current displayed page.
        if (requestCode != 10000) {
            int currentItem = viewPager2.getCurrentItem();
            Fragment fragment = adapter.fragmentList.get(currentItem);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This adapter provides the pages that are shown in the ViewPager2.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public ViewPager2 viewPager2;
        public FoalingFragment foalingFragment;
        public FoalFragment foalFragment;
        public PlacentaFragment placentaFragment;
        public TreatmentsFragment treatmentsFragment;
        public RecheckFragment recheckFragment;
        /**
         * Starts true, matching the initial list, which already contains the foal page.
         */
        private boolean foalingNow = true;
        /**
         * Fragments are created once in the constructor and reused; list order is page order, and
         * index 1 is the optional foal page.
         */
        private ArrayList<Fragment> fragmentList = new ArrayList<>();
        /**
         * Page ids kept at the same indices as fragmentList; add and remove must change both lists
         * together or the pager would pair ids with the wrong fragments.
         */
        private ArrayList<Long> pageIds = new ArrayList<>();
        private MareData mareData;

        /**
         * Constructs the adapter
         *
         * @param fragmentActivity the parent activity
         */
        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, MareData mareData, ViewPager2 viewPager2) {
            super(fragmentActivity);
            this.mareData = mareData;
            this.viewPager2 = viewPager2;
            // The activity is cast so the foaling page can report its choice through
            // foalingSelected, so this adapter works only with FoalingPageActivity.
            foalingFragment = new FoalingFragment(viewPager2, mareData, (FoalingPageActivity) fragmentActivity);
            foalFragment = new FoalFragment(viewPager2, mareData);
            placentaFragment = new PlacentaFragment(viewPager2, mareData);
            treatmentsFragment = new TreatmentsFragment(viewPager2, true,
                    fragmentActivity.getString(R.string.recheck), this.mareData);
            recheckFragment = new RecheckFragment(fragmentActivity, mareData, viewPager2);
            fragmentList.add(foalingFragment);
            fragmentList.add(foalFragment);
            fragmentList.add(placentaFragment);
            fragmentList.add(treatmentsFragment);
            fragmentList.add(recheckFragment);
            // Ids come from each fragment's hashCode widened to long, so a page keeps its id when
            // the foal page is inserted or removed ahead of it.
            pageIds.add((long) foalingFragment.hashCode());
            pageIds.add((long) foalFragment.hashCode());
            pageIds.add((long) placentaFragment.hashCode());
            pageIds.add((long) treatmentsFragment.hashCode());
            pageIds.add((long) recheckFragment.hashCode());
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance rather than a new fragment, so the public fields above
            // refer to the pages actually shown.
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return fragmentList.size();
        }

        public void addFoalFragment() {
            fragmentList.add(1, foalFragment);
            pageIds.add(1, (long) foalFragment.hashCode());
            // Notifying the single changed position lets the pager shift later pages by their ids
            // instead of rebuilding every page.
            notifyItemInserted(1);
        }

        public void removeFoalFragment() {
            fragmentList.remove(1);
            pageIds.remove(1);
            notifyItemRemoved(1);
        }

        @Override
        public long getItemId(int position) {
            // FragmentStateAdapter uses this override and containsItem to recognise pages after
            // the list changes; containsItem accepts exactly the ids returned here.
            return pageIds.get(position);
        }

        @Override
        public boolean containsItem(long itemId) {
            return pageIds.contains(itemId);
        }
    }
}
