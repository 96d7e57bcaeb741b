package com.melromex.equitrace;

import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A fragment to add drugs to a horse.
 */
public class AddDrugFragment extends Fragment {
    // Fields
    // Our DB houses horses and their drugs
    private HorseDrugDB horseDrugDB;
    // The horse we are going to add a drug to
    private Horse horse;
    // The drug to add
    private Drug selectedDrug;
    // The drug pending administration
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;

    // The rule to apply
    private Rule rule;
    // The current state configuration
    private UsState state;

    private  Button hisaWithdrawalButton;
    private boolean isStacking = false;
    // The suggested time TextView that is updated depending on the rule and doses
    private TextView suggestedTimeText;
    // The layout that houses the suggested time
    private LinearLayout suggestedTimeLayout;
    // The extra text shown below the suggested time
    private TextView extraSuggestedTimeText;
    // the height of the text
    private int extraSuggestedTimeTextHeight;
    private int stackingDetection;

    private LinearLayout suggestedTimeLayoutHisa;
    private TextView bestGuessText;
private TextView basedOnText;
private TextView hisaDescriptionTextView, hisaDescriptionExtraTextView;
    private int stackingWithdrawal;
    private int currentWithdrawal;

    // The hosting activity
private FragmentActivity activity;

    /**
     * Calculates the number of doses of a drug given to a horse
     *
     * @return The number of doses of a drug given to a horse
     */
    public int doseCount() {
        // A frequency of 0 hours is treated as a single dose. Otherwise doses are course days
        // times 24 divided by the interval, truncated. For example, 5 days every 12 hours gives 10
        // doses, and 1 day every 7 hours gives 3.
        int freqHours = frequencyInHours();
        if (freqHours == 0)
            return 1;
        else
            return selectedHorsePendingAdminDrug.getDuration() * 24 / freqHours;
    }

