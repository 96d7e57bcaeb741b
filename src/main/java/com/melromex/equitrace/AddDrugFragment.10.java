package com.melromex.equitrace;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for choosing a drug by barcode or from earlier treatments and recording its withdrawal
 * hours and notes.
 */
public class AddDrugFragment extends Fragment {

    private HorseDrugDB horseDrugDB;
    private View view;
    private Drug selectedDrug;
    private FragmentActivity activity;
    private boolean drugAdministered;
    private boolean fromRepro;
    private HorsePendingAdminDrug selectedHorsePendingAdminDrug;
    private List<HorsePendingAdminDrug> previouslyGivenDrugs;
    private PreviousGivenDrugsArrayAdapter previousGivenDrugsArrayAdapter;
    private Horse horse;
    private DrugScanner drugScanner;
    private int stackingWithdrawal;
    private int currentWithdrawal;
    private int withdrawalPopupWithdrawalHours;
    private boolean isStacking = false;

    private ArrayList<String> treatmentNotes = new ArrayList<>();

    // Barcode Reader

    //This is the handler that will manage to process the barcode scanner's return
    ActivityResultLauncher<Intent> barcodeReaderResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled or failed scan returns a code other than RESULT_OK and is ignored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            processBarcodeInformation(result.getData());
        }
    });

    public interface CustomButtonClickListener extends View.OnClickListener {
        void executeClick(Button button);
    }

    public int getWithdrawalHours(Rule rule, Drug drug, boolean keepStacking) {
        // Stacking applies only when the caller asks for it and isStacking is set. It then
        // overrides both the saved value and the default.
        if (keepStacking && isStacking) {
            return stackingWithdrawal;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference key is the rule's ordinal and the drug id joined by a dash, so ordinal 1
        // and id 42 give "1-42". Reordering Rule would orphan saved values, and all three methods
        // must build the key the same way.
        int withdrawalHours = (int) defaultSharedPreferences.getInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), drug.getId()), 0);
        // A stored 0 cannot be told apart from no stored value, so saving 0 brings back the
        // default for that rule.
        if (withdrawalHours == 0) {
            switch (rule) {
                case HISA:
                    // The fallback reads the per-rule withdrawal from selectedDrug, not from the
                    // drug argument.
                    return selectedDrug.getHISA_withdrawal();
                case EHSLC:
                    return selectedDrug.getEHSLC_withdrawal();
                case FEI:
                    return selectedDrug.getFEI_withdrawal();
                default:
                    return 0;
            }
        } else {
            return withdrawalHours;
        }
    }

    public int getWithdrawalHoursForWithdrawalPopup(Rule rule, Drug drug, boolean keepStacking) {
        if (keepStacking && isStacking) {
            return stackingWithdrawal;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int withdrawalHours = (int) defaultSharedPreferences.getInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), drug.getId()), 0);
        // With no saved value, the popup shows currentWithdrawal rather than the drug's per-rule
        // default.
        if (withdrawalHours == 0) {
            return currentWithdrawal;
        } else {
            return withdrawalHours;
        }
    }

    public void setWithdrawalHoursSharedPrefs(Rule rule, Drug drug, int withdrawalHours) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefs.putInt(String.format(Locale.getDefault(), "%d-%d", rule.ordinal(), drug.getId()), withdrawalHours);
        // apply() writes in the background, but the next read through the same SharedPreferences
        // already sees the new value.
        prefs.apply();
        // Update the HorsePendingAdminDrug object with the withdrawal period
        selectedHorsePendingAdminDrug.setWithdrawalHours(withdrawalPopupWithdrawalHours);
    }

    public Spannable textWithFirstLineRed(String input) {
        Spannable spanRange = new SpannableString(input);
        int end = input.indexOf('\n');
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(Color.RED);
        // With no newline the whole string is treated as the first line.
        if (end == -1) {
            end = input.length();
        }
        spanRange.setSpan(colorSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanRange;
    }

    private void handleBarcode(BarcodeDrug barcodeDrug) {
        selectedDrug = barcodeDrug.getDrug();
        // Batch and expiry are set after this call so they apply to selectedHorsePendingAdminDrug
        // as it stands once the call returns.
        updateSelectedHorsePendingAdminDrug(barcodeDrug.getName());
        selectedHorsePendingAdminDrug.setBatch(barcodeDrug.getBatch());
        selectedHorsePendingAdminDrug.setExpiry(barcodeDrug.getExpiry());
        if (selectedDrug.isJointDrug()) {
            showJointSelector();
        } else {
            showSelectedDrugInformation();
        }
    }

    private  void processBarcodeInformation (Intent resultData) {
        final List<BarcodeDrug> barcodeDrugs = drugScanner.getDrugCodeFromResult(resultData);

        if (barcodeDrugs != null && barcodeDrugs.size() == 1) {
            handleBarcode(barcodeDrugs.get(0));
        } else if (barcodeDrugs != null && barcodeDrugs.size() >= 1) {
            // Have a list of possible routes for this drug so popup a selector
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.choose_route_popup, new LinearLayout(activity));
            LinearLayout routeLayout = layout.findViewById(R.id.routeButtonLayout);
            final AlertDialog alert = new AlertDialog.Builder(activity , R.style.AlertLightGreyBackground)
                    .setTitle(barcodeDrugs.get(0).getName())
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            int counter = 0;
            for (final BarcodeDrug drug: barcodeDrugs) {
                Button button = new Button(activity);
                // The tag holds the button's index into barcodeDrugs, which the click handler
                // casts back to pick the route.
                button.setTag(counter++);
                button.setText(drug.getDrug().getRoute1());
                button.setTextColor(getResources().getColor(R.color.black));
                button.setBackgroundColor(getResources().getColor(R.color.lightBlue));
                button.setTextSize(16);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View selectedButton) {
                        handleBarcode(barcodeDrugs.get((int) selectedButton.getTag()));
                        alert.cancel();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 10, 0, 10);
                routeLayout.addView(button, params);
            }
            alert.show();
        } else {
            // Barcode not found in the barcode DB.
            new android.app.AlertDialog.Builder(activity)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.drugNotFound)
                    .create()
                    .show();
        }
    }

    public void scanBarcode () {
        drugScanner.launchScanner(barcodeReaderResultLauncher);
    }
    // End Barcode reader

    private void refreshPreviouslyGivenDrugs () {
        // Keeps at most 10 entries after duplicates are removed.
        previouslyGivenDrugs = deDuplicateRecentDrugs(horseDrugDB.getAdministeredDrugs(horse, true, true), 10);
        previousGivenDrugsArrayAdapter.clear();
        previousGivenDrugsArrayAdapter.addAll(previouslyGivenDrugs);
        previousGivenDrugsArrayAdapter.notifyDataSetChanged();
    }

    public String getTreatmentNote () {
        StringBuilder thisNote = new StringBuilder();
        if (treatmentNotes.size() == 0) {
            return "";
        } else {
            for (int i = 0; i < treatmentNotes.size(); i++) {
                if (i == 0) {
                    // We have some notes so add a newline
                    thisNote.append("\n");
                }
                // Notes are appended with no separator between them. The newline added before the
                // first note is removed again by trim().
                thisNote.append((treatmentNotes.get(i)));
            }
        }
        // Remove leading and trailing whitespace
        return thisNote.toString().trim();
    }

    public void hideKeyboard (Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is null before onCreateView and after the view is destroyed.
        imm.hideSoftInputFromWindow(this.getView().getRootView().getWindowToken(), 0);
    }

    private void storeCustomDrug (HorsePendingAdminDrug drug) {
        selectedDrug.setDrugName(drug.getName());
        selectedDrug.setDose1((drug.getAmount()));
        selectedDrug.setCustomRoute(drug.getRoute());
        selectedDrug.setFrequency1(drug.getFrequency());
        selectedDrug.setDoseUnits(drug.getUnit());
        Map<String, Drug> customDrugs = getPreviousCustomDrugsMap();
        // Keyed by drug name, so saving a name that already exists replaces the earlier entry.
        customDrugs.put(selectedDrug.getDrugName(), selectedDrug);
        // Now blank the existing custom storage and rewrite the current map
        ArrayList<String> customToStore = new ArrayList<>();
        // The entries are written in HashMap iteration order, so which entry is dropped at the
        // limit is not fixed.
        for (Drug customDrug: customDrugs.values()) {
            customToStore.add(customDrug.encodeAsCustomDrug());
        }
        storeCustomDrugs(customToStore);
    }

    private ArrayList<String> loadPreviousCustomDrug () {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String customDrugList = defaultSharedPreferences.getString("customDrugList", null);
        if (customDrugList == null) {
            return new ArrayList<>();
        }

        // split() takes a regex, so the bar must be escaped. Encoded custom drugs must not contain
        // '|'.
        String[] customDrug = customDrugList.split("\\|");
        List<String> customDrugs = Arrays.asList(customDrug);
        return new ArrayList<>(customDrugs);
    }

    private void storeCustomDrugs (ArrayList<String> drugList) {
        // Limit stored drugs to 20
        if (drugList.size() > 20) {
            // Delete the last element
            drugList.remove(drugList.size() - 1);
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String csv = TextUtils.join("|", drugList);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString("customDrugList", csv);
        editor.apply();
    }

    private Map<String, Drug> getPreviousCustomDrugsMap () {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String customDrugList = defaultSharedPreferences.getString("customDrugList", null);
        if (customDrugList == null) {
            return new HashMap<>();
        }

        String[] customDrug = customDrugList.split("\\|");
        Map<String, Drug> customDrugs = new HashMap<>();
        for (String drug: customDrug) {
            // Each custom drug starts as a clone of drug id 1 and is then overwritten from its
            // encoded string. When names repeat, the later entry wins.
            Drug drugObject = DrugsDB.getInstance(null).getDrugById(1).clone();
            drugObject.decodeAsCustomDrug(drug);
            customDrugs.put(drugObject.getDrugName(), drugObject);
        }
        return customDrugs;
    }

    private int setDurationForProlonged (HorsePendingAdminDrug drug) {
        // Prolonged codes 1 and 2 map to fixed durations; any other value gives 0.
        if (drug.getProlonged() == 1) {
            return 4000;
        } else if (drug.getProlonged() == 2) {
            return 400;
        }

        return 0;
    }

    private String detectionText (int detectionPeriod) {
        // Codes 1 to 5 map to labels; any other value gives an empty string.
        switch (detectionPeriod) {
            case 1:
                return getString(R.string.detection_time);
            case 2:
                return getString(R.string.restricted_admin);
            case 3:
                return getString(R.string.stand_down);
            case 4:
                return getString(R.string.vets_list_minimum);
            case 5:
                return getString(R.string.last_admin_time);

            default: return "";
        }
    }

    private void handleDrugAdministeredRecordNotes () {
        handleDrugAdministered(true);
    }

    private void handleDrugAdministeredWithoutNotes () {
        handleDrugAdministered(false);
    }

    private void handleDrugAdministered (boolean recordNote) {
        // From the repro flow the screen stays open for further treatments, and the note is kept
        // only when recordNote is set. Otherwise the activity closes.
        if (fromRepro) {
            if (recordNote) {
                treatmentNotes.add(selectedHorsePendingAdminDrug.noteString(selectedDrug));
            }
            showPreviouslyDrugsLayout();
            refreshPreviouslyGivenDrugs();
            Toast.makeText(activity, activity.getString(R.string.treatment_saved), Toast.LENGTH_LONG).show();
            drugAdministered = false;
        } else {
            Toast.makeText(activity, activity.getString(R.string.treatment_saved), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }


}
