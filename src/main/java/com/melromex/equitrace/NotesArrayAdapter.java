/*
 * Shows a horse's notes in a RecyclerView and lets the user delete, restore, or edit the treatment
 * behind a note. onBindViewHolder draws each Note, striking through deleted ones and adding a
 * legend naming who deleted or edited it. For notes tied to a treatment, it takes the date and
 * deleted state from the administered drug record instead. deleteRestoreElement and editTreatment
 * open dialogs whose callbacks write through NotesDB, HorseDrugDB and HfmDB and then redraw rows.
 * As a HorseDrugsDBdelegate, the adapter reloads up to 50 notes after a drug sync succeeds and
 * alerts the user when it fails.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotesArrayAdapter extends RecyclerView.Adapter<NotesArrayAdapter.NotesViewHolder> implements HorseDrugsDBdelegate {
    private LayoutInflater layoutInflater;
    /**
     * Store used to persist note changes, sync them and reload the list after a delete or restore.
     */
    private NotesDB notesDB;
    /**
     * Rows shown by the adapter; setList, the delete/restore callbacks and the sync callback each
     * swap it for a new list.
     */
    private ArrayList<Note> list;
    private Activity activity;
    /**
     * Key of the horse whose notes are shown; used to reload and sync notes, to find the horse for
     * treatment lookups and to build HfmEntry records.
     */
    private String microchip;
    private DrugsDB drugsDB;
    /**
     * Source of the administered-drug records that treatment-linked notes point to.
     */
    private HorseDrugDB horseDrugDB;

    /**
     * Caches the four text views of a note_item row so binding does not repeat findViewById; note
     * remembers which Note the row currently shows.
     */
    public static class NotesViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView noteText;
        public TextView author;
        public TextView legend;
        public Note note;

        public NotesViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.note_date);
            noteText = (TextView) v.findViewById(R.id.note_text);
            author = (TextView) v.findViewById(R.id.note_author);
            legend = (TextView) v.findViewById(R.id.note_legend);
        }
    }

    /**
     * Keeps the given list by reference, so the caller's later changes to that list show up after
     * a notify call.
     */
    public NotesArrayAdapter(Activity activity, NotesDB notesDB, String microchip, int maxNotesToLoad, ArrayList<Note> list, DrugsDB drugsDB, HorseDrugDB horseDrugDB) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.list = list;
        this.notesDB = notesDB;
        this.microchip = microchip;
        this.drugsDB = drugsDB;
        this.horseDrugDB = horseDrugDB;
    }

    @NonNull
    @Override
    public NotesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView adds the row to the parent
        // itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.note_item, parent, false);
        NotesViewHolder holder = new NotesViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(NotesViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Note note = list.get(position);
        if( note != null){
            boolean isDeletedNote = note.isDeleted();
            // Starts from the note's own date and deleted flag; the treatment branch below may
            // override both.
            String date = note.noteDate(" ");
            String legendText = "";
            // The legend template's ${person} and ${date} placeholders are filled from the deleter
            // and deletion time; a missing deleter becomes an empty name.
            if( isDeletedNote ){
                String name = note.getDeletedBy() == null ? "" : note.getDeletedBy();
                legendText = activity.getString(R.string.noteDeleteLegend).replace("${person}", name).replace("${date}", note.noteDeletedDate(" "));
            } else if (note.getEditedTS() != 0) {
                legendText = activity.getString(R.string.noteEditLegend).replace("${person}", note.getEditedBy()).replace("${date}", note.noteUpdatedDate(" "));
            }

            // A positive treatment id links the note to an administered drug. When that record
            // exists, its administration time replaces the note date and its deleted count (above
            // 0 means deleted) decides the strike-through, so the drug record's state wins over
            // the note's own flag in both directions.
            if( note.getTreatmentId() > 0 ){
                Horse horse = HorseDB.getInstance().getSearchableHorse(microchip);
                HorsePendingAdminDrug drug = horseDrugDB.getAdministeredDrugOfId(horse, note.getTreatmentId());
                if( drug != null ){
                    date = Note.getNoteDate(" ", drug.getAdministeredTS());
                    isDeletedNote = drug.getDeleted() > 0 ? true : false;
                    String name = drug.getEditedBy() == null ? "" : drug.getEditedBy();
                    // This delete legend names the drug's last editor but keeps the note's own
                    // deletion date.
                    if (isDeletedNote)
                        legendText = activity.getString(R.string.noteDeleteLegend).replace("${person}", name).replace("${date}", note.noteDeletedDate(" "));
                }
            }

            holder.date.setText(date);
            holder.noteText.setText(note.getNote());
            holder.author.setText(note.getUser());
            holder.note = note;
            // Paint flags are both set and cleared because view holders are recycled; without the
            // clearing branch, a row reused for a live note would keep the strike-through of a
            // deleted one.
            if (isDeletedNote) {
                holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.noteText.setPaintFlags(holder.noteText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.author.setPaintFlags(holder.author.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.legend.setText(legendText);
            } else {
                holder.date.setPaintFlags(holder.date.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.noteText.setPaintFlags(holder.noteText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.author.setPaintFlags(holder.author.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                // The legend is shown only for edited notes and emptied otherwise, so a recycled
                // row does not keep an old legend.
                if (note.getEditedTS() != 0) {
                    holder.legend.setText(legendText);
                } else {
                    holder.legend.setText("");
                }
            }
        }

    }

    /**
     * Position must be within 0 to getItemCount()-1, or the list access throws.
     */
    public Note getElement(int position) {
        return list.get(position);
    }

    /**
     * Reads only the note's own flag, not the deleted state of a linked treatment that
     * onBindViewHolder uses.
     */
    public boolean isElementDeleted(int position) {
        Note note = list.get(position);
        return note.isDeleted();
    }

    /**
     * Toggles a note between deleted and live after a yes/no dialog showing the note text; No only
     * closes the dialog. The timestamp, in whole seconds, is taken when the dialog opens rather
     * than when the user confirms, and it fills the edit, delete and update fields alike.
     */
    public void deleteRestoreElement(final int position) {
        final Note note = list.get(position);
        final int ts = (int) (System.currentTimeMillis() / 1000);
        if (note.isDeleted()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.confirm)
                    .setMessage(String.format(activity.getString(R.string.restore_note_note), note.getNote()))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UserDetails userDetails = UserDetails.getInstance();
                            note.setEditedBy(userDetails.getName());
                            note.setEditedTS(ts);
                            // Restoring clears the deletion fields (null deleter, 0 timestamp) so
                            // no delete legend is drawn, and records the restorer as the editor.
                            note.setDeletedBy(null);
                            note.setDeletedTS(0L);
                            note.setDeleted(false);

                            note.setUpdated(ts);
                            notesDB.updateNote(note, false);

                            // After saving, this horse's notes are synced, the list is reloaded
                            // with at most 50 entries, and only the row at position is redrawn.
                            notesDB.syncNotes(Arrays.asList(microchip));
                            list = notesDB.getNotes(microchip, 50);
                            notifyItemChanged(position);

                            dialog.cancel();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.confirm)
                    .setMessage(String.format(activity.getString(R.string.delete_note_note), note.getNote()))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UserDetails userDetails = UserDetails.getInstance();
                            note.setEditedBy(userDetails.getName());
                            note.setEditedTS(ts);
                            // Deleting marks the current user as both editor and deleter, with the
                            // same timestamp.
                            note.setDeletedBy(userDetails.getName());
                            note.setDeletedTS(ts);
                            note.setDeleted(true);

                            note.setUpdated(ts);
                            notesDB.updateNote(note, false);

                            notesDB.syncNotes(Arrays.asList(microchip));
                            list = notesDB.getNotes(microchip, 50);
                            notifyItemChanged(position);

                            dialog.cancel();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Replaces the backing list without notifying; callers need to call a notify method before the
     * RecyclerView shows the new rows.
     */
    public void setList(ArrayList<Note> list) {
        this.list = list;
    }

    /**
     * Opens a dialog to change the date, dose and route of the administered drug behind the note
     * at position, then saves it through saveChanges. The one-element arrays hold staged values
     * that the anonymous listeners below can change. They start from the stored record, so any
     * field the user leaves alone is saved unchanged.
     */
    public void editTreatment(final int position, Horse horse, long treatmentId) {
        final Long[] administeredTS = new Long[1];
        final Double[] administeredAmount = new Double[1];
        final String[] administeredRoute = new String[1];

        final HorsePendingAdminDrug administeredDrug = horseDrugDB.getAdministeredDrugOfId(horse, treatmentId);
        // The catalogue drug, looked up by the record's pk, supplies the routes the spinner
        // offers.
        final Drug drug = drugsDB.getDrugById(administeredDrug.getPk());
        administeredTS[0] = administeredDrug.getAdministeredTS();
        administeredAmount[0] = administeredDrug.getAmount();
        administeredRoute[0] = administeredDrug.getRoute();
        LayoutInflater layoutInflater
                = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.edit_treatment_record, new LinearLayout(this.activity));

        final androidx.appcompat.app.AlertDialog confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity)
                .setView(popupView)
                .setCancelable(false)
                .create();

        TextView medicineName = popupView.findViewById(R.id.drug_name);
        medicineName.setText(administeredDrug.getName());

        final EditText administeredDate = popupView.findViewById(R.id.administered_date);
        final DateTimeUtils dateTimeUtils = new DateTimeUtils(this.activity);
        // Stored timestamps are in seconds, so they are multiplied by 1000 for formatting.
        administeredDate.setText(dateTimeUtils.formatDateTime(administeredTS[0] * 1000L));
        // With InputType.TYPE_NULL no keyboard opens, so the field changes only through the
        // pickers below.
        administeredDate.setInputType(InputType.TYPE_NULL); // makes it non-editable
        administeredDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickers open on the current date and time, not on the stored administration
                // time.
                final Calendar c = Calendar.getInstance(Locale.ENGLISH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);

                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                                // Choosing a date chains straight into a 12-hour time picker
                                // (is24HourView false). The value is applied only once a time is
                                // set, so cancelling the time picker keeps the previous timestamp.
                                TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                                        new TimePickerDialog.OnTimeSetListener() {

                                            @Override
                                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                Calendar c1 = Calendar.getInstance();
                                                // clear() zeroes the seconds and milliseconds, so
                                                // the result falls on a whole minute; the millis are
                                                // then divided by 1000, e.g. 90,000 ms is stored as
                                                // 90 s.
                                                c1.clear();
                                                c1.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                                                long epochMillis = c1.getTime().getTime();
                                                administeredDate.setText(dateTimeUtils.formatDateTime(epochMillis));
                                                administeredTS[0] = epochMillis / 1000L;
                                            }
                                        }, hour, minute, false);
                                timePickerDialog.show();
                            }
                        }, year, month, day);
                // The maximum date is today, so future days cannot be picked; the time picker has
                // no such limit.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });

        final TextView doseUnitView = popupView.findViewById(R.id.dose_unit);
        doseUnitView.setText(administeredDrug.getShortUnit());

        final EditText doseEditText = popupView.findViewById(R.id.dose);
        doseEditText.setText(String.valueOf(administeredDrug.getAmount()));
        doseEditText.addTextChangedListener(new TextWatcher() {

            // Empty or unparsable text throws NumberFormatException, which is ignored, so the last
            // valid dose stays staged; clearing "2.5" to type "3" keeps 2.5 staged until "3"
            // parses.
            public void afterTextChanged(Editable s) {
                try {
                    Double doseValue = Double.parseDouble(doseEditText.getText().toString());
                    administeredAmount[0] = (doseValue);
                } catch (NumberFormatException nfe) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        final Spinner routeSpinner = popupView.findViewById(R.id.route);
        List<String> routeValues = new ArrayList<>();
        // Only non-empty routes are offered, in route1, route2, route3 order.
        addRouteOptions(drug.getRoute1(), routeValues);
        addRouteOptions(drug.getRoute2(), routeValues);
        addRouteOptions(drug.getRoute3(), routeValues);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, routeValues);
        routeSpinner.setAdapter(typeAdapter);
        String administeredRouteFromDB = administeredDrug.getRoute();
        // The stored route is preselected while it is still one of the drug's routes; otherwise
        // the first entry is selected.
        if (routeValues.contains(administeredRouteFromDB)) {
            routeSpinner.setSelection(routeValues.indexOf(administeredRouteFromDB));
        } else {
            routeSpinner.setSelection(0);
        }
        routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Picking a route stages its text for saving.
                administeredRoute[0] = routeSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View saveButton = popupView.findViewById(R.id.confirm_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The first save stores a text of the pre-edit dose, unit, route and date in the
                // record's edit field; later saves leave it alone, so it keeps describing the
                // values from before the first edit.
                if( administeredDrug.getEdit() == null || administeredDrug.getEdit().isEmpty()) {
                    String doseString = activity.getString(R.string.previousTreatmentDose)
                            .replace("${dose}", String.valueOf(administeredDrug.getAmount()))
                            .replace("${dose_unit}", administeredDrug.getShortUnit())
                            .replace("${route}", administeredDrug.getRoute())
                            .replace("${date}", dateTimeUtils.formatDateTime(administeredDrug.getAdministeredTS() * 1000L));
                    administeredDrug.setEdit(doseString);
                }

                // Staged values reach the record only on Save; Cancel just closes the dialog and
                // leaves the record untouched.
                administeredDrug.setAdministeredTS(administeredTS[0]);
                administeredDrug.setAmount(administeredAmount[0]);
                administeredDrug.setRoute(administeredRoute[0]);
                saveChanges(administeredDrug, position);
                confirmDialog.dismiss();
            }
        });

        View cancelButton = popupView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                confirmDialog.dismiss();
            }
        });

        // Sizing is skipped when the dialog has no window; otherwise the dialog wraps its content
        // and is centred.
        Window window = confirmDialog.getWindow();
        if( window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        confirmDialog.show();
    }

    /**
     * Skips null and empty routes so the spinner lists only real options.
     */
    private void addRouteOptions(String route, List<String> routeValues) {
        if (route != null && !route.isEmpty()) {
            routeValues.add(route);
        }
    }

    /**
     * Persists an edited treatment and rewrites its note. One timestamp in seconds stamps both
     * records, with the note's update field narrowed to int.
     */
    private void saveChanges(final HorsePendingAdminDrug administeredDrug, int index) {
        final Note note = list.get(index);
        long ts = new Date().getTime() / 1000;
        administeredDrug.setEditedBy(UserDetails.getInstance().getName());
        administeredDrug.setEditedTS(ts);
        administeredDrug.setUpdated(ts);

        horseDrugDB.updateAdministeredDrug(administeredDrug, false);
        horseDrugDB.syncRecords(null);

        // The note text is regenerated from the saved record and its catalogue drug, so it
        // reflects the new dose, route and date.
        note.setNote(administeredDrug.noteString(drugsDB.getDrugById(administeredDrug.getPk())));
        note.setEditedTS(ts);
        note.setEditedBy(UserDetails.getInstance().getName());
        note.setUpdated((int) ts);
        notesDB.updateNote(note, false);

        // The treatment is also written as an HfmEntry for this horse and user; afterwards only
        // the row at index is redrawn.
        HfmEntry entry = new HfmEntry(microchip, UserDetails.getInstance().getName(), 0L, administeredDrug.treatmentId(), administeredDrug);
        HfmDB.getInstance().updateTreatmentRecord(entry);

        notifyItemChanged(index);
    }

    @Override
    public void horseDrugsDBupdateSuccessful() {
        // After a drug sync, notes are reloaded (at most 50) and every row is redrawn, since any
        // of them may show treatment data.
        list = notesDB.getNotes(microchip, 50);
        notifyDataSetChanged();
    }

    @Override
    public void horseDrugsDBupdateFailed() {
        // If this callback runs on a thread without a Looper, one is prepared first so the dialog
        // can be built there.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        new AlertDialog.Builder(activity)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.failed_to_sync_drugs_db)
                .create()
                .show();
    }

    @Override
    public void horseDrugsDBupdateSkipped() {
        // not used
    }

}
