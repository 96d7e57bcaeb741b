/*
 * Runs a three-page swipe flow for recording a mare check: a cover page, a uterine flush drug page
 * and a recheck page. All three pages are built once and share the same MareData and ViewPager2,
 * so they can jump to each other. Leaving the cover page with the covered toggle off asks whether
 * the mare was covered, and a yes answer turns the toggle on. The done button copies cover details
 * into the MareData, lets the recheck page finish, writes the record through ReproDB, then builds
 * a note from the pages and either stores it and closes or shows the empty-notes alert.
 */
package com.melromex.equitrace.repro.cover_mare;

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
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.uterine_flush_treatment.DrugFragmentType;
import com.melromex.equitrace.repro.uterine_flush_treatment.UterineFlushDrugFragment;

import java.util.ArrayList;
import java.util.List;

public class CoverMareActivity extends MareDataBaseActivity {
    public CoverMareFragment coverMareFragment;
    public UterineFlushDrugFragment treatmentsFragment;
    public RecheckFragment recheckFragment;

    /**
     * The adapter reports this fixed count, and createFragment indexes the list built in onCreate
     * directly, so the two must stay equal.
     */
    private static final int NUM_PAGES = 3;

    public static final String MARE_DATA = "MARE_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_horse_check);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.page_indicator_tab);

        // If the activity is recreated after the app woke from sleep, finish and restart it.
        if (savedInstanceState != null) {
            if (EquiTrace.getInstance().isWakingFromSleep()) {
                // finish() only marks the activity to close, so the rest of onCreate still runs;
                // the relaunch reuses getIntent() so the microchip and MareData extras are passed
                // again.
                finish();

                startActivity(getIntent());
            }
        }

        String microchip = getIntent().getStringExtra("microchip");
        // mareData is inherited, and this one instance goes to all three pages, so changes a page
        // makes, such as the cover HFM entry, land on the object saveData writes.
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        // Instantiate the ViewPager2
        ViewPager2 viewPager = (ViewPager2) findViewById(R.id.pager);

        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(coverMareFragment = new CoverMareFragment(this, viewPager, mareData));
        fragments.add(treatmentsFragment =
                new UterineFlushDrugFragment(this, viewPager, mareData, DrugFragmentType.ADD_DRUG));
        fragments.add(recheckFragment = new RecheckFragment(this, mareData, viewPager,true));

        FragmentStateAdapter pagerAdapter = new ScreenSlidePagerAdapter(this, fragments);

        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of two keeps every page created from any position, so the
        // views the note and save code read exist even for pages never swiped to.
        viewPager.setOffscreenPageLimit(2);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            // Starting at -1 means the first selection of page 0 triggers no check; a later move
            // from 0 to 1 sees 0 and calls checkCovered.
            private int previousPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // if we left the cover fragment
                if (previousPosition == 0) {
                    checkCovered();
                }

                previousPosition = position;
                // flag whether the recheck page (the last one) is showing
                recheckOpened = position == fragments.size() - 1;
            }
        });

        // The empty tab callback leaves the tabs unlabeled, so the TabLayout only marks the
        // current page.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {});
        tabLayoutMediator.attach();
    }

    /**
     * The View parameter gives this the signature a layout onClick handler needs.
     */
    public void donePressed(View view) {
        saveData();
    }

    private boolean checkCovered() {
        // Returns true at once when the toggle is on; otherwise it shows a non-cancelable dialog
        // and returns false before the user answers, so the result never reflects that answer.
        if (!coverMareFragment.mareCovered()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);

            builder.setCancelable(false)
                    .setMessage(R.string.was_the_mare_covered)
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        dialog.dismiss();

                        coverMareFragment.checkMareCovered();
                    })
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss())
                    .setTitle(R.string.confirm)
                    .create().show();

            return false;
        }

        return true;
    }

    private void showNote() {
        String note = generateNote();

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setMessage(note)
                .setPositiveButton(R.string.ok, (d, which) -> {
                            // The dialog is cancelled before the activity closes.
                            d.cancel();

                            finishActivity();
                        }
                ).create();

        alertDialog.show();
    }

    private String generateNote() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(coverMareFragment.generateNote(coverMareFragment.mareCovered()));
        // A newline follows the cover part only when that part produced text.
        stringBuilder.append(stringBuilder.length() > 0 ? "\n" : "");
        stringBuilder.append(treatmentsFragment.generateNote());
        // Adds a separator only when there is text and it does not already end in a newline; for
        // example, an empty drug note after "Covered\n" adds nothing.
        stringBuilder.append(stringBuilder.length() > 0 && stringBuilder.lastIndexOf("\n") != stringBuilder.length() - 1 ? "\n" : "");
        stringBuilder.append(recheckFragment.getDiagnosticsNote());
        stringBuilder.append(stringBuilder.length() > 0 && stringBuilder.lastIndexOf("\n") != stringBuilder.length() - 1 ? "\n" : "");
        stringBuilder.append(recheckFragment.getCoverNote());
        // The vet name is appended with no separator before it.
        stringBuilder.append(mareData.getVetNameForNote());

        // Drops one trailing newline, so a lone cover note "X\n" with empty later parts becomes
        // "X".
        if (stringBuilder.length() > 0 && stringBuilder.lastIndexOf("\n") == stringBuilder.length() - 1) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }

        return stringBuilder.toString();
    }

    private void saveData() {
        // Timestamps here are in seconds, matching the in-progress check time the cover page
        // multiplies by 1000.
        long now = System.currentTimeMillis() / 1000;

        // keep the in-progress check timestamp if there is one
        long checkedTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : now;

        mareData.setCheckedTS(checkedTS);

        if (coverMareFragment.mareCovered()) {
            mareData.setCovered(1);
            mareData.setLastCheck(LanguageUtils.getFarmLocalisedString(this, R.string.covered));
            mareData.setCoverDueTS(0);

            mareData.setCoverTS(coverMareFragment.getCoveredTS());
            mareData.setStallion(coverMareFragment.getStallion());
        }

        // This runs before updateMareData, so anything the recheck page writes into the shared
        // mareData is part of the saved record.
        recheckFragment.donePressed();

        ReproDB.getInstance().updateMareData(mareData, false);

        // The note is built after the record is written, and it closes the activity only when the
        // note is not empty.
        storeNote();
    }

    private void storeNote() {
        String note = generateNote();

        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            // Ensures exactly one newline before the recheck page's own note, which only the
            // stored note includes.
            note += note.lastIndexOf("\n") == note.length() - 1 ? "" : "\n";
            note += recheckFragment.generateNote();

            saveNotesToDB(note);

            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (treatmentsFragment != null) {
            // Every result is handed to the drug page; the other pages get none from here.
            treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> fragments;

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instances rather than new ones, so the activity's fields point
            // at the fragments actually shown.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
