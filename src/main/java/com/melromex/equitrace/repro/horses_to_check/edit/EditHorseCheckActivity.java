/*
 * Runs a five-page swipe form for checking one mare: left ovary, right ovary, uterus/cervix,
 * treatments and recheck, all built on the same MareData object. Swiping forward onto the second
 * or third page stores the ovary just left and may offer to add the mare to the recipient list.
 * Reaching the last page may offer to enter AI details now. Saving stores each page and sets the
 * stitched, in-heat and checked values. It then writes and syncs the record, uploads cyst images,
 * and builds a note from every page that is either saved or reported as empty. Activity results
 * and permission results go to the fragment on the current page.
 */
package com.melromex.equitrace.repro.horses_to_check.edit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.HorseDocument;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.Follicle;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.Ovary;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.OvaryFragment;
import com.melromex.equitrace.repro.horses_to_check.edit.uterus_cervix.UterusCervixFragment;
import com.melromex.equitrace.repro.insemination.InseminationPageActivity;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;
import com.melromex.equitrace.repro.uterine_flush_treatment.DrugFragmentType;
import com.melromex.equitrace.repro.uterine_flush_treatment.UterineFlushDrugFragment;

import java.util.Locale;

public class EditHorseCheckActivity extends MareDataBaseActivity {
    private DateTimeUtils dateTimeUtils;
    private ScreenSlidePagerAdapter adapter;
    /**
     * Note text given by the caller; it is placed first in the generated note.
     */
    private String passedInNote;
    private String microchip;

