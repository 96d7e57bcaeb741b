package com.melromex.equitrace.repro.post_abortion;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostAbortionCheckTest {

    /**
     * A mare that aborted two days ago is due the post-abortion check. With nothing recorded but
     * the recheck (10 days after the abortion), Done asks whether to record the exam anyway; "yes"
     * stores the fixed "exam performed" note with the next check, and the mare is rechecked 10
     * days after the abortion. The other mare on the list is untouched.
     */
    @Test
    public void postAbortionCheckSchedulesTheRecheckFromTheAbortion() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000001001", "Tina");
        farm.addHorse("985000000001002", "Ursa");
        MareData tina = farm.newMare("985000000001001");
        tina.setAborted(now - 2 * 86400L);
        tina.setCheckTS(MareData.startOfMidday(now));
        tina = farm.store(tina);
        MareData ursa = farm.newMare("985000000001002");
        ursa.setCheckTS(MareData.startOfMidday(now));
        farm.store(ursa);
        assertEquals(MareData.MareCheckDestination.ABORTED_X, tina.launchMareCheckDestination(now));

        PostAbortionActivity check = MareCheckFarm.start(PostAbortionActivity.class,
                farm.fromWorklist(MareCheckFarm.CHECK_LIST, tina.getMicrochip()));
        MareCheckFarm.swipeTo(check, 1);
        MareCheckFarm.swipeTo(check, 2);
        View recheck = MareCheckFarm.page(check, 2);
        assertEquals(View.VISIBLE, recheck.findViewById(R.id.foal_abort_at_layout).getVisibility());
        ((EditText) recheck.findViewById(R.id.edit_text_after_foal_abort)).setText("10");
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertFalse(check.isFinishing());
        MareCheckFarm.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());
        MareData saved = farm.reload(tina.getMicrochip());
        long expected = MareData.startOfHourOfDay(now - 2 * 86400L, 0) + 10 * 86400L;
        assertEquals(expected, saved.getCheckTS());
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 60);
        List<String> notes = MareCheckFarm.notes(tina.getMicrochip());
        assertEquals(1, notes.size());
        assertTrue(notes.get(0), notes.get(0).startsWith("Repro exam performed. Next check "));
        assertTrue(MareCheckFarm.notes(ursa.getMicrochip()).isEmpty());
    }
}
