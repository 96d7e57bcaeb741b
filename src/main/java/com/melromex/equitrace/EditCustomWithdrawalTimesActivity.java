/*
 * Lets a user edit a farm's custom withdrawal times, either for every drug or narrowed to one drug
 * name passed in the intent. `onCreate` takes the rule and US state from the horse's rule when a
 * microchip is given, and otherwise from the user's custom defaults. Only then does it call
 * `openDrugList`, because loading inserts rows using that rule and state. Loading reads all drugs
 * and inserts custom rows for any drug whose id is above the farm's highest stored pk. It then
 * reads the farm's rows keyed by drug pk, optionally narrows them by name, and shows them with a
 * prefix search box. Saving writes every row in `customWithdrawalDrugsById` back after
 * confirmation and closes the screen.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditCustomWithdrawalTimesActivity extends AppCompatActivity {
    public static final String DRUG_NAME = "drugName";
    public static final String FARM_NAME = "farmName";
    private String farmName;
    private String drugName;

    private List<Drug> drugList;
    private Rule selectedRule = null;
    private UsState selectedUsState = null;
    /**
     * Keyed by drug pk; replaced by a narrower map when a drug name was passed, and its values are
     * what `saveDrugsCustomTimes` writes back.
     */
    private Map<Integer, CustomWithdrawalDrug> customWithdrawalDrugsById;
    private Map<Integer, Drug> drugsById = new HashMap<>();
    private HorseDrugDB horseDrugDB;
    private Intent resultIntent;
    private TextView ruleGuidance;
    private TextView updatedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_custom_withdrawal_times);
        ruleGuidance = findViewById(R.id.rule_guidance);
        updatedUser = findViewById(R.id.updated_user);
        LinearLayout searchBox = findViewById(R.id.search_layout);
        Button editAllDrugsButton = findViewById(R.id.edit_all_drugs);
        horseDrugDB = HorseDrugDB.getInstance();
        final Intent caller = getIntent();
        drugName = caller.getStringExtra(DRUG_NAME);
        farmName = caller.getStringExtra(FARM_NAME);
        final String horseMicrochip = caller.getStringExtra("microchip");
        // The microchip extra is optional; without it the user's own custom rule and state apply.
        HorseRule horseRule = horseMicrochip != null
                ? horseDrugDB.getHorseRule(horseMicrochip)
                : null;
        if (horseRule != null) {
            selectedRule = horseRule.getRule();
            selectedUsState = horseRule.getState();
        } else {

            UserDetails userDetails = UserDetails.getInstance();
            selectedRule = userDetails.getCustomRule();
            selectedUsState = userDetails.getCustomState();
        }

        // Must run after `selectedRule` and `selectedUsState` are set, since inserting rows and
        // the guidance legend both read them.
        openDrugList();
        showHideDrugSearchBox(searchBox, editAllDrugsButton);
        resultIntent = new Intent();
        // The result is set to OK up front, so leaving by Back reports OK as well; the intent
        // carries no extras here.
        setResult(RESULT_OK, resultIntent);
    }

    private void showHideDrugSearchBox(LinearLayout searchBox, Button editAllDrugsButton) {
        // When opened for a single drug, the search box is hidden and the button to edit all drugs
        // is shown instead.
        if (drugName != null) {
            searchBox.setVisibility(View.GONE);
            editAllDrugsButton.setVisibility(View.VISIBLE);
        } else {
            searchBox.setVisibility(View.VISIBLE);
            editAllDrugsButton.setVisibility(View.GONE);
        }
    }

    private void loadDrugs() {
        DrugsDB drugsDB = DrugsDB.getInstance(this);
        drugList = drugsDB.getAllDrugs();
        // Missing rows are inserted before the farm's map is read, so newly added drugs show up on
        // this same load.
        updateCompetitionWithdrawalFromDrugs();
        customWithdrawalDrugsById = horseDrugDB.getCustomWithdrawalDrugsById(farmName);

        for (Drug d : drugList) {
            drugsById.put(d.getId(), d);
        }
        filterDrugsByName();
    }

    private void updateCompetitionWithdrawalFromDrugs() {
        // For example, if the farm's highest pk is 120, only drugs with ids 121 and above are
        // inserted, using the selected state and rule. Any positive value hides the custom
        // withdrawal title.
        int maxPk = horseDrugDB.getMaxPkForCustomWithdrawal(farmName);
        if (maxPk > 0) {
            LinearLayout customWithdrawalTitleLayout =  findViewById(R.id.customWithdrawalTitleLayout);
            customWithdrawalTitleLayout.setVisibility(View.GONE);
        }
        List<Drug> drugsToInsert = new ArrayList<>();
        for (Drug drug : drugList) {
            if (drug.getId() > maxPk) {
                drugsToInsert.add(drug);
            }
        }
        horseDrugDB.insertDrugsCustomWithdrawals(drugsToInsert, farmName, selectedUsState,
            selectedRule);
    }

    /**
     * Keeps a row when its drug's generic name equals `drugName` ignoring case, or when its trade
     * names contain it. For example, "bute" matches trade names "Equipalazone, Bute". Rows whose
     * pk is not in `drugsById` are dropped.
     */
    private void filterDrugsByName() {
        if (drugName != null) {
            String drugNameLowercase = drugName.toLowerCase();
            Map<Integer, CustomWithdrawalDrug> nameFilteredDrugsById = new HashMap<>();
            for (CustomWithdrawalDrug cwd : customWithdrawalDrugsById.values()) {
                Drug d = drugsById.get(cwd.getPk());
                if (d != null && (d.getDrugName().equalsIgnoreCase(drugName)
                        || d.getTradeNames().toLowerCase().contains(drugNameLowercase))) {
                        nameFilteredDrugsById.put(cwd.getPk(), cwd);
                }
            }
            customWithdrawalDrugsById = nameFilteredDrugsById;
        }
    }

    private void updateRuleGuidanceLegend() {
        String ruleGuidanceText = getString(R.string.startingPointForTheseTimes)
                .replace("${rule_placeholder}", selectedRule.getDescription());
        ruleGuidance.setText(ruleGuidanceText);
    }

    private void updateUserLegend() {
        // Both placeholders are filled with empty strings, so the legend shows the template
        // without a user or a date.
        String userLegendText = getString(R.string.lastEditedByUserAtDate)
                .replace("${username_placeholder}", "").replace("${data_time_placeholder}", "");
        updatedUser.setText(userLegendText);
    }

    private void openDrugList() {
        loadDrugs();
        updateRuleGuidanceLegend();
        updateUserLegend();
        // The ids come from a HashMap key set, so row order is not sorted.
        final DrugWithdrawalTimeArrayAdapter adapter = new DrugWithdrawalTimeArrayAdapter(this,
                new ArrayList<>(customWithdrawalDrugsById.keySet()),
                drugsById,
                customWithdrawalDrugsById);
        RecyclerView recyclerView = findViewById(R.id.drug_withdrawal_time_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        final EditText searchEditText = findViewById(R.id.drug_withdrawal_time_search_box);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Matches only the start of the generic name, ignoring case, over the possibly
                // name-filtered map. For example, "ac" keeps "Acepromazine" but not "Flunixin".
                // Trade names are not searched here, and an empty box shows every row.
                final String filterText = searchEditText.getText().toString();
                ArrayList<Integer> filteredDrugIds = new ArrayList<>();
                for (CustomWithdrawalDrug customWithdrawalDrug : customWithdrawalDrugsById.values()) {
                    Drug drug = drugsById.get(customWithdrawalDrug.getPk());
                    if (filterText.isEmpty()
                            || (drug != null &&
                            drug.getDrugName().toLowerCase().startsWith(filterText.toLowerCase()))
                    ) {
                        filteredDrugIds.add(customWithdrawalDrug.getPk());
                    }
                }
                adapter.updateDrugList(filteredDrugIds);
            }
        });
    }

    public void saveDrugsCustomTimes(View view) {
        final Context mainActivity = this;
        new AlertDialog.Builder(mainActivity)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setTitle(R.string.equitrace)
                .setMessage(R.string.confirmSaveChanges)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves every row in the map, including rows currently hidden by the
                        // search box.
                        Collection<CustomWithdrawalDrug> drugs = customWithdrawalDrugsById.values();
                        horseDrugDB.updateCustomWithdrawalDrugs(new ArrayList<>(drugs));
                        finish();
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .create().show();
    }

    public void editAllDrugs(View view) {
        // No drug name or microchip extra is passed, so the new screen lists all of the farm's
        // rows with the user's custom rule; this screen stays on the back stack.
        final Intent customTimesIntent = new Intent(this, EditCustomWithdrawalTimesActivity.class);
        customTimesIntent.putExtra(FARM_NAME, farmName);
        startActivity(customTimesIntent);
    }
}
