/*
 * Runs a two-page fetal ECG check for one mare: page 0 takes the ECG readings and page 1 is a
 * recheck page, and both fragments share the MareData passed in the intent. When done is pressed,
 * saveData first lets the recheck fragment finish and stamps the check time and check type on the
 * record. It then writes the record to ReproDB and builds the note from both fragments. If the
 * note is empty it shows the empty-notes alert; otherwise it saves the note and finishes. Building
 * the ECG part of the note also adds an HFM entry to mareData.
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

public class FetalECGActivity extends MareDataBaseActivity {

    private static final int                NUM_PAGES = 2;
    public final static String              MARE_DATA = "MARE_DATA";

    private ScreenSlidePagerAdapter adapter;

    /**
     * Both fragments are built once in the constructor and kept in public fields, so the activity
     * can call into them directly when it builds the note.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public FetalECGFragment     fetalECGFragment;
        public RecheckFragment      recheckFragment;

        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData mareData, ViewPager2 vpPager) {
            super(fa);
            fetalECGFragment = new FetalECGFragment(fa, vpPager, mareData);
            recheckFragment = new RecheckFragment(fa, mareData, vpPager);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            // Position 0 is the ECG page and any other position gives the recheck page;
            // getItemCount limits positions to 0 and 1.
            if (position == 0) {
                fragment = fetalECGFragment;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);

        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);

        // On a recreation that the app reports as waking from sleep, the activity finishes and
        // starts again with the same intent; the rest of onCreate still runs in this instance.
        if (savedInstanceState != null) {
            if (EquiTrace.getInstance().isWakingFromSleep()) {
                finish();
                startActivity(this.getIntent());
            }
        }

        String microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        ViewPager2 vpPager = findViewById(R.id.pager);
        adapter = new ScreenSlidePagerAdapter(this, mareData, vpPager);
        vpPager.setAdapter(adapter);

        // The page count is passed to the base class's page-change callback, which receives 2
        // here.
        final int noOfPagesPlusRecheck = adapter.getItemCount();
        vpPager.registerOnPageChangeCallback(getOnPageChangeCallback(noOfPagesPlusRecheck));

        // The tabs are left without labels, so the tab row only marks the current page.
        new TabLayoutMediator(tabLayout, vpPager,
                (tab, position) -> {}
        ).attach();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void donePressed(View view)
    {
        saveData();
    }

    private void showNote()
    {
        final String     note = generateNote();

        new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(note)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity();
                })
                .create().show();
    }

    private String generateNote()
    {
        StringBuilder       text = new StringBuilder();

        text.append(adapter.fetalECGFragment.generateNote());
        // A newline is added only when the text is non-empty and does not already end in one. For
        // example, "Fetal ECG - heart rate 120" gains "\n", while an empty ECG note adds nothing,
        // so no blank first line appears.
        text.append(text.length() > 0  && text.lastIndexOf("\n") != (text.length() - 1) ? "\n" : "");
        text.append(adapter.recheckFragment.getDiagnosticsNote());
        text.append(text.length() > 0  && text.lastIndexOf("\n") != (text.length() - 1) ? "\n" : "");
        text.append(adapter.recheckFragment.getCoverNote());
        // The vet-name text is appended straight after the cover note, with no separator added
        // here.
        text.append(mareData.getVetNameForNote());

        return  text.toString();
    }

    private void saveData() {
        adapter.recheckFragment.donePressed();

        // Timestamps are kept in whole seconds since the epoch.
        final long now = System.currentTimeMillis() / 1000;
        // An in-progress check time above 0 is kept as the check time; otherwise the current time
        // is used.
        final long ts = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS(): now;
        mareData.setCheckedTS(ts);
        mareData.updateLastCheckDone(LastCheckDone.CHK_FOETAL_ECG);
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    private void storeNote() {
        final String note = generateNote();
        // An empty note goes to the empty-notes alert and the activity stays open.
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            // The recheck fragment's own note follows the combined note after a newline.
            saveNotesToDB(note + "\n" + adapter.recheckFragment.generateNote());

            finishActivity();
        }
    }
}
