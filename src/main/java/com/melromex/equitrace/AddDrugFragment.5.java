package com.melromex.equitrace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.Locale;

public class AddDrugFragment extends Fragment {

    private TextView durationOfTreatment;
    private TextView durationOfTreatmentTextView;
    private TextView addDrugDurationOfTreatmentTextView;
    private LinearLayout durationLayout;
    private LinearLayout previouslyGivenDrugsLayout;
    private LinearLayout drugLayout;
    private FragmentActivity activity;

    private Drug selectedDrug;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private int stackingDetection;
    private Horse horse;
    private Button onceOnlyButton;
    private Button batchExpiry;
    int repeatDays;
    int repeatInterval;
    int repeat;
    long delayDate;
    int prolonged;
    long untilDate;

    private Rule rule;
    private UsState state;
    private boolean isStacking = false;
    private View mainLayout;
    private ViewGroup parentView;


    private void updateBatchExpiryLabel() {
        // The batch and expiry placeholders in the string resource are replaced with the pending
        // drug's values.
        String str = getString(R.string.batchExpiry).replace("${batch_placeholder}", selectedHorsePendingAdminDrug.getBatch())
                .replace("${expiry_placeholder}", selectedHorsePendingAdminDrug.getExpiry());
        batchExpiry.setText(str);
    }

    private void setSelectedOnceOnlyButton(){
        // The button's selected state follows the stored frequency, compared case-insensitively.
        if ("once".equalsIgnoreCase(selectedHorsePendingAdminDrug.getFrequency())){
            onceOnlyButton.setSelected(true);
        } else {
            onceOnlyButton.setSelected(false);
        }
    }

