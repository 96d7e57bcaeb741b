/*
 * Lets the user pick mares for a breeding procedure and returns their microchips to the calling
 * activity as a result. onCreate reads the purpose from the ADD_HORSE_PURPOSE extra and fills the
 * static map of repro mares, keyed by a lowercase searchable string. It then builds a
 * SelectMareAdapterBase with the mares sorted by the first group-by button. Typing in the search
 * box or tapping a group-by button filters the map by substring and re-sorts through
 * changeGroupBy, then hands the new list to the adapter. The adapter reports toggles back through
 * updateDoneButton, and the done button returns every selected microchip together with the purpose
 * value.
 */
package com.melromex.equitrace.repro.select_mare;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorseLocation;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Activity to contain and coordinate the behavior of the Select Mare Activity.
 *
 * The first group by is selected by default.
 */
public class SelectMareActivity extends AppCompatActivity {
    /**
     * Map with the searchable string as key and Horse as value
     */
    private static Map<String, Horse> mares;
    /**
     * Created once in onCreate; its selection set holds the microchips that the done button
     * returns.
     */
    private SelectMareAdapterBase listAdapter;
    // filter used when searching for mare by name
    private String filter;
    private EditText searchMareName;
    /**
     * Group-by button currently highlighted. changeGroupBy swaps its background, and the search
     * watcher re-applies its sort, so it must be assigned before getAdapter runs in onCreate.
     */
    private Button selectedButton;
    private Button doneButton;
    // Backgrounds for unselected and selected group by buttons
    private Drawable optionButtonsBg;
    private Drawable selectedOptionButtonsBg;
    private HorseDrugDB horseDrugDB;

    /**
     * Intent extra key read in onCreate and echoed back in both result paths: the done button here
     * and the single-mare result in the adapter.
     */
    public static final String ADD_HORSE_PURPOSE = "ADD_HORSE_PURPOSE";


    /**
     * Enum that represent all the possible values that this activity can receive through the
     * ADD_HORSE_PURPOSE param. It is used for determining the purpose for which the activity is
     * being executed.
     *
     * The value is what gets passed through the ADD_HORSE_PURPOSE intent extra.
     */
    public enum AddHorsePurpose {
        HorseDetailsScreen(-1),
        CheckList(0),
        TeaseList(1),
        InseminationList(2),
        CoverList(3),
        FlushList(4),
        TransferList(5),
        OocyteList(6);

        private final int value;

