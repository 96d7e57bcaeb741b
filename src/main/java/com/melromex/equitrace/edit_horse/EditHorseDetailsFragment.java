/*
 * A fragment that creates a new horse record or edits an existing one, keyed by the microchip
 * handed in before the view is built. onCreateView looks the chip up in HorseDB, fills the form
 * from that horse (or from a supplied jockey-club horse), and wires up autocomplete, date picking,
 * scanner input, HISA lookup and division selection. Save checks the input and then either updates
 * the horse in place or adds a new one. It then either warns that nothing is stored centrally or
 * starts a server sync, whose HorseDBdelegate callbacks show the final dialog and close the
 * screen. The setters must be called before the view is created, because onCreateView reads
 * microchip and jockeyClubHorse.
 */
package com.melromex.equitrace.edit_horse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.HorseDBdelegate;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.R;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The fragment is its own save-button click listener, date-picker callback and sync delegate, so
 * horseDB.syncHorses(this) routes results back into updateSuccesful and updateFailed below.
 */
public class EditHorseDetailsFragment extends Fragment implements HorseDBdelegate, View.OnClickListener, DatePickerDialog.OnDateSetListener {

    public static final int HORSE_UPDATED = 1000;
    /**
     * Scanner connection; it may stay null, in which case the microchip fields still work but get
     * no scan highlight.
     */
    private ScanService scanService;
    /**
     * The microchip field that currently has focus, or null; didReceiveScan writes only into this
     * field, and focusListener sets and clears it.
     */
    private TextView focusedView;
    private UserDetails userDetails;
    private HorseDB horseDB;
    private Horse horse;
    private String microchip;
    /**
     * When set, its values are shown in place of the database horse, but editExistingHorse still
     * reflects only the database lookup made first.
     */
    private Horse jockeyClubHorse;
    private HisaLookupDialogFragment hisaLookupDialogFragment;
    /**
     * Date of birth parts, each -1 when unknown; month is 1-based here (1 = January), unlike the
     * 0-based month the picker uses.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Raised by every text watcher and by the sex radio group; isEdited and showLoseChangesAlert
     * use it to decide whether leaving should prompt.
     */
    private boolean edited;
    /**
     * True only when the microchip already matched a stored horse; it selects the update branch of
     * saveContinuePressed and the pop-back behaviour after the confirmation dialog.
     */
    private boolean editExistingHorse = false;
    MainActivity mainActivity;

    /**
     * Division chosen for the horse; starts as unassigned and is replaced by
     * getCurrentHorseDivision and by the division dialog callback, and its id is written on save.
     */
    private Division horseDivision = Division.unassignedDivision();
    private Button horseDivisionButton;
    /**
     * Index 0 is always the unassigned division once updateFarmDivisions has run, so a non-empty
     * list means real divisions were known.
     */
    private ArrayList<Division> farmDivisions = new ArrayList<>();

    public void setMicrochip(String microchip) {
        this.microchip = microchip;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setJockeyClubHorse(Horse jockeyClubHorse) {
        this.jockeyClubHorse = jockeyClubHorse;
    }

    public void setScanService(ScanService scanService) {
        this.scanService = scanService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inf = getActivity().getLayoutInflater();
        final View view = inf.inflate(R.layout.activity_edit_details,container,false);

        userDetails = UserDetails.getInstance();
        horseDB = HorseDB.getInstance();
        // Null when no stored horse has this chip, which turns the screen into new-horse mode.
        horse = horseDB.getSearchableHorse(microchip);
        // Reset the date to unknown; it is only overwritten below if a horse is being shown.
        year = -1;
        month = -1;
        day = -1;

        userDetails = UserDetails.getInstance();

        TextView microchipText = view.findViewById(R.id.MicrochipText);
        microchipText.setText(microchip);

        // Distinct sire, dam, colour and breed values across all stored horses become the
        // autocomplete suggestions for the matching inputs.
        Horse[] horses = horseDB.getHorseArray();


        Set<String> sires = new HashSet<>(horses.length);
        Set<String> dams = new HashSet<>(horses.length);
        Set<String> colours = new HashSet<>(horses.length);
        Set<String> breeds = new HashSet<>(horses.length);

        for (Horse horse : horses) {
            sires.add(horse.getSire());
            dams.add(horse.getDam());
            colours.add(horse.getColour());
            breeds.add(horse.getBreed());
        }

        String[] siresArray = sires.toArray(new String[sires.size()]);
        String[] damsArray = dams.toArray(new String[dams.size()]);
        String[] coloursArray = colours.toArray(new String[colours.size()]);
        String[] breedsArray = breeds.toArray(new String[breeds.size()]);

        ArrayAdapter siresAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, siresArray);

        AutoCompleteTextView sireInput = view.findViewById(R.id.sire_input);
        sireInput.setAdapter(siresAdapter);
        // The Done action closes the keyboard instead of moving to the next field.
        sireInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        sireInput.addTextChangedListener(setTextEditedTextWatcher());

        ArrayAdapter damsAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, damsArray);

