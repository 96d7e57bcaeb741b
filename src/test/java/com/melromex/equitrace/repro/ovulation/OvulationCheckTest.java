package com.melromex.equitrace.repro.ovulation;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.viewpager2.widget.ViewPager2;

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
public class OvulationCheckTest {

    /**
     * A mare covered three days ago is due an ovulation check. Leaving the first page unanswered asks
     * whether she ovulated; "yes" is recorded, a recheck in two days is chosen, and Done stores the
     * mare (ovulated now, checked now, next check in two days) and the combined note. The other mare
     * on the list is left alone.
     */
    @Test
    public void ovulationCheckSavesMareAndNoteAndSchedulesRecheck() throws Exception {
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000000101", "Alma");
        farm.addHorse("985000000000102", "Bella");
        MareData alma = farm.newMare("985000000000101");
        alma.setCovered(1);
        alma.setCoverTS(now - 3 * 86400L);
        alma.setCoverType(MareData.NATURAL_COVER);
        alma.setStallion("Frankel");
        alma.setCheckTS(now);
        alma = farm.store(alma);
        MareData bella = farm.newMare("985000000000102");
        bella.setCheckTS(now);
        farm.store(bella);
        assertEquals(MareData.MareCheckDestination.OV_CHECK, alma.launchMareCheckDestination(now));

        Intent fromList = farm.fromWorklist(MareCheckFarm.CHECK_LIST, alma.getMicrochip());
        assertEquals(OvulationActivity.class.getName(), fromList.getComponent().getClassName());
        assertEquals(MareData.MareCheckDestination.OV_CHECK.getValue(), fromList.getIntExtra("PURPOSE", -1));
        OvulationActivity screen = MareCheckFarm.start(OvulationActivity.class, fromList);
        // The vet of the exam is asked for first.
        MareCheckFarm.enterVet("Dr Hale");

        ((EditText) screen.findViewById(R.id.edit_text_ovulation_description)).setText("left ovary soft");
        ViewPager2 pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        MareCheckFarm.idle();
        // Leaving the first page unanswered asks whether she ovulated.
        MareCheckFarm.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((RadioButton) screen.findViewById(R.id.btn_ovulated)).isChecked());

        pager.setCurrentItem(2, false);
        MareCheckFarm.idle();
        screen.findViewById(R.id.plus2).performClick();
        screen.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(screen.isFinishing());
        MareData saved = farm.reload(alma.getMicrochip());
        assertTrue(Math.abs(saved.getOvulatedTS() - now) < 60);
        assertTrue(Math.abs(saved.getCheckedTS() - now) < 60);
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 2), saved.getCheckTS());
        List<String> notes = MareCheckFarm.notes(alma.getMicrochip());
        assertEquals(1, notes.size());
        String note = notes.get(0);
        assertTrue(note, note.startsWith("Ovulated "));
        assertTrue(note, note.contains("left ovary soft"));
        assertTrue(note, note.contains("Vet: Dr Hale"));
        assertTrue(note, note.contains("Recheck "));
        assertEquals(now, farm.reload(bella.getMicrochip()).getCheckTS());
        assertTrue(MareCheckFarm.notes(bella.getMicrochip()).isEmpty());
    }
}
