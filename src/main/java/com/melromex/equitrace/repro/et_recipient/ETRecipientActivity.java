/*
 * Records an embryo transfer or ICSI on a recipient mare across three pager pages: the recipient
 * page, a treatments page and a recheck page. The adapter builds each page once and exposes it
 * through public fields, so the activity can read the page controls when saving. The mare data and
 * a check date in seconds come from the intent. Saving updates the recheck fields, pregnancy and
 * cover type, then writes the mare to ReproDB and stores a note assembled from the pages, or asks
 * about an empty note. The ovary scan path saves without the recheck steps and moves on to
 * EditHorseCheckActivity.
 */
package com.melromex.equitrace.repro.et_recipient;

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
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.db.ResetCoverDueType;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.Calendar;

public class ETRecipientActivity extends MareDataBaseActivity {

    /**
     * Intent extra keys; MARE_DATA is also used when handing the mare on to
     * EditHorseCheckActivity.
     */
    public static final String MARE_DATA = "MARE_DATA";
    public static final String CURRENT_DATE = "CURRENT_DATE";
    /**
     * With the offscreen limit set to NUM_PAGES - 1, all three pages stay alive, so their controls
     * can be read on save even if a page was never visited.
     */
    private static final int NUM_PAGES = 3;
    private ScreenSlidePagerAdapter adapter;
    /**
     * Seconds since epoch; on a recheck it becomes the embryo transfer timestamp.
     */
    private long currentDate;