    /**
     * Hide/Show the number of Days
     */
    private void showHideNumberOfDays() {
        // There are three display states: once-only selected, a plain repeating course, and a
        // prolonged or repeat -4 course where the day count is not editable.
        if(onceOnlyButton.isSelected()){
            // Selecting once-only forces the duration back to 1 before the duration row is hidden.
            resetDuration();
            durationLayout.setVisibility(View.INVISIBLE);
            durationOfTreatmentTextView.setVisibility(View.VISIBLE);
            addDrugDurationOfTreatmentTextView.setVisibility(View.INVISIBLE);
            onceOnlyButton.setBackground(activity.getDrawable(R.drawable.selected_grey_transparent_bg_bordered));
        }
        else if (selectedHorsePendingAdminDrug.getProlonged() <= 0 && selectedHorsePendingAdminDrug.getRepeat() != -4) {
            durationLayout.setVisibility(View.VISIBLE);
            // The day count and its unit are hidden when the drug's frequency is "once", compared
            // case-insensitively.
            durationOfTreatment.setVisibility((selectedHorsePendingAdminDrug.getFrequency().compareToIgnoreCase("once") == 0) ? View.INVISIBLE : View.VISIBLE);
            durationOfTreatmentTextView.setVisibility(View.VISIBLE);
            addDrugDurationOfTreatmentTextView.setVisibility((selectedHorsePendingAdminDrug.getFrequency().compareToIgnoreCase("once") == 0) ? View.INVISIBLE : View.VISIBLE);
            // The singular unit is used only when the duration is exactly 1.
            addDrugDurationOfTreatmentTextView.setText(selectedHorsePendingAdminDrug.getDuration() == 1 ? R.string.day : R.string.days);
            onceOnlyButton.setVisibility(View.VISIBLE);
            onceOnlyButton.setBackground(activity.getDrawable(R.drawable.transparent_bg_bordered));
        } else {
            durationLayout.setVisibility(View.VISIBLE);
            durationOfTreatment.setVisibility(View.INVISIBLE);
            addDrugDurationOfTreatmentTextView.setVisibility(View.VISIBLE);
            durationOfTreatmentTextView.setVisibility(View.VISIBLE);
            onceOnlyButton.setVisibility(View.INVISIBLE);

            // Prolonged codes 1, 2 and 3 each get a fixed label in place of a day count.
            if (selectedHorsePendingAdminDrug.getProlonged() == 1) {
                addDrugDurationOfTreatmentTextView.setText(R.string.infinity_symbol);
            } else if (selectedHorsePendingAdminDrug.getProlonged() == 2) {
                addDrugDurationOfTreatmentTextView.setText(R.string.foaled_short);
            } else if (selectedHorsePendingAdminDrug.getProlonged() == 3) {
                addDrugDurationOfTreatmentTextView.setText(R.string.until);
            } else if (selectedHorsePendingAdminDrug.getRepeat() == -4) {
                addDrugDurationOfTreatmentTextView.setText("");
                durationOfTreatmentTextView.setVisibility(View.INVISIBLE);
                onceOnlyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateDurationOfTreatment(String duration) {
        durationOfTreatment.setText(duration);
        durationOfTreatment.setBackgroundColor(activity.getColor(R.color.paleYellow));
    }

    /**
     * The displayed text and the model's duration are updated together so they stay in sync.
     */
    private void resetDuration() {
        updateDurationOfTreatment("1");
        selectedHorsePendingAdminDrug.setDuration(1);
    }

    public void showPreviouslyDrugsLayout(){
        drugLayout.setVisibility(View.GONE);
        previouslyGivenDrugsLayout.setVisibility(View.VISIBLE);
    }

    public void showDrugLayout(){
        drugLayout.setVisibility(View.VISIBLE);
        previouslyGivenDrugsLayout.setVisibility(View.GONE);
    }

    public static String getDoseLabel(HorsePendingAdminDrug drug) {
        return String.format("%s %s %s %s", drug.formatDose(), drug.getUnit(), drug.getRoute(), formatFrequencyHour(drug.getFrequency()));
    }

    public String getTreatmentSummaryLabel(){
        String repeat = getRepeat();
        String delay = getDelay();
        String prolong = getProlonged();
        // The " ; " separator is added whenever the repeat text is non-empty, which includes the
        // no-repeat label for repeat 0.
        return String.format(Locale.getDefault(),"%s%s%s%s",delay,repeat,(repeat.length()>0)?" ; ":"",prolong);
    }

    public String getRepeat(){
        // Only repeat codes 0, -6, -5 and -4 produce text; any other value gives an empty string.
        switch (repeat) {
            case 0:
                return activity.getString(R.string.no_repeat);
            case -6:
                return String.format(Locale.getDefault(), activity.getString(R.string.repeat_every_days), HorsePendingAdminDrug.getRepeatDaysString(repeatDays));
            case -5:
                return String.format(Locale.getDefault(), activity.getString(R.string.repeat_every_num_units), repeatDays, getRepeatIntervalString());
            case -4:
                return String.format(Locale.getDefault(), activity.getString(R.string.repeat_once_after_num_units), repeatDays, getRepeatIntervalString());
        }
        return "";
    }

    public String getRepeatIntervalString(){
        // An interval of 1 reads as days and 7 as weeks; every other value falls through to years.
        switch (repeatInterval) {
            case 1: {
                return activity.getString(R.string.cap_days);
            }
            case 7: {
                return activity.getString(R.string.weeks);
            }
            default: {
                return activity.getString(R.string.years);
            }
        }
    }

    public String getDelay() {
        long current = System.currentTimeMillis()/1000;
        long twelvehours = 60L*60*12;
        // delayDate is in epoch seconds, and 0 means no delay.
        if(delayDate == 0) {
            return "";
        } else if(delayDate <= current + twelvehours){
            return "";
        } else {
            // The stored seconds are converted to milliseconds for formatting.
            String showDate = String.format(Locale.getDefault(),getString(R.string.start_date), new DateTimeUtils().formatShortDate(delayDate*1000));
            return showDate+" ";
        }
    }

    public String getProlonged() {
        // Only prolonged codes 1, 2 and 3 produce text; the date for code 3 is untilDate in epoch
        // seconds.
        switch (prolonged) {
            case 1:
                return getString(R.string.until_cancelled).toLowerCase(Locale.getDefault());
            case 2:
                return getString(R.string.while_pregnant);
            case 3:
                String showDate = String.format(Locale.getDefault(), getString(R.string.until_x), new DateTimeUtils().formatShortDate(untilDate*1000));
                return showDate;
        }
        return "";
    }

    public static String formatFrequencyHour(String frequency) {
        // Null, "once" and values already starting with "q" are returned unchanged; any other
        // value is wrapped, so "12" becomes "q12h".
        if (frequency == null || "once".equalsIgnoreCase(frequency) || frequency.startsWith("q")) {
            return frequency;
        }
        return String.format(Locale.ENGLISH, "q%sh", frequency);
    }

    /**
     * Open the equine drugs app to calculate the dose, or its store page if it is not installed
     */
    public void calculateDose(@SuppressWarnings("unused") View view) {

        // If the equine drugs app is not installed, this falls back to its store page; the
        // new-task flag is added to either intent.
        Intent intent = EquiTrace.getContext().getPackageManager().getLaunchIntentForPackage("com.equineadvances.equinedrugs");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.equineadvances.equinedrugs"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void openHisaWithdrawalSettings() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = new LinearLayout(activity);
        View popupView = layoutInflater.inflate(R.layout.add_drug_hisa_withdrawal_time, viewGroup);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setEnterTransition(new Fade());
        popupWindow.setExitTransition(new Fade());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // The full-screen popup gets a transparent background, so the dimmed parent stays visible
        // around its content.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView drugLabel = popupView.findViewById(R.id.drug_label);
        TextView frequencyLabel = popupView.findViewById(R.id.frequency_label);

        String drugName = String.format(Locale.getDefault(), "%s %s %s %s", selectedHorsePendingAdminDrug.getName(), selectedHorsePendingAdminDrug.formatDose(), selectedHorsePendingAdminDrug.getUnit(), selectedHorsePendingAdminDrug.getRoute());
        // Names longer than 32 characters drop the route to keep the label short.
        drugName = (drugName.length() > 32) ? String.format(Locale.getDefault(), "%s %s %s", selectedHorsePendingAdminDrug.getName(), selectedHorsePendingAdminDrug.formatDose(), selectedHorsePendingAdminDrug.getUnit()) : drugName;

        drugLabel.setText(drugName);
        frequencyLabel.setText(getDoseLabel(selectedHorsePendingAdminDrug));

        //detection
        TextView detectionTimeTextView = popupView.findViewById(R.id.detection_time_text_view);
        TextView detectionTextView = popupView.findViewById(R.id.detection_text_view);
        TextView detectionInfoTextView = popupView.findViewById(R.id.detection_info_text_view);

        //stacking
        int detectionTime = 0;
        String detectionInfo = "";
        String detectionText = selectedDrug.hisaDetectionTimeText(rule);

        if (isStacking) {
            detectionText = getString(R.string.hisa_detection_time_stacking);
        }
        detectionTimeTextView.setText(detectionText);

        // Stacking overrides the rule switch: stackingDetection is used whatever the rule is, and
        // the info text always comes from the HISA field.
        if (isStacking) {
            detectionTime = stackingDetection;
            detectionInfo = selectedDrug.getHISA_Detection_Info();
        } else {

            switch (rule) {
                case EHSLC:
                    detectionTime = selectedDrug.getEHSLC_Detection_time();
                    detectionInfo = selectedDrug.getEHSLC_Detection_Info();
                    break;
                case HISA:
                    if (selectedDrug.doesCARuleApply(rule, state, selectedHorsePendingAdminDrug.getJoints())) {
                        // When the CA rule applies under HISA, the drug's own HISA detection time
                        // is replaced by a fixed 720 hours, shown as 30 days.
                        detectionTime = 720;
                    } else {
                        detectionTime = selectedDrug.getHISA_Detection_time();
                    }
                    detectionInfo = selectedDrug.getHISA_Detection_Info();
                    break;
                case FEI:
                    detectionTime = selectedDrug.getFEI_Detection_time();
                    detectionInfo = selectedDrug.getFEI_Detection_Info();
                    break;
            }
        }

        // Detection times of 73 hours or more are shown as whole days, truncated by integer
        // division. For example, 100 hours shows as 4 days and 720 as 30 days, while exactly 72
        // still shows as 72 hours.
        if (detectionTime >= 72 + 1) {
            int days = detectionTime / 24;
            detectionText = String.format(Locale.getDefault(), getString(R.string.x_days), days);
        } else if (detectionTime > 0) {
            detectionText = String.format(Locale.getDefault(), getString(R.string.x_hours), detectionTime);
        } else {
            // With no published time, the header keeps the text set above unless that text is
            // empty, in which case a generic detection-time label is used.
            if (detectionText.length() == 0) {
                detectionTimeTextView.setText(getString(R.string.detection_time_colon));
            }
            detectionText = getString(R.string.not_published);
        }
        detectionTextView.setText(detectionText);
        detectionInfoTextView.setText(detectionInfo);

        Button furtherInformationButton = popupView.findViewById(R.id.further_information_button);
        furtherInformationButton.setOnClickListener(v -> showCompetitionRulesPopup(selectedHorsePendingAdminDrug.getName()));

        //dose
        TextView doseTextView = popupView.findViewById(R.id.dose_as_string);
        String doseAsString = String.format(Locale.getDefault(), "%s %s %s %s", selectedHorsePendingAdminDrug.formatDose(), selectedHorsePendingAdminDrug.getUnit(), selectedHorsePendingAdminDrug.getRoute(), selectedHorsePendingAdminDrug.frequencyString());
        doseTextView.setText(doseAsString);

        //withdrawal
        EditText withDrawalEditText = popupView.findViewById(R.id.withdrawal_hours);

        int withdrawalHours;
        // This mirrors the CA check in the detection switch. Under HISA with the CA rule,
        // withdrawal comes from regulatoryWithdrawal with the current dose count; every other case
        // uses the popup helper.
        if (rule == Rule.HISA && selectedDrug.doesCARuleApply(rule, state, selectedHorsePendingAdminDrug.getJoints())) {
            withdrawalHours = selectedDrug.regulatoryWithdrawal(doseCount(), selectedHorsePendingAdminDrug, horse, rule, state, true).getWithdrawal();
        } else {
            withdrawalHours = getWithdrawalHoursForWithdrawalPopup(rule, selectedDrug, true);
        }
        withDrawalEditText.setText(String.valueOf(withdrawalHours));

        TextView withDrawalionTextView = popupView.findViewById(R.id.withdrawal_hours_explanation);
        // The hours are split into days and remaining hours; for example, 50 becomes 2 days and 2
        // hours.
        withDrawalionTextView.setText(String.format(Locale.getDefault(), getString(R.string.x_days_x_hours), withdrawalHours / 24, (withdrawalHours % 24)));

        //get typed data
        withDrawalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field leaves the days/hours explanation showing its last value.
                if (s.length() == 0) {
                    return;
                }
                int text = Integer.parseInt(s.toString());
                withDrawalionTextView.setText(String.format(Locale.getDefault(), getString(R.string.x_days_x_hours), text/24, (text%24)));
            }
        });

        Button detectionWithdrawalTimes = popupView.findViewById(R.id.detection_withdrawal_times_button);
        detectionWithdrawalTimes.setOnClickListener(v -> showDetectionPopup());

        // The soft keyboard stays hidden when the popup opens, even though it contains an editable
        // field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View cancelButton = popupView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.clearDim(parentView);
                popupWindow.dismiss();
            }
        });

        View okButton = popupView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dim applied before showing must be cleared on both the OK and Cancel paths.
                ActivityUtils.clearDim(parentView);
                popupWindow.dismiss();
                // Pressing OK with an empty field keeps any existing override, and
                // updateWithdrawalTime is then not called.
                if (withDrawalEditText.getText().length() > 0) {
                    int hours = Integer.parseInt(withDrawalEditText.getText().toString());
                    selectedHorsePendingAdminDrug.setOverrideWithdrawal(hours);
                    updateWithdrawalTime();
                }
            }
        });
        // The dim is applied just before the popup is shown, and the two buttons remove it.
        ActivityUtils.applyDim(parentView);
        popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
    }

    public void showDetectionPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = new LinearLayout(getActivity());
        View viewAlert = layoutInflater.inflate(R.layout.detection_popup, viewGroup);
        // The dialog cannot be cancelled, so only the close button dismisses it.
        final AlertDialog detectionPopup = new AlertDialog.Builder(getActivity()).setView(viewAlert).setCancelable(false).create();
        viewAlert.findViewById(R.id.close_detection_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectionPopup.dismiss();
            }
        });
        Window window = detectionPopup.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        detectionPopup.show();
    }

    public void showCompetitionRulesPopup(String drugName) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = new LinearLayout(getActivity());
        View viewAlert = layoutInflater.inflate(R.layout.drug_competition_notes, viewGroup);
        // The dialog cannot be cancelled, so only the close button dismisses it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(viewAlert).setCancelable(false).create();
        TextView noteLabel = viewAlert.findViewById(R.id.notes_label);
        noteLabel.setText(getString(R.string.notesOnDrug).replace("${drug_name_placeholder}", drugName));
        WebView webView = viewAlert.findViewById(R.id.webview);
        String document = selectedDrug.getCompetitionString();
        // The drug's competition notes are rendered as UTF-8 HTML.
        webView.loadData(document, "text/html; charset=utf-8", "utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT); //set the web view to be transparent
        View button = viewAlert.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }
}
