package com.melromex.equitrace;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.util.ArrayUtils;
import com.melromex.equitrace.treatments.FrequencyHandler;
import com.melromex.equitrace.treatments.TreatmentTimesHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AddDrugFragment extends Fragment {

    private FragmentActivity activity;
    private View view;
    private Map<String, Drug> drugsByName = new HashMap<>();
    private Horse horse;
    private long scannedTS;
    private String microchip;
    private Rule rule;

    private TextView labelView;
    private TextView[] treatmentTimesTextViews;
    private TextView ruleView;
    private TextView selectedJointsSummary;

    private int selectedView;
    private ArrayList<String> jointArray;
    private String jointsString;
    private JointAmountArrayAdapter jointAmountArrayAdapter;
    private String customJoint;
    private HashMap<String, Float> jointMap;
    private HashSet<String> selectedViews;
    private HashMap<String, Integer> jointOrderDictionary;
    private Float lastJointAmount;

    private LinearLayout previouslyGivenDrugsLayout;
    private LinearLayout foreOnlyLayout;
    private LinearLayout hindOnlyLayout;
    private LinearLayout headSpineLayout;
    private LinearLayout foreHindCommonLayout;
    private LinearLayout jointsLayout;
    private LinearLayout jointEntryLayout;
    private LinearLayout jointActions;

    private Drug selectedDrug;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private UsState state;
    private UserDetails userDetails;

    private AutoCompleteTextView autoCompleteTextView;

    private Button startAtButton;

    boolean delayStart;

    private TextView drugName;
    private HashMap<String, String> viewDictionary;
    private HashMap<String, String> jointAbbrevDictionary;
    private HashMap<String, Integer> jointColorDictionary;
    private boolean drugAdministered;
    private Button batchExpiry;

    private DateTimeUtils dateTimeUtils;
    private AutoCompleteTextView reasonForAdministrationNote;
    private AutoCompleteTextView vetEditText;
    private boolean backDate = false;

    /**
     * Adds one "<view>:<custom>" key per selected view, with the -1 placeholder amount. Clearing
     * the field removes the keys built from the previous customJoint, so that field is reset only
     * after the removal.
     */
    public void customJointModfied(View v) {
        EditText editText = (EditText) v;
        if (editText.length() > 0) {
            customJoint = editText.getText().toString().replace("\n", " ").trim();
            for (String s : selectedViews) {
                jointMap.put(String.format("%s:%s", s, customJoint), -1f);
            }
        } else {
            for (String s : selectedViews) {
                jointMap.remove(String.format("%s:%s", s, customJoint));
            }
            customJoint = "";
        }

        jointActions.setVisibility(jointMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        updateJointSummary();
    }

    /**
     * Keys have the form "<two-letter view>:<joint>". Keys with no entry in jointOrderDictionary
     * sort ahead of ordered ones, and ordered keys follow their dictionary numbers.
     */
    List<String> sortJointKeys() {
        List<String> list = new ArrayList<>();
        list.addAll(jointMap.keySet());
        Collections.sort(list, new Comparator<String>() {
            public int compare(String str, String str2) {
                Integer v1 = jointOrderDictionary.get(str);
                Integer v2 = jointOrderDictionary.get(str2);
                if (v1 == null) {
                    return -1;
                } else if (v2 == null) {
                    return 1;
                }
                return v1 - v2;
            }
        });
        return list;
    }

    private void updateJointSummary() {
        StringBuilder builder = new StringBuilder("Selected: ");
        boolean first = true;
        for (String key : sortJointKeys()) {
            if (!first) builder.append("; ");
            key = key.replace("\n", " ");
            // substring(3) skips the view prefix and colon, so "LF:X" looks up "X". The "LF:"
            // prefix is kept in front of any abbreviation found.
            String abbrev = jointAbbrevDictionary.get(key.substring(3));
            if (abbrev != null) {
                builder.append(String.format("%s%s", key.substring(0, 3), abbrev));
            } else {
                builder.append(key.replace("\n", " "));
            }
            first = false;
        }
        selectedJointsSummary.setText(builder);
    }

    public void jointDone() {
        showAmountDialog(view);
    }

    public void cancelJoints() {
        jointsLayout.setVisibility(View.INVISIBLE);

        // Clearing the drug field also drops the drug choice that opened the joint selector.
        autoCompleteTextView.setText("");
    }

    public void showAmountDialog(View view) {
        jointEntryLayout.setVisibility(View.VISIBLE);
        jointActions.setVisibility(View.INVISIBLE);
        TextView jointDrugName = view.findViewById(R.id.jointDrugName);
        jointDrugName.setText(selectedDrug.getDrugName());

        List<String> sortedKeys = sortJointKeys();
        ArrayList<JointAmount> list = new ArrayList<>();
        for (String key : sortedKeys) {

            // The view is the first two characters and the joint name starts after the colon at
            // index 2. For "RH:X" that gives "RH" and "X".
            String viewKey = key.substring(0, 2);
            String joint = key.substring(3);

            // An amount of -1 marks a joint with no amount entered yet. jointAmountEntered keeps
            // the Done button hidden while any amount is at or below zero.
            list.add(new JointAmount(
                    String.format("%s\n%s", viewDictionary.get(viewKey), joint),
                    key,
                    -1f,
                    jointColorDictionary.get(viewKey)
            ));
        }
        ListView jointAmountList = view.findViewById(R.id.jointAmountList);
        jointAmountArrayAdapter = new JointAmountArrayAdapter(activity, this, 6, list);
        jointAmountList.setAdapter(jointAmountArrayAdapter);
    }

    public void cancelClicked() {
        InputMethodManager miv = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        miv.hideSoftInputFromWindow(view.getWindowToken(), 0);
        jointEntryLayout.setVisibility(View.INVISIBLE);
        jointActions.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View v = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void copyAmountToAll() {
        jointAmountArrayAdapter.setAllAmounts(lastJointAmount);
        hideKeyboard();
    }

    public void jointAmountEntered(String text, List<JointAmount> jointAmounts) {
        Button done = view.findViewById(R.id.jointAmountOk);
        Button copyAll = view.findViewById(R.id.copyAmountButton);
        if (text.length() > 0) {
            // lastJointAmount changes only on non-empty input. The copy-to-all button appears only
            // after an amount has been entered.
            lastJointAmount = Float.parseFloat(text);
            copyAll.setVisibility(View.VISIBLE);
        }
        for (JointAmount amount : jointAmounts) {
            if (amount.getAmount() <= 0) {
                done.setVisibility(View.INVISIBLE);
                return;
            }
        }
        done.setVisibility(View.VISIBLE);
    }

    /**
     * Maps selectedView 1–5 to a view code; 0 and any other value give an empty string.
     */
    public String viewAbbrev() {
        String view = "";
        switch (selectedView) {
            case 0:
                break;
            case 1:
                view = "LF";
                break;
            case 2:
                view = "LH";
                break;
            case 3:
                view = "RF";
                break;
            case 4:
                view = "RH";
                break;
            case 5:
                view = "HS";
                break;
        }
        return view;
    }

    public String formatAmount(Float value) {
        String format;
        if (Math.round(value) - value < 0.001) {
            format = "%.0f";
        } else if (Math.round(value * 10) - value * 10 < 0.001) {
            format = "%.1f";
        } else if (Math.round(value * 100) - value * 100 < 0.001) {
            format = "%.2f";
        } else {
            format = "%f";
        }
        // The default locale decides the decimal separator of the shown amount.
        return String.format(Locale.getDefault(), format, value);
    }

    /**
     * The total of all joint amounts becomes the drug amount. Keys are stored '|'-joined, while
     * the notes show comma-separated "<view> <joint or abbrev> <amount> ml" entries.
     */
    public void okClicked() {
        InputMethodManager miv = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        miv.hideSoftInputFromWindow(view.getWindowToken(), 0);
        jointEntryLayout.setVisibility(View.INVISIBLE);
        viewAbbrev();
        float sum = 0f;
        List<JointAmount> jointAmounts = jointAmountArrayAdapter.getJoints();
        List<String> entries = new ArrayList<>();
        for (JointAmount amount : jointAmounts) {
            sum += amount.getAmount();
            // jointArray is only reset in showJointSelector, so each pass through okClicked
            // appends to it.
            jointArray.add(amount.getKey());
            String amountS = formatAmount(amount.getAmount());
            String value = amount.getKey();

            String abbrev = jointAbbrevDictionary.get(value.substring(3));
            if (abbrev != null) {
                // Unlike the summary, this keeps only the two-letter view and drops the colon,
                // giving "LF <abbrev>".
                value = String.format(Locale.getDefault(), "%s %s", value.substring(0, 2), abbrev);
            }

            entries.add(String.format(Locale.getDefault(), "%s %s ml", value, amountS));
        }
        jointsLayout.setVisibility(View.INVISIBLE);

        TextView drugNotes = view.findViewById(R.id.drugNotes);

        jointsString = TextUtils.join(", ", entries);
        drugNotes.setText(jointsString);
        selectedHorsePendingAdminDrug.setJoints(TextUtils.join("|", jointArray));
        selectedHorsePendingAdminDrug.setAmount(sum);
        showSelectedDrugInformation();
    }

    /**
     * Clears the deleted flag and the edited timestamp so the entry is treated as live and
     * unedited.
     */
    public void setSelectedHorsePendingAdminDrug(HorsePendingAdminDrug horsePendingAdminDrug) {
        drugAdministered = false;
        horsePendingAdminDrug.setDeleted(0);
        horsePendingAdminDrug.setEditedTS(0L);
        selectedHorsePendingAdminDrug = horsePendingAdminDrug;
        selectedDrug = drugsByName.get(selectedHorsePendingAdminDrug.getDrug());
        // A drug name not found in drugsByName falls back to drug id 1. Id 1 is the one that gets
        // custom withdrawal hours and the farm code as its rule text.
        if (selectedDrug == null) {
            selectedDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
        }
    }

    private void updateSelectedHorsePendingAdminDrug(String type) {
        String adminReason = reasonForAdministrationNote.getText().toString();
        String vet = vetEditText.getText().toString();
        // Both now and scannedTS are in seconds. The flag below is 1 only when the scan is less
        // than 3600 s (one hour) old.
        long now = new Date().getTime() / 1000L;
        // The offset is taken at the current instant, so it includes any daylight saving in force
        // now. For example, UTC+1 gives 3600.
        int timezone = (int) (TimeZone.getDefault()
                .getOffset(System.currentTimeMillis()) / 1000L);
        selectedHorsePendingAdminDrug = new HorsePendingAdminDrug(microchip, selectedDrug.getDrugName(), selectedDrug.getDose1(),
                selectedDrug.getCustomRoute().length() > 0 ? selectedDrug.getCustomRoute() : selectedDrug.getRoute1(),
                selectedDrug.getFrequency1(), 0, null, 1, "", "", selectedDrug.getDoseUnits(), selectedDrug.getId(), now,
                null,null, userDetails.getFarmCode(), userDetails.getName(), type, adminReason, vet, "", now,
                    selectedDrug.getId() == 1 ? selectedDrug.getCustomWithdrawalHours() : 0, null, null, 0,
                null, null, true, now - scannedTS < 3600L ? 1 : 0, 0,
                timezone, adminReason, horse.getHisaID());
        updateTreatmentTimesAndStartTSToDefault(timezone);
    }

    private void updateTreatmentTimesAndStartTSToDefault(int timezone) {
        int[] treatmentTimes = FrequencyHandler.getTimesFromFrequencyDrug(selectedHorsePendingAdminDrug.getFrequency(),
                selectedHorsePendingAdminDrug.getPk());
        // Sorted so the ':'-joined string always lists treatment times in ascending order.
        Arrays.sort(treatmentTimes);
        selectedHorsePendingAdminDrug.setTreatmentTimes(TextUtils.join(":", ArrayUtils.toWrapperArray(treatmentTimes)));
        selectedHorsePendingAdminDrug.setTimezoneS(timezone);
        // Times and timezone are set first because the start timestamp is derived from this same
        // drug object.
        selectedHorsePendingAdminDrug.setStartDate(TreatmentTimesHandler.getStartTSFromDrug(selectedHorsePendingAdminDrug));
    }

    /**
     * Starts a fresh selection: the map, key list and view set are replaced, all view toggles are
     * unchecked and every region layout stays hidden until a view is chosen.
     */
    public void showJointSelector() {
        jointArray = new ArrayList<>();
        jointMap = new HashMap<>();
        selectedViews = new HashSet<>();
        jointsLayout.setVisibility(View.VISIBLE);
        previouslyGivenDrugsLayout.setVisibility(View.GONE);
        ToggleButton headSpine = view.findViewById(R.id.headSpineView);
        headSpine.setChecked(false);
        ToggleButton leftFore = view.findViewById(R.id.leftForeView);
        leftFore.setChecked(false);
        ToggleButton rightFore = view.findViewById(R.id.rightForeView);
        rightFore.setChecked(false);
        ToggleButton leftHind = view.findViewById(R.id.leftHindView);
        leftHind.setChecked(false);
        ToggleButton rightHind = view.findViewById(R.id.rightHindView);
        rightHind.setChecked(false);

        updateJointSummary();

        foreOnlyLayout.setVisibility(View.INVISIBLE);
        hindOnlyLayout.setVisibility(View.INVISIBLE);
        foreHindCommonLayout.setVisibility(View.INVISIBLE);
        headSpineLayout.setVisibility(View.INVISIBLE);
    }

    public void showSelectedDrugInformation() {
        showDrugLayout();
        drugName.setText(selectedHorsePendingAdminDrug.getName());
        setRuleViewText();
        updateWithdrawalTime();
        updateDoseLabel(labelView);
        updateTreatmentTimesTexts();
        updateStartAtTimeButton();
        updateBatchExpiryLabel();
        setSelectedOnceOnlyButton();
        showHideNumberOfDays();
        resetDuration();


        // Each call replaces the previous listener, so the popup always edits the drug selected at
        // the time of the click.
        batchExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater factory = LayoutInflater.from(activity);
                View batchExpiryLayout = factory.inflate(R.layout.batch_expiry_popup,
                        new LinearLayout(activity));
                final EditText batch = batchExpiryLayout.findViewById(R.id.batch_number);
                final EditText expiryDate = batchExpiryLayout.findViewById(R.id.expiry_date);

                batch.setText(selectedHorsePendingAdminDrug.getBatch());
                expiryDate.setText(selectedHorsePendingAdminDrug.getExpiry());
                expiryDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Calendar mcurrentDate = Calendar.getInstance(Locale.ENGLISH);
                        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                        int mMonth = mcurrentDate.get(Calendar.MONTH);
                        int mYear = mcurrentDate.get(Calendar.YEAR);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                                new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth,
                                                  int selectedday) {
                                Calendar mcurrentDate = Calendar.getInstance();
                                // clear() zeroes the time fields, so the expiry is midnight local
                                // time on the picked day. DatePicker months are 0-based, like
                                // Calendar's, so they are passed on unchanged.
                                mcurrentDate.clear();
                                mcurrentDate.set(selectedyear, selectedmonth, selectedday);
                                expiryDate.setText(
                                        dateTimeUtils.formatFullDate(mcurrentDate.getTime().getTime())
                                );
                            }
                        }, mYear, mMonth, mDay);
                        datePickerDialog.show();
                    }
                });

                // The dialog cannot be cancelled. Its only button, the negative one labelled OK,
                // is the sole way out and always saves batch and expiry.
                new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                        .setTitle(R.string.batchNumberExpiryDate)
                        .setView(batchExpiryLayout)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedHorsePendingAdminDrug.setBatch(batch.getText().toString());
                                selectedHorsePendingAdminDrug.setExpiry(expiryDate.getText().toString());
                                updateBatchExpiryLabel();
                            }
                        })
                        .create()
                        .show();
            }
        });

        updateDurationOfTreatment(String.valueOf(selectedHorsePendingAdminDrug.getDuration()));
    }

    public void setRuleViewText()  {
        String text;
        if (selectedDrug.getId() == 1 || rule == Rule.CUSTOM) {
            text = userDetails.getFarmCode();
        } else if (rule.isStateRequired()) {
            // A missing state still shows the rule short description, with empty
            // parentheses-prefixed code.
            text = String.format("%s (%s)", state == null ? "" : state.getCode(), rule.getShortDescription());
        } else {
            text = rule.getDescription();
        }
        ruleView.setText(text);
    }

    private void updateTreatmentTimesTexts() {
        int[] treatmentTimes = selectedHorsePendingAdminDrug.getListOfTreatmentTimes();
        // Time views past the number of treatment times are set to GONE, so only as many as there
        // are times take space.
        for (int i = 0; i < treatmentTimesTextViews.length; i++) {
            if (i < treatmentTimes.length) {
                treatmentTimesTextViews[i].setVisibility(View.VISIBLE);
                treatmentTimesTextViews[i].setText(dateTimeUtils.formatHour(treatmentTimes[i]));
            } else {
                treatmentTimesTextViews[i].setVisibility(View.GONE);
            }
        }
    }

    private void showGiveNowButton(boolean hidden) {
        // While back-dating, the give-now button stays hidden regardless of the argument.
        view.findViewById(R.id.giveNow).setVisibility(backDate || hidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateStartAtTimeButton() {
        // The smaller size makes room for the longer date-and-time text used when the start is
        // delayed.
        startAtButton.setTextSize( TypedValue.COMPLEX_UNIT_DIP, delayStart ? 12 : 14);
        startAtButton.setText(getStartAtTimeString());
    }

    private String getStartAtTimeString() {
        // Start timestamps are in seconds and are scaled by 1000 for formatting. Without a delay,
        // the shown hour comes from a freshly derived default start, not the stored start date.
        return delayStart ?
                getString(R.string.startAt).replace("${hour_placeholder}",
                        dateTimeUtils.formatDateTime(selectedHorsePendingAdminDrug.getStartDate() * 1000L)) :
                getString(R.string.startAt).replace("${hour_placeholder}",
                        dateTimeUtils.formatToHour(
                                TreatmentTimesHandler.getStartTSFromDrug(selectedHorsePendingAdminDrug) * 1000L));
    }

}