    /**
     * Updates the withdrawal time given the drug dose and the rule
     */
    private void updateWithdrawalTime() {
        boolean isBestGuess = false;
        new ArrayList<>();
        String[] joints = selectedHorsePendingAdminDrug.getJoints();

        getWithdrawalHours(rule, selectedDrug, false);

        // Store the number of hours for the withdrawal time
        int timeInHours;
        // Drug 1 takes the withdrawal time set on the pending administration
        if(selectedDrug.getId() ==1){
            // Drug 1 takes its hours from the pending administration, and never reports a best
            // guess.
            timeInHours = selectedHorsePendingAdminDrug.getOverrideWithdrawal();
        }
        else
        if (rule != Rule.CUSTOM) {
            // Find the withdrawal time under the regulating rule
            Drug.WithdrawalResult wResult = selectedDrug.regulatoryWithdrawal(doseCount(), selectedHorsePendingAdminDrug, horse, rule, state, true);
            // Get the withdrawal time in hours
            timeInHours = wResult.getWithdrawal();
            // Only the regulatory path can produce a best-guess result.
            isBestGuess = wResult.isBestGuess();
        } else {
            // The rule is custom
            timeInHours = horseDrugDB.getCustomWithdrawalDrug(selectedDrug.getId()).getWithdrawal();
        }


        // Now we have the withdrawal time for regulating organizations

        currentWithdrawal = timeInHours;

        // At most one of "based on" and "best guess" is visible.
        basedOnText.setVisibility(isBestGuess ? View.GONE : View.VISIBLE);
        bestGuessText.setVisibility(isBestGuess ? View.VISIBLE : View.GONE);

        // The extra text is cleared before any branch runs, because the views are reused on every
        // update. Only branches that need the explanation show it again. Otherwise text from the
        // previous drug or rule would stay on screen.
        extraSuggestedTimeText.setVisibility(View.INVISIBLE);
        extraSuggestedTimeText.setHeight(0);

        // This will have to be changed depending on the rule which is selected
        suggestedTimeText.setTextColor(getResources().getColor(R.color.white));
        // This resets the size and visibility, because some branches below shrink the text to 14
        // or swap to the HISA layout.
        suggestedTimeText.setTextSize(18f);
        suggestedTimeLayout.setVisibility(View.VISIBLE);
        suggestedTimeLayoutHisa.setVisibility(View.GONE);

        if (rule == Rule.NONE) {
            // With no rule there is no withdrawal time, so the "based on" label is hidden as well.
            basedOnText.setVisibility(View.GONE);
            suggestedTimeText.setText(getString(R.string.no_withdrawal_time));
        } else {
            // Rules other than HISA, EHSLC and FEI use only the regular layout, so the HISA button
            // and panel are hidden.
            if (rule != Rule.HISA && rule != Rule.EHSLC && rule != Rule.FEI) {
                // These rules only use the regular suggested time layout
                hisaWithdrawalButton.setVisibility(View.GONE);
                extraSuggestedTimeText.setVisibility(View.GONE);
                suggestedTimeLayout.setVisibility(View.VISIBLE);
                suggestedTimeLayoutHisa.setVisibility(View.GONE);
            }
            // Age is compared as a double, so a horse aged 1.9 still counts as under two.
            if (rule == Rule.USEF && selectedDrug.getUSEF_Exceptions() == 3 && horse.getAge() < 2d) {
                // The horse is less than two years old and the rule says that for this drug the horse
                // cannot compete for the next x hours
                String text = String.format(Locale.getDefault(), "<b><font color=#ff3333>May not compete</font> for the next %d %s</b>",
                        timeInHours < 72 ? timeInHours : Math.round(timeInHours / 24f),
                        timeInHours < 72 ? "hours" : "days");
                // Display the text explaining the situation in the blue area
                suggestedTimeText.setPadding(5, 15, 5, 15);
                suggestedTimeText.setText(Html.fromHtml(text));
                suggestedTimeText.setTextSize(14f);
                // The background is reset to transparent because the banned branches paint the
                // same view deep red.
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else if (!selectedDrug.does2yrOldRuleApply(horse, rule, state, joints)
                    && ((rule == Rule.USEF && selectedDrug.isUSEF_GR411()) || selectedDrug.isAQHABanned2(rule, state))) {
                // The drug requires a medication report

                String text = String.format(Locale.getDefault(), "<b><font color=#00ff00>Medication report</font> required for next %d %s</b>",
                        timeInHours < 72 ? timeInHours : Math.round(timeInHours / 24f),
                        timeInHours < 72 ? "hours" : "days");
                // Display the text explaining the situation in the blue area
                suggestedTimeText.setPadding(5, 15, 5, 15);
                suggestedTimeText.setText(Html.fromHtml(text));
                suggestedTimeText.setTextSize(14f);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));

                // The drug is an exception to the rule so the explanatory text is shown as well
                if (selectedDrug.specialCode(rule, state) == 1) {
                    // Show the extra text
                    extraSuggestedTimeText.setText(Html.fromHtml(selectedDrug.getHtmlText(state, rule).replace("<BR>", "\n")));
                    extraSuggestedTimeText.setVisibility(View.VISIBLE);
                    extraSuggestedTimeText.setHeight(extraSuggestedTimeTextHeight);
                    extraSuggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));
                }
            } else if (selectedDrug.isBanned(rule, state)) {
                // The drug is a banned substance under this rule
                suggestedTimeText.setPadding(5, 10, 5, 10);
                suggestedTimeText.setText(R.string.this_is_a_banned_substance);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));

            } else if (selectedDrug.isBannedOsphos3yrs(rule, state, horse.getAge())) {
                // The drug is banned for a horse of this age
                suggestedTimeText.setText(R.string.banned_in_horses_under_four_years_old);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));
            } else if (selectedDrug.isBannedOsphos4yrs(rule, state, horse.getAge())) {
                // The drug is banned for a horse of this age
                suggestedTimeText.setPadding(5, 15, 5, 15);
                suggestedTimeText.setText(R.string.banned_in_horses_under_four_years_old);
                suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.deepred));
                // The extra text is left with no height for this branch.
                extraSuggestedTimeText.setHeight(0);
            } else if (rule != Rule.HISA && rule != Rule.EHSLC && rule != Rule.FEI) {
                if (rule == Rule.USEF && selectedDrug.getUSEF_Exceptions() == 1) {
                    // The drug requires a therapeutic use exemption under USEF
                    suggestedTimeText.setPadding(5, 15, 5, 15);
                    suggestedTimeText.setText(R.string.requires_therapeutic_use_exemption);
                    suggestedTimeText.setTextColor(getResources().getColor(R.color.green));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    // Clear the height of the extra text
                    extraSuggestedTimeText.setHeight(0);
                } else if (selectedDrug.doesCARuleApply(rule, state, joints)) {
                    // The California rule applies: show the withdrawal time with the rule's explanation
                    // Below 72 hours the time is shown in hours, otherwise in days
                    suggestedTimeText.setPadding(5, 0, 5, 0);
                    // Days here are truncated, e.g. 84 hours shows 3 days. The USEF and medication
                    // report texts round instead and would show 4.
                    suggestedTimeText.setText(String.format(Locale.getDefault(), getString(R.string.suggested_withdrawal_time_is_withdrawal_time), timeInHours < 72 ? timeInHours : timeInHours / 24, timeInHours < 72 ? getString(R.string.hours) : getString(R.string.days)));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));

                    // Show the extras text
                    extraSuggestedTimeText.setText(Html.fromHtml(selectedDrug.californiaRuleText(rule, state).replace("<BR>", "\n")));
                    extraSuggestedTimeText.setVisibility(View.VISIBLE);
                    extraSuggestedTimeText.setHeight(extraSuggestedTimeTextHeight);
                } else if (selectedDrug.specialCode(rule, state) == 1) {
                    // The drug is an exception to the rule: show the withdrawal time with the exception text
                    // Below 72 hours the time is shown in hours, otherwise in days
                    suggestedTimeText.setPadding(5, 0, 5, 0);
                    suggestedTimeText.setText(String.format(Locale.getDefault(), getString(R.string.suggested_withdrawal_time_is_withdrawal_time), timeInHours < 72 ? timeInHours : timeInHours / 24, timeInHours < 72 ? getString(R.string.hours) : getString(R.string.days)));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));

                    extraSuggestedTimeText.setVisibility(View.VISIBLE);
                    // Format the text to mark the first line in red signifying the "Exception to the rule".
                    Spannable word = textWithFirstLineRed(selectedDrug.altrenogestExceptionText(rule, state).replace("<BR>", "\n"));
                    extraSuggestedTimeText.setText(word);
                    extraSuggestedTimeText.setHeight(extraSuggestedTimeTextHeight);
                } else {
                    suggestedTimeText.setPadding(5, 15, 5, 15);
                    suggestedTimeText.setText(String.format(Locale.getDefault(), getString(R.string.suggested_withdrawal_time_is_withdrawal_time), timeInHours < 72 ? timeInHours : timeInHours / 24, timeInHours < 72 ? getString(R.string.hours) : getString(R.string.days)));
                    suggestedTimeText.setBackgroundColor(getResources().getColor(R.color.transparent));
                    // Clear the height of the extra text
                    extraSuggestedTimeText.setHeight(0);
                }
            } else {
                //THESE ARE THE RULES THAT CAN DRIVE DETECTION TIME OR REGULATIONS

                // The detection time text
                suggestedTimeLayout.setVisibility(View.GONE);

                suggestedTimeLayoutHisa.setVisibility(View.VISIBLE);
                // This text is provisional. It is replaced when nlId is above 1, and otherwise the
                // button is hidden.
                hisaWithdrawalButton.setText(String.format(activity.getString(R.string.set_withdrawal), timeInHours));
                basedOnText.setText(R.string.basedOn);
                String htmlText = " ";
                // isStacking is cleared on every update so that EHSLC and FEI never inherit the
                // HISA stacking state from an earlier call.
                isStacking = false;
                int nlId = 0;
                int detectionTimeHisa = 0;
                switch (rule) {
                    case EHSLC:
                        nlId = selectedDrug.getEHSLC();
                        detectionTimeHisa = selectedDrug.getEHSLC_Detection_time();
                        htmlText = detectionText(selectedDrug.getEHSLC_Detection_text());
                        // A negative detection time together with text code 1 means no detection
                        // time is published.
                        if (detectionTimeHisa < 0 && selectedDrug.getEHSLC_Detection_text() == 1) {
                            htmlText = getString(R.string.no_detection_time_published);
                        }

                        // Line breaks become semicolons in this smaller description view.
                        String ehslcExtraText = selectedDrug.getEHSLC_Extra_Text().replace("<BR>", ";");
                        hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                        hisaDescriptionTextView.setText(Html.fromHtml(ehslcExtraText));
                        hisaDescriptionTextView.setTextSize(12f);
                        hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        break;
                    case HISA:
                        // Get the withdrawal time for stacking drugs
                        ArrayList<Integer> nlStackingTimes = HorseDrugDB.getInstance().withdrawalInformationForStackingDruginHorse(horse, selectedDrug);

                        // Index 0 equal to 1 marks the drug as stacking for this horse. Index 2
                        // holds the stacking detection time in hours.
                        isStacking = nlStackingTimes.get(0) == 1;

                        if (
                                selectedDrug.doesCARuleApply(rule, state, joints)) {
                            // The California rule sets the detection time to 30 days
                            detectionTimeHisa = 30 * 24;
                        } else if (isStacking)
                            detectionTimeHisa = nlStackingTimes.get(2);
                        else
                            detectionTimeHisa = selectedDrug.getHISA_Detection_time();

                        nlId = selectedDrug.getHISA();

                        // A stacking drug always uses detection text code 1, whatever the drug's
                        // own code.
                        htmlText = isStacking ? detectionText(1) : detectionText(selectedDrug.getHISA_Detection_text());
                        if (detectionTimeHisa < 0 && selectedDrug.getHISA_Detection_text() == 1) {
                            htmlText = getString(R.string.no_detection_time_published);
                        }

                        String hisaExtraText = selectedDrug.getHISA_Extra_Text().replace("<BR>", ";");
                        hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                        hisaDescriptionTextView.setText(Html.fromHtml(hisaExtraText));
                        hisaDescriptionTextView.setTextSize(12f);
                        hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        if (isStacking) {
                            // stackingDetection is only written when stacking, so otherwise it
                            // keeps the value from an earlier call.
                            stackingDetection = detectionTimeHisa;
                        }
                        break;

                    case FEI:
                        nlId = selectedDrug.getFEI();
                        detectionTimeHisa = selectedDrug.getFEI_Detection_time();
                        htmlText = detectionText(selectedDrug.getFEI_Detection_text());
                        if (detectionTimeHisa < 0 && selectedDrug.getFEI_Detection_text() == 1) {
                            htmlText = getString(R.string.no_detection_time_published);
                        }
                        String feiExtraText = selectedDrug.getFEI_Extra_Text().replace("<BR>", ";");
                        hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                        hisaDescriptionTextView.setText(Html.fromHtml(feiExtraText));
                        hisaDescriptionTextView.setTextSize(12f);
                        hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        break;
                    default:
                        htmlText = "";
                        nlId = 0;
                        detectionTimeHisa = 0;
                        break;
                }
                // Stacking overrides the nlId description below. nlId still decides at the end
                // whether the button is shown.
                if (isStacking) {
                    hisaDescriptionTextView.setPadding(5, 15, 5, 15);
                    hisaDescriptionTextView.setTextSize(18f);
                    hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                    hisaDescriptionTextView.setText(getString(R.string.stacking_regulations));
                    // Only the first 8 characters ("Stacking") are coloured, and only when the
                    // resource holds the English wording. For any other wording the whole text is
                    // coloured instead, so the fixed span length never falls outside the string.
                    if (getString(R.string.stacking_regulations).equalsIgnoreCase("Stacking regulations:")) {
                        final Spannable spannable = new SpannableString(
                                getString(R.string.stacking_regulations));
                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.procedure_orange_text_color)), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hisaDescriptionTextView.setText(spannable);
                    } else {
                        hisaDescriptionTextView.setTextColor(getResources().getColor(R.color.procedure_orange_text_color));
                        hisaDescriptionTextView.setText(getString(R.string.stacking_regulations));
                    }

                    if (detectionTimeHisa < 0) {
                        htmlText = getString(R.string.no_detection_time_published);
                    } else htmlText = detectionTimeHisa > 72 ?
                            String.format(Locale.getDefault(),
                                    getString(R.string.detection_string), htmlText, detectionTimeHisa < 72 ? detectionTimeHisa : detectionTimeHisa / 24, getString(detectionTimeHisa < 72 ? R.string.hours : R.string.days)) : "";
                } else

                    switch (nlId) {
                        // Code 1 is a banned substance: no detection line is shown and the button
                        // stays hidden.
                        case 1:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);
                            hisaDescriptionTextView.setText(R.string.this_is_a_banned_substance);
                            htmlText = "";
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.deepred));
                            break;
                        case 2:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);

                            if (getString(R.string.controlled_medication).equalsIgnoreCase("Controlled medication:")) {
                                final Spannable spannable = new SpannableString(
                                        getString(R.string.controlled_medication));
                                // As above, the 10-character span covers "Controlled" only when
                                // the resource holds the English wording. Other wordings colour
                                // the whole text.
                                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.procedure_orange_text_color)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                hisaDescriptionTextView.setText(spannable);
                            } else {
                                hisaDescriptionTextView.setTextColor(getResources().getColor(R.color.procedure_orange_text_color));
                                hisaDescriptionTextView.setText(getString(R.string.controlled_medication));
                            }

                            hisaDescriptionTextView.setTextSize(18f);
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            if (detectionTimeHisa < 0) {
                                htmlText = getString(R.string.no_detection_time_published);
                            } else htmlText = String.format(Locale.getDefault(),
                                    getString(R.string.detection_string), htmlText, detectionTimeHisa >= 72 ? detectionTimeHisa / 24 : detectionTimeHisa, detectionTimeHisa >= 72 ? getString(R.string.days) : getString(R.string.hours));
                            break;
                        case 3:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);
                            hisaDescriptionTextView.setTextSize(14f);
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            hisaDescriptionTextView.setText(getString(R.string.not_prohibited));
                            if (detectionTimeHisa < 0) {
                                htmlText = getString(R.string.no_detection_time_published);
                            } else htmlText = String.format(Locale.getDefault(),
                                    getString(R.string.detection_string), htmlText, detectionTimeHisa >= 72 ? detectionTimeHisa / 24 : detectionTimeHisa, detectionTimeHisa >= 72 ?
                                            getString(R.string.days) : getString(R.string.hours));

                            break;
                        case 4:
                            hisaDescriptionTextView.setPadding(5, 5, 5, 5);
                            hisaDescriptionTextView.setTextSize(14f);
                            hisaDescriptionTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                            // For code 4 htmlText keeps the detection text chosen in the rule
                            // switch, with no time appended.
                            hisaDescriptionTextView.setText(R.string.limit_of_detection);
                            break;
                        default:
                            htmlText = "";
                            break;
                    }

                // The detection line and the set-withdrawal button are shown only for codes above
                // 1. A banned substance (1), or an unknown rule or code (0), hides the button.
                if (nlId > 1) {
                    hisaDescriptionExtraTextView.setVisibility(View.VISIBLE);
                    hisaDescriptionExtraTextView.setBackgroundColor(getResources().getColor(R.color.darkerblue));
                    hisaDescriptionExtraTextView.setText(htmlText);
                    hisaWithdrawalButton.setVisibility(View.VISIBLE);
                    // A withdrawal time the user set for this rule and drug takes precedence
                    final int setWithdrawal =  PreferenceManager
                            .getDefaultSharedPreferences(getContext()).getInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), selectedDrug.getId()), 0);
                    // A saved positive value replaces both the displayed time and
                    // currentWithdrawal. The computed value is used only when none is saved.
                    if (setWithdrawal > 0) {
                        currentWithdrawal = setWithdrawal;
                        timeInHours = setWithdrawal;
                    }
                    if (isStacking)
                        stackingWithdrawal = timeInHours;
                    // This button has its own threshold: above 119 hours the time is shown in
                    // days, rounded up. For example, 120 hours shows 5 days, 130 hours shows 6
                    // days, and 119 hours stays as 119 hours.
                    final String buttonText = String.format(Locale.getDefault(),
                            getString(R.string.set_withdrawal_nl_time), timeInHours > 119 ? (int)Math.ceil((timeInHours / 24d)) : timeInHours,
                            timeInHours > 119 ? getString(R.string.days) : getString(R.string.hours));

                    hisaWithdrawalButton.setText(buttonText);
                } else {
                    hisaWithdrawalButton.setVisibility(View.GONE);
                }

                basedOnText.setText(getString(R.string.basedOn));
            }
        }
    }
}
