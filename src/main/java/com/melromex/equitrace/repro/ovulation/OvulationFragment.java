/*
 * Drives the ovulation-check page of a mare reproduction exam shown inside a parent ViewPager2.
 * The user marks the mare ovulated or not, picks an ovulation date and time, adds a description,
 * and opens sheets for Caslick's stitching or opening and for scheduling cover-type procedures;
 * the mare's cover type decides which schedule buttons appear. The segmented control, text fields,
 * Caslicks sheets and cover-sheet callback each leave state in fields. generateNote combines that
 * state into one note and, when an option is chosen, also records an ovulation-check entry on the
 * shared MareData. A vet-name prompt is raised once the view exists.
 */
package com.melromex.equitrace.repro.ovulation;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.caslicks.CaslicksFragmentInterface;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksBottomSheetFragment;
import com.melromex.equitrace.repro.cover.CoverFragment;
import com.melromex.equitrace.repro.cover.CoverFragmentInterface;
import com.melromex.equitrace.repro.cover.CoverFragmentType;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.vet_popup.VetPopup;

import java.util.Calendar;
import java.util.Locale;

public class OvulationFragment extends Fragment implements CaslicksFragmentInterface, CoverFragmentInterface {

    /**
     * Key passed with the ovulation-check entry when generateNote adds it to the mare.
     */
    public static final String OV_CHECK = "OVCheck";
    private SegmentedGroup segmentedGroupOvulatedState;
    private LinearLayoutCompat linearLayoutOvulationTime;
    private EditText editTextOvulationDateTime;
    private EditText editTextOvulationDescription;
    /**
     * Ovulation time in seconds since the epoch; 0 means no time is set, as after choosing not
     * ovulated.
     */
    private long ovulatedTS = 0;
    /**
     * Replaced with a new sheet each time showCaslicks runs, so the stitched state and note come
     * from the latest sheet.
     */
    private CaslicksFragment caslicksFragment;
    private final ViewPager2 parentViewPager2;
    private MareData mareData;
    private Button buttonCaslicks;
    private Button buttonTreatments;
    private Button scheduleCover;
    private Button scheduleTeasing;
    private Button scheduleAI;
    private Button scheduleEmbryoTransfer;
    private Button scheduleEmbryoFlush;
    private Button scheduleOocyteCollection;
    private DateTimeUtils dateTimeUtils;
    private CoverFragment coverFragment;
    /**
     * Last note delivered by the cover sheet; null until coverFragmentDone runs, which
     * getCoverNote turns into an empty string.
     */
    private String coverNote;
    private OpenCaslicksBottomSheetFragment openCaslicksFragment;
    private VetPopup vetPopup;

    public OvulationFragment() {
        parentViewPager2 = null;
        // Required empty public constructor
    }

