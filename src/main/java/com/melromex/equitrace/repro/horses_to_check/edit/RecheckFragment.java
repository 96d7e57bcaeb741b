/*
 * Lets the user pick when a mare is next checked and which breeding task to schedule, then writes
 * the result into the shared MareData when donePressed is called. The next check can come from one
 * of several competing inputs: a toggle button for a day offset or the seasonal month, a date
 * picker, a typed count of days from today, or a typed count of days after cover, foaling or
 * abortion. Choosing any one of them clears the others through deselectAndClearAllExcept. The
 * schedule buttons and the days-after field that appear depend on the mare's cover type and its
 * cover, ovulation, pregnancy and abortion timestamps, and on the class of the hosting activity.
 * Cover and diagnostics choices open bottom sheets that report back through coverFragmentDone and
 * noteGenerated. onCreateView must run before the view-handling methods because it binds the views
 * and the date formatter they use, and generateNote reflects the choice only after donePressed has
 * run.
 */
package com.melromex.equitrace.repro.horses_to_check.edit;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.cover.CoverFragment;
import com.melromex.equitrace.repro.cover.CoverFragmentInterface;
import com.melromex.equitrace.repro.cover.CoverFragmentType;
import com.melromex.equitrace.repro.cover.CoverTime;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.diagnostics.DiagnosticsFragment;
import com.melromex.equitrace.repro.diagnostics.DiagnosticsFragmentInterface;
import com.melromex.equitrace.repro.horses_to_check.edit.ovary.OvaryFragment;
import com.melromex.equitrace.repro.latepregnancy.FoalingPageActivity;
import com.melromex.equitrace.repro.midpregnancy.AbortionActivity;
import com.melromex.equitrace.repro.post_abortion.PostAbortionActivity;
import com.melromex.equitrace.repro.post_foaling.PostFoalingActivity;
import com.melromex.equitrace.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the callback for the diagnostics sheet, the cover sheet and the day-offset toggle group,
 * so results from all three land in this fragment's state.
 */
public class RecheckFragment extends Fragment implements DiagnosticsFragmentInterface,CoverFragmentInterface, ToggleButtonGroupCallback {

    private Button scheduleCover;
    private Button scheduleTeasing;
    private Button scheduleAI;
    private Button scheduleEmbryoTransfer;
    private Button scheduleEmbryoFlush;
    private Button scheduleOocyteCollection;
    private Button diagnostics ;
    /**
     * Day offset chosen for the next check. It is NOT_SET (-1) when nothing is chosen, 0 to 28 for
     * the plus buttons or a typed count, and -2 for the seasonal month button, which donePressed
     * handles separately.
     */
    public int reCheckTime;
    private CoverFragment coverFragment;
    private DiagnosticsFragment diagnosticsFragment;

    private String coverNote;
    private String diagnosticsNote;
    private ViewPager2 parentViewPager2;


    private MareData mareData;
    private DateTimeUtils dateTimeUtils;

    private EditText enterDays;
    private View blankLayout;
    private EditText enterDateEditText;
    /**
     * Date picked in the dialog, in epoch seconds at local midnight. It is 0 when cleared, and
     * donePressed gives it priority over every other input when it is positive.
     */
    public long selectedRecheckDate;

    private Button endSequenceButton;
    private LinearLayout atDaysLayout;
    private LinearLayout afterFoalingAbortionLayout;
    private EditText editTextDaysPast;
    private EditText editTextAfterFoalAbort;
    private TextView daysAfterTextView;

    private ToggleButtonGroup toggleButtonGroup;

    private LinearLayout recheckButtonsLayout;
    private LinearLayout rescheduleLayout;
    private Button buttonReschedule;
    /**
     * True while the reschedule layout is shown. donePressed then leaves the mare's check
     * timestamp untouched.
     */
    private boolean keepCurrentCheckTime;
    /**
     * Read only by setupCoverButtons, which onCreateView calls, so it has to be set before the
     * view is built to have any effect there.
     */
    private boolean showCoverAndTeaseOnly;
    /**
     * Lets a check already set for any time today, not only one after tomorrow's start, bring up
     * the reschedule layout.
     */
    private boolean allowOtherCheckToday;
    private TextView nextCheckDate;

    private OvaryFragment.OvarySide ovary;


