/*
 * Builds the placenta section of a late-pregnancy record and turns it into a text note.
 * onCreateView wires a passed/retained toggle that swaps two input panels, a date-then-time picker
 * pair that fills the time field, and a weight field whose unit defaults from the device locale.
 * It also wires a button that opens either a Caslicks sheet or an open-Caslicks sheet, depending
 * on whether the mare is stitched, and a button that pages the parent ViewPager2 forward.
 * generateNote reads those views, so it needs onCreateView to have run first, and it appends notes
 * from whichever sheets have been created.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.caslicks.CaslicksFragmentInterface;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksBottomSheetFragment;
import com.melromex.equitrace.repro.db.MareData;

import java.util.Calendar;
import java.util.Locale;

/**
 * The Caslicks sheets receive this fragment as their CaslicksFragmentInterface, which gives them
 * next() to advance the parent pager.
 */
public class PlacentaFragment extends Fragment implements CaslicksFragmentInterface {

    // UI Elements
    private LinearLayoutCompat layoutPassed, layoutRetained;
    private EditText editTextPlacentaDateTime;
    private EditText editTextPlacentaWeight;
    private EditText editTextPlacentaComment;
    private Button buttonCaslicks, buttonTreatments;
    private EditText editTextPlacentaRetainedComments;
    private SegmentedGroup segmentedGroupPlacentaLocation, segmentedGroupPlacentaState, segmentedGroupPlacentaWeight;


    private DateTimeUtils dateTimeUtils;
    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves it null, and
     * mareData too.
     */
    private final ViewPager2 parentViewPager2;
    private String caslicksNote;
    private boolean caslicksStitched;
    private MareData mareData;
    /**
     * Replaced on every showCaslicks call, so the note and stitched flag read below come from the
     * most recently opened sheet.
     */
    private CaslicksFragment caslicksFragment;
    /**
     * Created once and then reused, so its note and opened state persist across repeated openings.
     */
    private OpenCaslicksBottomSheetFragment openCaslicksFragment;

    public PlacentaFragment(ViewPager2 parentViewPager2, MareData mareData) {
        this.parentViewPager2 = parentViewPager2;
        this.mareData = mareData;
    }

    public PlacentaFragment() {
        parentViewPager2 = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_placenta, container, false);

        dateTimeUtils = new DateTimeUtils(getActivity());

        // Layouts
        layoutPassed = root.findViewById(R.id.layout_placenta_passesd);
        layoutRetained = root.findViewById(R.id.layout_placenta_retained);

        segmentedGroupPlacentaLocation = root.findViewById(R.id.segmented_placenta_location);
        // Registered before the check call further down, so that selecting the default button can
        // drive the panel visibility.
        segmentedGroupPlacentaLocation.setOnCheckedChangeListener((radioGroup, checkedId) -> placentaLocationChanged(checkedId));

        editTextPlacentaDateTime = root.findViewById(R.id.edittext_placenta_time);
        editTextPlacentaDateTime.setOnClickListener(view -> selectDate());

        editTextPlacentaWeight = root.findViewById(R.id.edittext_placenta_weight);

        // Default weight unit is lbs for US locales, kg otherwise
        segmentedGroupPlacentaWeight = root.findViewById(R.id.segmented_weight);
        Configuration configuration = getContext().getResources().getConfiguration();
        Locale currentLocale = configuration.getLocales().get(0);
        // getISO3Country gives three-letter codes, e.g. en_US yields "USA" and selects lbs, while
        // en_GB yields "GBR" and selects kg.
        boolean usa = currentLocale.getISO3Country().equals("USA");
        segmentedGroupPlacentaWeight.check(usa ? R.id.button_lbs : R.id.button_kg);

