/*
 * Tests the oocyte collection screen as launched from the collection worklist. The first test
 * stores two donors due for collection at today's midday. It records follicles through the
 * screen's pager and recycler rows, then checks the stored record, the collection-list query and
 * the note. The second test forces a follicle row to be bound into a reused holder and checks that
 * each position shows its own size button and comment.
 */
package com.melromex.equitrace.repro.ooctye_collection;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OocyteCollectionTest {

    /**
     * An oocyte donor due for collection today is opened from the collection list. Two follicles
     * are recorded (the first 20 mm with a comment, the second moved to the right ovary), a recheck
     * tomorrow is chosen, and Done stores the collection: the mare leaves today's collection list,
     * is due a check tomorrow, and her note lists the follicles per ovary. The other donor stays on
     * the list.
     */
    @Test
    public void collectionRecordsFolliclesAndLeavesTheCollectionList() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(8);
        long now = System.currentTimeMillis() / 1000;
        long today = MareData.startOfHourOfDay(now, 0);
        farm.addHorse("985000000000401", "Ida");
        farm.addHorse("985000000000402", "Jade");
        MareData ida = farm.newMare("985000000000401");
        ida.setCoverType(MareData.OOCYTE_DONOR);
        // Cover due at today's midday puts the donor inside the one-day window from midnight that
        // the collection query is given.
        ida.setCoverDueTS(MareData.startOfHourOfDay(now, 12));
        ida = farm.store(ida);
        MareData jade = farm.newMare("985000000000402");
        jade.setCoverType(MareData.OOCYTE_DONOR);
        jade.setCoverDueTS(MareData.startOfHourOfDay(now, 12));
        farm.store(jade);
        // Precondition: both donors are listed before the collection runs.
        assertEquals(2, ReproDB.getInstance().maresForCollectionForTime(farm.farm, HorseDB.getInstance(), null,
                today, today + 86400L).size());

        Intent intent = farm.fromWorklist(MareCheckFarm.COLLECTION_LIST, ida.getMicrochip());
        assertEquals(OoctyeCollectionPageActivity.class.getName(), intent.getComponent().getClassName());
        OoctyeCollectionPageActivity screen = MareCheckFarm.start(OoctyeCollectionPageActivity.class, intent);
        MareCheckFarm.enterVet("Dr Hale");

        View collection = MareCheckFarm.page(screen, 0);
        ((EditText) collection.findViewById(R.id.folliclesEditText)).setText("2");
        MareCheckFarm.idle();
        RecyclerView rows = collection.findViewById(R.id.elements_recycler_view);
        View first = MareCheckFarm.row(rows, 0);
        first.findViewById(R.id.button_20).performClick();
        ((EditText) first.findViewById(R.id.follicleComment)).setText("cyst");
        // The second row is moved to the right ovary and given no size, which is what the "R
        // ovary: NR" line of the note reflects.
        MareCheckFarm.row(rows, 1).findViewById(R.id.rovary).performClick();

        // The pager jumps from page 0 straight to page 2, the recheck page, leaving page 1
        // untouched.
        MareCheckFarm.swipeTo(screen, 2);
        View recheck = MareCheckFarm.page(screen, 2);
        // plus1 sets the next check to local midnight tomorrow, matching the TimeUtils expectation
        // below.
        recheck.findViewById(R.id.plus1).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(screen.isFinishing());
        MareData saved = farm.reload(ida.getMicrochip());
        // Cover due is cleared to 0, and that is what removes her from the collection-list query
        // below.
        assertEquals(0, saved.getCoverDueTS());
        assertEquals("Oocyte collection", saved.getLastCheck());
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 60);
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 1), saved.getCheckTS());
        List<MareData> due = ReproDB.getInstance().maresForCollectionForTime(farm.farm, HorseDB.getInstance(), null,
                today, today + 86400L);
        // Only the untouched donor remains due today.
        assertEquals(1, due.size());
        assertEquals(jade.getMicrochip(), due.get(0).getMicrochip());
        List<String> notes = MareCheckFarm.notes(ida.getMicrochip());
        assertEquals(1, notes.size());
        System.out.println("NOTE " + notes.get(0));
        // The note gives the follicle count, then one line per ovary: left with the size and
        // comment, right with NR for no size.
        assertTrue(notes.get(0), notes.get(0).startsWith("Oocyte collection: 2 follicles\nL ovary: 20 cyst\nR ovary: NR"));
        assertTrue(notes.get(0), notes.get(0).contains("Vet: Dr Hale"));
    }

    /** A row scrolled into a recycled holder shows its own follicle's size and comment, not the earlier row's. */
    @Test
    public void aRecycledFollicleRowShowsItsOwnSize() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(8);
        farm.addHorse("985000000000401", "Ida");
        MareData ida = farm.newMare("985000000000401");
        ida.setCoverType(MareData.OOCYTE_DONOR);
        ida.setCoverDueTS(MareData.startOfHourOfDay(System.currentTimeMillis() / 1000, 12));
        ida = farm.store(ida);
        OoctyeCollectionPageActivity screen = MareCheckFarm.start(OoctyeCollectionPageActivity.class,
                farm.fromWorklist(MareCheckFarm.COLLECTION_LIST, ida.getMicrochip()));
        MareCheckFarm.enterVet("Dr Hale");

        View collection = MareCheckFarm.page(screen, 0);
        ((EditText) collection.findViewById(R.id.folliclesEditText)).setText("8");
        RecyclerView rows = collection.findViewById(R.id.elements_recycler_view);
        View first = MareCheckFarm.row(rows, 0);
        first.findViewById(R.id.button_20).performClick();
        ((EditText) first.findViewById(R.id.follicleComment)).setText("cyst");

        // A list one row high, scrolled to the last row, binds it in a holder an earlier row used.
        rows.scrollToPosition(7);
        // Measuring and laying out at an exact 480 by 200 pixels forces a layout at the scrolled
        // position. Only the rows fitting there are bound, so position 7 takes a holder an earlier
        // row used.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 200);
        OocyteFollicleAdapter.FollicleViewHolder last =
                (OocyteFollicleAdapter.FollicleViewHolder) rows.findViewHolderForAdapterPosition(7);
        // getSelected returning -1 means no size button is checked. Together with the empty
        // comment, this shows the first row's state did not leak into the reused holder.
        assertEquals(-1, last.toggleButtonGroup.getSelected());
        assertEquals("", last.follicleComment.getText().toString());
        // Scrolling back rebinds position 0, and the test checks it still shows the size chosen at
        // the start.
        rows.scrollToPosition(0);
        MareCheckFarm.row(rows, 0);
        assertEquals(R.id.button_20, ((OocyteFollicleAdapter.FollicleViewHolder)
                rows.findViewHolderForAdapterPosition(0)).toggleButtonGroup.getSelected());
    }
}
