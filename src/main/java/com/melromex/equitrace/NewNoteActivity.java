/*
 * Shows the notes for the horse whose microchip arrives in the intent, and lets the user add a
 * note or edit one from a single text box. A date-time field opens a date picker and then a time
 * picker. The chosen moment is kept in datePickerStartDate, in seconds, and becomes the note
 * timestamp whenever that field holds text. Submitting from the keyboard either creates a Note or
 * updates noteBeingEdited, then reloads the list, syncs this horse's notes and resets the field
 * through setEditDateTime(0). Swipe buttons decide for each row whether edit and delete are
 * active, and the edit button loads a note into the text box by setting noteBeingEdited.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewNoteActivity extends AppCompatActivity {

    private HorseDrugDB horseDrugDB;
    private DrugsDB drugsDB;
    /**
     * Seconds since the epoch. It is both the upper limit for the next pick and the backdated
     * timestamp used on submit, and it is reset to now by setEditDateTime(0).
     */
    private long datePickerStartDate;
    private EditText editTextNoteDateTime;
    /**
     * Non-null only while an existing note is loaded into the text box; submit checks it to choose
     * between update and create.
     */
    private Note noteBeingEdited = null;
    /**
     * Text from the intent that is put in front of new notes only; getStringExtra can return null,
     * which submit checks before use.
     */
    private String descriptionPrefix = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        String m = getIntent().getStringExtra("microchip");
        final Horse horse = HorseDB.getInstance().getHorse(m);
        final UserDetails userDetails = UserDetails.getInstance();

        NotesDB notesDB = NotesDB.getInstance();
        horseDrugDB = HorseDrugDB.getInstance();
        drugsDB = DrugsDB.getInstance(this);
        // Kept in seconds; every place that needs milliseconds multiplies by 1000L.
        datePickerStartDate = System.currentTimeMillis() / 1000;

        notesDB.initializeForHorse(m);
        final RecyclerView notesList = findViewById(R.id.notesList);

        ArrayList<Note> notes = notesDB.getNotes(m, 50);
        NotesArrayAdapter adapter = new NotesArrayAdapter(this, notesDB, m,
                R.layout.note_item, notes, drugsDB, horseDrugDB);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        notesList.setLayoutManager(layoutManager);
        notesList.setHasFixedSize(true);
        notesList.setAdapter(adapter);
        descriptionPrefix = getIntent().getStringExtra("descriptionPrefix");

        final EditText today_date_edit_text = findViewById(R.id.edit_note_date_time);
        // While the field is empty only this hint shows the time, and an empty field makes submit
        // use the current time.
        today_date_edit_text.setHint(new DateTimeUtils(this).formatDateTime(datePickerStartDate * 1000L));
        editTextNoteDateTime = today_date_edit_text;

        final Activity activity = this;
        today_date_edit_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers always open on today's date and the current time, not on a
                // previously picked value.
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                final int day = calendar.get(Calendar.DATE);
                final int month = calendar.get(Calendar.MONTH);
                final int year = calendar.get(Calendar.YEAR);
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                final int min = calendar.get(Calendar.MINUTE);

                DatePickerDialog dialog = new DatePickerDialog(NewNoteActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        TimePickerDialog mTimePicker = new TimePickerDialog(NewNoteActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                Calendar treatment = Calendar.getInstance();
                                // clear() drops the current seconds and milliseconds, so the
                                // timestamp lands on a whole minute.
                                treatment.clear();
                                treatment.set(year, monthOfYear, dayOfMonth, selectedHour, selectedMinute);
                                long newDateTime = treatment.getTime().getTime();
                                // Caps the pick at the current datePickerStartDate. Example: the
                                // screen opens at 14:30 and the user picks 15:00 today, so 14:30
                                // is used. Because the value is stored below, a later pick also
                                // can't exceed an earlier one.
                                if (newDateTime > datePickerStartDate * 1000L) {
                                    newDateTime = datePickerStartDate * 1000L;
                                }
                                    today_date_edit_text.setText(new DateTimeUtils((Activity)activity).formatDateTime(newDateTime));
                                // Storing the pick makes it both the submit timestamp and the new
                                // cap.
                                datePickerStartDate = newDateTime / 1000;
                            }
                        }, hour, min, true);//Yes 24 hour time
                        mTimePicker.show();
                    }
                }, year, month, day);
                // The date picker blocks future days; later times on today are handled by the cap
                // in onTimeSet.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });

        final EditText notesEditText = findViewById(R.id.NotesEntry);
        if(notesEditText!=null){
            notesEditText.setHorizontallyScrolling(false);
            notesEditText.setLines(6);
        }

        notesEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When Back is released with text in the box, the draft is dropped and edit mode
                // is left. Returning true consumes the key, so the activity stays open. With an
                // empty box it returns false and Back acts as usual.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    if (notesEditText.getText().length() > 0) {
                        notesEditText.setText("");
                        noteBeingEdited = null;
                        setEditDateTime(0);
                        return true;
                    }
                }
                return false;
            }
        });

        notesEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the search or done action, or on an Enter key-down; for IME actions
                // the event can be null, hence the null checks.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    // Shift+Enter returns false, so the key is left to default handling instead of
                    // submitting.
                    if (event != null && event.isShiftPressed()) {
                        return false;
                    } else {
                        // Defaults to now in seconds. The picked time replaces it only when the
                        // date field has text, because an empty field shows just a hint.
                        int newNoteTS = (int)(System.currentTimeMillis() / 1000L);
                        if (today_date_edit_text.getText().length() > 0) {
                            newNoteTS = (int)(datePickerStartDate);
                        }

                        if (noteBeingEdited == null) {
                            int prefixLength = 0;
                            if(descriptionPrefix != null){
                                    prefixLength = descriptionPrefix.length();
                            }
                            // An empty prefix is treated like a null one. Example: prefix "Vet: "
                            // and text "lame" give "Vet: lame", with the backdated marker appended
                            // if a date was picked.
                            String noteText = ((prefixLength > 0) ? descriptionPrefix : "") + notesEditText.getText().toString();
                            if(today_date_edit_text.getText().length() > 0){
                                noteText += LanguageUtils.getFarmLocalisedString(getBaseContext(), R.string.brackets_backdated);
                            }
                            Note note = new Note(horse.getMicrochip(), noteText, userDetails.getName(), newNoteTS, false, 0L, 0L, null, 0, 0);
                            notesDB.addToLocalDB(activity, note, 0);
                        }
                        else {
                            String noteText = notesEditText.getText().toString();

                            // A blank edit keeps the old text, but the edit time, editor and
                            // update time below are still written.
                            if (noteText.trim().length() > 0) {
                                noteBeingEdited.setNote(noteText);
                            }

                            // Only standard notes can be moved, and only to an earlier time.
                            // Loading a note for editing set datePickerStartDate to its own time,
                            // so an untouched date field doesn't trigger this. The contains check
                            // stops the marker from being appended twice on repeated edits.
                            if(noteBeingEdited.isStandardNote() && datePickerStartDate < noteBeingEdited.getNoteTS())
                            {
                                noteBeingEdited.setNoteTS(datePickerStartDate);
                                if(!noteBeingEdited.getNote().contains(LanguageUtils.getFarmLocalisedString(getBaseContext(), R.string.brackets_backdated))){
                                    noteBeingEdited.setNote(noteBeingEdited.getNote()+ LanguageUtils.getFarmLocalisedString(getBaseContext(), R.string.brackets_backdated));
                                }
                            }

                            noteBeingEdited.setEditedTS(((int)(System.currentTimeMillis() / 1000)));
                            noteBeingEdited.setEditedBy(userDetails.getName());
                            noteBeingEdited.setUpdated((int)(System.currentTimeMillis() / 1000));
                            notesDB.updateNote(noteBeingEdited, false);
                            noteBeingEdited = null;
                        }
                        // Both paths reload the list from the store, then sync only this horse's
                        // microchip.
                        adapter.setList(notesDB.getNotes(m, 50));
                        adapter.notifyDataSetChanged();
                        notesDB.syncNotes(Arrays.asList(m));

                        notesEditText.setText("");

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);

                        // Resets the timestamp to now, clears the field and makes it visible again
                        // if a non-standard edit hid it.
                        setEditDateTime(0);

                        return true;
                    }
                }

                return false;
            }
        });

        final SwipeHelper swipeHelper = new SwipeHelper(this, notesList, true) {
            // Grey placeholder buttons with no-op listeners, shared by all rows, shown wherever
            // the action isn't allowed.
            private UnderlayButton emptyEditButton = new UnderlayButton(getString(R.string.edit), AppCompatResources.getDrawable(NewNoteActivity.this, R.drawable.white_pencil), getColor(R.color.grey), getColor(R.color.lightGrey), new UnderlayButtonClickListener() {
                @Override
                public void onClick(int pos) {
                }
            });

            private UnderlayButton emptyDeleteButton = new UnderlayButton(getString(R.string.delete), AppCompatResources.getDrawable(NewNoteActivity.this, R.drawable.white_trash), getColor(R.color.grey), getColor(R.color.lightGrey), new UnderlayButtonClickListener() {
                @Override
                public void onClick(int pos) {
                }
            });


            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> buttons) {
                NotesArrayAdapter.NotesViewHolder vh = (NotesArrayAdapter.NotesViewHolder) viewHolder;
                Note note = vh.note;

                UserDetails userDetails = UserDetails.getInstance();
                // A user who neither wrote the note nor is an owner gets only inactive buttons.
                if (!userDetails.getName().equals(note.getUser()) && !userDetails.isOwner()) {
                    buttons.add(emptyEditButton);

                    buttons.add(emptyDeleteButton);
                }
                else {
                    // Deleted notes show an inactive edit button; only the delete slot can act on
                    // them.
                    if (note.isDeleted()) buttons.add(emptyEditButton);
                    else buttons.add(new UnderlayButton(getString(R.string.edit), AppCompatResources.getDrawable(NewNoteActivity.this, R.drawable.ic_outline_edit_24), getColor(R.color.darkblue), getColor(R.color.lightGrey), new UnderlayButtonClickListener() {
                        @Override
                        public void onClick(int pos) {
                            noteBeingEdited = adapter.getElement(pos);

                            if(noteBeingEdited.getTreatmentId() > 0){  //treatment notes are edited through the adapter
                                adapter.editTreatment(pos, horse, noteBeingEdited.getTreatmentId());
                                // Cleared so that a later submit from the text box isn't treated
                                // as an edit of this treatment note.
                                noteBeingEdited = null;
                            }
                            else{
                                if(!noteBeingEdited.isStandardNote()) //non-standard notes keep their date time
                                    editTextNoteDateTime.setVisibility(View.INVISIBLE);
                                // Puts the note's own time into the field and into
                                // datePickerStartDate, so submit backdates only if the user picks
                                // an earlier time.
                                setEditDateTime(noteBeingEdited.getNoteTS());
                                notesEditText.setText(noteBeingEdited.getNote());
                                notesEditText.requestFocus();
                                notesEditText.setSelection(noteBeingEdited.getNote().length());
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(notesEditText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }));

                    // Notes with a treatment id other than 0 or -1 get an inactive delete button.
                    if (((note.getTreatmentId() != 0) && (note.getTreatmentId() != -1)) || (!userDetails.isOwner() && !note.getUser().equalsIgnoreCase(userDetails.getName()))) {
                        buttons.add(emptyDeleteButton);
                    } else {
                        // Label, icon and colour follow the row's current deleted state, showing
                        // undelete in green or delete in red; the same deleteRestoreElement call
                        // handles both.
                        final UnderlayButton deleteButton = new UnderlayButton(getString(adapter.isElementDeleted(viewHolder.getAdapterPosition())?R.string.undelete:R.string.delete), AppCompatResources.getDrawable(NewNoteActivity.this, adapter.isElementDeleted(viewHolder.getAdapterPosition())?R.drawable.ic_outline_restore_from_trash_24:R.drawable.ic_outline_delete_24), getColor(adapter.isElementDeleted(viewHolder.getAdapterPosition())?R.color.green:R.color.deepred), getColor(R.color.lightGrey), new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                adapter.deleteRestoreElement(pos);
                            }
                        });
                        buttons.add(deleteButton);
                    }
                }
            }
        };
    }   //OnCreate

    /**
     * A timestamp of 0 means no explicit time: the stored value becomes now and the field is
     * cleared. Any other value is stored and shown as text.
     */
    private void setEditDateTime(long timestamp) {
        if (timestamp == 0) {
            datePickerStartDate = System.currentTimeMillis() / 1000;
            clearEditDateTime();
        }
        else {
            datePickerStartDate = timestamp;
            editTextNoteDateTime.setText(new DateTimeUtils(this).formatDateTime(datePickerStartDate * 1000L));
        }

    }
    /**
     * The hint is built from datePickerStartDate, so it must be set before this is called.
     */
    private void clearEditDateTime() {
            editTextNoteDateTime.setText("");
            editTextNoteDateTime.setVisibility(View.VISIBLE);
            editTextNoteDateTime.setHint(new DateTimeUtils(this).formatDateTime(datePickerStartDate * 1000L));
    }
}
