/*
 * Collects an ovary's follicle sizes and activity through three activity toggles, nine preset size
 * buttons, a typed custom size, four exact-size fields and a mm/cm/exact unit selector. The chosen
 * unit is saved in the default SharedPreferences under "unitsPreference", restored in onCreateView
 * and onResume, and passed to the SizeTabInterface callback, which also hears each activity button
 * press. getSizes and getExactSizes read the inputs back as integer lists, with preset and custom
 * sizes always converted to mm. setDonor has an effect only if it is called before onCreateView,
 * because the donor flag is read there just once.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.repro.CyclicButtonGroup;
import com.melromex.equitrace.repro.CyclicOutlineButton;
import com.melromex.equitrace.repro.ToggleButtonGroup;
import com.melromex.equitrace.repro.ToggleButtonGroupCallback;
import com.melromex.equitrace.repro.terms.TermsDB;

import java.util.ArrayList;
import java.util.Locale;

public class SizeTabFragment extends Fragment implements ToggleButtonGroupCallback {

    private View view;
    /**
     * Zero means no activity toggle is selected; otherwise this holds one of the three Follicle
     * activity constants.
     */
    private int activity = 0;
    /**
     * Custom size in whole mm. The text watcher updates it as the user types, and getSizes
     * recomputes it from the field text.
     */
    private int customSize;
    private boolean isDonor;
    private TermsDB termsDB;
    /**
     * Current unit mode, kept in step with the checked segment by updateUnitsWithSelectedUnit.
     */
    private Follicle.Units units;

    private SizeTabInterface callback;

    private LinearLayoutCompat layoutNumberOfFollicles;
    private LinearLayoutCompat layoutMultipleFollicles;
    private EditText editTextNumberOfFollicles;
    private EditText editTextExactOne;
    private EditText editTextExactTwo;
    private EditText editTextExactThree;
    private EditText editTextExactFour;
    private EditText editTextFollicleEnter;
    private ToggleButtonGroup toggleButtonGroup;
    private CyclicButtonGroup cyclicButtonGroup;
    private SegmentedGroup segmentedGroup;

    /**
     * Preset sizes in mm, index-aligned with the nine cyclic buttons in the order onCreateView
     * adds them. getSizes maps selected indices through this array, and in cm mode the titles show
     * each value divided by ten, e.g. 25 becomes "2.5".
     */
    int amounts[] = new int[]{15, 20, 25, 30, 35, 40, 45, 50, 55};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_size_tab, container, false);

        termsDB = TermsDB.getInstance();

        ArrayList<Button> buttons = new ArrayList<>();
        // Order matters because setSizeUI selects indices 0, 1 and 2 for no activity, multiple
        // small follicles and multiple follicles.
        buttons.add((Button) view.findViewById(R.id.button_no_activiy));
        buttons.add((Button) view.findViewById(R.id.button_multiple_small_follicles));
        buttons.add((Button) view.findViewById(R.id.button_multiple_follicles));
        toggleButtonGroup = new ToggleButtonGroup(buttons);
        toggleButtonGroup.setCallback(this);

        ArrayList<CyclicOutlineButton> cycs = new ArrayList<>();
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.fifteen));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.twenty));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.twentyfive));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.thirty));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.thirtyfive));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.forty));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.fortyfive));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.fifty));
        cycs.add((CyclicOutlineButton) view.findViewById(R.id.fiftyfive));

        cyclicButtonGroup = new CyclicButtonGroup(cycs);

        editTextFollicleEnter = view.findViewById(R.id.follicle_enter);
        editTextFollicleEnter.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only edits made while the field has focus count. toggleGroupButtonPressed
                    // clears focus before emptying the field so that its clear is ignored here.
                    if (editTextFollicleEnter.hasFocus()) {
                        // Clearing the field leaves the toggles alone, and setSize ignores empty
                        // text; getSizes drops the custom size when it finds the field empty.
                        if (!s.toString().equals("")) {
                            clearToggleButtonGroup();
                        }
                        try {
                            setSize(editTextFollicleEnter.getText().toString());
                        } catch (NumberFormatException e) {
                            // An incomplete number such as "." or "-" is parsed once more is typed.
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
        );

        segmentedGroup = view.findViewById(R.id.segmentedGroupUnits);
        // The listener uses editTextFollicleEnter and cyclicButtonGroup, so it is registered only
        // after both are set up, and before the preference is checked so that check can apply
        // titles and visibility.
        segmentedGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> updateUnitsWithSelectedUnit(view, checkedId));

        units = getUnitPreference();
        setSegmentedGroup(getUnitPreference());

        layoutMultipleFollicles = view.findViewById(R.id.layout_multiple_follicles);
        // Donors see the follicle-count field in place of the multiple-follicles layout.
        layoutMultipleFollicles.setVisibility(isDonor ? View.GONE : View.VISIBLE);

        layoutNumberOfFollicles = view.findViewById(R.id.layout_number_of_follicles);
        layoutNumberOfFollicles.setVisibility(isDonor ? View.VISIBLE : View.GONE);

        editTextNumberOfFollicles = view.findViewById(R.id.edittext_number_of_follicles);
        editTextExactOne = view.findViewById(R.id.edittext_follicle_one);
        editTextExactTwo = view.findViewById(R.id.edittext_follicle_two);
        editTextExactThree = view.findViewById(R.id.edittext_follicle_three);
        editTextExactFour = view.findViewById(R.id.edittext_follicle_four);

        setupTerms(view);

        return view;
    }

    public void setupTerms(View v) {
        // SET UP THE TERMS
        Button buttonNoActivity = v.findViewById(R.id.button_no_activiy);
        Button buttonMulitpleSmallFollicles = v.findViewById(R.id.button_multiple_small_follicles);
        Button buttonMultipleFollicles = v.findViewById(R.id.button_multiple_follicles);

        buttonNoActivity.setText(termsDB.getTerm("Repro U/S", "No Activity"));
        buttonMulitpleSmallFollicles.setText(termsDB.getTerm("Repro U/S", "Multiple Small Follicles"));
        buttonMultipleFollicles.setText(termsDB.getTerm("Repro U/S", "Multiple Follicles"));
    }

    public void updateScreen(Follicle follicle) {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checking the matching segment lets the listener apply the stored unit when it differs
        // from the one in use.
        if (units != getUnitPreference()) {
            setSegmentedGroup(getUnitPreference());
        }
    }

    public void setCallback(SizeTabInterface callback) {
        this.callback = callback;
    }

    private void updateSizeButtonsVisibility(Follicle follicle) {
        // Index 1 shows the no-activity and multiple-small buttons and hides multiple-follicles;
        // other indices do the reverse. INVISIBLE keeps their layout space.
        view.findViewById(R.id.button_no_activiy).setVisibility(follicle.getIndex() == 1 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.button_multiple_small_follicles).setVisibility(follicle.getIndex() == 1 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.button_multiple_follicles).setVisibility(follicle.getIndex() == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    public void updateUnitsVisibility(int numberOfFollicles) {
        // With more than one follicle the unit selector is removed from the layout.
        segmentedGroup.setVisibility(numberOfFollicles > 1 ? View.GONE : View.VISIBLE);
    }

    public int getOvaryActivity() {
        return activity;
    }

    public Follicle.Units getUnits() {
        return units;
    }

    private void updateUnitsWithSelectedUnit(View view, int checkedId) {
        if (checkedId == R.id.mm) {
            for (int i = 0; i < cyclicButtonGroup.getButtonCount(); i++) {
                // Integer titles, e.g. "15" through "55".
                cyclicButtonGroup.updateButtonTitle(i, String.format(Locale.getDefault(), "%d", amounts[i]));
            }
            view.findViewById(R.id.topSizes).setVisibility(View.VISIBLE);
            view.findViewById(R.id.exactSizes).setVisibility(View.INVISIBLE);
            units = Follicle.Units.MM;
            // units is already set to MM here, so if the field has focus the watcher re-parses the
            // rewritten text as mm and customSize stays the same.
            if (editTextFollicleEnter.length() > 0) {
                editTextFollicleEnter.setText(String.format(Locale.getDefault(), "%d", customSize));
            }
        } else if (checkedId == R.id.cm) {
            for (int i = 0; i < cyclicButtonGroup.getButtonCount(); i++) {
                // Titles use the default locale, so they may show a decimal comma.
                cyclicButtonGroup.updateButtonTitle(i, String.format(Locale.getDefault(), "%.1f", ((float) amounts[i]) / 10.0f));
            }
            view.findViewById(R.id.topSizes).setVisibility(View.VISIBLE);
            view.findViewById(R.id.exactSizes).setVisibility(View.INVISIBLE);
            units = Follicle.Units.CM;
            if (editTextFollicleEnter.length() > 0) {
                // Locale.US keeps a '.' decimal point so Double.parseDouble can read the text
                // back. For example, customSize 25 is written as "2.5", which is parsed as 2.5 *
                // 10 = 25.
                editTextFollicleEnter.setText(String.format(Locale.US, "%.1f", (float) customSize / 10.0f));
            }
        } else {
            view.findViewById(R.id.topSizes).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.exactSizes).setVisibility(View.VISIBLE);
            // Exact mode leaves the custom field and customSize as they are.
            units = Follicle.Units.EXACT;
        }
        // The callback and the saved preference are updated on every unit change, including ones
        // caused by a programmatic check.
        if (callback != null) {
            callback.unitsChanged(units);
        }

        saveUnitPreference(units);
    }

    private void clearToggleButtonGroup() {
        toggleButtonGroup.clearSelected();
    }

    private void clearCustomFollicleText() {
        editTextFollicleEnter.setText("");
    }

    private void clearExactValues() {
        editTextExactOne.setText("");
        editTextExactTwo.setText("");
        editTextExactThree.setText("");
        editTextExactFour.setText("");
    }

    @Override
    public void toggleGroupButtonPressed(int buttonClickedId) {
        // Focus is cleared first so that clearing the text does not go through the watcher.
        editTextFollicleEnter.clearFocus();
        clearCustomFollicleText();
        clearExactValues();
        setOvaryActivity(buttonClickedId);
    }

    public void setOvaryActivity(int buttonClickedId) {

        if (callback != null) {
            // The callback receives the raw button id, before activity is updated.
            callback.sizeSelected(buttonClickedId);
        }

        if (buttonClickedId == R.id.button_no_activiy) {
            // Pressing the selected button again turns it off, e.g. NO_ACTIVITY followed by a
            // second no-activity press gives 0.
            activity = activity == Follicle.NO_ACTIVITY ? 0 : Follicle.NO_ACTIVITY;
        } else if (buttonClickedId == R.id.button_multiple_small_follicles) {
            activity = activity == Follicle.MULTIPLE_SMALL_FOLLICLES ? 0 : Follicle.MULTIPLE_SMALL_FOLLICLES;
        } else if (buttonClickedId == R.id.button_multiple_follicles) {
            activity = activity == Follicle.MULTIPLE_FOLLICLES ? 0 : Follicle.MULTIPLE_FOLLICLES;
        }

        // Sizes are hidden only when no activity has just been turned on. Any other press,
        // including turning no activity off, shows them again.
        hideCyclicLayouts(buttonClickedId == R.id.button_no_activiy && activity == Follicle.NO_ACTIVITY);
    }

    private void hideCyclicLayouts(boolean hide) {
        if (hide) {
            view.findViewById(R.id.topSizes).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.exactSizes).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.segmentedGroupUnits).setVisibility(View.INVISIBLE);
            cyclicButtonGroup.clearSelected();
        } else {
            // The saved unit is applied explicitly, because re-checking a segment that is already
            // checked may not fire the listener. This restores the title and visibility state of
            // topSizes and exactSizes.
            setSegmentedGroup(getUnitPreference());
            updateUnitsWithSelectedUnit(view, segmentedGroup.getCheckedRadioButtonId());
            view.findViewById(R.id.segmentedGroupUnits).setVisibility(View.VISIBLE);
        }
    }

    public void setSize(String size) {
        // Empty text is ignored and customSize keeps its previous value. Text that does not parse
        // throws NumberFormatException to the caller.
        if (size.length() > 0) {
            Double amount = Double.parseDouble(size);
            if (this.units.equals(Follicle.Units.CM)) {
                // A cm value is scaled to mm and then truncated, e.g. "2.75" gives 27.5 and then
                // 27. Exact mode treats the number as mm.
                amount = amount * 10;
            }
            customSize = amount.intValue();
        }
    }

    public void setSizeUI() {
        // Clearing to empty text leaves the toggles and customSize as they are, even if the
        // watcher runs.
        clearCustomFollicleText();

        // Activity 0 matches no branch, so no toggle is selected.
        if (activity == Follicle.NO_ACTIVITY) {
            toggleButtonGroup.setSelected(0);
        } else if (activity == Follicle.MULTIPLE_SMALL_FOLLICLES) {
            toggleButtonGroup.setSelected(1);
        } else if (activity == Follicle.MULTIPLE_FOLLICLES) {
            toggleButtonGroup.setSelected(2);
        }
    }


    /**
     * Returns sizes in mm. In exact mode the exact fields are returned in field order, unsorted
     * and unconverted. Otherwise the selected buttons plus any positive size typed in the custom
     * field are returned largest first, with duplicates kept, e.g. 30 and a typed 30 both appear.
     */
    public ArrayList<Integer> getSizes() {
        ArrayList<Integer> result = new ArrayList<>();

        if (this.units == Follicle.Units.EXACT) {
            result = getExactSizes();
        } else {
            ArrayList<Integer> amounts = new ArrayList<>();
            // getSelected yields indices into the amounts field. The local list of the same name
            // shadows that field, so it is reached through this.amounts.
            for (Integer i : cyclicButtonGroup.getSelected()) {
                amounts.add(this.amounts[i]);
            }
            Double minorAxis;
            // customSize is rebuilt from the text rather than taken from the watcher, because text
            // set while the field had no focus never reached setSize. Unparsable text throws
            // NumberFormatException here.
            if (editTextFollicleEnter.getText().length() > 0) {
                minorAxis = Double.parseDouble(editTextFollicleEnter.getText().toString());
                if (this.units.equals(Follicle.Units.CM)) {
                    minorAxis = minorAxis * 10;
                }
                customSize = minorAxis.intValue();
            } else {
                // An empty field sets the custom size to zero, and the check below then drops it.
                customSize = 0;
            }

            if (customSize > 0) {
                amounts.add(customSize);
            }

            // Largest size first
            amounts.sort((o1, o2) -> o2 - o1);

            result = amounts;
        }

        return result;
    }

    public ArrayList<Integer> getExactSizes() {
        ArrayList<Integer> result = new ArrayList<>();

        // Empty fields are skipped, so list positions do not match field positions. For example,
        // filling only fields two and four gives a two-element list. Text that is not a whole
        // number throws NumberFormatException.
        if (editTextExactOne.length() > 0) {
            result.add(Integer.parseInt(((EditText) view.findViewById(R.id.edittext_follicle_one)).getText().toString()));
        }
        if (editTextExactTwo.length() > 0) {
            result.add(Integer.parseInt(((EditText) view.findViewById(R.id.edittext_follicle_two)).getText().toString()));
        }
        if (editTextExactThree.length() > 0) {
            result.add(Integer.parseInt(((EditText) view.findViewById(R.id.edittext_follicle_three)).getText().toString()));
        }
        if (editTextExactFour.length() > 0) {
            result.add(Integer.parseInt(((EditText) view.findViewById(R.id.edittext_follicle_four)).getText().toString()));
        }

        return result;
    }

    public void setDonor(boolean donor) {
        isDonor = donor;
    }

    public int getFollicleCount() {
        // An empty field counts as zero follicles, while non-numeric text throws
        // NumberFormatException.
        if (editTextNumberOfFollicles.length() > 0) {
            return Integer.parseInt(editTextNumberOfFollicles.getText().toString());
        }

        return 0;
    }

    public void saveUnitPreference(Follicle.Units units) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String unit = units.equals(Follicle.Units.CM) ? "CM" : "MM";
        // Any unit other than CM or EXACT is stored as "MM".
        unit = units.equals(Follicle.Units.EXACT) ? "EXACT" : unit;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("unitsPreference", unit);
        ed.apply();
    }

    public Follicle.Units getUnitPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key and any unrecognised string both read as MM.
        String unit = prefs.getString("unitsPreference", "MM");

        if (unit.equals("CM")) {
            return Follicle.Units.CM;
        } else if (unit.equals("EXACT")) {
            return Follicle.Units.EXACT;
        }

        return Follicle.Units.MM;
    }

    public void setSegmentedGroup(Follicle.Units units) {
        if (units.equals(Follicle.Units.MM)) {
            segmentedGroup.check(R.id.mm);
        } else if (units.equals(Follicle.Units.CM)) {
            segmentedGroup.check(R.id.cm);
        } else if (units.equals(Follicle.Units.EXACT)) {
            // Only these three units are handled; any other value leaves the checked segment
            // unchanged.
            segmentedGroup.check(R.id.exact);
        }
    }

    public int getSegmentedGroupIdForUnit(Follicle.Units units) {
        if (units.equals(Follicle.Units.MM)) {
            return R.id.mm;
        } else if (units.equals(Follicle.Units.CM)) {
            return R.id.cm;
        }

        // Every unit other than MM and CM maps to the exact segment.
        return R.id.exact;
    }
}
