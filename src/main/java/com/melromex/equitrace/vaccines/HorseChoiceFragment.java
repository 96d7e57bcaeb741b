/*
 * Lets the user pick horses from the farm's horse list. The list can be narrowed by an age-group
 * filter, a sex filter, one of four sort keys and free-text search. Chosen horses are appended to
 * a list the host supplies through setHorseArrayList, and tracked in a set so they drop out of the
 * candidates. onCreateView loads every horse, gives each one its current location string and wires
 * the toggle buttons. Every filter, sort, search or selection change calls checkForMatches, which
 * rebuilds the candidate list from HorseDB. The host must call setParent and setHorseArrayList
 * before the user adds horses or presses done.
 */
package com.melromex.equitrace.vaccines;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melromex.equitrace.Drug;
import com.melromex.equitrace.DrugsDB;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HorseChoiceFragment extends Fragment {

    /**
     * Mirrors selectedHorses for fast membership checks. checkForMatches uses it to leave out
     * horses already chosen.
     */
    private Set<Horse> selectedHorseSet;
    private ArrayList<Horse> selectedHorses;
    private ListView horseListView;
    private HorseListAdapter horseListAdapter;
    /**
     * The adapter holds this exact list object. checkForMatches clears and refills it in place
     * rather than replacing it.
     */
    private ArrayList<Horse> matchingHorses;
    private UserDetails userDetails;
    private static final int HORSE_FIELD = 8;
    private VaccinesActivity parent;
    /**
     * Holds the highlighted age button, or null for no age filter. checkForMatches compares it by
     * identity with the button views. selectedFilter2 plays the same role for sex, and
     * selectedSort for sorting.
     */
    private Button selectedFilter;
    private Button selectedFilter2;
    private Button selectedSort;
    private Map<String,Drug> drugsByName = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.vaccine_horse_fragment, container, false);

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        drugsByName = DrugsDB.getInstance(getActivity()).getAllVaccinesByName();
        // These are reset on each view creation, so a new view starts with no filter, no sort and
        // no horses excluded.
        selectedFilter = null;
        selectedFilter2 = null;
        selectedSort = null;
        selectedHorseSet = new HashSet<>();
        ArrayList<String> vaccineNames = new ArrayList<>(drugsByName.keySet());
        Collections.sort(vaccineNames);

        userDetails = UserDetails.getInstance();

        // age filters
        OnClickListener setSelectedFilter = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the highlighted button again makes setSelectedButton return false, which
                // clears the filter. Tapping foals then foals leaves no age filter, while tapping
                // foals then yearlings moves the filter to yearlings.
                if (setSelectedButton(selectedFilter, (Button) view))
                    selectedFilter = (Button) view;
                else
                    selectedFilter = null;
                checkForMatches();
            }
        };
        root.findViewById(R.id.foals).setOnClickListener(setSelectedFilter);
        root.findViewById(R.id.yearlings).setOnClickListener(setSelectedFilter);
        root.findViewById(R.id.twoyolds).setOnClickListener(setSelectedFilter);
        root.findViewById(R.id.threeyolds).setOnClickListener(setSelectedFilter);

        // sex filters
        OnClickListener selectedFilter = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setSelectedButton(selectedFilter2, (Button)view))
                    selectedFilter2 = (Button)view;
                else
                    selectedFilter2 = null;
                checkForMatches();
            }
        };
        root.findViewById(R.id.males).setOnClickListener(selectedFilter);
        root.findViewById(R.id.geldings).setOnClickListener(selectedFilter);
        root.findViewById(R.id.females).setOnClickListener(selectedFilter);

        // sorting
        OnClickListener sortClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setSelectedButton(selectedSort, (Button) view))
                    selectedSort = (Button) view;
                else
                    selectedSort = null;
                checkForMatches();
            }
        };
        root.findViewById(R.id.name).setOnClickListener(sortClick);
        root.findViewById(R.id.dam).setOnClickListener(sortClick);
        root.findViewById(R.id.year).setOnClickListener(sortClick);
        root.findViewById(R.id.stall).setOnClickListener(sortClick);

        // Arrays.asList is copied into a new ArrayList, so clearing matchingHorses later never
        // touches the array from HorseDB.
        Horse[] matchingHorseArray = HorseDB.getInstance().getHorseArray();
        HorseDrugDB drugDB = HorseDrugDB.getInstance();
        drugDB.loadHorseLocationsForFarm(userDetails.getFarmCode());
        // Every horse gets a location string, which is empty when no current location is found.
        // Search and the stall sort call length() and toLowerCase() on it.
        for (Horse h : matchingHorseArray)
        {
            HorseLocation horseLoc = drugDB.getCurrentHorseLocation(h.getMicrochip());
            if (horseLoc != null)
                h.setLocation(null != horseLoc ? horseLoc.asString(false) : "");
            else
                h.setLocation(null != horseLoc ? horseLoc.asString(false) : "");
        }
        matchingHorses = new ArrayList<>(Arrays.asList(matchingHorseArray));
        // The adapter is given this fragment, so rows can call back into it, for example through
        // addHorse.
        horseListAdapter = new HorseListAdapter(getActivity(), HORSE_FIELD, matchingHorses, this);
        horseListView = root.findViewById(R.id.horseList);
        horseListView.setAdapter(horseListAdapter);

        root.findViewById(R.id.add_horse_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires setParent to have been called, otherwise parent is null here.
                parent.showConfirmation();
            }
        });

        root.findViewById(R.id.add_all_horses).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HorseDB horseDB = HorseDB.getInstance();
                // Only the horses currently shown, after filters and search, are added. Those
                // already chosen are skipped, so nothing is added twice. The candidate list is not
                // rebuilt here before the confirmation is shown.
                for (Horse h : matchingHorses) {
                    if (selectedHorseSet.contains(h))
                        continue;
                    selectedHorses.add(h);
                    selectedHorseSet.add(h);
                }
                parent.showConfirmation();
            }
        });

        final EditText search = root.findViewById(R.id.horseSearchBox);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter runs again on every keystroke. The search text is read from the box
                // inside checkForMatches, not taken from s.
                checkForMatches();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ((LinearLayout) getView().findViewById(R.id.buttons)).setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                ((LinearLayout) getView().findViewById(R.id.confirmButtons)).setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clearing focus here also fires the focus listener, which brings the button rows
                // back. Returning false lets the default Done handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    clearSearchFocus();
                return false;
            }
        });

        return root;
    }

    public void clearSearchFocus() {
        // close the keyboard and clear the focus
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getActivity().getCurrentFocus();
        // If nothing has focus, the method returns before clearing the search box's focus.
        if (focusView == null)
            return;
        IBinder token = focusView.getWindowToken();
        // The keyboard is hidden using the window token of the focused view.
        inputMethodManager.hideSoftInputFromWindow(token , 0);

        EditText inputText = getView().findViewById(R.id.horseSearchBox);
        inputText.clearFocus();
    }

    /**
     * The horse goes into both the list and the set. The rebuild that follows drops it from the
     * candidates, and the done button is made visible.
     */
    public void addHorse(Horse horse) {
        selectedHorses.add(horse);
        selectedHorseSet.add(horse);
        checkForMatches();
        getView().findViewById(R.id.add_horse_done).setVisibility(View.VISIBLE);
    }

    private void checkForMatches() {
        // The rebuild starts from every horse in HorseDB, not from the current list. Clearing a
        // filter or shortening the search therefore brings horses back.
        Horse[] horseArray = HorseDB.getInstance().getHorseArray();
        View v = getView();

        matchingHorses.clear();
        String searchString = ((EditText) v.findViewById(R.id.horseSearchBox)).getText().toString();
        for (Horse h : horseArray) {
            // if in list, skip
            if (selectedHorseSet.contains(h))
                continue;
            // apply the filter
            double age = h.getAge(false);
            // The age buckets below are: foals under 1, yearlings 1 to under 2, two-year-olds 2 to
            // under 3, and three-year-olds 3 and up. For example, age 2.5 passes only the
            // two-year-olds filter.
            int sex = h.getSexAsInt();

            if (v.findViewById(R.id.foals) == selectedFilter && age >= 1)
                continue;
            if (v.findViewById(R.id.yearlings) == selectedFilter && (age < 1 || age >= 2))
                continue;
            if (v.findViewById(R.id.twoyolds) == selectedFilter && (age < 2 || age >= 3))
                continue;
            if (v.findViewById(R.id.threeyolds) == selectedFilter && age < 3)
                continue;

            // The sex buttons accept sex codes 1 (males), 3 (geldings) and 2 (females), as
            // returned by getSexAsInt.
            if (v.findViewById(R.id.males) == selectedFilter2 && !(sex == 1))
                continue;
            if (v.findViewById(R.id.geldings) == selectedFilter2 && !(sex == 3))
                continue;
            if (v.findViewById(R.id.females) == selectedFilter2 && !(sex == 2))
                continue;

            // match search string and add
            if (searchString.length() == 0) {
                matchingHorses.add(h);
                continue;
            }
            // Search is a case-insensitive substring match tried on name, sire, dam, location and
            // brand in turn. The first field that matches adds the horse once. Each of these
            // getters must return non-null, since length() is called on them.
            if (h.getName().length() > 0 && h.getName().length() >= searchString.length() && h.getName().length() > 0 && h.getName().toLowerCase().contains(searchString.toLowerCase()))
                matchingHorses.add(h);
            else if (h.getSire().length() > 0 && h.getSire().length() >= searchString.length() && h.getSire().length() > 0 && h.getSire().toLowerCase().contains(searchString.toLowerCase()))
                matchingHorses.add(h);
            else if (h.getDam().length() > 0 && h.getDam().length() >= searchString.length() && h.getDam().length() > 0 && h.getDam().toLowerCase().contains(searchString.toLowerCase()))
                matchingHorses.add(h);
            else if (h.getLocation().length() > 0 && h.getLocation().length() >= searchString.length() && h.getLocation().length() > 0 && h.getLocation().toLowerCase().contains(searchString.toLowerCase()))
                matchingHorses.add(h);
            else if (h.getBrand().length() > 0 && h.getBrand().length() >= searchString.length() && h.getBrand().length() > 0 && h.getBrand().toLowerCase().contains(searchString.toLowerCase()))
                matchingHorses.add(h);
        }

        // sort the list
        if (v.findViewById(R.id.name) == selectedSort)
            matchingHorses.sort(new Comparator<Horse>() {
                @Override
                public int compare(Horse h1, Horse h2) {
                    return h1.getName().compareToIgnoreCase(h2.getName());
                }
            });
        if (v.findViewById(R.id.dam) == selectedSort)
            matchingHorses.sort(new Comparator<Horse>() {
                @Override
                public int compare(Horse h1, Horse h2) {
                    // Horses with an empty dam go last. For example, dams "", "Ava", "bella" sort
                    // as Ava, bella, "".
                    if (h1.getDam().length() == 0 && h2.getDam().length() == 0)
                        return 0;
                    if (h2.getDam().length() == 0)
                        return -1;
                    if (h1.getDam().length() == 0)
                        return 1;
                    return h1.getDam().compareToIgnoreCase(h2.getDam());
                }
            });
        if (v.findViewById(R.id.year) == selectedSort)
            matchingHorses.sort(new Comparator<Horse>() {
                @Override
                public int compare(Horse h1, Horse h2) {
                    // Sorts by year, oldest first.
                    return h1.getYear() - h2.getYear();
                }
            });
        if (v.findViewById(R.id.stall) == selectedSort)
            matchingHorses.sort(new Comparator<Horse>() {
                @Override
                public int compare(Horse h1, Horse h2) {
                    // Empty locations go last. The rest compare as text, so "Barn 10" sorts before
                    // "Barn 2".
                    if (h1.getLocation().length() == 0 && h2.getLocation().length() == 0)
                        return 0;
                    if (h2.getLocation().length() == 0)
                        return -1;
                    if (h1.getLocation().length() == 0)
                        return 1;
                    return h1.getLocation().compareToIgnoreCase(h2.getLocation());
                }
            });

        // Needed because the list was changed in place, and the adapter is not told otherwise.
        horseListAdapter.notifyDataSetChanged();
    }

    public void setParent(VaccinesActivity parent) {
        this.parent = parent;
    }

    /**
     * The list is shared with the host, and horses chosen here are appended to it directly.
     */
    public void setHorseArrayList(ArrayList<Horse> selectedHorses) {
        this.selectedHorses = selectedHorses;
    }

    /**
     * Always removes the highlight from the previously selected button. Pressing that same button
     * again returns false and leaves nothing highlighted. Otherwise the new button is highlighted
     * and true is returned, so the caller can store it.
     */
    private boolean setSelectedButton(View selectedButton, View thisOne) {
        if (selectedButton!=null)
            selectedButton.setBackgroundResource(R.drawable.border);
        if (selectedButton == thisOne) {
            return false;
        }
        thisOne.setBackgroundResource(R.drawable.border_selected);
        return true;
    }
}
