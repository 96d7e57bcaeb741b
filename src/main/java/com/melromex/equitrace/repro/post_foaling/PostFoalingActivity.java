/*
 * Runs a three-page post-foaling check for one mare, taken from the intent extras, over a pager of
 * the post-foaling exam, uterine-flush treatments and recheck pages. The pager adapter builds all
 * three fragments up front and exposes them as public fields, which the activity reads to compose
 * the combined note and to forward results. Done writes the check timestamp and mare record, then
 * saves the combined note, or asks about recording a bare exam when it is empty, and finishes with
 * result code 1.
 */
package com.melromex.equitrace.repro.post_foaling;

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
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.uterine_flush_treatment.DrugFragmentType;
import com.melromex.equitrace.repro.uterine_flush_treatment.UterineFlushDrugFragment;

public class PostFoalingActivity extends MareDataBaseActivity {

    public static final String MARE_DATA = "MARE_DATA";
    private static final int NUM_PAGES = 3;
    /**
     * A result code of 1 for this request closes this screen too; 1 is also the code
     * finishActivity sets on its own exit.
     */
    private static final int POST_FOALING_REQUEST = 100;
    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);
        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);

        // check if the application is being killed by the OS and recreated after that
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            // A fresh launch with the same intent replaces this instance, but the rest of onCreate
            // still runs here before it is destroyed.
            finish();
            startActivity(getIntent());
        }
        String microchip = getIntent().getStringExtra("microchip");
        // mareData is the inherited field the rest of this class reads and updates; the same
        // object is handed to all three fragments.
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        ViewPager2 viewPager = findViewById(R.id.pager);
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager);
        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page attached, so the views that generateNote
        // reads exist even on pages the user never opened.
        viewPager.setOffscreenPageLimit(2);
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
        }).attach();
    }

    /**
     * Always closes without reopening the horse-check screen, because both paths in storeNote end
     * in finishActivity(true).
     */
    public void donePressed(View view) {
        saveData(true);
    }

    /**
     * Shift to ovary fragment.
     */
    public void navigateToOvaryFragment(View view) {
        // Skips saving and goes back to the horse-check screen through finishActivity(false).
        finishActivity(false);
    }

    private void showNote(boolean finishOnly) {
        // Generate a note
        String noteText = generateNote();

        // Build the alerts message
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setMessage(noteText)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.cancel();
                    finishActivity(finishOnly);
                }).create();
        alert.show();
    }

    /**
     * Joins the sections in a fixed order. A newline goes between sections only when the text so
     * far is non-empty and does not already end in one, so empty sections leave no blank lines.
     * The cover note and vet name get no separator here. For the sections "A", "" and "B" the text
     * becomes "A\n", stays "A\n", then becomes "A\nB". Calling the post-foaling fragment's
     * generateNote also records an HFM entry on mareData each time.
     */
    private String generateNote() {
        StringBuilder note = new StringBuilder();

        note.append(adapter.postFoalingFragment.generateNote(""));
        note.append(note.length() > 0 ? "\n" : "");
        if (adapter.postFoalingFragment.getDiagnosticsNote().length() > 0)
            note.append(adapter.postFoalingFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.treatmentsFragment.generateNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != note.length() - 1 ? "\n" : "");
        note.append(adapter.recheckFragment.getCoverNote());
        note.append(mareData.getVetNameForNote());

        // Remove \n from the end
        if (note.length() > 0 && note.lastIndexOf("\n") == note.length() - 1) {
            note.setLength(note.length() - 1);
        }
        return note.toString();
    }

    private void saveData(boolean finishActivity) {
        // Runs the recheck page's done handler before the timestamp and record are written.
        adapter.recheckFragment.donePressed();
        long curTime = System.currentTimeMillis() / 1000;

        // Save in progress check time stamp if it exists
        long checkTime = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : curTime;
        // An in-progress timestamp of 0 or less falls back to the current time in Unix seconds.
        mareData.setCheckedTS(checkTime);
        // The record is stored before the note is built, so it is written even if the user then
        // declines the empty-note prompt.
        ReproDB.getInstance().updateMareData(mareData, false);

        // Check if the note is empty or not
        storeNote(finishActivity);
    }

    /**
     * An empty combined note leads to the bare-exam prompt, which is always given finishOnly true.
     * Otherwise, when finishOnly is set, the recheck fragment's own note is appended on a new line
     * before the text is saved and the screen finishes.
     */
    private void storeNote(boolean finishOnly) {
        String curNote = generateNote();

        if (curNote.length() == 0) {
            showEmptyNotesAlert(curNote, true);
        } else {
            if (finishOnly) {
                curNote = curNote + (curNote.lastIndexOf("\n") == curNote.length() - 1 ? "" : "\n") + adapter.recheckFragment.generateNote();
            }

            // Add the text to mareData
            saveNotesToDB(curNote);

            finishActivity(finishOnly);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == POST_FOALING_REQUEST && resultCode == 1) {
            finishActivity(true);
        } else {
            // Every other request except 10000 goes to the treatments page's onActivityResult.
            if (requestCode != 10000)
                adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * No finishes without saving a note. Yes saves an exam-performed note. With a positive check
     * timestamp it saves curNote plus the localised message filled with that date, converted from
     * seconds to milliseconds by the factor 1000. Otherwise it saves only the no-recheck-date
     * message.
     */
    private void showEmptyNotesAlert(String curNote, boolean finishOnly) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.repro_check)
                .setCancelable(true)
                .setMessage(R.string.record_repro_exam_performed)
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    dialog.cancel();
                    finishActivity(finishOnly);
                }).setPositiveButton(R.string.yes, (dialog, id) -> {
                    dialog.cancel();

                    if (mareData.getCheckTS() > 0) {
                        String reproExamString = String.format(LanguageUtils.getFarmLocalisedString(this, R.string.repro_exam_performed), new DateTimeUtils(this).formatFullDate(mareData.getCheckTS() * 1000));
                        saveNotesToDB(curNote + reproExamString);
                    } else {
                        String reproExamString = LanguageUtils.getFarmLocalisedString(this, R.string.repro_exam_performed_no_recheck_date);
                        saveNotesToDB(reproExamString);
                    }
                    finishActivity(finishOnly);
                }).create();
        alert.show();
    }

    /**
     * With finishOnly false it first starts EditHorseCheckActivity with the microchip, mareData,
     * the REPRO_US purpose and the post-foaling text titled "Post Foaling:", which records one
     * more HFM entry. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and clears the
     * activities above it.
     */
    public void finishActivity(boolean finishOnly) {
        if (!finishOnly) {
            Intent returnIntent = new Intent(this, EditHorseCheckActivity.class);

            // Setup mare data
            returnIntent.putExtra("microchip", mareData.getMicrochip());
            returnIntent.putExtra(MARE_DATA, mareData);

            // Show what page...
            returnIntent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            returnIntent.putExtra("PASSED_NOTES", adapter.postFoalingFragment.generateNote("Post Foaling:"));
            startActivity(returnIntent);
        }

        setResult(1);
        finish();
    }

    /**
     * createFragment returns the instances built in the constructor rather than new ones, so the
     * activity's calls reach the pages on screen. Position 0 is the post-foaling page, 1 is
     * treatments, and any other position is the recheck page.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public PostFoalingFragment postFoalingFragment;
        public UterineFlushDrugFragment treatmentsFragment;
        public RecheckFragment recheckFragment;
        private MareData mareData;
        private final ViewPager2 viewPager2;

        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData mareData, ViewPager2 viewPager2) {
            super(fa);
            this.mareData = mareData;
            this.viewPager2 = viewPager2;
            postFoalingFragment = new PostFoalingFragment(fa, viewPager2, mareData);
            treatmentsFragment = new UterineFlushDrugFragment(fa, viewPager2, this.mareData, DrugFragmentType.POST_FOALING);
            recheckFragment = new RecheckFragment(fa, mareData, viewPager2);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return postFoalingFragment;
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
