/*
 * Runs an oocyte collection check for one mare as three pages: the follicle form, a treatments
 * page and the shared recheck form. Each page is built here and handed to the pager as a fixed
 * list, and all three receive the same mare object from the intent. Pressing done marks the mare
 * for a collection cover-due reset, runs the recheck page's save, and stamps the check time and
 * last-check label. It then writes the mare to ReproDB, builds a note from the pages plus the vet
 * name, and stores it. Activity results with request code 1 are forwarded to the treatments page.
 */
package com.melromex.equitrace.repro.ooctye_collection;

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
import com.melromex.equitrace.repro.db.ResetCoverDueType;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class OoctyeCollectionPageActivity extends MareDataBaseActivity {

    public static final String MARE_DATA = "MARE_DATA";
    /**
     * These are direct references to the three pages. The same objects sit in fragments at
     * positions 0, 1 and 2, which the note and save code relies on.
     */
    private OoctyleCollectionFragment ooctyleCollectionFragment;
    /**
     * Must match the size of fragments, because createFragment indexes that list directly.
     */
    private static final int NUM_PAGES = 3;
    private TreatmentsFragment treatmentsFragment;
    private RecheckFragment recheckFragment;
    private List<Fragment> fragments;
    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built here each time, so saved fragment state is not restored.
        super.onCreate(null);

        setContentView(R.layout.activity_edit_horse_check);
        // restart with a fresh state when restored after the app was asleep
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            // The rest of onCreate still runs after finish(); the relaunched copy rebuilds every
            // page from the same intent.
            finish();
            startActivity(getIntent());
        }

        TabLayout viewPagerTabIndicator = findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager = findViewById(R.id.pager);

        String microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        fragments = new ArrayList<>();
        ooctyleCollectionFragment = new OoctyleCollectionFragment(viewPager);
        // The mare is set before the page is shown because its onViewCreated reads it for the vet
        // popup check.
        ooctyleCollectionFragment.setMareData(mareData);
        fragments.add(ooctyleCollectionFragment);
        treatmentsFragment = new TreatmentsFragment(viewPager, true, getString(R.string.recheck), mareData);
        fragments.add(treatmentsFragment);
        recheckFragment = new RecheckFragment(this, mareData, viewPager);
        fragments.add(recheckFragment);

        adapter = new ScreenSlidePagerAdapter(this, fragments);
        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of two lets the pager keep every page created alongside the
        // current one.
        viewPager.setOffscreenPageLimit(2);
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        new TabLayoutMediator(viewPagerTabIndicator, viewPager,
                (tab, position) -> {
                }
        ).attach();
    }

    public void donePressed(View v) {
        saveData();
    }

    private void showNote() {
        String noteText = generateNote();
        new AlertDialog.Builder(this).setTitle(R.string.note_generated).setCancelable(true).setMessage(noteText).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel()).setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.cancel();
            finishActivity();
        }).create().show();
    }

    private String generateNote() {
        StringBuilder noteString = new StringBuilder();
        noteString.append(ooctyleCollectionFragment.generateNote());
        // Unlike the later separators, this one checks only for existing text, not for a trailing
        // newline.
        noteString.append(noteString.length() > 0 ? "\n" : "");
        noteString.append(treatmentsFragment.generateNote());
        // A newline is added only when the text so far is non-empty and does not already end in
        // one, so empty pages add no blank lines.
        noteString.append((noteString.length() > 0) && (noteString.lastIndexOf("\n") != noteString.length() - 1) ? "\n" : "");
        noteString.append(recheckFragment.getDiagnosticsNote());
        noteString.append((noteString.length() > 0) && (noteString.lastIndexOf("\n") != noteString.length() - 1) ? "\n" : "");
        noteString.append(recheckFragment.getCoverNote());
        noteString.append(mareData.getVetNameForNote());

        return noteString.toString();
    }

    private void saveData() {
        // This is set before the database write below, so the collection reset type is part of the
        // stored record.
        mareData.setResetCoverDueType(ResetCoverDueType.RESET_COVER_DUE_COLLECTION);

        recheckFragment.donePressed();

        long nowTS = System.currentTimeMillis() / 1000;
        // The time is in seconds. An in-progress check time above zero wins; otherwise the current
        // time is used.
        long checkDateTS = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : nowTS;
        mareData.setCheckedTS(checkDateTS);
        // Stored as the localised label text rather than a LastCheckDone constant.
        mareData.setLastCheck(LanguageUtils.getFarmLocalisedString(OoctyeCollectionPageActivity.this, R.string.oocyteCollection));
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    private void storeNote() {
        String noteText = generateNote();
        if (noteText.length() == 0) {
            showEmptyNotesAlert(noteText);
        } else {
            // A newline is inserted only if the note does not already end with one, and then the
            // recheck page's note follows.
            noteText += ((noteText.lastIndexOf("\n") == noteText.length() - 1) ? "" : "\n") + recheckFragment.generateNote();
            saveNotesToDB(noteText);
            finishActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 is passed on to the treatments page; other codes stop at the base
        // class.
        if (requestCode == 1) {
            treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Serves the list built in onCreate and returns the same fragment objects each time rather
     * than new ones.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> fragments;

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
