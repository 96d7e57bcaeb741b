/*
 * Runs a mare's pregnancy scan as a row of swipeable pages, then saves the result and builds a
 * text note. The pager adapter holds one MareData that every page edits. The pregnancy and
 * foal-count buttons call back into this activity, which changes the adapter's page list. Done and
 * ovary check both go through saveData, which writes and syncs the database, starts the photo
 * uploads, and then builds the note from the pages in the current list. It then either stores the
 * note or asks whether to record a bare exam. Ovary check also opens the horse check screen when
 * it finishes.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.HorseDocument;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.repro.horses_to_check.edit.RecheckFragment;
import com.melromex.equitrace.repro.insemination.TreatmentsFragment;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is handed to the pregnancy and count pages as their callback, so the button choices
 * on those pages reach the adapter through the methods below.
 */
public class PregnancyScanActivity extends MareDataBaseActivity implements PregnancyCountCallback, PregnancyStatusCallback {
    public static final String PREGNANCY_SCAN = "PregnancyScan";
    public static final String MARE_DATA = "MARE_DATA";

    private ScreenSlidePagerAdapter adapter;
    private ViewPager2 viewPager2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);

        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        // When recreated after sleep, the activity finishes and relaunches itself with the same
        // intent, but the rest of onCreate still runs on this instance.
        if (savedInstanceState != null && EquiTrace.getInstance().isWakingFromSleep()) {
            // Restart the activity when it is recreated after waking from sleep
            finish();
            startActivity(getIntent());
        }

        Intent intent = getIntent();
        String microchip = intent.getStringExtra("microchip");
        // mareData is a base-class field filled from the parcelled extra, and it is used without a
        // null check on the following lines.
        mareData = intent.getParcelableExtra(MARE_DATA);
        setTitle(microchip);

        // Uterine cysts arrive as a separate serializable extra and are attached to the parcelled
        // mare data here.
        mareData.setUterineCysts((ArrayList) getIntent().getSerializableExtra("cysts"));

        viewPager2 = findViewById(R.id.pager);
        adapter = new ScreenSlidePagerAdapter(this, mareData, viewPager2);
        viewPager2.setAdapter(adapter);
        // Keeps up to three pages on each side of the visible one alive, so the fragments keep
        // their state while the user swipes.
        viewPager2.setOffscreenPageLimit(3);
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Reaching page 1 before a pregnancy status is chosen shows a dialog that cannot
                // be cancelled, and its OK button sends the pager back to page 0.
                if (position == 1 && !adapter.pregnancyFragment.pregnancyStatusSelected()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PregnancyScanActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.please_select_mare_pregnant)
                            .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                                viewPager2.setCurrentItem(0);
                                dialog.dismiss();
                            }
                            ).setTitle(R.string.is_mare_pregnant_question)
                            .create();
                    alertDialog.show();
                }
                // recheckOpened, a base-class field, is true only while the last page shows. Every
                // page list ends with the recheck page, and inserts go in at index 2, so the last
                // page is always the recheck page.
                recheckOpened = position == adapter.getItemCount() - 1;
            }
        });

        // The tab callback sets no text, so the tabs serve only as page dots.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
        });
        tabLayoutMediator.attach();

        UserDetails userDetails = UserDetails.getInstance();
        // Foetal photos are loaded into the mare data, and neither outcome is handled here.
        mareData.loadFoetalPhotos(userDetails, this, new MareData.LoadedCallback() {
            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    @Override
    public void pregnancyCountSelected(int foalCount) {
        // foalCount holds the id of the pressed button, not a number. Twins and triplets set the
        // foal count inside the adapter, and single sets it here while dropping any extra page.
        if (foalCount == R.id.button_single) {
            adapter.removeTwinsOrTriplets();
            mareData.setFoalCount(1);
            mareData.setBreedingFoalString("");
        } else if (foalCount == R.id.button_twins) {
            adapter.addTwinsFragment();
        } else if (foalCount == R.id.button_triplets) {
            adapter.addTripletsFragment();
        }
    }

    @Override
    public void pregnant() {
        adapter.pregnant();
    }

    @Override
    public void notPregnant() {
        adapter.notPregnant();
    }

    /**
     * Saves and then opens the horse check screen. The mare data is written once more after
     * saveData has already written and synced it.
     */
    public void ovaryCheck(View view) {
        saveData(true);

        ReproDB.getInstance().updateMareData(mareData, false);
    }

    /**
     * Builds the note from the pages in the current list, in a fixed order. Each section is joined
     * with a newline only when the text so far is non-empty and does not already end in one. The
     * vet name is always added last, with no separator.
     */
    public String generateNote() {
        StringBuilder builder = new StringBuilder();
        builder.append(adapter.pregnancyFragment.generateNote(this));
        // Unlike the separators below, this one does not check for an existing trailing newline.
        // For example, "Pregnant" followed by a count note gives "Pregnant\n" plus that note.
        builder.append(builder.length() > 0 ? "\n" : "");

        if (adapter.fragments.contains(adapter.pregnancyCountFragment)) {
            builder.append(adapter.pregnancyCountFragment.generateNote());

            // The Caslicks note is added only when the count page is in the list and the note is
            // non-empty.
            if (adapter.pregnancyCountFragment.getCaslicksNote().length() > 0) {
                builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
                builder.append(adapter.pregnancyCountFragment.getCaslicksNote());
            }
        }

        if (adapter.fragments.contains(adapter.pregnancyTwinsFragment)) {
            builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
            // The breeding label comes before the twins note, and the same holds for triplets
            // below.
            builder.append(adapter.pregnancyTwinsFragment.generateBreedingLabel());
            builder.append(adapter.pregnancyTwinsFragment.generateNote());
        }

        if (adapter.fragments.contains(adapter.pregnancyTripletsFragment)) {
            builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
            builder.append(adapter.pregnancyTripletsFragment.generateBreedingLabel());
            builder.append(adapter.pregnancyTripletsFragment.generateNote());
        }

        // The treatments page is in neither the starting list nor any other list until a status is
        // chosen, so this section appears only after pregnant or not pregnant is picked.
        if (adapter.fragments.contains(adapter.treatmentsFragment)) {
            builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
            builder.append(adapter.treatmentsFragment.generateNote());
        }

        if (adapter.fragments.contains(adapter.recheckFragment)) {
            builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
            builder.append(adapter.recheckFragment.getDiagnosticsNote());
            builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
            builder.append(adapter.recheckFragment.getCoverNote());
        }

        builder.append(mareData.getVetNameForNote());
        return builder.toString();
    }

    public void donePressed(View view) {
        saveData(false);
    }

    /**
     * Serves pages from whichever list fragments points at. pregnant() and notPregnant() point it
     * at one of two prebuilt lists, so later inserts and removals at index 2 change that list
     * itself. At the start, fragments is its own list of pregnancy, count and recheck.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public ViewPager2 viewPager2;
        public List<Fragment> fragments = new ArrayList<>();
        private final List<Fragment> pregnantFragments = new ArrayList<>();
        private final List<Fragment> notPregnantFragments = new ArrayList<>();
        private MareData mareData;
        /**
         * Mirrors fragments position by position with each fragment's identity hash, giving
         * ViewPager2 ids that tell reused pages from new ones after the list changes.
         */
        private List<Long> pageIds = new ArrayList<>();

        private PregnancyFragment pregnancyFragment;
        private PregnancyCountFragment pregnancyCountFragment;
        private PregnancyTwinsFragment pregnancyTwinsFragment;
        private PregnancyTripletsFragment pregnancyTripletsFragment;
        private TreatmentsFragment treatmentsFragment;
        private RecheckFragment recheckFragment;

        public ScreenSlidePagerAdapter(FragmentActivity fa, MareData mareData, ViewPager2 viewPager2) {
            super(fa);

            this.mareData = mareData;
            this.viewPager2 = viewPager2;

            // Every page is built with the same MareData instance, so edits on any page land in
            // the one object that saveData writes.
            pregnancyFragment = new PregnancyFragment(viewPager2, this.mareData, (PregnancyScanActivity) fa);
            fragments.add(pregnancyFragment);
            pregnantFragments.add(pregnancyFragment);
            notPregnantFragments.add(pregnancyFragment);

            pregnancyCountFragment = new PregnancyCountFragment(viewPager2, this.mareData, (PregnancyScanActivity) fa);
            fragments.add(pregnancyCountFragment);
            pregnantFragments.add(pregnancyCountFragment);

            // The twins and triplets pages belong to no list until a foal count inserts one of
            // them.
            pregnancyTwinsFragment = new PregnancyTwinsFragment(viewPager2, this.mareData);
            pregnancyTripletsFragment = new PregnancyTripletsFragment(viewPager2, this.mareData);

            treatmentsFragment = new TreatmentsFragment(viewPager2, true, fa.getString(R.string.recheck), this.mareData);
            pregnantFragments.add(treatmentsFragment);
            notPregnantFragments.add(treatmentsFragment);

            recheckFragment = new RecheckFragment(fa, this.mareData, viewPager2);
            fragments.add(recheckFragment);
            pregnantFragments.add(recheckFragment);
            notPregnantFragments.add(recheckFragment);

            initPageIds();
        }

        /**
         * Must run after every reassignment of fragments, or the ids would still describe the old
         * list.
         */
        public void initPageIds() {
            pageIds = new ArrayList<>();
            for (int i = 0; i < fragments.size(); i++) {
                pageIds.add((long) fragments.get(i).hashCode());
            }
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance rather than creating a new fragment.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public void pregnant() {
            // The pregnant list holds pregnancy, count, treatments and recheck.
            fragments = pregnantFragments;
            initPageIds();
            notifyDataSetChanged();
            mareData.setPregnant(1);
            mareData.setUpdateNeeded(true);
        }

        public void notPregnant() {
            // The not-pregnant list holds pregnancy, treatments and recheck, and the foal count
            // and ovulation time are reset to 0.
            fragments = notPregnantFragments;
            initPageIds();
            notifyDataSetChanged();
            mareData.setPregnant(0);
            mareData.setFoalCount(0);
            mareData.setOvulatedTS(0);
            mareData.setUpdateNeeded(true);
        }

        public void removeTwinsOrTriplets() {
            // Index 2 is the slot right after the count page. The hash check removes only a twins
            // or triplets page there and leaves a treatments or recheck page in place. pageIds is
            // trimmed in step so the ids stay aligned.
            if (pregnancyTwinsFragment.hashCode() == fragments.get(2).hashCode()
                    || pregnancyTripletsFragment.hashCode() == fragments.get(2).hashCode()) {
                fragments.remove(2);
                pageIds.remove(2);

                notifyItemRemoved(2);
            }
        }

        public void addFragment(Fragment fragment) {
            // Inserts the page right after the count page. For example, [pregnancy, count,
            // treatments, recheck] becomes [pregnancy, count, twins, treatments, recheck].
            fragments.add(2, fragment);
            pageIds.add(2, (long) fragment.hashCode());
            notifyItemInserted(2);
        }

        public void addTwinsFragment() {
            // Removing first means that switching from twins to triplets never leaves both pages
            // in the list.
            removeTwinsOrTriplets();
            mareData.setFoalCount(2);
            addFragment(pregnancyTwinsFragment);
        }

        public void addTripletsFragment() {
            removeTwinsOrTriplets();
            mareData.setFoalCount(3);
            addFragment(pregnancyTripletsFragment);
        }

        @Override
        public long getItemId(int position) {
            return pageIds.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            return pageIds.contains(itemId);
        }
    }

    private void showNote(boolean showHorseCheck) {
        String note = generateNote();
        // Shows the generated note, and OK closes the dialog and then finishes the activity.
        AlertDialog alertDialog = new AlertDialog.Builder(PregnancyScanActivity.this)
                .setTitle(R.string.note_generated)
                .setCancelable(true)
                .setMessage(note)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity(showHorseCheck);
                })
                .create();
        alertDialog.show();
    }

    private void saveData(boolean showHorseCheck) {
        // Runs before anything is written, so whatever the recheck page does on done comes before
        // the database update below.
        adapter.recheckFragment.donePressed();

        long umillis = System.currentTimeMillis();
        // Seconds since the epoch, used for both the check time and the stitched time.
        long seconds = umillis / 1000;

        // Cover and ovulation data are cleared only when not pregnant is selected and the
        // pregnancy page also reports a definite result.
        if (adapter.pregnancyFragment.getSelectedPregnancyStatus() == R.id.button_not_pregnant
                && adapter.pregnancyFragment.definitelyNotPregnant()) {
            // Clear cover and ovulation data
            mareData.setCoverTS(0);
            mareData.setCovered(0);
            mareData.setOvulatedTS(0);
        }

        // A check already in progress keeps its own timestamp. Otherwise the current time in
        // seconds is used.
        long checkTS = seconds;
        if (mareData.getInProgressCheckTS() > 0) {
            checkTS = mareData.getInProgressCheckTS();
        }
        mareData.setCheckedTS(checkTS);
        // Takes the photos from the page that matches the chosen count: twins first, then
        // triplets, and otherwise the single count page.
        if (adapter.fragments.contains(adapter.pregnancyTwinsFragment)) {
            mareData.setFoetalPhotos(adapter.pregnancyTwinsFragment.getFoetalPhotos());
        } else if (adapter.fragments.contains(adapter.pregnancyTripletsFragment)) {
            mareData.setFoetalPhotos(adapter.pregnancyTripletsFragment.getFoetalPhotos());
        } else {
            mareData.setFoetalPhotos(adapter.pregnancyCountFragment.getFoetalPhotos());
        }

        // Handle Stitching / Caslicks
        if (adapter.pregnancyCountFragment.getStitched()) {
            // Math.toIntExact throws an exception if the seconds value does not fit in an int.
            mareData.setStitched(Math.toIntExact(seconds));
        }
        // This is checked after stitching, so if both are set, opened wins and the stitched time
        // ends at 0.
        if (adapter.pregnancyCountFragment.getCaslicksOpened()) {
            mareData.setStitched(0);
        }

        // The database is written and synced before the uploads begin. The uploads report back
        // through the callbacks below.
        ReproDB.getInstance().updateMareData(mareData, false);
        ReproDB.getInstance().syncRecords();

        UserDetails userDetails = UserDetails.getInstance();
        PregnancyScanActivity activity = this;
        mareData.uploadCystImages(this, userDetails, new HorseDocument.Callback() {

            @Override
            public void onUploaded() {
                Log.i("Equitrace", "Cyst Images uploaded");
            }

            @Override
            public void onError(Exception e) {
                // storeNote may already have finished the activity by the time an upload fails,
                // and in that case no dialog is shown.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setCancelable(true)
                        .setMessage(R.string.failed_to_upload_cyst)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .create().show();
            }
        });

        mareData.uploadFoetalPhotos(userDetails, new HorseDocument.Callback() {
            @Override
            public void onUploaded() {
                Log.i("Equitrace", "Foetal Images uploaded");
            }

            @Override
            public void onError(Exception e) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setCancelable(true)
                        .setMessage(R.string.failed_to_upload_foetal)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.cancel();
                        })
                        .create().show();
            }
        });

        // The note is handled last, after the data is saved and the uploads have started.
        storeNote(showHorseCheck);
    }

    private void storeNote(boolean showHorseCheck) {
        String note = generateNote();

        // An empty note leads to a dialog asking whether to record that an exam was performed.
        if (note.length() == 0) {
            showEmptyNotesAlert(note, showHorseCheck);
        } else {

            // The recheck label is appended on its own line, with a newline added only if the note
            // does not already end in one.
            String recheckLabel = adapter.recheckFragment.generateNote();

            if (note.lastIndexOf("\n") != note.length() - 1) {
                recheckLabel = "\n" + recheckLabel;
            }
            note += recheckLabel;
            saveNotesToDB(note);

            finishActivity(showHorseCheck);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10000 is not forwarded. Every other result goes to the fragment on the
        // visible page.
        if (requestCode != 10000) {
            adapter.fragments.get(viewPager2.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When reached from storeNote the note is empty, so Yes saves only the exam line and No saves
     * nothing. Either answer finishes the activity.
     */
    private void showEmptyNotesAlert(String note, boolean showHorseCheck) {
        AlertDialog alertDialog = new AlertDialog.Builder(PregnancyScanActivity.this)
                .setTitle(R.string.repro_check)
                .setCancelable(true)
                .setMessage(R.string.record_repro_exam_performed)
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    dialog.cancel();
                    finishActivity(showHorseCheck);
                })
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.cancel();

                    String appendNote;
                    if (mareData.getCheckTS() > 0) {
                        DateTimeUtils dateTimeUtils = new DateTimeUtils(this);
                        // The check timestamp is in seconds, so it is multiplied by 1000 to get
                        // milliseconds for formatting.
                        String checkDate = dateTimeUtils.formatFullDate(mareData.getCheckTS() * 1000L);
                        String noteTemplate = LanguageUtils.getFarmLocalisedString(PregnancyScanActivity.this, R.string.repro_exam_performed);
                        appendNote = String.format(noteTemplate, checkDate);
                    } else {
                        appendNote = LanguageUtils.getFarmLocalisedString(PregnancyScanActivity.this, R.string.repro_exam_performed_no_recheck_date);
                    }

                    saveNotesToDB(note + appendNote);

                    finishActivity(showHorseCheck);
                })
                .create();
        alertDialog.show();
    }

    private void finishActivity(boolean showHorseCheck) {
        if (showHorseCheck) {
            // The horse check screen receives the microchip, the REPRO_US purpose value and the
            // mare data.
            Intent intent = new Intent(this, EditHorseCheckActivity.class);
            intent.putExtra("microchip", mareData.getMicrochip());
            intent.putExtra("PURPOSE", MareData.MareCheckDestination.REPRO_US.getValue());
            intent.putExtra(MARE_DATA, mareData);
            startActivity(intent);
        }

        // The base class's finishActivity() is called in both cases.
        finishActivity();
    }
}