    public static final String MARE_DATA = "MARE_DATA";
    public static final String PASSED_NOTES = "PASSED_NOTES";
    /**
     * Also sets the offscreen limit below, so changing it changes both the page count and how many
     * pages stay alive.
     */
    private static final int NUM_PAGES = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_horse_check);

        TabLayout tabLayout = findViewById(R.id.page_indicator_tab);
        ViewPager2 viewPager = findViewById(R.id.pager);

        //Retrieve microchip from passed in Intent extra
        microchip = getIntent().getStringExtra("microchip");
        //Find MareData from saved state, else from MareData extra
        mareData = (savedInstanceState != null) ? savedInstanceState.getParcelable(MARE_DATA) : getIntent().getParcelableExtra(MARE_DATA);

        setTitle(microchip);

        //Retrieve the passedInNote if there was one
        passedInNote = getIntent().getStringExtra(PASSED_NOTES);

        //If we got back to this activity in a bad manner, restart it
        if ((savedInstanceState != null) && EquiTrace.getInstance().isWakingFromSleep()) {
            finish();
            startActivity(getIntent());
        }

        // Instantiate a ViewPager2 and a PagerAdapter.
        adapter = new ScreenSlidePagerAdapter(this, mareData,viewPager);
        viewPager.setAdapter(adapter);
        // 5 - 2 = 3 pages on either side of the current one are kept alive rather than rebuilt.
        viewPager.setOffscreenPageLimit(NUM_PAGES-2);
        viewPager.registerOnPageChangeCallback(getOnPageChangeCallback(adapter.getItemCount()));
        // The tab configuration sets no text, so the tabs carry no labels.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                }
        ).attach();

        dateTimeUtils = new DateTimeUtils(this);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Starts at -1 so the first selection counts as forward; page 0 is never handled
            // below, so nothing is stored then.
            private int fromPosition = -1;

            @Override
            public void onPageSelected(int position) {
                // When swiping between pages
                if ((position == 4) && mareData.isScheduleAIImmediately() && (mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION) && (mareData.getCoverTimeLabel() == CoverTime.Immediately.getValue())) {
                    new AlertDialog.Builder(EditHorseCheckActivity.this)
                            .setTitle(R.string.enter_ai_details_now)
                            .setCancelable(true)
                            .setMessage(R.string.you_have_scheduled_enter_ai_details_now)
                            .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                            .setPositiveButton(R.string.yes, (dialog, which) -> {
                                // Clearing the flag stops the prompt from coming back on later
                                // visits to this page.
                                mareData.setScheduleAIImmediately(false);
                                enterAIDetails();
                            })
                            .create().show();
                }

                // Only forward moves store data: going 0 to 1 stores the left ovary and 1 to 2
                // stores the right one, but 2 back to 1 stores nothing.
                if (((position == 1) || (position == 2)) && (fromPosition < position)) {
                    if (position == 1) {
                        adapter.leftOvaryFragment.storeOvary();
                        checkAddMareToRecipientList(adapter.leftOvaryFragment.getOvary());
                    } else {
                        adapter.rightOvaryFragment.storeOvary();
                        checkAddMareToRecipientList(adapter.rightOvaryFragment.getOvary());
                    }
                }
                fromPosition = position;
            }
        });

    }

    @Override
    protected void onRestoreInstanceState(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e("EditHorseCheckActivity","onRestoreInstanceState called");
        //Restore the mare data, if possible
        microchip = savedInstanceState.getString("microchip");
        // These values are read from the saved state.
        mareData = savedInstanceState.getParcelable(MARE_DATA);
        passedInNote = savedInstanceState.getString(PASSED_NOTES);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("microchip", microchip);
        outState.putParcelable(MARE_DATA, mareData);
        outState.putString(PASSED_NOTES, passedInNote);
    }

    @SuppressLint({"RestrictedApi", "InflateParams"})
    public void checkAddMareToRecipientList(Ovary ovary) {
        // Time is in epoch seconds, the same unit as the other mare timestamps set here.
        long lCheckTS = System.currentTimeMillis() / 1000L;
        // A check already in progress keeps its own time, so all values from one check share a
        // single timestamp.
        if (mareData.getInProgressCheckTS() > 0) {
            lCheckTS = mareData.getInProgressCheckTS();
        }

        // An ovulated mare gets the check time as its ovulation time, with no dialog; the
        // recipient branch runs only when it has not ovulated.
        if (mareData.isOvulated()) {
            //Set recipient TS
            mareData.setOvulatedTS(lCheckTS);
        } else if (mareData.isRecipient()) {
            if (ovary.hasCLOrOldCL()) {
                Follicle.Other other = ovary.getCLOrOldCL();
                // This is null-checked even after hasCLOrOldCL(), so the dialog is never built
                // without a known CL kind.
                if (other != null) {
                    String strCL = this.getString((other == Follicle.Other.CORPUS_LUTEUM) ? R.string.corpusLuteum : R.string.oldCorpusLuteum);
                    String strMsg = String.format(Locale.getDefault(), getString(R.string.add_mare_to_recipient_list), strCL);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    LinearLayout linearLayout = new LinearLayout(this);
                    View layoutView = inflater.inflate(R.layout.dialog_add_mare_recipient, linearLayout);
                    TextView textView = layoutView.findViewById(R.id.textview_add_mare_to_recipient_list);
                    textView.setText(strMsg);
                    EditText dateEditText = layoutView.findViewById(R.id.editText_days_since_ovulation);
                    //Default days since ovulation
                    dateEditText.setText((other == Follicle.Other.CORPUS_LUTEUM) ? "4" : "8");

                    // This is copied into an effectively final local so the click listener can
                    // capture it.
                    long finalLCheckTS = lCheckTS;
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(layoutView)
                            .setNegativeButton(this.getString(R.string.no), (dialog1, which) -> dialog1.dismiss())
                            .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // An empty field leaves the ovulation time as it is.
                                    if (dateEditText.length() > 0) {
                                        long lDaysAgo = Long.parseLong(dateEditText.getText().toString());
                                        // The days are subtracted from the check time. For
                                        // example, a check time of 1,000,000 with 4 days gives
                                        // 1,000,000 - 4 × 86,400 = 654,400.
                                        mareData.setOvulatedTS(finalLCheckTS - (lDaysAgo * 86400L));
                                    }
                                }
                            })
                            .setTitle(R.string.add_to_recipient_list)
                            .create();
                    dialog.show();
                }
            }
        }
    }

    public void donePressed(View view) {
        saveData();
    }

    private String generateNote() {
        //Build the note
        StringBuilder sbNote = new StringBuilder();

        // Each section is followed by a newline only when the note already has text, so empty
        // leading sections add no blank lines.
        if (passedInNote != null) {
            sbNote.append(passedInNote);
            sbNote.append((sbNote.length() > 0) ? "\n" : "");
        }
        //Left ovary
        sbNote.append(adapter.leftOvaryFragment.generateNote(false));
        // The newline after the left ovary is added whenever there is any text. The later
        // separators also skip the newline if the text already ends in one.
        sbNote.append((sbNote.length() > 0) ? "\n" : "");

        //Right ovary
        sbNote.append(adapter.rightOvaryFragment.generateNote(false));
        // This separator avoids a blank line when a section was empty or already ended with a
        // newline.
        sbNote.append((sbNote.length() > 0) && (sbNote.lastIndexOf("\n") != (sbNote.length() - 1)) ? "\n" : "");

        //Uterus/Cervix
        sbNote.append(adapter.uterusCervixFragment.generateNote());
        sbNote.append((sbNote.length() > 0) && (sbNote.lastIndexOf("\n") != (sbNote.length() - 1)) ? "\n" : "");

        //Treatments and other
        sbNote.append(adapter.treatmentsFragment.generateNote());
        sbNote.append((sbNote.length() > 0) && (sbNote.lastIndexOf("\n") != (sbNote.length() - 1)) ? "\n" : "");

        //Recheck notes
        sbNote.append(adapter.recheckFragment.getDiagnosticsNote());
        sbNote.append((sbNote.length() > 0) && (sbNote.lastIndexOf("\n") != (sbNote.length() - 1)) ? "\n" : "");

        //Cover  note
        sbNote.append(adapter.recheckFragment.getCoverNote());


        // Veterinary's Name
        sbNote.append(mareData.getVetNameForNote());

        // Trim removes any leading or trailing newline left by empty sections at the ends.
        return sbNote.toString().trim();
    }

    private void showNote() {
        String strNote = generateNote();
        AlertDialog dialog = new AlertDialog.Builder(EditHorseCheckActivity.this)
                .setTitle(R.string.note_generated)
                .setMessage(strNote)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    dialog1.cancel();
                    finishActivity();
                })
                .create();
        dialog.show();
    }

    private void saveData() {
        //Ovaries
        adapter.leftOvaryFragment.storeOvary();
        adapter.rightOvaryFragment.storeOvary();
        adapter.recheckFragment.donePressed();
        // Get current timestamp
        // Check if mare was marked as stitched - set mareData stitched timestamp
        long lCheckTS = System.currentTimeMillis() / 1000L;
        if (adapter.uterusCervixFragment.getStitched()) {
            // The stitched time is the current time in seconds, converted to int. toIntExact
            // throws if the value falls outside the int range.
            mareData.setStitched(Math.toIntExact(lCheckTS));
        }
        // Check if mare was marked as caslicks opened - set mareData stitched timestamp to zero
        if (adapter.uterusCervixFragment.getCaslicksOpened()) {
            mareData.setStitched(0);
        }
        //Is mare in heat
        boolean bInHeat = isInHeat();
        mareData.setInHeat(bInHeat ? 1 : 0);

        // Prefer the in progress check timestamp over the current one
        if (mareData.getInProgressCheckTS() > 0) {
            lCheckTS = mareData.getInProgressCheckTS();
        }
        mareData.setCheckedTS(lCheckTS);
        //Update the mareData
        ReproDB.getInstance().updateMareData(mareData, false);
        // The record is updated locally first and then synced.
        ReproDB.getInstance().syncRecords();

        // This keeps a reference to the activity for the upload callback, which may run after the
        // activity has finished.
        EditHorseCheckActivity activity = this;
        // If any Cyst Images were taken, upload them.
        mareData.uploadCystImages(this, UserDetails.getInstance(), new HorseDocument.Callback() {
            @Override
            public void onUploaded() {
                Log.i("Equitrace", "Cyst Images uploaded");
            }

            @Override
            public void onError(Exception e) {
                // Showing a dialog on a finished or destroyed activity would fail, so such errors
                // are dropped.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setCancelable(true)
                        .setMessage(R.string.failed_to_upload_cyst)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.cancel())
                        .create();
                dialog.show();
            }

        });
        // The note is stored right away, without waiting for the image upload to finish.
        storeNote();
    }

    private void storeNote() {
        //Note
        String strNote = generateNote();
        // An empty note is not saved, and the activity stays open.
        if (strNote.length() == 0) {
            showEmptyNotesAlert(strNote);
        } else {
            //Append the recheck note
            strNote += strNote.lastIndexOf("\n") != (strNote.length() - 1) ? "\n" : "";
            // The recheck fragment's note goes only into the stored note, not into the note built
            // by generateNote().
            strNote += adapter.recheckFragment.generateNote();
            saveNotesToDB(strNote);
            finishActivity();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 goes to whichever of the uterus/cervix or treatments pages is showing; on
        // any other page the result is ignored.
        if (requestCode == 1) {
            if (adapter.viewPager2.getCurrentItem() == 2) { //Uterus/Cervix fragment
                adapter.uterusCervixFragment.onActivityResult(requestCode, resultCode, data);
            } else if (adapter.viewPager2.getCurrentItem() == 3) { //Treatments/Other fragment
                adapter.treatmentsFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private boolean isInHeat() {
        int lFollicleSize = 0;
        // Only a positive left size is used, so the largest follicle starts from 0. For example,
        // left 30 and right 38 gives 38.
        if (adapter.leftOvaryFragment.getOvary().getFollicleMaxSize() > 0) {
            lFollicleSize = adapter.leftOvaryFragment.getOvary().getFollicleMaxSize();
        }
        if (adapter.rightOvaryFragment.getOvary().getFollicleMaxSize() > lFollicleSize) {
            lFollicleSize = adapter.rightOvaryFragment.getOvary().getFollicleMaxSize();
        }
        // Three things must all hold: a follicle of 35 or more, uterine edema of at least 2, and a
        // cover type of RECIPIENT. For example, a 38 follicle with edema 1 gives false.
        boolean bInHeat = (lFollicleSize >= 35);
        return bInHeat && (adapter.uterusCervixFragment.getUterineEdema() >= 2) && (mareData.getCoverType() == MareData.RECIPIENT);
    }


    protected void enterAIDetails() {
        //Save the current data before switching
        saveData();

        Intent intent = new Intent(this, InseminationPageActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra(MARE_DATA, mareData);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 13 goes to the uterus/cervix page or the recheck page, depending on which
        // one is showing.
        if (requestCode == 13) {
            if (adapter.viewPager2.getCurrentItem() == 2) { //Uterus/Cervix fragment
                adapter.uterusCervixFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (adapter.viewPager2.getCurrentItem() == 4) { //Recheck fragment
                adapter.recheckFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * All five fragments are created once, up front, and kept in fields. This lets the activity
     * call into pages that have not been shown yet.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private final ViewPager2 viewPager2;
        public OvaryFragment leftOvaryFragment;
        public OvaryFragment rightOvaryFragment;
        public UterusCervixFragment uterusCervixFragment;
        public UterineFlushDrugFragment treatmentsFragment;
        public RecheckFragment recheckFragment;

        public ScreenSlidePagerAdapter(FragmentActivity fragmentActivity, MareData mareData, ViewPager2 viewPager2) {
            super(fragmentActivity);
            this.viewPager2 = viewPager2;
            // Create the fragments for the pages of the view pager.
            leftOvaryFragment = new OvaryFragment(mareData, viewPager2, OvaryFragment.OvarySide.LEFT_OVARY);
            rightOvaryFragment = new OvaryFragment(mareData, viewPager2, OvaryFragment.OvarySide.RIGHT_OVARY);
            uterusCervixFragment = new UterusCervixFragment(mareData, viewPager2);
            treatmentsFragment = new UterineFlushDrugFragment(fragmentActivity, viewPager2, mareData, DrugFragmentType.ADD_DRUG);
            recheckFragment = new RecheckFragment(fragmentActivity, mareData, viewPager2);

        }


        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to 3 map one-to-one to pages. Any other position, including 4, returns
            // the recheck fragment.
            if (position == 0) {
                return leftOvaryFragment;
            } else if (position == 1) {
                return rightOvaryFragment;
            } else if (position == 2) {
                return uterusCervixFragment;
            } else if (position == 3) {
                return treatmentsFragment;
            } else {
                return recheckFragment;
            }
        }

        @Override
        public int getItemCount() {
            // The count is fixed, so the page layout never changes while the activity runs.
            return NUM_PAGES;
        }
    }
}