        segmentedGroupPlacentaState = root.findViewById(R.id.segmented_placenta_state);
        editTextPlacentaComment = root.findViewById(R.id.edittext_placenta_comments);
        buttonCaslicks = root.findViewById(R.id.btn_placenta_caslicks);
        // A null mareData falls back to the plain Caslicks label rather than the open one.
        buttonCaslicks.setText(mareData != null && mareData.isStitched() ? R.string.openCaslicks : R.string.caslicks);
        buttonCaslicks.setOnClickListener(view -> {
            showPopup();
        });
        buttonTreatments = root.findViewById(R.id.btn_placenta_treatments);
        buttonTreatments.setOnClickListener(view -> {
            // Advances one page, the same move as next().
            parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1);
        });

        // Placed after the listener and buttonCaslicks are assigned, because a change of checked
        // button calls placentaLocationChanged, which touches buttonCaslicks.
        segmentedGroupPlacentaLocation.check(R.id.button_placenta_passed);
        editTextPlacentaRetainedComments = root.findViewById(R.id.edittext_placenta_retained_comments);

        return root;
    }

    private void placentaLocationChanged(int checkedId) {
        layoutPassed.setVisibility(checkedId == R.id.button_placenta_passed ? View.VISIBLE : View.GONE);
        layoutRetained.setVisibility(checkedId == R.id.button_placenta_retained ? View.VISIBLE : View.GONE);
        // The Caslicks button is offered only while the placenta is marked as passed.
        buttonCaslicks.setVisibility(checkedId == R.id.button_placenta_passed ? View.VISIBLE : View.GONE);
    }
    public void selectDate() {

        // Get Current Date
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // Both pickers open preset to the current date and time.
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int mYear = cal.get(Calendar.YEAR);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                (view, year, month1, dayOfMonth) -> {
                    TimePickerDialog tpd = new TimePickerDialog(getContext(),
                            (view1, hourOfDay, minute) -> {
                                Calendar c = Calendar.getInstance();
                                // Clearing first zeroes seconds and milliseconds, so the stored
                                // instant has minute precision in the default time zone.
                                c.clear();

                                c.set(year, month1, dayOfMonth, hourOfDay,
                                        minute);
                                long unixDate = c.getTime().getTime();
                                setFoaledPreviouslyDate(unixDate);

                            }, mHour, mMinute, true);
                    tpd.show();

                }, mYear, month, day);
        datePickerDialog.show();
    }

    private void setFoaledPreviouslyDate(long unixDate) {
        // Zero clears the field. Commas from the formatted text are dropped, so the field adds
        // none of its own when generateNote puts a comma after it.
        editTextPlacentaDateTime.setText(unixDate != 0 ? dateTimeUtils.formatFullDateTime(unixDate).replace(",", "") : "");
    }

    private void showPopup() {
        // A stitched mare gets the opening sheet; otherwise the stitching sheet is shown.
        if (mareData.isStitched()) {
            showOpenCaslicks();
        } else {
            showCaslicks();
        }
    }
    public void showCaslicks() {
        // A fresh sheet each time, so any note from an earlier one is discarded.
        caslicksFragment = new CaslicksFragment(mareData, this, getActivity());
        caslicksFragment.show(getChildFragmentManager(), CaslicksFragment.TAG);
    }

    public void showOpenCaslicks() {
        if (openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

    @Override
    public void next() {
        // Move to the next slide in the ViewPager
        parentViewPager2.setCurrentItem(parentViewPager2.getCurrentItem() + 1);
    }

    public String getCaslicksNote() {
        // Empty until the Caslicks sheet has been shown at least once.
        if(caslicksFragment == null)
            return "";
        else
            return caslicksFragment.generateNote();
    }

    public boolean getStitched(){
        // False until the Caslicks sheet has been shown.
        if(caslicksFragment == null)
            return false;
        else
            return caslicksFragment.getStitched();
    }

    private String getOpenCaslicksNote(){
        // Empty until the open-Caslicks sheet has been created.
        if(openCaslicksFragment == null)
            return "";
        else
            return openCaslicksFragment.getNote();
    }

    public boolean getCaslicksOpened(){
        // False until the open-Caslicks sheet has been created.
        if(openCaslicksFragment == null)
            return false;
        else
            return openCaslicksFragment.getOpened();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Example: passed, state not abnormal, weight 5 in lbs, no time and no comment gives the
     * formatted state/passed phrase followed by " 5 lbs,". The trailing comma is then cut, and a
     * newline is appended. With no sheet notes, the second newline check sees the string already
     * ending in "\n" and adds nothing, so the result ends with one newline.
     */
    public String generateNote() {
        StringBuilder placentaResult = new StringBuilder();
        if (segmentedGroupPlacentaLocation.getCheckedRadioButtonId() == R.id.button_placenta_passed) {
            placentaResult.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.x_placenta_x),
                            segmentedGroupPlacentaState.getCheckedRadioButtonId() == R.id.button_placenta_abnormal ? LanguageUtils.getFarmLocalisedString(getActivity(), R.string.abnormal) : LanguageUtils.getFarmLocalisedString(getActivity(), R.string.normal),
                            LanguageUtils.getFarmLocalisedString(getActivity(), R.string.passed)));
            // length() is the text length, so empty fields add neither text nor a separator.
            if (editTextPlacentaDateTime.length() > 0) {
                placentaResult.append(placentaResult.length() > 0 ? " " : "").append(editTextPlacentaDateTime.getText().toString()).append(",");
            }
            if (editTextPlacentaWeight.length() > 0) {
                placentaResult.append(placentaResult.length() > 0 ? " " : "").append(editTextPlacentaWeight.getText().toString()).append(" ").append(segmentedGroupPlacentaWeight.getCheckedRadioButtonId() == R.id.button_lbs ? LanguageUtils.getFarmLocalisedString(getActivity(), R.string.lbs) : LanguageUtils.getFarmLocalisedString(getActivity(), R.string.kg)).append(",");
            }
            if (editTextPlacentaComment.length() > 0) {
                // The comment is appended with no trailing comma, so the comma trim below applies
                // only when the comment is empty.
                placentaResult.append(" ").append(editTextPlacentaComment.getText().toString());
            }
        } else {
            // The retained branch ignores time, weight and state and uses only the retained
            // comments.
            placentaResult.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.placenta)).append(" ")
                    .append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.retained));
            if (editTextPlacentaRetainedComments.length() > 0) {
                placentaResult.append(" ").append(editTextPlacentaRetainedComments.getText().toString());
            }
        }
        // Remove comma if last char to make readable
        if (placentaResult.toString().endsWith(",")) {
            placentaResult.setLength(placentaResult.length() - 1);
        }

        // Adds a newline only when the text is non-empty and does not already end in one, so
        // sections never get a blank line between them.
        placentaResult.append(placentaResult.length() > 0 && placentaResult.lastIndexOf("\n") != placentaResult.length() - 1 ? "\n" : "");
        placentaResult.append(getCaslicksNote().length() > 0 ? getCaslicksNote() : "");
        placentaResult.append(placentaResult.length() > 0 && placentaResult.lastIndexOf("\n") != placentaResult.length() - 1 ? "\n" : "");
        // Both sheet notes can appear if both sheets were opened during this session.
        placentaResult.append(getOpenCaslicksNote().length() > 0 ? getOpenCaslicksNote() : "");

        return placentaResult.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward the result to the open caslicks sheet, if it exists
        if(openCaslicksFragment!=null) {
            // Results are forwarded only once the open-Caslicks sheet exists; before that they
            // stop here.
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


}