    // Empty constructor
    public RecheckFragment(){

    }
    /**
     * fragmentActivity is kept because the screen-type helpers compare its class. When the
     * no-argument constructor is used it stays null, and setupAtLayout skips those checks.
     */
    public RecheckFragment(FragmentActivity activity, MareData mareData, ViewPager2 parentViewPager2) {
        this.fragmentActivity = activity;
        this.parentViewPager2 = parentViewPager2;
        this.mareData = mareData;
        showCoverAndTeaseOnly = false;
        allowOtherCheckToday = false;
    }


    /**
     * Delegates first so the base constructor's false default is set, then overrides it with the
     * caller's value.
     */
    public RecheckFragment(FragmentActivity activity, MareData mareData, ViewPager2 parentViewPager2, boolean allowOtherCheckToday) {
        this(activity, mareData, parentViewPager2);
        this.allowOtherCheckToday = allowOtherCheckToday;
    }

    /**
     * Also the value toggleButtonGroup.getSelected() returns when no toggle is selected, which
     * toggleGroupButtonPressed relies on.
     */
    public static final int NOT_SET = -1;


    private FragmentActivity fragmentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vw = inflater.inflate(R.layout.fragment_recheck, container, false);

        // Must exist before the hint below and before setupPlusButtons, both of which format dates
        // through it.
        dateTimeUtils = new DateTimeUtils(getActivity());