    /**
     * The mare object is shared with the sheets opened here; this fragment writes the cover note,
     * vet name and ovulation-check entries into it.
     */
    public OvulationFragment(ViewPager2 parentPager, MareData mare) {
        parentViewPager2 = parentPager;
        mareData = mare;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ovulation, container, false);
        dateTimeUtils = new DateTimeUtils();
        segmentedGroupOvulatedState = v.findViewById(R.id.segmented_ovulation_state);
        // Every change of selection goes through ovulatedStateChanged, so re-checking an option
        // also resets the stored time.
        segmentedGroupOvulatedState.setOnCheckedChangeListener((group, checkedId) -> ovulatedStateChanged(checkedId));
        linearLayoutOvulationTime = v.findViewById(R.id.linear_layout_ovulation_time);
        editTextOvulationDateTime = v.findViewById(R.id.edit_text_ovulation_datetime);
        editTextOvulationDateTime.setOnClickListener(view -> {
            long editingTimestamp;
            // The in-progress check time is stored in seconds, so it is scaled to milliseconds for
            // the picker, e.g. 1,000 s becomes 1,000,000 ms; with no check time (zero or less) the
            // picker starts at the current time.
            if(mareData.getInProgressCheckTS() > 0) {
                editingTimestamp = mareData.getInProgressCheckTS() * 1000;
            }
            else {
                editingTimestamp = System.currentTimeMillis();
            }
            selectOvulatedDate(editingTimestamp);
        });
        editTextOvulationDescription = v.findViewById(R.id.edit_text_ovulation_description);
        View btnTreatments = v.findViewById(R.id.btn_ovulation_treatments);
        btnTreatments.setOnClickListener(view -> {
            parentViewPager2.setCurrentItem(1);
        });
        scheduleCover = v.findViewById(R.id.button_schedule_cover);
        scheduleCover.setOnClickListener(view -> showCoverBottomSheet(CoverFragmentType.CoverNormal));
        scheduleTeasing = v.findViewById(R.id.button_schedule_teasing);
        scheduleTeasing.setOnClickListener(view -> showCoverBottomSheet(CoverFragmentType.Tease));
        scheduleAI = v.findViewById(R.id.button_schedule_AI);
        scheduleAI.setOnClickListener(view -> showCoverBottomSheet(CoverFragmentType.Inseminate));
        scheduleEmbryoTransfer = v.findViewById(R.id.button_schedule_embryo_transfer);
        scheduleEmbryoTransfer.setOnClickListener(view -> showCoverBottomSheet(CoverFragmentType.Transfer));
        scheduleEmbryoFlush = v.findViewById(R.id.button_schedule_embryo_flush);
        scheduleEmbryoFlush.setOnClickListener(view -> showCoverBottomSheet(CoverFragmentType.Flush));
        scheduleOocyteCollection = v.findViewById(R.id.button_schedule_oocyte_collection);
        scheduleOocyteCollection.setOnClickListener(view -> showCoverBottomSheet(CoverFragmentType.Collection));
        // Branches are tested in order: recipients get no schedule buttons, oocyte donors get
        // oocyte collection, AI and donor mares get AI, and every other cover type gets teasing
        // and cover.
        if (mareData.getCoverType() == MareData.RECIPIENT) {
            // no schedule buttons are shown for this cover type
        } else if (mareData.getCoverType() == MareData.OOCYTE_DONOR) {
            showScheduleOocyteCollection();
        } else if (mareData.getCoverType() == MareData.ARTIFICIAL_INSEMINATION || mareData.getCoverType() == MareData.DONOR) {
            showScheduleAI();
        } else {
            showTeasingAndCoverButtons();
        }
        // Same view as btnTreatments above; setting a listener here replaces the earlier one, and
        // both move the pager to page 1.
        buttonTreatments = v.findViewById(R.id.btn_ovulation_treatments);
        buttonTreatments.setOnClickListener(view -> next());
        buttonCaslicks = v.findViewById(R.id.btn_ovulation_caslicks);
        // The label follows the mare's stitched flag, matching the sheet that showPopup will open.
        buttonCaslicks.setText(mareData.isStitched() ? R.string.openCaslicks : R.string.caslicks);
        buttonCaslicks.setOnClickListener(view -> showPopup());
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Called after the view exists so the vet prompt can appear as soon as the page is shown.
        openPreviousVetsDialog();
    }

    public void selectOvulatedDate(long startDate) {
        // Used only to read the starting year, month, day, hour and minute for the two pickers.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(startDate);
        // The date picker's callback opens a 24-hour time picker, and the time picker's callback
        // builds the final timestamp, so nothing is stored until both choices are made.
        DatePickerDialog dp = new DatePickerDialog(getContext(), (dpView, year, month, dayOfMonth) -> new TimePickerDialog(getContext(), (timeView, hourOfDay, minute) -> {
            Calendar calendar = Calendar.getInstance();
            // Clearing first leaves seconds and milliseconds at zero, so the stored time is whole
            // minutes; the month from the picker is zero-based, as Calendar.set expects.
            calendar.clear();
            calendar.set(year, month, dayOfMonth, hourOfDay, minute);
            long time = calendar.getTime().getTime();
            setOvulatedDate(time);
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    private void ovulatedStateChanged(int checkedId) {
        // INVISIBLE hides the time row but keeps its space in the layout.
        linearLayoutOvulationTime.setVisibility(checkedId == R.id.btn_ovulated ? View.VISIBLE : View.INVISIBLE);
        final long currentTimeMillis = System.currentTimeMillis();
        // Choosing ovulated stamps the current time, which the user can then change through the
        // picker; any other id stores 0 and empties the field.
        setOvulatedDate(checkedId == R.id.btn_ovulated ? currentTimeMillis : 0L);
    }

    private void setOvulatedDate(long timestamp) {
        // Milliseconds are cut to whole seconds by integer division, e.g. 90,500 ms gives 90 s.
        ovulatedTS = timestamp / 1000;
        // Commas are removed from the formatted text because that text is also copied into the
        // generated note.
        String formattedDate = timestamp != 0 ? dateTimeUtils.formatFullDateTime(timestamp).replace(",", "") : "";
        editTextOvulationDateTime.setText(formattedDate);
    }

    public boolean ovulatedOptionSelected() {
        return segmentedGroupOvulatedState.getCheckedRadioButtonId() != -1;
    }

    /**
     * Accepts -1 (clear), 0 (not ovulated) or 1 (ovulated); any other value changes nothing.
     * Checking a button runs the change listener, so the stored time becomes the current time or
     * 0.
     */
    public void selectOvulationOption(int option) {
        if (option == -1) {
            segmentedGroupOvulatedState.clearCheck();
        } else if (option == 0) {
            segmentedGroupOvulatedState.check(R.id.btn_not_ovulated);
        } else if (option == 1) {
            segmentedGroupOvulatedState.check(R.id.btn_ovulated);
        }
    }

    public long getOvulatedTS() {
        return ovulatedTS;
    }

    private String getCoverNote() {
        return coverNote == null ? "" : coverNote;
    }

    /**
     * Parts are joined with spaces on one line, then Caslicks, open-Caslicks and cover notes
     * follow on new lines. Example: prefix "X", not ovulated, no time, description "soft" and no
     * other notes gives "X " plus the localised not-ovulated text plus " soft"; the trailing
     * newline added at the first check is removed by the final trim.
     */
    protected String generateNote(String prefix) {
        StringBuilder noteBuilder = new StringBuilder();
        if (!prefix.isEmpty()) {
            noteBuilder.append(prefix).append(" ");
        }
        if (segmentedGroupOvulatedState.getCheckedRadioButtonId() != -1) {
            noteBuilder.append(LanguageUtils.getFarmLocalisedString(getActivity(), segmentedGroupOvulatedState.getCheckedRadioButtonId() == R.id.btn_ovulated ? R.string.ovulated : R.string.not_ovulated));
        }
        if (editTextOvulationDateTime.getText().toString().length() > 0) {
            noteBuilder.append(" ").append(editTextOvulationDateTime.getText().toString());
        }
        if (editTextOvulationDescription.getText().toString().length() > 0) {
            noteBuilder.append(" ").append(editTextOvulationDescription.getText().toString());
        }
        // Adds a newline only if the text is non-empty and does not already end in one, so the
        // second such check after an empty Caslicks note adds nothing.
        noteBuilder.append(noteBuilder.length() > 0 && (noteBuilder.lastIndexOf("\n") != noteBuilder.length() - 1) ? "\n" : "");
        noteBuilder.append(getCaslicksNote().length() > 0 ? getCaslicksNote() : "");
        noteBuilder.append(noteBuilder.length() > 0 && (noteBuilder.lastIndexOf("\n") != noteBuilder.length() - 1) ? "\n" : "");
        noteBuilder.append(getOpenCaslicksNote().length() > 0 ? getOpenCaslicksNote() : "");
        // The cover note always starts on a new line when something precedes it, even if the text
        // already ends with a newline.
        if(getCoverNote().length() > 0) {
            if(noteBuilder.length() > 0) {
                noteBuilder.append("\n");
            }
            noteBuilder.append(getCoverNote());
        }

        if(segmentedGroupOvulatedState.getCheckedRadioButtonId() != -1) {
            // Entries are stamped with the current time in seconds and the current user's name; an
            // entry is made on each call while an option is checked.
            HfmEntry ovulationHFM = mareData.createHFMEntryForProcedure(getActivity(), MareData.HFMProcedure.HFM_OVULATION_CHECK, UserDetails.getInstance().getName(), Calendar.getInstance().getTimeInMillis() / 1000, null, UserDetails.getInstance());
            // Results use fixed English labels, while the note text above uses the farm's
            // localised strings.
            final String ovulationResult = segmentedGroupOvulatedState.getCheckedRadioButtonId() == R.id.btn_ovulated ? "Ovulated" : "Not Ovulated";
            ovulationHFM.setResults(ovulationResult);
            ovulationHFM.setComment(noteBuilder.toString().trim());
            mareData.addHfmEntry(ovulationHFM, OV_CHECK);
        }
        return noteBuilder.toString().trim();
    }

    /**
     * The mare's stitched flag selects the sheet: open-Caslicks when stitched, Caslicks otherwise.
     */
    private void showPopup() {
        if(mareData.isStitched()) {
            showOpenCaslicks();
        } else {
            showCaslicks();
        }
    }

    public void showCaslicks() {
        caslicksFragment = new CaslicksFragment(mareData, this, getActivity());
        caslicksFragment.show(getChildFragmentManager(), CaslicksFragment.TAG);
    }

    public void showOpenCaslicks() {
        // Unlike the Caslicks sheet, this sheet is created once and reused, so its note and opened
        // state persist across showings.
        if (openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

    @Override
    public void next() {
        parentViewPager2.setCurrentItem(1);
    }

    /**
     * Get the stitched state from the caslicks sheet
     *
     * @return the stitched state, or false if the caslicks sheet was never shown
     */
    public boolean getStitched() {
        return caslicksFragment == null ? false : caslicksFragment.getStitched();
    }

    /**
     * Get the note generated by the caslicks sheet
     *
     * @return the caslicks notes string, or an empty string if the sheet was never shown
     */
    public String getCaslicksNote() {
        return caslicksFragment == null ? "" : caslicksFragment.generateNote();
    }

    private String getOpenCaslicksNote() {
        return openCaslicksFragment == null ? "" : openCaslicksFragment.getNote();
    }

    /**
     * Get the opened state from the open caslicks sheet
     *
     * @return the opened state, or false if the open caslicks sheet was never shown
     */
    public boolean getCaslicksOpened() {
        return openCaslicksFragment == null ? false : openCaslicksFragment.getOpened();
    }

    private void showTeasingAndCoverButtons() {
        scheduleCover.setVisibility(View.VISIBLE);
        scheduleTeasing.setVisibility(View.VISIBLE);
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

    private void showCoverBottomSheet(@NonNull CoverFragmentType coverType) {
        // The cover sheet is created once and reused; each showing sets this fragment as its
        // callback and passes the chosen procedure type as the "coverType" argument.
        if (coverFragment == null) {
            coverFragment = new CoverFragment(mareData, true);
        }
        coverFragment.callback = this;
        final Bundle bundle = new Bundle();
        bundle.putInt("coverType", coverType.getValue());
        coverFragment.setArguments(bundle);
        coverFragment.show(getChildFragmentManager(), CoverFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the open-Caslicks sheet, and only once it has been
        // created.
        if (openCaslicksFragment != null) {
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void coverFragmentDone(String note, boolean shouldAdvance) {
        coverNote = note;
        // The note is kept here for generateNote and also copied onto the mare.
        mareData.setCoverNote(coverNote);
        if(shouldAdvance) {
            // Moves the parent pager forward one page from wherever it currently is.
            parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 13 is forwarded, and only to the cover sheet.
        if (requestCode == 13) {
            coverFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void openPreviousVetsDialog() {
        // The prompt appears only when the user setting asks for a vet on exams and the mare has
        // no vet name yet; it cannot be cancelled, so it closes only through the callback after a
        // name is set.
        if(UserDetails.getInstance().isAddVetToExam() && !mareData.hasVetName()) {
            vetPopup = new VetPopup(getActivity(), vetName -> {
                mareData.setVetName(vetName);
                vetPopup.dismiss();
            });
            vetPopup.setCancelable(false);
            // The window attributes are copied before showing but applied after show(), so the
            // full-width, content-height size takes effect on the displayed window.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = vetPopup.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            vetPopup.show();
            vetPopup.getWindow().setAttributes(lp);
        }
    }
}
