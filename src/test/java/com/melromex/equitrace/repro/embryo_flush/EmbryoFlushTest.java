/*
 * Tests the embryo flush screen end to end under Robolectric. A donor whose flush is due now and
 * two recipients with different ovulation dates are stored, and the screen is opened from the
 * flush worklist. The flush outcome buttons change the pager's page count, the embryo page offers
 * recipients through a list dialog, and Done writes the donor reset, a note and the recipient's
 * transfer booking. Assertions reload MareData through the farm helper and query ReproDB's
 * transfer list for today.
 */
package com.melromex.equitrace.repro.embryo_flush;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.melromex.equitrace.HorseDB;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.db.ReproDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmbryoFlushTest {

    /**
     * A donor due for a flush today is opened from the flush list. "Nothing recovered" drops the
     * embryos page, "embryo recovered" brings it back; the embryo is graded and given to the one
     * recipient that ovulated in the window (the one that ovulated 20 days ago is not offered).
     * Done resets the donor (not covered, no flush due), stores the flush note, and puts the
     * recipient on the transfer list for today with the embryo's data.
     */
    @Test
    public void flushWithEmbryoResetsDonorAndSendsRecipientToTransfer() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(4);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000000201", "Dolly");
        farm.addHorse("985000000000202", "Rita");
        farm.addHorse("985000000000203", "Olga");
        // The donor is covered eight days ago, ovulated seven days ago and has her flush due now.
        // After Done, covered, coverTS, flushDueTS and ovulatedTS are each expected to be zero.
        MareData donor = farm.newMare("985000000000201");
        donor.setCovered(1);
        donor.setCoverType(MareData.DONOR);
        donor.setCoverTS(now - 8 * 86400L);
        donor.setOvulatedTS(now - 7 * 86400L);
        donor.setStallion("Galileo");
        donor.setFlushDueTS(now);
        donor = farm.store(donor);
        // This recipient ovulated 5 days ago and the next one 20 days ago. Only the first is
        // expected in the recipient list.
        MareData rita = farm.newMare("985000000000202");
        rita.setCoverType(MareData.RECIPIENT);
        rita.setOvulatedTS(now - 5 * 86400L);
        farm.store(rita);
        MareData olga = farm.newMare("985000000000203");
        olga.setCoverType(MareData.RECIPIENT);
        olga.setOvulatedTS(now - 20 * 86400L);
        farm.store(olga);

        // The worklist intent is checked to target EmbryoFlushActivity, so routing from the flush
        // list is tested as well as the screen.
        Intent intent = farm.fromWorklist(MareCheckFarm.FLUSH_LIST, donor.getMicrochip());
        assertEquals(EmbryoFlushActivity.class.getName(), intent.getComponent().getClassName());
        EmbryoFlushActivity screen = MareCheckFarm.start(EmbryoFlushActivity.class, intent);
        ViewPager2 pager = screen.findViewById(R.id.pager);
        // With an embryo the pager has eight pages. The test uses page 4 for the flush, page 5 for
        // the embryos and page 7, the last, for the recheck.
        assertEquals(8, pager.getAdapter().getItemCount());

        View flush = MareCheckFarm.page(screen, 4);
        ((EditText) flush.findViewById(R.id.edit_text_embryo_flush_fluid_used)).setText("LRS");
        ((EditText) flush.findViewById(R.id.edit_text_embryo_flush_volume)).setText("2");
        // "Nothing recovered" takes the count from 8 to 7 and "embryo recovered" restores 8. idle
        // after each click lets the adapter update before the count is read.
        flush.findViewById(R.id.button_nothing_recovered).performClick();
        MareCheckFarm.idle();
        assertEquals(7, pager.getAdapter().getItemCount());
        flush.findViewById(R.id.button_embryo_recovered).performClick();
        MareCheckFarm.idle();
        assertEquals(8, pager.getAdapter().getItemCount());

        // The pager is swiped to page 5 before its view is fetched, so that page's view exists
        // when looked up.
        MareCheckFarm.swipeTo(screen, 5);
        View embryos = MareCheckFarm.page(screen, 5);
        embryos.findViewById(R.id.egOne).performClick();
        embryos.findViewById(R.id.button_embryo_morula).performClick();
        ((EditText) embryos.findViewById(R.id.editText_embryoSize)).setText("200");
        ((EditText) embryos.findViewById(R.id.editText_vet)).setText("Dr Hale");
        embryos.findViewById(R.id.btn_assign_recipient).performClick();
        MareCheckFarm.idle();
        AlertDialog pick = MareCheckFarm.shown(AlertDialog.class);
        ListView offered = pick.getListView();
        // The single entry shows that the recipient 20 days past ovulation is left out. The entry
        // text starts with her name followed by " [".
        assertEquals(1, offered.getAdapter().getCount());
        assertTrue(String.valueOf(offered.getAdapter().getItem(0)).startsWith("Rita ["));
        // Selects position 0, the only recipient offered.
        offered.performItemClick(null, 0, 0);
        MareCheckFarm.idle();

        // Choosing no recheck lets Done end the sequence without a next check being picked.
        MareCheckFarm.swipeTo(screen, 7);
        View recheck = MareCheckFarm.page(screen, 7);
        recheck.findViewById(R.id.no_recheck_button).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(screen.isFinishing());
        MareData saved = farm.reload(donor.getMicrochip());
        assertEquals(0, saved.getCovered());
        assertEquals(0, saved.getCoverTS());
        assertEquals(0, saved.getFlushDueTS());
        assertEquals(0, saved.getOvulatedTS());
        // The checked time is stamped when Done runs, so it is compared with now within 60
        // seconds.
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 60);
        assertEquals("Embryo flush", saved.getLastCheck());
        List<String> notes = MareCheckFarm.notes(donor.getMicrochip());
        assertEquals(1, notes.size());
        // The fluid and the volume appear as typed, with "L" appended to the volume ("2" becomes
        // "2L").
        assertTrue(notes.get(0), notes.get(0).contains("Embryo flush, LRS: 2L"));
        System.out.println("NOTE " + notes.get(0));

        MareData recipient = farm.reload(rita.getMicrochip());
        // The recipient's transfer is due today, stamped at Done, and her embryo data is no longer
        // empty.
        assertTrue(Math.abs(recipient.getTransferDueTS() - now) < 60);
        assertEquals(2, recipient.getTransferTimeLabel());
        assertTrue(recipient.getEmbryoData().length() > 0);
        // today is midnight from startOfHourOfDay(now, 0), and the query spans today through today
        // + 86400, one whole day.
        long today = MareData.startOfHourOfDay(now, 0);
        List<MareData> toTransfer = ReproDB.getInstance().maresToTransferForTime(farm.farm, HorseDB.getInstance(),
                null, today, today + 86400L);
        assertEquals(1, toTransfer.size());
        assertEquals(rita.getMicrochip(), toTransfer.get(0).getMicrochip());
        // The recipient outside the window got no transfer booking.
        assertEquals(0, farm.reload(olga.getMicrochip()).getTransferDueTS());
    }
}
