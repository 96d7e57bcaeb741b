/*
 * Shows one mare's tease check as three swipeable pages (tease, treatments, recheck) for the mare
 * passed in the intent, and marks that mare as teased as soon as the screen is created. On Done,
 * the recheck page saves first, then the check time is stamped and the mare is stored. After that,
 * a note is built from all three pages plus the vet name and saved under the category picked on
 * the tease page, and the screen closes. Permission and activity results are forwarded to the
 * matching page's fragment, which the adapter keeps as fields so the activity can call it
 * directly.
 */
package com.melromex.equitrace.repro.tease;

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
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

public class TeaseActivity extends MareDataBaseActivity {


    private static final int NUM_PAGES = 3;
    private ScreenSlidePagerAdapter adapter;

    public static final String MARE_DATA = "MARE_DATA";


    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_horse_check);
        TabLayout tabLayout = this.findViewById(R.id.page_indicator_tab);

        // When restored from saved state while the app reports waking from sleep, the activity
        // finishes and restarts itself with the same intent; the rest of this onCreate still runs
        // for the current instance.
        if(savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()){
            finish();
            startActivity(getIntent());
        }

        String microchip = getIntent().getStringExtra("microchip");
        // Later steps dereference mareData, so the intent must carry a MARE_DATA parcel.
        mareData = getIntent().getParcelableExtra(MARE_DATA);
        setTitle(microchip);


        ViewPager2 pager = findViewById(R.id.pager);
        adapter = new ScreenSlidePagerAdapter(this, mareData, pager);
        pager.setAdapter(adapter);
        // With three pages the limit is 2, so pages up to two away from the current one are
        // created too.
        pager.setOffscreenPageLimit(adapter.getItemCount() - 1);
        pager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        // The tab configuration lambda is empty, so the tabs carry no text and only mark the
        // current page.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> {
                });
        tabLayoutMediator.attach();

        // This runs on every creation, so the mare leaves the teasing list even if the user backs
        // out without pressing Done.
        removeFromTeasingList();
    }

    /**
     * Marks the mare as teased: the last-check label becomes the farm-localised "teased" string,
     * the due timestamp becomes 0, the time label becomes Unassigned and the hour becomes -1, and
     * the mare is then written to ReproDB.
     */
    private void removeFromTeasingList(){
        mareData.setLastCheck(LanguageUtils.getFarmLocalisedString(this, R.string.teased));
        mareData.setTeaseDueTS(0);
        mareData.setTeaseTimeLabel(CoverTime.Unassigned.getValue());
        mareData.setTeaseHour(-1);

        ReproDB.getInstance().updateMareData(mareData, false);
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
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                })
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                }).create().show();
    }

    /**
     * Joins the page notes with single newlines and trims one trailing newline. For example, tease
     * "Mare teased: Winking;" and an empty treatments note give "Mare teased: Winking;\n"; no
     * second newline is added, empty diagnostics and vet name add nothing, and the trim leaves
     * "Mare teased: Winking;". TeaseFragment.generateNote also adds an HFM entry to the mare
     * whenever it returns text.
     */
    private String generateNote(){
        StringBuilder sb = new StringBuilder();
        sb.append(adapter.teaseFragment.generateNote());
        sb.append(sb.length() > 0 ? "\n" : "");
        sb.append(adapter.treatmentsFragment.generateNote());

        // The diagnostics note and vet name follow with no separator between them.
        sb.append(sb.length() > 0 && sb.lastIndexOf("\n") != sb.length()-1 ? "\n" : "");
        sb.append(adapter.recheckFragment.getDiagnosticsNote());
        sb.append(mareData.getVetNameForNote());

        if(sb.length() > 0 && sb.lastIndexOf("\n") == sb.length()-1){
            sb.setLength(sb.length()-1);
        }

        return sb.toString();
    }

    private void saveData() {
        // The recheck page's own done handling runs before the check time is stamped and the mare
        // is saved.
        adapter.recheckFragment.donePressed();
        long checkedTime = System.currentTimeMillis() / 1000;
        // A positive in-progress check timestamp replaces the current time in epoch seconds.
        if (mareData.getInProgressCheckTS() > 0) {
            checkedTime = mareData.getInProgressCheckTS();
        }

        mareData.setCheckedTS(checkedTime);
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    private void storeNote(){
        String note = generateNote();
        // An empty note shows the base class alert and returns, so the activity stays open.
        if(note.length() == 0) {
            showEmptyNotesAlert(note);
            return;
        }

        String endLine = note.lastIndexOf("\n") == note.length() - 1 ? "" : "\n";
        // The recheck page's note goes on its own line after the combined note.
        String notes = note + endLine + adapter.recheckFragment.generateNote();

        saveNotesToDB(notes, adapter.teaseFragment.getTeaseCategory());

        finishActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is forwarded, and only to the treatments page.
        if(requestCode == 1){
            adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 13 is sent to whichever page is showing: page 0 goes to tease and page 2 to
        // recheck, while page 1 drops it.
        if (requestCode == 13) {
            if(adapter.viewPager2.getCurrentItem() ==0) {
                adapter.teaseFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }else if(adapter.viewPager2.getCurrentItem() == 2){
                adapter.recheckFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }



    /**
     * All three fragments are built once in the constructor, and createFragment hands out those
     * same instances, so the public fields always point at the fragments on screen.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public TeaseFragment teaseFragment;
        public TreatmentsFragment treatmentsFragment;
        public RecheckFragment recheckFragment;
        private final ViewPager2 viewPager2;
        private MareData mareData;

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, MareData mareData, ViewPager2 viewPager2) {
            super(fragmentActivity);

            this.mareData = mareData;
            this.viewPager2 = viewPager2;

            teaseFragment = new TeaseFragment(viewPager2, this.mareData);
            treatmentsFragment = new TreatmentsFragment(viewPager2, true, fragmentActivity.getString(R.string.recheck), this.mareData);
            recheckFragment = new RecheckFragment(fragmentActivity, mareData, viewPager2, true);
            recheckFragment.showCoverAndTeaseOnly(true);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is tease, 1 is treatments, and any other position is recheck.
            if (position == 0) {
                return teaseFragment;
            } else if (position == 1) {
                return treatmentsFragment;
            } else {
                return recheckFragment;
            }
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
