/*
 * Runs a four-page insemination visit: semen quality, insemination, treatments and recheck, each
 * built once in onCreate with the shared MareData and pager. Leaving page 0 decides whether the
 * mare was inseminated, either from the entered values or by asking, and warns if no stallion was
 * entered. Pressing done completes the recheck, updates the MareData timestamps and cover fields,
 * and writes them through ReproDB. It then builds the note from all four pages and either stores
 * it or shows the empty-note alert. Activity results other than 10000 go to the fragment on the
 * current page.
 */
package com.melromex.equitrace.repro.insemination;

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
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.uterine_flush_treatment.DrugFragmentType;
import com.melromex.equitrace.repro.uterine_flush_treatment.UterineFlushDrugFragment;

import java.util.ArrayList;
import java.util.List;

public class InseminationPageActivity extends MareDataBaseActivity {
    /**
     * Must equal the four fragments added in onCreate. Index order is 0 semen quality, 1
     * insemination, 2 treatments, 3 recheck, and several setCurrentItem calls rely on it.
     */
    private static final int NUM_PAGES = 4;
    public static final String MARE_DATA = "MARE_DATA";
    private ViewPager2 viewPager2;
    private ScreenSlidePagerAdapter adapter;
    private List<Fragment> fragments;

    private InseminationFragment inseminationFragment;
    private SemenQualityFragment semenQualityFragment;
    private UterineFlushDrugFragment treatmentsFragment;
    private RecheckFragment recheckFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abortion);

        String microchip = getIntent().getStringExtra("microchip");
        // Fills the mareData field inherited from MareDataBaseActivity, which every page is then
        // built with.
        this.mareData = getIntent().getParcelableExtra(MARE_DATA);
        setTitle(microchip);

        // When the activity is restored after the app woke from sleep, it restarts itself with the
        // same intent; the rest of onCreate still runs first.
        if ((null != savedInstanceState) && EquiTrace.getInstance().isWakingFromSleep()) {
            finish();
            startActivity(getIntent());
        }

        final TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        viewPager2 = findViewById(R.id.pager);

        fragments = new ArrayList<>();
        semenQualityFragment = new SemenQualityFragment(viewPager2, this.mareData);
        fragments.add(semenQualityFragment);
        inseminationFragment = new InseminationFragment(viewPager2, this.mareData);
        fragments.add(inseminationFragment);
        treatmentsFragment = new UterineFlushDrugFragment(this, viewPager2, this.mareData, DrugFragmentType.ADD_DRUG);
        fragments.add(treatmentsFragment);
        recheckFragment = new RecheckFragment(this, this.mareData, viewPager2, true);
        fragments.add(recheckFragment);

        adapter = new ScreenSlidePagerAdapter(this, fragments);
        viewPager2.setAdapter(adapter);
        // Pages within two of the current one stay created, so the fragments keep their views
        // while the user moves between them.
        viewPager2.setOffscreenPageLimit(2);

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Starts at -1 so the first selection of page 0 does not run the insemination check.
            private int fromPosition = -1;

            @Override
            public void onPageSelected(int position) {
                // Runs on each move away from page 0, whatever the target page.
                if (fromPosition == 0) {
                    // Values beyond the stallion alone count as an insemination, and a missing
                    // stallion is then queried. Otherwise the user is asked directly.
                    if (semenQualityFragment.anyValuesSelected() && !semenQualityFragment.onlyStallionEntered()) {
                        semenQualityFragment.setMareInseminated(true);
                        stallionEntered();
                    }
                    else {
                        semenQualityFragment.setMareInseminated(false);
                        showWasMareInseminatedPopup();
                    }
                }
                fromPosition = position;
                // Set to true only when the last page, recheck, is shown.
                recheckOpened = (position == (adapter.getItemCount() - 1));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // The tabs get no text and serve only as a page indicator.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
        }).attach();
    }

    public void donePressed(View view) {
        saveData();
    }

    private void showNote() {
        String note = generateNote();

        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(note)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                })
                .create()
                .show();
    }

    private void showWasMareInseminatedPopup() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.confirm)
                .setMessage(R.string.was_the_mare_inseminated)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    dialog.dismiss();
                    semenQualityFragment.setMareInseminated(true);
                    stallionEntered();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    semenQualityFragment.setMareInseminated(false);
                    // Answering no jumps to the treatments page, index 2, skipping the
                    // insemination page.
                    viewPager2.setCurrentItem(2);
                })
                .create()
                .show();
    }

    private void stallionEntered() {
        // Yes accepts the empty stallion box; no returns to page 0 so it can be filled.
        if (!semenQualityFragment.stallionEntered()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.leave_stallion_box_empty)
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> dialog.dismiss())
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        dialog.dismiss();
                        viewPager2.setCurrentItem(0);
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Uses the same newline rule as the other note builders. The vet name is appended straight
     * after the cover note with no separator.
     */
    private String generateNote() {
        StringBuilder noteBuilder = new StringBuilder();

        noteBuilder.append(semenQualityFragment.generateNote());
        noteBuilder.append(noteBuilder.length() > 0 ? "\n" : "");
        // This call also adds an HFM entry and may store the cervix description, so every
        // generateNote call repeats those side effects.
        noteBuilder.append(inseminationFragment.generateNote());
        noteBuilder.append(noteBuilder.length() > 0 && noteBuilder.lastIndexOf("\n") != noteBuilder.length() - 1 ? "\n" : "");
        noteBuilder.append(treatmentsFragment.generateNote());
        noteBuilder.append(noteBuilder.length() > 0 && noteBuilder.lastIndexOf("\n") != noteBuilder.length() - 1 ? "\n" : "");
        noteBuilder.append(recheckFragment.getDiagnosticsNote());
        noteBuilder.append(noteBuilder.length() > 0 && noteBuilder.lastIndexOf("\n") != noteBuilder.length() - 1 ? "\n" : "");
        noteBuilder.append(recheckFragment.getCoverNote());
        noteBuilder.append(mareData.getVetNameForNote());

        return noteBuilder.toString();
    }

    private void saveData() {
        // The recheck is completed before the timestamps are set and the mare is written.
        recheckFragment.donePressed();

        long now = System.currentTimeMillis() / 1000;
        // Uses the in-progress check time when it is positive, otherwise the current time in
        // seconds. Example: 0 gives now.
        long checkedTS = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : now;

        mareData.setCheckedTS(checkedTS);
        // Cover fields change only for an inseminated mare: covered becomes 1, the due time is
        // cleared to 0, and the cover time matches the checked time.
        if (semenQualityFragment.isMareInseminated()) {
            mareData.setCovered(1);
            mareData.setCoverDueTS(0);
            mareData.setCoverTS(mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : now);
        }
        // The mare is saved before the note is built, so the update persists even when the note
        // turns out empty.
        ReproDB.getInstance().updateMareData(mareData, false);
        storeNote();
    }

    private void storeNote() {
        String note = generateNote();
        // An empty note shows the alert and skips saving. Otherwise the recheck note is appended
        // after a newline, saved, and the activity is closed.
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        }
        else {
            String checkNote = note;
            checkNote += (note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
            checkNote += recheckFragment.generateNote();

            saveNotesToDB(checkNote);
            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 10000 is left to the base class and not forwarded to a page.
        if (requestCode != 10000) {
            fragments.get(viewPager2.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Static and holding the activity's list, so createFragment returns the prebuilt instances
     * instead of new fragments.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> fragments;

        public ScreenSlidePagerAdapter(FragmentActivity fa, List<Fragment> fragments) {
            super(fa);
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
