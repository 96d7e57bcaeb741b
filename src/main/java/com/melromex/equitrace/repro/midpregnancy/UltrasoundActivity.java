/*
 * Hosts a two-page ultrasound check for one mare. Page 0 records the scan and page 1 is the shared
 * recheck form; the pager adapter builds both once and the activity reaches them through the
 * adapter's fields. The mare record arrives as a parcelable intent extra and is handed to both
 * pages, so they edit the same object. Pressing done runs the recheck page's own save, stamps the
 * check time, writes the mare to ReproDB, then builds the note from both pages plus the vet name
 * and stores it.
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

public class UltrasoundActivity extends MareDataBaseActivity {
    private static final int NUM_PAGES = 2;
    private ScreenSlidePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ultrasound);
        // restart with a fresh state when restored after the app was asleep
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            // finish() does not stop this method, so the rest of onCreate still runs on the
            // instance being closed while the relaunched copy starts from the same intent.
            finish();
            startActivity(getIntent());
        }

        TabLayout viewPagerTabIndicator = findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager = findViewById(R.id.pager);

        // This one object is passed by reference to both fragments and is the object the save step
        // writes.
        mareData = getIntent().getParcelableExtra("MARE_DATA");

        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager);

        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));

        new TabLayoutMediator(viewPagerTabIndicator, viewPager,
                (tab, position) -> {
                }
        ).attach();

        setTitle(getIntent().getStringExtra("microchip"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void donePressed(View v) {
        saveData();
    }

    private void showNote() {
        String noteText = generateNote();

        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(noteText)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                })
                .create().show();
    }

    private String generateNote() {
        StringBuilder noteString = new StringBuilder();
        noteString.append(adapter.ultrasoundFragment.generateNote());
        // A line break is added only when text exists and does not already end in one, so parts
        // never get a leading newline or a blank line between them.
        noteString.append((noteString.length() > 0) && (noteString.lastIndexOf("\n") != noteString.length() - 1) ? "\n" : "");
        noteString.append(adapter.recheckFragment.getDiagnosticsNote());
        noteString.append((noteString.length() > 0) && (noteString.lastIndexOf("\n") != noteString.length() - 1) ? "\n" : "");
        noteString.append(adapter.recheckFragment.getCoverNote());
        // The vet name is appended with no separator of its own.
        noteString.append(mareData.getVetNameForNote());

        return noteString.toString();
    }

    private void saveData() {
        // This runs before the timestamp and the database write, so the recheck page's own save
        // happens first.
        adapter.recheckFragment.donePressed();

        long nowTS = System.currentTimeMillis() / 1000;
        // The time is in seconds, not milliseconds. An in-progress check time above zero is kept;
        // zero or a negative value falls back to now.
        long checkDateTS = (mareData.getInProgressCheckTS() > 0) ? mareData.getInProgressCheckTS() : nowTS;
        mareData.setCheckedTS(checkDateTS);
        mareData.updateLastCheckDone(LastCheckDone.CHK_ULTRASOUND);

        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    private void storeNote() {
        String noteText = generateNote();
        if (noteText.length() == 0) {
            // An empty note is not saved and the activity is not finished here; control passes to
            // showEmptyNotesAlert.
            showEmptyNotesAlert(noteText);
        } else {
            // The recheck page's note is added only to the stored text, always after a newline.
            noteText += "\n" + adapter.recheckFragment.generateNote();
            saveNotesToDB(noteText);
            finishActivity();
        }
    }

    /**
     * Both pages are created up front in the constructor, and createFragment returns those same
     * objects so the activity can call them directly. Position 0 gives the ultrasound page and
     * every other position gives the recheck page.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final ViewPager2 viewPager2;
        private final UltrasoundFragment ultrasoundFragment;
        private final RecheckFragment recheckFragment;

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, MareData mareData, ViewPager2 vp) {
            super(fragmentActivity);
            this.viewPager2 = vp;

            ultrasoundFragment = new UltrasoundFragment(fragmentActivity, vp, mareData);
            recheckFragment = new RecheckFragment(fragmentActivity, mareData, vp);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return ultrasoundFragment;
            }

            return recheckFragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