        keepCurrentCheckTime = false;
        enterDateEditText = vw.findViewById(R.id.enter_recheck_date_edit_text);
        enterDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRecheckDate(view);
            }
        });

        enterDateEditText.setHint(dateTimeUtils.formatFullDate(System.currentTimeMillis()));

        // The callback receives a value that toggleGroupButtonPressed compares against these same
        // ids, so any button added here also needs a branch there.
        ArrayList<Button> buttons = new ArrayList<>();
        buttons.add(vw.findViewById(R.id.no_recheck_button));
        buttons.add(vw.findViewById(R.id.plusToday));
        buttons.add(vw.findViewById(R.id.plus1));
        buttons.add(vw.findViewById(R.id.plus2));
        buttons.add(vw.findViewById(R.id.plus3));
        buttons.add(vw.findViewById(R.id.plus4));
        buttons.add(vw.findViewById(R.id.plus14));
        buttons.add(vw.findViewById(R.id.plus15));
        buttons.add(vw.findViewById(R.id.plus16));
        buttons.add(vw.findViewById(R.id.plus28));
        buttons.add(vw.findViewById(R.id.October));
        toggleButtonGroup = new ToggleButtonGroup(buttons);
        toggleButtonGroup.setCallback(this);

        enterDays = vw.findViewById(R.id.enterDays);
        // Each text field gets a watcher bound to its own id, so typing in it clears every other
        // input except itself.
        enterDays.addTextChangedListener(editTextWatcher(enterDays.getId()));

        scheduleCover = vw.findViewById(R.id.button_schedule_cover);
        // Set an OnClickListener to the button
        scheduleCover.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.CoverNormal));

        scheduleTeasing = vw.findViewById(R.id.button_schedule_teasing);
        scheduleTeasing.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Tease));

        scheduleAI = vw.findViewById(R.id.button_schedule_AI);
        scheduleAI.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Inseminate));

        scheduleEmbryoTransfer = vw.findViewById(R.id.button_schedule_embryo_transfer);
        scheduleEmbryoTransfer.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Transfer));

        scheduleEmbryoFlush = vw.findViewById(R.id.button_schedule_embryo_flush);
        scheduleEmbryoFlush.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Flush));

        scheduleOocyteCollection = vw.findViewById(R.id.button_schedule_oocyte_collection);
        scheduleOocyteCollection.setOnClickListener(v -> showCoverBottomSheet(CoverFragmentType.Collection));

        diagnostics = vw.findViewById(R.id.button_diagnostics);
        diagnostics.setOnClickListener(v -> showDiagnosticsBottomSheet());

        atDaysLayout = vw.findViewById(R.id.at_days_layout);
        afterFoalingAbortionLayout = vw.findViewById(R.id.foal_abort_at_layout);
        blankLayout = vw.findViewById(R.id.blank_layout);
        editTextAfterFoalAbort = vw.findViewById(R.id.edit_text_after_foal_abort);
        editTextAfterFoalAbort.addTextChangedListener(editTextWatcher(editTextAfterFoalAbort.getId()));

        editTextDaysPast = vw.findViewById(R.id.editTextDaysPast);
        editTextDaysPast.addTextChangedListener(editTextWatcher(editTextDaysPast.getId()));
        daysAfterTextView = vw.findViewById(R.id.days_after_text_view);

        recheckButtonsLayout = vw.findViewById(R.id.recheck_buttons_layout);
        rescheduleLayout = vw.findViewById(R.id.reschedule_layout);
        buttonReschedule = vw.findViewById(R.id.button_reschedule);
        nextCheckDate = vw.findViewById(R.id.next_check_date);
        buttonReschedule.setOnClickListener(v -> {
            hideRescheduleLayout();
        });


        // Bound before setupRescheduleLayout, which may make it visible. The setup calls take vw
        // because getView() is still null until this method returns.
        endSequenceButton = vw.findViewById(R.id.endSequence);
        updateToggleButtonVisibility(vw);
        setupRescheduleLayout();
        setupCoverButtons();
        setMonthButton(vw);
        setupAtLayout();
        setupPlusButtons(vw);

        // Reset every time the view is rebuilt, so a new view starts with no offset chosen.
        reCheckTime = NOT_SET;
        return vw;
    }

    /**
     * Opens a date picker starting on today, with the minimum date set to the current time so past
     * days cannot be chosen. The picked date is stored in seconds and replaces every other input.
     */
    public void selectRecheckDate(View view) {
        final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(), (datePicker, i, i1, i2) -> {
                    // clear() zeroes all fields before set, so the result is local midnight of the
                    // picked day; the month in i1 is zero-based, as Calendar expects.
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(i, i1, i2);

                    selectedRecheckDate = c.getTime().getTime()/1000;
                    enterDateEditText.setText(dateTimeUtils.formatFullDate(c.getTime().getTime()));
                    deselectAndClearAllExcept(R.id.enter_recheck_date_edit_text);
                    endSequenceButton.setVisibility(View.VISIBLE);
                },
                year,
                month,
                day
        );
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
        datePickerDialog.show();
    }

    /**
     * Chooses which days-after field is shown. On foaling or abortion screens it is the
     * after-foal/abort field. For a covered mare it is the at-days field, but only under 140 days
     * since cover, for example 30 days. Otherwise a blank layout is shown. donePressed reads these
     * visibilities to decide which typed value counts and which date it is added to.
     */
    private void setupAtLayout()
    {
        if (fragmentActivity != null && isFoalingOrAbortion())
        {
            afterFoalingAbortionLayout.setVisibility(View.VISIBLE);
            atDaysLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.GONE);
        }
        else
            if(mareData != null && mareData.isCovered() && mareData.daysSinceCover(System.currentTimeMillis()/1000) < 140)
        {
            atDaysLayout.setVisibility(View.VISIBLE);
            afterFoalingAbortionLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.GONE);
        }
        else
        {
            atDaysLayout.setVisibility(View.GONE);
            afterFoalingAbortionLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.VISIBLE );
        }

        // Only the label changes here; foaling and abortion screens share one field and differ
        // only in wording.
        if (fragmentActivity != null && isAbortionScreen())

            daysAfterTextView.setText(R.string.days_after_abortion);
        else
            if (fragmentActivity != null && isFoalingScreen())

                daysAfterTextView.setText(R.string.days_after_foaling);

    }

    /**
     * Only the +1 to +4 buttons get computed labels showing the target weekday; the other toggle
     * buttons keep their layout text.
     */
    public void setupPlusButtons(View vw) {
        Button plusButton;
        plusButton = vw.findViewById(R.id.plus1);
        plusButton.setText(formatDatDatePlusDays(1));

        plusButton = vw.findViewById(R.id.plus2);
        plusButton.setText(formatDatDatePlusDays(2));

        plusButton = vw.findViewById(R.id.plus3);
        plusButton.setText(formatDatDatePlusDays(3));

        plusButton = vw.findViewById(R.id.plus4);
        plusButton.setText(formatDatDatePlusDays(4));
    }

    /**
     * Adds the days to the current time and formats that day's abbreviated weekday. For example, 3
     * gives the plus_x_days_day string filled with 3 and the weekday three days ahead, while 1
     * uses the singular string.
     */
    public String formatDatDatePlusDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        if (days == 1) {
            return String.format(getString(R.string.plus_1_day_day), dateTimeUtils.formatDayAbbrev(c.getTimeInMillis()));
        } else {
            return String.format(getString(R.string.plus_x_days_day), days, dateTimeUtils.formatDayAbbrev(c.getTimeInMillis()));
        }
    }

    /**
     * Shows at most one group of schedule buttons; the first matching branch wins and the rest are
     * skipped. Times are epoch seconds, and 432000 seconds is five days, so AI, cover and tease
     * stay hidden until five days after an abortion. For example, a mare aborted 3 days ago gets
     * none of them.
     */
    public void setupCoverButtons() {

        final long currentTime = System.currentTimeMillis()/1000;
        final long startOfToday = MareData.startOfHourOfDay(currentTime, 0);
        final long thirteenDays = 60*60*24*13;
        final long thirteenDaysAgo = startOfToday - thirteenDays;
        final long threeDays = 60*60*24*3;
        final long threeDaysAgo = startOfToday - threeDays;
        if (mareData != null) {
            if (showCoverAndTeaseOnly) {
                showTeasingAndCoverButtons();
            } else if (mareData.getCoverType() == MareData.RECIPIENT && mareData.getOvulatedTS() > thirteenDaysAgo && mareData.getOvulatedTS() < threeDaysAgo) {
                showScheduleEmbryoTransfer();
            } else if (mareData.isCovered() && mareData.getCoverType() == MareData.DONOR) {
                showScheduleEmbryoFlush();
            } else if (mareData.isPregnant() || mareData.isCovered()) {
                // don't change covers if pregnant or already covered
            } else if (mareData.getCoverType() == MareData.OOCYTE_DONOR) {
                showScheduleOocyteCollection();
            } else if (mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION || mareData.getCoverType() == MareData.DONOR) {
                if (!mareData.isAborted() || currentTime - mareData.getAborted() > 432000L) {
                    showScheduleAI();
                }
            } else if (mareData.getCoverType() != MareData.RECIPIENT && (!mareData.isAborted() || currentTime - mareData.getAborted() > 432000L)) {
                showTeasingAndCoverButtons();
            }
        }
    }

    /**
     * Shows the existing next check instead of the offset buttons when it falls after the start of
     * tomorrow. With allowOtherCheckToday it also does so when the check is anywhere from the
     * start of today on. && binds tighter than ||, so the today rule needs the flag. The
     * end-sequence button is shown so the user can finish without picking anything new.
     */
    private void setupRescheduleLayout(){
        long currentTime = System.currentTimeMillis()/1000;
        long startOfToday = MareData.startOfHourOfDay(currentTime, 0);
        if (mareData!=null && (mareData.getCheckTS() > startOfToday + 86400L ||
                allowOtherCheckToday && mareData.getCheckTS() >= startOfToday)){
            keepCurrentCheckTime = true;
            rescheduleLayout.setVisibility(View.VISIBLE);
            recheckButtonsLayout.setVisibility(View.GONE);
            nextCheckDate.setText(String.format(Locale.getDefault(),getString(R.string.next_check_is_date),mareData.nextCheckDateString(fragmentActivity)));
            endSequenceButton.setVisibility(View.VISIBLE);
        } else {
            rescheduleLayout.setVisibility(View.GONE);
            recheckButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the user chooses to reschedule. Clearing keepCurrentCheckTime lets donePressed
     * write a new date, and the end button stays hidden until an input is chosen.
     */
    private void hideRescheduleLayout(){
        keepCurrentCheckTime = false;
        rescheduleLayout.setVisibility(View.GONE);
        recheckButtonsLayout.setVisibility(View.VISIBLE);
        endSequenceButton.setVisibility(View.INVISIBLE);
    }

    public void showCoverAndTeaseOnly(boolean coverOnly) {
        this.showCoverAndTeaseOnly = coverOnly;
    }

    /**
     * Uses getView(), so it only works once onCreateView has returned; onResume and
     * coverFragmentDone call it then.
     */
    public void updateToggleButtonVisibility() {
        updateToggleButtonVisibility(getView());
    }
    /**
     * Counts whole days since the cover day, or the cover-due day when not covered, and hides each
     * of the +14, +15, +16 and +28 buttons once that count exceeds its offset. For example, 15
     * days after cover hides +14 but keeps +15, +16 and +28. INVISIBLE keeps the button's space in
     * the layout.
     */
    public void updateToggleButtonVisibility(View vw) {
        if (mareData!=null) {
            long startDate = mareData.getCovered() == 1 ?
                    mareData.getCoverTS() :
                    mareData.getCoverDueTS();
            long today = MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 0);
            startDate = MareData.startOfHourOfDay(startDate, 0);
            vw.findViewById(R.id.plus14).setVisibility(((today - startDate) / 86400L > 14) ? View.INVISIBLE : View.VISIBLE);
            vw.findViewById(R.id.plus15).setVisibility(((today - startDate) / 86400L > 15) ? View.INVISIBLE : View.VISIBLE);
            vw.findViewById(R.id.plus16).setVisibility(((today - startDate) / 86400L > 16) ? View.INVISIBLE : View.VISIBLE);
            vw.findViewById(R.id.plus28).setVisibility(((today - startDate) / 86400L > 28) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The label follows the same hemisphere rule that donePressed uses for the -2 offset: October
     * in the northern hemisphere, May otherwise.
     */
    public void setMonthButton(View vw) {
        Button octoberButton = vw.findViewById(R.id.October);
        if (UserDetails.getInstance().getHemisphere() == UserDetails.Hemisphere.NORTHERN) {
            octoberButton.setText(R.string.october);
        } else {
            octoberButton.setText(R.string.may);
        }
    }



    /**
     * Recomputes the offset-button visibility and the days-after layout against the current clock
     * and mare data each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateToggleButtonVisibility();
        setupAtLayout();
    }

    /**
     * Each button appears only when no due time is set (zero or less) or the due time is more than
     * two hours (7200 s) in the past. For example, a cover due an hour ago keeps the cover button
     * hidden.
     */
    private void showTeasingAndCoverButtons() {
        long currentTime = System.currentTimeMillis()/1000;
        if (mareData.getCoverDueTS() <= 0 || mareData.getCoverDueTS() < (currentTime - 7200L)) {
            scheduleCover.setVisibility(View.VISIBLE);
        }

        if (mareData.getTeaseDueTS() <= 0 || mareData.getTeaseDueTS() < (currentTime - 7200L)) {
            scheduleTeasing.setVisibility(View.VISIBLE);
        }
    }
    private void showScheduleAI() {
        scheduleAI.setVisibility(View.VISIBLE);
    }
    private void showScheduleEmbryoTransfer() {
        scheduleEmbryoTransfer.setVisibility(View.VISIBLE);
    }
    private void showScheduleEmbryoFlush() {
        scheduleEmbryoFlush.setVisibility(View.VISIBLE);
    }
    private void showScheduleOocyteCollection() {
        scheduleOocyteCollection.setVisibility(View.VISIBLE);
    }

    private void showCoverBottomSheet(CoverFragmentType type) {

        long currentTime = System.currentTimeMillis()/1000;
        long today = MareData.startOfHourOfDay(currentTime, 0);

        // For the cover type whose value is 4, if ovulation does not fall strictly between 10 and
        // 6 days before today and the cover is more than 4 days before today, ovulation is set to
        // one day after the cover. For example, a cover 6 days ago with no ovulation recorded
        // gives cover time plus 86400 s.
        if(type.getValue() == 4){
            boolean ovulatedInLast10To5Days = mareData.getOvulatedTS() > today - 86400L * 10 && mareData.getOvulatedTS() < today - 86400L * 6;
            boolean inseminatedInLast5Days = (today -  mareData.getCoverTS()) > 86400L * 4;
            if(!ovulatedInLast10To5Days && inseminatedInLast5Days){
                long dateOvulated = mareData.getCoverTS()+86400L;
                mareData.setOvulatedTS(dateOvulated);
            }
        }

        // The same sheet instance is reused; only its arguments are replaced on each show, so the
        // type passed here decides its mode.
        if (coverFragment == null) { // only create the fragment if it doesn't exist
            coverFragment = new CoverFragment(mareData,true);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("coverType", type.getValue());
        coverFragment.setArguments(bundle);


        // Routes the sheet's result back to coverFragmentDone in this fragment.
        coverFragment.callback=this;
        coverFragment.show(getChildFragmentManager(), CoverFragment.TAG);
    }

    private void showDiagnosticsBottomSheet() {
        // Created once and reused, with this fragment as the receiver for noteGenerated.
        if (diagnosticsFragment == null) {
            diagnosticsFragment = new DiagnosticsFragment(this, mareData);
        }
        diagnosticsFragment.show(getChildFragmentManager(), CoverFragment.TAG);
    }
    @Override
    public void noteGenerated(String note) {
        // Kept on the mare record as well as here, so the note travels with the record while
        // getDiagnosticsNote still reads the local copy.
        mareData.setDiagnosticsNote(note);
        diagnosticsNote = note;
    }
    /**
     * Returns an empty string instead of null when no diagnostics note has arrived yet.
     */
    public String getDiagnosticsNote() {
        if (diagnosticsNote == null) {
            return "";
        }
        return diagnosticsNote;
    }
    /**
     * Returns an empty string instead of null when the cover sheet has not reported back yet.
     */
    public String getCoverNote() {
        if (coverNote==null) {
            return "";
        } else {
            return coverNote;
        }
    }
    /**
     * checkTS is held in seconds, so it is scaled to milliseconds for formatting.
     */
    public String getRecheckTimeString() {
        return dateTimeUtils.formatFullDate(mareData.getCheckTS()*1000);
    }
    /**
     * Produces text only when an offset is marked as set and the mare has a positive check
     * timestamp, and it also stores that same text as the mare's recheck note. donePressed marks a
     * directly set date with reCheckTime 0 and clears the marker when the current check is kept,
     * so calling this after donePressed gives the right result.
     */
    public String generateNote() {
        StringBuilder builder = new StringBuilder();
        if(reCheckTime!= NOT_SET) {
            if(builder.length()>0) {
                builder.append("\n");
            }
            if (mareData.getCheckTS() > 0) {
                mareData.setRecheckNote(LanguageUtils.getFarmLocalisedString(fragmentActivity,R.string.recheck) + " " + getRecheckTimeString());
                builder.append(LanguageUtils.getFarmLocalisedString(fragmentActivity,R.string.recheck));
                builder.append(" ");
                builder.append(getRecheckTimeString());
            }
        }
        return builder.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward permissions result to the fragment that started the request
        if (requestCode == 13) {
            coverFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * The isCovered flag is not used. The offset buttons are recomputed because their visibility
     * depends on the mare's cover timestamps.
     */
    @Override
    public void coverFragmentDone(String note, boolean isCovered) {
        // Keep the note produced by the cover bottom sheet
        coverNote = note;
        mareData.setCoverNote(coverNote);
        updateToggleButtonVisibility();
    }
    @Override
    public void toggleGroupButtonPressed(int group) {
        // A NOT_SET selection means the pressed toggle was deselected, so the offset is cleared
        // and the end button hidden again.
        if (toggleButtonGroup.getSelected() == NOT_SET) {
            reCheckTime = NOT_SET;
            endSequenceButton.setVisibility(View.INVISIBLE);
        } else {
            if (group == R.id.no_recheck_button) {
                reCheckTime = NOT_SET;
            } else if (group == R.id.plusToday) {
                reCheckTime = 0;
            } else if (group == R.id.plus1) {
                reCheckTime = 1;
            } else if (group == R.id.plus2) {
                reCheckTime = 2;
            } else if (group == R.id.plus3) {
                reCheckTime = 3;
            } else if (group == R.id.plus4) {
                reCheckTime = 4;
            } else if (group == R.id.plus14) {
                reCheckTime = 14;
            } else if (group == R.id.plus15) {
                reCheckTime = 15;
            } else if (group == R.id.plus16) {
                reCheckTime = 16;
            } else if (group == R.id.plus28) {
                reCheckTime = 28;
            } else if (group == R.id.October) {
                // -2 is the marker that donePressed turns into the seasonal October or May date.
                reCheckTime = -2;
            }
            // Passing 0 clears the typed fields and the picked date but keeps the toggle selection
            // and the reCheckTime just set. The no-recheck button still shows the end button even
            // though its offset stays NOT_SET.
            deselectAndClearAllExcept(0);
            endSequenceButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The argument is the id of the input to keep, or 0 to keep the toggle. Clearing a field fires
     * its watcher with empty text, which does nothing, so the fields do not clear each other in a
     * loop.
     */
    public void deselectAndClearAllExcept(int exception) {
        if (exception != R.id.enter_recheck_date_edit_text) {
            enterDateEditText.setText("");
            selectedRecheckDate = 0L;
        }
        if (exception != R.id.enterDays) {
            enterDays.setText("");
        }
        if (exception != R.id.editTextDaysPast) {
            editTextDaysPast.setText("");
        }

        if (exception != R.id.edit_text_after_foal_abort) {
            editTextAfterFoalAbort.setText("");
        }

        // 0 keeps the toggle selection
        if (exception!=0) {
            reCheckTime = NOT_SET;
            toggleButtonGroup.clearSelected();
        }
    }
    /**
     * Resolves the chosen input to a check timestamp in epoch seconds, stores it on the mare, and
     * then clears the cover-due fields named by the mare's reset type. The picked date wins, then
     * a toggle offset, then a count typed into the days field, and last a count of days after
     * cover, foaling or abortion.
     */
    public void donePressed() {

        final long nowTime = System.currentTimeMillis()/1000;
        // An in-progress check's own time is used when set, so a recorded ovulation is dated to
        // that check instead of to now.
        final long processedTime = (mareData.getInProgressCheckTS()>0)?mareData.getInProgressCheckTS():nowTime;

        if (mareData.isOvulated()) {
            mareData.setOvulatedTS(processedTime);
        }
        RecencyDB.getInstance().updateLastTouch(mareData.getMicrochip());

        long recheckDate = selectedRecheckDate;
        // Update the reCheckTime if there are days in the number of days field
        boolean eitherZeroOrEditedToSet = false;
        if (recheckDate <= 0) {
            recheckDate = 0;
            if (reCheckTime == NOT_SET) {
                // A count typed here is measured from today. It is stored as reCheckTime, and the
                // flag sends it to the today-based branch below.
                int daysSinceCover = enterDays.length()>0?Integer.parseInt(enterDays.getText().toString()):0;

                if (daysSinceCover > 0) {
                    reCheckTime = daysSinceCover;
                    eitherZeroOrEditedToSet = true;
                } else {
                    // Get days past since last cover, foaling or abortion
                    daysSinceCover = 0;
                    if (atDaysLayout.getVisibility() == View.VISIBLE) {
                        daysSinceCover = editTextDaysPast.length() == 0 ? 0 : Integer.parseInt(editTextDaysPast.getText().toString());

                    } else if (isFoalingOrAbortion()) {
                        daysSinceCover = editTextAfterFoalAbort.length() == 0 ? 0 : Integer.parseInt(editTextAfterFoalAbort.getText().toString());
                    }
                    if (daysSinceCover > 0) {
                        if (atDaysLayout.getVisibility() != View.VISIBLE && !isFoalingOrAbortion()) {
                            // no behaviour
                        } else {
                            // The base date is the cover day when the at-days field is shown,
                            // otherwise the abortion or last foaling day, taken at the start of
                            // that day. For example, 16 typed after a cover gives the cover day's
                            // start plus 16 × 86400 s.
                            final long checkDate = MareData.startOfHourOfDay((atDaysLayout.getVisibility() == View.VISIBLE) ? mareData.getCoverTS() : (isAbortionScreen()) ? mareData.getAborted() : mareData.getLastFoaledTS(), 0);
                            recheckDate = checkDate + (daysSinceCover * 86400L);
                        }
                    }
                }
            }
        }
        // Sets the seasonal recheck from the month button (-2): the 1st of October in the northern
        // hemisphere, or the 1st of May otherwise, moved to next year once already past. Only
        // the day and month are set, so the current time of day is kept.
        if (reCheckTime == -2) {

            final Calendar noPregnancyChecksTil = Calendar.getInstance();
            noPregnancyChecksTil.set(Calendar.DATE, 1);
            if (UserDetails.getInstance().getHemisphere()  == UserDetails.Hemisphere.NORTHERN) {
                noPregnancyChecksTil.set(Calendar.MONTH, Calendar.OCTOBER);
            } else {
                noPregnancyChecksTil.set(Calendar.MONTH, Calendar.MAY);
            }
            if (noPregnancyChecksTil.getTimeInMillis() < System.currentTimeMillis()) {
                noPregnancyChecksTil.add(Calendar.YEAR, 1);
            }
            recheckDate = noPregnancyChecksTil.getTimeInMillis()/1000;
            // A seasonal date that lands on a weekend is moved forward to the following Monday:
            // two days from Saturday, one from Sunday.
            if (noPregnancyChecksTil.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                recheckDate += 86400L * 2;
            } else if (noPregnancyChecksTil.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                recheckDate += 86400L;
            }
        } else if (reCheckTime == 0 || reCheckTime == 1 || reCheckTime == 2 || reCheckTime == 3 || reCheckTime == 4 || eitherZeroOrEditedToSet){
            recheckDate = TimeUtils.startOfHourOfDayPlusDays(nowTime, 0, reCheckTime);

        }
        else if(!eitherZeroOrEditedToSet && reCheckTime >= 14 ){
            long coverDate;
            if(mareData.getCovered() == 1){
                coverDate = mareData.getCoverTS();
            }else{
                coverDate = mareData.getCoverDueTS();
            }

            if (mareData.isRecipient()) {
                coverDate -= 518400L;
            }
            coverDate = MareData.startOfHourOfDay(coverDate, 0);
            recheckDate = coverDate + (this.reCheckTime * 86400L);

        }


        // Keeping the current check leaves checkTS alone and clears the offset so generateNote
        // adds nothing.
        if(keepCurrentCheckTime){
            this.reCheckTime = NOT_SET;
        }else{
            // A new positive date always overwrites the check. When no date was resolved, an
            // existing next check is kept, and a mare with none gets 0 written.
            if (!mareData.isNextCheckSet() || recheckDate>0) {
                mareData.setCheckTS(recheckDate);
            }

            // Marking the offset as set here is what lets generateNote report a date that came
            // from the picker or a days-after field.
            if (recheckDate>0) {
                mareData.setNextCheckSet(true);
                // A date was set directly, so mark the recheck time as set
                if (reCheckTime == NOT_SET) {
                    reCheckTime = 0;
                }
            }

        }


        // Runs even when the current check is kept. A null reset type means there is no due time
        // to clear.
        if (mareData.getResetCoverDueType() == null) {
            return;
        }

        // The four cover-style types share the cover due fields, while flush and transfer each
        // clear their own due time, time label and hour.
        switch(mareData.getResetCoverDueType()) {
            case RESET_COVER_DUE_NORMAL:
                // fall through
            case RESET_COVER_DUE_TEASE:
                // fall through
            case RESET_COVER_DUE_COLLECTION:
                // fall through
            case RESET_COVER_DUE_INSEMINATE:
                mareData.setCoverDueTS(0);
                mareData.setCoverTimeLabel(CoverTime.Unassigned.getValue());
                mareData.setCoverHour(0);
                break;
            case RESET_COVER_DUE_FLUSH:
                mareData.setFlushDueTS(0);
                mareData.setFlushTimeLabel(CoverTime.Unassigned.getValue());
                mareData.setFlushHour(0);
                break;
            case RESET_COVER_DUE_TRANSFER:
                mareData.setTransferDueTS(0);
                mareData.setTransferTimeLabel(CoverTime.Unassigned.getValue());
                mareData.setTransferHour(0);
                break;
            default:
                // Do nothing
        }
    }

    private boolean isFoalingOrAbortion() {
        return isFoalingScreen() || isAbortionScreen();
    }

    /**
     * Uses exact class comparison, so subclasses of these activities do not count. It needs a
     * non-null fragmentActivity.
     */
    private boolean isFoalingScreen() {
        return fragmentActivity.getClass() == FoalingPageActivity.class || fragmentActivity.getClass() == PostFoalingActivity.class;
    }
    private boolean isAbortionScreen() {
        return fragmentActivity.getClass() == AbortionActivity.class || fragmentActivity.getClass() == PostAbortionActivity.class ;
    }

    private boolean isReproUS() {
        return fragmentActivity instanceof EditHorseCheckActivity;
    }

    /**
     * Builds a watcher bound to one field's id. Non-empty text shows the end button and clears
     * every other input and the toggle. Empty text, such as when another input clears this field,
     * is ignored.
     */
    private TextWatcher editTextWatcher(int id){

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    endSequenceButton.setVisibility(View.VISIBLE);
                    deselectAndClearAllExcept(id);
                }
            }


        };


    }
    
}
