package com.melromex.equitrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Notes added to a horse from its details (NewNoteActivity), edited and deleted by swiping a row open
 * (SwipeHelper's buttons), stored in NotesDB and synced to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class HorseNotesTest {
    /**
     * The one microchip shared by the stored horse, the notes screen's extra and the stored()
     * query.
     */
    private static final String CHIP = "985000000000001";

    /**
     * Fields set by the setup; tests that rebuild the notes screen must reassign rows too, because
     * the helpers read it.
     */
    private SignedInFarm farm;
    private NewNoteActivity notes;
    private RecyclerView rows;
    private EditText entry;

    @Before
    public void theNotesOfAHorseFromItsDetails() throws Exception {
        farm = SignedInFarm.start("Notes");
        farm.databasesReady();
        // The horse is stored before its details screen is built with the same microchip extra.
        HorseDB.getInstance().addToLocalDB(new Horse(CHIP, "", "", "Bluebell", "B1", 2015, 3, 1, "Bay", "F",
                "Galileo", "Rosa", "TB", 0, 0, false, farm.farm, "", "", 0, 0));
        HorseDetailsActivity details = Robolectric.buildActivity(HorseDetailsActivity.class,
                new Intent(farm.app, HorseDetailsActivity.class).putExtra("microchip", CHIP)).setup().get();
        details.findViewById(R.id.AddNewNote).performClick();
        // The notes screen is built from the intent the details button started, so the microchip
        // it carries is the one checked above.
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(CHIP, opened.getStringExtra("microchip"));
        notes = Robolectric.buildActivity(NewNoteActivity.class, opened).setup().get();
        rows = notes.findViewById(R.id.notesList);
        entry = notes.findViewById(R.id.NotesEntry);
    }

    @Test
    public void notesAreAddedEditedAndDeletedBySwipingAndSynced() throws Exception {
        write("Lame on left fore");
        Thread.sleep(1100); // a note is known by its horse and its second
        write("Shod all round");
        // Rows are newest first, so the second note written heads the list; NotesDB's getNotes
        // uses the same order, so stored() index i matches row i.
        assertEquals(List.of("Shod all round", "Lame on left fore"), shownNotes());
        // Both notes must reach the server and be marked synced locally before the swipe edits
        // start.
        SignedInFarm.until(() -> farm.serverTable("notes").length() == 2 && stored().stream().allMatch(Note::isSynced));

        // Swiped open, the row's first button edits the note.
        swipeOpenAndTap(1, 40);
        // A tap 40 dp from the right edge is the edit button: it loads row 1's text into the entry
        // box, and the next Done updates that note instead of adding one.
        assertEquals("Lame on left fore", entry.getText().toString());
        write("Lame on left fore, rested");
        assertEquals("Lame on left fore, rested", stored().get(1).getNote());
        assertEquals(SignedInFarm.USER, stored().get(1).getEditedBy());
        // Lets the adapter rebind the edited row before its legend is read.
        settle();
        assertEquals("Edited by " + SignedInFarm.USER + " on " + stored().get(1).noteUpdatedDate(" "),
                ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.note_legend)).getText().toString());

        // Its second button deletes, once confirmed.
        swipeOpenAndTap(0, 120);
        // A tap 120 dp from the right hits the second button, which only asks for confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the note \"Shod all round\"?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's click before the store is checked.
        ShadowLooper.idleMainLooper();
        // Deleting marks the note rather than removing it, so stored() still returns it at index
        // 0.
        assertTrue(stored().get(0).isDeleted());
        assertEquals(SignedInFarm.USER, stored().get(0).getDeletedBy());
        assertFalse(stored().get(1).isDeleted());

        // Exactly one server row must carry the deleted flag, which is the one deletion made
        // above.
        SignedInFarm.until(() -> stored().stream().allMatch(Note::isSynced) && deletedOnServer() == 1);
    }

    @Test
    public void anEditLeftBlankKeepsTheNoteText() throws Exception {
        write("Wormed");
        swipeOpenAndTap(0, 40);
        // Whitespace-only text submitted while editing.
        entry.setText("   ");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        // Still one note with its old text, yet the edit is recorded against the user.
        assertEquals(1, stored().size());
        assertEquals("Wormed", stored().get(0).getNote());
        assertEquals(SignedInFarm.USER, stored().get(0).getEditedBy());
    }

    @Test
    public void backDuringAnEditLeavesTheNoteAndTheNextOneIsNew() throws Exception {
        write("Wormed");
        swipeOpenAndTap(0, 40);
        // Back during an edit clears the box and ends the edit, so the next Done creates a second
        // note instead of overwriting "Wormed".
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", entry.getText().toString());
        Thread.sleep(1100); // a note is known by its horse and its second
        write("Farrier visit");
        List<String> texts = new ArrayList<>();
        stored().forEach(n -> texts.add(n.getNote()));
        assertEquals(List.of("Farrier visit", "Wormed"), texts);
    }

    /** A treatment's note whose record is edited from its row shows who edited it, not a deletion. */
    @Test
    public void anEditedTreatmentNoteShowsTheEditLegend() throws Exception {
        // One hour in the past, in epoch seconds, used for every time field of the dose.
        long when = System.currentTimeMillis() / 1000 - 3600;
        Drug drug = DrugsDB.getInstance(farm.app).getDrugById(2);
        HorsePendingAdminDrug dose = new HorsePendingAdminDrug(drug, farm.farm, SignedInFarm.USER, drug.getDrugName());
        dose.setMicrochip(CHIP);
        dose.setFrequency("once");
        dose.setStartDate(when);
        dose.setTs(when);
        dose.setAdministeredTS(when);
        dose.setNotes("");
        // The returned id links the note below to this administered treatment.
        long treatmentId = HorseDrugDB.getInstance().insertAdministeredHorseDrug(dose, false);
        NotesDB.getInstance().addToLocalDB(farm.app, new Note(CHIP, drug.getDrugName(), SignedInFarm.USER, when, false,
                treatmentId, 0, null, 0, 0), 0);
        // Rebuilt so the list holds the treatment note; entry still points at the screen from the
        // setup.
        notes = Robolectric.buildActivity(NewNoteActivity.class,
                new Intent(farm.app, NewNoteActivity.class).putExtra("microchip", CHIP)).setup().get();
        rows = notes.findViewById(R.id.notesList);

        // On a treatment note the edit button opens a dose dialog rather than filling the entry
        // box.
        swipeOpenAndTap(0, 40);
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dose)).setText("3");
        edit.findViewById(R.id.confirm_button).performClick();
        settle();
        assertEquals("Edited by " + SignedInFarm.USER + " on " + stored().get(0).noteUpdatedDate(" "),
                ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.note_legend)).getText().toString());
    }

    /** Types a note and presses the keyboard's Done. */
    private void write(String text) {
        // Done submits the note; idling runs the save, and the cleared box shows it was taken.
        entry.setText(text);
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertEquals("", entry.getText().toString());
    }

    private List<String> shownNotes() {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list must settle first.
        settle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            shown.add(((TextView) holder.itemView.findViewById(R.id.note_text)).getText().toString());
        }
        return shown;
    }

    private static List<Note> stored() {
        // At most 50 notes, newest first.
        return NotesDB.getInstance().getNotes(CHIP, 50);
    }

    private int deletedOnServer() {
        JSONObject kept = farm.serverTable("notes");
        int deleted = 0;
        for (java.util.Iterator<String> keys = kept.keys(); keys.hasNext(); ) {
            deleted += kept.optJSONObject(keys.next()).optInt("deleted", 0);
        }
        return deleted;
    }

    /**
     * Drags row `position` from the right edge to the left with a finger, as ItemTouchHelper sees it, drawing the
     * list between moves as the screen would, then taps `fromRightDp` dp in from the right on the revealed buttons.
     */
    private void swipeOpenAndTap(int position, int fromRightDp) {
        settle();
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        // The gesture runs along the row's vertical middle, starting 10 px in from the list's
        // right edge.
        float y = (row.getTop() + row.getBottom()) / 2f;
        float x = rows.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves each shift left by (width − 40) / 10; for a 1000 px list that is 96 px a step,
        // ending at 990 − 960 = 30, where the UP is sent.
        for (int i = 1; i <= 10; i++) {
            // About one frame of time passes between moves, so the helper sees a timed drag and
            // not a jump.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - i * (rows.getWidth() - 40) / 10f, y, 0));
            // The swipe's offset and the row's buttons only appear through drawing, so each move
            // is followed by a draw.
            draw();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 30, y, 0));
        // Forty 16 ms frames, roughly 640 ms, let the row settle open before the tap.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            draw();
        }
        // Converts dp to pixels; at density 2, 40 dp is a tap 80 px in from the right.
        float tapX = rows.getWidth() - fromRightDp * rows.getResources().getDisplayMetrics().density;
        long tap = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, tapX, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, tapX, y, 0));
        // A single tap is confirmed once the double-tap time has passed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void draw() {
        // Draws into a throwaway bitmap the size of the list, which only serves to run the draw
        // pass.
        rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void settle() {
        // Advances the main looper 50 ms so posted layout and binding work runs.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }
}
