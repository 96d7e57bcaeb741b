/*
 * Records a fetal sexing check through a two-page wizard: a fetal sexing page and a recheck page.
 * The pager adapter builds both once and keeps them so the activity can read them back. On Done,
 * saveData has the recheck page commit and stamps the check time. It then copies the sexing time
 * and result into the shared mare record, marks the last check type and updates the database.
 * storeNote then builds the combined note and saves it, or shows the empty-notes alert.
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

public class FetalSexingActivity extends MareDataBaseActivity {

    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 2;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetal_sexing);

        // After sleep the activity restarts itself from its own intent; this instance still runs
        // the rest of onCreate before it closes.
        if ((savedInstanceState != null) && (EquiTrace.getInstance().isWakingFromSleep())) {
            // Activity recreation due to having come back from sleep - restart to
            // re-initialise fragments correctly
            finish();
            startActivity(getIntent());
        }

        TabLayout tabs = findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager = findViewById(R.id.pager);
        mareData = getIntent().getParcelableExtra("MARE_DATA");
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager);
        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        // The empty tab configurator leaves the tabs as a bare page indicator.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabs, viewPager,
                (tab, position) -> {
                }
        );
        tabLayoutMediator.attach();

        final String microchip = getIntent().getStringExtra("microchip");
        setTitle(microchip);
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
     * A newline goes before the diagnostics and cover parts only when text exists and does not
     * already end in one, so empty parts leave no blank lines. The vet name always gets its own
     * line when text precedes it. Sexing "S", diagnostics "", cover "C" and vet "V" give
     * "S\nC\nV".
     */
    private String generateNote() {
        StringBuilder note = new StringBuilder();

        note.append(adapter.fetalSexingFragment.generateNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != note.length() - 1) ? "\n" : "").append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && (note.lastIndexOf("\n") != note.length() - 1) ? "\n" : "").append(adapter.recheckFragment.getCoverNote());
        note.append(note.length() > 0 ? "\n" : "").append(mareData.getVetNameForNote());

        return note.toString();
    }

    private void saveData() {
        // The recheck page commits first; the check time is the positive in-progress check time,
        // else now in Unix seconds.
        adapter.recheckFragment.donePressed();
        long now = System.currentTimeMillis() / 1000;
        long checkTS = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : now;
        mareData.setCheckedTS(checkTS);
        // The sexing page's chosen time and result are copied onto the record before it is
        // written.
        mareData.setFetalSexingTS(adapter.fetalSexingFragment.getSelectedDate());
        mareData.setFetalSexing(adapter.fetalSexingFragment.getFetalSexingResult());
        mareData.updateLastCheckDone(LastCheckDone.CHK_FETAL_SEXING);
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    /**
     * Only the default handling runs; no result is forwarded to the pages.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs after the record is saved. An empty note shows the alert; otherwise the recheck page's
     * note is added on a new line unless one already ends the text, then the note is stored and
     * the activity finishes.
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
     * A simple pager adapter that represents 2 ScreenSlidePageFragment objects, in
     * sequence.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final FragmentActivity fragmentActivity;
        private final ViewPager2 viewPager2;
        private final RecheckFragment recheckFragment;
        private final FetalSexingFragment fetalSexingFragment;

        /**
         * Both pages share the same MareData object and are kept in final fields. createFragment
         * returns the sexing page at position 0 and the recheck page at any other position.
         */
        public ScreenSlidePagerAdapter(FragmentActivity fm, MareData mareData, ViewPager2 viewPager2) {
            super(fm);

            fragmentActivity = fm;
            this.viewPager2 = viewPager2;
            recheckFragment = new RecheckFragment(fragmentActivity, mareData, viewPager2);
            fetalSexingFragment = new FetalSexingFragment(fragmentActivity, viewPager2, mareData);
        }

        @Override
        public Fragment createFragment(int position) {
            if(position == 0)
                return fetalSexingFragment;
            else
                return recheckFragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
