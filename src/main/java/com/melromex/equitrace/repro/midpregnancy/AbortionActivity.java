/*
 * Records a mare's abortion through a three-page swipe wizard: abortion details, a uterine flush
 * drug page and a recheck page. The pager adapter builds all three pages once and keeps them, so
 * the activity can read them back when Done is pressed. The mare record comes in as a parcelable
 * intent extra, and the same object is handed to every page. On Done, saveData writes the abortion
 * time, clears the breeding fields and updates the database. storeNote then builds one note from
 * the pages and either saves it and finishes, or shows the empty-notes alert.
 */
package com.melromex.equitrace.repro.midpregnancy;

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
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.uterine_flush_treatment.DrugFragmentType;
import com.melromex.equitrace.repro.uterine_flush_treatment.UterineFlushDrugFragment;

public class AbortionActivity extends MareDataBaseActivity {

    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_abortion);

        // On recreation after sleep the activity finishes and restarts itself with its original
        // intent; the rest of onCreate still runs on this instance before it closes.
        if ((savedInstanceState != null) && (EquiTrace.getInstance().isWakingFromSleep())) {
            // Activity recreation due to having come back from sleep - restart to
            // re-initialise fragments correctly
            finish();
            startActivity(getIntent());
        }

        TabLayout tabs = findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager = findViewById(R.id.pager);

        final String microchip = getIntent().getStringExtra("microchip");
        // mareData is the inherited field that saveData and generateNote later change and read.
        mareData = getIntent().getParcelableExtra("MARE_DATA");
        setTitle(microchip);

        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager);
        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        // A limit of two on each side keeps all three pages alive from any position.
        viewPager.setOffscreenPageLimit(2);
        // The base activity supplies the page-change callback and is given the page count.
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        // The tab configurator sets nothing, so the tabs act only as a page indicator.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabs, viewPager,
            (tab, position) -> {
            }
        );
        tabLayoutMediator.attach();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only to the drug page, which can hand them to its own drug picker.
        if(adapter.abortionDrugFragment != null)
            adapter.abortionDrugFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void donePressed(View view) {
        saveData();
    }

    /**
     * Shows the combined note in a cancellable dialog; OK dismisses it and finishes the activity.
     */
    private void showNote() {
        String noteText = generateNote();

        // show generated note in popup dialogue before closing
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.note_generated)
            .setCancelable(true)
            .setMessage(noteText)
            .setPositiveButton(R.string.ok, (dialog, which) -> {dialog.cancel(); finishActivity();});

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Joins the details note, the drug note, the recheck diagnostics and cover notes, and the vet
     * name. A newline goes before a part only when text already exists and, for the two recheck
     * parts, only when the text does not already end in one. So "A", "B", "" and "C" give
     * "A\nB\nC". The vet name is appended with no separator.
     */
    private String generateNote() {
        StringBuilder note = new StringBuilder();

        note.append(adapter.abortionFragment.generateNote());
        note.append(note.length() > 0 ? "\n" : "").append(adapter.abortionDrugFragment.generateNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != note.length() - 1) ? "\n" : "").append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != note.length() - 1) ? "\n" : "").append(adapter.recheckFragment.getCoverNote());
        note.append(mareData.getVetNameForNote());

        return note.toString();
    }

    private void saveData() {
        // The abortion time is taken from the first page, then the recheck page commits its own
        // changes to the record.
        mareData.setAborted(adapter.abortionFragment.getSelectedDate());
        adapter.recheckFragment.donePressed();
        long now = System.currentTimeMillis() / 1000;
        // Times are Unix seconds; a positive in-progress check time wins over now.
        long checkTS = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : now;
        mareData.setCheckedTS(checkTS);

        // check if stitched and horse needs to be unstitched
        if((mareData.daysSinceCover(now) > 120) && (mareData.isStitched()))
            mareData.setStitched(0);

        mareData.updateLastCheckDone(LastCheckDone.CHK_ABORTION);

        // Aborted mares need to be mated again so clearing these fields down here for the update to the database
        mareData.setCoverTS(0);
        mareData.setPregnant(0);
        mareData.setOvulatedTS(0);
        mareData.setCovered(0);
        mareData.setFoalDueTS(0);
        mareData.setStallion("");
        mareData.setMaiden(0);

        // The record is written before the note is built, so changes made while building the note
        // are not part of this update.
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    /**
     * An empty note shows the base activity's alert instead of saving. Otherwise the recheck
     * page's own note is added on a new line, unless the note already ends in one, before the note
     * is stored and the activity finishes.
     */
    private void storeNote() {
        String note = generateNote();

        if (note.length() == 0)
            showEmptyNotesAlert(note);
        else {
            note = note + (note.lastIndexOf("\n") == note.length() - 1 ? "" : "\n") + adapter.recheckFragment.generateNote();
            saveNotesToDB(note);
            finishActivity();
        }
    }

    /**
     * A simple pager adapter that represents 3 ScreenSlidePageFragment objects, in
     * sequence.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final FragmentActivity fragmentActivity;
        private final ViewPager2 viewPager2;
        private final RecheckFragment recheckFragment;
        private final AbortionFragment abortionFragment;
        private final UterineFlushDrugFragment abortionDrugFragment;
        private MareData mareData;

        /**
         * Pages are built eagerly into final fields and all share one MareData object.
         * createFragment returns these same instances, and the activity calls into them directly.
         */
        public ScreenSlidePagerAdapter(FragmentActivity fm, MareData mareData, ViewPager2 viewPager2) {
            super(fm);

            fragmentActivity = fm;
            this.viewPager2 = viewPager2;
            this.mareData = mareData;
            recheckFragment = new RecheckFragment(fragmentActivity, this.mareData, viewPager2);
            abortionFragment = new AbortionFragment(fragmentActivity, viewPager2, this.mareData);
            abortionDrugFragment = new UterineFlushDrugFragment(fragmentActivity, viewPager2, this.mareData, DrugFragmentType.ABORTION);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the details page, 1 the drug page, and any other position the recheck
            // page.
            if(position == 0)
                return abortionFragment;
            else if(position == 1)
                return abortionDrugFragment;
            else
                return recheckFragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
