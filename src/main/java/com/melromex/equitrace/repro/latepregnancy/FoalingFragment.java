/*
 * Records a mare's foaling in one of two panels: live, with start, waters-broken and foaled times
 * stamped from toggles or picked in a time dialog, or after the event, with a date and time, sex,
 * weight and sire. Two radio buttons swap which panel is visible, and generateNote reads only the
 * visible panel to build its text. The foaled time is kept in seconds in foaledTS, which the
 * foaled toggle, the pickers, the today and yesterday buttons and getFoaledTS all share. Caslicks
 * dialogs open as child fragments and their notes are appended. On every call that yields text,
 * generateNote also hands a new entry to mareData.addHfmEntry.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.caslicks.CaslicksFragment;
import com.melromex.equitrace.repro.caslicks.CaslicksFragmentInterface;
import com.melromex.equitrace.repro.caslicks.OpenCaslicksBottomSheetFragment;
import com.melromex.equitrace.repro.db.MareData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Page of a ViewPager2 that, as a ToggleButtonGroupCallback, gets the today and yesterday presses,
 * and as a CaslicksFragmentInterface gives the caslicks sheets a way back, including next.
 */
public class FoalingFragment extends Fragment implements ToggleButtonGroupCallback, CaslicksFragmentInterface {

    /**
     * Pager that next moves forward; it is final and set only by the constructors.
     */
    private final ViewPager2 parentViewPager2;
    /**
     * Replaced from the saved bundle in onCreate, and onCreateView calls getStallion and
     * isStitched on it, so it must be set by then.
     */
    private MareData mareData;
    private EditText editTextStarted, editTextWatersBroken, editTextFoaled, editTextFoaledTime, editTextWeight, editTextFoalingNow;
    private SegmentedGroup segmentedGroupAssistanceNeeded, segmentedGroupSex, segmentedGroupWeightUnits;
    private AutoCompleteTextView autoCompleteStallion;
    private TextView textViewFoalingTitle;
    private LinearLayoutCompat foalingNowView, foaledPreviouslyView;
    private ToggleButtonGroup toggleButtonGroup;
    private DateTimeUtils dateTimeUtils;

    private Button foalingCaslicksButton, foaledOpenCaslicks;
    /**
     * Foaled time in whole seconds since the epoch; 0 means not set, which getFoaledTS turns into
     * the current time.
     */
    private long foaledTS;
    private CaslicksFragment caslicksFragment;
    private OpenCaslicksBottomSheetFragment openCaslicksFragment;
    /**
     * Told the id of whichever panel radio button was clicked; it is not part of the saved state.
     */
    private FoalingSelectedCallback callback;

    /**
     * Tag passed with every entry that generateNote hands to addHfmEntry.
     */
    private static final String FOALING = "FOALING";

    // Required empty constructor
    public FoalingFragment() {
        // Used when the framework recreates the fragment; the pager stays null and mareData can
        // only come back from the saved bundle.
        this.parentViewPager2 = null;
    }

