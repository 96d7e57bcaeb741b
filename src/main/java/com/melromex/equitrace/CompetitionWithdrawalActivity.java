/*
 * Lets the user pick a competition withdrawal rule and, when the rule needs one, a US state, and
 * returns the choice to the caller in a result Intent. onCreate tags and colours twelve rule
 * buttons, in an order that depends on the locale's country, seeds the rule and state from the
 * launching Intent, and highlights the matching button. pressButton records the tapped rule, then
 * either finishes or opens the custom-rule popup or the US-state popup first. resultIntent is
 * shared by selectRule, both popups and the state list adapter. selectRule clears the custom
 * extras, so popups must write theirs after it runs.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompetitionWithdrawalActivity extends AppCompatActivity {

    /**
     * Key for extras read from the launching Intent and written to resultIntent; FOR_A_HORSE is
     * only read, and the two CUSTOM_ keys are only written to resultIntent.
     */
    public static final String STATE_SELECTED = "STATE_SELECTED";

    public static final String RULE_SELECTED = "RULE_SELECTED";

    public static final String DRUG_NAME = "DRUG_NAME";

    public static final String DRUG_ID = "DRUG_ID";

    public static final String CUSTOM_RULE_SELECTED = "CUSTOM_RULE_SELECTED";

    public static final String CUSTOM_STATE_SELECTED = "CUSTOM_STATE_SELECTED";

    public static final String FOR_A_HORSE = "FOR_A_HORSE";

    private TextView ruleSelectedText;

    /**
     * Button currently drawn as selected; null until setButtonMarked first runs.
     */
    private Button checkedButton;

    /**
     * Original background of checkedButton, restored when another button is marked.
     */
    private int checkedButtonColor;

    /**
     * Built in onCreate and handed to setResult; holds RULE_SELECTED, maybe STATE_SELECTED and the
     * custom extras, and is also passed to the state list adapter, which can write to it.
     */
    private Intent resultIntent;

    /**
     * Last rule given to selectRule; openUsStatePopup also reads it to decide whether the state
     * list is built for TB.
     */
    private Rule ruleSelected;

    /**
     * Seeded from the launching Intent and refreshed from resultIntent in updateDisplay.
     */
    private UsState stateSelected;

    /**
     * Set only when a DRUG_ID of zero or more was passed; read by the info icon's click handler.
     */
    private Drug selectedDrug;

    private UserDetails userDetails;

    /**
     * Each button's tag holds the Rule set by setButton, which setSelectedButton and pressButton
     * read back.
     */
    private Button button1;

    private Button button2;

    private Button button3;

    private Button button4;

    private Button button5;

    private Button button6;

    private Button button7;

    private Button button8;

    private Button button9;

    private Button button10;

    private Button button11;

    private Button button12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_withdrawal);

        ruleSelectedText = findViewById(R.id.rule_selected);
        final TextView defaultRuleSelectionView = findViewById(R.id.default_rule_selection);
        final LinearLayout horseInfoLayout = findViewById(R.id.horse_info_layout);

        userDetails = UserDetails.getInstance();

        button1 = findViewById(R.id.cw_button1);
        button2 = findViewById(R.id.cw_button2);
        button3 = findViewById(R.id.cw_button3);
        button4 = findViewById(R.id.cw_button4);
        button5 = findViewById(R.id.cw_button5);
        button6 = findViewById(R.id.cw_button6);
        button7 = findViewById(R.id.cw_button7);
        button8 = findViewById(R.id.cw_button8);
        button9 = findViewById(R.id.cw_button9);
        button10 = findViewById(R.id.cw_button10);
        button11 = findViewById(R.id.cw_button11);
        button12 = findViewById(R.id.cw_button12);
        final ImageView infoImageView = findViewById(R.id.info_text_view);

        final Intent intent = getIntent();
        resultIntent = new Intent();
        boolean forAHorse = intent.getBooleanExtra(FOR_A_HORSE, false);

        // In horse mode the default rule view is hidden, the horse info shown, the intro text
        // swapped, and the authority prompt removed from the layout rather than just hidden.
        if (forAHorse) {
            defaultRuleSelectionView.setVisibility(View.GONE);
            horseInfoLayout.setVisibility(View.VISIBLE);

            final TextView textView = findViewById(R.id.defaultWithdrawalText);
            textView.setText(getResources().getText(R.string.currentHorseWithdrawalSuggestions));

            final View viewToRemove = findViewById(R.id.selectAuthorityString);
            final LinearLayout currentView = findViewById(R.id.competition_withdrawal_layout);
            currentView.removeView(viewToRemove);
        } else {
            defaultRuleSelectionView.setVisibility(View.VISIBLE);
            horseInfoLayout.setVisibility(View.GONE);
        }

        final Locale currentLocale = getResources().getConfiguration().locale;
        final String locationCode = currentLocale.getCountry();

        // The US locale uses a different button order
        if (locationCode.equalsIgnoreCase("US")) {
            // Buttons must be tagged here before setSelectedButton compares tags below.
            setUSButtons();
        } else {
            setButtons();
        }

        ruleSelected = (Rule) intent.getSerializableExtra(RULE_SELECTED);
        if (ruleSelected == null) {
            // Falling back here means selectRule is never handed a null rule.
            ruleSelected = Rule.NOT_INVOLVED;
        }

        stateSelected = (UsState) intent.getSerializableExtra(STATE_SELECTED);
        final String drugNameSelected = intent.getStringExtra(DRUG_NAME);
        // -1 is the default when no drug was passed, which hides the info icon.
        int drugId = intent.getIntExtra(DRUG_ID, -1);

        if (drugId >= 0) {
            infoImageView.setVisibility(View.VISIBLE);
            final DrugsDB drugsDB = DrugsDB.getInstance(this);
            // Looked up by primary key in the map the drug DB returns.
            selectedDrug = drugsDB.getAllDrugsByPk().get(drugId);

            infoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new notes dialog is built on each tap of the info icon.
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View alertDialogView = inflater.inflate(R.layout.drug_competition_notes, new LinearLayout(CompetitionWithdrawalActivity.this));
                    final AlertDialog alert = new AlertDialog.Builder(CompetitionWithdrawalActivity.this)
                            .setView(alertDialogView)
                            .setCancelable(false)
                            .create();

                    TextView notesLabel = alertDialogView.findViewById(R.id.notes_label);
                    String labelCompleteText = getString(R.string.notesOnDrug).replace("${drug_name_placeholder}", drugNameSelected);
                    notesLabel.setText(labelCompleteText);
                    WebView notesWebView = alertDialogView.findViewById(R.id.webview);

                    // The drug's competition notes are HTML; the transparent background lets the
                    // dialog's own background show through.
                    notesWebView.loadDataWithBaseURL(null, selectedDrug.getCompetitionString(), "text/html; charset=utf-8", "utf-8", null);
                    notesWebView.setBackgroundColor(Color.TRANSPARENT);

                    View closeButton = alertDialogView.findViewById(R.id.close_button);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    Window window = alert.getWindow();
                    // getWindow can return null, so sizing is skipped in that case.
                    if (window != null) {
                        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.CENTER);
                    }

                    alert.show();
                }
            });

        } else {
            infoImageView.setVisibility(View.GONE);
        }

        // selectRule writes RULE_SELECTED (and any state) into resultIntent, so backing out
        // straight away returns the rule the screen started with.
        selectRule(ruleSelected, stateSelected);
        setSelectedButton(ruleSelected);

        HorseInformationHelper.updateHorseTopInformation(this);
    }

    /**
     * Compares by identity with each button's tag; the first match is marked, and if none matches
     * no button is highlighted and checkedButton stays null.
     */
    private void setSelectedButton(Rule ruleSelected) {
        if (ruleSelected == button1.getTag()) {
            setButtonMarked(button1);
        } else if (ruleSelected == button2.getTag()) {
            setButtonMarked(button2);
        } else if (ruleSelected == button3.getTag()) {
            setButtonMarked(button3);
        } else if (ruleSelected == button4.getTag()) {
            setButtonMarked(button4);
        } else if (ruleSelected == button5.getTag()) {
            setButtonMarked(button5);
        } else if (ruleSelected == button6.getTag()) {
            setButtonMarked(button6);
        } else if (ruleSelected == button7.getTag()) {
            setButtonMarked(button7);
        } else if (ruleSelected == button8.getTag()) {
            setButtonMarked(button8);
        } else if (ruleSelected == button9.getTag()) {
            setButtonMarked(button9);
        } else if (ruleSelected == button10.getTag()) {
            setButtonMarked(button10);
        } else if (ruleSelected == button11.getTag()) {
            setButtonMarked(button11);
        } else if (ruleSelected == button12.getTag()) {
            setButtonMarked(button12);
        }
    }

    /**
     * Runs when a rule button is tapped. The result is set first so every finish below returns
     * RESULT_OK with the extras that selectRule writes.
     */
    public void pressButton(View selectedButton) {
        setResult(Activity.RESULT_OK, resultIntent);

        Rule rule = (Rule) selectedButton.getTag();
        setButtonMarked((Button) selectedButton);

        // Passes the old stateSelected, so a state-required rule shows the previous state until a
        // new one is chosen.
        selectRule(rule, stateSelected);

        if (Rule.CUSTOM.equals(rule)) {
            // With a custom rule already stored the screen finishes at once, returning CUSTOM with
            // no custom extras because selectRule has just removed them.
            if (userDetails.getCustomRule() == null) {
                openCustomRulePopUp();
            } else {
                finish();
            }
        } else {
            // Rules that need a state open the state picker instead of finishing.
            if (rule.isStateRequired()) {
                openUsStatePopup();
            } else {
                finish();
            }
        }
    }

    /**
     * Reads the state from resultIntent rather than from the field, then redraws the label with
     * it. The custom rule and state picked in the popups are kept.
     */
    public void updateDisplay() {
        stateSelected = (UsState) resultIntent.getSerializableExtra(STATE_SELECTED);
        Rule customRule = (Rule) resultIntent.getSerializableExtra(CUSTOM_RULE_SELECTED);
        UsState customState = (UsState) resultIntent.getSerializableExtra(CUSTOM_STATE_SELECTED);
        // selectRule strips both custom extras, which is why they are read into locals first.
        selectRule(ruleSelected, stateSelected);
        if (customRule != null) resultIntent.putExtra(CUSTOM_RULE_SELECTED, customRule);
        if (customState != null) resultIntent.putExtra(CUSTOM_STATE_SELECTED, customState);
    }

    @Override
    public void onBackPressed() {

        // Returns RESULT_OK even if no button was pressed, so the caller gets the rule seeded in
        // onCreate.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Single place that updates ruleSelected, the rule and state extras, and the label together.
     */
    private void selectRule(Rule rule, UsState usState) {
        ruleSelected = rule;
        resultIntent.putExtra(RULE_SELECTED, rule);

        if (rule.isStateRequired()) {
            // A state-required rule without a state shows only its description and leaves any
            // earlier STATE_SELECTED extra as it was.
            if (usState == null) {
                ruleSelectedText.setText(rule.getDescription());
            } else {
                // Label reads as the state code followed by the rule description in brackets, e.g.
                // code X and description Y give "X (Y)".
                ruleSelectedText.setText(String.format("%s (%s)", usState.getCode(), rule.getDescription()));
                resultIntent.putExtra(STATE_SELECTED, usState);
            }
        } else {
            ruleSelectedText.setText(rule.getDescription());
            // Rules that need no state drop any state picked earlier.
            resultIntent.removeExtra(STATE_SELECTED);
        }

        // Cleared on every call, so the popups opened after selectRule in pressButton are what set
        // these again.
        resultIntent.removeExtra(CUSTOM_RULE_SELECTED);
        resultIntent.removeExtra(CUSTOM_STATE_SELECTED);
    }

    /**
     * Restores the previous button before reading the new one's colour, so marking the same button
     * twice still saves its original colour rather than the darkened one.
     */
    private void setButtonMarked(Button button) {
        if (checkedButton != null) {
            checkedButton.setBackgroundColor(checkedButtonColor);
            checkedButton.setTextColor(getColor(R.color.black));
        }

        checkedButton = button;
        // The cast needs a plain colour background, which setButton provides via
        // setBackgroundColor; any other drawable would throw ClassCastException.
        checkedButtonColor = ((ColorDrawable) button.getBackground()).getColor();
        button.setBackgroundColor(darkenColor(checkedButtonColor));
        button.setTextColor(getColor(R.color.white));
    }

    private void openCustomRulePopUp() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View alertDialogView = inflater.inflate(R.layout.activity_custom_withdrawal_times, new LinearLayout(this));

        // Not cancelable, so back presses and taps outside do not dismiss it.
        final AlertDialog alert = new AlertDialog.Builder(this, R.style.AlertLightGreyBackground)
                .setView(alertDialogView)
                .setCancelable(false)
                .create();

        // Each button maps to one fixed Rule through createButton.
        createButton(alert, alertDialogView, R.id.qh_button, Rule.QH);
        createButton(alert, alertDialogView, R.id.usta_button, Rule.STD);
        createButton(alert, alertDialogView, R.id.aqha_button, Rule.AQHA);
        createButton(alert, alertDialogView, R.id.ustb_button, Rule.TB);
        createButton(alert, alertDialogView, R.id.usef_button, Rule.USEF);
        createButton(alert, alertDialogView, R.id.fei_button, Rule.FEI);
        createButton(alert, alertDialogView, R.id.ehslc_button, Rule.EHSLC);
        createButton(alert, alertDialogView, R.id.ra_button, Rule.RA);
        createButton(alert, alertDialogView, R.id.nemac_button, Rule.NEMAC);
        createButton(alert, alertDialogView, R.id.hisa_button, Rule.HISA);

        Window window = alert.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP);
        }

        alert.show();
    }

    /**
     * The chosen rule goes under CUSTOM_RULE_SELECTED while RULE_SELECTED stays CUSTOM; the popup
     * is dismissed before the state picker opens or the screen finishes.
     */
    private void createButton(final AlertDialog alert, View alertDialogView, int buttonId, final Rule ruleToSelect) {
        Button useWad = alertDialogView.findViewById(buttonId);
        useWad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultIntent.putExtra(CUSTOM_RULE_SELECTED, ruleToSelect);
                alert.dismiss();

                if (ruleToSelect.isStateRequired()) {
                    openUsStatePopup();
                } else {
                    finish();
                }
            }
        });
    }

    private void openUsStatePopup() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View alertDialogView = inflater.inflate(R.layout.activity_us_state_authorities, new LinearLayout(this));
        final AlertDialog alert = new AlertDialog.Builder(this, R.style.AlertLightGreyBackground)
                .setView(alertDialogView)
                .setCancelable(false)
                .create();

        // Colours are keyed by state so they stay the same when the search filter hides other
        // states.
        final Map<UsState, Integer> statesWithColours = getStateWithColours();

        List<UsState> sortedStateList = getSortedListOfStatesFromMap(statesWithColours);

        // Given a resizable copy because the list from getSortedListOfStatesFromMap is fixed-size,
        // and the adapter's contents are cleared and refilled on every search.
        final UsStatesArrayAdapter usStatesArrayAdapter = new UsStatesArrayAdapter(this, alertDialogView, alert, new ArrayList<>(sortedStateList), statesWithColours, resultIntent);
        ListView usStatesListView = alertDialogView.findViewById(R.id.us_state_list);
        usStatesListView.setAdapter(usStatesArrayAdapter);

        final EditText searchEditText = alertDialogView.findViewById(R.id.us_state_authorities_search_box);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Starts from the full map each time and removes states whose names don't start
                // with the text, ignoring case; e.g. "ne" keeps a name starting "Ne" and drops
                // "Ohio", and empty text keeps every state.
                String enteredText = searchEditText.getText().toString();
                Map<UsState, Integer> tempMap = new HashMap<>(statesWithColours);

                if (!enteredText.isEmpty()) {
                    // Iterates the same list getStateWithColours used, so any key in the map can
                    // be filtered out.
                    for (UsState state : UsState.getListOfRealStates(ruleSelected == Rule.TB)) {
                        if (!state.getName().toLowerCase().startsWith(enteredText.toLowerCase())) {
                            tempMap.remove(state);
                        }
                    }
                }

                // Results are re-sorted, so the filtered list keeps the same order as the full
                // one.
                usStatesArrayAdapter.clear();
                usStatesArrayAdapter.addAll(getSortedListOfStatesFromMap(tempMap));
            }
        });

        final Window window = alert.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.TOP);
        }

        alert.show();
    }

    /**
     * Colours cycle through colorButton0 to colorButton5 by position in the state list, e.g. index
     * 7 uses colorButton1; the HashMap drops that order, which is restored later by sorting.
     */
    private Map<UsState, Integer> getStateWithColours() {
        Map<UsState, Integer> statesMap = new HashMap<>();

        List<UsState> listOfRealStates = UsState.getListOfRealStates(ruleSelected == Rule.TB);

        for (int index = 0; index < listOfRealStates.size(); index++) {
            // Resolves the colour resource by name at runtime and stores the colour value itself,
            // not a resource id; if a name had no resource, getIdentifier would give 0 and
            // getColor would throw.
            int colorId = getResources().getColor(getResources().getIdentifier(String.format(Locale.ROOT, "colorButton%d", index % 6), "color", getPackageName()), getTheme());

            statesMap.put(listOfRealStates.get(index), colorId);
        }

        return statesMap;
    }

    /**
     * Arrays.sort uses UsState's natural ordering, and the list returned is a fixed-size view of
     * the array.
     */
    private List<UsState> getSortedListOfStatesFromMap(Map<UsState, Integer> statesWithColours) {
        UsState[] statesWithColorsSetArray = statesWithColours.keySet().toArray(new UsState[0]);
        Arrays.sort(statesWithColorsSetArray);

        return Arrays.asList(statesWithColorsSetArray);
    }

    /**
     * Each channel drops by 20%, truncated, e.g. 200 becomes 160 and 255 becomes 204; Color.rgb
     * returns a fully opaque colour, so any alpha is lost.
     */
    private int darkenColor(int color) {
        float times = 2.0f;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.rgb(r - (int) (r * times / 10), g - (int) (g * times / 10), b - (int) (b * times / 10));
    }

    /**
     * Order used outside the US; buttons 11 and 12 share colorButton8.
     */
    private void setButtons() {
        setButton(button1, Rule.NOT_INVOLVED, R.color.horseNotInvolvedInCompetition);
        setButton(button2, Rule.CUSTOM, R.color.customWithdrawalTimes);
        setButton(button3, Rule.EHSLC, R.color.colorButton0);
        setButton(button4, Rule.FEI, R.color.colorButton1);
        setButton(button5, Rule.RA, R.color.colorButton2);
        setButton(button6, Rule.TB, R.color.colorButton3);
        setButton(button7, Rule.STD, R.color.colorButton4);
        setButton(button8, Rule.AQHA, R.color.colorButton5);
        setButton(button9, Rule.QH, R.color.colorButton6);
        setButton(button10, Rule.USEF, R.color.colorButton7);
        setButton(button11, Rule.NEMAC, R.color.colorButton8);
        setButton(button12, Rule.HISA, R.color.colorButton8);
    }

    /**
     * US order puts QH, STD and AQHA first; only buttons 3 to 10 differ from setButtons.
     */
    private void setUSButtons() {
        setButton(button1, Rule.NOT_INVOLVED, R.color.horseNotInvolvedInCompetition);
        setButton(button2, Rule.CUSTOM, R.color.customWithdrawalTimes);
        setButton(button3, Rule.QH, R.color.colorButton0);
        setButton(button4, Rule.STD, R.color.colorButton1);
        setButton(button5, Rule.AQHA, R.color.colorButton2);
        setButton(button6, Rule.TB, R.color.colorButton3);
        setButton(button7, Rule.USEF, R.color.colorButton4);
        setButton(button8, Rule.FEI, R.color.colorButton5);
        setButton(button9, Rule.EHSLC, R.color.colorButton6);
        setButton(button10 , Rule.RA, R.color.colorButton7);
        setButton(button11, Rule.NEMAC, R.color.colorButton8);
        setButton(button12, Rule.HISA, R.color.colorButton8);
    }

    private void setButton(Button button, Rule rule, int backgroundColor) {
        // The custom button shows an edit label instead of the rule's description.
        if (rule == Rule.CUSTOM) {
            button.setText(getString(R.string.editCustomWithdrawalTimes));
        } else {
            button.setText(rule.getDescription());
        }

        // setBackgroundColor gives the button the ColorDrawable background that setButtonMarked
        // later reads.
        button.setBackgroundColor(getColor(backgroundColor));
        button.setTag(rule);
    }
}