    /**
     * Called on Activity start.
     *
     * @param bdl - Bundle passed in from previous instance of activity.
     */
    @Override
    protected void onCreate(final Bundle bdl) {
        // handle tmp restart
        super.onCreate(bdl);
        setContentView(R.layout.activity_edit_horse_check);

        if (bdl != null) {
            // When restored from saved state while the app wakes from sleep, the activity
            // relaunches itself with the same intent; the rest of onCreate still runs for this
            // instance.
            if (EquiTrace.getInstance().isWakingFromSleep()) {
                finish();
                startActivity(getIntent());
            }
        }

        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        String microchip = getIntent().getStringExtra("microchip");
        mareData = getIntent().getParcelableExtra(MARE_DATA);

        // Divided by 1000 so the fallback matches the second-based timestamps kept in MareData.
        long defaultTimeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
        currentDate = getIntent().getLongExtra(CURRENT_DATE, defaultTimeStamp);

        setTitle(microchip);

        setRecipientHeaderColour();

        ViewPager2 viewPager2 = findViewById(R.id.pager);
        // Instantiate a ViewPager and a PagerAdapter.
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager2, currentDate);
        viewPager2.setAdapter(adapter);
        viewPager2.setOffscreenPageLimit(NUM_PAGES - 1);
        viewPager2.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));
        // The configure step is empty, so the tabs act only as unlabelled page indicators.
        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> {
                }
        ).attach();
    }


    private void showNote(boolean isRecheck) {
        String note = generateNote(isRecheck);
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.note_generated)
                .setMessage(note).setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.cancel();
                    // The note is saved only through the OK button, after the dialog is closed.
                    saveData(isRecheck);
                }).create();
        d.show();
    }


    /**
     * A newline is added between sections only when the text does not already end in one, so empty
     * sections leave no blank lines. Example: recipient "A", treatments "", diagnostics "B", cover
     * "", vet "V" gives "A\n", then "A\nB", "A\nB\n", "A\nB\nV". With an empty vet name, the
     * trailing newline is trimmed, giving "A\nB".
     */
    private String generateNote(boolean isRecheck) {
        StringBuilder sb = new StringBuilder();
        sb.append(adapter.etRecipientFragment.generateNote());
        sb.append(sb.length() > 0 ? "\n" : "");
        if (isRecheck) {
            sb.append(sb.length() > 0 && sb.lastIndexOf("\n") != sb.length() - 1 ? "\n" : "");
            sb.append(adapter.treatmentsFragment.generateNote());
            sb.append(sb.length() > 0 && sb.lastIndexOf("\n") != sb.length() - 1 ? "\n" : "");
            sb.append(adapter.recheckFragment.getDiagnosticsNote());
            sb.append(sb.length() > 0 && sb.lastIndexOf("\n") != sb.length() - 1 ? "\n" : "");
            sb.append(adapter.recheckFragment.getCoverNote());
        }
        sb.append(mareData.getVetNameForNote());

        if (sb.length() > 0 && sb.lastIndexOf("\n") == sb.length() - 1) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Update mare data to reflect user's selections and store in database.
     */

    public void saveData(boolean isRecheck) {
        // Defaults to now in seconds; replaced by the in-progress check time when there is one.
        long recheckTS = System.currentTimeMillis() / 1000;
        if (isRecheck) {
            mareData.setResetCoverDueType(ResetCoverDueType.RESET_COVER_DUE_FLUSH);
            // The recheck page applies its own input before this method sets the check, transfer
            // and cover fields.
            adapter.recheckFragment.donePressed();
            if (mareData.getInProgressCheckTS() > 0) {
                recheckTS = mareData.getInProgressCheckTS();
            }
            mareData.setCheckedTS(recheckTS);
        }

        // Either procedure marks the mare pregnant and flags it for update. With nothing selected,
        // pregnancy and cover type stay unchanged.
        if (adapter.etRecipientFragment.toggleButtonGroup.getSelected() == R.id.button_et_recipient_embryo_transfer || adapter.etRecipientFragment.toggleButtonGroup.getSelected() == R.id.button_et_recipient_icsi) {
            mareData.setPregnant(1);
            mareData.setUpdateNeeded(true);
        }
        if (adapter.etRecipientFragment.toggleButtonGroup.getSelected() == R.id.button_et_recipient_embryo_transfer) {
            // The cover type combines the RECIPIENT flag with the procedure flag by bitwise OR.
            mareData.setCoverType(MareData.RECIPIENT | MareData.RECIPIENT_EMBRYO_TRANSFER);
        } else if (adapter.etRecipientFragment.toggleButtonGroup.getSelected() == R.id.button_et_recipient_icsi) {
            mareData.setCoverType(MareData.RECIPIENT | MareData.RECIPIENT_ICSI);
        }

        if (isRecheck) {
            mareData.setLastCheck(LanguageUtils.getFarmLocalisedString(this, R.string.embryo_transfer));
            // clear due if recheck is done
            mareData.setTransferDueTS(0);
            // mark as covered and record the transfer date
            mareData.setCovered(1);
            mareData.setEmbryoTransferTS(currentDate);


            // set Cover TS to be eight days before the check date
            long ts = mareData.getInProgressCheckTS() > 0 ? mareData.getInProgressCheckTS() : recheckTS;
            long newCoverTS = MareData.startOfHourOfDay(ts, 0);
            newCoverTS -= 691200L;
            mareData.setCoverTS(newCoverTS);
        }
        // Do it here, since we're callable from the Done button
        ReproDB.getInstance().updateMareData(mareData, false);
        storeNote(isRecheck);
    }

    private void storeNote(boolean isRecheck) {
        // The note is built again here. On a recheck, the recheck page's own note is appended on a
        // new line, which is added only if the text does not already end in one.
        String note = generateNote(isRecheck);
        if (note.length() == 0) {
            showEmptyNotesAlert(note, isRecheck);
        } else {
            saveNotesToDB(isRecheck ? note + (note.lastIndexOf("\n") == note.length() - 1 ? "" : "\n") + adapter.recheckFragment.generateNote() : note);
            finishActivity(isRecheck);
        }
    }

    /**
     * Click handler for the Done button; it always saves as a recheck.
     */
    public void donePressed(View v) {
        saveData(true);
    }

    public void finishActivity(boolean isRecheck) {
        // The ovary scan path reopens the check screen with the REPRO_US purpose, clearing
        // activities above it. Both paths set result 1 and finish.
        if (!isRecheck) {
            Intent data = new Intent(this, EditHorseCheckActivity.class);
            data.putExtra("microchip", mareData.getMicrochip());
            data.putExtra(MARE_DATA, mareData);
            data.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(data);
        }

        setResult(1);
        finish();
    }

    /**
     * Reached from the recipient page's ovary scan button; saves without the recheck steps.
     */
    public void navigateToOvaryFragment() {
        saveData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the treatments page can handle activities it started.
        if (adapter.treatmentsFragment != null) {
            adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * No finishes without a note. Yes stores an "exam performed" note, dated from the check time
     * (seconds times 1000 for milliseconds) when that time is positive, or a no-recheck-date note
     * otherwise.
     */
    private void showEmptyNotesAlert(String note, boolean isRecheck) {
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.repro_check)
                .setCancelable(true)
                .setMessage(R.string.record_repro_exam_performed)
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    dialog.cancel();
                    finishActivity(isRecheck);
                })
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    dialog.cancel();
                    if (mareData.getCheckTS() > 0) {
                        saveNotesToDB(note + String.format(LanguageUtils.getFarmLocalisedString(this, R.string.repro_exam_performed), new DateTimeUtils(this).formatFullDate(mareData.getCheckTS() * 1000L)));
                    } else {
                        saveNotesToDB(LanguageUtils.getFarmLocalisedString(this, R.string.repro_exam_performed_no_recheck_date));
                    }
                    finishActivity(isRecheck);
                }).create();
        d.show();
    }


    /**
     * Creates each page once in its constructor and returns those same instances. Position 0 is
     * the recipient page, 1 is treatments, and any other position is the recheck page.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public ETRecipientFragment etRecipientFragment;
        public TreatmentsFragment treatmentsFragment;
        public RecheckFragment recheckFragment;
        private MareData mareData;
        private final ViewPager2 viewPager2;
        private long currentDate;

        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData matchMare, ViewPager2 viewPager, long currentDate) {
            super(fa);
            this.mareData = matchMare;
            viewPager2 = viewPager;
            this.currentDate = currentDate;
            etRecipientFragment = new ETRecipientFragment(viewPager2, mareData, currentDate);
            treatmentsFragment = new TreatmentsFragment(viewPager2, true, fa.getString(R.string.recheck), mareData);
            recheckFragment = new RecheckFragment(fa, matchMare, viewPager2);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return etRecipientFragment;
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
