/*
 * Runs the embryo flush exam as a ViewPager2 of fragment pages in a fixed order: left ovary, right
 * ovary, uterus/cervix, treatments, flush details, embryos, treatments after embryos, and recheck.
 * The flush page reports through FlushHasEmbryosCallback whether anything was recovered, and the
 * adapter responds by inserting or removing the embryos page at index 5, keeping its page list and
 * id list in step. When done is pressed, saveData gathers values from the pages into the shared
 * MareData, clears cover and pregnancy state, and stores the mare through ReproDB. storeNote then
 * joins every page's note text and either saves it or shows an empty-notes alert.
 */
package com.melromex.equitrace.repro.embryo_flush;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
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
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.OvaryFragment;
import com.melromex.equitrace.repro.horses_to_check.edit.uterus_cervix.UterusCervixFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class EmbryoFlushActivity extends MareDataBaseActivity {

    public static final String MARE_DATA = "MARE_DATA";
    /**
     * Full page count with the embryos page present. The adapter holds NUM_PAGES - 1 pages while
     * that page is removed, and several checks compare against these two sizes.
     */
    private static final int NUM_PAGES = 8;
    private ScreenSlidePagerAdapter adapter;
    private boolean hasEmbryos = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);

        // When restored from saved state while the app reports waking from sleep, the activity is
        // replaced by a fresh start with the same intent.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            finish();
            startActivity(getIntent());
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager2 = findViewById(R.id.pager);
        String horseName = getIntent().getStringExtra("microchip");
        // mareData is the field inherited from MareDataBaseActivity. The adapter and most pages
        // receive this same instance, so their edits land on the one object that saveData later
        // writes.
        mareData = getIntent().getParcelableExtra(MARE_DATA);
        setTitle(horseName);
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager2);
        viewPager2.setAdapter(adapter);
        // A limit equal to the page count keeps every page alive, not only the current neighbours.
        // The note and save paths rely on this because they read fields of every fragment.
        viewPager2.setOffscreenPageLimit(NUM_PAGES);
        viewPager2.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));
        // The empty configuration leaves the tabs without text, so the TabLayout only marks the
        // current page.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {}).attach();
    }

    public void donePressed(View view) {
        saveData();
    }

    /**
     * Joins each page's note in page order. A newline is added only when the text so far is
     * non-empty and does not already end in one, so empty notes add no blank lines. For example, a
     * left note of "" adds nothing, a right note of "R" makes "R\n", and an empty uterus note then
     * adds no second newline.
     */
    private String generateNote() {
        StringBuilder note = new StringBuilder();

        note.append(adapter.leftOvaryFragment.generateNote(false));
        note.append(note.length() > 0 ? "\n" : "");

        note.append(adapter.rightOvaryFragment.generateNote(false));
        note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");

        note.append(adapter.uterusCervixFragment.generateNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");

        note.append(adapter.treatmentsFragment.generateNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");

        note.append(adapter.embryoFlushFragment.generateNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");

        // Eight pages means the embryos page is present; with seven pages its note is skipped.
        if (adapter.fragments.size() == NUM_PAGES) {
            note.append(adapter.embryosFragment.generateNote());
            note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");
        }

        note.append(adapter.treatmentsAfterEmbryosFragment.generateNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");

        note.append(adapter.recheckFragment.getDiagnosticsNote());
        note.append(note.length() > 0 && note.lastIndexOf("\n") != (note.length() - 1) ? "\n" : "");

        // No separator follows the cover note; the vet name from mareData is appended directly
        // after it.
        note.append(adapter.recheckFragment.getCoverNote());

        note.append(mareData.getVetNameForNote());

        return note.toString();
    }

    /**
     * Shows the combined note; OK dismisses the dialog and closes the activity through
     * finishActivity.
     */
    private void showNote() {
        String note = generateNote();

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setMessage(note)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                })
                .create();
        alertDialog.show();
    }

    /**
     * Steps run in this order: the ovaries are stored and the reset type is set before the recheck
     * page applies its values. The mare fields are cleared before the embryos page transfers
     * recipient data. The record is written before the note is generated and saved.
     */
    private void saveData() {

        adapter.leftOvaryFragment.storeOvary();
        adapter.rightOvaryFragment.storeOvary();

        mareData.setResetCoverDueType(ResetCoverDueType.RESET_COVER_DUE_FLUSH);

        adapter.recheckFragment.donePressed();

        // Unix time in seconds, used for the timestamps written below; the checked time uses it
        // only when no in-progress check time exists.
        long now = System.currentTimeMillis() / 1000;

        // update ovulation
        if (mareData.isOvulated()) {
            mareData.setOvulatedTS(now);
        }

        // update uterine treatment/caslick
        if (adapter.uterusCervixFragment.getStitched()) {
            // Stitched holds a seconds timestamp as an int, and Math.toIntExact throws
            // ArithmeticException if the value no longer fits. If caslicks were also opened, the
            // next check resets it to 0, so opened takes precedence.
            mareData.setStitched(Math.toIntExact(now));
        }
        if (adapter.uterusCervixFragment.getCaslicksOpened()) {
            mareData.setStitched(0);
        }

        // A flush resets the cycle record: flush due, pregnancy, cover state, cover time and
        // ovulation time are all cleared.
        mareData.setLastCheck(LanguageUtils.getFarmLocalisedString(this, R.string.embryoFlush));
        mareData.setFlushDueTS(0);
        mareData.setPregnant(0);
        mareData.setCovered(0);
        mareData.setCoverTS(0);
        mareData.setOvulatedTS(0);

        this.adapter.embryosFragment.transferRecipientData();

        // Stored as 1 or 0, derived from the current ovary and uterus page values.
        mareData.setInHeat(isInHeat() ? 1 : 0);

        // A check that was already in progress keeps its start time; otherwise the save time is
        // used.
        long checkedTS = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : now;
        mareData.setCheckedTS(checkedTS);

        ReproDB.getInstance().updateMareData(mareData, false);
        // Note saving runs only after the mare record has been written.
        storeNote();
    }

    /**
     * An empty combined note triggers showEmptyNotesAlert instead of saving. Otherwise the recheck
     * page's own note is appended on a new line, the text is saved, and the activity is closed.
     */
    private void storeNote() {
        String diagnostics = generateNote();
        if (diagnostics.length() == 0) {
            showEmptyNotesAlert(diagnostics);
        } else {
            // Adds a newline only when the note does not already end with one.
            diagnostics += diagnostics.lastIndexOf("\n") == (diagnostics.length() - 1) ? "" : "\n";
            diagnostics += adapter.recheckFragment.generateNote();

            saveNotesToDB(diagnostics);
            finishActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by the current page index. The after-embryos treatments page is found
        // by its place in the current page list, since it shifts when the embryos page is removed.
        if (requestCode != 10000) {
            if (adapter.viewPager2.getCurrentItem() == 2) {
                adapter.uterusCervixFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (adapter.viewPager2.getCurrentItem() == 3) {
                adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
            } else if (adapter.viewPager2.getCurrentItem() == adapter.fragments.indexOf(adapter.treatmentsAfterEmbryosFragment)) {
                adapter.treatmentsAfterEmbryosFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Takes the larger follicle size of the two ovaries, counting a non-positive left value as 0.
     * For example, left 30 and right 36 give 36, and left 40 and right 20 give 40. Heat requires
     * that size to be 35 or more, uterine edema to be 2 or more, and a RECIPIENT cover type.
     */
    private boolean isInHeat() {
        int leftFSize = 0;
        int rightFSize = 0;
        if (adapter.leftOvaryFragment.getOvary().getFollicleMaxSize() > 0) {
            leftFSize = adapter.leftOvaryFragment.getOvary().getFollicleMaxSize();
        }
        if (adapter.rightOvaryFragment.getOvary().getFollicleMaxSize() > leftFSize) {
            rightFSize = adapter.rightOvaryFragment.getOvary().getFollicleMaxSize();
        } else {
            rightFSize = leftFSize;
        }

        return (rightFSize >= 35 && adapter.uterusCervixFragment.getUterineEdema() >= 2 && mareData.getCoverType() == MareData.RECIPIENT);
    }

    /**
     * Serves prebuilt fragment instances. fragments is the live page list, while the named fields
     * keep their references even when the embryos page is out of the list. pageIds runs parallel
     * to fragments and supplies the item ids that ViewPager2 uses to tell which pages were
     * inserted or removed.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter implements FlushHasEmbryosCallback {
        public OvaryFragment leftOvaryFragment;
        public OvaryFragment rightOvaryFragment;
        public UterusCervixFragment uterusCervixFragment;
        public TreatmentsFragment treatmentsFragment;
        public EmbryoFlushFragment embryoFlushFragment;
        public EmbryosFragment embryosFragment;
        public TreatmentsFragment treatmentsAfterEmbryosFragment;
        public RecheckFragment recheckFragment;
        public List<Fragment> fragments = new ArrayList<>();
        private List<Long> pageIds = new ArrayList<>();

        private MareData mareData;
        private final ViewPager2 viewPager2;

        public ScreenSlidePagerAdapter(@NonNull FragmentActivity fragmentActivity, MareData mareData, ViewPager2 viewPager2) {
            super(fragmentActivity);

            this.mareData = mareData;
            this.viewPager2 = viewPager2;

            // Insertion order fixes the page indices 0 to 7. The embryos page must land at index
            // 5, which addEmbryosFragment and removeEmbryosFragment rely on.
            leftOvaryFragment = new OvaryFragment(mareData, this.viewPager2, OvaryFragment.OvarySide.LEFT_OVARY);
            fragments.add(leftOvaryFragment);

            rightOvaryFragment = new OvaryFragment(mareData, this.viewPager2, OvaryFragment.OvarySide.RIGHT_OVARY);
            fragments.add(rightOvaryFragment);

            uterusCervixFragment = new UterusCervixFragment(mareData, this.viewPager2);
            fragments.add(uterusCervixFragment);

            treatmentsFragment = new TreatmentsFragment(this.viewPager2, true, fragmentActivity.getString(R.string.flush), this.mareData);
            fragments.add(treatmentsFragment);

            embryoFlushFragment = new EmbryoFlushFragment(this.viewPager2, this);
            fragments.add(embryoFlushFragment);

            embryosFragment = new EmbryosFragment(this.viewPager2, mareData);
            fragments.add(embryosFragment);

            treatmentsAfterEmbryosFragment = new TreatmentsFragment(this.viewPager2, true, fragmentActivity.getString(R.string.recheck), this.mareData);
            fragments.add(treatmentsAfterEmbryosFragment);

            recheckFragment = new RecheckFragment(fragmentActivity, mareData, this.viewPager2);
            fragments.add(recheckFragment);

            initPageIds();
        }

        /**
         * Ids come from each fragment's hashCode, so the same fragment keeps the same entry across
         * insertions and removals.
         */
        public void initPageIds() {
            this.pageIds = new ArrayList<>();
            for (int i = 0; i < this.fragments.size(); i++) {
                this.pageIds.add((long) this.fragments.get(i).hashCode());
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the instance built in the constructor rather than creating a new one.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        @Override
        public void hasEmbryos() {
            // Only inserts when exactly seven pages are present, so repeated recovered selections
            // add the page once.
            if (fragments.size() == (NUM_PAGES - 1)) {
                addEmbryosFragment();
            }
        }

        @Override
        public void noEmbryos() {
            // Only removes when all eight pages are present, so repeated nothing-recovered
            // selections remove the page once.
            if (fragments.size() == NUM_PAGES) {
                removeEmbryosFragment();
            }
        }

        public void addEmbryosFragment() {
            // Index 5 places the page after the flush page. pageIds is updated at the same index
            // before notifying, so the ids stay aligned with positions.
            fragments.add(5, embryosFragment);
            this.pageIds.add(5, (long) embryosFragment.hashCode());
            notifyItemInserted(5);
        }

        public void removeEmbryosFragment() {
            fragments.remove(5);
            this.pageIds.remove(5);
            notifyItemRemoved(5);
        }

        @Override
        public long getItemId(int position) {
            // Derives the id from the pageIds entry at this position, so ids follow the list
            // edits.
            return this.pageIds.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            return this.pageIds.contains(itemId);
        }
    }
}