    public FoalingFragment(ViewPager2 parentViewPager2, MareData mareData, FoalingSelectedCallback callback) {
        this.parentViewPager2 = parentViewPager2;
        this.mareData = mareData;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle exists only on re-creation, when it holds the mare saved by onSaveInstanceState
        // under the same key.
        if (savedInstanceState != null) {
            mareData = savedInstanceState.getParcelable("MARE_DATA");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the mare so a re-created instance built with the empty constructor can get it
        // back.
        outState.putParcelable("MARE_DATA", mareData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_foaling, container, false);

        textViewFoalingTitle = rootView.findViewById(R.id.text_view_foaling_title);

        dateTimeUtils = new DateTimeUtils(getActivity());

        foalingNowView = rootView.findViewById(R.id.foalingNowView);
        foaledPreviouslyView = rootView.findViewById(R.id.foaledPreviouslyView);

        RadioButton buttonFoaling = rootView.findViewById(R.id.buttonFoaling);
        // Checking the button does not run its click listener, so the panels keep their layout
        // visibility until one of the radio buttons is clicked.
        buttonFoaling.setChecked(true);
        buttonFoaling.setOnClickListener(view -> {
            foalingNowView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden panel's space; generateNote picks its branch by which
            // panel is VISIBLE.
            foaledPreviouslyView.setVisibility(View.INVISIBLE);
            textViewFoalingTitle.setText(R.string.foaling);
            callback.foalingSelected(R.id.buttonFoaling);
        });
        RadioButton buttonFoalingPreviously = rootView.findViewById(R.id.buttonFoalingPreviously);
        buttonFoalingPreviously.setOnClickListener(view -> {
            foalingNowView.setVisibility(View.INVISIBLE);
            foaledPreviouslyView.setVisibility(View.VISIBLE);
            textViewFoalingTitle.setText(R.string.foaled);
            callback.foalingSelected(R.id.buttonFoalingPreviously);
        });

        editTextStarted = rootView.findViewById(R.id.startedEditText);

        // All three time fields open the same picker, and selectTime routes the result back by
        // this view id.
        editTextStarted.setOnClickListener(view -> selectTime(view.getId()));

        editTextWatersBroken = rootView.findViewById(R.id.watersBrokenEditText);

        editTextWatersBroken.setOnClickListener(view -> selectTime(view.getId()));

        editTextFoaled = rootView.findViewById(R.id.foaledEditText);

        editTextFoaled.setOnClickListener(view -> selectTime(view.getId()));

        ToggleButton toggleStarted = rootView.findViewById(R.id.started);
        // Checking stamps the current time as text, and unchecking clears it; this field's text
        // has no matching timestamp.
        toggleStarted.setOnClickListener(view -> {
            if (((ToggleButton) view).isChecked()) {
                String time = dateTimeUtils.formatTime(System.currentTimeMillis());
                editTextStarted.setText(time);
            } else {
                editTextStarted.setText("");
            }
        });

        ToggleButton toggleWatersBroken = rootView.findViewById(R.id.watersBroken);
        toggleWatersBroken.setOnClickListener(view -> {
            if (((ToggleButton) view).isChecked()) {
                String time = dateTimeUtils.formatTime(System.currentTimeMillis());
                editTextWatersBroken.setText(time);
            } else {
                editTextWatersBroken.setText("");
            }
        });

        ToggleButton toggleFoaled = rootView.findViewById(R.id.foaled);
        toggleFoaled.setOnClickListener(view -> {
            if (((ToggleButton) view).isChecked()) {
                String time = dateTimeUtils.formatTime(System.currentTimeMillis());
                editTextFoaled.setText(time);
                // Only the foaled toggle sets foaledTS; unchecking sets it back to 0 so
                // getFoaledTS falls back to the time of that call.
                foaledTS = System.currentTimeMillis()/1000;
            } else {
                editTextFoaled.setText("");
                foaledTS = 0;
            }
        });

        ArrayList<Button> buttonsList = new ArrayList<>();
        buttonsList.add(rootView.findViewById(R.id.today));
        buttonsList.add(rootView.findViewById(R.id.yesterday));
        // Groups the two buttons; presses come back through toggleGroupButtonPressed with the
        // pressed button's id.
        toggleButtonGroup = new ToggleButtonGroup(buttonsList);
        toggleButtonGroup.setCallback(this);

        editTextFoaledTime = rootView.findViewById(R.id.edittext_foaled_time);
        editTextFoaledTime.setOnClickListener(view -> selectFoaledPreviouslyDate());

        autoCompleteStallion = rootView.findViewById(R.id.autocomplete_foal_by);
        // Prefills the sire only when the mare has a non-empty stallion, so getStallion must not
        // return null.
        if (mareData.getStallion().length() > 0) {
            autoCompleteStallion.setText(mareData.getStallion());
        }

        // Sires for the current user's farm code, sorted in place by natural String order
        // (capitals before lower case) before they reach the dropdown.
        List<String> stallionsOnHfm = HorseDB.getInstance().getSires(UserDetails.getInstance().getFarmCode());
        Collections.sort(stallionsOnHfm);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, stallionsOnHfm);
        autoCompleteStallion.setAdapter(adapter);

        segmentedGroupWeightUnits = rootView.findViewById(R.id.segmented_weight);
        // Picks pounds when the first configured locale's ISO3 country is USA and kilograms
        // otherwise; for example en-US gives lbs and en-GB gives kg.
        boolean isUsa = getContext().getResources().getConfiguration().getLocales().get(0).getISO3Country().equals("USA");
        segmentedGroupWeightUnits.check(isUsa ? R.id.button_lbs : R.id.button_kg);

        editTextWeight = rootView.findViewById(R.id.edittext_foal_weight);

        segmentedGroupAssistanceNeeded = rootView.findViewById(R.id.segmentedAssistance);
        editTextFoalingNow = rootView.findViewById(R.id.edittext_foaling_now);

        segmentedGroupSex = rootView.findViewById(R.id.segmented_previous_sex);

        Button buttonPlacenta = rootView.findViewById(R.id.btn_foaling_placenta);
        // Both buttons only move the pager forward; nothing is saved here.
        buttonPlacenta.setOnClickListener(view -> next());

        Button buttonFoal = rootView.findViewById(R.id.btn_foaling_foal);
        buttonFoal.setOnClickListener(view -> next());

        foalingCaslicksButton = rootView.findViewById(R.id.btn_foaling_caslicks);
        // The label follows the stitched flag, the same flag showPopup uses to choose which sheet
        // opens.
        foalingCaslicksButton.setText(mareData.isStitched() ? R.string.openCaslicks : R.string.caslicks);
        foalingCaslicksButton.setOnClickListener(view -> showPopup());

        foaledOpenCaslicks = rootView.findViewById(R.id.btn_foaling_open_caslicks);
        // The separate open button is shown only for a stitched mare and is removed from layout
        // otherwise.
        foaledOpenCaslicks.setVisibility(mareData.isStitched() ? View.VISIBLE : View.GONE);
        foaledOpenCaslicks.setOnClickListener(view -> showOpenCaslicks());

        return rootView;
    }

