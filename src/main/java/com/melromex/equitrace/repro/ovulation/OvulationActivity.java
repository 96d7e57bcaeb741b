/*
 * Runs a three-page swipe flow for an ovulation check: page 0 ovulation, page 1 drug treatments,
 * page 2 recheck. All three share one MareData taken from the intent. The pager adapter creates
 * each fragment once, and the activity reads from them at the end. Done runs saveData: the recheck
 * fragment finishes, timestamps and the stitched state go onto MareData, the database is updated,
 * and a note built from the three pages is saved before the activity closes. Activity results with
 * request code 1 and permission results with code 13 are routed to the fragment of the page on
 * screen.
 */
package com.melromex.equitrace.repro.ovulation;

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
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.uterine_flush_treatment.DrugFragmentType;
import com.melromex.equitrace.repro.uterine_flush_treatment.UterineFlushDrugFragment;

public class OvulationActivity extends MareDataBaseActivity {
    /**
     * Must agree with createFragment, which maps 0 and 1 explicitly and sends every other position
     * to the recheck page.
     */
    private static final int NUM_PAGES = 3;

    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ovulation);
        // When restored after the app woke from sleep, this instance finishes and relaunches
        // itself with the same intent; the rest of onCreate still runs for it.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            finish();
            startActivity(getIntent());
        }
        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        ViewPager2 pager = findViewById(R.id.pager);
        mareData = getIntent().getParcelableExtra("MARE_DATA");
        adapter = new ScreenSlidePagerAdapter(this, mareData, pager);
        pager.setAdapter(adapter);
        // A limit of 2 on each side keeps all three pages alive, so their fragments can be read at
        // save time whatever page is showing.
        pager.setOffscreenPageLimit(2);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Ask about ovulation before leaving the first page if it wasn't answered
                if (position == 1 && !adapter.ovulationFragment.ovulatedOptionSelected()) {
                    new AlertDialog.Builder(OvulationActivity.this).setCancelable(false).setNeutralButton(R.string.skip, (dialogInterface, i) -> {
                        adapter.ovulationFragment.selectOvulationOption(-1);
                        dialogInterface.dismiss();
                    }).setNegativeButton(R.string.no, (dialogInterface, i) -> {
                        adapter.ovulationFragment.selectOvulationOption(0);
                        dialogInterface.dismiss();
                    }).setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                        adapter.ovulationFragment.selectOvulationOption(1);
                        dialogInterface.dismiss();
                    }).setTitle(R.string.has_mare_ovulated_question).create().show();
                }
                // True only on the last page, index 2.
                boolean nextOpened = position == adapter.getItemCount() - 1;
                recheckOpened = nextOpened;
            }
        });
        // The tab callback sets no text, so the tabs act only as a page indicator.
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {

        }).attach();
        setTitle(getIntent().getStringExtra("microchip"));
    }

    public void donePressed(View view) {
        saveData();
    }

    private void showNote() {
        String note = generateNote();
        new AlertDialog.Builder(this).setTitle(R.string.note_generated).setMessage(note).setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.cancel();
            finishActivity();
        }).create().show();
    }

    /**
     * A newline is added between sections only when text exists and does not already end in one.
     * Example: ovulation "A" and empty treatments give "A\n", and the next check adds nothing. The
     * vet name follows the cover note with no separator, and trim drops edge whitespace.
     */
    private String generateNote() {
        StringBuilder note = new StringBuilder();
        note.append(adapter.ovulationFragment.generateNote(""));
        note.append(note.length() > 0 ? "\n" : "");
        note.append(adapter.treatmentsFragment.generateNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getCoverNote());
        note.append(mareData.getVetNameForNote());
        return note.toString().trim();
    }

    private void saveData() {
        adapter.recheckFragment.donePressed();
        // Unix time in seconds.
        long currentTime = System.currentTimeMillis() / 1000L;
        mareData.setOvulatedTS(adapter.ovulationFragment.getOvulatedTS());
        // An in-progress check timestamp wins when positive; otherwise the save time is used.
        long checkedTime = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : currentTime;
        mareData.setCheckedTS(checkedTime);
        // Math.toIntExact throws ArithmeticException if the seconds value leaves int range. If
        // both options are set, the Caslick's-opened branch runs last and its 0 wins.
        if (adapter.ovulationFragment.getStitched())
            mareData.setStitched(Math.toIntExact(currentTime));
        if (adapter.ovulationFragment.getCaslicksOpened())
            mareData.setStitched(0);
        // The mare record is written before the note step, so it is kept even when the note turns
        // out empty.
        ReproDB.getInstance().updateMareData(mareData, false);
        storeNote();
    }

    private void storeNote() {
        String note = generateNote();
        // On an empty note the activity is not finished here; showEmptyNotesAlert handles it.
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            // The recheck fragment's own note goes only into the stored text, not into
            // generateNote's output.
            note += (note.lastIndexOf("\n") == note.length() - 1 ? "" : "\n");
            note += adapter.recheckFragment.generateNote();
            saveNotesToDB(note);
            // Passing true skips the return to EditHorseCheckActivity.
            finishActivity(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any page other than 0 goes to the treatments fragment, including page 2.
        if (requestCode == 1) {
            if (adapter.viewPager2.getCurrentItem() == 0) {
                adapter.ovulationFragment.onActivityResult(requestCode, resultCode, data);
            } else {
                adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void navigateToOvaryFragment(View view) {
        finishActivity(false);
    }

    /**
     * Both paths set result 1 and finish. With false, the ovulation timestamp is copied onto
     * mareData, and EditHorseCheckActivity is reopened with FLAG_ACTIVITY_CLEAR_TOP, the mare data
     * and the ovulation note under an "ovulation check" heading.
     */
    public void finishActivity(boolean isNoteSaved) {
        if (!isNoteSaved) {
            mareData.setOvulatedTS(adapter.ovulationFragment.getOvulatedTS());
            Intent intent = new Intent(this, EditHorseCheckActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("MARE_DATA", mareData);
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("PASSED_NOTES", adapter.ovulationFragment.generateNote(String.format("%s:", getString(R.string.ovulation_check))));
            startActivity(intent);
        }
        setResult(1);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 13 reaches the ovulation or recheck fragment; on page 1 it is passed to no
        // fragment.
        if (requestCode == 13) {
            if (adapter.viewPager2.getCurrentItem() == 0) {
                adapter.ovulationFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (adapter.viewPager2.getCurrentItem() == 2) {
                adapter.recheckFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * createFragment returns the instances built in the constructor rather than new ones, so the
     * activity's references to them stay the fragments actually shown.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final RecheckFragment recheckFragment;
        private final OvulationFragment ovulationFragment;
        private final UterineFlushDrugFragment treatmentsFragment;
        private final ViewPager2 viewPager2;
        private MareData mareData;

        /**
         * All three fragments receive the same MareData and pager, so edits on any page land in
         * the one object saveData writes.
         */
        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData mareData, ViewPager2 viewPager2) {
            super(fa);
            this.viewPager2 = viewPager2;
            this.mareData = mareData;
            ovulationFragment = new OvulationFragment(viewPager2, mareData);
            treatmentsFragment = new UterineFlushDrugFragment(fa, viewPager2, mareData, DrugFragmentType.ADD_DRUG);
            recheckFragment = new RecheckFragment(fa, mareData, viewPager2);
        }

        @Override
        public Fragment createFragment(final int position) {
            if (position == 0) {
                return ovulationFragment;
            } else if (position == 1) {
                return treatmentsFragment;
            }
            return recheckFragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
