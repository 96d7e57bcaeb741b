/*
 * Runs a three-page foal alarm check: the alarm fragment, a treatments fragment labelled with the
 * recheck string, and the recheck fragment. All three are built in onCreate and shared by the
 * activity and the adapter. Moving to page 1 without a placed alarm asks whether one was placed.
 * "No" clears the alarm HFM entry and closes the activity. Done follows the same save order as the
 * fetal ECG check, with the foal alarm check type, and generateNote records a "Stitch Foaling
 * Alarm" HFM entry under the Alarm key. Activity results are passed on to the treatments fragment.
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
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.LastCheckDone;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FoalAlarmActivity extends MareDataBaseActivity {

    private static final int                NUM_PAGES = 3;
    public final static String              MARE_DATA = "MARE_DATA";
    private ViewPager2                      viewPager2;
    private ScreenSlidePagerAdapter         adapter;

    /**
     * These are the same instances the adapter serves, so the activity can read their state when
     * it saves.
     */
    private List<Fragment>              fragments;
    public FoalAlarmFragment            foalAlarmFragment;
    public TreatmentsFragment           treatmentsFragment;
    public RecheckFragment              recheckFragment;
    /**
     * This key is used both to add and to clear the alarm HFM entry on MareData.
     */
    public final static String              ALARM = "Alarm";

    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> fragments;

        public ScreenSlidePagerAdapter(FragmentActivity fa, List<Fragment> fragments) {
            super(fa);
            this.fragments = fragments;
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance from the list. The list holds exactly three fragments,
            // matching NUM_PAGES, so a new page needs both changed.
            return fragments.get(position);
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

        if (savedInstanceState != null) {
            if (EquiTrace.getInstance().isWakingFromSleep()) {
                finish();
                startActivity(this.getIntent());
            }
        }

        String microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        viewPager2 = findViewById(R.id.pager);
        fragments = new ArrayList<>();

        foalAlarmFragment = new FoalAlarmFragment(this, viewPager2);
        fragments.add(foalAlarmFragment);

        treatmentsFragment = new TreatmentsFragment(viewPager2, true, getString(R.string.recheck), mareData);
        fragments.add(treatmentsFragment);

        recheckFragment = new RecheckFragment(this, mareData, viewPager2);
        fragments.add(recheckFragment);

        adapter = new ScreenSlidePagerAdapter(this, fragments);
        // Page state is not restored, so the pager shows the adapter's own fragment instances.
        viewPager2.setSaveEnabled(false);
        viewPager2.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page around from any position, so all three
        // fragments keep their views while notes are built.
        viewPager2.setOffscreenPageLimit(2);

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The question appears each time page 1 is selected while no alarm is recorded,
                // including when the user swipes back and forth.
                if (position == 1 && !foalAlarmFragment.alarmPlaced()) {
                    new AlertDialog.Builder(FoalAlarmActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.was_a_foal_alarm_placed)
                            .setPositiveButton(FoalAlarmActivity.this.getString(R.string.yes), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                foalAlarmFragment.checkAlarmPlaced();

                            })
                            .setNegativeButton(FoalAlarmActivity.this.getString(R.string.no), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                // Answering no removes any alarm HFM entry and closes the check
                                // without saving.
                                FoalAlarmActivity.this.mareData.clearHfmEntryForKey(ALARM);

                                finish();
                            })
                            .setTitle(R.string.alarm)
                            .create()
                            .show();
                }

                // recheckOpened is true only on the last page, position 2.
                recheckOpened = (position == adapter.getItemCount() - 1);
            }
        });

        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> {}
        ).attach();
    }

    public void donePressed(View view)
    {
        saveData();
    }

    private void showNote()
    {
        final String note = generateNote();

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
        final StringBuilder   text = new StringBuilder();

        text.append(foalAlarmFragment.generateNote());
        // A non-empty alarm note always gains a newline. For example, "Alarm placed" becomes
        // "Alarm placed\n".
        text.append(text.length() > 0 ? "\n" : "");
        text.append(text.length() > 0  && text.lastIndexOf("\n") != (text.length() - 1) ? "\n": "");
        text.append(recheckFragment.getDiagnosticsNote());
        text.append(text.length() > 0  && text.lastIndexOf("\n") != (text.length() - 1) ? "\n" : "");
        text.append(recheckFragment.getCoverNote());
        // A trailing newline is removed so the vet-name text follows the last line directly. For
        // example, "Alarm placed\n" with empty diagnostics and cover notes becomes "Alarm placed"
        // before the vet name is added.
        if(text.length() > 0 && text.lastIndexOf("\n") == (text.length() - 1)) {
            text.setLength(text.length() - 1);
        }
        text.append(mareData.getVetNameForNote());

        // A new entry is created and added under the Alarm key on every call, and its comment is
        // the trimmed note.
        final HfmEntry hfmEntry = mareData.createHFMEntryForProcedure(this, MareData.HFMProcedure.HFM_ALARM, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis()/1000, null, UserDetails.getInstance());
        hfmEntry.setOverrideName("Stitch Foaling Alarm");
        hfmEntry.setComment(text.toString().trim());

        mareData.addHfmEntry(hfmEntry, ALARM);

        // Because of trim, the returned note never ends in whitespace or a newline.
        return  text.toString().trim();
    }

    private void saveData() {
        recheckFragment.donePressed();

        // The check time is in seconds; a positive in-progress check time is kept in place of the
        // current time.
        final long now = System.currentTimeMillis() / 1000;
        final long ts = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS(): now;
        mareData.setCheckedTS(ts);
        mareData.updateLastCheckDone(LastCheckDone.CHK_FOAL_ALARM);
        ReproDB.getInstance().updateMareData(mareData, false);

        storeNote();
    }

    private void storeNote() {
        final String note = generateNote();
        if (note.length() == 0) {
            showEmptyNotesAlert(note);
        } else {
            // The note from generateNote is trimmed and so never ends in "\n", which means a
            // newline separator is always placed before the recheck fragment's note.
            saveNotesToDB(note + (note.lastIndexOf("\n") == note.length() - 1 ? "": "\n") + recheckFragment.generateNote());

            finishActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the base class handles a result, it is passed on to the treatments fragment
        // whenever that fragment has been created.
        if (treatmentsFragment != null) {
            treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