    @Override
    public void toggleGroupButtonPressed(int checkedId) {

        // The two ids differ, so at most one branch runs, and any other id is ignored.
        if (checkedId == R.id.today) {
            todayPressed();
        }
        if (checkedId == R.id.yesterday) {
            yesterdayPressed();
        }
    }

    public void yesterdayPressed() {
        Calendar calendar = Calendar.getInstance();
        // Steps back one hour, drops to the start of that hour, then steps back a day. At 14:35 on
        // the 10th this gives 13:00 on the 9th. The hour step stops at midnight, so at 00:20 on
        // the 10th it gives 00:00 on the 9th.
        calendar.set(Calendar.HOUR_OF_DAY, Math.max(calendar.get(Calendar.HOUR_OF_DAY) - 1, 0));
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -1);//yesterday

        // Every comma is stripped from the formatted date and time, and this stripped text is what
        // generateNote later copies into the note.
        String time = dateTimeUtils.formatFullDateTime(calendar.getTimeInMillis()).replace(",", "");
        editTextFoaledTime.setText(time);
        // Kept in seconds, matching every other writer of foaledTS.
        foaledTS = calendar.getTimeInMillis()/1000;
    }

    public void todayPressed() {
        Calendar calendar = Calendar.getInstance();
        // Same rounding as yesterdayPressed without the day step. At 14:35 this gives 13:00 today,
        // and at 00:20 it gives 00:00 today.
        calendar.set(Calendar.HOUR_OF_DAY, Math.max(calendar.get(Calendar.HOUR_OF_DAY) - 1, 0));
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String time = dateTimeUtils.formatFullDateTime(calendar.getTimeInMillis()).replace(",", "");
        editTextFoaledTime.setText(time);
        foaledTS = calendar.getTimeInMillis()/1000;
    }

    public void selectTime(int viewId) {

        // The date is fixed from the moment the dialog opens, and the dialog starts at the current
        // hour and minute on a 24-hour clock.
        final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int month = cal.get(Calendar.MONTH);
        final int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker;

        mTimePicker = new TimePickerDialog(getContext(), (timePicker, selectedHour, selectedMinute) -> {

            Calendar cal1 = Calendar.getInstance();
            // Clearing first leaves seconds and milliseconds at zero, so the result falls exactly
            // on the chosen minute of the captured day.
            cal1.clear();
            cal1.set(year, month, day, selectedHour, selectedMinute);

            Date date = cal1.getTime();
            long timestampMillis = date.getTime();

            // Only the field whose view opened the picker is updated.
            if (viewId == R.id.startedEditText) {
                setEditTextStarted(timestampMillis);
            } else if (viewId == R.id.watersBrokenEditText) {
                setEditTextWatersBroken(timestampMillis);

            } else if (viewId == R.id.foaledEditText) {
                setEditTextFoaled(timestampMillis);
            }

        }, hour, minute, true);// 24 hour time
        mTimePicker.show();
    }

    public void setEditTextStarted(long timeMillis) {
        String time = dateTimeUtils.formatTime(timeMillis);
        editTextStarted.setText(time);
    }

    public void setEditTextWatersBroken(long timeMillis) {
        String time = dateTimeUtils.formatTime(timeMillis);
        editTextWatersBroken.setText(time);
    }

    public void setEditTextFoaled(long timeMillis) {
        String time = dateTimeUtils.formatTime(timeMillis);
        editTextFoaled.setText(time);
        // Only the foaled setter keeps a timestamp; the started and waters-broken setters change
        // text alone.
        foaledTS = timeMillis/1000;
    }

    public void selectFoaledPreviouslyDate() {

        final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // With a time already chosen, both pickers open on it, converted back to milliseconds;
        // otherwise they open on now.
        if (foaledTS > 0) {
            cal.setTimeInMillis(foaledTS*1000);
        }
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int month = cal.get(Calendar.MONTH);
        final int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        DatePickerDialog mTimePicker;

        mTimePicker = new DatePickerDialog(getContext(), (datePicker, selectedYear, selectedMonth, selectedDay) -> {

            // The time dialog appears only after a date is chosen, so cancelling the date dialog
            // changes nothing; it starts at the hour and minute read before the date was picked.
            new TimePickerDialog(getContext(), (timePicker, selectedHour, selectedMinute) -> {

                Calendar cal12 = Calendar.getInstance();
                cal12.clear();
                cal12.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute);
                setFoaledPreviouslyDate(cal12.getTime().getTime());
            }, hour, minute, true).show();
        }, year, month, day);
        mTimePicker.show();
    }

    private void setFoaledPreviouslyDate(long timestampMillis) {
        // A zero timestamp clears both the field and foaledTS.
        foaledTS = timestampMillis/1000;
        String time = (timestampMillis != 0) ?
                dateTimeUtils.formatFullDateTime(timestampMillis).replace(",", "") : "";
        editTextFoaledTime.setText(time);
    }

    public long getFoaledTS() {
        // Calling this with nothing set pins foaledTS to the time of that call, so later calls
        // return the same value.
        if (foaledTS ==0 ) foaledTS = System.currentTimeMillis()/1000;
        return foaledTS;
    }

    // Caslicks

    private void showPopup() {
        // A stitched mare gets the open sheet, any other the caslicks sheet.
        if (mareData.isStitched()) {
            showOpenCaslicks();
        } else {
            showCaslicks();
        }
    }

    public void showCaslicks() {
        // A new sheet replaces the old one each time, so the note and stitched flag come from the
        // last sheet shown.
        caslicksFragment = new CaslicksFragment(mareData, this, getActivity());
        caslicksFragment.show(getChildFragmentManager(), CaslicksFragment.TAG);
    }

    public void showOpenCaslicks() {
        // Unlike the caslicks sheet, this one is built once and reused, keeping its state between
        // showings.
        if (openCaslicksFragment == null) {
            openCaslicksFragment = new OpenCaslicksBottomSheetFragment(mareData, this);
        }
        openCaslicksFragment.show(getChildFragmentManager(), OpenCaslicksBottomSheetFragment.TAG);
    }

    @Override
    public void next() {
        // Index 1 is the pager's second page.
        parentViewPager2.setCurrentItem(1, true);
    }

    private String getCaslicksNote() {
        // Until the caslicks sheet has been opened there is no note, so an empty string is
        // returned.
        if (caslicksFragment == null) {
            return "";
        }
        return caslicksFragment.generateNote();
    }

    public boolean getStitched() {
        // False until the caslicks sheet has been opened at least once.
        if (caslicksFragment == null) {
            return false;
        }
        return caslicksFragment.getStitched();
    }

    private String getOpenCaslicksNote() {
        // Empty until the open sheet has been created.
        if (openCaslicksFragment == null) {
            return "";
        }
        return openCaslicksFragment.getNote();
    }

    public boolean getCaslicksOpened() {
        // False until the open sheet has been created.
        if (openCaslicksFragment == null) {
            return false;
        }
        return openCaslicksFragment.getOpened();
    }

    public String generateNote() {

        StringBuilder builder = new StringBuilder();
        // Only the visible panel is read; the hidden panel's fields are ignored even if filled.
        if (foalingNowView.getVisibility() == View.VISIBLE) {
            if (editTextStarted.length() > 0) {
                builder.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foaling_started_at), editTextStarted.getText().toString()));
            }
            if (editTextWatersBroken.length() > 0) {
                // A newline goes in only between items, never before the first.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.waters_broke_at), editTextWatersBroken.getText().toString()));
            }
            if (editTextFoaled.length() > 0) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(String.format(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foaled_at), editTextFoaled.getText().toString()));
            }
            // When neither assistance button is checked, no assistance line is written.
            if (segmentedGroupAssistanceNeeded.getCheckedRadioButtonId() == R.id.assistanceYes) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.assistance_needed));
            } else if (segmentedGroupAssistanceNeeded.getCheckedRadioButtonId() == R.id.assistanceNo) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.no_assistance_needed));
            }

            if (editTextFoalingNow.length() > 0) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(editTextFoalingNow.getText().toString());
            }

        } else if (foaledPreviouslyView.getVisibility() == View.VISIBLE) {

            // This panel yields one line: the foaled word, then the optional sex, weight with
            // units, sire after a fixed " by ", and the stripped date and time, each preceded by a
            // space.
            builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foaled));
            if (segmentedGroupSex.getCheckedRadioButtonId() == R.id.button_previous_colt) {
                builder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.colt));
            } else if (segmentedGroupSex.getCheckedRadioButtonId() == R.id.button_previous_filly) {
                builder.append(" ").append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.reproFilly));
            }
            if (editTextWeight.length() > 0) {
                builder.append(" ").append(editTextWeight.getText().toString()).append(" ");
                builder.append(LanguageUtils.getFarmLocalisedString(getActivity(), segmentedGroupWeightUnits.getCheckedRadioButtonId() == R.id.button_lbs ? R.string.lbs : R.string.kg));
            }
            if (autoCompleteStallion.getText().length() > 0) {
                builder.append(" by ").append(autoCompleteStallion.getText().toString());
            }
            if (editTextFoaledTime.length() > 0) {
                builder.append(" ").append(editTextFoaledTime.getText().toString());
            }
        }

        // Adds a newline only if text exists and does not already end in one; for example "Foaled
        // Colt" becomes "Foaled Colt\n" before the caslicks note.
        builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
        // getCaslicksNote is called twice here, so the sheet builds its note twice.
        builder.append(getCaslicksNote().length() > 0 ? getCaslicksNote() : "");
        // Same check again, so the open-caslicks note starts on its own line.
        builder.append(builder.length() > 0 && builder.lastIndexOf("\n") != builder.length() - 1 ? "\n" : "");
        builder.append(getOpenCaslicksNote().length() > 0 ? getOpenCaslicksNote() : "");

        // An entry is created only when there is something to record; its time is the moment of
        // this call, not foaledTS.
        if (builder.length() > 0) {

            HfmEntry hfmEntry =
                    mareData.createHFMEntryForProcedure(
                            getActivity(),
                            MareData.HFMProcedure.HFM_FOALING,
                            UserDetails.getInstance().getName(),
                            Calendar.getInstance().getTimeInMillis() / 1000,
                            null,
                            UserDetails.getInstance()
                    );
            // Trimming drops the trailing newline, then every remaining newline becomes "; ", so
            // "A\nB\n" is stored as "A; B".
            hfmEntry.setComment(builder.toString().trim().replaceAll("\n", "; "));

            mareData.addHfmEntry(hfmEntry, FOALING);
        }

        // The returned text keeps its newlines and differs from the stored comment only in them.
        return builder.toString().trim(); // Trim before returning
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the open sheet, and only once it has been created.
        if (openCaslicksFragment != null) {
            openCaslicksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Left empty; all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }
}
