/*
 * Shows a form for adding a horse by hand or editing a stored horse, and writes the result to
 * HorseDB. onCreate looks up the horse by the "microchip" intent extra, then either calls
 * authenticate() or builds the form through setContentView(). setContentView() fills the fields
 * from the stored horse and wires up autocomplete, divisions, the HISA lookup and the birth-date
 * picker. saveContinuePressed validates the microchip fields, updates or adds the horse, and syncs
 * it when the user is authorized; the HorseDBdelegate callbacks then show the outcome and finish
 * with HORSE_UPDATED. Shared fields (horse, year/month/day, edited, focusedView, farmDivisions,
 * horseDivision) carry state between the form, the dialogs, the scanner and the network callbacks.
 */
package com.melromex.equitrace.edit_horse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.melromex.equitrace.AuthenticatedActivity;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDBdelegate;
import com.melromex.equitrace.R;
import com.melromex.equitrace.User;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.api.hisa_api.api_calls.GetHorseByDamCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.GetHorseByNameAutocompleteCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.api.hisa_api.models.HisaAutocompleteHorse;
import com.melromex.equitrace.api.hisa_api.models.HisaHorse;
import com.melromex.equitrace.divisions.api.GetFarmDivisions;
import com.melromex.equitrace.divisions.models.Division;
import com.melromex.equitrace.hisa.HisaLookupDialogFragment;
import com.melromex.equitrace.hisa.utils.HisaUtils;
import com.melromex.scannersdk.MicrochipScan;
import com.melromex.scannersdk.ScanService;
import com.melromex.scannersdk.ScanServiceListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Acts as the scanner listener, the HorseDB delegate, the Save button's click listener and the
 * date picker's callback, so all of those results come back into this one object.
 */
