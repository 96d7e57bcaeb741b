/*
 * Records a foal alarm step: whether an alarm was placed, which alarm and which suture were used,
 * and a free-text description, and `generateNote` turns these into one comma-separated sentence.
 * The alarm and suture boxes suggest names read from default shared preferences, where each list
 * is kept as one "|"-joined string. Only `generateNote` calls `getAndStorePreviousAlarmsUsed` and
 * `getAndStorePreviousSuturesUsed`, so building a note is also what moves the entered names to the
 * front of their lists and saves them. `onCreateView` must have run before `alarmPlaced`,
 * `checkAlarmPlaced` or `generateNote`, since all three read views bound there.
 */
package com.melromex.equitrace.repro.latepregnancy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FoalAlarmFragment extends Fragment {

    /**
     * The pager that the treatments control switches; the no-argument constructor sets it to null.
     */
    private final ViewPager2 parentViewPager2;

    private DateTimeUtils dateTimeUtils;

    private ToggleButton toggleButtonPlaced;
    private EditText editTextFoalAlarm;

    private AutoCompleteTextView autoCompleteTextViewAlarm;
    /**
     * Loaded in `onCreateView` and given to the suggestion adapter, then reordered and passed to
     * storage each time a note includes an alarm name.
     */
    private ArrayList<String> alarmUsedList;

    private AutoCompleteTextView autoCompleteTextViewSuture;
    private ArrayList<String> suturesUsedList;

    /**
     * Leaves `parentViewPager2` null and `dateTimeUtils` unset.
     */
    public FoalAlarmFragment(){
        this.parentViewPager2 = null;
    }

    /**
     * The activity is used only to build `DateTimeUtils`.
     */
    public FoalAlarmFragment(FragmentActivity parentActivity, ViewPager2 viewPager2) {
        this.parentViewPager2 = viewPager2;

        dateTimeUtils = new DateTimeUtils(parentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_foal_alarm, container, false);

        toggleButtonPlaced = view.findViewById(R.id.toggle_foal_alarm_placed);

        autoCompleteTextViewAlarm = view.findViewById(R.id.alarm_autocomplete);
        // The list must be loaded before the adapter is built, because the adapter is created over
        // this same list.
        alarmUsedList = loadPreviousAlarmsUsed();
        ArrayAdapter<String> alarmAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, alarmUsedList);
        autoCompleteTextViewAlarm.setAdapter(alarmAdapter);

        autoCompleteTextViewSuture = view.findViewById(R.id.suture_autocomplete);
        suturesUsedList = loadPreviousSuturesUsed();
        ArrayAdapter<String> sutureAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, suturesUsedList);
        autoCompleteTextViewSuture.setAdapter(sutureAdapter);

        editTextFoalAlarm = view.findViewById(R.id.foal_alarm_description);

        // Jumps the parent pager to page 1.
        view.findViewById(R.id.foal_alarm_treatments).setOnClickListener(v -> {
            parentViewPager2.setCurrentItem(1);
        });

        return view;
    }

    public boolean alarmPlaced() {
        return toggleButtonPlaced.isChecked();
    }

    /**
     * Lets code outside the fragment tick the placed toggle; it needs the view to exist.
     */
    public void checkAlarmPlaced() {
        toggleButtonPlaced.setChecked(true);
    }

    /**
     * Returns an empty list when the key has never been written; otherwise splits on "|", so
     * stored "A|B" gives [A, B, -]. An entry that itself contains "|" comes back as separate
     * entries.
     */
    private ArrayList<String> loadPreviousAlarmsUsed() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String spContent =mPrefs.getString("previousAlarmsUsed", null);
        if (spContent == null) {
            return new ArrayList<>();
        }

        String[] tabStr = spContent.split("\\|");
        ArrayList<String> contentsStr = new ArrayList<String>(Arrays.asList(tabStr));

        // Append a placeholder entry
        if (contentsStr.size() < 8) {
            contentsStr.add("-");
        }

        return contentsStr;
    }

    /**
     * Returns "" for empty input without touching storage; otherwise returns the typed text after
     * saving it as the newest suggestion.
     */
    private String getAndStorePreviousAlarmsUsed() {
        String alarmUsedInput = autoCompleteTextViewAlarm.getText().toString();
        if (alarmUsedInput == null || alarmUsedInput.length() == 0) {
            return "";
        }

        // Remove alarm if previously added to not have duplicates
        for (int i = 0; i < alarmUsedList.size(); i++) {
            // Only the first case-insensitive match is removed, and the newly typed spelling is
            // kept, so [Alarm X, -] with input "alarm x" becomes [alarm x, -].
            if (alarmUsedList.get(i).compareToIgnoreCase(alarmUsedInput) == 0) {
                alarmUsedList.remove(i);
                break;
            }
        }

        // Add to front of list
        alarmUsedList.add(0, alarmUsedInput);

        // Store the updated list
        storePreviousAlarmsUsed(alarmUsedList);

        return alarmUsedInput;
    }


    /**
     * At most one item, the last, is removed, and only when more than 4 entries are present: [D,
     * A, B, C, -] becomes [D, A, B, C] and is saved as "D|A|B|C". `apply` writes asynchronously.
     */
    private void storePreviousAlarmsUsed(ArrayList<String> spList) {

        if (spList.size() > 4) {
            spList.remove(spList.size() - 1); // Drop the last item
        }
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String saveStr = TextUtils.join("|", spList);

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("previousAlarmsUsed", saveStr);
        ed.apply();
    }

    /**
     * Same scheme as `loadPreviousAlarmsUsed`, under the suture key.
     */
    private ArrayList<String> loadPreviousSuturesUsed() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String spContent =mPrefs.getString("previousSuturesUsed", null);
        if (spContent == null) {
            return new ArrayList<>();
        }

        String[] tabStr = spContent.split("\\|");
        ArrayList<String> contentsStr = new ArrayList<String>(Arrays.asList(tabStr));

        // Append a placeholder entry
        if (contentsStr.size() < 8) {
            contentsStr.add("-");
        }

        return contentsStr;
    }

    /**
     * Same move-to-front and save as the alarm version, applied to the suture list and key.
     */
    private String getAndStorePreviousSuturesUsed() {
        String sutureUsedInput = autoCompleteTextViewSuture.getText().toString();
        if (sutureUsedInput == null || sutureUsedInput.length() == 0) {
            return "";
        }

        // Remove suture if previously added to not have duplicates
        for (int i = 0; i < suturesUsedList.size(); i++) {
            if (suturesUsedList.get(i).compareToIgnoreCase(sutureUsedInput) == 0) {
                suturesUsedList.remove(i);
                break;
            }
        }

        // Add to front of list
        suturesUsedList.add(0, sutureUsedInput);

        // Store the updated list
        storePreviousSuturesUsed(suturesUsedList);

        return sutureUsedInput;
    }


    /**
     * Same trimming and saving as `storePreviousAlarmsUsed`, under the suture key.
     */
    private void storePreviousSuturesUsed(ArrayList<String> spList) {

        if (spList.size() > 4) {
            spList.remove(spList.size() - 1); // Drop the last item
        }
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String saveStr = TextUtils.join("|", spList);

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString("previousSuturesUsed", saveStr);
        ed.apply();
    }


    /**
     * Every call with text in the boxes saves the names again, so repeated calls reorder and
     * rewrite the stored lists. Example: toggle on, alarm "A", suture "S", no description gives "A
     * <placed>, <using> S <suture>", with the final comma removed.
     */
    public String generateNote() {

        StringBuilder sb = new StringBuilder();

        if (toggleButtonPlaced.isChecked()) {
            // The alarm name is used only when the toggle is on; otherwise it is neither written
            // nor saved.
            if (autoCompleteTextViewAlarm.getText().length() > 0) {
                sb.append(getAndStorePreviousAlarmsUsed());
                sb.append(" ");
            }
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.foal_alarm_placed));
            sb.append(",");
        }

        // The suture clause does not depend on the toggle; it is preceded by a space only if
        // something was already written.
        if (autoCompleteTextViewSuture.getText().length() > 0) {
            sb.append( sb.length() > 0 ? " " : "");
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.using));
            sb.append(" ");
            sb.append(getAndStorePreviousSuturesUsed());
            sb.append(" ");
            sb.append(LanguageUtils.getFarmLocalisedString(getActivity(), R.string.suture));
            sb.append(",");
        }

        if (editTextFoalAlarm.getText().length() > 0) {
            sb.append(sb.length() > 0 ? " " : "");
            sb.append(editTextFoalAlarm.getText().toString());
        }

        // Only one trailing comma is removed, which covers the case where no description follows.
        if (sb.toString().endsWith(",")) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

}
