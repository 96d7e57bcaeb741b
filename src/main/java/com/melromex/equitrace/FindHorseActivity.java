/*
 * Builds a horse search screen: it loads the stored horses and fills eight autocomplete fields
 * with suggestions drawn from horses on the user's farm. It then turns the entered criteria into
 * either one horse's detail screen or a list of matching microchips. Picking a suggestion stores
 * an exact value for that field, and editing the text away from it clears the value again. The
 * birth date comes from a spinner date picker and the division filter from a division dialog; both
 * are kept in fields. searchClicked reads all of this state and runs the exact-name check first,
 * then the full filtered search.
 */
package com.melromex.equitrace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.melromex.equitrace.divisions.api.GetFarmDivisions;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.edit_horse.ManageHorseDivisionsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the spinner date picker's OnDateSetListener, so the picker shown from the year field
 * reports the chosen birth date back to onDateSet.
 */
public class FindHorseActivity extends AuthenticatedActivity implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Search inputs. The item-click and text listeners are shared code, and they work out which
     * field fired by comparing these view references.
     */
    private AutoCompleteTextView nameAutocomplete;
    private AutoCompleteTextView brandAutocomplete;
    private AutoCompleteTextView sireAutocomplete;
    private AutoCompleteTextView damAutocomplete;
    private AutoCompleteTextView locationAutocomplete;
    private AutoCompleteTextView colourAutocomplete;
    private AutoCompleteTextView microchipAutocomplete;
    private AutoCompleteTextView breedAutocomplete;
    /**
     * Birth date filter parts, where -1 means unset and each part is only applied in searchHorses
     * when greater than zero. month is stored 1-based (1 = January) while the picker is 0-based,
     * so onDateSet and the picker seeding convert between the two.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    /**
     * Kept as fields so itemClickListener can tell which field's suggestion was picked, by
     * comparing parent.getAdapter() against each by reference.
     */
    private ArrayAdapter<String> nameAdapter;
    private ArrayAdapter<String> sireAdapter;
    private ArrayAdapter<String> damAdapter;
    private ArrayAdapter<String> brandAdapter;
    private ArrayAdapter<String> locationAdapter;
    private ArrayAdapter<String> colourAdapter;
    private ArrayAdapter<String> microchipAdapter;
    private ArrayAdapter<String> breedAdapter;
    /**
     * Value last picked from each field's suggestion list. A non-empty value makes searchHorses
     * match that field exactly, ignoring case, instead of by substring. The field's textWatcher
     * resets it to empty once the typed text no longer equals it.
     */
    private String exactHorseName = "";
    private String exactBrand = "";
    private String exactSire = "";
    private String exactDam = "";
    private String exactLocation = "";
    private String exactColour = "";
    private String exactBreed = "";
    private String exactMicrochip = "";
    /**
     * Shows the selected division's name and opens the division dialog when tapped.
     */
    private Button horseDivisionButton;
    /**
     * Read by setContentView and searchClicked to choose the horse source, so it must be set
     * before either runs.
     */
    private UserDetails userDetails;
    /**
     * Division choices for the dialog. It stays empty unless locally stored farm divisions exist,
     * and an empty list keeps the division row hidden.
     */
    private ArrayList<Division> farmDivisions = new ArrayList<>();
    /**
     * Division filter used by searchHorses. The all-divisions value applies no division
     * restriction for owners.
     */
    private Division horseDivision = Division.allDivisions();

    static final int MATCHING_HORSES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before authenticate() so that the later setup and search code find it already
        // set.
        userDetails = UserDetails.getInstance();

        authenticate();
    }

    @Override
    public void setContentView() {
        // Divisioned users read the horse set, and others read the searchable horse array. If
        // either call throws, the exception is swallowed and the list stays empty, so the screen
        // still builds, but with no suggestions.
        HorseDB horseDb = HorseDB.getInstance();
        ArrayList<Horse> horses = new ArrayList<Horse>();

        try {
            if (userDetails.isUserDivisioned()) {
                Set<Horse> horseSet = horseDb.getHorsesSet();
                horses = new ArrayList<>(horseSet);
            }
            else {
                horses = new ArrayList<>(Arrays.asList(horseDb
                    .getSearchableHorseArray()));
            }
        }
        catch (Exception exception) {

        }
        // Add the current location of the horse, get it from the horse
        // location database
        HorseDrugDB horseDrugDb = HorseDrugDB.getInstance();

        // Replaces each horse's location with its current stall location from the drug database
        // when one with a non-empty stall exists, so the location suggestions and filter use where
        // the horse is now.
        for (int i = 0; i < horses.size(); ++i) {
            HorseLocation currentLocation = horseDrugDb
                    .getCurrentHorseLocation(horses.get(i).getMicrochip());
            if (currentLocation != null && currentLocation.getStall() != null
                    && !currentLocation.getStall().isEmpty()) {
                horses.get(i).setLocation(
                        currentLocation.asString(false)
                );
            }
        }

        // Inflated only once the horse list is ready; every findViewById call below depends on
        // this layout.
        setContentView(R.layout.activity_find_horse);

        // TreeSets give sorted, de-duplicated suggestion lists. The HashSets for brands, breeds,
        // dates and microchips also drop duplicates, but their order is unspecified.
        TreeSet<String> horseNames = new TreeSet<String>();
        TreeSet<String> sires = new TreeSet<String>();
        Set<String> brands = new HashSet<String>(horses.size());
        TreeSet<String> dams = new TreeSet<String>();
        TreeSet<String> colours = new TreeSet<String>();
        Set<String> breeds = new HashSet<String>(horses.size());
        Set<String> dates = new HashSet<String>(horses.size());
        Set<String> microchips = new HashSet<String>();
        TreeSet<String> locations = new TreeSet<String>();

        for (Horse horse : horses) {
            // Only horses whose farm code equals the user's, ignoring case, contribute
            // suggestions. The search itself still runs over the full loaded list.
            if (horse.getFarm().compareToIgnoreCase(userDetails.getFarmCode()) == 0) {
                horseNames.add(horse.getName());
                // Empty brands are skipped so the dropdown holds no blank entry.
                if (horse.getBrand().length() > 0)
                    brands.add(horse.getBrand());
                sires.add(horse.getSire());
                dams.add(horse.getDam());
                colours.add(horse.getColour());
                breeds.add(horse.getBreed());
                dates.add(String.valueOf(horse.getYear()));
                // A null location becomes "" because a TreeSet cannot hold null.
                locations.add((horse.getLocation() == null) ? "" : horse
                        .getLocation());
                microchips.add(horse.getMicrochip());
                // Second and third chips are offered only when present, so a horse can add up to
                // three microchip suggestions.
                if (!horse.getMicrochip2().isEmpty()) {
                    microchips.add(horse.getMicrochip2());
                }
                if (!horse.getMicrochip3().isEmpty()) {
                    microchips.add(horse.getMicrochip3());
                }
            }
        }

        // ArrayAdapter takes an array. Each one keeps its set's iteration order, so names, sires,
        // dams, colours and locations appear alphabetically.
        String[] horseNamesArray = horseNames.toArray(new String[horseNames
                .size()]);
        String[] brandsArray = brands.toArray(new String[brands.size()]);
        String[] siresArray = sires.toArray(new String[sires.size()]);
        String[] damsArray = dams.toArray(new String[dams.size()]);
        String[] coloursArray = colours.toArray(new String[colours.size()]);
        String[] microchipArray = microchips.toArray(new String[microchips
                .size()]);
        String[] breedArray = breeds.toArray(new String[breeds.size()]);
        String[] datesArray = dates.toArray(new String[dates.size()]);
        String[] locationsArray = locations.toArray(new String[locations
                .size()]);

        // The same wiring is repeated for each of the eight fields: an adapter over its
        // suggestions, the Done IME action, the shared click listener that records an exact pick,
        // and a per-field watcher that clears it.
        nameAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, horseNamesArray);
        nameAutocomplete = (AutoCompleteTextView) findViewById(R.id.horse_name_input);
        nameAutocomplete.setAdapter(nameAdapter);
        nameAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameAutocomplete.setOnItemClickListener(itemClickListener());
        nameAutocomplete.addTextChangedListener(textWatcher(nameAutocomplete));

        brandAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, brandsArray);
        brandAutocomplete = (AutoCompleteTextView) findViewById(R.id.horse_brand_input);
        brandAutocomplete.setAdapter(brandAdapter);
        brandAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        brandAutocomplete.setOnItemClickListener(itemClickListener());
        brandAutocomplete
                .addTextChangedListener(textWatcher(brandAutocomplete));

        sireAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, siresArray);
        sireAutocomplete = (AutoCompleteTextView) findViewById(R.id.sire_input);
        sireAutocomplete.setAdapter(sireAdapter);
        sireAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        sireAutocomplete.setOnItemClickListener(itemClickListener());
        sireAutocomplete.addTextChangedListener(textWatcher(sireAutocomplete));

        damAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, damsArray);
        damAutocomplete = (AutoCompleteTextView) findViewById(R.id.dam_input);
        damAutocomplete.setAdapter(damAdapter);
        damAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        damAutocomplete.setOnItemClickListener(itemClickListener());
        damAutocomplete.addTextChangedListener(textWatcher(damAutocomplete));

        locationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, locationsArray);
        locationAutocomplete = (AutoCompleteTextView) findViewById(R.id.location_input);
        locationAutocomplete.setAdapter(locationAdapter);
        locationAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        locationAutocomplete.setOnItemClickListener(itemClickListener());
        locationAutocomplete.addTextChangedListener(textWatcher(locationAutocomplete));

        colourAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, coloursArray);
        colourAutocomplete = (AutoCompleteTextView) findViewById(R.id.colour_input);
        colourAutocomplete.setAdapter(colourAdapter);
        colourAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        colourAutocomplete.setOnItemClickListener(itemClickListener());
        colourAutocomplete
                .addTextChangedListener(textWatcher(colourAutocomplete));

        // The view is looked up before its adapter is built here; the order does not matter, since
        // nothing uses either until setAdapter.
        microchipAutocomplete = (AutoCompleteTextView) findViewById(R.id.microchip_input);
        microchipAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_dropdown_item_1line,
                microchipArray);
        microchipAutocomplete.setAdapter(microchipAdapter);
        microchipAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        microchipAutocomplete.setOnItemClickListener(itemClickListener());
        microchipAutocomplete
                .addTextChangedListener(textWatcher(microchipAutocomplete));

        breedAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, breedArray);
        breedAutocomplete = (AutoCompleteTextView) findViewById(R.id.breed_input);
        breedAutocomplete.setAdapter(breedAdapter);
        breedAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        breedAutocomplete.setOnItemClickListener(itemClickListener());
        breedAutocomplete.addTextChangedListener(textWatcher(breedAutocomplete));

        // Must run before the visibility check below, which relies on farmDivisions already being
        // filled.
        fetchFarmDivisions();

        horseDivisionButton = (Button) findViewById(R.id.find_horse_horse_division_button);
        horseDivisionButton.setOnClickListener(v -> showHorseDivisionDialog());

        // The division filter row is shown only to owners and only when divisions exist. For
        // example, a non-owner, or an owner on a farm with no stored divisions, never sees it, and
        // horseDivision stays at all divisions.
        if (!farmDivisions.isEmpty() && UserDetails.getInstance().isOwner()) {
            horseDivision = Division.allDivisions();
            horseDivisionButton.setText(horseDivision.getDivisionName());
            findViewById(R.id.find_horse_division_linear_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.find_horse_division_linear_layout).setVisibility(View.GONE);
        }

        AutoCompleteTextView yearText = (AutoCompleteTextView) findViewById(R.id.year_of_birth_input);
        // Tapping the year field opens the date picker seeded with the current selection. The
        // stored 1-based month is turned back to 0-based, and -1 is passed through when unset.
        yearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                // Define the dialog
                SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                        .context(FindHorseActivity.this)
                        .callback(FindHorseActivity.this)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .defaultDate(year, month > 0 ? month - 1 : -1,
                                day);
                builder.build().show();
            }
        });
        // Also opens the picker when the field gains focus, which covers focus arriving without a
        // click, such as the first tap or moving in from another field.
        yearText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Define the dialog
                    SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                            .context(FindHorseActivity.this)
                            .callback(FindHorseActivity.this)
                            .spinnerTheme(R.style.DatePickerSpinner)
                            .defaultDate(year, month > 0 ? month - 1 : -1,
                                    day);
                    builder.build().show();
                }
            }
        });

        // Instead of Colour, use Color for US
        Locale locale = getResources().getConfiguration().locale;
        // Swaps the colour label for its US spelling when the device locale's country is US,
        // compared ignoring case.
        String country = locale.getCountry();
        if (country.compareToIgnoreCase("US") == 0) {
            TextView colourLabel = (TextView) findViewById(R.id.ColourLabel);
            colourLabel.setText(R.string.colour_US);
        }

        // By default, the search on property is selected
        RadioButton onPropertyButton = (RadioButton) findViewById(R.id.select_on_property);
        // Pre-selects the on-property state, so searchHorses filters to status 0 unless the user
        // picks another state.
        onPropertyButton.setChecked(true);

        Button homeButton = (Button) findViewById(R.id.home_button);
        homeButton.setOnClickListener(v -> goHome());
    }

    /**
     * Takes you to the home page.
     */
    private void goHome() {
        // CLEAR_TOP returns to an existing MainActivity, dropping the screens above it, and the
        // NoSplash extra is passed to MainActivity.
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.putExtra("NoSplash", true);
        startActivity(mainActivityIntent);
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
        // The picker's month is 0-based. For example, March arrives as 2 and is stored as 3, while
        // a negative month is kept as -1 for unset.
        this.year = year;
        this.month = (month >= 0 ? month + 1 : -1);
        this.day = dayOfMonth;
        TextView dateEntered = (TextView) findViewById(R.id.year_of_birth_input);
        // Shows the full date as text. Its presence is what keeps the date filter active, because
        // searchHorses resets the date parts when this text is empty.
        dateEntered.setText(Horse.longDateOfBirthAsString(this, year, this.month, this.day));
    }

    /**
     * Applies every criterion with AND logic over the given horses and returns the primary
     * microchips of the matches, sorted by name and then dam.
     */
    private ArrayList<String> searchHorses(ArrayList<Horse> horses) {
        HashMap<String, Horse> horseMap = new HashMap<>();

        String sex = "";
        // Maps the checked sex radio button to a code. With no button checked the code stays ""
        // and sex is not filtered.
        RadioGroup sexRadioSet = (RadioGroup) findViewById(R.id.sex_radio_set);
        int sexId = sexRadioSet.getCheckedRadioButtonId();
        switch (sexId) {
            case R.id.radio_stallion:
                sex = "S";
                break;
            case R.id.radio_gelding:
                sex = "G";
                break;
            case R.id.radio_filly:
                sex = "F";
                break;
        }
        // Get the text from the search fields
        String horseName = nameAutocomplete.getText().toString();
        String brand = brandAutocomplete.getText().toString();
        String sire = sireAutocomplete.getText().toString();
        String dam = damAutocomplete.getText().toString();
        String location = locationAutocomplete.getText().toString();
        TextView yearBox = (TextView) findViewById(R.id.year_of_birth_input);
        String yearSubstring = yearBox.getText().toString();
        // A cleared year field drops any earlier picked date, so stale year, month and day values
        // do not keep filtering.
        if (yearSubstring.isEmpty()) {
            year = -1;
            month = -1;
            day = -1;
        }
        String colour = colourAutocomplete.getText().toString();
        String breed = breedAutocomplete.getText().toString();
        AutoCompleteTextView microchipView = (AutoCompleteTextView) findViewById(R.id.microchip_input);
        String microchip = microchipView.getText().toString();

        SegmentedGroup segmentedGroup = findViewById(R.id.segmented_horse_state);

        // Maps the segmented state buttons to status codes: on property 0, off property 1, sold 2,
        // deceased 3. If none is checked, -1 disables the status filter.
        int status = -1;
        if (segmentedGroup.getCheckedRadioButtonId() == R.id.select_on_property) {
            status = 0;
        }

        if (segmentedGroup.getCheckedRadioButtonId() == R.id.select_off_property) {
            status = 1;
        }
        else if (segmentedGroup.getCheckedRadioButtonId() == R.id.select_sold) {
            status = 2;
        }
        else if (segmentedGroup.getCheckedRadioButtonId() == R.id.select_deceased) {
            status = 3;
        }

        // Collect every horse that matches all of the entered criteria
        for (Horse horse : horses) {
            // If the horse name is not empty and the name does not match for that horse go to
            // next horse
            if (!(exactHorseName.length() > 0 ? (!horse.getName().equalsIgnoreCase(exactHorseName.toLowerCase()) )
                    : (horseName.length() > 0 && !horse.getName().toLowerCase().contains(horseName.toLowerCase())))) {

                // Each nested test rejects a horse only when its field is set. An exact pick from
                // the suggestions demands a whole-value match ignoring case; otherwise non-empty
                // typed text must be a substring. The name test above follows this pattern, and a
                // brand typed as "ab" matches "XAB1".
                if (!(exactBrand.length() > 0 ? (!exactBrand.equalsIgnoreCase(horse.getBrand().toLowerCase()))
                        : (brand.length() > 0 && !horse.getBrand().toLowerCase().contains(brand.toLowerCase())) )) {

                    if (!(exactSire.length() > 0 ? (!horse.getSire().equalsIgnoreCase(exactSire))
                            : (sire.length() > 0 && !horse.getSire().toLowerCase().contains(sire.toLowerCase())))) {

                        if (!(exactDam.length() > 0 ? (!horse.getDam().equalsIgnoreCase(exactDam))
                                : (dam.length() > 0 && !horse.getDam().toLowerCase().contains(dam.toLowerCase())))) {

                            // Both sides are trimmed for the exact location comparison, while
                            // typed location text is matched as a lower-cased substring.
                            if (!(exactLocation.length() > 0 ? (!horse.getLocation().trim()
                                    .equalsIgnoreCase(exactLocation.trim()))
                                    : (location.length() > 0 && !horse
                                    .getLocation().toLowerCase()
                                    .contains(location.toLowerCase())))) {

                                // Each date part is compared only when set, so picking a date
                                // checks year, month and day independently against the horse's own
                                // parts.
                                if (!(year > 0 && year != horse.getYear())) {
                                    if (!(month > 0 && month != horse.getMonth())) {
                                        if (!(day > 0 && day != horse.getDay())) {

                                            // The typed-colour substring test is case-sensitive,
                                            // unlike the name, brand, sire, dam and location
                                            // tests.
                                            if (!(exactColour.length() > 0 ? (!horse.getColour()
                                                    .equalsIgnoreCase(exactColour))
                                                    : (colour.length() > 0 && !horse.getColour()
                                                    .contains(colour)))) {

                                                // A microchip matches if any of the horse's three
                                                // chips matches. An exact pick needs one chip equal
                                                // ignoring case; typed text rejects the horse only
                                                // when none of the three contains it,
                                                // case-sensitive.
                                                if (!(exactMicrochip.length() > 0 ? (!(horse
                                                        .getMicrochip()
                                                        .equalsIgnoreCase(exactMicrochip)
                                                        || horse.getMicrochip2()
                                                        .equalsIgnoreCase(exactMicrochip) || horse
                                                        .getMicrochip3().equalsIgnoreCase(
                                                                exactMicrochip)))
                                                        : (microchip.length() > 0
                                                        && !horse.getMicrochip().contains(
                                                        microchip)
                                                        && !horse.getMicrochip2().contains(
                                                        microchip) && !horse
                                                        .getMicrochip3().contains(microchip)))) {

                                                    // Like colour, the typed-breed substring test is
                                                    // case-sensitive, and an exact pick compares
                                                    // ignoring case.
                                                    if (!(exactBreed.length() > 0 ? (!horse.getBreed()
                                                            .equalsIgnoreCase(exactBreed))
                                                            : (breed.length() > 0 && !horse.getBreed()
                                                            .contains(breed)))) {

                                                        // The sex code is compared to the horse's sex
                                                        // ignoring case, only when a sex radio button is
                                                        // checked.
                                                        if (!(sex.length() > 0 && horse.getSex()
                                                                .compareToIgnoreCase(sex) != 0)) {
                                                            if (status == -1 || horse.getStatus() == status) {
                                                                // Two division rules must both pass. An owner who
                                                                // picked a specific division sees only horses with
                                                                // that division id. A full-access divisioned user
                                                                // sees only horses whose division id, as a string,
                                                                // is in their own division list.
                                                                if (!(UserDetails.getInstance().isOwner()
                                                                        && horseDivision.getDivisionId() != Division.allDivisions().getDivisionId()
                                                                        && horse.getDivisionId() != horseDivision.getDivisionId()) &&
                                                                        !(UserDetails.getInstance().isFullAccess() &&
                                                                                UserDetails.getInstance().isUserDivisioned() && !UserDetails.getInstance().getUserDivisions().contains(String.valueOf(horse.getDivisionId())))
                                                                ) {
                                                                    // Keyed by primary microchip, so horses sharing that
                                                                    // chip collapse to one entry, and the last one seen
                                                                    // is kept.
                                                                    horseMap.put(horse.getMicrochip(), horse);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }

                    }
                }

            }
        }

        // Create a sorted array
        List<Horse> horseList = new ArrayList<Horse>(horseMap.values());

        // The case-sensitive name comparison decides first, and dam breaks ties between same-named
        // horses.
        Collections.sort(horseList, new Comparator<Horse>() {
            @Override
            public int compare(Horse lhs, Horse rhs) {
                int nameResult = lhs.getName().compareTo(rhs.getName());
                if (nameResult != 0) {
                    return nameResult;
                } else {
                    return lhs.getDam().compareTo(rhs.getDam());
                }
            }
        });

        // Get the microchips so they can be passed to the list activity
        ArrayList<String> microchips = new ArrayList<String>(horseList.size());
        // Only microchips are returned, in sorted order, for the list screen to look the horses up
        // again.
        for (int index = 0; index < horseList.size(); ++index)
            microchips.add(horseList.get(index).getMicrochip());

        return microchips;
    }

    /**
     * Returns the first horse whose name equals the input ignoring case. Empty input, or no match,
     * gives null.
     */
    private Horse searchForExactHorse(ArrayList<Horse> horses, String horseName) {
        Horse exactHorse = null;
        for (int i = 0; i < horses.size(); ++i) {
            // If the horse name is not empty and the name does not match for that horse go to
            // next horse
            if (!(!horseName.isEmpty() && horses.get(i).getName().compareToIgnoreCase(horseName) == 0)) {
                continue;
            }

            exactHorse = horses.get(i);
            break;
        }

        return exactHorse;
    }

    /**
     * Loads horses from the same source as setContentView, again leaving the list empty on any
     * exception. An exact name match goes straight to that horse's details and skips all other
     * criteria.
     */
    public void searchClicked(View view) {
        HorseDB horseDb = HorseDB.getInstance();

        ArrayList<Horse> horses = new ArrayList<Horse>();

        try {
            if (userDetails.isUserDivisioned()) {
                Set<Horse> horseSet = horseDb.getHorsesSet();
                horses = new ArrayList<>(horseSet);
            }
            else {
                horses = new ArrayList<>(Arrays.asList(horseDb
                        .getSearchableHorseArray()));
            }
        }
        catch (Exception exception) {

        }

        // Search for exact match
        AutoCompleteTextView horseNameView = (AutoCompleteTextView) findViewById(R.id.horse_name_input);
        // Uses the raw field text, so typing a full name ignoring case is enough; no suggestion
        // has to be picked.
        Horse horse = searchForExactHorse(horses, horseNameView.getText().toString());

        if (horse != null) {
            // Call HorseDetailsActivity.java
            Intent horseDetailsIntent = new Intent(this, HorseDetailsActivity.class);
            horseDetailsIntent.putExtra("microchip", horse.getMicrochip());
            startActivity(horseDetailsIntent);
        }
        else {
            // Runs only when no horse's name equals the input. It returns an empty list, never
            // null, when nothing matches.
            ArrayList<String> microchips = searchHorses(horses);

            // No matches shows a cancelable message with an OK button, and the user stays on the
            // search screen.
            if (microchips == null || microchips.size() == 0) {
                AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);

                inputDialog.setMessage(R.string.no_matching_horses_found);

                inputDialog.setCancelable(true);

                inputDialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = inputDialog.create();
                dialog.show();
            } else {
                // Call MatchingHorsesActivity.java
                Intent matchingHorsesIntent = new Intent(this,
                        MatchingHorsesActivity.class);
                // Passes the sorted microchip list under the horseList key.
                matchingHorsesIntent.putExtra("horseList", microchips);
                startActivity(matchingHorsesIntent);
            }
        }
    }

    /**
     * One listener serves all eight fields. It records the picked suggestion as that field's exact
     * value and bolds the field to show that exact matching is on.
     */
    private AdapterView.OnItemClickListener itemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tells the fields apart by adapter reference, which is why each adapter is kept
                // in its own field.
                if (parent.getAdapter() == nameAdapter) {
                    exactHorseName = parent.getItemAtPosition(position).toString();
                    nameAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == brandAdapter) {
                    exactBrand = parent.getItemAtPosition(position).toString();
                    brandAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == sireAdapter) {
                    exactSire = parent.getItemAtPosition(position).toString();
                    sireAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == damAdapter) {
                    exactDam = parent.getItemAtPosition(position).toString();
                    damAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == locationAdapter) {
                    exactLocation = parent.getItemAtPosition(position).toString();
                    locationAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == colourAdapter) {
                    exactColour = parent.getItemAtPosition(position).toString();
                    colourAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == breedAdapter) {
                    exactBreed = parent.getItemAtPosition(position).toString();
                    breedAutocomplete.setTypeface(null, Typeface.BOLD);
                } else if (parent.getAdapter() == microchipAdapter) {
                    exactMicrochip = parent.getItemAtPosition(position).toString();
                    microchipAutocomplete.setTypeface(null, Typeface.BOLD);
                }
            }
        };
    }

    /**
     * One watcher per field, bound to that field's view. After each edit it compares the new text
     * with the stored exact value, ignoring case, and on any difference it clears the value and
     * un-bolds the text. Setting the text from a suggestion pick leaves the value in place.
     */
    private TextWatcher textWatcher(final AutoCompleteTextView autoCompleteTextView) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Check to see if the new input still matches the existing
                // exact value, if not then the exact value is cleared but
                // otherwise leave it alone
                if (autoCompleteTextView == nameAutocomplete && exactHorseName.length() != 0
                        && !exactHorseName.equalsIgnoreCase(s.toString())) {
                    // For the name field, nothing happens while no exact name is stored.
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactHorseName = "";
                } else if (autoCompleteTextView == brandAutocomplete
                        && !exactBrand.equalsIgnoreCase(s.toString())) {
                    // For the other fields there is no such emptiness check, so typing with no
                    // exact value just re-sets normal style and an empty value.
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactBrand = "";
                } else if (autoCompleteTextView == sireAutocomplete
                        && !exactSire.equalsIgnoreCase(s.toString())) {
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactSire = "";
                } else if (autoCompleteTextView == damAutocomplete
                        && !exactDam.equalsIgnoreCase(s.toString())) {
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactDam = "";
                } else if (autoCompleteTextView == locationAutocomplete
                        && !exactLocation.equalsIgnoreCase(s.toString())) {
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactLocation = "";
                } else if (autoCompleteTextView == colourAutocomplete
                        && !exactColour.equalsIgnoreCase(s.toString())) {
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactColour = "";
                } else if (autoCompleteTextView == breedAutocomplete
                        && !exactBreed.equalsIgnoreCase(s.toString())) {
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactBreed = "";
                } else if (autoCompleteTextView == microchipAutocomplete
                        && !exactMicrochip.equalsIgnoreCase(s.toString())) {
                    autoCompleteTextView.setTypeface(null, Typeface.NORMAL);
                    exactMicrochip = "";
                }
            }
        };
    }

    /**
     * Shows dialog to choose the division the horses are filtered by.
     */
    private void showHorseDivisionDialog() {
        // Opens the division picker with the current choices and the current division id
        // preselected. The chosen division comes back through getHorseDivisionsCallback.
        ManageHorseDivisionsDialog dialog = new ManageHorseDivisionsDialog(
                this, farmDivisions, horseDivision.getDivisionId(), "", getHorseDivisionsCallback());
        // A transparent window background and wrap-content size keep the dialog to its own layout,
        // and END gravity anchors it to the trailing side.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new  WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(layoutParams.width, layoutParams.height);
            window.setGravity(Gravity.END);
        }
        dialog.show();
    }

    private void fetchFarmDivisions() {
        // Only the divisions stored in UserDetails are used. If there are none, farmDivisions
        // stays empty and the division row stays hidden.
        ArrayList<Division> farmDivisions = UserDetails.getInstance().getFarmDivisions();

        // Uses the locally stored farm divisions, if there are any

        if (farmDivisions != null && !farmDivisions.isEmpty()) {
            updateFarmDivisions(farmDivisions);
        }
    }

    /**
     * On success the retrieved divisions are stored on UserDetails, saved, and then used to
     * rebuild the dialog choices; errors are ignored.
     */
    private GetFarmDivisions.GetFarmDivisionsCallback getFarmDivisionsCallback() {
        return new GetFarmDivisions.GetFarmDivisionsCallback() {
            @Override
            public void farmDivisionsRetrieved(ArrayList<Division> divisions) {
                UserDetails.getInstance().setFarmDivisions(divisions);
                UserDetails.getInstance().saveData();
                updateFarmDivisions(divisions);
            }

            @Override
            public void onError() {

            }
        };
    }

    /**
     * Rebuilds the choices in place. The all-divisions and unassigned entries always come first,
     * followed by the farm's own divisions in the given order.
     */
    private void updateFarmDivisions(ArrayList<Division> farmDivisions) {
        this.farmDivisions.clear();
        this.farmDivisions.add(Division.allDivisions());
        this.farmDivisions.add(Division.unassignedDivision());
        this.farmDivisions.addAll(farmDivisions);
    }

    private ManageHorseDivisionsDialog.HorseDivisionDialogCallback getHorseDivisionsCallback() {
        // Records the picked division for searchHorses and shows its name on the button.
        return horseDivision -> {
            this.horseDivision = horseDivision;
            horseDivisionButton.setText(horseDivision.getDivisionName());
        };
    }
}
