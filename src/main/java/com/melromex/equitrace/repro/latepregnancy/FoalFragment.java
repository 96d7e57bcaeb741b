/*
 * Records a newborn foal: sex, the times it sat up, stood and nursed, its weight with a unit, and
 * a comment, and `generateNote` writes these as one line each. A time box is filled either by
 * ticking its toggle, which enters the current time, or by tapping the box and choosing a time in
 * a `TimePickerDialog`. When the mare data reports stitching, a button opens an
 * `OpenCaslicksBottomSheetFragment`; that sheet is created once, is told about activity results,
 * and adds its note to this one. `next()`, required by `CaslicksFragmentInterface` and also run by
 * the placenta button, moves the parent pager to page 2.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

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

public class FoalFragment extends Fragment implements CaslicksFragmentInterface {

    private final ViewPager2 parentViewPager2;

    /**
     * Supplies the stallion name for the note and the stitched flag that shows the Caslick's
     * button; it is not set by the no-argument constructor.
     */
    private MareData mareData;

    private DateTimeUtils dateTimeUtils;

    /**
     * Created on the first `showOpenCaslicks` call and then reused; it stays null until that
     * button has been used.
     */
    private OpenCaslicksBottomSheetFragment openCaslicksFragment;
    private CaslicksFragment caslicksFragment;

    private SegmentedGroup segmentedGroupFoalSex;
    private ToggleButton toggleButtonSitUp;
    private EditText editTextSitUp;
    private ToggleButton toggleButtonStanding;
    private EditText editTextStanding;
    private ToggleButton toggleButtonNursed;
    private EditText editTextNursed;
    private EditText editTextFoalWeight;
    private SegmentedGroup segmentedGroupWeightUnits;
    private EditText editTextFoalComment;

    private Button caslicksButton;

    public FoalFragment(){
        this.parentViewPager2 = null;
    }

    public FoalFragment(ViewPager2 viewPager2, MareData mareData) {
        this.parentViewPager2 = viewPager2;
        this.mareData = mareData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_foal, container, false);

        dateTimeUtils = new DateTimeUtils(getActivity());

        segmentedGroupFoalSex = view.findViewById(R.id.segmented_foal_sex);
        toggleButtonSitUp = view.findViewById(R.id.toggle_sit_up);
        editTextSitUp = view.findViewById(R.id.edittext_sit_up);
        toggleButtonStanding = view.findViewById(R.id.toggle_standing);
        editTextStanding = view.findViewById(R.id.edittext_standing);
        toggleButtonNursed = view.findViewById(R.id.toggle_nursed);
        editTextNursed = view.findViewById(R.id.edittext_nursed);
        editTextFoalWeight = view.findViewById(R.id.edittext_foal_weight);
        segmentedGroupWeightUnits = view.findViewById(R.id.segmented_foal_weight);
        editTextFoalComment = view.findViewById(R.id.edittext_foal_comment);


        // A locale whose ISO3 country is "USA" defaults the weight unit to pounds; any other
        // locale defaults to kilograms.
        boolean isUsa = getContext().getResources().getConfiguration().getLocales().get(0).getISO3Country().equals("USA");
        segmentedGroupWeightUnits.check(isUsa ? R.id.button_lbs : R.id.button_kg);

        editTextSitUp = view.findViewById(R.id.edittext_sit_up);
        // Tapping a time box opens the picker, passing the box's id so the chosen time goes back
        // into that box.
        editTextSitUp.setOnClickListener(view1 -> {
            selectTime(view1.getId());
        });

        editTextStanding = view.findViewById(R.id.edittext_standing);
        editTextStanding.setOnClickListener(view1 -> {
            selectTime(view1.getId());
        });

        editTextNursed = view.findViewById(R.id.edittext_nursed);
        editTextNursed.setOnClickListener(view1 -> {
            selectTime(view1.getId());
        });


        // Checking the toggle writes the current time into the box; unchecking clears it, which
        // also drops the line from the note.
        toggleButtonSitUp.setOnClickListener(view1 -> {
            ToggleButton tb = (ToggleButton) view1;
            if (tb.isChecked()) {
                String dateTimeString = dateTimeUtils.formatTime(System.currentTimeMillis());
                ((EditText) view.findViewById(R.id.edittext_sit_up)).setText(dateTimeString);
            } else {
                ((EditText) view.findViewById(R.id.edittext_sit_up)).setText("");
            }
        });

        toggleButtonStanding.setOnClickListener(view1 -> {
            ToggleButton tb = (ToggleButton) view1;
            if (tb.isChecked()) {
                String dateTimeString = dateTimeUtils.formatTime(System.currentTimeMillis());
                ((EditText) view.findViewById(R.id.edittext_standing)).setText(dateTimeString);
            } else {
                ((EditText) view.findViewById(R.id.edittext_standing)).setText("");
            }
        });

        toggleButtonNursed.setOnClickListener(view1 -> {
            ToggleButton tb = (ToggleButton) view1;
            if (tb.isChecked()) {
                String dateTimeString = dateTimeUtils.formatTime(System.currentTimeMillis());
                ((EditText) view.findViewById(R.id.edittext_nursed)).setText(dateTimeString);
            } else {
                ((EditText) view.findViewById(R.id.edittext_nursed)).setText("");
            }
        });

        caslicksButton = view.findViewById(R.id.btn_foal_caslicks);
        // Shown only when mare data exists and reports the mare as stitched; otherwise the button
        // is hidden and takes no space.
        caslicksButton.setVisibility(mareData != null && mareData.isStitched() ? View.VISIBLE : View.GONE);
        caslicksButton.setOnClickListener(v -> {
            showOpenCaslicks();
        });

        view.findViewById(R.id.btn_foaling_placenta).setOnClickListener(view1 -> {
            next();
        });

        return view;
    }

    /**
     * Today's date is read when the dialog opens, and the picker starts at the current hour and
     * minute in 24-hour mode. `clear()` zeroes seconds and milliseconds, so choosing 14:05 gives
     * today at 14:05:00.000 local time as epoch milliseconds. Ids other than the three time boxes
     * are ignored.
     */
    public void selectTime(int viewId) {
        Calendar cld = Calendar.getInstance(Locale.ENGLISH);
        final int day = cld.get(Calendar.DAY_OF_MONTH);
        final int month = cld.get(Calendar.MONTH);
        final int year = cld.get(Calendar.YEAR);

        final TimePickerDialog timePickerDialog =
                new TimePickerDialog(getContext(), (view1, hourOfDay, minute) -> {

                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.set(year, month, day, hourOfDay, minute);
                    long epochCalendar = calendar.getTime().getTime();

                    if (viewId == R.id.edittext_sit_up) {
                        setEditTextSitUp(epochCalendar);
                    } else if (viewId == R.id.edittext_standing) {
                        setEditTextStanding(epochCalendar);
                    } else if (viewId == R.id.edittext_nursed) {
                        setEditTextNursed(epochCalendar);
                    }
                },
                        cld.get(Calendar.HOUR_OF_DAY),
                        cld.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    public void setEditTextSitUp(long epochTime) {
        String dateTimeString = dateTimeUtils.formatTime(epochTime);
        editTextSitUp.setText(dateTimeString);
    }

    public void setEditTextStanding(long epochTime) {
        String dateTimeString = dateTimeUtils.formatTime(epochTime);
        editTextStanding.setText(dateTimeString);
    }

    public void setEditTextNursed(long epochTime) {
        String dateTimeString = dateTimeUtils.formatTime(epochTime);
        editTextNursed.setText(dateTimeString);
    }

    /**
     * Reusing the one instance means `getOpenCaslicksNote`, `getCaslicksOpened` and result
     * forwarding all reach the sheet the user last worked with.
     */
    public void showOpenCaslicks() {
        if (openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void next() {
        // Page 2 with a smooth scroll.
        parentViewPager2.setCurrentItem(2, true);
    }

    /**
     * Returns "" while `caslicksFragment` is null.
     */
    private String getCaslicksNote() {
        if (caslicksFragment == null) {
            return "";
        }

        return caslicksFragment.generateNote();
    }

    /**
     * Returns "" until the open-Caslick's sheet has been created.
     */
    private String getOpenCaslicksNote() {
        if (openCaslicksFragment == null) {
            return "";
        }

        return openCaslicksFragment.getNote();
    }

    /**
     * False while `caslicksFragment` is null.
     */
    public boolean getStitched() {
        if (caslicksFragment == null) {
            return false;
        }

        return caslicksFragment.getStitched();
    }

    /**
     * False until the open-Caslick's sheet has been created.
     */
    public boolean getCaslicksOpened() {
        if (openCaslicksFragment == null) {
            return false;
        }
        return openCaslicksFragment.getOpened();
    }

    /**
     * Lines appear in a fixed order: sex, sat up, standing, nursed, weight, comment, then the
     * Caslick's and open-Caslick's notes, each added only when non-empty.
     */
    public String generateNote() {

        StringBuilder sb = new StringBuilder();

        if (segmentedGroupFoalSex.getCheckedRadioButtonId() == R.id.button_foal_colt) {
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.colt));
            sb.append(" ");
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal));
        } else if (segmentedGroupFoalSex.getCheckedRadioButtonId() == R.id.button_foal_filly) {
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.reproFilly));
            sb.append(" ");
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal));
        }

        // The stallion is named only when a sex line was written, for example "<colt> <foal> by
        // Name".
        if (sb.length() > 0 && mareData.getStallion().length() > 0){
            sb.append(" by ");
            sb.append(mareData.getStallion());
        }

        if (editTextSitUp.length() > 0) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal_sat_up_at), editTextSitUp.getText().toString()));
        }

        if (editTextStanding.length() > 0) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal_standing_at), editTextStanding.getText().toString()));
        }

        if (editTextNursed.length() > 0) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal_nursed_at), editTextNursed.getText().toString()));
        }

        // The unit is pounds only when the lbs button is checked; any other choice, including
        // none, gives kilograms.
        if (editTextFoalWeight.length() > 0) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal_weighs), editTextFoalWeight.getText().toString()));
            sb.append(" ");
            sb.append(segmentedGroupWeightUnits.getCheckedRadioButtonId() == R.id.button_lbs ?
                    LanguageUtils.getFarmLocalisedString(getActivity(), R.string.lbs) :
                    LanguageUtils.getFarmLocalisedString(getActivity(), R.string.kg));
        }

        if (editTextFoalComment.length() > 0) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(editTextFoalComment.getText().toString());
        }

        // A newline is added only if the text does not already end with one, so the child notes
        // begin on their own line without leaving a blank line.
        sb.append(sb.length() > 0 && sb.lastIndexOf("\n") != sb.length() - 1 ? "\n" : "");
        sb.append(getCaslicksNote().length() > 0 ? getCaslicksNote() : "");

        sb.append(sb.length() > 0 && sb.lastIndexOf("\n") != sb.length() - 1 ? "\n" : "");
        sb.append(getOpenCaslicksNote().length() > 0 ? getOpenCaslicksNote() : "");

        // `trim` drops the newline left over when both child notes are empty: a comment "ok" alone
        // becomes "ok\n" and is returned as "ok".
        return sb.toString().trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only after the sheet has been created at least once.
        if (openCaslicksFragment != null) {
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
