/*
 * Records a Coggins test result for one horse, identified by the microchip extra it is started
 * with, and keeps the horse's pending Coggins schedule in line with it. onCreate wires the views,
 * and onResume reloads the latest administered and pending Coggins procedures from ProcedureDB and
 * then asks HISA for the horse's Coggins date. The date picker sets selectedDate, and
 * confirmPressed turns it into a note, an administered procedure, a pending-procedure insert or
 * update, and an HFM entry, then syncs and finishes. Recently used vet names are kept in default
 * SharedPreferences as one "|"-joined string for the vet autocomplete.
 */
package com.melromex.equitrace.hisa.procedures.coggins;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melromex.equitrace.DateTimeUtils;
import com.melromex.equitrace.HfmDB;
import com.melromex.equitrace.HfmEntry;
import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.ImportDocumentActivity;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.NewNoteActivity;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SegmentedGroup;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.api.hisa_api.api_calls.GetHorseCogginsExpiryCallback;
import com.melromex.equitrace.api.hisa_api.api_calls.HisaAPI;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.hisa.utils.HisaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class CogginsEntryActivity extends AppCompatActivity {

    public static final String TAG = "CogginsEntryFragment";

    private Horse horse;
    private DateTimeUtils dateTimeUtils;
    /**
     * Date of the test being entered. It starts 48 hours before the screen opens, but confirm
     * still requires the user to pick a date, because the text field stays empty until the pickers
     * run.
     */
    Date selectedDate;
    private TextView cogginsTitleTextView;
    private EditText cogginsDateTimeEditText;
    private AutoCompleteTextView vetAutocomplete;
    private EditText userEditText;
    private SegmentedGroup cogginsTestStateSegmentedGroup;
    private Button addNoteButton;
    private Button uploadFileButton;
    private Button confirmButton;
    private TextView mostRecentTestRecordedTextView, nextTestDueByTextView;
    // For 'Vets' auto complete
    private ArrayList<String> previousVetsList;

    /**
     * Latest administered Coggins procedure, reloaded in each onResume. It is used only for the
     * "most recent test" label.
     */
    Procedure administeredProcedure;
    /**
     * Latest pending Coggins procedure, or null if none exists. confirmPressed, the HISA
     * comparison and the due-date label all read it, so it must be loaded in onResume before the
     * HISA request goes out.
     */
    Procedure pendingProcedure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coggins);

        // Get the horse object using the microchip we were created with
        String microchip = getIntent().getStringExtra("microchip");
        // Without a microchip or a matching horse, nothing on this screen can be built, so the
        // activity closes before any view is touched.
        if (microchip == null) {
            // This shouldn't happen, but we can't proceed if it does
            finish();
            return;
        }
        horse = HorseDB.getInstance().getSearchableHorse(microchip);
        if (horse == null) {
            // This shouldn't happen, but we can't proceed if it does
            finish();
            return;
        }

        dateTimeUtils = new DateTimeUtils(this);

        // default to 48 hours ago
        long defaultMilliseconds = Calendar.getInstance().getTimeInMillis() - (60 * 60 * 24 * 1000 * 2);
        // 60*60*24*1000*2 is 172,800,000 ms, which still fits in an int, so the product does not
        // overflow before the long subtraction.
        selectedDate = new Date(defaultMilliseconds);

        cogginsTitleTextView = findViewById(R.id.coggins_title_text_view);
        cogginsTitleTextView.setText(String.format(Locale.getDefault(), getString(R.string.coggins_horse), horse.getName()));

        mostRecentTestRecordedTextView = findViewById(R.id.most_recent_test_recorded_text_view);
        nextTestDueByTextView = findViewById(R.id.next_test_due_by_text_view);

        cogginsDateTimeEditText = findViewById(R.id.coggins_date_time_edit_text);
        cogginsDateTimeEditText.setOnClickListener(dateTimeDialog());

        vetAutocomplete = findViewById(R.id.vet_autocomplete);
        userEditText = findViewById(R.id.user_edit_text);

        cogginsTestStateSegmentedGroup = findViewById(R.id.coggins_test_state_segmented_group);
        // New entries default to a negative result until the user checks the positive button.
        cogginsTestStateSegmentedGroup.check(R.id.button_negative_coggins); // default to negative

        addNoteButton = findViewById(R.id.add_notes_button);
        addNoteButton.setOnClickListener(v -> addNotesPressed());

        uploadFileButton = findViewById(R.id.upload_file_button);
        uploadFileButton.setOnClickListener(v -> uploadFilePressed());

        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(v -> confirmPressed());

        Button homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(v -> goHome());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so the labels reflect records added while the note or document
        // screens were on top. Stored times are in seconds, hence the multiplication by 1000L
        // before formatting.
        administeredProcedure = getMostRecentProcedure(true);
        mostRecentTestRecordedTextView.setText(String.format(Locale.getDefault(), getString(R.string.most_recent_test_recorded), administeredProcedure == null ? "" : dateTimeUtils.formatShortDate(administeredProcedure.getLastGiven() * 1000L)));

        pendingProcedure = getMostRecentProcedure(false);
        updateNextTestDueBy();

        // Load the previous vets
        previousVetsList = loadPreviousVet();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, previousVetsList);
        vetAutocomplete.setAdapter(dataAdapter);
        UserDetails user = UserDetails.getInstance();
        userEditText.setText(user.getScreenName());

        // Runs last so pendingProcedure is already set when the HISA callback compares dates
        // against it.
        getHisaCogginsDateFromHisa();
    }

    /**
     * Notes and file upload are revealed only after a date and time have been picked.
     */
    private void showNotesAndFileButtons() {
        addNoteButton.setVisibility(View.VISIBLE);
        uploadFileButton.setVisibility(View.VISIBLE);
    }

    private Procedure getMostRecentProcedure(boolean administeredProcedures) {
        ProcedureDB db = ProcedureDB.getInstance();
        return db.mostRecentProcedureOfName(horse.getMicrochip(), "Coggins", administeredProcedures);
    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoSplash", true);
        startActivity(intent);
    }

    private void addNotesPressed() {
        Intent intent = new Intent(this, NewNoteActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("descriptionPrefix", getString(R.string.coggins));
        startActivity(intent);
    }

    private void uploadFilePressed() {
        Intent intent = new Intent(this, ImportDocumentActivity.class);
        intent.putExtra("microchip", horse.getMicrochip());
        intent.putExtra("descriptionPrefix", getString(R.string.coggins));
        startActivity(intent);
    }

    private void confirmPressed() {
        // The field is filled only by the date/time pickers, so an empty field means no date was
        // ever chosen.
        if (cogginsDateTimeEditText.length() == 0) {
            showWarning();
            return;
        }

        String result = cogginsPositive() ? getString(R.string.positive) : getString(R.string.negative);

        // Create procedure
        Procedure procedure = new Procedure("Coggins");
        procedure.setMicrochip(horse.getMicrochip());
        // Procedure dates are stored in whole seconds. Dividing the millisecond time by 1000 drops
        // any sub-second part.
        procedure.setGivenDate(selectedDate.getTime()/1000L);
        procedure.setLastGiven(selectedDate.getTime()/1000L);
        procedure.setTs(new Date().getTime()/1000L);
        procedure.setStartDate(selectedDate.getTime()/1000L);
        procedure.setFrequency("Once");
        procedure.setRepeat(2);
        procedure.setRepeatDays(365);
        procedure.setDuration(4000);
        // Saving the vet here also moves it to the front of the stored history.
        procedure.setVet(getAndStorePreviousVet());
        procedure.setUser(userEditText.getText().toString());
        procedure.setHorseHisaId(horse.getHisaID());
        procedure.setResult(result);

        // Create note
        String noteString = String.format(Locale.getDefault(), LanguageUtils.getFarmLocalisedString(this, R.string.coggins_test_result), (cogginsPositive() ? getString(R.string.positive) : getString(R.string.negative)));

        String noteText = LanguageUtils.getFarmLocalisedString(this, R.string.coggins) + ": " + noteString;

        Date now = new Date();

        // The note is dated with the procedure's lastGiven in seconds, and its creation time is
        // the current time in seconds, narrowed to int by Math.toIntExact, which throws
        // ArithmeticException if the value is out of int range.
        Note note = new Note(
                horse.getMicrochip(),
                noteText,
                UserDetails.getInstance().getName(),
                procedure.getLastGiven(),
                false,
                (long) -2,
                (long) 0,
                "",
                0,
                Math.toIntExact(now.getTime() / 1000L),
                NoteCategory.STANDARD_NOTE
        );

        // Add note to DB
        NotesDB.getInstance().addToLocalDB(this, note, -1);

        // Add procedure to DB
        long procedureId = ProcedureDB.getInstance().insertAdministeredProcedure(procedure, UserDetails.getInstance().getFarmCode(), false);

        // Update the pending procedure (or create it if it doesn't exist)
        if (pendingProcedure == null) {
            // With no pending Coggins yet, the just-built administered procedure is also inserted
            // as the pending one, carrying its 365 repeat days. Otherwise only the existing
            // pending record's lastGiven moves to the new test date.
            ProcedureDB.getInstance().insertPendingProcedure(procedure, UserDetails.getInstance().getFarmCode(), false);
        } else {
            pendingProcedure.setLastGiven(selectedDate.getTime()/1000L);
            ProcedureDB.getInstance().updatePendingProcedure(pendingProcedure, false);
        }

        // Sync API
        ProcedureDB.getInstance().syncRecords(null);

        // Add to HFM and sync
        HfmEntry hfmEntry = new HfmEntry(procedure, UserDetails.getInstance().getName(), procedureId);
        // procedureId, returned by the administered insert above, links the HFM entry to that row,
        // so the insert must come first.
        HfmDB hfmDB = HfmDB.getInstance();
        hfmDB.addToLocalDB(hfmEntry, -1, UserDetails.getInstance().getFarmCode());
        hfmDB.syncData();

        finish();
    }

    private boolean cogginsPositive() {
        // Positive only when the positive button is the checked one. Any other state counts as
        // negative.
        return cogginsTestStateSegmentedGroup.getCheckedRadioButtonId() == R.id.button_positive_coggins;
    }

    private ArrayList<String> loadPreviousVet () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String previousVetsStr = prefs.getString("previousVets", null);
        if (previousVetsStr == null) {
            return new ArrayList<String>();
        }
        // split takes a regular expression, so the pipe must be escaped. For example, the stored
        // value "Smith|Jones" becomes [Smith, Jones].
        String[] strings = previousVetsStr.split("\\|");
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(strings));
        // A "-" entry is appended when fewer than 8 names were loaded. For example, [Smith, Jones]
        // becomes [Smith, Jones, -].
        if (list.size() < 8) list.add("-");
        return list;
    }


    private View.OnClickListener dateTimeDialog() {
        return v -> {
            // The calendar is seeded from selectedDate, so both pickers open on the current
            // choice, which is 48 hours ago on first use.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTime(selectedDate);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view1, year1, month1, dayOfMonth1) -> {
                TimePickerDialog timePickerDialog = new TimePickerDialog(CogginsEntryActivity.this, (view12, hourOfDay, minute1) -> {
                    // Set the selected date and time
                    Calendar c = Calendar.getInstance();
                    // clear() zeroes seconds and milliseconds, so the stored time falls exactly on
                    // the picked minute.
                    c.clear();
                    c.set(year1, month1, dayOfMonth1, hourOfDay, minute1);
                    selectedDate = new Date(c.getTime().getTime());
                    // Commas are stripped from the formatted date/time before it is shown in the
                    // field.
                    cogginsDateTimeEditText.setText(dateTimeUtils.formatFullDateTime(c.getTime().getTime()).replace(",", ""));
                    showNotesAndFileButtons();
                },
                        hour,
                        minute,
                        !HisaUtils.isUSA(this));
                timePickerDialog.show();
            }, year, month, dayOfMonth
            );

            datePickerDialog.show();
        };
    }

    private String getAndStorePreviousVet() {
        String vetStr = vetAutocomplete.getText().toString();
        // An empty vet field stores nothing and gives the procedure an empty vet string.
        if (vetStr == null || vetStr.length() == 0) return "";
        for (int i = 0; i < previousVetsList.size(); i++) {
            String pep = previousVetsList.get(i);
            // Matching ignores case, and the typed spelling replaces the old one. For example,
            // [Smith, Jones, -] with "jones" typed becomes [jones, Smith, -] before storing.
            if (pep.compareToIgnoreCase(vetStr) == 0) {
                // if exist already remove it
                previousVetsList.remove(i);
                break;
            }
        }

        // add the vet to the front of the list
        previousVetsList.add(0, vetStr);

        // store
        storePreviousVet(previousVetsList);

        // return the vet
        return vetStr;
    }

    /**
     * This edits the passed list in place, so previousVetsList itself loses the placeholder and
     * any trimmed name.
     */
    private void storePreviousVet(ArrayList<String> vets) {
        // The "-" placeholder is added on load only, so it is not stored with the names.
        vets.removeAll(Collections.singleton("-"));
        // store
        if (vets.size() > 4) {
            // Only one entry is dropped from the end. Each save adds at most one new name, so a
            // stored list of at most 4 stays at 4 or fewer. For example, [E, A, B, C, D] is stored
            // as "E|A|B|C".
            vets.remove(vets.size() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String listString = TextUtils.join("|", vets);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("previousVets", listString);
        // apply() writes the preference asynchronously.
        ed.apply();
    }

    private void showWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setCancelable(true)
                .setMessage(R.string.please_select_a_date)
                .setPositiveButton(R.string.yes, (dialog, which) -> dialog.cancel());
        alertDialogBuilder.create().show();
    }

    private void getHisaCogginsDateFromHisa() {
        if (horse.hasHISA()) {
            // HISA is queried only for horses that have HISA, and the answer arrives later through
            // the callback.
            new HisaAPI().getHorseCogginsExpiry(horse.getHisaID(), getHorseCogginsExpiryCallback());
        }
    }

    private GetHorseCogginsExpiryCallback getHorseCogginsExpiryCallback() {
        return new GetHorseCogginsExpiryCallback() {
            @Override
            public void cogginsResult(Date cogginsDate) {
                // A zero-time date is ignored. The unsuccessful, empty and error callbacks also
                // leave the screen unchanged.
                if (cogginsDate.getTime() != 0) {
                    processHisaCogginsResult(cogginsDate);
                }
            }

            @Override
            public void cogginsResultUnsuccessful() {
            }

            @Override
            public void cogginsResultEmpty() {
            }

            @Override
            public void onError() {
            }
        };
    }

    private void processHisaCogginsResult(Date cogginsDate) {
        // Both values are in seconds. With no pending procedure, startDate is 0.
        long startDate = pendingProcedure != null ? pendingProcedure.getStartDate() : 0;
        long hisaCogginsLastGiven = cogginsDate.getTime() / 1000;

        // A HISA date more than two days (172,800 s) before the pending start date is applied
        // without asking. For example, start 1,700,000,000 and HISA 1,699,000,000 is below the
        // 1,699,827,200 cutoff, so it is applied. A HISA date within those two days before the
        // start changes nothing. A later HISA date prompts the user. With no pending procedure,
        // any positive HISA date takes the prompt branch.
        if (hisaCogginsLastGiven < startDate - (60L * 60 * 24 * 2)) {
            // add the date to our procedure
            updateCogginsStartDate(hisaCogginsLastGiven);
            // When there is no pending procedure, the start date is written only to the label and
            // no alert is shown.
            if (pendingProcedure != null) showCogginsDueDateUpdatedAlert(pendingProcedure.dueNextDateString(dateTimeUtils));
        } else if (startDate < hisaCogginsLastGiven) {
            // Date on HISA is more recent than the date on our procedure - prompt with alert showing both dates ...
            showCogginsDateMismatchAlert(hisaCogginsLastGiven);
        }
    }

    private void showCogginsDueDateUpdatedAlert(String dueDate) {
        // The dialog is posted to the UI thread because this can be reached from the HISA
        // callback.
        this.runOnUiThread(() -> new AlertDialog.Builder(CogginsEntryActivity.this)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.current_due_date_coggins_hisa), dueDate))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel())
                .create().show());
    }

    private void showCogginsDateMismatchAlert(long hisaCogginsLastGiven) {
        String hisaDateStr = dateTimeUtils.formatShortDate(hisaCogginsLastGiven * 1000);

        // With a pending procedure, the user chooses between the app's due date and the HISA date.
        // Without one, the HISA date goes straight to the label with no prompt.
        if (pendingProcedure != null) {
            this.runOnUiThread(() -> new AlertDialog.Builder(CogginsEntryActivity.this)
                    .setTitle(R.string.coggins_date_mismatch)
                    .setMessage(String.format(Locale.getDefault(), getString(R.string.due_date_for_coggins_however_hisa_has_date), pendingProcedure.dueNextDateString(dateTimeUtils), hisaDateStr))
                    .setCancelable(true)
                    .setPositiveButton(R.string.use_hisa_date, (dialog, which) -> updateCogginsStartDate(hisaCogginsLastGiven))
                    .setNegativeButton(R.string.use_app_date, (dialog, which) -> dialog.cancel())
                    .create().show());
        } else {
            this.runOnUiThread(() -> updateCogginsStartDate(hisaCogginsLastGiven));
        }
    }

    /**
     * Expects startDate in seconds. A pending procedure is saved and the label is rebuilt from its
     * due date. Otherwise the given date itself is shown as the next-due date and nothing is
     * stored.
     */
    private void updateCogginsStartDate(long startDate) {
        if (pendingProcedure != null) {
            pendingProcedure.setStartDate(startDate);
            ProcedureDB.getInstance().updatePendingProcedure(pendingProcedure, false);
            updateNextTestDueBy();
        } else {
            nextTestDueByTextView.setText(String.format(Locale.getDefault(), getString(R.string.next_test_due_by), dateTimeUtils.formatShortDate(startDate * 1000L)));
        }
    }

    private void updateNextTestDueBy() {
        // The label shows an empty date when no pending Coggins procedure exists.
        nextTestDueByTextView.setText(String.format(Locale.getDefault(), getString(R.string.next_test_due_by), pendingProcedure == null ? "" : pendingProcedure.dueNextDateString(dateTimeUtils)));
    }
}