public class EditHorseDetailsActivity extends AuthenticatedActivity implements ScanServiceListener, HorseDBdelegate, View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Replaced with a new fragment each time HISA autocomplete results are shown.
     */
    private HisaLookupDialogFragment hisaLookupDialogFragment;

    /**
     * Result code set just before finish() once a save has gone through, so the calling screen
     * knows the horse changed.
     */
    public final static int HORSE_UPDATED = 1000;

    /**
     * Null while adding a horse, or when no stored horse matches the microchip extra; on an add,
     * saveContinuePressed assigns the newly built horse here.
     */
    private Horse horse;
    /**
     * Birth date parts, with -1 meaning unknown; month is 1-based (onDateSet adds one to the
     * picker's 0-based month), so a March birth is held as 3.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Set by the text watchers and the sex radio group, cleared after the form is filled and after
     * each save; onBackPressed reads it to decide whether to offer a save.
     */
    private boolean edited;
    /**
     * True only when a microchip extra was given and it matched a stored horse; it turns on the
     * microchip-change checks and the update path in saveContinuePressed.
     */
    private boolean editExistingHorse = false;
    private ScanService scanService;
    /**
     * The microchip field that currently has focus, or null; didReceiveScan writes scans only into
     * this field.
     */
    private TextView focusedView;
    private UserDetails userDetails;
    /**
     * Null means the horse is being added by hand with no scanned chip; this changes which fields
     * setContentView shows and which Horse constructor the save uses.
     */
    private String microchip;
    private HorseDB horseDB;

    /**
     * Holds Division.unassignedDivision() as its first entry after any load, so it is only empty
     * when no divisions have been loaded yet.
     */
    private ArrayList<Division> farmDivisions = new ArrayList<>();
    /**
     * Defaults to unassigned; the division dialog replaces it, and saving copies its id onto the
     * horse.
     */
    private Division horseDivision = Division.unassignedDivision();
    private Button horseDivisionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userDetails = UserDetails.getInstance();

        Intent intent = getIntent();
        microchip = intent.getStringExtra("microchip");

        horseDB = HorseDB.getInstance();
        if (microchip != null) {
            // Leaves horse null when the chip is not in the local store, which makes this screen
            // behave as an add.
            horse = horseDB.getSearchableHorse(microchip);
        }

        // Unknown birth date until the stored horse or the picker supplies one.
        year = -1; month = -1; day = -1;

        // Takes the authenticate() path only for a user with a name who is editing a stored horse;
        // every other case builds the form straight away.
        if (userDetails.getName() != null && userDetails.getName().length() > 0 && horse != null) {
            authenticate();
        } else {
            setContentView();
        }
        // Fetched after the layout is set up; focusListener checks it for null before use.
        scanService = ScanService.getInstance(this);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_edit_details);

        userDetails = UserDetails.getInstance();

        EditText mcet = findViewById(R.id.MicrochipText);

        //set up auto complete for name fields -
        Horse[] hs = horseDB.getHorseArray();
        // Sets remove duplicate values, so each sire, dam, colour and breed appears only once in
        // its dropdown, whichever stored horses repeat it.
        Set<CharSequence> sire = new HashSet<>(hs.length);
        Set<CharSequence> dam = new HashSet<>(hs.length);
        Set<CharSequence> colour = new HashSet<>(hs.length);
        Set<CharSequence> breed = new HashSet<>(hs.length);

        for (Horse h : hs) {
            sire.add(h.getSire());
            dam.add(h.getDam());
            colour.add(h.getColour());
            breed.add(h.getBreed());
        }
        String[] sire_array = sire.toArray(new String[sire.size()]);
        String[] dam_array = dam.toArray(new String[dam.size()]);
        String[] colour_array = colour.toArray(new String[colour.size()]);
        String[] breed_array = breed.toArray(new String[breed.size()]);

        ArrayAdapter<String> sireAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, sire_array);
        AutoCompleteTextView sire_editText = findViewById(R.id.sire_input);
        sire_editText.setAdapter(sireAdapter);
        // Makes the keyboard's action key show Done rather than moving on to the next field.
        sire_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Any typing here marks the form as edited for the back-press prompt.
        sire_editText.addTextChangedListener(setTextEditedTextWatcher());

        ArrayAdapter<String> damAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, dam_array);
        AutoCompleteTextView dam_editText = findViewById(R.id.dam_input);
        dam_editText.setAdapter(damAdapter);
        dam_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        dam_editText.addTextChangedListener(setTextEditedTextWatcher());

        ArrayAdapter<String> colourAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, colour_array);
        AutoCompleteTextView colour_editText = findViewById(R.id.colour_input);
        colour_editText.setAdapter(colourAdapter);
        colour_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        colour_editText.addTextChangedListener(setTextEditedTextWatcher());

        ArrayAdapter<String> breedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, breed_array);
        AutoCompleteTextView breed_editText = findViewById(R.id.breed_input);
        breed_editText.setAdapter(breedAdapter);
        breed_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        breed_editText.addTextChangedListener(setTextEditedTextWatcher());

        //Pull Farm Divisions from cached store and then attempt to refresh from server
        fetchFarmDivisions();

        horseDivisionButton = findViewById(R.id.horse_division_button);
        horseDivisionButton.setOnClickListener(v -> showHorseDivisionDialog());
        // Uses whatever farmDivisions holds at this point, which is the cached list loaded just
        // above; the server refresh only replaces the list later and does not re-run this.
        horseDivision = getCurrentHorseDivision();

        // Shows the division row only when divisions are loaded and the user has full access;
        // otherwise the row is hidden.
        if (!farmDivisions.isEmpty() && UserDetails.getInstance().isFullAccess()) {
            horseDivisionButton.setText(horseDivision.getDivisionName());
            findViewById(R.id.division_linear_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.division_linear_layout).setVisibility(View.GONE);
        }

        EditText hisaEditText = findViewById(R.id.hisa_id_edit_text);
        // The HISA id field is filled and formatted only when HisaUtils.isUSA is true; in other
        // cases the row and the retrieve button are hidden below.
        if (HisaUtils.isUSA(this)) {
            if (horse != null) {
                hisaEditText.setText(HisaUtils.HisaIdFormatted(horse.getHisaID()));
            }
            hisaEditText.addTextChangedListener(HisaUtils.hisaNumberTextWatcher(hisaEditText, "H"));
        }

        findViewById(R.id.hisa_number_constraint_layout).setVisibility(HisaUtils.isUSA(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.retrieve_horse_hisa_button).setVisibility(HisaUtils.isUSA(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.retrieve_horse_hisa_button).setOnClickListener(v -> retrievePressed());

        RadioGroup rg = findViewById(R.id.sex_radio_set);
        // Changing the sex selection counts as an edit, just as typing does.
        rg.setOnCheckedChangeListener((radioGroup, i) -> edited = true);

        //National Differences for Translation
        String country = getResources().getConfiguration().locale.getCountry();
        if (country.compareToIgnoreCase("US") == 0) {
            TextView colourLabel = findViewById(R.id.ColourLabel);
            colourLabel.setText(R.string.colour_US);
        } //change string to American spelling

        TextView yaet = findViewById(R.id.year_of_birth_input);
        // Stops the soft keyboard from opening on this field, so the date is entered only through
        // the picker.
        yaet.setShowSoftInputOnFocus(false);
        yaet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                        .context(EditHorseDetailsActivity.this)
                        .callback(EditHorseDetailsActivity.this)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .defaultDate(year, month > 0 ? month - 1 : -1, day);
                DatePickerDialog dpd = builder.build();
                dpd.show();
            }
        });

        // Opens the same picker when the field gains focus, as well as on the click handler above.
        yaet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                            .context(EditHorseDetailsActivity.this)
                            .callback(EditHorseDetailsActivity.this)
                            .spinnerTheme(R.style.DatePickerSpinner)
                            .defaultDate(year, month > 0 ? month - 1 : -1, day);
                    DatePickerDialog dpd = builder.build();
                    dpd.show();
                }
            }
        });
        yaet.addTextChangedListener(setTextEditedTextWatcher());

        // onClick sends this button to saveContinuePressed with first set to true.
        findViewById(R.id.SaveContinue).setOnClickListener(this);

        // Manual add with no scanned chip: the top microchip field and the third chip row are
        // hidden, and the second chip field is relabelled as optional.
        if (microchip == null) {
            setTextField(R.id.horse_name_input, "");

            findViewById(R.id.MicrochipNumberLabel).setVisibility(View.GONE);
            mcet.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.EditAnyDetails)).setText(R.string.add_horse_manually);
            ((TextView) findViewById(R.id.second_microchip)).setText(R.string.microchip_optional);
            findViewById(R.id.Microchip3Set).setVisibility(View.GONE);

        } else if (horse != null) {
            editExistingHorse = true;
            year = horse.getYear();
            month = horse.getMonth();
            day = horse.getDay();

            setTextField(R.id.MicrochipText, "");
            // A stored primary chip starting with "0" can't be one the user typed, since saving
            // rejects chips that begin with zero. For such horses the fields shift by one: the top
            // field shows microchip2 and the second field shows microchip3.
            if (horse.getMicrochip().startsWith("0")) {
                // Only fills the top field when the stored microchip2 is longer than three
                // characters; otherwise the field stays empty.
                if (horse.getMicrochip2().length() > 3) {
                    setTextField(R.id.MicrochipText, horse.getMicrochip2());
                }
            } else {
                setTextField(R.id.MicrochipText, microchip);
            }
            // The top field can be edited only for horses whose primary chip starts with "0", and
            // only by a full-access user.
            mcet.setEnabled((horse.getMicrochip().startsWith("0") && userDetails.getUserType() == User.FULL_ACCESS));

            setTextField(R.id.horse_name_input, horse.getName());
            setTextField(R.id.colour_input, horse.getColour());
            setTextField(R.id.year_of_birth_input, Horse.dateOfBirthAsString(year, month, day));
            setTextField(R.id.sire_input, String.valueOf(horse.getSire()));
            setTextField(R.id.dam_input, String.valueOf(horse.getDam()));
            setTextField(R.id.breed_input, String.valueOf(horse.getBreed()));
            setTextField(R.id.brand_input, String.valueOf(horse.getBrand()));

            if (horse.getMicrochip().startsWith("0")) {
                setTextField(R.id.microchip2_input, String.valueOf(horse.getMicrochip3()));
                findViewById(R.id.Microchip3Set).setVisibility(View.GONE);
            } else {
                setTextField(R.id.microchip2_input, String.valueOf(horse.getMicrochip2()));
                setTextField(R.id.microchip3_input, String.valueOf(horse.getMicrochip3()));
            }

            // Picks the radio button from the first letter of the stored sex (S, F or G); an empty
            // or unrecognised value leaves none checked.
            RadioButton rb = null;
            if (horse.getSex().length() > 0) {
                if (horse.getSex().charAt(0) == 'S') {
                    rb = findViewById(R.id.radio_stallion);
                } else if (horse.getSex().charAt(0) == 'F') {
                    rb = findViewById(R.id.radio_filly);
                } else if (horse.getSex().charAt(0) == 'G') {
                    rb = findViewById(R.id.radio_gelding);
                }
            }
            if (rb != null) {
                rb.setChecked(true);
            }
        }
        // Filling the form fires the edited watchers; only the user's own changes count.
        edited = false;
    }

    /**
     * m is the picker's 0-based month. A date such as (2015, 0, 12) becomes year 2015, month 1,
     * day 12; a negative month or a day of zero or less keeps only the year and sets month and day
     * to -1.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
        year = y;
        if (m >= 0 && d > 0) {
            month = (m >= 0 ? m + 1 : -1);
            day = d;
        } else {
            month = -1;
            day = -1;
        }
        ((TextView) findViewById(R.id.year_of_birth_input)).setText(Horse.dateOfBirthAsString(year, month, day));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.SaveContinue) {
            saveContinuePressed(view, true);
        }
    }

    @Override
    public void onBackPressed() {
        // The save prompt appears whenever the form was edited. Otherwise it goes straight back.
        if (edited) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.are_you_sure)
                        .setMessage(getString(R.string.about_to_lose_changes_save_horse))
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes_save_changes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                saveContinuePressed(null, true);
                            }
                        })
                        .setNegativeButton(R.string.no_dont_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return;
        }
        super.onBackPressed();
    }

    /**
     * Sets the text first and only then adds a watcher, so this call's own setText does not trip
     * the new watcher. The three microchip fields also get focusListener so scans can reach them.
     * Every field except the name gets another edited watcher on each call.
     */
    private void setTextField(int id, String text) {
        TextView tv = findViewById(id);
        tv.setText(text);
        if (id == R.id.MicrochipText) { tv.setOnFocusChangeListener(focusListener); }
        if (id == R.id.microchip2_input) { tv.setOnFocusChangeListener(focusListener); }
        if (id == R.id.microchip3_input) { tv.setOnFocusChangeListener(focusListener); }
        if (id == R.id.horse_name_input) { } else {tv.addTextChangedListener(setTextEditedTextWatcher());}
    }

    /**
     * Casts to EditText, so it suits only the input fields; AutoCompleteTextView qualifies because
     * it extends EditText.
     */
    private String getTextField(int id) {
        EditText et = findViewById(id);
        return et.getText().toString();
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
    }

    /**
     * first is false only when this method is called back from the microchip-change confirmation,
     * which skips the chip-deletion and chip-change checks on that second pass. v is not read. The
     * method validates the form, writes the horse, then either shows the local-only notice or
     * starts a sync whose delegate callbacks close the screen.
     */
    public void saveContinuePressed(View v, boolean first) {
        String sex = "";

        // sex stays empty when no radio button is checked.
        switch (((RadioGroup) findViewById(R.id.sex_radio_set)).getCheckedRadioButtonId()) {
            case R.id.radio_filly:
                sex = "F";
                break;
            case R.id.radio_gelding:
                sex = "G";
                break;
            case R.id.radio_stallion:
                sex = "S";
                break;
        }

        String name = getTextField(R.id.horse_name_input);
        String colour = getTextField(R.id.colour_input);
        String sire = getTextField(R.id.sire_input);
        String dam = getTextField(R.id.dam_input);
        String breed = getTextField(R.id.breed_input);
        String brand = getTextField(R.id.brand_input);

        String mc1 = getTextField(R.id.MicrochipText);
        String mc2 = getTextField(R.id.microchip2_input);
        String mc3 = getTextField(R.id.microchip3_input);

        // Any non-empty chip must be exactly 15 characters, so a 14-character entry is rejected.
        // The top field is checked only when editing, because for a manual add that field is
        // hidden.
        if ((editExistingHorse && !mc1.isEmpty() && mc1.length() != 15)
            || (!mc2.isEmpty() && mc2.length() != 15) || (!mc3.isEmpty() && mc3.length() != 15)) {
            showErrorDialog(getString(R.string.microchip_must_be_15_digits_in_length));
            return;
        }
        // Rejects any typed chip beginning with "0", which keeps user-entered chips apart from the
        // "0"-prefixed primary ids handled above.
        if ((!mc1.isEmpty() && mc1.startsWith("0"))
                || (!mc2.isEmpty() && mc2.startsWith("0")) || (!mc3.isEmpty() && mc3.startsWith("0"))) {
            showErrorDialog(getString(R.string.microchip_must_not_begin_with_zero));
            return;
        }
        if (editExistingHorse && first) {
                if (horse.getMicrochip().startsWith("0")) {
                    // The top field was cleared although the stored microchip2 was not empty (an
                    // empty stored value would equal the empty field and skip this branch). The
                    // save is refused, and OK puts the stored chip back.
                    if (!horse.getMicrochip2().equalsIgnoreCase(mc1) && mc1.isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.microchip_may_not_be_deleted_contact_support)
                                .setCancelable(true).setPositiveButton(R.string.ok, (dialog, id) -> {
                                    TextView tv = findViewById(R.id.MicrochipText);
                                    tv.setText(horse.getMicrochip2());
                                }).create().show();
                        return;
                    } else if (horse.getMicrochip2().isEmpty()) {
                        if (mc1.isEmpty() && !mc2.isEmpty()) {
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.enter_microchip_number_at_top_of_screen)
                                    .setCancelable(true).setPositiveButton(R.string.ok, ((dialog, id) -> dialog.cancel())).create().show();
                            return;
                        }
                    }
                    // A new or changed top chip needs confirmation; Confirm re-enters with first
                    // set to false, and Cancel leaves the form as it is.
                    if (!horse.getMicrochip2().equalsIgnoreCase(mc1)) {
                        String warning;
                        if (!horse.getMicrochip2().isEmpty()) {
                            // The format string gets the old chip and then the new one.
                            warning = String.format(getString(R.string.please_confirm_you_wish_to_change_microchip), horse.getMicrochip2(), mc1);
                        } else {
                            warning = String.format(getString(R.string.please_confirm_you_wish_to_add_microchip_to_this_horse), mc1);
                        }
                        new AlertDialog.Builder(this).setMessage(warning).setCancelable(true)
                                .setPositiveButton(R.string.confirm, (dialog, id) -> saveContinuePressed(null, false))
                                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                                .create().show();
                        return;
                    }
                } else {
                    // && binds tighter than ||, so this is true when microchip2 was cleared or
                    // microchip3 was cleared, each compared to its stored value.
                    if (!horse.getMicrochip2().equalsIgnoreCase(mc2) && mc2.isEmpty()
                            || !horse.getMicrochip3().equalsIgnoreCase(mc3) && mc3.isEmpty()) {
                        //User is trying to delete an existing microchip
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.microchip_may_not_be_deleted_contact_support)
                                .setCancelable(true)
                                .setNeutralButton(R.string.ok, (dialog, id) -> {
                                    // Puts back only the fields that were actually cleared,
                                    // testing each condition again inside the dialog.
                                    if (!horse.getMicrochip2().equalsIgnoreCase(mc2) && mc2.isEmpty()) {
                                        TextView tv = findViewById(R.id.microchip2_input);
                                        tv.setText(horse.getMicrochip2());
                                    }
                                    if (!horse.getMicrochip3().equalsIgnoreCase(mc3) && mc3.isEmpty()) {
                                        TextView tv = findViewById(R.id.microchip3_input);
                                        tv.setText(horse.getMicrochip3());
                                    }
                                }).create().show();
                        return;
                    }
                }
            }

        String hisaId = getTextField(R.id.hisa_id_edit_text);

        long ts;

        if (editExistingHorse) {
            boolean changedName = !(horse.getName().equalsIgnoreCase(name));
            // The duplicate check runs only when the name changed (ignoring case), and before the
            // stored horse is changed, so it cannot match itself.
            String oldName = horse.getName();
            horse.setName(name);
            // nonBlankName is worked out with the new name set and then the old name is restored,
            // so a save rejected for a duplicate name leaves the stored horse unchanged.
            String newName = horse.nonBlankName();
            horse.setName(oldName);
            if (changedName && horseDB.getHorseByName(newName) != null) {
                showDuplicateHorseNameMessage(newName);
                return;
            }
            horse.setName(name);
            horse.setYear(year);
            horse.setMonth(month);
            horse.setDay(day);
            horse.setColour(colour);
            horse.setSex(sex);
            horse.setSire(sire);
            horse.setDam(dam);
            horse.setBreed(breed);
            horse.setSynced(false);
            // Sync timestamp in whole seconds since the epoch.
            ts = System.currentTimeMillis() / 1000L;
            horse.setSyncTS(ts);
            horse.setTouched(true);
            horse.setBrand(brand);
            // Reverses the shift used when filling the form: for "0"-prefixed horses the top field
            // goes to microchip2 and the second field to microchip3.
            if (horse.getMicrochip().startsWith("0")) {
                horse.setMicrochip2(mc1);
                horse.setMicrochip3(mc2);
            } else {
                // Closes a gap: if only the third field is filled, its chip moves into microchip2
                // and microchip3 is cleared.
                if ((mc2.isEmpty()) && !mc3.isEmpty()) {
                    horse.setMicrochip2(mc3);
                    horse.setMicrochip3("");
                } else {
                    horse.setMicrochip2(mc2);
                    horse.setMicrochip3(mc3);
                }
            }

            // Dashes are stripped, and the id is stored only if more than one character remains,
            // so "A-1" is saved as "A1". A blank field leaves the stored HISA id as it is rather
            // than clearing it.
            if (hisaId.replace("-","").length() > 1) {
                horse.setHisaID(hisaId.replace("-", ""));
            }

            horse.setDivisionId(horseDivision.getDivisionId());

            horseDB.updateLocalDB(true);
        } else {
            // New horse: its fields come from the form, and farm code and division id come from
            // the current user and selection.
            ts = System.currentTimeMillis() / 1000L;

            String userHisaId = "";
            if (hisaId.replace("-","").length() > 1) {
                userHisaId = hisaId.replace("-", "");
            }

            // With no scanned chip, the second and third fields are passed as the chips, and the
            // constructor has no separate primary chip argument.
            if (microchip == null) {
                horse = new Horse(mc2, mc3, name, brand, year, month, day, colour, sex, sire, dam, breed, 0, ts, false, userDetails.getFarmCode(), userHisaId, "", 0, horseDivision.getDivisionId());
                // If the built horse ends up with an empty microchip, nothing is stored and the
                // user sees the creation error.
                if (horse.getMicrochip().equals("")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(R.string.error_occurred_creating_horse);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }

            } else {
                horse = new Horse(microchip, mc2, mc3, name, brand, year, month, day, colour, sex, sire, dam, breed, 0, ts, false, userDetails.getFarmCode(), userHisaId, "", 0, horseDivision.getDivisionId());
            }

            // Checks for a duplicate name before the horse is added, so a clash stores nothing.
            if (horseDB.getHorseByName(horse.nonBlankName()) != null) {
                showDuplicateHorseNameMessage(horse.nonBlankName());
                return;
            } else {
                horseDB.addToLocalDB(horse);
            }
        }

        // Users who are not authorized are told the details stay local, and OK closes with
        // HORSE_UPDATED. Authorized users get a sync whose result arrives through updateSuccesful
        // or updateFailed.
        if (!UserDetails.getInstance().isAuthorized()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.details_not_stored_centrally);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //tell the parent the horse was updated
                    dialog.cancel();
                    setResult(HORSE_UPDATED);
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            horseDB.syncHorses(this);
        }
        // Cleared even while a sync is still pending, so a back press after saving does not offer
        // to save again.
        edited = false;
    }

    /**
     * Posts the dialog with runOnUiThread, so delegate callbacks can call this from any thread; OK
     * sets HORSE_UPDATED and closes the screen.
     */
    private void showConfirmationDialogAndClose(String mess) {
        Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setMessage(mess);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //tell the parent the horse was updated
                            dialog.cancel();
                            setResult(HORSE_UPDATED);
                            finish();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    // may fail if the activity has gone off screen before this point
                }
            }
        });
    }

    private void showDuplicateHorseNameMessage(String name) {
        // The message format string receives the name that clashed.
        new AlertDialog.Builder(this).setMessage(String.format(Locale.getDefault(), getString(R.string.already_horse_named_x), name))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel()).create().show();
    }

    /**
     * The horse-check callbacks do nothing on this screen.
     */
    @Override
    public void horseCheckFound(Horse horse) {
    }

    @Override
    public void horseCheckNotFound() {
    }

    @Override
    public void horseCheckAuthFail() {
    }

    @Override
    public void horseCheckFailed() { // no HorseCheck required here
    }


    /**
     * For cloud users, at most one limit alert is shown every 30 seconds. Exceeding the limit,
     * reaching it exactly, or being one below it shows a warning that leaves the screen open; any
     * other total closes it with the confirmation.
     */
    @Override
    public void updateSuccesful(long maxHorses, long total) {
        long timeNow = System.currentTimeMillis() / 1000L;
        Activity activity = this;
        // For example, with timeNow 1000 and the last alert at 980, 1000 > 1010 is false, so no
        // limit alert is shown and the screen just confirms and closes.
        if (userDetails.isCloud() && (timeNow > horseDB.lastHorseLimitAlert() + 30)) {
            horseDB.setLastHorseLimitAlert();
            runOnUiThread(new Runnable() {
                public void run() {
                    // Add Message - if at max horses..
                    if (total > maxHorses) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.subscription_limit_exceeded)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.more_horses_than_max_allowed), total, maxHorses))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else if ((total > 0) && (total == maxHorses)) {
                        // The seven-day check is read only here and in the one-below branch, and
                        // only this branch updates it.
                        if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                            horseDB.setLastHorseLimitWarning();
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.subscription_limit_reached)
                                    .setMessage(String.format(Locale.getDefault(), getString(R.string.now_reached_maximum_number_horses), total, maxHorses))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    } else if ((total > 0) && (total == maxHorses - 1)) {
                        if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.subscription_limit_reached)
                                    .setMessage(String.format(Locale.getDefault(), getString(R.string.close_to_the_number_of_horses), total, maxHorses))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Show this update details happened
                        showConfirmationDialogAndClose(getString(R.string.details_updated));
                    }
                }
            });
        } else {
            showConfirmationDialogAndClose(getString(R.string.details_updated));
        }
    }

    @Override
    public void updateFailed() {
        // A failed sync also closes the screen with HORSE_UPDATED, because the horse is already
        // saved in the local store.
        showConfirmationDialogAndClose("Failed to update details to Server. This will be retried later.");
    }

    /**
     * The sync-skipped and scanner connection callbacks have no effect here.
     */
    @Override
    public void updateSkipped() {
    }

    @Override
    public void notifyConnectFailure() {
    }

    @Override
    public void notifyDeviceNotFound() {
    }

    @Override
    public void notifyDeviceDisconnected() {
    }


    /**
     * Each scan replaces the contents of whichever microchip field has focus; if none of the three
     * is focused, the scan is dropped.
     */
    @Override
    public void didReceiveScan(MicrochipScan mi) {

        TextView tv;

        tv = findViewById(R.id.microchip2_input);
        if (tv == focusedView) {
            tv.setText("");
            tv.append(mi.getMicrochip());
        }

        tv = findViewById(R.id.microchip3_input);
        if (tv == focusedView) {
            tv.setText("");
            tv.append(mi.getMicrochip());
        }

        tv = findViewById(R.id.MicrochipText);
        if (tv == focusedView) {
            tv.setText("");
            tv.append(mi.getMicrochip());
        }
    }

    @Override
    public void updateStatus(ConnectionStatus cs) {
    }

    /**
     * Returns a new watcher on every call; each one only sets edited after a change.
     */
    private TextWatcher setTextEditedTextWatcher() {

        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                edited = true; // set flag for any edit
            }
        };
    }

    /**
     * Records which microchip field has focus. It highlights the field and shows the scan hint
     * only while the scanner is connected, and on focus loss it resets the colour and hint whether
     * or not they were changed.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean gotFocus) {
            if (gotFocus) {
                focusedView = (TextView) view;
                if (scanService != null && scanService.isConnected()) {
                    focusedView.setBackgroundColor(ContextCompat.getColor(EditHorseDetailsActivity.this, R.color.offGreen));
                    focusedView.setHint(getResources().getText(R.string.scanToEnter));
                }
            } else {
                focusedView.setBackgroundColor(Color.WHITE);
                focusedView.setHint("");
                focusedView = null;
            }
        }
    };

    // Retrieve Horse details
    public void retrievePressed() {
        // Searches by name when one is typed; otherwise it needs both a dam name and a chosen
        // birth year (year > 0), and shows the no-results dialog if either is missing.
        closeKeyboard();
        HisaAPI hisaAPI = new HisaAPI();
        String name = getTextField(R.id.horse_name_input);

        if (name.length() == 0) {
            String damName = getTextField(R.id.dam_input);
            if (damName.length() > 0 && year > 0) {
                showPleaseWait();
                // Both lookups show the wait dialog first, and their callbacks dismiss it.
                hisaAPI.getHorseByDam(damName, year, getHorseByDamCallback());
            } else {
                showErrorDialog(getString(R.string.no_results_from_hisa));
            }
        } else {
            showPleaseWait();
            hisaAPI.getHorseByAutocomplete(name, getHorseByNameAutoCompleteCallback());
        }
    }

    /**
     * Results come back through runOnUiThread, and the callback fills only the HISA id field from
     * the single horse it receives.
     */
    public GetHorseByDamCallback getHorseByDamCallback() {
        return new GetHorseByDamCallback() {
            @Override
            public void horsesResult(HisaHorse hisaHorse) {
                runOnUiThread(() -> {
                    setTextField(R.id.hisa_id_edit_text, HisaUtils.HisaIdFormatted(hisaHorse.getHisaHorseID()));
                    cancelProgressDialog();
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    showErrorDialog(getString(R.string.no_results_from_hisa));
                    cancelProgressDialog();
                });
            }
        };
    }

    public GetHorseByNameAutocompleteCallback getHorseByNameAutoCompleteCallback() {
        return new GetHorseByNameAutocompleteCallback() {
            @Override
            public void horsesResult(ArrayList<HisaAutocompleteHorse> hisaHorses) {
                // Shows the results for the user to pick from, rather than filling the form
                // directly.
                runOnUiThread(() -> {
                    showRetrieveHisaHorseDialog(hisaHorses);
                    cancelProgressDialog();
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() ->  {
                    showErrorDialog(getString(R.string.no_results_from_hisa));
                    cancelProgressDialog();
                });
            }
        };
    }

    /**
     * Hands the fragment the autocomplete results and the typed name; the listener fills the form
     * when a horse is picked.
     */
    public void showRetrieveHisaHorseDialog(ArrayList<HisaAutocompleteHorse> hisaHorses) {
        String name = getTextField(R.id.horse_name_input);

        hisaLookupDialogFragment = new HisaLookupDialogFragment();
        hisaLookupDialogFragment.setHisaLookupDialogListener(getHisaLookupDialogListener());
        Bundle args = new Bundle();
        args.putParcelableArrayList("hisaHorses", hisaHorses);
        args.putString("name", name);
        hisaLookupDialogFragment.setArguments(args);

        if (hisaLookupDialogFragment == null) {
            hisaLookupDialogFragment = new HisaLookupDialogFragment();
        }

        hisaLookupDialogFragment.show(getSupportFragmentManager(), HisaLookupDialogFragment.TAG);
    }

    private HisaLookupDialogFragment.HisaLookupDialogListener getHisaLookupDialogListener() {
        // Fills the HISA id, name, birth year and dam from the picked horse. Month and day already
        // chosen are kept, so a form holding month 5 and day 10 still shows them beside the new
        // year.
        return hisaHorse -> {
            setTextField(R.id.hisa_id_edit_text, HisaUtils.HisaIdFormatted(hisaHorse.getHisaHorseID()));
            setTextField(R.id.horse_name_input, hisaHorse.getName());
            setTextField(R.id.year_of_birth_input, Horse.dateOfBirthAsString((int) hisaHorse.getYearOfBirth(), month, day));
            // Math.toIntExact throws ArithmeticException if the year does not fit in an int.
            year = Math.toIntExact(hisaHorse.getYearOfBirth());
            setTextField(R.id.dam_input, hisaHorse.getDamName());
        };
    }

    private void closeKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus() returns null when no view has focus; the exception that follows is
            // caught and ignored.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) { }
    }

    /**
     * At most one progress dialog is tracked; showPleaseWait cancels the previous one before
     * making a new one.
     */
    ProgressDialog mDialog = null;

    private void showPleaseWait() {
        if (mDialog != null) {
            cancelProgressDialog();
        }

        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(true);
        mDialog.show();
    }

    private void cancelProgressDialog() {
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    private void showHorseDivisionDialog() {
        // Labels the division dialog with the stored horse's name when editing, or with the typed
        // name when adding.
        String name = horse != null ? horse.nonBlankName() : getTextField(R.id.horse_name_input);
        ManageHorseDivisionsDialog manageHorseDivisionDialog = new ManageHorseDivisionsDialog(this, farmDivisions, horseDivision.getDivisionId(), name, getHorseDivisionsCallback());
        manageHorseDivisionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Window window = manageHorseDivisionDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The dialog wraps its content and sits against the end edge of the screen.
            window.setGravity(Gravity.END);
        }

        manageHorseDivisionDialog.show();
    }

    /**
     * Returns the first division whose id matches the horse's stored division id; with no horse or
     * no match it returns unassigned.
     */
    private Division getCurrentHorseDivision() {
        Division division = Division.unassignedDivision();
        if (horse != null && farmDivisions.stream().anyMatch(d -> d.getDivisionId() == horse.getDivisionId())) {
            division = farmDivisions.stream().filter(d -> d.getDivisionId() == horse.getDivisionId()).collect(Collectors.toList()).get(0);
        }

        return division;
    }

    private void fetchFarmDivisions() {
        ArrayList<Division> divisions = UserDetails.getInstance().getFarmDivisions();
        if (divisions != null && !divisions.isEmpty()) {
            updateFarmDivisions(divisions);
        }

        // Cached divisions are applied at once, and the server request runs afterwards even when
        // the cache was empty.
        getFarmDivisionsFromServer();
    }

    private void getFarmDivisionsFromServer() {
        // shutdown() still lets the queued request run; it only stops the executor from accepting
        // new tasks, so the thread ends when the request does.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            GetFarmDivisions.post(getFarmDivisionsCallback());
        });
        executor.shutdown();
    }

    private GetFarmDivisions.GetFarmDivisionsCallback getFarmDivisionsCallback() {
        return new GetFarmDivisions.GetFarmDivisionsCallback() {
            @Override
            public void farmDivisionsRetrieved(ArrayList<Division> farmDivisions) {
                // Caches the server list in UserDetails and saves it before replacing the
                // in-memory list. The button text and division row visibility are not refreshed
                // here.
                UserDetails.getInstance().setFarmDivisions(farmDivisions);
                UserDetails.getInstance().saveData();
                updateFarmDivisions(farmDivisions);
            }

            @Override
            public void onError() {
            }
        };
    }

    /**
     * Rebuilds the list in place with unassigned first, so a server list of [A, B] becomes
     * [unassigned, A, B].
     */
    private void updateFarmDivisions(ArrayList<Division> farmDivisions) {
        this.farmDivisions.clear();
        this.farmDivisions.add(Division.unassignedDivision());
        this.farmDivisions.addAll(farmDivisions);
    }

    private ManageHorseDivisionsDialog.HorseDivisionDialogCallback getHorseDivisionsCallback() {
        // The chosen division is shown on the button at once and copied to the horse on the next
        // save.
        return division -> {
            horseDivision = division;
            horseDivisionButton.setText(division.getDivisionName());
        };
    }
}
