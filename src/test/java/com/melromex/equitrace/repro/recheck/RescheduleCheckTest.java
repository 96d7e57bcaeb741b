package com.melromex.equitrace.repro.recheck;

import android.content.DialogInterface;
import android.content.Intent;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RescheduleCheckTest {

    /**
     * The recheck screen, opened as the work list's "cancel check / reschedule" action opens it.
     * Alma is moved to three days from today (checked now, recheck note). Bella gets "no recheck":
     * her check is cleared, the empty note is confirmed, and the fixed "exam performed" note is
     * stored instead.
     */
    @Test
    public void rescheduleMovesTheCheckOrClearsIt() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        long dueToday = MareData.startOfMidday(now);
        farm.addHorse("985000000000601", "Alma");
        farm.addHorse("985000000000602", "Bella");
        MareData alma = farm.newMare("985000000000601");
        alma.setCheckTS(dueToday);
        alma = farm.store(alma);
        MareData bella = farm.newMare("985000000000602");
        bella.setCheckTS(dueToday);
        bella = farm.store(bella);

        RecheckActivity screen = MareCheckFarm.start(RecheckActivity.class, rescheduleIntent(alma));
        screen.findViewById(R.id.plus3).performClick();
        screen.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();
        assertTrue(screen.isFinishing());
        MareData saved = farm.reload(alma.getMicrochip());
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 3), saved.getCheckTS());
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 60);
        List<String> notes = MareCheckFarm.notes(alma.getMicrochip());
        assertEquals(1, notes.size());
        assertTrue(notes.get(0), notes.get(0).startsWith("Recheck "));

        RecheckActivity second = MareCheckFarm.start(RecheckActivity.class, rescheduleIntent(bella));
        second.findViewById(R.id.no_recheck_button).performClick();
        second.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();
        // Nothing to note: the screen asks whether to record the exam anyway.
        assertTrue(!second.isFinishing());
        MareCheckFarm.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        assertEquals(0, farm.reload(bella.getMicrochip()).getCheckTS());
        assertEquals(List.of(second.getString(R.string.repro_exam_performed_no_recheck_date)),
                MareCheckFarm.notes(bella.getMicrochip()));
    }

    /** ReproListAdapter's "reschedule" intent, as the delete button on today's check list builds it. */
    private static Intent rescheduleIntent(MareData mare) {
        Intent intent = new Intent();
        intent.putExtra("microchip", mare.getMicrochip());
        intent.putExtra("MARE_DATA", mare);
        intent.putExtra("PURPOSE", 1);
        return intent;
    }
}
