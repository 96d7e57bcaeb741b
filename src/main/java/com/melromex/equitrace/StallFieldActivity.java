/*
 * Records where one horse, identified by the microchip intent extra, is kept, as barn, stall and
 * field, and shows its location history. onCreate reads the horse details from the intent, loads
 * the history from HorseDrugDB into a StallFieldListAdapter, and fills the three text fields from
 * the current location; a shared TextWatcher enables Save and shows Cancel while any field has
 * text. Saving writes a new location to HorseDrugDB, starts a sync and adds a Movement entry to
 * HfmDB, while saving with all three fields empty asks for confirmation, stores a blank location
 * and closes. emailHorseLocations writes the history to a CSV file in the cache directory and
 * shares it through a FileProvider send intent.
 */
package com.melromex.equitrace;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StallFieldActivity extends AppCompatActivity {
    public static final String STALL_FIELD_YEAR = "horseYear";
    public static final String STALL_FIELD_SEX = "horseSex";
    public static final String STALL_FIELD_DAM = "horseDam";
    /**
     * Entry type given to the HfmEntry created each time a location is saved.
     */
    public static final String MOVEMENT = "Movement";
    /**
     * Passed to StallFieldListAdapter as its ArrayAdapter resource argument; rows are inflated
     * from the adapter's own layout in its getView.
     */
    private static final int STALL_FIELD = 1;
    private String microchip;
    private String horseName;
    private int horseYear;
    private String horseSex;
    private String horseDam;
    private TextView stallTextView;
    private TextView barnTextView;
    private TextView fieldTextView;
    private Button saveHorseLocationButton;
    /**
     * One watcher instance is shared by the three fields so that updateUI can detach and reattach
     * it as a unit.
     */
    private TextWatcher textWatcher;
    private Button cancelHorseLocationButton;
    private HorseDrugDB horseDrugDB;
    /**
     * The list handed to StallFieldListAdapter; it is never null after onCreate.
     */
    private List<HorseLocation> horseLocations;
    private HorseLocation location;
    private TextView horseLocationView;
    private StallFieldListAdapter stallFieldListAdapter;
    private DateFormat dateFormatter;
    private String farm;
    private String user;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stall_field);

        stallTextView = findViewById(R.id.stall_edit_text);
        barnTextView = findViewById(R.id.barn_edit_text);
        fieldTextView = findViewById(R.id.field_edit_text);

        Intent intent = getIntent();
        microchip = intent.getStringExtra("microchip");
        horseName = intent.getStringExtra("horseName");
        // A missing year extra becomes 0, which then appears in the email subject when the horse
        // has no name.
        horseYear = intent.getIntExtra("horseYear", 0);
        horseSex = intent.getStringExtra("horseSex");
        horseDam = intent.getStringExtra("horseDam");

        Button emailHorseMovements = findViewById(R.id.emailHorseMovements);
        // View-only users get no email button, so emailHorseLocations cannot be triggered from
        // this screen.
        if (UserDetails.getInstance().viewOnly()) {
            emailHorseMovements.setVisibility(View.GONE);
        }

        UserDetails userDetails = UserDetails.getInstance();
        farm = userDetails.getFarmCode();
        user = userDetails.getName();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        horseDrugDB = HorseDrugDB.getInstance(this, prefs);
        dateFormatter = android.text.format.DateFormat.getDateFormat(this);
        horseLocations = horseDrugDB.getAllHorseLocationsForHorse(microchip);

        // A null result from the database is replaced with an empty list so that the adapter
        // always has a list to show.
        if (horseLocations == null) {
            horseLocations = new ArrayList<>();
        }

        horseLocationView = findViewById(R.id.HorseLocation);

        updateHorseLocations();
        HorseInformationHelper.updateHorseTopInformation(this);

        saveHorseLocationButton = findViewById(R.id.save_horse_location_button);
        saveHorseLocationButton.setOnClickListener(v -> saveHorseLocation());
        cancelHorseLocationButton = findViewById(R.id.cancel_horse_location_button);
        cancelHorseLocationButton.setOnClickListener(v -> cancelPressed());
        // Must run before updateUI, which adds this watcher to the three fields.
        createTextWatcher();

        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate too, so the fields and history are reloaded from the database each
        // time the screen comes back to the front.
        updateUI();
    }

    private void createTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty field enables Save; clearing all three disables it and hides
                // Cancel again.
                if (stallTextView.getText().length() > 0 || barnTextView.getText().length() > 0 || fieldTextView.getText().length() > 0) {
                    enableSaved();
                } else {
                    disableSave();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    private void updateUI() {
        // The watcher is detached while the fields are filled from the database, so loading text
        // does not call enableSaved and Save stays disabled until the user edits.
        barnTextView.removeTextChangedListener(textWatcher);
        stallTextView.removeTextChangedListener(textWatcher);
        fieldTextView.removeTextChangedListener(textWatcher);

        // The current location is fetched again on every call, so changes made elsewhere since the
        // last load are picked up.
        location = HorseDrugDB.getInstance().getCurrentHorseLocation(microchip);

        updateHorseLocations();
        HorseInformationHelper.updateHorseTopInformation(this);

        // When the horse has no current location, the fields keep whatever text they already hold.
        if (location != null) {
            if (location.getBarn() != null) {
                barnTextView.setText(location.getBarn());
            } else {
                barnTextView.setText("");
            }

            if (location.getStall() != null) {
                stallTextView.setText(location.getStall());
            } else {
                stallTextView.setText("");
            }

            if (location.getField() != null) {
                fieldTextView.setText(location.getField());
            } else {
                fieldTextView.setText("");
            }
        }

        barnTextView.addTextChangedListener(textWatcher);
        stallTextView.addTextChangedListener(textWatcher);
        fieldTextView.addTextChangedListener(textWatcher);
    }

    private void updateHorseLocations() {
        // A new adapter is built on each call over whatever list horseLocations refers to at that
        // moment.
        stallFieldListAdapter = new StallFieldListAdapter(this,
                STALL_FIELD, horseLocations, horseLocationView, microchip);

        listView = findViewById(R.id.stallFieldList);
        listView.setAdapter(stallFieldListAdapter);
    }

    public void saveHorseLocation() {
        // With all three fields empty the user must confirm an empty location; otherwise the
        // entered values are saved directly.
        if (stallTextView.length() == 0 && barnTextView.length() == 0 && fieldTextView.length() == 0) {
            leaveBlankPressed();
        } else {
            addHorseLocation();
        }
    }

    public void leaveBlankPressed() {
        // The dialog cannot be dismissed by back or outside touch; the Yes button saves a blank
        // location and closes the screen, while Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.equitrace)
                .setMessage(R.string.confirmEmptyStall)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveBlankLocation();

                        finish();
                    }
                })
                .setPositiveButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void saveBlankLocation() {
        // A blank record is written only when a current location exists; with none, nothing is
        // stored, but the dialog's handler still finishes the activity.
        HorseLocation currentLocation = horseDrugDB.getCurrentHorseLocation(microchip);
        if (currentLocation != null) {
            horseDrugDB.addLocationForHorse("", "",
                    "", microchip, UserDetails.getInstance().getName(), UserDetails.getInstance().getFarmCode());

            // The sync is started with a null argument right after the write so the new record is
            // sent without waiting for another save.
            horseDrugDB.syncRecords(null);
        }
    }

    public void cancelPressed() {
        // Edits are discarded by reloading the fields from the current database location with the
        // watcher detached, so Save stays disabled.
        disableSave();
        updateUI();
    }

    private void enableSaved() {
        saveHorseLocationButton.setEnabled(true);
        cancelHorseLocationButton.setVisibility(View.VISIBLE);
    }

    private void disableSave() {
        saveHorseLocationButton.setEnabled(false);
        cancelHorseLocationButton.setVisibility(View.INVISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView == null) {
            // With nothing focused, a new View is used so the call still has a view to take a
            // window token from.
            focusView = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
    }

    private void addHorseLocation() {
        // Arguments go in the order stall, barn, field, followed by microchip, user name and farm
        // code.
        horseDrugDB.addLocationForHorse(stallTextView.getText().toString(), barnTextView.getText().toString(),
                fieldTextView.getText().toString(), microchip, UserDetails.getInstance().getName(),
                UserDetails.getInstance().getFarmCode());

        horseDrugDB.syncRecords(null);

        // The timestamp is in whole seconds: milliseconds divided by 1000, so 12,345 ms becomes
        // 12.
        HfmEntry hfmEntry = new HfmEntry(microchip, UserDetails.getInstance().getName(), MOVEMENT, Calendar.getInstance().getTimeInMillis() / 1000);
        hfmEntry.setStall(stallTextView.getText().toString());
        hfmEntry.setBarn(barnTextView.getText().toString());
        hfmEntry.setField(fieldTextView.getText().toString());

        HfmDB.getInstance().addToLocalDB(hfmEntry, -1, UserDetails.getInstance().getFarmCode());

        // The list is reloaded so that it includes the new record; updateUI below builds a new
        // adapter over this refreshed list.
        horseLocations = horseDrugDB.getAllHorseLocationsForHorse(microchip);
        stallFieldListAdapter.notifyDataSetChanged();

        hideKeyboard();
        // Save is disabled before updateUI reloads the fields, and because the watcher is detached
        // during that reload, Save stays disabled afterwards.
        disableSave();
        updateUI();
    }

    public void emailHorseLocations(View view) {
        File movementReport = saveLocationsAsCsv();
        // A null file means the CSV write failed, so no send intent is started.
        if (movementReport == null) {
            return;
        }
        // The authority string must match the FileProvider authority registered for the app, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.equineadvances.equitrace.provider", movementReport);

        Intent intent = new Intent(Intent.ACTION_SEND);

        // An empty name falls back to a description built from year, sex and dam using a localised
        // format string.
        String horseDescription = horseName.length() > 0 ? horseName : String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this, R.string.the_year_sex_out_of_dam), horseYear, horseSex, horseDam);
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(LanguageUtils.getFarmLocalisedString(this, R.string.horse_name_locations), horseDescription));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this, R.string.locations_from_name_entered), horseName));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // These flags let the receiving app open the cache file through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("text/html");
        startActivity(intent);
    }

    public File saveLocationsAsCsv() {

        File locationsFile = null;

        StringBuilder sb = new StringBuilder();
        // The localised header row comes first, then one line per location record.
        sb.append(LanguageUtils.getFarmLocalisedString(this, R.string.stall_field_headers));

        List<HorseLocation> movements = horseDrugDB.getAllHorseLocationsForHorse(microchip);

        DateTimeUtils dateTimeUtils = new DateTimeUtils(this);
        Horse horse = HorseDB.getInstance().getSearchableHorse(microchip);

        // The last six columns are wrapped in double quotes so that commas inside them do not
        // split columns; stored timestamps are in seconds and are multiplied by 1000 before
        // formatting.
        for (HorseLocation location : movements) {
            sb.append(
                    String.format(Locale.ENGLISH, "%s,%s,%s,%s,%s,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                            microchip,
                            horse.getName(),
                            horse.getSire(),
                            horse.getDam(),
                            horse.getSex(),
                            horse.dateOfBirthAsString(),
                            location.barnStallString(),
                            location.getField(),
                            dateTimeUtils.formatShortDate(location.getTs() * 1000),
                            dateTimeUtils.formatTime(location.getTs() * 1000),
                            location.getUser()
                    ));
        }

        try {
            try {
                // The file name is fixed, so each export overwrites the previous file in the cache
                // directory.
                locationsFile = new File(getCacheDir() + File.separator + "horse_locations.csv");

                // Try-with-resources closes the writer even when the write throws.
                try (FileWriter out = new FileWriter(locationsFile)) {
                    out.write(sb.toString());
                }

            } catch (IOException e) {
                e.printStackTrace();
                locationsFile = null;
            }
            // If the write fails, null is returned instead of the File.
            return locationsFile;
        } catch (Exception e) {
            // Any other exception also ends with null, so callers only need to check for null.
            e.printStackTrace();
            return null;
        }
    }
}
