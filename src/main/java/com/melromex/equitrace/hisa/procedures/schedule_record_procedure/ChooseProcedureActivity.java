/*
 * Lets the user pick a procedure type and then either schedule it or record it, optionally for one
 * horse given by the "microchip" intent extra. A fixed list of procedure names is shown in a
 * popup. Choosing the "other" entry reveals a free-text field, whose recent entries are kept in
 * shared preferences and offered as autocomplete suggestions. The schedule and record buttons both
 * validate the choice, work out the final name and start ScheduleProceduresBaseActivity or
 * RecordProcedureActivity with it. When a horse is given, its pending procedures are listed and
 * reloaded on each resume. Each row can be stopped, which also writes a note, or edited through
 * EditProcedureDialogFragment.
 */
package com.melromex.equitrace.hisa.procedures.schedule_record_procedure;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.Horse;
import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.MainActivity;
import com.melromex.equitrace.Note;
import com.melromex.equitrace.NoteCategory;
import com.melromex.equitrace.NotesDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.hisa.procedures.model.Procedure;
import com.melromex.equitrace.vaccines.ChooseDateForMedicationDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class ChooseProcedureActivity extends AppCompatActivity {

    private Button selectProcedureButton;
    private AlertDialog proceduresAlert;
    /**
     * Stays empty until a popup row is tapped; both action buttons treat an empty value as no
     * selection and show an error instead of moving on.
     */
    private String selectedProcedure = "";
    private Button recordProcedureButton;
    private Button scheduleProcedureButton;
    /**
     * Display names in popup order. The popup callback indexes into this list by adapter position,
     * so the adapter and this list must keep the same order.
     */
    private ArrayList<String> procedures;
    private ProceduresArrayAdapter proceduresArrayAdapter;
    /**
     * Null when the screen is opened without a horse. The horse label, the scheduled list and its
     * adapter are only set up when it is non-null.
     */
    private String microchip;
    private TextView horseNameTextView;
    private TextView scheduledProceduresTextView;
    private RecyclerView scheduledProceduresRecyclerView;
    /**
     * Created in onCreate only when a microchip is present, so every use of it must sit behind the
     * same microchip check, as onResume does.
     */
    private ScheduledProceduresAdapter scheduledProceduresAdapter;

    private AutoCompleteTextView otherProcedureAutocomplete;
    /**
     * Suggestion list for the other-procedure field, newest first. It may end with a "-"
     * placeholder added on load, which is filtered out before saving.
     */
    private ArrayList<String> previousOtherProceduresList;

    /**
     * Kept in a field so the edit callbacks can dismiss the dialog they belong to; it is replaced
     * each time an edit is opened.
     */
    private EditProcedureDialogFragment editProcedureDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_procedure);

        // The "other" entry must keep its string resource, because selection and both buttons
        // compare against getString(R.string.other), ignoring case, to decide whether to use the
        // typed name instead.
        procedures = new ArrayList<>(Arrays.asList(getString(R.string.vet_exam),
                getString(R.string.farriery),
                getString(R.string.dental),
                getString(R.string.endoscopy),
                getString(R.string.ultrasound),
                getString(R.string.blood_work),
                getString(R.string.foal_exam),
                getString(R.string.foal_igg),
                getString(R.string.x_ray),
                getString(R.string.shockwave),
                getString(R.string.surgery),
                getString(R.string.vet_inspection),
                getString(R.string.other)));

        microchip = getIntent().getStringExtra("microchip");



        horseNameTextView = findViewById(R.id.horse_name_text_view);
        // Without a horse there is nothing to name, so the label is removed from the layout.
        horseNameTextView.setVisibility((microchip == null ? View.GONE : View.VISIBLE));
        if (microchip != null) {
            Horse h = HorseDB.getInstance().getHorse(microchip);
            // The lookup can return null for an unknown microchip; the label then stays visible
            // with whatever text the layout gave it.
            if (h != null) {
                horseNameTextView.setText(h.nonBlankName());
            }
        }

        scheduledProceduresTextView = findViewById(R.id.scheduled_procedures_text_view);
        scheduledProceduresTextView.setVisibility((microchip == null ? View.GONE : View.VISIBLE));

        selectProcedureButton = findViewById(R.id.select_procedure_button);
        selectProcedureButton.setOnClickListener(v -> showProceduresPopup());

        scheduleProcedureButton = findViewById(R.id.schedule_procedure_button);
        scheduleProcedureButton.setOnClickListener(v -> scheduleProcedurePressed());

        recordProcedureButton = findViewById(R.id.record_procedure_button);
        recordProcedureButton.setOnClickListener(v -> recordProcedurePressed());

        otherProcedureAutocomplete = findViewById(R.id.other_procedure_autocomplete);
        previousOtherProceduresList = loadPreviousOtherProcedures();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.spinner_item, previousOtherProceduresList);
        // Suggestions come from the history loaded above, so names typed for "other" on earlier
        // visits are offered again.
        otherProcedureAutocomplete.setAdapter(adapter);

        scheduledProceduresRecyclerView = findViewById(R.id.scheduled_procedures_recycler_view);
        scheduledProceduresRecyclerView.setVisibility((microchip == null ? View.GONE : View.VISIBLE));
        // The list is only wired up for a single horse. It is filled in onResume, which always
        // follows onCreate, so it is never shown empty for long.
        if (microchip != null) {
            // set the layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            scheduledProceduresRecyclerView.setLayoutManager(layoutManager);
            // Tells the RecyclerView that item changes do not alter its own size, so it can skip
            // relaying out its container on updates.
            scheduledProceduresRecyclerView.setHasFixedSize(true);
            scheduledProceduresAdapter = new ScheduledProceduresAdapter(this, getScheduledProcedureListCallback());
            scheduledProceduresRecyclerView.setAdapter(scheduledProceduresAdapter);
        }

        Button home = findViewById(R.id.home_button);
        home.setOnClickListener(v -> goHome());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloaded on every resume rather than once, so procedures added or changed on the
        // schedule, record or edit screens show up when the user comes back here.
        if (microchip != null) {
            // Get the scheduled procedures - only get the next 10
            scheduledProceduresAdapter.updateProcedures(ProcedureDB.getInstance().getPendingProcedures(microchip, 10));
        }
    }

    /**
     * Open the dialog to display the list of procedures.
     */
    private void showProceduresPopup()
    {
        // With a non-null root and no attach flag, inflate attaches the layout to the new
        // LinearLayout and returns that wrapper. popUpView is therefore the wrapper, and the
        // lookups below search inside it.
        View popUpView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.procedures_popup, new LinearLayout(this));

        // A new dialog replaces the field on each open. It cannot be cancelled by back or an
        // outside touch, so it closes only through the done button or by picking a procedure.
        proceduresAlert = new AlertDialog.Builder(this)
                .setView(popUpView)
                .setCancelable(false)
                .create();

        RecyclerView proceduresList = popUpView.findViewById(R.id.procedures_list);
        proceduresList.setLayoutManager(new LinearLayoutManager(this));
        // A fresh adapter is built for each popup, bound to the same procedures list that the
        // callback indexes into.
        proceduresArrayAdapter = new ProceduresArrayAdapter(this, procedures, getProcedureCallback());
        proceduresList.setAdapter(proceduresArrayAdapter);

        popUpView.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                proceduresAlert.dismiss();
            }
        });

        Window pop = proceduresAlert.getWindow();

        // getWindow can return null; sizing is then skipped and the dialog keeps its default size
        // and position.
        if (pop != null) {
            pop.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            pop.setGravity(Gravity.CENTER);
        }

        proceduresAlert.show();
    }

    /**
     * Show the other procedure field if the user has selected other
     */
    private void showOtherProcedureName(boolean show)
    {
        otherProcedureAutocomplete.setVisibility((show ? View.VISIBLE : View.GONE));
    }

    /**
     * Callback for a procedure being selected from the "Select procedure" popup.
     */
    private ProceduresArrayAdapter.ProcedureItemSelectedCallback getProcedureCallback()
    {
        // The position is used as an index into procedures, so a row tap sets both the stored
        // selection and the button label to that name. Picking any entry other than "other" hides
        // the free-text field again.
        return position ->
        {
            selectedProcedure = procedures.get(position);
            selectProcedureButton.setText(procedures.get(position));

            showOtherProcedureName(selectedProcedure.equalsIgnoreCase(getString(R.string.other)));

            // Closes the dialog held in proceduresAlert, which is the one opened by the latest
            // showProceduresPopup call.
            proceduresAlert.dismiss();
        };
    }

    /**
     * Checks run in order: first that something is chosen, then, for "other", that a name was
     * typed. For example, choosing "other" with an empty field gives an empty name and the second
     * error. A typed name is saved to the history before the schedule screen starts, even if that
     * screen is then left without saving.
     */
    private void scheduleProcedurePressed() {
        if (selectedProcedure.length() == 0) {
            showNoProcedureSelectedErrorDialog();
            return;
        }

        String procedureName = selectedProcedure;
        if (procedureName.equalsIgnoreCase(getString(R.string.other))) {
            procedureName = getAndStorePreviousOtherProcedure();
        }

        if (procedureName.length() == 0) {
            showNoOtherProcedureEnteredErrorDialog();
            return;
        }

        // Switch to the schedule procedures activity
        Intent scheduleIntent = new Intent(this, ScheduleProceduresBaseActivity.class);
        scheduleIntent.putExtra("procedure",procedureName);

        // The extra is added only when this screen has a horse; otherwise the intent carries the
        // procedure name alone.
        if (microchip != null) {
            scheduleIntent.putExtra("microchip",microchip);
        }

        startActivity(scheduleIntent);
    }

    /**
     * With no horse this screen simply closes, returning to whatever started it. With a horse it
     * goes to MainActivity, where FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
     * MainActivity in the task, and the "NoSplash" extra is passed along.
     */
    private void goHome() {
        if (microchip == null) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NoSplash", true);
            startActivity(intent);
        }
    }

    /**
     * Same validation and name lookup as scheduleProcedurePressed, but it starts
     * RecordProcedureActivity; a typed "other" name is saved to the history here too.
     */
    private void recordProcedurePressed() {
        if (selectedProcedure.length() == 0) {
            showNoProcedureSelectedErrorDialog();
            return;
        }

        String procedureName = selectedProcedure;
        if (procedureName.equalsIgnoreCase(getString(R.string.other))) {
            procedureName = getAndStorePreviousOtherProcedure();
        }

        if (procedureName.length() == 0) {
            showNoOtherProcedureEnteredErrorDialog();
            return;
        }

        // Switch to the procedures activity
        Intent recordActivityIntent = new Intent(this, RecordProcedureActivity.class);
        recordActivityIntent.putExtra("procedure",procedureName);

        if (microchip != null) {
            recordActivityIntent.putExtra("microchip",microchip);
        }

        startActivity(recordActivityIntent);
    }

    /**
     * Show dialog warning to user that a procedure must be selected
     */
    public void showNoProcedureSelectedErrorDialog()
    {
        String errorMessage = getString(R.string.please_select_a_procedure);
        // Cancelable, so back or OK both close it, leaving the user on this screen to pick a
        // procedure.
        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, id) -> dialog.cancel())
                .create();
        alert.show();
    }

    /**
     * Shown from either action button when "other" is chosen but the free-text field is empty.
     */
    public void showNoOtherProcedureEnteredErrorDialog()
    {
        String errorMessage = getString(R.string.please_enter_a_procedure);
        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, id) -> dialog.cancel())
                .create();
        alert.show();
    }

    /**
     * Load the list of previous other procedure names.
     */
    private ArrayList<String> loadPreviousOtherProcedures() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The history is one "|"-joined string under the "previousOtherProcedures" key; a missing
        // key gives an empty list with no placeholder.
        String storageString = prefs.getString("previousOtherProcedures", null);

        if (storageString == null) {
            return new ArrayList<String>();
        } else {
            // split takes a regular expression, so the bar must be escaped to be matched
            // literally.
            String[] items = storageString.split("\\|");
            ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(items));
            // A "-" entry is appended when fewer than 8 names were loaded.
            // storePreviousOtherProcedure strips every "-" before saving, so the placeholder is
            // never written back to preferences.
            if (itemList.size() < 8) {
                itemList.add("-");
            }
            return itemList;
        }
    }


    /**
     * Store the entered other procedure name at the front of the previous names and return it.
     */
    private String getAndStorePreviousOtherProcedure() {
        // Reads the field's current text as typed. Nothing is trimmed, so a name made only of
        // spaces passes the length check and is stored.
        String medicationName = otherProcedureAutocomplete.getText().toString();

        // Just return if value is empty
        if (medicationName == null || medicationName.length() == 0) {
            return "";
        }

        // Only the first match, ignoring case, is removed, and the typed casing then goes to the
        // front. For example, ["A", "scope"] with input "Scope" becomes ["Scope", "A"].
        for (int i = 0; i < previousOtherProceduresList.size(); i++) {
            if (previousOtherProceduresList.get(i).compareToIgnoreCase(medicationName) == 0) {
                previousOtherProceduresList.remove(i);
                break;
            }
        }
        previousOtherProceduresList.add(0, medicationName);

        // The in-memory list can keep growing during this visit; trimming happens only on the copy
        // written to preferences.
        storePreviousOtherProcedure(previousOtherProceduresList);

        return medicationName;
    }

    /**
     * Store the previous item names.
     */
    private void storePreviousOtherProcedure(ArrayList<String> procedureNameList) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Works on a copy, so the caller's list, still used for suggestions, keeps its "-" entry
        // and its full length.
        ArrayList<String> namesToStore = new ArrayList<String>(procedureNameList);
        namesToStore.removeAll(Collections.singleton("-"));
        // For example, ["new", "a", "b", "c", "d", "-"] loses "-" and then "d", so "new|a|b|c" is
        // stored. Four or fewer names are stored unchanged.
        if (namesToStore.size() > 4) {
            // Only the last, oldest entry is dropped, as in the other stored histories.
            namesToStore.remove(namesToStore.size() - 1);
        }
        String storageString = TextUtils.join("|", namesToStore);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("previousOtherProcedures", storageString);
        // apply returns before the value reaches disk, but later reads of these preferences in
        // this process see the new string at once.
        edit.apply();
    }

    /**
     * Callback for the scheduled procedures adapter
     */
    private ScheduledProcedureListCallback getScheduledProcedureListCallback() {
        // Both actions come from rows of the scheduled list. Delete writes the stopped note first
        // and then stops the pending procedure in ProcedureDB.
        return new ScheduledProcedureListCallback() {
            @Override
            public void deleteProcedure(Procedure procedure) {
                // Add a note to say it has been stopped
                addStoppedProcedureNote(procedure);

                ProcedureDB.getInstance().stopPendingProcedure(procedure);
            }

            @Override
            public void editProcedure(int position, Procedure procedure) {
                showEditProcedureDialog(position, procedure);
            }
        };
    }

    /**
     * Add a note to say that the pending procedure has been stopped.
     */
    private void addStoppedProcedureNote(Procedure procedure) {
        String msg = String.format(Locale.getDefault(), getString(R.string.drug_treatment_stopped),
                procedure.getName());
        UserDetails ud = UserDetails.getInstance();
        // The timestamp is in whole seconds, milliseconds divided by 1000, and the note is
        // credited to the current UserDetails name.
        Note note = new Note(procedure.getMicrochip(), msg, ud.getName(),
                System.currentTimeMillis()/1000, false, 0, 0, null, 0, 0, NoteCategory.STANDARD_NOTE);
        // The note is saved locally first, then a sync is asked for just this horse's microchip.
        NotesDB.getInstance().addToLocalDB(this, note, 0);
        NotesDB.getInstance().syncNotes(Collections.singletonList(procedure.getMicrochip()));
    }

    /**
     * Open the popup dialog that allows the user to edit the details of the procedure.
     */
    private void showEditProcedureDialog(int position, Procedure procedure) {
        // Open the editing dialog fragment
        editProcedureDialogFragment = new EditProcedureDialogFragment(this, procedure, new EditProcedureCallback() {
            @Override
            public void confirmProcedureEdit(Procedure procedure) {
                // On confirm, the edited procedure is saved as a pending procedure, syncRecords is
                // called with null, the dialog closes and only the row at the original position is
                // refreshed. That position must therefore still match the list loaded at the last
                // resume.
                ProcedureDB.getInstance().updatePendingProcedure(procedure, false);
                ProcedureDB.getInstance().syncRecords(null);

                if (editProcedureDialogFragment != null) {
                    editProcedureDialogFragment.dismiss();
                }

                // Update the recycler view
                scheduledProceduresAdapter.updateProcedure(position, procedure);
            }

            @Override
            public void cancelProcedureEdit() {
                // Cancel leaves the database and the list untouched and only closes the dialog.
                if (editProcedureDialogFragment != null) {
                    editProcedureDialogFragment.dismiss();
                }
            }
        });
        // show commits a fragment transaction, so the dialog appears after this method returns
        // rather than during the call.
        editProcedureDialogFragment.show(getSupportFragmentManager(), ChooseDateForMedicationDialogFragment.TAG);
    }
}
