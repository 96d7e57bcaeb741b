/*
 * Records an open Caslicks check for one mare on two pager pages: the open Caslicks page and the
 * recheck page, both built around the mare record from the launching intent. Done runs the recheck
 * page's Done step, sets the check time and status, clears the stitched flag when the page reports
 * the Caslicks as opened, and writes the record. A note is then built from both pages and the vet
 * name; a non-empty note is saved with the recheck page's own note and the screen closes, while an
 * empty one shows an alert instead.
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
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that handles the Open Caslicks check
 */

public class OpenCaslicksActivity extends MareDataBaseActivity {
    /**
     * Intent extra key under which the launching screen passes the parcelable mare record.
     */
    public static final String MARE_DATA = "MARE_DATA";
    /**
     * The number of pages shown in the pager.
     */
    private static final int NUM_PAGES = 2;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager2 viewPager2;

    /**
     * The adapter for the ViewPager2.
     */
    private ScreenSlidePagerAdapter adapter;

    /**
     * Kept as fields because generateNote, saveData and onActivityResult read from these same
     * instances.
     */
    public OpenCaslicksFragment openCaslicksFragment ;
    public RecheckFragment recheckFragment;
    /**
     * Page order is the open Caslicks page, then the recheck page; the adapter reads this list
     * directly.
     */
    private List<Fragment> fragments;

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
        mareData = getIntent().getParcelableExtra(MARE_DATA);
        setTitle(microchip);
        viewPager2 = findViewById(R.id.pager);
        // The pager adapter, which provides the pages to the viewer pager widget.
        fragments = new ArrayList<>();
        // The second argument is passed as null, and the shared mare record goes third.
        openCaslicksFragment = new OpenCaslicksFragment(viewPager2, null, mareData);
        fragments.add(openCaslicksFragment);
        recheckFragment = new RecheckFragment(this, mareData, viewPager2);
        fragments.add(recheckFragment);
        // The adapter keeps this same list object, so pages are looked up in it by position.
        adapter = new ScreenSlidePagerAdapter(this, fragments);
        viewPager2.setAdapter(adapter);
        viewPager2.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));
        new TabLayoutMediator(mareDataBaseTabs, viewPager2,
                (tab, position) -> { }).attach();
    }

    /**
     * Called when Done button in pressed on view
     * @param view the view Done was pressed from
     */
    public void donePressed(View view) {
        saveData();
    }

    private void showNote() {
        String note = generateNote();
        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(note)
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    finishActivity();
                }).create().show();
    }

    /**
     * Joins the open Caslicks note, the recheck diagnostics note and the cover note, adding a
     * newline only when the text so far is non-empty and does not already end in one; the vet name
     * follows the cover note directly, with no separator check before it.
     */
    private String generateNote() {
        StringBuilder noteBuilder = new StringBuilder();
        noteBuilder.append(openCaslicksFragment.generateNote());
        noteBuilder.append(noteBuilder.length() > 0 && (noteBuilder.lastIndexOf("\n") != (noteBuilder.length() - 1)) ? "\n" : "");
        noteBuilder.append(recheckFragment.getDiagnosticsNote());
        noteBuilder.append(noteBuilder.length() > 0 && (noteBuilder.lastIndexOf("\n") != (noteBuilder.length() - 1)) ? "\n" : "");
        noteBuilder.append(recheckFragment.getCoverNote());
        noteBuilder.append(mareData.getVetNameForNote());
        return noteBuilder.toString();
    }

    /**
     * The recheck page's Done step runs first, before the check time and status are set and the
     * record is written.
     */
    private void saveData() {
        recheckFragment.donePressed();
        long nowTS = System.currentTimeMillis() / 1000;
        // A positive in-progress time is kept as the check time; otherwise the current time in
        // seconds is used, e.g. 0 falls back to nowTS.
        long checkTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : nowTS;
        mareData.setCheckedTS(checkTS);
        mareData.updateLastCheckDone(LastCheckDone.CHK_OPEN_CASLICKS);
        // Only an opened result clears the stitched flag; otherwise the stored value stays as it
        // was.
        if (openCaslicksFragment.getOpened()) {
            mareData.setStitched(0);
        }
        ReproDB.getInstance().updateMareData(mareData, false);
        // The note is stored after the database update, so the record is already saved if the
        // empty-note alert appears.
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
            builder.append(recheckFragment.generateNote());
            saveNotesToDB(builder.toString());
            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is forwarded to the open Caslicks page only,
        // never to the recheck page.
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the on activity result to the Open Caslicks page
        if (openCaslicksFragment != null) {
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This adapter provides the pages that are shown in the ViewPager2.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        /**
         * The same list the activity built, so the pages shown are the instances the activity
         * reads notes from.
         */
        private final List<Fragment> fragments;

        /**
         * Constructs the adapter
         *
         * @param fragmentActivity the parent activity
         */
        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance rather than creating a new fragment.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            // Returns the fixed count of 2, matching the two fragments added in onCreate; adding a
            // page means changing both.
            return NUM_PAGES;
        }
    }
}
