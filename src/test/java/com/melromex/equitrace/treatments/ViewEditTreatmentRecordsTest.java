/*
 * Checks a horse's administered-records screen by simulated swipes. setUp records two past doses
 * for Bluebell and opens the screen for that horse. swipeAndTap drives the list's SwipeHelper
 * callback by hand and then taps a revealed button. yes confirms the dialog that follows, and
 * stored finds a record by drug name, counting deleted ones. The single test deletes the newest
 * record, restores it, and then edits the other.
 */
package com.melromex.equitrace.treatments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorseDrugDB;
import com.melromex.equitrace.HorsePendingAdminDrug;
import com.melromex.equitrace.R;
import com.melromex.equitrace.SwipeHelper;
import com.melromex.equitrace.TreatmentFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * A horse's administered records, edited, deleted and restored by swiping a row open and
 * tapping its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ViewEditTreatmentRecordsTest {

    private ViewEditTreatmentRecordsActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TreatmentFixture.setUp();
        // Phenylbutazone is recorded as given two days ago at 09:00 and gentamicin yesterday at
        // 09:00, which sets the newest-first order checked in the test.
        TreatmentFixture.given(TreatmentFixture.bluebell, 2, TreatmentFixture.at(-2, 9));
        TreatmentFixture.given(TreatmentFixture.bluebell, 19, TreatmentFixture.at(-1, 9));
        screen = Robolectric.buildActivity(ViewEditTreatmentRecordsActivity.class,
                TreatmentFixture.forHorse(ViewEditTreatmentRecordsActivity.class, TreatmentFixture.bluebell)).setup().get();
        TreatmentFixture.idle();
        list = screen.findViewById(R.id.treatment_record_list);
    }

    /** Swipes the row open, as ItemTouchHelper does, and taps its button counted from the right. */
    private void swipeAndTap(int row, int buttonFromRight) throws Exception {
        // The helper attached to the list is kept in its tag, and its callback sits in
        // ItemTouchHelper's private mCallback field, so reflection is used to reach it.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        SwipeHelper helper = (SwipeHelper) callback.get(list.getTag(R.id.swipe_helper_item_touch_helper));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        View item = holder.itemView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        // Passing minus the item width draws a full left swipe on an offscreen canvas the size of
        // the list. onSwiped then marks the row as swiped open.
        helper.onChildDraw(canvas, list, holder, -item.getWidth(), 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        helper.onSwiped(holder, ItemTouchHelper.LEFT);
        // Button width is converted from dp to pixels. x is the centre of the chosen button: right
        // minus half a width for button 0, right minus one and a half widths for button 1.
        float buttonWidth = SwipeHelper.BUTTON_WIDTH_DP * screen.getResources().getDisplayMetrics().density;
        float x = item.getRight() - buttonWidth * (buttonFromRight + 0.5f);
        float y = (item.getTop() + item.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap. Idling for a second lets the
        // posted actions run.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TreatmentFixture.idle();
    }

    private HorsePendingAdminDrug stored(String name) {
        // The third argument true also returns deleted records, which is why a deleted dose can
        // still be found here, while false elsewhere gives only live ones.
        for (HorsePendingAdminDrug d : HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, true)) {
            if (d.getName().equals(name)) return d;
        }
        // Fails with the drug name when no record matches.
        throw new AssertionError(name);
    }

    @Test
    public void recordsAreDeletedRestoredAndEdited() throws Exception {
        // Newest first.
        assertEquals("Gentamicin", ((TextView) list.getChildAt(0).findViewById(R.id.administered_drug)).getText().toString());
        assertEquals("Phenylbutazone", ((TextView) list.getChildAt(1).findViewById(R.id.administered_drug)).getText().toString());

        // Delete (the second button) the gentamicin dose: kept, flagged and struck through.
        swipeAndTap(0, 1);
        yes();
        // Deleting only flags the record and stores who edited it; it stays in the database.
        assertEquals(1, stored("Gentamicin").getDeleted());
        assertEquals(TreatmentFixture.USER, stored("Gentamicin").getEditedBy());
        List<HorsePendingAdminDrug> live = HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, false);
        assertEquals(1, live.size());
        // The deleted dose keeps its row at position 0 and is drawn struck through.
        TextView drug = list.getChildAt(0).findViewById(R.id.administered_drug);
        assertTrue((drug.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // The same button now restores it.
        swipeAndTap(0, 1);
        yes();
        assertEquals(0, stored("Gentamicin").getDeleted());

        // Edit (the first button) the phenylbutazone dose to 3 g.
        swipeAndTap(1, 0);
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Phenylbutazone", ((TextView) edit.findViewById(R.id.drug_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.dose)).setText("3");
        edit.findViewById(R.id.confirm_button).performClick();
        TreatmentFixture.idle();
        HorsePendingAdminDrug edited = stored("Phenylbutazone");
        assertEquals(3.0, edited.getAmount(), 0.001);
        // getEdit is used as the failure message; it must start with the previous amount, "Was 2".
        assertTrue(edited.getEdit(), edited.getEdit().startsWith("Was 2"));
        // Editing neither removes nor duplicates records: two live records remain.
        assertEquals(2, HorseDrugDB.getInstance().getAdministeredDrugs(TreatmentFixture.bluebell, true, false).size());
    }
}
