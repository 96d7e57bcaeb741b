/*
 * Runs a three-page swipeable wizard for a post-abortion check on a mare: an examination page, a
 * drug page and a recheck page. All three fragments are built once by the inner adapter and share
 * the MareData object taken from the launching intent. When done is pressed, the recheck page is
 * told first, then the check timestamp is set and the mare record written. After that the notes of
 * all pages are joined into one text, which is either saved with the recheck note before closing
 * or, if empty, passed to showEmptyNotesAlert. Results of activities started from the drug page
 * are forwarded to it.
 */
package com.melromex.equitrace.repro.post_abortion;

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

public class PostAbortionActivity extends MareDataBaseActivity {

    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 3;

    private ScreenSlidePagerAdapter adapter;

    /**
     * Intent extra key under which the parcelable MareData arrives; read in onCreate.
     */
    public static final String MARE_DATA = "MARE_DATA";


    public PostAbortionActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_horse_check);
        final TabLayout tab = findViewById(R.id.page_indicator_tab);


        // When recreated from saved state while the app reports waking from sleep, the activity
        // finishes and relaunches itself with the same intent, so the pages are rebuilt from the
        // intent data rather than restored.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            finish();
            startActivity(getIntent());
        }

        String Microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(Microchip);

        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager2 viewPager = findViewById(R.id.pager);

        // The adapter creates every fragment up front and gives each the same mareData and pager,
        // so edits on any page land in one shared object.
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of two keeps every page's view created from any position,
        // which generateNote needs because it reads widgets of all three fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        // The tab configuration is empty, so tabs carry no text and act only as a page indicator.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tab, viewPager, (tab1, position) -> {
        });
        tabLayoutMediator.attach();
    }

    /**
     * Click handler taking the tapped View; all work is delegated to saveData.
     */
    public void donePressed(View view) {
        saveData();
    }

    private void showNote() {
        final String note = generateNote();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.note_generated);
        builder.setCancelable(true);
        builder.setMessage(note);
        builder.setNegativeButton(
                R.string.cancel,
                (dialog, id) -> dialog.cancel());
        builder.setPositiveButton(
                R.string.ok,
                (dialog, id) -> {
                    dialog.cancel();
                    finishActivity();
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private String generateNote() {
        final StringBuilder builder = new StringBuilder();
        // Calling the page's generateNote also adds an entry to mareData, so each note build adds
        // another one.
        builder.append(adapter.postAbortionFragment.generateNote());
        // Parts are joined in a fixed order: examination, examination diagnostics, drugs, recheck
        // diagnostics, recheck cover note, vet name.
        builder.append((builder.length() > 0) ? "\n" : "");
        if (adapter.postAbortionFragment.getDiagnosticsNote().length() > 0) {
            builder.append(adapter.postAbortionFragment.getDiagnosticsNote());
        }
        // A newline is added only when text exists and does not already end in one, so empty
        // sections leave no blank lines; e.g. "A" then empty diagnostics gives "A\n", and this
        // step adds nothing.
        builder.append((builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1) ? "\n" : "");

        builder.append(adapter.abortionDrugFragment.generateNote());
        builder.append((builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1) ? "\n" : "");
        builder.append(adapter.recheckFragment.getDiagnosticsNote());
        builder.append((builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1) ? "\n" : "");
        builder.append(adapter.recheckFragment.getCoverNote());
        // No separator is placed between the cover note and the vet name.
        builder.append(mareData.getVetNameForNote());

        // Drops at most one trailing newline so the result never ends with a line break left by an
        // empty last section.
        if (builder.length() > 0 && builder.lastIndexOf("\n") == builder.length() - 1) {
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    private void saveData() {
        // The recheck page must finish its own handling before the record is written.
        adapter.recheckFragment.donePressed();
        final long nowTS = System.currentTimeMillis() / 1000;
        // Seconds since epoch; an in-progress check time is kept if positive, otherwise now is
        // used, e.g. 0 gives currentTimeMillis / 1000.
        final long checkedTS = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : nowTS;

        mareData.setCheckedTS(checkedTS);

        ReproDB.getInstance().updateMareData(mareData, false);
        storeNote();
    }

    private void storeNote() {
        final String note = generateNote();

        // An empty note leaves the screen open and goes to the empty-notes alert instead of being
        // saved.
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            saveNotesToDB(
                    note +
                            ((note.lastIndexOf("\n") == note.length() - 1) ? "" : "\n") +
                            adapter.recheckFragment.generateNote());
            finishActivity();
        }
    }

    /**
     * A pager adapter that shows the post abortion, drug and recheck fragments, in
     * sequence.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final ViewPager2 viewPager2;

        public PostAbortionFragment postAbortionFragment;
        public UterineFlushDrugFragment abortionDrugFragment;
        public RecheckFragment recheckFragment;

        private MareData mareData;

        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData mareData, ViewPager2 viewPager2) {
            super(fa);
            this.mareData = mareData;
            this.viewPager2 = viewPager2;

            postAbortionFragment = new PostAbortionFragment(fa, viewPager2, this.mareData);
            abortionDrugFragment = new UterineFlushDrugFragment(fa, viewPager2, this.mareData, DrugFragmentType.ADD_DRUG);
            recheckFragment = new RecheckFragment(fa, mareData, viewPager2);
        }

        /**
         * Returns the instances built in the constructor: position 0 the examination page, 1 the
         * drug page, any other the recheck page.
         */
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = postAbortionFragment;
            } else if (position == 1) {
                fragment = abortionDrugFragment;
            } else {
                fragment = recheckFragment;
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Results are delivered to the activity, so they are passed on to the drug page, which
        // started the requests.
        if (adapter.abortionDrugFragment != null) {
            adapter.abortionDrugFragment.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

}