        AddHorsePurpose(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps an extra value back to its constant; any value outside -1 to 6 gives null.
         */
        public static AddHorsePurpose fromInteger(int x) {
            switch (x) {
                case -1:
                    return HorseDetailsScreen;

                case 0: {
                    return CheckList;
                }

                case 1: {
                    return TeaseList;
                }

                case 2: {
                    return InseminationList;
                }

                case 3: {
                    return CoverList;
                }

                case 4: {
                    return FlushList;
                }

                case 5: {
                    return TransferList;
                }

                case 6: {
                    return OocyteList;
                }
            }

            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_mare);

        horseDrugDB = HorseDrugDB.getInstance();
        // Both backgrounds must be loaded before getAdapter runs, because changeGroupBy applies
        // them to the group-by buttons.
        optionButtonsBg = getDrawable(R.drawable.repro_rounded_list_buttons_bg);
        selectedOptionButtonsBg = getDrawable(R.drawable.repro_rounded_grey_list_selected_button_bg);

        // Handler for button choices
        // First on is selected by default
        selectedButton = findViewById(R.id.first_group_by);
        selectedButton.setBackground(selectedOptionButtonsBg);

        RecyclerView mareListView = findViewById(R.id.elements_recycler_view);
        mareListView.setLayoutManager(new LinearLayoutManager(this));
        mareListView.setHasFixedSize(true);
        // A missing extra reads as 0, so the screen defaults to CheckList.
        AddHorsePurpose addHorsePurpose = AddHorsePurpose.fromInteger(getIntent().getIntExtra(ADD_HORSE_PURPOSE, 0));
        // getAdapter also fills the static mares map and sorts by name, since selectedButton is
        // still the first group-by button. The filter is still null at this point, so every mare
        // is listed.
        listAdapter = getAdapter(addHorsePurpose);
        mareListView.setAdapter(listAdapter);
        mareListView.addItemDecoration(new DividerItemDecoration(EquiTrace.getContext(), DividerItemDecoration.VERTICAL));

        searchMareName = findViewById(R.id.search_mare_name);
        searchMareName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int
                    count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter is lowercased to match the lowercase map keys. Re-running the current
                // group-by both applies the filter and keeps the chosen sort order.
                filter = searchMareName.getText().toString().toLowerCase();
                changeGroupByAndUpdateView(selectedButton);
            }
        });

        doneButton = findViewById(R.id.confirm_procedure_button);
        doneButton.setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            // The selection set holds microchips, so the result is an array of microchip strings
            // under the microchips extra. The adapter returns a single microchip extra instead for
            // a mare without a breeding entry.
            String[] mareMicrochips = new String[listAdapter.getSelectedMares().size()];
            listAdapter.getSelectedMares().toArray(mareMicrochips);
            returnIntent.putExtra("microchips", mareMicrochips);
            returnIntent.putExtra(ADD_HORSE_PURPOSE, addHorsePurpose.getValue());
            setResult(RESULT_OK, returnIntent);
            SelectMareActivity.this.finish();
        });
    }

    /**
     * Returns the adapter for the passed enum value. It also updates the mares static field
     * with the mares available for repro.
     *
     * @param purpose enum value specifying the purpose for which the activity has been opened.
     * @return the SelectMareAdapterBase to use to show the list of selectable mares.
     */
    private SelectMareAdapterBase getAdapter(AddHorsePurpose purpose) {
        final String farmCode = UserDetails.getInstance().getFarmCode();
        final HorseDB horseDB = HorseDB.getInstance();
        final ReproDB reproDB = ReproDB.getInstance();

        // Collectors.toMap throws IllegalStateException if two mares yield the same searchable
        // string.
        mares = horseDB.getMaresForRepro(farmCode).stream()
                .collect(Collectors.toMap(SelectMareActivity::getSearchableString, Function.identity()));

        mares.forEach((ignored, horse) -> {
            // A mare with no repro record keeps whatever repro string the Horse already holds.
            // That string drives the empty-last status sort and decides whether the adapter
            // toggles the mare or returns it at once.
            MareData mareData = reproDB.mareDataForHorse(horse.getMicrochip(), null, null);
            if (null != mareData) {
                horse.setReproString(mareData.nextBreedingCheck(this));
            }
        });

        // Calling changeGroupBy here sorts the initial list by the highlighted button.
        // updateDoneButton is passed as the callback the adapter invokes after each toggle.
        return new SelectMareAdapterBase(this, purpose, changeGroupBy(selectedButton), this::updateDoneButton);
    }

    public void changeGroupByAndUpdateView(View view) {
        List<Horse> horses = changeGroupBy(view);
        listAdapter.updateInformation(horses);
    }

    /**
     * Clears the previous button's highlight and highlights the given one. It then builds a fresh
     * filtered list and sorts it in place by the criterion tied to that button's id; any id other
     * than the first three sorts by stall.
     */
    private List<Horse> changeGroupBy(View view) {
        int viewId = view.getId();

        selectedButton.setBackground(optionButtonsBg);
        selectedButton = (Button) view;
        selectedButton.setBackground(selectedOptionButtonsBg);

        List<Horse> filteredMares = getMares();

        if (viewId == R.id.first_group_by) {
            sortByName(filteredMares);
        } else if (viewId == R.id.second_group_by) {
            sortByStatus(filteredMares);
        } else if (viewId == R.id.third_group_by) {
            sortByYear(filteredMares);
        } else {
            sortByStall(filteredMares);
        }

        return filteredMares;
    }

    /**
     * Mares with a non-empty name come first, in case-sensitive String order, so "Bella" precedes
     * "bella" and both precede an unnamed mare. Two blank names fall back to comparing
     * nonBlankName.
     */
    private void sortByName(List<Horse> filteredMares) {
        filteredMares.sort((o1, o2) -> {
            String nameO1 = o1.getName();
            String nameO2 = o2.getName();
            if (nameO1.length() > 0 && nameO2.length() > 0) {
                return nameO1.compareTo(nameO2);
            } else if (nameO1.length() > 0) {
                return -1;
            } else if (nameO2.length() > 0) {
                return 1;
            } else {
                return o1.nonBlankName().compareTo(o2.nonBlankName());
            }
        });
    }

    /**
     * Mares with an empty repro string go last. When both strings are longer than seven characters
     * and contain the in-foal marker, the five characters after the marker are stripped to digits
     * and minus signs and compared as integers. For instance, " 45 d" becomes 45 and sorts before
     * " 120 ", which becomes 120, although "120" precedes "45" as text. All other pairs use plain
     * String order.
     */
    private void sortByStatus(List<Horse> filteredMares) {
        String inFoalSearchString = getString(R.string.in_foal_search_string);
        filteredMares.sort((horse1, horse2) -> {
            if (horse1.getReproString().isEmpty() && horse2.getReproString().isEmpty()) {
                return 0;
            } else if (horse1.getReproString().isEmpty()) {
                return 1;
            } else if (horse2.getReproString().isEmpty()) {
                return -1;
            } else {
                if (horse1.getReproString().length() > 7
                        && horse2.getReproString().length() > 7
                        && horse1.getReproString().contains(inFoalSearchString)
                        && horse2.getReproString().contains(inFoalSearchString)) {
                    // Both mares are in foal: sort them by the number following the in foal
                    // string, in ascending order.
                    String horse1Date = horse1.getReproString().substring(horse1.getReproString().indexOf(inFoalSearchString) +
                            inFoalSearchString.length()).substring(0, 5).replaceAll("[^-0-9]", "");
                    String horse2Date = horse2.getReproString().substring(horse2.getReproString().indexOf(inFoalSearchString) +
                            inFoalSearchString.length()).substring(0, 5).replaceAll("[^-0-9]", "");
                    return Integer.compare(Integer.parseInt(horse1Date), Integer.parseInt(horse2Date));
                } else {
                    return horse1.getReproString().compareTo(horse2.getReproString());
                }
            }
        });
    }

    /**
     * Orders by year descending, so a mare with year 2015 comes before one with 2010. Equal years
     * keep their relative order, because List.sort is stable.
     */
    private void sortByYear(List<Horse> filteredMares) {
        filteredMares.sort((o1, o2) -> {
            int yearO1 = o1.getYear();
            int yearO2 = o2.getYear();

            if (yearO1 == yearO2) {
                return 0;
            } else if (yearO1 < yearO2) {
                return 1;
            } else {
                return -1;
            }
        });
    }

    /**
     * Looks up both mares' current locations on every comparison. A null location and an empty
     * location string are treated alike and sorted last; the rest compare by their asString(false)
     * text.
     */
    private void sortByStall(List<Horse> filteredMares) {
        filteredMares.sort((o1, o2) -> {
            HorseLocation zoneStall1 = horseDrugDB.getCurrentHorseLocation(o1.getMicrochip());
            HorseLocation zoneStall2 = horseDrugDB.getCurrentHorseLocation(o2.getMicrochip());
            if (zoneStall1 == null && zoneStall2 == null) {
                return 0;
            } else if ((zoneStall1 == null || zoneStall1.asString(false).length() == 0) && (zoneStall2 == null || zoneStall2.asString(false).length() == 0)) {
                return 0;
            } else if (zoneStall1 == null || zoneStall1.asString(false).length() == 0) {
                return 1;
            } else if (zoneStall2 == null || zoneStall2.asString(false).length() == 0) {
                return -1;
            } else {
                return zoneStall1.asString(false).compareTo(zoneStall2.asString(false));
            }
        });
    }

    /**
     * Generates string that will be used for searching. It concatenates microchip, name, sire
     * and dam, in this order.
     *
     * @param horse horse to extract the searchable string from
     */
    private static String getSearchableString(Horse horse) {
        // For example, microchip "123", name "Bella", no sire and dam "Rose" give
        // "123-bella-rose"; a null part is skipped together with its dash.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(horse.getMicrochip());

        if (horse.getName() != null) {
            stringBuilder.append("-");
            stringBuilder.append(horse.getName());
        }

        if (horse.getSire() != null) {
            stringBuilder.append("-");
            stringBuilder.append(horse.getSire());
        }

        if (horse.getDam() != null) {
            stringBuilder.append("-");
            stringBuilder.append(horse.getDam());
        }

        return stringBuilder.toString().toLowerCase();
    }

    /**
     * Get list of mares whose searchable string matches the current filter.
     */
    protected List<Horse> getMares() {
        // Returns a new list on each call, so sorting it never touches the map. A null filter,
        // before any typing, keeps every mare, and an empty filter also matches every key.
        List<Horse> toReturn = new ArrayList<>();
        for (Map.Entry<String, Horse> maresEntry : mares.entrySet()) {
            if (filter != null && !maresEntry.getKey().contains(filter)) {
                continue;
            }

            toReturn.add(maresEntry.getValue());
        }

        return toReturn;
    }

    /**
     * Checks the number of selected mares to know whether the "Done" button should be shown or not.
     */
    private void updateDoneButton() {
        // Called by the adapter after each toggle of a mare that has a breeding entry; the done
        // button is shown only while at least one microchip is selected.
        doneButton.setVisibility(listAdapter.getSelectedMares().size() > 0 ? View.VISIBLE : View.GONE);
    }
}
