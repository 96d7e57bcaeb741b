package com.melromex.equitrace.repro.heart_beat_scan;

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
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

/**
 * Three-page form for a heart beat / early pregnancy scan: heart beat, treatments and recheck. All
 * pages edit the same MareData instance, which is saved together with one combined note.
 */
public class HeartBeatActivity extends MareDataBaseActivity {

    private static final int NUM_PAGES = 3;
    private HeartBeatActivity.ScreenSlidePagerAdapter adapter;

    public static final String MARE_DATA = "MARE_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);
        final TabLayout indicator = findViewById(R.id.page_indicator_tab);

        // A restored instance that is waking from sleep is relaunched with the same intent. The
        // rest of onCreate still runs for this instance.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            // Restart the activity when waking from sleep
            finish();
            startActivity(getIntent());
        }

        String microchip = getIntent().getStringExtra("microchip");
        // This one object is handed to every page, so changes made on any page land in the record
        // that saveData writes.
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        final ViewPager2 pager = findViewById(R.id.pager);
        adapter = new HeartBeatActivity.ScreenSlidePagerAdapter(this, mareData, pager);
        pager.setAdapter(adapter);

        // A limit of 2 with 3 pages keeps every page's view alive. generateNote reads widgets on
        // all three pages, even ones the user never opened.
        pager.setOffscreenPageLimit(NUM_PAGES - 1);

        pager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        // Tabs act only as a page indicator, so the configure callback sets no labels.
        TabLayoutMediator mediator = new TabLayoutMediator(indicator, pager, (tab, position) ->{} );
        mediator.attach();
    }

    public void donePressed(View view) {
        saveData();
    }

    /**
     * This opens a prompts showing the insemination note that would be saved if the user pressed Ok.
     */
    private void showNote() {
        String note = generateNote();
        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setMessage(note)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                })
                .create().show();
    }

    /**
     * Generates the Note that would be stored if the user presses done.
     * @return The Note that would be stored
     */
    private String generateNote() {
        //if this early check / heart beat did part of the form then its added before the recheck section.
        StringBuilder note = new StringBuilder();
        note.append(adapter.heartBeatFragment.generateNote());

        // Each section after the first starts on a new line. A newline is added only if some text
        // exists and it does not already end in one. Empty sections therefore add no blank lines.
        note.append(note.length() > 0 ? "\n" : "");
        note.append(adapter.treatmentsFragment.generateNote());

        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getDiagnosticsNote());

        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        // The cover note and vet name are appended with no separator.
        note.append(adapter.recheckFragment.getCoverNote());

        note.append(mareData.getVetNameForNote());
        return note.toString();
    }

    /**
     * Save all the data associated with this Heart Beat / Early Check
     */
    private void saveData() {

        // Seconds since the epoch, the unit used for the mare's timestamps.
        long currentTime = System.currentTimeMillis()/1000;

        adapter.recheckFragment.donePressed();
        
        //If this check was assigned to someone else from the horses to check screen then
        //set the checked time stamp to the time the that person checked the mare
        mareData.setCheckedTS(mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : currentTime);
        
        //Only mark the mare pregnant here; not pregnant is handled when leaving the first page
        if (adapter.heartBeatFragment.pregnantIsSelected() == 1) {
        	// Always 1 here. A 0 from this page is applied only by the page-change dialog.
        	mareData.setPregnant(adapter.heartBeatFragment.pregnantIsSelected());
        }

        mareData.setUpdateNeeded(true);
        ReproDB.getInstance().updateMareData(mareData, false);

        // generateNote is not read-only. Each run with a non-empty heart beat note adds a
        // pregnancy scan entry to mareData.
        storeNote();
    }

    private void storeNote() {
        String note = generateNote();
        if (note.length() == 0) {
            // Nothing is saved and the activity stays open when every section is empty.
            showEmptyNotesAlert(note);

        } else {
            //Start the recheck note on a new line
            note += (note.lastIndexOf("\n") == note.length() - 1 ? "" : "\n");
            // The recheck fragment's own note goes only into the stored note, not into the preview
            // from showNote.
            note += adapter.recheckFragment.generateNote();
            saveNotesToDB(note);
            finishActivity();
        }
    }

    /**
     * Passes activity results on to the treatments fragment.
     * @param requestCode The request code of the finished activity
     * @param resultCode The result code of the finished activity
     * @param data The data returned by the finished activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter.treatmentsFragment != null) {
            adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Manages the different tabs at the top of the form.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public HeartBeatFragment heartBeatFragment;
        public TreatmentsFragment treatmentsFragment;

        public RecheckFragment recheckFragment;
        private MareData mareData;
        private final ViewPager2 viewPager2;

        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData mareData, ViewPager2 viewPager2) {
            super(fa);
            this.mareData = mareData;
            this.viewPager2 = viewPager2;
            heartBeatFragment = new HeartBeatFragment(fa, viewPager2, this.mareData);
            treatmentsFragment = new TreatmentsFragment(viewPager2, true, fa.getString(R.string.recheck), this.mareData);

            recheckFragment = new RecheckFragment(fa, mareData, viewPager2);

            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                // Starts at -1, so the first selection, which lands on page 0, does not count as
                // leaving page 0.
                private int fromPosition = -1;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Runs whenever the user moves off page 0, by swipe, tab or the treatments
                    // button.
                    if (fromPosition == 0) {
                        if (heartBeatFragment.pregnantIsSelected() == 0) {
                            new AlertDialog.Builder(fa)
                                    .setCancelable(false)
                                    .setMessage(R.string.should_app_mark_definitely_not_pregnant)
                                    .setPositiveButton(fa.getString(R.string.yes_not_pregnant), (dialog, which) -> {
                                        dialog.dismiss();
                                        // Confirming clears cover, pregnancy, covered, foal due
                                        // and ovulation data on the shared record. saveData never
                                        // sets pregnant back unless Pregnant is chosen.
                                        mareData.setCoverTS(0);
                                        mareData.setPregnant(0);
                                        mareData.setCovered(0);
                                        mareData.setFoalDueTS(0);
                                        mareData.setOvulatedTS(0);
                                        // This flag makes the heart beat note tag the scan entry
                                        // "NIF".
                                        heartBeatFragment.markedDefinitelyNotPregnant(true);
                                    })
                                    .setNegativeButton(fa.getString(R.string.no_leave_it_for_now), (dialog, which) -> {
                                        heartBeatFragment.markedDefinitelyNotPregnant(false);
                                        dialog.dismiss();
                                    })
                                    .setTitle(R.string.is_mare_not_pregnant)
                                    .create()
                                    .show();

                        } else {
                            // Choosing Pregnant or nothing before leaving page 0 clears an earlier
                            // confirmation.
                            heartBeatFragment.markedDefinitelyNotPregnant(false);
                        }
                    }
                    fromPosition = position;
                }
            });
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return heartBeatFragment;
            } else if (position == 1) {
                return treatmentsFragment;
            } else {
                // Every position other than 0 and 1 maps to the recheck page.
                return recheckFragment;

            }
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