        AutoCompleteTextView damInput = view.findViewById(R.id.dam_input);
        damInput.setAdapter(damsAdapter);
        damInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        damInput.addTextChangedListener(setTextEditedTextWatcher());

        ArrayAdapter coloursAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, coloursArray);

        AutoCompleteTextView coloursInput = view.findViewById(R.id.colour_input);
        coloursInput.setAdapter(coloursAdapter);
        coloursInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        coloursInput.addTextChangedListener(setTextEditedTextWatcher());

        ArrayAdapter breedsAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, breedsArray);

        AutoCompleteTextView breedsInput = view.findViewById(R.id.breed_input);
        breedsInput.setAdapter(breedsAdapter);
        breedsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        breedsInput.addTextChangedListener(setTextEditedTextWatcher());

        // Fills farmDivisions from the cached user data only; the server refresh runs on another
        // thread and may finish after the visibility decision below.
        fetchFarmDivisions();

        horseDivisionButton = view.findViewById(R.id.horse_division_button);
        horseDivisionButton.setOnClickListener(v -> showHorseDivisionDialog());
        // Uses the database horse, since the jockey-club override has not been applied yet at this
        // point.
        horseDivision = getCurrentHorseDivision();
        // Divisions are offered only to full-access users and only when cached divisions existed;
        // otherwise the whole row is hidden.
        if(!farmDivisions.isEmpty() && UserDetails.getInstance().isFullAccess()) {
            horseDivisionButton.setText(horseDivision.getDivisionName());
            view.findViewById(R.id.division_linear_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.division_linear_layout).setVisibility(View.GONE);
        }

        EditText hisaIdEditText = view.findViewById(R.id.hisa_id_edit_text);

        if (horse!=null) {
            // The stored HISA id is shown formatted, for example with separators, and save strips
            // dashes again.
            hisaIdEditText.setText(HisaUtils.HisaIdFormatted(horse.getHisaID()));
        }

        if (HisaUtils.isUSA(getActivity())) {

            if (horse!=null) {
                hisaIdEditText.setText(HisaUtils.HisaIdFormatted(horse.getHisaID()));
            }

            // The formatting watcher is attached only for US devices, matching the visibility rule
            // for the HISA row below.
            hisaIdEditText.addTextChangedListener(HisaUtils.hisaNumberTextWatcher(hisaIdEditText, "H"));
        }

        view.findViewById(R.id.hisa_number_constraint_layout).setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.retrieve_horse_hisa_button).setVisibility(HisaUtils.isUSA(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.retrieve_horse_hisa_button).setOnClickListener(v -> retrievePressed());

        ((RadioGroup)view.findViewById(R.id.sex_radio_set)).setOnCheckedChangeListener((group, checkedId) -> edited = true);

        TextView microchip2 = view.findViewById(R.id.microchip2_input);
        microchip2.setOnFocusChangeListener(focusListener);
        microchip2.addTextChangedListener(setTextEditedTextWatcher());

        TextView microchip3 = view.findViewById(R.id.microchip3_input);
        microchip3.setOnFocusChangeListener(focusListener);
        microchip3.addTextChangedListener(setTextEditedTextWatcher());


        View saveContinueBtn = view.findViewById(R.id.SaveContinue);
        saveContinueBtn.setOnClickListener(this);


        // US locale swaps in a different label text for the colour field.
        if (this.getResources().getConfiguration().locale.getCountry().compareToIgnoreCase("US") == 0) {
            TextView colourLabel = view.findViewById(R.id.ColourLabel);
            colourLabel.setText(R.string.colour_US);
        }


        TextView yobInput = view.findViewById(R.id.year_of_birth_input);
        // The keyboard is suppressed because the date is only entered through the spinner picker.
        yobInput.setShowSoftInputOnFocus(false);

        yobInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker is seeded with the current date parts; month is converted back to
                // 0-based, so a stored 3 (March) becomes 2, and unknown stays -1.
                SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                        .context(getActivity())
                        .callback(EditHorseDetailsFragment.this)
                        .spinnerTheme(R.style.DatePickerSpinner)
                        .defaultDate(year, (month>0?month-1:-1), day);

                DatePickerDialog dialog = builder.build();

                dialog.show();
            }
        });

        // Opening the picker on focus as well as on click covers reaching the field by keyboard
        // navigation, where no click happens.
        yobInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                            .context(getActivity())
                            .callback(EditHorseDetailsFragment.this)
                            .spinnerTheme(R.style.DatePickerSpinner)
                            .defaultDate(year, (month>0?month-1:-1), day);

                    DatePickerDialog dialog = builder.build();

                    dialog.show();
                }

            }
        });
        yobInput.addTextChangedListener(setTextEditedTextWatcher());

        // Must run before the jockey-club override, so the mode depends only on whether the chip
        // was found in the database.
        if (horse!=null) {
            editExistingHorse = true;
        }

        if (jockeyClubHorse!=null) {
            horse = jockeyClubHorse;
        }

        if (horse!=null) {

            setTextField(view, R.id.horse_name_input, horse.getName());
            setTextField(view, R.id.colour_input, horse.getColour());
            year = horse.getYear();
            month = horse.getMonth();
            day = horse.getDay();
            // The text is built from the 1-based month and may include only the parts that are
            // known.
            setTextField(view, R.id.year_of_birth_input, Horse.dateOfBirthAsString(year, month, day));
            setTextField(view, R.id.sire_input, String.valueOf(horse.getSire()));
            setTextField(view, R.id.dam_input, String.valueOf(horse.getDam()));
            setTextField(view, R.id.breed_input, String.valueOf(horse.getBreed()));
            setTextField(view, R.id.brand_input, String.valueOf(horse.getBrand()));
            setTextField(view, R.id.microchip2_input, String.valueOf(horse.getMicrochip2()));
            setTextField(view, R.id.microchip3_input, String.valueOf(horse.getMicrochip3()));

            // A third chip shorter than 15 characters, including an empty one, hides that field.
            if (horse.getMicrochip3().length() < 15) {
                TextView microchip3Text = view.findViewById(R.id.microchip3_input);
                microchip3Text.setVisibility(View.INVISIBLE);
            }

            RadioButton sexBtn;

            // Only the first letter is checked: S selects stallion, F filly, anything else
            // gelding; an empty sex leaves no button checked.
            if (horse.getSex().length() > 0) {
                if (horse.getSex().charAt(0) == 'S') {
                    sexBtn = view.findViewById(R.id.radio_stallion);
                } else if (horse.getSex().charAt(0) == 'F') {
                    sexBtn = view.findViewById(R.id.radio_filly);
                } else {
                    sexBtn = view.findViewById(R.id.radio_gelding);
                }
                sexBtn.setChecked(true);
            }

        } else {
            setTextField(view, R.id.horse_name_input, "");
        }

        return view;

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The year is always taken, even when month and day are rejected below.
        this.year = year;
        //This can return -1 or 0 for month + dayOfMonth.
        //If invalid, keep the previous month + day.
        if ((monthOfYear>=0 && dayOfMonth>0)) {
            // Converts the picker's 0-based month to the 1-based form kept in the field; for
            // example monthOfYear 2 and dayOfMonth 14 give month 3, day 14.
            this.month = (monthOfYear>=0?monthOfYear+1:-1);
            this.day = dayOfMonth;
        }
        View view = getView();
        if (view!=null) {
            TextView yobEntry = view.findViewById(R.id.year_of_birth_input);
            // Uses the fields rather than the parameters for month and day, so a rejected month or
            // day still shows the previous values.
            yobEntry.setText(Horse.dateOfBirthAsString(year, month, day));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.SaveContinue) {
            saveContinuePressed(v);
        }
    }

    /**
     * setText runs before this call adds its watcher, so the new watcher does not fire for this
     * value, though watchers attached earlier to the same field do; each call adds one more
     * watcher, and every one only sets edited.
     */
    private void setTextField(View parentView, int view_id, String value) {
        TextView tv = parentView.findViewById(view_id);
        tv.setText(value);
        tv.addTextChangedListener(setTextEditedTextWatcher());
    }

    private String getTextField(int view_id) {
        // Needs the fragment's view to exist; callers use it only while the view is attached.
        EditText text =  getView().findViewById(view_id);
        return text.getText().toString().trim();
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Gaining focus records the field and, when a scanner is connected, tints it and shows a scan
     * hint; losing focus resets the colour and hint and clears focusedView.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                focusedView = (TextView) v;

                if (scanService!=null && scanService.isConnected()) {
                    focusedView.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.offGreen));
                    focusedView.setHint(getResources().getText(R.string.scanToEnter));
                }

            } else {
                focusedView.setBackgroundColor(Color.WHITE);
                focusedView.setHint("");
                focusedView = null;
            }
        }
    };

    /**
     * A scan is written only into whichever microchip field has focus; with neither focused, or
     * with the view gone, it is dropped.
     */
    public void didReceiveScan(MicrochipScan scan) {
        View v = getView();
        if (v==null) {
            return;
        }

        TextView micro2 = v.findViewById(R.id.microchip2_input);
        if (micro2==focusedView) {
            // Clearing first makes the scanned chip replace the previous content instead of
            // extending it.
            micro2.setText("");
            micro2.append(scan.getMicrochip());
        }

        TextView micro3 = v.findViewById(R.id.microchip3_input);
        if (micro3==focusedView) {
            micro3.setText("");
            micro3.append(scan.getMicrochip());
        }
    }

    public void saveContinuePressed(View view) {

        String horse_name;
        String colour;
        String sex;
        String sire;
        String dam;
        String breed;
        String brand;
        String microchip2;
        String microchip3;

        View parentView = getView();

        // The checked radio id is mapped back to the same S, F or G letters that onCreateView
        // reads; no selection saves an empty sex.
        int selectedId = ((RadioGroup)parentView.findViewById(R.id.sex_radio_set)).getCheckedRadioButtonId();

        switch(selectedId) {
            case R.id.radio_stallion:
                sex = "S";
                break;
            case R.id.radio_filly:
                sex = "F";
                break;
            case R.id.radio_gelding:
                sex = "G";
                break;
            default:
                sex = "";
                break;
        }

        horse_name = getTextField(R.id.horse_name_input);
        colour = getTextField(R.id.colour_input);

        sire = getTextField(R.id.sire_input);
        dam = getTextField(R.id.dam_input);
        breed = getTextField(R.id.breed_input);
        brand = getTextField(R.id.brand_input);
        microchip2 = getTextField(R.id.microchip2_input);
        microchip3 = getTextField(R.id.microchip3_input);
        String hisaID = getTextField(R.id.hisa_id_edit_text);

        // Each extra chip may be empty or exactly 15 characters; && binds tighter than ||, so
        // either chip failing shows the error, for example 14 digits in microchip2.
        if (!microchip2.isEmpty() && microchip2.length() != 15 || !microchip3.isEmpty() && microchip3.length() != 15) {
            showErrorDialog(getString(R.string.microchip_must_be_15_digits_in_length));
            return;
        }

        // A chip beginning with 0, such as 0123..., is refused even when its length is valid.
        if (!microchip2.isEmpty() && microchip2.startsWith("0") || !microchip3.isEmpty() && microchip3.startsWith("0")) {
            showErrorDialog(getString(R.string.microchip_must_not_begin_with_zero));
            return;
        }

        if (editExistingHorse) {

            // equalsIgnoreCase means a case-only rename, for example star to Star, skips the
            // duplicate check below.
            boolean nameChanged = !horse.getName().equalsIgnoreCase(horse_name);
            String oldName = horse.getName();

            horse.setName(horse_name);

            // Only the name of the in-memory horse has changed at this point. Returning here puts
            // the old name back and shows the duplicate message without calling updateLocalDB.
            if (nameChanged && horseDB.getHorseByName(horse.nonBlankName())!=null) {
                String duplicateName = horse.nonBlankName();
                horse.setName(oldName);
                showDuplicateHorseNameMessage(duplicateName);
                return;
            }
            horse.setYear(year);
            horse.setMonth(month);
            horse.setDay(day);
            horse.setColour(colour);
            horse.setSex(sex);
            horse.setSire(sire);
            horse.setDam(dam);
            horse.setBreed(breed);
            // Marking it unsynced and touched with a timestamp in Unix seconds queues the change
            // for the next sync.
            horse.setSynced(false);
            long current_ts = System.currentTimeMillis()/1000;
            horse.setSyncTS(current_ts);
            horse.setTouched(true);
            horse.setBrand(brand);
            horse.setMicrochip2(microchip2);
            horse.setMicrochip3(microchip3);
            // Dashes are stripped; the id is only stored when more than one character remains, so
            // a blank or single-character entry leaves the old id in place.
            if (hisaID.replace("-", "").length() > 1) {
                horse.setHisaID(hisaID.replace("-", ""));
            }
            horse.setDivisionId(horseDivision.getDivisionId());

            // The edited horse object is already in the database, so only a local save is
            // requested here.
            horseDB.updateLocalDB(true);


        } else {
            long current_ts = System.currentTimeMillis()/1000;

            // Same rule as for edits, but a too-short entry becomes an empty id instead of keeping
            // an old one.
            String hisaIdDigits = hisaID.replace("-", "").length() > 1 ? hisaID.replace("-", "") : "";

            Horse newHorse;
            // With no chip handed in, the constructor that takes only the extra chips is used; if
            // the created horse still reports an empty primary chip, creation is aborted with an
            // error.
            if (microchip == null) {
                newHorse = new Horse(microchip2, microchip3, horse_name, brand, year, month, day, colour, sex, sire, dam, breed, 0, current_ts, false, userDetails.getFarmCode(), hisaIdDigits, "", 0, horseDivision.getDivisionId());

                if (newHorse.getMicrochip().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_occurred_creating_horse);
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            R.string.ok,
                            (dialog, which) -> dialog.cancel());

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                    return;
                }
            } else {
                newHorse = new Horse(microchip, microchip2, microchip3, horse_name, brand, year, month, day, colour, sex, sire, dam, breed, 0, current_ts, false, userDetails.getFarmCode(), hisaIdDigits, "", 0, horseDivision.getDivisionId());
            }
            // The field is replaced before the duplicate check, so a refused duplicate leaves the
            // unsaved horse in the field.
            horse = newHorse;

            if (horseDB.getHorseByName(horse.nonBlankName())!=null) {
                showDuplicateHorseNameMessage(horse.nonBlankName());
                return;
            }

            horseDB.addToLocalDB(horse);

        }

        // Unauthorized users get a notice and the screen closes from that dialog; authorized users
        // sync, and the delegate callbacks close the screen.
        if (!UserDetails.getInstance().isAuthorized()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.details_not_stored_centrally);
            builder.setCancelable(true);

            builder.setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Exits fragment from stack
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
        else{
            horseDB.syncHorses(this);
        }

        // Reset only on paths that stored the horse; every validation return above leaves the flag
        // as it was.
        edited = false;

    }

    private void showConfirmationDialogAndClose(String message) {
        // mainActivity is preferred when set; getActivity may be null after detach, in which case
        // no dialog appears.
        Activity activity = mainActivity!=null?mainActivity:getActivity();

        if (activity!=null) {
            // Sync callbacks may arrive off the main thread, so the dialog is built on the UI
            // thread; any exception while building or showing it is caught and ignored.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(message);
                        builder.setCancelable(true);

                        builder.setPositiveButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // A newly created horse opens its details screen when
                                        // mainActivity is known; edits, or a missing mainActivity,
                                        // just leave this fragment.
                                        if (!editExistingHorse && mainActivity!=null) {
                                            mainActivity.showHorseDetails(horse);
                                        } else {
                                            // Exits fragment from stack
                                            getParentFragmentManager().popBackStack();
                                        }

                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void showDuplicateHorseNameMessage(String horseName) {
        FragmentActivity activity = (mainActivity!=null) ? mainActivity : getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The localized template receives the trimmed name as returned by nonBlankName.
        builder.setMessage(String.format(Locale.getDefault(), getString(R.string.already_horse_named_x), horseName));
        builder.setCancelable(true);

        builder.setPositiveButton(
                R.string.ok,
                (dialog, which) -> dialog.cancel());

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    @Override
    public void updateSuccesful(final long maxHorses, final long total) {

        // Unix seconds; the 30 added below is therefore a 30-second gap between limit checks.
        final long time = System.currentTimeMillis()/1000;

        // Limit dialogs are only considered for cloud users, and at most once every 30 seconds;
        // otherwise the normal confirmation closes the screen.
        if (userDetails.isCloud() && time > horseDB.lastHorseLimitAlert() + 30) {

            horseDB.setLastHorseLimitAlert();

            final Activity activity = mainActivity!=null?mainActivity:getActivity();

            if (activity!=null) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With maxHorses 50: total 51 shows the exceeded dialog, 50 the reached
                        // dialog, 49 the same reached text, and any other count the confirmation;
                        // the three limit dialogs do not close the fragment.
                        if (total > maxHorses) {
                            new AlertDialog.Builder(activity).setTitle(R.string.subscription_limit_exceeded)
                                    .setMessage(String.format(Locale.getDefault(), getString(R.string.more_horses_than_max_allowed), total, maxHorses))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                        else if (total > 0 && (total==maxHorses)) {
                            // Only warn if the last limit warning was more than 7 days ago
                            if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                                horseDB.setLastHorseLimitWarning();
                                new AlertDialog.Builder(activity).setTitle(R.string.subscription_limit_reached)
                                        .setMessage(String.format(Locale.getDefault(), getString(R.string.now_reached_maximum_number_horses), total, maxHorses))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }


                        }
                        else if (total > 0 && (total==maxHorses-1)) {

                            // Only warn if the last limit warning was more than 7 days ago
                            if (horseDB.lastSubscriptionHorseWarningOver7Days()) {
                                new AlertDialog.Builder(activity).setTitle(R.string.subscription_limit_reached)
                                        .setMessage(String.format(Locale.getDefault(), getString(R.string.now_reached_maximum_number_horses), total, maxHorses))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        }
                        else {
                            // Ordinary success path when a limit check runs but the count is not
                            // near the limit.
                            showConfirmationDialogAndClose("Details updated");
                        }
                    }
                });
            }
        }
        else {
            showConfirmationDialogAndClose("Details updated");
        }
    }




    @Override
    public void updateFailed() {
        // Shown through the same dialog as success, so the screen still closes after a failed
        // sync.
        showConfirmationDialogAndClose("Failed to update details to Server. This will be retried later.");
    }

    @Override
    public void updateSkipped() {

    }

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
    public void horseCheckFailed() {

    }


    /**
     * A new watcher per field; its only effect is setting edited after any text change.
     */
    private TextWatcher setTextEditedTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                edited = true;
            }
        };
    }

    public boolean isEdited() {
        return edited;
    }

    public void showLoseChangesAlert() {

        // Leaves without asking when an unsaved new horse has been edited, or when a new horse's
        // name already belongs to a stored horse.
        if ((horse==null && edited) ||  (!editExistingHorse && horseDB.getHorseByName(horse.nonBlankName())!=null)) {
          // horse not saved into the database yet but is populated in screen or
          // already horse with this name exists
            edited = false;
            getActivity().onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.are_you_sure)
                .setMessage(getString(R.string.about_to_lose_changes_save_horse))
                .setCancelable(true)
                .setPositiveButton(R.string.yes_save_changes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saving passes null as the view; saveContinuePressed reads
                                // getView instead of its parameter, and a failed validation keeps
                                // the user on this screen.
                                saveContinuePressed(null);
                            }
                        })
                .setNegativeButton(R.string.no_dont_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                edited = false;
                                getActivity().onBackPressed();
                            }
                        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    public void retrievePressed() {
        closeKeyboard();
        HisaAPI api = new HisaAPI();
        String horseName = getTextField(R.id.horse_name_input);

        // With no name, the lookup falls back to dam plus year of birth; year -1 (unknown) or 0
        // fails the check, so a name-less search needs both.
        if (horseName.length() == 0) {

            String horseDam = getTextField(R.id.dam_input);

            if (horseDam.length() <= 0 || year <= 0) {
                showErrorDialog(getString(R.string.no_results_from_hisa));
                return;
            }
            // Results come back through the callbacks built below, which hop to the UI thread
            // before touching views.
            api.getHorseByDam(horseDam, year, getHorseByDamCallback());
        } else {
            api.getHorseByAutocomplete(horseName, getHorseByNameAutoCompleteCallback());
        }
    }

    public GetHorseByDamCallback getHorseByDamCallback() {

        // Only the HISA id field is filled from a dam search; the name and other fields are left
        // alone.
        return new GetHorseByDamCallback() {

            @Override
            public void horsesResult(HisaHorse horse) {

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The view is checked again on the UI thread, because the fragment may lose its
                // view between the network reply and this run.
                activity.runOnUiThread(() -> {
                    View view = getView();
                    if (view != null) {
                        setTextField(view, R.id.hisa_id_edit_text, HisaUtils.HisaIdFormatted(horse.getHisaHorseID()));
                    }

                });
            }

            @Override
            public void onError() {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showErrorDialog(getString(R.string.no_results_from_hisa)));
                }
            }
        };
    }

    public GetHorseByNameAutocompleteCallback getHorseByNameAutoCompleteCallback() {

        // Name searches open a pick list instead of filling fields directly.
        return new GetHorseByNameAutocompleteCallback() {

            @Override
            public void horsesResult(ArrayList<HisaAutocompleteHorse> hisaHorses) {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showRetrieveHisaHorseDialog(hisaHorses));
                }
            }

            @Override
            public void onError() {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showErrorDialog(getString(R.string.no_results_from_hisa)));
                }
            }
        };
    }

    public void showRetrieveHisaHorseDialog(ArrayList<HisaAutocompleteHorse> hisaHorses) {
        String horseName = getTextField(R.id.horse_name_input);

        // Passes both the candidate list and the typed name to the lookup dialog; the choice
        // returns through the listener built below.
        hisaLookupDialogFragment = new HisaLookupDialogFragment();
        hisaLookupDialogFragment.setHisaLookupDialogListener(getHisaLookupDialogListener());
        Bundle args = new Bundle();
        args.putParcelableArrayList("hisaHorses", hisaHorses);
        args.putString("name", horseName);
        hisaLookupDialogFragment.setArguments(args);

        if (hisaLookupDialogFragment == null) {
            hisaLookupDialogFragment = new HisaLookupDialogFragment();
        }
        hisaLookupDialogFragment.show(getActivity().getSupportFragmentManager(), HisaLookupDialogFragment.TAG);
    }

    private HisaLookupDialogFragment.HisaLookupDialogListener getHisaLookupDialogListener() {
        // The chosen HISA horse overwrites id, name, dam and year of birth, keeping the current
        // month and day; Math.toIntExact throws if the year does not fit in an int.
        return (hisaHorse) -> {
            setTextField(getView(), R.id.hisa_id_edit_text, HisaUtils.HisaIdFormatted(hisaHorse.getHisaHorseID()));
            setTextField(getView(), R.id.horse_name_input, hisaHorse.getName());
            // The text uses the new year with the old month and day, and the year field is updated
            // on the next line so later saves match it.
            setTextField(getView(), R.id.year_of_birth_input, Horse.dateOfBirthAsString((int) hisaHorse.getYearOfBirth(), month, day));
            year = Math.toIntExact(hisaHorse.getYearOfBirth());
            setTextField(getView(), R.id.dam_input, hisaHorse.getDamName());
        };
    }

    private void closeKeyboard() {
        // Errors such as no focused view are caught and ignored, so a missing keyboard never
        // blocks the lookup.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    private void showHorseDivisionDialog() {
        // The dialog title uses the shown horse's name, or the typed name when no horse object
        // exists yet.
        String horseName = horse != null ? horse.nonBlankName() : getTextField(R.id.horse_name_input);
        ManageHorseDivisionsDialog manageHorseDivisionsDialog = new ManageHorseDivisionsDialog(getActivity(), farmDivisions, horseDivision.getDivisionId(), horseName, getHorseDivisionsCallback());
        // A transparent window background and END gravity make the dialog sit against the end edge
        // at its own content size.
        manageHorseDivisionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Window window = manageHorseDivisionsDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.END);
        }
        manageHorseDivisionsDialog.show();
    }

    private Division getCurrentHorseDivision() {
        Division currentHorseDivision =  Division.unassignedDivision();
        // Falls back to unassigned when there is no horse or its division id is not among the
        // known divisions; otherwise the first match is used.
        if (this.horse != null && farmDivisions.stream().anyMatch(d -> d.getDivisionId() == this.horse.getDivisionId())) {
            currentHorseDivision = farmDivisions.stream().filter(d -> d.getDivisionId() == horse.getDivisionId()).collect(Collectors.toList()).get(0);
        }
        return currentHorseDivision;
    }

    private void fetchFarmDivisions() {
        final ArrayList<Division> divisions = UserDetails.getInstance().getFarmDivisions();
        // The cached list is applied immediately so the screen can decide division visibility
        // without waiting for the server.
        if (!(divisions == null || divisions.isEmpty())) {
            updateFarmDivisions(divisions);
        }

        getFarmDivisionsFromServer();
    }

    private void getFarmDivisionsFromServer() {
        // The request runs on a new single-thread executor, so its callback may run on that
        // background thread.
        Executors.newSingleThreadExecutor().execute(
                () -> GetFarmDivisions.post(getFarmDivisionsCallback())
        );
    }

    private GetFarmDivisions.GetFarmDivisionsCallback getFarmDivisionsCallback() {
        return new GetFarmDivisions.GetFarmDivisionsCallback() {
            @Override
            public void farmDivisionsRetrieved(ArrayList<Division> divisions) {
                // The server list is cached and saved before the in-memory list is replaced, so
                // the next screen can use it straight away.
                UserDetails.getInstance().setFarmDivisions(divisions);
                UserDetails.getInstance().saveData();
                updateFarmDivisions(divisions);
            }

            @Override
            public void onError() {

            }
        };
    }

    private void updateFarmDivisions(ArrayList<Division> divisions) {
        // The list is rebuilt from scratch with unassigned first, so repeated updates never
        // duplicate entries.
        farmDivisions.clear();

        farmDivisions.add(Division.unassignedDivision());
        farmDivisions.addAll(divisions);
    }

    private ManageHorseDivisionsDialog.HorseDivisionDialogCallback getHorseDivisionsCallback() {
        // The chosen division is stored for the next save and shown on the button at once.
        return division -> {
            this.horseDivision = division;
            horseDivisionButton.setText(division.getDivisionName());
        };
    }

}
