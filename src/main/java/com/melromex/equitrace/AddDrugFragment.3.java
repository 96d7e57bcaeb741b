package com.melromex.equitrace;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDrugFragment extends Fragment {

    private boolean intraArticularCustom;

    private Drug selectedDrug;

    private HashMap<String, Float> jointMap;

    private HashSet<String> selectedViews;

    private int selectedView;

    private HashMap<String, String> previousHISAVets;

    private boolean fromRepro;
    private LinearLayout hindOnlyLayout;
    private LinearLayout foreOnlyLayout;
    private LinearLayout foreHindCommonLayout;
    private LinearLayout headSpineLayout;
    private LinearLayout jointActions;
    private TextView labelView;
    private ToggleButton buttonIntraUterine;
    private AutoCompleteTextView autoCompleteTextView;
    private AutoCompleteTextView vetEditText;
    private AutoCompleteTextView hisaVetEditText;
    private AutoCompleteTextView reasonForAdministrationNote;
    private ArrayList<String> reasonList;

    private ArrayList<ToggleButton> foreOnlyButtons;
    private ArrayList<ToggleButton> hindOnlyButtons;
    private ArrayList<ToggleButton> foreHindCommonButtons;
    private Button buttonScanDrug;
    private FragmentActivity activity;
    private boolean backDate = false;
    private View mainLayout;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private View view;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fromRepro takes precedence, so backDate only affects the background when fromRepro is
        // false.
        if (!fromRepro) {
            if (backDate) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.previous_treatment_background));
            } else {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundLightBlue));
            }
            buttonScanDrug.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.scanDrug)));
        } else {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.backgroundOffWhite));
            buttonScanDrug.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGrey)));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only after the view is first created.
        refreshPreviouslyGivenDrugs();
    }

    /**
     * The button is made unclickable so the user cannot untoggle it; the route stays intra-uterine
     * until setIntraUterineUncheckedAndClickable restores it.
     */
    private void intraUterinePressed() {
        buttonIntraUterine.setClickable(false);
        selectedHorsePendingAdminDrug.setRoute("intra-uterine");
        updateDoseLabel(labelView);
    }

    private void setIntraUterineUncheckedAndClickable() {
        buttonIntraUterine.setClickable(true);
        buttonIntraUterine.setChecked(false);
    }

    /**
     * Entries are stored as one string joined with "|". A missing key gives an empty list with no
     * "-" entry. Otherwise "-" is appended when there are fewer than 8 entries, e.g. "A|B" loads
     * as [A, B, -].
     */
    private ArrayList<String> loadPreviousVet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String nameContent = prefs.getString("previousVets", null);
        if (nameContent == null) {
            return new ArrayList<>();
        }
        String[] items = nameContent.split("\\|");
        ArrayList<String> storedItems = new ArrayList<String>(Arrays.asList(items));
        if (storedItems.size() < 8) {
            storedItems.add("-");
        }
        return storedItems;
    }

    private ArrayList<String> loadReasonsForAdministration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String nameContent = prefs.getString("administrationReasons", null);
        if (nameContent == null) {
            return new ArrayList<>();
        }
        String[] items = nameContent.split("\\|");
        ArrayList<String> storedItems = new ArrayList<String>(Arrays.asList(items));
        if (storedItems.size() < 8) {
            storedItems.add("-");
        }
        return storedItems;
    }

    /**
     * Matching is case-insensitive, and only the first match is removed. The new text always moves
     * to the front, so re-entering "sedation" over "Sedation" keeps the newer spelling. Empty text
     * is never stored.
     */
    private void storeReasonForAdministration () {
        String reason = reasonForAdministrationNote.getText().toString();
        if (reason == null || reason.length() == 0) return;

        for (int i = 0; i < reasonList.size(); i++) {
            if (reasonList.get(i).compareToIgnoreCase(reason) == 0) {
                reasonList.remove(i);
                break;
            }
        }
        reasonList.add(0, reason);

        storePreviousReasonForAdminList(reasonList);
    }

    /**
     * Only one trailing entry is dropped. A list that grew from 4 to 5 by one insert is cut back
     * to 4, but a longer list stays longer than 4. The list passed in is modified.
     */
    private void storePreviousReasonForAdminList(ArrayList<String> vetList) {
        if (vetList.size() > 4) {
            vetList.remove(vetList.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String json = TextUtils.join("|", vetList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("administrationReasons", json);
        editor.apply();
    }

    /**
     * The map is replaced before parsing, so if the stored value cannot be parsed and
     * JSONException is thrown, the map is left empty rather than holding older entries.
     */
    private void getPreviousVets() throws JSONException {
        previousHISAVets = new HashMap<String,String>();
        String json = PreferenceManager.getDefaultSharedPreferences(activity).getString("vetListJSON", "");
        JSONObject obj = new JSONObject(json);
        Iterator<String> keys = obj.keys();
        while(keys.hasNext()) {
            String nextKey = keys.next();
            String nextVal = obj.getString(nextKey);
            previousHISAVets.put(nextKey, nextVal);
        }
    }

    private void storePreviousVets() {
        JSONObject obj = new JSONObject(previousHISAVets);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vetListJSON", obj.toString());
        editor.apply();
    }

    /**
     * Mappings are keyed by the surgery vet name, and a later entry for the same name overwrites
     * the earlier one. Every call writes to preferences. The HISA name is returned unless it is
     * empty.
     */
    private String getAndStorePreviousVet() {
        String surgeryName = vetEditText.getText().toString();
        String hisaName = hisaVetEditText.getText().toString();

        previousHISAVets.put(surgeryName, hisaName);
        storePreviousVets();

        if (hisaName.length() == 0) {
            return surgeryName;
        } else {
            return hisaName;
        }
    }

    /**
     * Same trimming rule as storePreviousReasonForAdminList: at most one trailing entry is
     * removed, and the list passed in is modified.
     */
    private void storePreviousVet(ArrayList<String> vetList) {
        if (vetList.size() > 4) {
            vetList.remove(vetList.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String json = TextUtils.join("|", vetList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousVets", json);
        editor.apply();
    }

    public void intraArticularClicked(View view) {
        ToggleButton toggleButton = (ToggleButton) view;
        intraArticularCustom = toggleButton.isChecked();
    }

    public void customDrugClicked () {

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = new LinearLayout(this.activity);
        final View popup = inflater.inflate(R.layout.custom_drug_popup, container);

        ToggleButton intraArticular = popup.findViewById(R.id.intraArticular);
        // This is reset from the popup's initial toggle state so a value left over from an earlier
        // popup does not leak into this one.
        intraArticularCustom = intraArticular.isChecked();
        intraArticular.setOnClickListener(this::intraArticularClicked);

        SegmentedGroup segmentedGroup = popup.findViewById(R.id.vaccine_other_segmented_group);
        // The vaccine/other choice is hidden from the user but still preset to vaccine.
        segmentedGroup.setVisibility(View.GONE);
        segmentedGroup.check(R.id.vaccine_button);

        EditText withdrawalText = popup.findViewById(R.id.custom_drug_withdrawal);
        withdrawalText.setText("0");

        AlertDialog dialog =  new AlertDialog.Builder(this.activity, R.style.AlertLightGreyBackground)
                .setTitle(R.string.customDrug)
                .setView(popup)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText nameText = popup.findViewById(R.id.custom_drug_name);
                        String dName = nameText.getText().toString();
                        // AlertDialog buttons dismiss the dialog, so after this error the custom
                        // drug popup is already closed and must be reopened.
                        if (dName.length() == 0) {
                            AlertDialog errorDialog = new AlertDialog.Builder(activity, R.style.AlertLightGreyBackground)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.invalid_drug_name)
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.ok, null)
                                    .create();
                            errorDialog.show();
                            return;
                        }

                        String defaultWithdrawal = withdrawalText.getText().toString();
                        // An empty withdrawal field counts as 0 hours. The same parsed value is
                        // set on both the drug and the pending administration.
                        if (defaultWithdrawal.length() == 0) {
                            defaultWithdrawal = "0";
                        }

                        // The custom drug is based on a copy of the drug with id 1
                        Drug newDrug = DrugsDB.getInstance(null).getDrugById(1).clone();
                        newDrug.setDoseUnits("ml");
                        newDrug.setDrugName(dName);
                        newDrug.setCustomWithdrawalHours(Integer.parseInt(defaultWithdrawal));
                        newDrug.setDose1(0.0);
                        newDrug.setFrequency1("once");
                        newDrug.setFrequency2("q6h");
                        newDrug.setFrequency3("q8h");

                        selectedDrug = newDrug;
                        updateSelectedHorsePendingAdminDrug(dName);
                        selectedHorsePendingAdminDrug.setOverrideWithdrawal(Integer.parseInt(defaultWithdrawal));
                        // The intra-articular path goes to joint selection instead of frequency
                        // settings.
                        if (intraArticularCustom) {
                            selectedHorsePendingAdminDrug.setRoute("IA");
                            selectedDrug.setAsIntraArticular();
                            showJointSelector();
                        } else {
                            showSelectedDrugInformation();
                            openFrequencySettings();
                        }

                    }
                })
                .create();

        // The name field is prefilled from the search box text, so a name typed before choosing
        // "custom" is not lost.
        EditText nameText = popup.findViewById(R.id.custom_drug_name);
        String cachedName = autoCompleteTextView.getText().toString();
        nameText.setText(cachedName);

        dialog.show();
    }

    /**
     * Only the first `limit` entries are considered; a negative limit makes Stream.limit throw
     * IllegalArgumentException. Two entries are duplicates when name, formatted dose, unit, route
     * and frequency match. The first occurrence is kept. The fields are joined with no separator.
     */
    List<HorsePendingAdminDrug> deDuplicateRecentDrugs(List<HorsePendingAdminDrug> previousDrugs, int limit) {
        Map<String,HorsePendingAdminDrug> drugsMap = new HashMap<String,HorsePendingAdminDrug>();
        for (HorsePendingAdminDrug drug : previousDrugs.stream().limit(limit).collect(Collectors.toList())) {
            String unique = String.format(Locale.getDefault(), "%s%s%s%s%s", drug.getName(), drug.formatDose(), drug.getUnit(), drug.getRoute(), drug.getFrequency());
            HorsePendingAdminDrug currentStoredDrug = drugsMap.get(unique);
            if (currentStoredDrug == null) {
                drugsMap.put(unique, drug);
            }
        }

        // HashMap order is arbitrary; the sort below is the only ordering the result has.
        ArrayList<HorsePendingAdminDrug> previousDeDuplicateDrugs = new ArrayList<>(drugsMap.values());
        DrugsDB drugsDB = DrugsDB.getInstance(activity);
        for (HorsePendingAdminDrug drug : previousDeDuplicateDrugs) {
            // A pk with no matching drug leaves the drug object null, which sends that entry to
            // the end of the list.
            drug.setDrugObject(drugsDB.getDrugById(drug.getPk()));
        }

        // Known drugs first, sedatives before others, then by name
        previousDeDuplicateDrugs.sort(new Comparator<HorsePendingAdminDrug>() {
            @Override
            public int compare(HorsePendingAdminDrug t1, HorsePendingAdminDrug t2) {
                if (t1.getDrugObject() == null && t2.getDrugObject() == null) return t1.getDrug().compareToIgnoreCase(t2.getDrug());
                if (t1.getDrugObject() == null) return 1;
                if (t2.getDrugObject() == null) return -1;

                if (t1.getDrugObject().isSedative() && !t2.getDrugObject().isSedative()) return -1;
                if (!t1.getDrugObject().isSedative() && t2.getDrugObject().isSedative()) return 1;

                return t1.getDrug().compareToIgnoreCase(t2.getDrug());
            }
        });

        return previousDeDuplicateDrugs;
    }

    private boolean isForeViewSelected(){
        return selectedViews.contains("LF") || selectedViews.contains("RF");
    }

    private boolean isHindViewSelected(){
        return selectedViews.contains("LH") || selectedViews.contains("RH");
    }

    /**
     * A joint counts as selected only if every selected view has it. For example, with LF and RF
     * selected and only "LF:Knee" in jointMap, "Knee" is unchecked. With no views selected,
     * nothing is checked.
     */
    private boolean isJointSelected(String buttonText) {
        if (selectedViews.size() == 0) return false;
        for (String viewId : selectedViews) {
            String key = String.format("%s:%s", viewId, buttonText);
            if (!jointMap.containsKey(key)) return false;
        }
        return true;
    }

    public void leftFore() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.leftForeView)).isChecked();

        // working with left forelimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("LF");

            // The fore-only joints are shown only while no hind limb is selected; once fore and
            // hind are mixed, only the common joints remain.
            this.foreOnlyLayout.setVisibility(this.isHindViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.hindOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            // Selecting any limb drops head/spine from the selection, since the two cannot be
            // combined.
            selectedViews.remove("HS");
        } else {
            selectedViews.remove("LF");
            // After deselecting a fore limb, the hind-only joints reappear only if a hind limb is
            // still selected and no fore limb is.
            this.hindOnlyLayout.setVisibility((this.isForeViewSelected() || !this.isHindViewSelected()) ? View.INVISIBLE : View.VISIBLE);
        }

        for (ToggleButton button : foreOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        // The final value here is 1, even though the other limbs end with 3, 2 and 4.
        selectedView = 1;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    public void rightFore() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.rightForeView)).isChecked();

        // working with right forelimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("RF");

            this.foreOnlyLayout.setVisibility(this.isHindViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.hindOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("RF");
            this.hindOnlyLayout.setVisibility((this.isForeViewSelected() || !this.isHindViewSelected()) ? View.INVISIBLE : View.VISIBLE);
        }

        for (ToggleButton button : foreOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        selectedView = 3;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    public void leftHind() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.leftHindView)).isChecked();

        //working with left hindlimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("LH");

            // The hind-only joints are shown only while no fore limb is selected.
            this.hindOnlyLayout.setVisibility(this.isForeViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.foreOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("LH");
            // After deselecting a hind limb, the fore-only joints reappear only if a fore limb is
            // still selected and no hind limb is.
            this.foreOnlyLayout.setVisibility((this.isForeViewSelected() && !this.isHindViewSelected()) ? View.VISIBLE : View.INVISIBLE);
        }

        for (ToggleButton button : hindOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        selectedView = 2;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    public void rightHind() {
        boolean isSelected = ((ToggleButton) view.findViewById(R.id.rightHindView)).isChecked();

        //working with right hindlimb
        if (isSelected) {
            selectedView = 1;
            selectedViews.add("RH");

            this.hindOnlyLayout.setVisibility(this.isForeViewSelected() ? View.INVISIBLE : View.VISIBLE);
            this.foreOnlyLayout.setVisibility(View.INVISIBLE);
            this.foreHindCommonLayout.setVisibility(View.VISIBLE);
            this.headSpineLayout.setVisibility(View.INVISIBLE);

            selectedViews.remove("HS");
        } else {
            selectedViews.remove("RH");
            this.foreOnlyLayout.setVisibility((this.isForeViewSelected() && !this.isHindViewSelected()) ? View.VISIBLE : View.INVISIBLE);
        }

        for (ToggleButton button : hindOnlyButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        for (ToggleButton button : foreHindCommonButtons) {
            button.setChecked(isJointSelected(button.getText().toString()));
        }
        selectedView = 4;
        ((ToggleButton)view.findViewById(R.id.headSpineView)).setChecked(false);
    }

    public void headSpine() {
        // shows only the head/spine joints
        this.hindOnlyLayout.setVisibility(View.INVISIBLE);
        this.foreOnlyLayout.setVisibility(View.INVISIBLE);
        this.foreHindCommonLayout.setVisibility(View.INVISIBLE);
        this.headSpineLayout.setVisibility(View.VISIBLE);

        selectedView = 5;
        // Head/spine replaces every limb selection, so joints pressed next apply to "HS" alone.
        selectedViews.clear();
        selectedViews.add("HS");

        //Ensure that previous selections are unchecked
        ((ToggleButton)view.findViewById(R.id.leftForeView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.rightForeView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.leftHindView)).setChecked(false);
        ((ToggleButton)view.findViewById(R.id.rightHindView)).setChecked(false);

    }

    public void jointPressed(View view) {
        // Adds or removes the joint for every selected view
        ToggleButton toggle = (ToggleButton) view;
        if (toggle.isChecked()) {
            // Line breaks in the button label become spaces, so keys look like "LF:Left Knee". The
            // value -1.0F is stored for every newly added joint.
            String buttonText = toggle.getText().toString().replace("\n", " ");
            for (String viewId : selectedViews) {
                jointMap.put(String.format("%s:%s", viewId, buttonText), -1.0F);
            }
        } else {
            String buttonText = toggle.getText().toString().replace("\n", " ");
            for (String viewId : selectedViews) {
                jointMap.remove(String.format("%s:%s", viewId, buttonText));
            }
        }
        // The joint actions stay visible as long as any view:joint pair remains, including pairs
        // for views that are no longer selected.
        jointActions.setVisibility(jointMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        updateJointSummary();
    }
}
