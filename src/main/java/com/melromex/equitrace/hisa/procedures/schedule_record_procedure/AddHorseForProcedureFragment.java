/*
 * Lets the user pick horses for a procedure from a list that can be narrowed by age group, by sex
 * and by a name search, and grouped by name, dam, birth year or barn location. init must run
 * before onCreateView, which reads the procedure name and activity, wires the buttons and adapter,
 * then fills the shared sorted sets through initHorseArrays. Every filter, sort or search change
 * goes through checkForMatches, which rebuilds the visible list via getHorseList and getHorses and
 * hands it to the adapter. The chosen horses live in the activity's selectedHorseSet, and the
 * adapter's callback shows the done button only while at least one is chosen.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListSet;

public class AddHorseForProcedureFragment extends Fragment {
    private CreateProcedureActivity createProcedureActivity;
    private ProcedureHorseChoiceAdapter procedureHorseChoiceAdapter;
    private Button selectedFilter;
    private Button selectedFilter2;
    private Button selectedSort;
    private String procedure;
    private UserDetails userDetails;
    /**
     * Static, so every instance of this fragment shares these sets; initHorseArrays clears them. A
     * skip-list set orders each horse by its comparator when it is inserted and does not add a
     * horse that compares equal to one already present; it also allows the concurrent addAll calls
     * made from background tasks.
     */
    private static ConcurrentSkipListSet<Horse> horsesByBarn = new ConcurrentSkipListSet(barnComparator());
    private static ConcurrentSkipListSet<Horse> horsesByDam = new ConcurrentSkipListSet(damComparator());
    private static ConcurrentSkipListSet<Horse> horsesByYear = new ConcurrentSkipListSet(yearComparator());
    /**
     * A plain list assigned in initHorseArrays; the other three sets are filled from it.
     */
    private static List<Horse> horsesByName;
    HorseDB horseDB;
    HorseDrugDB horseDrugDB;
    ReproDB reproDB;

    /**
     * Must be called before the view is created, otherwise procedure is null and onCreateView
     * fails when it checks for the treated wording.
     */
    public void init(CreateProcedureActivity createProcedureActivity) {
        this.createProcedureActivity = createProcedureActivity;
        procedure = createProcedureActivity.procedureName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_horse_for_procedure, container, false);
        TextView tv = (TextView)view.findViewById(R.id.add_horse_procedure_text_view);
        boolean isTreatedProcedure = procedure.equalsIgnoreCase("treated");
        String txt = String.format(Locale.getDefault(),getString(isTreatedProcedure ? R.string.choose_horses_treated : R.string.choose_horses_for_x), procedure);
        tv.setText(txt);

        // Reset on every view creation, because a button kept from an earlier view would never
        // match the new view's buttons in the identity checks in getHorses.
        selectedFilter = selectedFilter2 = null;
        selectedSort = null;
        userDetails = UserDetails.getInstance();

        // set up filter and sort buttons
        View.OnClickListener onClickListener = v -> {
            // Age filter group: tapping the active age button again makes setSelectedButton return
            // false, which clears the filter; tapping another button moves the selection to it.
            if (setSelectedButton(selectedFilter, (Button)v)) {
                selectedFilter = (Button)v;
            }
            else {
                selectedFilter = null;
            }

            checkForMatches();
        };
        view.findViewById(R.id.foals).setOnClickListener(onClickListener);
        view.findViewById(R.id.yearlings).setOnClickListener(onClickListener);
        view.findViewById(R.id.twoyolds).setOnClickListener(onClickListener);
        view.findViewById(R.id.threeyolds).setOnClickListener(onClickListener);

        // Sex filter group, kept separately so one age filter and one sex filter can be active
        // together.
        onClickListener = v -> {
            if (setSelectedButton(selectedFilter2, (Button)v)) {
                selectedFilter2 = (Button)v;
            }
            else {
                selectedFilter2 = null;
            }

            checkForMatches();
        };
        view.findViewById(R.id.males).setOnClickListener(onClickListener);
        view.findViewById(R.id.geldings).setOnClickListener(onClickListener);
        view.findViewById(R.id.females).setOnClickListener(onClickListener);

        // Grouping buttons toggle the same way; with none selected, getHorseList falls back to the
        // unordered horse set.
        view.findViewById(R.id.name).setOnClickListener(v -> changeGroupBy((Button)v));
        view.findViewById(R.id.dam).setOnClickListener(v -> changeGroupBy((Button)v));
        view.findViewById(R.id.year).setOnClickListener(v -> changeGroupBy((Button)v));
        view.findViewById(R.id.stall).setOnClickListener(v -> changeGroupBy((Button)v));

        horseDB = HorseDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();
        reproDB = ReproDB.getInstance();

        // load HorseLocations for UserDetails.getInstance().getFarmCode();
        horseDrugDB.loadHorseLocationsForFarm(userDetails.getFarmCode());

        // The adapter starts with the name-sorted list, before any filter or search has been
        // applied.
        procedureHorseChoiceAdapter = new ProcedureHorseChoiceAdapter(getActivity(), horseDB.getHorsesSortedByName(), getHorsesCallback());
        procedureHorseChoiceAdapter.setSelectedHorses(createProcedureActivity.selectedHorseSet);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.horse_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(procedureHorseChoiceAdapter);

        // Medication and record flows go to the activity's next step; every other flow assumes the
        // activity is a ScheduleProceduresBaseActivity and moves its pager one page right.
        view.findViewById(R.id.add_horse_done).setOnClickListener((v) -> {
            if(createProcedureActivity.isMedication() || createProcedureActivity.isRecord()){
                createProcedureActivity.horseListNextPressed();
            }else{
                ((ScheduleProceduresBaseActivity) createProcedureActivity).movePagerRight();
            }
        });

        view.findViewById(R.id.add_all_horses).setOnClickListener(v -> addAllHorses());
        EditText editText = ((EditText)view.findViewById(R.id.horseSearchBox));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Toggle Buttons when typing
                LinearLayout buttons = (LinearLayout) getView().findViewById(R.id.buttons);
                //Display buttons again once the search box is empty
                if (s.length() > 0) {
                    // Each keystroke stamps the edit time and posts a check for 750 ms later.
                    // Example: edits at 0 and 100 ms post checks that run at 750 and 850 ms, and
                    // both refresh the list, because input_finish_checker only needs 50 ms to have
                    // passed since the latest edit.
                    buttons.setVisibility(View.GONE);

                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(input_finish_checker, delay);
                } else if (s.length() == 0) {
                    // An emptied search box refreshes at once, with no delay, and shows the filter
                    // buttons again.
                    editText.clearFocus();
                    buttons.setVisibility(View.VISIBLE);
                    checkForMatches();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnFocusChangeListener((v, hasFocus) -> {
            // hide buttons
            LinearLayout buttons = (LinearLayout) getView().findViewById(R.id.buttons);
            // Filter and sort buttons stay hidden while the search box has focus.
            buttons.setVisibility(hasFocus?View.GONE:View.VISIBLE);
        });

        editText.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearSearchFocus();
            }

            // Returning false leaves the action unconsumed, so the default handling of the
            // keyboard action still runs after focus is cleared.
            return false;
        });

        // set default selected sort
        selectedSort = (Button)view.findViewById(R.id.name);
        // Name is highlighted as the default grouping to match selectedSort, which getHorseList
        // maps to horsesByName.
        selectedSort.setBackgroundResource(R.drawable.repro_rounded_grey_list_selected_button_bg);

        initHorseArrays();

        return view;
    }

    private void addAllHorses(){
        // The count returned by the adapter fills the confirmation message; Next advances exactly
        // like the done button, Add more keeps the selection, and Cancel removes every selected
        // horse.
        int horsesAdded = procedureHorseChoiceAdapter.selectAllHorses();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(createProcedureActivity)
                .setTitle(R.string.confirm)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.x_horses_added), horsesAdded))
                .setPositiveButton(R.string.next, (dialogInterface, i) -> {
                    if(createProcedureActivity.isMedication() || createProcedureActivity.isRecord()){
                        createProcedureActivity.horseListNextPressed();
                    }else{
                        ((ScheduleProceduresBaseActivity) createProcedureActivity).movePagerRight();
                    }
                })
                .setNeutralButton(R.string.add_more, (dialogInterface, i) -> dialogInterface.dismiss())
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    procedureHorseChoiceAdapter.removeAllHorses();
                    dialogInterface.dismiss();
                });
        alertDialogBuilder.show();
    }

    private ProcedureHorseChoiceAdapter.SelectMaresCallback getHorsesCallback() {
        // Called by the adapter with the current selection count, which decides whether the done
        // button shows.
        return numSelected -> {
            checkDoneButtonVisibility(numSelected);
        };
    }

    private void checkDoneButtonVisibility(int numSelected){
        View v = getView();
        // INVISIBLE rather than GONE keeps the button's space in the layout. getView must be
        // non-null here, so this only works while the view exists.
        v.findViewById(R.id.add_horse_done).setVisibility(numSelected > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the done button from the activity's selection set, the same set handed to the
        // adapter in onCreateView.
        checkDoneButtonVisibility(createProcedureActivity.selectedHorseSet.size());
    }

    public void clearSearchFocus() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();

        // With nothing focused there is no window token to hide the keyboard from, so the search
        // box's focus is left as it is.
        if (focus == null) {
            return;
        }

        IBinder token = focus.getWindowToken();
        imm.hideSoftInputFromWindow(token, 0);
        ((EditText)getView().findViewById(R.id.horseSearchBox)).clearFocus();
    }

    /**
     * delay is the wait before a posted check runs; input_finish_checker subtracts 700 from it,
     * giving a 50 ms threshold since the last edit.
     */
    long delay = 750;
    long last_text_edit = 0;
    Handler handler = new Handler();

    private Runnable input_finish_checker = (Runnable)() -> {
        // getView is null once the view is destroyed, and a check posted before then can still
        // run, so the null check stops checkForMatches from running without a view.
        if (getView() != null && System.currentTimeMillis() > (last_text_edit + delay - 700)) {
            checkForMatches();
        }
    };

    private void checkForMatches() {
        // The list is rebuilt from the full source each time, so earlier filtering never narrows
        // later results.
        procedureHorseChoiceAdapter.updateInformation(getHorseList());
    }

    private void changeGroupBy(View v) {
        Button button = selectedSort;
        if (setSelectedButton(button, v)) {
            selectedSort = (Button)v;
        } else {
            selectedSort = null;
        }

        checkForMatches();
    }

    /**
     * Locations are attached before any horse is inserted, because barnComparator reads them and a
     * skip-list set fixes each horse's position at insert time; a location set later would not
     * reorder it.
     */
    private void initHorseArrays() {
        horsesByBarn.clear();
        horsesByDam.clear();
        horsesByYear.clear();
        horsesByName = addLocationsToHorses(horseDB.getHorsesSortedByName());

        // When the name-sorted source is empty, the full horse set is copied and sorted here with
        // sortByName instead.
        if (horsesByName.size() == 0) {
            horsesByName = addLocationsToHorses(new ArrayList(horseDB.getHorsesSet()));
            sortByName(horsesByName);
        }

        // The three sets fill in parallel background tasks, so one may still be empty when a
        // grouping is first chosen; getHorseList then fills it synchronously.
        AsyncTask.execute(() -> horsesByBarn.addAll(horsesByName));
        AsyncTask.execute(() -> horsesByDam.addAll(horsesByName));
        AsyncTask.execute(() -> horsesByYear.addAll(horsesByName));
    }

    private List<Horse> getHorseList() {
        if (selectedSort == null) {
            // With no grouping selected, the horses come in whatever order the database's horse
            // set iterates.
            return getHorses(new ArrayList(horseDB.getHorsesSet()));
        }

        int id = selectedSort.getId();

        if (id == R.id.name) {
            return getHorses(horsesByName);
        } else if (id == R.id.dam) {
            if (horsesByDam.size() == 0) {
                horsesByDam.addAll(horsesByName);
            }

            // Each set is copied into a list snapshot, so the background tasks can keep adding to
            // it without affecting this pass.
            return getHorses(new ArrayList(horsesByDam));
        } else if (id == R.id.year) {
            if (horsesByYear.size() == 0) {
                horsesByYear.addAll(horsesByName);
            }

            return getHorses(new ArrayList(horsesByYear));
        } else {
            if (horsesByBarn.size() == 0) {
                horsesByBarn.addAll(horsesByName);
            }

            return getHorses(new ArrayList(horsesByBarn));
        }
    }

    protected List<Horse> getHorses(List<Horse> allHorses) {
        List<Horse> horses = new ArrayList();
        // The search text is re-read from the view on every call, so the debounced and the
        // immediate refreshes both apply the latest query.
        String lookFor = ((EditText)getView().findViewById(R.id.horseSearchBox)).getText().toString();

        for (Horse horse : allHorses) {
            // only show name matches
            if (lookFor.length() > 0 && !horse.nonBlankName().toLowerCase().contains(lookFor.toLowerCase())) {
                continue;
            }

            double age = horse.getAge(false);
            int sex = horse.getSexAsInt();

            // Each button is matched by identity against the selected filters, so a null filter
            // excludes nothing. Ages kept: foals 0 to under 1, yearlings 1 to under 2,
            // two-year-olds 2 to under 3, three-year-olds 3 and up; a negative age is dropped by
            // every age filter. Example: age 2.5 is kept under the two-year-old filter and dropped
            // under the three-year-old filter. Sex codes kept: 1 for males, 3 for geldings, 2 for
            // females.
            if ((getView().findViewById(R.id.foals) == selectedFilter && (age >= 1 || age < 0)) ||
                    (getView().findViewById(R.id.yearlings) == selectedFilter && (age < 1 || age >= 2)) ||
                    (getView().findViewById(R.id.twoyolds) == selectedFilter && (age < 2 || age >= 3)) ||
                    (getView().findViewById(R.id.threeyolds) == selectedFilter && age < 3) ||
                    (getView().findViewById(R.id.males) == selectedFilter2 && sex != 1) ||
                    (getView().findViewById(R.id.geldings) == selectedFilter2 && sex != 3) ||
                    (getView().findViewById(R.id.females) == selectedFilter2 && sex != 2)) {
                continue;
            }

            horses.add(horse);
        }

        return horses;
    }

    /**
     * Changes the given horses in place and returns the same list.
     */
    private List<Horse> addLocationsToHorses(List<Horse> horses) {
        HorseDrugDB horseDrugDB = HorseDrugDB.getInstance();

        for (Horse horse : horses) {
            horse.setHorseLocation(horseDrugDB.getCurrentHorseLocation(horse.getMicrochip()));

            // fill in the location from horse_locations table
            if (horse.getHorseLocation() != null && horse.getHorseLocation().getStall() != null &&
                    !horse.getHorseLocation().getStall().isEmpty()) {
                horse.setLocation(horse.getHorseLocation().asString(false));
            }
        }

        return horses;
    }

    private void sortByName(List<Horse> horses) {
        // Named horses come first in case-sensitive alphabetical order and blank names come last.
        // Example: "Bella", "" and "Apollo" sort to "Apollo", "Bella", then the blank one, which
        // is ordered by nonBlankName among other blanks.
        Collections.sort(horses, (o1, o2) -> {
            String name1 = o1.getName();
            String name2 = o2.getName();

            // both names are non-blank
            if (name1.length() > 0 && name2.length() > 0) {
                return name1.compareTo(name2);
            } else {
                if (name1.length() > 0) {
                    return -1;
                }

                if (name2.length() > 0) {
                    return 1;
                }

                // both names are blank
                return o1.nonBlankName().compareTo(o2.nonBlankName());
            }
        });
    }

    private static Comparator<Horse> yearComparator() {
        // Ascending by year; within a year, names starting with a digit follow the others, then
        // nonBlankName decides.
        return (o1, o2) -> {
            if (o1.getYear() == o2.getYear()) {
                if (o1.numericNameStart() && !o2.numericNameStart()) {
                    return 1;
                } else if (o2.numericNameStart() && !o1.numericNameStart()) {
                    return -1;
                }

                return o1.nonBlankName().compareTo(o2.nonBlankName());
            }
            else if (o1.getYear() > o2.getYear()) {
                return 1;
            } else if (o2.getYear() > o1.getYear()) {
                return -1;
            }

            return o2.getYear() - o1.getYear();
        };
    }

    private static Comparator<Horse> damComparator() {
        // Horses with a dam come first, ordered by dam; siblings are ordered with digit-leading
        // names last and then by name. Horses without a dam follow with the same name rules.
        return (o1, o2) -> {
            String dam1 = o1.getDam();
            String dam2 = o2.getDam();

            // both names are non-blank
            if (dam1.length() > 0 && dam2.length() > 0) {
                if (dam1.compareTo(dam2) == 0) {
                    if (o1.numericNameStart() && !o2.numericNameStart()) {
                        return 1;
                    } else if (o2.numericNameStart() && !o1.numericNameStart()) {
                        return -1;
                    }

                    return o1.nonBlankName().compareTo(o2.nonBlankName());
                }

                return dam1.compareTo(dam2);
            } else {
                if (dam1.length() > 0) {
                    return -1;
                }

                if (dam2.length() > 0) {
                    return 1;
                }

                // both names are blank
                if (o1.numericNameStart() && !o2.numericNameStart()) {
                    return 1;
                } else if (o2.numericNameStart() && !o1.numericNameStart()) {
                    return -1;
                }

                // Horses without a dam may share a name (all unnamed ones read alike), so the
                // microchip keeps each one in the set.
                int compare = o1.nonBlankName().compareTo(o2.nonBlankName());
                return compare != 0 ? compare : o1.getMicrochip().compareTo(o2.getMicrochip());
            }
        };
    }

    // order is: barn, stall, paddock, then name
    // horses with locations occur first in the list
    private static Comparator<Horse> barnComparator() {
        // Horses with a non-empty location sort ahead of those without. Two located horses compare
        // by barn, then stall, then paddock through HorseLocation.compareLocation, with ties going
        // to the name rules. A null location and an empty one are treated alike and ordered by
        // name.
        return (o1, o2) -> {
            HorseLocation location1 = o1.getHorseLocation();
            HorseLocation location2 = o2.getHorseLocation();

            // both HorseLocations are null
            if (location1 == null && location2 == null) {
                if (o1.numericNameStart() && !o2.numericNameStart()) {
                    return 1;
                } else if (o2.numericNameStart() && !o1.numericNameStart()) {
                    return -1;
                }

                // order by name
                return o1.nonBlankName().compareTo(o2.nonBlankName());
            } else {
                // 1st or 2nd non-blank HorseLocation
                if (location1 != null && location1.asString(false).length() != 0 ||
                        location2 != null && location2.asString(false).length() != 0) {
                    // Reached only when at least one location is non-empty, so exactly one check
                    // here returns, or neither does and both locations get compared.
                    if (location1 == null || location1.asString(false).length() == 0) {
                        return 1;
                    }

                    if (location2 == null || location2.asString(false).length() == 0) {
                        return -1;
                    }

                    // barn
                    int compare = HorseLocation.compareLocation(location1.getBarn(), location2.getBarn());

                    if (compare == 0) {
                        // stall
                        compare = HorseLocation.compareLocation(location1.getStall(), location2.getStall());
                    }

                    if (compare == 0) {
                        // paddock
                        compare = HorseLocation.compareLocation(location1.getField(), location2.getField());
                    }

                    if (compare == 0) {
                        if (o1.numericNameStart() && !o2.numericNameStart()) {
                            return 1;
                        } else if (o2.numericNameStart() && !o1.numericNameStart()) {
                            return -1;
                        }

                        return o1.nonBlankName().compareTo(o2.nonBlankName());
                    }

                    return compare;
                } else {
                    // both blank/empty HorseLocations
                    // order by name
                    if (o1.numericNameStart() && !o2.numericNameStart()) {
                        return 1;
                    } else if (o2.numericNameStart() && !o1.numericNameStart()) {
                        return -1;
                    }

                    return o1.nonBlankName().compareTo(o2.nonBlankName());
                }
            }
        };
    }

    /**
     * Always resets the previous button's background first. It returns false when the previous
     * button is tapped again, so the caller clears the selection; otherwise it highlights the
     * tapped button and returns true. Example: with males selected, tapping males clears the sex
     * filter, while tapping females resets males and highlights females.
     */
    private boolean setSelectedButton(View selectedButton, View buttonClicked) {
        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.repro_rounded_list_buttons_bg);
        }

        if (selectedButton == buttonClicked) {
            return false;
        }

        buttonClicked.setBackgroundResource(R.drawable.repro_rounded_grey_list_selected_button_bg);
        return true;
    }
}
