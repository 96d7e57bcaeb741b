/*
 * Runs a palpation check as a two-page pager: a PalpationFragment for the pregnancy finding and a
 * RecheckFragment for follow-up. The adapter builds both pages once, and they share the same
 * MareData. Done triggers saveData, which lets the recheck page finish, stamps the check time,
 * sets the pregnancy status, clears cover and ovulation data when the mare is not pregnant, and
 * writes the mare to ReproDB. storeNote then asks both pages for their note text, saves the
 * combined note and closes the screen, or shows the empty-notes alert if nothing was produced.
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

public class PalpationActivity extends MareDataBaseActivity {

    private static final int NUM_PAGES = 2;

    // Adapter holding the palpation and recheck pages.
    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palpation);

        // This applies only when the screen is restored from saved state while the app reports
        // waking from sleep. In that case the screen finishes and starts again with the same
        // intent; the rest of this onCreate still runs for the old instance.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            finish();
            startActivity(getIntent());
        }

        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager2 = findViewById(R.id.pager);

        mareData = getIntent().getParcelableExtra("MARE_DATA");

        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager2);
        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager2.setSaveEnabled(false);
        viewPager2.setAdapter(adapter);
        // The base class supplies the page-change callback, given the page count.
        viewPager2.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));
        // The configure lambda is empty, so the tabs act only as untitled page indicators.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> {
                });
        tabLayoutMediator.attach();

        // Read microchip number and display it as the title
        String microchip = getIntent().getStringExtra("microchip");
        setTitle(microchip);

    }

    // Called when Done is pressed.
    public void donePressed(View view) {
        saveData();
    }

    private void showNote() {
        String note = generateNote();

        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(note)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.cancel();
                    finishActivity();
                })
                .create()
                .show();
    }

    /**
     * Pager adapter showing the palpation page followed by the recheck page.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        private final ViewPager2 viewPager2;
        /**
         * Kept so the activity can call the pages directly; createFragment hands out these same
         * instances rather than building new ones.
         */
        private final PalpationFragment palpationFragment;
        private final RecheckFragment recheckFragment;

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, MareData mareData, ViewPager2 viewPager2) {
            super(fragmentActivity);
            this.viewPager2 = viewPager2;

            palpationFragment = new PalpationFragment(fragmentActivity, viewPager2, mareData);
            recheckFragment = new RecheckFragment(fragmentActivity, mareData, viewPager2);

        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the palpation page, and any other position gives the recheck page.
            switch (position) {
                case 0:
                    return palpationFragment;
                default:
                    return recheckFragment;
            }
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }

    }

    private String generateNote() {
        StringBuilder note = new StringBuilder();

        note.append(adapter.palpationFragment.generateNote());
        // Adds "\n" only when the text so far is non-empty and does not already end with one.
        // Example: "Pregnant." gets a newline, while "" or "x\n" gets nothing.
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getCoverNote());
        // The vet name is appended straight after the cover note, with no separator.
        note.append(mareData.getVetNameForNote());

        return note.toString();
    }

    private void saveData() {
        // The recheck page handles its own Done before the mare fields below are set and saved.
        adapter.recheckFragment.donePressed();

        long dateTS = System.currentTimeMillis() / 1000;
        // A recorded in-progress check time, in seconds, takes precedence over the current time.
        if (mareData.getInProgressCheckTS() > 0) {
            dateTS = mareData.getInProgressCheckTS();
        }
        mareData.setCheckedTS(dateTS);

        // This must be compared before setPregnant overwrites the stored status; computed
        // afterwards, it would always be false. Example: stored as pregnant but the page says not
        // pregnant gives true.
        boolean updateNeeded = mareData.isPregnant() != adapter.palpationFragment.isPregnant();
        mareData.setPregnant(adapter.palpationFragment.isPregnant() ? 1 : 0);
        // A not-pregnant result resets the covered flag and the cover and ovulation timestamps to
        // 0.
        if (!mareData.isPregnant()) {
            mareData.setCovered(0);
            mareData.setCoverTS(0);
            mareData.setOvulatedTS(0);
        }
        mareData.setUpdateNeeded(updateNeeded);
        mareData.updateLastCheckDone(LastCheckDone.CHK_PALPATION);

        // The mare is written to ReproDB before storeNote builds and saves the notes.
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    private void storeNote() {
        String note = generateNote();

        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            // Save to database
            saveNotesToDB(note + "\n" + adapter.recheckFragment.generateNote());
            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded only for request code 13, and only while the recheck page (index 1) is
        // showing; otherwise only the base class handles it.
        if (requestCode == 13 && adapter.viewPager2.getCurrentItem() == 1) {
            adapter.recheckFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
